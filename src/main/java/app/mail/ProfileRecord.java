/*
 * Holds an immutable snapshot of a mailbox claim or recovery ticket parsed from an account info
 * object. parse first looks for a nested recovery object under three spellings, and otherwise
 * reads the fields from the info object itself. Each field comes from the first of several
 * alternative keys that yields a usable value through firstString, firstLong or firstTimestamp.
 * Timestamps are normalised to epoch milliseconds by toMillis, and absent values come back as
 * empty strings or zero.
 */
package app.mail;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.time.Instant;

import org.json.JSONObject;

public class ProfileRecord {
    public final boolean active;
    public final boolean actionable;
    public final long claimId;
    @NonNull
    public final String email;
    @NonNull
    public final String status;
    @NonNull
    public final String action;
    public final long requestedAt;
    public final long expiresAt;
    public final long resolvedAt;
    public final long claimantVerifiedAt;
    public final long ownerVerifiedAt;
    public final long transferredMailboxId;

    public ProfileRecord(boolean active,
                          boolean actionable,
                          long claimId,
                          @NonNull String email,
                          @NonNull String status,
                          @NonNull String action,
                          long requestedAt,
                          long expiresAt,
                          long resolvedAt,
                          long claimantVerifiedAt,
                          long ownerVerifiedAt,
                          long transferredMailboxId) {
        this.active = active;
        this.actionable = actionable;
        this.claimId = claimId;
        this.email = email;
        this.status = status;
        this.action = action;
        this.requestedAt = requestedAt;
        this.expiresAt = expiresAt;
        this.resolvedAt = resolvedAt;
        this.claimantVerifiedAt = claimantVerifiedAt;
        this.ownerVerifiedAt = ownerVerifiedAt;
        this.transferredMailboxId = transferredMailboxId;
    }

    @NonNull
    public static ProfileRecord parse(@NonNull JSONObject info) {
        // The three recovery keys are tried in order, and only a JSON object value counts. When
        // none is found, the top-level info object is searched instead.
        JSONObject mailboxRecovery = info.optJSONObject("recovery");
        if (mailboxRecovery == null) {
            mailboxRecovery = info.optJSONObject("mailbox_recovery");
        }
        if (mailboxRecovery == null) {
            mailboxRecovery = info.optJSONObject("mailboxRecovery");
        }
        JSONObject ticket = mailboxRecovery != null ? mailboxRecovery : info;
        String email = firstString(ticket,
                "email",
                "mailbox_claim_email",
                "mailboxClaimEmail",
                "account_email",
                "accountEmail");
        String status = firstString(ticket,
                "status",
                "state",
                "mailbox_claim_status",
                "mailboxClaimStatus",
                "claim_status",
                "claimStatus");
        long claimId = firstLong(ticket,
                "claim_id",
                "claimId",
                "id",
                "mailbox_claim_id");
        // An explicit "active" flag wins. Otherwise the ticket counts as active when it has an
        // email, a status or a positive claim id.
        boolean active = ticket.optBoolean("active",
                !TextUtils.isEmpty(email) || !TextUtils.isEmpty(status) || claimId > 0);
        String action = firstString(ticket,
                "action",
                "next_step",
                "nextStep");
        // Without its own flag, actionable simply mirrors active.
        boolean actionable = ticket.optBoolean("actionable", active);
        return new ProfileRecord(active,
                actionable,
                claimId,
                email,
                status,
                action,
                firstTimestamp(ticket,
                        "requested_at",
                        "requestedAt",
                        "created_at",
                        "createdAt",
                        "mailbox_claim_requested_at",
                        "mailboxClaimRequestedAt"),
                firstTimestamp(ticket,
                        "expires_at",
                        "expiresAt",
                        "mailbox_claim_expires_at"),
                firstTimestamp(ticket,
                        "resolved_at",
                        "resolvedAt",
                        "mailbox_claim_resolved_at"),
                firstTimestamp(ticket,
                        "claimant_verified_at",
                        "claimantVerifiedAt",
                        "mailbox_claim_claimant_verified_at"),
                firstTimestamp(ticket,
                        "owner_verified_at",
                        "ownerVerifiedAt",
                        "mailbox_claim_owner_verified_at"),
                firstLong(ticket,
                        "transferred_mailbox_id",
                        "transferredMailboxId",
                        "mailbox_claim_transferred_mailbox_id"));
    }

    @NonNull
    public static String firstString(@NonNull JSONObject object, @NonNull String... names) {
        // JSON null is skipped before reading. Emptiness is checked on the raw value but the
        // trimmed value is returned, so a whitespace-only value returns an empty string instead of
        // moving on to later keys.
        for (String name : names) {
            if (object.isNull(name)) continue;
            String value = object.optString(name, "");
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Only strictly positive values are accepted, so zero, negative or non-numeric values fall
     * through to the next key. When no key qualifies, the result is 0.
     */
    public static long firstLong(@NonNull JSONObject object, @NonNull String... names) {
        for (String name : names) {
            long value = object.optLong(name, 0);
            if (value > 0) return value;
        }
        return 0;
    }

    /**
     * Each candidate goes through toMillis and the first positive result wins. An unparseable text
     * under an earlier key therefore does not block a valid value under a later one.
     */
    public static long firstTimestamp(@NonNull JSONObject object, @NonNull String... names) {
        for (String name : names) {
            long value = toMillis(object.opt(name));
            if (value > 0) return value;
        }
        return 0;
    }

    // Numbers up to 100_000_000_000 are treated as seconds.
    public static long toMillis(@Nullable Object value) {
        if (value == null) return 0;
        if (value instanceof Number) {
            long raw = ((Number) value).longValue();
            // For example, 1_000_000 is at or below the threshold and becomes 1_000_000_000 ms,
            // while 200_000_000_000 is above it and is kept as milliseconds. Zero and negative
            // numbers are multiplied too, and the callers' positive check then rejects them.
            return raw > 100_000_000_000L ? raw : raw * 1000L;
        }
        // Values that are not numbers, such as strings, are handled as trimmed text; empty text
        // and the literal "null" give 0.
        String text = value.toString().trim();
        if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) return 0;
        try {
            // Numeric text follows the same seconds-or-milliseconds rule as JSON numbers.
            long raw = Long.parseLong(text);
            return raw > 100_000_000_000L ? raw : raw * 1000L;
        } catch (NumberFormatException ignored) {
        }
        try {
            // Any other text must be an ISO-8601 instant. Anything unparseable gives 0 rather than
            // an error.
            return Instant.parse(text).toEpochMilli();
        } catch (Exception ignored) {
        }
        return 0;
    }
}
