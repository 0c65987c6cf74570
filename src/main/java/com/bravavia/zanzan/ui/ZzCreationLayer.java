package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The creation board's piece layer, inflated from zz_creation_scene. CreationStudioView measures
 * and places every child itself, so this layer never moves them.
 */
public final class ZzCreationLayer extends ViewGroup {
    public ZzCreationLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
