/*
 * Lays out one of several illustrated reward pages on a fixed 1000 by 500 design canvas, uniformly
 * scaled and centered inside the given bounds. Each picture is a sprite cut from a sheet laid out
 * for 1024 by 1536 pixels, rescaled to the sheet's real size, then aspect-fitted and centered in
 * its slot. Pages below 4 compare two columns of sprites, counters and boxes; later pages show two
 * groups of card sprites with counts.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/** Draws reward layouts from sprites cut out of a sprite sheet. */
public final class RewardLayoutRenderer {
    private static final int SHEET_WIDTH = 1024;
    private static final int SHEET_HEIGHT = 1536;
    /**
     * Source rectangles as left, top, right, bottom in 1024 by 1536 sheet coordinates; a sprite
     * index picks one row.
     */
    public static final int[][] PAGE_RECTS = {
            {110, 0, 440, 408}, {635, 22, 957, 407},
            {110, 412, 445, 804}, {631, 488, 905, 762},
            {115, 830, 397, 1124}, {530, 830, 984, 1124},
            {116, 1154, 404, 1480}, {532, 1148, 978, 1515}
    };

    public static void drawRewardLayout(Canvas canvas, Rect bounds, Bitmap sheet, int pageIndex, Paint bitmapPaint, int textColor) {
        final float referenceWidth = 1_000f;
        final float referenceHeight = 500f;
        // Letterboxes the design: 800 by 600 bounds give scale 0.8, content 800 by 400, and a
        // translate that leaves 100 pixels above and below.
        final float scale = Math.min(bounds.width() / referenceWidth, bounds.height() / referenceHeight);
        canvas.save();
        canvas.translate(bounds.exactCenterX() - referenceWidth * scale / 2f,
                bounds.exactCenterY() - referenceHeight * scale / 2f);
        canvas.scale(scale, scale);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // Text takes the bitmap paint's alpha and color filter so labels fade and tint together
        // with the sprites.
        textPaint.setAlpha(bitmapPaint.getAlpha());
        textPaint.setColorFilter(bitmapPaint.getColorFilter());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        if (pageIndex < 4) {
            // Pages 0 and 1 use sprite 1 on the right, pages 2 and 3 sprite 2; pages 1 and 2 swap
            // the right box for sprite 5 in a wider slot.
            boolean smallPet = pageIndex < 2;
            boolean sameChest = pageIndex == 1 || pageIndex == 2;
            drawSpriteFitted(canvas, sheet, 0, new RectF(155, 0, 345, 225), bitmapPaint);
            drawSpriteFitted(canvas, sheet, smallPet ? 1 : 2, new RectF(655, 0, 845, 225), bitmapPaint);
            textPaint.setTextSize(35);
            canvas.drawText("我：1颗", 250, 263, textPaint);
            canvas.drawText((smallPet ? "小猫" : "小熊") + "：3颗", 750, 263, textPaint);

            drawSpriteFitted(canvas, sheet, 3, new RectF(215, 282, 285, 352), bitmapPaint);
            for (int index = 0; index < 3; index++) {
                // Three 70-unit items at x 625, 715 and 805, centered on the right column at 750.
                drawSpriteFitted(canvas, sheet, 3, new RectF(625 + index * 90, 282, 695 + index * 90, 352), bitmapPaint);
            }
            drawSpriteFitted(canvas, sheet, 4, new RectF(165, 360, 335, 461), bitmapPaint);
            drawSpriteFitted(canvas, sheet, sameChest ? 5 : 4,
                    new RectF(sameChest ? 575 : 665, 360, sameChest ? 925 : 835, 461), bitmapPaint);
            textPaint.setTextSize(29);
            canvas.drawText("小盒装1颗", 250, 496, textPaint);
            canvas.drawText(sameChest ? "大盒装3颗" : "小盒装1颗", 750, 496, textPaint);
        } else {
            // Page 5 splits 4 and 2, other pages 3 and 3.
            int leftCount = pageIndex == 5 ? 4 : 3;
            int rightCount = pageIndex == 5 ? 2 : 3;
            textPaint.setTextSize(40);
            canvas.drawText("海报组", 250, 55, textPaint);
            canvas.drawText("便条组", 750, 55, textPaint);
            textPaint.setTextSize(32);
            canvas.drawText("需要4张", 250, 104, textPaint);
            canvas.drawText("需要2张", 750, 104, textPaint);
            for (int group = 0; group < 2; group++) {
                int count = group == 0 ? leftCount : rightCount;
                float centerX = 250 + group * 500;
                for (int index = 0; index < count; index++) {
                    // Slots are 82 wide with 12 between, so a row is count * 94 - 12 wide; four
                    // slots give 364 and start at 250 - 182 = 68.
                    float left = centerX - (count * 94 - 12) / 2f + index * 94;
                    drawSpriteFitted(canvas, sheet, 6, new RectF(left, 170, left + 82, 344), bitmapPaint);
                }
                textPaint.setTextSize(34);
                canvas.drawText("分到" + count + "张", centerX, 410, textPaint);
            }
            textPaint.setTextSize(31);
            canvas.drawText(pageIndex == 6 ? "轮流后：共6张" : "共6张", 500, 481, textPaint);
        }
        canvas.restore();
    }

    public static Rect spriteRect(Bitmap sheet, int spriteIndex) {
        int[] source = PAGE_RECTS[spriteIndex];
        // Integer math scales and truncates: on a 512 by 768 sheet, row 0 becomes 55, 0, 220, 204.
        return new Rect(source[0] * sheet.getWidth() / SHEET_WIDTH,
                source[1] * sheet.getHeight() / SHEET_HEIGHT,
                source[2] * sheet.getWidth() / SHEET_WIDTH,
                source[3] * sheet.getHeight() / SHEET_HEIGHT);
    }

    public static void drawSpriteFitted(Canvas canvas, Bitmap sheet, int spriteIndex, RectF destination, Paint paint) {
        Rect source = spriteRect(sheet, spriteIndex);
        // The smaller ratio keeps the sprite's aspect; a 288 by 326 source in an 82 by 174 slot
        // scales by about 0.285 and is drawn about 82 by 93, centered vertically.
        float scale = Math.min(destination.width() / source.width(), destination.height() / source.height());
        float drawWidth = source.width() * scale;
        float drawHeight = source.height() * scale;
        canvas.drawBitmap(sheet, source, new RectF(destination.centerX() - drawWidth / 2f,
                destination.centerY() - drawHeight / 2f, destination.centerX() + drawWidth / 2f,
                destination.centerY() + drawHeight / 2f), paint);
    }

}
