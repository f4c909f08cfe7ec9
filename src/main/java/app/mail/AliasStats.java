/*
 * Builds alias usage counters from an API JSON reply, reading either the reply itself or its
 * nested "stats" object. parse tries each counter under one name and then under an alternative
 * name, and defaults it to zero. It then takes a bounce rate from the reply, or derives one from
 * the parsed counts.
 */
package app.mail;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Field names in the API: nb_forward, nb_reply, nb_block, nb_spam, nb_bounce, bounce_rate
 */
public class AliasStats {
    @NonNull
    public static AliasStats create() {
        return new AliasStats();
    }
    public long aliasCount;
    public long forwardCount;
    public long replyCount;
    public long blockCount;
    public long bounceCount;
    public long spamCount;
    /** Percentage of emails that bounced. Uses `bounce_rate` if present. */
    public double bounceRate;

    @NonNull
    public static AliasStats parse(@NonNull JSONObject json) {
        // When a "stats" object is present, every later lookup reads only from it, so counters
        // sitting beside it at the top level are ignored.
        JSONObject stats = json.optJSONObject("stats");
        if (stats != null) {
            json = stats;
        }

        AliasStats result = new AliasStats();
        result.aliasCount = json.optLong("nb_alias", json.optLong("alias_count", 0));
        result.forwardCount = json.optLong("nb_forward", json.optLong("forward_count", 0));
        result.replyCount = json.optLong("nb_reply", json.optLong("reply_count", 0));
        result.blockCount = json.optLong("nb_block", json.optLong("block_count", 0));
        result.bounceCount = json.optLong("nb_bounce", json.optLong("nb_bounced", json.optLong("bounce_count", 0)));
        result.spamCount = json.optLong("nb_spam", json.optLong("spam_count", 0));

        if (json.has("bounce_rate")) {
            result.bounceRate = json.optDouble("bounce_rate", 0);
        } else if (json.has("bounce_rate_percent")) {
            result.bounceRate = json.optDouble("bounce_rate_percent", 0);
        } else {
            // The derived rate divides bounces by the sum of the other four counters, not counting
            // the bounces themselves. For example, 5 bounces against 40 forwards, 8 replies, 2
            // blocks and 0 spam gives 5 * 100 / 50 = 10.0. When all four counters are zero the
            // rate stays 0 instead of dividing by zero.
            long total = result.forwardCount + result.replyCount + result.blockCount + result.spamCount;
            result.bounceRate = total > 0 ? (result.bounceCount * 100.0) / total : 0;
        }
        return result;
    }
}
