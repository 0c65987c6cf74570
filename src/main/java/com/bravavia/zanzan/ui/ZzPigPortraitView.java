package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pig portrait image view. When the layout gives no src, it starts with a MoodDrawable instead of
 * staying empty.
 */
public final class ZzPigPortraitView extends AppCompatImageView {
    public ZzPigPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fall back to the default pig drawable when no src was set.
        if (getDrawable() == null) {
            setImageDrawable(new MoodDrawable(context, false));
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }
}
