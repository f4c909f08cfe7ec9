// Stand-in for com.journeyapps.barcodescanner.BarcodeCallback (zxing-android-embedded).
package com.journeyapps.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Told of each decoded code, and of candidate points seen while looking.
 */
public interface BarcodeCallback {
    void barcodeResult(BarcodeResult result);

    default void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
