/*
 * Shows a report screen after a VPN connection is made (step 6) or ended (any other step, normally
 * 4), filling in the server details from the HaloServer passed in the launch intent. onViewReady
 * reads the intent extras, then branches on connectStep. On step 6 it starts a live
 * ConnectionTimer writing into connectTimeView and may preload splash and reward ads. On other
 * steps it shows the time elapsed since the stored "connected_time" and a rate hint. Both paths
 * then call loadBanner, maybeShowRate and markRewardReady in that order, and every banner swap or
 * teardown goes through destroyBanners.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import app.ads.AdManager;
import app.event.AdLoadedEvent;
import app.event.BackPressedEvent;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.MarketLauncher;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util.ToastUtils;
import app.vpn.ConnectionTimer;

import app.logging.Logger;

import app.prefs.SharedPrefs;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportActivity extends BaseActivity {

    public TextView serverNameView;
    public TextView serverLocationView;
    public TextView serverTypeView;
    public TextView connectTimeView;
    public TextView hintView;
    public TextView serverCountryView;
    public TextView serverCityView;
    public TextView connectWayView;
    public ImageView reportHintImageView;
    public LinearLayout adLayout;
    public View yearlyBannerView;

    public SharedPrefs prefs;

    public HaloServer server;

    public AtomicBoolean adLoadedFlag = new AtomicBoolean(false);

    /**
     * 连接步骤：6 为连接后的报告页，4 为断开后的报告页
     */
    public int connectStep = 6;

    /**
     * 是否已播放奖励
     */
    public boolean isReward = false;

    public boolean isDestroyed = false;

    /**
     * Only created on step 6, so it stays null on the disconnect report; onResume and onStop
     * null-check it for that reason.
     */
    public ConnectionTimer connectTimer;
    /**
     * Passed to the timer in onViewReady; only the formatted text is shown, and the millisecond
     * count is ignored.
     */
    public ConnectionTimer.TickListener timeListener = (elapsedMillis, formatted) -> {
        connectTimeView.setText(formatted);
    };

    /**
     * Runs only in test device mode, and is called from onResume, so the status toast repeats each
     * time the screen comes back to the front.
     */
    private void logState() {
        if (SwanApplication.testDeviceMode) {
            String coldTime = SessionState.getInstance().firstRun.get() ? "冷却时间已到" : "未过冷却时间";
            String adOk = AdManager.getInstance().isAnySdkReady(this) ? "有广告" : "没有广告";
            String adFree = ServerManager.getInstance().isTargetCountry() ? "目标国家" : "非目标国家";
            ToastUtils.showLongToast("状态：" + coldTime + " " + adOk + " " + adFree);
        }
    }

    /**
     * Same as launchWithReward with the reward flag false.
     */
    public static void launch(Context context, HaloServer server,int step) {
        launchWithReward(context, server, step, false);
    }

    /**
     * Stores the three values under the same keys that onViewReady reads back, so the key strings
     * must match in both places.
     */
    public static void launchWithReward(Context context, HaloServer server,int step,boolean reward) {
        Intent intent = new Intent(context , ReportActivity.class);
        intent.putExtra("tag_server",server);
        intent.putExtra("tag_connect_step",step);
        intent.putExtra("tag_is_reward",reward);
        context.startActivity(intent);
    }

    @Override
    public void onViewReady() {
        // API 33 and later use the typed overload; older versions use the untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server = getIntent().getSerializableExtra("tag_server", HaloServer.class);
        } else {
            server = (HaloServer)getIntent().getSerializableExtra("tag_server");
        }
        // A missing step defaults to 6, the connected report. Any value other than 6 takes the
        // disconnect branch below, but the rate, reward and click logic only react to exactly 4.
        connectStep = getIntent().getIntExtra("tag_connect_step" ,6);
        isReward = getIntent().getBooleanExtra("tag_is_reward" ,false);
        hideYearlyBanner();
        // With a null server the text fields keep their layout defaults, and the rest of the
        // screen is still built.
        if (server != null) {
            // A null or empty name falls back to the server IP.
            if (!TextUtils.isEmpty(server.serverName)){
                serverNameView.setText(server.serverName);
            } else {
                serverNameView.setText(server.serverIp);
            }
            serverCountryView.setText(server.serverCountry);
            serverCityView.setText(server.serverCity);

            // connectType 0 picks the "samrt" string; any other value picks the auto string.
            if (ServerManager.getInstance().connectType == 0) {
                this.connectWayView.setText(getString(R.string.report_way_samrt));
            } else {
                this.connectWayView.setText(getString(R.string.report_way_auto));
            }

            serverTypeView.setText(formatServerType(server.serverType));
        }

        // Must be created before maybeShowRate reads from it further down, and before the
        // disconnect branch reads "connected_time".
        prefs = new SharedPrefs(activity);

        if (connectStep == 6) {
            connectTimer = new ConnectionTimer();
            connectTimer.start(this, timeListener);
            getSupportActionBar().setTitle(getString(R.string.title_report));
            if (reportHintImageView != null) {
                reportHintImageView.setImageResource(R.drawable.ic_report_shield_check);
                reportHintImageView.setColorFilter(ContextCompat.getColor(activity, R.color.dawn_teal));
            }

            String msg = getString(R.string.report_hint);
            if (isReward) {
                msg = getString(R.string.report_reward_hint);
            }
            hintView.setText(msg);
            // 目标国家下连接vpn的冷启时间
            if (ServerManager.getInstance().isTargetCountry() && connectStep == 6) {
                Logger.log(ReportActivity.class.getSimpleName() , "目标国家报告页连接上vpn，加载开屏");
                AdManager.getInstance().loadSplashAndRewardAds();
            }
        } else {
            // A missing key reads as 0 and shows formatElapsed(0). If the connection started
            // 90,000 ms ago, formatElapsed receives 90000.
            long startConnectTime = prefs.getLong("connected_time", 0L);
            if (startConnectTime > 0L) {
                String connectTime = ConnectionTimer.formatElapsed(System.currentTimeMillis() - startConnectTime);
                // An empty formatted result leaves the text from the layout in place.
                if (!TextUtils.isEmpty(connectTime)) {
                    connectTimeView.setText(connectTime);
                }
            } else {
                connectTimeView.setText(ConnectionTimer.formatElapsed(0L));
            }
            getSupportActionBar().setTitle(getString(R.string.title_report_disconnect));

            if (reportHintImageView != null) {
                reportHintImageView.setImageResource(R.drawable.ico_star_green);
                reportHintImageView.setColorFilter(ContextCompat.getColor(activity, R.color.dawn_gold));
            }

            String msg = getString(R.string.report_rate);
            if (isReward) {
                msg = getString(R.string.report_reward_hint);
            }
            hintView.setText(msg);
        }

        // Order matters: the banner decision, then the rate prompt, then the reward flag, all
        // reading the connectStep set above.
        loadBanner();

        maybeShowRate();
        markRewardReady();
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar up arrow closes the screen rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        serverNameView = findViewById(R.id.tvServerName);
        serverLocationView = findViewById(R.id.tvServerLocation);
        serverTypeView = findViewById(R.id.tvServerType);
        connectTimeView = findViewById(R.id.tvConnectTime);
        hintView = findViewById(R.id.tvHint);
        reportHintImageView = findViewById(R.id.ivReportHint);
        serverCountryView = findViewById(R.id.tvServerCountry);
        serverCityView = findViewById(R.id.tvServerCity);
        connectWayView = findViewById(R.id.tvConnectWay);
        adLayout = findViewById(R.id.layoutAd);
        yearlyBannerView = findViewById(R.id.layoutYearlyBanner);
    }

    @Override
    public void onAfterCreate() {
        // Clicks on the hint go to onClick, which only acts on the disconnect report.
        hintView.setOnClickListener(this);
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_report);
    }

    @Override
    public void onBackPressed() {
        // Posted before super so subscribers receive it before the default back handling runs.
        EventBus.getDefault().post(new BackPressedEvent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

        // On the disconnect report the hint shows the rate text, so tapping it opens the store
        // listing.
        if (connectStep == 4) {
            MarketLauncher.openMarket(activity);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Banners are destroyed after super, so their AdView resources are released along with the
        // activity.
        super.onDestroy();
        isDestroyed = true;
        // Destroys and removes the AdView from the layout when the activity is destroyed.
        destroyBanners();
    }

    /**
     * Runs on the main thread for any posted object. Only an AdLoadedEvent of type 5 reloads the
     * banner, and loadBanner replaces any banner already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object message) {
        if (message instanceof AdLoadedEvent) {
            AdLoadedEvent event = (AdLoadedEvent)message;
            if (event.type == 5) {
                Logger.log("MainActivity", "报告页收到banner加载完成：" + event.type);
                loadBanner();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        switch (id) {
            // Shares fixed plain text through a chooser and returns true so the item is consumed
            // here.
            case R.id.actionShare: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.about_share_content));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.about_share_with_friend)));
            } return true;
            default: break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always returns true, so the inflated menu is shown unchanged.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        logState();
        // Ticking resumes whenever the screen returns, pairing with the stop in onStop.
        if (connectTimer != null) connectTimer.startTicking();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (connectTimer != null) connectTimer.stop();
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    /**
     * Sets the shared pending flag only when all three checks pass: this is the disconnect report,
     * the manager reports it is not enabled, and AdConfig asks for a prompt after disconnect.
     */
    public final void markRewardReady() {
        if (connectStep != 4) return;
        if (ServerManager.getInstance().isEnabled()) return;
        if (!AdConfig.getInstance().shouldPromptAfterDisconnect(activity)) return;
        SessionState.getInstance().pending.set(true);
    }

    public final void maybeShowRate() {
        // The counter is stored as a string and parsed here. The rate screen opens only when the
        // count is exactly 3, 12 or 27, the user has not rated, and this is the step 4 report.
        int disconnectSuccessTime = StringUtils.toIntValue(prefs.getString("disconnect_success_time_v2"));
        boolean haveRate = prefs.getBoolean("rate_have_rated");

        Logger.log(ReportActivity.class.getSimpleName(), "disconnectSuccessTime:"+disconnectSuccessTime+" haveRate:"+haveRate);

        if (!haveRate && connectStep == 4) {
            if (disconnectSuccessTime == 3 || disconnectSuccessTime == 12 || disconnectSuccessTime == 27) {
                RateActivity.start(activity);
            }
        }
    }

    /**
     * Null or empty gives "", "VIP" in any case gives "pro", and any other value is lowercased, so
     * "Premium" becomes "premium".
     */
    public final String formatServerType(String serverType) {
        if (TextUtils.isEmpty(serverType)) return "";
        if ("vip".equalsIgnoreCase(serverType)) return "pro";
        return serverType.toLowerCase();
    }

    public final void loadBanner() {
        // While the manager reports it is enabled, any shown banner is removed and no new one is
        // requested.
        if (ServerManager.getInstance().isEnabled()) {
            destroyBanners();
            return;
        }

        // 打印是否加载banner
        if (ServerManager.getInstance().isExcluded() || ServerManager.getInstance().isListed() ) {
            // 本土或者无视网络国家需要把广告加载出来
            Logger.log(ReportActivity.class.getSimpleName() , "本土或无视网络国家，加载banner");
        } else {
            // Otherwise a banner loads for a target country on step 6, or for a non-target country
            // on any other step. The two remaining combinations return early and leave any
            // existing banner in place.
            if (ServerManager.getInstance().isTargetCountry() && connectStep == 6) {
                Logger.log(ReportActivity.class.getSimpleName() , "目标国家报告页连接上vpn，加载banner");
            } else if (!ServerManager.getInstance().isTargetCountry() && connectStep != 6) {
                Logger.log(ReportActivity.class.getSimpleName() , "非目标国家报告页断开连接，加载banner");
            } else {
                return;
            }
        }

        // The listener only logs the ad lifecycle; it does not change visibility or retry.
        AdView ad = new AdView(this);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdClicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdFailedToLoad" + error.toString());
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdImpression");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Logger.log(MainActivity.class.getSimpleName(), "报告页banner onAdOpened");
            }
        });
        // Adaptive width follows the screen width in dp, with a maximum height of 200.
        AdSize adSize = AdSize.getInlineAdaptiveBannerAdSize(ScreenUtils.getScreenWidthDp(this), 200);
        ad.setAdSize(adSize);

        String unitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        // Test device mode swaps in a different unit id.
        if (SwanApplication.testDeviceMode) {
            unitId = "ca-app-pub-3940256099942544/9214589741";
        }
        ad.setAdUnitId(unitId);

        // Clearing before adding keeps at most one AdView in adLayout across repeated calls, such
        // as those triggered by the event handler.
        destroyBanners();
        adLayout.addView(ad);
        adLayout.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The request is issued only after the view is attached and visible.
        ad.loadAd(adRequest);
    }

    /**
     * findViewById returns null when the layout lacks the id, hence the guard. Clearing the
     * listener stops the hidden view from reacting to taps.
     */
    public final void hideYearlyBanner() {
        if (yearlyBannerView == null) return;
        yearlyBannerView.setVisibility(View.GONE);
        yearlyBannerView.setOnClickListener(null);
    }

    /**
     * Each AdView child is destroyed before removal so its resources are released, not just
     * detached from the layout.
     */
    private void destroyBanners() {
        for (int i = 0; i < adLayout.getChildCount(); i++) {
            View child = adLayout.getChildAt(i);
            if (child instanceof AdView) ((AdView) child).destroy();
        }
        adLayout.removeAllViews();
    }
}
