package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.ui.MainActivity;
import com.fenrivel.halovpnpro.ui.ReportActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.mediation.LevelPlay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdManager;
import app.ads.AdTestState;
import app.event.IntValue;
import app.prefs.SharedPrefs;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;

/** The interstitial around connect and disconnect, driven with the main screen as the coordinator's view. */
@RunWith(RobolectricTestRunner.class)
public class MainAdCoordinatorTest {

    /** Records the cooldown events the ad listeners post. */
    public static class CooldownRecorder {
        public final List<Integer> values = new ArrayList<>();

        @Subscribe
        public void onEvent(IntValue value) {
            values.add(value.value);
        }
    }

    private final CooldownRecorder cooldowns = new CooldownRecorder();
    private MainActivity main;
    private HaloServer server;

    @Before
    public void setUp() {
        AdTestState.freshAds();
        EventBus.getDefault().register(cooldowns);
        server = new HaloServer();
        server.serverName = "Test server";
        server.serverCountry = "Testland";
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(cooldowns);
        AdTestState.reset();
    }

    /** The app as started from the launcher, on its main screen, the splash ad closed. */
    private MainActivity launch() {
        main = (MainActivity) AppHost.launch(30_000);
        return main;
    }

    private int shows() {
        String record = new SharedPrefs(main).getString("ad_show_record");
        return record.isEmpty() ? 0 : record.split("#").length;
    }

    /** The loaded interstitial shows before the connect is reported; its close lets the connect go on. */
    @Test
    public void interstitialBeforeConnectClosesThenConnectGoesOn() {
        launch();
        // The VPN service reports the connection it started, as it does on connect.
        main.onReady(1L);
        int before = shows();
        main.adCoordinator.checkAdBeforeConnect(main, server);
        assertTrue(ServerManager.getInstance().getStats().adShown.get());
        assertEquals(before + 1, shows());

        Activity report = AppHost.follow(main, 5_000);
        assertTrue("top: " + report, report instanceof ReportActivity);
        assertEquals(6, report.getIntent().getIntExtra("tag_connect_step", 0));
        assertTrue(SessionState.getInstance().lastCheckTime.get() > 0);
        assertTrue(cooldowns.values.contains(30));
    }

    /** The disconnect waits for the interstitial's close, then opens the disconnect report with its banner. */
    @Test
    public void disconnectAdCloseOpensDisconnectReportWithBanner() {
        launch();
        boolean[] plain = {false};
        main.adCoordinator.disconnectWithAd(main, server, () -> plain[0] = true);
        assertFalse(plain[0]);

        Activity report = AppHost.follow(main, 5_000);
        assertTrue("top: " + report, report instanceof ReportActivity);
        assertEquals(4, report.getIntent().getIntExtra("tag_connect_step", 0));
        assertFalse(plain[0]);
        assertTrue(((ReportActivity) report).adLayout.getChildAt(0) instanceof AdView);
    }

    /** A rewarded ad at disconnect: its close opens the disconnect report marked as rewarded. */
    @Test
    public void rewardedAdOnDisconnectOpensRewardedReport() {
        launch();
        // A LevelPlay rewarded unit in the config, priced above the interstitials, loaded while connected.
        AdConfig.getInstance().flags.add(AdTestState.unit(3, "rewarded-unit", 500));
        AdManager.getInstance().syncAdConfigs();
        ServerManager.getInstance().setActive(true);
        AdManager.getInstance().loadAllAdTypes();
        AppHost.run(200);

        main.adCoordinator.disconnectWithAd(main, server, () -> { });
        Activity report = AppHost.follow(main, 5_000);
        assertTrue("top: " + report, report instanceof ReportActivity);
        assertEquals(4, report.getIntent().getIntExtra("tag_connect_step", 0));
        assertTrue(report.getIntent().getBooleanExtra("tag_is_reward", false));
    }

    /** No fill: nothing to show, so the disconnect goes straight on. */
    @Test
    public void noFillDisconnectGoesStraightOn() {
        MobileAds.fill = false;
        LevelPlay.fill = false;
        launch();
        boolean[] plain = {false};
        main.adCoordinator.disconnectWithAd(main, server, () -> plain[0] = true);
        assertTrue(plain[0]);
        assertEquals(0, shows());
    }

    /** A show that fails still ends the disconnect: the report opens. */
    @Test
    public void showFailedOnDisconnectStillOpensReport() {
        launch();
        MobileAds.failShow = true;
        boolean[] plain = {false};
        main.adCoordinator.disconnectWithAd(main, server, () -> plain[0] = true);
        Activity report = AppHost.follow(main, 5_000);
        assertTrue("top: " + report, report instanceof ReportActivity);
        assertEquals(4, report.getIntent().getIntExtra("tag_connect_step", 0));
        assertFalse(plain[0]);
    }
}
