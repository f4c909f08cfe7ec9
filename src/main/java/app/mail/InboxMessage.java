/*
 * Turns one activity or message row from a mail JSON response into an InboxMessage. fromJson reads
 * each value under several key spellings. For folder, subject, uid and sender it looks at the row
 * and at a nested message object as well. Whether the row is a reply is worked out once by
 * isReply, and that result then steers the default action, the alias source and the recipient
 * fallback. The helpers trim values and treat blank text and the literal null as missing, and the
 * alias, recipient and mailbox extractors return null rather than empty text when they find
 * nothing.
 */
package app.mail;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

public class InboxMessage {
    public final long id;
    public final long uid;
    public final String folder;
    public final String action;
    public final String flowType;
    public final String flowLabel;
    public final String displaySubject;
    public final String displayLabel;
    public final String category;
    public final String sender;
    public final String subject;
    /**
     * Epoch milliseconds, or 0 when no usable date was found.
     */
    public final long date;
    /**
     * The only non-final field, so the read state can change after construction.
     */
    public boolean seen;
    public final boolean reply;
    public final int size;
    public final String alias;
    public final String recipient;
    public final String mailbox;
    public final String reverseAlias;

    public InboxMessage(long id, long uid, String folder, String action, String flowType, String flowLabel, String displaySubject, String displayLabel, String category, String sender, String subject, long date, boolean seen, boolean reply, int size, String alias, String recipient, String mailbox, String reverseAlias) {
        this.id = id;
        this.uid = uid;
        this.folder = folder;
        this.action = action;
        this.flowType = flowType;
        this.flowLabel = flowLabel;
        this.displaySubject = displaySubject;
        this.displayLabel = displayLabel;
        this.category = category;
        this.sender = sender;
        this.subject = subject;
        this.date = date;
        this.seen = seen;
        this.reply = reply;
        this.size = size;
        this.alias = alias;
        this.recipient = recipient;
        this.mailbox = mailbox;
        this.reverseAlias = reverseAlias;
    }

    public static InboxMessage fromJson(JSONObject o, String defaultFolder) {
        JSONObject message = o.optJSONObject("message");
        // Folder priority is the row's folder keys, then message.folder, then defaultFolder.
        String effectiveFolder = firstNonBlank(
            firstString(o, "folder", "message_folder", "messageFolder"),
            message == null ? "" : firstString(message, "folder"),
            defaultFolder
        );
        String subjectFromMessage = message == null
            ? ""
            : firstString(message, "subject", "message_subject", "messageSubject", "display_subject", "displaySubject", "title");
        String topLevelSubject = firstString(o, "message_subject", "messageSubject", "display_subject", "displaySubject", "subject", "title");
            // The nested message's subject is preferred, but boilerplate such as "Reply sent" is
            // skipped in favour of the top-level subject; when both are boilerplate the subject is
            // empty.
            String subject = firstMeaningful(subjectFromMessage, topLevelSubject);
        // This raw type or action text becomes the action field, while flow_type is stored
        // separately as flowType.
        String flowType = firstString(o, "type", "action", "event_type", "eventType", "action_type", "actionType");
        String flowTypeExplicit = firstString(o, "flow_type", "flowType");
        String flowLabel = firstString(o, "flow_label", "flowLabel");
        String category = firstString(o, "alias_category", "aliasCategory", "category");
        String topLevelDisplaySubject = firstString(o, "display_subject", "displaySubject");
        String messageDisplaySubject = message == null ? "" : firstString(message, "display_subject", "displaySubject");
        String rawDisplaySubject = firstMeaningful(topLevelDisplaySubject, messageDisplaySubject);
        String displayLabel = firstString(o, "display_label", "displayLabel");
            // isReply gets the first present text among the is_reply and action-like keys, so a
            // boolean is_reply true arrives as "true". The subject it checks is the real subject
            // or, failing that, the display subject.
            boolean reply = isReply(firstString(o, "is_reply", "isReply", "action", "type", "flow_type", "flowType", "event_type", "eventType", "action_type", "actionType"), effectiveFolder, firstNonBlank(subject, rawDisplaySubject));
        // uid falls back to the message object's uid when the row has none. An empty action
        // defaults to reply or forward from the reply flag, seen reads seen and then read, and a
        // negative size becomes 0.
        return new InboxMessage(
            firstLong(o, 0L, "id", "log_id", "logId", "activity_id", "activityId"),
            firstLong(o, message == null ? 0L : firstLong(message, 0L, "uid", "message_uid", "messageUid"), "uid", "message_uid", "messageUid"),
            effectiveFolder,
            orDefault(flowType, reply ? "reply" : "forward"),
            flowTypeExplicit,
            flowLabel,
            rawDisplaySubject,
            displayLabel,
            category,
            extractSender(o, message),
            subject,
            extractDate(o),
            o.optBoolean("seen", o.optBoolean("read", false)),
            reply,
            Math.max(o.optInt("size", 0), 0),
            extractAlias(o, reply),
            extractRecipient(o, reply),
            extractMailbox(o),
            firstString(o, "reverse_alias", "reverseAlias", "reply_email", "replyEmail")
        );
    }

