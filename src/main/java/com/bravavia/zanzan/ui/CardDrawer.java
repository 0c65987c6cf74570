/*
 * Draws one card picture into a slot on a canvas by laying it out in a fixed 1000x680 design space
 * and scaling that space into the slot. drawCard splits the key, chooses source regions and
 * captions for each group and variant, and hands each region to drawFittedBitmap. drawFittedBitmap
 * gets its region from cropRect, which reads either the cardBounds table or a two-column grid, all
 * scaled to the real bitmap size. Every paint made here copies alpha and colour filter from the
 * caller's paint, so fading or tinting applied to the picture also reaches shapes and text.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public final class CardDrawer {

    // Key format: "<prefix>:<group>:<variant>"; drawing is laid out on a 1000x680 canvas scaled into the slot.
    public static void drawCard(Canvas canvas, Rect slot, Bitmap source, String key, Paint sourcePaint, int qColor) {
        // Takes the smaller ratio so the whole design fits inside the slot. For example, a 500x400
        // slot gives min(0.5, 0.588) = 0.5, which leaves spare height above and below.
        float scale = Math.min(slot.width() / 1000f, slot.height() / 680f);
        // Paired with the restore at the end of the method; without it the translate and scale
        // below would affect later drawing on the same canvas.
        canvas.save();
        // Moves the design centre (500, 340) onto the slot centre. With scale 0.5 and a slot
        // centred at (250, 200), the offset is (0, 30).
        canvas.translate(slot.exactCenterX() - 500f * scale, slot.exactCenterY() - 340f * scale);
        canvas.scale(scale, scale);
        // One paint serves every caption; drawTextAt changes its text size on each call, so each
        // call must pass its own size.
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        drawPaint.setTextAlign(Paint.Align.CENTER);
        drawPaint.setColor(qColor);
        drawPaint.setAlpha(sourcePaint.getAlpha());
        drawPaint.setColorFilter(sourcePaint.getColorFilter());

        // The key needs at least three colon-separated parts with an integer third part, or this
        // throws; the first part is never read.
        String[] parts = key.split(":");
        String group = parts[1];
        int variant = Integer.parseInt(parts[2]);
        if (group.equals("choice")) {
            // The two pictures swap sides by variant: variant 0 puts actions 7 on the left and 6
            // on the right, and any other variant puts 6 left and 7 right.
            int actualVariant = variant == 0 ? 6 : 7;
            drawFittedBitmap(canvas, source, "actions", variant == 0 ? 7 : 6,
                    new RectF(20f, 90f, 435f, 460f), sourcePaint);
            drawFittedBitmap(canvas, source, "actions", actualVariant,
                    new RectF(565f, 90f, 980f, 460f), sourcePaint);
            drawTextAt(canvas, drawPaint, "→", 500f, 320f, 75f);
            drawTextAt(canvas, drawPaint, variant == 0 ? "先画画" : "先读书", 230f, 560f, 58f);
            drawTextAt(canvas, drawPaint, variant == 0 ? "再读书" : "再画画", 770f, 560f, 58f);
        } else if (group.equals("bridge") && variant > 0) {
            drawFittedBitmap(canvas, source, "contexts", 1,
                    new RectF(80f, 0f, 920f, 315f), sourcePaint);
            drawSlotRow(canvas, sourcePaint, drawPaint, "支撑：3格", 3, 350f, 0xFFA9CADD);
            drawSlotRow(canvas, sourcePaint, drawPaint, "通道：4格", 4, 460f, 0xFFEDCF8C);
            drawTextAt(canvas, drawPaint,
                    variant == 1 ? "商量改哪边，改后再检查" : "准备改为4格，不代表接好", 500f, 645f, 43f);
        } else if (group.equals("handoff") || group.equals("report")) {
            // Variant 0 and report variant 2 take contexts 4; all other handoff and report
            // variants take contexts 5. For example, handoff 2 → 5 and report 2 → 4.
            drawFittedBitmap(canvas, source, "contexts",
                    variant != 0 && (!group.equals("report") || variant != 2) ? 5 : 4,
                    new RectF(80f, 0f, 920f, 420f), sourcePaint);
            if (group.equals("handoff")) {
                if (variant == 0) {
                    drawTextAt(canvas, drawPaint, "资料已整理", 500f, 505f, 47f);
                    drawTextAt(canvas, drawPaint, "交给谁、何时交还没说清", 500f, 605f, 42f);
                } else if (variant == 1) {
                    drawLabelBoxes(canvas, sourcePaint, drawPaint, new String[]{"交给谁","何时交","确认收到"}, 450f);
                    drawTextAt(canvas, drawPaint, "把交接说具体", 500f, 625f, 45f);
                } else {
                    drawTextAt(canvas, drawPaint, "新办法 · 尚未试行", 500f, 515f, 46f);
                    drawTextAt(canvas, drawPaint, "下次收集记录，再看效果", 500f, 620f, 42f);
                }
            } else if (variant == 1) {
                drawLabelBoxes(canvas, sourcePaint, drawPaint, new String[]{"给谁看","回答什么","再写说明"}, 450f);
                drawTextAt(canvas, drawPaint, "先确认读者的需要", 500f, 625f, 44f);
            } else {
                drawLabelBoxes(canvas, sourcePaint, drawPaint, new String[]{"资料：已收齐","说明：只写开头"}, 450f);
                drawTextAt(canvas, drawPaint, variant == 0 ? "部分完成，如实记录" : "新计划待试行，旧记录保留", 500f, 625f, 42f);
            }
        } else if (group.equals("schedule") && variant == 0) {
            drawFittedBitmap(canvas, source, "plans", 2,
                    new RectF(60f, 0f, 940f, 445f), sourcePaint);
            drawTextAt(canvas, drawPaint, "甲：大场地", 270f, 510f, 43f);
            drawTextAt(canvas, drawPaint, "乙：小场地", 755f, 510f, 43f);
            drawTextAt(canvas, drawPaint, "今天不能用", 270f, 578f, 40f);
            drawTextAt(canvas, drawPaint, "还要讨论", 755f, 578f, 40f);
        } else {
            // Bridge cases that reach here (variant 0 or below) use contexts 0; schedule uses
            // plans variant+2; any other group uses plans variant+5. For example, schedule 1 →
            // plans 3. Plans indices above 7 fall outside the grid's four rows.
            drawFittedBitmap(canvas, source, group.equals("bridge") ? "contexts" : "plans",
                    group.equals("bridge") ? 0 : group.equals("schedule") ? variant + 2 : variant + 5,
                    new RectF(60f, 0f, 940f, 445f), sourcePaint);
            if (group.equals("schedule")) {
                drawTextAt(canvas, drawPaint,
                        variant == 1 ? "上午、下午，各有不便" : "选了下午方案", 500f, 525f, 46f);
                drawTextAt(canvas, drawPaint,
                        variant == 1 ? "分别记录，再协调" : "场地预约尚未确认", 500f, 625f, 43f);
            } else if (group.equals("bridge")) {
                drawTextAt(canvas, drawPaint, "支撑与通道，要能连接", 500f, 525f, 46f);
                drawTextAt(canvas, drawPaint, "先约定接口的宽度", 500f, 625f, 43f);
            } else {
                drawTextAt(canvas, drawPaint,
                        variant == 0 ? "户外下雨了" : variant == 1 ? "小熊收到且同意" : "小鸭收到通知", 500f, 525f, 46f);
                drawTextAt(canvas, drawPaint,
                        variant == 0 ? "核对室内，再通知伙伴" : variant == 1 ? "小鸭还没有收到通知" : "新时间不合适，不能参加", 500f, 625f, 43f);
            }
        }
        canvas.restore();
    }

    // "actions" uses fixed bounds on a 1086x1448 sheet; other sheets are a two-column grid.
    public static Rect cropRect(Bitmap source, String group, int variant) {
        if (group.equals("actions")) {
            // Index 0–11 into cardBounds. Each coordinate is multiplied before it is divided, so
            // integer division loses as little as possible.
            int[] rect = cardBounds[variant];
            return new Rect(rect[0] * source.getWidth() / 1086, rect[1] * source.getHeight() / 1448,
                    rect[2] * source.getWidth() / 1086, rect[3] * source.getHeight() / 1448);
        }
        // Row is variant / 2 and column is variant % 2. For example, plans variant 3 gives row 1,
        // right column, which is (550, 335)–(1086, 676) on the sheet and is then scaled to the
        // bitmap's real size.
        int width = group.equals("contexts") ? 1254 : 1086;
        int height = group.equals("contexts") ? 1254 : 1448;
        int[] tops = group.equals("contexts") ? new int[]{0, 420, 823} : new int[]{0, 335, 685, 1055};
        int[] bottoms = group.equals("contexts") ? new int[]{409, 812, 1254} : new int[]{326, 676, 1045, 1448};
        // The left edge of the right column and the right edge of the left column leave out the
        // gap between the two columns.
        int left = variant % 2 == 0 ? 0 : (group.equals("contexts") ? 634 : 550);
        int right = variant % 2 == 0 ? (group.equals("contexts") ? 621 : 538) : width;
        return new Rect(left * source.getWidth() / width, tops[variant / 2] * source.getHeight() / height,
                right * source.getWidth() / width, bottoms[variant / 2] * source.getHeight() / height);
    }

    /**
     * Writes the label at x 195, then draws count rounded squares 70 wide at an 80-pixel pitch
     * from x 380. With count 4 the squares span 380–690. Fill is drawn before stroke so the border
     * stays on top.
     */
    public static void drawSlotRow(Canvas canvas, Paint sourcePaint, Paint drawPaint, String label, int count, float y, int color) {
        drawTextAt(canvas, drawPaint, label, 195f, y + 48f, 42f);
        Paint fillPaint = createPaint(sourcePaint, color);
        Paint borderPaint = createPaint(sourcePaint, 0xFF67563E);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        for (int index = 0; index < count; index += 1) {
            RectF slot = new RectF(380 + 80 * index, y, 450 + 80 * index, y + 70f);
            canvas.drawRoundRect(slot, 8f, 8f, fillPaint);
            canvas.drawRoundRect(slot, 8f, 8f, borderPaint);
        }
    }

    /**
     * Splits 920 design pixels into equal cells starting at x 40, with a 15-pixel gap after each.
     * Three labels give cells of about 306.7, so the first box spans 40–331.7. Each label's
     * baseline sits 56 below y.
     */
    public static void drawLabelBoxes(Canvas canvas, Paint sourcePaint, Paint drawPaint, String[] labels, float y) {
        Paint fillPaint = createPaint(sourcePaint, 0xFFEFE4CE);
        Paint borderPaint = createPaint(sourcePaint, 0xFFC8B78B);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        for (int index = 0; index < labels.length; index += 1) {
            float cellWidth = 920f / labels.length;
            RectF slot = new RectF(40f + index * cellWidth, y, 40f + (index + 1) * cellWidth - 15f, y + 85f);
            canvas.drawRoundRect(slot, 15f, 15f, fillPaint);
            canvas.drawRoundRect(slot, 15f, 15f, borderPaint);
            drawTextAt(canvas, drawPaint, labels[index], slot.centerX(), y + 56f, 38f);
        }
    }

    public static Paint createPaint(Paint sourcePaint, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Alpha is set after setColor because setColor also replaces the alpha.
        paint.setAlpha(sourcePaint.getAlpha());
        paint.setColorFilter(sourcePaint.getColorFilter());
        return paint;
    }

    public static void drawFittedBitmap(Canvas canvas, Bitmap source, String group, int variant, RectF slot, Paint paint) {
        Rect rect = cropRect(source, group, variant);
        // Uniform scale fits the crop inside the slot, centred, without distortion. For example, a
        // 536x341 crop in an 880x445 slot gives min(1.64, 1.305) = 1.305, so the drawn width is
        // about 699.5.
        float scale = Math.min(slot.width() / rect.width(), slot.height() / rect.height());
        float width = rect.width() * scale;
        float height = rect.height() * scale;
        canvas.drawBitmap(source, rect, new RectF(slot.centerX() - width / 2f, slot.centerY() - height / 2f,
                slot.centerX() + width / 2f, slot.centerY() + height / 2f), paint);
    }

    public static void drawTextAt(Canvas canvas, Paint paint, String value, float x, float y, float size) {
        // Changes the shared paint's size in place; y is the text baseline, and x is read through
        // the paint's alignment.
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Twelve rows of left, top, right, bottom in 1086x1448 sheet coordinates, indexed by variant
     * for the actions sheet.
     */
    public static final int[][] cardBounds = {
            {0,75,385,350},{403,55,705,350},{709,0,1086,354}, {0,365,379,716},{380,360,746,716},{760,360,1086,716},
            {0,724,378,1048},{379,724,749,1048},{750,716,1086,1048},{0,1098,370,1407},{371,1054,734,1410},{735,1054,1086,1410}
    };
}
