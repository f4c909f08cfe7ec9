package app.logging;

import android.util.Log;

import app.checks.Assertions;

/**
 * Logs messages under the "AppAuth" tag.
 */
public final class AppLogger {

    /**
     * Calls into the Android Logging facility.
     *
     */
    public static final class AndroidLogger implements Logger {
        public static final AndroidLogger INSTANCE = new AndroidLogger();

        /**
         * @return Logger instance that routes to the android logging facilities.
         */
        public static AndroidLogger getInstance() {
            return INSTANCE;
        }

        @Override
        public boolean isLoggable(String tag, int level) {
            return Log.isLoggable(tag, level);
        }

        @Override
        public void println(int priority, String tag, String msg) {
            Log.println(priority, tag, msg);
        }

        @Override
        public String getStackTrace(Throwable tr) {
            return Log.getStackTraceString(tr);
        }
    }

    /**
     * Abstraction over the platform logging calls.
     *
     */
    public interface Logger {
        /**
         * Checks to see if the specified tag is loggable at the specified level.
         *
         * @param tag Tag to log.
         * @param level Level you wish to log at.
         * @return true if loggable.
         */
        boolean isLoggable(String tag, int level);

        /**
         * Prints a message to the logger.
         *
         * @param priority Priority of the message.
         * @param tag Tag for the message.
         * @param msg Message to print.
         */
        void println(int priority, String tag, String msg);

        /**
         * Extracts the stack trace from the Throwable using the Logger's facilities.
         *
         * @param throwable Throwable you wish to extract the stack from.
         * @return String representation of the Throwable stack trace.
         */
        String getStackTrace(Throwable throwable);
    }

    private static final String LOG_TAG = "AppAuth";
    public final Logger logger;
    /**
     * Derived once from the tag's loggability, so a later change to the tag's log level does not
     * affect an existing instance.
     */
    public final int minLevel;
    public static AppLogger instance;

    /**
     * Thread-safe accessor/constructor for the singleton instance.
     *
     * @return Logger instance backed by the Android logging facility.
     */
    public static synchronized AppLogger getInstance() {
        // Lazy and synchronized, so the first call creates the instance and fixes its minLevel.
        if (instance == null) {
            instance = new AppLogger(AndroidLogger.getInstance());
        }
        return instance;
    }

    public AppLogger(Logger logger) {
        this.logger = Assertions.checkNotNull(logger);
        // Walk down from ASSERT while the tag stays loggable; the lowest loggable level is the minimum.
        int minLogLevel = Log.ASSERT;
        // Android levels run from VERBOSE 2 to ASSERT 7. If the tag is loggable down to INFO (4)
        // but not DEBUG (3), the loop stops at 3 and minLevel is 4. If ASSERT itself fails,
        // minLevel is 8 and nothing logs. If every level passes, the loop stops at 1 and minLevel
        // is 2.
        while (minLogLevel >= Log.VERBOSE && this.logger.isLoggable(LOG_TAG, minLogLevel)) {
            minLogLevel--;
        }
        minLevel = minLogLevel + 1;
    }

    /**
     * Logs a debug message.
     *
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void debug(String message, Object... args) {
        getInstance().log(Log.DEBUG, null, message, args);
    }

    /**
     * Logs a debug message.
     *
     * @param t Throwable instance to log.
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void debug(Throwable t, String message, Object... args) {
        getInstance().log(Log.DEBUG, t, message, args);
    }

    /**
     * Logs an informational message.
     *
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void info(String message, Object... args) {
        getInstance().log(Log.INFO, null, message, args);
    }

    /**
     * Logs a warning message.
     *
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void warn(String message, Object... args) {
        getInstance().log(Log.WARN, null, message, args);
    }

    /**
     * Logs an error.
     *
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void error(String message, Object... args) {
        getInstance().log(Log.ERROR, null, message, args);
    }

    /**
     * Logs an error.
     *
     * @param t Throwable instance to log.
     * @param message Message to log.
     * @param args Formatting arguments, if any.
     */
    public static void error(Throwable t, String message, Object... args) {
        getInstance().log(Log.ERROR, t, message, args);
    }

    /**
     * Checks to see if the level to be logged meets the minimum for logging. If it meets the
     * minimum, it logs the message at the given level.
     */
    public void log(int level, Throwable t, String message, Object... messageArgs) {
        // Filtered messages return before formatting, so their arguments are never formatted.
        if (minLevel > level) {
            return;
        }

        // Formatting runs only when arguments are given, so a message with a literal '%' and no
        // args prints unchanged.
        if (messageArgs != null && messageArgs.length >= 1) {
            message = String.format(message, messageArgs);
        }

        if (t != null) {
            // The stack trace is appended after formatting, so any '%' in it is never read as a
            // format specifier.
            message += "\n" + logger.getStackTrace(t);
        }

        logger.println(level, LOG_TAG, message);
    }
}
