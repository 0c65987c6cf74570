/*
 * Caps the width this LinearLayout measures at the zz_pp_form_max dimension, leaving narrower
 * widths as given.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bravavia.zanzan.R;

public final class ZzParentFormLayout extends LinearLayout {

    public ZzParentFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.zz_pp_form_max);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED carries no real bound, so it passes through; with a 600 px max and a 1080 px
        // spec, children are measured at exactly 600 px, while specs at or below 600 keep their
        // mode.
        if (mode != MeasureSpec.UNSPECIFIED && size > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
