/*
 * Reads and writes the vault list's display choices in one private preferences file. The next
 * code, the account name and digit grouping default to on. The sort order is stored as an enum
 * name and read back leniently.
 */
package com.fenrivel.halovpnpro.totp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Display switches of the vault list: next code, account name, grouped digits, sort order.
 */
public final class TotpDisplaySettings {

    private static final String PREFS = "totp_display_settings";
    private static final String KEY_SHOW_NEXT_CODE = "show_next_code";
    private static final String KEY_SHOW_ACCOUNT_NAME = "show_account_name";
    private static final String KEY_GROUP_CODE = "group_code";
    /**
     * Holds the SortMode name as a string, not as an ordinal.
     */
    private static final String KEY_SORT_MODE = "sort_mode";

    /** Newest first, or by display name. */
    public enum SortMode {
        RECENT,
        NAME
    }

    private TotpDisplaySettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isShowNextCode(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_NEXT_CODE, true);
    }

    public static void setShowNextCode(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_SHOW_NEXT_CODE, value).apply();
    }

    public static boolean isShowAccountName(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_ACCOUNT_NAME, true);
    }

    public static void setShowAccountName(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_SHOW_ACCOUNT_NAME, value).apply();
    }

    public static boolean isGroupCode(Context context) {
        return prefs(context).getBoolean(KEY_GROUP_CODE, true);
    }

    public static void setGroupCode(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_GROUP_CODE, value).apply();
    }

    /** An unknown stored name reads as RECENT. */
    public static SortMode getSortMode(Context context) {
        // With nothing stored, the default is the name of RECENT.
        String name = prefs(context).getString(KEY_SORT_MODE, SortMode.RECENT.name());
        // Only the exact text "NAME" selects NAME. Any other stored string, including a name in a
        // different case, falls back to RECENT.
        return SortMode.NAME.name().equals(name) ? SortMode.NAME : SortMode.RECENT;
    }

    public static void setSortMode(Context context, SortMode mode) {
        // mode must not be null, because name() is called on it before anything is written.
        prefs(context).edit().putString(KEY_SORT_MODE, mode.name()).apply();
    }
}
