/*
 * Drives the passkey settings screen end to end: a user signs in on the profile screen, one
 * passkey is seeded straight into the backend, and the passkey screen is opened from the profile's
 * button. The test then adds a passkey, deletes the seeded one and tries to add again, checking
 * both the rows on screen and the backend's stored passkeys after each step. Each step waits on a
 * toast or a row count with a timeout, and the next step starts only after that wait. setUp starts
 * a backend for each test; tearDown closes the opened screens, clears account state and stops it.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.TestAccounts;
import server.AccountBackend;
import server.StandInServer;

/** Passkeys: the account's list, adding one (the device's passkey provider creates it), deleting one, a second on this device refused. */
@RunWith(RobolectricTestRunner.class)
public class PasskeySettingsActivityTest {
    /**
     * The account both signed in with and looked up on the backend, so screen and backend checks
     * refer to the same user.
     */
    private static final String EMAIL = "pat@mail.example";
    /**
     * Every screen this test starts is kept here so tearDown can close them even when an assertion
     * fails partway.
     */
    private final java.util.List<android.app.Activity> opened = new java.util.ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        TestAccounts.close(opened);
        TestAccounts.reset();
        server.stop();
    }

    @Test
    public void listsAddsAndDeletesPasskeys() throws Exception {
        UserProfileActivity profile = (UserProfileActivity) AppHost.start(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
        opened.add(profile);
        TestAccounts.signIn(profile, EMAIL);
        // Registered on the backend directly, so the profile only sees it after refreshAccount.
        AccountBackend.registerPasskey(EMAIL, "cred-1", "Work laptop");
        profile.refreshAccount();
        // Zeroing the last click time keeps the button's click from being dropped as too close to
        // an earlier one.
        profile.lastClickTime = 0;
        profile.passkeysButton.performClick();
        // The click only queues an intent; AppHost.start builds the screen from that queued
        // intent.
        PasskeySettingsActivity screen = (PasskeySettingsActivity) AppHost.start(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        opened.add(screen);
        // One row expected: the passkey seeded above.
        TestAccounts.await(() -> screen.credentialsLayout.getChildCount() == 1, 5_000, "list");
        TextView name = screen.credentialsLayout.getChildAt(0).findViewById(R.id.tvDeviceName);
        assertEquals("Work laptop", name.getText().toString());

        // A successful add shows the success toast, and the backend then holds two passkeys: the
        // seeded one and the new one.
        screen.addButton.performClick();
        String added = screen.getString(R.string.passkey_register_success);
        TestAccounts.await(() -> added.equals(ShadowToast.getTextOfLatestToast()), 5_000, "registered");
        assertEquals(2, AccountBackend.passkeysOf(EMAIL).size());
        TestAccounts.await(() -> screen.credentialsLayout.getChildCount() == 2, 5_000, "new passkey listed");

        // Row 0 is the seeded passkey (its name was checked above); after the dialog is confirmed,
        // the backend keeps only the passkey added on this device.
        screen.credentialsLayout.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnPositive).performClick();
        TestAccounts.await(() -> screen.getString(R.string.passkey_delete_success).equals(ShadowToast.getTextOfLatestToast()), 5_000, "deleted");
        assertEquals(1, AccountBackend.passkeysOf(EMAIL).size());
        assertFalse(AccountBackend.passkeysOf(EMAIL).contains("cred-1"));
        TestAccounts.await(() -> screen.credentialsLayout.getChildCount() == 1, 5_000, "list reloaded");

        // This device already holds a passkey from the add above, so a second add is refused with
        // a toast and the backend count stays at one.
        screen.addButton.performClick();
        String already = screen.getString(R.string.passkey_already_registered);
        TestAccounts.await(() -> already.equals(ShadowToast.getTextOfLatestToast()), 5_000, "excluded");
        assertEquals(1, AccountBackend.passkeysOf(EMAIL).size());
    }
}
