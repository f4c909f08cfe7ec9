/*
 * Queries the activities that match an Intent through the PackageManager overload taking
 * ResolveInfoFlags, and returns the raw, untyped list it produces.
 */
package app.callbacks;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class PackageQueryHelper {
    public static List queryActivities(PackageManager pm, Intent intent, PackageManager.ResolveInfoFlags flags) {
        return pm.queryIntentActivities(intent, flags);
    }
}
