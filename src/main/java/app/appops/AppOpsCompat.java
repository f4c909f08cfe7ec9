package app.appops;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App op checks on the platform's AppOpsManager.
 */
public final class AppOpsCompat {

    private AppOpsCompat() {
    }

    /**
     * @return The app op that guards the permission, or null when it has none.
     */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /**
     * Checks the op for this app's own uid and package.
     *
     * @return An AppOpsManager mode.
     */
    public static int checkOpForSelf(Context context, int uid, String op, String packageName) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.checkOpNoThrow(op, uid, packageName);
    }

    /**
     * Checks the op for another package, under that package's uid. An unknown package is errored.
     *
     * @return An AppOpsManager mode.
     */
    public static int checkOpForPackage(Context context, String op, String packageName) {
        int uid;
        try {
            uid = context.getPackageManager().getPackageUid(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return AppOpsManager.MODE_ERRORED;
        }
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.checkOpNoThrow(op, uid, packageName);
    }
}
