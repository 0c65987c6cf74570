/*
 * Shows a square board of flower cells, a row of flower pieces beneath it and four labelled
 * buttons, all driven by the game callback and the JSON config. A player picks a piece by tapping
 * it, or by tapping a cell that already holds a flower, and then taps a cell to place it; they can
 * also drag a piece straight onto a cell. Remove mode clears a cell instead. The panel does its
 * own hit testing in dispatchTouchEvent rather than passing touches to its children. Each move,
 * lifecycle change or state change goes back through refreshUi, which redraws every child from
 * game.values() or the config's target.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public final class MemoryPanel extends ViewGroup {
    public final JSONObject config;
    public final GardenPanelView.PanelCallback game;
    public final int boardSize;
    /**
     * Board rectangle in panel pixels, set in onMeasure; cellIndexAt and onDraw read it.
     */
    public final Rect boardBounds = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Drawable cellBackground;
    public final ImageButton[] boardButtons;
    public final ImageButton[] pieceButtons;
    public final TextView peekButton;
    public final TextView removeButton;
    public final TextView referenceButton;
    public final TextView mineButton;
    /**
     * Side of one square cell in pixels; it is 0 until the first measure.
     */
    public int cellSize;
    // Selected flower type; -2 means remove mode, -1 means nothing selected.
    public int selectedType = -1;
    /**
     * Child found under the finger at ACTION_DOWN; it is cleared by resetTouch.
     */
    public View pressedView;
    /**
     * Index into pieceButtons when the pressed child is a piece, otherwise -1; only a piece can
     * start a drag.
     */
    public int pressedPieceIndex = -1;
    /**
     * Pointer that began the gesture; -1 means no gesture is tracked and later events are ignored.
     */
    public int pointerId = -1;
    public float downX;
    public float downY;
    public float touchX;
    public float touchY;
    public boolean dragging;
    /**
     * windowFocused and detached both feed isAvailable, so losing focus or detaching disables
     * every interaction.
     */
    public boolean windowFocused = true;
    public boolean detached;

    public MemoryPanel(Context context, JSONObject config, GardenPanelView.PanelCallback game) {
        super(context);
        this.config = config;
        this.game = game;
        this.boardSize = config.optInt("size");
        setTag("memory351-panel");
        setWillNotDraw(false);
        cellBackground = new ResourceDrawable(context, "v351:flowers:3");
        // The board is a flat row-major array of boardSize × boardSize cells; index = row *
        // boardSize + column.
        boardButtons = new ImageButton[boardSize * boardSize];
        pieceButtons = new ImageButton[config.optInt("types")];
        for (int i = 0; i < boardButtons.length; i++) {
            // The index is copied to a final local so each lambda keeps its own cell number.
            int index = i;
            boardButtons[i] = createCellButton("pl-cell:" + i, () -> {
                if (!canInteract()) {
                    return;
                }
                if (selectedType >= 0) {
                    submitMove(index, selectedType);
                } else if (selectedType == -2) {
                    submitMove(index, -1);
                } else if (game.values().optInt(index) >= 0) {
                    selectedType = game.values().optInt(index);
                    refreshUi();
                } else {
                    PanelHelper.stopPanelAbove(this);
                }
            });
        }
        for (int i = 0; i < pieceButtons.length; i++) {
            int index = i;
            pieceButtons[i] = createCellButton("pl-piece:" + i, () -> {
                if (!canInteract()) {
                    return;
                }
                selectedType = index;
                refreshUi();
            });
            pieceButtons[i].setImageDrawable(flowerDrawable(i));
            pieceButtons[i].setContentDescription(flowerName(i));
        }
        peekButton = createLabelButton("peek", "pl-peek", () -> {
            if (canInteract()) {
                game.peek();
            }
        });
        removeButton = createLabelButton("remove", "pl-remove", () -> {
            if (canInteract()) {
                selectedType = -2;
                refreshUi();
            }
        });
        referenceButton = createLabelButton("reference", "pl-reference", () -> {
            // The reference and mine buttons need only isAvailable, not canInteract, because they
            // are used while a result is shown, and canInteract is false then.
            if (!isAvailable() || !game.isShowingResult() || !game.hasReference()) {
                return;
            }
            game.setReferenceMode(false);
        });
        mineButton = createLabelButton("mine", "pl-mine", () -> {
            if (!isAvailable() || !game.isShowingResult() || !game.hasReference()) {
                return;
            }
            game.setReferenceMode(true);
        });
        refreshUi();
    }

    /**
     * Each lifecycle hook updates the availability flags and then refreshes, so enabled states
     * follow focus and attachment.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refreshUi(); }
    @Override public void onDetachedFromWindow() { detached = true; resetTouch(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) resetTouch(); refreshUi(); }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A font scale above 1.2 shrinks the board cap to leave room for larger labels.
        boolean compact = getResources().getConfiguration().fontScale > 1.2f;
        int playable = Math.min(dp(compact ? 180 : 198), width - dp(24));
        // Integer division can leave a few pixels unused; boardPixels is recomputed from cellSize
        // so cells tile exactly. For example, at density 2 with width 600 and boardSize 6:
        // playable = min(396, 552) = 396, cellSize = 66, and left = (600 − 396) / 2 = 102.
        cellSize = playable / boardSize;
        int boardPixels = cellSize * boardSize;
        int left = (width - boardPixels) / 2;
        int top = dp(6);
        boardBounds.set(left, top, (width + boardPixels) / 2, top + boardPixels);
        for (ImageButton button : boardButtons) {
            measureExactly(button, cellSize, cellSize);
        }
        for (ImageButton button : pieceButtons) {
            measureExactly(button, Math.min(dp(68), width / 4), dp(64));
        }
        int wideButtonWidth = Math.min(dp(142), (width - dp(30)) / 2);
        for (TextView button : new TextView[] {peekButton, removeButton, referenceButton, mineButton}) {
            measureExactly(button, wideButtonWidth, dp(48));
        }
        // The extra height below the board holds the piece row at bottom + dp(6) and the buttons
        // at bottom + dp(76), which are dp(48) tall.
        int height = boardBounds.bottom + dp(124);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        for (int i = 0; i < boardButtons.length; i++) {
            ImageButton button = boardButtons[i];
            int x = boardBounds.left + (i % boardSize) * cellSize;
            int y = boardBounds.top + (i / boardSize) * cellSize;
            placeView(button, x, y);
        }
        for (int i = 0; i < pieceButtons.length; i++) {
            ImageButton button = pieceButtons[i];
            // Pieces sit at the centres of equal slices of the width. With 4 pieces and width 600,
            // the centres are 75, 225, 375 and 525.
            int centerX = (width * (i * 2 + 1)) / (pieceButtons.length * 2);
            placeView(button, centerX - button.getMeasuredWidth() / 2, boardBounds.bottom + dp(6));
        }
        int center = width / 2;
        placeView(peekButton, center - peekButton.getMeasuredWidth() - dp(5), boardBounds.bottom + dp(76));
        placeView(removeButton, center + dp(5), boardBounds.bottom + dp(76));
        // Reference and mine share the peek and remove positions; refreshUi makes only one pair
        // visible at a time.
        placeView(referenceButton, center - referenceButton.getMeasuredWidth() - dp(5), boardBounds.bottom + dp(76));
        placeView(mineButton, center + dp(5), boardBounds.bottom + dp(76));
    }

    @Override public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCFFFF7DE);
        canvas.drawRoundRect(boardBounds.left - dp(8), boardBounds.top - dp(4), boardBounds.right + dp(8), boardBounds.bottom + dp(4), dp(20), dp(20), paint);
        for (ImageButton button : boardButtons) {
            // Each cell background is inset dp(2) inside its button, so gaps show between cells.
            cellBackground.setBounds(button.getLeft() + dp(2), button.getTop() + dp(2), button.getRight() - dp(2), button.getBottom() - dp(2));
            cellBackground.draw(canvas);
        }
        // The label buttons have no backgrounds of their own; their pill shapes are painted here,
        // with selected taking priority over pressed.
        for (View button : new View[] {peekButton, removeButton, referenceButton, mineButton}) {
            if (button.getVisibility() != VISIBLE) continue;
            paint.setColor(button.isSelected() ? 0xFFC6DFB4 : button.isPressed() ? 0xFFFFDDA0 : 0xFAFFF8DF);
            canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom(), dp(22), dp(22), paint);
        }
        if (!game.isShowingResult()) {
            for (ImageButton button : pieceButtons) {
                if (!button.isSelected()) continue;
                paint.setColor(0xFF28785D);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3));
                canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom(), dp(18), dp(18), paint);
                // The paint is shared, so the style goes back to FILL after each outline, ready
                // for the fills in dispatchDraw and the next onDraw.
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * super is never called, so children receive no touch events directly. Clicks reach them only
     * through performClick on ACTION_UP, and every event is consumed.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture always starts from a clean state, even if the previous one never
            // ended.
            resetTouch();
            if (!isAvailable()) return true;
            downX = event.getX(); downY = event.getY(); touchX = downX; touchY = downY;
            for (int i = 0; i < getChildCount(); i++) {
                // There is no break, so when children overlap the last one in child order wins.
                if (hitTest(getChildAt(i), downX, downY)) pressedView = getChildAt(i);
            }
            if (pressedView == null) return true;
            pointerId = event.getPointerId(0);
            // The state snapshot lets any game change during the gesture cancel it.
            touchKey = stateKey();
            pressedView.setPressed(true);
            for (int i = 0; i < pieceButtons.length; i++) if (pressedView == pieceButtons[i]) pressedPieceIndex = i;
            // Only piece presses stop the parent from intercepting, so a drag is not stolen by
            // scrolling. A press on any other child leaves scrolling to the parent.
            if (pressedPieceIndex >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        if (pointerId < 0) return true;
        // Cancel, a second pointer, a different pointer id, lost availability or a changed game
        // state each abandon the gesture without performing a click.
        if (!isAvailable() || !stateKey().equals(touchKey) || event.getPointerId(0) != pointerId ||
                action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            double distance = Math.hypot(event.getX() - downX, event.getY() - downY);
            // Within the touch slop, a move still counts as a tap. Beyond it, a piece becomes a
            // drag and any other child is released.
            if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (pressedPieceIndex >= 0 && canInteract()) {
                    dragging = true;
                    touchX = event.getX();
                    touchY = event.getY();
                    pieceButtons[pressedPieceIndex].setAlpha(0.30f);
                    invalidate();
                } else resetTouch();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The press details are saved before resetTouch clears them.
            View released = pressedView; int piece = pressedPieceIndex;
            int target = cellIndexAt(event.getX(), event.getY());
            boolean wasDragging = dragging;
            boolean stillOverButton = hitTest(released, event.getX(), event.getY());
            resetTouch();
            // A drop outside the board gives target −1 and does nothing. A drop on a cell also
            // makes that piece the selection.
            if (wasDragging && piece >= 0 && target >= 0 && canInteract()) {
                selectedType = piece; submitMove(target, piece);
            } else if (!wasDragging && stillOverButton) released.performClick();
        }
        return true;
    }

    /**
     * This runs after the children draw, so the hover highlight and the dragged flower appear
     * above the cells.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && pressedPieceIndex >= 0) {
            int hover = cellIndexAt(touchX, touchY);
            if (hover >= 0) {
                View cell = boardButtons[hover];
                paint.setColor(0x663F995B);
                canvas.drawRoundRect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom(), dp(12), dp(12), paint);
            }
            Drawable drawable = flowerDrawable(pressedPieceIndex);
            int size = dp(34);
            // The flower is a dp(34)·2 square centred on the finger.
            int left = Math.round(touchX) - size; int top = Math.round(touchY) - size;
            drawable.setBounds(left, top, left + size * 2, top + size * 2);
            drawable.draw(canvas);
        }
    }

    public final void placeView(View view, int left, int top) { view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight()); }
    public final void measureExactly(View view, int width, int height) {
        // Sizes are clamped to at least 1 pixel, so a very narrow width still yields a valid exact
        // spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    public final TextView createLabelButton(String key, String testTag, Runnable action) {
        TextView view = new TextView(getContext());
        // Labels come from the config object memoryLabels351 under the given key.
        view.setText(config.optJSONObject("memoryLabels351").optString(key));
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        view.setTag(testTag);
        view.setFocusable(true);
        // Click listeners run the action only when dispatchTouchEvent calls performClick, or
        // through accessibility and key input.
        view.setOnClickListener(ignoredView -> action.run());
        addView(view);
        return view;
    }

    public final ImageButton createCellButton(String key, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(key);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(7), dp(4), dp(7), dp(8));
        button.setOnClickListener(ignoredView -> action.run());
        button.setFocusable(true);
        addView(button);
        return button;
    }

    public final int cellIndexAt(float x, float y) {
        // Rect.contains excludes the right and bottom edges; points outside return -1.
        if (!boardBounds.contains((int) x, (int) y)) return -1;
        // The clamp keeps the row and column inside the board. With cellSize 66 and top 12, y =
        // 150 gives row (150 − 12) / 66 = 2.
        int row = Math.min(boardSize - 1, (int) (y - boardBounds.top) / cellSize);
        int column = Math.min(boardSize - 1, (int) (x - boardBounds.left) / cellSize);
        return row * boardSize + column;
    }

    /**
     * After a move is sent, refreshUi redraws at once from the updated game values.
     */
    public final void submitMove(int index, int type) {
        if (canInteract()) {
            game.movePieceTo(index, type);
            refreshUi();
        }
    }

    /**
     * Play actions need availability and also no result on display.
     */
    public final boolean canInteract() { return isAvailable() && !game.isShowingResult(); }

    public final boolean isAvailable() { return windowFocused && !detached && game.canPlay(); }

    /**
     * Restores the press state, the piece transparency and the parent's interception. touchKey is
     * cleared, so refreshUi stops comparing states.
     */
    public void resetTouch() {
        if (pressedView != null) pressedView.setPressed(false);
        for (ImageButton button : pieceButtons) button.setAlpha(1f);
        pressedView = null; pointerId = -1; pressedPieceIndex = -1; dragging = false; touchKey = null;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Uses the child's layout bounds in panel coordinates; hidden or disabled children never
     * match.
     */
    public final boolean hitTest(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && view.isEnabled() && x >= view.getLeft() &&
                x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public final String flowerName(int index) {
        JSONArray names = config.optJSONArray("flowerNames351");
        return names.optString(index);
    }

    public final Drawable flowerDrawable(int flower) { return new ResourceDrawable(getContext(), "v351:flowers:" + flower); }

    /**
     * Joins the board values, the result flag and the mine flag into one string; any difference
     * from touchKey counts as a state change.
     */
    public final String stateKey() {
        return game.values() + ":" + game.isShowingResult() + ":" + game.isMineSelected();
    }

    // Game state captured at touch down; a change cancels the gesture.
    public String touchKey;

    public void refreshUi() {
        // If availability is lost, or the game state differs from the touch-down snapshot, the
        // gesture is cancelled before the children update.
        if (!isAvailable()) resetTouch();
        else if (touchKey != null && !touchKey.equals(stateKey())) resetTouch();
        // While a result is shown and mine is not selected, the board shows the config's target
        // instead of the player's values.
        JSONArray values = game.isShowingResult() && !game.isMineSelected() ? config.optJSONArray("target") : game.values();
        for (int i = 0; i < boardButtons.length; i++) {
            // Missing or negative entries show as empty cells.
            int value = values.optInt(i, -1);
            boardButtons[i].setImageDrawable(value < 0 ? null : flowerDrawable(value));
            boardButtons[i].setEnabled(canInteract());
            boardButtons[i].setContentDescription("第" + (i / boardSize + 1) + "行第" + (i % boardSize + 1) + "格，" +
                    (value < 0 ? "空地" : flowerName(value)));
        }
        for (int i = 0; i < pieceButtons.length; i++) {
            // Pieces become INVISIBLE rather than GONE, so the layout stays the same in the result
            // view.
            pieceButtons[i].setVisibility(game.isShowingResult() ? INVISIBLE : VISIBLE);
            pieceButtons[i].setEnabled(canInteract());
            pieceButtons[i].setSelected(selectedType == i);
        }
        // Reference and mine appear only for a result that has a reference; otherwise all four
        // buttons are hidden during the result.
        boolean compareAvailable = game.isShowingResult() && game.hasReference();
        peekButton.setVisibility(game.isShowingResult() ? INVISIBLE : VISIBLE);
        removeButton.setVisibility(peekButton.getVisibility());
        referenceButton.setVisibility(compareAvailable ? VISIBLE : INVISIBLE);
        mineButton.setVisibility(referenceButton.getVisibility());
        peekButton.setEnabled(canInteract());
        removeButton.setEnabled(canInteract());
        referenceButton.setEnabled(isAvailable());
        mineButton.setEnabled(isAvailable());
        referenceButton.setSelected(!game.isMineSelected());
        mineButton.setSelected(game.isMineSelected());
        removeButton.setSelected(selectedType == -2);
        invalidate();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; at density
     * 2.75, dp(6) = 17.
     */
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
