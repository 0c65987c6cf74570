/*
 * Draws one fixed picture per word on a 120 by 100 design grid that is stretched to the drawable's
 * bounds. draw tests the word against its cases in a set order: the five text or figure words,
 * then sized circle or square, then sized animal or ball glyphs, and finally a bear built from
 * ovals whose accessories depend on substrings of the word. isActionWord is a static check callers
 * can run before constructing one. Alpha from setAlpha is applied to the whole picture through a
 * saved layer, and each branch restores that layer before returning.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.Arrays;

/**
 * 行为/精灵题的简笔画 (以形状/文字示意)。
 * <p>- 坐下与表情词、小/大+圆/方块、小/大+狗/猫/球 各有专门画法;
 * <br>- 其余词画熊, 再按词里是否有 戴帽子/书/球 加上配件。
 * <p>
 * 颜色全部取自 zz_learning_art_* 资源。
 */
public final class ArtDrawable extends Drawable {
    /**
     * One paint is shared by all branches, so text size, alignment and stroke width set in one
     * draw stay on it for later draws; branches set the color before each shape they paint.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Context context;
    public final String word;
    /**
     * Kept apart from the paint because paint.setColor replaces the paint's alpha, so the layer
     * opened in draw is what actually applies this value.
     */
    private int alpha = 255;

    public ArtDrawable(Context context, String word) {
        this.context = context;
        this.word = word;
    }

    /** 这个词是不是本类能画的行为/精灵词。 */
    public static boolean isActionWord(String word) {
        // Besides the fixed list, the two patterns accept a one-character size prefix followed by
        // an animal, ball or circle character, or by the square word; a null word gets past
        // contains and then throws at matches.
        return Arrays.asList("\u5c0f\u718a",
                "\u6234\u5e3d\u5b50\u7684\u718a", "\u62ff\u4e66\u7684\u718a", "\u62ff\u7403\u7684\u718a",
                "\u6234\u5e3d\u5b50", "\u62ff\u4e66", "\u62ff\u7403",
                "\u6234\u5e3d\u5b50\u3001\u62ff\u4e66", "\u6234\u5e3d\u5b50\u3001\u62ff\u7403", "\u4e0d\u6234\u5e3d\u5b50\u3001\u62ff\u4e66",
                "\u5750\u4e0b", "\ud83d\udc4f", "\ud83d\udc4b", "\ud83d\ude34", "\ud83d\ude0b").contains(word)
                || word.matches("[\u5927\u5c0f][\u72d7\u732b\u7403\u5706]")
                || word.matches("[\u5927\u5c0f]\u65b9\u5757");
    }

    /**
     * Resolves the resource through the context on every call; nothing is cached.
     */
    public final int colorOf(int colorRes) {
        return context.getColor(colorRes);
    }

