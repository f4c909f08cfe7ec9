// Stand-in for com.google.android.material.card.MaterialCardView (Material Components): a card with radius, fill, stroke and elevation.
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawn on a rounded rectangle with a fill and a stroke; compat padding keeps room
 * for the shadow inside the bounds.
 */
public class MaterialCardView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();
    private int strokeWidth;
    private int strokeColor;
    private boolean useCompatPadding;

    public MaterialCardView(Context context) {
        this(context, null);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shape.setColor(0xFFFFFFFF);
        setBackground(shape);
    }

    public void setRadius(float radius) {
        shape.setCornerRadius(radius);
    }

    public void setCardBackgroundColor(int color) {
        shape.setColor(color);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        shape.setStroke(strokeWidth, strokeColor);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        shape.setStroke(strokeWidth, strokeColor);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
        applyCompatPadding();
    }

    public void setUseCompatPadding(boolean useCompatPadding) {
        this.useCompatPadding = useCompatPadding;
        applyCompatPadding();
    }

    private void applyCompatPadding() {
        int pad = useCompatPadding ? (int) Math.ceil(getElevation()) : 0;
        setPadding(pad, pad, pad, pad);
    }
}
