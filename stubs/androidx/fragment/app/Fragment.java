// Stand-in for androidx.fragment.app.Fragment (androidx.fragment): a piece of an activity's screen with its own lifecycle.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moved through attach, create, view, start and resume by its {@link FragmentManager}.
 */
public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    int containerId;
    String tag;
    FragmentManager manager;
    private FragmentActivity activity;
    private Bundle arguments;
    private View view;
    private ViewGroup container;
    private boolean hasOptionsMenu;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final FragmentActivity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final boolean isAdded() {
        return activity != null && manager != null;
    }

    /** Says this fragment adds items to the host's options menu. */
    public void setHasOptionsMenu(boolean hasMenu) {
        if (hasOptionsMenu != hasMenu) {
            hasOptionsMenu = hasMenu;
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /** Starts through the host activity, which hands the result back to its fragments. */
    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityForResult(intent, requestCode);
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    void moveToState(int target) {
        if (state == INITIALIZING && target > INITIALIZING) {
            activity = manager.host;
            // onCreate always gets null here, even when the activity is recreated, and no onAttach
            // step comes first, unlike the library, which calls onAttach and then passes the saved
            // state.
            onCreate(null);
            state = CREATED;
        }
        if (state == CREATED && target >= VIEW_CREATED) {
            // A container id that matches no view gives a null container here, so the view is made
            // but never added; the library throws IllegalArgumentException for an id it cannot
            // find.
            container = containerId != 0 ? (ViewGroup) activity.findViewById(containerId) : null;
            view = onCreateView(activity.getLayoutInflater(), container, null);
            if (view != null) {
                if (container != null) {
                    container.addView(view);
                }
                onViewCreated(view, null);
            }
            state = VIEW_CREATED;
        }
        if (state == VIEW_CREATED && target >= STARTED) {
            onStart();
            state = STARTED;
        }
        if (state == STARTED && target >= RESUMED) {
            onResume();
            state = RESUMED;
        }
        if (state == RESUMED && target < RESUMED) {
            onPause();
            state = STARTED;
        }
        if (state == STARTED && target < STARTED) {
            onStop();
            state = VIEW_CREATED;
        }
        if (state == VIEW_CREATED && target < VIEW_CREATED) {
            onDestroyView();
            if (view != null && container != null) {
                container.removeView(view);
            }
            view = null;
            container = null;
            state = CREATED;
        }
        if (state == CREATED && target < CREATED) {
            onDestroy();
            // The activity is dropped with no onDetach call, which the library makes after
            // onDestroy.
            activity = null;
            state = INITIALIZING;
        }
    }
}
