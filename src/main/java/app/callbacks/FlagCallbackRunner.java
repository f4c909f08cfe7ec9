/*
 * Implements t1_2 by holding five collaborators captured at construction and, whenever a(boolean)
 * is called, forwarding all of them plus the boolean to the static a2_2.a.
 */
package app.callbacks;

import com.chartboost.sdk.impl.a2_2;
import com.chartboost.sdk.impl.o1_2;
import com.chartboost.sdk.impl.t1_2;
import com.chartboost.sdk.impl.v1_2;

public final class FlagCallbackRunner implements t1_2 {
    public final a2_2 session;
    public final o1_2 loader;
    public final com.chartboost.sdk.impl.b0_2 fileFilter;
    public final com.chartboost.sdk.impl.g0_2 hardwareCheck;
    public final v1_2 listener;

    public FlagCallbackRunner(a2_2 session, o1_2 loader, com.chartboost.sdk.impl.b0_2 fileFilter, com.chartboost.sdk.impl.g0_2 hardwareCheck, v1_2 listener) {
        this.session = session;
        this.loader = loader;
        this.fileFilter = fileFilter;
        this.hardwareCheck = hardwareCheck;
        this.listener = listener;
    }

    @Override
    public final void a(boolean result) {
        a2_2.a(session, loader, fileFilter, hardwareCheck, listener, result);
    }
}
