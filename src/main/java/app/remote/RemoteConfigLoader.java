/*
 * Fetches a remote server configuration, keeps it in a static field and in shared preferences as
 * JSON, and answers individual settings from that cache with defaults. start() runs every queued
 * RemoteRequest with the shared fetchCallback. The first non-null success is cached and passed to
 * the caller's callback. Failures are counted, and once the count reaches the number of requests
 * the caller gets onFailure. Every getter goes through getCachedRemote, which restores the object
 * from preferences on first use. Some getters fall back to Firebase Remote Config or to separate
 * preference keys when nothing is cached.
 */
package app.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.HaloServerRemote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.servers.ServerManager;

import app.util.DateTimeUtils;
import app.util.GsonUtils;
import app.util.VpnAnalytics;

import app.context.AppContext;

import app.logging.Logger;

import app.prefs.SharedPrefs;

public class RemoteConfigLoader {
    public interface RemoteCallback {
        void onSuccess(HaloServerRemote remote);
        void onFailure();
    }

    /**
     * Shared by all loader instances and static getters; volatile so a value set by cacheRemote on
     * a callback thread is visible to getters on other threads.
     */
    public static volatile HaloServerRemote cachedRemote;

    /**
     * The constructor adds exactly one RemoteRequest, so the failure threshold in fetchCallback is
     * 1.
     */
    public List requests = new ArrayList<>();
    public AtomicInteger attemptCount = new AtomicInteger(0);
    public AtomicBoolean succeeded = new AtomicBoolean(false);
    public RemoteCallback callback;
    /**
     * Receives the result of every request; a null remote passed to onSuccess neither caches nor
     * counts as a failure, so the caller's callback gets no call for it.
     */
    public RemoteCallback fetchCallback = new RemoteCallback() {
        @Override
        public void onSuccess(HaloServerRemote remote) {
            // Keeps only the first success; later successes from other requests are dropped.
            if (succeeded.get()) return;
            if (remote != null) {
                cacheRemote(remote);
                VpnAnalytics.logRequestAllRemoteSuccess(AppContext.current());
                Logger.log(ServerManager.class.getSimpleName(), "远程数据通过cf代理成功：" + GsonUtils.toJson(remote));
                succeeded.set(true);
                if (callback != null) {
                    callback.onSuccess(remote);
                }
            }
        }

        @Override
        public void onFailure() {
            attemptCount.incrementAndGet();
            // With the single request from the constructor, requests.size() is 1, so the first
            // failure makes attemptCount 1 >= 1 and reports onFailure at once.
            if (attemptCount.get() >= requests.size()) {
                Logger.log(ServerManager.class.getSimpleName(), "所有remote请求失败");
                VpnAnalytics.logApiDnsRequestFail();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    };

    public RemoteConfigLoader(Context context, RemoteCallback callback) {
        this.callback = callback;
        RemoteRequest remoteRequest = new RemoteRequest(context);
        this.requests.add(remoteRequest);
        this.attemptCount.set(0);
    }

    /**
     * succeeded is never reset, so after one success a second start() on the same loader delivers
     * no success to the callback; prefetchRemote builds a new loader for each run.
     */
    public void start() {
        VpnAnalytics.logRequestAllRemote(AppContext.current());
        Iterator iterator = this.requests.iterator();
        while (iterator.hasNext()) {
            ((RemoteRequest) iterator.next()).fetch(this.fetchCallback);
        }
    }

    public static String ensureScheme(String domain) {
        if (domain.contains("http")) {
            return domain;
        } else {
            return "https://" + domain;
        }
    }

    /**
     * Checks memory first, then the stored JSON. An empty or missing value returns null without
     * caching, so later calls read preferences again. A parse error is logged and also yields
     * null.
     */
    public static HaloServerRemote getCachedRemote() {
        if (cachedRemote != null) {
            return cachedRemote;
        }
        SharedPrefs prefs = new SharedPrefs(SwanApplication.getInstance());
        String json = prefs.getString("halo_server_remote_json", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            HaloServerRemote remote = (HaloServerRemote) GsonUtils.fromJson(json, HaloServerRemote.class);
            if (remote != null) {
                // Normalizes the map before publishing to the static field so readers never see a
                // null domainToIp.
                initDomainMap(remote);
                cachedRemote = remote;
            }
            return remote;
        } catch (Exception e) {
            Logger.log(RemoteConfigLoader.class.getSimpleName(), "getCachedRemote parse error" + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces only a null map with an empty one; an existing map and its entries are kept.
     */
    public static void initDomainMap(HaloServerRemote remote) {
        if (remote.domainToIp == null) {
            remote.domainToIp = new HashMap<>();
        }
    }

    /**
     * These getters return the cached field. With no cache they return "" for some values, null
     * for others and 0 for ints, and callers must handle each as given.
     */
    public static String getAdmobInterstitial() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null && remote.admobInterstitial != null) return remote.admobInterstitial;
        return "";
    }

    public static String getBProxyC2() {
        HaloServerRemote remote = getCachedRemote();
        return remote != null ? remote.bProxyC2 : null;
    }

    public static int getCType() {
        HaloServerRemote remote = getCachedRemote();
        return remote != null ? remote.cType : 0;
    }

    public static String getDServer2() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null && remote.dServer2 != null) return remote.dServer2;
        return "";
    }

    public static String getFallbackDomain() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null) {
            return remote.serverDomain != null ? remote.serverDomain : "";
        }
        // Stored as "domain#timestamp"; valid for 1 hour in test mode, otherwise 168 hours
        SharedPrefs prefs = new SharedPrefs(SwanApplication.getInstance());
        String domainPeriod = prefs.getString("domain_period", "");
        if (!TextUtils.isEmpty(domainPeriod)) {
            String[] split = domainPeriod.split("#");
            // A domain containing '#' splits into more than two parts and falls through to "".
            if (split.length == 2) {
                Calendar calendar = Calendar.getInstance();
                try {
                    calendar.setTimeInMillis(Long.parseLong(split[1]));
                } catch (NumberFormatException e) {
                    return "";
                }
                // Example: a timestamp stored 100 hours ago gives 100 <= 168 and returns the
                // domain in normal mode. In test mode the same value exceeds 1 and returns "".
                int hoursBetween = DateTimeUtils.hoursBetween(calendar.getTime(), Calendar.getInstance().getTime());
                if (SwanApplication.getInstance().isTestMode()) {
                    if (hoursBetween <= 1) return split[0];
                } else {
                    if (hoursBetween <= 168) return split[0];
                }
            }
        }
        return "";
    }

    /**
     * Splits on commas and drops empty pieces: "a,,b," gives [a, b]. Surrounding spaces are kept,
     * and a null argument throws.
     */
    public static List splitList(String str) {
        List list = new ArrayList<>();
        for (String s : str.split(",")) {
            if (!TextUtils.isEmpty(s)) {
                list.add(s);
            }
        }
        return list;
    }

    public static int getDp() {
        HaloServerRemote remote = getCachedRemote();
        return remote != null ? remote.dp : 0;
    }

    public static String getNCountry() {
        HaloServerRemote remote = getCachedRemote();
        return remote != null ? remote.nCountry : null;
    }

    public static String getNormalSort() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null && remote.normalSort != null) return remote.normalSort;
        // Used only when no cached value exists; an empty Remote Config string falls back to the
        // literal default below.
        String val = FirebaseRemoteConfig.getInstance().getString("normal_sort");
        return TextUtils.isEmpty(val) ? "h,i" : val;
    }

    public static String getPreServer2() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null && remote.preServer2 != null) return remote.preServer2;
        return "";
    }

    public static String getRestrictedSort() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null && remote.restrictedSort != null) return remote.restrictedSort;
        String val = FirebaseRemoteConfig.getInstance().getString("restricted_sort");
        return TextUtils.isEmpty(val) ? "t" : val;
    }

    public static String getTCountry() {
        HaloServerRemote remote = getCachedRemote();
        return remote != null ? remote.tCountry : null;
    }

    public static String getVlCountry() {
        HaloServerRemote remote = getCachedRemote();
        // When a remote is cached, its field wins even when null (giving ""), and the preference
        // key is read only when no remote exists at all.
        if (remote != null) {
            return remote.vlCountry != null ? remote.vlCountry : "";
        }
        SharedPrefs prefs = new SharedPrefs(SwanApplication.getInstance());
        return prefs.getString("vl_country", "");
    }

    public static String getVDns() {
        HaloServerRemote remote = getCachedRemote();
        if (remote != null) {
            return remote.vDns != null ? remote.vDns : "";
        }
        SharedPrefs prefs = new SharedPrefs(SwanApplication.getInstance());
        return prefs.getString("vps_dns", "");
    }

    /**
     * The domain map is normalized before serializing, so the stored JSON and the in-memory object
     * match. The static field is set last, after the preferences write.
     */
    public static void cacheRemote(HaloServerRemote remote) {
        if (remote == null) return;
        initDomainMap(remote);
        String json = GsonUtils.toJson(remote);
        SharedPrefs prefs = new SharedPrefs(SwanApplication.getInstance());
        prefs.putString("halo_server_remote_json", json);
        cachedRemote = remote;
    }

    /**
     * Runs a one-off fetch whose callbacks only log; the result reaches callers through
     * cacheRemote inside fetchCallback.
     */
    public static void prefetchRemote() {
        RemoteConfigLoader loader = new RemoteConfigLoader(SwanApplication.getAppContext(), new RemoteCallback() {
            @Override
            public void onSuccess(HaloServerRemote remote) {
                Logger.log(SwanApplication.class.getSimpleName(), "cf方式加载ddns数据成功");
            }

            @Override
            public void onFailure() {
                Logger.log(SwanApplication.class.getSimpleName(), "cf方式加载ddns数据失败");
            }
        });
        loader.start();
    }
}
