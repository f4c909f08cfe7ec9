/*
 * Finds the current process name by trying three sources in order and caching the first non-empty
 * answer in a static field. The sources are Application.getProcessName on API 28 and later, then
 * ActivityThread.currentProcessName through reflection, then a pid match over ActivityManager's
 * running processes. Each source returns an empty string when it fails, so an empty result means
 * all three failed, and the next call tries them all again.
 */
package app.process;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

public abstract class ProcessNameHelper {
    /**
     * Empty means no name has been found yet. Each attempt overwrites it, so after a failed chain
     * it holds the last source's result.
     */
    public static String cachedProcessName = "";

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) return cachedProcessName;

        cachedProcessName = getProcessNameFromApplication();
        if (!TextUtils.isEmpty(cachedProcessName)) return cachedProcessName;

        cachedProcessName = getCurrentProcessNameReflective();
        if (!TextUtils.isEmpty(cachedProcessName)) return cachedProcessName;

        cachedProcessName = getProcessNameFromActivityManager(context);
        return cachedProcessName;
    }

    public static String getProcessNameFromActivityManager(Context context) {
        int pid = android.os.Process.myPid();

        // Lấy ActivityManager từ context
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return "";

        // Quét qua các tiến trình đang chạy
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses == null) return "";

        // Tìm tiến trình hiện tại dựa trên pid
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return "";
    }

    public static String getCurrentProcessNameReflective() {
        try {
            // Any failure here, such as a missing class or method or a failed invoke, is caught
            // and becomes an empty string.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentProcessNameMethod = activityThreadClass.getDeclaredMethod("currentProcessName");
            currentProcessNameMethod.setAccessible(true);
            Object result = currentProcessNameMethod.invoke(null);
            return result instanceof String ? (String) result : "";
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getProcessNameFromApplication() {
        // Application.getProcessName exists only from API 28 (P); older devices fall through to
        // the other sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return "";
    }
}
