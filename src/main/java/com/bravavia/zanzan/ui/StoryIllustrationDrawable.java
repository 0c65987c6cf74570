/*
 * Draws a fixed 180x120 picture for one story item, scaled uniformly to fit the drawable's bounds
 * and centred in them. The constructor reads the item's topic number and builds only the sprite
 * drawables that this topic and variant will draw; other sprite fields stay null. draw() sets up
 * the scale-and-centre transform, paints the background and then picks one layout per topic and
 * variant. Each layout is built from small helpers that all share one Paint, so every helper sets
 * its own colour, text size or stroke before drawing. Scene drawables are created lazily and
 * cached per scene number.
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

/**
 * Draws a small 180x120 illustration for a story item, picked by the item's
 * visual topic and the variant.
 */
public final class StoryIllustrationDrawable extends Drawable {
    /**
     * Kept so drawScene can build scene drawables lazily, after construction.
     */
    public final Context context;
    /**
     * optInt yields 0 when the key is absent, which selects the first layout; values outside 0–23
     * fall to the default case and draw only the background.
     */
    public final int topic;
    public final int variant;
    /**
     * Indexed directly by scene number in drawScene, so scene numbers must stay within 0–19; the
     * scene numbers passed in draw are all in that range.
     */
    public final Drawable[] sceneCache = new Drawable[20];
    /**
     * Each sprite field is non-null only for the topic/variant combinations whose branch in draw
     * uses it. drawDrawableAt calls it without a null check, so a new branch that uses a sprite
     * needs this constructor's condition widened to match.
     */
    public final Drawable prop0Drawable;
    public final Drawable prop1Drawable;
    public final Drawable prop2Drawable;
    public final Drawable prop6Drawable;
    public final Drawable scene4Drawable;
    public final Drawable scene5Drawable;
    public final Drawable scene6Drawable;
    /**
     * Shared by every helper and mutated on each call (colour, typeface, size, alignment, stroke
     * width), so no helper may rely on state left by another.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public StoryIllustrationDrawable(Context context, JSONObject item, int variant) {
        this.context = context;
        topic = item.optInt("visualTopic324");
        this.variant = variant;
        prop0Drawable = createSprite(context, (topic == 0 || topic == 3) && variant == 1,
                "v320:prop:0");
        prop1Drawable = createSprite(context, (topic == 2 || topic == 8) && variant == 1,
                "v320:prop:1");
        prop2Drawable = createSprite(context,
                (topic == 0 && variant == 0) || topic == 2 || (topic == 23 && variant == 1),
                "v320:prop:2");
        prop6Drawable = createSprite(context, topic == 8 && variant == 0, "v320:prop:6");
        scene4Drawable = createSprite(context, topic == 5 || topic == 6, "v322:scene:4");
        scene5Drawable = createSprite(context, topic == 5 && variant == 0, "v322:scene:5");
        scene6Drawable = createSprite(context, topic == 21, "v323:scene:6");
    }

    /**
     * Returning null when disabled means unused sprites are never built.
     */
    public final Drawable createSprite(Context context, boolean enabled, String name) {
        return enabled ? new ResourceDrawable(context, name) : null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Taking the smaller ratio keeps the whole design in view. For bounds of 360x120 the
        // ratios are 2 and 1, so the scale is 1; the translate then gives 180 − 90 = 90, leaving a
        // 90-pixel margin on each side.
        float scale = Math.min(bounds.width() / 180f, bounds.height() / 120f);
        // Paired with restore at the end so the translate and scale do not leak into the caller's
        // canvas.
        canvas.save();
        canvas.translate(bounds.exactCenterX() - 90f * scale,
                bounds.exactCenterY() - 60f * scale);
        canvas.scale(scale, scale);
        // Painted first because every layout draws over it.
        drawBackground(canvas);
        // Every case works in design units, x 0–180 and y 0–120. Most cases put a banner at y 0
        // and at y 100, with the content between them.
        switch (topic) {
            case 0:
                if (variant == 0) {
                    drawBanner(canvas, 0, "周三借阅记录 · 共12本");
                    for (int i = 0; i < 12; i++) {
                        // Six columns 28 apart and two rows 33 apart. For example, i = 7 gives
                        // column 1 and row 1, so x = 36 and y = 59.
                        int x = 8 + (i % 6) * 28, y = 26 + (i / 6) * 33;
                        // The first five tiles get one colour and the remaining seven another.
                        paint.setColor(i < 5 ? 0xff5a9975 : 0xffc6b995);
                        canvas.drawRoundRect(x, y, x + 24, y + 29, 3, 3, paint);
                        // prop2Drawable is repositioned before each draw, so one drawable serves
                        // all twelve tiles.
                        drawDrawableAt(prop2Drawable, canvas, x + 2, y + 2, 20, 25);
                    }
                    drawBanner(canvas, 100, "绿色5本：故事书 · 其余7本");
                } else {
                    drawCharacterCard(canvas, prop0Drawable, "小兔的个人想法",
                            "故事书比其他书", "都有趣");
                }
                break;
            case 1:
                drawCaption(canvas, 0,
                        variant == 0 ? "门口：双手抱书，门关着" : "小兔看着门边的小熊说",
                        variant == 0 ? "小熊就在门旁，双手空着" : "我这两只手都忙着呢");
                break;
            case 2:
                if (variant == 0) {
                    drawBanner(canvas, 0, "上周9个孩子借科学书");
                    drawText(canvas, "书架：4本科普书", 48, 32, 8);
                    drawText(canvas, "登记等候：5人", 135, 32, 8);
                    for (int i = 0; i < 4; i++) {
                        drawDrawableAt(prop2Drawable, canvas, 6 + i * 22, 43, 21, 30);
                    }
                    for (int i = 0; i < 5; i++) {
                        // Five figures 17 apart, starting at x 99 and ending at x 167.
                        drawFigure(canvas, 99 + i * 17, 56, 0xff609b77);
                    }
                    drawBanner(canvas, 100, "依据：借阅数据与等候登记");
                } else {
                    drawDrawableAt(prop1Drawable, canvas, 7, 24, 65, 69);
                    drawDrawableAt(prop2Drawable, canvas, 94, 35, 29, 42);
                    drawDrawableAt(prop2Drawable, canvas, 130, 35, 29, 42);
                    drawBanner(canvas, 0, "小熊提出的建议 · 示意");
                    drawBanner(canvas, 100, "增加几本科普书，先减少等候");
                }
                break;
            case 3:
                if (variant == 0) {
                    drawBanner(canvas, 0, "周六书屋 · 9:00—12:00");
                    // An hour of 10f puts the short hand at ten o'clock and the long hand straight
                    // up.
                    drawClock(canvas, 48, 60, 10f, 26);
                    drawLabel(canvas, "修书活动", 89, 30, 175, 51, 0xffe9d9b5, 10);
                    drawLabel(canvas, "10:00开始", 89, 56, 175, 78, 0xffd2e7c2, 12);
                    drawBanner(canvas, 100, "参加活动需带1张预约卡");
                } else {
                    drawDrawableAt(prop0Drawable, canvas, 0, 24, 54, 66);
                    drawClock(canvas, 93, 52, 9.5f, 23);
                    drawText(canvas, "9:30出门", 91, 88, 11);
                    drawLabel(canvas, "20分钟", 127, 35, 176, 63, 0xffd2e7c2, 9);
                    drawBanner(canvas, 100, "走到书屋要20分钟 · 已领卡");
                    drawBanner(canvas, 0, "小兔的安排");
                }
                break;
            case 4:
                drawCaption(canvas, variant == 0 ? 1 : 2,
                        variant == 0 ? "小兔的视角：入口被围住" : "小熊的视角：桥底支撑松动",
                        variant == 0 ? "觉得路被挡住，还没看见桥底" : "先围住入口，现在正在加固");
                break;
            case 5:
                if (variant == 0) {
                    drawBanner(canvas, 0, "10位小朋友试用新书签");
                    drawDrawableAt(scene4Drawable, canvas, 4, 23, 82, 55);
                    drawDrawableAt(scene5Drawable, canvas, 94, 23, 82, 55);
                    for (int i = 0; i < 10; i++) {
                        paint.setColor(i < 8 ? 0xff519a72 : 0xffd99555);
                        // Ten dots 16 apart, from x 18 to x 162; the first eight use one colour
                        // and the last two another.
                        canvas.drawCircle(18 + i * 16, 86, 5, paint);
                    }
                    drawBanner(canvas, 100, "8位说夹页方便 · 2位说易滑落");
                } else {
                    drawDrawableAt(scene4Drawable, canvas, 10, 29, 78, 52);
                    drawText(canvas, "1天下午", 134, 46, 13);
                    drawText(canvas, "10位试用者", 134, 73, 10);
                    drawBanner(canvas, 0, "记录范围");
                    drawBanner(canvas, 100, "长期使用效果：还不知道");
                }
                break;
            case 6:
                if (variant == 0) {
                    drawClock(canvas, 49, 60, 10f, 27);
                    drawDrawableAt(scene4Drawable, canvas, 101, 34, 70, 47);
                    drawBanner(canvas, 0, "活动邀请 · 周六上午");
                    drawBanner(canvas, 100, "10点做书签 · 提前5分钟到");
                } else {
                    drawDrawableAt(scene4Drawable, canvas, 7, 30, 66, 51);
                    drawLabel(canvas, "?", 103, 27, 156, 83, 0xffeadbbd, 35);
                    drawBanner(canvas, 0, "我想参加，邀请缺一项");
                    drawBanner(canvas, 100, "集合地点：没有写");
                }
                break;
            case 7:
                drawCaption(canvas, 17,
                        variant == 0 ? "小兔把盒子交给小熊" : "读者的问题：谁打开盖子？",
                        variant == 0 ? "它打开了盖子。它是谁？" : "作者想表达：小熊打开盖子");
                break;
            case 8:
                if (variant == 0) {
                    drawBanner(canvas, 0, "今天的花园浇水记录");
                    // Six items in rows of three give two rows; passing true adds the status dot
                    // to each item.
                    drawBookRow(canvas, 6, 4, 25, 0xff73aa86, true);
                    drawBookRow(canvas, 4, 97, 25, 0xffd6c9aa, false);
                    drawText(canvas, "东边6盆已浇", 45, 103, 10);
                    drawText(canvas, "西边4盆没浇", 135, 103, 10);
                } else {
                    drawCharacterCard(canvas, prop1Drawable, "小熊的个人想法",
                            "东边的花", "看起来更漂亮");
                }
                break;
            case 9:
                drawCaption(canvas, 3,
                        variant == 0 ? "雨中小鹿没伞，小熊大伞可撑两人"
                                : "小鹿指着小熊的大伞说",
                        variant == 0 ? "两人准备走同一条路" : "你的伞下面还挺宽敞");
                break;
            case 10:
                if (variant == 0) {
                    drawCaption(canvas, 4, "连续3天 · 午休后",
                            "每次推书车都碰到通道空箱子");
                } else {
                    drawCaption(canvas, 5, "小兔的建议 · 方案示意",
                            "空箱移到储物角，让推车更方便");
                }
                break;
            case 11:
                if (variant == 0) {
                    drawScene(canvas, 6, 0, 20, 88, 78);
                    drawBookmark(canvas, 137, 47, true);
                    drawText(canvas, "允许拍照", 133, 82, 10);
                    drawBanner(canvas, 0, "展览规则：拍照不能开闪光");
                    drawBanner(canvas, 100, "先领取任务卡，才能参加找画");
                } else {
                    drawScene(canvas, 6, 0, 22, 83, 75);
                    drawLabel(canvas, "免费", 99, 26, 168, 53, 0xffd3e7c3, 12);
                    drawText(canvas, "入口领任务卡", 133, 74, 10);
                    drawBanner(canvas, 0, "参观须知");
                    drawBanner(canvas, 100, "小熊的相机可以关闭闪光灯");
                }
                break;
            case 12:
                drawCaption(canvas, variant == 0 ? 7 : 8,
                        variant == 0 ? "小鹿只盯前方，觉得等了很久"
                                : "场边小熊看见：小兔鞋带松开",
                        variant == 0 ? "觉得小兔交棒晚了" : "小兔停下系好，再跑去交棒");
                break;
            case 13:
                drawCaption(canvas, variant == 0 ? 15 : 19,
                        variant == 0 ? "故事书区换了醒目的标牌"
                                : "同一周也有班级阅读活动",
                        variant == 0 ? "本周比上周多借10本"
                                : "标牌与活动的影响没有分开");
                break;
            case 14:
                if (variant == 0) {
                    drawScene(canvas, 18, 0, 23, 87, 72);
                    drawTapeStrips(canvas, 109, 33);
                    drawLabel(canvas, "胶带", 102, 63, 166, 88, 0xffd2e6c5, 10);
                    drawBanner(canvas, 0, "做纸桥：长纸条 + 胶带");
                    drawBanner(canvas, 100, "老师会提供胶带");
                } else {
                    for (int i = 0; i < 4; i++) {
                        drawFigure(canvas, 30 + i * 38, 41, 0xff6c9c79);
                    }
                    drawTapeStrips(canvas, 33, 68);
                    drawLabel(canvas, "? 条", 102, 70, 169, 94, 0xffeadbbd, 15);
                    drawBanner(canvas, 0, "给4人小组准备足够的纸条");
                    drawBanner(canvas, 100, "说明没有写每组需要几条");
                }
                break;
            case 15:
                if (variant == 0) {
                    drawCaption(canvas, 18, "原句：放纸到桌上，把它翻过去",
                            "再在另一面画星。它指谁？");
                } else {
                    drawScene(canvas, 18, 0, 22, 71, 72);
                    drawPaperFlip(canvas);
                    drawBanner(canvas, 0, "读者不确定：纸还是桌子？");
                    drawBanner(canvas, 100, "作者的步骤：翻纸，背面画星");
                }
                break;
            case 16:
                if (variant == 0) {
                    drawBanner(canvas, 0, "接力赛 · 4支队伍参加");
                    for (int i = 0; i < 4; i++) {
                        // Only the shirt at i == 1 gets the blue fill; the others share the
                        // neutral colour.
                        drawShirt(canvas, 22 + i * 45, 47, i == 1 ? 0xff518db9 : 0xffd6c9aa);
                    }
                    drawLabel(canvas, "2", 70, 76, 110, 102, 0xffb8d7eb, 20);
                    drawText(canvas, "蓝队到达次序", 139, 91, 8);
                    drawText(canvas, "仅记录蓝队名次", 90, 116, 8);
                } else {
                    drawShirt(canvas, 48, 65, 0xff518db9);
                    drawText(canvas, "小鹿认为", 130, 44, 12);
                    drawText(canvas, "蓝队的队服", 130, 66, 10);
                    drawText(canvas, "最好看", 130, 88, 13);
                    drawBanner(canvas, 0, "个人评价 · 不是名次记录");
                }
                break;
            case 17:
                drawCaption(canvas, 9,
                        variant == 0 ? "大家安静读书，小猴音乐声很大" : "小兔对小猴说",
                        variant == 0 ? "小兔看书时总抬起头" : "我快听不见自己念书的句子了");
                break;
            case 18:
                drawCaption(canvas, variant == 0 ? 10 : 11,
                        variant == 0 ? "这周每次浇水后桌面都有溢水"
                                : "小鹿提出的建议",
                        variant == 0 ? "花盆下面现在没有接水盘"
                                : "在盆底加一个合适的接水盘");
                break;
            case 19:
                if (variant == 0) {
                    drawScene(canvas, 12, 0, 26, 90, 68);
                    drawText(canvas, "平时：东花园", 135, 43, 9);
                    drawText(canvas, "遇雨：树屋", 135, 72, 10);
                    drawBanner(canvas, 0, "认叶子活动公告");
                    drawBanner(canvas, 100, "材料现场提供，不用自己采集");
                } else {
                    drawCaption(canvas, 12, "今天实际下雨", "树屋已准备好叶片图片");
                }
                break;
            case 20:
                drawCaption(canvas, variant == 0 ? 13 : 14,
                        variant == 0 ? "刚来的小猴：空椅上放着一本书"
                                : "小兔知道：同伴刚去服务台还书",
                        variant == 0 ? "它不清楚放书的原因" : "同伴留下书，请小兔暂时看座");
                break;
            case 21:
                if (variant == 0) {
                    drawBanner(canvas, 0, "两周观察 · 共6盆幼苗");
                    for (int i = 0; i < 6; i++) {
                        // (i % 3) steps 28 within a group, and (i / 3) shifts the second group
                        // right by 88. The first three sit at x 4, 32 and 60, the next three at x
                        // 92, 120 and 148.
                        drawDrawableAt(scene6Drawable, canvas, 4 + (i % 3) * 28 + (i / 3) * 88,
                                28, 26, 41);
                    }
                    drawText(canvas, "窗边3盆", 46, 85, 10);
                    drawText(canvas, "暗处3盆", 134, 85, 10);
                    drawBanner(canvas, 100, "这次窗边平均较高，非单株图");
                } else {
                    drawDrawableAt(scene6Drawable, canvas, 7, 24, 67, 67);
                    drawText(canvas, "品种未统一", 131, 37, 11);
                    drawText(canvas, "水量未统一", 131, 62, 11);
                    drawText(canvas, "没有再次试验", 131, 87, 10);
                    drawBanner(canvas, 0, "没有控制的条件");
                }
                break;
            case 22:
                drawCaption(canvas, 16,
                        variant == 0 ? "活动公告：周日下午草地看昆虫"
                                : "大家准备问组织者",
                        variant == 0 ? "时间、地点、所需物品都已列出"
                                : "遇雨改哪里或延期？公告未写");
                break;
            case 23:
                if (variant == 0) {
                    drawLabel(canvas, "明天", 15, 30, 84, 76, 0xffd3e7c5, 18);
                    drawLabel(canvas, "?", 100, 30, 166, 76, 0xffeadbbd, 29);
                    drawBanner(canvas, 0, "原通知只写：请明天带来");
                    drawBanner(canvas, 100, "读者还不知道要带什么");
                } else {
                    drawDrawableAt(prop2Drawable, canvas, 10, 25, 66, 67);
                    drawText(canvas, "给小组成员", 129, 38, 10);
                    drawText(canvas, "明天 · 一本", 129, 63, 12);
                    drawText(canvas, "自己喜欢的书", 129, 87, 10);
                    drawBanner(canvas, 0, "作者希望补充的内容");
                }
                break;
            // An unknown topic leaves just the background.
            default: break;
        }
        canvas.restore();
    }

