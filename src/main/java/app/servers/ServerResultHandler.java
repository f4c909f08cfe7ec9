/*
 * Turns server lists into the grouped form that ServerManager keeps. A list comes from a
 * FirebaseServerResult passed in, from the cache, or from a ServerRepository fetch, and each fetch
 * is given a handler built from this instance and the caller's arguments. The methods that hold a
 * non-empty list (loadFirebaseServers, logServerResult, handleServerResult) all finish in
 * buildServerTitles, which sorts, decrypts and groups the servers and then calls
 * ServerManager.restoreState and the callback. A failed list goes to handleApiFail or to
 * callback.onError. Most instance methods step through string-keyed switch loops, the static
 * helpers call into them from outside, and runInBackground moves dispatch onto the io scheduler.
 */
package app.servers;

import app.logging.Logger;
import app.util.ProtocolSelector;
import app.util.ServerRepository;
import app.util.VpnAnalytics;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads, stores and groups the server list for ServerManager. Each static dispatch helper follows
 * one pattern: a string state, an endless loop, and a switch keyed on that string's hash. One case
 * forwards to an instance method and one case ends the call. The flattened instance methods run a
 * state machine keyed by strings: each step assigns the next state string and the loop dispatches
 * again on its hash, so the order of effects is set by those strings, not by the order of the
 * cases.
 */
