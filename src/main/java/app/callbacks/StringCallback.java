/*
 * Implements r0_2 by capturing an m0_2 host and an o1_2 sink. Each string passed to a(String) goes
 * with both to the three-argument static m0_2.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.o1_2;
import com.chartboost.sdk.impl.r0_2;

public final class StringCallback implements r0_2 {
    public final com.chartboost.sdk.impl.m0_2 host;
    public final o1_2 sink;

    public StringCallback(com.chartboost.sdk.impl.m0_2 host, o1_2 sink) {
        this.host = host;
        this.sink = sink;
    }

    @Override
    public final void a(String value) {
        com.chartboost.sdk.impl.m0_2.a(this.host, this.sink, value);
    }
}
