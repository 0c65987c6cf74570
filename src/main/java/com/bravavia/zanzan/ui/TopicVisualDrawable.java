/*
 * Paints an illustrated card for one topic JSON object, choosing a layout by the visualTopic320
 * integer and a variant index. The constructor loads one base image from visualAssets248 and eight
 * prop icons. draw maps a 180x120 design space into the bounds, paints the base image and a panel,
 * then places text, icons, arrows, stars and cards at fixed design coordinates through the helper
 * methods. Some layouts read numbers from visualData320 through data(), or counts and labels from
 * a documents diagram. The helpers share one Paint, so each sets the colour and style it needs
 * before drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TopicVisualDrawable extends Drawable {
    public final JSONObject json;
    /**
     * Read with optInt, so a missing key gives 0 and selects the first layout; a value outside 0
     * to 17 matches no case and leaves only the base image and panel.
     */
    public final int topic320;
    /**
     * Indexes visualAssets248, visualData320 and documents, and switches titles and details inside
     * the layouts.
     */
    public final int variant;
    /**
     * Mutable state shared by every helper; arrow leaves its stroke width and text leaves its
     * size, alignment and typeface set.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Drawable baseImage;
    /**
     * Indexed by the type argument of icon; the layouts use types 0 through 7.
     */
    public final Drawable[] propIcons = new Drawable[8];

    public TopicVisualDrawable(Context context, JSONObject topic, int variant) {
        this.json = topic;
        topic320 = topic.optInt("visualTopic320");
        this.variant = variant;
        // optJSONArray returns null for an absent key, so the topic must carry visualAssets248 or
        // this chained call throws NullPointerException.
        baseImage = new ResourceDrawable(context, topic.optJSONArray("visualAssets248").optString(variant));
        for (int prop = 0; prop < 8; prop++) propIcons[prop] = new ResourceDrawable(context, "v320:prop:" + prop);
    }

    // Drawn in a 180x120 design space, scaled uniformly and centred in the bounds.
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform fit: bounds of 360x180 give min(2, 1.5) = 1.5, so the drawing fills 270x180.
        float scale = Math.min(bounds.width() / 180f, bounds.height() / 120f);
        canvas.save();
        // Centres the scaled box; for bounds 0..360 by 0..180 the offset is 180 - 135 = 45
        // horizontally and 90 - 90 = 0 vertically.
        canvas.translate(bounds.exactCenterX() - 90f * scale, bounds.exactCenterY() - 60f * scale);
        canvas.scale(scale, scale);
        // The base image always fills the whole design area before anything is overlaid.
        baseImage.setBounds(0, 0, 180, 120);
        baseImage.draw(canvas);
        paint.setColor(0xf9fff5dc);
        // Panel inset 6 units left and right and 5 top and bottom, so the overlays sit on it
        // rather than on the image.
        canvas.drawRoundRect(6, 5, 174, 115, 6, 6, paint);
        // Called for every layout, even those that ignore it, so visualData320 must hold an array
        // at the variant index or data() fails.
        int[] data = data();
        switch (topic320) {
            case 0: case 1: {
                // Four titles, one for each topic 0 or 1 combined with variant 0 or 1.
                String title = topic320 == 0 ? (variant == 0 ? "座位表" : "借书表") : (variant == 0 ? "归还一本后" : "只描述现在");
                text(canvas, title, 90, 18, 10);
                for (int row = 0; row < 2; row++) {
                    float y = 29 + row * 38;
                    icon(canvas, row, 20, y, 25, 32); arrow(canvas, 53, y + 16, 72, y + 16);
                    // Only topic 0, variant 1, row 0 shows two icons after the arrow; every other
                    // row shows one.
                    int n = topic320 == 0 && variant == 1 && row == 0 ? 2 : 1;
                    for (int c = 0; c < n; c++) icon(canvas, topic320 == 0 && variant == 0 ? 4 : 2, 79 + c * 30, y, 24, 32);
                    if (topic320 == 0 && variant == 0) text(canvas, String.valueOf(row + 1), 122, y + 22, 11);
                }
                if (topic320 == 1 && variant == 1) text(canvas, "以后每人只能一本？未规定", 90, 110, 7);
                break;
            }
            case 2: {
                if (variant == 0) { text(canvas, "活动前 · 先估场地", 90, 22, 10); icon(canvas, 0, 32, 36, 33, 49); text(canvas, "约 20 位", 117, 64, 17); text(canvas, "允许少量误差", 90, 99, 9); }
                else { text(canvas, "正式入场 · 逐一核对", 90, 22, 10); icon(canvas, 0, 28, 38, 32, 47); arrow(canvas, 69, 60, 99, 60); icon(canvas, 5, 112, 41, 35, 40); text(canvas, "每位 1 张 · 不漏不重", 90, 105, 9); }
                break;
            }
            case 3: {
                text(canvas, variant == 0 ? "正式名单：18 位" : "活动前的估计", 90, 20, 10);
                if (variant == 0) { for (int i = 0; i < 18; i++) icon(canvas, 5, 20 + i % 6 * 24, 29 + i / 6 * 23, 20, 21); text(canvas, "需要 18 张座位卡", 90, 110, 8); }
                else { icon(canvas, 0, 35, 36, 31, 44); text(canvas, "约 20 位", 115, 62, 16); text(canvas, "不是这次的名单", 90, 104, 9); }
                break;
            }
            case 4: case 5: {
                text(canvas, topic320 == 4 ? "10 块同样大的花田" : "不同位置，取了 3 块", 90, 19, 9);
                for (int i = 0; i < 10; i++) {
                    // Five plots per row: i = 7 gives x = 18 + 2 * 29 = 76 and y = 27 + 30 = 57;
                    // fixed of -1 marks an unsampled plot that is drawn with a question mark.
                    float x = 18 + i % 5 * 29, y = 27 + i / 5 * 30; int fixed = topic320 == 4 && i == 0 ? 10 : -1;
                    // Topic 5 samples plots 0, 4 and 7 with 8, 10 and 12; topic 4 samples only
                    // plot 0 with 10.
                    if (topic320 == 5) { if (i == 0) fixed = 8; if (i == 4) fixed = 10; if (i == 7) fixed = 12; }
                    paint.setColor(fixed < 0 ? 0xffe7dfc8 : 0xffe1ecd0); canvas.drawRoundRect(x, y, x + 26, y + 27, 2, 2, paint);
                    if (fixed >= 0) { icon(canvas, 6, x + 2, y + 2, 11, 13); text(canvas, String.valueOf(fixed), x + 17, y + 22, 9); } else text(canvas, "?", x + 13, y + 18, 12);
                }
                text(canvas, topic320 == 4 ? (variant == 0 ? "只数入口旁一块 → 估计100朵" : "其余9块未取样 · 密度可能不同") : (variant == 0 ? "8、10、12 朵 · 其余未清点" : "平均10朵/块 · 不是逐块清点"), 90, 105, 8);
                break;
            }
            case 6: case 7: case 8: case 9: {
                JSONObject doc = json.optJSONArray("documents").optJSONObject(variant).optJSONObject("diagram");
                // Falls back to the first document's diagram when the chosen variant's document
                // has none.
                if (doc == null) doc = json.optJSONArray("documents").optJSONObject(0).optJSONObject("diagram");
                JSONArray counts = doc.optJSONArray("counts"), labels = doc.optJSONArray("labels");
                text(canvas, "比较两组星", 90, 17, 10);
                for (int row = 0; row < 2; row++) {
                    // Six stars per line, 21 units apart: a count of 8 gives 6 stars, then 2 stars
                    // 17 units lower.
                    int n = counts.optInt(row); float y = 25 + row * 37; text(canvas, labels.optString(row), 18, y + 16, 9);
                    for (int i = 0; i < n; i++) star(canvas, 37 + i % 6 * 21, y + 7 + i / 6 * 17, 7);
                }
                // The hint line appears only for topics 6 and 7 in variant 1.
                if (topic320 <= 7 && variant == 1) text(canvas, "看相差，也看以几颗为一份", 90, 113, 7);
                break;
            }
            case 10: case 11: {
                // data needs at least two numbers: the group total, then how many figures to
                // highlight.
                int totalN = data[0], stepN = data[1]; text(canvas, (variant == 0 ? "甲组" : "乙组") + "  " + totalN + " 人", 90, 19, 10);
                // Ten figures per row, 17 units apart: total 24 with 9 highlighted gives three
                // rows with the first 9 green.
                for (int i = 0; i < totalN; i++) { float x = 19 + i % 10 * 15, y = 29 + i / 10 * 17; paint.setColor(i < stepN ? 0xff3a956b : 0xffd4cbb6); canvas.drawCircle(x + 4, y + 3, 2.3f, paint); canvas.drawRoundRect(x + 1, y + 6, x + 7, y + 13, 2, 2, paint); }
                paint.setColor(0xff3a956b); canvas.drawCircle(28, 105, 3, paint); text(canvas, "绿色：步行 " + stepN + " 人", 100, 108, 9);
                break;
            }
            case 12: {
                text(canvas, variant == 0 ? "甲书架" : "乙书架", 90, 20, 11); icon(canvas, 2, 20, 36, 23, 37);
                // data needs three numbers: the starting count, the amount added and the current
                // count.
                text(canvas, String.valueOf(data[0]), 68, 60, 16); text(canvas, "+ " + data[1], 109, 60, 14); arrow(canvas, 55, 79, 134, 79); text(canvas, "现在 " + data[2] + " 本", 90, 105, 12);
                break;
            }
            case 13: {
                text(canvas, variant == 0 ? "只知道增长比例" : "原有本数未提供", 90, 19, 10); icon(canvas, 2, 27, 32, 25, 35); icon(canvas, 2, 124, 32, 25, 35);
                text(canvas, "丙 +50%", 43, 81, 11); text(canvas, "丁 +10%", 138, 81, 11); text(canvas, variant == 0 ? "增加多少本？" : "丙原有 ? 本    丁原有 ? 本", 90, 105, 9);
                break;
            }
            case 14: {
                text(canvas, variant == 0 ? "原有，再放入" : "两盒合起来", 90, 18, 10);
                card(canvas, 15, 30, 74, 76); if (variant == 1) card(canvas, 104, 30, 163, 76);
                for (int i = 0; i < 3; i++) icon(canvas, 3, 18 + i * 17, 36, 16, 24); for (int i = 0; i < 2; i++) icon(canvas, 3, 112 + i * 23, 36, 18, 24);
                text(canvas, variant == 0 ? "原有3" : "乙盒3", 44, 92, 9); text(canvas, variant == 0 ? "放入2" : "丙盒2", 135, 92, 9); text(canvas, "3 + 2 = 5", 90, 112, 11); if (variant == 0) arrow(canvas, 100, 54, 79, 54); else text(canvas, "+", 90, 61, 17);
                break;
            }
            case 15: {
                text(canvas, variant == 0 ? "借走，再记剩下" : "合起来，倒着检查", 90, 18, 10);
                for (int i = 0; i < 5; i++) icon(canvas, 2, 15 + i * 16, 31, 14, 26);
                for (int i = 0; i < 3; i++) icon(canvas, 2, 116 + i * 15, 31, 13, 26);
                text(canvas, "剩下5", 55, 74, 9); text(canvas, "借走3", 138, 74, 9); text(canvas, variant == 0 ? "原有8  −  3  =  5" : "5  +  3  =  8", 90, 105, 13);
                break;
            }
            case 16: {
                text(canvas, variant == 0 ? "4盒，每盒3枚" : "每轮各盒拿1枚，共3轮", 90, 17, 9);
                // Variant 0 wraps each of the four columns in a card; variant 1 outlines each of
                // the three horizontal rows across all columns, then restores FILL for the icons.
                for (int row = 0; row < 4; row++) { if (variant == 0) card(canvas, 15 + row * 38, 24, 48 + row * 38, 95); for (int c = 0; c < 3; c++) { icon(canvas, 3, 22 + row * 38, 29 + c * 22, 19, 21); if (variant == 1) { paint.setColor(0xff78a174); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.6f); canvas.drawRoundRect(15, 26 + c * 22, 162, 48 + c * 22, 3, 3, paint); paint.setStyle(Paint.Style.FILL); } } }
                text(canvas, variant == 0 ? "4 × 3" : "3 × 4", 90, 111, 12);
                break;
            }
            case 17: {
                if (variant == 0) { text(canvas, "每本19枚练习币", 90, 20, 10); for (int c = 0; c < 5; c++) icon(canvas, 2, 24 + c * 27, 34, 21, 34); icon(canvas, 7, 39, 82, 19, 19); text(canvas, "19 × 5", 104, 99, 16); }
                else { text(canvas, "检查这份价格记录", 90, 19, 10); text(canvas, "记录：950 枚", 90, 47, 14); text(canvas, "每本约20枚 × 5本", 90, 77, 10); text(canvas, "估计约100枚", 90, 104, 13); }
                break;
            }
        }
        canvas.restore();
    }
    public int[] data() {
        // optJSONArray yields null for a missing key or index, so source.length() then throws;
        // optInt turns any non-numeric entry into 0.
        JSONArray source = json.optJSONArray("visualData320").optJSONArray(variant);
        int[] out = new int[source.length()]; for (int i = 0; i < out.length; i++) out[i] = source.optInt(i); return out;
    }
    /**
     * Drawable bounds are integers, so the float design coordinates are rounded.
     */
    public void icon(Canvas canvas, int type, float x, float y, float w, float h) { propIcons[type].setBounds(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h)); propIcons[type].draw(canvas); }
    /**
     * Fills, then strokes the same rectangle, and restores FILL so later fills are not drawn as
     * outlines.
     */
    public void card(Canvas canvas, float l, float t, float r, float b) { paint.setColor(0xfff2deb7); canvas.drawRoundRect(l, t, r, b, 3, 3, paint); paint.setColor(0xffaf8b55); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); canvas.drawRoundRect(l, t, r, b, 3, 3, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Ten vertices every 36 degrees from the top, alternating radius r and 0.44r: r = 7 gives an
     * inner radius of 3.08.
     */
    public void star(Canvas canvas, float cx, float cy, float r) { Path path = new Path(); for (int i = 0; i < 10; i++) { double a = -Math.PI / 2 + i * Math.PI / 5; float rr = i % 2 == 0 ? r : r * .44f; float x = cx + (float) Math.cos(a) * rr, y = cy + (float) Math.sin(a) * rr; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); paint.setColor(0xffffc64b); canvas.drawPath(path, paint); paint.setColor(0xffa57118); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.5f); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Two 4x3 barbs point back along the horizontal direction; d flips them when the arrow runs
     * right to left, as in the arrow from 100 to 79.
     */
    public void arrow(Canvas canvas, float x1, float y1, float x2, float y2) { paint.setColor(0xff688358); paint.setStrokeWidth(1.5f); canvas.drawLine(x1, y1, x2, y2, paint); float d = x2 >= x1 ? 1 : -1; canvas.drawLine(x2, y2, x2 - d * 4, y2 - 3, paint); canvas.drawLine(x2, y2, x2 - d * 4, y2 + 3, paint); }
    /**
     * Shrinks oversized text to 158 units wide: a width of 200 at size 10 becomes size 7.9;
     * alignment is centred, so x is the middle of the text.
     */
    public void text(Canvas canvas, String value, float x, float baseline, float size) { paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); if (paint.measureText(value) > 158) paint.setTextSize(size * 158 / paint.measureText(value)); paint.setColor(0xff38543d); canvas.drawText(value, x, baseline, paint); }
    /**
     * Alpha and colour filters are ignored, and getOpacity always reports TRANSLUCENT.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
