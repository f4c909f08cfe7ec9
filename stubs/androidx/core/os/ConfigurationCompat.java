// Stand-in for androidx.core.os.ConfigurationCompat (androidx.core).
package androidx.core.os;

import android.content.res.Configuration;

/**
 * Configuration helpers.
 */
public final class ConfigurationCompat {
    private ConfigurationCompat() {
    }

    public static LocaleListCompat getLocales(Configuration configuration) {
        // Unlike the library, this has no fallback below API 24.
        return LocaleListCompat.wrap(configuration.getLocales());
    }
}
