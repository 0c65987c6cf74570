/*
 * Draws a square picture for an inference lesson whose title matches one of the fixed titles; the
 * title's index picks the picture. Most indices cut one cell from one of two 4x4 sprite sheets.
 * Index 26 has no sprite and draws a card instead: two hear icons with captions from string
 * resources. create returns null when the lesson is not an inference lesson or its title is
 * unknown.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class WordContextDrawable extends Drawable {
    /**
     * The array order is significant: a title's index selects the sheet and cell in the
     * constructor and in draw.
     */
    public static final String[] titles = {
        "风中的纸", "杯子旁的水", "轮到谁", "有点冷", "门口的泥", "缺少的轮子",
        "换一个位置", "午饭之前", "找雨具", "空座位", "照片里的线索",
        "盖着的盒子", "谁的手套", "想听清", "积木倒下", "灯与影子", "寻找同伴",
        "听见铃声", "书页记号", "篮子变重", "等一下", "画面没干",
        "没回消息", "暂时没说话", "新海报", "两颗种子", "听见铃声的记录",
        "小车的两条坡道", "晾干的画纸", "新的借书时间", "换一间活动室",
        "开放的花园门" };
    public final int index;
    public final Bitmap sprite;
    public final String bellNear, bellFar;
    public final Drawable hearIcon; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public WordContextDrawable(Context context, int index) {
        this.index = index;
        // Indices 0 to 15 use the first sheet and 16 upward the second. Index 26 loads no bitmap
        // and gets the hear icon instead.
        sprite = index == 26 ? null : TileDrawable.loadBitmap(context, index < 16
            ? R.drawable.zz_word_context_a_v32 : R.drawable.zz_word_context_b_v32);
        bellNear = context.getString(R.string.zz_word_bell_near);
        bellFar = context.getString(R.string.zz_word_bell_far);
        hearIcon = index == 26 ? new ForestActionIcon(context,
            ForestActionIcon.ForestAction.HEAR) : null;
    }
    public static Drawable create(Context context, JSONObject lesson) {
        int found = indexOfTitle(lesson);
        return found >= 0 ? new WordContextDrawable(context, found) : null;
    }
    public static int indexOfTitle(JSONObject lesson) {
        if (!"infer".equals(lesson.optString("kind"))) return -1;
        // Titles must match exactly, and the first match wins.
        for (int index = 0; index < titles.length; index++) if (titles[index].equals(lesson.optString("title"))) return index;
        return -1;
    }
    @Override public void draw(Canvas canvas) {
        // The picture is the largest square centred in the bounds, so a wide or tall bounds box
        // leaves empty margins.
        Rect bounds = getBounds(); float size = Math.min(bounds.width(), bounds.height());
        RectF card = new RectF(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f,
            bounds.exactCenterX() + size / 2f, bounds.exactCenterY() + size / 2f);
        if (sprite != null) {
            // Each sprite sheet holds a 4x4 grid of pictures.
            int cell = index % 16, column = cell % 4, row = cell / 4;
            Rect source = new Rect(sprite.getWidth() * column / 4, sprite.getHeight() * row / 4,
                sprite.getWidth() * (column + 1) / 4, sprite.getHeight() * (row + 1) / 4);
            canvas.drawBitmap(sprite, source, card, paint); return;
        }
        // Paint.setColor also resets the alpha, so the alpha set through setAlpha is saved here
        // and applied again after each color change.
        int alpha = paint.getAlpha();
        paint.setColor(0xffe8f1da); paint.setAlpha(alpha); canvas.drawRoundRect(card, size * .06f, size * .06f, paint);
        for (int icon = 0; icon < 2; icon++) {
            // Two rows are drawn, at 27% and 72% of the size. Each has a small figure at 13% from
            // the left, a hear icon, and a caption below: near for the first row and far for the
            // second.
            float y = card.top + size * (icon == 0 ? .27f : .72f);
            float x = card.left + size * (icon == 0 ? .38f : .73f), radius = size * .105f;
            paint.setColor(0xff43865c); paint.setAlpha(alpha); canvas.drawCircle(card.left + size * .13f, y, radius * .55f, paint);
            paint.setStrokeWidth(size * .018f);
            canvas.drawLine(card.left + size * .13f, y + radius * .55f,
                card.left + size * .13f, y + radius * 1.30f, paint);
            hearIcon.setBounds((int) (x - radius), (int) (y - radius),
                (int) (x + radius), (int) (y + radius)); hearIcon.draw(canvas);
            paint.setColor(0xff796e50); paint.setAlpha(alpha); paint.setTextSize(size * .075f);
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(icon == 0 ? bellNear : bellFar, card.centerX(), y + size * .19f, paint);
        }
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Reported as translucent because of the alpha setting and the margins around the square.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
