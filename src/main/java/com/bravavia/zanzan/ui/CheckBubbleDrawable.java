/*
 * Paints a stateful backdrop for its anchor view. It draws a shadow oval near the bottom edge and
 * a paper-colored oval lifted 4dp above it. An outline is added when the view is selected, pressed
 * or focused, and a round check badge appears in the top-right corner when it is selected. draw
 * reads the state straight from the anchor view rather than from the drawable's state array, so
 * onStateChange only has to request a redraw. One Paint, oval and path are reused and restyled for
 * every shape, so draw restores fill style and full alpha before returning.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

public final class CheckBubbleDrawable extends Drawable {
    public final View anchorView;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ovalRect = new RectF();
    public final Path checkPath = new Path();

    public CheckBubbleDrawable(View anchorView) {
        this.anchorView = anchorView;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float density = anchorView.getResources().getDisplayMetrics().density;
        // The oval spans the width minus 8dp on each side and runs from 34dp to 7dp above the
        // bottom edge; at density 2, 200x200 bounds give 16..184 across and 132..186 down.
        ovalRect.set(bounds.left + 8f * density, bounds.bottom - 34f * density,
                bounds.right - 8f * density, bounds.bottom - 7f * density);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(anchorView.getContext().getColor(R.color.zz_theme_easel));
        // A pressed view gets a darker shadow oval than an idle one.
        strokePaint.setAlpha(anchorView.isPressed() ? 220 : 170);
        canvas.drawOval(ovalRect, strokePaint);
        // Shifting the same rectangle up 4dp leaves the shadow oval showing as a darker rim under
        // the paper oval.
        ovalRect.offset(0, -4f * density);
        strokePaint.setColor(anchorView.getContext().getColor(R.color.zz_reading_paper));
        strokePaint.setAlpha(235);
        canvas.drawOval(ovalRect, strokePaint);
        if (anchorView.isSelected() || anchorView.isPressed() || anchorView.isFocused()) {
            strokePaint.setColor(anchorView.getContext().getColor(R.color.zz_reading_leaf));
            strokePaint.setAlpha(255);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3f * density);
            // The outline traces the lifted paper oval with a 3dp stroke.
            canvas.drawOval(ovalRect, strokePaint);
        }
        if (anchorView.isSelected()) {
            // The badge center is 24dp in from the right and 26dp down from the top, with a 17dp
            // radius, so the badge stays 7dp from the right edge and 9dp from the top.
            float cx = bounds.right - 24f * density;
            float cy = bounds.top + 26f * density;
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(anchorView.getContext().getColor(R.color.zz_reading_leaf));
            strokePaint.setAlpha(255);
            canvas.drawCircle(cx, cy, 17f * density, strokePaint);
            strokePaint.setColor(anchorView.getContext().getColor(R.color.zz_reading_paper));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3f * density);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            checkPath.reset();
            // The check is two stroked segments: down-right 6dp to a corner, then up-right to 9dp
            // right of center.
            checkPath.moveTo(cx - 8f * density, cy);
            checkPath.lineTo(cx - 2f * density, cy + 6f * density);
            checkPath.lineTo(cx + 9f * density, cy - 6f * density);
            canvas.drawPath(checkPath, strokePaint);
        }
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAlpha(255);
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Returning true tells the framework the state change altered the drawing.
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
