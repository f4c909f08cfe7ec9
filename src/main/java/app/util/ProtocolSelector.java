/*
 * Works out which transport protocols a server offers, and in what order. Each resolver tries
 * three sources in turn. When serverCfDomain is set, it takes every protocol with a positive port,
 * with xhttp and ws also needing a path. For a ws server without that domain, it takes the
 * path-based xhttp, ws and grpc entries sorted by port. Otherwise it takes the core protocols that
 * need only a port. The first non-empty result wins, and "old" is returned when nothing applies.
 * resolveProtocols orders by a remote, country-dependent sort string, while resolveProtocolsAlt
 * uses HYSTERIA_FIRST_ORDER only.
 */
package app.util;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.protocol.ProtocolSupport;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.remote.RemoteConfigLoader;

public abstract class ProtocolSelector {

    /**
     * Fixed orders used when no remote sort applies, with TLS_FIRST_ORDER for restricted
     * countries. filterPresent also uses them as a whitelist, so a protocol absent here is
     * dropped.
     */
    public static final String[] TLS_FIRST_ORDER = {"tls", "reality", "ws", "xhttp", "grpc", "hysteria2", "ik2"};
    public static final String[] HYSTERIA_FIRST_ORDER = {"hysteria2", "ik2", "tls", "reality", "ws", "xhttp", "grpc"};

    /**
     * Pairs a protocol name with its port so collectPortedProtocols can sort by port.
     */
    public static class ProtocolPort {
        public final String protocol;
        public final int port;

        public ProtocolPort(String protocol, int port) {
            this.protocol = protocol;
            this.port = port;
        }
    }

    public static void addPortProtocol(List<ProtocolPort> list, String key, int port, String path) {
        // Blank includes null and the text "null", following StringUtils.isBlank.
        if (port > 0 && !StringUtils.isBlank(path)) list.add(new ProtocolPort(key, port));
    }

    /**
     * These four protocols need only a positive port, with no path.
     */
    public static void addCoreProtocols(Set<String> set, HaloServer server) {
        if (server.serverPortHy2 > 0) set.add("hysteria2");
        if (server.serverPortReality > 0) set.add("reality");
        if (server.serverPortTls > 0) set.add("tls");
        if (server.serverPortIk > 0) set.add("ik2");
    }

    public static void addExtraProtocols(Set<String> set, HaloServer server) {
        if (server.serverPortXhttp > 0 && !StringUtils.isBlank(server.serverPathXhttp))
            set.add("xhttp");
        if (server.serverPortWs > 0 && !StringUtils.isBlank(server.rayPath)) set.add("ws");
    }

    public static List<String> resolveProtocols(HaloServer server) {
        List<String> list = new ArrayList<>();
        if (server == null) {
            list.add("old");
            return list;
        }

        if (!StringUtils.isBlank(server.serverCfDomain)) {
            Set<String> set = new HashSet<>();
            addCoreProtocols(set, server);
            addExtraProtocols(set, server);
            list.addAll(orderByPreference(set));
            if (!list.isEmpty()) return list;
        }

        // Reached only when serverCfDomain is blank or gave no protocols, since isCloudflareWs
        // also requires a blank domain.
        if (isCloudflareWs(server)) {
            list.addAll(collectPortedProtocols(server));
            if (!list.isEmpty()) return list;
        }

        Set<String> set = new HashSet<>();
        addCoreProtocols(set, server);
        list.addAll(orderByPreference(set));
        // Guarantees a non-empty result.
        if (list.isEmpty()) list.add("old");

        return list;
    }

    /**
     * Fixed-order resolution used by ProtocolFilter.
     */
    public static List<String> resolveProtocol(HaloServer server) {
        return resolveProtocolsAlt(server);
    }

    public static List<String> resolveProtocolsAlt(HaloServer server) {
        List<String> list = new ArrayList<>();
        if (server == null) {
            list.add("old");
            return list;
        }

        if (!StringUtils.isBlank(server.serverCfDomain)) {
            Set<String> set = new HashSet<>();
            addCoreProtocols(set, server);
            addExtraProtocols(set, server);
            list.addAll(orderByFallback(set));
            if (!list.isEmpty()) return list;
        }

        if (isCloudflareWs(server)) {
            list.addAll(collectPortedProtocols(server));
            if (!list.isEmpty()) return list;
        }

        Set<String> set = new HashSet<>();
        addCoreProtocols(set, server);
        if (set.isEmpty()) set.add("old");
        list.addAll(orderByFallback(set));
        // The "old" entry added to the set above is not in HYSTERIA_FIRST_ORDER, so it is filtered
        // out; this check is what puts "old" into the result.
        if (list.isEmpty()) list.add("old");

        return list;
    }

