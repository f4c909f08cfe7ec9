/*
 * Tests the authenticator vault home against a server started for each test. openPaidVault and the
 * other static helpers here, with URI, are shared with the settings and keys tests. openPaidVault
 * takes the vault row from a signed-in main screen and then waits for the vault's progress view to
 * hide. Every action that loads, saves or syncs is followed by the same wait. Shown codes are
 * checked against TotpCodeGenerator for the current moment and for 1.5 seconds earlier. Entries
 * are added by typed URI or scanned QR and checked after edits, syncs and resumes.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.TotpCodeGenerator;
import com.fenrivel.halovpnpro.totp.TotpEntry;
import com.fenrivel.halovpnpro.totp.TotpTestUser;
import com.fenrivel.halovpnpro.totp.TotpUris;
import com.fenrivel.halovpnpro.ui.widget.TotpCountdownRingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import account.TestAccounts;
import server.StandInServer;

/** The vault home: reached from settings by a paid user, live codes, add, copy, edit, delete, privacy. */
@RunWith(RobolectricTestRunner.class)
public class TotpVaultActivityTest {
    /**
     * The issuer and the account part become the row's title and subtitle.
     */
    static final String URI = "otpauth://totp/Acme:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Acme";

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
     * The instanceof check runs before the cast, so a wrong screen fails with its name in the
     * message.
     */
    static TotpVaultActivity openPaidVault(Activity main) {
        Activity top = TotpTestUser.openVaultRow(main);
        assertTrue("top: " + top, top instanceof TotpVaultActivity);
        awaitIdle(top);
        return (TotpVaultActivity) top;
    }

    static void awaitIdle(Activity vault) {
        // A hidden progress view means the vault finished its current load, save or sync; waiting
        // stops after a limit of 20_000.
        TestAccounts.await(() -> vault.findViewById(R.id.progressTotpVault).getVisibility() != View.VISIBLE,
                20_000, "vault");
    }

