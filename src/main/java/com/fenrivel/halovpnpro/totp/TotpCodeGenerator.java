/*
 * Computes the current TOTP code for an entry and how long that code stays valid. The entry's
 * secret is decoded from Base32, and the Unix time is turned into a step counter. That counter is
 * signed with HMAC, and the hash is cut down to a fixed number of digits. Bad period or digit
 * values are clamped instead of rejected, while a bad secret throws.
 */
package com.fenrivel.halovpnpro.totp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 time-based codes for a vault entry, with digits and period clamped as TotpUris does.
 */
public final class TotpCodeGenerator {

    /**
     * A character's index in this string is its 5-bit value, so only uppercase letters and 2 to 7
     * decode; the padding sign '=' is not included.
     */
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private TotpCodeGenerator() {
    }

    /** A code and the whole seconds it stays valid (1..period). */
    public static final class TotpCode {
        public final String code;
        public final int remainingSeconds;

        public TotpCode(String code, int remainingSeconds) {
            this.code = code;
            this.remainingSeconds = remainingSeconds;
        }
    }

    /**
     * Throws IllegalArgumentException for a secret that is not Base32.
     */
    public static TotpCode generate(TotpEntry entry, long nowMillis) {
        // Period 0 or below gives 30, 5 gives 10 and 300 gives 120; digits 0 gives 6 and 9 gives
        // 8.
        int period = entry.period <= 0 ? 30 : TotpEntry.clamp(entry.period, 10, 120);
        int digits = TotpEntry.clamp(entry.digits, 6, 8);
        String algorithm = "Hmac" + TotpUris.normalizeAlgorithm(entry.algorithm);
        byte[] key = decodeBase32(TotpUris.normalizeSecret(entry.secret == null ? "" : entry.secret));

        long seconds = Math.floorDiv(nowMillis, 1000L);
        // floorDiv rounds toward minus infinity, so a time before the epoch still gets the step
        // that contains it. For example, 95 s with a 30 s period gives counter 3.
        long counter = Math.floorDiv(seconds, period);
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            // ByteBuffer is big-endian by default, so the counter is hashed as the 8-byte
            // big-endian value that the RFC requires.
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        // Dynamic truncation (RFC 4226 5.3).
        int offset = hash[hash.length - 1] & 0x0F;
        // The offset is at most 15, so offset + 3 is at most 18 and stays inside even a 20-byte
        // hash. Masking the first byte with 0x7F keeps the value non-negative.
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        int modulo = (int) Math.pow(10, digits);
        // For example, with 6 digits, 1234567890 % 1000000 gives 567890, and a remainder of 42 is
        // padded to "000042".
        String code = String.format(Locale.US, "%0" + digits + "d", binary % modulo);
        // For example, 95 s with period 30 gives 30 - 5 = 25 seconds, so the result is between 1
        // and the period.
        int remaining = (int) (period - Math.floorMod(seconds, period));
        return new TotpCode(code, remaining);
    }

    /**
     * RFC 4648 Base32 without padding; empty input or a character outside the alphabet throws.
     */
    public static byte[] decodeBase32(String secret) {
        if (secret.isEmpty()) {
            throw new IllegalArgumentException("TOTP secret is empty.");
        }
        // Each character carries 5 bits, so 16 characters make 10 whole bytes; leftover bits that
        // do not fill a byte are dropped.
        byte[] out = new byte[secret.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (int i = 0; i < secret.length(); i++) {
            int value = BASE32_ALPHABET.indexOf(secret.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base32 TOTP secret.");
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                if (index < out.length) {
                    // Only the 8 bits just completed are taken, since the byte cast drops
                    // everything above them. This is why the growing buffer never needs masking.
                    out[index++] = (byte) (buffer >> bits);
                }
            }
        }
        // A single character gives 5 / 8 = 0 bytes, so a secret too short for one byte is rejected
        // here.
        if (out.length == 0) {
            throw new IllegalArgumentException("Invalid Base32 TOTP secret.");
        }
        return out;
    }
}
