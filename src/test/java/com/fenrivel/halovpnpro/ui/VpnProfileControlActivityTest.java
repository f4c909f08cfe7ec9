/*
 * Launches the VPN control screen with a START_PROFILE intent that carries a server, then plays
 * both the user and the system. The test waits for the screen to ask for VPN consent, grants it,
 * and expects the screen to finish. It then runs the queued CharonVpnService start and waits until
 * the state service reports a connection to the intent's server.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;

/** START_PROFILE: a server handed in by intent is connected once the user grants the VPN permission. */
@RunWith(RobolectricTestRunner.class)
public class VpnProfileControlActivityTest {

    @After
    public void tearDown() {
        VpnRig.reset();
    }

    @Test
    public void startProfileConnectsTheServer() {
        VpnStateService vs = VpnRig.stateService();
        Intent intent = new Intent("org.strongswan.android.action.START_PROFILE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("org.strongswan.android.VPN_SERVER", VpnRig.server("ike.example", "ik2"));
        Activity screen = Robolectric.buildActivity(VpnProfileControlActivity.class, intent).setup().get();
        // The consent request is made asynchronously, so the main looper is run for up to 2 s
        // until it appears.
        VpnRig.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 2000);
        // The system's VPN consent screen, answered by the user with OK.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data is how consent is granted; the screen then finishes.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        VpnRig.runUntil(screen::isFinishing, 2000);
        assertTrue(screen.isFinishing());

        // The screen only queues a service start; startNext runs it, as the system would.
        VpnRig.startNext(CharonVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == VpnStateService.State.CONNECTED, 3000);
        assertEquals(VpnStateService.State.CONNECTED, vs.getState());
        assertEquals("ike.example", vs.getServer().serverDomain);
    }
}
