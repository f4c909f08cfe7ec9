/*
 * Splits a random 32-byte key through TotpShamir.INSTANCE into three shares with a threshold of
 * two. It checks that each pair combines back to the key, that no share carries the key in plain
 * after its first byte, and that a single share or a repeated share is refused. A second test
 * rebuilds a share at a chosen x around a known share and joins it with a third.
 */
package com.fenrivel.halovpnpro.totp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The 2-of-3 split of the vault key: any two shares rejoin it, one alone does not. */
@RunWith(RobolectricTestRunner.class)
public class TotpShamirTest {

    @Test
    public void anyTwoOfThreeSharesRejoinTheKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // Shares come back in x order, so the recovery test treats get(0) as x=1 and get(1) as
        // x=2.
        List<byte[]> shares = TotpShamir.INSTANCE.split(key, 2, 3);
        assertArrayEquals(key, TotpShamir.INSTANCE.combine(Arrays.asList(shares.get(0), shares.get(1))));
        // The order of shares in the list does not matter.
        assertArrayEquals(key, TotpShamir.INSTANCE.combine(Arrays.asList(shares.get(2), shares.get(0))));
        assertArrayEquals(key, TotpShamir.INSTANCE.combine(Arrays.asList(shares.get(1), shares.get(2))));
        for (byte[] share : shares) {
            // The first byte is skipped; comparing the rest shows that no share holds the raw key.
            assertFalse(Arrays.equals(key, Arrays.copyOfRange(share, 1, share.length)));
        }
        assertThrows(IllegalArgumentException.class,
                () -> TotpShamir.INSTANCE.combine(Collections.singletonList(shares.get(0))));
        // The same share twice gives only one distinct point, which is below the threshold of two.
        assertThrows(IllegalArgumentException.class,
                () -> TotpShamir.INSTANCE.combine(Arrays.asList(shares.get(1), shares.get(1))));
    }

    @Test
    public void shareRebuiltAroundAKnownShareJoinsWithIt() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        List<byte[]> shares = TotpShamir.INSTANCE.split(key, 2, 3);
        // Recovery: from the server share (x=2) and the rebuilt key, a new client share (x=1).
        byte[] client = TotpShamir.INSTANCE.splitWithKnownShare(key, shares.get(1), Collections.singletonList(1)).get(0);
        assertArrayEquals(shares.get(0), client);
        // The rebuilt share joins with the x=3 share to give the key.
        assertArrayEquals(key, TotpShamir.INSTANCE.combine(Arrays.asList(client, shares.get(2))));
    }
}
