/*
 * Runs a measuring exercise defined by a JSON config: one unit-choice step per unitCases entry, a
 * tool-choice step, then a board where a ruler slides under a book until it lines up with a start
 * mark and a reading is picked. All answers live in the controller's values array, and the step is
 * recomputed from it as the first answer that differs from the accepted one. Changes go out as
 * whole arrays through trySetValues. buildStep rebuilds children only when the step changed and
 * otherwise refreshes button states. A config flag switches on a visual mode that uses icons and
 * commits drags only when the finger lifts.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module is created in code with a config and a controller. It has no constructor taking an
 * AttributeSet, so it cannot be inflated from XML, and the constructor lint warning is suppressed
 * for that reason.
 */
@SuppressLint("ViewConstructor")
public final class MetricModule extends LinearLayout {
    /**
     * Read with opt* calls throughout. It must hold the unitCases array, because unitCaseCount
     * calls length() on it, and it must hold readings by the time the ruler step is built.
     */
    public final JSONObject config;
    /**
     * Holds the answer array: this view only reads it through values() and proposes full
     * replacement arrays through trySetValues, which may refuse them.
     */
    public final MetricController controller;
    /**
     * Replaced by a new instance on every rebuild, so touch handling compares itself against this
     * field to tell that it belongs to a discarded view.
     */
    public MetricPictureView pictureView;
    /**
     * Set only while the ruler step is built and reset to null on each rebuild; requestRulerFocus
     * treats null as meaning there is no reading row.
     */
    public LinearLayout readingsLayout;
    /**
     * The step the current children were built for. Its start value of -1 matches no real step, so
     * the first buildStep always builds.
     */
    public int lastStep = -1;

    /**
     * Builds for whatever step the controller's existing values imply, so an answer array that is
     * already partly filled resumes at its first wrong answer.
     */
    public MetricModule(Context context, JSONObject config, MetricController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setOrientation(VERTICAL);
        buildStep();
    }

    /**
     * Picks the heading by step: the unit case's display text, the tool display text, or the
     * general displayPrompt at the ruler step. At the ruler step, once the stored offset equals
     * start, the read title replaces displayPrompt.
     */
    public String getDisplayText() {
        int step = getCurrentStep();
        if (step == getUnitCount() + 1
                && controller.values().optInt(getUnitCount() + 1) == config.optInt("start")) {
            return getFormattedString(R.string.zz_metric_read_title);
        }
        if (step < getUnitCount()) {
            return config.optJSONArray("unitCases").optJSONObject(step).optString("display");
        }
        if (step == getUnitCount()) {
            return config.optString("toolDisplay");
        }
        return config.optString("displayPrompt");
    }

    /**
     * Uses the same step split as getDisplayText but returns the prompt fields, with no special
     * case for the aligned ruler.
     */
    public String getPromptText() {
        int step = getCurrentStep();
        if (step < getUnitCount()) {
            return config.optJSONArray("unitCases").optJSONObject(step).optString("prompt");
        }
        if (step == getUnitCount()) {
            return config.optString("toolPrompt");
        }
        return config.optString("prompt");
    }

    /**
     * Returns the derived step, which runs from 0 to units + 1.
     */
    public int getStepIndex() {
        return getCurrentStep();
    }

    /**
     * Shows a non-error hint for the step. At the ruler step the hint is read-again when the
     * offset equals start and align otherwise. It then scrolls to the reading row when aligned, or
     * brings the whole picture on screen in every other case.
     */
    public void updatePrompt() {
        int step = getCurrentStep();
        int message;
        if (step < getUnitCount()) {
            message = R.string.zz_metric_pick_unit;
        } else if (step == getUnitCount()) {
            message = R.string.zz_metric_pick_tool;
        } else {
            message = controller.values().optInt(getUnitCount() + 1) == config.optInt("start")
                    ? R.string.zz_metric_read_again : R.string.zz_metric_align;
        }
        controller.showMessage(getFormattedString(message), false);
        if (step == getUnitCount() + 1
                && controller.values().optInt(getUnitCount() + 1) == config.optInt("start")) {
            requestRulerFocus();
        } else {
            pictureView.requestRectangleOnScreen(new Rect(0, 0, pictureView.getWidth(),
                    pictureView.getHeight()), true);
        }
    }

    /**
     * Ends a drag without committing it. Setting dragValue to -1 makes onDraw fall back to the
     * stored offset, and the parent is allowed to intercept touches, such as scrolls, again.
     */
    public void cancelDrag() {
        if (pictureView != null) {
            pictureView.dragging = false;
            pictureView.dragValue = -1;
            if (pictureView.getParent() != null) {
                pictureView.getParent().requestDisallowInterceptTouchEvent(false);
            }
            pictureView.invalidate();
        }
    }

