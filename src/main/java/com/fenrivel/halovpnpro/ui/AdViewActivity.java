package com.fenrivel.halovpnpro.ui;

import android.content.Context;

import com.fenrivel.halovpnpro.base.BaseActivity;

public class AdViewActivity extends BaseActivity {

    /**
     * Has no body, so calling it starts nothing.
     */
    public static void launch(Context context) {
    }
}
