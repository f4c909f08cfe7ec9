/*
 * Draws a decorative illustration that scales with the view: a radial glow filling the view, a
 * dashed circle, a tinted bitmap at the centre, and small four-pointed stars placed at fractions
 * of the view's size. The constructors set up the paints, colours and bitmap once, and onDraw
 * recomputes all geometry from the current width and height on every pass. A ValueAnimator is
 * started when the view is attached and cancelled when it is detached. It writes pulseScale in the
 * range 0.6 to 1 and invalidates, and drawGlow multiplies its alpha stops by that value, so only
 * the glow pulses.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

/**
 * 纯代码绘制的插画：中心蝙蝠剪影 + 虚线圆框 + 蓝色光晕 + 周围四角小星，
 * 带光晕呼吸脉动动画。位置/大小按视图尺寸自适应，不固定像素。
 */
public class HeroIllustrationView extends View {

    /** 周围四角星的 (x 比例, y 比例, 大小 dp) */
    public static final float[][] starLayout = {
            {0.10f, 0.14f, 2.5f}, {0.88f, 0.12f, 3.5f}, {0.06f, 0.48f, 2.0f},
            {0.94f, 0.42f, 2.5f}, {0.18f, 0.78f, 2.0f}, {0.82f, 0.82f, 2.5f},
            {0.50f, 0.07f, 3.0f}, {0.30f, 0.22f, 1.8f}, {0.70f, 0.20f, 1.8f},
    };

    /**
     * drawGlow gives glowPaint a new shader on every draw; the other paints are configured only
     * once, in initPaints.
     */
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * decodeResource returns null if the resource cannot be decoded, so drawBat checks for null
     * before using it.
     */
    public Bitmap batBitmap;
    public ValueAnimator pulseAnimator;
    /**
     * Multiplies the glow's alpha. It stays at 1 when no animator runs and moves between 0.6 and 1
     * while pulsing.
     */
    public float pulseScale = 1f;
    public int blueColor;
    public int tealColor;
    public int inkColor;

    public HeroIllustrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public HeroIllustrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        setLayerType(LAYER_TYPE_SOFTWARE, null); // 光晕/位图走软件绘制层
        blueColor = ContextCompat.getColor(getContext(), R.color.dawn_blue);
        tealColor = ContextCompat.getColor(getContext(), R.color.dawn_teal);
        inkColor = ContextCompat.getColor(getContext(), R.color.dawn_ink);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        // withAlpha replaces the colour's alpha rather than scaling it: 0.45 gives round(114.75) =
        // 115.
        strokePaint.setColor(withAlpha(blueColor, 0.45f));
        // The intervals are in pixels after dp conversion: at density 2 this is a 6px dash
        // followed by a 10px gap.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{dp(3), dp(5)}, 0));

        starPaint.setStyle(Paint.Style.FILL);
        starPaint.setColor(withAlpha(tealColor, 0.85f));

