/*
 * Narrows server lists to servers the device can use, based on ProtocolSupport.allProtocols and
 * its supported set. filterServers returns the input list itself when no protocol is unsupported.
 * Otherwise it builds a new list that keeps each server whose resolved protocols share at least
 * one entry with the supported set.
 */
package app.util;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.protocol.ProtocolSupport;

public abstract class ProtocolFilter {

    public static List<HaloServer> filterServers(List<HaloServer> serverList) {
        if (serverList == null || serverList.isEmpty()) return serverList;
        if (!needsFiltering()) return serverList;

        Set<String> allowed = ProtocolSupport.getSupported();
        List<HaloServer> filtered = new ArrayList<>();
        for (HaloServer s : serverList) {
            if (supportsAnyProtocol(s, allowed)) {
                filtered.add(s);
            }
        }
        return filtered;
    }

    /**
     * True only when some protocol in allProtocols is missing from the supported set; missing data
     * counts as no filtering.
     */
    public static boolean needsFiltering() {
        List<String> sort = ProtocolSupport.allProtocols;
        Set<String> allowed = ProtocolSupport.getSupported();
        if (sort == null || sort.isEmpty() || allowed == null) return false;
        return !allowed.containsAll(sort);
    }

    /**
     * Keeps allProtocols order, e.g. order [tls, ws, grpc] with supported {grpc, ws} gives "ws,
     * grpc"; "(none)" when nothing matches.
     */
    public static String describeSupported() {
        List<String> sort = ProtocolSupport.allProtocols;
        Set<String> allowed = ProtocolSupport.getSupported();
        if (sort == null || sort.isEmpty() || allowed == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : sort) {
            if (allowed.contains(s)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(s);
            }
        }
        return sb.length() > 0 ? sb.toString() : "(none)";
    }

    public static boolean supportsAnyProtocol(HaloServer server, Set<String> allowed) {
        if (server == null || allowed == null || allowed.isEmpty()) return false;
        // Uses fixed-order resolution, so the result does not depend on country or remote sort
        // settings.
        List<String> protocols = ProtocolSelector.resolveProtocol(server);
        if (protocols == null || protocols.isEmpty()) return false;
        for (String p : protocols) {
            if (allowed.contains(p)) return true;
        }
        return false;
    }
}
