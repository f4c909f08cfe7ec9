// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead.NativeAd).
package com.google.android.gms.ads.nativead;

/** A loaded native ad with no assets. */
public class NativeAd {
    /** Releases the ad; it holds nothing in the stand-in. */
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
