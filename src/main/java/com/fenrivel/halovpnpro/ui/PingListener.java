/*
 * Bridges PingUtils callbacks to the server list: each callback is posted to the activity's UI
 * thread, one server's result refreshes that server's row, and the final callback refreshes the
 * whole list.
 */
package com.fenrivel.halovpnpro.ui;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.util.List;

import app.util.PingUtils;

public class PingListener implements PingUtils.PingCallback {
    public final ServerGroupActivity activity;

    public PingListener(ServerGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onePingFinish(final HaloServer haloServer) {
        activity.runOnUiThread(() -> notifyServerPinged(haloServer));
    }

    public final void notifyServerPinged(HaloServer haloServer) {
        // Skips the update once the activity is finishing, since a ping result can arrive after
        // the screen closes.
        if (!activity.isFinishing()) {
            ServerGroupActivity.getAdapter(activity).notifyServerChanged(haloServer);
        }
    }

    @Override
    public void finish(List successList, List failList) {
        activity.runOnUiThread(this::notifyDataChanged);
    }

    public final void notifyDataChanged() {
        if (!activity.isFinishing()) {
            ServerGroupActivity.getAdapter(activity).notifyDataSetChanged();
        }
    }
}
