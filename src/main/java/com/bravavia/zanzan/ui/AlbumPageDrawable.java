/*
 * Paints an album page into its bounds: a solid page-coloured fill, two thin border-coloured rules
 * just inside the left and right edges, and a faint staggered grid of dots, all scaled by the
 * display density read once in the constructor.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class AlbumPageDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int pageColor;
    public final int borderColor;
    public final float density;

    public AlbumPageDrawable(Context context, boolean left) {
        pageColor = context.getColor(R.color.zz_album_page);
        borderColor = context.getColor(R.color.zz_album_border);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setColor(pageColor);
        canvas.drawRect(bounds, paint);
        paint.setColor(borderColor);
        paint.setAlpha(90);
        paint.setStrokeWidth(density);
        // The rules sit 2 density units in from each side, one unit wide, at alpha 90 of 255.
        canvas.drawLine(bounds.left + 2 * density, bounds.top, bounds.left + 2 * density, bounds.bottom, paint);
        canvas.drawLine(bounds.right - 2 * density, bounds.top, bounds.right - 2 * density, bounds.bottom, paint);
        paint.setAlpha(14);
        paint.setStrokeWidth(0.5f * density);
        for (float y = bounds.top + 8 * density; y < bounds.bottom; y += 17 * density) {
            // Rows start 8 units down and repeat every 17; each row starts 10 units in plus y % 19
            // raw pixels, so rows stagger. At density 2 and top 0, the first dot is at x = left +
            // 36, y = 16.
            for (float x = bounds.left + 10 * density + (y % 19); x < bounds.right - 10 * density; x += 23 * density) {
                canvas.drawPoint(x, y, paint);
            }
        }
        paint.setAlpha(255);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.OPAQUE;
    }
}
