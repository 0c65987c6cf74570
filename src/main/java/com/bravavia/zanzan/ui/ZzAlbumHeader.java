/*
 * Paints the scene art clipped to the header bounds, dimmed through a color matrix in dark theme.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bravavia.zanzan.R;

/** Paints the scene art clipped to the header bounds, darkened in dark theme. */
public final class ZzAlbumHeader extends FrameLayout {
    public final Drawable sceneArt;

    public ZzAlbumHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mutate() gives this view its own drawable state, so the color filter does not change
        // other users of the same resource.
        sceneArt = context.getDrawable(R.drawable.zz_album_scene_art).mutate();
        setWillNotDraw(false);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean dark = ThemeHelper.isDarkNow(getContext());
        // The matrix scales red by 0.78, green by 0.72 and blue by 0.64 and keeps alpha; a null
        // filter restores the original colors in light theme.
        sceneArt.setColorFilter(dark ? new ColorMatrixColorFilter(new float[]{0.78f, 0, 0, 0, 0, 0,
                0.72f, 0, 0, 0, 0, 0, 0.64f, 0, 0, 0, 0, 0, 1, 0}) : null);
        int totalHeight = ZzAlbumScene.computeSceneHeight(getWidth(), getResources().getDisplayMetrics().density);
        int restore = canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // The art is fitted to the header height plus the scene height, and the clip keeps only
        // the part within the header.
        DrawableFitter.drawFitted(canvas, sceneArt, getWidth(), getHeight() + totalHeight, 0);
        canvas.restoreToCount(restore);
    }
}
