/*
 * Builds alias-creation settings from a JSON object: whether creation is allowed, a suggested
 * prefix, tokens and a pair of suffixes. fromJson reads the flat fields and takes the default
 * token from the first of several key spellings that holds text. It resolves the suffixes from the
 * first element of a "suffixes" array, which may be an object, a two-element array or a plain
 * string. Every string passes through clean, and both suffix fields always end up non-empty.
 */
package app.mail;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AliasCreationOptions {
    public boolean canCreate;
    public String prefixSuggestion;
    public String aliasToken;
    public String suffix;
    public String defaultAliasToken;
    public String defaultSuffix;

    public static AliasCreationOptions fromJson(JSONObject json) {
        AliasCreationOptions options = new AliasCreationOptions();
        options.canCreate = json.optBoolean("can_create", false);
        options.prefixSuggestion = clean(json.optString("prefix_suggestion", ""));
        options.aliasToken = clean(json.optString("alias_token", ""));
        // The four spellings are tried in order; if none holds text the token is the empty string,
        // never null.
        options.defaultAliasToken = firstNonEmptyString(
                json,
                "default_alias_token",
                "defaultAliasToken",
                "default_create_token",
                "defaultCreateToken"
        );
        // Both suffix fields start at the built-in fallback so they stay set when "suffixes" is
        // absent, empty or holds an element of another type.
        options.defaultSuffix = "@alias.example";
        options.suffix = "@alias.example";
        JSONArray suffixes = json.optJSONArray("suffixes");
        if (suffixes != null && suffixes.length() > 0) {
            Object first = suffixes.opt(0);
            if (first instanceof JSONObject) {
                JSONObject suffixJson = (JSONObject) first;
                options.defaultSuffix = clean(suffixJson.optString("suffix", options.defaultSuffix));
                // For an object element, "suffix" is the plain suffix and "signed_suffix" the
                // other one; a missing signed value falls back to the plain value just read.
                options.suffix = clean(suffixJson.optString("signed_suffix", options.defaultSuffix));
            } else if (first instanceof JSONArray) {
                JSONArray suffixArray = (JSONArray) first;
                options.defaultSuffix = clean(suffixArray.optString(0, options.defaultSuffix));
                // The array form is positional: index 0 is the plain suffix and index 1 the signed
                // one, so ["@a.example","@a.example.sig"] sets defaultSuffix to "@a.example".
                options.suffix = clean(suffixArray.optString(1, options.defaultSuffix));
            } else if (first instanceof String) {
                options.defaultSuffix = clean((String) first);
                options.suffix = options.defaultSuffix;
            }
        }
        // clean can turn a value that is present but blank, or the word null, into "", so the
        // fallback is applied again here; suffix then falls back to defaultSuffix.
        if (TextUtils.isEmpty(options.defaultSuffix)) {
            options.defaultSuffix = "@alias.example";
        }
        if (TextUtils.isEmpty(options.suffix)) {
            options.suffix = options.defaultSuffix;
        }
        return options;
    }

    public static String firstNonEmptyString(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = clean(json.optString(key, ""));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the trimmed string, and maps null, whitespace and any casing of the word null to "",
     * so callers only ever test for the empty string.
     */
    public static String clean(String str) {
        if (str == null) {
            return "";
        }
        String trimmed = str.trim();
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }
}
