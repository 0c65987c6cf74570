/*
 * Hosts a small counting game in which cars arrive at or leave a parking lot, using a five-int
 * state array that the game bridge owns and this class only replaces through commitState. Slot 0
 * flags that the scene has started, slot 1 is a bitmask of moved cars, slot 2 is the chosen answer
 * index, slot 3 is the chosen process option and slot 4 flags confirmation. User actions copy the
 * state, change slots and commit, and every commit triggers render. Depending on config flags,
 * render hands the UI to NumberPromptView or QuantityPanel, or builds its own buttons plus a
 * ParkingLotView. A car move plays an 850 ms animation through the scheduler before its bit is
 * committed.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DragModule extends LinearLayout {
    public final org.json.JSONObject config;
    public final EarlySortView.EarlySortHost gameBridge;
    /**
     * Drives the 850 ms move animation; reset() stops it, which also happens on detach.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * Bumped by reset, by moveCar and by the end of each animation, so progress and completion
     * callbacks carrying an older serial do nothing.
     */
    public int eventSerial;
    public boolean inputEnabled;
    public boolean animating;
    /**
     * Index of the car being animated, or -1 when none is moving; ParkingLotView reads it to
     * interpolate that car's position.
     */
    public int movingIndex = -1;
    public float animationProgress;
    /**
     * The state array instance seen when the animation started; render and the callbacks compare
     * by reference, so any other array from the bridge counts as an outside change and cancels the
     * move.
     */
    public JSONArray lastState;
    /**
     * Text of the last built default layout, used to skip rebuilding when state, input flag and
     * animating are unchanged; cleared by reset to force a rebuild.
     */
    public String renderKey = "";
    public ParkingLotView boardView;
    public NumberPromptView numberView;
    public QuantityPanel quantityView;

    public DragModule(Context context, org.json.JSONObject config,
                      EarlySortView.EarlySortHost gameBridge) {
        super(context);
        this.config = config;
        this.gameBridge = gameBridge;
        setOrientation(VERTICAL);
        render();
    }

    /**
     * Accepts only a five-element array whose slots all fit their ranges and agree with each
     * other, and only when the config allows 1 to 6 slots and a target between 1 and the slot
     * count.
     */
    public static boolean isValidState(org.json.JSONObject config, JSONArray state) {
        if (state == null || state.length() != 5 || getSlotCount(config) < 1 || getSlotCount(config) > 6
                || config.optInt("quantityTarget") < 1 || config.optInt("quantityTarget") > getSlotCount(config)) {
            return false;
        }
        for (int index = 0; index < 5; index++) {
            Object value = state.opt(index);
            // Rejects non-numbers and fractions: 1.5 gives optInt 1, so 1.5 != 1 fails, and a
            // string "1" fails the instanceof test.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(index)) {
                return false;
            }
        }
        if (state.optInt(0) < 0 || state.optInt(0) > 1 || state.optInt(1) < 0
                || state.optInt(1) >= (1 << getSlotCount(config)) || countParked(state) > config.optInt("quantityTarget")
                || state.optInt(2) < -1 || state.optInt(2) >= config.optJSONArray("quantityAnswers").length()
                || state.optInt(3) < -1 || state.optInt(3) > 1
                || state.optInt(4) < 0 || state.optInt(4) > 1) {
            return false;
        }
        // No car can have moved before the scene has started.
        if (state.optInt(0) == 0 && state.optInt(1) != 0) return false;
        // An answer or process choice may only exist once exactly the target number of cars has
        // moved, because those controls are shown only then.
        if (countParked(state) != config.optInt("quantityTarget")
                && (state.optInt(2) != -1 || state.optInt(3) != -1)) {
            return false;
        }
        // A confirmed state must also be a solved one.
        return state.optInt(4) != 1 || isSolved(config, state);
    }

    /**
     * Solved needs a started scene, the target count moved, and the chosen answer equal to the
     * expected count, plus the right process option when processRequired is set.
     */
    public static boolean isSolved(org.json.JSONObject config, JSONArray state) {
        if (state.optInt(0) != 1 || countParked(state) != config.optInt("quantityTarget")) return false;
        int parked = countParked(state);
        // With quantityAsk "left" the answer is the number of moved cars; otherwise it is the
        // count after the event, e.g. 5 initial cars with 2 departing gives 3.
        int actual = config.optString("quantityAsk").equals("left") ? parked : currentCount(config, state);
        org.json.JSONArray answers = config.optJSONArray("quantityAnswers");
        return state.optInt(2) >= 0 && answers.optInt(state.optInt(2)) == actual
                && (!config.optBoolean("processRequired") || state.optInt(3) == config.optInt("processAnswer"));
    }

    public static boolean isFinished(org.json.JSONObject config, JSONArray state) {
        return isValidState(config, state) && isSolved(config, state) && state.optInt(4) == 1;
    }

    public static boolean isArriving(org.json.JSONObject config) {
        return config.optString("quantityEvent").equals("arrive");
    }

    public static int getSlotCount(org.json.JSONObject config) {
        // Arriving scenes offer quantityAvailable waiting cars to move in; departing scenes let
        // any of the quantityInitial parked cars leave.
        return config.optInt(isArriving(config) ? "quantityAvailable" : "quantityInitial");
    }

    /**
     * Adds moved cars when arriving and subtracts them when departing, e.g. initial 3 with 2
     * arrived gives 5.
     */
    public static int currentCount(org.json.JSONObject config, JSONArray state) {
        return config.optInt("quantityInitial") + (isArriving(config) ? countParked(state)
                : -countParked(state));
    }

    public static int countParked(JSONArray state) {
        // Each set bit in slot 1 is one moved car.
        return Integer.bitCount(state.optInt(1));
    }

    public static int movingIndexOf(DragModule owner) {
        return owner.movingIndex;
    }

    public static float animationProgressOf(DragModule owner) {
        return owner.animationProgress;
    }

    public String getPrompt() {
        return config.optBoolean("visualNumber339")
                ? config.optString("shortPrompt339") : config.optString("displayPrompt");
    }

    public JSONArray getState() {
        return gameBridge.values();
    }

    public boolean canInteract() {
        return gameBridge.isInteractive() && !animating;
    }

    /**
     * Starts the scene by setting slot 0; if it was already 1 the commit is a no-op that still
     * succeeds, so the scenario is spoken again.
     */
    public boolean beginMove() {
        if (!canInteract()) return false;
        JSONArray state = copyState();
        setSlot(state, 0, 1);
        boolean committed = commitState(state);
        if (committed) gameBridge.speak(config.optString("scenario"));
        return committed;
    }

    /**
     * Refuses when input is locked, the scene has not started, the index is out of range, the
     * target is already reached or that car has already moved.
     */
    public boolean moveCar(int index) {
        if (!canInteract() || getState().optInt(0) != 1 || index < 0 || index >= getSlotCount(config)
                || countParked(getState()) >= config.optInt("quantityTarget")
                || (getState().optInt(1) & (1 << index)) != 0) {
            return false;
        }
        // Cancels any earlier animation and pending callback before starting this one.
        reset();
        animating = true;
        movingIndex = index;
        animationProgress = 0f;
        JSONArray waiting = getState();
        lastState = waiting;
        // Serial taken after reset's increment, so only this animation's callbacks match it.
        int serial = ++eventSerial;
        render();
        // The consumer passes progress values to onAnimationUpdate; the completion callback
        // commits the move only if nothing else changed meanwhile.
        scheduler.schedule(850, new JsonArrayFloatConsumer(this, serial, waiting), () -> {
            if (serial != eventSerial) return;
            // Bumping the serial here makes any progress update still queued for this animation a
            // no-op.
            eventSerial++;
            animating = false;
            movingIndex = -1;
            // If the bridge swapped its state array or stopped accepting input during the
            // animation, the move is dropped and the view is just redrawn.
            if (!gameBridge.isInteractive() || getState() != waiting) {
                render();
                return;
            }
            JSONArray next = copyState();
            // Sets the car's bit and clears answer, process and confirmation, since the count has
            // changed.
            setSlot(next, 1, next.optInt(1) | (1 << index));
            setSlot(next, 2, -1);
            setSlot(next, 3, -1);
            setSlot(next, 4, 0);
            if (commitState(next)) {
                // Reads the count back from the bridge, so it reflects the state just committed.
                gameBridge.speakFlush(getString8(R.string.zz_qt84_now, currentCount(config, getState())), false);
                gameBridge.speak(config.optJSONArray("quantityWords").optString(currentCount(config, getState())));
            }
        });
        return true;
    }

    public void reset() {
        if (numberView != null) numberView.clearPressState();
        if (quantityView != null) quantityView.clearPressed();
        // Invalidates any pending animation callbacks before the scheduler is stopped.
        eventSerial++;
        animating = false;
        movingIndex = -1;
        scheduler.stop();
        renderKey = "";
    }

    public boolean isAnimating() { return animating; }

    public int getMovingIndex() { return movingIndex; }

    public float getAnimationProgress() { return animationProgress; }

    /**
     * Only accepts 0 or 1 when the process question is enabled and shown; clears confirmation so a
     * changed choice must be confirmed again.
     */
    public boolean selectProcess(int answer) {
        if (!canInteract() || !config.optBoolean("processRequired")
                || countParked(getState()) != config.optInt("quantityTarget") || answer < 0 || answer > 1) {
            return false;
        }
        JSONArray state = copyState();
        setSlot(state, 3, answer);
        setSlot(state, 4, 0);
        return commitState(state);
    }

    /**
     * Records the chosen answer index and clears confirmation; it does not check correctness,
     * which confirm does.
     */
    public boolean submitAnswer(int index) {
        if (!canInteract() || countParked(getState()) != config.optInt("quantityTarget")
                || index < 0 || index >= config.optJSONArray("quantityAnswers").length()) return false;
        JSONArray state = copyState();
        setSlot(state, 2, index);
        setSlot(state, 4, 0);
        return commitState(state);
    }

    /**
     * Only a solved state may be confirmed; otherwise the repair hint is spoken and the state is
     * left unchanged.
     */
    public boolean confirm() {
        if (!canInteract()) return false;
        if (!isSolved(config, getState())) {
            reportError();
            return false;
        }
        JSONArray state = copyState();
        setSlot(state, 4, 1);
        return commitState(state);
    }

    public void reportError() {
        // The same repair text is first flushed and then queued again through speak.
        gameBridge.speakFlush(config.optString("repair"), true);
        gameBridge.speak(config.optString("repair"));
    }

    /**
     * A state identical to the current one by its JSON text counts as accepted without asking the
     * bridge; either way the view is redrawn.
     */
    public boolean commitState(JSONArray next) {
        boolean accepted = next.toString().equals(getState().toString()) || gameBridge.tryCommit(next);
        render();
        return accepted;
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(getState());
    }

    public void render() {
        // An animation whose state was replaced from outside is cancelled before drawing.
        if (animating && getState() != lastState) {
            reset();
        }
        if (config.optBoolean("visualNumber339")) {
            if (numberView == null) {
                removeAllViews();
                numberView = new NumberPromptView(getContext(), this);
                addView(numberView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            numberView.refreshUi();
            return;
        }
        if (config.optBoolean("visualQuantity223")) {
            if (animating && getState() != lastState) {
                reset();
            }
            if (quantityView == null) {
                removeAllViews();
                quantityView = new QuantityPanel(getContext(), this);
                addView(quantityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            quantityView.updateUi();
            return;
        }
        if (animating && getState() != lastState) {
            reset();
        }
        inputEnabled = canInteract();
        // Built from the state text, so a new but equal array does not rebuild the layout;
        // animation progress is not part of the key and only invalidates the board.
        String key = getState() + ":" + inputEnabled + ":" + animating;
        if (key.equals(renderKey)) return;
        renderKey = key;
        removeAllViews();
        JSONArray state = getState();
        addOption(this, getString8(R.string.zz_qt84_source), "qt-source", this::beginMove, false);
        // Before the scene starts only the start button is shown.
        if (state.optInt(0) != 1) return;
        TextView scenario = createLabel(config.optString("scenario"));
        addView(scenario);
        boardView = new ParkingLotView(getContext());
        boardView.setTag("qt-board");
        boardView.setContentDescription(getString8(R.string.zz_qt84_now, currentCount(config, state)));
        addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, getDimenPx(R.dimen.zz_qt84_board)));
        addView(createLabel(getString8(R.string.zz_qt84_before, config.optInt("quantityInitial"))));
        LinearLayout row = null;
        // Car buttons go three to a row, starting a new row at indices 0 and 3.
        for (int index = 0; index < getSlotCount(config); index++) {
            if (index % 3 == 0) row = addRow();
            String label = getString8((state.optInt(1) & (1 << index)) != 0
                    ? (isArriving(config) ? R.string.zz_qt84_entered : R.string.zz_qt84_left)
                    : (isArriving(config) ? R.string.zz_qt84_enter : R.string.zz_qt84_leave));
            int slot = index;
            TextView car = addOption(row, label, "qt-car:" + index,
                    () -> moveCar(slot), (state.optInt(1) & (1 << index)) != 0);
            Drawable icon = new CarIconDrawable(1);
            int icon2 = getDimenPx(R.dimen.zz_qt84_icon);
            icon.setBounds(0, 0, icon2, icon2);
            car.setCompoundDrawables(null, icon, null, null);
            car.setContentDescription(getString8(R.string.zz_qt84_object, index + 1));
            // A car button is enabled only while input is allowed, the target is not reached and
            // that car has not moved.
            car.setEnabled(inputEnabled && countParked(state) < config.optInt("quantityTarget")
                    && (state.optInt(1) & (1 << index)) == 0);
        }
        // Pads the last row so its buttons keep a third of the width, e.g. 4 slots give 4 % 3 = 1
        // and two spacers at positions 1 and 2.
        if (getSlotCount(config) % 3 != 0) {
            for (int blank = getSlotCount(config) % 3; blank < 3; blank++) {
                row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
            }
        }
        // The question, answers, process choice and confirm button appear only once exactly the
        // target number of cars has moved.
        if (countParked(state) == config.optInt("quantityTarget")) {
            addView(createLabel(config.optString("quantityQuestion")));
            JSONArray answers = config.optJSONArray("quantityAnswers");
            for (int index = 0; index < answers.length(); index++) {
                String label = config.optBoolean("quantityPictures") ? ""
                        : getString8(R.string.zz_qt84_cars, answers.optInt(index));
                int chosen = index;
                TextView answer = addOption(this, label, "qt-answer:" + index,
                        () -> submitAnswer(chosen), state.optInt(2) == index);
                Drawable icon = new CarIconDrawable(answers.optInt(index));
                int icon3 = getDimenPx(R.dimen.zz_qt84_icon);
                // Answer icons are three icon-sizes wide so CarIconDrawable can lay several cars
                // side by side.
                icon.setBounds(0, 0, icon3 * 3, icon3);
                answer.setCompoundDrawables(icon, null, null, null);
                answer.setContentDescription(getString8(R.string.zz_qt84_cars, answers.optInt(index)));
            }
            if (config.optBoolean("processRequired")) {
                addView(createLabel(getString8(R.string.zz_qt84_process)));
                org.json.JSONArray options = config.optJSONArray("processOptions");
                // The process question always offers exactly two options, matching selectProcess's
                // 0 or 1 range.
                for (int index = 0; index < 2; index++) {
                    int selected = index;
                    addOption(this, options.optString(index), "qt-process:" + index,
                            () -> selectProcess(selected), state.optInt(3) == index);
                }
            }
            addOption(this, getString8(R.string.zz_qt84_confirm), "qt-confirm", this::confirm, false);
        }
    }

    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public TextView addOption(LinearLayout parent, String text, String tag, Runnable action,
                              boolean selected) {
        TextView view = createLabel(text);
        view.setTag(tag);
        view.setFocusable(true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(getDimenPx(R.dimen.zz_qt84_touch));
        view.setBackground(new ButtonBackground(view, false));
        view.setSelected(selected);
        view.setEnabled(inputEnabled);
        view.setOnClickListener(ignored -> action.run());
        // Buttons added straight to this module span the full width; buttons in a row get zero
        // width and weight 1 so they share it equally.
        LayoutParams params = new LayoutParams(parent == this ? LayoutParams.MATCH_PARENT : 0,
                LayoutParams.WRAP_CONTENT, parent == this ? 0 : 1);
        int margin = getDimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        parent.addView(view, params);
        return view;
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_qt84_text));
        int padding = getDimenPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public void setSlot(JSONArray array, int index, int value) {
        EarlySortView.putValue(array, index, value);
    }

    public int getDimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public String getString8(int id, Object... args) { return getContext().getString(id, args); }

    @Override public void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }

    /**
     * Ignores ticks from a stale animation or after the bridge's state changed, then stores the
     * progress and asks whichever child views exist to redraw.
     */
    public static void onAnimationUpdate(DragModule owner, int serial, JSONArray waiting, Float value) {
        if (serial != owner.eventSerial || !owner.gameBridge.isInteractive()
                || owner.getState() != waiting) return;
        owner.animationProgress = value.floatValue();
        if (owner.numberView != null) owner.numberView.requestRedraw();
        if (owner.quantityView != null) owner.quantityView.refresh();
        if (owner.boardView != null) owner.boardView.invalidate();
    }

    public final class ParkingLotView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public float touchDownX;
        public float touchDownY;

        public ParkingLotView(Context context) {
            super(context);
            setFocusable(true);
        }

        /**
         * Slots sit in three columns at 18%, 50% and 82% of the width.
         */
        public float getSlotX(int slot) { return getWidth() * (0.18f + slot % 3 * 0.32f); }
        /**
         * Rows step down 13% of the height from a base of 16% when outside is true or 70% when
         * false, e.g. slot 4 with outside false lands at 0.83.
         */
        public float getSlotY(int slot, boolean outside) {
            return getHeight() * ((outside ? 0.16f : 0.70f) + slot / 3 * 0.13f);
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(); float height = getHeight();
            // Car size follows the smaller of 22% of width and 10.5% of height so cars fit both
            // ways.
            float cell = Math.min(width * 0.22f, height * 0.105f);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height * 0.49f, 20, 20, paint);
            paint.setColor(getContext().getColor(R.color.zz_child_card_blue));
            canvas.drawRoundRect(0, height * 0.53f, width, height, 20, 20, paint);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            paint.setTextSize(getDimenPx(R.dimen.zz_qt84_axis));
            canvas.drawText(getString8(R.string.zz_qt84_park), width * 0.04f, height * 0.065f, paint);
            canvas.drawText(getString8(isArriving(config) ? R.string.zz_qt84_outside : R.string.zz_qt84_departed),
                    width * 0.04f, height * 0.585f, paint);
            int initial = config.optInt("quantityInitial");
            int mask = getState().optInt(1);
            // Arriving: the initial cars sit in the upper band; each waiting car starts in the
            // lower band at its own index and, once moved, takes upper slot initial + index after
            // them.
            if (isArriving(config)) {
                for (int index = 0; index < initial; index++) {
                    drawCar(canvas, getSlotX(index), getSlotY(index, true), cell, true);
                }
                for (int index = 0; index < getSlotCount(config); index++) {
                    boolean instant = (mask & (1 << index)) != 0;
                    int target = instant ? initial + index : index;
                    float x = getSlotX(target);
                    float y = getSlotY(target, instant);
                    if (getMovingIndex() == index) {
                        // The moving car is interpolated linearly from its lower-band start to its
                        // upper-band destination by the animation progress, 0 to 1.
                        x = getSlotX(index) + (getSlotX(initial + index) - getSlotX(index)) * getAnimationProgress();
                        y = getSlotY(index, false) + (getSlotY(initial + index, true)
                                - getSlotY(index, false)) * getAnimationProgress();
                    }
                    drawCar(canvas, x, y, cell, false);
                }
            } else {
                // Departing: unmoved cars sit in the upper band and moved cars drop to the same
                // column in the lower band, all drawn green.
                for (int index = 0; index < initial; index++) {
                    boolean instant = (mask & (1 << index)) != 0;
                    float y = getSlotY(index, !instant);
                    if (getMovingIndex() == index) {
                        y = getSlotY(index, true) + (getSlotY(index, false)
                                - getSlotY(index, true)) * getAnimationProgress();
                    }
                    drawCar(canvas, getSlotX(index), y, cell, true);
                }
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && Math.hypot(event.getX() - touchDownX,
                    event.getY() - touchDownY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Tap targets are where unmoved cars sit: the lower band when arriving and the
                // upper band when departing.
                boolean destination = !isArriving(config);
                int best = -1; double delta = Double.MAX_VALUE;
                for (int index = 0; index < getSlotCount(config); index++) {
                    if ((getState().optInt(1) & (1 << index)) != 0) continue;
                    double next = Math.hypot(event.getX() - getSlotX(index),
                            event.getY() - getSlotY(index, destination));
                    if (next < delta) { best = index; delta = next; }
                }
                // A tap counts only within 60% of the touch size from the nearest unmoved car;
                // anything farther away does nothing.
                if (best >= 0 && delta < getDimenPx(R.dimen.zz_qt84_touch) * 0.6f) {
                    moveCar(best);
                    performClick();
                }
            }
            // Every event is consumed so the view keeps receiving the gesture through ACTION_UP.
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }

    public final class CarIconDrawable extends Drawable {
        public final int count;
        public CarIconDrawable(int count) { this.count = count; }

        @Override public void draw(Canvas canvas) {
            // A zero or negative count draws nothing, which also avoids dividing by zero below.
            if (count < 1) return;
            Rect bounds = getBounds();
            // Cars share the width evenly, e.g. bounds 90 by 30 with count 2 give min(45, 30) *
            // 0.82 = 24.6.
            float cell = Math.min(bounds.width() / (float) count, bounds.height()) * 0.82f;
            for (int index = 0; index < count; index++) {
                drawCar(canvas, bounds.left + bounds.width() * (index + 0.5f) / count,
                        bounds.exactCenterY(), cell, false);
            }
        }
        /**
         * Alpha and color filter are ignored; drawCar always uses its own solid colors.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    public void drawCar(Canvas canvas, float cx, float cy, float size, boolean parked) {
        // Draws body, cabin, window and two wheels scaled from size; parked cars are green and
        // others yellow.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(getContext().getColor(parked ? R.color.zz_fg_green : R.color.zz_sort_yellow));
        canvas.drawRoundRect(cx - size * 0.42f, cy - size * 0.10f,
                cx + size * 0.42f, cy + size * 0.22f, size * 0.07f, size * 0.07f, paint);
        canvas.drawRoundRect(cx - size * 0.23f, cy - size * 0.35f,
                cx + size * 0.22f, cy + size * 0.04f, size * 0.06f, size * 0.06f, paint);
        paint.setColor(getContext().getColor(R.color.zz_game_paper));
        canvas.drawRect(cx - size * 0.16f, cy - size * 0.29f,
                cx + size * 0.15f, cy - size * 0.12f, paint);
        paint.setColor(getContext().getColor(R.color.zz_game_ink));
        canvas.drawCircle(cx - size * 0.25f, cy + size * 0.23f, size * 0.11f, paint);
        canvas.drawCircle(cx + size * 0.25f, cy + size * 0.23f, size * 0.11f, paint);
    }
}
