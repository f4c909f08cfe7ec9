// Stand-in for androidx.core.util.ObjectsCompat (androidx.core).
package androidx.core.util;

import java.util.Objects;

/**
 * Object helpers.
 */
public class ObjectsCompat {
    private ObjectsCompat() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
