package account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;
import com.fenrivel.halovpnpro.pay.link.PurchaseLinker;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.network.HostSetting;
import app.servers.ServerManager;
import server.AccountBackend;

/**
 * Test helper: signs the app in through its own sign-in flow against the stand-in server, and
 * makes the user paid through the billing stand-in and the app's own purchase handling. The
 * stand-in server (server.StandInServer) must be running.
 */
public final class TestAccounts {

    /** The request code the helper's sign-in uses. */
    public static final int REQUEST_SIGN_IN = 0x5151;

    private TestAccounts() {
    }

    /**
     * Signs the app in as this email: UserAuth.login opens the sign-in page (the AppAuth
     * stand-in's request intent), the test fills the page at the stand-in server as the browser
     * would, hands the redirect to UserAuth.handleAuthResponse, and waits for the token exchange
     * and the userinfo (entitlements) that follows it.
     */
    public static void signIn(Activity activity, String email) {
        UserAuth auth = UserAuth.getInstance();
        auth.login(activity, REQUEST_SIGN_IN);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || started.intent.getData() == null) {
            throw new AssertionError("login opened no sign-in page");
        }
        // The page is the browser's, not a screen of the app: take it off the started list too.
        Intent peek = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (peek != null && peek.filterEquals(started.intent)) {
            shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        Intent data = answerSignInPage(started.intent, email);
        String[] failure = new String[1];
        auth.handleAuthResponse(data, new UserAuth.AuthCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String message) {
                failure[0] = message;
            }

            @Override
            public void onCancel() {
                failure[0] = "cancelled";
            }
        });
        await(() -> failure[0] != null || (auth.isLoggedIn() && auth.entitlements != null), 10_000, "sign-in");
        if (failure[0] != null) {
            throw new AssertionError("sign-in failed: " + failure[0]);
        }
    }

    /**
     * Fills the sign-in page the intent opens with the email, as the person in the browser does,
     * and returns the result intent of the redirect the page answers with.
     */
    public static Intent answerSignInPage(Intent pageIntent, String email) {
        try {
            AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(
                    pageIntent.getStringExtra(AuthorizationService.KEY_AUTH_REQUEST));
            URL url = HostSetting.rewrite(new URL(pageIntent.getData().toString()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("email=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != 302) {
                throw new AssertionError("sign-in page answered " + conn.getResponseCode());
            }
            Uri redirect = Uri.parse(conn.getHeaderField("Location"));
            conn.disconnect();
            if (!TextUtils.equals(request.state, redirect.getQueryParameter("state"))) {
                throw new AssertionError("state mismatch in " + redirect);
            }
            return new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes a purchase of the monthly plan as Play records one the user has just bought (the
     * billing stand-in's test call, with the account ids the app sets), then lets the app's own
     * purchase handling take it: BillingClientLifecycle queries it, acknowledges it, makes the
     * user VIP and links it (to the signed-in account, if any) at the stand-in server. Returns once
     * ServerManager.isVip() and, when signed in, UserAuth.hasPaidPlan() are true, and the backend
     * has the link.
     */
    public static void buyPlan(Activity activity) {
        Purchase purchase = purchase("one_month_v2", false);
        BillingClient.addTestPurchase(purchase);
        BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance(activity.getApplication());
        if (lifecycle.getBillingClient() != null && lifecycle.getBillingClient().isReady()) {
            lifecycle.queryPurchases();
        } else {
            lifecycle.startConnect();
        }
        UserAuth auth = UserAuth.getInstance();
        await(() -> ServerManager.getInstance().isVip() && (!auth.isLoggedIn() || auth.hasPaidPlan())
                && AccountBackend.links().containsKey(purchase.getPurchaseToken()), 15_000, "purchase");
    }

    /** A subscription purchase as Play records it, carrying the account ids the app sets at launch. */
    public static Purchase purchase(String productId, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("quantity", 1)
                    .put("acknowledged", acknowledged)
                    .put("autoRenewing", true);
            String key = ServerManager.getInstance().getServerKey();
            String sub = UserAuth.getInstance().getSubject();
            if (!TextUtils.isEmpty(key)) {
                json.put("obfuscatedAccountId", key);
                json.put("obfuscatedProfileId", !TextUtils.isEmpty(sub) ? sub : "device:" + key);
            }
            return new Purchase(json.toString(), "");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and gives background threads time) until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes screens a test opened: finished, and off the process-wide EventBus, so that events of
     * a later test do not reach them.
     */
    public static void close(Iterable<? extends Activity> screens) {
        for (Activity screen : screens) {
            screen.finish();
            if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(screen)) {
                org.greenrobot.eventbus.EventBus.getDefault().unregister(screen);
            }
        }
    }

    /** Puts the account and billing singletons back to a fresh start (for a test's @After). */
    public static void reset() {
        forgetScreens();
        BillingClient.resetTestState();
        PurchaseLinker.getInstance().clearUserScopedState();
        DeviceSubscriptionManager.getInstance().invalidate();
        BillingClientLifecycle.instance = null;
        app.billing.VipResidualGuard.checkStarted.set(false);
        UserAuth.instance = null;
        ServerManager.getInstance().key = "";
    }

    /**
     * Takes the screens earlier tests left open off the process-wide EventBus (for a @Before too):
     * never paused or destroyed, they would still answer this test's events (a link conflict, a
     * paid-state change) and start work of their own (a dialog, a device-subscriptions fetch).
     */
    public static void forgetScreens() {
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        try {
            java.lang.reflect.Field field = bus.getClass().getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) field.get(bus)).keySet())) {
                if (subscriber instanceof Activity) {
                    bus.unregister(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
