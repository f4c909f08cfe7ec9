/*
 * Runnable that, when run, passes the lk instance given at construction to the static lk.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.lk;

public final class FlushTask implements Runnable {
    public final lk target;

    public FlushTask(lk target) {
        this.target = target;
    }

    @Override
    public final void run() {
        lk.a(this.target);
    }
}
