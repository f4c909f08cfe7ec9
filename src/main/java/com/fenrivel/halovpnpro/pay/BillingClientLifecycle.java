/*
 * Wraps the Play Billing client: it connects, loads subscription product details, reads existing
 * purchases, launches purchase flows and acknowledges new purchases. onCreate creates the client
 * and connects, and a successful setup fires the product-detail and purchase queries. Their
 * listeners fill LiveData, build a SubscriptionInfo and then save, restore or clear the local VIP
 * state. launchPurchase picks an offer, records it in the pending* and replacementProductId fields
 * and starts the flow. Its result returns through purchasesUpdatedListener, which sets
 * ackFromUserFlow before processPurchases reads it. Status goes out two ways: setStatus keeps
 * lastBillingStatus and calls statusListener, while postStatus feeds statusLiveData.
 */
package com.fenrivel.halovpnpro.pay;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.reflect.TypeToken;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;
import com.fenrivel.halovpnpro.pay.link.PurchaseLinker;
import com.fenrivel.halovpnpro.pay.link.SubscriptionStatus;
import com.fenrivel.halovpnpro.ui.model.CurrencyInfo;
import com.fenrivel.halovpnpro.ui.model.SubscriptionInfo;

import account.Subscription;
import account.UserAuth;

import app.billing.MutableValueLiveData;
import app.billing.PurchaseListener;
import app.billing.SubscriptionDuration;

import config.Launcher;

import app.event.EntitlementsChangedEvent;

import org.greenrobot.eventbus.EventBus;

import app.logging.Logger;

import paystate.BillingStatus;
import paystate.PayData;
import paystate.VipCancelledEvent;

import report.PaymentReporter;

import app.servers.ServerManager;
import app.servers.SessionState;

import app.util.AndroidUtils;
import app.util.GsonUtils;
import app.util.StringUtils;
import app.util.VpnAnalytics;

