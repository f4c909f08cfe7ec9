// Stand-in for com.journeyapps.barcodescanner.BarcodeResult (zxing-android-embedded): one decoded code.
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

/**
 * A decoded barcode.
 */
public class BarcodeResult {
    private final Result result;

    public BarcodeResult(Result result) {
        this.result = result;
    }

    public String getText() {
        return result.getText();
    }
}
