/*
 * Draws one shared scene bitmap stretched across the drawable's width at a fixed height, shifted
 * up by an offset. The decoded bitmap is cached in a static SoftReference and shared by every
 * instance. If it has been cleared, the next constructor decodes it again.
 */
package com.bravavia.zanzan.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.lang.ref.SoftReference;

public final class CottageDrawable extends Drawable {
    public static SoftReference<Bitmap> cachedScene = new SoftReference<>(null);
    public final Bitmap scene;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float height;
    public final float offset;

    public CottageDrawable(Resources resources, float height, float offset, boolean background) {
        Bitmap candidate = cachedScene.get();
        if (candidate == null) {
            candidate = BitmapFactory.decodeResource(resources, R.drawable.zz_cottage_reference_scene);
            // Any instance already built keeps its own strong reference, so clearing the cache
            // cannot pull the bitmap out from under it.
            cachedScene = new SoftReference<>(candidate);
        }
        this.scene = candidate;
        this.height = height;
        this.offset = offset;
        // Background instances apply a fixed color matrix; a later setColorFilter call replaces
        // it.
        if (background) paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
            0.48f,0,0,0,0, 0,0.55f,0,0,0, 0,0,0.66f,0,5f, 0,0,0,1,0}));
    }

    @Override public void draw(Canvas canvas) {
        Rect b=getBounds();
        // The destination starts offset pixels above the bounds top. With top 0, height 300 and
        // offset 50, the scene covers -50 to 250.
        canvas.drawBitmap(scene,null,new RectF(b.left,b.top-offset,b.right,b.top+height-offset),paint);
    }
    @Override public void setAlpha(int alpha){paint.setAlpha(alpha);invalidateSelf();}
    @Override public void setColorFilter(ColorFilter colorFilter){paint.setColorFilter(colorFilter);invalidateSelf();}
    @Override public int getOpacity(){return PixelFormat.OPAQUE;}
}
