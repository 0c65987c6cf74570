/*
 * Lays out the map header's back control, heading and info control. onMeasure measures back and
 * info first and offers the heading the width left between them. If the wider of the title and
 * summary texts, plus the heading's padding, does not fit in that width, the header stacks: the
 * heading moves below the controls and spans the full width. headerHeight and stacked carry the
 * result from measure to layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Lays out the map's back, heading and info controls in one row, or moves the heading below
 * them when its text does not fit.
 */
public final class ZzForestMapHeader extends LinearLayout {

    public int headerHeight;
    public boolean stacked;

    public ZzForestMapHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final View getBackView() { return findViewById(R.id.mi_map_back); }

    public final View getHeadingView() { return findViewById(R.id.mi_map_heading); }

    public final View getInfoView() { return findViewById(R.id.mi_map_info); }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        View back = getBackView();
        View info = getInfoView();
        int backMax = contentWidth;
        // Wrap or match widths (negative values) are measured at most at the content width, and
        // fixed widths are measured exactly. Heights are taken from the layout params as exact
        // sizes, so these views expect fixed pixel heights.
        for (View utility : new View[] { back, info }) {
            int layoutWidth = utility.getLayoutParams().width;
            utility.measure(MeasureSpec.makeMeasureSpec(layoutWidth < 0 ? backMax : layoutWidth,
                            layoutWidth < 0 ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(utility.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
        int headingMax = contentWidth - getBackView().getMeasuredWidth()
                - getInfoView().getMeasuredWidth();
        headingMax = Math.max(0, headingMax);
        float widestTextWidth = 0f;
        // The title and summary are looked up inside the header, and each is measured as one line;
        // the wider of the two decides whether the header stacks.
        for (int id : new int[] { R.id.mi_map_title, R.id.mi_map_summary }) {
            TextView text = findViewById(id);
            widestTextWidth = Math.max(widestTextWidth,
                    text.getPaint().measureText(text.getText().toString()));
        }
        int headingHorizontalPadding = getHeadingView().getPaddingLeft()
                + getHeadingView().getPaddingRight();
        // Example: a content width of 360 with 48-wide back and info controls leaves 264; a
        // 250-wide text plus 24 of padding needs 274, so the header stacks.
        stacked = widestTextWidth + headingHorizontalPadding > headingMax;
        getHeadingView().measure(MeasureSpec.makeMeasureSpec(stacked ? contentWidth : headingMax,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = Math.max(getBackView().getMeasuredHeight(), getInfoView().getMeasuredHeight());
        // Stacked height adds the heading below the utility row; otherwise everything shares one
        // row as tall as its tallest child.
        int dockHeight = stacked ? headerHeight + getHeadingView().getMeasuredHeight()
                : Math.max(headerHeight, getHeadingView().getMeasuredHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(dockHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentLeft = getPaddingLeft();
        int contentRight = getWidth() - getPaddingRight();
        int contentTop = getPaddingTop();
        // When not stacked, the first row uses the full content height so the controls and heading
        // are all centred vertically within it.
        int firstRowHeight = stacked ? headerHeight
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int utilityTop = contentTop + (firstRowHeight - getBackView().getMeasuredHeight()) / 2;
        int infoTop = contentTop + (firstRowHeight - getInfoView().getMeasuredHeight()) / 2;
        getBackView().layout(contentLeft, utilityTop,
                contentLeft + getBackView().getMeasuredWidth(),
                utilityTop + getBackView().getMeasuredHeight());
        getInfoView().layout(contentRight - getInfoView().getMeasuredWidth(), infoTop,
                contentRight, infoTop + getInfoView().getMeasuredHeight());
        if (stacked) {
            getHeadingView().layout(contentLeft, contentTop + headerHeight, contentRight,
                    contentTop + headerHeight + getHeadingView().getMeasuredHeight());
        } else {
            int headingTop = contentTop + (firstRowHeight - getHeadingView().getMeasuredHeight()) / 2;
            // In a row, the heading fills the gap between the back and info controls.
            getHeadingView().layout(contentLeft + getBackView().getMeasuredWidth(), headingTop,
                    contentRight - getInfoView().getMeasuredWidth(),
                    headingTop + getHeadingView().getMeasuredHeight());
        }
    }
}
