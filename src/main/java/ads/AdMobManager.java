/*
 * Keeps two copies of one ad list for the AdMob SDK: one for normal use and one for use while the
 * VPN is connected. It drives each copy through load, show and reload. onAdsUpdated builds allAds
 * from the given list or from built-in fallback items, then clones every entry into ads and
 * vpnAds. loadAd reads an item's status and timestamps to decide whether to send a request, and
 * listeners such as RewardedAdListener write status, loadTime and failTime back as results arrive.
 * getBestAdExcluding picks among loaded items, and showAdInternal shows a record's full-screen ad
 * on the activity held through setActivity.
 */
package ads;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.fenrivel.halovpnpro.SwanApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.ads.AdCallbacks;
import app.ads.AdManager;
import app.ads.AdManagerBase;
import app.event.AdLoadedEvent;
import app.event.InitEvent;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.util.ScreenUtils;
import app.util.VpnAnalytics;

import app.logging.Logger;
import app.ads.AdItem;

import org.greenrobot.eventbus.EventBus;

/**
 * adMob的广告管理
 */
public class AdMobManager extends AdManagerBase {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    public static AdMobManager instance;

    public AdMobManager() {
        // initAds passes this prefix to its status callback as the event source.
        logPrefix = "admob";
    }

    public static AdMobManager getInstance() {
        if (null == instance) instance = new AdMobManager();
        return instance;
    }

    @Override
    public AdItem getBestAd(int[] adTypeArray) {
        // An empty exclusion array filters out no network.
        return getBestAdExcluding(adTypeArray, new String[0]);
    }

