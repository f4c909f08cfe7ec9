package com.fenrivel.halovpnpro.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.utils.SignUtils;

import java.time.Duration;

import account.TestAccounts;
import app.billing.AccountUtils;
import app.prefs.SharedPrefs;
import app.servers.ServerManager;
import server.StandInServer;

/** The paid state: Play's purchases set or clear the VIP key; the local record brings it back until it expires. */
@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {
    /**
     * 86,400,000 ms; purchase times below are set whole days in the past.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private StandInServer server;
    private MainActivity main;
    private BillingClientLifecycle billing;

    @Before
    public void setUp() throws Exception {
        TestAccounts.forgetScreens();
        server = StandInServer.start();
        AppHost.bindServices();
        main = (MainActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        billing = BillingClientLifecycle.getInstance(main.getApplication());
        // Waits up to 5 s for the client's connected flag before any test seeds or queries
        // purchases.
        TestAccounts.await(() -> billing.connected, 5_000, "billing connected");
    }

    @After
    public void tearDown() {
        TestAccounts.close(java.util.Collections.singletonList(main));
        TestAccounts.reset();
        server.stop();
    }

    @Test
    public void purchaseMakesPaidAndTheLocalRecordBringsItBackUntilExpiry() {
        assertFalse(ServerManager.getInstance().isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(com.fenrivel.halovpnpro.R.id.btnVip).getVisibility());

        TestAccounts.buyPlan(main);
        assertTrue(ServerManager.getInstance().isEnabled());
        assertTrue(ServerManager.getInstance().isVip());
        Activity next = AppHost.start(new Intent(main, MainActivity.class));
        assertEquals(View.GONE, next.findViewById(com.fenrivel.halovpnpro.R.id.btnVip).getVisibility());
        TestAccounts.close(java.util.Collections.singletonList(next));

        // Next start: the process is new, only the local record is there.
        ServerManager.getInstance().key = "";
        AccountUtils.restoreAccount(main);
        // restoreAccount finds the local record buyPlan left and puts its product id back as the
        // key.
        assertEquals("one_month_v2", ServerManager.getInstance().key);

        // A record whose term has ended gives nothing.
        ServerManager.getInstance().key = "";
        // The record holds the product as p and its end time in ms as es, stored through
        // SignUtils.getEData; es one second ago means the term is over.
        new SharedPrefs(main).putString("account", SignUtils.getEData("p=one_month_v2&es=" + (System.currentTimeMillis() - 1000)));
        AccountUtils.restoreAccount(main);
        assertFalse(ServerManager.getInstance().isVip());
    }

    @Test
    public void cancelledPurchasePastItsTermAndGraceEndsThePaidState() {
        TestAccounts.buyPlan(main);
        // Drops the purchase buyPlan added, so the next query sees only the one seeded here.
        BillingClient.resetTestState();
        // Bought 38 days ago and not renewing: 38 is past the 37 days of term and grace, so the
        // query clears the paid state.
        BillingClient.addTestPurchase(purchase("one_month_v2", System.currentTimeMillis() - 38 * DAY, false, true));
        billing.queryPurchases();
        TestAccounts.await(() -> !ServerManager.getInstance().isVip(), 5_000, "cleared");
        // The local record no longer brings it back either, so clearing also covers what
        // restoreAccount reads.
        AccountUtils.restoreAccount(main);
        assertFalse(ServerManager.getInstance().isVip());

        // Cancelled but still within term + grace (30 + 7 days): paid.
        BillingClient.resetTestState();
        // 36 days stays within the 37, so this purchase keeps the user paid.
        BillingClient.addTestPurchase(purchase("one_month_v2", System.currentTimeMillis() - 36 * DAY, false, true));
        billing.queryPurchases();
        TestAccounts.await(() -> ServerManager.getInstance().isVip(), 5_000, "paid in grace");
    }

    @Test
    public void anotherDevicesPurchaseGivesPaidOnlyWhileItRenews() {
        // Bought under another device's ids a day ago and still renewing: enough for paid, with
        // its product as the key.
        BillingClient.addTestPurchase(purchase("one_year_v2", System.currentTimeMillis() - DAY, true, false));
        billing.queryPurchases();
        TestAccounts.await(() -> ServerManager.getInstance().isVip(), 5_000, "foreign renewing");
        assertEquals("one_year_v2", ServerManager.getInstance().key);

        // Renewal cancelled on the other device: nothing here, although its term still runs.
        BillingClient.resetTestState();
        BillingClient.addTestPurchase(purchase("one_year_v2", System.currentTimeMillis() - DAY, false, false));
        billing.queryPurchases();
        TestAccounts.await(() -> !ServerManager.getInstance().isVip(), 5_000, "foreign cancelled");
    }

    @Test
    public void acknowledgeIsRetriedAfterTwoFourAndEightSecondsThenGivesUp() {
        // The first three acknowledge calls fail; the fourth, which is the third retry, succeeds.
        BillingClient.setTestAcknowledgeFailures(3, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        BillingClient.addTestPurchase(TestAccounts.purchase("one_month_v2", false));
        billing.queryPurchases();
        // Retries fall 2, 2+4=6 and 6+8=14 s after the first failed acknowledge; 1.9+3.9+7.9=13.7
        // s stops just short of the third retry, so nothing is acknowledged yet.
        idle(Duration.ofMillis(1_900 + 3_900 + 7_900));
        assertFalse(ServerManager.getInstance().isVip());
        // 13.7+0.4=14.1 s passes the third retry, which succeeds.
        idle(Duration.ofMillis(400));
        TestAccounts.await(() -> ServerManager.getInstance().isVip(), 5_000, "acknowledged on the third retry");

        BillingClient.resetTestState();
        // Four failures outlast the first try and all three retries, so the retrying gives up.
        BillingClient.setTestAcknowledgeFailures(4, BillingClient.BillingResponseCode.NETWORK_ERROR);
        BillingClient.addTestPurchase(TestAccounts.purchase("one_year_v2", false));
        billing.queryPurchases();
        idle(Duration.ofSeconds(20));
        // After 20 s of looper time the test expects status 10 once the retries have given up.
        assertEquals(10, ((paystate.BillingStatus) billing.statusLiveData.getValue()).status);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs each task due in it, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** An acknowledged purchase, bought on this device or (own false) under another device's account ids. */
    private static Purchase purchase(String productId, long time, boolean renewing, boolean own) {
        try {
            // The account key an own purchase carries; "other-device" ids make it another device's
            // purchase.
            String key = ServerManager.getInstance().getServerKey();
            // Order id and token are built from the time, so purchases seeded at different times
            // stay distinct.
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.test-" + time)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", "token-" + time)
                    .put("purchaseTime", time)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("quantity", 1)
                    .put("acknowledged", true)
                    .put("autoRenewing", renewing)
                    .put("obfuscatedAccountId", own ? key : "other-device")
                    .put("obfuscatedProfileId", own ? "device:" + key : "device:other-device");
            return new Purchase(json.toString(), "");
        } catch (org.json.JSONException e) {
            // Wrapped as an AssertionError so callers need not declare the checked JSONException.
            throw new AssertionError(e);
        }
    }
}
