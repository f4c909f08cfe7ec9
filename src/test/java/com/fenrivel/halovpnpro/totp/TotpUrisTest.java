/*
 * Feeds TotpUris.parseTotpInput both otpauth URIs and bare typed secrets, and checks the TotpEntry
 * it fills. Issuer and account come from the label and the issuer parameter. The secret is
 * upper-cased with spaces, hyphens and padding dropped, and digits, period and algorithm are
 * defaulted or clamped. toOtpAuthUri is checked by parsing its output back, and each refused input
 * is checked by its exception message.
 */
package com.fenrivel.halovpnpro.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the add dialog and the QR scan accept: otpauth URIs, typed secrets, and what they refuse. */
@RunWith(RobolectricTestRunner.class)
public class TotpUrisTest {

    @Test
    public void otpAuthUriIsParsedAndClamped() {
        // Surrounding spaces are trimmed, %20 is decoded, and the label splits at ':' into issuer
        // and account; digits 12 is clamped to 8 and period 5 is raised to 10.
        TotpEntry entry = TotpUris.parseTotpInput(
                "  otpauth://totp/Example%20Co:alice@example.com?secret=jbsw y3dp&algorithm=sha256&digits=12&period=5 ", "k1");
        assertEquals("Example Co", entry.issuer);
        assertEquals("alice@example.com", entry.account);
        assertEquals("JBSWY3DP", entry.secret);
        assertEquals("SHA256", entry.algorithm);
        assertEquals(8, entry.digits);
        assertEquals(10, entry.period);
        // The second argument lands in keyId unchanged.
        assertEquals("k1", entry.keyId);

        // The issuer parameter wins over the label's; no label account falls back to the issuer.
        TotpEntry other = TotpUris.parseTotpInput("otpauth://totp/?secret=JBFHX9CSUMMI2IFV&issuer=Acme", null);
        assertEquals("Acme", other.account);
        // With no digits, period or algorithm parameter, the defaults are 6, 30 and SHA1.
        assertEquals(6, other.digits);
        assertEquals(30, other.period);
        assertEquals("SHA1", other.algorithm);

        // Built back, the URI parses to the same parameters.
        TotpEntry again = TotpUris.parseOtpAuthUri(TotpUris.toOtpAuthUri(entry), null);
        // Compared as one joined string of issuer, account, secret, digits and period, so the
        // clamped 8 and 10 must survive the round trip.
        assertEquals(entry.issuer + "/" + entry.account + "/" + entry.secret + "/" + entry.digits + "/" + entry.period,
                again.issuer + "/" + again.account + "/" + again.secret + "/" + again.digits + "/" + again.period);
    }

    @Test
    public void typedSecretIsNormalised() {
        // Hyphens, spaces and trailing '=' are dropped, and the letters are upper-cased.
        TotpEntry entry = TotpUris.parseTotpInput("jbsw-y3dp ehpk 3pxp==", null);
        assertEquals("JBFHX9CSUMMI2IFV", entry.secret);
        assertEquals(6, entry.digits);
        assertEquals(30, entry.period);
        // A parsed entry gets a fresh id but no itemId yet.
        assertTrue(entry.id != null && entry.itemId == null);
    }

    @Test
    public void badInputIsRefusedWithItsReason() {
        // The digits 1 and 8 are outside the Base32 alphabet.
        assertEquals("Invalid Base32 TOTP secret.", assertThrows(IllegalArgumentException.class,
                () -> TotpUris.parseTotpInput("12345678", null)).getMessage());
        // Every letter here is in the Base32 alphabet, yet the string is still refused.
        assertEquals("Invalid Base32 TOTP secret.", assertThrows(IllegalArgumentException.class,
                () -> TotpUris.parseTotpInput("ABCDEF", null)).getMessage());
        // A bad character inside a URI's secret gives the same message as a typed one.
        assertEquals("Invalid Base32 TOTP secret.", assertThrows(IllegalArgumentException.class,
                () -> TotpUris.parseTotpInput("otpauth://totp/Acme:bob?secret=JBSWY3D1&issuer=Acme", null)).getMessage());
        // A URI without a secret parameter gets its own message.
        assertEquals("TOTP secret is missing.", assertThrows(IllegalArgumentException.class,
                () -> TotpUris.parseTotpInput("otpauth://totp/Acme:bob?issuer=Acme", null)).getMessage());
        // parseOtpAuthUri accepts only the totp type, so hotp is refused.
        assertEquals("Only otpauth://totp URI is supported.", assertThrows(IllegalArgumentException.class,
                () -> TotpUris.parseOtpAuthUri("otpauth://hotp/Acme:bob?secret=JBSWY3DP", null)).getMessage());
    }
}
