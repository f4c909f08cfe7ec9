package org.strongswan.android.utils;

import android.text.TextUtils;

import app.logging.Logger;
import app.util.AesUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encodes and decodes the local purchase record ("account" pref) with AES/CBC, the cipher and IV
 * of AesUtils; getDData reverses getEData.
 */
public final class SignUtils {

    private static final String KEY = "YOUR_16_BYTE_KEY";

    private SignUtils() {
    }

    /** The record encrypted and Base64 encoded, or "" on failure. */
    public static String getEData(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AesUtils.iv.getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeBase64String(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.printException(e);
            return "";
        }
    }

    /** The record decoded from getEData's output; "" for an empty or broken one. */
    public static String getDData(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        return AesUtils.decrypt(data, KEY);
    }
}
