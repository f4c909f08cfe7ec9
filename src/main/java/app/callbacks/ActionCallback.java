/*
 * Adapts the bl.b_2 callback to a static call: each a() forwards the host and state captured at
 * construction, in that order, to the two-argument m0_2.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.bl;
import com.chartboost.sdk.impl.x2_2;

public final class ActionCallback implements bl.b_2 {
    public final com.chartboost.sdk.impl.m0_2 host;
    public final x2_2 state;

    public ActionCallback(com.chartboost.sdk.impl.m0_2 host, x2_2 state) {
        this.host = host;
        this.state = state;
    }

    @Override
    public final void a() {
        com.chartboost.sdk.impl.m0_2.a(this.host, this.state);
    }
}
