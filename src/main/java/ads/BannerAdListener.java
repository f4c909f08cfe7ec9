/*
 * Mirrors the lifecycle of one banner ad onto an AdRecord through the AdListener events. Load
 * success sets status 2 and load failure sets status 3. Clicks, opens, impressions, loads and
 * failures are forwarded to the optional listener-level callback and then to the record's own
 * callback. Impressions raise showCount and are logged to analytics, and a close while status is 2
 * also clears the adShowing flag.
 */
package ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import app.ads.AdCallbacks;
import app.core.AdRecorder;
import app.logging.Logger;
import app.servers.ServerManager;
import app.util.VpnAnalytics;

/**
 * 自定义 AdListener
 */
public class BannerAdListener extends AdListener {

    /**
     * Optional listener-level callback, always notified before the record's callback and never
     * cleared by this class.
     */
    public AdCallbacks callback;
    public AdRecord ad;

    public BannerAdListener(AdRecord ad) {
        this.ad = ad;
    }

    public void setCallback(AdCallbacks callback) {
        this.callback = callback;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        Logger.log("MyAdListener", "onAdClicked " + ad.toString());
        // A click reaches both callbacks through onAdOpened, the same path as onAdOpened, and is
        // then counted by AdRecorder and logged to analytics.
        if (callback != null) {
            callback.onAdOpened();
        }
        if (ad.callback != null) {
            ad.callback.onAdOpened();
        }

        AdRecorder.recordAdClick();

        VpnAnalytics.logAdClick(ad);
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Logger.log("MyAdListener", "onAdClosed " + ad.toString());
        // The listener-level callback always hears the close; the record's callback, the adShowing
        // reset and the showCount increment happen only while status is 2, so a banner whose last
        // load failed (status 3) changes nothing on the record.
        if (callback != null) {
            callback.onAdPreloaded(ad);
        }
        if (ad.status == 2) {
            if (ad.callback != null) {
                ad.callback.onAdPreloaded(ad);
            }
            ServerManager.getInstance().getStats().adShowing.set(false);
        }
        if (ad.status == 2) {
            ++ad.showCount;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        Logger.log("MyAdListener", ad.unitId +  " onAdFailedToLoad" + adError.toString());
        ad.status = 3;
        // failTime is the failure time. errorText joins code and message with a space, e.g. "3 No
        // fill", while analytics gets "3:No fill".
        ad.failTime = System.currentTimeMillis();
        ad.errorText = adError.getCode() + " " + adError.getMessage();
        ad.loadError = adError;
        // Both callbacks hear of the load failure through onAdClicked, receiving the record.
        if (callback != null) {
            callback.onAdClicked(ad);
        }
        if (ad.callback != null) {
            ad.callback.onAdClicked(ad);
        }
        String err = adError.getCode() + ":" + adError.getMessage();
        VpnAnalytics.logAdLoadFail(ad, err);
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        Logger.log("MyAdListener", "onAdImpression " + ad.toString());
        // An impression reaches both callbacks through onAdClosed and raises showCount whatever
        // the status is.
        if (callback != null) {
            callback.onAdClosed();
        }
        if (ad.callback != null) {
            ad.callback.onAdClosed();
        }
        ad.showCount = ad.showCount + 1;

        VpnAnalytics.logAdShow(ad);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        Logger.log("MyAdListener", "onAdLoaded " + ad.toString());
        // Every call overwrites status and loadTime with the most recent load.
        ad.status = 2;
        ad.loadTime = System.currentTimeMillis();
        // Load success reaches both callbacks through onAdImpression.
        if (callback != null) {
            callback.onAdImpression();
        }
        if (ad.callback != null) {
            ad.callback.onAdImpression();
        }

        VpnAnalytics.logAdLoadSuccess(ad);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        Logger.log("MyAdListener", "onAdOpened");
        // Opening is only forwarded; no counter or analytics event changes.
        if (callback != null) {
            callback.onAdOpened();
        }
        if (ad.callback != null) {
            ad.callback.onAdOpened();
        }

    }
}
