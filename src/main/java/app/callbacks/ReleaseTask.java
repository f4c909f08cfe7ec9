/*
 * Runnable that, when run, passes the dl instance given at construction to the static dl.k.
 */
package app.callbacks;

import com.chartboost.sdk.impl.dl;

public final class ReleaseTask implements Runnable {
    public final dl target;

    public ReleaseTask(dl target) {
        this.target = target;
    }

    @Override
    public final void run() {
        dl.k(this.target);
    }
}
