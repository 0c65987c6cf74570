/*
 * Draws one of 24 small illustrations onto a fixed 180 by 120 unit card, chosen by a topic number
 * read from a JSON item and by a variant number; draw scales the card uniformly and centers it in
 * the drawable's bounds. draw paints the background, then switches on the topic and calls shared
 * helpers for captions, text, arrows, shapes and cached sprite images. Each topic has one picture
 * for variant 0 and another for any other variant. All helpers share one Paint: each sets the
 * color it needs, and every helper that strokes sets the style back to FILL when it finishes.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.json.JSONObject;

public final class TopicIllustrationDrawable extends Drawable {

  /**
   * Opaque ARGB colors used across the helpers; COLOR_YELLOW is also the card background and the
   * caption strip fill.
   */
  public static final int COLOR_NAVY = 0xff38543d;
  public static final int COLOR_GRAY = 0xff559774;
  public static final int COLOR_RED = 0xffcd6659;
  public static final int COLOR_BLUE = 0xff5789b9;
  public static final int COLOR_YELLOW = 0xfffff4d7;

  /**
   * Kept only so drawSprite can build sprite drawables on demand.
   */
  public final Context context;
  /**
   * Selects the case in draw; a value outside 0 to 23 leaves only the plain background.
   */
  public final int topic;
  /**
   * Zero picks the first picture of a topic, and any other value picks the second; a few topics
   * also check for exactly 1.
   */
  public final int variant;
  /**
   * Shared mutable paint: helpers overwrite its color, style, stroke width and text size, so no
   * caller may rely on a value set before the last helper call.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Sprite cache keyed by the sprite string, filled lazily by drawSprite and never cleared, so
   * each key creates at most one drawable per instance.
   */
  public final HashMap<String, Drawable> sprites = new HashMap<>();

  /**
   * Only the topic is read from item; optInt yields 0 when the key is missing or not numeric, so
   * such items draw topic 0.
   */
  public TopicIllustrationDrawable(Context context, JSONObject item, int side) {
    this.context = context;
    topic = item.optInt("visualTopic326");
    variant = side;
  }

  /**
   * Works in design units: a 180 by 120 card scaled by the smaller of the two bound ratios.
   * Example: bounds 360 by 360 give scale min(2, 3) = 2, so the card is 360 by 240 and is shifted
   * up by 120 from the center, leaving bands above and below that only the bounds show.
   */
  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    float scale = Math.min(bounds.width() / 180f, bounds.height() / 120f);
    // The save here is undone by the restore after the switch, so the translate and scale do not
    // leak to the caller's canvas.
    canvas.save();
    canvas.translate(bounds.exactCenterX() - 90f * scale, bounds.exactCenterY() - 60f * scale);
    canvas.scale(scale, scale);
    // Covers the design area only, not the extra band left when the bounds' aspect ratio differs
    // from 3:2.
    fillRect(canvas,0,0,180,120,COLOR_YELLOW);

    switch (topic) {
      case 0: // 所有偶数，个位都是0
        if (variant == 0) {
          drawClaim(canvas, "所有偶数，个位都是0");
          drawText(canvas, "偶数",44,68,22);
          drawArrow(canvas,76,59,103,59);
          drawText(canvas, "…0",137,70,25);
        } else {
          drawCaption(canvas, 0, "都能被2整除，都是偶数");
          // Each group's dots come in pairs: count/2 pairs laid out in two columns 23 apart and
          // rows 10 apart. For 20 there are 10 pairs in 5 rows, so y runs from 45 to 85 within the
          // 100 caption line.
          int[] counts = new int[] {10, 12, 20};
          for (int group = 0; group < 3; group++) {
            int left = 10 + group * 60;
            drawText(canvas, String.valueOf(counts[group]), left + 20, 35, 18);
            for (int i = 0; i < counts[group] / 2; i++) {
              int x = left + 1 + (i % 2) * 23;
              int y = 45 + (i / 2) * 10;
              fillCircle(canvas, x, y, 3, COLOR_GRAY);
              fillCircle(canvas, x + 8, y, 3, COLOR_GRAY);
            }
          }
          drawCaption(canvas, 100, "一组两个，看看个位数字");
        }
        break;
      case 1: // 盒中一共5个球
        if (variant == 0) {
          drawCaption(canvas, 0, "盒中一共5个球");
          drawBox(canvas, 50, 27, 80, 48, 0xffd6b27d);
          drawText(canvas,"5",90,59,25);
          fillCircle(canvas,38,91,7,COLOR_RED);
          fillCircle(canvas,111,91,7,COLOR_BLUE);
          drawText(canvas,"至少1", 66, 95, 10);
          drawText(canvas,"至少1", 140, 95, 10);
        } else {
          drawCaption(canvas, 0, "两种颜色的具体数量没写");
          fillCircle(canvas,47,44,11,COLOR_RED);
          fillCircle(canvas,133,44,11,COLOR_BLUE);
          drawText(canvas,"? 个",47,86,24);
          drawText(canvas,"? 个",133,86,24);
          drawCaption(canvas, 100, "只有总数，没有各自数量");
        }
        break;
      case 2: // 所有三角形，三边一样长
        if (variant == 0) {
          drawClaim(canvas, "所有三角形，三边一样长");
          // Equal side and otherSide put the apex over the base midpoint: base 52 to 112, apex at
          // (82, 22).
          drawTriangle(canvas, 52, 82, 60, 52, 60);
          drawText(canvas,"?",139,66,27);
        } else {
          drawCaption(canvas, 0, "图形测量记录 · 厘米");
          // otherSide differs from side, so the apex sits over the left corner at (9, 55), giving
          // a right angle there; the small numbers are placed by hand beside each edge.
          drawTriangle(canvas, 9, 79, 32, 24, 40);
          drawText(canvas,"3",5,61,8);
          drawText(canvas,"4",25,91,8);
          drawText(canvas,"5",36,57,8);
          drawText(canvas,"甲",24,110,11);
          drawTriangle(canvas, 65, 79, 38, 33, 38);
          drawText(canvas,"4",66,58,8);
          drawText(canvas,"4",84,91,8);
          drawText(canvas,"4",104,58,8);
          drawText(canvas,"乙",84,110,11);
          drawTriangle(canvas, 123, 79, 47, 41, 47);
          drawText(canvas,"5",123,55,8);
          drawText(canvas,"5",146,91,8);
          drawText(canvas,"5",171,55,8);
          drawText(canvas,"丙",146,110,11);
        }
        break;
      case 3: // 只有熊、鹿、兔三位排队
        if (variant == 0) {
          drawCaption(canvas, 0, "只有熊、鹿、兔三位排队");
          // The same sprite key is reused at several positions; drawSprite resets the bounds on
          // every call, so one cached drawable can be drawn in many places.
          drawSprite(canvas,"v320:prop:1",11,25,31,33);
          drawArrow(canvas,51,41,107,41);
          drawSprite(canvas,"v320:prop:0",123,25,31,33);
          drawSprite(canvas,"v250:cast:2",11,67,31,33);
          drawArrow(canvas,51,83,107,83);
          drawSprite(canvas,"v320:prop:0",123,67,31,33);
          drawText(canvas,"排在前面",80,32,8);
          drawText(canvas,"排在前面",80,75,8);
        } else {
          drawCaption(canvas, 0, "熊和鹿谁在前？没有说明");
          drawSprite(canvas,"v320:prop:1",11,31,50,62);
          drawSprite(canvas,"v250:cast:2",120,31,50,62);
          drawText(canvas,"?",90,73,28);
          drawCaption(canvas, 100, "箭头只表示已知的先后");
        }
        break;
      case 4: // 名字里有“小”的都是动物
        if (variant == 0) {
          drawClaim(canvas, "名字里有“小”的都是动物");
          drawText(canvas,"小…",48,68,23);
          drawArrow(canvas,80,58,106,58);
          drawSprite(canvas,"v320:prop:0",111,26,52,65);
        } else {
          drawCaption(canvas, 0, "三个名字和对应的事物");
          drawSprite(canvas,"v320:prop:0",1,28,52,57);
          drawSprite(canvas,"v320:prop:1",62,28,52,57);
          drawScene(canvas,6,121,36,57,40);
          drawText(canvas,"小兔",28,104,12);
          drawText(canvas,"小熊",88,104,12);
          drawText(canvas,"小船",149,104,12);
        }
        break;
      case 5: // 树屋出发，到桥边
        if (variant == 0) {
          drawTextCard(canvas, 4, "树屋出发，到桥边", "用了10分钟 · 路线没有标比例");
        } else {
          drawCaption(canvas, 0, "这些信息没有提供");
          drawText(canvas,"速度",44,45,15);
          drawText(canvas,"路程",136,45,15);
          drawText(canvas,"?",44,84,27);
          drawText(canvas,"?",136,84,27);
          drawCaption(canvas, 100, "可能走得快，也可能走得慢");
        }
        break;
      case 6: // 盒子越高，就一定越重
        if (variant == 0) {
          drawClaim(canvas, "盒子越高，就一定越重");
          drawBox(canvas, 22, 57, 36, 28, 0xffcca772);
          drawBox(canvas, 116, 31, 36, 54, 0xffcca772);
          drawArrow(canvas,66,55,105,55);
        } else {
          drawCaption(canvas, 0, "同次测量：高度与重量");
          int[] heights = new int[] {10, 20, 30};
          int[] weights = new int[] {300, 100, 500};
          String[] names = new String[] {"甲", "乙", "丙"};
          for (int i = 0; i < 3; i++) {
            // Bars stand on y = 80 and are 1.5 units tall per centimetre: heights 10, 20 and 30
            // give tops at 65, 50 and 35.
            int x = i * 60;
            fillRect(canvas, 14 + x, 80 - heights[i] * 1.5f, 44 + x, 80,
                0xffc89f69);
            drawText(canvas,String.valueOf(heights[i]) + "cm",29 + x,96,9);
            drawText(canvas,String.valueOf(weights[i]) + "g",29 + x,113,10);
            drawText(canvas,names[i],29 + x,28,10);
          }
        }
        break;
      case 7: // 长方形周长12厘米
        if (variant == 0) {
          drawCaption(canvas, 0, "长方形 · 周长12厘米");
          strokeRect(canvas, 34, 35, 145, 84, COLOR_GRAY, 2f);
          drawText(canvas,"?",90,30,13);
          drawText(canvas,"?",159,65,17);
          drawCaption(canvas, 100, "边长是正整数 · 示意图非实测");
        } else {
          drawCaption(canvas, 0, "没有给出长与宽");
          drawText(canvas,"长 ?",47,58,21);
          drawText(canvas,"宽 ?",136,58,21);
          drawText(canvas,"面积 ?",90,96,24);
        }
        break;
      case 8: // 借书本数更多，人数一定更多
        if (variant == 0) {
          drawClaim(canvas, "借书本数更多，人数一定更多");
          drawSprite(canvas,"v320:prop:2",12,27,57,59);
          drawArrow(canvas,75,57,108,57);
          drawPerson(canvas,137,42,COLOR_GRAY);
          drawText(canvas,"一定？",137,91,13);
        } else {
          drawCaption(canvas, 0, "书屋记录 · 人数 / 本数");
          int[] people = new int[] {2, 5, 6};
          int[] books = new int[] {6, 5, 7};
          String[] days = new String[] {"周一", "周二", "周三"};
          // Each row is 29 units tall. Ticks step 8 units from x = 41 and book blocks step 10 from
          // x = 96, so 7 books end at 163 + 7 = 170, inside the 180 card.
          for (int row = 0; row < 3; row++) {
            int top = row * 29;
            drawText(canvas,days[row],18,top + 40,9);
            for (int i = 0; i < people[row]; i++) {
              drawTick(canvas, 41 + i * 8, top + 33);
            }
            for (int i = 0; i < books[row]; i++) {
              int x = 96 + i * 10;
              int y = top + 29;
              fillRect(canvas, x, y, 7 + x, 14 + y, 0xffc99e64);
            }
            drawText(canvas,people[row] + "人",58,top + 52,7);
            drawText(canvas,books[row] + "本",130,top + 52,7);
          }
        }
        break;
      case 9: // 价格相同的2本本子
        if (variant == 0) {
          drawCaption(canvas, 0, "价格相同的2本本子");
          for (int i = 0; i < 2; i++) {
            // Two 45-wide scenes at x = 15 and 95; the three-item variant below steps by 53
            // instead, placing them at 15, 68 and 121.
            drawScene(canvas, 7, 15 + i * 80, 23, 45, 53);
          }
          drawText(canvas,"一共6元",90,104,19);
        } else {
          drawCaption(canvas, 0, "后来又买同样的3本");
          for (int i = 0; i < 3; i++) {
            drawScene(canvas, 7, 15 + i * 53, 23, 45, 53);
          }
          drawText(canvas,"总价 ?",90,104,19);
        }
        break;
      case 10: // 带轮子的玩具，都有4个轮子
        if (variant == 0) {
          drawClaim(canvas, "带轮子的玩具，都有4个轮子");
          drawScene(canvas, 8, 19, 22, 140, 74);
        } else {
          drawCaption(canvas, 0, "三件玩具的轮子记录");
          String[] names = new String[] {"小汽车", "拖车", "自行车"};
          int[] wheels = new int[] {4, 4, 2};
          for (int i = 0; i < 3; i++) {
            int left = i * 60;
            // Scene index 8 + i gives each toy its own scene (8, 9, 10); the wheel dots below step
            // 10 units from x = 14 + left.
            drawScene(canvas, 8 + i, 2 + left, 25, 56, 40);
            drawText(canvas,names[i],30 + left,79,10);
            for (int wheel = 0; wheel < wheels[i]; wheel++) {
              fillCircle(canvas, 14 + left + wheel * 10, 94, 3, COLOR_NAVY);
            }
            drawText(canvas,wheels[i] + "个轮子",30 + left,114,8);
          }
        }
        break;
      case 11: // 奖品只可能在红盒或蓝盒
        if (variant == 0) {
          drawCaption(canvas, 0, "奖品只可能在红盒或蓝盒");
          drawBox(canvas, 15, 34, 60, 47, COLOR_RED);
          drawBox(canvas, 105, 34, 60, 47, COLOR_BLUE);
          drawText(canvas,"?",45,66,21);
          drawText(canvas,"?",135,66,21);
          drawCaption(canvas, 100, "同样外形，没有位置线索");
        } else {
          drawCaption(canvas, 0, "两个盒子都没有打开");
          drawBox(canvas, 15, 34, 60, 47, COLOR_RED);
          drawBox(canvas, 105, 34, 60, 47, COLOR_BLUE);
          drawText(canvas,"?",45,66,21);
          drawText(canvas,"?",135,66,21);
          drawCaption(canvas, 100, "没有标记、声音或记录");
        }
        break;
      case 12: // 规则：红卡就贴1片叶子
        if (variant == 0) {
          drawCaption(canvas, 0, "规则：红卡就贴1片叶子");
          drawBlock(canvas, 19, 35, 44, 43, COLOR_RED);
          drawArrow(canvas,76,56,104,56);
          drawBlock(canvas, 115, 35, 44, 43, COLOR_RED);
          drawMedal(canvas, 136, 55);
          drawCaption(canvas, 100, "其他颜色：没有规定");
        } else {
          drawCaption(canvas, 0, "眼前的卡片");
          drawBlock(canvas, 60, 28, 60, 65, COLOR_RED);
          drawCaption(canvas, 100, "这张卡片是红色");
        }
        break;
      case 13: // 同一扇前门：完全关着，没移动
        if (variant == 0) {
          drawTextCard(canvas, variant, "记录" + (variant == 0 ? "甲" : "乙") + " · 今天12:00",
              "同一扇前门：完全关着，没移动");
          // A 12 and 0 clock draws both hands straight up.
          drawClock(canvas, 153, 37, 14, 12, 0);
        } else {
          drawTextCard(canvas, variant, "记录" + (variant == 0 ? "甲" : "乙") + " · 今天12:00",
              "同一扇前门：完全敞开，没移动");
          drawClock(canvas, 153, 37, 14, 12, 0);
        }
        break;
      case 14: // 座位规则
        if (variant == 0) {
          drawCaption(canvas, 0, "座位规则");
          drawText(canvas,"预约",28,41,12);
          drawArrow(canvas,57,38,103,57);
          drawText(canvas,"有座位",138,62,13);
          drawText(canvas,"未预约",28,83,12);
          // Dashed rather than solid, in contrast to the arrow above it.
          drawHatch(canvas, 61, 80, 105, 65);
          drawText(canvas,"也可能",92,97,9);
          drawCaption(canvas, 100, "未预约者可能得到剩余座位");
        } else {
          drawTextCard(canvas, 2, "小熊已经拿到一个座位", "是否提前预约：没有说");
        }
        break;
      case 15: // 清点记录甲
        if (variant == 0) {
          drawCaption(canvas, 0, "清点记录甲 · 同一篮子");
          strokeRect(canvas, 27, 28, 153, 89, 0xffb58d58, 3);
          for (int i = 0; i < 5; i++) {
            // Four balls per row 30 apart, then a new row 28 lower: 5 balls give a row of 4 plus
            // one at (45, 71), and 7 give 4 plus 3.
            int x = 45 + (i % 4) * 30;
            int y = 43 + (i / 4) * 28;
            fillCircle(canvas, x, y, 9, COLOR_BLUE);
          }
          drawCaption(canvas, 100, "共有5个球，没有其他东西");
        } else {
          drawCaption(canvas, 0, "清点记录乙 · 同一时刻");
          strokeRect(canvas, 27, 28, 153, 89, 0xffb58d58, 3);
          for (int i = 0; i < 7; i++) {
            int x = 45 + (i % 4) * 30;
            int y = 43 + (i / 4) * 28;
            fillCircle(canvas, x, y, 9, COLOR_BLUE);
          }
          drawCaption(canvas, 100, "共有7个球，物品没有增减");
        }
        break;
      case 16: // 如果下午下雨 → 屋内听故事
        if (variant == 0) {
          drawTextCard(canvas, 3, "如果下午下雨 → 屋内听故事", "没下雨时的活动：未说明");
        } else {
          drawTextCard(canvas, 5, "天气记录：下午没有下雨", "活动地点 ?");
        }
        break;
      case 17: // 整体描述：4张全红、各单色
        if (variant == 0) {
          drawCaption(canvas, 0, "整体描述：4张全红、各单色");
          for (int i = 0; i < 4; i++) {
            drawBlock(canvas, 9 + i * 43, 36, 33, 45, COLOR_RED);
            drawText(canvas,(i + 1) + "",25 + i * 43,100,12);
          }
        } else {
          drawCaption(canvas, 0, "逐张查看：第3张只有蓝色");
          for (int i = 0; i < 4; i++) {
            int color = i == 2 ? COLOR_BLUE : 0xffe4d8bf;
            drawBlock(canvas, 9 + i * 43, 36, 33, 45,color);
            drawText(canvas,(i + 1) + "",25 + i * 43,100,12);
            // The question marks appear only when the variant is exactly 1; any other nonzero
            // variant shows the blank cards without them.
            if (variant == 1 && i != 2) drawText(canvas,"?",25 + i * 43,65,20);
          }
        }
        break;
      case 18: // 开盒条件：两枚钥匙都放入
        if (variant == 0) {
          drawCaption(canvas, 0, "开盒条件：两枚钥匙都放入");
          drawScene(canvas, 11, 12, 20, 136, 78);
          for (int i = 0; i < 2; i++) {
            int x = 56 + i * 49;
            fillCircle(canvas, x, 70, 6, 0xff735537);
            fillCircle(canvas, x, 70, 2, COLOR_NAVY);
            drawKey(canvas, x, 70);
          }
          drawCaption(canvas, 100, "两枚都到锁孔，才允许打开");
        } else {
          drawCaption(canvas, 0, "当前：第1枚已放，第2枚在桌上");
          drawScene(canvas, 11, 12, 20, 136, 78);
          for (int i = 0; i < 2; i++) {
            int x = 56 + i * 49;
            fillCircle(canvas, x, 70, 6, 0xff735537);
            fillCircle(canvas, x, 70, 2, COLOR_NAVY);
            if (i == 0) drawKey(canvas, x, 70);
          }
          // The loose key on the table is drawn only for variant exactly 1, while the second slot
          // above is left empty for every nonzero variant.
          if (variant == 1) {
            fillRect(canvas,149,92,179,95,0xffb58d58);
            drawKey(canvas,167,86);
          }
          drawCaption(canvas, 100, "还没有打开盒子");
        }
        break;
      case 19: // 小熊记录 · 盒子是空的
        if (variant == 0) {
          drawCaption(canvas, 0, "小熊记录 · 盒子是空的");
          drawSprite(canvas,"v320:prop:1",5,28,48,60);
          strokeRect(canvas, 63, 30, 163, 91, 0xff8dafb3, 2f);
        } else {
          drawCaption(canvas, 0, "小兔记录 · 同盒同刻1颗木珠");
          drawSprite(canvas,"v320:prop:0",5,28,48,60);
          strokeRect(canvas, 63, 30, 163, 91, 0xff8dafb3, 2f);
          if (variant == 1) fillCircle(canvas, 113, 71, 8, 0xffa77743);
        }
        // Drawn after the branch, so both variants share this bottom caption.
        drawCaption(canvas, 100, "同一个透明盒子 · 同一时刻");
        break;
      case 20: // 集齐至少3片 → 换1枚徽章
        if (variant == 0) {
          drawCaption(canvas, 0, "集齐至少3片 → 换1枚徽章");
          for (int i = 0; i < 3; i++) {
            drawMedal(canvas, 29 + i * 22, 50);
          }
          drawText(canvas,"…",95,55,18);
          drawArrow(canvas,106,51,129,51);
          fillCircle(canvas,148,51,14,0xffdfb44e);
          drawText(canvas,"★",148,57,16);
          drawCaption(canvas, 100, "3片也算，更多也算");
        } else {
          drawCaption(canvas, 0, "小兔的收集记录");
          drawSprite(canvas,"v320:prop:0",4,24,57,68);
          for (int i = 0; i < 3; i++) {
            drawMedal(canvas, 84 + i * 29, 55);
          }
          drawCaption(canvas, 100, "刚好3片叶子");
        }
        break;
      case 21: // 路线说明甲
        drawCaption(canvas, 0, variant == 0 ? "路线说明甲 · 固定地图" : "路线说明乙 · 同图同方向");
        // The library and bridge swap places: variant 0 puts the library at x = 39 and the bridge
        // at 139, and any other variant reverses them, while the side labels and the upward arrow
        // stay fixed.
        drawLibrary(canvas, variant == 0 ? 39 : 139, 49);
        drawBridge(canvas, variant != 0 ? 39 : 139, 59);
        drawText(canvas,"左",26,100,13);
        drawText(canvas,"右",156,100,13);
        drawArrow(canvas,89,45,89,25);
        drawText(canvas,"同一方向",90,114,8);
        break;
      case 22: // 盒子规则：蓝色并且圆形
        if (variant == 0) {
          drawCaption(canvas, 0, "盒子规则：蓝色并且圆形");
          fillCircle(canvas, 45, 51, 18, COLOR_BLUE);
          drawText(canvas,"并且",90,55,12);
          // Draws the outline by hand and then restores FILL, so the helpers called afterwards
          // keep drawing filled.
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(2f);
          paint.setColor(COLOR_NAVY);
          canvas.drawCircle(137, 51, 18, paint);
          paint.setStyle(Paint.Style.FILL);
          drawCaption(canvas, 100, "两个条件要同时满足");
        } else {
          drawCaption(canvas, 0, "眼前的卡片");
          drawBlock(canvas, 58, 28, 64, 64, COLOR_BLUE);
          drawCaption(canvas, 100, "蓝色 · 正方形");
        }
        break;
      case 23: // 时间记录甲 · 10:00开始
        drawCaption(canvas, 0, variant == 0 ? "时间记录甲 · 10:00开始" : "时间记录乙 · 10:05结束");
        // Variant 0 sets the hands to 10:00 and other variants to 10:05, where the hour hand moves
        // 5/60 of an hour past the 10.
        drawClock(canvas, 55, 60, 30, 10, variant == 0 ? 0 : 5);
        drawText(canvas,variant == 0 ? "活动10分钟" : "中途没暂停",130,52,12);
        drawText(canvas,variant == 0 ? "10:00" : "10:05",130,80,17);
        drawCaption(canvas, 100, "两份记录使用同一只准确的钟");
        break;
      default:
        break;
    }
    canvas.restore();
  }

  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter filter) {}

  @Override
  public int getOpacity() {
    // Reports translucency because the sprites and any area outside the design card may let
    // content underneath show through.
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * Puts a fixed label in the top strip and the claim being tested in the bottom strip.
   */
  public void drawClaim(Canvas canvas, String text) {
    drawCaption(canvas, 0, "待检验的说法");
    drawCaption(canvas, 100, text);
  }

  /**
   * The scene fills the band between the two caption strips, y 20 to 100, and callers pass the
   * scene index that selects the image.
   */
  public void drawTextCard(Canvas canvas, int scene, String top, String bottom) {
    drawScene(canvas, scene, 0, 20, 180, 80);
    drawCaption(canvas, 0, top);
    drawCaption(canvas, 100, bottom);
  }

  /**
   * Builds the sprite key from a fixed prefix and the scene number, then uses the shared cache.
   */
  public void drawScene(Canvas canvas, int scene, int x, int y, int width, int height) {
    drawSprite(canvas, "v326:scene:" + scene, x, y, width, height);
  }

  /**
   * Creates a drawable for a new key once and reuses it afterwards; the bounds must be set before
   * every draw because the same instance may have been placed elsewhere earlier.
   */
  public void drawSprite(Canvas canvas, String key, int x, int y, int width, int height) {
    Drawable drawable = sprites.get(key);
    if (drawable == null) {
      drawable = new ResourceDrawable(context, key);
      sprites.put(key, drawable);
    }
    drawable.setBounds(x, y, x + width, y + height);
    drawable.draw(canvas);
  }

  /**
   * Strip y is 0 for the top and 100 for the bottom; filling it first hides anything drawn under
   * it. Text is centered at x = 90 with its baseline 14 units down.
   */
  public void drawCaption(Canvas canvas, int y, String text) {
    fillRect(canvas,0,y,180,y+20,COLOR_YELLOW);
    drawText(canvas, text, 90, y + 14, 9);
  }

  public void drawText(Canvas canvas, String text, float x, float y, float size) {
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(size);
    // Shrink the text so that it stays inside the 180-unit wide card around x.
    float maxWidth = Math.max(12f, Math.min(x, 180f - x) * 2f - 4f);
    float width = paint.measureText(text);
    if (width > maxWidth) paint.setTextSize(size * maxWidth / width);
    paint.setColor(COLOR_NAVY);
    canvas.drawText(text, x, y, paint);
  }

  /**
   * Head of radius 6 centered at (x, y) and a 14-wide body from y + 9 to y + 32, so the figure
   * extends 32 units below the given point.
   */
  public void drawPerson(Canvas canvas, int x, int y, int color) {
    fillCircle(canvas, x, y, 6, color);
    fillRect(canvas, x - 7, y + 9, x + 7, y + 32, color);
  }

  public void drawBlock(Canvas canvas, int x, int y, int width, int height, int color) {
    fillRect(canvas, x, y, x + width, y + height, color);
  }

  /**
   * The ring is centered 10 units left of (x, y), the shaft runs from x - 6 to x + 5, and a 4-unit
   * tooth hangs down at x + 3.
   */
  public void drawKey(Canvas canvas, int x, int y) {
    paint.setColor(0xffe8bd51);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3f);
    canvas.drawCircle(x - 10, y, 4, paint);
    canvas.drawLine(x - 6, y, x + 5, y, paint);
    canvas.drawLine(x + 3, y, x + 3, y + 4, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * A small figure 2 units wide at the head and 10 units tall below it, repeated once per person
   * in the records rows.
   */
  public void drawTick(Canvas canvas, int x, int y) {
    fillCircle(canvas, x, y, 2, COLOR_GRAY);
    fillRect(canvas, x - 2, y + 3, x + 2, y + 10, COLOR_GRAY);
  }

  /**
   * Relies on the style being FILL, which every stroking helper restores; save and restore keep
   * the 25 degree rotation about (x, y) from affecting later drawing.
   */
  public void drawMedal(Canvas canvas, int x, int y) {
    paint.setColor(COLOR_GRAY);
    RectF rect = new RectF(x - 7, y - 11, x + 7, y + 11);
    canvas.save();
    canvas.rotate(25, x, y);
    canvas.drawOval(rect, paint);
    paint.setColor(0xffdbe6b6);
    paint.setStrokeWidth(1f);
    canvas.drawLine(x, y - 8, x, y + 8, paint);
    canvas.restore();
  }

  /**
   * Angles are measured clockwise from twelve o'clock: x uses sin and y subtracts cos because
   * canvas y grows downward. Ticks step by pi/6, one per hour, and run from radius - 3 to radius -
   * 1.
   */
  public void drawClock(Canvas canvas, int cx, int cy, int radius, int hour, int minute) {
    fillCircle(canvas, cx, cy, radius, 0xfff8e6af);
    paint.setColor(COLOR_NAVY);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1f);
    canvas.drawCircle(cx,cy,radius,paint);
    for (int i = 0; i < 12; i++) {
      double angle = Math.PI * i / 6d;
      paint.setStrokeWidth(1f);
      canvas.drawLine(cx + (float)Math.sin(angle) * (radius - 3), cy - (float)Math.cos(angle) * (radius - 3), cx + (float)Math.sin(angle) * (radius - 1), cy - (float)Math.cos(angle) * (radius - 1), paint);
    }
    // A minute of 15 gives pi/2, pointing right. The hour angle adds the minute fraction: 10:05
    // gives (10 + 5/60) / 6 * pi, about 302 degrees. The modulo makes 12 point straight up.
    double minuteAngle = Math.PI * minute / 30d;
    double hourAngle = Math.PI * (hour % 12 + minute / 60d) / 6d;
    paint.setStrokeWidth(2f);
    canvas.drawLine(cx, cy, cx + (float)Math.sin(minuteAngle) * (radius - 5), cy - (float)Math.cos(minuteAngle) * (radius - 5), paint);
    canvas.drawLine(cx, cy, cx + (float)Math.sin(hourAngle) * (radius * 0.55f), cy - (float)Math.cos(hourAngle) * (radius * 0.55f), paint);
    paint.setStyle(Paint.Style.FILL);
    fillCircle(canvas,cx,cy,2,COLOR_NAVY);
  }

  /**
   * The style is not set here; lines are stroked with the given width whatever the current style
   * is.
   */
  public void drawArrow(Canvas canvas, int startX, int startY, int endX, int endY) {
    paint.setColor(COLOR_GRAY);
    paint.setStrokeWidth(1.5f);
    canvas.drawLine(startX,startY,endX,endY,paint);
    // The two head strokes are 5 units long and offset by plus and minus 0.55 rad from the shaft
    // direction, measured back from the tip; for a rightward arrow they end about 4.3 units left
    // and 2.6 units above and below the tip.
    double angle = Math.atan2(endY - startY, endX - startX);
    for (double delta : new double[] {-0.55d, 0.55d}) {
      canvas.drawLine(endX, endY, endX - (float)Math.cos(angle + delta) * 5, endY - (float)Math.sin(angle + delta) * 5, paint);
    }
  }

  /**
   * Fill, then outline, then a horizontal line a quarter of the way down; the outline's stroke
   * straddles the edges by half a unit.
   */
  public void drawBox(Canvas canvas, int x, int y, int width, int height, int color) {
    fillRect(canvas, x, y, x + width, y + height, color);
    strokeRect(canvas, x, y, x + width, y + height, COLOR_NAVY, 1f);
    paint.setStrokeWidth(1f);
    paint.setColor(COLOR_NAVY);
    canvas.drawLine(x, y + height * 0.25f, x + width, y + height * 0.25f, paint);
  }

  /**
   * The body is 38 by 29 starting at y, the roof triangle spans cx plus or minus 25 up to y - 19,
   * and the label sits 42 units below y.
   */
  public void drawLibrary(Canvas canvas, int cx, int y) {
    fillRect(canvas, cx - 19, y, cx + 19, y + 29, 0xffc99e64);
    Path roof = new Path();
    roof.moveTo(cx - 25, y);
    roof.lineTo(cx, y - 19);
    roof.lineTo(cx + 25, y);
    roof.close();
    // fillRect just set FILL, so the roof path is drawn filled.
    paint.setColor(COLOR_GRAY);
    canvas.drawPath(roof, paint);
    fillRect(canvas, cx - 5, y + 11, cx + 5, y + 29, 0xff725637);
    drawText(canvas,"书屋",cx,y + 42,10);
  }

  /**
   * The posts extend 8 units above and 20 units below y, around a deck from y + 7 to y + 14 and a
   * rail from y - 6 to y - 3.
   */
  public void drawBridge(Canvas canvas, int cx, int y) {
    fillRect(canvas, cx - 23, y + 7, cx + 23, y + 14, 0xffba8855);
    fillRect(canvas, cx - 21, y - 8, cx - 18, y + 20, 0xff795f42);
    fillRect(canvas, cx + 18, y - 8, cx + 21, y + 20, 0xff795f42);
    fillRect(canvas, cx - 21, y - 6, cx + 21, y - 3, 0xff795f42);
    drawText(canvas,"小桥",cx,y + 32,10);
  }

  // Dashed line from (startX, startY) to (endX, endY), made of four segments.
  public void drawHatch(Canvas canvas, int startX, int startY, int endX, int endY) {
    // i takes the values 0, 2, 4 and 6, so the drawn parts are the fractions 0 to 1/7, 2/7 to 3/7,
    // 4/7 to 5/7 and 6/7 to 1, ending exactly at the end point.
    for (int i = 0; i < 7; i += 2) {
      float start = i / 7f;
      float end = (i + 1) / 7f;
      paint.setColor(COLOR_GRAY);
      paint.setStrokeWidth(1.5f);
      canvas.drawLine(startX + (endX - startX) * start, startY + (endY - startY) * start,
          startX + (endX - startX) * end, startY + (endY - startY) * end, paint);
    }
  }

  // The apex sits above the middle of the base when both given sides match,
  // otherwise above its left corner.
  public void drawTriangle(Canvas canvas, int x, int y, int side, int height, int otherSide) {
    // The base runs from (x, y) to (x + side, y), and the apex is height units above it.
    Path path = new Path();
    path.moveTo(x, y);
    path.lineTo(x + side, y);
    path.lineTo(otherSide == side ? x + side / 2f : x, y - height);
    path.close();
    paint.setColor(COLOR_GRAY);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f);
    canvas.drawPath(path, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * The stroke is centered on the edges, so a width of 3 reaches 1.5 units inside and outside the
   * rectangle.
   */
  public void strokeRect(Canvas canvas, float left, float top, float right, float bottom,
      int color, float width) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    canvas.drawRect(left, top, right, bottom, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Sets FILL itself, so it draws filled whatever style the previous helper left.
   */
  public void fillRect(Canvas canvas,float left, float top, float right, float bottom,int color) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(left,top,right,bottom,paint);
  }

  /**
   * Sets FILL before the color, so it draws filled even right after a stroking step such as the
   * outline in drawClock.
   */
  public void fillCircle(Canvas canvas, float cx, float cy, float radius, int color) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawCircle(cx, cy, radius, paint);
  }

}
