/*
 * Switches a row made of an icon, title, leading text, time and unread marker between a loading
 * placeholder and its normal look. While loading, the icon gets a skeleton circle with its
 * children hidden, text views become blank skeleton lines, and these placeholders pulse in alpha.
 * Turning loading off reverses each step, restoring the given idle background or text and stopping
 * the pulse. The methods tolerate null views, so rows with missing parts can be passed in.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.fenrivel.halovpnpro.R;

public final class SkeletonUtil {

    /**
     * When loading is false the texts become the empty string and the icon returns to the blue
     * settings background; the unread marker is only hidden here, never made visible again.
     */
    public void applySkeleton(View iconView, TextView titleView, TextView leadingView, TextView timeView, View unreadView, boolean loading) {
        setSkeletonBackground(iconView, loading, R.drawable.bg_settings_icon_blue);
        setTextSkeleton(titleView, loading, "");
        setTextSkeleton(leadingView, loading, "");
        setTextSkeleton(timeView, loading, "");
        if (loading && unreadView != null) {
            unreadView.setVisibility(View.GONE);
        }
    }

    public final void setChildrenVisible(View view, boolean visible) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // INVISIBLE instead of GONE keeps the children's space, so the icon's layout size
            // stays the same while the skeleton shows.
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            for (int index = 0; index < group.getChildCount(); index++) {
                group.getChildAt(index).setVisibility(visibility);
            }
        }
    }

    public final void setSkeletonBackground(View view, boolean loading, int idleBackground) {
        if (view == null) {
            return;
        }
        view.setBackgroundResource(loading ? R.drawable.bg_halo_mail_skeleton_circle : idleBackground);
        setChildrenVisible(view, !loading);
        toggleAlphaPulse(view, loading);
    }

    public final void setTextSkeleton(android.widget.TextView textView, boolean loading,
                                        String idleText) {
        if (textView == null) {
            return;
        }
        if (loading) {
            textView.setText(" ");
            textView.setBackgroundResource(R.drawable.bg_halo_mail_skeleton_line);
            toggleAlphaPulse(textView, true);
        } else {
            // The pulse is stopped first so the view ends at full alpha before its background and
            // text are restored.
            toggleAlphaPulse(textView, false);
            textView.setBackground(null);
            textView.setText(idleText);
        }
    }

    public final void toggleAlphaPulse(View view, boolean loading) {
        if (view == null) {
            return;
        }
        if (!loading) {
            view.clearAnimation();
            view.setAlpha(1f);
            return;
        }
        // An animation already attached is left running, so repeated loading calls do not restart
        // the pulse.
        if (view.getAnimation() != null) {
            return;
        }
        // Fades between 45% and full opacity over 720 ms each way, reversing indefinitely until
        // loading is turned off.
        AlphaAnimation animation = new AlphaAnimation(0.45f, 1f);
        animation.setDuration(720L);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }
}
