/*
 * A Glide bitmap transformation that tints an image with one colour. transform draws the source
 * through a PorterDuff SRC_ATOP filter onto a bitmap of the same size. That bitmap is taken from
 * the pool given at construction, or created when the pool returns none. updateDiskCacheKey mixes
 * in the colour, so cached results for different tints are kept apart.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class ColorFilterTransformation extends BitmapTransformation {

    /**
     * Used by transform in place of the pool that Glide passes in.
     */
    private BitmapPool mBitmapPool;
    private int mColor;


    public ColorFilterTransformation(Context context, int color) {
        this(Glide.get(context).getBitmapPool(), color);
    }

    public ColorFilterTransformation(BitmapPool pool, int color) {
        mBitmapPool = pool;
        mColor = color;
    }

    @Override
    public String toString() {
        return "ColorFilterTransformation(color=" + mColor + ")";
    }

    @Override
    public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {

        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // A source that reports no config falls back to ARGB_8888.
        Bitmap.Config config = (toTransform.getConfig() != null)
                ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;

        // outWidth and outHeight are not read, so the output always has the source's dimensions.
        Bitmap bitmap = mBitmapPool.get(width, height, config);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, config);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_ATOP keeps each source pixel's alpha and draws the tint over it. Opaque pixels
        // become the solid colour, and transparent areas stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(toTransform, 0, 0, paint);

        return bitmap;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Build.ID is combined with the colour, so the same tint gets a different key under a
        // different system build.
        messageDigest.update((Build.ID + mColor).getBytes(Key.CHARSET));
    }
}
