/*
 * Maps between language tags such as "fr-FR", display names and Android locales, and applies the
 * chosen tag. initLanguage and wrapContext read the settings_language_country preference,
 * normalize it with resolveLanguage, write it back when it changed, then split it with getLanguage
 * and getCountry into a Locale that becomes the JVM default and the resources' locale. Chinese
 * tags always resolve to "en-GB".
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import app.base.Preferences;
import app.prefs.SettingsStore;

import app.logging.Logger;

import java.util.HashMap;
import java.util.Locale;

public abstract class LanguageUtils {
    /**
     * Returns a fixed display name for each supported tag; empty, unknown or differently cased
     * tags fall back to "English".
     */
    public static String getLanguageName(String language) {
        if (TextUtils.isEmpty(language)) {
            return "English";
        }

        if ("en-GB".equals(language)) {
            return "English";
        } else if ("es-ES".equals(language)) {
            return "Espa\u00f1ol";
        } else if ("fr-FR".equals(language)) {
            return "Fran\u00e7ais";
        } else if ("de-DE".equals(language)) {
            return "Deutsch";
        } else if ("ja-JP".equals(language)) {
            return "\u65e5\u672c\u8a9e";
        } else if ("ar-AR".equals(language)) {
            return "\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629";
        } else if ("en-IN".equals(language)) {
            return "India";
        } else if ("hi-IN".equals(language)) {
            return "\u0939\u093f\u0928\u094d\u0926\u0940";
        } else if ("ru-RU".equals(language)) {
            return "\u0440\u0443\u0441\u0441\u043a\u0438\u0439";
        } else if ("fa-IR".equals(language)) {
            return "\u0641\u0627\u0631\u0633\u06cc";
        } else if ("my-MM".equals(language)) {
            return "\u1019\u103c\u1014\u103a\u1019\u102c";
        } else if ("id-ID".equals(language)) {
            return "Bahasa Indonesia";
        } else if ("ur-PK".equals(language)) {
            return "\u0627\u0631\u062f\u0648";
        } else if ("bn-BD".equals(language)) {
            return "\u09ac\u09be\u0982\u09b2\u09be";
        } else if ("zh-CN".equals(language)) {
            return "\u7b80\u4f53\u4e2d\u6587";
        } else if ("zh-TW".equals(language)) {
            return "\u7e41\u9ad4\u4e2d\u6587";
        }
        return "English";
    }

    /**
     * Maps a bare language code to the full tag used when the system country is ignored; the map
     * is raw, so values are cast to String on read.
     */
    public static HashMap languageMap = new HashMap();

    static {
        languageMap.put("en", "en-GB");
        languageMap.put("es", "es-ES");
        languageMap.put("fr", "fr-FR");
        languageMap.put("de", "de-DE");
        languageMap.put("ar", "ar-AR");
        languageMap.put("fa", "fa-IR");
        languageMap.put("my", "my-MM");
        languageMap.put("ru", "ru-RU");
        languageMap.put("hi", "hi-IN");
        languageMap.put("ja", "ja-JP");
        languageMap.put("id", "id-ID");
        languageMap.put("ur", "ur-PK");
        languageMap.put("bn", "bn-BD");
        languageMap.put("zh", "zh-CN");
    }

    /**
     * "en-IN" is kept as is, Chinese becomes "zh-TW" for Taiwan and "zh-CN" otherwise, a mapped
     * language takes its fixed country ("fr-CA" gives "fr-FR"), and anything else gives "en-GB".
     */
    public static String getSystemLanguageCountry() {
        String language = java.util.Locale.getDefault().getLanguage();
        String country = java.util.Locale.getDefault().getCountry();
        String key = language + "-" + country;

        if ("en-IN".equals(key)) {
            return key;
        }

        if ("zh".equals(language)) {
            if ("TW".equals(country)) {
                return "zh-TW";
            }
            return "zh-CN";
        } else if (languageMap.containsKey(language)) {
            String resultKey = (String) languageMap.get(language);
            return resultKey;
        }
        return "en-GB";
    }

    /**
     * Chinese means exactly "zh-CN" or "zh-TW", or a tag whose part before the first dash is "zh",
     * e.g. "zh-HK"; a bare "zh" has no dash, so getLanguage yields "en" and this returns false.
     */
    public static boolean isChinese(String language) {
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        if ("zh-CN".equals(language) || "zh-TW".equals(language)) {
            return true;
        }
        if ("zh".equals(getLanguage(language))) {
            return true;
        }
        return false;
    }

    public static boolean isNotChinese(String language) {
        return !isChinese(language);
    }

    /**
     * Empty input falls back to the system tag, the "zh-rCN" and "zh-rTW" forms are rewritten, and
     * any Chinese result becomes "en-GB"; e.g. "zh-rTW" becomes "zh-TW", then "en-GB". Other tags
     * pass through unchanged, so resolving an already resolved tag gives the same tag.
     */
    public static String resolveLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            language = getSystemLanguageCountry();
        }
        if ("zh-rCN".equals(language)) {
            language = "zh-CN";
        } else if ("zh-rTW".equals(language)) {
            language = "zh-TW";
        }
        if (isNotChinese(language)) {
            return language;
        }
        return "en-GB";
    }

    /**
     * Writing back only when the resolved tag differs keeps the stored preference normalized; the
     * same tag then drives the locale and the server manager's language.
     */
    public static void initLanguage(Context context) {
        Preferences preferences = new SettingsStore(context);

        String currentLanguageCountry = preferences.getString("settings_language_country");
        String realLanguageCountry = resolveLanguage(currentLanguageCountry);

        Logger.debug("LanguageUtils", "=====current:" + currentLanguageCountry + "=====resolved:" + realLanguageCountry);

        if (!TextUtils.equals(currentLanguageCountry, realLanguageCountry)) {
            preferences.putString("settings_language_country", realLanguageCountry);
            preferences.applyChanges();
        }

        setLocale(context, realLanguageCountry);
        app.servers.ServerManager.getInstance().setLanguage(realLanguageCountry);
    }

    /**
     * Resolves again, so callers may pass raw tags. An exception is handed to ErrorSink.ignore,
     * and the JVM default locale may already have changed by then.
     */
    public static void setLocale(Context context, String language) {
        String resolvedAs = resolveLanguage(language);
        String language2 = getLanguage(resolvedAs);
        String country2 = getCountry(resolvedAs);
        Logger.debug("LanguageUtils", "=====set:" + language2 + "-" + country2);

        try {
            Locale myLocale = new Locale(language2, country2);
            java.util.Locale.setDefault(myLocale);
            Configuration config = context.getResources().getConfiguration();
            config.setLocale(myLocale);
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception ex) {
            ErrorSink.ignore(ex);
        }
    }

    /**
     * Returns everything after the first dash, so "zh-Hant-TW" gives "Hant-TW", or "GB" when there
     * is no dash.
     */
    public static String getCountry(String language) {
        String country = "GB";
        if (language.contains("-")) {
            country = language.substring(language.indexOf("-") + 1);
        }
        return country;
    }

    /**
     * Returns the part before the first dash, or "en" when there is no dash, so a bare "fr" splits
     * into "en" and "GB".
     */
    public static String getLanguage(String language) {
        String language2 = java.util.Locale.ENGLISH.getLanguage();
        if (language.contains("-")) {
            language2 = language.substring(0, language.indexOf("-"));
        }
        return language2;
    }

    /**
     * Repeats initLanguage's preference normalization but returns a new Context from
     * createConfigurationContext instead of updating resources in place; it also changes the JVM
     * default locale.
     */
    public static Context wrapContext(Context context) {
        Preferences preferences = new SettingsStore(context);

        String currentLanguageCountry = preferences.getString("settings_language_country");
        String realLanguageCountry = resolveLanguage(currentLanguageCountry);

        if (!TextUtils.equals(currentLanguageCountry, realLanguageCountry)) {
            preferences.putString("settings_language_country", realLanguageCountry);
            preferences.applyChanges();
        }

        String language = getLanguage(realLanguageCountry);
        String country = getCountry(realLanguageCountry);

        Locale myLocale = new Locale(language, country);
        java.util.Locale.setDefault(myLocale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(myLocale);

        context = context.createConfigurationContext(config);

        return context;
    }
}
