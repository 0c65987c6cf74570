/*
 * Draws one small illustrated evidence card for a topic and variant by painting shapes, text
 * strips and scene drawables onto a fixed 180 x 120 design canvas. The canvas is scaled uniformly
 * to the drawable's bounds and centred. The topic comes from the supplied JSON and the variant
 * from the caller; draw switches on the topic and then composes the helper methods for it. Every
 * helper shares one Paint whose colour, text size, alignment and stroke width are reset by
 * whichever helper draws next. A topic outside 0..32 leaves only the background.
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

import org.json.JSONObject;

public final class EvidenceRecordDrawable extends Drawable {
    // Content is laid out on a W x H canvas that is scaled to fit the bounds.
    private static final int W = 180;
    private static final int H = 120;

    /**
     * Background fill colour, also reused by fillRoundPanel, so panels and banners blend into the
     * card background.
     */
    private static final int BG = 0xfffff4d7;
    /**
     * Colour that drawText uses for all text.
     */
    private static final int INK = 0xff38543d;
    private static final int WHITE = 0xffffffff;

    /**
     * Twenty scene drawables, indices 0..19, built once in the constructor. drawScene re-bounds
     * the same instance before each draw, so one scene can appear several times in a single frame.
     */
    public final Drawable[] sceneDrawables = new Drawable[20];
    /**
     * Shared by every helper. Each helper sets the colour it needs before drawing, so the order of
     * helper calls does not leak colours between shapes.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final JSONObject topicJson;
    public final int topic;
    public final int variant;

    public EvidenceRecordDrawable(Context context, JSONObject topicJson, int variant) {
        this.topicJson = topicJson;
        // optInt yields 0 when the key is missing or not numeric, so such JSON renders topic 0.
        this.topic = topicJson.optInt("visualTopic323");
        // Most topics test variant == 0 and treat any other value as the alternative. Topic 4
        // highlights only when variant == 1. Topic 23 picks its counts with variant != 0.
        this.variant = variant;
        for (int i = 0; i < sceneDrawables.length; i++) {
            sceneDrawables[i] = new ResourceDrawable(context, "v323:scene:" + i);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform scale that fits the whole design canvas inside the bounds. For 360 x 300 bounds,
        // scale = min(2, 2.5) = 2, so the content is 360 x 240.
        float scale = Math.min(bounds.width() / (float) W, bounds.height() / (float) H);
        canvas.save();
        // Centres the scaled content. In the 360 x 300 example the y offset is 150 - 240/2 = 30,
        // leaving 30-unit bands above and below that are not painted.
        canvas.translate(bounds.exactCenterX() - W * scale / 2f, bounds.exactCenterY() - H * scale / 2f);
        canvas.scale(scale, scale);

        // Painted first so that later panels and scenes sit on top of it.
        drawBackground(canvas);
        switch (topic) {
            case 0:
                if (variant == 0) {
                    drawScene(canvas, 0, 7, 26, 77, 56);
                    drawText(canvas, "本题只按身体结构分组", W / 2f, 15, 10);
                    drawTag(canvas, "有羽毛", 6, 86, 84, 111, 0xffd2e9bf, 11);
                    drawTag(canvas, "无羽毛", 96, 86, 174, 111, 0xffeadfc6, 11);
                    drawBrush(canvas, 134, 51);
                    drawText(canvas, "有没有羽毛？", 133, 78, 8);
                } else {
                    drawNoteCard(canvas, 0, "这只动物的资料", "住在水边 · 身体有羽毛");
                }
                break;
            case 1:
            case 2:
                drawScene(canvas, 1, 34, 20, 112, 74);
                // Topics 1 and 2 share one layout with a banner at the top (y 0) and one at the
                // bottom (y 100). Only the four strings differ, chosen by topic and then variant.
                drawBanner(canvas, 0, topic == 1 ? (variant == 0 ? "只看见：棕色小轮廓" : "多种对象可能有相似轮廓") : (variant == 0 ? "新增地点：拍于花园" : "地点不能补出身体细节"));
                drawBanner(canvas, 100, topic == 1 ? (variant == 0 ? "腿？翅膀？名称？" : "还需清晰特征或可靠来源") : (variant == 0 ? "原图仍模糊，没有更多结构" : "清晰特征？可核查说明？"));
                break;
            case 3:
                if (variant == 0) {
                    drawText(canvas, "同一株 · 姿态前后变化", W / 2f, 15, 10);
                    for (int i = 0; i < 3; i++) {
                        // Three panels at x = 4, 63, 122, each 54 wide. The arrows at x 61 and 120
                        // fall into the 5-unit gaps between them.
                        int x = i * 59 + 4;
                        drawScene(canvas, i == 1 ? 3 : 2, x, 28, 54, 53);
                        drawText(canvas, i == 1 ? "展开" : "合拢", x + 27, 96, 10);
                    }
                    drawText(canvas, "→", 61, 57, 10);
                    drawText(canvas, "→", 120, 57, 10);
                } else {
                    drawScene(canvas, 2, 5, 22, 79, 65);
                    drawScene(canvas, 3, 96, 22, 79, 65);
                    drawBanner(canvas, 0, "前后叶片数、枝条数不变");
                    drawBanner(canvas, 100, "没有新增结构的记录");
                }
                break;
            case 4:
                // A negative value marks a day with no measurement; drawWeekdayChart draws a "?"
                // tag instead of a bar for it.
                drawWeekdayChart(canvas, variant == 0 ? new float[]{3f, -1f, 4f} : new float[]{3f, 3.5f, 4f}, variant == 1);
                break;
            case 5:
                drawScene(canvas, 6, 4, 21, 74, 74);
                drawTag(canvas, "周二", 87, 30, 170, 51, 0xffe4d5b0, 11);
                drawTag(canvas, "3.2 cm", 87, 57, 170, 87, 0xffd2e9bf, 17);
                drawBanner(canvas, 0, variant == 0 ? "小兔找到原始卡 · 日期明确" : "应用新增的模拟原始资料");
                drawBanner(canvas, 100, variant == 0 ? "来源：小兔提供的周二记录" : "不是旧估计，也不是孩子实测");
                break;
            case 6:
                drawScene(canvas, variant == 0 ? 10 : 11, 0, 22, 88, 77);
                drawText(canvas, variant == 0 ? "甲组" : "乙组", 133, 35, 12);
                drawText(canvas, variant == 0 ? "品种甲 · 小容器" : "品种乙 · 大容器", 132, 55, 8);
                drawText(canvas, variant == 0 ? "窗边光照" : "室内较暗", 132, 74, 10);
                drawText(canvas, variant == 0 ? "长高 2 cm" : "长高 1 cm", 132, 96, 11);
                drawBanner(canvas, 0, "本周模拟种植记录");
                break;
            case 7:
                if (variant == 0) {
                    drawScene(canvas, 6, 8, 25, 66, 52);
                    drawScene(canvas, 6, 106, 25, 66, 52);
                    drawSun(canvas, 22, 31, 6);
                    // ARGB colour with alpha 0x55, so the rectangle below only tints the second
                    // copy of scene 6 rather than hiding it.
                    paint.setColor(0x55405f78);
                    canvas.drawRect(106, 25, 172, 77, paint);
                    drawBanner(canvas, 0, "同品种、同容器、同样浇水");
                    drawBanner(canvas, 100, "只比较两个光照位置");
                } else {
                    drawScene(canvas, 6, 12, 31, 62, 62);
                    drawText(canvas, "这批", 120, 44, 13);
                    drawText(canvas, "1周", 120, 70, 20);
                    drawBanner(canvas, 0, "这次记录的范围");
                    drawBanner(canvas, 100, "其他批次？其他季节？");
                }
                break;
            case 8:
                if (variant == 0) {
                    drawText(canvas, "幼芽出现的记录次数", W / 2f, 15, 10);
                    // The second argument is the 1-based circle to highlight on each six-day
                    // strip.
                    drawDayStrip(canvas, "甲", 4, 32);
                    drawDayStrip(canvas, "乙", 6, 75);
                } else {
                    drawScene(canvas, 5, 48, 22, 84, 61);
                    drawBanner(canvas, 0, "阶段名称相同：幼芽");
                    drawBanner(canvas, 100, "环境条件是否相同？未保证");
                }
                break;
            case 9:
                if (variant == 0) {
                    drawBanner(canvas, 0, "常见顺序示意 · 不是个体实录");
                    String[] labels = {"种子", "幼芽", "小苗"};
                    for (int i = 0; i < 3; i++) {
                        int x = i * 59 + 4;
                        drawScene(canvas, 4 + i, x, 29, 54, 50);
                        drawText(canvas, labels[i], x + 27, 97, 11);
                    }
                    drawText(canvas, "→", 61, 56, 10);
                    drawText(canvas, "→", 120, 56, 10);
                } else {
                    drawScene(canvas, 6, 45, 20, 90, 65);
                    drawBanner(canvas, 0, "每个个体的记录：未提供");
                    drawBanner(canvas, 100, "生存？发育时间？最终结果？");
                }
                break;
            case 10:
                drawScene(canvas, 5, 5, 29, 74, 57);
                drawText(canvas, variant == 0 ? "甲：第4次" : "乙：第6次", 128, 37, 12);
                drawText(canvas, variant == 0 ? "湿润：持续" : "湿润：缺1次", 128, 62, 10);
                if (variant == 1) {
                    drawText(canvas, "温度：未记", 128, 88, 10);
                }
                drawBanner(canvas, 0, "幼芽记录和已知条件");
                drawBanner(canvas, 100, variant == 0 ? "保持原卡的已知信息" : "空缺保留，不补造相同条件");
                break;
            case 11:
                drawNoteCard(canvas, 7, variant == 0 ? "甲植物：叶面有蜡质" : "资料没给去掉蜡质的对照", variant == 0 ? "有在干燥条件下存活的记录" : "保水解释还需要证据核对");
                break;
            case 12:
                drawScene(canvas, 8, 3, 24, 85, 69);
                drawScene(canvas, 9, 92, 24, 85, 69);
                drawBanner(canvas, 0, variant == 0 ? "甲：叶面积小 · 乙：厚储水组织" : "两种植物都有干燥环境存活记录");
                drawBanner(canvas, 100, variant == 0 ? "两种不同的身体结构" : "其他环境的表现？未提供");
                break;
            case 13:
                if (variant == 0) {
                    drawNoteCard(canvas, 9, "观察记录：结构与存活同时出现", "环境：干燥");
                } else {
                    drawScene(canvas, 9, 4, 29, 68, 61);
                    drawText(canvas, "结构形成？", 126, 37, 11);
                    drawText(canvas, "遗传变化？", 126, 66, 11);
                    drawText(canvas, "跨环境比较？", 126, 95, 10);
                    drawBanner(canvas, 0, "这些资料都没有提供");
                }
                break;
            case 14:
                if (variant == 0) {
                    drawScene(canvas, 12, 3, 24, 85, 69);
                    drawScene(canvas, 13, 92, 24, 85, 69);
                    drawBanner(canvas, 0, "计划室外画画 · 已备室内区");
                    drawBanner(canvas, 100, "室外方案 + 室内方案");
                } else {
                    drawNoteCard(canvas, 14, "预报示意 · 明天可能有雨", "开始前再查天气和场地通知");
                    drawTag(canvas, "?", 139, 28, 169, 58, 0xfff8e5ae, 22);
                }
                break;
            case 15:
                drawNoteCard(canvas, 13, variant == 0 ? "场地通知：室外关闭，室内可用" : "室内屏幕材料已经准备好", variant == 0 ? "按活动前的新通知安排" : "伙伴可以收到安排更新");
                break;
            case 16:
                if (variant == 0) {
                    drawScene(canvas, 14, 5, 29, 75, 62);
                    drawTag(canvas, "−5°C", 88, 31, 173, 79, 0xffc8e1e7, 21);
                    drawBanner(canvas, 0, "今天比昨天 · 只比这两天");
                    drawBanner(canvas, 100, "没有这两天的具体温度数值");
                } else {
                    drawComparisonCard(canvas, "同一地点 · 此前30天", "有升有降", "一天不能代替整段记录");
                }
                break;
            case 17:
                if (variant == 0) {
                    drawComparisonCard(canvas, "另一地点 · 连续30天", "整体偏高，也有降温日", "保留总体和例外，不编逐日数值");
                } else {
                    drawComparisonCard(canvas, "资料范围仅此地这30天", "完整季节？多年？", "未提供");
                }
                break;
            case 18:
                drawNoteCard(canvas, variant == 0 ? 14 : 12, variant == 0 ? "周一预报 · 周六下午可能下雨" : "周五更新 · 周六下午雨可能较低", variant == 0 ? "书屋已准备室内备选" : "仍是预报，不是当天实况");
                drawTag(canvas, "?", 140, 27, 170, 57, 0xfff8e5ae, 22);
                break;
            case 19:
                drawNoteCard(canvas, variant == 0 ? 14 : 12, variant == 0 ? "活动当天 · 实际下雨" : "回看周五 · 降雨可能性较低", variant == 0 ? "书屋已改用室内方案" : "没有说绝对不下雨");
                break;
            case 20:
                if (variant == 0) {
                    drawSunnyDays(canvas, 20, "本站 · 这年九月30天");
                } else {
                    drawScene(canvas, 12, 8, 27, 75, 63);
                    drawText(canvas, "别的月份？", 129, 44, 10);
                    drawText(canvas, "别的地区？", 129, 73, 10);
                    drawBanner(canvas, 0, "资料没有覆盖");
                    drawBanner(canvas, 100, "不能把本站九月推广到全部");
                }
                break;
            case 21:
                if (variant == 0) {
                    drawSunnyDays(canvas, 10, "另一站 · 同年九月30天");
                } else {
                    drawBanner(canvas, 0, "同年同月 · 同样每日记录口径");
                    drawBar(canvas, "本站晴天", 20, 30, 30);
                    drawBar(canvas, "另一站", 10, 30, 64);
                    drawBanner(canvas, 100, "地点不同 · 只比较这个月");
                }
                break;
            case 22:
                drawNoteCard(canvas, 15, variant == 0 ? "原来每次1个一次性盒" : "本次少用了1个一次性盒", variant == 0 ? "这次改用已有的可清洗盒" : "清洗水？电量？长期次数？");
                break;
            case 23:
            case 24:
                // Topics 23 and 24 share drawTaskStack. Task and sheet counts work out as: topic
                // 23 variant 0 is 10/20, topic 23 otherwise is 5/10, topic 24 variant 0 is 10/15,
                // topic 24 otherwise is 10/20. drawTaskStack already fills the bottom banner, and
                // the extra banner below paints over it.
                drawTaskStack(canvas, topic == 23 && variant != 0 ? 5 : 10, topic == 23 ? (variant == 0 ? 20 : 10) : (variant == 0 ? 15 : 20), topic == 23 ? (variant == 0 ? "上周" : "本周") : (variant == 0 ? "新一周 · 记录有复用" : "最初一周 · 对照记录"));
                if (topic == 24 && variant == 1) {
                    drawBanner(canvas, 100, "只是这些周，其他变化未全排除");
                }
                break;
            case 25:
                drawScene(canvas, variant == 0 ? 15 : 16, 3, 24, 82, 67);
                // Light panel behind the three cards drawn in the loop, which sit 15 units apart
                // starting at x 18.
                fillRoundPanel(canvas, 12, 30, 77, 85);
                for (int i = 0; i < 3; i++) {
                    paint.setColor(variant == 0 ? 0xff79ae9a : 0xffddc89e);
                    canvas.drawRoundRect(18 + i * 15, 39, 30 + i * 15, 76, 2, 2, paint);
                }
                drawText(canvas, variant == 0 ? "复用牌" : "回收纸牌", 133, 36, 12);
                drawText(canvas, variant == 0 ? "整理 4分钟" : "收集 2分钟", 133, 60, 10);
                if (variant == 0) {
                    drawDrop(canvas, 118, 80);
                    drawDrop(canvas, 142, 80);
                    drawText(canvas, "2杯模型水", 133, 102, 8);
                } else {
                    drawText(canvas, "总环境影响？", 133, 89, 9);
                }
                drawBanner(canvas, 0, variant == 0 ? "方案甲 · 用已有的牌" : "方案乙 · 已知时间与模型水量");
                break;
            case 26:
                if (variant == 0) {
                    drawBanner(canvas, 0, "可用整理时间：3分钟");
                    drawTimeline(canvas);
                } else {
                    drawScene(canvas, 16, 24, 23, 132, 73);
                    drawBanner(canvas, 0, "给定条件的屏幕模拟决定");
                    drawBanner(canvas, 100, "无需清洗实物或判断卫生安全");
                }
                break;
            case 27:
                if (variant == 0) {
                    drawNoteCard(canvas, 16, "整理可用草稿纸，放进取用盒", "小兔已贴上：双面可用标记");
                } else {
                    drawScene(canvas, 17, 3, 25, 86, 69);
                    for (int i = 0; i < 3; i++) {
                        int top = i * 24 + 27;
                        drawTag(canvas, i < 2 ? "找到合适纸" : "被挡住没找到", 94, top, 177, top + 20, i < 2 ? 0xffc7e5c5 : 0xffeed1ad, 8);
                    }
                    drawBanner(canvas, 0, "3次实际取纸反馈");
                }
                break;
            case 28:
                drawNoteCard(canvas, 18, variant == 0 ? "盒子移到可见处 · 找到了" : "这次画图需要较大纸张", variant == 0 ? "但纸太小，这次用不上" : "找到纸 ≠ 尺寸适合");
                break;
            case 29:
                if (variant == 0) {
                    drawScene(canvas, 19, 3, 26, 84, 65);
                    drawText(canvas, "同样纸大小", 133, 33, 9);
                    drawText(canvas, "中央各1滴", 133, 52, 10);
                    drawText(canvas, "相同时长", 133, 71, 10);
                    drawText(canvas, "重复3次", 133, 90, 10);
                    drawBanner(canvas, 0, "模拟比较条件");
                } else {
                    // Each 1 draws the left (甲) spot large and the right (乙) spot small; a 0
                    // reverses the sizes.
                    drawAttemptRow(canvas, new int[]{1, 1, 1});
                    drawBanner(canvas, 0, "3次结果：甲水迹范围较大");
                    drawBanner(canvas, 100, "测水迹范围，不是总吸水量");
                }
                break;
            case 30:
                drawScene(canvas, 19, 3, 24, 82, 67);
                if (variant == 0) {
                    drawText(canvas, "新纸 · 未测", 132, 38, 11);
                    drawText(canvas, "滴水量改变", 132, 61, 10);
                    drawText(canvas, "等待时间改变", 132, 84, 10);
                    drawBanner(canvas, 0, "准备推广的新情境");
                    drawBanner(canvas, 100, "这些新条件没有比较数据");
                } else {
                    drawText(canvas, "只有甲、乙", 132, 38, 11);
                    drawText(canvas, "原滴量", 132, 61, 10);
                    drawText(canvas, "原时长", 132, 84, 10);
                    drawBanner(canvas, 0, "原记录覆盖范围");
                    drawBanner(canvas, 100, "新条件另查，不能当已验证");
                }
                break;
            case 31:
                if (variant == 0) {
                    drawAttemptRow(canvas, new int[]{1, 1, 1, 0});
                    drawBanner(canvas, 0, "四次记录全部保留");
                    drawBanner(canvas, 100, "前三次甲大，第4次乙大");
                } else {
                    drawScene(canvas, 19, 3, 29, 73, 63);
                    drawText(canvas, "滴水量不同？", 129, 43, 10);
                    drawText(canvas, "纸材料不同？", 129, 77, 10);
                    drawBanner(canvas, 0, "两种待查解释");
                    drawBanner(canvas, 100, "目前尚未确定是哪一种");
                }
                break;
            case 32:
                // Passing 2 adds a second drop on the right card; 1 gives one drop on each card.
                drawTwoCards(canvas, variant == 0 ? 2 : 1);
                drawBanner(canvas, 0, variant == 0 ? "日志：第4次水量不同" : "下一次：两种纸使用同水量");
                drawBanner(canvas, 100, variant == 0 ? "甲1滴 · 乙2滴 · 纸批次完整" : "记录时长，其他条件也保持一致");
                break;
            default:
                break;
        }
        // Matches the save in draw, undoing the translate and scale so the caller's canvas state
        // is unchanged.
        canvas.restore();
    }

    public void drawBackground(Canvas canvas) {
        paint.setColor(BG);
        canvas.drawRect(0, 0, W, H, paint);
    }

    /**
     * Sets the shared drawable's bounds in design-canvas units immediately before drawing, so the
     * current canvas transform scales it with everything else. scene must be in 0..19.
     */
    public void drawScene(Canvas canvas, int scene, int x, int y, int width, int height) {
        Drawable drawable = sceneDrawables[scene];
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }

    /**
     * Full-width scene between the two banner strips, with one caption in the top strip and one in
     * the bottom strip.
     */
    public void drawNoteCard(Canvas canvas, int scene, String left, String right) {
        drawScene(canvas, scene, 0, 19, 180, 83);
        drawBanner(canvas, 0, left);
        drawBanner(canvas, 100, right);
    }

    public void fillRoundPanel(Canvas canvas, float left, float top, float right, float bottom) {
        paint.setColor(0xfffff4d7);
        canvas.drawRoundRect(left, top, right, bottom, 4f, 4f, paint);
    }

    /**
     * Draws bold text centred on x with its baseline at y. If the text is wider than the room
     * available on both sides of x, it shrinks the size in proportion.
     */
    public void drawText(Canvas canvas, String text, float x, float y, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        // Twice the distance to the nearer side edge, minus a 2-unit margin per side. At x = 133
        // the room is min(133, 47) * 2 - 4 = 90. A 120-wide measurement is drawn at 90/120 of the
        // requested size.
        float maxWidth = Math.min(x, W - x) * 2 - 4;
        float measured = paint.measureText(text);
        if (measured > maxWidth) {
            paint.setTextSize(size * maxWidth / measured);
        }
        paint.setColor(INK);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * A 20-unit strip across the full width with text at size 9. Callers use y 0 for the top strip
     * and y 100 for the bottom strip.
     */
    public void drawBanner(Canvas canvas, int y, String text) {
        fillRoundPanel(canvas, 0, y, W, y + 20);
        drawText(canvas, text, W / 2f, y + 14, 9);
    }

    public void drawTag(Canvas canvas, String text, int left, int top, int right, int bottom, int color, int textSize) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 3, 3, paint);
        // Moves the baseline below the tag's centre by 0.36 of the text size so the glyphs look
        // vertically centred. For top 86, bottom 111 and size 11, the baseline is 98.5 + 3.96 =
        // 102.46.
        drawText(canvas, text, (left + right) / 2f, (top + bottom) / 2f + textSize * 0.36f, textSize);
    }

    public void drawSun(Canvas canvas, float x, float y, float radius) {
        paint.setColor(0xffffcd4f);
        canvas.drawCircle(x, y, radius, paint);
    }

    public void drawDrop(Canvas canvas, float x, float y) {
        paint.setColor(0xff6dacce);
        // The teardrop is built from two mirrored cubic curves running from the tip at y - 7 down
        // to a rounded base at y + 11.
        Path path = new Path();
        path.moveTo(x, y - 7);
        path.cubicTo(x - 11, y + 3, x - 6, y + 11, x, y + 11);
        path.cubicTo(x + 6, y + 11, x + 11, y + 3, x, y - 7);
        canvas.drawPath(path, paint);
    }

    public void drawBrush(Canvas canvas, float x, float y) {
        paint.setColor(0xffbd9051);
        // The save and restore keep the 25-degree rotation around (x, y) local to the brush.
        canvas.save();
        canvas.rotate(25, x, y);
        canvas.drawOval(x - 8, y - 20, x + 8, y + 16, paint);
        paint.setColor(0xff755029);
        paint.setStrokeWidth(1f);
        canvas.drawLine(x, y - 16, x, y + 23, paint);
        // i runs over -12, -7, -2, 3, 8 and 13, giving six pairs of angled strokes along the
        // central line.
        for (int i = -12; i < 15; i += 5) {
            canvas.drawLine(x, y + i, x - 6, y + i - 4, paint);
            canvas.drawLine(x, y + i, x + 6, y + i - 4, paint);
        }
        canvas.restore();
    }

    public void drawBar(Canvas canvas, String label, int value, int total, int y) {
        drawText(canvas, label, 32, y + 13, 9);
        paint.setColor(0xffe4d9c1);
        canvas.drawRect(68, y, 158, y + 19, paint);
        paint.setColor(0xffe4b743);
        // The filled width is 90 * value / total in floating point. For 20 of 30 the bar spans 68
        // to 128 inside the 90-wide track.
        canvas.drawRect(68, y, 68 + 90f * value / total, y + 19, paint);
        drawText(canvas, "" + value, 167, y + 14, 9);
    }

    public void drawWeekdayChart(Canvas canvas, float[] values, boolean highlightData) {
        drawBanner(canvas, 0, highlightData ? "草稿误标为当天实测" : "原始观察记录 · 高度厘米");
        paint.setColor(0xffb6ad91);
        paint.setStrokeWidth(0.6f);
        // Axes with the baseline at y 96 and 15 units per step. Tick labels 0..4 go at y 98, 83,
        // 68, 53 and 38.
        canvas.drawLine(26, 26, 26, 96, paint);
        canvas.drawLine(26, 96, 170, 96, paint);
        for (int i = 0; i <= 4; i++) {
            drawText(canvas, "" + i, 18, 98 - i * 15, 6);
        }
        String[] labels = {"周一", "周二", "周三"};
        for (int i = 0; i < 3; i++) {
            int x = 45 + i * 44;
            if (values[i] >= 0f) {
                paint.setColor(highlightData && i == 1 ? 0xffd79551 : 0xff5f9d78);
                // A bar of value v rises from y 96 to 96 - 15v, so 4 reaches y 36. Its label sits
                // 5 units above the bar top.
                canvas.drawRect(x, 96 - values[i] * 15, x + 23, 96, paint);
                // Whole values print without a decimal, for example "3". Others print with Java's
                // float formatting, so 3.5 prints as "3.5".
                drawText(canvas, values[i] == (int) values[i] ? "" + (int) values[i] : "" + values[i], x + 11, 91 - values[i] * 15, 10);
            } else {
                // A negative value draws a "?" tag in place of a bar.
                drawTag(canvas, "?", x, 52, x + 23, 77, 0xffe8dcc3, 20);
            }
            drawText(canvas, labels[i], x + 11, 111, 9);
        }
        if (highlightData) {
            drawText(canvas, "无当天记录", 99, 27, 8);
        }
    }

    public void drawDayStrip(Canvas canvas, String label, int highlightIndex, int top) {
        drawText(canvas, label, 14, top + 18, 11);
        for (int i = 1; i <= 6; i++) {
            // Circle centres are 23 apart, starting at x 30.
            int x = 30 + (i - 1) * 23;
            paint.setColor(i == highlightIndex ? 0xff70ab7e : 0xffe4d9c0);
            canvas.drawCircle(x, top + 15, 7, paint);
            drawText(canvas, "" + i, x, top + 18, 7);
        }
        // The marker scene is 18 wide and starts at 21 + (h - 1) * 23, so its centre lands on the
        // highlighted circle's x. It spans top - 7 to top + 6, just above the circle's top edge at
        // top + 8.
        drawScene(canvas, 5, 21 + (highlightIndex - 1) * 23, top - 7, 18, 13);
    }

    public void drawTaskStack(Canvas canvas, int taskCount, int sheetCountRows, String label) {
        drawScene(canvas, 16, 3, 26, 63, 66);
        drawBanner(canvas, 0, label + " · 同类任务");
        drawText(canvas, "任务单 " + taskCount + "张", 123, 39, 11);
        drawText(canvas, "草稿纸 " + sheetCountRows + "张", 123, 63, 11);
        // One small rectangle per sheet, ten per row, 9 units apart horizontally and 12 units
        // between rows. Twenty sheets give rows at y 76 and 88.
        for (int i = 0; i < sheetCountRows; i++) {
            int x = 76 + (i % 10) * 9;
            int y = 76 + (i / 10) * 12;
            paint.setColor(0xffdcc69d);
            canvas.drawRect(x, y, x + 7, y + 9, paint);
        }
        drawBanner(canvas, 100, "比较时也看任务数量");
    }

    public void drawSunnyDays(Canvas canvas, int sunnyDays, String label) {
        drawBanner(canvas, 0, label);
        // A fixed 30 circles in three rows of ten. The first sunnyDays circles are yellow and the
        // rest are grey, so values above 30 colour all of them.
        for (int i = 0; i < 30; i++) {
            int x = 12 + (i % 10) * 17;
            int y = 36 + (i / 10) * 21;
            paint.setColor(i < sunnyDays ? 0xffe4b743 : 0xffd9d2bf);
            canvas.drawCircle(x, y, 6, paint);
        }
        drawText(canvas, "黄色：晴天" + sunnyDays + "天", W / 2f, 98, 10);
        drawText(canvas, "灰色：其余记录，未给具体天气", W / 2f, 114, 8);
    }

    public void drawTimeline(Canvas canvas) {
        drawText(canvas, "甲", 15, 45, 12);
        drawText(canvas, "乙", 15, 82, 12);
        paint.setColor(0xffcf995c);
        // Two horizontal bars for the two options, with a vertical marker line at x 120 labelled
        // "3" below it.
        canvas.drawRect(30, 30, 150, 51, paint);
        paint.setColor(0xff73a78a);
        canvas.drawRect(30, 68, 90, 89, paint);
        paint.setColor(0xffa8473e);
        paint.setStrokeWidth(1.5f);
        canvas.drawLine(120, 23, 120, 95, paint);
        drawText(canvas, "4分钟", 156, 63, 8);
        drawText(canvas, "2分钟", 60, 84, 10);
        drawText(canvas, "3", 120, 105, 8);
        drawText(canvas, "乙已有可用回收安排", W / 2f, 117, 8);
    }

    public void drawAttemptRow(Canvas canvas, int[] correct) {
        int count = correct.length;
        for (int i = 0; i < count; i++) {
            // Slots are spaced 168 / count apart and drawn 160 / count wide using integer
            // division. Four attempts give a stride of 42 and a width of 40; three give 56 and 53.
            // An empty array draws nothing.
            int left = 6 + i * (168 / count);
            int width = 160 / count;
            drawTag(canvas, "第" + (i + 1) + "次", left, 25, left + width, 42, 0xffeadbbd, 7);
            paint.setColor(WHITE);
            canvas.drawRect(left, 46, left + width, 87, paint);
            paint.setColor(0xff669abd);
            // The two spots sit at 28% and 74% of the slot width.
            float x1 = left + width * 0.28f;
            float x2 = left + width * 0.74f;
            canvas.drawCircle(x1, 66, correct[i] == 1 ? 8 : 4, paint);
            canvas.drawCircle(x2, 66, correct[i] == 1 ? 4 : 8, paint);
            drawText(canvas, "甲", x1, 95, 7);
            drawText(canvas, "乙", x2, 95, 7);
        }
    }

    public void drawTwoCards(Canvas canvas, int logState) {
        for (int i = 0; i < 2; i++) {
            // Two cards 88 units apart; each card body spans left + 8 to left + 82.
            int left = i * 88;
            paint.setColor(WHITE);
            canvas.drawRoundRect(left + 8, 33, left + 82, 90, 3, 3, paint);
            drawText(canvas, i == 0 ? "甲" : "乙", left + 45, 49, 12);
            drawDrop(canvas, left + 36, 65);
            if (i == 1 && logState == 2) {
                drawDrop(canvas, left + 54, 65);
            }
        }
    }

    public void drawComparisonCard(Canvas canvas, String left, String note, String right) {
        // Fixed scenes 12 and 14 on either side, with a panel across the middle that holds the
        // note text.
        drawScene(canvas, 12, 5, 25, 73, 62);
        drawScene(canvas, 14, 102, 25, 73, 62);
        fillRoundPanel(canvas, 21, 39, 159, 76);
        drawText(canvas, note, W / 2f, 63, 11);
        drawBanner(canvas, 0, left);
        drawBanner(canvas, 100, right);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reports translucent; in this code, parts of the bounds outside the scaled design area
        // are not painted.
        return PixelFormat.TRANSLUCENT;
    }
}
