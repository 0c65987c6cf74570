/*
 * Draws an icon for an item name, trying sources in a fixed order: a WordPropDrawable when its
 * index knows the name, then a GamePropDrawable, then a CardDrawable for a handful of names, and
 * finally shapes painted directly. The delegates are chosen once in the constructor and only
 * resized to this drawable's bounds on each draw. The hand-drawn shapes use a single shared Paint
 * through small helpers that set color and style before each draw, working in a 100 by 100 space
 * that draw scales to the bounds.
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

public final class ItemIconDrawable extends Drawable {
    public final Context context;
    public final String itemName;
    /**
     * Shared by every helper; each call overwrites its color and style, while stroke width and cap
     * stay as the last stroke set them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final GamePropDrawable secondaryDrawable;
    public final Drawable primaryDrawable;

    public ItemIconDrawable(Context context, String namere) {
        this.context = context;
        itemName = namere;
        // Chosen whenever WordPropDrawable.indexOfProp finds the name; it then wins over every
        // other source in draw.
        primaryDrawable = WordPropDrawable.indexOfProp(namere) >= 0 ? new WordPropDrawable(context, itemName) : null;
        // "plant" is kept out here so that draw falls through to the CardDrawable "tree" branch
        // instead.
        secondaryDrawable = GamePropDrawable.propIndexFor(itemName) < 0 || itemName.equals("plant") ? null : new GamePropDrawable(context, itemName);
    }

    public final void setFillColor(int color) {
        // The argument is a color resource id resolved through the Context, so callers pass
        // R.color values rather than packed ARGB ints.
        paint.setColor(context.getColor(color));
        // Resetting to FILL undoes a STROKE style left by an earlier step, so a fill after a
        // stroked outline stays solid.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void fillCircle(Canvas canvas, float cx, float cy, float radius, int color) {
        setFillColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    public final void fillRoundRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        setFillColor(color);
        // The 7-unit corner radius is in the icon's 100-unit space, so it scales with the icon.
        canvas.drawRoundRect(left, top, right, bottom, 7f, 7f, paint);
    }

    public final void strokeLine(Canvas canvas, float x1, float y1, float x2, float y2, int color, float stroke) {
        setFillColor(color);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Drawable drawable = primaryDrawable;
        if (drawable != null) {
            // Bounds are pushed to the delegate on every draw, so a bounds change on this drawable
            // is followed without extra overrides.
            drawable.setBounds(bounds);
            primaryDrawable.draw(canvas);
            return;
        }
        if (secondaryDrawable != null) {
            secondaryDrawable.setBounds(bounds);
            secondaryDrawable.draw(canvas);
            return;
        }
        String spec = null;
        // Reached only when neither delegate exists; these names, plus "plant", are rendered by a
        // fresh CardDrawable built on each draw.
        if (itemName.equals("兔")) spec = "rabbit";
        else if (itemName.equals("鸭")) spec = "duck";
        else if (itemName.equals("树") || itemName.equals("plant")) spec = "tree";
        else if (itemName.equals("草")) spec = "grass";
        else if (itemName.equals("花")) spec = "sunflower";
        if (spec != null) {
            CardDrawable icon = new CardDrawable(context, spec);
            icon.setBounds(bounds);
            icon.draw(canvas);
            return;
        }
        int save = canvas.save();
        // Example: bounds 200 wide and 120 tall at the origin give size 120, a translation to (40,
        // 0) and a scale of 1.2, so the 100 by 100 design fills a centered 120 by 120 square.
        float size = Math.min(bounds.width(), bounds.height());
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        canvas.scale(size / 100f, size / 100f);
        drawItemShape(canvas);
        // Restoring to the saved count undoes the translate and scale, leaving the caller's canvas
        // matrix as it was.
        canvas.restoreToCount(save);
    }

    // Draws the item inside a 100x100 coordinate space.
    public final void drawItemShape(Canvas canvas) {
        // Each branch matches one name exactly; any name not listed falls to the final else and
        // gets the generic sheet.
        if (itemName.equals("杯子")) {
            fillRoundRect(canvas, 17, 20, 69, 86, R.color.zz_bl_pants);
            setFillColor(R.color.zz_bl_pants);
            // The handle is an outlined oval of width 8; the next fillRoundRect switches back to
            // FILL for the rim.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            canvas.drawOval(60, 33, 89, 67, paint);
            fillRoundRect(canvas, 25, 27, 61, 36, R.color.zz_nl_sky);
        } else if (itemName.equals("碗") || itemName.equals("盘子")) {
            setFillColor(R.color.zz_bl_pants);
            canvas.drawOval(8, 29, 92, 78, paint);
            setFillColor(R.color.zz_nl_sky);
            // The inner oval ends at 51 for 碗 and 70 for 盘子, so the same outer shape shows a deep
            // or a shallow interior.
            canvas.drawOval(11, 27, 89, itemName.equals("碗") ? 51 : 70, paint);
        } else if (itemName.equals("勺子")) {
            strokeLine(canvas, 49, 40, 49, 91, R.color.zz_bl_pants, 9);
            setFillColor(R.color.zz_bl_pants);
            canvas.drawOval(30, 7, 69, 51, paint);
        } else if (itemName.equals("筷子")) {
            strokeLine(canvas, 29, 9, 39, 91, R.color.zz_game_roof, 7);
            strokeLine(canvas, 63, 9, 58, 91, R.color.zz_game_roof, 7);
        } else if (itemName.equals("帽子")) {
            fillRoundRect(canvas, 22, 17, 79, 64, R.color.zz_game_accent);
            fillRoundRect(canvas, 5, 62, 96, 78, R.color.zz_bl_shirt);
        } else if (itemName.equals("袜子")) {
            fillRoundRect(canvas, 38, 10, 70, 75, R.color.zz_bl_shirt);
            fillRoundRect(canvas, 12, 62, 70, 86, R.color.zz_bl_shirt);
            fillRoundRect(canvas, 37, 9, 71, 24, R.color.zz_game_sun);
        } else if (itemName.equals("围巾")) {
            fillRoundRect(canvas, 12, 14, 86, 37, R.color.zz_bl_cheek);
            fillRoundRect(canvas, 30, 32, 52, 88, R.color.zz_bl_cheek);
            fillRoundRect(canvas, 59, 31, 79, 73, R.color.zz_bl_shirt);
        } else if (itemName.equals("铅笔") || itemName.equals("蜡笔") || itemName.equals("画笔") || itemName.equals("paint")) {
            // For "paint" three sticks are drawn at x = 20, 48 and 76, colored shirt, pants, shirt
            // by index parity; the other names draw one stick at x = 42.
            int count = itemName.equals("paint") ? 3 : 1;
            for (int i = 0; i < count; i++) {
                float x = itemName.equals("paint") ? 20 + i * 28 : 42;
                fillRoundRect(canvas, x, 27, x + 16, 90, ((i % 2) == 0) ? R.color.zz_bl_shirt : R.color.zz_bl_pants);
                setFillColor(R.color.zz_game_roof);
                // The tip is a triangle over the stick's top, from the two top corners up to a
                // point 8 units in at y = 5.
                Path point = new Path();
                point.moveTo(x, 28);
                point.lineTo(x + 8, 5);
                point.lineTo(x + 16, 28);
                point.close();
                canvas.drawPath(point, paint);
            }
        } else if (itemName.equals("猫")) {
            fillCircle(canvas, 50, 52, 31, R.color.zz_bl_shirt);
            setFillColor(R.color.zz_bl_shirt);
            Path ears = new Path();
            ears.moveTo(21, 40); ears.lineTo(17, 5); ears.lineTo(41, 26);
            ears.moveTo(60, 26); ears.lineTo(84, 5); ears.lineTo(81, 42);
            // Both ear triangles are filled, since a filled path treats each open contour as
            // closed; close only affects the second one.
            ears.close();
            canvas.drawPath(ears, paint);
            fillCircle(canvas, 38, 47, 4, R.color.zz_game_ink);
            fillCircle(canvas, 63, 47, 4, R.color.zz_game_ink);
            fillCircle(canvas, 50, 62, 4, R.color.zz_bl_cheek);
        } else if (itemName.equals("球")) {
            fillCircle(canvas, 50, 50, 37, R.color.zz_bl_shirt);
            strokeLine(canvas, 17, 52, 85, 52, R.color.zz_game_paper, 3);
            strokeLine(canvas, 50, 16, 50, 84, R.color.zz_game_paper, 3);
        } else if (itemName.equals("玩具车")) {
            fillRoundRect(canvas, 10, 41, 90, 76, R.color.zz_bl_pants);
            fillRoundRect(canvas, 29, 23, 70, 53, R.color.zz_bl_pants);
            fillRoundRect(canvas, 34, 28, 63, 45, R.color.zz_nl_sky);
            fillCircle(canvas, 27, 78, 12, R.color.zz_game_ink);
            fillCircle(canvas, 76, 78, 12, R.color.zz_game_ink);
        } else if (itemName.equals("积木") || itemName.equals("block")) {
            fillRoundRect(canvas, 6, 54, 45, 92, R.color.zz_bl_shirt);
            fillRoundRect(canvas, 53, 54, 91, 92, R.color.zz_bl_pants);
            fillRoundRect(canvas, 31, 10, 70, 48, R.color.zz_game_accent);
        } else if (itemName.equals("篮子")) {
            fillRoundRect(canvas, 10, 42, 90, 88, R.color.zz_game_soil);
            setFillColor(R.color.zz_game_roof);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            // Start 180 and sweep 180 draw the upper half of the oval without center lines,
            // forming the handle above the basket.
            canvas.drawArc(22, 7, 78, 72, 180, 180, false, paint);
            for (int i = 0; i < 5; i++) {
                // Five slats at x = 20, 35, 50, 65 and 80.
                float x = 20 + i * 15;
                strokeLine(canvas, x, 47, x, 82, R.color.zz_game_roof, 2);
            }
        } else if (itemName.equals("盒子") || itemName.equals("box")) {
            fillRoundRect(canvas, 12, 30, 88, 88, R.color.zz_bl_shirt);
            fillRoundRect(canvas, 7, 21, 93, 40, R.color.zz_game_sun);
            strokeLine(canvas, 51, 41, 51, 82, R.color.zz_game_roof, 3);
        } else if (itemName.equals("book")) {
            fillRoundRect(canvas, 8, 15, 92, 87, R.color.zz_bl_pants);
            fillRoundRect(canvas, 13, 19, 46, 81, R.color.zz_game_paper);
            fillRoundRect(canvas, 54, 19, 87, 81, R.color.zz_game_paper);
            for (int i = 0; i < 4; i++) {
                // Four text lines per page at y = 30, 42, 54 and 66.
                float y = 30 + i * 12;
                strokeLine(canvas, 19, y, 39, y, R.color.zz_game_line, 2);
                strokeLine(canvas, 60, y, 81, y, R.color.zz_game_line, 2);
            }
        } else if (itemName.equals("clue")) {
            fillCircle(canvas, 43, 41, 28, R.color.zz_game_sun);
            fillCircle(canvas, 43, 41, 21, R.color.zz_nl_sky);
            strokeLine(canvas, 62, 63, 88, 89, R.color.zz_game_roof, 9);
        } else if (itemName.equals("idea")) {
            fillCircle(canvas, 49, 35, 29, R.color.zz_game_roof);
            fillCircle(canvas, 49, 35, 26, R.color.zz_game_sun);
            strokeLine(canvas, 39, 40, 49, 50, R.color.zz_game_roof, 2);
            strokeLine(canvas, 49, 50, 59, 40, R.color.zz_game_roof, 2);
            strokeLine(canvas, 49, 50, 49, 63, R.color.zz_game_roof, 2);
            fillRoundRect(canvas, 37, 58, 61, 81, R.color.zz_game_roof);
            strokeLine(canvas, 39, 88, 59, 88, R.color.zz_game_roof, 5);
        } else if (itemName.equals("clock")) {
            fillCircle(canvas, 50, 50, 40, R.color.zz_game_sun);
            fillCircle(canvas, 50, 50, 33, R.color.zz_game_paper);
            // Hands point straight up and toward the lower right from the center.
            strokeLine(canvas, 50, 50, 50, 22, R.color.zz_game_ink, 4);
            strokeLine(canvas, 50, 50, 72, 64, R.color.zz_game_ink, 4);
        } else if (itemName.equals("mail")) {
            fillRoundRect(canvas, 8, 25, 92, 77, R.color.zz_bl_pants);
            strokeLine(canvas, 12, 28, 50, 56, R.color.zz_nl_sky, 3);
            strokeLine(canvas, 50, 56, 88, 28, R.color.zz_nl_sky, 3);
        } else if (itemName.equals("music")) {
            strokeLine(canvas, 35, 24, 35, 75, R.color.zz_game_ink, 6);
            strokeLine(canvas, 78, 13, 78, 64, R.color.zz_game_ink, 6);
            strokeLine(canvas, 35, 24, 78, 13, R.color.zz_game_ink, 9);
            setFillColor(R.color.zz_bl_pants);
            canvas.drawOval(12, 64, 39, 84, paint);
            canvas.drawOval(54, 53, 81, 73, paint);
        } else if (itemName.equals("puzzle")) {
            fillRoundRect(canvas, 10, 13, 90, 87, R.color.zz_game_accent);
            strokeLine(canvas, 50, 16, 50, 84, R.color.zz_game_paper, 4);
            strokeLine(canvas, 12, 50, 88, 50, R.color.zz_game_paper, 4);
            fillCircle(canvas, 48, 32, 8, R.color.zz_game_sun);
            fillCircle(canvas, 72, 48, 8, R.color.zz_game_sun);
        } else if (itemName.equals("stage")) {
            fillRoundRect(canvas, 9, 72, 91, 90, R.color.zz_game_roof);
            fillCircle(canvas, 50, 26, 13, R.color.zz_bl_skin);
            fillRoundRect(canvas, 37, 40, 63, 73, R.color.zz_bl_shirt);
            strokeLine(canvas, 38, 49, 19, 40, R.color.zz_bl_skin, 7);
            strokeLine(canvas, 62, 49, 81, 40, R.color.zz_bl_skin, 7);
        } else {
            // Fallback for any other name: a sheet with four stripes at y = 25, 41, 57 and 73.
            fillRoundRect(canvas, 17, 8, 83, 92, R.color.zz_game_paper);
            for (int i = 0; i < 4; i++) {
                float y = 25 + i * 16;
                strokeLine(canvas, 26, y, 74, y, R.color.zz_game_accent, 4);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Applies to the shared Paint used by the hand-drawn shapes.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // As with alpha, the filter lives on the shared Paint used by the shape helpers.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since rounded and circular shapes leave parts of the bounds
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
