/*
 * Stores a history of ad events for each preference field as one '#'-joined string of timestamps,
 * newest first, capped at a configured count. recordAdClick and recordAdShow stamp the current
 * time into their fields with the click or show cap. isShowLimitReached reads the show history
 * back and reports whether the cap was reached within the last 24 hours. isSuppressed always
 * returns false.
 */
package app.core;

import android.content.Context;

import app.base.Preferences;
import app.servers.AdConfig;
import app.util.StringUtils;

import com.fenrivel.halovpnpro.SwanApplication;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.SharedPrefs;

public abstract class AdRecorder {

    public static void addRecord(Context context, String record, String field, int maxCount) {

        Preferences preferences = new SharedPrefs(context);

        String showRecord = preferences.getString(field);
        String[] showRecords = showRecord.split("#");
        List<String> records = new ArrayList<>(Arrays.asList(showRecords));
        // The new record goes to index 0, so the list runs newest to oldest.
        records.add(0, record);

        // Compares the stored length before the add: with cap 3 and "c#b#a", the list becomes
        // new,c,b,a and the first three are kept, dropping a. A cap of zero or less leaves the
        // stored string unchanged, so nothing is added.
        if (showRecords.length >= maxCount) {
            if (maxCount > 0) {
                showRecord = StringUtils.joinWithSeparator(records.subList(0, maxCount).listIterator(), "#");
            }
        } else {
            showRecord = StringUtils.joinWithSeparator(records.listIterator(), "#");
        }

        preferences.putString(field, showRecord);
        preferences.applyChanges();
    }

    public static boolean checkRecord(Context context, String field, int maxCount) {
        Preferences pref = new SharedPrefs(context);
        String showRecord = pref.getString(field);
        String[] records = showRecord.split("#");
        List<String> recordList = new ArrayList<>(Arrays.asList(records));
        String latestRecord = "";
        if (recordList.size() > 0) {
            // The last element is the oldest record kept, because new records are inserted at the
            // front.
            latestRecord = recordList.get(recordList.size() - 1);
        }
        // True only with at least maxCount records whose oldest is under 24 hours old; e.g. cap 3
        // with records 1 h, 5 h and 20 h old gives true.
        return (records.length >= maxCount) && ((System.currentTimeMillis() - StringUtils.toLong(latestRecord)) < 24*60*60*1000L);
    }

    public static void recordAdClick() {
        String clickRecord = System.currentTimeMillis() + "";
        Logger.debug(AdRecorder.class.getSimpleName(),"addAdClickRecord");
        // The configured cap is cast to int before it is used as the limit.
        addRecord(SwanApplication.getAppContext(), clickRecord,"ad_click_record", (int) AdConfig.getInstance().getAdClickCap());
    }

    public static void recordAdShow() {
        String showRecord = System.currentTimeMillis() + "";
        Logger.debug(AdRecorder.class.getSimpleName(),"addAdShowRecord");
        addRecord(SwanApplication.getAppContext(), showRecord,"ad_show_record", (int) AdConfig.getInstance().getAdShowCap());
    }


    public static boolean isShowLimitReached(Context context) {
        return checkRecord(context, "ad_show_record", (int) AdConfig.getInstance().getAdShowCap()); }
    public static boolean isSuppressed(Context context) { return false; }
}
