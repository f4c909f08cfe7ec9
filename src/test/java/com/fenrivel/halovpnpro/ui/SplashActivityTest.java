package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.ui.widget.HaloConnectButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AdTestState;
import app.prefs.SharedPrefs;
import app.servers.AdConfig;
import app.theme.ActivityStack;

/** The launcher screen: SDK init, at most one full-screen ad, then the main screen once. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AdTestState.freshAds();
    }

    @After
    public void tearDown() {
        AdTestState.reset();
    }

    /** Job: an unpaid start shows one splash ad; its callbacks all move on, yet one main screen starts. */
    @Test
    public void unpaidSplashAdHandsOnToOneMainScreen() {
        Activity top = AppHost.launch(30_000);
        assertTrue("top: " + top, top instanceof MainActivity);
        AppHost.run(1_000);
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ActivityStack.getInstance().getActivityCount(MainActivity.class));
        assertEquals(1, new SharedPrefs(top).getString("ad_show_record").split("#").length);
    }

    /** Job: an unpaid start with the paywall at start ends with the paywall on top of the main screen. */
    @Test
    public void unpaidStartWithPaywallAtStartEndsOnThePaywall() {
        AdConfig.getInstance().promptOnSettingsOpen = true;
        Activity top = AppHost.launch(30_000);
        assertTrue("top: " + top, top instanceof PaymentActivity);
        assertEquals(1, ActivityStack.getInstance().getActivityCount(MainActivity.class));
    }

    /** Job: the splash's connecting ring, set before its view is attached, runs one animator once attached. */
    @Test
    public void connectingRingSetBeforeAttachRunsOneAnimator() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        HaloConnectButton button = new HaloConnectButton(screen, null);
        button.setConnectState(HaloConnectButton.State.CONNECTING);
        ValueAnimator first = button.animator;
        screen.setContentView(button);
        assertTrue(button.isAttachedToWindow());
        assertFalse("first animator still running", first.isStarted());
        assertTrue(button.animator.isStarted());
    }
}
