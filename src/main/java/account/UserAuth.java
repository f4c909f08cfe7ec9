/*
 * Runs an OpenID Connect sign-in with AppAuth and the HTTP calls made with its tokens.
 * restoreAuthState loads the saved AuthState and endpoint configuration from MMKV and must run
 * first. After that, login opens the browser page, handleAuthResponse and exchangeAuthCode turn
 * the returned code into tokens, and getAccessToken or forceRefreshToken keep them fresh. User
 * details, roles and entitlement levels come from fetchUserInfo replies or from decoded JWT
 * payloads. Token refresh failures of the token-error type and a 401 from fetchUserInfo both go to
 * handleSessionKicked, which clears local state at most once per 30 seconds and notifies on the
 * main thread.
 */
package account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tencent.mmkv.MMKV;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;
import com.fenrivel.halovpnpro.pay.link.PurchaseLinker;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;

import app.event.EntitlementsChangedEvent;
import app.event.SessionKickedEvent;
import app.mail.TokenCache;
import app.network.HostSetting;
import app.servers.ServerManager;

import app.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录管理器
 *
 * <p>统一管理 OAuth 登录、token 刷新、用户信息、登出，基于 AppAuth (net.openid.appauth)。</p>
 */
public class UserAuth {

    /**
     * Both logVerbose and logError write through Logger.log with this same tag, so the two levels
     * differ only in name.
     */
    private static final String TAG = "HaloUserAuth";
    /**
     * Checked on every log call; false silences all four helpers, because logWarning and logDebug
     * forward to logError and logVerbose.
     */
    public static boolean logEnabled = true;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    public static volatile UserAuth instance;
    /**
     * Epoch millis of the last kick that cleared state. It starts at 0, so the first
     * handleSessionKicked always passes the 30 second check. The check and the write happen
     * together under synchronized(this).
     */
    public volatile long lastKickedAt = 0;
    /**
     * Shared client for the authenticated API calls, built once by getHttpClient. The revoke in
     * logout and exchangeSession build their own clients instead.
     */
    public static volatile OkHttpClient httpClient;
    /**
     * Null until restoreAuthState runs; logout and kicks replace it with an empty AuthState rather
     * than null. handleAuthResponse and exchangeToken call update on it without a null check, so
     * restoreAuthState is a precondition for them.
     */
    public AuthState authState;
    /**
     * Built lazily by getAuthService and then reused for every AppAuth token and authorization
     * request.
     */
    public AuthorizationService authService;
    /**
     * Set by restoreAuthState from the MMKV cache or from fixed endpoint URLs, and replaced by
     * onDiscoveryFetched. login refuses to start while it is null.
     */
    public AuthorizationServiceConfiguration serviceConfig;
    /**
     * Set in refreshDiscovery and reset in onDiscoveryFetched; while it is true,
     * refreshDiscoveryIfNeeded returns without starting a second fetch.
     */
    public volatile boolean discoveryInFlight = false;         //正在拉取 discovery
    /**
     * 0 means no discovery fetch has finished in this process. Loading a cached config in
     * restoreAuthState does not set it, so the first login always fetches discovery.
     */
    public volatile long discoveryFetchedAt = 0;               //上次拉取时间
    /**
     * The entitlements object from the latest userinfo reply. While it is null,
     * getEntitlementsJson falls back to the access token's claim.
     */
    public volatile JSONObject entitlements;
    /**
     * handleSessionKicked copies this into a local before posting, so the listener it null-checks
     * is the same one it calls.
     */
    public volatile SessionKickListener kickListener;
    /** Subject of the previous user, taken before authState.update drops the old token response. */
    private volatile String pendingOldSub;

    /**
     * The unlocked read skips the monitor once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static UserAuth getInstance() {
        if (instance == null) {
            synchronized (UserAuth.class) {
                if (instance == null) {
                    instance = new UserAuth();
                }
            }
        }
        return instance;
    }

    /**
     * 识别 Session 是否已被其它设备接管，需要本地清除登录态。
     */
    public static boolean isSessionKicked(AuthorizationException ex) {
        // Only ex.type equal to 2 counts as kicked. Null and every other value return false, which is
        // what lets forceRefreshToken retry them.
        if (ex == null) return false;
        // Type 2 is AppAuth's TYPE_OAUTH_TOKEN_ERROR, the same type that
        // notifySessionKickedByHttp401 constructs.
        return ex.type == 2;
    }

    public static String buildSessionUrl(String basePath, String sessionTicket) {
        return "https://sso.example"
                + basePath
                + "?session_ticket=" + Uri.encode(sessionTicket)
                + "&client_id=" + Uri.encode("YOUR_CLIENT_ID");
    }

    /**
     * Verbose and error output share one sink and one tag; logEnabled is the only gate.
     */
    public static void logVerbose(String msg) {
        if (logEnabled) Logger.log(TAG, msg);
    }

    public static void logError(String msg) {
        if (logEnabled) Logger.log(TAG, msg);
    }

    /**
     * For log output, a string longer than maxLen keeps its first maxLen characters plus "...", so
     * truncate("abcdef", 4) gives "abcd...". Null becomes the text "null", so callers can
     * concatenate without a check.
     */
    public static String truncate(String s, int maxLen) {
        if (s == null) return "null";
        return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
    }

    /**
     * 设置 session 失效监听器。session 失效时会通过此 listener 通知 UI 层。
     */
    public void setSessionKickListener(SessionKickListener listener) {
        // Only one listener is held, and a new one replaces the old. Passing null stops the UI
        // callback, but the SessionKickedEvent post in handleSessionKicked still happens.
        this.kickListener = listener;
    }

    /**
     * Invoked through a main-looper Handler post from handleSessionKicked, never inline on the
     * thread that detected the kick.
     */
    public interface SessionKickListener {
        void onSessionKicked();
    }

    // ==================== 登录 ====================

    /**
     * 发起 OAuth 登录授权。
     *
     * @param activity    Activity（用于启动授权页）
     * @param requestCode startActivityForResult 的 requestCode
     */
    public void login(Activity activity, int requestCode) {
        // restoreAuthState is the method that guarantees a non-null serviceConfig, so it has to
        // run before login.
        if (serviceConfig == null) {
            logError("login: ServiceConfig 未初始化，请先调用 restoreAuthState()");
            return;
        }
        //检查当前的serviceconfig是否已经过一定时间需要更新了
        refreshDiscoveryIfNeeded();

        // The discovery refresh above only starts an asynchronous fetch, so this request is built
        // from whatever serviceConfig holds right now. A newer config takes effect only on a later
        // login.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                "YOUR_CLIENT_ID",
                "code",
                Uri.parse("exampleauth://callback")
        );

