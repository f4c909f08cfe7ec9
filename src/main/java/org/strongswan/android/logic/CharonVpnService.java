package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belvetec.ang.handler.NotificationManager;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import app.logging.Logger;
import app.servers.SelectedAppsManager;

/**
 * The strongSwan (IKEv2) VPN service. It connects the profile of VpnStateService through the
 * charon daemon, opens the tunnel interface once the SAs are up and reports each state to
 * VpnStateService with the connection id of the start intent.
 */
public class CharonVpnService extends VpnService {

    private static final String TAG = "CharonVpnService";
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    /** Status codes the charon daemon reports through updateStatus. */
    public static final int STATE_CHILD_SA_UP = 1;
    public static final int STATE_AUTH_ERROR = 3;
    public static final int STATE_PEER_AUTH_ERROR = 4;
    public static final int STATE_LOOKUP_ERROR = 5;
    public static final int STATE_UNREACHABLE_ERROR = 6;
    public static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    public static final int STATE_GENERIC_ERROR = 8;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnStateService mService;
    private Charon mCharon;
    private ParcelFileDescriptor mTun;
    private VpnProfile mProfile;
    private String mServerName = "";
    private long mConnectionId = -1L;
    /** A start that came before the binding to VpnStateService; run once bound. */
    private boolean mStartPending;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((VpnStateService.LocalBinder) binder).getService();
            if (mStartPending) {
                mStartPending = false;
                startConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mCharon = new Charon(this);
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A start intent carries the server ("action_default_vpn_server") and "connection_id"; the
     * DISCONNECT action ends the current connection.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
            stopConnection();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            if (intent.getSerializableExtra("action_default_vpn_server") instanceof HaloServer) {
                mServerName = ((HaloServer) intent.getSerializableExtra("action_default_vpn_server")).getShowName();
            }
            mConnectionId = intent.getLongExtra("connection_id", -1L);
        }
        NotificationManager.INSTANCE.showNotification(this, State.CONNECTING, mServerName);
        if (mService != null) {
            startConnection();
        } else {
            mStartPending = true;
        }
        return START_NOT_STICKY;
    }

    /** Connects the profile VpnStateService builds from its current server. */
    private void startConnection() {
        mProfile = mService.getProfile();
        if (mProfile == null) {
            Logger.log(TAG, "no server to connect");
            return;
        }
        VpnStateService.swVpnServiceRunning.set(true);
        mService.onStrongswanState(State.CONNECTING, ErrorState.NO_ERROR, mConnectionId);
        mCharon.initiate(mProfile);
    }

    /**
     * Ends the connection and reports DISABLED; the service leaves the foreground and stops.
     */
    private void stopConnection() {
        mStartPending = false;
        mCharon.terminate();
        closeTun();
        VpnStateService.swVpnServiceRunning.set(false);
        if (mService != null) {
            mService.onStrongswanState(State.DISABLED, ErrorState.NO_ERROR, mConnectionId);
        }
        NotificationManager.INSTANCE.cancelNotification(this);
        stopSelf();
    }

    /**
     * Called by the charon daemon with a STATE_* code. Runs on the main thread: SAs up opens the
     * tunnel and reports CONNECTED; an error ends the connection with the matching error.
     */
    public void updateStatus(final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mService == null) {
                    return;
                }
                if (status == STATE_CHILD_SA_UP) {
                    ParcelFileDescriptor tun = establishTun();
                    closeTun();
                    mTun = tun;
                    NotificationManager.INSTANCE.showNotification(CharonVpnService.this, State.CONNECTED, mServerName);
                    mService.onStrongswanState(State.CONNECTED, ErrorState.NO_ERROR, mConnectionId);
                    return;
                }
                mCharon.terminate();
                closeTun();
                VpnStateService.swVpnServiceRunning.set(false);
                mService.onStrongswanState(State.DISABLED, toErrorState(status), mConnectionId);
                NotificationManager.INSTANCE.cancelNotification(CharonVpnService.this);
                stopSelf();
            }
        });
    }

    private static ErrorState toErrorState(int status) {
        switch (status) {
            case STATE_AUTH_ERROR:
                return ErrorState.AUTH_FAILED;
            case STATE_PEER_AUTH_ERROR:
                return ErrorState.PEER_AUTH_FAILED;
            case STATE_LOOKUP_ERROR:
                return ErrorState.LOOKUP_FAILED;
            case STATE_UNREACHABLE_ERROR:
                return ErrorState.UNREACHABLE;
            case STATE_CERTIFICATE_UNAVAILABLE:
                return ErrorState.CERTIFICATE_UNAVAILABLE;
            default:
                return ErrorState.GENERIC_ERROR;
        }
    }

    /**
     * Opens the tunnel interface with the per-app rules of SelectedAppsManager: mode 1 keeps the
     * chosen apps out of the VPN, mode 2 lets only them in. Null when the system gives no
     * interface.
     */
    private ParcelFileDescriptor establishTun() {
        Builder builder = new Builder();
        builder.setSession(mProfile.getName());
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

    private void closeTun() {
        if (mTun != null) {
            try {
                mTun.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
            mTun = null;
        }
    }

    @Override
    public void onRevoke() {
        stopConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCharon.terminate();
        closeTun();
        unbindService(mServiceConnection);
    }
}
