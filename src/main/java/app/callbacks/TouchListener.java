/*
 * Touch listener that routes each event, with the touched view and the stored yg target, to
 * s2_2.a. The returned boolean tells Android whether the event was consumed.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.chartboost.sdk.impl.s2_2;
import com.chartboost.sdk.impl.yg;

public final class TouchListener implements View.OnTouchListener {
    public final yg target;

    public TouchListener(yg target) {
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return s2_2.a(this.target, view, event);
    }
}
