// Stand-in for androidx.core.view.WindowInsetsControllerCompat (androidx.core): the window's system bar appearance.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Sets light or dark system bar icons through the platform insets controller.
 */
public final class WindowInsetsControllerCompat {
    private final Window window;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
    }

    public void setAppearanceLightStatusBars(boolean isLight) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, isLight);
    }

    public void setAppearanceLightNavigationBars(boolean isLight) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, isLight);
    }

    private void setAppearance(int mask, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(on ? mask : 0, mask);
        }
    }
}
