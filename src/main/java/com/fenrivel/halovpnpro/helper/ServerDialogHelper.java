/*
 * Asks for confirmation before switching servers: the dialog names the target server, only the
 * positive button runs onConfirm, and cancel just closes the dialog.
 */
package com.fenrivel.halovpnpro.helper;

import android.app.Activity;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

/**
 * Asks before switching servers while connected; the switch itself runs only on confirm.
 */
public class ServerDialogHelper {

    public void connect(Activity activity, HaloServer server, Runnable onConfirm) {
        // A null server still shows the dialog, with an empty name in the message.
        String name = server != null ? server.getShowName() : "";
        CommonDialog.createNormal(activity)
                .setTitle(R.string.main_switch_server_title)
                .setMessage(activity.getString(R.string.main_switch_server_message, name))
                .setPositiveButton(R.string.main_switch_server_ok, onConfirm::run)
                .setNegativeButton(android.R.string.cancel)
                .show();
    }
}
