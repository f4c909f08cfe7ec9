package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.db.model.ServerRecordBean;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnRig;
import org.strongswan.android.logic.VpnStateService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import account.TestAccounts;
import ads.AdMobManager;
import app.ads.AdItem;
import app.ads.AdTestState;
import app.prefs.SharedPrefs;
import app.servers.ServerListHost;
import app.servers.ServerManager;
import app.theme.ActivityStack;
import app.util.ServerRepository;
import server.StandInServer;

/** The main screen, reached from the launcher: connect, disconnect, switching server, its other entries and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The report the connect opened. */
    private Intent connectedReport;
    /** The stand-in backend, for the tests that pay. */
    private StandInServer server;

    @Before
    public void setUp() {
        AdTestState.freshAds();
    }

    /** Ends this test's process state: the VPN services and the timer stop; ads, paid state and screens reset. */
    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        for (Activity a : ActivityStack.getInstance().activities) {
            if (a instanceof MainActivity) {
                ((MainActivity) a).connectionTimer.stop();
            }
        }
        AdTestState.reset();
        VpnRig.reset();
        if (server != null) {
            TestAccounts.reset();
            server.stop();
        }
    }

    /** Creates each VPN service the app starts and hands it the intent, as the system does. */
    @SuppressWarnings("unchecked")
    private void runServices(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(VpnStateService.class.getName())) {
                continue; // already running: bound by the main screen
            }
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(cls, c);
            } else {
                c.withIntent(intent);
            }
            c.startCommand(0, ++startId);
        }
        // The system's VPN consent dialog: the user allows it; from then on the app holds the permission.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        if (request != null) {
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            ShadowVpnService.setPrepareResult(null);
        }
    }

    private void await(MainActivity main, BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.run(100);
            runServices(main);
        }
    }

    private static boolean connected(MainActivity main) {
        return ServerManager.getInstance().screenStep == 6 && main.vpnService != null
                && main.vpnService.getState() == VpnStateService.State.CONNECTED;
    }

    /** The last started screen of this class; takes every started screen off the queue. */
    private static Intent lastStarted(String className) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) {
                found = next;
            }
        }
        return found;
    }

    private MainActivity connect() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        main.connectButton.performClick();
        await(main, () -> connected(main), 20_000);
        connectedReport = lastStarted(ReportActivity.class.getName());
        return main;
    }

    /** Job: connect goes through to "connected" with the time shown, and disconnect back. */
    @Test
    public void connectThenDisconnect() {
        long before = System.currentTimeMillis();
        MainActivity main = connect();
        assertEquals(main.getString(R.string.main_protected), main.statusView.getText().toString());
        long connectedAt = new SharedPrefs(main).getLong("connected_time", 0L);
        assertTrue(connectedAt >= before);
        await(main, () -> main.connectTimeView.getText().toString().matches("00:00:0[1-9]"), 5_000);
        assertNotNull("connected report", connectedReport);
        assertEquals(6, connectedReport.getIntExtra("tag_connect_step", 0));

        AppHost.run(600); // past the click guard
        main.connectButton.performClick();
        await(main, () -> main.vpnService.getState() == VpnStateService.State.DISABLED
                && ServerManager.getInstance().screenStep == 4, 10_000);
        assertEquals(main.getString(R.string.main_server_loading_finish), main.statusView.getText().toString());
        assertEquals(main.getString(R.string.main_time_zero), main.connectTimeView.getText().toString());
        Intent report = lastStarted(ReportActivity.class.getName());
        assertNotNull("disconnect report", report);
        assertEquals(4, report.getIntExtra("tag_connect_step", 0));
    }

    /** Makes the user paid as Play does: the purchase is owned, and the app's own query finds it. */
    private static void buyPlan() throws Exception {
        BillingClient.addTestPurchase(new Purchase("{\"productId\":\"one_month_v2\",\"purchaseToken\":\"t-main\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":true,\"autoRenewing\":true}", "sig"));
        BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication()).startConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServerManager.getInstance().isVip());
    }

    /** Job: a paid user connects and disconnects with no ad and no paid-plan entry. */
    @Test
    public void paidConnectAndDisconnectShowNoAd() throws Exception {
        buyPlan();
        MainActivity main = connect();
        assertEquals(View.GONE, main.vipButton.getVisibility());
        assertEquals(6, connectedReport.getIntExtra("tag_connect_step", 0));
        AppHost.run(600);
        main.connectButton.performClick();
        await(main, () -> ServerManager.getInstance().screenStep == 4
                && main.vpnService.getState() == VpnStateService.State.DISABLED, 10_000);
        assertNotNull(lastStarted(ReportActivity.class.getName()));
        for (AdItem item : AdMobManager.getInstance().ads) {
            assertEquals(item.toString(), 0, item.showCount);
        }
    }

    /** Job (paid-state events): when the plan is gone, the main screen shows the paid-plan entry again. */
    @Test
    public void endedPlanShowsPaidEntryAgain() throws Exception {
        buyPlan();
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        assertEquals(View.GONE, main.vipButton.getVisibility());
        BillingClient.resetTestState(); // the subscription ended at Play
        BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication()).queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServerManager.getInstance().isVip());
        assertEquals(View.VISIBLE, main.vipButton.getVisibility());
    }

    /** The IKEv2 group: it connects here with or without a network (the V2Ray probe needs one). */
    private static final String IKEV2_ROW = "United States · New York";

    /** Opens the picker from the server row and taps the group shown under this title. */
    private static HaloServerTitle choose(MainActivity main, String rowTitle) {
        AppHost.run(600); // past the click guard
        main.serverSelectLayout.performClick();
        ServerGroupActivity picker = (ServerGroupActivity) AppHost.follow(main, 5_000);
        ViewGroup rows = picker.pullList.getRecyclerView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && rowTitle.contentEquals(title.getText())) {
                rows.getChildAt(i).performClick();
                return ServerManager.getInstance().selectedTitle;
            }
        }
        throw new AssertionError("no row " + rowTitle);
    }

    /** Job: a server chosen in the picker while not connected is connected to at once. */
    @Test
    public void choosingServerConnectsToIt() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        HaloServerTitle chosen = choose(main, IKEV2_ROW);
        await(main, () -> connected(main), 20_000);
        assertEquals(chosen.serverCity, main.connectedServer.serverCity);
    }

    /** Job: a server chosen in the picker while connected switches to it after the user confirms. */
    @Test
    public void choosingServerWhileConnectedSwitches() {
        MainActivity main = connect();
        long firstConnId = main.connId;
        HaloServerTitle chosen = choose(main, IKEV2_ROW);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(6, ServerManager.getInstance().screenStep);
        dialog.findViewById(R.id.dialogBtnPositive).performClick();
        await(main, () -> connected(main) && main.connId != firstConnId, 20_000);
        assertEquals(chosen.serverCity, main.connectedServer.serverCity);
    }

    /** Job: buying from the main screen's paid-plan entry takes the entry away. */
    @Test
    public void buyingFromPaidEntryHidesIt() throws Exception {
        server = StandInServer.start();
        BillingClient.setTestProductDetails(Arrays.asList(
                PaymentActivityTest.product("one_month_v2", "P1M", "$4.99", 4_990_000L, null),
                PaymentActivityTest.product("one_year_v2", "P1Y", "$39.99", 39_990_000L, null)));
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        AppHost.run(600); // past the click guard
        main.vipButton.performClick();
        PaymentActivity pay = (PaymentActivity) AppHost.follow(main, 5_000);
        TestAccounts.await(() -> pay.payYearPriceView.getText().toString().contains("$39.99"), 5_000, "prices");
        BillingClient.setNextFlowPurchased(true);
        pay.findViewById(R.id.layoutPayAction).performClick();
        TestAccounts.await(() -> ServerManager.getInstance().isVip(), 10_000, "purchase");
        assertEquals(View.GONE, main.vipButton.getVisibility());
    }

    /** Job: "Best location" shows the smart-server row; a switch cancelled while connected leaves the row. */
    @Test
    public void bestLocationShowsSmartServerAndCancelledSwitchKeepsRow() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        choose(main, main.getString(R.string.main_best_location));
        assertEquals(main.getString(R.string.main_smart_server), main.serverNameView.getText().toString());
        await(main, () -> connected(main), 20_000);
        lastStarted(ReportActivity.class.getName()); // the connected report and the consent, off the queue
        String row = main.serverNameView.getText().toString();
        choose(main, main.getString(R.string.main_best_location));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnNegative).performClick();
        AppHost.run(300);
        assertEquals(row, main.serverNameView.getText().toString());
        assertTrue(connected(main));
    }

    /** Job: a connect writes the server's connection record with its success time. */
    @Test
    public void connectWritesRecord() {
        long before = System.currentTimeMillis();
        String ip = connect().connectedServer.serverIp;
        assertTrue(ServerListHost.waitFor(() -> {
            List<ServerRecordBean> records = ServerListHost.offMain(
                    () -> ServerRepository.queryServerRecords(Collections.singletonList(ip)));
            return records.size() == 1 && records.get(0).successTime >= before && records.get(0).failTime == 0;
        }, 5_000));
    }

    /** Job: the settings, paid plan and server entries open their screens. */
    @Test
    public void entriesOpenTheirScreens() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        View[] entries = {main.settingsButton, main.vipButton, main.serverSelectLayout};
        Class<?>[] screens = {AboutActivity.class, PaymentActivity.class, ServerGroupActivity.class};
        for (int i = 0; i < entries.length; i++) {
            AppHost.run(600);
            entries[i].performClick();
            assertNotNull(screens[i].getSimpleName(), lastStarted(screens[i].getName()));
        }
    }

    /** Job: the first back only shows the hint; a second one within 3 s leaves. */
    @Test
    public void backTwiceExits() {
        MainActivity main = (MainActivity) AppHost.launch(30_000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_press_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