    /**
     * Changes the shared paint's color, so any shape drawn after this must set its own color.
     */
    public final void fillOval(Canvas canvas, int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawOval(left, top, right, bottom, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Opens a layer bounded by the current clip, since null bounds are passed; the restore at
        // the end of each branch pops it together with the translate and scale below.
        canvas.saveLayerAlpha(null, alpha);
        canvas.translate(getBounds().left, getBounds().top);
        // For example, bounds of 240 by 200 give a scale of 2 on both axes, while bounds that are
        // not 6:5 stretch the picture unevenly.
        canvas.scale(getBounds().width() / 120f, getBounds().height() / 100f);

        // 坐下与 4 个表情词
        if (word.equals("\u5750\u4e0b") || word.equals("\ud83d\udc4f") || word.equals("\ud83d\udc4b")
                || word.equals("\ud83d\ude34") || word.equals("\ud83d\ude0b")) {
            paint.setTextAlign(Paint.Align.CENTER);
            // Text size is in grid units and is scaled with the canvas, so 70 units at a scale of
            // 2 renders as 140 pixels.
            paint.setTextSize(70);
            paint.setColor(colorOf(R.color.zz_learning_art_ink));
            // This emoji word is not drawn as itself; two other glyphs are drawn, the second at
            // size 40 near the lower right.
            if (word.equals("\ud83d\ude0b")) {
                canvas.drawText("\ud83d\udc3b", 57, 67, paint);
                paint.setTextSize(40);
                canvas.drawText("\ud83c\udf4e", 73, 97, paint);
            } else if (word.equals("\u5750\u4e0b")) {
                // The dark rectangles go first so that the lighter head and body shapes painted
                // next overlap them.
                paint.setColor(colorOf(R.color.zz_learning_art_fur_dark));
                canvas.drawRect(50, 63, 100, 73, paint);
                canvas.drawRect(90, 40, 100, 97, paint);
                canvas.drawRect(50, 73, 58, 97, paint);
                paint.setColor(colorOf(R.color.zz_learning_art_fur));
                canvas.drawCircle(56, 20, 13, paint);
                canvas.drawRoundRect(44, 32, 64, 64, 7, 7, paint);
                canvas.drawRect(54, 56, 82, 69, paint);
                canvas.drawRect(72, 65, 83, 92, paint);
            } else {
                // The remaining emoji words are drawn as their own text, centered at x 60 with
                // baseline y 82.
                canvas.drawText(word, 60, 82, paint);
            }
            // Without this restore, the layer and the transform would stay on the caller's canvas.
            canvas.restore();
            return;
        }

        // 圆/方块
        if (word.matches("[\u5927\u5c0f]\u5706") || word.matches("[\u5927\u5c0f]\u65b9\u5757")) {
            // Size is the radius or half side: the prefix that selects 34 gives a square from 26
            // to 94 across and 21 to 89 down; otherwise 17 is used.
            float size = word.startsWith("\u5927") ? 34 : 17;
            paint.setColor(colorOf(R.color.zz_learning_art_leaf));
            if (word.endsWith("\u5706"))
                canvas.drawCircle(60, 55, size, paint);
            else
                canvas.drawRect(60 - size, 55 - size, 60 + size, 55 + size, paint);
            canvas.restore();
            return;
        }

        // 大/小 狗/猫/球
        if (word.matches("[\u5927\u5c0f][\u72d7\u732b\u7403]")) {
            // The larger prefix gives text size 78, otherwise 42; the glyph is chosen by the last
            // character, and the third alternative covers the ball.
            int size = word.startsWith("\u5927") ? 78 : 42;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size);
            paint.setColor(colorOf(R.color.zz_learning_art_ink));
            canvas.drawText(word.endsWith("\u72d7") ? "\ud83d\udc36"
                    : (word.endsWith("\u732b") ? "\ud83d\udc31" : "\u26bd"), 60, 84, paint);
            canvas.restore();
            return;
        }

        // Every word not caught above ends here, including words isActionWord rejects, so an
        // unknown word still gets a bear.
        int bear = colorOf(R.color.zz_learning_art_fur);
        int bearDark = colorOf(R.color.zz_learning_art_fur_dark);
        int ink = colorOf(R.color.zz_learning_art_ink);
        int muzzle = colorOf(R.color.zz_learning_art_muzzle);
        // Ovals are painted back to front, so the eye, muzzle and nose ovals drawn later sit on
        // top of the head oval.
        fillOval(canvas, bearDark, 25, 10, 47, 34);
        fillOval(canvas, bearDark, 73, 10, 95, 34);
        fillOval(canvas, bear, 27, 18, 93, 79);
        fillOval(canvas, bearDark, 35, 60, 85, 99);
        fillOval(canvas, ink, 43, 39, 48, 46);
        fillOval(canvas, ink, 72, 39, 77, 46);
        fillOval(canvas, muzzle, 45, 47, 75, 66);
        fillOval(canvas, ink, 55, 49, 65, 56);
        // The negated phrase contains the plain phrase, so without the second test a word with the
        // negated form would also get the hat.
        if (word.contains("\u6234\u5e3d\u5b50") && !word.contains("\u4e0d\u6234\u5e3d\u5b50")) {
            paint.setColor(colorOf(R.color.zz_learning_art_leaf));
            canvas.drawRoundRect(36, 4, 84, 24, 6, 6, paint);
            canvas.drawRoundRect(26, 21, 94, 28, 4, 4, paint);
        }
        // Book and ball are exclusive: a word containing both gets only the book, because the ball
        // test sits in the else branch.
        if (word.contains("\u4e66")) {
            paint.setColor(colorOf(R.color.zz_learning_art_book));
            canvas.drawRoundRect(30, 69, 90, 98, 3, 3, paint);
            paint.setColor(colorOf(R.color.zz_learning_art_paper));
            canvas.drawRect(34, 73, 58, 93, paint);
            canvas.drawRect(62, 73, 86, 93, paint);
        } else if (word.contains("\u7403")) {
            fillOval(canvas, colorOf(R.color.zz_learning_art_ball), 45, 69, 79, 100);
            paint.setColor(colorOf(R.color.zz_learning_art_ball_light));
            // This stroke width stays on the shared paint after this draw.
            paint.setStrokeWidth(3);
            canvas.drawLine(62, 71, 62, 98, paint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the field matters for drawing, since the next setColor in draw resets the paint's
        // own alpha.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter sits on the shared paint, so it affects every shape and glyph painted after
        // it is set.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the picture leaves transparent areas and can be faded by
        // alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
