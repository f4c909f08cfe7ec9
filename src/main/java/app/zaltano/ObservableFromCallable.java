package app.zaltano;

import errors.ErrorUtils;

import helpers.NullChecks;

import io.reactivex.internal.observers.DeferredScalarDisposable;

import java.util.concurrent.Callable;

import plugins.RxHooks;

import reactive.RxObserver;
import reactive.RxSingle;

/**
 * As a Callable, call lets callers take the value synchronously without subscribing. A null result
 * is rejected.
 */
public final class ObservableFromCallable extends RxSingle implements Callable {
    public final Callable callable;

    public ObservableFromCallable(Callable callable) {
        this.callable = callable;
    }

    @Override
    public Object call() throws Exception {
        return NullChecks.requireNonNull(callable.call(), "The callable returned a null value");
    }

    @Override
    public void subscribeActual(RxObserver observer) {
        DeferredScalarDisposable d = new DeferredScalarDisposable(observer);
        // Downstream gets the disposable before the callable runs, so it can cancel first. When
        // d.d() holds, the callable is never invoked.
        observer.onSubscribe(d);

        if (d.d()) {
            return;
        }

        Object value;
        try {
            value = NullChecks.requireNonNull(callable.call(), "Callable returned null");
        } catch (Throwable t) {
            ErrorUtils.throwIfFatal(t);
            // An error goes downstream only if d.d() is false at that point; otherwise it goes to
            // RxHooks.
            if (!d.d()) {
                observer.onError(t);
            } else {
                RxHooks.onError(t);
            }
            return;
        }

        d.c(value);
    }
}
