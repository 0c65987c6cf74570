/*
 * Draws a stretchable frame by cutting a fixed region of the material bitmap into a three-by-three
 * grid and drawing each cell into the matching cell of the bounds. The constructor fixes the
 * source grid once, and draw rebuilds the destination grid from the current bounds, so the corners
 * keep their size while the edges and centre stretch.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class GridFrameDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Bitmap bitmap;
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    /**
     * Source grid lines: the region's two edges plus inner lines a fifth of the region's size in
     * from each edge, so each corner cell is one fifth of the region.
     */
    public final int[] srcXs = new int[4];
    public final int[] srcYs = new int[4];
    public final float[] dstXs = new float[4];
    public final float[] dstYs = new float[4];
    public final float cornerSize;

    public GridFrameDrawable(Context context) {
        bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_game_materials_v31);
        cornerSize = context.getResources().getDimension(R.dimen.zz_cargo_tray_wall);
        // The region is taken as fixed fractions of the decoded bitmap size, so the cut scales
        // with whatever density the bitmap was loaded at.
        int left = bitmap.getWidth() * 674 / 1254, right = bitmap.getWidth() * 1211 / 1254;
        int top = bitmap.getHeight() * 73 / 1254, bottom = bitmap.getHeight() * 590 / 1254;
        srcXs[0] = left;
        srcXs[1] = left + (right - left) / 5;
        srcXs[2] = right - (right - left) / 5;
        srcXs[3] = right;
        srcYs[0] = top;
        srcYs[1] = top + (bottom - top) / 5;
        srcYs[2] = bottom - (bottom - top) / 5;
        srcYs[3] = bottom;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Corner size is capped at a third of the shorter side. For example, 300 by 90 bounds with
        // a 40 px wall give an inset of 30, which leaves a 240 by 30 centre cell.
        float inset = Math.min(cornerSize, Math.min(bounds.width(), bounds.height()) / 3f);
        dstXs[0] = bounds.left; dstXs[1] = bounds.left + inset; dstXs[2] = bounds.right - inset; dstXs[3] = bounds.right;
        dstYs[0] = bounds.top; dstYs[1] = bounds.top + inset; dstYs[2] = bounds.bottom - inset; dstYs[3] = bounds.bottom;
        // The shared rects are reset for each of the nine cells, so drawing allocates no new
        // objects.
        for(int y = 0; y < 3; y++) for(int x = 0; x < 3; x++) {
            srcRect.set(srcXs[x], srcYs[y], srcXs[x + 1], srcYs[y + 1]);
            dstRect.set(dstXs[x], dstYs[y], dstXs[x + 1], dstYs[y + 1]);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
