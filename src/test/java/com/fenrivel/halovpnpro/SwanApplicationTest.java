package com.fenrivel.halovpnpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.event.ServerListEvent;
import app.network.HostSetting;
import app.servers.ServerManager;
import okhttp3.Request;
import okhttp3.Response;
import server.StandInServer;

/** The application's start as Android runs it: the Application from the manifest, then its background fetch. */
@RunWith(RobolectricTestRunner.class)
public class SwanApplicationTest {
    private final Listener listener = new Listener();

    /** Counts the ServerListEvents posted. */
    public static class Listener {
        public final AtomicInteger lists = new AtomicInteger();

        @Subscribe
        public void onList(ServerListEvent event) {
            lists.incrementAndGet();
        }
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.run(100);
        }
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
        ServerManager.instance = null;
    }

    /** Job: the startup fetch loads the servers and posts ServerListEvent; the shared client reaches the backend. */
    @Test
    public void startFetchesServersAndClientReachesBackend() throws Exception {
        SwanApplication app = (SwanApplication) RuntimeEnvironment.getApplication();
        // The fetch started by the app's own start ends first; then the test listens to a fetch of its own.
        await(() -> ServerManager.getInstance().screenStep >= 2);
        AppHost.run(200);
        EventBus.getDefault().register(listener);
        app.startAsyncInit();
        await(() -> listener.lists.get() > 0);
        assertEquals(1, listener.lists.get());
        assertEquals(2, ServerManager.getInstance().screenStep);
        assertFalse(ServerManager.getInstance().getServerList().isEmpty());

        StandInServer server = StandInServer.start();
        try (Response response = app.getHttpClient().newCall(
                new Request.Builder().url("https://api.example/no-such-path").build()).execute()) {
            assertEquals(HostSetting.backend().host(), response.request().url().host());
            assertEquals(404, response.code());
        } finally {
            server.stop();
        }
    }
}
