/*
 * Draws puzzle board sockets and piece shapes, and checks piece placements against a level held in
 * JSON. A level gives "size", the side length of a square board, and "pieces", an array with one
 * array of [col,row] offsets per piece. A placements array holds one anchor cell index
 * (row·size+col) per piece, and a negative or missing entry means the piece is unplaced.
 * buildOccupancy maps each board cell to the piece covering it, and checkPlacement combines that
 * map with getPieceCells to classify a move. Both drawables share BaseTileDrawable's paint, alpha
 * and pressed state, and paint cells through a WoodFrameRenderer.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Puzzle board sockets and pieces: tile drawables plus JSON-based placement checks.
public final class PuzzleTiles {
    /**
     * Result codes returned by checkPlacement.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_CONFLICT = 2;

    // A board socket: an empty outline or a placed tile, with a highlight or an error cross.
    public static final class SocketDrawable extends BaseTileDrawable {
        /**
         * Negative means an empty socket drawn as a rounded outline. Otherwise it is the piece
         * whose bin colour fills the tile and colours the marker.
         */
        public final int pieceIndex;
        /**
         * Passed to the renderer in the same argument slot that PieceShapeDrawable fills with an
         * edgeMask value.
         */
        public final int colorIndex;
        public final boolean hasMarker;
        public final boolean bordered;
        /**
         * 0 draws no outline unless pressed. 2 draws a red outline with a cross. Any other
         * positive value draws the accent outline.
         */
        public final int highlightState;

        public SocketDrawable(Context context, int pieceIndex, int colorIndex, boolean hasMarker,
                boolean bordered, int highlightState) {
            super(context);
            this.pieceIndex = pieceIndex;
            this.colorIndex = colorIndex;
            this.hasMarker = hasMarker;
            this.bordered = bordered;
            this.highlightState = highlightState;
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            // Stroke width comes from a dimension resource. Insetting the drawing rectangle by it
            // keeps the outlines inside the bounds.
            float s = getStrokeWidth();
            float left = b.left + s;
            float top = b.top + s;
            float right = b.right - s;
            float bottom = b.bottom - s;
            paint.setStyle(Paint.Style.FILL);
            applyColor(paint, resolveColor(R.color.zz_puzzle_socket), getAlpha());
            // The socket background fills the whole bounds first, so the tile or outline is
            // painted over it.
            c.drawRect(b, paint);
            if (pieceIndex >= 0) {
                tileRenderer.draw(c, b.left, b.top, b.right, b.bottom,
                        colorIndex, PlayLabWorkshopView.binColor(context, pieceIndex), bordered);
                if (hasMarker) {
                    // The marker dot sits 22% of the inset width and height in from the top-left
                    // corner, with a radius of 6.5% of the shorter side.
                    drawDot(c, left + (right - left) * 0.22f, top + (bottom - top) * 0.22f,
                            Math.min(b.width(), b.height()) * 0.065f,
                            PlayLabWorkshopView.binTextColor(context, pieceIndex));
                }
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s / 2f);
                applyColor(paint, resolveColor(R.color.zz_puzzle_socket_edge), getAlpha());
                c.drawRoundRect(left, top, right, bottom, s * 2f, s * 2f, paint);
            }
            // Pressed alone gives the accent colour. Only highlightState 2 switches to red and
            // adds the cross.
            if (highlightState > 0 || pressed) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s * 2f);
                applyColor(paint, resolveColor(highlightState == 2 ? R.color.zz_sort_red : R.color.zz_game_accent), getAlpha());
                c.drawRoundRect(left + s, top + s, right - s, bottom - s, s * 3f, s * 3f, paint);
                if (highlightState == 2) {
                    // The cross is drawn with the same stroked paint as the outline, inset three
                    // strokes from the inner rectangle on each side.
                    float a = s * 3f;
                    c.drawLine(left + a, top + a, right - a, bottom - a, paint);
                    c.drawLine(left + a, bottom - a, right - a, top + a, paint);
                }
            }
            // Puts the shared paint back to FILL after the stroked outline and cross.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    // A whole piece shape, centered in its bounds, with a marker dot on its first cell.
    public static final class PieceShapeDrawable extends BaseTileDrawable {
        /**
         * Each entry is a [col,row] offset. On each axis, the shape's extent is its largest offset
         * plus one.
         */
        public final JSONArray pieces;
        public final int colorIndex;
        /**
         * Offsets must stay below gridSize on both axes, because draw indexes a gridSize×gridSize
         * array with them.
         */
        public final int gridSize;

        public PieceShapeDrawable(Context context, JSONArray pieces, int colorIndex, int gridSize) {
            super(context);
            this.pieces = pieces;
            this.colorIndex = colorIndex;
            this.gridSize = gridSize;
        }

        // Position of the marker dot as a fraction of the bounds.
        public PointF computeOffset() {
            // Repeats the extent scan from draw, so the returned fraction matches where draw puts
            // the dot when the bounds are square. Example: 2 columns, 1 row, gridSize 4 gives x =
            // 0.5 − 2/8 + 0.055 = 0.305 and y = 0.5 − 1/8 + 0.055 = 0.43.
            int cols = 1;
            int rows = 1;
            for (int i = 0; i < pieces.length(); i++) {
                JSONArray cell = pieces.optJSONArray(i);
                cols = Math.max(cols, cell.optInt(0) + 1);
                rows = Math.max(rows, cell.optInt(1) + 1);
            }
            return new PointF(0.5f - (cols / (gridSize * 2f)) + 0.22f / gridSize,
                    0.5f - (rows / (gridSize * 2f)) + 0.22f / gridSize);
        }

        // Cell size comes from the smaller side of the bounds divided by the grid size.
        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            int cols = 1;
            int rows = 1;
            for (int i = 0; i < pieces.length(); i++) {
                JSONArray cell = pieces.optJSONArray(i);
                cols = Math.max(cols, cell.optInt(0) + 1);
                rows = Math.max(rows, cell.optInt(1) + 1);
            }
            // Example: 200×160 bounds with gridSize 4 give 40 px cells. A 2×1 shape then spans
            // 80×40 px, centered on the bounds' center.
            float draw = Math.min(b.width(), b.height()) / (float) gridSize;
            float left = b.exactCenterX() - (cols * draw / 2f);
            float top = b.exactCenterY() - (rows * draw / 2f);
            getStrokeWidth();
            // Occupied cells are marked 0 and all others −1. edgeMask then reports an edge
            // wherever a neighbour is empty or off the grid, so inner joins between cells of the
            // piece are not flagged.
            int[] shape = new int[gridSize * gridSize];
            Arrays.fill(shape, -1);
            for (int i = 0; i < pieces.length(); i++) {
                JSONArray cell = pieces.optJSONArray(i);
                shape[cell.optInt(1) * gridSize + cell.optInt(0)] = 0;
            }
            for (int i = 0; i < pieces.length(); i++) {
                JSONArray cell = pieces.optJSONArray(i);
                int x = cell.optInt(0);
                int y = cell.optInt(1);
                float l = left + x * draw;
                float t = top + y * draw;
                // Every cell is drawn in the bin colour of colorIndex, with its own exposed-edge
                // mask and no border flag.
                tileRenderer.draw(c, l, t, l + draw, t + draw,
                        PuzzleTiles.edgeMask(shape, gridSize, y * gridSize + x),
                        PlayLabWorkshopView.binColor(context, colorIndex), false);
            }
            // Despite the class comment, the dot is placed 22% of a cell in from the top-left
            // corner of the shape's bounding box, whether or not a cell lies there. Its radius is
            // 10% of a cell.
            drawDot(c, left + draw * 0.22f, top + draw * 0.22f, draw * 0.10f,
                    PlayLabWorkshopView.binTextColor(context, colorIndex));
        }
    }

    /**
     * Holds the shared paint, the alpha and the pressed state for tile drawables; subclasses
     * supply only draw.
     */
    public abstract static class BaseTileDrawable extends Drawable {
        public final Context context;
        /**
         * One paint is reused by every drawing step, so each step sets its own style and colour
         * before drawing.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final WoodFrameRenderer tileRenderer;
        public boolean pressed;
        /**
         * Kept apart from the paint because applyColor overwrites the paint's alpha on every
         * colour change.
         */
        private int alpha = 255;

        public BaseTileDrawable(Context context) {
            this.context = context;
            // Each drawable builds its own renderer from its context.
            tileRenderer = new WoodFrameRenderer(context);
        }

        public int resolveColor(int resource) {
            return context.getColor(resource);
        }

        public void drawDot(Canvas c, float x, float y, float size, int color) {
            paint.setStyle(Paint.Style.FILL);
            applyColor(paint, color, getAlpha());
            c.drawCircle(x, y, size, paint);
        }

        public float getStrokeWidth() {
            return context.getResources().getDimension(R.dimen.zz_px_stroke);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            paint.setAlpha(alpha);
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the platform pass state changes to onStateChange.
            return true;
        }

        // Pressed or focused while enabled shows the highlight outline.
        @Override
        public boolean onStateChange(int[] state) {
            // Example: {enabled, pressed} turns the highlight on, while {pressed} without enabled
            // turns it off.
            boolean enabled = false;
            boolean down = false;
            for (int value : state) {
                enabled |= value == android.R.attr.state_enabled;
                down |= value == android.R.attr.state_pressed
                        || value == android.R.attr.state_focused;
            }
            boolean next = enabled && down;
            // Returns false and skips the redraw when the pressed flag is unchanged.
            if (next == pressed) {
                return false;
            }
            pressed = next;
            invalidateSelf();
            return true;
        }
    }

    // Sets the paint colour, scaling its alpha by the drawable's alpha.
    private static void applyColor(Paint paint, int color, int alpha) {
        // Example: a colour with alpha 200 on a drawable with alpha 128 gives 200·128/255 = 100,
        // using integer division.
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }

    // Exposed edges of a cell: 1 top, 2 right, 4 bottom, 8 left; empty cells report all four.
    public static int edgeMask(int[] shape, int gridSize, int cell) {
        // The cell index must lie inside the array. Neighbours are compared by value, so cells
        // with different values also count as separate. Example: gridSize 3 with cells 3 and 4 set
        // to 0: cell 4 has empty neighbours above, right and below (1|2|4) and an equal neighbour
        // on the left, giving 7.
        int value = shape[cell];
        if (value < 0) {
            return 15;
        }
        int x = cell % gridSize;
        int y = cell / gridSize;
        int mask = 0;
        if (y == 0 || shape[cell - gridSize] != value) mask |= 1;
        if (x == gridSize - 1 || shape[cell + 1] != value) mask |= 2;
        if (y == gridSize - 1 || shape[cell + gridSize] != value) mask |= 4;
        if (x == 0 || shape[cell - 1] != value) mask |= 8;
        return mask;
    }

    /**
     * Returns the board indices a piece covers when anchored at anchor. Cells that run past the
     * right or bottom edge are dropped, and an out-of-range index or anchor returns an empty set.
     * Example: size 5, anchor 8 (col 3, row 1) and offsets [0,0],[1,0],[2,0] give columns 3, 4 and
     * 5, so column 5 is dropped and the result is {8, 9}.
     */
    public static Set<Integer> getPieceCells(JSONObject level, int index, int anchor) {
        Set<Integer> cells = new HashSet<>();
        int size = level.optInt("size");
        JSONArray array = level.optJSONArray("pieces");
        if (index < 0 || index >= array.length() || anchor < 0 || anchor >= size * size) {
            return cells;
        }
        JSONArray shape = array.optJSONArray(index);
        for (int i = 0; i < shape.length(); i++) {
            JSONArray offset = shape.optJSONArray(i);
            int col = anchor % size + offset.optInt(0);
            int row = anchor / size + offset.optInt(1);
            // Overhanging cells are left out rather than reported here; checkPlacement detects the
            // loss by comparing counts.
            if (col < size && row < size) {
                cells.add(row * size + col);
            }
        }
        return cells;
    }

    // STATUS_INVALID when out of range or clipped by the board, STATUS_CONFLICT when another piece overlaps.
    public static int checkPlacement(JSONObject level, JSONArray placements,
            int index, int anchor) {
        // The index is range-checked against the placements array, not the pieces array, and
        // anchor must be a board cell.
        int size = level.optInt("size");
        if (index < 0 || index >= placements.length()
                || anchor < 0 || anchor >= size * size) {
            return STATUS_INVALID;
        }
        Set<Integer> cells = getPieceCells(level, index, anchor);
        // If any cell was clipped at an edge, or two offsets landed on the same cell, the set is
        // smaller than the piece's offset list and the placement is invalid.
        if (cells.size() != level.optJSONArray("pieces").optJSONArray(index).length()) {
            return STATUS_INVALID;
        }
        int[] occupied = buildOccupancy(level, placements);
        for (Integer cell : cells) {
            int other = occupied[cell];
            // Cells held by this same piece are ignored, so a piece can move onto squares it
            // already covers at its current anchor.
            if (other >= 0 && other != index) {
                return STATUS_CONFLICT;
            }
        }
        return STATUS_OK;
    }

    /**
     * Each cell holds the index of the covering piece or −1. Pieces are applied in index order, so
     * where two overlap the higher index wins. optInt with default −1 treats missing or
     * non-numeric entries as unplaced.
     */
    public static int[] buildOccupancy(JSONObject level, JSONArray placements) {
        int size = level.optInt("size");
        int[] occupied = new int[size * size];
        Arrays.fill(occupied, -1);
        for (int i = 0; i < placements.length(); i++) {
            int anchor = placements.optInt(i, -1);
            if (anchor < 0) continue;
            JSONArray shape = level.optJSONArray("pieces").optJSONArray(i);
            for (int j = 0; j < shape.length(); j++) {
                JSONArray offset = shape.optJSONArray(j);
                int col = anchor % size + offset.optInt(0);
                int row = anchor / size + offset.optInt(1);
                if (col < size && row < size) {
                    occupied[row * size + col] = i;
                }
            }
        }
        return occupied;
    }
}
