/*
 * An RxJava operator that runs side-effect callbacks for each item, error and completion before
 * passing the signal on, then runs an after-terminate action. subscribeActual wraps the downstream
 * in a DoOnEachObserver and subscribes that observer to the upstream source. The observer also
 * serves as the downstream's Disposable and forwards dispose calls upstream. An exception thrown
 * by a callback becomes an error signal.
 */
package app.zaltano;

import io.reactivex.disposables.Disposable;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.disposables.DisposableHelper;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.Observer;
import io.reactivex.ObservableSource;

public final class ObservableDoOnEach extends AbstractUpstreamObservable {

    public final Consumer onNextConsumer;
    public final Consumer onErrorConsumer;
    public final Action onCompleteAction;
    public final Action onAfterTerminateAction;

    public ObservableDoOnEach(ObservableSource source, Consumer onNext,
            Consumer onError, Action onComplete,
            Action onAfterTerminate) {
        super(source);
        this.onNextConsumer = onNext;
        this.onErrorConsumer = onError;
        this.onCompleteAction = onComplete;
        this.onAfterTerminateAction = onAfterTerminate;
    }

    @Override
    public void subscribeActual(Observer observer) {
        source.subscribe(
                new DoOnEachObserver(observer,
                        onNextConsumer, onErrorConsumer,
                        onCompleteAction, onAfterTerminateAction));
    }

    /**
     * The done flag makes every terminal event after the first a no-op. A late error goes to
     * RxJavaPlugins instead.
     */
    public static final class DoOnEachObserver implements Observer, Disposable {
        public final Observer downstream;
        public final Consumer onNextConsumer;
        public final Consumer onErrorConsumer;
        public final Action onCompleteAction;
        public final Action onAfterTerminateAction;

        public Disposable upstream;

        public boolean done;

        public DoOnEachObserver(Observer downstream,
                Consumer onNext,
                Consumer onError,
                Action onComplete,
                Action onAfterTerminate) {
            this.downstream = downstream;
            this.onNextConsumer = onNext;
            this.onErrorConsumer = onError;
            this.onCompleteAction = onComplete;
            this.onAfterTerminateAction = onAfterTerminate;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;

                // Passes itself rather than the upstream disposable, so cancellation goes through
                // this observer.
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(Object t) {
            // Items that arrive after termination are dropped silently.
            if (done) {
                return;
            }
            try {
                onNextConsumer.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                // The upstream is disposed before the error is reported, so no more items arrive
                // after the failed callback. onError then runs the error callback on the thrown
                // exception.
                upstream.dispose();
                onError(e);
                return;
            }

            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }
            // Set before any callback runs, so a re-entrant or later terminal signal takes the
            // early branch.
            done = true;
            try {
                onErrorConsumer.accept(t);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // When the error callback itself throws, downstream receives both failures
                // together in a CompositeException.
                t = new CompositeException(t, ex);
            }

            downstream.onError(t);

            try {
                // Runs after downstream has terminated, so its failure can only go to RxJavaPlugins.
                onAfterTerminateAction.run();
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                RxJavaPlugins.onError(ex);
            }
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            try {
                // The complete action runs before done is set. If it throws, onError handles it
                // and downstream sees an error instead of completion.
                onCompleteAction.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                onError(e);
                return;
            }
            done = true;

            downstream.onComplete();

            try {
                // A failure here goes to RxJavaPlugins, because downstream has already completed.
                onAfterTerminateAction.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(e);
            }
        }

        @Override
        public void dispose() {
            upstream.dispose();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }
    }
}
