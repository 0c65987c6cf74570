/*
 * Builds an interactive measuring panel: a count label, an optional comparison strip, and a
 * horizontally scrolling board where pieces are placed at ruler ticks, either by tapping a piece
 * and then a tick target, or by dragging. Placements live in the session's values array and are
 * read back per piece by pieceStartAt, where -1 means the piece is in the tray. Every edit goes
 * through tryPlace, which copies that array, validates the candidate against config and asks the
 * session to commit it. After each edit, focus change or attach, refresh re-syncs enabled,
 * selected and description state and requests a layout, and MeasureBoard.layoutPieces then
 * positions every child from the current placements.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vertical panel that owns the board and its label; config holds the current round's rules, and
 * spec optionally supplies a second shape with placements that is drawn beside it for comparison.
 */
public final class HelpPanel extends LinearLayout implements IndexCheck {

    /**
     * Read only through opt lookups: size (tick count), unit (piece length in ticks), start and
     * length of the coloured band, initial (its length sets the piece count), ruler and prompt.
     */
    public final JSONObject config;
    public final EarlySortView.EarlySortHost session;
    /**
     * Second shape with its own start, length, unit and values; it is used only when hasComparison
     * holds.
     */
    public final JSONObject spec;
    /**
     * Placements taken from spec, or null when spec is null or has no values array.
     */
    public final JSONArray valueArray;
    public final HorizontalScrollView scroller;
    public final MeasureBoard board;
    public final TextView countLabel;
    /**
     * Created in the constructor only when hasComparison is true; otherwise it stays null and
     * refresh skips it.
     */
    public ComparisonView comparison;
    /**
     * Set on every measure pass when limit is below 500dp; it shrinks the label, the board's
     * vertical spacing and widens the tray column cap from 3 to 8.
     */
    public boolean compact;
    /**
     * Height budget received through accepts; Integer.MAX_VALUE means unbounded, which keeps
     * compact false.
     */
    public int limit = Integer.MAX_VALUE;
    /**
     * -1 means no piece is selected; a piece tap sets it, and a successful commit clears it.
     */
    public int selectedIndex = -1;
    /**
     * Latches after the first layout in which the board has a width, so the initial scroll to the
     * band's start happens once.
     */
    public boolean scrolledToStart;
    public boolean focused = true;
    public boolean detached;

