// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout (androidx.swiperefreshlayout): pull down to refresh.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout around one scrolling child: a downward drag, started while the child is at its
 * top and longer than the trigger distance, turns refreshing on and tells the listener.
 */
public class SwipeRefreshLayout extends FrameLayout {
    private OnRefreshListener refreshListener;
    private OnChildScrollUpCallback childScrollUpCallback;
    private boolean refreshing;
    private int distanceToTriggerSync;
    private final int touchSlop;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        distanceToTriggerSync = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        childScrollUpCallback = callback;
    }

    /** Shows or hides the refreshing state; setting it in code does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Colors of the progress spinner (not drawn here). */
    public void setColorSchemeResources(int... colorResIds) {
    }

    /** Background of the progress spinner (not drawn here). */
    public void setProgressBackgroundColorSchemeResource(int colorRes) {
    }

    public void setDistanceToTriggerSync(int distance) {
        distanceToTriggerSync = distance;
    }

    private boolean canChildScrollUp() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (childScrollUpCallback != null) {
            return childScrollUpCallback.canChildScrollUp(this, child);
        }
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return !canChildScrollUp();
            case MotionEvent.ACTION_UP:
                boolean trigger = dragging || ev.getY() - downY > touchSlop;
                dragging = false;
                if (trigger && ev.getY() - downY >= distanceToTriggerSync) {
                    refreshing = true;
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
            default:
                return true;
        }
    }

    /**
     * Told when a swipe asks for a refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Says whether the child can still scroll up (then a drag scrolls it instead).
     */
    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(SwipeRefreshLayout parent, View child);
    }
}
