// Stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview): a list view that creates and binds its adapter's item views.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a view holder for every adapter position, binds it and stacks the item views top to
 * bottom (in columns for a grid layout manager). notify* calls re-bind the changed items; other
 * changes rebuild the list, reusing holders of the same view type. Nothing is shown until both an
 * adapter and a layout manager are set, as in the library.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private boolean rangeChanged;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.attached.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attached.add(this);
        }
        holders.clear();
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            // A layout manager already set on another RecyclerView is taken over silently here;
            // the library throws IllegalArgumentException in that case.
            layout.recyclerView = this;
        }
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void clearOnScrollListeners() {
        scrollListeners.clear();
    }

    /** Creates or reuses a holder for each position and binds it. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        Map<Integer, Deque<ViewHolder>> pool = new HashMap<>();
        for (ViewHolder holder : holders) {
            pool.computeIfAbsent(holder.itemViewType, k -> new ArrayDeque<>()).add(holder);
        }
        holders.clear();
        removeAllViews();
        if (adapter != null && layoutManager != null) {
            // Holders are created and bound for all count positions at once, and every item view
            // is added, while the library creates and binds only the items that fit in view.
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                int type = adapter.getItemViewType(i);
                Deque<ViewHolder> free = pool.get(type);
                ViewHolder holder = free != null && !free.isEmpty() ? free.poll() : adapter.onCreateViewHolder(this, type);
                holder.itemViewType = type;
                adapter.onBindViewHolder(holder, i, Collections.emptyList());
                holders.add(holder);
                addView(holder.itemView);
            }
        }
        rangeChanged = true;
        requestLayout();
        invalidate();
    }

    /** Re-binds the given positions, or rebuilds when a view type changed. */
    @SuppressWarnings("unchecked")
    void rebind(int start, int count, Object payload) {
        if (adapter == null || layoutManager == null) {
            return;
        }
        if (adapter.getItemCount() != holders.size()) {
            rebuild();
            return;
        }
        List<Object> payloads = payload == null ? Collections.emptyList() : Collections.singletonList(payload);
        for (int i = Math.max(0, start); i < start + count && i < holders.size(); i++) {
            if (adapter.getItemViewType(i) != holders.get(i).itemViewType) {
                rebuild();
                return;
            }
        }
        for (int i = Math.max(0, start); i < start + count && i < holders.size(); i++) {
            adapter.onBindViewHolder(holders.get(i), i, payloads);
        }
        requestLayout();
        invalidate();
    }

    private int spanCount() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        int spans = spanCount();
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int columnSpec = width == 0
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(innerWidth / spans, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int contentHeight = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Items are measured and placed by the RecyclerView itself, in equal columns of
            // innerWidth / spans; in the library the layout manager does this work.
            child.measure(
                    getChildMeasureSpec(columnSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(unspecified, lp.topMargin + lp.bottomMargin, lp.height));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            widest = Math.max(widest, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            if (i % spans == spans - 1 || i == getChildCount() - 1) {
                contentHeight += rowHeight;
                rowHeight = 0;
            }
        }
        int measuredWidth = width == 0 ? widest * spans + getPaddingLeft() + getPaddingRight() : width;
        setMeasuredDimension(
                resolveSize(Math.max(measuredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(contentHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()),
                        heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int spans = spanCount();
        int columnWidth = Math.max(0, r - l - getPaddingLeft() - getPaddingRight()) / spans;
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + (i % spans) * columnWidth + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (i % spans == spans - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        if (rangeChanged) {
            // As in the library, a layout that changes the visible range reports a scroll of 0, 0.
            rangeChanged = false;
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrolled(this, 0, 0);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Layout parameters of an item view.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Supplies the item count, creates holders for view types and binds them to positions.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> attached = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Binds with the payloads of a partial change; without any it is a full bind. */
        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(attached)) {
                rv.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount, null);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (RecyclerView rv : new ArrayList<>(attached)) {
                // Each attached list re-binds at once, inside this call; the library only records
                // the change and binds on the next layout pass.
                rv.rebind(positionStart, itemCount, payload);
            }
        }
    }

    /**
     * Holds one item view.
     */
    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Decides how items are arranged; here only the number of columns differs.
     */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int spanCount() {
            return 1;
        }

        /** The adapter's item count, 0 when there is none. */
        public int getItemCount() {
            Adapter a = recyclerView == null ? null : recyclerView.getAdapter();
            return a == null ? 0 : a.getItemCount();
        }

        public int getChildCount() {
            // This counts every item view, since all are added; in the library it counts only the
            // children currently laid out.
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        /** The first/last position whose item view lies (partly) inside the list's bounds. */
        int findVisible(boolean first) {
            if (recyclerView == null) {
                return NO_POSITION;
            }
            // Child index i equals adapter position i, because rebuild adds one view per position
            // in order; visibility is measured against this view's scrollY and height.
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            int found = NO_POSITION;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getBottom() > top && child.getTop() < bottom) {
                    if (first) {
                        return i;
                    }
                    found = i;
                }
            }
            return found;
        }
    }

    /**
     * Told when the list scrolls, and with 0, 0 after a layout that changed the items.
     */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
