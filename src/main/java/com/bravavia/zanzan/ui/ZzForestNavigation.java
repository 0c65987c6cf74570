/*
 * A bar of back, hear and tools buttons plus a title that switches to a two-row arrangement when
 * its width is below a dimension threshold. onMeasure and onLayout both test isNarrow on the
 * width, so they agree on the mode. Measure gives each button the touch size and the title a
 * full-width title row, and layout puts the buttons on the top row and the title below. Wider bars
 * fall through to the normal LinearLayout behaviour. The static helpers compute the same heights
 * for callers outside the view.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

public final class ZzForestNavigation extends LinearLayout {
    public ZzForestNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isNarrow(Context context, int width) {
        return width < context.getResources().getDimensionPixelSize(R.dimen.zz_navigation_stack_width);
    }

    public static int touchSize(Context context) {
        return context.getResources()
                .getDimensionPixelSize(R.dimen.zz_navigation_touch);
    }

    public static int titleRowHeight(Context context) {
        // Font scales above 1.4, such as 1.5, pick the larger title row; a scale of exactly 1.4
        // still uses the normal one.
        boolean large = context.getResources().getConfiguration().fontScale > 1.4f;
        return context.getResources().getDimensionPixelSize(large
                ? R.dimen.zz_navigation_title_row_large : R.dimen.zz_navigation_title_row);
    }

    public static int resolveStackedHeight(Context context, int width, int measuredHeight) {
        // Stacked height is one touch row plus one title row; on wide bars the given measured
        // height is returned unchanged.
        return isNarrow(context, width) ? touchSize(context) + titleRowHeight(context) : measuredHeight;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!isNarrow(getContext(), getWidth())) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Narrow widths: buttons on the top row, title on its own row below
        View back = findViewById(R.id.forest_game_back);
        View hear = findViewById(R.id.forest_game_hear);
        View tools = findViewById(R.id.forest_game_tools);
        View title = findViewById(R.id.forest_game_title);
        back.layout(0, 0, back.getMeasuredWidth(), back.getMeasuredHeight());
        int width = getWidth();
        // Tools sits flush right and hear directly to its left: with width 400 and both 48 wide,
        // tools spans 352–400 and hear 304–352.
        tools.layout(width - tools.getMeasuredWidth(), 0,
                width, tools.getMeasuredHeight());
        int hearRight = width - tools.getMeasuredWidth();
        hear.layout(hearRight - hear.getMeasuredWidth(), 0,
                hearRight, hear.getMeasuredHeight());
        int size = touchSize(getContext());
        // The title starts at the touch size, just under the button row, whose height equals that
        // size in measure.
        title.layout(0, size, getWidth(), size + title.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (!isNarrow(getContext(), width)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Passing 0 is harmless here, because a narrow width always returns the stacked sum.
        int height = resolveStackedHeight(getContext(), width, 0);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            boolean title = child.getId() == R.id.forest_game_title;
            // Buttons use their layout-param width as an exact size, so that width is expected to
            // be a fixed pixel value.
            int childWidth = title ? width : child.getLayoutParams().width;
            int childHeight = title
                    ? titleRowHeight(getContext()) : touchSize(getContext());
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

}
