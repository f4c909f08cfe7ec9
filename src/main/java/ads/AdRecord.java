/*
 * Extends AdItem with one public slot per ad format plus the latest load and show errors, so each
 * listener can write whichever loaded ad or failure it receives into one shared record.
 */
package ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ads.AdItem;

// ==================== 广告记录 ====================

public class AdRecord extends AdItem {

    public AdView banner;
    public InterstitialAd interstitial;
    public AppOpenAd appOpen;
    public NativeAd nativeAd;
    public RewardedAd rewarded;
    public LoadAdError loadError;
    public AdError adError;

}
