/*
 * Starts a VPN connection to a HaloServer passed in a START_PROFILE intent, with no layout of its
 * own. It binds to VpnStateService in onCreate and handles the intent only once the binder
 * arrives, or on a later onNewIntent while bound. Handling asks for VPN permission through
 * VpnService.prepare, and the server waits in pendingExtras until onActivityResult records that
 * VPN use is allowed, hands the server to the service by protocol and finishes. waitingForResult
 * is kept across recreation through the saved state, so a second permission prompt is not launched
 * while one is open.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.event.PermissionDeniedEvent;

import app.servers.ServerManager;

import app.util.VpnAnalytics;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.model.HaloServer;

import org.strongswan.android.logic.VpnStateService;

import app.prefs.SettingsStore;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class VpnProfileControlActivity extends AppCompatActivity {

    /**
     * While true, requestVpnPermission only replaces pendingExtras and launches nothing.
     */
    private boolean waitingForResult;

    /**
     * Holds the server under action_default_vpn_server; onActivityResult connects only when it is
     * non-null. It is not written to the saved state.
     */
    private Bundle pendingExtras;

    private VpnStateService service;
    public HaloServer server;

    /**
     * The intent is handled from here because handling needs the service; an intent that arrives
     * before binding is processed by this callback rather than by onNewIntent.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((VpnStateService.LocalBinder) binder).getService();
            processIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name){
            service = null;
        }

    };

    /**
     * The message resource id travels in the fragment arguments, so the dialog can be rebuilt
     * after recreation. Both OK and cancel finish the host activity.
     */
    public static class VpnNotSupportedDialog extends AppCompatDialogFragment {

        public static void showNotSupported(AppCompatActivity activity, int messageId) {
            Bundle bundle = new Bundle();
            bundle.putInt("org.strongswan.android.VpnNotSupportedError.MessageId", messageId);

            VpnNotSupportedDialog dialog = new VpnNotSupportedDialog();
            dialog.setArguments(bundle);
            dialog.show(activity.getSupportFragmentManager(), "Dialog");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageId = getArguments().getInt("org.strongswan.android.VpnNotSupportedError.MessageId");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            waitingForResult = savedInstanceState.getBoolean("WAITING_FOR_RESULT", false);
        }

        // BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy.
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("WAITING_FOR_RESULT", waitingForResult);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes processIntent read the new intent; if the service is not bound yet,
        // onServiceConnected processes it later.
        setIntent(intent);
        if (service != null) {
            processIntent();
        }
    }

    private void processIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("org.strongswan.android.action.START_PROFILE".equals(action)) {
            handleStartProfileIntent(intent);
        }
    }

    /**
     * VpnService.prepare returns null when permission is already granted; onActivityResult is then
     * called directly with RESULT_OK, so both paths share the connect code. IllegalStateException
     * is reported as unsupported during lockdown, while NullPointerException and a missing system
     * activity are reported as plainly unsupported.
     */
    protected void requestVpnPermission(Bundle extra) {
        if (waitingForResult) {
            pendingExtras = extra;
            return;
        }

        Intent intent = null;

        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            VpnNotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException ex) {
            VpnNotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported);
            return;
        }

        pendingExtras = extra;

        if (intent != null) {
            try {
                // Set before launching so a repeated request while the system dialog is open only
                // stores its extras; cleared again if the launch fails.
                waitingForResult = true;
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ex) {
                VpnNotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported);
                waitingForResult = false;
            }
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    private void handleStartProfileIntent(Intent intent) {
        // Cleared first so a server from an earlier intent is never reused.
        server = null;

        if (intent.hasExtra("org.strongswan.android.VPN_SERVER")) {
            server = (HaloServer) intent.getSerializableExtra("org.strongswan.android.VPN_SERVER");
        }

        if (server != null) {
            launchConnection(server);
        } else {

            Toast.makeText(this, R.string.halo_server_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void launchConnection(HaloServer haloServer) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("action_default_vpn_server", haloServer);
        requestVpnPermission(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Cleared for every result, whether granted or not.
                waitingForResult = false;
                if (resultCode == AppCompatActivity.RESULT_OK && pendingExtras != null) {
                    VpnAnalytics.logVpnGetReady();
                    ServerManager.getInstance().setVpnAllowed(true);
                    new SettingsStore(this).putBoolean("settings_allow_use_vpn", true);
                    // If the service is not bound here, the permission is still recorded but no
                    // connection starts, and the activity finishes anyway.
                    if (service != null) {
                        // A HaloServer goes to the service according to serverProtocol: the four
                        // listed codes use v2rayConnectVpn, and any other code, including null,
                        // uses scheduleConnectAfterDelay. Extras without a HaloServer are passed
                        // whole to strongswanConnectVpn.
                        if (pendingExtras.getSerializable("action_default_vpn_server") instanceof HaloServer) {
                            HaloServer serverConnect = (HaloServer) pendingExtras.getSerializable("action_default_vpn_server");
                            if ("VL".equals(serverConnect.serverProtocol)) {
                                service.v2rayConnectVpn(this, serverConnect, true);
                            } else if ("VL-X".equals(serverConnect.serverProtocol)) {
                                service.v2rayConnectVpn(this, serverConnect, true);
                            }else if ("SX-H2".equals(serverConnect.serverProtocol)) {
                                service.v2rayConnectVpn(this, serverConnect, true);
                            }else if ("VL-R".equals(serverConnect.serverProtocol)) {
                                service.v2rayConnectVpn(this, serverConnect, true);
                            } else {
                                // Sets up the connect state first, so the engine's events are taken.
                                service.scheduleConnectAfterDelay(this, serverConnect);
                            }
                        } else {
                            service.strongswanConnectVpn(pendingExtras, true);
                        }
                    }
                    finish();
                } else {
                    // After the state is saved, showing a dialog fragment would throw, so a denial
                    // at that point is dropped without posting the event or showing the dialog.
                    if (getSupportFragmentManager().isStateSaved()) {
                        return;
                    }
                    EventBus.getDefault().post(new PermissionDeniedEvent());
                    VpnNotSupportedDialog.showNotSupported(this, R.string.vpn_not_supported_no_permission);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
