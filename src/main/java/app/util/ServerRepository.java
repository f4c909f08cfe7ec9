/*
 * Stores and loads server lists and per-server connection records through the AppDatabase
 * singleton. Server lists come either from the cache table, keyed by CACHE_KEY and checked for
 * age, or from bundled asset files combined with the country-specific fix cache JSON from
 * AdConfig. The fetch methods load on the RxJava IO scheduler and call back on the Android main
 * thread, passing null on error. The save methods replace existing rows on the IO scheduler and
 * return at once, without reporting the outcome.
 */
package app.util;

import android.text.TextUtils;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.db.AppDatabase;
import com.fenrivel.halovpnpro.db.model.CacheBean;
import com.fenrivel.halovpnpro.db.model.ServerRecordBean;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;
import com.fenrivel.halovpnpro.ui.model.FirebaseShortServerResult;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerShort;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import app.servers.AdConfig;
import app.servers.ServerManager;

public abstract class ServerRepository {
    /**
     * cacheType under which the server list is written and read. It is public and not final, so
     * changing it redirects both reads and writes.
     */
    public static String CACHE_KEY = "server";

    /**
     * Queries getBestRecords for twice localLimit rows, e.g. localLimit 5 asks for 10. Runs
     * synchronously on the caller's thread.
     */
    public static List<ServerRecordBean> getOldestRecords(int localLimit) {
        List<ServerRecordBean> result = new ArrayList<>();
        result = AppDatabase.getInstance(SwanApplication.getAppContext()).serverRecordDao()
                .getBestRecords(localLimit * 2);
        return result;
    }

    /**
     * Same as above but through getWorstRecords, also for twice localLimit rows on the caller's
     * thread.
     */
    public static List<ServerRecordBean> getRecentRecords(int localLimit) {
        List<ServerRecordBean> result = new ArrayList<>();
        result = AppDatabase.getInstance(SwanApplication.getAppContext()).serverRecordDao().getWorstRecords(localLimit * 2);
        return result;
    }

    public interface ServerCallback {
        void onResult(FirebaseServerResult result);
    }

    public static void fetchServers(ServerCallback callback) {
        Observable.fromCallable(() -> {
            return loadFirebaseServers();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (callback != null) {
                        callback.onResult(res);
                    }
                }, err -> {
                    // Loading errors are logged and reported as a null result, so callbacks must
                    // handle null.
                    Logger.log(err.toString());
                    if (callback != null) {
                        callback.onResult(null);
                    }
                });
    }

    public static void fetchCachedServers(long validTime, ServerCallback callback) {
        Observable.fromCallable(() -> {
            return loadCachedServers(validTime);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (callback != null) {
                        callback.onResult(res);
                    }
                }, err -> {
                    Logger.log(err.toString());
                    if (callback != null) {
                        callback.onResult(null);
                    }
                });
    }
    public static void fetchCachedServersDefault(ServerCallback callback) {
        // 604800000 ms is 7 days (7 × 24 × 60 × 60 × 1000).
        fetchCachedServers(604800000L, callback);
    }
    public static FirebaseServerResult loadFirebaseServers() {
        FirebaseShortServerResult shortResult;
        FirebaseServerResult result = new FirebaseServerResult();
        String fixCache;
        String countryCode = ServerManager.getInstance().resolveCountryCode();
        // Countries in the VL cache list use the VL variant of the fix cache JSON.
        if (AdConfig.getInstance().getVlCacheCountries().contains(countryCode)) {
            fixCache = AdConfig.getInstance().getFixCacheVl();
        } else {
            fixCache = AdConfig.getInstance().getFixCache();
        }
        shortResult = new FirebaseShortServerResult();
        // With no fix cache JSON, an empty result object is kept and only the asset data below
        // fills it.
        if (!TextUtils.isEmpty(fixCache)) {
            shortResult = (FirebaseShortServerResult) GsonUtils.fromJson(fixCache, FirebaseShortServerResult.class);
        }
        // Key and server list always come from the bundled assets and overwrite any parsed from
        // the fix cache; only updateTime is carried over from it.
        CacheBean cacheBean = buildCacheFromFiles();
        shortResult.clientKey = cacheBean.cacheKey;
        shortResult.shortHaloServer = GsonUtils.fromJsonList(cacheBean.cacheData, HaloServerShort.class);
        result.clientKey = shortResult.clientKey;
        result.updateTime = shortResult.updateTime;
        // When no server list was parsed, haloServers stays unset on the result.
        if (shortResult.shortHaloServer != null) {
            List<HaloServer> haloServers = new ArrayList<>();
            for (HaloServerShort shortBean : shortResult.shortHaloServer) {
                HaloServer bean = shortBean.parseServer();
                bean.openFixCache = 2;
                haloServers.add(bean);
            }
            result.haloServers = haloServers;
        }
        return result;
    }

