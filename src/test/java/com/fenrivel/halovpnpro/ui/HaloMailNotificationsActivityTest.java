/*
 * Tests the notifications list. MailBackend.deliver creates mail notifications and
 * MailBackend.notify creates action notifications. The list is ready once loading and loadingMore
 * are both false, and read marks are sent in the background until pendingIds is empty.
 * serverUnread checks the screen's counts against the server. One test calls handleLoadResult
 * directly with request ids to show that a reply to an older request does not end the current
 * load.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.mail.AliasEntry;
import app.mail.MailApi;
import app.mail.Page;
import server.MailBackend;

/** The notifications list: paging, read marks, the kept tab and each action's screen. */
@RunWith(RobolectricTestRunner.class)
public class HaloMailNotificationsActivityTest extends HaloMailBaseTest {

    private HaloMailNotificationsActivity open() {
        HaloMailNotificationsActivity list = (HaloMailNotificationsActivity) AppHost.start(
                new Intent(main, HaloMailNotificationsActivity.class));
        await("the notifications", () -> !list.loading && !list.loadingMore);
        return list;
    }

    /**
     * Asks for the first page of 20 with empty cursor arguments and uses only the page's
     * unreadCount.
     */
    private int serverUnread() {
        Page page = call(cb -> MailApi.getInstance().getNotifications(main, 0, "", 20, "", cb));
        return page.unreadCount;
    }

    /** The row at this position (newest first). */
    private static ViewGroup row(HaloMailNotificationsActivity list, int position) {
        return (ViewGroup) list.listContainer.getChildAt(position);
    }

    @Test
    public void markingReadChangesTheUnreadCount() {
        AliasEntry alias = call(cb -> MailApi.getInstance().createRandomAliasWithOptions(main, null, 0, null, cb));
        MailBackend.deliver(alias.email, "Shop", "news@shop.example", "Order 1");
        MailBackend.deliver(alias.email, "Shop", "news@shop.example", "Order 2");
        HaloMailNotificationsActivity list = open();
        // Two delivered mails, so 2 unread.
        assertEquals(list.getString(R.string.halo_mail_notifications_unread_summary, 2), list.summaryText.getText().toString());

        // Row 0 holds the newest mail, Order 2. Its detail action closes the dialog, opens the
        // message screen, and marks the mail read, so the unread count drops from 2 to 1 on both
        // the screen and the server.
        row(list, 0).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Order 2", ((TextView) detail.findViewById(R.id.tvHaloMailNotificationDetailTitle)).getText().toString());
        detail.findViewById(R.id.btnHaloMailNotificationDetailAction).performClick();
        assertFalse(detail.isShowing());
        assertEquals(HaloMailMessageActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        await("the read mark", () -> list.pendingIds.isEmpty());
        assertEquals(1, list.unreadCount);
        assertEquals(1, serverUnread());

        // Read-all brings the screen summary and the server count to 0.
        list.readAllButton.performClick();
        await("read all", () -> !list.markingAll);
        assertEquals(list.getString(R.string.halo_mail_notifications_unread_summary, 0), list.summaryText.getText().toString());
        assertEquals(0, serverUnread());
    }

    @Test
    public void pagesLoadOnScrollAndTheUnreadTabIsKept() throws Exception {
        // Twenty-five notices against a page of 20. Scrolling to the bottom of the scroll view's
        // child loads the last 5.
        for (int i = 0; i < 25; i++) {
            MailBackend.notify(EMAIL, "Notice " + i, "", "OPEN_HOME", new JSONObject());
        }
        HaloMailNotificationsActivity list = open();
        assertEquals(20, list.listContainer.getChildCount());
        list.scrollView.scrollTo(0, list.scrollView.getChildAt(0).getHeight());
        await("the next page", () -> list.listContainer.getChildCount() == 25);

        // Reading one notice leaves 24 unread. The unread tab then loads only its first page of
        // 20.
        row(list, 0).performClick();
        await("the read mark", () -> list.pendingIds.isEmpty());
        list.filterUnreadButton.performClick();
        await("the unread tab", () -> !list.loading);
        assertEquals(20, list.listContainer.getChildCount());
        assertEquals(24, list.unreadCount);

        // A second screen opens with the unread tab still chosen, which shows the choice outlives
        // the first screen.
        HaloMailNotificationsActivity again = open();
        assertTrue(again.unreadOnly);
        assertEquals(20, again.listContainer.getChildCount());
    }

    @Test
    public void aFailedRefreshKeepsPagingAndALateReplyKeepsTheLoad() {
        for (int i = 0; i < 25; i++) {
            MailBackend.notify(EMAIL, "Notice " + i, "", "OPEN_HOME", new JSONObject());
        }
        HaloMailNotificationsActivity list = open();
        // Saves the paging position before the refresh so the test can check that it survives a
        // failure.
        int offset = list.offset;
        String cursor = list.cursor;
        list.onRefresh();
        // The first page's reply, arriving late, leaves the refresh running.
        list.handleLoadResult(true, list.requestId - 1, false, null, null);
        assertTrue(list.loading);

        // The current refresh fails, and offset, cursor and hasMore keep their values from before
        // the refresh. The footer stays hidden.
        list.handleLoadResult(true, list.requestId, false, null, "Network error");
        assertEquals(offset, list.offset);
        assertEquals(cursor, list.cursor);
        assertTrue(list.hasMore);
        assertEquals(View.GONE, list.footerText.getVisibility());
    }

    @Test
    public void actionsOpenTheirScreens() throws Exception {
        AliasEntry alias = call(cb -> MailApi.getInstance().createRandomAliasWithOptions(main, null, 0, null, cb));
        MailBackend.deliver(alias.email, "Shop", "news@shop.example", "Order 3");
        MailBackend.notify(EMAIL, "Check your inbox", "", "OPEN_INBOX", new JSONObject());
        MailBackend.notify(EMAIL, "Read the news", "", "OPEN_EXTERNAL_URL",
                new JSONObject().put("url", "https://news.example/post"));
        HaloMailNotificationsActivity list = open();

        // Newest first, the rows are the URL notice, the inbox notice and the delivered mail. Row
        // 0 is checked by its intent action, and the others by the class they start.
        String[] expected = {Intent.ACTION_VIEW, HaloMailActivity.class.getName(), HaloMailMessageActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            ((ViewGroup) row(list, i).getChildAt(2)).getChildAt(0).performClick();
            Intent started = shadowOf(list).getNextStartedActivity();
            assertEquals(expected[i], i == 0 ? started.getAction() : started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("https://news.example/post", started.getDataString());
            } else if (i == 1) {
                assertEquals("inbox", started.getStringExtra(HaloMailActivity.EXTRA_TARGET));
            } else {
                assertEquals("Order 3", started.getStringExtra(HaloMailMessageActivity.EXTRA_SUBJECT));
                assertEquals(alias.email, started.getStringExtra(HaloMailMessageActivity.EXTRA_ALIAS));
            }
        }
        // Each action also marks its notification read, so all three clicks bring the server's
        // unread count to 0.
        await("the read marks", () -> list.pendingIds.isEmpty());
        assertEquals(0, serverUnread());
    }
}
