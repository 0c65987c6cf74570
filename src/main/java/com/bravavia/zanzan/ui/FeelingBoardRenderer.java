/*
 * Draws a square-grid puzzle board described by a JSON level and play state onto a Canvas, and
 * maps touch points back to cell indices through the same boardRect so drawing and hit testing
 * agree. drawBoard paints the background, calls drawFrame for the outline and corner prop, then
 * draws each cell, the trace path, and finally a target ring. Every method shares one Paint, so
 * each step sets the style, colour and alpha it needs and returns to FILL afterwards. Sprites come
 * from two sheets of three columns by two rows, decoded once into static fields shared by all
 * instances.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeelingBoardRenderer {
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int[] tileColors = {
        R.color.zz_so_blue,
        R.color.zz_so_orange,
        R.color.zz_so_green,
        R.color.zz_so_purple,
        R.color.zz_sf_red,
        R.color.zz_sf_gold
    };
    public static Bitmap propsBitmap;
    public static Bitmap blocksBitmap;

    public FeelingBoardRenderer(Context context) {
        this.context = context;
        // The sheets are decoded only by the first renderer constructed; later instances reuse
        // them, and drawSprite skips drawing if a sheet is null.
        if (propsBitmap == null) {
            propsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_feeling_props_v36);
        }
        if (blocksBitmap == null) {
            blocksBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_feeling_blocks_v36);
        }
    }

    /** Board area inside a canvas of the given size, shared by drawing and hit testing. */
    public static RectF boardRect(float canvasW, float canvasH) {
        // For a 1000 by 2000 canvas this gives left 100, top 300, right 900, bottom 1780.
        return new RectF(canvasW * 0.10f, canvasH * 0.15f, canvasW * 0.90f, canvasH * 0.89f);
    }

    /** Returns the cell index at (x, y) or -1 if outside the board, for a
     *  board of the given size. */
    public static int cellIndexAt(float x, float y, float canvasW, float canvasH, int boardSize) {
        RectF rect = boardRect(canvasW, canvasH);
        if (!rect.contains(x, y)) return -1;
        // Example: a 1000 by 1000 canvas gives a board of 100,150 to 900,890; with boardSize 4,
        // point (500, 520) gives col 2, row 2, index 10.
        int col = (int) ((x - rect.left) / rect.width() * boardSize);
        int row = (int) ((y - rect.top) / rect.height() * boardSize);
        // The clamps keep col and row in 0..boardSize-1 even if float rounding at the far edge
        // yields boardSize.
        col = Math.min(boardSize - 1, col);
        row = Math.min(boardSize - 1, row);
        return row * boardSize + col;
    }

    public final int resolveColor(int colorRes) {
        return context.getColor(colorRes);
    }

    /**
     * paletteCursor picks the palette slot used to colour a trace path; a negative targetPulse01
     * hides the target ring.
     */
    public void drawBoard(Canvas canvas, float canvasW, float canvasH, JSONObject level,
                          JSONObject state, int paletteCursor, float targetPulse01) {
        // The clip is undone by restoreToCount at the end, so later drawing on the canvas is not
        // clipped.
        int save = canvas.save();
        canvas.clipRect(0, 0, canvasW, canvasH);
        String family = level.optString("kind");
        int themeIndex = level.optInt("theme");
        int size = level.optInt("size");
        RectF board = boardRect(canvasW, canvasH);
        // Cells may be wider than tall because the board is not square; positions use cell and
        // cellH, while strokes and sprites use the smaller cellSize so they stay round and square.
        float cell = board.width() / size;
        float cellH = board.height() / size;
        float cellSize = Math.min(cell, cellH);
        // Trace levels use the water colour for themes 16 and 20 and meadow for the rest; every
        // other kind sits on paper.
        int background = family.equals("trace")
                ? resolveColor(themeIndex == 16 || themeIndex == 20
                        ? R.color.zz_feeling_water : R.color.zz_feeling_meadow)
                : resolveColor(R.color.zz_feeling_paper);
        fillRoundRect(canvas, new RectF(0, 0, canvasW, canvasH), background, canvasW * 0.04f);
        drawFrame(canvas, canvasW, canvasH, board, themeIndex, family);

        JSONArray palette = level.optJSONArray("palette");
        JSONArray cells = state.optJSONArray("cells");
        JSONArray path = state.optJSONArray("path");
        // Cells are visited row-major, the same index order cellIndexAt returns.
        for (int i = 0; i < size * size; i++) {
            int col = i % size;
            int row = i / size;
            float cx = board.left + (col + 0.5f) * cell;
            float cy = board.top + (row + 0.5f) * cellH;
            // Trace cells show only a paper-filled dot with a line-coloured outline; nothing from
            // cells is read for them.
            if (family.equals("trace")) {
                paint.setColor(resolveColor(R.color.zz_feeling_paper));
                canvas.drawCircle(cx, cy, cellSize * 0.15f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(resolveColor(R.color.zz_feeling_line));
                paint.setStrokeWidth(Math.max(1, cellSize * 0.018f));
                canvas.drawCircle(cx, cy, cellSize * 0.15f, paint);
                paint.setStyle(Paint.Style.FILL);
                continue;
            }
            int value = cells.optInt(i, -1);
            RectF rect = new RectF(cx - cell * 0.45f, cy - cellH * 0.43f, cx + cell * 0.45f, cy + cellH * 0.43f);
            // A missing or negative entry is an empty cell, shown as a faint outline at alpha 100.
            if (value < 0) {
                paint.setColor(resolveColor(R.color.zz_feeling_line));
                paint.setAlpha(100);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, cellSize * 0.015f));
                canvas.drawRoundRect(rect, cellSize * 0.08f, cellSize * 0.08f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                continue;
            }
            // Build values pack a palette slot and a height: value / 3 is the slot and value % 3
            // the extra height. floorMod wraps the palette entry into 0..5, even when negative.
            // Value 7 reads palette slot 2 and stacks two sprites.
            int colorIndex = Math.floorMod(
                    palette.optInt(family.equals("build") ? value / 3 : value), tileColors.length);
            if (family.equals("build")) {
                int heightCount = value % 3 + 1;
                for (int h = 0; h < heightCount; h++) {
                    // Each layer is raised 0.18 cellSize above the previous one, and the whole
                    // stack is pushed down 0.09 cellSize per extra level; value 7 draws at cy +
                    // 0.09 and cy - 0.09 cellSize.
                    float py = (value % 3) * cellSize * 0.09f + cy - h * cellSize * 0.18f;
                    if (themeIndex == 10) {
                        drawSprite(canvas, propsBitmap, 4, cx, py, cellSize * 0.85f);
                        paint.setColor(resolveColor(tileColors[colorIndex]));
                        canvas.drawCircle(cx + cellSize * 0.2f, py + cellSize * 0.16f, cellSize * 0.045f, paint);
                    } else {
                        // The blocks sheet is indexed by colorIndex, so its six sprites line up
                        // with tileColors.
                        drawSprite(canvas, blocksBitmap, colorIndex, cx, py, cellSize * 0.88f);
                    }
                }
            } else {
                fillRoundRect(canvas, rect, resolveColor(tileColors[colorIndex]), cellSize * 0.08f);
                // A translucent paper strip near the top edge of the tile, reset to full alpha
                // afterwards.
                paint.setColor(resolveColor(R.color.zz_feeling_paper));
                paint.setAlpha(120);
                canvas.drawRoundRect(rect.left + cellSize * 0.05f, rect.top + cellSize * 0.05f,
                        rect.right - cellSize * 0.05f, rect.top + cellSize * 0.10f,
                        cellSize * 0.03f, cellSize * 0.03f, paint);
                paint.setAlpha(255);
                if (themeIndex == 4) {
                    drawSprite(canvas, propsBitmap, 2, cx, cy, cellSize * 0.86f);
                }
            }
        }

        // The path holds cell indices in visit order, joined by round-capped lines in the colour
        // of palette slot paletteCursor.
        if (family.equals("trace") && path.length() > 0) {
            int cursor = Math.floorMod(palette.optInt(paletteCursor), tileColors.length);
            paint.setColor(resolveColor(tileColors[cursor]));
            paint.setStrokeWidth(cellSize * 0.08f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 1; i < path.length(); i++) {
                int a = path.optInt(i - 1);
                int b = path.optInt(i);
                canvas.drawLine(
                        board.left + (a % size + 0.5f) * cell,
                        board.top + (a / size + 0.5f) * cellH,
                        board.left + (b % size + 0.5f) * cell,
                        board.top + (b / size + 0.5f) * cellH,
                        paint);
            }
            // The last path entry is the current end of the trace; themes 16/20 and 19/21 mark it
            // with the same props drawFrame places in the corner, others with a plain dot.
            int touch = path.optInt(path.length() - 1);
            float touchX = board.left + (touch % size + 0.5f) * cell;
            float touchY = board.top + (touch / size + 0.5f) * cellH;
            if (themeIndex == 16 || themeIndex == 20) {
                drawSprite(canvas, propsBitmap, 0, touchX, touchY, cellSize * 0.95f);
            } else if (themeIndex == 19 || themeIndex == 21) {
                drawSprite(canvas, propsBitmap, 1, touchX, touchY, cellSize * 0.95f);
            } else {
                paint.setColor(resolveColor(tileColors[cursor]));
                canvas.drawCircle(touchX, touchY, cellSize * 0.16f, paint);
            }
        }

        if (targetPulse01 >= 0) {
            JSONArray targets = level.optJSONArray("targets");
            // The pulse value picks which target to ring: with 4 targets, 0.6 gives index 2 and
            // 1.0 gives 4, clamped to 3.
            int steps = Math.min(targets.length() - 1, (int) (targets.length() * targetPulse01));
            int target = targets.optInt(steps);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(resolveColor(R.color.zz_feeling_accent));
            paint.setStrokeWidth(Math.max(2, cellSize * 0.035f));
            canvas.drawCircle(board.left + (target % size + 0.5f) * cell,
                    board.top + (target / size + 0.5f) * cellH, cellSize * 0.25f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Only mosaic levels get the wooden outline, drawn 2.5% outside the board, plus extra strokes
     * for themes 0, 2 and 7; every family gets the corner prop.
     */
    public final void drawFrame(Canvas canvas, float w, float h, RectF board, int theme, String family) {
        paint.setStrokeWidth(w * 0.012f);
        paint.setColor(resolveColor(R.color.zz_feeling_wood));
        paint.setStyle(Paint.Style.STROKE);
        if (family.equals("mosaic")) {
            RectF frame = new RectF(board);
            frame.inset(-w * 0.025f, -h * 0.025f);
            canvas.drawRoundRect(frame, w * 0.015f, w * 0.015f, paint);
            if (theme == 2) {
                paint.setStrokeWidth(w * 0.035f);
                canvas.drawLine(frame.left - w * 0.012f, frame.top, frame.left - w * 0.012f, frame.bottom, paint);
            }
            if (theme == 7) {
                paint.setStrokeWidth(w * 0.018f);
                canvas.drawLine(frame.left - w * 0.025f, frame.top - h * 0.08f, frame.left - w * 0.025f, h * 0.97f, paint);
            }
            if (theme == 0) {
                paint.setStrokeWidth(h * 0.018f);
                canvas.drawLine(w * 0.04f, h * 0.95f, w * 0.96f, h * 0.95f, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // Corner prop sprite for the theme, -1 for none.
        int prop;
        if (theme == 2 || theme == 9 || theme == 18) {
            prop = 3;
        } else if (theme == 4 || theme == 17) {
            prop = 2;
        } else if (theme == 16 || theme == 20) {
            prop = 0;
        } else if (theme == 19 || theme == 21) {
            prop = 1;
        } else if (theme == 6 || theme == 11 || theme == 15 || theme == 23) {
            prop = 5;
        } else {
            prop = -1;
        }
        if (prop >= 0) {
            // The prop is centred near the top-right corner at 18% of the canvas's shorter side.
            drawSprite(canvas, propsBitmap, prop, w * 0.90f, h * 0.07f, Math.min(w, h) * 0.18f);
        }
    }

    /**
     * Leaves the shared paint in FILL with the given colour.
     */
    public final void fillRoundRect(Canvas canvas, RectF rect, int color, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    public final void drawSprite(Canvas canvas, Bitmap sheet, int index, float cx, float cy, float size) {
        if (sheet == null) return;
        // Index runs row-major over three columns and two rows, so index 4 is column 1, row 1.
        int cellW = sheet.getWidth() / 3;
        int cellH = sheet.getHeight() / 2;
        int col = index % 3;
        int row = index / 3;
        // Full alpha here keeps a faded alpha from earlier steps from dimming the sprite.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        Rect src = new Rect(col * cellW, row * cellH, (col + 1) * cellW, (row + 1) * cellH);
        // The sprite is drawn as a square of side size centred on (cx, cy).
        RectF dst = new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawBitmap(sheet, src, dst, paint);
    }
}
