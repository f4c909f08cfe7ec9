/*
 * Base for operators that wrap one upstream source, kept in source for subclasses to subscribe to.
 */
package app.zaltano;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

public abstract class AbstractUpstreamObservable extends Observable {

    public final ObservableSource source;

    public AbstractUpstreamObservable(ObservableSource source) {
        this.source = source;
    }
}
