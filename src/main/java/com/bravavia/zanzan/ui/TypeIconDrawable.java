/*
 * Draws one of several small glyph icons, chosen by an int type, onto a 24-unit grid scaled to its
 * bounds. The glyphs use two colours taken from resources: a sign colour for the filled background
 * and a dark colour for the strokes or text. The icon measures 23 dp square both as its intrinsic
 * size and as its default bounds, and any alpha it is given is applied through an offscreen layer
 * rather than through the paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class TypeIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int type;
    /**
     * The size is in pixels, so at a density of 3 it comes to round(69) = 69.
     */
    public final int size;
    public final int darkColor;
    public final int signColor;
    /**
     * This value is only read in draw; 255 skips the layer.
     */
    public int alpha = 255;

    public TypeIconDrawable(Context context, int type) {
        this.type = type;
        this.size = Math.round(23 * context.getResources().getDisplayMetrics().density);
        this.darkColor = context.getColor(R.color.zz_learning_night_wood_dark);
        this.signColor = context.getColor(R.color.zz_forest_sign_dark);
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        // Every setColor below resets the paint alpha, so a partial alpha is applied through a layer.
        int save = alpha < 255 ? canvas.saveLayerAlpha(new RectF(getBounds()), alpha) : canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds, so 23 dp bounds scale each unit to just under 1
        // dp.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(signColor);
        paint.setStyle(Paint.Style.FILL);
        // Types 0 to 4 get their own shapes, and every other value falls through to the final
        // path-and-line glyph.
        if (type == 0) {
            canvas.drawRoundRect(2, 4, 22, 21, 2, 2, paint);
            paint.setColor(darkColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            canvas.drawLine(12, 5, 12, 20, paint);
            canvas.drawLine(5, 8, 9, 9, paint);
            canvas.drawLine(15, 9, 19, 8, paint);
        } else if (type == 1 || type == 2) {
            canvas.drawRoundRect(1, 3, 23, 22, 3, 3, paint);
            paint.setColor(darkColor);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            // "123" is drawn at 15 units and "ABC" at 9, both centred on x = 12 with a baseline at
            // 17.
            paint.setTextSize(type == 1 ? 15 : 9);
            canvas.drawText(type == 1 ? "123" : "ABC", 12, 17, paint);
        } else if (type == 3) {
            canvas.drawCircle(10, 10, 8, paint);
            paint.setColor(darkColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            canvas.drawCircle(10, 10, 6, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(16, 16, 22, 22, paint);
        } else if (type == 4) {
            canvas.drawRoundRect(2, 3, 22, 22, 3, 3, paint);
            paint.setColor(darkColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawLine(6, 8, 18, 8, paint);
            canvas.drawLine(6, 13, 13, 13, paint);
            canvas.drawLine(6, 18, 16, 18, paint);
        } else {
            Path drop = new Path();
            drop.moveTo(4, 20);
            drop.cubicTo(1, 7, 12, 2, 22, 2);
            drop.cubicTo(22, 14, 14, 23, 4, 20);
            canvas.drawPath(drop, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(darkColor);
            paint.setStrokeWidth(1.5f);
            canvas.drawLine(4, 21, 17, 7, paint);
        }
        // Later draws still inherit the stroke width, round cap and typeface from earlier type
        // branches, because only the style is reset here.
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) { this.alpha = alpha; }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public int getIntrinsicHeight() { return size; }
}
