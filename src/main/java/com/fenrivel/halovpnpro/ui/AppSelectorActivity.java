/*
 * Builds a settings screen where a spinner picks a mode and a list of installed apps is shown only
 * for the modes that need it. initViews finds the views and creates the adapter; onViewReady then
 * fills the list from the shared SelectedAppsManager and wires the spinner. Each spinner selection
 * writes the mode back to that manager and toggles the list's visibility. The Save menu action
 * persists the manager's state and closes the screen. onDestroy posts a SelectorClosedEvent on
 * every close, so listeners hear about it even when nothing was saved.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.model.SelectedApplicationItem;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapter.AppSelectorAdapter;
import app.event.SelectorClosedEvent;
import app.servers.SelectedAppsManager;

/**
 * Screen for choosing a per-app mode and app list. The spinner position is the mode value, kept in
 * SelectedAppsManager.selectMode.
 */
public class AppSelectorActivity extends BaseActivity {

    private Spinner modeSpinner;
    private PullToRefreshRecyclerView appListView;
    private AppSelectorAdapter appAdapter;
    /**
     * Spinner labels in mode order; index 0 is the first mode added in onViewReady.
     */
    private List modeOptions;

    /**
     * Opens the selector from any context with a plain explicit intent and no extra data.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, AppSelectorActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_app_selector);
    }

    @Override
    public void onViewReady() {
        // Relies on initViews having already found appListView and created appAdapter; otherwise
        // these calls hit null fields.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        appListView.getRecyclerView().setLayoutManager(layoutManager);
        appListView.getRecyclerView().setAdapter(appAdapter);
        // The list is filled before the spinner is wired, so its contents are ready when the first
        // selection decides its visibility.
        loadApps();

        // Insertion order defines the mode values: 0 allow all, 1 exclude, 2 only allow.
        // updateListVisibility and the stored selectMode depend on it, so reordering these
        // entries changes what a stored position means.
        modeOptions = new ArrayList();
        modeOptions.add(getString(R.string.app_selector_allow_all));
        modeOptions.add(getString(R.string.app_selector_exclude));
        modeOptions.add(getString(R.string.app_selector_only_allow));

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, modeOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view is checked before the cast and styling, and a null view skips it; the
                // selected entry is drawn white at 14sp to suit the dark theme.
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(ContextCompat.getColor(contextOf(AppSelectorActivity.this), R.color.white));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                }
                // Written on every selection, including one caused by the setSelection call below,
                // so the manager always holds the position currently shown.
                SelectedAppsManager.getInstance().selectMode = position;
                applyMode(AppSelectorActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A stored mode of 3 or more has no matching entry and is skipped, leaving the spinner on
        // its default first entry.
        if (SelectedAppsManager.getInstance().selectMode < modeOptions.size()) {
            modeSpinner.setSelection(SelectedAppsManager.getInstance().selectMode);
        }
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.app_selector_proxy));
        modeSpinner = (Spinner) findViewById(R.id.spAppSelector);
        appListView = (PullToRefreshRecyclerView) findViewById(R.id.ptrList);
        appAdapter = new AppSelectorAdapter(this.activity);
        // The list starts in its success state and pull-to-refresh is turned off, so the app list
        // can only change by reopening the screen.
        appListView.showResultType(PullToRefreshResultType.LOAD_SUCCESS);
        appListView.getLayoutSwipeRefresh().setEnabled(false);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_seletor, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted on every close, whether by Save, the toolbar arrow or the system, after the base
        // teardown.
        EventBus.getDefault().post(new SelectorClosedEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than Save fall through to the default handling.
        if (item.getItemId() != R.id.actionSave) {
            return super.onOptionsItemSelected(item);
        }
        // Save persists the manager's current mode and selections before closing; leaving any
        // other way does not call save.
        SelectedAppsManager.getInstance().save();
        finish();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    // Lists installed apps, leaving out this app itself
    private void loadApps() {
        // The installed-app scan runs only until the manager reports loaded, so later visits reuse
        // its cached list.
        if (!SelectedAppsManager.getInstance().loaded) {
            SelectedAppsManager.getInstance().refreshApps();
        }
        List filtered = new ArrayList();
        for (SelectedApplicationItem item : (List<SelectedApplicationItem>) SelectedAppsManager.getInstance().apps) {
            // Matches on package name, so an entry whose packageName equals this app's own package
            // is dropped and every other entry is kept.
            if (!this.activity.getPackageName().equals(item.packageName)) {
                filtered.add(item);
            }
        }
        appAdapter.setItems(filtered);
    }

    private void updateListVisibility(int mode) {
        // Modes 1 and 2 need a chosen set of apps and show the list; mode 0 and any unknown value
        // hide it.
        switch (mode) {
            case 1:
                appListView.setVisibility(View.VISIBLE);
                return;
            case 2:
                appListView.setVisibility(View.VISIBLE);
                return;
            default:
                appListView.setVisibility(View.GONE);
                return;
        }
    }

    /**
     * Returns the base class's activity context for the anonymous listener, which cannot use this
     * for it.
     */
    private static Context contextOf(AppSelectorActivity activity) {
        return activity.activity;
    }

    private static void applyMode(AppSelectorActivity activity, int mode) {
        activity.updateListVisibility(mode);
    }
}
