/*
 * Draws a square answer icon for one option of a puzzle's configuration, in a 100 by 100 space
 * that draw maps onto the drawable's bounds. draw first lets the strategy glyph renderer try the
 * option text. When that renderer is absent or declines, draw picks one picture: board previews or
 * goal tiles for the first few options of the puzzle's first "before" entry, and otherwise a card,
 * an icon drawable or a figure from tileRenderer, chosen by keywords in the text. All shapes share
 * one Paint and Path, so each helper sets the style it needs and leaves the paint in fill style.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeelingIconDrawable extends Drawable {
    public final Context context;
    public final JSONObject puzzle;
    public final JSONObject config;
    public final int index;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    /**
     * Opacity for the whole icon. draw uses an offscreen layer only when this is below 255.
     */
    private int alpha = 255;
    public final StrategySprite glyphRenderer;
    public final PigDrawer tileRenderer = new PigDrawer();
    public final IconDrawable noteIcon;
    public final IconDrawable clueIcon;
    public final IconDrawable clockIcon;
    public final IconDrawable paintIcon;
    public final SelectableFrameDrawable goalDrawable;

    public FeelingIconDrawable(
            Context context,
            JSONObject puzzle,
            JSONObject config,
            int index
    ) {
        this.context = context;
        this.puzzle = puzzle;
        this.config = config;
        this.index = index;
        // Requires config to hold an "options" array. The glyph renderer is built only when the
        // option text maps to a strategy index of 0 or more; otherwise it stays null and draw goes
        // straight to its fallbacks.
        int strategyIndex = StrategySprite.strategyIndex(
                config.optJSONArray("options").optString(index));
        glyphRenderer = strategyIndex >= 0 ? new StrategySprite(context) : null;
        PigDrawer.loadRig(context.getResources());
        noteIcon = new IconDrawable(context, "note");
        clueIcon = new IconDrawable(context, "clue");
        clockIcon = new IconDrawable(context, "clock");
        paintIcon = new IconDrawable(context, "paint");
        goalDrawable = new SelectableFrameDrawable(context);
    }

    public static void restoreCanvas(Canvas canvas, int checkpoint) {
        canvas.restoreToCount(checkpoint);
    }

    public int color(int id) {
        return context.getColor(id);
    }

    /**
     * Paints a layered card in icon units: an offset shadow, the card body, a green face, an edge
     * tab with a highlight dot and a vertical edge line. It then resets the paint to fill style.
     */
    public void drawCard(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_sl_shadow));
        canvas.drawRoundRect(20f, 16f, 83f, 91f, 9f, 9f, paint);
        paint.setColor(color(R.color.zz_sl_card));
        canvas.drawRoundRect(17f, 10f, 80f, 85f, 8f, 8f, paint);
        paint.setColor(color(R.color.zz_guided_green));
        canvas.drawRoundRect(17f, 10f, 72f, 83f, 8f, 8f, paint);
        paint.setColor(color(R.color.zz_sl_edge));
        canvas.drawRoundRect(60f, 36f, 86f, 58f, 5f, 5f, paint);
        paint.setColor(color(R.color.zz_sl_highlight));
        canvas.drawCircle(76f, 47f, 3f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color(R.color.zz_sl_edge));
        canvas.drawLine(26f, 17f, 26f, 77f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills a closed shape made of two cubic curves that start and end at (22, 78). It then
     * strokes a quadratic line across the shape with three short strokes along it; rewind lets the
     * one Path serve both outlines.
     */
    public void drawCurve(Canvas canvas) {
        path.rewind();
        path.moveTo(22f, 78f);
        path.cubicTo(0f, 43f, 53f, 5f, 87f, 17f);
        path.cubicTo(94f, 54f, 62f, 94f, 22f, 78f);
        paint.setColor(color(R.color.zz_so_green));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(color(R.color.zz_guided_green));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        path.rewind();
        path.moveTo(14f, 92f);
        path.quadTo(39f, 53f, 72f, 29f);
        canvas.drawPath(path, paint);
        // The short strokes start at x = 31, 43 and 55, and each one sits 13 units higher than the
        // one before.
        for (int i = 0; i < 3; i++) {
            int x = 31 + i * 12;
            canvas.drawLine(x, 70 - i * 13, x - 3, 48 - i * 10, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // saveLayerAlpha blends everything drawn below at the current alpha, while at full opacity
        // a plain save is enough. The checkpoint restored at the end also undoes the translate and
        // scale.
        int checkpoint = alpha < 255 ? canvas.saveLayerAlpha(null, alpha) : canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 0 to 100 drawing space onto the bounds; for example, bounds 48 pixels square
        // give a scale of 0.48 on each axis.
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
        String text = config.optJSONArray("options").optString(index);
        String type = puzzle.optString("kind");
        // When drawStrategy returns false it has drawn nothing, so the pictures below take over.
        if (glyphRenderer == null || !glyphRenderer.drawStrategy(canvas, text, 100f)) {
            // The board and goal pictures apply only when config is the very same object as the
            // first "before" entry (a reference check, not equal content) and the option index is
            // 0, 1 or 2.
            if (type.equals("interest")
                    && config == puzzle.optJSONArray("before").optJSONObject(0)
                    && index < 3) {
                JSONArray boards = puzzle.optJSONArray("boards");
                // Options 0 and 1 show their own board at full size; option 2 shows boards 0 and 1
                // side by side.
                if (index < 2) {
                    drawBoard(canvas, boards.optJSONObject(index), 0f, 0f, 100f, 100f);
                } else {
                    drawBoard(canvas, boards.optJSONObject(0), 0f, 15f, 48f, 85f);
                    drawBoard(canvas, boards.optJSONObject(1), 52f, 15f, 100f, 85f);
                }
            } else if (type.equals("goal")
                    && config == puzzle.optJSONArray("before").optJSONObject(0)
                    && index < 3) {
                goalDrawable.setBounds(2, 10, 98, 90);
                goalDrawable.draw(canvas);
                // Draws index + 1 tiles, each 20 units wide and 25 apart. The index * 12.5 shift
                // keeps the row centred on x = 35; for example, index 2 gives left edges of 0, 25
                // and 50.
                for (int i = 0; i <= index; i++) {
                    float left = 25f + i * 25f - index * 12.5f;
                    drawTile(canvas, left, 34f,
                            left + 20f, 61f, color(R.color.zz_so_green));
                }
            } else if (text.contains("不想说") || text.contains("不分享")) {
                drawCard(canvas);
            } else if (text.contains("不确定") || text.contains("说不清")
                    || text.contains("不知道")) {
                drawIcon(canvas, clueIcon);
            } else if (text.contains("开心") || text.contains("难过")
                    || text.contains("生气") || text.contains("担心")
                    || text.contains("平静")) {
                // Mood index passed to drawWithMood. When several of these keywords appear, the
                // earliest test in this chain decides, and text that has only the group's first
                // keyword gets 0.
                int mood = text.contains("难过") ? 2
                        : text.contains("生气") ? 1
                        : text.contains("担心") ? 12
                        : text.contains("平静") ? 13 : 0;
                // A separate save keeps this transform from leaking into the outer one: the origin
                // moves to (50, 99), the bottom centre of the icon space, and the scale is 0.48.
                int panda = canvas.save();
                canvas.translate(50f, 99f);
                canvas.scale(0.48f, 0.48f);
                tileRenderer.drawWithMood(canvas, mood, 1.25f, true, false, false);
                restoreCanvas(canvas, panda);
            } else if (text.contains("休息") || text.contains("暂停")
                    || text.contains("停") || text.contains("暂时")) {
                drawIcon(canvas, clockIcon);
            } else if (text.contains("陪") || text.contains("帮助")
                    || text.contains("成人")) {
                // Draws the figure with mood 11 toward the left, then draws the note icon beside
                // it in the box from (58, 26) to (98, 82).
                int panda = canvas.save();
                canvas.translate(34f, 99f);
                canvas.scale(0.4f, 0.4f);
                tileRenderer.drawWithMood(canvas, 11, 1.25f, true, false, false);
                restoreCanvas(canvas, panda);
                drawIconBounds(canvas, noteIcon, 58, 26, 98, 82);
            } else if (text.contains("试") || text.contains("活动")
                    || text.contains("办法") || text.contains("方式")) {
                drawIcon(canvas, paintIcon);
            } else {
                drawIcon(canvas, noteIcon);
            }
        }
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Colour resources that paletteColor indexes into; there are six entries.
     */
    private static final int[] CORPUS_PALETTE = new int[] {
            R.color.zz_so_blue,
            R.color.zz_so_orange,
            R.color.zz_so_green,
            R.color.zz_so_purple,
            R.color.zz_sf_red,
            R.color.zz_sf_gold,
    };

    /**
     * floorMod maps any int into the palette range; for example, 7 picks entry 1 and -1 picks
     * entry 5.
     */
    public int
    paletteColor(int id) {
        return color(CORPUS_PALETTE[Math.floorMod(id, CORPUS_PALETTE.length)]);
    }

    /**
     * Draws a board preview scaled into the given rectangle, using the layout's "kind", "size"
     * (default 3), "initial" cell values and "palette". A null layout draws nothing.
     */
    public void drawBoard(Canvas canvas, JSONObject layout, float left, float top,
                           float right, float bottom) {
        if (layout == null) return;
        int checkpoint = canvas.save();
        canvas.translate(left, top);
        canvas.scale((right - left) / 100f, (bottom - top) / 100f);
        goalDrawable.setBounds(0, 0, 100, 100);
        goalDrawable.draw(canvas);
        String type = layout.optString("kind");
        int size = layout.optInt("size", 3);
        JSONArray cells = layout.optJSONArray("initial");
        JSONArray colors = layout.optJSONArray("palette");
        // The grid spans 76 units inside a 12-unit margin. Size 3 gives cells of about 25.3 units,
        // so cell 4 starts at (37.3, 37.3).
        float cell = 76f / size;
        for (int i = 0; i < size * size; i++) {
            float x = 12f + (i % size) * cell;
            float y = 12f + (i / size) * cell;
            // Trace boards show only a small dot in each cell and ignore the values and the
            // palette.
            if (type.equals("trace")) {
                paint.setColor(color(R.color.zz_sl_card));
                canvas.drawCircle(x + cell / 2f, y + cell / 2f, cell * 0.17f, paint);
                continue;
            }
            // A missing "initial" array, or a missing entry in it, counts as -1, which marks an
            // empty cell.
            int value = cells == null ? -1 : cells.optInt(i, -1);
            if (value < 0) {
                // Needs a "palette" array. Empty cells take palette entries 0 to 3 in turn by i %
                // 4. On build boards, every empty cell gets a lower tile and only even indexes
                // also get an upper tile.
                int itemColor = paletteColor(colors.optInt(i % 4));
                if (type.equals("build")) {
                    drawTile(canvas, x + 2f, y + cell * 0.43f,
                            x + cell - 3f, y + cell - 3f, itemColor);
                    if (i % 2 == 0) {
                        drawTile(canvas, x + 5f, y + cell * 0.12f,
                                x + cell - 6f, y + cell * 0.53f, itemColor);
                    }
                } else {
                    drawTile(canvas, x + 2f, y + 2f,
                            x + cell - 3f, y + cell - 3f, itemColor);
                }
            } else {
                // Filled build cells use value / 3 as the palette position, so values 6, 7 and 8
                // all use position 2; other kinds use the value directly.
                drawTile(canvas, x + 1f, y + 1f, x + cell - 2f, y + cell - 2f,
                        paletteColor(colors.optInt(type.equals("build") ? value / 3 : value)));
            }
        }
        restoreCanvas(canvas, checkpoint);
    }

    public void drawIcon(Canvas canvas, Drawable drawable) {
        drawable.setBounds(2, 2, 98, 98);
        drawable.draw(canvas);
    }

    public void drawIconBounds(Canvas canvas, Drawable drawable,
                                int left, int top, int right, int bottom) {
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * Draws a rounded tile with a shadow shifted 3 units down, the body colour, and a translucent
     * highlight strip along the top edge. The shared paint is left opaque and in fill style.
     */
    public void drawTile(Canvas canvas, float left, float top,
                          float right, float bottom, int tileColor) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_sl_shadow));
        canvas.drawRoundRect(left, top + 3f, right, bottom + 3f, 3f, 3f, paint);
        paint.setColor(tileColor);
        canvas.drawRoundRect(left, top, right, bottom, 3f, 3f, paint);
        paint.setColor(color(R.color.zz_sl_highlight));
        paint.setAlpha(140);
        canvas.drawRoundRect(left + 2f, top + 2f, right - 2f, top + 4f, 2f, 2f, paint);
        paint.setAlpha(255);
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha is kept here instead of on the paint, so the layer in draw fades the child
        // drawables as well as the shapes.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter affects only shapes drawn with the shared paint.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
