/*
 * Forwards touches to RecyclerView after deciding whether the parent view may intercept them. A
 * down event (action 0) stores the start point and blocks interception. Each move event (action 2)
 * measures the offset from that point and allows interception once this list cannot scroll any
 * further in the drag direction.
 */
package com.fenrivel.halovpnpro.views.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UltimateChildRecyclerView extends UltimateRecyclerView {

    public float deltaY;
    public float touchX;
    public float touchY;
    public float deltaX;
    public float touchDownY;
    public float touchDownX;

    public UltimateChildRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction);
    }

    // Keeps the parent from intercepting while this list can still scroll in the drag direction
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Other actions, such as up (1) or cancel (3), leave the parent's last setting untouched.
        if (action != 0) {
            if (action == 2) {
                touchX = motionEvent.getX();
                touchY = motionEvent.getY();
                deltaX = touchX - touchDownX;
                float diffY = touchY - touchDownY;
                deltaY = diffY;
                // A negative offset means the finger moved up, toward later items, so
                // canScrollVertically(1) decides. For example, a down at y=300 and a move at y=250
                // give -50.
                if (diffY < 0.0f) {
                    if (!canScrollVertically(1)) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else if (!canScrollVertically(-1)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        } else {
            touchDownX = motionEvent.getX();
            touchDownY = motionEvent.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
