/*
 * Always hides the overview child and gives the world list the full size of this layout;
 * isExpanded always reports false.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bravavia.zanzan.R;

/** Hides the overview and gives the world list the full size of this layout. */
public final class ZzAlbumColumns extends FrameLayout {
    public ZzAlbumColumns(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isExpanded() {
        return false;
    }

    /**
     * The spec size is used whatever its mode, so an AT_MOST 800 spec still measures 800.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View overview = findViewById(R.id.zz_album_overview);
        View list = findViewById(R.id.zz_world_list);
        overview.setVisibility(View.GONE);
        list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the list is laid out, at the origin and filling the bounds; the hidden overview
        // gets no layout.
        findViewById(R.id.zz_world_list).layout(0, 0, right - left, bottom - top);
    }
}
