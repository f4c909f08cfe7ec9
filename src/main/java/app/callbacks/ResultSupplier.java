/*
 * Supplier whose get returns r1_2.a applied to the uh provider captured at construction; each call
 * runs r1_2.a again, and nothing is cached here.
 */
package app.callbacks;

import com.chartboost.sdk.impl.r1_2;
import com.chartboost.sdk.impl.uh;

import java.util.function.Supplier;

public final class ResultSupplier implements Supplier {
    public final uh provider;

    public ResultSupplier(uh provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        return r1_2.a(this.provider);
    }
}
