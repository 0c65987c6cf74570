/*
 * Paints a tile or button background in one of several styles, chosen by the view's state flags
 * and drawn in draw(). The no-style case hands off to a workbench drawable. The basket style draws
 * a glow, a prop icon and an outline, studio draws a cached vertical gradient, gold draws a filled
 * and outlined rounded rectangle, and every other style nine-slices a wood bitmap. Bitmaps are
 * decoded once into a static LRU cache keyed by resource id, which the nested painter also uses to
 * draw ground, prop and wood tiles. One Paint and several scratch rectangles are reused on each
 * call, so each branch resets the paint style it changes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.bravavia.zanzan.R;

public final class TileDrawable extends Drawable {
    public static final int STYLE_NONE = 0;
    public static final int STYLE_WOOD = 1;
    public static final int STYLE_GOLD = 2;
    public static final int STYLE_STUDIO = 3;
    public static final int STYLE_BASKET = 4;

    /**
     * The cache capacity is counted in bytes because sizeOf returns each bitmap's allocation size.
     * It holds up to 96 MiB of decoded bitmaps shared by all instances and painters, and evicts
     * the least recently used bitmaps first.
     */
    public static final LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(96 * 1024 * 1024) {
        @Override
        public int sizeOf(Integer key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Held only inside loadBitmap, so that two callers that miss the cache at the same time decode
     * a resource only once.
     */
    public static final Object cacheLock = new Object();

    public final Context appContext;
    public final int style;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final RectF innerBounds = new RectF();
    public final RectF sliceDest = new RectF();
    public final Rect sliceSrc = new Rect();
    /**
     * Screen density converts every inset, stroke width and corner radius from dp to pixels.
     */
    public final float density;
    /**
     * Scratch arrays for drawNineSlice, overwritten on each call. The stops are the slice edges in
     * source pixels, and the coords are the matching edges on the destination.
     */
    public final int[] xStops = new int[4];
    public final int[] yStops = new int[4];
    public final float[] xCoords = new float[4];
    public final float[] yCoords = new float[4];

    public ZanIconViews.WorkbenchDrawable defaultBackground;
    public GamePropDrawable basketIcon;
    /**
     * The studio gradient, together with the top, bottom and selection it was built for. draw
     * rebuilds it only when one of these three values changes.
     */
    public LinearGradient gradient;
    public float gradientTop;
    public float gradientBottom;
    public boolean gradientSelected;
    /**
     * The drawable opacity, 0 to 255, set through setAlpha. Every branch of draw scales its own
     * alphas by this value.
     */
    public int alpha = 255;

    public TileDrawable(Context context, int style) {
        appContext = context.getApplicationContext();
        this.style = style;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses double-checked lookup: a lock-free get serves hits, and a second get inside the lock
     * stops a concurrent miss from decoding twice. A failed decode returns null and is not cached,
     * so a later call tries again.
     */
    public static Bitmap loadBitmap(Context context, int drawableId) {
        Bitmap cached = bitmapCache.get(drawableId);
        if (cached != null) return cached;
        synchronized (cacheLock) {
            cached = bitmapCache.get(drawableId);
            if (cached != null) return cached;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size, without density scaling. Only the wood
            // texture is subsampled by 2, which gives half the width and height and a quarter of
            // the pixels.
            bitmapOptions.inScaled = false;
            bitmapOptions.inSampleSize = drawableId == R.drawable.zz_learning_wood ? 2 : 1;
            cached = BitmapFactory.decodeResource(context.getResources(), drawableId, bitmapOptions);
            if (cached != null) bitmapCache.put(drawableId, cached);
            return cached;
        }
    }

    public final boolean hasState(int state) {
        for (int current : getState()) {
            if (current == state) return true;
        }
        return false;
    }

    public boolean hasStyle(int requestedStyle) {
        return style == requestedStyle;
    }

    // Draws the bitmap as a 3x3 grid so the corner pieces keep their size while the middle stretches.
    public final void drawNineSlice(Canvas canvas, Bitmap bitmap, RectF dest, float cornerRadius) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Source corner slices are fixed fractions of the bitmap. For a 200x100 bitmap, xStops are
        // 0,36,164,200 and yStops are 0,32,68,100, while every destination corner is capRadius
        // square.
        int leftInset = (int) (bw * 0.18f);
        int topInset = (int) (bh * 0.32f);
        // Clamps the corner to half the shorter side so that opposite corners never cross. For
        // example, a 100x30 destination with radius 42 gets 15.
        float capRadius = Math.min(cornerRadius, Math.min(dest.width(), dest.height()) / 2f);
        xStops[0] = 0; xStops[1] = leftInset; xStops[2] = bw - leftInset; xStops[3] = bw;
        yStops[0] = 0; yStops[1] = topInset; yStops[2] = bh - topInset; yStops[3] = bh;
        xCoords[0] = dest.left; xCoords[1] = xCoords[0] + capRadius; xCoords[2] = dest.right - capRadius; xCoords[3] = dest.right;
        yCoords[0] = dest.top; yCoords[1] = yCoords[0] + capRadius; yCoords[2] = dest.bottom - capRadius; yCoords[3] = dest.bottom;
        // Draws the slices row by row with the shared paint, so the alpha the caller set applies
        // to all nine.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                sliceSrc.set(xStops[col], yStops[row], xStops[col + 1], yStops[row + 1]);
                sliceDest.set(xCoords[col], yCoords[row], xCoords[col + 1], yCoords[row + 1]);
                canvas.drawBitmap(bitmap, sliceSrc, sliceDest, paint);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect drawBounds = getBounds();
        paint.setAlpha(alpha);
        if (style == STYLE_NONE) {
            if (defaultBackground == null) defaultBackground = new ZanIconViews.WorkbenchDrawable(appContext);
            defaultBackground.setBounds(drawBounds);
            defaultBackground.setAlpha(alpha);
            defaultBackground.draw(canvas);
            return;
        }
        // Enabled only controls dimming. Active means pressed, selected or focused, and it drives
        // the shift, the outlines and the overlays.
        boolean enabledState = hasState(android.R.attr.state_enabled);
        boolean active = hasState(android.R.attr.state_pressed) || hasState(android.R.attr.state_selected) || hasState(android.R.attr.state_focused);
        bounds.set(drawBounds);
        // Insets 1dp at the sides and 2dp at the top and bottom, and active tiles also sink 1dp.
        // At density 2, bounds of (0,0,100,60) become (2,4,98,56), and an active tile moves to a
        // top of 6.
        bounds.inset(density, density * 2f);
        if (active) {
            float translationY = density;
            bounds.offset(0f, translationY);
        }
        if (style == STYLE_BASKET) {
            paint.setColor(appContext.getColor(R.color.zz_sort_basket_glow));
            // After setColor, getAlpha is the colour's own alpha, so this combines it with the
            // drawable alpha. A colour alpha of 200 and a drawable alpha of 128 give 100.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            // The glow oval fills the bottom 30% of the bounds, inset 8% on each side.
            canvas.drawOval(bounds.left + bounds.width() * 0.08f, bounds.bottom - bounds.height() * 0.30f,
                    bounds.right - bounds.width() * 0.08f, bounds.bottom, paint);
            if (basketIcon == null) basketIcon = new GamePropDrawable(appContext, "basket");
            // The icon is a square, sized to the smaller of 96% of the width and 77% of the
            // height, then centred and bottom-aligned. Bounds of 96x52 give a size of about 40.
            float drawableIconSize = Math.min(bounds.width() * 0.96f, bounds.height() * 0.77f);
            basketIcon.setBounds((int) (bounds.centerX() - drawableIconSize / 2f), (int) (bounds.bottom - drawableIconSize),
                    (int) (bounds.centerX() + drawableIconSize / 2f), (int) bounds.bottom);
            basketIcon.setAlpha(alpha);
            basketIcon.draw(canvas);
            if (active || hasState(android.R.attr.state_activated)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * density);
                paint.setColor(appContext.getColor(R.color.zz_fg_green));
                paint.setAlpha(paint.getAlpha() * alpha / 255);
                canvas.drawRoundRect(bounds, 12f * density, 12f * density, paint);
                // Restores FILL because the paint is shared by later draws and branches.
                paint.setStyle(Paint.Style.FILL);
            }
        } else if (style == STYLE_STUDIO) {
            boolean selected = hasState(android.R.attr.state_selected)
                    || hasState(android.R.attr.state_activated)
                    || hasState(android.R.attr.state_focused);
            // A pressed studio tile shrinks another 1dp per side, on top of the 1dp downward
            // shift.
            if (hasState(android.R.attr.state_pressed)) bounds.inset(density, density);
            if (gradient == null || gradientTop != bounds.top || gradientBottom != bounds.bottom || gradientSelected != selected) {
                gradientTop = bounds.top;
                gradientBottom = bounds.bottom;
                gradientSelected = selected;
                int upper = appContext.getColor(selected ? R.color.zz_joy_selected : R.color.zz_studio_tile);
                int lower = appContext.getColor(selected ? R.color.zz_joy_selected : R.color.zz_studio_tile_lower);
                gradient = new LinearGradient(0f, bounds.top, 0f, bounds.bottom, upper, lower, Shader.TileMode.CLAMP);
            }
            paint.setShader(gradient);
            // Disabled tiles drop to 140/255 of the drawable alpha, so a full alpha of 255 becomes
            // 140.
            paint.setAlpha(enabledState ? alpha : alpha * 140 / 255);
            canvas.drawRoundRect(bounds, 14f * density, 14f * density, paint);
            // Clears the shader so the edge stroke uses the solid colour that follows, not the
            // gradient.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((selected ? 2.3f : 1.2f) * density);
            paint.setColor(appContext.getColor(selected ? R.color.zz_fg_green : R.color.zz_studio_edge));
            paint.setAlpha(enabledState ? alpha : alpha * 140 / 255);
            canvas.drawRoundRect(bounds, 14f * density, 14f * density, paint);
            // Only enabled, unselected tiles get the light inner ring, inset 2dp with a slightly
            // smaller radius.
            if (enabledState && !selected) {
                innerBounds.set(bounds);
                innerBounds.inset(2f * density, 2f * density);
                paint.setStrokeWidth(density);
                paint.setColor(appContext.getColor(R.color.zz_joy_light));
                paint.setAlpha(paint.getAlpha() * alpha / 255);
                canvas.drawRoundRect(innerBounds, 12f * density, 12f * density, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        } else if (style == STYLE_GOLD) {
            paint.setColor(appContext.getColor(active ? R.color.zz_fg_green_pressed : R.color.zz_fg_green));
            paint.setAlpha(enabledState ? alpha : alpha * 130 / 255);
            canvas.drawRoundRect(bounds, 16f * density, 16f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setColor(appContext.getColor(R.color.zz_fg_gold));
            // Combines the gold colour's own alpha with the same dimmed alpha used for the fill.
            paint.setAlpha(paint.getAlpha() * (enabledState ? alpha : alpha * 130 / 255) / 255);
            canvas.drawRoundRect(bounds, 16f * density, 16f * density, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            // Handles STYLE_WOOD and any value that matches no other branch. The nine-slice draw
            // uses the alpha set here, which is 120/255 when the tile is disabled.
            paint.setAlpha(enabledState ? alpha : alpha * 120 / 255);
            drawNineSlice(canvas, loadBitmap(appContext, R.drawable.zz_learning_wood), bounds, 14f * density);
            if (active) {
                paint.setColor(appContext.getColor(R.color.zz_fg_pressed));
                // The pressed overlay uses the tint colour's own alpha, scaled by the same dimmed
                // alpha.
                paint.setAlpha(paint.getAlpha() * (enabledState ? alpha : alpha * 120 / 255) / 255);
                canvas.drawRoundRect(bounds, 12f * density, 12f * density, paint);
            }
        }
        paint.setAlpha(alpha);
    }

    /**
     * Draws board art from three bitmaps fetched through the shared cache at construction, so all
     * painters reuse the same decoded images.
     */
    public static final class TileArtPainter {
        /**
         * Four sprite rectangles given as fractions of the props bitmap in left, top, right,
         * bottom order. drawProp indexes them with 0 to 3.
         */
        public static final float[][] spriteUvRects = {
                {0.025f, 0.004f, 0.467f, 0.498f},
                {0.508f, 0.004f, 0.995f, 0.502f},
                {0.010f, 0.506f, 0.552f, 0.986f},
                {0.558f, 0.545f, 0.959f, 0.937f}
        };

        public final Context context;
        public final Bitmap propsBitmap;
        public final Bitmap groundBitmap;
        public final Bitmap woodBitmap;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Rect srcRect = new Rect();
        public final Rect cropRect = new Rect();
        public final RectF dstRect = new RectF();
        public final RectF shadowRect = new RectF();
        public final RectF shadowOffsetRect = new RectF();
        public final Path roundClipPath = new Path();
        public final Path shadowClipPath = new Path();
        public final Path strokePath = new Path();

        public TileArtPainter(Context context) {
            this.context = context;
            propsBitmap = loadBitmap(context, R.drawable.zz_game_forest_props_v3);
            groundBitmap = loadBitmap(context, R.drawable.zz_game_forest_ground_v3);
            woodBitmap = loadBitmap(context, R.drawable.zz_learning_wood);
            // Sets a fixed crop covering 22–78% of the wood width and 32–70% of its height. A
            // 400x200 bitmap gives (88,64,312,140).
            cropRect.set((int) (woodBitmap.getWidth() * 0.22f), (int) (woodBitmap.getHeight() * 0.32f),
                    (int) (woodBitmap.getWidth() * 0.78f), (int) (woodBitmap.getHeight() * 0.70f));
        }

        public void drawGroundTile(Canvas canvas, float left, float top, float size) {
            dstRect.set(left, top, left + size, top + size);
            roundClipPath.rewind();
            // The corner radius is 3.5% of the tile size, and rewind lets the same Path object be
            // reused.
            roundClipPath.addRoundRect(dstRect, size * 0.035f, size * 0.035f, Path.Direction.CW);
            // save and restore keep the rounded clip limited to this one tile.
            canvas.save();
            canvas.clipPath(roundClipPath);
            canvas.drawBitmap(groundBitmap, null, dstRect, paint);
            canvas.restore();
        }

        public void drawProp(Canvas canvas, int spriteIndex, float centerX, float centerY, float width, boolean selected) {
            float[] sourceRect = spriteUvRects[spriteIndex];
            srcRect.set((int) (sourceRect[0] * propsBitmap.getWidth()), (int) (sourceRect[1] * propsBitmap.getHeight()),
                    (int) (sourceRect[2] * propsBitmap.getWidth()), (int) (sourceRect[3] * propsBitmap.getHeight()));
            // Fits the longer side to width while keeping the aspect ratio. A 120x90 sprite at
            // width 60 scales by 0.5 and is drawn at 60x45, centred.
            float scale = width / Math.max(srcRect.width(), srcRect.height());
            float drawW = srcRect.width() * scale;
            float drawH = srcRect.height() * scale;
            dstRect.set(centerX - drawW / 2f, centerY - drawH / 2f, centerX + drawW / 2f, centerY + drawH / 2f);
            // A selected prop is faded to 115/255 and gets a check mark drawn over it.
            paint.setAlpha(selected ? 115 : 255);
            canvas.drawBitmap(propsBitmap, srcRect, dstRect, paint);
            paint.setAlpha(255);
            if (selected) {
                paint.setColor(context.getColor(R.color.zz_fg_green));
                paint.setStrokeWidth(width * 0.07f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                strokePath.rewind();
                // The check mark is a three-point stroke whose offsets and thickness scale with
                // width.
                strokePath.moveTo(centerX - width * 0.13f, centerY);
                strokePath.lineTo(centerX - width * 0.02f, centerY + width * 0.10f);
                strokePath.lineTo(centerX + width * 0.18f, centerY - width * 0.12f);
                canvas.drawPath(strokePath, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        public void drawWoodTile(Canvas canvas, float left, float top, float size, boolean selected) {
            // A selected wood tile draws nothing at all.
            if (selected) return;
            // The face is inset from the cell, and the shadow is the same shape moved down 3.5%.
            // With size 100 at (0,0), the face is (5.5,4,94.5,92.5) and the shadow is
            // (5.5,7.5,94.5,96).
            shadowRect.set(left + size * 0.055f, top + size * 0.040f, left + size * 0.945f, top + size * 0.925f);
            paint.setColor(context.getColor(R.color.zz_fg_tile_shadow));
            shadowOffsetRect.set(shadowRect);
            shadowOffsetRect.offset(0f, size * 0.035f);
            canvas.drawRoundRect(shadowOffsetRect, size * 0.10f, size * 0.10f, paint);
            shadowClipPath.rewind();
            shadowClipPath.addRoundRect(shadowRect, size * 0.10f, size * 0.10f, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(shadowClipPath);
            // Resets the alpha after the shadow colour so the wood bitmap is drawn opaque.
            paint.setAlpha(255);
            canvas.drawBitmap(woodBitmap, cropRect, shadowRect, paint);
            paint.setColor(context.getColor(R.color.zz_fg_tile_wash));
            // The wash colour is painted over the wood inside the clip, so it tints only the face.
            canvas.drawRect(shadowRect, paint);
            canvas.restore();
            // The edge is stroked after restore, so the clip does not cut off half of its width.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size * 0.012f);
            paint.setColor(context.getColor(R.color.zz_fg_tile_edge));
            canvas.drawRoundRect(shadowRect, size * 0.10f, size * 0.10f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Every state change triggers a redraw and reports a change, because draw reads getState
        // directly each time.
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        // Only the no-style case ignores state, since it delegates drawing entirely.
        return style != STYLE_NONE;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and partial alpha leave transparent pixels, so the drawable reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
