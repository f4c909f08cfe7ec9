/*
 * Coordinates the AdMob, IronSource, Unity and extra ad managers behind one shared instance.
 * initSdks starts AdMob and IronSource and reports back once both have signalled, syncAdConfigs
 * pushes the AdConfig lists into the platform managers, and the load methods ask AdMob and
 * IronSource to preload sets of ad types. To show an ad, showAd and showInterstitialAdFiltered
 * collect already-loaded items from the platforms according to ServerManager's enabled, connected,
 * isExcluded and isListed state, pick the highest priority, and hand it to the manager matching
 * its platform code. The vpnConnected flag is shared with AdManagerBase, which reads it to choose
 * between its normal and vpn ad lists.
 */
package app.ads;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.halovpnpro.SwanApplication;

import ads.AdMobManager;
import ads.AdStatusCallback;
import ads.levelplay.IronSourceAdManager;

import app.core.AdRecorder;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.VpnAnalytics;

import extra.ExtraAdManager;
import app.logging.Logger;

import app.ads.AdItem;

import unity.UnityManager;

import app.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 各个广告平台汇总管理器
 * <p>
 * AdManagerBase 为单个平台广告管理器，具体平台的基类
 */

public class AdManager {
    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    public static AdManager instance;
    /**
     * Starts false and is never set in this class; AdManagerBase reads it to pick the vpn ad list
     * and to decide what preloadAds loads.
     */
    public AtomicBoolean vpnConnected;
    /**
     * Observers called in registration order by notifyAdClosed and notifyAdLoaded; the same
     * observer can be added twice, and removeAdListener drops only its first occurrence.
     */
    public List<AdCloseListener> listeners;
    public boolean adShowing = false;
    public AtomicInteger loadCount = new AtomicInteger(0);

    public AdManager() {
        vpnConnected = new AtomicBoolean(false);
        listeners = new ArrayList();
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addAdListener(AdCloseListener observer) {
        listeners.add(observer);
    }

    /**
     * Sorts the caller's list in place by descending priority and returns its head, or null for a
     * null or empty list. Because Collections.sort is stable, equal priorities keep insertion
     * order, so whichever platform the caller added first wins a tie; e.g. priorities [5, 9, 7]
     * sort to [9, 7, 5] and the 9 is returned.
     */
    public final AdItem pickBestAd(List<AdItem> list) {

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator<AdItem>() {
            @Override
            public int compare(AdItem o1, AdItem o2) {

                return (o2.priority - o1.priority);
            }
        });
        if (list.size() > 0) {
            AdItem bestAd = list.get(0);
            Logger.log(AdManager.class.getSimpleName(), "最优广告: " + bestAd.toString());
            return bestAd;
        }
        return null;
    }

    /**
     * True only when both AdMob and IronSource report their init state as complete.
     */
    public boolean areSdksReady() {
        return AdMobManager.getInstance().isInitialized() && IronSourceAdManager.getInstance().isInitialized();
    }

    /**
     * True when either AdMob or IronSource has a loaded ad of type 2 in its current list.
     */
    public boolean isAnySdkReady(Context context) {
        boolean admobReady = AdMobManager.getInstance().hasAd(context);
        boolean ironSourceReady = IronSourceAdManager.getInstance().hasAd(context);
        return admobReady || ironSourceReady;
    }

