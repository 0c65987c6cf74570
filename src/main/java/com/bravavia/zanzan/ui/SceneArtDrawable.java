/*
 * Draws a fixed scene image scaled to cover its bounds, centered and cropped like center-crop,
 * then washes it with a translucent tint chosen by whether dark mode was on when the drawable was
 * created.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class SceneArtDrawable extends Drawable {

    public final Drawable art;
    public final boolean darkMode;
    public final Paint overlayPaint = new Paint();

    public SceneArtDrawable(Context context) {
        art = context.getDrawable(R.drawable.zz_album_scene_art);
        // The theme is read once here, so the tint doesn't follow later theme changes.
        darkMode = ThemeHelper.isDarkNow(context);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The larger ratio makes the art cover both dimensions; e.g. 400x300 bounds with 200x200
        // art give scale 2, drawn 400x400 from y -50 to 350.
        float scale = Math.max(
                bounds.width() / (float) art.getIntrinsicWidth(),
                bounds.height() / (float) art.getIntrinsicHeight());
        int width = Math.round(art.getIntrinsicWidth() * scale);
        int height = Math.round(art.getIntrinsicHeight() * scale);
        int left = bounds.centerX() - width / 2;
        int top = bounds.centerY() - height / 2;
        // Right and bottom edges use (size + 1) / 2 so odd sizes aren't a pixel short.
        art.setBounds(left, top, bounds.centerX() + (width + 1) / 2, bounds.centerY() + (height + 1) / 2);
        art.draw(canvas);
        overlayPaint.setColor(darkMode ? 0x99352A1D : 0x55FFF0CE);
        canvas.drawRect(bounds, overlayPaint);
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() { return PixelFormat.OPAQUE; }
}
