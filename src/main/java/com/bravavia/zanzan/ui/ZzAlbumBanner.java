package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bravavia.zanzan.R;

/** Draws its image through DrawableFitter, offset by the world header height. */
public final class ZzAlbumBanner extends AppCompatImageView {
    public ZzAlbumBanner(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override public void onDraw(Canvas canvas) {
        View header = getRootView().findViewById(R.id.zz_world_header);
        // Use the measured header height, falling back to the toolbar dimension.
        int topInset;
        // The header height is 0 before its first layout, so the toolbar dimension stands in.
        if (header != null && header.getHeight() > 0) {
            topInset = header.getHeight();
        } else {
            topInset = getResources().getDimensionPixelSize(R.dimen.zz_album_toolbar_height);
        }
        // Passes the view height plus the inset and the inset itself, e.g. 200 + 56 = 256 with an
        // offset of 56.
        DrawableFitter.drawFitted(canvas, getDrawable(), getWidth(), getHeight() + topInset, topInset);
    }
}
