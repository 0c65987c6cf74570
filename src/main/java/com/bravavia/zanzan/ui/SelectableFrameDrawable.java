/*
 * Draws a framed panel from a shared materials sheet, choosing its source region and look from the
 * drawable's state and shape on each draw. Selected, focused or activated all count as selected,
 * and pressed shrinks the frame by a pixel and moves it down. Bounds less than 2.2 times as wide
 * as tall get one whole panel stretched to fit, with its own region when selected. Wider bounds
 * get a region drawn in three slices, plus an accent outline when selected.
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

public final class SelectableFrameDrawable extends Drawable {
    public final Bitmap materials;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final Rect sliceRect = new Rect();
    public final RectF boundsF = new RectF();
    public final RectF sliceDest = new RectF();
    public final int accentColor;
    /**
     * Kept apart from the paint because the outline's setColor replaces the paint's alpha; draw
     * reapplies it before any bitmap is drawn.
     */
    public int alpha = 255;

    public SelectableFrameDrawable(Context context) {
        this.accentColor = context.getColor(R.color.zz_fg_green);
        this.materials = TileDrawable.loadBitmap(context, R.drawable.zz_game_materials_v31);
    }

    /**
     * Linear scan of the current state array; an empty array gives false.
     */
    public final boolean hasState(int expected) {
        int[] states = getState();
        for (int state : states) {
            if (state == expected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        boundsF.set(getBounds());
        boolean selected = hasState(android.R.attr.state_selected)
                || hasState(android.R.attr.state_focused)
                || hasState(android.R.attr.state_activated);
        // For example, 200x100 bounds give 200 < 220 and take the stretched panel, while 300x100
        // bounds give 300 >= 220 and take the sliced path.
        boolean horizontal = boundsF.width() < boundsF.height() * 2.2f;
        // srcRect is set from sheet coordinates on every draw before the in-place scaling below;
        // without that reset each draw would shrink it again.
        if (horizontal) {
            if (selected) srcRect.set(49, 655, 600, 1191);
            else srcRect.set(674, 73, 1211, 590);
        } else {
            srcRect.set(17, 212, 638, 470);
        }
        // Source coordinates are given on a 1254x1254 sheet; scale them to the real bitmap size.
        srcRect.set(
                srcRect.left * materials.getWidth() / 1254,
                srcRect.top * materials.getHeight() / 1254,
                srcRect.right * materials.getWidth() / 1254,
                srcRect.bottom * materials.getHeight() / 1254);

        paint.setAlpha(alpha);
        // Applied before the branch so both drawing paths show the pressed shift.
        if (hasState(android.R.attr.state_pressed)) {
            boundsF.inset(1f, 1f);
            boundsF.offset(0f, 1f);
        }
        if (horizontal) {
            canvas.drawBitmap(materials, srcRect, boundsF, paint);
            return;
        }
        // Draw in three slices so the ends keep their proportions while the middle stretches.
        int corner = srcRect.width() / 5;
        float cornerWidth = Math.min(boundsF.width() / 3f, boundsF.height() * 0.72f);
        sliceRect.set(srcRect.left, srcRect.top, srcRect.left + corner, srcRect.bottom);
        sliceDest.set(boundsF.left, boundsF.top, boundsF.left + cornerWidth, boundsF.bottom);
        canvas.drawBitmap(materials, sliceRect, sliceDest, paint);

        sliceRect.set(srcRect.left + corner, srcRect.top, srcRect.right - corner, srcRect.bottom);
        sliceDest.set(boundsF.left + cornerWidth, boundsF.top, boundsF.right - cornerWidth, boundsF.bottom);
        canvas.drawBitmap(materials, sliceRect, sliceDest, paint);

        sliceRect.set(srcRect.right - corner, srcRect.top, srcRect.right, srcRect.bottom);
        sliceDest.set(boundsF.right - cornerWidth, boundsF.top, boundsF.right, boundsF.bottom);
        canvas.drawBitmap(materials, sliceRect, sliceDest, paint);
        // In the 300x100 example the outline is inset about 50 horizontally and 13 vertically with
        // a 30 corner radius; the style goes back to FILL, the paint's default, afterwards.
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accentColor);
            paint.setStrokeWidth(3f);
            sliceDest.set(boundsF);
            sliceDest.inset(cornerWidth * 0.70f, boundsF.height() * 0.13f);
            canvas.drawRoundRect(sliceDest, boundsF.height() * 0.30f, boundsF.height() * 0.30f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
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
        return PixelFormat.TRANSLUCENT;
    }
}
