package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.ui.model.HaloServerRemote;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import account.TestAccounts;
import app.network.HostSetting;
import app.prefs.SharedPrefs;
import app.servers.AdConfig;
import app.servers.ServerManager;
import app.servers.SessionState;
import app.util.GsonUtils;
import server.AccountBackend;
import server.StandInServer;

/** The remote server config: fetched at start from the stand-in server, cached, read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLoaderTest {
    private StandInServer server;

    @Before
    public void setUp() {
        // A new process: no copy in memory from an earlier test's start.
        RemoteConfigLoader.cachedRemote = null;
        com.fenrivel.halovpnpro.ui.AboutActivityTest.forgetScreens();
    }

    @After
    public void tearDown() {
        RemoteConfigLoader.cachedRemote = null;
        AdConfig.instance = null;
        SessionState.instance = null;
        TestAccounts.reset();
        if (server != null) {
            server.stop();
        }
        com.fenrivel.halovpnpro.ui.AboutActivityTest.forgetScreens();
    }

    @Test
    public void fetchedAtStartCachedAndReadBackAfterRestart() throws Exception {
        server = StandInServer.start();
        // The fetch of the app's own start may have gone out before the server was up: run it again.
        RemoteConfigLoader.prefetchRemote();
        AppHost.launch(30_000);
        for (int i = 0; i < 50 && RemoteConfigLoader.cachedRemote == null; i++) {
            AppHost.run(100);
        }
        HaloServerRemote fetched = RemoteConfigLoader.cachedRemote;
        assertNotNull("no remote config fetched", fetched);
        // A restart: the memory copy is gone, the prefs copy stays.
        RemoteConfigLoader.cachedRemote = null;
        assertEquals(GsonUtils.toJson(fetched), GsonUtils.toJson(RemoteConfigLoader.getCachedRemote()));
        assertEquals(fetched.normalSort == null ? "h,i" : fetched.normalSort, RemoteConfigLoader.getNormalSort());
        assertEquals(fetched.vlCountry == null ? "" : fetched.vlCountry, RemoteConfigLoader.getVlCountry());
    }

    /**
     * Job: the start after a fetch whose config names the user's country (any case) as banned for
     * proxies and as restricted takes those branches; a key it lacks keeps its default.
     */
    @Test
    public void startWithConfigNamingTheCountryTakesItsBranches() throws Exception {
        server = StandInServer.start();
        String country = ServerManager.getInstance().resolveCountryCode();
        AccountBackend.setRemoteConfig(new JSONObject().put("bProxyC2", "zz," + country.toLowerCase(Locale.US))
                .put("vlCountry", country).put("tCountry", "ZZ"));
        RemoteConfigLoader.prefetchRemote();
        for (int i = 0; i < 50 && RemoteConfigLoader.cachedRemote == null; i++) {
            AppHost.run(100);
        }
        // The next process: the copies in memory are gone, the prefs copy stays; its start loads it.
        RemoteConfigLoader.cachedRemote = null;
        AdConfig.instance = null;
        SessionState.instance = null;
        ServerManager.getInstance().load(RuntimeEnvironment.getApplication());
        SessionState.getInstance().refresh();
        AppHost.launch(30_000);
        assertTrue(ServerManager.getInstance().isExcluded());
        assertTrue(ServerManager.getInstance().isRestricted());
        assertFalse(ServerManager.getInstance().isTargetCountry());
        assertFalse(ServerManager.getInstance().isListed());
    }

    @Test
    public void failedFetchReportsOnceAndGettersFallBack() throws Exception {
        server = StandInServer.start();
        String gone = server.url();
        server.stop();
        server = null;
        System.setProperty(HostSetting.PROPERTY, gone);
        try {
            AtomicInteger failures = new AtomicInteger();
            new RemoteConfigLoader(RuntimeEnvironment.getApplication(), new RemoteConfigLoader.RemoteCallback() {
                @Override
                public void onSuccess(HaloServerRemote remote) {
                }

                @Override
                public void onFailure() {
                    failures.incrementAndGet();
                }
            }).start();
            for (int i = 0; i < 50 && failures.get() == 0; i++) {
                AppHost.run(100);
            }
            assertEquals(1, failures.get());
        } finally {
            System.clearProperty(HostSetting.PROPERTY);
        }
        assertNull(RemoteConfigLoader.getCachedRemote());
        // Nothing cached: the sorts come from Firebase's defaults, the country from prefs.
        assertEquals("h,i", RemoteConfigLoader.getNormalSort());
        assertEquals("t", RemoteConfigLoader.getRestrictedSort());
        new SharedPrefs(RuntimeEnvironment.getApplication()).putString("vl_country", "IR,RU");
        assertEquals("IR,RU", RemoteConfigLoader.getVlCountry());
    }
}
