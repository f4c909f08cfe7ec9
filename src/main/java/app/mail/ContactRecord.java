/*
 * Turns token entries from an API result into records. parseList collects an optional standalone
 * default token object plus a "tokens" array, and parses each entry through parse and clean. A
 * default-alias token string named in the result marks any record whose token equals it. Records
 * with an empty token are dropped, and the standalone default entry, when kept, comes first in the
 * list.
 */
package app.mail;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactRecord {
    public long id;
    @NonNull
    public String token = "";
    @NonNull
    public String status = "active";
    public boolean autoCreateEnabled;
    public boolean defaultForAlias;
    public boolean isDefaultToken;
    @NonNull
    public String createdAt = "";
    @NonNull
    public String retiredAt = "";

    /**
     * Null input, surrounding whitespace and the literal text "null" in any letter case all become
     * an empty string, so callers only need to test for emptiness.
     */
    public static String clean(@Nullable String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    @NonNull
    public static String firstString(@NonNull JSONObject object, @NonNull String... names) {
        for (String name : names) {
            String value = clean(object.optString(name, ""));
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    @NonNull
    public static ContactRecord parse(@NonNull JSONObject object) {
        ContactRecord record = new ContactRecord();
        record.id = object.optLong("id", 0);
        record.token = clean(object.optString("token", ""));
        // A missing status defaults to "active", but a status that is present and empty cleans to
        // an empty string.
        record.status = clean(object.optString("status", "active"));
        record.autoCreateEnabled = object.optBoolean("auto_create_enabled", false);
        // The snake_case key wins, and the camelCase key is read only when the snake_case one is
        // absent.
        record.defaultForAlias = object.optBoolean("default_for_alias",
                object.optBoolean("defaultForAlias", false));
        record.createdAt = clean(object.optString("created_at", ""));
        record.retiredAt = clean(object.optString("retired_at", ""));
        return record;
    }

    @NonNull
    public static List<ContactRecord> parseList(@NonNull JSONObject result) {
        List<ContactRecord> records = new ArrayList<>();
        String defaultToken = firstString(result,
                "default_alias_token",
                "defaultAliasToken",
                "default_create_token",
                "defaultCreateToken");
        JSONObject defaultTokenObject = result.optJSONObject("default_token");
        if (defaultTokenObject != null) {
            // The standalone default token is forced to id 0, "active" status and isDefaultToken =
            // true, whatever the server sent for those fields. This keeps it distinguishable from
            // the entries in the array.
            ContactRecord record = parse(defaultTokenObject);
            record.id = 0;
            record.isDefaultToken = true;
            record.status = "active";
            // A record counts as default-for-alias if the server says so or if its token equals
            // the named default token. An empty named token never matches, so blank tokens cannot
            // pair up.
            record.defaultForAlias = record.defaultForAlias
                    || (!TextUtils.isEmpty(defaultToken) && TextUtils.equals(record.token, defaultToken));
            if (!TextUtils.isEmpty(record.token)) records.add(record);
        }
        JSONArray tokens = result.optJSONArray("tokens");
        if (tokens != null) {
            for (int index = 0; index < tokens.length(); index++) {
                JSONObject item = tokens.optJSONObject(index);
                // Array elements that are not objects are skipped silently.
                if (item == null) continue;
                ContactRecord record = parse(item);
                record.isDefaultToken = false;
                record.defaultForAlias = record.defaultForAlias
                        || (!TextUtils.isEmpty(defaultToken) && TextUtils.equals(record.token, defaultToken));
                if (!TextUtils.isEmpty(record.token)) records.add(record);
            }
        }
        return records;
    }

    public boolean isRetired() {
        // The comparison ignores case, so "RETIRED" also counts as retired.
        return "retired".equalsIgnoreCase(status);
    }
}
