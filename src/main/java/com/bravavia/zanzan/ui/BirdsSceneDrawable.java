/*
 * Draws one picture chosen from the "visualData329" array of a JSON object, picking the entry by
 * question index in the constructor and falling back to an empty object. draw() maps a fixed
 * 180x120 design space onto the bounds and paints a background card. It then branches on the
 * entry's "type" string to draw one scene with the small helpers below, and finally draws the
 * "top" and "bottom" captions. All helpers share one Paint, so each sets the color and any other
 * property it needs before drawing. Scene images are created on first use and kept in a per-key
 * cache.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 329 visual data 的插图：按 type 绘制各场景。 */
public final class BirdsSceneDrawable extends Drawable {
    /**
     * Shared by every helper. setPaintColor resets the style to FILL, but text size, typeface,
     * alignment, stroke width and cap persist between calls until some helper changes them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When true, a "scene" image is drawn from y 18 to 102 and the captions are drawn with larger
     * text. When false, the image fills the card and draw returns before any caption. Nothing in
     * this class sets it.
     */
    public boolean compact;
    public final JSONObject data;
    public final Context context;
    /**
     * Keyed by the image key string, so each scene id creates its ResourceDrawable once per
     * instance.
     */
    public final HashMap<String, Drawable> drawableCache =
            new HashMap<String, Drawable>();

    public BirdsSceneDrawable(Context context, JSONObject zz, int questionIndex) {
        this.context = context;
        JSONArray arr = zz.optJSONArray("visualData329");
        // optJSONObject gives null for an out-of-range index or a non-object entry. A missing
        // array or entry therefore yields an empty object, and draw shows only the background and
        // empty captions.
        JSONObject d = arr == null ? null : arr.optJSONObject(questionIndex);
        this.data = d == null ? new JSONObject() : d;
    }

