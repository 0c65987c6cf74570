/*
 * Sizes every child to one fifth of its own width and to its full height, then centres the first
 * five children horizontally at fixed fractions of the width. Children past the fifth are measured
 * but never laid out.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Lays out up to five children, each centred at a fixed fraction of the width. */
public final class ZzDailyFootprints extends FrameLayout {
    public static final float[] POSITION_RATIOS = {0.174f, 0.347f, 0.522f, 0.694f, 0.866f};

    public ZzDailyFootprints(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        // The min keeps the index inside POSITION_RATIOS, so a sixth child is skipped.
        final int count = Math.min(POSITION_RATIOS.length, getChildCount());
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // With a width of 1000 each child is 200 wide; the first centres at 174 and spans 74
            // to 274, and the last centres at 866 and spans 766 to 966.
            final int centerX = Math.round(getWidth() * POSITION_RATIOS[i]);
            final int childLeft = centerX - child.getMeasuredWidth() / 2;
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), getHeight());
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Integer division, so a width of 1003 still gives children 200 wide.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(width / 5, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }
}
