/*
 * Binds to VpnStateService and tracks the binding in bindState: 0 unbound, 1 bind requested, 2
 * connected, 3 disconnected by the system. A death recipient linked to the binder clears the
 * binder and service and resets the state to 0 if the service process dies. getService rebinds
 * lazily when no service is held and more than 3000 ms have passed since the last bind. The
 * listener hears of connects and system disconnects, but not of binder deaths.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.logging.Logger;

import org.strongswan.android.logic.VpnStateService;

public class VpnServiceConnection implements ServiceConnection {

    public Context context;
    public VpnStateService service;
    public StateListener listener;
    /**
     * Set at construction, so getService within the first 3000 ms does not bind even if bind() was
     * never called.
     */
    public long bindTime = System.currentTimeMillis();
    public int bindState = 0;
    public IBinder binder;
    public IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override // android.os.IBinder.DeathRecipient
        public void binderDied() {
            if (VpnServiceConnection.this.binder == null) {
                return;
            }
            try {
                VpnServiceConnection.this.binder.unlinkToDeath(VpnServiceConnection.this.deathRecipient, 0);
            } catch (Exception e) {
                Logger.logError(e);
            }
            VpnServiceConnection.this.binder = null;
            VpnServiceConnection.this.service = null;
            VpnServiceConnection.this.bindState = 0;
        }
    };

    public interface StateListener {
        void onConnected();

        void onDisconnected();
    }

    public VpnServiceConnection(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bind() {
        try {
            this.bindTime = System.currentTimeMillis();
            // State 1 is set before bindService and its boolean result is not checked, so state 1
            // means a bind was requested, not granted.
            this.bindState = 1;
            // BIND_AUTO_CREATE starts the service if it is not running.
            this.context.bindService(new Intent(this.context, VpnStateService.class), this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * Example: with service null, state 1 and bindTime 5000 ms ago, this unbinds, then bind()
     * resets bindTime, so the next retry waits another 3000 ms. The connection arrives
     * asynchronously, so this call still returns null.
     */
    public VpnStateService getService() {
        if (this.service == null) {
            try {
                if (System.currentTimeMillis() - this.bindTime > 3000) {
                    if (this.bindState == 1) {
                        this.context.unbindService(this);
                    }
                    bind();
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return this.service;
    }

    public void unbind() {
        try {
            // Only states 1 and 2 unbind; the finally block still clears service for the other
            // states.
            if (this.bindState != 1) {
                if (this.bindState != 2) {
                    return;
                }
            }
            try {
                if (this.binder != null) {
                    try {
                        this.binder.unlinkToDeath(this.deathRecipient, 0);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                    this.binder = null;
                }
                this.context.unbindService(this);
                // The state returns to 0 only when unbindService succeeds. The
                // IllegalArgumentException Android throws for a connection that is not bound
                // leaves the state as it was.
                this.bindState = 0;
            } catch (IllegalArgumentException e) {
                Logger.log("ServiceConnectionImpl", "Service not bound: " + e.getMessage());
            } catch (Exception e) {
                Logger.logError(e);
            }
        } finally {
            this.service = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The state is set to 2 before the listener runs, so onConnected can call getService and
        // get a non-null service.
        this.service = ((VpnStateService.LocalBinder) binder).getService();
        this.binder = binder;
        this.bindState = 2;
        StateListener stateListener = this.listener;
        if (stateListener != null) {
            stateListener.onConnected();
        }
        try {
            binder.linkToDeath(this.deathRecipient, 0);
        } catch (RemoteException e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (this.binder != null) {
            try {
                this.binder.unlinkToDeath(this.deathRecipient, 0);
            } catch (Exception e) {
                Logger.logError(e);
            }
            this.binder = null;
        }
        this.service = null;
        // State 3 makes unbind() a no-op apart from clearing service. getService can still rebind
        // after 3000 ms.
        this.bindState = 3;
        StateListener stateListener = this.listener;
        if (stateListener != null) {
            // Exceptions from the listener are caught, so the cleared binder, service and state
            // above always remain in effect.
            try {
                stateListener.onDisconnected();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }
}
