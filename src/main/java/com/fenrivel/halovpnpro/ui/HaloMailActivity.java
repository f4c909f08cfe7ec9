/*
 * Runs the mail home screen. loadHome asks MailApi for one HomeSnapshot and moves the reply onto
 * the UI thread. onHomeLoaded then stores it as snapshot, and bindHome fills the counters, inbox
 * rows and recent mail rows from it. The snapshot field and the loading flag are shared by every
 * path: snapshot decides between a full error screen and a toast, and through canWrite whether
 * aliases may be created or edited. Child screens started through refreshLauncher, and each
 * created alias, lead to a quiet reload. A target from the intent is applied once, after the first
 * successful load.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import account.UserAuth;

import app.mail.AliasCreationOptions;
import app.mail.AliasEntry;
import app.mail.HomeSnapshot;
import app.mail.InboxMessage;
import app.mail.MailApi;
import app.mail.Mailbox;
import app.ui.MailActionHandler;
import app.ui.MailClickListener;
import app.ui.ToolbarStyles;
import app.util.DateTimeUtils;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail home: one mobile-home call gives the summary (aliases, inboxes, unread notifications,
 * recent mail); rows lead to every mail screen, and aliases are created here.
 */
public class HaloMailActivity extends BaseActivity {

    /**
     * Read once in onViewReady into pendingTarget, then acted on by openTarget after a load
     * succeeds.
     */
    public static final String EXTRA_TARGET = "target";

    public static void start(Context context) {
        context.startActivity(new Intent(context, HaloMailActivity.class));
    }

    /**
     * Opens the home at a target: inbox, all_mail, relay (recent mail), real_email, mailbox_claim
     * (add an inbox), registrations, settings or home (the summary).
     */
    public static void startWithTarget(Context context, String target) {
        Intent intent = new Intent(context, HaloMailActivity.class);
        intent.putExtra(EXTRA_TARGET, target);
        context.startActivity(intent);
    }

    /** The inbox chosen for a new alias; null means the account's default. */
    public static final class MailboxSelection {
        /**
         * A mutable holder, because a captured local in a lambda must be effectively final. The
         * dialog, MailClickListener and checkAlias change the chosen inbox through this one
         * object.
         */
        public Mailbox mailbox;
    }

    public final MailApi mailApi = MailApi.getInstance();
    /**
     * Refilled by every bindHome. It is read by the inbox rows, the fallback inbox for recent
     * mail, the default choice in the alias dialog and the inbox chooser.
     */
    public final List<Mailbox> mailboxes = new ArrayList<>();
    public final MailActionHandler actionHandler = new MailActionHandler(this);

    public Toolbar toolbar;
    public SwipeRefreshLayout swipeRefresh;
    public NestedScrollView scrollView;
    public View contentLayout;
    public StateView stateView;
    public TextView nextStepTitle;
    public TextView nextStepBody;
    public TextView readonlyText;
    public TextView aliasCountText;
    public TextView forwardCountText;
    public TextView replyCountText;
    public TextView blockCountText;
    public TextView unreadText;
    public ViewGroup mailboxList;
    public ViewGroup recentList;
    public TextView recentEmptyText;
    public View recentSection;

    /**
     * Screens launched through this launcher trigger loadHome(false) in onChildResult when they
     * finish with RESULT_OK.
     */
    public ActivityResultLauncher<Intent> refreshLauncher;
    /**
     * The last successful home, or null until one arrives. It decides whether a failure replaces
     * the content or only shows a toast, and canWrite reads its readonlyReason.
     */
    public HomeSnapshot snapshot;
    /**
     * Set when a request starts and cleared only in onHomeLoaded, so a second load cannot overlap
     * the first.
     */
    public boolean loading;
    public String pendingTarget;

