/*
 * Keeps a shared list of activities that callers add and remove, and counts the ones of one class.
 * The single instance is created lazily under the class lock, and each instance method locks the
 * instance, so these methods never touch the list at the same time.
 */
package app.theme;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities created through BaseActivity, added in onCreate and removed in onDestroy.
 */
public class ActivityStack {
    public static ActivityStack instance;
    public final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        // Removing an activity that is not in the list changes nothing.
        activities.remove(activity);
    }

    /**
     * Counts live activities of exactly this class.
     */
    public synchronized int getActivityCount(Class cls) {
        int count = 0;
        for (Activity activity : activities) {
            // Subclass instances do not match the given class.
            if (activity.getClass() == cls) {
                count++;
            }
        }
        return count;
    }
}
