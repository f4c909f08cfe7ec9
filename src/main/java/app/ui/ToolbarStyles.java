/*
 * Styles toolbar parts: two helpers put a ripple background on a view and drop its foreground, and
 * the back-icon helpers set the back navigation icon and, only for a DawnToolbar, convert dp title
 * insets to pixels. Other Toolbar types get the icon but keep their existing title insets.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.widget.DawnToolbar;

public abstract class ToolbarStyles {

    public static void setRippleIconBackground(View view) {
        view.setBackgroundResource(R.drawable.bg_halo_mail_toolbar_icon_ripple);
        view.setForeground(null);
    }

    public static void setRipplePillBackground(View view) {
        view.setBackgroundResource(R.drawable.bg_halo_mail_toolbar_pill_ripple);
        view.setForeground(null);
    }

    public static void setBackIcon(Toolbar toolbar) {
        // Results in a first inset of 52 dp and a second of 16 dp.
        setBackIconWithInset(toolbar, 16);
    }

    public static void setBackIconWithInset(Toolbar toolbar, int titleInsetDp) {
        toolbar.setNavigationIcon(R.drawable.ic_dawn_back);
        if (toolbar instanceof DawnToolbar) {
            DawnToolbar dawnToolbar = (DawnToolbar) toolbar;
            dawnToolbar.setTitleInsets(dpToPx(toolbar, 52.0F), dpToPx(toolbar, titleInsetDp));
        }
    }

    public static void setBackIconInsets(Toolbar toolbar, int startInsetDp, int endInsetDp) {
        toolbar.setNavigationIcon(R.drawable.ic_dawn_back);
        if (toolbar instanceof DawnToolbar) {
            ((DawnToolbar) toolbar).setTitleInsets(
                    dpToPx(toolbar, startInsetDp),
                    dpToPx(toolbar, endInsetDp));
        }
    }

    /**
     * Rounds to the nearest pixel; for example 16 dp at density 2.0 gives 32 px, and 52 dp at
     * density 1.5 gives 78 px.
     */
    public static int dpToPx(Toolbar toolbar, float displayMetrics) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                displayMetrics,
                toolbar.getResources().getDisplayMetrics()));
    }
}
