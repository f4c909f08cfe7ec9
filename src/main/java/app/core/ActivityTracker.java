/*
 * Keeps a stack of live activities and a count of started ones, and uses that count to notice when
 * the app moves between background and foreground. When the started count rises from zero it marks
 * the session ready and checks the top activity. If the top is one of four screens and
 * SessionState reports a timeout, it sets firstRun and launches the splash screen unless the top
 * is MainActivity, then resets the session state. When the count falls back to zero it clears
 * ready and calls touch on the session state.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fenrivel.halovpnpro.ui.AboutActivity;
import com.fenrivel.halovpnpro.ui.MainActivity;
import com.fenrivel.halovpnpro.ui.ReportActivity;
import com.fenrivel.halovpnpro.ui.ServerGroupActivity;
import com.fenrivel.halovpnpro.ui.SplashActivity;

import app.servers.SessionState;

import app.logging.Logger;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public AtomicInteger startedCount = new AtomicInteger();//用户统计前后台计数
    public AtomicInteger createdCount = new AtomicInteger();

    /**
     * Static, so every tracker instance shares it; it is created on first push, so getTopActivity
     * and removeActivity depend on onActivityCreated having run at least once.
     */
    public static Stack activityStack;

    public void pushActivity(Activity activity) {
        if (activityStack == null){
            activityStack = new Stack();
        }
        activityStack.add(activity);
    }

    public Activity getTopActivity(){
        // lastElement returns the most recently pushed activity that has not been destroyed, and
        // throws NoSuchElementException when the stack is empty.
        return (Activity) activityStack.lastElement();
    }

    public void removeActivity(Activity activity) {
        if (activity != null){
            activityStack.remove(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        pushActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from zero counts as coming to the foreground; moving from A to B starts B
        // before A stops, so the count goes 1, 2, 1 and never reaches zero.
        if (startedCount.get() == 0) {
            SessionState.getInstance().ready.set(true);
            // Compares simple class names of the stack top, which is the latest created live
            // activity and can differ from the activity being started.
            if (getTopActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName())
                    || getTopActivity().getClass().getSimpleName().equals(ReportActivity.class.getSimpleName())
                    || getTopActivity().getClass().getSimpleName().equals(AboutActivity.class.getSimpleName())
                    || getTopActivity().getClass().getSimpleName().equals(ServerGroupActivity.class.getSimpleName())) {
                if (SessionState.getInstance().isTimedOut()) {
                    Logger.debug("ActivityStatusLifecycle",">>>>>>>>>>>>>>>>>>>App切到前台，满足冷却时间");
                    SessionState.getInstance().firstRun.set(true);
                    if (!getTopActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName())){
                        SplashActivity.launch(activity, true);
                    }
                }
            }
            // Runs after the timeout check, so the check sees state left from the last background
            // period.
            SessionState.getInstance().reset();
        }
        startedCount.incrementAndGet();
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrements before comparing; zero means no activity is still started.
        if (startedCount.decrementAndGet() == 0) {
            Logger.debug("ActivityStatusLifecycle",">>>>>>>>>>>>>>>>>>>App切到后台");
            SessionState.getInstance().ready.set(false);
            SessionState.getInstance().touch();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }
}
