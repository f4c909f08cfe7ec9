/*
 * A Toolbar that hides its built-in title and shows the text in its own single-line, bold,
 * centered TextView, which is added as a child at construction. setTitle stores the text, pushes
 * it to that view and clears the superclass title; getTitle returns the stored text. onMeasure and
 * onLayout size and place the title view by hand between a start inset and an end inset, after the
 * superclass has handled its own children. These insets are one symmetric side inset until
 * setTitleInsets switches to separate start and end insets with start-aligned text.
 */
package com.fenrivel.halovpnpro.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;

import com.fenrivel.halovpnpro.R;

public class DawnToolbar extends Toolbar {
    public TextView titleView;
    /**
     * The text is kept here because setTitle clears the superclass title.
     */
    public CharSequence title;
    public int titleSideInset;
    public int endInset;
    public int startInset;
    /**
     * Set by setTitleInsets. Nothing in this class sets it back to false, so after that call the
     * side inset is no longer used.
     */
    public boolean hasCustomInsets;

    public DawnToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DawnToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private int getTitleEndInset() {
        return hasCustomInsets ? endInset : titleSideInset;
    }

    private int getTitleStartInset() {
        return hasCustomInsets ? startInset : titleSideInset;
    }

    private int dpToPx(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel; for example, 64dp at density
        // 2.625 is 168.0, which gives 168.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (titleView == null) {
            return;
        }
        int currentStartInset = getTitleStartInset();
        int currentEndInset = getTitleEndInset();
        // Coordinates are relative to the toolbar, so with width 1080 and a 168px side inset the
        // title spans x 168 to 912 over the full height. bringToFront draws it above the other
        // children of the bar.
        titleView.layout(currentStartInset, 0, right - left - currentEndInset, bottom - top);
        titleView.bringToFront();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView == null) {
            return;
        }
        int currentStartInset = getTitleStartInset();
        int currentEndInset = getTitleEndInset();
        // The width is clamped at zero, so insets wider than the toolbar cannot produce a negative
        // exact width.
        int titleWidth = Math.max(0, getMeasuredWidth() - currentStartInset - currentEndInset);
        titleView.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        title = newTitle;
        if (titleView != null) {
            titleView.setText(newTitle);
            // Empty or null text hides the title view. The text also becomes the toolbar's content
            // description.
            titleView.setVisibility(TextUtils.isEmpty(newTitle) ? GONE : VISIBLE);
            setContentDescription(newTitle);
        }
        // The built-in title stays empty; the custom title view shows the text
        super.setTitle(null);
    }

    public void setTitleClickListener(OnClickListener listener) {
        if (titleView == null) {
            return;
        }
        titleView.setOnClickListener(listener);
        // A null listener also turns off clickability and focus, which leaves the title
        // non-interactive.
        titleView.setClickable(listener != null);
        titleView.setFocusable(listener != null);
    }

    public void setTitleSideInset(int sideInset) {
        // A negative inset is raised to 0. requestLayout reruns onMeasure and onLayout with the
        // new value.
        titleSideInset = Math.max(0, sideInset);
        requestLayout();
    }

    public final void initView(Context context) {
        titleSideInset = dpToPx(64f);
        startInset = dpToPx(52f);
        endInset = dpToPx(16f);
        // The superclass content insets and title margins are zeroed so that they add no offset of
        // their own.
        setContentInsetStartWithNavigation(0);
        setContentInsetsRelative(0, 0);
        setTitleMargin(0, 0, 0, 0);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.dawn_ink));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setVisibility(GONE);
        titleView.setClickable(false);
        titleView.setFocusable(false);

        // The margins match the side inset, but onMeasure and onLayout size and place the view
        // from the inset fields directly.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        params.leftMargin = titleSideInset;
        params.rightMargin = titleSideInset;
        addView(titleView, params);
        // setTitle may have run before titleView existed, for example from the superclass
        // constructor, so the stored text is applied to the new view here.
        if (title != null) {
            setTitle(title);
        }
        super.setTitle(null);
    }

    /**
     * Negative values are raised to 0. The title then becomes start-aligned and vertically
     * centered instead of fully centered.
     */
    public void setTitleInsets(int start, int end) {
        hasCustomInsets = true;
        startInset = Math.max(0, start);
        endInset = Math.max(0, end);
        if (titleView != null) {
            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        requestLayout();
    }
}
