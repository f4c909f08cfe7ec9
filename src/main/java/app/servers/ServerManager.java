/*
 * Keeps one shared manager, reached through getInstance, that holds what the VPN client needs to
 * pick and reach a server. It holds device details gathered by load, the server list and its named
 * title groups stored by restoreState, and the chosen title. A session object holds the current
 * server, the queue index and the active and connecting flags. connect and connectWithPorts hand
 * loading to the result handler, passing this manager. restoreState stores a loaded list and
 * schedules a background ping of every server, tryNextProtocol and reset move the session through
 * a title's queue and clear it, and the VIP key, flag and attached subscription feed the access
 * checks. Many methods route each step through a string-hash state machine, where the hash of the
 * current state string picks the next case.
 */
package app.servers;

import account.Subscription;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import app.base.Preferences;
import app.billing.AccountUtils;
import app.core.PingHelper;
import app.core.SilentRequestManager;
import app.event.RefreshEvent;
import app.logging.Logger;
import app.prefs.SettingsStore;
import app.util.AesUtils;
import app.util.AndroidUtils;
import app.util.ProtocolSelector;
import app.util.RandomStrings;
import app.util.StringUtils;
import app.util.VpnAnalytics;
import com.fenrivel.halovpnpro.ui.model.ConnectResult;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.lang.reflect.Field;

/**
 * Central holder for connection state: the in-progress flag, stats, session and settings.
 * It also holds the timestamp, subscription and flags used to decide whether a server connection
 * may proceed and whether state is fresh. Several methods route every step through a string-hash
 * state machine.
 */
public class ServerManager {

    /**
     * Receives the outcome of a server list request.
     */
    public interface ServerCallback {
        /**
         * Receives the list as a raw List, so the receiver casts its elements; no method in this
         * class calls this or onError itself, it only passes the callback on to the result
         * handler.
         */
        void onServersLoaded(List servers);

        void onError(String message);
    }

    /**
     * Public and static, so any code can read or replace it; getInstance creates a new manager
     * only while this is null, and that new manager starts with every field at its initial value.
     */
    public static ServerManager instance;
    /**
     * This is subtracted from System.currentTimeMillis, so it must hold an epoch time in
     * milliseconds from the same clock. At the default 0 the gap equals the current epoch time, so
     * any realistic timeout fails. It stays 0 until attach runs, and attach writes it back to 0 for
     * a null callback.
     */
    public long baseElapsed = 0L;
    /**
     * hasItems reads this through getInstance: while it is exactly 1, an empty but non-null item
     * list still counts as having items.
     */
    public int screenStep = 1;
    public long connectTime;
    public long endTime;
    public long lastPingTime;

    /**
     * Written only through attach, returned by getSubscription and tested for null in
     * isUpdatedWithin; clear passes null to attach to drop it.
     */
    public Subscription callback;
    public final FileUtils cachedata = new FileUtils();
    /**
     * connect and connectWithPorts forward to this handler, passing this manager as the first
     * argument along with their flags and callback.
     */
    public final ServerResultHandler connectionManager = new ServerResultHandler();
    /**
     * These three fields are final, so every caller sees the same instances for the life of this
     * manager. settings is the holder every setLanguage call writes into.
     */
    public final ConnectionStats stats = new ConnectionStats();
    /**
     * Owns the current server, the queue index and the active and connecting flags. setServer,
     * setActive, applyIndex, applyFlag, isConnected, isConnecting, getQueueIndex and
     * getServerCountry all go through it, so those values live here and not in the manager's own
     * fields.
     */
    public final ServerSession session = new ServerSession();
    public final FileUtils settings = new FileUtils();
    /**
     * consumePending reads and clears this in one atomic getAndSet, so each time it is set to true
     * only one caller of consumePending gets true back.
     */
    public final AtomicBoolean connectInProgress =
            new AtomicBoolean(false);
    /**
     * The silent background refresh, made by refreshServersFromAPI on the main thread (its Handler
     * binds to that thread's Looper); stopProbing cancels its pending retries.
     */
    public SilentRequestManager silentRequestManager;
    /**
     * Filled by load from its argument; the SIM country lookup, the account restore and the
     * settings store in load all read this field, so load must run before them.
     */
    public Context context;

    public AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Starts true, and reset sets it back to true; no other method in this class writes it.
     */
    public AtomicBoolean active2 = new AtomicBoolean(true);
    /**
     * Arrival time of the server list last handed to restoreState.
     */
    public AtomicLong lastTimestamp = new AtomicLong(0L);
    public HashSet allowedPackages = new HashSet();
    /**
     * Entries are strings of the form address#protocol made by joinWithHash; isServerBlacklisted
     * matches against them, so writers must build keys the same way or every lookup misses.
     */
    public HashSet blockedServers = new HashSet();
    /**
     * Replaced by load with a new 16-character random alphanumeric id, so each load starts a new
     * session id.
     */
    public String sessionId = "";
    public String current = "";
    public Map entries = new LinkedHashMap<>();
    /**
     * The full server list as handed to restoreState, stored without copying; refreshTitles pings
     * it, hasItems tests it and getServerList returns this same object.
     */
    public List items = new ArrayList();
    /**
     * Title groups by key, replaced as a whole by restoreState. getSmartServers and reset look up
     * the key smart, so code still holding the old map does not see a later list.
     */
    public Map<String, HaloServerTitle> cache = new LinkedHashMap<>();

    public HaloServer selectedServer = null;
    /**
     * Set by selectServer. tryNextProtocol declares a local of the same name and reads this field
     * both through that local copy and directly as this.selectedTitle.
     */
    public HaloServerTitle selectedTitle = null;
    /**
     * Three states: null means unset and makes isMatched return false, while TRUE or FALSE is
     * compared with the VIP state. reset sets it back to null.
     */
    public Boolean flag = null;
    public int retryCount = 0;
    /**
     * Copied from the title's connectType in selectServer; a null title leaves the previous value
     * in place.
     */
    public int connectType = 0;
    public int maxAttempts = 3;
    public boolean loading = false;
    /**
     * apiFailCount and apiToFail are read from preferences at the very end of load, with no
     * explicit default, after the silent refresh has already been started.
     */
    public int apiFailCount = 0;
    public boolean apiToFail = false;
    /**
     * Overwritten in load from the settings_open_cache preference, which also defaults to true
     * when absent.
     */
    public boolean settOpenCacheMockdata = true;
    public boolean notificationsEnabled = true;
    public boolean autoConnectEnabled = true;
    public boolean ipv6Enabled = true;
    public boolean allowReconnect = true;
    public boolean active = true;
    public boolean bypassLanEnabled = true;
    /**
     * Test-mode switch: false keeps idle (not yet pinged) servers out of the smart queue.
     */
    public boolean allowIdleServers = true;
    public boolean enabled = true;
    public boolean allowed = true;
    public boolean visible = true;
    /**
     * The VIP key: the paid plan's product id, set by billing and AccountUtils.restoreAccount and
     * blanked when VIP ends. Empty means unpaid.
     */
    public String key = "";
    public String planId = "";
    /**
     * Read by isConnectable, which needs it non-null and then looks at its server's country code
     * and at its connectStep; no method in this class assigns it.
     */
    public ConnectResult connectResult;
    public HaloServerTitle pendingTitle = null;
    public int attemptCount2 = 1;
    public final AtomicBoolean sessionCount2 = new AtomicBoolean(false);
    /**
     * When true, connect fetches a fresh list; otherwise it reads the cached list first and fetches
     * only when the cache has none.
     */
    public boolean connected = false;
    /**
     * Where the current list came from: 2 remote, 3 the fixed bundled list, 4 the local cache,
     * anything else the server.
     */
    public int listSource = 0;

    /**
     * Check if a server has been blacklisted
     */
    public static boolean isServerBlacklisted(HaloServer server) {
        // Reads the set from the shared instance rather than from any particular manager, so
        // calling this also creates that instance when none exists yet.
        HashSet blocked = getInstance().blockedServers;
        // The address is the IP or domain picked by getServerAddress; every key tested below
        // begins with it followed by a hash sign.
        String serverAddr = getServerAddress(server);

        // The server is blacklisted when all supported protocols are blocked.
        if (server != null && server.supportedProtocolQueue != null
                && !server.supportedProtocolQueue.isEmpty()) {
            Iterator protos = server.supportedProtocolQueue.iterator();
            while (protos.hasNext()) {
                if (!blocked.contains(joinWithHash(serverAddr, (String) protos.next()))) {
                    return false;
                }
            }
            // Reached only after every queued protocol's key was found in the blocked set.
            return true;
        }
        // Without a protocol list only the primary protocol is checked.
        String protocol = ProtocolSelector.primaryProtocol(server);
        return blocked.contains(joinWithHash(serverAddr, protocol));
    }

    public static void updateStatus(ServerManager instance, Integer data) {
        // The Integer is passed on, but refreshTitles ignores it; the call only pings the given
        // instance's current items.
        instance.refreshTitles(data);
    }

