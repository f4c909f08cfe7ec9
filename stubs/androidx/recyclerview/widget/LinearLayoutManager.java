// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx.recyclerview): items in one column.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A vertical list.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false);
    }
}
