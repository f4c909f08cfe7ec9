/*
 * Records the app's first open once in the default MMKV store. The first sendIfNeeded call writes
 * the current time under a fixed key and logs it. Any later call, in this run or a later one,
 * finds the key and returns at once. One lazily created instance serves all callers.
 */
package com.fenrivel.halovpnpro.pay.link;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import app.logging.Logger;

/**
 * Marks the first open of the app after install, once per install.
 */
public class HaloPayFirstOpenReporter {

    private static final String TAG = "HaloPayLink";
    private static final String KEY_FIRST_OPEN_SENT = "hp_first_open_sent";

    private static volatile HaloPayFirstOpenReporter instance;

    public static HaloPayFirstOpenReporter getInstance() {
        if (instance == null) {
            synchronized (HaloPayFirstOpenReporter.class) {
                if (instance == null) {
                    instance = new HaloPayFirstOpenReporter();
                }
            }
        }
        return instance;
    }

    /** Records the first open unless it was already recorded. */
    public void sendIfNeeded(Context context) {
        MMKV mmkv = MMKV.defaultMMKV();
        // Any stored value, whatever its text, counts as already recorded.
        if (mmkv.decodeString(KEY_FIRST_OPEN_SENT, null) != null) {
            return;
        }
        mmkv.encode(KEY_FIRST_OPEN_SENT, String.valueOf(System.currentTimeMillis()));
        Logger.log(TAG, "first open recorded");
    }
}
