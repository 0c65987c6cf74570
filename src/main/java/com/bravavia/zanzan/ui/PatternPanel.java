/*
 * Shows a pattern round as a grid of slot views above a row of palette choice views, sized from
 * the config and redrawn from the host's state. The user picks a palette value by tapping or
 * pressing a choice, then places it by tapping a free slot or dragging the choice onto one; both
 * paths end in host.onPlace, and the new value only appears once host.state() reflects it and
 * refresh runs. refresh compares the serialized values array with lastValues and cancels any
 * gesture when it changed, so a touch that began against older values is dropped. The panel also
 * answers the coach-hint queries for messages, readiness and which children a hint may target.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both coach-hint interfaces, so the same object supplies guide text and, through
 * accepts, decides which child views count as valid targets.
 */
public final class PatternPanel extends ViewGroup implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Cancelled by cancelDrag, so every dropped gesture also drops any pending tap.
     */
    public final TapGestureTracker pressTracker;

    /**
     * state() must carry a "values" array with one entry per slot, a negative entry meaning empty;
     * the boolean from onPlace is never read here.
     */
    public interface PatternHost {
        JSONObject state();
        boolean onPlace(int value, int slot);
        boolean isEditable();
    }

    public final JSONObject config;
    public final PatternHost host;
    public final FlowerIcons renderer;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final SlotView[] slots;
    /**
     * Choice views are indexed by palette position, slot views by grid position.
     */
    public final SlotView[] choices;
    public int columns;
    public int choiceColumns;
    /**
     * Sizes in dp, overwritten on every measure from the visualPattern406 flag.
     */
    public int slotSize = 76;
    public int choiceSize = 64;
    /**
     * Holds a palette value, not a palette index; -1 means nothing is selected.
     */
    public int selectedValue = -1;
    /**
     * Uses the slotAt encoding: 100 plus index for a choice, the index for a free slot, -1 for
     * none.
     */
    public int pressedSlot = -1;
    /**
     * Snapshot of lastValues taken at ACTION_DOWN; later events of the gesture are dropped if the
     * state changed since then.
     */
    public String pressedValues = "";
    public float touchX;
    public float touchY;
    public float downX;
    public float downY;
    public float gridHeight;
    public float gridTop;
    public float choiceTop;
    public boolean dragging;
    /**
     * True after a miss or a cancel, making the rest of the gesture be ignored until the next
     * ACTION_DOWN.
     */
    public boolean ignoreTouch;
    public String lastValues = "";

    public PatternPanel(Context context, JSONObject config, PatternHost host) {
        super(context);
        this.config = config;
        this.host = host;
        // Rejects any non-pattern config before building children.
        if (!"pattern".equals(config.optString("kind"))) throw new IllegalArgumentException("Pattern round required");
        renderer = new FlowerIcons(context);
        setTag("workshop259-panel");
        setWillNotDraw(false);
        pressTracker = new TapGestureTracker(this);
        JSONArray initial = config.optJSONArray("initial");
        JSONArray palette = config.optJSONArray("palette");
        // One slot per entry of "initial" and one choice per palette entry.
        slots = new SlotView[initial.length()];
        choices = new SlotView[palette.length()];
        for (int index = 0; index < slots.length; index++) {
            int slot = index;
            slots[index] = new SlotView(context, index, false);
            slots[index].setTag("workshop-slot:" + index);
            slots[index].setOnClickListener(view -> {
                // Click path for focus and accessibility; does nothing when the round is not
                // editable, the slot is fixed or no value is selected.
                if (!isInteractive() || isFixed(slot) || selectedValue < 0) return;
                host.onPlace(selectedValue, slot);
            });
            addView(slots[index]);
        }
        for (int index = 0; index < choices.length; index++) {
            int choice = index;
            choices[index] = new SlotView(context, index, true);
            choices[index].setTag("workshop-choice:" + palette.optInt(index));
            choices[index].setOnClickListener(view -> {
                if (!isInteractive()) return;
                // Stores the palette value; with palette [3, 1], tapping the second choice sets
                // selectedValue to 1.
                selectedValue = palette.optInt(choice);
                refresh();
            });
            addView(choices[index]);
        }
        // The first refresh records lastValues and sets enabled and selected states.
        refresh();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean compact406 = config.optBoolean("visualPattern406");
        slotSize = compact406 ? 48 : 76;
        choiceSize = compact406 ? 48 : 64;
        // Columns fit the width, capped at 4 and at the slot count, never below 1; at 1080 px and
        // density 3, 76 dp is 228 px, 1080 / 228 = 4 columns.
        columns = Math.max(1, Math.min(slots.length, Math.min(4, width / dpToPx(compact406 ? 60 : 76))));
        // In compact mode nine slots are forced into a 3 by 3 grid.
        if (compact406 && slots.length == 9) columns = Math.min(columns, 3);
        choiceColumns = Math.max(1, Math.min(choices.length, width / dpToPx(64)));
        gridTop = dpToPx(compact406 ? 6 : 12);
        // Ceiling division for grid rows; 9 slots in 3 columns give 3 rows of slotSize.
        gridHeight = ((slots.length + columns - 1) / columns) * dpToPx(slotSize);
        choiceTop = gridTop + gridHeight + dpToPx(compact406 ? 8 : 24);
        int rows = (choices.length + choiceColumns - 1) / choiceColumns;
        // Total height is choiceTop plus the choice rows plus a bottom margin; onLayout relies on
        // the columns and offsets computed here.
        setMeasuredDimension(width, (int) choiceTop + rows * dpToPx(choiceSize) + dpToPx(compact406 ? 6 : 12));
        for (SlotView slot : slots) {
            // Every slot gets an equal width share and a fixed height in px.
            slot.measure(MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dpToPx(slotSize), MeasureSpec.EXACTLY));
        }
        for (SlotView choice : choices) {
            choice.measure(MeasureSpec.makeMeasureSpec(width / choiceColumns, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dpToPx(choiceSize), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int index = 0; index < slots.length; index++) {
            // Edges come from width * column / columns so neighbours share edges with no gaps;
            // width 1000 in 3 columns gives edges 0, 333, 666, 1000.
            int x = width * (index % columns) / columns;
            int y = (int) gridTop + (index / columns) * dpToPx(slotSize);
            slots[index].layout(x, y, width * ((index % columns) + 1) / columns, y + dpToPx(slotSize));
        }
        for (int index = 0; index < choices.length; index++) {
            int row = index / choiceColumns;
            // A short last row is centred; 5 choices in 3 columns of 300 px on a 900 px panel put
            // row 1's two choices at offset (900 - 600) / 2 = 150.
            int rowCount = Math.min(choiceColumns, choices.length - row * choiceColumns);
            int columnWidth = width / choiceColumns;
            int x = (width - rowCount * columnWidth) / 2 + (index % choiceColumns) * columnWidth;
            int y = (int) choiceTop + row * dpToPx(choiceSize);
            choices[index].layout(x, y, x + columnWidth, y + dpToPx(choiceSize));
        }
    }

    @Override public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfffbf1d7);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dpToPx(16), dpToPx(16), paint);
        paint.setColor(0xffbdab80);
        paint.setStrokeWidth(dpToPx(1));
        // Divider just above choiceTop, closer in compact mode.
        canvas.drawLine(dpToPx(20), choiceTop - dpToPx(config.optBoolean("visualPattern406") ? 4 : 12),
                getWidth() - dpToPx(20), choiceTop - dpToPx(config.optBoolean("visualPattern406") ? 4 : 12), paint);
    }

    @Override public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dragged value floats above them.
        super.dispatchDraw(canvas);
        if (dragging && selectedValue >= 0) {
            drawValue(canvas, selectedValue, touchX, touchY, dpToPx(58));
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting a down over a choice or free slot routes the whole gesture to this panel's
        // onTouchEvent instead of the children's click listeners; touches on fixed slots or gaps
        // pass through.
        return isInteractive() && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && slotAt(event.getX(), event.getY()) != -1;
    }

    @Override public boolean performClick() {
        // Returns true after the base call so the gesture's click is reported for accessibility.
        super.performClick();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Losing editability mid-gesture clears all press and drag state.
        if (!isInteractive()) {
            cancelDrag();
            return false;
        }
        // A second pointer or a cancel drops the gesture but still consumes it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            cancelDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSlot = slotAt(event.getX(), event.getY());
            // A down on nothing is not consumed, because the method returns !ignoreTouch.
            ignoreTouch = pressedSlot == -1;
            dragging = false;
            touchX = downX = event.getX();
            touchY = downY = event.getY();
            pressedValues = lastValues;
            if (pressedSlot >= 100) {
                choices[pressedSlot - 100].setPressed(true);
                choices[pressedSlot - 100].invalidate();
            } else if (pressedSlot >= 0) {
                slots[pressedSlot].setPressed(true);
                slots[pressedSlot].invalidate();
            }
            // Pressing a choice selects it at once, before any drag starts, with updateViews
            // rather than refresh.
            if (pressedSlot >= 100) {
                selectedValue = config.optJSONArray("palette").optInt(pressedSlot - 100);
                updateViews();
            }
            return !ignoreTouch;
        }
        // Later events need a live press and unchanged values; otherwise the gesture is dropped
        // and not consumed.
        if (ignoreTouch || pressedSlot == -1 || !pressedValues.equals(lastValues)) {
            cancelDrag();
            return false;
        }
        // Distance from the down point, compared against the system touch slop.
        float moved = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_MOVE) {
            // Only a choice press turns into a drag once past the slop, and the parent is stopped
            // from intercepting so scrolling cannot steal it; a slot press moved past the slop is
            // cancelled as a tap.
            if (pressedSlot >= 100 && moved > slop) {
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            } else if (moved > slop) {
                cancelDrag();
                return true;
            }
            touchX = event.getX();
            touchY = event.getY();
            // In compact mode the free slot under the finger is highlighted while dragging.
            if (config.optBoolean("visualPattern406")) {
                for (SlotView slot : slots) {
                    slot.setActivated(dragging && !isFixed(slot.index) && hitTest(slot, touchX, touchY));
                    slot.invalidate();
                }
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            int target = slotAt(event.getX(), event.getY());
            // Captured before cancelDrag resets pressedSlot and dragging.
            int source = pressedSlot;
            boolean wasDragging = dragging;
            cancelDrag();
            // Lifting outside every target ends the gesture without a click.
            if (target == -1) return true;
            // A drag dropped on a free slot places the value; dropping on a choice does nothing.
            if (wasDragging && target >= 0 && target < 100) host.onPlace(selectedValue, target);
            else if (!wasDragging && target == source) {
                if (target >= 100) {
                    selectedValue = config.optJSONArray("palette").optInt(target - 100);
                    refresh();
                } else if (selectedValue >= 0) {
                    host.onPlace(selectedValue, target);
                }
            }
            performClick();
            return true;
        }
        return true;
    }

    public void refresh() {
        // The serialized values array is the change key; a difference cancels any gesture before
        // lastValues is updated.
        String values = host.state().optJSONArray("values").toString();
        if (!values.equals(lastValues)) {
            cancelDrag();
            lastValues = values;
        }
        updateViews();
        invalidate();
    }

    /**
     * Clears gesture state and view states but keeps lastValues and the selection.
     */
    public void reset() {
        cancelDrag();
        updateViews();
    }

    @Override public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    @Override public boolean isConfirmStep() {
        // Solved per PatternWorkshopView, and when unitChoices exists the stored unitChoice,
        // defaulting to -1, must equal unitAnswer.
        return PatternWorkshopView.isPatternSolved(config, host.state().optJSONArray("values"))
                && (!config.has("unitChoices") || host.state().optInt("unitChoice", -1) == config.optInt("unitAnswer"));
    }

    @Override public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override public String getMessage() {
        // Numeric rounds show the prompt; others pick text by confirm state and whether a value is
        // selected.
        if (config.optBoolean("numeric")) {
            return config.optString("displayPrompt", config.optString("prompt"));
        }
        return isConfirmStep() ? "摆好啦，点检查。" : (selectedValue < 0
                ? "选一朵花，再拖进空花盆。" : "把花拖进花盆，也可以点花盆放下。");
    }

    @Override public boolean accepts(View source) {
        // Nothing is a target while not editable or once the round is ready to confirm.
        if (!isInteractive() || isConfirmStep()) return false;
        for (SlotView choice : choices) if (source == choice) return true;
        JSONArray values = host.state().optJSONArray("values");
        boolean emptyFreeSlot = false;
        // While any free slot is empty, only empty free slots are accepted; with fixed {0} and
        // values [2, -1, 1, -1], slots 1 and 3 pass and slot 2 does not, and once all are filled
        // any free slot passes.
        for (int index = 0; index < values.length(); index++) {
            if (!isFixed(index) && values.optInt(index) < 0) emptyFreeSlot = true;
        }
        for (SlotView slot : slots) {
            if (source == slot) {
                return selectedValue >= 0 && !isFixed(slot.index)
                        && (!emptyFreeSlot || values.optInt(slot.index) < 0);
            }
        }
        return false;
    }

    public void cancelDrag() {
        if (config.optBoolean("visualPattern406")) {
            for (SlotView slot : slots) {
                slot.setActivated(false);
                slot.invalidate();
            }
        }
        pressTracker.cancelTap();
        pressedSlot = -1;
        dragging = false;
        // Setting ignoreTouch makes the remaining events of the gesture fall into the early return
        // until the next down.
        ignoreTouch = true;
        setChildrenPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    // Choices are reported as 100 + index, free slots as their own index, -1 for no hit.
    public int slotAt(float x, float y) {
        // Choices are tested first, and fixed slots are skipped, so they can never be pressed or
        // dropped on.
        for (int index = 0; index < choices.length; index++) {
            if (hitTest(choices[index], x, y)) return 100 + index;
        }
        for (int index = 0; index < slots.length; index++) {
            if (!isFixed(index) && hitTest(slots[index], x, y)) return index;
        }
        return -1;
    }

    public boolean hitTest(View view, float x, float y) {
        // Half-open bounds in this panel's coordinates, since child edges are relative to the
        // panel.
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public boolean isInteractive() {
        return host.isEditable();
    }

    public boolean isFixed(int slot) {
        // Scans the config's fixed list on every call; with no list, no slot is fixed.
        JSONArray fixed = config.optJSONArray("fixed");
        for (int index = 0; fixed != null && index < fixed.length(); index++) {
            if (fixed.optInt(index) == slot) return true;
        }
        return false;
    }

    public void updateViews() {
        for (SlotView slot : slots) {
            slot.setEnabled(isInteractive() && !isFixed(slot.index));
            slot.updateDescription();
            slot.invalidate();
        }
        for (SlotView choice : choices) {
            choice.setEnabled(isInteractive());
            choice.updateDescription();
            // Selection compares values, so duplicate palette entries would all show as selected.
            choice.setSelected(selectedValue == config.optJSONArray("palette").optInt(choice.index));
            choice.invalidate();
        }
    }

    public void setChildrenPressed(boolean pressed) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setPressed(pressed);
        }
    }

    public int dpToPx(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    public String describeValue(int value) {
        // Any negative value reads as an empty spot.
        if (value < 0) return "空位";
        if (config.optBoolean("numeric")) return value + "个点";
        // Non-numeric values index the flower name array directly.
        return getResources().getStringArray(R.array.zz_workshop_flowers)[value];
    }

    public void drawValue(Canvas canvas, int value, float x, float y, float size) {
        if (value < 0) return;
        if (!config.optBoolean("numeric")) {
            renderer.drawFlower(canvas, value, x, y, size);
            return;
        }
        // Dots in a near-square grid centred on (x, y); value 5 gives 3 columns, 2 rows and a gap
        // of size / 3, and value 0 draws nothing.
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(value)));
        int rows = Math.max(1, (value + columns - 1) / columns);
        float gap = size / Math.max(columns, rows);
        paint.setColor(0xff397557);
        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < value; index++) {
            float px = x + ((index % columns) - (columns - 1) / 2f) * gap;
            float py = y + ((index / columns) - (rows - 1) / 2f) * gap;
            canvas.drawCircle(px, py, gap * 0.31f, paint);
        }
    }

    @Override public void onDetachedFromWindow() {
        // Leaving the window drops any press or drag so none survives reattachment.
        reset();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus loss ends a gesture that may never receive its ACTION_UP.
        if (!hasWindowFocus) reset();
    }

    /**
     * One cell; choice selects whether the shown value comes from the palette or the host's live
     * values, read again on every draw.
     */
    public final class SlotView extends View {
        public final int index;
        public final boolean choice;

        public SlotView(Context context, int index, boolean choice) {
            super(context);
            this.index = index;
            this.choice = choice;
            // Fixed slots cannot take focus.
            setFocusable(choice || !isFixed(index));
        }

        public void updateDescription() {
            int value = (choice ? config.optJSONArray("palette") : host.state().optJSONArray("values"))
                    .optInt(index);
            setContentDescription(choice ? "选取" + describeValue(value)
                    : "第" + (index + 1) + "格，" + describeValue(value)
                    + (isFixed(index) ? "，已经摆好" : "，点击放入选中的图案"));
        }

        @Override public void onDraw(Canvas canvas) {
            int value = (choice ? config.optJSONArray("palette") : host.state().optJSONArray("values"))
                    .optInt(index);
            float w = getWidth(), h = getHeight();
            // Icon size is capped so it keeps side padding inside narrow cells.
            float iconSize = Math.min(w - dpToPx(14), dpToPx(config.optBoolean("visualPattern406") ? 30 : 48));
            paint.setStyle(Paint.Style.FILL);
            if (choice) {
                paint.setColor(isPressed() ? 0xffbddcac : (isSelected() ? 0xffd8e8c4 : 0xfff5e8c8));
                canvas.drawRoundRect(dpToPx(4), dpToPx(3), w - dpToPx(4), h - dpToPx(3),
                        dpToPx(14), dpToPx(14), paint);
                if (isSelected()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(0xff568254);
                    canvas.drawRoundRect(dpToPx(4), dpToPx(3), w - dpToPx(4), h - dpToPx(3),
                            dpToPx(14), dpToPx(14), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                drawValue(canvas, value, w / 2, h / 2, iconSize);
                return;
            }
            // Slot background priority: pressed, then drag-activated, then fixed, then free.
            paint.setColor(isPressed() ? 0xffd8e8c4 : (isActivated()
                    ? getContext().getColor(R.color.zz_sl_selected)
                    : (isFixed(index) ? 0xfff0e6cc : 0xfffffbef)));
            canvas.drawRoundRect(dpToPx(3), dpToPx(3), w - dpToPx(3), h - dpToPx(3), dpToPx(12), dpToPx(12), paint);
            // Numeric rounds draw a badge with an inner card holding the dots; others draw a
            // ribbon, adding a stem and flower only when filled.
            if (config.optBoolean("numeric")) {
                renderer.drawBadge(canvas, (w - iconSize) / 2, dpToPx(13), iconSize);
                paint.setColor(0xfffff8e4);
                canvas.drawRoundRect((w - iconSize) / 2 + dpToPx(3), dpToPx(16),
                        (w + iconSize) / 2 - dpToPx(3), dpToPx(13) + iconSize - dpToPx(3),
                        dpToPx(4), dpToPx(4), paint);
                drawValue(canvas, value, w / 2, dpToPx(13) + iconSize / 2, iconSize * 0.82f);
            } else {
                renderer.drawRibbon(canvas, w / 2, h * 0.76f, Math.min(w * 0.80f,
                        dpToPx(config.optBoolean("visualPattern406") ? 42 : 64)),
                        dpToPx(config.optBoolean("visualPattern406") ? 21 : 32));
                if (value >= 0) {
                    paint.setColor(0xff638e4c);
                    paint.setStrokeWidth(dpToPx(3));
                    canvas.drawLine(w / 2, h * 0.70f, w / 2, h * 0.40f, paint);
                    drawValue(canvas, value, w / 2, h * 0.36f, iconSize);
                }
            }
            // Empty slots get a plus mark where the flower would sit.
            if (value < 0) {
                paint.setColor(0xff997944);
                paint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(w / 2 - dpToPx(7), h * 0.36f, w / 2 + dpToPx(7), h * 0.36f, paint);
                canvas.drawLine(w / 2, h * 0.36f - dpToPx(7), w / 2, h * 0.36f + dpToPx(7), paint);
            }
            paint.setColor(0xff786548);
            paint.setTextSize(dpToPx(10));
            paint.setTextAlign(Paint.Align.CENTER);
            // Slot numbers are shown 1-based.
            canvas.drawText(String.valueOf(index + 1), w / 2, h - dpToPx(4), paint);
            // Outline marks the slot currently under a compact-mode drag.
            if (isActivated()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(2));
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                canvas.drawRoundRect(dpToPx(3), dpToPx(3), w - dpToPx(3), h - dpToPx(3),
                        dpToPx(12), dpToPx(12), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }
}
