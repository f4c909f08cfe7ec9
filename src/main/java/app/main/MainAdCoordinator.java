/*
 * Decides when interstitial ads are shown around VPN connect and disconnect, and how the screen
 * moves on afterwards. checkAdBeforeConnect tries an ad once per session. If none shows, it stamps
 * lastAdTime and enters checkAdAfterConnectSuccess, which waitAdThenCheck re-runs every second
 * until an ad shows or the wait from isConnectTimedOut expires. onConnectSuccess reuses or
 * initializes the ad SDKs before reporting success. disconnectWithAd shows an ad, with a 30-second
 * fallback. State shared across calls lives in the ServerManager stats (adShown, lastAdTime) and
 * in the AdManager, AdConfig and SessionState singletons.
 */
package app.main;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.vpn.VpnFlowState;

import ads.AdStatusCallback;

import app.ads.AdCallbacks;
import app.ads.AdManager;

import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;

import app.util.VpnAnalytics;

import app.logging.Logger;

import app.ads.AdItem;

import org.strongswan.android.logic.VpnStateService;

import app.prefs.SharedPrefs;

/**
 * Has no fields of its own; every piece of state is read from or written to singletons, so
 * separate instances behave identically.
 */
public final class MainAdCoordinator {

    /**
     * Polling step of the connect-ad wait. Before the deadline it shows an ad only when AdMob
     * reports ready. At or after the deadline it tries regardless. A shown ad marks adShown and
     * ends the wait. Otherwise it either reports a failed connect (deadline passed) or schedules
     * itself again in one second. Each ad callback continues with connectToServer. Because
     * isConnectTimedOut reads the clock afresh on each call, one pass can take both show branches
     * when the deadline falls between the two checks.
     */
    public void checkAdAfterConnectSuccess(MainView view, HaloServer server) {
        boolean displayed = false;
        if (!isConnectTimedOut(view)) {
            if (AdManager.getInstance().isAdmobReady()) {
                Logger.log("MainAdCoordinator", "checkAdAfterConnectSuccess 优先级高的插屏广告");
                displayed = AdManager.getInstance().showInterstitialAd(view.getActivity(), new AdCallbacks() {
                    @Override
                    public void onAdPreloaded(AdItem ad) {
                        view.connectToServer(server);
                    }

                    @Override
                    public void onAdClicked(AdItem ad) {
                        view.connectToServer(server);
                    }

                    @Override
                    public void onAdShown(AdItem ad) {
                        view.connectToServer(server);
                    }
                }, "homeToConnect");
            }
        }

        // Once the wait has run out, the readiness check is skipped so that showInterstitialAd
        // alone decides, as a last attempt before failing.
        if (isConnectTimedOut(view)) {
            Logger.log("MainAdCoordinator", "checkAdAfterConnectSuccess 超时直接返回插屏广告");
            displayed = AdManager.getInstance().showInterstitialAd(view.getActivity(), new AdCallbacks() {
                @Override
                public void onAdPreloaded(AdItem ad) {
                    view.connectToServer(server);
                }

                @Override
                public void onAdClicked(AdItem ad) {
                    view.connectToServer(server);
                }

                @Override
                public void onAdShown(AdItem ad) {
                    view.connectToServer(server);
                }
            }, "homeToConnect");
        }

        // Setting adShown here makes any later checkAdBeforeConnect in the same session skip
        // straight to the failure report instead of waiting again.
        if (displayed) {
            Logger.log("MainAdCoordinator", "显示广告");
            view.hideProgress();
            ServerManager.getInstance().getStats().adShown.set(true);
            VpnAnalytics.logVpnWaitConnectedAdSuccess();
            return;
        }

        if (isConnectTimedOut(view)) {
            Logger.log("MainAdCoordinator", "超过时间");
            view.notifyConnectResult(false, "connect");
            VpnAnalytics.logVpnWaitConnectedAdFail();
        } else {
            // Retries once per second; with a 9-second wait that is about nine retries before the
            // timeout branch above ends the loop.
            view.postDelayed(() -> MainAdCoordinator.this.waitAdThenCheck(view, server), 1000L);
        }
    }

