/*
 * Decides whether a permission is usable by combining the plain permission check with the
 * permission's app op, if it has one. A failed permission check returns PERMISSION_DENIED, and a
 * permission with no mapped op is granted. Otherwise the op mode decides: MODE_ALLOWED grants, and
 * any other mode returns -2, which callers can tell apart from PERMISSION_DENIED (-1).
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.util.ObjectsCompat;

import app.appops.AppOpsCompat;

public abstract class PermissionChecker {

    /**
     * Checks on behalf of this process's own pid, uid and package.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return checkPermissionForPackage(context, permission, android.os.Process.myPid(), android.os.Process.myUid(),
                context.getPackageName());
    }

    public static int checkPermissionForPackage(Context context, String permission,
                                                int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }
        String op = AppOpsCompat.permissionToOp(permission);
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        // With no package given, the first package that shares the uid stands in; a uid with no
        // packages is denied.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }
        int callingUid = android.os.Process.myUid();
        // checkOpForSelf is used only when both the uid and the package are this app's own; any
        // other pair goes through checkOpForPackage.
        boolean isSamePackage = callingUid == uid
                && ObjectsCompat.equals(context.getPackageName(), packageName);
        int mode = isSamePackage ? AppOpsCompat.checkOpForSelf(context, uid, op, packageName)
                : AppOpsCompat.checkOpForPackage(context, op, packageName);
        if (mode != AppOpsManager.MODE_ALLOWED) {
            // Denied by the app op rather than by the permission itself.
            return -2;
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
