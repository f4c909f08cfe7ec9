/*
 * Probes connectivity in two ways. runPingAsync checks general internet reachability and reports
 * to a PingListener, either through the core's delay measurement or through direct HEAD requests.
 * pingServers measures the TCP connect time to each server and splits the list into reachable and
 * unreachable groups. The port and transport helpers turn a HaloServer's protocol and
 * per-transport port fields into the port used for the fallback connect. Work runs on the shared
 * schedulePool, and results come back through PingCallback methods called from pool threads, so
 * callbacks must cope with concurrent calls.
 */
package app.util;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.PingResult;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import libv2ray.CoreController;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.strongswan.android.logic.VpnStateService;

import app.logging.Logger;
import app.network.HostSetting;
import app.network.TimeoutDns;
import app.servers.ServerManager;
import app.ssl.TlsSocketFactory;
import app.ssl.TrustManagers;

public abstract class PingUtils {

    public static final Object LOCK = new Object();
    /**
     * Shared pool for the tasks scheduled in this class, with 100 core threads. Its threads are
     * daemon threads, so they do not keep the process alive. Ping tasks wait on a semaphore while
     * they hold one of these threads.
     */
    public static ScheduledExecutorService schedulePool = new ScheduledThreadPoolExecutor(
            100,
            new BasicThreadFactory.Builder().namingPattern("schedule-pool-%d").daemon(true).build());

    public static ScheduledExecutorService getSchedulePool() {
        return schedulePool;
    }

    /**
     * Separate daemon pool of 200 core threads, named schedule-pool2-N so its threads can be told
     * apart from schedulePool's.
     */
    public static ScheduledExecutorService secondarySchedulePool = new ScheduledThreadPoolExecutor(
            200,
            new BasicThreadFactory.Builder().namingPattern("schedule-pool2-%d").daemon(true).build());

    /**
     * Gives the WebSocket port. A server whose network is ws and that has no serverCfDomain
     * connects on its main serverPort. Otherwise a positive serverPortWs is used, and 0 means
     * there is no WebSocket port. Example: rayNet ws, blank serverCfDomain, serverPort 8443 and
     * serverPortWs 2096 gives 8443.
     */
    public static int getWsPort(HaloServer eachServer) {
        if ("ws".equals(eachServer.rayNet) && StringUtils.isBlank(eachServer.serverCfDomain)) {
            return eachServer.serverPort;
        }
        if (eachServer.serverPortWs > 0) {
            return eachServer.serverPortWs;
        }
        return 0;

    }

    /**
     * Sends one HEAD request and returns its HTTP status, or -1 when anything throws. Non-2xx
     * statuses are returned too, so callers decide what counts as success. The 12-second connect
     * and read timeouts, with retry turned off, keep one probe from holding a pool thread for
     * long.
     */
    public static int probeUrlStatusCode(String url) {
        try {

            X509TrustManager trustManager = TrustManagers.getTrustManager();
            OkHttpClient.Builder proxyHttpPorxy = HostSetting.apply(new OkHttpClient.Builder())
                    .sslSocketFactory(new TlsSocketFactory(trustManager), trustManager);
            OkHttpClient okHttpClient = proxyHttpPorxy.connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(12, TimeUnit.SECONDS)
                    .dns(new TimeoutDns(12, TimeUnit.SECONDS))
                    .retryOnConnectionFailure(false)
                    .build();

            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .head()
                    .url(HostSetting.probe(url))
                    .build();

            Call call = okHttpClient.newCall(request);
            // Executes synchronously on the calling thread through the Firebase Performance
            // wrapper, which records the request's timing.
            Response response = FirebasePerfOkHttpClient.execute(call);
            if (response != null) {
                if (response.isSuccessful()) {

                    Logger.log("isConnectSync", response.code() + response.toString());
                    return response.code();
                } else {
                    return response.code();
                }
            } else {
                return -1;
            }

        } catch (Exception e) {
            // Every failure, such as a timeout or a TLS error, is sent to analytics with the URL
            // and becomes -1, a value no HTTP status can have.
            Logger.logError(e);
            VpnAnalytics.logVpnPingGoogleResult(url, e.toString());
            return -1;
        }

    }

