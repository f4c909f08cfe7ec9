/*
 * Obtains and caches a short-lived API access token. It swaps the signed-in user's access token
 * for one scoped to a fixed audience through an OAuth 2.0 token exchange POST. requestToken serves
 * a still-valid cached token; otherwise it fetches the user's token from UserAuth and passes it
 * through deliverToken to exchange. exchange lets only one HTTP request run at a time: concurrent
 * callers queue in waiters and are all answered together by complete, which also stores the token
 * and its expiry. A generation counter bumped by clear makes the results of earlier requests drop
 * out.
 */
package app.mail;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import account.UserAuth;
import app.logging.Logger;
import app.network.HostSetting;
import app.util.VpnAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenCache {
    public interface TokenCallback {
        void onResult(@Nullable String token, @Nullable String error);
    }

    private static final String TOKEN_ENDPOINT =
            "https://auth.example/protocol/openid-connect/token";
    private static final String CLIENT_ID = "your-client-id";
    private static final String AUDIENCE = "your-api-audience";
    private static final String SUBJECT_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
    private static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";
    /**
     * One client is shared by all exchanges. It is built on the builder returned by
     * HostSetting.apply, with 30-second connect and read timeouts.
     */
    public final OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void logFailure(@NonNull String kind,
                                   @Nullable String reason,
                                   int httpCode) {
        // Failure reports carry the kind, the audience and a sanitized reason. The HTTP code is
        // added only when it is positive, so network and parse failures, which pass 0, omit it.
        Bundle bundle = new Bundle();
        bundle.putString("kind", kind);
        bundle.putString("audience", AUDIENCE);
        bundle.putString("reason", sanitize(reason));
        if (httpCode > 0) bundle.putString("http_code", String.valueOf(httpCode));
        VpnAnalytics.logApiEvent("vpn_flowxmail_token_exchange_failed", bundle);
    }

    @NonNull
    public static String errorMessage(@Nullable String body, @NonNull String fallback) {
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject json = new JSONObject(body);
                String message = json.optString("error_description",
                        json.optString("error", fallback));
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
            } catch (Exception ignored) {
                // Keep the fallback without logging the raw response body.
            }
        }
        return fallback;
    }

    @NonNull
    public static String sanitize(@Nullable String value) {
        if (TextUtils.isEmpty(value)) return "unknown";
        String sanitized = value.replaceAll("[\\r\\n\\t]+", " ")
                .replaceAll("(?i)[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}", "[email]")
                .trim();
        if (sanitized.length() > 96) {
            sanitized = sanitized.substring(0, 96);
        }
        return TextUtils.isEmpty(sanitized) ? "unknown" : sanitized;
    }

    /**
     * A process-wide instance; getInstance returns this same object, so all callers share one
     * cache and one queue of waiters.
     */
    public static final TokenCache shared = new TokenCache();

    public static TokenCache getInstance() {
        return shared;
    }

    /**
     * Cache state: the token and its absolute expiry in epoch ms, whether an exchange is in
     * flight, the clear() generation, and the generation of the in-flight request, or -1 when none
     * is running. The shown code changes this state only under the instance monitor.
     */
    public String token;
    public long tokenExpiresAt;
    public boolean exchanging;
    public long generation;
    public long pendingGeneration = -1;
    /**
     * Callbacks waiting on the in-flight exchange. They are copied and emptied under the lock,
     * then invoked outside it.
     */
    public final List<TokenCallback> waiters = new ArrayList<>();


    /**
     * A cache hit or a signed-out user is answered immediately on the caller's thread. Otherwise
     * the callback fires later through deliverToken and exchange.
     */
    public void requestToken(@NonNull Context context, @NonNull TokenCallback callback) {
        String cached = cachedToken();
        if (!TextUtils.isEmpty(cached)) {
            callback.onResult(cached, null);
            return;
        }
        UserAuth auth = UserAuth.getInstance();
        if (!auth.isLoggedIn()) {
            callback.onResult(null, "Please sign in first.");
            return;
        }
        auth.getAccessToken(context.getApplicationContext(),
                freshToken -> deliverToken(callback, freshToken));
    }

    /**
     * Drops the cached token and any in-flight exchange, then answers every queued waiter with an
     * error outside the lock. Bumping generation and resetting pendingGeneration make complete
     * ignore the response of the request that was running.
     */
    public void clear() {
        List<TokenCallback> pending;
        synchronized (this) {
            token = null;
            tokenExpiresAt = 0;
            generation++;
            exchanging = false;
            pendingGeneration = -1;
            pending = new ArrayList<>(waiters);
            waiters.clear();
        }
        Logger.info("OrbitToken", "clear cached Orbit token");
        for (TokenCallback waiter : pending) {
            waiter.onResult(null, "Please sign in again.");
        }
    }

    @Nullable
    public final synchronized String cachedToken() {
        long now = System.currentTimeMillis();
        // A token is served only while more than 60 seconds remain before its expiry. With
        // expires_in 300 it is reused for about the first 240 seconds, after which a new exchange
        // starts.
        if (!TextUtils.isEmpty(token) && now + 60_000 < tokenExpiresAt) {
            return token;
        }
        return null;
    }

    public final void deliverToken(@NonNull TokenCallback callback, @Nullable String subjectToken) {
        // A missing user token fails only this caller and leaves the queue untouched.
        if (TextUtils.isEmpty(subjectToken)) {
            callback.onResult(null, "Please sign in again.");
            return;
        }

        exchange(subjectToken, callback);
    }

    public final void exchange(@NonNull String subjectToken, @NonNull TokenCallback callback) {
        final long requestGeneration;
        synchronized (this) {
            String cached = cachedToken();
            if (!TextUtils.isEmpty(cached)) {
                callback.onResult(cached, null);
                return;
            }
            // Every caller joins the waiters list, but only the one that flips exchanging from
            // false sends the request. Later callers return here and are answered by the same
            // complete call.
            waiters.add(callback);
            if (exchanging) return;
            exchanging = true;
            // The request remembers the generation it started under, so complete can tell whether
            // a clear() happened in between.
            requestGeneration = generation;
            pendingGeneration = requestGeneration;
        }

        FormBody body = new FormBody.Builder()
                .add("grant_type", TOKEN_EXCHANGE_GRANT)
                .add("client_id", CLIENT_ID)
                .add("subject_token", subjectToken)
                .add("subject_token_type", SUBJECT_TOKEN_TYPE)
                .add("audience", AUDIENCE)
                .build();

        Request request = new Request.Builder()
                .url(TOKEN_ENDPOINT)
                .post(body)
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.error("OrbitToken", "token exchange failed: " + e.getMessage());
                logFailure("network", e.getMessage(), 0);
                fail(requestGeneration, null, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response resp = response) {
                    // The body is read once inside try-with-resources, which closes the response
                    // on every path.
                    String bodyStr = resp.body() != null ? resp.body().string() : "";
                    if (!resp.isSuccessful()) {
                        Logger.error("OrbitToken", "token exchange http=" + resp.code());
                        String errMsg = errorMessage(bodyStr, "HTTP " + resp.code());
                        logFailure("http", errMsg, resp.code());
                        fail(requestGeneration, null, errMsg);
                        return;
                    }

                    JSONObject json = new JSONObject(bodyStr);
                    // A missing access_token gives null here. A body that is not a JSON object
                    // throws, and the catch below reports it as a parse failure.
                    String accessToken = json.optString("access_token", null);
                    // When expires_in is absent, the token is assumed to last 300 seconds.
                    long expiresIn = json.optLong("expires_in", 300);
                    if (TextUtils.isEmpty(accessToken)) {
                        logFailure("empty_token", "Orbit token is empty.", resp.code());
                        fail(requestGeneration, null, "Orbit token is empty.");
                        return;
                    }
                    complete(requestGeneration, accessToken, null, expiresIn);
                } catch (Exception e) {
                    Logger.error("OrbitToken", "token exchange parse failed: " + e.getMessage());
                    logFailure("parse", e.getMessage(), 0);
                    fail(requestGeneration, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Failures go through complete with a zero lifetime, so the same queue is drained and
     * exchanging is reset.
     */
    public final void fail(long requestGeneration, @Nullable String token, @Nullable String error) {
        complete(requestGeneration, token, error, 0);
    }

    public final void complete(long requestGeneration,
                          @Nullable String token,
                          @Nullable String error,
                          long expiresIn) {
        List<TokenCallback> pending;
        synchronized (this) {
            // A result whose generation no longer matches pendingGeneration is dropped without
            // notifying anyone. After clear() pendingGeneration is -1 and its waiters were already
            // answered, and a later exchange carries its own generation.
            if (requestGeneration != pendingGeneration) return;
            // A clear() since the request started invalidates its result.
            if (requestGeneration != generation) {
                token = null;
                error = "Please sign in again.";
            } else if (!TextUtils.isEmpty(token)) {
                this.token = token;
                // Expiry is stored as an absolute epoch ms value; expires_in 300 gives now plus
                // 300_000.
                tokenExpiresAt = System.currentTimeMillis() + (expiresIn * 1000);
            }
            exchanging = false;
            pendingGeneration = -1;
            pending = new ArrayList<>(waiters);
            waiters.clear();
        }
        // Waiters are called outside the lock, so a callback may call requestToken again without
        // blocking on the monitor. On failure each waiter gets a null token and the error text.
        for (TokenCallback waiter : pending) {
            waiter.onResult(token, error);
        }
    }
}
