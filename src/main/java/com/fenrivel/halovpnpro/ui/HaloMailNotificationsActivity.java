/*
 * Shows the user's mail notifications as a paged list with two tabs, all and unread, and keeps a
 * separate cached list and paging position for each tab. loadItems tags each server request with a
 * rising requestId. Its reply is moved to the UI thread and dropped if a newer request or a tab
 * switch came first. Rows are built in code; a tap marks the item read at once and opens a bottom
 * dialog, and an action button dispatches on the notification's action type to an in-app screen, a
 * message or an external URL. setItemRead keeps the live list, both caches and the unread counter
 * in step, and pendingIds and markingAll keep mark-all from starting while single marks are still
 * in flight.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.mail.MailApi;
import app.mail.Notification;
import app.mail.Page;
import app.mail.UnreadCount;

import app.ui.ToolbarStyles;

import app.util.DateTimeUtils;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class HaloMailNotificationsActivity extends BaseActivity {
    /**
     * SharedPreferences file and key that hold the selected tab. onViewReady reads them and
     * setFilter writes them, so the tab survives a restart.
     */
    private static final String PREF_NOTIFICATION_FILTER = "halo_mail_notifications";
    private static final String KEY_UNREAD_FILTER = "filter_unread";
    /**
     * Page size sent with every getNotifications call, for both refresh and load-more.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * When the space left below the viewport drops to this many dp, onScrollChanged asks for the
     * next page. At density 3 this is 96 * 3 + 0.5 = 288 px after truncation.
     */
    private static final int LOAD_MORE_THRESHOLD_DP = 96;
    private static final int ICON_SIZE_DP = 34;
    private static final int ICON_GLYPH_SIZE_DP = 18;

    public final MailApi apiClient = MailApi.getInstance();
    /**
     * Snapshots of the list and paging fields for each tab. items is the live list of the current
     * tab and moves in and out of these through saveState and restoreState.
     */
    public final ListCache cacheAll = new ListCache();
    public final ListCache cacheUnread = new ListCache();
    /**
     * Live list for the current tab. Refresh replaces it, and load-more appends to it without
     * removing duplicates.
     */
    public final List<Notification> items = new ArrayList<>();

    // Ids of notifications whose read state is being sent to the server
    public final Set<Long> pendingIds = new HashSet<>();
    /**
     * Continuation token from the last page received. It is empty at the start of a list and is
     * sent only on load-more, never on refresh.
     */
    public String cursor = "";
    /**
     * -1 means the count is unknown. In that case updateSummary shows the plain title, and
     * setItemRead recounts from the loaded items instead of adding or subtracting one.
     */
    public int unreadCount = -1;
    /**
     * Page position sent to the server. It is reset to 0 on refresh and moves forward after each
     * page that loads.
     */
    public int offset;
    /**
     * Incremented for each load and by setFilter when it cancels a load. Any reply that carries an
     * older value is ignored.
     */
    public int requestId;
    public boolean unreadOnly;
    public boolean hasMore;
    /**
     * loading covers a refresh and loadingMore covers paging. loadItems refuses to start while
     * either one is set.
     */
    public boolean loading;
    public boolean loadingMore;
    public boolean markingAll;
    /**
     * When set, a stale reply triggers a fresh refresh instead of being dropped silently.
     * setFilter clears it.
     */
    public boolean refreshPending;

    public Toolbar toolbar;
    public SwipeRefreshLayout swipeRefresh;
    public NestedScrollView scrollView;
    public ProgressBar moreProgress;
    public TextView summaryText;
    public TextView footerText;
    public TextView readAllButton;
    public TextView filterAllButton;
    public TextView filterUnreadButton;
    public LinearLayout listContainer;
    public StateView stateView;

    /**
     * Sets the title on both the toolbar and the support action bar, because initViews installs
     * the toolbar as that action bar.
     */
    private void setToolbarTitle(String title) {
        toolbar.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Launches this screen from any Context.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, HaloMailNotificationsActivity.class));
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_notifications);
    }

    @Override
    public void initViews() {
        // Binds every view field used later. onAfterCreate and the load path rely on these being
        // non-null.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        setToolbarTitle(getString(R.string.halo_mail_notifications_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        swipeRefresh = findViewById(R.id.swipeHaloMailNotifications);
        scrollView = findViewById(R.id.scrollHaloMailNotifications);
        View state = findViewById(R.id.stateHaloMailNotifications);
        moreProgress = findViewById(R.id.progressHaloMailNotificationsMore);
        summaryText = findViewById(R.id.tvHaloMailNotificationsSummary);
        footerText = findViewById(R.id.tvHaloMailNotificationsFooter);
        readAllButton = findViewById(R.id.btnHaloMailNotificationsReadAll);
        filterAllButton = findViewById(R.id.btnHaloMailNotificationsFilterAll);
        filterUnreadButton = findViewById(R.id.btnHaloMailNotificationsFilterUnread);
        listContainer = findViewById(R.id.layoutHaloMailNotificationList);

        // Wraps the state container that shows the loading, empty, error and content states.
        stateView = new StateView(this, state);
        swipeRefresh.setColorSchemeResources(R.color.dawn_blue, R.color.dawn_teal);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.dawn_surface);
        // Reports that the child can still scroll up whenever the scroll view is not at offset 0.
        // This way a pull-to-refresh only starts when the list is at the very top.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> scrollView != null
                && scrollView.getScrollY() > 0);
    }

    @Override
    public void onAfterCreate() {
        // Attaches listeners to the views bound in initViews, so it needs initViews to have run
        // first.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        readAllButton.setOnClickListener(this::onReadAllClick);
        filterAllButton.setOnClickListener(this::onFilterAllClick);
        filterUnreadButton.setOnClickListener(this::onFilterUnreadClick);
        // The cast selects NestedScrollView's own listener interface, so the callback gets the
        // NestedScrollView and its scroll offsets.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                        onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
    }

    @Override
    public void onViewReady() {
        // Restores the saved tab before the first load, so the first request already uses the
        // right filter.
        unreadOnly = loadUnreadFilter();
        updateFilterTabs();
        updateFooter();
        loadItems(true);
    }

    public final void onRefresh() {
        loadItems(true);
    }

    public final void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only downward scrolls count, and only when more pages exist and no load is running, so
        // one page is asked for at a time.
        if (scrollY > oldScrollY && hasMore && !loading && !loadingMore) {
            // Load the next page when the list bottom is close to the viewport
            View child = scrollView.getChildAt(0);
            if (child != null
                    && child.getBottom() - (scrollView.getHeight() + scrollY) <= dpToPx(LOAD_MORE_THRESHOLD_DP)) {
                loadItems(false);
            }
        }
    }

    private void onReadAllClick(View v) {
        markAllRead();
    }

    private void onFilterAllClick(View v) {
        setFilter(false);
    }

    private void onFilterUnreadClick(View v) {
        setFilter(true);
    }

    public final boolean loadUnreadFilter() {
        return getSharedPreferences(PREF_NOTIFICATION_FILTER, MODE_PRIVATE)
                .getBoolean(KEY_UNREAD_FILTER, false);
    }

    /**
     * apply() writes the preference in the background, so this call does not block the UI thread.
     */
    public final void saveUnreadFilter(boolean unreadOnly) {
        getSharedPreferences(PREF_NOTIFICATION_FILTER, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_UNREAD_FILTER, unreadOnly)
                .apply();
    }

    /**
     * Exactly one tab is styled as selected, which follows unreadOnly.
     */
    public final void updateFilterTabs() {
        styleFilterTab(filterAllButton, !unreadOnly);
        styleFilterTab(filterUnreadButton, unreadOnly);
    }

    public final void styleFilterTab(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setBackgroundResource(selected
                ? R.drawable.bg_halo_mail_tab_selected
                : R.drawable.bg_halo_mail_tab_unselected);
        view.setTextColor(ContextCompat.getColor(this,
                selected ? R.color.dawn_blue : R.color.dawn_ink_sub));
        view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setGravity(Gravity.CENTER);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * Shows a spinner with the loading-more text while paging. Shows the end-of-list text only
     * when no load is running, the visible list is not empty and no more pages exist. Hides the
     * text in every other case.
     */
    public final void updateFooter() {
        // Returns quietly if the footer views are not bound yet.
        if (moreProgress == null || footerText == null) {
            return;
        }
        boolean empty = getVisibleItems().isEmpty();
        if (loadingMore) {
            moreProgress.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(R.string.halo_mail_notifications_loading_more);
            return;
        }
        moreProgress.setVisibility(View.GONE);
        if (!loading && !empty && !hasMore) {
            footerText.setVisibility(View.VISIBLE);
            footerText.setText(R.string.halo_mail_notifications_end);
        } else {
            footerText.setVisibility(View.GONE);
        }
    }

    /**
     * A refresh resets the paging fields and starts from the top, while load-more continues from
     * cursor and offset. The call is ignored while any load runs, so a pull during a load starts
     * no second request; the spinner stops when the running reply arrives.
     */
    public final void loadItems(boolean refresh) {
        if (loading || loadingMore) {
            return;
        }
        if (refresh) {
            offset = 0;
            cursor = "";
            hasMore = false;
            loading = true;
            // Old rows stay on screen during a refresh when there are any. Only an empty list is
            // cleared and given a loading message.
            if (items.isEmpty()) {
                listContainer.removeAllViews();
            }
            // The second argument is true unless the swipe spinner is already showing.
            stateView.show(StateView.ListState.loadingState(items.isEmpty()
                    ? getString(R.string.halo_mail_notifications_loading) : null, !swipeRefresh.isRefreshing()));
            updateFooter();
        } else {
            loadingMore = true;
            updateFooter();
        }
        // Captures the filter and the request id in the lambda, so handleLoadResult can compare
        // them with the state at reply time.
        boolean unreadOnly = this.unreadOnly;
        String requestCursor = refresh ? "" : cursor;
        int requestId = ++this.requestId;
        // The filter goes as "unread" or an empty string. On refresh, offset is 0 and the cursor
        // is empty.
        apiClient.getNotifications(this, offset, unreadOnly ? "unread" : "", PAGE_SIZE, requestCursor,
                (page, error) -> postLoadResult(refresh, requestId, unreadOnly, page, error));
    }

    public final void postLoadResult(boolean refresh, int requestId, boolean unreadOnly, Page page, String error) {
        // The callback thread is not guaranteed, so the reply is handled through runOnUiThread
        // before any view is touched.
        runOnUiThread(() -> handleLoadResult(refresh, requestId, unreadOnly, page, error));
    }

    public final void handleLoadResult(boolean refresh, int requestId, boolean unreadOnly, Page page, String error) {
        // Ignores replies that arrive after the screen is closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A newer request or a filter change makes this response stale
        if (requestId != this.requestId || unreadOnly != this.unreadOnly) {
            if (refreshPending) {
                refreshPending = false;
                loadItems(true);
            }
            return;
        }

        // Loading flags are cleared only for the current reply. setFilter clears them and bumps
        // requestId, so the next load is not blocked.
        loading = false;
        loadingMore = false;
        swipeRefresh.setRefreshing(false);
        // Shows the content state first. The error branch and renderList's empty branch below
        // replace it when needed.
        stateView.show(StateView.ListState.contentState());
        updateFooter();

        // On failure, the error state appears only when nothing is on screen; otherwise a toast
        // shows the server message, if there is one. A failed refresh with rows still shown
        // restores cursor, offset and hasMore from this tab's cache, because loadItems reset them,
        // so load-more picks up where it stopped.
        if (page == null || error != null) {
            if (items.isEmpty()) {
                stateView.show(StateView.ListState.errorState(TextUtils.isEmpty(error)
                        ? getString(R.string.halo_mail_notifications_load_failed) : error, false));
            } else if (!TextUtils.isEmpty(error)) {
                ToastUtils.showLongToast(error);
            }
            if (refresh && !items.isEmpty()) {
                ListCache state = getState(unreadOnly);
                offset = state.offset;
                cursor = state.cursor;
                hasMore = state.hasMore;
            }
            updateSummary();
            updateFooter();
            return;
        }

        // A refresh replaces the list and a load-more appends to it.
        if (refresh) {
            items.clear();
        }
        items.addAll(page.items);
        hasMore = page.hasMore;
        // The offset always moves forward by at least one. Example: offset 0 with nextPage 0
        // becomes 1, and offset 0 with nextPage 3 becomes 3.
        offset = Math.max(offset + 1, page.nextPage);
        cursor = page.nextCursor;
        // Marks this tab's cache as loaded, so a later tab switch can restore it without a network
        // call.
        saveState(true);
        // A server count of 0 or more always wins. Otherwise the count is taken from the loaded
        // items only while it is still unknown, so it covers only the pages loaded so far.
        if (page.unreadCount >= 0) {
            unreadCount = page.unreadCount;
        } else if (unreadCount < 0) {
            unreadCount = countUnread();
        }
        renderList();
        updateSummary();
        updateFooter();
    }

    /**
     * Rebuilds every row from scratch each time it runs. It runs after each read-state change, so
     * its cost grows with the number of loaded items.
     */
    public final void renderList() {
        listContainer.removeAllViews();
        List<Notification> visible = getVisibleItems();
        // The empty text depends on the tab, so an unread tab where everything is read shows its
        // own message.
        if (visible.isEmpty()) {
            stateView.show(StateView.ListState.emptyState(unreadOnly
                    ? R.string.halo_mail_notifications_empty_unread
                    : R.string.halo_mail_notifications_empty));
            updateFooter();
            return;
        }
        stateView.show(StateView.ListState.contentState());
        for (Notification item : visible) {
            listContainer.addView(createItemView(item));
        }
        updateFooter();
    }

    /**
     * The all tab returns the live list itself, so callers must not change it. The unread tab
     * returns a new filtered list, so an item marked read drops out of that tab on the next render
     * while it stays in items.
     */
    public final List<Notification> getVisibleItems() {
        if (!unreadOnly) {
            return items;
        }
        List<Notification> visible = new ArrayList<>();
        for (Notification item : items) {
            if (!item.read) {
                visible.add(item);
            }
        }
        return visible;
    }

    /**
     * Builds one card: a header row with badge, title and time, then the body, then an action row
     * if there is one. Tapping the card opens the detail dialog.
     */
    public final View createItemView(Notification item) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundResource(R.drawable.bg_settings_card);
        column.setClickable(true);
        column.setFocusable(true);
        column.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(12));
        TypedValue outValue = new TypedValue();
        // The theme's selectable background is set as the foreground, so the ripple draws on top
        // and the card background stays.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            column.setForeground(ContextCompat.getDrawable(this, outValue.resourceId));
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(10);
        column.setLayoutParams(cardParams);
        column.setOnClickListener(v -> onItemClick(item, v));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The badge gets a red dot only while the item is unread.
        View badge = createIcon(item, ICON_SIZE_DP, ICON_GLYPH_SIZE_DP, !item.read);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                dpToPx(ICON_SIZE_DP), dpToPx(ICON_SIZE_DP));
        badgeParams.setMarginEnd(dpToPx(10));
        top.addView(badge, badgeParams);

        TextView title = new TextView(this);
        title.setText(item.title);
        title.setTextColor(ContextCompat.getColor(this, item.read ? R.color.dawn_ink_sub : R.color.dawn_ink));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(Typeface.DEFAULT, item.read ? Typeface.NORMAL : Typeface.BOLD);
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take the space left and ellipsize, so the time
        // label stays fully visible.
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView time = new TextView(this);
        time.setText(formatTime(item));
        time.setTextColor(ContextCompat.getColor(this, R.color.dawn_ink_muted));
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        time.setIncludeFontPadding(false);
        time.setSingleLine(true);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.setMarginStart(dpToPx(10));
        top.addView(time, timeParams);

        TextView body = new TextView(this);
        body.setText(TextUtils.isEmpty(item.body)
                ? getString(R.string.halo_mail_notifications_no_body) : item.body);
        body.setTextColor(ContextCompat.getColor(this, R.color.dawn_ink_sub));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        body.setLineSpacing(dpToPx(2), 1f);
        body.setMaxLines(5);
        body.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dpToPx(9);
        column.addView(body, bodyParams);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = dpToPx(12);

        // The action row is added to the card only when it ends up with a child, that is, when the
        // item has an action type.
        if (item.hasActionType()) {
            TextView action = createActionButton(actionLabel(item));
            action.setOnClickListener(v -> onActionClick(action, item, v));
            addWithSpacing(bottom, action);
        }

        if (bottom.getChildCount() > 0) {
            column.addView(bottom, bottomParams);
        }
        return column;
    }

    /**
     * Builds an outlined action label that wraps to at most two lines between 92 and 168 dp wide.
     */
    public final TextView createActionButton(CharSequence label) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(ContextCompat.getColor(this, R.color.dawn_blue));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setBackgroundResource(R.drawable.bg_halo_mail_action_outline);
        button.setMinWidth(dpToPx(92));
        button.setMaxWidth(dpToPx(168));
        button.setMinHeight(dpToPx(34));
        button.setMaxLines(2);
        button.setLineSpacing(0f, 1f);
        button.setPadding(dpToPx(12), dpToPx(3), dpToPx(12), dpToPx(3));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Only children after the first get an 8 dp start margin, so the row starts flush.
     */
    public final void addWithSpacing(LinearLayout parent, TextView view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (parent.getChildCount() > 0) {
            params.setMarginStart(dpToPx(8));
        }
        parent.addView(view, params);
    }

    public final void onItemClick(Notification item, View v) {
        openNotification(item);
    }

    /**
     * Walks up through every ancestor and asks it to stop intercepting touch events, then runs the
     * action.
     */
    public final void onActionClick(TextView action, Notification item, View v) {
        setParentsDisallowIntercept(action, true);
        handleNotificationAction(item);
    }

    /**
     * markReadAndFetch sets item.read before the dialog is built, so an unread item opens with the
     * read status already shown.
     */
    public final void openNotification(Notification item) {
        if (!item.read) {
            markReadAndFetch(item);
        }
        showDetailDialog(item);
    }

    /**
     * An item without an action type only gets a toast. Otherwise the item is marked read, and the
     * trimmed type, upper-cased with Locale.ROOT so device locale casing cannot break matches,
     * picks the destination.
     */
    public final void handleNotificationAction(Notification item) {
        if (!item.hasActionType()) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_action_open_failed));
            return;
        }
        if (!item.read) {
            markReadAndFetch(item);
        }
        String type = item.actionType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "OPEN_MESSAGE":
                openMessage(item);
                break;
            case "OPEN_EXTERNAL_URL":
                openUrl(item.actionTargetString("url"));
                break;
            case "OPEN_INBOX":
                openScreen("inbox");
                break;
            case "OPEN_ALL_MAIL":
                openScreen("all_mail");
                break;
            case "OPEN_REAL_EMAIL":
                openScreen("real_email");
                break;
            case "OPEN_REGISTRATION_TRAIL":
                openScreen("registrations");
                break;
            case "OPEN_RELAY_ADDRESSES":
                openScreen("relay");
                break;
            case "OPEN_STORAGE":
                openScreen("settings");
                break;
            case "OPEN_HOME":
                openScreen("home");
                break;
            // A claim review opens its URL when one is given, and otherwise the in-app claim
            // screen.
            case "MAILBOX_CLAIM_REVIEW":
                String url = item.actionTargetString("url");
                if (TextUtils.isEmpty(url)) {
                    openScreen("mailbox_claim");
                } else {
                    openUrl(url);
                }
                break;
            // Unknown types give the same failure toast as an item with no action.
            default:
                ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_action_open_failed));
        }
    }

    /**
     * Several key names are passed for the folder and for the uid. The message screen opens only
     * when a folder is found and the uid is positive; otherwise the inbox opens.
     */
    public final void openMessage(Notification item) {
        String folder = item.actionTargetString(
                "folder",
                "mailbox",
                "mailbox_folder",
                "mailboxFolder");
        long uid = item.actionTargetLong(
                "uid",
                "message_uid",
                "messageUid");
        if (!TextUtils.isEmpty(folder) && uid > 0) {
            com.fenrivel.halovpnpro.ui.HaloMailMessageActivity.startFromPayload(this, item);
        } else {
            openScreen("inbox");
        }
    }

    public final void openScreen(String target) {
        // Every caller in this class passes a non-empty literal, so this guard only matters for
        // new callers.
        if (TextUtils.isEmpty(target)) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_action_open_failed));
            return;
        }
        HaloMailActivity.startWithTarget(this, target);
    }

    /**
     * Gives the failure toast when the value does not parse or startActivity throws. An
     * ActivityNotFoundException, raised when no app can view the URI, is one of the cases caught.
     */
    public final void openUrl(String value) {
        Uri uri = parseUri(value);
        if (uri == null) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_action_open_failed));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_action_open_failed));
        }
    }

    /**
     * Returns null for null, empty or whitespace-only input. Uri.parse is lenient, so the scheme
     * is not checked here.
     */
    public final Uri parseUri(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String raw = value.trim();
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return Uri.parse(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a bottom-anchored dialog with the item's icon, status, time, title, body and, if
     * there is one, its action. Returns without showing anything if the screen is closing.
     */
    public final void showDetailDialog(Notification item) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_halo_mail_notification_detail, null);
        Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The view was inflated without a parent, so it may have no layout params; either way it
        // is forced to full width and wrapped height.
        ViewGroup.LayoutParams dialogParams = dialogView.getLayoutParams();
        if (dialogParams == null) {
            dialogParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        dialogView.setLayoutParams(dialogParams);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background shape show. The
            // window spans the full width at the bottom and dims what is behind it to 0.24.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.dimAmount = 0.24f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        TextView statusText = dialogView.findViewById(R.id.tvHaloMailNotificationDetailStatus);
        TextView timeText = dialogView.findViewById(R.id.tvHaloMailNotificationDetailTime);
        TextView titleText = dialogView.findViewById(R.id.tvHaloMailNotificationDetailTitle);
        TextView bodyText = dialogView.findViewById(R.id.tvHaloMailNotificationDetailBody);
        TextView closeButton = dialogView.findViewById(R.id.btnHaloMailNotificationDetailClose);
        TextView actionButton = dialogView.findViewById(R.id.btnHaloMailNotificationDetailAction);
        NestedScrollView scroll = dialogView.findViewById(R.id.scrollHaloMailNotificationDetail);

        // Adds the icon at index 0 only when the status label sits in a LinearLayout. The icon is
        // 32 dp with a 17 dp glyph and never has the unread dot.
        ViewParent statusParent = statusText.getParent();
        if (statusParent instanceof LinearLayout) {
            View icon = createIcon(item, 32, 17, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(32));
            params.setMarginEnd(dpToPx(10));
            ((LinearLayout) statusParent).addView(icon, 0, params);
        }

        // The status reads as read, or reuses the unread tab label for unread items.
        statusText.setText(item.read
                ? R.string.halo_mail_notifications_status_read
                : R.string.halo_mail_notifications_filter_unread);
        statusText.setTextColor(ContextCompat.getColor(this,
                item.read ? R.color.dawn_ink_sub : R.color.dawn_blue));
        timeText.setText(formatTime(item));
        // Hides the time label when formatTime returned an empty string.
        timeText.setVisibility(TextUtils.isEmpty(timeText.getText()) ? View.GONE : View.VISIBLE);
        titleText.setText(item.title);
        bodyText.setText(TextUtils.isEmpty(item.body)
                ? getString(R.string.halo_mail_notifications_no_body) : item.body);

        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closeButton.setOnClickListener(v -> dialog.dismiss());

        if (item.hasActionType()) {
            actionButton.setText(actionLabel(item));
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            actionButton.setOnClickListener(v -> onDetailAction(dialog, item, v));
        } else {
            // With no action, the action button is hidden and the close button's end margin is
            // dropped, so it no longer leaves a gap for the missing button. This expects
            // LinearLayout params on the close button.
            actionButton.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
            params.setMarginEnd(0);
            closeButton.setLayoutParams(params);
        }

        dialog.show();
        // Posted, so it runs after the first layout pass, once real heights are known.
        dialogView.post(() -> adjustDetailHeight(dialogView, scroll));
    }

    /**
     * Closes the dialog before running the action, so it does not stay over the next screen.
     */
    public final void onDetailAction(Dialog dialog, Notification item, View v) {
        dialog.dismiss();
        handleNotificationAction(item);
    }

    public final void adjustDetailHeight(View dialogView, NestedScrollView scroll) {
        limitScrollHeight(dialogView, scroll);
    }

    // Shrinks the scroll area so the dialog stays within 72% of the screen height
    public final void limitScrollHeight(View content, NestedScrollView scroll) {
        if (scroll == null) {
            return;
        }
        // Example: a screen height of 2000 px gives maxTotal 1440. A 1700 px dialog is 260 px
        // over, so a 900 px scroll area becomes 640. It is never shrunk below 128 dp.
        int maxTotal = Math.round(getResources().getDisplayMetrics().heightPixels * 0.72f);
        int current = content.getHeight();
        // A height of 0 or less means the view has not been laid out yet; in that case nothing
        // changes.
        if (current <= 0 || current <= maxTotal) {
            return;
        }
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        int height = scroll.getHeight();
        int reduced = Math.max(dpToPx(128), height - (current - maxTotal));
        // Only ever shrinks the scroll area and never makes it taller.
        if (reduced < height) {
            params.height = reduced;
            scroll.setLayoutParams(params);
        }
    }

    public final void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Draws a tinted glyph centred on a background chosen by actionStyle, with an optional 8 dp
     * red dot in the top end corner. The frame gets params of the given size, which callers that
     * pass their own params replace.
     */
    public final View createIcon(Notification item, int sizeDp, int glyphDp, boolean unread) {
        IconStyle style = actionStyle(item);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundResource(style.backgroundRes);

        ImageView icon = new ImageView(this);
        icon.setImageResource(style.iconRes);
        icon.setColorFilter(ContextCompat.getColor(this, style.tintRes));
        icon.setContentDescription(null);
        frame.addView(icon, new FrameLayout.LayoutParams(
                dpToPx(glyphDp), dpToPx(glyphDp), Gravity.CENTER));

        if (unread) {
            View dot = new View(this);
            dot.setBackground(createCircle(R.color.dawn_red));
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dpToPx(8), dpToPx(8),
                    Gravity.TOP | Gravity.END);
            dotParams.topMargin = dpToPx(1);
            dotParams.setMarginEnd(dpToPx(1));
            frame.addView(dot, dotParams);
        }
        frame.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp)));
        return frame;
    }

    public final GradientDrawable createCircle(int colorRes) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(this, colorRes));
        return dot;
    }

    /**
     * Uses the same normalised action types as handleNotificationAction. A null or unknown type
     * gets the default blue notification icon.
     */
    public final IconStyle actionStyle(Notification item) {
        String type = item.actionType == null ? "" : item.actionType.trim().toUpperCase(Locale.ROOT);
        switch (type) {
            case "OPEN_MESSAGE":
                return new IconStyle(R.drawable.bg_settings_icon_blue,
                        R.drawable.ic_settings_halo_mail,
                        R.color.dawn_blue);
            case "OPEN_INBOX":
            case "OPEN_ALL_MAIL":
                return new IconStyle(R.drawable.bg_settings_icon_blue,
                        R.drawable.ic_halo_mail_guide_inbox_tray,
                        R.color.dawn_blue);
            case "OPEN_REAL_EMAIL":
                return new IconStyle(R.drawable.bg_settings_icon_green,
                        R.drawable.ic_halo_mail_feature_mailbox,
                        R.color.halo_mail_stat_forward);
            case "OPEN_REGISTRATION_TRAIL":
                return new IconStyle(R.drawable.bg_halo_mail_stat_icon_spam,
                        R.drawable.ic_halo_mail_feature_registration,
                        R.color.halo_mail_stat_spam);
            case "OPEN_RELAY_ADDRESSES":
                return new IconStyle(R.drawable.bg_halo_mail_stat_icon_alias,
                        R.drawable.ic_halo_mail_feature_relay,
                        R.color.halo_mail_stat_alias);
            case "OPEN_STORAGE":
                return new IconStyle(R.drawable.bg_halo_mail_stat_icon_forward,
                        R.drawable.ic_halo_mail_guide_inbox_tray,
                        R.color.halo_mail_stat_forward);
            case "OPEN_HOME":
                return new IconStyle(R.drawable.bg_settings_icon_blue,
                        R.drawable.ic_settings_halo_mail,
                        R.color.dawn_blue);
            case "MAILBOX_CLAIM_REVIEW":
                return new IconStyle(R.drawable.bg_settings_icon_gold,
                        R.drawable.ic_halo_mail_guide_mail_check_solid,
                        R.color.dawn_gold);
            case "OPEN_EXTERNAL_URL":
                return new IconStyle(R.drawable.bg_settings_icon_muted,
                        R.drawable.ic_halo_mail_guide_arrow_right,
                        R.color.dawn_ink_sub);
            default:
                return new IconStyle(R.drawable.bg_settings_icon_blue,
                        R.drawable.ic_halo_mail_notification,
                        R.color.dawn_blue);
        }
    }

    /**
     * Order of choice: a local string mapped from the label key, then the server's label, then a
     * generic open label.
     */
    public final String actionLabel(Notification item) {
        int labelRes = actionLabelRes(item.actionLabelKey);
        if (labelRes != 0) {
            return getString(labelRes);
        }
        return TextUtils.isEmpty(item.actionLabel)
                ? getString(R.string.halo_mail_notifications_open_action)
                : item.actionLabel;
    }

    // Maps a server-side label key (with or without a known prefix) to a local string resource
    public final int actionLabelRes(String actionLabelKey) {
        if (TextUtils.isEmpty(actionLabelKey)) {
            return 0;
        }
        // Example: "NotificationCenter.Actions.Open-Link" becomes
        // "notificationcenter_actions_open_link", then loses its prefix to become "open_link".
        // Only the first prefix that matches, in the order below, is removed.
        String key = actionLabelKey.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace('.', '_');
        if (key.startsWith("notification_action_")) {
            key = key.substring("notification_action_".length());
        } else if (key.startsWith("notification_actions_")) {
            key = key.substring("notification_actions_".length());
        } else if (key.startsWith("notificationcenter_actions_")) {
            key = key.substring("notificationcenter_actions_".length());
        } else if (key.startsWith("halo_mail_notifications_action_")) {
            key = key.substring("halo_mail_notifications_action_".length());
        }
        // Several aliases map to one resource. Any other key returns 0, so actionLabel falls back
        // to the server label.
        switch (key) {
            case "open_message":
                return R.string.halo_mail_notifications_action_open_message;
            case "open_inbox":
                return R.string.halo_mail_notifications_action_open_inbox;
            case "open_all_mail":
            case "open_allmail":
                return R.string.halo_mail_notifications_action_open_all_mail;
            case "open_real_email":
            case "open_mailboxes":
                return R.string.halo_mail_notifications_action_open_real_email;
            case "open_registration_trail":
            case "open_registrations":
                return R.string.halo_mail_notifications_action_open_registration_trail;
            case "open_relay_addresses":
            case "open_relay":
            case "open_aliases":
                return R.string.halo_mail_notifications_action_open_relay_addresses;
            case "open_storage":
                return R.string.halo_mail_notifications_action_open_storage;
            case "open_home":
                return R.string.halo_mail_notifications_action_open_home;
            case "mailbox_claim_review":
            case "review_mailbox_claim":
            case "review_mailbox":
                return R.string.halo_mail_notifications_action_review_mailbox_claim;
            case "open_external_url":
            case "open_link":
                return R.string.halo_mail_notifications_action_open_link;
            default:
                return 0;
        }
    }

    /**
     * Background, glyph and tint resource ids for one action type's icon.
     */
    public static class IconStyle {
        public final int backgroundRes;
        public final int iconRes;
        public final int tintRes;

        public IconStyle(int backgroundRes, int iconRes, int tintRes) {
            this.backgroundRes = backgroundRes;
            this.iconRes = iconRes;
            this.tintRes = tintRes;
        }
    }

    /**
     * A positive millisecond timestamp is preferred and formatted. Otherwise the raw server string
     * is used, or an empty string, which hides the time in the dialog.
     */
    public final String formatTime(Notification item) {
        if (item.createdAtMillis > 0) {
            return DateTimeUtils.formatDateTime(new Date(item.createdAtMillis));
        }
        return TextUtils.isEmpty(item.createdAt) ? "" : item.createdAt;
    }

    public final void updateSummary() {
        if (unreadCount < 0) {
            summaryText.setText(R.string.halo_mail_notifications_title);
        } else {
            summaryText.setText(getString(
                    R.string.halo_mail_notifications_unread_summary,
                    unreadCount));
        }
        // Mark-all is enabled only when unread items exist, no mark-all is running and no single
        // mark is pending. When disabled it is dimmed to 0.45.
        boolean enabled = unreadCount > 0 && !markingAll && pendingIds.isEmpty();
        readAllButton.setEnabled(enabled);
        readAllButton.setAlpha(enabled ? 1f : 0.45f);
        updateFilterTabs();
    }

    // Marks the item read locally first, then reverts it if the server call fails
    public final void markReadAndFetch(Notification item) {
        // Skips items without a positive id, items already being sent and items already read.
        // Because of this check, previousRead is always false below; it is kept for the rollback.
        if (item.id <= 0 || pendingIds.contains(item.id) || item.read) {
            return;
        }
        boolean previousRead = item.read;
        // Local state changes before the request: the caches and the counter update, and the
        // pending id disables mark-all until the reply arrives.
        setItemRead(item, true);
        pendingIds.add(item.id);
        // Re-renders at once, so on the unread tab the item disappears before the server answers.
        renderList();
        updateSummary();
        apiClient.markNotificationRead(this, item.id, (result, error) ->
                postMarkResult(item, previousRead, result, error));
    }

    public final void postMarkResult(Notification item, boolean previousRead, UnreadCount result, String error) {
        runOnUiThread(() -> handleMarkResult(item, error, result, previousRead));
    }

    public final void handleMarkResult(Notification item, String error, UnreadCount result, boolean previousRead) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The pending id is removed whatever the outcome, so a failed item can be retried.
        pendingIds.remove(item.id);
        if (error != null || result == null) {
            // Reverts the item only if it is still read, so the counter is not adjusted twice.
            if (item.read) {
                setItemRead(item, previousRead);
            }
            ToastUtils.showLongToast(TextUtils.isEmpty(error)
                    ? getString(R.string.halo_mail_notifications_update_failed) : error);
            renderList();
            updateSummary();
            return;
        }
        // On success the server's unread count replaces the locally adjusted one.
        unreadCount = result.count;
        renderList();
        updateSummary();
        updateFooter();
    }

    public final void markAllRead() {
        // Refused while a mark-all or any single mark is in flight.
        if (markingAll || !pendingIds.isEmpty()) {
            return;
        }
        markingAll = true;
        readAllButton.setAlpha(0.45f);
        apiClient.markAllNotificationsRead(this, (data, error) -> postReadAllResult(data, error));
    }

    public final void postReadAllResult(JSONObject data, String error) {
        runOnUiThread(() -> handleReadAllResult(data, error));
    }

    public final void handleReadAllResult(JSONObject data, String error) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        markingAll = false;
        readAllButton.setAlpha(1f);
        // On failure nothing changes locally, and updateSummary re-enables the button according to
        // the current state.
        if (data == null || error != null) {
            ToastUtils.showLongToast(TextUtils.isEmpty(error)
                    ? getString(R.string.halo_mail_notifications_update_failed) : error);
            updateSummary();
            return;
        }
        // saveState and restoreState copy object references, so the live list and the caches can
        // hold the same Notification objects. All three are marked read so that neither tab shows
        // stale unread items.
        for (Notification item : items) {
            item.read = true;
        }
        markListRead(cacheAll);
        markListRead(cacheUnread);
        unreadCount = 0;
        ToastUtils.showLongToast(getString(R.string.halo_mail_notifications_all_read));
        renderList();
        updateSummary();
        updateFooter();
    }

    /**
     * Counts only loaded items, so it can be lower than the server's real count.
     */
    public final int countUnread() {
        int count = 0;
        for (Notification item : items) {
            if (!item.read) {
                count++;
            }
        }
        return count;
    }

    /**
     * Saves the current tab first, then cancels any running load by bumping requestId so its late
     * reply is dropped. A tab that has never loaded is cleared and fetched. A loaded tab is
     * restored from its cache without a network call and scrolled to the top.
     */
    public final void setFilter(boolean unreadOnly) {
        if (this.unreadOnly == unreadOnly) {
            return;
        }
        saveState(false);
        if (loading || loadingMore) {
            requestId += 1;
            loading = false;
            loadingMore = false;
            refreshPending = false;
            swipeRefresh.setRefreshing(false);
            stateView.show(StateView.ListState.contentState());
        }
        this.unreadOnly = unreadOnly;
        saveUnreadFilter(this.unreadOnly);
        updateFilterTabs();
        ListCache state = getState(this.unreadOnly);
        if (!state.loaded) {
            clearList();
            listContainer.removeAllViews();
            updateFooter();
            loadItems(true);
            return;
        }
        restoreState(state);
        renderList();
        updateSummary();
        updateFooter();
        if (scrollView != null) {
            scrollView.post(this::scrollToTop);
        }
    }

    public final void clearList() {
        items.clear();
        hasMore = false;
        offset = 0;
        cursor = "";
    }

    public final void restoreState(ListCache state) {
        items.clear();
        items.addAll(state.items);
        hasMore = state.hasMore;
        offset = state.offset;
        cursor = state.cursor;
    }

    /**
     * Copies references, not objects, into this tab's cache. loaded only ever becomes true, so
     * setFilter's saveState(false) never marks a loaded tab as unloaded.
     */
    public final void saveState(boolean loaded) {
        ListCache state = getState(unreadOnly);
        state.items.clear();
        state.items.addAll(items);
        state.cursor = cursor;
        state.hasMore = hasMore;
        state.offset = offset;
        state.loaded = state.loaded || loaded;
    }

    public final ListCache getState(boolean unreadOnly) {
        return unreadOnly ? cacheUnread : cacheAll;
    }

    /**
     * Does nothing when the flag is already set, so the counter is never changed twice. Example: a
     * known count of 5 drops to 4 on read and goes back to 5 on revert, never below 0.
     */
    public final void setItemRead(Notification item, boolean read) {
        if (item.read == read) {
            return;
        }
        long id = item.id;
        item.read = read;
        updateReadFlag(cacheAll, id, read);
        updateReadFlag(cacheUnread, id, read);
        if (unreadCount < 0) {
            unreadCount = countUnread();
        } else {
            unreadCount = Math.max(0, unreadCount + (read ? -1 : 1));
        }
    }

    /**
     * Sets the flag on every cached entry with a matching id. Ids of 0 or less are never matched.
     */
    public final void updateReadFlag(ListCache state, long id, boolean read) {
        if (id <= 0) {
            return;
        }
        for (Notification item : state.items) {
            if (item.id == id) {
                item.read = read;
            }
        }
    }

    public final void markListRead(ListCache state) {
        for (Notification item : state.items) {
            item.read = true;
        }
    }

    /**
     * Rounds to the nearest pixel. Example: 14 dp at density 2.625 is 36.75 + 0.5, which truncates
     * to 37.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Walks from the direct parent up to the root, so every ancestor receives the request.
     */
    public final void setParentsDisallowIntercept(View view, boolean disallow) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
            parent = parent.getParent();
        }
    }

    @Override
    public boolean isDarkTheme() {
        // Always reports a dark theme, whatever the system setting.
        return true;
    }

    // Cached list and paging position for one filter tab
    public static class ListCache {
        public final List<Notification> items = new ArrayList<>();
        public String cursor = "";
        public boolean hasMore;
        public int offset;
        /**
         * Set once the tab has shown its first successful page, and never cleared afterwards.
         */
        public boolean loaded;
    }
}
