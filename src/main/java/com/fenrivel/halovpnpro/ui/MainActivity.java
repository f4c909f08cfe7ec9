/*
 * Runs the main VPN screen. User actions become commands on a VpnCommandBus, whose runners
 * (runConnect, runDisconnect, onAdComplete) drive a VpnConnectFlowManager. The flow manager
 * reports back through FlowCallback methods such as showStatus, connectServer(server, reason),
 * bindServer and notifyFinalFail. The bound VpnStateService reports changes to stateChanged, which
 * passes successes straight to the flow and failures to the bus as TryNextCommands. Each redraw
 * goes through refreshState, which builds the view state from ServerManager.screenStep, appStatus
 * and flow.triedCount and applies it through the StatusView methods. vpnService and controller
 * stay null until onConnected and go back to null in onDisconnected.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.global.VpnConnectFlowManager;
import com.fenrivel.halovpnpro.helper.ServerDialogHelper;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import com.fenrivel.halovpnpro.ui.widget.HaloConnectButton;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.strongswan.android.logic.VpnStateService;

import ads.AdMobManager;
import app.ads.AdManager;
import app.event.AdLoadedEvent;
import app.event.BackPressedEvent;
import app.event.EntitlementsChangedEvent;
import app.event.InitEvent;
import app.event.IntValue;
import app.event.PermissionDeniedEvent;
import app.event.ServerListEvent;
import app.logging.Logger;
import app.main.MainAdCoordinator;
import app.main.MainView;
import app.prefs.SharedPrefs;
import app.util.ServerRepository;
import app.util.StringUtils;
import app.billing.VipResidualGuard;
import app.servers.ServerManager;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import app.status.MainStepBinder;
import app.status.StatusView;
import app.util.ExitHelper;
import app.util.ToastUtils;
import app.vpn.ConnectionTimer;
import app.vpn.VpnPermissionHandler;
import app.vpn.command.AdCompleteCommand;
import app.vpn.command.ConnectCommand;
import app.vpn.command.DisconnectCommand;
import app.vpn.command.TryNextCommand;
import app.vpn.command.VpnCommandBus;
import app.vpn.command.VpnConnectionController;
import app.vpn.VpnServiceConnection;
import paystate.PayData;
import paystate.VipCancelledEvent;

/**
 * Main screen: the connect button, the server row and the status lines. It owns the VPN command
 * chain (permission, command bus, flow manager, controller) and the post-connect ad flow.
 * ServerManager.screenStep holds the screen's step (4 idle, 5 connecting, 6 connected, 10
 * waiting for an ad, as in MainStepBinder).
 */
