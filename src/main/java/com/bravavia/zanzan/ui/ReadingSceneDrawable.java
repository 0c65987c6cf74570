/*
 * Draws one of 24 illustrated reading scenes on a fixed 180 by 120 design canvas, which draw()
 * scales uniformly and centers inside the drawable's bounds. An integer read from a JSON object
 * picks the scene, and the variant number picks one of two layouts inside it. Each scene is built
 * from shared helpers: full-width caption bands, centered text that shrinks to fit, arrows, tags,
 * cards and image drawables cached by asset name. All helpers share one Paint, so each sets its
 * own color, while style and stroke width carry over from earlier calls. Later shapes paint over
 * earlier ones, so call order decides what stays visible.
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

// 共 24 类场景插画，按 180x120 的画布绘制后缩放到边界内。
public final class ReadingSceneDrawable extends Drawable {
    /**
     * Handed to every ResourceDrawable that drawAsset creates.
     */
    public final Context context;
    /**
     * Shared, mutable state for every helper. Any code that switches the style to STROKE must
     * switch it back to FILL. The circles and rounded rectangles in drawPin, drawTag and drawRuler
     * never set a style and rely on it being FILL.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Lives as long as this drawable. Each asset name gets one instance, which is reused at every
     * position where that name is drawn.
     */
    public final HashMap<String, Drawable> drawableCache = new HashMap<>();
    /**
     * Values 0 to 23 select a scene in draw(). Any other value leaves only the background.
     */
    public final int sceneType;
    public final int variant;

    public ReadingSceneDrawable(Context context, JSONObject visual, int variant) {
        this.context = context;
        // org.json's optInt returns 0 when the key is missing or not numeric, so such input falls
        // back to scene 0.
        this.sceneType = visual.optInt("visualTopic325");
        // Most scene methods test variant == 0 and treat every other value as the second layout.
        // drawSquare tests variant == 1 instead, so a value such as 2 gets its first layout there.
        this.variant = variant;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform scale keeps the 3:2 design aspect. For bounds 360 by 120, the scale is min(2, 1)
        // = 1, so the picture stays 180 wide and leaves side margins.
        float scale = Math.min(bounds.width() / 180f, bounds.height() / 120f);
        // Saved so that the translate and scale below, and everything the scene draws, are undone
        // by the restore at the end.
        canvas.save();
        // Shifts the scaled 180x120 picture so its own center lands on the bounds' center. With
        // the 360x120 example at left 0, the offset is 180 - 90 = 90 horizontally and 60 - 60 = 0
        // vertically.
        canvas.translate(bounds.exactCenterX() - 90f * scale, bounds.exactCenterY() - 60f * scale);
        canvas.scale(scale, scale);
        // Same cream color as the caption bands, so captions blend into the backdrop.
        fillRect(canvas, 0, 0, 180, 120, 0xFFFFF4D7);

        switch (sceneType) {
            case 0: drawMultiView(canvas); break;
            case 1: drawPointGuide(canvas); break;
            case 2: drawStopwatchTagTest(canvas); break;
            case 3: drawReturnSystem(canvas); break;
            case 4: drawWetPage(canvas); break;
            case 5: drawQuestionnaire(canvas); break;
            case 6: drawPlantation(canvas); break;
            case 7: drawOttersPoint(canvas); break;
            case 8: drawTriShoots(canvas); break;
            case 9: drawInLine(canvas); break;
            case 10: drawAfternoonShade(canvas); break;
            case 11: drawBridgeEntrance(canvas); break;
            case 12: drawParallelDrawing(canvas); break;
            case 13: drawTwoRoutes(canvas); break;
            case 14: drawBorrowBoard(canvas); break;
            case 15: drawSquare(canvas); break;
            case 16: drawPicnic(canvas); break;
            case 17: drawFurnitureMove(canvas); break;
            case 18: drawPointerHeaders(canvas); break;
            case 19: drawClubChoice(canvas); break;
            case 20: drawTwoOrchestra(canvas); break;
            case 21: drawPaperBridges(canvas); break;
            case 22: drawPaintingContest(canvas); break;
            case 23: drawFunBridge(canvas); break;
            // An unknown scene type draws nothing beyond the background.
            default: break;
        }
        canvas.restore();
    }

    /**
     * Forces FILL on the shared paint, which also resets any STROKE left by earlier code.
     */
    public void fillRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void drawMultiView(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "展览记录 · 一共8幅画");
            for (int i = 0; i < 8; i++) {
                // Four columns at a 44-unit pitch and two rows at 36. For example, i = 5 falls in
                // column 1 and row 1, at x = 51 and y = 61.
                int x = 7 + i % 4 * 44;
                int y = 25 + i / 4 * 36;
                fillRect(canvas, x, y, x + 34, y + 29, 0xFFA5804C);
                // The first three frames get the dark fill and the dot decoration. The other five
                // get a light fill and a text label.
                fillRect(canvas, x + 3, y + 3, x + 31, y + 26, i < 3 ? 0xFF294B80 : 0xFFE3D5B5);
                if (i < 3) {
                    paint.setColor(0xFFF2D888);
                    canvas.drawCircle(x + 23, y + 10, 4, paint);
                    for (int d = 0; d < 3; d++) {
                        // The three dots alternate in height, at y + 18, y + 10 and y + 18.
                        canvas.drawCircle(x + 8 + d * 6, y + 18 - d % 2 * 8, 1, paint);
                    }
                } else {
                    drawText(canvas, "其他", x + 17, y + 18, 7);
                }
            }
            drawCaption(canvas, 100, "3幅夜空 · 其他5幅");
        } else {
            drawPanel(canvas, 19, "小松鼠的个人想法", "它觉得夜空画让人最放松");
        }
    }

    private void drawPointGuide(Canvas canvas) {
        drawPanel(canvas, 0,
                variant == 0 ? "小熊够不到，小鹿在盘子旁" : "小熊看着点心盘，对小鹿说",
                variant == 0 ? "点心盘在桌子的另一端" : "那盘点心离我真远呀");
    }

    private void drawStopwatchTagTest(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "找书计时 · 三次测试 · 秒");
            int[] values = {20, 18, 22};
            for (int i = 0; i < 3; i++) {
                int y = 18 + i * 23;
                drawText(canvas, "第" + (i + 1) + "次", 20, y + 21, 8);
                // Each value draws as a bar 2 units wide per unit of value, so 20 becomes a bar
                // from 43 to 83.
                fillRect(canvas, 43, y + 9, 43 + values[i] * 2, y + 17, 0xFF559774);
                drawText(canvas, "" + values[i], 108, y + 16, 7);
                paint.setColor(0xFFBA9B65);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                // The outline box is 80 units wide, which matches a value of 40 on the same
                // 2-per-unit scale.
                canvas.drawRect(43, y + 20, 123, y + 27, paint);
                // Restores FILL so later circles and rounded shapes are not drawn as outlines.
                paint.setStyle(Paint.Style.FILL);
                drawArrow(canvas, 125, y + 23, 134, y + 23);
                // Centered at 154, the text may be at most min(154, 26) * 2 - 4 = 48 units wide
                // before drawText shrinks it.
                drawText(canvas, ">40", 154, y + 28, 8);
            }
            drawCaption(canvas, 100, "绿：有标签 · 框：没贴标签");
        } else {
            drawAsset(canvas, "v320:prop:1", 8, 26, 60, 67);
            drawText(canvas, "保留标签", 123, 43, 13);
            drawText(canvas, "到其他书架", 123, 66, 11);
            drawText(canvas, "继续试用", 123, 88, 12);
            drawCaption(canvas, 0, "小熊的建议，不是普遍结论");
        }
    }

    private void drawReturnSystem(Canvas canvas) {
        if (variant == 0) {
            drawBag(canvas, 46, 50);
            drawText(canvas, "最多借2天", 127, 44, 13);
            drawText(canvas, "还到服务台", 127, 72, 12);
            drawCaption(canvas, 0, "望远镜借用规则");
            drawCaption(canvas, 100, "归还地点不是展柜");
        } else {
            drawCaption(canvas, 0, "小鹿的借用单");
            drawLabeledCard(canvas, 11, 34, "周一", "借出");
            drawLabeledCard(canvas, 68, 34, "周二", "");
            drawLabeledCard(canvas, 125, 34, "周三", "下午前还");
            drawArrow(canvas, 52, 58, 68, 58);
            drawArrow(canvas, 109, 58, 125, 58);
            drawCaption(canvas, 100, "最迟周三下午 · 服务台");
        }
    }

    private void drawWetPage(Canvas canvas) {
        drawPanel(canvas, variant == 0 ? 2 : 1,
                variant == 0 ? "小鹿摸到湿封面，还不知原因" : "小熊回来时遇到突然下雨",
                variant == 0 ? "小鹿着急，尚未了解经过" : "立刻护进衣服，封面已经湿了");
    }

    private void drawQuestionnaire(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "问卷 · 40位参加者");
            for (int i = 0; i < 40; i++) {
                // Ten columns by four rows at a 16-unit pitch. i = 28 lands in row 2, column 8, at
                // (139, 59), and is the first brown square.
                int x = 11 + i % 10 * 16;
                int y = 27 + i / 10 * 16;
                fillRect(canvas, x, y, x + 12, y + 12, i < 28 ? 0xFF5A9975 : 0xFFCB9E65);
            }
            drawCaption(canvas, 100, "绿色28位绘画 · 棕色12位拼图");
        } else {
            drawScene(canvas, 12, 4, 25, 82, 57);
            drawScene(canvas, 13, 94, 25, 82, 57);
            drawCaption(canvas, 0, "只问了周日到场的40人");
            drawCaption(canvas, 100, "未到场的人：没有调查");
        }
    }

    private void drawPlantation(Canvas canvas) {
        if (variant == 0) {
            drawAsset(canvas, "v323:scene:6", 13, 26, 63, 47);
            drawAsset(canvas, "v323:scene:6", 104, 26, 63, 47);
            drawText(canvas, "每天水量不同", 90, 93, 12);
            drawCaption(canvas, 0, "两盆同种植物 · 土和光照相同");
            drawCaption(canvas, 100, "记录写了最终高度");
        } else {
            drawLabeledCard(canvas, 21, 31, "开始", "? 日期");
            drawLabeledCard(canvas, 118, 31, "结束", "? 日期");
            drawArrow(canvas, 63, 57, 117, 57);
            drawText(canvas, "观察了多久？", 90, 97, 13);
            drawCaption(canvas, 0, "缺少观察起止时间");
        }
    }

    private void drawOttersPoint(Canvas canvas) {
        drawPanel(canvas, 3,
                variant == 0 ? "原句：小鹿跑到那里，找到它" : "上一句：风把帽子吹到树下",
                variant == 0 ? "那里在哪？它指什么？" : "把树下和帽子说清楚");
    }

    private void drawTriShoots(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "三颗种子的发芽记录");
            String[] names = {"周一", "周二", "周四"};
            for (int i = 0; i < 3; i++) {
                // Three equal 60-unit columns, each holding a 50-wide image and its label centered
                // at x + 30.
                int x = i * 60;
                drawAsset(canvas, "v323:scene:6", x + 5, 27, 50, 43);
                drawText(canvas, names[i], x + 30, 90, 12);
            }
            drawCaption(canvas, 100, "没有记录种子的颜色");
        } else {
            drawAsset(canvas, "v320:prop:1", 9, 23, 64, 72);
            drawText(canvas, "我觉得", 127, 43, 12);
            drawText(canvas, "第一颗芽", 127, 66, 12);
            drawText(canvas, "最可爱", 127, 88, 13);
            drawCaption(canvas, 0, "小熊的个人想法");
        }
    }

    private void drawInLine(Canvas canvas) {
        drawPanel(canvas, 4,
                variant == 0 ? "小猴刚到就站最前，小鹿在队尾" : "小鹿对小猴说",
                variant == 0 ? "大家原本按顺序排队取票" : "我们都是从这边排起的");
    }

    private void drawAfternoonShade(Canvas canvas) {
        drawPanel(canvas, 5,
                variant == 0 ? "下午直射光 · 3位读者移开书" : "小兔提出的建议",
                variant == 0 ? "把书移到阴影；其他时间没记录" : "下午试用窗帘，再观察效果");
    }

    private void drawBridgeEntrance(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "木桥两边的入口规则");
            fillRect(canvas, 72, 27, 108, 45, 0xFFB58C55);
            // Four dark 2-unit planks at a 9-unit pitch, from x = 74 to 103, drawn over the bridge
            // rectangle.
            for (int i = 0; i < 4; i++) fillRect(canvas, 74 + i * 9, 27, 76 + i * 9, 45, 0xFF806342);
            drawText(canvas, "木桥", 90, 40, 8);
            drawArrow(canvas, 70, 51, 43, 65);
            drawArrow(canvas, 110, 51, 139, 65);
            // The two tags are equal 78-unit boxes, one on each half of the canvas below the
            // diverging arrows.
            drawTag(canvas, "左 · 短道", 4, 67, 82, 87, 0xFFD3E5C2, 10);
            drawTag(canvas, "右 · 长道", 98, 67, 176, 87, 0xFFD3E5C2, 10);
            drawText(canvas, "只允许步行", 43, 106, 10);
            drawText(canvas, "允许骑车", 137, 106, 10);
        } else {
            drawPanel(canvas, 7, "小熊今天带着自行车", "它想骑车完成路线");
        }
    }

    private void drawParallelDrawing(Canvas canvas) {
        drawPanel(canvas, 6,
                variant == 0 ? "小兔看画：最注意颜色" : "小熊创作：最在意桥的结构",
                variant == 0 ? "觉得画面明亮又热闹" : "终于画清支撑，想讲怎么画的");
    }

    private void drawTwoRoutes(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "同一天 · 小鹿走两条路");
            drawScene(canvas, 8, 4, 23, 81, 53);
            drawScene(canvas, 9, 95, 23, 81, 53);
            // The tag's size of 13 also sets the text baseline offset inside drawTag.
            drawTag(canvas, "6分钟", 8, 76, 82, 99, 0xFFD3E5C2, 13);
            drawTag(canvas, "8分钟", 98, 76, 172, 99, 0xFFE6D4B7, 13);
            drawText(canvas, "林间路", 45, 114, 9);
            drawText(canvas, "河边路", 135, 114, 9);
        } else {
            drawPanel(canvas, 9, "当天河边路施工，需要绕行",
                    "其他日期还没有计时");
        }
    }

    private void drawBorrowBoard(Canvas canvas) {
        drawPanel(canvas, 16,
                variant == 0 ? "活动室棋盘可借，先登记名字" : "想借回家练习，先问清归还",
                variant == 0 ? "说明没写多久需要归还" : "最迟什么时候还？尚未确定");
    }

    private void drawSquare(Canvas canvas) {
        // variant 1 展示按先后顺序改写后的说法
        boolean ordered = variant == 1;
        drawCaption(canvas, 0, ordered ? "按要做的先后，把话说清楚" : "原句先说放书，后说登记");
        drawScene(canvas, ordered ? 17 : 18, 3, 25, 77, 56);
        drawScene(canvas, ordered ? 18 : 17, 100, 25, 77, 56);
        drawArrow(canvas, 82, 54, 98, 54);
        drawText(canvas, ordered ? "先登记打钩" : "先放书", 42, 96, 10);
        drawText(canvas, ordered ? "再放回书架" : "才发现应先登记", 139, 96, 9);
        drawText(canvas, ordered ? "顺着说，容易照着做" : "读者照第一句做，会漏掉登记", 90, 114, 8);
    }

    private void drawPicnic(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "野餐记录 · 带来10个苹果");
            // Ten apples in a five-by-two grid with a 16-unit column pitch and a 29-unit row
            // pitch.
            for (int i = 0; i < 10; i++) drawAsset(canvas, "v183:apple", 5 + i % 5 * 16, 29 + i / 5 * 29, 15, 23);
            drawArrow(canvas, 87, 57, 102, 57);
            // Four larger apples in a two-by-two grid on the right side of the arrow.
            for (int i = 0; i < 4; i++) drawAsset(canvas, "v183:apple", 111 + i % 2 * 28, 29 + i / 2 * 29, 21, 23);
            drawText(canvas, "午饭前10个", 44, 96, 10);
            drawText(canvas, "午饭后4个", 140, 96, 10);
            drawCaption(canvas, 100, "谁吃了几个？没有记录");
        } else {
            drawAsset(canvas, "v320:prop:0", 7, 24, 66, 72);
            drawText(canvas, "我觉得这次", 128, 42, 10);
            drawText(canvas, "苹果比上次", 128, 65, 10);
            drawText(canvas, "更好吃", 128, 88, 13);
            drawCaption(canvas, 0, "小兔的个人想法");
        }
    }

    private void drawFurnitureMove(Canvas canvas) {
        drawPanel(canvas, 10,
                variant == 0 ? "桌子横着卡住，旁边能转动" : "小兔提出的办法",
                variant == 0 ? "小熊和小兔一起搬桌子" : "要是让它侧一侧呢？");
    }

    private void drawPointerHeaders(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "新增箭头 · 6位首次来访者");
            for (int i = 0; i < 6; i++) {
                // Six pins at a 29-unit pitch from x = 18 to 163. Only the last one, i = 5, gets
                // the second color and the question mark.
                int x = 18 + i * 29;
                drawPin(canvas, x, 42, i < 5 ? 0xFF559774 : 0xFFCF9661);
                drawText(canvas, i < 5 ? "✓" : "?", x, 85, 15);
            }
            drawCaption(canvas, 100, "5位找到借书处 · 1位仍走错");
        } else {
            drawAsset(canvas, "v250:cast:2", 7, 25, 61, 65);
            drawText(canvas, "保留箭头", 125, 43, 13);
            drawText(canvas, "检查走错的", 125, 65, 11);
            drawText(canvas, "那一处", 125, 87, 12);
            drawCaption(canvas, 0, "小鹿的建议");
        }
    }

    private void drawClubChoice(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "两个组同时开始，只能选一个");
            drawScene(canvas, 12, 4, 23, 82, 56);
            drawScene(canvas, 13, 94, 23, 82, 56);
            drawText(canvas, "绘画：要彩笔", 45, 97, 9);
            drawText(canvas, "拼图：供材料", 135, 97, 9);
        } else {
            drawPanel(canvas, 13, "小兔没彩笔，也不准备临时借",
                    "它也对拼图感兴趣");
        }
    }

    private void drawTwoOrchestra(Canvas canvas) {
        drawPanel(canvas, variant == 0 ? 14 : 15,
                variant == 0 ? "舞台上的小鹿，在乐队中" : "后台的小猴，隔着一道墙",
                variant == 0 ? "听见大家合奏，觉得旋律完整" : "鼓声清楚，其他声音很轻");
    }

    private void drawPaperBridges(Canvas canvas) {
        if (variant == 0) {
            drawCaption(canvas, 0, "同样的纸 · 相同跨度 · 这次");
            // The same drawing with different piece counts: the folded bridge holds 5 pieces and
            // the flat one holds 2.
            drawRuler(canvas, 12, 5, true);
            drawRuler(canvas, 103, 2, false);
            drawText(canvas, "折叠桥：5枚", 47, 94, 10);
            drawText(canvas, "平纸桥：2枚", 138, 94, 10);
            drawCaption(canvas, 100, "都是相同棋子，记录承住数量");
        } else {
            // A count of zero draws bare bridges with no pieces.
            drawRuler(canvas, 12, 0, true);
            drawRuler(canvas, 103, 0, false);
            drawCaption(canvas, 0, "每种只做了1座桥");
            drawText(canvas, "其他折法、跨度、纸张", 90, 91, 10);
            drawCaption(canvas, 100, "没有比较，也没有重复试验");
        }
    }

    private void drawPaintingContest(Canvas canvas) {
        if (variant == 0) {
            drawScene(canvas, 12, 2, 24, 83, 70);
            drawText(canvas, "周五截止", 131, 40, 13);
            drawText(canvas, "作品画在1张纸上", 131, 64, 9);
            drawText(canvas, "可以用彩笔", 131, 86, 10);
            drawCaption(canvas, 0, "绘画比赛通知");
        } else {
            // Two blank white sheets of different heights, both resting on the baseline y = 86.
            fillRect(canvas, 18, 30, 66, 86, 0xFFFFFFFF);
            fillRect(canvas, 106, 45, 137, 86, 0xFFFFFFFF);
            drawText(canvas, "?", 156, 69, 22);
            drawText(canvas, "大纸", 42, 99, 9);
            drawText(canvas, "小纸", 122, 99, 9);
            drawCaption(canvas, 0, "小兔有两种大小的纸");
            drawCaption(canvas, 100, "通知没有写纸张尺寸要求");
        }
    }

    private void drawFunBridge(Canvas canvas) {
        if (variant == 0) {
            drawAsset(canvas, "v320:prop:2", 12, 25, 62, 66);
            drawText(canvas, "因为很有趣", 128, 42, 11);
            drawText(canvas, "所以我推荐", 128, 67, 11);
            drawCaption(canvas, 0, "原句没有说具体理由");
            drawCaption(canvas, 100, "读者想知道：有趣在哪里？");
        } else {
            drawPanel(canvas, 11, "作者喜欢书中的修桥情节",
                    "角色尝试不同办法，让它觉得有趣");
        }
    }

    /**
     * The scene fills y 20 to 102. The bottom caption, drawn afterwards at 100, covers the scene's
     * last two units.
     */
    public void drawPanel(Canvas canvas, int sceneId, String top, String bottom) {
        drawScene(canvas, sceneId, 0, 20, 180, 82);
        drawCaption(canvas, 0, top);
        drawCaption(canvas, 100, bottom);
    }

    public void drawScene(Canvas canvas, int sceneId, int x, int y, int width, int height) {
        // Asset names are formed by appending the numeric scene id to a fixed prefix, so each id
        // maps to one cache entry.
        drawAsset(canvas, "v325:scene:" + sceneId, x, y, width, height);
    }

    public void drawLabeledCard(Canvas canvas, int x, int y, String label, String detail) {
        // A 41 by 43 card. Both lines of text are centered at x + 20, near its middle.
        fillRect(canvas, x, y, x + 41, y + 43, 0xFFE8D8B9);
        drawText(canvas, label, x + 20, y + 15, 11);
        drawText(canvas, detail, x + 20, y + 33, 8);
    }

    public void drawCaption(Canvas canvas, int y, String text) {
        // The band is repainted in the background color first, so the caption hides anything drawn
        // beneath it. Callers use y = 0 for the top band and y = 100 for the bottom band.
        fillRect(canvas, 0, y, 180, y + 20, 0xFFFFF4D7);
        drawText(canvas, text, 90, y + 14, 9);
    }

    public void drawArrow(Canvas canvas, int fromX, int fromY, int toX, int toY) {
        paint.setColor(0xFF55745B);
        // Stroke width stays on the shared paint after this call. Later code that cares about it
        // must set its own.
        paint.setStrokeWidth(1.4f);
        canvas.drawLine(fromX, fromY, toX, toY, paint);
        // The head is drawn at the tip as two 5-unit strokes angled 0.55 radians to either side of
        // the reversed direction. For the arrow from (52, 58) to (68, 58), the angle is 0 and the
        // strokes end near (63.7, 55.4) and (63.7, 60.6).
        double angle = Math.atan2(toY - fromY, toX - fromX);
        for (double offset : new double[] {-0.55, 0.55}) {
            float x = toX - (float) Math.cos(angle + offset) * 5;
            float y = toY - (float) Math.sin(angle + offset) * 5;
            canvas.drawLine(toX, toY, x, y, paint);
        }
    }

    // 纸桥：两侧支座、桥面（折叠时画成锯齿）和桥上承住的棋子
    public void drawRuler(Canvas canvas, int x, int pieces, boolean folded) {
        // Two 11-unit supports span x to x + 11 and x + 57 to x + 68, with the deck drawn at y =
        // 60 across their tops.
        fillRect(canvas, x, 60, x + 11, 82, 0xFFB69C75);
        fillRect(canvas, x + 57, 60, x + 68, 82, 0xFFB69C75);
        paint.setColor(0xFFBFAD8C);
        paint.setStrokeWidth(2);
        int left = x + 4;
        float right = x + 64;
        canvas.drawLine(left, 60, right, 60, paint);
        if (folded) {
            Path path = new Path();
            path.moveTo(left, 60);
            // Zigzag points every 8 units alternate between y 60 and 65. The last one, i = 7, sits
            // at left + 56 and y = 65 before the path closes back up at right.
            for (int i = 0; i < 8; i++) {
                path.lineTo(left + i * 8, i % 2 == 0 ? 60 : 65);
            }
            path.lineTo(right, 60);
            // Without STROKE, the filled path would render as a solid shape instead of a zigzag
            // line. FILL is restored right after.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(0xFF99693F);
        // Circles in this loop rely on FILL already being set on the paint.
        for (int i = 0; i < pieces; i++) {
            // Pieces sit 10 units apart from x + 13, resting on the deck at radius 4. With 5
            // pieces, the last center is at x + 53, inside the right support.
            canvas.drawCircle(x + 13 + i * 10, 55, 4, paint);
        }
    }

    public void drawAsset(Canvas canvas, String assetName, int x, int y, int width, int height) {
        // The first request for a name creates and stores the drawable. Later requests reuse it.
        Drawable drawable = drawableCache.get(assetName);
        if (drawable == null) {
            drawable = new ResourceDrawable(context, assetName);
            drawableCache.put(assetName, drawable);
        }
        // A cached instance may be drawn at several positions in one pass, as in the apple grids.
        // Its bounds are therefore set right before each draw.
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }

    public void drawPin(Canvas canvas, int x, int y, int color) {
        paint.setColor(color);
        // The head circle and the 12 by 19 rounded body below it share the current paint style,
        // expected to be FILL.
        canvas.drawCircle(x, y, 5, paint);
        canvas.drawRoundRect(x - 6, y + 8, x + 6, y + 27, 3, 3, paint);
    }

    public void drawTag(Canvas canvas, String label, int left, int top, int right, int bottom, int color, int size) {
        paint.setColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 3, 3, paint);
        // The baseline sits at the box's vertical middle plus 0.36 of the text size, which roughly
        // centers the glyphs. For a box from 76 to 99 with size 13, that gives 87.5 + 4.68 =
        // 92.18.
        drawText(canvas, label, (left + right) / 2f, (top + bottom) / 2f + size * .36f, size);
    }

    public void drawBag(Canvas canvas, int x, int y) {
        paint.setColor(0xFFB58C55);
        paint.setStrokeWidth(3);
        // The three legs are drawn before the rotation, so they stay unrotated.
        canvas.drawLine(x, y + 5, x - 17, y + 39, paint);
        canvas.drawLine(x, y + 5, x + 17, y + 39, paint);
        canvas.drawLine(x, y + 5, x, y + 42, paint);
        canvas.save();
        // Rotates the body and its two end caps -20 degrees around (x, y). The save and restore
        // keep that rotation from reaching later drawing.
        canvas.rotate(-20, x, y);
        fillRect(canvas, x - 24, y - 8, x + 26, y + 8, 0xFFDBB769);
        fillRect(canvas, x + 23, y - 10, x + 29, y + 10, 0xFF78644B);
        fillRect(canvas, x - 29, y - 5, x - 24, y + 5, 0xFF78644B);
        canvas.restore();
    }

    public void drawText(Canvas canvas, String text, float cx, float y, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        // Caps the width so centered text keeps at least 2 units from the nearer canvas edge. At
        // cx = 90 the cap is 176, and at cx = 20 it is 36.
        float maxW = Math.min(cx, 180 - cx) * 2 - 4;
        float measured = paint.measureText(text);
        // Scales the size in proportion so the text just fits. For example, text measuring 50 at
        // size 8 with a cap of 36 is redrawn at size 5.76.
        if (measured > maxW) paint.setTextSize(size * maxW / measured);
        paint.setColor(0xFF38543D);
        canvas.drawText(text, cx, y, paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
