/*
 * Shows a panel where the user works through three observation turns of a plant, one per day:
 * choose a day, pick the picture that matches the plant, set watering care when the config asks
 * for it, then compare the first and third turns. All progress is held in the model's JSON state
 * array. currentState derives one of six modes from that array, and refreshViews recomputes every
 * child's visibility, enabled flag, selection and text from that mode. onMeasure stores the
 * offsets that onLayout reads, so layout depends on a prior measure. dispatchTouchEvent handles
 * all touches itself and clicks a child only if the state has not changed since the finger went
 * down.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as an IndexCheck through accepts, which lets a container cap the panel's height.
 */
public final class PlantVisualView extends ViewGroup implements IndexCheck {
    /**
     * Modes returned by currentState; refreshViews, performAction and StageView branch on them by
     * equality only, never by order.
     */
    public static final int STATE_START = 0;
    public static final int STATE_PICK = 1;
    public static final int STATE_WATER = 2;
    public static final int STATE_RECORD = 3;
    public static final int STATE_COMPARE = 4;
    public static final int STATE_DONE = 5;

    public final PlantCareView model;
    public final JSONObject config;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final PlantSketchView.PlantRenderer painter;
    public final Drawable seedIcon;
    public final Drawable waterIcon;
    /**
     * The hard-coded three days here match the loops over days 0 to 2 and the bit mask test in
     * refreshViews.
     */
    public final TextView[] dayLabels = new TextView[3];
    public final TextView hintText;
    public final StageView stageView;
    /**
     * The number of picture cells follows the length of the plantPictures config array; the two
     * care cells and three compare cells are fixed counts.
     */
    public final ChoiceCell[] pictureCells;
    public final ChoiceCell[] careCells = new ChoiceCell[2];
    public final ChoiceCell[] compareCells = new ChoiceCell[3];
    public final TextView actionButton;
    /**
     * Integer.MAX_VALUE means no height cap; only accepts changes this.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * headerHeight, rowTop and actionTop are written by onMeasure and read by onLayout.
     */
    public int headerHeight;
    public int rowTop;
    public int actionTop;
    /**
     * Press tracking for dispatchTouchEvent; downState is the stateKey captured at ACTION_DOWN so
     * a changed state can cancel the gesture.
     */
    public View pressedView;
    public float downX;
    public float downY;
    public String downState;
    /**
     * While true, currentState skips the compare, water and record checks and reports STATE_PICK,
     * so a chosen day must be answered with a fresh picture even if it already had one.
     */
    public boolean turnLocked;

