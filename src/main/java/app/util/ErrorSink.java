package app.util;

public abstract class ErrorSink {

    /**
     * The throwable is neither logged nor rethrown, so failures routed here leave no trace.
     */
    public static void ignore(Throwable t) {
        // Intentionally does nothing with the throwable.
    }
}
