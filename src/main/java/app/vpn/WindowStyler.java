/*
 * Paints an activity's window and system bars from two color resources. The top color fills the
 * window background, decor view, content view and status bar, and the bottom color fills the
 * navigation bar and its divider. It also lets content draw behind the system bars and sets the
 * bar icon appearance from darkIcons.
 */
package app.vpn;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public abstract class WindowStyler {

  /**
   * Uses the dawn sky colors, with true passed as darkIcons.
   */
  public static void applyDefaultTheme(Activity activity) {
    applyWindowColors(activity,
        R.color.dawn_sky_top,
        R.color.dawn_sky_bottom,
        true);
  }

  public static void applyWindowColors(Activity activity,
      int topColorRes,
      int bottomColorRes,
      boolean darkIcons) {
    Window window = activity.getWindow();
    int topColor = ContextCompat.getColor(activity, topColorRes);
    int bottomColor = ContextCompat.getColor(activity, bottomColorRes);
    // Content now draws under the system bars, so layouts must apply insets themselves.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setBackgroundDrawable(new ColorDrawable(topColor));
    window.setStatusBarColor(topColor);
    window.setNavigationBarColor(bottomColor);
    View decorView = window.getDecorView();
    decorView.setBackgroundColor(topColor);
    // The content view can be null if the activity has not set its content yet.
    View contentView = activity.findViewById(android.R.id.content);
    if (contentView != null) {
      contentView.setBackgroundColor(topColor);
    }
    // The divider color needs API 28 and contrast control needs API 29; older versions skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(bottomColor);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // With enforcement off, the system adds no scrim over the chosen navigation color.
      window.setNavigationBarContrastEnforced(false);
    }
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(window, decorView);
    // apply the requested appearance to both system bars
    controller.setAppearanceLightStatusBars(darkIcons);
    // A light bar appearance draws dark icons, so true gives dark icons on both bars.
    controller.setAppearanceLightNavigationBars(darkIcons);
  }
}
