/*
 * Describes the screen that MainAdCoordinator drives, so the coordinator reaches the UI only
 * through these calls. They cover UI-thread posting, connection starts, flow and screen-step
 * state, progress, the ad container and the report, and delayed execution with cancellation. The
 * coordinator may call it from ad SDK callbacks, which is why runOnUiThread is part of it.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;

public interface MainView {

    // ── 必须有的基础方法 ─────────────────────────────────────────
    Context getContext();
    Activity getActivity();
    void runOnUiThread(Runnable r);

    // ── 广告相关 ─────────────────────────────────────────────────
    void connectToServer(HaloServer server);
    /**
     * fromAd receives either false or the preloaded-ad result computed in disconnectWithAd.
     */
    void connectServer(HaloServer server, boolean fromAd);

    // ── 状态相关 ─────────────────────────────────────────────────
    void setFlowState(VpnFlowState state);
    /**
     * The coordinator passes steps 6, 9 and 10; the implementation defines what each one displays.
     */
    void setScreenStep(int state);
    void refreshState();
    void resetVpnState();
    void setDisconnectReason(String reason);

    // ── 服务器相关 ────────────────────────────────────────────────
    HaloServer getSelectedServer();

    // ── UI 相关 ───────────────────────────────────────────────────
    void hideProgress();
    ViewGroup getAdContainer();
    void notifyConnectResult(boolean success, String server_file);
    void openReport(HaloServer server, int state);

    // ── 执行相关 ──────────────────────────────────────────────────
    void postDelayed(Runnable r, long ms);
    void stopVpn();
    /**
     * Must cancel Runnables queued through postDelayed, since the disconnect timeout is withdrawn
     * this way.
     */
    void removeCallbacks(Runnable r);
}
