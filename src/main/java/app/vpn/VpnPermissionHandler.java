/*
 * Runs an action only once the system VPN permission is held. runAfterPermission calls
 * VpnService.prepare: a null intent means the permission is held, so the action runs now;
 * otherwise the action becomes pendingAction and the intent goes to the caller-supplied launcher.
 * The caller must route that launcher's result into onPermissionResult, which runs or drops the
 * pending action. Failures from prepare or from launching go through showError to
 * VpnNotSupportedDialog and the callback.
 */
package app.vpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.halovpnpro.R;

import app.event.PermissionDeniedEvent;

import org.greenrobot.eventbus.EventBus;

import app.logging.Logger;

public class VpnPermissionHandler {

  public interface Callback2 {
    void onPermissionDenied();
    void onAlreadyGranted();

    default void onError() {}
  }

  public final AppCompatActivity activity;
  public final ActivityResultLauncher<Intent> launcher;
  public final Callback2 callback;
  public Runnable pendingAction;
  /**
   * True from launch until the result arrives; while true, new requests only replace pendingAction
   * instead of opening a second system dialog.
   */
  public boolean permissionRequestInFlight = false;

  public VpnPermissionHandler(AppCompatActivity activity,
      ActivityResultLauncher<Intent> launcher,
      Callback2 callback) {
    this.activity = activity;
    this.launcher = launcher;
    this.callback = callback;
  }

  public final void launchPermissionIntent(Intent intent) {
    try {
      permissionRequestInFlight = true;
      launcher.launch(intent);
    } catch (ActivityNotFoundException e) {
      // Reset on launch failure so that later requests are not blocked waiting for a result that
      // never comes.
      permissionRequestInFlight = false;
      pendingAction = null;
      Logger.log("XrayConn",
          "[Permission] launchVpnPermission ActivityNotFoundException -> showError");
      showError(R.string.vpn_not_supported);
    }
  }

  public void onPermissionResult(boolean granted) {
    permissionRequestInFlight = false;
    Logger.log("XrayConn",
        "[Permission] onPermissionResult granted="
            + granted
            + " hadPendingAction="
            + (pendingAction != null));
    // A grant with no pending action only clears the flag.
    if (granted) {
      if (pendingAction != null) {
        Logger.log("XrayConn", "[Permission] onPermissionResult running pendingAction");
        pendingAction.run();
      }
    } else {
      // On denial, the event is posted, the error is shown and onPermissionDenied is called, in
      // that order.
      EventBus.getDefault().post(new PermissionDeniedEvent());
      showError(R.string.vpn_not_supported_no_permission);
      if (callback != null) {
        callback.onPermissionDenied();
      }
    }
    // Cleared in every case so that one action never runs twice.
    pendingAction = null;
  }

  public void runAfterPermission(Runnable action) {
    // a system dialog is already showing: only the latest action is kept
    if (permissionRequestInFlight) {
      Logger.log("XrayConn",
          "[Permission] runAfterPermission waiting, pendingAction replaced (no run)");
      pendingAction = action;
      return;
    }
    Intent intent;
    try {
      intent = VpnService.prepare(activity);
    } catch (IllegalStateException e) {
      Logger.log("XrayConn",
          "[Permission] runAfterPermission prepare IllegalStateException -> showError lockdown");
      showError(R.string.vpn_not_supported_during_lockdown);
      return;
    } catch (NullPointerException e) {
      Logger.log("XrayConn",
          "[Permission] runAfterPermission prepare NullPointerException -> showError");
      showError(R.string.vpn_not_supported);
      return;
    }
    if (intent != null) {
      Logger.log("XrayConn",
          "[Permission] runAfterPermission intent!=null -> launch system VPN permission, pendingAction set");
      pendingAction = action;
      launchPermissionIntent(intent);
    } else {
      Logger.log("XrayConn",
          "[Permission] runAfterPermission already granted -> onAlreadyGranted + action.run()");
      // Clears any state left from an earlier request before notifying.
      permissionRequestInFlight = false;
      pendingAction = null;
      if (callback != null) {
        callback.onAlreadyGranted();
      }
      // onAlreadyGranted always runs before the action itself.
      action.run();
    }
  }

  /**
   * The dialog is shown only when the state is not saved; onError is called in both cases.
   */
  public final void showError(int messageId) {
    // Once state is saved, showing a fragment would throw, so only the callback is notified.
    if (!activity.getSupportFragmentManager().isStateSaved()) {
      VpnNotSupportedDialog.show(activity, messageId);
      if (callback != null) {
        callback.onError();
      }
    } else if (callback != null) {
      callback.onError();
    }
  }
}
