package app.zaltano;

import functions.PropertyReader;

import helpers.NullChecks;

import observers.BaseFuseableObserver;

import reactive.RxObserver;
import reactive.RxSource;

public final class ObservableMap extends AbstractUpstreamObservable {

    public final PropertyReader mapper;

    public ObservableMap(RxSource source, PropertyReader f) {
        super(source);
        this.mapper = f;
    }

    @Override
    public void subscribeActual(RxObserver observer) {
        source.subscribe(new MapObserver(observer, mapper));
    }

    public static final class MapObserver extends BaseFuseableObserver {

        public final PropertyReader mapper;

        public MapObserver(RxObserver actual, PropertyReader mapper) {
            super(actual);
            this.mapper = mapper;
        }

        @Override
        public void onNext(Object t) {
            if (this.done) {
                return;
            }

            // Nonzero sourceMode means downstream pulls items through poll, which applies the
            // mapper there. Here only a null signal is forwarded, and the mapper is not run.
            if (this.sourceMode != 0) {
                this.downstream.onNext(null);
                return;
            }

            Object v;

            try {
                // Null results are rejected in both paths. A mapper failure ends the stream
                // through fail.
                v = NullChecks.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
            } catch (Throwable ex) {
                fail(ex);
                return;
            }
            this.downstream.onNext(v);
        }

        @Override
        public int requestFusion(int mode) {
            return transitiveFusion(mode);
        }

        @Override
        public Object poll() {
            // Null from the queue means no item is ready yet, and it is passed through without
            // mapping.
            Object v = queue.poll();
            if (v != null) {
                return NullChecks.requireNonNull(mapper.apply(v), "The mapper function returned a null value.");
            }
            return null;
        }
    }
}
