/*
 * Uncaught-exception handler that hands the stored delegate handler, the failing thread and the
 * throwable to the static r7_2.a, and never calls the delegate itself in this class.
 */
package app.callbacks;

import com.chartboost.sdk.impl.r7_2;

public final class ExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler delegate;

    public ExceptionHandlerWrapper(Thread.UncaughtExceptionHandler handler) {
        this.delegate = handler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        r7_2.a(this.delegate, thread, throwable);
    }
}