    public static void saveServerRecord(String serverIp, long successTime, long failTime) {
        Single.just(0)
                .doOnSuccess(integer -> {
                    try {
                        // Deleting before inserting keeps a single row per IP written by this
                        // method; failures are only logged.
                        AppDatabase.getInstance(SwanApplication.getAppContext()).serverRecordDao()
                                .deleteByServerIp(serverIp);
                        ServerRecordBean serverRecordBean = new ServerRecordBean();
                        serverRecordBean.serverIp = serverIp;
                        serverRecordBean.successTime = successTime;
                        serverRecordBean.failTime = failTime;
                        AppDatabase.getInstance(SwanApplication.getAppContext()).serverRecordDao()
                                .insert(serverRecordBean);
                    } catch (Exception e) {
                       Logger.log(e.toString());
                    }
                }).subscribeOn(Schedulers.io()).subscribe();
    }

    public static List<ServerRecordBean> queryServerRecords(List<String> serverList) {
        try {
            List<ServerRecordBean> list = new ArrayList<>();
            // Empty or null input returns an empty list without a query; a query failure returns
            // null instead.
            if (serverList == null || serverList.size() == 0) {
                return list;
            }
            return AppDatabase.getInstance(SwanApplication.getAppContext()).serverRecordDao().getByServerIps(serverList);
        } catch (Exception e) {
           Logger.log(e.toString());
        }
        return null;
    }

    public static FirebaseServerResult loadCachedServers(long maxAgeMs) {
        List<CacheBean> list = AppDatabase.getInstance(SwanApplication.getAppContext()).cacheDao().getByType(CACHE_KEY);
        // Only the first row returned for the type is checked. It counts as fresh when its age is
        // at most maxAgeMs, e.g. a row 8 days old with the 7-day default gives null.
        if (list != null && list.size() > 0 && System.currentTimeMillis() - list.get(0).timestamp <= maxAgeMs) {
            CacheBean cacheBean = list.get(0);
            // Rows with empty data also give null.
            if (cacheBean != null && !TextUtils.isEmpty(cacheBean.cacheData)) {
                FirebaseServerResult result = new FirebaseServerResult();
                result.clientKey = cacheBean.cacheKey;
                result.haloServers = GsonUtils.fromJsonList(cacheBean.cacheData, HaloServer.class);
                return result;
            }
        }
        return null;
    }

    public static CacheBean buildCacheFromFiles() {
        String fixServer = AssetUtils.readAssetText(SwanApplication.getAppContext(), "vl_cache.json");
        String fixKey = AssetUtils.readAssetText(SwanApplication.getAppContext(), "key_cache.json");
        CacheBean cacheBean = new CacheBean();
        cacheBean.cacheData = fixServer;
        cacheBean.cacheKey = fixKey;
        // Backdated by 30 days (2,592,000,000 ms), which is older than the 7-day default freshness
        // window.
        cacheBean.timestamp = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L;
        cacheBean.cacheType = CACHE_KEY;
        return cacheBean;
    }


    public static void saveServerCache(String type, String modelId, String serversJson) {
        Single.just(serversJson)
                .doOnSuccess(servers -> {
                    try {
                        // Clears every row of this type first, so this method leaves one entry per
                        // type.
                        AppDatabase.getInstance(SwanApplication.getAppContext()).cacheDao().deleteByType(type);
                        CacheBean cacheBean = new CacheBean();
                        cacheBean.cacheType = type;
                        cacheBean.cacheData = servers;
                        cacheBean.cacheKey = modelId;
                        cacheBean.timestamp = System.currentTimeMillis();
                        AppDatabase.getInstance(SwanApplication.getAppContext()).cacheDao().insert(cacheBean);
                    } catch (Exception e) {
                       Logger.log(e.toString());
                    }
                }).subscribeOn(Schedulers.io()).subscribe();
    }

    public static void saveServerCacheList(String type, String modelId, List<HaloServer> haloServers) {
        // Serialized with GsonUtils into the JSON form that loadCachedServers parses back into
        // HaloServer objects.
        saveServerCache(type, modelId, GsonUtils.toJson(haloServers));
    }


}
