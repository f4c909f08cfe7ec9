/*
 * Tests the paywall against the Play billing test hooks and the backend server started for each
 * test. setUp offers a monthly plan and a yearly plan that also carries a one-week free trial
 * offer; each test opens the paywall through launchForRestore and then buys, cancels, restores or
 * hits a link conflict. Results are read from ServerManager's paid state, the backend's links and
 * purchase reports, the latest dialog and the screens started. Screens opened go into a static
 * list that tearDown closes and clears, together with account state, the conflict dialog's
 * last-shown time and the server.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.helper.LinkConflictDialog;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.TestAccounts;
import account.UserAuth;
import app.servers.ServerManager;
import server.AccountBackend;
import server.StandInServer;

/** The paywall: plans from Play's products, pay → acknowledge → paid and linked, cancel, restore, link conflict. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Static because openPaywall is static; it is cleared in tearDown so screens never carry over
     * to the next test.
     */
    private static final List<Activity> OPENED = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestAccounts.forgetScreens();
        server = StandInServer.start();
        // Prices are given in micros, so $4.99 is 4,990,000 and $39.99 is 39,990,000; only the
        // yearly plan gets the trial-tagged offer.
        BillingClient.setTestProductDetails(Arrays.asList(
                product("one_month_v2", "P1M", "$4.99", 4_990_000L, null),
                product("one_year_v2", "P1Y", "$39.99", 39_990_000L, "trial")));
    }

    @After
    public void tearDown() {
        TestAccounts.close(OPENED);
        OPENED.clear();
        TestAccounts.reset();
        LinkConflictDialog.lastShownAt = 0;
        server.stop();
    }

    @Test
    public void payIsAcknowledgedLinkedAndReturnsToMain() {
        PaymentActivity pay = openPaywall(false);
        TestAccounts.await(() -> pay.payYearPriceView.getText().toString().contains("$39.99"), 5_000, "prices");
        // The yearly plan's trial offer has one free P1W phase, shown here as one free week.
        assertEquals(pay.getString(R.string.pay_weeks_free, 1), pay.yearRightView.getText().toString());
        assertFalse(ServerManager.getInstance().isEnabled());

        // The next billing flow ends in a purchase; the cancel test clicks without this and gets a
        // cancel.
        BillingClient.setNextFlowPurchased(true);
        pay.findViewById(R.id.layoutPayAction).performClick();
        TestAccounts.await(() -> dialogText(R.id.dialogTitle).equals(pay.getString(R.string.pay_success_title)), 10_000, "success dialog");
        // The key recorded after the purchase is the yearly product.
        assertEquals("one_year_v2", ServerManager.getInstance().key);
        assertTrue(ServerManager.getInstance().isEnabled());
        TestAccounts.await(() -> AccountBackend.links().size() == 1, 10_000, "link");
        // The purchase is linked to this device, with the link value formed from "device:" and the
        // device's server key.
        assertEquals("device:" + ServerManager.getInstance().getServerKey(), AccountBackend.links().values().iterator().next());
        TestAccounts.await(() -> AccountBackend.reports().size() == 1, 10_000, "purchase report");
        assertEquals("one_year_v2", AccountBackend.reports().get(0).get("productId"));

        // Confirming the success dialog finishes the paywall and starts the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnPositive).performClick();
        TestAccounts.await(pay::isFinishing, 5_000, "back to main");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSubscribedAccountIsOfferedNoTrial() {
        PaymentActivity first = openPaywall(false);
        // Signing in and buying gives this account a subscription before the second paywall opens.
        TestAccounts.signIn(first, "sam@mail.example");
        TestAccounts.buyPlan(first);
        first.finish();

        PaymentActivity pay = openPaywall(false);
        String normal = pay.getString(R.string.pay_desc_most_valuable);
        // With a subscription already on the account, the yearly plan shows the normal description
        // in place of the free week.
        TestAccounts.await(() -> normal.equals(pay.yearRightView.getText().toString()), 5_000, "normal offer");
        assertTrue(pay.payYearPriceView.getText().toString().contains("$39.99"));
    }

    @Test
    public void cancelledPurchaseStaysUnpaidTermsOpenAndUseWithAdsCloses() {
        PaymentActivity pay = openPaywall(false);
        pay.findViewById(R.id.layoutPayAction).performClick();
        // Waits for the billing status the flow posts when no purchase is made; 15 is the status
        // value this test expects for that case.
        TestAccounts.await(() -> pay.billingLifecycle.statusLiveData.getValue() != null
                && ((paystate.BillingStatus) pay.billingLifecycle.statusLiveData.getValue()).status == 15, 5_000, "cancel");
        assertFalse(ServerManager.getInstance().isVip());
        assertTrue(AccountBackend.links().isEmpty());

        TextView terms = pay.findViewById(R.id.tvTermsLinks);
        // The terms text holds two clickable spans, terms first and policy second; each starts a
        // screen carrying its page in the webUrl extra.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        links[0].onClick(terms);
        assertEquals("https://vpn-provider.example/terms-app", nextStarted().getStringExtra("webUrl"));
        links[1].onClick(terms);
        assertEquals("https://vpn-provider.example/policy-app", nextStarted().getStringExtra("webUrl"));

        pay.useAdsView.performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void restoreFindsOwnedPurchaseOrSaysNothing() {
        // A restore with nothing owned ends in the nothing-to-restore toast and leaves the user
        // unpaid.
        PaymentActivity empty = openPaywall(true);
        TestAccounts.await(() -> empty.getString(R.string.pay_restore_nothing).equals(ShadowToast.getTextOfLatestToast()), 5_000, "nothing toast");
        assertFalse(ServerManager.getInstance().isVip());

        // Bought on this device earlier (acknowledged and linked), then the local paid state was lost.
        TestAccounts.buyPlan(empty);
        // Drops only the local paid state; the purchase stays owned in billing and linked on the
        // backend.
        empty.billingLifecycle.resetSubscription();
        assertFalse(ServerManager.getInstance().isVip());

        // A second restore-mode paywall finds the owned purchase and shows the restore success
        // dialog.
        PaymentActivity pay = openPaywall(true);
        TestAccounts.await(() -> dialogText(R.id.dialogTitle).equals(pay.getString(R.string.pay_restore_success_title)), 10_000, "restored");
        assertTrue(ServerManager.getInstance().isVip());
    }

    @Test
    public void restoreOfAPurchaseTheBackendDidNotKnowPaysInTheSameSession() {
        PaymentActivity pay = openPaywall(false);
        // Waits until the device's subscription list is fetched, so the purchase added next is not
        // in it.
        TestAccounts.await(DeviceSubscriptionManager.getInstance()::hasFetched, 5_000, "device subscriptions");
        // Bought at Play, but the link never reached the backend: the list the paywall read has none.
        BillingClient.addTestPurchase(TestAccounts.purchase("one_month_v2", true));
        pay.restoreView.performClick();
        // The first restore links the purchase on the backend and clears the fetched flag so the
        // list is read again; restoringPurchase false means that pass has finished.
        TestAccounts.await(() -> AccountBackend.links().size() == 1 && !pay.restoringPurchase
                && !DeviceSubscriptionManager.getInstance().hasFetched(), 10_000, "link and a fresh list");

        // With the fresh list holding the link, a second restore succeeds in the same session.
        pay.restoreView.performClick();
        TestAccounts.await(() -> dialogText(R.id.dialogTitle).equals(pay.getString(R.string.pay_restore_success_title)), 10_000, "restored");
        assertTrue(ServerManager.getInstance().isVip());
    }

    @Test
    public void linkConflictShowsTheOwner() {
        // The purchase was linked to the account it was bought under; this device is now signed out.
        PaymentActivity first = openPaywall(false);
        TestAccounts.signIn(first, "owner@mail.example");
        TestAccounts.buyPlan(first);
        // Logging out after buying leaves the purchase linked to another account than the one on
        // this device, which is none.
        UserAuth.getInstance().logout(null);
        first.finish();

        PaymentActivity pay = openPaywall(true);
        TestAccounts.await(() -> dialogText(R.id.dialogTitle).equals(pay.getString(R.string.link_conflict_title)), 10_000, "conflict dialog");
        // The owner's email is shown masked, with only the first letter of the name kept.
        assertEquals(pay.getString(R.string.link_conflict_body_with_owner, "o***@mail.example"), dialogText(R.id.dialogMessage));

        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnPositive).performClick();
        // Confirming the conflict dialog opens the profile screen.
        assertEquals(UserProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the paywall as the settings screen does (launchForRestore). */
    private static PaymentActivity openPaywall(boolean restore) {
        // Clears intents queued earlier so nextStarted returns the paywall's own intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // launchForRestore needs an activity to start from; a plain set-up Activity serves.
        Activity from = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        PaymentActivity.launchForRestore(from, restore);
        PaymentActivity pay = (PaymentActivity) AppHost.start(nextStarted());
        OPENED.add(pay);
        return pay;
    }

    private static Intent nextStarted() {
        // nextStarted asserts not null, so a missing start fails here and not later with a
        // NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing or the view is missing, so await
        // conditions comparing it to a title simply stay false.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView text = dialog.findViewById(id);
        return text != null ? text.getText().toString() : "";
    }

    /** A subscription as Play serves it: a base offer, and a one-week free trial offer when tagged. */
    static ProductDetails product(String id, String period, String price, long micros, String trialTag) {
        String base = "{\"priceAmountMicros\":" + micros + ",\"formattedPrice\":\"" + price
                + "\",\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":1}";
        String offers = "{\"offerToken\":\"" + id + "-base\",\"offerTags\":[],\"pricingPhases\":[" + base + "]}";
        // A tagged product gets a second offer: a free one-week phase billed once, followed by the
        // same base phase.
        if (trialTag != null) {
            offers += ",{\"offerToken\":\"" + id + "-trial\",\"offerTags\":[\"" + trialTag + "\"],\"pricingPhases\":["
                    + "{\"priceAmountMicros\":0,\"formattedPrice\":\"Free\",\"priceCurrencyCode\":\"USD\","
                    + "\"billingPeriod\":\"P1W\",\"billingCycleCount\":1,\"recurrenceMode\":2}," + base + "]}";
        }
        try {
            // JSON errors become AssertionError, so callers need no checked exception.
            return new ProductDetails("{\"productId\":\"" + id + "\",\"subscriptionOfferDetails\":[" + offers + "]}");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
