/*
 * Wraps a resource-backed drawable chosen by variant number and adds per-variant decoration around
 * it. Each draw sizes the delegate to this drawable's bounds and, for variants 4 and 5, clips it
 * to an outline polygon that is scaled to fit and centred. It then restores the canvas and paints
 * stroked overlays with its own paint for variants 2 and 3. Alpha and colour filter are forwarded
 * only to the delegate, so those overlays ignore them.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DecorativeDrawable extends Drawable {
    public final int variant;
    public final Drawable delegate;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public DecorativeDrawable(Context context, int variant) {
        this.variant = variant;
        // The delegate key is a fixed prefix followed by the variant number, so each variant gets
        // its own resource.
        this.delegate = new ResourceDrawable(context, "v341:measure:" + variant);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        delegate.setBounds(bounds);
        // The save and restore limit the polygon clip to the delegate, so the overlays drawn after
        // the restore are not clipped.
        int saved = canvas.save();
        // Variants 4 and 5 clip the delegate to an outline polygon
        if (variant == 4 || variant == 5) {
            float w = variant == 4 ? 400f : 423f;
            float h = variant == 4 ? 372f : 402f;
            // Fits the w by h design box inside the bounds while keeping its shape. For example,
            // variant 4 in 200 by 200 bounds gives min(0.5, 0.538) = 0.5, a 200 by 186 polygon,
            // and dy = centerY - 93.
            float scale = Math.min(bounds.width() / w, bounds.height() / h);
            float dx = bounds.exactCenterX() - w * scale / 2f;
            float dy = bounds.exactCenterY() - h * scale / 2f;
            float[] points = variant == 4
                ? new float[]{0, 0, 385, 0, 385, 229, 400, 229, 400, 372, 0, 372}
                : new float[]{0, 0, 423, 0, 423, 402, 37, 402, 37, 129, 0, 89};
            Path path = new Path();
            path.moveTo(points[0] * scale + dx, points[1] * scale + dy);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i] * scale + dx, points[i + 1] * scale + dy);
            }
            path.close();
            canvas.clipPath(path);
        }
        delegate.draw(canvas);
        canvas.restoreToCount(saved);
        if (variant == 2) {
            // scale is the height of the largest box with a 0.716 width-to-height ratio that fits
            // the bounds. For example, 716 by 1000 bounds give scale 1000 and width 716.
            float scale = Math.min(bounds.height(), bounds.width() / 0.716f);
            float width = scale * 0.716f;
            float cx = bounds.exactCenterX() + width * 0.025f;
            float cy = bounds.exactCenterY();
            float rx = width * 0.190f;
            float ry = scale * 0.075f;
            paint.setColor(0xFF2F785E);
            // The stroke grows with the box width but never drops below 2 pixels.
            paint.setStrokeWidth(Math.max(2f, width / 65f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx - rx, cy - ry, cx + rx, cy + ry, paint);
            canvas.drawLine(cx - rx - width * 0.06f, cy - ry + scale * 0.06f, cx - rx + width * 0.06f, cy - ry - scale * 0.06f, paint);
            canvas.drawLine(cx + rx - width * 0.06f, cy + ry + scale * 0.06f, cx + rx + width * 0.06f, cy + ry - scale * 0.06f, paint);
        }
        if (variant == 3) {
            float width = bounds.width();
            float rule = width / 4.05f;
            float left = bounds.left;
            float centerY = bounds.exactCenterY();
            float top = centerY - rule / 2f;
            paint.setColor(0xFF72532E);
            paint.setStrokeWidth(Math.max(1f, width / 150f));
            // Draws eleven ticks spaced from 6% to 94% of the width; ticks with an even index
            // reach half the rule height, and the others reach 35%.
            for (int i = 0; i <= 10; i++) {
                float x = left + width * (0.060f + 0.088f * i);
                boolean major = i % 2 == 0;
                canvas.drawLine(x, top + rule * 0.100f, x, top + rule * (major ? 0.500f : 0.350f), paint);
            }
        }
    }

    /**
     * Only the delegate fades, while the overlay paint keeps its fixed opaque colours.
     */
    @Override public void setAlpha(int alpha) { delegate.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { delegate.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
