// Stand-in for androidx.recyclerview.widget.GridLayoutManager (androidx.recyclerview): items in equal columns.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * A vertical grid of spanCount columns.
 */
public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
