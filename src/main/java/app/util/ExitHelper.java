/*
 * Implements double back-press to exit. handleBackPress returns true only when a second press
 * comes within 3000 ms, then resets the shared static timestamp.
 */
package app.util;

import android.app.Activity;

import com.fenrivel.halovpnpro.R;

/**
 * 双击退出应用逻辑处理
 */
public abstract class ExitHelper {
    public static long lastPressTime = 0;

    public static boolean handleBackPress(Activity activity) {
        if (System.currentTimeMillis() - lastPressTime > 3000) {
            lastPressTime = System.currentTimeMillis();//每次按完后记录按下的时间
            ToastUtils.showLongToast(activity.getString(R.string.main_press_to_exit));
            return false;//这里要return 不能继续往下走
        } else {
            lastPressTime = 0;
            return true;
        }
    }
}
