/*
 * Builds a mutable Notification from one JSON object. Each field is read under several key
 * spellings with first-present-key helpers, and defaults are filled in so that no text field and
 * not the action target is left null. The action target is kept as raw JSON and read later through
 * actionTargetLong and actionTargetString, which reuse the same helpers.
 */
package app.mail;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notification {
    public long id;
    public String title = "";
    public String body = "";
    public String type = "";
    public String actionType = "";
    public JSONObject actionTarget = new JSONObject();
    public String actionLabel = "";
    public String actionLabelKey = "";
    public String createdAt = "";
    public long createdAtMillis;
    public boolean read;

    public static Notification fromJson(JSONObject o) {
        Notification n = new Notification();
        // id comes from the first present key even if its value is not numeric, in which case it
        // is 0.
        n.id = firstLong(o, "id", "notification_id", "notificationId");
        n.title = firstString(o, "title", "subject", "name");
        n.body = firstString(o, "body", "message", "content", "text", "description");
        n.type = firstString(o, "type", "category", "kind");
        n.actionType = firstString(o, "action_type", "actionType");
        JSONObject actionTarget = o.optJSONObject("action_target");
        if (actionTarget == null) actionTarget = o.optJSONObject("actionTarget");
        n.actionTarget = actionTarget == null ? new JSONObject() : actionTarget;
        n.actionLabel = firstString(o, "action_label", "actionLabel");
        n.actionLabelKey = firstString(o, "action_label_key", "actionLabelKey");
        n.createdAt = firstString(o, "created_at", "createdAt", "date", "time", "timestamp");
        n.createdAtMillis = firstTimeMillis(o, "created_at", "createdAt", "date", "time", "timestamp", "created_at_ms");
        // A missing title takes the type, or the word Notification when the type is empty too.
        if (TextUtils.isEmpty(n.title)) n.title = TextUtils.isEmpty(n.type) ? "Notification" : n.type;
        if (TextUtils.isEmpty(n.body)) n.body = "";
        // The first present read-state key decides. unread is inverted, so {"unread":false} means
        // read, and with no such key at all the notification counts as unread.
        if (o.has("read")) n.read = o.optBoolean("read", false);
        else if (o.has("is_read")) n.read = o.optBoolean("is_read", false);
        else if (o.has("seen")) n.read = o.optBoolean("seen", false);
        else if (o.has("unread")) n.read = !o.optBoolean("unread", true);
        else n.read = false;
        return n;
    }

    public static long firstLong(JSONObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key)) return o.optLong(key, 0L);
        }
        return 0L;
    }

    /**
     * A present key whose value is blank or the literal null is passed over, so the next key is
     * tried.
     */
    public static String firstString(JSONObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key)) {
                String value = cleanString(o.optString(key, ""));
                if (!TextUtils.isEmpty(value)) return value;
            }
        }
        return "";
    }

    /**
     * Only numeric values count, so a text created_at is skipped and a later numeric key such as
     * created_at_ms is used. For example, 1500 becomes 1500000, while zero, negatives and values
     * of 10^10 or more are returned unchanged.
     */
    public static long firstTimeMillis(JSONObject o, String... keys) {
        for (String key : keys) {
            if (!o.has(key)) continue;
            Object value = o.opt(key);
            if (value instanceof Number) {
                long ms = ((Number) value).longValue();
                // Positive values below 10^10 are taken as seconds
                return ms > 0L && ms < 10000000000L ? ms * 1000L : ms;
            }
        }
        return 0L;
    }

    public boolean hasActionType() {
        return !TextUtils.isEmpty(actionType);
    }

    /**
     * actionTarget is never null after fromJson, so these lookups simply return 0 or empty text
     * when the key is absent.
     */
    public long actionTargetLong(String... keys) {
        return firstLong(actionTarget, keys);
    }

    public String actionTargetString(String... keys) {
        return firstString(actionTarget, keys);
    }

    public static String cleanString(String value) {
        if (value == null) return "";
        String clean = value.trim();
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }
}
