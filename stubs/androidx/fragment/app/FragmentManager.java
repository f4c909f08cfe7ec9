// Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment): keeps an activity's fragments.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragments added to one activity. Transactions run on the main thread after commit
 * (or when the activity starts), and each fragment is moved to the activity's state.
 */
public class FragmentManager {
    final FragmentActivity host;
    final List<Fragment> added = new ArrayList<>();
    private final List<FragmentTransaction> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    int hostState = Fragment.INITIALIZING;
    boolean stateSaved;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The fragments currently added, in the order they were added. */
    public List<Fragment> getFragments() {
        return new ArrayList<>(added);
    }

    /** True once the host has saved its state (after onSaveInstanceState / onStop). */
    public boolean isStateSaved() {
        return stateSaved;
    }

    /** Runs the committed transactions now. */
    public boolean executePendingTransactions() {
        boolean ran = !pending.isEmpty();
        while (!pending.isEmpty()) {
            pending.remove(0).run();
        }
        return ran;
    }

    void enqueue(FragmentTransaction transaction) {
        pending.add(transaction);
        mainHandler.post(this::executePendingTransactions);
    }

    void addFragment(Fragment fragment, int containerId, String tag) {
        fragment.containerId = containerId;
        fragment.tag = tag;
        fragment.manager = this;
        added.add(fragment);
        fragment.moveToState(hostState);
    }

    void removeFragment(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.moveToState(Fragment.INITIALIZING);
            fragment.manager = null;
        }
    }

    void dispatchState(int state) {
        hostState = state;
        for (Fragment f : new ArrayList<>(added)) {
            f.moveToState(state);
        }
        if (state == Fragment.INITIALIZING) {
            added.clear();
        }
    }
}
