/*
 * Checks the report screen for both steps the main screen opens it with: 6 after a connect and 4
 * after a disconnect. Before each main-screen test, the stored connect time is set 65 seconds
 * back, so the report's time must read 00:01:0x. The connect report must show the server's fields
 * and offer sharing. The disconnect report must show the banner and the rate hint, and on the
 * third disconnect it must open the rating prompt. The last test starts the report directly with
 * chosen prefs to check when the prompt does not open.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.SharedPrefs;

/** The report after connect (step 6) and after disconnect (step 4), opened by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Before
    public void setUp() {
        AboutActivityTest.forgetScreens();
    }

    @After
    public void tearDown() {
        AboutActivityTest.forgetScreens();
    }

    private static HaloServer server() {
        HaloServer server = new HaloServer();
        server.serverName = "Tokyo 3";
        server.serverCountry = "Japan";
        server.serverCity = "Tokyo";
        // The type "VIP" is shown on the report as "pro".
        server.serverType = "VIP";
        return server;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String title(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** The main screen with the connect time it stores on connect set 65 s back. */
    private static MainActivity mainConnectedFor65s() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        // 65,000 ms back gives 00:01:05; with the 1.2 s of running in the connect test the time is
        // still under 00:01:10, hence the prefix check.
        new SharedPrefs(main).putLong("connected_time", System.currentTimeMillis() - 65_000);
        return main;
    }

    @Test
    public void connectReportShowsServerAndLiveTime() {
        MainActivity main = mainConnectedFor65s();
        // Opens the report for step 6, the connect report, and follows it to the top screen.
        main.openReport(server(), 6);
        Activity report = AppHost.follow(main, 5_000);
        assertTrue("top: " + report, report instanceof ReportActivity);
        // Runs the app for 1.2 s before reading the fields.
        AppHost.run(1_200);
        assertEquals("Tokyo 3", text(report, R.id.tvServerName));
        assertEquals("Japan", text(report, R.id.tvServerCountry));
        assertEquals("Tokyo", text(report, R.id.tvServerCity));
        assertEquals("pro", text(report, R.id.tvServerType));
        assertEquals(report.getString(R.string.report_way_samrt), text(report, R.id.tvConnectWay));
        assertEquals(report.getString(R.string.title_report), title(report));
        assertTrue(text(report, R.id.tvConnectTime), text(report, R.id.tvConnectTime).startsWith("00:01:0"));
        // Share from the menu.
        assertTrue(shadowOf(report).clickMenuItem(R.id.actionShare));
        // Share from the menu starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(report).getNextStartedActivity().getAction());
    }

    @Test
    public void disconnectReportShowsElapsedTimeBannerAndRatePromptOnThirdDisconnect() {
        MainActivity main = mainConnectedFor65s();
        // Two disconnects before; the main screen counts this one as the third.
        new SharedPrefs(main).putString("disconnect_success_time_v2", "2");
        // Disconnecting raises the stored count from 2 to 3 and starts the step-4 report from the
        // main screen.
        main.connectServer(server(), false);
        ReportActivity report = (ReportActivity) AppHost.start(shadowOf(main).getNextStartedActivity());
        assertEquals(report.getString(R.string.title_report_disconnect), title(report));
        assertTrue(text(report, R.id.tvConnectTime), text(report, R.id.tvConnectTime).startsWith("00:01:0"));
        assertEquals(report.getString(R.string.report_rate), text(report, R.id.tvHint));
        // An unpaid user sees the banner.
        assertTrue(((ViewGroup) report.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);
        // On this third counted disconnect the report starts the rating prompt.
        assertEquals(RateActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // Tapping the hint asks for a store rating.
        report.findViewById(R.id.tvHint).performClick();
        // Tapping the rate hint opens the store page for this app.
        assertEquals("market://details?id=" + report.getPackageName(),
                shadowOf(report).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptOnlyOnCountedDisconnectsUntilRated() {
        // Started directly with step 4, so no main screen changes the disconnect count.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("tag_server", server()).putExtra("tag_connect_step", 4);
        SharedPrefs prefs = new SharedPrefs(RuntimeEnvironment.getApplication());
        prefs.putString("disconnect_success_time_v2", "4");
        // A count of 4 does not prompt.
        assertNull(shadowOf(AppHost.start(intent)).getNextStartedActivity());
        prefs.putString("disconnect_success_time_v2", "12");
        prefs.putBoolean("rate_have_rated", true);
        // A count of 12 with the app already rated does not prompt.
        assertNull(shadowOf(AppHost.start(intent)).getNextStartedActivity());
        // The connect report never prompts.
        prefs.putBoolean("rate_have_rated", false);
        // The same intent with its step changed to 6; even when unrated, the connect report does
        // not prompt.
        assertNull(shadowOf(AppHost.start(intent.putExtra("tag_connect_step", 6))).getNextStartedActivity());
    }
}
