/*
 * Holds one mail folder's name, label, message counts and virtual flag, read from JSON that may
 * use camelCase or snake_case keys.
 */
package app.mail;

import android.text.TextUtils;

import org.json.JSONObject;

public class MailFolder {
    public final String name;
    public final String displayName;
    public final int totalCount;
    public final int unreadCount;
    public final boolean virtualFolder;

    public MailFolder(String name, String displayName, int totalCount, int unreadCount, boolean virtualFolder) {
        this.name = name;
        this.displayName = displayName;
        // Negative counts from the source are clamped to 0.
        this.totalCount = Math.max(totalCount, 0);
        this.unreadCount = Math.max(unreadCount, 0);
        this.virtualFolder = virtualFolder;
    }

    public static MailFolder fromJson(JSONObject json) {
        String safeName = json.optString("name", "");
        // camelCase keys win over snake_case ones; an empty display name falls back to the raw
        // name read here, while a missing name field becomes "INBOX".
        String safeDisplayName = json.optString("displayName", json.optString("display_name", safeName));
        return new MailFolder(
                TextUtils.isEmpty(safeName) ? "INBOX" : safeName,
                TextUtils.isEmpty(safeDisplayName) ? safeName : safeDisplayName,
                json.optInt("totalCount", json.optInt("total_count", 0)),
                json.optInt("unreadCount", json.optInt("unread_count", 0)),
                json.optBoolean("virtualFolder", json.optBoolean("virtual_folder", false))
        );
    }
}
