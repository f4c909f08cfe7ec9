// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.rewarded.LevelPlayRewardedAd).
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/** One rewarded unit; reports to the listener set at the time of each event, shows nothing. */
public class LevelPlayRewardedAd {
    private final String adUnitId;
    private LevelPlayRewardedAdListener listener;
    private volatile boolean ready;

    public LevelPlayRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    /** Loaded when the SDK is initialised and the fill switch is on, else a load failure. */
    public void loadAd() {
        LevelPlay.post(() -> {
            LevelPlayRewardedAdListener l = listener;
            if (!LevelPlay.isInitialized()) {
                if (l != null) l.onAdLoadFailed(new LevelPlayAdError(510, "LevelPlay is not initialized"));
                return;
            }
            if (!LevelPlay.fill) {
                if (l != null) l.onAdLoadFailed(new LevelPlayAdError(509, "No fill"));
                return;
            }
            ready = true;
            if (l != null) l.onAdLoaded(info());
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    /** Displayed, rewarded (and a click if the switch is on), then closed in a later message. */
    public void showAd(Activity activity) {
        LevelPlay.post(() -> {
            LevelPlayRewardedAdListener l = listener;
            if (!ready) {
                if (l != null) l.onAdDisplayFailed(new LevelPlayAdError(1036, "Ad is not ready"), info());
                return;
            }
            ready = false;
            if (l != null) l.onAdDisplayed(info());
            LevelPlay.reportImpression(adUnitId, "REWARDED");
            if (LevelPlay.clickOnShow && l != null) l.onAdClicked(info());
            if (l != null) l.onAdRewarded(new LevelPlayReward("reward", 1), info());
            LevelPlay.post(() -> {
                if (listener != null) listener.onAdClosed(info());
            });
        });
    }

    private LevelPlayAdInfo info() {
        return new LevelPlayAdInfo(adUnitId, "REWARDED", LevelPlay.adNetwork);
    }
}
