package unity;

import android.content.Context;

import java.util.List;

import app.ads.AdCallbacks;
import app.ads.AdItem;
import app.ads.AdManagerBase;
import app.logging.Logger;

/**
 * Unity ads platform (platform 2). The app carries no Unity Ads SDK calls, so its slots are
 * listed but never loaded, and showing one always fails.
 */
public class UnityManager extends AdManagerBase {
    public static UnityManager instance;

    public UnityManager() {
        logPrefix = "unity";
    }

    public static UnityManager getInstance() {
        if (instance == null) {
            instance = new UnityManager();
        }
        return instance;
    }

    /**
     * Rebuilds the normal (tag "n") and VPN (tag "v") lists from the config; no fallback units.
     */
    @Override
    public void onAdsUpdated(List<AdItem> list) {
        allAds.clear();
        if (list != null) {
            allAds.addAll(list);
        }
        Logger.log(UnityManager.class.getSimpleName(), "初始化unity广告数据");
        ads.clear();
        vpnAds.clear();
        for (AdItem ad : allAds) {
            ads.add(slot(ad, "normal:", "n"));
            vpnAds.add(slot(ad, "vpn:", "v"));
        }
    }

    private AdItem slot(AdItem source, String prefix, String tag) {
        AdItem item = new AdItem();
        item.adType = source.adType;
        item.priority = source.priority;
        item.unitId = source.unitId;
        item.name = prefix + source.name;
        item.tag = tag;
        item.platform = 2;
        return item;
    }

    /** Nothing to load: no Unity Ads SDK is called. */
    @Override
    public void loadAd(Context context, AdItem item) {
    }

    /** No Unity ad can be shown, so the caller goes on without one. */
    public boolean showAd(AdItem ad, AdCallbacks callbacks) {
        return false;
    }
}
