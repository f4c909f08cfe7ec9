/*
 * Pre-draw listener whose return value, taken from bl.j on the stored target, decides whether
 * Android goes on to draw the pending frame.
 */
package app.callbacks;

import android.view.ViewTreeObserver;

import com.chartboost.sdk.impl.bl;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final bl target;

    public PreDrawListener(bl target) {
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        return bl.j(this.target);
    }
}
