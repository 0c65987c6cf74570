/*
 * Lays out an art view and a title either stacked, with the art centred above the title, or side
 * by side, with the art on the left and the title vertically centred on the right. A gap surrounds
 * and separates them. accepts() stores a height limit that can enlarge the art and forces a
 * relayout. onMeasure picks the mode and sizes and leaves stacked and gap in fields, which
 * onLayout reads, so measure must run before layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ReadingSheetLayout extends ViewGroup implements IndexCheck {
    public final View artView;
    public final TextView titleView;
    public int gap;
    public boolean stacked;
    public int maxHeight = Integer.MAX_VALUE;

    public ReadingSheetLayout(Context context, View artView, TextView titleView) {
        super(context);
        this.artView = artView; this.titleView = titleView;
        setTag("bk-reading-sheet");
        setBackground(new ButtonBackground(titleView, false));
        titleView.setBackgroundColor(Color.TRANSPARENT);
        addView(artView); addView(titleView);
    }

    /**
     * Non-positive heights mean no limit; returns false without relayout when the limit is
     * unchanged, otherwise stores it, forces layout up the tree and returns true.
     */
    @Override public boolean accepts(int height) {
        height = height > 0 ? height : Integer.MAX_VALUE;
        if (height == maxHeight) return false;
        maxHeight = height;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        gap = getResources().getDimensionPixelSize(R.dimen.zz_book_reading_gap);
        float dp = getResources().getDisplayMetrics().density;
        // Uses the larger art only when width is at least 600dp and the height limit is at least
        // 320dp; an unset limit counts as MAX_VALUE and passes.
        boolean roomy = width >= 600 * dp && maxHeight >= 320 * dp;
        int art = getResources().getDimensionPixelSize(roomy ? R.dimen.zz_forest_book_art_roomy : R.dimen.zz_book_reading_art);
        // Stacks when the width is under 500dp or the font scale exceeds 1.4.
        stacked = width < 500 * dp || getResources().getConfiguration().fontScale > 1.4f;
        // Side by side, the art gets at most 42% of the width left after three gaps: width 1000
        // with gap 20 gives round(940*0.42) = 395, then capped at the art size.
        int artWidth = Math.min(art, stacked ? width - gap * 2 : Math.round((width - gap * 3) * 0.42f));
        artView.measure(MeasureSpec.makeMeasureSpec(artWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(art, MeasureSpec.EXACTLY));
        int titleWidth = stacked ? width - gap * 2 : width - artWidth - gap * 3;
        titleView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, titleWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Stacked height is art plus title plus three gaps; side by side it is the taller child
        // plus two gaps, then reconciled with the parent's spec.
        setMeasuredDimension(width, resolveSize(stacked ? art + titleView.getMeasuredHeight() + gap * 3 : Math.max(art, titleView.getMeasuredHeight()) + gap * 2, heightSpec));
    }

    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        int artWidth = artView.getMeasuredWidth(), artHeight = artView.getMeasuredHeight();
        if (stacked) {
            int artLeft = (getWidth() - artWidth) / 2;
            artView.layout(artLeft, gap, artLeft + artWidth, gap + artHeight);
            titleView.layout(gap, gap * 2 + artHeight, getWidth() - gap, gap * 2 + artHeight + titleView.getMeasuredHeight());
        } else {
            artView.layout(gap, gap, gap + artWidth, gap + artHeight);
            // Centres the title in the height that remains between the top and bottom gaps.
            int titleTop = gap + (getHeight() - gap * 2 - titleView.getMeasuredHeight()) / 2;
            titleView.layout(gap * 2 + artWidth, titleTop, getWidth() - gap, titleTop + titleView.getMeasuredHeight());
        }
    }
}
