/*
 * A RecyclerView adapter that shows TOTP entries as cards, each with its current code, the next
 * code and a countdown ring, plus swipe-to-reveal action buttons. setEntries replaces the list,
 * and setNowMillis pushes a new clock time that rebinds only the code and highlight parts of each
 * row through payloads. Three pieces of adapter state drive every bind: revealedKey is the one
 * card swiped open, highlightedKey is a briefly highlighted code area cleared by a delayed
 * main-thread task, and selectedKeys unmasks codes in selection mode. Touch handling moves a card,
 * settleSwipe records which card ends up open, and applySwipeOffset restores that position
 * whenever a row is bound again.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.TotpCodeGenerator;
import com.fenrivel.halovpnpro.totp.TotpEntry;
import com.fenrivel.halovpnpro.ui.widget.TotpCountdownRingView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TotpVaultAdapter extends RecyclerView.Adapter<TotpVaultAdapter.EntryViewHolder> {

    // Partial-update payloads: a clock tick and a highlight change.
    private static final Object PAYLOAD_TIME = new Object();
    private static final Object PAYLOAD_HIGHLIGHT = new Object();

    /**
     * Callbacks to the host. Each action button first closes the open card and then calls its
     * method. onCardTapped fires only for a tap on a card that is not the revealed one.
     */
    public interface ActionListener {
        void onEdit(TotpEntry entry);

        void onCopy(TotpEntry entry);

        void onDelete(TotpEntry entry);

        void onCardTapped(TotpEntry entry);
    }

    private final LayoutInflater inflater;

    private final ActionListener listener;

    private final List<TotpEntry> entries = new ArrayList<>();

    /**
     * Bound to the main looper so the delayed highlight clear runs on the UI thread, where the
     * notify calls must happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * itemIds picked in selection mode. setEntries prunes it to ids still present, and turning
     * selection mode on empties it.
     */
    private final Set<String> selectedKeys = new HashSet<>();

    /**
     * A horizontal drag must pass this device-scaled distance before it counts as a swipe rather
     * than a tap.
     */
    private final int touchSlop;

    /**
     * Time used for every code generation. It starts at construction and changes only through
     * setNowMillis.
     */
    private long nowMillis = System.currentTimeMillis();
    /**
     * itemId of the single card currently swiped open, or null.
     */
    private String revealedKey;
    private String highlightedKey;
    private boolean selectionMode;
    private boolean showCodes = true;
    private boolean showSubtitle = true;
    private boolean spaceCodes = true;

    /**
     * Rebinds only the previously highlighted row, with the highlight payload. Nothing is notified
     * if no highlight was set.
     */
    private final Runnable clearHighlightTask = new Runnable() {
        @Override
        public void run() {
            String prev = highlightedKey;
            highlightedKey = null;
            if (prev != null) {
                notifyEntryChanged(prev, PAYLOAD_HIGHLIGHT);
            }
        }
    };

    public TotpVaultAdapter(Context context, ActionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Copies items in, then drops revealed and highlighted keys whose rows are gone and cancels
     * the pending clear task, so no state points at a removed row. The full notify is needed
     * because any row may have changed.
     */
    public void setEntries(List<TotpEntry> items) {
        entries.clear();
        entries.addAll(items);
        if (revealedKey != null && indexOfKey(revealedKey) < 0) {
            revealedKey = null;
        }
        if (highlightedKey != null && indexOfKey(highlightedKey) < 0) {
            handler.removeCallbacks(clearHighlightTask);
            highlightedKey = null;
        }
        selectedKeys.retainAll(collectKeys());
        notifyDataSetChanged();
    }

    /**
     * The time payload makes onBindViewHolder refresh only codes, ring and highlight, so swipe
     * translation and listeners are left alone while cards are moving. An empty list skips the
     * notify.
     */
    public void setNowMillis(long nowMillis) {
        this.nowMillis = nowMillis;
        if (!entries.isEmpty()) {
            notifyItemRangeChanged(0, entries.size(), PAYLOAD_TIME);
        }
    }

    /**
     * Turning the mode on starts with nothing selected. Turning it off keeps selectedKeys, but
     * bindCode stops masking because it checks selectionMode. A full rebind follows because every
     * row's masking may change.
     */
    public void setSelectionMode(boolean enabled) {
        if (selectionMode == enabled) {
            return;
        }
        selectionMode = enabled;
        if (enabled) {
            selectedKeys.clear();
        }
        notifyDataSetChanged();
    }

    public void selectKey(String key) {
        // HashSet.add returns false for a key already selected, so a duplicate call does not
        // rebind the row. Outside selection mode nothing happens.
        if (selectionMode && selectedKeys.add(key)) {
            refreshEntry(key);
        }
    }

    public void clearSelection() {
        if (selectedKeys.isEmpty()) {
            return;
        }
        selectedKeys.clear();
        notifyDataSetChanged();
    }

    public boolean isVisibleInSelection(String itemId) {
        // Outside selection mode every id counts as visible.
        return !selectionMode || selectedKeys.contains(itemId);
    }

    public void updateDisplayOptions(boolean showCodes, boolean showSubtitle, boolean spaceCodes) {
        // When all three flags already match it returns early and avoids a needless full rebind.
        if (this.showCodes == showCodes
                && this.showSubtitle == showSubtitle
                && this.spaceCodes == spaceCodes) {
            return;
        }
        this.showCodes = showCodes;
        this.showSubtitle = showSubtitle;
        this.spaceCodes = spaceCodes;
        notifyDataSetChanged();
    }

    public void clearRevealed() {
        if (revealedKey == null) {
            return;
        }
        String prev = revealedKey;
        // The key is cleared before the rebind, so applySwipeOffset sees the card as closed and
        // snaps it to zero.
        revealedKey = null;
        refreshEntry(prev);
    }

    // Briefly highlights the code area of an entry; cleared again after 700 ms.
    public void highlight(String itemId) {
        String prev = highlightedKey;
        highlightedKey = itemId;
        // Dropping the earlier post restarts the 700 ms window, so an older timer cannot end this
        // highlight early.
        handler.removeCallbacks(clearHighlightTask);
        if (prev != null && !TextUtils.equals(prev, itemId)) {
            notifyEntryChanged(prev, PAYLOAD_HIGHLIGHT);
        }
        notifyEntryChanged(itemId, PAYLOAD_HIGHLIGHT);
        handler.postDelayed(clearHighlightTask, 700L);
    }

    @NonNull
    @Override
    public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.item_totp_vault_entry, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
        bindEntry(holder, entries.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull EntryViewHolder holder,
                                 int position,
                                 @NonNull List<Object> payloads) {
        // Any payload, time or highlight, takes this light path. An empty list means a full bind.
        if (!payloads.isEmpty()) {
            TotpEntry entry = entries.get(position);
            bindCode(holder, entry);
            bindSelection(holder, entry);
            return;
        }
        bindEntry(holder, entries.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    private void bindEntry(EntryViewHolder holder, TotpEntry entry) {
        holder.titleView.setText(entry.getDisplayName());
        holder.subtitleView.setText(entry.getSubtitle());
        holder.subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
        holder.avatarView.setText(avatarLetter(entry.getDisplayName()));
        // The lambdas capture this entry, so rebinding a recycled holder replaces them with
        // listeners for its new entry.
        holder.copyButton.setOnClickListener(v -> onCopyClicked(entry, v));
        holder.editButton.setOnClickListener(v -> onEditClicked(entry, v));
        holder.deleteButton.setOnClickListener(v -> onDeleteClicked(entry, v));
        attachSwipeListener(holder, entry);
        // No animation here, so a recycled row jumps straight to the open or closed position that
        // matches revealedKey.
        applySwipeOffset(holder, entry, false);
        bindSelection(holder, entry);
        bindCode(holder, entry);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachSwipeListener(EntryViewHolder holder, TotpEntry entry) {
        holder.cardView.setOnTouchListener((view, event) -> onSwipeTouch(holder, entry, view, event));
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onSwipeTouch(EntryViewHolder holder,
                                 TotpEntry entry,
                                 View view,
                                 MotionEvent event) {
        final float rawX = event.getRawX();
        final float rawY = event.getRawY();
        // The open distance is whichever is larger, the actions width or 216 dp. For example, at
        // density 2.0 it is at least 432 px.
        int openedOffset = Math.max(holder.actionsView.getWidth(), dpToPx(view, 216));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                holder.dragStartX = rawX;
                holder.dragStartY = rawY;
                holder.dragStartTranslation = holder.cardView.getTranslationX();
                holder.swiping = false;
                holder.tapCandidate = true;
                // Returning true claims the gesture, so MOVE and UP events reach this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = rawX - holder.dragStartX;
                float dy = rawY - holder.dragStartY;
                // Start a horizontal swipe once the finger passes the touch slop mostly sideways.
                if (!holder.swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    holder.swiping = true;
                    holder.tapCandidate = false;
                    // Starting to swipe another card closes the open one. Swiping the already open
                    // card keeps it open.
                    if (!TextUtils.equals(revealedKey, entry.itemId)) {
                        clearRevealed();
                    }
                    holder.actionsView.setVisibility(View.VISIBLE);
                    // Stops the parent RecyclerView from taking over the gesture as a vertical
                    // scroll once the swipe has started.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (holder.swiping) {
                    // The offset is measured from the start translation, so dragging an open card
                    // continues from -openedOffset. The clamp lets the card move left at most
                    // openedOffset and never right of zero.
                    float nextValue = holder.dragStartTranslation + dx;
                    nextValue = clamp(nextValue, -openedOffset, 0f);
                    holder.cardView.setTranslationX(nextValue);
                }
                return true;
            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                if (holder.swiping) {
                    settleSwipe(holder, entry, openedOffset);
                    return true;
                }
                // A tap on the open card only closes it. A tap on any other card closes whichever
                // card is open and then reports the tap.
                if (holder.tapCandidate) {
                    if (TextUtils.equals(revealedKey, entry.itemId)) {
                        clearRevealed();
                    } else {
                        clearRevealed();
                        listener.onCardTapped(entry);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles the same way as UP but never counts as a tap.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                if (holder.swiping) {
                    settleSwipe(holder, entry, openedOffset);
                }
                return true;
            default:
                return true;
        }
    }

    // Snaps the card open if dragged past 42% of the actions width, otherwise closes it.
    private void settleSwipe(EntryViewHolder holder, TotpEntry entry, int openedOffset) {
        float offset = holder.cardView.getTranslationX();
        // With openedOffset 432 the threshold is -181.44. A card at -200 opens, and one at -150
        // closes.
        float openThreshold = -openedOffset * 0.42f;
        if (offset < openThreshold) {
            setRevealedKey(entry.itemId);
            holder.actionsView.setVisibility(View.VISIBLE);
            openSwipe(holder, -openedOffset);
        } else {
            if (TextUtils.equals(revealedKey, entry.itemId)) {
                // The key is cleared directly without a rebind, because the animation below
                // already moves this holder to zero.
                revealedKey = null;
            }
            animateSwipe(holder, 0f, true);
        }
    }

    /**
     * Only the previously open row is rebound, so it slides shut. The new row is not refreshed
     * because its caller animates it.
     */
    private void setRevealedKey(String itemId) {
        if (TextUtils.equals(revealedKey, itemId)) {
            return;
        }
        String prev = revealedKey;
        revealedKey = itemId;
        if (prev != null) {
            refreshEntry(prev);
        }
    }

    private void openSwipe(EntryViewHolder holder, float translation) {
        animateSwipe(holder, translation, false);
    }

    private void animateSwipe(EntryViewHolder holder, float translation, boolean hideActionsWhenClosed) {
        // Cancelling first lets the new target replace any running slide. The actions stay visible
        // during the 160 ms move and are hidden only when asked and the card ends within 1 px of
        // zero.
        holder.cardView.animate().cancel();
        if (translation < 0f) {
            holder.actionsView.setVisibility(View.VISIBLE);
        }
        holder.cardView.animate()
                .translationX(translation)
                .setDuration(160)
                .withEndAction(() -> {
                    if (hideActionsWhenClosed && Math.abs(holder.cardView.getTranslationX()) < 1f) {
                        holder.actionsView.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    // Posted so the actions view has been measured before its width is read.
    private void applySwipeOffset(EntryViewHolder holder, TotpEntry entry, boolean animate) {
        holder.actionsView.post(() -> {
            int openedOffset = Math.max(holder.actionsView.getWidth(), dpToPx(holder.itemView, 216));
            boolean open = TextUtils.equals(revealedKey, entry.itemId);
            float translation = open ? -openedOffset : 0f;
            if (animate) {
                animateSwipe(holder, translation, !open);
            } else {
                holder.cardView.animate().cancel();
                holder.cardView.setTranslationX(translation);
                holder.actionsView.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Despite its name, this binds the highlight state. The code area is marked selected and fades
     * from 0.86 to full alpha over 180 ms, and cancelling first stops an earlier fade from
     * overriding it.
     */
    private void bindSelection(EntryViewHolder holder, TotpEntry entry) {
        boolean highlighted = TextUtils.equals(highlightedKey, entry.itemId);
        holder.codeArea.setSelected(highlighted);
        holder.codeArea.animate().cancel();
        if (highlighted) {
            holder.codeArea.setAlpha(0.86f);
            holder.codeArea.animate().alpha(1f).setDuration(180).start();
        } else {
            holder.codeArea.setAlpha(1f);
        }
    }

    private void bindCode(EntryViewHolder holder, TotpEntry entry) {
        try {
            TotpCodeGenerator.TotpCode code = TotpCodeGenerator.generate(entry, nowMillis);
            // The period has a floor of 10 seconds and feeds both the next-code lookahead and the
            // ring. With a period of 30, the next code is generated for nowMillis + 30000.
            int period = Math.max(10, entry.period);
            // In selection mode, codes of unselected entries are masked.
            boolean masked = selectionMode && !selectedKeys.contains(entry.itemId);
            holder.nextCodeArea.setVisibility(showCodes && !masked ? View.VISIBLE : View.GONE);
            if (masked) {
                holder.codeView.setText(maskCode(entry.digits));
                holder.nextCodeView.setText("");
            } else {
                holder.codeView.setText(formatCode(code.code));
                if (showCodes) {
                    TotpCodeGenerator.TotpCode nextCode = TotpCodeGenerator.generate(entry, nowMillis + period * 1000L);
                    holder.nextCodeView.setText(formatCode(nextCode.code));
                } else {
                    holder.nextCodeView.setText("");
                }
            }
            holder.countdownRing.setCountdown(code.remainingSeconds, period);
        } catch (Exception ignored) {
            holder.codeView.setText(R.string.totp_vault_code_error);
            holder.nextCodeView.setText("");
            holder.nextCodeArea.setVisibility(showCodes ? View.VISIBLE : View.GONE);
            holder.countdownRing.setCountdown(0, 30);
        }
    }

    /**
     * Splits 6 digits as 3+3 ("123456" becomes "123 456") and 8 digits as 4+4. Other lengths, or
     * spacing turned off, come back unchanged.
     */
    private String formatCode(String code) {
        if (!spaceCodes) {
            return code;
        }
        if (code.length() == 6) {
            return code.substring(0, 3) + " " + code.substring(3);
        }
        if (code.length() == 8) {
            return code.substring(0, 4) + " " + code.substring(4);
        }
        return code;
    }

    /**
     * An entry with 8 digits gets eight bullets and any other count gets six, grouped like
     * formatCode when spacing is on.
     */
    private String maskCode(int digits) {
        if (!spaceCodes) {
            return digits == 8 ? "••••••••" : "••••••";
        }
        return digits == 8 ? "•••• ••••" : "••• •••";
    }

    /**
     * Uses the first code point of the trimmed name, so a surrogate pair stays whole, and
     * upper-cases it with Locale.US so the result does not depend on the device locale. A null,
     * empty or blank name gives "#".
     */
    private String avatarLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "#";
        }
        int codePoint = trimmed.codePointAt(0);
        return new String(Character.toChars(codePoint)).toUpperCase(Locale.US);
    }

    private Set<String> collectKeys() {
        Set<String> keys = new HashSet<>();
        for (TotpEntry entry : entries) {
            keys.add(entry.itemId);
        }
        return keys;
    }

    /**
     * A linear scan that returns the first match or -1. itemId must not be null, because equals is
     * called on it.
     */
    private int indexOfKey(String itemId) {
        for (int i = 0; i < entries.size(); i++) {
            if (itemId.equals(entries.get(i).itemId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown ids are ignored. A null payload asks for a full rebind.
     */
    private void notifyEntryChanged(String itemId, Object payload) {
        int index = indexOfKey(itemId);
        if (index >= 0) {
            if (payload != null) {
                notifyItemChanged(index, payload);
            } else {
                notifyItemChanged(index);
            }
        }
    }

    private void refreshEntry(String itemId) {
        notifyEntryChanged(itemId, null);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private int dpToPx(View view, int dp) {
        float density = view.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 216 dp at density 2.625 is 567.0, and adding
        // 0.5 then truncating gives 567.
        return (int) (dp * density + 0.5f);
    }

    private void onCopyClicked(TotpEntry entry, View v) {
        clearRevealed();
        listener.onCopy(entry);
    }

    private void onEditClicked(TotpEntry entry, View v) {
        clearRevealed();
        listener.onEdit(entry);
    }

    private void onDeleteClicked(TotpEntry entry, View v) {
        clearRevealed();
        listener.onDelete(entry);
    }

    /**
     * The drag fields live on the holder so they persist across the separate touch events of one
     * gesture on that row.
     */
    public static final class EntryViewHolder extends RecyclerView.ViewHolder {

        final View actionsView;
        final View cardView;
        final TextView titleView;
        final TextView subtitleView;
        final TextView avatarView;
        final View codeArea;
        final TextView codeView;
        final View nextCodeArea;
        final TextView nextCodeView;
        final View copyButton;
        final View editButton;
        final View deleteButton;
        final TotpCountdownRingView countdownRing;

        float dragStartX;
        float dragStartY;
        float dragStartTranslation;
        /**
         * Set on DOWN and cleared once the drag becomes a swipe, so a swipe never also counts as a
         * tap.
         */
        boolean tapCandidate;
        boolean swiping;

        EntryViewHolder(@NonNull View itemView) {
            super(itemView);
            actionsView = itemView.findViewById(R.id.layoutTotpEntryActions);
            cardView = itemView.findViewById(R.id.layoutTotpEntryCard);
            titleView = itemView.findViewById(R.id.tvTotpEntryTitle);
            subtitleView = itemView.findViewById(R.id.tvTotpEntrySubtitle);
            avatarView = itemView.findViewById(R.id.tvTotpEntryAvatar);
            codeArea = itemView.findViewById(R.id.layoutTotpEntryCodeArea);
            codeView = itemView.findViewById(R.id.tvTotpEntryCode);
            nextCodeArea = itemView.findViewById(R.id.layoutTotpEntryNextCode);
            nextCodeView = itemView.findViewById(R.id.tvTotpEntryNextCode);
            copyButton = itemView.findViewById(R.id.btnTotpEntryCopy);
            editButton = itemView.findViewById(R.id.btnTotpEntryEdit);
            deleteButton = itemView.findViewById(R.id.btnTotpEntryDelete);
            countdownRing = itemView.findViewById(R.id.ringTotpEntryCountdown);
        }
    }
}
