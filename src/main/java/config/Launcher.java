package config;

import android.content.Context;
import android.text.TextUtils;

import com.fenrivel.halovpnpro.ui.model.SubscriptionInfo;

import app.base.Preferences;
import app.servers.SessionState;
import app.util.GsonUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Launch-time store of the paywall: the last plans built from Play's product details and the
 * winback / retention offer tags this device has used.
 */
public class Launcher extends Preferences {

    public static final String FILE = "launcher";
    private static final String KEY_SUBSCRIPTION_INFO = "subscription_info";
    private static final String KEY_WINBACK_TAGS = "used_winback_tags";
    private static final String KEY_RETENTION_TAGS = "used_retention_tags";

    public Launcher(Context context) {
        super(context, FILE);
    }

    /** Puts the plans saved at the last product query into the session, until Play answers again. */
    public void start() {
        String json = getString(KEY_SUBSCRIPTION_INFO);
        if (!TextUtils.isEmpty(json) && SessionState.getInstance().subscription == null) {
            SessionState.getInstance().subscription = (SubscriptionInfo) GsonUtils.fromJson(json, SubscriptionInfo.class);
        }
    }

    public void saveSubscriptionInfo(SubscriptionInfo info) {
        putString(KEY_SUBSCRIPTION_INFO, info == null ? "" : GsonUtils.toJson(info));
    }

    /** A new set the caller may change. */
    public Set<String> getUsedWinbackTags() {
        return new HashSet<>(prefs.getStringSet(KEY_WINBACK_TAGS, new HashSet<>()));
    }

    /** A new set the caller may change. */
    public Set<String> getUsedRetentionTags() {
        return new HashSet<>(prefs.getStringSet(KEY_RETENTION_TAGS, new HashSet<>()));
    }

    public void markWinbackTagUsed(String tag) {
        Set<String> tags = getUsedWinbackTags();
        tags.add(tag);
        editor.putStringSet(KEY_WINBACK_TAGS, tags);
        applyChanges();
    }

    public void markRetentionTagUsed(String tag) {
        Set<String> tags = getUsedRetentionTags();
        tags.add(tag);
        editor.putStringSet(KEY_RETENTION_TAGS, tags);
        applyChanges();
    }
}
