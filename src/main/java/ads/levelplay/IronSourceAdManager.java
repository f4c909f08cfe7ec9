/*
 * Manages LevelPlay interstitial (adType 2) and rewarded (adType 3) ads on top of AdManagerBase.
 * It builds the ad lists, starts the SDK, loads units when their timing rules allow, and shows
 * ready ones. onAdsUpdated turns configured or fallback entries into two lists of LevelPlayAdItem,
 * and loadAd then works per item, using the status and timestamps that InterstitialListener and
 * RewardedListener write back. One LevelPlay ad object per unit id is cached in interstitialAds or
 * rewardedAds, so loading and showing the same unit id reach the same SDK object. Loading waits
 * for the SDK init callback, tracked by the volatile initialized flag, and showing sets the shared
 * adShowing flag that the listeners clear.
 */
package ads.levelplay;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ads.AdCallbacks;
import app.ads.AdManager;
import app.ads.AdManagerBase;
import app.logging.Logger;
import app.ads.AdItem;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.util.VpnAnalytics;
import ads.AdStatusCallback;

/**
 * ironSource 广告管理器
 * 管理ironSource的插屏广告和激励广告
 * 继承 AdManagerBase，提供 ironSource 平台特定的广告管理功能
 */
public class IronSourceAdManager extends AdManagerBase {
    
    // 单例实例
    public static IronSourceAdManager instance = null;
    
    // SDK 初始化完成标志（初始化成功或失败后置为true）
    public volatile boolean initialized = false;
    
    // 插屏广告实例映射，按adUnitId缓存
    public final Map<String, LevelPlayInterstitialAd> interstitialAds = new HashMap<>();
    
    // 激励广告实例映射，按adUnitId缓存
    public final Map<String, LevelPlayRewardedAd> rewardedAds = new HashMap<>();

    /**
     * 构造函数
     * 初始化 ironSource 广告管理器的基本配置
     */
    public IronSourceAdManager() {
        // 设置 ironSource 平台日志前缀，用于区分不同广告平台的日志
        this.logPrefix = "ironsource";
    }

    /**
     * 获取 ironSource 广告管理器单例实例
     * 
     * @return IronSourceAdManager 实例
     */
    public static IronSourceAdManager getInstance() {
        // Created on the first call. Later calls return the same object, which holds the ad caches
        // and the initialized flag.
        if (instance == null) {
            instance = new IronSourceAdManager();
        }
        return instance;
    }

    /**
     * 广告数据更新回调
     * 当广告配置数据更新时被调用，处理数据转换和默认广告
     *
     * @param ads 更新后的广告列表，可能为null或空列表
     */
    @Override
    public void onAdsUpdated(List ads) {
        // The old list is cleared first. A non-empty input then replaces the field with a new
        // ArrayList copy, so later edits to the caller's list do not reach allAds.
        this.allAds.clear();
        
        // 检查广告列表是否有效，如果无效则使用默认广告配置
        if (ads != null && ads.size() > 0) {
            this.allAds = new ArrayList<>(ads);
        } else {
            // 使用默认广告配置
            LevelPlayAdItem interstitialAdItem = new LevelPlayAdItem();
            // With a null or empty config, one interstitial entry is always used as the fallback.
            interstitialAdItem.adType = 2; // 插屏
            interstitialAdItem.name = "ironsource\u63d2\u5c4f\u5e7f\u544ahigh-2";
            interstitialAdItem.unitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            interstitialAdItem.priority = 427;
            allAds.add(interstitialAdItem);
            // The rewarded fallback is added only if at least one of these three ServerManager
            // checks is true; otherwise the fallback holds just the interstitial.
            if (ServerManager.getInstance().isTargetCountry() || ServerManager.getInstance().isExcluded() || ServerManager.getInstance().isListed()) {
                LevelPlayAdItem rewardedAdItem = new LevelPlayAdItem();
                rewardedAdItem.adType = 3; // 激励
                rewardedAdItem.name = "ironsource\u89c6\u9891\u6fc0\u52b1";
                rewardedAdItem.unitId = "YOUR_REWARDED_AD_UNIT_ID";
                rewardedAdItem.priority = 327;
                allAds.add(rewardedAdItem);
            }
        }
        
        Logger.debug(IronSourceAdManager.class.getSimpleName(), "\u521d\u59cb\u5316ironsource\u5e7f\u544a\u6570\u636e");
        // 将原始广告数据转换为普通广告列表
        this.ads.clear();
        // Each source entry is copied twice, once into ads (tag "n") and once into vpnAds (tag
        // "v"). Every copy is a fresh LevelPlayAdItem with platform 3, so loadAd's instanceof
        // check passes even when the source entries are plain AdItem.
        for (int i = 0; i < this.allAds.size(); i++) {
            // Every element of the incoming list must be an AdItem, or this cast throws
            // ClassCastException.
            AdItem ad = (AdItem) this.allAds.get(i);
            AdItem combinedAdItem = new LevelPlayAdItem();
            combinedAdItem.adType = ad.adType;
            combinedAdItem.priority = ad.priority;
            combinedAdItem.unitId = ad.unitId;
            // The name prefix and tag tell the two copies apart. For example, entry "x" becomes
            // "normal:x" tagged "n" here and "vpn:x" tagged "v" below.
            combinedAdItem.name = "normal:" + ad.name;
            combinedAdItem.tag = "n";
            combinedAdItem.platform = 3; // ironSource广告源类型标识
            this.ads.add(combinedAdItem);
        }
        
        // 将原始广告数据转换为VPN广告列表
        this.vpnAds.clear();
        // Same fields again for vpnAds. Both copies keep the same unit id, so they map to one
        // cached LevelPlay ad object in getInterstitialAd or getRewardedAd.
        for (int i = 0; i < this.allAds.size(); i++) {
            AdItem ad = (AdItem) this.allAds.get(i);
            AdItem combinedAdItem = new LevelPlayAdItem();
            combinedAdItem.adType = ad.adType;
            combinedAdItem.priority = ad.priority;
            combinedAdItem.unitId = ad.unitId;
            combinedAdItem.name = "vpn:" + ad.name;
            combinedAdItem.tag = "v";
            combinedAdItem.platform = 3; // ironSource广告源类型标识
            this.vpnAds.add(combinedAdItem);
        }
    }

