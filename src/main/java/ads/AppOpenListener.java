/*
 * Handles the load result of one app-open ad, writes it into a shared AdRecord and then follows
 * its full-screen lifecycle. On load it tags the mediation network, stores the ad, sets status 2
 * and installs a full-screen callback, while a load failure sets status 3 instead. Load success,
 * display, dismissal and show failure each notify up to two optional callbacks, the listener's own
 * first and then the one held on the record. Dismissal or show failure sets status 5, clears the
 * record's ad and callback, resets the adShowing flag and starts a cooldown.
 */
package ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.fenrivel.halovpnpro.SwanApplication;

import app.ads.AdCallbacks;
import org.greenrobot.eventbus.EventBus;
import app.core.AdRecorder;
import app.event.IntValue;
import app.logging.Logger;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.VpnAnalytics;

public class AppOpenListener extends AppOpenAd.AppOpenAdLoadCallback {

    public AdRecord ad;
    /**
     * Optional listener-level callback; it is notified before the record's callback and, unlike
     * ad.callback, is never cleared here.
     */
    public AdCallbacks callback;

    public AppOpenListener(AdRecord ad) {
        super();
        this.ad = ad;
    }

    @Override
    public void onAdLoaded(AppOpenAd appOpenAd) {
        Logger.log("AdmobAppOpenListener", "onAdLoaded " + ad.toString());
        // The full response info is logged only when the app runs in test-device mode.
        if (SwanApplication.testDeviceMode) {
            Logger.log("AdmobAppOpenListener", "onAdLoaded " + appOpenAd.getResponseInfo().toString());
        }
        String adp = appOpenAd.getResponseInfo().getMediationAdapterClassName();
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


        ad.appOpen = appOpenAd;
        // loadTime holds the load time in epoch milliseconds.
        ad.status = 2;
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
            callback.onAppOpenAdLoaded(appOpenAd);
        }

        VpnAnalytics.logAdLoadSuccess(ad);

        // The callbacks below read callback and ad.callback when each event fires, so a
        // setCallback made after load still changes who hears about the show.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log("AdmobAppOpenListener", "onAdClicked " + ad.toString());
                AdRecorder.recordAdClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Logger.log("AdmobAppOpenListener", "onAdDismissedFullScreenContent " + ad.toString());
                // Both callbacks hear of the dismissal before ad.callback is nulled below;
                // reversing the order would skip the record's callback.
                if (callback != null) {
                    callback.onAdPreloaded(ad);
                }
                if (ad.callback != null) {
                    ad.callback.onAdPreloaded(ad);
                }

                // After notification the record is reset: adShowing cleared, showCount raised,
                // status 5, and appOpen nulled so the record no longer holds the used ad.
                ServerManager.getInstance().getStats().adShowing.set(false);
                ++ad.showCount;
                ad.status = 5;
                ad.callback = null;
                ad.appOpen = null;

                // 广告关闭，记录冷却时间
                startCooldown();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Logger.log("AdmobAppOpenListener", "onAdFailedToShowFullScreenContent " + ad.toString() + " adError" + adError.getMessage());
                ad.adError = adError;
                ++ad.showCount;
                ad.status = 5;
                ad.appOpen = null;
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
                Logger.log("AdmobAppOpenListener", "onAdImpression " + ad.toString());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Logger.log("AdmobAppOpenListener", "onAdShowedFullScreenContent " + ad.toString());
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

    /**
     * 广告关闭后记录冷却时间
     */
    public static void scheduleCooldown(AppOpenListener a) {
        // Throws NullPointerException if a is null.
        a.startCooldown();
    }

    /**
     * Stamps the current time into SessionState.lastCheckTime and posts an IntValue of 30 on the
     * default EventBus; it runs after both dismissal and show failure.
     */
    public final void startCooldown() {
        Logger.log(AppOpenListener.class.getSimpleName(), "广告关闭，记录冷却时间");
        SessionState.getInstance().lastCheckTime.set(System.currentTimeMillis());
        EventBus.getDefault().post(new IntValue(30));
    }

    public void setCallback(AdCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // A load failure updates only status, failure time, loadError, error text, analytics and
        // the log. Neither callback is told.
        ad.status = 3;
        // Unlike the banner listener, errorText here holds the same code:message text that
        // analytics receives.
        ad.loadError = loadAdError;
        ad.failTime = System.currentTimeMillis();
        String err = loadAdError.getCode() + ":" + loadAdError.getMessage();
        ad.errorText = err;
        VpnAnalytics.logAdLoadFail(ad, err);
        Logger.log("AdmobAppOpenListener", loadAdError.getMessage() + " " + ad.toString());
    }
}
