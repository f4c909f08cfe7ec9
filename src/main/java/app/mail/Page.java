/*
 * Parses a notification listing reply into a Page of items plus paging state. parse accepts either
 * a bare JSON array, treated as a single final page, or an object, which it hands to parsePage.
 * parsePage reads the page number, cursor, filter and unread count under several alternative key
 * names, and takes items from the first recognised array key. When that yields no items and a
 * "result" or "payload" object is present, parsePage recurses into it and merges the values,
 * preferring outer values that are already set.
 */
package app.mail;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {
    public final List<Notification> items = new ArrayList<>();
    public int page;
    public int pageSize;
    public int nextPage;
    public boolean hasMore;
    /**
     * -1 marks an unread count that the reply did not provide; parsePage keeps this value through
     * firstInt's fallback.
     */
    public int unreadCount = -1;
    public String nextCursor = "";
    public String filter = "";

    @NonNull
    public static Page parse(@NonNull String body, int requestedPage) throws JSONException {
        String trimmed = body.trim();
        if (trimmed.startsWith("[")) {
            Page page = new Page();
            page.page = requestedPage;
            page.nextPage = requestedPage + 1;
            JSONArray array = new JSONArray(trimmed);
            addItems(page, array);
            page.hasMore = false;
            return page;
        }
        return parsePage(new JSONObject(trimmed), requestedPage);
    }

    @NonNull
    public static Page parsePage(@NonNull JSONObject result, int requestedPage) {
        Page page = new Page();
        page.page = result.optInt("page", requestedPage);
        page.pageSize = firstInt(result, 0, "page_size", "pageSize", "size", "limit");
        // Without an explicit next page number, the next page is the current one plus one; for
        // example, page 3 gives 4.
        page.nextPage = result.optInt("next_page", result.optInt("nextPage", page.page + 1));
        page.nextCursor = result.optString("next_cursor", result.optString("nextCursor", ""));
        page.filter = result.optString("filter", "");
        // Records whether any flag key exists at all, separately from its value. This way an
        // explicit false is not overridden by the full-page guess below.
        boolean hasExplicitNext = result.has("more") || result.has("has_more") || result.has("hasMore");
        page.hasMore = result.optBoolean("more", result.optBoolean("has_more", result.optBoolean("hasMore", false)));
        page.unreadCount = firstInt(result, -1, "unread_count", "unreadCount", "nb_unread", "unread");

        JSONArray array = firstArray(result, "notifications", "items", "data", "list", "results");
        if (array != null) {
            addItems(page, array);
            // Without an explicit flag, a full page suggests more results.
            if (!hasExplicitNext && !page.hasMore && page.pageSize > 0 && page.items.size() >= page.pageSize) {
                page.hasMore = true;
            }
        }

        // The page may be wrapped in a nested object.
        JSONObject nested = firstObject(result, "result", "payload");
        // Recursion happens only when the outer array gave no items, so the two lists are never
        // mixed. The nested call receives the original requested page, and its nextPage always
        // replaces the outer one.
        if (nested != null && page.items.isEmpty()) {
            Page nestedPage = parsePage(nested, requestedPage);
            page.items.addAll(nestedPage.items);
            page.hasMore = page.hasMore || nestedPage.hasMore;
            page.pageSize = page.pageSize > 0 ? page.pageSize : nestedPage.pageSize;
            page.nextPage = nestedPage.nextPage;
            page.nextCursor = page.nextCursor.isEmpty() ? nestedPage.nextCursor : page.nextCursor;
            page.filter = page.filter.isEmpty() ? nestedPage.filter : page.filter;
            page.unreadCount = page.unreadCount < 0 ? nestedPage.unreadCount : page.unreadCount;
        }
        return page;
    }

    public static void addItems(@NonNull Page page, @NonNull JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            // Only object entries are converted; any other entries are skipped.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                page.items.add(Notification.fromJson(item));
            }
        }
    }

    @Nullable
    public static JSONArray firstArray(@NonNull JSONObject object, @NonNull String... keys) {
        for (String key : keys) {
            JSONArray value = object.optJSONArray(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    public static JSONObject firstObject(@NonNull JSONObject object, @NonNull String... keys) {
        for (String key : keys) {
            JSONObject value = object.optJSONObject(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first key that exists wins even if its value is not numeric. In that case optInt returns
     * the fallback instead of trying the later keys.
     */
    public static int firstInt(@NonNull JSONObject object, int fallback, @NonNull String... keys) {
        for (String key : keys) {
            if (object.has(key)) {
                return object.optInt(key, fallback);
            }
        }
        return fallback;
    }
}
