/*
 * Checks the order the connect flow falls back in. After a failed start or probe it tries the
 * current server's next protocol, then the next server, and it reports a final failure when
 * nothing is left. One test drives this end to end through MainActivity and VpnRig. The others
 * call VpnConnectFlowManager directly with a Screen that records each connect and bumps a
 * connection id. Each event is sent with the id of the attempt it belongs to, and that id is how
 * stale or repeated events are told apart from current ones.
 */
package com.fenrivel.halovpnpro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belvetec.ang.service.V2RayVpnService;
import com.fenrivel.halovpnpro.global.VpnConnectFlowManager.Evt;
import com.fenrivel.halovpnpro.ui.MainActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libv2ray.CoreController;

/** The retry flow over protocols and servers after failed starts and probes. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectFlowManagerTest {
    /**
     * Built only by the end-to-end test; the direct flow tests leave it null, so tear-down checks
     * before stopping it.
     */
    private ActivityController<MainActivity> main;

    /** Records what the flow asks of the main screen; each connect gets a new connection id. */
    static class Screen implements VpnConnectFlowManager.FlowCallback {
        /**
         * One "domain/protocol" entry per connect, in call order, with the protocol the server
         * reports as current at that moment.
         */
        final List<String> connects = new ArrayList<>();
        String finalFail;
        /**
         * Set only for status 6, which the tests expect the flow to show on a CONNECTED event.
         */
        String connected;
        long connId;

        @Override
        public void showStatus(int status, HaloServer server, String msg) {
            if (status == 6) {
                connected = server.serverDomain;
            }
        }

        @Override
        public long getConnId() {
            return connId;
        }

        @Override
        public void stopConnection(int position) {
        }

        @Override
        public void connectServer(HaloServer server, String reason) {
            // Bumped before recording, so the id a test reads right after a connect belongs to
            // that attempt; events carrying an older id count as stale.
            connId++;
            connects.add(server.serverDomain + "/" + server.getCurrentProtocol());
        }

        @Override
        public void disconnect(String msg) {
        }

        @Override
        public void bindServer(HaloServer server, int position) {
        }

        @Override
        public boolean isReconnectCurrent() {
            return false;
        }

        @Override
        public void notifyFinalFail(HaloServer lastTried, String msg) {
            finalFail = msg;
        }

        @Override
        public int getStartPosition() {
            return -1;
        }
    }

    private static List<HaloServer> servers() {
        // Server a has two protocols and b one, so a full run makes three connects (a/tls,
        // a/reality, b/tls) before the final failure.
        return Arrays.asList(VpnRig.server("a.example", "tls", "reality"), VpnRig.server("b.example", "tls"));
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        VpnRig.reset();
    }

    /** From the main screen: the first protocol's core fails to start, the next protocol connects. */
    @Test
    public void failedStartTriesTheNextProtocolFromTheMainScreen() throws Exception {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so no consent screen interrupts the connect.
        ShadowVpnService.setPrepareResult(null);
        VpnStateService vs = VpnRig.stateService();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        CoreController.setFailStart(true);
        main.get().connectServer(VpnRig.server("a.example", "tls", "reality"), 4);
        VpnRig.startNext(V2RayVpnService.class);
        // Waits up to 5 s for the failed first attempt to show as GENERIC_ERROR before the next
        // start is run.
        VpnRig.runUntil(() -> vs.getErrorState() == VpnStateService.ErrorState.GENERIC_ERROR, 5000);

        // Cleared before the second start, so only the first protocol's core fails.
        CoreController.setFailStart(false);
        VpnRig.startNext(V2RayVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == VpnStateService.State.CONNECTED, 15_000);
        assertEquals(VpnStateService.State.CONNECTED, vs.getState());
        // The config of the attempt that connected: security "reality" in its first outbound shows
        // the flow moved on from tls to the second protocol.
        JSONObject proxy = new JSONObject(CoreController.getLastConfig()).getJSONArray("outbounds").getJSONObject(0);
        assertEquals("reality", proxy.getJSONObject("streamSettings").getString("security"));
    }

    @Test
    public void failuresTryNextProtocolThenNextServerThenFail() {
        Screen screen = new Screen();
        VpnConnectFlowManager flow = new VpnConnectFlowManager(screen);
        flow.startFlow(servers(), true);
        // Trace: startFlow connected a/tls as id 1; this probe failure moves to a/reality as id 2,
        // and the INIT_FAIL on id 2 moves to b/tls as id 3.
        flow.onEvent(Evt.PROBE_FAIL, screen.connId, null, "probe");
        flow.onEvent(Evt.INIT_FAIL, screen.connId, null, "start");
        assertEquals(Arrays.asList("a.example/tls", "a.example/reality", "b.example/tls"), screen.connects);
        // No protocol or server is left after b/tls, so this ends in notifyFinalFail without a
        // fourth connect.
        flow.onEvent(Evt.UNREACHABLE, screen.connId, null, "timeout");
        assertNotNull(screen.finalFail);
        assertEquals(3, screen.connects.size());
    }

    @Test
    public void staleAndRepeatedFailuresAdvanceOnce() {
        Screen screen = new Screen();
        VpnConnectFlowManager flow = new VpnConnectFlowManager(screen);
        flow.startFlow(servers(), true);
        flow.onEvent(Evt.PROBE_FAIL, screen.connId, null, "probe");
        long current = screen.connId;
        // Id 1 belongs to the attempt already left behind, so this late event must be ignored.
        flow.onEvent(Evt.PROBE_FAIL, current - 1, null, "late event of the first attempt");
        flow.onEvent(Evt.INIT_FAIL, current, null, "start");
        // current was not re-read after the INIT_FAIL, so this is id 2 again, an attempt the flow
        // has already moved past.
        flow.onEvent(Evt.UNREACHABLE, current, null, "same attempt again");
        assertEquals(Arrays.asList("a.example/tls", "a.example/reality", "b.example/tls"), screen.connects);
    }

    @Test
    public void connectedEndsTheFlow() {
        Screen screen = new Screen();
        VpnConnectFlowManager flow = new VpnConnectFlowManager(screen);
        flow.startFlow(servers(), true);
        flow.onEvent(Evt.CONNECTED, screen.connId, null, null);
        // After CONNECTED the flow is over, so a later disconnect must not start another connect.
        flow.onEvent(Evt.DISCONNECTED, screen.connId, null, "stopped later");
        assertEquals("a.example", screen.connected);
        assertEquals(1, screen.connects.size());
    }
}
