// Stand-in for androidx.fragment.app.FragmentTransaction (androidx.fragment): a set of add/replace/remove steps.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps applied together when the transaction runs.
 */
public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> steps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        steps.add(() -> manager.addFragment(fragment, containerViewId, tag));
        return this;
    }

    /** Removes the fragments in the same container, then adds this one. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        steps.add(() -> {
            for (Fragment f : manager.getFragments()) {
                if (f.containerId == containerViewId) {
                    manager.removeFragment(f);
                }
            }
            manager.addFragment(fragment, containerViewId, tag);
        });
        return this;
    }

    /** Schedules the transaction; it is refused once the host has saved its state. */
    public int commit() {
        if (manager.isStateSaved()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        manager.enqueue(this);
        return 0;
    }

    void run() {
        for (Runnable step : steps) {
            step.run();
        }
        steps.clear();
    }
}