    /**
     * Decides from item.status and its timestamps whether the unit is due for a load, then starts
     * an asynchronous load whose listener later moves the status to 2 or 3.
     */
    @Override
    public void loadAd(Context activity, AdItem item) {
        // 根据广告状态检查是否需要重新加载
        boolean needRetry = false;
        String reason = "";
        
        switch (item.status) {
            case 0:
            case 3:
                // 空/失败的广告超过失败重试间隔则重新加载
                long currentTime = System.currentTimeMillis();
                // Whole seconds come from integer division. If failRetryGap returned 30, a retry
                // needs 31 full seconds: 30999 ms gives 30, which is not above 30.
                if ((currentTime - item.requestTime) / 1000 > AdConfig.getInstance().failRetryGap()) {
                    needRetry = true;
                    reason = "\u7a7a/\u5931\u8d25\u5e7f\u544a\u8d85\u8fc730\u79d2, status: " + item.status;
                }
                break;
            case 1:
                // loading 超过2分钟则重新加载
                long currentTimeLoading = System.currentTimeMillis();
                // A load still pending after more than 120 whole seconds since requestTime is
                // requested again. Status 1 is set only when a load is actually issued below.
                if ((currentTimeLoading - item.requestTime) / 1000 > 120) {
                    needRetry = true;
                    reason = "loading \u8d85\u8fc72\u5206\u949f\u5219\u91cd\u65b0\u52a0\u8f7d, status: " + item.status;
                }
                break;
            case 2:
                // A shown item waits successRetryGap seconds from loadTime, while an unshown one
                // is kept until 3600 seconds after loading.
                if (item.showCount > 0) {
                    long timeSinceLoad = System.currentTimeMillis() - item.loadTime;
                    if (timeSinceLoad / 1000 > AdConfig.getInstance().successRetryGap()) {
                        needRetry = true;
                        reason = "\u5df2\u5c55\u793a\u5e76\u4e14\u8bf7\u6c42\u6210\u529f\u95f4\u9694\u65f6\u95f4\u5df2\u8fc7";
                    }
                } else {
                    // 横幅和非横幅广告区分
                    long timeSinceLoad = System.currentTimeMillis() - item.loadTime;
                    if (item.adType == 0) {
                        if (timeSinceLoad / 1000 > 60 * 60) {
                            needRetry = true;
                        }
                    } else {
                        if (timeSinceLoad / 1000 > 60 * 60) {
                            needRetry = true;
                            reason = "\u975e\u6a2a\u5e45\u5e7f\u544a\u83b7\u53d6\u6210\u529f\u540e\u8d85\u8fc750\u5206";
                        }
                    }
                }
                break;
            // Status 4 reloads at once, with no time check.
            case 4:
                // 广告已经使用过，重新获取
                needRetry = true;
                reason = "\u5e7f\u544a\u5df2\u7ecf\u4f7f\u7528\u8fc7\uff0c\u91cd\u65b0\u83b7\u53d6";
                break;
            // The listeners set status 5 on close and on display failure. This case uses only
            // loadTime, not showCount.
            case 5:
                // 广告已销毁/已展示，超过成功重试间隔则重新获取
                long timeSinceLoad = System.currentTimeMillis() - item.loadTime;
                if (timeSinceLoad / 1000 > AdConfig.getInstance().successRetryGap()) {
                    needRetry = true;
                    reason = "\u5e7f\u544a\u5df2\u9500\u6bc1\u8fc7/\u5df2\u5c55\u793a\u5e76\u4e14\u8bf7\u6c42\u6210\u529f\u95f4\u9694\u65f6\u95f4\u5df2\u8d85\u8fc7";
                }
                break;
            default:
                // 其他状态不重新加载
                break;
        }
        
        // 执行广告加载操作
        if (needRetry) {
            // 重置展示次数并记录加载开始时间
            item.showCount = 0;
            // These are reset before the type and init checks below. If those checks then skip the
            // load, the item still carries the new requestTime, so for status 0 or 3 the next
            // attempt waits another failRetryGap.
            item.requestTime = System.currentTimeMillis();
            
            Logger.debug(IronSourceAdManager.class.getSimpleName(), "ready to load " + item.toString() + " \u7406\u7531\uff1a" + reason);
            
            // 根据广告类型调用相应的加载方法
            switch (item.adType) {
                case 2:
                    // All three must hold: a LevelPlayAdItem, an AppCompatActivity context, and
                    // the SDK init callback already fired. Otherwise nothing loads and the status
                    // stays as it was.
                    if (item instanceof LevelPlayAdItem && activity instanceof AppCompatActivity && initialized) {
                        // 标记广告为加载中
                        item.status = 1;
                        LevelPlayAdItem adItem = (LevelPlayAdItem) item;
                        
                        // 创建插屏监听器并添加通知回调
                        InterstitialListener listener = new InterstitialListener(adItem);
                        // Only onAdImpression is overridden, and InterstitialListener.onAdLoaded
                        // calls it, so a successful load reaches AdManager.notifyAdLoaded.
                        listener.setCallback(new AdCallbacks() {
                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                AdManager.getInstance().notifyAdLoaded();
                            }
                        });
                        LevelPlayInterstitialAd interstitialAd = getInterstitialAd(adItem.unitId);
                        // The listener is attached before loadAd, so it is in place when the SDK
                        // reports the result.
                        interstitialAd.setListener(listener);
                        
                        interstitialAd.loadAd();
                        // 记录广告加载请求
                        VpnAnalytics.logAdLoad(item);
                    }
                    break;
                case 3:
                    // Same path as the interstitial case, but with RewardedListener. Ad types
                    // other than 2 and 3 fall through without loading.
                    if (item instanceof LevelPlayAdItem && activity instanceof AppCompatActivity && initialized) {
                        // 标记广告为加载中
                        item.status = 1;
                        LevelPlayAdItem adItem = (LevelPlayAdItem) item;
                        
                        RewardedListener listener = new RewardedListener(adItem);
                        listener.setCallback(new AdCallbacks() {
                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                AdManager.getInstance().notifyAdLoaded();
                            }
                        });
                        LevelPlayRewardedAd rewardedAd = getRewardedAd(adItem.unitId);
                        rewardedAd.setListener(listener);
                        
                        rewardedAd.loadAd();
                        // 记录广告加载请求
                        VpnAnalytics.logAdLoad(item);
                    }
                    break;
            }
        }
    }
    

    /**
     * 获取或创建插屏广告实例
     * 使用缓存避免重复创建
     *
     * @param adUnitId 广告单元ID
     * @return LevelPlayInterstitialAd 实例
     */
    public final LevelPlayInterstitialAd getInterstitialAd(String adUnitId) {
        // The lookup and insert run under the map's lock, so two callers asking for the same unit
        // id get one ad object rather than two.
        synchronized (interstitialAds) {
            if (!interstitialAds.containsKey(adUnitId)) {
                interstitialAds.put(adUnitId, new LevelPlayInterstitialAd(adUnitId));
            }
            return interstitialAds.get(adUnitId);
        }
    }

    /**
     * 获取或创建激励广告实例
     * 使用缓存避免重复创建
     *
     * @param adUnitId 广告单元ID
     * @return LevelPlayRewardedAd 实例
     */
    public final LevelPlayRewardedAd getRewardedAd(String adUnitId) {
        synchronized (rewardedAds) {
            if (!rewardedAds.containsKey(adUnitId)) {
                rewardedAds.put(adUnitId, new LevelPlayRewardedAd(adUnitId));
            }
            return rewardedAds.get(adUnitId);
        }
    }

    public void initAds(boolean isVip, AdStatusCallback callback) {
        // An initState of 2 marks init as started. A repeat call reports to the callback at once
        // and does nothing else.
        int previousState = initState.get();
        if (previousState == 2) {
            if (callback != null) {
                callback.onEvent(logPrefix, "");
            }
            return;
        } else {
            // Set before the work begins, and restored below to the earlier value when no activity
            // is available.
            initState.set(2);
        }
        
        Logger.debug("AdBaseManager", "ironsource/LevelPlay initAds");
        
        // activityRef comes from the base class. If it is null or its get returns null, the call
        // takes the error path.
        Context context = activityRef != null ? (Context) activityRef.get() : null;
        if (context != null) {
            // 记录 ironSource SDK 初始化开始事件
            VpnAnalytics.logAdSdkInit("ironsource");
            VpnAnalytics.logAdEventWithPlatform("is_ad_sdk_init");
            
            // 初始化 ironSource LevelPlay SDK
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
                    .build();
            
            // Init runs asynchronously. The onEvent call below fires right after the request,
            // possibly before either listener method has run. Loads attempted before then are
            // skipped by loadAd.
            LevelPlay.init(context, initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitFailed(LevelPlayInitError error) {
                    Logger.debug("AdBaseManager", "LevelPlay init failed: " + (error != null ? error.getErrorMessage() : ""));
                    // Marked true on failure too, so loadAd does not wait forever for a success
                    // that will not come.
                    initialized = true;
                }

                @Override
                public void onInitSuccess(LevelPlayConfiguration configuration) {
                    Logger.debug("AdBaseManager", "LevelPlay initialized successfully");
                    initialized = true;
                    // 记录 ironSource SDK 初始化成功事件
                    VpnAnalytics.logAdSdkInitSuccess("ironsource");
                    VpnAnalytics.logAdEvent("is_ad_sdk_init_success");
                }
            });
            
            initState.set(2);
            // loadCount is raised once the init request is issued, whether or not the SDK later
            // succeeds.
            AdManager.getInstance().loadCount.incrementAndGet();
            
            if (callback != null) {
                callback.onEvent(logPrefix, "");
            }
        } else {
            // Restoring previousState undoes the guard set above, so a later call with an activity
            // can still initialize.
            initState.set(previousState);
            if (callback != null) {
                callback.onError("");
            }
        }
    }

    /**
     * Shows by unit id only, so no item callback is attached. Returns false for null arguments or
     * when the unit's cached ad is not ready.
     */
    public boolean showInterstitial(AppCompatActivity activity, String adUnitId) {
        if (activity == null || adUnitId == null) {
            return false;
        }
        
        LevelPlayInterstitialAd interstitialAd = getInterstitialAd(adUnitId);
        if (!interstitialAd.isAdReady()) {
            return false;
        }
        
        interstitialAd.showAd(activity);
        // adShowing is set only after showAd has been called, and the listener clears it on close
        // or display failure.
        ServerManager.getInstance().getStats().adShowing.set(true); // adStatus-show
        return true;
    }

    public boolean showRewarded(AppCompatActivity activity, String adUnitId) {
        if (activity == null || adUnitId == null) {
            return false;
        }
        
        LevelPlayRewardedAd rewardedAd = getRewardedAd(adUnitId);
        if (!rewardedAd.isAdReady()) {
            return false;
        }
        
        rewardedAd.showAd(activity);
        ServerManager.getInstance().getStats().adShowing.set(true); // adStatus-show
        return true;
    }

    /**
     * Delegates to showAdItem with an empty extra array.
     */
    public boolean showAd(AdItem ad, AdCallbacks callbacks) {
        return showAdItem(ad, new String[0], callbacks);
    }

    public boolean showAdItem(AdItem ad, String[] extra, AdCallbacks callbacks) {
        // The referenced activity must be an AppCompatActivity, or this cast throws
        // ClassCastException.
        AppCompatActivity activity = activityRef != null ? (AppCompatActivity) activityRef.get() : null;
        // copy() is this same LevelPlay item, so the caller's callbacks reach its listener.
        if (ad == null || ad.copy() == null || activity == null) {
            return false;
        }
        
        AdItem adCopy = ad.copy();
        // The callbacks are stored on the item before showAd, so the listener's display, click and
        // close events reach them. Close and display failure then clear item.callback.
        adCopy.setCallback(callbacks);
        
        boolean showSuccess = false;
        
        // The type comes from the original ad and the unit id from the copy. Any other type leaves
        // showSuccess false, and the method returns false.
        switch (ad.adType) {
            case 2:
                LevelPlayInterstitialAd interstitialAd = getInterstitialAd(adCopy.unitId);
                if (interstitialAd.isAdReady()) {
                    interstitialAd.showAd(activity);
                    showSuccess = true;
                }
                break;
            case 3:
                LevelPlayRewardedAd rewardedAd = getRewardedAd(adCopy.unitId);
                if (rewardedAd.isAdReady()) {
                    rewardedAd.showAd(activity);
                    showSuccess = true;
                }
                break;
        }
        
        // adShowing is set only when showAd was actually called.
        if (showSuccess) {
            ServerManager.getInstance().getStats().adShowing.set(true); // adStatus-show
            return true;
        }
        
        return false;
    }

}
