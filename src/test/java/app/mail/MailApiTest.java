package app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenrivel.halovpnpro.ui.HaloMailBaseTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every mail call rests on: the exchanged token and its one retry. */
@RunWith(RobolectricTestRunner.class)
public class MailApiTest extends HaloMailBaseTest {

    @Test
    public void tokenTheServerRefusesIsReplacedOnce() {
        TokenCache cache = TokenCache.getInstance();
        synchronized (cache) {
            cache.token = "no-longer-valid";
            cache.tokenExpiresAt = System.currentTimeMillis() + 600_000;
        }
        HomeSnapshot[] home = new HomeSnapshot[1];
        String[] error = {"none yet"};
        MailApi.getInstance().getMobileHome(main, false, 5, (snapshot, raw, message) -> {
            home[0] = snapshot;
            error[0] = message;
        });
        await("the home", () -> !"none yet".equals(error[0]));
        assertEquals(null, error[0]);
        assertEquals(1, home[0].home.mailboxes.size());
        assertNotEquals("no-longer-valid", cache.cachedToken());
    }
}
