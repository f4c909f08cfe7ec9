/*
 * Reads an unread-notification summary from a JSON result, taking the count from one of three keys
 * and clamping negative values to 0. hasUnread uses an explicit flag when present, and otherwise
 * means the count is above zero.
 */
package app.mail;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class UnreadCount {
    public boolean hasUnread;
    public int count;

    @NonNull
    public static UnreadCount parse(@NonNull JSONObject result) {
        UnreadCount unread = new UnreadCount();
        unread.count = Math.max(0, result.optInt("unread_count", result.optInt("unreadCount", result.optInt("count", 0))));
        unread.hasUnread = result.optBoolean("has_unread", result.optBoolean("hasUnread", unread.count > 0));
        return unread;
    }
}
