/*
 * Runs a sorting exercise panel: four piece buttons, two rule buttons, two bin buttons, a board
 * and a hint label, all drawn from the JSON array returned by model.host.values(). In that array,
 * index 0 holds the selected piece slot, index 1 a bit mask tested per slot, index 2 the chosen
 * rule, index 3 a flag that hides two pieces in own mode, and indexes 4 to 7 the bin each slot was
 * sorted into, negative when unsorted. Clicks and drops call the model and then model.rebuild(),
 * and refresh() re-derives each child's visibility, enabled and selected flags from the array.
 * Every touch is handled in dispatchTouchEvent, which never forwards events to the children.
 * Layout switches to a compact arrangement when the width limit set through accepts() is under
 * 450dp.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * The model's own-mode flag decides whether the rule buttons or the board and hint label are
 * shown, which changes both the measured height and the order in which rows are stacked.
 */
public final class HandsSortView extends ViewGroup implements IndexCheck {
    public final EarlySortView model;
    public final BoardView boardView;
    public final TextView hintLabel;
    /**
     * Indexed by slot 0..3; the drawable each one shows is sortObject(slot), not the slot itself.
     */
    public final OptionButton[] pieceButtons = new OptionButton[4];
    public final OptionButton[] ruleButtons = new OptionButton[2];
    public final OptionButton[] binButtons = new OptionButton[2];
    /**
     * Indexed by drawable kind 0..3, in the same order as the piece labels in refresh(), so entry
     * i is described by labels[i].
     */
    public final Drawable[] toyDrawables = new Drawable[4];
    /**
     * Shared by this view, both inner view classes and drawPiece, so a draw inherits whatever
     * style and stroke width the previous draw left unless it sets them itself.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Slot of the piece button under the current press, or -1 when the press is on another view or
     * there is none.
     */
    public int selectedIndex = -1;
    public boolean enabled = true;
    /**
     * Integer.MAX_VALUE means unlimited, so a new view measures in the non-compact layout.
     */
    public int widthLimit = Integer.MAX_VALUE;
    public View pressedView;
    public boolean dragging;
    /**
     * Start of the current press; the distance from here, checked against the touch slop, decides
     * between drag and tap.
     */
    public float downX;
    public float downY;
    /**
     * Latest pointer position, where dispatchDraw draws the dragged piece.
     */
    public float touchX;
    public float touchY;
    public boolean compact;
    /**
     * Only meaningful while pressedView is non-null.
     */
    public String stateKey;

    /**
     * Builds and adds every child, then calls refresh(), so the model's host values and its
     * config's sortObjects must already be readable here.
     */
    public HandsSortView(Context context, EarlySortView model) {
        super(context);
        this.model = model;
        setTag("early230-panel");
        // ViewGroups skip onDraw by default; without this the rounded background behind the hint
        // label would never be painted.
        setWillNotDraw(false);
        int[] spriteIndex = new int[]{4, 6, 5, 7};
        for (int i = 0; i < spriteIndex.length; i++) {
            toyDrawables[i] = new ResourceDrawable(context, "v229:toys:" + spriteIndex[i]);
        }
        for (int i = 0; i < 2; i++) {
            // Copy of the loop counter so each lambda captures its own slot number.
            int index = i;
            ruleButtons[i] = new OptionButton(1, i);
            ruleButtons[i].setTag("early-rule:" + i);
            // Each click path updates the model first and rebuilds afterwards, the same order
            // dispatchTouchEvent uses for a drop.
            ruleButtons[i].setOnClickListener(v -> {
                this.model.onRuleClick(index);
                this.model.rebuild();
            });
            addView(ruleButtons[i]);

            binButtons[i] = new OptionButton(2, i);
            binButtons[i].setTag("early-bin:" + i);
            binButtons[i].setOnClickListener(v -> {
                this.model.onBinClick(index);
                this.model.rebuild();
            });
            addView(binButtons[i]);
        }
        for (int i = 0; i < 4; i++) {
            int index = i;
            pieceButtons[i] = new OptionButton(0, i);
            pieceButtons[i].setTag("early-piece:" + i);
            pieceButtons[i].setOnClickListener(v -> {
                this.model.onPieceClick(index);
                this.model.rebuild();
            });
            addView(pieceButtons[i]);
        }
        boardView = new BoardView();
        addView(boardView);
        hintLabel = new TextView(context);
        hintLabel.setTag("early-observe");
        hintLabel.setText("推一推");
        hintLabel.setTextSize(18);
        hintLabel.setGravity(Gravity.CENTER);
        hintLabel.setTextColor(context.getColor(R.color.zz_guided_ink));
        hintLabel.setOnClickListener(v -> {
            this.model.startTrial();
            this.model.rebuild();
        });
        addView(hintLabel);
        refresh();
    }

