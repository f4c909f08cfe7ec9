/*
 * Runs the splash screen: it decides whether to try an ad, plays a short scale animation while ads
 * load, and then opens the main screen once. onViewReady picks the branch from ServerManager,
 * AdConfig and SessionState state and calls either tryShowAdThenNext or navigateNext.
 * tryShowAdThenNext starts ad loading and the animation, and each animation round that ends asks
 * AdManager to show an ad. Ad callbacks, animation cancellation, the ad close listener and
 * onActivityResult all funnel into navigateNext, which the navigated flag limits to one
 * navigation. SDK initialization runs on a worker thread and posts ad loading back to the UI
 * thread.
 */
package com.fenrivel.halovpnpro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.ui.widget.HaloConnectButton;

import app.ads.AdCallbacks;
import app.ads.AdCloseListener;
import app.ads.AdManager;
import app.theme.ActivityStack;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.ThreadUtils;
import ads.AdMobManager;
import ads.AdStatusCallback;
import app.logging.Logger;
import app.ads.AdItem;
import app.prefs.SharedPrefs;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    /**
     * Static, so a value written in onViewReady stays for later instances in the same process.
     */
    public static int splashDelay = 1400;
    /**
     * Number of animation rounds that may end without an ad before navigating; with 1, the first
     * round that ends with no ad navigates.
     */
    public static int maxAnimRounds = 1;
    public SplashHandler handler = new SplashHandler();
    public HaloConnectButton connectButton;
    public View clockView;
    public AnimatorSet heartAnimSet;
    public int animRound = 0;               // 心跳动画第几轮
    public boolean skipAd = false;
    /**
     * Weak reference to handler; onDestroy uses it only to drop pending callbacks.
     */
    public WeakReference handlerRef;
    public boolean navigated = false;        // navigateNext runs once

    // ── 广告回调 ──────────────────────────────────────────────

    public AdCloseListener adListener = new AdCloseListener() {
        // Registered in onViewReady and removed in onDestroy, so any ad closing while the splash
        // is alive moves on to the next screen.
        @Override public void onAdClosed() { navigateNext(); }
        @Override public void onAdLoaded() {}
    };

    // ── 启动入口 ──────────────────────────────────────────────

    public static void launch(Context context, boolean from) {
        // onViewReady reads the from_activity extra back; when it is false outside the target
        // country, the delay and round statics are reset.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("from_activity", from);
        context.startActivity(intent);
    }

    public final View getAnimTarget() {
        // Falls back to the decor view so postDelayed still has a view before initViews has found
        // the button.
        return connectButton != null ? connectButton : getWindow().getDecorView();
    }

    // ── 跳转主界面 ────────────────────────────────────────────

    public void navigateNext() {
        // Ad callbacks and the animation can each call this; only the first call navigates.
        if (navigated) {
            return;
        }
        navigated = true;
        // 已有 MainActivity 存在则直接关闭自己
        if (ActivityStack.getInstance().getActivityCount(MainActivity.class) > 0) {
            // The 200 ms delay matches the normal path below, so the splash closes with the same
            // timing either way.
            getAnimTarget().postDelayed(() -> finish(), 200);
            return;
        }

        // Computed now rather than inside the delayed runnable, so the choice reflects state at
        // the first call.
        boolean needPayment = !ServerManager.getInstance().isEnabled()
                && AdConfig.getInstance().shouldPromptOnSettingsOpen(activity);

        getAnimTarget().postDelayed(() -> {
            if (needPayment) {
                // startActivities puts the last intent on top, so PaymentActivity shows over
                // MainActivity, and leaving it returns to the main screen.
                Intent[] intents = new Intent[]{
                        new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
                        new Intent(activity, PaymentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                };
                activity.startActivities(intents);
                overridePendingTransition(0, 0);
            } else {
                MainActivity.start(activity);
            }
            // Runs in both branches, so the splash never stays in the back stack.
            finish();
        }, 200);
    }

    // ── 心跳动画 ──────────────────────────────────────────────

    public final void buildHeartAnimation() {
        // Cancelling a set that has started fires its runHeartAnim listener, whose
        // onAnimationCancel calls navigateNext.
        if (heartAnimSet != null) heartAnimSet.cancel();

        // Both views come from initViews; clockView is preferred when the layout has it.
        View target = clockView != null ? clockView : connectButton;
        PropertyValuesHolder pvhScaleXStart = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
        PropertyValuesHolder pvhScaleYStart = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);
        PropertyValuesHolder pvhScaleXEnd   = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
        PropertyValuesHolder pvhScaleYEnd   = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);

        ObjectAnimator inFirst = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleXStart, pvhScaleYStart);
        inFirst.setDuration(650);
        inFirst.setInterpolator(new LinearInterpolator());

        ObjectAnimator outFirst = ObjectAnimator.ofPropertyValuesHolder(target, pvhScaleXEnd, pvhScaleYEnd);
        outFirst.setDuration(750);
        outFirst.setInterpolator(new DecelerateInterpolator());

        heartAnimSet = new AnimatorSet();
        // One round is inFirst (650 ms, linear) followed by outFirst (750 ms, decelerating), 1400
        // ms in total.
        heartAnimSet.playSequentially(inFirst, outFirst);
        runHeartAnim();
    }

    /**
     * Called from the ThreadUtils task in onViewReady, so this work runs off the main thread.
     */
    public final void initSdkAsync() {
        initSdkAndLoadAd();
    }

    public final void initSdkAndLoadAd() {
        // Does nothing when every SDK is already ready or the device is in the target country.
        if(!AdManager.getInstance().areSdksReady()){
            Logger.d(MainActivity.class.getSimpleName(), "未全部初始化完成");
            if (!ServerManager.getInstance().isTargetCountry()) {
                AdManager.getInstance().bindActivity(SplashActivity.this);
                SharedPrefs prefs = new SharedPrefs(SwanApplication.getAppContext());
                // The stored flag is passed to initSdks to mark whether this is a first
                // initialization.
                boolean sdkInitedBefore = prefs.getBoolean("first_init_sdk_v7");
                if (sdkInitedBefore) {
                    Logger.d(MainActivity.class.getSimpleName(), "非目标国家，onCreate初始化广告");
                }
                AdManager.getInstance().initSdks(sdkInitedBefore, new AdStatusCallback() {
                    @Override
                    public void onEvent(String action, String category) {
                        Logger.d(MainActivity.class.getSimpleName(), "初始化回调，开始加载广告，非首次初始化:" + sdkInitedBefore +" hasAllInitSuccess:" + AdManager.getInstance().areSdksReady());
                        // runOnUiThread posts the load to the main thread, or runs it at once if
                        // the callback is already on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdManager.getInstance().loadAllAdTypes();
                            }
                        });
                    }

                    @Override
                    public void onError(String s) {

                    }
                });
            }
        }
    }

    /**
     * 心跳动画主体
     */
    public final void runHeartAnim() {
        Logger.d(SplashActivity.class.getSimpleName(), "startHeartAnim");
        // Resets the counter; restarts from onAnimationEnd reuse the set without coming back here,
        // so rounds accumulate.
        animRound = 0;

        // buildHeartAnimation makes a fresh set before each call, so each set carries one
        // listener.
        heartAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                Logger.d(SplashActivity.class.getSimpleName(), "oneWaveAnimSet onAnimationCancel");
                // Cancellation from buildHeartAnimation or onDestroy ends here, so a cancelled
                // animation still leads to navigation.
                navigateNext();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animRound++;
                // 动画进行了一轮，此时可能广告已经拉到了，尝试展示广告
                if (AdManager.getInstance().showAd(SplashActivity.this, new AdCallbacks() {
                    @Override
                    public void onAdPreloaded(AdItem ad) {
                        navigateNext();
                    }

                    @Override
                    public void onAdClicked(AdItem ad) {
                        navigateNext();
                    }

                    @Override
                    public void onAdShown(AdItem ad) {
                        navigateNext();
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.d(SplashActivity.class.getSimpleName(), "欢迎页展示广告");
                    }

                })) {
                } else {
                    Logger.d(SplashActivity.class.getSimpleName(), "欢迎页没有拉到广告");
                    // Example with maxAnimRounds = 1: the first round ends, animRound becomes 1,
                    // no ad is shown, and 1 >= 1 navigates, so no restart happens.
                    if (animRound >= maxAnimRounds) {
                        navigateNext();
                    } else {
                        if (heartAnimSet != null) {
                            // Restarts the same set; its listener stays attached and animRound
                            // keeps counting.
                            heartAnimSet.start();
                        }
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        heartAnimSet.start();
    }

    public final void tryShowAdThenNext() {
        boolean disableHeartAnim = AdConfig.getInstance().isHeartAnimDisabled();
        Logger.d(MainActivity.class.getSimpleName(), "disableHeartAnim:" + disableHeartAnim + " isOutOfAdShowTime" + SessionState.getInstance().firstRun.get());
        // The ad wait happens only while firstRun is true and the animation is enabled; otherwise
        // it navigates at once.
        if(SessionState.getInstance().firstRun.get()==true && disableHeartAnim==false) {
            Logger.d(MainActivity.class.getSimpleName(), "尝试等待3秒加载广告");
            // Loading starts before the animation, so the ad has at least one round to arrive.
            AdManager.getInstance().loadAllAdTypes();

            buildHeartAnimation();
        }else{
            navigateNext();
        }
    }

    // ── 以下为必须实现的方法 ──────────────────────────────────

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this activity to AdMobManager each time it returns to the foreground.
        AdMobManager.getInstance().setActivity(this);
    }

    @Override
    public void initViews() {
        connectButton = findViewById(R.id.haloSplashConnectButton);
        clockView = findViewById(R.id.viewSplashAnimClock);
        // 显示连接中状态
        connectButton.setConnectState(HaloConnectButton.State.CONNECTING);
    }

    @Override
    public void onViewReady() {
        // Registered before any branch below that can show an ad.
        AdManager.getInstance().addAdListener(adListener);
        handlerRef = new WeakReference(handler);

        // SDK setup runs on a worker thread while the branch below decides at once whether to wait
        // for an ad.
        ThreadUtils.execute(() -> {
            initSdkAsync();
        });

        boolean fromActivity = false;
        if (getIntent() != null) {
            fromActivity = getIntent().getBooleanExtra("from_activity", false);
        }
        Logger.d(MainActivity.class.getSimpleName(), "fromActivity：" + fromActivity);
        // The overrides apply only outside the target country and when from_activity was not true.
        if(!ServerManager.getInstance().isTargetCountry() && fromActivity==false ){
            splashDelay = 1500;
            maxAnimRounds = 1;
        }
        // Outside the target country, the excluded and listed cases always try an ad; otherwise
        // screenStep decides.
        if(ServerManager.getInstance().isTargetCountry()==false) {
            if (ServerManager.getInstance().isExcluded()) {
                Logger.d(MainActivity.class.getSimpleName(), "本土模式，尝试先展示广告（sdk可能还在初始化）");
                tryShowAdThenNext();
            } else {
                if (ServerManager.getInstance().isListed()) {
                    Logger.d(MainActivity.class.getSimpleName(), "非目标国家开启连接vpn后可展示广告");
                    tryShowAdThenNext();
                } else {
                    // screenStep is compared with 6 in both outer branches. Outside the target
                    // country an ad is tried unless it equals 6. Inside, an ad is tried only when
                    // it equals 6 and the show interval has elapsed.
                    if (ServerManager.getInstance().screenStep!= 6) {
                        Logger.d(MainActivity.class.getSimpleName(), "非目标国家，未连接vpn，展示广告");
                        tryShowAdThenNext();
                    } else {
                        Logger.d(MainActivity.class.getSimpleName(), "不符合展示");
                        navigateNext();
                    }
                }
            }
        }else if(ServerManager.getInstance().isTargetCountry()==true && ServerManager.getInstance().screenStep== 6) {
            Logger.d(SplashActivity.class.getSimpleName(), "已连接vpn，符合目标国家，展示广告");
            long interval = AdConfig.getInstance().getAdShowInterval();
            // The interval comes from AdConfig; when it has not elapsed, the splash skips the ad
            // and navigates.
            if (SessionState.getInstance().isIntervalElapsed(interval)) {
                Logger.d(SplashActivity.class.getSimpleName(), "冷却时间已过，符合展示");
                tryShowAdThenNext();
            } else {
                Logger.d(SplashActivity.class.getSimpleName(), "冷却时间未到，不符合展示");
                navigateNext();
            }
        } else{
            Logger.d(SplashActivity.class.getSimpleName(), "不符合展示");
            navigateNext();
        }
        // Cleared after the decision, so a later tryShowAdThenNext in this session sees false and
        // navigates at once.
        SessionState.getInstance().firstRun.set(false);
    }

    @Override
    public void onAfterCreate() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops adListener from calling navigateNext on an activity that is being destroyed.
        AdManager.getInstance().removeAdListener(adListener);
        // 取消 handler 里所有待执行的延迟 Runnable
        if (handlerRef != null && handlerRef.get() != null) {
            ((SplashHandler) handlerRef.get()).removeCallbacksAndMessages(null);
        }
        if (heartAnimSet != null) {
            // Cancelling fires the runHeartAnim listener, which calls navigateNext; the navigated
            // flag keeps that to one navigation.
            heartAnimSet.cancel();
            heartAnimSet = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 moves on; other results are ignored.
        if(requestCode==100){
            navigateNext();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on the splash until navigateNext runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {

    }

    /**
     * Handles no messages; it exists so onDestroy can clear its pending callbacks.
     */
    public static class SplashHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }

}
