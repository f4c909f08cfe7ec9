/*
 * Comparator that casts both operands to File and returns the result of w6_2.a, so a non-File
 * operand throws ClassCastException before any comparison runs.
 */
package app.callbacks;

import com.chartboost.sdk.impl.w6_2;

import java.io.File;
import java.util.Comparator;

public final class FileComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return w6_2.a((File)first, (File)second);
    }
}
