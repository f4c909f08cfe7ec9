/*
 * A RelativeLayout that paints a background drawable and then, behind its children, a soft radial
 * halo whose color follows a three-value connection state. onDraw calls drawHalo. drawHalo centers
 * the halo horizontally at 48% of the height and sizes it from the distance to the farthest
 * corner. setHaloState stores a new state and requests a redraw only when that state differs from
 * the current one.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class DawnSkyLayout extends RelativeLayout {
    public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public HaloState state = HaloState.OFF;
    public int brightColor;
    public int tealColor;

    public DawnSkyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DawnSkyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Measures from the center to each of the four view corners and returns the largest distance.
     */
    public static float maxCornerDistance(float centerX, float centerY, int width, int height) {
        float d1 = distance(centerX, centerY, 0, 0);
        float d2 = distance(centerX, centerY, width, 0);
        float d3 = distance(centerX, centerY, 0, height);
        float d4 = distance(centerX, centerY, width, height);
        return Math.max(Math.max(d1, d2), Math.max(d3, d4));
    }

    public static int withAlpha(int color, int alpha) {
        int safeAlpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00ffffff) | (safeAlpha << 24);
    }

    public final void initView() {
        setBackgroundResource(R.drawable.bg_dawn_sky);
        setClipToPadding(false);
        // ViewGroups skip onDraw by default, so without this call the halo would never be drawn.
        setWillNotDraw(false);
        brightColor = ContextCompat.getColor(getContext(), R.color.dawn_blue_bright);
        tealColor = ContextCompat.getColor(getContext(), R.color.dawn_teal);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHalo(canvas);
    }

    public final void drawHalo(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the size is zero, and there is nothing to draw.
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height * 0.48f;
        float maxRadius = maxCornerDistance(cx, cy, width, height);
        // For a 1080 by 1920 view, the center is (540, 921.6), the farthest corner is at the
        // bottom, about 1135.1 away, and the halo radius is about 522.1.
        float radius = maxRadius * 0.46f;

        // Only CONNECTED uses teal at alpha 77. OFF and CONNECTING both use the bright blue at
        // alpha 66, so the halo looks the same in those two states.
        int centerColor = state == HaloState.CONNECTED ? tealColor : brightColor;
        int startAlpha = state == HaloState.CONNECTED ? 77 : 66;
        // The gradient fades to the same hue at zero alpha, so the halo has no visible edge at its
        // radius.
        int outerColor = withAlpha(state == HaloState.CONNECTED ? tealColor : brightColor, 0);

        haloPaint.setShader(new RadialGradient(
                cx,
                cy,
                radius,
                new int[]{withAlpha(centerColor, startAlpha), outerColor},
                new float[]{0f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cx, cy, radius, haloPaint);
        haloPaint.setShader(null);
    }

    public void setHaloState(HaloState newState) {
        // A null state is treated as OFF.
        if (newState == null) {
            newState = HaloState.OFF;
        }
        // An unchanged state returns early and skips the redraw.
        if (state == newState) {
            return;
        }
        state = newState;
        invalidate();
    }

    public enum HaloState {
        OFF,
        CONNECTING,
        CONNECTED
    }
}
