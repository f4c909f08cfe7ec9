package com.fenrivel.halovpnpro.pay.link;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The signed-in user's offer state from offer-tags-used: the server's user type, whether winback
 * or retention offers are excluded (null = not said), and the offer tags already used.
 */
public class SubscriptionStatus {
    public String userType;
    public Boolean excludeWinback;
    public Boolean excludeRetention;
    public Collection<String> winbackTags = new ArrayList<>();
    public Collection<String> retentionTags = new ArrayList<>();

    /** No server state: nothing said, no tags used. */
    public static SubscriptionStatus empty() {
        return new SubscriptionStatus();
    }

    public static SubscriptionStatus fromJson(JSONObject json) {
        SubscriptionStatus status = new SubscriptionStatus();
        status.userType = json.isNull("userType") ? null : json.optString("userType", null);
        status.excludeWinback = json.isNull("excludeWinback") ? null : json.optBoolean("excludeWinback");
        status.excludeRetention = json.isNull("excludeRetention") ? null : json.optBoolean("excludeRetention");
        status.winbackTags = readTags(json.optJSONArray("winbackTags"));
        status.retentionTags = readTags(json.optJSONArray("retentionTags"));
        return status;
    }

    private static List<String> readTags(JSONArray array) {
        List<String> tags = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String tag = array.optString(i, null);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }
}
