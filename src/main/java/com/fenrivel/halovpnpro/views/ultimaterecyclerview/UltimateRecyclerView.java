/*
 * RecyclerView that tracks which items are visible and decides during scrolling when the next
 * batch should load. setLayoutManager classifies the manager once and attaches a fresh scroll
 * listener. On each scroll, that listener refreshes counts and positions through updateLayoutInfo.
 * It then clears the loading flag when the item count has grown, and sets the flag again once the
 * view nears the end. The footer status, which setFooterStatus also passes to a
 * FooterStatusAdapter, gates that trigger.
 */
package com.fenrivel.halovpnpro.views.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import adapters.FooterStatusAdapter;

public class UltimateRecyclerView extends RecyclerView {
    /**
     * Allocated on the first staggered update and reused afterwards. Its length stays fixed at the
     * first value getSpanCount() returned.
     */
    public int[] staggeredPositions;
    public LayoutManagerType layoutManagerType;
    public int firstVisiblePosition, lastVisiblePosition;
    /**
     * Stays true from a load trigger until the item count rises above itemCountAtLastLoad.
     */
    public boolean loadingMore = false;
    public int visibleChildCount = 0;
    public int totalItemCount = 0;
    /**
     * Holds the total from before the most recent change in total, and keeps that value while the
     * total stays the same.
     */
    public int previousItemCount = 0;
    public int itemCountAtLastLoad = 0;
    /**
     * Starts as FOOTER_LOADING_FINISH, the only status under which the scroll listener may trigger
     * a load.
     */
    public UltimateRecyclerAdapterFooterStatus footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_LOADING_FINISH;

    private void init() {

    }

    public UltimateRecyclerAdapterFooterStatus getFooterStatus() {
        return footerStatus;
    }

    public enum LayoutManagerType {
        LINEAR, GRID, STAGGERED_GRID, FLEX;

        public static LayoutManagerType[] all() {
            return new LayoutManagerType[]{LINEAR, GRID, STAGGERED_GRID, FLEX};
        }
    }

    /**
     * Skips -1 entries; if every entry is -1, or the array is empty, the result is 0.
     */
    public final int findMaxPosition(int[] positions) {
        int max = 0;
        for (int position : positions) {
            if (position != -1 && max < position) {
                max = position;
            }
        }
        return max;
    }

    /**
     * Skips -1 entries; if none remain, the result stays Integer.MAX_VALUE. For example, {-1, 4,
     * 7} gives 4, and {-1, -1} gives MAX_VALUE.
     */
    public final int findMinPosition(int[] positions) {
        int min = Integer.MAX_VALUE;
        for (int position : positions) {
            if (position != -1 && position < min) {
                min = position;
            }
        }
        return min;
    }

    public interface LoadMoreListener {
    }

