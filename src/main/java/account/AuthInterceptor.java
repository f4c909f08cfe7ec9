package account;

import com.fenrivel.halovpnpro.SwanApplication;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that attaches the user's access token to every outgoing
 * request, with 401 detection and refresh.
 *
 * <h3>Flow on every request</h3>
 * <ol>
 *   <li>If not logged in → pass through (no auth).</li>
 *   <li>Get the current token.</li>
 *   <li>Proceed with {@code Authorization: Bearer <token>} header.</li>
 *   <li>If response is 401 → acquire refresh lock:
 *       <ul>
 *         <li>If another thread already refreshed the token, use the new one.</li>
 *         <li>Otherwise force a refresh and retry once with the fresh token.</li>
 *       </ul>
 *       If the refresh or the retry fails, the session is reported as kicked and the
 *       request is sent without auth.</li>
 * </ol>
 *
 * <p>A single {@link Semaphore} prevents multiple threads from all refreshing
 * concurrently — only one refreshes, the rest wait and then reuse the result.</p>
 */
public class AuthInterceptor implements Interceptor {

    /** Timeout for each token source call (35 s). */
    private static final long TOKEN_TIMEOUT_SEC = 35;

    /** Allow one thread to run a full refresh attempt; concurrent 401s reuse its outcome. */
    public static final Semaphore refreshLock = new Semaphore(1);

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        final UserAuth auth = UserAuth.getInstance();

        // Not logged in — pass through without auth header
        if (!auth.isLoggedIn()) {
            return chain.proceed(originalRequest);
        }

        // Get the current token; a forced refresh is only tried after a 401.
        String token = fetchStoredToken(auth);
        if (token == null) {
            // Token fetch failed/timed out — proceed without auth header.
            return chain.proceed(originalRequest);
        }

        // Proceed with current token
        Response response = chain.proceed(withAuthorization(originalRequest, token));

        // 401: retry once with a refreshed token, otherwise report the session as kicked.
        if (response.code() == 401) {
            response.close();

            String refreshedToken = refreshTokenIfStale(auth, token);
            if (refreshedToken == null) {
                // Refresh failed or timed out.
                auth.notifySessionKickedByHttp401();
                return chain.proceed(originalRequest);
            }

            Response retry = chain.proceed(withAuthorization(originalRequest, refreshedToken));
            if (retry.code() == 401) {
                retry.close();
                auth.notifySessionKickedByHttp401();
                return chain.proceed(originalRequest);
            }
            return retry;
        }

        return response;
    }

    public static Request withAuthorization(Request request, String token) {
        return request.newBuilder()
                .header("Authorization", "Bearer " + token)
                .build();
    }

    /**
     * Under the refresh lock, returns the stored token if another thread already
     * replaced the stale one, otherwise forces a refresh.
     * Called on OkHttp's background thread.
     */
    public static String refreshTokenIfStale(UserAuth auth, String staleToken) {
        try {
            refreshLock.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            String stored = auth.getAccessToken();
            if (stored != null && !stored.equals(staleToken)) {
                return stored;
            }

            return fetchFreshToken(auth);
        } finally {
            refreshLock.release();
        }
    }

    /** Forces a token refresh and waits up to {@link #TOKEN_TIMEOUT_SEC} for the result. */
    public static String fetchFreshToken(UserAuth auth) {
        AtomicReference<String> tokenRef = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        auth.forceRefreshToken(SwanApplication.getAppContext(), 1, token -> {
            tokenRef.set(token);
            latch.countDown();
        });
        try {
            latch.await(TOKEN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return tokenRef.get();
    }

    /** Gets the current access token, waiting up to {@link #TOKEN_TIMEOUT_SEC}. */
    public static String fetchStoredToken(UserAuth auth) {
        AtomicReference<String> tokenRef = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        auth.getAccessToken(SwanApplication.getAppContext(), token -> {
            tokenRef.set(token);
            latch.countDown();
        });
        try {
            latch.await(TOKEN_TIMEOUT_SEC, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return tokenRef.get();
    }
}
