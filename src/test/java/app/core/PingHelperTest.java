package app.core;

import static app.servers.ServerListHost.awaitStartLoad;
import static app.servers.ServerListHost.byName;
import static app.servers.ServerListHost.offMain;
import static app.servers.ServerListHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.servers.ServerListHost;
import app.servers.ServerManager;
import app.util.ServerRepository;

import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pinging and regrouping the list. The host setting points the servers' placeholder hosts at this
 * machine; a server answers when a socket listens on its port here.
 */
@RunWith(RobolectricTestRunner.class)
public class PingHelperTest {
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

    /** Pings the list as ServerManager.refreshTitles does and waits for the regroup. */
    private static void pingAndRegroup(List<HaloServer> servers) {
        AtomicBoolean done = new AtomicBoolean();
        PingHelper.pingServers(servers, false, new ServerManager.ServerCallback() {
            @Override
            public void onServersLoaded(List list) {
                done.set(true);
            }

            @Override
            public void onError(String error) {
            }
        });
        assertTrue(waitFor(done::get, 15_000));
    }

    /** Job: reachable servers get their delay and lead the smart group; unreachable ones fail; VIP stays out for unpaid users. */
    @Test
    public void pingOrdersAndGroupsServers() throws IOException {
        List<HaloServer> servers = awaitStartLoad();
        HaloServer jp1 = byName(servers, "JP-1");
        HaloServer de1 = byName(servers, "DE-1");
        // JP-1 answers on its own port here, so any ping round of the start's list finds it too.
        try (ServerSocket socket = new ServerSocket(jp1.serverPortTls, 50, InetAddress.getLoopbackAddress())) {
            pingAndRegroup(servers);
        }
        assertEquals(2, jp1.pingResult2);
        assertTrue(jp1.pingDelayTime > 0);
        assertEquals(1, de1.pingResult2);
        assertEquals(-1, de1.pingDelayTime);

        ServerManager m = ServerManager.getInstance();
        assertEquals("smart", m.cache.keySet().iterator().next());
        HaloServerTitle smart = m.cache.get("smart");
        assertEquals("JP-1", smart.usefulHaloServers.get(0).serverName);
        assertEquals(3, smart.usefulHaloServers.size());
        for (HaloServer s : smart.usefulHaloServers) {
            assertFalse(s.serverName, s.isVipServer());
        }
        for (HaloServer s : smart.haloServers) {
            assertEquals("free", s.serverType);
        }
        assertEquals(1, m.cache.get("free-Tokyo").pingSuccessCount);
        assertSame(smart, m.selectedTitle);
    }

    /** Job: connection records read back from Room put the best server first and mark the worst failed. */
    @Test
    public void recordsOrderTheSmartGroup() {
        List<HaloServer> servers = awaitStartLoad();
        HaloServer us1 = byName(servers, "US-1");
        HaloServer de1 = byName(servers, "DE-1");
        long now = System.currentTimeMillis();
        ServerRepository.saveServerRecord(us1.serverIp, now, 0);
        ServerRepository.saveServerRecord(de1.serverIp, 0, now);
        assertTrue(waitFor(() -> offMain(() -> ServerRepository.getOldestRecords(10).size()
                + ServerRepository.getRecentRecords(10).size()) == 2, 5_000));

        pingAndRegroup(servers);
        assertEquals(1, us1.connectRecord);
        assertEquals(-1, de1.connectRecord);
        assertEquals(-1, de1.pingResult2);
        List<HaloServer> useful = ServerManager.getInstance().cache.get("smart").usefulHaloServers;
        assertEquals("US-1", useful.get(0).serverName);
        assertEquals("DE-1", useful.get(useful.size() - 1).serverName);
    }

    /** Rule: a cache without a smart group regroups again and again without failing. */
    @Test
    public void regroupWithoutSmartGroupRepeats() {
        awaitStartLoad();
        ServerManager m = ServerManager.getInstance();
        LinkedHashMap<String, HaloServerTitle> cache = new LinkedHashMap<>(m.cache);
        cache.remove("smart");
        int groups = cache.size();
        m.cache = cache;
        PingHelper.regroupServers(false);
        PingHelper.regroupServers(false);
        assertFalse(m.cache.containsKey("smart"));
        assertEquals(groups, m.cache.size());
    }
}
