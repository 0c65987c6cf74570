/*
 * Shows a step-by-step drying exercise as a custom ViewGroup whose step field (0 to 5) decides
 * which labels, choices and buttons are visible, enabled and filled from the game config. Every
 * change, whether from a button, a window event or a state change, goes through refresh(), which
 * re-reads game.currentState(), moves step when state index 1 or 6 has changed, passes it through
 * controller.valueAt, and rebuilds every child. Touch is handled only in dispatchTouchEvent, which
 * tracks one pointer and a snapshot key of state, step and running flag, and clicks a child only
 * if nothing changed between down and up. Losing window focus or being detached cancels the press
 * and resets the game.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

public final class DryingPanel extends ViewGroup {
    public final DrawModule game;
    public final CupChartView cupChart;
    public final TextView heading;
    public final TextView modelCaption;
    public final TextView[] choiceViews = new TextView[4];
    public final TextView summary;
    public final TextView backButton;
    public final TextView nextButton;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Last seen value of state index 1; refresh compares against it to notice a new mode and move
     * step.
     */
    public int mode;
    /**
     * Current stage; branches treat 0 as prediction, 1 and 2 as relation choices, 3 as comparison,
     * 4 as explanation and 5 as the summary.
     */
    public int step;
    /**
     * Last seen value of state index 6; when it becomes 1, refresh forces step 5.
     */
    public int variant;
    /**
     * A negative value means no press is being tracked, so dispatchTouchEvent swallows every
     * non-DOWN event.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public View pressedChild;
    /**
     * Snapshot of pressKey() at ACTION_DOWN; a press is cancelled as soon as the current key
     * differs.
     */
    public String pressedKey;
    public float touchDownX;
    public float touchDownY;
    public boolean windowFocused = true;
    public boolean detached;

    public DryingPanel(Context context, DrawModule drying) {
        super(context);
        game = drying;
        setTag("drying352-panel");
        setWillNotDraw(false);
        JSONArray state = drying.currentState();
        mode = state.optInt(1);
        variant = state.optInt(6);
        // The starting step comes from the first unanswered slot. For example, variant 0, mode 2,
        // state[3] = 1 and state[4] = -1 gives piece 3. The result then goes through valueAt.
        int piece = variant == 1 ? 5 : mode == 0 ? 0 : mode == 1 ? 1
                : state.optInt(3) < 0 ? 2 : state.optInt(4) < 0 ? 3 : 4;
        step = drying.controller.valueAt(piece);
        heading = makeLabel("", "dry352-heading", null, 14);
        heading.setVisibility(GONE);
        modelCaption = makeLabel(drying.config.optString("modelCaption352"), "dry352-model", null, 10);
        modelCaption.setBackgroundColor(0xfffff9e5);
        modelCaption.setPadding(0, 0, 0, 0);
        cupChart = new CupChartView();
        cupChart.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(cupChart);
        // The loop index is copied into a final local so each lambda keeps its own choice number.
        for (int index = 0; index < 4; index++) {
            final int choice = index;
            choiceViews[index] = makeLabel("", "dry352-choice:" + choice,
                    () -> chooseOption(choice), 12);
        }
        summary = makeLabel("", "dry352-summary", null, 12);
        summary.setMaxLines(4);
        summary.setBackgroundColor(Color.TRANSPARENT);
        summary.setPadding(0, 0, 0, 0);
        backButton = makeLabel("", "dry352-back", this::goBack, 14);
        nextButton = makeLabel("", "dry352-next", this::goNext, 14);
        // Runs last because refresh touches every child view created above.
        refresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts by clearing any press left from an earlier one.
            cancelPress();
            if (!canInteract()) {
                return true;
            }
            touchDownX = event.getX();
            touchDownY = event.getY();
            // The loop keeps the last matching child, so later-added children win. Only children
            // with a click action pass hitTest's isClickable check.
            for (int index = 0; index < getChildCount(); index++) {
                if (hitTest(getChildAt(index), touchDownX, touchDownY)) {
                    pressedChild = getChildAt(index);
                }
            }
            if (pressedChild != null) {
                activePointerId = event.getPointerId(0);
                pressedKey = pressKey();
                pressedChild.setPressed(true);
                invalidate();
            }
            return true;
        }
        if (activePointerId < 0) {
            return true;
        }
        // The press is dropped if interactivity was lost, if the state, step or running flag
        // changed since down, if another pointer is involved, or if the gesture is cancelled.
        if (!canInteract() || !pressKey().equals(pressedKey)
                || event.getPointerId(0) != activePointerId
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            cancelPress();
            return true;
        }
        // Movement past the system touch slop ends the press. For example, with a 24 px slop, a
        // move of (20, 20) gives about 28.3 px and cancels.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - touchDownX,
                event.getY() - touchDownY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            cancelPress();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View selected = pressedChild;
            // The up point is hit-tested again, so lifting outside the child that was pressed does
            // nothing.
            boolean inside = hitTest(selected, event.getX(), event.getY());
            // Press state is cleared before the click, because the click's refresh would otherwise
            // see a stale pressed child.
            cancelPress();
            if (inside) {
                selected.performClick();
            }
        }
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Clearing detached changes canInteract(), so buttons are re-enabled here.
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before cancelPress so canInteract() is already false for anything that runs during
        // teardown.
        detached = true;
        cancelPress();
        game.reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws the rounded background behind each visible button before the children draw their
        // text. The selected colour wins over the pressed colour.
        paint.setStyle(Paint.Style.FILL);
        View[] buttons = {choiceViews[0], choiceViews[1], choiceViews[2],
                choiceViews[3], backButton, nextButton, summary};
        for (View button : buttons) {
            if (button.getVisibility() != VISIBLE) {
                continue;
            }
            paint.setColor(button.isSelected()
                    ? 0xffc8dfb8
                    : button.isPressed() ? 0xffffd88c : 0xf7fff9e5);
            canvas.drawRoundRect(button.getLeft(), button.getTop(), button.getRight(),
                    button.getBottom(), dp(16), dp(16), paint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentWidth = getWidth();
        placeView(heading, 0, 0);
        placeView(cupChart, 0, 0);
        placeView(modelCaption, 0, dp(134));
        for (int index = 0; index < 4; index++) {
            // Choices form a 2x2 grid, with index % 2 as the column and index / 2 as the row.
            // Index 3 goes to x = dp(6) + width/2 and y = dp(212).
            placeView(choiceViews[index], dp(6) + (index % 2) * (contentWidth / 2),
                    dp(158) + (index / 2) * dp(54));
        }
        // The summary overlaps the choice grid; refresh shows it only at step 5, when all choices
        // are invisible.
        placeView(summary, dp(6), dp(164));
        placeView(backButton, dp(6), dp(268));
        placeView(nextButton, contentWidth / 2 + dp(3), dp(268));
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // A height of 0 is raised to 1 px by measureView.
        measureView(heading, width, 0);
        measureView(cupChart, width, dp(134));
        measureView(modelCaption, width, dp(22));
        for (TextView choice : choiceViews) {
            // Two columns share the width minus 6dp outer margins and a 6dp gap. At 360 px and
            // density 1, each column is 171 px wide.
            measureView(choice, (width - dp(18)) / 2, dp(52));
        }
        measureView(summary, width - dp(12), dp(104));
        measureView(backButton, (width - dp(18)) / 2, dp(48));
        measureView(nextButton, (width - dp(18)) / 2, dp(48));
        // The height is fixed at 316dp whatever the height spec asks for.
        setMeasuredDimension(width, dp(316));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (!hasFocus) {
            cancelPress();
            // Losing focus abandons the press and resets the game, matching what detach does.
            game.reset();
        }
        refresh();
    }

    public void refresh() {
        JSONArray state = game.currentState();
        if (mode != state.optInt(1)) {
            mode = state.optInt(1);
            // A new mode restarts at its own first step: mode 0 goes to 0, mode 1 goes to 1, and
            // any other mode goes to 2.
            step = mode == 0 ? 0 : mode == 1 ? 1 : 2;
        }
        if (variant != state.optInt(6)) {
            variant = state.optInt(6);
            if (variant == 1) {
                step = 5;
            } else if (step == 5) {
                step = 4;
            }
        }
        step = game.controller.valueAt(step);
        // A press begun under older state or step is dropped here, just as dispatchTouchEvent
        // would drop it.
        if (!canInteract() || pressedKey != null && !pressedKey.equals(pressKey())) {
            cancelPress();
        }
        heading.setText(stageTitle());
        ViewParent ancestor = getParent();
        // Only the nearest StudioWorkshopView ancestor's rule text is updated.
        while (ancestor instanceof View) {
            if (ancestor instanceof StudioWorkshopView) {
                // The search covers that ancestor's whole subtree, not just this panel.
                TextView rule = ((View) ancestor).findViewById(R.id.workshop_rule);
                if (rule != null) {
                    rule.setText(stageTitle());
                }
                break;
            }
            ancestor = ancestor.getParent();
        }
        // Number of visible choices: 4 at step 0, 3 for steps 1 to 4, and none at step 5.
        int visible = step == 0 ? 4 : step < 5 ? 3 : 0;
        for (int index = 0; index < 4; index++) {
            TextView choice = choiceViews[index];
            choice.setVisibility(index < visible ? VISIBLE : INVISIBLE);
            // The option list is chosen by step. Steps up to 2 use the relations list, step 3 the
            // comparisons, and later steps the explanations.
            JSONArray options = game.config.optJSONArray(step <= 2 ? "dryRelations352"
                    : step == 3 ? "dryComparisons352" : "dryExplanations352");
            choice.setText(index < visible ? options.optString(index) : "");
            choice.setSelected(index == selectedIndex());
            // Step 0 choices accept input only while state index 1 is 0, so the prediction is
            // locked after that.
            choice.setEnabled(canInteract() && (step != 0 || state.optInt(1) == 0));
            if (step == 4 && index < visible) {
                choice.setContentDescription(game.config.optJSONArray("explanations")
                        .optString(index));
            } else {
                choice.setContentDescription(null);
            }
        }
        backButton.setText(label(step == 5 ? "edit" : "previous"));
        backButton.setVisibility(step > 0 ? VISIBLE : INVISIBLE);
        backButton.setEnabled(canInteract());
        nextButton.setVisibility(step < 5 ? VISIBLE : INVISIBLE);
        nextButton.setText(label(step == 0 && state.optInt(1) == 0 ? "observe"
                : step == 1 && state.optInt(1) == 1 ? "observeAgain"
                : step == 4 ? "review" : "next"));
        nextButton.setEnabled(canInteract() && selectedIndex() >= 0);
        // Step 0 outside mode 0 lets the user move on without a selection, which overrides the
        // rule just above.
        if (step == 0 && state.optInt(1) != 0) {
            nextButton.setEnabled(canInteract());
        }
        summary.setVisibility(step == 5 ? VISIBLE : INVISIBLE);
        // Step 5 text combines four parts: the prediction picked at state[0], two computeRate
        // pairs for the first and second lines, and the explanation at state[5].
        summary.setText(step == 5
                ? label("prediction")
                + game.config.optJSONArray("dryRelations352").optString(state.optInt(0))
                + "\n" + label("first") + "  " + DrawModule.computeRate(
                        game.config, 0, 0) + " / " + DrawModule.computeRate(
                                game.config, 0, 1)
                + "\n" + label("second") + "  " + DrawModule.computeRate(
                        game.config, 1, 0) + " / " + DrawModule.computeRate(
                                game.config, 1, 1)
                + "\n" + game.config.optJSONArray("dryExplanations352")
                        .optString(state.optInt(5))
                : "");
        summary.setContentDescription(game.config.optString("explanation"));
        cupChart.invalidate();
        invalidate();
    }

    /**
     * Maps step to the state slot holding its answer: 0 to 0, 1 to 2, 2 to 3, 3 to 4, and 4 or 5
     * to 5. A negative value counts as no answer for the next button.
     */
    public final int selectedIndex() {
        JSONArray state = game.currentState();
        int index = step == 0 ? 0 : step <= 2 ? step + 1
                : step == 3 ? 4 : 5;
        return state.optInt(index);
    }

    public String stageTitle() {
        // While the game runs, the title shows the running label in place of the stage name.
        return game.isRunning() ? label("running")
                : game.config.optJSONArray("dryStages352")
                        .optString(step);
    }

    public final String label(String key) {
        return game.config.optJSONObject("dryLabels352").optString(key);
    }

    public final void goBack() {
        if (!canInteract()) {
            return;
        }
        if (step == 5) {
            // Leaving the summary works on a copy with feedback cleared, and moves to step 4 only
            // if tryCommitAt accepts it.
            JSONArray state = game.copyState();
            game.clearFeedback(state);
            if (!game.controller.tryCommitAt(state, 4, 0)) {
                return;
            }
            step = 4;
        } else if (step > 0) {
            // A step moves back only if the controller allows the earlier step; step 0 just
            // refreshes.
            if (!game.controller.isAllowed(step - 1, 0)) {
                return;
            }
            step--;
        }
        refresh();
    }

    public final void goNext() {
        if (!canInteract() || !nextButton.isEnabled()) {
            return;
        }
        JSONArray state = game.currentState();
        if (step == 0) {
            // In mode 0 this starts a run and leaves step unchanged; refresh moves step later once
            // state index 1 changes.
            if (state.optInt(1) == 0) {
                game.startRun(0);
            } else if (game.controller.isAllowed(1, 0)) {
                step = 1;
            }
        } else if (step == 1) {
            if (state.optInt(1) == 1) {
                game.startRun(1);
            } else if (game.controller.isAllowed(2, 0)) {
                step = 2;
            }
        } else if (step < 4) {
            if (game.controller.isAllowed(step + 1, 0)) {
                step++;
            }
        } else if (step == 4) {
            // Step 4 submits rather than advancing; step 5 has no next action and its button is
            // hidden.
            game.submitPreview();
        }
        refresh();
    }

    public final void chooseOption(int index) {
        // The guards repeat the UI state so a click that arrives after a refresh hid or disabled
        // the choice does nothing.
        if (!canInteract() || choiceViews[index].getVisibility() != VISIBLE
                || !choiceViews[index].isEnabled()) {
            return;
        }
        if (step == 0) {
            game.predict(index);
        } else if (step == 1 || step == 2) {
            // Steps 1 and 2 record into choice slots 0 and 1.
            game.recordChoice(step - 1, index);
        } else if (step == 3) {
            game.chooseCompare(index);
        } else if (step == 4) {
            game.chooseExplanation(index);
        }
        refresh();
    }

    public final boolean canInteract() {
        return windowFocused && !detached && game.isInteractive();
    }

    public final String pressKey() {
        // Produces text of the form "<state JSON>:2:false", so any change in a state value, the
        // step or the running flag gives a different key.
        return game.currentState() + ":" + step + ":" + game.isRunning();
    }

    public void cancelPress() {
        // Clears everything even when nothing is pressed, so repeat calls are harmless.
        if (pressedChild != null) {
            pressedChild.setPressed(false);
        }
        pressedChild = null;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        pressedKey = null;
        invalidate();
    }

    public final boolean hitTest(View child, float x, float y) {
        // Bounds are half-open, so a point exactly on the right or bottom edge misses.
        return child != null
                && child.getVisibility() == VISIBLE && child.isEnabled()
                && child.isClickable() && x >= child.getLeft() && x < child.getRight()
                && y >= child.getTop() && y < child.getBottom();
    }

    public int dp(float value) {
        // Rounds to the nearest pixel; at density 2.625, dp(16) is 42.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView makeLabel(String text, String tag, Runnable action, float sp) {
        TextView view = new TextView(getContext());
        view.setTag(tag);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        // setOnClickListener makes the label clickable, which hitTest requires. Labels without an
        // action can never be pressed.
        if (action != null) {
            view.setFocusable(true);
            view.setOnClickListener(ignored -> action.run());
        }
        // Each label is added as a child at once, so the call order in the constructor fixes child
        // order for hit-testing.
        addView(view);
        return view;
    }

    public final void measureView(View view, int width, int height) {
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    public final void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }

    /**
     * Draws two gauges side by side, reading the outer panel's step and game on every draw. Each
     * gauge shows a fill level out of 12, tick marks, the rounded value, an optional prop drawable
     * and a caption from the config.
     */
    public final class CupChartView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * One drawable per prop id 0 to 5; cupProps352 picks which one each chart shows.
         */
        public final Drawable[] propDrawables = new Drawable[6];

        public CupChartView() {
            super(DryingPanel.this.getContext());
            for (int index = 0; index < 6; index++) {
                propDrawables[index] = new ResourceDrawable(getContext(), "v352:props:" + index);
            }
        }

        public float barLevel(int chart) {
            // Steps 1 and 3 animate chart set 0, and every other step uses set 1. The last
            // argument is true only at step 0 while no run is going.
            int activeChart = step != 1 && step != 3 ? 1 : 0;
            return game.animatedRate(activeChart, chart,
                    step == 0 && !game.isRunning());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), top = dp(46), bottom = dp(105);
            float barHalf = Math.min(dp(35), width * 0.115f);
            game.currentState();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xeefff9e9);
            canvas.drawRoundRect(dp(4), 0, width - dp(4), getHeight(),
                    dp(18), dp(18), paint);
            for (int chart = 0; chart < 2; chart++) {
                float center = width * (chart == 0 ? 0.27f : 0.71f);
                float left = center - barHalf, right = center + barHalf;
                float weight = barLevel(chart);
                paint.setColor(0xffdaf0ee);
                canvas.drawRoundRect(left, top, right, bottom, dp(4), dp(4), paint);
                paint.setColor(0xff6dbce5);
                canvas.drawRect(left + dp(2),
                        bottom - (bottom - top) * weight / 12f,
                        right - dp(2), bottom - dp(2), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xff528b8c);
                canvas.drawLine(left, top, left, bottom, paint);
                canvas.drawLine(left, bottom, right, bottom, paint);
                canvas.drawLine(right, bottom, right, top, paint);
                paint.setStrokeWidth(dp(1));
                // Draws 13 ticks for levels 0 to 12; every third tick is twice as long.
                for (int tick = 0; tick <= 12; tick++) {
                    float y = bottom - tick * (bottom - top) / 12f;
                    canvas.drawLine(left, y, left + dp(tick % 3 == 0 ? 8 : 4), y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff295e62);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(dp(12) * getResources().getConfiguration().fontScale);
                canvas.drawText(Integer.toString(Math.round(weight)), center, bottom - dp(10), paint);
                // A missing entry gives -1 and no prop. Ids below 3 are drawn above the bar, and
                // the others beside its right edge.
                int id = game.config.optJSONArray("cupProps352").optInt(chart, -1);
                if (id >= 0) {
                    Drawable prop = propDrawables[id];
                    if (id < 3) {
                        prop.setBounds(Math.round(left - dp(3)), dp(1),
                                Math.round(right + dp(3)), dp(48));
                    } else {
                        prop.setBounds(Math.round(right + dp(4)), dp(24),
                                Math.round(right + dp(33)), dp(105));
                    }
                    prop.draw(canvas);
                }
                // Caption text follows the user's font scale, like the value text above it.
                paint.setTextSize(dp(11) * getResources().getConfiguration().fontScale);
                paint.setColor(0xff584329);
                canvas.drawText(game.config.optJSONArray("cupLabels352").optString(chart),
                        center, dp(126), paint);
            }
        }
    }
}
