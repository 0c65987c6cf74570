/*
 * A text view whose top compound drawable is made square during measurement, sized to the
 * available width but no larger than the zz_learning_parcel dimension. onMeasure sets the new
 * bounds before calling super, so the measured height accounts for the drawable's new size.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

/** 限制上方 Drawable 尺寸的词条按钮 (按控件宽度缩放, 不超过 zz_learning_parcel)。*/
public final class SizedDrawableTextView extends AppCompatTextView {
    public SizedDrawableTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(context.getColor(R.color.zz_game_ink));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable top = getCompoundDrawables()[1];
        // An UNSPECIFIED width gives no usable size, so the drawable keeps its current bounds.
        if (top != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // For example, a width of 200 with 16 px padding on each side leaves 168; max keeps
            // this at least 1 when the padding is wider than the view.
            int maxWidth = Math.max(1,
                    MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            int width = Math.min(maxWidth, getResources()
                    .getDimensionPixelSize(R.dimen.zz_learning_parcel));
            // Bounds are reset only when the width changes, so a repeat measure pass does not set
            // the drawables again.
            if (top.getBounds().width() != width) {
                top.setBounds(0, 0, width, width);
                // Only the top slot is passed, so any left, right or bottom compound drawable is
                // cleared.
                setCompoundDrawables(null, top, null, null);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
