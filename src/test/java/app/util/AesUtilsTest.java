package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server list's passwords: AES/CBC under the list key, as the bundled list carries them. */
@RunWith(RobolectricTestRunner.class)
public class AesUtilsTest {
    private static final String KEY = "HaloListKey2026A";

    @Test
    public void decryptsBundledPasswordAndFailsToEmptyOnWrongKey() {
        assertEquals("free-jp1-pass", AesUtils.decrypt("pBBOErHZJWqHW0csyy4Hyg==", KEY));
        assertEquals("", AesUtils.decrypt("pBBOErHZJWqHW0csyy4Hyg==", "WrongListKey2026"));
    }
}
