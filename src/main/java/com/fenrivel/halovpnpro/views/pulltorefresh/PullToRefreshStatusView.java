/*
 * Standalone state panel with the same loading, failure and empty overlays as the pull-to-refresh
 * base view, but holding no content of its own. showState hides the whole panel on LOAD_SUCCESS
 * and otherwise makes it visible with one overlay shown. Both action buttons forward to the
 * listener set through setReconnectOnListener, and the message setters write to the text views
 * found in initViews.
 */
package com.fenrivel.halovpnpro.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.views.ProgressWheel;

import state.EmptyStateListener;
import state.FailureLayoutConfig;
import state.RefreshListener;
import state.StateLayoutConfig;

public class PullToRefreshStatusView extends RelativeLayout {

    public View loadingView;
    public View failureView;
    public View emptyView;
    public TextView failureMessage;
    public TextView emptyMessage;
    public TextView loadingMessage;

    /**
     * These are field initializers, so they exist when the constructor calls initViews.
     */
    public StateLayoutConfig emptyConfig = new StatusEmptyConfig();
    public FailureLayoutConfig failureConfig = new StatusFailureConfig();
    public EmptyStateListener reconnectListener;

    public ProgressWheel progressWheel;

    public PullToRefreshStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        // The loading layout, its text and its progress wheel come from fixed resources rather
        // than from a config.
        loadingView = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this, false);
        failureView = LayoutInflater.from(getContext()).inflate(failureConfig.getLayoutId(), this, false);
        emptyView = LayoutInflater.from(getContext()).inflate(emptyConfig.getLayoutId(), this, false);
        emptyMessage = emptyView.findViewById(emptyConfig.getMessageId());
        failureMessage = failureView.findViewById(failureConfig.getMessageId());
        loadingMessage = loadingView.findViewById(R.id.tvMessage);
        progressWheel = loadingView.findViewById(R.id.pwLoading);
        // The buttons are kept only in local variables; no field holds them after initViews.
        Button failureButton = failureView.findViewById(failureConfig.getButtonId());
        failureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectListener != null)
                    reconnectListener.onReconnect();
            }
        });
        Button emptyButton = emptyView.findViewById(emptyConfig.getButtonId());
        emptyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reconnectListener != null)
                    reconnectListener.onReconnect();
            }
        });
        // Loading is added last and so is drawn above the others; the panel starts in LOADING.
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(failureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState(PullToRefreshResultType.LOADING);
    }

    /**
     * Unlike the base view's showResultType, no state is recorded here. LOAD_NO_NETWORK,
     * PULL_TO_REFRESH and LOADING_HEADER reach default and change no visibility, so they do not
     * show the failure overlay.
     */
    public void showState(PullToRefreshResultType type) {
        switch (type) {
            case LOAD_SUCCESS:
                // Only the panel is hidden and the overlays keep their visibility; the next
                // non-success state sets all three again.
                setVisibility(View.GONE);
                break;
            case LOAD_FAILURE:
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                failureView.setVisibility(VISIBLE);
                emptyView.setVisibility(GONE);
                break;
            case EMPTY:
                setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                failureView.setVisibility(GONE);
                emptyView.setVisibility(VISIBLE);
                break;
            case LOADING:
                setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                failureView.setVisibility(GONE);
                emptyView.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage.setText(emptyMessage);
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage.setText(failureMessage);
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage.setText(loadingMessage);
    }


    public RefreshListener getRefreshOnListener() {
        return null;
    }

    public void setRefreshOnListener(RefreshListener listener) {
    }

    public void setReconnectOnListener(EmptyStateListener listener) {
        this.reconnectListener = listener;
    }

    /**
     * Default layout and ids for the empty overlay; StatusFailureConfig supplies the same for the
     * failure overlay.
     */
    public class StatusEmptyConfig extends StateLayoutConfig {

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

    public class StatusFailureConfig extends FailureLayoutConfig {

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
}
