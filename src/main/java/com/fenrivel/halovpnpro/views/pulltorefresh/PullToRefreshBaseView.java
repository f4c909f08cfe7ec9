/*
 * Stacks loading, failure and empty overlays, each inflated from a config object and sized to fill
 * the layout, and switches between them and an optional content view through showResultType.
 * Subclasses assign appBarView as that content view and drive the states from request callbacks.
 * Both overlay buttons call the shared reconnect listener, and pageIndex and pageDefaultSize carry
 * paging values for callers. setAppScrollRange shifts the overlays upward with a negative top
 * margin, and showCustomState can swap the empty overlay at any time.
 */
package com.fenrivel.halovpnpro.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import listener.PullToRefreshListener;
import state.EmptyStateListener;
import state.FailureLayoutConfig;
import state.LoadingLayoutConfig;
import state.RefreshListener;
import state.StateLayoutConfig;

import com.fenrivel.halovpnpro.R;

import java.util.concurrent.atomic.AtomicInteger;

public class PullToRefreshBaseView extends RelativeLayout {

    public View loadingView;
    public View failureView;
    public View emptyView;
    public TextView emptyMessage;
    public TextView failureMessage;
    public TextView loadingMessage;
    public Button emptyButton;
    public Button failureButton;
    public PullToRefreshListener listener;
    /**
     * Page number starting at 1; PullToRefreshRecyclerView treats page 1 as a fresh load that
     * clears its list.
     */
    public AtomicInteger pageIndex = new AtomicInteger(1);
    public int pageDefaultSize = 16;
    /**
     * Content view set by subclasses and null here, so every use checks it; it is shown only in
     * the LOAD_SUCCESS and PULL_TO_REFRESH states.
     */
    public View appBarView;
    /**
     * These are field initializers, so they exist by the time the constructor calls initViews.
     */
    public StateLayoutConfig stateConfig = new BaseEmptyConfig();
    public FailureLayoutConfig failureConfig = new BaseFailureConfig();
    public LoadingLayoutConfig loadingConfig = new BaseLoadingConfig();
    public EmptyStateListener reconnectListener;
    /**
     * Distance in pixels that applyScrollOffset pulls the overlays upward.
     */
    public int appScrollRange;
    public PullToRefreshResultType resultType;

