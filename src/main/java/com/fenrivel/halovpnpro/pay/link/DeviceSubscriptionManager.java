package com.fenrivel.halovpnpro.pay.link;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import account.Subscription;
import account.UserAuth;

import app.logging.Logger;
import app.servers.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * The subscriptions the backend knows for this device, merged with the signed-in account's own
 * (fetchMySubscriptions), cached until invalidated.
 */
public class DeviceSubscriptionManager {

    private static final String TAG = "DeviceSubs";

    private static volatile DeviceSubscriptionManager instance;

    private volatile List<Subscription> subscriptions = new ArrayList<>();
    private volatile boolean fetched;
    private volatile boolean fetching;
    private final List<SubscriptionsCallback> waiters = new ArrayList<>();

    public static DeviceSubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (DeviceSubscriptionManager.class) {
                if (instance == null) {
                    instance = new DeviceSubscriptionManager();
                }
            }
        }
        return instance;
    }

    /** True once a fetch has succeeded since the last invalidate. */
    public boolean hasFetched() {
        return fetched;
    }

    /** The cached list; empty, never null, before a fetch. */
    public List<Subscription> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public List<Subscription> getAllSubscriptions() {
        return getSubscriptions();
    }

    /** Active subscriptions held by someone else (not owned by the signed-in user). */
    public List<Subscription> getActiveSubscriptions() {
        List<Subscription> active = new ArrayList<>();
        for (Subscription sub : subscriptions) {
            if (sub != null && sub.isActive() && !sub.isOwner) {
                active.add(sub);
            }
        }
        return active;
    }

    /** Drops the cache, so the next fetch asks the backend again. */
    public void invalidate() {
        fetched = false;
        subscriptions = new ArrayList<>();
    }

    /** Hands the callback the cached list, fetching it first when there is none. */
    public void fetch(SubscriptionsCallback callback) {
        if (fetched) {
            callback.onSubscriptions(getSubscriptions());
            return;
        }
        fetchSubscriptions(callback);
    }

    /** The callback receives the next fetch's result (once); a fetch starts if none has been made. */
    public void addWaiter(SubscriptionsCallback callback) {
        synchronized (waiters) {
            waiters.add(callback);
        }
        if (!fetched && !fetching) {
            fetchSubscriptions(null);
        }
    }

    /**
     * Asks the backend for this device's subscriptions (and the account's, when signed in). The
     * callback, which may be null, gets the merged list, or null on a network failure; it runs on a
     * network thread.
     */
    public void fetchSubscriptions(SubscriptionsCallback callback) {
        String serverKey = ServerManager.getInstance().getServerKey();
        if (TextUtils.isEmpty(serverKey)) {
            deliver(callback, null);
            return;
        }
        fetching = true;
        Request request = new Request.Builder()
                .url("https://api.example/api/v1/devices/" + serverKey + "/subscriptions")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .get()
                .build();
        FirebasePerfOkHttpClient.enqueue(HttpClientProvider.getClient().newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(TAG, "device-subs 网络失败: " + e.getMessage());
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                List<Subscription> deviceSubs = null;
                try (Response resp = response) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        JSONArray array = new JSONArray(resp.body().string());
                        deviceSubs = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            deviceSubs.add(Subscription.fromJson(array.getJSONObject(i)));
                        }
                    } else {
                        Logger.log(TAG, "device-subs code=" + resp.code());
                    }
                } catch (Exception e) {
                    Logger.log(TAG, "device-subs 解析失败: " + e.getMessage());
                }
                if (deviceSubs == null) {
                    deliver(callback, null);
                } else if (UserAuth.getInstance().isLoggedIn()) {
                    List<Subscription> fromDevice = deviceSubs;
                    UserAuth.getInstance().fetchMySubscriptions(mine ->
                            deliver(callback, mine == null ? null : merge(fromDevice, mine)));
                } else {
                    deliver(callback, deviceSubs);
                }
            }
        });
    }

    /** The account's subscriptions first, then the device's ones not already listed. */
    private static List<Subscription> merge(List<Subscription> deviceSubs, List<?> accountSubs) {
        List<Subscription> merged = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Object item : accountSubs) {
            Subscription sub = (Subscription) item;
            merged.add(sub);
            if (sub.subscriptionId != null) {
                ids.add(sub.subscriptionId);
            }
        }
        for (Subscription sub : deviceSubs) {
            if (sub.subscriptionId == null || !ids.contains(sub.subscriptionId)) {
                merged.add(sub);
            }
        }
        return merged;
    }

    /** Caches a successful result, then tells the callback and the waiters. */
    private void deliver(SubscriptionsCallback callback, List<Subscription> result) {
        fetching = false;
        if (result != null) {
            subscriptions = new ArrayList<>(result);
            fetched = true;
            Logger.log(TAG, "device-subs total=" + result.size());
        }
        List<SubscriptionsCallback> pending;
        synchronized (waiters) {
            pending = new ArrayList<>(waiters);
            waiters.clear();
        }
        if (callback != null) {
            callback.onSubscriptions(result);
        }
        for (SubscriptionsCallback waiter : pending) {
            waiter.onSubscriptions(result);
        }
    }

    /** Receives the subscriptions, or null on a network failure. */
    public interface SubscriptionsCallback {
        void onSubscriptions(List<Subscription> subscriptions);
    }
}
