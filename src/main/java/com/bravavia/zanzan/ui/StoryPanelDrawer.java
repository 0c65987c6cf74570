/*
 * Cuts panels out of a picture-book bitmap and draws them with captions into a fixed 1000 by 640
 * design space. drawScene scales that space and centers it inside the target rectangle. cropRegion
 * turns a kind and index into a source rectangle scaled to the bitmap's real size, and drawFitted
 * letterboxes that crop into a design-space box. drawPair places two crops side by side, and
 * drawCenteredText draws a caption with the text paint set up in drawScene. The scene key chooses
 * the layout and the caption strings.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/** 绘本分镜绘制：把绘本图按固定坐标裁切成画面，并加字幕。 */
public final class StoryPanelDrawer {

    /**
     * Each row is left, top, right, bottom in a 1086 by 1448 reference space; cropRegion scales
     * them to the bitmap.
     */
    public static final int[][] regionRects = {
            {0, 0, 400, 414}, {411, 0, 707, 414}, {731, 0, 1086, 414},
            {0, 418, 393, 763}, {395, 418, 766, 763}, {767, 418, 1086, 763},
            {0, 784, 393, 1063}, {396, 784, 731, 1063}, {732, 784, 1086, 1063},
            {0, 1082, 393, 1448}, {397, 1082, 676, 1448}, {678, 1082, 1086, 1448}
    };

    public static Rect cropRegion(Bitmap book, String kind, int index) {
        if (kind.equals("actions")) {
            int[] rect = regionRects[index];
            // Integer math scales each coordinate, dropping any fraction; for example, on a
            // 543-wide bitmap a left of 411 becomes 411*543/1086 = 205.
            return new Rect(rect[0] * book.getWidth() / 1086, rect[1] * book.getHeight() / 1448,
                    rect[2] * book.getWidth() / 1086, rect[3] * book.getHeight() / 1448);
        }
        boolean contexts = kind.equals("contexts");
        // Other kinds use a two-column grid in a 1254 by 1254 reference space, with valid indexes
        // 0 to 5. For example, index 3 gives column 1, row 1, so "contexts" maps to left 634, top
        // 413, right 1254, bottom 803 before scaling.
        int column = index % 2;
        int row = index / 2;
        int left = column == 0 ? 0 : (contexts ? 634 : 632);
        int[] tops = contexts ? new int[]{0, 413, 814} : new int[]{0, 421, 816};
        int[] bottoms = contexts ? new int[]{402, 803, 1254} : new int[]{411, 806, 1254};
        int right = column == 0 ? (contexts ? 619 : 621) : 1254;
        return new Rect(left * book.getWidth() / 1254, tops[row] * book.getHeight() / 1254,
                right * book.getWidth() / 1254, bottoms[row] * book.getHeight() / 1254);
    }

    public static void drawScene(Canvas canvas, Rect target, Bitmap book, String sceneKey, Paint paint, int participleColor) {
        // Fit the design space inside target while keeping its aspect ratio. For example, a 500 by
        // 400 target gives scale min(0.5, 0.625) = 0.5, and the space is shifted so its center
        // (500, 320) lands on the target's center.
        float scale = Math.min(target.width() / 1000f, target.height() / 640f);
        // The translate and scale last until the matching restore at the end, so the caller's
        // canvas state comes back unchanged.
        canvas.save();
        canvas.translate(target.exactCenterX() - 500f * scale, target.exactCenterY() - 320f * scale);
        canvas.scale(scale, scale);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(participleColor);
        // The caption copies the bitmap paint's alpha and color filter, so text fades and tints
        // together with the pictures.
        text.setAlpha(paint.getAlpha());
        text.setColorFilter(paint.getColorFilter());

        // The key needs at least three colon-separated parts: the mode in the second and an
        // integer step in the third; the first part is not read.
        String[] parts = sceneKey.split(":");
        String mode = parts[1];
        int step = Integer.parseInt(parts[2]);

        if (mode.equals("compare")) {
            drawPair(canvas, book, "contexts", step == 0 ? 0 : 1, step == 0 ? 1 : 2, paint);
            drawCenteredText(canvas, text, step == 0 ? "室内" : "图书馆", 250, 440, 46);
            drawCenteredText(canvas, text, step == 0 ? "能借书" : "这家书店", 750, 440, 46);
            if (step == 1) {
                drawCenteredText(canvas, text, "能借书", 250, 507, 42);
                drawCenteredText(canvas, text, "只卖书", 750, 507, 42);
            }
            drawCenteredText(canvas, text, step == 0 ? "两条线索都要保留" : "只核对这两个候选", 500, 600, 43);
        } else if (mode.equals("limits") && step == 0) {
            drawPair(canvas, book, "updates", 0, 1, paint);
            drawCenteredText(canvas, text, "晚来想借书", 250, 452, 45);
            drawCenteredText(canvas, text, "需要按时收尾", 750, 452, 45);
            drawCenteredText(canvas, text, "先听两方的具体需要", 500, 590, 44);
        } else {
            // "limits" steps 1 and up use "updates" crops 1 onward, while other modes start at
            // crop 3; for example, "message" step 1 draws crop 4.
            int ruffleStep = mode.equals("limits") ? step : step + 3;
            drawFitted(canvas, book, "updates", ruffleStep, new RectF(80, 0, 920, 455), paint);
            String title;
            String subtitle;
            if (mode.equals("message") && step == 0) {
                drawCenteredText(canvas, text, "更新：三点", 275, 520, 44);
                drawCenteredText(canvas, text, "仍按两点", 735, 520, 44);
                drawCenteredText(canvas, text, "小熊没有收到更新", 500, 600, 43);
            } else {
                if (mode.equals("limits")) {
                    title = step == 1 ? "六点完成收尾" : "备选方案 · 待确认";
                    subtitle = step == 1 ? "之后没有值守人员" : "值守和收尾安排未落实";
                } else {
                    title = step == 1 ? "补充三点的新安排" : "三点的消息已收到";
                    subtitle = step == 1 ? "确认收到，还要问能否参加" : "三点不能参加";
                }
                drawCenteredText(canvas, text, title, 500, 520, 46);
                // Subtitles longer than 11 characters use size 40 instead of 43.
                drawCenteredText(canvas, text, subtitle, 500, 600, subtitle.length() > 11 ? 40 : 43);
            }
        }
        canvas.restore();
    }

    public static void drawPair(Canvas canvas, Bitmap book, String kind, int first, int second, Paint paint) {
        drawFitted(canvas, book, kind, first, new RectF(10, 40, 490, 380), paint);
        drawFitted(canvas, book, kind, second, new RectF(510, 40, 990, 380), paint);
    }

    public static void drawFitted(Canvas canvas, Bitmap book, String kind, int index, RectF target, Paint paint) {
        Rect crop = cropRegion(book, kind, index);
        // Uses float division because the target sizes are float. For example, a 300 by 200 crop
        // in a 480 by 340 box gives scale min(1.6, 1.7) = 1.6, drawn 480 by 320 with 10 units
        // above and below.
        float scale = Math.min(target.width() / crop.width(), target.height() / crop.height());
        float width = crop.width() * scale;
        float height = crop.height() * scale;
        RectF destination = new RectF(target.centerX() - width / 2f, target.centerY() - height / 2f,
                target.centerX() + width / 2f, target.centerY() + height / 2f);
        canvas.drawBitmap(book, crop, destination, paint);
    }

    public static void drawCenteredText(Canvas canvas, Paint paint, String value, float x, float y, float size) {
        // x is the caption's center only because drawScene set center alignment on this paint; y
        // is the baseline.
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }
}
