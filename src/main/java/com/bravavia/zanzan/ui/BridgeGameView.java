/*
 * Runs a grid-based bridge-building puzzle: a board of cells where wooden pieces of set lengths
 * are placed, a tray holding those pieces, a remove button and a live status line. The game state
 * lives in the BridgeGameState passed in. The view reads values(), which gives each piece's
 * left-end cell index (row times width plus column) or a negative value while the piece sits in
 * the tray, and it calls selectPiece and movePiece. refreshState then re-syncs enabled flags,
 * accessibility text and the status message. dispatchTouchEvent turns a press into either a click
 * or a drag, and the drag is committed through commitMove. onMeasure must run before layout and
 * drawing because it computes the cell size and the board and tray geometry they all use.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeGameView extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Contract the view needs from the game model; the view never changes piece positions itself,
     * only through selectPiece and movePiece.
     */
    public interface BridgeGameState {
        JSONArray values();

        float getProgress();

        int getSelectedPiece();

        boolean isBuilt();

        boolean isCarMoving();

        boolean isPassed();

        boolean isPlayable();

        boolean isReadyForTrial();

        boolean movePiece(int piece, int start);

        boolean needsShortPieces();

        void selectPiece(int piece);
    }

    // type 0 = tray piece, 1 = board cell, 2 = remove button
    public final class BoardCellView extends View {
        public final int index;
        public final int type;

        public BoardCellView(int type, int index) {
            super(BridgeGameView.this.getContext());
            this.type = type;
            this.index = index;
            setClickable(true);
            setFocusable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int saveLayer;
            float centerX;
            float centerY;
            if (type == 1) {
                if (isPressed()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x33518465);
                    canvas.drawRoundRect(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2), dp(6), dp(6), paint);
                }
                return;
            }
            if (type == 2) {
                Drawable remove = new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.REMOVE);
                remove.setAlpha(!isEnabled() ? 90 : 255);
                remove.setBounds(0, 0, getWidth(), getHeight());
                remove.draw(canvas);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(game.getSelectedPiece() == index || isPressed() ? 0xFFB5D5AA : 0xFFFFF5D9);
            canvas.drawRoundRect(dp(2), dp(2), getWidth() - dp(2), getHeight() - dp(2), dp(11), dp(11), paint);
            // Square size for the tray preview: fit the piece's cells into the width minus 12dp,
            // capped at 36dp. With a 64dp width and a 3-cell piece this gives (64-12)/3, about
            // 17dp; a 1-cell piece would get 52dp, so it is capped to 36dp. Math.max avoids
            // dividing by zero for a zero length.
            float sideLength = Math.min(dp(36), (float) (getWidth() - dp(12.0f)) / Math.max(1, pieceLength(index)));
            float drawingWidth = pieceLength(index) * sideLength;
            // Pieces already placed on the board are shown faded in the tray
            saveLayer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), game.values().optInt(index) < 0 ? 255 : 80);
            renderer.drawWoodPiece(canvas, new RectF(getWidth() / 2.0f - drawingWidth / 2.0f, getHeight() / 2.0f - sideLength / 2.0f, getWidth() / 2.0f + drawingWidth / 2.0f, getHeight() / 2.0f + sideLength / 2.0f), colorOf(index), false);
            canvas.restoreToCount(saveLayer);
            // Activation is set only by refreshState, under the visualBridge410 flag, for pieces
            // already on the board; it adds a check badge in the top-right corner.
            if (isActivated()) {
                centerX = getWidth() - dp(12.0f);
                centerY = dp(12.0f);
                paint.setColor(getResources().getColor(R.color.zz_fg_green, null));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, dp(8.0f), paint);
                paint.setColor(0xFFFFFFFF);
                paint.setStrokeWidth(dp(2.0f));
                paint.setStyle(Paint.Style.STROKE);
                path.reset();
                path.moveTo(centerX - dp(4.0f), centerY);
                path.lineTo(centerX - dp(1.0f), centerY + dp(3.0f));
                path.lineTo(centerX + dp(5.0f), centerY - dp(4.0f));
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    public final Drawable carDrawable;
    /**
     * Side of one board cell in pixels, set in onMeasure and used by every board coordinate
     * conversion.
     */
    public float cellSize;
    public final BoardCellView[] cells;
    public final JSONObject config;
    /**
     * Column distance from the grabbed cell to the dragged piece's left end, so the piece keeps
     * its grip point under the finger.
     */
    public int dragOffsetCol;
    public boolean detached;
    public float downX;
    public float downY;
    public final BridgeGameState game;
    public int gridColumns;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final BoardCellView[] pieces;
    public final Path path = new Path();
    /**
     * Id of the pointer that started the current press; other pointers end the gesture.
     */
    public int pointerId = -1;
    public View pressedView;
    public final BoardCellView removeButton;
    public final BridgeRenderer renderer;
    /**
     * Piece being dragged by this view's touch handling, separate from the game's selected piece;
     * -1 when no drag is active.
     */
    public int selectedPiece = -1;
    public final TextView statusView;

    public int trayHeight;
    public int trayLeft;
    public int trayRows;
    public int trayTop;
    public float touchX;
    public float touchY;

    /**
     * Latches true once the finger has moved past the touch slop, which turns the press from a tap
     * into a drag.
     */
    public boolean moved;
    public boolean windowFocused = true;
    public final View boardView;
    /**
     * boardLeft centers the grid horizontally; boardBottom is the y of the bottom edge of row 0,
     * and rows are counted upward from it.
     */
    public float boardLeft;
    public float boardBottom;
    public int boardHeight;
    public boolean wideLayout;

    /**
     * When non-empty, overrideText replaces the computed status text and overrideDescription
     * becomes its spoken description.
     */
    public String overrideText = "";
    public String overrideDescription = "";

    /**
     * Fixed colors picked by colorOf through the config's palette indices.
     */
    public final int[] palette = {
            0xFF388769,
            0xFFE58C36,
            0xFF3B88CA,
            0xFFE2B637,
            0xFFC95047,
            0xFF419D97
    };

    /**
     * Children are added board first, then cells, pieces, remove button and status. Children draw
     * in that order, so cells sit over the board, and the touch search walks them backwards.
     * refreshState runs last because it needs every child to exist.
     */
    public BridgeGameView(Context context, JSONObject config, BridgeGameState game) {
        super(context);
        this.config = config;
        this.game = game;
        setTag("bridge255-panel");
        this.setWillNotDraw(false);
        renderer = new BridgeRenderer(context);
        // The visualBridge410 flag selects the car artwork; carBounds uses a matching aspect ratio
        // for each choice.
        String carId = config.optBoolean("visualBridge410") ? "bridge20261015:car" : "v255:car:0";
        carDrawable = new ResourceDrawable(context, carId);

        boardView = new View(context) {
            @Override
            public void onDraw(Canvas canvas) {
                drawBoard(canvas);
            }
        };
        boardView.setTag("mk-board");
        addView(boardView);

        // One cell per grid slot, so a cell's array index is the same row-times-width-plus-column
        // value used in values().
        cells = new BoardCellView[config.optInt("width") * config.optInt("rows")];
        for (int index = 0; index < cells.length; ++index) {
            final int cellIndex = index;
            cells[index] = new BoardCellView(1, index);
            cells[index].setTag("mk-cell:" + index);
            // Tapping a cell moves the selected piece so that its left end lands there; with
            // nothing selected, it selects whichever piece covers the cell.
            cells[index].setOnClickListener(v -> {
                if (!isInteractive()) {
                    return;
                }
                int selected = this.game.getSelectedPiece();
                if (selected >= 0) {
                    commitMove(selected, cellIndex);
                } else {
                    int occupied = pieceAt(cellIndex);
                    if (occupied >= 0) {
                        this.game.selectPiece(occupied);
                    }
                }
            });
            addView(cells[index]);
        }
        pieces = new BoardCellView[config.optJSONArray("pieces").length()];
        for (int piece = 0; piece < pieces.length; ++piece) {
            final int pieceIndex = piece;
            pieces[piece] = new BoardCellView(0, piece);
            pieces[piece].setTag("mk-piece:" + piece);
            pieces[piece].setOnClickListener(v -> {
                if (isInteractive()) {
                    this.game.selectPiece(pieceIndex);
                }
            });
            addView(pieces[piece]);
        }
        removeButton = new BoardCellView(2, 0);
        removeButton.setTag("mk-remove");
        removeButton.setContentDescription("取回选中的积木");
        // A target of -1 asks the game to return the selected piece to the tray.
        removeButton.setOnClickListener(v -> {
            if (this.game.getSelectedPiece() >= 0) {
                commitMove(this.game.getSelectedPiece(), -1);
            }
        });
        addView(removeButton);
        statusView = new TextView(context);
        statusView.setTextSize(14.0f);
        statusView.setTextColor(0xFF315746);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 0, 0, 0);
        statusView.setIncludeFontPadding(false);
        statusView.setBackgroundColor(Color.TRANSPARENT);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(statusView);
        refreshState();
    }

    /**
     * Width limit pushed in through accepts(int); Integer.MAX_VALUE means unlimited, and onMeasure
     * uses it to pick the side-by-side layout.
     */
    public int maxWidth = Integer.MAX_VALUE;

    @Override
    public boolean accepts(View target) {
        if (game.getSelectedPiece() >= 0) {
            for (BoardCellView cell : cells) {
                if (target == cell) {
                    return true;
                }
            }
            return target == removeButton;
        }
        boolean anyOff = false;
        for (int i = 0; i < pieces.length; i++) {
            if (game.values().optInt(i) < 0) {
                anyOff = true;
            }
        }
        for (int i = 0; i < pieces.length; i++) {
            if (target == pieces[i]) {
                int value = game.values().optInt(i);
                return !anyOff || value < 0;
            }
        }
        return false;
    }

    @Override
    public boolean accepts(int availableWidth) {
        int width = availableWidth <= 0 ? Integer.MAX_VALUE : availableWidth;
        if (width != maxWidth) {
            maxWidth = width;
            LayoutRequester.forceLayoutUpTree(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isConfirmStep() {
        return game.isReadyForTrial() && !game.isCarMoving();
    }

    @Override
    public String getMessage() {
        if (game.getSelectedPiece() >= 0) {
            return "点空位放积木，也可以拖过去";
        }
        return "先选一块积木";
    }

    @Override
    public TextView getLabel() {
        return statusView;
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    /**
     * Input is accepted only while the window has focus, the view is attached and the game reports
     * itself playable; every handler checks this.
     */
    public boolean isInteractive() {
        return windowFocused && !detached && game.isPlayable();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!moved || selectedPiece < 0) {
            return;
        }
        int pieceLength = pieceLength(selectedPiece);
        float dragWidth = pieceLength * cellSize;
        int layer = canvas.saveLayerAlpha(0.0f, 0.0f, getWidth(), getHeight(), 190);
        renderer.drawWoodPiece(canvas, new RectF(touchX - (dragOffsetCol + 0.5f) * cellSize, touchY - cellSize / 2.0f, touchX - (dragOffsetCol + 0.5f) * cellSize + dragWidth, touchY + cellSize / 2.0f), colorOf(selectedPiece), true);
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts from a cleared drag state, even when input is refused.
            resetDrag();
            if (!isInteractive()) {
                return true;
            }
            downX = touchX = event.getX();
            downY = touchY = event.getY();
            pointerId = event.getPointerId(0);
            // Searches from the last-added child so the topmost enabled BoardCellView under the
            // finger wins.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View child = getChildAt(i);
                if (!(child instanceof BoardCellView) || !child.isEnabled() || !hitTest(child, touchX, touchY)) {
                    continue;
                }
                pressedView = child;
                BoardCellView cell = (BoardCellView) child;
                if (cell.type == 0) {
                    selectedPiece = cell.index;
                } else if (cell.type == 1) {
                    // A press on a board cell grabs the piece covering it. If a piece sits at left
                    // column 2 and column 4 is pressed, dragOffsetCol becomes 2. Tray pieces keep
                    // the offset of 0 set by resetDrag.
                    selectedPiece = pieceAt(cell.index);
                    if (selectedPiece >= 0) {
                        dragOffsetCol = cell.index % config.optInt("width") - game.values().optInt(selectedPiece) % config.optInt("width");
                    }
                }
                break;
            }
            if (pressedView != null) {
                pressedView.setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from stealing the gesture while a child is pressed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            return true;
        }
        // A gesture that started on nothing pressable is swallowed to its end.
        if (pressedView == null) {
            return true;
        }
        // Only the single original pointer may continue. A cancel, a second finger or loss of
        // interactivity falls through to resetDrag at the end.
        if (isInteractive() && action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 1 && event.getPointerId(0) == pointerId) {
            touchX = event.getX();
            touchY = event.getY();
            if (action == MotionEvent.ACTION_MOVE) {
                // The flag only latches on; moving back inside the slop does not turn a drag back
                // into a tap.
                moved |= Math.hypot(touchX - downX, touchY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boardView.invalidate();
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                int target;
                View pressed = pressedView;
                int piece = selectedPiece;
                // -2 marks a drop on the remove button
                if (hitTest(removeButton, touchX, touchY)) {
                    target = -2;
                } else {
                    target = cellAt(touchX, touchY, dragOffsetCol);
                }
                boolean wasDrag = moved;
                resetDrag();
                // A drag that ends off the board and off the remove button is dropped without a
                // move. A drop on the remove button becomes target -1. A tap that ends over the
                // same view acts as its click.
                if (wasDrag && piece >= 0) {
                    if (target == -2) {
                        target = -1;
                    } else if (target < 0) {
                        return true;
                    }
                    commitMove(piece, target);
                } else if (!wasDrag && hitTest(pressed, touchX, touchY)) {
                    pressed.performClick();
                }
            }
            return true;
        }
        resetDrag();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        resetDrag();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFF8E3);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setColor(0xFFE8CB92);
        canvas.drawRoundRect(trayLeft, trayTop - dp(3), getWidth(), trayTop + trayHeight, dp(13), dp(13), paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeView(boardView, 0, 0);
        for (int index = 0; index < cells.length; ++index) {
            RectF rect = cellRect(index, 1);
            placeView(cells[index], Math.round(rect.left), Math.round(rect.top));
        }
        int rowHeight = pieces[0].getMeasuredHeight() + dp(4);
        // In the side-by-side layout the tray is a single 68dp column; otherwise the width is
        // split evenly among the grid columns.
        int columnWidth = wideLayout ? dp(68) : getWidth() / gridColumns;
        // The remove button takes the slot after the last piece
        for (int index = 0; index <= pieces.length; ++index) {
            View view = index < pieces.length ? pieces[index] : removeButton;
            int column = index % gridColumns;
            int row = index / gridColumns;
            int offset = (columnWidth - view.getMeasuredWidth()) / 2;
            placeView(view, trayLeft + column * columnWidth + offset, trayTop + row * rowHeight);
        }
        placeView(statusView, dp(6), getHeight() - statusView.getMeasuredHeight() - dp(4));
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dp(8);
        int cols = config.optInt("width");
        int rows = config.optInt("rows");
        // Narrow available height but wide enough: tray goes beside the board
        wideLayout = maxWidth < dp(380) && width >= dp(80 + cols * 40);
        int boardWidth = wideLayout ? width - dp(72) - gap : width;
        // Cells are capped at 52dp and otherwise fill the board width minus 16dp: a 360dp board
        // with 7 columns gives (360-16)/7, about 49dp.
        cellSize = Math.min(dp(52), (boardWidth - dp(16)) / (float) cols);
        boardLeft = (boardWidth - cellSize * cols) / 2.0f;
        // The board reserves one extra cell row plus a gap below the grid; boardBottom starts the
        // grid 4dp from the top.
        boardHeight = Math.round(cellSize * (rows + 1)) + gap;
        boardBottom = dp(4) + cellSize * rows;
        measureExactly(boardView, boardWidth, boardHeight);
        for (BoardCellView cell : cells) {
            measureExactly(cell, Math.round(cellSize), Math.round(cellSize));
        }
        int pieceWidth = dp(64);
        int pieceHeight = dp(wideLayout ? 48 : 56);
        for (BoardCellView piece : pieces) {
            measureExactly(piece, pieceWidth, pieceHeight);
        }
        measureExactly(removeButton, dp(48), dp(48));
        // Tray columns of 68dp, at least one and at most pieces plus one so the remove button also
        // fits. With 5 pieces on a 300dp width there are 4 columns, and (6+3)/4 gives 2 rows.
        gridColumns = wideLayout ? 1 : Math.max(1, Math.min(pieces.length + 1, width / dp(68)));
        trayRows = (pieces.length + 1 + gridColumns - 1) / gridColumns;
        trayHeight = trayRows * (pieceHeight + dp(4));
        trayLeft = wideLayout ? boardWidth + dp(4) : 0;
        trayTop = wideLayout ? dp(4) : boardHeight + gap;
        // Reserve room for the tallest status message
        String[] statuses = {"先放两边短积木，再搭长板", "点空位放积木，也可以拖过去", "先选一块积木", "搭好了，让小车试试", "通过了，点做好了"};
        int statusHeight = 0;
        for (String status : statuses) {
            // Each candidate message is laid out at the status width so the line height never
            // jumps when the text changes.
            statusHeight = Math.max(statusHeight, StaticLayout.Builder.obtain(status, 0, status.length(), statusView.getPaint(), Math.max(1, width - dp(12))).setIncludePad(false).build().getHeight());
        }
        statusHeight = Math.max(dp(30), statusHeight + dp(8));
        measureExactly(statusView, width - dp(12), statusHeight);
        int trayBottom = trayTop + trayHeight;
        int contentBottom = wideLayout ? Math.max(boardHeight, trayBottom) : trayBottom;
        // Total height is the content bottom, which in the wide layout is the taller of board and
        // tray, plus status and gap.
        setMeasuredDimension(width, contentBottom + statusHeight + gap);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (!hasWindowFocus) {
            resetDrag();
        }
        refreshState();
    }

    public boolean hitTest(View view, float x, float y) {
        // Uses the child's layout bounds in this view's coordinates, with the right and bottom
        // edges excluded.
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public void measureExactly(View view, int width, int height) {
        // Sizes are clamped to at least 1px so a tiny width never produces zero or negative specs.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    public int cellAt(float x, float y, int dragOffset) {
        // Subtracting the drag offset makes the result the cell for the piece's left end, and rows
        // count upward from boardBottom. With boardLeft 10, cellSize 40, x 130 and offset 1, the
        // column is 3-1=2. Any point outside the grid, or an offset column below 0, returns -1.
        int column = (int) Math.floor((x - boardLeft) / cellSize) - dragOffset;
        int row = (int) Math.floor((boardBottom - y) / cellSize);
        if (x < boardLeft || x >= boardLeft + config.optInt("width") * cellSize || column < 0 || column >= config.optInt("width") || row < 0 || row >= config.optInt("rows")) {
            return -1;
        }
        return row * config.optInt("width") + column;
    }

    public void drawBoard(Canvas canvas) {
        // Layers, bottom to top: background, ground strip, gap area, grid lines, dashed target
        // outlines, placed pieces, car, then the drop preview.
        int cols = config.optInt("width");
        int rows = config.optInt("rows");
        int start = config.optInt("start");
        int span = config.optInt("span");
        int height = config.optInt("height");
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE0F2DF);
        canvas.drawRoundRect(boardLeft, dp(4), boardLeft + cols * cellSize, boardBottom + 0.7f * cellSize, dp(14), dp(14), paint);
        paint.setColor(0xFFD9C695);
        canvas.drawRoundRect(boardLeft, boardBottom, boardLeft + cols * cellSize, boardBottom + 0.7f * cellSize, dp(10), dp(10), paint);
        paint.setColor(0xFFF9EFD4);
        // Lighter area spanning the columns between the two supports, from the deck height down
        // into the ground strip.
        canvas.drawRect(boardLeft + (start + 1.0f) * cellSize, boardBottom - height * cellSize, boardLeft + (start + span - 1.0f) * cellSize, boardBottom + 0.7f * cellSize, paint);
        paint.setColor(0x4493AB85);
        paint.setStrokeWidth(dp(1));
        for (int col = 0; col <= cols; ++col) {
            canvas.drawLine(boardLeft + col * cellSize, dp(4), boardLeft + col * cellSize, boardBottom, paint);
        }
        for (int row = 0; row <= rows; ++row) {
            canvas.drawLine(boardLeft, boardBottom - row * cellSize, boardLeft + cols * cellSize, boardBottom - row * cellSize, paint);
        }
        // Dashed hints: the deck of span cells at row height, and a single cell at each end of
        // that span on row 0.
        drawOutline(canvas, cellRect(height * cols + start, span), 0xFF3B8466, true);
        drawOutline(canvas, cellRect(start, 1), 0xFFB7894E, true);
        drawOutline(canvas, cellRect(start + span - 1, 1), 0xFFB7894E, true);
        for (int piece = 0; piece < pieces.length; ++piece) {
            int value = game.values().optInt(piece);
            if (value >= 0) {
                renderer.drawWoodPiece(canvas, cellRect(value, pieceLength(piece)), colorOf(piece), game.getSelectedPiece() == piece);
            }
        }
        if (config.optBoolean("passage")) {
            RectF car = carBounds();
            carDrawable.setBounds(Math.round(car.left), Math.round(car.top), Math.round(car.right), Math.round(car.bottom));
            carDrawable.draw(canvas);
        }
        // The drop preview is drawn only during a real drag that is over a valid cell.
        if (moved && selectedPiece >= 0) {
            int target = cellAt(touchX, touchY, dragOffsetCol);
            if (target >= 0) {
                // Preview the drop target, colored by whether the resulting layout is valid
                JSONArray preview = PlayLabWorkshopView.copyArray(game.values());
                try {
                    preview.put(selectedPiece, target);
                } catch (JSONException ignored) {
                }
                drawOutline(canvas, cellRect(target, pieceLength(selectedPiece)), BridgeRules.isValidPlacement(config, preview) ? 0xFF367B50 : 0xFFC8684D, false);
            }
        }
    }

    /**
     * The shared paint is restored to fill with no path effect at the end, because other drawing
     * code assumes that state.
     */
    public void drawOutline(Canvas canvas, RectF rect, int color, boolean visualHint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(dp(2));
        paint.setPathEffect(visualHint ? new DashPathEffect(new float[]{dp(5), dp(5)}, 0) : null);
        RectF hint = new RectF(rect);
        hint.inset(dp(3), dp(3));
        canvas.drawRoundRect(hint, dp(6), dp(6), paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the first piece whose row matches the cell's and whose column range covers it. A
     * piece at cell 9 with width 7 and length 3 covers cells 9 to 11, so pieceAt(10) returns it;
     * otherwise -1.
     */
    public int pieceAt(int cell) {
        int cols = config.optInt("width");
        for (int piece = 0; piece < pieces.length; ++piece) {
            int value = game.values().optInt(piece);
            if (value >= 0 && value / cols == cell / cols) {
                int column = cell % cols;
                int left = value % cols;
                if (column >= left && column < left + pieceLength(piece)) {
                    return piece;
                }
            }
        }
        return -1;
    }

    /**
     * Rectangle of a horizontal run of columns starting at the cell, with row 0 just above
     * boardBottom.
     */
    public RectF cellRect(int cell, int columns) {
        int cols = config.optInt("width");
        float left = boardLeft + (cell % cols) * cellSize;
        float top = boardBottom - (cell / cols + 1) * cellSize;
        return new RectF(left, top, left + columns * cellSize, top + cellSize);
    }

    /**
     * Clears only this view's touch state and pressed highlight; the game's own selection is left
     * alone.
     */
    public void resetDrag() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        pointerId = -1;
        selectedPiece = -1;
        dragOffsetCol = 0;
        moved = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        boardView.invalidate();
        invalidate();
    }

    /**
     * Haptic feedback fires only when the game accepts the move, but the UI is refreshed either
     * way.
     */
    public void commitMove(int piece, int target) {
        if (isInteractive() && game.movePiece(piece, target)) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        refreshState();
    }

    public void refreshState() {
        // Non-interactive states drop any drag in progress before the children are disabled.
        if (!isInteractive()) {
            resetDrag();
        }
        for (int piece = 0; piece < pieces.length; ++piece) {
            pieces[piece].setEnabled(isInteractive());
            if (config.optBoolean("visualBridge410")) {
                pieces[piece].setActivated(game.values().optInt(piece) >= 0);
            }
            pieces[piece].setContentDescription("第" + (piece + 1) + "块积木，长" + pieceLength(piece) + "格" + (game.values().optInt(piece) < 0 ? "，在托盘里" : "，已经摆好"));
            pieces[piece].invalidate();
        }
        for (int cell = 0; cell < cells.length; ++cell) {
            cells[cell].setEnabled(isInteractive());
            int occupied = pieceAt(cell);
            cells[cell].setContentDescription("第" + (cell % config.optInt("width") + 1) + "列，第" + (cell / config.optInt("width") + 1) + "层" + (occupied < 0 ? "，空位" : "，第" + (occupied + 1) + "块积木"));
        }
        // Removal is offered only for a selected piece that is on the board.
        removeButton.setEnabled(isInteractive() && game.getSelectedPiece() >= 0 && game.values().optInt(game.getSelectedPiece()) >= 0);
        removeButton.invalidate();
        // The first matching state wins: moving car, built, passed, ready for trial, short pieces
        // needed, then the selection hint.
        String message;
        if (game.isCarMoving()) {
            message = "小车正在通过";
        } else if (game.isBuilt()) {
            message = "搭好啦";
        } else if (game.isPassed()) {
            message = "通过了，点做好了";
        } else if (game.isReadyForTrial()) {
            message = config.optBoolean("requireTrial") ? "搭好了，让小车试试" : "摆好了，点做好了";
        } else if (game.needsShortPieces()) {
            message = "先放两边短积木，再搭长板";
        } else {
            message = getMessage();
        }
        statusView.setText(overrideText.isEmpty() ? message : overrideText);
        statusView.setContentDescription(!overrideText.isEmpty() ? overrideDescription : message);
        boardView.invalidate();
        invalidate();
    }

    public RectF carBounds() {
        // A negative progress means no run is active, so the car shows at the end if passed and at
        // the start otherwise. The flag reverses the direction of travel.
        float rawProgress = game.getProgress();
        if (rawProgress < 0.0f) {
            rawProgress = game.isPassed() ? 1.0f : 0.0f;
        }
        float progress = Math.max(0.0f, Math.min(1.0f, rawProgress));
        if (config.optBoolean("visualBridge410")) {
            progress = 1.0f - progress;
        }
        // The car shrinks as it moves away
        float scale = 1.0f - 0.5f * progress;
        float width = (float) config.optDouble("vehicleWidth", 0.65) * cellSize * scale;
        // Height keeps each car image's aspect ratio, and the rectangle hangs upward from centerY
        // so the wheels stay on the track line.
        float height = config.optBoolean("visualBridge410") ? width * 1210.0f / 1040.0f : width * 922.0f / 854.0f;
        float centerX = boardLeft + (config.optInt("start") + config.optInt("span") * 0.5f) * cellSize;
        float centerY = boardBottom + 0.72f * cellSize - progress * cellSize * 0.83f;
        return new RectF(centerX - width / 2.0f, centerY - height, centerX + width / 2.0f, centerY);
    }

    public int colorOf(int piece) {
        // The config palette maps each piece, taken modulo 6, to a palette slot, and the modulo on
        // the result keeps the lookup inside the six built-in colors.
        return palette[config.optJSONArray("palette").optInt(piece % 6) % palette.length];
    }

    public int pieceLength(int piece) {
        // Piece lengths in cells come from the config; optInt yields 0 for missing entries.
        return config.optJSONArray("pieces").optInt(piece);
    }

    public int dp(float value) {
        // Converts density-independent units to whole pixels using the current display density.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

}
