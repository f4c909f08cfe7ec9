/*
 * Builds Firebase Analytics event bundles for API requests, VPN connection steps, purchases and
 * ads, and sends them through one lazily created FirebaseAnalytics instance, while logCrash sends
 * error text to Crashlytics instead. logApiEvent adds only the domain source, logVpnEvent adds the
 * current session server's fields plus the domain source, logEventWithUser adds the device id, SIM
 * country and a timestamp, and logEventDebug sends the bundle as given. The server fields come
 * from ServerManager's session server; its reported protocol label and port are worked out by
 * resolveProtocol, resolveTransport, getPortForProtocol and mapProtocolName together. Each ad call
 * sends a vpn_ad_* event, and for admob interstitials whose name starts with "vpn" it first sends
 * a matching app_ad_* event. The static firebaseAnalytics field and the ServerManager,
 * SessionState and DomainSource singletons are shared state, read again on every call.
 */
package app.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import app.ads.AdItem;
import app.logging.Logger;
import app.network.RequestMeta;
import app.servers.DomainSource;
import app.servers.ServerManager;
import app.servers.SessionState;

/**
 * Firebase 事件打点工具类
 */
public abstract class VpnAnalytics {

    /**
     * Cached analytics instance. It is public and static, so other code can set it;
     * getFirebaseAnalytics fills it on first use while it is still null.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Sent through logApiEvent, so the event carries request_host plus domain_source but no server
     * or user fields.
     */
    public static void logRequestAllRemote(String host) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        logApiEvent("vpn_request_all_remote", bundle);
    }


    /**
     * Maps an AdItem.adType code to the ad_type label. Codes 0, 2, 3, 4, 5 and 6 have their own
     * names.
     */
    public static String getAdTypeName(int adType) {
        switch (adType) {
            case 0:
                return "banner";
            case 2:
                return "interstitial";
            case 6:
                return "bannerDialog";
            case 5:
                return "bannerReport";
            case 4:
                return "appopen";
            case 3:
                return "reward";
        }
        // Any code not listed above, for example 1 or 7, is reported as "native".
        return "native";
    }

    /**
     * Writes into the caller's bundle, so keys the caller set under device_id, user_country or
     * event_timestamp are overwritten. device_id is ServerManager's server key, not a hardware id.
     * A null bundle throws on the first put.
     */
    public static void logEventWithUser(String eventName, Bundle bundle) {
        bundle.putString("device_id", ServerManager.getInstance().getServerKey());
        bundle.putString("user_country", ServerManager.getInstance().getSimCountry());
        // Milliseconds since the epoch, sent as a string, for example "1700000000000".
        bundle.putString("event_timestamp", "" + System.currentTimeMillis());
        getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Purchase events are also written to the local Logger under the event name, so they show in
     * the app's own log as well as in Firebase.
     */
    public static void logPurchaseSuccess(String skuId) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", skuId);
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_in_app_purchase_success");
        logEventWithUser("vpn_in_app_purchase_success", bundle);
    }


    /**
     * Writes vps_timestamp on every call, but the other server fields only when the session has a
     * server. With no server the bundle gets just the timestamp.
     */
    public static void addServerInfo(Bundle bundle) {
        // Some callers, such as logAdLoad followed by logVpnEvent, run this twice on one bundle.
        // The second run overwrites the same keys, so the last timestamp is the one sent.
        bundle.putString("vps_timestamp", "" + System.currentTimeMillis());
        if (ServerManager.getInstance().session.getServer() != null) {
            HaloServer vpnServer = ServerManager.getInstance().session.getServer();
            // Example: country "Japan", city "Tokyo", serverName "JP-3" gives "Japan -
            // Tokyo(JP-3)". When serverName equals the country, the suffix is dropped. A null city
            // is concatenated as the text "null".
            String name = vpnServer.serverCountry + " - " + vpnServer.serverCity;
            if (vpnServer.serverCountry != null && !vpnServer.serverCountry.equals(vpnServer.serverName)) {
                name += "(" + vpnServer.serverName + ")";
            }
            bundle.putString("vps_name", name);
            String source;
            // Turns ServerManager.listSource into a label. Codes 2, 3 and 4 are named, and every
            // other value is reported as "server".
            switch (ServerManager.getInstance().listSource) {
                case 2:
                    source = "remote";
                    break;
                case 3:
                    source = "fix";
                    break;
                case 4:
                    source = "server_cache";
                    break;
                default:
                    source = "server";
                    break;
            }
            bundle.putString("list_source", source);
            bundle.putString("vps_ip", vpnServer.serverIp);
            bundle.putString("vps_domain", vpnServer.serverDomain);
            bundle.putString("vps_country", vpnServer.serverCountryCode);
            bundle.putString("vps_protocol", vpnServer.serverProtocol);
            addProtocolInfo(bundle, vpnServer);
            bundle.putString("user_country", ServerManager.getInstance().getSimCountry());
            // Concatenated with "", so a null pingResult2 is sent as the string "null", not left
            // out.
            bundle.putString("vps_ping_result", "" + vpnServer.pingResult2);
            addConnectInfo(bundle, vpnServer);
            bundle.putString("vps_ray_net", vpnServer.rayNet);
            // vps_best_cf_ip is only present when SessionState holds a non-empty host. Dashboards
            // should expect the key to be missing otherwise.
            if (!android.text.TextUtils.isEmpty(SessionState.getInstance().host)) {
                bundle.putString("vps_best_cf_ip", SessionState.getInstance().host);
            }
        }
    }

    /**
     * Null-safe, unlike most helpers here. It adds whatever domain DomainSource currently reports.
     */
    public static void addDomainSource(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("domain_source", DomainSource.getInstance().getDomain());
        }
    }

    /**
     * A smaller server set than addServerInfo. It adds out_ip, but no vps_name, list_source,
     * country, ping, ray net or timestamp. Nothing is written when the session has no server.
     */
    public static void addOutServerInfo(Bundle bundle) {
        if (ServerManager.getInstance().session.getServer() != null) {
            HaloServer vpnServer = ServerManager.getInstance().session.getServer();
            bundle.putString("vps_ip", vpnServer.serverIp);
            bundle.putString("out_ip", vpnServer.serverOutIp);
            bundle.putString("vps_domain", vpnServer.serverDomain);
            bundle.putString("vps_protocol", vpnServer.serverProtocol);
            addProtocolInfo(bundle, vpnServer);
            addConnectInfo(bundle, vpnServer);
        }
    }

    /**
     * Does nothing if either argument is null, so callers may pass a missing server.
     */
    public static void addConnectInfo(Bundle bundle, HaloServer server) {
        if (bundle != null && server != null) {
            // Empty or null values get fixed defaults ("default" and "0.00"), so these keys always
            // exist once the server is non-null.
            bundle.putString("connect_role", android.text.TextUtils.isEmpty(server.connectRole) ? "default" : server.connectRole);
            bundle.putString("ping_ratio", android.text.TextUtils.isEmpty(server.pingRatio) ? "0.00" : server.pingRatio);
        }
    }

    /**
     * Example: a VL-R server whose raySslSecurity is not "tls", with serverPortReality 8443, gives
     * new_vps_protocol "reality" and new_vps_port "8443". A port of 0 or less is sent as "".
     */
    public static void addProtocolInfo(Bundle bundle, HaloServer server) {
        if (bundle != null && server != null) {
            String protocol = resolveProtocol(server);
            int port = getPortForProtocol(server, protocol);
            bundle.putString("new_vps_protocol", mapProtocolName(protocol));
            // A non-positive port, such as ws behind a CF domain with no ws port, is sent as an
            // empty string instead of "0".
            bundle.putString("new_vps_port", port > 0 ? String.valueOf(port) : "");
        }
    }

    /**
     * Uses the protocol currently chosen on the server. If that is empty it uses
     * ProtocolSelector's primary one. The value "old" means the transport has to be inferred from
     * the server's own settings.
     */
    public static String resolveProtocol(HaloServer server) {
        String protocol = server.getCurrentProtocol();
        if (android.text.TextUtils.isEmpty(protocol)) {
            protocol = ProtocolSelector.primaryProtocol(server);
        }
        // Only the exact string "old" triggers inference. Any other protocol string is returned
        // unchanged and then normalized by mapProtocolName.
        if ("old".equals(protocol)) {
            return resolveTransport(server);
        }
        return protocol;
    }

    /**
     * 旧协议：根据服务器配置推断实际使用的传输方式
     */
    public static String resolveTransport(HaloServer server) {
        // The ray transports (ws, grpc, xhttp) are tried first and only for VL-X or VL-R servers.
        // Each needs a usable port and a matching rayNet.
        int wsPort = getWsPort(server);
        if (isRayProtocol(server) && wsPort > 0 && "ws".equals(server.rayNet)) {
            return "ws";
        }
        // Example: VL-X with rayNet "grpc" but serverPortGrpc 0 fails this test and the xhttp
        // test, then reaches the VL/VL-X check below and returns "tls".
        if (isRayProtocol(server) && server.serverPortGrpc > 0 && "grpc".equals(server.rayNet)) {
            return "grpc";
        }
        if (isRayProtocol(server) && server.serverPortXhttp > 0 && "xhttp".equals(server.rayNet)) {
            return "xhttp";
        }
        // All IKE variants collapse to "ik2", the key getPortForProtocol uses for serverPortIk and
        // mapProtocolName turns into "ikev2".
        if ("IKEv1/IKEv2".equals(server.serverProtocol)
                || "IK2".equals(server.serverProtocol)
                || "IK3".equals(server.serverProtocol)) {
            return "ik2";
        }
        if ("VL".equals(server.serverProtocol) || "VL-X".equals(server.serverProtocol)) {
            return "tls";
        }
        if ("VL-R".equals(server.serverProtocol)) {
            // VL-R means reality unless raySslSecurity is exactly "tls".
            return "tls".equals(server.raySslSecurity) ? "tls" : "reality";
        }
        if ("SX-H2".equals(server.serverProtocol) || "VL-H2".equals(server.serverProtocol)) {
            return "hysteria2";
        }
        // An unrecognised serverProtocol is passed through as it is. It then gets serverPort from
        // getPortForProtocol and keeps its name in mapProtocolName.
        return server.serverProtocol;
    }

    /**
     * Only these two protocols may resolve to ws, grpc or xhttp in resolveTransport. For every
     * other protocol rayNet is ignored.
     */
    public static boolean isRayProtocol(HaloServer server) {
        return "VL-X".equals(server.serverProtocol) || "VL-R".equals(server.serverProtocol);
    }

    /**
     * ws 无 CF 域名时使用主端口，否则使用 ws 专用端口（未配置时为 0），与 PingUtils / ProtocolSelector 一致
     */
    public static int getWsPort(HaloServer server) {
        // ws without a CF domain reports the main serverPort (as the connect path uses it);
        // otherwise the dedicated ws port is used, or 0 when that is not positive.
        if ("ws".equals(server.rayNet) && StringUtils.isBlank(server.serverCfDomain)) {
            return server.serverPort;
        }
        // Unlike every other transport, ws has no fallback to serverPort. A server with
        // serverPortWs 0 and a CF domain yields 0, so resolveTransport will not pick ws for it.
        return server.serverPortWs > 0 ? server.serverPortWs : 0;
    }

    /**
     * Each known protocol uses its dedicated port when that is positive and falls back to
     * serverPort otherwise. ws is the exception and goes through getWsPort, which can return 0.
     */
    public static int getPortForProtocol(HaloServer server, String protocol) {
        if ("xhttp".equals(protocol)) {
            // Example: protocol "xhttp", serverPortXhttp 0, serverPort 443 returns 443.
            return server.serverPortXhttp > 0 ? server.serverPortXhttp : server.serverPort;
        }
        if ("ws".equals(protocol)) {
            return getWsPort(server);
        }
        if ("grpc".equals(protocol)) {
            return server.serverPortGrpc > 0 ? server.serverPortGrpc : server.serverPort;
        }
        if ("reality".equals(protocol)) {
            return server.serverPortReality > 0 ? server.serverPortReality : server.serverPort;
        }
        if ("tls".equals(protocol)) {
            return server.serverPortTls > 0 ? server.serverPortTls : server.serverPort;
        }
        if ("hysteria2".equals(protocol)) {
            return server.serverPortHy2 > 0 ? server.serverPortHy2 : server.serverPort;
        }
        if ("ik2".equals(protocol)) {
            return server.serverPortIk > 0 ? server.serverPortIk : server.serverPort;
        }
        // Unknown protocols, and a null protocol, report the main serverPort.
        return server.serverPort;
    }

    /**
     * Accepts both the transport labels from resolveTransport and raw serverProtocol codes, and
     * maps each to the label sent as new_vps_protocol.
     */
    public static String mapProtocolName(String protocol) {
        if (android.text.TextUtils.isEmpty(protocol)) {
            return "";
        }
        // "ik2" and the raw IKE codes all become "ikev2".
        if ("ik2".equals(protocol)
                || "IKEv1/IKEv2".equals(protocol)
                || "IK2".equals(protocol)
                || "IK3".equals(protocol)) {
            return "ikev2";
        }
        if ("SX-H2".equals(protocol) || "VL-H2".equals(protocol)) {
            return "hysteria2";
        }
        if ("VL".equals(protocol) || "VL-X".equals(protocol)) {
            return "tls";
        }
        if ("VL-R".equals(protocol)) {
            return "reality";
        }
        // Labels already in report form, such as "ws", "grpc", "xhttp", "tls", "reality" and
        // "hysteria2", pass through unchanged.
        return protocol;
    }


    /**
     * Success event for the remote request. logRequestAllRemoteSuccess reaches this same event.
     */
    public static void logRequestRemoteSuccess(String host) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        logApiEvent("vpn_request_all_remote_success", bundle);
    }

    /**
     * Pay-flow events go through logEventWithUser, so they carry device and country fields but no
     * server fields.
     */
    public static void logPayStartConnect() {
        Bundle bundle = new Bundle();
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_pay_start_connect");
        logEventWithUser("vpn_pay_start_connect", bundle);
    }


    public static void logPayConnectFail(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", status);
        logEventWithUser("vpn_pay_connect_fail", bundle);
    }

    public static void logPayConnectSuccess() {
        Bundle bundle = new Bundle();
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_pay_connect_success");
        logEventWithUser("vpn_pay_connect_success", bundle);
    }

    public static void logPayQuerySkuSuccess() {
        Bundle bundle = new Bundle();
        logEventWithUser("vpn_pay_query_sku_success", bundle);
    }

    public static void logPayQuerySkuFail(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", status);
        logEventWithUser("vpn_pay_query_sku_fail", bundle);
    }

    public static void logInAppPurchaseFail(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", status);
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_in_app_purchase_fail");
        logEventWithUser("vpn_in_app_purchase_fail", bundle);
    }

    /**
     * Stores each argument under its own key as given. my_device_id carries myCached, while
     * logEventWithUser adds device_id from the server key, so both ids appear side by side.
     */
    public static void logForeignPurchaseSkipped(String sku, String obfId,
                                                  String purchaseProfile, String judgedBy,
                                                  String myCached) {
        Bundle b = new Bundle();
        b.putString("sku", sku);
        b.putString("obf_id", obfId);
        b.putString("profile_id", purchaseProfile);
        b.putString("judged_by", judgedBy);
        b.putString("my_device_id", myCached);
        logEventWithUser("foreign_purchase_skipped", b);
    }

    /**
     * Also reached from logPurchaseClick. The sku is written into the local log line as well as
     * into product_id.
     */
    public static void logInAppPurchase(String skuId) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", skuId);
        Logger.log(VpnAnalytics.class.getSimpleName(), "purchase:" + skuId);
        logEventWithUser("vpn_in_app_purchase", bundle);
    }

    /**
     * Event names are the keys Firebase groups by. Changing any of these strings starts a new
     * event in reports instead of continuing the old one.
     */
    public static void logInAppPurchaseConfirmFail(String skuId, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", skuId);
        bundle.putString("error_msg", status);
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_in_app_purchase_comfirm_fail");
        logEventWithUser("vpn_in_app_purchase_comfirm_fail", bundle);
    }

    public static void logInAppPurchaseConfirmSuccess(String skuId) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", skuId);
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_in_app_purchase_comfirm_success");
        logEventWithUser("vpn_in_app_purchase_comfirm_success", bundle);
    }

    public static void logRestorePurchase() {
        Bundle bundle = new Bundle();
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_restore_purchase");
        logEventWithUser("vpn_restore_purchase", bundle);
    }


    public static void logRestorePurchaseSuccess(String skuId) {
        Bundle bundle = new Bundle();
        Logger.log(VpnAnalytics.class.getSimpleName(), "vpn_restore_purchase_success");
        logEventWithUser("vpn_restore_purchase_success", bundle);
    }

    public static void logRestorePurchaseFail(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", error);
        logEventWithUser("vpn_restore_purchase_fail", bundle);
    }

    /**
     * Sent through logApiEvent, so only tunnel_type and domain_source are attached.
     */
    public static void logTunnelUsed(String tunnelType) {
        Bundle bundle = new Bundle();
        bundle.putString("tunnel_type", tunnelType);
        logApiEvent("tunnel_used", bundle);
    }

    /**
     * Adds the text to the Crashlytics log and records a non-fatal RuntimeException carrying the
     * same message. No Firebase Analytics event is sent.
     */
    public static void logCrash(String extra) {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log(extra);
        // The exception is created here, so its stack trace starts in logCrash and its callers
        // rather than at an actual failure.
        firebaseCrashlytics.recordException(new RuntimeException(extra));
    }

    /**
     * Reads ServerManager's values at call time, so it should be called again whenever the server
     * key or countries change.
     */
    public static void updateUserProperties() {
        getFirebaseAnalytics().setUserId(ServerManager.getInstance().getServerKey());
        getFirebaseAnalytics().setUserProperty("vpn_user_country", ServerManager.getInstance().getSimCountry());
        getFirebaseAnalytics().setUserProperty("vpn_server_country", ServerManager.getInstance().getServerCountry());
    }

    /**
     * Picks user_country from the SIM country first, then from the device country, with source
     * "lang". Example: SIM "" and device "de" give user_country "de" and country_source "lang".
     * When both are empty, both fields are "".
     */
    public static void logAppLaunch() {
        Bundle bundle = new Bundle();
        String simCountry = ServerManager.getInstance().getSimCountry();
        String deviceCountry = ServerManager.getInstance().getDeviceCountry();
        String userCountry = "";
        String countrySource = "";
        // The raw SIM and device values are still sent below, so the choice can be checked from
        // the event.
        if (!android.text.TextUtils.isEmpty(simCountry)) {
            userCountry = simCountry;
            countrySource = "sim";
        } else if (!android.text.TextUtils.isEmpty(deviceCountry)) {
            userCountry = deviceCountry;
            countrySource = "lang";
        }
        bundle.putString("user_country", userCountry);
        bundle.putString("country_source", countrySource);
        bundle.putString("sim_country", simCountry);
        bundle.putString("device_country", deviceCountry);
        logApiEvent("vpn_app_launch", bundle);
    }

    public static void logAppForceUpdate() {
        Bundle bundle = new Bundle();
        logApiEvent("app_force_update", bundle);
    }

    public static void logOpenMainPage() {
        Bundle bundle = new Bundle();
        logApiEvent("open_main_page", bundle);
    }

    public static void logApiFirstRequest() {
        Bundle bundle = new Bundle();
        logApiEvent("api_first_request", bundle);
    }


    public static void logApiServerFail(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", status);
        logApiEvent("api_server_fail", bundle);
    }

    public static void logApiServerRequest() {
        Bundle bundle = new Bundle();
        logApiEvent("api_server_request", bundle);
    }

    /**
     * The count is sent as a string, for example "42", matching the other numeric fields here.
     */
    public static void logApiServerSuccess(int size) {
        Bundle bundle = new Bundle();
        bundle.putString("server_size", "" + size);

        logApiEvent("api_server_success", bundle);
    }

    public static void logApiDeviceRequest() {
        Bundle bundle = new Bundle();
        logApiEvent("api_device_request", bundle);
    }

    public static void logApiDeviceFail(String status) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", status);
        logApiEvent("api_device_fail", bundle);
    }

    public static void logApiDeviceSuccess() {
        Bundle bundle = new Bundle();
        logApiEvent("api_device_success", bundle);
    }


    /**
     * The three counts go out as strings under camelCase keys, unlike the snake_case keys
     * elsewhere.
     */
    public static void logApiPingFinish(int total, int success, int failed) {
        Bundle bundle = new Bundle();
        bundle.putString("totalPing", total + "");
        bundle.putString("successCount", success + "");
        bundle.putString("failCount", failed + "");
        logApiEvent("api_ping_finish", bundle);
    }

    public static void logApiDataFinish(int cacheCount) {
        Bundle bundle = new Bundle();
        logApiEvent("api_data_finish", bundle);
    }

    public static void logApiDnsRequestFail() {
        Bundle bundle = new Bundle();
        logApiEvent("api_dns_request_fail", bundle);
    }

    public static void logApiFinalCache() {
        Bundle bundle = new Bundle();
        logApiEvent("api_final_cache", bundle);
    }

    public static void logApiFirebaseCache() {
        Bundle bundle = new Bundle();
        logApiEvent("api_firebase_cache", bundle);
    }

    /**
     * The request-level path. It adds domain_source and nothing else: no server, device or
     * timestamp fields. It mutates the caller's bundle.
     */
    public static void logApiEvent(String name, Bundle bundle) {
        addDomainSource(bundle);
        getFirebaseAnalytics().logEvent(name, bundle);
    }

    /**
     * The wait-for-ad events use logVpnEvent, so they carry the current server's fields.
     */
    public static void logVpnWaitConnectedAd() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_wait_connected_ad", bundle);
    }

    public static void logVpnWaitConnectedAdSuccess() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_wait_connected_ad_success", bundle);
    }

    public static void logVpnWaitConnectedAdFail() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_wait_connected_ad_fail", bundle);
    }

    public static void logVpnApiSilentRequest() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_api_silent_request", bundle);
    }

    public static void logVpnApiSilentRequestSuccess() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_api_silent_request_success", bundle);
    }

    public static void logVpnRequestRemote() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_request_remote", bundle);
    }

    public static void logVpnRequestRemoteSuccess() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_request_remote_success", bundle);
    }

    /**
     * Sent through logVpnEvent, so host and path are reported together with the server in use when
     * the request is made.
     */
    public static void logVpnRequest(String host, String path, RequestMeta requestMeta) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("request_path", path);
        logVpnEvent("vpn_request", bundle);
    }

    /**
     * cost arrives already formatted and is stored as given under request_cost_time.
     */
    public static void logVpnRequestSuccess(String host, String path, String cost, RequestMeta requestMeta) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("request_path", path);
        bundle.putString("request_cost_time", cost);
        logVpnEvent("vpn_request_success", bundle);
    }

    public static void logVpnClickConnect() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_click_connect", bundle);
    }

    public static void logVpnAccept() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_accept", bundle);
    }

    public static void logVpnGetReady() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_get_ready", bundle);
    }

    public static void logVpnQueueConnect() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_queue_connect", bundle);
    }

    public static void logVpnPingFinal() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_ping_final", bundle);
    }


    public static void logVpnPingFinalSuccess() {
        Bundle bundle = new Bundle();
        logApiEvent("vpn_ping_final_success", bundle);
    }

    public static void logVpnPingGoogleMeasure(int count) {
        Bundle bundle = new Bundle();
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_measure", bundle);
    }

    public static void logVpnPingGoogleMeasureFail(String error, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", error);
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_measure_fail", bundle);
    }

    public static void logVpnPingGoogleMeasureSuccess(int count) {
        Bundle bundle = new Bundle();
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_measure_success", bundle);
    }

    /**
     * The resolved address list is stored under the error_msg key, not a dedicated field.
     */
    public static void logVpnPingGoogleResult(String host, String ips) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("error_msg", ips);
        logApiEvent("vpn_ping_google_result", bundle);
    }

    public static void logVpnPingGoogleResultAsync(String host, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_result_async", bundle);
    }

    /**
     * The HTTP-style status code and the attempt count are sent as strings.
     */
    public static void logVpnPingGoogleAsyncFail(String host, int code, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("status_code", "" + code);
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_async_fail", bundle);
    }

    public static void logVpnPingGoogleAsyncSuccess(String host, int code, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", host);
        bundle.putString("status_code", "" + code);
        bundle.putString("connect_count", "" + count);
        logApiEvent("vpn_ping_google_async_success", bundle);
    }


    public static void logVpnConnect() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_connect", bundle);
    }

    /**
     * This event and vpn_disconnect_abnormal use the key "error", while the purchase and ad events
     * use "error_msg".
     */
    public static void logVpnConnectInitConfigFailed(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        logVpnEvent("vpn_connect_init_config_failed", bundle);
    }

    public static void logVpnConnectSuccess() {
        Bundle bundle = new Bundle();
        logVpnEvent("vpn_connect_success", bundle);
    }

    public static void logVpnDisconnectAbnormal(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error", error);
        logVpnEvent("vpn_disconnect_abnormal", bundle);
    }

    /**
     * Sets a fixed ad_platform list, then adds server fields. logVpnEvent adds them again,
     * overwriting the same keys.
     */
    public static void logAdEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "admob,unity,ironsource");
        addServerInfo(bundle);
        logVpnEvent(event, bundle);
    }

    public static void logAdEventWithPlatform(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "admob,unity,ironsource");
        addServerInfo(bundle);
        logVpnEvent(event, bundle);
    }

    /**
     * The VPN-event path. It adds server fields, then domain_source, to the caller's bundle. Keys
     * such as user_country or vps_ip set by the caller are overwritten.
     */
    public static void logVpnEvent(String event, Bundle bundle) {
        addServerInfo(bundle);
        addDomainSource(bundle);
        getFirebaseAnalytics().logEvent(event, bundle);
    }

    /**
     * Sends the bundle as given, with no server, user or domain fields added.
     */
    public static void logEventDebug(String event, Bundle bundle) {
        getFirebaseAnalytics().logEvent(event, bundle);
        // Only in test mode is the full bundle text also written to the local log.
        if (SwanApplication.getInstance().isTestMode()) {
            String result = event + " bundle:" + bundle.toString();
            Logger.log(VpnAnalytics.class.getSimpleName(), result);
        }
    }

    /**
     * app_ad_xx 为google相关广告打点
     */

    public static void logAppAdLoad(AdItem adItem) {
        // Only interstitial items (type 2) whose name starts with "vpn" and contains "admob" are
        // sent as app_ad_* events. "vpn_admob_inter" passes; "admob_vpn_inter" does not. adItem
        // and adItem.name must be non-null here.
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            // The app_ad_* events use the smaller addOutServerInfo set and only ad_tag, not the
            // full fillAdParams fields.
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            logEventDebug("app_ad_load", bundle);
        }
    }

    public static void logAppAdLoadSuccess(AdItem adItem) {
        // Each app_ad_* method repeats the same admob interstitial filter, so changing which ads
        // qualify means editing every one of them.
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            logEventDebug("app_ad_load_success", bundle);
        }
    }

    public static void logAppAdLoadFail(AdItem adItem, String errorMsg) {
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            bundle.putString("error_msg", errorMsg);
            logEventDebug("app_ad_load_fail", bundle);
        }
    }

    public static void logAppAdShow(AdItem adItem) {
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            logEventDebug("app_ad_show", bundle);
        }
    }

    public static void logAppAdShowFail(AdItem adItem, String errorMsg) {
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            bundle.putString("error_msg", errorMsg);
            logEventDebug("app_ad_show_fail", bundle);
        }
    }

    public static void logAppAdShowPaid(AdItem adItem) {
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            // Value and currency only. The vpn_ad_show_paid event also carries precision_type.
            bundle.putDouble("value", adItem.adValue);
            bundle.putString("currency", adItem.currencyCode);
            logEventDebug("app_ad_show_paid", bundle);
        }
    }

    public static void logAppAdClick(AdItem adItem) {
        if (adItem.adType == 2 && adItem.name.contains("admob") && adItem.name.startsWith("vpn")) {
            Bundle bundle = new Bundle();
            addOutServerInfo(bundle);
            addAdTag(bundle, adItem);
            logEventDebug("app_ad_click", bundle);
        }
    }


    /**
     * Created from the application context on first use and reused after that, so events can be
     * logged before any Activity exists.
     */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(SwanApplication.getAppContext());
        }
        return firebaseAnalytics;
    }


    /**
     * Maps an AdItem.platform code to a mediation label. Codes other than 0, 2 and 3 give "".
     */
    public static String getMediationName(int mediationType) {
        switch (mediationType) {
            case 2:
                return "unity";
            case 0:
                return "admob";
            case 3:
                return "ironsource";
        }
        return "";
    }

    /**
     * Writes only ad_tag and leaves the bundle untouched when adItem is null. The bundle itself
     * must be non-null.
     */
    public static void addAdTag(Bundle bundle, AdItem adItem) {
        if (adItem != null) {
            bundle.putString("ad_tag", adItem.tag);
        }
    }


    /**
     * Example: adType 2, platform 0, priority 1 give ad_type "interstitial", mediation "admob" and
     * ad_level "1". Nothing is written when adItem is null.
     */
    public static void fillAdParams(Bundle bundle, AdItem adItem) {
        if (adItem != null) {
            bundle.putString("ad_type", getAdTypeName(adItem.adType));
            bundle.putString("ad_level", adItem.priority + "");
            bundle.putString("ad_tag", adItem.tag);
            bundle.putString("ad_name", adItem.name);
            bundle.putString("ad_id", adItem.unitId);
            bundle.putString("mediation", getMediationName(adItem.platform));
            // An empty or null network falls back to the same fixed list used by the SDK-init and
            // ad events.
            if (!android.text.TextUtils.isEmpty(adItem.network)) {
                bundle.putString("ad_platform", adItem.network);
            } else {
                bundle.putString("ad_platform", "admob,unity,ironsource");
            }
        }
    }


    /**
     * Sends the filtered app_ad_load event first, then vpn_ad_load. adItem must be non-null,
     * because logAppAdLoad reads adType before any null check.
     */
    public static void logAdLoad(AdItem adItem) {
        logAppAdLoad(adItem);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        logVpnEvent("vpn_ad_load", bundle);
    }

    public static void logAdLoadSuccess(AdItem adItem) {
        logAppAdLoadSuccess(adItem);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        logVpnEvent("vpn_ad_load_success", bundle);
    }

    public static void logAdLoadFail(AdItem adItem, String error) {
        logAppAdLoadFail(adItem, error);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        bundle.putString("error_msg", error);
        logVpnEvent("vpn_ad_load_fail", bundle);
    }

    public static void logAdShow(AdItem adItem) {
        logAppAdShow(adItem);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        logVpnEvent("vpn_ad_show", bundle);
    }

    public static void logAdShowFail(AdItem adItem, String error) {
        logAppAdShowFail(adItem, error);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        bundle.putString("error_msg", error);
        logVpnEvent("vpn_ad_show_fail", bundle);
    }

    public static void logAdShowPaid(AdItem adItem) {
        logAppAdShowPaid(adItem);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        // adValue is put as a double and precisionType as an int, while almost every other field
        // here is a string.
        bundle.putDouble("value", adItem.adValue);
        bundle.putString("currency", adItem.currencyCode);
        bundle.putInt("precision_type", adItem.precisionType);
        logVpnEvent("vpn_ad_show_paid", bundle);
    }

    public static void logAdClick(AdItem adItem) {
        logAppAdClick(adItem);
        Bundle bundle = new Bundle();
        addServerInfo(bundle);
        fillAdParams(bundle, adItem);
        logVpnEvent("vpn_ad_click", bundle);
    }

    /**
     * The platform string is stored under mediation as given, not mapped through getMediationName.
     */
    public static void logAdSdkInitSuccess(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("mediation", platform);
        bundle.putString("ad_platform", "admob,unity,ironsource");
        addServerInfo(bundle);
        logVpnEvent("vpn_ad_sdk_init_success", bundle);
    }

    public static void logAdSdkInit(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("mediation", platform);
        bundle.putString("ad_platform", "admob,unity,ironsource");
        addServerInfo(bundle);
        logVpnEvent("vpn_ad_sdk_init", bundle);
    }

    /**
     * No addServerInfo call here, but logVpnEvent still attaches the server fields.
     */
    public static void logAdShowForegroundNot(AdItem adItem, String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("page_position", pageName);
        fillAdParams(bundle, adItem);
        logVpnEvent("ad_show_foreground_not",bundle);
    }

    /** The purchase button on the paywall: same event as a started in-app purchase. */
    public static void logPurchaseClick(String skuId) {
        logInAppPurchase(skuId);
    }

    /** A purchase flow that ended in a billing error. */
    public static void logPurchaseFail(String status) {
        logInAppPurchaseFail(status);
    }

    /** The purchase was acknowledged (confirmed) with Play. */
    public static void logAckSuccess(String skuId) {
        logInAppPurchaseConfirmSuccess(skuId);
    }

    /** Acknowledging the purchase failed for good (after the retries). */
    public static void logAckFailure(String skuId, String status) {
        logInAppPurchaseConfirmFail(skuId, status);
    }

    /** The restore button on the paywall. */
    public static void logRestoreClick() {
        logRestorePurchase();
    }

    /** The remote config came back from one of the hosts. */
    public static void logRequestAllRemoteSuccess(String host) {
        logRequestRemoteSuccess(host);
    }

    /** A non-fatal error, kept in Crashlytics. */
    public static void logError(String error) {
        logCrash(error);
    }

    /** A bare vpn event with the current-server fields. */
    public static void logEvent(String event) {
        // The bundle starts empty, so only server, timestamp and domain_source fields reach
        // Firebase.
        logVpnEvent(event, new Bundle());
    }
}
