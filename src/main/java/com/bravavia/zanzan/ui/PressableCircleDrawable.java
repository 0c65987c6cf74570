/*
 * Draws a filled circle inset from its bounds whose look follows the target view's pressed,
 * selected and enabled state, read directly from the view on each draw rather than from the
 * drawable's own state set. Alpha set from outside is stored and multiplied into every paint
 * alpha.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

/** Circular control background with state scaling and translucent disabled alpha. */
public final class PressableCircleDrawable extends Drawable {
    public final View target;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int fillColor;
    private int drawAlpha = 255;

    public PressableCircleDrawable(View target, int fillColor) {
        this.target = target;
        this.fillColor = fillColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float density = target.getResources().getDisplayMetrics().density;
        // Example: 100-pixel bounds at density 2 give 50 - 14 = 36, shrinking to 32.4 while
        // pressed.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - 7f * density;
        if (target.isPressed()) {
            radius *= 0.9f;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // This runs on every draw, so alpha given through setAlpha is combined with it here.
        paint.setAlpha((target.isEnabled() ? 255 : 100) * drawAlpha / 255);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.max(1f, radius), paint);

        if (target.isSelected() || target.isPressed()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setColor(target.getContext().getColor(R.color.zz_feeling_accent));
            // The accent color's own alpha is scaled by the outside alpha, so the ring fades with
            // the fill.
            paint.setAlpha(paint.getAlpha() * drawAlpha / 255);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.max(1f, radius + 4f * density), paint);
        }
        // Restores the shared paint so the next draw starts from full alpha and fill style.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onStateChange(int[] states) {
        // Returning true after invalidating makes press and selection changes redraw at once.
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        drawAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
