/*
 * Turns a home-screen JSON response into one snapshot of final fields. parse first unwraps an
 * optional data, result or snapshot envelope. It then reads each value under several alternative
 * key spellings through the small first* helpers, trying the payload before the nested user
 * object. Next-step details come either from scalar fields or from a next_step_target object, and
 * that object's own inner target object is searched second. Recent inbox rows from the home object
 * and the top level are gathered into one list of InboxMessage, and setup progress, preview state
 * and error text are read alongside them.
 */
package app.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSnapshot {
    public final JSONObject user;
    public final HomeSummary home;
    public final JSONObject usage;
    public final UnreadCount unread;
    public final ProfileRecord recovery;
    /**
     * When built by parse, the text fields below are never null, because the helpers return an
     * empty string for missing keys.
     */
    public final String homeState;
    public final String readonlyReason;
    public final String nextStep;
    public final String nextStepTitle;
    public final String nextStepBody;
    public final String nextStepAction;
    public final String nextStepTarget;
    /**
     * actionType through webPath come from the next_step_target object and are empty when it is
     * absent.
     */
    public final String actionType;
    public final boolean requiresWrite;
    public final String guideSection;
    public final String screen;
    public final String folder;
    public final String webPath;
    /**
     * Setup progress counts are clamped to zero or more, and are 0 when setup_progress is absent.
     */
    public final int total;
    public final int completed;
    public final int activeStep;
    public final boolean hasRealMailbox;
    public final boolean hasAlias;
    public final boolean firstMailReceived;
    /**
     * Rows from the home object come first, then rows from the top level; the list is read-only.
     */
    public final List<InboxMessage> recentInbox;
    /**
     * True when any recent-inbox array or object was found, even one with no rows, so an empty
     * list with hasInbox true differs from a missing section.
     */
    public final boolean hasInbox;
    public final String error;
    public final JSONObject previewState;
    public final String skipReason;
    /**
     * True when no preview state was sent; otherwise it comes from can_load or canLoad, and
     * defaults to whether skipReason is empty.
     */
    public final boolean canLoad;

    public HomeSnapshot(JSONObject user, HomeSummary home, JSONObject usage, UnreadCount unread, ProfileRecord recovery, String homeState, String readonlyReason, String nextStep, String nextStepTitle, String nextStepBody, String nextStepAction, String nextStepTarget, String actionType, boolean requiresWrite, String guideSection, String screen, String folder, String webPath, int total, int completed, int activeStep, boolean hasRealMailbox, boolean hasAlias, boolean firstMailReceived, List<InboxMessage> recentInbox, boolean hasInbox, String error, JSONObject previewState, String skipReason, boolean canLoad) {
        this.user = user;
        this.home = home;
        this.usage = usage;
        this.unread = unread;
        this.recovery = recovery;
        this.homeState = homeState;
        this.readonlyReason = readonlyReason;
        this.nextStep = nextStep;
        this.nextStepTitle = nextStepTitle;
        this.nextStepBody = nextStepBody;
        this.nextStepAction = nextStepAction;
        this.nextStepTarget = nextStepTarget;
        this.actionType = actionType;
        this.requiresWrite = requiresWrite;
        this.guideSection = guideSection;
        this.screen = screen;
        this.folder = folder;
        this.webPath = webPath;
        this.total = total;
        this.completed = completed;
        this.activeStep = activeStep;
        this.hasRealMailbox = hasRealMailbox;
        this.hasAlias = hasAlias;
        this.firstMailReceived = firstMailReceived;
        // Wraps the given list in a read-only view without copying it; parse passes a list it
        // keeps no other reference to.
        this.recentInbox = Collections.unmodifiableList(recentInbox);
        this.hasInbox = hasInbox;
        this.error = error;
        this.previewState = previewState;
        this.skipReason = skipReason;
        this.canLoad = canLoad;
    }

    public static HomeSnapshot parse(JSONObject root) {
        // The payload may sit under data, result or snapshot; when none of these holds an object,
        // the root itself is the payload.
        JSONObject body = firstObject(root, "data", "result", "snapshot");
        if (body == null) body = root;
        JSONObject user = firstObject(body, "user", "user_info", "userInfo", "account");
        JSONObject home = firstObject(body, "home", "home_summary", "homeSummary", "summary");
        JSONObject usage = firstObject(body, "usage", "account_usage", "accountUsage");
        JSONObject notifications = firstObject(body, "notifications", "notification", "unread");
        JSONObject recovery = firstObject(body, "recovery", "mailbox_recovery", "mailboxRecovery");
        // Some responses put account fields straight on the payload instead of in a user object.
        // When one of these three keys is present, the payload doubles as user, so the fallback
        // reads below look at the same object.
        if (user == null && (body.has("halomail_tier") || body.has("halomail_initialized") || body.has("onboarding_state"))) {
            user = body;
        }

        HomeSummary homeSummary = home == null ? null : HomeSummary.fromJson(home);
        UnreadCount unread = notifications == null ? null : UnreadCount.parse(notifications);
        ProfileRecord mailboxRecovery = recovery == null ? null : ProfileRecord.parse(recovery);
        // Without a notifications object, unread counts may sit on the payload itself, and
        // UnreadCount.parse is then given the whole payload.
        if (unread == null && (body.has("unread_count") || body.has("has_unread"))) {
            unread = UnreadCount.parse(body);
        }

        // firstText stops at the first key present even if its value is blank, so a blank
        // home_state hides a homeState sibling.
        String homeState = firstText(body, "home_state", "homeState");
        String readonlyReason = firstText(body, "readonly_reason", "readonlyReason");
        String nextStep = firstText(body, "next_step", "nextStep");
        String nextStepTitle = firstText(body, "next_step_title", "nextStepTitle");
        String nextStepBody = firstText(body, "next_step_body", "nextStepBody");
        String nextStepAction = firstText(body, "next_step_action", "nextStepAction");
        // next_step_target is read twice. firstScalar takes it when it is a string, number or
        // boolean, and firstObject takes it when it is an object, so at most one of the two forms
        // is filled.
        String nextStepTarget = firstScalar(body, "next_step_target", "nextStepTarget");
        JSONObject nextStepTargetObject = firstObject(body, "next_step_target", "nextStepTarget");
        JSONObject setupProgress = firstObject(body, "setup_progress", "setupProgress");
        // Values missing at the top level fall back to the user object
        if (homeState.isEmpty() && user != null) homeState = firstText(user, "home_state", "homeState");
        if (readonlyReason.isEmpty() && user != null) readonlyReason = firstText(user, "readonly_reason", "readonlyReason");
        if (nextStep.isEmpty() && user != null) nextStep = firstText(user, "next_step", "nextStep");
        if (nextStepTitle.isEmpty() && user != null) nextStepTitle = firstText(user, "next_step_title", "nextStepTitle");
        if (nextStepBody.isEmpty() && user != null) nextStepBody = firstText(user, "next_step_body", "nextStepBody");
        if (nextStepAction.isEmpty() && user != null) nextStepAction = firstText(user, "next_step_action", "nextStepAction");
        if (nextStepTarget.isEmpty() && user != null) nextStepTarget = firstScalar(user, "next_step_target", "nextStepTarget");
        // The object form falls back to user on its own, whether or not a scalar form was found.
        if (nextStepTargetObject == null && user != null) nextStepTargetObject = firstObject(user, "next_step_target", "nextStepTarget");
        if (setupProgress == null && user != null) setupProgress = firstObject(user, "setup_progress", "setupProgress");
        // The inner target object is the second place searched for screen, folder and web path.
        JSONObject actionTarget = nextStepTargetObject == null
            ? null
            : firstObject(nextStepTargetObject, "target", "action_target", "actionTarget");
        String actionType = nextStepTargetObject == null
            ? ""
            : firstScalar(nextStepTargetObject, "type", "action_type", "actionType");
        String guideSection = nextStepTargetObject == null
            ? ""
            : firstScalar(nextStepTargetObject, "guide_section", "guideSection");
        boolean actionRequiresWrite = nextStepTargetObject != null
            && firstBoolean(nextStepTargetObject, "requires_write", "requiresWrite");
        // A target key holding an object is skipped by firstScalar here and read as actionTarget
        // instead. For {"screen":"","target":{"route":"inbox"}}, firstScalar stops at the empty
        // screen, firstNonEmpty moves on to the inner object, and the result is inbox.
        String actionScreen = nextStepTargetObject == null
            ? ""
            : firstNonEmpty(
                firstScalar(nextStepTargetObject, "screen", "route", "target"),
                actionTarget == null ? "" : firstScalar(actionTarget, "screen", "route", "target")
            );
        String actionFolder = nextStepTargetObject == null
            ? ""
            : firstNonEmpty(
                firstScalar(nextStepTargetObject, "folder", "mailbox", "mailbox_folder", "mailboxFolder"),
                actionTarget == null ? "" : firstScalar(actionTarget, "folder", "mailbox", "mailbox_folder", "mailboxFolder")
            );
        // Unlike screen and folder, this has no outer null check, but with no target object both
        // parts are empty anyway.
        String actionWebPath = firstNonEmpty(
            nextStepTargetObject == null
                ? ""
                : firstScalar(nextStepTargetObject, "web_path", "webPath", "path", "href"),
            actionTarget == null ? "" : firstScalar(actionTarget, "web_path", "webPath", "path", "href")
        );
        // With no scalar target, the target becomes the first non-empty of type, screen, web path
        // and folder; {"type":"open","folder":"Spam"} gives open.
        if (nextStepTarget.isEmpty()) {
            nextStepTarget = firstNonEmpty(actionType, actionScreen, actionWebPath, actionFolder);
        }
        // firstInt raises negatives to 0, so these counts are never negative.
        int total = setupProgress == null ? 0 : firstInt(setupProgress, "total", "count");
        int completed = setupProgress == null ? 0 : firstInt(setupProgress, "completed", "done_count", "doneCount");
        int activeStep = setupProgress == null ? 0 : firstInt(setupProgress, "active_step", "activeStep", "current_order", "currentOrder");
        // For each flag, the first present key decides; a missing setup_progress means false.
        boolean hasRealMailbox = setupProgress != null && firstBoolean(setupProgress, "has_real_mailbox", "hasRealMailbox");
        boolean hasAlias = setupProgress != null && firstBoolean(setupProgress, "has_alias", "hasAlias");
        boolean firstMailReceived = setupProgress != null && firstBoolean(setupProgress, "first_mail_received", "firstMailReceived");

        ArrayList<InboxMessage> messages = new ArrayList<>();
        JSONObject recentSummary = null;
        JSONArray homeInbox = null;
        // Home rows are appended first so they come before top-level rows; identical rows from
        // both places are both kept.
        if (home != null) {
            // The object form of recent_inbox carries error text, while findArray also looks
            // inside that object for the rows themselves.
            recentSummary = firstObject(home, "recent_inbox", "recentInbox");
            homeInbox = findArray(home, "recent_inbox", "recentInbox", "recent", "messages");
            addInboxMessages(messages, homeInbox);
        }
        JSONObject rootRecentSummary = firstObject(body, "recent_inbox", "recentInbox");
        // At the top level only the two recent_inbox spellings are searched, not recent or
        // messages.
        JSONArray rootInbox = findArray(body, "recent_inbox", "recentInbox");
        addInboxMessages(messages, rootInbox);
        // Home error text wins over top-level error text, and each side tries error before
        // message.
        String error = firstNonEmpty(
            recentSummary == null ? "" : firstScalar(recentSummary, "error", "message"),
            rootRecentSummary == null ? "" : firstScalar(rootRecentSummary, "error", "message")
        );
        JSONObject previewState = home == null ? null : firstObject(home, "recent_preview_state", "recentPreviewState");
        if (previewState == null) previewState = firstObject(body, "recent_preview_state", "recentPreviewState");
        // skip_reason wins over skipReason when both are present.
        String skipReason = previewState == null ? "" : previewState.optString("skip_reason", previewState.optString("skipReason", ""));
        // An explicit can_load or canLoad wins over the reason; {"skip_reason":"offline"} with
        // neither flag gives false.
        boolean canLoad = previewState == null || previewState.optBoolean("can_load", previewState.optBoolean("canLoad", skipReason.isEmpty()));
        boolean hasInbox = homeInbox != null || rootInbox != null || recentSummary != null || rootRecentSummary != null;
        return new HomeSnapshot(user, homeSummary, usage, unread, mailboxRecovery, homeState, readonlyReason, nextStep, nextStepTitle, nextStepBody, nextStepAction, nextStepTarget, actionType, actionRequiresWrite, guideSection, actionScreen, actionFolder, actionWebPath, total, completed, activeStep, hasRealMailbox, hasAlias, firstMailReceived, messages, hasInbox, error, previewState, skipReason, canLoad);
    }

    /**
     * Passes over keys holding other types and returns the first key whose value is a JSON object,
     * or null when none does.
     */
    public static JSONObject firstObject(JSONObject root, String... keys) {
        for (String key : keys) {
            JSONObject object = root.optJSONObject(key);
            if (object != null) return object;
        }
        return null;
    }

    /**
     * The first present key decides even if it is blank; the value is trimmed, and missing keys
     * give an empty string, never null.
     */
    public static String firstText(JSONObject root, String... keys) {
        for (String key : keys) {
            if (root.has(key)) {
                String value = root.optString(key, "");
                return value == null ? "" : value.trim();
            }
        }
        return "";
    }

    /**
     * Returns the trimmed text of the first key holding a string, number or boolean, so 3 becomes
     * "3" and true becomes "true". Objects, arrays and JSON null are skipped, which lets
     * firstObject read the same key without clashing; an empty string still ends the search.
     */
    public static String firstScalar(JSONObject root, String... keys) {
        for (String key : keys) {
            Object value = root.opt(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value).trim();
            }
        }
        return "";
    }

    /**
     * Returns the first argument with visible characters, trimmed; null entries are skipped, and a
     * null array gives an empty string.
     */
    public static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * A present key ends the search, and optBoolean then gives true only for a boolean true or the
     * text true in any case, otherwise false.
     */
    public static boolean firstBoolean(JSONObject root, String... keys) {
        for (String key : keys) {
            if (root.has(key)) return root.optBoolean(key, false);
        }
        return false;
    }

    /**
     * The first present key decides; values that are not numeric read as 0, and negatives are
     * raised to 0, so -2 becomes 0.
     */
    public static int firstInt(JSONObject root, String... keys) {
        for (String key : keys) {
            if (root.has(key)) return Math.max(0, root.optInt(key, 0));
        }
        return 0;
    }

    // Looks for an array under the keys, also one level down inside a wrapping object
    public static JSONArray findArray(JSONObject base, String... keys) {
        for (String key : keys) {
            JSONArray array = base.optJSONArray(key);
            if (array != null) return array;
            JSONObject nested = base.optJSONObject(key);
            if (nested != null) {
                // Inside a wrapping object, common list keys are tried before the original key, so
                // {"recent_inbox":{"items":[...]}} yields the items array. Each recursive call
                // goes one object deeper, so the search ends with the JSON tree.
                JSONArray nestedArray = findArray(nested, "messages", "items", "list", "data", key);
                if (nestedArray != null) return nestedArray;
            }
        }
        return null;
    }

    /**
     * Appends one InboxMessage per object row with INBOX as the default folder; entries that are
     * not objects are skipped, and a null array adds nothing.
     */
    public static void addInboxMessages(List<InboxMessage> target, JSONArray rows) {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item != null) target.add(InboxMessage.fromJson(item, "INBOX"));
        }
    }
}
