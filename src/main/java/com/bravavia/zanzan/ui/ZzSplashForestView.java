/*
 * Draws a background map image that is scaled to cover the whole view, darkened by a color matrix
 * in dark mode, and overlaid with a top-to-bottom gradient wash. onSizeChanged decodes the bitmap
 * at half resolution, picking a landscape or a tall image by aspect ratio, and onDraw paints it;
 * nothing is drawn until a bitmap exists.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

public final class ZzSplashForestView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Bitmap mapBitmap;
    public boolean landscape;

    public ZzSplashForestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean land = w > h;
        // Decodes only on the first size or when the orientation flips; a resize within the same
        // orientation reuses the bitmap.
        if (mapBitmap != null && land == landscape) return;
        landscape = land;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 halves each dimension, so the decoded bitmap uses a quarter of the
        // memory.
        opts.inSampleSize = 2;
        mapBitmap = BitmapFactory.decodeResource(
                getResources(),
                land ? R.drawable.zz_map_pad_land : R.drawable.zz_map_clean_tall,
                opts);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mapBitmap == null) return;
        boolean dark = ThemeHelper.isDarkNow(getContext());
        // Taking the larger ratio fills the view and crops the overflow. Example: a 1080x1920 view
        // and a 540x1200 bitmap give max(2.0, 1.6) = 2.0, so the bitmap is drawn at 1080x2400 and
        // extends 240 px above and below.
        float scale = Math.max(getWidth() / (float) mapBitmap.getWidth(),
                getHeight() / (float) mapBitmap.getHeight());
        float drawWidth = mapBitmap.getWidth() * scale;
        float drawHeight = mapBitmap.getHeight() * scale;
        // In dark mode red is multiplied by 0.42, green by 0.48 and blue by 0.7, with 5 added to
        // blue, and alpha is left unchanged.
        paint.setColorFilter(dark ? new ColorMatrixColorFilter(new float[] {
                0.42f, 0, 0, 0, 0,
                0, 0.48f, 0, 0, 0,
                0, 0, 0.7f, 0, 5f,
                0, 0, 0, 1f, 0
        }) : null);
        canvas.drawBitmap(mapBitmap, null, new RectF(
                (getWidth() - drawWidth) / 2f,
                (getHeight() - drawHeight) / 2f,
                (getWidth() + drawWidth) / 2f,
                (getHeight() + drawHeight) / 2f), paint);
        paint.setColorFilter(null);

        // The wash color at the bottom end of the gradient depends on dark mode; the two upper
        // stops stay the same.
        int wash = dark ? 0xe0101c2e : 0xdd254b3b;
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                new int[] {0x10223b35, 0x30365037, wash}, new float[] {0f, 0.45f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // The shader and the filter are both cleared after use so that neither carries over into
        // the next frame's bitmap draw.
        paint.setShader(null);
    }
}
