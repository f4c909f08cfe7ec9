/*
 * Exposes the stored nd as a Kotlin Function0: every invoke calls its b() and returns the result
 * without caching it.
 */
package app.callbacks;

import com.chartboost.sdk.impl.nd;

import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {
    public final nd supplier;

    public ValueSupplier(nd supplier) {
        this.supplier = supplier;
    }

    @Override
    public final Object invoke() {
        return this.supplier.b();
    }
}
