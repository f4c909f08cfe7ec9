package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared background pool for work started off the main thread.
 */
public final class ThreadUtils {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    /** Runs task on the background pool. */
    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    /** Same as execute. */
    public static void runInBackground(Runnable task) {
        POOL.execute(task);
    }
}
