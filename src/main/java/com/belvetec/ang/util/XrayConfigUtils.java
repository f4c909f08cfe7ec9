/*
 * Builds the outbound section of an Xray configuration for one server entry. setOutboundConfig
 * picks the transport from the requested protocol, or in legacy mode from the server's own fields.
 * It then resolves port, user id, path, flow and address, records protocol and port in the session
 * state, and hands a shared settings object to one of the per-transport builders. Each builder
 * assembles TLS or Reality, mux, socket options and transport settings into an outbound tagged
 * proxy, and freedom and blackhole outbounds are appended after it.
 */
package com.belvetec.ang.util;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.belvetec.ang.dto.V2rayConfig;

import java.util.ArrayList;
import java.util.List;

import app.servers.SessionState;

import app.util.StringUtils;

/**
 * Stateless helpers: every member is static, and setOutboundConfig is the only public entry point.
 */
public class XrayConfigUtils {
    /**
     * Outbound tagged block using the blackhole protocol, with its response type set to http;
     * setOutboundConfig always places it last.
     */
    private static V2rayConfig.OutboundBean createBlockOutbound() {
        V2rayConfig.OutboundBean.OutSettingsBean settings = new V2rayConfig.OutboundBean.OutSettingsBean();
        settings.setResponse(new V2rayConfig.OutboundBean.OutSettingsBean.Response("http"));
        return new V2rayConfig.OutboundBean("block", "blackhole", settings, null, null, null, null);
    }

    /**
     * Outbound tagged direct using the freedom protocol, which resolves domains itself with the
     * UseIP strategy.
     */
    private static V2rayConfig.OutboundBean createDirectOutbound() {
        V2rayConfig.OutboundBean.OutSettingsBean settings = new V2rayConfig.OutboundBean.OutSettingsBean();
        settings.setDomainStrategy("UseIP");
        return new V2rayConfig.OutboundBean("direct", "freedom", settings, null, null, null, null);
    }

