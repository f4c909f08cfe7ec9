package app.ads;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ads.AdItem;

/**
 * Every callback is a no-op by default, so subclasses override only the events they need.
 */
public abstract class AdCallbacks
{
  public void onFinished()
  {
  }

  public void onAdShown(AdItem adItem)
  {
  }

  public void onAdClicked(AdItem adItem)
  {
  }

  public void onAdFailed(AdItem adItem)
  {
  }

  public void onRewarded()
  {
  }

  public void onDismissed()
  {
  }

  public void onLoadFailed()
  {
  }

  public void onAppOpenAdLoaded(AppOpenAd ad)
  {
  }

  public void onShowFailed()
  {
  }

  public void onInterstitialAdLoaded(InterstitialAd ad)
  {
  }

  public void onNativeAdLoaded(NativeAd ad)
  {
  }

  public void onRewardedAdLoaded(RewardedAd ad)
  {
  }
}