    /**
     * Fills only the design rectangle, in design units, so any letterbox margins outside it are
     * left untouched.
     */
    public void drawBackground(Canvas canvas) {
        paint.setColor(0xfffff4d7);
        canvas.drawRect(0, 0, 180, 120, paint);
    }

    /**
     * The bounds are in design units and the canvas transform scales them. Because the drawable's
     * bounds are reset on every call, one drawable can be drawn at several places in a single
     * pass.
     */
    public void drawDrawableAt(Drawable drawable, Canvas canvas, int left, int top,
                               int width, int height) {
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(canvas);
    }

    /**
     * The scene fills the band from y 19 to y 102 and is drawn before the banners. This order lets
     * the banners at y 0–20 and y 100–120 cover the scene's top and bottom edges.
     */
    public void drawCaption(Canvas canvas, int scene, String title, String comparison) {
        drawScene(canvas, scene, 0, 19, 180, 83);
        drawBanner(canvas, 0, title);
        drawBanner(canvas, 100, comparison);
    }

    /**
     * The avatar sits on the left, and a panel on the right holds two lines centred at x 126,
     * roughly the panel's middle ((76 + 177) / 2 = 126.5). The bottom banner's text is fixed for
     * every card.
     */
    public void drawCharacterCard(Canvas canvas, Drawable avatar, String title,
                                  String first, String second) {
        drawDrawableAt(avatar, canvas, 6, 23, 65, 73);
        fillPanel(canvas, 76, 30, 177, 88);
        drawText(canvas, first, 126, 53, 10);
        drawText(canvas, second, 126, 77, 11);
        drawBanner(canvas, 0, title);
        drawBanner(canvas, 100, "这是角色评价，不是全部人的想法");
    }

