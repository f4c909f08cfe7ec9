package com.fenrivel.halovpnpro.ui;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

/**
 * Passes the chosen server to the dialog helper's connect call. An IdleResetRunnable is the
 * follow-up, which resets state and connects this server again.
 */
public class MainActivity$ServerConnectRunnable implements Runnable {
    public final MainActivity activity;
    public final HaloServer server;

    public MainActivity$ServerConnectRunnable(MainActivity mainActivity, HaloServer haloServer) {
        activity = mainActivity;
        server = haloServer;
    }

    @Override
    public void run() {
        MainActivity.getServerDialogHelper(activity).connect(activity, server, new MainActivity$ServerConnectRunnable$IdleResetRunnable(this));
    }
}
