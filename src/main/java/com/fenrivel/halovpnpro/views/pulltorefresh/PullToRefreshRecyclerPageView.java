/*
 * Adds a swipe-refresh recycler list as the content view and turns request callbacks into view
 * states. Callers hand innerListener to their request. On success it may first clear the adapter's
 * data, then handleLoadResult stops the refresh spinner, forwards to the outer listener field and
 * picks EMPTY or LOAD_SUCCESS from the adapter's data count. The outer listener must be set before
 * any callback arrives.
 */
package com.fenrivel.halovpnpro.views.pulltorefresh;

import listener.PullToRefreshListener;

import base.BaseListAdapter;

import app.api.result.ApiResult;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.fenrivel.halovpnpro.views.ultimaterecyclerview.UltimateRecyclerView;

public class PullToRefreshRecyclerPageView extends PullToRefreshBaseView {
    public UltimateRecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public int verticalOffset;

    public PullToRefreshRecyclerPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The base constructor has already built the overlays; this adds the content view after
        // them and calls showResultType again so the new content view starts hidden.
        initViews();
    }

    public final void initViews() {
        appBarView = LayoutInflater.from(getContext()).inflate(R.layout.layout_recycler_success, this, false);
        recyclerView = appBarView.findViewById(R.id.rvContent);
        refreshLayout = appBarView.findViewById(R.id.layoutSwipeRefresh);
        // The pull distance needed to start a refresh comes from a dimension resource.
        refreshLayout.setDistanceToTriggerSync((int) getContext().getResources().getDimension(R.dimen.refresh_distance_to_trigger));
        addView(appBarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showResultType(PullToRefreshResultType.LOADING);
    }

    public UltimateRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getLayoutSwipeRefresh() {
        return refreshLayout;
    }


    public void setFooterStatus(UltimateRecyclerAdapterFooterStatus status) {
        recyclerView.setFooterStatus(status);
    }

    public void handleLoadResult(Object result, ApiResult apiResult) {
        refreshLayout.setRefreshing(false);
        recyclerView.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT);
        // The outer listener is called first, so the view state is decided from the adapter's
        // item count after it has added its data.
        listener.onSuccess(result, apiResult);
        if (recyclerView.getAdapter() instanceof BaseListAdapter) {
            BaseListAdapter<?> baseAdapter = (BaseListAdapter<?>) recyclerView.getAdapter();
            // retryCount 0 with no data gives EMPTY and retryCount 0 with data gives LOAD_SUCCESS;
            // any other retryCount gives LOAD_SUCCESS even for an empty list, and an adapter of
            // another type always gives LOAD_SUCCESS.
            if (apiResult.retryCount == 0 && baseAdapter.getDataCount() == 0) {
                showResultType(PullToRefreshResultType.EMPTY);
            } else if (apiResult.retryCount == 0 && baseAdapter.getDataCount() != 0) {
                recyclerView.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT);
                showResultType(PullToRefreshResultType.LOAD_SUCCESS);
            } else {
                showResultType(PullToRefreshResultType.LOAD_SUCCESS);
            }
        } else {
            showResultType(PullToRefreshResultType.LOAD_SUCCESS);
        }
    }

    /**
     * Stands between the request and the outer listener; each callback ends by forwarding to the
     * outer one.
     */
    public PullToRefreshListener innerListener = new PullToRefreshListener() {

        @Override
        public void onStart(ApiResult result) {
            listener.onStart(result);
        }

        @Override
        public void onSuccess(Object result, ApiResult apiResult) {
            // The request may ask for the old list data to be dropped first
            if (apiResult.params != null) {
                if (apiResult.params.containsKey("tag_clear_data_by_refresh")) {
                    String value = apiResult.params.get("tag_clear_data_by_refresh");
                    // Only the exact value "1" clears; any other value or a missing key keeps the
                    // current items.
                    if ("1".equals(value)) {
                        if (recyclerView.getAdapter() instanceof BaseListAdapter) {
                            BaseListAdapter<?> baseAdapter = (BaseListAdapter<?>) recyclerView.getAdapter();
                            baseAdapter.clearData();
                        }
                        // notifyDataSetChanged runs for any adapter type, though only a
                        // BaseListAdapter is cleared.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            handleLoadResult(result, apiResult);
        }

        @Override
        public void onFailure(ApiResult result, Throwable e) {
            refreshLayout.setRefreshing(false);
            recyclerView.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT);
            // The failure overlay replaces the list only when a BaseListAdapter holds no data, so
            // a failed refresh keeps loaded items on screen; the failure text is the request's
            // method.
            if (recyclerView.getAdapter() instanceof BaseListAdapter) {
                BaseListAdapter<?> baseAdapter = (BaseListAdapter<?>) recyclerView.getAdapter();
                if (baseAdapter.getDataCount() == 0) {
                    showResultType(PullToRefreshResultType.LOAD_FAILURE);
                    failureMessage.setText(result.method);
                }
            }
            listener.onFailure(result, e);
        }
    };

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }
}
