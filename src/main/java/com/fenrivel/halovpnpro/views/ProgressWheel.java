/*
 * Draws a 270-degree arc that advances five degrees each frame, redrawing itself through
 * postInvalidateDelayed for as long as the view is visible.
 */
package com.fenrivel.halovpnpro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate loading wheel: an arc that turns while the view is shown.
 */
public class ProgressWheel extends View {
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float angle = 0f;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 3 dp, converted to pixels by the screen density.
        barPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        barPaint.setColor(0xFF3D7BF7);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting the bounds by the stroke width keeps the thick stroke from being clipped at
        // the view's edges.
        float inset = barPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270f, false, barPaint);
        // One turn every 1.2 s at about 60 frames a second; only while visible.
        if (getVisibility() == VISIBLE) {
            // The modulo keeps angle within 0 to 360 so it never grows without bound.
            angle = (angle + 5f) % 360f;
            postInvalidateDelayed(16);
        }
    }
}
