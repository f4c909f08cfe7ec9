/*
 * Resolves a language value once, saves the result under settings_language_country, and passes
 * that same resolved value to ServerManager and to the context locale.
 */
package app.core;

import android.content.Context;

import app.base.Preferences;
import app.servers.ServerManager;
import app.util.LanguageUtils;

import app.prefs.SettingsStore;

public abstract class LanguageSetter {
    public static void saveLanguage(Context context, String language) {
        String languageCountry = LanguageUtils.resolveLanguage(language);
        Preferences preferences = new SettingsStore(context);
        preferences.putString("settings_language_country", languageCountry);
        preferences.applyChanges();
        ServerManager.getInstance().setLanguage(languageCountry);
        LanguageUtils.setLocale(context, languageCountry);
    }
}