public class ServerResultHandler {
    // Static helpers that forward to the handler's instance methods.
    public static void dispatchApplyServerResult(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // The starting state. Its hash, after the two XORs below, picks the first case. Each case
        // then returns, assigns another state string, or calls applyServerResult and assigns
        // another state, so this helper's only effect is that forwarded call.
        String state = "\u06d6\u06e8\u06df\u06e5\u06da\u06d6\u06d8\u06df\u06e7\u06ec\u06ec\u06d7\u06d9\u06e2\u06d9\u06e8\u06e4\u06e4\u06ec\u06e0\u06ec\u06e0\u06dc\u06ec\u06e1\u06e7\u06e6\u06ec";
        while (true) {
            // String.hashCode is specified by the language, so a given state string lands on the
            // same case on every JVM. Changing either XOR constant shifts every computed key, and
            // every case label in this switch would then have to be recomputed to match.
            switch (state.hashCode() ^ 0x3af ^ 0x34110856) {
                // Returning from here is the only way out of the endless loop; every other listed
                // case reassigns state and dispatches again.
                case -1701970626:
                    return;
                case -1219381970:
                    state = "\u06df\u06df\u06d8\u06d8\u06d9\u06df\u06d6\u06d8\u06d8\u06e7\u06e4\u06db\u06e1\u06ec\u06e7\u06eb\u06e5\u06d8\u06e5\u06e1\u06e6\u06d8\u06e8\u06e2\u06db\u06d8\u06d9\u06eb\u06da\u06d6\u06e1\u06d8";
                    continue;
                case -986965634:
                    state = "\u06e6\u06e0\u06dc\u06d8\u06ec\u06d8\u06e2\u06d6\u06d6\u06ec\u06e4\u06e0\u06ec\u06e1\u06da\u06e4\u06d9\u06e5\u06e8\u06d8\u06e0\u06e1\u06db";
                    continue;
                case -681760916:
                    state = "\u06e8\u06e8\u06e7\u06db\u06e0\u06e8\u06d8\u06d6\u06d9\u06d8\u06d8\u06e5\u06e6\u06d8\u06e1\u06e6\u06eb\u06e1\u06ec\u06d7\u06e2\u06d8\u06d9\u06d8\u06e7\u06e6\u06d8\u06d6\u06dc\u06df";
                    continue;
                case -648709544:
                    // Passes all five arguments through unchanged. applyServerResult can end in
                    // connect, which starts a ServerRepository fetch, so this helper returning
                    // does not by itself mean the callback has been reached.
                    handler.applyServerResult(serverManager, primary, secondary, callback, result);
                    state = "\u06d8\u06db\u06dc\u06e8\u06d7\u06d9\u06eb\u06e0\u06e1\u06e5\u06d8\u06d8\u06eb\u06e0\u06e6";
                    continue;
                case -522230685:
                    state = "\u06e1\u06e4\u06e0\u06eb\u06dc\u06d8\u06ec\u06e6\u06d6\u06e4\u06e1\u06e8\u06da\u06dc\u06e1\u06d7\u06e5\u06da\u06da\u06dc\u06e5\u06e5\u06e8";
                    continue;
                case 1932901113:
                    state = "\u06e6\u06ec\u06e8\u06d8\u06dc\u06e5\u06e1\u06e1\u06d8\u06d8\u06db\u06e7\u06d8\u06e6\u06e5\u06e6\u06d8\u06e2\u06dc\u06e1\u06ec\u06e5\u06d7";
                    continue;
                case 2023720106:
                    state = "\u06e0\u06d8\u06dc\u06d8\u06df\u06ec\u06e5\u06dc\u06e0\u06e5\u06d8\u06d6\u06e4\u06e7\u06e1\u06db\u06eb\u06d6\u06e7\u06df\u06d7\u06e8\u06e4\u06e5\u06d7\u06eb";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Same shape as dispatchApplyServerResult, but with its own start string and XOR constants.
     * Its one side effect is a retryConnection call with the arguments in the order received.
     */
    public static void dispatchRetryConnection(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String state = "\u06e1\u06d6\u06e5\u06e8\u06e2\u06d8\u06d8\u06df\u06d7\u06e2\u06d8\u06df\u06e1\u06ec\u06e1\u06e7\u06d8\u06d8\u06e6\u06d6\u06d8\u06e2\u06ec\u06e5\u06dc\u06dc\u06eb\u06ec\u06db\u06e1";
        while (true) {
            // Each method uses different XOR constants, so a state string copied from another
            // method would hash to a different key here and could hit no case at all.
            switch (state.hashCode() ^ 0x390 ^ 0x32f5a0cc) {
                case -1280803379:
                    state = "\u06e0\u06da\u06e8\u06d8\u06da\u06e6\u06e7\u06d8\u06d6\u06e5\u06d8\u06e6\u06e5\u06d6\u06da\u06da\u06e1";
                    continue;
                case -598924379:
                    state = "\u06ec\u06e0\u06da\u06dc\u06e2\u06e8\u06d8\u06eb\u06e2\u06e2\u06e7\u06d8\u06e7\u06e4\u06db\u06e5\u06d8";
                    continue;
                case -287925714:
                    state = "\u06e5\u06e7\u06df\u06e4\u06eb\u06dc\u06d8\u06ec\u06dc\u06e1\u06e0\u06e8\u06dc\u06e4\u06da\u06e4\u06e8\u06e6\u06da\u06d9\u06e1\u06d8\u06d9\u06db\u06da";
                    continue;
                case 441527916:
                    state = "\u06e8\u06db\u06df\u06da\u06d8\u06d6\u06d8\u06df\u06e2\u06d9\u06e1\u06db\u06e1\u06d8\u06df\u06dc\u06e0\u06dc\u06e8\u06e6\u06db";
                    continue;
                case 458949008:
                    state = "\u06e5\u06d9\u06eb\u06eb\u06e4\u06e8\u06d8\u06d6\u06e8\u06e6\u06e5\u06e7\u06e6\u06da\u06db\u06d8\u06d7\u06da\u06e2\u06d8\u06da\u06e5\u06d8\u06db\u06eb\u06e2\u06e2";
                    continue;
                case 765924835:
                    return;
                case 1188587969:
                    state = "\u06da\u06e2\u06d8\u06d8\u06eb\u06e8\u06e4\u06d6\u06d7\u06d8\u06db\u06eb\u06e6\u06eb\u06eb\u06d6\u06e8\u06e0";
                    continue;
                case 1281810709:
                    // retryConnection hands the same arguments to handleServerResult. That method
                    // builds titles from the result's list when it is non-empty and fetches a new
                    // list otherwise.
                    handler.retryConnection(serverManager, primary, secondary, callback, result);
                    state = "\u06d9\u06d8\u06d9\u06e0\u06e7\u06e1\u06d8\u06e4\u06ec\u06da\u06e4\u06db\u06da\u06e6\u06e7\u06e7\u06e0\u06e2";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Takes no result, because scheduleServerLoad always starts from a fresh fetch; it forwards
     * the manager, both flags and the callback.
     */
    public static void dispatchScheduleServerLoad(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        String state = "\u06e5\u06eb\u06d7\u06e4\u06da\u06df\u06e4\u06ec\u06d7\u06db\u06d7\u06da\u06d7\u06e5\u06d7\u06e5\u06e1\u06e5\u06ec\u06e5\u06e8\u06d8";
        while (true) {
            switch (state.hashCode() ^ 0x8b ^ 0x99f141) {
                case -1164591334:
                    state = "\u06e2\u06eb\u06eb\u06d7\u06ec\u06e5\u06da\u06df\u06e0\u06df\u06da\u06e4\u06da\u06e4\u06d6\u06d8\u06e7\u06d9\u06d9\u06e1\u06dc\u06e1\u06d8";
                    continue;
                case -988366164:
                    // The only call in this helper. The remaining cases only move state towards
                    // the return case.
                    handler.scheduleServerLoad(serverManager, primary, secondary, callback);
                    state = "\u06df\u06e2\u06e1\u06d6\u06d8\u06da\u06e4\u06e6\u06d7\u06e6\u06d9\u06e2\u06e1\u06e4\u06e0";
                    continue;
                case -335857518:
                    state = "\u06e6\u06e7\u06dc\u06d8\u06d9\u06e6\u06e5\u06d8\u06d6\u06e5\u06ec\u06e7\u06db\u06ec\u06da\u06d7\u06ec";
                    continue;
                case 950852507:
                    state = "\u06d8\u06e6\u06e8\u06d8\u06e0\u06d6\u06d9\u06e6\u06df\u06dc\u06e5\u06e0\u06e2\u06e5\u06e1\u06e8\u06ec\u06e0\u06e6\u06d8\u06e1\u06d6\u06d9\u06ec\u06d7\u06e0\u06e8\u06e6";
                    continue;
                case 1250419139:
                    return;
                case 1446163293:
                    state = "\u06ec\u06e2\u06d8\u06e2\u06e2\u06e2\u06dc\u06e5\u06d8\u06e4\u06e4\u06d8\u06d8\u06e2\u06ec\u06d9\u06df\u06e0\u06d9\u06da\u06e7\u06ec\u06da\u06e0\u06d6";
                    continue;
                case 1641368131:
                    state = "\u06eb\u06df\u06dc\u06d8\u06e7\u06e7\u06dc\u06e2\u06e8\u06d8\u06e1\u06d8\u06df\u06e0\u06df\u06d6\u06eb\u06e2\u06da\u06e4\u06dc\u06dc\u06df\u06df\u06e8\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * The helper returns once runInBackground has queued the work. dispatch then runs later on an
     * io thread, so a caller cannot rely on the callback having fired when this returns.
     */
    public static void dispatchRunInBackground(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        String state = "\u06e4\u06d6\u06d9\u06d6\u06e2\u06e0\u06d7\u06e8\u06e6\u06d8\u06e4\u06e2\u06e0\u06db\u06e0\u06e1\u06d8\u06d8\u06db\u06e4\u06e1\u06e1\u06d8\u06eb\u06e2\u06d9";
        while (true) {
            switch (state.hashCode() ^ 0x34e ^ 0xc92f54cd) {
                case -707118462:
                    state = "\u06ec\u06e8\u06e5\u06eb\u06da\u06e6\u06e6\u06e7\u06e7\u06d7\u06d6\u06e8\u06d7\u06d9\u06e8\u06eb\u06d9\u06db\u06eb\u06e6\u06d8";
                    continue;
                case -408473392:
                    state = "\u06df\u06e8\u06d6\u06d8\u06e7\u06db\u06e8\u06d8\u06d9\u06e8\u06e8\u06d8\u06e1\u06db\u06e5\u06d8\u06dc\u06d6\u06e1\u06d8\u06e5\u06d9\u06e4\u06df\u06e6\u06d8\u06d6\u06e5\u06dc\u06d8";
                    continue;
                case -33742458:
                    state = "\u06eb\u06da\u06d8\u06d9\u06d6\u06da\u06e2\u06eb\u06d6\u06d8\u06e7\u06e1\u06e8\u06d8\u06d6\u06d9\u06e7\u06d9\u06da\u06da";
                    continue;
                case 270685225:
                    return;
                case 612153563:
                    // Forwards unchanged; primary and secondary become dispatch's
                    // allowFallbackToDefaultList and recheckAfterConnection.
                    handler.runInBackground(serverManager, primary, secondary, callback);
                    state = "\u06ec\u06df\u06e4\u06e0\u06d8\u06d8\u06e1\u06eb\u06da\u06e5\u06e0\u06e5\u06d8\u06ec\u06e2\u06d6\u06d6\u06db\u06db\u06e5\u06e0\u06d6\u06d8\u06df\u06d7\u06e6\u06d8\u06df\u06eb\u06e6\u06d8";
                    continue;
                case 1371686013:
                    state = "\u06d6\u06db\u06e4\u06db\u06e7\u06d7\u06e8\u06dc\u06d6\u06d8\u06db\u06db\u06d8\u06d8\u06e6\u06e0\u06e1\u06d8\u06eb\u06e6\u06e7\u06d9\u06e0\u06e5\u06e2\u06e2\u06d8";
                    continue;
                case 1849499518:
                    state = "\u06e1\u06d9\u06dc\u06d8\u06d9\u06d9\u06e1\u06d8\u06d6\u06db\u06d6\u06e5\u06d6\u06e5\u06e4\u06e2\u06db\u06e0\u06d9\u06d8\u06e7\u06d8\u06e8\u06e6\u06df\u06e6\u06e7";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Decides between the result handed in and a fresh fetch. With test mode on and
     * notificationsEnabled false, even a full result is dropped and a PingResultHandler fetch
     * starts. With test mode off and a result whose haloServers is non-null, the result goes
     * straight to loadFirebaseServers.
     */
    public final void selectServer(ServerManager srvManager, FirebaseServerResult result,
                                   boolean isUserSelected, ServerManager.ServerCallback callback) {
        // A local copy, so the test-mode override can clear the result without touching the
        // parameter.
        FirebaseServerResult serverResult = result;
        // In test mode the given result is dropped unless the manager has notifications enabled
        if (SwanApplication.getInstance().isTestMode() && !srvManager.notificationsEnabled) {
            serverResult = null;
        }
        // Only null is checked here, not emptiness. A result with an empty haloServers list still
        // goes to loadFirebaseServers, and restoreState then receives no servers and only the
        // "smart" title.
        if (serverResult == null || serverResult.haloServers == null) {
            // No usable server list: fetch one and continue from the handler
            ServerRepository.fetchServers(new PingResultHandler(this, callback, srvManager, isUserSelected));
        } else {
            loadFirebaseServers(srvManager, serverResult, isUserSelected, callback);
        }
    }

    /**
     * Sorts haloServers in place, so the caller's list, usually result.haloServers, is reordered.
     * It then changes each non-null server: it decrypts the server when connectEnabled is set,
     * resets its protocol queue and index, and files it under a type-city title. Shown callers
     * pass requestId 3 for fetched or bundled lists and 4 for cached ones.
     */
    public void buildServerTitles(ServerManager manager, int requestId, List<HaloServer> haloServers, String encryptionKey, boolean smartEnabled, boolean connectEnabled, ServerManager.ServerCallback callback) {
        // The timestamp is taken before the sort and decryption, and restoreState receives it as
        // autoResetTime, so it marks when the build started rather than when it ended.
        long autoResetTime = System.currentTimeMillis();
        // Records the end of the API data step under requestId before any sorting, so the request
        // is logged even if a later step throws.
        VpnAnalytics.logApiDataFinish(requestId);

        // highest combined connections and VPS weight first
        Collections.sort(haloServers, new Comparator() {
            public int compareByWeight(HaloServer h1, HaloServer h2) {
                if (h1 == null || h2 == null) {
                    // Null handling: h1 null and h2 not gives 1-0=1, so the null goes after. Both
                    // null gives 0. h2 null alone gives -1, so the non-null h1 goes first.
                    return (h1 == null ? 1 : 0) - (h2 == null ? 1 : 0);
                }
                // Both locals come from h1; the expression below then subtracts h1's total from
                // h2's total, which gives the descending order.
                int v1 = h1.vpsWeight;
                int v2 = h1.connectionsWeight;
                return h2.connectionsWeight + h2.vpsWeight - (v1 + v2);
            }

            // Comparator is raw here, so compare casts each argument. A list element that is not a
            // HaloServer would throw ClassCastException during the sort.
            @Override
            public int compare(Object param1Object1, Object param1Object2) {
                return compareByWeight((HaloServer) param1Object1, (HaloServer) param1Object2);
            }
        });

        // Holds every non-null server in sorted order. These are the same objects that are placed
        // in the titles, so a change made through one view shows in the other.
        List<HaloServer> loadedServers = new ArrayList<>();
        // LinkedHashMap keeps insertion order. "smart" comes first, then each group appears in the
        // order of its first server in the sorted list, so groups follow their best-weighted
        // server.
        Map<String, HaloServerTitle> map = new LinkedHashMap<>();

        // The smart entry gets connectType 0 and two empty lists, and this method adds no servers
        // to it. A grouping key always contains "-", so it can never replace the "smart" entry.
        HaloServerTitle smart = new HaloServerTitle();
        smart.connectType = 0;
        smart.haloServers = new ArrayList<>();
        smart.usefulHaloServers = new ArrayList<>();
        map.put("smart", smart);

        Iterator<HaloServer> iter = haloServers.iterator();
        while (iter.hasNext()) {
            HaloServer current = (HaloServer) iter.next();
            // Nulls survive the sort, and the comparator places them at the end; they are skipped
            // here and reach neither loadedServers nor any title.
            if (current == null) {
                continue;
            }
            // Every caller shown passes connectEnabled true, so servers are decrypted with
            // encryptionKey, the result's clientKey, before their protocols are read below.
            if (connectEnabled) {
                ServerManager.decryptServer(current, encryptionKey);
            }

            // The display list is read after decryption, so any protocol fields that decryption
            // sets are already in place.
            List protos = ProtocolSelector.toDisplayList(current);
            List queue = protos;
            // A null or empty display list is replaced by a one-element list holding
            // primaryProtocol's value, so each kept server gets a queue with at least one entry.
            if (protos == null || protos.isEmpty()) {
                // no protocol list: fall back to the server's primary protocol
                List servers = new ArrayList<>();
                servers.add(ProtocolSelector.primaryProtocol(current));
                queue = servers;
            }
            // The index goes back to 0 on every build, so a server object reused from an earlier
            // load starts again at the first protocol in its new queue.
            current.supportedProtocolQueue = queue;
            current.currentProtocolIndex = 0;
            loadedServers.add(current);

            // The key is serverType, "-", serverCity; for example "vip" and "Tokyo" give
            // "vip-Tokyo". StringBuilder.append writes a null String as "null", so a missing city
            // gives "vip-null" instead of failing.
            StringBuilder sb = new StringBuilder();
            sb.append(current.serverType);
            sb.append("-");
            sb.append(current.serverCity);
            String key = sb.toString();

            // The first server with a key creates the title and supplies its country, country
            // code, city and type. Later servers with the same key join that title even if their
            // own country fields differ.
            HaloServerTitle existing = (HaloServerTitle) map.get(key);
            HaloServerTitle target;
            if (existing == null) {
                HaloServerTitle title = new HaloServerTitle();
                title.serverCountry = current.serverCountry;
                title.serverCountryCode = current.serverCountryCode;
                title.serverCity = current.serverCity;
                title.serverType = current.serverType;
                title.haloServers = new ArrayList<>();
                // usefulHaloServers starts empty for each new title, and nothing in this method
                // fills it; only haloServers receives servers.
                title.usefulHaloServers = new ArrayList<>();
                map.put(key, title);
                target = title;
            } else {
                target = existing;
            }

            List<HaloServer> dest = target.haloServers;
            // Every title in the map was created in this method with a list, so for these titles
            // the check passes.
            if (dest != null) {
                dest.add(current);
            }
        }

        // ServerManager receives the flat sorted list, the ordered title map and the start
        // timestamp together, and this happens before the callback runs, so a callback that reads
        // manager state sees the new lists.
        manager.restoreState(requestId, loadedServers, map, autoResetTime);
        // The callback may be null, as in the connect call made from applyServerResult; the new
        // state is then stored without any notification.
        if (callback != null) {
            callback.onServersLoaded(loadedServers);
        }
    }

  // Flattened control flow: the hash of the current state string picks the next step.
  public final void applyServerResult(
      final ServerManager manager,
      final boolean isManual,
      final boolean showConnectingAd,
      final ServerManager.ServerCallback callback,
      final FirebaseServerResult result) {
    // selected holds what is later passed to logServerResult. It starts null, one case clears it,
    // and another copies candidate into it, so logServerResult can receive null and then report
    // failure code 1 through handleApiFail.
    FirebaseServerResult selected = null;
    String state = "\u06e4\u06e7\u06df\u06e6\u06ec\u06e6\u06da\u06d8\u06e0\u06e4\u06e4\u06e6\u06d7\u06d7\u06e4";
    // candidate holds the incoming result once the case that copies result has run. It is kept
    // separate from selected so that a state can pick up result without committing to it.
    FirebaseServerResult candidate = null;
    outer:
    while (true) {
      // The XOR constants are unique to this method; each inner loop below uses a single constant
      // of its own.
      switch (state.hashCode() ^ 0xa1b63891 ^ 0x23d) {
        // This inner loop reads isTestMode when the state runs, not when the method is called, and
        // then leaves through one of two continue outer jumps with a new outer state.
        case -2057393632:
          {
            String innerState =
                "\u06e0\u06e8\u06d8\u06da\u06e1\u06d8\u06d8\u06d6\u06eb\u06e8\u06d7\u06eb\u06e7\u06e2\u06e8\u06d6\u06eb\u06d7\u06d8\u06d8\u06da\u06d7\u06e1\u06d8";
            while (true) {
              switch (innerState.hashCode() ^ 0x4d184339) {
                case -1001490592:
                  {
                    // The ternary picks between two inner states, one for test mode and one for
                    // normal mode; each leads to its own continue outer with a different next
                    // outer state.
                    innerState =
                        SwanApplication.getInstance().isTestMode()
                            ? "\u06d7\u06eb\u06ec\u06e1\u06e1\u06e4\u06e6\u06e6\u06e1\u06d8\u06e2\u06d9\u06db\u06ec\u06dc\u06d8\u06df\u06d9\u06eb\u06e5\u06e5\u06d7"
                            : "\u06ec\u06e2\u06df\u06e4\u06e4\u06dc\u06d8\u06ec\u06e5\u06e5\u06d8\u06eb\u06e4\u06e5\u06eb\u06e6\u06e5\u06e8\u06db\u06e4\u06d8\u06e7\u06df\u06db\u06df\u06df\u06e5\u06dc\u06e6\u06d8";
                    break;
                  }
                case -942822028:
                  {
                    innerState =
                        "\u06d6\u06e0\u06da\u06d9\u06da\u06d7\u06da\u06df\u06ec\u06e2\u06e4\u06e1\u06e7\u06dc\u06d8\u06d8\u06da\u06eb\u06dc\u06d6\u06e4\u06d8";
                    break;
                  }
                case -876553749:
                  {
                    state =
                        "\u06da\u06d8\u06df\u06e2\u06d7\u06d9\u06dc\u06d9\u06d6\u06d9\u06e4\u06d7\u06e6\u06e7\u06d9\u06ec\u06d6\u06eb\u06d6\u06d7\u06eb\u06d7\u06df\u06d6";
                    continue outer;
                  }
                case -729512977:
                  {
                    state =
                        "\u06dc\u06d9\u06d9\u06e2\u06e1\u06da\u06e1\u06dc\u06d8\u06d8\u06e6\u06e4\u06eb\u06e2\u06d6\u06e5\u06d8\u06da\u06dc\u06d6\u06d8\u06e7\u06ec\u06e6\u06d8";
                    continue outer;
                  }
              }
            }
          }
        // Two different keys end the method. Any path that reaches either of them returns without
        // further effects.
        case -2033180171:
        case -2009523788:
          return;
        case -2026616144:
          {
            state =
                "\u06d8\u06e0\u06d9\u06db\u06d9\u06dc\u06e7\u06d9\u06d6\u06d8\u06da\u06d8\u06d6\u06d8\u06e0\u06e5\u06ec";
            break;
          }
        case -1702885992:
          {
            state =
                "\u06e0\u06e8\u06d6\u06e2\u06e2\u06e8\u06e2\u06d7\u06da\u06dc\u06db\u06db\u06e4\u06e5\u06db\u06da\u06ec\u06eb\u06ec";
            break;
          }
        case -1671449699:
          {
            state =
                "\u06d9\u06e1\u06d7\u06dc\u06e7\u06ec\u06da\u06ec\u06e1\u06dc\u06d6\u06e6\u06d8\u06d7\u06dc\u06e6\u06d8\u06e0\u06dc\u06eb\u06d8\u06e5\u06d8\u06e2\u06d8";
            // Clears any earlier choice, so a path through this state hands logServerResult a null
            // result.
            selected = null;
            break;
          }
        case -1296839126:
          {
            state =
                "\u06ec\u06d8\u06d8\u06d8\u06d8\u06eb\u06e5\u06d8\u06dc\u06e6\u06df\u06e6\u06e8\u06da\u06e6\u06da\u06e6\u06d8\u06db\u06e0\u06e2\u06e4\u06d7\u06db\u06d9\u06da\u06df";
            break;
          }
        case -1195830165:
          {
            // The argument order maps isManual to logServerResult's primary and showConnectingAd
            // to its secondary. primary then reaches buildServerTitles as smartEnabled.
            logServerResult(manager, selected, isManual, showConnectingAd, callback);
            state =
                "\u06e7\u06db\u06eb\u06eb\u06e6\u06e7\u06eb\u06d6\u06d7\u06db\u06d8\u06e1\u06db\u06e1\u06d8";
            break;
          }
        case -318037804:
          {
            state =
                "\u06eb\u06db\u06e0\u06e1\u06d7\u06d7\u06eb\u06da\u06e7\u06e5\u06d7\u06e6\u06da\u06e8\u06ec\u06e8\u06ec\u06e1\u06d8";
            break;
          }
        case -97781576:
          {
            // Code 0 is used here, while logServerResult reports an empty list as code 1, so
            // analytics and callback.onError can tell the two failure points apart.
            handleApiFail(manager, 0, callback);
            state =
                "\u06df\u06e2\u06e6\u06e6\u06e0\u06e5\u06d8\u06e2\u06dc\u06e1\u06d8\u06e5\u06e7\u06eb\u06e8\u06d9";
            break;
          }
        case 284345745:
          {
            String innerState =
                "\u06e5\u06dc\u06e4\u06e2\u06d6\u06dc\u06e0\u06e0\u06e8\u06e7\u06d8\u06d8\u06db\u06e8\u06d8";
            while (true) {
              switch (innerState.hashCode() ^ 0x201eef25) {
                case -1923125110:
                  {
                    state =
                        "\u06d7\u06e0\u06d6\u06d8\u06e1\u06da\u06e2\u06ec\u06e7\u06e5\u06e5\u06e4\u06d8\u06d7\u06e5\u06dc\u06e6\u06da\u06e1\u06da\u06e1\u06d7\u06d8";
                    continue outer;
                  }
                case -447248684:
                  {
                    // This branch is the point where a usable selected value sends the flow one
                    // way and a null one another; each side reaches its own continue outer.
                    innerState =
                        selected != null
                            ? "\u06e2\u06df\u06e6\u06db\u06e2\u06e7\u06d6\u06e5\u06e4\u06df\u06e5\u06dc\u06d9\u06d6\u06e0"
                            : "\u06d9\u06e7\u06e5\u06d8\u06e4\u06e5\u06e6\u06d8\u06ec\u06e1\u06e0\u06db\u06e7\u06dc\u06e0\u06e6\u06d8\u06ec\u06e5\u06e1";
                    break;
                  }
                case -91164242:
                  {
                    innerState =
                        "\u06e5\u06d7\u06e6\u06e5\u06e6\u06d8\u06da\u06da\u06dc\u06d8\u06d8\u06e4\u06ec\u06e1\u06e8\u06d6\u06d7\u06e5\u06dc\u06e7\u06e4\u06e6\u06e4\u06df\u06d8";
                    break;
                  }
                case 515342289:
                  {
                    state =
                        "\u06dc\u06e5\u06d9\u06d8\u06e2\u06dc\u06d8\u06d9\u06df\u06e2\u06da\u06d9\u06e4\u06e7\u06dc\u06db";
                    continue outer;
                  }
              }
            }
          }
        case 702274864:
          {
            state =
                "\u06dc\u06ec\u06e7\u06db\u06df\u06e6\u06df\u06e2\u06d8\u06e8\u06d8\u06e0\u06ec\u06d7\u06db\u06da\u06e1";
            break;
          }
        case 722848345:
          {
            state =
                "\u06dc\u06e8\u06d7\u06e4\u06ec\u06e0\u06e1\u06e5\u06e8\u06d8\u06d7\u06ec\u06e1\u06d8\u06e0\u06e2\u06e5\u06d8\u06da\u06d9\u06dc\u06ec\u06db\u06e6\u06e6\u06d6\u06db\u06e0";
            // Copies the method's result into candidate. Only the case that assigns selected from
            // candidate turns it into the value logServerResult will see.
            candidate = result;
            break;
          }
        case 1182287241:
          {
            // Starts a new list request with requestId 3 and requestType 1. The callback is passed
            // as null, so the SwitchResultHandler made by connect carries no callback for this
            // request.
            connect(manager, 3, 1, false, isManual, showConnectingAd, null);
            state =
                "\u06e6\u06e8\u06e1\u06e8\u06e1\u06e0\u06d6\u06e8\u06e1\u06d8\u06e1\u06e6\u06d8\u06e7\u06d6\u06d8\u06d8\u06eb\u06d9\u06e4\u06db\u06d6\u06d8";
            break;
          }
        case 1238739165:
          {
            state =
                "\u06e1\u06e1\u06d6\u06d8\u06e7\u06eb\u06d9\u06e8\u06e8\u06dc\u06d8\u06d6\u06d8\u06e5\u06d8\u06ec\u06db\u06df\u06eb\u06d8\u06e2\u06e4\u06e2\u06e0\u06eb\u06e7\u06e8\u06df\u06db\u06ec";
            // This case and the next-but-three assign the same next state string. Only this one
            // copies candidate into selected first, so both paths then continue identically with
            // different selected values.
            selected = candidate;
            break;
          }
        case 1343693053:
          {
            state =
                "\u06d6\u06ec\u06d8\u06d8\u06d8\u06e7\u06d9\u06d9\u06d7\u06d8\u06da\u06e2\u06e4\u06e5\u06e0\u06e7\u06e6\u06dc\u06d9\u06df\u06df\u06e1";
            break;
          }
        case 1867783951:
          {
            state =
                "\u06eb\u06e5\u06dc\u06e5\u06e6\u06df\u06d9\u06eb\u06e4\u06ec\u06e6\u06eb\u06e8\u06e8\u06ec";
            break;
          }
        case 2114400030:
          {
            // Same next state as the case that sets selected, but selected stays as it was.
            state =
                "\u06e1\u06e1\u06d6\u06d8\u06e7\u06eb\u06d9\u06e8\u06e8\u06dc\u06d8\u06d6\u06d8\u06e5\u06d8\u06ec\u06db\u06df\u06eb\u06d8\u06e2\u06e4\u06e2\u06e0\u06eb\u06e7\u06e8\u06df\u06db\u06ec";
            break;
          }
      }
    }
  }

  public final void showServerStatus(
      final ServerManager manager,
      final boolean showConnectingAd,
      final boolean showTestingMsg,
      final ServerManager.ServerCallback callback,
      final FirebaseServerResult result) {
    // The start state. The two inner loops below branch on result and on callback before the outer
    // loop calls logServerResult or onError.
    String state =
        "\u06e5\u06d8\u06d6\u06d6\u06e4\u06d6\u06eb\u06e1\u06db\u06e5\u06e5\u06d8\u06d8\u06e1\u06e2\u06d9";
    outer:
    while (true) {
      // Its own XOR pair; each inner loop has its own constant as well.
      switch (state.hashCode() ^ 0x65a974be ^ 0x2e9) {
        case -1803777825:
          {
            state =
                "\u06d7\u06e5\u06d7\u06e6\u06e7\u06e8\u06e5\u06e6\u06da\u06e0\u06e1\u06e5\u06d8\u06e1\u06d8\u06e6\u06d8\u06dc\u06e2\u06e1";
            break;
          }
        case -1450861720:
        case 522328110:
          // Either key ends the method; one is reached after logServerResult and one after the
          // error path.
          return;
        case -1207496110:
          {
            state =
                "\u06e0\u06d7\u06da\u06e4\u06e2\u06e4\u06d9\u06dc\u06e0\u06e0\u06ec\u06d6\u06d8\u06e6\u06e6\u06dc\u06e8\u06da\u06d8\u06eb\u06e7\u06eb\u06db\u06d9\u06e4";
            break;
          }
        case -923091139:
          {
            // Reports an empty message, unlike handleApiFail, which passes a numeric code. Code
            // that reads the message cannot tell this path from others that also send "".
            callback.onError("");
            state =
                "\u06df\u06d7\u06ec\u06e5\u06ec\u06eb\u06ec\u06da\u06e0\u06d9\u06db\u06df\u06db\u06e1\u06df\u06e8\u06d6\u06e5\u06d8";
            break;
          }
        case -727858882:
          {
            // Branches on result != null, leaving through one of two continue outer jumps to
            // different outer states.
            String innerState =
                "\u06e8\u06d6\u06dc\u06e1\u06ec\u06dc\u06db\u06e2\u06e1\u06db\u06df\u06eb\u06e8\u06d8\u06d6\u06d8\u06d6\u06e2\u06e6\u06e1\u06df\u06eb";
            while (true) {
              switch (innerState.hashCode() ^ 0xdfc221e6) {
                case -1814570925:
                  {
                    innerState =
                        result != null
                            ? "\u06e7\u06e6\u06da\u06d8\u06e0\u06e1\u06db\u06e8\u06e1\u06d8\u06e7\u06eb\u06e5\u06d8\u06d7\u06d8\u06e1\u06e5\u06da\u06d6\u06d9\u06df\u06ec\u06d9\u06d9\u06dc\u06d8\u06dc\u06d7\u06d9"
                            : "\u06eb\u06d8\u06e6\u06d8\u06df\u06d9\u06e8\u06d8\u06e8\u06e8\u06df\u06e6\u06db\u06e7\u06d8\u06e4\u06e8\u06d8\u06e6\u06e5\u06dc\u06d8\u06d6\u06e7\u06e5\u06d8\u06ec\u06e2\u06d9";
                    break;
                  }
                case -708131926:
                  {
                    state =
                        "\u06e1\u06e2\u06d6\u06d8\u06ec\u06dc\u06dc\u06e8\u06e7\u06d6\u06d8\u06e7\u06e6\u06e6\u06d8\u06db\u06d7\u06d6\u06d8\u06d6\u06d9\u06e6\u06e6\u06da\u06d7";
                    continue outer;
                  }
                case 326642512:
                  {
                    innerState =
                        "\u06e6\u06df\u06dc\u06e5\u06d9\u06dc\u06e2\u06e4\u06e1\u06d8\u06ec\u06db\u06e1\u06e2\u06e8\u06e5\u06e4\u06d9\u06d6\u06d8\u06e0\u06db\u06e6";
                    break;
                  }
                case 1946745263:
                  {
                    state =
                        "\u06db\u06db\u06d7\u06dc\u06e7\u06e8\u06d8\u06e0\u06ec\u06e6\u06d8\u06e6\u06e2\u06e5\u06ec\u06e8\u06eb\u06e8\u06d9\u06e5\u06d8\u06e5\u06dc\u06ec\u06eb\u06df\u06e6\u06d8";
                    continue outer;
                  }
              }
            }
          }
        case 251851213:
          {
            state =
                "\u06e6\u06ec\u06da\u06e4\u06d7\u06e6\u06d8\u06ec\u06dc\u06d8\u06d8\u06ec\u06dc\u06d8\u06da\u06ec\u06db\u06d8\u06e5\u06d7\u06e4\u06d8\u06e6\u06e1\u06da\u06db";
            break;
          }
        case 778973044:
          {
            state =
                "\u06dc\u06dc\u06ec\u06df\u06d6\u06da\u06e4\u06e4\u06df\u06e1\u06d9\u06e8\u06e6\u06db\u06dc\u06da\u06d8\u06e2";
            break;
          }
        case 1044429071:
          {
            state =
                "\u06dc\u06e1\u06d9\u06e0\u06e7\u06df\u06e7\u06e5\u06dc\u06d7\u06d8\u06e2\u06d9\u06ec\u06e6\u06e4\u06eb\u06dc\u06eb\u06d6\u06e6\u06d8\u06e7\u06df\u06d8";
            break;
          }
        case 1202258294:
          {
            // Maps showConnectingAd to primary and showTestingMsg to secondary. A null result here
            // would go to handleApiFail with code 1 rather than throw, because logServerResult
            // checks for null first.
            logServerResult(manager, result, showConnectingAd, showTestingMsg, callback);
            state =
                "\u06e1\u06dc\u06e6\u06d6\u06e1\u06e8\u06d8\u06e0\u06e8\u06e0\u06da\u06d8\u06d7\u06e6\u06d6\u06dc\u06d9\u06d9\u06e2\u06d7\u06d8\u06d7";
            break;
          }
        case 1305443342:
          {
            // Branches on callback != null. One of its exits assigns exactly the state string that
            // follows the onError call, so that branch skips onError entirely.
            String innerState =
                "\u06d8\u06df\u06d6\u06dc\u06e5\u06d9\u06db\u06da\u06dc\u06d8\u06d8\u06e5\u06dc\u06db\u06e2\u06d8\u06d8\u06d9\u06d9\u06e6\u06d8";
            while (true) {
              switch (innerState.hashCode() ^ 0x68832c8) {
                case -1685633244:
                  {
                    innerState =
                        callback != null
                            ? "\u06ec\u06e2\u06d8\u06d8\u06d8\u06e0\u06e1\u06e2\u06db\u06e6\u06d6\u06e2\u06e2\u06e0\u06df\u06da\u06e1\u06db\u06eb"
                            : "\u06e5\u06e1\u06e0\u06e8\u06ec\u06ec\u06dc\u06df\u06e8\u06dc\u06df\u06e5\u06d8\u06e5\u06eb\u06db\u06e1\u06e0\u06e6\u06e5\u06db\u06dc";
                    break;
                  }
                case -279565816:
                  {
                    state =
                        "\u06e5\u06da\u06e1\u06d8\u06db\u06db\u06e0\u06d9\u06da\u06db\u06e5\u06e1\u06e4\u06eb\u06dc\u06e1\u06d8";
                    continue outer;
                  }
                case 1901815509:
                  {
                    // This string is identical to the one assigned after callback.onError above,
                    // so this jump lands where the onError path would have gone.
                    state =
                        "\u06df\u06d7\u06ec\u06e5\u06ec\u06eb\u06ec\u06da\u06e0\u06d9\u06db\u06df\u06db\u06e1\u06df\u06e8\u06d6\u06e5\u06d8";
                    continue outer;
                  }
                case 1917070282:
                  {
                    innerState =
                        "\u06e7\u06e0\u06e8\u06e8\u06e0\u06e8\u06db\u06ec\u06db\u06ec\u06d8\u06dc\u06d8\u06e7\u06d6\u06eb\u06dc\u06dc\u06d8\u06ec\u06d8\u06e5\u06e5\u06db\u06e2";
                    break;
                  }
              }
            }
          }
        case 2126275399:
          {
            state =
                "\u06e4\u06db\u06d8\u06d8\u06e0\u06e8\u06e7\u06d7\u06dc\u06d9\u06d9\u06d8\u06d8\u06d8\u06d7\u06d9\u06d6\u06d9\u06e0\u06d7\u06e8\u06db\u06dc\u06d8\u06df\u06e1\u06e0";
            break;
          }
      }
    }
  }

    /**
     * Either logs and builds from the given result or fetches a new list through a
     * ProfileResultHandler, depending on the inner branch on result == null. enabled and retry
     * pass through unchanged to both paths.
     */
    public final void connectToServer(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String state = "\u06dc\u06d9\u06ec\u06e1\u06e2\u06e0\u06da\u06e0\u06e6\u06d8\u06eb\u06d8\u06e1\u06d8\u06d6\u06d8\u06d6\u06d8\u06df\u06dc\u06e5\u06df\u06e5\u06d8\u06df\u06d9\u06dc";
        outer:
        while (true) {
            // Only the two return keys end this loop; every other listed case assigns another
            // state first.
            switch (state.hashCode() ^ 0x1b5 ^ 0x9e7175fd) {
                case -2142165961:
                    {
                        // Picks the next outer state depending on whether a result is present.
                        String innerState = "\u06e1\u06e1\u06d6\u06d8\u06eb\u06d7\u06e1\u06e5\u06ec\u06df\u06da\u06e8\u06d7\u06eb\u06e8\u06e7\u06dc\u06dc\u06e5\u06d8\u06e4\u06e4\u06e6\u06d8\u06d8\u06e8\u06dc\u06dc\u06db\u06ec";
                        // This block has no break, yet it never falls through to the return cases
                        // below. The inner loop leaves only through continue outer, after state has
                        // been reassigned.
                        while (true) {
                            switch (innerState.hashCode() ^ 0x63e631c4) {
                                case -1430642101:
                                    state = "\u06db\u06e4\u06e2\u06e7\u06e4\u06d7\u06e1\u06d6\u06e6\u06d8\u06e7\u06d6\u06e7\u06d8\u06d8\u06e7\u06d9";
                                    continue outer;
                                case 202339921:
                                    state = "\u06e4\u06eb\u06da\u06e4\u06d9\u06e6\u06ec\u06da\u06d6\u06d8\u06d8\u06e5\u06e5\u06d8\u06e7\u06eb\u06e4\u06e1\u06e6\u06e7\u06d8\u06df\u06e0\u06d6";
                                    continue outer;
                                case 1202084216:
                                    innerState = "\u06e5\u06e6\u06da\u06e0\u06ec\u06db\u06e4\u06d8\u06d8\u06ec\u06e5\u06e4\u06e0\u06e5\u06e1\u06d8\u06e2\u06e1\u06e7";
                                    continue;
                                case 1753304456:
                                    // The only data-dependent decision in this method; it picks
                                    // one of two inner states, each mapped to its own continue
                                    // outer jump.
                                    innerState = result == null
                                            ? "\u06e0\u06eb\u06e2\u06d7\u06d9\u06e1\u06dc\u06e2\u06e8\u06d8\u06e6\u06d6\u06e7\u06e4\u06e2\u06da\u06dc\u06e2\u06e5\u06d8"
                                            : "\u06e1\u06db\u06df\u06e6\u06df\u06e5\u06e4\u06e1\u06dc\u06d8\u06da\u06e1\u06ec\u06e1\u06e7\u06e8\u06d8\u06e6\u06da\u06e4";
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                case -2010157950:
                case 586796398:
                    return;
                case -1595924832:
                    state = "\u06e1\u06e8\u06e8\u06df\u06e2\u06e4\u06d7\u06e5\u06dc\u06d8\u06ec\u06e0\u06dc\u06d8\u06eb\u06e4\u06e1\u06d8\u06d9\u06e4\u06e4";
                    continue;
                case -931088411:
                    // With a non-null result, this stores and groups the list. A null or empty
                    // list makes logServerResult report code 1 through handleApiFail.
                    logServerResult(manager, result, enabled, retry, callback);
                    state = "\u06e5\u06d8\u06d7\u06d7\u06d8\u06e7\u06d8\u06e7\u06e4\u06db\u06eb\u06dc\u06eb\u06e8\u06ec\u06d8\u06eb\u06d6\u06e7\u06d8\u06d7\u06eb\u06d8";
                    continue;
                case -884105317:
                    state = "\u06eb\u06e6\u06e7\u06d8\u06e6\u06d8\u06ec\u06db\u06db\u06db\u06dc\u06da\u06d6\u06d8\u06e8\u06d7\u06e8\u06e0\u06ec\u06d7\u06dc\u06d8\u06d8\u06da\u06e2\u06e4";
                    continue;
                case -448405668:
                    state = "\u06ec\u06da\u06e6\u06d8\u06eb\u06d8\u06df\u06e0\u06dc\u06e0\u06e8\u06ec\u06d7\u06e5\u06dc\u06e4\u06e1\u06d7\u06df";
                    continue;
                case -43507936:
                    state = "\u06db\u06df\u06d8\u06eb\u06e2\u06e8\u06dc\u06d9\u06d9\u06e6\u06d8\u06e2\u06ec\u06e4\u06e4\u06db\u06e7\u06e1\u06d8\u06e8\u06e7\u06dc\u06d8\u06d6\u06d8\u06e6\u06d8\u06df\u06d7\u06d9";
                    continue;
                case 125606119:
                    state = "\u06d7\u06d6\u06d8\u06d8\u06da\u06df\u06df\u06df\u06e7\u06e8\u06d8\u06dc\u06e4\u06d9\u06d8\u06d6\u06e2\u06d7\u06d8\u06d8\u06db\u06e6\u06e4";
                    continue;
                case 483167413:
                    state = "\u06e8\u06d9\u06df\u06dc\u06e7\u06d7\u06da\u06e7\u06e5\u06d9\u06e1\u06d9\u06dc\u06e6\u06e4\u06e2\u06df\u06dc\u06e4\u06ec\u06d7";
                    continue;
                case 1688470826:
                    // The fetch handler carries this instance, manager, both flags and callback,
                    // so the fetched list can be handled with the same arguments.
                    ServerRepository.fetchServers(new ProfileResultHandler(this, manager, enabled, retry, callback));
                    state = "\u06e4\u06ec\u06e7\u06dc\u06d9\u06e6\u06dc\u06e6\u06d8\u06d9\u06eb\u06dc\u06d8\u06e0\u06e7\u06e5\u06d8\u06df\u06d8\u06e6\u06eb\u06ec\u06e4\u06e2\u06d8\u06e6\u06d8";
                    continue;
                // Every state string must hash to a listed case. Otherwise state stays the same and
                // the loop dispatches on it again without end.
                default:
                    continue;
            }
        }
    }

    /**
     * Its only side effect is one handleServerResult call; the other states just move state towards
     * the return.
     */
    public final void reconnectServer(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // The start state for a chain whose only side effect is one handleServerResult call.
        String state = "\u06e8\u06e7\u06e5\u06d8\u06df\u06e8\u06da\u06e8\u06d7\u06d7\u06e4\u06dc\u06e7\u06d9\u06d6\u06e7\u06e5\u06d9\u06e8\u06d8\u06d9\u06e5\u06e6\u06d8";
        while (true) {
            // Its XOR pair differs from retryConnection's, even though both methods make the same
            // call with the same arguments.
            switch (state.hashCode() ^ 0x13b ^ 0x6caa78c5) {
                case -1858556427:
                    state = "\u06ec\u06eb\u06d9\u06db\u06d7\u06e6\u06d8\u06e1\u06dc\u06e7\u06d8\u06eb\u06e6\u06e6\u06d8\u06e6\u06d8\u06e1\u06d8\u06ec\u06e8\u06e2\u06d8\u06d8\u06e0\u06e2\u06e1\u06d8";
                    continue;
                case -1807039428:
                    return;
                case -459028648:
                    state = "\u06e7\u06df\u06e7\u06db\u06db\u06e8\u06d8\u06d9\u06e1\u06d7\u06dc\u06d9\u06da\u06da\u06dc\u06e8\u06d6\u06dc\u06e2\u06db\u06d8\u06e4\u06e1\u06d9\u06e8";
                    continue;
                case 291932235:
                    state = "\u06e8\u06e5\u06e8\u06db\u06e5\u06d9\u06dc\u06dc\u06d8\u06e0\u06d8\u06e6\u06d8\u06e7\u06db\u06e5\u06d8\u06e6\u06d8\u06e6\u06e2\u06df\u06d8\u06eb\u06d7\u06d6\u06e4\u06d9\u06e5\u06d8";
                    continue;
                case 610281202:
                    state = "\u06e7\u06ec\u06e8\u06dc\u06e7\u06e5\u06df\u06e5\u06d8\u06d8\u06dc\u06e4\u06e6\u06d8\u06db\u06e5\u06da";
                    continue;
                case 625302919:
                    state = "\u06e0\u06d8\u06e0\u06d7\u06e1\u06db\u06e4\u06e2\u06dc\u06d8\u06dc\u06e4\u06eb\u06ec\u06e7\u06dc\u06db\u06db\u06db\u06e1\u06e5\u06d6\u06d8\u06d9\u06e6\u06d8\u06d9\u06e5\u06d9";
                    continue;
                case 1309872828:
                    state = "\u06e6\u06df\u06d8\u06d8\u06dc\u06e2\u06d6\u06d8\u06e6\u06e8\u06d8\u06df\u06d8\u06d6\u06e8\u06eb\u06e6\u06e7\u06e1\u06d7\u06df\u06da\u06e8";
                    continue;
                case 1536742104:
                    // Passes result first and then the two flags, matching handleServerResult's
                    // parameter order: a non-empty list is built with requestId 4, otherwise a
                    // ConnectResultHandler fetch starts.
                    handleServerResult(manager, result, enabled, retry, callback);
                    state = "\u06ec\u06d8\u06e1\u06d8\u06e0\u06d6\u06e2\u06d6\u06e8\u06d6\u06d8\u06df\u06db\u06eb\u06e2\u06e5\u06eb\u06e0\u06df\u06d7";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Makes the same handleServerResult call as reconnectServer with the same argument order; the
     * two methods differ only in their state strings and XOR constants.
     */
    public final void retryConnection(ServerManager manager, boolean enabled, boolean retry, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String state = "\u06e6\u06e6\u06e7\u06e1\u06e8\u06d8\u06d8\u06dc\u06e4\u06e7\u06e1\u06e7\u06dc\u06d8\u06e4\u06d7\u06e4\u06eb\u06e1\u06ec\u06d6\u06d8\u06d9\u06e6\u06d8\u06e1\u06dc\u06e8";
        while (true) {
            switch (state.hashCode() ^ 0x1b2 ^ 0x2156a093) {
                case -2100894905:
                    return;
                case -1466746819:
                    state = "\u06df\u06da\u06e2\u06ec\u06eb\u06d7\u06e0\u06d9\u06e8\u06d8\u06e7\u06d7\u06e5\u06d8\u06dc\u06da\u06e1\u06d8";
                    continue;
                case -860664876:
                    state = "\u06e6\u06d9\u06e5\u06e4\u06e8\u06d8\u06d9\u06df\u06e6\u06d8\u06d8\u06d6\u06d6\u06d7\u06e4\u06e0\u06e2\u06e4\u06dc\u06d8\u06e5\u06e5\u06e6\u06d8";
                    continue;
                case -435042492:
                    state = "\u06db\u06d8\u06db\u06eb\u06e0\u06df\u06e6\u06d8\u06e2\u06eb\u06e8\u06dc\u06e8\u06e1\u06d6";
                    continue;
                case 733090995:
                    state = "\u06eb\u06dc\u06dc\u06e7\u06eb\u06d9\u06e0\u06e6\u06dc\u06df\u06da\u06d8\u06e7\u06e2\u06e1\u06e2\u06e1\u06ec\u06db\u06e5\u06dc\u06e7\u06e2";
                    continue;
                case 1584652626:
                    state = "\u06d8\u06e6\u06ec\u06db\u06e7\u06db\u06dc\u06dc\u06d8\u06d8\u06eb\u06e1\u06e6\u06db\u06d9\u06e7\u06ec\u06ec\u06e0\u06e5\u06d6\u06dc\u06d8\u06db\u06df\u06da\u06e0\u06db\u06e8\u06d8";
                    continue;
                case 1753326015:
                    // An empty or null result here does not fail at once; handleServerResult
                    // starts a fresh fetch instead.
                    handleServerResult(manager, result, enabled, retry, callback);
                    state = "\u06e6\u06da\u06e8\u06d8\u06e6\u06e0\u06ec\u06e4\u06e6\u06d6\u06d8\u06df\u06df\u06df\u06e6\u06e4\u06e8\u06d8\u06e5\u06db\u06ec\u06e5\u06d8\u06d8\u06d9\u06e8\u06df";
                    continue;
                case 1908870147:
                    state = "\u06eb\u06e6\u06e2\u06d9\u06db\u06d9\u06da\u06da\u06e7\u06e7\u06e1\u06d8\u06eb\u06dc\u06eb";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Takes no second flag; enabled becomes selectServer's isUserSelected, so the test-mode
     * override and the null-list fetch in selectServer both apply.
     */
    public final void notifyServerResult(ServerManager manager, boolean enabled, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        String state = "\u06e6\u06da\u06d8\u06e8\u06e0\u06d6\u06e0\u06d7\u06df\u06df\u06d8\u06d7\u06db\u06e8";
        while (true) {
            switch (state.hashCode() ^ 0x139 ^ 0x1cb63651) {
                case -1759005377:
                    state = "\u06da\u06d8\u06eb\u06e2\u06e5\u06d6\u06ec\u06db\u06da\u06e2\u06e2\u06dc\u06ec\u06e4\u06dc\u06dc\u06e1\u06e5\u06d8\u06e6\u06df\u06e7";
                    continue;
                case -1538870549:
                    state = "\u06e0\u06df\u06e8\u06e0\u06d9\u06ec\u06d9\u06e8\u06e1\u06d8\u06ec\u06e8\u06e8\u06e5\u06e0\u06e0\u06ec\u06da\u06d8\u06d8\u06dc\u06db\u06e0";
                    continue;
                case -735785543:
                    state = "\u06e0\u06ec\u06eb\u06d6\u06e7\u06db\u06d8\u06e2\u06e1\u06e6\u06da\u06db\u06e7\u06da\u06d6\u06da\u06d8\u06d6\u06d8\u06d9\u06e6\u06d6\u06d8";
                    continue;
                case 383391247:
                    return;
                case 1461338722:
                    // The result can still be dropped inside selectServer in test mode, so passing
                    // a full result does not guarantee it is used.
                    selectServer(manager, result, enabled, callback);
                    state = "\u06e8\u06db\u06d9\u06e1\u06d9\u06e5\u06d8\u06d9\u06dc\u06dc\u06d8\u06dc\u06d8\u06d8\u06e7\u06e2";
                    continue;
                case 1620723265:
                    state = "\u06d6\u06d9\u06dc\u06e5\u06e7\u06e7\u06ec\u06ec\u06e2\u06d9\u06d8\u06e8\u06d8\u06e4\u06e6\u06e5\u06e7\u06d9\u06d9\u06d6\u06d6\u06e7\u06d7\u06dc\u06d9\u06df\u06ec";
                    continue;
                case 2123814805:
                    state = "\u06d7\u06d6\u06e7\u06d8\u06e8\u06d6\u06e2\u06db\u06d6\u06d6\u06d8\u06d7\u06eb\u06d8\u06dc\u06ec\u06e4";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Chooses the list source by it.connected: one branch fetches with a ConnectResultHandler, the
     * other reads the default cache with a ReconnectResultHandler. Both handlers carry the same
     * four values.
     */
    public void dispatch(ServerManager it, boolean allowFallbackToDefaultList, boolean recheckAfterConnection, ServerManager.ServerCallback callback) {
        // Flattened state machine: the hash of each state string selects the next step.
        String state = "\u06eb\u06eb\u06e1\u06d8\u06df\u06d6\u06db\u06d8\u06d9\u06e5\u06e1\u06e8\u06e7\u06d8\u06e1\u06d6\u06d8\u06d9\u06e5\u06d8\u06e4\u06e5\u06e6\u06d8";
        outer:
        while (true) {
            switch (state.hashCode() ^ 0x146 ^ 0x6fe357a1) {
                case -1974807695:
                    // A network fetch; this handler type is the same one handleServerResult uses
                    // when no cached list is usable.
                    ServerRepository.fetchServers(new ConnectResultHandler(this, it, allowFallbackToDefaultList, recheckAfterConnection, callback));
                    state = "\u06e1\u06e8\u06e0\u06e4\u06e7\u06e5\u06d9\u06e0\u06d8\u06dc\u06eb\u06db\u06d7\u06d7";
                    continue;
                case -1518917428:
                    state = "\u06e1\u06e5\u06e2\u06e8\u06e1\u06d7\u06d6\u06e7\u06da\u06d6\u06e4\u06e0\u06e1\u06ec\u06ec\u06da\u06e8\u06df";
                    continue;
                case -1394126786:
                    state = "\u06d6\u06dc\u06ec\u06df\u06e7\u06e8\u06db\u06d7\u06e1\u06d8\u06e0\u06e1\u06df\u06d9\u06e6\u06d7\u06df\u06e2\u06d8\u06d8\u06da\u06d9\u06e1";
                    continue;
                case -552132042:
                    // Reads the default cached list instead of fetching. The two flags and the
                    // callback travel inside the handler.
                    ServerRepository.fetchCachedServersDefault(new ReconnectResultHandler(this, it, allowFallbackToDefaultList, recheckAfterConnection, callback));
                    state = "\u06df\u06d9\u06dc\u06d8\u06e5\u06e8\u06d7\u06e5\u06e0\u06da\u06dc\u06e2\u06df\u06d9\u06d9\u06da\u06e7\u06dc\u06e8\u06e5\u06e1\u06e4\u06e1\u06e6\u06d9";
                    continue;
                case 724748355:
                case 987229434:
                    return;
                case 1000260556:
                    state = "\u06dc\u06e2\u06ec\u06e5\u06d6\u06d8\u06d8\u06d6\u06e6\u06e6\u06d6\u06df\u06d6\u06e6\u06db\u06d7\u06df\u06e1\u06e6\u06d8\u06e5\u06e2\u06ec";
                    continue;
                case 1316256128:
                    state = "\u06e0\u06e6\u06e8\u06e8\u06dc\u06d8\u06d8\u06ec\u06d7\u06e6\u06d7\u06d6\u06d6\u06d8\u06e2\u06e0\u06da\u06d6\u06da\u06d7\u06e8\u06df\u06d6\u06d8";
                    continue;
                case 1474541169:
                    {
                        String innerState = "\u06e5\u06e5\u06e7\u06d8\u06e2\u06db\u06d6\u06d8\u06d9\u06eb\u06eb\u06e0\u06dc\u06df\u06e5\u06e6\u06d8\u06db\u06e0\u06e8\u06e4\u06e0\u06e4\u06dc\u06e5\u06da\u06d9\u06dc";
                        while (true) {
                            switch (innerState.hashCode() ^ 0xd08c5e6) {
                                case -705849150:
                                    innerState = "\u06d8\u06e4\u06e8\u06d8\u06e1\u06e6\u06dc\u06d8\u06e5\u06e6\u06e2\u06eb\u06d8\u06e6\u06e0\u06d6\u06e8\u06e1\u06e6\u06dc";
                                    continue;
                                case -131513048:
                                    // connected is read at the moment this state runs;
                                    // runInBackground calls dispatch on an io thread, so the value
                                    // can differ from what it was when runInBackground was called.
                                    innerState = it.connected
                                            ? "\u06d6\u06d9\u06eb\u06ec\u06d6\u06e2\u06e4\u06dc\u06da\u06db\u06ec\u06d9\u06e0\u06e0\u06dc\u06d8\u06e4\u06e7\u06e1\u06e0\u06eb\u06db\u06dc\u06e5\u06e1\u06d8"
                                            : "\u06e4\u06db\u06da\u06d6\u06d8\u06db\u06e0\u06e6\u06e8\u06eb\u06df\u06d8\u06e8\u06df\u06d6\u06e1\u06ec\u06d9\u06ec";
                                    continue;
                                case 159334371:
                                    state = "\u06e1\u06e5\u06dc\u06d8\u06e0\u06d8\u06d8\u06ec\u06da\u06dc\u06d8\u06dc\u06e7\u06d8\u06e2\u06d9\u06e1\u06d8";
                                    continue outer;
                                case 1798479004:
                                    state = "\u06eb\u06db\u06d8\u06eb\u06df\u06d7\u06ec\u06e2\u06e1\u06ec\u06db\u06e4\u06d6\u06e7\u06ec";
                                    continue outer;
                                default:
                                    continue;
                            }
                        }
                    }
                case 1646672161:
                    state = "\u06e5\u06e1\u06df\u06d8\u06d7\u06e6\u06d8\u06e8\u06da\u06e8\u06d8\u06df\u06d6\u06e6\u06e4\u06df\u06d7\u06eb\u06e6\u06db\u06eb\u06e7\u06e6\u06d8\u06da\u06e7\u06e5\u06d8";
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Static bridges for the repository callbacks that have no flattened helper.
     */
    public static void dispatchSecondaryResult(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // No state loop here; the call goes straight through, with primary as enabled and
        // secondary as retry.
        handler.reconnectServer(serverManager, primary, secondary, callback, result);
    }

    /**
     * A fetch that brought no server list ends in onError; fetching again would repeat forever.
     */
    public static void finishResult(ServerResultHandler handler, ServerManager.ServerCallback callback, ServerManager serverManager, boolean primary, FirebaseServerResult result) {
        // Takes callback before serverManager, unlike the other static bridges, so callers must
        // keep this order. An empty but non-null list passes the check and goes on.
        if (result == null || result.haloServers == null) {
            if (callback != null) {
                callback.onError("");
            }
            return;
        }
        // Only the primary flag is passed on; notifyServerResult has no second flag.
        handler.notifyServerResult(serverManager, primary, callback, result);
    }

    public static void refreshResult(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // primary becomes enabled and secondary becomes retry.
        handler.connectToServer(serverManager, primary, secondary, callback, result);
    }

    public static void dispatchPrimaryResult(ServerResultHandler handler, ServerManager serverManager, boolean primary, boolean secondary, ServerManager.ServerCallback callback, FirebaseServerResult result) {
        // primary becomes showConnectingAd and secondary becomes showTestingMsg, which
        // logServerResult receives as its own primary and secondary.
        handler.showServerStatus(serverManager, primary, secondary, callback, result);
    }

    /**
     * Fetches a fresh list; its result goes on to connectToServer.
     */
    public final void scheduleServerLoad(ServerManager manager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        // No list is read here; the handler carries both flags and the callback to wherever the
        // fetch completes.
        ServerRepository.fetchServers(new ServerLoadHandler(this, manager, primary, secondary, callback));
    }

    /**
     * Runs dispatch on the io scheduler.
     */
    public final void runInBackground(ServerManager manager, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        // scheduleDirect returns a Disposable that is not kept, so the queued dispatch cannot be
        // cancelled from here. The lambda captures the parameters by value.
        Schedulers.io().scheduleDirect(() -> dispatch(manager, primary, secondary, callback));
    }

    /**
     * Requests a fresh list, logged under the request type's label; the result goes on to
     * showServerStatus.
     */
    public final void connect(ServerManager manager, int requestId, int requestType, boolean loading, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        // The log tag is ServerManager's simple class name, and the message is the label that
        // getRequestLabel gives for requestType.
        Logger.log(ServerManager.class.getSimpleName(), ServerManager.getRequestLabel(requestType));
        // Counted before the fetch starts, so each request is recorded even if it later fails.
        VpnAnalytics.logApiServerRequest();
        // Only manager, the two flags and callback go into the handler; requestId and requestType
        // do not travel with it.
        ServerRepository.fetchServers(new SwitchResultHandler(this, manager, primary, secondary, callback));
    }

    /**
     * Decrypts and groups the servers of a result that selectServer kept (the bundled list).
     */
    public final void loadFirebaseServers(ServerManager manager, FirebaseServerResult result, boolean isUserSelected, ServerManager.ServerCallback callback) {
        // Relies on selectServer having checked that result.haloServers is non-null; a direct call
        // with a null result would throw NullPointerException. It uses requestId 3 and
        // connectEnabled true, and isUserSelected becomes smartEnabled.
        buildServerTitles(manager, 3, result.haloServers, result.clientKey, isUserSelected, true, callback);
    }

    /**
     * A freshly fetched list: stored in the local cache as it came (credentials still encrypted),
     * then decrypted and grouped. A missing or empty list is an API failure.
     */
    public final void logServerResult(ServerManager manager, FirebaseServerResult result, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        // Null result, null list and empty list are all treated the same way, with failure code 1,
        // and nothing is cached.
        if (result == null || result.haloServers == null || result.haloServers.isEmpty()) {
            handleApiFail(manager, 1, callback);
            return;
        }
        // Logs the list size as received, before null entries are dropped by buildServerTitles.
        VpnAnalytics.logApiServerSuccess(result.haloServers.size());
        // The save happens before buildServerTitles sorts the same list in place and gives its
        // servers new protocol queues; reversing the order would hand the cache the reordered
        // list.
        ServerRepository.saveServerCacheList(ServerRepository.CACHE_KEY, result.clientKey, result.haloServers);
        // Unlike handleServerResult, this path uses requestId 3, which marks the list as freshly
        // fetched rather than cached.
        buildServerTitles(manager, 3, result.haloServers, result.clientKey, primary, true, callback);
    }

    /**
     * A cached list is decrypted and grouped; without a usable one a fresh list is fetched, whose
     * result goes on to applyServerResult.
     */
    public final void handleServerResult(ServerManager manager, FirebaseServerResult result, boolean primary, boolean secondary, ServerManager.ServerCallback callback) {
        // Unlike selectServer, this also treats an empty list as unusable, so an empty cache
        // starts a fetch instead of producing an empty build.
        if (result == null || result.haloServers == null || result.haloServers.isEmpty()) {
            ServerRepository.fetchServers(new ConnectResultHandler(this, manager, primary, secondary, callback));
            return;
        }
        // Recorded only when the cached list is used, never on the fetch path.
        VpnAnalytics.logApiFinalCache();
        // requestId 4 marks a cached list; the cache is not written again here.
        buildServerTitles(manager, 4, result.haloServers, result.clientKey, primary, true, callback);
    }

    /**
     * The list request failed: logged, and reported to callback when there is one.
     */
    public final void handleApiFail(ServerManager manager, int code, ServerManager.ServerCallback callback) {
        // The code is logged as a decimal string, so 0 becomes "0"; the same string goes to
        // onError.
        VpnAnalytics.logApiServerFail(String.valueOf(code));
        if (callback != null) {
            // A null callback leaves the failure in analytics only, with no notification.
            callback.onError(String.valueOf(code));
        }
    }
}
