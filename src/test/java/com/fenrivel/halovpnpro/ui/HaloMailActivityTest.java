/*
 * Tests the mail home screen under Robolectric against the server that the base class starts
 * before each test. Each test first sets up server state through MailApi calls or MailBackend,
 * then clicks real views and checks the activity's fields and the intents it starts. Because the
 * app answers on its own threads, readiness is found by polling with await: the home is ready once
 * its snapshot is set, and a dialog is ready once its create button enables or it closes. Alias
 * results are read back from the server with getAllAliases, so each check covers the request that
 * was sent as well as the screen.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.widget.DawnToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.mail.AliasEntry;
import app.mail.MailApi;
import app.mail.Mailbox;
import server.AccountBackend;
import server.MailBackend;

/** The mail home: its summary from the server, its rows, alias creation, and the plan's write gate. */
@RunWith(RobolectricTestRunner.class)
public class HaloMailActivityTest extends HaloMailBaseTest {

    /**
     * Starts the home directly rather than through settings. The snapshot becoming non-null is the
     * sign that the summary load has finished; asserting on counts before then would race the
     * network threads.
     */
    private HaloMailActivity openHome() {
        HaloMailActivity home = (HaloMailActivity) AppHost.start(new Intent(main, HaloMailActivity.class));
        await("the home", () -> home.snapshot != null);
        return home;
    }

    /**
     * Reads every alias back from the server through the same API the app uses. The call fails the
     * test if the server returns an error.
     */
    private List<AliasEntry> serverAliases() {
        return call(cb -> MailApi.getInstance().getAllAliases(main, cb));
    }

