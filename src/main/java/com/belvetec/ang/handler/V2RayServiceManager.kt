/*
 * Manages the lifecycle of a single V2Ray core controller for the VPN service: starting the
 * service from the UI process, starting and stopping the core loop inside the service, probing
 * connectivity, and answering broadcast commands. The service registers itself through
 * serviceControl, which every later step reads to reach the live Service. startContextService
 * sends an intent to V2RayVpnService, and startCoreLoop then builds the config, registers the
 * broadcast receiver and starts the core. A keep-alive core switch runs through awaitCoreStopped,
 * which sets switchingCore and a guard time so that CoreCallback.shutdown does not tear down the
 * service while the core is being replaced. Probe results are matched to a session id so that
 * results from a replaced or stopped session are dropped.
 */
package com.belvetec.ang.handler

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.content.ContextCompat

import com.fenrivel.halovpnpro.R
import com.fenrivel.halovpnpro.ui.model.HaloServer
import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.service.ServiceControl
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils

import app.logging.Logger

import app.servers.AdConfig
import app.servers.SessionState

import app.util.PingUtils
import app.util.ProtocolSelector
import app.util.VpnAnalytics

import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController

import org.strongswan.android.logic.VpnStateService

object V2RayServiceManager {

    private const val TAG = "V2RayServiceManager"
    const val KEEP_ALIVE_SWITCH = "keep_alive_switch"
    /**
     * Default time awaitCoreStopped waits for the core to go down before giving up.
     */
    private const val CORE_STOP_TIMEOUT_MS = 3000L
    /**
     * Extra time after a switch's timeout during which a core shutdown callback is still treated
     * as part of the switch.
     */
    private const val CORE_SWITCH_CALLBACK_GUARD_MS = 5000L
    /**
     * Wall-clock deadline read by isCoreSwitchShutdownCallback. awaitCoreStopped raises it at the
     * start of a switch and shortens it to 500 ms after a clean stop.
     */
    @Volatile
    private var switchingCoreGuardUntilMs = 0L

    /**
     * The Socks5 detector stops once a log line arrives after this many milliseconds from its
     * start.
     */
    private const val SOCKS5_DETECTOR_MAX_MS = 20000L

    private const val SOCKS5_CONNECT_WINDOW_MS = 2000L

    private const val SOCKS5_CONNECT_LOG_THRESHOLD = 3

    /**
     * Gates the call to startSocks5LoopDetector in measureV2rayDelay.
     */
    private const val ENABLE_SOCKS5_LOOP_DETECT = false

    const val CONNECTION_ID = "connection_id"
    const val HALO_SERVER = "halo_server"

