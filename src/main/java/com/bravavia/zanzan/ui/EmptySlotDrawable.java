/*
 * Draws an empty-slot placeholder: a dashed rounded rectangle inset from the drawable's bounds,
 * with a solid cross at the centre. Every size is in pixels scaled by display density, which is
 * read once in the constructor. setAlpha stores a level that draw combines with the edge color's
 * own alpha on each call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/** 空槽占位——虚线圆角方框 + 中心十字。 */
public final class EmptySlotDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int edgeColor;
    public final DashPathEffect dashEffect;
    public final float density;
    public final RectF bounds = new RectF();
    private int alphaLevel = 255;

    public EmptySlotDrawable(Context context) {
        edgeColor = context.getColor(R.color.zz_sl_edge);
        density = context.getResources().getDisplayMetrics().density;
        // Dashes are 4dp on and 3dp off, built once from the density.
        dashEffect = new DashPathEffect(new float[]{4f * density, 3f * density}, 0f);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        bounds.set(b);
        // Insets 12% from each side, so 100×100 bounds give a 76×76 frame whose top-left corner is
        // at 12,12.
        bounds.inset(b.width() * 0.12f, b.height() * 0.12f);
        paint.setColor(edgeColor);
        // Scales the color's own alpha by alphaLevel, so an opaque edge color at level 128 gives
        // 255*128/255 = 128.
        paint.setAlpha(Color.alpha(edgeColor) * alphaLevel / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setPathEffect(dashEffect);
        canvas.drawRoundRect(bounds, 8f * density, 8f * density, paint);
        // Clears the dash so the cross below is drawn solid, with the same color, alpha and stroke
        // width.
        paint.setPathEffect(null);

        // 中心十字
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Each arm runs 13% of the width from the centre, so the cross spans 26% of the width both
        // ways; the vertical arm also uses the width.
        float cs = b.width() * 0.13f;
        canvas.drawLine(b.exactCenterX() - cs, b.exactCenterY(), b.exactCenterX() + cs, b.exactCenterY(), paint);
        canvas.drawLine(b.exactCenterX(), b.exactCenterY() - cs, b.exactCenterX(), b.exactCenterY() + cs, paint);
    }

    /**
     * The stored level is what draw uses; draw recomputes the paint alpha itself.
     */
    @Override public void setAlpha(int alpha) { alphaLevel = alpha; paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
