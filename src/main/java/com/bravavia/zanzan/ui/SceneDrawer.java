/*
 * Renders a card's association scene either as one background image or as a scene built from
 * coordinates. drawScene first requires a scene array, then fills the card with the picture185
 * image when that value is a recognized resource key. Otherwise it paints a sky-and-ground
 * backdrop on a 100 by 100 grid and draws each scene item centered at its x and y, rotated and
 * scaled. Item pictures come from several drawable lookups, are created once per word and kept in
 * drawableCache, and words with no picture fall back to drawItemShape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 多图联想场景绘制器。*/
public final class SceneDrawer {
    /**
     * Shared with drawItemShape, whose branches switch style and stroke width; it resets style and
     * cap at its start so earlier changes do not leak in.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds background drawables keyed by the picture185 value and item drawables keyed by word in
     * one map; entries are added here and never removed.
     */
    public final Map<String, Drawable> drawableCache = new HashMap<>();
    public final Context context;

    public SceneDrawer(Context context) {
        this.context = context;
    }

    /** 词条是不是场景里能画的元素。 */
    public static boolean isSceneItem(String word) {
        // Accepts every word that one of the drawable lookups in drawScene recognizes, plus a
        // fixed set of words handled only as shapes.
        return word.equals("书包") || AnimalDrawable.nameToIndex(word) >= 0
                || word.equals("story-water") || word.equals("story-key")
                || word.equals("story-stone") || word.equals("story-bubble")
                || word.equals("narrow-bridge") || word.equals("wide-bridge")
                || word.equals("tree") || word.equals("flower")
                || SpriteDrawable.wordToIndex(word) >= 0
                || CupDrawable.indexOfSprite(word) >= 0
                || GamePropDrawable.propIndexFor(word) >= 0
                || Arrays.asList("clock", "cloud", "rain", "puddle", "cancelled-picnic",
                "broken-bridge", "supported-bridge").contains(word);
    }

    /** contentJson 是否带有场景元素数组 (`scene`)。*/
    public static boolean hasScene(JSONObject content) {
        // A scene value that is not a JSON array also counts as no scene.
        return content != null && content.optJSONArray("scene") != null;
    }

    /**
     * 画多图联想场景: 有可用的 `picture185` 时直接用图铺满卡片; 否则画色块底,
     * 再逐个画 `scene` 里的元素。每个元素依自身 word 取图 (动物/精灵/物件表查询)、
     * 缺图时回退画形状, x/y 是中心点、size 是边长、rotation 是角度。 */
    public boolean drawScene(Canvas canvas, JSONObject content, RectF card) {
        // Returning false tells the caller that nothing was drawn, so it can draw the card another
        // way.
        if (!hasScene(content)) return false;
        String background = content.optString("picture185");
        if (ResourceDrawable.isResourceKey(background)) {
            Drawable backgroundDrawable = drawableCache.get(background);
            if (backgroundDrawable == null) {
                backgroundDrawable = new ResourceDrawable(context, background);
                drawableCache.put(background, backgroundDrawable);
            }
            // Clips to a rounded rectangle with a radius of 6% of the card width, so a card 300
            // wide gets 18-pixel corners; restoreToCount removes the clip afterwards.
            int saved = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(card, card.width() * 0.06f, card.width() * 0.06f, Path.Direction.CW);
            canvas.clipPath(clip);
            // setBounds takes ints, so the card edges are rounded.
            backgroundDrawable.setBounds(Math.round(card.left), Math.round(card.top),
                    Math.round(card.right), Math.round(card.bottom));
            backgroundDrawable.draw(canvas);
            canvas.restoreToCount(saved);
            return true;
        }
        int saved = canvas.save();
        Path clip = new Path();
        clip.addRoundRect(card, card.width() * 0.06f, card.width() * 0.06f, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.translate(card.left, card.top);
        // From here, x, y and size are percentages of the card: on a 300 by 200 card, an item at x
        // 50, y 80 lands at pixel 150, 160.
        canvas.scale(card.width() / 100f, card.height() / 100f);
        paint.setColor(Color.rgb(225, 245, 255));
        canvas.drawRect(0, 0, 100, 100, paint);
        paint.setColor(Color.rgb(204, 228, 171));
        // Both ground ovals run past the grid edges and are trimmed by the rounded clip.
        canvas.drawOval(-25, 72, 125, 118, paint);
        paint.setColor(Color.rgb(246, 239, 208));
        canvas.drawOval(5, 83, 96, 106, paint);

        JSONArray items = content.optJSONArray("scene");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String word = item.optString("word");
            float x = (float) item.optDouble("x");
            float y = (float) item.optDouble("y");
            float size = (float) item.optDouble("size");
            // Each item gets its own save so its translate, rotate and scale do not add up across
            // items.
            int itemSaved = canvas.save();
            canvas.translate(x, y);
            // A missing rotation defaults to 0, while x, y and size have no default here.
            canvas.rotate((float) item.optDouble("rotation", 0));

            // Lookup order decides ties: animal, then flower, sprite, cup and prop, so a word
            // known to several tables uses the first one; misses are not cached and are looked up
            // again on every draw.
            Drawable drawable = drawableCache.get(word);
            if (drawable == null) {
                int spriteTableIndex = SpriteDrawable.wordToIndex(word);
                if (AnimalDrawable.nameToIndex(word) >= 0) {
                    drawable = new AnimalDrawable(context, word);
                } else if (word.equals("flower")) {
                    drawable = new ItemIconDrawable(context, "\u82b1");
                } else if (spriteTableIndex >= 0) {
                    drawable = new SpriteDrawable(context, spriteTableIndex);
                } else if (CupDrawable.indexOfSprite(word) >= 0) {
                    drawable = new CupDrawable(context, word);
                } else if (GamePropDrawable.propIndexFor(word) >= 0) {
                    drawable = new GamePropDrawable(context, word);
                }
                if (drawable != null) drawableCache.put(word, drawable);
            }
            if (drawable != null) {
                float half = size / 2;
                // Bounds are centered on the item origin, so size 30 spans -15 to 15.
                drawable.setBounds(Math.round(-half), Math.round(-half), Math.round(half), Math.round(half));
                drawable.draw(canvas);
            } else {
                // 动物/精灵/物件表里都没有图 (如 书包、story-*): 回退画形状
                canvas.scale(size / 100f, size / 100f);
                drawItemShape(canvas, word);
            }
            canvas.restoreToCount(itemSaved);
        }
        // Removes the card clip and the grid transform in one step.
        canvas.restoreToCount(saved);
        return true;
    }

