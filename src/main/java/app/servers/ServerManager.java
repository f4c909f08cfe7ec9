package app.servers;

import android.content.Context;
import app.util.ProtocolSelector;
import account.Subscription;
import com.fenrivel.halovpnpro.ui.model.ConnectResult;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ServerManager {

    public static ServerManager instance;
    public long baseElapsed = 0L;
    public int attemptCount = 1;
    public long connectTime;
    public long endTime;
    public long lastPingTime;

    public Subscription callback;
    public final FileUtils cachedata = new FileUtils();
    public final ServerResultHandler connectionManager = new ServerResultHandler();
    public final ServerSession counter = new ServerSession();
    public final ConnectionStats protocolHelper = new ConnectionStats();
    public Context context;

    public AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean active2 = new AtomicBoolean(true);
    public AtomicLong lastTimestamp = new AtomicLong(0L);
    public HashSet allowedPackages = new HashSet();
    public HashSet blockedServers = new HashSet();
    public String statusText = "";
    public List items = new ArrayList();
    public Map cache = new LinkedHashMap();

    public HaloServer selectedServer = null;
    public HaloServerTitle selectedTitle = null;
    public Boolean flag = null;
    public int retryCount = 0;
    public int connectType = 0;
    public int maxAttempts = 3;
    public boolean loading = false;
    public int apiFailCount = 0;
    public boolean apiToFail = false;
    public boolean notificationsEnabled = true;
    public boolean autoConnectEnabled = true;
    public boolean ipv6Enabled = true;
    public boolean allowReconnect = true;
    public boolean active = true;
    public boolean bypassLanEnabled = true;
    public String key = "";
    public ConnectResult connectResult;
    public HaloServerTitle pendingTitle = null;
    public int attemptCount2 = 1;
    public final AtomicBoolean sessionCount2 = new AtomicBoolean(false);

    /**
     * Check if a server has been blacklisted
     */
    public static boolean isServerBlacklisted(HaloServer server) {
        // Entries in this set are address and protocol pairs built by joinWithHash, so blocking is
        // per protocol rather than per server.
        HashSet blocked = getInstance().blockedServers;
        String serverAddr = getServerAddress(server);

        // The server is blacklisted when all supported protocols are blocked.
        if (server != null && server.supportedProtocolQueue != null
                && !server.supportedProtocolQueue.isEmpty()) {
            Iterator protos = server.supportedProtocolQueue.iterator();
            while (protos.hasNext()) {
                // One protocol missing from the blocked set keeps the server usable, so the loop
                // stops at the first such protocol.
                if (!blocked.contains(joinWithHash(serverAddr, (String) protos.next()))) {
                    return false;
                }
            }
            // Reached only after every queued protocol was found blocked.
            return true;
        }
        // Without a protocol list only the primary protocol is checked.
        String protocol = ProtocolSelector.primaryProtocol(server);
        // A null server or an empty protocol queue also ends here, so the answer rests on the
        // primary protocol alone.
        return blocked.contains(joinWithHash(serverAddr, protocol));
    }

    /**
     * Works on the instance passed in, which need not be the one getInstance returns.
     */
    public static void updateStatus(ServerManager instance, Integer data) {
        instance.refreshTitles(data);
    }

}