    /**
     * Writes a new ruler offset and resets the reading slot to -1, so a reading picked earlier
     * never survives a ruler move. The call is refused when the controller is disabled, outside
     * the ruler step, outside 0..maxOffset, or when the offset equals the current one, so a no-op
     * move returns false and shows no message. Example: with maxOffset 12 and a current offset of
     * 5, moveRuler(6) proposes an array ending in 6, -1.
     */
    public boolean moveRuler(int offset) {
        if (!controller.isEnabled() || getCurrentStep() != getUnitCount() + 1 || offset < 0
                || offset > config.optInt("maxOffset")
                || offset == controller.values().optInt(getUnitCount() + 1)) {
            return false;
        }
        JSONArray values = PlayLabWorkshopView.copyArray(controller.values());
        try {
            // JSONArray.put throws JSONException for a negative index. That case returns false
            // instead of propagating.
            values.put(getUnitCount() + 1, offset);
            values.put(getUnitCount() + 2, -1);
        } catch (JSONException invalidValues) {
            return false;
        }
        boolean accepted = controller.trySetValues(values);
        if (accepted) {
            String feedback;
            // Visual mode shows fixed short texts here instead of the string resources.
            if (isVisualMetric()) {
                feedback = offset == config.optInt("start")
                        ? "对齐啦，读右边刻度" : "移动尺子，对齐零点";
            } else {
                feedback = offset == config.optInt("start")
                        ? getFormattedString(R.string.zz_metric_aligned)
                        : getFormattedString(R.string.zz_metric_align);
            }
            controller.showMessage(feedback, false);
            // During a non-visual drag, every move calls this method, so scrolling to the readings
            // is held back until the drag ends.
            if (!pictureView.dragging) {
                requestRulerFocus();
            }
        }
        return accepted;
    }

    /**
     * Records a unit answer only during a unit step. unit is the button index, 0 to 2. A stored
     * wrong choice shows that case's repair text as an error, and a right one clears the message.
     * Because the step is the first wrong answer, a right choice also moves the exercise to the
     * next step.
     */
    public void onUnitSelected(int unit) {
        int step = getCurrentStep();
        if (step >= getUnitCount() || unit < 0 || unit > 2) {
            return;
        }
        JSONObject unitCase = config.optJSONArray("unitCases").optJSONObject(step);
        if (!submitValue(step, unit)) {
            return;
        }
        if (unit != unitCase.optInt("accepted")) {
            controller.showMessage(unitCase.optString("repair"), true);
        } else {
            controller.showMessage("", false);
        }
    }

    /**
     * Records the tool answer during the tool step only. A wrong choice shows the toolRepairs
     * entry at that tool's index, so toolRepairs needs an entry for each index from 0 to 2 that
     * can be chosen wrongly.
     */
    public void onToolSelected(int tool) {
        if (getCurrentStep() != getUnitCount() || tool < 0 || tool > 2) {
            return;
        }
        if (!submitValue(getUnitCount(), tool)) {
            return;
        }
        if (tool != config.optInt("toolAccepted")) {
            controller.showMessage(config.optJSONArray("toolRepairs").optString(tool), true);
        } else {
            controller.showMessage("", false);
        }
    }

    /**
     * Accepts a reading only at the ruler step with the stored offset equal to start; otherwise it
     * shows the align message as an error. The value must be one of the configured readings, but
     * its correctness is not checked here: isCompleteAnswer later compares it with length.
     */
    public void onReadingSelected(int reading) {
        if (getCurrentStep() != getUnitCount() + 1
                || controller.values().optInt(getUnitCount() + 1) != config.optInt("start")) {
            controller.showMessage(getFormattedString(R.string.zz_metric_align), true);
            return;
        }
        JSONArray readings = config.optJSONArray("readings");
        boolean valid = false;
        // Scans the whole list with |= instead of stopping at the first match, so duplicate
        // entries in readings make no difference.
        for (int index = 0; index < readings.length(); index++) {
            valid |= readings.optInt(index) == reading;
        }
        if (!valid) {
            return;
        }
        submitValue(getUnitCount() + 2, reading);
    }