    /** 无对应美术时画的简笔形状, 坐标以元素中心为原点、边长 100。 */
    public final void drawItemShape(Canvas canvas, String word) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (word.equals("\u4e66\u5305")) {
            paint.setColor(Color.rgb(48, 103, 155));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9f);
            // Start 180 with sweep 180 draws the upper half of the oval as an open stroke above
            // the body.
            canvas.drawArc(-24, -45, 24, -1, 180, 180, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(79, 149, 210));
            canvas.drawRoundRect(-38, -22, 38, 44, 10, 10, paint);
            paint.setColor(Color.rgb(207, 232, 246));
            canvas.drawRoundRect(-26, 6, 26, 32, 6, 6, paint);
            paint.setColor(Color.rgb(44, 105, 154));
            paint.setStrokeWidth(3f);
            canvas.drawLine(-26, 10, 26, 10, paint);
            return;
        }
        if (word.equals("story-water")) {
            paint.setColor(Color.rgb(99, 185, 225));
            canvas.drawRoundRect(-49, -44, 49, 44, 12, 12, paint);
            paint.setColor(Color.rgb(197, 234, 247));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            // Draws three wave arcs, at offsets -25, 0 and 25.
            for (int i = -25; i <= 25; i += 25)
                canvas.drawArc(-40, i - 8, 40, i + 9, 15, 150, false, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (word.equals("story-bubble")) {
            // An alpha of 100 out of 255 keeps the fill see-through, and the outline is drawn on
            // top at full opacity.
            paint.setColor(Color.argb(100, 160, 226, 245));
            canvas.drawCircle(0, 0, 47, paint);
            paint.setColor(Color.rgb(54, 137, 178));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            canvas.drawCircle(0, 0, 47, paint);
            paint.setColor(Color.WHITE);
            // The highlight is still drawn as a stroke, because the style is set back to fill only
            // after this.
            canvas.drawArc(-35, -35, 35, 35, 210, 55, false, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (word.equals("story-stone")) {
            paint.setColor(Color.rgb(126, 146, 152));
            canvas.drawRoundRect(-36, -42, 37, 42, 20, 20, paint);
            paint.setColor(Color.rgb(166, 183, 186));
            canvas.drawOval(-25, -31, 22, 0, paint);
            return;
        }
        if (word.equals("story-key")) {
            paint.setColor(Color.rgb(183, 125, 36));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(11f);
            canvas.drawCircle(-22, 0, 19, paint);
            canvas.drawLine(-2, 0, 41, 0, paint);
            canvas.drawLine(24, 0, 24, 18, paint);
            canvas.drawLine(40, 0, 40, 18, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (word.equals("narrow-bridge") || word.equals("wide-bridge")) {
            // The deck is symmetric about 0 through -railTop: wide runs from -29 to 29 (58 units),
            // narrow from -12 to 12.
            float railTop = word.equals("wide-bridge") ? -29 : -12;
            paint.setColor(Color.rgb(88, 181, 218));
            canvas.drawRoundRect(-47, -47, 47, 47, 10, 10, paint);
            paint.setColor(Color.rgb(193, 139, 67));
            canvas.drawRect(-50, railTop, 50, -railTop, paint);
            paint.setColor(Color.rgb(112, 79, 40));
            paint.setStrokeWidth(3f);
            // Planks are drawn at x -40, -24, -8, 8, 24 and 40.
            for (int x = -40; x < 50; x += 16) canvas.drawLine(x, railTop, x, -railTop, paint);
            return;
        }
        if (word.equals("cloud") || word.equals("rain")) {
            // Rain reuses the cloud shape in gray and adds four drops at x -30, -10, 10 and 30,
            // each slanting 6 units left.
            paint.setColor(word.equals("rain") ? Color.rgb(146, 177, 193) : Color.WHITE);
            canvas.drawRoundRect(-42, -12, 42, 15, 14, 14, paint);
            canvas.drawCircle(-18, -17, 20, paint);
            canvas.drawCircle(12, -21, 26, paint);
            if (word.equals("rain")) {
                paint.setColor(Color.rgb(57, 144, 206));
                paint.setStrokeWidth(5f);
                for (int x = -30; x <= 30; x += 20) canvas.drawLine(x, 25, x - 6, 43, paint);
            }
            return;
        }
        if (word.equals("puddle")) {
            paint.setColor(Color.rgb(107, 190, 222));
            canvas.drawOval(-48, -13, 48, 26, paint);
            paint.setColor(Color.rgb(202, 241, 249));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            canvas.drawOval(-31, -5, 33, 15, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        // narrow-bridge and wide-bridge are caught above, so among scene words only broken-bridge
        // and supported-bridge reach this branch; broken leaves out the middle post and dips the
        // rail's midpoint to y 18.
        if (word.endsWith("bridge")) {
            boolean broken = word.equals("broken-bridge");
            paint.setColor(Color.rgb(87, 173, 202));
            canvas.drawOval(-45, 5, 45, 44, paint);
            paint.setColor(Color.rgb(120, 82, 48));
            canvas.drawRoundRect(-43, -9, -30, 39, 3, 3, paint);
            canvas.drawRoundRect(30, -9, 43, 39, 3, 3, paint);
            if (!broken) canvas.drawRoundRect(-8, -8, 8, 39, 3, 3, paint);
            paint.setColor(Color.rgb(226, 176, 99));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12f);
            Path rail = new Path();
            rail.moveTo(-48, -12);
            rail.lineTo(-18, -12);
            rail.lineTo(0, broken ? 18 : -12);
            rail.lineTo(18, -12);
            rail.lineTo(48, -12);
            canvas.drawPath(rail, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (word.equals("clock")) {
            paint.setColor(Color.rgb(218, 162, 67));
            canvas.drawCircle(0, 0, 43, paint);
            paint.setColor(Color.rgb(255, 251, 231));
            canvas.drawCircle(0, 0, 35, paint);
            paint.setColor(Color.rgb(59, 86, 70));
            paint.setStrokeWidth(5f);
            canvas.drawLine(0, 0, 0, -23, paint);
            canvas.drawLine(0, 0, 20, 7, paint);
            return;
        }
        if (word.equals("cancelled-picnic")) {
            paint.setColor(Color.rgb(238, 196, 127));
            canvas.drawRoundRect(-42, -21, 42, 35, 4, 4, paint);
            paint.setColor(Color.rgb(176, 113, 58));
            paint.setStrokeWidth(4f);
            // Draws four slats, at x -30, -10, 10 and 30.
            for (int x = -30; x < 40; x += 20) canvas.drawLine(x, -20, x, 35, paint);
            paint.setColor(Color.rgb(189, 58, 41));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8f);
            // The ring and diagonal are stroked over the basket, so they are drawn after it.
            canvas.drawCircle(0, 0, 43, paint);
            canvas.drawLine(-30, -30, 30, 30, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

}