    /**
     * Each scene drawable is created on first use and then reused for the life of this instance,
     * looked up by the "v324:scene:" name plus the scene number.
     */
    public void drawScene(Canvas canvas, int sceneKind, int x, int y,
                          int width, int height) {
        if (sceneCache[sceneKind] == null) {
            sceneCache[sceneKind] = new ResourceDrawable(context, "v324:scene:" + sceneKind);
        }
        drawDrawableAt(sceneCache[sceneKind], canvas, x, y, width, height);
    }

    /**
     * Uses the same colour as the background, so a panel reads as a blank area laid over scenes
     * and sprites.
     */
    public void fillPanel(Canvas canvas, float left, float top, float right, float bottom) {
        paint.setColor(0xfffff4d7);
        canvas.drawRoundRect(left, top, right, bottom, 4, 4, paint);
    }

    /**
     * A full-width strip 20 units high, with 9-point text centred at x 90 on a baseline 14 below
     * the strip's top.
     */
    public void drawBanner(Canvas canvas, int y, String text) {
        fillPanel(canvas, 0, y, 180, y + 20);
        drawText(canvas, text, 90, y + 14, 9);
    }

    public void drawText(Canvas canvas, String text, float cx, float cy, float size) {
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        // Centred text reaches out half its width on each side, so its limit is twice the distance
        // to the nearer edge, minus 4 for margin. For cx = 134 the nearer edge is 46 away, giving
        // 88. Text measuring 110 at size 10 is then redrawn at 10 × 88 / 110 = 8.
        float maxWidth = 2f * Math.min(cx, 180f - cx) - 4f;
        float measured = paint.measureText(text);
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        // Colour is set after measuring because measureText does not depend on colour.
        paint.setColor(0xff38543d);
        canvas.drawText(text, cx, cy, paint);
    }

