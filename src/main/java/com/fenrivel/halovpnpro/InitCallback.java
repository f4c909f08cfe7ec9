/*
 * Receives the result of the startup server load and records it in ServerManager's screenStep, 2
 * on success or 3 on error, then posts a ServerListEvent on the default EventBus so subscribers
 * re-read that state.
 */
package com.fenrivel.halovpnpro;

import java.util.List;

import app.event.ServerListEvent;
import app.servers.ServerManager;

import org.greenrobot.eventbus.EventBus;

public class InitCallback implements app.servers.ServerManager.ServerCallback {
    public final SwanApplication application;

    public InitCallback(SwanApplication application) {
        this.application = application;
    }

    @Override
    public void onError(String message) {
        ServerManager.getInstance().screenStep = 3;
        EventBus.getDefault().post(new ServerListEvent());
    }

    @Override
    public void onServersLoaded(List servers) {
        ServerManager.getInstance().screenStep = 2;
        // On success, probing is stopped before the event is posted, so subscribers never see step
        // 2 while probing is still running.
        ServerManager.getInstance().stopProbing();
        EventBus.getDefault().post(new ServerListEvent());
    }
}
