/*
 * Assembles the home-screen summary from a loosely shaped JSON response whose field names vary.
 * fromJson first finds the summary object, which is a "summary", "data" or "home" wrapper or else
 * the root. It then gathers mailboxes and aliases from several possible arrays and single-alias
 * objects, and merges the aliases without duplicates by id or email. Counts come from the first
 * key present in the summary or the alias overview, and fall back to values computed from the
 * parsed aliases. Lists stay mutable while being built and are wrapped unmodifiable only at the
 * end, while the stats object is adjusted in place.
 */
package app.mail;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSummary {
    /**
     * Raw lists: mailboxes holds Mailbox items and aliases holds AliasEntry items.
     */
    public final List mailboxes;
    public final List aliases;
    public final AliasStats stats;
    public final int registrationCount;
    public final int aliasCount;
    public final int activeAliasCount;

    public HomeSummary(List mailboxes, List aliases, AliasStats stats, int registrationCount, int aliasCount, int activeAliasCount) {
        this.mailboxes = mailboxes;
        this.aliases = aliases;
        this.stats = stats;
        this.registrationCount = registrationCount;
        this.aliasCount = aliasCount;
        this.activeAliasCount = activeAliasCount;
    }

    public static HomeSummary fromJson(JSONObject root) {
        JSONObject summary = firstObject(root, "summary", "data", "home");
        if (summary == null) {
            summary = root;
        }
        JSONObject aliasOverview = firstObject(summary, "alias_overview", "aliasOverview", "aliases_overview", "aliases");
        List mailboxes = mailboxList(firstArray(summary, "mailboxes", "real_mailboxes", "realMailboxes", "verified_mailboxes"));
        List aliases = aliasList(firstArray(summary, "aliases", "alias_list"));
        if (aliasOverview != null) {
            // Aliases are merged in priority order: the summary's own array, then the overview
            // array, then the single primary or default objects; the first entry seen for an id or
            // email is the one kept.
            addAllUniqueAliases(aliases, firstArray(aliasOverview, "aliases", "items", "list"));
        }
        addUniqueAlias(aliases, firstObject(summary, "primary_alias", "primaryAlias", "default_alias", "defaultAlias"));
        if (aliasOverview != null) {
            addUniqueAlias(aliases, firstObject(aliasOverview, "primary", "primary_alias", "primaryAlias", "default_alias", "defaultAlias", "alias"));
        }

        // Several field name variants are accepted; counts fall back to the parsed aliases.
        AliasStats stats = parseStats(summary);
        // The fallback is the size of the merged list, so 3 parsed aliases and no count key give
        // 3; the returned count is also raised to at least the list size.
        int aliasCount = firstInt(summary, aliasOverview, aliases.size(), "alias_count", "aliases_count", "nb_alias", "total_aliases", "total");
        // -1 marks that no key was found, so an explicit 0 from the JSON is kept, while a missing
        // key falls back to counting the enabled, non-deleted aliases.
        int activeAliasCount = firstInt(summary, aliasOverview, -1, "active_alias_count", "active_count", "nb_active_alias", "enabled_alias_count", "active");
        if (activeAliasCount < 0) {
            activeAliasCount = countActive(aliases);
        }
        // Fills the stats alias count in place only when the parsed stats had no positive count.
        if (stats.aliasCount <= 0 && aliasCount > 0) {
            stats.aliasCount = aliasCount;
        }
        // Registration keys are looked up in the summary and in the first stats-like sub-object;
        // if none is found, the -1 fallback is returned as 0.
        int registrationCount = firstInt(summary, firstObject(summary, "stats", "statistics", "registrations", "registration_trail", "registrationTrail"), -1,
                "registration_count", "registrations_count", "nb_registration", "nb_registrations",
                "registrationTrailCount", "site_count", "sites_count");
        return new HomeSummary(
                Collections.unmodifiableList(mailboxes),
                Collections.unmodifiableList(aliases),
                stats,
                Math.max(registrationCount, 0),
                Math.max(aliasCount, aliases.size()),
                Math.max(activeAliasCount, 0)
        );
    }

    public static AliasStats parseStats(JSONObject summary) {
        JSONObject stats = firstObject(summary, "stats", "statistics");
        return stats != null ? AliasStats.parse(stats) : AliasStats.parse(summary);
    }

    /**
     * Keys are tried in order, and for each key the summary before the nested object, so an
     * earlier key in the nested object beats a later key in the summary; a key that is present but
     * not numeric yields the fallback without trying further keys.
     */
    public static int firstInt(JSONObject summary, JSONObject nested, int fallback, String... keys) {
        for (String key : keys) {
            if (summary.has(key)) {
                return summary.optInt(key, fallback);
            }
            if (nested != null && nested.has(key)) {
                return nested.optInt(key, fallback);
            }
        }
        return fallback;
    }

    public static List aliasList(JSONArray aliasesJson) {
        List aliases = new ArrayList();
        addAllUniqueAliases(aliases, aliasesJson);
        return aliases;
    }

    public static void addAllUniqueAliases(List aliases, JSONArray aliasesJson) {
        if (aliasesJson == null) {
            return;
        }
        for (int i = 0; i < aliasesJson.length(); i++) {
            JSONObject aliasJson = aliasesJson.optJSONObject(i);
            if (aliasJson != null) {
                addUniqueAlias(aliases, aliasJson);
            }
        }
    }

    // Adds the alias unless one with the same id or the same email is already listed.
    public static void addUniqueAlias(List aliases, JSONObject aliasJson) {
        if (aliasJson == null) {
            return;
        }
        AliasEntry alias = AliasEntry.fromJson(aliasJson);
        // An entry with neither an email nor a positive id cannot be matched against others, so it
        // is dropped.
        if (TextUtils.isEmpty(alias.email) && alias.id <= 0) {
            return;
        }
        for (Object existingObj : aliases) {
            AliasEntry existing = (AliasEntry) existingObj;
            // Ids match only when both are positive, and emails are compared case-sensitively; an
            // alias with an empty email can still be skipped by its id.
            if ((existing.id > 0 && alias.id > 0 && existing.id == alias.id)
                    || (!TextUtils.isEmpty(existing.email) && TextUtils.equals(existing.email, alias.email))) {
                return;
            }
        }
        aliases.add(alias);
    }

    public static int countActive(List aliases) {
        int count = 0;
        for (Object aliasObj : aliases) {
            AliasEntry alias = (AliasEntry) aliasObj;
            if (alias.enabled && !alias.deleted) {
                count++;
            }
        }
        return count;
    }

    public static List mailboxList(JSONArray mailboxesJson) {
        List mailboxes = new ArrayList();
        if (mailboxesJson == null) {
            return mailboxes;
        }
        for (int i = 0; i < mailboxesJson.length(); i++) {
            JSONObject item = mailboxesJson.optJSONObject(i);
            if (item != null) {
                mailboxes.add(Mailbox.fromJson(item));
            }
        }
        return mailboxes;
    }

    /**
     * Returns null when none of the names maps to an object, so callers must check the result.
     */
    public static JSONObject firstObject(JSONObject root, String... names) {
        for (String name : names) {
            JSONObject value = root.optJSONObject(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static JSONArray firstArray(JSONObject root, String... names) {
        for (String name : names) {
            JSONArray direct = root.optJSONArray(name);
            if (direct != null) {
                return direct;
            }
            JSONObject nested = root.optJSONObject(name);
            if (nested != null) {
                // When a name maps to an object instead of an array, the search goes into it and
                // tries "items", "list", "data" and then the same name again, so
                // {"aliases":{"items":[...]}} finds the inner array.
                JSONArray found = firstArray(nested, "items", "list", "data", name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