        // 把 deviceId 带到授权端点
        java.util.Map<String, String> regParams = new java.util.HashMap<>();
        // The server key is what gets sent as device_id. When it is empty, the parameter is left
        // out rather than sent blank.
        String deviceIdForCookie = ServerManager.getInstance().getServerKey();
        if (!TextUtils.isEmpty(deviceIdForCookie)) {
            regParams.put("device_id", deviceIdForCookie);
        }
        // 32 bytes from SecureRandom become the state value. URL-safe Base64 with no padding and
        // no line wrap turns them into 43 characters that fit directly in a query string.
        java.security.SecureRandom random = new java.security.SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String state = Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        // Under OpenID Connect, prompt=login asks the server to show its sign-in page even when a
        // browser session already exists.
        AuthorizationRequest authRequest = builder
                .setScope("openid profile email")
                .setState(state)
                .setPrompt("login")
                .setAdditionalParameters(regParams)
                .build();

        logVerbose("login: 发起授权请求, url=" + authRequest.toUri());

        // The activity's context is used only if no service exists yet; a cached service is
        // returned otherwise.
        AuthorizationService service = getAuthService(activity);

        // The toolbar and navigation bar get the same color as the default scheme, and the tab
        // below is then set to the dark color scheme.
        CustomTabColorSchemeParams appearance = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(0xFF3B6FE8)
                .setNavigationBarColor(0xFF3B6FE8)
                .build();

