/*
 * A single shared provider hands vault tokens to callbacks and makes network calls only when its
 * cache is empty or close to expiry. requestStepUpToken leads to obtainAccessToken, which gets the
 * sign-in token from UserAuth and passes it to exchangeToken; the exchanged token then authorises
 * performStepUp. The getters and the response handlers use the instance lock. cacheGeneration is
 * captured before each asynchronous step, so if a clear happens in the meantime (lock, sign-out or
 * user switch), the late response is reported as "session changed" rather than stored. On a cache
 * hit the callback runs on the caller's thread; network results arrive on OkHttp callback threads.
 */
package com.fenrivel.halovpnpro.totp;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.halovpnpro.R;

import account.UserAuth;
import app.logging.Logger;
import app.network.HostSetting;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Obtains and caches the vault access token and step-up token used by the
 * encrypted TOTP vault.
 *
 * Flow:
 *   1. Fetch the signed-in user's access token
 *   2. Exchange it at the token endpoint for a token with the vault audience
 *   3. Run /api/v1/auth/step-up with the vault token
 *   4. Use the short-lived step-up token for TOTP vault API calls
 */
public class TotpVaultTokenProvider {

    private static final String KEYCLOAK_TOKEN_URL =
            "https://vault.example/protocol/openid-connect/token";
    private static final String HALOPRO_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String VAULT_AUDIENCE = "YOUR_AUDIENCE";

    // Tokens are treated as expired this long before their real expiry.
    private static final long TOKEN_LEEWAY_MS = 60 * 1000;

    /**
     * This is the content type of the step-up request body.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public static final TotpVaultTokenProvider INSTANCE = new TotpVaultTokenProvider();

    public final OkHttpClient httpClient;
    /**
     * Expiry values are wall-clock epoch milliseconds, and 0 together with a null token means
     * empty. The fields are public, but the class itself reads and writes them under the instance
     * lock.
     */
    public String accessToken;
    public long accessTokenExpiresAt;
    public String stepUpToken;
    public long stepUpExpiresAt;
    /**
     * The issue time lets getStepUpToken cap a step-up token's age at four minutes, even when the
     * server grants a longer lifetime.
     */
    public long stepUpIssuedAt;
    // Advanced on every cache clear so that responses started earlier are not cached.
    private volatile long cacheGeneration;

