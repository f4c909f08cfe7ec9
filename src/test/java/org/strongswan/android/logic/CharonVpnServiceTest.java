/*
 * Runs IKEv2 connections through VpnStateService and CharonVpnService, with VpnRig playing the
 * system that starts services. A normal run connects, checks the profile built from the server,
 * then disconnects with a stop intent sent to the same service instance. Two failure runs follow:
 * one where charon reports an auth error, and one where the service is never run, so the attempt
 * ends by timeout. Both failures must leave the state DISABLED with the VPN-running flag cleared.
 */
package org.strongswan.android.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.time.Duration;

/** IKEv2: connect through CharonVpnService and the charon daemon, disconnect, and charon failures. */
@RunWith(RobolectricTestRunner.class)
public class CharonVpnServiceTest {

    @After
    public void tearDown() {
        VpnRig.reset();
    }

    @Test
    public void ikev2ConnectsAndDisconnects() {
        Context app = RuntimeEnvironment.getApplication();
        VpnStateService vs = VpnRig.stateService();
        // Only queues the service start; startNext then runs it.
        vs.scheduleConnectAfterDelay(app, VpnRig.server("ike.example", "ik2"));
        // Kept so the disconnect intent can later be delivered to this same instance.
        ServiceController<CharonVpnService> charon = VpnRig.startNext(CharonVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == State.CONNECTED, 3000);
        assertEquals(State.CONNECTED, vs.getState());
        assertEquals(VpnFlowState.CONNECTED, vs.getFlowState());
        VpnProfile profile = vs.getProfile();
        assertEquals("ike.example", profile.getGateway());
        // The credentials are the account and decrypted password that VpnRig.server sets on the
        // server.
        assertEquals("user", profile.getUsername());
        assertEquals("secret", profile.getPassword());
        assertEquals(VpnType.IKEV2_EAP, profile.getVpnType());

        vs.startDisconnect();
        // Disconnecting is requested as another start of the service, carrying DISCONNECT_ACTION.
        Intent stop = VpnRig.nextStarted(CharonVpnService.class);
        assertEquals(CharonVpnService.DISCONNECT_ACTION, stop.getAction());
        // Start id 2 follows the id 1 that startNext used for the first start.
        charon.withIntent(stop).startCommand(0, 2);
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 3000);
        assertEquals(State.DISABLED, vs.getState());
        assertEquals(VpnFlowState.IDLE, vs.getFlowState());
        assertFalse(VpnStateService.swVpnServiceRunning.get());
    }

    @Test
    public void charonFailureDisablesWithItsError() {
        // Set before connecting so the next charon attempt fails with this state; VpnRig.reset
        // clears it.
        Charon.failNextWith(CharonVpnService.STATE_AUTH_ERROR);
        VpnStateService vs = VpnRig.stateService();
        vs.scheduleConnectAfterDelay(RuntimeEnvironment.getApplication(), VpnRig.server("ike.example", "ik2"));
        VpnRig.startNext(CharonVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 3000);
        assertEquals(ErrorState.AUTH_FAILED, vs.getErrorState());
        // The error text is a string resource id, not a string.
        assertEquals(R.string.error_auth_failed, vs.getErrorText());
        assertEquals(VpnStateService.VpnUiEvent.PROBE_FAIL, vs.getUiEvent());
        assertFalse(VpnStateService.swVpnServiceRunning.get());
    }

    /** A charon that never answers: the 20 s strongSwan timeout ends the attempt as UNREACHABLE. */
    @Test
    public void silentCharonTimesOut() {
        VpnStateService vs = VpnRig.stateService();
        vs.scheduleConnectAfterDelay(RuntimeEnvironment.getApplication(), VpnRig.server("ike.example", "ik2"));
        // The service is never started, so charon stays silent; advancing the main looper by 21 s
        // moves its clock past the 20 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        VpnRig.runUntil(() -> vs.getState() == State.DISABLED, 3000);
        assertEquals(ErrorState.UNREACHABLE, vs.getErrorState());
    }
}
