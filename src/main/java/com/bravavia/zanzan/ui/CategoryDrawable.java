/*
 * Draws one of several small item pictures, chosen by itemId, into the drawable's bounds. All
 * shapes use a fixed 0..100 coordinate grid that is scaled to the bounds. The colors are resolved
 * once at construction. One shared Paint is reused for every shape: setPaintColor resets it before
 * each shape and folds the drawable's alpha into the color's own alpha. Ids other than the three
 * with their own branches fall through to a framed square with a line pattern.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class CategoryDrawable extends Drawable {
    /**
     * Chooses the branch in draw. spoon182, bowl182 and umbrella182 have their own shapes. Any
     * other id gets the framed square: cloth182 adds a grid, napkin182 a diagonal, and every other
     * id three horizontal lines.
     */
    public final String itemId;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept separately because Paint.setColor overwrites the paint's alpha, so each later
     * setPaintColor call must apply this value again.
     */
    private int drawAlpha = 255;
    public final int inkColor;
    public final int blueColor;
    public final int paperColor;
    public final int yellowColor;
    public final int greenColor;

    /**
     * The colors are copied into final fields here, so draw uses the colors resolved at
     * construction.
     */
    public CategoryDrawable(Context context, String itemId) {
        this.itemId = itemId;
        inkColor = context.getColor(R.color.zz_game_ink);
        blueColor = context.getColor(R.color.zz_sort_blue);
        paperColor = context.getColor(R.color.zz_game_paper);
        yellowColor = context.getColor(R.color.zz_sort_yellow);
        greenColor = context.getColor(R.color.zz_fg_green);
    }

    /**
     * Uses an exact, case-sensitive match against six ids. A null id throws a NullPointerException
     * from equals.
     */
    public static boolean isUtensilId(String itemId) {
        return itemId.equals("spoon182") || itemId.equals("bowl182")
                || itemId.equals("napkin182") || itemId.equals("umbrella182")
                || itemId.equals("paper182") || itemId.equals("cloth182");
    }

    /**
     * Every shape starts from fill style at width 3. setColor resets alpha, so the drawable's
     * alpha is applied again on top of the color's own.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        // For example, a color with alpha 255 and drawAlpha 128 gives 255*128/255 = 128, and a
        // color with alpha 128 gives 64.
        paint.setAlpha(Color.alpha(color) * drawAlpha / 255);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // A 200x100 bounds scales x by 2 and y by 1, so the shapes stretch with the aspect ratio
        // rather than keeping it.
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
        if (itemId.equals("spoon182")) {
            setPaintColor(yellowColor);
            // Painter's order: the handle is drawn first, the blue head covers its top, and the
            // paper oval hollows out the head.
            canvas.drawRoundRect(43, 35, 57, 98, 7, 7, paint);
            setPaintColor(blueColor);
            canvas.drawOval(25, 2, 75, 55, paint);
            setPaintColor(paperColor);
            canvas.drawOval(33, 8, 67, 40, paint);
        } else if (itemId.equals("bowl182")) {
            setPaintColor(blueColor);
            // With useCenter true, the 0..180 degree sweep fills the lower half of the oval as a
            // bowl. The paper oval then covers its rim, and the loop places four circles at x =
            // 25, 42, 59 and 76.
            canvas.drawArc(5, 10, 95, 95, 0, 180, true, paint);
            setPaintColor(paperColor);
            canvas.drawOval(5, 35, 95, 60, paint);
            setPaintColor(yellowColor);
            for (int i = 0; i < 4; i++) canvas.drawCircle(25 + i * 17, 47, 7, paint);
        } else if (itemId.equals("umbrella182")) {
            setPaintColor(yellowColor);
            // setPaintColor always resets the paint to FILL at width 3, so the stroke style and
            // width must be set after it.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            canvas.drawLine(50, 12, 50, 80, paint);
            canvas.drawArc(30, 69, 50, 94, 0, 180, false, paint);
            setPaintColor(blueColor);
            // The canopy is the upper half-disc, drawn after the shaft so that it covers the
            // shaft's top.
            canvas.drawArc(3, 10, 97, 97, 180, 180, true, paint);
            setPaintColor(paperColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawLine(50, 11, 25, 53, paint);
            canvas.drawLine(50, 11, 75, 53, paint);
        } else {
            // cloth182 fills blue. Every other id reaching this branch fills with the paper color.
            setPaintColor(itemId.equals("cloth182") ? blueColor : paperColor);
            canvas.drawRoundRect(8, 8, 92, 92, 8, 8, paint);
            setPaintColor(inkColor);
            // A faint outline at alpha 90, restored to the drawable's alpha afterwards.
            paint.setAlpha(90 * drawAlpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(8, 8, 92, 92, 8, 8, paint);
            paint.setAlpha(drawAlpha);
            if (itemId.equals("cloth182")) {
                // i takes the values 20, 35, 50, 65 and 80, giving five lines in each direction.
                for (int i = 20; i < 90; i += 15) {
                    canvas.drawLine(14, i, 86, i, paint);
                    canvas.drawLine(i, 14, i, 86, paint);
                }
            } else if (itemId.equals("napkin182")) {
                canvas.drawLine(12, 88, 88, 12, paint);
            } else {
                // i takes the values 30, 47 and 64, so three lines are drawn; 81 stops the loop.
                for (int i = 30; i < 80; i += 17)
                    canvas.drawLine(23, i, 77, i, paint);
            }
        }
        // Returns the shared paint to FILL so that the next draw or setPaintColor call does not
        // inherit the stroke style.
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored so that later setPaintColor calls can scale each color's alpha by it.
        drawAlpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reports TRANSLUCENT, because any shape may carry partial alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
