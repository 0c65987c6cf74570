/*
 * Turns a puzzle's JSON and a heights array, indexed as row * size + column, into canvas drawings.
 * drawModelPanels lays out either two cube grids side by side (reference and player) or bar charts
 * of the target's front and right views above the player's grid; drawVisualBoard draws one grid
 * alone. drawCubeGrid paints floor diamonds and then stacked cubes whose faces go through
 * drawStroke. drawStroke uses the visualMode field to choose between a WoodCubeRenderer, made on
 * first use, and plain outlined polygons. visualMode keeps its value after each call, and every
 * method reuses the one Paint and Path, setting the style and colour it needs.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

/**
 * Draws isometric cube models, their side views and captioned panels on a
 * canvas.
 */
public final class ViewRenderer {

    public final Context context;
    public final float density;
    public final int paperColor;
    public final int inkColor;
    public final int goldColor;
    public final int greenColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final CachedTextRenderer textHelper = new CachedTextRenderer();

    /**
     * Chooses how drawStroke renders cube faces. drawVisualBoard turns it on, drawModelPanels sets
     * it from the puzzle, and the last value stays for later calls.
     */
    public boolean visualMode;
    public WoodCubeRenderer strokeRenderer;

    public ViewRenderer(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        paperColor = context.getColor(R.color.zz_guided_paper);
        inkColor = context.getColor(R.color.zz_guided_ink);
        goldColor = context.getColor(R.color.zz_guided_gold);
        greenColor = context.getColor(R.color.zz_guided_green);
    }

    /**
     * Largest cube unit that fits. The floor diamond needs 2 * side units of width; the height
     * must hold side units of floor, maximum stacked cubes and half a unit of room. For a 200 by
     * 300 box with side 4 and maximum 3, min(25, 40) gives 25.
     */
    public static float cellSize(RectF bounds, int side, int maximum) {
        return Math.min(bounds.width() / (2f * side),
                bounds.height() / (maximum + side + 0.5f));
    }

    public void drawVisualBoard(
            Canvas canvas,
            RectF bounds,
            JSONObject puzzle,
            JSONArray heights,
            int rotation,
            int focusIndex
    ) {
        visualMode = true;
        drawCubeGrid(canvas, bounds, heights, puzzle.optInt("size"),
                puzzle.optInt("maximum"), rotation, focusIndex);
    }

    /**
     * p holds the x, y pairs of one face. In visual mode the face goes to the wood renderer with
     * colorSeed and side, and that renderer is created on first use; otherwise fallbackColor fills
     * an outlined polygon.
     */
    public void drawStroke(
            Canvas canvas,
            int fallbackColor,
            int colorSeed,
            int side,
            float... p
    ) {
        if (visualMode) {
            if (strokeRenderer == null) {
                strokeRenderer = new WoodCubeRenderer(context);
            }
            strokeRenderer.drawFace(canvas, colorSeed, side, p);
        } else {
            drawPolygon(canvas, fallbackColor, p);
        }
    }

    public void drawModelPanels(
            Canvas canvas,
            float width,
            float height,
            JSONObject puzzle,
            JSONArray heights,
            int rotation,
            int focusIndex
    ) {
        // Set from the puzzle on every call, so an earlier drawVisualBoard cannot leave visual
        // mode on here.
        visualMode = puzzle.optBoolean("visualMaker234");
        // 8 dp gap between panels, converted with the display density.
        float gap = 8f * density;
        int side = puzzle.optInt("size");
        int maximum = puzzle.optInt("maximum");
        JSONArray target = puzzle.optJSONArray("solution");
        // Exact puzzles compare whole models. The reference grid shows the solution with focus -1,
        // which matches no column index, so it highlights nothing.
        if (puzzle.optBoolean("exact")) {
            RectF left = drawPanel(canvas,
                    new RectF(0f, 0f, (width - gap) / 2f, height),
                    context.getString(R.string.zz_mk_reference));
            RectF right = drawPanel(canvas,
                    new RectF((gap + width) / 2f, 0f, width, height),
                    context.getString(R.string.zz_mk_yours));
            // Both grids start at the larger of the two content tops, so a wrapped title on one
            // side does not shift or shrink only that model.
            left.top = right.top = Math.max(left.top, right.top);
            drawCubeGrid(canvas, left, target, side, maximum, rotation, -1);
            drawCubeGrid(canvas, right, heights, side, maximum, rotation, focusIndex);
            return;
        }

        // For other puzzles, the upper 47% of the height holds bar charts of the solution's front
        // and right views, and the player's grid fills the area below the gap.
        float top = height * 0.47f;
        drawColumnBars(canvas,
                new RectF(0f, 0f, (width - gap) / 2f, top),
                BridgeRules.viewHeights(target, side, false),
                maximum, context.getString(R.string.zz_mk_front));
        drawColumnBars(canvas,
                new RectF((width + gap) / 2f, 0f, width, top),
                BridgeRules.viewHeights(target, side, true),
                maximum, context.getString(R.string.zz_mk_right));
        drawCubeGrid(canvas,
                drawPanel(canvas, new RectF(0f, top + gap, width, height),
                        context.getString(R.string.zz_mk_yours)),
                heights, side, maximum, rotation, focusIndex);
    }

