/*
 * Draws a forest bitmap as a backdrop in three bands: a strip stretched from the bitmap's top 13%
 * over everything above the forest, the full bitmap scaled into the band from offset to offset +
 * height with its top edge faded into that strip, and a vertically mirrored copy in any space left
 * below. The decoded bitmap is kept in a static field, so later instances reuse it instead of
 * decoding the resource again.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class ForestReflectionDrawable extends Drawable {

    public static Bitmap forestBitmap;

    public final Bitmap bitmap;
    /**
     * Shared by all three bitmap draws, so setAlpha and setColorFilter affect every band.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float height;
    public final float offset;

    public ForestReflectionDrawable(Context context, float offsetPx, float heightPx) {
        height = heightPx;
        offset = offsetPx;

        if (forestBitmap == null) {
            forestBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_learning_home_forest);
        }

        bitmap = forestBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = height;
        // Depth of the overlap where the strip meets the faded forest edge; a 400px-wide bounds
        // gives min(60, 40) = 40px.
        float max = Math.min(60F, w * 0.1F);

        // top strip above the forest, stretched from the bitmap's upper edge
        if (offset > 0) {
            Rect src = new Rect(0, 0, bitmap.getWidth(), Math.round(bitmap.getHeight() * 0.13F));
            RectF dst = new RectF(0, 0, w, offset + max);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }

        // main forest image, faded in at its top edge
        int save = canvas.saveLayer(0, offset, w, offset + h, null);
        canvas.drawBitmap(bitmap, null, new RectF(0, offset, w, offset + h), paint);
        if (offset > 0) {
            Paint gradientPaint = new Paint();
            // Alpha rises from 0 at offset to full at offset + max, so DST_IN makes the forest
            // transparent at its top and fully visible from max pixels down.
            gradientPaint.setShader(new LinearGradient(0, offset, 0, offset + max, 0, Color.BLACK, Shader.TileMode.CLAMP));
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, offset, w, offset + max, gradientPaint);
        }
        canvas.restoreToCount(save);

        // reflected image
        if (getBounds().height() > offset + h) {
            int scrollSave = canvas.save();

            // clip the part below the forest
            canvas.clipRect(0, offset + h, w, getBounds().height());

            // flip it vertically
            canvas.translate(0, (offset + h) * 2);
            canvas.scale(1, -1);

            canvas.drawBitmap(bitmap, null, new RectF(0, offset, w, offset + h), paint);
            canvas.restoreToCount(scrollSave);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
