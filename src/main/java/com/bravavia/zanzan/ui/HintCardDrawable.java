/*
 * Draws a hint card by scaling a fixed 150 by 100 design space to fit its bounds and centering it
 * there. The constructor reads per-language entries from a JSON description: a topic number, an
 * optional poster object and a background asset name, each selected by the language index. draw
 * paints the asset first, then either the poster when one exists or fixed captions and shapes
 * picked by topic and language. Because all helpers share one Paint, each sets the typeface, size,
 * alignment or color it relies on before drawing, and drawStar puts the style back to FILL after
 * its outline.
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

public final class HintCardDrawable extends Drawable {
    public final int language;
    public final int topic;
    public final JSONObject poster;
    public final Drawable asset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HintCardDrawable(Context context, JSONObject visual, int language) {
        this.language = language;
        // optInt gives 0 when the key is absent, which leads to the topic 0 branch in draw.
        topic = visual.optInt("visualTopic319");
        // Reads documents[language].poster107; poster is null when that object has no such key,
        // and draw then uses the topic branches instead.
        poster = visual.optJSONArray("documents")
                .optJSONObject(language)
                .optJSONObject("poster107");
        // The background asset name is the string at the language index of visualAssets248.
        asset = new ResourceDrawable(context,
                visual.optJSONArray("visualAssets248").optString(language));
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Content is laid out on a 150 x 100 grid and scaled to fit the bounds.
        float scale = Math.min(b.width() / 150f, b.height() / 100f);
        canvas.save();
        canvas.translate(b.exactCenterX() - 75f * scale, b.exactCenterY() - 50f * scale);
        canvas.scale(scale, scale);
        // Bounds are in design units; the canvas scale turns them into pixels.
        asset.setBounds(0, 0, 150, 100);
        asset.draw(canvas);
        // A poster takes precedence over the topic; topics 8 and 9 share one pair of lines, 10 and
        // above draw the star line, and negative topics add nothing over the asset.
        if (poster != null) {
            drawPoster(canvas);
        } else if (topic >= 8) {
            background(canvas);
            if (topic <= 9) {
                centered(canvas, "小兔想知道", 75, 32, 10);
                centered(canvas, "几点开始？", 75, 58, 14);
            } else {
                drawStar(canvas, 48, 47, 13);
                centered(canvas, "= 1", 93, 52, 14);
                centered(canvas, "没有隐藏或省略的星", 75, 79, 8);
            }
        } else if (topic == 0) {
            // For topics 0 to 5, language 0 picks the first caption and any other language the
            // second, shown as a tag centered near the top at y 15.
            tag(canvas, language == 0 ? "试一试：自己拿书" : "喜欢蓝色，仍够不着", 75, 15);
        } else if (topic == 1) {
            tag(canvas, language == 0 ? "换个角色，再试一次" : "两种都能取书，通道畅通", 75, 15);
        } else if (topic == 2) {
            tag(canvas, language == 0 ? "同一张纸 · 正面和背面" : "调声音，会改变纸张数吗？", 75, 15);
        } else if (topic == 3) {
            tag(canvas, language == 0 ? "想听清 · 也要舒服" : "调音量？还是用纸的背面？", 75, 15);
        } else if (topic == 4) {
            tag(canvas, language == 0 ? "原主张：所有活动都在室外" : "下雨了 · 室内适合安静听", 75, 15);
        } else if (topic == 5) {
            tag(canvas, language == 0 ? "看天气、场地和活动需要" : "本次：晴天、可用、需户外空间", 75, 15);
        } else if (topic == 6) {
            background(canvas);
            centered(canvas, language == 0 ? "提示牌能帮忙吗？" : "目前只有颜色偏好", 75, 25, 10);
            centered(canvas, language == 0 ? "第一次来找借书处" : "设计者喜欢这颜色", 75, 48, 10);
            centered(canvas, language == 0 ? "想知道：是否更容易找到" : "找路过程还没记录", 75, 75, 8);
        } else if (topic == 7) {
            background(canvas);
            centered(canvas, "换个入口，看得见吗？", 75, 23, 9);
            centered(canvas, "正门", 40, 49, 10);
            centered(canvas, "侧门", 109, 49, 10);
            centered(canvas, language == 0 ? "看得见？" : "已有记录", 40, 70, 8);
            centered(canvas, language == 0 ? "看得见？" : "还没测试", 109, 70, 8);
            paint.setColor(0xffd9c89f);
            // A thin vertical bar from x 73 to 75 separates the two columns centered at x 40 and
            // 109.
            canvas.drawRect(73, 36, 75, 79, paint);
        }
        canvas.restore();
    }

    public final void drawPoster(Canvas canvas) {
        background(canvas);
        String kind = poster.optString("kind");
        // The title is drawn at size 8 for bars posters and 10 for every other kind.
        centered(canvas, poster.optString("title"), 75, 23, kind.equals("bars") ? 8 : 10);
        if (kind.equals("poster")) {
            centered(canvas, poster.optString("main"), 75, 49, 9);
            centered(canvas, poster.optString("foot"), 75, 77, 8);
        } else if (kind.equals("count")) {
            int n = poster.optJSONArray("counts").optInt(0);
            // Stars are 27 units apart and centered on x 75: n = 3 gives offsets -1, 0, 1 and so x
            // 48, 75, 102; a count of 0 or less draws no stars.
            for (int i = 0; i < n; i += 1) drawStar(canvas, 75 + (i - (n - 1) / 2f) * 27, 56, 11);
        } else if (kind.equals("bars")) {
            for (int i = 0; i < 2; i += 1) {
                // Two rows at y 40 and 68. Each label sits 4 units above its 10-unit-tall bar, and
                // each row gets an axis line down the left edge and along the bottom to x 132.
                int y = 40 + i * 28;
                leftText(canvas, poster.optJSONArray("labels").optString(i) + "  " +
                        poster.optJSONArray("counts").optInt(i), 20, y - 4, 8);
                paint.setColor(i == 0 ? 0xff4a9977 : 0xffe2ac49);
                canvas.drawRect(20, y, 20 + barLength(poster, i), y + 10, paint);
                paint.setColor(0xff5a694b);
                paint.setStrokeWidth(.7f);
                canvas.drawLine(20, y - 1, 20, y + 12, paint);
                canvas.drawLine(20, y + 12, 132, y + 12, paint);
            }
        }
    }

    public static float barLength(JSONObject poster, int index) {
        // Stored lengths are scaled by 1.1; length 100 gives a 110-unit bar ending at x 130 from
        // its start at 20, and a missing entry gives 0.
        return 1.1f * poster.optJSONArray("lengths").optInt(index);
    }

    public final void background(Canvas canvas) {
        paint.setColor(0xf9fff6dc);
        // Panel inset 5 units from each edge of the design grid, with corner radius 5.
        canvas.drawRoundRect(5, 5, 145, 94, 5, 5, paint);
    }

    public final void tag(Canvas canvas, String text, float centerX, float centerY) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(6);
        paint.setTextAlign(Paint.Align.CENTER);
        float width = paint.measureText(text);
        // The pill extends 4 units beyond the text on each side, from 7 units above the baseline
        // to 4 below.
        float left = centerX - width / 2 - 4, right = centerX + width / 2 + 4;
        paint.setColor(0xf7fff8df);
        canvas.drawRoundRect(left, centerY - 7, right, centerY + 4, 3, 3, paint);
        paint.setColor(0xff37513b);
        canvas.drawText(text, centerX, centerY, paint);
    }

    public final void leftText(Canvas canvas, String text, float x, float y, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xff38543d);
        canvas.drawText(text, x, y, paint);
    }

    public final void centered(Canvas canvas, String text, float centerX, float centerY, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // Text wider than 130 units is shrunk in proportion: 160 wide at size 10 becomes size
        // 8.125, roughly 130 wide, inside the 140-unit panel.
        if (width > 130) paint.setTextSize(size * 130 / width);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff38543d);
        canvas.drawText(text, centerX, centerY, paint);
    }

    public final void drawStar(Canvas canvas, float centerX, float centerY, float outerRadius) {
        float innerRadius = outerRadius * .44f;
        Path path = new Path();
        for (int i = 0; i < 10; i += 1) {
            // Ten vertices alternate outer and inner radius every 36 degrees, starting straight up
            // at -90 degrees, which gives a five-pointed star whose inner radius is 0.44 of the
            // outer.
            double angle = -Math.PI / 2 + Math.PI * i / 5;
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float x = centerX + (float) Math.cos(angle) * radius;
            float y = centerY + (float) Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        paint.setColor(0xffffc64b);
        canvas.drawPath(path, paint);
        paint.setColor(0xffa57118);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.65f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    /**
     * Translucent because the scaled content need not cover the whole bounds, so uncovered parts
     * are left unpainted.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