    public PullToRefreshBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Each overlay is inflated against this layout only to resolve its attributes, without
        // attaching, and is added explicitly below.
        loadingView = LayoutInflater.from(getContext()).inflate(loadingConfig.getLayoutId(), this, false);
        failureView = LayoutInflater.from(getContext()).inflate(failureConfig.getLayoutId(), this, false);
        emptyView = LayoutInflater.from(getContext()).inflate(stateConfig.getLayoutId(), this, false);
        emptyMessage = emptyView.findViewById(stateConfig.getMessageId());
        failureMessage = failureView.findViewById(failureConfig.getMessageId());
        // The loading text is looked up by the empty config's message id, since the loading config
        // is only asked for its layout.
        loadingMessage = loadingView.findViewById(stateConfig.getMessageId());
        failureButton = failureView.findViewById(failureConfig.getButtonId());
        // The failure and empty buttons both forward to reconnectListener, which may be set later;
        // clicks before then do nothing.
        failureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectListener != null)
                    reconnectListener.onReconnect();
            }
        });
        emptyButton = emptyView.findViewById(stateConfig.getButtonId());
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectListener != null)
                    reconnectListener.onReconnect();
            }
        });
        // Loading is added last and so is drawn above the others; the view then starts in the
        // LOADING state.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(failureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showResultType(PullToRefreshResultType.LOADING);
    }

    /**
     * Wraps raw resource ids in a config and hands it to showCustomState; a messageId or btnOkId
     * of 0 skips that lookup.
     */
    public void addCustomState(int layoutId, int btnOkId, int messageId, String emptyMessage, EmptyStateListener listener) {
        StateLayoutConfig config = new StateLayoutConfig() {

            @Override
            public int getLayoutId() {
                return layoutId;
            }

            @Override
            public int getMessageId() {
                return messageId;
            }

            @Override
            public int getButtonId() {
                return btnOkId;
            }
        };
        showCustomState(config, emptyMessage, listener);
    }

    /**
     * The new empty view is inflated without a parent, so its match-parent size comes from
     * addView, and it stays visible whatever the current state until showResultType runs again. It
     * gets no scroll offset until applyScrollOffset is called again. With an id of 0 the matching
     * field is not reassigned, and the button here calls the given listener rather than
     * reconnectListener.
     */
    public void showCustomState(StateLayoutConfig config, String emptyMessage, EmptyStateListener listener) {
        stateConfig = config;
        if (emptyView != null) removeView(emptyView);
        emptyView = LayoutInflater.from(getContext()).inflate(config.getLayoutId(), null);
        if (config.getMessageId() != 0) {
            this.emptyMessage = emptyView.findViewById(config.getMessageId());
            this.emptyMessage.setText(emptyMessage);
        }
        if (config.getButtonId() != 0) {
            this.emptyButton = emptyView.findViewById(config.getButtonId());
            this.emptyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onReconnect();
                }
            });
        }
        if (emptyView != null) addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * LOAD_FAILURE and LOAD_NO_NETWORK share the failure overlay; LOADING_HEADER reaches default,
     * so resultType changes while every visibility stays as it was.
     */
    public void showResultType(PullToRefreshResultType type) {
        resultType = type;
        switch (type) {
        case LOAD_SUCCESS:
            if (appBarView != null) appBarView.setVisibility(VISIBLE);
            loadingView.setVisibility(GONE);
            failureView.setVisibility(GONE);
            emptyView.setVisibility(GONE);
            break;
        case LOAD_FAILURE:
        case LOAD_NO_NETWORK:
            if (appBarView != null) appBarView.setVisibility(GONE);
            loadingView.setVisibility(GONE);
            failureView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            break;
        case EMPTY:
            if (appBarView != null) appBarView.setVisibility(GONE);
            loadingView.setVisibility(GONE);
            failureView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
            break;
        case LOADING:
            if (appBarView != null) appBarView.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
            failureView.setVisibility(GONE);
            emptyView.setVisibility(GONE);
            break;
        case PULL_TO_REFRESH:
            if (appBarView != null) appBarView.setVisibility(VISIBLE);
            loadingView.setVisibility(GONE);
            failureView.setVisibility(GONE);
            emptyView.setVisibility(GONE);
            break;
        default:
            break;
        }
    }

    public int getPageIndex() {
        return pageIndex.get();
    }

    public void setPageIndex(int index) {
        this.pageIndex.set(index);
    }

    public int getPageDefaultSize() {
        return pageDefaultSize;
    }

    public void setPageDefaultSize(int pageDefaultSize) {
        this.pageDefaultSize = pageDefaultSize;
    }

    /**
     * These setters write to the views found in initViews or showCustomState.
     */
    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage.setText(emptyMessage);
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage.setText(failureMessage);
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage.setText(loadingMessage);
    }

    public void setEmptyRefreshMessage(String refreshMessage) {
        this.emptyButton.setText(refreshMessage);
    }

    public void setFailureRefreshMessage(String refreshMessage) {
        this.failureButton.setText(refreshMessage);
    }

    public void setStateListener(BaseStateListener listener) {}
    public RefreshListener getRefreshOnListener() {
        return null;
    }
    public void setRefreshOnListener(RefreshListener listener) {}
    public void setReconnectOnListener(EmptyStateListener listener) {
        this.reconnectListener = listener;
    }

    /**
     * Example: a range of 120 sets each overlay's top margin to -120, moving it up by 120 px; the
     * casts hold because the overlays were added with RelativeLayout params.
     */
    public void applyScrollOffset() {
        LayoutParams params = (LayoutParams) loadingView.getLayoutParams();
        params.topMargin = -getAppScrollRange();
        loadingView.setLayoutParams(params);
        LayoutParams failureParams = (LayoutParams) failureView.getLayoutParams();
        failureParams.topMargin = -getAppScrollRange();
        failureView.setLayoutParams(failureParams);
        LayoutParams emptyParams = (LayoutParams) emptyView.getLayoutParams();
        emptyParams.topMargin = -getAppScrollRange();
        emptyView.setLayoutParams(emptyParams);
    }

    /**
     * Only a positive range applies margins; 0 or less is stored but leaves the current margins
     * unchanged.
     */
    public void setAppScrollRange(int topMargin) {
        this.appScrollRange = topMargin;
        if (appScrollRange > 0)
            applyScrollOffset();
    }

    public int getAppScrollRange() {
        return appScrollRange;
    }

    public PullToRefreshResultType getType() {
        return resultType;
    }

    public interface BaseStateListener {

    }

    /**
     * Default layout and view ids for the empty overlay until showCustomState replaces it;
     * BaseFailureConfig and BaseLoadingConfig do the same for the other overlays.
     */
    public class BaseEmptyConfig extends StateLayoutConfig {

        @Override
        public int getLayoutId() {
            return R.layout.layout_empty;
        }

        @Override
        public int getMessageId() {
            return R.id.tvMessage;
        }

        @Override
        public int getButtonId() {
            return R.id.btnRefresh;
        }
    }

    public class BaseFailureConfig extends FailureLayoutConfig {

        @Override
        public int getLayoutId() {
            return R.layout.layout_failure;
        }

        @Override
        public int getMessageId() {
            return R.id.tvMessage;
        }

        @Override
        public int getButtonId() {
            return R.id.btnReconnect;
        }

    }

    public class BaseLoadingConfig extends LoadingLayoutConfig {

        @Override
        public int getLayoutId() {
            return R.layout.layout_loading;
        }

    }
}
