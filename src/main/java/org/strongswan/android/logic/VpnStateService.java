/*
 * Keeps one connection state, error and server for two VPN backends: the strongSwan service and a
 * V2Ray core that runs in a separate VPN process. Bound clients read this state and are told when
 * it changes. A connect goes through scheduleConnectAfterDelay, which raises the connection ID,
 * sets CONNECTING and starts the chosen backend 500 ms later together with a timeout. Backend
 * reports arrive through onStrongswanState or the rayMsgReceiver broadcast, are mapped to a shared
 * Event and passed through onEngineEvent into applyStateChange. State changes are posted to one
 * main-looper handler, which also runs the retry countdown and the state polling. Events from a
 * backend other than activeBackend are dropped, and a connection ID that does not match drops
 * stale reports.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;
import com.belvetec.ang.handler.NotificationManager;
import com.belvetec.ang.handler.V2RayServiceManager;
import com.belvetec.ang.service.V2RayVpnService;
import com.belvetec.ang.util.MessageUtil;

import app.logging.Logger;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.AndroidUtils;
import app.util.ProtocolSelector;
import app.util.StringUtils;
import app.util.VpnAnalytics;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.imc.ImcState;

public class VpnStateService extends Service {
    private static String TAG = VpnStateService.class.getSimpleName();
    /**
     * Process-wide flags. swVpnServiceRunning is read in this class but never set here.
     * rayVpnServiceRunning is set true on INIT_OK and PROBE_OK, and false on INIT_FAIL, STOPPED, a
     * final PROBE_FAIL and every full stop in disconnectServiceBeforeStart.
     */
    public static AtomicBoolean swVpnServiceRunning = new AtomicBoolean(false);
    public static AtomicBoolean rayVpnServiceRunning = new AtomicBoolean(false);
    /**
     * Backend that owns the current connection, chosen in applyConnectionStateForNewConnect. Any
     * accepted change to DISABLED sets it back to NONE, and events from a backend that differs
     * from it are ignored.
     */
    private volatile BackendType activeBackend = BackendType.NONE;
    private final HashSet<VpnStateListener> mListeners = new HashSet();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Raised by one for each new connection attempt and sent to the backend with the start
     * request. A report that carries a different non-negative ID counts as stale. For example,
     * after the second connect the ID is 2, so a late broadcast tagged 1 is ignored, while -1 (no
     * ID) is accepted.
     */
    private long mConnectionID = 0;
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private ImcState mImcState = ImcState.UNKNOWN;
    private HaloServer mServer;
    private Handler mHandler;
    /**
     * Tick length of the retry countdown. Each RetryHandler tick subtracts this much from
     * mRetryIn.
     */
    private static long RETRY_INTERVAL = 1000L;
    public static long MAX_RETRY_INTERVAL = 120 * 1000L;
    /**
     * Remaining and total retry delay in milliseconds. setRetryTimer sets them and resetRetryTimer
     * zeroes them. A total of zero makes RetryHandler ignore pending ticks.
     */
    private long mRetryIn;
    private long mRetryTimeout;
    private static int RETRY_MSG = 1;
    /**
     * Delayed backend start that has not run yet, or null. Timeouts, new connects and disconnects
     * cancel it so a superseded start never fires.
     */
    private Runnable mConnectAfterDelayRunnable;
    public static final String KEY_CONN_ID = "org.strongswan.android.VPN_CONN_ID";
    public static final String KEY_SERVER_DOMAIN = "org.strongswan.android.VPN_SERVER_DOMAIN";

    /**
     * Counts one probe attempt, then asks the VPN process to test the connection by sending
     * message code 6, which the log names as the measure-connect message.
     */
    private final Runnable mTestNetWorkRunnable = new Runnable() {
        @Override
        public void run() {
            testNetWorkCount.incrementAndGet();
            Logger.log("xray-flow", "[主进程] testNetWorkIsWorking 发送MSG_MEASURE_CONNECT到VPN进程 testNetWorkCount=" + testNetWorkCount.get());
            MessageUtil.INSTANCE.sendMsg2Service(getApplicationContext(), 6, "");
        }
    };
    /**
     * Probes sent for the current connection. It is reset on INIT_OK and INIT_FAIL and compared
     * with MAX_TEST_NETWORK_COUNT. With the limit of 1, the first probe raises it to 1, so a later
     * PROBE_FAIL ends the connection instead of sending another probe.
     */
    public static AtomicInteger testNetWorkCount = new AtomicInteger();
    /**
     * Posted 20 s after a strongSwan start. It acts only if the flow state, the backend and mState
     * all still say strongSwan is connecting. It then runs the timeout callback, stops the
     * services and reports DISABLED with UNREACHABLE.
     */
    private final Runnable mStrongswanConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 检查状态：如果是IKEv2，检查是否仍在连接中
            if (mFlowState == VpnFlowState.CONNECTING &&
                activeBackend == BackendType.STRONGSWAN &&
                mState == State.CONNECTING) {
                Logger.log(TAG, "strongSwan connect timeout");
                if (mConnectingTimeoutCallback != null) {
                    mConnectingTimeoutCallback.run();
                }
                // 超时后断开连接
                disconnectServiceBeforeStart();
                applyStateChange(BackendType.STRONGSWAN, State.DISABLED, ErrorState.UNREACHABLE, mServer);
            }
        }
    };

    // V2Ray 连接 20 秒超时检测
    private final Runnable mConnectingTimeoutRunnable = new Runnable() {
        // Posted only while SwanApplication.initEnabled is false; otherwise state polling takes
        // over the timeout role. Like the strongSwan timeout it acts only if the V2Ray attempt is
        // still connecting. It also cancels a pending delayed start so the core is not launched
        // after the attempt was given up.
        @Override
        public void run() {
            // 检查状态：如果是V2Ray，检查是否仍在连接中
            if (mFlowState == VpnFlowState.CONNECTING &&
                activeBackend == BackendType.V2RAY &&
                mState == State.CONNECTING) {
                Logger.log(TAG, "V2Ray connect timeout (20s)");
                if (mConnectingTimeoutCallback != null) {
                    mConnectingTimeoutCallback.run();
                }
                // 取消延迟连接任务，避免超时后仍然连接
                if (mConnectAfterDelayRunnable != null) {
                    mHandler.removeCallbacks(mConnectAfterDelayRunnable);
                    mConnectAfterDelayRunnable = null;
                }
                // 超时后断开服务并设置状态
                disconnectServiceBeforeStart();
                applyStateChange(BackendType.V2RAY, State.DISABLED, ErrorState.UNREACHABLE, mServer);
            }
        }
    };
    /**
     * Gives the retry delay for an error in setRetryTimer. It is reset on each new connect, on
     * every CONNECTED and on a fresh strongSwan start.
     */
    private RetryTimeoutProvider mTimeoutProvider = new RetryTimeoutProvider();
    /**
     * Number of probes allowed per V2Ray connection before PROBE_FAIL becomes final.
     */
    private int MAX_TEST_NETWORK_COUNT = 1;
    /**
     * Polling runs every 2.5 s, so 10 polls time out 25 s after polling starts.
     */
    private static final long STATE_POLL_INTERVAL_MS = 2500L;
    private static final int STATE_POLL_TIMEOUT_COUNT = 10;
    /** DISCONNECTING 状态下判定 IDLE 前至少轮询的轮数 */
    private static final int STATE_POLL_DISCONNECTING_MIN_COUNT = 2;
    /**
     * Current polling loop. startStatePolling replaces it and stopStatePolling clears it.
     */
    private Runnable mStatePollingRunnable;
    private int mStatePollingCount = 0;
    /** 连接超时回调 */
    private Runnable mConnectingTimeoutCallback;
    /** 主动断开预期：置 true 时收到 STOPPED 视为断开成功，否则按抑制计数或当前状态处理 */
    private volatile boolean mExpectingStopSuccess = false;
    /** 主进程主动停掉 core 后暂态 STOPPED 抑制计数 */
    private final AtomicInteger mSuppressStopSuccessCount = new AtomicInteger();
    /**
     * Coarser flow state kept next to mState. It changes only through setFlowState, which checks
     * that the transition is allowed and starts or stops state polling.
     */
    private volatile VpnFlowState mFlowState = VpnFlowState.IDLE;

    public static int getRetryMsg() {
        return RETRY_MSG;
    }

    public static String getTag() {
        return TAG;
    }

    public static String getQueueIndexStr() {
        return getCurrentQueueIndexStr();
    }

    /**
     * Static access to the instance's probe limit.
     */
    public static int getMaxTestNetworkCount(VpnStateService vpnStateService) {
        return vpnStateService.MAX_TEST_NETWORK_COUNT;
    }

    /**
     * Builds the log suffix that shows the 1-based position of the queue index within the selected
     * title's usable servers, or within the full server list if the title has none. The modulo and
     * the negative fix keep the index in range. For example, queue index -1 with 5 servers gives
     * -1 % 5 = -1, then +5 = 4, shown as "5/5". A missing manager or an empty list gives an empty
     * string.
     */
    private static String getCurrentQueueIndexStr() {
        ServerManager serverManager = ServerManager.getInstance();
        if (serverManager == null) {
            return "";
        }
        HaloServerTitle title = serverManager.selectedTitle;
        List servers;
        if (title == null || (servers = title.usefulHaloServers) == null) {
            servers = serverManager.getServerList();
        }
        if (servers != null && servers.size() != 0) {
            int size = servers.size();
            int index = serverManager.getQueueIndex() % size;
            if (index < 0) {
                index += size;
            }
            index++;
            return ", 服务器序号: " + index + "/" + size;
        }
        return "";
    }

    /**
     * Resets all connection fields for a new attempt but does not notify listeners, so callers
     * notify afterwards. Clearing mExpectingStopSuccess stops a later STOPPED from being taken as
     * a user disconnect. The suppress count is left as it is, so stops counted earlier still
     * absorb their STOPPED replies.
     */
    private void applyConnectionStateForNewConnect(HaloServer haloServer, boolean rayPreferred) {
        mExpectingStopSuccess = false;
        activeBackend = rayPreferred ? BackendType.V2RAY : BackendType.STRONGSWAN;
        mConnectionID++;
        mServer = haloServer;
        mState = State.CONNECTING;
        mError = ErrorState.NO_ERROR;
        mImcState = ImcState.UNKNOWN;
        mTimeoutProvider.reset();
        // Moving into CONNECTING starts state polling, unless the flow was already CONNECTING or
        // the transition is rejected.
        setFlowState(VpnFlowState.CONNECTING);
    }
    /**
     * A null engine, or any value without a match, gives NONE.
     */
    private static BackendType toBackendType(Engine engine) {
        if (engine == null) return BackendType.NONE;
        switch (engine) {
            case V2RAY:
                return BackendType.V2RAY;
            case STRONGSWAN:
                return BackendType.STRONGSWAN;
            default:
                return BackendType.NONE;
        }
    }

    /**
     * Derives the UI event, and the order of checks matters. DISABLED with UNREACHABLE gives
     * UNREACHABLE, DISABLED with any other error gives PROBE_FAIL, and both CONNECTING and INIT
     * give INIT_OK. CONNECTED with an error falls through to NONE, and INIT_FAIL is never
     * returned.
     */
    private static VpnUiEvent mapStateErrorToUiEvent(State state, ErrorState error) {
        if (state == null) return VpnUiEvent.NONE;
        if ((state == State.CONNECTED) && (error == ErrorState.NO_ERROR)) {
            return VpnUiEvent.CONNECTED;
        }
        if (state == State.DISABLED && (error == ErrorState.NO_ERROR)) {
            return VpnUiEvent.DISCONNECTED;
        }
        if (state == State.DISABLED && (error != ErrorState.NO_ERROR)) {
            if (error == ErrorState.UNREACHABLE) return VpnUiEvent.UNREACHABLE;
            return VpnUiEvent.PROBE_FAIL;
        }
        if (state == State.CONNECTING) return VpnUiEvent.INIT_OK;
        if (state == State.DISCONNECTING) return VpnUiEvent.DISCONNECTING;
        if (state == State.INIT) return VpnUiEvent.INIT_OK;
        return VpnUiEvent.NONE;
    }

    /**
     * Turns a strongSwan state into a shared event. An error while DISABLED or CONNECTING becomes
     * PROBE_FAIL, so onEngineEvent ends the connection with that error. DISCONNECTING and INIT
     * give null, and onStrongswanState drops them.
     */
    private static Event strongswanStateToEvent(State state, ErrorState error) {
        if (state == null) return null;
        switch (state) {
            case DISABLED:
                if (error != null && error != ErrorState.NO_ERROR) return Event.PROBE_FAIL;
                return Event.STOPPED;
            case CONNECTING:
                if (error != null && error != ErrorState.NO_ERROR) return Event.PROBE_FAIL;
                return Event.INIT_OK;
            case CONNECTED:
                return Event.PROBE_OK;
            default:
                return null;
        }
    }

    /**
     * Any key without a case gives null, which onV2RayMessage logs and drops.
     */
    private static Event v2rayKeyToEvent(int key) {
        switch (key) {
            case 31:
                return Event.INIT_OK;
            case 32:
                return Event.INIT_FAIL;
            case 41:
                return Event.STOPPED;
            case 61:
                return Event.PROBE_OK;
            case 62:
                return Event.PROBE_FAIL;
            default:
                return null;
        }
    }

    /**
     * Shared state machine for both engines. It drops events from an engine that is not
     * activeBackend and takes a non-null server as current. For V2Ray it handles the side effects
     * first: running flag, probe counter, notification, probe retry and core stop. It then passes
     * the resulting State and ErrorState to applyStateChange, which applies them later on the
     * handler. strongSwan events skip those side effects.
     */
    public void onEngineEvent(Engine engine, Event event, ErrorState error, HaloServer server) {
        if (engine == null || event == null) return;
        if (toBackendType(engine) != activeBackend) {
            Logger.log(TAG, "ignore event from other engine: engine=" + engine + ", active=" + activeBackend);
            return;
        }
        // A null server keeps the current one.
        if (server != null) mServer = server;
        
        String serverName;

        switch (event) {
            case INIT_OK:
                if (engine == Engine.V2RAY) {
                    rayVpnServiceRunning.set(true);
                    testNetWorkCount.set(0); // 重置测连计数，清除之前可能累积的值
                    // 在开始测连之前更新通知为连接中
                    serverName = (server != null) ? server.getShowName() : "";
                    NotificationManager.INSTANCE.showNotification(null, State.CONNECTING, serverName);

                    Logger.log("xray-flow", "[主进程] onEngineEvent INIT_OK，准备测连 testNetWorkCount=0");
                    Logger.log(TAG, "start_init_success, testNetWorkCount:" + testNetWorkCount.get());

                    // Starts the probe. State stays CONNECTING until PROBE_OK, or a final
                    // PROBE_FAIL, arrives.
                    testNetWorkIsWorking();
                }
                applyStateChange(toBackendType(engine), State.CONNECTING, ErrorState.NO_ERROR, server);
                break;
            case INIT_FAIL:
                if (engine == Engine.V2RAY) {
                    rayVpnServiceRunning.set(false);
                    testNetWorkCount.set(0);
                    VpnAnalytics.logEvent("START_INIT_FAILURE");
                    Logger.log("xray-flow", "[主进程] onEngineEvent INIT_FAIL core启动失败");
                    Logger.log(TAG, "start_init_fail");
                }
                // A missing error becomes GENERIC_ERROR. From V2Ray this is always GENERIC_ERROR,
                // because onV2RayMessage passes it for this key.
                applyStateChange(toBackendType(engine), State.DISABLED, error == null ? ErrorState.GENERIC_ERROR : error, server);
                break;
            case STOPPED:
                if (engine == Engine.V2RAY) {
                    rayVpnServiceRunning.set(false);
                    Logger.log("xray-flow", "[主进程] onEngineEvent STOPPED"
                            + " mExpectingStopSuccess=" + mExpectingStopSuccess
                            + " suppressStopCount=" + mSuppressStopSuccessCount.get()
                            + " mState=" + mState
                            + " stoppedServer=" + (server != null ? server.serverIp : "null")
                            + " stoppedProtocol=" + (server != null ? server.getCurrentProtocol() : "null")
                            + " currentServer=" + (mServer != null ? mServer.serverIp : "null")
                            + " currentProtocol=" + (mServer != null ? mServer.getCurrentProtocol() : "null"));
                    // Checked before the suppress count so a user stop is never absorbed, and it
                    // also clears any leftover count.
                    if (mExpectingStopSuccess) {
                        // 用户主动断开 或 我们预期的断开：更新状态
                        mExpectingStopSuccess = false;
                        mSuppressStopSuccessCount.set(0);
                        applyStateChange(BackendType.V2RAY, State.DISABLED, ErrorState.NO_ERROR, server);
                        Logger.log(TAG, "vpn_stop_success (user/our disconnect)");
                        break;
                    }
                    // Each internal stop counted by disconnectServiceBeforeStart absorbs one
                    // STOPPED without changing state, so an old core stopping during a reconnect
                    // does not set the new attempt to DISABLED. For example, with a count of 2 the
                    // next two STOPPED events are ignored and the third is applied. The check
                    // below keeps the count from going negative.
                    if (mSuppressStopSuccessCount.get() > 0) {
                        int remaining = mSuppressStopSuccessCount.decrementAndGet();
                        if (remaining < 0) {
                            mSuppressStopSuccessCount.set(0);
                            remaining = 0;
                        }
                        Logger.log(TAG, "ignore STOPPED (internal cleanup before fallback)"
                                + ", remainingSuppressStopCount=" + remaining);
                        break;
                    }
                    // 根据状态处理
                    if (mState == State.CONNECTING) {
                        // While connecting, a STOPPED whose server has a different domain or
                        // protocol than the current one is taken as belonging to an earlier
                        // attempt and ignored. If either side is null the comparison is skipped.
                        if (server != null && mServer != null && !java.util.Objects.equals(server.serverDomain, mServer.serverDomain)) {
                            Logger.log(TAG, "ignore STOPPED (stale from old connection)"
                                    + ", stoppedServer=" + server.serverIp
                                    + " currentServer=" + (mServer != null ? mServer.serverIp : "null"));
                            break;
                        }
                        String stoppedProtocol = (server != null) ? server.getCurrentProtocol() : null;
                        String currentProtocol = (mServer != null) ? mServer.getCurrentProtocol() : null;
                        if (stoppedProtocol != null && currentProtocol != null && !stoppedProtocol.equals(currentProtocol)) {
                            Logger.log(TAG, "ignore STOPPED (stale from old protocol)"
                                    + ", stoppedProtocol=" + stoppedProtocol
                                    + " currentProtocol=" + currentProtocol);
                            break;
                        }
                        // A STOPPED while connecting that matches the current server, or has no
                        // server to compare, ends the attempt as a plain DISABLED.
                        applyStateChange(BackendType.V2RAY, State.DISABLED, ErrorState.NO_ERROR, server);
                        Logger.log(TAG, "vpn_stop_success (state was CONNECTING, e.g. from widget/tile stop)");
                        break;
                    }
                    applyStateChange(BackendType.V2RAY, State.DISABLED, ErrorState.NO_ERROR, server);
                    Logger.log(TAG, "vpn_stop_success");
                    break;
                }
                // strongSwan reaches STOPPED only without an error, so this yields DISABLED with
                // NO_ERROR.
                applyStateChange(toBackendType(engine), State.DISABLED, error == null ? ErrorState.NO_ERROR : error, server);
                break;
            // PROBE_OK is the only event that moves a connection to CONNECTED.
            case PROBE_OK:
                if (engine == Engine.V2RAY) {
                    rayVpnServiceRunning.set(true);

                    // 发送测连成功的通知（显示连接成功状态）
                    serverName = (server != null) ? server.getShowName() : "";
                    NotificationManager.INSTANCE.showNotification(null, State.CONNECTED, serverName);

                    Logger.log("xray-flow", "[主进程] onEngineEvent PROBE_OK 测连成功，连接完成");
                    Logger.log(TAG, "MEASURE_CONNECT_SUCCESS");
                }
                applyStateChange(toBackendType(engine), State.CONNECTED, ErrorState.NO_ERROR, server);
                break;
            case PROBE_FAIL:
                if (engine == Engine.V2RAY) {
                    // With a limit of 1, a retry happens only if PROBE_FAIL arrives before the
                    // first probe runnable has raised the counter.
                    if (testNetWorkCount.get() < MAX_TEST_NETWORK_COUNT) {
                        Logger.log("xray-flow", "[主进程] onEngineEvent PROBE_FAIL 测连失败，重试 testNetWorkCount=" + testNetWorkCount.get());
                        testNetWorkIsWorking();
                        break;
                    }
                    // 开关开启且 V2Ray VPN 服务存活时只停 core，保留 VPN 服务
                    boolean keepWarmAug = AdConfig.getInstance().isEnabled() && V2RayVpnService.isAlive();
                    if (keepWarmAug) {
                        // 取消挂起的测连任务，避免停 core 后再次发送测连
                        mHandler.removeCallbacks(mTestNetWorkRunnable);
                        V2RayServiceManager.INSTANCE.stopCoreLoopKeepingServiceAsync("probe_fail");
                        Logger.log("xray-flow", "[main] PROBE_FAIL keep service alive, skip disconnectServiceBeforeStart");
                    } else {
                        disconnectServiceBeforeStart();
                    }
                    rayVpnServiceRunning.set(false);
                    // A missing error becomes UNREACHABLE, which is also what onV2RayMessage
                    // passes for a failed probe.
                    applyStateChange(BackendType.V2RAY, State.DISABLED, error == null ? ErrorState.UNREACHABLE : error, server);
                    Logger.log("xray-flow", "[主进程] onEngineEvent PROBE_FAIL 测连失败，已达重试上限，停止连接");
                    Logger.log(TAG, "MEASURE_CONNECT_FAIL");
                    if (!keepWarmAug) {
                        // Called before the posted DISABLED change runs on the handler.
                        V2RayServiceManager.INSTANCE.stopCoreLoop(false);
                    }
                } else {
                    applyStateChange(toBackendType(engine), State.DISABLED, error == null ? ErrorState.UNREACHABLE : error, server);
                }
                break;
        }
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public ImcState getImcState() {
        return mImcState;
    }

    public HaloServer getServer() {
        return mServer;
    }

    public long getConnectionID() {
        return mConnectionID;
    }

    /**
     * Computed from the current state and error on every call; it is not stored.
     */
    public VpnUiEvent getUiEvent() {
        return mapStateErrorToUiEvent(mState, mError);
    }

    /**
     * Bundles the fields and the derived UI event so a caller gets them together in one object.
     */
    public StateSnapshot getSnapshot() {
        return new StateSnapshot(mState, mError, mServer, mConnectionID, mapStateErrorToUiEvent(mState, mError));
    }

    /**
     * Immutable holder. server refers to the same object as mServer; it is not a copy.
     */
    public static final class StateSnapshot {
        public final State state;
        public final ErrorState error;
        public final HaloServer server;
        public final long connectionID;
        public final VpnUiEvent uiEvent;

        public StateSnapshot(State state, ErrorState error, HaloServer server, long connectionID, VpnUiEvent uiEvent) {
            this.state = state;
            this.error = error;
            this.server = server;
            this.connectionID = connectionID;
            this.uiEvent = uiEvent;
        }
    }

    /**
     * Listeners are kept in a HashSet, so adding the same one twice has no effect and the order of
     * notification is not defined. They are held until unregistered.
     */
    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns a LocalBinder, which gives in-process clients the service object itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The handler has to exist before any method that posts to it is called.
        mHandler = new RetryHandler(this);
        // 每次创建时重新注册广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//android 13
            // From Android 13 the framework method takes the not-exported flag directly. Older
            // versions pass the same flag through ContextCompat, so broadcasts from other apps are
            // not delivered.
            registerReceiver(rayMsgReceiver, new IntentFilter("com.halopro.ray.action.activity"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, rayMsgReceiver, new IntentFilter("com.halopro.ray.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onDestroy() {
        // Ends the polling loop before the receiver goes away.
        stopStatePolling();
        // 服务销毁时注销广播接收器
        unregisterReceiver(rayMsgReceiver);
    }

    /**
     * Starts a new connection to server. It cancels both connect timeouts and any pending start,
     * picks the backend, resets the state and notifies listeners. 500 ms later it launches the
     * backend. V2Ray gets its 20 s timeout before it starts, and only when initEnabled is false.
     * strongSwan always gets its timeout after the start request. A null server returns with
     * nothing changed.
     */
    public void scheduleConnectAfterDelay(final Context context, final HaloServer server) {
        if (server == null) {
            return;
        }
        mHandler.removeCallbacks(mStrongswanConnectTimeoutRunnable);
        mHandler.removeCallbacks(mConnectingTimeoutRunnable);

        if (mConnectAfterDelayRunnable != null) {
            mHandler.removeCallbacks(mConnectAfterDelayRunnable);
            mConnectAfterDelayRunnable = null;
        }

        // The backend comes from the server's protocol. The protocol computed below is used only
        // for the log lines.
        boolean rayPreferred = isV2RayBackend(server);
        String protocol = server.getCurrentProtocol();
        if (StringUtils.isBlank(protocol)) {
            protocol = ProtocolSelector.primaryProtocol(server);
        }
        Logger.log("xray-flow", "[主进程] scheduleConnectAfterDelay 协议: " + protocol
                + ", 走 " + (rayPreferred ? "V2Ray" : "strongSwan")
                + " server=" + server.serverIp);
        Logger.log(TAG, "scheduleConnectAfterDelay 当前协议: " + protocol
                + ", 走 " + (rayPreferred ? "V2Ray" : "strongSwan"));

        applyConnectionStateForNewConnect(server, rayPreferred);


        // Posted so listeners see CONNECTING with the new ID before the backend is started.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String serverName = (server != null) ?
                    server.serverIp + ", "+server.getShowName()
                        + ((server.getCurrentProtocol() != null) ? (" 协议:" + server.getCurrentProtocol()) : "")
                        + (((server.supportedProtocolQueue != null && server.supportedProtocolQueue.size() > 0)) ? (" 协议序号:" + (server.currentProtocolIndex + 1) + "/" + server.supportedProtocolQueue.size()) : "")
                        + VpnStateService.getQueueIndexStr() : "null";
                Logger.log(TAG, "连接状态: " + mState + ", 错误: " + mError + ", 服务器: " + serverName);

                for (VpnStateListener listener : mListeners) {
                    listener.stateChanged();
                }
            }
        });


        // Captures rayPreferred and server at scheduling time. Clearing its own reference first
        // means later cancels do not remove a runnable that has already run.
        mConnectAfterDelayRunnable = new Runnable() {
            @Override
            public void run() {
                mConnectAfterDelayRunnable = null;
                if (rayPreferred) {
                    // 启动 20 秒超时检测
                    if (!SwanApplication.initEnabled) {
                        mHandler.postDelayed(mConnectingTimeoutRunnable, 20000);
                    }
                    v2rayConnectVpn(context, server, false);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("action_default_vpn_server", server);
                    // The true flag resets the timeout provider and sends the request as a fresh
                    // start instead of a retry.
                    strongswanConnectVpn(bundle, true);
                    mHandler.postDelayed(mStrongswanConnectTimeoutRunnable, 1000 * 20L);
                }
            }
        };
        mHandler.postDelayed(mConnectAfterDelayRunnable, 500);
    }

    @Deprecated
    public void startVpnService(Context context, HaloServer server) {
        if (server == null) {
            return;
        }
        // keep-warm 时跳过 disconnectServiceBeforeStart
        boolean keepAlive = shouldUseV2RayKeepAliveSwitch(server);
        // In the keep-alive case the running V2Ray service is not stopped. Otherwise both services
        // are stopped before scheduling.
        if (!keepAlive) {
            disconnectServiceBeforeStart();
        }
        // 不论 keep-warm 与否都调用 scheduleConnectAfterDelay：它会重置连接状态并通知监听器
        scheduleConnectAfterDelay(context, server);
    }

    /**
     * Always a full stop, because warm mode is off.
     */
    public void disconnectServiceBeforeStart() {
        disconnectServiceBeforeStart(false);
    }

    /**
     * keepWarm=true 且 Ray 确实处于 warm idle 时，跳过 V2Ray 相关清理（zombie 清理 + MSG_STATE_STOP）；
     * 否则走完整 stop + MSG_STATE_STOP。StrongSwan 服务不受 keepWarm 影响。
     */
    public void disconnectServiceBeforeStart(boolean keepWarm) {
        // Cancels the pending probe and the pending delayed start first, so neither fires after
        // the stop.
        mHandler.removeCallbacks(mTestNetWorkRunnable);
        if (mConnectAfterDelayRunnable != null) {
            mHandler.removeCallbacks(mConnectAfterDelayRunnable);
            mConnectAfterDelayRunnable = null;
        }

        // Read once so the decisions below use the state from before this method clears the V2Ray
        // flag.
        final boolean swRunning = swVpnServiceRunning.get();
        final boolean rayRunning = rayVpnServiceRunning.get();
        // keepWarm 只有在 Ray 真处于 warm idle 时才生效；否则一律走完整 stop + MSG_STATE_STOP
        final boolean preserveWarmV2Ray = keepWarm && V2RayServiceManager.INSTANCE.isWarmIdle();

        Logger.log("", "disconnectServiceBeforeStart: sw=" + swRunning + " ray=" + rayRunning + " keepWarm=" + preserveWarmV2Ray);
        // 系统 VPN 仍开启但两个服务都未运行时，强制清理残留的 VPN 服务；
        // preserveWarmV2Ray=true 时跳过该清理
        boolean vpnOn = false;
        // If the VPN check throws, the VPN counts as off, so no forced cleanup happens.
        try {
            vpnOn = AndroidUtils.isVpnOn(getApplicationContext());
        } catch (Exception e) {
            Logger.log(TAG, "disconnectServiceBeforeStart: check system VPN failed " + e.getMessage());
        }
        if (vpnOn && !swRunning && !rayRunning && !preserveWarmV2Ray) {
            Logger.log("xray-flow", "[主进程] disconnectServiceBeforeStart zombie 强制清理");
            V2RayServiceManager.INSTANCE.forceStopVService(getApplicationContext(), "zombie-vpn-before-start");
        }
        // A running strongSwan service is told to disconnect.
        if (swRunning) {
            disconnect();
        }
        // preserveWarmV2Ray 时跳过 suppressCount +1 / MSG_STATE_STOP
        if (!preserveWarmV2Ray) {
            // A user stop sets mExpectingStopSuccess first. Its STOPPED must reach the success
            // branch and not be swallowed, so no suppression is added for it.
            // Counted only when a V2Ray core is there to answer the stop with 41.
            if (!mExpectingStopSuccess && (rayRunning || V2RayServiceManager.INSTANCE.isRunning())) {
                // Capped at 4. For example, five internal stops in a row leave the count at 4, so
                // at most four later STOPPED replies are absorbed.
                int suppressCount = mSuppressStopSuccessCount.incrementAndGet();
                if (suppressCount > 4) {
                    suppressCount = 4;
                    mSuppressStopSuccessCount.set(suppressCount);
                }
                Logger.log("xray-flow", "[main] disconnectServiceBeforeStart mark internal STOP_SUCCESS suppress count=" + suppressCount);
            }
            Logger.log("xray-flow", "[主进程] disconnectServiceBeforeStart 发送MSG_STATE_STOP到VPN进程");
            // Message code 4 is logged as the stop message for the VPN process. The running flag
            // is cleared at once, without waiting for STOPPED.
            MessageUtil.INSTANCE.sendMsg2Service(getApplicationContext(), 4, "");
            rayVpnServiceRunning.set(false);
        } else {
            Logger.log("xray-flow", "[主进程] preserveWarmV2Ray: skip zombie + suppressCount + MSG_STATE_STOP (warm 保活)");
        }
        // Clears the session host on every path, warm or not.
        SessionState.getInstance().host = "";
    }

    /**
     * Zeroing the retry timer makes the next retry tick return without reconnecting. The error is
     * cleared on the handler without notifying listeners. The strongSwan service is then started
     * with the disconnect action.
     */
    public void disconnect() {
        resetRetryTimer();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mError = ErrorState.NO_ERROR;
            }
        });
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
        ContextCompat.startForegroundService(context, intent);
    }

    private void resetRetryTimer() {
        mRetryTimeout = 0;
        mRetryIn = 0;
    }

    /**
     * Returns true when the V2Ray backend should be used. A non-blank protocol other than "old"
     * decides: "ik2" means strongSwan and any other value, listed or not, means V2Ray. A blank or
     * "old" protocol falls back to serverProtocol, where only "IK2" or "IKEv1/IKEv2" mean
     * strongSwan.
     */
    private boolean resolveBackendType(HaloServer server) {
        String protocol = server.getCurrentProtocol();
        if (StringUtils.isBlank(protocol)) {
            protocol = ProtocolSelector.primaryProtocol(server);
        }
        if (StringUtils.isNotBlank(protocol) && !"old".equals(protocol)) {
            if ("ik2".equals(protocol)) {
                return false;
            }

            if ("hysteria2".equals(protocol) ||
                "tls".equals(protocol) ||
                "reality".equals(protocol) ||
                "ws".equals(protocol) ||
                "grpc".equals(protocol) ||
                "xhttp".equals(protocol)) {
                return true;
            }
            return true;
        }
        return !"IK2".equals(server.serverProtocol) && !"IKEv1/IKEv2".equals(server.serverProtocol);
    }

    public boolean isV2RayBackend(HaloServer server) {
        return resolveBackendType(server);
    }

    /**
     * Builds a new IKEv2 EAP profile from the current server on each call, using the domain as
     * both gateway and name. It returns null when there is no server.
     */
    public VpnProfile getProfile() {
        if (mServer == null) {
            return null;
        }
        VpnProfile vpnProfile = new VpnProfile();
        vpnProfile.setGateway(mServer.serverDomain);
        vpnProfile.setName(mServer.serverDomain);
        vpnProfile.setPassword(mServer.decryptPassword);
        vpnProfile.setUsername(mServer.account);
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);
        return vpnProfile;
    }

    /**
     * Applied on the handler, and listeners are notified only if the value changed. No backend
     * check is made, unlike applyStateChange.
     */
    public void setError(final ErrorState error) {
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (mError != error) {
                    mError = error;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Resets the timeout provider on every CONNECTED, even an unchanged one. It does not touch the
     * flow state or activeBackend.
     */
    public void setState(final State state) {
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (state == State.CONNECTED) {
                    mTimeoutProvider.reset();
                }
                if (mState != state) {
                    mState = state;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs change on the handler and notifies listeners only when it returns true. An exception
     * from change or from a listener is printed and swallowed, which skips the remaining listeners
     * for that round.
     */
    private void notifyListeners(final Callable<Boolean> change) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (change.call()) {
                        for (VpnStateListener listener : mListeners) {
                            listener.stateChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * AUTH_FAILED is shown as an assessment failure when the IMC state is BLOCK. Unknown errors
     * fall to the generic text.
     */
    public int getErrorText() {
        switch (mError) {
            case AUTH_FAILED:
                if (mImcState == ImcState.BLOCK) {
                    return R.string.error_assessment_failed;
                }
                return R.string.error_auth_failed;
            case PEER_AUTH_FAILED:
                return R.string.error_peer_auth_failed;
            case LOOKUP_FAILED:
                return R.string.error_lookup_failed;
            case UNREACHABLE:
                return R.string.error_unreachable;
            case PASSWORD_MISSING:
                return R.string.error_password_missing;
            case CERTIFICATE_UNAVAILABLE:
                return R.string.error_certificate_unavailable;
            case GENERIC_ERROR:
            default:
                return R.string.error_generic;
        }
    }

    /**
     * Runs on the main looper and holds the service weakly, so queued ticks do not keep a
     * destroyed service alive. Besides the retry ticks, it runs every runnable the service posts.
     */
    public static class RetryHandler extends Handler {
        WeakReference<VpnStateService> mService;

        public RetryHandler(VpnStateService service) {
            super(Looper.getMainLooper());
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each tick subtracts one interval. While time remains it notifies listeners and
            // schedules the next tick; at zero or below it restarts strongSwan as a retry. For
            // example, 3000 ms leaves 2000 after the first tick and 1000 after the second, and the
            // third tick, 3 s after the start, reconnects.
            VpnStateService service = mService.get();
            if (service == null || service.mRetryTimeout <= 0) {
                return;
            }
            service.mRetryIn -= getRetryInterval();
            if (service.mRetryIn > 0) {
                long next = SystemClock.uptimeMillis() + getRetryInterval();

                for (VpnStateListener listener : service.mListeners) {
                    listener.stateChanged();
                }
                sendMessageAtTime(obtainMessage(RETRY_MSG), next);
            } else {
                service.strongswanConnectVpn(null, false);
            }
        }
    }

    private static long getRetryInterval() {
        return RETRY_INTERVAL;
    }

    public int getRetryIn() {
        // Truncates to whole seconds, so 1500 ms reads as 1.
        return (int) (mRetryIn / 1000);
    }

    public int getRetryTimeout() {
        return (int) (mRetryTimeout / 1000);
    }

    /**
     * A null bundle is filled with the current server. c=true marks a fresh start and resets the
     * timeout provider; c=false marks the request as a retry. Either way the current connection ID
     * is added, so later strongSwan reports can be checked against it.
     */
    public void strongswanConnectVpn(Bundle bundle, boolean c){
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CharonVpnService.class);
        if(bundle == null){
            bundle = new Bundle();
            bundle.putSerializable("action_default_vpn_server", mServer);
        }
        if(c) {
            mTimeoutProvider.reset();
        }else {
            bundle.putBoolean("retry", true);
        }
        bundle.putLong("connection_id", getConnectionID());
        intent.putExtras(bundle);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * User stop. Clearing the suppress count and setting mExpectingStopSuccess must come before
     * disconnectServiceBeforeStart, so that call adds no suppression and the resulting STOPPED
     * reaches the success branch.
     */
    public void startDisconnect() {
        resetRetryTimer();
        mHandler.removeCallbacks(mStrongswanConnectTimeoutRunnable);
        mSuppressStopSuccessCount.set(0);
        mExpectingStopSuccess = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mError = ErrorState.NO_ERROR;
            }
        });
        disconnectServiceBeforeStart();
    }

    /**
     * With newConnection true it resets the state and notifies listeners itself. Called from the
     * delayed start it passes false and keeps the state set there. In either case the ID sent to
     * startVService is the current attempt's.
     */
    public void v2rayConnectVpn(Context context, HaloServer server, boolean newConnection) {
        if (server == null) {
            return;
        }
        boolean keepAlive = shouldUseV2RayKeepAliveSwitch(server);
        if (newConnection) {
            applyConnectionStateForNewConnect(server, true);
            notifyConnectionStateChanged(server);
        }
        if (!keepAlive) {
            disconnectServiceBeforeStart();
        } else {
            // keep-warm 分支也要取消挂起的 mTestNetWorkRunnable
            mHandler.removeCallbacks(mTestNetWorkRunnable);
            Logger.log("xray-flow", "[main] v2rayConnectVpn keepAlive switch: skip disconnectServiceBeforeStart");
        }
        V2RayServiceManager.INSTANCE.startVService(context, server, getConnectionID());
    }

    /**
     * 判断切换到 StrongSwan 前是否应保留 V2Ray VPN 服务、只停 core。
     *
     * 返回 true = 目标为 StrongSwan，开关开启，V2Ray VPN 服务存活且 core 未处于 warm idle
     */
    public boolean shouldParkV2RayBeforeStrongSwan(HaloServer server) {
        // Returns true only when the target is strongSwan, the config is enabled, and the V2Ray
        // service is alive but not warm idle.
        if (!AdConfig.getInstance().isEnabled()) return false;
        if (server == null) return false;
        // 目标是 StrongSwan
        if (resolveBackendType(server)) return false;
        // VPN 服务还活着、Ray core 确实在跑（isWarmIdle 为 false）
        if (!V2RayVpnService.isAlive()) return false;
        if (V2RayServiceManager.INSTANCE.isWarmIdle()) return false;  // 已处于 warm idle，不再 park
        return true;
    }

    public boolean shouldUseV2RayKeepAliveSwitch(HaloServer server) {
        if (server == null) {
            return false;
        }
        // Only the enabled flag, a V2Ray target and a live service decide the result. The running
        // flag is logged but not used.
        boolean advertisingEnabled = AdConfig.getInstance().isEnabled();
        boolean serverUsesRay = resolveBackendType(server);
        boolean vpnShellAlive = V2RayVpnService.isAlive();
        boolean rayServiceRunning = rayVpnServiceRunning.get();
        boolean need = advertisingEnabled && serverUsesRay && vpnShellAlive;
        Logger.log("xray-flow", "[main] shouldUseV2RayKeepAliveSwitch"
                + " enabled=" + advertisingEnabled
                + " isRay=" + serverUsesRay
                + " serviceAlive=" + vpnShellAlive
                + " rayRunning=" + rayServiceRunning
                + " useKeepAlive=" + need);
        return need;
    }

    /**
     * 延迟发送测连 MSG 到 VPN 进程，由 VPN 进程执行实际测连。
     */
    public void testNetWorkIsWorking() {
        // The counter is checked now but raised only when the runnable runs 750 ms later.
        Logger.log(TAG, "testNetWorkCount:"+testNetWorkCount.get());
        if(testNetWorkCount.get() < MAX_TEST_NETWORK_COUNT) {
            mHandler.postDelayed(mTestNetWorkRunnable, 750);
        } else {
            Logger.log("xray-flow", "[主进程] testNetWorkIsWorking 已达上限，不再发送测连");
        }
    }

    private final BroadcastReceiver rayMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            // A missing key reads as 0, which maps to no event. A missing connection ID reads as
            // -1, which passes the stale check.
            int key = intent.getIntExtra("key", 0);
            HaloServer haloServer = null;
            if (intent.getSerializableExtra("halo_server") instanceof HaloServer) {
                haloServer = (HaloServer) intent.getSerializableExtra("halo_server");
            }
            // 忽略其他连接的过期事件
            long eventConnId = intent.getLongExtra("connection_id", -1);
            if (eventConnId >= 0 && eventConnId != mConnectionID) {
                Logger.log("xray-flow", "[main] rayMsgReceiver ignore stale event"
                    + " key=" + key
                    + " eventConnId=" + eventConnId
                    + " mConnectionID=" + mConnectionID);
                return;
            }
            String showName = "";
            if(null != haloServer){
                showName = haloServer.getShowName();
                Logger.log("xray-flow", "[主进程] rayMsgReceiver收到 key=" + key + " server=" + haloServer.serverIp + " connectionId=" + eventConnId);
            } else {
                Logger.log("xray-flow", "[主进程] rayMsgReceiver收到 key=" + key + " server=null connectionId=" + eventConnId);
            }
            onV2RayMessage(key, haloServer, showName);
        }
    };

    /**
     * 接收 V2Ray VPN 进程回传的 key，驱动状态机。
     * @param key V2Ray 进程消息 key
     * @param server 当前服务器（error 由 key 推导：key==32 为 GENERIC_ERROR，key==62 为 UNREACHABLE，其余为 NO_ERROR）
     * @param showName 通知用服务器名
     */
    public void onV2RayMessage(int key, HaloServer server, String showName) {
        // While another backend, or none, is active, V2Ray messages are ignored. A stop reply (41)
        // still uses up one counted internal stop.
        if (activeBackend != BackendType.V2RAY) {
            // A STOPPED that arrives after the backend was reset still answers a counted internal
            // stop, so the count cannot swallow a later real stop.
            if (key == 41 && mSuppressStopSuccessCount.get() > 0) {
                mSuppressStopSuccessCount.decrementAndGet();
            }
            Logger.log("xray-flow", "[主进程] onV2RayMessage 忽略 key=" + key + " activeBackend=" + activeBackend);
            Logger.log(TAG, "ignore v2ray msg key=" + key + ", activeBackend=" + activeBackend);
            return;
        }
        Event event = v2rayKeyToEvent(key);
        if (event == null) {
            Logger.log("xray-flow", "[主进程] onV2RayMessage key=" + key + " 无对应Event，忽略");
            return;
        }
        Logger.log("xray-flow", "[主进程] onV2RayMessage key=" + key + " -> event=" + event + " 进入onEngineEvent");
        // The error comes from the key alone. The failed-start key gives GENERIC_ERROR, the
        // failed-probe key gives UNREACHABLE, and every other key gives NO_ERROR.
        ErrorState err = (key == 32) ? ErrorState.GENERIC_ERROR
            : (key == 62) ? ErrorState.UNREACHABLE : ErrorState.NO_ERROR;
        // server 为空时 onEngineEvent 保留已有 mServer
        onEngineEvent(Engine.V2RAY, event, err, server);
    }

    /**
     * Starts the countdown with the provider's delay for this error. Zero or less leaves no retry.
     * The first tick comes one interval later.
     */
    private void setRetryTimer(ErrorState error) {
        long retryTimeout = mTimeoutProvider.getTimeout(error);
        mRetryIn = retryTimeout;
        mRetryTimeout = retryTimeout;
        if (retryTimeout <= 0) {
            return;
        }
        long next = SystemClock.uptimeMillis() + RETRY_INTERVAL;
        mHandler.sendMessageAtTime(mHandler.obtainMessage(RETRY_MSG), next);
    }

    /**
     * An allowed transition, or the same state, is stored. Entering CONNECTING or DISCONNECTING
     * starts polling, and entering IDLE, CONNECTED or WAITING_AD stops it. Other targets, and a
     * repeat of the same state, leave polling as it is.
     */
    public void setFlowState(VpnFlowState newState) {
        if (newState == null) return;
        VpnFlowState old = mFlowState;
        // 非法转换拦截
        if (!VpnFlowState.canTransition(old, newState) && old != newState) {
            Logger.log(TAG, "setFlowState rejected: invalid transition " + old + " -> " + newState);
            return;
        }
        mFlowState = newState;
        if (old != newState) {
            Logger.log(TAG, "setFlowState " + old + " -> " + newState);
            if (newState == VpnFlowState.CONNECTING || newState == VpnFlowState.DISCONNECTING) {
                startStatePolling();
            } else if (newState == VpnFlowState.IDLE || newState == VpnFlowState.CONNECTED
                    || newState == VpnFlowState.WAITING_AD) {
                stopStatePolling();
            }
        }
    }

    public VpnFlowState getFlowState() {
        return mFlowState;
    }

    /**
     * Runs only when SwanApplication.initEnabled is set. It restarts the loop with the count at 0
     * and ticks every 2.5 s. The loop ends when the flow leaves CONNECTING or DISCONNECTING, or
     * when a branch below applies a final state, because in those cases it is not posted again.
     */
    public void startStatePolling() {
        if (!SwanApplication.initEnabled) return;
        stopStatePolling();
        mStatePollingCount = 0;
        mStatePollingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!SwanApplication.initEnabled) return;
                VpnFlowState s = mFlowState;
                if (s != VpnFlowState.CONNECTING && s != VpnFlowState.DISCONNECTING) {
                    return;
                }
                // Raised before the checks, so the first tick counts as 1.
                mStatePollingCount++;
                // CONNECTING：mState 已为 CONNECTED 但 FlowState 未同步
                if (s == VpnFlowState.CONNECTING && mState == State.CONNECTED) {
                    // Covers a CONNECTED state that did not reach the flow state. Applying it
                    // again moves the flow to CONNECTED through applyStateChange.
                    Logger.log(TAG, "statePolling: CONNECTING but mState=CONNECTED, sync");
                    applyStateChange(activeBackend != BackendType.NONE ? activeBackend : BackendType.V2RAY,
                            State.CONNECTED, ErrorState.NO_ERROR, mServer);
                    return;
                }
                // CONNECTING：Ray 已 RUNNING 但 PROBE_OK 未触发，主动触发测连
                if (s == VpnFlowState.CONNECTING && activeBackend == BackendType.V2RAY
                    && rayVpnServiceRunning.get() && mState == State.CONNECTING
                    && testNetWorkCount.get() < MAX_TEST_NETWORK_COUNT) {
                    // Sends a probe only while none has been counted. With a limit of 1, this
                    // covers a core that is running but has not been probed yet.
                    Logger.log(TAG, "statePolling: CONNECTING but V2Ray RUNNING, trigger testNetWorkIsWorking");
                    testNetWorkIsWorking();
                }
                // DISCONNECTING：检测 Service 是否已停止但状态未更新
                if (s == VpnFlowState.DISCONNECTING) {
                    // 至少轮询 STATE_POLL_DISCONNECTING_MIN_COUNT 轮再判定 IDLE
                    boolean idleOk = (!rayVpnServiceRunning.get() && !swVpnServiceRunning.get())
                        && (mStatePollingCount >= STATE_POLL_DISCONNECTING_MIN_COUNT);
                    if (idleOk) {
                        // Concludes the disconnect only when neither service flag is set and at
                        // least two polls (5 s) have passed.
                        Logger.log(TAG, "statePolling: DISCONNECTING but services not running after "
                            + mStatePollingCount + " polls, apply IDLE");
                        BackendType b = (activeBackend != BackendType.NONE) ? activeBackend : BackendType.V2RAY;
                        applyStateChange(b, State.DISABLED, ErrorState.NO_ERROR, mServer);
                        return;
                    }
                    if (mStatePollingCount >= STATE_POLL_TIMEOUT_COUNT) {
                        // After 10 polls (25 s) the disconnect is forced to DISABLED whether or
                        // not the services report stopped.
                        Logger.log(TAG, "statePolling: DISCONNECTING timeout after " + mStatePollingCount + " polls");
                        BackendType b = (activeBackend != BackendType.NONE) ? activeBackend : BackendType.V2RAY;
                        applyStateChange(b, State.DISABLED, ErrorState.NO_ERROR, mServer);
                        return;
                    }
                }
                // CONNECTING 超时：轮询 STATE_POLL_TIMEOUT_COUNT 次仍未连接则回调
                if (mStatePollingCount >= STATE_POLL_TIMEOUT_COUNT && s == VpnFlowState.CONNECTING) {
                    // After 25 s still connecting, it runs the callback, cancels both 20 s timers,
                    // stops the services and reports DISABLED with UNREACHABLE.
                    Logger.log(TAG, "statePolling: CONNECTING timeout after " + mStatePollingCount + " polls");
                    if (mConnectingTimeoutCallback != null) {
                        mConnectingTimeoutCallback.run();
                    }
                    clearConnectingTimeout();
                    disconnectServiceBeforeStart();
                    BackendType b = (activeBackend != BackendType.NONE) ? activeBackend : BackendType.V2RAY;
                    applyStateChange(b, State.DISABLED, ErrorState.UNREACHABLE, mServer);
                    return;
                }
                // Posted again only when none of the branches above ended the loop.
                mHandler.postDelayed(mStatePollingRunnable, STATE_POLL_INTERVAL_MS);
            }
        };
        mHandler.postDelayed(mStatePollingRunnable, STATE_POLL_INTERVAL_MS);
        Logger.log(TAG, "startStatePolling flowState=" + mFlowState);
    }

    /**
     * Removing the pending tick and dropping the reference means a later start cannot leave two
     * loops running.
     */
    public void stopStatePolling() {
        if (mStatePollingRunnable != null) {
            mHandler.removeCallbacks(mStatePollingRunnable);
            mStatePollingRunnable = null;
        }
    }
    /**
     * Applied later on the handler, and the backend check uses activeBackend at that time, not at
     * call time. DISABLED resets the backend to NONE, so until the next connect, events from
     * either engine are dropped. For example, a second DISABLED posted right after the first is
     * ignored. The V2Ray notification refreshes on every CONNECTING or CONNECTED, but listeners
     * are told only when the state or error changed.
     */
    public void applyStateChange(BackendType source, State state, ErrorState error, HaloServer server) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (source != activeBackend) {
                    Logger.log(TAG, "ignore state from other backend: source=" + source + ", active=" + activeBackend);
                    return;
                }
                boolean changed = false;
                if (mState != state) {
                    mState = state;
                    changed = true;
                    if (state == State.CONNECTED) {
                        mTimeoutProvider.reset();
                    }
                }
                if (mError != error) {
                    mError = error;
                    changed = true;
                }
                if (server != null) {
                    mServer = server;
                }
                if (state == State.DISABLED) {
                    activeBackend = BackendType.NONE;
                    setFlowState(VpnFlowState.IDLE);
                }
                if (state == State.CONNECTING) {
                    setFlowState(VpnFlowState.CONNECTING);
                }
                if (state == State.CONNECTED) {
                    setFlowState(VpnFlowState.CONNECTED);
                }
                if (source == BackendType.STRONGSWAN && (state == State.DISABLED || state == State.CONNECTED)) {
                    mHandler.removeCallbacks(mStrongswanConnectTimeoutRunnable);
                }
                // CONNECTED 或 DISABLED 时清除 V2Ray 20 秒连接超时
                if (state == State.DISABLED || state == State.CONNECTED) {
                    mHandler.removeCallbacks(mConnectingTimeoutRunnable);
                }
                if (source == BackendType.V2RAY) {
                    if (state == State.CONNECTING || state == State.CONNECTED) {
                        // 更新 V2Ray 通知
                        String serverName = (mServer != null) ? mServer.getShowName() : "";
                        NotificationManager.INSTANCE.showNotification(null, state, serverName);
                    }
                }
                if (changed) {
                    String serverName = (mServer != null) ? mServer.serverIp + ", "+mServer.getShowName()
                            + ((mServer.getCurrentProtocol() != null) ? (" 协议:" + mServer.getCurrentProtocol()) : "")
                            + (((mServer.supportedProtocolQueue != null && mServer.supportedProtocolQueue.size() > 0)) ? (" 协议序号:" + (mServer.currentProtocolIndex + 1) + "/" + mServer.supportedProtocolQueue.size()) : "")
                            + VpnStateService.getQueueIndexStr() : "null";
                    Logger.log(TAG, "连接状态: " + mState + ", 错误: " + mError + ", 服务器: " + serverName);

                    for (VpnStateListener listener : mListeners) {
                        listener.stateChanged();
                    }
                }
            }
        });
    }

    public void onStrongswanState(State state, ErrorState error) {
        // -1 means no ID, so stale-report checks are skipped.
        onStrongswanState(state, error, -1L);
    }

    public void onStrongswanState(State state, ErrorState error, long eventConnId) {
        Event event = strongswanStateToEvent(state, error);
        if (event == null) return;
        // Only stop and failure reports are checked against the ID. INIT_OK and PROBE_OK are
        // accepted whatever ID they carry.
        if ((event == Event.STOPPED || event == Event.PROBE_FAIL)
                && eventConnId >= 0 && eventConnId != mConnectionID) {
            Logger.log("xray-flow", "[主进程] onStrongswanState 忽略 stale STOPPED"
                    + " eventConnId=" + eventConnId
                    + " mConnectionID=" + mConnectionID);
            return;
        }
        // Passes the current server, so the server stays the same.
        onEngineEvent(Engine.STRONGSWAN, event, error, mServer);
    }

    /**
     * Cancels both 20 s timers but leaves state polling running.
     */
    public void clearConnectingTimeout() {
        mHandler.removeCallbacks(mStrongswanConnectTimeoutRunnable);
        mHandler.removeCallbacks(mConnectingTimeoutRunnable);
    }

    /**
     * Single slot, so a new callback replaces the old one and null clears it. It runs on the main
     * thread from the timeout paths, before the services are stopped.
     */
    public void setConnectingTimeoutCallback(Runnable callback) {
        mConnectingTimeoutCallback = callback;
    }

    /**
     * Logs and notifies listeners on the handler without checking whether anything changed.
     */
    private void notifyConnectionStateChanged(HaloServer haloServer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String serverName = (haloServer != null) ?
                    haloServer.serverIp + ", " + haloServer.getShowName()
                        + ", protocol:" + haloServer.getCurrentProtocol()
                        + VpnStateService.getQueueIndexStr() : "null";
                Logger.log(TAG, "connect state: " + mState + ", error: " + mError + ", server: " + serverName);
                for (VpnStateListener listener : mListeners) {
                    listener.stateChanged();
                }
            }
        });
    }

    /**
     * Called on the main thread with no arguments. Listeners read the new values through the
     * service's getters.
     */
    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    /** 后端类型 */
    public enum BackendType {
        /**
         * NONE means no connection owns backend events.
         */
        NONE,
        STRONGSWAN,
        V2RAY
    }

    /**
     * setState can set any value, while applyStateChange here uses only DISABLED, CONNECTING and
     * CONNECTED.
     */
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        INIT
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        PASSWORD_MISSING,
        CERTIFICATE_UNAVAILABLE
    }

    /** 两引擎共用的事件 */
    public enum Event {
        /**
         * strongSwan events come from its state and error; V2Ray events come from message keys.
         */
        INIT_OK, INIT_FAIL, STOPPED, PROBE_OK, PROBE_FAIL
    }

    /** 引擎类型 */
    public enum Engine {
        /**
         * Maps to BackendType through toBackendType, with NONE matching NONE.
         */
        NONE, STRONGSWAN, V2RAY
    }

    /**
     * mapStateErrorToUiEvent never produces INIT_FAIL.
     */
    public enum VpnUiEvent {
        CONNECTED,
        DISCONNECTED,
        DISCONNECTING,
        INIT_OK,
        PROBE_FAIL,
        INIT_FAIL,
        UNREACHABLE,
        NONE
    }
}
