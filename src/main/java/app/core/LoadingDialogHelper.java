/*
 * Wraps one LoadingDialog that is created on show and dropped on dismiss, logging any exception
 * from showing or dismissing instead of throwing it.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;

import com.fenrivel.halovpnpro.views.LoadingDialog;

import app.logging.Logger;

public class LoadingDialogHelper {

    public LoadingDialog dialog;
    public Context context;

    public LoadingDialogHelper(Context context) {
        this.dialog = null;
        this.context = context;
    }

    /**
     * Ignored until show has created the dialog.
     */
    public void setMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void show() {
        if (dialog == null) {
            dialog = new LoadingDialog(context);
        }
        try {
            dialog.show();
        } catch (Exception ec) {
            Logger.error(ec.toString());
        }
    }

    public void dismiss() {
        try {
            Dialog current = dialog;
            if (current != null) {
                current.dismiss();
                // Clearing the field makes the next show build a fresh dialog; if dismiss throws,
                // the old dialog stays here.
                dialog = null;
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }
}
