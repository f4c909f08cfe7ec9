/*
 * Applies mapper to each upstream item and emits the result, and fails on a null result.
 * MapObserver handles both the normal push path and a fused queue path, in which downstream pulls
 * items through poll.
 */
package app.zaltano;

import io.reactivex.functions.Function;

import io.reactivex.internal.functions.ObjectHelper;

import io.reactivex.internal.observers.BasicFuseableObserver;

import io.reactivex.Observer;
import io.reactivex.ObservableSource;

public final class ObservableMap extends AbstractUpstreamObservable {

    public final Function mapper;

    public ObservableMap(ObservableSource source, Function f) {
        super(source);
        this.mapper = f;
    }

    @Override
    public void subscribeActual(Observer observer) {
        source.subscribe(new MapObserver(observer, mapper));
    }

    public static final class MapObserver extends BasicFuseableObserver {

        public final Function mapper;

        public MapObserver(Observer actual, Function mapper) {
            super(actual);
            this.mapper = mapper;
        }

        @Override
        public void onNext(Object t) {
            if (this.done) {
                return;
            }

            if (this.sourceMode != 0) {
                // In fused mode items are not pushed. The null only tells downstream that poll has
                // data, and the mapping happens in poll.
                this.downstream.onNext(null);
                return;
            }

            Object v;

            try {
                v = ObjectHelper.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
            } catch (Throwable ex) {
                // fail disposes upstream and reports the exception downstream.
                fail(ex);
                return;
            }
            this.downstream.onNext(v);
        }

        @Override
        public int requestFusion(int mode) {
            // Fusion is granted only without a thread boundary, so mapper is not moved onto the
            // consumer's thread.
            return transitiveBoundaryFusion(mode);
        }

        @Override
        public Object poll() throws Exception {
            Object v = qd.poll();
            // A null from the queue means it is empty and is returned as is, so mapper only ever
            // sees real items.
            if (v != null) {
                return ObjectHelper.requireNonNull(mapper.apply(v), "The mapper function returned a null value.");
            }
            return null;
        }
    }
}