    /**
     * The caller's callback fires once both SDKs have reported an event, after the
     * first_init_sdk_v7 preference is written; it receives an empty type and the result of
     * whichever event completed the pair. Since both flags stay set, every later event repeats the
     * write and the callback.
     */
    public void initSdks(boolean isFirstInit, AdStatusCallback callback) {
        // Atomic holders let the anonymous callback, which may capture only effectively final
        // locals, flip these flags.
        AtomicBoolean admobReady = new AtomicBoolean(false);
        AtomicBoolean ironSourceReady = new AtomicBoolean(false);
        AdStatusCallback initCallback = new AdStatusCallback() {
            @Override
            public void onEvent(String type, String result) {
                // Events with any other type set no flag but still run the both-ready check below.
                if ("ironsource".equals(type)) {
                    Logger.log(AdManager.class.getSimpleName(), "IRONSOURCE 初始化完成标记");
                    ironSourceReady.set(true);
                } else {
                    if ("admob".equals(type)) {
                        Logger.log(AdManager.class.getSimpleName(), "ADMOB 初始化完成标记");
                        admobReady.set(true);
                    }
                }

                if (ironSourceReady.get() && admobReady.get()) {
                    Logger.log(AdManager.class.getSimpleName(), "都初始化完成，开始回调通知");
                    SharedPrefs sharedPrefs = new SharedPrefs(SwanApplication.getAppContext());
                    sharedPrefs.putBoolean("first_init_sdk_v7", true);
                    if (callback != null) {
                        callback.onEvent("", result);
                    }
                }
            }

            // Errors are dropped here, so an SDK that only fails never lets the caller's callback
            // fire.
            @Override
            public void onError(String result) {
            }

        };
        // 如果开启的vip，不需要再初始化广告了
        if (ServerManager.getInstance().isEnabled()) {
            // In the enabled state neither SDK is initialized and the callback is told of success
            // at once with empty strings.
            Logger.log(ServerManager.class.getSimpleName(), "vip不用初始化，直接成功");
            if (callback != null) {
                callback.onEvent("", "");
            }

            // 其余非vip情况，都需要加载一下sdk，才能拉广告
        } else {
            // An AdMob init exception is only logged so that IronSource init still runs; an
            // IronSource exception is not caught.
            try {
                AdMobManager.getInstance().initAds(isFirstInit, initCallback);
            } catch (Exception ex) {
                Logger.log(AdManager.class.getSimpleName(), ex.toString());
            }
            IronSourceAdManager.getInstance().initAds(isFirstInit, initCallback);
        }
    }

    public void setAdmobList(List<AdItem> list) {
        AdMobManager.getInstance().onAdsUpdated(list);
    }

    /**
     * Each platform gets its own AdConfig list: adList to AdMob, hostList to Unity, flags to
     * IronSource.
     */
    public void syncAdConfigs() {
        setAdmobList(AdConfig.getInstance().adList);
        setUnityList(AdConfig.getInstance().hostList);
        setIronSourceList(AdConfig.getInstance().flags);
    }

    public void setIronSourceList(List<AdItem> list) {
        IronSourceAdManager.getInstance().onAdsUpdated(list);
    }

    public void setUnityList(List<AdItem> list) {
        UnityManager.getInstance().onAdsUpdated(list);
    }


    /**
     * True when AdMob's current list holds a loaded ad (status 2) whose priority is strictly above
     * 410, whatever its type; a priority of exactly 410 does not count.
     */
    public boolean isAdmobReady() {
        return AdMobManager.getInstance().hasAdAbove(410);
    }

    /**
     * Requested types only filter the vpn list; when a manager loads its normal list it loads
     * every item, and it loads nothing if showing is blocked or init is incomplete.
     */
    public void loadAllAdTypes() {
        int[] adTypes = new int[]{2, 4, 3};
        AdMobManager.getInstance().preloadAds(adTypes);
        IronSourceAdManager.getInstance().preloadAds(adTypes);
    }

    /**
     * Same preload gating as loadAllAdTypes, with the type set narrowed to 4 and 3.
     */
    public void loadSplashAndRewardAds() {
        int[] rewardType = new int[]{4, 3};
        AdMobManager.getInstance().preloadAds(rewardType);
        IronSourceAdManager.getInstance().preloadAds(rewardType);
        Logger.log(AdManagerBase.class.getSimpleName(), "进入报告页，只加载开屏和is激励");
    }

    /**
     * Same preload gating as loadAllAdTypes, with the type set narrowed to 2.
     */
    public void loadInterstitialAds() {
        int[] intersity = new int[]{2};
        AdMobManager.getInstance().preloadAds(intersity);
        IronSourceAdManager.getInstance().preloadAds(intersity);
        Logger.log(AdManagerBase.class.getSimpleName(), "连接v后，只加载插屏");
    }

    public void removeAdListener(AdCloseListener observer) {
        listeners.remove(observer);
    }

    /**
     * The same activity goes to all four platform managers; each manager's own setActivity decides
     * whether it replaces one already held.
     */
    public void bindActivity(AppCompatActivity activity) {
        AdMobManager.getInstance().setActivity(activity);
        ExtraAdManager.getInstance().setActivity(activity);
        UnityManager.getInstance().setActivity(activity);
        IronSourceAdManager.getInstance().setActivity(activity);
    }

