/*
 * Reports elapsed connection time once a second. start ties a TimerHandler weakly to the activity
 * and schedules startTicking's task on a shared single daemon thread. Each tick posts an empty
 * message, and handleMessage reads the "connected_time" preference, formats the difference from
 * now and passes it to the listener. Ticking stops itself once the activity is gone or destroyed,
 * or when stop is called.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import app.prefs.SharedPrefs;

public class ConnectionTimer {
    /**
     * A single thread serves every instance; daemon so it never keeps the process alive.
     */
    public static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1,
            new BasicThreadFactory.Builder()
                    .namingPattern("schedule-pool-%d")
                    .daemon(true).build());

    public TimerHandler handler;
    public long startTime;
    public Context context;
    public ScheduledFuture future;
    public TickListener listener;

    public static String timeFormat = "HH:mm:ss";

    public interface TickListener {
        void onTick(long millis, String formattedTime);
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes and seconds; for example 3,725,000
     * becomes 1 hour, then 125,000 gives 2 minutes, then 5,000 gives 5 seconds, so "01:02:05".
     */
    public static String formatElapsed(long millis) {
        int hours = (int) (millis / (1000 * 60 * 60));
        long remaining = millis - hours * 1000 * 60 * 60;
        int minutes = (int) remaining / (1000 * 60);
        remaining = remaining - minutes * 1000 * 60;
        int seconds = (int) remaining / 1000;

        String h = (hours < 10) ? "0" + hours : hours + "";
        String m = (minutes < 10) ? "0" + minutes : minutes + "";
        String s = (seconds < 10) ? "0" + seconds : seconds + "";

        return h + ":" + m + ":" + s;
    }

    public class TimerHandler extends Handler {
        /**
         * Weak so that pending ticks do not keep a finished activity alive.
         */
        public WeakReference<Activity> activityWeakReference;

        /**
         * The no-argument Handler binds to the calling thread's Looper, so start must run on a
         * looper thread, and ticks are handled there.
         */
        public TimerHandler(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityWeakReference.get();
            if (activity == null || activity.isDestroyed()) {
                stop();
                return;
            }

            SharedPrefs prefs = new SharedPrefs(activity);
            long startTime = prefs.getLong("connected_time", 0L);
            // A missing or zero start time delivers no tick; elapsed time follows the wall clock.
            if (startTime > 0) {
                long elapsed = System.currentTimeMillis() - startTime;

                String elapsedTime = formatElapsed(elapsed);

                if (!TextUtils.isEmpty(elapsedTime) && listener != null) {
                    listener.onTick(elapsed, elapsedTime);
                }
            }
        }
    }

    public void start(Activity activity, TickListener listener) {
        this.context = activity.getApplicationContext();
        this.listener = listener;

        startTime = System.currentTimeMillis();

        handler = new TimerHandler(activity);

        startTicking();
    }

    public void startTicking() {
        // Cancels any earlier schedule so that repeated starts never run two tick loops.
        if (future != null)
            future.cancel(true);
        // Zero initial delay gives an immediate first tick, then one every 1000 ms.
        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
    }
}
