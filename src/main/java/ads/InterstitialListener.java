/*
 * Handles the load result of one interstitial ad, stores it in a shared AdRecord and tracks its
 * full-screen and paid-revenue events. On load it tags the mediation network from the adapter
 * class name, sets status 2, notifies both optional callbacks and installs a paid-event listener
 * and a full-screen callback. A load failure sets status 3 and notifies the callbacks through
 * onAdClicked. Dismissal or show failure sets status 5, clears the record's interstitial and
 * callback, resets the adShowing flag and starts a cooldown. Paid events convert micro-units into
 * a currency amount on the record before analytics logs it.
 */
package ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.fenrivel.halovpnpro.SwanApplication;

import app.ads.AdCallbacks;
import org.greenrobot.eventbus.EventBus;
import app.core.AdRecorder;
import app.event.IntValue;
import app.logging.Logger;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.VpnAnalytics;

public class InterstitialListener extends InterstitialAdLoadCallback {

    /**
     * Listener-level callback, notified before the record's callback and never cleared by this
     * class.
     */
    public AdCallbacks callback;
    public AdRecord ad;

    public InterstitialListener(AdRecord ad) {
        super();
        this.ad = ad;
    }

    public void setCallback(AdCallbacks callback) {
        this.callback = callback;
    }

    /**
     * 广告关闭后记录冷却时间
     */
    public static void scheduleCooldown(InterstitialListener a) {
        // Throws NullPointerException if a is null; it is the only way for code outside this class
        // to reach the private startCooldown.
        a.startCooldown();
    }

