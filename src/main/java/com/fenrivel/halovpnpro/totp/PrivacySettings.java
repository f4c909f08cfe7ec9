/*
 * Reads and writes three privacy switches in one private preferences file. Each getter falls back
 * to a default when nothing is stored: codes are shown, screen capture is blocked, and codes are
 * not hidden again on exit. Each setter writes its single key.
 */
package com.fenrivel.halovpnpro.totp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Privacy switches of the authenticator: hidden codes, blocked screen capture, hide again on exit.
 */
public final class PrivacySettings {

    private static final String PREFS = "totp_privacy_settings";
    private static final String KEY_HIDE_CODES = "hide_codes";
    private static final String KEY_BLOCK_SCREEN_CAPTURE = "block_screen_capture";
    private static final String KEY_HIDE_CODES_ON_EXIT = "hide_codes_on_exit";

    private PrivacySettings() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so that every caller, whatever screen it is on, reaches
        // the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isHideCodes(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_CODES, false);
    }

    public static void setHideCodes(Context context, boolean value) {
        // apply() writes to disk in the background, and the new value is visible to later reads at
        // once.
        prefs(context).edit().putBoolean(KEY_HIDE_CODES, value).apply();
    }

    /** On by default: vault screens are kept out of screenshots and recents. */
    public static boolean isBlockScreenCapture(Context context) {
        return prefs(context).getBoolean(KEY_BLOCK_SCREEN_CAPTURE, true);
    }

    public static void setBlockScreenCapture(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_BLOCK_SCREEN_CAPTURE, value).apply();
    }

    public static boolean isHideCodesOnExit(Context context) {
        return prefs(context).getBoolean(KEY_HIDE_CODES_ON_EXIT, false);
    }

    public static void setHideCodesOnExit(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_HIDE_CODES_ON_EXIT, value).apply();
    }
}
