/*
 * Runs on the schedule pool once a group ping finishes. It regroups every cached title with the
 * owner's refresh flag, then hands the owner's original list to its wrapped callback, if one is
 * set.
 */
package app.core;

import app.logging.Logger;

import app.servers.ServerManager;

public class GroupRunnable implements Runnable {

    public final GroupCallback owner;

    public GroupRunnable(GroupCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.debug(ServerManager.class.getSimpleName(), "开始分组处理");
        PingHelper.regroupServers(owner.refresh);
        if (owner.callback != null) {
            owner.callback.onServersLoaded(owner.servers);
        }
    }
}
