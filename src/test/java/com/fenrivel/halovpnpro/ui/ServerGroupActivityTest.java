/*
 * Drives the server picker in a simulated Android runtime. Each test launches the main screen,
 * waits for the server list's first load, taps the server row and takes the screen that comes up
 * as the picker. A Picked subscriber is on the default EventBus for each test and keeps every
 * HaloServerTitle posted, so a test can count what one tap sent. Setup and teardown unregister
 * leftover screens from the bus and null the ActivityStack instance. Tests read and set
 * ServerManager's shared singleton state directly: selected title, connect type, items and cache.
 */
package com.fenrivel.halovpnpro.ui;

import static app.servers.ServerListHost.awaitStartLoad;
import static app.servers.ServerListHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.servers.ServerListHost;
import app.servers.ServerManager;
import app.theme.ActivityStack;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The server picker, opened from the main screen's server row. */
@RunWith(RobolectricTestRunner.class)
public class ServerGroupActivityTest {
    /**
     * JUnit builds a new test object for each test method, so each test starts with an empty
     * titles list.
     */
    private final Picked picked = new Picked();

    /** Receives the titles the picker posts. */
    public static class Picked {
        /**
         * Titles are kept in post order, so index 0 is the first one posted.
         */
        public final List<HaloServerTitle> titles = new ArrayList<>();

        /**
         * While Picked is registered, EventBus hands every posted HaloServerTitle to this method.
         */
        @Subscribe
        public void onTitle(HaloServerTitle title) {
            titles.add(title);
        }
    }

    @BeforeClass
    public static void pointHosts() {
        ServerListHost.pointHostsHere();
    }

    @AfterClass
    public static void clearHosts() {
        ServerListHost.clearHosts();
    }

    /** Drops screens left by an earlier start, so the launch starts its own main screen. */
    @Before
    public void listen() {
        dropScreens();
        // Registered before any launch, so titles posted by the picker during the test are caught.
        EventBus.getDefault().register(picked);
    }

    @After
    public void reset() {
        // Unregistered first, so this test's Picked stops collecting before the screens are
        // dropped.
        EventBus.getDefault().unregister(picked);
        dropScreens();
        ServerListHost.reset();
    }

    private static void dropScreens() {
        for (Activity screen : ActivityStack.getInstance().activities) {
            // Only screens that are on the bus are unregistered; screens that never subscribed are
            // skipped.
            if (EventBus.getDefault().isRegistered(screen)) {
                EventBus.getDefault().unregister(screen);
            }
        }
        // The instance is nulled only after the loop, because the loop reads its activities
        // through getInstance().
        ActivityStack.instance = null;
    }

    private static ServerGroupActivity openPicker() {
        Activity main = AppHost.launch(30_000);
        // Waits for the first list load, so the picker opened next has groups to show.
        awaitStartLoad();
        main.findViewById(R.id.layoutServerSelect).performClick();
        // The cast fails the test if the tap started some other screen.
        return (ServerGroupActivity) AppHost.follow(main, 5_000);
    }

    /** The row showing the given title text and tag. */
    private static View row(ServerGroupActivity picker, String title, String tag) {
        // Only rows attached as children of the recycler view are searched, so a row scrolled out
        // of view is not found.
        ViewGroup list = picker.pullList.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView titleView = row.findViewById(R.id.tvTitle);
            TextView tagView = row.findViewById(R.id.tvTag);
            // A child without tvTitle is skipped; a match needs both the title text and the tag
            // text.
            if (titleView != null && title.contentEquals(titleView.getText()) && tag.contentEquals(tagView.getText())) {
                return row;
            }
        }
        // A missing row fails the test with its title and tag, so calls that ignore the result act
        // as assertions.
        throw new AssertionError("no row " + title + " " + tag);
    }

    /** Job: the picker lists the groups; tapping a free one posts it, selects it and closes. */
    @Test
    public void tapOnFreeGroupPostsIt() {
        ServerGroupActivity picker = openPicker();
        // These two lookups only check that the best-location row and a PRO row are listed next to
        // the free row.
        row(picker, picker.getString(R.string.main_best_location), picker.getString(R.string.main_smart_connect_server));
        row(picker, "Japan · Osaka", "PRO");
        row(picker, "Japan · Tokyo", "FREE").performClick();

        assertEquals(1, picked.titles.size());
        HaloServerTitle title = picked.titles.get(0);
        assertEquals("Tokyo", title.serverCity);
        assertEquals("free", title.serverType);
        // assertSame checks that the posted object itself is stored as the selected title.
        assertSame(title, ServerManager.getInstance().selectedTitle);
        assertEquals(1, ServerManager.getInstance().connectType);
        assertTrue(picker.isFinishing());
    }

    /** Job: an unpaid user tapping a VIP group gets the paywall, and nothing is chosen. */
    @Test
    public void tapOnVipGroupOpensPaywallWhenUnpaid() {
        ServerGroupActivity picker = openPicker();
        row(picker, "Japan · Osaka", "PRO").performClick();

        // The paywall intent is read from the application's record of started activities.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picked.titles.isEmpty());
        assertFalse(picker.isFinishing());
    }

    /** Refresh (the menu action) and the empty state's retry both load a fresh list and show it. */
    @Test
    public void refreshAndRetryReloadTheList() {
        ServerGroupActivity picker = openPicker();
        ServerManager m = ServerManager.getInstance();
        // Keeps the list object, so assertNotSame can show that the reload replaced it.
        List<?> before = m.items;
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(picker).clickMenuItem(R.id.actionRefresh));
        // Checked right after the click, before waiting, so the loading state must be set
        // synchronously.
        assertEquals(PullToRefreshResultType.LOADING, picker.pullList.getType());
        assertTrue(waitFor(() -> picker.pullList.getType() == PullToRefreshResultType.LOAD_SUCCESS, 10_000));
        assertNotSame(before, m.items);
        // Finding the free row shows the reloaded list was drawn.
        row(picker, "Japan · Tokyo", "FREE");

        List<?> refreshed = m.items;
        // The retry button is clicked directly through its field.
        picker.pullList.emptyButton.performClick();
        assertEquals(PullToRefreshResultType.LOADING, picker.pullList.getType());
        assertTrue(waitFor(() -> picker.pullList.getType() == PullToRefreshResultType.LOAD_SUCCESS, 10_000));
        assertNotSame(refreshed, m.items);
    }

    /** A refresh event whose cache leaves no titles empties the shown list and shows the empty state. */
    @Test
    public void refreshEventWithNoTitlesEmptiesTheList() {
        ServerGroupActivity picker = openPicker();
        // The picker has titles before the cache is emptied, so the empty result can only come
        // from the refresh.
        assertFalse(picker.collectUsefulServers().isEmpty());

        ServerManager.getInstance().cache = new LinkedHashMap<>();
        // No wait follows, so the picker must switch to the empty state within this call.
        ServerManager.getInstance().refreshStatus();
        assertEquals(PullToRefreshResultType.EMPTY, picker.pullList.getType());
        assertTrue(ServerGroupActivity.getAdapter(picker).getItems().isEmpty());
        assertTrue(picker.collectUsefulServers().isEmpty());
    }
}
