/*
 * Forwards two actions to the activity's alias-creation dialog: mode 0 with no text, or mode 1
 * with the given string.
 */
package app.ui;

import com.fenrivel.halovpnpro.ui.HaloMailActivity;

public final class MailActionHandler {
    public final HaloMailActivity activity;

    public MailActionHandler(HaloMailActivity haloMailActivity) {
        this.activity = haloMailActivity;
    }

    public void onDefaultAction() {
        activity.showAliasCreateDialog(0, null);
    }

    public void onTextAction(String str) {
        activity.showAliasCreateDialog(1, str);
    }
}
