// Stand-in for androidx.work.WorkManager (androidx.work): the work scheduler, here only its one-time setup.
package androidx.work;

import android.content.Context;

/**
 * Set up once per application with a Configuration.
 */
public abstract class WorkManager {
    private static Context initializedFor;
    private static Configuration configuration;

    /**
     * Sets WorkManager up; a second call for the same application throws, as the library does.
     */
    public static synchronized void initialize(Context context, Configuration config) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initializedFor == app) {
            throw new IllegalStateException("WorkManager is already initialized.");
        }
        initializedFor = app;
        configuration = config;
    }
}
