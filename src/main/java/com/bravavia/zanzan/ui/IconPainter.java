/*
 * Builds four ResourceDrawables keyed by index and paints one as a square of the given size
 * centered on a point; the icon index must be 0 to 3. drawIconCorner draws icon 0 centered on the
 * bottom-right corner of a square centered at (centerX, centerY).
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconPainter {
    public final Drawable[] icons = new Drawable[4];

    public IconPainter(Context context) {
        for (int index = 0; index < icons.length; index++) {
            icons[index] = new ResourceDrawable(context, "v236:routes:" + index);
        }
    }

    public void drawIcon(Canvas canvas, int icon, float x, float y, float size) {
        Drawable drawable = icons[icon];
        float half = size / 2f;
        drawable.setBounds(Math.round(x - half), Math.round(y - half),
                Math.round(x + half), Math.round(y + half));
        drawable.draw(canvas);
    }

    public void drawIconCorner(Canvas canvas, float centerX, float centerY, float size) {
        drawIcon(canvas, 0, centerX + size / 2f, centerY + size / 2f, size);
    }
}
