/*
 * Draws one region of a shared bitmap sheet as a view background, picked by `mode`. The two grid
 * modes use nine-slice scaling: the source region and the bounds are each split into a 3×3 grid,
 * and corner cells keep a bounded size while edge and centre cells stretch. The plain and circle
 * modes stretch their whole region, and circle first squares the bounds. A pressed state shrinks
 * the art and shifts it down. Selected or focused states add a green pill outline in every mode
 * except the small grid. applyPadding reuses the large grid's inset sizing so text padding lines
 * up with the art.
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
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class GridBackground extends Drawable {
    /**
     * Each mode value is also the index of its region in SOURCE_RECTS, so the two must keep the
     * same order.
     */
    public static final int MODE_GRID_LARGE = 0;
    public static final int MODE_GRID_SMALL = 1;
    public static final int MODE_PLAIN = 2;
    public static final int MODE_CIRCLE = 3;

    /**
     * Pixel regions within the zz_creation_controls_v30 bitmap, one per mode.
     */
    public static final Rect[] SOURCE_RECTS = new Rect[]{
            new Rect(15, 55, 825, 475),
            new Rect(860, 148, 1477, 403),
            new Rect(48, 552, 925, 947),
            new Rect(969, 502, 1400, 924)
    };

    public final Context context;
    public final Bitmap bitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final RectF cellDst = new RectF();
    public final Rect cellSrc = new Rect();
    /**
     * Scratch arrays reused on every draw. Four edges per axis bound the three slices of the
     * nine-slice grid.
     */
    public final int[] xEdges = new int[4];
    public final int[] yEdges = new int[4];
    public final float[] xPositions = new float[4];
    public final float[] yPositions = new float[4];
    public final int mode;
    public int alpha = 0xff;

    public GridBackground(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_creation_controls_v30);
    }

    /**
     * Adds the large-grid inset plus a fixed breathing space, with the same value on both
     * horizontal sides and on both vertical sides. For example, horizontal 100 gives 16 px, unless
     * zz_scene_title_end is smaller, plus the breathing dimension.
     */
    public static void applyPadding(TextView view, int horizontal, int vertical) {
        Context context = view.getContext();
        int h = Math.round(scaledInset(context, horizontal, true));
        int v = Math.round(scaledInset(context, vertical, false));
        int breathing = context.getResources().getDimensionPixelSize(R.dimen.zz_scene_title_breathing);
        h += breathing;
        v += breathing;
        view.setPadding(h, v, h, v);
    }

    /**
     * Takes 16% of the requested size horizontally or 27% vertically, capped by a dimension
     * resource. For example, 200 horizontally gives 32, or the cap if that is smaller.
     */
    public static float scaledInset(Context context, float requested, boolean horizontal) {
        float fraction = horizontal ? 0.16f : 0.27f;
        float max = context.getResources().getDimension(horizontal ? R.dimen.zz_scene_title_end : R.dimen.zz_scene_title_leaf);
        return Math.min(requested * fraction, max);
    }

    public final boolean hasState(int state) {
        for (int value : getState()) {
            if (value == state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // The pressed look insets by 1.5% per side, then shifts down by 2% of the new height. For
        // example, 200×100 bounds become 194×97, moved down by about 1.94.
        if (hasState(android.R.attr.state_pressed)) {
            bounds.inset(bounds.width() * 0.015f, bounds.height() * 0.015f);
            bounds.offset(0, bounds.height() * 0.02f);
        }
        if (mode == MODE_CIRCLE) {
            // Uses the shorter side as the diameter of a square centred on the original centre.
            float diameter = Math.min(bounds.width(), bounds.height());
            bounds.set(
                    bounds.centerX() - diameter / 2f,
                    bounds.centerY() - diameter / 2f,
                    bounds.centerX() + diameter / 2f,
                    bounds.centerY() + diameter / 2f);
        }
        paint.setAlpha(alpha);
        if (mode == MODE_GRID_SMALL || mode == MODE_GRID_LARGE) {
            Rect source = SOURCE_RECTS[mode];
            // Corner cells are one fifth of the source width and one quarter of its height, using
            // integer division. For the small grid (617×255) that gives 123×63.
            int sourceCellHeight = source.height() / 4;
            int sourceCellWidth = source.width() / 5;
            float density = context.getResources().getDisplayMetrics().density;
            // Destination corners are at most 20% of the bounds and at most 18 dp tall and 36 dp
            // wide.
            float destinationHeight = Math.min(bounds.height() * 0.2f, 18f * density);
            float destinationWidth = Math.min(bounds.width() * 0.2f, 36f * density);

            xEdges[0] = source.left;
            xEdges[1] = source.left + sourceCellWidth;
            xEdges[2] = source.right - sourceCellWidth;
            xEdges[3] = source.right;
            yEdges[0] = source.top;
            yEdges[1] = source.top + sourceCellHeight;
            yEdges[2] = source.bottom - sourceCellHeight;
            yEdges[3] = source.bottom;
            if (mode == MODE_GRID_LARGE) {
                // Fixed inner slice edges, with insets sized like the scene title padding.
                xEdges[1] = 200;
                xEdges[2] = 660;
                yEdges[1] = 218;
                yEdges[2] = 325;
                // These replace the 20% caps. Because scaledInset never exceeds 16% or 27% of the
                // bounds, the inner edges never cross.
                destinationWidth = scaledInset(context, bounds.width(), true);
                destinationHeight = scaledInset(context, bounds.height(), false);
            }

            xPositions[0] = bounds.left;
            xPositions[1] = bounds.left + destinationWidth;
            xPositions[2] = bounds.right - destinationWidth;
            xPositions[3] = bounds.right;
            yPositions[0] = bounds.top;
            yPositions[1] = bounds.top + destinationHeight;
            yPositions[2] = bounds.bottom - destinationHeight;
            yPositions[3] = bounds.bottom;
            // Corner cells scale to the destination corner size, edge cells stretch along one
            // axis, and the centre stretches along both.
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    cellSrc.set(xEdges[column], yEdges[row], xEdges[column + 1], yEdges[row + 1]);
                    cellDst.set(xPositions[column], yPositions[row], xPositions[column + 1], yPositions[row + 1]);
                    canvas.drawBitmap(bitmap, cellSrc, cellDst, paint);
                }
            }
        } else {
            // Plain and circle modes stretch the whole region into the bounds with no slicing.
            canvas.drawBitmap(bitmap, SOURCE_RECTS[mode], bounds, paint);
        }
        if (mode != MODE_GRID_SMALL && (hasState(android.R.attr.state_selected) || hasState(android.R.attr.state_focused))) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
            paint.setColor(context.getColor(R.color.zz_fg_green));
            // setColor replaces the paint's alpha, so the drawable alpha is applied again.
            paint.setAlpha(alpha);
            RectF selectedBounds = new RectF(bounds);
            selectedBounds.inset(bounds.width() * 0.1f, bounds.height() * 0.14f);
            // A radius of half the height makes the ends fully round, giving a pill shape.
            canvas.drawRoundRect(selectedBounds, selectedBounds.height() / 2f, selectedBounds.height() / 2f, paint);
            // Restores the fill style, because the paint is shared with the bitmap draws on later
            // frames.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] states) {
        // Redraws on every state change, so the pressed offset and selection outline follow the
        // view.
        invalidateSelf();
        return true;
    }

    /**
     * Crops the centre of the bitmap to the aspect ratio of the bounds, then fills them. The
     * bitmap is requested from TileDrawable on every draw.
     */
    public static final class CenterCropDrawable extends Drawable {
        public final Context context;
        public final int resId;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Rect srcRect = new Rect();
        public final RectF dstRect = new RectF();

        public CenterCropDrawable(Context context, int resId) {
            this.context = context;
            this.resId = resId;
        }

        @Override
        public void draw(Canvas canvas) {
            Bitmap image = TileDrawable.loadBitmap(context, resId);
            dstRect.set(getBounds());
            srcRect.set(0, 0, image.getWidth(), image.getHeight());
            // Dividing by at least 1 avoids division by zero when the bounds have no height. For
            // example, a 400×200 image in 300×300 bounds gives a target ratio of 1, so the first
            // branch keeps a 200-wide strip from x 100 to 300.
            float targetRatio = dstRect.width() / Math.max(1f, dstRect.height());
            float sourceRatio = (float) image.getWidth() / image.getHeight();
            if (sourceRatio > targetRatio) {
                int width = Math.round(image.getHeight() * targetRatio);
                srcRect.left = (image.getWidth() - width) / 2;
                srcRect.right = srcRect.left + width;
            } else {
                // Otherwise the image is relatively taller, so a centred band of full width is
                // kept.
                int height = Math.round(image.getWidth() / targetRatio);
                srcRect.top = (image.getHeight() - height) / 2;
                srcRect.bottom = srcRect.top + height;
            }
            // Fills the sky colour first, so transparent parts of the bitmap show that colour
            // instead of whatever was drawn before.
            canvas.drawColor(context.getColor(R.color.zz_creation_sky));
            canvas.drawBitmap(image, srcRect, dstRect, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
