/*
 * Models one site registration entry from a JSON listing: its timestamps, mail and contact counts,
 * signal and risk descriptors, primary alias and the aliases attached to it. parse reads most
 * values under a camelCase key first and a snake_case key second through small helpers. It
 * converts time values to epoch milliseconds with toMillis and parses nested alias objects into
 * AliasEntry items. matches filters records by a case-insensitive substring over the site name,
 * domain and alias emails.
 */
package app.mail;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationRecord {
    public String domain;
    public String siteName;
    public long firstSeen;
    public long lastSeen;
    public int contactCount;
    public int mailCount;
    public String source;
    public String confidence;

    public String signalCode;
    public String signalLabel;
    public String signalDescription;

    public String riskCode;
    public String riskLabel;
    public String riskDescription;

    public long primaryAliasId;
    public String primaryAliasEmail;
    public String primaryAliasLabel;

    public boolean aliasPaused;
    public int aliasCount;
    public List<AliasEntry> aliases = new ArrayList<>();

    /**
     * One alias attached to the registration. JSON null strings become empty strings, and enabled
     * stays true unless the key is present with a false value.
     */
    public static class AliasEntry {
        public long id;
        public String email;
        public boolean enabled = true;
        public String name;
        public String category;

        public AliasEntry() {
        }

        public static AliasEntry parse(JSONObject alias) {
            AliasEntry entry = new AliasEntry();
            entry.id = alias.optLong("id", 0);
            entry.email = alias.isNull("email") ? "" : alias.optString("email", "");
            // A missing key means enabled. A present key is read by optBoolean, which also accepts
            // the strings "true" and "false" and falls back to true for any other value.
            entry.enabled = !alias.has("enabled") || alias.optBoolean("enabled", true);
            entry.name = alias.isNull("name") ? "" : alias.optString("name", "");
            entry.category = alias.isNull("category") ? "" : alias.optString("category", "");
            return entry;
        }
    }

    public RegistrationRecord() {
    }

    public static RegistrationRecord parse(JSONObject entry) {
        RegistrationRecord record = new RegistrationRecord();
        record.domain = entry.optString("domain", "");
        record.siteName = entry.optString("siteName", entry.optString("site_name", ""));
        record.firstSeen = toMillis(entry.opt("firstSeen"));
        // The camelCase timestamp takes precedence; the snake_case key is read only when the first
        // gives no positive time.
        if (record.firstSeen <= 0) {
            record.firstSeen = toMillis(entry.opt("first_seen"));
        }

        record.lastSeen = toMillis(entry.opt("lastSeen"));
        if (record.lastSeen <= 0) {
            record.lastSeen = toMillis(entry.opt("last_seen"));
        }

        // The mail count falls back through its two spellings and then to the contact count.
        // contactCount in turn falls back to the mail count just computed, so a reply carrying
        // only one of them fills both: contact_count 7 alone gives mailCount 7 and contactCount 7.
        record.mailCount = entry.optInt("mailCount", entry.optInt("mail_count", entry.optInt("contactCount", entry.optInt("contact_count", 0))));
        record.contactCount = entry.optInt("contactCount", entry.optInt("contact_count", record.mailCount));
        record.source = entry.isNull("source") ? "" : entry.optString("source", "");
        record.confidence = firstString(entry, "confidence", "confidence_level");
        record.signalCode = firstString(entry, "signalCode", "signal_code");
        record.signalLabel = firstString(entry, "signalLabel", "signal_label");
        record.signalDescription = firstString(entry, "signalDescription", "signal_description");
        record.riskCode = firstString(entry, "riskCode", "risk_code");
        record.riskLabel = firstString(entry, "riskLabel", "risk_label");
        record.riskDescription = firstString(entry, "riskDescription", "risk_description");
        record.primaryAliasId = firstLong(entry, "primaryAliasId", "primary_alias_id");
        record.primaryAliasEmail = firstString(entry, "primaryAliasEmail", "primary_alias_email");
        record.primaryAliasLabel = firstString(entry, "primaryAliasLabel", "primary_alias_label");
        record.aliasPaused = firstBoolean(entry, "aliasPaused", "alias_paused");
        // The aliases list is still empty at this point, so without an explicit count this
        // fallback gives 0. The check after parsing then replaces any count of zero or less with
        // the number of parsed aliases.
        record.aliasCount = entry.optInt("aliasCount", entry.optInt("alias_count", record.aliases.size()));

        JSONArray aliasArray = entry.optJSONArray("aliases");
        if (aliasArray != null) {
            for (int i = 0; i < aliasArray.length(); i++) {
                JSONObject item = aliasArray.optJSONObject(i);
                if (item != null) {
                    record.aliases.add(AliasEntry.parse(item));
                }
            }
        }

        if (record.aliasCount <= 0) {
            record.aliasCount = record.aliases.size();
        }
        return record;
    }

    /**
     * Uses the first key only when it is present and not JSON null. Otherwise it uses the second
     * key unless that key is null or missing, since isNull also reports true for absent keys.
     * Numbers come back in their text form through optString.
     */
    public static String firstString(JSONObject obj, String first, String second) {
        if (obj.has(first) && !obj.isNull(first)) {
            return obj.optString(first, "");
        }
        if (!obj.isNull(second)) {
            return obj.optString(second, "");
        }
        return "";
    }

    /**
     * The second key is read directly with a false default, so when both keys are missing or null
     * the result is false.
     */
    public static boolean firstBoolean(JSONObject obj, String first, String second) {
        if (obj.has(first) && !obj.isNull(first)) {
            return obj.optBoolean(first, false);
        }
        return obj.optBoolean(second, false);
    }

    public static long firstLong(JSONObject obj, String first, String second) {
        if (obj.has(first) && !obj.isNull(first)) {
            return obj.optLong(first, 0);
        }
        return obj.optLong(second, 0);
    }

    /**
     * The seconds threshold here is 1_000_000_000_000, and only positive values are scaled. For
     * example, 1_000_000 becomes 1_000_000_000 ms, 1_000_000_000_000 stays as it is, and zero or
     * negative values come back unchanged.
     */
    public static long toMillis(Object value) {
        if (value == null || value == JSONObject.NULL) return 0;
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            if (number > 0 && number < 1_000_000_000_000L) {
                return number * 1000L;
            }
            return number;
        }

        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) return 0;
        try {
            long number = Long.parseLong(text);
            if (number > 0 && number < 1_000_000_000_000L) {
                return number * 1000L;
            }
            return number;
        } catch (Exception ignored) {
            // Fall through to instant parsing.
        }
        // Text that is neither a long nor an ISO-8601 instant gives 0.
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * A null or empty query matches every record. The query is lowercased once here and contains
     * lowercases each field with the default locale, so the match is case-insensitive and null
     * fields never match. Alias names and categories are not searched.
     */
    public boolean matches(@Nullable String query) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String q = query.toLowerCase();
        if (contains(siteName, q) || contains(domain, q)) {
            return true;
        }
        for (AliasEntry alias : aliases) {
            if (contains(alias.email, q)) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(@Nullable String source, @NonNull String query) {
        return source != null && source.toLowerCase().contains(query);
    }
}