    /**
     * The inner views use this to pick compact sizes; it reflects the last onMeasure, so it is
     * false until the first measure.
     */
    public static boolean isCompact(HandsSortView view) {
        return view.compact;
    }

    /**
     * Example: accepts(0) on a new view maps 0 to Integer.MAX_VALUE, equal to the starting limit,
     * so it returns false and requests nothing; accepts(300) then stores 300, forces layout and
     * returns true.
     */
    @Override
    public boolean accepts(int width) {
        // Non-positive widths mean "no limit".
        int requested = width > 0 ? width : Integer.MAX_VALUE;
        if (requested == widthLimit) return false;
        widthLimit = requested;
        // Compact mode is decided in onMeasure from widthLimit, so a new limit takes effect only
        // after a fresh measure pass.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Must be rerun after each model change for the button flags to follow; the buttons also read
     * host values directly when drawing, so each one is invalidated here.
     */
    public void refresh() {
        boolean unlocked = enabled && model.canInteract();
        boolean ownMode = model.usesOwnMode();
        JSONArray values = model.host.values();
        boolean hasPlaced = false;
        // Any slot holding a bin index of 0 or more marks a piece as already sorted; optInt
        // returns 0 for a missing entry, which therefore counts as placed.
        for (int i = 4; i < 8; i++) hasPlaced |= values.optInt(i) >= 0;
        for (int i = 0; i < 2; i++) {
            ruleButtons[i].setVisibility(ownMode ? VISIBLE : GONE);
            // A rule can be picked only before any piece is sorted, and bins accept input only
            // once index 2 holds a rule of 0 or more.
            ruleButtons[i].setEnabled(unlocked && !hasPlaced);
            ruleButtons[i].setSelected(values.optInt(2) == i);
            ruleButtons[i].setContentDescription(i == 0 ? "按形状分" : "按颜色分");
            binButtons[i].setEnabled(unlocked && values.optInt(2) >= 0);
            binButtons[i].setContentDescription(labelFor(i));
            binButtons[i].invalidate();
            ruleButtons[i].invalidate();
        }
        for (int i = 0; i < 4; i++) {
            // In own mode with index 3 at 0, slots 2 and 3 stop drawing and stop being hit-tested,
            // while onLayout still places them in their columns.
            pieceButtons[i].setVisibility(ownMode && values.optInt(3) == 0 && i >= 2 ? INVISIBLE : VISIBLE);
            pieceButtons[i].setEnabled(unlocked);
            pieceButtons[i].setSelected(values.optInt(0) == i);
            String[] labels = new String[]{"红色小球", "红色方块", "黄色小球", "黄色方块"};
            pieceButtons[i].setContentDescription(labels[sortObject(i)]);
            pieceButtons[i].invalidate();
        }
        boardView.setVisibility(ownMode ? GONE : VISIBLE);
        hintLabel.setVisibility(ownMode ? GONE : VISIBLE);
        hintLabel.setEnabled(unlocked);
        boardView.invalidate();
        // Own mode changes which rows count toward the measured height, so a new measure is
        // requested along with the redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Releases the pressed child, drag flag and selection, and lets the parent intercept touches
     * again; with no press active it only does the release and redraw.
     */
    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        dragging = false;
        selectedIndex = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    public void invalidateBoard() {
        boardView.invalidate();
    }

    /**
     * Losing focus disables input, drops any press and resets the model; regaining it re-enables
     * input, and both paths refresh the children.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        enabled = hasWindowFocus;
        clearPress();
        if (!hasWindowFocus) model.resetState();
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        clearPress();
        super.onDetachedFromWindow();
    }

    /**
     * Taps reach the children only through performClick. A press on a piece button can turn into a
     * drag that drops the piece into a bin; a press on any other view can only become a tap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Multi-touch, cancel, lost focus or a locked model ends the press but still consumes the
        // event, so nothing behind this view acts on it.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1
                || !enabled
                || !model.canInteract()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            View[] candidates = new View[]{
                    ruleButtons[0], ruleButtons[1], binButtons[0], binButtons[1],
                    hintLabel, pieceButtons[0], pieceButtons[1], pieceButtons[2], pieceButtons[3]};
            // hitTest skips hidden and disabled views, and when several match, the last one in
            // this array wins.
            for (View candidate : candidates) if (hitTest(candidate, x, y)) pressedView = candidate;
            // Not consuming ACTION_DOWN means the rest of this gesture is not delivered here.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            for (int i = 0; i < pieceButtons.length; i++) if (pressedView == pieceButtons[i]) selectedIndex = i;
            // Snapshot of the state, so a press is dropped if the state changes meanwhile.
            stateKey = model.host.values().toString();
            touchX = x;
            downX = x;
            touchY = y;
            downY = y;
            // A piece press still lets the parent intercept until the finger passes the touch
            // slop; the move branch then blocks interception while dragging.
            if (selectedIndex >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
            return true;
        }
        // Comparing whole serialized arrays cancels on a change at any index, including ones
        // unrelated to the pressed view.
        if (pressedView != null && !stateKey.equals(model.host.values().toString())) {
            clearPress();
            return true;
        }
        // Example with a 24px slop: a piece pressed at (100,100) and moved to (115,120) is 25px
        // away, so dragging turns on; a rule button moved that far is released instead. dragging
        // is recomputed on every move, so coming back within the slop turns it off again.
        if (action == MotionEvent.ACTION_MOVE) {
            if (selectedIndex >= 0) {
                dragging = Math.hypot(x - downX, y - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                touchX = x;
                touchY = y;
                if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
            } else if (Math.hypot(x - downX, y - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                clearPress();
            }
            return true;
        }
        View pressed = pressedView;
        if (action == MotionEvent.ACTION_UP) {
            int selected = selectedIndex;
            // Bins are tested at the release point, and a bin that refresh() disabled, as before a
            // rule is chosen, never counts as a target.
            int hitBin = hitTest(binButtons[0], x, y) ? 0 : hitTest(binButtons[1], x, y) ? 1 : -1;
            boolean dragged = dragging;
            // A tap needs the release inside the pressed view and within the slop of the down
            // point.
            boolean tapped = hitTest(pressed, x, y)
                    && Math.hypot(x - downX, y - downY)
                    <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // The values above are captured first because clearPress() resets selectedIndex,
            // dragging and pressedView.
            clearPress();
            // The drop first selects the piece, sorts it only if the model then reports that slot
            // as selected, and rebuilds once either way.
            if (dragged && selected >= 0 && hitBin >= 0) {
                model.onPieceClick(selected);
                if (model.host.values().optInt(0) == selected) model.onBinClick(hitBin);
                model.rebuild();
            } else if (tapped) {
                pressed.performClick();
            }
            return true;
        }
        // Other actions are consumed only while a press is active.
        return pressed != null;
    }

    /**
     * Uses child bounds from the last layout in this view's coordinates; right and bottom edges
     * are exclusive.
     */
    public boolean hitTest(View view, float x, float y) {
        return view != null && view.getVisibility() == VISIBLE && view.isEnabled()
                && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Width comes from the spec size whatever its mode, and the height spec is ignored. Example at
     * density 3: font scale 1 gives fontHeight max(96, 72) = 96px, and font scale 1.5 gives 108px,
     * so rule and bin buttons grow with large text.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Depends on widthLimit, not the measured width, so a wide view with a small limit still
        // lays out compactly.
        compact = widthLimit < dp(450);
        if (compact) {
            measureCompact(width);
            return;
        }
        hintLabel.setTextSize(18);
        hintLabel.setPadding(0, 0, 0, 0);
        int margin = dp(10);
        // Two columns need three margins and four need five; for width 1080 with a 30px margin,
        // halves are 495 and quarters (1080 - 150) / 4 = 232 after truncation.
        int halfWidth = (width - margin * 3) / 2;
        int quarterWidth = (width - margin * 5) / 4;
        int fontHeight = Math.max(dp(32), (int) Math.ceil(dp(16)
                * getResources().getConfiguration().fontScale * 1.5f));
        for (OptionButton button : ruleButtons) measureExactly(button, halfWidth, dp(65) + fontHeight);
        for (OptionButton button : pieceButtons) measureExactly(button, quarterWidth, dp(75));
        for (OptionButton button : binButtons) measureExactly(button, halfWidth, dp(140) + fontHeight);
        measureExactly(boardView, width - margin * 2, dp(125));
        measureExactly(hintLabel, width - margin * 2,
                Math.max(dp(48), (int) Math.ceil(hintLabel.getTextSize() * 1.6f) + dp(12)));
        // Own mode adds a rule row above the pieces; otherwise the board and hint label sit
        // between the pieces and the bins.
        int boardHeight = model.usesOwnMode()
                ? ruleButtons[0].getMeasuredHeight() + margin
                : boardView.getMeasuredHeight() + hintLabel.getMeasuredHeight() + margin * 2;
        int height = dp(75) + binButtons[0].getMeasuredHeight() + margin * 4 + boardHeight;
        setMeasuredDimension(width, height);
    }

    /**
     * Rows are stacked downward, each starting a margin below the bottom of a child just placed,
     * so the placement order must stay as it is.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (compact) {
            layoutCompact();
            return;
        }
        int margin = dp(10);
        int y = margin;
        if (model.usesOwnMode()) {
            for (int i = 0; i < 2; i++) {
                placeView(ruleButtons[i], margin + i * (ruleButtons[i].getMeasuredWidth() + margin), y);
            }
            y = ruleButtons[0].getBottom() + margin;
        }
        for (int i = 0; i < 4; i++) {
            placeView(pieceButtons[i], margin + i * (pieceButtons[i].getMeasuredWidth() + margin), y);
        }
        y = pieceButtons[0].getBottom() + margin;
        if (!model.usesOwnMode()) {
            placeView(boardView, margin, y);
            placeView(hintLabel, margin, boardView.getBottom() + margin);
            y = hintLabel.getBottom() + margin;
        }
        for (int i = 0; i < 2; i++) {
            placeView(binButtons[i], margin + i * (binButtons[i].getMeasuredWidth() + margin), y);
        }
    }

    /**
     * Own mode stacks a 4dp gap, 64dp rules, gap, 48dp pieces, gap, 104dp bins and gap, totalling
     * 232dp; the other mode, with a 64dp board row in place of the rules, totals the same, and a
     * taller hint adds only its excess.
     */
    public void measureCompact(int width) {
        int gap = dp(4);
        int ruleWidth = (width - gap * 3) / 2;
        int pieceWidth = (width - gap * 5) / 4;
        for (OptionButton button : ruleButtons) measureExactly(button, ruleWidth, dp(64));
        for (OptionButton button : pieceButtons) measureExactly(button, pieceWidth, dp(48));
        for (OptionButton button : binButtons) measureExactly(button, ruleWidth, dp(104));
        hintLabel.setTextSize(13);
        hintLabel.setPadding(dp(3), 0, dp(3), 0);
        // This first pass, at the fixed 76dp width with unbounded height, finds how tall the
        // hint's wrapped text needs to be.
        hintLabel.measure(MeasureSpec.makeMeasureSpec(dp(76), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int middleHeight = Math.max(dp(64), hintLabel.getMeasuredHeight());
        // The board gets the width left after the 76dp hint and three 4dp gaps, 88dp in all.
        measureExactly(boardView, width - dp(88), middleHeight);
        measureExactly(hintLabel, dp(76), middleHeight);
        int height = dp(232) + (!model.usesOwnMode() ? middleHeight - dp(64) : 0);
        setMeasuredDimension(width, height);
    }

    /**
     * The fixed offsets match measureCompact: 68dp is the top gap plus the 64dp rules, and 52dp is
     * the 48dp piece row plus a gap.
     */
    public void layoutCompact() {
        int gap = dp(4);
        int y = gap;
        if (model.usesOwnMode()) {
            for (int i = 0; i < 2; i++) {
                placeView(ruleButtons[i], gap + i * (ruleButtons[i].getMeasuredWidth() + gap), y);
            }
            y = dp(68) + gap;
        }
        for (int i = 0; i < 4; i++) {
            placeView(pieceButtons[i], gap + i * (pieceButtons[i].getMeasuredWidth() + gap), y);
        }
        y += dp(52);
        if (!model.usesOwnMode()) {
            placeView(boardView, gap, y);
            // The hint sits to the board's right in the same row.
            placeView(hintLabel, boardView.getRight() + gap, y);
            y += gap + boardView.getMeasuredHeight();
        }
        for (int i = 0; i < 2; i++) {
            placeView(binButtons[i], gap + i * (binButtons[i].getMeasuredWidth() + gap), y);
        }
    }

    /**
     * Children must be measured before this, since it lays them out at their measured size.
     */
    public void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    public void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after super so the dragged copy lies above every child, at a 60dp size in both
        // layouts.
        super.dispatchDraw(canvas);
        // The piece being dragged follows the finger above the children.
        if (dragging && selectedIndex >= 0) {
            drawPiece(canvas, sortObject(selectedIndex), touchX, touchY, dp(60), 0f);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs before the children draw, so this fill sits behind the hint label's text, in one
        // colour when the label is enabled and another when it is disabled.
        if (hintLabel.getVisibility() == VISIBLE) {
            paint.setColor(hintLabel.isEnabled() ? 0xffd7e7bd : 0xffe8e8dc);
            canvas.drawRoundRect(hintLabel.getLeft(), hintLabel.getTop(), hintLabel.getRight(),
                    hintLabel.getBottom(), dp(20), dp(20), paint);
        }
    }

    /**
     * Draws the drawable centred on (x, y) as a square of side size, rotated by zRotation degrees.
     * The bounds are reset on every call because each drawable is shared by all positions, and
     * restoring by count keeps the translate and rotate from leaking into later drawing.
     */
    public void drawPiece(Canvas canvas, int piece, float x, float y, float size, float zRotation) {
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.rotate(zRotation);
        Drawable drawable = toyDrawables[piece];
        int left = Math.round(-size / 2f);
        int top = Math.round(-size / 2f);
        int right = Math.round(size / 2f);
        int bottom = Math.round(size / 2f);
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Returns a prompt while index 2 is negative, a pair of motion labels outside own mode, colour
     * names when the rule is 1, and shape names for any other rule.
     */
    public String labelFor(int index) {
        JSONArray state = model.host.values();
        if (state.optInt(2) < 0) return "先选一种规则";
        if (!model.usesOwnMode()) return index == 0 ? "滚动了" : "只挪了一点";
        if (state.optInt(2) == 1) return index == 0 ? "红色" : "黄色";
        return index == 0 ? "小球" : "方块";
    }

    /**
     * Entries must lie in 0..3 because they index toyDrawables; a missing entry gives 0.
     */
    public int sortObject(int slot) {
        return model.config.optJSONArray("sortObjects").optInt(slot);
    }

    /**
     * Example: at density 2.625, dp(10) rounds 26.25 to 26.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * kind 0 is a piece, 1 a rule and 2 a bin; index is the position within that group.
     */
    public final class OptionButton extends View {
        public final int kind;
        public final int index;

        public OptionButton(int kind, int index) {
            super(HandsSortView.this.getContext());
            this.kind = kind;
            this.index = index;
            setFocusable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() || isPressed() ? 0xffe1edcf : 0xfffff8e7);
            canvas.drawRoundRect(0, 0, width, height, dp(15), dp(15), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(isSelected() ? 2 : 1));
            paint.setColor(isSelected() ? 0xff80a363 : 0xffd7d1bb);
            canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1),
                    dp(15), dp(15), paint);
            paint.setStyle(Paint.Style.FILL);
            String label;
            if (kind == 0) {
                int piece = sortObject(index);
                drawPiece(canvas, piece, width / 2f, height * 0.47f,
                        Math.min(width - dp(10), height * 0.74f), 0f);
                // Dot marks a piece that is already sorted into a bin.
                if (model.host.values().optInt(index + 4) >= 0) {
                    paint.setColor(0xff728451);
                    canvas.drawCircle(width / 2f, height - dp(10), dp(3), paint);
                }
                return;
            }
            if (kind == 1) {
                // Shows drawable 0 beside drawable 1 for the shape rule or drawable 2 for the
                // colour rule: by the piece labels, a red ball with a red block, or a red ball
                // with a yellow ball.
                drawPiece(canvas, 0, width * 0.30f,
                        dp(isCompact(HandsSortView.this) ? 22 : 32),
                        dp(isCompact(HandsSortView.this) ? 32 : 44), 0f);
                drawPiece(canvas, index == 0 ? 1 : 2, width * 0.70f,
                        dp(isCompact(HandsSortView.this) ? 22 : 32),
                        dp(isCompact(HandsSortView.this) ? 32 : 44), 0f);
                label = index == 0 ? "按形状" : "按颜色";
            } else {
                label = labelFor(index);
                int rule = model.host.values().optInt(2);
                if (rule >= 0) {
                    // For the colour rule in own mode the header shows drawables 0 and 2, two
                    // balls of different colour; otherwise the drawable index equals the bin
                    // index.
                    int colorPiece = model.usesOwnMode() && rule == 1 ? index * 2 : index;
                    paint.setColor(0xffe4dfcb);
                    canvas.drawCircle(width / 2f,
                            dp(isCompact(HandsSortView.this) ? 16 : 23),
                            dp(isCompact(HandsSortView.this) ? 13 : 18), paint);
                    drawPiece(canvas, colorPiece, width / 2f,
                            dp(isCompact(HandsSortView.this) ? 16 : 23),
                            dp(isCompact(HandsSortView.this) ? 20 : 28), 0f);
                    paint.setColor(0xffddd5be);
                    paint.setStrokeWidth(dp(1));
                    canvas.drawLine(dp(12), dp(isCompact(HandsSortView.this) ? 32 : 47),
                            width - dp(12), dp(isCompact(HandsSortView.this) ? 32 : 47), paint);
                }
                JSONArray placed = model.host.values();
                int count = 0;
                // Pieces sorted into this bin fill a two-column grid in slot order, the first at
                // 28% of the width, the second at 72% and the third starting a second row; if
                // slots 1 and 3 share this bin they take counts 0 and 1 in one row.
                for (int slot = 0; slot < 4; slot++) {
                    if (placed.optInt(slot + 4) != index) continue;
                    float x = width * (count % 2 == 0 ? 0.28f : 0.72f);
                    float y = dp(isCompact(HandsSortView.this) ? 48 : 76)
                            + (count / 2) * dp(isCompact(HandsSortView.this) ? 27 : 46);
                    drawPiece(canvas, sortObject(slot), x, y,
                            dp(isCompact(HandsSortView.this) ? 27 : 45), 0f);
                    count++;
                }
            }
            // Piece buttons return earlier and draw no label.
            paint.setColor(0xff4e6144);
            paint.setTextSize(dp(isCompact(HandsSortView.this) ? 12 : 16)
                    * getResources().getConfiguration().fontScale);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, width / 2f, height - dp(10), paint);
        }
    }

    /**
     * Shows the selected piece on a track, moving it from the left end as progress goes from 0 to
     * 1.
     */
    public final class BoardView extends View {
        public BoardView() {
            super(HandsSortView.this.getContext());
            setTag("early-board");
            setContentDescription("轻推物件，观察滚动或挪动");
        }

        @Override
        public void onDraw(Canvas canvas) {
            JSONArray values = model.host.values();
            // piece is the selected slot from index 0, and the same number picks the bit tested in
            // the mask at index 1; shift binds tighter than &, so piece 2 with mask 4 rests at the
            // end of its run.
            int piece = values.optInt(0);
            int drawPiece = sortObject(piece);
            float width = getWidth();
            float height = getHeight();
            float size = dp(isCompact(HandsSortView.this) ? 44 : 58);
            float start = size * 0.65f;
            // Even drawable kinds, the balls by the piece labels, travel 80% of the track and
            // spin, while odd kinds, the blocks, move only 8% without turning. Example: width 300
            // and size 58 give start 37.7 and a 224.6 track, so a ball ends 179.7 along it.
            float slide = (width - size * 1.3f) * (drawPiece % 2 == 0 ? 0.80f : 0.08f);
            // Animation progress, or the piece's settled state from the bit mask.
            float alpha = model.isAnimating() ? model.getProgress()
                    : (1 << piece & model.host.values().optInt(1)) != 0 ? 1f : 0f;
            paint.setColor(0xffd4c397);
            paint.setStrokeWidth(dp(3));
            canvas.drawLine(start, height * 0.78f, width - start, height * 0.78f, paint);
            // The track line lies at 78% of the height and the piece's centre at 50%.
            drawPiece(canvas, drawPiece, start + slide * alpha, height * 0.50f,
                    size, drawPiece % 2 == 0 ? 260f * alpha : 0f);
        }
    }
}
