package app.servers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.network.HostSetting;
import app.util.PingUtils;

import com.fenrivel.halovpnpro.db.AppDatabase;
import com.fenrivel.halovpnpro.ui.model.HaloServer;
import com.fenrivel.halovpnpro.ui.model.HaloServerTitle;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test side of the server list: points the servers' hosts at this machine, waits for the app's
 * own start load, runs Room calls off the main thread as the app does, and drops the singletons a
 * test leaves behind.
 */
public final class ServerListHost {
    private ServerListHost() {
    }

    /** Points the servers' placeholder hosts (*.example) at this machine through the host setting. */
    public static void pointHostsHere() {
        System.setProperty(HostSetting.PROPERTY, "http://" + InetAddress.getLoopbackAddress().getHostAddress());
    }

    public static void clearHosts() {
        System.clearProperty(HostSetting.PROPERTY);
    }

    /** Runs due main-thread work (without moving the clock) until done holds or timeoutMs passes. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * Runs due main-thread work until no ping round or regroup has run for 300 ms (a round still
     * starting from an earlier load would regroup the list under a test's feet).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            waitFor(() -> false, 20);
            if (!pingsIdle()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** No ping round or regroup is running or queued (an earlier test's would regroup this one's list). */
    public static boolean pingsIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) PingUtils.getSchedulePool();
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /**
     * Waits until the start (SwanApplication.asyncInit) has loaded the bundled list and its first
     * ping round has regrouped it; returns the loaded servers.
     */
    @SuppressWarnings("unchecked")
    public static List<HaloServer> awaitStartLoad() {
        ServerManager m = ServerManager.getInstance();
        boolean done = waitFor(() -> {
            HaloServerTitle smart = m.cache.get("smart");
            if (m.screenStep != 2 || m.items.size() != 6 || smart == null || smart.usefulHaloServers.isEmpty()
                    || !pingsIdle()) {
                return false;
            }
            for (Object o : m.items) {
                if (((HaloServer) o).pingResult2 == 0) {
                    return false;
                }
            }
            return true;
        }, 20_000);
        if (!done) {
            throw new AssertionError("start load not done: screenStep " + m.screenStep + ", items " + m.items.size());
        }
        settle();
        return (List<HaloServer>) m.items;
    }

    public static HaloServer byName(List<HaloServer> servers, String name) {
        for (HaloServer s : servers) {
            if (name.equals(s.serverName)) {
                return s;
            }
        }
        throw new AssertionError("no server " + name);
    }

    /** Runs a Room call on a background thread (Room refuses the main thread). */
    public static <T> T offMain(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets running work end, then drops the database and server state so the next test's app starts from its own. */
    public static void reset() {
        settle();
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
        ServerManager.instance = null;
    }
}