    /**
     * Sets the same bold caption font as measureCaption, so the heights it reports match what is
     * drawn.
     */
    public void drawCaption(Canvas canvas, String text, RectF bounds) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inkColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(
                context.getResources().getDimension(R.dimen.zz_model_caption));
        textHelper.drawText(canvas, text, paint, bounds.left, bounds.top,
                bounds.width());
    }

    public float measureCaption(String text, float width) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(
                context.getResources().getDimension(R.dimen.zz_model_caption));
        return textHelper.measureHeight(text, width, paint);
    }

    public void drawCubeGrid(
            Canvas canvas,
            RectF bounds,
            JSONArray heights,
            int side,
            int maximum,
            int rotation,
            int focusIndex
    ) {
        float unit = cellSize(bounds, side, maximum);
        float originX = bounds.centerX();
        // Moves the origin vertically so the floor and the tallest possible stacks sit centred: a
        // larger maximum pushes the floor down, and a larger side pulls it up.
        float originY = bounds.centerY()
                + (maximum - side) * unit / 2f;
        for (int viewY = 0; viewY < side; viewY++) {
            for (int viewX = 0; viewX < side; viewX++) {
                int rotatedX = viewX;
                int rotatedY = viewY;
                // Each pass turns the view cell a quarter turn, (x, y) to (side - 1 - y, x), to
                // find which column of heights it shows. With side 3 and rotation 1, view cell (0,
                // 0) reads column (2, 0), index 2. A rotation of 0 or less leaves cells unturned.
                for (int i = 0; i < rotation; i++) {
                    int nextX = side - 1 - rotatedY;
                    rotatedY = rotatedX;
                    rotatedX = nextX;
                }
                int column = rotatedY * side + rotatedX;
                // Isometric projection: each step in x or y moves one unit sideways and half a
                // unit down, which gives the diamond's top vertex.
                float x = originX + (viewX - viewY) * unit;
                float y = originY + (viewX + viewY) * unit * 0.5f;
                // The focused column's floor tile is tinted a quarter of the way toward green; the
                // other tiles get a light gold tint.
                int tile = column == focusIndex
                        ? ColorUtils.blendARGB(paperColor,
                                greenColor, 0.25f)
                        : ColorUtils.blendARGB(paperColor, goldColor, 0.14f);
                drawPolygon(canvas, tile,
                        x, y, x + unit, y + unit * 0.5f,
                        x, y + unit, x - unit, y + unit * 0.5f);
            }
        }

        int[] stacks = {R.color.zz_workshop_orange, R.color.zz_workshop_teal,
                R.color.zz_sort_blue};
        // Walk the diagonals back to front so nearer stacks overdraw farther ones.
        for (int row = 0; row <= (side - 1) * 2; row++) {
            // The viewY bounds keep viewX = row - viewY inside the grid; with side 3, row 3 visits
            // (2, 1) and (1, 2).
            for (int viewY = Math.max(0, row - side + 1);
                    viewY <= Math.min(side - 1, row); viewY++) {
                int viewX = row - viewY;
                int rotatedX = viewX;
                int rotatedY = viewY;
                for (int i = 0; i < rotation; i++) {
                    int nextX = side - 1 - rotatedY;
                    rotatedY = rotatedX;
                    rotatedX = nextX;
                }
                int column = rotatedY * side + rotatedX;
                float x = originX + (viewX - viewY) * unit;
                float y = originY + (viewX + viewY) * unit * 0.5f;
                // The colour comes from the rotated coordinates, so each column keeps its colour
                // as the view turns.
                int stackIndex = (rotatedX + rotatedY) % 3;
                int stackColor = context.getColor(stacks[stackIndex]);
                // A missing height reads as 0, so that column gets no cubes. Cubes stack bottom
                // up, so each higher cube covers the one below it.
                for (int height = 0; height < heights.optInt(column); height++) {
                    float baseY = y - height * unit;
                    // Each cube draws its left face, then its right face, then its top face (sides
                    // 1, 2 and 0), so the top face overlaps the shared edges.
                    drawStroke(canvas,
                            ColorUtils.blendARGB(stackColor, inkColor,
                                    0.12f),
                            stackIndex, 1,
                            x - unit, baseY - unit * 0.5f, x, baseY,
                            x, baseY + unit, x - unit, baseY + unit * 0.5f);
                    drawStroke(canvas,
                            ColorUtils.blendARGB(stackColor, inkColor,
                                    0.30f),
                            stackIndex, 2,
                            x, baseY, x + unit, baseY - unit * 0.5f,
                            x + unit, baseY + unit * 0.5f,
                            x, baseY + unit);
                    drawStroke(canvas,
                            ColorUtils.blendARGB(stackColor, paperColor,
                                    0.35f),
                            stackIndex, 0,
                            x, baseY - unit, x + unit, baseY - unit * 0.5f,
                            x, baseY, x - unit, baseY - unit * 0.5f);
                }
            }
        }
    }

    /**
     * Fills and outlines a rounded panel, draws its title, and returns the area inside an 8 dp
     * inset and below the title for the caller's content.
     */
    public RectF drawPanel(Canvas canvas, RectF bounds, String title) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paperColor);
        canvas.drawRoundRect(bounds, 12f * density, 12f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(goldColor);
        canvas.drawRoundRect(bounds, 12f * density, 12f * density, paint);

        RectF inner = new RectF(bounds);
        inner.inset(8f * density, 8f * density);
        paint.setTextSize(
                context.getResources().getDimension(R.dimen.zz_model_caption));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Text size and typeface are set first so this width test matches the drawn caption. Only
        // the three known titles have wrapped variants; any other title is kept as it is.
        if (paint.measureText(title) > inner.width()) {
            if (title.equals(context.getString(R.string.zz_mk_front))) {
                title = context.getString(R.string.zz_model_front_wrap);
            } else if (title.equals(context.getString(R.string.zz_mk_right))) {
                title = context.getString(R.string.zz_model_right_wrap);
            } else if (title.equals(context.getString(R.string.zz_mk_yours))) {
                title = context.getString(R.string.zz_model_yours_wrap);
            }
        }
        drawCaption(canvas, title, inner);
        // Moves the content top below the measured title height plus 8 dp.
        inner.top += measureCaption(title, inner.width()) + 8f * density;
        return inner;
    }

    /**
     * p lists x, y pairs and must have an even length with at least one pair. The path closes back
     * to its first point, is filled, and then is outlined in gold 1 dp wide.
     */
    public void drawPolygon(
            Canvas canvas,
            int fill,
            float... p
    ) {
        path.rewind();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) {
            path.lineTo(p[i], p[i + 1]);
        }
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(goldColor);
        canvas.drawPath(path, paint);
    }

    /**
     * Inside a titled panel, draws one column of maximum slots for each count, fills the lowest
     * counts[x] slots in green and the rest pale, and prints each count below its column.
     */
    public void drawColumnBars(
            Canvas canvas,
            RectF bounds,
            int[] counts,
            int maximum,
            String title
    ) {
        RectF plot = drawPanel(canvas, bounds, title);
        // Reserves space under the bars for a label as tall as the digits of maximum at one
        // column's width, plus 5 dp.
        float labelHeight = measureCaption(Integer.toString(maximum),
                plot.width() / counts.length) + 5f * density;
        // The unit fits counts.length + 1 columns across and maximum + 0.5 slots upward, whichever
        // is tighter.
        float unit = Math.min(plot.width() / (counts.length + 1f),
                (plot.height() - labelHeight) / (maximum + 0.5f));
        float baseline = plot.bottom - labelHeight;
        for (int x = 0; x < counts.length; x++) {
            // Columns are centred on the plot; with 3 counts they sit at the centre minus one
            // unit, the centre, and the centre plus one unit.
            float centre = plot.centerX() + (x - (counts.length - 1) * 0.5f) * unit;
            for (int y = 0; y < maximum; y++) {
                // Each slot is 0.86 units wide and ends one density unit short of the slot above
                // it, which leaves a thin gap between slots.
                RectF rect = new RectF(centre - unit * 0.43f,
                        baseline - (y + 1) * unit,
                        centre + unit * 0.43f,
                        baseline - y * unit - density);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(y < counts[x] ? greenColor
                        : ColorUtils.blendARGB(paperColor,
                                goldColor, 0.12f));
                canvas.drawRoundRect(rect, 3f * density, 3f * density, paint);
            }
            RectF caption = new RectF(centre - unit * 0.5f,
                    baseline + 3f * density, centre + unit * 0.5f, plot.bottom);
            drawCaption(canvas, Integer.toString(counts[x]), caption);
        }
    }
}
