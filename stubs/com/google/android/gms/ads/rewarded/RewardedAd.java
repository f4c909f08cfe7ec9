// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardedAd).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/** A loaded rewarded ad; showing it earns one reward, reports to its callback, shows nothing. */
public class RewardedAd {
    private final ResponseInfo responseInfo = MobileAds.response();
    private FullScreenContentCallback callback;
    private boolean shown;

    /** Filled: onAdLoaded with a new ad; else "3:No fill". */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        MobileAds.post(() -> {
            if (MobileAds.fill) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(MobileAds.noFill());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        Runnable reward = rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(new RewardItem() {
            @Override
            public int getAmount() {
                // Fixed amount 1 and type "reward" here; the SDK reports the reward set for the ad
                // unit.
                return 1;
            }

            @Override
            public String getType() {
                return "reward";
            }
        });
        MobileAds.showFullScreen(callback, shown, reward);
        shown = true;
    }
}
