/*
 * Draws three concentric rings and a glowing dot that circles the outer ring once every 14
 * seconds. The animator starts when the view is attached to a window, and it is cancelled and
 * dropped when the view is detached. Each animation frame stores the animated fraction in progress
 * and invalidates the view, and onDraw turns that fraction into the dot's position on the ring.
 * Colors are resolved once at construction, while every size is converted from dp on each draw.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class DawnPayOrbitView extends View {
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    /**
     * Fraction of the current lap, from 0 to 1. It is written by updateProgress and read by
     * onDraw.
     */
    public float progress;
    public int primaryColor;
    public int brightColor;
    public int borderBlueColor;
    public int borderColor;
    public int glowColor;

    public DawnPayOrbitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DawnPayOrbitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Keeps the RGB bits of color and replaces its alpha byte with alpha clamped to 0..255, so 300
     * becomes 255 and -5 becomes 0.
     */
    public static int withAlpha(int color, int alpha) {
        int safeAlpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00ffffff) | (safeAlpha << 24);
    }

    public final int resolveColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public final void initView() {
        // Older Android versions do not draw shadow layers on shapes under hardware acceleration,
        // so the view renders in software to keep the dot's glow.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        primaryColor = resolveColor(R.color.dawn_blue);
        brightColor = resolveColor(R.color.dawn_blue_bright);
        borderBlueColor = resolveColor(R.color.dawn_border_blue);
        borderColor = resolveColor(R.color.dawn_border);
        glowColor = resolveColor(R.color.dawn_blue_glow);
    }

    public final void updateProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    public final void startAnimation() {
        // A call made while a lap is still running is ignored, so repeated attaches do not stack
        // animators.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(14000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::updateProgress);
        animator.start();
    }

    public final void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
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

        float cx = getWidth() / 2f;
        // The center sits 155dp below the top, which puts the top edge of the 150dp outer ring 5dp
        // below the view's top.
        float cy = dpToPx(150f) + dpToPx(5f);
        float r1 = dpToPx(150f);
        float r2 = dpToPx(106f);
        float r3 = dpToPx(64f);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dpToPx(1f));
        // Alpha 56 of 255 is about 22% opacity. The middle ring at 34 is fainter still, and the
        // inner ring uses the border color unchanged.
        ringPaint.setColor(withAlpha(primaryColor, 56));
        canvas.drawCircle(cx, cy, r1, ringPaint);

        ringPaint.setColor(withAlpha(primaryColor, 34));
        canvas.drawCircle(cx, cy, r2, ringPaint);

        ringPaint.setColor(borderColor);
        canvas.drawCircle(cx, cy, r3, ringPaint);

        // Dot orbits the outer ring, starting at the top
        double angle = progress * Math.PI * 2.0 - Math.PI / 2.0;
        // Progress 0 gives an angle of -π/2, the top of the ring, and progress 0.25 gives 0, the
        // right side, because canvas y grows downward.
        float dotX = cx + (float) Math.cos(angle) * r1;
        float dotY = cy + (float) Math.sin(angle) * r1;

        dotPaint.setStyle(Paint.Style.FILL);
        // The gradient spans 13dp but the dot's radius is only 4dp, so the dot shows just the
        // inner 4/13 (about 31%) of the bright-to-primary blend.
        dotPaint.setShader(new RadialGradient(
                dotX,
                dotY,
                dpToPx(13f),
                new int[]{brightColor, primaryColor},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP
        ));
        dotPaint.setShadowLayer(dpToPx(10f), 0f, 0f, glowColor);
        canvas.drawCircle(dotX, dotY, dpToPx(4f), dotPaint);
        // The paint is reused on every frame, so the shadow and shader are cleared once the dot is
        // drawn.
        dotPaint.clearShadowLayer();
        dotPaint.setShader(null);
    }
}