    @Test
    public void settingsOpensHomeWithServerCountsAndRecentMail() {
        // A random alias with a null mailbox and no options. One alias plus one delivered mail
        // should show on the home as 1 alias, 1 forward and 1 unread.
        AliasEntry alias = call(cb -> MailApi.getInstance().createRandomAliasWithOptions(main, null, 0, null, cb));
        MailBackend.deliver(alias.email, "Shop", "news@shop.example", "Your order shipped");

        // Launches the whole app, with 30 seconds allowed, and then goes settings, then about,
        // then the mail row. This covers the real path to the home rather than starting it
        // directly.
        Activity launched = AppHost.launch(30_000);
        launched.findViewById(R.id.btnSettings).performClick();
        Activity about = AppHost.follow(launched, 5_000);
        about.findViewById(R.id.layoutHaloMail).performClick();
        HaloMailActivity home = (HaloMailActivity) AppHost.follow(about, 5_000);
        await("the home", () -> home.snapshot != null);

        assertEquals(home.getString(R.string.halo_mail_title), ((DawnToolbar) home.toolbar).titleView.getText().toString());
        assertEquals("1", home.aliasCountText.getText().toString());
        assertEquals("1", home.forwardCountText.getText().toString());
        assertEquals(home.getString(R.string.halo_mail_home_unread_format, 1), home.unreadText.getText().toString());
        // No inbox was added here, so only one mailbox row is expected.
        assertEquals(1, home.mailboxList.getChildCount());
        View recent = home.recentList.getChildAt(0);
        assertEquals("Your order shipped",
                ((TextView) recent.findViewById(R.id.tvHaloMailRecentSubject)).getText().toString());

        // Opening the recent row should show the message screen with the subject and the alias
        // that received the mail.
        recent.performClick();
        Activity receipt = AppHost.follow(home, 5_000);
        assertTrue(receipt instanceof HaloMailMessageActivity);
        assertEquals("Your order shipped", ((TextView) receipt.findViewById(R.id.tvMailSubject)).getText().toString());
        assertEquals(alias.email, ((TextView) receipt.findViewById(R.id.tvMailAlias)).getText().toString());
        receipt.findViewById(R.id.btnOpenInbox).performClick();
        // The open-inbox button leaves the choice of mail app to the system, so the test checks
        // the selector's CATEGORY_APP_EMAIL rather than a component.
        assertTrue(shadowOf(receipt).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
    }

    @Test
    public void unreachableServerShowsTheErrorWithRetry() {
        // The server stops before the home starts, so the summary request fails and the snapshot
        // is never set. That is why the wait is on loading turning false.
        server.stop();
        HaloMailActivity home = (HaloMailActivity) AppHost.start(new Intent(main, HaloMailActivity.class));
        View retry = home.findViewById(R.id.btnHaloMailStateRetry);
        await("the error", () -> !home.loading);
        assertEquals(View.GONE, home.contentLayout.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(home.getString(R.string.halo_mail_state_error_title),
                ((TextView) home.findViewById(R.id.tvHaloMailStateTitle)).getText().toString());
    }

    @Test
    public void rowsOpenEveryMailScreen() {
        HaloMailActivity home = openHome();
        int[] rows = {R.id.rowHaloMailAliases, R.id.rowHaloMailNotifications, R.id.rowHaloMailAddInbox,
                R.id.rowHaloMailGuide, R.id.rowHaloMailSafeReading};
        Class<?>[] screens = {HaloMailAliasesActivity.class, HaloMailNotificationsActivity.class,
                HaloMailAddInboxActivity.class, HaloMailGuideActivity.class, HaloMailSafeReadingActivity.class};
        // rows and screens are parallel arrays, so each click must start exactly the class at the
        // same index. AppHost.start(next) also creates each screen, so a screen that fails on
        // create fails this test too.
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            AppHost.start(next);
        }
    }

    @Test
    public void targetOpensItsScreenOnceTheHomeIsLoaded() {
        // The target is started from the plain host activity. Once the home's snapshot is loaded,
        // this target must open the add-inbox screen.
        HaloMailActivity.startWithTarget(main, "real_email");
        HaloMailActivity home = (HaloMailActivity) AppHost.start(shadowOf(main).getNextStartedActivity());
        await("the home", () -> home.snapshot != null);
        assertEquals(HaloMailAddInboxActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customAliasGoesIntoTheChosenInbox() {
        Mailbox work = call(cb -> MailApi.getInstance().createMailboxWithLabel(main, "mia@work.example", "Work", cb));
        // The extra inbox is verified with the code the backend issued before the home opens, so
        // the home loads with two mailboxes.
        Mailbox verified = call(cb -> MailApi.getInstance().verifyMailbox(main, work.id,
                MailBackend.issuedCode("mia@work.example"), cb));
        assertTrue(verified.verified);
        HaloMailActivity home = openHome();

        home.findViewById(R.id.btnHaloMailCreateCustom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView create = dialog.findViewById(R.id.btnHaloMailAliasCreate);
        // The create button stays disabled until the dialog's alias options have loaded.
        await("the alias options", create::isEnabled);
        dialog.findViewById(R.id.tvHaloMailAliasMailbox).performClick();
        // Picks item 1 of the mailbox chooser. The next line checks that this item is the work
        // inbox and that it now shows in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("mia@work.example", ((TextView) dialog.findViewById(R.id.tvHaloMailAliasMailbox)).getText().toString());

        ((EditText) dialog.findViewById(R.id.etHaloMailAliasPrefix)).setText("mia.shop");
        create.performClick();
        // The dialog closing is taken as the sign that the server accepted the alias.
        await("the alias", () -> !dialog.isShowing());

        List<AliasEntry> aliases = serverAliases();
        assertEquals(1, aliases.size());
        assertEquals("mia.shop@alias.example", aliases.get(0).email);
        assertEquals(work.id, aliases.get(0).mailboxId);
        // After the create, the home reloads and its alias count goes from 0 to 1.
        await("the home reload", () -> "1".equals(home.aliasCountText.getText().toString()));
    }

    @Test
    public void emptyOrInvalidPrefixIsRefused() {
        HaloMailActivity home = openHome();
        home.findViewById(R.id.btnHaloMailCreateCustom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView create = dialog.findViewById(R.id.btnHaloMailAliasCreate);
        TextView error = dialog.findViewById(R.id.tvHaloMailAliasError);
        EditText prefix = dialog.findViewById(R.id.etHaloMailAliasPrefix);
        await("the alias options", create::isEnabled);

        // A blank prefix is refused on the screen with no request, which is why the error is
        // checked at once without waiting.
        prefix.setText(" ");
        create.performClick();
        assertEquals(home.getString(R.string.halo_mail_alias_prefix_required), error.getText().toString());

        // This prefix passes the screen's check but the server refuses it. The test waits for
        // create to enable again, expects the generic request-failed text, and expects the dialog
        // to stay open with no alias on the server.
        prefix.setText("two words!");
        create.performClick();
        await("the refusal", create::isEnabled);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(home.getString(R.string.halo_mail_error_request_failed), error.getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(serverAliases().isEmpty());
    }

    @Test
    public void homeIsReadOnlyOnceThePlanEndsAndCreatesAreRefused() {
        HaloMailActivity home = openHome();
        // With the Pro plan bought in setup, the read-only note is hidden and the next-step block
        // is shown.
        assertEquals(View.GONE, home.readonlyText.getVisibility());
        assertEquals(View.VISIBLE, home.nextStepTitle.getVisibility());
        assertEquals(View.VISIBLE, home.nextStepBody.getVisibility());

        // Play refunds the purchase: the account is FREE again.
        AccountBackend.endPurchase(AccountBackend.links().keySet().iterator().next());
        // Forces a reload so that the home reads the plan as ended.
        home.loadHome(false);
        await("the read-only home", () -> home.readonlyText.getVisibility() == View.VISIBLE);
        String readOnly = home.getString(R.string.halo_mail_readonly_message);
        // Once the home is read-only, the random-create button only shows the read-only message as
        // a toast. The server check that follows confirms no alias was made.
        home.findViewById(R.id.btnHaloMailCreateRandom).performClick();
        assertEquals(readOnly, ShadowToast.getTextOfLatestToast());
        assertTrue(serverAliases().isEmpty());
    }

    @Test
    public void randomAliasGoesToTheDefaultInbox() {
        HaloMailActivity home = openHome();
        home.findViewById(R.id.btnHaloMailCreateRandom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The random-alias dialog preselects the signed-in account's own address as the mailbox.
        assertEquals(EMAIL, ((TextView) dialog.findViewById(R.id.tvHaloMailAliasMailbox)).getText().toString());
        dialog.findViewById(R.id.btnHaloMailAliasCreate).performClick();
        await("the alias", () -> !dialog.isShowing());
        await("the home reload", () -> "1".equals(home.aliasCountText.getText().toString()));
        List<AliasEntry> aliases = serverAliases();
        assertEquals(EMAIL, aliases.get(0).mailboxEmail);
        // The random local part can't be predicted, so only the alias domain is checked.
        assertTrue(aliases.get(0).email.endsWith("@alias.example"));
    }
}
