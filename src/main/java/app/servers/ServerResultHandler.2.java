package app.servers;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;
import app.util.ServerRepository;

public class ServerResultHandler {

    /**
     * Either uses the given result or fetches a fresh list; isUserSelected and callback pass
     * unchanged to whichever path runs.
     */
    public final void selectServer(ServerManager srvManager, FirebaseServerResult result,
                                   boolean isUserSelected, ServerManager.ServerCallback callback) {
        FirebaseServerResult serverResult = result;
        // In test mode the given result is dropped unless the manager has notifications enabled
        if (SwanApplication.getInstance().isTestMode() && !srvManager.notificationsEnabled) {
            serverResult = null;
        }
        if (serverResult == null || serverResult.haloServers == null) {
            // No usable server list: fetch one and continue from the handler
            ServerRepository.fetchServers(new PingResultHandler(this, callback, srvManager, isUserSelected));
        } else {
            // Reached only with a non-null haloServers list, so no fetch happens here.
            loadFirebaseServers(srvManager, serverResult, isUserSelected, callback);
        }
    }
}
