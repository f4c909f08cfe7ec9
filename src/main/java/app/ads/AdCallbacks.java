package app.ads;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ads.AdItem;

/**
 * Every callback is a no-op by default, so subclasses override only the events they need.
 * One event, one method: loaded onAdImpression(), shown onAdClosed(), clicked onAdOpened(),
 * closed onAdPreloaded(ad), show failed onAdShown(ad), load failed onAdClicked(ad).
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

  /** The ad loaded (filled). */
  public void onAdImpression()
  {
  }

  /** A loaded ad reported to the listener that loaded it. */
  public void onAdExpired()
  {
  }

  /** The ad is on screen. */
  public void onAdClosed()
  {
  }

  /** The ad was clicked. */
  public void onAdOpened()
  {
  }

  /** The ad was closed by the user; what waited for it goes on. */
  public void onAdPreloaded(AdItem adItem)
  {
  }
}
