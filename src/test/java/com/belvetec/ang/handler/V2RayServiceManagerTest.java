package com.belvetec.ang.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvetec.ang.service.V2RayVpnService;
import com.belvetec.ang.util.MessageUtil;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.MainActivity;
import com.fenrivel.halovpnpro.ui.ServerGroupActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.util.List;

import account.TestAccounts;
import app.ads.AdTestState;
import app.servers.ServerListHost;
import app.vpn.command.VpnConnectionController;
import libv2ray.CoreController;
import server.StandInServer;

/** V2Ray/Xray: connect through V2RayVpnService and the core, the probe, the stop, and their failures. */
@RunWith(RobolectricTestRunner.class)
public class V2RayServiceManagerTest {

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next test starts from the rig's reset
        // state.
        VpnRig.reset();
    }

    /** Connects the server as the main process does and runs the V2Ray service it starts. */
    private VpnStateService connect(HaloServer server) {
        VpnStateService vs = VpnRig.stateService();
        // The connect is only scheduled: the state turns CONNECTING at once, but the service has
        // to be started by startNext.
        vs.scheduleConnectAfterDelay(RuntimeEnvironment.getApplication(), server);
        assertEquals(State.CONNECTING, vs.getState());
        VpnRig.startNext(V2RayVpnService.class);
        // Waits at most 15 s and returns whatever state followed, so callers assert either
        // CONNECTED or DISABLED.
        VpnRig.runUntil(() -> vs.getState() != State.CONNECTING, 15000);
        return vs;
    }

    @Test
    public void connectsWithTheServersConfigAndStops() throws Exception {
        // Recording starts before the connect, so the keys from the whole run are captured.
        List<Integer> keys = VpnRig.recordUiKeys();
        VpnStateService vs = connect(VpnRig.server("srv.example", "tls"));
        assertEquals(State.CONNECTED, vs.getState());
        assertTrue(keys.toString(), keys.contains(31) && keys.contains(61));

        // The JSON handed to the core; its first outbound is the proxy.
        JSONObject proxy = new JSONObject(CoreController.getLastConfig()).getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", proxy.getString("protocol"));
        JSONObject vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("srv.example", vnext.getString("address"));
        // Port 443 and the id "uuid-srv.example" both follow from the server VpnRig.server built
        // for this host.
        assertEquals(443, vnext.getInt("port"));
        assertEquals("uuid-srv.example", vnext.getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("tls", proxy.getJSONObject("streamSettings").getString("security"));

        vs.startDisconnect();
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 5000);
        assertEquals(State.DISABLED, vs.getState());
        assertEquals(ErrorState.NO_ERROR, vs.getErrorState());
        assertTrue(keys.toString(), keys.contains(41));
        // The manager's running flag may clear after the state reaches DISABLED, so it gets its
        // own wait.
        VpnRig.runUntil(() -> !V2RayServiceManager.INSTANCE.isRunning(), 3000);
        assertFalse(V2RayServiceManager.INSTANCE.isRunning());
    }

    @Test
    public void coreThatFailsToStartReports32() {
        // A core that fails to start must end in DISABLED with GENERIC_ERROR, not hang in
        // CONNECTING.
        CoreController.setFailStart(true);
        List<Integer> keys = VpnRig.recordUiKeys();
        VpnStateService vs = connect(VpnRig.server("srv.example", "tls"));
        assertEquals(State.DISABLED, vs.getState());
        assertEquals(ErrorState.GENERIC_ERROR, vs.getErrorState());
        assertTrue(keys.toString(), keys.contains(32));
    }

    @Test
    public void failedProbeReports62AndStopsTheCore() {
        // A measured delay of -1 makes the probe fail: the expected error is UNREACHABLE, and the
        // core must be stopped as well.
        CoreController.setMeasuredDelay(-1);
        List<Integer> keys = VpnRig.recordUiKeys();
        VpnStateService vs = connect(VpnRig.server("srv.example", "tls"));
        assertEquals(State.DISABLED, vs.getState());
        assertEquals(ErrorState.UNREACHABLE, vs.getErrorState());
        assertTrue(keys.toString(), keys.contains(62));
        VpnRig.runUntil(() -> !V2RayServiceManager.INSTANCE.isRunning(), 3000);
        assertFalse(V2RayServiceManager.INSTANCE.isRunning());
    }

    /**
     * The host setting points the probe's page at the stand-in server: a V2Ray server chosen in the
     * main screen's picker connects, its probe answered as the generate_204 page answers.
     */
    @Test
    public void v2rayServerChosenOnTheMainScreenConnects() throws Exception {
        StandInServer server = StandInServer.start();
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        try {
            // A null prepare result means permission is already granted, so the connect goes ahead
            // without a consent screen.
            ShadowVpnService.setPrepareResult(null);
            // Waits 600 ms past the click guard, or the click on the picker would be ignored.
            AppHost.run(600); // past the click guard
            main.serverSelectLayout.performClick();
            ViewGroup rows = ((ServerGroupActivity) AppHost.follow(main, 5_000)).pullList.getRecyclerView();
            // Only rows that are currently laid out are children; every one whose title contains
            // "Tokyo" is clicked.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(R.id.tvTitle);
                if (title != null && title.getText().toString().contains("Tokyo")) {
                    rows.getChildAt(i).performClick();
                }
            }
            // The choice starts the connect, but the service still has to be started here.
            VpnRig.startNext(V2RayVpnService.class);
            // Waits up to 20 s for the main screen to report the connected server.
            assertTrue("not connected", VpnRig.runUntil(() -> main.connectedServer != null, 20_000));
            assertEquals("Tokyo", main.connectedServer.serverCity);
            assertEquals(State.CONNECTED, main.vpnService.getState());
            main.vpnService.startDisconnect();
        } finally {
            main.connectionTimer.stop();
            // This start's state: accounts and billing, ads and the server chosen, its connection record.
            TestAccounts.reset();
            AdTestState.reset();
            ServerListHost.reset();
            server.stop();
        }
    }

    /**
     * A connect through the controller stops the service twice before it starts; a later stop of
     * the running VPN (e.g. from its notification) must still bring the state to DISABLED.
     */
    @Test
    public void stopAfterControllerConnectIsNotSwallowed() {
        Context app = RuntimeEnvironment.getApplication();
        VpnStateService vs = VpnRig.stateService();
        // The controller's connect path stops the service twice before starting it; the later stop
        // must not be swallowed by those earlier stops.
        new VpnConnectionController(vs, null).connect(app, VpnRig.server("srv.example", "tls"));
        VpnRig.startNext(V2RayVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == State.CONNECTED, 15000);
        assertEquals(State.CONNECTED, vs.getState());

        // Message 4 is sent straight to the service, as a stop that does not come from the main
        // screen.
        MessageUtil.INSTANCE.sendMsg2Service(app, 4, "");
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 5000);
        assertEquals(State.DISABLED, vs.getState());
    }

    /**
     * A failed probe stops the core while it still runs; after a new connect, a stop from the
     * tile or notification must still bring the state to DISABLED.
     */
    @Test
    public void stopAfterFailedProbeAndReconnectIsNotSwallowed() {
        Context app = RuntimeEnvironment.getApplication();
        VpnStateService vs = VpnRig.stateService();
        // The first connect fails its probe, which stops the core while it is still running.
        CoreController.setMeasuredDelay(-1);
        vs.scheduleConnectAfterDelay(app, VpnRig.server("srv.example", "tls"));
        VpnRig.startNext(V2RayVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 15000);
        assertEquals(ErrorState.UNREACHABLE, vs.getErrorState());
        // Waits until the core has stopped before the reconnect, so the second connect starts a
        // new core.
        VpnRig.runUntil(() -> !V2RayServiceManager.INSTANCE.isRunning(), 5000);

        // A delay of 100 lets the probe pass this time.
        CoreController.setMeasuredDelay(100);
        vs.scheduleConnectAfterDelay(app, VpnRig.server("srv.example", "tls"));
        VpnRig.startNext(V2RayVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == State.CONNECTED, 15000);
        assertEquals(State.CONNECTED, vs.getState());

        // The same message-4 stop must still bring the state to DISABLED after the failed run.
        MessageUtil.INSTANCE.sendMsg2Service(app, 4, "");
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 5000);
        assertEquals(State.DISABLED, vs.getState());
    }
}
