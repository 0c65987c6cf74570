/*
 * A frame whose own size follows one child, theatre_hero_content, measured with unbounded height;
 * every other visible child is then measured to exactly that size, so it fills the frame. When
 * that child is absent, it measures as a plain FrameLayout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bravavia.zanzan.R;

public final class ZzTheatreHeroFrame extends FrameLayout {
    public ZzTheatreHeroFrame(Context context) {
        super(context);
    }

    public ZzTheatreHeroFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZzTheatreHeroFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = findViewById(R.id.theatre_hero_content);
        if (content == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // An UNSPECIFIED height lets the content report its full natural height, whatever limit
        // the parent imposes.
        measureChildWithMargins(content, widthMeasureSpec, 0,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        int width = resolveSize(content.getMeasuredWidth()
                + getPaddingLeft() + getPaddingRight()
                + lp.leftMargin + lp.rightMargin, widthMeasureSpec);
        // resolveSize honours the parent's spec: EXACTLY returns the spec size and AT_MOST clamps
        // to it. Example: 600 px of content plus 20 px of padding and no margins gives 620, and
        // under AT_MOST 500 the result is 500.
        int height = resolveSize(Math.max(
                getSuggestedMinimumHeight(),
                content.getMeasuredHeight()
                        + getPaddingTop() + getPaddingBottom()
                        + lp.topMargin + lp.bottomMargin), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The other children get exact width and height specs; measureChildWithMargins subtracts
        // this frame's padding and the child's margins from them.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content || child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0);
        }
    }
}
