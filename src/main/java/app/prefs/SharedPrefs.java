package app.prefs;

import android.content.Context;

import app.base.Preferences;

/**
 * The app's general preferences file (ad records, account, rating counts, connect times,
 * cached remote config).
 */
public class SharedPrefs extends Preferences {

    public static final String FILE = "halo_prefs";

    public SharedPrefs(Context context) {
        super(context, FILE);
    }

    public long getLong(String key, long deflt) {
        return getLongOr(key, deflt);
    }

    public String getString(String key, String deflt) {
        return getStringOr(key, deflt);
    }
}
