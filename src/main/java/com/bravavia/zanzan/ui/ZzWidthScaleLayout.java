/*
 * Lays out its first child at a fixed design width of 375 dp, then scales it uniformly so that
 * this width fills the view's actual width. onMeasure works out the scale, measures the child at
 * the design width and reports a height of the top inset plus the scaled child height. onLayout
 * places the child below the inset and applies the scale. Only the first child is measured or laid
 * out.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * 宽度等比缩放布局。
 * 子 View 按设计宽度 375dp 测量与布局，再按当前宽度与设计宽度之比整体缩放；
 * 高度随缩放比例变化，顶部可留出 inset。
 */
public final class ZzWidthScaleLayout extends ViewGroup {

    public static final float DESIGN_WIDTH = 375f;
    public int topInset;
    /**
     * Actual width divided by designWidthPx, recomputed on each measure pass.
     */
    public float scale = 1f;
    /**
     * 375 dp in pixels; at density 3 this is 1125.
     */
    public int designWidthPx;

    public ZzWidthScaleLayout(Context context) {
        this(context, null);
    }

    public ZzWidthScaleLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZzWidthScaleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clipping is off because, once scaled, the child's drawn size differs from its laid-out
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        designWidthPx = Math.round(DESIGN_WIDTH * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int resolvedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // With no width to fill, the design width is used, so the scale becomes 1.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED || resolvedWidth == 0) {
            resolvedWidth = designWidthPx;
        }
        // A 1080 px width at density 3 gives 1080 / 1125 = 0.96.
        scale = resolvedWidth / (float) designWidthPx;

        int contentHeight = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            int resolvedChildWidthSpec = View.MeasureSpec.makeMeasureSpec(designWidthPx, View.MeasureSpec.EXACTLY);
            // Only a positive fixed height is enforced; match_parent and wrap_content are negative
            // constants, so with either one the child picks its own height.
            int childHeightSpec = child.getLayoutParams().height > 0
                    ? View.MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            child.measure(resolvedChildWidthSpec, childHeightSpec);
            contentHeight = child.getMeasuredHeight();
        }
        // Rounding up avoids cutting off a partial pixel: a 2000 px child at scale 0.96 needs 1920
        // px plus the inset.
        int resolvedHeight = topInset + (int) Math.ceil(contentHeight * scale);
        setMeasuredDimension(View.resolveSize(resolvedWidth, widthMeasureSpec),
                View.resolveSize(resolvedHeight, heightMeasureSpec));
    }

    /**
     * 设置顶部留白（如系统栏高度），子 View 从该位置开始布局；负值按 0 处理。
     */
    public void setTopInset(int topInset) {
        // A negative inset is clamped to 0, and an unchanged value skips the relayout.
        int resolvedTopInset = Math.max(0, topInset);
        if (this.topInset == resolvedTopInset) {
            return;
        }
        this.topInset = resolvedTopInset;
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        child.layout(0, topInset, designWidthPx, topInset + child.getMeasuredHeight());
        // A pivot at the child's top-left keeps it anchored at (0, topInset) while it scales.
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
