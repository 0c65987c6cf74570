/*
 * Paints a pill-shaped wooden frame in three passes: a vertical light-to-dark gradient fill, nine
 * wavy grain strokes clipped to the pill, and an inner paper-coloured pill inset by the border
 * width. A single Paint is reused for every pass, so each pass resets style, shader, colour and
 * alpha before it draws. frameAlpha scales every pass instead of being stored on the paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class WoodGrainFrameDrawable extends Drawable {
    public final Paint grainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float borderWidth;
    private int frameAlpha = 255;
    public final Context context;

    public WoodGrainFrameDrawable(Context context) {
        this.context = context;
        this.borderWidth = context.getResources().getDimension(R.dimen.zz_forest_dock_border);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF outer = new RectF(getBounds());
        // A radius of half the height gives fully rounded ends whenever the bounds are wider than
        // they are tall.
        float radius = outer.height() / 2.0F;
        grainPaint.setStyle(Paint.Style.FILL);
        grainPaint.setShader(new LinearGradient(0.0F, outer.top, 0.0F, outer.bottom, context.getColor(R.color.zz_forest_wood_light), context.getColor(R.color.zz_forest_wood_dark), Shader.TileMode.CLAMP));
        grainPaint.setAlpha(frameAlpha);
        canvas.drawRoundRect(outer, radius, radius, grainPaint);
        // The shader must be cleared here, otherwise the gradient would override the grain colour
        // set below.
        grainPaint.setShader(null);
        Path clipPath = new Path();
        clipPath.addRoundRect(outer, radius, radius, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        grainPaint.setColor(context.getColor(R.color.zz_forest_grain));
        // The grain is drawn at 115 out of 255, scaled by frameAlpha; for example, frameAlpha 128
        // gives 115*128/255 = 57 in integer math.
        grainPaint.setAlpha(115 * frameAlpha / 255);
        grainPaint.setStyle(Paint.Style.STROKE);
        grainPaint.setStrokeWidth(borderWidth * 0.17F);
        for (int i = 0; i < 9; ++i) {
            // i from 0 to 8 places lines at eighths of the height, including the top and bottom
            // edges; each curve bends up by borderWidth at the left and down at the right.
            float y = outer.top + outer.height() * i / 8.0F;
            Path path = new Path();
            path.moveTo(outer.left, y);
            path.cubicTo(outer.left + outer.width() * 0.32F, y - borderWidth, outer.left + outer.width() * 0.68F, y + borderWidth, outer.right, y);
            canvas.drawPath(path, grainPaint);
        }
        canvas.restoreToCount(saveCount);
        grainPaint.setStyle(Paint.Style.FILL);
        outer.inset(borderWidth, borderWidth);
        grainPaint.setColor(context.getColor(R.color.zz_cottage_paper_light));
        // After setColor, getAlpha returns the colour resource's own alpha, which is then scaled
        // by frameAlpha.
        grainPaint.setAlpha(grainPaint.getAlpha() * frameAlpha / 255);
        // The radius shrinks by the inset so the inner pill's corners follow the outer ones.
        canvas.drawRoundRect(outer, radius - borderWidth, radius - borderWidth, grainPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        frameAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        grainPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the corners outside the pill stay transparent.
        return -3;
    }
}
