/*
 * Tests the vault settings screen, reached from the vault. Each test signs in, opens the vault
 * through TotpVaultActivityTest.openPaidVault, taps its settings button and waits for the unlock
 * status to load. Switch and sort choices are read back through PrivacySettings,
 * TotpDisplaySettings and a vault opened again. Sync and cache clearing are checked through
 * toasts, the screen's labels and HaloVaultTotpStore.syncSnapshot. The activity the unlock row
 * starts is run by hand from its recorded intent.
 */
package com.fenrivel.halovpnpro.ui;

import static com.fenrivel.halovpnpro.ui.TotpVaultActivityTest.assertLiveCode;
import static com.fenrivel.halovpnpro.ui.TotpVaultActivityTest.openPaidVault;
import static com.fenrivel.halovpnpro.ui.TotpVaultActivityTest.rows;
import static com.fenrivel.halovpnpro.ui.TotpVaultActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.PrivacySettings;
import com.fenrivel.halovpnpro.totp.TotpDisplaySettings;
import com.fenrivel.halovpnpro.totp.TotpTestUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import account.TestAccounts;
import server.StandInServer;

/** The vault settings: switches and sort order, manual sync and cache, the unlock methods. */
@RunWith(RobolectricTestRunner.class)
public class TotpSettingsActivityTest {
    /**
     * ZETA and ALPHA have different issuers, so the by-name sort gives a known row order.
     */
    private static final String ZETA = "otpauth://totp/Zeta:zed?secret=JBFHX9CSUMMI2IFV&issuer=Zeta";
    private static final String ALPHA = "otpauth://totp/Alpha:al?secret=GEZDGNBVGY3TQOJQ&issuer=Alpha";

    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        TotpTestUser.reset();
        server.stop();
    }

    /**
     * Opens the vault first, since settings is only reached from the vault's settings button.
     */
    private static TotpSettingsActivity openSettings(Activity main) {
        TotpVaultActivity vault = openPaidVault(main);
        vault.findViewById(R.id.btnTotpVaultSettings).performClick();
        // follow returns the screen the tap started; the instanceof check names any other screen
        // in the failure message.
        Activity top = AppHost.follow(vault, 5_000);
        assertTrue("top: " + top, top instanceof TotpSettingsActivity);
        TotpSettingsActivity settings = (TotpSettingsActivity) top;
        // The screen loads the unlock status when it opens; tests wait for that so labels and rows
        // are read only after it ends.
        TestAccounts.await(() -> !settings.unlockInProgress, 20_000, "unlock status");
        return settings;
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAndSortOrderShapeTheVault() {
        Activity main = TotpTestUser.signedInMain(true);
        String token = TotpTestUser.stepUpToken(main);
        TotpTestUser.add(main, token, ALPHA);
        TotpTestUser.add(main, token, ZETA);
        TotpSettingsActivity settings = openSettings(main);

        // Each row click flips its switch: the asserts below show hide-codes ends on and
        // show-account-name ends off.
        settings.findViewById(R.id.rowTotpHideCodes).performClick();
        settings.findViewById(R.id.rowTotpShowAccountName).performClick();
        settings.findViewById(R.id.rowTotpDefaultSort).performClick();
        // The sort row only opens a dialog; the choice is made by clicking the name row inside it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rowTotpSortName).performClick();
        assertTrue(PrivacySettings.isHideCodes(settings));
        assertFalse(TotpDisplaySettings.isShowAccountName(settings));
        // The sort value label shows the chosen order's string.
        assertEquals(settings.getString(R.string.totp_vault_sort_name), label(settings, R.id.tvTotpDefaultSortValue));

        // The vault opened again follows them: by name, no account line, codes hidden until tapped.
        // Back on the main screen a moment later: it takes no tap within 500 ms of the last one.
        AppHost.run(500);
        TotpVaultActivity vault = openPaidVault(main);
        assertEquals("Alpha", text(rows(vault).getChildAt(0), R.id.tvTotpEntryTitle));
        assertEquals("Zeta", text(rows(vault).getChildAt(1), R.id.tvTotpEntryTitle));
        assertEquals(View.GONE, rows(vault).getChildAt(0).findViewById(R.id.tvTotpEntrySubtitle).getVisibility());
        // With codes hidden, each code is shown as this dot mask.
        assertEquals("••• •••", text(rows(vault).getChildAt(0), R.id.tvTotpEntryCode));
        View card = rows(vault).getChildAt(0).findViewById(R.id.layoutTotpEntryCard);
        // A down and an up at the same point, 50 ms apart, make a tap on the card; only the tapped
        // row shows its live code, and the second stays masked.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0));
        assertLiveCode(rows(vault).getChildAt(0), ALPHA);
        assertEquals("••• •••", text(rows(vault).getChildAt(1), R.id.tvTotpEntryCode));
    }

    @Test
    public void manualSyncAndClearingTheCacheShowInTheSyncRows() {
        Activity main = TotpTestUser.signedInMain(true);
        TotpTestUser.add(main, TotpTestUser.stepUpToken(main), ZETA);
        TotpSettingsActivity settings = openSettings(main);

        settings.findViewById(R.id.rowTotpManualSync).performClick();
        // The sync runs off the calling path; the test waits for syncInProgress to clear before
        // reading the toast and labels.
        TestAccounts.await(() -> !settings.syncInProgress, 20_000, "sync");
        assertEquals(settings.getString(R.string.totp_settings_sync_success), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.totp_settings_sync_status_enabled), label(settings, R.id.tvTotpSyncStatusValue));
        // The count label is formatted with 1, the one ZETA entry added above.
        assertEquals(settings.getString(R.string.totp_settings_sync_count_value, 1), label(settings, R.id.tvTotpSyncCountValue));

        settings.findViewById(R.id.rowTotpClearLocalCache).performClick();
        // Runs the tasks the clear posted on the main looper, so the toast and labels are updated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.totp_settings_cache_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.totp_settings_sync_status_disabled), label(settings, R.id.tvTotpSyncStatusValue));
        assertEquals(settings.getString(R.string.totp_settings_sync_count_value, 0), label(settings, R.id.tvTotpSyncCountValue));
        // Clearing the cache also resets the last sync time to 0.
        assertEquals(0, HaloVaultTotpStore.syncSnapshot().getLastSyncAtMs());
    }

    @Test
    public void unlockRowOpensTheMethodsWithTheCloudKeyInUse() {
        TotpSettingsActivity settings = openSettings(TotpTestUser.signedInMain(true));
        // With no other unlock method set up, the current value reads as the cloud key.
        assertEquals(settings.getString(R.string.totp_settings_unlock_value_cloud), label(settings, R.id.tvTotpUnlockCurrentValue));

        settings.findViewById(R.id.rowTotpUnlockManage).performClick();
        // The methods screen is started for a result and only recorded, so it is started here from
        // that intent.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        Activity methods = AppHost.start(request.intent);
        assertTrue("top: " + methods, methods instanceof TotpUnlockMethodsActivity);
        // The hidden progress view marks that the methods screen finished loading its status.
        TestAccounts.await(() -> methods.findViewById(R.id.progressTotpUnlockMethods).getVisibility() != View.VISIBLE,
                20_000, "methods");
        assertEquals(methods.getString(R.string.totp_settings_unlock_value_cloud),
                label(methods, R.id.tvTotpUnlockMethodsCurrentValue));
        assertEquals(methods.getString(R.string.totp_unlock_methods_status_current),
                label(methods, R.id.tvTotpUnlockMethodsCloudStatus));
    }
}
