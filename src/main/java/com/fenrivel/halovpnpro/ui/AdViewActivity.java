/*
 * Holds only a static launcher, which starts AdViewListActivity rather than this class; the
 * settings version tap calls it in test mode.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;

import com.fenrivel.halovpnpro.base.BaseActivity;

public class AdViewActivity extends BaseActivity {

    /**
     * Opens the ad test list (AdViewListActivity).
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, AdViewListActivity.class));
    }
}
