// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): no SDK, no network, nothing shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry point of the stand-in. Every callback is posted to the main looper, as the SDK does.
 * The public static switches are the stand-in's own: a test sets them to choose what it reports.
 */
public class MobileAds {
    /** Stand-in switch: true = every load is filled, false = every load fails with "3:No fill". */
    public static volatile boolean fill = true;
    /** Stand-in switch: true = every show also reports one click before the close. */
    public static volatile boolean clickOnShow = false;
    /** Stand-in switch: true = every show fails ("0:Internal error") instead of showing. */
    public static volatile boolean failShow = false;
    /** Stand-in switch: the mediation adapter a filled ad reports (null = served by AdMob itself). */
    public static volatile String mediationAdapter = "com.google.ads.mediation.vungle.VungleMediationAdapter";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    /** Reports completion on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Test hook: the switches back to a filled, showing SDK. */
    public static void resetTestState() {
        fill = true;
        clickOnShow = false;
        failShow = false;
        mediationAdapter = "com.google.ads.mediation.vungle.VungleMediationAdapter";
    }

    /** Runs the task on the main looper. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The error every unfilled load reports. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill");
    }

    /** The response info of a filled ad. */
    public static ResponseInfo response() {
        return new ResponseInfo(mediationAdapter);
    }

    /**
     * Plays a full-screen show through the ad's callback: shown and impression, a click if the
     * switch is on, the reward if any, then the close in a later message. A second show of the
     * same ad fails, as in the SDK.
     */
    public static void showFullScreen(FullScreenContentCallback callback, boolean alreadyShown, Runnable reward) {
        post(() -> {
            if (callback == null) {
                return;
            }
            if (failShow) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, "Internal error"));
                return;
            }
            if (alreadyShown) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (clickOnShow) {
                callback.onAdClicked();
            }
            if (reward != null) {
                reward.run();
            }
            post(callback::onAdDismissedFullScreenContent);
        });
    }
}
