package app.ads;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.mediation.LevelPlay;

import org.greenrobot.eventbus.EventBus;

import ads.AdMobManager;
import ads.levelplay.IronSourceAdManager;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.theme.ActivityStack;
import extra.ExtraAdManager;
import unity.UnityManager;

/**
 * Test side of the ads: the ad state of a new process, and dropping what a test leaves behind
 * (screens are never destroyed under the test runner, so they are taken off the event bus).
 */
public final class AdTestState {
    private AdTestState() {
    }

    /**
     * Before a test: ad managers, ad config, session, screen stack and SDKs as in a new process,
     * with the config synced into the platforms as the app's start does.
     */
    public static void freshAds() {
        dropAds();
        AdManager.getInstance().syncAdConfigs();
    }

    /** After a test: the ad state, the paid state and the billing stand-in's purchases dropped. */
    public static void reset() {
        dropAds();
        ServerManager.instance = null;
        BillingClientLifecycle.instance = null;
        BillingClient.resetTestState();
    }

    private static void dropAds() {
        // Screens left by earlier tests are never destroyed: they stop hearing the app's events.
        if (ActivityStack.instance != null) {
            for (Activity activity : ActivityStack.instance.activities) {
                if (EventBus.getDefault().isRegistered(activity)) {
                    EventBus.getDefault().unregister(activity);
                }
            }
        }
        AdManager.instance = null;
        AdMobManager.instance = null;
        IronSourceAdManager.instance = null;
        UnityManager.instance = null;
        ExtraAdManager.instance = null;
        AdConfig.instance = null;
        SessionState.instance = null;
        ActivityStack.instance = null;
        MobileAds.resetTestState();
        LevelPlay.resetTestState();
        SwanApplication.mockMode = false;
    }

    /** The first normal-list slot of this type on a platform. */
    public static AdItem slot(AdManagerBase manager, int adType) {
        for (AdItem item : manager.ads) {
            if (item.adType == adType) {
                return item;
            }
        }
        throw new AssertionError("no slot of type " + adType);
    }

    /** A config entry, as the remote config gives one. */
    public static AdItem unit(int adType, String unitId, int priority) {
        AdItem item = new AdItem();
        item.adType = adType;
        item.unitId = unitId;
        item.name = unitId;
        item.priority = priority;
        return item;
    }
}
