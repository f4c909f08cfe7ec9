package app.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The transport protocols this build can run: the V2Ray core's (tls, reality, ws, xhttp, grpc,
 * hysteria2), strongSwan's IKEv2 (ik2) and the legacy "old" connection.
 */
public abstract class ProtocolSupport {

    /**
     * Every protocol name a server list may carry, in display order.
     */
    public static List<String> allProtocols = Arrays.asList("tls", "reality", "ws", "xhttp", "grpc", "hysteria2", "ik2");

    public static Set<String> getSupported() {
        Set<String> supported = new HashSet<>(allProtocols);
        supported.add("old");
        return supported;
    }

    /**
     * The supported names of the list, in the list's order; null gives an empty list.
     */
    public static List<String> filterSupported(List<String> protocols) {
        List<String> result = new ArrayList<>();
        if (protocols == null) {
            return result;
        }
        Set<String> supported = getSupported();
        for (String protocol : protocols) {
            if (supported.contains(protocol)) {
                result.add(protocol);
            }
        }
        return result;
    }
}
