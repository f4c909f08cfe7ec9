/*
 * Variant of the recycler page view whose request listener is built once by getInnerHttpListener
 * and then reused. A success on page 1 clears the list before the result is applied. A null
 * payload shows EMPTY without calling the outer listener, and every failure shows the failure
 * overlay. After setCancel(true), later successes return at once without stopping the refresh
 * spinner.
 */
package com.fenrivel.halovpnpro.views.pulltorefresh;

import listener.PullToRefreshListener;

import base.BaseListAdapter;

import app.api.result.ApiResult;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.fenrivel.halovpnpro.views.ultimaterecyclerview.UltimateRecyclerView;

public class PullToRefreshRecyclerView extends PullToRefreshBaseView {
	public UltimateRecyclerView recyclerView;
	public SwipeRefreshLayout refreshLayout;
	public boolean cancelled = false;
	public int verticalOffset;

	public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		appBarView = LayoutInflater.from(getContext()).inflate(R.layout.layout_recycler_success, this, false);
		recyclerView = appBarView.findViewById(R.id.rvContent);
		refreshLayout = appBarView.findViewById(R.id.layoutSwipeRefresh);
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
		// The state is set before the outer listener runs, so that listener can still change it;
		// with a null payload it is never called.
		if (apiResult.payload == null) {
			showResultType(PullToRefreshResultType.EMPTY);
		} else {
			showResultType(PullToRefreshResultType.LOAD_SUCCESS);
			listener.onSuccess(result, apiResult);
		}
	}

	public PullToRefreshListener innerListener;

	public PullToRefreshListener getInnerHttpListener() {
		if(innerListener == null) {
			innerListener = new PullToRefreshListener() {

				@Override
				public void onStart(ApiResult result) {
					listener.onStart(result);
				}

				@SuppressLint("NotifyDataSetChanged")
				@Override
				public void onSuccess(Object result, ApiResult apiResult) {
					// A cancelled view drops the result before any change, leaving the spinner and
					// the current overlay as they were.
					if(cancelled) return;
					// Page 1 means a fresh load, so old items are cleared and the adapter is
					// notified before handleLoadResult.
					if (getPageIndex() == 1) {
						if (recyclerView.getAdapter() instanceof BaseListAdapter) {
							BaseListAdapter<?> baseAdapter = (BaseListAdapter<?>) recyclerView.getAdapter();
							baseAdapter.clearData();
						}
						recyclerView.getAdapter().notifyDataSetChanged();
					}
					handleLoadResult(result, apiResult);
				}
				
				@Override
				public void onFailure(ApiResult result, Throwable e) {
					refreshLayout.setRefreshing(false);
					recyclerView.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT);
					// Unlike the page view, failure replaces the list whatever data it holds.
					showResultType(PullToRefreshResultType.LOAD_FAILURE);
					failureMessage.setText(result.method);
					listener.onFailure(result, e);
				}
			};
		}
		return innerListener;
	}

	public int getVerticalOffset() {
		return verticalOffset;
	}

	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	public void setCancel(boolean cancel) {
		this.cancelled = cancel;
	}

}
