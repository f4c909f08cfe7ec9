package app.zaltano;

import disposables.RxDisposable;

import errors.ErrorUtils;

import functions.RxAction;
import functions.RxConsumer;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.disposables.DisposableHelper;

import plugins.RxHooks;

import reactive.RxObserver;
import reactive.RxSource;

public final class ObservableDoOnEach extends AbstractUpstreamObservable {

    public final RxConsumer onNextConsumer;
    public final RxConsumer onErrorConsumer;
    public final RxAction onCompleteAction;
    public final RxAction onAfterTerminateAction;

    public ObservableDoOnEach(RxSource source, RxConsumer onNext,
            RxConsumer onError, RxAction onComplete,
            RxAction onAfterTerminate) {
        super(source);
        this.onNextConsumer = onNext;
        this.onErrorConsumer = onError;
        this.onCompleteAction = onComplete;
        this.onAfterTerminateAction = onAfterTerminate;
    }

    @Override
    public void subscribeActual(RxObserver observer) {
        source.subscribe(
                new DoOnEachObserver(observer,
                        onNextConsumer, onErrorConsumer,
                        onCompleteAction, onAfterTerminateAction));
    }

    /**
     * The done flag makes every terminal event after the first a no-op. A late error goes to
     * RxHooks instead.
     */
    public static final class DoOnEachObserver implements RxObserver, RxDisposable {
        public final RxObserver downstream;
        public final RxConsumer onNextConsumer;
        public final RxConsumer onErrorConsumer;
        public final RxAction onCompleteAction;
        public final RxAction onAfterTerminateAction;

        public RxDisposable upstream;

        public boolean done;

        public DoOnEachObserver(RxObserver downstream,
                RxConsumer onNext,
                RxConsumer onError,
                RxAction onComplete,
                RxAction onAfterTerminate) {
            this.downstream = downstream;
            this.onNextConsumer = onNext;
            this.onErrorConsumer = onError;
            this.onCompleteAction = onComplete;
            this.onAfterTerminateAction = onAfterTerminate;
        }

        @Override
        public void onSubscribe(RxDisposable d) {
            // Accepts only the first subscription; upstream stays set from here on, so dispose
            // relies on this having run.
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(Object t) {
            if (done) {
                return;
            }
            try {
                // If the consumer throws, upstream is disposed and the error is routed through
                // onError. That way the error and after-terminate callbacks still run, and this
                // item is not forwarded.
                onNextConsumer.accept(t);
            } catch (Throwable e) {
                ErrorUtils.throwIfFatal(e);
                upstream.dispose();
                onError(e);
                return;
            }

            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {
            if (done) {
                RxHooks.onError(t);
                return;
            }
            done = true;
            try {
                onErrorConsumer.accept(t);
            } catch (Throwable ex) {
                ErrorUtils.throwIfFatal(ex);
                // A failing error consumer does not hide the original error; downstream receives
                // both combined.
                t = new CompositeException(t, ex);
            }

            downstream.onError(t);

            try {
                // Runs after downstream has terminated, so its failure can only go to RxHooks.
                onAfterTerminateAction.run();
            } catch (Throwable ex) {
                ErrorUtils.throwIfFatal(ex);
                RxHooks.onError(ex);
            }
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            try {
                // done is set only after this action succeeds. If it throws, onError must still
                // get through and deliver the failure instead of completion.
                onCompleteAction.run();
            } catch (Throwable e) {
                ErrorUtils.throwIfFatal(e);
                onError(e);
                return;
            }
            done = true;

            downstream.onComplete();

            try {
                onAfterTerminateAction.run();
            } catch (Throwable e) {
                ErrorUtils.throwIfFatal(e);
                RxHooks.onError(e);
            }
        }

        @Override
        public void dispose() {
            upstream.dispose();
        }
    }
}
