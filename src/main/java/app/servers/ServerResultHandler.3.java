package app.servers;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import app.util.ProtocolSelector;
import app.util.VpnAnalytics;

public class ServerResultHandler {

    public void buildServerTitles(ServerManager manager, int requestId, List<HaloServer> haloServers, String encryptionKey, boolean smartEnabled, boolean connectEnabled, ServerManager.ServerCallback callback) {
        // Taken before sorting and decryption, so the time passed to restoreState marks when the
        // results arrived.
        long autoResetTime = System.currentTimeMillis();
        VpnAnalytics.logApiDataFinish(requestId);

        // highest combined connections and VPS weight first
        Collections.sort(haloServers, new Comparator() {
            public int compareByWeight(HaloServer h1, HaloServer h2) {
                int v1 = h1.vpsWeight;
                int v2 = h1.connectionsWeight;
                return h2.connectionsWeight + h2.vpsWeight - (v1 + v2);
            }

            @Override
            public int compare(Object param1Object1, Object param1Object2) {
                return compareByWeight((HaloServer) param1Object1, (HaloServer) param1Object2);
            }
        });

        List<HaloServer> loadedServers = new ArrayList<>();
        Map<String, HaloServerTitle> map = new LinkedHashMap<>();

        HaloServerTitle smart = new HaloServerTitle();
        smart.connectType = 0;
        smart.haloServers = new ArrayList<>();
        smart.usefulHaloServers = new ArrayList<>();
        // Inserted first so it stays first in the LinkedHashMap. It cannot collide with a group
        // key, since those always contain "-".
        map.put("smart", smart);

        Iterator<HaloServer> iter = haloServers.iterator();
        while (iter.hasNext()) {
            HaloServer current = (HaloServer) iter.next();
            // Null entries are dropped from both the loaded list and the groups.
            if (current == null) {
                continue;
            }
            if (connectEnabled) {
                ServerManager.decryptServer(current, encryptionKey);
            }

            List protos = ProtocolSelector.getProtocolQueue(current);
            List queue = protos;
            // The queue is never left null or empty, and the index restarts at 0.
            if (protos == null || protos.isEmpty()) {
                // no protocol list: fall back to the server's primary protocol
                List servers = new ArrayList<>();
                servers.add(ProtocolSelector.primaryProtocol(current));
                queue = servers;
            }
            current.supportedProtocolQueue = queue;
            current.currentProtocolIndex = 0;
            loadedServers.add(current);

            StringBuilder sb = new StringBuilder();
            sb.append(current.serverType);
            sb.append("-");
            sb.append(current.serverCity);
            // For example, type 1 in "Paris" gives "1-Paris". The first, heaviest server in a
            // group supplies its country fields.
            String key = sb.toString();

            HaloServerTitle existing = (HaloServerTitle) map.get(key);
            HaloServerTitle target;
            if (existing == null) {
                HaloServerTitle title = new HaloServerTitle();
                title.serverCountry = current.serverCountry;
                title.serverCountryCode = current.serverCountryCode;
                title.serverCity = current.serverCity;
                title.serverType = current.serverType;
                title.haloServers = new ArrayList<>();
                title.usefulHaloServers = new ArrayList<>();
                map.put(key, title);
                target = title;
            } else {
                target = existing;
            }

            List<HaloServer> dest = target.haloServers;
            if (dest != null) {
                dest.add(current);
            }
        }

        manager.restoreState(requestId, loadedServers, map, autoResetTime);
        if (callback != null) {
            callback.onServersLoaded(loadedServers);
        }
    }
}