    /**
     * One controller is created for the object's lifetime, and all start, stop, stats and ping
     * calls go through it, so there is at most one core loop per process.
     */
    private val coreController: CoreController = V2RayNativeManager.newCoreController(CoreCallback())
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Tracks whether mMsgReceive is registered, so that each teardown path can call
     * unregisterReceiverIfNeeded without unregistering twice.
     */
    private val receiverRegistered = AtomicBoolean(false)
    var currentServer: HaloServer? = null
    /**
     * Every assignment, including null, also reinitialises the native core environment with the
     * bound Service, or with null when nothing is bound.
     */
    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            field = value
            V2RayNativeManager.initCoreEnv(value?.get()?.getService())
        }

    /** True while the core is being stopped for a keep-alive switch. */
    @Volatile private var switchingCore = false
    /**
     * Connection id passed in by the caller of startVService. It is -1 when none is given and is
     * attached to start and probe messages so the UI can match them.
     */
    @Volatile var currentConnectionId = -1L
        private set
    /**
     * Set once the current probe session has sent its result; the Socks5 detector reads it to stop
     * early.
     */
    private val measureReported = AtomicBoolean(false)
    /**
     * Monotonic source of probe session ids.
     */
    private val measureSessionId = AtomicLong(0L)
    /**
     * Id of the only probe session whose result may be reported. Setting it to -1 invalidates any
     * probe still running.
     */
    @Volatile private var currentMeasureSessionId = -1L

    /**
     * If another caller is already switching, polls until that switch ends, the core stops or the
     * timeout passes, and returns whether the core is down. Otherwise it runs stopLoop on its own
     * thread and polls every 50 ms. Example: timeoutMs 3000 starting at T sets the guard to
     * T+8000. If the core is down and stopLoop has returned by T+1200, the guard shrinks to
     * T+1700. If the timeout expires first, the guard stays at T+8000.
     */
    @JvmOverloads
    fun awaitCoreStopped(timeoutMs: Long = CORE_STOP_TIMEOUT_MS): Boolean {
        val startMs = System.currentTimeMillis()
        val service = getService()
        if (switchingCore) {
            while (switchingCore &&
                coreController.isRunning &&
                System.currentTimeMillis() - startMs < timeoutMs
            ) {
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            if (service != null) {
                unregisterReceiverIfNeeded(service, "awaitCoreStopped-already-switching")
            }
            return !coreController.isRunning
        }
        // With no core running there is nothing to stop, but the receiver is still released so the
        // state stays consistent.
        if (!coreController.isRunning) {
            if (service != null) {
                unregisterReceiverIfNeeded(service, "awaitCoreStopped-already-stopped")
            }
            return true
        }

        // switchingCore and the guard must be set before stopLoop runs, because the core may call
        // shutdown synchronously during the stop.
        val switchStartMs = System.currentTimeMillis()
        switchingCore = true
        switchingCoreGuardUntilMs = switchStartMs + timeoutMs + CORE_SWITCH_CALLBACK_GUARD_MS
        // Drops any probe still in flight, since its result would describe the old core.
        currentMeasureSessionId = -1L

        val stopFinished = AtomicBoolean(false)
        // stopLoop runs off the calling thread so the wait below can enforce the timeout even if
        // the call blocks.
        Thread {
            try {
                coreController.stopLoop()
            } catch (e: Exception) {
                Log.e("com.fenrivel.halovpnpro", "Failed to stop V2Ray loop for keepAlive switch", e)
            } finally {
                stopFinished.set(true)
            }
        }.apply {
            isDaemon = true
            name = "V2RayCoreSwitchStop"
            start()
        }

        // Wait until the core is down and the stop call has returned
        while ((coreController.isRunning || !stopFinished.get()) &&
            System.currentTimeMillis() - switchStartMs < timeoutMs
        ) {
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }

        val stopped = !coreController.isRunning
        // The guard is only shortened when both conditions hold. After a timeout, a late shutdown
        // callback still falls inside the longer window.
        if (stopped && stopFinished.get()) {
            switchingCoreGuardUntilMs = System.currentTimeMillis() + 500L
        }
        switchingCore = false
        if (service != null) {
            unregisterReceiverIfNeeded(service, "awaitCoreStopped")
        }
        val elapsed = System.currentTimeMillis() - switchStartMs
        Logger.debug("xray-flow", "[VPN] awaitCoreStopped stopped=$stopped stopDone=${stopFinished.get()} elapsedMs=$elapsed")
        return stopped
    }

    private fun getService(): Service? = serviceControl?.get()?.getService()

    private fun unregisterReceiverIfNeeded(service: Service, reason: String) {
        if (receiverRegistered.compareAndSet(true, false)) {
            try {
                Logger.debug("com.fenrivel.halovpnpro", "service.unregisterReceiver(mMsgReceive) reason=$reason")
                service.unregisterReceiver(mMsgReceive)
            } catch (e: Exception) {
                Logger.debug("com.fenrivel.halovpnpro", "Failed to unregister broadcast receiver reason=$reason msg=${e.message}")
            }
        }
    }

    /**
     * Starts the V2Ray core service.
     */
    fun startVService(context: Context, haloServer: HaloServer) {
        // Starts without a connection id, so currentConnectionId becomes -1 unless the call
        // returns early.
        startContextService(context, haloServer, -1L)
    }

    fun startVService(context: Context, haloServer: HaloServer, connectionId: Long) {
        startContextService(context, haloServer, connectionId)
    }

    /**
     * Starts the service with the server saved in MMKV.
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        // Returns false and starts nothing when no server has been stored.
        val server = MmkvManager.selectHaloServer ?: return false
        startContextService(context, server, -1L)
        return true
    }

    /**
     * Stops the V2Ray core loop.
     */
    fun stopCoreLoop(notify: Boolean): Boolean {
        return stopCoreLoop(notify, null)
    }

    /**
     * Same as [stopCoreLoop], but uses the given [Service] when it is not null.
     */
    fun stopCoreLoop(notify: Boolean, serviceOverride: Service?): Boolean {
        // Returns false only when no Service can be found. Otherwise it returns true whether or
        // not a core was running. The stop itself is asynchronous, so the core may still be
        // running when this returns.
        val service = serviceOverride ?: getService() ?: return false

        if (coreController.isRunning) {
            if (notify) {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        coreController.stopLoop()
                    } catch (e: Exception) {
                        Log.e("com.fenrivel.halovpnpro", "Failed to stop V2Ray loop", e)
                    }
                }
            } else {
                Thread {
                    try {
                        coreController.stopLoop()
                    } catch (e: Exception) {
                        Log.e("com.fenrivel.halovpnpro", "Failed to stop V2Ray loop", e)
                    }
                }.apply {
                    isDaemon = true
                    start()
                }
            }
        }
        // Invalidates the current probe session so pending ping results are dropped.
        currentMeasureSessionId = -1L
        Logger.debug("xray-flow", "[VPN进程] stopCoreLoop notify=$notify")
        Logger.debug(TAG, "stopCoreLoop invalidate measureSessionId (notify=$notify)")

        if (notify) {
            // 41: stop success
            MessageUtil.sendMsg2UI(service, 41, currentServer, "")
            NotificationManager.cancelNotification(service)
            unregisterReceiverIfNeeded(service, "stopCoreLoop-notify")
        } else {
            unregisterReceiverIfNeeded(service, "stopCoreLoop-no-notify")
        }
        return true
    }

    /**
     * Stops only the core on a background thread; the service keeps running.
     */
    fun stopCoreLoopKeepingServiceAsync(reason: String) {
        // Runs the blocking awaitCoreStopped on a daemon thread and discards its result, so the
        // caller is never blocked.
        Thread {
            Logger.debug("xray-flow", "[VPN] stopCoreLoopKeepingServiceAsync reason=$reason")
            awaitCoreStopped()
        }.apply {
            isDaemon = true
            name = "V2RayKeepAliveStop"
            start()
        }
    }

    /**
     * Asks the VPN service to stop by sending it a stop message.
     */
    fun stopVService(context: Context) {
        Logger.debug(TAG, context.getString(R.string.toast_services_stop))
        // 4: MSG_STATE_STOP
        MessageUtil.sendMsg2Service(context, 4, "")
    }

    /**
     * True during a switch and until the guard deadline. CoreCallback.shutdown uses it to ignore
     * shutdowns caused by the switch.
     */
    private fun isCoreSwitchShutdownCallback(): Boolean =
        switchingCore || System.currentTimeMillis() <= switchingCoreGuardUntilMs

    /**
     * Checks if the V2Ray core service is running.
     *
     * @return true if the service is running, false otherwise.
     */
    fun isRunning() = coreController.isRunning
    fun getRunningServerName() = currentServer?.showName ?: ""

    val isWarmIdle: Boolean get() = V2RayVpnService.isWarmIdle()

    /**
     * Clears only when the bound control is the same instance, so an older control cannot clear a
     * newer one. Clearing also reinitialises the core environment with null through the setter.
     */
    fun clearServiceControl(control: ServiceControl) {
        if (serviceControl?.get() === control) serviceControl = null
    }

    /** Forcefully stops the VPN service, falling back to Context.stopService when no service control is bound. */
    fun forceStopVService(context: Context, reason: String) {
        // Sends the stop message in every case. When a control is bound it also calls stopService
        // on a daemon thread. When none is bound, it waits 500 ms on a daemon thread and then
        // stops the service through the Context.
        val appContext = context.applicationContext
        val sc = serviceControl?.get()
        Logger.debug("xray-flow", "[主进程] forceStopVService reason=$reason serviceControl=${sc != null} coreRunning=${coreController.isRunning}")
        if (sc != null) {
            Thread { try { sc.stopService() } catch (e: Exception) { Log.e(TAG, "forceStopVService: serviceControl.stopService failed", e) } }.apply { isDaemon = true; start() }
        }
        MessageUtil.sendMsg2Service(appContext, 4, "")
        if (sc == null) {
            Thread {
                try {
                    Thread.sleep(500)
                    appContext.stopService(Intent(appContext, V2RayVpnService::class.java))
                } catch (e: Exception) {
                    Log.e(TAG, "forceStopVService: fallback stopService failed", e)
                }
            }.apply { isDaemon = true; start() }
        }
    }

    /**
     * Starts a ping through the core and reports one result per session to the UI. The session id
     * is claimed before the Service lookup, so a missing Service still invalidates any earlier
     * session.
     */
    fun measureV2rayDelay() {
        if (!coreController.isRunning) {
            Logger.debug("xray-flow", "[VPN进程] measureV2rayDelay 跳过: core未运行")
            return
        }
        val sessionId = measureSessionId.incrementAndGet()
        currentMeasureSessionId = sessionId
        val sessionConnectionId = currentConnectionId
        val startTime = System.currentTimeMillis()
        Logger.debug("xray-flow", "[VPN进程] measureV2rayDelay 开始 sessionId=$sessionId server=${currentServer?.serverIp}")
        Logger.debug(TAG, "翻墙test sessionId=$sessionId server=${currentServer?.serverIp} startTime=$startTime")

        val serviceControlFromClient = serviceControl?.get() ?: return
        val service = serviceControlFromClient.getService() ?: return

        // Reset before the ping starts so the Socks5 detector does not see the previous session's
        // flag.
        measureReported.set(false)
        if (ENABLE_SOCKS5_LOOP_DETECT) startSocks5LoopDetector(service, sessionConnectionId)
        // Per-session flag: when several ping callbacks arrive, only the first one for a current
        // session sends a message.
        val reported = AtomicBoolean(false)
        var pingResults = 0
        VpnAnalytics.logVpnPingFinal()
        PingUtils.runPingAsync(coreController, object : PingUtils.PingListener() {
            override fun pingSuccess() = onPingResult(true, "")

            override fun pingFail() = onPingResult(false, "")

            override fun pingFail(msg: String?) = onPingResult(false, msg ?: "")

            private fun onPingResult(ok: Boolean, msg: String) {
                // Counts every callback, including stale and duplicate ones, and only appears in
                // the log.
                pingResults++
                // Results of a session that was replaced or stopped are dropped
                if (sessionId != currentMeasureSessionId) {
                    Logger.debug(TAG, "翻墙test done ignored: session stale ok=$ok")
                    return
                }
                if (!reported.compareAndSet(false, true)) return
                measureReported.set(true)
                Logger.debug(TAG, "翻墙test done sessionId=$sessionId id=$sessionConnectionId ok=$ok msg=$msg results=$pingResults elapsedMs=${System.currentTimeMillis() - startTime}")
                // 61: probe success, 62: probe failure
                MessageUtil.sendMsg2UI(service, if (ok) 61 else 62, currentServer, msg, sessionConnectionId)
            }
        })
    }

    /**
     * Reads core log lines from logcat on a daemon thread. It logs the first Socks5 connect line
     * and stops on end of stream or error. It also stops when a line arrives after
     * SOCKS5_DETECTOR_MAX_MS, or when a non-matching line arrives after the probe has reported.
     * The finally block closes the reader and destroys the logcat process on every exit path.
     */
    private fun startSocks5LoopDetector(service: Service, connectionId: Long) {
        Thread {
            val recentConnectTimestamps = java.util.LinkedList<String>()
            val detectionStart = System.currentTimeMillis()

            var p: Process? = null
            var br: java.io.BufferedReader? = null
            try {
                Logger.debug(TAG, "Socks5LoopDetector start")
                // Clear the logcat buffer so only new core log lines are read
                try { ProcessBuilder("logcat", "-c").start().waitFor() } catch (_: Exception) {}
                p = ProcessBuilder("logcat", "-v", "brief", "GoLog:*", "*:S")
                    .redirectErrorStream(true)
                    .start()
                br = java.io.BufferedReader(java.io.InputStreamReader(p.inputStream, java.nio.charset.StandardCharsets.UTF_8))
                var loggedFirstSocks5 = false
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    if (System.currentTimeMillis() - detectionStart > SOCKS5_DETECTOR_MAX_MS) break
                    val hit = line!!.contains("socks5 client connect") || line!!.contains("socks5 session connect")
                    if (hit) {
                        // Only the first match is logged
                        if (!loggedFirstSocks5) {
                            loggedFirstSocks5 = true
                            Logger.debug(TAG, "Socks5LoopDetector first match: ${line!!.take(80)}")
                        }
                    } else if (measureReported.get()) {
                        Logger.debug(TAG, "Socks5LoopDetector exit: measureReported already true (e.g. ping failed first)")
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Socks5LoopDetector error", e)
            } finally {
                br?.let { try { it.close() } catch (_: Exception) {} }
                p?.destroy()
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Passes straight through to the core controller.
     */
    fun queryStats(tag: String, link: String): Long {
        return coreController.queryStats(tag, link)
    }

    /**
     * Starts the core for the server stored in MmkvManager. It returns true only when the core
     * reports running after startLoop. Every failure after receiver registration unregisters the
     * receiver again, so a failed start leaves nothing registered.
     */
    fun startCoreLoop(vpnInterface: ParcelFileDescriptor?, server: HaloServer?): Boolean {
        val selectedServer = MmkvManager.selectHaloServer ?: return false

        // An empty protocol falls back to the server's primary protocol
        val currentProtocol = selectedServer.getCurrentProtocol()?.takeIf { it.isNotEmpty() }
            ?: ProtocolSelector.primaryProtocol(selectedServer)

        val protocolQueue = selectedServer.supportedProtocolQueue
        val protocolCount = protocolQueue?.size ?: 0
        // Zero-based index shown as one-based, so index 0 of 3 protocols logs as 1/3.
        val protocolIndex = selectedServer.currentProtocolIndex + 1 // 转为1-based索引
        Logger.debug("xray-flow", "[VPN进程] startCoreLoop 连接服务器: ${selectedServer.serverIp}, 协议: $currentProtocol ($protocolIndex/$protocolCount)")
        Logger.debug("V2RayServiceManager", "连接服务器: ${selectedServer.serverIp}, 支持协议数量: $protocolCount, 当前使用协议: $currentProtocol (协议序号: $protocolIndex/$protocolCount), 协议队列: ${protocolQueue?.toString() ?: "[]"}")

        // Checked after the logging but before any side effect, so a second start leaves the
        // running core alone.
        if (coreController.isRunning) {
            Logger.debug("xray-flow", "[VPN进程] startCoreLoop 跳过: core已运行")
            return false
        }

        val service = getService() ?: return false
        val sessionConnectionId = currentConnectionId

        // Show connecting state in notification before any work starts
        NotificationManager.showNotification(null, VpnStateService.State.CONNECTING, selectedServer.showName)

        // Config is built before the receiver is registered, so a config failure needs no cleanup.
        val result: ConfigResult = V2rayConfigManager.getV2rayConfig(service, selectedServer, currentProtocol ?: "")
        Logger.debug(TAG, result.toString())
        if (!result.status) {
            // 32: start failure
            MessageUtil.sendMsg2UI(service, 32, selectedServer, "config_failed", sessionConnectionId)
            return false
        }

        try {
            // compareAndSet lets an earlier registration that was not released be reused instead
            // of registered twice.
            if (!receiverRegistered.compareAndSet(false, true)) {
                Logger.debug("xray-flow", "[VPN] ReceiveMessageHandler already registered, reuse for core start")
            } else {
                val mFilter = IntentFilter("com.halopro.ray.action.service")
                mFilter.addAction(Intent.ACTION_SCREEN_ON)
                mFilter.addAction(Intent.ACTION_SCREEN_OFF)
                mFilter.addAction(Intent.ACTION_USER_PRESENT)
                ContextCompat.registerReceiver(service, mMsgReceive, mFilter, Utils.receiverFlags())
                receiverRegistered.set(true)
            }
            Logger.debug("xray-flow", "[VPN进程] ReceiveMessageHandler已注册，可接收MSG_MEASURE_CONNECT")
        } catch (e: Exception) {
            receiverRegistered.set(false)
            Log.d("com.fenrivel.halovpnpro", "Failed to register broadcast receiver" + e)
            MessageUtil.sendMsg2UI(service, 32, selectedServer, "receiver_register_failed", sessionConnectionId)
            return false
        }

        currentServer = selectedServer

        // A null interface gives fd 0. With hev tun enabled, the core receives 0 instead of the
        // tun fd.
        val tunFd = vpnInterface?.fd ?: 0
        val socksTunFd = if (SettingsManager.isUsingHevTun()) 0 else tunFd
        try {
            coreController.startLoop(result.content, socksTunFd)
        } catch (e: Exception) {
            Log.e("com.fenrivel.halovpnpro", "Failed to start Core loop", e)
            MessageUtil.sendMsg2UI(service, 32, currentServer, "", sessionConnectionId)
            unregisterReceiverIfNeeded(service, "startCoreLoop-exception")
            return false
        }

        // Success is decided by the controller's state after startLoop returns, not by the absence
        // of an exception.
        if (coreController.isRunning) {
            Logger.debug("xray-flow", "[VPN进程] core启动成功，发送MSG_START_INIT_SUCCESS到主进程")
            // 31: MSG_START_INIT_SUCCESS
            MessageUtil.sendMsg2UI(service, 31, currentServer, "", sessionConnectionId)
            return true
        } else {
            Logger.debug("xray-flow", "[VPN进程] core未运行，发送MSG_START_INIT_FAILURE")
            MessageUtil.sendMsg2UI(service, 32, currentServer, "", sessionConnectionId)
            unregisterReceiverIfNeeded(service, "startCoreLoop-not-running")
            return false
        }
    }

    class ReceiveMessageHandler : BroadcastReceiver() {
        /**
         * Keys come from the "key" extra, which defaults to 0 when missing. A null intent yields a
         * null key and matches no branch. The action is checked separately, so one intent can
         * carry both a key and an action.
         */
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val service = serviceControl?.get() ?: return
            val key = intent?.getIntExtra("key", 0)
            when (key) {
                // Status request, answered with running (11) or not running (12)
                1 -> {
                    if (coreController.isRunning) {
                        MessageUtil.sendMsg2UI(service.getService(), 11, currentServer, "")
                    } else {
                        MessageUtil.sendMsg2UI(service.getService(), 12, currentServer, "")
                    }
                }
                // No action for these keys
                2, 3 -> {}
                // MSG_STATE_STOP
                4 -> {
                    Logger.debug("xray-flow", "[VPN进程] ReceiveMessageHandler收到MSG_STATE_STOP，post到后台执行stopService避免ANR")
                    Logger.debug("com.fenrivel.halovpnpro", "Stop V2ray Service")
                    // Stopping runs on a daemon thread because onReceive runs on the main thread.
                    Thread { service.stopService() }.apply { isDaemon = true; start() }
                }
                // Restart
                5 -> {
                    Logger.info("com.fenrivel.halovpnpro", "Restart V2ray Service")
                    // Stops and then starts with the stored server on a background thread. The
                    // restart passes no connection id.
                    Thread {
                        service.stopService()
                        val selectHalo = MmkvManager.selectHaloServer
                        selectHalo?.let {
                            startVService(service.getService(), it)
                        }
                    }.apply { isDaemon = true; start() }
                }
                // MSG_MEASURE_CONNECT
                6 -> {
                    Logger.debug("xray-flow", "[VPN进程] ReceiveMessageHandler收到MSG_MEASURE_CONNECT，执行measureV2rayDelay coreRunning=${coreController.isRunning}")
                    measureV2rayDelay()
                }
            }
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    Logger.verbose("com.fenrivel.halovpnpro", "SCREEN_OFF, stop querying stats")
                }
                Intent.ACTION_SCREEN_ON -> {
                    Logger.verbose("com.fenrivel.halovpnpro", "SCREEN_ON, start querying stats")
                }
            }
        }
    }

    /**
     * Decides between a keep-alive switch and a fresh foreground start. Example: core running,
     * rayVpnServiceRunning true and keep-alive disabled returns at once, leaving
     * currentConnectionId unchanged. With AdConfig enabled and the service alive, the intent
     * carries KEEP_ALIVE_SWITCH and is sent with plain startService.
     */
    private fun startContextService(
        ctx: Context,
        server: HaloServer,
        connectionId: Long = -1L
    ) {
        val keepAliveEnabled = AdConfig.getInstance().isEnabled()
        val serviceAlive = V2RayVpnService.isAlive()
        val rayRunning = VpnStateService.rayVpnServiceRunning.get()
        val keepAliveSwitch = keepAliveEnabled && serviceAlive
        // Already running and no keep-alive switch requested
        if ((coreController.isRunning && rayRunning) && !keepAliveSwitch) {
            return
        }

        // Stored before the intent is sent, so the service's start messages use the new id.
        currentConnectionId = connectionId
        val appContext = ctx.applicationContext
        val intent = Intent(appContext, V2RayVpnService::class.java).apply {
            putExtra(HALO_SERVER, server)
            if (connectionId >= 0) {
                putExtra(CONNECTION_ID, connectionId)
            }
            if (keepAliveSwitch) {
                putExtra(KEEP_ALIVE_SWITCH, true)
            }
        }
        // The chosen server is persisted before the start, because startCoreLoop and the restart
        // command read the stored selection rather than the intent.
        MmkvManager.selectHaloServer = server
        VpnAnalytics.logApiEvent("connect_v2ray", Bundle())
        Logger.debug("xray-flow", "[主进程] startContextService 启动V2RayVpnService server=${server.serverIp}")
        Logger.debug("xray-flow", "[main] startContextService keepAlive=$keepAliveSwitch appForeground=${SessionState.getInstance().ready.get()} coreRunning=${coreController.isRunning} rayRunning=$rayRunning serviceAlive=$serviceAlive")

        if (keepAliveSwitch) {
            try {
                appContext.startService(intent)
            } catch (e: Exception) {
                Logger.debug("xray-flow", "[main] keepAlive startService failed type=${e.javaClass.name} msg=${e.message} appForeground=${SessionState.getInstance().ready.get()}")
                handleKeepAliveStartFailure(appContext, server, connectionId, e)
            }
        } else {
            try {
                ContextCompat.startForegroundService(appContext, intent)
            } catch (e: Exception) {
                Logger.debug("xray-flow", "[main] startForegroundService failed type=${e.javaClass.name} msg=${e.message} appForeground=${SessionState.getInstance().ready.get()}")
                notifyStartInitFailure(appContext, server, connectionId, "foreground_service_start_exception")
            }
        }
    }

    /**
     * When SessionState reports the app as not ready, the failure is reported at once. Otherwise
     * it retries as a foreground start without the keep-alive extra, and reports failure only if
     * that also throws.
     */
    private fun handleKeepAliveStartFailure(
        appContext: Context,
        server: HaloServer,
        connectionId: Long,
        exception: Exception
    ) {
        if (!SessionState.getInstance().ready.get()) {
            notifyStartInitFailure(appContext, server, connectionId, "keepalive_start_service_failed_background")
            return
        }

        val foregroundIntent = Intent(appContext, V2RayVpnService::class.java).apply {
            putExtra(HALO_SERVER, server)
            if (connectionId >= 0) {
                putExtra(CONNECTION_ID, connectionId)
            }
        }

        try {
            Logger.debug("xray-flow", "[main] keepAlive fallback to startForegroundService in foreground reason=${exception.javaClass.simpleName}")
            ContextCompat.startForegroundService(appContext, foregroundIntent)
        } catch (foregroundException: Exception) {
            Logger.debug("xray-flow", "[main] keepAlive foreground fallback failed type=${foregroundException.javaClass.name} msg=${foregroundException.message}")
            notifyStartInitFailure(appContext, server, connectionId, "keepalive_foreground_fallback_failed")
        }
    }

    private fun notifyStartInitFailure(
        context: Context,
        server: HaloServer,
        connectionId: Long,
        reason: String
    ) {
        // Clears the running flag before reporting, so a later startContextService does not take
        // the already-running early return.
        VpnStateService.rayVpnServiceRunning.set(false)
        MessageUtil.sendMsg2UI(
            context,
            32,
            server,
            reason,
            false,
            connectionId
        )
    }

    /**
     * Native callbacks from the core. Only shutdown and protect act; startup and onEmitStatus
     * return 0.
     */
    class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            return 0
        }

        /**
         * Returns 0 when ignored during a switch or after a successful stopService. It returns -1
         * when no control is bound or stopService throws.
         */
        override fun shutdown(): Long {
            if (isCoreSwitchShutdownCallback()) {
                Logger.debug("xray-flow", "[VPN] CoreCallback.shutdown ignored during keepAlive switch")
                return 0
            }
            val control = serviceControl?.get() ?: return -1
            return try {
                control.stopService()
                0
            } catch (e: Exception) {
                Log.e("com.fenrivel.halovpnpro", "Failed to stop service in callback", e)
                -1
            }
        }

        override fun onEmitStatus(code: Long, status: String?): Long {
            return 0
        }

        /**
         * Delegates the socket fd to the bound control's vpnProtect and returns false when no
         * control is bound.
         */
        override fun protect(protect: Int): Boolean {
            Log.d("V2Ray", "protect fd=$protect")
            val sc = serviceControl?.get()
            if (sc == null) {
                Log.d("V2Ray", "protect fd=$protect result=false (serviceControl null)")
                return false
            }
            val result = sc.vpnProtect(protect)
            Log.d("V2Ray", "protect fd=$protect result=$result")
            return result
        }
    }
}