    /**
     * True once the time since lastAdTime reaches the wait. The wait comes from
     * getAdWaitTimeSecond, or from getAdWaitTimeSeconds for VL, VL-X and VL-R servers. In test
     * device mode it is cut by integer division by 3, so 10 becomes 3. Example: a wait of 9 and
     * lastAdTime 12,000 ms ago gives 12,000 >= 9,000, so true. A wait of 0 gives true as soon as
     * elapsed time is not negative.
     */
    public boolean isConnectTimedOut(MainView view) {
        HaloServer selected = view.getSelectedServer();
        long waitSeconds = AdConfig.getInstance().getAdWaitTimeSecond();
        if (selected != null) {
            // A null selected server or a null protocol keeps the default wait, because the equals
            // calls on the literals return false for null.
            String protocol = selected.serverProtocol;
            if ("VL".equals(protocol) || "VL-X".equals(protocol) || "VL-R".equals(protocol))
                waitSeconds = AdConfig.getInstance().getAdWaitTimeSeconds();
        }
        if (SwanApplication.testDeviceMode) {
            waitSeconds /= 3L;
        }
        return System.currentTimeMillis() - ServerManager.getInstance().getStats().lastAdTime.get()
            >= waitSeconds * 1000L;
    }

    /**
     * Entry point before connecting. It makes one immediate ad attempt, then falls back to the
     * timed wait loop. It reports a failed connect right away if an ad was already shown this
     * session or if the wait is disabled.
     */
    public void checkAdBeforeConnect(MainView view, HaloServer server) {
        boolean displayed = false;
        // Only tries when no ad has been shown yet this session and AdMob is ready.
        if (!ServerManager.getInstance().getStats().adShown.get() && AdManager.getInstance().isAdmobReady()) {
            Logger.log("MainAdCoordinator", "尝试获取有没有插屏");
            displayed = AdManager.getInstance().showInterstitialAd(view.getActivity(), new AdCallbacks() {
                @Override
                public void onAdPreloaded(AdItem ad) {
                    view.connectToServer(server);
                }

                @Override
                public void onAdClicked(AdItem ad) {
                    view.connectToServer(server);
                }

                @Override
                public void onAdShown(AdItem ad) {
                    view.connectToServer(server);
                }
            }, "homeToConnect");
            if (displayed) {
                ServerManager.getInstance().getStats().adShown.set(true);
            }
        }

        if (displayed) {
            // A shown ad moves the screen to step 6 and stops the progress indicator; the ad
            // callbacks then carry on with connectToServer.
            view.setScreenStep(6);
            view.refreshState();
            view.hideProgress();
            return;
        }

        boolean adFired = ServerManager.getInstance().getStats().adShown.get();
        // This check reads getAdWaitTimeSecond only, so a zero or negative base wait disables the
        // loop even for VL servers, whose wait comes from the other getter.
        if (adFired || AdConfig.getInstance().getAdWaitTimeSecond() <= 0L) {
            view.notifyConnectResult(false, "connect");
            return;
        }

        // Stamped before the first poll, so the deadline in isConnectTimedOut counts from this
        // moment.
        ServerManager.getInstance().getStats().lastAdTime.set(System.currentTimeMillis());
        // Step 10 is set only when it differs, which avoids a redundant refresh.
        if (ServerManager.getInstance().screenStep != 10) {
            view.setScreenStep(10);
            view.refreshState();
        }
        checkAdAfterConnectSuccess(view, server);
        VpnAnalytics.logVpnWaitConnectedAd();
    }

    /**
     * Target of the one-second postDelayed loop; logs the whole seconds waited so far and runs the
     * next poll.
     */
    public final void waitAdThenCheck(MainView view, HaloServer server) {
        Logger.log("MainAdCoordinator", "等待广告 " +
            (System.currentTimeMillis() - ServerManager.getInstance().getStats().lastAdTime.get()) / 1000L);
        checkAdAfterConnectSuccess(view, server);
    }

