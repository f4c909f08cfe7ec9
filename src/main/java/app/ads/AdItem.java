package app.ads;

import ads.AdRecord;
import ads.levelplay.LevelPlayAdItem;

/**
 * One ad slot of a platform manager and its load/show state. AdMob slots are AdRecord, LevelPlay
 * slots LevelPlayAdItem; config entries and fallbacks may be plain AdItem.
 */
public class AdItem {
    // 0 banner, 1 native, 2 interstitial, 3 rewarded, 4 app-open, 5/6 banners
    public int adType;
    public String name = "";
    public String unitId = "";
    public int priority;
    // "n" normal list, "v" vpn list
    public String tag = "";
    // 0 admob, 2 unity, 3 ironsource
    public int platform;
    // network that served the ad: "admob", "vungle", ... or "none"
    public String network = "";
    // 0 idle, 1 loading, 2 loaded, 3 load failed, 4 used, 5 closed/destroyed
    public int status;
    public long requestTime;
    public long loadTime;
    public long failTime;
    public int showCount;
    public int attempts;
    public String errorText = "";
    public double adValue;
    public String currencyCode = "";
    public int precisionType;
    // Set by the manager that shows the ad; the listeners call it and drop it after close.
    public AdCallbacks callback;

    public void setCallback(AdCallbacks callback) {
        this.callback = callback;
    }

    /** This slot as an AdMob record, or null. */
    public AdRecord getRecord() {
        return this instanceof AdRecord ? (AdRecord) this : null;
    }

    /** This same slot as a LevelPlay item (not a clone, so callbacks set on it reach the listeners), or null. */
    public LevelPlayAdItem copy() {
        return this instanceof LevelPlayAdItem ? (LevelPlayAdItem) this : null;
    }

    /** The Unity slot behind this item; no Unity item type exists, so null. */
    public AdItem secondaryAd() {
        return null;
    }

    /** The extra-platform slot behind this item; no extra item type exists, so null. */
    public AdItem fallbackAd() {
        return null;
    }

    @Override
    public String toString() {
        return "AdItem{adType=" + adType + ", name=" + name + ", unitId=" + unitId + ", priority=" + priority
                + ", tag=" + tag + ", platform=" + platform + ", network=" + network + ", status=" + status
                + ", showCount=" + showCount + ", errorText=" + errorText + "}";
    }
}