    /**
     * Stamps the current time into SessionState.lastCheckTime and posts an IntValue of 30 on the
     * default EventBus; it runs after both dismissal and show failure.
     */
    private void startCooldown() {
        Logger.log(InterstitialListener.class.getSimpleName(), "广告关闭，记录冷却时间");
        SessionState.getInstance().lastCheckTime.set(System.currentTimeMillis());
        EventBus.getDefault().post(new IntValue(30));
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        Logger.log("AdFullListenerEx", "onAdLoaded " + ad.toString());
        // The full response info is logged only when the application reports test mode.
        if (SwanApplication.getInstance().isTestMode()) {
            Logger.log("AdFullListenerEx", "onAdLoaded " + interstitialAd.getResponseInfo().toString());
        }
        String adp = interstitialAd.getResponseInfo().getMediationAdapterClassName();
        // A null adapter name becomes empty, so every contains check below fails and the network
        // stays admob.
        if (adp == null) {
            adp = "";
        }
        String adpid = "admob";
        // The first match wins, so order matters: a name containing both facebook and meta is
        // tagged facebook, and a name matching none keeps admob.
        if (adp.contains("vungle")) {
            adpid = "vungle";
        } else if (adp.contains("liftoff")) {
            adpid = "liftoff";
        } else if (adp.contains("adcolony")) {
            adpid = "adcolony";
        } else if (adp.contains("applovin")) {
            adpid = "applovin";
        } else if (adp.contains("chartboost")) {
            adpid = "chartboost";
        } else if (adp.contains("ironsource")) {
            adpid = "ironsource";
        } else if (adp.contains("facebook")) {
            adpid = "facebook";
        } else if (adp.contains("meta")) {
            adpid = "meta";
        } else if (adp.contains("unity")) {
            adpid = "unity";
        } else if (adp.contains("inmobi")) {
            adpid = "inmobi";
        }
        ad.network = adpid;


        // Storing the ad with status 2 marks the record as ready.
        ad.interstitial = interstitialAd;
        ad.status = 2;
        // loadTime holds the load time in epoch milliseconds.
        ad.loadTime = System.currentTimeMillis();
        // Load success reaches both callbacks through onAdImpression, the listener's own first.
        if (callback != null) {
            callback.onAdImpression();
        }
        if (ad.callback != null) {
            ad.callback.onAdImpression();
        }

        // Only the listener-level callback receives the loaded ad object itself.
        if (callback != null) {
            callback.onInterstitialAdLoaded(interstitialAd);
        }

        VpnAnalytics.logAdLoadSuccess(ad);

        // Each paid event overwrites the record's value, currency and precision with the latest
        // one before analytics logs it.
        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // Micros become currency units, e.g. 1500000 micros gives 1.5; multiplying by 1.0
                // first makes the division floating-point.
                ad.adValue = adValue.getValueMicros() * 1.0 / 1e6;
                ad.currencyCode = adValue.getCurrencyCode();
                ad.precisionType = adValue.getPrecisionType();
                Logger.log("AdFullListenerEx", "setOnPaidEventListener: " + ad.toString() + " adValue:"
                        + adValue.getCurrencyCode() + "-" + adValue.getValueMicros());

                VpnAnalytics.logAdShowPaid(ad);
            }

        });

        // These callbacks read callback and ad.callback when each event fires, so a setCallback
        // made after load still changes who hears about the show.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log("AdFullListenerEx", "onAdClicked " + ad.toString());
                // Clicks are counted by AdRecorder and logged to analytics, but no callback is
                // told.
                AdRecorder.recordAdClick();

                VpnAnalytics.logAdClick(ad);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Logger.log("AdFullListenerEx", "onAdDismissedFullScreenContent " + ad.toString());
                // Both callbacks hear of the dismissal before ad.callback is nulled below;
                // reversing the order would skip the record's callback.
                if (callback != null) {
                    callback.onAdPreloaded(ad);
                }
                if (ad.callback != null) {
                    ad.callback.onAdPreloaded(ad);
                }

                // After notification the record is reset: adShowing cleared, showCount raised,
                // status 5, and interstitial nulled so the record no longer holds the used ad.
                ServerManager.getInstance().getStats().adShowing.set(false);
                ++ad.showCount;
                ad.status = 5;
                ad.callback = null;
                ad.interstitial = null;

                // 广告关闭，记录冷却时间
                startCooldown();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Logger.log("AdFullListenerEx", "onAdFailedToShowFullScreenContent " + ad.toString() + " adError" + adError.getMessage());
                ad.adError = adError;
                ++ad.showCount;
                ad.status = 5;
                ad.interstitial = null;
                // Analytics gets the code and message joined by a colon, e.g. code 3 with message
                // No fill gives 3:No fill.
                String err = adError.getCode() + ":" + adError.getMessage();
                VpnAnalytics.logAdShowFail(ad, err);
                if (callback != null) {
                    callback.onAdShown(ad);
                }
                if (ad.callback != null) {
                    ad.callback.onAdShown(ad);
                }
                // ad.callback is cleared only after it has been told of the show failure through
                // onAdShown.
                ad.callback = null;
                ServerManager.getInstance().getStats().adShowing.set(false);
                startCooldown();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // Impressions are only logged here; the analytics show event is sent from
                // onAdShowedFullScreenContent.
                Logger.log("AdFullListenerEx", "onAdImpression " + ad.toString());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Logger.log("AdFullListenerEx", "onAdShowedFullScreenContent " + ad.toString());
                // The start of display reaches both callbacks through onAdClosed and is then
                // logged to analytics as a show.
                if (callback != null) {
                    callback.onAdClosed();
                }
                if (ad.callback != null) {
                    ad.callback.onAdClosed();
                }

                VpnAnalytics.logAdShow(ad);
            }
        });

    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Here a load failure stores loadError and notifies both callbacks. The in-progress flag
        // is left as it is. failTime starts the failRetryGap wait of loadAd.
        ad.status = 3;
        ad.failTime = System.currentTimeMillis();
        String err = loadAdError.getCode() + ":" + loadAdError.getMessage();
        ad.errorText = err;
        ad.loadError = loadAdError;
        // Failure reaches the callbacks through onAdClicked, receiving the record, the listener's
        // own first.
        if (callback != null) {
            callback.onAdClicked(ad);
        }
        if (ad.callback != null) {
            ad.callback.onAdClicked(ad);
        }
        VpnAnalytics.logAdLoadFail(ad, err);
        Logger.log("AdFullListenerEx", loadAdError.getMessage() + " " + ad.toString());
    }
}
