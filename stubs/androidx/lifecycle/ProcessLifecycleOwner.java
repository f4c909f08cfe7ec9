// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process): the lifecycle of the whole app.
package androidx.lifecycle;

import android.app.ActivityThread;
import android.app.Application;

/**
 * One per application process: CREATED once; STARTED while at least one activity is started,
 * RESUMED while one is resumed. Activities (androidx.activity.ComponentActivity) report their
 * starts and stops here. A new Application (a new process under a test host) gets a new owner.
 */
public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static ProcessLifecycleOwner instance;
    private final Application application;
    private final LifecycleRegistry registry = new LifecycleRegistry(this);
    private int started;
    private int resumed;

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public static synchronized LifecycleOwner get() {
        return current();
    }

    private static synchronized ProcessLifecycleOwner current() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.application != app) {
            instance = new ProcessLifecycleOwner(app);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    /** An activity reached onStart. */
    public static void activityStarted() {
        ProcessLifecycleOwner owner = current();
        if (++owner.started == 1) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    /** An activity reached onResume. */
    public static void activityResumed() {
        ProcessLifecycleOwner owner = current();
        if (++owner.resumed == 1) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
    }

    /** An activity reached onPause. */
    public static void activityPaused() {
        ProcessLifecycleOwner owner = current();
        if (owner.resumed > 0 && --owner.resumed == 0) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
    }

    /** An activity reached onStop. */
    public static void activityStopped() {
        ProcessLifecycleOwner owner = current();
        if (owner.started > 0 && --owner.started == 0) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }
}
