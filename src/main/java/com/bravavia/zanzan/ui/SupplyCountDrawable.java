/*
 * Lays out one shared item icon repeatedly in a grid of square cells, moving its bounds before
 * each draw.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws {@code count} copies of one unit item, in centred rows of up to three. */
public final class SupplyCountDrawable extends Drawable {
    public final Drawable unit;
    public final int count;

    public SupplyCountDrawable(Context context, String unitName, int count) {
        this.unit = new ItemIconDrawable(context, unitName);
        this.count = count;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // For example, count 5 gives 3 columns and 2 rows; a count of 0 gives 0 rows and draws
        // nothing.
        int columns = Math.min(3, Math.max(1, count)), rows = (count + 2) / 3;
        int size = Math.min(bounds.width() / columns, bounds.height() / Math.max(1, rows));
        for (int i = 0; i < count; i++) {
            int row = i / 3, inRow = Math.min(3, count - row * 3);
            // A short last row is centred on its own; with count 5 in 300x200 bounds, size is 100
            // and item 3 lands at left 50, top 100.
            int left = bounds.centerX() - inRow * size / 2 + (i % 3) * size, top = bounds.centerY() - rows * size / 2 + row * size;
            unit.setBounds(left, top, left + size, top + size);
            unit.draw(canvas);
        }
    }

    /**
     * Alpha and filter go to the single unit drawable, so they apply to every copy.
     */
    @Override public void setAlpha(int alpha) { unit.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { unit.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
