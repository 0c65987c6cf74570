/*
 * Lays out exactly four children: a first child followed by three action views. They share one
 * row, or, when they don't fit, the first child spans the full width and the actions sit
 * right-aligned on a second row. onMeasure computes childWidths, gap, the row heights and stacked,
 * and onLayout reads them, so layout depends on a prior measure. With any other child count, both
 * passes fall back to LinearLayout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ZzGameToolbar extends LinearLayout {

    /**
     * Index 0 holds the first child's width and indexes 1 to 3 hold the action widths.
     */
    public final int[] childWidths = new int[4];
    public int gap;
    public int firstRowHeight;
    public int secondRowHeight;
    public boolean stacked;

    public ZzGameToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBaselineAligned(false);
    }

    public final int measureChildWidth(View child) {
        // Negative layout widths such as match_parent or wrap_content count as 0. TextViews also
        // need their full text width plus compound padding and 2px.
        int width = Math.max(0, child.getLayoutParams().width);
        if (!(child instanceof TextView)) return width;
        TextView text = (TextView) child;
        int textWidth = (int) Math.ceil(text.getPaint()
                .measureText(text.getText().toString()));
        return Math.max(width, textWidth + text.getCompoundPaddingLeft()
                + text.getCompoundPaddingRight() + 2);
    }

    // Mirrors the horizontal position for right-to-left layouts.
    public final void layoutChild(View child, int x, int y, int width, int height) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // Example: in a 300px-wide view, a 50px child at x 10 moves to x 240.
            x = getWidth() - x - width;
        }
        child.layout(x, y, x + width, y + height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() != 4) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int childTop = getPaddingTop();
        // In a single row, both groups center on the taller height. When stacked, the first row
        // uses only its own height.
        int rowHeight = stacked ? firstRowHeight
                : Math.max(firstRowHeight, secondRowHeight);
        View save = getChildAt(0);
        layoutChild(save, getPaddingLeft(),
                childTop + (rowHeight - firstRowHeight) / 2, childWidths[0], firstRowHeight);
        int actionWidth = childWidths[1] + childWidths[2] + childWidths[3] + gap * 2;
        // When stacked, the actions go right-aligned on a second row.
        int actionX = stacked
                ? getWidth() - getPaddingRight() - actionWidth
                : getPaddingLeft() + childWidths[0];
        // When stacked, the action row starts one gap below the first row.
        int actionY = childTop + (stacked ? firstRowHeight + gap : 0);
        for (int i = 1; i < 4; i++) {
            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();
            // Centers each action vertically within its row.
            int rowY = actionY + ((stacked ? secondRowHeight : rowHeight)
                    - childHeight) / 2;
            layoutChild(child, actionX, rowY, childWidths[i], childHeight);
            actionX += childWidths[i] + gap;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 4) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0,
                availableWidth - getPaddingLeft() - getPaddingRight());
        gap = getResources().getDimensionPixelSize(R.dimen.zz_play_gap);
        int actionWidth = gap * 2;
        for (int i = 1; i < 4; i++) {
            childWidths[i] = measureChildWidth(getChildAt(i));
            actionWidth += childWidths[i];
        }
        int saveWidth = measureChildWidth(getChildAt(0));
        // Stacks when the first child's natural width plus the actions overflow. The first child
        // then takes the whole content width; otherwise it gets only what the actions leave.
        stacked = saveWidth + actionWidth > contentWidth;
        childWidths[0] = stacked ? contentWidth
                : Math.max(0, contentWidth - actionWidth);
        if (actionWidth > contentWidth) {
            // Shrink the actions proportionally so they fit the content width.
            int lettersWidth = Math.max(1, actionWidth - gap * 2);
            // Example: content 200 and gap 10, with actions 60, 80 and 100 giving 260. The scale
            // is 180/240 = 0.75, giving 45, 60 and 75, which fill 200 with the gaps.
            float scale = (contentWidth - gap * 2f) / lettersWidth;
            for (int i = 1; i < 4; i++) {
                // Truncation can leave a few pixels unused, and the floor of 1 keeps every width
                // positive.
                childWidths[i] = Math.max(1, (int) (childWidths[i] * scale));
            }
        }
        firstRowHeight = secondRowHeight = 0;
        for (int i = 0; i < 4; i++) {
            View child = getChildAt(i);
            int requestedHeight = child.getLayoutParams().height;
            if (i > 0 && child instanceof TextView) {
                int boundsHeight = requestedHeight > 0 ? requestedHeight
                        : getResources().getDimensionPixelSize(R.dimen.zz_play_action);
                // The action art bounds are set from the final width before the child measures.
                LetteredActionArt.setArtBounds((TextView) child, childWidths[i], boundsHeight);
            }
            int childWidthSpec = MeasureSpec.makeMeasureSpec(
                    childWidths[i], MeasureSpec.EXACTLY);
            // A positive requested height is enforced exactly; otherwise the child chooses its own
            // height.
            int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, requestedHeight),
                    requestedHeight > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            if (i == 0) firstRowHeight = child.getMeasuredHeight();
            else secondRowHeight = Math.max(secondRowHeight,
                    child.getMeasuredHeight());
        }
        int contentHeight = stacked
                ? firstRowHeight + gap + secondRowHeight
                : Math.max(firstRowHeight, secondRowHeight);
        int height = contentHeight + getPaddingTop() + getPaddingBottom();
        // Always takes the full offered width, and the height is resolved against the parent's
        // constraint.
        setMeasuredDimension(availableWidth, resolveSize(height, heightMeasureSpec));
    }
}
