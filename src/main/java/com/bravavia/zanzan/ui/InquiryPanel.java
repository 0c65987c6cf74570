/*
 * Runs a step-by-step leaf comparison inquiry inside one custom ViewGroup: the user picks what to
 * compare, makes a guess, records each of two leaf samples, compares the results, and then builds
 * and saves a card. All progress is held in the JSONArray from the controller. getPhase works out
 * the current step from that array plus two local overrides, pendingSample and retryRequested.
 * refresh then pushes that step into every child's text, visibility, enabled state and selected
 * state. The panel handles touches itself and delivers a click through performClick only if the
 * state has not changed since the finger went down. Each input handler calls the controller first
 * and then refresh.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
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

// 叶片调查面板：标签、提示、场景、选项与操作按钮随当前阶段切换。
public final class InquiryPanel extends ViewGroup implements IndexCheck {
    /**
     * Phase numbers returned by getPhase. ChoiceButton, SceneView and onMeasure also compare
     * phases against the literal values 0, 1, 2 and 4, so these values cannot be renumbered on
     * their own.
     */
    public static final int STEP_SIX = 6;
    public static final int STEP_SEVEN = 7;
    public static final int STEP_EIGHT = 8;
    public static final int STEP_INITIAL = 0;
    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOUR = 4;
    public static final int STEP_FIVE = 5;

    /**
     * Indexed by the style number from leafStyle (0 to 3), so the array must keep exactly four
     * entries.
     */
    public final Drawable leafDrawables[] = new Drawable[4];
    public final ChoiceModule controller;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextView sampleTabs[] = new TextView[2];
    /**
     * Two-option phases keep the third button invisible and disabled instead of removing it.
     */
    public final ChoiceButton choiceViews[] = new ChoiceButton[3];
    public final TextView backButton;
    public final TextView promptView;
    public final SceneView sceneView;
    public final TextView summaryView;
    public final TextView actionButton;
    /**
     * Integer.MAX_VALUE means no height limit; only accepts changes it, and onMeasure then shrinks
     * the scene to fit.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * Holds -1 when unused, otherwise the sample reopened from a tab. getPhase skips the matched
     * check for that sample, so its recording step shows again until recordGuess succeeds.
     */
    public int pendingSample;
    public int panelHeight;
    public int headerHeight;
    public int sceneBottom;
    /**
     * Set by the back button; while nothing has been observed it forces phase 0 so the question
     * can be picked again.
     */
    public boolean retryRequested;
    /**
     * Together with pressKey, tracks the single child being pressed and the state snapshot taken
     * at touch-down.
     */
    public View pressedView;
    public String pressKey;
    public float downX;
    public float downY;

    public InquiryPanel(Context context, ChoiceModule controller) {
        super(context);
        pendingSample = -1;
        this.controller = controller;
        setTag("inquiry300-panel");
        // ViewGroups skip onDraw by default; without this the tab and action backgrounds would not
        // be painted.
        setWillNotDraw(false);
        ResourceDrawable.preload(context, controller.inquiry);
        for (int i = 0; i < 4; i++) {
            // Drawable i shows the leaf style whose bits are given by leafStyle, e.g. index 3 is
            // narrow and toothed.
            leafDrawables[i] = new ResourceDrawable(context, "v300:leaf:" + i);
        }
        for (int i = 0; i < 2; i++) {
            sampleTabs[i] = createLabel(i == 0 ? "①" : "②", 16);
            sampleTabs[i].setTag("iq-tab:" + i);
            // Requires inquirySamples to hold at least two objects; a missing array throws here.
            sampleTabs[i].setContentDescription(controller.inquiry.optJSONArray("inquirySamples").optJSONObject(i).optString("caption"));
            final int index = i;
            sampleTabs[i].setOnClickListener(view -> {
                // Rechecks the observed bit because performClick can reach this listener without
                // passing through the enabled check in hitTest.
                if (isInteractive() && (getState().optInt(2) & (1 << index)) != 0) {
                    // Once the card has been generated (state index 7 set), reopening a sample
                    // first clears the pending card on a copy and commits it. If the commit is
                    // rejected, the tab does nothing.
                    if (getState().optInt(7) == 1) {
                        JSONArray updated = controller.copyState();
                        controller.clearPending(updated);
                        if (!controller.controller.tryCommit(updated)) {
                            return;
                        }
                    }
                    pendingSample = index;
                    refresh();
                }
            });
        }
        backButton = createLabel("重选问题", 12);
        backButton.setTag("iq-back");
        backButton.setOnClickListener(view -> {
            // Only allowed before any sample bit is set; once observing has begun, retryRequested
            // has no effect in getPhase.
            if (isInteractive() && getState().optInt(2) == 0) {
                retryRequested = true;
                refresh();
            }
        });
        promptView = createLabel("", 15);
        sceneView = new SceneView();
        addView(sceneView);
        sceneView.setTag("iq-scene");
        summaryView = createLabel("", 12);
        summaryView.setTag("iq-summary");
        for (int i = 0; i < 3; i++) {
            choiceViews[i] = new ChoiceButton(i);
            choiceViews[i].setTag("iq-choice:" + i);
            final int choiceIndex = i;
            choiceViews[i].setOnClickListener(view -> onChoiceSelected(choiceIndex));
            addView(choiceViews[i]);
        }
        actionButton = createLabel("", 15);
        actionButton.setTag("iq-action");
        actionButton.setOnClickListener(view -> performAction());
        // Must come last, because refresh touches every child and they all have to exist by now.
        refresh();
    }
    public JSONArray getState() {
        return controller.getState();
    }

    /**
     * super.dispatchTouchEvent is never called, so children never see the raw events. The panel
     * picks the target itself and fires performClick on a matching ACTION_UP.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Cancels, second fingers, multi-pointer events and non-interactive states end any press,
        // and the event is still consumed.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1
                || !isInteractive()) {
            clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPressed();
            // Searches from the last child to the first, so later-added children win where bounds
            // overlap.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (hitTest(getChildAt(i), x, y)) {
                    pressedView = getChildAt(i);
                    break;
                }
            }
            if (pressedView == null) {
                // Returning false when no clickable child was hit lets the parent handle the
                // gesture.
                return false;
            }
            downX = x;
            downY = y;
            pressKey = stateKey();
            pressedView.setPressed(true);
            return true;
        }
        // If the state or phase changed mid-gesture (for example the layout switched steps), the
        // press is dropped so the finger cannot click a control it never touched.
        if (pressedView != null && !stateKey().equals(pressKey)) {
            clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE
                && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The finger must still be inside the same child's bounds when it lifts; the view is
            // saved before clearPressed nulls the field.
            boolean clicked = pressedView != null && hitTest(pressedView, x, y);
            View view = pressedView;
            clearPressed();
            if (clicked) {
                view.performClick();
            }
            return true;
        }
        // Keeps consuming ACTION_MOVE events within the slop while a press is active.
        return pressedView != null;
    }

    /**
     * A non-positive limit counts as unbounded. Returns false and does nothing if the limit did
     * not change; otherwise it forces layout on this view and its ancestors.
     */
    @Override
    public boolean accepts(int maxHeight) {
        if (maxHeight <= 0) {
            maxHeight = Integer.MAX_VALUE;
        }
        if (maxHeight == this.maxHeight) {
            return false;
        }
        this.maxHeight = maxHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }
    public void performAction() {
        if (!isInteractive()) {
            return;
        }
        int phase = getPhase();
        // In phase 1 the first sample opens only after a guess exists (state index 1 ≥ 0),
        // matching the enabled rule for the action button in refresh.
        if (phase == STEP_ONE && getState().optInt(1) >= 0) {
            controller.observe(0);
        } else if (phase == STEP_THREE) {
            controller.observe(1);
        } else if (phase == STEP_SEVEN) {
            controller.submitPreview();
        } else if (phase == STEP_EIGHT) {
            controller.confirm();
        }
        refresh();
    }

    public boolean isInteractive() {
        return controller.controller.isInteractive();
    }
    /**
     * Phases 0 and 6 ask for indices 0 and 1 only; any other index falls through to the second
     * label. The three-element arrays throw if the index is above 2.
     */
    public String choiceLabel(int phase, int index) {
        if (phase == 0) {
            return index == 0 ? "比外形" : "比边缘";
        }
        if (phase == STEP_FIVE) {
            return new String[]{"猜得一样", "猜得不同", "先没猜"}[index];
        }
        if (phase == STEP_SIX) {
            return index == 0 ? "同一组" : "换一组";
        }
        return new String[]{"一样", "不同", "还不知道"}[index];
    }
    /**
     * Also invalidates, because the tab and action backgrounds and the ChoiceButton colour depend
     * on the pressed state.
     */
    public void clearPressed() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        pressKey = null;
        invalidate();
    }
    public void onChoiceSelected(int choice) {
        if (!isInteractive()) {
            return;
        }
        int phase = getPhase();
        if (phase == 0 && choice < 2) {
            // && binds tighter than ||. Retry mode also ends when chooseQuestion reports false but
            // the same question is already set with no guess and nothing observed.
            if (controller.chooseQuestion(choice) || getState().optInt(0) == choice
                    && getState().optInt(1) == -1 && getState().optInt(2) == 0) {
                retryRequested = false;
            }
        } else if (phase == STEP_ONE) {
            controller.predict(choice);
        } else if ((phase == STEP_TWO || phase == STEP_FOUR) && choice < 2) {
            // Phase 2 records sample 0 and phase 4 records sample 1; the third button never
            // records.
            int sampleIndex = phase == STEP_TWO ? 0 : 1;
            if (controller.recordGuess(sampleIndex, choice)) {
                pendingSample = -1;
                // isLeafMatched reads the state after recordGuess, so the feedback matches the new
                // record. The flag is true when the record does not match.
                controller.controller.speakFlush(isLeafMatched(sampleIndex) ? "这次记好啦" : "再看看两片叶子", !isLeafMatched(sampleIndex));
            }
        } else if (phase == STEP_FIVE) {
            if (controller.chooseCompare(STEP_FIVE, choice)) {
                // The flag passed to speakFlush is true when the chosen comparison differs from
                // ChoiceModule.predictionResult.
                controller.controller.speakFlush(choice == ChoiceModule.predictionResult(getState()) ? "猜测和记录分开记"
                        : "看看原先猜的是什么", choice != ChoiceModule.predictionResult(getState()));
            }
        } else if (phase == STEP_SIX && choice < 2) {
            if (controller.chooseCompare(STEP_SIX, choice)) {
                controller.controller.speakFlush(choice == ChoiceModule.conditionsDiffer(controller.inquiry) ? "两次都记好了"
                        : "听一听，材料换了吗", choice != ChoiceModule.conditionsDiffer(controller.inquiry));
            }
        }
        refresh();
    }

    /**
     * Converts dp to whole pixels by rounding, e.g. 48dp at density 2.0 gives 96px and 5dp at 1.5
     * gives 8px (7.5 rounded).
     */
    public int toPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Hidden, disabled or non-clickable children are never hit. Bounds are in panel coordinates,
     * with the right and bottom edges excluded.
     */
    public boolean hitTest(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && view.isEnabled() && view.isClickable()
                && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops any press so a view is not left in the pressed state while detached.
        clearPressed();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paints the panel background, then rounded backgrounds behind the tabs and the action
        // button; the TextViews themselves have transparent backgrounds.
        canvas.drawColor(0xFFFFFAE9);
        for (TextView tab : sampleTabs) {
            fillRoundRect(canvas, tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom(),
                    tab.isSelected() ? 0xFFD2E8BF : 0xFFEEE8D4);
        }
        if (actionButton.getVisibility() == VISIBLE) {
            fillRoundRect(canvas, actionButton.getLeft(), actionButton.getTop(), actionButton.getRight(),
                    actionButton.getBottom(), actionButton.isEnabled() ? 0xFFC9E3B2 : 0xFFECE8DB);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus can swallow ACTION_UP or ACTION_CANCEL, so the press is cleared here.
        if (!hasWindowFocus) {
            clearPressed();
        }
        refresh();
    }
    public void drawText(Canvas canvas, String text, float x, float y, float size) {
        paint.setColor(0xFF33553D);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is given in sp, so it scales with the user's font setting through
        // scaledDensity.
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText(text, x, y, paint);
        // The paint is shared, so alignment is set back to LEFT for later users.
        paint.setTextAlign(Paint.Align.LEFT);
    }
    public void fillRoundRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Every rounded rectangle in the panel uses a 16dp corner radius.
        canvas.drawRoundRect(left, top, right, bottom, toPx(16), toPx(16), paint);
    }
    /**
     * Builds a style index from two bits: narrow outline adds 1 and toothed edge adds 2. Any other
     * value counts as 0, so round and smooth gives 0 and narrow with a toothed edge gives 3.
     */
    public int leafStyle(JSONObject leaf) {
        return (leaf.optString("outline").equals("narrow") ? 1 : 0)
                + (leaf.optString("edge").equals("toothed") ? 2 : 0);
    }
    public void drawLeaf(Canvas canvas, int style, RectF rect) {
        Drawable drawable = leafDrawables[style];
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
        drawable.draw(canvas);
    }
    /**
     * Mark 0 draws "=", 1 draws "≠", and any other value, including -1 when nothing is chosen,
     * draws "?".
     */
    public void drawSymbol(Canvas canvas, int mark, float x, float y, float size) {
        drawText(canvas, mark == 0 ? "=" : (mark == 1 ? "≠" : "?"), x, y, size);
    }
    /**
     * Splits the rectangle at its centre and leaves 5dp on each side of the split, so the two
     * leaves are 10dp apart.
     */
    public void drawSamplePair(Canvas canvas, int sampleIndex, RectF rect) {
        JSONArray leaves = controller.inquiry.optJSONArray("inquirySamples").optJSONObject(sampleIndex).optJSONArray("leaves");
        float middle = rect.centerX();
        drawLeaf(canvas, leafStyle(leaves.optJSONObject(0)), new RectF(rect.left, rect.top, middle - toPx(5), rect.bottom));
        drawLeaf(canvas, leafStyle(leaves.optJSONObject(1)), new RectF(middle + toPx(5), rect.top, rect.right, rect.bottom));
    }
    /**
     * Adds the label as a child, so creation order sets child order and hit-test priority. Plain
     * TextViews are not clickable until given a listener, so the prompt and summary never take
     * presses.
     */
    public TextView createLabel(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF33553D);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setBackgroundColor(0);
        view.setFocusable(true);
        addView(view);
        return view;
    }
    public void layoutAt(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }
    public void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    /**
     * Any outline other than "round" reads as slender, and any edge other than "smooth" reads as
     * toothed.
     */
    public String describeSample(int sampleIndex) {
        JSONObject sample = controller.inquiry.optJSONArray("inquirySamples").optJSONObject(sampleIndex);
        JSONArray leaves = sample.optJSONArray("leaves");
        String text = sample.optString("caption");
        for (int i = 0; i < 2; i++) {
            JSONObject leaf = leaves.optJSONObject(i);
            text += "；" + (i == 0 ? "左" : "右") + "边叶片"
                    + (leaf.optString("outline").equals("round") ? "宽圆" : "细长")
                    + "，边缘" + (leaf.optString("edge").equals("smooth") ? "光滑" : "有锯齿");
        }
        return text;
    }
    /**
     * Changes whenever the state array or the derived phase changes, including changes to
     * pendingSample and retryRequested.
     */
    public String stateKey() {
        return getState().toString() + ":" + getPhase();
    }
    // 状态数组：0 问题，1 预测，2 已观察的组（按位），3/4 两次记录，5/6 比较结果，7 调查卡已生成，8 调查已完成。
    public int getPhase() {
        JSONArray state = getState();
        // A generated card overrides everything else and always shows phase 8.
        if (state.optInt(7) == 1) {
            return STEP_EIGHT;
        }
        if (state.optInt(0) < 0 || (retryRequested && state.optInt(2) == 0)) {
            return STEP_INITIAL;
        }
        if (state.optInt(2) == 0) {
            return STEP_ONE;
        }
        // Trace for state [0,1,3,1,1,…] with pendingSample -1 and both records matching
        // leafDiffers: sample 0 is matched and the bitmask is 3, so sample 1 is checked next. If
        // the value at index 5 differs from predictionResult, the result is phase 5.
        if (pendingSample != 0 && isLeafMatched(0)) {
            // A bitmask of 3 means both sample bits are set; until sample 1 has been observed, the
            // step stays at 3.
            if (state.optInt(2) != STEP_THREE) {
                return STEP_THREE;
            }
            if (pendingSample != 1 && isLeafMatched(1)) {
                if (state.optInt(5) != ChoiceModule.predictionResult(state)) {
                    return STEP_FIVE;
                }
                if (state.optInt(6) != ChoiceModule.conditionsDiffer(controller.inquiry)) {
                    return STEP_SIX;
                }
                return STEP_SEVEN;
            }
            return STEP_FOUR;
        }
        return STEP_TWO;
    }
    /**
     * True only if the sample has been observed and its record (index 3 or 4) equals what
     * ChoiceModule.leafDiffers gives for the chosen question.
     */
    public boolean isLeafMatched(int sampleIndex) {
        return (getState().optInt(2) & (1 << sampleIndex)) != 0
                && getState().optInt(sampleIndex + 3) == ChoiceModule.leafDiffers(controller.inquiry, getState().optInt(0), sampleIndex);
    }

    public void refresh() {
        // With no question chosen, both local overrides are cleared so a reset state starts again
        // at phase 0.
        if (getState().optInt(0) < 0) {
            pendingSample = -1;
            retryRequested = false;
        }
        // Drops a press that the new state makes stale, the same check dispatchTouchEvent makes on
        // its next event.
        if (pressedView != null && (!isInteractive() || !stateKey().equals(pressKey))) {
            clearPressed();
        }
        int phase = getPhase();
        // Any question other than 0, including -1, reads as the edge dimension; phase 0 never
        // shows it.
        String dimension = getState().optInt(0) == 0 ? "外形" : "边缘";
        String prompt;
        if (phase == STEP_INITIAL) {
            prompt = "想比较什么？";
        } else if (phase == STEP_ONE) {
            prompt = "猜猜看，" + dimension + "一样吗？";
        } else if (phase == STEP_TWO) {
            prompt = "第一次 · 看" + dimension;
        } else if (phase == STEP_THREE) {
            prompt = "第一次记好了";
        } else if (phase == STEP_FOUR) {
            prompt = "第二次 · 看" + dimension;
        } else if (phase == STEP_FIVE) {
            prompt = "猜的和看到的，比一比";
        } else if (phase == STEP_SIX) {
            prompt = "第二次，材料换了吗？";
        } else if (phase == STEP_SEVEN) {
            prompt = "来看看你的调查卡";
        } else {
            prompt = "我的叶片调查";
        }
        promptView.setText(prompt);
        promptView.setContentDescription(controller.inquiry.optString("speech"));
        for (int i = 0; i < 2; i++) {
            sampleTabs[i].setEnabled(isInteractive() && (getState().optInt(2) & (1 << i)) != 0);
            sampleTabs[i].setSelected(phase == (i == 0 ? STEP_TWO : STEP_FOUR));
            // Disabled tabs are dimmed to 35% opacity as well as made unclickable.
            sampleTabs[i].setAlpha(sampleTabs[i].isEnabled() ? 1.0f : 0.35f);
        }
        backButton.setVisibility(getState().optInt(2) == 0 && phase == STEP_ONE ? VISIBLE : INVISIBLE);
        backButton.setEnabled(isInteractive());
        int choiceCount;
        if (phase == STEP_ONE || phase == STEP_FIVE) {
            choiceCount = 3;
        } else if (phase == STEP_INITIAL || phase == STEP_TWO || phase == STEP_FOUR || phase == STEP_SIX) {
            choiceCount = 2;
        } else {
            choiceCount = 0;
        }
        for (int i = 0; i < 3; i++) {
            ChoiceButton choice = choiceViews[i];
            choice.setVisibility(i < choiceCount ? VISIBLE : INVISIBLE);
            choice.setEnabled(isInteractive() && i < choiceCount);
            // Picks which record field the current phase edits, so the matching button shows as
            // selected. Phases 3, 7 and 8 pass -1, which selects nothing.
            choice.setSelected(i == (phase == STEP_INITIAL ? getState().optInt(0)
                    : phase == STEP_ONE ? getState().optInt(1)
                    : phase == STEP_TWO ? getState().optInt(3)
                    : phase == STEP_FOUR ? getState().optInt(4)
                    : phase == STEP_FIVE ? getState().optInt(5)
                    : phase == STEP_SIX ? getState().optInt(6) : -1));
            choice.setContentDescription(choiceLabel(phase, i));
            choice.invalidate();
        }
        boolean hasAction = phase == STEP_ONE || phase == STEP_THREE || phase == STEP_SEVEN || phase == STEP_EIGHT;
        actionButton.setVisibility(hasAction ? VISIBLE : INVISIBLE);
        // Disabled once the inquiry is finished (state index 8 set), even though the button stays
        // visible.
        actionButton.setEnabled(isInteractive() && hasAction && (phase != STEP_ONE || getState().optInt(1) >= 0)
                && getState().optInt(8) == 0);
        actionButton.setText(phase == STEP_ONE ? "打开第一组"
                : phase == STEP_THREE ? "再观察一次"
                : phase == STEP_SEVEN ? "生成调查卡"
                : getState().optInt(8) == 1 ? "调查完成" : "保存调查卡");
        summaryView.setVisibility(phase != STEP_SEVEN && phase != STEP_EIGHT ? INVISIBLE : VISIBLE);
        // Built in every phase even while hidden. ChoiceModule.predictionResult must return 0, 1
        // or 2 here, or the array index throws.
        summaryView.setText((getState().optInt(6) == 0 ? "同一组，再观察" : "换一组，再观察") + "\n"
                + new String[]{"猜测和结果一样", "猜测和结果不同", "先留了“还不知道”"}[ChoiceModule.predictionResult(getState())]);
        sceneView.setContentDescription(phase == STEP_TWO || phase == STEP_THREE ? describeSample(0)
                : phase == STEP_FOUR ? describeSample(1)
                : phase == STEP_SIX || phase == STEP_SEVEN || phase == STEP_EIGHT
                ? describeSample(0) + "；" + describeSample(1) + "；" + summaryView.getText()
                : promptView.getText());
        sceneView.invalidate();
        invalidate();
        // Layout must rerun because the number of choice columns (2 or 3) depends on the phase.
        requestLayout();
    }

    /**
     * Uses only the size from the width spec and ignores its mode; the height is computed from
     * content and maxHeight.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean largeFont = getResources().getConfiguration().fontScale > 1.2f;
        for (TextView tab : sampleTabs) {
            measureExactly(tab, toPx(48), toPx(48));
        }
        measureExactly(backButton, toPx(110), toPx(48));
        promptView.measure(MeasureSpec.makeMeasureSpec(width - toPx(12), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = toPx(48) + promptView.getMeasuredHeight();
        int sceneHeight = toPx(largeFont ? 108 : 170);
        if (maxHeight != Integer.MAX_VALUE) {
            // The 124dp reserved below the scene equals the 72dp choice row plus the 52dp action
            // row, so the total height meets maxHeight unless the 64dp floor applies. At density 2
            // with maxHeight 600px and a 40px prompt: header 136, 600−136−248=216, and min(340,
            // 216) gives a 216px scene.
            sceneHeight = Math.min(sceneHeight, Math.max(toPx(64), maxHeight - headerHeight - toPx(124)));
        }
        measureExactly(sceneView, width - toPx(16), sceneHeight);
        sceneBottom = headerHeight + sceneView.getMeasuredHeight();
        // Must use the same rule as choiceCount in refresh and the column count in onLayout: three
        // columns only in phases 1 and 5.
        int columns = getPhase() == 1 || getPhase() == STEP_FIVE ? 3 : 2;
        for (ChoiceButton choice : choiceViews) {
            measureExactly(choice, (width - toPx(24)) / columns, toPx(70));
        }
        measureExactly(summaryView, width - toPx(16), toPx(70));
        panelHeight = sceneBottom + toPx(72);
        measureExactly(actionButton, width - toPx(40), toPx(48));
        // The final 52dp below panelHeight holds the 48dp action button.
        setMeasuredDimension(width, panelHeight + toPx(52));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < 2; i++) {
            // Tabs sit 54dp apart, i.e. the 48dp width plus a 6dp gap, starting 8dp from the left.
            layoutAt(sampleTabs[i], toPx(8 + i * 54), 0);
        }
        layoutAt(backButton, getWidth() - backButton.getMeasuredWidth() - toPx(8), 0);
        layoutAt(promptView, toPx(6), toPx(48));
        layoutAt(sceneView, toPx(8), headerHeight);
        int columns = getPhase() == 1 || getPhase() == STEP_FIVE ? 3 : 2;
        for (int i = 0; i < 3; i++) {
            // Centres button i in column i. With two columns the third button is centred at 1.25
            // times the width, which is fine only because refresh keeps it invisible in those
            // phases.
            layoutAt(choiceViews[i], Math.round(getWidth() * (i + 0.5f) / columns) - choiceViews[i].getMeasuredWidth() / 2, sceneBottom);
        }
        // Shares the row below the scene with the choice buttons; refresh shows the summary only
        // in phases 7 and 8, where the choice count is 0.
        layoutAt(summaryView, toPx(8), sceneBottom);
        layoutAt(actionButton, toPx(20), panelHeight);
    }
    // 一个可点选的答案选项。
    public final class ChoiceButton extends View {
        /**
         * Fixed position of this button in the row; it is the choice value passed to
         * onChoiceSelected and drawn by choiceLabel.
         */
        public final int index;

        public ChoiceButton(int index) {
            super(InquiryPanel.this.getContext());
            this.index = index;
            setFocusable(true);
            setClickable(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            int phase = getPhase();
            fillRoundRect(canvas, toPx(2), toPx(2), width - toPx(2), height - toPx(2), isSelected() ? 0xFFD0E7B9
                    : (isPressed() ? 0xFFDFEBC9 : 0xFFF1EDDA));
            if (phase == 0) {
                // In phase 0 each button shows a plain leaf beside one that differs only in shape
                // (style 1) or only in edge (style 2).
                drawLeaf(canvas, 0, new RectF(width * 0.17f, toPx(4), width * 0.43f, height - toPx(29)));
                drawLeaf(canvas, index == 0 ? 1 : 2, new RectF(width * 0.57f, toPx(4), width * 0.83f, height - toPx(29)));
            } else if ((phase == 1 || phase == InquiryPanel.STEP_TWO || phase == InquiryPanel.STEP_FOUR) && index < 2) {
                drawLeaf(canvas, 0, new RectF(width * 0.15f, toPx(4), width * 0.43f, height - toPx(27)));
                // Button 0 ("same") shows two plain leaves; button 1 changes the right leaf in the
                // chosen dimension, i.e. shape gives style 1 and edge gives style 2.
                int rightStyle = index == 0 ? 0 : (getState().optInt(0) == 0 ? 1 : 2);
                drawLeaf(canvas, rightStyle, new RectF(width * 0.57f, toPx(4), width * 0.85f, height - toPx(27)));
            } else if (phase == STEP_SIX) {
                drawText(canvas, index == 0 ? "① → ①" : "① → ②", width / 2f, height * 0.48f, 15);
            } else {
                // Covers the third button in phases 1, 2 and 4 and all buttons in phase 5; the
                // index doubles as the symbol mark.
                drawSymbol(canvas, index, width / 2f, height * 0.51f, 22);
            }
            drawText(canvas, choiceLabel(phase, index), width / 2f, height - toPx(7), 12);
        }
    }
    // 显示当前阶段的叶片场景。
    public final class SceneView extends View {
        public SceneView() {
            super(InquiryPanel.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            int phase = getPhase();
            fillRoundRect(canvas, 0, 0, width, height, 0xFFE7EFDD);
            if (phase == 0) {
                // Phase 0 compares a plain leaf with one that differs in both bits (style 3).
                drawLeaf(canvas, 0, new RectF(width * 0.05f, toPx(5), width * 0.45f, height - toPx(5)));
                drawLeaf(canvas, 3, new RectF(width * 0.55f, toPx(5), width * 0.95f, height - toPx(5)));
            } else if (phase == 1) {
                fillRoundRect(canvas, width * 0.10f, toPx(8), width * 0.44f, height - toPx(8), 0xFFD2E4BD);
                fillRoundRect(canvas, width * 0.56f, toPx(8), width * 0.90f, height - toPx(8), 0xFFD2E4BD);
                drawText(canvas, "?", width * 0.27f, height * 0.65f, 35);
                drawText(canvas, "?", width * 0.73f, height * 0.65f, 35);
            } else if (phase == 2 || phase == STEP_THREE || phase == 4) {
                // Phases 2 and 3 show sample 0, and phase 4 shows sample 1.
                drawSamplePair(canvas, phase == 4 ? 1 : 0, new RectF(width * 0.10f, toPx(5), width * 0.90f, height - toPx(5)));
            } else if (phase == STEP_FIVE) {
                drawText(canvas, "先前猜", width * 0.23f, toPx(24), 12);
                // Draws the guess (state index 1) as a symbol beside the first sample's leaves.
                drawSymbol(canvas, getState().optInt(1), width * 0.23f, height * 0.75f, 32);
                drawText(canvas, "第一次看到", width * 0.70f, toPx(24), 12);
                drawSamplePair(canvas, 0, new RectF(width * 0.49f, toPx(30), width * 0.92f, height - toPx(4)));
            } else if (phase == STEP_SIX) {
                drawText(canvas, "第一次", width * 0.25f, toPx(22), 12);
                drawText(canvas, "第二次", width * 0.75f, toPx(22), 12);
                drawSamplePair(canvas, 0, new RectF(width * 0.03f, toPx(28), width * 0.47f, height - toPx(4)));
                drawSamplePair(canvas, 1, new RectF(width * 0.53f, toPx(28), width * 0.97f, height - toPx(4)));
            } else {
                // Reached in phases 7 and 8: draws the card with the question, the guess, both
                // samples and each recorded result beneath them.
                String dimension = getState().optInt(0) == 0 ? "比外形" : "比边缘";
                drawText(canvas, dimension, width * 0.20f, toPx(23), 12);
                drawText(canvas, "先猜", width * 0.56f, toPx(23), 12);
                drawSymbol(canvas, getState().optInt(1), width * 0.82f, toPx(25), 17);
                float top = toPx(29);
                float bottom = height - toPx(24);
                drawSamplePair(canvas, 0, new RectF(width * 0.04f, top, width * 0.45f, bottom));
                drawSamplePair(canvas, 1, new RectF(width * 0.55f, top, width * 0.96f, bottom));
                drawText(canvas, "①", width * 0.10f, height - toPx(6), 12);
                drawSymbol(canvas, getState().optInt(3), width * 0.28f, height - toPx(6), 15);
                drawText(canvas, "②", width * 0.64f, height - toPx(6), 12);
                drawSymbol(canvas, getState().optInt(4), width * 0.83f, height - toPx(6), 15);
            }
        }
    }
}
