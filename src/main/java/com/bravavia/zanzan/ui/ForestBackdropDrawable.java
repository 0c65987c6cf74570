/*
 * Paints a vertically scrolling backdrop by repeating one bitmap down the bounds, each copy
 * starting 86% of the bitmap's scaled height below the last, so neighbouring copies overlap. Each
 * copy is drawn opaque below its overlap band. The band is then redrawn in a layer and faded in
 * over the copy above. Bitmaps are decoded once per resource id into a byte-bounded cache that all
 * instances share. A layered route from setRoute or a sampled wavy road is then stroked in the
 * same scrolled coordinates, so setScrollOffset moves everything together.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.bravavia.zanzan.R;

import java.util.List;

public final class ForestBackdropDrawable extends Drawable {
    /**
     * Keyed by resource id. Since sizeOf returns each bitmap's allocation size, the 24 MiB limit
     * counts bytes of pixel memory, not entries.
     */
    public static final LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
        @Override
        public int sizeOf(Integer key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    public final int mapResId;
    public final boolean pulsing;
    public final boolean collectionRoute;
    public final float wavelength;
    public final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path routePath = new Path();
    public final Path roadPath = new Path();
    public final RectF tileRect = new RectF();
    public final Matrix shaderMatrix = new Matrix();
    /**
     * Goes from transparent at y 0 to opaque at y 1; draw rescales it per tile so it spans exactly
     * that tile's overlap band.
     */
    public final LinearGradient fadeGradient = new LinearGradient(0f, 0f, 0f, 1f, 0, 0xFF000000, Shader.TileMode.CLAMP);

    public final Bitmap tileBitmap;

    public final float density;
    public final int fadeColor;
    public final int roadEdgeColor;
    public final int roadFillColor;
    public final int routeEdgeColor;
    public final int routeFillColor;
    public final int routeStitchColor;
    public final int routeShadowColor;
    public final DashPathEffect dashEffect;

    public ColorFilter colorFilter;
    public float scrollOffset;
    public int segmentCount;

    public ForestBackdropDrawable(Context context, int mapResId, int fadeColor, boolean pulsing, float wavelength) {
        this(context, mapResId, fadeColor, pulsing, wavelength, false);
    }

    public ForestBackdropDrawable(Context context, int mapResId, int fadeColor, boolean pulsing, float wavelength, boolean collectionRoute) {
        this.collectionRoute = collectionRoute;
        this.mapResId = mapResId;
        this.fadeColor = fadeColor;
        this.pulsing = pulsing;
        this.wavelength = wavelength;
        density = context.getResources().getDisplayMetrics().density;
        roadEdgeColor = context.getColor(R.color.zz_mi_road_edge);
        roadFillColor = context.getColor(R.color.zz_mi_road_fill);
        routeEdgeColor = context.getColor(R.color.zz_mi_collection_route_edge);
        routeFillColor = context.getColor(R.color.zz_mi_collection_route_fill);
        routeStitchColor = context.getColor(R.color.zz_mi_collection_route_stitch);
        routeShadowColor = context.getColor(R.color.zz_mi_collection_route_shadow);
        dashEffect = new DashPathEffect(new float[]{3f * density, 7f * density}, 0f);
        tileBitmap = loadBitmap(context, mapResId);
        fadePaint.setShader(fadeGradient);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Lookup and decode both run under the cache lock, so simultaneous requests for one id decode
     * it only once. An id that cannot be decoded throws rather than caching null.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        synchronized (bitmapCache) {
            Bitmap cached = bitmapCache.get(resId);
            if (cached != null) {
                return cached;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (bitmap == null) {
                throw new IllegalArgumentException("Missing map scenery: " + resId);
            }
            bitmapCache.put(resId, bitmap);
            return bitmap;
        }
    }

    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
        invalidateSelf();
    }

    /**
     * The remaining 14% of the scaled height is the overlap with the next tile: a 1000x2000 bitmap
     * at width 1000 gives 1720 here and a 280 overlap.
     */
    public float tileHeight(float width) {
        return scaleToHeight(width) * 0.86f;
    }

    /** Horizontal road position as a fraction of the width at the given y, blended across tile seams. */
    public float sampleFade(float y, float width) {
        // Pulsing roads ignore the bitmap and swing between 0.37 and 0.63 of the width, completing
        // one cycle every 2 / 0.62 (about 3.2) wavelengths of y.
        if (pulsing) {
            return 0.5f + 0.13f * (float) Math.sin(y / wavelength * Math.PI * 0.62d);
        }
        float sourceHeight = scaleToHeight(width);
        float tileHeight = tileHeight(width);
        float yInTile = (y % tileHeight + tileHeight) % tileHeight;
        float start = sourceHeight - tileHeight;
        float previous = ScrollingTileDrawable.curveValue(fadeColor, yInTile / sourceHeight);
        if (yInTile >= start) {
            return previous;
        }
        // Inside the overlap band the previous tile's lower rows, at yInTile + tileHeight in the
        // bitmap, are still visible. The value therefore smoothsteps from that tile's curve at the
        // band's top to this tile's curve at its bottom, much as draw fades the band.
        float t = yInTile / start;
        float progress = t * t * (3f - 2f * t);
        float next = ScrollingTileDrawable.curveValue(fadeColor, (yInTile + tileHeight) / sourceHeight);
        return next * (1f - progress) + previous * progress;
    }

    public void setRoute(List<RectF> marks, float anchorY) {
        routePath.reset();
        // Stays 0 for an empty list or a single mark. An empty list redraws with the path reset
        // and returns.
        segmentCount = Math.max(0, marks.size() - 1);
        if (marks.isEmpty()) {
            invalidateSelf();
            return;
        }
        RectF first = marks.get(0);
        routePath.moveTo(first.centerX(), first.top + anchorY * 0.65f);
        for (int index = 1; index < marks.size(); index++) {
            RectF previous = marks.get(index - 1);
            RectF next = marks.get(index);
            float rowGap = next.top - previous.bottom;
            // Drops straight to the previous mark's bottom centre, then curves to a point 65% of
            // anchorY below the next mark's top. The controls sit 65% down the gap and 25% above
            // the next mark, so the bend leaves and arrives vertically.
            routePath.lineTo(previous.centerX(), previous.bottom);
            routePath.cubicTo(
                    previous.centerX(), previous.bottom + rowGap * 0.65f,
                    next.centerX(), next.top - rowGap * 0.25f,
                    next.centerX(), next.top + anchorY * 0.65f
            );
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        if (width <= 0f) return;

        float sourceHeight = scaleToHeight(width);
        float tileHeight = tileHeight(width);
        float overlap = sourceHeight - tileHeight;
        int saved = canvas.save();
        // From here on y is in content space: the visible strip runs from scrollOffset to
        // scrollOffset + height, which the tests below compare against.
        canvas.translate(0f, -scrollOffset);
        tilePaint.setColorFilter(colorFilter);

        // Starting a full bitmap height early keeps tiles whose bottoms reach into view. With
        // sourceHeight 2000, tileHeight 1720, scrollOffset 3000 and height 1500, the loop covers
        // tiles 0 to 3 and skips 0 and 3.
        int firstTile = (int) Math.floor((scrollOffset - sourceHeight) / tileHeight);
        int lastTile = (int) Math.ceil((scrollOffset + height) / tileHeight);
        // Order matters: each fade band blends over the lower rows of the tile above, which must
        // already be painted.
        for (int tile = firstTile; tile <= lastTile; tile++) {
            float top = tile * tileHeight;
            float bottom = top + sourceHeight;
            if (bottom < scrollOffset || top > scrollOffset + height) continue;

            int tileSave = canvas.save();
            canvas.clipRect(0f, top + overlap, width, bottom);
            tileRect.set(0f, top, width, bottom);
            canvas.drawBitmap(tileBitmap, null, tileRect, tilePaint);
            canvas.restoreToCount(tileSave);

            float fadeTop = Math.max(top, scrollOffset);
            float fadeBottom = Math.min(top + overlap, scrollOffset + height);
            if (fadeTop >= fadeBottom) continue;

            int fadeSave = canvas.save();
            canvas.clipRect(0f, fadeTop, width, fadeBottom);
            // A separate layer confines DST_IN to this tile's copy. The mask turns that copy
            // transparent at the band's top and opaque at its bottom before the layer is
            // composited over the tile above.
            int layer = canvas.saveLayer(0f, fadeTop, width, fadeBottom, null);
            canvas.drawBitmap(tileBitmap, null, tileRect, tilePaint);
            shaderMatrix.setScale(1f, overlap);
            shaderMatrix.postTranslate(0f, top);
            fadeGradient.setLocalMatrix(shaderMatrix);
            canvas.drawRect(0f, fadeTop, width, fadeBottom, fadePaint);
            canvas.restoreToCount(layer);
            canvas.restoreToCount(fadeSave);
        }
        if (collectionRoute) {
            // Strokes go from widest to narrowest, each over the last: a 16 dp shadow, an 11 dp
            // edge, an 8 dp fill and a 1.5 dp stitch of 3 dp dashes with 7 dp gaps. The path
            // effect is cleared around them so only the stitch is dashed.
            strokePaint.setPathEffect(null);
            strokePaint.setColor(routeShadowColor);
            strokePaint.setStrokeWidth(16f * density);
            canvas.drawPath(routePath, strokePaint);
            strokePaint.setColor(routeEdgeColor);
            strokePaint.setStrokeWidth(11f * density);
            canvas.drawPath(routePath, strokePaint);
            strokePaint.setColor(routeFillColor);
            strokePaint.setStrokeWidth(8f * density);
            canvas.drawPath(routePath, strokePaint);
            strokePaint.setColor(routeStitchColor);
            strokePaint.setStrokeWidth(1.5f * density);
            strokePaint.setPathEffect(dashEffect);
            canvas.drawPath(routePath, strokePaint);
            strokePaint.setPathEffect(null);
        } else if (pulsing) {
            Path road = roadPath;
            road.reset();
            // Samples every 16 dp, from a step multiple at least 32 dp above the view until more
            // than 16 dp below it, so the 48 dp stroke's round ends stay off-screen. At density 2
            // and scrollOffset 1000 the first sample is y 928.
            float step = 16f * density;
            float start = (float) Math.floor((scrollOffset - 32f * density) / step) * 16f * density;
            for (float y = start; y <= scrollOffset + height + 32f * density; y += step) {
                float x = sampleFade(y, width) * width;
                if (y == start) {
                    road.moveTo(x, y);
                } else {
                    road.lineTo(x, y);
                }
            }
            strokePaint.setColor(roadEdgeColor);
            strokePaint.setStrokeWidth(48f * density);
            canvas.drawPath(road, strokePaint);
            strokePaint.setColor(roadFillColor);
            strokePaint.setStrokeWidth(42f * density);
            canvas.drawPath(road, strokePaint);
        }
        canvas.restoreToCount(saved);
    }

    public float scaleToHeight(float width) {
        return width * tileBitmap.getHeight() / tileBitmap.getWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        tilePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
