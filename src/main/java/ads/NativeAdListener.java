/*
 * Extends the banner listener so a loaded native ad reaches the callback and is stored as
 * nativeAd, where loadAd and destroyNativeAds look for it.
 */
package ads;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdListener extends BannerAdListener implements NativeAd.OnNativeAdLoadedListener {
    public NativeAdListener(AdRecord ad) {
        super(ad);
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        if (null != callback) {
            callback.onNativeAdLoaded(nativeAd);
        }
        ad.nativeAd = nativeAd;
    }
}
