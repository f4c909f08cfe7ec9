/*
 * Turns one alias JSON object into a flat record of identity, status, deletion dates, traffic
 * counters, latest activity and owning mailbox. fromJson reads the fields in a fixed order because
 * deletion state is derived from earlier values: the delete date feeds the deleted flag, which
 * then forces enabled off. Date strings are converted to epoch seconds, with 0 meaning absent or
 * unparseable. Missing strings become "", except latestAction and mailboxEmail, which stay null
 * when their source object is absent.
 */
package app.mail;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public class AliasEntry {
    public long id;
    public String email;
    public String name;
    public boolean enabled;
    public long creationTimestamp;
    public long mailboxId;
    public String mailboxEmail;
    public String note;
    public String category;
    public String deletedAt;
    public String scheduledDeleteAt;
    public long deletedAtEpoch;
    public long scheduledDeleteAtEpoch;
    public int retentionDays;
    public int forwardCount;
    public int replyCount;
    public int blockCount;
    public String latestAction;
    public long latestActivityTime;
    public boolean deleted;
    public boolean pendingDelete;

    public static AliasEntry fromJson(JSONObject json) {
        AliasEntry item = new AliasEntry();
        // optLong without a fallback gives 0 for a missing or non-numeric id, and HomeSummary's
        // duplicate check treats 0 as having no id.
        item.id = json.optLong("id");
        item.email = clean(json.optString("email", ""));
        item.name = clean(json.optString("name", ""));
        // A missing "enabled" field counts as enabled.
        item.enabled = json.optBoolean("enabled", true);
        item.creationTimestamp = json.optLong("creation_timestamp", 0L);
        item.note = clean(json.optString("note", ""));
        item.category = clean(json.optString("category", ""));
        // "delete_on" wins over "deleted_at" when both hold text; the result is already cleaned,
        // so the outer clean changes nothing.
        item.deletedAt = clean(firstNonEmptyString(json, "delete_on", "deleted_at"));
        item.scheduledDeleteAt = clean(json.optString("scheduled_delete_at", ""));
        // An alias counts as deleted when soft-deleted, pending deletion or carrying a delete date;
        // a deleted alias is also reported as pending deletion.
        item.pendingDelete = json.optBoolean("pending_delete", false);
        item.deleted = json.optBoolean("soft_deleted", false)
                || item.pendingDelete
                || !item.deletedAt.isEmpty();
        item.pendingDelete = item.pendingDelete || item.deleted;
        item.deletedAtEpoch = parseEpochSeconds(item.deletedAt);
        item.scheduledDeleteAtEpoch = parseEpochSeconds(item.scheduledDeleteAt);
        item.retentionDays = json.optInt("retention_days", 0);
        // A deleted alias is always reported disabled, whatever the "enabled" field said.
        if (item.deleted) {
            item.enabled = false;
        }
        item.forwardCount = json.optInt("nb_forward", 0);
        item.replyCount = json.optInt("nb_reply", 0);
        item.blockCount = json.optInt("nb_block", 0);
        JSONObject latest = json.optJSONObject("latest_activity");
        if (latest != null) {
            item.latestAction = clean(latest.optString("action", ""));
            item.latestActivityTime = latest.optLong("timestamp", 0L);
        }
        // The owning mailbox comes from a single "mailbox" object, or else from the first object
        // in a "mailboxes" array; with neither, mailboxId stays 0.
        JSONObject mailbox = json.optJSONObject("mailbox");
        if (mailbox == null) {
            JSONArray mailboxes = json.optJSONArray("mailboxes");
            if (mailboxes != null && mailboxes.length() > 0) {
                mailbox = mailboxes.optJSONObject(0);
            }
        }
        if (mailbox != null) {
            item.mailboxId = mailbox.optLong("id", 0L);
            item.mailboxEmail = clean(mailbox.optString("email", ""));
        }
        return item;
    }

    public static String clean(String str) {
        if (str == null) {
            return "";
        }
        String trimmed = str.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    public static String firstNonEmptyString(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = clean(json.optString(key, ""));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * str must not be null, and fromJson only passes cleaned values; text that Instant.parse
     * rejects yields 0 instead of an exception.
     */
    public static long parseEpochSeconds(String str) {
        if (str.isEmpty()) {
            return 0L;
        }
        try {
            return Instant.parse(str).getEpochSecond();
        } catch (Exception e) {
            return 0L;
        }
    }
}
