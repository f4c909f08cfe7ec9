/*
 * Requests one runtime permission and reports the answer through a callback. requestPermission
 * answers at once when the permission is held; otherwise it stores the callback and launches the
 * request. The registered result handler then hands the answer to that stored callback once and
 * clears it.
 */
package app.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.content.ContextCompat;

public final class PermissionRequester {

  public interface PermissionCallback {
    void onResult(boolean granted);
  }

  public final Context context;
  public final ActivityResultLauncher<String> launcher;
  public PermissionCallback pendingCallback;

  public PermissionRequester(ComponentActivity activity) {
    this.context = activity;
    // registerForActivityResult must run before the activity is started, so build this during
    // activity creation.
    this.launcher = activity.registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        granted -> onPermissionResult(granted));
  }

  public boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  public final void onPermissionResult(Boolean granted) {
    PermissionCallback callback = pendingCallback;
    pendingCallback = null;
    if (callback != null) {
      // A null answer counts as denied.
      callback.onResult(Boolean.TRUE.equals(granted));
    }
  }

  public void requestPermission(String permission, PermissionCallback callback) {
    if (hasPermission(permission)) {
      callback.onResult(true);
      return;
    }
    // A second request before the first answer replaces the callback, so only the latest caller is
    // told.
    pendingCallback = callback;
    launcher.launch(permission);
  }
}
