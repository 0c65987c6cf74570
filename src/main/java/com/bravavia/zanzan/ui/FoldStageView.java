/*
 * Shows one folding step from a SceneLayout model and takes the answer in one of two ways: as a
 * drag along a track on the board when the current node has a gesture182 entry, or otherwise as a
 * tap on one of at most two action tiles. refreshState rebuilds the labels, the button states, the
 * board height and the tile row from the model's current node and session values, and it drops any
 * drag when the scene index or the state string has changed. dispatchTouchEvent claims a drag that
 * starts inside the board, records the scene index and state object at that moment, and feeds
 * board-local events to the board's PathGestureTracker. performGestureAt runs only from the
 * tracker's first callback, and only after the drag is checked again. BoardView and ActionView
 * both paint through drawFoldFrame, which fits one frame of quadrilateral cells into a rectangle
 * and maps a labelled icon onto each cell.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoldStageView extends ActionPanelLayout {
    public final SceneLayout model;
    public final BoardView board;
    public final TextView hintText;
    public final TextView messageText;
    public final LinearLayout actionRow;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public boolean readMode;
    public boolean dragging;
    /**
     * One slot per possible tile. refreshState sets every slot to null and refills only the tiles
     * it builds, so the array holds at most two tiles.
     */
    public final View[] actionViews = new View[2];
    /**
     * The constructor loads six icons. Drawing code indexes them by cell label or cell count minus
     * one, so those values must lie in 1..6.
     */
    public final Drawable[] frameIcons = new Drawable[6];
    /**
     * currentIndex and lastText hold the scene index and state string seen by the last
     * refreshState; if either differs, refreshState cancels the drag and leaves read mode.
     */
    public int currentIndex = -1;
    /**
     * These are set when a drag starts: the scene index, the state object and its string. reset
     * puts startIndex back to -1 and snapshot to null but leaves startText as it is.
     */
    public int startIndex = -1;
    public String startText = "";
    public String lastText = "";
    public Object snapshot;

    public FoldStageView(Context context, SceneLayout model) {
        super(context);
        this.model = model;
        setTag("fold376-stage");
        for (int index = 0; index < 6; index++) {
            frameIcons[index] = new ResourceDrawable(context, "v376:" + index);
        }
        LinearLayout topRow = new LinearLayout(context);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        hintText = createLabel("从圆点向右拖", 12);
        topRow.addView(hintText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "f376-hear", model::speakPrompt);
        // The read button drops any drag before it flips readMode.
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "f376-read", () -> {
            reset();
            readMode = !readMode;
        });
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "取消本次折叠", "f376-stop", this::reset);
        ImageButton[] buttons = new ImageButton[] {hearButton, readButton, stopButton};
        for (ImageButton button : buttons) {
            topRow.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(topRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Children stack in this order: button row, board, prompt text for read mode, tile row.
        // The board starts at 250dp, and refreshState may change that height.
        board = new BoardView(context);
        board.setTag("f376-board");
        addView(board, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(250)));
        messageText = createLabel("", 15);
        addView(messageText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        actionRow = new LinearLayout(context);
        addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // This runs last because it reads and writes every view created above.
        refreshState();
    }

    @Override
    public boolean isActionable() {
        // Null-safe on model; both an interactive session and window focus are needed.
        return model != null && model.session.isInteractive() && model.windowFocused;
    }

    @Override
    public View getResizableView() {
        return board;
    }

    @Override
    public Object currentState() {
        // Returns whatever session.values() returns. isDragValid compares this by identity as well
        // as by its string, so a new object with equal content still ends a drag.
        return model.session.values();
    }

    @Override
    public void onDetachedFromWindow() {
        // Leaving the window cancels any drag and hands touch interception back to the parent.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus cancels a drag in progress; regaining focus changes nothing here.
        if (!hasWindowFocus) reset();
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void refreshState() {
        int sceneIndex = getSceneIndex();
        String stateKey = currentState().toString();
        // A change of scene index or state string starts fresh: the drag is dropped and read mode
        // is cleared.
        if (sceneIndex != currentIndex || !stateKey.equals(lastText)) {
            reset();
            currentIndex = sceneIndex;
            lastText = stateKey;
            readMode = false;
        }
        boolean terminal = model.currentNode().optBoolean("terminal");
        boolean enabled = canInteract() && !model.isPlaying();
        // The hint is chosen in this order: a terminal-node text first, then a gesture-node text,
        // then a tap-node text.
        hintText.setText(terminal ? "找到了，点做好了" : hasGesture() ? "从圆点向右拖" : "点图选一选");
        hearButton.setEnabled(enabled);
        readButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        // The stop button is hidden on every refresh.
        stopButton.setVisibility(View.GONE);
        messageText.setText(model.getShortPrompt());
        // Read mode swaps the board for the prompt text, so only one of the two is shown.
        messageText.setVisibility(readMode ? View.VISIBLE : View.GONE);
        board.setVisibility(readMode ? View.GONE : View.VISIBLE);
        board.setContentDescription(model.getShortPrompt());
        // Gesture nodes get a 250dp board and tap nodes get 120dp. The changed height takes effect
        // through the requestLayout call at the end.
        board.getLayoutParams().height = dpToPx(hasGesture() ? 250 : 120);

        // Tiles are rebuilt from scratch on every refresh, so no tile from an earlier node stays
        // in the row.
        actionRow.removeAllViews();
        // The row shows only for tap nodes that are not terminal, and only outside read mode.
        boolean showActions = !readMode && !hasGesture() && !terminal;
        actionRow.setVisibility(showActions ? View.VISIBLE : View.GONE);
        JSONArray actions = model.currentNode().optJSONArray("actions");
        // A tile is built only for a tap node that is not terminal and whose actions array has an
        // entry at this index. With three actions only the first two get tiles; with one action,
        // slot 1 stays null.
        for (int index = 0; index < actionViews.length; index++) {
            actionViews[index] = null;
            if (hasGesture() || terminal || actions == null || index >= actions.length()) continue;
            LinearLayout wrapper = new LinearLayout(getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setGravity(Gravity.CENTER);
            wrapper.setBackground(buildStateBackground());
            wrapper.addView(new ActionView(getContext(), index),
                    new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(62)));
            // Each tile's caption comes from the node's labels376 array at the same index as the
            // action.
            TextView label = createLabel(model.currentNode().optJSONArray("labels376").optString(index), 14);
            label.setMinHeight(dpToPx(48));
            wrapper.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            actionRow.addView(wrapper, params);
            // Copied into an effectively final local so the click lambda can capture it.
            int actionIndex = index;
            wrapper.setTag("f376-action:" + actionIndex);
            wrapper.setContentDescription(actions.optJSONObject(actionIndex).optString("label"));
            wrapper.setFocusable(true);
            wrapper.setEnabled(enabled);
            wrapper.setOnClickListener(view -> {
                // The conditions are checked again at click time, because the enabled flag was set
                // when the tile was built and the session or playback may have changed since.
                if (canInteract() && view.isEnabled() && !model.isPlaying()) {
                    model.performAction(actionIndex);
                    // Refreshing afterwards rebuilds the row for whatever node the action leads
                    // to.
                    refreshState();
                }
            });
            actionViews[index] = wrapper;
        }
        board.requestLayout();
        board.invalidate();
    }

    public int getSceneIndex() {
        return SceneLayout.endNodeIndex(model.config, model.session.values());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every new touch first drops any earlier drag. It then starts a drag only when input is
        // allowed, read mode is off, the node has a gesture and the touch lands inside the board.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            reset();
            // The board bounds are converted into this view's coordinates, which are the ones the
            // event's x and y use.
            Rect boardRect = new Rect(0, 0, board.getWidth(), board.getHeight());
            offsetDescendantRectToMyCoords(board, boardRect);
            if (canInteract() && !readMode && hasGesture()
                    && boardRect.contains((int) event.getX(), (int) event.getY())) {
                dragging = true;
                startIndex = getSceneIndex();
                // The state object and its string are kept so isDragValid can spot any change
                // while the finger is down.
                snapshot = currentState();
                startText = snapshot.toString();
            }
        }
        // Touches that are not part of a drag go to the children as usual, which is how the
        // buttons and tiles still work.
        if (!dragging) return super.dispatchTouchEvent(event);
        // If the scene changes mid-drag, the drag ends at once and the UI is rebuilt; the event is
        // still consumed.
        if (!isDragValid()) {
            reset();
            refreshState();
            return true;
        }
        Rect boardRect = new Rect(0, 0, board.getWidth(), board.getHeight());
        offsetDescendantRectToMyCoords(board, boardRect);
        // A copy shifted by the board's offset gives the tracker board-relative coordinates. The
        // copy is recycled below, and the original event is left unchanged.
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-boardRect.left, -boardRect.top);
        // Copied because reset sets startIndex to -1, and the callback must still name the scene
        // the drag began on.
        int captured = startIndex;
        board.animator.handleTouch(local, model.currentNode(), isDragValid(),
                () -> {
                    if (isDragValid()) model.performGestureAt(captured);
                    reset();
                    refreshState();
                },
                () -> {
                    reset();
                    hintText.setText("再试一次，沿着轨道拖");
                });
        // Only when visualFold411 is set, each move updates the hint from the tracker: the
        // cancelled state is checked first, then completion, and otherwise the in-progress text is
        // shown.
        if (dragging && model.config.optBoolean("visualFold411")
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            hintText.setText(board.animator.cancelled ? "松手，再试一次"
                    : board.animator.isGestureComplete() ? "松手完成折叠" : "沿着轨道拖到终点");
        }
        local.recycle();
        // Lifting or cancelling ends the drag after the tracker has seen that final event.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_UP) reset();
        board.invalidate();
        // Every event of a drag is consumed here, so the children do not receive them.
        return true;
    }

    // The drag only counts while the scene is still the one it started on.
    public boolean isDragValid() {
        // snapshot is compared by identity and startText by content; both must match, along with
        // the scene index.
        return canInteract() && !readMode && !model.isPlaying()
                && getSceneIndex() == startIndex
                && currentState() == snapshot && startText.equals(currentState().toString());
    }

    public JSONObject getNodeFold(int index) {
        // Reads the fold182 object of node index in config nodes, not of the current node.
        return model.config.optJSONArray("nodes").optJSONObject(index).optJSONObject("fold182");
    }

    public boolean hasGesture() {
        return model.currentNode().has("gesture182");
    }

    public String getSceneKind() {
        return model.config.optString("sceneKind376");
    }

    public void reset() {
        // The hint is put back only if a drag was running and visualFold411 is on, which undoes
        // the texts set during moves.
        if (dragging && hintText != null && model.config.optBoolean("visualFold411")) {
            hintText.setText("从圆点向右拖");
        }
        dragging = false;
        snapshot = null;
        startIndex = -1;
        clearPress();
        if (board != null) board.animator.reset();
        // Lets the parent intercept touches again.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    public void drawFoldFrame(Canvas canvas, JSONObject fold,
            float progress, RectF area) {
        JSONArray frames = fold.optJSONArray("frames");
        // An explicit frame number wins over progress; otherwise progress picks the nearest frame.
        // With 5 frames and progress 0.6, round(4 × 0.6 = 2.4) gives 2, and the clamp keeps any
        // value inside 0..4.
        int frameIndex = fold.has("frame") ? fold.optInt("frame")
                : Math.round((frames.length() - 1) * progress);
        frameIndex = Math.max(0, Math.min(frames.length() - 1, frameIndex));
        JSONArray cells = frames.optJSONArray(frameIndex);
        // First pass: find the bounding box over the four points of every cell, in source units.
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int cell = 0; cell < cells.length(); cell++) {
            for (int point = 0; point < 4; point++) {
                JSONArray source = cells.optJSONObject(cell).optJSONArray("points").optJSONArray(point);
                float x = (float) source.optDouble(0);
                float y = (float) source.optDouble(1);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        // Near the end of the fold, leave room on the right for the back-side marker.
        boolean revealStep = progress > 0.85f && (getSceneKind().equals("adjacency")
                || getSceneKind().equals("numbering"));
        // The reserved 28dp are cut from the right side only; otherwise the caller's area is used
        // as given.
        RectF draw = revealStep ? new RectF(area.left, area.top, area.right - dpToPx(28), area.bottom) : area;
        // One uniform scale fits the box, and the offsets center it. A box of 0..200 by 0..100 in
        // a 300 by 300 area at the origin gives scale min(1.5, 3) = 1.5, offsetX = 150 − 1.5 × 100
        // = 0 and offsetY = 150 − 1.5 × 50 = 75. The shape then spans x 0..300 and y 75..225.
        float scale = Math.min(draw.width() / (maxX - minX), draw.height() / (maxY - minY));
        float offsetX = draw.centerX() - scale * (minX + maxX) / 2f;
        float offsetY = draw.centerY() - scale * (minY + maxY) / 2f;

        // Second pass: each cell's four points are scaled into view space, stored as x,y pairs and
        // joined into a closed quad.
        for (int cell = 0; cell < cells.length(); cell++) {
            JSONObject data = cells.optJSONObject(cell);
            float[] points = new float[8];
            Path path = new Path();
            for (int point = 0; point < 4; point++) {
                JSONArray source = data.optJSONArray("points").optJSONArray(point);
                points[point * 2] = offsetX + scale * (float) source.optDouble(0);
                points[point * 2 + 1] = offsetY + scale * (float) source.optDouble(1);
                if (point == 0) path.moveTo(points[0], points[1]);
                else path.lineTo(points[point * 2], points[point * 2 + 1]);
            }
            path.close();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(Color.parseColor(data.optString("color")));
            canvas.drawPath(path, paint);

            // The matrix maps a 1000 by 1000 square onto the quad corner by corner: (0,0) to point
            // 0, (1000,0) to point 1, (1000,1000) to point 2 and (0,1000) to point 3. The icon and
            // the badge position can then be given in square units.
            Matrix matrix = new Matrix();
            boolean mapped = matrix.setPolyToPoly(
                    new float[] {0, 0, 1000, 0, 1000, 1000, 0, 1000},
                    0, points, 0, 4);
            // The label defaults to 1 and picks frameIcons[label − 1].
            int label = data.optInt("label", 1);
            // The icon is drawn only when setPolyToPoly found a mapping, and the clip keeps the
            // warped icon inside the cell.
            if (mapped) {
                canvas.save();
                canvas.clipPath(path);
                canvas.concat(matrix);
                Drawable icon = frameIcons[label - 1];
                icon.setBounds(0, 0, 1000, 1000);
                icon.draw(canvas);
                canvas.restore();
            }

            // The outline is drawn over the fill and the icon; afterwards the paint goes back to
            // FILL for the badge.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF725B35);
            paint.setStrokeWidth(dpToPx(1));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            // The badge is centered at square point (210, 200), mapped onto the cell.
            float[] ink = new float[] {210, 200};
            matrix.mapPoints(ink);
            // The short side is taken from the edges point 0 to point 1 and point 0 to point 3.
            // The badge size is 21% of it, capped at 22dp, so a 100px short side gives 21px unless
            // 22dp is smaller. Badges of 4dp or less are skipped.
            float shortSide = Math.min(
                    (float) Math.hypot(points[2] - points[0], points[3] - points[1]),
                    (float) Math.hypot(points[6] - points[0], points[7] - points[1]));
            float size = Math.min(dpToPx(22), shortSide * 0.21f);
            if (mapped && size > dpToPx(4)) {
                paint.setColor(0xFFFFF8DF);
                canvas.drawCircle(ink[0], ink[1], size * 0.68f, paint);
                paint.setColor(0xFF543820);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(size);
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline is shifted by half of ascent plus descent so the digit sits
                // centered on the circle.
                canvas.drawText(String.valueOf(label), ink[0],
                        ink[1] - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }

        if (!revealStep) return;
        // This pass runs only on the reveal step, for the cells labelled "1"; optString turns an
        // int label of 1 into "1" as well.
        for (int cell = 0; cell < cells.length(); cell++) {
            JSONObject data = cells.optJSONObject(cell);
            if (!"1".equals(data.optString("label"))) continue;
            // For the edge from point 1 to point 2, in the same transform as the cells, it draws a
            // thick line along the edge, a short tick to the right from the edge's midpoint, and
            // two lines of text beside the tick.
            JSONArray first = data.optJSONArray("points").optJSONArray(1);
            JSONArray second = data.optJSONArray("points").optJSONArray(2);
            float x1 = offsetX + scale * (float) first.optDouble(0);
            float y1 = offsetY + scale * (float) first.optDouble(1);
            float x2 = offsetX + scale * (float) second.optDouble(0);
            float y2 = offsetY + scale * (float) second.optDouble(1);
            float midX = (x1 + x2) / 2f;
            float midY = (y1 + y2) / 2f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(0xFF367E82);
            paint.setStrokeWidth(dpToPx(3));
            canvas.drawLine(x1, y1, x2, y2, paint);
            paint.setStrokeWidth(dpToPx(1));
            canvas.drawLine(midX, midY, midX + dpToPx(9), midY, paint);
            paint.setTextSize(dpToPx(10));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("背面", midX + dpToPx(16), midY - dpToPx(5), paint);
            canvas.drawText("2", midX + dpToPx(16), midY + dpToPx(9), paint);
        }
    }

    /**
     * Draws the current node. Gesture nodes get the fold at the drag progress plus the track and
     * handle; other nodes get two fold pictures side by side.
     */
    public final class BoardView extends View {
        /**
         * dispatchTouchEvent feeds this tracker, and its engaged, progress and touchX fields drive
         * the drawing.
         */
        public final PathGestureTracker animator = new PathGestureTracker(this);
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BoardView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            if (hasGesture()) {
                // Until the tracker engages, the fold is drawn at progress 0.
                float progress = animator.engaged ? animator.progress : 0f;
                // The fold fills the top three quarters of the board, inset 12dp on each side.
                drawFoldFrame(canvas, model.currentNode().optJSONObject("fold182"), progress,
                        new RectF(dpToPx(12), dpToPx(6), width - dpToPx(12), height * 0.75f));
                JSONArray inputPath = model.currentNode().optJSONObject("gesture182").optJSONArray("path");
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(5));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xFFDED6BF);
                // Path coordinates are fractions of the view size. Only the x of the first and
                // last points and the y of the first point are used, so the track is a straight
                // horizontal line. With width 400 and x running from 0.1 to 0.9, the track spans
                // 40..360, and at progress 0.5 the filled part ends at 200.
                float startX = (float) inputPath.optJSONArray(0).optDouble(0) * width;
                float endX = (float) inputPath.optJSONArray(inputPath.length() - 1).optDouble(0) * width;
                float y = (float) inputPath.optJSONArray(0).optDouble(1) * height;
                canvas.drawLine(startX, y, endX, y, paint);
                paint.setColor(0xFF338569);
                canvas.drawLine(startX, y, startX + (endX - startX) * progress, y, paint);
                paint.setStyle(Paint.Style.FILL);
                // While engaged, the handle follows touchX[0] scaled by width; otherwise it sits
                // at the start of the track.
                float pieceX = animator.engaged ? animator.touchX[0] * width : startX;
                canvas.drawCircle(pieceX, y, dpToPx(17), paint);
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(2));
                // Three white strokes draw a right-pointing arrow on the handle.
                canvas.drawLine(pieceX - dpToPx(5), y, pieceX + dpToPx(5), y, paint);
                canvas.drawLine(pieceX + dpToPx(1), y - dpToPx(4), pieceX + dpToPx(5), y, paint);
                canvas.drawLine(pieceX + dpToPx(1), y + dpToPx(4), pieceX + dpToPx(5), y, paint);
                paint.setStyle(Paint.Style.FILL);
                return;
            }
            // For tap nodes, the left half shows node 0's fold at progress 1. The right half shows
            // node 2's fold at progress 1 for box and connections, and otherwise node 0's fold
            // again at progress 0. An explicit frame number in a fold overrides either progress.
            boolean singleStage = getSceneKind().equals("box")
                    || getSceneKind().equals("connections");
            drawFoldFrame(canvas, getNodeFold(0), 1f,
                    new RectF(dpToPx(10), dpToPx(4), width * 0.48f, height - dpToPx(8)));
            drawFoldFrame(canvas, getNodeFold(singleStage ? 2 : 0), singleStage ? 1f : 0f,
                    new RectF(width * 0.52f, dpToPx(4), width - dpToPx(10), height - dpToPx(8)));
        }
    }

    /**
     * Draws the picture for one action tile; what it draws depends on sceneKind376 and the action
     * index.
     */
    public final class ActionView extends View {
        public final int actionIndex;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ActionView(Context context, int index) {
            super(context);
            actionIndex = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Two squares of this side are placed side by side and centered, with startX = width/2
            // − side. In a 200 by 62 tile, side = min(40.3, 52) = 40.3, so the pair spans about
            // 59.7..140.3.
            float side = Math.min(height * 0.65f, width * 0.26f);
            float startX = width / 2f - side;
            float startY = (height - side) / 2f;
            // In box scenes, action 0 shows node 0's fold and every other action shows node 2's,
            // both at progress 0.
            if (getSceneKind().equals("box")) {
                drawFoldFrame(canvas, getNodeFold(actionIndex == 0 ? 0 : 2), 0f,
                        new RectF(dpToPx(8), dpToPx(3), width - dpToPx(8), height - dpToPx(3)));
                return;
            }
            if (getSceneKind().equals("instructions")) {
                // In instructions scenes, action 0 shows node 0's fold and other actions show a
                // plain outlined rectangle.
                if (actionIndex == 0) {
                    drawFoldFrame(canvas, getNodeFold(0), 0f,
                            new RectF(dpToPx(8), dpToPx(3), width - dpToPx(8), height - dpToPx(3)));
                } else {
                    paint.setColor(0xFF81633D);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    canvas.drawRect(width * 0.22f, height * 0.13f, width * 0.78f, height * 0.87f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                return;
            }
            // For other kinds, action 0 in adjacency or connections moves both squares outward by
            // 0.2 side, which leaves a gap. Otherwise the squares touch and a line marks their
            // shared edge.
            boolean adjacent = actionIndex == 0 && (getSceneKind().equals("adjacency")
                    || getSceneKind().equals("connections"));
            drawNumberedIcon(canvas, 1, 1, startX - (adjacent ? side * 0.2f : 0), startY, side);
            // The right square reads 6 only for action 0 in numbering and 2 otherwise; the left
            // square always reads 1.
            int rightNumber = getSceneKind().equals("numbering") && actionIndex == 0 ? 6 : 2;
            drawNumberedIcon(canvas, 2, rightNumber,
                    startX + side + (adjacent ? side * 0.2f : 0), startY, side);
            if (!adjacent) {
                paint.setColor(0xFF4F8060);
                paint.setStrokeWidth(dpToPx(3));
                canvas.drawLine(startX + side, startY, startX + side, startY + side, paint);
            }
        }

        public void drawNumberedIcon(Canvas canvas, int cells, int label,
                float left, float top, float size) {
            // cells selects frameIcons[cells − 1], so it must be 1..6. The label is drawn near the
            // top-left corner at 24% of size.
            Drawable icon = frameIcons[cells - 1];
            icon.setBounds(Math.round(left), Math.round(top),
                    Math.round(left + size), Math.round(top + size));
            icon.draw(canvas);
            paint.setColor(0xFF543820);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(size * 0.24f);
            canvas.drawText(String.valueOf(label), left + size * 0.12f, top + size * 0.26f, paint);
        }
    }
}
