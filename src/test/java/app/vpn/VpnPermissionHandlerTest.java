/*
 * Opens the main screen with VpnService.prepare returning a consent intent, which means permission
 * is not yet granted. It clicks connect, checks that the consent activity was requested, and
 * answers it with RESULT_CANCELED. The test registers itself on the default EventBus, and it
 * expects exactly one PermissionDeniedEvent and an alert dialog carrying the no-permission
 * message.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import app.event.PermissionDeniedEvent;

/** The VPN permission asked before a connect from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class VpnPermissionHandlerTest {
    /**
     * Filled by onEvent during the test; the test reads it after the refusal.
     */
    private final List<PermissionDeniedEvent> denied = new ArrayList<>();
    private ActivityController<MainActivity> screen;

    @Subscribe
    public void onEvent(PermissionDeniedEvent event) {
        denied.add(event);
    }

    @After
    public void tearDown() {
        // Unregistering stops later tests' posts from reaching this instance, and the screen is
        // driven through its remaining lifecycle so it is destroyed.
        EventBus.getDefault().unregister(this);
        screen.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionShowsTheDialog() {
        EventBus.getDefault().register(this);
        // A non-null prepare result is what makes the connect ask for consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        AppHost.bindServices();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = screen.get();

        main.findViewById(R.id.haloConnectButton).performClick();
        // Runs the work the click posted, so the consent request has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.PREPARE", consent.getAction());
        // A cancelled result stands for the user refusing the consent.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event, so the refusal is reported once.
        assertEquals(1, denied.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.vpn_not_supported_no_permission), shadowOf(dialog).getMessage().toString());
    }
}
