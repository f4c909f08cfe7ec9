/*
 * Shows a list of VPN servers for the user to pick from, with an extra entry of id 0 always placed
 * at the top. initViews sets up the toolbar, list view and adapter, and must run before initData,
 * which reads both fields. initData takes its servers either from a serialized list passed in the
 * intent or from a sorted copy of ServerManager's servers, then hands them to showServerList.
 * showServerList builds the final list and marks which row is selected. The refresh menu item puts
 * the view into its loading state and asks ServerManager to refresh.
 */
package com.fenrivel.halovpnpro.ui;

import callbacks.ActionCallback;

import core.ServerComparator;
import core.ServerManager;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapters.ServerListAdapter;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServers;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import event.EventHandler;

import listeners.ActionClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class ServerListActivity extends BaseActivity {
    public PullToRefreshRecyclerView serverListView;

    public ServerListAdapter serverAdapter;

    /**
     * Row index in the list built by showServerList, where row 0 is the id-0 entry, so the first
     * real server sits at row 1.
     */
    public int selectedIndex = 0;

    @Override
    public final void onPreCreate() {
    }


    @Override
    public final void initViews() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().n();
        mToolbar.setNavigationOnClickListener(new ActionClickListener(this, 8));
        getSupportActionBar().p(getString(R.string.server_list_title));
        serverListView = findViewById(R.id.swipe_container);
        serverAdapter = new ServerListAdapter();
        // Marks the id-0 row as selected until showServerList works out the real position.
        serverAdapter.selectedPosition = 0;
        serverAdapter.activity = activity;
    }

    @Override
    public final void initData() {
        LinearLayoutManager llm = new LinearLayoutManager();
        serverListView.getRecyclerView().setLayoutManager(llm);
        serverListView.getRecyclerView().setAdapter(serverAdapter);
        // Turns off the swipe gesture, so a refresh can only start from the menu action.
        serverListView.getLayoutSwipeRefresh().setEnabled(false);

        List<HaloServer> serverList = new ArrayList<>();

        // If the extra is present but null or empty, the list stays empty with no fallback to
        // ServerManager, and only the id-0 row is shown.
        if (getIntent().hasExtra("tag_server_list")) {
            HaloServers haloServers = (HaloServers) getIntent().getSerializableExtra("tag_server_list");
            if (haloServers != null && haloServers.list != null && haloServers.list.size() > 0) {
                serverList.addAll(haloServers.list);
            }
        } else {
            // Sorts a new list so the order of ServerManager's own list is left unchanged.
            serverList = new ArrayList<>(ServerManager.getInstance().servers);
            Collections.sort(serverList, new ServerComparator(5));
        }
        HaloServer selectHaloServer = null;
        // A selected server is passed on only when serverSelectMode is 1; otherwise null is passed
        // and row 0 is selected.
        if (ServerManager.getInstance().serverSelectMode == 1) {
            selectHaloServer = ServerManager.getInstance().selectedServer;
        }
        showServerList(serverList, selectHaloServer);
    }

    @Override
    public final void setContentLayout() {
        setContentView(R.layout.activity_server_list);
    }

    public final void showServerList(List<HaloServer> serverList, HaloServer selectHaloServer) {
        ArrayList<HaloServer> servers = new ArrayList<>();
        // Entry with id 0 is always listed first and is the default selection
        HaloServer automaticServer = new HaloServer();
        automaticServer.id = 0;
        servers.add(automaticServer);
        servers.addAll(serverList);
        // For example, with rows [id 0, id 12, id 7] and a selected id of 7, the loop sets
        // selectedIndex to 2. The loop does not stop at the first match, so with duplicate ids the
        // last one wins. If no id matches, selectedIndex keeps its earlier value.
        if (selectHaloServer == null || selectHaloServer.id == 0) {
            selectedIndex = 0;
        } else {
            for (int i = 0; i < servers.size(); i++) {
                HaloServer haloServer = servers.get(i);
                if (haloServer.id == selectHaloServer.id) {
                    selectedIndex = i;
                }
            }
        }
        serverAdapter.selectedPosition = selectedIndex;
        if (servers.size() > 0) {
            serverAdapter.setItems(servers);
            serverListView.setResultType(PullToRefreshResultType.LOAD_SUCCESS);
        } else {
            serverListView.setFailureMessage(getString(R.string.no_data));
            serverListView.setResultType(PullToRefreshResultType.LOAD_FAILURE);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == R.id.action_refresh) {
            // Shows the loading state before the refresh request is sent.
            serverListView.setResultType(PullToRefreshResultType.LOADING);
            ServerManager.getInstance().refreshServers(0, 0, false, false, new ActionCallback(this, 21));
            return true;
        }
        // Any item other than refresh is passed on to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object object) {

    }
}