    public HelpPanel(Context context, JSONObject config, JSONObject spec, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        this.spec = spec;
        this.valueArray = spec == null ? null : spec.optJSONArray("values");
        setOrientation(VERTICAL);
        setTag("measure342-panel");
        countLabel = new TextView(context);
        countLabel.setTextSize(16f);
        countLabel.setTextColor(context.getColor(R.color.zz_guided_ink));
        countLabel.setGravity(Gravity.CENTER);
        countLabel.setPadding(0, dp(8f), 0, dp(8f));
        countLabel.setTag("measure342-count");
        addView(countLabel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroller = new HorizontalScrollView(context);
        scroller.setFillViewport(true);
        scroller.setHorizontalScrollBarEnabled(true);
        scroller.setTag("measure342-scroll");
        scroller.setContentDescription("测量台，可左右滑动查看刻度");
        board = new MeasureBoard(context);
        scroller.addView(board, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        addView(scroller, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Tray pieces and the return button are positioned relative to scrollX, so each scroll
        // re-runs layoutPieces to keep them in the visible part; this is skipped before the board
        // has been laid out.
        scroller.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            if (board.getWidth() > 0) board.layoutPieces();
            board.invalidate();
        });
        // Inserted at child index 1 so the strip sits between the count label and the scroller;
        // its height grows by 36dp per unit of font scale above 1, e.g. a font scale of 1.5 gives
        // 104 + 18 = 122dp.
        if (hasComparison()) {
            comparison = new ComparisonView(context);
            addView(comparison, 1, new LayoutParams(MATCH_PARENT, dp(104f + Math.max(0f,
                    getResources().getConfiguration().fontScale - 1f) * 36f)));
        }
        // Sets the label text and the child states once before the first attach;
        // onAttachedToWindow repeats it.
        refresh();
    }

    /**
     * Non-positive heights mean no limit. The method returns false without relayout when the limit
     * is unchanged, so calling it with 0 twice stores MAX_VALUE and requests layout once, then
     * returns false.
     */
    @Override
    public boolean accepts(int height) {
        if (height <= 0) height = Integer.MAX_VALUE;
        if (height == limit) return false;
        limit = height;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    public void cancelDrag() { board.resetDrag(); }

    /**
     * Clears detached before refresh so isEditable can become true again and the pieces are
     * re-enabled.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }

    /**
     * Marks the panel detached first so isEditable turns false, then drops any gesture in progress
     * before the view leaves the window.
     */
    @Override public void onDetachedFromWindow() {
        detached = true;
        cancelDrag();
        super.onDetachedFromWindow();
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scrolls so the band's start tick sits at the left edge, e.g. start 5 at a scale of 48dp
        // scrolls 240dp; it waits for a nonzero board width so there is content to scroll.
        if (!scrolledToStart && board.getWidth() > 0) {
            scrolledToStart = true;
            scroller.scrollTo(Math.round(config.optInt("start") * board.scale), 0);
        }
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        // Decided before super.onMeasure so that the label and the board, which reads compact, are
        // measured with the matching sizes; e.g. a limit of 400dp gives 13sp text and 2dp padding.
        compact = limit < dp(500f);
        countLabel.setTextSize(compact ? 13f : 16f);
        countLabel.setPadding(0, dp(compact ? 2f : 8f), 0, dp(compact ? 2f : 8f));
        countLabel.setBackgroundColor(Color.TRANSPARENT);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Losing window focus ends any drag, and refresh then disables or re-enables every control
     * through isEditable.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        if (!hasFocus) cancelDrag();
        refresh();
    }

    /**
     * Flushes speech with a fixed instruction, then queues the round's own prompt text from
     * config.
     */
    public void showPrompt() {
        session.speakFlush("点量块，再点色带", false);
        session.speak(config.optString("prompt"));
    }

    /**
     * Holds only when spec has values, a positive unit and length, and the value count times unit
     * equals length; e.g. 4 values with unit 2 need a length of 8. A non-null valueArray implies
     * spec is non-null.
     */
    public final boolean hasComparison() {
        return valueArray != null && spec.optInt("unit") > 0 && spec.optInt("length") > 0
                && valueArray.length() * spec.optInt("unit") == spec.optInt("length");
    }

    public void refresh() {
        // Any gesture is dropped as soon as editing is disallowed, so a drag cannot finish while
        // the panel is locked.
        if (!isEditable()) cancelDrag();
        int used = 0;
        // Counts the pieces whose stored start is non-negative, i.e. placed on the ruler, for the
        // label.
        for (int i = 0; i < board.pieces.length; i++) {
            if (pieceStartAt(i) >= 0) used++;
            PieceView piece = board.pieces[i];
            piece.setEnabled(isEditable());
            piece.setSelected(i == selectedIndex);
            piece.setContentDescription("第" + (i + 1) + "块，长" + config.optInt("unit")
                    + "格，" + (pieceStartAt(i) < 0 ? "还没摆放" : "起点刻度" + pieceStartAt(i)));
            piece.invalidate();
        }
        countLabel.setText("已用 " + used + " 块");
        // The return button is enabled only when the selected piece is currently on the ruler,
        // since returning a tray piece would be a no-op.
        board.returnButton.setEnabled(isEditable() && selectedIndex >= 0 && pieceStartAt(selectedIndex) >= 0);
        for (View target : board.targets) target.setEnabled(isEditable());
        // A layout is requested because pieces move between the ruler and the tray when the values
        // change.
        board.requestLayout();
        board.invalidate();
        if (comparison != null) comparison.invalidate();
    }

    private boolean isEditable() { return focused && !detached && session.isInteractive(); }

    /**
     * Rejects a locked panel, an index outside the pieces array, a start outside -1..size-1 and a
     * move to the piece's current start; -1 means send the piece back to the tray.
     */
    private boolean tryPlace(int pieceIndex, int start) {
        if (!isEditable() || pieceIndex < 0 || pieceIndex >= board.pieces.length
                || start < -1 || start >= config.optInt("size") || pieceStartAt(pieceIndex) == start) {
            return false;
        }
        // Works on a copy so the session's values change only if the commit is accepted.
        JSONArray candidate = PlayLabWorkshopView.copyArray(session.values());
        try {
            // JSONArray.put pads a shorter array with nulls, so an index past the stored length
            // still yields a full candidate.
            candidate.put(pieceIndex, start);
        } catch (JSONException ignored) {
            return false;
        }
        // Overlap and range rules come from GameScreen.isValidForKind; on failure a spoken warning
        // is flushed and nothing is committed.
        if (!GameScreen.isValidForKind(config, candidate)) {
            session.speakFlush("量块不能重叠或越界", true);
            return false;
        }
        // The session may refuse the commit; the selection is then kept, and refresh runs in
        // either case so the UI matches the stored values.
        boolean committed = session.tryCommit(candidate);
        if (committed) {
            selectedIndex = -1;
            session.speakFlush(start < 0 ? "量块取回了" : "量块放好了", false);
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        refresh();
        return committed;
    }

    /**
     * Yields -1 for a missing or non-numeric entry, so such a piece counts as being in the tray.
     */
    private int pieceStartAt(int index) { return session.values().optInt(index, -1); }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Custom ViewGroup that measures and places its children itself: one tap target per tick, one
     * PieceView per piece and the return button. It also draws the ruler and runs its own touch
     * handling.
     */
    public final class MeasureBoard extends ViewGroup {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Used to draw every piece frame, both on the board and in the comparison strip.
         */
        public final Drawable boardBackground = new ResourceDrawable(getContext(), "v341:measure:3");
        public final PieceView[] pieces;
        public final View[] targets;
        public final TextView returnButton;
        /**
         * Pixels per tick, fixed at 48dp on each measure; originX, baseY and pieceAreaTop are the
         * left margin, the ruler row top and the tray top.
         */
        public float scale;
        public float originX;
        public float baseY;
        public float pieceAreaTop;
        public int columns;
        // Drag state.
        public int dragIndex = -1;
        public View pressedView;
        public float downX;
        public float downY;
        public float grabOffset;
        public boolean dragged;
        /**
         * String form of the session values taken at ACTION_DOWN; non-null marks a live gesture,
         * and any change in the values aborts it.
         */
        public String snapshot;

        public MeasureBoard(Context context) {
            super(context);
            setWillNotDraw(false);
            setTag("measure342-board");
            // One piece per entry of config's initial array and one target per tick in size.
            pieces = new PieceView[config.optJSONArray("initial").length()];
            targets = new View[config.optInt("size")];
            for (int i = 0; i < targets.length; i++) {
                final int start = i;
                View target = new View(context);
                target.setTag("measure342-target:" + start);
                target.setFocusable(true);
                target.setClickable(true);
                target.setContentDescription("起点刻度" + start);
                // A target tap places the selected piece so that its first tick is at this target.
                target.setOnClickListener(view -> {
                    if (selectedIndex >= 0) helpPanel().tryPlace(selectedIndex, start);
                });
                targets[i] = target;
                addView(target);
            }
            for (int i = 0; i < pieces.length; i++) {
                final int index = i;
                PieceView piece = new PieceView(context, index);
                piece.setTag("measure342-piece:" + index);
                piece.setFocusable(true);
                piece.setClickable(true);
                // A piece tap only selects it; the placement happens on a later target or return
                // tap.
                piece.setOnClickListener(view -> {
                    if (canEdit(helpPanel())) {
                        setSelectedIndex(helpPanel(), index);
                        helpPanel().refresh();
                    }
                });
                pieces[i] = piece;
                addView(piece);
            }
            returnButton = new TextView(context);
            returnButton.setText("取回");
            returnButton.setTextSize(16f);
            returnButton.setGravity(Gravity.CENTER);
            returnButton.setTextColor(context.getColor(R.color.zz_guided_ink));
            returnButton.setBackground(new ButtonBackground(returnButton, false));
            returnButton.setTag("measure342-return");
            returnButton.setFocusable(true);
            returnButton.setOnClickListener(view -> {
                if (selectedIndex >= 0) helpPanel().tryPlace(selectedIndex, -1);
            });
            addView(returnButton);
        }

        @Override public void onMeasure(int widthSpec, int heightSpec) {
            // Uses the scroller's real width once it has one; before that it uses the spec width,
            // but never less than 280dp.
            int available = scroller.getWidth() > 0 ? scroller.getWidth()
                    : Math.max(dp(280f), MeasureSpec.getSize(widthSpec));
            scale = dp(48f);
            originX = dp(4f);
            // At least wide enough for all ticks plus an 8dp margin, e.g. size 12 at 48dp needs 8
            // + 576 = 584dp, so the scroller can pan.
            int boardWidth = Math.max(available, dp(8f)
                    + Math.round(config.optInt("size") * scale));
            // Counts how many unit-long pieces with 8dp gaps fit in the width minus 24dp, capped
            // at 3 (8 when compact) and at least 1; e.g. 360dp with unit 2 gives (360 - 24) / 104
            // = 3.
            columns = Math.max(1, Math.min(compact ? 8 : 3,
                    (available - dp(24f)) / (dp(8f)
                            + Math.round(config.optInt("unit") * scale))));
            baseY = dp(compact ? 28f : 54f);
            pieceAreaTop = baseY + dp(compact ? 80f : 108f);
            // Ceiling division gives the tray rows, e.g. 5 pieces in 3 columns need 2 rows of
            // 56dp.
            int rows = (pieces.length + columns - 1) / columns;
            int height = Math.round(pieceAreaTop + rows * dp(56f) + dp(compact ? 52f : 68f));
            setMeasuredDimension(boardWidth, height);
        }

        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layoutPieces();
        }

        /**
         * Targets form a row of scale-wide cells starting at originX. A placed piece sits over its
         * start tick, and a tray piece fills the grid row-major, so i = 4 with 3 columns goes to
         * column 1, row 1.
         */
        public void layoutPieces() {
            for (int i = 0; i < targets.length; i++) {
                layoutView(targets[i], Math.round(originX + i * scale), Math.round(baseY),
                        Math.round(scale), dp(52f));
            }
            int width = Math.round(config.optInt("unit") * scale);
            for (int i = 0; i < pieces.length; i++) {
                int start = pieceStartAt(i);
                int x = start >= 0 ? Math.round(originX + start * scale)
                        : scroller.getScrollX() + dp(12f) + (i % columns) * (width + dp(8f));
                int y = start >= 0 ? Math.round(baseY)
                        : Math.round(pieceAreaTop) + (i / columns) * dp(56f);
                layoutView(pieces[i], x, y, width, dp(52f));
            }
            // Pinned 56dp above the bottom edge and shifted by scrollX so it stays at the visible
            // left.
            layoutView(returnButton, scroller.getScrollX() + dp(12f), getHeight() - dp(56f), dp(88f), dp(48f));
        }

        /**
         * Children are measured here at exact sizes because onMeasure only sets the board's own
         * dimensions.
         */
        public final void layoutView(View view, int left, int top, int width, int height) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(left, top, left + width, top + height);
        }

        @Override public void onDraw(Canvas canvas) {
            paint.setColor(0xfffff6dc);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16f), dp(16f), paint);
            // The scroll hint is shown only when the board is wider than the scroller and so can
            // actually be panned.
            String hint = board.getWidth() > scroller.getWidth()
                    ? "← 滑动查看 →" : "点量块，再点色带";
            drawLabel(canvas, hint, originX + scroller.getScrollX(), baseY - dp(27f));
            paint.setColor(0xff2c8064);
            // Fills the band from tick start to start + length at ruler height; pieces are meant
            // to cover it.
            canvas.drawRect(originX + config.optInt("start") * scale, baseY,
                    originX + (config.optInt("start") + config.optInt("length")) * scale,
                    baseY + dp(52f), paint);
            paint.setColor(0xff315d47);
            paint.setStrokeWidth(dp(1f));
            paint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            // The loop is inclusive, so size ticks draw size + 1 marks, one per cell boundary; the
            // numbers are drawn only when ruler is set.
            for (int mark = 0; mark <= config.optInt("size"); mark++) {
                float x = originX + mark * scale;
                canvas.drawLine(x, baseY + dp(55f), x, baseY + dp(61f), paint);
                if (config.optBoolean("ruler")) {
                    canvas.drawText(Integer.toString(mark), x, baseY + dp(79f), paint);
                }
            }
            drawLabel(canvas, "待用量块", originX + scroller.getScrollX(), pieceAreaTop - dp(10f));
        }

