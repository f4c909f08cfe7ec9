/*
 * Reads the WindowInsets carried by a WindowMetrics object through its getWindowInsets accessor.
 */
package app.callbacks;

import android.view.WindowInsets;
import android.view.WindowMetrics;

public abstract class WindowInsetsHelper {
    public static WindowInsets windowInsetsOf(WindowMetrics metrics) {
        return metrics.getWindowInsets();
    }
}
