// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.LevelPlay): no SDK, no network, nothing shown.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the stand-in. Every callback is posted to the main looper, as the SDK does.
 * The public static switches are the stand-in's own: a test sets them to choose what it reports.
 */
public class LevelPlay {
    /** Stand-in switch: true = init succeeds, false = init fails. */
    public static volatile boolean initSuccess = true;
    /** Stand-in switch: true = every load is filled, false = every load fails with "509:No fill". */
    public static volatile boolean fill = true;
    /** Stand-in switch: true = every show also reports one click before the close. */
    public static volatile boolean clickOnShow = false;
    /** Stand-in switch: the network a filled ad reports. */
    public static volatile String adNetwork = "ironsource";

    private static volatile boolean initialized;
    private static final Map<String, String> META_DATA = new HashMap<>();
    private static final List<LevelPlayImpressionDataListener> IMPRESSION_LISTENERS = new ArrayList<>();

    /** Reports success or failure on the main looper; loads work only after a success. */
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        post(() -> {
            if (initSuccess) {
                initialized = true;
                listener.onInitSuccess(new LevelPlayConfiguration());
            } else {
                listener.onInitFailed(new LevelPlayInitError(508, "Init failed"));
            }
        });
    }

    public static void setMetaData(String key, String value) {
        META_DATA.put(key, value);
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        IMPRESSION_LISTENERS.add(listener);
    }

    /** True once an init has succeeded. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Tells the impression listeners about one displayed ad. */
    public static void reportImpression(String adUnitId, String adFormat) {
        for (LevelPlayImpressionDataListener listener : new ArrayList<>(IMPRESSION_LISTENERS)) {
            listener.onImpressionSuccess(new LevelPlayImpressionData(adUnitId, adFormat, adNetwork));
        }
    }

    /** Test hook: back to an uninitialised, filling SDK (as in a new process). */
    public static void resetTestState() {
        initSuccess = true;
        fill = true;
        clickOnShow = false;
        adNetwork = "ironsource";
        initialized = false;
    }

    /** Runs the task on the main looper. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
