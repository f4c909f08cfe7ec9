package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ads.AdMobManager;
import app.ads.AdItem;
import app.ads.AdManager;
import app.ads.AdTestState;
import app.servers.AdConfig;

/** The ad test list: reached from the settings screen's version row in test mode. */
@RunWith(RobolectricTestRunner.class)
public class AdViewListActivityTest {

    @Before
    public void setUp() {
        AdTestState.freshAds();
        // A config with one AdMob interstitial and one AdMob rewarded unit.
        AdConfig.getInstance().adList.add(AdTestState.unit(2, "interstitial-unit", 439));
        AdConfig.getInstance().adList.add(AdTestState.unit(3, "rewarded-unit", 329));
        AdManager.getInstance().syncAdConfigs();
    }

    @After
    public void tearDown() {
        AdTestState.reset();
    }

    /** Every slot is listed with its state; tapping the loaded rewarded row shows it to its close. */
    @Test
    public void listShowsEverySlotAndTapShowsALoadedAd() {
        Activity main = AppHost.launch(30_000);
        SwanApplication.mockMode = true;
        main.findViewById(R.id.btnSettings).performClick();
        Activity about = AppHost.follow(main, 5_000);
        about.findViewById(R.id.tvVersion).performClick();
        Activity top = AppHost.follow(about, 5_000);
        assertTrue("top: " + top, top instanceof AdViewListActivity);

        AdViewListActivity list = (AdViewListActivity) top;
        // AdMob 2 + 2 (normal, vpn), Unity none, LevelPlay 1 + 1 (its fallback interstitial).
        ViewGroup rows = list.pullToRefreshList.getRecyclerView();
        assertEquals(6, rows.getChildCount());
        AdItem rewarded = AdMobManager.getInstance().ads.get(1);
        assertEquals(3, rewarded.adType);
        assertEquals(2, rewarded.status);
        View row = rows.getChildAt(1);
        assertEquals("normal:rewarded-unit(0)", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("rewarded-unit", ((TextView) row.findViewById(R.id.tvAdUnitId)).getText().toString());
        assertEquals("加载成功", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());

        row.performClick();
        AppHost.run(300);
        assertEquals(5, rewarded.status);
        assertEquals(1, rewarded.showCount);
    }
}
