/*
 * A 2×2 puzzle board view with two modes chosen by the puzzle's "kind". In memory mode a single
 * flower is placed on cells. Otherwise multi-cell boards are dragged from a tray onto the grid.
 * The view measures and places all its children itself, then paints the stage, garden, tray and
 * label backgrounds under them and a selection outline and drag preview over them. Touches are
 * tracked by hand in dispatchTouchEvent and turned into clicks, cell taps or piece moves. Every
 * move goes through PanelCallback, and refresh() then resyncs buttons, text and layout from
 * callback.values().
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GardenPanelView extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget, ViewCoachHint.GuidePanel {
    /**
     * Host-side game state: values() holds each piece's top-left cell (0–3, or negative for the
     * tray) in board mode and per-cell marks in memory mode.
     */
    public interface PanelCallback {
        JSONArray values();
        boolean canPlay();
        boolean isShowingResult();
        boolean hasReference();
        boolean isMineSelected();
        boolean movePieceTo(int index, int target);
        void peek();
        void setReferenceMode(boolean mine);
    }
    public final PanelCallback callback;
    public final Drawable gardenDrawable;
    public final Drawable stageDrawable;
    public final Drawable frameDrawable;
    public final ImageView iconView;
    public final ImageButton[] cellButtons = new ImageButton[4];
    public final ImageButton[] pieceButtons;
    public final TextView peekButton;
    public final TextView referenceButton;
    public final TextView mineButton;
    public final TextView removeButton;
    public final TextView statusText;
    public final JSONObject data;
    public final boolean memoryMode;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect boardRect = new Rect();
    public final Rect trayRect = new Rect();
    /**
     * Height budget set through accepts(); it shrinks the board and switches to the compact
     * paddings below 420dp.
     */
    public int maxHeight = Integer.MAX_VALUE;
    public int cellSize;
    /**
     * Bottom of the button row; the status text is laid out below it and gets the plain background
     * fill in onDraw.
     */
    public int contentHeight;
    /**
     * Index of the piece chosen by tap or drop, or -1 for none; a later cell tap moves this piece.
     */
    public int selectedPiece = -1;
    /**
     * Piece under the finger since ACTION_DOWN; it becomes a real drag only once movement passes
     * the touch slop.
     */
    public int draggedPiece = -1;
    public int pressedCell = -1;
    public View pressedButton;
    public boolean dragging;
    /**
     * Set by resetTouch(); while true, the remaining events of the current gesture are ignored
     * until the next ACTION_DOWN.
     */
    public boolean touchCancelled;
    public boolean windowFocused = true;
    public float downX;
    public float downY;
    public float touchX;
    public float touchY;
    /**
     * Snapshot of callback.values() taken on ACTION_DOWN; if the board changes mid-gesture, the
     * gesture is dropped.
     */
    public String lastBoardState = "";
    public GardenPanelView(Context context, JSONObject puzzle, PanelCallback panelCallback) {
        super(context);
        data = puzzle;
        callback = panelCallback;
        // Any other or missing kind selects the piece-board mode.
        memoryMode = puzzle.optString("kind").equals("memory");
        setTag("spatial206-panel");
        setWillNotDraw(false);
        stageDrawable = new ResourceDrawable(context, "v203:stage:0");
        gardenDrawable = new ResourceDrawable(context, "v206:garden:0");
        frameDrawable = new ResourceDrawable(context, "v206:garden:2");
        iconView = new ImageView(context);
        iconView.setImageDrawable(new ResourceDrawable(context, "v206:garden:1"));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(iconView);
        for (int cell = 0; cell < 4; cell++) {
            final int targetCell = cell;
            cellButtons[cell] = createCellButton("pl-cell:" + cell, null,
                    () -> onCellTapped(targetCell));
        }
        // Memory mode uses one flower button; otherwise there is one button per entry of "pieces".
        pieceButtons = new ImageButton[memoryMode ? 1 : puzzle.optJSONArray("pieces").length()];
        for (int piece = 0; piece < pieceButtons.length; piece++) {
            final int index = piece;
            pieceButtons[piece] = createCellButton(
                    "pl-piece:" + index,
                    memoryMode ? "v206:props:3" : propKey(index),
                    () -> {
                        // Tapping a piece button only selects it; the move happens on a later cell
                        // tap or on the remove button.
                        if (canInteract() && !isLocked(index)) {
                            selectedPiece = index;
                            refresh();
                        }
                    });
        }
        statusText = createLabel("", "spatial206-status", null);
        peekButton = createLabel("再看一次", "pl-peek", () -> {
            if (canInteract()) callback.peek();
        });
        referenceButton = createLabel("原来的", "pl-reference", () -> {
            if (callback.canPlay() && callback.hasReference()) {
                callback.setReferenceMode(false);
            }
        });
        mineButton = createLabel("我摆的", "pl-mine", () -> {
            if (callback.canPlay() && callback.hasReference()) {
                callback.setReferenceMode(true);
            }
        });
        removeButton = createLabel("放回", "pl-remove", () -> {
            // Sends the selected piece back to the tray (target -1); the button is not shown in
            // memory mode.
            if (!canInteract() || memoryMode || selectedPiece < 0) return;
            movePiece(selectedPiece, -1);
        });
        // Sets the initial enabled states, visibility and status text before the first measure,
        // which reads the status height.
        refresh();
    }
    /**
     * Board size is the smaller of 270dp, 65% of the width and the height left after the padding,
     * tray, buttons, status and three gaps, but at least 96dp. For example, at density 1, width
     * 400 and maxHeight 400 (compact), with a 20px status: the space is 400-24-56-48-20-36 = 216,
     * so the board is min(260, 216) = 216 and cellSize is 108.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean compact = maxHeight < dpToPx(420);
        statusText.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(20), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int buttonHeight = dpToPx(48);
        int traySize = dpToPx(compact ? 56 : 90);
        int topPadding = dpToPx(compact ? 24 : 70);
        int gap = dpToPx(12);
        int boardWanted = Math.min(dpToPx(270), Math.round(width * 0.65f));
        int boardSpace = maxHeight - topPadding - traySize - buttonHeight
                - statusText.getMeasuredHeight() - gap * 3;
        int board = Math.max(dpToPx(96), Math.min(boardWanted, boardSpace));
        // The board is kept even so two cells fill it exactly: 97 becomes 96, giving cellSize 48.
        board -= board % 2;
        cellSize = board / 2;
        boardRect.set((width - board) / 2, topPadding, (width + board) / 2,
                topPadding + board);
        trayRect.set(dpToPx(12), boardRect.bottom + gap, width - dpToPx(12),
                boardRect.bottom + gap + traySize);
        contentHeight = trayRect.bottom + gap + buttonHeight;
        measureExactly(iconView, compact ? dpToPx(32) : dpToPx(66), topPadding + dpToPx(6));
        for (ImageButton button : cellButtons) measureExactly(button, cellSize, cellSize);
        for (int piece = 0; piece < pieceButtons.length; piece++) {
            // Pieces on the board are drawn at full cell size, tray pieces at 44% and the flower
            // at 66%. Each still gets at least 48dp so it stays touchable.
            float scale = memoryMode ? 0.66f : callback.values().optInt(piece) >= 0 ? 1f : 0.44f;
            measureExactly(pieceButtons[piece],
                    Math.max(dpToPx(48), Math.round(cellSize * pieceWidth(piece) * scale)),
                    Math.max(dpToPx(48), Math.round(cellSize * pieceHeight(piece) * scale)));
        }
        for (TextView button : new TextView[]{peekButton, referenceButton, mineButton,
                removeButton}) {
            // The four labels share one size, at most half the width minus 16dp and at most 140dp.
            int maxWidth = Math.min(width / 2 - dpToPx(16), dpToPx(140));
            measureExactly(button, maxWidth, buttonHeight);
        }
        setMeasuredDimension(width, contentHeight + statusText.getMeasuredHeight());
    }
    /**
     * Relies on boardRect, trayRect, cellSize and contentHeight computed in onMeasure.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        placeView(iconView, (width - iconView.getMeasuredWidth()) / 2, 0);
        for (int cell = 0; cell < 4; cell++) {
            ImageButton button = cellButtons[cell];
            placeView(button, boardRect.left + (cell % 2) * cellSize,
                    boardRect.top + (cell / 2) * cellSize);
        }
        for (int piece = 0; piece < pieceButtons.length; piece++) {
            // A piece with a non-negative value sits on the board with its top-left at that cell
            // (col = value % 2, row = value / 2). Otherwise it takes a slot in the tray.
            int target = memoryMode ? -1 : callback.values().optInt(piece);
            if (target >= 0) {
                placeView(pieceButtons[piece], boardRect.left + (target % 2) * cellSize,
                        boardRect.top + (target / 2) * cellSize);
            } else {
                // Tray pieces are centred in equal slots. With three pieces, the centres fall at
                // 1/6, 3/6 and 5/6 of the tray width.
                int slotCenter = memoryMode ? width / 2
                        : trayRect.left + trayRect.width() * (piece * 2 + 1)
                        / (pieceButtons.length * 2);
                placeView(pieceButtons[piece],
                        slotCenter - pieceButtons[piece].getMeasuredWidth() / 2,
                        trayRect.centerY() - pieceButtons[piece].getMeasuredHeight() / 2);
            }
        }
        // Peek and remove share one spot. refresh() shows peek only in memory mode and remove only
        // outside it, so they are not visible together.
        placeView(peekButton, (width - peekButton.getMeasuredWidth()) / 2,
                trayRect.bottom + dpToPx(6));
        placeView(removeButton, (width - removeButton.getMeasuredWidth()) / 2,
                trayRect.bottom + dpToPx(6));
        // Reference and mine sit side by side across the tray's centre; they are shown only while
        // a memory result is displayed.
        placeView(referenceButton, width / 2 - referenceButton.getMeasuredWidth()
                        - dpToPx(6), trayRect.centerY()
                        - referenceButton.getMeasuredHeight() / 2);
        placeView(mineButton, width / 2 + dpToPx(6),
                trayRect.centerY() - mineButton.getMeasuredHeight() / 2);
        placeView(statusText, dpToPx(10), contentHeight);
    }
    /**
     * Paints everything behind the children. Memory mode frames each cell; board mode draws the
     * garden plus the two centre lines that split it into four cells.
     */
    @Override public void onDraw(Canvas canvas) {
        stageDrawable.setBounds(0, 0, getWidth(), contentHeight);
        stageDrawable.draw(canvas);
        if (memoryMode) {
            for (int cell = 0; cell < 4; cell++) {
                View button = cellButtons[cell];
                frameDrawable.setBounds(button.getLeft() + dpToPx(2), button.getTop() + dpToPx(2),
                        button.getRight() - dpToPx(2), button.getBottom() - dpToPx(2));
                frameDrawable.draw(canvas);
            }
        } else {
            // The garden art extends 18% of the board width past each edge; a 216px board gets
            // 39px of bleed.
            int bleed = Math.round(boardRect.width() * 0.18f);
            gardenDrawable.setBounds(boardRect.left - bleed, boardRect.top - bleed,
                    boardRect.right + bleed, boardRect.bottom + bleed);
            gardenDrawable.draw(canvas);
            paint.setColor(0x6687593C);
            paint.setStrokeWidth(dpToPx(2));
            canvas.drawLine(boardRect.centerX(), boardRect.top, boardRect.centerX(),
                    boardRect.bottom, paint);
            canvas.drawLine(boardRect.left, boardRect.centerY(), boardRect.right,
                    boardRect.centerY(), paint);
        }
        // The tray background is hidden while a result is shown.
        if (!callback.isShowingResult()) {
            paint.setColor(0xBFFFF3D1);
            canvas.drawRoundRect(trayRect.left, trayRect.top, trayRect.right, trayRect.bottom,
                    dpToPx(20), dpToPx(20), paint);
        }
        // Label backgrounds are drawn here rather than set on the TextViews, and selected labels
        // get a different fill.
        for (View button : new TextView[]{peekButton, referenceButton, mineButton,
                removeButton}) {
            if (button.getVisibility() != VISIBLE) continue;
            paint.setColor(button.isSelected() ? 0xFFB8D5AA : 0xEAFFF8DF);
            canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(),
                    button.getBottom(), dpToPx(22), dpToPx(22), paint);
        }
        // Fills the status strip below contentHeight.
        paint.setColor(0xFFFFFAE9);
        canvas.drawRect(0, contentHeight, getWidth(), getHeight(), paint);
    }
    /**
     * Runs after the children are drawn, so the outline and drag preview appear on top of the
     * piece buttons.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!memoryMode && selectedPiece >= 0 && !dragging) {
            View piece = pieceButtons[selectedPiece];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(3));
            paint.setColor(0xFF28785D);
            canvas.drawRoundRect(piece.getLeft() + dpToPx(2), piece.getTop() + dpToPx(2),
                    piece.getRight() - dpToPx(2), piece.getBottom() - dpToPx(2),
                    dpToPx(5), dpToPx(5), paint);
            // The shared paint is reset to FILL because onDraw uses it for filled shapes.
            paint.setStyle(Paint.Style.FILL);
        }
        // While dragging, the cells the piece would cover are tinted by whether
        // PuzzleTiles.checkPlacement returns 0. The piece art then follows the finger at full cell
        // size.
        if (dragging && draggedPiece >= 0) {
            int target = dropCellAt(touchX, touchY);
            if (target >= 0) {
                int width = memoryMode ? 1 : pieceWidth(draggedPiece);
                int height = memoryMode ? 1 : pieceHeight(draggedPiece);
                boolean allowed = memoryMode || PuzzleTiles.checkPlacement(data,
                        callback.values(), draggedPiece, target) == 0;
                paint.setColor(allowed ? 0xAA438557 : 0xAADB6446);
                canvas.drawRect(boardRect.left + target % 2 * cellSize,
                        boardRect.top + target / 2 * cellSize,
                        boardRect.left + (target % 2 + width) * cellSize,
                        boardRect.top + (target / 2 + height) * cellSize, paint);
            }
            Drawable dragDrawable = pieceButtons[draggedPiece].getDrawable();
            int drawWidth = memoryMode ? dpToPx(70) : pieceWidth(draggedPiece) * cellSize;
            int drawHeight = memoryMode ? dpToPx(85) : pieceHeight(draggedPiece) * cellSize;
            // The drawable belongs to the ImageButton, so its bounds are saved and restored after
            // drawing at the finger.
            Rect previousBounds = new Rect(dragDrawable.getBounds());
            dragDrawable.setBounds(Math.round(touchX - drawWidth / 2f),
                    Math.round(touchY - drawHeight / 2f),
                    Math.round(touchX + drawWidth / 2f),
                    Math.round(touchY + drawHeight / 2f));
            dragDrawable.draw(canvas);
            dragDrawable.setBounds(previousBounds);
        }
    }
    /**
     * Touches are handled entirely here without calling super, so child views are not given these
     * events. Buttons, pieces and cells are pressed and activated by hit tests against their
     * bounds.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears the previous gesture first; that sets touchCancelled, which only a
                // playable down clears again.
                resetTouch();
                if (!windowFocused || !callback.canPlay()) return true;
                touchCancelled = false;
                // The JSON text of the values is the snapshot compared on every later event.
                lastBoardState = callback.values().toString();
                downX = touchX = event.getX();
                downY = touchY = event.getY();
                for (TextView button : new TextView[]{peekButton, referenceButton, mineButton,
                        removeButton}) {
                    if (button.isEnabled() && hitTest(button, downX, downY)) {
                        pressedButton = button;
                    }
                }
                if (pressedButton != null) pressedButton.setPressed(true);
                // A pressed label takes priority over pieces and cells. Pieces are tested from the
                // last index down, so the one laid out later (drawn on top) wins.
                if (canInteract() && pressedButton == null) {
                    for (int piece = pieceButtons.length - 1; piece >= 0; piece--) {
                        if (!isLocked(piece)
                                && hitTest(pieceButtons[piece], downX, downY)) {
                            draggedPiece = piece;
                            pieceButtons[piece].setPressed(true);
                            break;
                        }
                    }
                    if (draggedPiece < 0) {
                        pressedCell = gridCellAt(downX, downY);
                        if (pressedCell >= 0) cellButtons[pressedCell].setPressed(true);
                    }
                }
                // Keeps scrolling parents from taking over the gesture while a piece is held.
                if (draggedPiece >= 0 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchCancelled) return true;
                // Focus loss, a board change, play stopping or a second pointer abandons the
                // gesture.
                if (!windowFocused || !lastBoardState.equals(callback.values().toString())
                        || !callback.canPlay() || event.getPointerCount() > 1) {
                    resetTouch();
                    return true;
                }
                // Only a piece can be dragged; moving past the slop with anything else, such as a
                // label or a cell, cancels the press.
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (draggedPiece >= 0 && canInteract()) {
                        dragging = true;
                        touchX = event.getX();
                        touchY = event.getY();
                        pieceButtons[draggedPiece].setAlpha(0.25f);
                        invalidate();
                    } else {
                        resetTouch();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (touchCancelled) return true;
                if (!windowFocused || !lastBoardState.equals(callback.values().toString())
                        || !callback.canPlay() || event.getPointerCount() > 1) {
                    resetTouch();
                    return true;
                }
                // Everything needed is copied before resetTouch() clears it. targetCell is -2 when
                // no piece was held, so the drop branch below cannot fire.
                int wasDragging = draggedPiece;
                int targetCell = wasDragging >= 0
                        ? dropCellAt(event.getX(), event.getY()) : -2;
                int pressedCellAtRelease = pressedCell;
                View pressedButtonAtRelease = pressedButton;
                boolean wasDrag = dragging;
                boolean inside = wasDragging >= 0
                        && hitTest(pieceButtons[wasDragging], event.getX(), event.getY());
                resetTouch();
                // A label fires only if the finger is released still inside it.
                if (pressedButtonAtRelease != null
                        && hitTest(pressedButtonAtRelease, event.getX(), event.getY())) {
                    pressedButtonAtRelease.performClick();
                    return true;
                }
                if (canInteract()) {
                    if (wasDragging >= 0) {
                        // A drop on the tray (-1) or the board moves the piece, and a drop outside
                        // both (-2) does nothing. In memory mode only a board cell counts; it
                        // passes the cell as the index with 0, like a tap on an empty cell.
                        if (wasDrag && targetCell >= -1) {
                            selectedPiece = wasDragging;
                            if (memoryMode) {
                                if (targetCell >= 0) movePiece(targetCell, 0);
                            } else {
                                movePiece(wasDragging, targetCell);
                            }
                        } else if (!wasDrag && inside) {
                            selectedPiece = wasDragging;
                            refresh();
                        }
                    } else if (pressedCellAtRelease >= 0
                            && gridCellAt(event.getX(), event.getY()) == pressedCellAtRelease) {
                        onCellTapped(pressedCellAtRelease);
                    }
                }
                return true;
            // ACTION_CANCEL and ACTION_POINTER_DOWN always end the gesture. Other actions are
            // ignored while the guards still hold.
            case MotionEvent.ACTION_CANCEL:
            default:
                if (touchCancelled) return true;
                int action = event.getActionMasked();
                if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_DOWN
                        && windowFocused && lastBoardState.equals(callback.values().toString())
                        && callback.canPlay() && event.getPointerCount() <= 1) {
                    return true;
                }
                resetTouch();
                return true;
        }
    }
    /**
     * Losing or regaining focus drops any gesture and re-evaluates canInteract() for every
     * control.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        resetTouch();
        refresh();
    }
    @Override public void onDetachedFromWindow() {
        resetTouch();
        super.onDetachedFromWindow();
    }
    /**
     * Undoes all press, drag and alpha feedback and marks the gesture cancelled; it is safe to
     * call repeatedly.
     */
    public void resetTouch() {
        for (ImageButton button : cellButtons) button.setPressed(false);
        for (View button : pieceButtons) {
            button.setPressed(false);
            button.setAlpha(1f);
        }
        draggedPiece = -1;
        pressedCell = -1;
        if (pressedButton != null) pressedButton.setPressed(false);
        pressedButton = null;
        dragging = false;
        touchCancelled = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }
    /**
     * A non-positive height means no limit. Returning false when the limit is unchanged avoids
     * forcing another layout pass.
     */
    @Override public boolean accepts(int panelHeight) {
        int limit = panelHeight > 0 ? panelHeight : Integer.MAX_VALUE;
        if (limit == maxHeight) return false;
        maxHeight = limit;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }
    /**
     * The round is complete when the board is solved. In memory mode, showing the result also
     * counts.
     */
    @Override public boolean isConfirmStep() {
        return memoryMode ? callback.isShowingResult()
                || PlayLabWorkshopView.isRoundSolved(data, callback.values())
                : PlayLabWorkshopView.isRoundSolved(data, callback.values());
    }
    /**
     * Points at the first unlocked piece still in the tray (the flower in memory mode). Returns
     * null when play is blocked or the round is done.
     */
    @Override public View getView() {
        if (!canInteract() || isConfirmStep()) return null;
        for (int piece = 0; piece < pieceButtons.length; piece++) {
            if (!isLocked(piece) && (memoryMode || callback.values().optInt(piece) < 0))
                return pieceButtons[piece];
        }
        return null;
    }
    @Override public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }
    @Override public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }
    @Override public TextView getLabel() {
        return statusText;
    }
    @Override public boolean isAnimated() {
        return true;
    }
    @Override public boolean isActive() {
        return true;
    }
    /**
     * Board-mode messages depend only on solved state and selection. refresh() copies them into
     * statusText, while memory mode reads them back from it.
     */
    @Override public String getMessage() {
        if (memoryMode) return statusText.getText().toString();
        if (isConfirmStep()) return "拼好啦，点做好了";
        return selectedPiece < 0 ? "拿起一块木板，拖进空位" : "拖进空位，也可以点一下空位";
    }
    @Override public PointF getTrailPoint(float coverage) {
        return TouchUtils.getOffset(this, coverage);
    }
    @Override public PointF getLeadPoint() {
        return null;
    }
    @Override public PointF getPointAt(float coverage) {
        return PointHelper.arcPoint(getView(), coverage);
    }
    @Override public void perform() {
        resetTouch();
    }
    /**
     * Must run after every state change. Piece sizes and positions depend on values(), hence
     * requestLayout() as well as invalidate().
     */
    public void refresh() {
        if (!canInteract()) resetTouch();
        // While memory mode shows the answer and "mine" is not selected, cells show the puzzle's
        // "target" instead of the player's values.
        JSONArray displayValues = memoryMode && callback.isShowingResult()
                && !callback.isMineSelected() ? data.optJSONArray("target") : callback.values();
        for (int cell = 0; cell < 4; cell++) {
            cellButtons[cell].setEnabled(canInteract());
            cellButtons[cell].setImageDrawable(memoryMode && displayValues.optInt(cell) >= 0
                    ? new ResourceDrawable(getContext(), "v206:props:3") : null);
            cellButtons[cell].setContentDescription("第" + (cell / 2 + 1) + "行第"
                    + (cell % 2 + 1) + "格，" + (memoryMode
                    ? displayValues.optInt(cell) >= 0 ? "有小花，点击取回" : "空地，点击放花"
                    : pieceAtCell(cell) >= 0 ? "已有木板" : "空位"));
        }
        for (int piece = 0; piece < pieceButtons.length; piece++) {
            pieceButtons[piece].setEnabled(canInteract() && !isLocked(piece));
            pieceButtons[piece].setContentDescription(memoryMode ? "小花，拖到记住的位置"
                    : "木板" + (piece + 1) + "，" + pieceWidth(piece) + "格宽，"
                    + pieceHeight(piece) + "格高"
                    + (isLocked(piece) ? "，固定不动"
                    : callback.values().optInt(piece) >= 0 ? "，已放进方框" : "，在托盘"));
            pieceButtons[piece].setVisibility(memoryMode && callback.isShowingResult()
                    ? INVISIBLE : VISIBLE);
        }
        peekButton.setVisibility(memoryMode && !callback.isShowingResult()
                ? VISIBLE : INVISIBLE);
        peekButton.setEnabled(canInteract());
        referenceButton.setVisibility(memoryMode && callback.isShowingResult()
                && callback.hasReference() ? VISIBLE : INVISIBLE);
        mineButton.setVisibility(referenceButton.getVisibility());
        referenceButton.setSelected(!callback.isMineSelected());
        mineButton.setSelected(callback.isMineSelected());
        referenceButton.setEnabled(callback.canPlay());
        mineButton.setEnabled(callback.canPlay());
        removeButton.setVisibility(memoryMode ? INVISIBLE : VISIBLE);
        // Remove is enabled only for a selected, unlocked piece that is on the board.
        removeButton.setEnabled(canInteract() && selectedPiece >= 0
                && callback.values().optInt(selectedPiece) >= 0
                && !isLocked(selectedPiece));
        statusText.setText(memoryMode ? callback.isShowingResult()
                ? callback.isMineSelected() ? "这是你刚才摆的位置。"
                : "看好了，再点下面的盖住。"
                : PlayLabWorkshopView.isRoundSolved(data, callback.values())
                ? "摆好啦，点做好了" : "把小花放回原位。"
                : getMessage());
        requestLayout();
        invalidate();
    }
    /**
     * Blocks interaction without focus, when the host forbids play, and while a result is shown.
     */
    private boolean canInteract() {
        return windowFocused && callback.canPlay() && !callback.isShowingResult();
    }
    /**
     * Hidden views never match; right and bottom edges are exclusive, so neighbouring cells don't
     * both match.
     */
    private boolean hitTest(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }
    private ImageButton createCellButton(String id, String propKey, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(id);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        // The flower art uses the resource drawable directly, while board art is wrapped in
        // ScaledDrawable.
        if (propKey != null) {
            button.setImageDrawable(propKey.equals("v206:props:3")
                    ? new ResourceDrawable(getContext(), propKey)
                    : new ScaledDrawable(propKey));
        }
        button.setOnClickListener(view -> action.run());
        button.setFocusable(true);
        FocusHelper.applyPressFeedback(button);
        addView(button);
        return button;
    }
    public final TextView createLabel(String text, String id, Runnable action) {
        TextView label = new TextView(getContext());
        label.setTag(id);
        label.setText(text);
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        label.setIncludeFontPadding(false);
        label.setMaxLines(2);
        if (action != null) {
            label.setFocusable(true);
            label.setOnClickListener(view -> action.run());
            FocusHelper.applyPressFeedback(label);
        }
        addView(label);
        return label;
    }
    /**
     * In board mode a tap on a cell moves the selected piece there, or else selects the unlocked
     * piece covering it. A tap on an empty cell with nothing selected goes to
     * PanelHelper.stopPanelAbove.
     */
    public final void onCellTapped(int cell) {
        if (!canInteract()) return;
        if (memoryMode) {
            // Toggles the cell: a value of 0 becomes -1 and anything else becomes 0.
            movePiece(cell, callback.values().optInt(cell) == 0 ? -1 : 0);
            return;
        }
        if (selectedPiece >= 0) {
            movePiece(selectedPiece, cell);
            return;
        }
        int piece = pieceAtCell(cell);
        if (piece >= 0 && !isLocked(piece)) {
            selectedPiece = piece;
            refresh();
            return;
        }
        if (piece < 0) PanelHelper.stopPanelAbove(this);
    }
    /**
     * Locked pieces are refused before the callback. refresh() then runs whatever movePieceTo
     * returns.
     */
    public final void movePiece(int index, int target) {
        if (!canInteract() || (!memoryMode && isLocked(index))) return;
        callback.movePieceTo(index, target);
        refresh();
    }
    // Returns -1 over the tray, -2 outside the board, else the top-left cell for the dragged piece.
    private int dropCellAt(float x, float y) {
        if (trayRect.contains((int) x, (int) y)) return -1;
        if (!boardRect.contains((int) x, (int) y)) return -2;
        if (memoryMode) return gridCellAt(x, y);
        int width = pieceWidth(draggedPiece);
        int height = pieceHeight(draggedPiece);
        // Centres the piece's footprint on the finger and clamps it inside the 2×2 grid. With
        // cellSize 100 and x 130 from the board edge, a 2-wide piece gives round(1.3 - 1) = 0. A
        // 1-wide piece gives round(0.8) = 1, clamped to at most 1.
        int dropX = Math.max(0, Math.min(2 - width, Math.round(
                (x - boardRect.left) / (float) cellSize - width / 2f)));
        int dropY = Math.max(0, Math.min(2 - height, Math.round(
                (y - boardRect.top) / (float) cellSize - height / 2f)));
        return dropY * 2 + dropX;
    }
    public final int gridCellAt(float x, float y) {
        if (!boardRect.contains((int) x, (int) y)) return -1;
        // The clamp to 1 keeps the far edge inside column or row 1 when the board is not exactly
        // two cells wide.
        int col = Math.min(1, (int) (x - boardRect.left) / cellSize);
        int row = Math.min(1, (int) (y - boardRect.top) / cellSize);
        return row * 2 + col;
    }
    /**
     * Returns the entry of PuzzleTiles.buildOccupancy for the cell; callers treat any negative
     * value as empty.
     */
    private int pieceAtCell(int target) {
        if (memoryMode) return -1;
        return PuzzleTiles.buildOccupancy(data, callback.values())[target];
    }
    /**
     * Locked pieces come from the optional "lockedPieces" index list; a missing list locks
     * nothing.
     */
    public final boolean isLocked(int index) {
        if (memoryMode) return false;
        JSONArray locks = data.optJSONArray("lockedPieces");
        for (int i = 0; locks != null && i < locks.length(); i++) {
            if (locks.optInt(i) == index) return true;
        }
        return false;
    }
    /**
     * Each shape is a list of [x, y] offsets, and the width is the largest x plus one.
     * [[0,0],[1,0]] gives width 2 and height 1.
     */
    public final int pieceWidth(int index) {
        if (memoryMode) return 1;
        JSONArray shape = data.optJSONArray("pieces").optJSONArray(index);
        int width = 1;
        for (int i = 0; i < shape.length(); i++) {
            width = Math.max(width, shape.optJSONArray(i).optInt(0) + 1);
        }
        return width;
    }
    public final int pieceHeight(int index) {
        if (memoryMode) return 1;
        JSONArray shape = data.optJSONArray("pieces").optJSONArray(index);
        int height = 1;
        for (int i = 0; i < shape.length(); i++) {
            height = Math.max(height, shape.optJSONArray(i).optInt(1) + 1);
        }
        return height;
    }
    /**
     * Picks the art frame by aspect: wider gives frame 0, taller gives frame 1 and square gives
     * frame 2.
     */
    public final String propKey(int index) {
        int width = pieceWidth(index);
        int height = pieceHeight(index);
        return "v206:props:" + (width > height ? 0 : height > width ? 1 : 2);
    }
    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }
    /**
     * Sizes are clamped to at least 1px so a zero or negative size still measures.
     */
    private void measureExactly(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    // Draws a sprite frame at its native size, stretched to the bounds.
    public final class ScaledDrawable extends Drawable {
        public final Drawable source;
        public final int sourceWidth;
        public final int sourceHeight;
        /**
         * The frame number after the last ':' chooses fixed source dimensions for frames 0 and 1,
         * and one shared size for any other frame.
         */
        public ScaledDrawable(String key) {
            source = new ResourceDrawable(getContext(), key);
            int frame = Integer.parseInt(key.substring(key.lastIndexOf(':') + 1));
            sourceWidth = frame == 0 ? 554 : frame == 1 ? 266 : 419;
            sourceHeight = frame == 0 ? 261 : frame == 1 ? 562 : 419;
        }
        /**
         * The source is drawn at its fixed size and the canvas is scaled so it fills the bounds; a
         * 554×261 frame in 277×130 bounds scales by 0.5 on each axis.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (float) sourceWidth,
                    bounds.height() / (float) sourceHeight);
            source.setBounds(0, 0, sourceWidth, sourceHeight);
            source.draw(canvas);
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) {
            source.setAlpha(alpha);
        }
        @Override public void setColorFilter(ColorFilter filter) {
            source.setColorFilter(filter);
        }
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
