/*
 * Checks whether a locally held VIP plan is still backed by a subscription, and clears it only
 * when two independent checks both say no. startIfNeeded proceeds only while a plan is active and
 * only for the caller that first flips checkStarted. runCheck then starts the server fetch and the
 * Play Billing purchase query side by side. Each callback stores its verdict in serverActive or
 * gmsActive and calls resolveVip, which acts once both are set. A failure on either path records
 * active, so errors keep the plan.
 */
package app.billing;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;

import account.Subscription;

import app.servers.ServerManager;

import app.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VIP 残留守卫: 检测本地 vip 是否与服务端订阅记录 + GMS 实际购买一致.
 * <p>
 * 当 **服务端无 active subscription 且 GMS 无 active purchase** 时,
 * 直接 reset 本地 vip; 任一路查询失败都保守按 active 处理.
 */
public final class VipResidualGuard {

    private static final String TAG = "VipResidualGuard";
    /**
     * Once a call gets past the plan check it sets this to true, and later calls that see true
     * return.
     */
    public static final AtomicBoolean checkStarted = new AtomicBoolean(false);

    public final Application app;
    /**
     * Null means the query has not answered yet, and resolveVip treats that as not ready.
     */
    public volatile Boolean serverActive;
    public volatile Boolean gmsActive;
    /**
     * Held so that resolveVip can end the connection once it has decided, after which it is set
     * back to null.
     */
    public BillingClient billingClient;

    public VipResidualGuard(Application app) {
        this.app = app;
    }

    public static void startIfNeeded(Application app) {
        // With no active plan there is nothing to check, and the flag stays unset so a later call
        // can still run.
        if (!ServerManager.getInstance().isPlanActive()) {
            return;
        }
        if (checkStarted.getAndSet(true)) {
            return;
        }
        new VipResidualGuard(app).runCheck();
    }

    public void runCheck() {
        Logger.log(TAG, "启动残留检查");
        queryServerSubscriptions();
        queryGmsPurchases();
    }

    public void queryServerSubscriptions() {
        DeviceSubscriptionManager.getInstance().fetchSubscriptions(this::onServerResult);
    }

    public void onServerResult(java.util.List<Subscription> subs) {
        // A null list signals a network failure and is recorded as active, so a failed fetch can
        // never lead to a reset.
        if (subs == null) {
            Logger.log(TAG, "server: 网络失败, 保守按 active");
            serverActive = Boolean.TRUE;
        } else {
            boolean active = false;
            // One active entry is enough. Null entries are skipped, and an empty list yields
            // false.
            for (Subscription sub : subs) {
                if (sub != null && sub.isActive()) {
                    active = true;
                    break;
                }
            }
            serverActive = active;
            Logger.log(TAG, "server: active=" + active + " (total=" + subs.size() + ")");
        }
        resolveVip();
    }

    public void queryGmsPurchases() {
        try {
            billingClient = BillingClient.newBuilder(app)
                .setListener((res, purchases) -> {
                    // 本 probe 不处理 purchase 变更监听
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        } catch (Exception e) {
            // If the client cannot be built there is no connection to wait for, so the verdict is
            // settled here.
            Logger.log(TAG, "gms: BillingClient 构造失败 " + e.getMessage());
            gmsActive = Boolean.TRUE;
            resolveVip();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.log(TAG, "gms: setup 失败 code=" + result.getResponseCode() + ", 保守按 active");
                    gmsActive = Boolean.TRUE;
                    resolveVip();
                    return;
                }
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    (r, purchases) -> onPurchasesQueried(r, purchases));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }

            public void onPurchasesQueried(BillingResult result, java.util.List<Purchase> purchases) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.log(TAG, "gms: query 失败 code=" + result.getResponseCode() + ", 保守按 active");
                    gmsActive = Boolean.TRUE;
                } else {
                    gmsActive = isAnyPurchaseActive(purchases);
                    Logger.log(TAG, "gms: active=" + gmsActive + " (purchased=" + purchases.size() + ")");
                }
                resolveVip();
            }
        });
    }

    /**
     * 只要有一条 purchase 满足: acknowledged + autoRenewing + state PURCHASED 或 UNSPECIFIED
     * 就认为本地 vip 还合法, 不做任何处理.
     */
    public static boolean isAnyPurchaseActive(java.util.List<Purchase> purchases) {
        boolean active = false;
        // The loop does not stop at the first match, so every purchase gets logged.
        for (Purchase pu : purchases) {
            // A purchase counts only if it is acknowledged, auto-renewing, and in PURCHASED or
            // UNSPECIFIED_STATE. A pending purchase, or one with auto-renew turned off, does not
            // count.
            boolean aActive = pu.isAcknowledged()
                && pu.isAutoRenewing()
                && (pu.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    || pu.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE);
            Logger.log(TAG, "  purchase " + pu.getProducts()
                + " orderId=" + pu.getOrderId()
                + " state=" + pu.getPurchaseState()
                + " ack=" + pu.isAcknowledged()
                + " autoRenew=" + pu.isAutoRenewing()
                + " purchaseTime=" + pu.getPurchaseTime()
                + " → active=" + aActive);
            if (aActive) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Synchronized so the two callbacks read both fields consistently. A call that still finds
     * either verdict null returns without acting.
     */
    public synchronized void resolveVip() {
        if (serverActive == null || gmsActive == null) {
            return;
        }
        try {
            // A reset needs both sides to report false explicitly. With server=false and gms=true,
            // the local plan is kept.
            if (Boolean.FALSE.equals(serverActive) && Boolean.FALSE.equals(gmsActive)) {
                Logger.log(TAG, "双方均确认无 active sub, 清本地 vip");
                BillingClientLifecycle.getInstance(app).resetSubscription();
            } else {
                Logger.log(TAG, "保留本地 vip: server=" + serverActive + " gms=" + gmsActive);
            }
        } finally {
            // The connection is ended after a decision on either branch.
            if (billingClient != null) {
                try {
                    billingClient.endConnection();
                } catch (Exception ignored) {
                }
                billingClient = null;
            }
        }
    }

}
