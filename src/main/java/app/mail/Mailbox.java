package app.mail;

import org.json.JSONObject;

/**
 * A real inbox the aliases forward to.
 */
public class Mailbox {
    public long id;
    public String email;
    /** The label the user gave the inbox ("label", else "name"); may be empty. */
    public String label;
    public boolean verified;
    public boolean isDefault;

    /**
     * Missing fields get defaults: id 0, empty texts, not verified, not default.
     */
    public static Mailbox fromJson(JSONObject json) {
        Mailbox mailbox = new Mailbox();
        mailbox.id = json.optLong("id", 0L);
        mailbox.email = json.optString("email", "").trim();
        String label = json.optString("label", "").trim();
        if (label.isEmpty() || "null".equals(label)) {
            label = json.optString("name", "").trim();
        }
        mailbox.label = "null".equals(label) ? "" : label;
        mailbox.verified = json.optBoolean("verified", false);
        mailbox.isDefault = json.optBoolean("default", false);
        return mailbox;
    }
}