    /**
     * Builds a VLESS over gRPC outbound with TLS. The server address, port and user come only from
     * the settings argument; the port, id and flow parameters are not read here. Mux is always
     * off, while gRPC multi-mode is on whenever rayMuxCount is above zero, so rayMuxCount 4 gives
     * multiMode true with mux disabled.
     */
    private static V2rayConfig.OutboundBean createGrpcOutbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String sni, int port, String id, String flow, String path) {
        boolean isMultiMode = s.rayMuxCount > 0;

        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(false, -1, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.GrpcSettingsBean grpcSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.GrpcSettingsBean();
        // The service name is an empty string rather than null when no path was resolved.
        grpcSettings.setServiceName(path != null ? path : "");
        grpcSettings.setMultiMode(isMultiMode);

        List<String> alpn = new ArrayList<>();
        alpn.add("h2");
        // ALPN is h2 only, and the server name is the sni argument, which setOutboundConfig passes
        // as the CDN-rewritten domain.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, sni, alpn, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);

        // These socket options recur in every proxy builder: UseIP resolution, and Happy Eyeballs
        // with interleave 2, up to 4 concurrent attempts, IPv4 first and 250 ms between attempts.
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballs.setInterleave(2);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);

        // The positional arguments set network grpc and security tls and fill the TLS, gRPC and
        // sockopt slots; every other transport slot stays null.
        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("grpc", "tls", null, null, null, null, null, null, tlsSettings, null, null, grpcSettings, null, null, null, sockopt);

        return new V2rayConfig.OutboundBean("proxy", "vless", settings, streamSettings, null, null, mux);
    }

    /**
     * Builds a Hysteria 2 outbound. Unlike the VLESS builders, it does not use the vnext settings
     * passed in. It clears their vnext and puts address, port and version 2 into a fresh settings
     * object, which becomes the outbound's settings. Mux follows rayMuxCount, so 0 gives a
     * disabled mux with a count of 0.
     */
    private static V2rayConfig.OutboundBean createHy2Outbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String address, String sni, int port, String pass) {
        int version = 2;
        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(s.rayMuxCount > 0, s.rayMuxCount, null, null);

        settings.setVnext(null);
        V2rayConfig.OutboundBean.OutSettingsBean hy2Settings = new V2rayConfig.OutboundBean.OutSettingsBean();
        hy2Settings.setAddress(address);
        hy2Settings.setPort(port);
        hy2Settings.setVersion(version);

        // The password is the pass argument, which holds the user id that setOutboundConfig
        // resolved.
        V2rayConfig.OutboundBean.StreamSettingsBean.HysteriaSettingsBean hy2 = new V2rayConfig.OutboundBean.StreamSettingsBean.HysteriaSettingsBean(version, pass, "", "", null);

        List<String> alpn = new ArrayList<>();
        alpn.add("h3");
        // ALPN is h3 only, and the server name is the sni argument, which setOutboundConfig passes
        // as the server's plain domain.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, sni, alpn, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);

        String finalMaskPass = s.decryptPasswordObfs;
        V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean finalMask = null;
        if (StringUtils.isNotBlank(finalMaskPass)) {
            V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean udpMask = new V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean(
                    "salamander",
                    new V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean.UdpMasksSettingsBean(finalMaskPass));
            List<V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean> udp = new ArrayList<>();
            udp.add(udpMask);
            finalMask = new V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean(new V2rayConfig.OutboundBean.StreamSettingsBean.FinalMaskBean.QuicParamsBean(), udp);
        }

        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        // Interleave takes version, which is 2, so these socket options match those of the other
        // builders.
        happyEyeballs.setInterleave(version);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);


        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("hysteria", "tls", null, null, null, null, null, null, tlsSettings, null, null, null, hy2, finalMask, null, sockopt);

        // The protocol is hysteria, and the outbound's settings is hy2Settings rather than the
        // settings argument.
        return new V2rayConfig.OutboundBean("proxy", "hysteria", hy2Settings, streamSettings, null, null, mux);
    }

    /**
     * Builds VLESS over raw TCP with Reality security. The address and id parameters are not read;
     * the endpoint and user come from the settings argument.
     */
    private static V2rayConfig.OutboundBean createRealityOutbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String address, String domain, String sni, int port, String id, String flow) {
        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(s.rayMuxCount > 0, s.rayMuxCount, null, null);

        // With the caller's values this always yields sni itself. sni already falls back to
        // serverDomain, and domain holds that same serverDomain.
        String realitySni = StringUtils.isNotBlank(sni) ? sni : domain;

        V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean tcpSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean();
        // Header type none means the TCP stream carries no HTTP header camouflage.
        tcpSettings.setHeader(new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null));

        List<String> alpn = new ArrayList<>();
        alpn.add("h2");
        alpn.add("http/1.1");

        String shortId = s.decryptShortId;
        String rayPubkey = s.rayPubkey;
        // Reality uses browser fingerprint chrome, the server's public key rayPubkey and the short
        // id decryptShortId, with ALPN h2 then http/1.1.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, realitySni, alpn, null, null, null, null, "chrome", null, null, null, null, null, false, rayPubkey, shortId, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballs.setInterleave(2);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);


        // Here tlsSettings goes in the eleventh position, not the ninth that the TLS builders use;
        // the network is tcp and the security is reality.
        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("tcp", "reality", tcpSettings, null, null, null, null, null, null, null, tlsSettings, null, null, null, null, sockopt);

        return new V2rayConfig.OutboundBean("proxy", "vless", settings, streamSettings, null, null, mux);
    }

    /**
     * Builds VLESS over raw TCP with TLS. The TLS server name is host, which the caller passes as
     * finalDomain; since tls is not a CDN transport, that is the server domain. The sni, address,
     * port and id parameters are not read.
     */
    private static V2rayConfig.OutboundBean createTlsOutbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String address, String host, String sni, int port, String id, String flow) {
        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(s.rayMuxCount > 0, s.rayMuxCount, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean tcpSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean();
        tcpSettings.setHeader(new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null));

        List<String> alpn = new ArrayList<>();
        alpn.add("h2");
        alpn.add("http/1.1");
        // ALPN offers h2 then http/1.1, and no browser fingerprint is set, unlike in the Reality
        // builder.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, host, alpn, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballs.setInterleave(2);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);


        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("tcp", "tls", tcpSettings, null, null, null, null, null, tlsSettings, null, null, null, null, null, null, sockopt);

        return new V2rayConfig.OutboundBean("proxy", "vless", settings, streamSettings, null, null, mux);
    }

    /**
     * Builds VLESS over WebSocket with TLS. The address argument becomes the Host header and
     * domain the TLS server name. The caller passes finalDomain for both, so after the CDN rewrite
     * they name the same host, and mux follows rayMuxCount.
     */
    private static V2rayConfig.OutboundBean createWsOutbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String address, String domain, int port, String id, String flow, String path) {
        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(s.rayMuxCount > 0, s.rayMuxCount, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean wsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean();
        // path may be null here; unlike the gRPC and xhttp builders, this one does not replace it
        // with an empty string.
        wsSettings.setPath(path);
        wsSettings.setHeaders(new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean.HeadersBean(address));

        List<String> alpn = new ArrayList<>();
        // ALPN is http/1.1 only, as a WebSocket upgrade runs over HTTP/1.1.
        alpn.add("http/1.1");
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpn, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballs.setInterleave(2);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);


        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("ws", "tls", null, null, wsSettings, null, null, null, tlsSettings, null, null, null, null, null, null, sockopt);

        return new V2rayConfig.OutboundBean("proxy", "vless", settings, streamSettings, null, null, mux);
    }

    /**
     * Builds VLESS over xhttp with TLS in packet-up mode, with mux always off. Host comes from
     * address and the TLS server name from domain, and the caller passes finalDomain for both.
     */
    private static V2rayConfig.OutboundBean createXhttpOutbound(V2rayConfig.OutboundBean.OutSettingsBean settings, HaloServer s, String address, String domain, int port, String id, String flow, String path) {
        V2rayConfig.OutboundBean.MuxBean mux = new V2rayConfig.OutboundBean.MuxBean(false, -1, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.XhttpSettingsBean xhttpSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.XhttpSettingsBean();
        // A null path becomes an empty string.
        xhttpSettings.setPath(path != null ? path : "");
        xhttpSettings.setHost(address);
        xhttpSettings.setMode("packet-up");

        List<String> alpn = new ArrayList<>();
        alpn.add("h2");
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettings = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpn, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);

        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockopt = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockopt.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballs = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballs.setInterleave(2);
        happyEyeballs.setMaxConcurrentTry(4);
        happyEyeballs.setPrioritizeIPv6(false);
        happyEyeballs.setTryDelayMs(250);
        sockopt.setHappyEyeballs(happyEyeballs);


        V2rayConfig.OutboundBean.StreamSettingsBean streamSettings = new V2rayConfig.OutboundBean.StreamSettingsBean("xhttp", "tls", null, null, null, null, xhttpSettings, null, tlsSettings, null, null, null, null, null, null, sockopt);

        return new V2rayConfig.OutboundBean("proxy", "vless", settings, streamSettings, null, null, mux);
    }

    /**
     * Picks the WebSocket port from the server's own rayNet, not the requested protocol. A ws
     * server without a CDN domain is reached on its main port, so serverPort 443 gives 443.
     * Otherwise a positive serverPortWs is used, and 0 signals that there is no usable ws port.
     */
    private static int getWsPort(HaloServer s) {
        if ("ws".equals(s.rayNet) && StringUtils.isBlank(s.serverCfDomain)) {
            return s.serverPort;
        } else if (s.serverPortWs > 0) {
            return s.serverPortWs;
        } else {
            return 0;
        }
    }

    /**
     * These three transports get their address and server name replaced by the CDN domain in
     * setOutboundConfig.
     */
    private static boolean isCdnProtocol(String rayNet) {
        return "ws".equals(rayNet) || "grpc".equals(rayNet) || "xhttp".equals(rayNet);
    }

    /**
     * Fills v2rayConfig in place and returns the transport actually chosen: hysteria2, tls,
     * reality, ws, grpc or xhttp, or from legacy mode ik2 or an empty string. For an unrecognised
     * protocol the argument itself is returned. The value old hands the choice of transport to the
     * server's own fields.
     */
    public static String setOutboundConfig(HaloServer s, String protocol, V2rayConfig v2rayConfig) {
        String rayNet = protocol;
        // The log level is error, raised to warning on test devices.
        v2rayConfig.getLog().setLoglevel("error");
        if (SwanApplication.testDeviceMode) {
            v2rayConfig.getLog().setLoglevel("warning");
        }
        v2rayConfig.setRemarks(s.getShowName());

        // rayUseIp equal to 1 dials the raw IP; any other value uses the domain. The CDN rewrite
        // below may replace this address.
        String address = s.rayUseIp == 1 ? s.serverIp : s.serverDomain;
        String domain = s.serverDomain;

        String sni = s.serverSni;
        // A blank SNI falls back to the server domain.
        if (StringUtils.isBlank(sni)) {
            sni = s.serverDomain;
        }

        String path = s.rayPath;
        String flow = s.serverFlow;
        String id;

        int port;
        // hysteria2, tls and reality each have a dedicated port and use the Xray password. flow
        // stays serverFlow on these paths, while the ws, grpc and xhttp branches clear it.
        if ("hysteria2".equals(protocol)) {
            port = s.serverPortHy2;
            id = s.decryptPasswordXray;
        } else if ("tls".equals(protocol)) {
            port = s.serverPortTls;
            id = s.decryptPasswordXray;
        } else if ("reality".equals(protocol)) {
            port = s.serverPortReality;
            id = s.decryptPasswordXray;
        } else {
            if ("ws".equals(protocol)) {
                port = getWsPort(s);
                // The Xray password is preferred; when it is blank, the general password is used,
                // so a ws server without a separate Xray password still gets an id.
                if (!StringUtils.isBlank(s.decryptPasswordXray))
                    id = s.decryptPasswordXray;
                else id = s.decryptPassword;
                flow = null;

            } else if ("grpc".equals(protocol)) {
                port = s.serverPortGrpc;
                id = s.decryptPasswordXray;
                // A null gRPC path becomes an empty string; the xhttp branch below does the same
                // with its path.
                path = s.serverPathGrpc != null ? s.serverPathGrpc : "";
                flow = null;

            } else if ("xhttp".equals(protocol)) {
                port = s.serverPortXhttp;
                id = s.decryptPasswordXray;
                path = s.serverPathXhttp != null ? s.serverPathXhttp : "";
                flow = null;

            } else if ("old".equals(protocol)) {
                // Legacy mode: the transport is derived from the server's network and protocol
                rayNet = "";
                // Legacy mode starts from the main port and the general password. The tls, reality
                // and hysteria2 outcomes below keep these values, not the dedicated ports used
                // when those protocols are requested directly.
                port = s.serverPort;
                id = s.decryptPassword;

                int wsPortOld = getWsPort(s);
                // CDN transports are tried first. Each needs VL-X or VL-R, the server's rayNet
                // naming that transport, and a positive port. For example, VL-R with rayNet ws, a
                // CDN domain and serverPortWs 8080 gives ws on 8080.
                if (wsPortOld > 0 && "ws".equals(s.rayNet) &&
                        ("VL-X".equals(s.serverProtocol) || "VL-R".equals(s.serverProtocol))) {
                    port = wsPortOld;
                    id = !StringUtils.isBlank(s.decryptPasswordXray) ? s.decryptPasswordXray : s.decryptPassword;
                    rayNet = "ws";
                    flow = null;

                } else if (s.serverPortGrpc > 0 && "grpc".equals(s.rayNet) &&
                        ("VL-X".equals(s.serverProtocol) || "VL-R".equals(s.serverProtocol))) {
                    port = s.serverPortGrpc;
                    id = s.decryptPasswordXray;
                    path = s.serverPathGrpc != null ? s.serverPathGrpc : "";
                    rayNet = "grpc";
                    flow = null;

                } else if (s.serverPortXhttp > 0 && "xhttp".equals(s.rayNet) &&
                        ("VL-X".equals(s.serverProtocol) || "VL-R".equals(s.serverProtocol))) {
                    port = s.serverPortXhttp;
                    id = s.decryptPasswordXray;
                    path = s.serverPathXhttp != null ? s.serverPathXhttp : "";
                    rayNet = "xhttp";
                    flow = null;

                } else if ("IKEv1/IKEv2".equals(s.serverProtocol) || "IK2".equals(s.serverProtocol)) {
                    rayNet = "ik2";

                } else if ("VL".equals(s.serverProtocol) || "VL-X".equals(s.serverProtocol)) {
                    String security = s.raySslSecurity;
                    if (StringUtils.isNotBlank(security)) {
                        // result unused: xtls is treated like tls
                        "xtls".equals(security);
                    }
                    rayNet = "tls";

                } else if ("VL-R".equals(s.serverProtocol)) {
                    // VL-R picks tls or reality from raySslSecurity; any other value, or a blank
                    // one, leaves rayNet empty. For example, VL-R with rayNet tcp and security
                    // reality gives reality with serverPort and decryptPassword.
                    String security = s.raySslSecurity;
                    if (StringUtils.isNotBlank(security)) {
                        if (security.equals("tls")) {
                            rayNet = "tls";
                        } else if (security.equals("reality")) {
                            rayNet = "reality";
                        }
                    }

                } else if ("SX-H2".equals(s.serverProtocol)) {
                    // SX-H2 maps to hysteria2 on the main port with the general password.
                    rayNet = "hysteria2";
                }

            } else {
                // For an unrecognised protocol, port is 0 and id is empty, and rayNet remains the
                // protocol string.
                port = 0;
                id = "";
            }
        }

        // This records the resolved protocol and port before the CDN rewrite below. It is 0 for an
        // unrecognised protocol, or for ws without a usable port.
        SessionState.getInstance().protocol = rayNet;
        SessionState.getInstance().port = port;

        String finalAddress = address;
        String finalDomain = domain;

        // For ws, grpc and xhttp, the address becomes the CDN domain if set, else the server
        // domain, and the TLS server name follows it. If both are blank, the earlier address is
        // kept and finalDomain stays serverDomain. For example, rayUseIp 1 with a CDN domain dials
        // the CDN domain, not the IP.
        if (isCdnProtocol(rayNet)) {
            String cfDomain = s.serverCfDomain;
            if (StringUtils.isNotBlank(cfDomain)) {
                finalAddress = cfDomain;
            } else {
                finalAddress = s.serverDomain;
            }
            if (StringUtils.isNotBlank(finalAddress)) {
                finalDomain = finalAddress;
            } else {
                finalAddress = address;
            }
        }

        // The single user carries the resolved id and flow; for ws, grpc and xhttp, flow is null.
        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean user = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(id, null, null, 8, "none", flow);
        ArrayList<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean> users = new ArrayList<>();
        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean vnext = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(finalAddress, port, users);
        users.add(user);

        ArrayList<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean> vnexts = new ArrayList<>();
        vnexts.add(vnext);
        // Only the vnext list is set; every other settings field stays null.
        V2rayConfig.OutboundBean.OutSettingsBean outSettings = new V2rayConfig.OutboundBean.OutSettingsBean(vnexts, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

        V2rayConfig.OutboundBean proxyOutbound;
        // Dispatch is on the resolved rayNet. Hysteria 2 and reality receive the unrewritten
        // server domain, while ws, grpc and xhttp receive the CDN-rewritten finalDomain.
        if ("hysteria2".equals(rayNet)) {
            proxyOutbound = createHy2Outbound(outSettings, s, finalAddress, domain, port, id);
        } else if ("tls".equals(rayNet)) {
            proxyOutbound = createTlsOutbound(outSettings, s, finalAddress, finalDomain, sni, port, id, flow);
        } else if ("reality".equals(rayNet)) {
            proxyOutbound = createRealityOutbound(outSettings, s, finalAddress, domain, sni, port, id, flow);
        } else if ("ws".equals(rayNet)) {
            proxyOutbound = createWsOutbound(outSettings, s, finalDomain, finalDomain, port, id, flow, path);
        } else if ("grpc".equals(rayNet)) {
            proxyOutbound = createGrpcOutbound(outSettings, s, finalDomain, port, id, flow, path);
        } else if ("xhttp".equals(rayNet)) {
            proxyOutbound = createXhttpOutbound(outSettings, s, finalDomain, finalDomain, port, id, flow, path);
        } else {
            // ik2, an empty legacy result or an unknown protocol builds no proxy outbound; the
            // returned rayNet tells which case occurred.
            proxyOutbound = null;
        }

        // The order is proxy, then direct, then block. In Xray the first outbound carries any
        // traffic that no routing rule sends elsewhere.
        ArrayList<V2rayConfig.OutboundBean> outbounds = new ArrayList<>();
        outbounds.add(proxyOutbound);
        outbounds.add(createDirectOutbound());
        outbounds.add(createBlockOutbound());
        v2rayConfig.setOutbounds(outbounds);


        return rayNet;
    }
}
