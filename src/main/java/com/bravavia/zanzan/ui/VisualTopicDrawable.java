/*
 * Draws a fixed 150×100 picture, scaled uniformly to fit the bounds and centered in them, made
 * from an asset chosen by variant and labels chosen by the topic number. Topics 2 and 3 instead
 * fill a cream background and place the asset and a fixed scene drawable side by side. Every
 * branch uses drawLabel, which puts a rounded pill behind centered text at a given baseline. Alpha
 * and color filter calls have no effect.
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

import org.json.JSONObject;

public final class VisualTopicDrawable extends Drawable {
    public final int variant, topic;
    public final Drawable assetDrawable, sceneDrawable;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The asset is taken from visualAssets248 at the variant index; the scene drawable is drawn
     * only for topics 2 and 3.
     */
    public VisualTopicDrawable(Context context, JSONObject question, int variant) { this.variant = variant; topic = question.optInt("visualTopic318"); assetDrawable = new ResourceDrawable(context, question.optJSONArray("visualAssets248").optString(variant)); sceneDrawable = new ResourceDrawable(context, "v318:scene:3"); }
    /**
     * The pill reaches 4 units past half the text width and spans from 7 above to 4 below the
     * baseline; 40-unit-wide text at x 75 gets a pill from 51 to 99. The shared paint's color is
     * set again for both pill and text on each call.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y) { textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(6); textPaint.setTextAlign(Paint.Align.CENTER); float width = textPaint.measureText(text); float half = width / 2 + 4; textPaint.setColor(0xf7fff8df); canvas.drawRoundRect(x - half, y - 7, x + half, y + 4, 3, 3, textPaint); textPaint.setColor(0xff37513b); canvas.drawText(text, x, y, textPaint); }
    @Override public void draw(Canvas canvas) {
        // The smaller ratio makes the whole picture fit; bounds of 300×100 give min(2, 1) = 1, so
        // the picture stays 150×100 and is shifted 75 units right to center it.
        Rect bounds = getBounds(); float scale = Math.min(bounds.width() / 150f, bounds.height() / 100f);
        // After the scale, child bounds are set in picture units, so the asset fills the full
        // 150×100 picture unless a later branch narrows it.
        canvas.save(); canvas.translate(bounds.exactCenterX() - (scale * 75), bounds.exactCenterY() - (scale * 50)); canvas.scale(scale, scale); assetDrawable.setBounds(0, 0, 150, 100); assetDrawable.draw(canvas);
        // Topics 0 and 1 share one layout: variant 0 adds a second label at the bottom, and other
        // variants show one label at the top.
        if (topic == 0 || topic == 1) {
            if (variant == 0) { drawLabel(canvas, "今天借书到 16:00", 75, 16); drawLabel(canvas, topic == 0 ? "现在 15:00" : "现在 16:30", 75, 88); }
            else drawLabel(canvas, topic == 0 ? "修补区 · 暂不外借" : "普通借阅区", 75, 16);
        } else if (topic == 2 || topic == 3) {
            // The cream fill reuses textPaint, then the asset takes the left half and the scene
            // the right half, leaving a 2-unit gap between them.
            textPaint.setColor(0xfffff7df); canvas.drawRect(0, 0, 150, 100, textPaint); assetDrawable.setBounds(0, 23, 74, 72); assetDrawable.draw(canvas); sceneDrawable.setBounds(76, 23, 150, 72); sceneDrawable.draw(canvas);
            if (topic == 2 && variant == 0) { drawLabel(canvas, "原通知 · 周六", 75, 13); drawLabel(canvas, "甲组 · 图书角", 37, 73); drawLabel(canvas, "乙组 · 活动室", 113, 73); drawLabel(canvas, "10:00", 37, 89); drawLabel(canvas, "10:00", 113, 89); }
            else if (topic == 2) { drawLabel(canvas, "只改甲组地点", 75, 13); drawLabel(canvas, "甲组 · 绘本屋", 37, 73); drawLabel(canvas, "乙组 · 不变", 113, 73); drawLabel(canvas, "10:00", 37, 89); drawLabel(canvas, "10:00", 113, 89); }
            else if (variant == 0) { drawLabel(canvas, "上一版", 75, 13); drawLabel(canvas, "甲组 · 绘本屋", 37, 73); drawLabel(canvas, "乙组 · 活动室", 113, 73); drawLabel(canvas, "10:00", 37, 89); drawLabel(canvas, "10:00", 113, 89); }
            else { drawLabel(canvas, "只改乙组时间", 75, 13); drawLabel(canvas, "甲组 · 不变", 37, 73); drawLabel(canvas, "乙组 · 活动室", 113, 73); drawLabel(canvas, "10:00", 37, 89); drawLabel(canvas, "11:00", 113, 89); }
        } else if (topic == 4) drawLabel(canvas, variant == 0 ? "小兔亲眼看见" : "后来听小熊说", 75, 15);
        else if (topic == 5) { drawLabel(canvas, "另一次回放", 75, 15); if (variant == 1) drawLabel(canvas, "后来给谁？没有画面", 75, 88); }
        else if (topic == 6) { drawLabel(canvas, variant == 0 ? "明天 · 如果下雨" : "草稿 · 尚无新决定", 75, 15); drawLabel(canvas, variant == 0 ? "可能取消 · 等通知" : "写成了“已经取消”", 75, 88); }
        else if (topic == 7) { drawLabel(canvas, variant == 0 ? "今天 · 正式更新" : "目前的摘要", 75, 15); drawLabel(canvas, variant == 0 ? "因积水，室外活动已取消" : "还写着“可能取消”", 75, 88); }
        else if (topic == 8) drawLabel(canvas, variant == 0 ? "灯亮着" : "湿鞋 · 来源未记录", 75, 15);
        else if (topic == 9) drawLabel(canvas, variant == 0 ? "小熊说：鞋是先前放的" : "灯仍亮着 · 屋内是谁？", 75, 15);
        else if (topic == 10) { drawLabel(canvas, variant == 0 ? "现在晴朗 · 地面湿" : "先前下雨？有人浇水？", 75, 15); if (variant == 1) drawLabel(canvas, "两种解释都还待查", 75, 88); }
        else if (topic == 11) drawLabel(canvas, variant == 0 ? "记录：10分钟前喷水" : "更早天气？没有记录", 75, 15);
        else if (topic == 12) { drawLabel(canvas, variant == 0 ? "记录：昨晚下过雨" : "今早是否浇水？", 75, 15); if (variant == 1) drawLabel(canvas, "是否一直湿？没有记录", 75, 88); }
        else if (topic == 13) { drawLabel(canvas, variant == 0 ? "今早录像 · 洒水器喷水" : "只录了早上几分钟", 75, 15); if (variant == 1) drawLabel(canvas, "昨晚至今早 · 未覆盖全程", 75, 88); }
        else if (topic == 14) drawLabel(canvas, variant == 0 ? "最初画面 · 杯旁有水" : "新画面 · 上方正在滴水", 75, 15);
        else if (topic == 15) drawLabel(canvas, variant == 0 ? "另一张桌 · 另一次事件" : "本次片段 · 杯子倒下", 75, 15);
        // Restores the canvas so the translation and scale do not carry over to the host's later
        // drawing.
        canvas.restore();
    }
    /**
     * Reports translucent because the fitted picture can leave parts of the bounds unpainted.
     */
    @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
