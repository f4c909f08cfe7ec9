package com.belvetec.ang.service;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belvetec.ang.handler.NotificationManager;
import com.belvetec.ang.handler.V2RayServiceManager;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.lang.ref.SoftReference;

import org.strongswan.android.logic.VpnStateService;

import app.logging.Logger;
import app.servers.SelectedAppsManager;

/**
 * The V2Ray/Xray VPN service. It opens the tunnel interface and runs the core on it through
 * V2RayServiceManager; the main process drives it with keyed broadcasts.
 */
public class V2RayVpnService extends VpnService implements ServiceControl {

    private static final String TAG = "V2RayVpnService";
    /** MTU of the tunnel interface; the core's tun inbound uses the same value. */
    public static final int VPN_MTU = 1500;

    /** The running instance, or null when the service is not alive. */
    private static volatile V2RayVpnService instance;

    private ParcelFileDescriptor vpnInterface;
    /** Set once stopService has run for the current start, so a second stop does nothing. */
    private volatile boolean stopped = true;

    public static boolean isAlive() {
        return instance != null;
    }

    /** Alive with the core stopped: the service can take a new core without a new start. */
    public static boolean isWarmIdle() {
        return isAlive() && !V2RayServiceManager.INSTANCE.isRunning();
    }

    /**
     * Stops only the core and keeps the service, off the main thread. onParked runs on the main
     * thread once the core is down, onFailed when it did not stop in time.
     */
    public static void parkForWarmIdle(String reason, Runnable onParked, Runnable onFailed) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            boolean parked = V2RayServiceManager.INSTANCE.awaitCoreStopped();
            Logger.log("xray-flow", "[VPN] parkForWarmIdle reason=" + reason + " parked=" + parked);
            main.post(parked ? onParked : onFailed);
        }, "V2RayPark");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Starts the core for the server in the intent. A keep-alive switch first waits for the old
     * core to stop and keeps the tunnel already open.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HaloServer server = null;
        boolean keepAliveSwitch = false;
        if (intent != null) {
            if (intent.getSerializableExtra(V2RayServiceManager.HALO_SERVER) instanceof HaloServer) {
                server = (HaloServer) intent.getSerializableExtra(V2RayServiceManager.HALO_SERVER);
            }
            keepAliveSwitch = intent.getBooleanExtra(V2RayServiceManager.KEEP_ALIVE_SWITCH, false);
        }
        stopped = false;
        V2RayServiceManager.INSTANCE.setServiceControl(new SoftReference<>(this));
        // A service started with startForegroundService must enter the foreground promptly.
        NotificationManager.INSTANCE.showNotification(this, VpnStateService.State.CONNECTING,
                server != null ? server.getShowName() : "");
        final HaloServer startServer = server;
        final boolean awaitStop = keepAliveSwitch;
        Thread thread = new Thread(() -> {
            if (awaitStop) {
                V2RayServiceManager.INSTANCE.awaitCoreStopped();
            }
            synchronized (this) {
                if (stopped) {
                    return;
                }
                if (vpnInterface == null) {
                    vpnInterface = establishTun();
                }
            }
            V2RayServiceManager.INSTANCE.startCoreLoop(vpnInterface, startServer);
        }, "V2RayStart");
        thread.setDaemon(true);
        thread.start();
        return START_NOT_STICKY;
    }

    /**
     * Opens the tunnel interface with the per-app rules of SelectedAppsManager: mode 1 keeps the
     * chosen apps out of the VPN, mode 2 lets only them in. Null when the system gives no
     * interface.
     */
    private ParcelFileDescriptor establishTun() {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));
        builder.setMtu(VPN_MTU);
        try {
            // Numeric addresses: nothing is looked up. The InetAddress forms also run on a JVM host.
            builder.addAddress(InetAddress.getByName(getString(R.string.vpn_tun_address)), 30);
            builder.addRoute(InetAddress.getByName(getString(R.string.vpn_tun_route)), 0);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        SelectedAppsManager.getInstance().applyTo(builder);
        return builder.establish();
    }

    @Override
    public Service getService() {
        return this;
    }

    /**
     * Stops the core (the main process gets 41), leaves the foreground and closes the tunnel.
     */
    @Override
    public void stopService() {
        if (stopped) {
            return;
        }
        stopped = true;
        V2RayServiceManager.INSTANCE.stopCoreLoop(true, this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        synchronized (this) {
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (IOException e) {
                    Logger.logError(e);
                }
                vpnInterface = null;
            }
        }
    }

    @Override
    public boolean vpnProtect(int fd) {
        return protect(fd);
    }

    @Override
    public void onRevoke() {
        stopService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        V2RayServiceManager.INSTANCE.clearServiceControl(this);
    }
}
