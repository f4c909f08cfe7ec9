// Stand-in for com.journeyapps.barcodescanner.DefaultDecoderFactory (zxing-android-embedded).
package com.journeyapps.barcodescanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;

/**
 * Decodes the given formats (all formats when none are given).
 */
public class DefaultDecoderFactory implements DecoderFactory {
    private final Collection<BarcodeFormat> decodeFormats;

    public DefaultDecoderFactory(Collection<BarcodeFormat> decodeFormats) {
        this.decodeFormats = decodeFormats;
    }

    @Override
    public boolean decodes(BarcodeFormat format) {
        return decodeFormats == null || decodeFormats.isEmpty() || decodeFormats.contains(format);
    }
}
