/*
 * Emits one fixed value and then completes. subscribeActual gives the observer a ScalarDisposable
 * and runs it to deliver value, and call() returns that same value directly.
 */
package app.zaltano;

import io.reactivex.internal.operators.observable.ObservableScalarXMap;

import java.util.concurrent.Callable;

import io.reactivex.Observer;
import io.reactivex.Observable;

public final class ObservableJust extends Observable implements Callable {
    public final Object value;

    public ObservableJust(final Object value) {
        this.value = value;
    }

    @Override
    public Object call() {
        return value;
    }

    @Override
    public void subscribeActual(final Observer observer) {
        ObservableScalarXMap.ScalarDisposable sd
                = new ObservableScalarXMap.ScalarDisposable(observer, value);
        observer.onSubscribe(sd);
        sd.run();
    }
}
