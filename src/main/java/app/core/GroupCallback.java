package app.core;

import app.servers.ServerManager;

import java.util.List;

import app.util.PingUtils;

/**
 * Moves regrouping onto the schedule pool. onServersLoaded ignores its argument and forwards the
 * list given at construction. Errors are passed on to the wrapped callback, if any.
 */
public class GroupCallback implements ServerManager.ServerCallback {
    public final boolean refresh;
    public final ServerManager.ServerCallback callback;
    public final List servers;

    public GroupCallback(boolean isRepingForTestMode, ServerManager.ServerCallback callback, List servers) {
        this.refresh = isRepingForTestMode;
        this.callback = callback;
        this.servers = servers;
    }

    @Override
    public void onServersLoaded(List servers) {
        PingUtils.getSchedulePool().submit(new GroupRunnable(this));
    }

    @Override
    public void onError(String error) {
        if (callback != null) callback.onError(error);
    }
}
