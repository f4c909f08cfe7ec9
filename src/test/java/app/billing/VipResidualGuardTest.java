package app.billing;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.TestAccounts;
import app.servers.ServerManager;
import server.AccountBackend;
import server.StandInServer;

/** The residual-VIP guard: a paid state that neither the backend nor Play confirms is cleared. */
@RunWith(RobolectricTestRunner.class)
public class VipResidualGuardTest {
    private StandInServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        AppHost.bindServices();
        main = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        TestAccounts.buyPlan(main);
    }

    @After
    public void tearDown() {
        VipResidualGuard.checkStarted.set(false);
        TestAccounts.close(java.util.Collections.singletonList(main));
        TestAccounts.reset();
        server.stop();
    }

    @Test
    public void keptWhileTheBackendConfirmsClearedWhenNeitherDoes() {
        Application app = main.getApplication();
        BillingClient.resetTestState();  // Play no longer reports it (e.g. another Google account)
        VipResidualGuard.startIfNeeded(app);
        waitGuard();
        // While the backend still confirms the purchase, the guard keeps VIP.
        assertTrue(ServerManager.getInstance().isVip());

        VipResidualGuard.checkStarted.set(false);
        // Ends the single linked purchase, taken as the first key of the backend's links.
        AccountBackend.endPurchase(AccountBackend.links().keySet().iterator().next());
        VipResidualGuard.startIfNeeded(app);
        TestAccounts.await(() -> !ServerManager.getInstance().isVip(), 5_000, "cleared");
    }

    /** Gives the guard's two lookups time to answer. */
    private static void waitGuard() {
        // A kept state gives nothing to poll for, so this waits 1.5 s of wall time, capped at 3 s.
        long end = System.currentTimeMillis() + 1_500;
        TestAccounts.await(() -> System.currentTimeMillis() > end, 3_000, "guard");
    }
}