    /**
     * Runs two independent probes 500 ms later, and each reports to the listener on its own. A
     * listener may therefore hear pingSuccess or pingFail twice, possibly one of each. When the
     * server manager reports isExcluded, the probes go through the core's measureDelay over HTTPS;
     * otherwise they are plain HEAD requests via probeUrlStatusCode.
     */
    public static void runPingAsync(final CoreController core, final PingListener listener) {
        if (ServerManager.getInstance().isExcluded()) {
            Runnable v2rayPingTask = new Runnable() {
                @Override
                public void run() {
                    String https_url = "https://www.gstatic.com/generate_204";
                    boolean isRequestSuccess = false;
                    long delay = -1;
                    String errMsg = "";
                    try {
                        // A null core counts as a failed measurement with an empty message.
                        // measureDelay returning -1 is also a failure, and any other value is a
                        // success.
                        delay = core != null ? core.measureDelay(https_url) : -1;
                    } catch (Exception e) {
                        // getMessage can return null, which is why the listener call below
                        // substitutes an empty string.
                        errMsg = e.getMessage();
                        Logger.log("isConnectASync", "v2ray_ping1:" + e.toString());
                    }
                    isRequestSuccess = (delay != -1);
                    VpnAnalytics.logVpnPingGoogleMeasure(VpnStateService.testNetWorkCount.get());
                    Logger.log("isConnectASync", "v2ray_ping1:isRequestSuccess=" + isRequestSuccess);

                    if (listener != null) {
                        // This branch uses the pingFail overload that carries a message, unlike
                        // the HTTP probes below, which call the no-argument form.
                        if (isRequestSuccess)
                            listener.pingSuccess();
                        else
                            listener.pingFail(errMsg != null ? errMsg : "");

                        if (isRequestSuccess) {
                            VpnAnalytics.logVpnPingGoogleMeasureSuccess(VpnStateService.testNetWorkCount.get());
                        } else {
                            VpnAnalytics.logVpnPingGoogleMeasureFail(errMsg, VpnStateService.testNetWorkCount.get());

                        }
                    }
                }
            };
            Runnable googlePingTask = new Runnable() {
                @Override
                public void run() {
                    String https_url = "https://www.google.com/generate_204";
                    boolean isRequestSuccess = false;
                    long delay = -1;
                    String errMsg = "";
                    try {
                        delay = core != null ? core.measureDelay(https_url) : -1;
                    } catch (Exception e) {
                        errMsg = e.getMessage();
                        Logger.log("isConnectASync", "v2ray_ping2:" + e.toString());
                    }
                    isRequestSuccess = (delay != -1);
                    VpnAnalytics.logVpnPingGoogleMeasure(VpnStateService.testNetWorkCount.get());
                    Logger.log("isConnectASync", "v2ray_ping2:isRequestSuccess=" + isRequestSuccess);
                    if (listener != null) {
                        if (isRequestSuccess)
                            listener.pingSuccess();
                        else
                            listener.pingFail(errMsg != null ? errMsg : "");

                        if (isRequestSuccess) {
                            VpnAnalytics.logVpnPingGoogleMeasureSuccess(VpnStateService.testNetWorkCount.get());
                        } else {
                            VpnAnalytics.logVpnPingGoogleMeasureFail(errMsg, VpnStateService.testNetWorkCount.get());

                        }
                    }
                }
            };

            // Both tasks have the same delay on the same pool, so the order in which they finish
            // is not fixed.
            schedulePool.schedule(v2rayPingTask, 500, TimeUnit.MILLISECONDS);
            schedulePool.schedule(googlePingTask, 500, TimeUnit.MILLISECONDS);

        } else {
            Runnable googleTask = new Runnable() {
                @Override
                public void run() {
                    String originalUrl = "http://www.google.com/generate_204";
                    VpnAnalytics.logVpnPingGoogleResultAsync(originalUrl, VpnStateService.testNetWorkCount.get());
                    // Blocks this pool thread until the probe ends. Only statuses 200 to 299 count
                    // as success, so -1 and any 3xx, 4xx or 5xx lead to pingFail.
                    int statusGoogle = probeUrlStatusCode(originalUrl);
                    Logger.log("isConnectASync", "google_ping:" + statusGoogle);
                    boolean isGoogleSuccess = statusGoogle >= 200 && statusGoogle < 300;

                    if (listener != null) {
                        if (isGoogleSuccess) {
                            listener.pingSuccess();
                            VpnAnalytics.logVpnPingGoogleAsyncSuccess(originalUrl, statusGoogle, VpnStateService.testNetWorkCount.get());
                            // This return only ends this task; the gstatic task still runs and
                            // calls the listener as well.
                            return;
                        } else {
                            listener.pingFail();
                            VpnAnalytics.logVpnPingGoogleAsyncFail(originalUrl, statusGoogle, VpnStateService.testNetWorkCount.get());
                        }
                    }

                }
            };
            schedulePool.schedule(googleTask, 500, TimeUnit.MILLISECONDS);
            Runnable gstatic = new Runnable() {
                @Override
                public void run() {
                    String gstatic = "http://www.gstatic.com/generate_204";
                    VpnAnalytics.logVpnPingGoogleResultAsync(gstatic, VpnStateService.testNetWorkCount.get());
                    int statusGstatic = probeUrlStatusCode(gstatic);
                    Logger.log("isConnectASync", "gstatic_ping:" + statusGstatic);
                    boolean isGstaticSuccess = statusGstatic >= 200 && statusGstatic < 300;
                    if (listener != null) {
                        if (isGstaticSuccess) {
                            listener.pingSuccess();
                            VpnAnalytics.logVpnPingGoogleAsyncSuccess(gstatic, statusGstatic, VpnStateService.testNetWorkCount.get());
                            return;
                        } else {
                            listener.pingFail();
                            VpnAnalytics.logVpnPingGoogleAsyncFail(gstatic, statusGstatic, VpnStateService.testNetWorkCount.get());

                        }
                    }
                }
            };

            schedulePool.schedule(gstatic, 500, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Only the names VL-X and VL-R pass; plain VL and every other name return false.
     */
    public static boolean isVlessProtocol(HaloServer server) {
        return "VL-X".equals(server.serverProtocol) || "VL-R".equals(server.serverProtocol);
    }

    /**
     * Picks serverIp when rayUseIp is 1 and serverDomain otherwise, falling back to serverIp when
     * the pick is blank. A null server or null fallback gives an empty string, which pingServers
     * treats as unreachable.
     */
    public static String getServerAddress(HaloServer server) {
        if (server == null) return "";
        String address = server.rayUseIp == 1 ? server.serverIp : server.serverDomain;
        if (StringUtils.isBlank(address)) address = server.serverIp;
        return address != null ? address : "";
    }

    /**
     * @return 该服务器的传输类型标识 (xhttp / ws / grpc / reality / tls / hysteria2 / ik2)，其余情况返回原协议名
     */
    public static String getTransportType(HaloServer server) {
        // Branch order matters. A VL-X or VL-R server matches ws, grpc or xhttp only when its
        // network and the matching port agree; otherwise it falls through to the tls or reality
        // answers. Example: VL-X with rayNet grpc and serverPortGrpc 0 skips grpc and returns tls.
        if (isVlessProtocol(server) && getWsPort(server) > 0 && "ws".equals(server.rayNet)) {
            return "ws";
        } else if (isVlessProtocol(server) && server.serverPortGrpc > 0 && "grpc".equals(server.rayNet)) {
            return "grpc";
        } else if (isVlessProtocol(server) && server.serverPortXhttp > 0 && "xhttp".equals(server.rayNet)) {
            return "xhttp";
        } else if ("IKEv1/IKEv2".equals(server.serverProtocol) || "IK2".equals(server.serverProtocol)) {
            return "ik2";
        } else if ("IK3".equals(server.serverProtocol)) {
            return "ik2";
        } else if ("VL".equals(server.serverProtocol) || "VL-X".equals(server.serverProtocol)) {
            return "tls";
        } else if ("VL-R".equals(server.serverProtocol)) {
            // VL-R yields tls only when raySslSecurity is exactly tls; any other value, null
            // included, means reality.
            return "tls".equals(server.raySslSecurity) ? "tls" : "reality";
        } else if ("SX-H2".equals(server.serverProtocol) || "VL-H2".equals(server.serverProtocol)) {
            return "hysteria2";
        } else {
            // Unmatched protocols return their own name, which getPortForTransport then handles in
            // its default branch.
            return server.serverProtocol;
        }
    }

    /**
     * 获取服务器当前协议对应的端口号
     */
    public static int getCurrentPort(HaloServer server) {
        // Resolves the protocol in order: the server's current protocol, then ProtocolSelector's
        // primary protocol when that is blank, with the old marker mapped to the transport type. A
        // null server gives 0, which pingServers treats as having no fallback port.
        if (server == null) return 0;
        String proto = server.getCurrentProtocol();
        if (StringUtils.isBlank(proto)) proto = ProtocolSelector.primaryProtocol(server);
        // 如果是 "old" 标记，根据传输类型获取端口
        if ("old".equals(proto)) {
            proto = getTransportType(server);
        }
        return getPortForTransport(server, proto);
    }

    /**
     * Each known transport uses its own port field when positive and otherwise falls back to
     * serverPort, which may itself be 0. Example: reality with serverPortReality 0 and serverPort
     * 8443 gives 8443.
     */
    public static int getPortForTransport(HaloServer server, String transport) {
        if ("xhttp".equals(transport)) {
            return server.serverPortXhttp > 0 ? server.serverPortXhttp : server.serverPort;
        } else if ("ws".equals(transport)) {
            return getWsPort(server) > 0 ? getWsPort(server) : server.serverPort;
        } else if ("grpc".equals(transport)) {
            return server.serverPortGrpc > 0 ? server.serverPortGrpc : server.serverPort;
        } else if ("reality".equals(transport)) {
            return server.serverPortReality > 0 ? server.serverPortReality : server.serverPort;
        } else if ("tls".equals(transport)) {
            return server.serverPortTls > 0 ? server.serverPortTls : server.serverPort;
        } else if ("hysteria2".equals(transport)) {
            return server.serverPortHy2 > 0 ? server.serverPortHy2 : server.serverPort;
        } else if ("ik2".equals(transport)) {
            return server.serverPortIk > 0 ? server.serverPortIk : server.serverPort;
        } else {
            // Unknown transports, such as a raw protocol name, get serverPort when it is positive
            // and 443 otherwise.
            return server.serverPort > 0 ? server.serverPort : 443;
        }
    }

    /**
     * @param callback 单个服务器 ping 完成后回调（可传 null）
     * @return PingResult 包含可达/不可达两组服务器列表
     */
    public static PingResult pingServers(final List<HaloServer> pingList, PingCallback callback) {
        // Blocks the caller until every server is probed or the timeout passes, while the probes
        // run concurrently on schedulePool.
        PingResult result = new PingResult();

        if (pingList == null || pingList.isEmpty()) {
            // A null or empty input returns the immutable shared empty list for both groups, so
            // callers must not add to them.
            result.pingFailList = result.pingSuccessList = Collections.emptyList();
            return result;
        }

        final int size = pingList.size();
        Logger.log("PingUtils", "ping开始: " + size + "个");

        final List<HaloServer> pingSuccessList = Collections.synchronizedList(new ArrayList<>());
        // The fail list starts as a copy of every server. A server leaves it only when a TCP
        // connect succeeds, so servers still pending when the wait times out are reported as
        // failures.
        final List<HaloServer> pingFailList = Collections.synchronizedList(new ArrayList<>(pingList));
        CountDownLatch latch = new CountDownLatch(size);
        // Allows 3 more seconds for each full 50 servers on top of 5, capped at 60. Example: 120
        // servers gives 5 + 2*3 = 11 seconds, and 1000 servers gives 65, clamped to 60.
        int timeout = Math.min(60, Math.max(5, 5 + (size / 50) * 3));
        // 限制并发：最多 50 个 socket 连接同时进行
        final Semaphore semaphore = new Semaphore(50);

        for (int i = 0; i < size; i++) {
            final int index = i;
            // Each task holds a pool thread even while waiting for a permit. With more than 50
            // servers, the extra tasks sit blocked in acquire until earlier ones release.
            schedulePool.execute(() -> {
                HaloServer server = null;
                boolean tcpReachable = false;
                try {
                    semaphore.acquire();
                    server = pingList.get(index);
                    // A null entry gives up its permit and counts the latch down without probing;
                    // it stays in the fail list's initial copy.
                    if (server == null) {
                        semaphore.release();
                        if (callback != null && server != null) {
                            server.pingResult2 = 1;
                            callback.onePingFinish(server);
                        }
                        latch.countDown();
                        return;
                    }
                    // 直接用原始 socket 做 TCP 连接测速
                    String addr = getServerAddress(server);
                    if (addr == null || addr.isEmpty()) {
                        // 无有效地址，标记为不可达
                        server.pingDelayTime = -1;
                        tcpReachable = false;
                    } else {
                        // Cleared first so a server that fails below keeps -1 rather than a delay
                        // left over from an earlier round.
                        server.pingDelayTime = -1; // 先标记为不可达
                        long ctMs = System.currentTimeMillis();
                        // 直接新建 socket TCP connect，连 443 端口
                        try (Socket sock = new Socket()) {
                            // The first attempt always targets port 443 with a 2-second connect
                            // timeout, whatever transport the server uses.
                            sock.connect(new InetSocketAddress(HostSetting.resolve(addr), 443), 2000);
                            if (sock.isConnected()) {
                                long elapsed = System.currentTimeMillis() - ctMs;
                                // The delay is wall-clock connect time with a floor of 1, so a
                                // connect under a millisecond records 1 and stays distinct from
                                // -1.
                                server.pingDelayTime = Math.max(1, elapsed);
                                tcpReachable = true;
                            }
                        } catch (Exception e) {
                            // 443 失败，尝试用服务器配置的实际端口；无可用端口时按失败处理
                            int port = getCurrentPort(server);
                            // A second try on 443 would repeat the failed attempt, and a
                            // non-positive port cannot be used. In both cases the original
                            // exception goes to the outer handler, which marks the server failed.
                            if (port <= 0 || port == 443) {
                                throw e;
                            }
                            // Timed on its own so the delay covers only the fallback connect, not
                            // the failed 443 attempt.
                            long ctMs2 = System.currentTimeMillis();
                            try (Socket sock = new Socket()) {
                                sock.connect(new InetSocketAddress(HostSetting.resolve(addr), port), 2000);
                                if (sock.isConnected()) {
                                    server.pingDelayTime = Math.max(1, System.currentTimeMillis() - ctMs2);
                                    tcpReachable = true;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    semaphore.release();
                    if (server != null) {
                        server.pingResult2 = tcpReachable ? 2 : 1;
                        if (tcpReachable) {
                            pingSuccessList.add(server);
                            pingFailList.remove(server);
                            if (server.serverDomain != null) {
                                ServerManager.getInstance().allowedPackages.add(server.serverDomain);
                            }
                        }
                        if (callback != null) callback.onePingFinish(server);
                    }
                    latch.countDown();
                    return;
                } catch (Exception e) {
                    // Connect failures on both ports end here. The reason is shortened to a label
                    // for the log, and the server is marked failed with pingResult2 1 and a -1
                    // delay.
                    String reason = describePingError(e);
                    if (server != null) {
                        server.pingDelayTime = -1;
                        Logger.log("PingUtils", server.serverCountry + " - " + server.serverCity + " TCP ping failed: " + reason);
                    } else {
                        Logger.log("PingUtils", "serverPing 错误: " + reason);
                    }
                    semaphore.release();
                    if (server != null) {
                        server.pingResult2 = 1;
                        if (callback != null) callback.onePingFinish(server);
                    }
                    latch.countDown();
                    return;
                } catch (Error e) {
                    // 出现 Error 时同样释放信号量并计数，然后继续抛出
                    semaphore.release();
                    if (server != null) {
                        server.pingResult2 = tcpReachable ? 2 : 1;
                        if (tcpReachable) {
                            pingSuccessList.add(server);
                            pingFailList.remove(server);
                            if (server.serverDomain != null) {
                                ServerManager.getInstance().allowedPackages.add(server.serverDomain);
                            }
                        }
                        if (callback != null) callback.onePingFinish(server);
                    }
                    latch.countDown();
                    throw e;
                }
                // Normal exit: pingResult2 is 2 when reachable and 1 otherwise, and a reachable
                // server moves from the fail list to the success list.
                semaphore.release();
                server.pingResult2 = tcpReachable ? 2 : 1;
                if (tcpReachable) {
                    pingSuccessList.add(server);
                    pingFailList.remove(server);
                    if (server.serverDomain != null) {
                        // A reachable server also adds its domain to ServerManager's
                        // allowedPackages; a null domain is skipped.
                        ServerManager.getInstance().allowedPackages.add(server.serverDomain);
                    }
                }
                // 通知回调
                if (callback != null) {
                    // Called from the pool thread, possibly at the same time as other servers'
                    // callbacks.
                    callback.onePingFinish(server);
                }
                latch.countDown();
            });
        }

        try {
            // A timeout only logs. The method still returns the lists as they stand, while
            // unfinished tasks keep running.
            if (!latch.await(timeout, TimeUnit.SECONDS)) {
                Logger.log("PingUtils", "ping 等待超时 " + timeout + "s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.log("PingUtils", "ping 被中断");
        }

        // The synchronized wrappers are returned as they are, not copied.
        result.pingSuccessList = pingSuccessList;
        result.pingFailList = pingFailList;
        Logger.log("PingUtils", "ping结束 成功: " + pingSuccessList.size() + " 失败: " + pingFailList.size());

        return result;
    }

    /**
     * 异步 ping，结果通过回调返回
     */
    public static void pingServersAsync(final List<HaloServer> pingList, final PingCallback callback) {
        // Runs the blocking pingServers on a pool thread, so the caller returns at once. finish
        // then receives the same lists pingServers returned, after every probe or the timeout.
        schedulePool.execute(new Runnable() {
            @Override
            public void run() {
                PingResult result = pingServers(pingList, callback);
                if (callback != null) {
                    callback.finish(result.pingSuccessList, result.pingFailList);
                }
            }
        });
    }

    /**
     * Turns an exception into a short log label. The cause's message takes the place of the
     * throwable's own when it has one. Refused, timeout and unresolved-host texts map to fixed
     * labels, and a message over 80 characters is cut to its first 77 plus an ellipsis. Example: a
     * 100-character message becomes 77 characters followed by ..., 80 in all.
     */
    public static String describePingError(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        Throwable cause = throwable.getCause();
        if (cause != null && cause.getMessage() != null) {
            message = cause.getMessage();
        }
        if (message != null) {
            if (message.contains("ECONNREFUSED") || message.contains("Connection refused")) {
                return "连接被拒";
            }
            if (message.contains("ETIMEDOUT") || message.contains("timed out") || message.contains("timeout")) {
                return "超时";
            }
            if (message.contains("UnknownHost") || message.contains("Unable to resolve")) {
                return "无法解析";
            }
            if (message.length() > 80) {
                return message.substring(0, 77) + "...";
            }
        }
        // With no message at all, the exception's simple class name is used.
        return message != null ? message : throwable.getClass().getSimpleName();
    }

    // ========= 内部回调接口 =========

    public interface PingCallback {
        /**
         * Called once per probed server from a pool thread as soon as that server's result is set.
         */
        void onePingFinish(HaloServer server);

        /**
         * Called by pingServersAsync with the reachable and unreachable lists after the wait ends.
         */
        void finish(List<HaloServer> successList, List<HaloServer> failList);
    }

    // ========= 连通性检测监听 =========

    public static abstract class PingListener implements PingCallback {
        /**
         * Subclasses implement the three outcome methods that runPingAsync calls. The PingCallback
         * methods below do nothing, so a listener only has to handle connectivity results.
         */
        public abstract void pingSuccess();

        /**
         * The HTTP probes call the no-argument form; the core's delay probes call the form with a
         * message.
         */
        public abstract void pingFail();

        public abstract void pingFail(String msg);

        @Override
        public void onePingFinish(HaloServer server) {
        }

        @Override
        public void finish(List<HaloServer> successList, List<HaloServer> failList) {
        }
    }

}
