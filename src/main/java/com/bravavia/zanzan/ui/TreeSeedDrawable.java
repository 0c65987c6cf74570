/*
 * Draws a composite picture: a tree layer fills the largest centred square of the bounds, and a
 * seed layer fills that square's lower-right corner. Alpha and color-filter changes go to both
 * layers, and the result reports itself as translucent.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TreeSeedDrawable extends Drawable {
    private final AnimalDrawable treeLayer;
    private final AnimalDrawable seedLayer;

    public TreeSeedDrawable(Context context) {
        treeLayer = new AnimalDrawable(context, "tree");
        seedLayer = new AnimalDrawable(context, "seed");
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Using the shorter side keeps the picture square; bounds of 300x200 give a 200px square
        // starting 50px from the left.
        int scene = Math.min(bounds.width(), bounds.height());
        int left = bounds.centerX() - scene / 2;
        int top = bounds.centerY() - scene / 2;
        treeLayer.setBounds(left, top, left + scene, top + scene);
        treeLayer.draw(canvas);
        // The seed box starts 55% across and 64% down the square and runs to its corner; in a
        // 200px square it spans 110..200 horizontally and 128..200 vertically.
        seedLayer.setBounds(left + scene * 55 / 100, top + scene * 64 / 100, left + scene, top + scene);
        seedLayer.draw(canvas);
    }

    @Override public void setAlpha(int alpha) {
        treeLayer.setAlpha(alpha);
        seedLayer.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        treeLayer.setColorFilter(filter);
        seedLayer.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
