/*
 * Receives LevelPlay interstitial events for one LevelPlayAdItem and writes the item's status,
 * timestamps and error fields, which IronSourceAdManager.loadAd later reads to decide when to
 * reload that unit. Most events are passed to two optional AdCallbacks: the listener's own
 * callback, which loadAd sets, and the item's callback, which showAdItem sets and which close or
 * display failure clears. A successful load records the detected network, loadTime and status 2,
 * and a load failure records status 3 and the error. Closing or failing to display counts a show,
 * sets status 5, clears the shared adShowing flag and starts the cooldown.
 */
package ads.levelplay;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import app.ads.AdCallbacks;
import org.greenrobot.eventbus.EventBus;
import app.core.AdRecorder;
import app.event.IntValue;
import app.logging.Logger;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.VpnAnalytics;

/**
 * ironSource 插屏广告监听器
 * 处理ironSource插屏广告的加载、展示、点击和关闭事件，维护广告状态和统计信息
 */
public class InterstitialListener implements LevelPlayInterstitialAdListener {
    
    /**
     * 启动冷却时间
     * 记录检查时间并发送倒计时事件
     */
    public final void startCooldown() {
        // Called at the end of both close and display failure, after the item's state has been
        // updated.
        Logger.debug(InterstitialListener.class.getSimpleName(), "\u5e7f\u544a\u5173\u95ed\uff0c\u8bb0\u5f55\u51b7\u5374\u65f6\u95f4");
        // The close time goes into the shared SessionState, and the IntValue(30) event reaches any
        // EventBus subscriber registered for IntValue.
        SessionState.getInstance().lastCheckTime.set(System.currentTimeMillis());
        EventBus.getDefault().post(new IntValue(30));
    }
    /**
     * 广告项实例，包含广告的基本信息和状态
     */
    public LevelPlayAdItem item;

    /**
     * 广告回调接口，用于通知广告事件
     */
    public AdCallbacks callback;

    /**
     * 构造函数 - 初始化广告监听器
     *
     * @param item 广告项，包含广告的基本信息和状态
     */
    public InterstitialListener(LevelPlayAdItem item) {
        // The item is held by reference, so every status and time written below lands on the same
        // object that loadAd was given and inspects on its next pass.
        this.item = item;
    }

    /**
     * 设置广告回调
     *
     * @param callback 广告回调接口
     */
    public void setCallback(AdCallbacks callback) {
        // loadAd calls this right after construction and before attaching the listener to the ad,
        // so the callback is in place for the first event.
        this.callback = callback;
    }

    /**
     * 广告点击回调
     * 处理广告点击事件，记录点击统计，通知广告状态
     *
     * @param adInfo ironSource广告信息
     */
    @Override
    public void onAdClicked(LevelPlayAdInfo adInfo) {
        // A click changes no status or timing field. It only notifies both callbacks and bumps the
        // click counters.
        Logger.debug("AdManager", "onInterstitialAdClicked " + item.toString());
        // 通知监听器回调
        if (callback != null) {
            callback.onAdOpened();
        }
        // 处理AdItem自身的onOpen回调
        if (item.callback != null) {
            item.callback.onAdOpened();
        }
        // 记录广告点击次数
        AdRecorder.recordAdClick();
        // 记录广告点击
        VpnAnalytics.logAdClick(item);
    }

    /**
     * 广告关闭回调
     * 处理广告关闭事件，更新广告状态
     *
     * @param adInfo ironSource广告信息
     */
    @Override
    public void onAdClosed(LevelPlayAdInfo adInfo) {
        // Both callbacks run before item.callback is cleared at the end, so the item's own
        // callback still receives this event.
        Logger.debug("AdManager", "onInterstitialAdClosed " + item.toString());
        // 通知监听器回调
        if (callback != null) {
            callback.onAdPreloaded(item);
        }
        // 处理AdItem自身的onPreloaded回调
        if (item.callback != null) {
            item.callback.onAdPreloaded(item);
        }
        // 设置广告展示状态为false
        ServerManager.getInstance().getStats().adShowing.set(false);
        // showCount above 0 plus status 5 makes loadAd wait successRetryGap seconds from
        // loadTime before it loads this unit again.
        item.showCount++;
        // The callbacks above ran before this line, so they saw the status the item had before it
        // was closed.
        item.status = 5;
        
        // 清除广告回调引用
        item.callback = null;
        
        // 广告关闭后启动冷却时间
        startCooldown();
    }

    /**
     * 广告显示失败回调
     * 处理广告显示失败事件，记录失败信息
     *
     * @param adError 广告错误信息
     * @param adInfo ironSource广告信息
     */
    @Override
    public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
        // 记录广告展示失败日志信息
        Logger.debug("AdManager", "onInterstitialAdDisplayFailed " + item.toString() + " " + adError.getErrorMessage());
        // Unlike the close path, this replaces the adInfo saved at load time with the one passed
        // to this event.
        item.adInfo = adInfo;
        item.adError = adError;
        // A failed display is counted as a show and given status 5, just like a close, so loadAd
        // applies the same successRetryGap wait from loadTime before reloading this unit.
        item.showCount++;
        item.status = 5;
        // 记录广告显示失败事件
        VpnAnalytics.logAdShowFail(item, adError.getErrorCode() + ":" + adError.getErrorMessage());
        // 通知监听器回调
        if (callback != null) {
            callback.onAdShown(item);
        }
        // 处理AdItem自身的onShown回调
        if (item.callback != null) {
            item.callback.onAdShown(item);
        }
        // 清除广告回调引用
        item.callback = null;
        // 设置广告展示状态为false
        ServerManager.getInstance().getStats().adShowing.set(false);
        
