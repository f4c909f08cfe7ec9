/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, using the caller's key string and
 * the shared iv field, and returns the UTF-8 plaintext, or "" after logging any failure.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public abstract class AesUtils {
    public static String iv = "YOUR_16_BYTE_IV_";

    //解密
    public static String decrypt(String sSrc, String decryptKey) {
        try {
            //先base64解密
            byte[] raw = Base64.decodeBase64(sSrc);
            // Key bytes use the platform default charset and must number 16, 24 or 32, and iv's
            // bytes must number 16; otherwise init throws and the method returns "".
            byte[] bytekey = decryptKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(bytekey, "AES");
            byte[] bytesiv = iv.getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bytesiv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] original = cipher.doFinal(raw);
            return new String(original, "UTF-8");
        } catch (Exception e) {
            Logger.printException(e);
            return "";
        }
    }
}
