/*
 * Wraps a raw flag bitmask in a PackageManager.ResolveInfoFlags object through
 * ResolveInfoFlags.of.
 */
package app.callbacks;

import android.content.pm.PackageManager;

public abstract class ResolveFlagsFactory {
    public static PackageManager.ResolveInfoFlags resolveFlags(long flags) {
        return PackageManager.ResolveInfoFlags.of(flags);
    }
}
