/*
 * Shows a test list of ad entries gathered from three ad managers, each adding its ads and then
 * its vpnAds. initViews builds the adapter that onViewReady attaches to the pull-to-refresh list,
 * so initViews must run first. The whole list is rebuilt whenever AdManager reports a loaded ad,
 * through a listener added in onViewReady and removed in onDestroy.
 */
package com.fenrivel.halovpnpro.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.halovpnpro.views.pulltorefresh.PullToRefreshResultType;

import app.ads.AdCloseListener;
import app.ads.AdManager;

import app.adapter.AdStatusAdapter;

import ads.AdMobManager;
import ads.levelplay.IronSourceAdManager;

import unity.UnityManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class AdViewListActivity extends BaseActivity {

    public AdStatusAdapter adapter;
    public PullToRefreshRecyclerView pullToRefreshList;

    /**
     * Only onAdLoaded reacts; closing an ad leaves the list as it is.
     */
    public AdCloseListener adListener = new AdCloseListener() {

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded() {
            loadAds();
        }
    };

    @Override
    public void onViewReady() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        pullToRefreshList.getRecyclerView().setLayoutManager(layoutManager);
        pullToRefreshList.getRecyclerView().setAdapter(adapter);
        // Swipe-to-refresh is turned off and the result state is set to loaded at once, so the
        // list contents come only from loadAds.
        pullToRefreshList.getLayoutSwipeRefresh().setEnabled(false);
        pullToRefreshList.showResultType(PullToRefreshResultType.LOAD_SUCCESS);
        loadAds();
        // The listener is added after the first load, so ads loaded before this point are already
        // in that first list.
        AdManager.getInstance().addAdListener(adListener);
    }

    /**
     * Builds a new untyped list on each call and hands it whole to the adapter, replacing the
     * earlier items rather than merging with them. The order is fixed: the first manager's ads and
     * vpnAds, then the second's, then the third's.
     */
    public final void loadAds() {
        List list = new ArrayList<>();
        list.addAll(AdMobManager.getInstance().ads);
        list.addAll(AdMobManager.getInstance().vpnAds);
        list.addAll(UnityManager.getInstance().ads);
        list.addAll(UnityManager.getInstance().vpnAds);
        list.addAll(IronSourceAdManager.getInstance().ads);
        list.addAll(IronSourceAdManager.getInstance().vpnAds);
        adapter.setItems(list);
    }

    @Override
    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭页面
                finish();
            }
        });
        getSupportActionBar().setTitle("Test");
        pullToRefreshList = (PullToRefreshRecyclerView) findViewById(R.id.ptrList);
        // The adapter is created here, ahead of onViewReady, which attaches it.
        adapter = new AdStatusAdapter(activity);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_adview_list);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addAdListener in onViewReady, so loaded-ad callbacks stop once the screen is
        // destroyed.
        AdManager.getInstance().removeAdListener(adListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }
}