    public static List<String> orderByPreference(Set<String> protocols) {
        // Restricted means the resolved country code is in AdConfig's VL cache country list. This
        // choice picks both the remote sort string and the fixed fallback.
        boolean restricted = AdConfig.getInstance().getVlCacheCountries()
                .contains(ServerManager.getInstance().resolveCountryCode());
        String sort = restricted ? RemoteConfigLoader.getRestrictedSort() : RemoteConfigLoader.getNormalSort();
        String[] fixed = restricted ? TLS_FIRST_ORDER : HYSTERIA_FIRST_ORDER;
        return orderByPrefix(protocols, sort, fixed);
    }

    public static List<String> orderByPrefix(Set<String> protocols, String sort, String[] fixed) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(sort)) {
            list.addAll(filterPresent(protocols, fixed));
            return list;
        }
        for (int i = 0; i < sort.length(); i++) {
            String c = String.valueOf(sort.charAt(i));
            for (String proto : protocols) {
                // Each sort character pulls in every protocol that starts with it. For example,
                // sort "th" with {ws, tls, hysteria2} gives [tls, hysteria2], and ws is left out.
                // The contains check stops a repeated character from adding a name twice.
                if (proto.startsWith(c) && !list.contains(proto)) {
                    list.add(proto);
                }
            }
        }
        // When no character matched anything, e.g. sort "z", the fixed order is used instead.
        if (list.isEmpty()) {
            list.addAll(filterPresent(protocols, fixed));
        }
        return list;
    }

    public static List<String> collectPortedProtocols(HaloServer server) {
        List<ProtocolPort> list = new ArrayList<>();
        addPortProtocol(list, "xhttp", server.serverPortXhttp, server.serverPathXhttp);
        addPortProtocol(list, "ws", wsPort(server), server.rayPath);
        addPortProtocol(list, "grpc", server.serverPortGrpc, server.serverPathGrpc);

        // Sorts by ascending port, e.g. xhttp 8443, ws 80 and grpc 2053 give [ws, grpc, xhttp].
        // List.sort is stable, so equal ports keep the xhttp, ws, grpc order.
        list.sort((a, b) -> a.port - b.port);

        List<String> result = new ArrayList<>();
        for (ProtocolPort p : list) result.add(p.protocol);
        return result;
    }

    public static List<String> orderByFallback(Set<String> protocols) {
        return filterPresent(protocols, HYSTERIA_FIRST_ORDER);
    }

    /**
     * The result follows the array's order, not the set's, and set entries absent from the array
     * are dropped.
     */
    public static List<String> filterPresent(Set<String> protocols, String[] fixed) {
        List<String> list = new ArrayList<>();
        for (String proto : fixed) {
            if (protocols.contains(proto)) list.add(proto);
        }
        return list;
    }

    /**
     * First entry of the supported, preference-ordered list, or "old" when filtering leaves
     * nothing.
     */
    public static String primaryProtocol(HaloServer server) {
        List<String> list = toDisplayList(server);
        return list == null || list.isEmpty() ? "old" : list.get(0);
    }

    public static List<String> toDisplayList(HaloServer server) {
        List<String> raw = resolveProtocols(server);
        return ProtocolSupport.filterSupported(raw);
    }

    public static boolean isCloudflareWs(HaloServer server) {
        return "ws".equals(server.rayNet) && StringUtils.isBlank(server.serverCfDomain);
    }

    /**
     * For a ws server without a CF domain, the main serverPort carries ws. Otherwise serverPortWs
     * is used, with non-positive values returned as 0 so addPortProtocol skips them.
     */
    public static int wsPort(HaloServer server) {
        if ("ws".equals(server.rayNet) && StringUtils.isBlank(server.serverCfDomain)) {
            return server.serverPort;
        }
        return server.serverPortWs > 0 ? server.serverPortWs : 0;
    }

}
