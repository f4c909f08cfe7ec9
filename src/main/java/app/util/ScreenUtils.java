/*
 * Reads the default display's width from WindowManager metrics, either in raw pixels or in dp.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class ScreenUtils {

    public static int getScreenWidthPx(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenWidthDp(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        int widthPixels = m.widthPixels;
        // Dividing by density and casting truncates, e.g. 1080 px at density 2.625 gives 411 dp.
        int widthDp = (int) (widthPixels / m.density);
        return widthDp;
    }

}
