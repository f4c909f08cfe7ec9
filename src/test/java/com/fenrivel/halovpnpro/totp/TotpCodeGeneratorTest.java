/*
 * Checks TotpCodeGenerator.generate against known code vectors for SHA1, SHA256 and SHA512. It
 * then checks how an entry's digits, algorithm and period are clamped or defaulted, how the
 * remaining seconds are counted, and that a secret outside Base32 is refused. Each check builds a
 * TotpEntry, sets its fields and reads the code or remainingSeconds from the result, for a time
 * given in milliseconds.
 */
package com.fenrivel.halovpnpro.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RFC 6238 codes: the published vectors (Appendix B), the countdown, clamping and a bad secret. */
@RunWith(RobolectricTestRunner.class)
public class TotpCodeGeneratorTest {
    /**
     * Base32 keys of the published vectors, one per hash; the SHA256 and SHA512 keys are longer
     * and end in '=' padding, which the generator must accept.
     */
    private static final String SHA1_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    private static final String SHA256_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====";
    private static final String SHA512_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
            + "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=";

    /**
     * Fixes the period at 30 and turns seconds into the milliseconds generate takes, so 59 s
     * becomes 59000 ms.
     */
    private static String code(String secret, String algorithm, int digits, long seconds) {
        TotpEntry entry = new TotpEntry();
        entry.secret = secret;
        entry.algorithm = algorithm;
        entry.digits = digits;
        entry.period = 30;
        return TotpCodeGenerator.generate(entry, seconds * 1000L).code;
    }

    @Test
    public void codesMatchRfc6238Vectors() {
        assertEquals("94287082", code(SHA1_KEY, "SHA1", 8, 59));
        assertEquals("07081804", code(SHA1_KEY, "SHA1", 8, 1111111109L));
        assertEquals("14050471", code(SHA1_KEY, "SHA1", 8, 1111111111L));
        assertEquals("89005924", code(SHA1_KEY, "SHA1", 8, 1234567890L));
        assertEquals("69279037", code(SHA1_KEY, "SHA1", 8, 2000000000L));
        assertEquals("65353130", code(SHA1_KEY, "SHA1", 8, 20000000000L));
        assertEquals("46119246", code(SHA256_KEY, "SHA256", 8, 59));
        assertEquals("68084774", code(SHA256_KEY, "SHA256", 8, 1111111109L));
        // Lower-case "sha512" gives the SHA512 vector, so the algorithm name matches without
        // regard to case.
        assertEquals("90693936", code(SHA512_KEY, "sha512", 8, 59));
        assertEquals("25091201", code(SHA512_KEY, "SHA512", 8, 1111111109L));
    }

    @Test
    public void digitsPeriodAndCountdownFollowTheEntry() {
        // Six digits keep the low six of the eight-digit value: 94287082 mod 1,000,000 = 287082.
        assertEquals("287082", code(SHA1_KEY, "SHA1", 6, 59));
        // Digits are clamped to 6..8, an unknown algorithm is SHA1.
        assertEquals("287082", code(SHA1_KEY, "MD5", 4, 59));
        // A null algorithm falls back to SHA1, and 9 digits is cut to 8, which gives the full
        // vector.
        assertEquals("94287082", code(SHA1_KEY, null, 9, 59));

        TotpEntry entry = new TotpEntry();
        // Lower case, spaces and hyphens in the secret are all accepted.
        entry.secret = "gezd gnbv-gy3t qojq";
        entry.digits = 6;
        // Period 0 counts as 30: at 59 s, 30 - 59 mod 30 = 1; at 60 s the remainder is 0, and a
        // full 30 is shown rather than 0.
        entry.period = 0;
        assertEquals(1, TotpCodeGenerator.generate(entry, 59_000L).remainingSeconds);
        assertEquals(30, TotpCodeGenerator.generate(entry, 60_000L).remainingSeconds);
        // Period 5 is raised to 10: at 60 s, 10 - 60 mod 10 = 10.
        entry.period = 5;
        assertEquals(10, TotpCodeGenerator.generate(entry, 60_000L).remainingSeconds);
    }

    @Test
    public void secretThatIsNotBase32Throws() {
        TotpEntry entry = new TotpEntry();
        // The characters 1, 8, 9, 0 and ! lie outside the Base32 alphabet A–Z, 2–7.
        entry.secret = "NOT-BASE32-1890!";
        entry.digits = 6;
        entry.period = 30;
        assertThrows(IllegalArgumentException.class, () -> TotpCodeGenerator.generate(entry, 0L));
        // An empty secret is refused the same way rather than yielding a code.
        entry.secret = "";
        assertThrows(IllegalArgumentException.class, () -> TotpCodeGenerator.generate(entry, 0L));
    }
}
