package com.fenrivel.halovpnpro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.halovpnpro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The start, as a user starts it: the Application from the manifest, Splash, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartReachesMainScreen() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            assertTrue(RuntimeEnvironment.getApplication() instanceof SwanApplication);
            Activity top = AppHost.launch(30_000);
            assertTrue("top: " + top, top instanceof MainActivity);
        } finally {
            server.stop();
        }
    }
}
