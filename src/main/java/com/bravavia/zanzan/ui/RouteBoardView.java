/*
 * Draws and animates a square route puzzle board. Level layout comes from one JSON object: size,
 * blocked, mud, stops, key, gate, goal and start. Player progress is read from a second JSON
 * object on every draw: trail, routeStop, routeKey and cell. Callers change progress or call
 * showHint, flashCell, setMarkers and animateMove, each of which triggers a redraw. onDraw paints
 * layers in order: ground, road network, trail, cell items, flash, hint, markers, and finally the
 * player piece. onMeasure keeps the board square and sizes child rows to one cell, subject to the
 * limit set through accepts.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.widget.GridLayout;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteBoardView extends GridLayout implements IndexCheck {
    public final JSONObject levelConfig;
    /**
     * Progress is read at draw time, not copied, so changes made by the caller appear on the next
     * invalidate.
     */
    public final JSONObject progress;
    /**
     * Non-null only when the level sets visualRoute236. Null selects the obstaclePainter,
     * tilePainter and cellDrawable drawing paths.
     */
    public final IconPainter iconPainter;
    public final MoodDrawable cellDrawable;
    public final Path routePath = new Path();
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ObstaclePainter obstaclePainter = new ObstaclePainter(getContext());
    public final TileDrawable.TileArtPainter tilePainter = new TileDrawable.TileArtPainter(getContext());
    /**
     * Cell indices to circle. The indices are not range-checked.
     */
    public JSONArray markers;
    public int sizeLimit = Integer.MAX_VALUE;
    /**
     * The piece position as fractions of board width, from 0 to 1, set by the animator or snapped
     * in onDraw.
     */
    public float animatedX, animatedY;
    public ValueAnimator moveAnimator;
    /**
     * -1 means no cell. targetCell is the cell the running or last move animation was heading to.
     */
    public int targetCell = -1, hintCell = -1;
    /**
     * hintUntil and flashUntil are deadlines on the uptime clock. Overlays are drawn only before
     * them.
     */
    public long hintUntil;
    public int flashCell = -1;
    public long flashUntil;
    /**
     * Posted by flashCell to clear the flash and redraw once its 700 ms are up.
     */
    public final Runnable clearFlashTask = () -> {
        flashCell = -1;
        invalidate();
    };

    public RouteBoardView(Context context, JSONObject config, JSONObject state) {
        super(context);
        levelConfig = config;
        progress = state;
        iconPainter = config.optBoolean("visualRoute236") ? new IconPainter(context) : null;
        cellDrawable = new MoodDrawable(context, false);
        // ViewGroups skip onDraw by default, and the whole board is painted there.
        setWillNotDraw(false);
        // This keeps children from being clipped to their bounds.
        setClipChildren(false);
    }

    /** Limits the board's edge length; a non-positive value removes the limit. */
    @Override
    public boolean accepts(int maximumPixels) {
        // Any zero or negative value is treated as "no limit", the same as MAX_VALUE.
        if (maximumPixels <= 0) maximumPixels = Integer.MAX_VALUE;
        // Returning false when nothing changed avoids a needless layout pass.
        if (maximumPixels == sizeLimit) return false;
        sizeLimit = maximumPixels;
        // Layout is forced up the view tree so onMeasure runs again with the new limit.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    private int resolveColor(int id) {
        return getContext().getColor(id);
    }

    public final int boardSize() {
        // Defaults to a 4x4 board when "size" is missing.
        return levelConfig.optInt("size", 4);
    }

    public final boolean isBlocked(int cell) {
        // This scans the list on every call, and onDraw calls it several times per cell.
        JSONArray blocked = levelConfig.optJSONArray("blocked");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if (blocked.optInt(i) == cell) return true;
        }
        return false;
    }

    public void showHint(int cell) {
        hintCell = cell;
        hintUntil = SystemClock.uptimeMillis() + 2500L;
        invalidate();
    }

    public void animateMove(int from, int to) {
        hintCell = -1;
        // When detached or with animations off, clearSelection resets targetCell to -1, so onDraw
        // snaps the piece to the progress cell.
        if (!isAttachedToWindow() || !PanelHelper.areAnimationsEnabled()) {
            clearSelection();
            return;
        }
        // If a move is still running, the new move starts from the piece's current in-between
        // position, so it does not jump back.
        boolean retarget = moveAnimator != null && moveAnimator.isRunning();
        if (moveAnimator != null) moveAnimator.cancel();
        targetCell = to;
        // Cell centres as board fractions. Example on a 4x4 board: cell 6 is column 2, row 1,
        // giving x = 2.5 / 4 = 0.625 and y = 1.5 / 4 = 0.375.
        float startX = retarget ? animatedX : (from % boardSize() + .5f) / boardSize();
        float startY = retarget ? animatedY : (from / boardSize() + .5f) / boardSize();
        float endX = (to % boardSize() + .5f) / boardSize();
        float endY = (to / boardSize() + .5f) / boardSize();
        animatedX = startX;
        animatedY = startY;
        moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(240L);
        // The lambda captures the start and end values of this move only, so a later animateMove
        // builds a fresh listener.
        moveAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            animatedX = startX + (endX - startX) * value;
            animatedY = startY + (endY - startY) * value;
            invalidate();
        });
        moveAnimator.start();
    }

    public void clearSelection() {
        hintCell = -1;
        if (moveAnimator != null) moveAnimator.cancel();
        targetCell = -1;
        invalidate();
    }

    public void flashCell(int cell) {
        // Any pending clear is dropped so that a new flash gets its full 700 ms.
        removeCallbacks(clearFlashTask);
        flashCell = cell;
        flashUntil = SystemClock.uptimeMillis() + 700L;
        invalidate();
        // The deadline stops the flash being drawn, and this callback forces the redraw that
        // removes it.
        postDelayed(clearFlashTask, 700L);
    }

    public void setMarkers(JSONArray value) {
        markers = value;
        invalidate();
    }

    @Override public void onDetachedFromWindow() {
        // Pending work is stopped so no callback or animator outlives the window.
        removeCallbacks(clearFlashTask);
        flashCell = -1;
        if (moveAnimator != null) moveAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width is used, since onMeasure makes the board square.
        float cell = getWidth() / (float) boardSize();
        tilePainter.drawGroundTile(canvas, 0f, 0f, getWidth());
        if (iconPainter != null) {
            for (int index = 0; index < boardSize() * boardSize(); index++) {
                iconPainter.drawIconCorner(canvas, index % boardSize() * cell, index / boardSize() * cell, cell);
            }
        }
        // Each open cell gets a dot plus links to its right and lower open neighbours, so no link is drawn twice.
        routePath.rewind();
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        for (int index = 0; index < boardSize() * boardSize(); index++) {
            if (isBlocked(index)) continue;
            float x = (index % boardSize() + .5f) * cell;
            float y = (index / boardSize() + .5f) * cell;
            routePath.moveTo(x, y);
            // A tiny segment gives a dot under the round cap, so even an open cell with no open
            // neighbours shows a road spot.
            routePath.lineTo(x + .01f, y);
            // This is skipped in the last column, where index + 1 would wrap to the next row.
            if (index % boardSize() < boardSize() - 1 && !isBlocked(index + 1)) {
                routePath.moveTo(x, y);
                routePath.lineTo(x + cell, y);
            }
            if (index / boardSize() < boardSize() - 1 && !isBlocked(index + boardSize())) {
                routePath.moveTo(x, y);
                routePath.lineTo(x, y + cell);
            }
        }
        // Three passes of decreasing width draw an edge, then soil, then a translucent cream
        // centre line along the same path.
        strokePaint.setStrokeWidth(cell * .37f);
        strokePaint.setColor(resolveColor(R.color.zz_theme_paper_edge));
        canvas.drawPath(routePath, strokePaint);
        strokePaint.setStrokeWidth(cell * .31f);
        strokePaint.setColor(resolveColor(R.color.zz_game_soil));
        canvas.drawPath(routePath, strokePaint);
        strokePaint.setStrokeWidth(cell * .21f);
        strokePaint.setColor(resolveColor(R.color.zz_creation_cream));
        strokePaint.setAlpha(110);
        canvas.drawPath(routePath, strokePaint);
        strokePaint.setAlpha(255);
        // Trail segments are only drawn between adjacent, open cells on the board.
        strokePaint.setStyle(Paint.Style.FILL);
        JSONArray trail = progress.optJSONArray("trail");
        strokePaint.setColor(resolveColor(R.color.zz_game_accent));
        // drawLine uses the stroke width even with FILL style.
        strokePaint.setStrokeWidth(cell * .055f);
        for (int index = 1; trail != null && index < trail.length(); index++) {
            int from = trail.optInt(index - 1), to = trail.optInt(index);
            if (from < 0 || to < 0 || from >= boardSize() * boardSize()
                    || to >= boardSize() * boardSize() || isBlocked(from) || isBlocked(to)) continue;
            // Manhattan distance must be 1. On a 4x4 board, 5 to 6 gives 0 + 1 = 1 and is drawn. 5
            // to 10 gives 2 and 3 to 4 gives 1 + 3 = 4, so both are skipped; the second check also
            // catches row wraps.
            if (Math.abs(from / boardSize() - to / boardSize()) + Math.abs(from % boardSize() - to % boardSize()) != 1) continue;
            canvas.drawLine((from % boardSize() + .5f) * cell, (from / boardSize() + .5f) * cell,
                    (to % boardSize() + .5f) * cell, (to / boardSize() + .5f) * cell, strokePaint);
        }
        // Per cell, the layers go mud, stops, key, gate, blocked decor, then goal, each drawn over
        // the one before.
        for (int cellIndex = 0; cellIndex < boardSize() * boardSize(); cellIndex++) {
            float x = (cellIndex % boardSize() + .5f) * cell, y = (cellIndex / boardSize() + .5f) * cell;
            if (TranslationValidator.containsInt(levelConfig.optJSONArray("mud"), cellIndex)) {
                obstaclePainter.drawBowl(canvas, x, y, cell);
            }
            JSONArray stops = levelConfig.optJSONArray("stops");
            for (int index = 0; stops != null && index < stops.length(); index++) {
                if (stops.optInt(index) != cellIndex) continue;
                // Stops with an index below routeStop count as done. For example, routeStop 2
                // checks off the first two stops.
                boolean done = index < progress.optInt("routeStop");
                tilePainter.drawProp(canvas, 3, x, y, cell * .65f, false);
                strokePaint.setColor(resolveColor(done ? R.color.zz_game_accent : R.color.zz_game_ink));
                strokePaint.setTextSize(cell * .27f);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
                // Offsetting the baseline by half of ascent + descent centres the glyph vertically
                // on the cell.
                canvas.drawText(done ? "✓" : String.valueOf(index + 1), x, y - (strokePaint.ascent() + strokePaint.descent()) / 2f, strokePaint);
            }
            // The key shows until routeKey is set, and the same flag tells drawBody whether the
            // gate is open.
            if (cellIndex == levelConfig.optInt("key", -1) && !progress.optBoolean("routeKey")) obstaclePainter.drawHandle(canvas, x, y, cell);
            if (cellIndex == levelConfig.optInt("gate", -1)) obstaclePainter.drawBody(canvas, x, y, cell, progress.optBoolean("routeKey"));
            if (isBlocked(cellIndex)) {
                if (iconPainter != null) iconPainter.drawIcon(canvas, 1, x, y, cell * .9f);
                else obstaclePainter.drawDecor(canvas, x, y, cell, cellIndex);
            }
            // Without a "goal" entry this falls back to cell 0.
            if (cellIndex == levelConfig.optInt("goal")) {
                if (iconPainter != null) iconPainter.drawIcon(canvas, 2, x, y, cell * .9f);
                else tilePainter.drawProp(canvas, 2, x, y - cell * .04f, cell * .87f, false);
            }
        }
        if (flashCell >= 0 && flashCell < boardSize() * boardSize() && SystemClock.uptimeMillis() < flashUntil) {
            float x = (flashCell % boardSize() + .5f) * cell, y = (flashCell / boardSize() + .5f) * cell;
            strokePaint.setColor(resolveColor(R.color.zz_game_roof));
            strokePaint.setStrokeWidth(cell * .035f);
            strokePaint.setStyle(Paint.Style.STROKE);
            float half = cell * .42f;
            canvas.drawRoundRect(x - half, y - half, x + half, y + half, cell * .12f, cell * .12f, strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);
        }
        if (hintCell >= 0 && hintCell < boardSize() * boardSize() && SystemClock.uptimeMillis() < hintUntil) {
            float x = (hintCell % boardSize() + .5f) * cell, y = (hintCell / boardSize() + .5f) * cell;
            // The radius swings by ±0.025 of a cell around 0.4. With animations off, it stays
            // fixed.
            float pulse = PanelHelper.areAnimationsEnabled()
                    ? (float) Math.sin((hintUntil - SystemClock.uptimeMillis()) * 0.008) * .025f
                    : 0f;
            strokePaint.setColor(resolveColor(R.color.zz_game_sun));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(cell * .065f);
            canvas.drawCircle(x, y, cell * (.4f + pulse), strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);
            // This schedules the next pulse frame in 32 ms. With animations off, a single redraw
            // near the 2500 ms deadline clears the ring.
            postInvalidateDelayed(PanelHelper.areAnimationsEnabled() ? 32L : 2500L);
        }
        strokePaint.setColor(resolveColor(R.color.zz_game_accent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(cell * .035f);
        for (int index = 0; markers != null && index < markers.length(); index++) {
            int marked = markers.optInt(index);
            canvas.drawCircle((marked % boardSize() + .5f) * cell,
                    (marked / boardSize() + .5f) * cell, cell * .11f, strokePaint);
        }
        strokePaint.setStyle(Paint.Style.FILL);
        // The piece sits on the progress "cell", or on the level "start" (default 0) if none is
        // set.
        int index = progress.optInt("cell", levelConfig.optInt("start"));
        // While animating, targetCell equals this cell and the animator owns the position.
        // Otherwise the piece snaps to the cell centre.
        if (targetCell != index) {
            animatedX = (index % boardSize() + .5f) / boardSize();
            animatedY = (index / boardSize() + .5f) / boardSize();
        }
        // Both axes are multiplied by the width, which equals the height on this square board.
        float x = animatedX * getWidth(), y = animatedY * getWidth();
        float half = cell * .44f;
        if (iconPainter != null) {
            // Resting on the goal, the car is drawn smaller and offset so the goal stays visible.
            boolean park = index == levelConfig.optInt("goal")
                    && (moveAnimator == null || !moveAnimator.isRunning());
            iconPainter.drawIcon(canvas, 3, park ? x - cell * .23f : x,
                    park ? y + cell * .19f : y, park ? cell * .58f : half * 2f);
            // With icons the piece is drawn by the icon painter, and cellDrawable is skipped.
            return;
        }
        cellDrawable.setBounds(Math.round(x - half), Math.round(y - half), Math.round(x + half), Math.round(y + half));
        cellDrawable.draw(canvas);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested width is capped by the zz_game_board_max dimension.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), getResources().getDimensionPixelSize(R.dimen.zz_game_board_max));
        if (sizeLimit < Integer.MAX_VALUE) {
            // The limit never shrinks the board below 48dp per cell.
            size = Math.min(size, Math.max(Math.round(48 * boardSize() * getResources().getDisplayMetrics().density), sizeLimit));
        }
        // Each child's height is set to one cell minus its vertical margins before the grid
        // measures.
        int cell = size / boardSize();
        for (int index = 0; index < getChildCount(); index++) {
            LayoutParams params = (LayoutParams) getChildAt(index).getLayoutParams();
            params.height = cell - params.topMargin - params.bottomMargin;
        }
        // Both dimensions are forced to the same size, which keeps the board square.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
