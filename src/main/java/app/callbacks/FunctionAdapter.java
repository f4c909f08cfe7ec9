/*
 * Bridges a Kotlin Function1 to java.util.function.Function: apply passes the wrapped function and
 * the input to u5.a and returns whatever that call yields.
 */
package app.callbacks;

import com.chartboost.sdk.impl.u5;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

public final class FunctionAdapter implements Function {
    public final Function1 function;

    public FunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(Object value) {
        return u5.a(this.function, value);
    }
}