    @Override
    public AdItem getBestAdExcluding(int[] adTypeArray, String[] adNameArray) {
        // In test-device mode, with auto-connect off and initState not yet 2, no ad is offered at
        // all.
        if (SwanApplication.testDeviceMode && !ServerManager.getInstance().autoConnectEnabled && initState.get() != 2)
            return null;
        // The VPN copy is used only when ServerManager reports a connection and AdManager's
        // vpnConnected flag is also set. Otherwise the normal copy is used, even while connected.
        List<AdItem> uniAds = ServerManager.getInstance().isConnected() ?
                (AdManager.getInstance().vpnConnected.get() ? vpnAds : ads) : ads;
        if (uniAds.size() == 0) return null;
        // Types are held as strings so the int array and each item's adType can meet in one
        // HashSet. For example, types {2, 4} become "2" and "4".
        HashSet<String> adTypeSet = new HashSet<>();
        for (int i : adTypeArray) adTypeSet.add("" + i);
        HashSet<String> excludeSet = new HashSet<>();
        // Exclusions match the network that filled an item, as a load listener records it. An item
        // with a request still pending has network "none".
        Collections.addAll(excludeSet, adNameArray);
        List<AdItem> itemList = new ArrayList<>();
        for (int i = 0; i < uniAds.size(); i++) {
            AdItem ad = uniAds.get(i);
            // Only items at status 2, which a load listener sets on success, qualify.
            if (adTypeSet.contains("" + ad.adType) && !excludeSet.contains(ad.network) && ad.status == 2) {
                Logger.log(AdMobManager.class.getSimpleName(), "获取已经加载成功的广告: " + ad.toString());
                itemList.add(ad);
            }
        }
        // Sorts in descending order: a higher adType wins first, and within one type the higher
        // priority wins. For example, the fallback app-open item (type 4, priority 229) comes
        // before the fallback interstitial (type 2, priority 439) despite its lower priority.
        Collections.sort(itemList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareAds((AdItem) a, (AdItem) b);
            }

            public int compareAds(AdItem ad1, AdItem ad2) {
                if (ad2.adType == ad1.adType) {
                    return ad2.priority - ad1.priority;
                } else {
                    return ad2.adType - ad1.adType;
                }
            }
        });
        // This is empty when nothing of the requested types is loaded, or when every such item was
        // filled by an excluded network.
        if (itemList.size() == 0) return null;
        AdItem ad = itemList.get(0);
        Logger.log(AdMobManager.class.getSimpleName(), "最优广告: " + ad.toString());
        return ad;
    }

    @Override
    public Context getContext() {
        // Falls back to the application context when no activity is held or the activity has been
        // collected. In that case every loadAd branch except app-open skips its request, because
        // the context is not an AppCompatActivity.
        Context context = SwanApplication.getInstance();
        if (null != activityRef && null != activityRef.get()) context = activityRef.get();
        return context;
    }

    @Override
    public void onAdsUpdated(List<AdItem> newAds) {
        // Rebuilds from scratch: allAds is replaced, then ads and vpnAds are refilled with new
        // records. Any ad objects loaded on the old records are no longer reachable from these
        // lists.
        allAds.clear();
        if (null != newAds && newAds.size() > 0) allAds = new ArrayList<>(newAds);
        else { //兜底广告
            // With no list given, two fallback items are built: an interstitial through addAdItem
            // with priority 409 + 30 = 439, and an app-open item (type 4) with priority 20 * 5 +
            // 129 = 229.
            AdItem ad = new AdRecord();
            addAdItem("admob interstitial-high", "YOUR_INTERSTITIAL_AD_UNIT_ID", 30);
            ad = new AdItem();
            ad.adType = 4;
            ad.name = "admob开屏广告-1";
            ad.unitId = "YOUR_APP_OPEN_AD_UNIT_ID";
            // In test mode the configured unit id is swapped for a fixed test unit id.
            if (SwanApplication.getInstance().isTestMode())
                ad.unitId = "ca-app-pub-3940256099942544/9257395921";
            ad.priority = 20 * 5 + 129;
            allAds.add(ad);
            if (!ServerManager.getInstance().isConnected() &&
                    !ServerManager.getInstance().isExcluded()) {
                ServerManager.getInstance().isListed();
            }
        }

        Logger.log(AdMobManager.class.getSimpleName(), "初始化admob广告数据");
        ads.clear();
        // Each source item is copied into a new AdRecord rather than shared, so the normal and VPN
        // lists keep separate status, timestamps and loaded ad objects. Status and timestamps are
        // not copied from the source.
        for (int i = 0; i < allAds.size(); i++)  //普通广告
        {
            AdItem ad0 = allAds.get(i);
            AdItem ad2 = new AdRecord();
            ad2.adType = ad0.adType;
            ad2.priority = ad0.priority;
            ad2.unitId = ad0.unitId;
            // The "normal:" prefix and tag "n" here, and "vpn:" and "v" below, tell the two copies
            // apart.
            ad2.name = "normal:" + ad0.name;
            ad2.tag = "n";
            ad2.attempts = 0;
            ads.add(ad2);
        }
        vpnAds.clear();
        // The VPN copy gets its own records, so an ad loaded while connected does not replace the
        // normal one.
        for (int i = 0; i < allAds.size(); i++)  //VPN 模式广告
        {
            AdItem ad0 = allAds.get(i);
            AdItem ad2 = new AdRecord();
            ad2.adType = ad0.adType;
            ad2.priority = ad0.priority;
            ad2.unitId = ad0.unitId;
            ad2.name = "vpn:" + ad0.name;
            ad2.tag = "v";
            ad2.attempts = 0;
            vpnAds.add(ad2);
        }
    }

    @Override
    public void loadAd(final Context context, final AdItem adItem) {
        // Nothing is requested unless a status case below sets reload. Each case measures its wait
        // in whole seconds.
        boolean reload = false;
        String reason = "";
        if (adItem.status == 0 || adItem.status == 3) {
            // An empty or failed item waits failRetryGap seconds after failTime. For example, with
            // a gap of 30, a failure 20 seconds ago gives 20 > 30, which is false, so no request
            // is sent.
            long gap = (System.currentTimeMillis() - adItem.failTime) / 1000;
            if (gap > AdConfig.getInstance().failRetryGap()) {
                reload = true;
                reason = "空/失败广告超过30秒, status: " + adItem.status;
            }
        } else if (adItem.status == 2) {
            // A loaded item that has already been shown waits successRetryGap seconds, counted
            // from loadTime.
            if (adItem.showCount > 0) {
                long gap = (System.currentTimeMillis() - adItem.loadTime) / 1000;
                if (gap > AdConfig.getInstance().successRetryGap()) {
                    reload = true;
                    reason = "已展示并且请求成功间隔时间已过";
                }
            } else { //未展示过，但是获取已经超过一定时间，重新加载
                long gap = (System.currentTimeMillis() - adItem.loadTime) / 1000;
                // A loaded but never-shown item is requested again 60 * 60 = 3600 seconds after
                // loadTime, for banner types 0, 5 and 6 and for every other type alike.
                if ((adItem.adType == 0 || adItem.adType == 6 || adItem.adType == 5)) {
                    if (gap > 60 * 60) {
                        reload = true;
                    }
                } else {
                    if (gap > 60 * 60) {
                        reload = true;
                        reason = "非横幅广告获取成功后超过50分";
                    }
                }
            }
        } else if (adItem.status == 4) {
            reload = true;
            reason = "广告已经使用过，重新获取";
        } else if (adItem.status == 5) {
            // Status 5 is set after a full-screen ad is dismissed or fails to show, or by
            // destroyNativeAds. It waits successRetryGap counted from loadTime, not from the
            // moment the ad went away.
            long gap = (System.currentTimeMillis() - adItem.loadTime) / 1000;
            if (gap > AdConfig.getInstance().successRetryGap()) {
                reload = true;
                reason = "广告已销毁过/已展示并且请求成功间隔时间已超过";
            } else {
                Logger.log(AdMobManager.class.getSimpleName(), "小于广告请求间隔，不去请求。" + gap + ", " + adItem.toString());
            }
        } else if (adItem.status == 1) {
            // An item still loading after 120 seconds since requestTime is treated as stuck and
            // requested again. Before that, no second request is sent.
            long gap = (System.currentTimeMillis() - adItem.requestTime) / 1000;
            if (gap > 120) {
                reload = true;
                reason = "loading 超过2分钟则重新加载, status: " + adItem.status;
            }
        }
        if (!reload) return;

        // State is reset before the request goes out. Status 1 makes repeat loadAllAds calls skip
        // the item for 120 seconds, showCount returns to 0, and network stays "none" until a
        // listener records the network that filled it.
        adItem.showCount = 0;
        adItem.requestTime = System.currentTimeMillis();
        adItem.status = 1;
        adItem.network = "none";
        Logger.log(AdMobManager.class.getSimpleName(), "ready to load " + adItem.toString() + " 理由：" + reason);
        // Every branch returns after its own request. If a branch's AdRecord or activity check
        // fails, or the type has no case, the item stays at status 1 with nothing sent. It becomes
        // eligible again only after the 120-second loading timeout.
        switch (adItem.adType) {
            case 2: {
                if (adItem instanceof AdRecord && context instanceof AppCompatActivity) {
                    InterstitialListener listener = new InterstitialListener(adItem.getRecord());
                    listener.setCallback(new AdCallbacks() {
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The result arrives in InterstitialListener, which writes it to this item's
                    // record.
                    InterstitialAd.load(context, adItem.unitId, adRequest, listener);
                    VpnAnalytics.logAdLoad(adItem);
                }
                return;
            }
            case 0: //横幅
            case 5:
            case 6:
            {
                if (adItem instanceof AdRecord && context instanceof AppCompatActivity) {
                    AdSize adSize;
                    // Type 5 spans the screen width with a 180 dp maximum height, type 6 is a
                    // fixed 300 dp wide with a 60 dp maximum, and type 0 spans the width with a 60
                    // dp maximum.
                    if (adItem.adType == 5) {
                        adSize = AdSize.getInlineAdaptiveBannerAdSize(ScreenUtils.getScreenWidthDp(context), 180);
                    } else if (adItem.adType == 6) {
                        adSize = AdSize.getInlineAdaptiveBannerAdSize(300, 60);
                    } else {
                        adSize = AdSize.getInlineAdaptiveBannerAdSize(ScreenUtils.getScreenWidthDp(context), 60);
                    }
                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdView mAdView = new AdView(context);
                    mAdView.setAdUnitId(adItem.unitId);
                    mAdView.setAdSize(adSize);
                    mAdView.loadAd(adRequest);
                    BannerAdListener listener = new BannerAdListener(adItem.getRecord());
                    listener.setCallback(new AdCallbacks() {
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            // Only the banner types post an AdLoadedEvent when an impression is
                            // reported.
                            postAdEvent(adItem);
                        }
                    });
                    mAdView.setAdListener(listener);
                    // The view is kept on the record as banner, so it is reachable after this
                    // method returns.
                    adItem.getRecord().banner = mAdView;
                }
                return;
            }
            case 1: {
                if (adItem instanceof AdRecord && context instanceof AppCompatActivity) {
                    if (adItem.status == 5) {
                        adItem.getRecord().nativeAd = null;
                    } else {
                        // An item that still holds a native ad is queued in filteredAds so
                        // destroyNativeAds can release it. The new load replaces nativeAd when
                        // NativeAdListener fires.
                        if (adItem.getRecord().nativeAd != null) {
                            filteredAds.add(adItem);
                        }
                    }

                    AdLoader.Builder builder = new AdLoader.Builder(context, adItem.unitId);
                    // NativeAdListener stores the loaded native ad, and the BannerAdListener
                    // attached through withAdListener receives the general ad events.
                    builder.forNativeAd(new NativeAdListener((AdRecord) adItem));
                    // Video starts with sound on, and the AdChoices icon is placed top right.
                    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();
                    builder.withNativeAdOptions(adOptions);

                    BannerAdListener listener = new BannerAdListener(adItem.getRecord());
                    listener.setCallback(new AdCallbacks() {
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });
                    AdLoader adLoader = builder.withAdListener(listener).build();
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adLoader.loadAd(adRequest);
                    VpnAnalytics.logAdLoad(adItem);
                }
                return;
            }
            case 4: {
                // App-open is the only type loaded without an activity, so the application context
                // from getContext is enough.
                if (adItem instanceof AdRecord) {
                    AppOpenListener listener = new AppOpenListener(adItem.getRecord());
                    listener.setCallback(new AdCallbacks() {
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }

                        @Override
                        public void onAdPreloaded(AdItem ad) {
                            super.onAdPreloaded(ad);
                            // An onAdPreloaded report from the app-open listener is passed on to
                            // AdManager as a closed ad.
                            AdManager.getInstance().notifyAdClosed();
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();


                    Logger.log(AdMobManager.class.getSimpleName(), "冷启动，TYPE_APP_OPEN load");
                    AppOpenAd.load(context, adItem.unitId, adRequest, listener);
                    VpnAnalytics.logAdLoad(adItem);
                }
                return;
            }
            case 3: {
                if (adItem instanceof AdRecord && context instanceof AppCompatActivity) {
                    RewardedAdListener listener = new RewardedAdListener(adItem.getRecord());
                    listener.setListener(new AdCallbacks() {
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(context, adItem.unitId, adRequest, listener);
                    VpnAnalytics.logAdLoad(adItem);
                }
                return;
            }
        }
    }

    /**
     * Each item decides by itself in loadAd whether it needs a request. Only the normal list is
     * loaded here.
     */
    @Override
    public void loadAllAds() {
        for (int i = 0; i < ads.size(); i++) {
            AdItem ad = ads.get(i);
            // getContext is read for each item, so an activity set partway through the loop
            // applies to the later items.
            loadAd(getContext(), ad);
        }
    }

    /**
     * Keeps the first activity while it is alive and not finishing. A new one is taken once the
     * old one is finishing or has been collected. The weak reference keeps the activity from being
     * held by this singleton.
     */
    @Override
    public void setActivity(AppCompatActivity activity) {
        AppCompatActivity current = this.activityRef != null ? this.activityRef.get() : null;
        if (current != null && !current.isFinishing()) return;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Adds an interstitial (type 2) to allAds with priority 409 plus the given value, so 30 gives
     * 439. It reaches ads and vpnAds only through the copy loops in onAdsUpdated.
     */
    public final void addAdItem(String name, String adId, int priority) {
        AdItem adItem = new AdRecord();
        adItem.adType = 2;
        adItem.name = name;
        adItem.unitId = adId;
        if (SwanApplication.getInstance().isTestMode())
            adItem.unitId = "ca-app-pub-3940256099942544/1033173712";
        adItem.priority = 20 * 3 + 349 + priority;
        allAds.add(adItem);
    }

    /**
     * A second call only reports to the callback. On the first call, the flag, the load counter,
     * the InitEvent and the callback all fire at once without waiting for MobileAds; the
     * completion listener only logs.
     */
    public void initAds(boolean init, final AdStatusCallback statusCallback) {
        if (initState.get() == 2) {
            if (null != statusCallback) statusCallback.onEvent(logPrefix, "");
        } else {
            // The flag is set before initialize is called, so a call made during start-up takes
            // the early branch.
            initState.set(2);
            Logger.log("AdBaseManager", "Admob Sdk initAds");
            VpnAnalytics.logAdSdkInit("admob");
            VpnAnalytics.logAdEventWithPlatform("admob_ad_sdk_init");
            MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Logger.log("AdBaseManager", "admob initAds " + initializationStatus.getAdapterStatusMap().toString());
                    VpnAnalytics.logAdSdkInitSuccess("admob");
                    VpnAnalytics.logAdEvent("admob_ad_sdk_init_success");
                }
            });
            initState.set(2);
            AdManager.getInstance().loadCount.incrementAndGet();
            EventBus.getDefault().post(new InitEvent());
            if (null != statusCallback) statusCallback.onEvent(logPrefix, "");
        }
    }

    /**
     * Releases the native ads queued by loadAd and marks each item as status 5. loadAd then
     * reloads it only after successRetryGap since loadTime.
     */
    public void destroyNativeAds() {
        Logger.log("AdManager", "资源重置," + filteredAds.size() + "个");
        for (AdItem ad : filteredAds) {
            if (ad instanceof AdRecord) {
                if (ad.getRecord().nativeAd != null) {
                    ad.getRecord().nativeAd.destroy();
                    ad.getRecord().nativeAd = null;
                }
            }
            ad.status = 5;
        }
        // Clearing the queue means a second call releases nothing until loadAd queues items again.
        filteredAds.clear();
    }

    public boolean showAd(AdItem ad, AdCallbacks callback) {
        return showAdInternal(ad, new String[0], callback);
    }

    /**
     * Returns true only when a full-screen ad was handed to the SDK. It checks interstitial, then
     * app-open, then rewarded on the record, so a record holding only a banner or native ad
     * returns false.
     */
    public boolean showAdInternal(AdItem ad, String[] excludes, AdCallbacks adCallback) {
        if (null == ad || null == ad.getRecord()) return false;
        // With no activity ever set, nothing can be shown.
        if (null == activityRef) return false;
        AdRecord record = ad.getRecord();
        // The callback is stored before showing so the record's listeners can report to it. It
        // stays stored even when false is returned.
        record.setCallback(adCallback);
        if (null != record.interstitial && null != activityRef.get()) {
            record.interstitial.show(activityRef.get()); //弹出广告
            // adShowing stays true until a listener clears it on dismissal or on a failed show, as
            // RewardedAdListener does.
            ServerManager.getInstance().getStats().adShowing.set(true);
            return true;
        } else if (null != record.appOpen && null != activityRef.get()) {
            record.appOpen.show(activityRef.get()); //弹出广告
            ServerManager.getInstance().getStats().adShowing.set(true);
            return true;
        } else if (null != record.rewarded && null != activityRef.get()) {
            record.rewarded.show(activityRef.get(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem item) {
                    item.getAmount();
                    item.getType();
                }
            });
            ServerManager.getInstance().getStats().adShowing.set(true);
            return true;
        }
        return false;
    }

    public void postAdEvent(AdItem adItem) {
        // The event carries only the type and status, not the item itself.
        AdLoadedEvent adEvent = new AdLoadedEvent(adItem.adType, adItem.status);
        EventBus.getDefault().post(adEvent);
    }
}
