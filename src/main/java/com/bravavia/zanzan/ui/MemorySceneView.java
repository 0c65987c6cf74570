/*
 * Shows a square memory board of flower cells above a tray of flower pieces and four text buttons,
 * and turns taps and drags into calls on a SceneListener that owns the board values and the result
 * state. All touch input is taken in dispatchTouchEvent, which either fires the pressed child's
 * click or runs a drag from the tray or from a filled cell. After each change refresh() re-reads
 * the listener and updates child images, enabled and selected flags and label visibility. onDraw
 * paints backgrounds under the children, and dispatchDraw paints the dragged flower, a short drop
 * flash and hint marks above them.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

public final class MemorySceneView extends ViewGroup implements ViewCoachHint.HintTarget {
    /**
     * Decoded once and shared by every instance; drawFlower reads it as a 2x2 grid of flower
     * tiles.
     */
    public static Bitmap flowerSheet;

    public interface SceneListener extends GardenPanelView.PanelCallback {
        boolean canMove(int from, int to);
        boolean isHinting();
    }

    /**
     * Must pass isValidScene: "size" gives the board side, "types" the piece count and "target"
     * the board shown in the reference view.
     */
    public final JSONObject scene;
    public final SceneListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int size;
    public final float density;
    public final String[] flowerNames;
    public final int inkColor;
    public final int accentColor;
    public final int paperColor;
    public final int meadowColor;
    public final int lineColor;
    public final ImageButton[] cells;
    public final ImageButton[] pieces;
    public final TextView peekLabel;
    public final TextView removeLabel;
    public final TextView referenceLabel;
    public final TextView mineLabel;
    public final DragTracker dragHelper;
    public final Rect boardRect = new Rect();
    public final Rect trayRect = new Rect();
    // -2 selects the remove tool
    public int selectedPiece = -1;
    public int pointerId = -1;
    public int dragPiece = -1;
    public int dragFromCell = -1;
    public int hoverCell = -1;
    public int flashCell = -1;
    public int cellSize;
    public boolean dragging;
    public float dragX, dragY;
    public float downX, downY;
    public View pressedView;
    /**
     * stateKey() captured on ACTION_DOWN; if the key differs on a later event, the gesture is
     * dropped so a drag never acts on a board that changed under it.
     */
    public String stateSnapshot;
    public long animStartTime;
    public boolean detached;
    public boolean windowFocused = true;

    public MemorySceneView(Context context, JSONObject scene, SceneListener listener) {
        super(context);
        this.scene = scene;
        this.listener = listener;
        this.size = scene.optInt("size");
        this.density = getResources().getDisplayMetrics().density;
        this.flowerNames = getResources().getStringArray(R.array.zz_memory_scene_flowers);
        this.inkColor = context.getColor(R.color.zz_feeling_ink);
        this.accentColor = context.getColor(R.color.zz_feeling_accent);
        this.paperColor = context.getColor(R.color.zz_feeling_paper);
        this.meadowColor = context.getColor(R.color.zz_feeling_meadow);
        this.lineColor = context.getColor(R.color.zz_feeling_line);
        // The sheet is loaded by the first instance and reused by all later ones.
        if (flowerSheet == null) flowerSheet = BitmapFactory.decodeResource(getResources(),
                R.drawable.zz_memory_flowers_v36);
        setTag("memory-scene");
        setWillNotDraw(false);
        setClipChildren(false);
        cells = new ImageButton[size * size];
        pieces = new ImageButton[scene.optInt("types")];
        for (int index = 0; index < cells.length; index++) {
            final int cell = index;
            // Tap rule: with a piece selected the cell gets that piece; with the remove tool the
            // cell gets -1, which clears it; otherwise tapping a filled cell selects its flower.
            cells[index] = addCell("pl-cell:" + index, () -> {
                if (!canPlay()) return;
                if (selectedPiece >= 0) placePiece(cell, selectedPiece);
                else if (selectedPiece == -2) placePiece(cell, -1);
                else if (listener.values().optInt(cell, -1) >= 0) {
                    selectedPiece = listener.values().optInt(cell);
                    refresh();
                }
            });
        }
        for (int piece = 0; piece < pieces.length; piece++) {
            final int value = piece;
            pieces[piece] = addCell("pl-piece:" + piece, () -> {
                if (!canPlay()) return;
                selectedPiece = value;
                refresh();
            });
            pieces[piece].setImageDrawable(new FlowerDrawable(piece));
            pieces[piece].setContentDescription(flowerNames[piece]);
            ViewCoachHint.setGesture(pieces[piece], "drag");
        }
        peekLabel = addLabel(R.string.zz_memory_scene_peek, "pl-peek", () -> {
            if (canPlay()) listener.peek();
        });
        removeLabel = addLabel(R.string.zz_memory_scene_remove, "pl-remove", () -> {
            if (!canPlay()) return;
            selectedPiece = -2;
            refresh();
        });
        referenceLabel = addLabel(R.string.zz_memory_scene_reference, "pl-reference", () -> {
            if (canInteract() && listener.isShowingResult() && listener.hasReference())
                listener.setReferenceMode(false);
        });
        mineLabel = addLabel(R.string.zz_memory_scene_mine, "pl-mine", () -> {
            if (canInteract() && listener.isShowingResult() && listener.hasReference())
                listener.setReferenceMode(true);
        });
        // Called with the finger position during a drag; it updates the floating flower and the
        // cell that gets the hover outline.
        dragHelper = new DragTracker(this, (x, y) -> {
            dragX = x; dragY = y; hoverCell = cellAt(x, y); invalidate();
        });
        refresh();
    }

    /**
     * Accepts only a "memory" scene with a side of 2 to 5, 1 to 3 types, and "initial" and
     * "target" arrays of exactly n*n whole numbers from -1 up to types-1. For example, with n = 3
     * and types = 2 each array needs 9 entries from {-1, 0, 1}, and 1.5 fails because optDouble
     * and optInt differ.
     */
    public static boolean isValidScene(JSONObject value) {
        if (value == null || !"memory".equals(value.optString("kind"))
                || value.optBoolean("visualMemory351") || value.optBoolean("visualSpatial206")) return false;
        int n = value.optInt("size"); int types = value.optInt("types");
        if (n < 2 || n > 5 || types < 1 || types > 3) return false;
        for (String field : new String[] {"initial", "target"}) {
            JSONArray values = value.optJSONArray(field);
            if (values == null || values.length() != n * n) return false;
            for (int index = 0; index < values.length(); index++) {
                if (!(values.opt(index) instanceof Number) || values.optDouble(index) != values.optInt(index)
                        || values.optInt(index) < -1 || values.optInt(index) >= types) return false;
            }
        }
        return true;
    }

    /**
     * Interaction needs window focus, attachment and the listener's permission; canPlay also rules
     * out editing while a result is on screen.
     */
    private boolean canInteract() { return windowFocused && !detached && listener.canPlay(); }
    private boolean canPlay() { return canInteract() && !listener.isShowingResult(); }

    /**
     * Children are touched only through dispatchTouchEvent, which calls performClick, so the
     * listener set here runs only for a tap that began and ended on this button.
     */
    public final ImageButton addCell(String tag, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag); button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(5));
        button.setFocusable(true); button.setOnClickListener(view -> action.run());
        addView(button); return button;
    }

    public final TextView addLabel(int text, String tag, Runnable action) {
        TextView label = new TextView(getContext());
        label.setText(text); label.setTag(tag); label.setTextColor(inkColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_memory_scene_label));
        label.setGravity(Gravity.CENTER); label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        label.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(4));
        label.setFocusable(true); label.setOnClickListener(view -> action.run());
        addView(label); return label;
    }

    /**
     * The flash starts only when the listener accepts the move and the cell's value really
     * changes, so placing the flower a cell already holds gives no flash.
     */
    public final void placePiece(int cell, int piece) {
        if (!canPlay()) return;
        int before = listener.values().optInt(cell, -1);
        if (listener.movePieceTo(cell, piece) && before != listener.values().optInt(cell, -1)) {
            flashCell = cell; animStartTime = SystemClock.uptimeMillis();
        }
        refresh();
    }

    /**
     * Cancels any gesture when interaction is no longer allowed or when the state changed since
     * the gesture began, before rebuilding the child views.
     */
    public void refresh() {
        if (!canInteract()) cancelDrag();
        else if (stateSnapshot != null && !stateSnapshot.equals(stateKey())) cancelDrag();
        // In result mode with "mine" not chosen the cells show the scene target; otherwise they
        // show the player's current values.
        JSONArray visible = listener.isShowingResult() && !listener.isMineSelected()
                ? scene.optJSONArray("target") : listener.values();
        for (int i = 0; i < cells.length; i++) {
            int flower = visible.optInt(i, -1);
            cells[i].setImageDrawable(flower < 0 ? null : new FlowerDrawable(flower));
            cells[i].setEnabled(canPlay());
            // Row and column are 1-based: on a 4x4 board cell 6 is read as row 2, column 3.
            cells[i].setContentDescription(getContext().getString(R.string.zz_memory_scene_cell,
                    i / size + 1, i % size + 1, flower < 0
                            ? getContext().getString(R.string.zz_pl_empty) : flowerNames[flower]));
        }
        for (int piece = 0; piece < pieces.length; piece++) {
            pieces[piece].setEnabled(canPlay());
            pieces[piece].setSelected(piece == selectedPiece);
            // Pieces are dimmed while a result is shown; cancelDrag uses the same alpha rule so a
            // finished drag returns them to it.
            pieces[piece].setAlpha(listener.isShowingResult() ? .32f : 1f);
        }
        boolean result = listener.isShowingResult() && listener.hasReference();
        // Peek/remove and reference/mine share the same spot, so only one pair is visible at a
        // time; INVISIBLE keeps the layout size unchanged.
        peekLabel.setVisibility(result ? INVISIBLE : VISIBLE);
        removeLabel.setVisibility(peekLabel.getVisibility());
        referenceLabel.setVisibility(result ? VISIBLE : INVISIBLE);
        mineLabel.setVisibility(referenceLabel.getVisibility());
        peekLabel.setEnabled(canPlay()); removeLabel.setEnabled(canPlay());
        referenceLabel.setEnabled(canInteract()); mineLabel.setEnabled(canInteract());
        referenceLabel.setSelected(!listener.isMineSelected()); mineLabel.setSelected(listener.isMineSelected());
        removeLabel.setSelected(selectedPiece == -2); invalidate();
    }

    /**
     * Hits use the child's layout box and skip hidden or disabled children, so a disabled button
     * neither presses nor clicks.
     */
    private boolean isChildHit(View child, float x, float y) {
        return child != null && child.getVisibility() == VISIBLE && child.isEnabled()
                && x >= child.getLeft() && x < child.getRight()
                && y >= child.getTop() && y < child.getBottom();
    }

    /**
     * Always returns true and never passes events to children, so this method alone decides taps
     * and drags.
     */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            // A new press first drops anything left from an earlier gesture.
            cancelDrag();
            if (!canInteract()) return true;
            dragX = downX = event.getX(); dragY = downY = event.getY();
            // The loop keeps the last matching child, which is the one drawn on top.
            for (int i = 0; i < getChildCount(); i++)
                if (isChildHit(getChildAt(i), downX, downY)) pressedView = getChildAt(i);
            // With no child under the finger pointerId stays -1, so the rest of the gesture is
            // ignored.
            if (pressedView == null) return true; pointerId = event.getPointerId(0);
            stateSnapshot = stateKey(); pressedView.setPressed(true);
            for (int piece = 0; piece < pieces.length; piece++)
                if (pressedView == pieces[piece]) dragPiece = piece;
            int cell = cellAt(downX, downY);
            // Starting on a filled cell makes the cell's flower the drag source unless the remove
            // tool is active, in which case the press can only become a tap.
            if (cell >= 0 && selectedPiece != -2 && listener.values().optInt(cell, -1) >= 0) {
                dragFromCell = cell; dragPiece = listener.values().optInt(cell);
            }
            // Stops an enclosing scroll from taking over once a draggable flower is pressed.
            if (dragPiece >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            invalidate(); return true;
        }
        if (pointerId < 0) return true;
        // A second finger, a cancel, lost interaction or a board change ends the gesture with no
        // action.
        if (!canInteract() || !stateKey().equals(stateSnapshot)
                || event.getPointerId(0) != pointerId
                || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() > 1) {
            cancelDrag(); return true;
        }
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
            // Drag starts only after moving beyond the system touch slop; a slide on a
            // non-draggable view cancels it, so sliding off a button does not click it.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (dragPiece >= 0 && canPlay()) {
                    dragging = true; dragX = event.getX(); dragY = event.getY();
                    hoverCell = cellAt(dragX, dragY); dragHelper.start(dragX, dragY);
                    // Only a piece taken from the tray is dimmed; a flower taken from a cell is
                    // still drawn in that cell while the floating copy moves.
                    if (dragFromCell < 0) pieces[dragPiece].setAlpha(.3f);
                    invalidate();
                } else cancelDrag();
            }
            return true;
        }
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
            // These are copied first because cancelDrag resets every gesture field.
            View pressed = pressedView; int piece = dragPiece; int from = dragFromCell;
            int target = cellAt(event.getX(), event.getY());
            boolean wasDragging = dragging;
            boolean pressedHit = isChildHit(pressed, event.getX(), event.getY());
            boolean trayHit = trayRect.contains((int) event.getX(), (int) event.getY());
            cancelDrag();
            if (wasDragging && piece >= 0 && canPlay()) {
                // A flower dragged from a cell moves to the target cell, or to -1 when dropped on
                // the tray; a tray piece dropped on a cell becomes the selected piece and is
                // placed there; any other drop does nothing.
                if (from >= 0 && (target >= 0 || trayHit)) moveCell(from, target);
                else if (from < 0 && target >= 0) { selectedPiece = piece; placePiece(target, piece); }
            } else if (!wasDragging && pressedHit) {
                pressed.performClick();
            }
        }
        return true;
    }

    /**
     * The flash marks the destination cell only if the listener accepts the move.
     */
    public final void moveCell(int from, int to) {
        if (canPlay() && listener.canMove(from, to)) {
            flashCell = to; animStartTime = SystemClock.uptimeMillis();
        }
        refresh();
    }

    /**
     * Maps a point to a row-major index. With size 4, cellSize 80 and the board at (20, 8), the
     * point (185, 100) gives row 92/80 = 1 and column 165/80 = 2, so cell 6. The clamp keeps a
     * point on the last pixel row or column inside the grid.
     */
    private int cellAt(float x, float y) {
        if (!boardRect.contains((int) x, (int) y)) return -1;
        int row = Math.min(size - 1, (int) (y - boardRect.top) / cellSize);
        int column = Math.min(size - 1, (int) (x - boardRect.left) / cellSize);
        return row * size + column;
    }

    /**
     * Safe to call at any time: it resets every drag field, clears the pressed look, restores
     * piece alpha and gives touch handling back to the parent.
     */
    public void cancelDrag() {
        if (dragHelper != null) dragHelper.stop();
        if (pressedView != null) pressedView.setPressed(false);
        ImageButton[] pieceViews = pieces == null ? new ImageButton[0] : pieces;
        for (ImageButton piece : pieceViews) piece.setAlpha(listener.isShowingResult() ? .32f : 1f);
        pressedView = null; pointerId = -1; dragPiece = -1; dragFromCell = -1; hoverCell = -1;
        dragging = false; stateSnapshot = null;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Joins the board values and the three listener flags into one string, so any change in them
     * gives a different key.
     */
    public final String stateKey() {
        return listener.values() + ":" + listener.isShowingResult()
                + ":" + listener.isMineSelected() + ":" + listener.isHinting();
    }

    @Override public boolean isAnimated() { return TouchUtils.isLongPress(this); }
    @Override public PointF getOffset() { return TouchUtils.getStartPoint(this); }
    @Override public PointF getPointAt(float progress) { return TouchUtils.getPoint(this, progress); }

    /**
     * Points from the first tray piece to the centre of the first empty cell, or to cell 0 when
     * the board is full, in coordinates relative to that piece.
     */
    @Override public PointF getLeadPoint() {
        View focus = getView();
        if (focus == null) return new PointF();
        int target = 0;
        for (int i = 0; i < cells.length; i++)
            if (listener.values().optInt(i, -1) < 0) { target = i; break; }
        View view = cells[target];
        return new PointF((view.getLeft() + view.getRight()) / 2f - focus.getLeft(),
                (view.getTop() + view.getBottom()) / 2f - focus.getTop());
    }

    @Override public PointF getTrailPoint(float progress) { return TouchUtils.getOffset(this, progress); }
    @Override public boolean isActive() { return TouchUtils.isPressed(this); }
    @Override public void perform() { TouchUtils.clearGesture(this); }
    /**
     * Returning null when play is not allowed also makes getLeadPoint return an empty point.
     */
    @Override public View getView() { return canPlay() ? pieces[0] : null; }
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    @Override public void onDetachedFromWindow() { detached = true; cancelDrag(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus); windowFocused = hasWindowFocus;
        // refresh runs whether focus was gained or lost, so enabled states follow the new focus.
        if (!hasWindowFocus) cancelDrag(); refresh();
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        // The width ignores the spec mode and is at least 48dp per cell plus 16dp. At density 2,
        // size 4 and a 720px spec: width 720, boardSide min(640, 688) = 640, cellSize 160, and the
        // board spans x 40 to 680 and y 16 to 656.
        int width = Math.max(size * dpToPx(48) + dpToPx(16), MeasureSpec.getSize(widthSpec));
        int boardSide = Math.min(dpToPx(320), width - dpToPx(16));
        cellSize = Math.max(dpToPx(48), boardSide / size);
        int gridSide = cellSize * size;
        boardRect.set((width - gridSide) / 2, dpToPx(8),
                (width + gridSide) / 2, dpToPx(8) + gridSide);
        // The tray is a 78dp band starting 10dp below the board, with the same width as the board.
        trayRect.set(boardRect.left, boardRect.bottom + dpToPx(10), boardRect.right,
                boardRect.bottom + dpToPx(88));
        for (ImageButton cell : cells) measureExactly(cell, cellSize, cellSize);
        for (ImageButton piece : pieces)
            measureExactly(piece, Math.min(dpToPx(76), gridSide / pieces.length), dpToPx(72));
        int labelWidth = Math.min(dpToPx(156), (gridSide - dpToPx(10)) / 2);
        int labelHeight = dpToPx(48);
        View[] labels = new View[] { peekLabel, removeLabel, referenceLabel, mineLabel };
        // The first pass measures each label with free height to find the tallest wrapped text;
        // the second gives all four that height, at least 48dp, so the rows line up.
        for (View label : labels) {
            label.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelHeight = Math.max(labelHeight, label.getMeasuredHeight());
        }
        for (View label : labels) measureExactly(label, labelWidth, labelHeight);
        setMeasuredDimension(width, trayRect.bottom + dpToPx(6) + labelHeight + dpToPx(8));
    }

    /**
     * Sizes are held to at least 1px so a very small division never gives a zero or negative size.
     */
    private void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < cells.length; i++)
            layoutAt(cells[i], boardRect.left + i % size * cellSize,
                    boardRect.top + i / size * cellSize);
        for (int piece = 0; piece < pieces.length; piece++) {
            // Pieces are centred at odd fractions of the board width; with 3 pieces the centres
            // are at 1/6, 3/6 and 5/6.
            layoutAt(pieces[piece], boardRect.left + boardRect.width() * (piece * 2 + 1) / (pieces.length * 2)
                    - pieces[piece].getMeasuredWidth() / 2, trayRect.top + dpToPx(3));
        }
        // Labels that share a spot are placed together, left of centre for peek/reference and
        // right of centre for remove/mine, with a 10dp gap between the two columns.
        View[] leftLabels = new View[] { peekLabel, referenceLabel };
        for (View label : leftLabels) layoutAt(label, getWidth() / 2 - label.getMeasuredWidth()
                - dpToPx(5), trayRect.bottom + dpToPx(6));
        View[] rightLabels = new View[] { removeLabel, mineLabel };
        for (View label : rightLabels) layoutAt(label, getWidth() / 2 + dpToPx(5),
                trayRect.bottom + dpToPx(6));
    }

    private void layoutAt(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    /**
     * Runs before the children are drawn, so these backgrounds and outlines sit under the buttons.
     */
    @Override public void onDraw(Canvas canvas) {
        fillRoundRect(canvas, new RectF(boardRect.left - dpToPx(5), boardRect.top - dpToPx(5),
                boardRect.right + dpToPx(5), boardRect.bottom + dpToPx(5)), meadowColor, dpToPx(20));
        for (int i = 0; i < cells.length; i++) {
            RectF rect = boundsOf(cells[i]); rect.inset(dpToPx(1), dpToPx(1));
            // Tile 3 is the cell background; valid scenes allow at most 3 types, so pieces use
            // only tiles 0 to 2.
            drawFlower(canvas, 3, rect, 255);
            if (i == hoverCell || cells[i].isPressed()) {
                rect.inset(dpToPx(3), dpToPx(3)); strokeRoundRect(canvas, rect, accentColor, dpToPx(3));
            }
        }
        fillRoundRect(canvas, new RectF(trayRect), paperColor, dpToPx(18));
        for (ImageButton piece : pieces)
            if (piece.isSelected() || piece.isPressed()) {
                RectF rect = boundsOf(piece); rect.inset(dpToPx(2), dpToPx(3));
                strokeRoundRect(canvas, rect, accentColor, dpToPx(3));
            }
        View[] labels = new View[] { peekLabel, removeLabel, referenceLabel, mineLabel };
        for (View label : labels) {
            if (label.getVisibility() != VISIBLE) continue;
            fillRoundRect(canvas, boundsOf(label), label.isSelected() || label.isPressed()
                    ? meadowColor : paperColor, dpToPx(20));
            if (label.isSelected()) strokeRoundRect(canvas, boundsOf(label), accentColor, dpToPx(2));
            // Disabled labels are faded here, at draw time, not in refresh.
            label.setAlpha(label.isEnabled() ? 1f : .45f);
        }
    }

    /**
     * Drawn after the children, so the floating flower, the flash and the hint marks appear above
     * them.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragPiece >= 0) {
            // The dragged flower is a 72dp square centred on the finger.
            float size = dpToPx(36);
            drawFlower(canvas, dragPiece, new RectF(dragX - size, dragY - size, dragX + size,
                    dragY + size), 255);
        }
        long elapsed = SystemClock.uptimeMillis() - animStartTime;
        // The flash lasts 420ms, shrinking its inset from 7dp to 0 while alpha falls from 210 to
        // 0; at 210ms the inset is 3.5dp and alpha 105. Each frame asks for the next one until the
        // time runs out.
        if (flashCell >= 0 && elapsed < 420 && PanelHelper.areAnimationsEnabled()) {
            RectF rect = boundsOf(cells[flashCell]);
            float inset = dpToPx(7) * (1f - elapsed / 420f);
            rect.inset(inset, inset);
            strokeRoundRect(canvas, rect, ColorUtils.setAlphaComponent(accentColor, (int) (210 * (1f - elapsed / 420f))),
                    dpToPx(3));
            postInvalidateOnAnimation();
        }
        if (listener.isHinting()) {
            paint.setColor(accentColor); paint.setStrokeWidth(dpToPx(3));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStyle(Paint.Style.STROKE);
            // While hinting, each filled cell gets a two-stroke check mark near its bottom-right
            // corner.
            for (int i = 0; i < cells.length; i++) {
                if (listener.values().optInt(i, -1) < 0) continue;
                View cell = cells[i]; float x = cell.getRight() - dpToPx(13);
                float y = cell.getBottom() - dpToPx(11);
                canvas.drawLine(x - dpToPx(4), y, x, y + dpToPx(4), paint);
                canvas.drawLine(x, y + dpToPx(4), x + dpToPx(7), y - dpToPx(5), paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Tile index maps to column flower % 2 and row flower / 2 of the sheet, so flower 3 is the
     * bottom-right quarter; nothing is drawn until the sheet is loaded.
     */
    private void drawFlower(Canvas canvas, int flower, RectF rect, int alpha) {
        if (flowerSheet == null) return;
        int w = flowerSheet.getWidth() / 2; int h = flowerSheet.getHeight() / 2;
        paint.setStyle(Paint.Style.FILL); paint.setAlpha(alpha);
        canvas.drawBitmap(flowerSheet, new Rect(flower % 2 * w, flower / 2 * h,
                flower % 2 * w + w, flower / 2 * h + h), rect, paint);
        paint.setAlpha(255);
    }

    private void fillRoundRect(Canvas canvas, RectF rect, int color, float radius) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    public final void strokeRoundRect(Canvas canvas, RectF rect, int color, float width) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setColor(color);
        // The style is reset to FILL because the shared paint is also used for fills and bitmaps.
        canvas.drawRoundRect(rect, dpToPx(12), dpToPx(12), paint); paint.setStyle(Paint.Style.FILL);
    }

    public final RectF boundsOf(View view) {
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private int dpToPx(float value) { return Math.round(value * density); }

    /**
     * Draws one flower tile as the largest centred square that fits its bounds, using the
     * enclosing view's shared paint and sheet.
     */
    public final class FlowerDrawable extends Drawable {
        public final int flower;
        public int alpha = 255;

        public FlowerDrawable(int flower) { this.flower = flower; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height());
            drawFlower(canvas, flower, new RectF(bounds.exactCenterX() - size / 2f,
                    bounds.exactCenterY() - size / 2f, bounds.exactCenterX() + size / 2f,
                    bounds.exactCenterY() + size / 2f), alpha);
        }

        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        /**
         * Color filters are not applied; only alpha changes how the tile looks.
         */
        @Override public void setColorFilter(android.graphics.ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return dpToPx(72); }
        @Override public int getIntrinsicHeight() { return dpToPx(72); }
    }
}
