/*
 * A round connect button drawn entirely on a canvas, with one of three looks chosen by a state.
 * OFF shows faint static rings, CONNECTING shows a blue arc that sweeps around once a second, and
 * CONNECTED shows two teal waves that expand outward every 2.6 seconds around a glowing core.
 * setConnectState and attaching to a window restart a looping animator for the current state; its
 * frames store a 0 to 1 fraction in progress and invalidate, and detaching cancels it. Each onDraw
 * draws the backdrop for the state, then the shadowed core disc, its 3dp ring and a power icon on
 * top.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class HaloConnectButton extends View {
    public enum State {
        OFF,
        CONNECTING,
        CONNECTED
    }

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by drawPowerIcon and drawConnectingArc, which each set its bounds before drawing.
     */
    public final RectF arcBounds = new RectF();
    public ValueAnimator animator;
    /**
     * Fraction of the current lap, from 0 to 1. It is reset to 0 when the state is neither
     * CONNECTING nor CONNECTED.
     */
    public float progress;
    public State state = State.OFF;
    public int surfaceColor;
    public int softSurfaceColor;
    public int blueColor;
    public int tealColor;
    public int inkColor;
    public int inkMutedColor;
    public int tealGlowColor;
    public int borderColor;

    public HaloConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HaloConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte with alpha clamped to 0..255.
     */
    public static int withAlpha(int color, int alpha) {
        int safeAlpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00ffffff) | (safeAlpha << 24);
    }

    public final int resolveColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    /**
     * Rounds dp times density to whole pixels.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void drawOuterRing(Canvas canvas, float cx, float cy, float outerSize) {
        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setStrokeWidth(dpToPx(1f));
        // Alpha 95 of 255 gives teal at about 37% opacity. onDraw draws this ring at the same
        // radius the pulse waves start from.
        outerRingPaint.setColor(withAlpha(tealColor, 95));
        canvas.drawCircle(cx, cy, outerSize, outerRingPaint);
    }

    /**
     * Draws a full-strength border circle at the second argument and a faint blue circle (alpha
     * 46) at ringRadius. onDraw passes its outer radius here, so at a 220dp size the border circle
     * is at 100dp and the faint circle at 88dp.
     */
    public final void drawOffState(Canvas canvas, float cx, float cy, float coreSize, float ringRadius) {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(dpToPx(1f));
        ringPaint.setColor(borderColor);
        canvas.drawCircle(cx, cy, coreSize, ringPaint);
        ringPaint.setColor(withAlpha(blueColor, 46));
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);
    }

    public final void drawPowerIcon(Canvas canvas, float cx, float cy, float coreSize) {
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        // OFF uses muted ink, CONNECTED uses teal, and any other value uses blue.
        int iconColor = state == State.OFF
                ? inkMutedColor
                : state == State.CONNECTED ? tealColor : blueColor;
        iconPaint.setColor(iconColor);
        // The icon is laid out on a 24-unit grid that spans 68% of the core radius; with a 76dp
        // core, one unit is about 2.15dp.
        float scale = coreSize * 0.68f / 24f;
        iconPaint.setStrokeWidth(2.6f * scale);
        // The stem runs from 9 units above the center to 1 unit above it.
        canvas.drawLine(cx, cy - 9f * scale, cx, cy - 1f * scale, iconPaint);

        float radius = 8f * scale;
        float offsetY = 0.3f * scale;
        arcBounds.set(cx - radius, cy + offsetY - radius, cx + radius, cy + offsetY + radius);
        // Starting at 221° and sweeping 262° counterclockwise ends at -41°. This leaves a 98° gap
        // centered on 270°, the top, where the stem sits.
        canvas.drawArc(arcBounds, 221f, -262f, false, iconPaint);
    }

    public final void drawPulseWaves(Canvas canvas, float cx, float cy, float startRadius) {
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setStrokeWidth(dpToPx(1.5f));
        // The two waves run half a lap apart, so one starts as the other is halfway out.
        for (int index = 0; index < 2; index++) {
            float localProgress = (progress + index * 0.5f) % 1f;
            // Each wave grows from startRadius to 1.45 times it while its alpha falls from 115 to
            // 0. At progress 0.25 the waves are at 1.1125x with alpha 86 and at 1.3375x with alpha
            // 29.
            float radius = startRadius * (1f + localProgress * 0.45000005f);
            int alpha = Math.round((1f - localProgress) * 115f);
            pulsePaint.setColor(withAlpha(tealColor, alpha));
            canvas.drawCircle(cx, cy, radius, pulsePaint);
        }
    }

    public final void drawConnectingArc(Canvas canvas, float cx, float cy, float outerSize) {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(dpToPx(2f));
        // A faint full circle (alpha 26) marks the track under the moving arc.
        ringPaint.setColor(withAlpha(blueColor, 26));
        canvas.drawCircle(cx, cy, outerSize, ringPaint);
        ringPaint.setColor(blueColor);
        arcBounds.set(cx - outerSize, cy - outerSize, cx + outerSize, cy + outerSize);
        // At progress 0 the 98° arc runs from -82°, just right of the top, to 16° below the 3
        // o'clock position. It makes one full turn per lap.
        float start = progress * 360f - 82f;
        canvas.drawArc(arcBounds, start, 98f, false, ringPaint);
    }

    public final void initView() {
        // The view renders in software so the core disc's shadow layer is drawn on shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        surfaceColor = resolveColor(R.color.dawn_surface);
        softSurfaceColor = resolveColor(R.color.dawn_surface_soft);
        blueColor = resolveColor(R.color.dawn_blue);
        tealColor = resolveColor(R.color.dawn_teal);
        inkColor = resolveColor(R.color.dawn_ink);
        inkMutedColor = resolveColor(R.color.dawn_ink_muted);
        tealGlowColor = resolveColor(R.color.dawn_teal_glow);
        borderColor = resolveColor(R.color.dawn_border);
        setMinimumWidth(dpToPx(150f));
        setMinimumHeight(dpToPx(150f));
        setClickable(true);
        setFocusable(true);
    }

    public final void updateProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    public final void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public final void startAnimation() {
        // Any state other than CONNECTING or CONNECTED stops the loop and resets progress to 0.
        if (state != State.CONNECTING && state != State.CONNECTED) {
            stopAnimation();
            progress = 0f;
            return;
        }
        // A new animator is built without checking for a running one; setConnectState,
        // onAttachedToWindow and onDetachedFromWindow stop the previous one first.
        animator = ValueAnimator.ofFloat(0f, 1f);
        // The connecting arc laps once per second, and the connected waves repeat every 2.6
        // seconds.
        animator.setDuration(state == State.CONNECTING ? 1000L : 2600L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stopping first drops any animator still held from an earlier attach before a new one is
        // built.
        stopAnimation();
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        // Drawing is capped at 220dp even when the view is larger. At that size the core radius is
        // 76dp, the outer radius 100dp and the ring radius 88dp.
        float size = Math.min(Math.min(width, height), dpToPx(220f));
        float coreSize = size * 0.6909091f / 2f;
        float outerSize = size * 0.90909094f / 2f;
        float ringRadius = size * 0.8f / 2f;

        if (state == State.CONNECTED) {
            drawPulseWaves(canvas, cx, cy, outerSize);
            drawOuterRing(canvas, cx, cy, outerSize);
        } else if (state == State.CONNECTING) {
            drawConnectingArc(canvas, cx, cy, outerSize);
        } else {
            drawOffState(canvas, cx, cy, outerSize, ringRadius);
        }

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(surfaceColor);
        // The connected core uses a gradient from surface to soft surface, centered 20% of the
        // core radius above the middle and spreading 1.35 radii, with a 34dp teal glow shifted 8dp
        // down. Other states use a plain surface fill with a faint ink shadow (alpha 31).
        if (state == State.CONNECTED) {
            fillPaint.setShader(new RadialGradient(
                    cx,
                    cy - coreSize * 0.2f,
                    coreSize * 1.35f,
                    new int[]{surfaceColor, softSurfaceColor},
                    new float[]{0f, 1f},
                    Shader.TileMode.CLAMP
            ));
            fillPaint.setShadowLayer(dpToPx(34f), 0f, dpToPx(8f), tealGlowColor);
        } else {
            fillPaint.setShadowLayer(dpToPx(30f), 0f, dpToPx(10f), withAlpha(inkColor, 31));
        }
        canvas.drawCircle(cx, cy, coreSize, fillPaint);
        // The paint is reused on the next frame, so the shadow and shader are cleared here.
        fillPaint.clearShadowLayer();
        fillPaint.setShader(null);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        float ringStroke = dpToPx(3f);
        ringPaint.setStrokeWidth(ringStroke);
        int ringColor = state == State.CONNECTED ? tealColor : withAlpha(blueColor, 77);
        ringPaint.setColor(ringColor);
        // Offsetting the radius by half the stroke width puts the ring's inner edge exactly on the
        // disc's edge.
        canvas.drawCircle(cx, cy, coreSize + ringStroke / 2f, ringPaint);

        drawPowerIcon(canvas, cx, cy, coreSize);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 320dp, takes what the parent allows on each axis, and uses the smaller of the
        // two so the view is square.
        int desired = dpToPx(320f);
        int width = resolveSize(desired, widthMeasureSpec);
        int height = resolveSize(desired, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    public void setConnectState(State newState) {
        // An unchanged state returns without restarting, so the running lap keeps its phase.
        if (state == newState) {
            return;
        }
        state = newState;
        // Stopping and then starting swaps in an animator with the new state's duration, or leaves
        // none for OFF.
        stopAnimation();
        startAnimation();
        invalidate();
    }

    public State getConnectState() {
        return state;
    }
}
