/*
 * Draws a circular countdown: a full background ring, a progress arc whose length is secondsLeft
 * out of periodSeconds starting at 12 o'clock, and the remaining seconds as centred text. Callers
 * push state through setCountdown, which clamps the input, picks colours and invalidates; onDraw
 * only reads the stored fields. onSizeChanged sizes arcBounds from trackPaint's stroke width,
 * which initPaints sets in the constructor.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class TotpCountdownRingView extends View {

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    /**
     * 30 is the default until setCountdown is called. Because secondsLeft starts at 0, the first
     * draw shows an empty arc and the text "0".
     */
    public int periodSeconds = 30;
    public int secondsLeft;
    public int accentColor;
    public int warningColor;
    public int dimTextColor;

    public TotpCountdownRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TotpCountdownRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public void setCountdown(int secondsLeft, int periodSeconds) {
        // Clamping the period to at least 1 keeps the sweep division in onDraw from dividing by
        // zero. Examples: setCountdown(40, 30) becomes 30/30, a full ring; (-2, 0) becomes 0/1.
        this.periodSeconds = Math.max(1, periodSeconds);
        this.secondsLeft = Math.max(0, Math.min(secondsLeft, this.periodSeconds));
        // Only the last five seconds use the warning colour; 0 counts as not urgent and goes back
        // to the normal colours.
        boolean urgent = this.secondsLeft <= 5 && this.secondsLeft > 0;
        progressPaint.setColor(urgent ? warningColor : accentColor);
        textPaint.setColor(urgent ? warningColor : dimTextColor);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcBounds, -90f, 360f, false, trackPaint);
        // The float multiply keeps fractions: 12 seconds left of 30 gives a 144° clockwise sweep
        // from the top.
        float sweep = 360f * secondsLeft / periodSeconds;
        canvas.drawArc(arcBounds, -90f, sweep, false, progressPaint);

        String label = String.valueOf(secondsLeft);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent+descent moves the baseline down until
        // the glyphs are centred vertically.
        float textY = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(label, getWidth() / 2f, textY, textPaint);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The inset is half the stroke plus 1dp, so the stroke stays inside the view. At density 2
        // the stroke is 8px and the inset is 6px.
        float stroke = trackPaint.getStrokeWidth() / 2f + dp(1);
        arcBounds.set(stroke, stroke, width - stroke, height - stroke);
    }

    public final void initPaints() {
        // Both arcs share this width; onSizeChanged reads it back from trackPaint.
        float strokeWidth = dp(4);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.totp_ring_track));

        accentColor = ContextCompat.getColor(getContext(), R.color.totp_ring_accent);
        warningColor = ContextCompat.getColor(getContext(), R.color.totp_ring_warning);
        dimTextColor = ContextCompat.getColor(getContext(), R.color.dawn_ink_sub);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(accentColor);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(dp(14));
        textPaint.setColor(dimTextColor);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