        public final void drawLabel(Canvas canvas, String text, float x, float y) {
            paint.setColor(getContext().getColor(R.color.zz_guided_ink));
            paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text, x, y, paint);
        }

        public final void drawPieceFrame(Canvas canvas, float x, float y, float width, float height) {
            int restore = canvas.save();
            canvas.translate(x, y);
            // Maps the drawable's fixed 430 by 121 bounds onto the requested rectangle, then
            // restores the canvas so the border stroke uses plain coordinates.
            canvas.scale(width / 430f, height / 121f);
            boardBackground.setBounds(0, 0, 430, 121);
            boardBackground.draw(canvas);
            canvas.restoreToCount(restore);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(0xff8a5b29);
            canvas.drawRoundRect(x + dp(1f), y + dp(1f), x + width - dp(1f),
                    y + height - dp(1f), dp(4f), dp(4f), paint);
            // The paint is shared with the other draw calls, so the style goes back to FILL after
            // stroking.
            paint.setStyle(Paint.Style.FILL);
        }

        // Hand-made touch handling: a piece can be dragged onto the ruler or back to the
        // tray, while taps on pieces, targets and the return button still click them.
        // The gesture is dropped if the placements change while it is running.
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            float x = event.getX(), y = event.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                // Clears any leftover state from an earlier gesture before this one is judged.
                resetDrag();
                // Returns false to decline the whole gesture when the panel is locked or more than
                // one finger is down.
                if (!canEdit(helpPanel()) || event.getPointerCount() != 1) return false;
                downX = x;
                downY = y;
                snapshot = session.values().toString();
                // Searches from the highest index down so that the later piece wins where pieces
                // overlap; grabOffset remembers where on the piece the finger landed.
                for (int i = pieces.length - 1; i >= 0; i--) {
                    if (hitTest(pieces[i], x, y)) {
                        dragIndex = i;
                        grabOffset = x - pieces[i].getLeft();
                        pieces[i].setPressed(true);
                        // Stops the scroller from taking over the gesture as a horizontal scroll
                        // while a piece is held.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                // Targets react only when a piece is selected, matching their click handler, which
                // does nothing otherwise.
                if (selectedIndex >= 0) {
                    for (View target : targets) {
                        if (hitTest(target, x, y)) pressedView = target;
                    }
                }
                if (returnButton.isEnabled() && hitTest(returnButton, x, y)) {
                    pressedView = returnButton;
                }
                if (pressedView != null) return true;
                resetDrag();
                return false;
            }
            // Events after a declined or finished gesture are refused.
            if (snapshot == null) return false;
            // Aborts and consumes the rest of the gesture if editing is locked, the values
            // changed, the system cancelled it, or a second finger joined.
            if (!canEdit(helpPanel()) || !snapshot.equals(session.values().toString())
                    || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                resetDrag();
                return true;
            }
            // A press on a target or the return button becomes a click only if the finger stays
            // within touch slop and lifts inside that view.
            if (pressedView != null) {
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    resetDrag();
                    return true;
                }
                if (action == MotionEvent.ACTION_UP) {
                    View pressed = pressedView;
                    boolean inside = hitTest(pressed, x, y);
                    resetDrag();
                    if (inside) pressed.performClick();
                }
                return true;
            }
            if (dragIndex < 0) return true;
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = x - downX;
                float dy = y - downY;
                // Dragged latches true once the movement exceeds touch slop, so small jitters
                // during a tap never move the piece.
                dragged |= Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragged) {
                    pieces[dragIndex].setTranslationX(dx);
                    pieces[dragIndex].setTranslationY(dy);
                    pieces[dragIndex].bringToFront();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // These values are captured first because resetDrag clears the index and the
                // translation.
                boolean movedForDrop = dragged;
                float firstTickLeft = x - grabOffset;
                boolean inside = hitTest(pieces[dragIndex], x, y);
                int draggedIndex = dragIndex;
                resetDrag();
                // A drop outside the board's bounds leaves the placement unchanged.
                if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) return true;
                // An unmoved press counts as a tap and selects the piece through its click
                // handler.
                if (!movedForDrop) {
                    if (inside) pieces[draggedIndex].performClick();
                    return true;
                }
                // Dropping in the ruler row snaps the piece's left edge to the nearest tick, e.g.
                // x 250, grabOffset 20, originX 4 and scale 48 give round(226 / 48) = 5; tryPlace
                // rejects out-of-range starts.
                if (y >= baseY && y < baseY + dp(52f)) {
                    int start = Math.round((firstTickLeft - originX) / scale);
                    tryPlace(draggedIndex, start);
                } else if (y >= pieceAreaTop) {
                    tryPlace(draggedIndex, -1);
                }
            }
            return true;
        }

        /**
         * Uses the layout bounds and ignores translation, so a dragged piece is still tested at
         * its resting place.
         */
        public final boolean hitTest(View view, float x, float y) {
            return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight()
                    && y >= view.getTop() && y < view.getBottom();
        }

        /**
         * Ends any gesture: clears the snapshot, drag and press state, puts every piece back at
         * zero translation and lets the parent intercept touches again.
         */
        public void resetDrag() {
            snapshot = null;
            dragIndex = -1;
            pressedView = null;
            dragged = false;
            for (View view : pieces) {
                view.setTranslationX(0f);
                view.setTranslationY(0f);
                view.setPressed(false);
            }
            returnButton.setPressed(false);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        private HelpPanel helpPanel() { return HelpPanel.this; }
    }

    /**
     * Draws a piece frame 40dp tall, offset 6dp down; a middle divider is drawn when unit is 2,
     * and a green outline while the piece is selected or pressed.
     */
    public final class PieceView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int index;

        public PieceView(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override public void onDraw(Canvas canvas) {
            board.drawPieceFrame(canvas, 0, dp(6f), getWidth(), dp(40f));
            if (config.optInt("unit") == 2) {
                paint.setColor(0xffbb9058);
                paint.setStrokeWidth(dp(1f));
                canvas.drawLine(getWidth() / 2f, dp(10f), getWidth() / 2f, dp(42f), paint);
            }
            if (isSelected() || isPressed()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3f));
                paint.setColor(0xff277a59);
                canvas.drawRoundRect(dp(2f), dp(3f), getWidth() - dp(2f),
                        getHeight() - dp(3f), dp(7f), dp(7f), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws spec's shape and placements in the top half and config's shape with the current
     * placements in the bottom half, so the two rounds can be compared at one scale.
     */
    public final class ComparisonView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ComparisonView(Context context) {
            super(context);
            setTag("measure342-comparison");
            setContentDescription("上一轮和这一轮使用同一比例显示，比较量块大小和所用块数");
        }

        @Override public void onDraw(Canvas canvas) {
            paint.setColor(0xfffff6dc);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14f), dp(14f), paint);
            // Shares one pixels-per-tick value so both rows line up, e.g. a width of 316dp with
            // band ends at ticks 10 and 12 gives 300 / 12 = 25dp per tick.
            float scale = (float) (getWidth() - dp(16f))
                    / Math.max(spec.optInt("start") + spec.optInt("length"),
                    config.optInt("start") + config.optInt("length"));
            drawRow(canvas, spec, valueArray, scale, 0f, "刚才");
            drawRow(canvas, config, session.values(), scale, getHeight() / 2f, "这次");
        }

        /**
         * Counts the placed entries for the label, then draws the band and one frame per placed
         * entry, each unit ticks wide at the shared scale.
         */
        public void drawRow(Canvas canvas, JSONObject shape, JSONArray placements,
                            float scale, float top, String label) {
            int count = 0;
            for (int i = 0; i < placements.length(); i++) if (placements.optInt(i) >= 0) count++;
            paint.setColor(getContext().getColor(R.color.zz_guided_ink));
            paint.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(label + "：" + count + "块", dp(8f), top + getHeight() * 0.18f, paint);
            float y = top + getHeight() * 0.25f;
            float height = getHeight() * 0.16f;
            paint.setColor(0xff96c3a6);
            canvas.drawRect(dp(8f) + shape.optInt("start") * scale, y,
                    dp(8f) + (shape.optInt("start") + shape.optInt("length")) * scale,
                    y + height, paint);
            for (int i = 0; i < placements.length(); i++) {
                if (placements.optInt(i) < 0) continue;
                board.drawPieceFrame(canvas, dp(8f) + placements.optInt(i) * scale, y,
                        shape.optInt("unit") * scale, height);
            }
        }
    }

    /**
     * Static helpers let the board's listeners and touch code read and set the outer panel's
     * state.
     */
    private static void setSelectedIndex(HelpPanel panel, int selectedIndex) {
        panel.selectedIndex = selectedIndex;
    }

    private static boolean canEdit(HelpPanel panel) {
        return panel.isEditable();
    }
}