        // The cooldown starts even though nothing was displayed, the same as after a close.
        startCooldown();
    }

    /**
     * 广告显示回调
     *
     * @param adInfo ironSource广告信息
     */
    @Override
    public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        Logger.debug("AdManager", "onInterstitialAdDisplayed " + item.toString());
        // 通知监听器回调
        if (callback != null) {
            callback.onAdClosed();
        }
        // 处理AdItem自身的onClosed回调
        if (item.callback != null) {
            item.callback.onAdClosed();
        }
        // 记录广告展示事件
        VpnAnalytics.logAdShow(item);
    }

    /**
     * 广告信息变化回调
     *
     * @param adInfo 新的广告信息
     */
    @Override
    public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
    }

    /**
     * 广告加载失败回调
     * 处理广告加载失败事件，记录错误信息
     *
     * @param adError 广告错误信息
     */
    @Override
    public void onAdLoadFailed(LevelPlayAdError adError) {
        // Status 3 makes loadAd retry. The retry gap is timed from requestTime, not from
        // failTime.
        item.status = 3; // ads load fail
        item.failTime =  System.currentTimeMillis();
        // The combined text is stored in errorText and sent to analytics. For example, code 7 with
        // message "abc" becomes "7:abc".
        String errorMessage = adError.getErrorCode() + ":" + adError.getErrorMessage();
        item.errorText = errorMessage;
        item.adError = adError;
        // 通知监听器回调
        if (callback != null) {
            callback.onAdClicked(item);
        }
        // 处理AdItem自身的onClick回调
        if (item.callback != null) {
            item.callback.onAdClicked(item);
        }
        // 记录广告加载失败事件
        VpnAnalytics.logAdLoadFail(item, errorMessage);
        // Logged last, after the callbacks and analytics, when the item already holds status 3.
        Logger.debug("AdManager",adError.getErrorCode() + " message:" + adError.getErrorMessage() + " " + item.toString());
    }

    /**
     * 广告加载成功回调
     * 处理广告加载成功事件，更新广告状态并通知回调
     *
     * @param adInfo ironSource广告信息
     */
    @Override
    public void onAdLoaded(LevelPlayAdInfo adInfo) {
        // adInfo may be null. In that case source and adSdk stay empty strings, no branch below
        // matches, and the platform becomes "none".
        String source = adInfo != null ? adInfo.toString() : "";
        String adSdk = "";
        if (adInfo != null) {
            adSdk = adInfo.getAdNetwork();
        }
        
        // The network name is matched by substring in the order listed, and the first match wins.
        // For example, a name containing both "google" and "unity" maps to "unity".
        // String.contains is case-sensitive, so only lowercase names match.
        String platform;
        // 提取广告平台信息
        if (adSdk.contains("vungle"))
            platform = "vungle";
        else if (adSdk.contains("liftoff"))
            platform = "liftoff";
        else if (adSdk.contains("adcolony"))
            platform = "adcolony";
        else if (adSdk.contains("applovin"))
            platform = "applovin";
        else if (adSdk.contains("chartboost"))
            platform = "chartboost";
        else if (adSdk.contains("ironsource"))
            platform = "ironsource";
        else if (adSdk.contains("facebook"))
            platform = "facebook";
        else if (adSdk.contains("unity"))
            platform = "unity";
        else if (adSdk.contains("inmobi"))
            platform = "inmobi";
        else if (adSdk.contains("google") || adSdk.contains("admob"))
            platform = "admob";
        else
            platform = "none";
        
        Logger.debug("AdManager", "onInterstitialAdLoaded " + item.toString() + "\n" + source);
        item.adInfo = adInfo;
        // network holds one of the fixed labels from the chain above, never the raw SDK string.
        item.network = platform;
        // Status 2 and loadTime are what loadAd uses to decide when a loaded ad is stale.
        item.status = 2; // ads load success
        // loadTime is the reference for both staleness checks in loadAd: one hour for an unshown
        // item, and successRetryGap seconds once showCount is above zero.
        item.loadTime =  System.currentTimeMillis();
        // 通知监听器回调
        if (callback != null) {
            callback.onAdImpression();
        }
        // 处理AdItem自身的onImpression回调
        if (item.callback != null) {
            item.callback.onAdImpression();
        }
        // Only the listener's own callback gets this second call, and it comes after the item's
        // callback has run.
        if (callback != null) {
            callback.onAdExpired();
        }
        // 记录广告加载成功事件
        VpnAnalytics.logAdLoadSuccess(item);
    }
}
