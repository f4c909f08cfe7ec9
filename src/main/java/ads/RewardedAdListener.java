/*
 * Handles the outcome of one rewarded ad request. On success it names the mediation network,
 * stores the ad and attaches full-screen callbacks. On failure it records the error and failTime.
 * It reports to two callbacks: the listener given when the request was built, and the record's
 * callback set by showAdInternal.
 */
package ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.fenrivel.halovpnpro.SwanApplication;

import app.ads.AdCallbacks;
import app.core.AdRecorder;
import app.servers.ServerManager;
import app.util.VpnAnalytics;

import app.logging.Logger;

/**
 * Records the rewarded ad on its AdRecord and sets the status fields that AdMobManager.loadAd
 * uses to decide on reloads.
 */
public class RewardedAdListener extends RewardedAdLoadCallback {
    public AdRecord adItem;
    public AdCallbacks listener;

    public RewardedAdListener(AdRecord adItem) {
        this.adItem = adItem;
    }

    public void setListener(AdCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        Logger.log("RewardListener", "onAdLoaded " + adItem.toString());
        if (SwanApplication.testDeviceMode) {
            Logger.log("RewardListener", "onAdLoaded " + rewardedAd.getResponseInfo().toString());
        }
        // The network comes from substring checks on the mediation adapter class name, run in a
        // fixed order where the first match wins. A null class name or no match gives "admob".
        String adapterClass = rewardedAd.getResponseInfo().getMediationAdapterClassName();
        if (null == adapterClass) adapterClass = "";
        String adapterName = "vungle";
        if (adapterClass.contains("vungle")) adapterName = "vungle";
        else if (adapterClass.contains("liftoff")) adapterName = "liftoff";
        else if (adapterClass.contains("adcolony")) adapterName = "adcolony";
        else if (adapterClass.contains("applovin")) adapterName = "applovin";
        else if (adapterClass.contains("chartboost")) adapterName = "chartboost";
        else if (adapterClass.contains("ironsource")) adapterName = "ironsource";
        else if (adapterClass.contains("facebook")) adapterName = "facebook";
        else if (adapterClass.contains("unity")) adapterName = "unity";
        else if (adapterClass.contains("inmobi")) adapterName = "inmobi";
        else adapterName = "admob";

        // network is the value getBestAdExcluding compares its exclusions against.
        adItem.network = adapterName;
        adItem.rewarded = rewardedAd;
        adItem.status = 2;
        // loadTime is the start of the gaps loadAd uses before it reloads a shown or unshown ad.
        adItem.loadTime = System.currentTimeMillis();
        // Both callbacks receive onAdImpression here, at load time, before any showing.
        if (null != listener) listener.onAdImpression();
        if (null != adItem.callback) adItem.callback.onAdImpression();

        if (null != listener) listener.onRewardedAdLoaded(rewardedAd);
        VpnAnalytics.logAdLoadSuccess(adItem);
        // The show callbacks are attached to this one loaded ad and update the same record.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log("RewardListener", "onAdClicked " + adItem.toString());
                AdRecorder.recordAdClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Logger.log("RewardListener", "onAdDismissedFullScreenContent " + adItem.toString());
                if (null != listener) listener.onAdPreloaded(adItem);
                if (null != adItem.callback) adItem.callback.onAdPreloaded(adItem);

                ServerManager.getInstance().getStats().adShowing.set(false);
                // After status 5, loadAd waits successRetryGap from loadTime before reloading.
                // Dropping rewarded makes showAdInternal skip this record.
                adItem.showCount++;
                adItem.status = 5;
                // The callback is used above before it is cleared, so it hears about this
                // dismissal and about no later ad.
                adItem.callback = null;
                adItem.rewarded = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Logger.log("RewardListener", "onAdFailedToShowFullScreenContent " + adItem.toString() + " adError" + adError.getMessage());
                // A failed show is handled like a finished one: it is counted, set to status 5 and
                // released, so showAdInternal no longer finds it.
                adItem.adError = adError;
                adItem.showCount++;
                adItem.status = 5;
                adItem.rewarded = null;
                String msg = adError.getCode() + ":" + adError.getMessage();
                VpnAnalytics.logAdShowFail(adItem, msg);
                if (null != listener) listener.onAdShown(adItem);
                if (null != adItem.callback) adItem.callback.onAdShown(adItem);
                adItem.callback = null;
                // adShowing is cleared last, after both callbacks have run.
                ServerManager.getInstance().getStats().adShowing.set(false);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.log("RewardListener", "onAdImpression " + adItem.toString());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Logger.log("RewardListener", "onAdShowedFullScreenContent " + adItem.toString());
                if (null != listener) listener.onAdClosed();
                if (null != adItem.callback) adItem.callback.onAdClosed();
                VpnAnalytics.logAdShow(adItem);
            }
        });
    }

    /**
     * failTime starts the failRetryGap wait that loadAd checks before it tries status 3 again.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        //加载失败
        adItem.status = 3;
        adItem.loadError = loadAdError;
        adItem.failTime = System.currentTimeMillis();
        // errorText and the analytics message share the code:message form, so code 3 with message
        // "No fill" gives "3:No fill".
        adItem.errorText = loadAdError.getCode() + ":" + loadAdError.getMessage();
        String msg = loadAdError.getCode() + ":" + loadAdError.getMessage();
        VpnAnalytics.logAdLoadFail(adItem, msg);
        Logger.log("RewardListener", loadAdError.getMessage() + " " + adItem.toString());
    }
}
