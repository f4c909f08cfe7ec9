package org.strongswan.android.logic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belvetec.ang.handler.V2RayServiceManager;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.servers.SelectedAppsManager;
import app.servers.ServerManager;
import app.servers.SessionState;
import libv2ray.CoreController;

/**
 * Test rig for the VPN engines: a server as the list gives it, the system's part in starting and
 * binding the services, and the connectivity probe kept on this machine.
 */
public final class VpnRig {
    private static final List<ServiceController<?>> services = new ArrayList<>();
    private static Set savedBannedProxyCountries;

    private VpnRig() {
    }

    /** A server with decrypted secrets and the given protocol queue. */
    public static HaloServer server(String domain, String... protocols) {
        HaloServer s = new HaloServer();
        s.serverIp = "ip-" + domain;
        s.serverDomain = domain;
        s.serverName = domain;
        s.serverCountry = "Testland";
        s.serverCity = "Town";
        s.serverPortTls = 443;
        s.serverPortReality = 8443;
        s.decryptPasswordXray = "uuid-" + domain;
        s.account = "user";
        s.decryptPassword = "secret";
        s.supportedProtocolQueue = new ArrayList<>(Arrays.asList(protocols));
        return s;
    }

    /**
     * Keeps the connectivity probe on this machine: the user's country is one where proxies are
     * banned, so the VPN process probes through the core (measureDelay) and sends no HTTP to
     * outside hosts. reset() restores it.
     */
    public static void probeThroughCore() {
        if (savedBannedProxyCountries == null) {
            savedBannedProxyCountries = SessionState.getInstance().bannedProxyCountries;
        }
        SessionState.getInstance().bannedProxyCountries =
                new HashSet<>(Collections.singleton(ServerManager.getInstance().resolveCountryCode().toUpperCase()));
    }

    /** The app's VpnStateService, bound as the system binds it, with the probe through the core. */
    public static VpnStateService stateService() {
        Application app = RuntimeEnvironment.getApplication();
        probeThroughCore();
        ServiceController<VpnStateService> sc = Robolectric.buildService(VpnStateService.class).create();
        services.add(sc);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                sc.get().onBind(null));
        return sc.get();
    }

    /** The next intent the app started for this service class (others are passed over), or null. */
    public static Intent nextStarted(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The system's part of startService: runs the next start of this service class (waits for it). */
    public static <T extends Service> ServiceController<T> startNext(Class<T> cls) {
        final Intent[] found = new Intent[1];
        runUntil(() -> (found[0] = nextStarted(cls)) != null, 3000);
        Intent intent = found[0];
        if (intent == null) {
            throw new AssertionError("no start of " + cls.getSimpleName());
        }
        ServiceController<T> sc = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(sc);
        return sc;
    }

    /** Records the keys the VPN process sends to the main process. */
    public static List<Integer> recordUiKeys() {
        final List<Integer> keys = Collections.synchronizedList(new ArrayList<>());
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getIntExtra("key", 0));
            }
        }, new IntentFilter("com.halopro.ray.action.activity"), Context.RECEIVER_NOT_EXPORTED);
        return keys;
    }

    /** Runs the main looper, giving background threads time, until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Leaves no engine running and no test control set for the next test. */
    public static void reset() {
        V2RayServiceManager.INSTANCE.awaitCoreStopped(3000);
        for (ServiceController<?> sc : services) {
            try {
                sc.destroy();
            } catch (RuntimeException e) {
                // already destroyed by the test
            }
        }
        services.clear();
        VpnStateService.swVpnServiceRunning.set(false);
        VpnStateService.rayVpnServiceRunning.set(false);
        VpnStateService.testNetWorkCount.set(0);
        CoreController.setFailStart(false);
        CoreController.setMeasuredDelay(100);
        Charon.failNextWith(0);
        SelectedAppsManager.getInstance().selectMode = 0;
        SelectedAppsManager.getInstance().selectedPackageNames.clear();
        ShadowVpnBuilder.reset();
        if (savedBannedProxyCountries != null) {
            SessionState.getInstance().bannedProxyCountries = savedBannedProxyCountries;
            savedBannedProxyCountries = null;
        }
    }

}
