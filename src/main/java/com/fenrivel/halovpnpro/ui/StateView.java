package com.fenrivel.halovpnpro.ui;

import android.app.Activity;
import android.view.View;

import app.ui.ViewStateHelper;

/**
 * The loading / error / empty block of a mail list screen, drawn by ViewStateHelper into the
 * shared state layout. A null state view makes every call a no-op.
 */
public class StateView {

    /** One state of a list: loading, content (state hidden), error or empty. */
    public static final class ListState {
        static final int LOADING = 0;
        static final int CONTENT = 1;
        static final int ERROR = 2;
        static final int EMPTY = 3;

        final int kind;
        final CharSequence message;
        final boolean flag;
        final int messageRes;

        private ListState(int kind, CharSequence message, boolean flag, int messageRes) {
            this.kind = kind;
            this.message = message;
            this.flag = flag;
            this.messageRes = messageRes;
        }

        /** showSkeleton false keeps the block hidden, e.g. while a pull-to-refresh spins. */
        public static ListState loadingState(CharSequence message, boolean showSkeleton) {
            return new ListState(LOADING, message, showSkeleton, 0);
        }

        public static ListState contentState() {
            return new ListState(CONTENT, null, false, 0);
        }

        public static ListState errorState(CharSequence message, boolean showRetry) {
            return new ListState(ERROR, message, showRetry, 0);
        }

        public static ListState emptyState(int messageRes) {
            return new ListState(EMPTY, null, false, messageRes);
        }
    }

    private final Activity activity;
    private final View stateView;

    public StateView(Activity activity, View stateView) {
        this.activity = activity;
        this.stateView = stateView;
    }

    public void show(ListState state) {
        switch (state.kind) {
            case ListState.LOADING:
                showLoading(state.message, state.flag);
                break;
            case ListState.ERROR:
                showError(state.message, state.flag);
                break;
            case ListState.EMPTY:
                showEmpty(state.messageRes);
                break;
            case ListState.CONTENT:
            default:
                hide();
                break;
        }
    }

    public void showLoading(CharSequence message, boolean showSkeleton) {
        if (!showSkeleton) {
            hide();
            return;
        }
        ViewStateHelper.showMailStateDetailed(activity, stateView, message, true, false, false, false, false);
    }

    /** Error styling with the message under the error title; showRetry shows the retry button. */
    public void showError(CharSequence message, boolean showRetry) {
        ViewStateHelper.showMailState(activity, stateView, message, showRetry, false);
    }

    public void showEmpty(int messageRes) {
        ViewStateHelper.showMailStateDetailed(activity, stateView, activity.getString(messageRes),
                false, false, false, false, false);
    }

    public void hide() {
        ViewStateHelper.hide(stateView);
    }
}
