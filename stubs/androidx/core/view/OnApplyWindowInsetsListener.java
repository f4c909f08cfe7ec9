// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (androidx.core).
package androidx.core.view;

import android.view.View;

/**
 * Handles the window insets dispatched to a view; returns what is left for its children.
 */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
