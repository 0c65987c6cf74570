/*
 * Draws one of seven named item pictures as flat shapes inside a 100-unit design square, scaled to
 * fit the bounds and centred. isKnownItem reports whether a name is one of the seven, and draw
 * switches on the name, drawing nothing for any other. Every shape colour passes through
 * applyColor, which folds in the alpha last set by setAlpha.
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

import java.util.Arrays;

public final class ShapeCategoryDrawable extends Drawable {
    public final Context context; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final String itemName;
    /**
     * Kept apart from the paint because each applyColor overwrites the paint's alpha.
     */
    private int drawAlpha = 255;
    public ShapeCategoryDrawable(Context context, String itemName) { this.context = context; this.itemName = itemName; }
    public static boolean isKnownItem(String name) {
        return Arrays.asList("drum", "fish", "coin", "bed", "soap", "water", "小鸟").contains(name);
    }
    /**
     * Takes a colour resource id and scales that colour's own alpha by drawAlpha, so opaque at
     * drawAlpha 128 gives 128. It resets the style to fill so a stroke from an earlier shape
     * doesn't carry over.
     */
    public void applyColor(int color) { int c = context.getColor(color); paint.setColor(c); paint.setAlpha((c >>> 24) * drawAlpha / 255); paint.setStyle(Paint.Style.FILL); }
    @Override public void draw(Canvas canvas) {
        // The smaller side sets the scale so the square fits: 200x100 bounds give scale 1 and a
        // translation of (50, 0).
        Rect b = getBounds(); float scale = Math.min(b.width(), b.height()) / 100f; canvas.save();
        canvas.translate(b.exactCenterX() - 50f * scale, b.exactCenterY() - 50f * scale); canvas.scale(scale, scale);
        switch (itemName) {
            case "water": {
                // A teardrop built from three cubic curves that start and end at the tip (50, 9),
                // with a paper oval as a highlight.
                applyColor(R.color.zz_sort_blue); Path p = new Path(); p.moveTo(50, 9); p.cubicTo(38, 33, 19, 50, 24, 69); p.cubicTo(32, 96, 75, 92, 77, 66); p.cubicTo(79, 50, 62, 28, 50, 9); canvas.drawPath(p, paint);
                applyColor(R.color.zz_game_paper); canvas.drawOval(34, 52, 42, 74, paint); break;
            }
            case "soap":
                applyColor(R.color.zz_sort_red); canvas.drawRoundRect(12, 34, 85, 75, 18, 18, paint);
                applyColor(R.color.zz_game_paper); canvas.drawOval(24, 40, 70, 59, paint);
                // The bubbles are outlines only; the next applyColor resets the stroke style.
                applyColor(R.color.zz_sort_blue); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawCircle(78, 24, 11, paint); canvas.drawCircle(60, 14, 6, paint);
                break;
            case "小鸟": {
                // A blue body oval and head circle, a paper belly, a yellow triangle pointing
                // right, and an ink eye.
                applyColor(R.color.zz_sort_blue); canvas.drawOval(17, 36, 75, 86, paint); canvas.drawCircle(65, 29, 22, paint);
                applyColor(R.color.zz_game_paper); canvas.drawOval(30, 49, 59, 76, paint);
                applyColor(R.color.zz_sort_yellow); Path beak = new Path(); beak.moveTo(80, 31); beak.lineTo(98, 41); beak.lineTo(78, 46); beak.close(); canvas.drawPath(beak, paint);
                applyColor(R.color.zz_game_ink); canvas.drawCircle(69, 25, 3, paint); break;
            }
            case "bed":
                // Ink posts at each end, a blue mattress between them, and a paper pillow.
                applyColor(R.color.zz_game_ink); canvas.drawRoundRect(8, 28, 17, 88, 3, 3, paint); canvas.drawRect(82, 58, 91, 88, paint);
                applyColor(R.color.zz_sort_blue); canvas.drawRoundRect(17, 43, 91, 69, 5, 5, paint); applyColor(R.color.zz_game_paper); canvas.drawRoundRect(21, 36, 45, 51, 5, 5, paint);
                break;
            case "coin":
                applyColor(R.color.zz_sort_yellow); canvas.drawCircle(50, 50, 37, paint); applyColor(R.color.zz_game_ink); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawCircle(50, 50, 30, paint); canvas.drawLine(50, 28, 50, 72, paint);
                break;
            case "fish": {
                // A blue oval body with a triangular tail to the right.
                applyColor(R.color.zz_sort_blue); canvas.drawOval(12, 28, 72, 73, paint); Path tail = new Path(); tail.moveTo(62, 50); tail.lineTo(91, 25); tail.lineTo(91, 77); tail.close(); canvas.drawPath(tail, paint);
                applyColor(R.color.zz_game_ink); canvas.drawCircle(28, 42, 4, paint); break;
            }
            case "drum":
                applyColor(R.color.zz_sort_red); canvas.drawRoundRect(14, 35, 86, 80, 8, 8, paint);
                applyColor(R.color.zz_sort_yellow); canvas.drawOval(14, 20, 86, 48, paint);
                // Outlines the yellow top and zigzags three lines down the red body.
                applyColor(R.color.zz_game_ink); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawOval(14, 20, 86, 48, paint); canvas.drawLine(22, 48, 38, 77, paint); canvas.drawLine(38, 77, 53, 48, paint); canvas.drawLine(53, 48, 69, 77, paint);
                break;
        }
        // Pairs with the save in the first step so the translate and scale don't affect later
        // drawing on the caller's canvas.
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { drawAlpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
