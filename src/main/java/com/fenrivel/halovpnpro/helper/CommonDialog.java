/*
 * Builds and shows a styled dialog through chained setters. A static factory fixes the Style and
 * returns a Builder, the caller sets texts, buttons and callbacks, and then show() reads every
 * field to inflate dialog_common, size the window, apply the style, bind texts and click handlers
 * and display it. The Builder fields are plain public state that only show() reads, so setters may
 * come in any order. Each show() call creates a new Dialog.
 */
package com.fenrivel.halovpnpro.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

import app.logging.Logger;

/**
 * Builder-based common dialog with normal, danger and success styles.
 */
public abstract class CommonDialog {

    // ── Factories ─────────────────────────────────────────────────────────────

    public static Builder createDanger(Context context) {
        // DANGER is the only style that gives the positive button its own background as well as a
        // warning icon.
        return new Builder(context, Style.DANGER);
    }

    public static Builder createNormal(Context context) {
        return new Builder(context, Style.NORMAL);
    }

    public static Builder createSuccess(Context context) {
        return new Builder(context, Style.SUCCESS);
    }

    // ── Styles ────────────────────────────────────────────────────────────────

    public enum Style {
        /**
         * NORMAL has no case of its own in show(); it goes through the default branch.
         */
        NORMAL, DANGER, SUCCESS
    }

    // ── Callback ──────────────────────────────────────────────────────────────

