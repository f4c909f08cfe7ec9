package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenrivel.halovpnpro.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import account.TestAccounts;
import account.UserAuth;
import server.AccountBackend;
import server.StandInServer;

/** The account screen: sign in through the sign-in page, refresh, sign out with revoke. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    /**
     * Each screen a test opens goes here so tearDown can close it even when an assertion fails
     * midway.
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
    public void signInRefreshSignOut() {
        UserProfileActivity screen = (UserProfileActivity) AppHost.start(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
        opened.add(screen);
        assertEquals(View.VISIBLE, screen.signInButton.getVisibility());

        screen.signInButton.performClick();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        Intent redirect = TestAccounts.answerSignInPage(page.intent, "ann@mail.example");
        // Returning the redirect as RESULT_OK plays the user finishing the sign-in page.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, redirect);
        UserAuth auth = UserAuth.getInstance();
        // Sign-in finishes asynchronously, so the test polls for up to 10 s until the name view
        // shows the signed-in address.
        TestAccounts.await(() -> "ann@mail.example".contentEquals(screen.nameView.getText()), 10_000, "signed in");
        assertEquals(View.VISIBLE, screen.signOutButton.getVisibility());
        assertEquals(AccountBackend.subOf("ann@mail.example"), auth.getSubject());

        String before = auth.getAccessToken();
        // A one-element array lets the callback lambda store the token it receives, since a lambda
        // cannot assign a local.
        String[] refreshed = new String[1];
        auth.forceRefreshToken(screen, 1, token -> refreshed[0] = token);
        TestAccounts.await(() -> refreshed[0] != null, 10_000, "refresh");
        assertNotEquals(before, refreshed[0]);

        screen.lastClickTime = 0;
        screen.signOutButton.performClick();
        // The local sign-out is checked right after the click, but the server-side revoke is
        // awaited, since it completes later.
        assertFalse(auth.isLoggedIn());
        assertEquals(View.VISIBLE, screen.signInButton.getVisibility());
        TestAccounts.await(() -> AccountBackend.signInsOf("ann@mail.example") == 0, 5_000, "revoked");
    }

    @Test
    public void signInLinksThisDevicesPurchaseToTheAccount() {
        UserProfileActivity screen = (UserProfileActivity) AppHost.start(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
        opened.add(screen);
        TestAccounts.buyPlan(screen);
        String device = "device:" + app.servers.ServerManager.getInstance().getServerKey();
        // Only the first link value is read, so this assumes the backend holds a single link at
        // this point.
        assertEquals(device, AccountBackend.links().values().iterator().next());

        screen.signInButton.performClick();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK,
                TestAccounts.answerSignInPage(page.intent, "bo@mail.example"));
        TestAccounts.await(() -> UserAuth.getInstance().hasPaidPlan(), 10_000, "account paid");
        // Once the account reports a paid plan, the same single link must name the account's
        // subject instead of the device key.
        assertEquals(AccountBackend.subOf("bo@mail.example"), AccountBackend.links().values().iterator().next());
    }
}
