/*
 * Rounds a capacity up to a power of two, at least 1.
 */
package app.collect;

public abstract class CapacityUtil {
    public static int tableSizeFor(int cap) {
        int n = -1 >>> Integer.numberOfLeadingZeros(cap - 1);
        return (n < 0) ? 1 : n + 1;
    }
}