    public final void addScrollListener() {
        // Removes every scroll listener on this view, including ones added elsewhere, so repeated
        // setLayoutManager calls leave only one copy of this listener.
        clearOnScrollListeners();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean shouldLoadMore;
                boolean nearEnd;
                super.onScrolled(recyclerView, dx, dy);
                UltimateRecyclerView.refreshLayoutInfo(UltimateRecyclerView.this);
                // A load counts as done once the total rises above the count saved when it began.
                // For example, with 40 saved and 60 now, the flag is cleared and 60 is saved.
                if (isLoadingMore(UltimateRecyclerView.this) && getTotalItemCount(UltimateRecyclerView.this) > getItemCountAtLastLoad(UltimateRecyclerView.this)) {
                    setLoadingMore(UltimateRecyclerView.this, false);
                    setItemCountAtLastLoad(UltimateRecyclerView.this, getTotalItemCount(UltimateRecyclerView.this));
                }
                int lastVisible = getLastVisiblePosition(UltimateRecyclerView.this);
                // Size of the newest batch. For example, a previous count of 20 and a total of 40
                // give 20, so the threshold is 20/2 + 20 = 30, and a last visible position of 30
                // triggers a load.
                int newItemCount = getTotalItemCount(UltimateRecyclerView.this) - getPreviousItemCount(UltimateRecyclerView.this);
                int previousCount = getPreviousItemCount(UltimateRecyclerView.this);
                // load more once scrolled past the middle of the newest batch, or when the end is visible
                if (lastVisible >= (newItemCount / 2) + previousCount) {
                    shouldLoadMore = true;
                } else {
                    shouldLoadMore = false;
                }

                if (!shouldLoadMore) {
                    // Fallback for when the first visible position has reached the last screenful.
                    // For example, a total of 40 with 8 children attached needs a first visible
                    // position of at least 32.
                    if (getTotalItemCount(UltimateRecyclerView.this) - getVisibleChildCount(UltimateRecyclerView.this) <= getFirstVisiblePosition(UltimateRecyclerView.this)) {
                        nearEnd = true;
                    }else {
                        nearEnd = false;
                    }
                    shouldLoadMore = nearEnd;
                }
                // Loading starts only when the view is near the end, the footer status is
                // FOOTER_LOADING_FINISH, and no load is already running.
                if (shouldLoadMore && getFooterStatusOf(UltimateRecyclerView.this) == UltimateRecyclerAdapterFooterStatus.FOOTER_LOADING_FINISH && !isLoadingMore(UltimateRecyclerView.this)) {
                    getLoadMoreListener(UltimateRecyclerView.this);
                    // Setting the flag and saving the current total block further triggers until
                    // the check at the top of this method sees the total rise above this value.
                    setLoadingMore(UltimateRecyclerView.this, true);
                    setItemCountAtLastLoad(UltimateRecyclerView.this, getTotalItemCount(UltimateRecyclerView.this));
                }
            }
        });
    }

    /**
     * Needs both a layout manager and layoutManagerType; without either, the first call on it
     * throws NullPointerException.
     */
    public final void updateLayoutInfo() {
        LayoutManager layoutManager = getLayoutManager();
        visibleChildCount = layoutManager.getChildCount();
        int itemCount = layoutManager.getItemCount();
        int previousTotal = totalItemCount;
        // previousItemCount changes only when the total changes. For example, totals of 20 then 40
        // leave it at 20 through any number of scrolls at 40.
        if (itemCount != previousTotal) {
            previousItemCount = previousTotal;
        }
        totalItemCount = itemCount;
        int ordinal = layoutManagerType.ordinal();
        if (ordinal != 0) {
            // GRID reuses the linear lookups because GridLayoutManager extends
            // LinearLayoutManager. FLEX (ordinal 3) matches no branch, so both positions keep
            // their old values.
            if (ordinal == 1) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            } else if (ordinal == 2) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                if (staggeredPositions == null) {
                    staggeredPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findFirstVisibleItemPositions(staggeredPositions);
                staggeredGridLayoutManager.findLastVisibleItemPositions(staggeredPositions);
                firstVisiblePosition = findMinPosition(this.staggeredPositions);
                lastVisiblePosition = findMaxPosition(this.staggeredPositions);
            }
        } else {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        }
    }

    /**
     * The status is always stored here and read by the scroll listener. It reaches the adapter
     * only if the adapter is a FooterStatusAdapter.
     */
    public void setFooterStatus(UltimateRecyclerAdapterFooterStatus ultimateRecyclerAdapterFooterStatus) {
        this.footerStatus = ultimateRecyclerAdapterFooterStatus;
        if (getAdapter() instanceof FooterStatusAdapter) {
            ((FooterStatusAdapter) getAdapter()).setFooterStatus(ultimateRecyclerAdapterFooterStatus);
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        LayoutManager currentLayoutManager = getLayoutManager();
        // Classification happens only while the type is null, so later calls keep the first
        // detected type but still re-register the listener.
        if (this.layoutManagerType == null) {
            // GridLayoutManager is tested before LinearLayoutManager because it is a subclass; in
            // the other order, every grid would be classified LINEAR.
            if (currentLayoutManager instanceof GridLayoutManager) {
                this.layoutManagerType = LayoutManagerType.GRID;
            } else if (currentLayoutManager instanceof LinearLayoutManager) {
                this.layoutManagerType = LayoutManagerType.LINEAR;
            } else if (currentLayoutManager instanceof StaggeredGridLayoutManager) {
                this.layoutManagerType = LayoutManagerType.STAGGERED_GRID;
            } else {
                // Reached for any other manager, including null, after super.setLayoutManager has
                // already applied it.
                throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }
        addScrollListener();
    }

    public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
    }

    public UltimateRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public static int getFirstVisiblePosition(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.firstVisiblePosition;
    }

    public static UltimateRecyclerAdapterFooterStatus getFooterStatusOf(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.footerStatus;
    }

    public static boolean isLoadingMore(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.loadingMore;
    }

    public static int getLastVisiblePosition(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.lastVisiblePosition;
    }

    public static LoadMoreListener getLoadMoreListener(UltimateRecyclerView ultimateRecyclerView) {
        return null;
    }

    public static int getPreviousItemCount(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.previousItemCount;
    }

    public static int getItemCountAtLastLoad(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.itemCountAtLastLoad;
    }

    public static int getTotalItemCount(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.totalItemCount;
    }

    public static int getVisibleChildCount(UltimateRecyclerView ultimateRecyclerView) {
        return ultimateRecyclerView.visibleChildCount;
    }

    public static void setLoadingMore(UltimateRecyclerView ultimateRecyclerView, boolean loadingMore) {
        ultimateRecyclerView.loadingMore = loadingMore;
    }

    public static void setItemCountAtLastLoad(UltimateRecyclerView ultimateRecyclerView, int count) {
        ultimateRecyclerView.itemCountAtLastLoad = count;
    }

    public static void refreshLayoutInfo(UltimateRecyclerView ultimateRecyclerView) {
        ultimateRecyclerView.updateLayoutInfo();
    }
}
