/*
 * Styles a MaterialCardView as a plan card with 16dp corners, a 1dp border and 2dp elevation.
 * Callers switch it between the plain look and the selected look.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.fenrivel.halovpnpro.R;

public class DawnPlanCard extends MaterialCardView {
    public DawnPlanCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCardStyle();
    }

    public DawnPlanCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCardStyle();
    }

    /**
     * Rounds dp times display density to whole pixels; for example, 16dp at density 2.625 gives
     * 42.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void applyCardStyle() {
        setRadius(dpToPx(16f));
        setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.dawn_surface));
        setStrokeWidth(dpToPx(1f));
        setStrokeColor(ContextCompat.getColor(getContext(), R.color.dawn_border));
        setCardElevation(dpToPx(2f));
        setUseCompatPadding(true);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Selecting doubles the stroke to 2dp, switches to the blue border and raises elevation from
     * 2dp to 8dp. Deselecting restores the values that applyCardStyle set. setSelected also
     * updates the view's selected state, which state-based drawables read.
     */
    public void setPlanSelected(boolean selected) {
        setStrokeWidth(dpToPx(selected ? 2f : 1f));
        setStrokeColor(ContextCompat.getColor(getContext(), selected ? R.color.dawn_border_blue : R.color.dawn_border));
        setCardElevation(dpToPx(selected ? 8f : 2f));
        setSelected(selected);
    }
}
