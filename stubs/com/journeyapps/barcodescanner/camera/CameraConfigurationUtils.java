// Stand-in for com.journeyapps.barcodescanner.camera.CameraConfigurationUtils (zxing-android-embedded): camera parameter helpers.
package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera parameter helpers.
 */
public final class CameraConfigurationUtils {
    private CameraConfigurationUtils() {
    }

    /** Picks the supported zoom step nearest to the target ratio (1.0 = no zoom). */
    public static void setZoom(Camera.Parameters parameters, double targetZoomRatio) {
        if (!parameters.isZoomSupported()) {
            return;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        if (ratios == null || ratios.isEmpty()) {
            return;
        }
        double target = 100.0 * targetZoomRatio;
        int best = 0;
        for (int i = 1; i < ratios.size() && i <= parameters.getMaxZoom(); i++) {
            if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) {
                best = i;
            }
        }
        parameters.setZoom(best);
    }
}
