/*
 * Exposes the remote mail relay service's REST endpoints as callback methods: each builds an
 * OkHttp request from buildUrl, hands it to send, and parses the returned body into a model object
 * or raw JSON for its ResultCallback. sendAuthorized first obtains a bearer token from TokenCache,
 * adds authorization and JSON accept headers, and enqueues the call on the shared client with an
 * HttpCallback, which replays once on 401 and maps error bodies through getErrorMessage. Network
 * calls are asynchronous, so results arrive later through the callback rather than as return
 * values. Parse failures and request-building exceptions are reported through the same callback
 * with a null or false result and the exception message.
 */
package app.mail;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.halovpnpro.R;

import app.network.HostSetting;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class MailApi {
    /**
     * Every endpoint path is appended to this prefix by buildUrl; paths begin with a slash, so the
     * prefix must not end with one.
     */
    public static final String BASE_URL = "https://service.example";

    /**
     * Raw outcome of one HTTP exchange: the response body on success, otherwise a message; the
     * endpoint lambdas in this class check the message first and only parse the body when it is
     * null.
     */
    public interface ApiCallback {
        void onComplete(String bodyOrNull, String errorMessageOrNull);
    }

    /**
     * One page of the alias listing, as read by parsePage and consumed by fetchAliasPage to decide
     * whether and where to continue.
     */
    public static final class PageResult {
        public final java.util.List aliases;
        public final boolean hasMore;
        public final int nextPage;

        public PageResult(java.util.List aliases, boolean hasMore, int nextPage) {
            this.aliases = aliases;
            this.hasMore = hasMore;
            this.nextPage = nextPage;
        }

        /**
         * Accepts both snake_case and camelCase keys, preferring snake_case: has_more, else
         * hasMore, else false; next_page when that key exists (a non-numeric value gives -1), else
         * nextPage, else -1. For example {"hasMore":true,"nextPage":3} yields hasMore true and
         * nextPage 3, and a body with neither page key yields -1, which fetchAliasPage reads as
         * the current page plus one.
         */
        public static PageResult parsePage(String body) throws org.json.JSONException {
            org.json.JSONObject json = new org.json.JSONObject(body);
            boolean hasMore = json.optBoolean("has_more", json.optBoolean("hasMore", false));
            int nextPage = json.has("next_page") ? json.optInt("next_page", -1) : json.optInt("nextPage", -1);
            return new PageResult(parseAliases(json), hasMore, nextPage);
        }
    }

    /**
     * Media type for every JSON request body built here, including the empty and "{}" bodies of
     * the action endpoints.
     */
    public static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Eagerly created shared instance returned by getInstance; the public constructor still allows
     * separate instances, each with its own client.
     */
    public static final MailApi INSTANCE = new MailApi();

    /**
     * One client per MailApi instance carries every request. The timeouts are set after
     * HostSetting.apply, so under builder semantics they replace any connect or read timeout that
     * apply configured.
     */
    public final OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public MailApi() {
    }

    public static MailApi getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the paged walk at page 0 with a fresh result list and id set; the callback receives
     * either the whole collected list or the first error.
     */
    public void getAllAliases(Context context, ResultCallback<java.util.List<AliasEntry>> callback) {
        fetchAliasPage(context, 0, new java.util.ArrayList<>(),
                new java.util.HashSet<>(), callback);
    }

    /**
     * Fetches one page and recurses for the next, sharing aliases and seenIds across calls as
     * accumulators, so callers must pass fresh collections. Aliases with an id of zero or less are
     * always kept; positive ids are kept only the first time seenIds sees them, which drops
     * duplicates that reappear on later pages. The list is copied before it is handed to the
     * callback, and an error on any page, including a later one, discards what was collected.
     */
    public final void fetchAliasPage(Context context, int pageId, java.util.List aliases,
                                java.util.Set seenIds, ResultCallback<java.util.List<AliasEntry>> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/v2/aliases?page_id=" + pageId + "&include_deleted=true"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                PageResult page = PageResult.parsePage(body);
                int before = aliases.size();
                for (AliasEntry alias : (java.util.List<AliasEntry>) page.aliases) {
                    if (alias.id <= 0 || seenIds.add(alias.id)) {
                        aliases.add(alias);
                    }
                }
                boolean pageAdded = aliases.size() > before;
                // An explicit next page from the server wins; otherwise pages advance by one, e.g.
                // pageId 4 with nextPage -1 gives 5.
                int next = page.nextPage >= 0 ? page.nextPage : pageId + 1;
                // Paging continues only forward and only while pageId + 1 stays below 100, so
                // starting from 0 with single steps at most 100 pages are requested; a server that
                // repeats or rewinds the page number ends the walk instead of looping.
                if (page.hasMore && next > pageId && pageId + 1 < 100) {
                    // Even with has_more set, an empty page with no explicit next page ends the
                    // walk rather than probing further pages.
                    if (pageAdded || !page.aliases.isEmpty() || page.nextPage >= 0) {
                        fetchAliasPage(context, next, aliases, seenIds, callback);
                    } else {
                        callback.onResult(new java.util.ArrayList<>(aliases), null);
                    }
                } else {
                    callback.onResult(new java.util.ArrayList<>(aliases), null);
                }
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Requests one page of relay history for a single alias. The type is normalized before it is
     * sent and mapped to a folder name for PagedResponse.parse; size is clamped to 1..100, so 0
     * becomes 1 and 250 becomes 100.
     */
    public void getAliasRelayHistory(Context context, long aliasId, String type, int page, int size, String cursor, ResultCallback<PagedResponse> callback) {
        String normalizedType = normalizeHistoryType(type);
        String url = "/api/relay/history?alias_id=" + aliasId
                + "&type=" + urlEncode(normalizedType)
                + "&size=" + Math.max(1, Math.min(size, 100));
        // A cursor replaces the page number in the query; the clamped page is still passed to the
        // parser either way.
        if (TextUtils.isEmpty(cursor)) {
            url += "&page=" + Math.max(page, 0);
        } else {
            url += "&cursor=" + urlEncode(cursor);
        }
        Request.Builder builder = new Request.Builder().url(buildUrl(url)).get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(PagedResponse.parse(body, folderForType(normalizedType), Math.max(page, 0)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Same query rules as getAliasRelayHistory without the alias filter: normalized type, size
     * clamped to 1..100, cursor preferred over a page clamped at 0.
     */
    public void getRelayHistory(Context context, String type, int page, int size, String cursor, ResultCallback<PagedResponse> callback) {
        String normalizedType = normalizeHistoryType(type);
        String url = "/api/relay/history?type=" + urlEncode(normalizedType)
                + "&size=" + Math.max(1, Math.min(size, 100));
        if (TextUtils.isEmpty(cursor)) {
            url += "&page=" + Math.max(page, 0);
        } else {
            url += "&cursor=" + urlEncode(cursor);
        }
        Request.Builder builder = new Request.Builder().url(buildUrl(url)).get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(PagedResponse.parse(body, folderForType(normalizedType), Math.max(page, 0)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * An empty or null token is sent as an explicit JSON null instead of omitting the key. The
     * response body is ignored; true means only that the request succeeded, and the checked
     * exception JSONObject.put declares is reported as false.
     */
    public void updateDefaultAliasToken(Context context, String defaultAliasToken, ResultCallback<Boolean> callback) {
        try {
            JSONObject body = new JSONObject();
            if (TextUtils.isEmpty(defaultAliasToken)) {
                body.put("default_alias_token", JSONObject.NULL);
            } else {
                body.put("default_alias_token", defaultAliasToken);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/user_info"))
                    .patch(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(false, error);
                    return;
                }
                callback.onResult(true, null);
            });
        } catch (Exception e) {
            callback.onResult(false, e.getMessage());
        }
    }

    /**
     * Posts an empty JSON body and reports the alias's enabled flag from the response, not a
     * success flag: false can mean the alias is now disabled, the field was missing, or the
     * request failed, and only the message tells them apart.
     */
    public void toggleAlias(Context context, long aliasId, ResultCallback<Boolean> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/aliases/" + aliasId + "/toggle"))
                .post(RequestBody.create("", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(false, error);
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                callback.onResult(json.optBoolean("enabled", false), null);
            } catch (Exception e) {
                callback.onResult(false, e.getMessage());
            }
        });
    }

    /**
     * Passes mailbox id 0, which updateAliasDetails treats as no mailbox change.
     */
    public void updateAlias(Context context, long aliasId, String name, String note, String category, ResultCallback<AliasEntry> callback) {
        updateAliasDetails(context, aliasId, name, note, category, 0, callback);
    }

    /**
     * Builds a partial PATCH: a null name, note or category is left out, while an empty string is
     * sent as is; the mailbox is included only when its id is positive. The response is parsed as
     * the updated alias.
     */
    public void updateAliasDetails(Context context, long aliasId, String name, String note, String category,
                                   long mailboxId, ResultCallback<AliasEntry> callback) {
        try {
            JSONObject body = new JSONObject();
            if (name != null) {
                body.put("name", name);
            }
            if (note != null) {
                body.put("note", note);
            }
            if (category != null) {
                body.put("category", category);
            }
            if (mailboxId > 0) {
                body.put("mailbox_id", mailboxId);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/aliases/" + aliasId))
                    .patch(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    callback.onResult(AliasEntry.fromJson(new JSONObject(response)), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Page is clamped at 0 and size to 1..50. Without a cursor the query starts with page; with
     * one, the cursor goes last. For example page -3, size 80, no filter and no cursor give
     * ?page=0&page_size=50.
     */
    public void getNotifications(Context context, int page, String filter, int size, String cursor, ResultCallback<Page> callback) {
        int safePage = Math.max(0, page);
        int safeSize = Math.max(1, Math.min(size, 50));
        StringBuilder url = new StringBuilder("/api/notifications?");
        if (TextUtils.isEmpty(cursor)) {
            // The trailing ampersand here is what separates page from page_size, so the two
            // appends must stay in this order.
            url.append("page=").append(safePage).append("&");
        }
        url.append("page_size=").append(safeSize);
        if (!TextUtils.isEmpty(filter)) {
            url.append("&filter=").append(urlEncode(filter));
        }
        if (!TextUtils.isEmpty(cursor)) {
            url.append("&cursor=").append(urlEncode(cursor));
        }
        Request.Builder builder = new Request.Builder()
                .url(buildUrl(url.toString()))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                // The clamped page goes to the parser even when a cursor was used.
                callback.onResult(Page.parse(body, safePage), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Posts an empty JSON object; the reply is parsed as an UnreadCount rather than reported as a
     * success flag.
     */
    public void markNotificationRead(Context context, long notificationId, ResultCallback<UnreadCount> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/notifications/" + notificationId + "/read"))
                .post(RequestBody.create("{}", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(UnreadCount.parse(new JSONObject(body)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Returns the raw reply object; callers read whatever fields they need from it.
     */
    public void markAllNotificationsRead(Context context, ResultCallback<JSONObject> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/notifications/read-all"))
                .post(RequestBody.create("{}", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(new JSONObject(body), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * The whole response object, not an array taken from it, is handed to ContactRecord.parseList.
     */
    public void getUserTokens(Context context, ResultCallback<java.util.List<ContactRecord>> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/user_tokens"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(ContactRecord.parseList(new JSONObject(body)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * The given name is sent under the token key, and the reply is parsed as a single
     * ContactRecord.
     */
    public void createUserToken(Context context, String name, ResultCallback<ContactRecord> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("token", name);
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/user_tokens"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    callback.onResult(ContactRecord.parse(new JSONObject(response)), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * With no hostname, mailbox or note, the chain through createRandomAliasForHost ends in
     * createRandomAliasWithOptions posting an empty JSON object.
     */
    public void createRandomAlias(Context context, ResultCallback<AliasEntry> callback) {
        createRandomAliasForHost(context, null, null, callback);
    }

    /**
     * Each option is added only when set: a non-empty hostname or note, and a positive mailbox id;
     * unset options are omitted rather than sent as null.
     */
    public void createRandomAliasWithOptions(Context context, String hostname, long mailboxId, String note,
                                             ResultCallback<AliasEntry> callback) {
        try {
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(hostname)) {
                body.put("hostname", hostname);
            }
            if (mailboxId > 0) {
                body.put("mailbox_id", mailboxId);
            }
            if (!TextUtils.isEmpty(note)) {
                body.put("note", note);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/alias/random/new"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    callback.onResult(AliasEntry.fromJson(new JSONObject(response)), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Uses mailbox id 0, so no mailbox_id is sent.
     */
    public void createRandomAliasForHost(Context context, String hostname, String note, ResultCallback<AliasEntry> callback) {
        createRandomAliasWithOptions(context, hostname, 0, note, callback);
    }

    /**
     * An empty suffix falls back to a fixed default suffix; a positive mailbox id is sent as a
     * one-element mailbox_ids array, and the alias token only when non-empty.
     */
    public void createCustomAlias(Context context, String aliasPrefix, long mailboxId, String signedSuffix,
                                  String aliasToken, ResultCallback<AliasEntry> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("alias_prefix", aliasPrefix);
            body.put("signed_suffix", TextUtils.isEmpty(signedSuffix) ? "@service.example" : signedSuffix);
            if (!TextUtils.isEmpty(aliasToken)) {
                body.put("alias_token", aliasToken);
            }
            if (mailboxId > 0) {
                org.json.JSONArray mailboxIds = new org.json.JSONArray();
                mailboxIds.put(mailboxId);
                body.put("mailbox_ids", mailboxIds);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/v3/alias/custom/new"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    callback.onResult(AliasEntry.fromJson(new JSONObject(response)), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * The hostname query parameter is added only when non-empty and is form-encoded.
     */
    public void getAliasOptions(Context context, String hostname, ResultCallback<AliasCreationOptions> callback) {
        String url = "/api/v5/alias/options";
        if (!TextUtils.isEmpty(hostname)) {
            url += "?hostname=" + urlEncode(hostname);
        }
        Request.Builder builder = new Request.Builder()
                .url(buildUrl(url))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(AliasCreationOptions.fromJson(new JSONObject(body)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Returns the usage reply as a raw JSON object without parsing it into a model.
     */
    public void getAccountUsage(Context context, ResultCallback<JSONObject> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/account/usage"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(new JSONObject(body), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    // Single bootstrap call for the mobile home screen.
    public void getMobileHome(Context context, boolean includeRecent, int recentSize, MobileHomeCallback callback) {
        // recentSize is clamped to 1..20 (0 gives 1, 50 gives 20), and includeRecent is written as
        // true or false. The raw body is passed alongside the snapshot, and also when parsing
        // fails, so a caller can still keep or inspect it; on a request error both are null.
        int safeRecentSize = Math.max(1, Math.min(recentSize, 20));
        String url = "/api/mail/mobile-home?includeRecent=" + includeRecent + "&recentSize=" + safeRecentSize;
        Request.Builder builder = new Request.Builder()
                .url(buildUrl(url))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onComplete(null, null, error);
                return;
            }
            try {
                callback.onComplete(HomeSnapshot.parse(new JSONObject(body)), body, null);
            } catch (Exception e) {
                callback.onComplete(null, body, e.getMessage());
            }
        });
    }

    /**
     * Like ApiCallback but carrying both the parsed snapshot and the raw body; getMobileHome
     * decides which values are null in each case.
     */
    public interface MobileHomeCallback {
        void onComplete(HomeSnapshot snapshot, String rawBody, String errorMessageOrNull);
    }

    public void getStats(Context context, ResultCallback<AliasStats> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/stats"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(AliasStats.parse(new JSONObject(body)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Accepts either a bare JSON array or an object holding a folders array, chosen by the first
     * non-blank character. A missing folders key yields an empty list, entries that are not
     * objects are skipped, and a null body is treated as empty text, which fails to parse and is
     * reported as an error.
     */
    public void getFolders(Context context, ResultCallback<java.util.List<MailFolder>> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/mail/folders"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                String sampledBody = body == null ? "" : body.trim();
                org.json.JSONArray folders = sampledBody.startsWith("[")
                        ? new org.json.JSONArray(sampledBody)
                        : new JSONObject(sampledBody).optJSONArray("folders");
                java.util.List result = new java.util.ArrayList<>();
                if (folders != null) {
                    for (int i = 0; i < folders.length(); i++) {
                        JSONObject item = folders.optJSONObject(i);
                        if (item != null) {
                            result.add(MailFolder.fromJson(item));
                        }
                    }
                }
                callback.onResult(result, null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Reads the mailboxes array from the reply object; a missing key gives an empty list and
     * non-object entries are skipped.
     */
    public void getMailboxes(Context context, ResultCallback<java.util.List<Mailbox>> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/v2/mailboxes"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                org.json.JSONArray mailboxes = json.optJSONArray("mailboxes");
                java.util.List result = new java.util.ArrayList<>();
                if (mailboxes != null) {
                    for (int i = 0; i < mailboxes.length(); i++) {
                        JSONObject item = mailboxes.optJSONObject(i);
                        if (item != null) {
                            result.add(Mailbox.fromJson(item));
                        }
                    }
                }
                callback.onResult(result, null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    public void createMailbox(Context context, String email, ResultCallback<Mailbox> callback) {
        createMailboxWithLabel(context, email, null, callback);
    }

    /**
     * The label is trimmed and sent under both label and name only when it is not blank, so a
     * blank or null label creates a mailbox with just the email. The reply may wrap the mailbox in
     * a mailbox object or be the mailbox itself; both shapes are accepted.
     */
    public void createMailboxWithLabel(Context context, String email, String label, ResultCallback<Mailbox> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            String safeLabel = label == null ? "" : label.trim();
            if (!TextUtils.isEmpty(safeLabel)) {
                body.put("label", safeLabel);
                body.put("name", safeLabel);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/mailboxes"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    JSONObject mailbox = new JSONObject(response);
                    JSONObject data = mailbox.optJSONObject("mailbox");
                    if (data == null) {
                        data = mailbox;
                    }
                    callback.onResult(Mailbox.fromJson(data), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Sends a PUT with only the supplied fields: email and label are trimmed when non-null, and a
     * non-null label is sent even if it trims to empty, unlike createMailboxWithLabel. default is
     * sent only as true, so this method never asks to unset it. The reply body is ignored.
     */
    public void updateMailbox(Context context, long mailboxId, String email, String label, boolean makeDefault, ResultCallback<Boolean> callback) {
        try {
            JSONObject body = new JSONObject();
            if (email != null) {
                body.put("email", email.trim());
            }
            if (label != null) {
                String safeLabel = label.trim();
                body.put("label", safeLabel);
                body.put("name", safeLabel);
            }
            if (makeDefault) {
                body.put("default", true);
            }
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/mailboxes/" + mailboxId))
                    .put(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(false, error);
                    return;
                }
                callback.onResult(true, null);
            });
        } catch (Exception e) {
            callback.onResult(false, e.getMessage());
        }
    }

    /**
     * Passes null email and label, so the body is just {"default":true}.
     */
    public void setMailboxDefault(Context context, long mailboxId, ResultCallback<Boolean> callback) {
        updateMailbox(context, mailboxId, null, null, true, callback);
    }

    /**
     * A transfer target is sent in a DELETE body only when it is non-null and zero or more;
     * otherwise the request has no body. Unlike the positive-id checks elsewhere here, 0 counts as
     * a valid target.
     */
    public void deleteMailbox(Context context, long mailboxId, Long transferAliasesTo, ResultCallback<Boolean> callback) {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/mailboxes/" + mailboxId));
            if (transferAliasesTo != null && transferAliasesTo >= 0) {
                JSONObject body = new JSONObject();
                body.put("transfer_aliases_to", transferAliasesTo);
                builder.delete(RequestBody.create(body.toString(), JSON_TYPE));
            } else {
                builder.delete();
            }
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(false, error);
                    return;
                }
                callback.onResult(true, null);
            });
        } catch (Exception e) {
            callback.onResult(false, e.getMessage());
        }
    }

    /**
     * Posts an empty body; the reply content is ignored.
     */
    public void sendVerificationEmail(Context context, long mailboxId, ResultCallback<Boolean> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/mailboxes/" + mailboxId + "/send-verification"))
                .post(RequestBody.create("", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(false, error);
                return;
            }
            callback.onResult(true, null);
        });
    }

    /**
     * Posts the email to claim; the reply is parsed as a ProfileRecord rather than a Mailbox.
     */
    public void requestMailboxClaim(Context context, String email, ResultCallback<ProfileRecord> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/mailbox-claims"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    callback.onResult(ProfileRecord.parse(new JSONObject(response)), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Posts the code and returns the mailbox from the reply. When the reply has no mailbox object
     * the callback gets null with no error message, so callers must accept a null mailbox on
     * success.
     */
    public void verifyMailbox(Context context, long mailboxId, String code, ResultCallback<Mailbox> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            Request.Builder builder = new Request.Builder()
                    .url(buildUrl("/api/mailboxes/" + mailboxId + "/verify-code"))
                    .post(RequestBody.create(body.toString(), JSON_TYPE));
            send(context, builder, (response, error) -> {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject mailbox = json.optJSONObject("mailbox");
                    callback.onResult(mailbox == null ? null : Mailbox.fromJson(mailbox), null);
                } catch (Exception e) {
                    callback.onResult(null, e.getMessage());
                }
            });
        } catch (Exception e) {
            callback.onResult(null, e.getMessage());
        }
    }

    /**
     * Posts an empty JSON object and returns the raw reply object.
     */
    public void activateOnboarding(Context context, ResultCallback<JSONObject> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/mail/onboarding/activate"))
                .post(RequestBody.create("{}", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(new JSONObject(body), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Like createMailboxWithLabel, accepts a reply with or without a mailbox wrapper.
     */
    public void confirmAccountEmail(Context context, ResultCallback<Mailbox> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/mailboxes/account-email/confirm"))
                .post(RequestBody.create("{}", JSON_TYPE));
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                JSONObject mailbox = json.optJSONObject("mailbox");
                callback.onResult(Mailbox.fromJson(mailbox != null ? mailbox : json), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Reads the registrations array; a missing key gives an empty list and non-object entries are
     * skipped.
     */
    public void getRegistrations(Context context, ResultCallback<java.util.List<RegistrationRecord>> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/registrations"))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                org.json.JSONArray items = json.optJSONArray("registrations");
                java.util.List result = new java.util.ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            result.add(RegistrationRecord.parse(item));
                        }
                    }
                }
                callback.onResult(result, null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * The folder id is encoded as a path segment, so "Sent Items" becomes Sent%20Items; size is
     * clamped to 1..100 and a cursor replaces the page number, which is clamped at 0 and also
     * passed to the parser together with the folder id.
     */
    public void getFolderMessages(Context context, String folderId, int page, int size, String cursor, ResultCallback<PagedResponse> callback) {
        String url = "/api/mail/folders/" + encodePathSegment(folderId) + "/messages?size=" + Math.max(1, Math.min(size, 100));
        if (TextUtils.isEmpty(cursor)) {
            url += "&page=" + Math.max(page, 0);
        } else {
            url += "&cursor=" + urlEncode(cursor);
        }
        Request.Builder builder = new Request.Builder()
                .url(buildUrl(url))
                .get();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(null, error);
                return;
            }
            try {
                callback.onResult(PagedResponse.parse(body, folderId, Math.max(page, 0)), null);
            } catch (Exception e) {
                callback.onResult(null, e.getMessage());
            }
        });
    }

    /**
     * Appends force=true only for a permanent delete; otherwise the plain DELETE is sent. The
     * reply body is ignored.
     */
    public void deleteAlias(Context context, long aliasId, boolean deleteForever, ResultCallback<Boolean> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/aliases/" + aliasId + (deleteForever ? "?force=true" : "")))
                .delete();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(false, error);
                return;
            }
            callback.onResult(true, null);
        });
    }

    /**
     * Deletes the token by id; the reply body is ignored.
     */
    public void deleteUserToken(Context context, long tokenId, ResultCallback<Boolean> callback) {
        Request.Builder builder = new Request.Builder()
                .url(buildUrl("/api/user_tokens/" + tokenId))
                .delete();
        send(context, builder, (body, error) -> {
            if (error != null) {
                callback.onResult(false, error);
                return;
            }
            callback.onResult(true, null);
        });
    }

    /**
     * Entry point for every endpoint method: always a first attempt, so a 401 may still trigger
     * one replay.
     */
    public final void send(Context context, Request.Builder builder, ApiCallback callback) {
        sendAuthorized(context, builder, callback, false);
    }

    /**
     * Asks TokenCache for a token, then builds and enqueues the request. An empty token ends the
     * call with the cache's error or, when that is null, the localized auth-failure string.
     * Because header() replaces any existing value, replaying the same builder swaps in the new
     * bearer token instead of adding a second header. The builder and isRetry travel to
     * HttpCallback, which calls back here with isRetry true after a 401.
     */
    public final void sendAuthorized(Context context, Request.Builder builder, ApiCallback callback, boolean isRetry) {
        TokenCache.getInstance().requestToken(context, (token, error) -> {
            if (TextUtils.isEmpty(token)) {
                callback.onComplete(null, error == null ? context.getString(R.string.halo_mail_error_auth_failed) : error);
                return;
            }
            Request request = builder
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .build();
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), new HttpCallback(this, request, callback, isRetry, context, builder));
        });
    }

    public static void logRequestResult(Request request, int code, String body) {
    }

    /**
     * Expects a value already passed through normalizeHistoryType; the comparison is
     * case-sensitive, so forward gives INBOX, reply gives Replies, and anything else, including
     * all, gives AllMail.
     */
    public static String folderForType(String type) {
        if ("forward".equals(type)) {
            return "INBOX";
        }
        if ("reply".equals(type)) {
            return "Replies";
        }
        return "AllMail";
    }

    public static String buildUrl(String path) {
        return BASE_URL + path;
    }

    /**
     * Case-insensitive, accepting singular and plural forms: Replies gives reply, FORWARDS gives
     * forward, and null or any other value gives all.
     */
    public static String normalizeHistoryType(String type) {
        if ("reply".equalsIgnoreCase(type) || "replies".equalsIgnoreCase(type)) {
            return "reply";
        }
        if ("forward".equalsIgnoreCase(type) || "forwards".equalsIgnoreCase(type)) {
            return "forward";
        }
        return "all";
    }

    /**
     * Uses form encoding, so a space becomes + and a literal + becomes %2B. If encoding throws,
     * for example on a null value, the unencoded value is returned.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * A + in a path is a literal plus, not a space, so the form encoding's + is turned into %20;
     * literal plus signs are already %2B and stay intact. For example a b+c becomes a+b%2Bc and
     * then a%20b%2Bc.
     */
    public static String encodePathSegment(String value) {
        return urlEncode(value).replace("+", "%20");
    }

    /**
     * Reads the aliases array; a missing key gives an empty list and entries that are not objects
     * are skipped.
     */
    public static java.util.List parseAliases(JSONObject json) {
        org.json.JSONArray array = json.optJSONArray("aliases");
        java.util.List result = new java.util.ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(AliasEntry.fromJson(item));
            }
        }
        return result;
    }

    /**
     * Maps a failed response body to a user-facing message. The fallback is used only for an empty
     * body; a JSON body with a known code, compared case-insensitively, gets its specific message,
     * while an unknown or missing code, or a body that is not JSON, gets the generic
     * request-failed string. For example an empty 404 body returns the caller's HTTP 404 fallback.
     */
    public static String getErrorMessage(Context context, String body, String fallback) {
        if (TextUtils.isEmpty(body)) {
            return fallback;
        }
        try {
            JSONObject json = new JSONObject(body);
            String code = json.optString("code", "");
            if ("READ_ONLY".equalsIgnoreCase(code)
                    || "MAIL_RELAY_WRITE_REQUIRES_PRO".equalsIgnoreCase(code)
                    || "ENTITLEMENT_REQUIRED".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_readonly_message);
            }
            if ("VERIFICATION_INVALID_CODE".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_verification_invalid_code);
            }
            if ("VERIFICATION_EXPIRED".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_verification_expired);
            }
            if ("VERIFICATION_TOO_MANY_ATTEMPTS".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_verification_too_many_attempts);
            }
            if ("VERIFICATION_DECLINED".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_verification_declined);
            }
            if ("VERIFICATION_WRONG_ACCOUNT".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_verification_wrong_account);
            }
            if ("FORBIDDEN".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_forbidden_mailbox);
            }
            if ("VERIFICATION_EMAIL_CONFLICT".equalsIgnoreCase(code)
                    || "ACCOUNT_EMAIL_CONFLICT".equalsIgnoreCase(code)
                    || "MAILBOX_EMAIL_TAKEN_BY_OTHER".equalsIgnoreCase(code)) {
                // This fixed sentence is also what isEmailConflict compares against, so the two
                // must stay identical.
                return "This email is already used by another HaloMail account.";
            }
            if ("MAILBOX_CLAIM_ALREADY_PENDING".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_error_claim_already_pending);
            }
            if ("MAILBOX_DELETE_DEFAULT".equalsIgnoreCase(code)
                    || "MAIL_RELAY_DELETE_NOT_ALLOWED_DEFAULT_INBOX".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_mailbox_delete_default_blocked);
            }
            if ("MAILBOX_DELETE_REQUIRES_TRANSFER".equalsIgnoreCase(code)
                    || "MAIL_RELAY_DELETE_REQUIRES_TRANSFER".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_mailbox_delete_transfer_blocked);
            }
            if ("MAILBOX_DELETE_HAS_PENDING_DELETE_ALIASES".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_mailbox_delete_pending_alias_blocked);
            }
            if ("MAILBOX_DELETE_INVALID_TRANSFER".equalsIgnoreCase(code)) {
                return context.getString(R.string.halo_mail_mailbox_delete_invalid_transfer);
            }
            return context.getString(R.string.halo_mail_error_request_failed);
        } catch (Exception ignored) {
            return context.getString(R.string.halo_mail_error_request_failed);
        }
    }

    /**
     * Detects the email-conflict case by exact comparison with the message getErrorMessage returns
     * for the three conflict codes.
     */
    public static boolean isEmailConflict(String message) {
        return "This email is already used by another HaloMail account.".equals(message);
    }

    /**
     * Typed result for the endpoint methods: on failure they pass a message with null, or with
     * false for Boolean results; on success the message is null.
     */
    public interface ResultCallback<T> {
        void onResult(T response, String errorMessageOrNull);
    }
}
