package app.zaltano;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.internal.functions.ObjectHelper;

import io.reactivex.internal.observers.DeferredScalarDisposable;

import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.Observer;
import io.reactivex.Observable;

/**
 * As a Callable, call lets callers take the value synchronously without subscribing. A null result
 * is rejected.
 */
public final class ObservableFromCallable extends Observable implements Callable {
    public final Callable callable;

    public ObservableFromCallable(Callable callable) {
        this.callable = callable;
    }

    @Override
    public Object call() throws Exception {
        return ObjectHelper.requireNonNull(callable.call(), "The callable returned a null value");
    }

    @Override
    public void subscribeActual(Observer observer) {
        DeferredScalarDisposable d = new DeferredScalarDisposable(observer);
        // Downstream gets the disposable before the callable runs, so it can cancel first. When
        // d.isDisposed() holds, the callable is never invoked.
        observer.onSubscribe(d);

        if (d.isDisposed()) {
            return;
        }

        Object value;
        try {
            value = ObjectHelper.requireNonNull(callable.call(), "Callable returned null");
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            // An error goes downstream only if d.isDisposed() is false at that point; otherwise it
            // goes to RxJavaPlugins.
            if (!d.isDisposed()) {
                observer.onError(t);
            } else {
                RxJavaPlugins.onError(t);
            }
            return;
        }

        d.complete(value);
    }
}
