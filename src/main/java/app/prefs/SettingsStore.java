package app.prefs;

import android.content.Context;

import app.base.Preferences;

/**
 * The user's settings file (keys settings_*: language, VPN profile permission, language switch).
 */
public class SettingsStore extends Preferences {

    public static final String FILE = "halo_settings";

    public SettingsStore(Context context) {
        super(context, FILE);
    }
}
