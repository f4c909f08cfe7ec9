package app.logging;

import android.util.Log;

/**
 * The app's one logger: static helpers over android.util.Log. Nothing is written while
 * {@link #enabled} is false (SwanApplication sets it from its loggingEnabled switch).
 */
public final class Logger {

    /** Tag used by the calls that give none. */
    public static final String TAG = "HaloVPN";

    /** Master switch for all output. */
    public static boolean enabled = true;

    private Logger() {
    }

    /** Debug message under the default tag. */
    public static void log(String msg) {
        if (enabled) Log.d(TAG, String.valueOf(msg));
    }

    /** Debug message under the given tag. */
    public static void log(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (enabled) Log.e(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (enabled) Log.v(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        if (enabled) Log.e(TAG, String.valueOf(t), t);
    }

    /** Same as log(tag, msg); kept for the callers that log caught exceptions this way. */
    public static void logTagged(String tag, String msg) {
        log(tag, msg);
    }

    /** Logs a caught throwable with its stack trace. */
    public static void logError(Throwable t) {
        error(t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void printException(Throwable t) {
        error(t);
    }
}
