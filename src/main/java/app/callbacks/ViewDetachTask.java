/*
 * Runnable that binds an m_2 host to one View; when run, it calls the static m_2.a with both, host
 * first, while ViewUpdateTask passes the same pair to m_2.b.
 */
package app.callbacks;

import android.view.View;

public final class ViewDetachTask implements Runnable {
    public final com.chartboost.sdk.impl.m_2 host;
    public final View view;

    public ViewDetachTask(com.chartboost.sdk.impl.m_2 host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public final void run() {
        com.chartboost.sdk.impl.m_2.a(this.host, this.view);
    }
}
