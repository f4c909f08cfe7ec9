// Stand-in for com.journeyapps.barcodescanner.DecoderFactory (zxing-android-embedded): which codes the scanner decodes.
package com.journeyapps.barcodescanner;

import com.google.zxing.BarcodeFormat;

/**
 * Says which barcode formats are decoded.
 */
public interface DecoderFactory {
    boolean decodes(BarcodeFormat format);
}
