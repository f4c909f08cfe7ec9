package com.fenrivel.halovpnpro.ui.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Full-screen host for a native ad on FullScreenActivity.
 */
public class HaloNativeFullAdView extends FrameLayout {
    public HaloNativeFullAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
