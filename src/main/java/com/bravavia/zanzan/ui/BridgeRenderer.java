/*
 * Draws a grid-based bridge puzzle and its wooden pieces onto an Android Canvas from a JSON board
 * description. cellRect and cellIndexAt share one coordinate mapping, where the height is split
 * into rows + 1 bands so that a 0.6-band ground strip sits below row 0 and a 0.4-band margin sits
 * above the top row. drawBoard uses the same mapping for the grid, water gap, placed pieces and
 * target outline. One Paint and one Path are shared by the drawing methods, so each method sets
 * the style, shader and color it needs before drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BridgeRenderer {
    public final Context context;
    public final float density;
    /**
     * Shared by every drawing method below; its style, color, shader and stroke width after a call
     * are whatever that call last set.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final Bitmap woodTexture;
    public final Rect woodSourceRect = new Rect();

    public BridgeRenderer(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        woodTexture = TileDrawable.loadBitmap(context, R.drawable.zz_learning_wood);
        // Only the central part of the texture, 18% to 82% across and 32% to 67% down, is used as
        // the grain source for pieces.
        woodSourceRect.set(
                Math.round(woodTexture.getWidth() * 0.18f),
                Math.round(woodTexture.getHeight() * 0.32f),
                Math.round(woodTexture.getWidth() * 0.82f),
                Math.round(woodTexture.getHeight() * 0.67f)
        );
    }

    /** Row 0 sits directly above the ground strip; rows count upwards. */
    public static RectF cellRect(JSONObject board, float width, float depth, int cell, int span) {
        // With width 600 and depth 500, a board 6 wide with 4 rows gives 100 by 100 cells; cell 8
        // with span 2 is column 2, row 1, so it spans x 200 to 400 and y 240 to 340, and row 0's
        // bottom lands at y 440, the ground top.
        float cellWidth = width / board.optInt("width");
        float cellDepth = depth / (board.optInt("rows") + 1);
        int column = cell % board.optInt("width");
        int row = cell / board.optInt("width");
        return new RectF(
                column * cellWidth,
                depth - (row + 1.6f) * cellDepth,
                (column + span) * cellWidth,
                depth - (row + 0.6f) * cellDepth
        );
    }

    /** Returns the cell under the given point, or -1 when it lies outside the grid. */
    public static int cellIndexAt(JSONObject board, float width, float depth, float x, float y) {
        if (x < 0f || x >= width || y < 0f || y >= depth) {
            return -1;
        }
        // In the cellRect example, x 250 gives 250 * 6 / 600 = 2.5, truncated to column 2.
        int column = (int) (x * board.optInt("width") / width);
        // Inverts cellRect's vertical mapping: y 300 gives 200 * 5 / 500 - 0.6 = 1.4, floored to
        // row 1, so the result is cell 8; points in the ground strip come out negative and points
        // in the top margin come out at rows or above.
        int row = (int) Math.floor((depth - y) * (board.optInt("rows") + 1) / depth - 0.6f);
        if (row < 0 || row >= board.optInt("rows")) {
            return -1;
        }
        return row * board.optInt("width") + column;
    }

    public void drawBoard(Canvas canvas, float width, float depth, JSONObject board, JSONArray placements,
            int selectedPiece, int targetCell) {
        int cols = board.optInt("width");
        int rows = board.optInt("rows");
        int bridgeStart = board.optInt("start");
        int bridgeSpan = board.optInt("span");
        int bridgeHeight = board.optInt("height");
        float cellWidth = width / cols;
        float cellDepth = depth / (rows + 1);
        // The ground strip is the bottom 0.6 of one row band, the same offset cellRect uses for
        // the bottom of row 0.
        float groundTop = depth - cellDepth * 0.6f;
        fillRoundRect(canvas, new RectF(0f, 0f, width, depth), R.color.zz_bridge_sky, 12f * density);
        fillRoundRect(canvas, new RectF(0f, groundTop, width, depth), R.color.zz_bridge_soil, 0f);
        fillRoundRect(canvas, new RectF(0f, groundTop, width, groundTop + cellDepth * 0.13f),
                R.color.zz_bridge_ground, 0f);

        // The gap leaves out the first and last column of the bridge span, which stay as banks,
        // and rises bridgeHeight rows from the ground.
        RectF bridgeRect = new RectF(
                (bridgeStart + 1) * cellWidth,
                depth - (bridgeHeight + 0.6f) * cellDepth,
                (bridgeStart + bridgeSpan - 1) * cellWidth,
                groundTop
        );
        // A passage board fills the gap with a soil-to-ground gradient instead of water.
        paint.setShader(new LinearGradient(
                0f,
                bridgeRect.top,
                0f,
                bridgeRect.bottom,
                resolveColor(board.optBoolean("passage")
                        ? R.color.zz_bridge_soil : R.color.zz_bridge_water),
                resolveColor(board.optBoolean("passage")
                        ? R.color.zz_bridge_ground : R.color.zz_bridge_water_deep),
                Shader.TileMode.CLAMP
        ));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bridgeRect, paint);
        // Cleared so the stroke calls below do not reuse the gradient.
        paint.setShader(null);

        paint.setColor(resolveColor(R.color.zz_bridge_water_light));
        paint.setStrokeWidth(2f * density);
        paint.setStyle(Paint.Style.STROKE);
        if (!board.optBoolean("passage")) {
            // Each gap row gets one ripple per gap column, bridgeSpan - 2 of them.
            for (int row = 0; row < bridgeHeight; row++) {
                float y = groundTop - (row + 0.5f) * cellDepth;
                for (int index = 0; index < bridgeSpan - 2; index++) {
                    float centerX = bridgeRect.left + (index + 0.5f) * cellWidth;
                    path.rewind();
                    path.moveTo(centerX - cellWidth * 0.23f, y);
                    path.cubicTo(
                            centerX - cellWidth * 0.08f, y - 4f * density,
                            centerX + cellWidth * 0.08f, y + 4f * density,
                            centerX + cellWidth * 0.23f, y
                    );
                    canvas.drawPath(path, paint);
                }
            }
        }

        paint.setColor(resolveColor(R.color.zz_bridge_grid));
        paint.setStrokeWidth(density);
        // Vertical lines run only from the top of the top row down to the ground, not through the
        // margin or the strip.
        for (int column = 0; column <= cols; column++) {
            canvas.drawLine(column * cellWidth, depth - (rows + 0.6f) * cellDepth,
                    column * cellWidth, groundTop, paint);
        }
        for (int row = 0; row <= rows; row++) {
            canvas.drawLine(0f, depth - (row + 0.6f) * cellDepth, width,
                    depth - (row + 0.6f) * cellDepth, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        int[] palette = new int[]{
                R.color.zz_game_accent,
                R.color.zz_workshop_orange,
                R.color.zz_sort_blue,
                R.color.zz_sort_yellow,
                R.color.zz_sort_red,
                R.color.zz_workshop_teal
        };
        // A negative placement means the piece is off the board. The span comes from board pieces
        // at the same index, and the color from board palette at index % 6, whose value picks an
        // entry of the local resource list.
        for (int index = 0; index < placements.length(); index++) {
            int placementCell = placements.optInt(index);
            if (placementCell < 0) {
                continue;
            }
            JSONArray pieces = board.optJSONArray("pieces");
            int span = pieces.optInt(index);
            drawWoodPiece(canvas, cellRect(board, width, depth, placementCell, span),
                    resolveColor(palette[board.optJSONArray("palette").optInt(index % 6)]),
                    index == selectedPiece);
        }

        // The dashed target sits on row bridgeHeight, the row just above the gap, starting at
        // bridgeStart and covering the full bridge span.
        RectF targetRect = cellRect(board, width, depth, bridgeHeight * cols + bridgeStart, bridgeSpan);
        targetRect.inset(3f * density, 3f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(resolveColor(R.color.zz_guided_green));
        paint.setStrokeWidth(2f * density);
        paint.setPathEffect(new DashPathEffect(new float[]{8f * density, 5f * density}, 0f));
        canvas.drawRoundRect(targetRect, 5f * density, 5f * density, paint);
        paint.setPathEffect(null);
        // The gold preview appears only when both a piece and a target cell are given, using the
        // selected piece's span; clipping to the board keeps a preview that runs past the right
        // edge inside the view.
        if (targetCell >= 0 && selectedPiece >= 0) {
            JSONArray pieces = board.optJSONArray("pieces");
            RectF selectedRect = cellRect(board, width, depth, targetCell,
                    pieces.optInt(selectedPiece));
            int clip = canvas.save();
            canvas.clipRect(0f, 0f, width, depth);
            paint.setColor(resolveColor(R.color.zz_guided_gold));
            paint.setStrokeWidth(3f * density);
            canvas.drawRoundRect(selectedRect, 5f * density, 5f * density, paint);
            canvas.restoreToCount(clip);
        }
        // Leaves the shared paint in fill style for whatever draws next.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Clears any shader first so a gradient left on the shared paint does not tint the fill.
     */
    public final void fillRoundRect(Canvas canvas, RectF rect, int colorRes, float radius) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resolveColor(colorRes));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    public final int resolveColor(int colorRes) {
        return context.getColor(colorRes);
    }

    public Drawable createCounterDrawable(int span, int cells, int colorRes) {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // The piece is span slots wide, one slot being cells across the bounds: with
                // bounds 300 by 60, cells 4 and span 2, a slot is min(75, 51) = 51, so the piece
                // is 102 wide and min(48, 51) = 48 tall, centered.
                float width = Math.min(bounds.width() / (float) cells, bounds.height() * 0.85f);
                float pieceWidth = width * span;
                float pieceHeight = Math.min(bounds.height() * 0.80f, width);
                drawWoodPiece(canvas,
                        new RectF(bounds.exactCenterX() - pieceWidth / 2f,
                                bounds.exactCenterY() - pieceHeight / 2f,
                                bounds.exactCenterX() + pieceWidth / 2f,
                                bounds.exactCenterY() + pieceHeight / 2f),
                        colorRes, false);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    public void drawWoodPiece(Canvas canvas, RectF rect, int colorRes, boolean selected) {
        // Border and corner radius shrink with short pieces so they never take more than 5% and
        // 12% of the height.
        float border = Math.min(3f * density, rect.height() * 0.05f);
        float radius = Math.min(7f * density, rect.height() * 0.12f);
        RectF frame = new RectF(rect);
        frame.inset(border, border);
        fillRoundRect(canvas, frame, R.color.zz_mw_wood_dark, radius);
        RectF inner = new RectF(frame);
        // The textured area stops at least 3dp short of the frame bottom, leaving a dark strip
        // along the base.
        inner.bottom -= Math.max(3f * density, frame.height() * 0.12f);
        // Clipping to the rounded inner path gives the texture rounded corners; restoreToCount
        // removes the clip before the outline is drawn.
        int clip = canvas.save();
        path.rewind();
        path.addRoundRect(inner, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setShader(null);
        canvas.drawBitmap(woodTexture, woodSourceRect, inner, paint);
        canvas.restoreToCount(clip);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(selected ? 3f * density : density);
        paint.setColor(resolveColor(selected ? R.color.zz_guided_gold : R.color.zz_mw_wood_dark));
        canvas.drawRoundRect(frame, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        // The value is used directly as the color of the two wheel dots, each set 2.5 radii in
        // from the inner edges.
        paint.setColor(colorRes);
        float wheel = Math.min(4f * density, inner.height() * 0.09f);
        canvas.drawCircle(inner.left + wheel * 2.5f, inner.centerY(), wheel, paint);
        canvas.drawCircle(inner.right - wheel * 2.5f, inner.centerY(), wheel, paint);
    }

    /**
     * Progress 0 draws the vehicle at full size just above the bottom edge; progress 1 shrinks it
     * to 75% and lifts its bottom by 0.72 of a row band, so with depth 500 and bands of 100 the
     * bottom moves from 493 to 421.
     */
    public void drawVehicle(Canvas canvas, float width, float depth, JSONObject board, float progress) {
        float cellWidth = width / board.optInt("width");
        float cellDepth = depth / (board.optInt("rows") + 1);
        float centerX = (board.optInt("start") + board.optInt("span") * 0.5f) * cellWidth;
        float scale = 1f - progress * 0.25f;
        // A missing vehicleWidth falls back to 0.65 through the default, and a zero or negative
        // one falls back explicitly.
        float vehicleWidth = board.optDouble("vehicleWidth", 0.65d) > 0d
                ? (float) board.optDouble("vehicleWidth", 0.65d) * cellWidth * scale
                : cellWidth * 0.65f * scale;
        float vehicleHeight = cellDepth * 0.60f * scale;
        float bottom = depth - cellDepth * 0.07f - progress * cellDepth * 0.72f;
        RectF body = new RectF(centerX - vehicleWidth / 2f, bottom - vehicleHeight,
                centerX + vehicleWidth / 2f, bottom);
        fillRoundRect(canvas, body, R.color.zz_workshop_orange, 7f * density);
        RectF cab = new RectF(body);
        // The cab keeps a 16% side inset and ends at 53% of the body height from its top.
        cab.inset(vehicleWidth * 0.16f, vehicleHeight * 0.18f);
        cab.bottom = body.top + vehicleHeight * 0.53f;
        fillRoundRect(canvas, cab, R.color.zz_bridge_sky, 3f * density);
        // The two wheel blocks overhang the body sideways by 6% of its width and downward by 7% of
        // its height.
        fillRoundRect(canvas, new RectF(body.left - vehicleWidth * 0.06f,
                body.bottom - vehicleHeight * 0.24f, body.left + vehicleWidth * 0.16f,
                body.bottom + vehicleHeight * 0.07f), R.color.zz_mw_wood_dark, 3f * density);
        fillRoundRect(canvas, new RectF(body.right - vehicleWidth * 0.16f,
                body.bottom - vehicleHeight * 0.24f, body.right + vehicleWidth * 0.06f,
                body.bottom + vehicleHeight * 0.07f), R.color.zz_mw_wood_dark, 3f * density);
    }

}