    public interface ActionCallback {
        void onAction();
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    public static class Builder {
        public final Context context;
        public final Style style;
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        /**
         * While false, show() hides the negative button and drops the start margin of the positive
         * button; every setNegativeButton overload sets it to true.
         */
        public boolean showNegative = false;
        public boolean cancelable = true;
        /**
         * Zero keeps the background declared in the layout; any other value replaces the
         * background of the inflated root view.
         */
        public int backgroundRes = 0;

        public ActionCallback positiveCallback;
        public Runnable negativeAction;
        /**
         * Attached as the dialog's dismiss listener, so it fires after either button closes the
         * dialog, not only after a cancel.
         */
        public Runnable dismissAction;

        public Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder setTitle(int titleRes) {
            // The resource is resolved at once with the builder's context, so a later locale
            // change does not affect a text that is already set.
            this.title = context.getString(titleRes);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Set custom background resource for the dialog.
         */
        public Builder setBackgroundRes(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        // ── Buttons ───────────────────────────────────────────────────────────

        public Builder setPositiveButton(int textRes, ActionCallback callback) {
            // The callback may be null; the button then only closes the dialog.
            this.positiveText = context.getString(textRes);
            this.positiveCallback = callback;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, ActionCallback callback) {
            this.positiveText = text;
            this.positiveCallback = callback;
            return this;
        }

        /**
         * Without an action, a click on the negative button only closes the dialog.
         */
        public Builder setNegativeButton(int textRes) {
            this.negativeText = context.getString(textRes);
            this.showNegative = true;
            return this;
        }

        public Builder setNegativeButton(int textRes, Runnable action) {
            this.negativeText = context.getString(textRes);
            this.showNegative = true;
            this.negativeAction = action;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, Runnable action) {
            this.negativeText = text;
            this.showNegative = true;
            this.negativeAction = action;
            return this;
        }

        public Builder setOnDismissListener(Runnable action) {
            this.dismissAction = action;
            return this;
        }

        public Dialog show() {
            // The view is inflated without a parent, so the window width set below decides the
            // dialog's size.
            final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
            if (backgroundRes != 0) {
                dialogView.setBackgroundResource(backgroundRes);
            }

            final Dialog dialog = new Dialog(context, R.style.CustomDialog);
            dialog.setContentView(dialogView);
            // One flag controls both back-key cancel and touch-outside cancel.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);

            // Apply dialog layout params: precise width limit
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window lets the inflated view's own background form the visible
                // shape of the dialog.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                
                WindowManager.LayoutParams lp = window.getAttributes();
                float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int maxW = dpToPx(344); // Max width 344dp
                int idealW = (int) (screenWidth * 0.88f);
                // The width is the smaller of 88% of the screen and 344dp. For example, on a
                // 1080px screen at density 3, maxW is 1032 and idealW is 950, so the width is 950.
                // On a 2560px screen at density 2, maxW is 688 and wins over 2252.
                lp.width = Math.min(idealW, maxW);
                
                // The dim amount only takes effect because FLAG_DIM_BEHIND is added after the
                // attributes are set.
                lp.dimAmount = 0.22f;
                
                window.setAttributes(lp);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            // The views are looked up again on each show() call, because every call inflates a
            // fresh layout.
            ImageView icon = dialogView.findViewById(R.id.dialogIcon);
            TextView titleView = dialogView.findViewById(R.id.dialogTitle);
            TextView messageView = dialogView.findViewById(R.id.dialogMessage);
            View btnPos = dialogView.findViewById(R.id.dialogBtnPositive);
            View btnNeg = dialogView.findViewById(R.id.dialogBtnNegative);
            TextView btnPosText = dialogView.findViewById(R.id.dialogBtnPositiveText);
            TextView btnNegText = dialogView.findViewById(R.id.dialogBtnNegativeText);

            int colorDawnBlue = ContextCompat.getColor(context, R.color.dawn_blue);
            int colorWhite = ContextCompat.getColor(context, R.color.white);

            // Apply style visuals
            switch (style) {
                case DANGER:
                    icon.setBackgroundResource(R.drawable.bg_dialog_icon_danger);
                    icon.setImageResource(R.drawable.ic_dialog_warning);
                    icon.setColorFilter(ContextCompat.getColor(context, R.color.dawn_red));
                    icon.setVisibility(View.VISIBLE);
                    
                    btnPos.setBackgroundResource(R.drawable.bg_dialog_btn_danger);
                    btnPosText.setTextColor(colorWhite);
                    break;
                case SUCCESS:
                    // SUCCESS reuses the blue icon background with a green tint and keeps the
                    // layout's positive button background.
                    icon.setBackgroundResource(R.drawable.bg_dialog_icon_blue);
                    icon.setImageResource(R.drawable.ic_dialog_success);
                    icon.setColorFilter(ContextCompat.getColor(context, R.color.dawn_green));
                    icon.setVisibility(View.VISIBLE);
                    
                    btnPosText.setTextColor(colorWhite);
                    break;
                default:
                    // NORMAL does not change the icon's visibility, so the icon keeps whatever
                    // visibility the layout declares.
                    icon.setBackground(null);
                    icon.clearColorFilter();
                    btnPosText.setTextColor(colorWhite);
                    break;
            }

            // Cancel button text is always DawnBlue
            btnNegText.setTextColor(colorDawnBlue);

            // Determine button visibility and margins
            if (!showNegative) {
                btnNeg.setVisibility(View.GONE);
                // Drop the start margin of the positive button
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnPos.getLayoutParams();
                lp.setMarginStart(0);
            }

            // Bind texts
            titleView.setText(title != null ? title : "");
            messageView.setText(message != null ? message : "");
            // Missing texts fall back to the platform OK and Cancel strings. The negative text is
            // bound even when that button is hidden.
            CharSequence finalPos = positiveText != null ? positiveText : context.getString(android.R.string.ok);
            CharSequence finalNeg = negativeText != null ? negativeText : context.getString(android.R.string.cancel);
            btnPosText.setText(finalPos);
            btnNegText.setText(finalNeg);

            // Dismiss action callback
            if (dismissAction != null) {
                // The listeners capture the builder, so they read its callback fields when they
                // fire rather than when show() runs.
                dialog.setOnDismissListener(d -> dismissAction.run());
            }

            // Click handlers
            btnPos.setOnClickListener(v -> {
                // The dialog is closed before the callback runs, and it closes even when no
                // callback is set.
                dialog.dismiss();
                if (positiveCallback != null) positiveCallback.onAction();
            });

            btnNeg.setOnClickListener(v -> {
                dialog.dismiss();
                if (negativeAction != null) negativeAction.run();
            });

            // A failure in dialog.show() is logged, not thrown, and the dialog is still returned,
            // so the caller may get a dialog that is not on screen.
            try {
                dialog.show();
            } catch (Exception e) {
                Logger.log("CommonDialog", "show() failed: " + e);
                Logger.logException(e);
            }
            return dialog;
        }

        /**
         * The result is rounded to the nearest pixel by adding 0.5 and then truncating. For
         * example, 344dp at density 3 gives 1032.5, which becomes 1032.
         */
        public final int dpToPx(float dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return (int) (dp * density + 0.5f);
        }
    }


}
