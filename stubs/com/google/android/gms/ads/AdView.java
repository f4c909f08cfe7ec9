// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView): an empty banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that shows nothing; its load reports to the listener set on it. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports loaded (and an impression when the view is on screen) or "3:No fill". */
    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (!MobileAds.fill) {
                listener.onAdFailedToLoad(MobileAds.noFill());
                return;
            }
            listener.onAdLoaded();
            if (isAttachedToWindow()) {
                listener.onAdImpression();
            }
        });
    }

    /** Stops reporting: a load still pending tells no listener. */
    public void destroy() {
        adListener = null;
    }
}