    @Override public void draw(android.graphics.Canvas canvas) {
        Rect b = getBounds();
        // Uniform scale that fits the 180x120 design inside the bounds. For example, bounds of
        // 360x360 give min(2, 3) = 2, and the translate centers the 360x240 result, leaving 60px
        // bands above and below.
        float scale = Math.min(b.width() / 180f, b.height() / 120f);
        // Paired with the restore at the end of draw and with the one in the early return for
        // non-compact scenes. A missed restore would leak the translate and scale into later
        // drawing on this canvas.
        canvas.save();
        canvas.translate(b.exactCenterX() - scale * 90f, b.exactCenterY() - scale * 60f);
        canvas.scale(scale, scale);
        drawRoundedRect(canvas, 0, 0, 180, 120, 0xfffff7e3, 8);
        String kind = data.optString("type");
        String top = data.optString("top");
        String bottom = data.optString("bottom");
        if ("scene".equals(kind)) {
            int sceneId = data.optInt("scene");
            // In compact mode the top 18 units are left free for the top caption.
            drawImage(canvas, "v329:scene:" + sceneId, 0, compact ? 18 : 0,
                    180, compact ? 102 : 120);
            // Non-compact scenes return here, so the image covers the caption area and no captions
            // are drawn.
            if (!compact) {
                canvas.restore();
                return;
            }
        } else if ("bridge".equals(kind)) {
            int span = data.optInt("span");
            int count = data.optInt("count");
            float cx = 90f;
            // Half-width is 3.6 units per cm. For example, span 20 gives left 18 and right 162,
            // which is also the extent of the dimension line below.
            float left = cx - span * 3.6f;
            float right = cx + span * 3.6f;
            drawRoundedRect(canvas, left - 15, 64, left + 2, 87, 0xffba8860, 3);
            drawRoundedRect(canvas, right - 2, 64, right + 15, 87, 0xffba8860, 3);
            Path roof = new Path();
            roof.moveTo(left - 7, 60);
            roof.lineTo(left - 2, 54);
            roof.lineTo(right + 7, 54);
            roof.lineTo(right + 2, 60);
            roof.close();
            setPaintColor(0xff78b9a3);
            canvas.drawPath(roof, paint);
            for (int i = 0; i < count; i++) {
                // Dots are 13 units apart and centered on cx; with count 3 the offsets are -13, 0
                // and 13.
                drawDot(canvas, cx + (i - (count - 1) / 2f) * 13f, 50, 5.0f);
            }
            drawStrokeLine(canvas, left, 92, right, 92, 0xff677966, 1);
            drawStrokeLine(canvas, left, 88, left, 95, 0xff677966, 1);
            drawStrokeLine(canvas, right, 88, right, 95, 0xff677966, 1);
            // drawLabel shrinks the text if it is wider than 45 units.
            drawLabel(canvas, span + "cm", cx, 92, 10, 45, 0xff38543d);
            drawLabel(canvas, count + "枚", cx, 31, 13, 120, 0xff38543d);
        } else if ("frames".equals(kind)) {
            int[] colors = {0xff8fbfc8, 0xffdbb06c};
            for (int i = 0; i < 2; i++) {
                // The two frames start at x 12 and 98; each is 69 wide with a cream inner panel
                // inset by 4.
                int x = 12 + i * 86;
                drawRoundedRect(canvas, x, 30, x + 69, 95, colors[i], 5);
                drawRoundedRect(canvas, x + 4, 34, x + 65, 91, 0xfffffff2, 3);
                for (int j = 0; j < 3; j++) {
                    drawStrokeLine(canvas, x + 12, 49 + j * 14, x + 57,
                            49 + j * 14, 0xffc3ccb5, 2);
                }
            }
        } else if ("timer".equals(kind)) {
            boolean whole = data.optBoolean("whole");
            // With whole false, x is 39, so the car's right edge (x + 58) sits exactly on the line
            // at 97. With whole true, x is 105, so the car starts 8 units past the line.
            int x = whole ? 105 : 39;
            drawRoundedRect(canvas, x, 56, x + 58, 72, 0xffdda65f, 4);
            drawRoundedRect(canvas, x + 13, 44, x + 39, 60, 0xff79bbaa, 5);
            setPaintColor(0xffecf8e8);
            canvas.drawRect(x + 18, 48, x + 34, 56, paint);
            setPaintColor(0xff5b6456);
            canvas.drawCircle(x + 12, 73, 7, paint);
            canvas.drawCircle(x + 45, 73, 7, paint);
            setPaintColor(0xffe4c88f);
            canvas.drawCircle(x + 12, 73, 3, paint);
            canvas.drawCircle(x + 45, 73, 3, paint);
            drawStrokeLine(canvas, 97, 35, 97, 90, 0xffc17744, 2);
            drawLabel(canvas, data.optInt("seconds") + "秒", 41, 37, 18, 65,
                    0xff38543d);
            drawLabel(canvas, whole ? "车尾已过线" : "车头刚碰线", 90, 98, 11,
                    162, 0xff38543d);
        } else if ("ruler".equals(kind)) {
            int start = data.optInt("start");
            int end = data.optInt("end");
            // The ruler uses 3.3 units per cm from x 13, so mark 45 falls at 161.5. For example,
            // start 5 and end 20 give a block from 29.5 to 79.
            drawRoundedRect(canvas, 13 + start * 3.3f, 37, 13 + end * 3.3f, 61,
                    0xffc19266, 4);
            drawRoundedRect(canvas, 10, 65, 168, 88, 0xffe7ce8e, 2);
            // Draws 46 ticks for 0 through 45. Every fifth tick is longer, and every tenth is
            // numbered.
            for (int i = 0; i <= 45; i++) {
                float rx = 13 + i * 3.3f;
                drawStrokeLine(canvas, rx, 66, rx, i % 5 == 0 ? 77 : 72,
                        0xff66513a, 0.6f);
                if (i % 10 == 0) drawLabel(canvas, "" + i, rx, 85, 6.5f, 20,
                        0xff66513a);
            }
            int[] marks = {start, end};
            for (int m : marks) {
                float rx = 13 + m * 3.3f;
                drawStrokeLine(canvas, rx, 30, rx, 65, 0xff3e8c76, 1.5f);
                drawLabel(canvas, "" + m, rx, 28, 11, 30, 0xff38543d);
            }
            drawLabel(canvas, "单位：cm", 90, 98, 10, 140, 0xff38543d);
        } else if ("birds".equals(kind)) {
            int count = data.optInt("count");
            int minutes = data.optInt("minutes");
            drawLabel(canvas, minutes + "分钟", 90, 34, 15, 160, 0xff38543d);
            for (int i = 0; i < count; i++) {
                // Birds are laid out four per row, 39 units apart, with rows 21 units apart. For
                // example, i = 5 lands at x 69, y 72.
                int x = 30 + (i % 4) * 39;
                int y = 51 + (i / 4) * 21;
                drawBird(canvas, x, y);
            }
            drawLabel(canvas, count + "只", 90, 97, 13, 140, 0xff38543d);
        } else if ("books".equals(kind)) {
                String[] labels = {"第一组", "第二组"};
            for (int i = 0; i < 2; i++) {
                int x = 19 + i * 80;
                // h moves the bottom of the book body: 83 for the first group and 94 for the
                // second.
                int h = i == 0 ? 5 : 16;
                drawRoundedRect(canvas, x, 46, x + 61, h + 78, 0xffad774b, 3);
                drawRoundedRect(canvas, x + 3, 48, x + 58, h + 76, 0xfff1e5c3, 2);
                // The green cover is drawn after the body, so it overlaps the body's top.
                drawRoundedRect(canvas, x - 1, 40, x + 61, 76, 0xff8aa98e, 3);
                drawLabel(canvas, labels[i], x + 30, 96, 10, 66, 0xff38543d);
            }
        } else if ("tower".equals(kind)) {
            boolean wide = data.optBoolean("big");
            drawStrokeLine(canvas, 12, 91, 166, 91, 0xffb7a686, 2);
            // With "big" true, the tower is drawn tipped over at x 62 and the dots sit at
            // (110,68), (133,68) and (110,85). Otherwise it stands at x 73 with the dots stacked
            // at y 40, 34 and 28 above it.
            drawTower(canvas, wide ? 62 : 73, 88, wide);
            for (int i = 0; i < 3; i++) {
                float tx = wide ? 110 + (i % 2) * 23 : 73.f;
                float ty = wide ? 68 + (i / 2) * 17 : 40 - i * 6.f;
                drawDot(canvas, tx, ty, wide ? 10 : 6);
            }
            drawLabel(canvas, wide ? "原高10cm → 倒下" : "高10cm · 站稳", 90, 29, 12,
                    166, 0xff38543d);
        } else if ("tags".equals(kind)) {
            drawRoundedRect(canvas, 16, 41, 76, 85, 0xffd1b580, 7);
            setPaintColor(0xff8cb8a1);
            canvas.drawOval(101, 38, 161, 88, paint);
            drawLabel(canvas, "甲", 46, 70, 18, 44, 0xff38543d);
            drawLabel(canvas, "乙", 131, 70, 18, 44, 0xff38543d);
        } else if ("title".equals(kind)) {
            drawRoundedRect(canvas, 33, 24, 147, 99, 0xffffffff, 4);
            drawRoundedRect(canvas, 44, 29, 136, 45, 0xffbad5c6, 3);
            drawLabel(canvas, "记录汇总", 90, 41, 10, 90, 0xff38543d);
            for (int i = 0; i < 3; i++) {
                drawStrokeLine(canvas, 45, 58 + i * 13, 134, 58 + i * 13, 0xffd9dfd2, 2);
            }
        } else if ("records".equals(kind)) {
            JSONArray arr = data.optJSONArray("values");
            // Always draws three rows from "values"; optInt gives 0 for a missing index.
            for (int i = 0; i < 3; i++) {
                int y = 23 + i * 26;
                drawRoundedRect(canvas, 19, y, 161, y + 23, 0xffedf1df, 4);
                drawLabel(canvas, "第" + (i + 1) + "次", 48, y + 16, 11, 52,
                        0xff637862);
                drawLabel(canvas, arr.optInt(i) + "cm", 120, y + 17, 15, 69,
                        0xff38543d);
            }
        }
        // Captions are drawn after the scene. The bottom strip is repainted in the background
        // color first, so the bottom caption is not drawn over scene shapes below y 103.
        drawLabel(canvas, top, 90, 14, compact ? 12 : 10, 170, 0xff38543d);
        drawRoundedRect(canvas, 0, 103, 180, 120, 0xfffff7e3, 0);
        drawLabel(canvas, bottom, 90, 115, compact ? 10 : 9, 171, 0xff38543d);
        canvas.restore();
    }

