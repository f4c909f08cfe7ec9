/*
 * Toggles and styles status views on a screen. The message helpers show or hide a progress bar, an
 * action row and a mail-target row, then show a centered message only when it is non-empty, in a
 * large or small style. applyMailState drives a mail state card: it looks up the card's children
 * by id, swaps a loading skeleton for an icon, picks error or normal styling and spaces the
 * buttons. Most helpers skip null views, so callers may pass views that a layout lacks.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public abstract class ViewStateHelper {
    /**
     * Rounds to the nearest pixel: at density 2.75, 2dp gives 5.5 + 0.5 = 6 px.
     */
    public static int dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Hides all five views, the message text included, whatever their current state.
     */
    public static void hideAll(TextView tvMsgLarge, ProgressBar progressBar, View layoutActions, View layoutMailTargets, View llContactSettings) {
        setShown(progressBar, false);
        setShown(layoutActions, false);
        setShown(layoutMailTargets, false);
        setShown(llContactSettings, false);
        setShown(tvMsgLarge, false);
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setShown(View view, boolean shown) {
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the string resource and hands off to showLargeMessage.
     */
    public static void showLargeMessageRes(
        Context ctx,
        TextView text,
        ProgressBar progress,
        View actions,
        View mailTargets,
        int textRes,
        boolean showProgress,
        boolean showActions,
        boolean showMailTargets
    ) {
        showLargeMessage(
            ctx,
            text,
            progress,
            actions,
            mailTargets,
            ctx.getString(textRes),
            showProgress,
            showActions,
            showMailTargets
        );
    }

    /**
     * The three visibility flags are applied first and do not depend on the message. The text view
     * is hidden for a null or empty message and is restyled only when shown, with showProgress
     * choosing the tighter loading padding.
     */
    public static void showLargeMessage(
        Context ctx,
        TextView text,
        ProgressBar progress,
        View actions,
        View mailTargets,
        CharSequence message,
        boolean showProgress,
        boolean showActions,
        boolean showMailTargets
    ) {
        setShown(progress, showProgress);
        setShown(actions, showActions);
        setShown(mailTargets, showMailTargets);
        if (text != null) {
            boolean empty = TextUtils.isEmpty(message);
            text.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (!empty) {
                styleLargeText(ctx, text, showProgress);
                text.setText(message);
            }
        }
    }

    /**
     * Resolves the string resource and hands off to showSmallMessage.
     */
    public static void showSmallMessageRes(
        Context ctx,
        TextView text,
        ProgressBar progress,
        View actions,
        View mailTargets,
        int textRes,
        boolean showProgress,
        boolean showActions,
        boolean showMailTargets
    ) {
        showSmallMessage(
            ctx,
            text,
            progress,
            actions,
            mailTargets,
            ctx.getString(textRes),
            showProgress,
            showActions,
            showMailTargets
        );
    }

    /**
     * Same flow as showLargeMessage, but with the smaller text style.
     */
    public static void showSmallMessage(
        Context ctx,
        TextView text,
        ProgressBar progress,
        View actions,
        View mailTargets,
        CharSequence message,
        boolean showProgress,
        boolean showActions,
        boolean showMailTargets
    ) {
        setShown(progress, showProgress);
        setShown(actions, showActions);
        setShown(mailTargets, showMailTargets);
        if (text != null) {
            boolean empty = TextUtils.isEmpty(message);
            text.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (!empty) {
                styleSmallText(ctx, text, showProgress);
                text.setText(message);
            }
        }
    }

    /**
     * Fixed call for a settled state: no loading, no action or advanced button, and readySubtitle
     * set, so the styling is always the error kind. ready is passed through as showRetry, so it
     * controls the retry button.
     */
    public static void showMailState(
        Context ctx,
        View state,
        CharSequence message,
        boolean ready,
        boolean compact
    ) {
        applyMailState(ctx, state, message, false, ready, false, false, compact, true);
    }

    /**
     * With readySubtitle false, error styling appears only when showRetry is set and loading is
     * not.
     */
    public static void showMailStateDetailed(
        Context ctx,
        View state,
        CharSequence message,
        boolean loading,
        boolean showRetry,
        boolean showAction,
        boolean showAdvanced,
        boolean compact
    ) {
        applyMailState(ctx, state, message, loading, showRetry, showAction, showAdvanced, compact, false);
    }

    public static void applyMailState(
        Context ctx,
        View state,
        CharSequence message,
        boolean loading,
        boolean showRetry,
        boolean showAction,
        boolean showAdvanced,
        boolean compact,
        boolean readySubtitle
    ) {
        if (state == null) {
            return;
        }
        // Children are looked up on each call. An id missing from the layout yields null, which
        // setShown and the later null checks tolerate.
        TextView title = state.findViewById(R.id.tvHaloMailStateTitle);
        TextView subtitle = state.findViewById(R.id.tvHaloMailStateBody);
        View iconWrap = state.findViewById(R.id.layoutHaloMailStateIcon);
        View icon = state.findViewById(R.id.iconHaloMailState);
        View skeleton = state.findViewById(R.id.layoutHaloMailStateSkeleton);
        ProgressBar progress = state.findViewById(R.id.progressHaloMailState);
        View actions = state.findViewById(R.id.layoutHaloMailStateActions);
        View retry = state.findViewById(R.id.btnHaloMailStateRetry);
        View action = state.findViewById(R.id.btnHaloMailStateAction);
        View advanced = state.findViewById(R.id.btnHaloMailStateGuide);
        // Error styling is always used for readySubtitle, otherwise when a retry is offered outside loading
        boolean error = readySubtitle || (showRetry && !loading);
        boolean empty = TextUtils.isEmpty(message);

        state.setVisibility(View.VISIBLE);
        // The progress bar is always hidden here; loading is shown by the skeleton in place of the
        // icon.
        setShown(progress, false);
        setShown(iconWrap, !loading);
        setShown(icon, !loading);
        setShown(skeleton, loading);
        setShown(retry, showRetry);
        setShown(action, showAction);
        setShown(advanced, showAdvanced);
        // The action row appears only outside loading, and only when at least one button is
        // visible.
        setShown(actions, !loading && (showRetry || showAction || showAdvanced));
        // The message goes to the subtitle only in the error case; otherwise it becomes the title.
        setShown(subtitle, error && !empty);

        // The icon background goes by priority: error first, then warning (an action or advanced
        // button shown), then muted.
        applyIconStyle(ctx, iconWrap, icon, loading, error, showAction || showAdvanced);
        // advanced gets an 8dp top margin when retry is shown, and action gets one when retry or
        // advanced is shown; otherwise the margin is reset to 0.
        applyTopMargin(ctx, advanced, showRetry);
        applyTopMargin(ctx, action, showRetry || showAdvanced);

        // The title shows outside loading when there is a message or an error. Example: showRetry
        // true, not loading, message "Timeout" gives the fixed error title in red bold with
        // "Timeout" as the subtitle. Without retry, "Timeout" itself becomes the title in ink
        // color.
        setShown(title, !loading && (!empty || error));
        if (title != null && !loading && (!empty || error)) {
            title.setGravity(Gravity.CENTER);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 12.5f : 15);
            title.setLineSpacing(dpToPx(ctx, 2), 1);
            // Min height and padding are zeroed so the title sizes to its text.
            title.setMinHeight(0);
            title.setPadding(0, 0, 0, 0);
            title.setText(error ? ctx.getString(R.string.halo_mail_state_error_title) : message);
            title.setTextColor(ContextCompat.getColor(
                ctx,
                loading ? R.color.dawn_ink_sub : (error ? R.color.dawn_red : R.color.dawn_ink)
            ));
            title.setTypeface(null, loading ? Typeface.NORMAL : Typeface.BOLD);
        }

        if (subtitle != null && error && !empty) {
            subtitle.setText(message);
            subtitle.setTextColor(ContextCompat.getColor(ctx, R.color.dawn_ink_sub));
        }
    }

    public static void styleLargeText(Context ctx, TextView text, boolean loading) {
        text.setGravity(Gravity.CENTER);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setTextColor(ContextCompat.getColor(ctx, R.color.dawn_ink_sub));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setLineSpacing(dpToPx(ctx, 2), 1);
        // Loading uses 18dp padding and a 72dp min height, otherwise 26dp and 112dp, both with
        // 18dp side padding. Every property is set on each call, so a reused view drops its
        // previous style.
        int pad = dpToPx(ctx, loading ? 18 : 26);
        text.setMinHeight(dpToPx(ctx, loading ? 72 : 112));
        text.setPadding(dpToPx(ctx, 18), pad, dpToPx(ctx, 18), pad);
    }

    public static void styleSmallText(Context ctx, TextView text, boolean loading) {
        text.setGravity(Gravity.CENTER);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setTextColor(ContextCompat.getColor(ctx, R.color.dawn_ink_sub));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setLineSpacing(dpToPx(ctx, 2), 1);
        // Compact counterpart of styleLargeText: 8dp padding and 44dp min height while loading,
        // 12dp and 60dp otherwise, with 12dp side padding.
        int pad = dpToPx(ctx, loading ? 8 : 12);
        text.setMinHeight(dpToPx(ctx, loading ? 44 : 60));
        text.setPadding(dpToPx(ctx, 12), pad, dpToPx(ctx, 12), pad);
    }

    public static void applyIconStyle(Context ctx, View iconWrap, View icon, boolean loading, boolean error, boolean warning) {
        if (iconWrap != null) {
            iconWrap.setBackgroundResource(error ? R.drawable.bg_settings_icon_red
                : (warning ? R.drawable.bg_halo_mail_stat_icon_alias : R.drawable.bg_settings_icon_muted));
        }
        // The instanceof check also passes over a null icon or a view that is not an image,
        // leaving it untouched.
        if (icon instanceof android.widget.ImageView) {
            android.widget.ImageView iv = (android.widget.ImageView) icon;
            iv.setImageResource(error ? R.drawable.ic_halo_mail_notification : R.drawable.ic_halo_mail_feature_relay);
            iv.setColorFilter(ContextCompat.getColor(ctx, error ? R.color.dawn_red : R.color.dawn_blue));
        }
    }

    public static void applyTopMargin(Context ctx, View view, boolean hasRetry) {
        // Only views whose layout params carry margins are adjusted, and their start margin is
        // cleared.
        if (view != null && view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams lp =
                (android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMarginStart(0);
            lp.topMargin = hasRetry ? dpToPx(ctx, 8) : 0;
            // Setting the params back makes the view lay out again with the changed margins.
            view.setLayoutParams(lp);
        }
    }
}