    /**
     * Runs after the VPN connects. Enabled users go straight to the report with state 6. Everyone
     * else sees step 10 while the ads are made ready. Target countries preload only interstitials;
     * other countries load every ad type. Either way, the connect result is reported once the SDKs
     * are ready or their initialization calls back.
     */
    public void onConnectSuccess(MainView view, HaloServer server) {
        if (ServerManager.getInstance().isEnabled()) {
            Logger.log("MainAdCoordinator", "vip用户，连接成功直接去报告页");
            view.hideProgress();
            view.openReport(server, 6);
            return;
        }

        if (ServerManager.getInstance().screenStep != 10) {
            view.setScreenStep(10);
            view.refreshState();
        }

        // Passed on to initSdks. When false, step 9 is shown while the SDKs initialize.
        boolean firstInit = new SharedPrefs(view.getContext()).getBoolean("first_init_sdk_v7");

        if (ServerManager.getInstance().isTargetCountry()) {
            if (AdManager.getInstance().areSdksReady()) {
                Logger.log("MainAdCoordinator", "广告sdk初始化全部完成(目标国家)");
                AdManager.getInstance().loadInterstitialAds();
                view.notifyConnectResult(true, "connect");
                return;
            }
            if (!firstInit) {
                view.setScreenStep(9);
                view.refreshState();
            }
            Logger.log("MainAdCoordinator", "目标国家，连接成功后初始化广告");
            // The callbacks may arrive off the UI thread, so the loading and the view update are
            // moved onto it. onError reports success only if the SDKs ended up ready anyway;
            // otherwise this callback leaves the view waiting. onEvent always reports success.
            AdManager.getInstance().initSdks(firstInit, new AdStatusCallback() {
                @Override
                public void onError(String err) {
                    if (AdManager.getInstance().areSdksReady()) {
                        view.runOnUiThread(() -> {
                            AdManager.getInstance().loadInterstitialAds();
                            view.notifyConnectResult(true, "connect");
                        });
                    }
                }

                @Override
                public void onEvent(String eventName, String eventDetails) {
                    view.runOnUiThread(() -> {
                        AdManager.getInstance().loadInterstitialAds();
                        view.notifyConnectResult(true, "connect");
                    });
                }
            });
            return;
        }

        Logger.log("MainAdCoordinator", "非目标国家，连接后展示广告");
        if (AdManager.getInstance().areSdksReady()) {
            AdManager.getInstance().loadAllAdTypes();
            view.notifyConnectResult(true, "connect");
            return;
        }
        if (!firstInit) {
            view.setScreenStep(9);
            view.refreshState();
        }
        AdManager.getInstance().initSdks(firstInit, new AdStatusCallback() {
            @Override
            public void onError(String err) {
                if (AdManager.getInstance().areSdksReady()) {
                    view.runOnUiThread(() -> {
                        AdManager.getInstance().loadAllAdTypes();
                        view.notifyConnectResult(true, "connect");
                    });
                }
            }

            @Override
            public void onEvent(String eventName, String eventDetails) {
                view.runOnUiThread(() -> {
                    AdManager.getInstance().loadAllAdTypes();
                    view.notifyConnectResult(true, "connect");
                });
            }
        });
    }

    /**
     * Loads only after adReqAllGap has passed since SessionState.lastCheckTime, and not while
     * ServerManager.isConnecting() is true.
     */
    public void loadAdIfCooldownOver() {
        long adReqAllGap = AdConfig.getInstance().getAdReqAllGap();
        if (!SessionState.getInstance().isIntervalElapsed(adReqAllGap)) {
            Logger.log("MainAdCoordinator", "仍在广告close后的冷却时长 "
                + (System.currentTimeMillis() - SessionState.getInstance().lastCheckTime.get()) / 1000L);
            return;
        }
        if (ServerManager.getInstance().isConnecting()) {
            Logger.log("MainAdCoordinator", "从断开广告那边过来，先不拉取");
            return;
        }
        Logger.log("MainAdCoordinator", "冷却时长已过，加载广告");
        AdManager.getInstance().loadAllAdTypes();
    }

