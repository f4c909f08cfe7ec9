/*
 * Tests the bundled server list after the app's own start has loaded it, with the placeholder
 * hosts pointed at loopback for the whole class. Each test first calls awaitStartLoad. It idles
 * the main looper until there are six items, the "smart" group is filled, every ping result is set
 * and the ping pool is idle, and then it settles. Room calls go through offMain, a fresh
 * single-thread executor whose result is awaited. After each test, reset waits out ping work,
 * closes and drops the database and clears the ServerManager singleton, so the next test's start
 * loads from scratch. The tests cover decrypted fields, the cached copy read back through connect,
 * the seven-day limit, and the per-server connection records.
 */
package app.util;

import static app.servers.ServerListHost.awaitStartLoad;
import static app.servers.ServerListHost.byName;
import static app.servers.ServerListHost.offMain;
import static app.servers.ServerListHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.servers.ServerListHost;
import app.servers.ServerManager;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.db.AppDatabase;
import com.fenrivel.halovpnpro.db.model.CacheBean;
import com.fenrivel.halovpnpro.db.model.ServerRecordBean;
import com.fenrivel.halovpnpro.ui.model.FirebaseServerResult;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bundled server list: loading, decrypting, the Room cache, and the connection records. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepositoryTest {
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms; the 7L makes the product a long, like the timestamps
     * it is compared with.
     */
    private static final long SEVEN_DAYS = 7L * 24 * 3600 * 1000;

    @BeforeClass
    public static void pointHosts() {
        // A system property, set once for the class and cleared in clearHosts, so every test's
        // start resolves the *.example hosts to this machine.
        ServerListHost.pointHostsHere();
    }

    @AfterClass
    public static void clearHosts() {
        ServerListHost.clearHosts();
    }

    @After
    public void reset() {
        // Runs after every test, even a failed one, so a leftover ping round or open database
        // cannot leak into the next test.
        ServerListHost.reset();
    }

    /** Job: the start loads the bundled list with its passwords decrypted; a later load reads it back from Room. */
    @Test
    public void listLoadsFromAssetsDecryptedAndComesBackFromCache() {
        List<HaloServer> servers = awaitStartLoad();
        HaloServer jp1 = byName(servers, "JP-1");
        assertEquals("free-jp1-pass", jp1.decryptPassword);
        assertEquals("free-jp1-xray", jp1.decryptPasswordXray);
        assertEquals("free-us1-ike", byName(servers, "US-1").decryptPasswordIk);
        assertEquals("a1b2c3d4", byName(servers, "DE-1").decryptShortId);
        assertEquals("vip-jp2-obfs", byName(servers, "JP-2").decryptPasswordObfs);

        // The start writes the cache asynchronously, so this polls until a read returns a list;
        // each poll runs on its own background thread.
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.loadCachedServers(SEVEN_DAYS)) != null, 5_000));
        ServerManager m = ServerManager.getInstance();
        List<HaloServer> loaded = new ArrayList<>();
        int[] source = {0};
        // The callback records listSource at the moment of delivery; the test expects 4 for this
        // load, made after the cache is known to be written.
        m.connect(true, true, new ServerManager.ServerCallback() {
            @Override
            public void onServersLoaded(List list) {
                source[0] = m.listSource;
                loaded.addAll(list);
            }

            @Override
            public void onError(String error) {
            }
        });
        assertTrue(waitFor(() -> !loaded.isEmpty(), 5_000));
        assertEquals(4, source[0]);
        assertEquals(6, loaded.size());
        // GB-1 is not checked in the start load; its password must also come back decrypted from
        // the cached copy.
        assertEquals("vip-gb1-pass", byName(loaded, "GB-1").decryptPassword);
    }

    /** Rule: a cached list older than seven days is not used. */
    @Test
    public void cacheOlderThanSevenDaysIsNotRead() {
        awaitStartLoad();
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.loadCachedServers(SEVEN_DAYS)) != null, 5_000));
        // Deleting, inserting and reading happen in one background call, so the read sees only the
        // aged row.
        FirebaseServerResult read = offMain(() -> {
            AppDatabase db = AppDatabase.getInstance(SwanApplication.getAppContext());
            db.cacheDao().deleteByType(ServerRepository.CACHE_KEY);
            CacheBean row = new CacheBean();
            row.cacheType = ServerRepository.CACHE_KEY;
            row.cacheKey = "k";
            row.cacheData = "[{\"serverIp\":\"old.vpn.example\"}]";
            // One minute past the limit, which keeps the check off the exact boundary.
            row.timestamp = System.currentTimeMillis() - SEVEN_DAYS - 60_000;
            db.cacheDao().insert(row);
            return ServerRepository.loadCachedServers(SEVEN_DAYS);
        });
        // An expired cache reads as null, not as an empty list.
        assertNull(read);
    }

    /** Rule: one record a server, the latest result replacing the former; equal results are neither best nor worst. */
    @Test
    public void recordsKeepTheLatestResultPerServer() {
        awaitStartLoad();
        // Saves are asynchronous, so each step polls for its result; the third argument is the one
        // read back as failTime.
        ServerRepository.saveServerRecord("a.vpn.example", 200, 0);
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.getOldestRecords(5)).size() == 1, 5_000));
        ServerRepository.saveServerRecord("a.vpn.example", 100, 300);
        ServerRepository.saveServerRecord("b.vpn.example", 50, 50);
        // After a's second save, (100, 300), a is the only row in the recent list; b's equal
        // values (50, 50) put it in neither list.
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.getRecentRecords(5)).size() == 1, 5_000));
        // Both servers have records, even though b shows up in neither the oldest nor the recent
        // list.
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.queryServerRecords(
                List.of("a.vpn.example", "b.vpn.example"))).size() == 2, 5_000));
        // An empty oldest list shows that a's first record, which appeared there, was replaced
        // rather than kept beside the new one.
        assertTrue(offMain(() -> ServerRepository.getOldestRecords(5)).isEmpty());
        ServerRecordBean worst = offMain(() -> ServerRepository.getRecentRecords(5)).get(0);
        assertEquals("a.vpn.example", worst.serverIp);
        assertEquals(300, worst.failTime);
    }
}
