// Stand-in for androidx.browser's CustomTabsIntent: the settings a sign-in page is opened with.
package androidx.browser.customtabs;

public final class CustomTabsIntent {
    public static final int COLOR_SCHEME_DARK = 2;

    /** Collects the page's look; nothing here draws it. */
    public static final class Builder {
        public Builder setDefaultColorSchemeParams(CustomTabColorSchemeParams params) {
            return this;
        }

        public Builder setColorScheme(int colorScheme) {
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            return this;
        }

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }
}