    public void drawLabel(Canvas canvas, String text, int left, int top, int right, int bottom,
                          int color, int size) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 3, 3, paint);
        // Centres the text in the box; the baseline is dropped by 0.36 × size so the glyphs look
        // vertically centred. For a box from y 30 to 76 with size 18, the centre is 53 and the
        // baseline 59.48.
        drawText(canvas, text, (left + right) / 2f, (top + bottom) / 2f + size * 0.36f, size);
    }

    /**
     * A head of radius 4 at (x, y) over a 10-wide body from y + 6 to y + 22.
     */
    public void drawFigure(Canvas canvas, int x, int y, int color) {
        paint.setColor(color);
        canvas.drawCircle(x, y, 4, paint);
        canvas.drawRoundRect(x - 5, y + 6, x + 5, y + 22, 3, 3, paint);
    }

    /**
     * Three bars, each 48 by 4, spaced 7 apart vertically.
     */
    public void drawTapeStrips(Canvas canvas, int x, int y) {
        paint.setColor(0xffe2c898);
        for (int i = 0; i < 3; i++) {
            canvas.drawRoundRect(x, y + i * 7, x + 48, y + i * 7 + 4, 1, 1, paint);
        }
    }

    public void drawClock(Canvas canvas, int cx, int cy, float hour, int radius) {
        paint.setColor(0xfff0ddb0);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xff775536);
        paint.setStrokeWidth(0.7f);
        // Twelve ticks, 30 degrees apart, each running from radius − 5 to radius − 2.
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6.0;
            canvas.drawLine(cx + (float) Math.cos(angle) * (radius - 2),
                    cy + (float) Math.sin(angle) * (radius - 2),
                    cx + (float) Math.cos(angle) * (radius - 5),
                    cy + (float) Math.sin(angle) * (radius - 5), paint);
        }
        // Angle 0 points along +x, and y grows downward, so angles run clockwise; subtracting 0.5π
        // puts zero at twelve o'clock. For hour 10, (10 / 6 − 0.5)π = 7π/6, which points up and to
        // the left, i.e. ten o'clock.
        double shortAngle = (hour / 6f - 0.5) * Math.PI;
        // Only the fractional hour moves the long hand, one full turn per hour. For 9.5 the
        // fraction 0.5 gives (1 − 0.5)π = π/2, pointing straight down for half past.
        double longAngle = (hour % 1f * 2f - 0.5) * Math.PI;
        paint.setStrokeWidth(1.6f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(shortAngle) * radius * 0.53f,
                cy + (float) Math.sin(shortAngle) * radius * 0.53f, paint);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(longAngle) * radius * 0.77f,
                cy + (float) Math.sin(longAngle) * radius * 0.77f, paint);
    }

    /**
     * Ten vertices 36 degrees apart, starting at the top, alternating between the full radius and
     * 0.45 × radius to make a five-pointed star.
     */
    public void drawStar(Canvas canvas, float cx, float cy, float radius) {
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            double angle = (i * 0.2 - 0.5) * Math.PI;
            float current = i % 2 == 0 ? radius : radius * 0.45f;
            float x = cx + (float) Math.cos(angle) * current;
            float y = cy + (float) Math.sin(angle) * current;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        paint.setColor(0xffe4b84b);
        canvas.drawPath(path, paint);
    }

    /**
     * Two white sheets with an arrow between them; the star is drawn only on the right-hand sheet.
     */
    public void drawPaperFlip(Canvas canvas) {
        paint.setColor(0xffffffff);
        canvas.drawRect(81, 37, 114, 73, paint);
        canvas.drawRect(135, 37, 168, 73, paint);
        drawText(canvas, "→", 124, 61, 15);
        drawStar(canvas, 151, 55, 10);
        drawText(canvas, "纸正面", 97, 89, 8);
        drawText(canvas, "纸背面", 151, 89, 8);
    }

    /**
     * Traces the outline from the left neck corner out along the left sleeve, down to the hem,
     * back up the right side and sleeve. The path is closed with a curve that dips to cy − 8 to
     * form the neckline; the body is 16 wide and runs 33 units from cy − 17 to cy + 16.
     */
    public void drawShirt(Canvas canvas, int cx, int cy, int color) {
        paint.setColor(color);
        Path path = new Path();
        path.moveTo(cx - 8, cy - 17); path.lineTo(cx - 18, cy - 10);
        path.lineTo(cx - 13, cy - 1); path.lineTo(cx - 8, cy - 4);
        path.lineTo(cx - 8, cy + 16); path.lineTo(cx + 8, cy + 16);
        path.lineTo(cx + 8, cy - 4); path.lineTo(cx + 13, cy - 1);
        path.lineTo(cx + 18, cy - 10); path.lineTo(cx + 8, cy - 17);
        path.quadTo(cx, cy - 8, cx - 8, cy - 17);
        canvas.drawPath(path, paint);
    }

    /**
     * A closed six-point zigzag polygon around (x, y). When star is true, a 2-unit red line is
     * drawn from (x − 17, y − 17) to (x + 17, y + 17) across it.
     */
    public void drawBookmark(Canvas canvas, int x, int y, boolean star) {
        Path path = new Path();
        path.moveTo(x + 3, y - 16); path.lineTo(x - 10, y + 1);
        path.lineTo(x, y + 1); path.lineTo(x - 3, y + 17);
        path.lineTo(x + 11, y - 3); path.lineTo(x + 1, y - 3); path.close();
        paint.setColor(0xffe3b342);
        canvas.drawPath(path, paint);
        if (star) {
            paint.setColor(0xffb44e3e);
            paint.setStrokeWidth(2f);
            canvas.drawLine(x - 17, y - 17, x + 17, y + 17, paint);
        }
    }

    /**
     * Rows of three: cells are 26 apart horizontally and 29 apart vertically. Each cell gets the
     * prop6 sprite with a coloured bar under it, plus a small dot when status is true. This relies
     * on prop6Drawable, which the constructor builds only for topic 8 with variant 0.
     */
    public void drawBookRow(Canvas canvas, int count, int left, int top, int color, boolean status) {
        for (int i = 0; i < count; i++) {
            int x = left + (i % 3) * 26, y = top + (i / 3) * 29;
            drawDrawableAt(prop6Drawable, canvas, x, y, 22, 24);
            paint.setColor(color);
            canvas.drawRect(x + 7, y + 23, x + 16, y + 27, paint);
            if (status) {
                paint.setColor(0xff619fbf);
                canvas.drawCircle(x + 19, y + 22, 2.4f, paint);
            }
        }
    }

    /**
     * Alpha and colour filters are ignored. The drawable reports itself as translucent because it
     * paints only the design rectangle and may leave margins uncovered.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