        // 蝙蝠位图用 ink 色染色（ColorFilter）
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(inkColor, PorterDuff.Mode.SRC_IN));
        batBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bat_solid);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPulse();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPulse();
    }

    public void startPulse() {
        // Keeps the running animator so that repeated attach calls do not stack a second update
        // listener.
        if (pulseAnimator != null && pulseAnimator.isRunning()) return;
        // 光晕呼吸脉动（透明度系数 0.6↔1）
        pulseAnimator = ValueAnimator.ofFloat(0.6f, 1f);
        pulseAnimator.setDuration(2400);
        // With INFINITE and REVERSE, the value goes from 0.6 to 1 in 2400 ms and then back, so one
        // full cycle takes 4.8 s.
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.addUpdateListener(anim -> onPulseUpdate(anim));
        pulseAnimator.start();
    }

    public final void onPulseUpdate(ValueAnimator anim) {
        pulseScale = (Float) anim.getAnimatedValue();
        invalidate();
    }

    public void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
            // Resets the glow to full strength so the last animated value is not frozen on screen.
            pulseScale = 1f;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing can be placed before layout gives the view a size.
        if (w == 0 || h == 0) return;

        float cx = w / 2f;
        float cy = h * 0.50f;
        // Example: a 1080x600 view gives batSize 168, so the dashed circle has radius 100.8 and is
        // centred at (540, 300).
        float batSize = Math.min(w, h) * 0.28f;

        drawGlow(canvas, cx, cy, batSize, w, h);

        // 外侧虚线圆框
        canvas.drawCircle(cx, cy, 0.6f * batSize, strokePaint);

        drawBat(canvas, cx, cy, batSize);

        drawStars(canvas, w, h);
    }

    public final void drawGlow(Canvas canvas, float cx, float cy, float batSize, float w, float h) {
        // 径向渐变光晕，透明度随 pulseScale 呼吸
        float radius = Math.max(w, h) * 0.6f;
        // A new shader is needed on each draw because its colours depend on pulseScale.
        RadialGradient shader = new RadialGradient(
                cx, cy, radius,
                new int[]{withAlpha(blueColor, 0.55f * pulseScale),
                        withAlpha(blueColor, 0.22f * pulseScale),
                        withAlpha(blueColor, 0.06f * pulseScale),
                        0x00000000},
                new float[]{0f, 0.35f, 0.65f, 1f},
                Shader.TileMode.CLAMP);
        glowPaint.setShader(shader);
        // This fills the whole view; CLAMP keeps the last stop, which is transparent, beyond the
        // radius.
        canvas.drawRect(0, 0, w, h, glowPaint);
    }

    public final void drawBat(Canvas canvas, float cx, float cy, float batSize) {
        if (batBitmap == null) return;
        // 按位图宽高比缩放，宽不超过 1.1 倍 batSize，高不超过其 0.55 倍
        float targetWidth = batSize * 1.10f;
        // The smaller of the two fits wins. With batSize 168 the target width is 184.8. A 200x100
        // bitmap gives min(0.924, 1.016) = 0.924, so it is drawn at 184.8x92.4.
        float scale = Math.min(targetWidth / batBitmap.getWidth(),
                0.55f * targetWidth / batBitmap.getHeight());
        float drawW = batBitmap.getWidth() * scale;
        float drawH = batBitmap.getHeight() * scale;
        float left = cx - drawW / 2f;
        // 40% of the drawn height sits above the centre and 60% below, so the bitmap sits slightly
        // low in the circle.
        float top = cy - drawH * 0.40f;
        canvas.save();
        // Translate comes before scale, so the bitmap, drawn at the origin in its own pixels,
        // lands at left/top with size drawW x drawH. save/restore stops the transform from
        // affecting the stars.
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(batBitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    public final void drawStars(Canvas canvas, float w, float h) {
        // Example: the entry {0.88, 0.12, 3.5} on a 1080x600 view at density 3 gives a centre of
        // (950.4, 72) and a radius of 10.5.
        float density = getResources().getDisplayMetrics().density;
        for (float[] star : starLayout) {
            float x = star[0] * w;
            float y = star[1] * h;
            float r = star[2] * density;
            drawStar(canvas, x, y, r);
        }
    }

    /** 四角星（4 角尖 + 4 内凹） */
    public final void drawStar(Canvas canvas, float cx, float cy, float r) {
        Path path = new Path();
        float inner = r * 0.35f;
        for (int i = 0; i < 8; i++) {
            // The loop places eight vertices 45° apart, starting at -90° (straight up). Even
            // indices use the full radius and form the four tips; odd ones use 0.35r and form the
            // notches.
            double angle = i * Math.PI / 4 - Math.PI / 2;
            float rad = (i % 2 == 0) ? r : inner;
            float x = cx + (float) Math.cos(angle) * rad;
            float y = cy + (float) Math.sin(angle) * rad;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, starPaint);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public static int withAlpha(int color, float alpha) {
        // An alpha from 0 to 1 maps to 0 to 255. The colour's own alpha is discarded and only its
        // RGB bits are kept.
        int a = Math.round(255 * alpha) & 0xFF;
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