public class MainActivity extends BaseActivity implements MainView, StatusView,
        VpnConnectFlowManager.FlowCallback, VpnStateService.VpnStateListener,
        VpnServiceConnection.StateListener, VpnConnectionController.ConnectionCallback,
        VpnPermissionHandler.Callback2 {

    public HaloConnectButton connectButton;
    public TextView statusView;
    public TextView tipsView;
    public ProgressBar progressView;
    public ViewGroup adContainer;
    public View serverSelectLayout;
    public TextView serverNameView;
    public TextView connectTimeView;
    public View settingsButton;
    public View vipButton;

    /**
     * Main-looper handler behind postDelayed and removeCallbacks; onDestroy clears all of its
     * pending posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainAdCoordinator adCoordinator = new MainAdCoordinator();
    public final ServerDialogHelper serverDialogHelper = new ServerDialogHelper();
    public final VpnConnectFlowManager flow = new VpnConnectFlowManager(this);
    public final ConnectionTimer connectionTimer = new ConnectionTimer();
    /**
     * The next three fields are null until the service connection calls onConnected, and go back
     * to null in onDisconnected.
     */
    public VpnServiceConnection vpnServiceConnection;
    public VpnStateService vpnService;
    public VpnConnectionController controller;
    public VpnCommandBus commandBus;
    public VpnPermissionHandler permissionHandler;

    /** 100 would show the country limit; nothing in the app sets it yet. */
    public int appStatus = 0;
    /**
     * The last icon set, so setSpreadRunning(false) can return the button to it after the
     * connecting pulse.
     */
    public int connectIconResId = R.drawable.ico_power_off;
    /**
     * Set by onReady and compared with finishedConnId; -1 until the service reports a connection.
     */
    public long connId = -1L;
    /** Server chosen in the picker for the next connect; null connects the whole queue. */
    public HaloServer targetServer;
    public HaloServer connectedServer;
    /**
     * Index of the chosen server in the list given to flow.startFlow, read back by the flow
     * through getStartPosition.
     */
    public int startPosition = 0;
    /**
     * True only when a chosen server started the flow; the flow reads it through
     * isReconnectCurrent.
     */
    public boolean reconnectCurrent = false;
    /** Connection whose connected report was opened, so repeated ad callbacks open it once. */
    public long finishedConnId = -1L;
    /**
     * Reset to "user" at each connect, changed through setDisconnectReason, and passed to the flow
     * by stopVpn.
     */
    public String disconnectReason = "user";
    /**
     * Stored by stateChanged just before a TryNextCommand, so the bus's try-next runner can replay
     * the same event and connection id.
     */
    public VpnConnectFlowManager.Evt lastFailEvt;
    public long lastFailConnId = -1L;

    public static void start(Context context) {
        start(context, 0);
    }

    public static void start(Context context, int flags) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Static accessors that give the nested runnables the helper and the service connection.
     */
    public static ServerDialogHelper getServerDialogHelper(MainActivity activity) {
        return activity.serverDialogHelper;
    }

    public static VpnServiceConnection getVpnServiceConnection(MainActivity activity) {
        return activity.vpnServiceConnection;
    }

    // ── Screen set-up ─────────────────────────────────────────

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViews() {
        connectButton = findViewById(R.id.haloConnectButton);
        statusView = findViewById(R.id.tvMainStatus);
        tipsView = findViewById(R.id.tvMainTips);
        progressView = findViewById(R.id.progressMain);
        adContainer = findViewById(R.id.layoutAdContainer);
        serverSelectLayout = findViewById(R.id.layoutServerSelect);
        serverNameView = findViewById(R.id.tvServerName);
        connectTimeView = findViewById(R.id.tvConnectTime);
        settingsButton = findViewById(R.id.btnSettings);
        vipButton = findViewById(R.id.btnVip);
        // Registered during onCreate, as the result API requires.
        permissionHandler = new VpnPermissionHandler(this,
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> permissionHandler.onPermissionResult(result.getResultCode() == Activity.RESULT_OK)),
                this);
    }

    @Override
    public void onViewReady() {
        // The arguments are matched by position to the bus's runners: connect, try-next,
        // disconnect, flow-state read (IDLE while unbound), flow-state write, ad-complete, and the
        // "is connected" check. Reordering them changes which runner a command reaches.
        commandBus = new VpnCommandBus(
                this::runConnect,
                server -> flow.onEvent(lastFailEvt, lastFailConnId, server, "tryNext"),
                this::runDisconnect,
                () -> vpnService != null ? vpnService.getFlowState() : VpnFlowState.IDLE,
                state -> setFlowState((VpnFlowState) state),
                this::onAdComplete,
                () -> vpnService != null && vpnService.getState() == VpnStateService.State.CONNECTED);
        // The service arrives later, in onConnected; until then connects fail in runConnect.
        vpnServiceConnection = new VpnServiceConnection(this, this);
        vpnServiceConnection.bind();
        // Purchases are checked while the main screen lives, and a stale local VIP record is re-checked.
        getLifecycle().addObserver(BillingClientLifecycle.getInstance(getApplication()));
        VipResidualGuard.startIfNeeded(getApplication());
        showServerRow();
        refreshState();
    }

    @Override
    public void onAfterCreate() {
        connectButton.setOnClickListener(this);
        serverSelectLayout.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        // isEnabled() is treated as the paid state here, so the VIP button shows only for unpaid
        // users. The event handler applies the same rule.
        vipButton.setVisibility(ServerManager.getInstance().isEnabled() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // clickAllowed comes from BaseActivity; when it is false, the click is dropped after the
        // base class has handled it.
        if (!clickAllowed) {
            return;
        }
        int id = v.getId();
        if (id == R.id.haloConnectButton) {
            onConnectButton();
        } else if (id == R.id.layoutServerSelect) {
            ServerGroupActivity.launch(this);
        } else if (id == R.id.btnSettings) {
            AboutActivity.start(this);
        } else if (id == R.id.btnVip) {
            PaymentActivity.launchWithSource(this, "main");
        }
    }

    /**
     * Connected: disconnect (with the ad for unpaid users). Connecting: cancel. Disconnecting or
     * waiting for an ad: ignored. Otherwise: connect.
     */
    public final void onConnectButton() {
        // Worked cases: step 6 disconnects through the ad coordinator, 5 or 8 submits a "cancel"
        // disconnect, 7, 9 and 10 do nothing, and 4 or any other value starts a connect.
        int step = ServerManager.getInstance().screenStep;
        if (step == 6) {
            adCoordinator.disconnectWithAd(this, connectedServer,
                    () -> commandBus.submit(new DisconnectCommand(disconnectReason)));
        } else if (step == 5 || step == 8) {
            commandBus.submit(new DisconnectCommand("cancel"));
        } else if (step != 7 && step != 9 && step != 10) {
            // A null server makes runConnect use the whole queue from serverQueue.
            connectServer(null, 4);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad managers are given this activity again on each resume, and an ad load is
        // attempted if the cooldown allows.
        AdMobManager.getInstance().setActivity(this);
        AdManager.getInstance().bindActivity(this);
        adCoordinator.loadAdIfCooldownOver();
        // The timer resumes only while a connection exists; onStop halts it when the screen is
        // hidden.
        if (connectedServer != null) {
            connectionTimer.startTicking();
        }
        refreshState();
    }

    @Override
    public void onStop() {
        super.onStop();
        connectionTimer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connectionTimer.stop();
        // Drops all pending delayed runnables so none run against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (vpnService != null) {
            vpnService.unregisterListener(this);
        }
        vpnServiceConnection.unbind();
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the hint; a second one within 3 s leaves.
        if (ExitHelper.handleBackPress(this)) {
            super.onBackPressed();
        }
    }

    // ── Connect / disconnect ─────────────────────────────────

    /**
     * Connects to server (or, for null, the current queue) once the VPN permission is held. step
     * is shown first; 4 is "not connected".
     */
    public void connectServer(HaloServer server, int step) {
        // The step is shown before the permission check, so the screen updates even while the
        // system permission dialog is up. targetServer must be set before the command runs,
        // because runConnect reads and clears it.
        setScreenStep(step);
        refreshState();
        targetServer = server;
        permissionHandler.runAfterPermission(() -> commandBus.submit(new ConnectCommand()));
    }

    /**
     * The selected title's usable servers, else the whole list.
     */
    public final List<HaloServer> serverQueue() {
        // For example, a selected title with three usable servers returns those three. A null or
        // empty title falls back to the full list, and a null full list gives a new empty list.
        HaloServerTitle title = ServerManager.getInstance().selectedTitle;
        if (title != null && title.usefulHaloServers != null && !title.usefulHaloServers.isEmpty()) {
            return title.usefulHaloServers;
        }
        List<HaloServer> servers = ServerManager.getInstance().getServerList();
        return servers != null ? servers : new ArrayList<>();
    }

    /** ConnectCommand runner. */
    public final void runConnect() {
        // notifyFinalFail puts the screen back at step 4 and shows the failure toast.
        if (vpnService == null) {
            Logger.log("MainActivity", "connect: VPN state service not bound yet");
            notifyFinalFail(null, "service not bound");
            return;
        }
        // Clears the ad flag and finishedConnId, so connectToServer can act once for the new
        // connection.
        ServerManager.getInstance().getStats().adShown.set(false);
        finishedConnId = -1L;
        disconnectReason = "user";
        List<HaloServer> queue = serverQueue();
        HaloServer target = targetServer;
        // The chosen server is used once; a later button connect goes back to the queue.
        targetServer = null;
        if (target == null) {
            reconnectCurrent = false;
            flow.startFlow(queue, true);
            return;
        }
        // A chosen server starts the flow at its own position.
        List<HaloServer> list = new ArrayList<>(queue);
        startPosition = list.indexOf(target);
        if (startPosition < 0) {
            list.add(0, target);
            startPosition = 0;
        }
        reconnectCurrent = true;
        flow.startFlow(list, false);
    }

    /** DisconnectCommand runner: stops the VPN and, after a connection, opens the report. */
    public final void runDisconnect() {
        // Read before stopVpn, because showStatus(4) sets connectedServer to null.
        HaloServer server = connectedServer;
        stopVpn();
        if (server != null) {
            // The boolean overload opens the disconnect report; false marks it as not rewarded.
            connectServer(server, false);
        }
    }

    /** AdCompleteCommand runner: try the post-connect ad, or finish without one. */
    public final void onAdComplete(boolean success, String reason) {
        // Success goes on to the ad check with the connected server. Failure ends the connect at
        // once through connectToServer.
        if (success) {
            adCoordinator.checkAdBeforeConnect(this, connectedServer);
        } else {
            connectToServer(connectedServer);
        }
    }

    /**
     * Switch preparation (IdleResetRunnable): ends the current flow without a user disconnect.
     */
    public void resetState() {
        flow.cancelManually("switch server");
    }

    public final void onVpnConnected(HaloServer server) {
        connectedServer = server;
        if (server != null) {
            // The connect time goes in the second slot; stateChanged writes failure times into the
            // third.
            ServerRepository.saveServerRecord(server.serverIp, System.currentTimeMillis(), 0L);
        }
        new SharedPrefs(this).putLong("connected_time", System.currentTimeMillis());
        // Ticks only while connected; the stored time outlives the connection for the report.
        connectionTimer.start(this, (millis, formatted) -> connectTimeView.setText(formatted));
        // Paid users go straight to step 6. Others move the service flow to WAITING_AD, and the
        // step stays where it was until connectToServer.
        if (ServerManager.getInstance().isEnabled()) {
            setScreenStep(6);
            refreshState();
        } else {
            setFlowState(VpnFlowState.WAITING_AD);
        }
        adCoordinator.onConnectSuccess(this, server);
    }

    // ── MainView ─────────────────────────────────────────────

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Ends the connect after the ad (or without one). The ad callbacks may call it several times;
     * only the first one for a connection acts.
     */
    @Override
    public void connectToServer(HaloServer server) {
        // Worked case: with connId 12, the first call sets finishedConnId to 12 and opens the
        // report. Later ad callbacks for connection 12 return here, and runConnect resets the
        // guard to -1 for the next connection.
        if (finishedConnId == connId) {
            return;
        }
        finishedConnId = connId;
        setFlowState(VpnFlowState.CONNECTED);
        setScreenStep(6);
        refreshState();
        hideProgress();
        openReport(server, 6);
    }

    /**
     * Ends a disconnect: opens the disconnect report, marked as rewarded when the ad was one.
     */
    @Override
    public void connectServer(HaloServer server, boolean fromAd) {
        // Counts the disconnects that the report's rating prompt reads.
        SharedPrefs prefs = new SharedPrefs(this);
        // The counter is stored as a string that is parsed, incremented and written back; for
        // example "2" becomes "3".
        prefs.putString("disconnect_success_time_v2",
                String.valueOf(StringUtils.toIntValue(prefs.getString("disconnect_success_time_v2")) + 1));
        // 4 is passed as the report state, the "not connected" step.
        ReportActivity.launchWithReward(this, server, 4, fromAd);
    }

    @Override
    public void setFlowState(VpnFlowState state) {
        // Dropped while no service is bound.
        if (vpnService != null) {
            vpnService.setFlowState(state);
        }
    }

    @Override
    public void setScreenStep(int state) {
        ServerManager.getInstance().screenStep = state;
    }

    @Override
    public void refreshState() {
        // Rebuilds the whole screen from appStatus, the step, the tried count and three resource
        // colours; every step change is followed by this call.
        MainStepBinder.applyViewState(this, MainStepBinder.buildViewState(appStatus,
                ServerManager.getInstance().screenStep, flow.triedCount,
                ContextCompat.getColor(this, R.color.main_status_text),
                ContextCompat.getColor(this, R.color.dawn_red),
                ContextCompat.getColor(this, R.color.dawn_green)), this);
    }

    @Override
    public void resetVpnState() {
        stopVpn();
    }

    @Override
    public void setDisconnectReason(String reason) {
        disconnectReason = reason;
    }

    @Override
    public HaloServer getSelectedServer() {
        // Prefers the connected server and falls back to the one the flow is trying.
        return connectedServer != null ? connectedServer : flow.currentServer;
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public ViewGroup getAdContainer() {
        return adContainer;
    }

    @Override
    public void notifyConnectResult(boolean success, String reason) {
        // The connect result reaches onAdComplete through the bus as an AdCompleteCommand.
        commandBus.submit(new AdCompleteCommand(success, reason));
    }

    @Override
    public void openReport(HaloServer server, int state) {
        ReportActivity.launch(this, server, state);
    }

    @Override
    public void postDelayed(Runnable r, long ms) {
        handler.postDelayed(r, ms);
    }

    @Override
    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    @Override
    public void stopVpn() {
        // Hands the current disconnectReason to the flow, so setDisconnectReason must be called
        // before this to change it.
        flow.disconnectManually(disconnectReason);
    }

    // ── StatusView (the connect button shows icon and spread) ─

    @Override
    public void setStatusText(CharSequence text) {
        statusView.setText(text);
    }

    @Override
    public void setStatusColor(int color) {
        statusView.setTextColor(color);
    }

    @Override
    public void setLoadingVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoadingProgress(float progress) {
        // Scales 0–1 to the bar's 0–100; for example, 0.456 becomes 46.
        progressView.setProgress(Math.round(progress * 100));
    }

    @Override
    public void setConnectIcon(int resId) {
        connectIconResId = resId;
        // Only ico_power_on maps to CONNECTED; any other icon shows OFF.
        connectButton.setConnectState(resId == R.drawable.ico_power_on
                ? HaloConnectButton.State.CONNECTED : HaloConnectButton.State.OFF);
    }

    @Override
    public void setSpreadVisible(boolean visible) {
        // The spread is the button's pulse, drawn with the running state.
    }

    @Override
    public void setSpreadRunning(boolean running) {
        if (running) {
            connectButton.setConnectState(HaloConnectButton.State.CONNECTING);
        } else {
            // Stopping the pulse redraws the remembered icon instead of leaving the button in
            // CONNECTING.
            setConnectIcon(connectIconResId);
        }
    }

    @Override
    public void setTipsVisible(boolean visible) {
        tipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTipsText(CharSequence text) {
        tipsView.setText(text);
    }

    // ── Flow callback ────────────────────────────────────────

    @Override
    public void showStatus(int status, HaloServer server, String msg) {
        Logger.log("MainActivity", "showStatus " + status + " " + msg);
        // Status 6 returns early so onVpnConnected can decide the step: paid users get 6 now,
        // others stay put until the ad flow ends.
        if (status == 6) {
            onVpnConnected(server);
            return;
        }
        // Status 4 means no connection, so the server, the timer and the time text are cleared
        // before the step is set.
        if (status == 4) {
            connectedServer = null;
            connectionTimer.stop();
            connectTimeView.setText(R.string.main_time_zero);
        }
        setScreenStep(status);
        refreshState();
    }

    @Override
    public long getConnId() {
        return connId;
    }

    @Override
    public void stopConnection(int position) {
        // The position is not used; probing stops as a whole.
        ServerManager.getInstance().stopProbing();
    }

    @Override
    public void connectServer(HaloServer server, String reason) {
        Logger.log("MainActivity", "connect " + VpnConnectFlowManager.describeServer(server) + " reason=" + reason);
        // The controller is only set after onConnected.
        controller.connect(this, server);
    }

    @Override
    public void disconnect(String msg) {
        // Skipped while the service is unbound.
        if (controller != null) {
            controller.disconnect();
        }
    }

    @Override
    public void bindServer(HaloServer server, int position) {
        // Keeps the manager's index in step with the server the flow is trying, and shows that
        // server's name in the row.
        ServerManager.getInstance().applyIndex(position);
        serverNameView.setText(server.getShowName());
    }

    @Override
    public boolean isReconnectCurrent() {
        return reconnectCurrent;
    }

    @Override
    public void notifyFinalFail(HaloServer lastTried, String msg) {
        Logger.log("MainActivity", "connect failed: " + msg);
        setScreenStep(4);
        refreshState();
        ToastUtils.showLongToast(getString(R.string.main_connect_failed));
    }

    @Override
    public int getStartPosition() {
        return startPosition;
    }

    // ── VPN service ──────────────────────────────────────────

    @Override
    public void onConnected() {
        // The listener is registered before the controller is built; onDestroy unregisters it.
        vpnService = vpnServiceConnection.service;
        vpnService.registerListener(this);
        controller = new VpnConnectionController(vpnService, this);
    }

    @Override
    public void onDisconnected() {
        vpnService = null;
        controller = null;
    }

    @Override
    public void onReady(long connectionID) {
        connId = connectionID;
    }

    /**
     * Feeds the service's state into the flow. Failures go through the command bus, which drops
     * them while an ad is pending or a disconnect runs.
     */
    @Override
    public void stateChanged() {
        VpnStateService.StateSnapshot snapshot = vpnService.getSnapshot();
        VpnConnectFlowManager.Evt evt;
        // INIT_OK and CONNECTED go straight to the flow. INIT_FAIL, PROBE_FAIL, UNREACHABLE and a
        // non-cancelled DISCONNECTED fall through to the TryNextCommand path, and any other event
        // is ignored.
        switch (snapshot.uiEvent) {
            case INIT_OK:
                flow.onEvent(VpnConnectFlowManager.Evt.INIT_OK, snapshot.connectionID, snapshot.server, null);
                return;
            case CONNECTED:
                flow.onEvent(VpnConnectFlowManager.Evt.CONNECTED, snapshot.connectionID, snapshot.server, null);
                return;
            case INIT_FAIL:
                evt = VpnConnectFlowManager.Evt.INIT_FAIL;
                break;
            case PROBE_FAIL:
                evt = VpnConnectFlowManager.Evt.PROBE_FAIL;
                break;
            case UNREACHABLE:
                evt = VpnConnectFlowManager.Evt.UNREACHABLE;
                break;
            case DISCONNECTED:
                // A connection that ends by itself returns the screen to "not connected".
                if (flow.isCancelled()) {
                    // With a connected server, the flow is cancelled so the screen leaves its
                    // connected state; without one, the event is dropped.
                    if (connectedServer != null) {
                        flow.cancelManually("vpn stopped");
                    }
                    return;
                }
                evt = VpnConnectFlowManager.Evt.DISCONNECTED;
                break;
            default:
                return;
        }
        // The failure time goes in the third slot; onVpnConnected writes connect times into the
        // second.
        if (snapshot.server != null) {
            ServerRepository.saveServerRecord(snapshot.server.serverIp, 0L, System.currentTimeMillis());
        }
        // Both values are stored before the submit, because the bus's try-next runner reads them
        // back.
        lastFailEvt = evt;
        lastFailConnId = snapshot.connectionID;
        commandBus.submit(new TryNextCommand(snapshot.server, evt.name()));
    }

    @Override
    public void onPermissionDenied() {
        Logger.log("MainActivity", "VPN permission denied");
    }

    @Override
    public void onAlreadyGranted() {
        Logger.log("MainActivity", "VPN permission already granted");
    }

    // ── Events ───────────────────────────────────────────────

    public final void showServerRow() {
        // The row shows the selected server first, then the chosen title, then the "smart server"
        // text.
        HaloServerTitle title = ServerManager.getInstance().selectedTitle;
        HaloServer server = getSelectedServer();
        if (server != null) {
            serverNameView.setText(server.getShowName());
        } else if (title != null && !title.isEmpty()) {
            serverNameView.setText(title.getTitle());
        } else {
            serverNameView.setText(R.string.main_smart_server);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof ServerListEvent) {
            showServerRow();
            refreshState();
        } else if (event instanceof HaloServerTitle) {
            onServerChosen((HaloServerTitle) event);
        } else if (event instanceof BackPressedEvent) {
            refreshState();
        } else if (event instanceof PermissionDeniedEvent) {
            setScreenStep(4);
            refreshState();
        } else if (event instanceof IntValue && ((IntValue) event).value == 30) {
            adCoordinator.loadAdIfCooldownOver();
        } else if (event instanceof InitEvent) {
            adCoordinator.loadAdIfCooldownOver();
        } else if (event instanceof AdLoadedEvent) {
            Logger.log("MainActivity", "ad loaded type=" + ((AdLoadedEvent) event).type);
        } else if (event instanceof EntitlementsChangedEvent || event instanceof VipCancelledEvent
                || event instanceof PayData) {
            // Becoming a paid user hides the VIP button and clears the shown ad; losing paid
            // status only brings the button back.
            boolean vip = ServerManager.getInstance().isEnabled();
            vipButton.setVisibility(vip ? View.GONE : View.VISIBLE);
            if (vip) {
                adCoordinator.clearAdContainer(this);
            }
        }
    }

    /**
     * A server picked in ServerGroupActivity: connects to it, or asks before switching while
     * connected. The row changes only once the connect goes ahead; a cancelled switch leaves it.
     */
    public final void onServerChosen(HaloServerTitle title) {
        // Takes the first usable server, or else the first of all servers. With none, server is
        // null and connectServer falls back to the whole queue.
        List<HaloServer> servers = title.usefulHaloServers != null && !title.usefulHaloServers.isEmpty()
                ? title.usefulHaloServers : title.haloServers;
        HaloServer server = servers != null && !servers.isEmpty() ? servers.get(0) : null;
        int step = ServerManager.getInstance().screenStep;
        // Connected: the switch goes through the dialog helper. Connecting (5 or 8): the running
        // flow is cancelled before the new connect. Steps 7, 9 and 10: the choice is ignored.
        if (step == 6) {
            new ServerConnectRunnable(this, server).run();
        } else if (step != 7 && step != 9 && step != 10) {
            if (step == 5 || step == 8) {
                flow.cancelManually("server chosen");
            }
            connectServer(server, 4);
            // The row is refreshed after connectServer has stored the new target.
            showServerRow();
        }
    }

    /**
     * Passes the chosen server to the dialog helper's connect call. An IdleResetRunnable is the
     * follow-up, which resets state and connects this server again.
     */
    public static class ServerConnectRunnable implements Runnable {
        public final MainActivity activity;
        public final HaloServer server;

        public ServerConnectRunnable(MainActivity mainActivity, HaloServer haloServer) {
            activity = mainActivity;
            server = haloServer;
        }

        @Override
        public void run() {
            // The follow-up runnable is given to the helper, which decides whether it runs.
            MainActivity.getServerDialogHelper(activity).connect(activity, server, new IdleResetRunnable(this));
        }

        /**
         * Follow-up after the dialog helper's connect step. It sets the service flow to IDLE, resets the
         * activity state, then connects the same server again, passing 4.
         */
        public static class IdleResetRunnable implements Runnable {
            public final ServerConnectRunnable connectRunnable;

            public IdleResetRunnable(ServerConnectRunnable connectRunnable) {
                this.connectRunnable = connectRunnable;
            }

            @Override
            public void run() {
                // The service may be absent. In that case only the reset and the reconnect happen.
                if (MainActivity.getVpnServiceConnection(connectRunnable.activity).getService() != null) {
                    // Moves the service flow to IDLE before the reset.
                    MainActivity.getVpnServiceConnection(connectRunnable.activity).getService().setFlowState(VpnFlowState.IDLE);
                }
                // The old flow is cancelled first so the new connect starts from a clean flow.
                connectRunnable.activity.resetState();
                connectRunnable.activity.connectServer(connectRunnable.server, 4);
            }
        }
    }
}
