/*
 * Lays out the visible children in a centred grid of at most four equal-width columns, each at
 * least minWidth wide, with GONE children skipped. onMeasure works out the column count, column
 * width and per-row heights and keeps them in fields that onLayout reads, so layout relies on a
 * measure pass having run first. Rows are balanced so the last row is not much shorter than the
 * others, and a short row is centred and mirrored for right-to-left layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bravavia.zanzan.R;

import java.util.Arrays;

public final class ObjectChoiceLayout extends ViewGroup {

    public final int minWidth;
    /**
     * When true, a second measure pass forces every child to the full height of its row.
     */
    public final boolean remeasure;
    public int gap;
    public int columns = 1;
    public int columnWidth;
    /**
     * Tallest child per row, resized only when the row count changes.
     */
    public int[] rowHeights = new int[0];

    public ObjectChoiceLayout(Context context) {
        this(context, context.getResources().getDimensionPixelSize(R.dimen.zz_object_choice_min_width));
    }

    public ObjectChoiceLayout(Context context, int minWidth) {
        this(context, minWidth, false);
    }

    public ObjectChoiceLayout(Context context, int minWidth, boolean remeasure) {
        super(context);
        this.minWidth = minWidth;
        this.remeasure = remeasure;
        setClipToPadding(false);
    }

    @Override public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = 0;
        for (int index = 0; index < getChildCount(); index++)
            if (getChildAt(index).getVisibility() != GONE) count++;
        gap = getResources().getDimensionPixelSize(R.dimen.zz_object_choice_gap);
        // The preferred width counts one minWidth per column up to four, without gaps, and
        // resolveSize then limits it by the parent's spec.
        int desiredColumns = Math.max(1, Math.min(4, count));
        int desired = View.resolveSize(
            getPaddingLeft() + getPaddingRight() + desiredColumns * minWidth, widthMeasureSpec);
        int available = Math.max(0, desired - getPaddingLeft() - getPaddingRight());
        // Columns that fit, then rebalanced: with 5 children, minWidth 100, gap 10 and 460
        // available, (460+10)/110 = 4 columns, rows = 2, and columns becomes (5+1)/2 = 3, giving
        // rows of 3 and 2 and a column width of (460-20)/3 = 146.
        int fitColumns = Math.max(1, Math.min(4, (available + gap) / (minWidth + gap)));
        int rows = count == 0 ? 0 : (count + fitColumns - 1) / fitColumns;
        columns = rows == 0 ? 1 : (count + rows - 1) / rows;
        columnWidth = Math.max(0, (available - gap * (columns - 1)) / columns);
        if (rowHeights.length != rows) rowHeights = new int[rows];
        Arrays.fill(rowHeights, 0);

        int child = 0;
        int childState = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view.getVisibility() == GONE) continue;
            // Width is fixed to the column and height is left free, so each row's height is set by
            // its tallest child.
            view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeights[child / columns] = Math.max(rowHeights[child / columns], view.getMeasuredHeight());
            // Too-small flags from the children are merged and passed on through
            // resolveSizeAndState, with the height bits shifted into the height slot.
            childState = View.combineMeasuredStates(childState, view.getMeasuredState());
            child++;
        }
        int height = getPaddingTop() + getPaddingBottom() + Math.max(0, rows - 1) * gap;
        for (int row : rowHeights) height += row;
        if (remeasure) {
            child = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View view = getChildAt(index);
                if (view.getVisibility() == GONE) continue;
                view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeights[child / columns], MeasureSpec.EXACTLY));
                child++;
            }
        }
        setMeasuredDimension(
            View.resolveSizeAndState(desired, widthMeasureSpec, childState),
            View.resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop(), child = 0, count = 0;
        for (int index = 0; index < getChildCount(); index++)
            if (getChildAt(index).getVisibility() != GONE) count++;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            if (view.getVisibility() == GONE) continue;
            int row = child / columns, column = child % columns;
            // The last row may be short: with 5 children in 3 columns, row 1 holds 2, its width is
            // 2*146+10 = 302, and it is offset by half the leftover content width.
            int rowCount = Math.min(columns, count - row * columns);
            int rowWidth = columnWidth * rowCount + gap * Math.max(0, rowCount - 1);
            int x = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2
                + column * (columnWidth + gap);
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                x = getWidth() - getPaddingRight() - (x - getPaddingLeft()) - columnWidth;
            view.layout(x, y, x + columnWidth, y + view.getMeasuredHeight());
            child++;
            // y moves down only after a row is complete, by that row's height plus the gap.
            if (child % columns == 0) y += rowHeights[row] + gap;
        }
    }
}
