/*
 * Draws a static scanning overlay: it darkens everything outside a centred square frame, outlines
 * the frame with a rounded rectangle, and adds accent corner brackets and a horizontal line across
 * the frame's middle. onDraw recomputes frameRect from the view size and dp constants on every
 * pass. drawCorners and drawScanLine read that field, so they must run after it is set. The view
 * keeps no animation state.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenrivel.halovpnpro.R;

public class TotpQrScanOverlayView extends View {

    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint frameStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF frameRect = new RectF();

    public TotpQrScanOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TotpQrScanOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float horizontalPadding = dp(34);
        float verticalPadding = dp(116);
        // The size is capped by the width minus 34dp per side and by the height minus 160dp (at
        // least 180dp), then clamped to 220–282dp. At density 1, a 400x800 view gives min(332,
        // 640) = 332, which clamps to 282. A 260-wide view gives 192, which is raised to 220.
        float maxFrameSize = Math.min(width - horizontalPadding * 2f,
                Math.max(dp(180), height - verticalPadding - dp(44)));
        float frameSize = Math.max(dp(220), Math.min(maxFrameSize, dp(282)));
        float left = (width - frameSize) / 2f;
        // The frame is centred in the height minus 116dp but never starts above 34dp. For an
        // 800-tall view with a 282 frame, top = (800 - 116 - 282) / 2 = 201.
        float top = Math.max(dp(34), (height - verticalPadding - frameSize) / 2f);
        frameRect.set(left, top, left + frameSize, top + frameSize);

        // Four rectangles tile the area around the frame without overlapping, so the frame
        // interior stays undimmed. The top and bottom bands span the full width; the side bands
        // cover only the frame's height.
        canvas.drawRect(0, 0, width, frameRect.top, dimPaint);
        canvas.drawRect(0, frameRect.bottom, width, height, dimPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, dimPaint);

        float radius = dp(18);
        canvas.drawRoundRect(frameRect, radius, radius, frameStrokePaint);
        drawCorners(canvas);
        drawScanLine(canvas);
    }

    public final void drawCorners(Canvas canvas) {
        float cornerLength = dp(34);
        // Pulls the brackets 1.5dp inside the frame edge so the thick round-capped strokes line up
        // with the outline.
        float inset = dp(1.5f);
        float left = frameRect.left + inset;
        float top = frameRect.top + inset;
        float right = frameRect.right - inset;
        float bottom = frameRect.bottom - inset;

        // Each corner is two 34dp lines leaving one shared point, one horizontal and one vertical.
        canvas.drawLine(left, top, left + cornerLength, top, cornerPaint);
        canvas.drawLine(left, top, left, top + cornerLength, cornerPaint);

        canvas.drawLine(right, top, right - cornerLength, top, cornerPaint);
        canvas.drawLine(right, top, right, top + cornerLength, cornerPaint);

        canvas.drawLine(left, bottom, left + cornerLength, bottom, cornerPaint);
        canvas.drawLine(left, bottom, left, bottom - cornerLength, cornerPaint);

        canvas.drawLine(right, bottom, right - cornerLength, bottom, cornerPaint);
        canvas.drawLine(right, bottom, right, bottom - cornerLength, cornerPaint);
    }

    public final void drawScanLine(Canvas canvas) {
        float lineInset = dp(26);
        // A fixed line at the frame's vertical centre, inset 26dp from each side.
        float centerY = frameRect.centerY();
        canvas.drawLine(frameRect.left + lineInset, centerY,
                frameRect.right - lineInset, centerY, scanLinePaint);
    }

    public final void initPaints() {
        // Makes sure onDraw is called even when the view has no background.
        setWillNotDraw(false);
        dimPaint.setColor(Color.parseColor("#99000000"));
        frameStrokePaint.setStyle(Paint.Style.STROKE);
        frameStrokePaint.setStrokeWidth(dp(1.2f));
        frameStrokePaint.setColor(Color.parseColor("#80FFFFFF"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(dp(4));
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setStrokeJoin(Paint.Join.ROUND);
        cornerPaint.setColor(getContext().getColor(R.color.totp_ring_accent));
        scanLinePaint.setStyle(Paint.Style.STROKE);
        scanLinePaint.setStrokeWidth(dp(1.4f));
        scanLinePaint.setStrokeCap(Paint.Cap.ROUND);
        scanLinePaint.setColor(Color.parseColor("#D9FFFFFF"));
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
