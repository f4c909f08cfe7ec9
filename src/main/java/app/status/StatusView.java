/*
 * Receives the display values that MainStepBinder.applyViewState pushes for one connection status:
 * text, color, loading, icon, spread animation and tips.
 */
package app.status;

public interface StatusView {
    void setStatusText(CharSequence text);

    void setStatusColor(int color);

    void setLoadingVisible(boolean visible);

    void setLoadingProgress(float progress);

    void setConnectIcon(int resId);

    void setSpreadVisible(boolean visible);

    void setSpreadRunning(boolean running);

    void setTipsVisible(boolean visible);

    void setTipsText(CharSequence text);
}
