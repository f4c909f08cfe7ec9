/*
 * Gives fragments a fixed lifecycle path: onCreateView registers with the default EventBus, stores
 * the context, builds a loading-dialog helper and gets the root view from createView;
 * onViewCreated then runs bindViews, initData and onLayoutReady in that order. Registration ends
 * in onDestroyView, so it spans the view's life rather than the fragment's.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.LoadingDialogHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    public Context context;
    public boolean paused;
    public long lastClickTime = 0;
    public boolean clickEnabled = true;

    public LoadingDialogHelper loadingHelper;

    public void onLayoutReady() {

    }

    public void bindViews(View rootView) {
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onClick(View view) {

        // A click within a second of the last accepted one is marked as ignored
        long timeStamp = System.currentTimeMillis();
        // Example: after a click accepted at time t, a click at t+600 ms sets clickEnabled false
        // and leaves lastClickTime at t, so a click at t+1000 ms is accepted again.
        if (timeStamp - lastClickTime < 1000L) {
            clickEnabled = false;
            return;
        }
        clickEnabled = true;
        lastClickTime = timeStamp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        context = getContext();

        // Initialize loading helper
        loadingHelper = new LoadingDialogHelper(context);

        rootView = createView(inflater, container);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binds from the rootView stored in onCreateView rather than from the view argument.
        bindViews(rootView);
        initData();
        onLayoutReady();
        super.onViewCreated(view, savedInstanceState);
        paused = false;
    }

    public void initData() {

    }

    public void onBack() {

    }
}
