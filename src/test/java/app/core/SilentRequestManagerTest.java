package app.core;

import static app.servers.ServerListHost.awaitStartLoad;
import static app.servers.ServerListHost.offMain;
import static app.servers.ServerListHost.waitFor;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.servers.ServerListHost;
import app.servers.ServerManager;
import app.util.ServerRepository;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.db.AppDatabase;
import com.fenrivel.halovpnpro.db.model.CacheBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The silent refresh: a new list is requested in the background when the cached one is old. */
@RunWith(RobolectricTestRunner.class)
public class SilentRequestManagerTest {
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeClass
    public static void pointHosts() {
        ServerListHost.pointHostsHere();
    }

    @AfterClass
    public static void clearHosts() {
        ServerListHost.clearHosts();
    }

    @After
    public void reset() {
        ServerListHost.reset();
    }

    /** Waits for the start's cached list and restamps it as saved the given days ago. */
    private static void cacheSavedDaysAgo(int days) {
        awaitStartLoad();
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.loadCachedServers(DAY)) != null, 5_000));
        offMain(() -> {
            AppDatabase db = AppDatabase.getInstance(SwanApplication.getAppContext());
            CacheBean row = db.cacheDao().getByType(ServerRepository.CACHE_KEY).get(0);
            db.cacheDao().deleteByType(ServerRepository.CACHE_KEY);
            row.timestamp = System.currentTimeMillis() - days * DAY;
            db.cacheDao().insert(row);
            return null;
        });
    }

    /**
     * Runs the refresh as the start does, with ten seconds passing for its first, delayed request
     * (any retry the start left is dropped first, as a finished start does).
     */
    private static void refreshAndWaitTenSeconds() {
        ServerManager.getInstance().stopProbing();
        ServerManager.getInstance().refreshServersFromAPI();
        waitFor(() -> false, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Job: a cache older than five days brings a fresh list, loaded and cached again. */
    @Test
    public void oldCacheIsRefreshedSilently() {
        cacheSavedDaysAgo(6);
        List<?> before = ServerManager.getInstance().items;
        refreshAndWaitTenSeconds();
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.loadCachedServers(DAY)) != null, 5_000));
        assertNotSame(before, ServerManager.getInstance().items);
    }

    /** Rule: a cache younger than five days is kept, with no request. */
    @Test
    public void recentCacheIsKept() {
        cacheSavedDaysAgo(4);
        List<?> before = ServerManager.getInstance().items;
        refreshAndWaitTenSeconds();
        waitFor(() -> false, 500);
        assertSame(before, ServerManager.getInstance().items);
    }
}