        // 启动授权流程
        Intent authIntent = service.getAuthorizationRequestIntent(
                authRequest,
                service.createCustomTabsIntentBuilder(new Uri[] {authRequest.toUri()}).setDefaultColorSchemeParams(appearance)
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK).setShowTitle(true).setUrlBarHidingEnabled(true).build()
        );
        // The result arrives in the activity's onActivityResult under this requestCode, and the
        // returned Intent must be passed to handleAuthResponse.
        activity.startActivityForResult(authIntent, requestCode);
    }

    // ==================== 授权回调处理 ====================

    /**
     * 处理授权回调结果（在 Activity.onActivityResult 中调用）。
     *
     * @param data     onActivityResult 返回的 Intent
     * @param callback 回调接口
     */
    public void handleAuthResponse(Intent data, AuthCallback callback) {
        // A null Intent is reported as an error. When the Intent holds neither a response nor an
        // exception, it is treated as a cancel instead.
        if (data == null) {
            callback.onError("handleAuthResponse: Intent 为 null");
            return;
        }

        // The three branches below handle a response, an exception, and neither one, in that
        // order.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        if (response != null) {
            // 授权成功，拿到 authorization code（日志中只保留前几位）
            logVerbose("handleAuthResponse: 收到授权码, code=" + truncate(response.authorizationCode, 4));
            // If the token exchange later fails, this value stays put until the next
            // handleAuthResponse overwrites it.
            pendingOldSub = getSubject();
            // Storing the response only records the authorization code. Tokens come from
            // exchangeAuthCode next, and only its success path calls callback.onSuccess.
            authState.update(response, ex);
            // 自动拿 authorization code 兑换 token（传入 callback，兑换成功后通知调用方）
            exchangeAuthCode(response, callback);
        } else if (ex != null) {
            // A user-cancelled flow is reported as a cancel rather than an error.
            if (ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                // 用户取消
                logVerbose("handleAuthResponse: 用户取消登录");
                callback.onCancel();
            } else {
                // Any authorization failure other than a user cancel reaches the caller as
                // AppAuth's JSON form of the exception.
                logError("handleAuthResponse: 授权失败: " + ex.toJsonString());
                callback.onError(ex.toJsonString());
            }
        } else {
            // 两者都为 null，用户直接关闭（BACK）
            callback.onCancel();
        }
    }

    // ==================== Token 获取 ====================

    /**
     * 获取 Access Token（自动处理 Refresh Token 刷新）。
     * <p>
     * token 过期时自动用 refresh_token 刷新，刷新失败会在回调中通知。
     *
     * @param context  Context（刷新 Token 需要 Context）
     * @param callback 回调，accessToken 为 null 表示刷新失败或未登录。
     */
    public void getAccessToken(Context context, TokenCallback callback) {
        // When not logged in, the callback runs synchronously on the calling thread. Otherwise it
        // runs later, from AppAuth.
        if (authState == null || !authState.isAuthorized()) {
            callback.onToken(null);
            return;
        }

        // AppAuth returns the cached access token if it is still valid and refreshes it otherwise.
        // Every success is persisted, so a refresh token rotated during a refresh survives an app
        // restart.
        authState.performActionWithFreshTokens(getAuthService(context), (accessToken, idToken, ex) -> {
            if (accessToken != null) {
                persistAuthState();
                logVerbose("getAccessToken: 获取成功");
                callback.onToken(accessToken);
            } else {
                logError("getAccessToken: 刷新失败: " + (ex != null ? ex.toJsonString() : "null"));
                // handleSessionKicked 内部只对 ex.type==2 的错误清除登录态
                handleSessionKicked(ex);
                // The caller gets null for every failure, whether or not handleSessionKicked
                // cleared the login.
                callback.onToken(null);
            }
        });
    }

    /**
     * 同步获取 Access Token（不自动刷新）。
     */
    public String getAccessToken() {
        // Returns the stored token even if it has expired; no refresh and no network call happen
        // here.
        return authState != null ? authState.getAccessToken() : null;
    }

    /**
     * Only the first caller's context matters, and the service keeps its application context, so
     * no activity is retained.
     */
    public final AuthorizationService getAuthService(Context context) {
        if (authService == null) {
            AppAuthConfiguration config = new AppAuthConfiguration.Builder()
                    .setConnectionBuilder(uri -> {
                        // Each URL the service connects to is first passed through
                        // HostSetting.rewrite, then wrapped for Firebase Performance, with 30
                        // second connect and read timeouts.
                        URL url = HostSetting.rewrite(new URL(uri.toString()));
                        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        return conn;
                    })
                    .build();
            authService = new AuthorizationService(context.getApplicationContext(), config);
        }
        return authService;
    }

    // ==================== 刷新 ====================

    /**
     * 强制刷新 Token（不管当前 Token 是否过期）。
     *
     * @param context      Context
     * @param retriesLeft  剩余重试次数
     * @param callback     回调，accessToken 为 null 表示刷新失败。
     */
    public void forceRefreshToken(Context context, int retriesLeft, TokenCallback callback) {
        // Returns null without a request when authState is missing or has no refresh token.
        if (authState == null || authState.getRefreshToken() == null) {
            callback.onToken(null);
            return;
        }

        logVerbose("forceRefreshToken: 发起强制刷新, 剩余重试=" + retriesLeft);
        // Marks the current token stale so performActionWithFreshTokens does a refresh even when
        // the token has not expired. Every retry sets the flag again.
        authState.setNeedsTokenRefresh(true); // 标记需要强制刷新
        authState.performActionWithFreshTokens(getAuthService(context), (accessToken, idToken, ex) -> {
            if (accessToken != null) {
                persistAuthState();
                logVerbose("forceRefreshToken: 刷新成功");
                callback.onToken(accessToken);
                return;
            }

            // 判定 session_kicked：authorization 类错误（refresh token 失效等）不重试，立即 kick
            if (isSessionKicked(ex)) {
                logError("forceRefreshToken: auth 错误, 跳过 retry 立刻 kick: " + (ex != null ? ex.error : "null"));
                handleSessionKicked(ex);
                callback.onToken(null);
                return;
            }

            // 网络/瞬时错误：仍重试，全部失败才 kick
            if (retriesLeft > 0) {
                logError("forceRefreshToken: 网络/瞬时错误, " + (retriesLeft - 1) + " 次重试后重试...");
                // Retries are posted to the main looper with a wait that grows as retriesLeft
                // falls. Starting from 3, the waits are (4-3)*3000=3000 ms, then 6000 ms, then
                // 9000 ms. Each retry re-enters this method, so the checks at its top run again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> forceRefreshToken(context, retriesLeft - 1, callback), (4 - retriesLeft) * 3000L);
                return;
            }
            logError("forceRefreshToken: 所有重试均失败");
            // Once retries run out, handleSessionKicked still clears state only for the
            // token-error type. A final network failure therefore keeps the login and just returns
            // null.
            handleSessionKicked(ex);
            callback.onToken(null);
        });
    }

    /**
     * 处理 Session 失效（被其它设备登录接管）。
     * <p>清空本地 AuthState，通知 kickListener。</p>
     */
    public final void handleSessionKicked(AuthorizationException ex) {
        // Only ex.type equal to 2 clears state. Null and other errors leave everything as is.
        if (ex == null) return;
        // The same type check as isSessionKicked; synthetic 401 exceptions from
        // notifySessionKickedByHttp401 pass it too.
        if (ex.type == 2) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                // With a 30_000 ms window, a second kick 10 s after the first returns here, while
                // one 31 s later clears again. Doing the check and the set under one lock means
                // two concurrent failures clear only once.
                if (now - lastKickedAt < 30_000) {
                    logError("handleSessionKicked: 30s 内已处理过, 忽略本次重复触发");
                    return;
                }
                lastKickedAt = now;
            }
            logError("handleSessionKicked: session 已失效（可能被其他设备踢出），清除本地登录态");
            // 保留 serviceConfig 不清
            String sub = getSubject();
            // An empty state rather than null, so isLoggedIn returns false and later calls such as
            // handleAuthResponse can still update it.
            authState = new AuthState();
            clearAuthState(sub, true);
            clearEntitlements();
            SessionKickListener listener = kickListener;
            // Posted rather than run inline, because this can be reached from OkHttp threads
            // through notifySessionKickedByHttp401. Both posts go to the same main looper, so the
            // listener runs before the EventBus event.
            Handler main = new Handler(Looper.getMainLooper());
            if (listener != null) {
                main.post(() -> listener.onSessionKicked());
            }
            main.post(() -> EventBus.getDefault().post(new SessionKickedEvent()));
        }
    }

    /**
     * 从 Access Token 中获取角色列表（JWT payload 的 "roles" 数组）。
     *
     * @return 角色列表；未登录或无 token 返回空列表
     */
    public List<String> getRoles() {
        // Read from the access token's claims, not the id token's. Blank entries are skipped. The
        // result is a new list, empty rather than null when not logged in or when the claim is
        // absent.
        List<String> roles = new ArrayList<>();
        JSONObject payload = getAccessTokenPayload();
        if (payload != null) {
            JSONArray arr = payload.optJSONArray("roles");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String role = arr.optString(i);
                    if (!TextUtils.isEmpty(role)) {
                        roles.add(role);
                    }
                }
            }
        }
        return roles;
    }

    /**
     * 是否拥有某个角色（从 Access Token 的 roles 数组中判断）。
     */
    public boolean hasRole(String role) {
        // Compares without regard to case, so hasRole("PRO") matches a role "pro". The token is
        // decoded again on every call.
        for (String r : getRoles()) {
            if (r.equalsIgnoreCase(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为付费计划用户。
     */
    public boolean hasPaidPlan() {
        // Based on the "halo" entitlement level, not on roles; SubscriptionTiers.isProPlan decides
        // which levels count as paid.
        return SubscriptionTiers.isProPlan(getHaloLevel());
    }

    // ==================== 用户信息 ====================

    /**
     * 是否已登录。
     */
    public boolean isLoggedIn() {
        // Only checks what AppAuth holds locally, so an expired access token can still count as
        // logged in here. Refreshing happens only in getAccessToken(Context, ...) and
        // forceRefreshToken.
        return authState != null && authState.isAuthorized();
    }

    /**
     * 拉取当前登录用户订阅列表。
     * <p>
     * 接口：{@code GET /api/v1/app/me/subscriptions}
     *
     * @param callback 回调，返回 null 表示网络错误或未登录
     */
    public void fetchMySubscriptions(SubscriptionsCallback callback) {
        // A purely local check. No token is attached in this method; the request goes out on the
        // shared client from getHttpClient.
        if (!isLoggedIn()) {
            callback.onSubscriptions(null);
            return;
        }

        Request request = new Request.Builder()
                .url("https://sso.example/api/v1/app/me/subscriptions")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .get()
                .build();

        // Runs the call asynchronously with performance tracing, so both callbacks run on an
        // OkHttp thread, not the main thread.
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("fetchMySubscriptions: 网络失败 " + e.getMessage());
                callback.onSubscriptions(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path. Any exception, including a
                // Subscription.fromJson failure on one item, ends in null, so one bad item
                // discards the whole list.
                try (Response resp = response) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String result = resp.body().string();
                        logDebug("fetchMySubscriptions: raw=" + result);
                        // The body must be a top-level JSON array; an object reply throws here and
                        // lands in the catch.
                        JSONArray arr = new JSONArray(result);
                        List<Subscription> list = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Subscription.fromJson(arr.getJSONObject(i)));
                        }
                        logDebug("fetchMySubscriptions: 返回 " + list.size() + " 条");
                        callback.onSubscriptions(list);
                    } else {
                        logWarning("fetchMySubscriptions: code=" + resp.code());
                        callback.onSubscriptions(null);
                    }
                } catch (Exception e) {
                    logWarning("fetchMySubscriptions: 解析失败 " + e.getMessage());
                    callback.onSubscriptions(null);
                }
            }
        });
    }

    /**
     * 获取当前 IdToken 字符串。
     */
    public String getIdTokenString() {
        return authState != null ? authState.getIdToken() : null;
    }

    public static void logWarning(String msg) { logError(msg); }

    public static void logDebug(String msg) { logVerbose(msg); }

    /**
     * The callback is optional. It receives the parsed userinfo object only for a 2xx reply whose
     * body parses as a JSON object, and null otherwise.
     */
    public void fetchUserInfo(UserInfoCallback callback) {
        if (!isLoggedIn()) {
            if (callback != null) callback.onUserInfo(null);
            return;
        }
        Request request = new Request.Builder()
                .url("https://sso.example/api/v1/userinfo")
                .get()
                .build();

        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("fetchUserInfo: 网络失败 " + e.getMessage());
                if (callback != null) callback.onUserInfo(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays null for a 401, other status codes and parse failures. The callback below
                // runs after the try on every onResponse path.
                JSONObject result = null;
                try (Response resp = response) {
                    // notifySessionKickedByHttp401 builds a token-error exception, so this 401
                    // clears the login unless another kick cleared it within the last 30 seconds.
                    if (resp.code() == 401) {
                        logWarning("fetchUserInfo: 401，session 失效");
                        // 业务接口 401 视为 session 失效，交由 handleSessionKicked（30s 节流）处理。
                        notifySessionKickedByHttp401();
                    } else if (resp.isSuccessful() && resp.body() != null) {
                        String result2 = resp.body().string();
                        result = new JSONObject(result2);
                        logDebug("fetchUserInfo: " + result2);

                        // 解析权益信息
                        JSONObject newEntitlements = result.optJSONObject("entitlements");
                        // A reply without an entitlements object leaves the previous value in
                        // place rather than clearing it.
                        if (newEntitlements != null) {
                            // The old value is captured before being overwritten so the two can be
                            // compared. A level changing from "FREE" to any other value posts the
                            // event; identical serialized text posts nothing.
                            JSONObject oldEntitlements = getEntitlementsOf(UserAuth.this);
                            setEntitlementsOf(UserAuth.this, newEntitlements);
                            // 仅在 entitlements 真正变化时才广播事件
                            if (oldEntitlements == null || !oldEntitlements.toString().equals(newEntitlements.toString())) {
                                EventBus.getDefault().post(new EntitlementsChangedEvent());
                            }
                        }
                    } else {
                        logWarning("fetchUserInfo: code=" + resp.code());
                    }
                } catch (Exception e) {
                    logWarning("fetchUserInfo: 解析失败 " + e.getMessage());
                }
                // Reached after a 401 too, so pollEntitlements keeps polling even after the login
                // has been cleared.
                if (callback != null) callback.onUserInfo(result);
            }
        });
    }

    /**
     * Prefers the in-memory entitlements from userinfo. Before the first successful fetch, or
     * after clearEntitlements, it reads the access token's "entitlements" claim, and returns null
     * if neither exists.
     */
    public JSONObject getEntitlementsJson() {
        if (entitlements != null) return entitlements;
        // fallback：从 Access Token payload 中读取
        JSONObject payload = getAccessTokenPayload();
        if (payload != null) {
            return payload.optJSONObject("entitlements");
        }
        return null;
    }

    // ==================== 登出 ====================

    /**
     * 登出：清除本地登录态并 revoke refresh_token。
     */
    public void logout(LogoutCallback callback) {
        logVerbose("logout: 开始登出");
        // 先拿旧 sub 用作 TotpVaultTokenProvider 清理目标（clearAuthState 清完就拿不到了）
        String oldSub = getSubject();
        // Read before authState is replaced, because the new empty state holds no refresh token.
        String refreshToken = authState != null ? authState.getRefreshToken() : null;
        // 立即清状态，触发 UI 切换——不阻塞等网络返回
        authState = new AuthState();
        // 保留 serviceConfig（下次登录直接用）
        clearAuthState(oldSub, true);
        clearEntitlements();
        // Drops the user-scoped purchase link state, the device subscription cache and the server
        // data before the event below tells the UI that entitlements changed.
        PurchaseLinker.getInstance().clearUserScopedState();
        DeviceSubscriptionManager.getInstance().invalidate(); // 失效设备订阅缓存
        ServerManager.getInstance().clear();
        EventBus.getDefault().post(new EntitlementsChangedEvent()); // 广播权益变更事件，驱动 UI 立即切
        // Revoke refresh_token（best-effort，本地已清除）
        if (TextUtils.isEmpty(refreshToken)) {
            logVerbose("logout: 无 refresh_token，仅本地清除");
            if (callback != null) callback.onResult(true);
            return;
        }
        String deviceId = ServerManager.getInstance().getServerKey();
        String revokeUrl = "https://sso.example/protocol/openid-connect/revoke";
        // Standard OAuth token-revocation form fields. device_id is added only when getServerKey
        // returns a non-empty value.
        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder().add("token", refreshToken).add("token_type_hint", "refresh_token").add("client_id", "YOUR_CLIENT_ID");
        if (!TextUtils.isEmpty(deviceId)) formBuilder.add("device_id", deviceId);
        okhttp3.FormBody body = formBuilder.build();
        Request revokeReq = new Request.Builder().url(revokeUrl).post(body).build();
        // Sent on a separate client from HostSetting.apply rather than the shared getHttpClient
        // client. Local state is already cleared, and the callback only reports whether the server
        // accepted the revoke.
        FirebasePerfOkHttpClient.enqueue(HostSetting.apply(new OkHttpClient.Builder()).build().newCall(revokeReq), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("logout: revoke 请求失败: " + e.getMessage());
                if (callback != null) callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                logDebug("logout: revoke 响应 code=" + response.code());
                response.close(); // best-effort，结果不影响本地清除
                if (callback != null) callback.onResult(response.isSuccessful());
            }
        });
    }

    //业务接口返回 401 时调用，与 handleSessionKicked 共用 30s 节流避免重复通知。
    public void notifySessionKickedByHttp401() {
        logError("notifySessionKickedByHttp401: 业务接口 401，按 session 失效处理");
        // A synthetic TYPE_OAUTH_TOKEN_ERROR with invalid_grant, so it passes
        // handleSessionKicked's type check and shares the 30 second window with refresh failures.
        handleSessionKicked(new net.openid.appauth.AuthorizationException(net.openid.appauth.AuthorizationException.TYPE_OAUTH_TOKEN_ERROR, net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_GRANT.code, "invalid_grant", "http_401", null, null));
    }

    /**
     * 轮询权益等级，等待交易同步到后端。
     *
     * @param callback 回调，(是否升级到付费等级, 最终等级)
     */
    public void pollLevel(String appId, PollCallback callback) {
        // Seven attempts. Each delay starts after the previous userinfo reply, so, ignoring
        // request time, the last fetch begins about 0+500+1000+2000+3000+5000+8000 = 19500 ms
        // after the call. Polling stops early once a paid level appears.
        pollEntitlements(appId, new long[] {0, 500, 1000, 2000, 3000, 5000, 8000}, 0, callback);
    }

    public static JSONObject getEntitlementsOf(UserAuth instance) {
        return instance.entitlements;
    }

    /**
     * 查询当前用户在指定 productKey 下的订阅等级。
     * 未获取到权益信息时返回 "FREE"。
     */
    public String getEntitlementLevel(String appId) {
        // Looks up appId as a key: {"halo":"FREE"} gives "FREE" for "halo". A missing key, or no
        // entitlements at all, also gives "FREE".
        JSONObject ent = getEntitlementsJson();
        if (ent == null) return "FREE";
        return ent.optString(appId, "FREE");
    }

    /**
     * 便捷快捷方式：获取当前用户的订阅等级。
     * 等价于 {@code getEntitlementLevel("halo")}。
     */
    public String getHaloLevel() {
        return getEntitlementLevel("halo");
    }

    /** 解析 Access Token 的 JWT payload。 */
    public final JSONObject getAccessTokenPayload() {
        // Decodes the stored token as it is, even if it has expired.
        String accessToken = getAccessToken();
        if (accessToken == null) return null;
        return decodeJwtPayload(accessToken);
    }

    /**
     * Taken from the id token, not the access token. Null when not logged in, when the token
     * cannot be decoded, or when the claim is absent.
     */
    public String getSubject() {
        JSONObject payload = getIdTokenPayload();
        return payload != null ? payload.optString("sub", null) : null;
    }

    public String getEmail() {
        JSONObject payload = getIdTokenPayload();
        return payload != null ? payload.optString("email", null) : null;
    }

    public static void setEntitlementsOf(UserAuth instance, JSONObject json) {
        instance.entitlements = json;
    }

    public final JSONObject getIdTokenPayload() {
        String idToken = getIdTokenString();
        if (idToken == null) return null;
        return decodeJwtPayload(idToken);
    }

    /**
     * Splits on literal dots and decodes the second segment as URL-safe Base64, so "h.p.s" decodes
     * "p". Any failure, such as bad Base64 or non-JSON text, is logged and returns null, so
     * callers only need a null check.
     */
    public final JSONObject decodeJwtPayload(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            return new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logError("decodeJwtPayload: 解析失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * isUpgraded is true only when a paid level was seen. finalLevel is the level read at the
     * moment polling ended.
     */
    public interface PollCallback {
        void onResult(boolean isUpgraded, String finalLevel);
    }

    /**
     * idx indexes delaysMs. Each step waits delaysMs[idx] on the main looper, fetches userinfo,
     * then either reports success or recurses with idx+1. At idx == delaysMs.length it reports
     * false with the current level and fetches nothing more.
     */
    public final void pollEntitlements(String appId, long[] delaysMs, int idx, PollCallback callback) {
        if (idx >= delaysMs.length) {
            String finalLevel = getEntitlementLevel(appId);
            logVerbose("pollEntitlements: 超时, finalLevel=" + finalLevel);
            if (callback != null) callback.onResult(false, finalLevel);
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            logVerbose("pollEntitlements: 第 " + (idx + 1) + " 次拉取 userinfo, product=" + appId);
            // The level is read through getEntitlementsJson, so a failed fetch still checks cached
            // or token-claim entitlements. This callback runs on an OkHttp thread, so onResult can
            // arrive off the main thread.
            fetchUserInfo(info -> {
                String level = getEntitlementLevel(appId);
                if (SubscriptionTiers.isProPlan(level)) {
                    logVerbose("pollEntitlements: 命中! level=" + level + " 用了 " + (idx + 1) + " 次");
                    if (callback != null) callback.onResult(true, level);
                } else {
                    pollEntitlements(appId, delaysMs, idx + 1, callback);
                }
            });
        }, delaysMs[idx]);
    }

    /**
     * 打印当前登录用户信息，无论是否登录都打印。
     */
    public final void logUserInfo() {
        // Writes the subject, email, roles and both decoded payloads to the log whenever
        // logEnabled is true.
        logVerbose("===== 用户信息 =====");
        logVerbose("sub: " + getSubject());
        logVerbose("email: " + getEmail());
        logVerbose("isLoggedIn: " + isLoggedIn());
        logVerbose("roles: " + getRoles());
        logVerbose("hasRole(pro): " + hasRole("pro"));
        logVerbose("hasRole(super): " + hasRole("super"));
        JSONObject idPayload = getIdTokenPayload();
        if (idPayload != null) {
            logVerbose("idToken payload: " + idPayload.toString());
        }
        JSONObject atPayload = getAccessTokenPayload();
        if (atPayload != null) {
            logVerbose("accessToken payload: " + atPayload.toString());
        }
        logVerbose("====================");
    }

    /**
     * 启动时校验登录态：获取新鲜 token 后拉取一次用户信息。
     */
    public void validateOnStartup(Context context) {
        // Relies on getAccessToken for the refresh. A failed refresh is handled there, possibly
        // clearing the login, and nothing more happens here.
        if (!isLoggedIn()) {
            logVerbose("validateOnStartup: 未登录，跳过");
            return;
        }
        logVerbose("validateOnStartup: 触发 fresh tokens 校验");
        getAccessToken(context, accessToken -> {
            if (accessToken != null) {
                // token 有效，fetchUserInfo 拉一次最新 entitlements 即可。
                logVerbose("validateOnStartup: token 有效");
                // A refresh has just succeeded, so userinfo is fetched only to update
                // entitlements; no callback is needed.
                fetchUserInfo(null);
            }
        });
    }

    /**
     * 清除内存中的权益信息。
     */
    public void clearEntitlements() {
        // Posts no EntitlementsChangedEvent; logout posts one itself, and handleSessionKicked
        // posts none.
        this.entitlements = null;
    }

    /**
     * 从后端拉取当前用户的 Passkey 凭证列表。
     * 接口：GET /api/v1/webauthn/credentials?client_id=xxx
     */
    public void fetchPasskeyCredentials(PasskeysCallback callback) {
        // There is no isLoggedIn check here, so the request is sent even when logged out.
        String url = "https://sso.example/api/v1/webauthn/credentials?client_id=YOUR_CLIENT_ID";
        logVerbose("fetchPasskeyCredentials: url=" + url);
        Request request = new Request.Builder().url(url).get().build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("fetchPasskeyCredentials 失败: " + e.getMessage());
                if (callback != null) callback.onPasskeys(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Defaults chosen so that any exception still reaches the callback, with a null
                // array.
                String bodyStr = "";
                JSONArray array = null;
                try {
                    // The body is read in full before close, and the status code is logged
                    // afterwards.
                    bodyStr = response.body() != null ? response.body().string() : "";
                    response.close();
                    logDebug("fetchPasskeyCredentials: code=" + response.code() + " body=" + bodyStr);
                    // 尝试直接解析为数组，或提取 data 字段
                    try {
                        // Accepts a bare array, or an object whose array sits under data,
                        // credentials or items, checked in that order. An object with none of
                        // these leaves array null. An empty body fails both parses and ends in the
                        // outer catch.
                        array = new JSONArray(bodyStr);
                    } catch (JSONException e) {
                        JSONObject obj = new JSONObject(bodyStr);
                        if (obj.has("data")) {
                            array = obj.getJSONArray("data");
                        } else if (obj.has("credentials")) {
                            array = obj.getJSONArray("credentials");
                        } else if (obj.has("items")) {
                            array = obj.getJSONArray("items");
                        } else {
                            logDebug("fetchPasskeyCredentials: 未知响应格式，keys=" + obj.keys());
                        }
                    }
                    if (array != null) logDebug("fetchPasskeyCredentials: 返回 " + array.length() + " 条");
                } catch (Exception e) {
                    logWarning("fetchPasskeyCredentials 解析失败: " + e.getMessage());
                }
                // Null here covers network failure, parse failure and an unrecognized response
                // shape alike.
                if (callback != null) callback.onPasskeys(array);
            }
        });
    }

    /**
     * 从后端拉取 Passkey 注册选项。
     * 接口：POST /api/v1/webauthn/register/options
     */
    public void fetchPasskeyRegisterOptions(RegisterOptionsCallback callback) {
        String deviceId = ServerManager.getInstance().getServerKey();
        // Shown to the user as manufacturer and model joined by a space. In org.json, putting a
        // null deviceId removes the key, so a missing server key sends no deviceId field.
        String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        JSONObject body = new JSONObject();
        try {
            body.put("clientId", "YOUR_CLIENT_ID");
            body.put("deviceId", deviceId);
            body.put("deviceName", deviceName);
        } catch (Exception ignored) {
        }
        logVerbose("fetchPasskeyRegisterOptions: body=" + body.toString());
        // OkHttp's create(String, MediaType) form; the JSON text is sent as the POST body.
        Request request = new Request.Builder().url("https://sso.example/api/v1/webauthn/register/options").post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.parse("application/json"))).build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onRegisterOptions(null, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String bodyStr = response.body() != null ? response.body().string() : "";
                    response.close();
                    logDebug("fetchPasskeyRegisterOptions: code=" + response.code() + " body=" + bodyStr);
                    // A non-2xx reply is reported as "Server error: <code>" without parsing the
                    // body.
                    if (!response.isSuccessful()) {
                        if (callback != null)
                            callback.onRegisterOptions(null, null, "Server error: " + response.code());
                        return;
                    }
                    JSONObject json = new JSONObject(bodyStr);
                    // optString yields "" when the key is absent, so a successful result can carry
                    // an empty requestId rather than null.
                    String requestId = json.optString("requestId");
                    // 后端可能把选项包在 "options" 里，需要提取出来；兼容已经在顶层的情况。
                    JSONObject optionsJson = json.optJSONObject("options");
                    String optionsStr;
                    if (optionsJson != null && optionsJson.has("publicKey")) {
                        // { "options": { "publicKey": { ... } } }，取内层 publicKey 作为真正的选项
                        optionsStr = optionsJson.getJSONObject("publicKey").toString();
                    } else if (optionsJson != null) {
                        optionsStr = optionsJson.toString();
                    } else {
                        // In this case the whole reply, including any requestId field, is passed
                        // on as the options text.
                        optionsStr = bodyStr; // 顶层已经是 options
                    }
                    // Math.min keeps the substring in range when the options are shorter than 100
                    // characters.
                    logDebug("fetchPasskeyRegisterOptions: requestId=" + requestId + " optionsStr(前100)=" + optionsStr.substring(0, Math.min(100, optionsStr.length())));
                    if (callback != null) callback.onRegisterOptions(requestId, optionsStr, null);
                } catch (Exception e) {
                    logWarning("fetchPasskeyRegisterOptions 解析失败: " + e.getMessage());
                    if (callback != null) callback.onRegisterOptions(null, null, e.getMessage());
                }
            }
        });
    }

    /**
     * 提交 Passkey 注册结果给后端完成注册。
     * 接口：POST /api/v1/webauthn/register/result
     */
    public void submitPasskeyRegisterResult(String requestId, String responseJson, PasskeyResultCallback callback) {
        String deviceId = ServerManager.getInstance().getServerKey();
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", requestId);
            // responseJson is stored as a string value, so it is sent as an escaped JSON string
            // inside the body, not as a nested object.
            body.put("response", responseJson);
            body.put("deviceId", deviceId);
            body.put("clientId", "YOUR_CLIENT_ID");
        } catch (Exception ignored) {
        }
        logVerbose("submitPasskeyRegisterResult: requestId=" + requestId);
        Request request = new Request.Builder().url("https://sso.example/api/v1/webauthn/register/result").post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.parse("application/json"))).build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onResult(false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success comes from the status alone. msg carries the body text only on failure,
                // but becomes "code=<n>" whenever reading the body throws, even on success.
                boolean success = response.isSuccessful();
                String msg = null;
                try {
                    String bodyStr = response.body() != null ? response.body().string() : "";
                    logDebug("submitPasskeyRegisterResult: code=" + response.code() + " body=" + bodyStr);
                    if (!success) msg = bodyStr;
                } catch (Exception e) {
                    msg = "code=" + response.code();
                }
                // Closed after the body is read, on both the normal and the exception path.
                response.close();
                if (callback != null) callback.onResult(success, msg);
            }
        });
    }

    /**
     * 删除指定的 Passkey 凭证。
     * 接口：DELETE /api/v1/webauthn/credentials/{id}
     */
    public void deletePasskeyCredential(String credentialId, PasskeyDeleteCallback callback) {
        // credentialId is appended to the path without encoding, so it must already be valid in a
        // URL path.
        String url = "https://sso.example/api/v1/webauthn/credentials/" + credentialId;
        logVerbose("deletePasskeyCredential: url=" + url);
        Request request = new Request.Builder().url(url).delete().build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("deletePasskeyCredential 失败: " + e.getMessage());
                if (callback != null) callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = response.isSuccessful();
                response.close();
                logDebug("deletePasskeyCredential: " + (success ? "成功" : "失败 code=" + response.code()));
                if (callback != null) callback.onResult(success);
            }
        });
    }

    /**
     * Double-checked initialization of the shared static client. AuthInterceptor and the 30 second
     * timeouts apply to every call that uses it: subscriptions, userinfo, passkeys and account
     * deletion.
     */
    public OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (UserAuth.class) {
                if (httpClient == null) {
                    httpClient = HostSetting.apply(new OkHttpClient.Builder())
                            .addInterceptor(new AuthInterceptor())
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * Called after each successful token change so that restoreAuthState can reload the state on
     * the next start. Does nothing when authState is null.
     */
    public final void persistAuthState() {
        if (authState != null) {
            String json = authState.jsonSerializeString();

            MMKV.defaultMMKV().encode("hp_auth_state", json);
            logVerbose("persistAuthState: 已保存");
        }
    }

    /**
     * 清除本地登录缓存（AuthState + TokenCache），保留 serviceConfig 缓存。
     */
    public final void clearLocalAuthState() {
        // No subject is known on this path, so every user's TOTP vault data is cleared.
        clearAuthState(null, false);
    }

    /**
     * Clears persisted and cached data only; the in-memory authState is left alone, so callers
     * replace it themselves. userActivated true clears just oldSub's vault data, and false clears
     * all of it.
     */
    public final void clearAuthState(String oldSub, boolean userActivated) {
        MMKV.defaultMMKV().removeValueForKey("hp_auth_state");

        TokenCache.getInstance().clear();
        if (userActivated) {
            TotpVaultTokenProvider.getInstance().clearForUser(oldSub);
        } else {
            TotpVaultTokenProvider.getInstance().clearAll();
        }
        logVerbose("clearAuthState: 已清除");
    }

    /**
     * Exchanges an access token for a session ticket. An empty token reports null at once. The
     * token travels in the JSON body on a fresh client, and ExchangeSessionCallback handles the
     * reply.
     */
    public final void exchangeSession(SessionTicketCallback callback, String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            logError("exchangeSession: 无 access_token");
            callback.onSessionTicket(null);
            return;
        }
        // body.put can throw JSONException; that and any request-building error are caught below
        // and reported as null.
        try {
            JSONObject body = new JSONObject();
            body.put("accessToken", accessToken);
            Request request = new Request.Builder().url("https://sso.example/api/v1/auth/exchange-session").post(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"))).build();
            FirebasePerfOkHttpClient.enqueue(HostSetting.apply(new OkHttpClient.Builder()).build().newCall(request), new ExchangeSessionCallback(this, callback));
        } catch (Exception e) {
            logError("exchangeSession: 构建请求失败 " + e.getMessage());
            callback.onSessionTicket(null);
        }
    }

    public void fetchSessionTicket(SessionTicketCallback callback) {
        // getAccessToken refreshes the token if needed first. A null token, whether from being
        // logged out or from a failed refresh, ends in exchangeSession's empty check with a null
        // ticket.
        getAccessToken(SwanApplication.getAppContext(), accessToken -> exchangeSession(callback, accessToken));
    }

    public final void exchangeAuthCode(AuthorizationResponse authResponse, AuthCallback callback) {
        logVerbose("exchangeToken: 开始换取 token...");
        // Uses the application context, so the token request does not depend on the activity that
        // started login. The request is built from the code in the authorization response.
        AuthorizationService service = getAuthService(SwanApplication.getAppContext());
        service.performTokenRequest(authResponse.createTokenExchangeRequest(), (tokenResponse, exception) -> exchangeToken(callback, tokenResponse, exception));
    }

    public final void exchangeToken(AuthCallback callback, TokenResponse tokenResponse, AuthorizationException exception) {
        if (tokenResponse != null) {
            // The old subject was saved in handleAuthResponse before the authorization response
            // replaced the tokens, so switchUser gets both the old and the new subject.
            String oldSub = pendingOldSub;
            // Updated before persistAuthState and switchUser, so getSubject already reads the new
            // user's id token.
            authState.update(tokenResponse, exception);
            persistAuthState();
            // The token cache is emptied after every new login, as well as on logout and kicks
            // through clearAuthState.
            TokenCache.getInstance().clear();
            TotpVaultTokenProvider.getInstance().switchUser(oldSub, getSubject());
            logVerbose("exchangeToken: token 获取成功, accessToken 前20字符=" + truncate(tokenResponse.accessToken, 20));
            logVerbose("exchangeToken: idToken 存在=" + (tokenResponse.idToken != null));
            logUserInfo();
            // 拉取用户信息（包含权益信息）
            fetchUserInfo(null);
            // fetchUserInfo above runs asynchronously, so onSuccess fires before entitlements
            // arrive; until then getEntitlementsJson may return the token-claim fallback.
            callback.onSuccess();
        } else {
            logError("exchangeToken: 换取 token 失败: " + (exception != null ? exception.toJsonString() : "unknown"));
            callback.onError(exception != null ? exception.toJsonString() : "token exchange failed");
        }
    }

    /**
     * Not being logged in is reported synchronously. appId is percent-encoded into the query.
     */
    public void requestAccountDeletion(String appId, DeletionCallback callback) {
        if (!isLoggedIn()) {
            callback.onResult(false, "not logged in");
            return;
        }
        String url = "https://sso.example/api/v1/account-deletion/request?appId=" + android.net.Uri.encode(appId);
        // The POST carries an empty body with a JSON content type.
        Request request = new Request.Builder().url(url).post(okhttp3.RequestBody.create("", okhttp3.MediaType.parse("application/json"))).build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logWarning("requestAccountDeletion: 网络失败 " + e.getMessage());
                callback.onResult(false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response resp = response) {
                    if (resp.isSuccessful()) {
                        logDebug("requestAccountDeletion: 成功 code=" + resp.code());
                        callback.onResult(true, null);
                    } else {
                        // The error body is only logged; the caller gets "HTTP <code>" as the
                        // message.
                        String body = resp.body() != null ? resp.body().string() : "";
                        logWarning("requestAccountDeletion: 失败 code=" + resp.code() + " body=" + body);
                        callback.onResult(false, "HTTP " + resp.code());
                    }
                } catch (Exception e) {
                    logWarning("requestAccountDeletion: 解析失败 " + e.getMessage());
                    callback.onResult(false, e.getMessage());
                }
            }
        });
    }

    public final void onDiscoveryFetched(AuthorizationServiceConfiguration config, AuthorizationException ex) {
        // Cleared first, on both outcomes, so a failed fetch does not block later attempts. On
        // failure discoveryFetchedAt is left unchanged, so the next refreshDiscoveryIfNeeded tries
        // again at once.
        discoveryInFlight = false;
        if (config != null) {
            serviceConfig = config;
            discoveryFetchedAt = System.currentTimeMillis();
            try {
                // Cached so that restoreAuthState can use it on the next start without fetching.
                MMKV.defaultMMKV().encode("hp_service_config", config.toJsonString());
                logVerbose("fetchDiscoveryAsync: Discovery 已更新并缓存");
            } catch (Exception e) {
                logError("fetchDiscoveryAsync: 缓存失败: " + e.getMessage());
            }
        } else {
            logError("fetchDiscoveryAsync: 拉取失败: " + (ex != null ? ex.toJsonString() : "unknown"));
        }
    }

    public final void refreshDiscovery() {
        // Set unconditionally, so calling refreshDiscovery directly bypasses the throttle in
        // refreshDiscoveryIfNeeded.
        discoveryInFlight = true;

        // AppAuth fetches the issuer's OpenID discovery document and calls back with either a
        // config or an exception.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://sso.example"), (config, ex) -> onDiscoveryFetched(config, ex));
    }

    /**
     * 按 5 分钟节流刷新 discovery。
     */
    public void refreshDiscoveryIfNeeded() {
        long now = System.currentTimeMillis();
        if (discoveryInFlight) {
            logVerbose("refreshDiscoveryIfNeeded: already in flight");
            return;
        }
        // With a fetch finished at time t, a call at t+4 min is skipped and one at t+6 min
        // refreshes. A value of 0 means no fetch has finished, so it never skips.
        if (discoveryFetchedAt > 0 && (now - discoveryFetchedAt) < 5 * 60 * 1000) {
            logVerbose("refreshDiscoveryIfNeeded: skip recent refresh");
            return;
        }
        refreshDiscovery();
    }

    public void restoreAuthState() {
        // Must run before the other methods: afterwards authState is never null, and serviceConfig
        // is non-null for login.
        String authStateJson = MMKV.defaultMMKV().decodeString("hp_auth_state", null);
        if (!TextUtils.isEmpty(authStateJson)) {
            try {
                authState = AuthState.jsonDeserialize(authStateJson);
                logVerbose("restoreAuthState: 已恢复登录态, isAuthorized=" + authState.isAuthorized());
            } catch (Exception e) {
                logVerbose("restoreAuthState: 解析失败, 清除旧数据: " + e.getMessage());
                authState = new AuthState();
                // Corrupt saved JSON is discarded through clearLocalAuthState, which also clears
                // every user's TOTP vault data.
                clearLocalAuthState();
            }
        } else {
            authState = new AuthState();
            logVerbose("restoreAuthState: 无缓存登录态");
        }

        String configJson = MMKV.defaultMMKV().decodeString("hp_service_config", null);
        if (!TextUtils.isEmpty(configJson)) {
            try {
                serviceConfig = AuthorizationServiceConfiguration.fromJson(configJson);
                logVerbose("restoreAuthState: 已加载缓存的 ServiceConfig");
            } catch (Exception e) {
                logError("restoreAuthState: 缓存 ServiceConfig 解析失败: " + e.getMessage());
            }
        }
        if (serviceConfig == null) {
            // Fixed fallback endpoints when there is no usable cache: authorization, token, no
            // registration endpoint, and end-session.
            serviceConfig = new AuthorizationServiceConfiguration(Uri.parse("https://sso.example/protocol/openid-connect/auth"), Uri.parse("https://sso.example/protocol/openid-connect/token"), null, Uri.parse("https://sso.example/protocol/openid-connect/end-session"));
        }
        logVerbose("restoreAuthState: skip discovery on startup");

        // 已登录时拉取一次用户信息（包含权益信息）
        if (authState.isAuthorized()) {
            // Sent even if the access token has expired; a 401 reply then takes the kick path
            // through notifySessionKickedByHttp401.
            fetchUserInfo(null);
        }
    }

    /**
     * allRevoked is true when there was no refresh token or the revoke got a 2xx reply, and false
     * on a network failure or an error status.
     */
    public interface LogoutCallback {
        void onResult(boolean allRevoked);
    }

    /**
     * null means not logged in, no refresh token, or a failed refresh.
     */
    public interface TokenCallback {
        void onToken(String accessToken);
    }

    /**
     * null for every failure, from an empty access token to a reply without a ticket.
     */
    public interface SessionTicketCallback {
        void onSessionTicket(String sessionTicket);
    }

    /**
     * null on network failure, parse failure or an unrecognized response shape.
     */
    public interface PasskeysCallback {
        void onPasskeys(JSONArray array);
    }

    /**
     * error is null on success; otherwise it holds "not logged in", "HTTP <code>" or an exception
     * message.
     */
    public interface DeletionCallback {
        void onResult(boolean success, String error);
    }

    public interface PasskeyDeleteCallback {
        void onResult(boolean success);
    }

    /**
     * A raw List holding the Subscription objects built by fetchMySubscriptions, or null on any
     * failure.
     */
    public interface SubscriptionsCallback {
        void onSubscriptions(List subscriptions);
    }

    /**
     * handleAuthResponse reaches onSuccess only through exchangeToken's success path; token
     * exchange failures arrive through onError.
     */
    public interface AuthCallback {
        void onSuccess();

        void onError(String message);

        void onCancel();
    }

    /**
     * null unless the reply was a 2xx whose body parsed as a JSON object.
     */
    public interface UserInfoCallback {
        void onUserInfo(JSONObject userInfo);
    }

    /**
     * On success error is null; on failure requestId and optionsJson are null and error holds the
     * reason.
     */
    public interface RegisterOptionsCallback {
        void onRegisterOptions(String requestId, String optionsJson, String error);
    }

    /**
     * errorMsg is null on success unless reading the body failed.
     */
    public interface PasskeyResultCallback {
        void onResult(boolean success, String errorMsg);
    }
}
