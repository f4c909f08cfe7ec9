package app.util;

import android.content.Context;

/**
 * Start-up hook that SwanApplication calls once in the main process, after WorkManager is set up.
 * The tree holds nothing it must prepare (no caller reads any state from it), so it does no work.
 */
public final class AppStartup {

    private AppStartup() {
    }

    /** Called once from SwanApplication.onCreate. */
    public static void init(Context context) {
    }
}
