/*
 * Starts and stops VPN connections through a shared VpnStateService. When the state service asks
 * for it, connect parks the V2Ray service first and continues asynchronously once parking ends.
 * Otherwise it tears down the running service, unless the keep-alive switch applies, and continues
 * at once. Every path that goes ahead ends in scheduleConnect, which asks the state service for a
 * delayed connect and then passes the connection ID to the callback.
 */
package app.vpn.command;

import android.content.Context;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;
import com.belvetec.ang.service.V2RayVpnService;

import org.strongswan.android.logic.VpnStateService;

import app.logging.Logger;

public class VpnConnectionController {

    public interface ConnectionCallback {
        void onReady(long connectionID);
    }

    public final VpnStateService vpnState;
    public final ConnectionCallback callback;

    public VpnConnectionController(VpnStateService vpnState, ConnectionCallback callback) {
        this.vpnState = vpnState;
        this.callback = callback;
    }

    public void connect(Context context, HaloServer server) {
        // A null server does nothing, and the callback is not called.
        if (server == null) return;
        if (vpnState.shouldParkV2RayBeforeStrongSwan(server)) {
            // Captured before parking so that either park callback can tell whether this attempt
            // is still the current one when parking ends.
            final long connectionID = vpnState.getConnectionID();
            vpnState.setFlowState(VpnFlowState.CONNECTING);
            V2RayVpnService.parkForWarmIdle(
                    "to_ik2",
                    () -> onParkSucceeded(connectionID, context, server),
                    () -> onParkFailed(connectionID, context, server));
            return;
        }
        // With the keep-alive switch, the running service is left up and the connect is scheduled
        // directly.
        if (!vpnState.shouldUseV2RayKeepAliveSwitch(server)) {
            disconnectBeforeStart();
        }
        scheduleConnect(context, server);
    }

    public void disconnect() {
        vpnState.startDisconnect();
    }

    public void disconnectBeforeStart() {
        vpnState.disconnectServiceBeforeStart();
    }

    public final boolean isConnectionCurrent(long connectionID) {
        // An attempt is stale once the connection ID has changed or the flow has left CONNECTING;
        // the park callbacks then abort instead of connecting.
        return vpnState.getConnectionID() == connectionID && vpnState.getFlowState() == VpnFlowState.CONNECTING;
    }

    public final void onParkSucceeded(long connectionID, Context context, HaloServer server) {
        if (!isConnectionCurrent(connectionID)) {
            Logger.log("xray-flow", "[main] park done but flow changed, abort ik2");
            return;
        }
        // Both park outcomes continue the connect; they differ only in the flag passed here, true
        // after a successful park.
        vpnState.disconnectServiceBeforeStart(true);
        scheduleConnect(context, server);
    }

    public final void onParkFailed(long connectionID, Context context, HaloServer server) {
        if (!isConnectionCurrent(connectionID)) {
            Logger.log("xray-flow", "[main] park failed and flow changed, abort");
            return;
        }
        // false marks that parking failed before the service is torn down for the new connection.
        vpnState.disconnectServiceBeforeStart(false);
        scheduleConnect(context, server);
    }

    public final void scheduleConnect(Context context, HaloServer server) {
        vpnState.scheduleConnectAfterDelay(context, server);
        if (callback != null) {
            // The ID is read after scheduling, so the callback gets whatever ID the state service
            // holds at that moment.
            callback.onReady(vpnState.getConnectionID());
        }
    }
}
