/*
 * Stateless ng implementation whose a() returns the result of rg.h().
 */
package app.callbacks;

import com.chartboost.sdk.impl.ng;
import com.chartboost.sdk.impl.rg;

public final class HardwareCheckCallback implements ng {
    @Override
    public final boolean a() {
        return rg.h();
    }
}
