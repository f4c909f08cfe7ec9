/*
 * Exercises the 2-of-3 keys screen against a server started for each test. setUp signs in, takes a
 * step-up token and adds one entry from TotpVaultActivityTest.URI, so each test has vault content
 * that must still read after the key changes. Each test opens TotpMpcKeysActivity in a mode set
 * through EXTRA_MODE and clicks its views through their fields. Because the screen's work ends
 * later, each test waits for busy to clear before asserting. Keys and codes the screen sends by
 * mail are read back from VaultBackend's last mail by their label.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.ApproveMpcDeviceTransferWhenJoinedResultKt;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.StartMpcDeviceTransferResultKt;
import com.fenrivel.halovpnpro.totp.TotpEntry;
import com.fenrivel.halovpnpro.totp.TotpTestUser;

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
import java.util.List;

import account.TestAccounts;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import server.StandInServer;
import server.VaultBackend;

/** The 2-of-3 keys screen: enable, recovery by e-mail, and a transfer from the old device by QR. */
@RunWith(RobolectricTestRunner.class)
public class TotpMpcKeysActivityTest {
    private StandInServer server;
    private Activity main;
    /**
     * The step-up token is passed to every store call and to the entry added in setUp.
     */
    private String token;

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start();
        main = TotpTestUser.signedInMain(true);
        token = TotpTestUser.stepUpToken(main);
        // Added in setUp so the recovery test can later read this entry back after the device's
        // share is rebuilt.
        TotpTestUser.add(main, token, TotpVaultActivityTest.URI);
    }

    @After
    public void tearDown() {
        TotpTestUser.reset();
        server.stop();
    }

    /**
     * AppHost.start returns the activity the intent started; the mode extra picks what the screen
     * offers.
     */
    private TotpMpcKeysActivity openKeys(String mode) {
        return (TotpMpcKeysActivity) AppHost.start(new Intent(main, TotpMpcKeysActivity.class)
                .putExtra(TotpMpcKeysActivity.EXTRA_MODE, mode));
    }

    private HaloVaultTotpStore.VaultUnlockStatusSnapshot enableMpc() {
        // Enables through the store directly, skipping the screen, for tests that only need the
        // method turned on.
        return TotpTestUser.call(cb -> HaloVaultTotpStore.enableMpc2Of3Unlock(main, token, cb));
    }

    private static String mailed(String label) {
        String mail = VaultBackend.lastMail();
        // Takes all text after the label to the end of the mail, trimmed; for a mail ending
        // "recovery code: 123456" and the label "recovery code:", this gives "123456".
        return mail.substring(mail.indexOf(label) + label.length()).trim();
    }

    private static void awaitDone(TotpMpcKeysActivity keys) {
        // The screen clears busy when its work ends; each action below waits here before its
        // asserts.
        TestAccounts.await(() -> !keys.busy, 30_000, "keys screen");
    }

    @Test
    public void enableSplitsTheKeyAndKeepsThisDevicesShare() {
        TotpMpcKeysActivity keys = openKeys(TotpMpcKeysActivity.MODE_ENABLE);
        keys.enableButton.performClick();
        // The enable button only opens a confirm dialog; the work starts from the dialog's confirm
        // button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnTotpMpcConfirmEnable).performClick();
        awaitDone(keys);
        assertTrue(keys.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keys).getResultCode());

        HaloVaultTotpStore.VaultUnlockStatusSnapshot status = TotpTestUser.call(cb ->
                HaloVaultTotpStore.loadUnlockStatus(main, token, cb));
        // Checked through the store rather than the screen: a method id plus an available client
        // share means this device kept its share.
        assertTrue(status.getMpcMethodId() != null && status.getMpcClientShareAvailable());
        assertFalse(mailed("recovery key:").isEmpty());
    }

    @Test
    public void recoveryByEmailRebuildsThisDevicesShare() {
        enableMpc();
        // Read right after enabling, before the prefs are cleared, since enabling is what mailed
        // the key.
        String recoveryKey = mailed("recovery key:");
        // A new device: no share and no unlocked key.
        main.getSharedPreferences("halo_vault_totp", Context.MODE_PRIVATE).edit().clear().commit();
        HaloVaultTotpStore.lock();

        TotpMpcKeysActivity keys = openKeys(TotpMpcKeysActivity.MODE_RECOVERY);
        keys.backupKeyInput.setText(recoveryKey);
        // Starting recovery mails a code and shows the code field, which the visibility check
        // confirms.
        keys.startEmailRecoveryButton.performClick();
        awaitDone(keys);
        assertEquals(View.VISIBLE, keys.recoveryCodeLayout.getVisibility());
        String code = mailed("recovery code:");

        // Picks a code that surely differs from the mailed one: "111111" if the mail holds
        // "000000", else "000000". The screen must then stay open and show the failure toast.
        keys.recoveryCodeInput.setText(code.equals("000000") ? "111111" : "000000");
        keys.completeRecoveryButton.performClick();
        awaitDone(keys);
        assertFalse(keys.isFinishing());
        // The toast text is the string resource formatted with the server's reason.
        assertEquals(keys.getString(R.string.totp_settings_unlock_mpc_recovery_failed_toast,
                "the recovery code is not valid"), ShadowToast.getTextOfLatestToast());

        keys.recoveryCodeInput.setText(code);
        keys.completeRecoveryButton.performClick();
        awaitDone(keys);
        assertTrue(keys.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keys).getResultCode());
        // The rebuilt share joins the server's to the same key: with MPC preferred the entry reads.
        TotpTestUser.<HaloVaultTotpStore.VaultUnlockStatusSnapshot>call(cb ->
                HaloVaultTotpStore.setPreferredUnlockMethod(main, token, "mpc_2of3_server", cb));
        // Locking after choosing MPC means the load below has to unlock again under that method.
        HaloVaultTotpStore.lock();
        List<TotpEntry> entries = TotpTestUser.call(cb -> HaloVaultTotpStore.load(main, token, cb));
        // The issuer of the entry added in setUp; reading it proves the rebuilt share opens the
        // same key.
        assertEquals("Acme", entries.get(0).issuer);
    }

    @Test
    public void transferFromTheOldDeviceJoinsByItsQrCode() throws Exception {
        enableMpc();
        Context app = RuntimeEnvironment.getApplication();
        // The old device opens the transfer (its QR code) and approves once this device has joined.
        HaloVaultTotpStore.MpcTransferStartSnapshot start = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> StartMpcDeviceTransferResultKt.startMpcDeviceTransferResult(app, token, null, cont));
        // Approval waits until this device joins, so it blocks on its own thread while the test
        // thread drives the join.
        Thread oldDevice = new Thread(() -> {
            try {
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                        ApproveMpcDeviceTransferWhenJoinedResultKt.approveMpcDeviceTransferWhenJoinedResult(
                                app, token, start.getTransferId(), cont));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        oldDevice.start();

        // Granted before the tap, so the screen has camera permission when it starts the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TotpMpcKeysActivity keys = openKeys(TotpMpcKeysActivity.MODE_RECOVERY);
        keys.scanOldDeviceButton.performClick();
        // The scanner is recorded, not run, so the test starts it from the recorded intent and
        // later returns its result by hand.
        ShadowActivity.IntentForResult request = shadowOf(keys).getNextStartedActivityForResult();
        TotpQrScanActivity scan = (TotpQrScanActivity) AppHost.start(request.intent);
        // deliver returns true when the scanned text is accepted as the transfer's QR code.
        assertTrue(scan.barcodeView.deliver(start.getQrText()));
        shadowOf(keys).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Runs the main-looper tasks posted when the result was received, which start the join.
        shadowOf(Looper.getMainLooper()).idle();

        awaitDone(keys);
        // Thread.join waits at most 10 seconds, so a stuck approval cannot hang the test.
        oldDevice.join(10_000);
        assertEquals(keys.getString(R.string.totp_mpc_transfer_complete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(keys).getResultCode());
    }
}
