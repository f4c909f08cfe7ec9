/*
 * Runnable that, when run, passes the kc instance given at construction to the static kc.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.kc;

public final class ClearTask implements Runnable {
    public final kc target;

    public ClearTask(kc target) {
        this.target = target;
    }

    @Override
    public final void run() {
        kc.a(this.target);
    }
}
