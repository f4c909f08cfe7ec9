package app.util;

import android.content.Context;

/**
 * Opens this app's own store listing (Play Store app, else the web page).
 */
public final class MarketLauncher {

    private MarketLauncher() {
    }

    /** Opens the listing for the rating from settings. */
    public static void openStore(Context context) {
        AndroidUtils.openUrlOrStore(context, context.getPackageName());
    }

    /** Opens the listing after five stars on the rating screen. */
    public static void launch(Context context) {
        AndroidUtils.openUrlOrStore(context, context.getPackageName());
    }

    /** Opens the listing from the report screen. */
    public static void openMarket(Context context) {
        AndroidUtils.openUrlOrStore(context, context.getPackageName());
    }
}
