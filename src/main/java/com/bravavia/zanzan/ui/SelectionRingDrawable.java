/*
 * Draws an oval ring inset 5 dp inside its bounds, styled from the owner view's state: the leaf
 * color when selected and gold otherwise, solid when selected or pressed and dashed otherwise. It
 * reports itself stateful and invalidates on every state change, so the owner's changes redraw the
 * ring. The alpha passed to setAlpha scales the ring color's own alpha on every draw.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

public final class SelectionRingDrawable extends Drawable
{
    public final View owner;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * Alpha from setAlpha; full at 255 until set.
     */
    private int ringAlpha = 255;

    public SelectionRingDrawable(View owner)
    {
        this.owner = owner;
    }

    @Override
    public void draw(Canvas canvas)
    {
        float density = owner.getResources().getDisplayMetrics().density;
        bounds.set(getBounds());
        // At density 2 the ring sits 10 px in from each edge, which keeps the 6 px stroke,
        // centered on the path, inside the bounds.
        bounds.inset(5 * density, 5 * density);

        // Solid ring while selected or pressed, dashed otherwise.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3 * density);
        strokePaint.setColor(owner.getContext().getColor(owner.isSelected() ? R.color.zz_reading_leaf : R.color.zz_theme_gold));
        // setColor has just reset the alpha to the color's own, so the stored alpha is reapplied
        // here: a color alpha of 255 with ringAlpha 128 gives 128.
        strokePaint.setAlpha(strokePaint.getAlpha() * ringAlpha / 255);
        strokePaint.setPathEffect(owner.isSelected() || owner.isPressed() ? null : new DashPathEffect(new float[]{6 * density, 5 * density}, 0));
        canvas.drawOval(bounds, strokePaint);
        // The dash is cleared after drawing so it is not left on the shared paint.
        strokePaint.setPathEffect(null);
    }

    @Override
    public boolean onStateChange(int[] stateSet)
    {
        // The style reads the owner view's flags rather than stateSet, so any state change simply
        // triggers a redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful()
    {
        return true;
    }

    @Override
    public void setAlpha(int alpha)
    {
        ringAlpha = alpha;
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

}
