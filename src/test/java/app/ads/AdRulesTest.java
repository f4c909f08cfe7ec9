package app.ads;

import static app.ads.AdTestState.slot;
import static app.ads.AdTestState.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ads.AdMobManager;
import ads.levelplay.IronSourceAdManager;
import app.core.AdRecorder;
import app.prefs.SharedPrefs;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;

/** The rules the ad jobs rest on: config into the platforms, the preload gates, no fill, the caps. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /**
     * This is the activity the SDKs are bound to, and it is built fresh for each test.
     */
    private AppCompatActivity host;

    @Before
    public void setUp() {
        AdTestState.freshAds();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdTestState.reset();
    }

    /** The SDKs initialised with an activity bound, as the splash does it. */
    private void initSdks() {
        // Binding comes before init; the LevelPlay test below shows that an init with no bound
        // activity leaves that SDK uninitialised.
        AdManager.getInstance().bindActivity(host);
        AdManager.getInstance().initSdks(false, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyConfigGivesFallbackUnitsAndConfigListsSurviveResync() {
        AdMobManager admob = AdMobManager.getInstance();
        // With no config entries synced, each platform holds its built-in fallback units, here two
        // on AdMob with types 2 and 4.
        assertEquals(2, admob.ads.size());
        assertEquals(439, slot(admob, 2).priority);
        assertEquals(229, slot(admob, 4).priority);
        assertEquals("v", admob.vpnAds.get(0).tag);
        assertEquals(427, slot(IronSourceAdManager.getInstance(), 2).priority);

        AdConfig.getInstance().adList.add(unit(3, "rewarded-unit", 500));
        // Syncing twice checks that a resync is idempotent: the config list keeps its one entry,
        // and AdMob's list is replaced by it rather than added to.
        AdManager.getInstance().syncAdConfigs();
        AdManager.getInstance().syncAdConfigs();
        assertEquals(1, AdConfig.getInstance().adList.size());
        assertEquals(1, admob.ads.size());
        assertEquals("rewarded-unit", slot(admob, 3).unitId);
        // A synced config unit carries the tag "n", while the fallback VPN unit above carries "v".
        assertEquals("n", slot(admob, 3).tag);
    }

    @Test
    public void noFillFailsTheLoadAndWaitsTheRetryGap() {
        MobileAds.fill = false;
        initSdks();
        AdManager.getInstance().loadAllAdTypes();
        idle();
        for (AdItem item : AdMobManager.getInstance().ads) {
            // Each AdMob slot ends in status 3 with a fail time set and the SDK's "code:message"
            // error text.
            assertEquals(item.toString(), 3, item.status);
            assertTrue(item.toString(), item.failTime > 0);
            assertEquals("3:No fill", item.errorText);
        }

        // Filled again, but the failed units are not asked again before failRetryGap has passed.
        MobileAds.fill = true;
        AdManager.getInstance().loadAllAdTypes();
        idle();
        for (AdItem item : AdMobManager.getInstance().ads) {
            assertEquals(item.toString(), 3, item.status);
        }
    }

    @Test
    public void showAndClickAreRecorded() {
        initSdks();
        AdManager.getInstance().loadInterstitialAds();
        idle();
        MobileAds.clickOnShow = true;
        assertTrue(AdManager.getInstance().showInterstitialAd(host, new AdCallbacks() { }, "test"));
        idle();
        SharedPrefs prefs = new SharedPrefs(host);
        // Each record is a "#"-joined list of timestamps, so the length of the split counts the
        // events.
        assertEquals(1, prefs.getString("ad_show_record").split("#").length);
        assertEquals(1, prefs.getString("ad_click_record").split("#").length);
    }

    @Test
    public void aFullDayListStopsPreloading() {
        // Records one show fewer than the cap, so the limit is not yet reached. For a cap of N,
        // the loop records N-1 shows and the next one meets the cap exactly.
        for (int i = 1; i < AdConfig.getInstance().getAdShowCap(); i++) {
            AdRecorder.recordAdShow();
        }
        assertFalse(AdRecorder.isShowLimitReached(host));
        AdRecorder.recordAdShow();
        assertTrue(AdRecorder.isShowLimitReached(host));

        initSdks();
        AdManager.getInstance().loadAllAdTypes();
        idle();
        // With the cap met, loadAllAdTypes requests nothing: every AdMob slot and the LevelPlay
        // type-2 slot stay at status 0.
        for (AdItem item : AdMobManager.getInstance().ads) {
            assertEquals(item.toString(), 0, item.status);
        }
        assertEquals(0, slot(IronSourceAdManager.getInstance(), 2).status);
    }

    @Test
    public void aFullListOlderThanADayIsNoLimit() {
        // The timestamp is 25 hours old, an hour beyond a day, so every entry falls outside the
        // day the cap counts over.
        long old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        StringBuilder record = new StringBuilder();
        for (int i = 0; i < AdConfig.getInstance().getAdShowCap(); i++) {
            // Builds a full-cap record of "#"-joined timestamps; for example, three entries give
            // "t#t#t".
            record.append(i == 0 ? "" : "#").append(old);
        }
        new SharedPrefs(host).putString("ad_show_record", record.toString());
        // The record is applied before the limit check reads it back.
        new SharedPrefs(host).applyChanges();
        assertFalse(AdRecorder.isShowLimitReached(host));
    }

    @Test
    public void interstitialIsNotShownWhileTheAppIsInTheBackground() {
        initSdks();
        AdManager.getInstance().loadInterstitialAds();
        idle();
        // Clearing the session's ready flag stands in for the app being in the background.
        SessionState.getInstance().ready.set(false);
        assertFalse(AdManager.getInstance().showInterstitialAd(host, new AdCallbacks() { }, "test"));
        idle();
        // The refused show leaves the loaded interstitial at status 2, the same loaded status the
        // ready tests assert.
        assertEquals(2, slot(AdMobManager.getInstance(), 2).status);
    }

    @Test
    public void connectedInVpnModeLoadsOnlyTheVpnListOfTheAskedTypes() {
        initSdks();
        // An active server, VPN allowed and a connected VPN together put loading into VPN mode.
        ServerManager.getInstance().setActive(true);
        ServerManager.getInstance().setVpnAllowed(true);
        AdManager.getInstance().vpnConnected.set(true);
        AdManager.getInstance().loadInterstitialAds();
        idle();
        AdMobManager admob = AdMobManager.getInstance();
        for (AdItem item : admob.ads) {
            // In VPN mode the normal list is left at 0, and in the VPN list only the asked type 2
            // loads.
            assertEquals(item.toString(), 0, item.status);
        }
        for (AdItem item : admob.vpnAds) {
            assertEquals(item.toString(), item.adType == 2 ? 2 : 0, item.status);
        }
    }

    @Test
    public void disconnectedWithTheVpnFlagOnLoadsOnlyInAListedCountry() {
        initSdks();
        // With the VPN flag on and no listed country, the splash and reward load leaves every
        // normal slot at 0.
        AdManager.getInstance().vpnConnected.set(true);
        AdManager.getInstance().loadSplashAndRewardAds();
        idle();
        for (AdItem item : AdMobManager.getInstance().ads) {
            assertEquals(item.toString(), 0, item.status);
        }

        // The user's country in the config's list of countries that see ads without the VPN.
        AdConfig.getInstance().vpnExcludedCountries.add(ServerManager.getInstance().resolveCountryCode().toUpperCase());
        SessionState.getInstance().refresh();
        assertTrue(ServerManager.getInstance().isListed());
        AdManager.getInstance().loadSplashAndRewardAds();
        idle();
        assertEquals(2, slot(AdMobManager.getInstance(), 4).status);
    }

    @Test
    public void aRewardedAdServedByAdMobItselfIsReady() {
        MobileAds.mediationAdapter = null;
        // A type-3 unit has to be configured first, because the fallback list holds only types 2
        // and 4.
        AdConfig.getInstance().adList.add(unit(3, "rewarded-unit", 500));
        AdManager.getInstance().syncAdConfigs();
        initSdks();
        AdMobManager.getInstance().preloadAds(new int[]{3});
        idle();
        AdItem rewarded = slot(AdMobManager.getInstance(), 3);
        assertEquals(rewarded.toString(), 2, rewarded.status);
        assertEquals("admob", rewarded.network);
    }

    @Test
    public void levelPlayInitWithoutAnActivityIsDoneAgainOnceOneIsBound() {
        // An init with no activity bound leaves LevelPlay uninitialised; the later initSdks binds
        // the host and must then complete that init.
        AdManager.getInstance().initSdks(false, null);
        idle();
        assertFalse(IronSourceAdManager.getInstance().initialized);
        initSdks();
        assertTrue(IronSourceAdManager.getInstance().initialized);
    }

    @Test
    public void appOpenShownBeforeAnyActivityIsNotShown() {
        AdMobManager admob = AdMobManager.getInstance();
        AdItem splash = slot(admob, 4);
        // Gives the splash slot a loaded app-open ad, so only the missing activity can block the
        // show.
        splash.getRecord().appOpen = new AppOpenAd();
        assertFalse(admob.showAd(splash, new AdCallbacks() { }));
    }

    @Test
    public void aFinishingActivityGivesWayToTheNextOne() {
        AdManager.getInstance().bindActivity(host);
        // A finishing host must give up the managers' activity reference once another activity is
        // bound.
        host.finish();
        AppCompatActivity next = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdManager.getInstance().bindActivity(next);
        assertSame(next, AdMobManager.getInstance().activityRef.get());
        assertSame(next, IronSourceAdManager.getInstance().activityRef.get());
    }
}