    /**
     * True if any one of the three ServerManager flags is set.
     */
    public boolean isAdStateBusy() {
        return ServerManager.getInstance().isTargetCountry() ||
               ServerManager.getInstance().isExcluded() ||
               ServerManager.getInstance().isListed();
    }

    public void clearAdContainer(MainView view) {
        view.getAdContainer().removeAllViews();
    }

    // 断开广告统一入口：优先展示插屏，30s 超时兜底强制断开
    public void disconnectWithAd(MainView view, HaloServer server, Runnable onDisconnected) {
        // Enabled users skip the ad and disconnect at once through onDisconnected.
        if (ServerManager.getInstance().isEnabled()) {
            Logger.log("MainAdCoordinator", "vip用户，断开无需广告");
            view.setFlowState(VpnFlowState.DISCONNECTING);
            onDisconnected.run();
            return;
        }
        view.setFlowState(VpnFlowState.DISCONNECTING);
        ServerManager.getInstance().applyFlag(true);

        // A one-element array lets the timeout lambda and the anonymous callbacks share one
        // mutable flag, since captured locals must be effectively final. Whichever of these runs
        // first does the work, and every later one returns at once.
        boolean[] callbackDone = {false};
        // Fallback after 30 s with no ad callback: stops the VPN, records the reason as user, and
        // calls connectServer with false.
        Runnable timeoutRunnable = () -> {
            if (callbackDone[0]) return;
            callbackDone[0] = true;
            Logger.log("MainAdCoordinator", "断开广告超时兜底(30s)，强制断开");
            view.stopVpn();
            view.setDisconnectReason("user");
            view.connectServer(server, false);
        };

        boolean adShown = AdManager.getInstance().showInterstitialAd(view.getActivity(),
            new AdCallbacks() {
                @Override
                public void onAdPreloaded(AdItem ad) {
                    // Passes true only for a non-null ad whose adType is 3; a null ad gives false.
                    handleAdResult(ad, ad != null && 3 == ad.adType);
                }

                @Override
                public void onAdClicked(AdItem ad) {
                    if (callbackDone[0]) return;
                    callbackDone[0] = true;
                    // Cancels the pending timeout. If a callback fires inside showInterstitialAd,
                    // before the postDelayed call below, this removal happens first; the timeout
                    // still runs later but returns early because the flag is already set.
                    view.removeCallbacks(timeoutRunnable);
                    // Clicked and shown ads reset the VPN state instead of stopping the VPN as
                    // handleAdResult and the timeout do.
                    view.resetVpnState();
                    view.connectServer(server, false);
                }

                @Override
                public void onAdShown(AdItem ad) {
                    if (callbackDone[0]) return;
                    callbackDone[0] = true;
                    view.removeCallbacks(timeoutRunnable);
                    view.resetVpnState();
                    view.connectServer(server, false);
                }

                public void handleAdResult(AdItem ad, boolean isSuccess) {
                    if (callbackDone[0]) return;
                    callbackDone[0] = true;
                    view.removeCallbacks(timeoutRunnable);
                    view.stopVpn();
                    view.setDisconnectReason("user");
                    view.connectServer(server, isSuccess);
                }
            }, "homeToDisconnect");

        // The timeout is scheduled only when an ad was shown; without an ad, onDisconnected runs
        // immediately and nothing is posted.
        if (adShown) view.postDelayed(timeoutRunnable, 30_000L);
        if (!adShown) {
            Logger.log("MainAdCoordinator", "断开，但是没有广告");
            Logger.log("MainActivity", "swVpnServiceRunning: " + VpnStateService.swVpnServiceRunning.get()
                + " rayVpnServiceRunning: " + VpnStateService.rayVpnServiceRunning.get());
            onDisconnected.run();
        }
    }
}
