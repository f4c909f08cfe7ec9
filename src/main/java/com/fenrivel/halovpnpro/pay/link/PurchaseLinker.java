/*
 * Links Google Play subscription purchases to a backend account and keeps that link in step with
 * sign-in state. Purchase, login and resume entry points funnel into linkAuthenticated (bearer
 * token) or linkAnonymous (device-based externalId), which share postLinkRequest. Failures go to
 * the PendingLinkManager queue and, for network or server errors, to a backoff retry on the main
 * looper; accepted tokens enter an MMKV completed set that later triggers skip. It also sends an
 * ensure-customer call tracked by an MMKV pending subject, and caches offer-tag status for five
 * minutes. One lazily created instance holds the in-flight tokens, retry counts and cache.
 */
package com.fenrivel.halovpnpro.pay.link;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.tencent.mmkv.MMKV;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;

import app.logging.Logger;

import account.UserAuth;

import event.ConflictEvent;
import app.event.FlagOption;

import app.servers.ServerManager;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PurchaseLinker {

    private static final String TAG = "HaloPayLink";
    /**
     * Key for the MMKV string set of purchase tokens the backend has accepted; isLinkCompleted
     * consults it so acknowledged and restored purchases are not linked twice, and it is wiped on
     * login and by clearUserScopedState.
     */
    private static final String KEY_COMPLETED_LINK_IDS = "hp_completed_link_ids";
    /**
     * Key for the account subject whose ensure-customer call still has to succeed; when the key is
     * absent nothing is outstanding.
     */
    private static final String KEY_ENSURE_PENDING = "hp_ensure_customer_pending";

    private static volatile PurchaseLinker instance;

    /**
     * Main-looper handler: every delayed retry and the conflict event are posted through it, so
     * those steps run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = HttpClientProvider.getClient();

    /**
     * Tokens with a link request in flight; each link path adds the token before starting and
     * every exit path (no token, no device id, network failure, any response) removes it, so a
     * second trigger for the same purchase is ignored meanwhile.
     */
    private final Set<String> pendingTokens = new HashSet<>();
    /**
     * Time of the last silent purchase sync; starting at zero means the first resume while signed
     * in always syncs.
     */
    private long lastQueryTime = 0L;
    /**
     * Per-token count of timed link retries already scheduled, read by scheduleLinkRetry and
     * dropped on a conflict, on success or after the third retry.
     */
    private final Map<String, Integer> retryCounts = new HashMap<>();
    /**
     * Last offer-tag status fetched successfully, read together with offerTagsTime for the
     * five-minute cache in getOfferTags.
     */
    private volatile SubscriptionStatus cachedOfferTags;
    private volatile long offerTagsTime = 0;
    /**
     * Delayed ensure-customer retries used in the current round; EnsureCustomerCallback resets it
     * on success and scheduleEnsureRetry caps it at three.
     */
    int ensureRetries = 0;

    /**
     * Double-checked lazy singleton; the volatile field makes the instance created inside the lock
     * visible to threads that skip the lock.
     */
    public static PurchaseLinker getInstance() {
        if (instance == null) {
            synchronized (PurchaseLinker.class) {
                if (instance == null) {
                    instance = new PurchaseLinker();
                }
            }
        }
        return instance;
    }

    /**
     * Entry for a purchase the user just made: a signed-in user links with the auth token, and a
     * success then polls entitlement; otherwise the purchase links under the device id. Unlike
     * onPurchaseAcknowledged it does not consult the completed set.
     */
    public void onPurchaseClicked(String purchaseToken, String productId) {
        if (TextUtils.isEmpty(purchaseToken)) return;
        if (UserAuth.getInstance().isLoggedIn()) {
            linkAuthenticated(purchaseToken, productId, null, true, true);
        } else {
            linkAnonymous(purchaseToken, productId, null, true);
        }
    }

    /**
     * Skips tokens already in the completed set, logging only the first 20 characters of the
     * token. showToast is forwarded as the flag that decides whether a conflict raises a
     * ConflictEvent, while the signed-in path always polls entitlement after success.
     */
    public void onPurchaseAcknowledged(String purchaseToken, String productId,
                                        String source, boolean showToast) {
        if (TextUtils.isEmpty(purchaseToken)) return;
        if (isLinkCompleted(purchaseToken)) {
            Logger.log(TAG, "onPurchaseAcknowledged: 已上报，跳过 "
                    + purchaseToken.substring(0, Math.min(20, purchaseToken.length())));
            return;
        }
        if (UserAuth.getInstance().isLoggedIn()) {
            Logger.log(TAG, "onPurchaseAcknowledged: 已登录, JWT Link, userInitiated=" + showToast);
            linkAuthenticated(purchaseToken, productId, source, true, showToast);
        } else {
            Logger.log(TAG, "onPurchaseAcknowledged: 未登录, 匿名 Link, userInitiated=" + showToast);
            linkAnonymous(purchaseToken, productId, source, showToast);
        }
    }

    /**
     * Does nothing unless a user is signed in with a non-empty subject.
     */
    public void onLoginSuccess(Activity activity) {
        UserAuth auth = UserAuth.getInstance();
        if (!auth.isLoggedIn()) return;

        String sub = auth.getSubject();
        if (TextUtils.isEmpty(sub)) {
            Logger.log(TAG, "onLoginSuccess: sub 为空，跳过");
            return;
        }

        // Order matters: caches and the completed set are cleared before the relink query,
        // otherwise isLinkCompleted would skip purchases linked under a previous account.
        resetOfferTags();
        DeviceSubscriptionManager.getInstance().invalidate();
        clearCompletedLinkIds();
        Logger.log(TAG, "onLoginSuccess: 已清除 CompletedLinkIds");

        retryPendingLinks();
        queryAndRelinkPurchases();
        // The ensure-customer call waits 3000 ms and re-checks sign-in before sending.
        handler.postDelayed(() -> retryEnsureAfterLogin(sub), 3000);
        auth.pollLevel("halo", null);
    }

    /**
     * Called on each resume: queued links are retried, an outstanding ensure-customer call is
     * resent, and at most once per hour (3_600_000 ms) a signed-in user's subscriptions are
     * re-linked silently. A resume 1_800_000 ms after a sync does not sync again.
     */
    public void onAppResume() {
        if (PendingLinkManager.getInstance().hasPending()) {
            Logger.log(TAG, "retryOnAppResume: 重试 PendingLinks");
            retryPendingLinks();
        }
        retryEnsurePending();
        if (UserAuth.getInstance().isLoggedIn()) {
            long now = System.currentTimeMillis();
            if (now - lastQueryTime > 3_600_000) {
                // The time is recorded before the query runs, so a sync skipped because billing is
                // not ready still counts for the hour.
                lastQueryTime = now;
                queryAndRelinkPurchasesSilently();
            }
        }
    }

    /**
     * Forces the next getOfferTags call to go to the network.
     */
    public void resetOfferTags() {
        cachedOfferTags = null;
        offerTagsTime = 0;
    }

    public void clearCompletedLinkIds() {
        MMKV.defaultMMKV().removeValueForKey(KEY_COMPLETED_LINK_IDS);
    }

    /**
     * Answers from the cache while it is under 300_000 ms old; a signed-out user gets an empty
     * status without a request. The callback runs on the caller's thread in those two cases and on
     * an OkHttp callback thread after a fetch.
     */
    public void getOfferTags(OfferTagsCallback callback) {
        if (cachedOfferTags != null
                && System.currentTimeMillis() - offerTagsTime < 300_000) {
            callback.onOfferTags(cachedOfferTags);
            return;
        }
        if (!UserAuth.getInstance().isLoggedIn()) {
            callback.onOfferTags(SubscriptionStatus.empty());
            return;
        }
        Request req = new Request.Builder()
                .url("https://api.example/api/v1/customers/me/offer-tags-used?clientId=YOUR_APP_ID")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .get()
                .build();
        fetchOfferTags(req, callback);
    }

    public SubscriptionStatus getCachedOfferTags() {
        return cachedOfferTags;
    }

    /**
     * The volatile field is read once into a local so the null check and the copy see the same
     * status; callers get a fresh set of retentionTags they may modify.
     */
    public Set<String> getSubscribedSkus() {
        SubscriptionStatus status = cachedOfferTags;
        if (status != null) return new HashSet<>(status.retentionTags);
        return new HashSet<>();
    }

    /**
     * Same pattern for winbackTags, with an empty set when nothing is cached.
     */
    public Set<String> getOfferTagSet() {
        SubscriptionStatus status = cachedOfferTags;
        if (status != null) return new HashSet<>(status.winbackTags);
        return new HashSet<>();
    }

    private boolean isLinkCompleted(String purchaseToken) {
        return getCompletedLinkIds().contains(purchaseToken);
    }

    /**
     * Returns an empty set when the key is absent; markLinkCompleted adds to the returned set and
     * writes it back.
     */
    private Set<String> getCompletedLinkIds() {
        return MMKV.defaultMMKV().decodeStringSet(KEY_COMPLETED_LINK_IDS, new HashSet<>());
    }

    /**
     * Package-private so EnsureCustomerCallback can record the subject; only one subject is kept,
     * and a later call overwrites it.
     */
    void saveEnsurePending(String sub) {
        MMKV.defaultMMKV().encode(KEY_ENSURE_PENDING, sub);
    }

    void clearEnsurePending() {
        MMKV.defaultMMKV().removeValueForKey(KEY_ENSURE_PENDING);
    }

    /**
     * Wipes the per-account link state: the queued links, the completed set, the ensure marker,
     * the in-flight set and the offer-tag cache. retryCounts and callbacks already posted to the
     * handler are not touched.
     */
    public void clearUserScopedState() {
        PendingLinkManager.getInstance().clearAll();
        clearCompletedLinkIds();
        clearEnsurePending();
        pendingTokens.clear();
        resetOfferTags();
        Logger.log(TAG, "clearUserScopedState: 已清理全部账号相关 IAP Link 状态");
    }

    /**
     * Resends only when signed in and the stored subject equals the current one; a marker left by
     * another account is discarded. ensureRetries is reset so this attempt gets a fresh round of
     * three delayed retries.
     */
    private void retryEnsurePending() {
        if (!UserAuth.getInstance().isLoggedIn()) return;
        String pendingSub = MMKV.defaultMMKV().decodeString(KEY_ENSURE_PENDING, null);
        if (TextUtils.isEmpty(pendingSub)) return;

        String currentSub = UserAuth.getInstance().getSubject();
        if (pendingSub.equals(currentSub)) {
            Logger.log(TAG, "retryEnsurePending: 发现未完成的 ensure，重试");
            ensureRetries = 0;
            ensureCustomer(currentSub);
        } else {
            clearEnsurePending();
        }
    }

    /**
     * Read-modify-write of the whole set in MMKV; adding a token that is already present changes
     * nothing.
     */
    private void markLinkCompleted(String purchaseToken) {
        Set<String> set = getCompletedLinkIds();
        set.add(purchaseToken);
        MMKV.defaultMMKV().encode(KEY_COMPLETED_LINK_IDS, set);
    }

    /**
     * linkLevel is passed on as the conflict-event flag of postLinkRequest and stored with any
     * queued link; showToast decides whether entitlement is polled after a successful link.
     */
    private void linkAuthenticated(String purchaseToken, String productId,
                                    String source, boolean showToast, boolean linkLevel) {
        if (pendingTokens.contains(purchaseToken)) return;
        pendingTokens.add(purchaseToken);

        Context context = SwanApplication.getAppContext();
        // The request is built inside the token callback; an empty token queues the link in
        // PendingLinkManager instead of sending it, with no timed retry.
        UserAuth.getInstance().getAccessToken(context, jwt -> {
            if (TextUtils.isEmpty(jwt)) {
                pendingTokens.remove(purchaseToken);
                savePendingLink(purchaseToken, productId, source, linkLevel);
                return;
            }
            JSONObject json = buildLinkBody(purchaseToken, productId, source, null, true);
            Request request = new Request.Builder()
                    .url("https://api.example/api/v1/iap/google/link")
                    .header("X-Product-Id", "YOUR_PRODUCT_ID")
                    .header("Authorization", "Bearer " + jwt)
                    .post(RequestBody.create(json.toString(),
                            HttpClientProvider.JSON_MEDIA_TYPE))
                    .build();
            postLinkRequest(request, purchaseToken, productId, source, showToast, linkLevel);
        });
    }

    /**
     * Links under "device:" plus the server key, with no Authorization header. showToast here acts
     * only as the conflict-event flag; postLinkRequest always receives false for entitlement
     * polling on this path.
     */
    private void linkAnonymous(String purchaseToken, String productId,
                               String source, boolean showToast) {
        if (pendingTokens.contains(purchaseToken)) return;
        pendingTokens.add(purchaseToken);

        String externalId = buildDeviceExternalId();
        // With no server key there is no identity to link under, so the purchase is queued for a
        // later retryPendingLinks.
        if (TextUtils.isEmpty(externalId)) {
            pendingTokens.remove(purchaseToken);
            savePendingLink(purchaseToken, productId, source, showToast);
            return;
        }

        JSONObject json = buildLinkBody(purchaseToken, productId, source, externalId, true);
        Request request = new Request.Builder()
                .url("https://api.example/api/v1/iap/google/link")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .post(RequestBody.create(json.toString(),
                        HttpClientProvider.JSON_MEDIA_TYPE))
                .build();
        Logger.log(TAG, "callLinkAnonymous: externalId=" + externalId
                + " sku=" + productId);
        postLinkRequest(request, purchaseToken, productId, source, false, showToast);
    }

    /**
     * Optional fields are left out when empty; includeAppId is true at both call sites. An
     * exception while filling the object is logged, and whatever was set so far is returned and
     * sent.
     */
    private JSONObject buildLinkBody(String purchaseToken, String productId,
                                      String source, String externalId, boolean includeAppId) {
        JSONObject json = new JSONObject();
        try {
            json.put("purchaseToken", purchaseToken);
            json.put("packageName", "com.fenrivel.halovpnpro");
            if (!TextUtils.isEmpty(productId)) json.put("subscriptionId", productId);
            if (!TextUtils.isEmpty(source)) json.put("offerTag", source);
            if (!TextUtils.isEmpty(externalId)) json.put("externalId", externalId);
            if (includeAppId) json.put("appId", "YOUR_APP_ID");
            String deviceId = getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) json.put("deviceId", deviceId);
        } catch (Exception e) {
            Logger.log(TAG, "buildLinkBody 异常: " + e.getMessage());
        }
        return json;
    }

    /**
     * Shared by both link paths. showToast enables the entitlement poll after success;
     * autoPullToast decides whether a conflict is announced and is stored with any queued retry.
     */
    private void postLinkRequest(Request request, String purchaseToken, String productId,
                                  String source, boolean showToast, boolean autoPullToast) {
        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                pendingTokens.remove(purchaseToken);
                Logger.log(TAG, "Link 网络失败: " + e.getMessage());
                savePendingLink(purchaseToken, productId, source, autoPullToast);
                scheduleLinkRetry(purchaseToken, productId, source, showToast, autoPullToast);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String body = null;
                // The body is read before closing; a read error leaves body null, which the
                // branches below treat as no conflict.
                try { if (response.body() != null) body = response.body().string(); } catch (Exception ignored) {}
                response.close();
                pendingTokens.remove(purchaseToken);

                Logger.log(TAG, "Link 响应 code=" + code + " sku=" + productId
                        + (body != null ? " body=" + body : ""));
                // A 200, 201 or 409 counts as answered, and only a non-empty conflictReason in the
                // body makes it a conflict. A 409 with {"conflictReason":"x"} takes the conflict
                // branch, while a 409 with an empty body takes the success branch.
                if (code == 200 || code == 201 || code == 409) {
                    String conflictReason = parseConflictReason(body);
                    if (conflictReason != null) {
                        String ownerEmail = parseOwnerEmail(body);
                        Logger.log(TAG, "Link 冲突: reason=" + conflictReason
                                + " userInitiated=" + autoPullToast
                                + " sku=" + productId
                                + " ownerEmail=" + (ownerEmail != null ? ownerEmail : "(none)"));
                        // A conflict ends retries: the token leaves the queue and the retry map
                        // but is not marked completed, so a later acknowledge or relink may send
                        // it again.
                        PendingLinkManager.getInstance().remove(purchaseToken);
                        removeRetryCount(purchaseToken);
                        if (autoPullToast) {
                            // Posted through the main-looper handler, so the event is published
                            // from the main thread.
                            handler.post(() -> EventBus.getDefault().post(
                                    new ConflictEvent(conflictReason, purchaseToken, ownerEmail)));
                        }
                    } else {
                        PendingLinkManager.getInstance().remove(purchaseToken);
                        removeRetryCount(purchaseToken);
                        // Marking the token completed makes onPurchaseAcknowledged and the relink
                        // queries skip it until clearCompletedLinkIds or clearUserScopedState
                        // runs.
                        markLinkCompleted(purchaseToken);
                        // The backend now lists the purchase: the next restore check reads the
                        // fresh list instead of the one cached before the link.
                        DeviceSubscriptionManager.getInstance().invalidate();
                        // The offer-tag cache is dropped and refetched at once so tag-based checks
                        // see the new purchase; the callback only logs.
                        resetOfferTags();
                        getOfferTags(status -> Logger.log(TAG,
                                "Link 后 offer-tags-used 刷新完成, userType=" + status.userType));
                        Logger.log(TAG, "Link 成功 (" + code + ")");
                        if (showToast) {
                            // FlagOption carries whether the polled entitlement level matched.
                            UserAuth.getInstance().pollLevel("halo", (matched, finalLevel) -> {
                                Logger.log(TAG, "Link 后权益轮询结束: matched=" + matched
                                        + " finalLevel=" + finalLevel);
                                EventBus.getDefault().post(new FlagOption(matched));
                            });
                        }
                    }
                } else if (code >= 500) {
                    // Server errors queue the link and schedule a timed retry; any other code,
                    // such as 400 or 401, only queues it for the next retryPendingLinks.
                    savePendingLink(purchaseToken, productId, source, autoPullToast);
                    scheduleLinkRetry(purchaseToken, productId, source, showToast, autoPullToast);
                } else {
                    savePendingLink(purchaseToken, productId, source, autoPullToast);
                }
            }
        });
    }

    /**
     * Builds the queued record from the fixed package name, the source and the flag, and hands it
     * to PendingLinkManager, whose getReadyLinks feeds retryPendingLinks.
     */
    private void savePendingLink(String purchaseToken, String productId,
                                  String source, boolean showToast) {
        PendingLink link = new PendingLink(purchaseToken, productId,
                "com.fenrivel.halovpnpro", null, source, false, showToast);
        PendingLinkManager.getInstance().add(link);
    }

    /**
     * The device id is read before the token request, so the body carries the id current at call
     * time.
     */
    private void ensureCustomer(String sub) {
        String deviceId = getDeviceId();
        Logger.log(TAG, "callEnsureCustomer: sub=" + sub + " deviceId=" + deviceId);
        Context context = SwanApplication.getAppContext();
        UserAuth.getInstance().getAccessToken(context, jwt ->
                callEnsureCustomer(sub, deviceId, jwt));
    }

    /**
     * An empty token only marks the subject pending; it is retried on the next resume, not by
     * timer.
     */
    private void callEnsureCustomer(String sub, String deviceId, String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            Logger.log(TAG, "callEnsureCustomer: 获取 token 失败，标记待重试");
            saveEnsurePending(sub);
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("externalId", sub);
            json.put("identityType", "HALOUSER");
            // deviceId is left out when there is no server key.
            if (!TextUtils.isEmpty(deviceId)) json.put("deviceId", deviceId);

            Request request = new Request.Builder()
                    .url("https://api.example/api/v1/customers/ensure")
                    .header("X-Product-Id", "YOUR_PRODUCT_ID")
                    .header("Authorization", "Bearer " + jwt)
                    .post(RequestBody.create(json.toString(), HttpClientProvider.JSON_MEDIA_TYPE))
                    .build();

            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request),
                    new EnsureCustomerCallback(this, sub));
        } catch (Exception e) {
            Logger.log(TAG, "callEnsureCustomer: 构建请求异常: " + e.getMessage());
        }
    }

    /**
     * Called by EnsureCustomerCallback after a 404. With ensureRetries at 0, 1 or 2 it increments
     * the counter and posts a retry 30_000 ms later; at 3 it resets to 0 and stops, leaving the
     * pending marker for retryEnsurePending on the next resume.
     */
    void scheduleEnsureRetry(String sub) {
        if (ensureRetries >= 3) {
            Logger.log(TAG, "ensurePending: 已达最大重试次数，等下次 App 恢复");
            ensureRetries = 0;
            return;
        }
        ensureRetries++;
        Logger.log(TAG, "ensurePending: 第 " + ensureRetries + " 次延迟重试，30s 后");
        handler.postDelayed(() -> retryEnsureAfterDelay(sub), 30_000L);
    }

    /**
     * Delayed and post-login retries both re-check sign-in when they run, so nothing is sent for a
     * user who signed out in the meantime.
     */
    private void retryEnsureAfterDelay(String sub) {
        if (!UserAuth.getInstance().isLoggedIn()) return;
        ensureCustomer(sub);
    }

    private void retryEnsureAfterLogin(String sub) {
        if (UserAuth.getInstance().isLoggedIn()) {
            ensureCustomer(sub);
        }
    }

    /**
     * Takes the links PendingLinkManager reports ready and resends each through the path that
     * matches the current sign-in state. link.fromWeb becomes the conflict-event flag, and the
     * signed-in path always polls entitlement on success. Tokens still in flight are dropped by
     * the pendingTokens check.
     */
    public void retryPendingLinks() {
        List<PendingLink> ready = PendingLinkManager.getInstance().getReadyLinks();
        if (ready.isEmpty()) return;

        Logger.log(TAG, "retryPendingLinks: 共 " + ready.size() + " 条待重试");
        boolean loggedIn = UserAuth.getInstance().isLoggedIn();
        for (PendingLink link : ready) {
            if (loggedIn) {
                linkAuthenticated(link.purchaseToken, link.subscriptionId, link.source,
                        true, link.fromWeb);
            } else {
                linkAnonymous(link.purchaseToken, link.subscriptionId, link.source, link.fromWeb);
            }
        }
    }

    /**
     * Caps timed retries at three per token. The third failure sees count 2 and stores 3. The
     * fourth sees 3, removes the entry and schedules nothing, so a later failure starts over at
     * count 0.
     */
    private void scheduleLinkRetry(String purchaseToken, String productId,
                                    String source, boolean showToast, boolean autoPullToast) {
        int count = retryCounts.getOrDefault(purchaseToken, 0);
        if (count >= 3) {
            retryCounts.remove(purchaseToken);
            return;
        }
        retryCounts.put(purchaseToken, count + 1);
        // exponential backoff: 5s, 10s, 20s
        long delay = 5000L * (1L << count);
        handler.postDelayed(() -> linkOrQueue(purchaseToken, productId, source,
                showToast, autoPullToast), delay);
    }

    /**
     * Re-checks sign-in when the retry fires, so a user who signed in or out since the failure
     * takes the matching path; the anonymous path drops showToast.
     */
    private void linkOrQueue(String purchaseToken, String productId,
                              String source, boolean showToast, boolean autoPullToast) {
        if (UserAuth.getInstance().isLoggedIn()) {
            linkAuthenticated(purchaseToken, productId, source, showToast, autoPullToast);
        } else {
            linkAnonymous(purchaseToken, productId, source, autoPullToast);
        }
    }

    private void removeRetryCount(String purchaseToken) {
        retryCounts.remove(purchaseToken);
    }

    /**
     * Runs after login and returns without retrying when the billing client is missing or not
     * ready. It re-links subscriptions that are in PURCHASED state, that isOwnPurchase attributes
     * to this device's server key, and that are not in the completed set. A success polls
     * entitlement, and conflicts are not announced.
     */
    private void queryAndRelinkPurchases() {
        BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance(
                (Application) SwanApplication.getAppContext());
        BillingClient client = lifecycle.getBillingClient();
        if (client == null || !client.isReady()) {
            Logger.log(TAG, "queryAndRelinkPurchases: BillingClient 未就绪，跳过");
            return;
        }

        Logger.log(TAG, "queryAndRelinkPurchases: 查询有效订阅...");
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || purchases == null || purchases.isEmpty()) {
                        Logger.log(TAG, "queryAndRelinkPurchases: 无有效购买"
                                + ", code=" + billingResult.getResponseCode());
                        return;
                    }
                    Logger.log(TAG, "queryAndRelinkPurchases: 发现 "
                            + purchases.size() + " 笔购买，重新 Link（带 token 刷新）");
                    String currentDeviceId = ServerManager.getInstance().getServerKey();
                    // Pending and other non-purchased states are skipped, as are purchases
                    // attributed to other devices.
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        if (purchase.getPurchaseState()
                                != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        if (!BillingClientLifecycle.isOwnPurchase(purchase, currentDeviceId)) {
                            String productId = purchase.getProducts().isEmpty()
                                    ? "(empty)" : purchase.getProducts().get(0);
                            Logger.log(TAG, "queryAndRelinkPurchases: 跳过非本设备 purchase sku=" + productId);
                            continue;
                        }
                        String token = purchase.getPurchaseToken();
                        if (isLinkCompleted(token)) continue;
                        // A purchase with no product id is sent with an empty id, which
                        // buildLinkBody then leaves out.
                        String productId = purchase.getProducts() != null
                                && !purchase.getProducts().isEmpty()
                                ? purchase.getProducts().get(0) : "";
                        linkAuthenticated(token, productId, null, true, false);
                    }
                });
    }

    /**
     * Same filtering as queryAndRelinkPurchases, but it is called at most hourly from onAppResume
     * and passes showToast false, so neither entitlement polling nor conflict events follow; it
     * also logs less.
     */
    private void queryAndRelinkPurchasesSilently() {
        BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance(
                (Application) SwanApplication.getAppContext());
        BillingClient client = lifecycle.getBillingClient();
        if (client == null || !client.isReady()) {
            Logger.log(TAG, "queryAndRelinkPurchasesSilent: BillingClient 未就绪，跳过");
            return;
        }

        Logger.log(TAG, "queryAndRelinkPurchasesSilent: 静默同步...");
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || purchases == null || purchases.isEmpty()) {
                        return;
                    }
                    String currentDeviceId = ServerManager.getInstance().getServerKey();
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        if (purchase.getPurchaseState()
                                != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        if (!BillingClientLifecycle.isOwnPurchase(purchase, currentDeviceId)) {
                            String productId = purchase.getProducts().isEmpty()
                                    ? "(empty)" : purchase.getProducts().get(0);
                            Logger.log(TAG, "queryAndRelinkPurchasesSilent: 跳过非本设备 purchase sku=" + productId);
                            continue;
                        }
                        String token = purchase.getPurchaseToken();
                        if (isLinkCompleted(token)) continue;
                        String productId = purchase.getProducts() != null
                                && !purchase.getProducts().isEmpty()
                                ? purchase.getProducts().get(0) : "";
                        linkAuthenticated(token, productId, null, false, false);
                    }
                });
    }

    /**
     * Identity used for anonymous links; it is null when the server key is empty, which makes
     * linkAnonymous queue the link.
     */
    private String buildDeviceExternalId() {
        String serverKey = ServerManager.getInstance().getServerKey();
        if (TextUtils.isEmpty(serverKey)) return null;
        return "device:" + serverKey;
    }

    /**
     * The same server key serves as the deviceId field of link and ensure bodies and as the device
     * filter in the relink queries.
     */
    private String getDeviceId() {
        return ServerManager.getInstance().getServerKey();
    }

    /**
     * Returns null for an empty body, a body that is not a JSON object, or a missing or empty
     * conflictReason.
     */
    private String parseConflictReason(String body) {
        if (TextUtils.isEmpty(body)) return null;
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("conflictReason")) {
                String reason = json.optString("conflictReason", null);
                if (!TextUtils.isEmpty(reason)) return reason;
            }
        } catch (Exception e) {
            Logger.log(TAG, "parseConflictReason: 解析失败 " + e.getMessage());
        }
        return null;
    }

    /**
     * Same rules for ownerEmail, which only travels inside the ConflictEvent.
     */
    private String parseOwnerEmail(String body) {
        if (TextUtils.isEmpty(body)) return null;
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("ownerEmail")) {
                String email = json.optString("ownerEmail", null);
                if (!TextUtils.isEmpty(email)) return email;
            }
        } catch (Exception e) {
            Logger.log(TAG, "parseOwnerEmail: 解析失败 " + e.getMessage());
        }
        return null;
    }

    /**
     * Uses UserAuth's HTTP client rather than the linker's. Only a successful, parseable response
     * updates the cache and its timestamp; a network or parse failure gives the callback an empty
     * status and keeps any earlier cache. The callback runs after the response is closed.
     */
    private void fetchOfferTags(Request request, OfferTagsCallback callback) {
        FirebasePerfOkHttpClient.enqueue(UserAuth.getInstance().getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onOfferTags(SubscriptionStatus.empty());
            }

            @Override
            public void onResponse(Call call, Response response) {
                SubscriptionStatus result = SubscriptionStatus.empty();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        result = SubscriptionStatus.fromJson(json);
                        cachedOfferTags = result;
                        offerTagsTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    Logger.log(TAG, "fetchOfferTags 解析失败: " + e.getMessage());
                } finally {
                    response.close();
                }
                callback.onOfferTags(result);
            }
        });
    }

    /**
     * Receives the result of getOfferTags, called once per getOfferTags call whether the status
     * comes from the cache, the signed-out shortcut or the network.
     */
    public interface OfferTagsCallback {
        void onOfferTags(SubscriptionStatus status);
    }
}