    /**
     * Absent and JSON-null keys are skipped. optLong returns Long.MIN_VALUE for text it cannot
     * read as a number, so such a key is passed over too: {"id":"x","log_id":7} yields 7.
     */
    public static long firstLong(JSONObject o, long fallback, String... keys) {
        for (String key : keys) {
            if (o.has(key) && !o.isNull(key)) {
                long value = o.optLong(key, Long.MIN_VALUE);
                if (value != Long.MIN_VALUE) return value;
            }
        }
        return fallback;
    }

    /**
     * Returns the first argument that still has text after trimming and is not the word null in
     * any case.
     */
    public static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                String clean = value.trim();
                if (!TextUtils.isEmpty(clean) && !"null".equalsIgnoreCase(clean)) return clean;
            }
        }
        return "";
    }

    /**
     * Matches the whole trimmed text, ignoring case, against five fixed phrases; callers pass
     * non-null text.
     */
    public static boolean isBoilerplateText(String value) {
        String normalized = value.trim().toLowerCase(Locale.US);
        return "reply sent via alias".equals(normalized)
            || "reply sent from alias".equals(normalized)
            || "reply sent".equals(normalized)
            || "forwarded message".equals(normalized)
            || "delivered to your inbox".equals(normalized);
    }

    /**
     * Works like firstNonBlank but also passes over boilerplate phrases; null entries count as
     * empty.
     */
    public static String firstMeaningful(String... values) {
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (!TextUtils.isEmpty(clean) && !"null".equalsIgnoreCase(clean) && !isBoilerplateText(clean)) return clean;
        }
        return "";
    }

    /**
     * A key holding an object is searched for an email-like field first, so {"to":{"email":"a@b"}}
     * gives a@b. Plain values are trimmed, and blank text or literal null sends the search on to
     * the next key.
     */
    public static String firstString(JSONObject o, String... keys) {
        for (String key : keys) {
            JSONObject nested = o.optJSONObject(key);
            if (nested != null) {
                String nestedValue = firstString(nested, "email", "address", "website_email", "websiteEmail", "recipient_email", "recipientEmail");
                if (!TextUtils.isEmpty(nestedValue)) return nestedValue;
            }
            String value = o.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                String clean = value.trim();
                if (!TextUtils.isEmpty(clean) && !"null".equalsIgnoreCase(clean)) return clean;
            }
        }
        return "";
    }

    /**
     * Any one of three signals makes a row a reply: action text that is exactly true or contains
     * reply or outbound, a Replies folder in any case, or a subject starting with Re: in any case,
     * so "RE: hi" counts.
     */
    public static boolean isReply(String action, String folder, String subject) {
        String normalizedAction = orDefault(action, "").trim().toLowerCase(Locale.US);
        if ("true".equals(normalizedAction) || normalizedAction.contains("reply") || normalizedAction.contains("outbound")) return true;
        if ("Replies".equalsIgnoreCase(orDefault(folder, "").trim())) return true;
        String cleanSubject = orDefault(subject, "").trim();
        return cleanSubject.regionMatches(true, 0, "Re:", 0, 3);
    }

    public static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static String extractAlias(JSONObject o, boolean reply) {
        // isNull is true for a missing key as well as for JSON null, so both give empty text here.
        // An object value also gives empty text here and is read on the next lines instead.
        String alias = o.isNull("alias") || o.optJSONObject("alias") != null ? "" : o.optString("alias", "");
        JSONObject aliasObject = o.optJSONObject("alias");
        if (aliasObject != null) {
            alias = firstString(aliasObject, "email", "address");
        }
        if (TextUtils.isEmpty(alias)) {
            // Each optString default is used only when its key is absent, so the first present key
            // among these wins even if it is empty.
            alias = o.optString("aliasEmail", o.optString("alias_email", o.optString("fromAlias", o.optString("from_alias", o.optString("relayAddress", o.optString("relay_address", ""))))));
        }
        // The last resort depends on direction: replies take the from address, and other rows take
        // the raw to value.
        if (TextUtils.isEmpty(alias)) {
            if (reply) {
                alias = firstString(o, "from");
            } else {
                alias = o.optString("to", "");
            }
        }
        return TextUtils.isEmpty(alias) ? null : alias;
    }

    /**
     * Digit-only text is read as epoch time, so 1500 becomes 1500000. Anything else, including
     * negative numbers, must be an ISO-8601 instant, and unreadable text gives 0.
     */
    public static long parseTimestamp(String value) {
        if (TextUtils.isEmpty(value)) return 0L;
        String clean = value.trim();
        if (clean.matches("\\d+")) {
            try {
                long number = Long.parseLong(clean);
                // Values below 10^12 are taken as seconds
                return number < 1000000000000L ? number * 1000L : number;
            } catch (Exception ignored) {}
        }
        try {
            return java.time.Instant.parse(clean).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Name, email and display text each prefer the row over the message object, and display also
     * falls back to plain from or sender fields. EmailAddressParser.formatSender combines the
     * three into one string.
     */
    public static String extractSender(JSONObject o, JSONObject message) {
        String name = firstNonBlank(
            firstString(o, "from_name", "fromName", "sender_name", "senderName"),
            message == null ? "" : firstString(message, "from_name", "fromName", "sender_name", "senderName")
        );
        String email = firstNonBlank(
            firstString(o, "from_email", "fromEmail", "sender_email", "senderEmail"),
            message == null ? "" : firstString(message, "from_email", "fromEmail", "sender_email", "senderEmail")
        );
        String display = firstNonBlank(
            firstString(o, "from_display", "fromDisplay", "sender_display", "senderDisplay"),
            message == null ? "" : firstString(message, "from_display", "fromDisplay", "sender_display", "senderDisplay"),
            firstString(o, "from", "sender", "mail_from", "mailFrom"),
            message == null ? "" : firstString(message, "from", "sender", "mail_from", "mailFrom")
        );
        return EmailAddressParser.formatSender(name, email, display);
    }

    /**
     * Flat email keys win. Otherwise the first of mailbox, delivery_mailbox or deliveryMailbox
     * that holds an object is searched for its email.
     */
    public static String extractMailbox(JSONObject o) {
        String mailbox = firstString(o, "mailbox_email", "mailboxEmail", "real_email", "realEmail", "inbox_email", "inboxEmail", "target_email", "targetEmail");
        if (TextUtils.isEmpty(mailbox)) {
            JSONObject obj = o.optJSONObject("mailbox");
            if (obj == null) obj = o.optJSONObject("delivery_mailbox");
            if (obj == null) obj = o.optJSONObject("deliveryMailbox");
            if (obj != null) mailbox = firstString(obj, "email", "mailbox_email", "real_email");
        }
        return TextUtils.isEmpty(mailbox) ? null : mailbox;
    }

    /**
     * Contact and recipient keys are tried before the bare to key, and only replies fall back to
     * reply_to or email.
     */
    public static String extractRecipient(JSONObject o, boolean reply) {
        String recipient = firstString(o, "contact_email", "contactEmail", "contact", "website_email", "websiteEmail", "recipient_email", "recipientEmail", "to_email", "toEmail", "recipient", "mail_to", "mailTo", "to");
        if (TextUtils.isEmpty(recipient) && reply) {
            recipient = firstString(o, "reply_to", "replyTo", "email");
        }
        return TextUtils.isEmpty(recipient) ? null : recipient;
    }

    public static long extractDate(JSONObject o) {
        // Numeric keys are tried first, so a timestamp of 1500 gives 1500000. Zero, negative or
        // unreadable values fall through to the text keys, where a timestamp given as an ISO-8601
        // string is parsed by parseTimestamp.
        long millis = firstLong(o, 0L, "timestamp", "created_at_ms", "createdAtMs", "date_millis", "dateMillis");
        // Values below 10^12 are taken as seconds
        if (millis > 0L) return millis < 1000000000000L ? millis * 1000L : millis;
        return parseTimestamp(firstString(o, "date", "created_at", "createdAt", "timestamp"));
    }
}
