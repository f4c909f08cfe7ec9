/*
 * Checks three mail-side rules: a cached token the server refuses is replaced and the home request
 * still succeeds, a profile record parsed from JSON nulls comes out inactive with empty strings,
 * and inbox rows take their alias from "to" or "from.email" and show the sender without quotes.
 */
package app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.fenrivel.halovpnpro.ui.HaloMailBaseTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every mail call rests on: the exchanged token and its one retry. */
@RunWith(RobolectricTestRunner.class)
public class MailApiTest extends HaloMailBaseTest {

    @Test
    public void tokenTheServerRefusesIsReplacedOnce() {
        TokenCache cache = TokenCache.getInstance();
        // Both fields are set under the cache's monitor, so any code that locks the same object
        // sees them change together.
        synchronized (cache) {
            cache.token = "no-longer-valid";
            // The expiry is ten minutes (600_000 ms) ahead, so the token looks valid locally and
            // only the server's refusal can make the call replace it.
            cache.tokenExpiresAt = System.currentTimeMillis() + 600_000;
        }
        HomeSnapshot[] home = new HomeSnapshot[1];
        // The "none yet" sentinel tells "no callback yet" apart from a callback whose message is
        // null; await polls until the sentinel changes.
        String[] error = {"none yet"};
        MailApi.getInstance().getMobileHome(main, false, 5, (snapshot, raw, message) -> {
            home[0] = snapshot;
            error[0] = message;
        });
        await("the home", () -> !"none yet".equals(error[0]));
        // A null message is the success case.
        assertEquals(null, error[0]);
        assertEquals(1, home[0].home.mailboxes.size());
        assertNotEquals("no-longer-valid", cache.cachedToken());
    }

    @Test
    public void aClaimWithNullFieldsIsNotActive() throws Exception {
        // The fields are JSON nulls, not missing keys.
        ProfileRecord claim = ProfileRecord.parse(new JSONObject("{\"recovery\":{\"email\":null,\"status\":null}}"));
        assertFalse(claim.active);
        assertEquals("", claim.email);
        assertEquals("", claim.status);
    }

    @Test
    public void rowsShowPlainAddressesForTheirAliasAndSender() throws Exception {
        // The alias is JSONObject.NULL, so it comes from "to", and the quotes around the display
        // name are dropped from the sender.
        InboxMessage forwarded = InboxMessage.fromJson(new JSONObject()
                .put("alias", JSONObject.NULL).put("to", "shop@alias.example").put("subject", "Order 1")
                .put("from_name", "\"Alice\" <a@x.io>").put("from_email", "a@x.io"), "INBOX");
        assertEquals("shop@alias.example", forwarded.alias);
        assertEquals("Alice <a@x.io>", forwarded.sender);
        // This row has neither "alias" nor "to", so its alias is taken from the nested from.email.
        InboxMessage reply = InboxMessage.fromJson(new JSONObject()
                .put("folder", "Replies").put("subject", "Re: Order 1")
                .put("from", new JSONObject().put("email", "shop@alias.example")), "INBOX");
        assertEquals("shop@alias.example", reply.alias);
    }
}
