// Stand-in for androidx.browser's CustomTabColorSchemeParams: the toolbar colours of a sign-in page.
package androidx.browser.customtabs;

public final class CustomTabColorSchemeParams {
    public final Integer toolbarColor;
    public final Integer navigationBarColor;

    CustomTabColorSchemeParams(Integer toolbarColor, Integer navigationBarColor) {
        this.toolbarColor = toolbarColor;
        this.navigationBarColor = navigationBarColor;
    }

    public static final class Builder {
        private Integer toolbarColor;
        private Integer navigationBarColor;

        public Builder setToolbarColor(int color) {
            // The alpha is kept as given, while the library's builder forces the colour opaque.
            toolbarColor = color;
            return this;
        }

        public Builder setNavigationBarColor(int color) {
            navigationBarColor = color;
            return this;
        }

        public CustomTabColorSchemeParams build() {
            return new CustomTabColorSchemeParams(toolbarColor, navigationBarColor);
        }
    }
}
