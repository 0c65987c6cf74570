/*
 * Draws a vertically scrolling background built from one bitmap. A stretched top slice fills the
 * area above startY, then tileCount full tiles of height tileSpacing follow, and the bitmap's last
 * row is stretched below them. setScrollY shifts the whole picture and triggers a redraw. Decoded
 * bitmaps are shared through a static cache keyed by resource id. Static helpers turn an item
 * index into a Y position inside the tiles and sample one of the stored curves.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public final class ScrollingTileDrawable extends Drawable {
    /**
     * curveValue reads up to index 60 of a row, so every row must hold at least 61 samples.
     */
    public static final float[][] curves = {new float[]{0.51F, 0.5221F, 0.4751F, 0.52F, 0.5267F, 0.567F, 0.549F, 0.489F, 0.4302F, 0.404F, 0.3888F, 0.4634F, 0.5373F, 0.5919F, 0.6091F, 0.5711F, 0.5041F, 0.4171F, 0.3653F, 0.384F, 0.384F, 0.4724F, 0.5276F, 0.6043F, 0.6347F, 0.6492F, 0.6229F, 0.587F, 0.5186F, 0.4558F, 0.3709F, 0.3322F, 0.3384F, 0.3757F, 0.4503F, 0.5497F, 0.567F, 0.6278F, 0.643F, 0.6257F, 0.578F, 0.5331F, 0.4848F, 0.4227F, 0.3771F, 0.3494F, 0.4061F, 0.4537F, 0.5055F, 0.5352F, 0.5601F, 0.5566F, 0.5449F, 0.511F, 0.4738F, 0.4675F, 0.4593F, 0.4814F, 0.5152F, 0.5594F, 0.5849F}, new float[]{0.451F, 0.5262F, 0.5566F, 0.5546F, 0.5421F, 0.4717F, 0.4323F, 0.4012F, 0.4019F, 0.4448F, 0.5414F, 0.567F, 0.6678F, 0.6692F, 0.6851F, 0.6367F, 0.5815F, 0.4883F, 0.4109F, 0.4019F, 0.3653F, 0.3909F, 0.4378F, 0.52F, 0.5919F, 0.6195F, 0.6381F, 0.6409F, 0.6229F, 0.5905F, 0.509F, 0.442F, 0.4358F, 0.4337F, 0.4309F, 0.4558F, 0.5007F, 0.5635F, 0.6174F, 0.6581F, 0.6782F, 0.6802F, 0.6561F, 0.6506F, 0.6126F, 0.5711F, 0.5656F, 0.5235F, 0.5062F, 0.4724F, 0.4309F, 0.4441F, 0.4268F, 0.4448F, 0.4834F, 0.4627F, 0.5304F, 0.5387F, 0.5297F, 0.5166F, 0.491F}, new float[]{0.52F, 0.52F, 0.4972F, 0.5359F, 0.5338F, 0.5041F, 0.4807F, 0.4572F, 0.4144F, 0.4309F, 0.5035F, 0.6057F, 0.6423F, 0.6706F, 0.6961F, 0.7148F, 0.6982F, 0.6436F, 0.4883F, 0.4323F, 0.3757F, 0.3729F, 0.3446F, 0.3425F, 0.3315F, 0.3122F, 0.3232F, 0.3819F, 0.5028F, 0.5877F, 0.6057F, 0.6354F, 0.6609F, 0.6823F, 0.6802F, 0.6492F, 0.5856F, 0.5069F, 0.4738F, 0.4669F, 0.453F, 0.4689F, 0.5014F, 0.5256F, 0.5566F, 0.5849F, 0.6091F, 0.6264F, 0.6333F, 0.5967F, 0.5076F, 0.4876F, 0.5117F, 0.4965F, 0.4717F, 0.4979F, 0.491F, 0.5104F, 0.4717F, 0.5035F, 0.4862F}, new float[]{0.45F, 0.424F, 0.4496F, 0.5387F, 0.5449F, 0.4779F, 0.4503F, 0.3999F, 0.4675F, 0.5221F, 0.5856F, 0.6512F, 0.6823F, 0.6609F, 0.607F, 0.52F, 0.4178F, 0.3225F, 0.2859F, 0.3011F, 0.3722F, 0.4558F, 0.5628F, 0.636F, 0.6512F, 0.7106F, 0.7044F, 0.6775F, 0.6222F, 0.5649F, 0.4827F, 0.4116F, 0.3764F, 0.3398F, 0.337F, 0.3778F, 0.4593F, 0.5283F, 0.5242F, 0.5953F, 0.6409F, 0.6789F, 0.6554F, 0.6754F, 0.6499F, 0.596F, 0.5483F, 0.4959F, 0.453F, 0.4282F, 0.4309F, 0.4475F, 0.453F, 0.3101F, 0.5F, 0.5F, 0.4717F, 0.5269F, 0.3412F, 0.6436F, 0.5946F}, new float[]{0.5228F, 0.5456F, 0.547F, 0.5387F, 0.5173F, 0.614F, 0.6471F, 0.6547F, 0.5808F, 0.4696F, 0.3902F, 0.337F, 0.4075F, 0.3916F, 0.5262F, 0.6022F, 0.6416F, 0.6685F, 0.5836F, 0.5932F, 0.5366F, 0.4392F, 0.3702F, 0.317F, 0.3142F, 0.3653F, 0.4309F, 0.4931F, 0.5829F, 0.6733F, 0.7155F, 0.6409F, 0.6609F, 0.6022F, 0.5822F, 0.4482F, 0.3881F, 0.3329F, 0.326F, 0.3805F, 0.3881F, 0.4993F, 0.5808F, 0.6029F, 0.6733F, 0.6878F, 0.6823F, 0.663F, 0.6146F, 0.5546F, 0.4917F, 0.4157F, 0.4482F, 0.5055F, 0.4731F, 0.4765F, 0.4917F, 0.4613F, 0.4116F, 0.4848F, 0.4834F}, new float[]{0.5325F, 0.5642F, 0.5267F, 0.5104F, 0.5601F, 0.5925F, 0.5649F, 0.4786F, 0.3874F, 0.3439F, 0.3419F, 0.3888F, 0.5041F, 0.6022F, 0.6533F, 0.6671F, 0.6492F, 0.6036F, 0.5352F, 0.4461F, 0.3881F, 0.3619F, 0.3736F, 0.4247F, 0.4627F, 0.5467F, 0.6033F, 0.5463F, 0.605F, 0.6526F, 0.6692F, 0.6533F, 0.6153F, 0.5359F, 0.4572F, 0.395F, 0.3598F, 0.3488F, 0.3591F, 0.4026F, 0.4765F, 0.5539F, 0.605F, 0.6271F, 0.6264F, 0.6036F, 0.5649F, 0.5193F, 0.4931F, 0.482F, 0.4765F, 0.5F, 0.5F, 0.5449F, 0.5304F, 0.5297F, 0.5483F, 0.5539F, 0.5456F, 0.5249F, 0.4869F}};
    /**
     * One fraction of a tile height per lane (index % 10), descending from 0.94 to 0.13 in steps
     * of 0.09.
     */
    public static final float[] offsets = {0.94F, 0.85F, 0.76F, 0.67F, 0.58F, 0.49F, 0.4F, 0.31F, 0.22F, 0.13F};
    /**
     * Shared by all instances and guarded by synchronizing on the map itself; this class only adds
     * entries, so decoded bitmaps stay referenced here.
     */
    public static final Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    public final int tileCount;
    public final int curveIndex;
    public final Bitmap tileBitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float startY;
    public final float tileSpacing;
    public float scrollY;
    public ColorFilter colorFilter;

    public ScrollingTileDrawable(Context context, int backgroundResId, int curveIndex, float startY, float tileSpacing) {
        this(context, backgroundResId, curveIndex, startY, tileSpacing, 6);
    }

    public ScrollingTileDrawable(Context context, int backgroundResId, int curveIndex, float startY, float tileSpacing, int tileCount) {
        // Clamps tileCount to at least 1 and curveIndex into 0..curves.length-1 so later lookups
        // stay in range; for example, curveIndex 9 becomes 5 and -2 becomes 0.
        this.tileCount = Math.max(1, tileCount);
        this.curveIndex = Math.max(0, Math.min(curves.length - 1, curveIndex));
        this.startY = startY;
        this.tileSpacing = tileSpacing;

        // Check and put happen under one lock, so two instances created at the same time decode a
        // resource only once.
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(backgroundResId);
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, which is a quarter of
                // the pixels.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeResource(context.getResources(), backgroundResId, options);
                bitmapCache.put(backgroundResId, bitmap);
            }
            this.tileBitmap = bitmap;
        }
    }

    public static float tileY(int index, float startY, float tileSpacing) {
        // Assumes 6 tiles, the same default the shorter constructor uses.
        return tileYWithCount(index, startY, tileSpacing, 6);
    }

    /**
     * Splits index into lane (last digit) and number (the remaining digits). number counts tiles
     * upward from the bottom tile, and lane picks an offset inside that tile. Example with startY
     * 100, tileSpacing 200, tileCount 6 and index 23: lane 3, number 2, Y = 100 + (6-1-2)*200 +
     * 0.67*200 = 834. A number of tileCount or more gives a Y above the bottom tile's slot range.
     */
    public static float tileYWithCount(int index, float startY, float tileSpacing, int tileCount) {
        int lane = index % 10;
        int number = index / 10;
        return startY + ((float) tileCount - 1 - (float) number) * tileSpacing + offsets[lane] * tileSpacing;
    }

    /**
     * Maps ratio onto 60 segments, clamping the position to 59.999 so that index+1 stays at most
     * 60, then interpolates linearly. For ratio 0.51 the position is 30.6, so the result lies 60%
     * of the way from sample 30 to sample 31. Ratios outside 0..1 clamp to the ends. curveIndex is
     * not clamped here and must already be in range.
     */
    public static float curveValue(int curveIndex, float ratio) {
        float position = Math.max(0, Math.min(59.999F, ratio * (float) 60));
        int index = (int) position;
        float amount = position - (float) index;
        float[] items = curves[curveIndex];
        return items[index] + (items[index + 1] - items[index]) * amount;
    }

    /**
     * Indices with the same last digit share a lane offset and so get the same curve value.
     */
    public float offsetCurve(int index) {
        return curveValue(curveIndex, offsets[index % 10]);
    }


    @Override
    public void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        // Content is laid out in scroll coordinates; translating by -scrollY brings the part at
        // scrollY to the top of the canvas.
        int save = canvas.save();
        canvas.translate(0.0F, -scrollY);
        paint.setColorFilter(colorFilter);
        // The header above startY stretches the top eighth of the bitmap, at least one row. It is
        // skipped once the header has scrolled fully out of view.
        if (scrollY < startY) {
            canvas.drawBitmap(tileBitmap, new Rect(0, 0, tileBitmap.getWidth(), Math.max(1, tileBitmap.getHeight() / 8)), new RectF(0.0F, 0.0F, width, startY), paint);
        }
        for (int i = 0; i < tileCount; ++i) {
            float top = startY + (float) i * tileSpacing;
            // Skips tiles fully outside the window scrollY..scrollY+height. Example with scrollY
            // 500, height 800, startY 100 and spacing 200: tile 0 (100..300) is skipped, while
            // tiles 1 to 5 (tops 300 to 1100) are drawn.
            if (top > scrollY + height || top + tileSpacing < scrollY) {
                continue;
            }
            canvas.drawBitmap(tileBitmap, null, new RectF(0.0F, top, width, top + tileSpacing), paint);
        }
        float endY = startY + tileSpacing * (float) tileCount;
        // Past the last tile, the bitmap's bottom row is stretched down to the bottom of the
        // visible window, with a height of at least one pixel, so scrolling beyond the tiles
        // leaves no gap.
        if (scrollY + height > endY) {
            canvas.drawBitmap(tileBitmap, new Rect(0, tileBitmap.getHeight() - 1, tileBitmap.getWidth(), tileBitmap.getHeight()), new RectF(0.0F, endY, width, Math.max(endY + 1.0F, scrollY + height)), paint);
        }
        // Undoes the translation so the caller's canvas is left as it was.
        canvas.restoreToCount(save);
    }

    public void setScrollY(float scrollY) {
        this.scrollY = scrollY;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Does not invalidate; the new alpha shows on the next draw.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // -1 is PixelFormat.OPAQUE, so callers may skip drawing what lies beneath.
        return -1;
    }
}