    public TotpVaultTokenProvider() {
        // The timeouts are set after HostSetting.apply, so these 30-second values replace any
        // timeouts it may have set on the builder.
        httpClient = HostSetting.apply(new OkHttpClient.Builder())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static TotpVaultTokenProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Only the application context is kept for the asynchronous chain. A valid cached token
     * returns immediately without any network call, and a signed-out user gets an error without
     * one.
     */
    public void obtainAccessToken(Context context, TokenCallback callback) {
        Context app = context.getApplicationContext();
        String cached = getAccessToken();
        if (!TextUtils.isEmpty(cached)) {
            callback.onResult(cached, null);
            return;
        }

        UserAuth auth = UserAuth.getInstance();
        if (!auth.isLoggedIn()) {
            callback.onResult(null, "Please sign in first.");
            return;
        }

        // If the cache is cleared while UserAuth is fetching the sign-in token, that token is
        // replaced with null, and exchangeAfterSignIn reports "Please sign in again".
        long generation = cacheGeneration;
        auth.getAccessToken(context.getApplicationContext(), subjectToken ->
                exchangeAfterSignIn(callback, app, generation == cacheGeneration ? subjectToken : null));
    }

    public void requestStepUpToken(Context context, TokenCallback callback) {
        Context app = context.getApplicationContext();
        // A cached step-up token is returned at once. Otherwise an access token (cached or freshly
        // exchanged) is obtained first, and its error, if any, is passed through unchanged.
        String cached = getStepUpToken();
        if (!TextUtils.isEmpty(cached)) {
            callback.onResult(cached, null);
            return;
        }
        obtainAccessToken(context, (access, error) ->
                stepUpAfterAccessToken(callback, app, access, error));
    }

    public final void exchangeAfterSignIn(TokenCallback callback, Context context,
                                          String subjectToken) {
        // An empty subject token here means either the sign-in fetch failed or it was discarded as
        // stale.
        if (TextUtils.isEmpty(subjectToken)) {
            callback.onResult(null, "Please sign in again.");
            return;
        }
        exchangeToken(context, subjectToken, callback);
    }

    public final void stepUpAfterAccessToken(TokenCallback callback, Context context,
                                             String accessToken, String error) {
        // The error text from obtainAccessToken reaches the caller as is.
        if (TextUtils.isEmpty(accessToken)) {
            callback.onResult(null, error);
            return;
        }
        performStepUp(context, accessToken, callback);
    }

    public final void exchangeToken(Context context, String subjectToken, TokenCallback callback) {
        long startedAt = System.currentTimeMillis();
        // This generation is compared against the current one at the moment of storing. A
        // clearCache call during the request makes it differ.
        final long generation = cacheGeneration;
        Logger.info("TotpVaultToken", "token exchange start audience=" + VAULT_AUDIENCE);
        // This is an OAuth 2.0 token-exchange grant: the user's access token is exchanged for one
        // issued to the vault audience.
        FormBody body = new FormBody.Builder()
                .add("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange")
                .add("client_id", HALOPRO_CLIENT_ID)
                .add("subject_token", subjectToken)
                .add("subject_token_type", "urn:ietf:params:oauth:token-type:access_token")
                .add("audience", VAULT_AUDIENCE)
                .build();

        Request request = new Request.Builder()
                .url(KEYCLOAK_TOKEN_URL)
                .post(body)
                .build();

        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("TotpVaultToken",
                        "token exchange failed elapsedMs=" + (System.currentTimeMillis() - startedAt) + ": " + e.getMessage());
                callback.onResult(null, localizedError(context,
                        R.string.totp_vault_error_token_exchange, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including the early
                // returns and exceptions. The body is read fully before the status is checked, so
                // error bodies can be logged and parsed.
                try (Response resp = response) {
                    String responseBody = resp.body() != null ? resp.body().string() : "";
                    if (!resp.isSuccessful()) {
                        Logger.error("TotpVaultToken",
                                "token exchange http=" + resp.code() +
                                        " elapsedMs=" + (System.currentTimeMillis() - startedAt) +
                                        " body=" + responseBody);
                        callback.onResult(null, localizedError(context,
                                R.string.totp_vault_error_token_exchange,
                                parseErrorMessage(responseBody, "HTTP " + resp.code())));
                        return;
                    }

                    JSONObject json = new JSONObject(responseBody);
                    String newToken = json.optString("access_token", null);
                    // If the server omits expires_in, 300 seconds is assumed. With the 60-second
                    // leeway in getAccessToken, the token is then served from cache for about 240
                    // seconds.
                    long expiresIn = json.optLong("expires_in", 300);
                    if (TextUtils.isEmpty(newToken)) {
                        callback.onResult(null, localizedError(context,
                                R.string.totp_vault_error_token_exchange, "access_token is empty"));
                        return;
                    }

                    boolean stale;
                    // The staleness check and the store share one synchronized block. clearCache
                    // is called under the same lock, so a clear cannot slip between them.
                    synchronized (TotpVaultTokenProvider.this) {
                        stale = generation != cacheGeneration;
                        if (!stale) {
                            accessToken = newToken;
                            accessTokenExpiresAt = System.currentTimeMillis() + expiresIn * 1000;
                        }
                    }
                    if (stale) {
                        callback.onResult(null, localizedError(context,
                                R.string.totp_vault_error_token_exchange, "session changed"));
                        return;
                    }

                    Logger.info("TotpVaultToken",
                            "token exchange success expiresIn=" + expiresIn +
                                    " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                    // Registration failures are only logged.
                    HaloVaultTotpStore.ensureCurrentDeviceRegisteredBestEffort(context, newToken, (ignored, registerErr) -> {
                        if (!TextUtils.isEmpty(registerErr)) {
                            Logger.error("TotpVaultToken",
                                    "current device registration best-effort failed: " + registerErr);
                        }
                    });
                    callback.onResult(newToken, null);
                } catch (Exception e) {
                    Logger.error("TotpVaultToken",
                            "token exchange parse failed elapsedMs=" + (System.currentTimeMillis() - startedAt) +
                                    ": " + e.getMessage());
                    callback.onResult(null, localizedError(context,
                            R.string.totp_vault_error_token_exchange, e.getMessage()));
                }
            }
        });
    }

    public final void performStepUp(Context context, String accessToken, TokenCallback callback) {
        // The outer try catches failures while building the request, such as JSON construction
        // errors or a bad URL or header. Those are reported through formatError without any
        // network call.
        try {
            long startedAt = System.currentTimeMillis();
            final long generation = cacheGeneration;
            Logger.info("TotpVaultToken", "step-up start factor=biometric");
            // The credential sent is an attestation string made of a fixed prefix and the current
            // time in milliseconds.
            JSONObject credential = new JSONObject()
                    .put("biometricAttestation", "halopro-local-biometric:" + System.currentTimeMillis());
            JSONObject json = new JSONObject()
                    .put("factor", "biometric")
                    .put("credential", credential);

            Request request = new Request.Builder()
                    .url("https://vault.example/api/v1/auth/step-up")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(RequestBody.create(json.toString(), JSON_MEDIA_TYPE))
                    .build();

            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("TotpVaultToken",
                            "step-up failed elapsedMs=" + (System.currentTimeMillis() - startedAt) + ": " + e.getMessage());
                    callback.onResult(null, localizedError(context,
                            R.string.totp_vault_error_step_up, e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response resp = response) {
                        String responseBody = resp.body() != null ? resp.body().string() : "";
                        if (!resp.isSuccessful()) {
                            Logger.error("TotpVaultToken",
                                    "step-up http=" + resp.code() +
                                            " elapsedMs=" + (System.currentTimeMillis() - startedAt) +
                                            " body=" + responseBody);
                            callback.onResult(null, localizedError(context,
                                    R.string.totp_vault_error_step_up,
                                    parseErrorMessage(responseBody, "HTTP " + resp.code())));
                            return;
                        }

                        JSONObject tokenJson = new JSONObject(responseBody);
                        String newToken = tokenJson.optString("access_token", null);
                        // As with the exchange, a missing expires_in means 300 seconds.
                        long expiresIn = tokenJson.optLong("expires_in", 300);
                        if (TextUtils.isEmpty(newToken)) {
                            callback.onResult(null, localizedError(context,
                                    R.string.totp_vault_error_step_up, "access_token is empty"));
                            return;
                        }

                        boolean stale;
                        synchronized (TotpVaultTokenProvider.this) {
                            stale = generation != cacheGeneration;
                            if (!stale) {
                                stepUpToken = newToken;
                                // The issue time is taken when the token is stored, not when the
                                // request started, so the four-minute age cap counts from this
                                // point.
                                stepUpIssuedAt = System.currentTimeMillis();
                                stepUpExpiresAt = stepUpIssuedAt + expiresIn * 1000;
                            }
                        }
                        if (stale) {
                            callback.onResult(null, localizedError(context,
                                    R.string.totp_vault_error_step_up, "session changed"));
                            return;
                        }
                        Logger.info("TotpVaultToken",
                                "step-up success expiresIn=" + expiresIn +
                                        " elapsedMs=" + (System.currentTimeMillis() - startedAt));
                        callback.onResult(newToken, null);
                    } catch (Exception e) {
                        Logger.error("TotpVaultToken",
                                "step-up parse failed elapsedMs=" + (System.currentTimeMillis() - startedAt) +
                                        ": " + e.getMessage());
                        callback.onResult(null, localizedError(context,
                                R.string.totp_vault_error_step_up, e.getMessage()));
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("TotpVaultToken", "step-up build failed: " + e.getMessage());
            callback.onResult(null, formatError(context,
                    R.string.totp_vault_error_step_up, e.getMessage()));
        }
    }

    public static String localizedError(Context context, int resId, String detail) {
        return formatError(context, resId, detail);
    }

    /**
     * An empty detail becomes "unknown". Without a context, the bare detail is returned. Otherwise
     * the detail is inserted into the resource string as its format argument.
     */
    public static String formatError(Context context, int resId, String detail) {
        String msg = TextUtils.isEmpty(detail) ? "unknown" : detail;
        if (context == null) return msg;
        return context.getString(resId, msg);
    }

    /**
     * The checks run in priority order: an "error" equal to ENTITLEMENT_REQUIRED in any case is
     * returned in upper case; then error_description, then message, then error, then the fallback.
     * For example, {"error":"invalid_grant","error_description":"Token expired"} gives "Token
     * expired". A body that is not JSON gives the fallback.
     */
    public static String parseErrorMessage(String responseBody, String fallback) {
        if (TextUtils.isEmpty(responseBody)) return fallback;
        try {
            JSONObject json = new JSONObject(responseBody);
            String error = json.optString("error", null);
            if (!TextUtils.isEmpty(error)
                    && "ENTITLEMENT_REQUIRED".equalsIgnoreCase(error)) {
                return "ENTITLEMENT_REQUIRED";
            }
            String description = json.optString("error_description", null);
            if (!TextUtils.isEmpty(description)) return description;
            String message = json.optString("message", null);
            if (!TextUtils.isEmpty(message)) return message;
            if (!TextUtils.isEmpty(error)) return error;
        } catch (Exception ignored) {
            // fallthrough
        }
        return fallback;
    }

    public final synchronized String getAccessToken() {
        // With an expiry time of T, the token is returned only while now is before T minus 60000.
        long now = System.currentTimeMillis();
        if (!TextUtils.isEmpty(accessToken)
                && now + TOKEN_LEEWAY_MS < accessTokenExpiresAt) {
            return accessToken;
        }
        return null;
    }

    public final synchronized String getStepUpToken() {
        // Both limits apply. With expires_in 600, the token is served until four minutes after
        // issue. With expires_in 120, it is served only until 60 seconds after issue, because 120
        // minus the 60-second leeway is smaller.
        long now = System.currentTimeMillis();
        if (!TextUtils.isEmpty(stepUpToken)
                && now + TOKEN_LEEWAY_MS < stepUpExpiresAt
                && now - stepUpIssuedAt < 4 * 60 * 1000) {
            return stepUpToken;
        }
        return null;
    }

    public synchronized void lockVault() {
        // Tokens are cleared first, which also advances the generation, and then the store is
        // locked.
        clearCache();
        HaloVaultTotpStore.lock();
    }

    public synchronized void clearForSubject(String subjectKey) {
        clearCache();
        HaloVaultTotpStore.clearLocalCacheForSubject(subjectKey);
    }

    /** UserAuth on sign-out of one user: same as clearForSubject. */
    public void clearForUser(String subjectKey) {
        clearForSubject(subjectKey);
    }

    /** UserAuth when the user is unknown: tokens and the TOTP data of every user. */
    public synchronized void clearAll() {
        clearCache();
        HaloVaultTotpStore.clearLocalCache();
    }

    /** UserAuth when the signed-in user changes: same as resetForSubjectChange. */
    public void switchUser(String previousSubjectKey, String nextSubjectKey) {
        resetForSubjectChange(previousSubjectKey, nextSubjectKey);
    }

    public synchronized void resetForSubjectChange(String previousSubjectKey, String nextSubjectKey) {
        clearCache();
        // Only when both keys are non-empty and differ is the previous user's local TOTP cache
        // wiped. The same user, or a missing key, only locks the store. The token cache and
        // generation are reset in both cases.
        if (!TextUtils.isEmpty(previousSubjectKey)
                && !TextUtils.isEmpty(nextSubjectKey)
                && !TextUtils.equals(previousSubjectKey, nextSubjectKey)) {
            HaloVaultTotpStore.clearLocalCacheForSubject(previousSubjectKey);
        } else {
            HaloVaultTotpStore.lock();
        }
    }

    /**
     * The generation is advanced before the fields are emptied, so every request already in flight
     * will find a mismatch when it tries to store. Callers in this class invoke this method while
     * holding the instance lock.
     */
    public final void clearCache() {
        cacheGeneration++;
        accessToken = null;
        accessTokenExpiresAt = 0;
        stepUpToken = null;
        stepUpExpiresAt = 0;
        stepUpIssuedAt = 0;
    }

    public synchronized void clearStepUpToken() {
        // Only the step-up token is dropped. The access token and generation stay, so a step-up
        // response already in flight can still store a new token.
        stepUpToken = null;
        stepUpExpiresAt = 0;
        stepUpIssuedAt = 0;
    }

    /**
     * On success the token is passed with a null error; on failure the token is null and error
     * carries the message. The first parameter carries the step-up token as well as the access
     * token.
     */
    public interface TokenCallback {
        void onResult(String accessToken, String error);
    }
}
