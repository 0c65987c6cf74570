/*
 * Draws one of a set of small illustrated quiz scenes onto a Canvas. The scene is chosen by a
 * topic number read from a JSON object and by a scene index. draw maps a fixed 180x120 design
 * space into the drawable's bounds and paints the background. It then calls drawColorScene when
 * the rotated variant is 2, or otherwise picks a per-topic layout for variants 0 and 1. Each
 * layout is built from small helper primitives that share one Paint. Images are loaded through
 * ResourceDrawable once per asset name and kept in a per-instance cache.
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

import java.util.HashMap;

import org.json.JSONObject;

public final class InvestigationSceneDrawable extends Drawable {
    /**
     * Packed ARGB ints used by name across the helpers; colorBackground also repaints the caption
     * bands so text sits on a clean strip.
     */
    public static final int colorBackground = -2857, colorPrimary = -13085635;
    public static final int colorGray = -11167884, colorPurple = -6721094;
    /**
     * Kept only so drawSceneImage can build ResourceDrawable instances lazily.
     */
    public final Context context;
    /**
     * topicType selects one of the cases 0 to 17 in draw and drawColorScene; any other value
     * leaves only the background. variant is sceneIndex after the topic-based rotation, so
     * sceneIndex must be 0 to 2 whenever that rotation is 1 or 2.
     */
    public final int topicType, sceneIndex, variant;
    /**
     * One Paint is mutated by every helper, so helpers set the color they need before drawing.
     * Those that switch to STROKE switch back to FILL, because drawStar, drawEllipseMarker and the
     * path fills rely on FILL being current.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keyed by full asset name, so the same image drawn several times in one frame, or across
     * frames, is created only once per drawable instance.
     */
    public final HashMap<String, Drawable> drawableCache = new HashMap<>();

    // the topic number decides how the scene slots are rotated
    public InvestigationSceneDrawable(Context context, JSONObject shape, int sceneIndex) { this.context = context; topicType = shape.optInt("visualTopic327"); this.sceneIndex = sceneIndex; int rotation = topicType / 3 % 3; variant = rotation == 0 ? sceneIndex : rotation == 1 ? new int[]{1, 2, 0}[sceneIndex] : new int[]{2, 0, 1}[sceneIndex]; }

    // scenes are laid out in a 180x120 space, scaled and centered in the bounds
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform scale that fits 180x120 inside the bounds. For example, 360x120 bounds give
        // min(2, 1) = 1, and the translate below then shifts x by 180 - 90 = 90 so the scene is
        // centered with side margins left undrawn.
        float scale = Math.min(bounds.width() / 180F, bounds.height() / 120F);
        // Paired with the restore at the end of draw, so the translate and scale never leak into
        // the caller's canvas.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - 90F * scale, bounds.exactCenterY() - 60F * scale);
        canvas.scale(scale, scale);
        fillRect(canvas, 0, 0, 180, 120, colorBackground);
        // Rotation is topicType / 3 % 3. For topic 4 it is 1, so sceneIndex 0, 1, 2 becomes
        // variant 1, 2, 0. Variant 2 therefore lands on a different sceneIndex as topics advance
        // in groups of three.
        if (variant == 2) drawColorScene(canvas);
        else switch (topicType) {
            case 0: if (variant == 0) drawTitleCard(canvas, 0, "小熊想知道", "怎样让纸飞机飞得远？"); else {
                drawCaption(canvas, 0, "同样的纸 · 两种折法"); drawPaperPlane(canvas, 36, 46, false); drawPaperPlane(canvas, 135, 46, true);
                drawDotRow(canvas, 18, 83, 3); drawDotRow(canvas, 117, 83, 3); drawText(canvas, "距离 ?", 90, 70, 14); drawCaption(canvas, 100, "同一发射位置、力度 · 各试3次"); }
            break;
            case 1: if (variant == 0) {
                drawCaption(canvas, 0, "同纸同折法同跨度 · 三次记录"); int[] counts = {4, 5, 4};
                // Three stacks 59 apart starting at x = 7, with the count label centered 26 to the
                // right of each stack's left edge.
                for (int i = 0; i < 3; i++) { int x = 7 + i * 59; drawPaperStack(canvas, x, counts[i], true); drawText(canvas, counts[i] + "枚", x + 26, 92, 13); }
                drawCaption(canvas, 100, "相同棋子 · 三次结果都保留");
            } else { drawPaperStack(canvas, 8, 0, true); drawText(canvas, "这1种纸", 125, 40, 12); drawText(canvas, "这1种折法", 125, 63, 12); drawText(canvas, "同一跨度", 125, 85, 12); drawCaption(canvas, 0, "已试的范围"); drawCaption(canvas, 100, "其他纸、其他跨度：没有试"); }
            break;
            case 2: if (variant == 0) {
                drawCaption(canvas, 0, "转发消息的说法"); drawText(canvas, "所有纸桥", 90, 44, 18); drawText(canvas, "承重 ×2", 90, 74, 23); drawCaption(canvas, 100, "没有注明试验来源");
            } else {
                drawCaption(canvas, 0, "署名小组报告 · 同纸同跨度"); drawPaperStack(canvas, 20, 4, true); drawPaperStack(canvas, 111, 2, false);
                drawText(canvas, "4枚", 46, 91, 15); drawText(canvas, "2枚", 137, 91, 15); drawCaption(canvas, 100, "各做1座，还没有重复试验");
            }
            break;
            case 3: if (variant == 0) drawTitleCard(canvas, 4, "小兔想了解", "怎样整理更方便？"); else {
                drawCaption(canvas, 0, "同一玩偶 · 找相同3件物品");
                for (int method = 0; method < 2; method++) {
                    // The two methods sit 91 apart; each gets a small figure on the left and three
                    // colored squares to its right.
                    int x = method * 91; drawScene(canvas, 8, x + 3, 23, 27, 39);
                    for (int piece = 0; piece < 3; piece++) {
                        // Method 0 lays the pieces in one row 15 apart. Method 1 uses piece % 2
                        // and piece / 2, so pieces 0 and 1 form a top row and piece 2 drops 13
                        // below under piece 0.
                        int ox = x + 41 + (method == 0 ? piece * 15 : piece % 2 * 15), oy = method == 0 ? 0 : piece / 2 * 13;
                        fillRect(canvas, ox, 32 + oy, ox + 10, 42 + oy, new int[]{-3316135, -11040327, -2836909}[piece]);
                    }
                    drawText(canvas, "用时 ?", x + 46, 76, 12); drawDotRow(canvas, x + 29, 88, 3);
                }
                drawCaption(canvas, 100, "两种摆法 · 各重复3次");
            }
            break;
            case 4: if (variant == 0) {
                drawCaption(canvas, 0, "同一花圃 · 上午各观察10分钟");
                for (int day = 0; day < 2; day++) { int count = day == 0 ? 2 : 5;
                    // Three images per row, 23 across and 25 down, so day 0 fills two slots and
                    // day 1 fills a row of three plus two beneath.
                    for (int i = 0; i < count; i++) drawScene(canvas, 9, 8 + day * 92 + i % 3 * 23, 29 + i / 3 * 25, 22, 24);
                    drawText(canvas, day == 0 ? "周一：2只" : "周二：5只", 44 + day * 92, 91, 12); }
                drawCaption(canvas, 100, "只记录这两段时间看见的蝴蝶");
            } else drawChoicePanel(canvas, "只观察两段时间", "全天 ?", "其他花圃 ?", "没有全天或其他花圃的记录");
            break;
            case 5: if (variant == 0) {
                drawCaption(canvas, 0, "视频中的说法"); drawBrush(canvas, 42, 42); drawText(canvas, "换标牌", 123, 45, 16); drawText(canvas, "任何书屋", 123, 69, 12); drawText(canvas, "借阅都增加", 123, 88, 12); drawCaption(canvas, 100, "没有提供数据链接");
            } else { drawCaption(canvas, 0, "本周两种变化同时出现"); drawScene(canvas, 6, 1, 24, 88, 59); drawText(canvas, "借阅量 ↑", 135, 47, 15); drawText(canvas, "阅读活动", 45, 96, 11); drawText(canvas, "也在本周", 135, 76, 11); drawCaption(canvas, 100, "没有分开比较两种变化"); }
            break;
            case 6: if (variant == 0) drawTitleCard(canvas, 1, "小鹿想知道", "纸桥怎样更能承重？"); else {
                drawCaption(canvas, 0, "同纸、同跨度、同放置办法"); drawPaperStack(canvas, 19, 0, true); drawPaperStack(canvas, 111, 0, true);
                drawText(canvas, "折叠次数甲", 45, 80, 9); drawText(canvas, "折叠次数乙", 137, 80, 9); drawText(canvas, "?枚", 45, 96, 13); drawText(canvas, "?枚", 137, 96, 13);
                drawCaption(canvas, 100, "只改变折叠次数 · 记录承重");
            }
            break;
            case 7: if (variant == 0) {
                drawCaption(canvas, 0, "同一辆车 · 同一段路 · 秒"); int[] seconds = {6, 7, 6};
                // Bar length is seconds times 12 from x = 52, so 7 seconds reaches x = 136. The
                // bar bottom is the row's text baseline y.
                for (int i = 0; i < 3; i++) { int y = 40 + i * 23; drawText(canvas, "第" + (i + 1) + "次", 26, y, 10); fillRect(canvas, 52, y - 12, 52 + seconds[i] * 12, y, colorGray); drawText(canvas, "" + seconds[i], 155, y - 1, 11); }
                drawCaption(canvas, 100, "三次记录：6、7、6秒");
            } else {
                drawSceneImage(canvas, "v326:scene:8", 13, 29, 78, 53); drawText(canvas, "同一辆车", 133, 40, 12); drawText(canvas, "同一轨道", 133, 65, 12);
                drawCaption(canvas, 0, "本次试验范围"); drawCaption(canvas, 100, "其他玩具车没有试");
            }
            break;
            case 8: if (variant == 0) {
                drawCaption(canvas, 0, "模拟海报的断言"); drawPaperPlane(canvas, 43, 54, false); drawText(canvas, "永远飞得最远", 119, 45, 12); drawText(canvas, "专家推荐", 119, 73, 14); drawCaption(canvas, 100, "先看看断言的依据是什么");
            } else {
                drawCaption(canvas, 0, "附带试验说明"); drawPaperPlane(canvas, 41, 53, false); drawText(canvas, "只投掷1次", 126, 42, 14); drawText(canvas, "距离有记录", 126, 66, 11); drawText(canvas, "方法 ?", 126, 86, 13); drawCaption(canvas, 100, "没有其他飞机的记录");
            }
            break;
            case 9: if (variant == 0) drawTitleCard(canvas, 3, "小熊想知道", "哪种路牌更容易看懂？"); else {
                drawCaption(canvas, 0, "同一路口 · 两种箭头路牌"); drawBrush(canvas, 40, 47); drawBrush(canvas, 137, 47); drawArrow(canvas, 29, 41, 52, 41); drawArrow(canvas, 137, 47, 137, 31);
                drawText(canvas, "走对 ? 次", 42, 90, 12); drawText(canvas, "走对 ? 次", 137, 90, 12); drawCaption(canvas, 100, "同样虚拟访客 · 同一目的地");
            }
            break;
            case 10: if (variant == 0) {
                drawCaption(canvas, 0, "今天拼图活动 · 12名回答者");
                // Six squares per row, 25 apart, in two rows. The first 9 use colorGray and the
                // last 3 use the second color, matching the counts in the caption below.
                for (int i = 0; i < 12; i++) fillRect(canvas, 18 + (i % 6) * 25, 30 + (i / 6) * 25, 36 + (i % 6) * 25, 48 + (i / 6) * 25, i < 9 ? colorGray : -3696027);
                drawCaption(canvas, 100, "绿：9人动物图 · 棕：3人风景图");
            } else drawChoicePanel(canvas, "只问今天到场的人", "到场 ✓", "其他人 ?", "没有调查其他人的喜好");
            break;
            case 11: if (variant == 0) {
                drawCaption(canvas, 0, "图表声称：小组二强得多"); drawAxisChart(canvas); drawCaption(canvas, 100, "看看原始数字和坐标起点");
            } else {
                // Argument order is count, x, y, spacing: 9 dots at x 8 and 10 dots at x 98, both
                // starting at y 31, spaced 8 apart.
                drawCaption(canvas, 0, "原始数字与图表刻度"); drawDotGrid(canvas, 9, 8, 31, 8); drawDotGrid(canvas, 10, 98, 31, 8);
                drawText(canvas, "小组一：9枚", 47, 80, 12); drawText(canvas, "小组二：10枚", 139, 80, 11); drawCaption(canvas, 100, "纵轴从8开始 · 还应核对条件");
            }
            break;
            case 12: if (variant == 0) drawTitleCard(canvas, 2, "小兔想了解", "坡道会不会影响小车运动？"); else {
                drawCaption(canvas, 0, "同车同路面 · 两种坡道高度");
                drawRamp(canvas, 7, 38); drawRamp(canvas, 103, 21); drawText(canvas, "距离 ?", 44, 89, 12); drawText(canvas, "距离 ?", 138, 89, 12);
                drawCaption(canvas, 100, "固定松手位置 · 各试3次");
            }
            break;
            case 13: if (variant == 0) {
                drawCaption(canvas, 0, "同种幼苗 · 一周增高量"); int[] heights = {2, 3, 2};
                // Bars grow up from y = 81 at 11 units per cm, so 3 cm tops out at 48. The image
                // above each bar is an asset from outside the v327 scene set.
                for (int i = 0; i < 3; i++) { int x = 3 + i * 60; drawSceneImage(canvas, "v323:scene:6", x, 21, 32, 25); fillRect(canvas, x + 12, 81 - heights[i] * 11, x + 37, 81, colorGray); drawText(canvas, heights[i] + "cm", x + 25, 96, 11); }
                drawCaption(canvas, 100, "柱子表示增高，不是最终高度");
            } else drawChoicePanel(canvas, "方法记录", "对照组 ?", "每盆水量 ?", "没有安排对照，也没记录水量");
            break;
            case 14: if (variant == 0) drawTitleCard(canvas, 7, "旧消息的说法", "最近没发现，所以现在也没有？"); else {
                drawCaption(canvas, 0, "原始观察的日期与时长"); drawText(canvas, "两年前", 38, 42, 16); drawArrow(canvas, 70, 46, 123, 46); drawText(canvas, "现在", 150, 42, 15);
                drawText(canvas, "观察5分钟", 44, 76, 12); drawText(canvas, "?", 150, 80, 28); drawCaption(canvas, 100, "仅那一天5分钟 · 没有近期记录");
            }
            break;
            case 15: if (variant == 0) drawTitleCard(canvas, 5, "小鹿想知道", "图书怎样摆更好找？"); else {
                drawCaption(canvas, 0, "同一玩偶 · 找同样的书"); drawScene(canvas, 8, 2, 33, 26, 40);
                drawTileGrid2(canvas, 34, 27, false); drawTileGrid2(canvas, 107, 27, true);
                drawText(canvas, "按颜色", 60, 80, 11); drawText(canvas, "按类别", 140, 80, 11); drawText(canvas, "时间 ? 错误 ?", 90, 96, 13);
                drawCaption(canvas, 100, "只换摆法，记录用时和找错次数");
            }
            break;
            case 16: if (variant == 0) {
                drawCaption(canvas, 0, "新收纳盒 · 同一桌面 · 取笔10次");
                // Five tiles per row, 31 apart, in two rows. Tiles 0 to 7 are gray and tiles 8 and
                // 9 use the other color, matching the 8-of-10 text.
                for (int i = 0; i < 10; i++) fillRect(canvas, 16 + (i % 5) * 31, 27 + (i / 5) * 26, 38 + (i % 5) * 31, 48 + (i / 5) * 26, i < 8 ? colorGray : -2898775);
                drawText(canvas, "8次在10秒内找到", 90, 95, 13);
                drawCaption(canvas, 100, "其他2次只知没在10秒内找到");
            } else drawChoicePanel(canvas, "没有比较的部分", "旧方式用时 ?", "长期记录 ?", "还不能直接比较新旧快慢");
            break;
            case 17: if (variant == 0) {
                drawCaption(canvas, 0, "匿名帖子：大家都这样说"); drawCard(canvas, 24, 32, 42, 40, -3891859); drawText(canvas, "甲", 45, 60, 17);
                drawText(canvas, "最耐用？", 125, 58, 19); drawCaption(canvas, 100, "声称比乙、丙更耐用");
            } else {
                drawCaption(canvas, 0, "附件里实际提供了什么");
                for (int i = 0; i < 3; i++) {
                    int x = i * 59;
                    drawCard(canvas, x + 10, 30, 43, 31, -2968180);
                    drawText(canvas, new String[]{"甲", "乙", "丙"}[i], x + 31, 52, 13);
                    drawText(canvas, i == 0 ? "使用1次" : "没记录", x + 31, 82, 10);
                }
                drawCaption(canvas, 100, "“耐用”的判断办法也没写");
            }
            break;
        }
        // Undoes the save before the switch; every path through draw reaches this line because no
        // case returns early.
        canvas.restore();
    }

    /**
     * Draws a single-image or single-shape scene with a caption for each topic 0 to 17. It is
     * reached only when variant is 2, and topics outside that range draw nothing beyond the
     * background.
     */
    public void drawColorScene(Canvas canvas) {
        switch (topicType) {
            case 0: drawCaption(canvas, 0, "小熊喜欢的颜色"); drawDot(canvas, 90, 62, 28, -1728439); drawCaption(canvas, 100, "橙色"); break;
            case 1: drawTitleCard(canvas, 10, "记录本的封面", "上面画着蓝色的小船"); break;
            case 2: drawTitleCard(canvas, 11, "消息配的图片", "一座金色奖杯"); break;
            case 3: drawTitleCard(canvas, 8, "玩偶的衣服", "是绿色的"); break;
            case 4: drawCaption(canvas, 0, "记录小组的图标"); drawStar(canvas, 90, 61, 30, -2313393); drawCaption(canvas, 100, "一颗星"); break;
            case 5: drawCaption(canvas, 0, "视频配的背景音乐"); drawPawn(canvas, 63, 43); drawPawn(canvas, 112, 50); drawCaption(canvas, 100, "轻快的音乐"); break;
            case 6: drawCaption(canvas, 0, "小鹿的笔袋"); drawCard(canvas, 35, 35, 110, 49, -3361901); drawDot(canvas, 90, 57, 17, -1587361); drawDot(canvas, 98, 51, 15, -3361901); drawCaption(canvas, 100, "上面画着月亮"); break;
            case 7: drawCaption(canvas, 0, "车身上的贴纸"); drawSceneImage(canvas, "v326:scene:8", 15, 24, 150, 74); drawDot(canvas, 106, 63, 5, -4640976); drawCaption(canvas, 100, "红色圆点贴纸"); break;
            case 8: drawCaption(canvas, 0, "海报的标题"); drawText(canvas, "纸飞机", 90, 66, 30); drawCaption(canvas, 100, "用了很大的字"); break;
            case 9: drawCaption(canvas, 0, "路边的小花"); drawFlower(canvas, 55, 60); drawFlower(canvas, 126, 60); drawCaption(canvas, 100, "两朵小花"); break;
            case 10: drawCaption(canvas, 0, "活动海报"); strokeRect(canvas, 40, 28, 140, 92, colorGray, 7); drawText(canvas, "拼图活动", 90, 66, 15); drawCaption(canvas, 100, "边框是绿色的"); break;
            case 11: drawCaption(canvas, 0, "图表的配色"); fillRect(canvas, 66, 29, 115, 92, colorPurple); drawCaption(canvas, 100, "小组二的柱子是紫色"); break;
            case 12: drawCaption(canvas, 0, "计时器的外壳"); drawDot(canvas, 90, 61, 29, colorPurple); drawDot(canvas, 90, 61, 22, -661824); drawArrow(canvas, 90, 61, 90, 44); drawCaption(canvas, 100, "紫色"); break;
            case 13: drawCaption(canvas, 0, "花盆的编号卡"); fillRect(canvas, 50, 34, 130, 87, -1718446); drawText(canvas, "编号卡", 90, 64, 17); drawCaption(canvas, 100, "卡片是黄色的"); break;
            case 14: drawCaption(canvas, 0, "发布者的头像"); drawFlower(canvas, 90, 63); drawCaption(canvas, 100, "一朵花"); break;
            // The path outlines a hill shape clipped to the inner rectangle, sharing its left,
            // right and bottom edges at x 38 and 142 and y 89.
            case 15: drawCaption(canvas, 0, "书架旁边的画"); strokeRect(canvas, 35, 26, 145, 92, -5406131, 5); fillRect(canvas, 38, 29, 142, 89, -7225904); Path path = new Path(); path.moveTo(38, 89); path.lineTo(77, 49); path.lineTo(105, 75); path.lineTo(127, 52); path.lineTo(142, 89); path.close(); paint.setColor(colorGray); canvas.drawPath(path, paint); drawCaption(canvas, 100, "一幅风景画"); break;
            case 16: drawCaption(canvas, 0, "收纳盒的盒盖"); drawCard(canvas, 34, 33, 112, 49, -3629463); drawEllipseMarker(canvas, 90, 59); drawCaption(canvas, 100, "画着一片树叶"); break;
            case 17: drawCaption(canvas, 0, "网页的边框"); strokeRect(canvas, 23, 28, 158, 90, -3426414, 2); for (int i = 0; i < 3; i++) drawCurveMark(canvas, 40 + i * 46, 34); drawCaption(canvas, 100, "边框画着小鸟"); break;
        }
    }

    /**
     * The image fills the 20 to 100 band between the two caption strips, so the captions drawn
     * afterwards do not overlap it.
     */
    public void drawTitleCard(Canvas canvas, int scene, String title, String question) { drawScene(canvas, scene, 0, 20, 180, 80); drawCaption(canvas, 0, title); drawCaption(canvas, 100, question); }
    public void drawScene(Canvas canvas, int scene, int x, int y, int width, int height) { drawSceneImage(canvas, "v327:scene:" + scene, x, y, width, height); }
    public void drawSceneImage(Canvas canvas, String assetName, int x, int y, int width, int height) {
        Drawable drawable = drawableCache.get(assetName);
        // First use of a name creates and caches the drawable; later calls reuse that instance.
        if (drawable == null) { drawable = new ResourceDrawable(context, assetName); drawableCache.put(assetName, drawable); }
        // Bounds are reset on every call, before drawing, so one cached instance can be drawn at
        // several positions and sizes within the same frame.
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }
    /**
     * Clears a full-width 20-unit band and centers 9-size text at baseline y + 14. In draw it is
     * used with y 0 and 100 for the top and bottom strips of the 120-high space.
     */
    public void drawCaption(Canvas canvas, int y, String text) { fillRect(canvas, 0, y, 180, y + 20, colorBackground); drawText(canvas, text, 90, y + 14, 9); }
    /**
     * Text is centered on x, so the width limit is twice the distance to the nearer side edge
     * minus 4, never below 12. At x = 30 the limit is 56, and a string measuring 70 is shrunk to
     * size * 56 / 70. The font is bold and the color is fixed at colorPrimary.
     */
    public void drawText(Canvas canvas, String text, float x, float y, float size) { paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); float limit = Math.max(12F, Math.min(x, 180 - x) * 2 - 4); float width = paint.measureText(text); if (width > limit) paint.setTextSize(size * limit / width); paint.setColor(colorPrimary); canvas.drawText(text, x, y, paint); }
    /**
     * Five petal dots of radius 9 sit 13 from the center at 72-degree steps starting on the right,
     * then the center dot is drawn on top.
     */
    public void drawFlower(Canvas canvas, int x, int y) { for (int i = 0; i < 5; i++) { double angle = Math.PI * 2 * i / 5; drawDot(canvas, x + (float) Math.cos(angle) * 13, y + (float) Math.sin(angle) * 13, 9, -2319473); } drawDot(canvas, x, y, 8, -1786793); }
    public void drawDot(Canvas canvas, float x, float y, float radius, int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawCircle(x, y, radius, paint); }
    public void fillRect(Canvas canvas, float left, float top, float right, float bottom, int color) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawRect(left, top, right, bottom, paint); }
    /**
     * Restores FILL after stroking, which later fills and path drawing depend on. The stroke width
     * is left at the given value.
     */
    public void strokeRect(Canvas canvas, float left, float top, float right, float bottom, int color, float width) { paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); canvas.drawRect(left, top, right, bottom, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Builds ten vertices alternating between the outer radius and 0.45 of it, starting at -90
     * degrees so the first point is straight up. Radius 30 gives inner points 13.5 from the
     * center. The path is drawn with whatever style is current, which is FILL after the other
     * helpers.
     */
    public void drawStar(Canvas canvas, int cx, int cy, int radius, int color) { Path path = new Path(); for (int i = 0; i < 10; i++) { double angle = i * Math.PI / 5 - Math.PI / 2; float distance = i % 2 == 0 ? radius : radius * .45F; float x = cx + (float) Math.cos(angle) * distance, y = cy + (float) Math.sin(angle) * distance; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); paint.setColor(color); canvas.drawPath(path, paint); }
    /**
     * Two quadratic curves meet at x with control points 8 above, forming a double hump 20 wide.
     * Style is put back to FILL afterwards.
     */
    public void drawCurveMark(Canvas canvas, int x, int y) { paint.setColor(colorGray); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); Path path = new Path(); path.moveTo(x - 10, y); path.quadTo(x - 4, y - 8, x, y); path.quadTo(x + 4, y - 8, x + 10, y); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
    public void drawBrush(Canvas canvas, int x, int y) { fillRect(canvas, x - 3, y - 9, x + 3, y + 24, -5406384); fillRect(canvas, x - 27, y - 19, x + 27, y + 2, -2706055); }
    /**
     * The outline uses a stroke width of 1 and leaves the paint in FILL via strokeRect.
     */
    public void drawCard(Canvas canvas, int x, int y, int width, int height, int color) { fillRect(canvas, x, y, x + width, y + height, color); strokeRect(canvas, x, y, x + width, y + height, colorPrimary, 1); }
    /**
     * The oval fill relies on the shared paint already being in FILL, and the center line is drawn
     * with width 1.
     */
    public void drawEllipseMarker(Canvas canvas, int x, int y) { paint.setColor(colorGray); canvas.drawOval(x - 12, y - 20, x + 12, y + 20, paint); paint.setColor(-3549280); paint.setStrokeWidth(1); canvas.drawLine(x, y - 16, x, y + 16, paint); }
    public void drawPawn(Canvas canvas, int x, int y) { fillRect(canvas, x, y, x + 3, y + 29, colorGray); fillRect(canvas, x, y, x + 17, y + 4, colorGray); drawDot(canvas, x - 4, y + 29, 7, colorGray); }
    public void drawDotRow(Canvas canvas, int x, int y, int count) { for (int i = 0; i < count; i++) drawDot(canvas, x + i * 15, y, 4, -5070981); }
    /**
     * Five dots per row, rows 15 apart, so a count of 9 gives rows of 5 and 4. Dots start 8 to the
     * right of x.
     */
    public void drawDotGrid(Canvas canvas, int count, int x, int y, int spacing) { for (int i = 0; i < count; i++) drawDot(canvas, x + 8 + i % 5 * spacing, y + i / 5 * 15, 3, -6723265); }
    /**
     * Two supports sit 44 apart with a deck line at y 56. When folded, a zigzag of six 7.5-wide
     * segments alternates between y 62 and 56 and ends at x + 48. Count dots rest above the deck,
     * 8 apart from x + 10, so 0 draws none and 5 reaches x + 42.
     */
    public void drawPaperStack(Canvas canvas, int x, int count, boolean folded) { fillRect(canvas, x, 56, x + 8, 72, -4809611); fillRect(canvas, x + 44, 56, x + 52, 72, -4809611); paint.setColor(-4610175); paint.setStrokeWidth(2); canvas.drawLine(x + 3, 56, x + 49, 56, paint); if (folded) { Path path = new Path(); path.moveTo(x + 3, 56); for (int i = 1; i < 7; i++) path.lineTo(x + 3 + i * 7.5F, i % 2 == 0 ? 56 : 62); paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); } for (int i = 0; i < count; i++) drawDot(canvas, x + 10 + i * 8, 51, 3, -6723265); }
    /**
     * The four-point path is filled, then outlined in colorPrimary, with a center crease. marked
     * adds a second line from the upper wing toward the nose. The style is restored to FILL at the
     * end.
     */
    public void drawPaperPlane(Canvas canvas, int x, int y, boolean marked) { Path path = new Path(); path.moveTo(x - 22, y - 14); path.lineTo(x + 23, y); path.lineTo(x - 18, y + 13); path.lineTo(x - 10, y); path.close(); paint.setColor(-1120041); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(colorPrimary); canvas.drawPath(path, paint); canvas.drawLine(x - 10, y, x + 23, y, paint); if (marked) canvas.drawLine(x - 16, y - 9, x + 13, y, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * The slope rises from left to right over 64 units on a base at y 72. The release dot sits at
     * 0.8 of the height, so height 38 puts it at y 39.6. The label stays at y 28 whatever the
     * height.
     */
    public void drawRamp(Canvas canvas, int x, int height) { Path path = new Path(); path.moveTo(x, 72); path.lineTo(x + 64, 72 - height); path.lineTo(x + 64, 72); path.close(); paint.setColor(-3758985); canvas.drawPath(path, paint); drawDot(canvas, x + 52, 72 - height * .8F - 2, 3, colorGray); drawText(canvas, "松手点", x + 39, 28, 8); }
    public void drawChoicePanel(Canvas canvas, String title, String first, String second, String note) { drawCaption(canvas, 0, title); drawText(canvas, first, 90, 49, 16); drawText(canvas, second, 90, 81, 16); drawCaption(canvas, 100, note); }
    /**
     * Each head stroke is 5 long and angled 0.55 rad either side of the reversed direction. For
     * the vertical arrow from (137,47) to (137,31), the angle is -pi/2, so both strokes point back
     * downward.
     */
    public void drawArrow(Canvas canvas, int startX, int startY, int endX, int endY) { paint.setColor(colorGray); paint.setStrokeWidth(1.5F); canvas.drawLine(startX, startY, endX, endY, paint); double angle = Math.atan2(endY - startY, endX - startX); for (double offset : new double[]{-0.55, 0.55}) canvas.drawLine(endX, endY, endX - (float) Math.cos(angle + offset) * 5, endY - (float) Math.sin(angle + offset) * 5, paint); }
    /**
     * Six 10x14 tiles in a 3x2 grid, 14 across and 18 down, where order maps each slot to a pair
     * number. pair / 2 picks the color, and pair parity picks a dot (even) or a star (odd). With
     * colorOrder true the top row is pairs 0, 2, 4 (all dots in three colors) and the bottom row
     * holds the stars. A bar is drawn under the grid.
     */
    public void drawTileGrid2(Canvas canvas, int x, int y, boolean colorOrder) { int[] colors = {-3508892, -9989707, -2640534}, order = colorOrder ? new int[]{0, 2, 4, 1, 3, 5} : new int[]{0, 1, 2, 3, 4, 5}; for (int i = 0; i < 6; i++) { int pair = order[i], ox = x + i % 3 * 14, oy = y + i / 3 * 18; fillRect(canvas, ox, oy, ox + 10, oy + 14, colors[pair / 2]); if (pair % 2 == 0) drawDot(canvas, ox + 5, oy + 7, 2, colorPrimary); else drawStar(canvas, ox + 5, oy + 7, 3, colorPrimary); } fillRect(canvas, x - 2, y + 35, x + 42, y + 38, -6128303); }
    /**
     * The baseline at y 86 is labeled 8, and each gridline 25 above adds 1. Bar one tops at 61,
     * one step (value 9), and bar two at 36, two steps (value 10). The gridline color is reset
     * after each drawText because drawText sets colorPrimary.
     */
    public void drawAxisChart(Canvas canvas) { paint.setColor(colorPrimary); paint.setStrokeWidth(1); canvas.drawLine(42, 27, 42, 86, paint); canvas.drawLine(42, 86, 159, 86, paint); for (int i = 0; i < 3; i++) { drawText(canvas, "" + (8 + i), 30, 89 - i * 25, 10); paint.setColor(-2964060); canvas.drawLine(42, 86 - i * 25, 158, 86 - i * 25, paint); } fillRect(canvas, 66, 61, 91, 86, colorGray); fillRect(canvas, 119, 36, 144, 86, colorPurple); drawText(canvas, "一", 79, 97, 9); drawText(canvas, "二", 132, 97, 9); }

    /**
     * Alpha and color filter requests are ignored, since every color comes from the helpers. The
     * drawable reports TRANSLUCENT because the scaled scene may leave margins of the bounds
     * unpainted.
     */
    @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
