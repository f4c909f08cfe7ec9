/*
 * Lists every mail alias from MailApi, with local search, pull-to-refresh, copying an address,
 * opening a detail screen for live aliases and permanently deleting soft-deleted ones. loadAliases
 * asks the repository for data, and onAliasesCallback moves the result to the UI thread.
 * onAliasesLoaded then replaces the aliases list, and renderList filters it and rebuilds every
 * row. The loading and deleting flags keep requests from overlapping. The changed flag makes
 * finish report RESULT_OK to the caller after a detail edit or a deletion. Views are bound in
 * initViews, and the later hooks use them without null checks, so initViews must run first.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.helper.CommonDialog;

import app.mail.AliasEntry;
import app.mail.MailApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.ToolbarStyles;

import app.util.ClipboardUtils;
import app.util.DateTimeUtils;
import app.util.ToastUtils;

public class HaloMailAliasesActivity extends BaseActivity {

    /**
     * Both extras are read back in onViewReady. canWrite is only forwarded to the detail screen,
     * where a pending delete also forces it to false.
     */
    public static Intent newIntent(Context context, boolean canWrite, String writeBlockedMessage) {
        Intent intent = new Intent(context, HaloMailAliasesActivity.class);
        intent.putExtra("can_write", canWrite);
        intent.putExtra("write_blocked_message", writeBlockedMessage);
        return intent;
    }

    public final MailApi aliasRepository = MailApi.getInstance();
    /**
     * Holds the full result of the last successful load. Filtering always returns a new list, so
     * searching never shrinks this one.
     */
    public final List<AliasEntry> aliases = new ArrayList<AliasEntry>();

    public Toolbar toolbar;
    public SwipeRefreshLayout swipeRefresh;
    public NestedScrollView scrollView;
    public EditText searchInput;
    public TextView summaryText;
    public ViewGroup listContainer;
    public View stateContainer;
    public TextView retryButton;

    public ActivityResultLauncher<Intent> aliasDetailLauncher;

    /**
     * Defaults to false when the launching intent lacks the extra.
     */
    public boolean canWrite;
    public String writeBlockedMessage;
    /**
     * True while a fetch is in flight. loadAliases drops any new fetch until onAliasesLoaded
     * clears it.
     */
    public boolean loading;
    /**
     * True from the start of a force delete until its result is handled. It blocks a second delete
     * and withholds write access from the detail screen.
     */
    public boolean deleting;
    /**
     * Once set, finish returns RESULT_OK to the caller.
     */
    public boolean changed;
    public StateView stateView;

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_aliases);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        swipeRefresh = findViewById(R.id.swipeAllAliases);
        scrollView = findViewById(R.id.scrollAllAliases);
        searchInput = findViewById(R.id.etAllAliasesSearch);
        summaryText = findViewById(R.id.tvAllAliasesSummary);
        listContainer = findViewById(R.id.layoutAllAliasesList);
        stateContainer = findViewById(R.id.stateAllAliases);
        // Null when the layout has no state container. onAfterCreate only attaches the retry
        // listener when the button exists.
        retryButton = stateContainer == null ? null : stateContainer.findViewById(R.id.btnHaloMailStateRetry);

        stateView = new StateView(this, stateContainer);

        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIconWithInset(toolbar, 72);
        setToolbarTitle(getString(R.string.halo_mail_all_aliases_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    @Override
    public void onAfterCreate() {
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        if (retryButton != null) {
            retryButton.setOnClickListener(this::onRetryClick);
        }
        // Each keystroke rebuilds the list from the aliases already in memory, with no network
        // call.
        searchInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderList();
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    @Override
    public void onViewReady() {
        canWrite = getIntent().getBooleanExtra("can_write", false);
        writeBlockedMessage = getIntent().getStringExtra("write_blocked_message");
        // Detail results go to onDetailResult, which reloads only when the detail screen reports a
        // change.
        aliasDetailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onDetailResult
        );
        swipeRefresh.setColorSchemeResources(R.color.dawn_blue, R.color.dawn_teal);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.dawn_surface);
        // The refresh gesture starts only when the scroll view is at its top.
        // canScrollVertically(-1) is true whenever the content is scrolled down.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> scrollView != null && scrollView.canScrollVertically(-1));
        // The first load hides the list and shows the full-screen loading state.
        loadAliases(true);
    }

    /**
     * Passes false because the swipe spinner already shows progress, so the current list stays
     * visible.
     */
    public final void onRefresh() {
        loadAliases(false);
    }

    /**
     * Retry comes from the error state, so it shows the full loading state again.
     */
    private void onRetryClick(View view) {
        loadAliases(true);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * A cancelled or unchanged detail screen leaves the list as it is. RESULT_OK marks the list as
     * changed and refetches it without the full-screen loader.
     */
    private void onDetailResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            changed = true;
            setResult(RESULT_OK);
            loadAliases(false);
        }
    }

    /**
     * A second request while one is running is ignored. Its swipe spinner is stopped so it doesn't
     * keep spinning, and only the first fetch's result is rendered. For example, a pull during the
     * initial load just clears the spinner.
     */
    public final void loadAliases(boolean showLoading) {
        if (loading) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        loading = true;
        if (showLoading) {
            listContainer.setVisibility(View.GONE);
            stateView.showLoading(null, true);
        }
        aliasRepository.getAllAliases(this, (items, error) -> onAliasesCallback((List<AliasEntry>) items, error));
    }

    /**
     * The repository callback may arrive off the main thread, so all view work is posted to it.
     */
    public final void onAliasesCallback(List<AliasEntry> items, String error) {
        runOnUiThread(() -> onAliasesLoaded(error, items));
    }

    /**
     * Results that arrive after the activity is finishing are discarded. On error, an empty list
     * gets the full-screen error with retry, while an existing list is kept and only a toast
     * appears. On success, the list is replaced, and a null items value yields an empty list.
     */
    public final void onAliasesLoaded(String error, List<AliasEntry> items) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        loading = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (error != null) {
            if (aliases.isEmpty()) {
                listContainer.setVisibility(View.GONE);
                stateView.showError(error, true);
            } else {
                ToastUtils.showLongToast(error);
            }
            return;
        }
        aliases.clear();
        if (items != null) {
            aliases.addAll(items);
        }
        renderList();
    }

    /**
     * Rows are rebuilt from scratch on every call. The summary counts the whole list, not the
     * filtered one: with 5 aliases, 3 of them enabled and not deleted, it shows 5 and 3 even while
     * a search matches one.
     */
    public final void renderList() {
        listContainer.removeAllViews();
        stateView.hide();
        List<AliasEntry> filtered = filterAliases();
        summaryText.setText(getString(
                R.string.halo_mail_all_aliases_summary_format,
                Integer.valueOf(aliases.size()),
                Integer.valueOf(countEnabled(aliases))
        ));
        // Covers typing during the initial load, when there is nothing to list yet.
        if (loading && aliases.isEmpty()) {
            listContainer.setVisibility(View.GONE);
            stateView.showLoading(null, true);
            return;
        }
        // One empty state serves both "no aliases" and "no search match".
        if (filtered.isEmpty()) {
            listContainer.setVisibility(View.GONE);
            stateView.showEmpty(R.string.halo_mail_all_aliases_empty);
            return;
        }
        listContainer.setVisibility(View.VISIBLE);
        // Every row but the last gets a divider. With 3 rows, rows 0 and 1 show it and row 2 does
        // not.
        for (int i = 0; i < filtered.size(); i++) {
            listContainer.addView(buildRow(filtered.get(i), i < filtered.size() - 1));
        }
    }

    public final List<AliasEntry> filterAliases() {
        // The query is cleaned and lowercased with Locale.US, the same way as each entry's search
        // text, so matching ignores case.
        String query = AliasEntry.clean(searchInput.getText() == null ? "" : searchInput.getText().toString()).toLowerCase(Locale.US);
        if (TextUtils.isEmpty(query)) {
            return new ArrayList<AliasEntry>(aliases);
        }
        List<AliasEntry> filtered = new ArrayList<AliasEntry>();
        for (AliasEntry entry : aliases) {
            // The display name, address, category, note and inbox address are joined with spaces
            // and tested as one substring. A query can therefore match across the boundary between
            // two fields.
            String searchText = (aliasName(entry) + " " + entry.email + " " + entry.category + " " + entry.note + " " + entry.mailboxEmail).toLowerCase(Locale.US);
            if (searchText.contains(query)) {
                filtered.add(entry);
            }
        }
        return filtered;
    }

    public final View buildRow(AliasEntry entry, boolean showDivider) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating against listContainer without attaching gives the row proper layout params.
        // The caller adds the row.
        View row = inflater.inflate(R.layout.item_halo_mail_alias, listContainer, false);
        View content = row.findViewById(R.id.layoutAliasRowContent);
        TextView avatarText = row.findViewById(R.id.tvAliasCategory);
        TextView nameText = row.findViewById(R.id.tvAliasName);
        TextView emailText = row.findViewById(R.id.tvAliasEmail);
        TextView statusText = row.findViewById(R.id.tvAliasEnabled);
        TextView categoryText = row.findViewById(R.id.tvAliasCategoryChip);
        TextView forwardText = row.findViewById(R.id.tvAliasForwardCount);
        TextView inboxText = row.findViewById(R.id.tvAliasInboxChip);
        TextView latestText = row.findViewById(R.id.tvAliasLatest);
        View quickActions = row.findViewById(R.id.layoutAliasQuickActions);
        View copyButton = row.findViewById(R.id.btnAliasCopy);
        View toggleButton = row.findViewById(R.id.btnAliasToggle);
        View toggleThumb = row.findViewById(R.id.viewAliasToggleThumb);
        TextView readOnlyToggle = row.findViewById(R.id.tvAliasReadOnlyToggle);
        View divider = row.findViewById(R.id.viewAliasDivider);

        if (content != null) {
            // The layout's own sizing is overridden here: a 94dp minimum height, with content
            // aligned to the top.
            content.setMinimumHeight(dpToPx(94));
            content.setPadding(dpToPx(13), dpToPx(12), dpToPx(12), dpToPx(12));
            if (content instanceof LinearLayout) {
                ((LinearLayout) content).setGravity(Gravity.TOP);
            }
        }

        String categoryLabel = categoryText(entry);
        String aliasName = aliasName(entry);
        String avatar = avatarLetter(entry, aliasName, categoryLabel);
        avatarText.setText(avatar);
        // avatarLetter returns one code point. A supplementary character has string length 2 and
        // gets 15sp instead of 20sp.
        avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatar.length() > 1 ? 15 : 20);
        nameText.setText(aliasName);
        emailText.setText(routeText(entry));
        categoryText.setText(categoryLabel);
        // Negative forward counts are shown as 0.
        forwardText.setText(getString(R.string.halo_mail_alias_fwd_count_short, Integer.valueOf(Math.max(0, entry.forwardCount))));
        if (inboxText != null) {
            inboxText.setVisibility(View.GONE);
        }
        if (latestText != null) {
            latestText.setVisibility(View.GONE);
        }

        // A soft-deleted alias counts as off even when its enabled flag is still set. The same
        // rule drives countEnabled.
        boolean effectiveEnabled = entry.enabled && !entry.deleted;
        // The deleted badge takes priority over on/off. The chosen label is uppercased with
        // Locale.US so the result doesn't depend on the device locale.
        statusText.setText(getString(entry.deleted
                ? R.string.halo_mail_alias_soft_deleted_badge
                : effectiveEnabled ? R.string.halo_mail_alias_status_on : R.string.halo_mail_alias_status_off)
                .toUpperCase(Locale.US));
        statusText.setBackgroundResource(effectiveEnabled ? R.drawable.bg_halo_mail_chip_green : R.drawable.bg_halo_mail_chip_muted);
        statusText.setTextColor(ContextCompat.getColor(this, effectiveEnabled ? R.color.halo_mail_stat_forward : R.color.dawn_ink_sub));
        nameText.setTextColor(ContextCompat.getColor(this, effectiveEnabled ? R.color.dawn_ink : R.color.dawn_ink_muted));
        emailText.setTextColor(ContextCompat.getColor(this, effectiveEnabled ? R.color.dawn_ink_sub : R.color.dawn_ink_muted));
        avatarText.setTextColor(ContextCompat.getColor(this, effectiveEnabled ? R.color.dawn_teal : R.color.dawn_ink_muted));
        avatarText.setBackgroundResource(R.drawable.bg_halo_mail_alias_category_badge);
        categoryText.setBackgroundResource(effectiveEnabled ? R.drawable.bg_halo_mail_chip_blue : R.drawable.bg_halo_mail_chip_muted);
        categoryText.setTextColor(ContextCompat.getColor(this, effectiveEnabled ? R.color.dawn_blue : R.color.dawn_ink_sub));

        // latestText, hidden above, reappears only to carry the deleted badge, so live aliases
        // never show it.
        if (latestText != null) {
            String badgeText = deletedBadgeText(entry);
            latestText.setVisibility(TextUtils.isEmpty(badgeText) ? View.GONE : View.VISIBLE);
            latestText.setText(badgeText);
        }
        if (divider != null) {
            divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }

        copyButton.setOnClickListener(view -> copyAlias(entry, view));
        resetRowLayout(quickActions, copyButton, toggleButton, readOnlyToggle);
        // Row clicks and copy clicks have separate handlers. Copying never opens the detail
        // screen.
        row.setOnClickListener(view -> onRowClick(entry, view));
        return row;
    }

    /**
     * Soft-deleted aliases have no detail screen. Tapping one offers permanent deletion instead.
     */
    public final void onRowClick(AliasEntry entry, View view) {
        if (entry.deleted) {
            confirmForceDelete(entry);
            return;
        }
        aliasDetailLauncher.launch(HaloMailAliasDetailActivity.createIntent(this, entry, canWrite && !deleting, readOnlyMessage()));
    }

    public final void copyAlias(AliasEntry entry, View view) {
        copyAddress(entry);
    }

    /**
     * Nothing happens for an empty address. The toast appears only when the clipboard helper
     * reports success.
     */
    private void copyAddress(AliasEntry entry) {
        if (TextUtils.isEmpty(entry.email)) {
            return;
        }
        boolean copied = ClipboardUtils.copyToClipboard(this, "halo_mail_alias", entry.email);
        if (copied) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_alias_copied));
        }
    }

    // In this list only the copy action stays; toggle and read-only controls are hidden.
    public final void resetRowLayout(View quickActions, View copyButton, View toggleButton, TextView readOnlyToggle) {
        toggleButton.setVisibility(View.GONE);
        toggleButton.setOnClickListener(null);
        if (readOnlyToggle != null) {
            readOnlyToggle.setVisibility(View.GONE);
            readOnlyToggle.setOnClickListener(null);
        }
        // The copy button's top margin is zeroed, and the quick-action column is centred with no
        // padding, so the copy button sits alone in the middle.
        ViewGroup.LayoutParams params = copyButton.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = 0;
            copyButton.setLayoutParams(params);
        }
        if (quickActions instanceof LinearLayout) {
            ((LinearLayout) quickActions).setGravity(Gravity.CENTER);
            quickActions.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Entries without a positive id can't be sent for deletion. A pending delete also blocks
     * opening another confirmation.
     */
    public final void confirmForceDelete(AliasEntry entry) {
        if (deleting || entry.id <= 0L) {
            return;
        }
        CommonDialog.createDanger(this)
                .setBackgroundRes(R.drawable.bg_halo_mail_dialog_card)
                .setTitle(R.string.halo_mail_alias_force_delete_title)
                .setMessage(getString(R.string.halo_mail_alias_force_delete_message, displayAddress(entry.email)))
                .setNegativeButton(R.string.dialog_cancel)
                .setPositiveButton(R.string.halo_mail_alias_force_delete_confirm, () -> forceDeleteAlias(entry))
                .show();
    }

    public final void forceDeleteAlias(AliasEntry entry) {
        // The guard is repeated because the dialog's confirm button can fire after another delete
        // has already started.
        if (deleting || entry.id <= 0L) {
            return;
        }
        deleting = true;
        renderList();
        aliasRepository.deleteAlias(this, entry.id, true, (ok, error) -> onForceDeleteCallback(entry, ok, error));
    }

    /**
     * The ok value is ignored. Success is judged only by error being null.
     */
    public final void onForceDeleteCallback(AliasEntry entry, Boolean ok, String error) {
        runOnUiThread(() -> onForceDeleteResult(error, entry));
    }

    /**
     * On success the entry is removed locally by id instead of refetching. Every entry with that
     * id goes, and the change is reported to the caller.
     */
    public final void onForceDeleteResult(String error, AliasEntry entry) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        deleting = false;
        if (error != null) {
            ToastUtils.showLongToast(error);
            renderList();
            return;
        }
        aliases.removeIf(item -> item.id == entry.id);
        changed = true;
        setResult(RESULT_OK);
        ToastUtils.showLongToast(getString(R.string.halo_mail_alias_force_deleted));
        renderList();
    }

    /**
     * Counts aliases that are enabled and not soft-deleted, using the same rule as the row status
     * chip.
     */
    private static int countEnabled(List<AliasEntry> items) {
        int enabledCount = 0;
        for (AliasEntry entry : items) {
            if (entry.enabled && !entry.deleted) {
                enabledCount++;
            }
        }
        return enabledCount;
    }

    /**
     * Falls back to the generic read-only text when the caller passed no message or an empty one.
     */
    private String readOnlyMessage() {
        return TextUtils.isEmpty(writeBlockedMessage) ? getString(R.string.halo_mail_readonly_dialog_body) : writeBlockedMessage;
    }

    /**
     * A value of "x" in any letter case counts as missing. For example, name "x" with category
     * "Shopping" gives "Shopping". When both are empty or "x", the random-alias label is used.
     */
    private String aliasName(AliasEntry entry) {
        String name = normalize(entry.name);
        if (!TextUtils.isEmpty(name) && !"x".equalsIgnoreCase(name)) {
            return name;
        }
        String category = normalize(entry.category);
        if (!TextUtils.isEmpty(category) && !"x".equalsIgnoreCase(category)) {
            return category;
        }
        return getString(R.string.halo_mail_alias_template_random);
    }

    /**
     * Empty or "x" categories fall back to the general category label.
     */
    private String categoryText(AliasEntry entry) {
        String category = normalize(entry.category);
        if (TextUtils.isEmpty(category) || "x".equalsIgnoreCase(category)) {
            return getString(R.string.halo_mail_alias_category_general);
        }
        return category;
    }

    private String routeText(AliasEntry entry) {
        return getString(R.string.halo_mail_alias_address_route_format, displayAddress(entry.email), inboxText(entry));
    }

    private String inboxText(AliasEntry entry) {
        String inboxDomain = domainPart(entry.mailboxEmail);
        return TextUtils.isEmpty(inboxDomain) ? getString(R.string.halo_mail_receipt_your_inbox) : inboxDomain;
    }

    /**
     * Live aliases get an empty badge, which hides it. The scheduled purge time is preferred over
     * the deletion time. Both are epoch seconds, multiplied by 1000 for Date.
     */
    private String deletedBadgeText(AliasEntry entry) {
        if (!entry.deleted) {
            return "";
        }
        long epoch = entry.scheduledDeleteAtEpoch > 0L ? entry.scheduledDeleteAtEpoch : entry.deletedAtEpoch;
        if (epoch <= 0L) {
            return getString(R.string.halo_mail_alias_soft_deleted_badge);
        }
        return getString(R.string.halo_mail_alias_soft_deleted_until, DateTimeUtils.formatDateTime(new java.util.Date(epoch * 1000L)));
    }

    /**
     * The name and category arguments are not used. The letter comes only from the address's local
     * part, with "A" as the fallback.
     */
    private String avatarLetter(AliasEntry entry, String name, String category) {
        String emailLetter = firstLetter(localPart(entry.email));
        return TextUtils.isEmpty(emailLetter) ? "A" : emailLetter;
    }

    private static String localPart(String email) {
        String safeEmail = normalize(email);
        if (TextUtils.isEmpty(safeEmail)) {
            return "";
        }
        int index = safeEmail.indexOf('@');
        return index > 0 ? safeEmail.substring(0, index) : safeEmail;
    }

    private static String domainPart(String email) {
        String safeEmail = normalize(email);
        int index = safeEmail.indexOf('@');
        // Rejects a missing '@' and a trailing one. For example, "a@" has its '@' at length minus
        // 1 and returns "".
        if (index < 0 || index >= safeEmail.length() - 1) {
            return "";
        }
        return safeEmail.substring(index + 1);
    }

    /**
     * An empty address is shown as "-" in row text and dialogs.
     */
    private static String displayAddress(String email) {
        String safeEmail = normalize(email);
        return TextUtils.isEmpty(safeEmail) ? "-" : safeEmail;
    }

    private static String normalize(String value) {
        return AliasEntry.clean(value);
    }

    /**
     * Walks code points, so surrogate pairs stay whole. Punctuation is skipped, and the first
     * letter or digit is uppercased: "_john" gives "J". The value "x" alone yields "".
     */
    private static String firstLetter(String value) {
        String safe = normalize(value);
        if (TextUtils.isEmpty(safe) || "x".equalsIgnoreCase(safe)) {
            return "";
        }
        for (int index = 0; index < safe.length(); ) {
            int codePoint = safe.codePointAt(index);
            if (Character.isLetterOrDigit(codePoint)) {
                return new String(Character.toChars(Character.toUpperCase(codePoint)));
            }
            index += Character.charCount(codePoint);
        }
        return "";
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel. For example, 94dp at density 2.625 is 246.75, plus 0.5
        // gives 247.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The title is set on the activity, the action bar and the toolbar, so it shows whichever one
     * renders it.
     */
    private void setToolbarTitle(String value) {
        setTitle(value);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(value);
        }
        if (toolbar != null) {
            toolbar.setTitle(value);
        }
    }

    /**
     * Reapplies RESULT_OK on every exit path, back button or toolbar, when anything changed during
     * the visit.
     */
    @Override
    public void finish() {
        if (changed) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
