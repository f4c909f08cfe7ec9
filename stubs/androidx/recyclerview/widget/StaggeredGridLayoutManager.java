// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager (androidx.recyclerview): items in columns.
package androidx.recyclerview.widget;

/**
 * A vertical grid of spanCount columns (laid out here as equal rows).
 */
public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    private final int spanCount;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }

    /** For each column, the first visible position in it (or NO_POSITION). */
    public int[] findFirstVisibleItemPositions(int[] into) {
        return visiblePerSpan(into, true);
    }

    /** For each column, the last visible position in it (or NO_POSITION). */
    public int[] findLastVisibleItemPositions(int[] into) {
        return visiblePerSpan(into, false);
    }

    private int[] visiblePerSpan(int[] into, boolean first) {
        int[] result = into != null && into.length >= spanCount ? into : new int[spanCount];
        java.util.Arrays.fill(result, RecyclerView.NO_POSITION);
        if (recyclerView == null) {
            return result;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            android.view.View child = recyclerView.getChildAt(i);
            int span = i % spanCount;
            if (child.getBottom() > top && child.getTop() < bottom
                    && (!first || result[span] == RecyclerView.NO_POSITION)) {
                result[span] = i;
            }
        }
        return result;
    }
}
