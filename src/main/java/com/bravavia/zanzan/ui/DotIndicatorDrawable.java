/*
 * Paints a round indicator for the given view, choosing shape and colour from the view's selected
 * and pressed state on every draw. The view must stay attached, since its state is read during
 * drawing. State changes only trigger a redraw, and the alpha set through setAlpha scales the fill
 * colours at draw time.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class DotIndicatorDrawable extends Drawable {
    public final View view;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int alpha = 0xFF;

    public DotIndicatorDrawable(View view) {
        this.view = view;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float w = bounds.width();
        float h = bounds.height();
        paint.setStyle(Paint.Style.FILL);
        // Each fill colour carries its own alpha byte.
        paint.setColor(view.isSelected() ? 0x8063A5C5 : (view.isPressed() ? 0x707CBF6A : 0x26FFF0B8));
        // The colour's own alpha is scaled by the drawable alpha. For example, 0x80 (128) at alpha
        // 128 gives 128*128/255 = 64.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        if (view.isSelected()) {
            // The oval spans 8% to 92% of the width and 78% to 96% of the height.
            canvas.drawOval(bounds.left + w * 0.08f, bounds.top + h * 0.78f,
                    bounds.right - w * 0.08f, bounds.bottom - h * 0.04f, paint);
        } else {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), w * 0.40f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFF7D779);
            // The ring's alpha is set directly rather than scaled, because its colour is fully
            // opaque.
            paint.setAlpha(alpha);
            paint.setStrokeWidth(w * 0.025f);
            // Dash and gap lengths scale with the width. At a width of 100px this gives 7px dashes
            // and 5px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{w * 0.07f, w * 0.05f}, 0));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), w * 0.41f, paint);
            // Clearing the path effect and restoring FILL leaves the shared paint ready for the
            // next draw.
            paint.setPathEffect(null);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework call onStateChange.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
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
