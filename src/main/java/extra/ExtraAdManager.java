package extra;

import android.content.Context;

import app.ads.AdItem;
import app.ads.AdManagerBase;

/**
 * The extra ad platform offered to interstitial picks. No config feeds it, so its lists stay
 * empty and it never offers an ad.
 */
public class ExtraAdManager extends AdManagerBase {
    public static ExtraAdManager instance;

    public ExtraAdManager() {
        logPrefix = "extra";
    }

    public static ExtraAdManager getInstance() {
        if (instance == null) {
            instance = new ExtraAdManager();
        }
        return instance;
    }

    /** Nothing to load: the lists stay empty. */
    @Override
    public void loadAd(Context context, AdItem item) {
    }
}
