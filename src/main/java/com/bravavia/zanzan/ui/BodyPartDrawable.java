/*
 * Draws a body-part demonstration figure. Each draw maps a unit square onto the largest centred
 * square of the bounds and lets FigureRenderer draw the shared outline there. It then rings the
 * part named at construction with one or two ellipses given in unit coordinates; a part matching
 * no case gets only the outline.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/**
 * 身体部位示范图：在统一的人像外轮廓上用椭圆高亮指定部位，未定义的部位只画外轮廓。
 */
public final class BodyPartDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final FigureRenderer outline;
    public final String part;
    public final int paperColor, goldColor;

    /**
     * 传给外轮廓绘制的姿态参数。
     */
    public static final float[] outlineParams = {-0.33f, 0.65f, 0.33f, 0.65f, 0f};

    public BodyPartDrawable(Context context, String part) {
        this.part = part;
        outline = new FigureRenderer(context);
        paperColor = context.getColor(R.color.zz_guided_paper);
        goldColor = context.getColor(R.color.zz_guided_gold);
    }

    /** 部位高亮椭圆：先画纸色粗描边，再叠金色细描边。 */
    public final void drawEllipse(Canvas canvas, float cx, float cy, float rx, float ry) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.055f);
        paint.setColor(paperColor);
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
        paint.setStrokeWidth(0.028f);
        paint.setColor(goldColor);
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For example, bounds of 200x100 give s = 100, a translate of (50, 0) and a scale of 100,
        // so (0.5, 0.5) lands on the bounds centre and the figure is never stretched.
        float s = Math.min(b.width(), b.height());
        // Restoring to this count afterwards undoes the translate and scale, so the caller's
        // canvas matrix comes back unchanged.
        int save = canvas.save();
        canvas.translate(b.exactCenterX() - s / 2f, b.exactCenterY() - s / 2f);
        canvas.scale(s, s);
        outline.drawBody(canvas, 0.5f, 0.36f, 0.40f, outlineParams);
        // A String switch throws NullPointerException on a null part, so a part must always be
        // given.
        switch (part) {
            case "head": // 头部
                drawEllipse(canvas, 0.5f, 0.216f, 0.155f, 0.140f);
                break;
            case "shoulder": // 左右肩端
                drawEllipse(canvas, 0.400f, 0.372f, 0.058f, 0.052f);
                drawEllipse(canvas, 0.600f, 0.372f, 0.058f, 0.052f);
                break;
            case "hand": // 左右前臂末端(手)
                drawEllipse(canvas, 0.368f, 0.620f, 0.060f, 0.060f);
                drawEllipse(canvas, 0.632f, 0.620f, 0.060f, 0.060f);
                break;
            case "body": // 躯干
                drawEllipse(canvas, 0.500f, 0.450f, 0.125f, 0.130f);
                break;
            case "knee": // 左右大腿末端
                drawEllipse(canvas, 0.364f, 0.708f, 0.063f, 0.050f);
                drawEllipse(canvas, 0.636f, 0.708f, 0.063f, 0.050f);
                break;
            case "foot": // 左右小腿末端(脚)
                drawEllipse(canvas, 0.342f, 0.840f, 0.080f, 0.052f);
                drawEllipse(canvas, 0.658f, 0.840f, 0.080f, 0.052f);
                break;
            // 未定义的部位只画轮廓
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // Only this drawable's own paint takes the filter, and that paint draws the highlight
        // ellipses.
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