    static ViewGroup rows(Activity vault) {
        // Only attached rows are children, so child counts equal rows on screen.
        return vault.findViewById(R.id.recyclerTotpVault);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row shows the code of now (or of a moment ago, across a period edge). */
    static void assertLiveCode(View row, String uri) {
        // The time is read before the shown text. A code drawn just before a period edge then
        // still matches: for example, with a 30 s period, a row drawn at second 29.9 and checked
        // at 30.4 shows the code for 28.9, which is now minus 1500 ms.
        TotpEntry entry = TotpUris.parseOtpAuthUri(uri, null);
        long now = System.currentTimeMillis();
        String shown = text(row, R.id.tvTotpEntryCode).replace(" ", "");
        String current = TotpCodeGenerator.generate(entry, now).code;
        String before = TotpCodeGenerator.generate(entry, now - 1500).code;
        // The failure message gives both the shown and the expected code.
        assertTrue(shown + " vs " + current, shown.equals(current) || shown.equals(before));
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vaultListsLiveCodesAndCopiesEditsDeletes() {
        Activity main = TotpTestUser.signedInMain(true);
        TotpTestUser.add(main, TotpTestUser.stepUpToken(main), URI);
        TotpVaultActivity vault = openPaidVault(main);

        // One entry was added before opening, so exactly one row is shown.
        assertEquals(1, rows(vault).getChildCount());
        View row = rows(vault).getChildAt(0);
        assertEquals("Acme", text(row, R.id.tvTotpEntryTitle));
        assertEquals("alice@example.com", text(row, R.id.tvTotpEntrySubtitle));
        assertLiveCode(row, URI);
        int left = ((TotpCountdownRingView) row.findViewById(R.id.ringTotpEntryCountdown)).secondsLeft;
        // The countdown ring's seconds left must be within 1 to 30.
        assertTrue("left " + left, left >= 1 && left <= 30);

        row.findViewById(R.id.btnTotpEntryCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) vault.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the code without the space the row puts between its digit groups.
        assertEquals(text(row, R.id.tvTotpEntryCode).replace(" ", ""),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewById(R.id.btnTotpEntryEdit).performClick();
        // The edit dialog's name field is filled before its positive button saves.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.etTotpVaultEditName)).setText("Work mail");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The save goes through the store, so the vault is awaited before the new title is read.
        awaitIdle(vault);
        assertEquals("Work mail", text(rows(vault).getChildAt(0), R.id.tvTotpEntryTitle));

        rows(vault).getChildAt(0).findViewById(R.id.btnTotpEntryDelete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitIdle(vault);
        assertEquals(0, rows(vault).getChildCount());
        // Deleting the last entry shows the empty-state view.
        assertEquals(View.VISIBLE, vault.findViewById(R.id.tvTotpVaultEmpty).getVisibility());
    }

    @Test
    public void entryAddedFromUriShowsItsCodeAndSurvivesASync() {
        TotpVaultActivity vault = openPaidVault(TotpTestUser.signedInMain(true));
        // A newly signed-in user starts with no entries.
        assertEquals(0, rows(vault).getChildCount());

        vault.findViewById(R.id.btnTotpVaultAdd).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etTotpVaultAddInput)).setText(URI);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitIdle(vault);
        // The typed URI is added once the dialog is confirmed and the vault's save has finished.
        assertEquals(1, rows(vault).getChildCount());
        assertLiveCode(rows(vault).getChildAt(0), URI);

        // With the local cache and the unlocked key gone, a sync reads it back from the server.
        HaloVaultTotpStore.clearLocalCache();
        // The sync must fetch the entry back from the server, since the cache was cleared.
        vault.sync();
        awaitIdle(vault);
        assertEquals(1, rows(vault).getChildCount());
        assertEquals("Acme", text(rows(vault).getChildAt(0), R.id.tvTotpEntryTitle));
        assertLiveCode(rows(vault).getChildAt(0), URI);
    }

    @Test
    public void entryAddedWhileASyncRunsIsAddedAfterIt() {
        TotpVaultActivity vault = openPaidVault(TotpTestUser.signedInMain(true));
        // The sync's answer comes through the main looper, so the add is asked for while it runs.
        vault.sync();
        // Asked for while the sync runs; one row afterwards shows the add was neither lost nor
        // overwritten by the sync's result.
        vault.addFromInput(URI);
        awaitIdle(vault);
        assertEquals(1, rows(vault).getChildCount());
        assertLiveCode(rows(vault).getChildAt(0), URI);
    }

    @Test
    public void badSecretIsRefusedWithTheParsersMessage() {
        TotpVaultActivity vault = openPaidVault(TotpTestUser.signedInMain(true));
        // Two bad inputs: text that is not a secret, and a URI with no secret; each toast carries
        // the parser's own message.
        vault.addFromInput("not a secret!");
        vault.addFromInput("otpauth://totp/Acme:bob?issuer=Acme");
        awaitIdle(vault);
        assertTrue(ShadowToast.showedToast(vault.getString(R.string.totp_vault_add_invalid, "Invalid Base32 TOTP secret.")));
        assertTrue(ShadowToast.showedToast(vault.getString(R.string.totp_vault_add_invalid, "TOTP secret is missing.")));
        // A sync afterwards shows neither bad input reached the server.
        vault.sync();
        awaitIdle(vault);
        assertEquals(0, rows(vault).getChildCount());
    }

    @Test
    public void scannedQrCodeAddsTheEntry() {
        TotpVaultActivity vault = openPaidVault(TotpTestUser.signedInMain(true));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        vault.findViewById(R.id.btnTotpVaultScan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
        TotpQrScanActivity scan = (TotpQrScanActivity) AppHost.start(request.intent);
        // A URL that is not a code is rejected, so the scanner stays open.
        scan.barcodeView.deliver("https://example.com/not-a-code");
        assertFalse(scan.isFinishing());
        // deliver returns true for the code URI, and the scanner then finishes with its result.
        assertTrue(scan.barcodeView.deliver(URI));
        assertTrue(scan.isFinishing());
        // The scanner's result is handed back to the vault by hand, with the same request intent.
        shadowOf(vault).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        awaitIdle(vault);
        assertEquals(1, rows(vault).getChildCount());
        assertLiveCode(rows(vault).getChildAt(0), URI);
    }

    /** Job: back in the vault after a sync on its settings screen, the vault shows the synced list. */
    @Test
    public void vaultShowsASettingsSyncOnResume() {
        Activity main = TotpTestUser.signedInMain(true);
        TotpVaultActivity vault = openPaidVault(main);
        assertEquals(0, rows(vault).getChildCount());
        vault.findViewById(R.id.btnTotpVaultSettings).performClick();
        TotpSettingsActivity settings = (TotpSettingsActivity) AppHost.follow(vault, 5_000);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The vault is paused and later resumed by hand, so its resume runs after the settings
        // sync, as when the user comes back.
        system.callActivityOnPause(vault);
        // An entry saved elsewhere reaches the server; the settings screen's sync fetches it.
        TotpTestUser.add(main, TotpTestUser.stepUpToken(main), URI);
        // The manual sync on settings fetches the entry that was saved after the vault loaded.
        settings.findViewById(R.id.rowTotpManualSync).performClick();
        TestAccounts.await(() -> !settings.syncInProgress, 20_000, "sync");
        // Settings is finished before the vault resumes, as when the user leaves it.
        settings.finish();
        system.callActivityOnResume(vault);
        awaitIdle(vault);
        assertEquals(1, rows(vault).getChildCount());
        assertLiveCode(rows(vault).getChildAt(0), URI);
    }

    @Test
    public void unpaidUserIsSentToThePaywall() {
        // Signed in with false, the vault row leads to the paywall instead of the vault.
        Activity top = TotpTestUser.openVaultRow(TotpTestUser.signedInMain(false));
        assertTrue("top: " + top, top instanceof PaymentActivity);
        // The paywall intent carries "authenticator" as its source extra.
        assertEquals("authenticator", top.getIntent().getStringExtra("tag_paywall_source"));
    }
}
