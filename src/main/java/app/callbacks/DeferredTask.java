/*
 * Runnable that, when run, passes the d_2 instance given at construction to the one-argument
 * static d_2.a.
 */
package app.callbacks;

public final class DeferredTask implements Runnable {
    public final com.chartboost.sdk.impl.d_2 host;

    public DeferredTask(com.chartboost.sdk.impl.d_2 host) {
        this.host = host;
    }

    @Override
    public final void run() {
        com.chartboost.sdk.impl.d_2.a(this.host);
    }
}
