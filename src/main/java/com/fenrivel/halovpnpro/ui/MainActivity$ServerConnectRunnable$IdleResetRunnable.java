package com.fenrivel.halovpnpro.ui;

import com.fenrivel.halovpnpro.vpn.VpnFlowState;

/**
 * Follow-up after the dialog helper's connect step. It sets the service flow to IDLE, resets the
 * activity state, then connects the same server again, passing 4.
 */
public class MainActivity$ServerConnectRunnable$IdleResetRunnable implements Runnable {
    public final MainActivity$ServerConnectRunnable this$1;

    public MainActivity$ServerConnectRunnable$IdleResetRunnable(MainActivity$ServerConnectRunnable connectRunnable) {
        this$1 = connectRunnable;
    }

    @Override
    public void run() {
        // The service may be absent. In that case only the reset and the reconnect happen.
        if (MainActivity.getVpnServiceHolder(this$1.activity).getService2() != null) {
            MainActivity.getVpnServiceHolder(this$1.activity).getService2().setFlowState(VpnFlowState.IDLE);
        }
        this$1.activity.resetState();
        MainActivity$ServerConnectRunnable connectRunnable = this$1;
        connectRunnable.activity.connectServer(connectRunnable.server, 4);
    }
}
