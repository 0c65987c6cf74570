/*
 * Renders one of the illustrated survey panels numbered 0 to 15 onto a canvas. The panel is chosen
 * by the "visualTopic322" number in a JSON object, and the variant by the group index passed to
 * the constructor. The constructor prepares eight scene drawables and one icon. draw then scales a
 * fixed 180 by 120 design area into the bounds and branches on the topic to helpers that paint
 * panels, text, clocks, figure rows, bars and icons. Every helper shares one Paint, so each sets
 * color, size or stroke width just before it uses them. Topics 9 to 15 also read per-group
 * integers from "visualData322" through loadVisualData.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SurveyChartDrawable extends Drawable {

    /**
     * Panel number that selects the branch in draw; optInt yields 0 when the key is absent, so
     * such data draws panel 0.
     */
    public final int topic;
    /**
     * Variant selector; the branches compare it only against 0, so every nonzero value draws the
     * same second variant.
     */
    public final int group;
    /**
     * Indexed by drawScene; draw only passes indices 0 to 7, matching the eight entries built in
     * the constructor.
     */
    public final Drawable[] scenes = new Drawable[8];
    public final Drawable icon;
    public final JSONObject data;
    /**
     * Shared by every helper; color, text size, alignment, typeface and stroke width persist
     * between calls, so each helper sets what it needs before drawing.
     */
    public final Paint paint;

    public SurveyChartDrawable(Context context, JSONObject data, int group) {
        // Bitmap filtering and anti-aliasing keep scenes and edges smooth once draw scales the
        // canvas.
        this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        this.data = data;
        this.topic = data.optInt("visualTopic322");
        this.group = group;

        // Builds exactly eight scenes, one per index that drawScene may receive.
        for (int i = 0; i < 8; i++) {
            scenes[i] = new ResourceDrawable(context, "v322:scene:" + i);
        }
        this.icon = new ResourceDrawable(context, "v320:prop:2");
    }

    /**
     * Always reported translucent because draw paints only the scaled design area, leaving the
     * letterbox strips around it untouched.
     */
    @Override

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filter requests leave the drawing unchanged; nothing here reaches the shared
     * paint.
     */
    @Override

    public void setAlpha(int alpha) {
    }

    @Override

    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Draws the base fill, then at most one topic branch, all inside a save/restore pair. A topic
     * outside 0 to 15 shows only the base fill.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        final float w = 180f;
        final float h = 120f;
        // Scale the fixed 180x120 design area to fit the bounds, centered.
        final float scale = Math.min(bounds.width() / w, bounds.height() / h);
        // Saving first lets the restore at the end undo the translate and scale, so the caller's
        // canvas is returned unchanged.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - (w * scale / 2f), bounds.exactCenterY() - (h * scale / 2f));
        canvas.scale(scale, scale);
        // Base fill for the whole design area; panels use the same color, so a panel stands out
        // only where it covers a scene.
        this.paint.setColor(-2857);
        canvas.drawRect(0f, 0f, w, h, this.paint);
        // Data is read only for topics outside 0 to 8, so data for those topics need not contain
        // "visualData322".
        final int[] answer = this.topic >= 0 && this.topic <= 8 ? null : this.loadVisualData();
        // Scene on the left 86 units, with a panel on the right holding a clock and a time; the
        // clock hour differs by group (9 or 9.5).
        if (this.topic == 0) {
            this.drawScene(canvas, this.group == 0 ? 0 : 1, 0, 20, 86, 82);
            this.drawPanel(canvas, 86f, 20f, w, 103f);
            this.drawTitleBar(canvas, 0, this.group == 0 ? "\u501f\u9605\u901a\u77e5 · \u5468\u516d" : "\u5c0f\u718a\u5230\u8fbe · \u5468\u516d");
            this.drawClock(canvas, 129, 51, this.group == 0 ? 9f : 9.5f, 21);
            this.drawText(canvas, this.group == 0 ? "9:00\u201410:00" : "9:30", 130f, 87f, 12f);
            this.drawTitleBar(canvas, 100, this.group == 0 ? "\u6811\u5c4b · \u501f\u4e66\u5361 · \u501f1\u672c" : "\u5230\u6811\u5c4b · \u5e26\u501f\u4e66\u5361 · \u62df\u501f1\u672c");
        } else if (this.topic == 1) {
            if (this.group == 0) {
                this.drawScene(canvas, 2, 0, 22, 180, 78);
                this.drawTitleBar(canvas, 0, "\u5b98\u65b9\u8d26\u53f7 · \u5468\u4e00\u53d1\u5e03");
                this.drawTitleBar(canvas, 100, "\u5468\u516d10\u70b9 · \u8349\u5730\u8bb2\u6545\u4e8b");
            } else {
                // Flat full-area fill replaces the scene for this variant, and the text is stacked
                // down the center line x = 90.
                this.drawAltBackground(canvas);
                this.drawText(canvas, "\u540c\u4e00\u5b98\u65b9\u8d26\u53f7 · \u5468\u4e94\u66f4\u65b0", 90f, 19f, 9f);
                this.drawText(canvas, "\u5468\u516d10\u70b9", 90f, 44f, 16f);
                this.drawText(canvas, "\u5ba4\u5185\u9605\u8bfb\u533a", 90f, 72f, 16f);
                this.drawText(canvas, "\u573a\u5730\u7ef4\u4fee\uff0c\u53ea\u6539\u5730\u70b9", 90f, 99f, 10f);
            }
        } else if (this.topic == 2) {
            this.drawAltBackground(canvas);
            this.drawText(canvas, this.group == 0 ? "\u7fa4\u91cc\u8f6c\u6765\u7684\u56fe\u7247" : "\u53ef\u6838\u5b9e\u7684\u5b98\u65b9\u516c\u544a", 90f, 19f, 10f);
            // Clock shows hour 11 for group 0 and hour 10 otherwise; both are whole hours, so the
            // minute hand points straight up.
            this.drawClock(canvas, 48, 61, this.group == 0 ? 11f : 10f, 25);
            this.drawText(canvas, this.group == 0 ? "\u5468\u516d11\u70b9" : "\u4ecd\u662f10\u70b9", 126f, 51f, 13f);
            if (this.group == 0) {
                this.drawText(canvas, "\u53d1\u5e03\u8005 ?", 126f, 78f, 10f);
                this.drawText(canvas, "\u53d1\u5e03\u65e5\u671f ?", 126f, 100f, 9f);
            } else {
                this.drawText(canvas, "\u6ca1\u6709\u65b0\u7684", 126f, 78f, 10f);
                this.drawText(canvas, "\u65f6\u95f4\u53d8\u66f4\u901a\u77e5", 126f, 100f, 9f);
            }
        } else if (this.topic == 3) {
            if (this.group == 0) {
                this.drawScene(canvas, 3, 0, 0, 180, 120);
                this.drawTitleBar(canvas, 0, "\u53ea\u95ee\u521a\u501f\u6f2b\u753b\u768410\u4f4d\u8bfb\u8005");
                this.drawTitleBar(canvas, 100, "\u76ee\u6807\u5374\u662f\u4e86\u89e3\u5168\u4f53\u8bfb\u8005");
            } else {
                this.drawBackground(canvas);
                this.drawText(canvas, "10\u4f4d\u4e2d\u7684\u56de\u7b54", 90f, 18f, 10f);
                // Ten figures; the first 8 take the highlight color and the last 2 get a question
                // mark.
                this.drawPeopleRow(canvas, 10, 8, true);
                this.drawText(canvas, "\u7eff\u82728\u4f4d\uff1a\u559c\u6b22\u6f2b\u753b", 90f, 99f, 9f);
                this.drawText(canvas, "\u5176\u4ed6\u8bfb\u8005\u6ca1\u8be2\u95ee", 90f, 115f, 8f);
            }
        } else if (this.topic == 4) {
            this.drawBackground(canvas);
            this.drawText(canvas, this.group == 0 ? "\u5168\u4f53\u540d\u5355\u968f\u673a\u62bd10\u4eba" : "\u4ec53\u4eba\u56de\u590d\uff0c\u90fd\u559c\u6b22\u6f2b\u753b", 90f, 17f, 10f);
            // Group 0 passes label 0 and no question marks, so all ten cells are plain. Other
            // groups highlight 3 cells and mark the other 7 with "?".
            this.drawPersonGrid(canvas, this.group == 0 ? 0 : 3, this.group != 0);
            this.drawText(canvas, this.group == 0 ? "\u5411\u8fd910\u4eba\u53d1\u51fa\u95ee\u5377" : "\u53e6\u59167\u4eba\u7684\u56de\u7b54\uff1a\u672a\u77e5", 90f, 112f, 10f);
        } else if (this.topic == 5) {
            // True for any nonzero group; it picks both the layout and the size of the closing
            // line.
            final boolean lowGroup = this.group != 0;
            this.drawBackground(canvas);
            if (lowGroup) {
                this.drawScene(canvas, 4, 49, 23, 82, 53);
                this.drawText(canvas, "\u8d44\u6599\u6ca1\u6709\u8986\u76d6", 90f, 17f, 10f);
                this.drawText(canvas, "\u5176\u4ed6\u6559\u5ba4\uff1f\u5176\u4ed6\u5e74\u9f84\uff1f", 90f, 93f, 10f);
            } else {
                this.drawText(canvas, "\u540c\u4e00\u6559\u5ba410\u4eba\u8bd5\u4e66\u7b7e", 90f, 17f, 10f);
                // Two scenes sit side by side above an 8-to-2 dot scale at y 78.
                this.drawScene(canvas, 4, 10, 25, 70, 40);
                this.drawScene(canvas, 5, 100, 25, 70, 40);
                this.drawDotScale(canvas, 8, 2, 78);
            }
            this.drawText(canvas, lowGroup ? "\u957f\u671f\u4f7f\u7528\uff1f" : "8\u4f4d\u8bf4\u65b9\u4fbf · 2\u4f4d\u8bf4\u6ed1\u843d", 90f, 112f, lowGroup ? 10f : 9f);
        } else if (this.topic == 6) {
            final boolean lowGroup = this.group != 0;
            this.drawBackground(canvas);
            if (lowGroup) {
                this.drawText(canvas, "\u4e24\u6b21\u95ee\u540c\u4e00\u4e2a\u95ee\u9898", 90f, 17f, 10f);
                this.drawLabeledBox(canvas, "\u7b2c1\u6b21 10\u4eba", 10, 33, 82, 62, -1517131, 10);
                this.drawLabeledBox(canvas, "\u7b2c2\u6b21 10\u4eba", 98, 33, 170, 62, -1517131, 10);
                this.drawText(canvas, "\u6bcf\u4eba\u56de\u7b541\u6b21", 90f, 88f, 12f);
            } else {
                this.drawText(canvas, "\u53e6\u4e00\u6559\u5ba410\u4eba\u8bd5\u7528", 90f, 17f, 10f);
                this.drawScene(canvas, 4, 10, 25, 70, 40);
                this.drawScene(canvas, 5, 100, 25, 70, 40);
                // Same layout as the topic 5 group-0 variant, but with a 6-to-4 dot scale.
                this.drawDotScale(canvas, 6, 4, 78);
            }
            this.drawText(canvas, lowGroup ? "\u5408\u8ba120\u4eba" : "6\u4f4d\u8bf4\u65b9\u4fbf · 4\u4f4d\u8bf4\u6ed1\u843d", 90f, 112f, lowGroup ? 13f : 9f);
        } else if (this.topic == 7) {
            this.drawBackground(canvas);
            this.drawText(canvas, this.group == 0 ? "\u5f85\u67e5\u4e3b\u5f20\uff1a\u65b0\u56fe\u627e\u4e66\u66f4\u5feb" : "\u5df2\u6709\u8bc4\u4ef7\uff1a\u56fe\u5f88\u6f02\u4eae", 90f, 17f, 10f);
            this.drawBookshelf(canvas, 24, 27, 132, 51);
            if (this.group == 0) {
                this.drawText(canvas, "\u771f\u7684\u66f4\u5feb\u5417\uff1f", 90f, 108f, 12f);
            } else {
                this.drawText(canvas, "\u8017\u65f6 ?   \u96be\u5ea6 ?", 90f, 94f, 10f);
                this.drawText(canvas, "\u4f7f\u7528\u8005\u60c5\u51b5 ?", 90f, 112f, 10f);
            }
        } else if (this.topic == 8) {
            this.drawScene(canvas, 6, 0, 23, 90, 75);
            this.drawScene(canvas, 7, 90, 23, 90, 75);
            this.drawTitleBar(canvas, 0, this.group == 0 ? "\u65e7\u56fe\u627e\u6df1\u5904 · \u65b0\u56fe\u62ff\u773c\u524d" : "\u56fe\u3001\u4f4d\u7f6e\u3001\u96be\u5ea6\u90fd\u53d8\u4e86");
            this.drawTitleBar(canvas, 100, this.group == 0 ? "\u65b0\u56fe\u8fd9\u6b21\u66f4\u5feb" : "\u6bd4\u8f83\u6761\u4ef6\u5e76\u4e0d\u76f8\u540c");
        } else if (this.topic == 9) {
            this.drawBackground(canvas);
            this.drawText(canvas, this.group == 0 ? "\u95ee\uff1a\u6700\u559c\u6b22\u54ea\u79cd\u6d3b\u52a8" : "\u95ee\uff1a\u6628\u5929\u5b9e\u9645\u505a\u8fc7\u4ec0\u4e48", 90f, 17f, 10f);
            this.drawText(canvas, "\u9605\u8bfb", 25f, 49f, 10f);
            this.drawText(canvas, "\u753b\u753b", 25f, 84f, 10f);
            // answer[0] icons step 27 units from x 48. With 3, their left edges are 48, 75 and
            // 102.
            for (int i = 0; i < answer[0]; ++i) {
                this.drawDrawable(this.icon, canvas, 48 + i * 27, 29, 22, 28);
            }
            for (int i = 0; i < answer[1]; ++i) {
                // answer[1] tickets are centered at 59 + 27i on y 80, so they line up under the
                // icons in the row above.
                this.drawTicket(canvas, 59 + i * 27, 80);
            }
            this.drawText(canvas, answer[0] + "\u7968", 162f, 51f, 9f);
            this.drawText(canvas, answer[1] + "\u7968", 162f, 87f, 9f);
            this.drawText(canvas, this.group == 0 ? "\u7b2c\u4e00\u6b21\u8c03\u67e5" : "\u7b2c\u4e8c\u6b21\u8c03\u67e5", 90f, 112f, 9f);
        } else if (this.topic == 10 || this.topic == 11) {
            this.drawBackground(canvas);
            // This local shadows the field within this branch; this.group is still read explicitly
            // to choose the label.
            String group;
            if (this.topic == 10) {
                group = this.group == 0 ? "\u7532\u7ec4" : "\u4e59\u7ec4";
            } else {
                group = this.group == 0 ? "\u4e19\u7ec4" : "\u4e01\u7ec4";
            }
            this.drawText(canvas, group + "\u4e09\u6b21\u8bb0\u5f55 · \u603b\u657012", 90f, 16f, 10f);
            this.drawBarChart(canvas, answer);
        } else if (this.topic == 12 || this.topic == 13) {
            final String group = this.group == 0 ? "\u7532\u7ec4" : "\u4e59\u7ec4";
            this.drawBackground(canvas);
            // answer[0] is the total figure count and answer[1] the highlighted count; topic 13
            // adds a prefix to the heading.
            this.drawText(canvas, (this.topic == 13 ? "\u65b0\u8c03\u67e5 · " : "") + group + "\u5171" + answer[0] + "\u4eba", 90f, 17f, 10f);
            this.drawPeopleRow(canvas, answer[0], answer[1], false);
            this.drawText(canvas, "\u7eff\u8272\uff1a" + answer[1] + "\u4eba\u9009\u56fe\u753b\u6545\u4e8b", 90f, 99f, 9f);
            this.drawText(canvas, "\u53ea\u8c03\u67e5\u8fd9\u4e24\u7ec4", 90f, 115f, 8f);
        } else if (this.topic == 14) {
            final boolean complete = this.group == 0;
            this.drawBackground(canvas);
            this.drawText(canvas, complete ? "\u672c\u5468\u4e00\u81f3\u5468\u4e94" : "\u672a\u63d0\u4f9b\u8bb0\u5f55\u7684\u65f6\u6bb5", 90f, 18f, complete ? 12f : 10f);
            if (complete) {
                // answer is read as five day flags, where 1 means checked.
                this.drawChoiceRow(canvas, answer);
                this.drawText(canvas, "5\u5929\u90fd\u6709\u9605\u8bfb\u8bb0\u5f55", 90f, 109f, 11f);
            } else {
                // The variant for other groups draws three labeled boxes instead and does not read
                // answer.
                this.drawLabeledBox(canvas, "以前各周 ?", 11, 35, 169, 56, -1581110, 11);
                this.drawLabeledBox(canvas, "本周周末 ?", 11, 62, 169, 83, -1581110, 11);
                this.drawLabeledBox(canvas, "以后各周 ?", 11, 89, 169, 110, -1581110, 11);
            }
        } else if (this.topic == 15) {
            final boolean complete = this.group == 0;
            this.drawBackground(canvas);
            this.drawText(canvas, complete ? "\u4e0b\u4e00\u5468\u7684\u8bb0\u5f55" : "\u7f3a\u5931\uff0c\u4e0d\u662f\u96f6", 90f, 18f, 12f);
            if (complete) {
                this.drawChoiceRow(canvas, answer);
                this.drawText(canvas, "周三、周五：未填", 90f, 109f, 11f);
            } else {
                // Two equal 58 by 51 boxes with a symbol centered between them at x 90.
                this.drawLabeledBox(canvas, "?", 18, 36, 76, 87, -1581110, 30);
                this.drawLabeledBox(canvas, "0", 104, 36, 162, 87, -1186349, 30);
                this.drawText(canvas, "≠", 90f, 68f, 22f);
                this.drawText(canvas, "没填写", 46f, 109f, 11f);
                this.drawText(canvas, "确认没读", 134f, 109f, 11f);
            }
        }
        canvas.restore();
    }

    /**
     * Returns the inner array at index group of "visualData322" as ints; optInt turns non-numeric
     * entries into 0. Example: [[3,1],[2,2]] with group 1 gives {2, 2}.
     */
    public int[] loadVisualData() {
        JSONArray data = this.data.optJSONArray("visualData322").optJSONArray(this.group);

        int[] answer = new int[data.length()];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = data.optInt(i);
        }
        return answer;
    }

    /**
     * Covers the whole design area in a second flat color, in place of a scene background.
     */
    public void drawAltBackground(Canvas canvas) {
        this.paint.setColor(-780);
        canvas.drawRect(0f, 0f, 180f, 120f, this.paint);
    }

    /**
     * Scene 0 is stretched over the full area, then a panel is inset by 4 units at the sides and 3
     * at top and bottom.
     */
    public void drawBackground(Canvas canvas) {
        this.drawScene(canvas, 0, 0, 0, 180, 120);
        this.drawPanel(canvas, 4, 3, 176, 117);
    }

    /**
     * A 20-unit strip whose text baseline sits 14 below its top. draw uses y 0 and 100 so the
     * strips hug both edges of the 120-unit area.
     */
    public void drawTitleBar(Canvas canvas, int y, String text) {
        this.drawPanel(canvas, 0, y, 180, y + 20);
        this.drawText(canvas, text, 90f, (y + 14), 9f);
    }

    public void drawPanel(Canvas canvas, float left, float top, float right, float bottom) {
        this.paint.setColor(-2857);
        canvas.drawRoundRect(left, top, right, bottom, 4f, 4f, this.paint);
    }

    /**
     * Text is bold and centered on centerX with baseline at baseline. When wider than 160 units it
     * is scaled down to exactly 160; a size of 10 that measures 200 becomes 8. Paint color is set
     * after measuring, and the alignment, typeface and size stay on the paint afterwards.
     */
    public void drawText(Canvas canvas, String text, float centerX, float baseline, float size) {
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(size);
        float measuredWidth = this.paint.measureText(text);
        if (measuredWidth > 160f) {
            this.paint.setTextSize(size * 160f / measuredWidth);
        }
        this.paint.setColor(-13085635);
        canvas.drawText(text, centerX, baseline, this.paint);
    }

    /**
     * Angles start at 3 o'clock and grow clockwise because canvas y points down. Subtracting 0.5
     * turns 12 o'clock into angle zero. Hour 9 gives (1.5 - 0.5) x pi, so the hand points left.
     * Hour 9.5 has fractional part 0.5, which gives (1 - 0.5) x pi for the minute hand, straight
     * down.
     */
    public void drawClock(Canvas canvas, int centerX, int centerY, float hour, int radius) {
        this.paint.setColor(-925780);
        canvas.drawCircle((float) centerX, (float) centerY, (float) radius, this.paint);
        this.paint.setColor(-9415374);
        this.paint.setStrokeWidth(0.7f);

        // Twelve ticks, 30 degrees apart, each running from radius - 2 in to radius - 5.
        for (int k = 0; k < 12; ++k) {
            double angle = (double) k * Math.PI / 6d;
            canvas.drawLine((float) centerX + (float) Math.cos(angle) * (float) (radius - 2), (float) centerY + (float) Math.sin(angle) * (float) (radius - 2), (float) centerX + (float) Math.cos(angle) * (float) (radius - 5), (float) centerY + (float) Math.sin(angle) * (float) (radius - 5), this.paint);
        }

        double hourAngle = (hour / 6f - 0.5d) * Math.PI;
        double minuteAngle = (hour % 1.0f * 2.0f - 0.5d) * Math.PI;
        // Stroke width applies only to the hand lines; the face and figures elsewhere are filled
        // shapes.
        this.paint.setStrokeWidth(1.6f);
        canvas.drawLine((float) centerX, (float) centerY, (float) centerX + (float) Math.cos(hourAngle) * (float) radius * 0.53f, (float) centerY + (float) Math.sin(hourAngle) * (float) radius * 0.53f, this.paint);
        canvas.drawLine((float) centerX, (float) centerY, (float) centerX + (float) Math.cos(minuteAngle) * (float) radius * 0.77f, (float) centerY + (float) Math.sin(minuteAngle) * (float) radius * 0.77f, this.paint);
    }

    /**
     * Five figures per row, 31 units apart across and 28 down. Index 7 falls in column 2 of row 1,
     * at x 86 and y 63. The color is reset every iteration because the drawText call for "?"
     * changes it.
     */
    public void drawPeopleRow(Canvas canvas, int total, int label, boolean fillUnknown) {
        for (int i = 0; i < total; ++i) {
            float x = 24f + (float) (i % 5) * 31f;
            float y = 35f + (float) (i / 5) * 28f;
            this.paint.setColor(i < label ? -12872339 : -2699849);
            canvas.drawCircle(x, y, 4f, this.paint);
            canvas.drawRoundRect(x - 5f, y + 6f, x + 5f, y + 20f, 3f, 3f, this.paint);
            if (fillUnknown && i >= label) {
                this.drawText(canvas, "?", x, y + 17f, 9f);
            }
        }

    }

    /**
     * Always ten 26 by 24 cards in two rows, 31 across and 34 down. Two lines run from the top
     * corners to the card's middle. Cards below label get the highlight color and a dot; with
     * hiddenLabel, the rest get "?".
     */
    public void drawPersonGrid(Canvas canvas, int label, boolean hiddenLabel) {
        for (int index = 0; index < 10; ++index) {
            float x = 15f + (float) (index % 5) * 31f;
            float y = 30f + (float) (index / 5) * 34f;
            this.paint.setColor(index < label ? -8405864 : -1779266);
            canvas.drawRoundRect(x, y, x + 26f, y + 24f, 2f, 2f, this.paint);
            this.paint.setColor(-6190246);
            this.paint.setStrokeWidth(0.6f);
            // y + 30 - 18 equals y + 12, the lower point where the two lines meet.
            canvas.drawLine(x + 2f, y + 3f, x + 13f, y + 30f - 18f, this.paint);
            canvas.drawLine(x + 13f, y + 30f - 18f, x + 24f, y + 3f, this.paint);
            if (hiddenLabel && index >= label) {
                this.drawText(canvas, "?", x + 13f, y + 21f, 10f);
            }
            if (index < label) {
                this.paint.setColor(-13078704);
                canvas.drawCircle(x + 13f, y + 17f, 3f, this.paint);
            }
        }

    }

    /**
     * Reads only counts[0] to counts[2]. One count is 5 units tall above the axis at y 96, so the
     * top gridline for 12 sits at y 36. A count of 7 gives a bar top at 61 and a label baseline at
     * 57.
     */
    public void drawBarChart(Canvas canvas, int[] counts) {
        this.paint.setColor(-7833770);
        this.paint.setStrokeWidth(0.6f);
        canvas.drawLine(29f, 25f, 29f, 96f, this.paint);
        canvas.drawLine(29f, 96f, 169f, 96f, this.paint);
        for (int value = 0; value <= 12; value += 4) {
            this.drawText(canvas, String.valueOf(value), 20f, 98f - value * 5f, 6f);
            // The grid color is reapplied on every pass because the tick label drawn just before
            // it resets the paint color.
            this.paint.setColor(-3160920);
            canvas.drawLine(30f, 96f - value * 5f, 169f, 96f - value * 5f, this.paint);
        }
        for (int i = 0; i < 3; ++i) {
            final float left = 46f + i * 44f;
            final int count = counts[i];
            this.paint.setColor(-11232640);
            // A zero count draws no bar, only its number resting on the axis.
            if (count > 0) {
                canvas.drawRect(left, 96f - (float) count * 5f, left + 23f, 96f, this.paint);
            }
            this.drawText(canvas, String.valueOf(count), left + 11.5f, 92f - (float) count * 5f, 9f);
            this.drawText(canvas, "第" + (i + 1) + "次", left + 11.5f, 112f, 8f);
        }

    }

    /**
     * Reads checked[0] to checked[4] into five 28-unit columns, 33 apart. An entry of exactly 1
     * gets a white check mark on a fill; any other value gets a large "?".
     */
    public void drawChoiceRow(Canvas canvas, int[] checked) {
        final String[] names = {"一", "二", "三", "四", "五"};
        for (int i = 0; i < 5; ++i) {
            float left = 10f + 33f * i;
            this.paint.setColor(checked[i] == 1 ? -8866932 : -1910849);
            canvas.drawRoundRect(left, 45f, left + 28f, 86f, 3f, 3f, this.paint);
            this.drawText(canvas, names[i], left + 14f, 37f, 9f);
            if (checked[i] == 1) {
                this.paint.setColor(-1);
                this.paint.setStrokeWidth(2f);
                canvas.drawLine(left + 7f, 65f, left + 12f, 70f, this.paint);
                canvas.drawLine(left + 12f, 70f, left + 22f, 57f, this.paint);
            } else {
                this.drawText(canvas, "?", left + 14f, 73f, 21f);
            }
        }

    }

    /**
     * Draws a panel, then three 33-unit blocks spaced 41 apart with a line across them at half
     * height. With width 132, the last block ends at left + 122, inside the line's right end at
     * right - 3.
     */
    public void drawBookshelf(Canvas canvas, int left, int top, int width, int height) {
        int right = left + width;
        int bottom = top + height;
        this.drawPanel(canvas, left, top, right, bottom);

        int[] colors = {-4334645, -1717856, -4794912};
        for (int i = 0; i < 3; ++i) {
            this.paint.setColor(colors[i]);
            canvas.drawRoundRect(left + 7 + 41 * i, top + 6, left + 40 + 41 * i, bottom - 6, 2f, 2f, this.paint);
        }
        this.paint.setColor(-5536427);
        this.paint.setStrokeWidth(2f);
        canvas.drawLine(left + 3, top + height / 2, right - 3, top + height / 2, this.paint);
    }

    /**
     * Dots step 16 units from x 18, so ten dots span 18 to 162. The two captions stay at x 46 and
     * 142 whatever the counts.
     */
    public void drawDotScale(Canvas canvas, int leftCount, int rightCount, int y) {
        int total = leftCount + rightCount;
        for (int i = 0; i < total; ++i) {
            this.paint.setColor(i < leftCount ? -12872339 : -2848176);
            canvas.drawCircle(18f + 16f * i, y, 5f, this.paint);
        }

        this.drawText(canvas, "方便", 46f, y + 17f, 8f);
        this.drawText(canvas, "滑落", 142f, y + 17f, 8f);
    }

    /**
     * The baseline is dropped 0.36 x textSize below the box's vertical middle to center the
     * glyphs. A 36 to 87 box at size 30 gives 61.5 + 10.8 = 72.3.
     */
    public void drawLabeledBox(Canvas canvas, String text, int left, int top, int right, int bottom, int color, int textSize) {
        this.paint.setColor(color);
        canvas.drawRoundRect((float) left, (float) top, (float) right, (float) bottom, 3f, 3f, this.paint);
        this.drawText(canvas, text, ((float) right + (float) left) / 2f, ((float) top + (float) bottom) / 2f + 0.36f * (float) textSize, (float) textSize);
    }

    /**
     * Bounds are set on every call, so one drawable such as icon can be drawn at several places in
     * a row.
     */
    public void drawDrawable(Drawable drawable, Canvas canvas, int left, int top, int width, int height) {
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
    }

    /**
     * A 22 by 18 oval with three dots 6 units apart across its center.
     */
    public void drawTicket(Canvas canvas, int centerX, int centerY) {
        this.paint.setColor(-3765171);
        canvas.drawOval(centerX - 11, centerY - 9, centerX + 11, centerY + 9, this.paint);
        int[] colors = {-2333096, -10905738, -10904895};
        for (int i = 0; i < 3; ++i) {
            this.paint.setColor(colors[i]);
            canvas.drawCircle(centerX - 6 + i * 6, centerY, 2.4f, this.paint);
        }
    }

    /**
     * index must be 0 to 7, the range of scenes.
     */
    public void drawScene(Canvas canvas, int index, int left, int top, int width, int height) {
        this.drawDrawable(this.scenes[index], canvas, left, top, width, height);
    }
}