    /**
     * Works in two phases: children are rebuilt only when the derived step changed, then enabled
     * and selected states are refreshed on every call. Children are added in this order: caption,
     * picture, then the step's controls. The refresh finds buttons by the tags given in the build
     * phase, so the two sets of tags must match.
     */
    public void buildStep() {
        int step = getCurrentStep();
        if (step != lastStep) {
            lastStep = step;
            readingsLayout = null;
            removeAllViews();
            // There are units + 2 steps: one per unit case, one tool step and one ruler step.
            // Example: with two unit cases the caption runs from 1 / 4 to 4 / 4.
            TextView caption = createTextView(isVisualMetric()
                    ? (step + 1) + " / " + (getUnitCount() + 2)
                    : getFormattedString(R.string.zz_metric_step, step + 1, getUnitCount() + 2));
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_metric_caption));
            addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            pictureView = new MetricPictureView();
            // The ruler step uses the board height resource, and every other step uses the picture
            // height.
            addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, getDimensionPixels(
                    step == getUnitCount() + 1 ? R.dimen.zz_metric_board
                            : R.dimen.zz_metric_picture)));
            // In visual mode the tool buttons carry their own drawings (see addOption), and the
            // picture view is hidden at this step.
            if (isVisualMetric() && step == getUnitCount()) {
                pictureView.setVisibility(GONE);
            }
            if (step < getUnitCount()) {
                LinearLayout units = createChoiceRow();
                // Offers three fixed unit choices, matching the 0..2 range that onUnitSelected and
                // isValidValues enforce.
                for (int choice = 0; choice < 3; choice++) {
                    // Copied into a final local so that each lambda keeps its own index.
                    final int oneChoice = choice;
                    addOption(getFormattedString(new int[] {R.string.zz_metric_mm,
                            R.string.zz_metric_cm, R.string.zz_metric_m}[choice]), "metric-unit:" + choice,
                            units, () -> onUnitSelected(oneChoice));
                }
            } else if (step == getUnitCount()) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(isVisualMetric() ? HORIZONTAL : VERTICAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                for (int choice = 0; choice < 3; choice++) {
                    final int oneChoice = choice;
                    addOption(config.optJSONArray("tools").optString(choice), "metric-tool:"
                            + choice, row, () -> onToolSelected(oneChoice));
                }
            } else {
                TextView model = createTextView(getFormattedString(R.string.zz_metric_model));
                model.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.zz_metric_caption));
                addView(model, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                LinearLayout moves = createChoiceRow();
                // The arrows move the stored offset by one in either direction; moveRuler refuses
                // results below 0 or above maxOffset.
                addOption(getFormattedString(R.string.zz_metric_left), "metric-left", moves,
                        () -> moveRuler(controller.values().optInt(getUnitCount() + 1) - 1));
                addOption(getFormattedString(R.string.zz_metric_right), "metric-right", moves,
                        () -> moveRuler(controller.values().optInt(getUnitCount() + 1) + 1));
                // Reading buttons are tagged by their value rather than their position, so the
                // refresh loop below finds them whatever order readings has.
                readingsLayout = createChoiceRow();
                readingsLayout.setTag("metric-readings");
                JSONArray readings = config.optJSONArray("readings");
                for (int index = 0; index < readings.length(); index++) {
                    final int value = readings.optInt(index);
                    addOption(getFormattedString(R.string.zz_metric_reading, value),
                            "metric-reading:" + value, readingsLayout,
                            () -> onReadingSelected(value));
                }
            }
        }
        // The refresh runs on every call, even without a rebuild, so button states follow the
        // latest values and the enabled flag.
        boolean enabled = controller.isEnabled();
        if (step < getUnitCount()) {
            for (int choice = 0; choice < 3; choice++) {
                View option = findViewWithTag("metric-unit:" + choice);
                option.setEnabled(enabled);
                option.setSelected(controller.values().optInt(step) == choice);
            }
        } else if (step == getUnitCount()) {
            for (int choice = 0; choice < 3; choice++) {
                View option = findViewWithTag("metric-tool:" + choice);
                option.setEnabled(enabled);
                option.setSelected(controller.values().optInt(getUnitCount()) == choice);
            }
        } else {
            int offset = controller.values().optInt(getUnitCount() + 1);
            // The arrows are disabled at the ends of 0..maxOffset, and the reading buttons stay
            // disabled until the offset equals start.
            findViewWithTag("metric-left").setEnabled(enabled && offset > 0);
            findViewWithTag("metric-right").setEnabled(enabled
                    && offset < config.optInt("maxOffset"));
            JSONArray readings = config.optJSONArray("readings");
            for (int index = 0; index < readings.length(); index++) {
                int reading = readings.optInt(index);
                View option = findViewWithTag("metric-reading:" + reading);
                option.setEnabled(enabled && offset == config.optInt("start"));
                option.setSelected(controller.values().optInt(getUnitCount() + 2) == reading);
            }
        }
        // Redraws even when nothing was rebuilt, because the offset or drag state may have
        // changed.
        pictureView.invalidate();
    }

    /**
     * Creates a row that is already appended to this module, so rows appear in the order they are
     * created. The row is horizontal in visual mode or at a font scale of 1.4 or less; larger text
     * stacks the options vertically.
     */
    public final LinearLayout createChoiceRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        row.setOrientation(isVisualMetric() || getResources().getConfiguration().fontScale <= 1.4f
                ? HORIZONTAL : VERTICAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Applies the shared text style: centred and padded by the game gap, with no line limit and no
     * ellipsis, so long labels wrap instead of being cut.
     */
    public final TextView createTextView(String value) {
        TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_metric_body));
        textView.setTextColor(getColorValue(R.color.zz_guided_ink));
        textView.setGravity(Gravity.CENTER);
        int pad = getDimensionPixels(R.dimen.zz_game_gap);
        textView.setPadding(pad, pad, pad, pad);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setEllipsize(null);
        return textView;
    }

    /**
     * Adds one tappable card to row and returns it. In visual mode, arrows replace the left and
     * right labels, and each tool button takes its label from a fixed three-entry array indexed by
     * the number after the tag's colon. The content description always keeps the original label.
     */
    public final TextView addOption(String label, String tag, LinearLayout row, Runnable action) {
        String displayLabel = label;
        if (isVisualMetric()) {
            displayLabel = tag.equals("metric-left") ? "←" : label;
            if (tag.equals("metric-right")) {
                displayLabel = "→";
            }
            if (tag.startsWith("metric-tool:")) {
                displayLabel = new String[] {"直尺", "绳子", "量杯"}[Integer.parseInt(
                        tag.substring(tag.lastIndexOf(':') + 1))];
            }
        }
        TextView button = createTextView(displayLabel);
        button.setContentDescription(label);
        button.setBackground(new SelectionCardDrawable(button, false));
        button.setMinHeight(getDimensionPixels(R.dimen.zz_metric_touch));
        button.setTag(tag);
        button.setFocusable(true);
        // The step is captured when the button is created. In visual mode, a click from a button
        // built for another step, or a click while the controller is disabled, is dropped; in
        // non-visual mode the action runs and its own checks decide.
        int step = getCurrentStep();
        button.setOnClickListener(clicked -> {
            if (isVisualMetric() && (!controller.isEnabled() || getCurrentStep() != step)) {
                return;
            }
            action.run();
        });
        if (isVisualMetric() && tag.startsWith("metric-tool:")) {
            int type = Integer.parseInt(tag.substring(tag.lastIndexOf(':') + 1));
            // The tool index plus 3 selects the drawing, which is placed above the text with fixed
            // bounds of 66 by 80 dp.
            Drawable art = new DecorativeDrawable(getContext(), type + 3);
            art.setBounds(0, 0, dpToPx(66), dpToPx(80));
            button.setCompoundDrawables(null, art, null, null);
            button.setCompoundDrawablePadding(dpToPx(8));
        }
        // In horizontal rows each option gets width 0 and weight 1, so all options share the width
        // equally; in vertical rows each option takes the full width with no weight.
        LayoutParams params = new LayoutParams(row.getOrientation() == HORIZONTAL ? 0
                : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                row.getOrientation() == HORIZONTAL ? 1 : 0);
        // Half the gap on every side makes the space between neighbouring cards one full gap.
        int margin = getDimensionPixels(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
        return button;
    }

    /**
     * Scrolls the reading row into view once the ruler is aligned. The checks run twice: once
     * before posting, and again inside the posted task, because by the time it runs after layout
     * the view may be detached, disabled or no longer aligned.
     */
    public final void requestRulerFocus() {
        if (readingsLayout == null || getCurrentStep() != getUnitCount() + 1
                || controller.values().optInt(getUnitCount() + 1) != config.optInt("start")) {
            return;
        }
        post(() -> {
            if (!isAttachedToWindow() || !controller.isEnabled()
                    || getCurrentStep() != getUnitCount() + 1
                    || controller.values().optInt(getUnitCount() + 1) != config.optInt("start")) {
                return;
            }
            // At a large font scale the row is stacked vertically and can be tall, so only its
            // first button is brought on screen.
            View focusTarget = getResources().getConfiguration().fontScale > 1.4f
                    ? readingsLayout.getChildAt(0) : readingsLayout;
            focusTarget.requestRectangleOnScreen(new Rect(0, 0, focusTarget.getWidth(),
                    focusTarget.getHeight()), true);
        });
    }

    /**
     * The step is never stored. It is recomputed from values on every call, so it always agrees
     * with the controller.
     */
    public final int getCurrentStep() {
        return findFirstWrongIndex(config, controller.values());
    }

    // Index of the first step whose value is not yet the accepted one.
    public static int findFirstWrongIndex(JSONObject config, JSONArray values) {
        int units = unitCaseCount(config);
        for (int index = 0; index < units; index++) {
            if (values.optInt(index) != config.optJSONArray("unitCases").optJSONObject(index)
                    .optInt("accepted")) {
                return index;
            }
        }
        // Example: with accepted units [1, 0] and values starting [1, 2], the loop returns 1. If
        // both units are right but the tool is -1 and toolAccepted is 2, it returns units, which
        // is 2 here. When everything matches it returns units + 1, the last step, since the offset
        // and reading never affect the step.
        if (values.optInt(units) != config.optInt("toolAccepted")) {
            return units;
        }
        return units + 1;
    }

    public final int getUnitCount() { return unitCaseCount(config); }

    /**
     * optJSONArray returns null when unitCases is missing, and length() then throws, so config
     * must contain unitCases.
     */
    public static int unitCaseCount(JSONObject config) {
        return config.optJSONArray("unitCases").length();
    }

    /**
     * Shared write path for unit, tool and reading answers. It refuses while the controller is
     * disabled; otherwise it takes copyArray of the current values, replaces one slot and returns
     * whether the controller accepted the array.
     */
    public final boolean submitValue(int index, int value) {
        if (!controller.isEnabled()) {
            return false;
        }
        JSONArray values = PlayLabWorkshopView.copyArray(controller.values());
        try {
            values.put(index, value);
        } catch (JSONException invalidValue) {
            return false;
        }
        return controller.trySetValues(values);
    }

    public final int getColorValue(int id) { return getContext().getColor(id); }
    public final int getDimensionPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }
    /**
     * Example: 8 dp at density 2.75 gives 22 px after rounding.
     */
    public final int dpToPx(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    public final String getFormattedString(int id, Object... args) {
        return getContext().getString(id, args);
    }
    /**
     * Every visual-mode branch in this class reads this flag, which is false when the key is
     * absent.
     */
    public final boolean isVisualMetric() { return config.optBoolean("visualMetric341"); }

    /**
     * Checks the shape of an answer array: exactly units + 3 entries, each an integral Number.
     * Unit and tool slots allow -1 through 2, the offset slot 0 through maxOffset, and the reading
     * slot -1 through scaleSize. Example: with two unit cases the length must be 5. An entry of
     * 2.5 fails because its double and int values differ, and the string "1" or a null fails the
     * Number test.
     */
    public static boolean isValidValues(JSONObject config, JSONArray values) {
        int units = unitCaseCount(config);
        if (values == null || values.length() != units + 3) {
            return false;
        }
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof Number) || ((Number) value).doubleValue()
                    != ((Number) value).intValue()) {
                return false;
            }
            int numericValue = values.optInt(index);
            if (index <= units) {
                if (numericValue < -1 || numericValue > 2) {
                    return false;
                }
            } else if (index == units + 1) {
                if (numericValue < 0 || numericValue > config.optInt("maxOffset")) {
                    return false;
                }
            } else if (numericValue < -1 || numericValue > config.optInt("scaleSize")) {
                return false;
            }
        }
        return true;
    }

    /**
     * An answer is complete only when its shape is valid, every unit and the tool are accepted,
     * the ruler sits at start, and the reading equals length. Example: with start 3 and length 7,
     * the offset must be 3 and the reading 7.
     */
    public static boolean isCompleteAnswer(JSONObject config, JSONArray values) {
        return isValidValues(config, values)
                && findFirstWrongIndex(config, values) == unitCaseCount(config) + 1
                && values.optInt(unitCaseCount(config) + 1) == config.optInt("start")
                && values.optInt(unitCaseCount(config) + 2) == config.optInt("length");
    }

    /**
     * Host side of the module. isEnabled gates every write. trySetValues may refuse a proposed
     * array. showMessage displays either a hint or an error. values returns the current answer
     * array that the step is derived from.
     */
    public interface MetricController {
        boolean isEnabled();
        boolean trySetValues(JSONArray values);
        void showMessage(String message, boolean error);
        JSONArray values();
    }

    /**
     * Draws the current step's picture, or, at the ruler step, the book and the movable ruler, and
     * turns horizontal drags on the lower part of the board into offsets. One paint and one path
     * are reused across all drawing, so each helper sets the colour and style it needs.
     */
    public final class MetricPictureView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Path path = new Path();
        /**
         * -1 means there is no pending visual-drag value, so onDraw shows the stored offset
         * instead.
         */
        public int dragValue = -1;
        public int dragStartValue;
        public float dragStartX;
        public boolean dragging;
        /**
         * The values as text at ACTION_DOWN. A later mismatch means the answers changed during the
         * drag, and the drag is dropped.
         */
        public String dragSnapshot;

        public MetricPictureView() {
            super(MetricModule.this.getContext());
            setTag("metric-picture");
            ViewCoachHint.setGesture(this, "drag");
            setContentDescription(getFormattedString(R.string.zz_metric_picture_access));
            setFocusable(true);
        }

        /**
         * Divides the width left after a gap on each side by scaleSize. Example: width 600, gap 16
         * and scaleSize 20 give 568 / 20 = 28.4 px per unit. Callers divide by at least 1, so a
         * value under 1 px never enlarges the drag.
         */
        public float getPixelsPerUnit() {
            return (getWidth() - getDimensionPixels(R.dimen.zz_game_gap) * 2f)
                    / config.optInt("scaleSize");
        }

        /**
         * Non-visual mode commits on every move: each change calls moveRuler, which also clears
         * the reading. Visual mode hands the event to handleRulerTouch instead.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isVisualMetric()) {
                return handleRulerTouch(event);
            }
            if (getCurrentStep() != getUnitCount() + 1 || !controller.isEnabled()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touches above 57% of the height land on the book, not on the ruler drawn
                    // from 63%, so they are not claimed.
                    if (event.getY() < getHeight() * 0.57f) {
                        return false;
                    }
                    dragging = true;
                    dragStartX = event.getX();
                    dragStartValue = controller.values().optInt(getUnitCount() + 1);
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        return false;
                    }
                    // The offset is the offset at the start of the drag plus the finger's travel
                    // in units, rounded and clamped. Example: at 28.4 px per unit, a start offset
                    // of 2 and 85 px of travel give 2 + round(2.99) = 5. Moves that stay within
                    // the same unit repeat the offset, which moveRuler ignores.
                    moveRuler(Math.max(0, Math.min(config.optInt("maxOffset"), dragStartValue
                            + Math.round((event.getX() - dragStartX) / Math.max(1,
                                    getPixelsPerUnit())))));
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        return false;
                    }
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Reports the finished gesture as a click, then scrolls to the readings if the
                    // ruler is now aligned.
                    performClick();
                    requestRulerFocus();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return false;
            }
        }

        // Visual mode: the ruler only follows the finger and is committed on release.
        public final boolean handleRulerTouch(MotionEvent event) {
            int action = event.getActionMasked();
            // A view from an earlier build, a change of step, or a disabled controller cancels any
            // drag and releases the touch.
            if (pictureView != this || getCurrentStep() != getUnitCount() + 1
                    || !controller.isEnabled()) {
                cancelDrag();
                return false;
            }
            // A second finger or a cancel aborts the drag without committing, but the event is
            // still consumed.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                cancelDrag();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                if (event.getY() < getHeight() * 0.57f) {
                    return false;
                }
                dragging = true;
                dragStartX = event.getX();
                dragValue = dragStartValue = controller.values().optInt(getUnitCount() + 1);
                dragSnapshot = controller.values().toString();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (!dragging) {
                return false;
            }
            // If values changed since ACTION_DOWN, for example through the arrow buttons, the
            // pending offset rests on old data and is discarded.
            if (!controller.values().toString().equals(dragSnapshot)) {
                cancelDrag();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Uses the same formula as non-visual mode but only updates dragValue and redraws;
                // nothing is written until release.
                dragValue = Math.max(0, Math.min(config.optInt("maxOffset"),
                        dragStartValue + Math.round((event.getX() - dragStartX)
                                / Math.max(1f, getPixelsPerUnit()))));
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Saved before cancelDrag resets dragValue to -1. A release outside the view
                // discards the move. A release inside still goes through moveRuler, which refuses
                // a value equal to the stored offset.
                int commitValue = dragValue;
                boolean inside = event.getX() >= 0f && event.getX() < getWidth()
                        && event.getY() >= 0f && event.getY() < getHeight();
                cancelDrag();
                if (inside) {
                    moveRuler(commitValue);
                    performClick();
                    requestRulerFocus();
                }
                return true;
            }
            return true;
        }

        /**
         * Returns true whether or not a click listener exists, so the end of a drag always counts
         * as a handled click.
         */
        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * A detach or a loss of window focus during a drag may deliver no further events, so
         * visual mode cancels the drag here rather than leave dragging set.
         */
        @Override
        public void onDetachedFromWindow() {
            if (isVisualMetric()) {
                cancelDrag();
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            if (isVisualMetric() && !focused) {
                cancelDrag();
            }
        }

        /**
         * Picture steps draw their art and return. At the ruler step, each x position is gap +
         * units × pixels per unit: the book spans start to start + length, and the ruler spans
         * offset to offset + rulerSize. Example: gap 16, 28.4 px per unit, start 3 and length 7
         * put the book from 101.2 px to 300 px.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float density = getResources().getDisplayMetrics().density;
            fillRoundRect(canvas, 0, 0, width, height, R.color.zz_guided_paper, 14 * density);
            if (getCurrentStep() != getUnitCount() + 1) {
                drawArt(canvas, getCurrentStep() < getUnitCount()
                        ? config.optJSONArray("unitCases").optJSONObject(getCurrentStep()).optString("art")
                        : "tools");
                return;
            }
            float unitWidth = getPixelsPerUnit();
            float left = getDimensionPixels(R.dimen.zz_game_gap) + config.optInt("start") * unitWidth;
            float right = left + config.optInt("length") * unitWidth;
            drawBook(canvas, left, height * .09f, right, height * .50f);
            // During a visual drag the uncommitted dragValue is drawn, so the ruler follows the
            // finger before anything is stored.
            int offset = isVisualMetric() && dragging && dragValue >= 0 ? dragValue
                    : controller.values().optInt(getUnitCount() + 1);
            float rulerLeft = getDimensionPixels(R.dimen.zz_game_gap) + offset * unitWidth;
            float rulerRight = rulerLeft + config.optInt("rulerSize") * unitWidth;
            float rulerTop = height * .63f;
            float rulerBottom = height * .91f;
            fillRoundRect(canvas, rulerLeft, rulerTop, rulerRight, rulerBottom,
                    R.color.zz_mw_wood_dark, 5 * density);
            fillRoundRect(canvas, rulerLeft, rulerTop, rulerRight, rulerBottom - 3 * density,
                    R.color.zz_mw_wood_light, 5 * density);
            // Views narrower than 300 dp, or large text, label every fourth tick instead of every
            // second, so the numbers do not crowd.
            boolean denseTicks = getResources().getConfiguration().fontScale > 1.4f
                    || width / density < 300f;
            int tickStep = denseTicks ? 4 : 2;
            paint.setTextSize(getResources().getDimension(R.dimen.zz_metric_tick));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            for (int index = 0; index <= config.optInt("rulerSize"); index++) {
                boolean major = index % tickStep == 0;
                float x = rulerLeft + index * unitWidth;
                strokeLine(canvas, x, rulerTop + 2 * density, x, rulerTop + (major
                        ? 14 * density : 8 * density), R.color.zz_guided_ink, 1.2f * density);
                if (major) {
                    paint.setColor(getColorValue(R.color.zz_guided_ink));
                    // The baseline sits just below the tick, capped at 7 dp above the ruler's
                    // bottom so the labels stay on the ruler.
                    canvas.drawText(Integer.toString(index), x, Math.min(
                            rulerBottom - 7 * density,
                            rulerTop + 18 * density - paint.ascent()), paint);
                }
            }
            // Green lines run down from both edges of the book to the ruler, so the ruler marks at
            // each edge can be compared.
            float markerTop = height * .51f;
            strokeLine(canvas, left, markerTop, left, rulerTop, R.color.zz_guided_green,
                    2 * density);
            strokeLine(canvas, right, markerTop, right, rulerTop, R.color.zz_guided_green,
                    2 * density);
            int readValue = isVisualMetric() && dragging && dragValue >= 0 ? dragValue
                    : controller.values().optInt(getUnitCount() + 1);
            // The dot at the ruler's zero turns green once the shown offset equals start and is
            // sun-coloured otherwise.
            boolean aligned = readValue == config.optInt("start");
            paint.setColor(getColorValue(aligned ? R.color.zz_guided_green : R.color.zz_game_sun));
            canvas.drawCircle(rulerLeft, rulerTop - 6 * density, 5 * density, paint);
        }

        /**
         * Visual mode maps the art names book, room and pencil to drawing types 0, 1 and 2, and
         * any other name, including "tools", to 3. Otherwise the art is drawn in a 100 by 100
         * virtual square, and save and restoreToCount undo the transform afterwards.
         */
        public void drawArt(Canvas canvas, String art) {
            if (isVisualMetric()) {
                int type = 2;
                if (art.equals("book")) {
                    type = 0;
                } else if (art.equals("room")) {
                    type = 1;
                } else if (art.equals("pencil")) {
                    type = 2;
                } else {
                    type = 3;
                }
                DecorativeDrawable drawable = new DecorativeDrawable(getContext(), type);
                int pad = dpToPx(10);
                drawable.setBounds(pad, pad, getWidth() - pad, getHeight() - pad);
                drawable.draw(canvas);
                return;
            }
            int save = canvas.save();
            // The square is scaled to the smaller of 70% of the width and 90% of the height, then
            // centred. Example: a 400 by 200 view gives min(280, 180) = 180, an offset of (110,
            // 10) and a factor of 1.8.
            float scale = Math.min(getWidth() * .7f, getHeight() * .9f);
            canvas.translate((getWidth() - scale) / 2f, (getHeight() - scale) / 2f);
            canvas.scale(scale / 100f, scale / 100f);
            if (art.equals("book")) {
                canvas.rotate(-8, 50, 50);
                drawBook(canvas, 19, 8, 83, 93);
            } else if (art.equals("room")) {
                fillRoundRect(canvas, 5, 5, 95, 72, R.color.zz_nl_sky, 4);
                fillRoundRect(canvas, 5, 68, 95, 95, R.color.zz_mw_wood_light, 3);
                fillRoundRect(canvas, 13, 15, 43, 44, R.color.zz_guided_paper, 2);
                strokeLine(canvas, 28, 15, 28, 44, R.color.zz_mw_wood_dark, 2);
                strokeLine(canvas, 13, 29, 43, 29, R.color.zz_mw_wood_dark, 2);
                fillRoundRect(canvas, 53, 12, 88, 37, R.color.zz_guided_green, 2);
                for (int bed = 0; bed < 2; bed++) {
                    float offset = 13 + bed * 46;
                    fillRoundRect(canvas, offset, 54, offset + 32, 68, R.color.zz_mw_wood, 3);
                    strokeLine(canvas, offset + 4, 68, offset + 4, 87, R.color.zz_mw_wood_dark, 3);
                    strokeLine(canvas, offset + 28, 68, offset + 28, 87, R.color.zz_mw_wood_dark, 3);
                }
                strokeLine(canvas, 10, 92, 92, 92, R.color.zz_guided_green, 2);
            } else if (art.equals("pencil")) {
                canvas.rotate(-20, 50, 50);
                fillRoundRect(canvas, 42, 10, 58, 80, R.color.zz_game_sun, 3);
                fillRoundRect(canvas, 43, 11, 47, 78, R.color.zz_mw_wood_light, 1);
                path.rewind();
                path.moveTo(42, 80);
                path.lineTo(58, 80);
                path.lineTo(50, 97);
                path.close();
                paint.setColor(getColorValue(R.color.zz_mw_wood_light));
                canvas.drawPath(path, paint);
                strokeLine(canvas, 50, 90, 50, 95, R.color.zz_guided_ink, 3);
                strokeLine(canvas, 34, 46, 65, 46, R.color.zz_guided_green, 2);
                strokeLine(canvas, 34, 46, 39, 42, R.color.zz_guided_green, 2);
                strokeLine(canvas, 34, 46, 39, 50, R.color.zz_guided_green, 2);
                strokeLine(canvas, 65, 46, 60, 42, R.color.zz_guided_green, 2);
                strokeLine(canvas, 65, 46, 60, 50, R.color.zz_guided_green, 2);
            } else {
                fillRoundRect(canvas, 10, 35, 90, 68, R.color.zz_mw_wood_light, 5);
                for (int tick = 0; tick <= 8; tick++) {
                    float offset = 16 + tick * 8;
                    strokeLine(canvas, offset, 36, offset, tick % 2 == 0 ? 54 : 47,
                            R.color.zz_mw_wood_dark, 2);
                }
                drawBook(canvas, 28, 7, 68, 29);
            }
            canvas.restoreToCount(save);
        }

        /**
         * Every proportion comes from the width: unit is one hundredth of it, so the insets do not
         * change with the box's height. Draws a dark back, paper with three lines near the bottom,
         * a green cover ending 11 units above the bottom, a light strip and a sun-coloured disc.
         */
        public void drawBook(Canvas canvas, float left, float top, float right, float bottom) {
            float unit = (right - left) / 100f;
            fillRoundRect(canvas, left, top + 4 * unit, right, bottom,
                    R.color.zz_mw_wood_dark, 5 * unit);
            fillRoundRect(canvas, left + 3 * unit, top + 7 * unit, right - 3 * unit,
                    bottom - 3 * unit, R.color.zz_guided_paper, 3 * unit);
            for (int line = 0; line < 3; line++) {
                float y = bottom - (4 + line * 2) * unit;
                strokeLine(canvas, left + 5 * unit, y, right - 5 * unit, y,
                        R.color.zz_mw_wood_dark, .6f * unit);
            }
            fillRoundRect(canvas, left, top, right, bottom - 11 * unit,
                    R.color.zz_guided_green, 4 * unit);
            fillRoundRect(canvas, left + 4 * unit, top + 3 * unit, left + 10 * unit,
                    bottom - 13 * unit, R.color.zz_mw_wood_light, unit);
            paint.setColor(getColorValue(R.color.zz_game_sun));
            canvas.drawCircle((left + right) * .5f, top + (bottom - top) * .43f,
                    (right - left) * .12f, paint);
        }

        /**
         * Switches the shared paint to stroke and then back to fill, because the direct
         * drawCircle, drawPath and drawText calls in this view use the paint in whatever style it
         * was left in.
         */
        public void strokeLine(Canvas canvas, float x1, float y1, float x2, float y2,
                               int color, float width) {
            paint.setColor(getColorValue(color));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x1, y1, x2, y2, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Sets the fill style itself, so the result does not depend on the style the shared paint
         * was left in.
         */
        public void fillRoundRect(Canvas canvas, float left, float top, float right,
                                  float bottom, int color, float radius) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getColorValue(color));
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }
    }
}
