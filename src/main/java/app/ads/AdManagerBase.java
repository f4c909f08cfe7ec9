/*
 * Base for a single ad platform's manager: it holds that platform's ad items in a normal list and
 * a vpn list plus an init state in which 2 means ready. Lookups pick the list by ServerManager's
 * connected state and AdManager's shared vpnConnected flag, then keep only items with status 2
 * whose type is requested and whose unit id is not excluded. preloadAds gates on canShowAd and
 * init state, then passes items to the subclass's loadAd with the live activity or the application
 * as context. Subclasses fill the lists through onAdsUpdated, which does nothing here.
 */
package app.ads;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.halovpnpro.SwanApplication;

import app.core.AdRecorder;
import app.servers.AdConfig;
import app.servers.ServerManager;

import app.logging.Logger;

import app.ads.AdItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AdManagerBase {
    /**
     * Held weakly so a finished activity can still be collected; getContext falls back to the
     * application when it is gone.
     */
    public WeakReference<AppCompatActivity> activityRef;
    public List<AdItem> allAds = new ArrayList();
    // 普通广告列表
    public List<AdItem> ads = new ArrayList();
    // vpn广告列表
    public List<AdItem> vpnAds = new ArrayList();
    public List<AdItem> extraAds = new ArrayList();
    // 初始化状态，2 为初始化完成
    public AtomicInteger initState = new AtomicInteger(0);
    /**
     * Prepended to some log messages to tell subclasses apart; empty unless a subclass sets it.
     */
    public String logPrefix = "";
    public List<AdItem> filteredAds = new ArrayList();

    /**
     * Blocks ads when AdRecorder reports suppression or a reached show limit, or when
     * ServerManager is enabled; only preloadAds consults it here.
     */
    public boolean canShowAd() {
        boolean isSuppressed = AdRecorder.isSuppressed(SwanApplication.getAppContext());
        boolean isLimitReached = AdRecorder.isShowLimitReached(SwanApplication.getAppContext());
        boolean isVpnEnabled = ServerManager.getInstance().isEnabled();
        return !isSuppressed && !isLimitReached && !isVpnEnabled;
    }


    /**
     * 根据adType选择广告，没有匹配的广告则返回null
     */
    public AdItem getBestAd(int[] types) {
        return getBestAdExcluding(types, new String[0]);
    }

    /**
     * In test device mode with auto-connect off, returns null until init state is 2. Survivors are
     * sorted by higher adType first, then higher priority: e.g. (type 2, priority 9) and (type 3,
     * priority 1) give the type 3 item. excludeAds must not be null, since Collections.addAll
     * reads the array.
     */
    public AdItem getBestAdExcluding(int[] adTypes, String[] excludeAds) {

        if (SwanApplication.testDeviceMode) {
            if (!ServerManager.getInstance().autoConnectEnabled && initState.get() != 2) {
                return null;
            }
        }

        List<AdItem> ads = getAdsAccordingVPN();
        if (ads.size() == 0) {
            return null;
        }
        // Types are compared as strings, which matches the same set of int values.
        Set<String> includeTypeSet = new HashSet();
        for (int i : adTypes) {
            includeTypeSet.add("" + i);
        }
        Set<String> set = new HashSet();
        Collections.addAll(set, excludeAds);

        // 过滤出符合广告类型的广告
        List<AdItem> list = new ArrayList();
        for (int i = 0; i < ads.size(); i++) {
            AdItem adItem = ads.get(i);
            if (includeTypeSet.contains("" + adItem.adType)
                    && !set.contains(adItem.unitId)) {
                // 2 已经加载出来，可以展示了
                if (adItem.status == 2) {
                    Logger.log(getClass().getSimpleName(), "获取已经加载成功的广告: " + adItem.toString());
                    list.add(adItem);
                }
            }
        }

        Collections.sort(list, new Comparator<AdItem>() {
            @Override
            public int compare(AdItem o1, AdItem o2) {

                if (o2.adType == o1.adType) {

                    return o2.priority - o1.priority;
                } else {
                    return o2.adType - o1.adType;
                }
            }
        });
        if (list.size() == 0) {
            return null;
        }
        AdItem bestAd = list.get(0);
        Logger.log(getClass().getSimpleName(), "最优广告: " + bestAd.toString());

        return bestAd;
    }


    /**
     * Prefers the bound activity while it is still referenced, otherwise the application instance.
     */
    public Context getContext() {
        Context appContext = SwanApplication.getInstance();
        if (activityRef != null && activityRef.get() != null) {
            appContext = activityRef.get();
        }
        return appContext;
    }

    public List<AdItem> getFitAdViews(int[] adType) {
        return getFitAdViewsExcluding(adType, new String[0]);
    }

    /**
     * Same gate and filter as getBestAdExcluding, but returns every match in list order without
     * sorting; the result is never null, only empty when gated or nothing matches.
     */
    public List<AdItem> getFitAdViewsExcluding(int[] types, String[] excludeAds) {
        List<AdItem> result = new ArrayList();

        if (SwanApplication.testDeviceMode) {
            if (!ServerManager.getInstance().autoConnectEnabled && initState.get() != 2) {
                Logger.log(getClass().getSimpleName(), logPrefix + "getFitAdViews 不符合");
                return result;
            }
        }

        List<AdItem> ads = getAdsAccordingVPN();
        // 如果没有广告直接返回空
        if (ads.size() == 0) {
            return result;
        }

        Set<String> includeTypeSet = new HashSet();
        for (int i : types) {
            includeTypeSet.add("" + i);
        }

        Set<String> excludeSet = new HashSet<>();
        Collections.addAll(excludeSet, excludeAds);

        for (int i = 0; i < ads.size(); i++) {
            AdItem adItem = ads.get(i);
            if (includeTypeSet.contains("" + adItem.adType)
                    && !excludeSet.contains(adItem.unitId)) {
                // 2 已经加载出来，可以展示了
                if (adItem.status == 2) {
                    Logger.log(getClass().getSimpleName(),"获取已经加载成功的广告: " + adItem.toString() );
                    result.add(adItem);
                }
            }
        }
        return result;
    }

    /**
     * The vpn list is used only when the server reports connected and the vpnConnected flag is
     * set; every other case uses ads. The field itself is returned, so callers iterate the
     * live list.
     */
    private List<AdItem> getAdsAccordingVPN() {
        List<AdItem> ads;
        // 区别已连接用户，和断开情况下的动作
        if (ServerManager.getInstance().isConnected()) {
            if (AdManager.getInstance().vpnConnected.get()) {
                ads = this.vpnAds;
            } else {
                ads = this.ads;
            }
        } else {
            ads = this.ads;
        }
        return ads;
    }

    /**
     * Uses the same value 2 that the preload and test device gates compare against.
     */
    public boolean isInitialized() {
        return initState.get() == 2;
    }

    /**
     * Checks only type 2 ads in the current list; the context argument is not consulted.
     */
    public boolean hasAd(Context context) {
        return getBestAd(new int[]{2}) != null;
    }

    public void onAdsUpdated(List<AdItem> list) {
    }

    /**
     * Scans the current list without any type filter and needs priority strictly greater than the
     * threshold plus status 2; e.g. threshold 410 skips priority 410 and accepts 411.
     */
    public boolean hasAdAbove(int luckyNum) {
        int adPritity = luckyNum;

        List<AdItem> ads = getAdsAccordingVPN();
        Iterator<AdItem> iterator = ads.iterator();
        while (iterator.hasNext()) {
            AdItem adItem = iterator.next();
            if (adItem.priority > adPritity && adItem.status == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载广告数据
     */
    public abstract void loadAd(Context context, AdItem item);

    /**
     * 如果已连接vpn且允许加载vpn广告，只加载vpn广告列表中指定类型的广告
     */
    public void preloadAds(int[] types) {
        // 不允许展示广告或初始化还没好，都不拉广告
        if (canShowAd() == false || initState.get() != 2) {
            Logger.log(getClass().getSimpleName(), logPrefix + "不拉取广告, isAdInit:" + initState.get()
                    + " canShowAd:" + canShowAd()
                    + " allowVpn:" + ServerManager.getInstance().isVpnAllowed());
            return;
        }

        // Connected with vpnConnected set and vpn ads allowed loads only the requested types from
        // vpnAds; any other connected case loads the whole normal list unless AdConfig disables
        // normal ads.
        if (ServerManager.getInstance().isConnected()) {
            // vpn 广告可以加载（展示）
            if (AdManager.getInstance().vpnConnected.get() && ServerManager.getInstance().isVpnAllowed()) {
                // 已连接vpn, 只加载vpn广告列表
                loadAdsOfTypes(types);
                Logger.log(getClass().getSimpleName(), logPrefix + "准备请求vpn广告");
            } else {
                // vpn广告不加载，普通广告未关闭时加载普通广告
                if (!AdConfig.getInstance().isNormalAdDisabled()) {
                    loadAllAds();
                }
            }
        } else {
            // 没有vpn
            if (ServerManager.getInstance().isExcluded()) {
                // Disconnected, the whole normal list is loaded under isExcluded or isListed, or
                // when vpnConnected is false; disconnected with vpnConnected still set and neither
                // list flag loads nothing.
                loadAllAds();
            }
            else if (ServerManager.getInstance().isListed()) {
                loadAllAds();
            } else {
                if (!AdManager.getInstance().vpnConnected.get()) {
                    loadAllAds();
                }
            }
        }
    }

    /**
     * Passes every normal item to loadAd regardless of type or status, asking for the context
     * afresh for each one.
     */
    public void loadAllAds() {
        for (int i = 0; i < ads.size(); i++) {
            AdItem ad = ads.get(i);
            loadAd(getContext(), ad);
        }
    }

    // 按照指定的adType加载vpn广告列表中的广告
    public void loadAdsOfTypes(int[] types) {
        // Only vpnAds is scanned; items of other types are logged and skipped rather than loaded.
        Set<String> includeTypeSet = new HashSet<>();
        for (int i : types) {
            includeTypeSet.add("" + i);
        }

        for (int i = 0; i < vpnAds.size(); i++) {
            AdItem ad = vpnAds.get(i);
            if (includeTypeSet.contains("" + ad.adType)) {
                loadAd(getContext(), ad);
            } else {
                Logger.log(getClass().getSimpleName(), " includeAdTypes 不符合，不进行load加载" + ad.toString());
            }
        }
    }

    /**
     * The first live activity wins; later calls are ignored until that activity is finishing or
     * has been collected. The weak reference keeps the activity from being held in memory.
     */
    public void setActivity(AppCompatActivity appCompatActivity) {
        AppCompatActivity current = activityRef != null ? activityRef.get() : null;
        if (current != null && !current.isFinishing()) {
            return;
        }
        // Reached when nothing is held, the held activity was collected, or it is finishing; the
        // new activity, even null, replaces it.
        activityRef = new WeakReference(appCompatActivity);
    }
}
