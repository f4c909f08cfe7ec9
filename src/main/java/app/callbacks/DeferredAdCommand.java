/*
 * Runnable that captures an Ad, a d_2 host and two strings at construction and, when run, passes
 * them in that order to the static d_2.a.
 */
package app.callbacks;

import com.chartboost.sdk.ads.Ad;

public final class DeferredAdCommand implements Runnable {
    public final Ad ad;
    public final com.chartboost.sdk.impl.d_2 host;
    public final String placement;
    public final String message;

    public DeferredAdCommand(Ad ad, com.chartboost.sdk.impl.d_2 host, String placement, String message) {
        this.ad = ad;
        this.host = host;
        this.placement = placement;
        this.message = message;
    }

    @Override
    public final void run() {
        // No field is checked here, so a null captured at construction reaches d_2.a as it is.
        com.chartboost.sdk.impl.d_2.a(this.ad, this.host, this.placement, this.message);
    }
}
