/*
 * Static helper that forwards to Context.getOpPackageName; because the class is abstract, it
 * cannot be instantiated directly.
 */
package app.permission;

import android.content.Context;

public abstract class OpPackageUtils {

    /**
     * Returns the {@link Context#getOpPackageName}.
     */
    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }
}
