/*
 * Lays out three TextViews found by id: the continue, chapters and extra actions. onMeasure takes
 * each visible action's natural single-line width and decides whether all three fit side by side
 * with gaps. It stores the gap, widths, heights and the stacked flag in fields, and onLayout reads
 * those fields, so layout depends on a preceding measure pass. In a row, chapters sit at the left
 * and extra at the right, continue fills the space between them, and the whole group is centred.
 * When stacked, continue spans the full width on top and the other actions share the row beneath
 * it in equal columns.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Lays out the continue, chapters and extra actions in one row, or stacks the continue action
 * above the other two when the row does not fit.
 */
public final class ZzForestMapDock extends LinearLayout {

    /**
     * These fields are written in onMeasure and read in onLayout; a width of 0 marks a secondary
     * action that is absent.
     */
    public int gap;
    public int chaptersWidth;
    public int extraWidth;
    public int primaryHeight;
    public int secondaryHeight;
    public boolean stacked;

    public ZzForestMapDock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final TextView getContinueView() { return findViewById(R.id.mi_map_continue); }

    public final TextView getChaptersView() { return findViewById(R.id.mi_map_chapters); }

    public final TextView getExtraView() { return findViewById(R.id.mi_map_extra); }

    public final void measureToWidth(View view, int width) {
        if (view.getVisibility() == GONE) return;
        // Exact width with unbounded height lets the text wrap to as many lines as it needs at
        // that width.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    public final int measureTextWidth(TextView view) {
        if (view.getVisibility() == GONE) return 0;
        // Natural single-line width plus padding, at least the minimum widths; a visible view with
        // no text, no padding and no minimum also returns 0 and is treated as absent.
        int textWidth = (int) Math.ceil(view.getPaint().measureText(view.getText().toString()));
        return Math.max(Math.max(view.getMinWidth(), view.getMinimumWidth()),
                textWidth + view.getPaddingLeft() + view.getPaddingRight());
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        Resources resources = getResources();
        gap = resources.getDimensionPixelSize(R.dimen.zz_mi_map_chrome_gap);
        chaptersWidth = measureTextWidth(getChaptersView());
        extraWidth = measureTextWidth(getExtraView());
        // One gap for each secondary action that is present.
        int dockGap = (chaptersWidth > 0 ? gap : 0) + (extraWidth > 0 ? gap : 0);
        int preferredWidth = measureTextWidth(getContinueView()) + chaptersWidth
                + extraWidth + dockGap;
        stacked = preferredWidth > available;
        if (stacked) {
            int secondaryCount = (chaptersWidth > 0 ? 1 : 0) + (extraWidth > 0 ? 1 : 0);
            // Secondary actions split the row equally: an available width of 300 with gap 8 and
            // both present gives (300 − 8) / 2 = 146 each.
            int columnWidth = secondaryCount == 0 ? 0
                    : (available - (secondaryCount - 1) * gap) / secondaryCount;
            if (chaptersWidth > 0) chaptersWidth = columnWidth;
            if (extraWidth > 0) extraWidth = columnWidth;
            measureToWidth(getContinueView(), available);
        } else {
            // In a row, continue gets whatever width is left after the secondaries and gaps,
            // capped at the primary maximum dimension.
            int maxContinueWidth = Math.min(available - chaptersWidth - extraWidth - dockGap,
                    resources.getDimensionPixelSize(R.dimen.zz_mi_map_primary_max));
            measureToWidth(getContinueView(), maxContinueWidth);
        }
        measureToWidth(getChaptersView(), chaptersWidth);
        measureToWidth(getExtraView(), extraWidth);
        primaryHeight = getContinueView().getMeasuredHeight();
        // Only secondaries that are present count toward the second row's height.
        secondaryHeight = Math.max(chaptersWidth > 0 ? getChaptersView().getMeasuredHeight() : 0,
                extraWidth > 0 ? getExtraView().getMeasuredHeight() : 0);
        // Stacked height is the primary height plus a gap and the second row, or just the primary
        // height if there is no second row.
        int contentHeight = stacked ? primaryHeight + (secondaryHeight > 0
                ? gap + secondaryHeight : 0) : Math.max(primaryHeight, secondaryHeight);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentLeft = getPaddingLeft();
        int contentRight = getWidth() - getPaddingRight();
        int currentTop = getPaddingTop();
        if (stacked) {
            getContinueView().layout(contentLeft, currentTop, contentRight,
                    currentTop + primaryHeight);
            currentTop += primaryHeight + gap;
            if (chaptersWidth > 0) {
                getChaptersView().layout(contentLeft, currentTop, contentLeft + chaptersWidth,
                        currentTop + secondaryHeight);
            }
            if (extraWidth > 0) {
                // Extra is aligned to the right edge and chapters to the left; with only one
                // secondary its column equals the available width.
                getExtraView().layout(contentRight - extraWidth, currentTop, contentRight,
                        currentTop + secondaryHeight);
            }
            return;
        }
        int totalLayoutWidth = chaptersWidth + extraWidth + getContinueView().getMeasuredWidth()
                + (chaptersWidth > 0 ? gap : 0) + (extraWidth > 0 ? gap : 0);
        // Centres the group: a content width of 400 with a total of 300 starts it at contentLeft +
        // 50.
        int start = contentLeft + ((contentRight - contentLeft) - totalLayoutWidth) / 2;
        int end = start + totalLayoutWidth;
        int rowHeight = Math.max(primaryHeight, secondaryHeight);
        if (chaptersWidth > 0) {
            getChaptersView().layout(start, currentTop, start + chaptersWidth,
                    currentTop + rowHeight);
            start += chaptersWidth + gap;
        }
        if (extraWidth > 0) {
            // Extra is placed backwards from the end, so continue spans exactly what lies between
            // the two; every row child is stretched to the row height.
            getExtraView().layout(end - extraWidth, currentTop, end, currentTop + rowHeight);
            end -= extraWidth + gap;
        }
        getContinueView().layout(start, currentTop, end, currentTop + rowHeight);
    }
}