    public PlantVisualView(Context context, PlantCareView model) {
        super(context);
        this.model = model;
        config = model.plantData;
        setTag("plant299-panel");
        setWillNotDraw(false);
        ResourceDrawable.preload(context, config);
        painter = new PlantSketchView.PlantRenderer(context);
        seedIcon = new ResourceDrawable(context, "v214:garden:5");
        waterIcon = new ResourceDrawable(context, "v214:garden:2");
        for (int i = 0; i < dayLabels.length; i++) {
            final int day = i;
            dayLabels[i] = label(Integer.toString(i + 1), 14);
            dayLabels[i].setTag("pl-day:" + day);
            dayLabels[i].setContentDescription(config.optJSONArray("plantDayWords").optString(day));
            dayLabels[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                // The model must both allow acting and accept the day before the turn is locked
                // and the views refreshed.
                if (model.canAct() && model.chooseDay(day)) {
                    turnLocked = true;
                    refreshViews();
                }
            }});
        }
        hintText = label("", 15);
        stageView = new StageView();
        stageView.setTag("pl-picture");
        addView(stageView);
        pictureCells = new ChoiceCell[config.optJSONArray("plantPictures").length()];
        for (int i = 0; i < pictureCells.length; i++) {
            final int option = i;
            pictureCells[i] = new ChoiceCell(0, option);
            pictureCells[i].setTag("pl-record:" + option);
            pictureCells[i].setContentDescription(config.optJSONArray("plantPictureWords").optString(option));
            pictureCells[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                // Unlocking lets currentState test the recorded picture against the day's leaf
                // value again, which moves the mode to water or record when they match.
                if (currentState() == STATE_PICK && model.canAct() && model.recordPicture(option)) {
                    turnLocked = false;
                    refreshViews();
                }
            }});
            addView(pictureCells[i]);
        }
        for (int i = 0; i < careCells.length; i++) {
            final int mode = i;
            careCells[i] = new ChoiceCell(1, mode);
            careCells[i].setTag("pl-care:" + mode);
            careCells[i].setContentDescription(mode == 0 ? "浇一点水" : "先不浇水");
            careCells[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                // Unlike the day and picture handlers, this handler does not call refreshViews.
                if (currentState() == STATE_WATER && model.canAct()) model.applyCare(mode);
            }});
            addView(careCells[i]);
        }
        for (int i = 0; i < compareCells.length; i++) {
            final int option = i;
            compareCells[i] = new ChoiceCell(2, option);
            compareCells[i].setTag("pl-compare:" + option);
            compareCells[i].setContentDescription(config.optJSONArray("plantChanges").optString(option));
            compareCells[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                if (currentState() == STATE_COMPARE && model.canAct()) model.chooseComparison(option);
            }});
            addView(compareCells[i]);
        }
        actionButton = label("", 16);
        actionButton.setTag("pl-action");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performAction();
            }
        });
        // Runs once so that visibility and text match the model's state before the first measure.
        refreshViews();
    }

    @Override
    public boolean accepts(int maxHeight) {
        if (maxHeight <= 0) maxHeight = Integer.MAX_VALUE;
        if (maxHeight == this.maxHeight) return false;
        this.maxHeight = maxHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Font scales above 1.20 shrink the stage from 150dp to 96dp, leaving room for the larger
        // hint text.
        boolean large = getResources().getConfiguration().fontScale > 1.20f;
        for (TextView day : dayLabels) measureExactly(day, dp(48), dp(48));
        hintText.measure(MeasureSpec.makeMeasureSpec(width - dp(16), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = dp(48) + hintText.getMeasuredHeight();
        int stageHeight = dp(large ? 96 : 150);
        if (maxHeight != Integer.MAX_VALUE) {
            // The 132dp is the 80dp choice row plus the 52dp action area. Example at density 1
            // with header 68: a cap of 300 gives min(150, max(64, 100)) = 100; a cap of 200 gives
            // 0, which is raised to 64.
            stageHeight = Math.min(stageHeight, Math.max(dp(64), maxHeight - headerHeight - dp(132)));
        }
        measureExactly(stageView, width - dp(16), stageHeight);
        rowTop = headerHeight + stageView.getMeasuredHeight();
        // The three choice rows share rowTop because refreshViews makes at most one row visible at
        // a time; width minus 24dp is split evenly across each row's cells.
        for (ChoiceCell cell : pictureCells) measureExactly(cell, (width - dp(24)) / pictureCells.length, dp(78));
        for (ChoiceCell cell : careCells) measureExactly(cell, (width - dp(24)) / 2, dp(78));
        for (ChoiceCell cell : compareCells) measureExactly(cell, (width - dp(24)) / 3, dp(78));
        actionTop = rowTop + dp(80);
        measureExactly(actionButton, Math.min(width - dp(24), dp(240)), dp(48));
        // Total height is header + stage + 80dp + 52dp, so a cap is honored only as far as the
        // 64dp stage minimum allows.
        setMeasuredDimension(width, actionTop + dp(52));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < dayLabels.length; i++) {
            // Day labels are 48dp wide and 56dp apart, centred on the middle. Example at width 360
            // and density 1: lefts are 100, 156 and 212.
            placeView(dayLabels[i], getWidth() / 2 + dp((i - 1) * 56) - dp(24), 0);
        }
        placeView(hintText, dp(8), dp(48));
        placeView(stageView, dp(8), headerHeight);
        for (int i = 0; i < pictureCells.length; i++) {
            // Each cell is centred at width × (i + 0.5) / n. Example with n = 3 and width 300:
            // centres 50, 150, 250.
            int center = Math.round(getWidth() * (i + 0.5f) / pictureCells.length);
            placeView(pictureCells[i], center - pictureCells[i].getMeasuredWidth() / 2, rowTop);
        }
        for (int i = 0; i < careCells.length; i++) {
            int center = Math.round(getWidth() * (i + 0.5f) / careCells.length);
            placeView(careCells[i], center - careCells[i].getMeasuredWidth() / 2, rowTop);
        }
        for (int i = 0; i < compareCells.length; i++) {
            int center = Math.round(getWidth() * (i + 0.5f) / compareCells.length);
            placeView(compareCells[i], center - compareCells[i].getMeasuredWidth() / 2, rowTop);
        }
        placeView(actionButton, (getWidth() - actionButton.getMeasuredWidth()) / 2, actionTop);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Day labels and the action button have transparent backgrounds from label(), so their
        // rounded fills are painted here, under the children.
        canvas.drawColor(0xfffffae9);
        for (TextView day : dayLabels) {
            drawCellBackground(canvas, day, day.isSelected() ? 0xffd2e8bf : 0xffeee8d4);
        }
        if (actionButton.getVisibility() == VISIBLE) {
            drawCellBackground(canvas, actionButton, actionButton.isEnabled() ? 0xffc9e3b2 : 0xffece8db);
        }
    }

    public void drawCellBackground(Canvas canvas, View child, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
                dp(18), dp(18), paint);
    }

    /**
     * The checks run in a fixed order: not started, complete, compare, then the current day's
     * picture. Reordering them would, for example, show compare on a finished record.
     */
    public int currentState() {
        JSONArray state = model.getState();
        if (state.optInt(0) == 0) return STATE_START;
        if (PlantCareView.isComplete(config, state)) return STATE_DONE;
        int day = state.optInt(1);
        // Index 2 is read as a bit mask, and 7 means all three day bits are set. Compare also
        // needs every day valid and no locked turn.
        if (!turnLocked && state.optInt(2) == 7 && allDaysMatched()) return STATE_COMPARE;
        // The picture recorded for a day is stored at index day + 3, so days 0 to 2 use indices 3
        // to 5.
        int recorded = state.optInt(day + 3);
        if (!turnLocked && PlantCareView.pictureAt(config, day, recorded) == PlantCareView.leafAt(config, day)) {
            // Care for a day is stored at day + 6. Water is still due while it differs from
            // plantNeeds[day], but only when the config has care; otherwise a matching picture
            // goes straight to record.
            return PlantCareView.hasCare(config) && state.optInt(day + 6) != config.optJSONArray("plantNeeds").optInt(day)
                    ? STATE_WATER : STATE_RECORD;
        }
        return STATE_PICK;
    }

    /**
     * Reads the model's state for each day rather than taking a snapshot.
     */
    public boolean allDaysMatched() {
        for (int day = 0; day < 3; day++) {
            if (!PlantCareView.isStageValid(config, model.getState(), day)) return false;
        }
        return true;
    }

    /**
     * Acts only in the start, record and compare modes. In pick and water mode the button is
     * invisible, and in done mode it is disabled.
     */
    public void performAction() {
        if (!model.canAct()) return;
        int state = currentState();
        if (state == STATE_START) {
            model.confirmSource();
        } else if (state == STATE_RECORD) {
            // Before the last day the button advances. On the last day it jumps to the first
            // invalid day and locks that turn; if every day is valid, nothing happens here.
            if (model.getState().optInt(1) < 2) {
                model.goNext();
            } else {
                for (int day = 0; day < 3; day++) {
                    if (!PlantCareView.isStageValid(config, model.getState(), day)) {
                        model.chooseDay(day);
                        turnLocked = true;
                        refreshViews();
                        break;
                    }
                }
            }
        } else if (state == STATE_COMPARE) {
            model.confirmComparison();
        }
    }

    public void refreshViews() {
        JSONArray state = model.getState();
        // A state that is not started clears any leftover lock, so a restart begins unlocked.
        if (state.optInt(0) == 0) turnLocked = false;
        // A press that began under another state key, or while the model is busy, is dropped so it
        // cannot click a view that changed underneath it.
        if (pressedView != null && (!model.canAct() || !stateKey().equals(downState))) {
            clearPress();
        }
        int mode = currentState();
        int day = model.getState().optInt(1);
        boolean active = model.canAct();
        for (int i = 0; i < dayLabels.length; i++) {
            // Day i is enabled only when bit i of index 2 is set. Example: mask 5 (binary 101)
            // enables days 0 and 2.
            dayLabels[i].setEnabled(active && (model.getState().optInt(2) & (1 << i)) != 0);
            dayLabels[i].setSelected(i == day && mode != STATE_START);
            dayLabels[i].setAlpha(dayLabels[i].isEnabled() ? 1f : 0.45f);
        }
        // When the config has no name for the day, a fallback is built from day + 1.
        String dayName = config.optJSONArray("plantDays299").optString(day, "第" + (day + 1) + "次");
        // The watering hint depends on plantNeeds[day]: 0 selects one hint and any other value
        // selects the other.
        String hint = mode == STATE_START ? "和赞赞一起观察"
                : mode == STATE_PICK ? dayName + " · 选一样的图"
                : mode == STATE_WATER ? (config.optJSONArray("plantNeeds").optInt(day) == 0 ? "土干了，浇一点水" : "土还湿，先不浇水")
                : mode == STATE_RECORD ? dayName + " · 记好了"
                : mode == STATE_COMPARE ? "第一次和第三次，比一比" : "观察记录完成啦";
        hintText.setText(hint);
        hintText.setContentDescription(config.optJSONArray("plantDayWords").optString(day));
        stageView.setContentDescription(mode == STATE_COMPARE || mode == STATE_DONE
                ? "比较第一次和第三次的植物"
                : config.optJSONArray("plantStageWords").optString(day));
        for (int i = 0; i < pictureCells.length; i++) {
            // INVISIBLE rather than GONE keeps each row measured and placed, so switching modes
            // needs no new layout.
            pictureCells[i].setVisibility(mode == STATE_PICK ? VISIBLE : INVISIBLE);
            pictureCells[i].setEnabled(active && mode == STATE_PICK);
            pictureCells[i].setSelected(model.getState().optInt(day + 3) == i);
            pictureCells[i].invalidate();
        }
        for (int i = 0; i < careCells.length; i++) {
            careCells[i].setVisibility(mode == STATE_WATER ? VISIBLE : INVISIBLE);
            careCells[i].setEnabled(active && mode == STATE_WATER);
            careCells[i].invalidate();
        }
        for (int i = 0; i < compareCells.length; i++) {
            compareCells[i].setVisibility(mode == STATE_COMPARE ? VISIBLE : INVISIBLE);
            compareCells[i].setEnabled(active && mode == STATE_COMPARE);
            // Index 9 holds the comparison choice; a negative value selects no cell and keeps the
            // confirm button disabled.
            compareCells[i].setSelected(model.getState().optInt(9) == i);
            compareCells[i].invalidate();
        }
        actionButton.setVisibility(mode == STATE_START || mode == STATE_RECORD
                || mode == STATE_COMPARE || mode == STATE_DONE ? VISIBLE : INVISIBLE);
        actionButton.setText(mode == STATE_START ? "开始观察"
                : mode == STATE_RECORD ? (day < 2 ? "看下一次" : "检查记录")
                : mode == STATE_COMPARE ? "确认比较" : "记录完成");
        // In compare mode the button is enabled only after a comparison is chosen; in done mode it
        // stays visible but is never enabled.
        actionButton.setEnabled(active && mode != STATE_DONE && (mode != STATE_COMPARE
                || model.getState().optInt(9) >= 0));
        actionButton.setContentDescription(actionButton.getText());
        stageView.invalidate();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A cancel event, a second pointer, or a model that cannot act ends any press, and the
        // event is still consumed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !model.canAct()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            // Children are tested from last added to first, so the view added later wins where
            // bounds overlap.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (hitTest(child, x, y)) {
                    pressedView = child;
                    break;
                }
            }
            // Returning false when nothing was hit leaves the gesture unclaimed.
            if (pressedView == null) return false;
            downX = x;
            downY = y;
            downState = stateKey();
            pressedView.setPressed(true);
            invalidate();
            return true;
        }
        // A state change during the gesture, such as a model update, cancels the press before any
        // click.
        if (pressedView != null && !stateKey().equals(downState)) {
            clearPress();
            return true;
        }
        // Moving farther than the platform touch slop from the down point turns the press into a
        // cancelled gesture.
        if (action == MotionEvent.ACTION_MOVE
                && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The click fires only when the finger lifts inside the pressed child. The press is
            // cleared first, so the click handler runs with no press pending.
            boolean performClick = pressedView != null && hitTest(pressedView, x, y);
            View target = pressedView;
            clearPress();
            if (performClick) target.performClick();
            return true;
        }
        // Other events are consumed only while a press is being tracked.
        return pressedView != null;
    }

    @Override
    public void onDetachedFromWindow() {
        clearPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            clearPress();
            model.cancelPending();
        }
        refreshViews();
    }

    /**
     * Child bounds are in this group's coordinates, matching the event coordinates. Views are
     * clickable only through setClickable or a click listener, so the hint text is never hit.
     */
    public boolean hitTest(View child, float x, float y) {
        return child.getVisibility() == VISIBLE && child.isEnabled() && child.isClickable() &&
                x >= child.getLeft() && x < child.getRight() &&
                y >= child.getTop() && y < child.getBottom();
    }
    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        downState = null;
        invalidate();
    }
    /**
     * The mode is appended because turnLocked can change the mode without changing the JSON, and
     * that should also cancel a press.
     */
    public String stateKey() { return model.getState().toString() + ":" + currentState(); }
    public void placeView(View child, int left, int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
    public void measureExactly(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    public void invalidateStage() { stageView.invalidate(); }
    public TextView label(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xff2f5840);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setFocusable(true);
        addView(view);
        return view;
    }
    /**
     * Converts dp to pixels and rounds. Example: density 2.5 gives dp(18) = 45.
     */
    public int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
    public void drawDrawable(Drawable drawable, Canvas canvas, RectF rect) {
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));
        drawable.draw(canvas);
    }
    /**
     * One hand points straight up; the other turns clockwise by progress × 360°, so 0.25 points
     * right. Fill style is restored because the paint is shared with all other drawing.
     */
    public void drawClock(Canvas canvas, float cx, float cy, float radius, float progress) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(0xff9b792f);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawLine(cx, cy, cx, cy - radius * 0.6f, paint);
        double angle = progress * Math.PI * 2.0;
        canvas.drawLine(cx, cy, cx + (float) Math.sin(angle) * radius * 0.65f,
                cy - (float) Math.cos(angle) * radius * 0.65f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws from the current mode: start shows the seed icon and the day-0 plant; compare and done
     * show day 0 and day 2 side by side with captions; other modes show the current day's plant
     * plus an overlay while the model is busy.
     */
    public final class StageView extends View {
        public StageView() { super(PlantVisualView.this.getContext()); }
        @Override public void onDraw(Canvas canvas) {
            int mode = currentState();
            float w = getWidth();
            float h = getHeight();
            paint.setColor(0xffe5eedc);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0, 0, w, h, dp(18), dp(18), paint);
            if (mode == STATE_START) {
                drawDrawable(seedIcon, canvas, new RectF(w * 0.05f, dp(4), w * 0.48f, h - dp(4)));
                painter.drawPlant(canvas, new RectF(w * 0.50f, dp(6), w * 0.91f, h - dp(6)),
                        PlantCareView.leafAt(config, 0), false);
                return;
            }
            if (mode == STATE_COMPARE || mode == STATE_DONE) {
                painter.drawPlant(canvas, new RectF(w * 0.08f, dp(4), w * 0.43f, h - dp(23)),
                        PlantCareView.leafAt(config, 0), false);
                painter.drawPlant(canvas, new RectF(w * 0.57f, dp(4), w * 0.92f, h - dp(23)),
                        PlantCareView.leafAt(config, 2), false);
                paint.setColor(0xff36533a);
                paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("第一次", w * 0.25f, h - dp(6), paint);
                canvas.drawText("第三次", w * 0.75f, h - dp(6), paint);
                paint.setTextAlign(Paint.Align.LEFT);
                return;
            }
            int day = model.getState().optInt(1);
            // The plant is drawn in sketch form only when the config has care and either
            // plantNeeds[day] is 1 or the stored care at day + 6 is 0.
            boolean sketch = PlantCareView.hasCare(config)
                    && (config.optJSONArray("plantNeeds").optInt(day) == 1
                    || model.getState().optInt(day + 6) == 0);
            painter.drawPlant(canvas, new RectF(w * 0.20f, dp(5), w * 0.73f, h - dp(5)),
                    PlantCareView.leafAt(config, day), sketch);
            if (model.isBusy()) {
                if (model.getPendingKind() == 1) {
                    drawDrawable(waterIcon, canvas, new RectF(w * 0.63f, dp(5), w * 0.88f, h * 0.7f));
                    paint.setColor(0xff60b6d5);
                    for (int i = 0; i < 3; i++) {
                        // Each drop cycles down from 0.4h to 0.8h, offset by 0.2 per drop.
                        // Example: progress 0.9 and i = 1 gives 1.1 % 1 = 0.1, so y = 0.44h.
                        float y = h * (0.4f + ((model.getProgress() + i * 0.2f) % 1f) * 0.4f);
                        canvas.drawCircle(w * (0.64f - i * 0.035f), y, dp(2.5f), paint);
                    }
                } else {
                    drawClock(canvas, w * 0.82f, h * 0.30f, dp(19), model.getProgress());
                }
            }
        }
    }

    /**
     * kind 0 draws a picture option, kind 1 a care option and kind 2 a comparison option. The
     * selected color takes precedence over the pressed color.
     */
    public final class ChoiceCell extends View {
        public final int kind;
        public final int index;
        public ChoiceCell(int kind, int index) {
            super(PlantVisualView.this.getContext());
            this.kind = kind;
            this.index = index;
            setFocusable(true);
            setClickable(true);
        }
        @Override public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? 0xffd5ebc5 : isPressed() ? 0xffe0edca : 0xfff2eedb);
            canvas.drawRoundRect(dp(2), dp(2), w - dp(2), h - dp(2), dp(14), dp(14), paint);
            if (kind == 0) {
                painter.drawPlant(canvas, new RectF(dp(8), dp(5), w - dp(8), h - dp(5)),
                        config.optJSONArray("plantPictures").optInt(index), false);
            } else if (kind == 1) {
                if (index == 0) {
                    drawDrawable(waterIcon, canvas, new RectF(w * 0.30f, dp(5), w * 0.70f, h - dp(29)));
                } else {
                    drawClock(canvas, w * 0.5f, h * 0.31f, dp(16), 0.15f);
                }
                paint.setColor(0xff36533a);
                paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(index == 0 ? "浇一点水" : "先不浇水", w * 0.5f, h - dp(8), paint);
                // Alignment is reset to LEFT because the same paint object is used for all drawing
                // in the panel.
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                // The left plant uses the fixed value 2. The right plant maps index 0, 1, 2 to 1,
                // 2, 3, and the label array also assumes index 0 to 2.
                painter.drawPlant(canvas, new RectF(dp(5), dp(5), w * 0.42f, h - dp(30)),
                        2, false);
                painter.drawPlant(canvas, new RectF(w * 0.58f, dp(5), w - dp(5), h - dp(30)),
                        index == 0 ? 1 : index == 1 ? 2 : 3, false);
                String[] labels = {"变少", "一样多", "变多"};
                paint.setColor(0xff36533a);
                paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labels[index], w * 0.5f, h - dp(8), paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }
}