    /**
     * Returns true only when the chosen platform manager reports the ad shown; the enabled state,
     * an empty candidate list or an unrecognized platform code all give false.
     */
    public boolean showAd(Context context, AdCallbacks listener) {

        boolean adShowed = false;

        // 如果开启的vip，不需要展示广告
        if (ServerManager.getInstance().isEnabled()) {
            Logger.log(ServerManager.class.getSimpleName(), "vip用户不展示广告");
            return false;
        } else {
            // AdMob candidates are always type 4. IronSource candidates are types 2 and 3 when
            // connected, or when disconnected but isExcluded or isListed holds; otherwise type 4
            // like AdMob.
            int[] rewardType = new int[]{4};
            int[] intersity = new int[]{2, 3};
            List<AdItem> list = new ArrayList();
            List<AdItem> admob = AdMobManager.getInstance().getFitAdViews(rewardType);
            List<AdItem> ironSource = new ArrayList();
            if (ServerManager.getInstance().isConnected()) {
                ironSource = IronSourceAdManager.getInstance().getFitAdViews(intersity);
            } else {
                // 未连接时候
                if (ServerManager.getInstance().isExcluded()) {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(intersity);
                } else if (ServerManager.getInstance().isListed()) {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(intersity);
                } else {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(rewardType);
                }
            }

            // 用户如果不是目标用户的情况下，判断已连接断开，再加载相关哪种类型的广告
            if (ServerManager.getInstance().isExcluded() ||
                    ServerManager.getInstance().isListed()
            ) {

                // Under isExcluded or isListed both candidate lists are taken whatever the
                // connection state; these two checks only log.
                if (ServerManager.getInstance().isExcluded()) {
                    Logger.log(ServerManager.class.getSimpleName(), "本土广告，不用考虑国家和状态");

                }
                if (ServerManager.getInstance().isListed()) {
                    Logger.log(ServerManager.class.getSimpleName(), "非目标国家开启连接后vpn广告");

                }
                if (admob != null) {
                    list.addAll(admob);
                }
                if (ironSource != null) {
                    list.addAll(ironSource);
                }
            } else {
                // 根据连接状态决定是否加入广告
                if (ServerManager.getInstance().isConnected() && ServerManager.getInstance().screenStep == 6) {
                    // Reached only when connected with screenStep 6. Connected with another step,
                    // or disconnected with step 6, adds nothing, so pickBestAd gets an empty list
                    // and no ad is shown.
                    Logger.log(ServerManager.class.getSimpleName(), "目标国家+已连接vpn");
                    if (admob != null) {
                        list.addAll(admob);
                    }
                    if (ironSource != null) {
                        list.addAll(ironSource);
                    }
                } else if (!ServerManager.getInstance().isConnected()
                        && ServerManager.getInstance().screenStep != 6) {
                    Logger.log(ServerManager.class.getSimpleName(), "非目标国家+未连接");
                    if (admob != null) {
                        list.addAll(admob);
                    }
                    if (ironSource != null) {
                        list.addAll(ironSource);
                    }
                }
            }

            // AdMob items are added before IronSource, so with equal priority the stable sort
            // keeps AdMob first. Platform 0 goes to AdMob, 2 to Unity and 3 to IronSource; any
            // other code leaves adShowed false.
            AdItem bestAd = pickBestAd(list);
            if (bestAd != null) {
                // 优先admob广告
                if (bestAd.platform == 0) {
                    adShowed = AdMobManager.getInstance().showAd(bestAd, listener);
                    Logger.log(ServerManager.class.getSimpleName(), "优先admob广告");
                }
                // 优先unity广告
                else if (bestAd.platform == 2) {
                    adShowed = UnityManager.getInstance().showAd(bestAd, listener);
                    Logger.log(ServerManager.class.getSimpleName(), "优先unity广告");
                    // 优先ironsource广告
                } else if (bestAd.platform == 3) {
                    adShowed = IronSourceAdManager.getInstance().showAd(bestAd, listener);
                    Logger.log(ServerManager.class.getSimpleName(), "优先ironsource广告");
                }
            }
        }

        // Only a confirmed show is counted, so early returns and failed shows leave AdRecorder
        // untouched.
        if (adShowed) {
            AdRecorder.recordAdShow();
        }
        return adShowed;
    }

