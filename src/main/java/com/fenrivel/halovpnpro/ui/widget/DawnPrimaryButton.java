/*
 * Styles a text view as a primary button. It shows centered, bold, white 16sp text on a drawable
 * background, is at least 50dp tall with 15dp padding on every side and 8dp elevation, and is
 * clickable and focusable so it takes taps and keyboard focus.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class DawnPrimaryButton extends AppCompatTextView {
    public DawnPrimaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyButtonStyle();
    }

    public DawnPrimaryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyButtonStyle();
    }

    /**
     * Rounds to whole pixels; for example, 15dp at density 3 gives 45px of padding.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void applyButtonStyle() {
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        // setTextSize with a single float argument uses sp, so the size follows the user's font
        // scale.
        setTextSize(16f);
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        setMinHeight(dpToPx(50f));
        int padding = dpToPx(15f);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.bg_dawn_primary_button);
        setElevation(dpToPx(8f));
        setClickable(true);
        setFocusable(true);
    }
}
