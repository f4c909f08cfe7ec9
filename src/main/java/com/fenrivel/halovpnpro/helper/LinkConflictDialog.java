package com.fenrivel.halovpnpro.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.UserProfileActivity;

import app.logging.Logger;

import account.UserAuth;

/**
 * "Link already taken" dialog.
 * Behavior branches:
 *   - Logged-in: Only OK.
 *   - Not logged in: Cancel + Sign in.
 */
public abstract class LinkConflictDialog {

  /**
   * Millisecond timestamp of the last shown dialog, shared by all callers. 0 means none has been
   * shown yet.
   */
  public static volatile long lastShownAt;
  private static final long DEBOUNCE_MS = 1500L;

  /**
   * Display the link conflict pop-up.
   *
   * @param activity  Current Activity (must be RESUMED state, or logged and skipped)
   * @param ownerHint Owner shown in the message, may be empty
   */
  public static void show(Activity activity, String ownerHint) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      Logger.log("LinkConflictDialog", "show: activity 不可用, 跳过");
      return;
    }
    // Only show on a resumed activity
    if (activity instanceof androidx.lifecycle.LifecycleOwner) {
      androidx.lifecycle.Lifecycle.State state =
          ((androidx.lifecycle.LifecycleOwner) activity).getLifecycle().getCurrentState();
      if (!state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
        Logger.log("LinkConflictDialog", "show: Activity 未 RESUMED (" + state + "), 跳过");
        return;
      }
    }
    // 1.5s debounce window since the last shown dialog
    long now = System.currentTimeMillis();
    if (now - lastShownAt < DEBOUNCE_MS) {
      Logger.log("LinkConflictDialog", "show: 去重窗口内, 跳过 (距上次 " + (now - lastShownAt) + "ms)");
      return;
    }
    // Stamped before the dialog is built, so a show that fails still blocks further calls for
    // 1.5s.
    lastShownAt = now;
    // Read once here, so the buttons reflect the login state at show time.
    boolean loggedIn = UserAuth.getInstance().isLoggedIn();
    CommonDialog.Builder builder = CommonDialog.createNormal(activity)
        .setTitle(R.string.link_conflict_title)
        .setCancelable(true);
    if (!TextUtils.isEmpty(ownerHint)) {
      builder.setMessage(activity.getString(R.string.link_conflict_body_with_owner, ownerHint));
    } else {
      builder.setMessage(R.string.link_conflict_body);
    }
    if (loggedIn) {
      builder.setPositiveButton(R.string.link_conflict_ok, null);
    } else {
      builder.setNegativeButton(R.string.link_conflict_cancel);
      builder.setPositiveButton(R.string.link_conflict_sign_in, () -> {
        // The activity may have finished between show and the click.
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        UserProfileActivity.launch(activity);
      });
    }
    builder.show();
  }
}
