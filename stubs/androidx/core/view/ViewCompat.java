// Stand-in for androidx.core.view.ViewCompat (androidx.core): View helpers, forwarded to the platform.
package androidx.core.view;

import android.view.View;

/**
 * View helpers.
 */
public class ViewCompat {
    protected ViewCompat() {
    }

    /** Installs the listener as the view's platform insets listener (null removes it). */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
