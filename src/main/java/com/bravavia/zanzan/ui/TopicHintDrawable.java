/*
 * Draws one of twenty-two illustrated hint cards (topics 0 to 21) in one of two variants. The
 * topic number comes from a JSON object and the variant from mode. The constructor loads sixteen
 * scene drawables and two prop drawables. draw() fits a fixed 180 by 120 design space into the
 * bounds, then builds the chosen card from small helpers that place scene tiles, cream banners and
 * panels, centred bold text, tags, arrows and simple shapes. All helpers share one paint, so each
 * helper that draws with it sets the colour it needs first.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public final class TopicHintDrawable extends Drawable {
    /**
     * Read with optInt, which yields 0 when the field is absent or not a number, so such objects
     * get the topic 0 card. Values outside 0 to 21 match no case in draw() and render nothing.
     */
    public final int topic;
    /**
     * Most cards treat 0 as the first variant and any other value as the second. Topics 8 and 20
     * test for exactly 1, so other nonzero values there get the second-variant text without the
     * overlay or estimate panel.
     */
    public final int mode;
    /**
     * Indexed by drawTile; every index that draw() and drawFrame pass lies between 0 and 15.
     */
    public final Drawable[] scenes = new Drawable[16];
    /**
     * Drawn by topics 2 and 3 in the left part of the frame.
     */
    public final Drawable propOne;
    public final Drawable propZero;
    /**
     * Colour, stroke width, text size, typeface, alignment and path effect are overwritten per
     * call, so whatever one helper leaves set is stale for the next.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * All drawables are created up front; their bounds are assigned later, each time drawInBounds
     * paints them.
     */
    public TopicHintDrawable(Context context, JSONObject topic, int mode) {
        this.topic = topic.optInt("visualTopic321");
        this.mode = mode;
        for (int i = 0; i < 16; i += 1) scenes[i] = new ResourceDrawable(context, "v321:scene:" + i);
        propOne = new ResourceDrawable(context, "v320:prop:1");
        propZero = new ResourceDrawable(context, "v320:prop:0");
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Fit the 180x120 design into the bounds, keeping its aspect ratio.
        float scale = Math.min(b.width() / 180f, b.height() / 120f);
        // Paired with restore() at the end so the translation and scale do not leak into the
        // caller's canvas.
        canvas.save();
        // Centres the scaled design; for bounds 360 by 200, scale is min(2, 1.667) = 1.667, the
        // design becomes 300 by 200, and it sits 30 units in from each side.
        canvas.translate(b.exactCenterX() - 90f * scale, b.exactCenterY() - 60f * scale);
        canvas.scale(scale, scale);
        // Cards usually put 20-unit banners at y 0 and y 100 around a picture area.
        switch (topic) {
            case 0:
                // The split tiles span y 22 to 100, leaving room for both banners.
                drawSplitPanels(canvas, 0, 1);
                drawBanner(canvas, 0, mode == 0 ? "同一把椅子，两处使用" : "室内阅读 · 院子休息");
                drawBanner(canvas, 100, mode == 0 ? "规则：按使用地点分组" : "未规定只能归一组");
                break;
            case 1:
                drawTile(canvas, mode == 0 ? 0 : 1, 0, 0, 180, 120);
                drawBanner(canvas, 0, mode == 0 ? "今天这次活动" : "平常的用途");
                drawBanner(canvas, 100, mode == 0 ? "只在室内阅读区使用" : "也能放院子 · 不是今天记录");
                break;
            case 2:
            case 3:
                drawFrame(canvas);
                drawInBounds(propOne, canvas, 7, 30, 40, 59);
                // Topic 2 in mode 0 shows the earlier 2, 4, 8 sequence; every other topic 2 or 3
                // combination shows the value 15 in some form.
                if (topic == 2 && mode == 0) {
                    drawText(canvas, "已有记录", 110, 20, 10);
                    drawNumbers(canvas, new int[]{2, 4, 8}, 54, 44);
                    drawText(canvas, "小熊猜：每次翻倍", 108, 96, 9);
                } else {
                    if (topic == 2) {
                        drawText(canvas, "新记录 · 尚未核对", 110, 23, 9);
                        // Amber marks the unchecked 15; topic 3 in mode 0 draws the same tag in
                        // green once it is checked.
                        drawTag(canvas, "15", 79, 34, 135, 76, 0xffffe0a3, 23);
                        drawText(canvas, "抄错了吗？还不知道", 106, 100, 9);
                    } else {
                        // Text, x, y and size are each chosen by mode, so changing one variant's
                        // layout means editing the matching side of all four ternaries.
                        drawText(canvas, mode == 0 ? "原记录已核对" : "翻倍猜想的预测", mode == 0 ? 110 : 107, mode == 0 ? 23 : 21, mode == 0 ? 10 : 9);
                        if (mode == 0) drawTag(canvas, "15", 79, 34, 135, 76, 0xffd6e8cb, 23);
                        else drawNumbers(canvas, new int[]{2, 4, 8}, 54, 36);
                        drawText(canvas, mode == 0 ? "确实是15，没有抄错" : "下一条应是16", mode == 0 ? 108 : 110, mode == 0 ? 100 : 77, mode == 0 ? 9 : 13);
                        if (mode != 0) drawText(canvas, "已确认的记录是15", 107, 103, 9);
                    }
                }
                break;
            case 4:
                if (mode == 0) {
                    drawTile(canvas, 2, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "记录1：穿红鞋，这场获胜");
                    drawBanner(canvas, 100, "仅记录这一次");
                } else {
                    // The second variant shrinks the scene to the left 88 units and stacks three
                    // 19-unit tags at 27-unit steps (31, 58, 85) on a panel to its right.
                    drawTile(canvas, 2, 0, 0, 88, 120);
                    drawPanel(canvas, 88, 0, 180, 120);
                    drawText(canvas, "还没对照", 134, 21, 10);
                    drawTag(canvas, "训练 ?", 98, 31, 171, 50, 0xfff1e4c7, 10);
                    drawTag(canvas, "对手 ?", 98, 58, 171, 77, 0xfff1e4c7, 10);
                    drawTag(canvas, "状态 ?", 98, 85, 171, 104, 0xfff1e4c7, 10);
                }
                break;
            case 5:
                if (mode == 0) {
                    drawTile(canvas, 3, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "记录2：同一角色，红鞋未胜");
                    drawBanner(canvas, 100, "另一场比赛");
                } else {
                    drawSplitPanels(canvas, 2, 3);
                    drawBanner(canvas, 0, "两次结果不同");
                    drawBanner(canvas, 100, "其他影响并未全部排除");
                }
                break;
            case 6:
                drawTile(canvas, 4, 0, 0, 180, 120);
                drawBanner(canvas, 0, mode == 0 ? "已知：纸湿了" : "可查的模拟记录");
                if (mode == 0) drawBanner(canvas, 100, "上方漏水？旁边泼水？");
                else {
                    // The panel replaces the bottom banner and holds three prompts at x 36, 93 and
                    // 147 above a summary line.
                    drawPanel(canvas, 5, 70, 175, 116);
                    drawText(canvas, "上方滴水？", 36, 88, 8);
                    drawText(canvas, "水迹位置？", 93, 88, 8);
                    drawText(canvas, "事发时间？", 147, 88, 8);
                    drawText(canvas, "记录待查看，不预设结论", 90, 108, 8);
                }
                break;
            case 7:
                drawTile(canvas, 5, 0, 0, 180, 120);
                drawBanner(canvas, 0, mode == 0 ? "片段中：倒杯的水流向纸" : "同一片段：上方没滴水");
                drawBanner(canvas, 100, mode == 0 ? "模拟事发时刻" : "片段以外的时刻：未知");
                break;
            case 8:
                drawSplitPanels(canvas, 6, 7);
                drawBanner(canvas, 0, mode == 0 ? "热天：冷饮与玩水都增加" : "天气热：可能共同影响");
                drawBanner(canvas, 100, mode == 0 ? "同时变化的公园记录" : "未控制其他条件");
                // A yellow disc centred between the two panels, with dashed lines running down to
                // each one and a question mark on the disc.
                if (mode == 1) {
                    paint.setColor(0xffffc34d);
                    canvas.drawCircle(90, 45, 10, paint);
                    drawDashedLine(canvas, 85, 57, 53, 85);
                    drawDashedLine(canvas, 95, 57, 127, 85);
                    drawText(canvas, "?", 90, 49, 11);
                }
                break;
            case 9:
                drawSplitPanels(canvas, 6, 7);
                drawBanner(canvas, 0, mode == 0 ? "新比较：天气相近的日子" : "仍没有随机安排买冷饮");
                // This panel overlaps the lower part of both split tiles (y 68 to 116) instead of
                // a bottom banner, with three tags side by side.
                drawPanel(canvas, 5, 68, 175, 116);
                drawTag(canvas, "天气 ≈", 10, 73, 63, 91, 0xffd9e6cd, 8);
                drawTag(canvas, "假期 ?", 66, 73, 116, 91, 0xfff1dfbf, 8);
                drawTag(canvas, "游客 ?", 119, 73, 170, 91, 0xfff1dfbf, 8);
                drawText(canvas, "只减少天气差异", 90, 108, 9);
                break;
            case 10:
                drawTile(canvas, 12, 0, 0, 180, 120);
                drawBanner(canvas, 0, mode == 0 ? "模拟植物：叶片发黄" : "只知道发黄，还没有测量");
                drawBanner(canvas, 100, "水分？光照？其他情况？");
                break;
            case 11:
                drawTile(canvas, 13, 0, 0, 180, 120);
                drawBanner(canvas, 0, mode == 0 ? "水分相近 · 改变光照" : "只比较了这组条件");
                drawBanner(canvas, 100, mode == 0 ? "这次叶色不同" : "其他植物、时期、原因未查全");
                break;
            case 12:
                if (mode == 0) {
                    drawFrame(canvas);
                    drawText(canvas, "本次的单向规则", 90, 19, 10);
                    drawBalls(canvas, 43, 57);
                    drawArrow(canvas, 68, 57, 110, 57);
                    drawStar(canvas, 136, 57, 19);
                    drawText(canvas, "画画组", 43, 94, 10);
                    drawText(canvas, "领星贴", 136, 94, 10);
                } else {
                    drawTile(canvas, 8, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "小熊有星星贴纸");
                    drawBanner(canvas, 100, "分组未知 · 别组也可能领");
                }
                break;
            case 13:
                if (mode == 0) {
                    drawFrame(canvas);
                    drawText(canvas, "新的独立活动规则", 90, 19, 10);
                    drawBalls(canvas, 43, 57);
                    // Two arrows in opposite directions at y 52 and 64 replace topic 12's single
                    // arrow at y 57.
                    drawArrow(canvas, 68, 52, 110, 52);
                    drawArrow(canvas, 110, 64, 68, 64);
                    drawStar(canvas, 136, 57, 19);
                    drawText(canvas, "仅画画组能领，且都已领取", 90, 102, 9);
                } else {
                    drawTile(canvas, 9, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "小兔已领到星星贴纸");
                    drawBanner(canvas, 100, "贴纸确实来自这次活动");
                }
                break;
            case 14:
            case 15:
                if (mode == 0) {
                    drawFrame(canvas);
                    drawText(canvas, "两项同时满足才能进", 90, 19, 10);
                    drawTag(canvas, "预约", 13, 38, 68, 74, 0xffe7dcbe, 12);
                    drawText(canvas, "＋", 88, 64, 19);
                    drawClock(canvas, 137, 55, 20);
                    drawText(canvas, "开放时间", 137, 95, 9);
                    // Only the footer line differs between topics 14 and 15 in this variant.
                    drawText(canvas, topic == 15 ? "没有其他进入条件" : "两项都要检查", 70, 115, 8);
                } else {
                    drawTile(canvas, 10, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "小兔：预约有效");
                    drawBanner(canvas, 100, topic == 14 ? "当前已过开放时间" : "当前仍在开放时间");
                    // The first badge is always a check; the second is a check only for topic 15
                    // and a cross for topic 14, matching the bottom banner.
                    drawToggle(canvas, 153, 42, true);
                    drawToggle(canvas, 153, 79, topic == 15);
                }
                break;
            case 16:
            case 17:
                drawFrame(canvas);
                if (topic == 16 && mode == 0) {
                    drawText(canvas, "名单：甲、乙、丙，各1人", 90, 18, 9);
                    drawAvatar(canvas, "甲", 47, 52, 0xffe8b876);
                    drawAvatar(canvas, "乙", 133, 52, 0xffacd3d9);
                    drawArrow(canvas, 68, 52, 111, 52);
                    drawText(canvas, "甲在乙前 · 不要求相邻", 90, 105, 9);
                } else if (topic == 16) {
                    drawText(canvas, "第二条条件", 90, 19, 10);
                    drawAvatar(canvas, "丙", 90, 49, 0xffcdb7de);
                    drawTag(canvas, "第1位", 54, 78, 126, 109, 0xffecdfcd, 12);
                    // A 2-unit red stroke from lower left to upper right strikes through the
                    // position tag.
                    paint.setColor(0xffb85a40); paint.setStrokeWidth(2);
                    canvas.drawLine(50, 110, 130, 76, paint);
                    drawText(canvas, "没有规定必须最后", 90, 69, 8);
                } else {
                    if (mode == 0) {
                        drawText(canvas, "甲在乙前；丙也在乙前", 90, 17, 9);
                        drawAvatar(canvas, "甲", 38, 47, 0xffe8b876);
                        drawAvatar(canvas, "丙", 38, 89, 0xffcdb7de);
                        drawAvatar(canvas, "乙", 138, 68, 0xffacd3d9);
                        drawArrow(canvas, 60, 47, 116, 64);
                        drawArrow(canvas, 60, 89, 116, 72);
                        drawText(canvas, "同时：丙不在第1位", 105, 112, 9);
                    } else {
                        drawText(canvas, "名单，不是队列顺序", 90, 18, 9);
                        drawAvatar(canvas, "甲", 45, 55, 0xffe8b876);
                        drawAvatar(canvas, "乙", 135, 55, 0xffacd3d9);
                        drawAvatar(canvas, "丙", 90, 89, 0xffcdb7de);
                        drawText(canvas, "三人各1次 · 满足全部3条", 90, 115, 8);
                    }
                }
                break;
            case 18:
            case 19:
                if (mode == 0) {
                    drawFrame(canvas);
                    drawText(canvas, "待检查的说法", 90, 18, 10);
                    // Bag body, then a darker oval opening drawn over its top edge; the question
                    // mark goes on the bag and a red ball sits to its right.
                    paint.setColor(0xffccb183); canvas.drawRoundRect(28, 40, 100, 96, 18, 18, paint);
                    paint.setColor(0xffad8a5a); canvas.drawOval(37, 30, 91, 47, paint);
                    drawText(canvas, "?", 64, 78, 25);
                    paint.setColor(0xffdb6151); canvas.drawCircle(138, 64, 17, paint);
                    drawText(canvas, "袋内球", 61, 114, 9);
                    drawText(canvas, "全是红色？", 138, 99, 9);
                } else {
                    // Scene 14 belongs to topic 18 and scene 15 to topic 19.
                    drawTile(canvas, topic == 18 ? 14 : 15, 0, 0, 180, 120);
                    drawBanner(canvas, 0, topic == 18 ? "已确认：蓝球在这个袋内" : "这次蓝球在袋子外");
                    drawBanner(canvas, 100, topic == 18 ? "球与袋子的归属已核实" : "袋内各球没有新记录");
                }
                break;
            case 20:
            case 21:
                // Only topic 20 in mode 1 shows the estimate panel; every other combination of
                // topics 20 and 21 shows the ruler.
                if (topic == 20 && mode == 1) {
                    drawTile(canvas, 11, 0, 0, 180, 120);
                    drawBanner(canvas, 0, "朋友目测：没有使用尺子");
                    drawPanel(canvas, 50, 40, 155, 78);
                    drawText(canvas, "约20厘米", 102, 65, 18);
                    drawBanner(canvas, 100, "数字相同，方法不同");
                } else {
                    // Topic 21 in mode 0 spans 5 to 25 cm and the rest span 0 to 20 cm; both cover
                    // 20 cm with different starting marks.
                    drawFrame(canvas); drawRuler(canvas, topic == 21 && mode == 0 ? 5 : 0, topic == 21 && mode == 0 ? 25 : 20);
                    drawText(canvas, topic == 21 && mode == 0 ? "原记录写25厘米" : (mode == 0 ? "测量记录" : "同伴测量记录"), 90, 19, 10);
                    drawText(canvas, topic == 21 && mode == 0 ? "起点5 · 终点25" : "起点0 · 终点20", 90, 113, 10);
                }
                break;
        }
        canvas.restore();
    }

    // Line from (x1, y1) to (x2, y2) with a small arrow head at the end.
    public void drawArrow(Canvas c, float x1, float y1, float x2, float y2) {
        paint.setColor(0xff568165); paint.setStrokeWidth(1.5f);
        c.drawLine(x1, y1, x2, y2, paint);
        float dx = x2 - x1, dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        float ux = dx / length, uy = dy / length;
        // Steps 5 units back from the tip along the unit direction and 3 units sideways. For
        // (68,57) to (110,57), the unit vector is (1,0), the base is (105,57), and the two head
        // lines end at (105,54) and (105,60).
        float baseX = x2 - ux * 5f, offsetX = uy * 3f;
        float baseY = y2 - uy * 5f, offsetY = ux * 3f;
        c.drawLine(x2, y2, baseX + offsetX, baseY - offsetY, paint);
        c.drawLine(x2, y2, baseX - offsetX, baseY + offsetY, paint);
    }

    /**
     * Two 90 by 78 scene tiles side by side from y 22 to 100; a 2-unit cream strip at x 89 to 91
     * covers the seam between them.
     */
    public void drawSplitPanels(Canvas c, int left, int right) {
        drawTile(c, left, 0, 22, 90, 78);
        drawTile(c, right, 90, 22, 90, 78);
        paint.setColor(0xffeee1be); c.drawRect(89, 22, 91, 100, paint);
    }

    public void drawDashedLine(Canvas c, int x1, int y1, int x2, int y2) {
        paint.setColor(0xff816d43); paint.setStrokeWidth(1.4f);
        paint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));
        c.drawLine(x1, y1, x2, y2, paint);
        // Clearing the dash effect keeps later arrows, ticks and lines solid.
        paint.setPathEffect(null);
    }

    /**
     * Reassigns the drawable's bounds immediately before drawing, so one instance can be painted
     * at several places on the same card.
     */
    public void drawInBounds(Drawable d, Canvas c, int x, int y, int width, int height) {
        d.setBounds(x, y, x + width, y + height);
        d.draw(c);
    }

    /**
     * index must be 0 to 15 to stay inside scenes.
     */
    public void drawTile(Canvas c, int index, int x, int y, int width, int height) {
        drawInBounds(scenes[index], c, x, y, width, height);
    }

    public void drawBanner(Canvas c, int y, String text) {
        // A full-width strip 20 units tall; the baseline at y + 14 with size 9 text keeps the
        // glyphs inside it.
        drawPanel(c, 0, y, 180, y + 20); drawText(c, text, 90, y + 14, 9);
    }

    public void drawPanel(Canvas c, float l, float t, float r, float b) {
        // Cream rounded background with corner radius 4, used under text and tags.
        paint.setColor(0xfffff4d7); c.drawRoundRect(l, t, r, b, 4, 4, paint);
    }

    // Centered bold text, shrunk so it is at most 160 units wide.
    public void drawText(Canvas c, String text, float x, float y, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size);
        float measured = paint.measureText(text);
        // Text width scales linearly with size, so a size 10 string measuring 200 is redrawn at
        // size 8, about 160 wide. Centred at x 90, that leaves 10 units of the 180-unit width on
        // each side.
        if (measured > 160f) paint.setTextSize(size * 160f / measured);
        paint.setColor(0xff38543d); c.drawText(text, x, y, paint);
    }

    public void drawTag(Canvas c, String text, float l, float t, float r, float b, int color, float size) {
        paint.setColor(color); c.drawRoundRect(l, t, r, b, 3, 3, paint);
        // The baseline sits 0.36 times the text size below the tag's middle to centre the glyphs
        // vertically. For a tag from 34 to 76 at size 23: 55 + 8.28 = 63.28.
        drawText(c, text, (l + r) / 2, (t + b) / 2 + size * .36f, size);
    }

    public void drawNumbers(Canvas c, int[] values, int x, int y) {
        for (int i = 0; i < values.length; i += 1) {
            String text = String.valueOf(values[i]); int left = x + i * 37;
            // Tags are 31 wide on a 37-unit step, leaving 6-unit gaps; from x 54 they span 54 to
            // 85, 91 to 122 and 128 to 159.
            drawTag(c, text, left, y, left + 31, y + 29, 0xffe5d7b2, 16);
        }
    }

    public void drawBalls(Canvas c, int x, int y) {
        // A 44 by 30 oval holding three radius-4 balls at x - 12, x and x + 12.
        paint.setColor(0xffc78c4c); c.drawOval(x - 22, y - 15, x + 22, y + 15, paint);
        int[] colors = {0xffdf6155, 0xff65a875, 0xff69a7d4};
        for (int i = 0; i < 3; i += 1) { paint.setColor(colors[i]); c.drawCircle(x - 12 + i * 12, y, 4, paint); }
    }

    public void drawAvatar(Canvas c, String name, int x, int y, int color) {
        // The baseline at y + 6 with size 17 places the name roughly in the middle of the
        // radius-17 circle.
        paint.setColor(color); c.drawCircle(x, y, 17, paint); drawText(c, name, x, y + 6, 17);
    }

    // Five-pointed star: alternating outer and inner points, starting at the top.
    public void drawStar(Canvas c, int x, int y, int radius) {
        Path path = new Path();
        for (int i = 0; i < 10; i += 1) {
            // Ten vertices 36 degrees apart, starting at -90 degrees, which is straight up because
            // canvas y grows downward. Even steps use the full radius and odd steps 0.44 of it, so
            // radius 19 gives inner points at 8.36.
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            float r = i % 2 == 0 ? radius : radius * .44f;
            float px = x + (float) Math.cos(angle) * r;
            float py = y + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close(); paint.setColor(0xffefb832); c.drawPath(path, paint);
    }

    // Round badge with a check mark when on, a cross when off.
    public void drawToggle(Canvas c, int x, int y, boolean on) {
        // Green with a two-stroke check when on, red-brown with two crossing strokes when off;
        // strokes are white and 2 units wide.
        paint.setColor(on ? 0xff3a8f67 : 0xffb35943); c.drawCircle(x, y, 10, paint);
        paint.setColor(0xffffffff); paint.setStrokeWidth(2);
        if (on) { c.drawLine(x - 5, y, x - 1, y + 4, paint); c.drawLine(x - 1, y + 4, x + 5, y - 4, paint); }
        else { c.drawLine(x - 4, y - 4, x + 4, y + 4, paint); c.drawLine(x - 4, y + 4, x + 4, y - 4, paint); }
    }

    public void drawClock(Canvas c, int x, int y, int radius) {
        paint.setColor(0xfff0ddaf); c.drawCircle(x, y, radius, paint);
        paint.setColor(0xff846336); paint.setStrokeWidth(1.5f);
        for (int i = 0; i < 12; i += 1) {
            // Twelve ticks 30 degrees apart, the first at 3 o'clock, each running from radius - 3
            // in to radius - 6; radius 20 gives ticks from 17 to 14.
            double a = i * Math.PI / 6;
            c.drawLine(x + (float) Math.cos(a) * (radius - 3f), y + (float) Math.sin(a) * (radius - 3f),
                    x + (float) Math.cos(a) * (radius - 6f), y + (float) Math.sin(a) * (radius - 6f), paint);
        }
        drawText(c, "时段", x, y + 4, 10);
    }

    public void drawFrame(Canvas c) {
        // Scene 11 fills the design space and a panel inset by 4 and 3 units covers most of it,
        // leaving a thin border of the scene.
        drawTile(c, 11, 0, 0, 180, 120); drawPanel(c, 4, 3, 176, 117);
    }

    // Object spanning the ruler from one centimeter mark to another, above a 0-25 cm scale.
    public void drawRuler(Canvas c, int from, int to) {
        // 5.8 units per centimetre from x 15, so the 25 cm mark lands at 160, inside the scale
        // strip from 10 to 170. From 5 to 25, the object spans 44 to 160.
        float left = 15 + from * 5.8f, right = 15 + to * 5.8f;
        paint.setColor(0xffb3854c);
        // The object bar runs from y 32 to 53, with two 3-unit legs hanging to y 63 just inside
        // each end.
        c.drawRect(left, 32, right, 53, paint); c.drawRect(left + 3, 53, left + 6, 63, paint); c.drawRect(right - 6, 53, right - 3, 63, paint);
        paint.setColor(0xffe5d297); c.drawRoundRect(10, 68, 170, 97, 2, 2, paint);
        for (int cm = 0; cm <= 25; cm += 1) {
            // Every fifth centimetre gets a thicker, longer tick and a number label; the rest get
            // short half-width ticks.
            float x = 15 + cm * 5.8f; paint.setColor(0xff574831); paint.setStrokeWidth(cm % 5 == 0 ? 1 : .5f);
            c.drawLine(x, 68, x, cm % 5 == 0 ? 79 : 74, paint);
            if (cm % 5 == 0) drawText(c, String.valueOf(cm), x, 92, 7);
        }
        // Green markers from y 54 to 66 line up both object ends with the scale below.
        paint.setColor(0xff338664); paint.setStrokeWidth(1.3f); c.drawLine(left, 54, left, 66, paint); c.drawLine(right, 54, right, 66, paint);
    }

    /**
     * Alpha and colour filter requests do not change drawing; colours always come from the values
     * set on paint.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter filter) { }
    /**
     * Reporting TRANSLUCENT tells views the drawable may not cover its bounds, since cards leave
     * margins and rounded corners uncovered.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