    @Override
    public void onPreCreate() {
        // The layout must be set before initViews looks up any view by id.
        setContentView(R.layout.activity_halo_mail);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.halo_mail_title);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        swipeRefresh = findViewById(R.id.swipeHaloMail);
        scrollView = findViewById(R.id.scrollHaloMail);
        contentLayout = findViewById(R.id.layoutHaloMailContent);
        View state = findViewById(R.id.stateHaloMail);
        stateView = new StateView(this, state);
        nextStepTitle = findViewById(R.id.tvHaloMailNextStepTitle);
        nextStepBody = findViewById(R.id.tvHaloMailNextStepBody);
        readonlyText = findViewById(R.id.tvHaloMailReadonly);
        aliasCountText = findViewById(R.id.tvHaloMailStatAliases);
        forwardCountText = findViewById(R.id.tvHaloMailStatForward);
        replyCountText = findViewById(R.id.tvHaloMailStatReply);
        blockCountText = findViewById(R.id.tvHaloMailStatBlock);
        unreadText = findViewById(R.id.tvHaloMailUnread);
        mailboxList = findViewById(R.id.layoutHaloMailMailboxes);
        recentList = findViewById(R.id.layoutHaloMailRecent);
        recentEmptyText = findViewById(R.id.tvHaloMailRecentEmpty);
        recentSection = findViewById(R.id.layoutHaloMailRecentSection);
        // The state view may be missing from the layout, so retry is wired only when both the view
        // and its button exist. A retry shows the full loading state again.
        View retry = state == null ? null : state.findViewById(R.id.btnHaloMailStateRetry);
        if (retry != null) {
            retry.setOnClickListener(v -> loadHome(true));
        }
    }

    @Override
    public void onViewReady() {
        // Android requires result launchers to be registered before the activity is started, so
        // this is done during creation and not on a click.
        refreshLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onChildResult);
        pendingTarget = getIntent().getStringExtra(EXTRA_TARGET);
    }

    @Override
    public void onAfterCreate() {
        // A swipe already shows its own spinner, so the reload does not hide the content.
        swipeRefresh.setOnRefreshListener(() -> loadHome(false));
        findViewById(R.id.rowHaloMailAliases).setOnClickListener(v -> openAliases());
        findViewById(R.id.rowHaloMailNotifications).setOnClickListener(v ->
                HaloMailNotificationsActivity.start(this));
        findViewById(R.id.rowHaloMailAddInbox).setOnClickListener(v ->
                refreshLauncher.launch(HaloMailAddInboxActivity.createIntent(this)));
        findViewById(R.id.rowHaloMailGuide).setOnClickListener(v -> HaloMailGuideActivity.start(this));
        findViewById(R.id.rowHaloMailSafeReading).setOnClickListener(v ->
                HaloMailSafeReadingActivity.start(this));
        findViewById(R.id.btnHaloMailCreateRandom).setOnClickListener(v -> actionHandler.onDefaultAction());
        findViewById(R.id.btnHaloMailCreateCustom).setOnClickListener(v -> actionHandler.onTextAction(""));
        // The first load hides the content behind the loading state, because nothing has been
        // shown yet.
        loadHome(true);
    }

    private void onChildResult(ActivityResult result) {
        // A cancelled child screen leaves the shown data as it is.
        if (result.getResultCode() == RESULT_OK) {
            loadHome(false);
        }
    }

    private boolean isAlive() {
        // Network replies can arrive after the screen is closed, so every callback checks this
        // before touching views.
        return !isFinishing() && !isDestroyed();
    }

    // ==================== Home ====================

    public final void loadHome(boolean showLoading) {
        // A load that is already running makes this call a no-op. The swipe spinner is stopped so
        // that it does not keep turning.
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // Signed out, no request is sent, and the content is replaced by the sign-in message.
        if (!UserAuth.getInstance().isLoggedIn()) {
            swipeRefresh.setRefreshing(false);
            contentLayout.setVisibility(View.GONE);
            stateView.showError(getString(R.string.halo_mail_sign_in_required), false);
            return;
        }
        loading = true;
        if (showLoading) {
            contentLayout.setVisibility(View.GONE);
            stateView.showLoading(getString(R.string.halo_mail_home_loading), true);
        }
        // The callback may run off the UI thread, and onHomeLoaded changes views, so the reply is
        // posted to the UI thread.
        mailApi.getMobileHome(this, true, 5, (home, rawBody, error) ->
                runOnUiThread(() -> onHomeLoaded(home, error)));
    }

    public final void onHomeLoaded(HomeSnapshot home, String error) {
        if (!isAlive()) {
            return;
        }
        loading = false;
        swipeRefresh.setRefreshing(false);
        // A failure before any success hides the content behind an error, using a generic text
        // when the server sends none. A later failure keeps the old data and shows a toast only if
        // there is error text.
        if (home == null || error != null) {
            if (snapshot == null) {
                contentLayout.setVisibility(View.GONE);
                stateView.showError(TextUtils.isEmpty(error)
                        ? getString(R.string.halo_mail_error_request_failed) : error, true);
            } else if (!TextUtils.isEmpty(error)) {
                ToastUtils.showLongToast(error);
            }
            return;
        }
        // The snapshot is stored before bindHome, so canWrite inside bindHome sees the new
        // readonlyReason.
        snapshot = home;
        stateView.hide();
        contentLayout.setVisibility(View.VISIBLE);
        bindHome(home);
        if (!TextUtils.isEmpty(pendingTarget)) {
            String target = pendingTarget;
            // The target is cleared before use, so later reloads such as a swipe do not navigate
            // again.
            pendingTarget = null;
            openTarget(target);
        }
    }

    public final void bindHome(HomeSnapshot home) {
        // Cleared first so that repeated loads do not duplicate inboxes.
        mailboxes.clear();
        int aliasCount = 0;
        long forwards = 0;
        long replies = 0;
        long blocks = 0;
        // Without a home section, every counter shows 0 and the inbox list stays empty.
        if (home.home != null) {
            for (Object item : home.home.mailboxes) {
                mailboxes.add((Mailbox) item);
            }
            aliasCount = home.home.aliasCount;
            forwards = home.home.stats.forwardCount;
            replies = home.home.stats.replyCount;
            blocks = home.home.stats.blockCount;
        }
        aliasCountText.setText(String.valueOf(aliasCount));
        forwardCountText.setText(String.valueOf(forwards));
        replyCountText.setText(String.valueOf(replies));
        blockCountText.setText(String.valueOf(blocks));
        // For example, 3 unread shows the count format with 3, while 0 or a missing unread block
        // shows the "none" text.
        int unread = home.unread == null ? 0 : home.unread.count;
        unreadText.setText(unread > 0
                ? getString(R.string.halo_mail_home_unread_format, unread)
                : getString(R.string.halo_mail_home_unread_none));

        nextStepTitle.setText(home.nextStepTitle);
        nextStepTitle.setVisibility(TextUtils.isEmpty(home.nextStepTitle) ? View.GONE : View.VISIBLE);
        nextStepBody.setText(home.nextStepBody);
        nextStepBody.setVisibility(TextUtils.isEmpty(home.nextStepBody) ? View.GONE : View.VISIBLE);
        readonlyText.setText(R.string.halo_mail_readonly_message);
        // The read-only notice is visible exactly when canWrite is false.
        readonlyText.setVisibility(canWrite() ? View.GONE : View.VISIBLE);

        bindMailboxes();
        bindRecent(home.recentInbox);
    }

    /** Writing is allowed unless the server names a read-only reason. */
    public final boolean canWrite() {
        return snapshot == null || TextUtils.isEmpty(snapshot.readonlyReason);
    }

    private void bindMailboxes() {
        // Rows are rebuilt from scratch on every bind.
        mailboxList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Mailbox mailbox : mailboxes) {
            View row = inflater.inflate(R.layout.item_halo_mail_mailbox, mailboxList, false);
            TextView email = row.findViewById(R.id.tvHaloMailMailboxEmail);
            TextView status = row.findViewById(R.id.tvHaloMailMailboxStatus);
            // With a label, the row reads "label · email", for example "Work · " followed by the
            // address; without one, it shows the email alone.
            email.setText(TextUtils.isEmpty(mailbox.label) ? mailbox.email : mailbox.label + " · " + mailbox.email);
            // Unverified outranks default, so an unverified default inbox is shown as unverified.
            status.setText(!mailbox.verified ? R.string.halo_mail_mailbox_unverified
                    : mailbox.isDefault ? R.string.halo_mail_mailbox_default : R.string.halo_mail_mailbox_verified);
            // Only unverified rows are clickable. They open through refreshLauncher, so a
            // successful verification reloads the home.
            if (!mailbox.verified) {
                // An unverified inbox opens the code screen, which sends a fresh code.
                row.setOnClickListener(v -> refreshLauncher.launch(
                        HaloMailVerifyCodeActivity.createIntent(this, mailbox, true)));
            }
            mailboxList.addView(row);
        }
    }

    private void bindRecent(List<InboxMessage> messages) {
        recentList.removeAllViews();
        // messages must not be null; an empty list shows the empty text and adds no rows.
        recentEmptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The first inbox's email, or an empty string when there are no inboxes, is handed to the
        // message screen along with each message.
        String fallbackInbox = mailboxes.isEmpty() ? "" : mailboxes.get(0).email;
        for (InboxMessage message : messages) {
            View row = inflater.inflate(R.layout.item_halo_mail_recent, recentList, false);
            TextView subject = row.findViewById(R.id.tvHaloMailRecentSubject);
            TextView from = row.findViewById(R.id.tvHaloMailRecentFrom);
            TextView date = row.findViewById(R.id.tvHaloMailRecentDate);
            subject.setText(TextUtils.isEmpty(message.displaySubject) ? message.subject : message.displaySubject);
            from.setText(message.sender);
            // The date is taken as epoch milliseconds, and 0 or below leaves the field blank.
            date.setText(message.date > 0 ? DateTimeUtils.formatDateTime(new java.util.Date(message.date)) : "");
            row.setOnClickListener(v -> HaloMailMessageActivity.startFromMessage(this, message, fallbackInbox));
            recentList.addView(row);
        }
    }

    public final void openTarget(String target) {
        // target must not be null for this switch; onHomeLoaded only passes a non-empty one.
        switch (target) {
            case "real_email":
            case "mailbox_claim":
                refreshLauncher.launch(HaloMailAddInboxActivity.createIntent(this));
                break;
            case "inbox":
            case "all_mail":
            case "relay":
                // Posted so the scroll runs after layout, once bindRecent's new rows have given
                // recentSection its final top.
                scrollView.post(() -> scrollView.smoothScrollTo(0, recentSection.getTop()));
                break;
            case "registrations":
            case "settings":
            case "home":
            // Unknown targets scroll to the top, like the listed ones.
            default:
                scrollView.post(() -> scrollView.smoothScrollTo(0, 0));
                break;
        }
    }

    private void openAliases() {
        // The read-only message is passed only when writing is blocked; otherwise null is sent.
        refreshLauncher.launch(HaloMailAliasesActivity.newIntent(this, canWrite(),
                canWrite() ? null : getString(R.string.halo_mail_readonly_message)));
    }

    // ==================== Alias creation ====================

    /**
     * Mode 0 creates a random alias; mode 1 a custom one, its prefix prefilled with text.
     */
    public void showAliasCreateDialog(int mode, String text) {
        // A read-only account gets a toast, and no dialog opens.
        if (!canWrite()) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_readonly_message));
            return;
        }
        // Any mode other than 1 is treated as a random alias.
        boolean custom = mode == 1;
        // Inflated without a parent, because the AlertDialog attaches the view itself.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_halo_mail_alias_create, null, false);
        EditText prefixInput = content.findViewById(R.id.etHaloMailAliasPrefix);
        TextView suffixText = content.findViewById(R.id.tvHaloMailAliasSuffix);
        TextView mailboxText = content.findViewById(R.id.tvHaloMailAliasMailbox);
        TextView errorText = content.findViewById(R.id.tvHaloMailAliasError);
        TextView createButton = content.findViewById(R.id.btnHaloMailAliasCreate);
        prefixInput.setVisibility(custom ? View.VISIBLE : View.GONE);
        suffixText.setVisibility(custom ? View.VISIBLE : View.GONE);
        if (custom && text != null) {
            prefixInput.setText(text);
        }
        errorText.setVisibility(View.GONE);

        MailboxSelection selection = new MailboxSelection();
        // The inbox marked default is preselected; if several are marked, the last one wins, and
        // if none is, the selection stays null.
        for (Mailbox mailbox : mailboxes) {
            if (mailbox.isDefault) {
                selection.mailbox = mailbox;
            }
        }
        mailboxText.setText(selection.mailbox == null
                ? getString(R.string.halo_mail_alias_mailbox_default) : selection.mailbox.email);
        // Changing the inbox also hides any error shown earlier.
        mailboxText.setOnClickListener(new MailClickListener(this, mailboxes, selection, mailboxText,
                () -> errorText.setVisibility(View.GONE)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(custom ? R.string.halo_mail_alias_create_custom_title : R.string.halo_mail_alias_create_random_title)
                .setView(content)
                .create();
        content.findViewById(R.id.btnHaloMailAliasCancel).setOnClickListener(v -> dialog.dismiss());
        // A one-element array lets the options callback store its result where the click lambda,
        // which captured it earlier, can read it.
        AliasCreationOptions[] options = new AliasCreationOptions[1];
        createButton.setOnClickListener(v -> {
            // An id of 0 is sent when no inbox is chosen.
            long mailboxId = selection.mailbox == null ? 0L : selection.mailbox.id;
            if (!custom) {
                // The button is disabled while the request runs, so a double tap cannot create two
                // aliases; onAliasCreated enables it again.
                createButton.setEnabled(false);
                mailApi.createRandomAliasWithOptions(this, null, mailboxId, null, (alias, error) ->
                        runOnUiThread(() -> onAliasCreated(dialog, createButton, errorText, alias, error)));
                return;
            }
            String prefix = prefixInput.getText().toString().trim();
            // An empty or all-space prefix shows an error and sends nothing.
            if (prefix.isEmpty()) {
                errorText.setText(R.string.halo_mail_alias_prefix_required);
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            createButton.setEnabled(false);
            // Null while the options call has not answered or has failed; suffix and token are
            // then sent as null.
            AliasCreationOptions known = options[0];
            mailApi.createCustomAlias(this, prefix, mailboxId, known == null ? null : known.suffix,
                    known == null ? null : known.aliasToken, (alias, error) ->
                            runOnUiThread(() -> onAliasCreated(dialog, createButton, errorText, alias, error)));
        });
        if (custom) {
            // The signed suffix (and the alias token) come from the options call.
            createButton.setEnabled(false);
            mailApi.getAliasOptions(this, null, (result, error) -> runOnUiThread(() -> {
                // The button is enabled again even on failure, so creation can still be tried
                // without a known suffix.
                createButton.setEnabled(true);
                if (result == null) {
                    errorText.setText(TextUtils.isEmpty(error) ? getString(R.string.halo_mail_error_request_failed) : error);
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                options[0] = result;
                suffixText.setText(result.defaultSuffix);
                // The server's suggestion fills the prefix only when the field is still empty, so
                // typed or passed-in text is kept.
                if (TextUtils.isEmpty(prefixInput.getText()) && !TextUtils.isEmpty(result.prefixSuggestion)) {
                    prefixInput.setText(result.prefixSuggestion);
                }
            }));
        }
        dialog.show();
    }

    private void onAliasCreated(AlertDialog dialog, TextView createButton, TextView errorText,
                                AliasEntry alias, String error) {
        if (!isAlive()) {
            return;
        }
        createButton.setEnabled(true);
        // On failure the dialog stays open with the error, so the input can be corrected.
        if (alias == null || error != null) {
            errorText.setText(TextUtils.isEmpty(error) ? getString(R.string.halo_mail_error_request_failed) : error);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        dialog.dismiss();
        ToastUtils.showLongToast(getString(R.string.halo_mail_alias_created, alias.email));
        // Reloads without the loading state, so the alias count reflects the new alias.
        loadHome(false);
    }

    /**
     * The inbox chooser of the create dialog: picks one of list (Mailbox items) into selection,
     * shows it in textView and then runs runnable.
     */
    public static void checkAlias(HaloMailActivity activity, List list, MailboxSelection selection,
                                  TextView textView, Runnable runnable, View view) {
        // With no inboxes there is nothing to choose, and only a toast appears.
        if (list == null || list.isEmpty()) {
            ToastUtils.showLongToast(activity.getString(R.string.halo_mail_alias_mailbox_none));
            return;
        }
        String[] labels = new String[list.size()];
        // -1 opens the list with nothing checked when the current selection matches no listed
        // inbox by id.
        int checked = -1;
        for (int i = 0; i < list.size(); i++) {
            Mailbox mailbox = (Mailbox) list.get(i);
            labels[i] = mailbox.email;
            if (selection.mailbox != null && selection.mailbox.id == mailbox.id) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.halo_mail_alias_mailbox_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The pick is applied as soon as it is tapped, the chooser closes, and then
                    // the callback runs.
                    selection.mailbox = (Mailbox) list.get(which);
                    textView.setText(selection.mailbox.email);
                    dialog.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .show();
    }
}