    /**
     * Fills a rounded rectangle in the current design coordinates, using the same corner radius on
     * both axes.
     */
    public void drawRoundedRect(android.graphics.Canvas canvas,
            float left, float top, float right, float bottom,
            int color, float radius) {
        setPaintColor(color);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    /**
     * drawLine always strokes using the width set here, regardless of the FILL style that
     * setPaintColor leaves on the paint.
     */
    public void drawStrokeLine(android.graphics.Canvas canvas,
            float startX, float startY, float endX, float endY,
            int color, float width) {
        setPaintColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Every shape helper calls this first, so each drawRect, drawCircle, drawOval and drawPath
     * uses the FILL style set here.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws around a local origin at the base center. With fallen true, the canvas is rotated 64
     * degrees clockwise around that base point, so the tower tips to the right. save and restore
     * keep the transform local to this method.
     */
    public void drawTower(android.graphics.Canvas canvas, float centerX, float baseY, boolean fallen) {
        canvas.save();
        canvas.translate(centerX, baseY);
        if (fallen) canvas.rotate(64f);
        Path post = new Path();
        post.moveTo(-17, 0);
        post.lineTo(-9, -43);
        post.lineTo(10, -43);
        post.lineTo(19, 0);
        post.close();
        setPaintColor(0xff8ac6b3);
        canvas.drawPath(post, paint);
        drawStrokeLine(canvas, -9, -43, 1, 0, 0xff568d7e, 1.8f);
        drawStrokeLine(canvas, 10, -43, 1, 0, 0xff568d7e, 1.8f);
        canvas.restore();
    }

    public void drawLabel(android.graphics.Canvas canvas, String text, float centerX,
            float baseline, float size, float maxWidth, int color) {
        setPaintColor(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        // Text is measured at the requested size and, if wider than maxWidth, scaled down
        // proportionally. For example, size 10 measuring 90 against maxWidth 45 becomes size 5.
        // CENTER alignment makes centerX the middle of the text.
        float width = paint.measureText(text);
        if (width > maxWidth) {
            paint.setTextSize(size * maxWidth / width);
        }
        canvas.drawText(text, centerX, baseline, paint);
    }

    /**
     * Two ovals whose vertical radius is 0.55 times radius. The lighter oval is shifted up 3
     * units, so the darker one shows as a rim below it.
     */
    public void drawDot(android.graphics.Canvas canvas, float centerX, float centerY, float radius) {
        setPaintColor(0xffa86533);
        canvas.drawOval(centerX - radius, centerY - radius * 0.55f,
                centerX + radius, centerY + radius * 0.55f, paint);
        setPaintColor(0xffedbb69);
        canvas.drawOval(centerX - radius, centerY - radius * 0.55f - 3,
                centerX + radius, centerY + radius * 0.55f - 3, paint);
    }

    public void drawImage(android.graphics.Canvas canvas, String key,
            int left, int top, int right, int bottom) {
        // On a cache miss the ResourceDrawable is created and stored. Bounds are set on every call
        // because one cached instance can be drawn into different rectangles.
        Drawable image = drawableCache.get(key);
        if (image == null) {
            image = new ResourceDrawable(context, key);
            drawableCache.put(key, image);
        }
        image.setBounds(left, top, right, bottom);
        image.draw(canvas);
    }

    /**
     * Draws a bird around (x, y): a 10x8 body oval, a head circle at the upper right, a beak
     * pointing right, an eye, and two legs below.
     */
    public void drawBird(android.graphics.Canvas canvas, float x, float y) {
        setPaintColor(0xff54778e);
        canvas.drawOval(x - 5, y - 4, x + 5, y + 4, paint);
        canvas.drawCircle(x + 4, y - 3, 3, paint);
        setPaintColor(0xffe9bd64);
        Path beak = new Path();
        beak.moveTo(x + 6, y - 4);
        beak.lineTo(x + 10, y - 2);
        beak.lineTo(x + 6, y - 1);
        beak.close();
        canvas.drawPath(beak, paint);
        setPaintColor(0xff243d3a);
        canvas.drawCircle(x + 5, y - 4, 0.65f, paint);
        drawStrokeLine(canvas, x - 2, y + 4, x - 3, y + 7, 0xff846146, 1);
        drawStrokeLine(canvas, x + 2, y + 4, x + 3, y + 7, 0xff846146, 1);
    }

    /**
     * Alpha and color filter requests have no effect; the picture always uses its own colors.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(android.graphics.ColorFilter filter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
