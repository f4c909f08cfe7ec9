package com.fenrivel.halovpnpro.totp;

import android.app.Activity;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.PaymentActivity;

import account.UserAuth;
import app.logging.Logger;
import app.util.ToastUtils;

/**
 * Who may use the authenticator: a signed-in user on a paid plan. Unpaid users are sent to the
 * paywall with the source "authenticator".
 */
public final class TotpAccessGate {

    private static final String TAG = "TotpAccessGate";
    public static final String PAYWALL_SOURCE = "authenticator";

    private TotpAccessGate() {
    }

    /** The paid check: the user's plan on the account server. */
    public static boolean isProUser() {
        return UserAuth.getInstance().hasPaidPlan();
    }

    /**
     * Signed in and paid. A signed-out user gets the sign-in toast; an unpaid one the paywall.
     */
    public static boolean checkAccess(Activity activity) {
        if (!UserAuth.getInstance().isLoggedIn()) {
            ToastUtils.showLongToast(activity.getString(R.string.totp_vault_sign_in_required));
            return false;
        }
        if (!isProUser()) {
            Logger.log(TAG, "not pro, open paywall");
            PaymentActivity.launchWithSource(activity, PAYWALL_SOURCE);
            return false;
        }
        return true;
    }

    /** The vault itself: access plus the local lock when one is set. */
    public static boolean requireTotpAccess(Activity activity) {
        if (!checkAccess(activity)) {
            return false;
        }
        if (isLockEnabled() && !isUnlocked()) {
            requestUnlock(activity, PAYWALL_SOURCE);
            return false;
        }
        return true;
    }

    /**
     * The settings screens open while signed out (they show sign-in prompts); only a closed local
     * lock keeps them shut.
     */
    public static boolean requireLogin(Activity activity) {
        if (isLockEnabled() && !isUnlocked()) {
            requestUnlock(activity, PAYWALL_SOURCE);
            return false;
        }
        return true;
    }

    /** The app has no local lock screen, so no lock is ever set. */
    public static boolean isLockEnabled() {
        return false;
    }

    /** No lock means no unlocked session either; callers then fall back to checkAccess. */
    public static boolean isUnlocked() {
        return false;
    }

    /** Without a lock screen there is nothing to show; the request is only logged. */
    public static void requestUnlock(Activity activity, String reason) {
        Logger.log(TAG, "unlock requested reason=" + reason + " lockEnabled=" + isLockEnabled());
    }
}
