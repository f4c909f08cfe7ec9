package app.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenrivel.halovpnpro.SwanApplication;

/**
 * Toasts on the application context; calls from other threads are posted to the main thread.
 */
public final class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    /** Shows msg as a long toast. */
    public static void showLongToast(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    /** Shows msg as a short toast. */
    public static void show(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    private static void showToast(String msg, int duration) {
        Runnable r = () -> Toast.makeText(SwanApplication.getAppContext(), msg, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
