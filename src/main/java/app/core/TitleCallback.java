package app.core;

import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.util.List;

import app.servers.ServerManager;

import app.util.PingUtils;

/**
 * Runs the single-title sort on the schedule pool. Errors are passed on to the wrapped
 * callback.
 */
public class TitleCallback implements ServerManager.ServerCallback {
    public final HaloServerTitle title;
    public final ServerManager.ServerCallback callback;

    public TitleCallback(HaloServerTitle title, ServerManager.ServerCallback callback) {
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onServersLoaded(List servers) {
        PingUtils.getSchedulePool().submit(new TitleRunnable(this));
    }

    @Override
    public void onError(String error) {
        if (callback != null) callback.onError(error);
    }
}
