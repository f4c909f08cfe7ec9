/*
 * Runs on the schedule pool after one title's servers are pinged. It sorts that title, clears the
 * manager's current index and server, and resets each server's protocol index to 0. It then passes
 * the title's full server list, not only the useful ones, to the wrapped callback, if one is set.
 */
package app.core;

import com.fenrivel.halovpnpro.ui.model.HaloServer;

import app.logging.Logger;

import app.servers.ServerManager;

public class TitleRunnable implements Runnable {

    public final TitleCallback owner;

    public TitleRunnable(TitleCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.debug(ServerManager.class.getSimpleName(), "开始分组处理");
        PingHelper.sortTitleServers(owner.title);
        ServerManager.getInstance().applyIndex(0);
        ServerManager.getInstance().setServer(null);
        if (owner.title.haloServers != null) {
            for (Object obj : owner.title.haloServers) {
                ((HaloServer) obj).currentProtocolIndex = 0;
            }
        }
        if (owner.callback != null) {
            owner.callback.onServersLoaded(owner.title.haloServers);
        }
    }
}
