/*
 * Tests the aliases list and the alias detail. The list is opened with a write flag after the
 * aliases are created through the API, and it is ready once loading turns false. Rows are read
 * from listContainer and the counts from summaryText. The detail opens from a row for a result;
 * passing that result back with receiveResult makes the list reload and set its own RESULT_OK.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.mail.AliasEntry;
import app.mail.MailApi;

/** The aliases list (every page, search, copy, force delete) and the alias detail. */
@RunWith(RobolectricTestRunner.class)
public class HaloMailAliasesActivityTest extends HaloMailBaseTest {

    private AliasEntry newAlias() {
        return call(cb -> MailApi.getInstance().createRandomAliasWithOptions(main, null, 0, null, cb));
    }

    private List<AliasEntry> serverAliases() {
        return call(cb -> MailApi.getInstance().getAllAliases(main, cb));
    }

    /**
     * canWrite is passed into the intent; false opens the list and its detail in read-only mode.
     */
    private HaloMailAliasesActivity openList(boolean canWrite) {
        HaloMailAliasesActivity list = (HaloMailAliasesActivity) AppHost.start(
                HaloMailAliasesActivity.newIntent(main, canWrite, null));
        await("the aliases", () -> !list.loading);
        return list;
    }

    @Test
    public void listsEveryPageSearchesAndCopies() {
        AliasEntry first = newAlias();
        // Twenty-two aliases in all, each expected as a row, with both summary counts at 22.
        for (int i = 0; i < 21; i++) {
            newAlias();
        }
        HaloMailAliasesActivity list = openList(true);
        assertEquals(22, list.listContainer.getChildCount());
        assertEquals(list.getString(R.string.halo_mail_all_aliases_summary_format, 22, 22),
                list.summaryText.getText().toString());

        // The search is uppercased so that matching must ignore case. Only the first alias
        // matches.
        list.searchInput.setText(first.email.toUpperCase());
        assertEquals(1, list.listContainer.getChildCount());
        list.listContainer.getChildAt(0).findViewById(R.id.btnAliasCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first.email, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void softDeletedAliasIsDeletedForGood() {
        AliasEntry kept = newAlias();
        AliasEntry deleted = newAlias();
        // The false argument gives a soft delete, and the server reports success with true. The
        // summary's two counts then become 2 and 1.
        Boolean softDeleted = call(cb -> MailApi.getInstance().deleteAlias(main, deleted.id, false, cb));
        assertTrue(softDeleted);
        HaloMailAliasesActivity list = openList(true);
        assertEquals(list.getString(R.string.halo_mail_all_aliases_summary_format, 2, 1),
                list.summaryText.getText().toString());

        list.searchInput.setText(deleted.email);
        // Clicking the soft-deleted row opens a confirm dialog. Its positive button deletes the
        // alias for good, so the local list and the server each keep only the other alias.
        list.listContainer.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnPositive).performClick();
        await("the delete", () -> list.aliases.size() == 1);

        List<AliasEntry> left = serverAliases();
        assertEquals(1, left.size());
        assertEquals(kept.id, left.get(0).id);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void detailTogglesRenamesAndDeletes() {
        AliasEntry alias = newAlias();
        HaloMailAliasesActivity list = openList(true);
        list.listContainer.getChildAt(0).performClick();
        Intent request = shadowOf(list).getNextStartedActivity();
        HaloMailAliasDetailActivity detail = (HaloMailAliasDetailActivity) AppHost.start(request);
        assertEquals(alias.email, detail.emailText.getText().toString());

        // Turning the alias off should show the off status on the screen and turn off enabled on
        // the server.
        detail.toggleButton.performClick();
        await("the toggle", () -> !detail.busy);
        assertEquals(detail.getString(R.string.halo_mail_alias_status_off), detail.statusText.getText().toString());
        assertFalse(serverAliases().get(0).enabled);

        detail.nameInput.setText("Newsletters");
        detail.saveButton.performClick();
        await("the save", () -> !detail.busy);
        assertEquals("Newsletters", serverAliases().get(0).name);

        // A delete from the detail is soft: the server still returns the alias, marked deleted.
        detail.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnPositive).performClick();
        await("the delete", detail::isFinishing);
        assertTrue(serverAliases().get(0).deleted);

        // Passes the detail's result code and intent to the list. The list then reloads, shows the
        // alias as deleted, and sets RESULT_OK itself.
        shadowOf(list).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        await("the reload", () -> !list.loading && list.aliases.get(0).deleted);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void readOnlyDetailChangesNothing() {
        newAlias();
        HaloMailAliasesActivity list = openList(false);
        list.listContainer.getChildAt(0).performClick();
        HaloMailAliasDetailActivity detail = (HaloMailAliasDetailActivity) AppHost.start(
                shadowOf(list).getNextStartedActivity());
        assertEquals(View.VISIBLE, detail.readOnlyText.getVisibility());
        // In read-only mode, toggle and delete each show the read-only text as a toast, and the
        // server alias stays enabled and not deleted.
        detail.toggleButton.performClick();
        detail.deleteButton.performClick();
        assertEquals(detail.readOnlyText.getText().toString(), ShadowToast.getTextOfLatestToast());
        AliasEntry onServer = serverAliases().get(0);
        assertTrue(onServer.enabled);
        assertFalse(onServer.deleted);
    }
}
