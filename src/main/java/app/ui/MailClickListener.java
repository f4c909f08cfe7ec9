/*
 * Turns a view click into a call to the activity's static checkAlias, passing the list,
 * mailbox-selection callback, text view and runnable captured at construction together with the
 * clicked view. The fields are final, so each click on this listener passes the same captured
 * references.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.fenrivel.halovpnpro.ui.HaloMailActivity;

import java.util.List;

public final class MailClickListener implements View.OnClickListener {
    public final HaloMailActivity.MailboxSelection callback;
    public final HaloMailActivity activity;
    public final List list;
    public final Runnable runnable;
    public final TextView textView;

    public MailClickListener(HaloMailActivity haloMailActivity, List list, HaloMailActivity.MailboxSelection mailboxSelection, TextView textView, Runnable runnable) {
        this.activity = haloMailActivity;
        this.list = list;
        this.callback = mailboxSelection;
        this.textView = textView;
        this.runnable = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HaloMailActivity.checkAlias(this.activity, this.list, this.callback, this.textView, this.runnable, view);
    }
}
