/*
 * Parses one page of a message or activity listing into InboxMessage items plus paging data. A
 * body that is a bare JSON array is taken as a single, final page. An object body is searched for
 * paging fields at the top level and then in an optional pagination sub-object, with top-level
 * values winning. hasMore is set when any signal says more data exists: an explicit flag, a next
 * cursor, a page count, or a total larger than the pages seen so far. Malformed bodies raise
 * JSONException.
 */
package app.mail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedResponse {
    /**
     * Filled only by addItems, with one InboxMessage per object element.
     */
    public final List items = new ArrayList();
    public boolean hasMore;
    public int totalCount;
    public int page;
    public int pageSize;
    public String nextCursor = "";

    public static PagedResponse parse(String body, String folder, int currentPage) throws JSONException {
        String trimmed = body.trim();
        PagedResponse response = new PagedResponse();
        response.page = currentPage;
        if (trimmed.startsWith("[")) {
            addItems(response, new JSONArray(trimmed), folder);
            response.hasMore = false;
            return response;
        }

        JSONObject json = new JSONObject(trimmed);
        JSONObject pagination = firstObject(json, "pagination", "pageInfo", "page_info", "meta");
        // The caller's page number is kept unless the body or its pagination object supplies one.
        response.page = json.optInt("page", currentPage);
        if (pagination != null) {
            response.page = pagination.optInt("page", response.page);
        }
        // The key variants are nested as fallbacks, so "pageSize" wins over "page_size", then
        // "size", then "limit"; a value of zero or less means none was given.
        response.pageSize = json.optInt("pageSize", json.optInt("page_size", json.optInt("size", json.optInt("limit", 0))));
        if (pagination != null && response.pageSize <= 0) {
            response.pageSize = pagination.optInt("pageSize", pagination.optInt("page_size", pagination.optInt("size", pagination.optInt("limit", 0))));
        }
        response.totalCount = json.optInt("total", json.optInt("totalCount", json.optInt("total_count", 0)));
        if (pagination != null && response.totalCount <= 0) {
            response.totalCount = pagination.optInt("total", pagination.optInt("totalCount", pagination.optInt("total_count", 0)));
        }
        response.nextCursor = json.optString("nextCursor", json.optString("next_cursor", ""));
        if (!hasText(response.nextCursor) && pagination != null) {
            response.nextCursor = pagination.optString("nextCursor", pagination.optString("next_cursor", ""));
        }

        // The first of these keys that holds an array supplies the items; an object stored under
        // one of these keys is not searched.
        JSONArray messages = firstArray(json, "messages", "activities", "items", "data", "list", "results");
        if (messages != null) {
            addItems(response, messages, folder);
        }
        // With no size given, the number of items on this page serves as the page size, which the
        // total-count check below relies on.
        if (response.pageSize <= 0) {
            response.pageSize = response.items.size();
        }
        int totalPages = json.optInt("totalPages", json.optInt("total_pages", 0));
        if (pagination != null && totalPages <= 0) {
            totalPages = pagination.optInt("totalPages", pagination.optInt("total_pages", 0));
        }
        // The last two checks treat page as zero-based: with totalPages 3, page 1 still has more
        // because 1+1 < 3, and with total 45, pageSize 20 and page 1, 45 > 2*20 so more remains.
        response.hasMore = json.optBoolean("hasMore", json.optBoolean("has_more", json.optBoolean("more", false)))
                || (pagination != null && pagination.optBoolean("hasMore", pagination.optBoolean("has_more", pagination.optBoolean("more", false))))
                || hasText(response.nextCursor)
                || (totalPages > 0 && response.page + 1 < totalPages)
                || (response.totalCount > 0 && response.pageSize > 0 && response.totalCount > (response.page + 1) * response.pageSize);
        return response;
    }

    public static void addItems(PagedResponse response, JSONArray messages, String fallbackFolder) {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null) {
                // Elements that are not objects are skipped; fallbackFolder is passed to
                // InboxMessage.fromJson for each item.
                response.items.add(InboxMessage.fromJson(item, fallbackFolder));
            }
        }
    }

    public static JSONArray firstArray(JSONObject root, String... names) {
        for (String name : names) {
            JSONArray value = root.optJSONArray(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static JSONObject firstObject(JSONObject root, String... names) {
        for (String name : names) {
            JSONObject value = root.optJSONObject(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Uses the same rule as AliasEntry.clean: null, blank text and any casing of the word null
     * count as having no text.
     */
    public static boolean hasText(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty() && !"null".equalsIgnoreCase(trimmed);
    }
}
