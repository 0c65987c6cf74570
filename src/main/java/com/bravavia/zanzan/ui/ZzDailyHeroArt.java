/*
 * Image view that crops its picture to fill and derives its height from its width.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class ZzDailyHeroArt extends AppCompatImageView {
    public ZzDailyHeroArt(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Height follows a 992:382 ratio, capped at 45% of the screen and at least 205dp. */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int minHeight = Math.round(205 * getResources().getDisplayMetrics().density);
        final int idealHeight = Math.round(width * 382f / 992f);
        final int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.45f);
        setScaleType(ScaleType.CENTER_CROP);
        // With width 1080, density 3 and a 2400 px screen: min 615, ideal 416, cap 1080, so the
        // height is 615; the floor is applied last, so it wins over the cap.
        setMeasuredDimension(width, Math.max(minHeight, Math.min(idealHeight, maxHeight)));
    }
}
