/*
 * Draws a marker whose look follows the host view's selected state: a filled badge with a check
 * stroke over a soft shadow when selected, and a dashed ring otherwise. Selection is read from the
 * view on every draw rather than from the drawable's own state array, so onStateChange and
 * setAlpha only invalidate to force a redraw. Every coordinate is a fraction of the bounds width
 * or height, so the marker scales with whatever bounds it is given.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

public final class SelectionMarkerDrawable extends Drawable {
    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    public SelectionMarkerDrawable(View view) { this.view = view; }
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds(); float w = bounds.width(), h = bounds.height();
        // The colour depends on view.isSelected(), not on the state array passed to onStateChange.
        paint.setColor(view.getContext().getColor(view.isSelected() ? R.color.zz_game_accent : R.color.zz_game_sun));
        paint.setAlpha(alpha);
        if (view.isSelected()) {
            paint.setStyle(Paint.Style.FILL);
            // The shadow uses alpha 85 of 255, scaled by the drawable alpha. The drawable alpha is restored for the badge.
            paint.setAlpha(85 * alpha / 255);
            // The shadow is a flat oval across the bottom strip, from 78% to 96% of the height,
            // inset 8% of the width on each side.
            canvas.drawOval(bounds.left + w * .08f, bounds.top + h * .78f, bounds.right - w * .08f, bounds.bottom - h * .04f, paint);
            paint.setAlpha(alpha);
            // The badge sits near the bottom-right corner with a radius of 12% of the width; the
            // check drawn next is centred on it.
            canvas.drawCircle(bounds.right - w * .13f, bounds.bottom - h * .14f, w * .12f, paint);
            paint.setColor(view.getContext().getColor(R.color.zz_reading_paper));
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(w * .035f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            // Three points form the check mark: down-right to a low point, then up-right past the
            // badge centre.
            path.moveTo(bounds.right - w * .19f, bounds.bottom - h * .14f);
            path.lineTo(bounds.right - w * .14f, bounds.bottom - h * .10f);
            path.lineTo(bounds.right - w * .07f, bounds.bottom - h * .19f);
            canvas.drawPath(path, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(w * .035f);
            // Dashes are 8% of the width long with 6% gaps, so the ring stays evenly dashed at any
            // size.
            paint.setPathEffect(new DashPathEffect(new float[]{w * .08f, w * .06f}, 0));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), w * .42f, paint);
            // The dash effect is cleared so it does not carry into the selected branch on a later
            // draw with the same paint.
            paint.setPathEffect(null);
        }
        paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Returning true reports that the drawable's appearance may have changed, which is needed
     * because it tracks selection.
     */
    @Override protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * The shapes never cover the full bounds, so the drawable is always reported as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }
}