    // Fills the decrypted credential fields of the server; optional fields are decrypted only when present.
    public static void decryptServer(HaloServer server, String encryptionKey) {
        // Either argument null means the server is left untouched and nothing is logged.
        if (server == null || encryptionKey == null) {
            return;
        }
        // One try covers every field, so an exception in any decrypt stops the ones after it.
        // Those fields keep whatever they held before, and the exception is only logged, not
        // thrown to the caller.
        try {
            // The password is decrypted with no emptiness check, unlike the four optional fields
            // that follow it.
            server.decryptPassword = AesUtils.decrypt(server.password, encryptionKey);
            if (!StringUtils.isEmpty(server.serverShortId)) {
                server.decryptShortId = AesUtils.decrypt(server.serverShortId, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordIk)) {
                server.decryptPasswordIk = AesUtils.decrypt(server.passwordIk, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordXray)) {
                server.decryptPasswordXray = AesUtils.decrypt(server.passwordXray, encryptionKey);
            }
            if (!StringUtils.isEmpty(server.passwordObfs)) {
                server.decryptPasswordObfs = AesUtils.decrypt(server.passwordObfs, encryptionKey);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Null parts are written as empty strings.
    public static String joinWithHash(String hostname, String hash) {
        StringBuilder sb = new StringBuilder();
        sb.append(hostname == null ? "" : hostname);
        sb.append("#");
        sb.append(hash == null ? "" : hash);
        return sb.toString();
    }

    // Picks the server's IP or its domain; empty when neither applies.
    public static String getServerAddress(HaloServer server) {
        // The starting string only picks the first case; each case either returns or sets the next
        // state string, and the hash of that string picks the case after it.
        String state = "\u06e7\u06e5\u06e4\u06df\u06db\u06d6\u06d8\u06da\u06e2\u06e2\u06e6\u06df\u06da\u06e0\u06ec\u06eb\u06e0\u06e5\u06db\u06d6\u06d8\u06e8\u06d8\u06e5\u06d9\u06e7";
        String ipCandidate = null;
        String domainCandidate = null;
        stateLoop: while (true) {
            // The switch key is the state's hashCode XORed with two constants. The default case
            // loops again with the same state, so each state string a case can assign must hash to
            // one of these labels.
            stateSwitch: switch (state.hashCode() ^ 0x3f ^ 0xe3680d4c) {
                case -1454218359:
                    return "";
                case -890180872:
                    // domainCandidate starts null and stays null until this case runs; the domain
                    // tests below read this local, not the field.
                    domainCandidate = server.serverDomain;
                    state = "\u06e5\u06da\u06e6\u06d8\u06e1\u06e8\u06e5\u06ec\u06e1\u06e5\u06e7\u06d6\u06da\u06e0\u06d8\u06e5\u06df\u06e1\u06e2\u06e2\u06e7\u06d7";
                    continue;
                case -880921603:
                    return ipCandidate;
                case -429279492:
                    // Copied to a local so the later null test and the return of ipCandidate see
                    // the same value.
                    ipCandidate = server.serverIp;
                    state = "\u06d6\u06ec\u06d6\u06e6\u06da\u06df\u06e0\u06e4\u06eb\u06eb\u06e2\u06e5\u06e1\u06d7\u06ec\u06db\u06eb\u06e6\u06e5\u06df\u06e1\u06e6\u06e8\u06e7\u06d8";
                    continue;
                case -335205336:
                    return "";
                // The inner loop here leaves only through break stateSwitch or continue stateLoop,
                // so control never falls through into the next case label.
                case -188093072:
                    {
                        String branch = "\u06dc\u06e8\u06e5\u06d7\u06e6\u06d8\u06e0\u06e6\u06df\u06d7\u06e8\u06e7\u06e2\u06dc\u06dc\u06e1\u06e2\u06e8";
                        while (true) {
                            switch (branch.hashCode() ^ 0x44a93d89) {
                                case -1527128336:
                                    break stateSwitch;
                                case 877617865:
                                    branch = "\u06d9\u06e4\u06e6\u06df\u06d8\u06e6\u06d8\u06e7\u06e4\u06db\u06e4\u06e0\u06db\u06e8\u06e1\u06dc\u06d8\u06e7\u06d7\u06e0\u06dc\u06d9\u06eb\u06dc\u06e1\u06d6\u06e1\u06dc\u06e1";
                                    continue;
                                case 1138138043:
                                    // isEmpty here would throw on a null domainCandidate, so this
                                    // test depends on the local having been read and found
                                    // non-null first.
                                    branch = !domainCandidate.isEmpty()
                                            ? "\u06e1\u06d8\u06e1\u06d8\u06d7\u06e6\u06e8\u06d8\u06da\u06e7\u06e6\u06e8\u06d8\u06e0\u06e7\u06d8\u06e5\u06e5\u06db\u06e6"
                                            : "\u06e5\u06db\u06dc\u06e0\u06da\u06dc\u06d8\u06e0\u06e7\u06df\u06da\u06df\u06eb\u06db\u06d9\u06d7\u06db\u06da\u06d9\u06db\u06eb\u06eb\u06d9\u06d6\u06e4\u06e8\u06da\u06e2";
                                    continue;
                                case 1239365926:
                                    state = "\u06e5\u06e4\u06db\u06e5\u06e6\u06e7\u06df\u06e2\u06e5\u06d8\u06db\u06e1\u06ec\u06d8\u06e7\u06d6\u06d8\u06d8\u06e2\u06ec";
                                    continue stateLoop;
                                default:
                                    continue;
                            }
                        }
                    }
                case -128559733:
                    {
                        String branch = "\u06d7\u06eb\u06e1\u06df\u06d6\u06db\u06ec\u06d7\u06eb\u06df\u06e6\u06d7\u06df\u06dc\u06da\u06e5\u06d6\u06d8";
                        while (true) {
                            switch (branch.hashCode() ^ 0xc5978c5b) {
                                case -1650686817:
                                    state = "\u06d7\u06d6\u06d7\u06d7\u06e6\u06d6\u06ec\u06e6\u06e7\u06d8\u06db\u06db\u06e4\u06e0\u06d7\u06ec";
                                    continue stateLoop;
                                case 995784500:
                                    branch = "\u06d8\u06da\u06d8\u06d8\u06e1\u06e1\u06dc\u06df\u06da\u06e6\u06d9\u06d7\u06e6\u06e8\u06dc\u06e6\u06d8";
                                    continue;
                                case 1205641350:
                                    state = "\u06dc\u06d8\u06e2\u06e2\u06d9\u06df\u06e4\u06da\u06d6\u06e2\u06e5\u06ec\u06eb\u06ec\u06d9\u06e8\u06e0\u06e0";
                                    continue stateLoop;
                                case 1807175466:
                                    // The null test on the argument; the cases that read
                                    // server.serverIp or server.serverDomain would throw if
                                    // reached with a null server.
                                    branch = server == null
                                            ? "\u06dc\u06e0\u06dc\u06d8\u06e8\u06d6\u06e1\u06d8\u06e2\u06e0\u06e5\u06d8\u06da\u06dc\u06e5\u06e8\u06ec\u06e8\u06d8\u06da\u06db\u06e7\u06d8\u06e5\u06e1"
                                            : "\u06eb\u06e5\u06e8\u06db\u06eb\u06e6\u06d8\u06d9\u06e6\u06d7\u06ec\u06d8\u06d7\u06e5\u06e1\u06e1\u06d8\u06e1\u06e4\u06d7\u06e0\u06e0\u06d6\u06df\u06e1\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 31044780:
                    state = "\u06e0\u06e7\u06e7\u06d6\u06d7\u06e1\u06d8\u06e8\u06d7\u06ec\u06e5\u06d7\u06e5\u06ec\u06e5\u06e7\u06d8";
                    continue;
                case 1169750680:
                    // Returns the domain field directly rather than domainCandidate; both hold the
                    // same reference unless the field changes between the copy and this read.
                    return server.serverDomain;
                case 1645546395:
                    {
                        String branch = "\u06d7\u06e8\u06e6\u06d8\u06d9\u06d8\u06e1\u06d8\u06e4\u06db\u06e5\u06d8\u06e5\u06da\u06e1\u06d8\u06eb\u06d7\u06e7\u06d7\u06e5\u06e6\u06d8\u06e5\u06e5\u06d6\u06e0\u06ec\u06dc\u06d7\u06e0\u06e1";
                        while (true) {
                            switch (branch.hashCode() ^ 0xf985329) {
                                case -1896129932:
                                    state = "\u06dc\u06e6\u06db\u06e7\u06d6\u06e7\u06d8\u06dc\u06d9\u06df\u06e6\u06d8\u06e5\u06e1\u06d9";
                                    continue stateLoop;
                                case -995627493:
                                    // Tests the copied IP for null only; an empty IP string is not
                                    // told apart from a real one here.
                                    branch = ipCandidate != null
                                            ? "\u06d7\u06da\u06e6\u06d8\u06eb\u06e7\u06e5\u06ec\u06e0\u06e4\u06db\u06da\u06da\u06e6\u06e8\u06d7\u06e8\u06e6\u06d8\u06e7\u06d9\u06e2\u06df\u06eb\u06e1\u06d8"
                                            : "\u06e7\u06e0\u06e1\u06d8\u06e1\u06d7\u06df\u06ec\u06d7\u06e6\u06ec\u06e5\u06e5\u06d8\u06eb\u06ec\u06d9\u06d8\u06ec\u06db";
                                    continue;
                                case -755231618:
                                    state = "\u06dc\u06d6\u06e5\u06e6\u06ec\u06da\u06d7\u06df\u06e6\u06d7\u06d7\u06eb\u06e0\u06e8\u06d6\u06d8\u06e2\u06e6\u06e5\u06d8\u06df\u06e2\u06e8";
                                    continue stateLoop;
                                case 1888066374:
                                    branch = "\u06dc\u06e6\u06d8\u06d8\u06e0\u06df\u06e4\u06e8\u06e0\u06e7\u06e7\u06e1\u06e7\u06d8\u06ec\u06e6\u06e2\u06d7\u06d6\u06d9\u06ec\u06e7\u06e4\u06ec\u06e1\u06dc\u06db\u06e1\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1939029246:
                    {
                        String branch = "\u06eb\u06dc\u06eb\u06e6\u06da\u06d8\u06e6\u06d7\u06e2\u06e7\u06e8\u06eb\u06e5\u06e8\u06e0\u06e4\u06da\u06e2\u06e6";
                        while (true) {
                            switch (branch.hashCode() ^ 0x48c7149c) {
                                case -1616789702:
                                    state = "\u06df\u06e5\u06df\u06da\u06d6\u06e4\u06e6\u06d7\u06e6\u06e5\u06e1\u06e7\u06d6\u06e6\u06dc\u06d8\u06da\u06ec\u06d8\u06d8";
                                    continue stateLoop;
                                case 1203130507:
                                    // Same exit as the other break stateSwitch: the fixed state
                                    // after the switch decides the next step.
                                    break stateSwitch;
                                case 1433755144:
                                    // Null test on the copied domain; with the isEmpty test above
                                    // it separates a missing, an empty and a usable domain.
                                    branch = domainCandidate != null
                                            ? "\u06d9\u06e4\u06dc\u06e1\u06e1\u06ec\u06da\u06e2\u06e6\u06d8\u06df\u06e0\u06e8\u06e5\u06e5\u06e4\u06e2\u06ec\u06e2\u06e2\u06e2\u06da\u06d8\u06dc\u06d8\u06db\u06e7\u06eb"
                                            : "\u06e0\u06e5\u06df\u06df\u06e1\u06da\u06db\u06d8\u06d8\u06d7\u06d8\u06e1\u06d8\u06db\u06d8\u06e7\u06d8\u06eb\u06df";
                                    continue;
                                case 1796938083:
                                    branch = "\u06e7\u06e0\u06df\u06e5\u06eb\u06e6\u06d8\u06ec\u06e5\u06e5\u06e0\u06d9\u06e6\u06d8\u06db\u06e2\u06df\u06e5\u06d6\u06d6\u06d8\u06df\u06e5\u06eb\u06d6\u06e2\u06e5\u06d7\u06d7";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                default:
                    continue;
            }
            // This runs only after a break stateSwitch. It sends the machine to a fixed state
            // instead of leaving the state unchanged.
            state = "\u06d9\u06e5\u06e2\u06db\u06df\u06e8\u06d8\u06db\u06e6\u06d8\u06d8\u06e0\u06ec\u06d8\u06d8\u06d7\u06df\u06d8";
        }
    }

    // Returns the shared instance, creating it on first use.
    public static ServerManager getInstance() {
        // The same state-machine shape: one case tests whether instance is null, one creates it,
        // and one returns it.
        String state = "\u06e1\u06e1\u06d8\u06d7\u06d9\u06d6\u06d8\u06ec\u06e2\u06d6\u06e8\u06da\u06da\u06d9\u06d7\u06e2\u06d9\u06dc\u06e7\u06ec\u06da\u06e4\u06db\u06e6\u06e5\u06d8\u06ec\u06d6\u06df";
        stateLoop: while (true) {
            switch (state.hashCode() ^ 0x2de ^ 0xf0e09229) {
                case -1861051086:
                    {
                        String branch = "\u06e7\u06e7\u06dc\u06d8\u06da\u06db\u06dc\u06d8\u06e0\u06d8\u06eb\u06ec\u06e2\u06e8\u06d7\u06df\u06e6\u06d8\u06da\u06d9\u06e8\u06d8\u06e1\u06eb\u06dc\u06e4\u06e1\u06d6\u06d8\u06e4\u06d8\u06e6\u06d8";
                        while (true) {
                            switch (branch.hashCode() ^ 0x731eb3a7) {
                                case -769055020:
                                    branch = "\u06eb\u06d6\u06ec\u06e2\u06e8\u06ec\u06e2\u06e7\u06dc\u06e2\u06e6\u06e1\u06df\u06e7\u06e2\u06df\u06e7\u06e6\u06e6\u06d6\u06d6\u06d8";
                                    continue;
                                case -110719767:
                                    state = "\u06e8\u06e5\u06d7\u06e0\u06e7\u06db\u06e1\u06d7\u06d8\u06e7\u06d8\u06e6\u06d8\u06d9\u06dc\u06e1\u06d8";
                                    continue stateLoop;
                                case 13416657:
                                    // This test alone decides whether a new manager is constructed
                                    // on this call.
                                    branch = instance == null
                                            ? "\u06d9\u06e8\u06e8\u06e2\u06e6\u06d9\u06da\u06e6\u06e5\u06e4\u06da\u06db\u06db\u06db\u06e6\u06e6\u06d9\u06e1\u06e7\u06d8\u06e8\u06d8\u06da\u06d6\u06e8\u06e4\u06ec\u06e8\u06d8"
                                            : "\u06e7\u06db\u06e5\u06d8\u06e6\u06d8\u06df\u06e0\u06e4\u06d7\u06e2\u06ec\u06e4\u06df\u06e8\u06e1\u06e4\u06db\u06e5\u06d9\u06e6\u06d6\u06e5\u06e4\u06e4\u06d6\u06e5";
                                    continue;
                                case 1738848422:
                                    state = "\u06da\u06d8\u06e1\u06d8\u06d7\u06da\u06e8\u06d8\u06df\u06dc\u06eb\u06e2\u06e6\u06df\u06e7\u06dc\u06e5\u06d9\u06df\u06e5\u06d8";
                                    continue stateLoop;
                                default:
                                    continue;
                            }
                        }
                    }
                case 249012675:
                    // After creating, the state is set to the same string that one of the inner
                    // switch's exits assigns, so both paths go on to the same step.
                    instance = new ServerManager();
                    state = "\u06e8\u06e5\u06d7\u06e0\u06e7\u06db\u06e1\u06d7\u06d8\u06e7\u06d8\u06e6\u06d8\u06d9\u06dc\u06e1\u06d8";
                    continue;
                case 896781682:
                    // The only return, so every path ends by handing back the static field.
                    return instance;
                default:
                    continue;
            }
        }
    }

    // Maps a request type (1 or 2, anything else) to its display label.
    public static String getRequestLabel(int requestType) {
        // Two inner switches test requestType against 2 and against 1; each label case assigns one
        // of three fixed strings and breaks to the single return.
        String state = "\u06eb\u06da\u06e4\u06e8\u06e5\u06e2\u06e7\u06df\u06df\u06dc\u06d6\u06d9\u06d9\u06eb\u06e5";
        stateLoop: while (true) {
            // Declared inside the loop and assigned only in the three label cases, whose break is
            // the only route to the return; the inner loops leave only through continue, so the
            // return never reads it unassigned.
            String requestLabel;
            switch (state.hashCode() ^ 0x1e4 ^ 0xcb3e1b9f) {
                case -1875858070:
                    {
                        String branch = "\u06e2\u06d6\u06e7\u06da\u06d6\u06e1\u06d8\u06e1\u06df\u06e2\u06d6\u06e4\u06e1\u06d8\u06e5\u06d9\u06dc\u06d8\u06d7\u06df\u06e1\u06d8\u06dc\u06e5\u06e4\u06e1\u06d9\u06d8\u06d8\u06e8\u06df\u06d6";
                        while (true) {
                            switch (branch.hashCode() ^ 0xdf09e020) {
                                case -2032678561:
                                    state = "\u06db\u06e7\u06ec\u06eb\u06d6\u06e5\u06d8\u06e2\u06e6\u06e8\u06d8\u06df\u06eb\u06e5\u06d8\u06eb\u06e8\u06e0\u06df\u06eb\u06d6\u06d8\u06dc\u06d7\u06e0\u06e6\u06e1\u06eb\u06db\u06e8";
                                    continue stateLoop;
                                case -925155490:
                                    // Compares with 2; any type that is neither 1 nor 2, including
                                    // 0 and negatives, has to reach one of the three labels
                                    // through these two tests.
                                    branch = requestType != 2
                                            ? "\u06e7\u06e0\u06e5\u06df\u06e8\u06e0\u06e0\u06e4\u06e8\u06d8\u06e4\u06e7\u06e6\u06d8\u06e2\u06d9\u06d7"
                                            : "\u06ec\u06d9\u06df\u06e8\u06da\u06e6\u06d8\u06e8\u06eb\u06d9\u06e0\u06da\u06e6\u06d8\u06e0\u06eb\u06da\u06e7\u06ec\u06e1\u06d8";
                                    continue;
                                case 440235970:
                                    state = "\u06d9\u06e7\u06d6\u06ec\u06e5\u06e8\u06e7\u06e1\u06e5\u06d8\u06dc\u06e4\u06e6\u06d8\u06e0\u06d8\u06d8";
                                    continue stateLoop;
                                case 2002040332:
                                    branch = "\u06e6\u06e6\u06da\u06e0\u06df\u06d9\u06e6\u06e0\u06e5\u06ec\u06e8\u06df\u06ec\u06d6\u06d8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case -1103228752:
                    state = "\u06e8\u06e1\u06db\u06eb\u06e8\u06e6\u06e2\u06e4\u06da\u06d8\u06df\u06df\u06e2\u06db\u06eb\u06d8\u06e7\u06d8\u06dc\u06da\u06d6\u06eb\u06d9\u06db\u06e2\u06eb\u06d9";
                    continue;
                case -305400052:
                    requestLabel = "\u9759\u9ed8\u8bf7\u6c42";
                    break;
                case 402468649:
                    requestLabel = "\u666e\u901a\u8bf7\u6c42";
                    break;
                case 834882499:
                    requestLabel = "vpn\u8fde\u63a5\u540e\u8bf7\u6c42";
                    break;
                case 1592772166:
                    {
                        String branch = "\u06e5\u06d7\u06d8\u06d8\u06e4\u06dc\u06e1\u06df\u06ec\u06e7\u06dc\u06e1\u06d6\u06d8\u06e6\u06d6\u06e4\u06d7\u06e0\u06d9";
                        while (true) {
                            switch (branch.hashCode() ^ 0xe6457d52) {
                                case -1434195841:
                                    state = "\u06dc\u06da\u06e8\u06e7\u06d6\u06e1\u06db\u06eb\u06d7\u06d7\u06eb\u06dc\u06eb\u06e7\u06e2\u06d7\u06db\u06e5\u06d8\u06e2\u06e2\u06eb\u06da\u06da";
                                    continue stateLoop;
                                case -1111402483:
                                    state = "\u06db\u06d8\u06d8\u06d8\u06e1\u06da\u06ec\u06e0\u06e6\u06e7\u06d8\u06e6\u06dc\u06e2\u06e4\u06e0\u06d9\u06e6\u06df\u06e8\u06eb\u06e1\u06e0\u06e6\u06d8\u06e6\u06d8\u06e7\u06da\u06e1";
                                    continue stateLoop;
                                case -38663724:
                                    branch = requestType != 1
                                            ? "\u06d6\u06e7\u06e2\u06e1\u06ec\u06e5\u06e0\u06e6\u06eb\u06e8\u06da\u06ec\u06e7\u06db\u06eb"
                                            : "\u06dc\u06e6\u06e6\u06d8\u06d7\u06e4\u06e0\u06e5\u06e0\u06e0\u06e4\u06e1\u06db\u06e1\u06e5\u06dc\u06d8\u06eb\u06d6\u06e6\u06d8";
                                    continue;
                                case 621542027:
                                    branch = "\u06e6\u06e6\u06e6\u06d8\u06da\u06d8\u06d6\u06e5\u06e2\u06d8\u06ec\u06dc\u06df\u06e7\u06e0\u06d9\u06e7\u06eb\u06e5\u06d8\u06d6\u06e1\u06da\u06d9\u06d7\u06d7\u06dc\u06e4\u06e8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                default:
                    continue;
            }
            return requestLabel;
        }
    }

    // Servers of the cached "smart" group, or an empty list when that group is missing.
    public List<HaloServer> getSmartServers() {
        // Locals start null: arrayList is made by one case as the empty fallback, and haloServers
        // is read from the smart title.
        String state = "\u06d6\u06ec\u06db\u06e2\u06e8\u06d9\u06df\u06d7\u06d6\u06d7\u06ec\u06d9\u06e7\u06e4\u06dc\u06d8\u06ec\u06ec\u06db\u06dc\u06df\u06d6\u06d8\u06e5\u06e2\u06d7";
        List<HaloServer> haloServers = null;
        HaloServerTitle serverTitle = null;
        List list = null;
        ArrayList arrayList = null;
        stateLoop: while (true) {
            stateSwitch: switch (state.hashCode() ^ 0x1aa ^ 0x1c538b17) {
                case -2107957086:
                    arrayList = new ArrayList<>();
                    state = "\u06d8\u06e6\u06e8\u06d8\u06da\u06e7\u06d8\u06d8\u06d8\u06ec\u06e1\u06e5\u06e7\u06d7\u06da\u06dc\u06e8";
                    continue;
                case -949195969:
                    // get returns null when the key is absent, which is why a separate containsKey
                    // test and a serverTitle null test also appear.
                    serverTitle = this.cache.get("smart");
                    state = "\u06e7\u06d7\u06d6\u06ec\u06e7\u06e2\u06e0\u06e8\u06e0\u06df\u06e2\u06d6\u06e4\u06e0\u06d8\u06d8\u06e4\u06d7\u06e0";
                    continue;
                case -588484775:
                    // Reads haloServers through serverTitle, so this step depends on serverTitle
                    // having been found non-null.
                    haloServers = serverTitle.haloServers;
                    state = "\u06e0\u06d6\u06d9\u06d9\u06e5\u06ec\u06e7\u06dc\u06e5\u06db\u06dc\u06e8\u06dc\u06e4\u06e6\u06d8\u06df\u06df\u06eb\u06dc\u06d8\u06e1\u06d7\u06e6\u06d9";
                    continue;
                case -530864600:
                    state = "\u06d8\u06ec\u06e2\u06db\u06ec\u06e5\u06d8\u06e1\u06e5\u06d6\u06d8\u06e5\u06e6\u06e7\u06d8\u06d6\u06ec\u06e5\u06ec\u06d8\u06db\u06d9\u06e6\u06e1\u06d8";
                    // One of two cases that point the result at the new ArrayList; a fresh list is
                    // made on each call, so a caller adding to it changes nothing shared.
                    list = arrayList;
                    continue;
                case 31319573:
                    {
                        String containsCache = "\u06db\u06df\u06dc\u06d6\u06e2\u06e6\u06d8\u06dc\u06e6\u06d6\u06d8\u06eb\u06dc\u06e2\u06da\u06e1\u06e8\u06d6\u06d8\u06eb";
                        while (true) {
                            switch (containsCache.hashCode() ^ 0xf2128bfc) {
                                case -2013054059:
                                    state = "\u06e0\u06e5\u06e4\u06df\u06d9\u06e2\u06d8\u06d9\u06e7\u06d7\u06e4\u06e5\u06df\u06dc\u06e1\u06df\u06e6\u06d8\u06d6\u06e8\u06d8\u06e8\u06da\u06e6\u06d8";
                                    continue stateLoop;
                                case -1215790133:
                                    // containsKey test on the cache; a key mapped to null passes
                                    // containsKey but still yields a null title, which the
                                    // serverTitle test catches separately.
                                    containsCache = this.cache.containsKey("smart")
                                            ? "\u06eb\u06df\u06db\u06dc\u06da\u06df\u06df\u06d8\u06d8\u06e2\u06e6\u06e6\u06df\u06e4\u06d6\u06df\u06d7\u06d7\u06df\u06e6\u06e4"
                                            : "\u06d8\u06e1\u06e4\u06e2\u06e2\u06e8\u06e1\u06ec\u06dc\u06d8\u06d8\u06ec\u06da\u06d8\u06e5\u06d8\u06da\u06df";
                                    continue;
                                case 658347618:
                                    break stateSwitch;
                                case 1427934702:
                                    containsCache = "\u06e8\u06d6\u06df\u06e4\u06e4\u06d8\u06e1\u06e6\u06eb\u06e2\u06eb\u06e7\u06df\u06e5\u06e5\u06d8\u06e8\u06e2\u06e1\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 578551226:
                    state = "\u06da\u06dc\u06e0\u06e1\u06dc\u06e7\u06e2\u06df\u06d8\u06dc\u06e8\u06e2\u06e1\u06e8\u06da\u06ec\u06e1";
                    continue;
                case 628889811:
                    {
                        String titleCheck = "\u06da\u06d9\u06e1\u06e8\u06e1\u06df\u06e6\u06e6\u06e7\u06e8\u06d8\u06df\u06df\u06e5\u06d6\u06d8\u06db\u06db\u06d6\u06e1\u06dc\u06e7\u06e5\u06d8\u06e0\u06e2\u06d8\u06d8";
                        while (true) {
                            switch (titleCheck.hashCode() ^ 0x8569b63f) {
                                case -736522328:
                                    titleCheck = "\u06d6\u06eb\u06df\u06dc\u06d9\u06da\u06e0\u06da\u06d6\u06e4\u06e5\u06eb\u06d6\u06e8\u06dc";
                                    continue;
                                case 361792470:
                                    state = "\u06e6\u06e5\u06db\u06df\u06d9\u06e1\u06d7\u06e5\u06e5\u06d8\u06d8\u06e1\u06da\u06d8\u06e7\u06e8\u06d8";
                                    continue stateLoop;
                                case 1484761934:
                                    break stateSwitch;
                                case 1787799264:
                                    titleCheck = serverTitle != null
                                            ? "\u06e8\u06e0\u06e7\u06e2\u06d7\u06d8\u06d8\u06e1\u06e7\u06dc\u06e2\u06db\u06e1\u06dc\u06e5\u06e0\u06eb\u06d8\u06d8\u06eb\u06d9\u06eb\u06e8\u06ec"
                                            : "\u06d7\u06e7\u06e4\u06e7\u06e6\u06e8\u06d8\u06e8\u06e2\u06e7\u06e6\u06d9\u06dc\u06d8\u06e5\u06e2\u06d6\u06d8\u06e6\u06e6\u06db\u06e6\u06e0\u06e6\u06db\u06d8\u06e6\u06e1\u06dc\u06ec";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 767440287:
                    state = "\u06e8\u06ec\u06e0\u06d9\u06eb\u06e1\u06e4\u06da\u06e1\u06d8\u06e6\u06e7\u06e6\u06d8\u06dc\u06e5";
                    // The result is the title's own haloServers list, not a copy, so changes a
                    // caller makes to it show up in the cached title.
                    list = haloServers;
                    continue;
                case 1138865934:
                    state = "\u06e8\u06d8\u06e8\u06d9\u06e7\u06d9\u06d8\u06d8\u06df\u06e8\u06eb\u06e5\u06e4\u06e6\u06db\u06e0\u06da\u06e5\u06e1\u06da\u06d7\u06eb\u06d8\u06e7\u06d8\u06e2\u06e7\u06e1";
                    list = arrayList;
                    continue;
                case 1505407265:
                    return list;
                default:
                    continue;
            }
            // Both break stateSwitch exits land here and set the same state string that follows
            // list = haloServers.
            state = "\u06e8\u06ec\u06e0\u06d9\u06eb\u06e1\u06e4\u06da\u06e1\u06d8\u06e6\u06e7\u06e6\u06d8\u06dc\u06e5";
        }
    }

    // True when the VIP key holds one of the known subscription plans.
    public boolean isPlanActive() {
        // Calling equals on the literal keeps this null-safe, and an empty or unknown key counts
        // as inactive.
        return "one_week_v2".equals(key)
                || "one_month_v2".equals(key)
                || "one_year_v2".equals(key);
    }

    // Name of the VERSION_CODES constant whose value is the running SDK level.
    private static String sdkCodeName() {
        // Scans the public fields of VERSION_CODES and returns the name of the first int field
        // equal to SDK_INT; getFields has no fixed order, so if two constants shared the value
        // either name could come back.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // Non-int fields are skipped, and a reflection error on one field is ignored so
                // the scan moves on to the next.
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (Exception ignored) {
            }
        }
        // Used when no constant matches: the level itself as text, for example 35 becomes the
        // string 35.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public void load(Context ctx) {
        // Stored first because the SIM country lookup and the account restore below read the field
        // rather than ctx.
        context = ctx;
        settings.deviceModel = AndroidUtils.getDeviceModel();
        // manufacturer, model, release, SDK code name and app version
        settings.deviceInfo = Build.MANUFACTURER + " "
                + settings.deviceModel + " "
                + Build.VERSION.RELEASE + " "
                + sdkCodeName() + " "
                + AndroidUtils.getVersionName(ctx);
        settings.screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        settings.screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        // Float division, so a zero height gives Infinity or NaN rather than an exception; for
        // 1080 by 2400 pixels the ratio is 0.45.
        settings.aspectRatio = (float) settings.screenWidth / (float)settings.screenHeight;
        settings.simCountry = AndroidUtils.getSimCountry(context);
        settings.versionCode = String.valueOf(AndroidUtils.getVersionCode(ctx));
        settings.versionName = AndroidUtils.getVersionName(ctx);
        settings.countryCode = AndroidUtils.getCountryCode();
        settings.localIp = AndroidUtils.getLocalIp();
        settings.androidId = String.valueOf(AndroidUtils.getAndroidId(ctx)).toLowerCase(Locale.US);
        sessionId = RandomStrings.randomAlphanumeric(16);
        // Restores the account before the settings are read and the silent refresh starts, so the
        // VIP key it restores is already set when they run.
        AccountUtils.restoreAccount(context);

        Preferences pref = new SettingsStore(context);
        // Defaults to true when the preference is missing, the same as the field's initial value.
        settOpenCacheMockdata = pref.getBooleanOr("settings_open_cache", true);
        // Defaults to false, so VPN use stays off until the setting has been stored.
        settings.allowUseVpn = pref.getBooleanOr("settings_allow_use_vpn", false);
        // Creates the silent request manager on the first call; its Handler binds to the calling
        // thread's Looper, so load has to run on the main thread.
        refreshServersFromAPI();
        AdConfig.getInstance().loadConfig();
        VpnAnalytics.logAppLaunch();
        // Read after the refresh, ad config and analytics calls, so those run with the values
        // these two fields held before this point.
        apiToFail = pref.getBoolean("settings_api_to_fail");
        apiFailCount = pref.getInt("settings_api_fail_count");
    }

    public void scheduleRefresh() {
        // One real step: the case that subscribes; the others only move the phase or return.
        String phase = "\u06d6\u06da\u06e6\u06ec\u06d7\u06d7\u06e5\u06d8\u06dc\u06e8\u06e0\u06e0\u06e8\u06d9\u06e1\u06e7\u06e2\u06d6\u06e4";
        while (true) {
            switch (phase.hashCode() ^ 0x1fa ^ 0x38e41de8) {
                case -2101478475:
                    // The method returns without waiting; the emission and its handling run later
                    // on an io thread.
                    return;
                case -1867400755:
                    {
                        // Emits once on the IO scheduler and hands the value to IntegerResultConsumer.
                        Observable.just(0).doOnNext(new IntegerResultConsumer(this)).subscribeOn(Schedulers.io()).subscribe();
                        phase = "\u06da\u06eb\u06e2\u06e5\u06db\u06e6\u06d8\u06d8\u06e0\u06dc\u06e0\u06df\u06d7\u06e8\u06dc\u06d8";
                        continue;
                    }
                case 1079475650:
                    phase = "\u06e5\u06dc\u06db\u06ec\u06eb\u06d8\u06df\u06e5\u06e7\u06d8\u06e8\u06dc\u06e8\u06e6\u06e1\u06e1\u06d8\u06e5\u06e8\u06db\u06ec\u06db\u06eb\u06eb\u06e4\u06eb\u06e1\u06e6\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    public boolean isConnectable() {
        // The result comes from several tests: the country codes from AdConfig, isExcluded,
        // connectResult and its server being present, connectStep equal to 6, isRestricted, and
        // whether the server's country code occurs in the code list. Three cases return true and
        // one returns false.
        String country = null;
        String phase = "\u06e5\u06d6\u06e8\u06e8\u06d6\u06e8\u06df\u06d9\u06d9\u06e7\u06e1\u06eb\u06db\u06da\u06e6\u06e7\u06e6\u06e4\u06eb\u06d9\u06e1";
        loop: while (true) {
            // The labels decide where a step goes after its inner loop: continue loop jumps
            // straight to the new phase, break dispatch leaves the switch and takes the phase set
            // after it, and break block skips that and takes the phase at the end of the loop
            // body.
            block: {
                dispatch: switch (phase.hashCode() ^ 0x110 ^ 0xe62f1224) {
                    case -1959461270:
                        {
                            String step = "\u06d6\u06d8\u06df\u06eb\u06e2\u06e2\u06df\u06d6\u06e8\u06d8\u06eb\u06e7\u06e5\u06e6\u06d9\u06d9\u06e2\u06eb\u06e6\u06d8\u06db\u06e0\u06e2\u06e6\u06e5\u06d8\u06db\u06ec\u06e8\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0x6f2b7bc3) {
                                    case -1953904265:
                                        step = "\u06d8\u06ec\u06e0\u06e1\u06df\u06dc\u06d8\u06e0\u06d9\u06e4\u06d8\u06ec\u06e0\u06d8\u06dc\u06e6\u06e8\u06db\u06e1\u06d8\u06e6\u06d8\u06e1";
                                        continue;
                                    case -1874543863:
                                        phase = "\u06e5\u06ec\u06e6\u06df\u06da\u06d8\u06db\u06e7\u06e6\u06d8\u06df\u06ec\u06ec\u06e6\u06d6\u06db\u06d8\u06da\u06e2";
                                        continue loop;
                                    case -294826583:
                                        step = TextUtils.isEmpty(country)
                                                ? "\u06d8\u06da\u06e5\u06e2\u06d6\u06e8\u06d8\u06da\u06df\u06eb\u06d7\u06e4\u06db\u06db\u06e1\u06df\u06da\u06db\u06df"
                                                : "\u06df\u06e4\u06e7\u06e7\u06e0\u06d6\u06da\u06d6\u06e6\u06d8\u06dc\u06d8\u06e8\u06e6\u06ec\u06e8\u06e4\u06e5\u06d8";
                                        continue;
                                    case 975482235:
                                        phase = "\u06e2\u06e4\u06db\u06e6\u06ec\u06e1\u06d8\u06dc\u06d9\u06dc\u06d7\u06d8\u06d6\u06e5\u06d8\u06e4\u06db\u06dc\u06dc";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1805557017:
                        {
                            String step = "\u06d6\u06d7\u06e0\u06e5\u06e7\u06da\u06df\u06dc\u06dc\u06dc\u06eb\u06e6\u06dc\u06d6\u06dc\u06d9\u06df\u06dc\u06d8\u06d9\u06df\u06df";
                            while (true) {
                                switch (step.hashCode() ^ 0x3a1714cc) {
                                    case -2118411382:
                                        // isExcluded removes every VPN-excluded country from the
                                        // shared banned set, so this check changes SessionState
                                        // each time it runs.
                                        step = getInstance().isExcluded()
                                                ? "\u06d6\u06d7\u06ec\u06dc\u06d6\u06e8\u06d8\u06e2\u06d7\u06e0\u06db\u06e6\u06ec\u06e0\u06da\u06e4\u06dc\u06d7\u06e8\u06d8"
                                                : "\u06e2\u06db\u06ec\u06df\u06d8\u06e7\u06d6\u06e0\u06dc\u06ec\u06d8\u06ec\u06dc\u06df\u06e8\u06df\u06ec\u06e1";
                                        continue;
                                    case -1699331322:
                                        step = "\u06d7\u06da\u06df\u06e5\u06e1\u06d9\u06d6\u06eb\u06e0\u06da\u06d6\u06eb\u06df\u06e4\u06e5\u06d6\u06d6\u06e6\u06e1\u06d6\u06e6\u06e7\u06e5\u06e8\u06d8\u06e2\u06ec\u06d6\u06d8";
                                        continue;
                                    case -196123092:
                                        phase = "\u06e4\u06eb\u06eb\u06ec\u06df\u06d6\u06e1\u06eb\u06ec\u06dc\u06d7\u06e4\u06e5\u06d6\u06d9\u06d6\u06e7";
                                        continue loop;
                                    case 479564628:
                                        phase = "\u06e7\u06e5\u06d9\u06db\u06d6\u06df\u06e5\u06ec\u06e8\u06da\u06e1\u06e1\u06d8\u06df\u06d6\u06eb";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1533338323:
                        // The code list may come back null or empty; the TextUtils.isEmpty test
                        // below treats both the same way.
                        country = AdConfig.getInstance().getCountryCodes();
                        phase = "\u06e2\u06e4\u06d6\u06e6\u06e7\u06db\u06e2\u06e5\u06e1\u06e7\u06e4\u06e1\u06d8\u06e4\u06e0\u06e7\u06e7\u06da\u06e7";
                        continue;
                    case -1507450522:
                        return true;
                    case -1111832588:
                        phase = "\u06eb\u06e0\u06e7\u06d6\u06d6\u06e1\u06d8\u06e8\u06db\u06dc\u06d8\u06ec\u06d7\u06d6\u06d8\u06e1\u06dc\u06d8\u06d8\u06e6\u06e7\u06e1\u06d8\u06d8\u06eb\u06e4";
                        continue;
                    case -858892077:
                        return true;
                    case -357801947:
                        return false;
                    case 40272929:
                        {
                            String step = "\u06da\u06d8\u06e5\u06e4\u06d9\u06d6\u06d8\u06e6\u06d7\u06e5\u06d8\u06d7\u06dc\u06d9\u06d7\u06db\u06da\u06da\u06d7\u06d9\u06e6\u06df\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0xf258cc06) {
                                    case -1748812034:
                                        phase = "\u06e4\u06e4\u06dc\u06d8\u06eb\u06d9\u06e5\u06d8\u06db\u06d7\u06e5\u06d8\u06eb\u06db\u06ec\u06d6\u06e5\u06e8";
                                        continue loop;
                                    case 1072390977:
                                        // Reads connectResult with no null check of its own, so it
                                        // relies on the connectResult test having passed first.
                                        step = getInstance().connectResult.server != null
                                                ? "\u06e0\u06d7\u06e1\u06dc\u06d6\u06d6\u06eb\u06e5\u06e6\u06eb\u06df\u06dc\u06d8\u06e6\u06dc\u06dc\u06e2\u06e5\u06e8\u06e5\u06d6\u06d6\u06d8"
                                                : "\u06e7\u06eb\u06e5\u06d8\u06e5\u06e8\u06d7\u06dc\u06d9\u06e5\u06d8\u06d9\u06d8\u06e1\u06d8\u06e5\u06d6\u06e1\u06d8\u06dc\u06d7\u06d6";
                                        continue;
                                    case 1812913466:
                                        step = "\u06e0\u06e0\u06e7\u06db\u06eb\u06d6\u06d8\u06e6\u06dc\u06e5\u06d7\u06d7\u06e4\u06e6\u06e0\u06d7\u06d6\u06db\u06e0\u06d7\u06da\u06df\u06d7\u06d9\u06d7\u06e2\u06db\u06d6";
                                        continue;
                                    case 1905560054:
                                        break block;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 277552329:
                        {
                            String step = "\u06d9\u06d9\u06e0\u06e8\u06d7\u06e7\u06e0\u06dc\u06d8\u06d8\u06df\u06e7\u06d6\u06d8\u06e2\u06da\u06e8\u06ec\u06d9\u06dc\u06d9\u06dc\u06d6\u06ec\u06df\u06dc\u06d8\u06e4\u06d9\u06e0";
                            while (true) {
                                switch (step.hashCode() ^ 0x7d9d6295) {
                                    case -830593279:
                                        step = "\u06e7\u06e6\u06df\u06e5\u06eb\u06d7\u06d8\u06ec\u06eb\u06db\u06e2\u06d6\u06d8\u06d7\u06d7\u06e8\u06d8\u06df\u06d6\u06e7\u06d8\u06e8\u06eb\u06ec\u06e8\u06da\u06dc\u06d8";
                                        continue;
                                    case -125918989:
                                        // Compares the step with 6 exactly; connectResult must be
                                        // non-null here too.
                                        step = getInstance().connectResult.connectStep == 6
                                                ? "\u06e2\u06eb\u06ec\u06db\u06d6\u06d6\u06e8\u06e4\u06e7\u06e4\u06e6\u06da\u06ec\u06ec\u06eb\u06e4\u06e4\u06da\u06dc\u06da\u06d6\u06d8"
                                                : "\u06da\u06d6\u06dc\u06d8\u06d7\u06d8\u06d9\u06dc\u06e1\u06d7\u06e6\u06d7\u06ec\u06da\u06e6\u06dc\u06d8\u06db\u06eb\u06d6";
                                        continue;
                                    case 1452293472:
                                        break block;
                                    case 2000378245:
                                        phase = "\u06da\u06e1\u06d7\u06e7\u06d6\u06dc\u06d8\u06e4\u06e8\u06eb\u06e1\u06d6\u06e7\u06eb\u06eb\u06e8\u06eb\u06e7\u06e5\u06d8\u06dc\u06e0";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 394523906:
                        {
                            String step = "\u06d8\u06e5\u06e1\u06e6\u06df\u06e5\u06d6\u06d9\u06d7\u06e2\u06da\u06d7\u06e8\u06d9\u06eb\u06e6\u06e1\u06d8\u06d8\u06d7\u06e1\u06d8";
                            while (true) {
                                switch (step.hashCode() ^ 0x3f147611) {
                                    case -384781533:
                                        phase = "\u06df\u06e4\u06d9\u06d7\u06d9\u06ec\u06df\u06e6\u06d8\u06e1\u06eb\u06db\u06e7\u06d8\u06e0\u06e2\u06e6\u06d8\u06d8";
                                        continue loop;
                                    case 667286518:
                                        step = "\u06e8\u06d9\u06df\u06e2\u06e0\u06d6\u06e4\u06dc\u06e7\u06d8\u06d6\u06eb\u06d9\u06e7\u06d6\u06e6\u06d8";
                                        continue;
                                    case 1331500333:
                                        // The null test that every other connectResult read in
                                        // this method depends on.
                                        step = getInstance().connectResult != null
                                                ? "\u06ec\u06e0\u06e0\u06e7\u06e5\u06e7\u06e5\u06d9\u06d6\u06d7\u06dc\u06e0\u06eb\u06df\u06d6\u06d7\u06e4\u06e6\u06e0\u06e7\u06d6\u06d8\u06e0\u06d8\u06e4\u06d6\u06e7"
                                                : "\u06e5\u06e7\u06dc\u06d8\u06ec\u06e1\u06e7\u06d7\u06e8\u06eb\u06ec\u06da\u06e7\u06e4\u06d8\u06e8";
                                        continue;
                                    case 1617053328:
                                        break block;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 741460359:
                        // A plain break, which leaves the switch and takes the phase assignment
                        // after it, the same exit as break dispatch.
                        break;
                    case 1129804417:
                        {
                            String step = "\u06ec\u06e7\u06d8\u06da\u06e0\u06db\u06e7\u06d7\u06e2\u06e2\u06e7\u06da\u06db\u06da\u06df\u06d6\u06d9\u06e6";
                            while (true) {
                                switch (step.hashCode() ^ 0xcede94e5) {
                                    case -1976632975:
                                        step = "\u06d6\u06e4\u06e2\u06e7\u06d6\u06e4\u06dc\u06e0\u06e8\u06d6\u06e8\u06e5\u06e1\u06ec\u06d7\u06e0\u06e2\u06d6\u06e4\u06d6\u06d8\u06ec\u06db\u06e7";
                                        continue;
                                    case -1636606147:
                                        break dispatch;
                                    case -120740945:
                                        phase = "\u06d6\u06e1\u06ec\u06df\u06d8\u06e2\u06df\u06e4\u06df\u06d8\u06e8\u06e5\u06d8\u06e7\u06ec\u06e1\u06d8\u06eb\u06e1\u06e7\u06d8\u06df\u06da\u06e6";
                                        continue loop;
                                    case 1623842779:
                                        // isRestricted compares the country code as stored,
                                        // without upper-casing it, against the vl cache countries.
                                        step = getInstance().isRestricted()
                                                ? "\u06e2\u06da\u06e1\u06d8\u06d6\u06ec\u06df\u06e5\u06da\u06e6\u06d8\u06eb\u06eb\u06e5\u06d8\u06e6\u06da\u06dc"
                                                : "\u06e6\u06e7\u06e6\u06da\u06e4\u06eb\u06db\u06e7\u06e7\u06e1\u06e7\u06df\u06e5\u06d9\u06e4\u06e4\u06e1\u06d6\u06d8\u06d6\u06da\u06d6\u06d8\u06e5\u06e6\u06dc\u06d8";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1394804940:
                        return true;
                    case 2110862749:
                        {
                            String step = "\u06d8\u06ec\u06dc\u06d7\u06d6\u06da\u06e0\u06e4\u06e0\u06df\u06e7\u06e4\u06e7\u06d6\u06d6\u06d8\u06dc\u06e7\u06d9\u06e4\u06e0\u06e0\u06e0\u06eb";
                            while (true) {
                                switch (step.hashCode() ^ 0xc04f963a) {
                                    case -1686584422:
                                        step = "\u06d6\u06e8\u06d6\u06eb\u06e0\u06e6\u06d8\u06e7\u06e7\u06e0\u06e4\u06e2\u06e6\u06e0\u06d6\u06e2\u06df\u06d8\u06e4";
                                        continue;
                                    case -647288265:
                                        break block;
                                    case 894703359:
                                        // String.contains is a plain substring test over the whole
                                        // code list, not a match against separate codes. A list
                                        // "US,DE" matches the server code "US", but it also
                                        // matches a one-letter code such as "S". This line reads
                                        // country, connectResult and connectResult.server
                                        // without a null check of its own.
                                        step = country.contains(getInstance().connectResult.server.serverCountryCode)
                                                ? "\u06e8\u06d9\u06e5\u06d6\u06e0\u06e2\u06df\u06e0\u06e8\u06d8\u06d9\u06d8\u06dc\u06e7\u06e4\u06e5\u06e5\u06e6\u06e5\u06d8\u06e0\u06da\u06e6\u06d8"
                                                : "\u06dc\u06df\u06e5\u06e6\u06e6\u06db\u06e2\u06df\u06e7\u06e1\u06d9\u06d6\u06d8\u06e2\u06e0\u06d8\u06e8\u06d8\u06ec";
                                        continue;
                                    case 1301729672:
                                        phase = "\u06db\u06d6\u06e1\u06d8\u06d9\u06dc\u06e0\u06d9\u06e8\u06e8\u06dc\u06da\u06df\u06ec\u06d9\u06e6\u06e4\u06da\u06e7\u06db\u06e8\u06e8\u06d8\u06eb\u06e7\u06d6";
                                        continue loop;
                                    default:
                                        continue;
                                }
                            }
                        }
                    default:
                        continue;
                }
                // Reached by break dispatch or the plain break case; sets one fixed phase.
                phase = "\u06d8\u06d7\u06dc\u06d8\u06e6\u06db\u06dc\u06d8\u06d6\u06e1\u06da\u06e8\u06e1\u06e8\u06d9\u06df\u06d8\u06d8\u06d7\u06eb\u06e1\u06d8\u06df\u06e5\u06eb\u06d9\u06d7\u06e6\u06df\u06e6";
                continue;
            }
            // Reached only by break block, which skips the assignment above.
            phase = "\u06e5\u06dc\u06d6\u06d8\u06dc\u06d6\u06db\u06db\u06ec\u06e0\u06e6\u06da\u06e6\u06e5\u06eb";
        }
    }

    public boolean isUpdatedWithin(long timeoutMillis) {
        // Cases set result to true once and to false twice; two inner switches test callback for
        // null and compare the elapsed time with the timeout.
        String phase = "\u06e4\u06e4\u06d9\u06e2\u06ec\u06e6\u06d9\u06d8\u06e7\u06e4\u06d6\u06e8\u06d8\u06d9\u06e7\u06dc\u06d8\u06da\u06d7\u06dc\u06d9\u06e2\u06e6\u06d8";
        loop: while (true) {
            // Assigned only by the three result cases, whose break is the only route to the return
            // below.
            boolean result;
            switch (phase.hashCode() ^ 0x1f8 ^ 0x931725b8) {
                case -1627365498:
                    result = true;
                    break;
                case -1464308221:
                    result = false;
                    break;
                case -143908919:
                    {
                        String step = "\u06da\u06df\u06eb\u06d8\u06e4\u06e6\u06d8\u06e2\u06e1\u06d9\u06d9\u06e4\u06e6\u06d8\u06e0\u06df\u06e2\u06df\u06e5\u06db\u06e2\u06e6\u06d6\u06e1\u06e5\u06dc";
                        while (true) {
                            switch (step.hashCode() ^ 0x900c8e8c) {
                                case -2061744818:
                                    phase = "\u06d9\u06e1\u06d7\u06d7\u06e5\u06ec\u06eb\u06dc\u06da\u06ec\u06da\u06e0\u06d8\u06da\u06da\u06da\u06e5\u06eb";
                                    continue loop;
                                case 76976519:
                                    // callback is set by attach, so the outcome here depends on
                                    // whether a subscription was attached.
                                    step = callback == null
                                            ? "\u06e5\u06e1\u06e1\u06e1\u06e5\u06d6\u06e5\u06e0\u06da\u06eb\u06e8\u06d8\u06e8\u06d7\u06d8\u06d8\u06e8\u06d8\u06e5"
                                            : "\u06dc\u06d6\u06e5\u06df\u06d6\u06e5\u06d7\u06e2\u06e7\u06e7\u06d9\u06ec\u06eb\u06d8\u06e6\u06d8\u06e6\u06e8\u06e6\u06e2\u06e2\u06e5\u06e7\u06eb\u06d6\u06d8\u06e0\u06d8\u06e1";
                                    continue;
                                case 465341007:
                                    phase = "\u06ec\u06e8\u06dc\u06df\u06e0\u06df\u06e2\u06ec\u06e2\u06df\u06e1\u06e5\u06d8\u06e1\u06dc\u06da\u06e2\u06d6\u06e4\u06e4\u06e5\u06d6\u06d8";
                                    continue loop;
                                case 1762644497:
                                    step = "\u06e7\u06ec\u06e8\u06d8\u06df\u06e6\u06df\u06e4\u06d6\u06d6\u06e0\u06e4\u06e5\u06d8\u06e1\u06ec\u06e8\u06d8\u06dc\u06e7\u06d8\u06df\u06d8\u06df\u06ec\u06e4\u06e7";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 496992391:
                    phase = "\u06e6\u06da\u06e6\u06e6\u06e6\u06d9\u06d7\u06d9\u06e7\u06e7\u06e0\u06e8\u06d8\u06eb\u06eb\u06d6\u06d8\u06e2\u06e4\u06e4\u06e0\u06e0\u06e2\u06df\u06df";
                    continue;
                case 918022656:
                    {
                        String step = "\u06eb\u06df\u06e1\u06d8\u06e1\u06e1\u06e8\u06db\u06d9\u06dc\u06d8\u06d8\u06df\u06e1\u06e2\u06d6\u06db\u06e1\u06db\u06ec";
                        while (true) {
                            switch (step.hashCode() ^ 0x95256784) {
                                case -2091842450:
                                    step = "\u06e2\u06e2\u06e5\u06ec\u06d8\u06e7\u06d8\u06e1\u06e7\u06eb\u06eb\u06da\u06e6\u06d9\u06dc\u06e2\u06d6\u06dc\u06e8";
                                    continue;
                                case -871603565:
                                    phase = "\u06e0\u06e0\u06d6\u06d8\u06df\u06e5\u06eb\u06e6\u06e6\u06e6\u06ec\u06e6\u06d9\u06e7\u06e7\u06d8\u06d8\u06e7\u06e4\u06dc\u06e5\u06d8\u06dc";
                                    continue loop;
                                case 1054489944:
                                    phase = "\u06d6\u06eb\u06e8\u06d8\u06d9\u06d8\u06e7\u06d8\u06e1\u06dc\u06db\u06df\u06e6\u06e6\u06d8\u06d9\u06e7\u06da";
                                    continue loop;
                                case 2035053770:
                                    // Strictly less than: with baseElapsed 1,000,000 and now
                                    // 1,060,000 the gap is 60,000, so a timeout of 60,000 fails
                                    // the test and 60,001 passes it.
                                    step = System.currentTimeMillis() - baseElapsed < timeoutMillis
                                            ? "\u06d9\u06e1\u06e1\u06d8\u06d7\u06d9\u06d7\u06d8\u06e8\u06e0\u06d7\u06db\u06e5\u06d7\u06da"
                                            : "\u06ec\u06d6\u06e5\u06e1\u06e7\u06e1\u06d8\u06e8\u06d7\u06e1\u06e4\u06d8\u06eb\u06ec\u06e0\u06d8\u06d8\u06e5\u06d8\u06e5\u06d8\u06ec\u06da\u06e8\u06d8\u06e1\u06d8\u06e8\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1313400712:
                    result = false;
                    break;
                case 1682394121:
                    phase = "\u06e7\u06db\u06d8\u06d8\u06e6\u06da\u06e8\u06d8\u06e4\u06d6\u06dc\u06e8\u06d6\u06dc\u06df\u06e7\u06eb\u06d7\u06eb\u06e2";
                    continue;
                default:
                    continue;
            }
            return result;
        }
    }

    public boolean isConnected() {
        // Delegates to the session's active flag, which setActive and reset change.
        return session.isActive();
    }

    /**
     * The VIP check: true only while the user has paid (see isVip).
     */
    public boolean isEnabled() {
        return isVip();
    }

    public boolean isExcluded() {
        // This is the shared set itself, not a copy, so the removals below persist for every later
        // reader.
        Set set = SessionState.getInstance().bannedProxyCountries;
        Iterator iterator = SessionState.getInstance().vpnExcludedCountries.iterator();
        // Removes every VPN-excluded country from the shared banned-proxy set before the lookup.
        while (iterator.hasNext()) {
            // Example: banned {AA, BB}, excluded {BB}: BB is removed, leaving {AA}; a user in bb
            // then upper-cases to BB and is not excluded. Repeat calls find nothing more to
            // remove.
            set.remove((String) iterator.next());
        }
        // A code that is also in vpnExcludedCountries has just been removed, so a listed country
        // never reads as excluded.
        return set.contains(resolveCountryCode().toUpperCase());
    }

    public boolean isListed() {
        // Codes are upper-cased before lookup, so vpnExcludedCountries must hold upper-case entries
        // to match.
        return SessionState.getInstance().vpnExcludedCountries.contains(resolveCountryCode().toUpperCase());
    }

    public boolean isConnecting() {
        // Delegates to the session, whose connecting state applyFlag sets.
        return session.isConnecting();
    }

    public boolean hasItems() {
        // Reads the field once, so the null test and the size test see the same list.
        List list = items;
        if (list == null) {
            return false;
        }
        if (list.size() > 0) {
            return true;
        }
        // A null list gives false, but an empty one still counts when screenStep is exactly 1.
        return getInstance().screenStep == 1;
    }

    public boolean isMatched() {
        // Example: flag TRUE with a non-empty VIP key gives true; flag FALSE with an empty key
        // also gives true; flag TRUE with an empty key gives false.
        Boolean boolean1 = flag;
        if (boolean1 == null) {
            return false;
        }
        // Holds when flag equals the VIP state; a null flag gives false.
        return boolean1.booleanValue() == isEnabled();
    }

    // Stores the language on the settings holder, using "" when the language is null.
    public void setLanguage(String language) {
        // Works like setSelectedTitle: fallback is set to an empty string, value takes either
        // language or fallback, target takes settings, and target.language gets value.
        String state = "\u06e4\u06e5\u06d8\u06d8\u06dc\u06e7\u06e2\u06d7\u06e1\u06e5\u06d8\u06dc\u06e6\u06e5\u06e4\u06da\u06e1\u06d8\u06e6\u06d9\u06ec\u06e1\u06e2\u06db\u06d8\u06e1\u06e1\u06d7\u06e5\u06d8";
        String fallback = null;
        String value = null;
        FileUtils target = null;
        outer: while (true) {
            switch (state.hashCode() ^ 0x1da ^ 0x35955d2c) {
                case -1314080135:
                    return;
                case -814183936:
                    state = "\u06d6\u06e8\u06e5\u06db\u06e2\u06eb\u06eb\u06ec\u06da\u06d8\u06df\u06d9\u06e0\u06e6\u06d8\u06eb\u06dc\u06dc\u06d6\u06da\u06df\u06e1\u06d8";
                    // value takes fallback here; if this ran before fallback was set to the empty
                    // string, a null language would be stored as null.
                    value = fallback;
                    continue;
                case -775158731:
                    fallback = "";
                    state = "\u06e4\u06dc\u06ec\u06db\u06db\u06e8\u06d8\u06da\u06e0\u06e7\u06e0\u06e4\u06d6\u06e6\u06e5\u06e5\u06d6\u06e6\u06e0\u06e1\u06d8";
                    continue;
                case -630773005:
                    state = "\u06d6\u06d6\u06d9\u06e5\u06da\u06d8\u06da\u06e8\u06da\u06d7\u06e8\u06e8\u06d8\u06ec\u06e0\u06da\u06e6\u06dc\u06e8\u06ec\u06db\u06df\u06e5\u06d8\u06d8\u06d8\u06e1\u06d9\u06db";
                    // This is one of the two sources for value. The other is fallback, which is
                    // set to "" above. The inner null test on language decides which path the
                    // state sequence takes.
                    value = language;
                    continue;
                case -616701063:
                    // target stays null until the case that copies settings into it has run.
                    // Reaching this case before that one throws a NullPointerException.
                    target.language = value;
                    state = "\u06df\u06d9\u06dc\u06da\u06ec\u06e6\u06eb\u06e1\u06da\u06e1\u06eb\u06dc\u06eb\u06e8\u06d9\u06e2\u06d6\u06df";
                    continue;
                case 162593913:
                    state = "\u06d6\u06e8\u06e5\u06db\u06e2\u06eb\u06eb\u06ec\u06da\u06d8\u06df\u06d9\u06e0\u06e6\u06d8\u06eb\u06dc\u06dc\u06d6\u06da\u06df\u06e1\u06d8";
                    continue;
                case 695152691:
                    state = "\u06e7\u06d7\u06d7\u06d7\u06e0\u06e6\u06e7\u06e5\u06e4\u06e7\u06eb\u06eb\u06e2\u06e6\u06e4\u06da\u06ec\u06df\u06e1\u06e5\u06da\u06ec\u06eb\u06e6";
                    continue;
                case 701291182:
                    {
                        String nullCheckState = "\u06df\u06e6\u06d9\u06df\u06d6\u06e1\u06dc\u06e7\u06d8\u06e5\u06ec\u06e4\u06dc\u06e5\u06d9\u06e4\u06e8\u06e6\u06e5\u06e4\u06eb\u06da\u06e5\u06e1";
                        while (true) {
                            switch (nullCheckState.hashCode() ^ 0x10309cee) {
                                case -2044494342:
                                    state = "\u06e8\u06eb\u06d7\u06dc\u06df\u06df\u06df\u06d9\u06e1\u06eb\u06d8\u06eb\u06e7\u06e2\u06d7\u06e1\u06eb\u06da\u06dc\u06dc\u06d8";
                                    continue outer;
                                case -1473514669:
                                    state = "\u06ec\u06d9\u06d7\u06da\u06e2\u06df\u06d7\u06e4\u06e2\u06d9\u06d8\u06d6\u06dc\u06dc\u06d8\u06d8\u06e6\u06dc\u06e5\u06d8\u06e2\u06da\u06e6\u06d8\u06df\u06e4\u06dc\u06d8";
                                    continue outer;
                                case -951452534:
                                    // This is the only place the language's nullness is checked.
                                    // The result only selects the next inner state; no value is
                                    // written here.
                                    nullCheckState = language != null
                                            ? "\u06ec\u06e8\u06df\u06e8\u06e6\u06e6\u06df\u06eb\u06d9\u06e8\u06e7\u06e8\u06e1\u06e6\u06e1\u06eb\u06e7\u06db\u06d9\u06db"
                                            : "\u06d9\u06ec\u06db\u06e1\u06dc\u06e1\u06d8\u06e0\u06d7\u06e7\u06db\u06db\u06e0\u06e2\u06d7\u06db\u06e0\u06e5\u06d7\u06e8\u06d9\u06e4";
                                    continue;
                                case 136349960:
                                    nullCheckState = "\u06e8\u06d6\u06e5\u06d8\u06e4\u06e5\u06dc\u06e8\u06d7\u06e8\u06ec\u06e7\u06e1\u06d8\u06e8\u06e8\u06d6\u06df\u06ec\u06d6\u06d8";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1180482814:
                    state = "\u06d6\u06db\u06e7\u06e8\u06e6\u06e1\u06e8\u06e4\u06e4\u06e8\u06dc\u06d8\u06eb\u06e5\u06dc";
                    continue;
                case 1661490691:
                    // target is the settings holder itself, so the write goes straight into the
                    // shared FileUtils that getLanguage reads.
                    target = settings;
                    state = "\u06d9\u06d8\u06e6\u06e1\u06db\u06d7\u06e2\u06d9\u06e7\u06e7\u06d7\u06e8\u06d9\u06dc\u06d9";
                    continue;
                default:
                    continue;
            }
        }
    }

    // Stores the callback and records the current time as the base, or 0 when the callback is null.
    public void attach(Subscription callback) {
        // Locals start at 0; base ends as either the time read into now or an explicit 0, and the
        // callback field is written in a case of its own.
        String state = "\u06e8\u06d6\u06e1\u06e7\u06dc\u06d8\u06d8\u06df\u06e2\u06e5\u06d8\u06d7\u06d7\u06e4\u06df\u06eb\u06df\u06e0\u06e8\u06e8";
        long base = 0L;
        long now = 0L;
        outer: while (true) {
            switch (state.hashCode() ^ 0x18d ^ 0xcfadc2ce) {
                case -1719092387:
                    {
                        String nullCheckState = "\u06d6\u06dc\u06d7\u06d9\u06e8\u06df\u06d7\u06e4\u06dc\u06e6\u06d8\u06df\u06eb\u06d9\u06d8\u06e7\u06e7\u06e8\u06d8\u06ec\u06e6\u06e6\u06db\u06d6\u06d8\u06d8\u06e1\u06eb\u06e6";
                        while (true) {
                            switch (nullCheckState.hashCode() ^ 0xfefb7423) {
                                case -1838459631:
                                    // This null test on the argument is the only branch point in
                                    // attach. It steers the sequence toward either copying the
                                    // time or zeroing base.
                                    nullCheckState = callback != null
                                            ? "\u06ec\u06d8\u06eb\u06e8\u06e8\u06d6\u06d8\u06d9\u06e7\u06eb\u06e8\u06dc\u06e7\u06d8\u06ec\u06d9\u06ec"
                                            : "\u06e1\u06d8\u06dc\u06d8\u06d9\u06dc\u06e1\u06d7\u06e8\u06e6\u06d8\u06e2\u06d7\u06d7\u06d7\u06db\u06dc\u06d8\u06e5\u06d9\u06d8\u06d8";
                                    continue;
                                case 300328597:
                                    state = "\u06da\u06e0\u06df\u06e7\u06d9\u06e7\u06df\u06df\u06e7\u06ec\u06e5\u06e0\u06df\u06e1\u06da\u06e8\u06e8\u06e8\u06d8\u06ec\u06e1\u06d6\u06d8";
                                    continue outer;
                                case 1423793725:
                                    nullCheckState = "\u06dc\u06e1\u06e1\u06e1\u06e4\u06e2\u06d8\u06e6\u06d8\u06dc\u06e1\u06e7\u06e4\u06d8\u06d6\u06e6\u06d6\u06dc\u06d6\u06e0\u06e4\u06da\u06e1\u06eb\u06eb\u06dc\u06d6";
                                    continue;
                                case 1850590987:
                                    state = "\u06e5\u06d8\u06db\u06da\u06df\u06d8\u06d8\u06e8\u06d6\u06e8\u06e6\u06db\u06e6\u06d8\u06df\u06da\u06e0\u06da\u06da\u06d8\u06d8\u06e5\u06d7\u06e0\u06d8\u06e1\u06df\u06e4\u06d6\u06d6";
                                    continue outer;
                                default:
                                    continue;
                            }
                        }
                    }
                case -1648016186:
                    state = "\u06e2\u06db\u06e6\u06d8\u06e6\u06e6\u06df\u06d7\u06e6\u06e5\u06d6\u06ec\u06e5\u06d8\u06da\u06d7\u06d9\u06e1\u06da\u06df\u06e8\u06e4\u06df";
                    continue;
                case -947946608:
                    state = "\u06df\u06e1\u06e1\u06d8\u06db\u06db\u06e0\u06db\u06d7\u06d8\u06e4\u06e1\u06d7\u06e0\u06d8\u06d8\u06da\u06d9\u06df";
                    continue;
                case -564967072:
                    // The wall clock in epoch milliseconds, the same clock isUpdatedWithin
                    // subtracts from, so the two values compare directly.
                    now = System.currentTimeMillis();
                    state = "\u06e5\u06e2\u06e2\u06d6\u06e5\u06e5\u06da\u06d6\u06e2\u06d6\u06e0\u06db\u06e2\u06e7\u06e8\u06d8\u06d9\u06e6\u06d8\u06eb\u06dc\u06e8";
                    continue;
                case -456663047:
                    state = "\u06da\u06e1\u06dc\u06d8\u06e5\u06e1\u06e6\u06eb\u06d6\u06da\u06e5\u06ec\u06eb\u06e8\u06d8\u06d6\u06d8\u06d9\u06e5\u06da\u06df\u06e4\u06e8\u06d8\u06d7\u06dc\u06d7\u06dc\u06e1\u06dc\u06d8";
                    base = 0L;
                    continue;
                case 183362709:
                    return;
                case 306496157:
                    // baseElapsed gets whichever value base holds at this point. That is the
                    // copied time or the 0 assigned in the other branch, so both assignments to
                    // base must come before this case.
                    this.baseElapsed = base;
                    state = "\u06d7\u06da\u06e5\u06d8\u06e7\u06d7\u06e4\u06db\u06d7\u06d8\u06d8\u06d9\u06e1\u06d7\u06df\u06e4\u06d7\u06e4\u06e1\u06eb\u06e8\u06e6\u06d8\u06e8\u06ec\u06eb\u06e8\u06db\u06e7";
                    continue;
                case 804349677:
                    // Stores the argument as given, null included; clear relies on this to drop
                    // the subscription.
                    this.callback = callback;
                    state = "\u06e5\u06dc\u06d8\u06d8\u06d9\u06e4\u06eb\u06e6\u06e6\u06d8\u06d8\u06e0\u06d9\u06ec\u06da\u06e6\u06dc\u06d8\u06d7\u06eb\u06e4";
                    continue;
                case 1105577288:
                    state = "\u06e8\u06d7\u06e6\u06d9\u06d6\u06ec\u06e6\u06d7\u06d6\u06d8\u06dc\u06e4\u06d9\u06db\u06e0\u06da\u06d9\u06d9\u06e1\u06db\u06dc\u06d8\u06eb\u06e8\u06dc";
                    continue;
                case 1321433630:
                    state = "\u06e8\u06d8\u06e6\u06eb\u06e6\u06e6\u06d8\u06d7\u06d8\u06d9\u06d9\u06e6\u06eb\u06db\u06dc\u06df\u06dc\u06d8\u06e2\u06df\u06e6\u06e7\u06d6\u06e1\u06e6\u06d8\u06d7\u06db\u06e8\u06d8";
                    // now must already hold the time read above. If this copy ran first, base
                    // would take the initial 0 instead.
                    base = now;
                    continue;
                case 1635656451:
                    state = "\u06da\u06e1\u06dc\u06d8\u06e5\u06e1\u06e6\u06eb\u06d6\u06da\u06e5\u06ec\u06eb\u06e8\u06d8\u06d6\u06d8\u06d9\u06e5\u06da\u06df\u06e4\u06e8\u06d8\u06d7\u06dc\u06d7\u06dc\u06e1\u06dc\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    // Flattened state machine: the hash of the current state string picks the next step.
    public void tryNextProtocol(HaloServer server) {
        // Locals hold the protocol queue, the server's position in the title's useful list, that
        // list, and a copy of the selected title; each case fills one of them or tests one.
        String title = "\u06e7\u06d6\u06e0\u06e4\u06e8\u06ec\u06e1\u06e0\u06e6\u06d8\u06e1\u06e0\u06e8\u06d8\u06d7\u06d7\u06e4\u06ec\u06e1\u06d6\u06d8\u06db\u06e2";
        List<String> supportedProtocolQueue = null;
        int currentIdex = 0;
        List<HaloServer> usefulHaloServers = null;
        HaloServerTitle selectedTitle = null;
        dispatch: while (true) {
            resetState: {
                nextState: switch (title.hashCode() ^ 0x1c1 ^ 0x8b05a6d3) {
                    case -1982079040:
                        usefulHaloServers = selectedTitle.usefulHaloServers;
                        title = "\u06e4\u06e8\u06db\u06d8\u06e7\u06d8\u06e7\u06e5\u06e4\u06e1\u06d9\u06e7\u06e1\u06e5\u06db";
                        continue;
                    case -1683815358:
                        // Moves the server to its next protocol in place on the HaloServer object,
                        // so every holder of this object sees the new index.
                        server.currentProtocolIndex++;
                        title = "\u06ec\u06e2\u06e8\u06d8\u06d7\u06e4\u06e1\u06e6\u06d7\u06e0\u06e6\u06e4\u06da\u06df\u06d6\u06e8\u06d8\u06dc\u06e0\u06e8";
                        continue;
                    case -1611183808:
                        {
                            String branch = "\u06d7\u06e6\u06e8\u06e4\u06ec\u06df\u06e0\u06e0\u06d6\u06e4\u06d6\u06db\u06d7\u06e8\u06e2\u06e5\u06d8\u06dc\u06d9\u06da";
                            while (true) {
                                switch (branch.hashCode() ^ 0x4abfe62e) {
                                    case -2142129756:
                                        // indexOf gives -1 when the server is not in the list, so
                                        // this test separates a found position from a missing one.
                                        branch = currentIdex >= 0
                                                ? "\u06e1\u06e5\u06d9\u06e7\u06d6\u06e8\u06e7\u06e4\u06e5\u06d8\u06db\u06dc\u06e4\u06e4\u06dc\u06d8\u06ec\u06e7\u06d8\u06d8\u06e2\u06e1\u06d6\u06d8"
                                                : "\u06d7\u06e8\u06dc\u06d7\u06df\u06e4\u06d7\u06d6\u06e1\u06d8\u06eb\u06e6\u06da\u06d8\u06eb\u06e4\u06d8\u06dc\u06eb\u06df\u06e0\u06d7\u06e0\u06e7\u06e8";
                                        continue;
                                    case -2131891965:
                                        branch = "\u06e1\u06e0\u06e4\u06d9\u06df\u06da\u06e1\u06dc\u06dc\u06da\u06e1\u06df\u06e0\u06d8\u06df\u06db\u06e8\u06d8\u06d7\u06e8\u06e5";
                                        continue;
                                    case -1674856636:
                                        title = "\u06d9\u06da\u06e8\u06da\u06da\u06e2\u06e7\u06da\u06d7\u06d9\u06e2\u06e8\u06d8\u06d7\u06d6\u06d8\u06df\u06e8\u06e5\u06dc\u06e0";
                                        continue dispatch;
                                    case -667187049:
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -1074097675:
                        // Reads the field this.selectedTitle again rather than the local copy;
                        // both are the same object unless selectServer runs in between.
                        currentIdex = this.selectedTitle.usefulHaloServers.indexOf(server);
                        title = "\u06e1\u06da\u06e6\u06e0\u06e5\u06dc\u06e8\u06e7\u06e4\u06e7\u06e1\u06e2\u06d8\u06d8\u06dc\u06d8\u06eb\u06d8\u06e8";
                        continue;
                    case -731089669:
                        // Stores the found position as the session's queue index, which
                        // getQueueIndex then returns.
                        applyIndex(currentIdex);
                        title = "\u06e1\u06dc\u06dc\u06d8\u06e8\u06df\u06e4\u06d8\u06d6\u06e7\u06d8\u06e1\u06e8\u06e6\u06e2\u06e7\u06eb\u06da\u06dc\u06e2\u06d7\u06d9\u06d8\u06d7\u06e1\u06d6";
                        continue;
                    case -403082664:
                        {
                            String branch = "\u06e8\u06da\u06e0\u06eb\u06db\u06e4\u06e2\u06eb\u06e6\u06e2\u06e2\u06e2\u06e6\u06e1\u06d9\u06eb\u06e5\u06e1\u06d8\u06e5\u06e1\u06e6\u06ec\u06e2\u06eb";
                            while (true) {
                                switch (branch.hashCode() ^ 0x9daf1f1c) {
                                    case -1908195364:
                                        title = "\u06eb\u06e7\u06e7\u06e8\u06e0\u06ec\u06da\u06d6\u06e8\u06d8\u06e4\u06e5\u06d7\u06db\u06ec";
                                        continue dispatch;
                                    case -1800685741:
                                        // Null test on the local copy of the selected title, which
                                        // the read of its useful list depends on.
                                        branch = selectedTitle != null
                                                ? "\u06d8\u06e4\u06d6\u06da\u06d8\u06d6\u06d7\u06d8\u06dc\u06d6\u06e2\u06d8\u06d8\u06dc\u06db\u06dc\u06e6\u06d7\u06d8\u06d8\u06db\u06d6\u06d8\u06e6\u06e5\u06d9"
                                                : "\u06d8\u06e2\u06eb\u06e6\u06ec\u06e1\u06d8\u06dc\u06ec\u06e8\u06d8\u06e8\u06dc\u06e4\u06d9\u06df\u06d8\u06d7\u06ec\u06d7\u06e5\u06d6\u06e1\u06d6\u06dc\u06e1\u06d8\u06df\u06d9\u06e8";
                                        continue;
                                    case 830354286:
                                        branch = "\u06ec\u06df\u06d6\u06d8\u06e7\u06e8\u06e5\u06dc\u06e8\u06e8\u06d6\u06e5\u06dc\u06d8\u06e2\u06eb\u06e1";
                                        continue;
                                    case 2137214847:
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case -399668820:
                        {
                            String branch = "\u06e8\u06eb\u06e5\u06d8\u06e4\u06db\u06e8\u06d8\u06d8\u06eb\u06d6\u06d8\u06e5\u06e5\u06e8\u06e0\u06df\u06dc";
                            while (true) {
                                switch (branch.hashCode() ^ 0x25e60314) {
                                    case -1858012792:
                                        title = "\u06e1\u06ec\u06da\u06eb\u06e1\u06e4\u06e0\u06e1\u06d8\u06d7\u06e0\u06e0\u06e6\u06eb\u06e0\u06e4\u06df\u06e7\u06db\u06e2\u06d8";
                                        continue dispatch;
                                    case -1590435538:
                                        branch = "\u06d8\u06e1\u06e2\u06df\u06d6\u06e5\u06e1\u06e7\u06e7\u06e2\u06e6\u06e7\u06e0\u06e5\u06d8\u06d8\u06e6\u06e6";
                                        continue;
                                    case 357099795:
                                        // Null test on the server's protocol queue; the size test
                                        // below reads the queue without a check of its own.
                                        branch = supportedProtocolQueue != null
                                                ? "\u06d6\u06df\u06d7\u06da\u06e4\u06e6\u06d6\u06ec\u06dc\u06d8\u06e5\u06e1\u06ec\u06e0\u06df\u06db\u06df\u06df\u06df\u06e2\u06da\u06e0\u06e0\u06e5\u06d8\u06d8"
                                                : "\u06dc\u06da\u06ec\u06e1\u06e6\u06d8\u06d8\u06dc\u06e6\u06e7\u06ec\u06d7\u06e5\u06d8\u06e5\u06e7\u06e6\u06d8\u06e8\u06da\u06e1\u06e0\u06e1\u06d8";
                                        continue;
                                    case 1930410800:
                                        break nextState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 54340365:
                        title = "\u06e1\u06e4\u06e1\u06d8\u06d9\u06e5\u06e8\u06e2\u06dc\u06d8\u06e4\u06ec\u06ec\u06d6\u06eb\u06d9\u06e1\u06ec\u06eb";
                        continue;
                    case 282092046:
                        {
                            String branch = "\u06e0\u06e8\u06e6\u06d8\u06d6\u06e8\u06d8\u06db\u06da\u06df\u06da\u06d6\u06e6\u06d8\u06eb\u06e2\u06d7\u06db\u06e5\u06e6\u06d8";
                            while (true) {
                                switch (branch.hashCode() ^ 0x4a28a388) {
                                    case -1189610062:
                                        // Null test on the useful list; the contains call below
                                        // would throw on a null list.
                                        branch = usefulHaloServers == null
                                                ? "\u06d8\u06ec\u06da\u06e4\u06dc\u06ec\u06e4\u06ec\u06d8\u06d8\u06da\u06d7\u06eb\u06eb\u06ec\u06e0\u06df\u06d6\u06e0\u06da\u06eb\u06d9\u06e1\u06df\u06ec\u06db\u06db\u06e0"
                                                : "\u06e0\u06e6\u06db\u06e8\u06ec\u06da\u06e0\u06e7\u06e1\u06d8\u06d9\u06d9\u06da\u06df\u06d6\u06eb";
                                        continue;
                                    case 47758608:
                                        branch = "\u06e1\u06d6\u06d6\u06e6\u06e0\u06da\u06e5\u06e5\u06e0\u06df\u06e6\u06dc\u06d8\u06d8\u06e5\u06dc\u06d8\u06d7\u06e2";
                                        continue;
                                    case 158441137:
                                        title = "\u06e7\u06e7\u06e8\u06df\u06df\u06dc\u06d8\u06dc\u06dc\u06e7\u06d8\u06da\u06e6\u06e7\u06d8\u06e8\u06d6\u06d8\u06d8\u06dc\u06e8\u06e7\u06d8\u06d8\u06e2\u06d9\u06eb\u06d9\u06e7";
                                        continue dispatch;
                                    case 672167952:
                                        title = "\u06e7\u06e5\u06e7\u06d8\u06e0\u06e1\u06d8\u06e1\u06e6\u06d9\u06e5\u06e4\u06e0\u06d7\u06e1\u06e2\u06ec\u06d8\u06ec";
                                        continue dispatch;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 559509718:
                        {
                            String branch = "\u06eb\u06d6\u06da\u06e2\u06e2\u06dc\u06ec\u06da\u06d6\u06d8\u06e1\u06eb\u06e1\u06e4\u06dc\u06e1";
                            while (true) {
                                switch (branch.hashCode() ^ 0xb505d03) {
                                    case -1261775128:
                                        title = "\u06e7\u06d6\u06e1\u06d8\u06db\u06d7\u06e8\u06d8\u06e5\u06e4\u06d6\u06df\u06d7\u06ec\u06e6\u06d9\u06d9\u06d8\u06e0\u06e5\u06d8\u06d8\u06eb\u06e7\u06dc\u06e8\u06e5\u06df\u06da\u06e2";
                                        continue dispatch;
                                    case 898815692:
                                        // Null test on the argument; reading its protocol queue or
                                        // index would throw on null.
                                        branch = server != null
                                                ? "\u06e2\u06df\u06e7\u06e5\u06df\u06e0\u06da\u06df\u06e6\u06da\u06d6\u06e8\u06d8\u06d9\u06e0\u06e6\u06d8\u06df\u06e8\u06e4\u06e5\u06e0\u06d6\u06d8"
                                                : "\u06e2\u06d8\u06eb\u06d8\u06ec\u06ec\u06ec\u06d8\u06e5\u06db\u06e6\u06e2\u06d8\u06ec\u06d6\u06d8\u06e0\u06e8\u06e5\u06d8\u06eb\u06e8\u06e4";
                                        continue;
                                    case 1153388269:
                                        branch = "\u06e6\u06ec\u06e8\u06df\u06e0\u06da\u06eb\u06da\u06d7\u06e0\u06e0\u06e5\u06d8\u06e0\u06db\u06d9\u06d9\u06d7\u06d6\u06d8\u06da\u06e4\u06d9\u06e6\u06d9\u06e1\u06d8\u06df\u06da\u06e5";
                                        continue;
                                    case 1991450550:
                                        break resetState;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1121931170:
                        selectedTitle = this.selectedTitle;
                        title = "\u06e0\u06d7\u06d7\u06da\u06eb\u06d7\u06e7\u06e1\u06d8\u06e5\u06dc\u06d9\u06df\u06e0\u06d9\u06d6\u06e6\u06e0\u06e6\u06e4\u06dc\u06d8\u06e5\u06df\u06e0";
                        continue;
                    case 1172669529:
                        title = "\u06e0\u06dc\u06e5\u06ec\u06da\u06d9\u06e1\u06e6\u06e6\u06e7\u06dc\u06eb\u06dc\u06d9\u06d6\u06e2\u06eb\u06e5\u06d8\u06e7\u06d8\u06e5\u06e8\u06da\u06e1\u06d8";
                        continue;
                    case 1214669487:
                    case 1953660265:
                        // Two labels share this exit, as two others share the return below.
                        break resetState;
                    case 1462267448:
                    case 2000000144:
                        return;
                    case 1698524757:
                        {
                            String branch = "\u06d8\u06d6\u06e2\u06db\u06e7\u06e8\u06d8\u06e0\u06eb\u06e0\u06eb\u06e8\u06e8\u06d8\u06e5\u06d9\u06d9\u06ec\u06eb\u06e6\u06ec\u06e5\u06eb\u06e4\u06d8\u06eb\u06d8\u06e2";
                            while (true) {
                                switch (branch.hashCode() ^ 0xd3813cfe) {
                                    case -1011627288:
                                        title = "\u06dc\u06e2\u06db\u06e5\u06d6\u06e5\u06d8\u06e7\u06e1\u06e0\u06d7\u06db\u06e1\u06dc\u06e7\u06d6\u06d8\u06d6\u06e1\u06db\u06e8\u06e1\u06e5\u06d8\u06d7\u06da\u06e8\u06df\u06df\u06db";
                                        continue dispatch;
                                    case -600386834:
                                        title = "\u06db\u06e8\u06e5\u06d8\u06e6\u06d6\u06e8\u06e2\u06e1\u06e7\u06d8\u06e0\u06e5\u06dc\u06d8\u06d7\u06ec\u06dc\u06d8\u06da\u06e1\u06dc";
                                        continue dispatch;
                                    case 1077211662:
                                        branch = "\u06e7\u06ec\u06e2\u06d6\u06e4\u06d8\u06d8\u06ec\u06da\u06e1\u06e2\u06db\u06dc\u06db\u06df\u06e4\u06e2\u06da\u06d7\u06e7\u06e6\u06d8\u06ec\u06e8\u06da\u06e5\u06d7\u06e1";
                                        continue;
                                    case 1088952173:
                                        branch = !usefulHaloServers.contains(server)
                                                ? "\u06dc\u06d9\u06e5\u06d8\u06d7\u06e8\u06e8\u06d8\u06d7\u06e7\u06e4\u06ec\u06e8\u06ec\u06e6\u06d7\u06da\u06d8\u06e8\u06da\u06da\u06dc\u06e5\u06d8\u06e6\u06e0\u06e5\u06d8"
                                                : "\u06e6\u06d6\u06d8\u06d8\u06e0\u06db\u06da\u06db\u06df\u06d8\u06dc\u06e2\u06e6\u06e2\u06e6\u06da\u06e6\u06dc\u06e7\u06d8\u06e2\u06e5\u06e7\u06d8";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 1990672403:
                        {
                            String branch = "\u06eb\u06e8\u06e2\u06e1\u06d9\u06e8\u06eb\u06e8\u06e0\u06d8\u06d6\u06d6\u06d8\u06db\u06d7\u06db\u06dc\u06e0\u06da\u06d6\u06e1\u06d9\u06e0\u06dc\u06d9\u06da";
                            while (true) {
                                switch (branch.hashCode() ^ 0x80916a25) {
                                    case -2138205180:
                                        break nextState;
                                    case 813307489:
                                        branch = "\u06d6\u06d7\u06dc\u06eb\u06dc\u06d8\u06d8\u06d7\u06e7\u06e6\u06d8\u06d9\u06d8\u06e7\u06d8\u06d6\u06e5\u06e5\u06dc\u06df\u06da";
                                        continue;
                                    case 1690978106:
                                        title = "\u06e7\u06e7\u06d8\u06ec\u06e0\u06eb\u06db\u06e0\u06dc\u06d8\u06dc\u06ec\u06dc\u06d8\u06e7\u06ec\u06d7\u06d9\u06db\u06d8";
                                        continue dispatch;
                                    case 2079085081:
                                        // Holds while a further protocol remains: with three
                                        // protocols it holds at index 0 and 1 and fails at 2,
                                        // where 2 + 1 is not below 3.
                                        branch = server.currentProtocolIndex + 1 < supportedProtocolQueue.size()
                                                ? "\u06e7\u06e0\u06e4\u06e7\u06e6\u06d8\u06e2\u06e1\u06ec\u06e5\u06d7\u06d9\u06e8\u06d6\u06d8\u06d8\u06e8\u06e6\u06d8"
                                                : "\u06d6\u06ec\u06d6\u06d8\u06e1\u06eb\u06d9\u06df\u06e1\u06e7\u06e7\u06e7\u06d6\u06d8\u06da\u06e7\u06df\u06d9\u06e2\u06ec";
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                    case 2013033863:
                        supportedProtocolQueue = server.supportedProtocolQueue;
                        title = "\u06e4\u06ec\u06eb\u06da\u06d6\u06da\u06dc\u06e1\u06e0\u06d7\u06db\u06db\u06e7\u06d6\u06d8\u06e2\u06dc\u06e6\u06d8";
                        continue;
                    default:
                        continue;
                }
                // Reached by break nextState only.
                title = "\u06d9\u06e2\u06d6\u06d8\u06e4\u06e7\u06e1\u06e8\u06d6\u06e1\u06e7\u06da\u06d8\u06da\u06e5\u06e1\u06d8";
                continue;
            }
            // Reached by break resetState; this is the same state string set after applyIndex
            // runs, so every resetState exit continues from that point.
            title = "\u06e1\u06dc\u06dc\u06d8\u06e8\u06df\u06e4\u06d8\u06d6\u06e7\u06d8\u06e1\u06e8\u06e6\u06e2\u06e7\u06eb\u06da\u06dc\u06e2\u06d7\u06d9\u06d8\u06d7\u06e1\u06d6";
        }
    }

    // Control flow is a state machine: the hash of each state string selects the next step.
    public void reset() {

        // Steps here: stop the silent refresh's retries, set the queue index to 0, look up the
        // smart title, test it for null, empty its useful list, deactivate the session, clear
        // flag, clear the current server and set active2 to true.
        String state = "\u06eb\u06da\u06e4\u06d6\u06db\u06e8\u06d8\u06eb\u06d6\u06e5\u06d8\u06e1\u06e2\u06e1\u06db\u06e5\u06e5\u06df\u06e1\u06e2";

        HaloServerTitle titleServer = null;

        outer:
        while (true) {

            // break here leaves only the switch, and the while loop then hashes the new state.
            // There is no default case, so a state without a matching label loops with the state
            // unchanged.
            switch (state.hashCode() ^ 0x5C ^ 0x329B731C){


                case -683214495:

                    return;



                case -1013988760:

                    // Cancels pending retries of the silent refresh, and does nothing if it was
                    // never started.
                    stopProbing();

                    state = "\u06e1\u06ec\u06e8\u06d8\u06e7\u06e1\u06d8\u06d8\u06e6\u06d8\u06d8\u06db\u06e1\u06e4\u06dc\u06e4\u06d7\u06e6\u06df\u06e8\u06d8\u06df\u06d6\u06db\u06da\u06e8\u06e1\u06d8";

                    break;
                

                case 1486156623:

                    applyIndex(0);

                    state = "\u06dc\u06da\u06e6\u06d8\u06e2\u06eb\u06df\u06e7\u06d7\u06e5\u06d8\u06e2\u06db\u06d8\u06d8\u06df\u06d9\u06d8\u06e7\u06e5\u06e2\u06e6\u06dc\u06e5\u06e7\u06da\u06df\u06d6\u06dc\u06dc\u06d8";

                    break;

                case -675200961:

                    String state2 = "\u06d8\u06e5\u06e4\u06e0\u06e0\u06da\u06e6\u06e0\u06d8\u06d8\u06e1\u06d8\u06da\u06e7\u06db\u06e2\u06e2\u06e5\u06e6\u06d8\u06dc\u06d8\u06d9";

                    // Inside this inner loop, break leaves only the inner switch and loops again
                    // with the updated state2; continue outer is the only way back to the main
                    // switch.
                    while (true){

                        switch (state2.hashCode() ^ 0xDD285690){

                            case 1220927248:

                                state2 = titleServer!= null ? "\u06e6\u06e5\u06d8\u06d8\u06e8\u06df\u06db\u06ec\u06e1\u06e5\u06ec\u06e1\u06e8\u06d8\u06d9\u06db\u06d7" : "\u06e0\u06ec\u06da\u06e6\u06da\u06e7\u06df\u06df\u06e2\u06e2\u06e1\u06e5\u06d8\u06e5\u06d8\u06db\u06e0\u06da\u06db\u06e5\u06d8\u06da\u06e1\u06e6";

                                break;



                            case -1128789561:

                                state = "\u06db\u06e0\u06db\u06e4\u06d6\u06e1\u06d8\u06ec\u06dc\u06dc\u06e2\u06d7\u06e1\u06d8\u06e4\u06df\u06d6\u06d8";

                                continue outer;

                            case 1294052244:

                                state = "\u06db\u06e1\u06ec\u06df\u06ec\u06e5\u06d8\u06df\u06e5\u06e0\u06d9\u06d8\u06dc\u06d8\u06db\u06da\u06e5";

                                continue outer;



                            case 1462962773:

                                state2 = "\u06e2\u06d8\u06d9\u06e0\u06e2\u06e2\u06e1\u06d8\u06e7\u06e6\u06db\u06e6\u06e6\u06dc\u06e2\u06e7\u06d9\u06e1\u06d8";

                                break;

                            default:

                                continue;



                        }

                    }

                case -1381791703:

                    // Yields null when there is no smart group; the case that clears its list
                    // would throw on null, so it depends on the inner null test.
                    titleServer = (HaloServerTitle) cache.get("smart");

                    state = "\u06dc\u06d8\u06e4\u06eb\u06e7\u06da\u06e8\u06ec\u06e4\u06e6\u06e0\u06da\u06e2\u06e0\u06e7\u06eb\u06ec\u06dc\u06e1\u06dc\u06e2";

                    break;

                case 1489838366:

                    setActive(false);

                    state = "\u06e1\u06db\u06da\u06e0\u06e8\u06d6\u06e6\u06d7\u06d6\u06d8\u06d6\u06e4\u06d6\u06e4\u06df\u06d7\u06db\u06e8\u06d6\u06e7\u06ec\u06e5\u06ec\u06da\u06df";

                    break;



                case -8296457:

                    // With flag null, isMatched returns false until flag is set again.
                    flag = null;

                    state = "\u06df\u06ec\u06e8\u06d8\u06e8\u06e6\u06df\u06d6\u06db\u06df\u06dc\u06d8\u06da\u06d7";

                   break;



                case -1484074553:

                    // While the session's server is null, getServerCountry returns an empty
                    // string.
                    setServer(null);

                    state = "\u06d7\u06e4\u06e0\u06e8\u06e6\u06d9\u06eb\u06e5\u06ec\u06e1\u06d9\u06d7\u06e5\u06d8\u06d8\u06d8";

                    break;



                case 551364029:

                    state = "\u06d6\u06df\u06eb\u06d9\u06e7\u06e6\u06d8\u06eb\u06e8\u06e8\u06e2\u06e6\u06d8\u06d8\u06df\u06d8\u06e7\u06d8\u06db\u06d7\u06da\u06e1\u06d6\u06e5";

                    break;

                case -1782004475:

                    // The only write to active2 in this class besides its initializer.
                    active2.set(true);

                    state = "\u06e1\u06e0\u06eb\u06d9\u06d9\u06e5\u06d8\u06eb\u06e1\u06df\u06da\u06d9\u06d8\u06e2\u06e7\u06dc\u06e5\u06da\u06d6\u06d8\u06e8\u06eb\u06e1\u06d8\u06db\u06e6\u06e5";

                    break;

                case 2031672630:

                    // Gives the smart title a new empty list instead of clearing the old one, so
                    // code still holding the old list keeps its entries.
                    titleServer.usefulHaloServers = new ArrayList<>();

                    state = "\u06db\u06e1\u06ec\u06df\u06ec\u06e5\u06d8\u06df\u06e5\u06e0\u06d9\u06d8\u06dc\u06d8\u06db\u06da\u06e5";

                   break;

            }

        }

    }

    /**
     * Forwards the flag to the session's connecting state. Nothing else is changed.
     */
    public void applyFlag(boolean active) {

        // Two cases only move the state, one sets the session's connecting flag and one returns.
        String state = "\u06e4\u06d9\u06e5\u06d8\u06e4\u06db\u06e0\u06eb\u06d9\u06e0\u06ec\u06d6\u06e7\u06dc\u06df\u06d7";

        while (true) {

            // No default case here either; a state that matches no label loops unchanged.
            switch (state.hashCode() ^ 0x269 ^ 0xAE51087D) {

                case 139367674:

                    state = "\u06e4\u06d7\u06d7\u06d8\u06e0\u06e5\u06d8\u06df\u06e1\u06e7\u06d8\u06e2\u06e0\u06eb\u06e0\u06e2";

                    break;

                case -90300324:

                    state = "\u06e0\u06eb\u06e8\u06eb\u06eb\u06df\u06e7\u06e7\u06e7\u06e1\u06e0\u06db\u06df\u06e5\u06ec\u06e1\u06e0";

                    break;

                case 1562918729:

                    // Passes the argument straight through; the manager's own connecting
                    // AtomicBoolean is not touched.
                    session.setConnecting(active);

                    state = "\u06e4\u06eb\u06e2\u06e6\u06e1\u06da\u06ec\u06e6\u06e4\u06ec\u06e6\u06e4\u06e1\u06d8\u06e6\u06dc\u06dc\u06e8\u06d7\u06e8";

                    break;

                case 163041082:

                    return;

            }

        }

    }
    public boolean consumePending() {

        // One case moves the state and the other returns, so the value returned is the flag's
        // state at that moment.
        String state = "\u06e0\u06e6\u06da\u06e5\u06e7\u06e4\u06eb\u06e1\u06d7\u06e0\u06ec\u06e7\u06dc\u06e4\u06df\u06d7\u06e0\u06e8\u06d8\u06df\u06e8\u06e7\u06d8\u06eb\u06e1\u06e5";

        while (true) {

            switch (state.hashCode() ^ 0x286 ^ 0x792D47CC) {

                case 1035094527:

                    // getAndSet returns the old value and leaves false behind: a true flag yields
                    // true once, and an immediate second call yields false.
                    return connectInProgress.getAndSet(false);

                case 2118191303:

                    state = "\u06df\u06d6\u06e7\u06d6\u06e6\u06e5\u06d8\u06dc\u06d7\u06d6\u06e1\u06d8\u06d7\u06d9\u06d9\u06e1\u06d6\u06ec\u06df\u06e2\u06e4\u06da\u06eb\u06e8";

                    break;

            }

        }

    }

    /**
     * Passes the index to the session unchanged, with no range check here. Reset uses 0.
     */
    public void applyIndex(int index) {

        String state = "\u06df\u06e5\u06e7\u06d8\u06eb\u06e4\u06eb\u06e4\u06e1\u06df\u06d9\u06e6\u06e2\u06db\u06df\u06e8\u06df\u06db\u06ec\u06e0\u06e7";

        while (true) {

            switch (state.hashCode() ^ 0x160 ^ 0xC2C2658D) {

                case -653428367:

                    return;

                case 814852114:

                    // Passed as is: reset and selectServer pass 0, and tryNextProtocol passes a
                    // position from indexOf.
                    session.setIndex(index);

                    state = "\u06d9\u06eb\u06e1\u06d8\u06d8\u06eb\u06e8\u06d8\u06d9\u06eb\u06e1\u06d9\u06e0\u06e5\u06d8\u06e8\u06ec\u06e1\u06e2\u06dc\u06d6\u06d8\u06d9\u06dc\u06dc\u06d8\u06e0\u06d8\u06e6\u06d8\u06e7\u06e0\u06da";

                    break;

                case 524374006:

                    state = "\u06e7\u06d8\u06eb\u06e2\u06d9\u06e7\u06da\u06e0\u06d6\u06d8\u06d8\u06d9\u06d6\u06ec\u06e4\u06e8\u06e6\u06ec";

                    break;

                case -1641669140:

                    state = "\u06e6\u06e4\u06e2\u06e5\u06d7\u06db\u06e6\u06e6\u06df\u06da\u06d8\u06e8\u06db\u06e1\u06e6\u06e1\u06db\u06e5";

                   break;

            }

        }

    }

    // Stores the given title in the settings, or an empty string when it is null.
    public void setSelectedTitle(String selected) {

        // The same state layout as setLanguage, writing settings.selectedTitle instead of
        // settings.language.
        String state = "\u06da\u06dc\u06d6\u06ec\u06eb\u06d6\u06d8\u06d7\u06e4\u06da\u06ec\u06dc\u06e7\u06e7\u06e0\u06df";

        String fallback = null;

        String temp = null;

        FileUtils target = null;

        outer:
        while (true) {

            switch (state.hashCode() ^ 0x10A ^ 0x5FC3E3F2) {

                case 523519215:

                    state = "\u06eb\u06e2\u06eb\u06dc\u06e6\u06d6\u06d8\u06df\u06d7\u06e1\u06e8\u06df\u06e0\u06db\u06e7\u06d7\u06db\u06d9\u06e8\u06d8\u06dc\u06d8\u06e2";

                    break;

                case -1142848136:

                    state = "\u06d7\u06d8\u06e6\u06e1\u06e1\u06d6\u06e2\u06e7\u06e6\u06d8\u06e2\u06e7\u06d9\u06e5\u06dc\u06e7\u06d8\u06e4\u06e6\u06e6\u06e5\u06d7\u06dc\u06d8";

                    // One of two sources for temp; the other is fallback, and the null test on
                    // selected picks the path.
                    temp = selected;

                    break;

                case -1254409338:

                    state = "\u06dc\u06e8\u06df\u06e1\u06da\u06ec\u06e7\u06e4\u06d6\u06ec\u06e5\u06da\u06d7\u06eb\u06e2";

                    break;

                case -270738484:

                    state = "\u06dc\u06e8\u06df\u06e1\u06da\u06ec\u06e7\u06e4\u06d6\u06ec\u06e5\u06da\u06d7\u06eb\u06e2";

                    // temp takes fallback here; if this ran before fallback was set to the empty
                    // string, a null title would be stored as null.
                    temp = fallback;

                    break;

                case 441900028:

                    return;

                case 846328498:

                    String state2 = "\u06e1\u06e2\u06dc\u06d8\u06e8\u06db\u06d8\u06d8\u06e1\u06eb\u06e1\u06d8\u06e1\u06e1\u06da\u06e8\u06d9\u06d8\u06d8\u06e4\u06ec\u06dc";

                    while (true) {

                        switch (state2.hashCode() ^ 0x88C1C339) {

                            case -34581660:

                                state = "\u06e5\u06e2\u06da\u06ec\u06e2\u06e5\u06d7\u06d8\u06e6\u06d8\u06e1\u06eb\u06d8\u06d8\u06e1\u06e1\u06da\u06db\u06e2\u06e1\u06d8\u06e8\u06db\u06e8\u06d8\u06e4\u06ec\u06e6\u06d8\u06e8\u06e2\u06e0";

                                continue outer;

                            case 857410577:

                                state = "\u06d7\u06e7\u06eb\u06e8\u06e6\u06da\u06dc\u06d7\u06d8\u06db\u06dc\u06dc\u06d8\u06e0\u06e2\u06dc\u06da\u06e4\u06d7\u06d7\u06db\u06e8\u06d8";

                                continue outer;

                            case 1305222642:

                                state2 = "\u06d7\u06dc\u06e1\u06d8\u06dc\u06e5\u06d8\u06e2\u06e8\u06eb\u06ec\u06e7\u06db\u06da\u06dc\u06e8\u06e1\u06d7\u06e7\u06e8\u06d7\u06d7\u06d7";

                            break;



                            case 1561820579:

                                // The only null test on the argument; it chooses the path and
                                // writes nothing.
                                state2 = selected!=null ? "\u06da\u06dc\u06e4\u06e1\u06ec\u06d6\u06d8\u06eb\u06d9\u06eb\u06e2\u06e0\u06e6\u06e2\u06e5\u06e0\u06ec\u06e6\u06e8" : "\u06d7\u06d9\u06d6\u06e6\u06dc\u06e5\u06dc\u06d7\u06d8\u06df\u06e2\u06e2\u06e4\u06e7\u06dc\u06d7\u06d7\u06d9";

                                break;

                            default:

                                continue;



                        }

                    }

                case 1534339733:

                    target = settings;

                    state = "\u06da\u06d6\u06e1\u06d8\u06e6\u06dc\u06e1\u06e6\u06e2\u06e1\u06d6\u06db\u06e4\u06d9\u06e1\u06d6\u06d8\u06e7\u06e6\u06dc\u06d6\u06ec\u06d6\u06e7\u06df\u06e5\u06d8";

                    break;

                case 395010463:

                    state = "\u06e4\u06d8\u06dc\u06e0\u06e6\u06db\u06e1\u06ec\u06df\u06e5\u06e6\u06e5\u06d8\u06d9\u06eb\u06d7\u06d6\u06e4\u06e8\u06d6\u06e8\u06e0\u06e1\u06e8\u06e6\u06d8";

                    break;

                case 1395603544:

                    fallback = "";

                    state = "\u06dc\u06db\u06ec\u06d6\u06ec\u06dc\u06d6\u06e7\u06e8\u06eb\u06e1\u06e6\u06d8\u06e8\u06e5\u06d6\u06d8\u06d9\u06e8\u06e8";

                    break;

                case 1184297502:

                    // target must already hold settings here; while it is still null this write
                    // throws a NullPointerException.
                    target.selectedTitle = temp;

                    state = "\u06d7\u06e4\u06d6\u06e1\u06d6\u06e1\u06d8\u06eb\u06eb\u06d7\u06d6\u06d9\u06e4\u06db\u06e4\u06dc\u06d8";

                    break;

            }

        }

    }

    public ConnectionStats getStats() {

        // The only return hands back the final stats field, the same object on every call.
        String state = "\u06dc\u06d6\u06e1\u06e5\u06e8\u06e7\u06d8\u06e0\u06d7\u06dc\u06dc\u06d8\u06eb\u06e1\u06da\u06e2\u06e8\u06e0\u06d6\u06d8\u06df\u06e8\u06e8\u06df\u06e0\u06e8\u06d8";

        while (true) {

            switch (state.hashCode() ^ 0x156 ^ 0x478808B3) {

                case -278267017:

                    state = "\u06d6\u06da\u06e8\u06d8\u06e2\u06d8\u06e8\u06d7\u06d9\u06e6\u06df\u06e1\u06e1\u06d8\u06e0\u06da\u06e8";

                  break;

                case 2110450154:

                    return stats;

            }

        }

    }

    /**
     * Loads the server list at start: a fresh fetch when connected is set, otherwise the cached
     * list first. The outcome reaches callback.
     */
    public void connect(boolean primary, boolean secondary, ServerCallback callback) {
        // Passes this manager along with the two flags and the callback; the choice between a
        // fresh fetch and the cache is made inside the handler.
        connectionManager.dispatch(this, primary, secondary, callback);
    }

    /**
     * Requests a fresh server list; requestType picks the label logged for it (see
     * getRequestLabel). The outcome reaches callback.
     */
    public void connectWithPorts(int requestId, int requestType, boolean loading, boolean primary,
                                 boolean secondary, ServerCallback callback) {
        // The loading parameter hides the field of the same name; the field is not changed by this
        // call.
        connectionManager.connect(this, requestId, requestType, loading, primary, secondary, callback);
    }

    /**
     * Takes a newly loaded list: all servers, the titles keyed "smart" and "type-city", where the
     * list came from and when it arrived. Pinging and regrouping then start in the background.
     */
    public void restoreState(int source, List<HaloServer> servers, Map<String, HaloServerTitle> titles,
                             long loadedAt) {
        // Source, list and map are stored as given, not copied, so later changes made through the
        // caller's references show up here.
        listSource = source;
        items = servers;
        // The map replaces cache entirely; the title held in selectedTitle is not looked up again
        // or replaced here.
        cache = titles;
        // items is assigned before scheduleRefresh too, so the background ping reads this new
        // list.
        lastTimestamp.set(loadedAt);
        // Returns at once; the ping runs later on an io thread.
        scheduleRefresh();
    }

    /**
     * Runs on the io scheduler through scheduleRefresh: pings every server, then regroups the
     * titles.
     */
    public void refreshTitles(Integer data) {
        // The data argument is unused; the ping covers whatever items holds when this runs, which
        // may be a newer list than the one that scheduled it.
        PingHelper.pingServers(items, false, null);
    }

    /**
     * Tells an open server list that the smart title changed.
     */
    public void refreshStatus() {
        // Posts a new event object on the default bus on each call; each subscriber gets it on the
        // thread its thread mode selects.
        EventBus.getDefault().post(new RefreshEvent());
    }

    /**
     * Starts the silent refresh, which requests a new list when the cached one is older than five
     * days.
     */
    public void refreshServersFromAPI() {
        // Made once and reused, so later calls only schedule another request on the same manager.
        if (silentRequestManager == null) {
            silentRequestManager = new SilentRequestManager();
        }
        silentRequestManager.scheduleRequest();
    }

    /**
     * Cancels the pending retries of the silent refresh.
     */
    public void stopProbing() {
        // A no-op when the silent refresh was never started.
        if (silentRequestManager != null) {
            silentRequestManager.reset();
        }
    }

    /**
     * Makes the title the one to connect with; connectType follows it (0 smart, 1 a city group).
     * A user's choice restarts the title's queue from its first server.
     */
    public void selectServer(HaloServerTitle title, boolean isUserSelected) {
        selectedTitle = title;
        // A null title still replaces selectedTitle but leaves connectType as it was.
        if (title != null) {
            connectType = title.connectType;
        }
        if (isUserSelected) {
            // Only a user choice does this; with isUserSelected false the session keeps its index
            // and current server.
            applyIndex(0);
            setServer(null);
        }
    }

    public void setActive(boolean active) {
        // Writes only the session's flag; the manager's own active and active2 fields stay
        // unchanged.
        session.setActive(active);
    }

    public void setServer(HaloServer server) {
        // Replaces the session's current server; the manager's own selectedServer field is not
        // touched.
        session.setServer(server);
    }

    public List getServerList() {
        // Returns the same list object that restoreState stored, not a copy.
        return items;
    }

    /**
     * Position of the current server in the selected title's useful list.
     */
    public int getQueueIndex() {
        // Returns the index last stored through applyIndex.
        return session.getIndex();
    }

    /**
     * The user's country: the SIM country, else the device locale's country; upper case, empty
     * when neither is known.
     */
    public String resolveCountryCode() {
        // TextUtils.isEmpty treats a null and an empty SIM country alike. Example: an empty SIM
        // country with a null device country gives an empty string; a SIM country of us gives us,
        // as stored.
        if (!TextUtils.isEmpty(settings.simCountry)) {
            return settings.simCountry;
        }
        // The value is returned as stored: isTargetCountry, isExcluded and isListed upper-case it,
        // while isRestricted does not.
        return settings.countryCode == null ? "" : settings.countryCode;
    }

    /**
     * True when the user's country is one of the ad target countries.
     */
    public boolean isTargetCountry() {
        // Upper-cases before the lookup, so adCountryCodes must hold upper-case codes to match.
        return SessionState.getInstance().adCountryCodes.contains(resolveCountryCode().toUpperCase());
    }

    /**
     * True when the user's country is one of the restricted (vl cache) countries.
     */
    public boolean isRestricted() {
        // Unlike the other country checks this one does not upper-case, so it matches only when
        // the stored code has the same case as the list entries.
        return AdConfig.getInstance().getVlCacheCountries().contains(resolveCountryCode());
    }

    public boolean isVpnAllowed() {
        // load fills this from the settings_allow_use_vpn preference, with a default of false.
        return settings.allowUseVpn;
    }

    /**
     * Records whether VPN use is allowed; the caller stores the setting.
     */
    public void setVpnAllowed(boolean allowed) {
        settings.allowUseVpn = allowed;
    }

    public String getSimCountry() {
        return settings.simCountry;
    }

    public String getDeviceCountry() {
        return settings.countryCode;
    }

    /**
     * Country code of the server in use, empty when there is none.
     */
    public String getServerCountry() {
        HaloServer server = session.getServer();
        // A null session server gives an empty string; otherwise the code is returned as stored.
        return server == null ? "" : server.serverCountryCode;
    }

    /**
     * The device id (lower-case Android id), used as the purchase account id and device key.
     */
    public String getServerKey() {
        // Lower-cased in load with Locale.US before it is stored.
        return settings.androidId;
    }

    /**
     * The random id made on each load.
     */
    public String getSessionId() {
        // Holds the id made by the most recent load.
        return sessionId;
    }

    /**
     * The app's version name.
     */
    public String getVersionName() {
        return settings.versionName;
    }

    /**
     * The chosen language, as stored by setLanguage.
     */
    public String getLanguage() {
        return settings.language;
    }

    public Subscription getSubscription() {
        // The subscription stored by attach, null after clear.
        return callback;
    }

    /**
     * Drops the attached subscription, so it is fetched again.
     */
    public void clear() {
        // Passing null also sets baseElapsed back to 0, as attach does for any null callback.
        attach(null);
    }

    /**
     * The paid state: true while the VIP key set by billing is present. Unpaid is the default.
     */
    public boolean isVip() {
        // TextUtils.isEmpty treats null and an empty key alike, so either means unpaid; any other
        // text, a known plan or not, counts as VIP. isPlanActive is stricter and accepts only
        // three plan ids.
        return !TextUtils.isEmpty(key);
    }

    /**
     * VIP held by this device itself (its own purchase), whatever the account has.
     */
    public boolean isDeviceOnlyPro() {
        // Gives the same result as isVip and isEnabled, since all three share the key test.
        return isVip();
    }
}
