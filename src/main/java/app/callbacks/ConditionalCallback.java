/*
 * Implements t1_2 by capturing four values at construction and forwarding them, together with the
 * boolean received in a(boolean), to the static me_2.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.me_2;
import com.chartboost.sdk.impl.pb;
import com.chartboost.sdk.impl.t1_2;

import kotlin.jvm.functions.Function1;

public final class ConditionalCallback implements t1_2 {
    public final me_2 owner;
    public final Function1 action;
    public final pb tracker;
    public final com.chartboost.sdk.impl.b0_2 source;

    public ConditionalCallback(me_2 owner, Function1 action, pb tracker, com.chartboost.sdk.impl.b0_2 source) {
        this.owner = owner;
        this.action = action;
        this.tracker = tracker;
        this.source = source;
    }

    /**
     * The boolean goes last, after owner, action, tracker and source, so the argument order here
     * has to match the five-parameter me_2.a.
     */
    @Override
    public final void a(boolean required) {
        me_2.a(this.owner, this.action, this.tracker, this.source, required);
    }
}
