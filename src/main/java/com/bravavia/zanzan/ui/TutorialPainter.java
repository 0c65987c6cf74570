/*
 * Draws tutorial illustrations onto a Canvas from tile sheet bitmaps, captions and simple shapes.
 * drawScene parses a scene id and scales a fixed 1000x680 layout into the given bounds. It draws
 * sheet cells through drawCell, which gets the cell's pixel area from cellRect and fits it into a
 * destination box. drawActionCard builds a card from shapes plus one cell. Every paint takes its
 * alpha and color filter from the caller's textPaint, so shapes, bitmaps and text fade and tint
 * together.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public final class TutorialPainter {

    /**
     * Maps a cell index to its source rectangle in the bitmap. The "actions" table holds twelve
     * boxes in a 1086x1448 reference layout, and any other sheet id uses a two-column grid in a
     * 1536x1024 reference. Each coordinate is multiplied before the integer division to keep
     * precision; for a bitmap 543 wide, the first actions box starts at 80*543/1086 = 40. A cell
     * outside the table or grid throws ArrayIndexOutOfBoundsException.
     */
    public static Rect cellRect(Bitmap tilesheet, String sheetId, int cell) {
        int sheetWidth = 1086;
        int sheetHeight = 1448;
        Rect rect;
        if (sheetId.equals("actions")) {
            int[][] rects = new int[][]{
                    {80, 35, 335, 380},
                    {443, 32, 670, 380},
                    {727, 56, 1030, 380},
                    {65, 423, 348, 701},
                    {444, 417, 650, 701},
                    {747, 430, 1040, 701},
                    {25, 739, 387, 1056},
                    {399, 730, 690, 1056},
                    {730, 739, 1065, 1056},
                    {25, 1090, 351, 1405},
                    {390, 1090, 701, 1405},
                    {719, 1090, 1078, 1405}
            };
            int[] r = rects[cell];
            rect = new Rect(
                    r[0] * tilesheet.getWidth() / sheetWidth,
                    r[1] * tilesheet.getHeight() / sheetHeight,
                    r[2] * tilesheet.getWidth() / sheetWidth,
                    r[3] * tilesheet.getHeight() / sheetHeight
            );
        } else {
            // Two-column grid: "contexts" has four rows, the other sheets three.
            boolean isContext = sheetId.equals("contexts");
            int[] y1 = isContext ? new int[]{0, 252, 508, 764} : new int[]{0, 332, 657};
            int[] y2 = isContext ? new int[]{240, 496, 752, 1024} : new int[]{320, 645, 1024};
            // Even cells are in the left column and odd cells in the right, so "contexts" accepts
            // cells 0 to 7 and the other sheets 0 to 5. Example: cell 3 of a three-row sheet is
            // column 1, row 1, giving x 776..1536 and y 332..645. On a 768x512 bitmap that becomes
            // 388,166 to 768,322.
            int col = cell % 2;
            int row = cell / 2;
            int x1 = col != 0 ? 776 : 0;
            int x2 = col != 0 ? 1536 : 760;
            rect = new Rect(
                    x1 * tilesheet.getWidth() / 1536,
                    y1[row] * tilesheet.getHeight() / 1024,
                    x2 * tilesheet.getWidth() / 1536,
                    y2[row] * tilesheet.getHeight() / 1024
            );
        }
        return rect;
    }

    /**
     * Builds an antialiased fill in the given color that copies the text paint's alpha and color
     * filter.
     */
    public static Paint tintPaint(Paint textPaint, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(textPaint.getAlpha());
        paint.setColorFilter(textPaint.getColorFilter());
        return paint;
    }

    public static void drawCell(
            Canvas canvas,
            Bitmap tilesheet,
            String sheetId,
            int cell,
            RectF destination,
            Paint textPaint
    ) {
        Rect source = cellRect(tilesheet, sheetId, cell);
        // The smaller of the two ratios keeps the cell's aspect ratio and fits it wholly inside
        // the destination, centred. Example: a 200x100 cell in a 300x300 box gets scale 1.5 and is
        // drawn 300x150, from centerY-75 to centerY+75.
        float scale = Math.min(destination.width() / (float) source.width(), destination.height() / (float) source.height());
        float width = source.width() * scale;
        float height = source.height() * scale;
        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        canvas.drawBitmap(tilesheet, source, new RectF(
                destination.centerX() - halfWidth,
                destination.centerY() - halfHeight,
                destination.centerX() + halfWidth,
                destination.centerY() + halfHeight
        ), textPaint);
    }

    public static void drawText(
            Canvas canvas,
            Paint textPaint,
            String text,
            float centerX,
            float y,
            float desiredSize
    ) {
        // Sets the size on the passed paint itself, so the size stays set after the call.
        // drawScene passes centre-aligned ink, which makes centerX the middle of the text.
        textPaint.setTextSize(desiredSize);
        canvas.drawText(text, centerX, y, textPaint);
    }

    public static void drawActionCard(
            Canvas canvas,
            Bitmap tilesheet,
            Paint textPaint,
            float x,
            boolean open
    ) {
        // Card fill and border share one rectangle. The border is stroked after the fill so it
        // sits on top, and its width of 5 also applies to the divider line drawn with the same
        // paint.
        Paint cardPaint = tintPaint(textPaint, 0xFFE8C28C);
        Paint borderPaint = tintPaint(textPaint, 0xFF82613A);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5.0F);
        RectF card = new RectF(x, 240.0F, x + 330.0F, 530.0F);
        canvas.drawRoundRect(card, 14.0F, 14.0F, cardPaint);
        canvas.drawRoundRect(card, 14.0F, 14.0F, borderPaint);
        Paint vellumPaint = tintPaint(textPaint, 0xFFC69D66);
        canvas.drawRect(x + 20.0F, 265.0F, x + 310.0F, 505.0F, vellumPaint);
        canvas.drawLine(x + 20.0F, 395.0F, x + 310.0F, 395.0F, borderPaint);
        // When open, the mini book sits inside the upper panel, between y 273 and 390, just above
        // the divider at 395. When closed, it sits at y 90 to 230, above the card, which starts at
        // 240.
        RectF miniBook = new RectF(x + 95.0F, open ? 273.0F : 90.0F, x + 235.0F, open ? 390.0F : 230.0F);
        drawCell(canvas, tilesheet, "actions", 3, miniBook, textPaint);
    }

    /** Draws a scene identified as "prefix:type:variant" into a 1000x680 layout scaled to the bounds. */
    public static void drawScene(
            Canvas canvas,
            Rect bounds,
            Bitmap tilesheet,
            String sceneId,
            Paint textPaint,
            int activeColor
    ) {
        // A uniform scale fits the 1000x680 layout inside bounds, and the translate centres it.
        // Example: bounds 0,0 to 2000,680 give scale min(2, 1) = 1 and a shift of 1000-500 = 500
        // to the right and 0 vertically.
        float scale = Math.min(bounds.width() / 1000.0F, bounds.height() / 680.0F);
        // Paired with the restore at the end, so the caller's transform is unchanged after every
        // scene type, including unrecognised ones.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - 500.0F * scale, bounds.exactCenterY() - 340.0F * scale);
        canvas.scale(scale, scale);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setColor(activeColor);
        ink.setAlpha(textPaint.getAlpha());
        ink.setColorFilter(textPaint.getColorFilter());
        // The id is split on colons: the first part is ignored, the second picks the scene type
        // and the third is parsed as an int variant. Fewer than three parts, or a variant that is
        // not a number, throws.
        String[] parts = sceneId.split(":");
        String type = parts[1];
        int variant = Integer.parseInt(parts[2]);
        String text;
        if (type.equals("beside")) {
            // Variant 1 shows spaces cell 3 and the others show cell 2. Only variant 0 draws the
            // first line at the smaller size.
            drawCell(canvas, tilesheet, "spaces", variant == 1 ? 3 : 2, new RectF(35.0F, 0.0F, 965.0F, 435.0F), textPaint);
            text = variant == 0 ? "Put the red block beside the box." : variant == 1 ? "beside = next to" : "Now I understand. I can try.";
            drawText(canvas, ink, text, 500.0F, 520.0F, variant == 0 ? 37.0F : 44.0F);
            text = variant == 0 ? "不明白的位置，先问清" : variant == 1 ? "示范位置：在盒子旁边" : "问清楚了，还没有替你摆放";
            drawText(canvas, ink, text, 500.0F, 623.0F, 40.0F);
        } else if (type.equals("pronoun")) {
            // Variant 2 shows contexts cell 1, and the others show cell 0.
            drawCell(canvas, tilesheet, "contexts", variant == 2 ? 1 : 0, new RectF(35.0F, 0.0F, 965.0F, 430.0F), textPaint);
            drawText(canvas, ink, variant == 2 ? "小兔说谢谢" : "“它”说谢谢", 500.0F, 515.0F, 50.0F);
            drawText(canvas, ink, variant == 2 ? "作者已经确认" : "是小鹿，还是小兔？", 500.0F, 615.0F, 43.0F);
        } else if (type.equals("direction")) {
            // The variant is used directly as the cell index, so it must be a valid spaces cell.
            drawCell(canvas, tilesheet, "spaces", variant, new RectF(35.0F, 0.0F, 965.0F, 445.0F), textPaint);
            drawText(canvas, ink, variant == 0 ? "面对面 · 朝向不同" : "同向站立 · 朝向相同", 500.0F, 525.0F, 44.0F);
            drawText(canvas, ink, "先问清：按谁的朝向？", 500.0F, 625.0F, 43.0F);
        } else if (type.equals("preference")) {
            // Variant 2 uses spaces cell 5, and the others use cell 4.
            drawCell(canvas, tilesheet, "spaces", variant == 2 ? 5 : 4, new RectF(35.0F, 0.0F, 965.0F, 445.0F), textPaint);
            drawText(canvas, ink, variant == 0 ? "Drawing or a puzzle?" : variant == 1 ? "What would you enjoy?" : "I want to rest now.", 500.0F, 525.0F, 46.0F);
            drawText(canvas, ink, variant == 0 ? "说选择，也说理由" : variant == 1 ? "还要听听伙伴的想法" : "伙伴想休息，也可以", 500.0F, 625.0F, 42.0F);
        } else if (type.equals("bridge")) {
            // Variant 0 uses contexts cell 5 and the others use cell 6, in a slightly wider box
            // than the other scenes.
            drawCell(canvas, tilesheet, "contexts", variant == 0 ? 5 : 6, new RectF(30.0F, 0.0F, 970.0F, 450.0F), textPaint);
            text = variant == 0 ? "换了长桥面，桥搭好了" : variant == 1 ? "小兔刚来，没有看见经过" : "小熊在场 · 小兔刚来";
            drawText(canvas, ink, text, 500.0F, 525.0F, 43.0F);
            text = variant == 0 ? "小熊一起参与了搭桥" : variant == 1 ? "补充人物、活动和原因" : "告诉它缺少的关键信息";
            drawText(canvas, ink, text, 500.0F, 625.0F, 41.0F);
        } else if (type.equals("inside")) {
            // Drawn only from shapes: an outlined box, a darker inner panel, and then an outlined
            // item centred at x 500. Both outlines use a stroke width of 7.
            Paint boxPaint = tintPaint(textPaint, 0xFFE8C28C);
            Paint borderPaint = tintPaint(textPaint, 0xFF82613A);
            Paint bluePaint = tintPaint(textPaint, 0xFF4796D5);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(7.0F);
            RectF box = new RectF(180.0F, 160.0F, 820.0F, 520.0F);
            canvas.drawRoundRect(box, 25.0F, 25.0F, boxPaint);
            canvas.drawRoundRect(box, 25.0F, 25.0F, borderPaint);
            canvas.drawRoundRect(new RectF(215.0F, 195.0F, 785.0F, 485.0F), 12.0F, 12.0F, tintPaint(textPaint, 0xFFB99058));
            RectF item = new RectF(405.0F, 260.0F, 595.0F, 440.0F);
            canvas.drawRoundRect(item, 12.0F, 12.0F, bluePaint);
            canvas.drawRoundRect(item, 12.0F, 12.0F, borderPaint);
            drawText(canvas, ink, "blue · inside", 500.0F, 625.0F, 63.0F);
        } else if (type.equals("return")) {
            // Variant 0 shows a closed and an open card side by side. Each caption's x is the
            // card's x plus 165, its centre, so 60 gives 225 and 610 gives 775.
            if (variant == 0) {
                drawActionCard(canvas, tilesheet, textPaint, 60.0F, false);
                drawActionCard(canvas, tilesheet, textPaint, 610.0F, true);
                drawText(canvas, ink, "箱子上面？", 225.0F, 600.0F, 44.0F);
                drawText(canvas, ink, "箱内上层？", 775.0F, 600.0F, 44.0F);
                drawText(canvas, ink, "“上面”是哪儿", 500.0F, 58.0F, 44.0F);
            } else {
                // Other variants show an open card on the left and actions cell 6 on the right.
                // Only the top line depends on whether the variant is 1.
                drawActionCard(canvas, tilesheet, textPaint, 60.0F, true);
                drawCell(canvas, tilesheet, "actions", 6, new RectF(530.0F, 130.0F, 980.0F, 540.0F), textPaint);
                drawText(canvas, ink, "完好绘本：箱内上层", 260.0F, 603.0F, 35.0F);
                drawText(canvas, ink, "破损书：交老师", 770.0F, 603.0F, 39.0F);
                drawText(canvas, ink, variant == 1 ? "发布者已经说清" : "再核对小熊的理解", 500.0F, 57.0F, 43.0F);
            }
        } else if (type.equals("notice")) {
            // Every variant shows contexts cell 2 above three caption lines; variant 0 and the
            // rest differ only in their text.
            drawCell(canvas, tilesheet, "contexts", 2, new RectF(60.0F, 0.0F, 940.0F, 370.0F), textPaint);
            if (variant == 0) {
                drawText(canvas, ink, "报名 → 交材料 → 审核通过", 500.0F, 450.0F, 44.0F);
                drawText(canvas, ink, "才能参加", 500.0F, 545.0F, 46.0F);
                drawText(canvas, ink, "截止时间：还没写", 500.0F, 635.0F, 39.0F);
            } else {
                drawText(canvas, ink, "报名何时截止？", 500.0F, 450.0F, 47.0F);
                drawText(canvas, ink, "交材料何时截止？", 500.0F, 545.0F, 47.0F);
                drawText(canvas, ink, "还要问活动发布者", 500.0F, 635.0F, 39.0F);
            }
        }
        // Undoes the translate and scale set at the start of the method.
        canvas.restore();
    }
}
