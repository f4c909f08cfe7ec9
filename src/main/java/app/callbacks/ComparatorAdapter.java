/*
 * Lets a two-argument Kotlin function act as a java.util.Comparator: compare passes the function
 * and both operands to z3_2$a.a and returns that int as it is.
 */
package app.callbacks;

import com.chartboost.sdk.impl.z3_2$a;

import java.util.Comparator;

import kotlin.jvm.functions.Function2;

public final class ComparatorAdapter implements Comparator {
    public final Function2 comparator;

    public ComparatorAdapter(Function2 comparator) {
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return z3_2$a.a(this.comparator, o1, o2);
    }
}
