/*
 * Looks up PackageInfo through the PackageManager overload that takes a PackageInfoFlags object.
 * NameNotFoundException reaches the caller when the package is not installed.
 */
package app.callbacks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoLookup {
    public static PackageInfo lookup(PackageManager pm, String packageName, PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }
}
