/*
 * Wraps a raw flag bitmask in a PackageManager.PackageInfoFlags object through
 * PackageInfoFlags.of.
 */
package app.callbacks;

import android.content.pm.PackageManager;

public abstract class PackageFlagsFactory {
    public static PackageManager.PackageInfoFlags packageFlags(long flags) {
        return PackageManager.PackageInfoFlags.of(flags);
    }
}
