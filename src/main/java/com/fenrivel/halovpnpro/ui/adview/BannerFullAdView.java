package com.fenrivel.halovpnpro.ui.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Full-screen host for a banner ad on FullScreenActivity.
 */
public class BannerFullAdView extends FrameLayout {
    public BannerFullAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
