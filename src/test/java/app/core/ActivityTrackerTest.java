/*
 * Robolectric test of foreground tracking. It opens the main screen, clicks through to settings,
 * then sends the app to the background and back twice, reading each started activity through the
 * shadow application. A quick return starts nothing. Once the last-active time is moved back past
 * the config's active interval, the return starts the splash, marks it as coming from an activity
 * and sets the session's firstRun flag.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.AboutActivity;
import com.fenrivel.halovpnpro.ui.MainActivity;
import com.fenrivel.halovpnpro.ui.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ads.AdTestState;
import app.servers.AdConfig;
import app.servers.SessionState;

/** Foreground/background tracking: the splash again after a long time in the background. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @After
    public void tearDown() {
        AdTestState.reset();
    }

    private static Intent nextStarted() {
        // Pops the next started intent, or returns null if no activity has been started since the
        // last call.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Job: back from a long stay in the background on settings, the splash shows again; after a short one it doesn't. */
    @Test
    public void longBackgroundOnSettingsRelaunchesSplash() {
        AppHost.bindServices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnSettings).performClick();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup();
        // Only the settings screen stays started, so stopping it below is the app leaving the
        // front.
        main.pause().stop();

        about.pause().stop(); // home: the app goes to the background
        about.restart();
        // A return straight away counts as a short background stay, so no activity is started.
        assertNull(nextStarted());

        about.pause().stop();
        // The config interval is in seconds. For example, 30 gives 30 000 ms, and the extra 1 000
        // ms puts the last active time one second beyond the target.
        long interval = AdConfig.getInstance().getAdActiveIntervalTarget() * 1000L;
        SessionState.getInstance().lastActiveTime.addAndGet(-interval - 1000L); // that long ago
        about.restart();
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("from_activity", false));
        // The relaunch also sets the session's firstRun flag back to true.
        assertTrue(SessionState.getInstance().firstRun.get());
    }
}
