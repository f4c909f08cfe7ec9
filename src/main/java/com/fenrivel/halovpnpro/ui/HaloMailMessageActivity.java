/*
 * Shows a receipt for one relayed mail: either a message forwarded from an outside sender through
 * a relay alias into the user's inbox, or a reply sent from the inbox out through the relay. Two
 * static starters build the launch intent, one from an InboxMessage and one from a Notification
 * payload. Both work out the reply flag and decide which addresses go into the from and alias
 * extras. onViewReady reads those extras back into trimmed fields, and bindReceipt draws a
 * three-step route whose order, labels and colours flip for replies. Static helpers for blank
 * checks, address matching and reply detection serve both the starters and the binding.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.mail.EmailAddressParser;
import app.mail.InboxMessage;
import app.mail.Notification;
import app.ui.ToolbarStyles;
import app.util.DateTimeUtils;
import app.util.ToastUtils;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import java.util.Date;
import java.util.Locale;

public class HaloMailMessageActivity extends BaseActivity {

    /**
     * Keys shared by both starters and onViewReady. When EXTRA_IS_REPLY is true, EXTRA_FROM
     * carries the relay address and EXTRA_ALIAS the outside recipient, and bindReceipt relies on
     * that swap.
     */
    public static final String EXTRA_FOLDER = "folder";
    public static final String EXTRA_UID = "uid";
    public static final String EXTRA_LOG_ID = "log_id";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_REPLY_EMAIL = "reply_email";
    public static final String EXTRA_INBOX = "inbox";
    public static final String EXTRA_DATE = "date_millis";
    public static final String EXTRA_IS_REPLY = "is_reply";

    public Toolbar toolbar;
    public StateView stateLayout;
    public View contentLayout;
    public View receiptIconLayout;
    public ImageView receiptTypeIcon;
    public TextView receiptStatus;
    public TextView subjectText;
    public TextView dateText;
    public TextView routeTitle;
    public TextView fromLabel;
    public TextView aliasLabel;
    public TextView inboxLabel;
    public TextView fromValue;
    public TextView aliasValue;
    public TextView inboxValue;
    public TextView relayPill;
    public TextView connectorToRelayText;
    public TextView connectorToInboxText;
    public TextView receiptBody;
    public View routeFirstLayout;
    public View routeSecondLayout;
    public View routeThirdLayout;
    public ImageView routeFirstIcon;
    public ImageView routeSecondIcon;
    public ImageView routeThirdIcon;
    public View openInboxButton;

    /**
     * Filled once in onViewReady from the intent extras and then read only by bindReceipt. The
     * string fields are never null, because each goes through trimOrEmpty, except fromAddress,
     * which goes through EmailAddressParser.parseDisplayName.
     */
    public String folder;
    public long messageUid;
    public long logId;
    public String fromAddress;
    public String aliasAddress;
    public String replyAddress;
    public String inboxAddress;
    public String subject;
    public long dateMillis;
    public boolean isReply;

    public static void startFromMessage(@NonNull Context context,
                                        @NonNull InboxMessage message,
                                        @NonNull String fallbackInbox) {
        Intent intent = new Intent(context, HaloMailMessageActivity.class);
        intent.putExtra(EXTRA_FOLDER, message.folder);
        intent.putExtra(EXTRA_UID, message.uid);
        intent.putExtra(EXTRA_LOG_ID, message.id);
        // A stored reply flag wins; otherwise the action, the "Replies" folder or a "Re:" subject
        // decides.
        boolean reply = message.reply || looksLikeReply(message.action, message.folder, message.subject);
        String relay = firstNonBlank(message.alias, reply ? message.sender : "");
        String recipient = pickRecipient(message.recipient, "", message.sender, relay, message.alias);
        intent.putExtra(EXTRA_IS_REPLY, reply);
        // The addresses are placed crosswise for replies: the relay is stored as "from" and the
        // outside recipient as "alias", to match the reply branch of bindReceipt.
        intent.putExtra(EXTRA_FROM, reply ? relay : message.sender);
        intent.putExtra(EXTRA_ALIAS, reply ? recipient : relay);
        intent.putExtra(EXTRA_REPLY_EMAIL, message.reverseAlias);
        // Only this starter falls back to the caller's inbox when the message carries no mailbox;
        // startFromPayload passes no fallback.
        intent.putExtra(EXTRA_INBOX, !TextUtils.isEmpty(message.mailbox) ? message.mailbox : fallbackInbox);
        intent.putExtra(EXTRA_SUBJECT, message.subject);
        intent.putExtra(EXTRA_DATE, message.date);
        context.startActivity(intent);
    }

    public static void startFromPayload(@NonNull Context context, @NonNull Notification payload) {
        Intent intent = new Intent(context, HaloMailMessageActivity.class);
        // Each field is looked up under several alternative key spellings, because the payload's
        // key naming is not fixed to one style.
        intent.putExtra(EXTRA_FOLDER,
                payload.actionTargetString(EXTRA_FOLDER, "mailbox", "mailbox_folder", "mailboxFolder"));
        intent.putExtra(EXTRA_UID,
                payload.actionTargetLong(EXTRA_UID, "message_uid", "messageUid"));
        intent.putExtra(EXTRA_LOG_ID,
                payload.actionTargetLong(EXTRA_LOG_ID, "logId", "activity_id", "activityId"));
        // The folder is read a second time into a local so it can feed reply detection.
        String folder = payload.actionTargetString(
                EXTRA_FOLDER, "mailbox", "mailbox_folder", "mailboxFolder");
        String action = payload.actionTargetString(
                "action", "type", "event_type", "eventType", "action_type", "actionType");
        String subject = payload.actionTargetString("subject", "message_subject", "messageSubject");
        boolean reply = looksLikeReply(action, folder, subject);
        intent.putExtra(EXTRA_IS_REPLY, reply);

        // The sender is assembled from a name and an email, with a ready display string or a raw
        // "from" value as the third argument to formatSender.
        String from = EmailAddressParser.formatSender(
                payload.actionTargetString("from_name", "fromName", "sender_name", "senderName"),
                payload.actionTargetString("from_email", "fromEmail", "sender_email", "senderEmail"),
                firstNonBlank(
                        payload.actionTargetString("from_display", "fromDisplay", "sender_display", "senderDisplay"),
                        payload.actionTargetString("from", "sender", "mail_from", "mailFrom")));
        String relay = payload.actionTargetString(
                "alias", "relay", "relay_address", "relayAddress", "to_alias", "toAlias");
        String replyEmail = payload.actionTargetString(
                "reply_email", "replyEmail", "reverse_alias", "reverseAlias", "reverse_alias_address");
        String recipient = payload.actionTargetString(
                "contact_email", "contactEmail", "contact", "website_email", "websiteEmail",
                "recipient_email", "recipientEmail", "to_email", "toEmail", "to", "recipient");
        // The relay shown for a reply falls back from the alias to the reverse alias, then to the
        // sender. For example, alias "" and reply_email "ra+k@h" gives "ra+k@h".
        String relayDisplay = firstNonBlank(relay, replyEmail, from);
        // The candidates are tried in order: the direct contact or recipient, then a plain "to",
        // then the sender. Each must not match the relay shown or the reverse alias, and must not
        // look like a relay address.
        String recipientDisplay = pickRecipient(
                recipient,
                payload.actionTargetString("to", "recipient", "mail_to", "mailTo"),
                from,
                relayDisplay,
                replyEmail);
        intent.putExtra(EXTRA_FROM, reply ? relayDisplay : from);
        intent.putExtra(EXTRA_ALIAS, reply ? recipientDisplay : relay);
        intent.putExtra(EXTRA_REPLY_EMAIL, replyEmail);
        intent.putExtra(EXTRA_INBOX,
                payload.actionTargetString(EXTRA_INBOX, "real_email", "realEmail", "mailbox_email", "mailboxEmail"));
        // A missing subject falls back to the notification's title.
        intent.putExtra(EXTRA_SUBJECT, TextUtils.isEmpty(subject) ? payload.title : subject);
        intent.putExtra(EXTRA_DATE, payload.createdAtMillis);
        context.startActivity(intent);
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_message);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    /**
     * Relies on initViews having already filled the view fields, because bindReceipt writes to
     * them directly.
     */
    @Override
    public void onViewReady() {
        folder = trimOrEmpty(getIntent().getStringExtra(EXTRA_FOLDER));
        messageUid = getIntent().getLongExtra(EXTRA_UID, 0L);
        logId = getIntent().getLongExtra(EXTRA_LOG_ID, 0L);
        fromAddress = EmailAddressParser.parseDisplayName(getIntent().getStringExtra(EXTRA_FROM));
        aliasAddress = trimOrEmpty(getIntent().getStringExtra(EXTRA_ALIAS));
        replyAddress = trimOrEmpty(getIntent().getStringExtra(EXTRA_REPLY_EMAIL));
        inboxAddress = trimOrEmpty(getIntent().getStringExtra(EXTRA_INBOX));
        subject = trimOrEmpty(getIntent().getStringExtra(EXTRA_SUBJECT));
        dateMillis = getIntent().getLongExtra(EXTRA_DATE, 0L);
        // If the intent carries no reply flag, it is inferred from the folder and subject alone,
        // since no action value reaches this screen.
        isReply = getIntent().getBooleanExtra(EXTRA_IS_REPLY, looksLikeReply("", folder, subject));
        bindReceipt();
    }

    /**
     * Attaching the click listener needs openInboxButton to be set, so initViews must run before
     * this.
     */
    @Override
    public void onAfterCreate() {
        openInboxButton.setOnClickListener(this::onOpenInboxClicked);
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        // The title is set early so the toolbar is never blank; bindReceipt may replace it with
        // the reply title.
        applyTitle(getString(R.string.halo_mail_receipt_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        stateLayout = new StateView(this, findViewById(R.id.stateMailMessage));
        contentLayout = findViewById(R.id.layoutMailMessageContent);
        receiptIconLayout = findViewById(R.id.layoutMailReceiptIcon);
        receiptTypeIcon = findViewById(R.id.iconMailReceiptType);
        receiptStatus = findViewById(R.id.tvMailReceiptStatus);
        subjectText = findViewById(R.id.tvMailSubject);
        dateText = findViewById(R.id.tvMailDate);
        routeTitle = findViewById(R.id.tvMailRouteTitle);
        fromLabel = findViewById(R.id.tvMailFromLabel);
        aliasLabel = findViewById(R.id.tvMailAliasLabel);
        inboxLabel = findViewById(R.id.tvMailInboxLabel);
        fromValue = findViewById(R.id.tvMailFrom);
        aliasValue = findViewById(R.id.tvMailAlias);
        inboxValue = findViewById(R.id.tvMailInbox);
        relayPill = findViewById(R.id.tvMailRelayPill);
        connectorToRelayText = findViewById(R.id.tvMailConnectorToRelay);
        connectorToInboxText = findViewById(R.id.tvMailConnectorToInbox);
        receiptBody = findViewById(R.id.tvMailReceiptBody);
        routeFirstLayout = findViewById(R.id.layoutMailRouteFirstIcon);
        routeSecondLayout = findViewById(R.id.layoutMailRouteSecondIcon);
        routeThirdLayout = findViewById(R.id.layoutMailRouteThirdIcon);
        routeFirstIcon = findViewById(R.id.iconMailRouteFirst);
        routeSecondIcon = findViewById(R.id.iconMailRouteSecond);
        routeThirdIcon = findViewById(R.id.iconMailRouteThird);
        openInboxButton = findViewById(R.id.btnOpenInbox);
    }

    private void onNavigateBack(@NonNull View view) {
        finish();
    }

    public final void onOpenInboxClicked(@NonNull View view) {
        openMailApp();
    }

    /**
     * Fills every receipt view from the fields. It shows an error state instead when the message
     * cannot be identified, and otherwise lays out the route in sender-relay-inbox order, or
     * inbox-relay-recipient order for replies.
     */
    public final void bindReceipt() {
        applyTitle(getString(isReply ? R.string.halo_mail_receipt_reply_title : R.string.halo_mail_receipt_title));
        // A receipt needs either a positive log id, or both a folder and a positive uid. For
        // example, logId 0, folder "INBOX" and uid 0 shows the unavailable message.
        if (logId <= 0 && (TextUtils.isEmpty(folder) || messageUid <= 0)) {
            contentLayout.setVisibility(View.GONE);
            stateLayout.showError(getString(R.string.halo_mail_receipt_unavailable), false);
            return;
        }

        stateLayout.hide();
        contentLayout.setVisibility(View.VISIBLE);
        bindReceiptIcon();
        String displaySubject = TextUtils.isEmpty(subject)
                ? getString(R.string.halo_mail_receipt_subject_unknown)
                : subject;
        receiptStatus.setText(isReply ? R.string.halo_mail_receipt_reply_sent : R.string.halo_mail_receipt_delivered);
        subjectText.setText(displaySubject);
        // A zero or negative date, which is also the default when the extra is absent, shows a
        // short "unknown time" text.
        dateText.setText(dateMillis > 0
                ? formatDate(dateMillis)
                : getString(R.string.halo_mail_receipt_time_unknown_short));
        // A blank inbox is shown as the generic "your inbox" text rather than a dash.
        String inboxDisplay = TextUtils.isEmpty(inboxAddress)
                ? getString(R.string.halo_mail_receipt_your_inbox)
                : inboxAddress;
        if (isReply) {
            if (routeTitle != null) {
                routeTitle.setText(R.string.halo_mail_receipt_reply_route_flow_title);
            }
            fromLabel.setText(R.string.halo_mail_receipt_reply_your_inbox);
            aliasLabel.setText(R.string.halo_mail_receipt_your_relay);
            inboxLabel.setText(R.string.halo_mail_receipt_reply_recipient);
            if (relayPill != null) relayPill.setVisibility(View.VISIBLE);
            if (connectorToRelayText != null) {
                connectorToRelayText.setText(R.string.halo_mail_receipt_connector_reply_via_flowxmail);
            }
            if (connectorToInboxText != null) {
                connectorToInboxText.setText(R.string.halo_mail_receipt_connector_reply_seen_as_relay);
            }
            // The colour order is the reverse of the forward branch, so each colour stays tied to
            // the same kind of endpoint: green for the inbox, teal for the relay, blue for the
            // outside party.
            applyRouteColors(R.color.dawn_green, R.color.dawn_teal, R.color.dawn_blue);
            bindRouteStep(routeFirstLayout, routeFirstIcon,
                    R.drawable.bg_halo_mail_receipt_route_inbox,
                    R.drawable.ic_halo_mail_feature_mailbox,
                    R.color.dawn_green);
            bindRouteStep(routeSecondLayout, routeSecondIcon,
                    R.drawable.bg_halo_mail_receipt_route_alias,
                    R.drawable.ic_halo_mail_guide_alternate_email,
                    R.color.dawn_teal);
            bindRouteStep(routeThirdLayout, routeThirdIcon,
                    R.drawable.bg_halo_mail_receipt_route_from,
                    R.drawable.ic_dawn_globe,
                    R.color.dawn_blue);
            // The three values follow the reply route: the inbox first, then the relay (stored in
            // fromAddress, falling back to the reverse alias), then the recipient (stored in
            // aliasAddress).
            fromValue.setText(inboxDisplay);
            aliasValue.setText(orDash(firstNonBlank(fromAddress, replyAddress)));
            inboxValue.setText(orUnknownRecipient(aliasAddress));
        } else {
            if (routeTitle != null) {
                routeTitle.setText(R.string.halo_mail_receipt_reached_title);
            }
            fromLabel.setText(R.string.halo_mail_receipt_sender);
            aliasLabel.setText(R.string.halo_mail_receipt_your_relay);
            inboxLabel.setText(R.string.halo_mail_receipt_your_inbox_label);
            if (relayPill != null) relayPill.setVisibility(View.VISIBLE);
            if (connectorToRelayText != null) {
                connectorToRelayText.setText(R.string.halo_mail_receipt_connector_to_relay);
            }
            if (connectorToInboxText != null) {
                connectorToInboxText.setText(R.string.halo_mail_receipt_connector_to_inbox);
            }
            applyRouteColors(R.color.dawn_blue, R.color.dawn_teal, R.color.dawn_green);
            bindRouteStep(routeFirstLayout, routeFirstIcon,
                    R.drawable.bg_halo_mail_receipt_route_from,
                    R.drawable.ic_dawn_globe,
                    R.color.dawn_blue);
            bindRouteStep(routeSecondLayout, routeSecondIcon,
                    R.drawable.bg_halo_mail_receipt_route_alias,
                    R.drawable.ic_halo_mail_guide_alternate_email,
                    R.color.dawn_teal);
            bindRouteStep(routeThirdLayout, routeThirdIcon,
                    R.drawable.bg_halo_mail_receipt_route_inbox,
                    R.drawable.ic_halo_mail_feature_mailbox,
                    R.color.dawn_green);
            fromValue.setText(orDash(fromAddress));
            aliasValue.setText(orDash(aliasAddress));
            inboxValue.setText(inboxDisplay);
        }
        // The body text takes the displayed subject as its format argument, so an unknown subject
        // still yields a complete sentence.
        if (receiptBody != null) {
            receiptBody.setText(getString(
                    isReply ? R.string.halo_mail_receipt_reply_body : R.string.halo_mail_receipt_copy_body,
                    displaySubject));
        }
    }

    /**
     * Either view may be missing from the layout. A null container skips only the background, and
     * a null icon skips the image and tint.
     */
    public final void bindRouteStep(@Nullable View container,
                                    @Nullable ImageView icon,
                                    @DrawableRes int containerDrawable,
                                    @DrawableRes int iconDrawable,
                                    @ColorRes int iconTint) {
        if (container != null) {
            container.setBackgroundResource(containerDrawable);
        }
        // Returning here still leaves the container background applied.
        if (icon == null) {
            return;
        }
        icon.setImageResource(iconDrawable);
        icon.setColorFilter(ContextCompat.getColor(this, iconTint));
    }

    /**
     * The three colours go to the from, alias and inbox labels in that order, whichever route
     * direction the caller is drawing.
     */
    public final void applyRouteColors(@ColorRes int firstColor,
                                       @ColorRes int secondColor,
                                       @ColorRes int thirdColor) {
        if (fromLabel != null) {
            fromLabel.setTextColor(ContextCompat.getColor(this, firstColor));
        }
        if (aliasLabel != null) {
            aliasLabel.setTextColor(ContextCompat.getColor(this, secondColor));
        }
        if (inboxLabel != null) {
            inboxLabel.setTextColor(ContextCompat.getColor(this, thirdColor));
        }
    }

    /**
     * Chooses the reply or forward variant of the badge background, icon and tint from isReply, so
     * isReply must be set first.
     */
    public final void bindReceiptIcon() {
        if (receiptIconLayout != null) {
            receiptIconLayout.setBackgroundResource(isReply
                    ? R.drawable.bg_halo_mail_receipt_icon_reply
                    : R.drawable.bg_halo_mail_receipt_icon_green);
        }
        if (receiptTypeIcon == null) {
            return;
        }
        receiptTypeIcon.setImageResource(isReply
                ? R.drawable.ic_halo_mail_stat_reply
                : R.drawable.ic_halo_mail_receipt_forward);
        receiptTypeIcon.setColorFilter(ContextCompat.getColor(this,
                isReply ? R.color.halo_mail_stat_reply : R.color.dawn_green));
    }

    /**
     * Asks the system for a launcher-style entry into any app that declares the email category.
     * NEW_TASK starts it in its own task.
     */
    public final void openMailApp() {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_receipt_open_failed));
        }
    }

    @NonNull
    private static String formatDate(long millis) {
        // A non-positive time gives "-". bindReceipt already filters those out before calling.
        if (millis <= 0) {
            return "-";
        }
        return DateTimeUtils.formatDateTime(new Date(millis));
    }

    /**
     * The title is pushed to the activity, the action bar and the toolbar. The null checks let
     * this run before setSupportActionBar or before the toolbar field is set.
     */
    private void applyTitle(@NonNull String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @NonNull
    private String orDash(@Nullable String value) {
        // A whitespace-only value counts as blank. Any other value is returned as given, without
        // trimming.
        return TextUtils.isEmpty(trimOrEmpty(value)) ? "-" : value;
    }

    @NonNull
    public final String orUnknownRecipient(@Nullable String value) {
        // Same blank rule as orDash, but the placeholder is a string resource instead of "-".
        return TextUtils.isEmpty(trimOrEmpty(value))
                ? getString(R.string.halo_mail_receipt_unknown_recipient)
                : value;
    }

    @NonNull
    public static String pickRecipient(@Nullable String directRecipient,
                                       @Nullable String legacyTo,
                                       @Nullable String sender,
                                       @Nullable String relayAlias,
                                       @Nullable String reverseAlias) {
        // The first address that passes isExternalSender wins. If none passes the result is "",
        // not null.
        String directExternal = isExternalSender(directRecipient, relayAlias, reverseAlias)
                ? directRecipient : "";
        String legacyExternal = isExternalSender(legacyTo, relayAlias, reverseAlias)
                ? legacyTo : "";
        String senderExternal = isExternalSender(sender, relayAlias, reverseAlias)
                ? sender : "";
        return firstNonBlank(directExternal, legacyExternal, senderExternal);
    }

    // Relay-side addresses (the alias itself, reverse aliases, relay domain) are not external.
    public static boolean isExternalSender(@Nullable String address,
                                           @Nullable String relayAlias,
                                           @Nullable String reverseAlias) {
        // Matching against the alias and reverse alias is trimmed and case-insensitive. A blank
        // address is never external.
        String value = trimOrEmpty(address);
        if (TextUtils.isEmpty(value)
                || sameAddress(value, relayAlias)
                || sameAddress(value, reverseAlias)) {
            return false;
        }
        String lower = value.toLowerCase(Locale.US);
        return !lower.startsWith("reply+") && !lower.startsWith("ra+") && !lower.endsWith("@mailrelay.example");
    }

    public static boolean looksLikeReply(@Nullable String action,
                                         @Nullable String folder,
                                         @Nullable String subject) {
        // "reply" anywhere in the action counts, in any case. For example, "AUTO_REPLY_SENT" gives
        // true.
        if (trimOrEmpty(action).toLowerCase(Locale.US).contains("reply")) {
            return true;
        }
        if ("Replies".equalsIgnoreCase(trimOrEmpty(folder))) {
            return true;
        }
        // A case-insensitive match on the first three characters. "re: hi" is true, while "Reply"
        // and any subject shorter than three characters are false.
        return trimOrEmpty(subject).regionMatches(true, 0, "Re:", 0, 3);
    }

    public static boolean sameAddress(@Nullable String left, @Nullable String right) {
        String leftValue = trimOrEmpty(left);
        String rightValue = trimOrEmpty(right);
        // Two blank values are never the same address, so an empty alias cannot cause a blank
        // address to match.
        return !TextUtils.isEmpty(leftValue) && leftValue.equalsIgnoreCase(rightValue);
    }

    @NonNull
    public static String trimOrEmpty(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static String firstNonBlank(@Nullable String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String normalized = trimOrEmpty(value);
            if (!TextUtils.isEmpty(normalized)) {
                return normalized;
            }
        }
        return "";
    }
}
