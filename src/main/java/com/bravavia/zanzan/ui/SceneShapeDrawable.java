/*
 * Fills and then outlines one of three shapes in a square 80% of the smaller side of its bounds.
 * The constructor fixes a fill colour chosen by shape and a shared ink colour; draw rebuilds the
 * path on each call and draws it twice with the one Paint, filled and then stroked.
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

import com.bravavia.zanzan.R;

/** A plain scene shape fitted and centred in its bounds: 0 star, 1 circle, 2 square. */
public final class SceneShapeDrawable extends Drawable {
    public final int shape;
    public final int fillColor;
    public final int inkColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Kept apart from the Paint because each setColor call also replaces the Paint's alpha, so
     * draw reapplies this value after every colour change.
     */
    public int alpha = 255;

    public SceneShapeDrawable(Context context, int shape) {
        this.shape = shape;
        // Any shape value other than 0 or 1 gets the roof colour here and the square path in draw.
        fillColor = context.getColor(shape == 0 ? R.color.zz_game_sun : shape == 1 ? R.color.zz_game_accent : R.color.zz_game_roof);
        inkColor = context.getColor(R.color.zz_game_ink);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For example, 100x60 bounds give size 48 and r 24.
        float size = Math.min(b.width(), b.height()) * .8f, cx = b.exactCenterX(), cy = b.exactCenterY(), r = size / 2;
        path.reset();
        if (shape == 0) {
            // Five outer points with inner points at 40% of the radius, the first pointing up.
            for (int i = 0; i < 10; i++) {
                // Angles step by 36 degrees from -90, which points up because canvas y grows
                // downward.
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = i % 2 == 0 ? r : r * .4f;
                float x = cx + (float) Math.cos(angle) * radius, y = cy + (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
        } else if (shape == 1) path.addCircle(cx, cy, r, Path.Direction.CW);
        else path.addRect(cx - r, cy - r, cx + r, cy + r, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Scales with the shape but never drops below one pixel; size 48 gives a 2 px outline.
        paint.setStrokeWidth(Math.max(1f, size / 24f));
        paint.setColor(inkColor);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
