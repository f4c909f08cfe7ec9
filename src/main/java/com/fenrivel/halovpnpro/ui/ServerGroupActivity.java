/*
 * Shows the available servers grouped into titles, marks the current selection and pings the
 * listed servers so their delays can be shown. Titles come from one of two sources. The first is a
 * HaloServers extra in the launching intent, grouped by id or by a country-city-type-name key. The
 * second is the shared ServerManager cache, protocol-filtered and sorted with recommended titles
 * first, then vip titles, then by country and city. showServers hands the titles to the adapter,
 * and collectUsefulServers reads them back from the adapter to choose what to ping, so loading has
 * to come before pinging.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;
import com.fenrivel.halovpnpro.ui.model.HaloServers;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapter.ServerListAdapter;

import app.event.RefreshEvent;

import state.EmptyStateListener;

import app.servers.ServerManager;

import app.util.ToastUtils;
import app.util.PingUtils;
import app.util.ProtocolFilter;

public class ServerGroupActivity extends BaseActivity {

    public app.adapter.ServerListAdapter adapter;
    /**
     * Adapter position of the selected title. It is -1 when the recommend row is chosen
     * (connectType 2) and 0 when nothing is selected. If no title matches, it keeps its earlier
     * value.
     */
    public int selectedIndex = -1;
    public ImageView recommendSelect;
    public PullToRefreshRecyclerView pullList;
    public TextView debugFilterTip;
    public LinearLayout recommendLayout;

    /**
     * True only when screenStep is exactly 6. Every ping path returns early while this holds.
     */
    public static boolean isVpnConnected() {
        return ServerManager.getInstance().screenStep == 6;
    }

    /**
     * Opens the list with server names hidden unless ServerManager says otherwise in
     * loadServerList.
     */
    public static void launch(Context context) {
        launchWithTestFlag(context, false);
    }

    /**
     * Does nothing when ServerManager holds no servers. openTest is read back in loadServerList to
     * decide whether server names are shown.
     */
    public static void launchWithTestFlag(Context context, boolean openTest) {
        Intent intent = new Intent(context, ServerGroupActivity.class);
        intent.putExtra("tag_open_test", openTest);
        if (ServerManager.getInstance().items != null && ServerManager.getInstance().items.size() > 0) {
            context.startActivity(intent);
        }
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_server_list);
    }

    @Override
    public void onAfterCreate() {
        recommendLayout.setOnClickListener(this);
    }

    /**
     * Only the recommend row reacts. It selects ServerManager's pending title, clears
     * blockedServers, posts the title on EventBus for subscribers, then closes the screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.layoutRecommend) {
            return;
        }
        HaloServerTitle title = ServerManager.getInstance().pendingTitle;
        ServerManager.getInstance().selectServer(title, true);
        ServerManager.getInstance().blockedServers.clear();
        EventBus.getDefault().post(title);
        finish();
    }

    /**
     * Swipe refresh is disabled, so refreshing goes through the toolbar action. The pass after
     * loading uses false, so a list whose servers have all failed before is not pinged again.
     */
    @Override
    public void onViewReady() {
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        pullList.getRecyclerView().setLayoutManager(manager);
        pullList.getRecyclerView().setAdapter(adapter);
        pullList.getLayoutSwipeRefresh().setEnabled(false);
        loadServerList();
        postPingIfNeeded(collectUsefulServers(), false);
    }

    /**
     * With a server-list extra, names are shown and nothing is preselected, so showServers selects
     * row 0. Otherwise the cache is used and the selection follows ServerManager.connectType: 1
     * takes selectedTitle, 2 takes pendingTitle, and any other value takes none.
     */
    private void loadServerList() {
        HaloServerTitle selectedServer = null;
        List<HaloServerTitle> titles;
        if (getIntent().hasExtra("tag_server_list")) {
            HaloServers serverList = getServerListExtra();
            adapter.setShowServerNames(true);
            titles = buildTitles(serverList);
        } else {
            titles = groupTitles(ServerManager.getInstance().cache);
            boolean openTest = getIntent().getBooleanExtra("tag_open_test", false);
            adapter.setShowServerNames(openTest);
            if (ServerManager.getInstance().connectType == 1) {
                selectedServer = ServerManager.getInstance().selectedTitle;
            } else if (ServerManager.getInstance().connectType == 2) {
                selectedServer = ServerManager.getInstance().pendingTitle;
            }
        }

        showServers(titles, selectedServer);
    }

    /**
     * Returns the title itself when no filtering is needed. Otherwise it builds a new title with
     * fresh lists, or returns null to drop the title. Titles with connectType 0 or 2 are kept even
     * when no server survives the filter.
     */
    public final HaloServerTitle filterTitle(HaloServerTitle title) {
        if (title == null) {
            return null;
        }
        if (!ProtocolFilter.needsFiltering()) {
            return title;
        }

        List<HaloServer> visibleServers = ProtocolFilter.filterServers(title.haloServers);
        List<HaloServer> visibleUsefulServers = ProtocolFilter.filterServers(title.usefulHaloServers);
        boolean hasVisibleServers = visibleServers != null && !visibleServers.isEmpty();
        boolean hasVisibleUsefulServers = visibleUsefulServers != null && !visibleUsefulServers.isEmpty();
        boolean keepSelectedServer = title.connectType == 0 || title.connectType == 2;
        if (!hasVisibleServers && !hasVisibleUsefulServers && !keepSelectedServer) {
            return null;
        }

        HaloServerTitle filteredTitle = new HaloServerTitle();
        filteredTitle.serverCountry = title.serverCountry;
        filteredTitle.serverCountryCode = title.serverCountryCode;
        filteredTitle.serverCity = title.serverCity;
        filteredTitle.serverType = title.serverType;
        filteredTitle.connectType = title.connectType;
        filteredTitle.pingSuccessCount = title.pingSuccessCount;
        filteredTitle.haloServers = visibleServers != null ? new ArrayList<HaloServer>(visibleServers) : new ArrayList<HaloServer>();
        filteredTitle.usefulHaloServers = visibleUsefulServers != null
                ? new ArrayList<HaloServer>(visibleUsefulServers)
                : new ArrayList<HaloServer>();
        // Example: a title with 3 servers and 2 useful ones, filtered down to 1 server and 0
        // useful ones, ends up with that 1 server as its useful list.
        if (filteredTitle.usefulHaloServers.isEmpty()) {
            filteredTitle.usefulHaloServers.addAll(filteredTitle.haloServers);
        }
        return filteredTitle;
    }

    /**
     * Groups the extra's servers after protocol filtering and skips null entries. A server with id
     * > 0 keys its own title. Servers with id 0 or less share a title when country, city, type and
     * name all match. LinkedHashMap keeps first-seen order, and every title built here has
     * connectType 1.
     */
    public final List<HaloServerTitle> buildTitles(HaloServers serverList) {
        Map<String, HaloServerTitle> titles = new LinkedHashMap<>();
        if (serverList != null && serverList.list != null && !serverList.list.isEmpty()) {
            List<HaloServer> servers = ProtocolFilter.filterServers(serverList.list);
            for (HaloServer server : servers) {
                if (server == null) {
                    continue;
                }
                // Example: two id-0 servers with the same country, city, type and name produce one
                // key, so one title lists both.
                String titleKey = server.id > 0 ? ("id:" + server.id) : (server.serverCountry + "-" + server.serverCity + "-" + server.serverType + "-" + server.serverName);
                HaloServerTitle title = titles.get(titleKey);
                if (title == null) {
                    title = new HaloServerTitle();
                    title.serverCity = server.serverCity;
                    title.serverCountry = server.serverCountry;
                    title.serverCountryCode = server.serverCountryCode;
                    title.serverType = server.serverType;
                    title.connectType = 1;
                    title.haloServers = new ArrayList<>();
                    title.usefulHaloServers = new ArrayList<>();
                    titles.put(titleKey, title);
                }
                title.haloServers.add(server);
                title.usefulHaloServers.add(server);
            }
        }
        return new ArrayList<>(titles.values());
    }

    /**
     * Picks selectedIndex before setting items. No selection gives row 0. A connectType 2
     * selection clears the index and shows the recommend tick instead. Otherwise the index of the
     * last title equal to the selection is used.
     */
    public final void showServers(List<HaloServerTitle> titles, HaloServerTitle selectedServer) {
        updateDebugTip();
        recommendSelect.setVisibility(View.GONE);
        if (selectedServer == null || selectedServer.isEmpty()) {
            selectedIndex = 0;
        } else {
            if (selectedServer.connectType == 2) {
                selectedIndex = -1;
                recommendSelect.setVisibility(View.VISIBLE);
            } else {
                for (int i = 0; i < titles.size(); i++) {
                    if (titles.get(i).equals(selectedServer)) {
                        selectedIndex = i;
                    }
                }
            }
        }

        // The adapter list mixes HaloServerTitle rows with one marker object, so readers of
        // getItems must type-check each entry.
        List<Object> items = new ArrayList<Object>();
        items.addAll(titles);
        // trailing footer row after the server titles
        items.add(adapter.new ServerTypeMarker());
        adapter.setSelectedPosition(selectedIndex);

        // With no titles, the marker row is dropped too and the adapter is emptied before the
        // empty state is shown.
        if (titles.size() > 0) {
            adapter.setItems(items);
            pullList.showResultType(PullToRefreshResultType.LOAD_SUCCESS);
        } else {
            adapter.setItems(new ArrayList<Object>());
            showEmptyMessage();
            pullList.showResultType(PullToRefreshResultType.EMPTY);
        }
    }

    /**
     * Drops the titles that filterTitle rejects, then sorts the rest. Collections.sort is stable,
     * so recommended titles (connectType 0 or 2) compare equal and keep their cache order at the
     * top. After them come vip titles, matched case-insensitively, then titles by country and by
     * city.
     */
    public final List<HaloServerTitle> groupTitles(Map<String, HaloServerTitle> dataMap) {
        List<HaloServerTitle> titles = new ArrayList<>();
        for (HaloServerTitle title : dataMap.values()) {
            HaloServerTitle filteredTitle = filterTitle(title);
            if (filteredTitle != null) {
                titles.add(filteredTitle);
            }
        }
        Collections.sort(titles, new Comparator<HaloServerTitle>() {
            @Override
            public int compare(HaloServerTitle lhs, HaloServerTitle rhs) {
                boolean lhsRecommended = lhs.connectType == 0 || lhs.connectType == 2;
                boolean rhsRecommended = rhs.connectType == 0 || rhs.connectType == 2;
                if (lhsRecommended && !rhsRecommended) {
                    return -1;
                }
                if (!lhsRecommended && rhsRecommended) {
                    return 1;
                }
                if (lhsRecommended && rhsRecommended) {
                    return 0;
                }

                // A null serverType is treated as an empty string, so it is never vip.
                boolean lhsIsVip = "vip".equalsIgnoreCase(lhs.serverType == null ? "" : lhs.serverType);
                boolean rhsIsVip = "vip".equalsIgnoreCase(rhs.serverType == null ? "" : rhs.serverType);
                if (lhsIsVip && !rhsIsVip) {
                    return -1;
                }
                if (!lhsIsVip && rhsIsVip) {
                    return 1;
                }

                int countryOrder = compareText(lhs.serverCountry, rhs.serverCountry);
                if (countryOrder != 0) {
                    return countryOrder;
                }
                return compareText(lhs.serverCity, rhs.serverCity);
            }
        });
        return titles;
    }

    /**
     * Puts nulls after any text and otherwise uses case-sensitive String order. For example,
     * compareText(null, "A") is 1, so a title with no country sorts after all named countries.
     */
    public static int compareText(String lhs, String rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        }
        if (lhs == null) {
            return 1;
        }
        if (rhs == null) {
            return -1;
        }
        return lhs.compareTo(rhs);
    }

    /**
     * Returns early for an empty list or while connected. Unless the refresh was manual, a list
     * where allPingFailed is true is not pinged. The ping is posted to the list view's message
     * queue, so it runs after the current layout work.
     */
    public final void postPingIfNeeded(final List<HaloServer> servers, boolean afterManualRefresh) {
        if (servers == null || servers.isEmpty() || isVpnConnected()) {
            return;
        }
        if (!afterManualRefresh && allPingFailed(servers)) {
            return;
        }
        pullList.post(() -> startPingAll(servers));
    }

    public final void startPingAll(final List<HaloServer> servers) {
        // Checks again because the activity may finish or the connection state may change between
        // posting and running.
        if (!isFinishing() && !isVpnConnected()) {
            PingUtils.pingServersAsync(servers, new PingListener(this));
        }
    }

    /**
     * Reads titles back from the adapter items, skipping the marker row. Each title contributes
     * its useful servers, or all its servers when the useful list is empty, and only servers with
     * id > 0 are kept. Returns an empty list before the adapter has items.
     */
    public final List<HaloServer> collectUsefulServers() {
        List<HaloServer> servers = new ArrayList<>();
        if (adapter == null || adapter.getItems() == null) {
            return servers;
        }
        for (Object item : adapter.getItems()) {
            if (!(item instanceof HaloServerTitle)) {
                continue;
            }
            HaloServerTitle title = (HaloServerTitle) item;
            List<HaloServer> source = title.usefulHaloServers != null && !title.usefulHaloServers.isEmpty()
                    ? title.usefulHaloServers
                    : title.haloServers;
            if (source == null) {
                continue;
            }
            for (HaloServer server : source) {
                if (server != null && server.id > 0) {
                    servers.add(server);
                }
            }
        }
        return servers;
    }

    /**
     * Returns false as soon as a server with id > 0 has both pingResult2 and ping delay at 0. Null
     * servers and id <= 0 servers are ignored. Example: delays 0 and 120, with pingResult2 0 on
     * both, give false because of the first server. A list of only ignored servers gives true. An
     * empty or null list gives false.
     */
    public static boolean allPingFailed(List<HaloServer> servers) {
        if (servers == null || servers.isEmpty()) {
            return false;
        }
        for (HaloServer server : servers) {
            if (server == null || server.id <= 0) {
                continue;
            }
            if (server.pingResult2 == 0 && server.getPingDelayTime() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * API 33 and later use the typed getSerializableExtra. Older versions need the untyped call
     * and a cast.
     */
    @SuppressWarnings("deprecation")
    public final HaloServers getServerListExtra() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getIntent().getSerializableExtra("tag_server_list", HaloServers.class);
        }
        return (HaloServers) getIntent().getSerializableExtra("tag_server_list");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        bindRefreshAction(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != R.id.actionRefresh) {
            return super.onOptionsItemSelected(item);
        }
        reloadAll();
        return true;
    }

    /**
     * The refresh item uses an action view, which takes its own clicks instead of going through
     * onOptionsItemSelected, so the click is wired here. Both paths end in reloadAll.
     */
    public final void bindRefreshAction(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.actionRefresh);
        if (refreshItem == null || refreshItem.getActionView() == null) {
            return;
        }
        refreshItem.getActionView().setOnClickListener(this::onRefreshClick);
    }

    public final void onRefreshClick(View view) {
        reloadAll();
    }

    /**
     * With the extra, rebuilds from the same intent data and passes true, so servers are pinged
     * even if earlier pings all failed. Otherwise it shows loading and asks ServerManager to fetch
     * again. The callback's results are moved to the UI thread before views are touched.
     */
    public final void reloadAll() {
        if (getIntent().hasExtra("tag_server_list")) {
            pullList.showResultType(PullToRefreshResultType.LOADING);
            loadServerList();
            postPingIfNeeded(collectUsefulServers(), true);
            return;
        }

        pullList.showResultType(PullToRefreshResultType.LOADING);
        ServerManager.ServerCallback serverCallback = new ServerManager.ServerCallback() {
            @Override
            public void onServersLoaded(List list) {
                // A null list falls back to ServerManager.items before filtering.
                List<HaloServer> servers = list == null ? ServerManager.getInstance().items : list;
                ProtocolFilter.filterServers(servers);
                runOnUiThread(this::applySuccess);
            }

            @Override
            public void onError(String s) {
                // On error, only the loading state is cleared and the list keeps what it showed
                // before.
                runOnUiThread(this::notifySuccess);
            }

            private void notifySuccess() {
                if (!isFinishing()) {
                    getPullList(ServerGroupActivity.this).showResultType(PullToRefreshResultType.LOAD_SUCCESS);
                }
            }

            // Rebuilds from ServerManager.cache rather than from the callback's list, choosing the
            // selection the same way loadServerList does. It then pings with the manual flag so
            // servers that failed earlier are retried.
            private void applySuccess() {
                if (isFinishing()) {
                    return;
                }
                getPullList(ServerGroupActivity.this).showResultType(PullToRefreshResultType.LOAD_SUCCESS);

                Map<String, HaloServerTitle> cache = ServerManager.getInstance().cache;
                List<HaloServerTitle> titles = groupByTitle(ServerGroupActivity.this, cache);
                HaloServerTitle selectedServer = null;
                if (ServerManager.getInstance().connectType == 1) {
                    selectedServer = ServerManager.getInstance().selectedTitle;
                } else if (ServerManager.getInstance().connectType == 2) {
                    selectedServer = ServerManager.getInstance().pendingTitle;
                }

                applyTitles(ServerGroupActivity.this, titles, selectedServer);
                submitServers(ServerGroupActivity.this, getUsefulServers(ServerGroupActivity.this), true);
            }
        };
        ServerManager.getInstance().connectWithPorts(0, 0, ServerManager.getInstance().loading, true, false, serverCallback);
    }

    /**
     * Static pass-throughs that let the anonymous callback and PingListener reach this activity's
     * members through an explicit instance.
     */
    public static List<HaloServer> getUsefulServers(ServerGroupActivity activity) {
        return activity.collectUsefulServers();
    }

    public static ServerListAdapter getAdapter(ServerGroupActivity activity) {
        return activity.adapter;
    }

    public static void triggerReload(ServerGroupActivity activity) {
        activity.reloadAll();
    }

    /**
     * Registers the custom empty layout, whose retry button reloads through reloadAll. The message
     * is taken when this runs, and showEmptyMessage refreshes it later.
     */
    public final void showEmptyView() {
        pullList.addCustomState(R.layout.layout_server_list_empty, R.id.btnRefresh, R.id.tvMessage, getEmptyMessage(), new EmptyStateListener() {
            @Override
            public void onRetry() {
                triggerReload(ServerGroupActivity.this);
            }
        });
    }

    public final void showEmptyMessage() {
        pullList.setEmptyMessage(getEmptyMessage());
    }

    /**
     * A different empty message is used while protocol filtering is active, since filtering alone
     * can empty the list.
     */
    public final String getEmptyMessage() {
        if (ProtocolFilter.needsFiltering()) {
            return getString(R.string.server_list_empty_debug_filter);
        }
        return getString(R.string.server_list_empty_message);
    }

    /**
     * Shows the supported protocols only while ProtocolFilter is filtering. It returns quietly
     * when the layout has no tip view.
     */
    public final void updateDebugTip() {
        if (debugFilterTip == null) {
            return;
        }
        if (ProtocolFilter.needsFiltering()) {
            debugFilterTip.setText(getString(R.string.server_list_debug_filter_tip, ProtocolFilter.describeSupported()));
            debugFilterTip.setVisibility(View.VISIBLE);
        } else {
            debugFilterTip.setVisibility(View.GONE);
        }
    }

    public static PullToRefreshRecyclerView getPullList(ServerGroupActivity activity) {
        return activity.pullList;
    }

    public static List<HaloServerTitle> groupByTitle(ServerGroupActivity activity, Map<String, HaloServerTitle> cache) {
        return activity.groupTitles(cache);
    }

    public static void applyTitles(ServerGroupActivity activity, List<HaloServerTitle> titles, HaloServerTitle selectedServer) {
        activity.showServers(titles, selectedServer);
    }

    public static void submitServers(ServerGroupActivity activity, List<HaloServer> usefulServers, boolean b) {
        activity.postPingIfNeeded(usefulServers, b);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    /**
     * Finds the views and creates the adapter that the other methods use without null checks,
     * except debugFilterTip and the adapter check in collectUsefulServers. The recommend row
     * starts hidden.
     */
    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.title_server_list));
        recommendSelect = findViewById(R.id.ivRecommendSelect);
        recommendLayout = findViewById(R.id.layoutRecommend);
        pullList = findViewById(R.id.ptrList);
        debugFilterTip = findViewById(R.id.tvDebugProtocolFilterTip);
        adapter = new ServerListAdapter(activity);
        showEmptyView();
        updateDebugTip();
        recommendLayout.setVisibility(View.GONE);
    }

    /**
     * Receives every EventBus post on the main thread but acts only on RefreshEvent. It rebuilds
     * the list from current data without starting a ping, and on test devices it also shows a
     * toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof RefreshEvent) {
            if (SwanApplication.testDeviceMode) {
                ToastUtils.showLongToast("列表：静默刷新");
            }
            loadServerList();
        }
    }
}
