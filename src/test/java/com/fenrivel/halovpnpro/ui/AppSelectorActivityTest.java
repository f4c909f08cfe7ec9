/*
 * Follows a per-app VPN choice from the selector screen to the tunnel. An extra app is installed
 * in the device shadow and the selector is opened from settings. That app is picked and saved, the
 * stored choice is read back by a fresh SelectedAppsManager, and a connection is made whose VPN
 * builder shadow must list the app as disallowed. Both screens are held in fields so tearDown can
 * take them through pause, stop and destroy, and VpnRig is reset for the next test.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.belvetec.ang.service.V2RayVpnService;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.SelectedApplicationItem;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.strongswan.android.logic.ShadowVpnBuilder;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import app.servers.SelectedAppsManager;

/** Per-app VPN: the choice made on the screen is saved, read back and applied to the next tunnel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class AppSelectorActivityTest {
    /**
     * A package installed only for this test; it is the app the test selects.
     */
    private static final String OTHER_APP = "com.other.app";

    private ActivityController<AboutActivity> settings;
    private ActivityController<AppSelectorActivity> selector;

    @After
    public void tearDown() {
        selector.pause().stop().destroy();
        settings.pause().stop().destroy();
        VpnRig.reset();
    }

    @Test
    public void excludedAppIsSavedAndKeptOutOfTheNextConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start reads the stored choice and lists the installed apps (off the main thread).
        AtomicBoolean listed = new AtomicBoolean();
        // Signals when SelectedAppsManager has listed the installed apps; runUntil waits up to 10
        // s for it, and the listener is removed so it does not outlive the test.
        SelectedAppsManager.Listener listener = () -> listed.set(true);
        SelectedAppsManager.getInstance().addListener(listener);
        VpnRig.runUntil(listed::get, 10_000);
        SelectedAppsManager.getInstance().removeListener(listener);
        // One more app is on the device.
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER_APP;
        // Installed after the first listing, so refreshApps is needed for the selector to show it.
        shadowOf(app.getPackageManager()).installPackage(info);
        SelectedAppsManager.getInstance().refreshApps();

        // Opened from the settings screen.
        settings = Robolectric.buildActivity(AboutActivity.class).setup();
        settings.get().findViewById(R.id.layoutAppSelector).performClick();
        // The intent that the settings click started is used to build the selector, so the
        // selector opens with whatever settings passed.
        selector = Robolectric.buildActivity(AppSelectorActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity screen = selector.get();
        ((Spinner) screen.findViewById(R.id.spAppSelector)).setSelection(1);
        // Idling the main looper runs the spinner's selection callback before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = ((PullToRefreshRecyclerView) screen.findViewById(R.id.ptrList)).getRecyclerView();
        // Only rows attached to the RecyclerView are children; each row's tag names its package,
        // and the row for OTHER_APP is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.layoutItem);
            if (OTHER_APP.equals(((SelectedApplicationItem) row.getTag()).packageName)) {
                row.performClick();
            }
        }
        // Saving finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.actionSave);
        assertTrue(screen.isFinishing());

        // A new manager initialised from the app reads storage, so this checks what was saved
        // rather than what the singleton holds in memory.
        SelectedAppsManager stored = new SelectedAppsManager();
        stored.init(app);
        assertEquals(1, stored.selectMode);
        assertEquals(Collections.singleton(OTHER_APP), stored.selectedPackageNames);

        VpnStateService vs = VpnRig.stateService();
        // Schedules a connect to a test server, starts the next queued V2RayVpnService, and waits
        // up to 15 s for CONNECTED.
        vs.scheduleConnectAfterDelay(app, VpnRig.server("srv.example", "tls"));
        VpnRig.startNext(V2RayVpnService.class);
        VpnRig.runUntil(() -> vs.getState() == VpnStateService.State.CONNECTED, 15_000);
        // The builder shadow recorded OTHER_APP as the only disallowed application, so mode 1 with
        // that app selected keeps it out of the tunnel.
        assertEquals(Collections.singletonList(OTHER_APP), ShadowVpnBuilder.disallowed);
    }
}
