/*
 * Draws its layers clipped to a rectangle whose four corners can each have their own radius. Each
 * bounds change rebuilds the clip path, and each draw clips the canvas to that path, draws the
 * layers inside it, then restores the canvas.
 */
package com.tormevex.base.util;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import org.jetbrains.annotations.NotNull;

/**
 * 局部圆角
 */
final class RoundedRectLayerDrawable extends LayerDrawable {

    private final float[] radii;
    private final Path rectCornerPath;

    public RoundedRectLayerDrawable(@NotNull float[] radii, @NotNull Drawable[] layers) {
        super(layers);
        this.radii = radii;
        this.rectCornerPath = new Path();
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(this.rectCornerPath);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onBoundsChange(@NotNull Rect bounds) {
        super.onBoundsChange(bounds);
        RectF rect = new RectF(0f, 0f, bounds.width(), bounds.height());

        this.rectCornerPath.reset();
        // addRoundRect reads radii as eight values, an x,y pair per corner going clockwise from
        // top-left; bounds 10,10,110,60 give a path spanning 0,0 to 100,50.
        this.rectCornerPath.addRoundRect(rect, this.radii, Path.Direction.CW);
    }
}
