/*
 * Drives the settings screen the way a user reaches it, from a launched main screen through the
 * settings button. It checks the unpaid labels, the screen or intent each row starts, the per-app
 * preview, the cover row's layout, and restoring purchases. The tests share process-wide state:
 * the billing test state, ServerManager's paid flag, SwanApplication.testDeviceMode,
 * SelectedAppsManager and ActivityStack. So setUp and tearDown put this state back, and
 * forgetScreens empties the activity stack and unregisters its screens from EventBus before and
 * after each test.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.views.coverimage.CoverView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.servers.SelectedAppsManager;
import app.servers.ServerManager;
import app.theme.ActivityStack;
import cover.CoverImageAdapter;

/** Settings: opened from the main screen's settings button; tier, rows, restore. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        forgetScreens();
    }

    @After
    public void tearDown() {
        BillingClient.resetTestState();
        // Only a paid run needs undoing; once the test purchases are cleared, the purchase query
        // finds nothing, and 500 ms of main-loop time lets its answer clear the paid state.
        if (ServerManager.getInstance().isVip()) {
            // Back to unpaid the app's own way: a purchase query that finds nothing.
            BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication()).queryPurchases();
            AppHost.run(500);
        }
        SwanApplication.testDeviceMode = false;
        // Mode 0 and an empty package set undo the per-app rule that the preview test saves.
        SelectedAppsManager.getInstance().selectMode = 0;
        SelectedAppsManager.getInstance().selectedPackageNames.clear();
        forgetScreens();
    }

    /** Drops the screens earlier tests left from the app's stack and the event bus, so a launch starts afresh. */
    public static void forgetScreens() {
        // Iterates a copy of the stack's list; each screen still registered is unregistered so
        // that events posted in later tests do not reach it.
        for (Activity a : new ArrayList<>(ActivityStack.getInstance().activities)) {
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
        ActivityStack.getInstance().activities.clear();
    }

    /** Opens settings as the user does: the app from the launcher, then the settings button. */
    private static AboutActivity openSettings() {
        // Waits up to 30 s for the launch to reach a screen.
        return openSettings(AppHost.launch(30_000));
    }

    private static AboutActivity openSettings(Activity main) {
        main.findViewById(R.id.btnSettings).performClick();
        // follow waits up to 5 s for the screen the click starts; if that is not settings, the
        // assertion message names whatever is on top.
        Activity top = AppHost.follow(main, 5_000);
        assertTrue("top: " + top, top instanceof AboutActivity);
        return (AboutActivity) top;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidSettingsShowFreeAndRowsOpenTheirScreens() {
        AboutActivity about = openSettings();
        // An unpaid user sees the upgrade prompt and the free tier label.
        assertEquals(about.getString(R.string.profile_upgrade), text(about, R.id.tvAccount));
        assertEquals(about.getString(R.string.profile_tier_free), text(about, R.id.tvProfileSubtitle));

        // A LinkedHashMap keeps the rows in this order; each getNextStartedActivity call takes one
        // intent off the queue, so each assertion sees only the intent its own click started.
        Map<Integer, String> rows = new LinkedHashMap<>();
        rows.put(R.id.layoutLanguage, LanguageActivity.class.getName());
        rows.put(R.id.layoutAccount, PaymentActivity.class.getName());
        rows.put(R.id.layoutCloudVaultTotp, TotpVaultActivity.class.getName());
        rows.put(R.id.layoutProfileEntry, UserProfileActivity.class.getName());
        rows.put(R.id.layoutHaloMail, HaloMailActivity.class.getName());
        rows.put(R.id.layoutAppSelector, AppSelectorActivity.class.getName());
        rows.put(R.id.layoutPolicy, WebViewActivity.class.getName());
        for (Map.Entry<Integer, String> row : rows.entrySet()) {
            about.findViewById(row.getKey()).performClick();
            Intent next = shadowOf(about).getNextStartedActivity();
            assertEquals(row.getValue(), next.getComponent().getClassName());
        }
        // The terms row reuses the web view screen and passes its address in the webUrl extra.
        about.findViewById(R.id.layoutService).performClick();
        assertEquals("https://vpnapp.example/terms-app",
                shadowOf(about).getNextStartedActivity().getStringExtra("webUrl"));

        // Rating opens the store page for this app's own package.
        about.findViewById(R.id.layoutRate).performClick();
        assertEquals("market://details?id=" + about.getPackageName(),
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.layoutShare).performClick();
        // Share and email go through a chooser, so the real intent is read from its EXTRA_INTENT.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.about_share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        about.findViewById(R.id.layoutEmail).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail subject carries the device's server key.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(ServerManager.getInstance().getServerKey()));

        // Copying IDs puts the server key on the clipboard after a "Device ID: " prefix.
        about.findViewById(R.id.layoutCopyIds).performClick();
        ClipboardManager cm = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Device ID: " + ServerManager.getInstance().getServerKey(),
                cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The version row opens the ad test list only in test mode.
        about.findViewById(R.id.tvVersion).performClick();
        // With test mode off, the version row starts nothing.
        assertNull(shadowOf(about).getNextStartedActivity());
        // Turned on here and turned back off in tearDown.
        SwanApplication.testDeviceMode = true;
        about.findViewById(R.id.tvVersion).performClick();
        assertEquals(AdViewListActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appPreviewShowsTheSelectionOnOpenAndFollowsChanges() {
        Activity main = AppHost.launch(30_000);
        SelectedAppsManager apps = SelectedAppsManager.getInstance();
        // The per-app screen saves a rule: only this app uses the VPN.
        apps.selectMode = 1;
        apps.selectedPackageNames.add(main.getPackageName());
        // Saved before settings opens, so the preview must read the stored rule when the screen
        // opens.
        apps.save();
        AboutActivity about = openSettings(main);
        ViewGroup preview = about.findViewById(R.id.cvAppSelector);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // One child, for the single selected app.
        assertEquals(1, preview.getChildCount());

        apps.selectMode = 0;
        apps.save();
        // Settings stays open; 200 ms of main-loop time lets the saved change reach the preview,
        // which then hides.
        AppHost.run(200);
        assertEquals(View.GONE, preview.getVisibility());
    }

    /** The preview's row takes a second list in place of the first; right to left, the first item is rightmost. */
    @Test
    public void coverRowReplacesItsImagesAndRunsRightToLeftFromTheRight() {
        AboutActivity about = openSettings();
        List<Object> apps = new ArrayList<>(SelectedAppsManager.getInstance().apps);
        about.cvAppSelector.setData(apps.subList(0, 1));
        // Setting the same one-item list twice leaves one child, so setData replaces the row's
        // images rather than appending to them.
        about.cvAppSelector.setData(apps.subList(0, 1));
        assertEquals(1, about.cvAppSelector.getChildCount());

        // A row built from attributes alone: right to left, with 10 px covers.
        CoverView<String> row = new CoverView<>(about, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.coverRowDirection, "rtl").addAttribute(R.attr.coverSize, "10px").build());
        // The adapter writes each item into the view's content description, so the test can tell
        // the children apart.
        row.setAdapter(new CoverImageAdapter() {
            @Override
            public void bindImage(Context context, ImageView view, Object item) {
                view.setContentDescription((String) item);
            }
        });
        row.setData(Arrays.asList("a", "b", "c"));
        // Measured at exactly 100 px wide and laid out over 0..100, 10 px high, before any
        // positions are read.
        row.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 100, 10);
        // Child 0 holds the first item "a", placed with its left edge at 20 px.
        assertEquals("a", row.getChildAt(0).getContentDescription());
        assertEquals(20, row.getChildAt(0).getLeft());
    }

    @Test
    public void restoreWithoutPurchaseSaysNothingFound() {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutRestore).performClick();
        // Restore runs with no test purchase; 1 s of main-loop time lets the billing query answer.
        AppHost.run(1_000);
        assertEquals(about.getString(R.string.pay_restore_nothing), ShadowToast.getTextOfLatestToast());
        // The account label stays on the upgrade prompt.
        assertEquals(about.getString(R.string.profile_upgrade), text(about, R.id.tvAccount));
    }

    @Test
    public void restoreFindsPurchaseAndShowsPro() throws Exception {
        AboutActivity about = openSettings();
        // A one_month purchase, acknowledged and auto-renewing, bought at the current time, is
        // placed in the billing test state before restore runs.
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"one_month\",\"purchaseToken\":\"tok-about\","
                + "\"orderId\":\"GPA.1\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"acknowledged\":true,\"autoRenewing\":true}", "sig"));
        about.findViewById(R.id.layoutRestore).performClick();
        // 2 s of main-loop time lets the restore's billing callbacks and the label update run.
        AppHost.run(2_000);
        assertEquals(about.getString(R.string.pay_restore_purchase_success), ShadowToast.getTextOfLatestToast());
        assertEquals(about.getString(R.string.app_name_pro), text(about, R.id.tvAccount));
        // The paid flag is now set; tearDown clears it with an empty purchase query.
        assertTrue(ServerManager.getInstance().isVip());
    }
}
