/*
 * Shows a full-screen ad screen with a native view and a banner view; onViewReady hands the adData
 * field to showAd. showAd closes the screen when that field is null and otherwise hides both ad
 * views. The back key is consumed. onDestroy releases AdMob native ads and clears the server
 * stats' active flag.
 */
package com.fenrivel.halovpnpro.ui;

import android.view.KeyEvent;
import android.view.View;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.adview.BannerFullAdView;
import com.fenrivel.halovpnpro.ui.adview.HaloNativeFullAdView;

import ads.AdMobManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.servers.ServerManager;

import app.ads.AdItem;

public class FullScreenActivity extends BaseActivity {
    private AdItem adData;
    private BannerFullAdView bannerAdView;
    private HaloNativeFullAdView nativeAdView;

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_full_srceen);
    }

    @Override
    public void onViewReady() {
        showAd(this.adData);
    }

    @Override
    public void onAfterCreate() {
    }

    @Override
    public void initViews() {
        this.nativeAdView = (HaloNativeFullAdView) findViewById(R.id.adView);
        this.bannerAdView = (BannerFullAdView) findViewById(R.id.adBannerView);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdMobManager.getInstance().destroyNativeAds();
        // Clears the shared stats' active flag when this screen goes away.
        ServerManager.getInstance().getStats().active.set(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
    }

    // Swallow the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so it never reaches the default handler that
        // would close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showAd(AdItem adItem) {
        // With no ad to show the screen closes at once instead of staying open empty.
        if (adItem == null) {
            finish();
            return;
        }
        this.nativeAdView.setVisibility(View.GONE);
        this.bannerAdView.setVisibility(View.GONE);
    }
}
