/*
 * Lays out one row of images in which neighbours overlap by a fixed amount, and shows only the
 * leading items that fit the measured width. setData stores the items and adds one ImageView child
 * per item, either taken from a reusable cache or created by the adapter. onMeasure then picks the
 * visible items and sets visibleCount, and onLayout binds each visible item to its child and
 * positions it. The adapter must be set before setData, or no new children are created.
 */
package com.fenrivel.halovpnpro.views.coverimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.theme.StyleableAttrIds;

import cover.CoverImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class CoverView<T> extends ViewGroup {
    public List<T> items;
    public int overlap = 0;
    public int visibleCount = 0;
    public int itemSize;
    public int layoutDirection;
    public List<T> visibleItems = new ArrayList<>();
    public List<ImageView> imageViews = new ArrayList<>();

    public CoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrIds.coverViewAttrs);
        // Styled index 0 is the overlap, 2 the item size (50 px when unset) and 1 the direction;
        // an overlap not below the item size falls back to 0.
        overlap = (int) typedArray.getDimension(0, 0);
        itemSize = (int) typedArray.getDimension(2, 50);
        layoutDirection = typedArray.getInt(1, LAYOUT_DIRECTION_LTR);
        if (overlap >= itemSize) {
            overlap = 0;
        }
        typedArray.recycle();
    }

    /**
     * Reuses the cached view for a position, or appends a new one from the adapter; that append
     * lands at the asked position only because callers go in order from 0.
     */
    public final ImageView obtainImageView(int position) {
        if (position < imageViews.size()) return imageViews.get(position);
        if (adapter != null) {
            ImageView imgView = adapter.createImageView(getContext());
            imageViews.add(imgView);
            return imgView;
        }

        return null;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (visibleItems == null) return;
        if (adapter == null) return;
        for (int i = 0; i < visibleCount; i++) {
            ImageView imgView = (ImageView) getChildAt(i);
            adapter.displayImage(getContext(), imgView, visibleItems.get(i));
            int left, right, top, bottom;
            if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                // Each step is itemSize - overlap, e.g. size 50 and overlap 10 give lefts 0, 40,
                // 80 past the padding; RTL reverses the index so the first item sits rightmost.
                left = getPaddingLeft() + (itemSize - overlap) * (visibleCount - i - 1);
            } else {
                left = getPaddingLeft() + (itemSize - overlap) * (i);
            }
            right = left + itemSize;
            top = getPaddingTop();
            bottom = getPaddingTop() + itemSize;
            imgView.layout(left, top, right, bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (items == null || items.isEmpty()) {
            setMeasuredDimension(0, 0);
            return;
        }
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int minWidth = widthSize - getPaddingRight() - getPaddingLeft();
        // Number of overlapping images that fit into the available width
        int maxCount = (minWidth - overlap) / (itemSize - overlap);
        // Worked: content width 300, overlap 10 and size 50 give (300 - 10) / 40 = 7, and seven
        // items span 50 + 6 * 40 = 290 px; the list is rebuilt on every measure.
        visibleItems.clear();
        if (maxCount < items.size()) {
            for (int i = 0; i < maxCount; i++)
                visibleItems.add(items.get(i));
        } else {
            visibleItems.addAll(items);
        }

        visibleCount = visibleItems.size();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), itemSize + getPaddingTop() + getPaddingBottom());
    }

    public CoverImageAdapter adapter;

    public void setAdapter(CoverImageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * A null or empty list hides the view and leaves the existing children and items in place;
     * any other list replaces the children.
     */
    public void setData(List<T> items) {
        if (items == null || items.isEmpty()) {
            this.setVisibility(View.GONE);
            return;
        }
        this.setVisibility(View.VISIBLE);
        this.items = items;
        removeAllViews();

        for (int i = 0; i < this.items.size(); i++) {
            // With no adapter the loop stops at the first position that has no cached view,
            // leaving fewer children than items.
            ImageView imgView = obtainImageView(i);
            if (imgView == null) return;
            addView(imgView, generateDefaultLayoutParams());
        }
        requestLayout();
    }
}
