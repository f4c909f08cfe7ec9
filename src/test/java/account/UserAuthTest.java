package account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenrivel.halovpnpro.pay.link.PendingLinkManager;
import com.fenrivel.halovpnpro.pay.link.PurchaseLinker;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;
import com.fenrivel.halovpnpro.ui.UserProfileActivity;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.mail.TokenCache;
import server.AccountBackend;
import server.StandInServer;

/**
 * The session: refreshed when the app comes to the front, ended ("kicked") when the backend no longer
 * accepts it; its plan stays FREE when the backend refuses a purchase token Play does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthTest {
    private static final String EMAIL = "kim@mail.example";
    private StandInServer server;
    private ActivityController<UserProfileActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The server is started before the screen is built, so the sign-in below has a backend to
        // reach.
        server = StandInServer.start();
        screen = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)).setup();
        // Every test begins signed in as EMAIL, and the tests that end sessions act on this
        // account in AccountBackend.
        TestAccounts.signIn(screen.get(), EMAIL);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        TotpVaultTokenProvider.getInstance().clearAll();
        TokenCache.getInstance().clear();
        TestAccounts.reset();
        server.stop();
    }

    @Test
    public void comingToTheFrontRefreshesTheTokenAndARefusedRefreshKicks() {
        UserAuth auth = UserAuth.getInstance();
        String before = auth.getAccessToken();
        // Stopping and then restarting the same activity stands in for the app leaving and coming
        // back to the front, which the test expects to trigger a token refresh.
        screen.pause().stop();
        screen.restart().start().resume();
        // The refresh is recognised only by a changed access token, so the wait compares against
        // the token captured before the round trip.
        TestAccounts.await(() -> !before.equals(auth.getAccessToken()), 10_000, "refreshed at the front");
        assertTrue(auth.isLoggedIn());

        // Once the backend has ended the account's sessions, the next return to the front must
        // fail its refresh and sign the user out.
        AccountBackend.endSessions(EMAIL);
        screen.pause().stop();
        screen.restart().start().resume();
        TestAccounts.await(() -> !auth.isLoggedIn(), 10_000, "kicked");
        // Being kicked also removes the persisted auth state stored under "hp_auth_state" in the
        // default MMKV store.
        assertNull(MMKV.defaultMMKV().decodeString("hp_auth_state", null));
    }

    @Test
    public void unknownPurchaseTokenIsRefusedAndTheUserStaysFree() {
        // A token Play holds no purchase for reaches the link as an acknowledged purchase would.
        PurchaseLinker.getInstance().onPurchaseAcknowledged("forged-token", "one_year_v2", null, true);
        // A pending link is the sign that the backend refused the token, and the empty links map
        // confirms that nothing was stored for it.
        TestAccounts.await(() -> PendingLinkManager.getInstance().hasPending(), 10_000, "the refused link");
        assertTrue(AccountBackend.links().isEmpty());
        UserAuth auth = UserAuth.getInstance();
        boolean[] fetched = new boolean[1];
        // The one-element array lets the lambda set a flag that the wait can read, so the
        // hasPaidPlan check runs only after user info has come back.
        auth.fetchUserInfo(result -> fetched[0] = true);
        TestAccounts.await(() -> fetched[0], 10_000, "userinfo");
        assertFalse(auth.hasPaidPlan());
    }

    @Test
    public void signingInAsAnotherUserDropsTheFirstUsersVaultCache() {
        UserAuth auth = UserAuth.getInstance();
        String first = auth.getSubject();
        SharedPreferences vault = RuntimeEnvironment.getApplication()
                .getSharedPreferences("halo_vault_totp", Context.MODE_PRIVATE);
        // Seeds a vault entry keyed by the first user's subject, so the second sign-in can be
        // shown to remove it.
        vault.edit().putString("ciphers_" + first, "[]").commit();
        TestAccounts.signIn(screen.get(), "lee@mail.example");
        assertNotEquals(first, auth.getSubject());
        assertFalse(vault.contains("ciphers_" + first));
    }

    @Test
    public void backend401KicksTheSession() {
        UserAuth auth = UserAuth.getInstance();
        AccountBackend.endSessions(EMAIL);
        // The ended session makes this fetch fail with a 401, and that failure is what signs the
        // user out; no callback is passed.
        auth.fetchUserInfo(null);
        TestAccounts.await(() -> !auth.isLoggedIn(), 10_000, "kicked by 401");
        // A kick also drops the loaded entitlements, so hasPaidPlan reads false rather than a
        // stale paid value.
        assertNull(auth.entitlements);
        assertFalse(auth.hasPaidPlan());
        assertNull(MMKV.defaultMMKV().decodeString("hp_auth_state", null));
    }
}