import app.billing.AccountUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This Manager wraps communication with the BillingClient and exposes
 * it through a list of LiveData to allow clients to then display
 * the results. This class also handles all the communication with Google Play.
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object to other threads.
     */
    public static volatile BillingClientLifecycle instance;

    /**
     * The only product ids sent in the product-detail query (via getSkuList); products outside
     * this list never reach productDetailsMapLiveData.
     */
    public static final List subscriptionIds = Collections.unmodifiableList(
            new ArrayList<String>() {{
                add("one_week_v2");
                add("one_month_v2");
                add("one_year_v2");
            }});

    /**
     * Tag matching in classifyOffer runs after trim and lower-casing: "trial" matches anywhere in
     * a tag, retention and winback match as prefixes, and normal must match exactly.
     */
    private static final String OFFER_TAG_TRIAL = "trial";
    private static final String OFFER_TAG_RETENTION_PREFIX = "retention";
    private static final String OFFER_TAG_WINBACK_PREFIX = "winback";
    private static final String OFFER_TAG_NORMAL = "normal";

    /** 当前购买选中 offer 的商品及类型/标签，购买完成后用于记录已使用的 offer 标签 */
    public String pendingProductId;
    /**
     * Set in launchPurchase from the chosen offer and read in afterPurchaseHandle, which only uses
     * it when the completed productId equals pendingProductId and the purchase came from a user
     * action.
     */
    public OfferType pendingOfferType;
    /**
     * Lower-cased tag of the chosen winback offer, or null; afterPurchaseHandle then records the
     * generic tag "winback" instead.
     */
    public String pendingWinbackTag;
    /**
     * Same as pendingWinbackTag but for retention offers; a null value is recorded as "retention".
     */
    public String pendingRetentionTag;

    /** 升级替换时的目标 productId，用于在购买完成后覆盖 payData.productId */
    public String replacementProductId;
    /**
     * Only receives callbacks for the status codes that setStatus dispatches (6, 18, 5, 100 and
     * 3); every other code just updates lastBillingStatus.
     */
    public PurchaseListener statusListener;
    /**
     * Null until ensureBillingClient runs. onDestroy and restartConnection set it back to null, so
     * callers check for null before each use.
     */
    public BillingClient billingClient;
    /**
     * Receives the list of PayData for purchases that processPurchases found PURCHASED and not yet
     * acknowledged; it is posted only when that list is non-empty.
     */
    public MutableValueLiveData eventLiveData = new MutableValueLiveData();
    /**
     * Holds the last purchase list passed to processPurchases. findActivePurchase,
     * resolveUserContext and logRetentionWinback all read it, and since it is updated with
     * postValue, a read just after a post can still see the older list.
     */
    public MutableLiveData purchasesLiveData = new MutableLiveData();
    /**
     * Maps productId to ProductDetails; launchPurchase and buildSubscriptionInfo look products up
     * here, so an empty map makes every purchase attempt fail with status 14.
     */
    public MutableLiveData productDetailsMapLiveData = new MutableLiveData();
    public MutableLiveData productDetailsListLiveData = new MutableLiveData();
    /**
     * Set true on the first non-empty successful product response; nothing in this class sets it
     * back to false.
     */
    public boolean productDetailsLoaded = false;
    /**
     * Asynchronous status stream posted by postStatus; lastBillingStatus is the synchronous copy
     * written only by setStatus, so the two can hold different codes.
     */
    public MutableValueLiveData statusLiveData = new MutableValueLiveData();
    public BillingStatus lastBillingStatus = new BillingStatus();
    /**
     * Set true only after a successful setup and false on disconnect, restart or destroy.
     */
    public boolean connected = false;

    /** Link 模式开关 */
    public boolean linkEnabled = false;
    /**
     * Summary of the last purchase attempt, built in launchPurchase and appended to failure logs
     * in onPurchasesUpdated and launchBillingFlow.
     */
    public String purchaseDebugInfo = "";

    /** 当前购买的目标 offerTag，用于 afterPurchaseHandle 传给 Link */
    public String pendingOfferTag = null;

    /** 刚购买的 productId，10 秒内即使尚未 acknowledge 也视为已购 */
    public volatile String justPurchasedProductId = null;
    /**
     * Timestamp for justPurchasedProductId. resolveUserContext treats that product as owned for
     * 10,000 ms even while unacknowledged: set at t=0, a check at t=4,000 counts it, and a check
     * at t=12,000 clears it.
     */
    public volatile long justPurchasedTime = 0L;
    /**
     * onDestroy empties this handler's queue; processPurchases posts its refresh through a
     * separate Handler instance.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 已开始 acknowledge 请求的 purchaseToken */
    public final Set processingTokens = Collections.synchronizedSet(new HashSet<>());

    /** 标记当前处理的购买是否来自用户购买流程（onPurchasesUpdated） */
    public boolean ackFromUserFlow = false;

    /**
     * Loaded from the currency-format.json asset in onCreate; if parsing yields null it falls back
     * to an empty map.
     */
    public HashMap currencyFormats = new HashMap<>();

    /**
     * Receives the setup result and disconnect notices for startConnection; only a successful
     * setup starts the product and purchase queries.
     */
    public BillingClientStateListener connectionListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {
            Logger.log("BillingLifecycle", "onBillingServiceDisconnected");
            // No reconnect happens here; the connection comes back only when startConnect or
            // restartConnection is called again.
            connected = false;
            setStatus(100, "");
            postStatus(100, 0, "", "谷歌服务已断开");
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // The response code picks the status: OK gives 2, anything else gives 3. Only the
            // failure path also calls setStatus, which triggers statusListener.onPurchaseRestored.
            int billResponse = billingResult.getResponseCode();
            String billMessage = billResponse + " " + billingResult.getDebugMessage();
            Logger.log("BillingLifecycle", "onBillingSetupFinished: " + billMessage);
            int status;
            String logMessage;
            if (billResponse == BillingResponseCode.OK) {
                VpnAnalytics.logPayConnectSuccess();
                status = 2;
                logMessage = "bill初始化成功";
            } else {
                setStatus(3, "");
                VpnAnalytics.logPayConnectFail(billMessage);
                logMessage = "bill初始化失败";
                status = 3;
            }

            // The setup status is posted before the queries start, so observers see it ahead of
            // the statuses posted by the query responses.
            postStatus(status, billResponse, "", logMessage);
            // The billing client is ready. You can query purchases here.
            if (billResponse == BillingResponseCode.OK) {
                // The two queries run concurrently and their responses can arrive in either order.
                // If product details come first, buildSubscriptionInfo sees no purchases yet;
                // processPurchases later posts refreshSubscriptionInfo, which rebuilds the info
                // once purchases are known.
                connected = true;
                querySkuDetails();
                queryPurchases();
                // The callback discards the result; buildSubscriptionInfo and launchPurchase later
                // read PurchaseLinker's cached offer tags instead.
                PurchaseLinker.getInstance().getOfferTags(subscriptionStatus -> { });
            }
        }
    };

    /**
     * Receives the outcome of every launchBillingFlow call, including success, cancellation and
     * errors, and maps the response code to a posted status code.
     */
    public PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Logger.log("BillingLifecycle", "PurchasesUpdatedListener");

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String billMessage = responseCode + " " + debugMessage;
            // Default message for the switch cases below that do not replace it, such as
            // ITEM_NOT_OWNED and SERVICE_UNAVAILABLE.
            String logMessage = responseCode + " " + application.getString(R.string.pay_purchase_unknown);

            Logger.log("BillingLifecycle", String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
            // Diagnostic logging only; the hints matched on the debug message do not change which
            // status is posted.
            if (responseCode != BillingResponseCode.OK) {
                Logger.log("BillingLifecycle", "[Purchase] 购买失败排查: responseCode=" + responseCode
                        + " billMessage=" + debugMessage + " " + purchaseDebugInfo);
                if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                    Logger.log("BillingLifecycle", "[Purchase] responseCode=2 为 SERVICE_UNAVAILABLE(网络连接断开)，多为临时网络问题，可重试");
                }
                if (debugMessage != null && (debugMessage.contains("DF-DFERH") || debugMessage.contains("DFERH"))) {
                    Logger.log("BillingLifecycle", "[Purchase] DF-DFERH 错误排查: 通常为升级/降级时 offer 与替换流程冲突，请确认 targetProductId 使用了 NORMAL offer");
                }
                if (debugMessage != null && debugMessage.contains("Obfuscated profile id cannot be set without obfuscated account id")) {
                    Logger.log("BillingLifecycle", "[Purchase] obfuscatedProfileId 必须配 obfuscatedAccountId 一起 set, 不能只 set profileId 不 set accountId. 检查 launchBillingFlow 的 setObfuscatedAccountId / setObfuscatedProfileId 配对");
                }
            }
            if (purchases != null) {
                Logger.log("BillingLifecycle", "onPurchasesUpdated:purchases " + purchases.toString());
            }
            // Each case posts one status and, apart from OK and USER_CANCELED, logs a purchase
            // failure. Only the timeout cases also call setStatus, and 102 has no statusListener
            // callback.
            switch (responseCode) {
                case BillingResponseCode.SERVICE_TIMEOUT:
                case BillingResponseCode.NETWORK_ERROR:
                    logMessage = application.getString(R.string.pay_purchase_timeout);
                    setStatus(102, logMessage);
                    postStatus(102, responseCode, logMessage, "购买监听: 超时");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 网络超时");
                    break;
                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    logMessage = application.getString(R.string.pay_already_own_item);
                    postStatus(101, responseCode, logMessage, "购买监听: 用户已经购买过");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                    break;
                case BillingResponseCode.ITEM_NOT_OWNED:
                    postStatus(101, responseCode, logMessage, "购买监听: 未能消费，因为尚未拥有此商品");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 未能消费，因为尚未拥有此商品");
                    break;
                case BillingResponseCode.SERVICE_DISCONNECTED:
                    logMessage = application.getString(R.string.pay_google_service_disconnection);
                    postStatus(100, responseCode, logMessage, "购买监听: 服务已断开");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 服务已断开");
                    break;
                // Both branches set ackFromUserFlow to true before processPurchases, because
                // acknowledgePurchase reads that field when it starts acknowledgement. With a null
                // list, processPurchases only posts status 7.
                case BillingResponseCode.OK:
                    if (purchases == null) {
                        Logger.log("BillingLifecycle", "onPurchasesUpdated: null purchase list");
                        postStatus(17, responseCode, "", "购买监听: 购买列表空");
                        ackFromUserFlow = true;
                        if (SwanApplication.getInstance().isTestMode()) {
                            Logger.log("BillingLifecycle", "[ACK_DEBUG] onPurchasesUpdated(null) -> ackFromUserPurchaseFlow=true");
                        }
                        processPurchases(null);
                    } else {
                        logMessage = application.getString(R.string.pay_wait);
                        postStatus(17, responseCode, logMessage, "购买监听: 存在购买数据，进行确认");
                        ackFromUserFlow = true;
                        if (SwanApplication.getInstance().isTestMode()) {
                            Logger.log("BillingLifecycle", "[ACK_DEBUG] onPurchasesUpdated(purchases) -> ackFromUserPurchaseFlow=true");
                        }
                        processPurchases(purchases);
                    }
                    break;
                // Cancellation is not reported as a purchase failure to analytics, unlike the
                // error cases.
                case BillingResponseCode.USER_CANCELED:
                    postStatus(15, responseCode, "", "购买监听: 用户取消了购买");
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
                    break;
                case BillingResponseCode.SERVICE_UNAVAILABLE:
                    postStatus(101, responseCode, logMessage, "购买监听: 网络连接断开");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 网络连接断开");
                    break;
                case BillingResponseCode.BILLING_UNAVAILABLE:
                    postStatus(101, responseCode, logMessage, "购买监听: 所请求的类型不支持 Google Play 结算服务");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 所请求的类型不支持 Google Play 结算服务");
                    break;
                case BillingResponseCode.ITEM_UNAVAILABLE:
                    postStatus(101, responseCode, logMessage, "购买监听: 请求的商品已不再出售");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: 请求的商品已不再出售");
                    break;
                case BillingResponseCode.DEVELOPER_ERROR:
                    postStatus(101, responseCode, logMessage, "购买监听: 谷歌配置识别失败");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                    break;
                default:
                    postStatus(101, responseCode, logMessage, "购买监听: API 操作期间出现严重错误");
                    VpnAnalytics.logPurchaseFail(billMessage);
                    Logger.log("BillingLifecycle", "onPurchasesUpdated: API 操作期间出现严重错误");
            }
        }
    };

    /**
     * Handles the product-detail query. Every path ends with one postSimpleStatus carrying the
     * status chosen below; the success path also publishes the detail map and list and rebuilds
     * SubscriptionInfo.
     */
    public ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
            if (billingResult == null) {
                Logger.log("BillingLifecycle", "onSkuDetailsResponse: null BillingResult");
                return;
            }
            // A null result or list is normalised to an empty list so the branches below can call
            // isEmpty and iterate safely.
            List<ProductDetails> skuDetailsList = queryProductDetailsResult != null ? queryProductDetailsResult.getProductDetailsList() : null;
            if (skuDetailsList == null) {
                skuDetailsList = Collections.emptyList();
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String billMessage = responseCode + " " + debugMessage;
            // Defaults to 6. USER_CANCELED changes it to 0, FEATURE_NOT_SUPPORTED to 18 and a
            // non-empty success to 5; ERROR and other failures keep 6.
            int status = 6;
            String logMessage;

            if (responseCode != BillingResponseCode.OK) {
                logMessage = "拉取失败: " + billMessage;
                Logger.log("BillingLifecycle", "onSkuDetailsResponse: " + billMessage);
                // Failure publishes empty collections, so observers drop earlier products;
                // productDetailsLoaded keeps whatever value it had.
                productDetailsMapLiveData.postValue(Collections.emptyMap());
                productDetailsListLiveData.postValue(Collections.emptyList());
                if (responseCode == BillingResponseCode.USER_CANCELED) {
                    status = 0;
                } else if (responseCode == BillingResponseCode.ERROR) {
                    setStatus(6, debugMessage);
                    VpnAnalytics.logPayQuerySkuFail(billMessage);
                } else if (responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    //不支持订阅类型
                    status = 18;
                    setStatus(18, debugMessage);
                    VpnAnalytics.logPayQuerySkuFail(billMessage);
                } else {
                    setStatus(6, debugMessage);
                    VpnAnalytics.logPayQuerySkuFail(billMessage);
                }
            } else {
                Logger.log("BillingLifecycle", "onSkuDetailsResponse: " + billMessage);
                // A successful but empty response still counts as success in analytics, while the
                // status becomes 6.
                if (skuDetailsList.isEmpty()) {
                    setStatus(6, "");
                    productDetailsMapLiveData.postValue(Collections.emptyMap());
                    productDetailsListLiveData.postValue(Collections.emptyList());
                    VpnAnalytics.logPayQuerySkuSuccess();
                    Logger.log("BillingLifecycle", "onSkuDetailsResponse: Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                    logMessage = "Found null SkuDetails";
                } else {
                    /* Now store the SkuDetails to expose them to the UI. */
                    Map<String, ProductDetails> map = new HashMap<>();
                    // Indexed by productId; if two entries share an id, the later one replaces the
                    // earlier in the map, while the list keeps both.
                    for (ProductDetails skuDetails : skuDetailsList) {
                        map.put(skuDetails.getProductId(), skuDetails);
                        Logger.log("BillingLifecycle", "productDetail: " + skuDetails.toString());
                    }
                    productDetailsListLiveData.postValue(skuDetailsList);
                    productDetailsMapLiveData.postValue(map);
                    productDetailsLoaded = true;
                    SubscriptionInfo subscriptionInfo = buildSubscriptionInfo(productDetailsMapLiveData);
                    if (subscriptionInfo != null) {
                        SessionState.getInstance().subscription = subscriptionInfo;
                    }
                    // The built SubscriptionInfo is also persisted through Launcher, in addition
                    // to being placed in SessionState.
                    new Launcher(SwanApplication.getAppContext()).saveSubscriptionInfo(subscriptionInfo);
                    status = 5;
                    setStatus(5, "");
                    logMessage = "拉取到商品" + skuDetailsList.size() + "个";
                    VpnAnalytics.logPayQuerySkuSuccess();
                    Logger.log("BillingLifecycle", "onSkuDetailsResponse: Found " + map.size() + " SkuDetails");
                }
            }
            postSimpleStatus(status, logMessage);
        }
    };

    /**
     * Handles the purchase query used at startup and for restores. It passes the list to
     * processPurchases, then picks at most one own or foreign active subscription and saves, links
     * or clears the local VIP state.
     */
    public PurchasesResponseListener purchasesQueryListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            // Assumes list is non-null, because size() is called before anything else.
            Logger.log("BillingLifecycle", "PurchasesResponseListener list:" + list.size() + " billingResult: " + billingResult.toString());
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // Purchases from a query are not part of a user purchase, so any acknowledgement
            // started from processPurchases below carries fromUserFlow=false.
            ackFromUserFlow = false;
            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("BillingLifecycle", "[ACK_DEBUG] PurchasesResponseListener -> ackFromUserPurchaseFlow=false");
            }

            // Runs before classification so purchasesLiveData is updated and unacknowledged
            // purchases are acknowledged no matter which branch follows.
            processPurchases(list);

            // 区分 own active sub / foreign active sub（其它设备的订阅）/ 无有效订阅
            long deviceNow = System.currentTimeMillis();
            // This server key is what isOwnPurchase compares each purchase's account identifiers
            // against.
            String myKey = ServerManager.getInstance().getServerKey();
            Purchase ownPurchase = null;
            Purchase foreignActivePurchase = null;

            for (Purchase p : list) {
                AccountIdentifiers ai = p.getAccountIdentifiers();
                String obfId = ai != null ? ai.getObfuscatedAccountId() : null;
                String obfProfile = ai != null ? ai.getObfuscatedProfileId() : null;
                boolean isOwn = isOwnPurchase(p, myKey);
                // Analytics label only: "profile" when a profile id exists, else "obf" when an
                // account id exists, else "legacy".
                String accountKind = !TextUtils.isEmpty(obfProfile) ? "profile"
                        : !TextUtils.isEmpty(obfId) ? "obf" : "legacy";
                String skuTag = p.getProducts().isEmpty() ? "(empty)" : p.getProducts().get(0);
                boolean isActive;

                // 已取消续订但未过期的订阅仍视为有效
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                    // Expiry is checked only when auto-renew is off, so any acknowledged,
                    // auto-renewing PURCHASED subscription counts as active. A cancelled one-week
                    // purchase older than its period is expired; a cancelled one still within its
                    // period remains active.
                    boolean expired = !p.isAutoRenewing() && SubscriptionDuration.isExpired(deviceNow, p.getPurchaseTime(), p.getProducts());
                    isActive = !expired;
                } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE
                        && p.isAcknowledged()
                        && p.isAutoRenewing()) {
                    // An acknowledged, auto-renewing purchase in UNSPECIFIED_STATE also counts as
                    // active, without an expiry check.
                    isActive = true;
                } else {
                    isActive = false;
                }

                String productId = "";
                // Foreign purchases are still sent to PurchaseLinker when link mode is on, so the
                // server can report a cross-device conflict. They only become a fallback candidate
                // and never go through afterPurchaseHandle.
                if (!isOwn) {
                    VpnAnalytics.logForeignPurchaseSkipped(skuTag, obfId, obfProfile, accountKind, myKey);
                    if (linkEnabled && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                        if (p.getProducts().size() > 0) {
                            productId = p.getProducts().get(0);
                        }
                        Logger.log("BillingLifecycle", "[CrossDevice] Restore 路径: 外设备 purchase 仍调 link, 由服务端 CROSS_DEVICE_BLOCKED 触发冲突弹窗 sku=" + skuTag);
                        PurchaseLinker.getInstance().onPurchaseClicked(p.getPurchaseToken(), productId);
                    } else {
                        Logger.log("BillingLifecycle", "[CrossDevice] foreign purchase, skip own path obfId=" + obfId + " mine=" + myKey + " sku=" + skuTag);
                    }
                    // isHigherRanked is a strict comparison, so among purchases of equal rank the
                    // first one in the list is kept.
                    if (isActive && (foreignActivePurchase == null || isHigherRanked(p, foreignActivePurchase))) {
                        foreignActivePurchase = p;
                    }
                } else if (isActive) {
                    // The highest-ranked active own purchase wins; it is also offered as a foreign
                    // candidate, but that candidate is only used when no own purchase exists.
                    if (ownPurchase == null || isHigherRanked(p, ownPurchase)) {
                        ownPurchase = p;
                    }
                    if (foreignActivePurchase == null || isHigherRanked(p, foreignActivePurchase)) {
                        foreignActivePurchase = p;
                    }
                    // In link mode every active, acknowledged own purchase is sent to
                    // PurchaseLinker, not just the winner.
                    if (linkEnabled && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                        if (p.getProducts().size() > 0) {
                            productId = p.getProducts().get(0);
                        }
                        PurchaseLinker.getInstance().onPurchaseClicked(p.getPurchaseToken(), productId);
                    }
                } else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                    Logger.log("BillingLifecycle", "Skip expired purchase: " + p.getProducts());
                }
            }

            // Priority is an own active purchase, then a foreign active purchase, then clearing
            // the VIP state.
            if (ownPurchase != null) {
                // 服务端已拉取且无 active 记录时，本地 own purchase 视为过期数据
                DeviceSubscriptionManager mgr = DeviceSubscriptionManager.getInstance();
                // The server result only overrides the local purchase once
                // DeviceSubscriptionManager has fetched; before that, the local own purchase is
                // trusted.
                boolean serverFetched = mgr.hasFetched();
                boolean serverHasActive = false;
                // Items are cast to Subscription; null entries are skipped, and one active entry
                // is enough.
                for (Object item : mgr.getSubscriptions()) {
                    Subscription subscription = (Subscription) item;
                    if (subscription != null && subscription.isActive()) {
                        serverHasActive = true;
                        break;
                    }
                }
                if (serverFetched && !serverHasActive) {
                    Logger.log("BillingLifecycle",
                            "device-subs 已拉取, 服务端无 active sub, 跳过 stale own purchase 走 noPurchaseHandle");
                    clearVip();
                    if (linkEnabled) {
                        VpnAnalytics.logRestorePurchaseFail("device-subs cache says no active");
                    }
                    // Returning here also skips the non-OK response-code logging at the end of
                    // this method.
                    return;
                }
                PayData payData = toPayData(ownPurchase);
                // Both flags copy linkEnabled. With link mode off, afterPurchaseHandle skips the
                // replacement override, the justPurchased marker and the offer-tag bookkeeping.
                payData.fromUserAction = linkEnabled;
                payData.fromRestoreFlow = linkEnabled;
                afterPurchaseHandle(payData);
            } else if (foreignActivePurchase != null) {
                // A foreign subscription whose auto-renew is off clears the VIP state instead of
                // saving it.
                if (!foreignActivePurchase.isAutoRenewing()) {
                    Logger.log("BillingLifecycle", "[ForeignCancelledGuard] foreign cancelled sub 不 saveVipInfo, 走 noPurchaseHandle 清磁盘 stale");
                    clearVip();
                    if (linkEnabled) {
                        VpnAnalytics.logRestorePurchaseFail("foreign cancelled sub, no local PRO");
                    }
                } else {
                    Logger.log("BillingLifecycle", "[Foreign] 无 own purchase, 但 GP 本地有 foreign active sub → afterForeignPurchaseHandle");
                    PayData payData = toPayData(foreignActivePurchase);
                    payData.fromUserAction = false;
                    payData.fromRestoreFlow = false;
                    afterForeignPurchaseHandle(payData);
                }
            } else {
                // Also reached when the query failed and returned an empty list, so a failed query
                // clears the VIP state before the failure is logged below.
                clearVip();
                Logger.log("BillingLifecycle", "PurchasesResponseListener noPurchaseHandle");
                if (linkEnabled) {
                    VpnAnalytics.logRestorePurchaseFail("purchases list 0 size");
                }
            }
            if (responseCode != BillingResponseCode.OK) {
                Logger.log("BillingLifecycle", "PurchasesResponseListener fail: " + responseCode + " " + debugMessage);
                if (linkEnabled) {
                    VpnAnalytics.logRestorePurchaseFail(responseCode + " " + debugMessage);
                }
            }
        }
    };

    public Application application;

    /**
     * Only stores the Application; the BillingClient is created later, in ensureBillingClient.
     */
    public BillingClientLifecycle(Application app) {
        this.application = app;
    }

    /**
     * 计算已购商品档位权重：one_year > one_month > one_week。
     */
    public static int getPurchaseRank(Purchase purchase) {
        // Checks every product on the purchase, highest tier first, so a purchase listing both a
        // month and a year id ranks 3. Ids outside the listed ones rank 0, so any known tier
        // outranks them.
        if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) return 0;
        if (purchase.getProducts().contains("one_year_v2") || purchase.getProducts().contains("one_year")) return 3;
        if (purchase.getProducts().contains("one_month_v2") || purchase.getProducts().contains("one_month")) return 2;
        if (purchase.getProducts().contains("one_week_v2")) return 1;
        return 0;
    }

    /**
     * Returns the first tag that starts with "retention" after trim and lower-casing, in that
     * normalised form; for example " Retention_A" becomes "retention_a". It returns null when no
     * tag matches.
     */
    public static String getRetentionOfferTag(ProductDetails.SubscriptionOfferDetails offer) {
        if (offer == null) return null;
        List<String> tags = offer.getOfferTags();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && tag.trim().toLowerCase(Locale.US).startsWith(OFFER_TAG_RETENTION_PREFIX)) {
                    return tag.trim().toLowerCase(Locale.US);
                }
            }
        }
        return null;
    }

    /** 按 productId 返回商品档位权重，tier 优先。 */
    public static int getTierRank(String productId, TierResolver.Tier tier) {
        // A non-null tier takes priority over productId; a null tier, or one outside these three,
        // falls through to matching the productId.
        if (tier != null) {
            if (tier == TierResolver.Tier.YEAR) {
                return 3;
            }
            if (tier == TierResolver.Tier.MONTH) {
                return 2;
            }
            if (tier == TierResolver.Tier.WEEK) {
                return 1;
            }
        }
        // Unlike getPurchaseRank, this also accepts "monthly" as a month id.
        if ("one_year_v2".equals(productId) || "one_year".equals(productId)) {
            return 3;
        }
        if ("one_month_v2".equals(productId) || "one_month".equals(productId) || "monthly".equals(productId)) {
            return 2;
        }
        if ("one_week_v2".equals(productId)) {
            return 1;
        }
        return 0;
    }

    /**
     * Same rule as getRetentionOfferTag with the "winback" prefix; selectBestOffer checks the
     * result against the used-tag set.
     */
    public static String getWinbackOfferTag(ProductDetails.SubscriptionOfferDetails offer) {
        if (offer == null) return null;
        List<String> tags = offer.getOfferTags();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && tag.trim().toLowerCase(Locale.US).startsWith(OFFER_TAG_WINBACK_PREFIX)) {
                    return tag.trim().toLowerCase(Locale.US);
                }
            }
        }
        return null;
    }

    /**
     * Returns the ISO period that findPhaseByPeriod compares with PricingPhase.getBillingPeriod.
     * An unknown id returns an empty string, which makes both offer selectors return null.
     */
    public static String periodForProduct(String productId) {
        if ("one_week_v2".equals(productId)) return "P1W";
        if ("one_month_v2".equals(productId) || "one_month".equals(productId) || "monthly".equals(productId)) return "P1M";
        if ("one_year_v2".equals(productId) || "one_year".equals(productId)) return "P1Y";
        return "";
    }

    /** 找出比基础价更低的有限周期或不同续订方式的付费阶段（折扣阶段）。 */
    public static ProductDetails.PricingPhase findLowerPhase(ProductDetails.SubscriptionOfferDetails offer, ProductDetails.PricingPhase normalPhase) {
        ProductDetails.PricingPhase best = null;
        // The null checks run before anything is read from normalPhase.
        if (offer == null || offer.getPricingPhases() == null || normalPhase == null) return null;
        long minPrice = Long.MAX_VALUE;
        // Keeps the cheapest paid phase priced below the base phase. Free phases are skipped, and
        // so are infinite phases with the base's recurrence mode, which are just the base again.
        // Example: base 9,990,000 micros, phases 0, 4,990,000×3 and 9,990,000 give the 4,990,000
        // phase.
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() <= 0L) continue;
            if (phase.getPriceAmountMicros() >= normalPhase.getPriceAmountMicros()) continue;
            if (phase.getBillingCycleCount() <= 0
                    && phase.getRecurrenceMode() == normalPhase.getRecurrenceMode()) continue;
            if (phase.getPriceAmountMicros() < minPrice) {
                minPrice = phase.getPriceAmountMicros();
                best = phase;
            }
        }
        return best;
    }

    /** ISO 8601 周期（如 P3D、P1M）换算为周数。 */
    public static double periodToWeeks(String period) {
        // Accepts only a single count and unit, such as P3D. A compound period like P1Y2M fails
        // the integer parse and returns 0.0 after the exception is logged.
        if (TextUtils.isEmpty(period) || !period.startsWith("P") || period.length() < 3) {
            return 0.0;
        }
        int count;
        char unit;
        try {
            count = Integer.parseInt(period.substring(1, period.length() - 1));
            unit = period.charAt(period.length() - 1);
        } catch (Exception e) {
            Logger.error(e);
            return 0.0;
        }
        switch (unit) {
            case 'D':
                // P3D gives 3/7 ≈ 0.43 weeks, P2W gives 2.0, P1M gives 30.44/7 ≈ 4.35 and P1Y
                // gives 365.25/7 ≈ 52.18.
                return count / 7.0;
            case 'W':
                return count;
            case 'M':
                return count * 30.44 / 7.0;
            case 'Y':
                return count * 365.25 / 7.0;
            default:
                return 0.0;
        }
    }

    /** 免费试用阶段。 */
    public static ProductDetails.PricingPhase findFreePhase(ProductDetails.SubscriptionOfferDetails offer) {
        // Returns the first phase priced at exactly zero; an offer without one has no free trial
        // here.
        if (offer == null || offer.getPricingPhases() == null) return null;
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() == 0L) return phase;
        }
        return null;
    }

    /**
     * These factors equal 30.44/7 and 365.25/7, matching periodToWeeks. Unlisted ids count as one
     * week.
     */
    public static double weeksInTerm(String productId) {
        if ("one_week_v2".equals(productId)) return 1.0;
        if ("one_month_v2".equals(productId) || "monthly".equals(productId)) return 4.348571428571429;
        if ("one_year_v2".equals(productId) || "one_year".equals(productId)) return 52.17857142857143;
        return 1.0;
    }

    /**
     * Returns the base price of the first offer that has a phase with this period and is
     * classified NORMAL with a positive price; it returns 0 when none matches, and callers then
     * fall back to the selected offer's base price.
     */
    public static long findNormalPrice(List<ProductDetails.SubscriptionOfferDetails> offers, String period) {
        if (offers == null || TextUtils.isEmpty(period)) return 0L;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            ProductDetails.PricingPhase p = findPhaseByPeriod(offer, period);
            if (p == null) continue;
            ProductDetails.PricingPhase lower = findLowerPhase(offer, p);
            OfferType type = classifyOffer(offer, p, findFreePhase(offer), lower);
            if (type == OfferType.NORMAL && p.getPriceAmountMicros() > 0L) {
                return p.getPriceAmountMicros();
            }
        }
        return 0L;
    }

    /**
     * Exact string match on the billing period, so "P12M" does not match "P1Y". period must be
     * non-null because equals is called on it.
     */
    public static ProductDetails.PricingPhase findPhaseByPeriod(ProductDetails.SubscriptionOfferDetails offer, String period) {
        if (offer == null || offer.getPricingPhases() == null) return null;
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (period.equals(phase.getBillingPeriod())) return phase;
        }
        return null;
    }

    /**
     * The app argument is only used by the first call; later calls return the existing instance
     * whatever Application is passed.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(app);
                }
            }
        }
        return instance;
    }

    /** 年订阅若按月分期计费，返回整期总价。 */
    public static long effectivePriceMicros(ProductDetails.PricingPhase phase, String productId) {
        // Non-year products, and year products billed per P1Y or P12M, return the phase price
        // unchanged. A year product billed monthly returns the instalment total: a P1M phase of
        // 2,990,000 micros with 12 cycles gives 35,880,000.
        if (phase == null) return 0L;
        long priceMicros = phase.getPriceAmountMicros();
        String billingPeriod = phase.getBillingPeriod();
        int billingCycleCount = phase.getBillingCycleCount();
        if (!("one_year_v2".equals(productId) || "one_year".equals(productId))
                || "P1Y".equals(billingPeriod) || "P12M".equals(billingPeriod)) {
            return priceMicros;
        }
        if ("P1M".equals(billingPeriod) && billingCycleCount > 0) {
            return priceMicros * billingCycleCount;
        }
        // Other PnM periods below 12 months are multiplied by their cycle count; P3M at 10,000,000
        // with 4 cycles gives 40,000,000. Non-month periods, periods of 12 or more months, or a
        // zero cycle count keep the phase price.
        if (billingPeriod == null || !billingPeriod.startsWith("P") || !billingPeriod.endsWith("M")) {
            return priceMicros;
        }
        try {
            if (Integer.parseInt(billingPeriod.substring(1, billingPeriod.length() - 1)) >= 12
                    || billingCycleCount <= 0) {
                return priceMicros;
            }
        } catch (Exception e) {
            return priceMicros;
        }
        return priceMicros * billingCycleCount;
    }

    /** 月/年商品中是否存在带免费试用的 offer。 */
    public static boolean hasOfferDetails(Map productDetailsMap) {
        // Only the month and year products are checked; a week product with a trial does not
        // count. resolveUserContext uses the result to tell NEW_USER from WINBACK.
        if (productDetailsMap == null) return false;
        String[] skus = new String[]{"one_month_v2", "one_year_v2"};
        for (String sku : skus) {
            ProductDetails pd = (ProductDetails) productDetailsMap.get(sku);
            if (pd == null || pd.getSubscriptionOfferDetails() == null) continue;
            for (ProductDetails.SubscriptionOfferDetails offer : pd.getSubscriptionOfferDetails()) {
                if (findFreePhase(offer) != null) return true;
            }
        }
        return false;
    }

    /**
     * True only for the three transient codes: timeout, unavailable service and network error.
     */
    public static boolean isRetryableCode(int code) {
        return code == BillingResponseCode.SERVICE_TIMEOUT
                || code == BillingResponseCode.SERVICE_UNAVAILABLE
                || code == BillingResponseCode.NETWORK_ERROR;
    }

    /**
     * 是否返回较优的 offer：
     *   1. offer 类型 rank
     *   2. 试用时长 / 折扣比例（越大越优）
     *   3. 基础价格（越小越优）
     */
    public static boolean isBetterOffer(OfferCandidate candidate, OfferCandidate current) {
        // A non-null candidate beats a null current, so the first candidate is always accepted.
        // Equal ranks mean equal types, because offerTypeRank gives each type its own rank, so the
        // type switch below compares like with like.
        if (candidate == null) return false;
        if (current == null) return true;

        int candidateRank = offerTypeRank(candidate.type);
        int currentRank = offerTypeRank(current.type);
        if (candidateRank != currentRank) return candidateRank > currentRank;

        switch (candidate.type) {
            case NEW_USER: {
                // The longer free trial wins: P7D (1.0 week) beats P3D (about 0.43 weeks). With
                // equal trials, the lower base price wins.
                double candidateWeeks = candidate.freePhase != null ? periodToWeeks(candidate.freePhase.getBillingPeriod()) : 0.0;
                double currentWeeks = current.freePhase != null ? periodToWeeks(current.freePhase.getBillingPeriod()) : 0.0;
                if (candidateWeeks != currentWeeks) return candidateWeeks > currentWeeks;
                return candidate.basePhase.getPriceAmountMicros() < current.basePhase.getPriceAmountMicros();
            }
            case RETENTION:
            case WINBACK: {
                // The discount ratio is (base − discount) / base. A 10,000,000 base with a
                // 5,000,000 phase gives 0.5 and beats a 7,000,000 phase at 0.3. A missing discount
                // counts as 0.
                double candDiscount = 0.0, curDiscount = 0.0;
                if (candidate.discountPhase != null) {
                    candDiscount = (double) (candidate.basePhase.getPriceAmountMicros()
                            - candidate.discountPhase.getPriceAmountMicros()) / candidate.basePhase.getPriceAmountMicros();
                }
                if (current.discountPhase != null) {
                    curDiscount = (double) (current.basePhase.getPriceAmountMicros()
                            - current.discountPhase.getPriceAmountMicros()) / current.basePhase.getPriceAmountMicros();
                }
                if (candDiscount != curDiscount) return candDiscount > curDiscount;
                return candidate.basePhase.getPriceAmountMicros() < current.basePhase.getPriceAmountMicros();
            }
            default:
                // NORMAL and UNKNOWN offers compare only by base price, lower first.
                return candidate.basePhase.getPriceAmountMicros() < current.basePhase.getPriceAmountMicros();
        }
    }

    /**
     * The context rank decides first. Only on equal context ranks does isBetterOffer apply, which
     * then compares by the default type rank and tie-breaks.
     */
    public static boolean isBetterOfferForContext(OfferCandidate candidate, OfferCandidate current, UserOfferContext userCtx) {
        if (candidate == null) return false;
        if (current == null) return true;
        int candidateRank = offerRankForContext(candidate.type, userCtx);
        int currentRank = offerRankForContext(current.type, userCtx);
        if (candidateRank != currentRank) return candidateRank > currentRank;
        return isBetterOffer(candidate, current);
    }

    /**
     * 判断购买是否属于当前设备/账号：无账号标识或本机无 key 时视为 own；
     * 有 profileId 时按 "device:{key}" 或登录用户标识匹配，否则按 obfuscatedAccountId 匹配。
     */
    public static boolean isOwnPurchase(Purchase purchase, String myObfuscatedAccountId) {
        // No account identifiers, or an empty local key, count as own. When a profile id is
        // present it alone decides: "device:" + key matches a guest and the login subject matches
        // a signed-in user. Otherwise an empty account id counts as own and a non-empty one must
        // equal the key.
        AccountIdentifiers accountIds = purchase.getAccountIdentifiers();
        if (accountIds == null) return true;
        if (TextUtils.isEmpty(myObfuscatedAccountId)) return true;
        String profileId = accountIds.getObfuscatedProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            String loginSubject = UserAuth.getInstance().getSubject();
            boolean isGuestOwn = profileId.equals("device:" + myObfuscatedAccountId);
            boolean isLoginOwn = !TextUtils.isEmpty(loginSubject) && profileId.equals(loginSubject);
            return isGuestOwn || isLoginOwn;
        }
        String accountId = accountIds.getObfuscatedAccountId();
        if (TextUtils.isEmpty(accountId)) return true;
        return accountId.equals(myObfuscatedAccountId);
    }

    /**
     * Treats ids as the same if they are equal, resolve to the same TierResolver tier (an explicit
     * targetTier overrides the target id's tier), or belong to the same hard-coded family;
     * "one_month" and "one_month_v2" count as the same.
     */
    public static boolean isSameProduct(String currentProductId, String targetProductId, TierResolver.Tier targetTier) {
        if (TextUtils.equals(currentProductId, targetProductId)) return true;
        TierResolver.Tier currentTier = TierResolver.tierOf(currentProductId);
        TierResolver.Tier effectiveTargetTier = targetTier != null ? targetTier : TierResolver.tierOf(targetProductId);
        if (currentTier != null && effectiveTargetTier != null && currentTier == effectiveTargetTier) {
            return true;
        }
        boolean curMonth = "one_month_v2".equals(currentProductId) || "one_month".equals(currentProductId) || "monthly".equals(currentProductId);
        boolean tgtMonth = "one_month_v2".equals(targetProductId) || "one_month".equals(targetProductId) || "monthly".equals(targetProductId);
        if (curMonth && tgtMonth) return true;
        boolean curYear = "one_year_v2".equals(currentProductId) || "one_year".equals(currentProductId);
        boolean tgtYear = "one_year_v2".equals(targetProductId) || "one_year".equals(targetProductId);
        if (curYear && tgtYear) return true;
        boolean curWeek = "one_week_v2".equals(currentProductId);
        boolean tgtWeek = "one_week_v2".equals(targetProductId);
        return curWeek && tgtWeek;
    }

    public static void logSelectedOffer(String productId, OfferCandidate offer) {
        // Runs only in test mode, so release builds never log offer tokens here.
        if (!SwanApplication.getInstance().isTestMode()) {
            return;
        }
        if (offer != null && offer.basePhase != null) {
            String trial = offer.freePhase != null ? offer.freePhase.getBillingPeriod() : "none";
            List<String> offerTags = offer.details != null ? offer.details.getOfferTags() : null;
            String tags = offerTags != null && !offerTags.isEmpty() ? String.join(",", offerTags) : "[]";
            Logger.log("BillingLifecycle", "[OFFER] productId=" + productId + ", offerType=" + offer.type.name()
                    + ", offerTags=" + tags + ", offerToken=" + offer.offerToken
                    + ", basePrice=" + offer.basePhase.getFormattedPrice() + ", trial=" + trial);
            return;
        }
        Logger.log("BillingLifecycle", "[OFFER] productId=" + productId + ", selected=null");
    }

    /**
     * Default priority when there is no user context: NEW_USER 4, RETENTION 3, WINBACK 2, NORMAL
     * 1, anything else 0.
     */
    public static int offerTypeRank(OfferType type) {
        switch (type) {
            case NEW_USER:  return 4;
            case RETENTION: return 3;
            case WINBACK:   return 2;
            case NORMAL:    return 1;
            default:        return 0;
        }
    }

    /** 返回 offer 在用户上下文中的选择 rank；不同上下文下优先级不同。 */
    public static int offerRankForContext(OfferType type, UserOfferContext ctx) {
        // Each context puts its own offer type first. Types that rank 0, such as WINBACK in a
        // RETENTION context, are not excluded; they only win if nothing better exists. Ties, such
        // as RETENTION and WINBACK under NORMAL, fall back to isBetterOffer.
        if (ctx == null) return offerTypeRank(type);
        if (ctx == UserOfferContext.RETENTION) {
            switch (type) {
                case RETENTION: return 4;
                case NEW_USER:  return 3;
                case NORMAL:    return 1;
                default:        return 0;
            }
        } else if (ctx == UserOfferContext.WINBACK) {
            switch (type) {
                case WINBACK:   return 4;
                case NEW_USER:  return 3;
                case NORMAL:    return 1;
                default:        return 0;
            }
        } else if (ctx == UserOfferContext.NORMAL) {
            switch (type) {
                case NORMAL:    return 4;
                case NEW_USER:  return 2;
                default:        return 0;
            }
        } else if (ctx == UserOfferContext.NEW_USER) {
            switch (type) {
                case NEW_USER:  return 4;
                case WINBACK:   return 3;
                case RETENTION: return 2;
                case NORMAL:    return 1;
                default:        return 0;
            }
        }
        // Any context not handled above uses the default type ranking.
        return offerTypeRank(type);
    }

    /** 先按 offer 标签分类，无匹配标签时按试用/折扣/基础阶段推断。 */
    public static OfferType classifyOffer(ProductDetails.SubscriptionOfferDetails offer,
                                          ProductDetails.PricingPhase normalPhase,
                                          ProductDetails.PricingPhase freePhase,
                                          ProductDetails.PricingPhase lowerPhase) {
        // Tags decide first, in the fixed order trial > retention > winback > normal, whatever
        // order they appear in. A tag containing "trial" anywhere, for example "freetrial7d",
        // makes the offer NEW_USER.
        if (offer != null) {
            List<String> tags = offer.getOfferTags();
            boolean hasTrial = false, hasRetention = false, hasWinback = false, hasNormal = false;
            if (tags != null) {
                for (String tag : tags) {
                    String normalized = tag == null ? "" : tag.trim().toLowerCase(Locale.US);
                    if (OFFER_TAG_TRIAL.equals(normalized) || normalized.contains(OFFER_TAG_TRIAL)) {
                        hasTrial = true;
                    } else if (normalized.startsWith(OFFER_TAG_RETENTION_PREFIX)) {
                        hasRetention = true;
                    } else if (normalized.startsWith(OFFER_TAG_WINBACK_PREFIX)) {
                        hasWinback = true;
                    } else if (OFFER_TAG_NORMAL.equals(normalized)) {
                        hasNormal = true;
                    }
                }
            }

            if (hasTrial) return OfferType.NEW_USER;
            if (hasRetention) return OfferType.RETENTION;
            if (hasWinback) return OfferType.WINBACK;
            if (hasNormal) return OfferType.NORMAL;
        }

        // Without a recognised tag, the phases decide: a free phase means NEW_USER, a cheaper paid
        // phase means WINBACK (never RETENTION), a base phase means NORMAL, and otherwise UNKNOWN.
        if (freePhase != null) {
            return OfferType.NEW_USER;
        }
        if (lowerPhase != null) {
            return OfferType.WINBACK;
        }
        if (normalPhase != null) {
            return OfferType.NORMAL;
        }
        return OfferType.UNKNOWN;
    }

    public static OfferCandidate selectBestOffer(String productId, List<ProductDetails.SubscriptionOfferDetails> offers, String period,
                                                 boolean excludeWinback, boolean excludeRetention, Set usedWinbackTags,
                                                 Set usedRetentionTags, UserOfferContext userCtx) {
        OfferCandidate best = null;
        // With no offers or an empty period, the method logs a null selection and returns null.
        if (offers == null || offers.isEmpty() || TextUtils.isEmpty(period)) {
            logSelectedOffer(productId, null);
            return null;
        }
        // The offer list is logged only in test mode and only when retention offers are allowed.
        if (SwanApplication.getInstance().isTestMode() && !excludeRetention) {
            StringBuilder builder = new StringBuilder("[OFFER_LIST] productId=");
            builder.append(productId);
            builder.append(" excludeRetention=");
            builder.append(excludeRetention);
            builder.append(" offerCount=");
            builder.append(offers.size());
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                ProductDetails.PricingPhase basePhase = findPhaseByPeriod(offer, period);
                if (basePhase == null) continue;
                OfferType type = classifyOffer(offer, basePhase, findFreePhase(offer), findLowerPhase(offer, basePhase));
                Object offerTags = offer != null ? offer.getOfferTags() : null;
                builder.append(" | ");
                builder.append(type.name());
                builder.append(" tags=");
                builder.append(offerTags == null ? "[]" : offerTags);
            }
            Logger.log("BillingLifecycle", builder.toString());
        }
        // Offers with no phase for the period are skipped. Winback and retention offers are
        // dropped when excluded or when their tag is already used; the rest compete through
        // isBetterOfferForContext.
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            ProductDetails.PricingPhase basePhase = findPhaseByPeriod(offer, period);
            if (basePhase == null) continue;
            ProductDetails.PricingPhase freePhase = findFreePhase(offer);
            ProductDetails.PricingPhase lowerPhase = findLowerPhase(offer, basePhase);
            OfferType type = classifyOffer(offer, basePhase, freePhase, lowerPhase);
            if (type == OfferType.WINBACK) {
                if (excludeWinback) {
                    if (SwanApplication.getInstance().isTestMode()) {
                        Logger.log("BillingLifecycle", "[OFFER_SKIP] " + productId + " WINBACK excluded by userType");
                    }
                    continue;
                }
                String tag = getWinbackOfferTag(offer);
                // An untagged winback offer is checked as "winback", so once that generic tag is
                // marked used, every untagged winback offer is skipped.
                if (tag == null) {
                    tag = "winback";
                }
                if (usedWinbackTags != null && usedWinbackTags.contains(tag)) {
                    if (SwanApplication.getInstance().isTestMode()) {
                        Logger.log("BillingLifecycle", "[OFFER_SKIP] " + productId + " WINBACK tag=" + tag
                                + " already used, fallback to RETENTION/NORMAL");
                    }
                    continue;
                }
            }
            if (type == OfferType.RETENTION) {
                if (excludeRetention) {
                    if (SwanApplication.getInstance().isTestMode()) {
                        Logger.log("BillingLifecycle", "[OFFER_SKIP] " + productId + " RETENTION excluded by userType");
                    }
                    continue;
                }
                String tag = getRetentionOfferTag(offer);
                // An untagged retention offer is checked as "retention", mirroring the winback
                // rule above.
                if (tag == null) {
                    tag = "retention";
                }
                if (usedRetentionTags != null && usedRetentionTags.contains(tag)) {
                    if (SwanApplication.getInstance().isTestMode()) {
                        Logger.log("BillingLifecycle", "[OFFER_SKIP] " + productId + " RETENTION tag=" + tag + " already used");
                    }
                    continue;
                }
            }
            // The cheaper phase from findLowerPhase becomes the candidate's discountPhase, which
            // fillSubscriptionInfo displays for month and year.
            OfferCandidate candidate = new OfferCandidate(offer, basePhase, freePhase, lowerPhase, type);
            if (isBetterOfferForContext(candidate, best, userCtx)) {
                best = candidate;
            }
        }
        logSelectedOffer(productId, best);
        return best;
    }

    /** 替换订阅时只选 NORMAL offer 中基础价最低的一个。 */
    public static OfferCandidate selectNormalOffer(String productId, List<ProductDetails.SubscriptionOfferDetails> offers, String period) {
        // Used for replacements: only NORMAL offers qualify, the lowest base price wins with the
        // first kept on a tie, and the candidate carries no free or discount phase.
        OfferCandidate best = null;
        if (offers != null && !offers.isEmpty() && !TextUtils.isEmpty(period)) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                ProductDetails.PricingPhase basePhase = findPhaseByPeriod(offer, period);
                if (basePhase == null) continue;
                OfferType type = classifyOffer(offer, basePhase, findFreePhase(offer), findLowerPhase(offer, basePhase));
                if (type != OfferType.NORMAL) continue;
                OfferCandidate candidate = new OfferCandidate(offer, basePhase, null, null, OfferType.NORMAL);
                if (best != null && candidate.basePhase.getPriceAmountMicros() >= best.basePhase.getPriceAmountMicros()) {
                    continue;
                }
                best = candidate;
            }
            if (SwanApplication.getInstance().isTestMode() && best != null) {
                Logger.log("BillingLifecycle", "[OFFER] selectReplacementOfferOnlyNormal productId=" + productId
                        + " selected NORMAL basePrice=" + best.basePhase.getFormattedPrice());
            }
        }
        return best;
    }

    /** 比较两个已购订阅，返回 true 表示 purchase 的档位高于 other。 */
    public static boolean isHigherRanked(Purchase purchase, Purchase other) {
        // Strictly greater rank; equal ranks return false, so callers keep their earlier pick.
        return getPurchaseRank(purchase) > getPurchaseRank(other);
    }

    public static String formatFreeTrial(ProductDetails.PricingPhase phase) {
        if (phase == null) return "";
        String billingPeriod = phase.getBillingPeriod();
        // Uses the same single-unit parsing as periodToWeeks; unknown units and parse failures
        // return an empty string, and parse failures are also logged.
        if (TextUtils.isEmpty(billingPeriod) || !billingPeriod.startsWith("P") || billingPeriod.length() < 3) {
            return "";
        }
        try {
            int count = Integer.parseInt(billingPeriod.substring(1, billingPeriod.length() - 1));
            char unit = billingPeriod.charAt(billingPeriod.length() - 1);
            switch (unit) {
                case 'D':
                    return SwanApplication.getAppContext().getString(R.string.pay_days_free, Integer.valueOf(count));
                case 'W':
                    return SwanApplication.getAppContext().getString(R.string.pay_weeks_free, Integer.valueOf(count));
                case 'M':
                    return SwanApplication.getAppContext().getString(R.string.pay_months_free, Integer.valueOf(count));
                case 'Y':
                    return SwanApplication.getAppContext().getString(R.string.pay_years_free, Integer.valueOf(count));
                default:
                    return "";
            }
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * A free trial text wins over any type label. A NEW_USER or UNKNOWN offer without a zero-price
     * phase returns an empty string.
     */
    public static String describeOffer(OfferCandidate offer, String productId) {
        if (offer == null) return "";
        if (offer.freePhase != null) {
            return formatFreeTrial(offer.freePhase);
        }
        OfferType type = offer.type;
        if (type == OfferType.RETENTION) {
            return SwanApplication.getAppContext().getString(R.string.pay_desc_limited_time);
        }
        if (type == OfferType.WINBACK) {
            return SwanApplication.getAppContext().getString(R.string.pay_desc_exclusive_price);
        }
        if (type == OfferType.NORMAL) {
            if ("one_month_v2".equals(productId) || "one_month".equals(productId) || "monthly".equals(productId)) {
                return SwanApplication.getAppContext().getString(R.string.pay_desc_most_popular);
            }
            return SwanApplication.getAppContext().getString(R.string.pay_desc_most_valuable);
        }
        return "";
    }

    /** 清空本地 VIP 状态。 */
    public void resetSubscription() {
        // Public alias for clearVip.
        clearVip();
    }

    /**
     * Creates the client if needed and starts a connection only when the client is not ready; if
     * it is already ready, only the analytics call happens.
     */
    public void startConnect() {
        VpnAnalytics.logPayStartConnect();
        ensureBillingClient();
        // Reached only if the builder produced nothing; the method then reports status 3 through
        // both setStatus and postStatus.
        if (billingClient == null) {
            Logger.log("BillingLifecycle", "startConnect: BillingClient is null after ensure");
            setStatus(3, "");
            postStatus(3, 0, "", "BillingClient 未初始化");
            return;
        }
        if (!billingClient.isReady()) {
            Logger.log("BillingLifecycle", "BillingClient: Start connection...");
            // The result arrives later in connectionListener; the status 1 set just after marks
            // that a connection attempt is in progress.
            billingClient.startConnection(connectionListener);
            setStatus(1, "");
            postDetailedStatus(1, "", "开始初始化");
        }
    }

    /**
     * Creates the client only once per lifetime of the field, wiring purchasesUpdatedListener as
     * the single receiver of purchase-flow results.
     */
    public final void ensureBillingClient() {
        if (billingClient == null) {
            Logger.log("BillingLifecycle", "ensureBillingClient: Creating new BillingClient");
            billingClient = BillingClient.newBuilder(application)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                    .build();
        }
    }

    /**
     * Fills one block per product present in productMap. Week shows the base price. Month and year
     * show the discount phase when present, and their original price is the NORMAL price or, if
     * none, the chosen offer's base price.
     */
    public final void fillSubscriptionInfo(SubscriptionInfo subscriptionInfo, Map productMap, boolean excludeWinback, boolean excludeRetention, Set usedWinbackTags, Set usedRetentionTags, UserOfferContext userCtx) {
        if (productMap.containsKey("one_week_v2")) {
            ProductDetails weekProduct = (ProductDetails) productMap.get("one_week_v2");
            if (weekProduct != null) {
                OfferCandidate best = selectBestOffer("one_week_v2", weekProduct.getSubscriptionOfferDetails(), "P1W", excludeWinback, excludeRetention, usedWinbackTags, usedRetentionTags, userCtx);
                if (best != null && best.basePhase != null) {
                    subscriptionInfo.weekTitle = best.basePhase.getFormattedPrice() + "/" + AccountUtils.formatPeriod(SwanApplication.getAppContext(), best.basePhase.getBillingPeriod());
                    subscriptionInfo.weekPriceMicros = best.basePhase.getPriceAmountMicros();
                    subscriptionInfo.weekOfferToken = best.offerToken;
                    subscriptionInfo.weekOfferType = best.type.name();
                }
            }
        }
        if (productMap.containsKey("one_month_v2")) {
            ProductDetails monthProduct = (ProductDetails) productMap.get("one_month_v2");
            if (monthProduct != null) {
                List<ProductDetails.SubscriptionOfferDetails> offers = monthProduct.getSubscriptionOfferDetails();
                OfferCandidate best = selectBestOffer("one_month_v2", offers, "P1M", excludeWinback, excludeRetention, usedWinbackTags, usedRetentionTags, userCtx);
                if (best != null && best.basePhase != null) {
                    // For a month offer with base 9,990,000 and a 4,990,000 discount phase, the
                    // title and monthPriceMicros use 4,990,000, while originalPriceMonthMicros
                    // keeps the NORMAL price.
                    ProductDetails.PricingPhase displayPhase = best.discountPhase != null ? best.discountPhase : best.basePhase;
                    subscriptionInfo.monthTitle = displayPhase.getFormattedPrice() + "/" + AccountUtils.formatPeriod(SwanApplication.getAppContext(), displayPhase.getBillingPeriod());
                    subscriptionInfo.monthPriceMicros = displayPhase.getPriceAmountMicros();
                    subscriptionInfo.monthHasFreeTrial = best.freePhase != null;
                    subscriptionInfo.monthDesc = describeOffer(best, "one_month_v2");
                    subscriptionInfo.monthOfferToken = best.offerToken;
                    subscriptionInfo.monthOfferType = best.type.name();
                    long normalPrice = findNormalPrice(offers, "P1M");
                    subscriptionInfo.originalPriceMonthMicros = normalPrice <= 0L ? best.basePhase.getPriceAmountMicros() : normalPrice;
                }
            }
        }
        if (productMap.containsKey("one_year_v2")) {
            ProductDetails yearProduct = (ProductDetails) productMap.get("one_year_v2");
            if (yearProduct != null) {
                List<ProductDetails.SubscriptionOfferDetails> offers = yearProduct.getSubscriptionOfferDetails();
                OfferCandidate best = selectBestOffer("one_year_v2", offers, "P1Y", excludeWinback, excludeRetention, usedWinbackTags, usedRetentionTags, userCtx);
                if (best != null && best.basePhase != null) {
                    ProductDetails.PricingPhase displayPhase = best.discountPhase != null ? best.discountPhase : best.basePhase;
                    subscriptionInfo.yearTitle = displayPhase.getFormattedPrice() + "/" + AccountUtils.formatPeriod(SwanApplication.getAppContext(), displayPhase.getBillingPeriod());
                    // Passes through effectivePriceMicros, so a year paid in monthly instalments
                    // is stored as its full total.
                    subscriptionInfo.yearPriceMicros = effectivePriceMicros(displayPhase, "one_year_v2");
                    subscriptionInfo.yearHasFreeTrial = best.freePhase != null;
                    subscriptionInfo.yearDesc = describeOffer(best, "one_year_v2");
                    subscriptionInfo.yearOfferToken = best.offerToken;
                    subscriptionInfo.yearOfferType = best.type.name();
                    long normalYearPrice = findNormalPrice(offers, "P1Y");
                    subscriptionInfo.originalPriceYearMicros = normalYearPrice <= 0L ? best.basePhase.getPriceAmountMicros() : normalYearPrice;
                }
            }
        }
    }

    public final PayData toPayData(Purchase purchase) {
        // Multiple products are joined with commas into productId; a null purchase gives null.
        if (purchase != null) {
            PayData payData = new PayData();
            payData.purchaseToken = purchase.getPurchaseToken();
            payData.purchaseState = purchase.getPurchaseState();
            payData.quantity = purchase.getQuantity();
            payData.productId = purchase.getProducts().size() > 0 ? StringUtils.joinWithSeparator(purchase.getProducts().iterator(), ",") : "";
            payData.orderId = purchase.getOrderId();
            payData.autoRenewing = purchase.isAutoRenewing();
            payData.acknowledged = purchase.isAcknowledged();
            payData.purchaseTime = purchase.getPurchaseTime();
            return payData;
        }
        return null;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /** 当前有效的最高档位订阅。 */
    public final Purchase findActivePurchase() {
        // Scans purchasesLiveData for the highest-ranked active purchase. Unlike the query
        // listener, an acknowledged PURCHASED subscription is checked for expiry even when it
        // auto-renews, so the two can disagree near the end of a period.
        List value = (List) purchasesLiveData.getValue();
        Purchase best = null;
        if (value != null && !value.isEmpty()) {
            long now = System.currentTimeMillis();
            for (Purchase purchase : (List<Purchase>) value) {
                if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                    continue;
                }
                boolean active;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                    active = !SubscriptionDuration.isExpired(now, purchase.getPurchaseTime(), purchase.getProducts());
                } else {
                    active = purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE
                            && purchase.isAcknowledged() && purchase.isAutoRenewing()
                            && !SubscriptionDuration.isExpired(now, purchase.getPurchaseTime(), purchase.getProducts());
                }
                if (active && (best == null || isHigherRanked(purchase, best))) {
                    best = purchase;
                }
            }
        }
        return best;
    }

    public BillingStatus getLastBillingStatus() {
        return lastBillingStatus;
    }

    public String getProductId(TierResolver.Tier pTier) {
        return TierResolver.productId(pTier, true);
    }

    public final List getSkuList() {
        // Logs the list size in test mode only; the returned list is the unmodifiable
        // subscriptionIds.
        if (SwanApplication.getInstance().isTestMode()) {
            Logger.log("BillingLifecycle", "[querySku] skus.size=" + subscriptionIds.size());
        }
        return subscriptionIds;
    }

    /**
     * Builds SubscriptionInfo from the current cached product details.
     */
    public SubscriptionInfo buildSubscriptionInfo(MutableLiveData mapLiveData) {
        // Steps in order: infer the context from purchases, let the server's cached userType
        // override it, derive the exclusion flags, merge used tags from Launcher and
        // PurchaseLinker, then fill prices and savings.
        SubscriptionInfo info = new SubscriptionInfo();
        UserOfferContext userCtx = resolveUserContext(mapLiveData != null ? (Map) mapLiveData.getValue() : null);
        SubscriptionStatus pStatus = PurchaseLinker.getInstance().getCachedOfferTags();
        UserOfferContext resolvedCtx = resolveContextOverride(pStatus, userCtx);
        Launcher launcher = new Launcher(SwanApplication.getAppContext());
        // An explicit server exclusion flag wins; a null flag falls back to what the resolved
        // context excludes: a RETENTION or NORMAL user gets no winback offer, a WINBACK or NORMAL
        // user no retention offer.
        boolean excludeWinback = pStatus != null && pStatus.excludeWinback != null
                ? pStatus.excludeWinback : resolvedCtx.isRetentionEligible();
        boolean excludeRetention = pStatus != null && pStatus.excludeRetention != null
                ? pStatus.excludeRetention : resolvedCtx.isWinbackEligible();
        Set usedW = launcher.getUsedWinbackTags();
        Set usedR = launcher.getUsedRetentionTags();
        // Winback exclusions also take PurchaseLinker's offer-tag set, and retention exclusions
        // take its subscribed SKUs, so both local and server records block reuse.
        usedW.addAll(PurchaseLinker.getInstance().getOfferTagSet());
        usedR.addAll(PurchaseLinker.getInstance().getSubscribedSkus());
        if (SwanApplication.getInstance().isTestMode()) {
            logRetentionWinback(resolvedCtx, excludeWinback, excludeRetention, usedW, usedR);
        }
        if (mapLiveData.getValue() != null) {
            Map productMap = (Map) mapLiveData.getValue();
            fillSubscriptionInfo(info, productMap, excludeWinback, excludeRetention, usedW, usedR, resolvedCtx);

            // Savings compare four and a third weeks of the weekly price with the monthly price.
            // Week 2,000,000 and month 6,000,000 give a weekly total of about 8,697,143,
            // savePercentMonth floor(31.01)=31 and saveAmountMonthMicros 2,697,142.
            if (info.weekPriceMicros > 0L && info.monthPriceMicros > 0L) {
                double weeklyTotal = info.weekPriceMicros * weeksInTerm("one_month_v2");
                info.savePercentMonth = Math.max(0,
                        (int) Math.floor((weeklyTotal - info.monthPriceMicros) / weeklyTotal * 100.0));
                info.saveAmountMonthMicros = Math.max(0L, (long) weeklyTotal - info.monthPriceMicros);
            }

            // Compares twelve months with the year price. Month 6,000,000 and year 48,000,000 give
            // 72,000,000, savePercentYear round(33.3)=33 and 24,000,000 saved. Negative savings
            // are clamped to 0.
            if (info.monthPriceMicros > 0L && info.yearPriceMicros > 0L) {
                long yearTotal = info.monthPriceMicros * 12L;
                info.savePercentYear = Math.max(0,
                        (int) Math.round((double) (yearTotal - info.yearPriceMicros) / yearTotal * 100.0));
                info.saveAmountYearMicros = Math.max(0L, yearTotal - info.yearPriceMicros);
            }

            // Takes the currency from the first phase of the first offer, trying month, then year,
            // then week, and stops at the first code found.
            String[] skusToCheck = {"one_month_v2", "one_year_v2", "one_week_v2"};
            for (String sku : skusToCheck) {
                if (TextUtils.isEmpty(info.priceCurrencyCode) && productMap.containsKey(sku)) {
                    ProductDetails pd = (ProductDetails) productMap.get(sku);
                    if (pd != null && pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
                        List<ProductDetails.PricingPhase> phases =
                                pd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                        if (phases != null && !phases.isEmpty() && phases.get(0).getPriceCurrencyCode() != null) {
                            info.priceCurrencyCode = phases.get(0).getPriceCurrencyCode();
                            break;
                        }
                    }
                }
            }

            info.userType = resolvedCtx.name();
            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("BillingLifecycle", "[UserType] 月的用户类型: " + (TextUtils.isEmpty(info.monthOfferType) ? "-" : info.monthOfferType)
                        + ", 年的用户类型: " + (TextUtils.isEmpty(info.yearOfferType) ? "-" : info.yearOfferType)
                        + " (RETENTION=已取消续费未过期, WINBACK=已过期需召回, NEW_USER=从未订阅, NORMAL=正常订阅中)");
            }
            return info;
        }
        // Without product details only userType is filled; the price fields keep their defaults.
        info.userType = resolvedCtx.name();
        return info;
    }

    public boolean isProductDetailsLoaded() {
        return productDetailsLoaded;
    }

    /**
     * 降级判断：新 productId 的档位低于当前有效订阅。
     */
    public boolean isDowngradeTarget(String newProductId, TierResolver.Tier newTier) {
        // Example: an active year purchase (rank 3) with a month target (rank 2) is a downgrade,
        // while a target in the same tier is never one.
        Purchase purchase = findActivePurchase();
        if (purchase != null && purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            if (isSameProduct(purchase.getProducts().get(0), newProductId, newTier)) {
                return false;
            }
            if (getTierRank(newProductId, newTier) < getPurchaseRank(purchase)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDifferentProduct(String newProductId, TierResolver.Tier newTier) {
        // Returns false when there is no active purchase, so a first purchase is not treated as a
        // product change.
        Purchase purchase = findActivePurchase();
        if (purchase != null && purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            return !isSameProduct(purchase.getProducts().get(0), newProductId, newTier);
        }
        return false;
    }

    /**
     * 刷新订阅数据：从缓存的商品详情中重新计算 SubscriptionInfo 并同步到 SessionState 和 Launcher
     */
    public final void refreshSubscriptionInfo() {
        // Does nothing until product details exist; processPurchases posts this to the main thread
        // after each purchase list update.
        if (productDetailsMapLiveData.getValue() != null) {
            SubscriptionInfo info = buildSubscriptionInfo(productDetailsMapLiveData);
            if (info != null) {
                SessionState.getInstance().subscription = info;
                new Launcher(SwanApplication.getAppContext()).saveSubscriptionInfo(info);
            }
        }
    }

    public int launchBillingFlow(AppCompatActivity activity, BillingFlowParams billingFlowParams) {
        // Both early returns give a response code without calling the library. A code from
        // launchBillingFlow only says whether the flow started; the purchase outcome arrives in
        // purchasesUpdatedListener.
        if (billingClient == null) {
            Log.e("BillingLifecycle", "launchBillingFlow: BillingClient is null");
            return BillingResponseCode.ERROR;
        }
        if (!billingClient.isReady()) {
            Log.e("BillingLifecycle", "launchBillingFlow: BillingClient is not ready");
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.e("BillingLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        if (responseCode != BillingResponseCode.OK) {
            Logger.log("BillingLifecycle", "[Purchase] launchBillingFlow 失败排查: responseCode=" + responseCode + " debugMessage=" + debugMessage + " " + purchaseDebugInfo);
            if (debugMessage != null && debugMessage.contains("Obfuscated profile id cannot be set without obfuscated account id")) {
                Logger.log("BillingLifecycle", "[Purchase] obfuscatedProfileId 必须配 obfuscatedAccountId 一起 set, 不能只 set profileId 不 set accountId. 检查 launchBillingFlow 的 setObfuscatedAccountId / setObfuscatedProfileId 配对");
            }
        }
        return responseCode;
    }

    public final void logAcknowledgementStatus(List<Purchase> purchases) {
        int acknowledged = 0;
        int unacknowledged = 0;
        // Counts acknowledged and unacknowledged purchases in the list, for logging only.
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                acknowledged++;
            } else {
                unacknowledged++;
            }
        }
        Logger.log("BillingLifecycle", "logAcknowledgementStatus: acknowledged=" + acknowledged + " unacknowledged=" + unacknowledged);
    }

    /**
     * Test-mode diagnostic. Elapsed and limit days use integer division by 86,400,000 ms, so 47
     * hours shows as 1 day.
     */
    public final void logRetentionWinback(UserOfferContext userCtx, boolean excludeWinback, boolean excludeRetention, Set usedWinbackTags, Set usedRetentionTags) {
        List value = (List) purchasesLiveData.getValue();
        long now = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder("[RETENTION_WINBACK_DEBUG] userType=");
        builder.append(userCtx != null ? userCtx.name() : "null");
        builder.append(" excludeWinback=");
        builder.append(excludeWinback);
        builder.append(" excludeRetention=");
        builder.append(excludeRetention);
        builder.append(" usedWinback=");
        builder.append(usedWinbackTags == null ? "[]" : (Object) usedWinbackTags);
        builder.append(" usedRetention=");
        builder.append(usedRetentionTags == null ? "[]" : (Object) usedRetentionTags);
        if (value != null && !value.isEmpty()) {
            for (Purchase purchase : (List<Purchase>) value) {
                if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                    continue;
                }
                String productId = purchase.getProducts().get(0);
                long purchaseTime = purchase.getPurchaseTime();
                long elapsed = now - purchaseTime;
                long limit = SubscriptionDuration.getPeriodMillis(productId);
                boolean expired = SubscriptionDuration.isExpired(now, purchaseTime, purchase.getProducts());
                int state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? 1
                        : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? 2 : 0;
                builder.append(" | ");
                builder.append(productId);
                builder.append(" state=");
                builder.append(state);
                builder.append(" ack=");
                builder.append(purchase.isAcknowledged());
                builder.append(" autoRenew=");
                builder.append(purchase.isAutoRenewing());
                builder.append(" expired=");
                builder.append(expired);
                builder.append(" elapsedDays=");
                builder.append(elapsed / 86400000L);
                builder.append(" limitDays=");
                builder.append(limit / 86400000L);
            }
        } else {
            builder.append(" | purchases=empty");
        }
        Logger.log("BillingLifecycle", builder.toString());
    }

    public final void clearVip() {
        // active2 is raised and EntitlementsChangedEvent posted only when a key existed before
        // clearing. VipCancelledEvent is posted on every call, after the key has been emptied.
        AccountUtils.clearAccount(application);
        boolean hadKey = !TextUtils.isEmpty(ServerManager.getInstance().key);
        if (hadKey) {
            ServerManager.getInstance().active2.set(true);
        }
        ServerManager.getInstance().key = "";
        Logger.log("BillingLifecycle", "没有订阅，取消vip");
        EventBus.getDefault().post(new VipCancelledEvent());
        if (hadKey) {
            EventBus.getDefault().post(new EntitlementsChangedEvent());
        }
    }

    public final void postStatus(int status, int code, String errorMessage, String logMessage) {
        // Uses postValue, so it can be called from billing callback threads; postValue is
        // asynchronous, so several statuses posted in quick succession may reach observers as only
        // the last one.
        BillingStatus billingStatus = BillingStatus.builder()
                .status(status)
                .code(code)
                .errorMessage(errorMessage)
                .logMessage(logMessage)
                .build();
        statusLiveData.postValue(billingStatus);
    }

    public final void postSimpleStatus(int status, String logMessage) {
        postStatus(status, 0, "", logMessage);
    }

    public final void postDetailedStatus(int status, String errorMessage, String logMessage) {
        postStatus(status, 0, errorMessage, logMessage);
    }

    /**
     * 记录购买列表并确认（acknowledge）已购买未确认的订单。
     */
    public final void processPurchases(List<Purchase> purchasesList) {
        // Logs ackFromUserFlow here because the acknowledgement started further down copies its
        // value.
        if (SwanApplication.getInstance().isTestMode()) {
            Logger.log("BillingLifecycle", "[ACK_DEBUG] processPurchases entry, ackFromUserPurchaseFlow=" + ackFromUserFlow);
        }
        String logMessage;
        // A null list only posts status 7; it neither updates purchasesLiveData nor acknowledges
        // anything.
        if (purchasesList != null) {
            Logger.log("BillingLifecycle", "processPurchases: " + purchasesList.size() + " purchase(s)");
            logMessage = "processPurchases: 存在购买订单" + purchasesList.size() + "个";
        } else {
            Logger.log("BillingLifecycle", "processPurchases: with no purchases");
            logMessage = "processPurchases: 没有购买订单";
        }

        postSimpleStatus(7, logMessage);

        if (purchasesList != null) {
            Logger.log("BillingLifecycle", purchasesList.toString());
            // 用户购买流程中提前记录刚购买的商品，供 resolveUserContext 判定
            if (ackFromUserFlow && !linkEnabled) {
                // Only in a user flow with link mode off: the first PURCHASED, unacknowledged
                // purchase sets the 10-second justPurchased marker before acknowledgement
                // finishes.
                for (Purchase purchase : purchasesList) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAcknowledged()
                            && purchase.getProducts() != null
                            && !purchase.getProducts().isEmpty()) {
                        justPurchasedProductId = purchase.getProducts().get(0);
                        justPurchasedTime = System.currentTimeMillis();
                        if (SwanApplication.getInstance().isTestMode()) {
                            Logger.log("BillingLifecycle", "[ACK_DEBUG] processPurchases 提前设置 justPurchasedProductId=" + justPurchasedProductId);
                        }
                        break;
                    }
                }
            }
            // The list is published before acknowledgement starts, so readers see the purchases
            // while isAcknowledged is still false; the refresh is posted to the main thread.
            purchasesLiveData.postValue(purchasesList);
            new Handler(Looper.getMainLooper()).post(() -> refreshSubscriptionInfo());
            logAcknowledgementStatus(purchasesList);
            String myObfuscatedAccountId = ServerManager.getInstance().getServerKey();
            List<PayData> newPayments = new ArrayList<>();
            // Only PURCHASED purchases that are not yet acknowledged are saved locally, queued for
            // reporting and acknowledged; pending and already-acknowledged ones pass through
            // untouched.
            for (Purchase purchase : purchasesList) {
                Logger.log("BillingLifecycle", "sendPaymentData: purchase: " + purchase.toString());
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {
                    PayData payData = toPayData(purchase);
                    Logger.log("BillingLifecycle", "sendPaymentData: purchaseState: " + purchase.getPurchaseState() + " json:" + purchase.toString());
                    saveLocalPayData(payData);
                    newPayments.add(payData);
                    // Ownership is worked out here, against the current server key, and handed to
                    // the acknowledgement listener.
                    acknowledgePurchase(purchase, isOwnPurchase(purchase, myObfuscatedAccountId));
                    String skuProduct = purchase.getProducts().size() > 0
                            ? StringUtils.joinWithSeparator(purchase.getProducts().iterator(), ",") : "";
                    if (linkEnabled) {
                        VpnAnalytics.logRestorePurchaseSuccess(skuProduct);
                    } else {
                        VpnAnalytics.logPurchaseSuccess(skuProduct);
                    }
                }
            }
            // The new payments go to eventLiveData, whose observer reports them to the server.
            if (!newPayments.isEmpty()) {
                eventLiveData.postValue(newPayments);
            }
        }
    }

    /**
     * Query Google Play Billing for existing subscription purchases.
     * Results are delivered to {@link #purchasesQueryListener}.
     */
    public void queryPurchases() {
        // When the client is missing or not ready, it returns quietly without posting any status.
        if (billingClient == null) {
            Logger.log("BillingLifecycle", "queryPurchases: BillingClient is null");
            return;
        }
        if (!billingClient.isReady()) {
            Logger.log("BillingLifecycle", "queryPurchases: BillingClient is not ready");
            return;
        }
        Logger.log("BillingLifecycle", "queryPurchases: SUBS");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                purchasesQueryListener
        );
    }

    /**
     * In order to make purchases, you need the ProductDetails for the subscription.
     * This is an asynchronous call that will receive a result in productDetailsListener.
     */
    public void querySkuDetails() {
        Log.e("BillingLifecycle", "querySkuDetails");
        // The query parameters are built before the null check, so with a null client the work is
        // dropped and status 6 is reported.
        List<String> skuList = getSkuList();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        Logger.log("BillingLifecycle", "querySkuDetailsAsync");
        if (billingClient == null) {
            Logger.log("BillingLifecycle", "querySkuDetails: BillingClient is null");
            setStatus(6, "");
            postSimpleStatus(6, "BillingClient 未初始化");
            return;
        }
        // Status 4 is set just before the async query; its result arrives in
        // productDetailsListener.
        setStatus(4, "");
        billingClient.queryProductDetailsAsync(params, productDetailsListener);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Order matters: the client must exist and the currency formats be loaded before
        // startConnect begins the connection.
        Logger.log("BillingLifecycle", "ON_CREATE");
        ensureBillingClient();
        String json = AndroidUtils.readAsset(application, "currency-format.json");
        // The asset is parsed as a map of CurrencyInfo keyed by string; a null result is replaced
        // with an empty map below.
        currencyFormats = (HashMap) GsonUtils.fromJsonType(json, new TypeToken<HashMap<String, CurrencyInfo>>() {
        }.getType());
        if (currencyFormats == null) {
            currencyFormats = new HashMap<>();
        }
        startConnect();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Logger.log("BillingLifecycle", "ON_DESTROY");
        // Drops pending callbacks on mainHandler and marks the client disconnected before ending
        // the connection.
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
        if (billingClient == null) return;
        try {
            Logger.log("BillingLifecycle", "Destroy billingClient, endConnection()");
            billingClient.endConnection();
        } catch (Exception e) {
            Logger.log("BillingLifecycle", "destroy() ignored error" + e.getMessage());
        } finally {
            // The finally block nulls the client even if endConnection throws, so the next
            // startConnect builds a new one.
            billingClient = null;
        }
    }

    /** 服务端下发的 userType 优先于本地推断的上下文。 */
    public final UserOfferContext resolveContextOverride(SubscriptionStatus status, UserOfferContext current) {
        // valueOf needs the exact, case-sensitive enum name. A null userType or an unknown name
        // such as "winback" keeps the locally inferred context.
        if (status == null || status.userType == null) return current;
        try {
            return UserOfferContext.valueOf(status.userType);
        } catch (IllegalArgumentException ignored) {
            return current;
        }
    }

    /**
     * With purchases present, the first non-expired PURCHASED purchase that is acknowledged or
     * just bought decides: auto-renewing gives NORMAL, otherwise RETENTION. If none qualifies, the
     * result is WINBACK. Without purchases, a month or year trial offer gives NEW_USER, other
     * details give WINBACK, and no details give NEW_USER.
     */
    public final UserOfferContext resolveUserContext(Map productDetailsMap) {
        List purchases = (List) purchasesLiveData.getValue();
        if (purchases != null && !purchases.isEmpty()) {
            long now = System.currentTimeMillis();
            // The just-purchased marker expires after 10,000 ms, and is also cleared once an
            // acknowledged purchase of the same product is seen.
            if (justPurchasedProductId != null && now - justPurchasedTime > 10000L) {
                justPurchasedProductId = null;
            }
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                    continue;
                }
                String productId = purchase.getProducts().get(0);
                if (justPurchasedProductId != null && purchase.isAcknowledged() && justPurchasedProductId.equals(productId)) {
                    justPurchasedProductId = null;
                }
                boolean expired = SubscriptionDuration.isExpired(
                        now, purchase.getPurchaseTime(), purchase.getProducts());
                if (expired) {
                    continue;
                }
                boolean acknowledged = purchase.isAcknowledged();
                boolean isRecentlyPurchased = justPurchasedProductId != null
                        && justPurchasedProductId.equals(productId)
                        && now - justPurchasedTime < 10000L;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && (acknowledged || isRecentlyPurchased)) {
                    if (purchase.isAutoRenewing()) {
                        return UserOfferContext.NORMAL;
                    }
                    return UserOfferContext.RETENTION;
                }
            }
            return UserOfferContext.WINBACK;
        }
        if (productDetailsMap != null && hasOfferDetails(productDetailsMap)) {
            return UserOfferContext.NEW_USER;
        }
        if (productDetailsMap != null) {
            return UserOfferContext.WINBACK;
        }
        return UserOfferContext.NEW_USER;
    }

    /**
     * 重启 Google 连接：结束当前 billingClient 后重建并 startConnect。
     */
    public void restartConnection() {
        Logger.log("BillingLifecycle", "restartConnection: end + recreate + start");
        // Ends and drops the current client even if it is mid-connection, then startConnect builds
        // and connects a fresh one.
        connected = false;
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception e) {
                Logger.log("BillingLifecycle", "restartConnection endConnection ignored: " + e.getMessage());
            }
        }
        billingClient = null;
        startConnect();
    }

    public void acknowledgePurchase(Purchase purchase, boolean isOwn) {
        if (SwanApplication.getInstance().isTestMode()) {
            Logger.log("BillingLifecycle", "[ACK_DEBUG] acknowledgePurchase called, ackFromUserPurchaseFlow=" + ackFromUserFlow + " isOwn=" + isOwn);
        }
        // Copies ackFromUserFlow at call time, so retries keep the flag even after a later query
        // resets the field.
        acknowledgeWithRetry(purchase, 0, ackFromUserFlow, isOwn);
    }

    public final void saveLocalPayData(PayData payData) {
        PaymentReporter.saveLocal(application, payData, null);
    }

    /**
     * Posts status 8 only on the first attempt. The listener receives the flow flag, ownership and
     * retryCount so it can continue from the same state.
     */
    public final void acknowledgeWithRetry(Purchase purchase, int retryCount, boolean fromUserFlow, boolean isOwn) {
        Logger.log("BillingLifecycle", "acknowledgePurchase" + (retryCount > 0 ? " retry#" + retryCount : ""));
        if (billingClient == null) {
            Logger.log("BillingLifecycle", "acknowledgePurchase: BillingClient is null");
            return;
        }
        if (retryCount == 0) {
            postSimpleStatus(8, "存在已购买未确认订单，开始确认" + purchase.getProducts());
        }
        String token = purchase.getPurchaseToken();
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgeListener(this, purchase, fromUserFlow, token, isOwn, retryCount));
    }

    /**
     * Always stores the status in lastBillingStatus, then calls statusListener: 6 and 18 call
     * onPurchaseExpired, 5 onPurchaseCanceled, 100 onPurchaseUpdated and 3 onPurchaseRestored.
     * Other codes only update the stored status.
     */
    public final void setStatus(int status, String errorMessage) {
        BillingStatus billingStatus = BillingStatus.builder()
                .status(status)
                .errorMessage(errorMessage)
                .build();
        lastBillingStatus = billingStatus;
        switch (status) {
            case 6:
            case 18:
                if (statusListener != null) {
                    statusListener.onPurchaseExpired(billingStatus);
                }
                break;
            case 5:
                if (statusListener != null) {
                    statusListener.onPurchaseCanceled(billingStatus);
                }
                break;
            case 100:
                if (statusListener != null) {
                    statusListener.onPurchaseUpdated(billingStatus);
                }
                break;
            case 3:
                if (statusListener != null) {
                    statusListener.onPurchaseRestored(billingStatus);
                }
                break;
            default:
                break;
        }
    }

    public final void afterForeignPurchaseHandle(PayData payData) {
        // Saves the account and sets the server key for a foreign subscription, but makes no link
        // call and no cache invalidation, unlike afterPurchaseHandle.
        if (payData == null || TextUtils.isEmpty(payData.productId)) {
            return;
        }
        Logger.log("BillingLifecycle", "[Foreign] afterForeignPurchaseHandle: 仅 saveVipInfo + 广播, 不 callLink. productId=" + payData.productId);
        AccountUtils.saveAccount(application, payData);
        if (TextUtils.isEmpty(ServerManager.getInstance().key)) {
            ServerManager.getInstance().active2.set(true);
        }
        ServerManager.getInstance().key = payData.productId;
        EventBus.getDefault().post(payData);
    }

    public void setStatusListener(PurchaseListener billingListener) {
        statusListener = billingListener;
    }

    public final void afterPurchaseHandle(PayData payData) {
        // 升级替换时，使用目标产品 ID 覆盖 payData.productId
        if (payData.fromUserAction && replacementProductId != null) {
            // The replacement target is used once and then cleared, so a later restore cannot pick
            // up a stale upgrade target.
            Logger.log("BillingLifecycle", "[Replacement] 覆盖 payData.productId: " + payData.productId + " → " + replacementProductId);
            payData.productId = replacementProductId;
            replacementProductId = null;
        }

        // Marks a user-started completion as just purchased, so resolveUserContext treats it as
        // owned during the next 10 seconds.
        if (payData.fromUserAction) {
            String completedProductId = payData.productId;
            if (completedProductId != null) {
                justPurchasedProductId = completedProductId;
                justPurchasedTime = System.currentTimeMillis();
            }
        }

        // 本次购买所用的 offer 标签，传给 Link
        if (payData.fromUserAction
                && payData.productId != null
                && payData.productId.equals(pendingProductId)
                && pendingOfferType != null) {
            // The offer tag for the link call is kept only when this completion matches the
            // product chosen in launchPurchase; any other completion sends a null tag.
            if (pendingOfferType == OfferType.WINBACK) {
                pendingOfferTag = pendingWinbackTag == null ? "winback" : pendingWinbackTag;
            } else if (pendingOfferType == OfferType.RETENTION) {
                pendingOfferTag = pendingRetentionTag == null ? "retention" : pendingRetentionTag;
            } else {
                pendingOfferTag = null;
            }
        } else {
            pendingOfferTag = null;
        }

        if (payData.fromUserAction && payData.productId != null
                && payData.productId.equals(pendingProductId)
                && pendingOfferType != null) {
            // Records the used winback or retention tag through Launcher so selectBestOffer skips
            // it next time, then clears the pending state. The pending state stays set when the
            // product does not match.
            Launcher launcher = new Launcher(SwanApplication.getAppContext());
            if (pendingOfferType == OfferType.WINBACK) {
                String tag = pendingWinbackTag != null ? pendingWinbackTag : "winback";
                launcher.markWinbackTagUsed(tag);
                if (SwanApplication.getInstance().isTestMode()) {
                    Logger.log("BillingLifecycle", "Winback tag used recorded: " + tag + " productId=" + payData.productId);
                }
            } else if (pendingOfferType == OfferType.RETENTION) {
                String tag = pendingRetentionTag != null ? pendingRetentionTag : "retention";
                launcher.markRetentionTagUsed(tag);
                if (SwanApplication.getInstance().isTestMode()) {
                    Logger.log("BillingLifecycle", "Retention tag used recorded: " + tag + " productId=" + payData.productId);
                }
            }
            pendingProductId = null;
            pendingOfferType = null;
            pendingWinbackTag = null;
            pendingRetentionTag = null;
        }
        AccountUtils.saveAccount(application, payData);
        // active2 is raised only when no key was set before this purchase.
        if (TextUtils.isEmpty(ServerManager.getInstance().key)) {
            ServerManager.getInstance().active2.set(true);
        }
        // Both branches set the key and post payData, so subscribers receive the event even when
        // the product did not change.
        if (!ServerManager.getInstance().key.equals(payData.productId)) {
            ServerManager.getInstance().key = payData.productId;
            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("BillingLifecycle", "[ACK_DEBUG] afterPurchaseHandle EventBus.post payData, fromUserAction=" + payData.fromUserAction + " productId=" + payData.productId);
            }
            EventBus.getDefault().post(payData);
        } else {
            ServerManager.getInstance().key = payData.productId;
            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("BillingLifecycle", "[ACK_DEBUG] afterPurchaseHandle EventBus.post payData(same), fromUserAction=" + payData.fromUserAction + " productId=" + payData.productId);
            }
            EventBus.getDefault().post(payData);
        }
        String linkProductId = payData.productId;
        if (payData.fromUserAction && replacementProductId != null) {
            Logger.log("BillingLifecycle", "[Replacement] Link 使用目标 productId: " + payData.productId + " → " + replacementProductId);
            linkProductId = replacementProductId;
            replacementProductId = null;
        }

        // Sends the token, product, offer tag and user-action flag to PurchaseLinker;
        // pendingOfferTag is cleared right after so it is not reused.
        PurchaseLinker.getInstance().onPurchaseAcknowledged(
                payData.purchaseToken,
                linkProductId,
                pendingOfferTag,
                payData.fromUserAction);
        pendingOfferTag = null;

        // Called after the link request, so the device-subscription cache is invalidated and the
        // ServerManager cleared once the new purchase has been recorded.
        DeviceSubscriptionManager.getInstance().invalidate();
        ServerManager.getInstance().clear();
    }

    public void startPurchase(AppCompatActivity activity, TierResolver.Tier pTier) {
        // The tier is turned into a product id through TierResolver.productId(tier, true), and the
        // tier itself is passed on so the rank checks can use it.
        launchPurchase(activity, getProductId(pTier), pTier);
    }

    /**
     * 用户发起购买。已有其它档位的有效订阅时走替换流程：
     * 升级用 WITH_TIME_PRORATION，降级用 DEFERRED，且只选 NORMAL offer。
     */
    public void launchPurchase(AppCompatActivity activity, String productId, TierResolver.Tier pTier) {
        // Without cached details for productId, the method posts status 14 and stops, before any
        // pending or replacement state is touched.
        ProductDetails selectedDetail = productDetailsMapLiveData.getValue() != null
                ? (ProductDetails) ((Map) productDetailsMapLiveData.getValue()).get(productId)
                : null;
        if (selectedDetail == null) {
            String tip = "不存在该商品 " + productId + "，购买失败";
            postDetailedStatus(14, application.getString(R.string.pay_purchase_not_exist), tip);
            return;
        }
        postSimpleStatus(11, "开始购买");

        Purchase activePurchase = findActivePurchase();
        new Launcher(SwanApplication.getAppContext());
        // True for any change away from a known active SKU, up or down; only then is an update
        // with the old token sent.
        boolean isUpgrading = activePurchase != null
                && activePurchase.getProducts() != null
                && !activePurchase.getProducts().isEmpty()
                && TierResolver.isKnownSku(activePurchase.getProducts().get(0))
                && !isSameProduct(activePurchase.getProducts().get(0), productId, pTier);
        replacementProductId = null;
        BillingFlowParams.SubscriptionUpdateParams upgradeParams = null;

        if (isUpgrading) {
            int activeRank = getPurchaseRank(activePurchase);
            // Upgrades use WITH_TIME_PRORATION and downgrades DEFERRED. Example: active month
            // (rank 2) to year (rank 3) is an upgrade.
            boolean isUpgradeFlow = getTierRank(productId, pTier) > activeRank;
            int replacementMode = isUpgradeFlow
                    ? BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                    : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
            upgradeParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(activePurchase.getPurchaseToken())
                    .setSubscriptionReplacementMode(replacementMode)
                    .build();
            // afterPurchaseHandle uses this to overwrite the completed purchase's productId with
            // the target id.
            replacementProductId = productId;

            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("BillingLifecycle", "[Replacement] legacy->legacy 旧商品替换，仅传 oldPurchaseToken + replacementMode");
                Logger.log("BillingLifecycle", "[Replacement] oldPurchaseToken=" + activePurchase.getPurchaseToken());
                Logger.log("BillingLifecycle", "[Replacement] currentProductId=" + activePurchase.getProducts().get(0));
                Logger.log("BillingLifecycle", "[Replacement] targetProductId=" + productId);
                Logger.log("BillingLifecycle", "[Replacement] isUpgrade=" + isUpgradeFlow + " replacementMode=" + replacementMode);
            }
        }

        LiveData mapLiveData = productDetailsMapLiveData;
        UserOfferContext userCtx = resolveUserContext(mapLiveData != null ? (Map) mapLiveData.getValue() : null);
        UserOfferContext resolvedCtx = resolveContextOverride(PurchaseLinker.getInstance().getCachedOfferTags(), userCtx);
        Launcher launcher = new Launcher(SwanApplication.getAppContext());
        SubscriptionStatus purchaseStatus = PurchaseLinker.getInstance().getCachedOfferTags();
        // Same exclusion rule as buildSubscriptionInfo: an explicit server flag wins, otherwise
        // the resolved context decides.
        boolean excludeW = purchaseStatus != null && purchaseStatus.excludeWinback != null
                ? purchaseStatus.excludeWinback : resolvedCtx.isRetentionEligible();
        boolean excludeR = purchaseStatus != null && purchaseStatus.excludeRetention != null
                ? purchaseStatus.excludeRetention : resolvedCtx.isWinbackEligible();

        List<ProductDetails.SubscriptionOfferDetails> offers = selectedDetail.getSubscriptionOfferDetails();
        String periodStr = periodForProduct(productId);
        OfferCandidate offerCandidate;
        // Replacements use only the cheapest NORMAL offer; every other purchase goes through the
        // context-ranked selectBestOffer.
        if (upgradeParams != null) {
            offerCandidate = selectNormalOffer(productId, offers, periodStr);
        } else {
            Set usedW = launcher.getUsedWinbackTags();
            Set usedR = launcher.getUsedRetentionTags();
            usedW.addAll(PurchaseLinker.getInstance().getOfferTagSet());
            usedR.addAll(PurchaseLinker.getInstance().getSubscribedSkus());
            offerCandidate = selectBestOffer(productId, offers, periodStr, excludeW, excludeR, usedW, usedR, resolvedCtx);
        }

        String chosenToken;
        // The pending* fields are filled only when an offer with a token was chosen; otherwise all
        // are nulled so afterPurchaseHandle records no tag.
        if (offerCandidate != null && !TextUtils.isEmpty(offerCandidate.offerToken)) {
            chosenToken = offerCandidate.offerToken;
            pendingProductId = productId;
            pendingOfferType = offerCandidate.type;
            pendingWinbackTag = pendingOfferType == OfferType.WINBACK ? getWinbackOfferTag(offerCandidate.details) : null;
            pendingRetentionTag = offerCandidate.type == OfferType.RETENTION ? getRetentionOfferTag(offerCandidate.details) : null;
        } else {
            pendingProductId = null;
            pendingOfferType = null;
            pendingWinbackTag = null;
            pendingRetentionTag = null;
            chosenToken = "";
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder detailsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(selectedDetail);
        // With an empty token, setOfferToken is skipped and the details are passed without an
        // offer token.
        if (!TextUtils.isEmpty(chosenToken)) {
            detailsBuilder.setOfferToken(chosenToken);
        }
        productDetailsParamsList.add(detailsBuilder.build());

        if (SwanApplication.getInstance().isTestMode() && upgradeParams != null) {
            String targetTokenDisplay = TextUtils.isEmpty(chosenToken)
                    ? "(empty)"
                    : chosenToken.substring(0, Math.min(30, chosenToken.length())) + "...";
            Logger.log("BillingLifecycle", "[Replacement] targetOfferToken=" + targetTokenDisplay);
        }

        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        // 升级时沿用原购买的 obfuscatedAccountId，否则使用当前 serverKey；
        // profileId 必须与 accountId 一起设置：登录用户用登录标识，游客用 "device:{serverKey}"。
        Purchase originalPurchase = upgradeParams != null ? findActivePurchase() : null;
        // Keeps the original account id during a replacement. Otherwise it uses the server key; a
        // guest with key "k1" sends account "k1" and profile "device:k1", which isOwnPurchase
        // recognises later.
        String obfuscatedAccountId = null;
        if (originalPurchase != null && originalPurchase.getAccountIdentifiers() != null) {
            obfuscatedAccountId = originalPurchase.getAccountIdentifiers().getObfuscatedAccountId();
        }
        if (TextUtils.isEmpty(obfuscatedAccountId)) {
            obfuscatedAccountId = ServerManager.getInstance().getServerKey();
        }
        String userId = UserAuth.getInstance().getSubject();
        String serverKey = ServerManager.getInstance().getServerKey();
        String obfuscatedProfileId = null;
        if (!TextUtils.isEmpty(userId)) {
            obfuscatedProfileId = userId;
        } else if (!TextUtils.isEmpty(serverKey)) {
            obfuscatedProfileId = "device:" + serverKey;
        }
        // The profile id is set only together with an account id; without an account id neither is
        // sent.
        boolean hasAccountId = !TextUtils.isEmpty(obfuscatedAccountId);
        if (hasAccountId) {
            flowBuilder.setObfuscatedAccountId(obfuscatedAccountId);
            if (!TextUtils.isEmpty(obfuscatedProfileId)) {
                flowBuilder.setObfuscatedProfileId(obfuscatedProfileId);
            } else {
                obfuscatedProfileId = null;
            }
        } else {
            obfuscatedProfileId = null;
        }
        Logger.log("BillingLifecycle", "[OBFUSCATED] uploading obfuscatedAccountId="
                + (hasAccountId ? obfuscatedAccountId : "(skipped)")
                + " obfuscatedProfileId=" + (obfuscatedProfileId == null ? "(skipped)" : obfuscatedProfileId)
                + " upgradeFlow=" + (upgradeParams != null)
                + " loggedIn=" + !TextUtils.isEmpty(userId));
        if (upgradeParams != null) {
            flowBuilder.setSubscriptionUpdateParams(upgradeParams);
        }
        BillingFlowParams flowParams = flowBuilder.build();

        StringBuilder selLog = new StringBuilder()
                .append("targetProductId=").append(productId)
                .append(" offerToken=");
        if (TextUtils.isEmpty(chosenToken)) {
            selLog.append("(empty)");
        } else {
            selLog.append(chosenToken, 0, Math.min(20, chosenToken.length())).append("...");
        }
        selLog.append(" userType=").append(resolvedCtx != null ? resolvedCtx.name() : "null")
                .append(" offerType=").append(pendingOfferType != null ? pendingOfferType.name() : "null");
        if (activePurchase != null && activePurchase.getProducts() != null && !activePurchase.getProducts().isEmpty()) {
            String oldProductId = activePurchase.getProducts().get(0);
            int targetTierRank = getTierRank(productId, pTier);
            int activeTierRank = getPurchaseRank(activePurchase);
            selLog.append(" oldProductId=").append(oldProductId)
                    .append(" isUpgrade=").append(targetTierRank > activeTierRank);
        }
        // Stored so failure logs in launchBillingFlow and onPurchasesUpdated can show which
        // product, offer and context were attempted.
        purchaseDebugInfo = selLog.toString();

        // The returned code is not used here; the outcome is handled in purchasesUpdatedListener.
        launchBillingFlow(activity, flowParams);
    }

    /**
     * Offer categories; offerTypeRank and offerRankForContext give each one a priority, and
     * UNKNOWN always ranks 0.
     */
    public enum OfferType {
        NEW_USER,
        RETENTION,
        WINBACK,
        NORMAL,
        UNKNOWN
    }

    /** 某个周期下选中的 offer 及其基础、免费试用、折扣阶段。 */
    public static class OfferCandidate {
        public final ProductDetails.SubscriptionOfferDetails details;
        public final ProductDetails.PricingPhase basePhase;
        public final ProductDetails.PricingPhase freePhase;
        /**
         * The cheaper paid phase from findLowerPhase, or null; selectNormalOffer always leaves it
         * null.
         */
        public final ProductDetails.PricingPhase discountPhase;
        public final OfferType type;
        public final String offerToken;

        public OfferCandidate(ProductDetails.SubscriptionOfferDetails details, ProductDetails.PricingPhase basePhase,
                              ProductDetails.PricingPhase freePhase, ProductDetails.PricingPhase discountPhase, OfferType type) {
            this.details = details;
            this.basePhase = basePhase;
            this.freePhase = freePhase;
            this.discountPhase = discountPhase;
            this.type = type;
            // Empty when details is null; launchPurchase then starts the flow without an offer
            // token.
            this.offerToken = details != null ? details.getOfferToken() : "";
        }
    }
}
