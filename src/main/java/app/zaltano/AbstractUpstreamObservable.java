package app.zaltano;

import reactive.RxSingle;
import reactive.RxSource;

/**
 * Base for operators that wrap a single upstream source and subscribe to it.
 */
public abstract class AbstractUpstreamObservable extends RxSingle {

    public final RxSource source;

    public AbstractUpstreamObservable(RxSource source) {
        this.source = source;
    }
}
