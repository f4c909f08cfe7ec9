/*
 * Wraps a call to Chartboost.a with the stored Context in a Runnable, so a thread or queue can run
 * it later.
 */
package app.ads.chartboost;

import android.content.Context;

import com.chartboost.sdk.Chartboost;

public final class ChartboostStarter implements Runnable {

    public final Context context;

    public ChartboostStarter(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Chartboost.a(this.context);
    }
}
