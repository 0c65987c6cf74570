/*
 * Draws illustrated poster scenes onto a Canvas inside a fixed 1000x600 design space, which
 * drawScene scales uniformly and centres in the target area. The scene number selects one of three
 * layouts: the comparison layout, the two-figure layout or the base layout. Each layout is built
 * from sprites cut out of one sheet bitmap through REGIONS, plus the card from drawCard and
 * centred text. Text uses a bold paint that copies the alpha and colour filter of the bitmap
 * paint, so a fade or tint applied to the paint affects the whole picture.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public final class PosterPainter {
    // Source regions on the sprite sheet, in 1024x1536 sheet coordinates.
    public static final int[][] REGIONS = {
            {130, 0, 463, 390},
            {608, 0, 939, 390},
            {20, 416, 538, 714},
            {610, 397, 933, 742},
            {89, 748, 450, 1116},
            {579, 743, 969, 1112},
            {115, 1111, 422, 1517},
            {515, 1187, 1024, 1422}
    };

    /**
     * Uses the largest scale at which 1000x600 fits in the area, and translates so the design
     * space is centred. Example: for a 2000x600 area, scale = min(2, 1) = 1 and the x offset is
     * 1000 - 500 = 500, leaving 500px on each side. Every branch must reach canvas.restore() to
     * balance the save().
     */
    public static void drawScene(Canvas canvas, Rect area, Bitmap source, int scene, Paint paint, int ink) {
        float scale = Math.min(area.width() / 1000f, area.height() / 600f);
        canvas.save();
        canvas.translate(area.exactCenterX() - 500 * scale, area.exactCenterY() - 300 * scale);
        canvas.scale(scale, scale);
        // A new text paint is built on each call and takes ink as its colour, but alpha and colour
        // filter come from the bitmap paint so text and sprites fade together.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ink);
        textPaint.setAlpha(paint.getAlpha());
        textPaint.setColorFilter(paint.getColorFilter());

        // Scenes 4 and 10 draw the same comparison layout with different wording. Restoring before
        // the early return keeps the save/restore pair balanced.
        if (scene == 4 || scene == 10) {
            drawCompareScene(canvas, source, paint, textPaint, scene == 10);
            canvas.restore();
            return;
        }
        // Scenes 8 and 9 place two figures on either side of a narrower 490-wide card and differ
        // only in the bottom caption.
        if (scene == 8 || scene == 9) {
            boolean wrong = scene == 8;
            drawBitmapInRect(canvas, source, 0, new RectF(0, 80, 230, 430), paint);
            drawBitmapInRect(canvas, source, 1, new RectF(770, 80, 1000, 430), paint);
            drawCard(canvas, source, paint, textPaint, 255, 145, 490, false, false);
            drawTextAt(canvas, textPaint, "没用过", 115, 480, 39);
            drawTextAt(canvas, textPaint, "用过", 885, 480, 39);
            drawTextAt(canvas, textPaint, wrong ? "同一张卡，不同经验" : "仅这两个角色的反馈", 500, 568, 36);
            canvas.restore();
            return;
        }
        // Every other scene number, including unlisted values, falls through to the base layout.
        // Scenes 3 and 7 swap the main figure to region 6.
        drawBitmapInRect(canvas, source, scene == 3 || scene == 7 ? 6 : 0,
                new RectF(0, 75, 255, 465), paint);
        drawBitmapInRect(canvas, source, 3, new RectF(62, 465, 187, 585), paint);
        // Scene 5 sets the correction label on the card, and scene 6 swaps the card's field
        // labels.
        drawCard(canvas, source, paint, textPaint, 270, 90, 700, scene == 5, scene == 6);
        if (scene == 1) {
            drawBitmapInRect(canvas, source, 5, new RectF(838, 342, 984, 480), paint);
        }
        if (scene == 2) {
            drawBitmapInRect(canvas, source, 1, new RectF(765, 395, 975, 590), paint);
        }
        // Scene 2 moves the caption left to x 550 so it clears the sprite drawn at 765–975. Scene
        // 1 and any unmatched scene get the last caption.
        drawTextAt(canvas, textPaint,
                scene == 2 ? "用过说明，要留记录"
                        : scene == 3 ? "只试虚构书，不问私事"
                        : scene == 5 ? "改标签 · 待试方案"
                        : scene == 6 ? "改位置 · 待试方案"
                        : scene == 7 ? "先暂停，保留反馈"
                        : scene == 11 ? "停顿和说明都保留"
                        : "格子二用来记什么？",
                scene == 2 ? 550 : 620, 558, scene == 3 ? 35 : 38);
        canvas.restore();
    }

    public static void drawCompareScene(Canvas canvas, Bitmap source, Paint paint, Paint textPaint,
            boolean inference) {
        drawBitmapInRect(canvas, source, 0, new RectF(0, 70, 210, 420), paint);
        drawBitmapInRect(canvas, source, 7, new RectF(230, 120, 990, 475), paint);
        drawTextAt(canvas, textPaint, inference ? "已知" : "原话", 395, 260, 42);
        drawTextAt(canvas, textPaint, inference ? "标签不清" : "找不到日期栏", 395, 330, 32);
        drawTextAt(canvas, textPaint, inference ? "待确认" : "猜测", 795, 260, 42);
        drawTextAt(canvas, textPaint, inference ? "字号影响" : "字太小？", 795, 330, 34);
        drawTextAt(canvas, textPaint, "把原话和猜测分开", 600, 548, 38);
    }

    /**
     * Draws the card in its own 700-wide local space, then scales it uniformly to the requested
     * width. Example: width 490 gives scale 0.7, so the 700x405 card occupies 490x283.5. The
     * compare flag swaps the two labels and moves the title text down into the second field.
     */
    public static void drawCard(
            Canvas canvas,
            Bitmap source,
            Paint paint,
            Paint textPaint,
            float x,
            float y,
            float width,
            boolean correction,
            boolean compare) {
        canvas.save();
        canvas.translate(x, y);
        float scale = width / 700f;
        canvas.scale(scale, scale);
        drawBitmapInRect(canvas, source, 2, new RectF(0, 0, 700, 405), paint);
        drawTextAt(canvas, textPaint, "阅读卡", 350, 105, 43);
        Paint field = new Paint(Paint.ANTI_ALIAS_FLAG);
        field.setColor(0xFFF5F0DF);
        field.setAlpha(paint.getAlpha());
        field.setColorFilter(paint.getColorFilter());
        canvas.drawRoundRect(250, 140, 620, 210, 14, 14, field);
        canvas.drawRoundRect(250, 250, 620, 320, 14, 14, field);
        drawTextAt(canvas, textPaint, compare ? "日期" : "书名", 145, 186, 38);
        drawTextAt(canvas, textPaint, compare ? "书名" : correction ? "日期" : "格子二", 145, 296, 38);
        drawTextAt(canvas, textPaint, "森林里的小屋", 435, compare ? 294 : 184, 31);
        canvas.restore();
    }

    /**
     * Sets the text size on the passed paint, so the paint keeps the last size used.
     */
    public static void drawTextAt(Canvas canvas, Paint paint, String text, float x, float y, float size) {
        paint.setTextSize(size);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Fits the region into the area without distortion and centres it. Example: region 0 on a
     * 1024x1536 sheet is 333x390. For area 230x350, scale = min(0.691, 0.897) = 0.691, giving
     * about 230x269 with roughly 40 units free above and below.
     */
    public static void drawBitmapInRect(Canvas canvas, Bitmap source, int region, RectF area, Paint paint) {
        Rect src = regionRect(source, region);
        float scale = Math.min(area.width() / src.width(), area.height() / src.height());
        float width = src.width() * scale;
        float height = src.height() * scale;
        RectF dst = new RectF(area.centerX() - width / 2f, area.centerY() - height / 2f,
                area.centerX() + width / 2f, area.centerY() + height / 2f);
        canvas.drawBitmap(source, src, dst, paint);
    }

    /**
     * Integer arithmetic multiplies before dividing to keep precision. Example: on a 512x768
     * sheet, region 0 becomes (65, 0, 231, 195), because 463*512/1024 = 231.5 truncates to 231. An
     * index outside REGIONS throws ArrayIndexOutOfBoundsException.
     */
    public static Rect regionRect(Bitmap source, int index) {
        int[] r = REGIONS[index];
        return new Rect(r[0] * source.getWidth() / 1024, r[1] * source.getHeight() / 1536,
                r[2] * source.getWidth() / 1024, r[3] * source.getHeight() / 1536);
    }
}