    /**
     * Same as the filtered variant with no excluded unit ids.
     */
    public boolean showInterstitialAd(Context context, AdCallbacks listener, String adCode) {
        return showInterstitialAdFiltered(context, listener, new String[0], adCode);
    }

    /**
     * excludeAds holds unit ids and is applied only to AdMob; IronSource and the extra manager
     * ignore it. Unlike showAd there is no screenStep rule, and candidates are merged AdMob,
     * extra, IronSource, which sets the tie order.
     */
    public final boolean showInterstitialAdFiltered(Context context, AdCallbacks adListener, String[] excludeAds, String adCode) {

        boolean adShowed = false;
        // 如果开启的vip，不需要展示广告
        if (ServerManager.getInstance().isEnabled()) {
            Logger.log(ServerManager.class.getSimpleName(), "vip用户不展示广告");
            return false;
        } else {
            int[] startAd = new int[]{2};
            int[] normalAd = new int[]{2, 3};

            List<AdItem> adList = new ArrayList();
            // AdMob offers only type 2 here; IronSource offers types 2 and 3 under the same
            // connected, isExcluded and isListed rules as showAd, else type 2 alone.
            List<AdItem> admob = AdMobManager.getInstance().getFitAdViewsExcluding(startAd, excludeAds);
            List<AdItem> ironSource = new ArrayList();

            if (ServerManager.getInstance().isConnected()) {
                ironSource = IronSourceAdManager.getInstance().getFitAdViews(normalAd);
            } else {
                // 未连接时候
                if (ServerManager.getInstance().isExcluded()) {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(normalAd);
                } else if (ServerManager.getInstance().isListed()) {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(normalAd);
                } else {
                    ironSource = IronSourceAdManager.getInstance().getFitAdViews(startAd);
                }
            }

            List<AdItem> extra = ExtraAdManager.getInstance().getFitAdViews(normalAd);

            if (admob != null) {
                adList.addAll(admob);
            }

            if (extra != null) {
                adList.addAll(extra);
            }

            if (ironSource != null) {
                adList.addAll(ironSource);
            }

            AdItem bestAd = pickBestAd(adList);
            if (bestAd != null) {
                // With SessionState not ready, the best ad is only logged to analytics with adCode
                // and not shown, so the method returns false.
                if (!SessionState.getInstance().ready.get()) {
                    Logger.log(ServerManager.class.getSimpleName(), "有广告，但是应用不在前台，进行记录");
                    VpnAnalytics.logAdShowForegroundNot(bestAd, adCode);
                } else {
                    // 优先admob广告
                    if (bestAd.platform == 0) {
                        adShowed = AdMobManager.getInstance().showAd(bestAd, adListener);
                        Logger.log(ServerManager.class.getSimpleName(), "优先admob广告");
                    }
                    // 优先unity广告
                    else if (bestAd.platform == 2) {
                        adShowed = UnityManager.getInstance().showAd(bestAd, adListener);
                        Logger.log(ServerManager.class.getSimpleName(), "优先unity广告");
                        // 优先ironsource广告
                    } else if (bestAd.platform == 3) {
                        adShowed = IronSourceAdManager.getInstance().showAd(bestAd, adListener);
                        Logger.log(ServerManager.class.getSimpleName(), "优先ironsource广告");
                    }
                }
            } else {
                Logger.log(ServerManager.class.getSimpleName(), "startInterstitialAdView 没有匹配到广告");
            }
        }

        if (adShowed) {
            AdRecorder.recordAdShow();
        }

        return adShowed;
    }

    /**
     * Walks the listener list by index as it stands at call time; each listener gets onAdClosed
     * once per registration.
     */
    public void notifyAdClosed() {
        if (listeners != null) {
            Logger.log(AdManagerBase.class.getSimpleName(), "AdOutsideListener trigAdClose size :" + listeners.size());
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onAdClosed();
            }
        }
    }

    /**
     * Same walk as notifyAdClosed, calling onAdLoaded on each registered listener.
     */
    public void notifyAdLoaded() {
        if (listeners != null) {
            Logger.log(AdManagerBase.class.getSimpleName(), "AdOutsideListener trigAdLoaded size :" + listeners.size());
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onAdLoaded();
            }
        }
    }

}
