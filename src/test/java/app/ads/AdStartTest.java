package app.ads;

import static app.ads.AdTestState.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.AdMobManager;
import ads.levelplay.IronSourceAdManager;
import app.prefs.SharedPrefs;
import app.servers.ServerManager;

/** The app's start as the launcher starts it: SDK init, preloading and the splash ad. */
@RunWith(RobolectricTestRunner.class)
public class AdStartTest {

    @Before
    public void setUp() {
        AdTestState.freshAds();
    }

    @After
    public void tearDown() {
        AdTestState.reset();
    }

    /** Unpaid: both SDKs are initialised, the init is recorded, and the ads are preloaded. */
    @Test
    public void unpaidStartInitsBothSdksAndPreloads() {
        AppHost.launch(30_000);
        assertTrue(AdManager.getInstance().areSdksReady());
        assertTrue(new SharedPrefs(RuntimeEnvironment.getApplication()).getBoolean("first_init_sdk_v7"));
        assertEquals(2, slot(AdMobManager.getInstance(), 2).status);
        assertTrue(IronSourceAdManager.getInstance().initialized);
    }

    /** The splash shows the loaded app-open ad; only its close hands on to the main screen. */
    @Test
    public void splashAdCloseHandsOnToMainScreen() {
        Activity top = AppHost.launch(30_000);
        assertTrue("top: " + top, top instanceof MainActivity);
        AdItem appOpen = slot(AdMobManager.getInstance(), 4);
        assertEquals(1, appOpen.showCount);
        assertEquals(5, appOpen.status);
        assertEquals(1, new SharedPrefs(top).getString("ad_show_record").split("#").length);
    }

    /** Paid (the purchase found by the app's own query): no SDK init, nothing loaded or shown. */
    @Test
    public void paidStartNeitherInitsNorPreloads() throws Exception {
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"one_month_v2\",\"purchaseToken\":\"t-1\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true,\"autoRenewing\":true}", "sig"));
        BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication()).startConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServerManager.getInstance().isEnabled());

        Activity top = AppHost.launch(30_000);
        assertTrue("top: " + top, top instanceof MainActivity);
        assertFalse(AdMobManager.getInstance().isInitialized());
        assertFalse(IronSourceAdManager.getInstance().isInitialized());
        for (AdItem item : AdMobManager.getInstance().ads) {
            assertEquals(item.toString(), 0, item.status);
        }
        assertEquals("", new SharedPrefs(top).getString("ad_show_record"));
    }
}
