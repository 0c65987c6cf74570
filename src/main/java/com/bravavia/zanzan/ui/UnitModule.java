/*
 * Runs a length-measuring exercise as a view: the learner drags a line on a 0–300 cm ruler to a
 * target length, confirms it, types that length in centimetres and then in metres, and finally
 * picks a reason. All progress lives in a five-slot JSONArray owned by a MeasureHost, and stageOf
 * derives the current step from it. Each edit builds a changed array from the host's values and
 * offers it back through submitValues. rebuildStage turns the current array into the summary text,
 * board height and per-stage controls, while MeasureBoard draws the ruler and handles the drag. A
 * visual config flag switches labels, sizes and icons, and makes the drag preview first and commit
 * on release.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class UnitModule extends LinearLayout implements IndexCheck {
    public final JSONObject config;
    public final MeasureHost host;
    public final TextView summaryView;
    public final MeasureBoard board;
    public final LinearLayout optionsContainer;
    /**
     * Exists only in stages 1 and 2; rebuildStage sets it to null whenever it rebuilds the
     * controls, so callers check it before reading.
     */
    public EditText inputField;
    /**
     * Height cap set through accepts; Integer.MAX_VALUE means no cap, and onMeasure shrinks only
     * the board to honour it.
     */
    public int maxHeight = Integer.MAX_VALUE;
    /**
     * Stage the controls were last built for; -1 makes the first rebuildStage call build them,
     * because stageOf never returns -1.
     */
    public int stage = -1;
    /**
     * Whether the ruler labels and unit text show metres; set from the stage on each stage change
     * and flipped by the stage-3 toggle.
     */
    public boolean useMeters;
    /**
     * Last stored answer written into inputField; -2 is never a stored value (answers are -1 or
     * more), so resetting to it forces the next sync to write the text.
     */
    public int lastInputValue = -2;

    public UnitModule(Context context, JSONObject config, MeasureHost host) {
        super(context);
        this.config = config;
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(resolveColor(R.color.zz_guided_paper));
        summaryView = createLabel("");
        summaryView.setTag("unit-summary");
        addView(summaryView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        board = new MeasureBoard();
        addView(board, new LayoutParams(MATCH_PARENT, resolveDimen(R.dimen.zz_unit_board)));
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(VERTICAL);
        addView(optionsContainer, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Needs every view created above, so this call must stay last.
        rebuildStage();
    }

    // values: [drawn length in 10 cm steps, drawing confirmed, cm answer, m answer in hundredths, chosen reason]
    public static boolean isValidState(JSONObject config, JSONArray values) {
        if (values == null || values.length() != 5 || config.optInt("targetCm") <= 0 || config.optInt("targetCm") > 300 || config.optInt("targetCm") % 10 != 0) return false;
        int[] mins = {0, 0, -1, -1, -1};
        int[] maxs = {30, 1, 9999, 9999, 1};
        for (int i = 0; i < 5; i++) {
            Object value = values.opt(i);
            // Rejects non-numbers and fractional numbers such as 1.5 before the range check, since
            // optInt would otherwise truncate them.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue() || values.optInt(i) < mins[i] || values.optInt(i) > maxs[i]) return false;
        }
        int target = config.optInt("targetCm");
        if (values.optInt(1) == 1 && values.optInt(0) * 10 != target) return false;
        // Before confirmation every answer slot must still be -1.
        if (values.optInt(1) == 0 && (values.optInt(2) != -1 || values.optInt(3) != -1 || values.optInt(4) != -1)) return false;
        // A wrong or missing cm answer blocks both the metre answer and the reason.
        if (values.optInt(2) != target && (values.optInt(3) != -1 || values.optInt(4) != -1)) return false;
        // Example with target 120: [12,1,120,100,-1] is valid (a wrong metre answer, no reason),
        // but [12,1,120,100,0] is not.
        return values.optInt(3) == target || values.optInt(4) == -1;
    }

    /**
     * Maps the array to the step in progress: 0 drawing (also returned for any invalid array), 1
     * cm answer, 2 metre answer, 3 reason. A stored wrong answer keeps the stage where it is; a cm
     * answer of 100 for target 120 still gives 1.
     */
    public static int stageOf(JSONObject config, JSONArray values) {
        if (!isValidState(config, values) || values.optInt(1) == 0) return 0;
        if (values.optInt(2) != config.optInt("targetCm")) return 1;
        if (values.optInt(3) != config.optInt("targetCm")) return 2;
        return 3;
    }

    /**
     * A wrong reason can stay stored at stage 3, so the reason is compared with reasonAnswer here
     * as well.
     */
    public static boolean isComplete(JSONObject config, JSONArray values) {
        return isValidState(config, values) && stageOf(config, values) == 3 && values.optInt(4) == config.optInt("reasonAnswer");
    }


    private boolean isVisualMode() {
        return config.optBoolean("visualMeasurement343");
    }

    /**
     * Confirms the current step for the visual layout, which builds no confirm or record buttons.
     * Returns false outside visual mode or at stage 3, where there is nothing to confirm;
     * otherwise true, even if the commit itself is then rejected.
     */
    public boolean tryConfirm() {
        int nextStage = stageOf(config, host.values());
        if (!isVisualMode() || nextStage == 3) return false;
        if (nextStage == 0) confirmDraw();
        else if (inputField != null) commitInput(inputField.getText().toString());
        return true;
    }

    /**
     * Visual mode uses fixed labels, the first joined with amountLabel; otherwise the stageDisplay
     * array from config is indexed by stage 0 to 3.
     */
    public String getStageLabel() {
        if (isVisualMode()) {
            String[] labels = {"画出：" + config.optString("amountLabel"), "换算成厘米", "换算成米", "换单位，看长度"};
            return labels[stageOf(config, host.values())];
        }
        return config.optJSONArray("stageDisplay").optString(stageOf(config, host.values()));
    }

    /**
     * Locks in the drawing only at stage 0 and only when the drawn steps times 10 equal targetCm;
     * otherwise the drawRepair prompt plays and nothing changes. Example: target 120 needs slot 0
     * to hold 12.
     */
    public void confirmDraw() {
        if (!host.isInteractive() || stageOf(config, host.values()) != 0) return;
        if (host.values().optInt(0) * 10 != config.optInt("targetCm")) {
            reportRepair("drawRepair");
            return;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(host.values());
        try {
            // Sets the confirmed flag; once the host accepts the array, stageOf moves to 1.
            next.put(1, 1);
        } catch (JSONException ignored) {
            return;
        }
        host.submitValues(next);
    }

    /**
     * Records the typed answer for stage 1 (centimetres) or stage 2 (metres stored in hundredths).
     * Unparseable text plays formatRepair and stores nothing; a parseable but wrong value is
     * stored anyway and plays cmRepair or mRepair, so stageOf stays on the same stage. Only a
     * correct answer reaches the keyboard-hiding step.
     */
    public void commitInput(String text) {
        int currentStage = stageOf(config, host.values());
        if (!host.isInteractive() || (currentStage != 1 && currentStage != 2)) return;
        int value = parseLength(text, currentStage == 2);
        if (value < 0) {
            reportRepair("formatRepair");
            return;
        }
        JSONArray next = PlayLabWorkshopView.copyArray(host.values());
        try {
            // currentStage + 1 picks the slot: stage 1 writes slot 2, stage 2 writes slot 3.
            next.put(currentStage + 1, value);
        } catch (JSONException ignored) {
            return;
        }
        // If the host refuses the array, no prompt plays for a value that was not stored.
        if (!host.submitValues(next)) return;
        if (value != config.optInt("targetCm")) {
            reportRepair(currentStage == 1 ? "cmRepair" : "mRepair");
            return;
        }
        // A correct answer hides the soft keyboard and drops focus from the field.
        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    /**
     * Stores reason 0 or 1 at stage 3 and ignores any other index. A wrong choice is still stored
     * and plays reasonRepair, and isComplete stays false until the reasonAnswer index is chosen.
     */
    public void selectReason(int reason) {
        if (!host.isInteractive() || stageOf(config, host.values()) != 3 || reason < 0 || reason > 1) return;
        JSONArray next = PlayLabWorkshopView.copyArray(host.values());
        try {
            next.put(4, reason);
        } catch (JSONException ignored) {
            return;
        }
        if (host.submitValues(next) && reason != config.optInt("reasonAnswer")) reportRepair("reasonRepair");
    }

    /**
     * Ends any drag in progress: clearing the preview makes onDraw fall back to the stored length,
     * and the parent may intercept touches again.
     */
    public void resetBoard() {
        board.dragging = false;
        board.previewValue = -1;
        board.invalidate();
        if (board.getParent() != null) board.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Meant to be called after each change: option controls are rebuilt only when the stage
     * differs from the one last built, while the input text, summary, enabled state and reason
     * selection are refreshed on every call.
     */
    public void rebuildStage() {
        int nextStage = stageOf(config, host.values());
        if (isVisualMode()) {
            summaryView.setTextSize(14);
            int padding = Math.round(4 * getResources().getDisplayMetrics().density);
            summaryView.setPadding(padding, padding, padding, padding);
            // Visual mode gives the board 180dp while drawing and 128dp afterwards; onMeasure
            // applies the same rule again on each measure pass.
            board.getLayoutParams().height = Math.round((nextStage == 0 ? 180 : 128) * getResources().getDisplayMetrics().density);
        }
        if (nextStage != stage) {
            // Stages 2 and 3 start in metres; at stage 3 the toggle can flip this until the stage
            // changes again.
            useMeters = nextStage >= 2;
            stage = nextStage;
            lastInputValue = -2;
            if (isVisualMode() && nextStage > 0) {
                // Deferred to a later pass so the options have a size to scroll into view; skipped
                // if by then the view is detached, not interactive or on another stage.
                post(() -> {
                    if (isAttachedToWindow() && host.isInteractive() && stageOf(config, host.values()) == nextStage) optionsContainer.requestRectangleOnScreen(
                        new Rect(0, 0, optionsContainer.getWidth(), optionsContainer.getHeight()), true);
                });
            }
            // Old controls are dropped along with inputField, which is recreated only for stages 1
            // and 2.
            optionsContainer.removeAllViews();
            inputField = null;
            if (nextStage == 0) {
                LinearLayout row = new LinearLayout(getContext());
                row.setBaselineAligned(false);
                optionsContainer.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                // Less and more buttons move the drawn length by one 10 cm step; commitDrawing
                // refuses values below 0 or above 30, and the buttons are also disabled at those
                // ends further down.
                for (int direction : new int[]{-1, 1}) {
                    TextView step = addOption(getContext().getString(direction < 0 ? R.string.zz_unit_less : R.string.zz_unit_more),
                        "unit-step:" + direction, row, () -> commitDrawing(host.values().optInt(0) + direction));
                    LayoutParams params = (LayoutParams) step.getLayoutParams();
                    // Width 0 with weight 1 splits the row evenly between the two buttons.
                    params.width = 0;
                    params.weight = 1;
                    step.setLayoutParams(params);
                }
                // Visual mode has no confirm button; tryConfirm does that job there.
                if (!isVisualMode()) addOption(getContext().getString(R.string.zz_unit_confirm), "unit-confirm", optionsContainer, this::confirmDraw);
            } else if (nextStage < 3) {
                inputField = new EditText(getContext());
                inputField.setTag("unit-input");
                inputField.setSingleLine(true);
                inputField.setTextColor(resolveColor(R.color.zz_guided_ink));
                inputField.setHintTextColor(resolveColor(R.color.zz_game_ink));
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_unit_body));
                inputField.setMinHeight(resolveDimen(R.dimen.zz_unit_touch));
                // Stage 2 allows a decimal point for metres such as 1.25; stage 1 takes digits
                // only.
                inputField.setInputType((nextStage == 2 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | InputType.TYPE_CLASS_NUMBER);
                // Seven characters fit the longest form parseLength accepts: four digits, a point
                // and two decimals.
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                inputField.setHint(nextStage == 1 ? R.string.zz_unit_cm_input : R.string.zz_unit_m_input);
                inputField.setContentDescription(getContext().getString(nextStage == 1 ? R.string.zz_unit_cm_input : R.string.zz_unit_m_input));
                inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // The Done action commits the text; in visual mode it is ignored if the stage has
                // changed since this field was built, and returning false then leaves the action
                // to the editor.
                inputField.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE && (!isVisualMode() || stageOf(config, host.values()) == nextStage))
                        commitInput(view.getText().toString());
                    else return false;
                    return true;
                });
                optionsContainer.addView(inputField, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                int existing = host.values().optInt(nextStage + 1);
                // Prefills a stored answer; metre answers are shown from hundredths, so 120
                // becomes 1.2 and 100 becomes 1.
                if (existing >= 0) inputField.setText(nextStage == 1 ? String.valueOf(existing) : BigDecimal.valueOf(existing, 2).stripTrailingZeros().toPlainString());
                if (!isVisualMode()) addOption(getContext().getString(R.string.zz_unit_record), "unit-record", optionsContainer,
                    () -> { if (inputField != null) commitInput(inputField.getText().toString()); });
            } else {
                // The stage-3 toggle only redraws the ruler in the other unit and stores nothing.
                String toggleLabel = isVisualMode() ? "厘米 ↔ 米" : getContext().getString(R.string.zz_unit_toggle);
                addOption(toggleLabel, "unit-toggle", optionsContainer, () -> {
                    useMeters = !useMeters;
                    board.invalidate();
                });
                JSONArray reasons = config.optJSONArray("reasons");
                // Outside visual mode reasons stack in the options column; visual mode puts them
                // side by side in a row of their own.
                LinearLayout reasonRow = optionsContainer;
                if (isVisualMode()) {
                    reasonRow = new LinearLayout(getContext());
                    reasonRow.setBaselineAligned(false);
                    optionsContainer.addView(reasonRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                for (int i = 0; i < reasons.length(); i++) {
                    int reason = i;
                    // Visual mode replaces the config texts with fixed labels chosen by whether
                    // the index equals reasonAnswer, and keeps the config text as the content
                    // description.
                    String label = isVisualMode() ? (reason == config.optInt("reasonAnswer") ? "长度没变" : "线段变长") : reasons.optString(i);
                    TextView option = addOption(label, "unit-reason:" + i, reasonRow, () -> selectReason(reason));
                    if (isVisualMode()) {
                        option.setTextSize(16);
                        option.setContentDescription(reasons.optString(i));
                        // The card, 82 by 58 dp, sits above the label; its second argument is 1
                        // for the reasonAnswer index and 0 otherwise.
                        Drawable card = new ReasonIconDrawable(getContext(), reason == config.optInt("reasonAnswer") ? 1 : 0, null);
                        card.setBounds(0, 0, Math.round(82 * getResources().getDisplayMetrics().density), Math.round(58 * getResources().getDisplayMetrics().density));
                        option.setCompoundDrawables(null, card, null, null);
                        LayoutParams params = (LayoutParams) option.getLayoutParams();
                        params.width = 0;
                        params.weight = 1;
                        option.setLayoutParams(params);
                    }
                    // Raises only the top padding to the selection inset, keeping the other sides.
                    option.setPadding(option.getPaddingLeft(), resolveDimen(R.dimen.zz_compare_selection_inset),
                        option.getPaddingRight(), option.getPaddingBottom());
                }
            }
        }
        // Writes the stored answer into the field only when it differs from the last value
        // written, so text being typed is not overwritten on every refresh; a slot of -1 empties
        // the field.
        if (inputField != null) {
            int value = host.values().optInt(nextStage + 1);
            if (value != lastInputValue) {
                lastInputValue = value;
                inputField.setText(value < 0 ? "" : nextStage == 1 ? String.valueOf(value) : BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString());
            }
        }
        // Stage 0 shows the drawn length in cm, stage 1 the amount to convert, and later stages
        // the fixed target in cm.
        summaryView.setText(nextStage == 0 ? getContext().getString(R.string.zz_unit_drawing, host.values().optInt(0) * 10)
            : nextStage == 1 ? config.optString("amountLabel")
            : getContext().getString(R.string.zz_unit_fixed, config.optInt("targetCm")));
        // Every control follows the host's interactive flag; the step buttons are then narrowed
        // further at the 0 and 30 ends.
        setEnabledRecursive(optionsContainer, host.isInteractive());
        if (nextStage == 0) {
            findViewWithTag("unit-step:-1").setEnabled(host.isInteractive() && host.values().optInt(0) > 0);
            findViewWithTag("unit-step:1").setEnabled(host.isInteractive() && host.values().optInt(0) < 30);
        }
        // Marks the stored reason as selected; with -1 stored, neither option is selected.
        if (nextStage == 3) for (int i = 0; i < 2; i++) findViewWithTag("unit-reason:" + i).setSelected(host.values().optInt(4) == i);
        board.invalidate();
    }

    public String getStageSpeech() {
        return config.optJSONArray("stageSpeech").optString(stageOf(config, host.values()));
    }

    /**
     * Plays and reports the stage speech, then scrolls so the top of the options, up to two touch
     * heights, is visible.
     */
    public void speakStage() {
        host.playVoice(getStageSpeech(), true);
        host.reportEvent(getStageSpeech());
        optionsContainer.requestRectangleOnScreen(new Rect(0, 0, optionsContainer.getWidth(),
            Math.min(optionsContainer.getHeight(), resolveDimen(R.dimen.zz_unit_touch) * 2)), true);
    }

    /**
     * Changes the drawn length at stage 0 and reports whether the host accepted it. Any new length
     * starts a fresh array with the flag and answers cleared; out-of-range or unchanged values
     * return false without calling the host.
     */
    public boolean commitDrawing(int value) {
        if (!host.isInteractive() || stageOf(config, host.values()) != 0 || value < 0 || value > 30 || value == host.values().optInt(0)) return false;
        JSONArray next = new JSONArray().put(value).put(0).put(-1).put(-1).put(-1);
        if (!host.submitValues(next)) return false;
        return true;
    }

    /**
     * Converts typed text to the stored integer: whole centimetres, or metres times 100 with at
     * most two decimals, and -1 for anything else. Examples: 150 in cm gives 150, 1.5 in metres
     * gives 150, 2.35 gives 235, and 150 in metres gives 15000, which is over 9999 and so
     * rejected.
     */
    public static int parseLength(String text, boolean meters) {
        if (text == null || !text.trim().matches(meters ? "[0-9]{1,4}(\\.[0-9]{1,2})?" : "[0-9]{1,4}")) return -1;
        try {
            // The regex allows at most two decimals, so multiplying by 100 leaves an integer that
            // intValueExact can return.
            int value = new BigDecimal(text.trim()).multiply(BigDecimal.valueOf(meters ? 100 : 1)).intValueExact();
            return value <= 9999 ? value : -1;
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Builds a touch-sized button and adds it to target. The stage at build time is captured so
     * that, in visual mode, taps on controls left from an earlier stage do nothing; in both modes
     * taps do nothing while the host is not interactive.
     */
    public final TextView addOption(String label, String tag, LinearLayout target, Runnable action) {
        TextView option = createLabel(label);
        option.setTag(tag);
        option.setMinHeight(resolveDimen(R.dimen.zz_unit_touch));
        option.setFocusable(true);
        option.setBackground(new ButtonBackground(option, false));
        int stage = stageOf(config, host.values());
        option.setOnClickListener(view -> {
            if (host.isInteractive() && (!isVisualMode() || stageOf(config, host.values()) == stage)) action.run();
        });
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Half a gap on every side gives a full gap between neighbouring buttons.
        int margin = resolveDimen(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        target.addView(option, params);
        return option;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(resolveColor(R.color.zz_guided_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_unit_body));
        label.setGravity(Gravity.CENTER);
        int p = resolveDimen(R.dimen.zz_game_gap);
        label.setPadding(p, p, p, p);
        return label;
    }

    /**
     * Applies the flag to the view and each descendant, since disabling a ViewGroup does not
     * disable its children.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setEnabledRecursive(((ViewGroup) view).getChildAt(i), enabled);
    }

    /**
     * Looks up the repair text by config key, then plays it with interrupt set and reports it.
     */
    private void reportRepair(String key) {
        String text = config.optString(key);
        host.playVoice(text, true);
        host.reportEvent(text);
    }

    private int resolveColor(int id) { return getContext().getColor(id); }

    private int resolveDimen(int id) { return getResources().getDimensionPixelSize(id); }

    @Override
    public boolean accepts(int height) {
        int clean = height > 0 ? height : Integer.MAX_VALUE;
        if (clean == maxHeight) return false;
        maxHeight = clean;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resetting to the natural height first keeps a smaller size from an earlier capped pass
        // from carrying over.
        board.getLayoutParams().height = isVisualMode() ? Math.round((stage == 0 ? 180 : 128) * getResources().getDisplayMetrics().density)
            : resolveDimen(R.dimen.zz_unit_board);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeight < Integer.MAX_VALUE) {
            int extra = getMeasuredHeight() - board.getMeasuredHeight();
            int boardMinimum = Math.round(88 * getResources().getDisplayMetrics().density);
            board.getLayoutParams().height = Math.max(boardMinimum, Math.min(board.getMeasuredHeight(), maxHeight - extra));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final class MeasureBoard extends View {
        public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        /**
         * True from a touch-down on the handle until that gesture ends.
         */
        public boolean dragging;
        /**
         * Host array as text at touch-down in visual mode; a mismatch later abandons the drag.
         */
        public String lastValues;
        /**
         * Length in steps drawn during a visual-mode drag; -1 means draw the stored length.
         */
        public int previewValue = -1;

        public MeasureBoard() {
            super(UnitModule.this.getContext());
            setTag("unit-board");
            ViewCoachHint.setGesture(this, "drag");
            setContentDescription(config.optString("prompt"));
        }

        @Override
        public boolean performClick() {
            // Called at the end of a drag so accessibility services see the gesture as a click;
            // the result is always reported as handled.
            super.performClick();
            return true;
        }

        @Override
        public void onDetachedFromWindow() {
            // Visual mode drops any drag in progress when the board leaves the window.
            if (isVisualMode()) resetBoard();
            super.onDetachedFromWindow();
        }

        /**
         * Maps a length in cm (0 to 300) to an x between the insets; callers pass steps times 10.
         * Example: width 640 and inset 20 put 150 cm at 20 + 600 × 150 / 300 = 320.
         */
        public float xForValue(int value) {
            float inset = resolveDimen(R.dimen.zz_unit_inset);
            return inset + (getWidth() - inset * 2) * value / 300f;
        }

        @Override
        public void onDraw(android.graphics.Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            float h = getHeight();
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(resolveColor(R.color.zz_guided_paper));
            canvas.drawRect(0, 0, getWidth(), h, paint);
            int target = config.optInt("targetCm");
            // One block per 100 cm up to the target, the last cut at the target: target 250 gives
            // blocks 0–100, 100–200 and 200–250.
            for (int value = 0; value < target; value += 100) {
                paint.setColor(resolveColor(value % 200 == 0 ? R.color.zz_guided_green : R.color.zz_mw_wood));
                if (isVisualMode()) {
                    ReasonIconDrawable.drawWoodPiece(getContext(), canvas, 0, xForValue(value), h * 0.16f,
                        xForValue(Math.min(target, value + 100)), h * 0.31f, true);
                    paint.setColor(resolveColor(R.color.zz_guided_ink));
                    paint.setStrokeWidth(density);
                    // A thin divider marks where each wood piece starts.
                    canvas.drawLine(xForValue(value), h * 0.14f, xForValue(value), h * 0.33f, paint);
                } else {
                    canvas.drawRoundRect(xForValue(value), h * 0.16f, xForValue(Math.min(target, value + 100)), h * 0.31f, 3 * density, 3 * density, paint);
                }
            }
            paint.setColor(resolveColor(R.color.zz_guided_ink));
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(xForValue(0), h * 0.5f, xForValue(300), h * 0.5f, paint);
            paint.setTextSize(isVisualMode() ? Math.min(getResources().getDimension(R.dimen.zz_unit_tick), 18 * density)
                : getResources().getDimension(R.dimen.zz_unit_tick));
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            // Ticks every 10 cm, longer at each metre, where the label reads 0, 100, 200, 300 in
            // centimetres or 0, 1, 2, 3 in metres.
            for (int value = 0; value <= 300; value += 10) {
                canvas.drawLine(xForValue(value), h * 0.5f, xForValue(value), h * (value % 100 == 0 ? 0.6f : 0.55f), paint);
                if (value % 100 == 0) canvas.drawText(useMeters ? String.valueOf(value / 100) : String.valueOf(value),
                    xForValue(value), h * (isVisualMode() ? 0.75f : 0.72f), paint);
            }
            paint.setColor(resolveColor(R.color.zz_guided_green));
            paint.setStrokeWidth(5 * density);
            // Slot 0 counts 10 cm steps, hence the multiply by 10 below.
            int value = isVisualMode() && previewValue >= 0 ? previewValue : host.values().optInt(0);
            canvas.drawLine(xForValue(0), h * 0.87f, xForValue(value * 10), h * 0.87f, paint);
            canvas.drawCircle(xForValue(value * 10), h * 0.87f, 10 * density, paint);
            paint.setColor(resolveColor(R.color.zz_guided_ink));
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            // In visual mode the label is moved down to at least its text ascent plus 2dp so its
            // top is not clipped.
            canvas.drawText(getContext().getString(useMeters ? R.string.zz_unit_m : R.string.zz_unit_cm),
                getWidth() - resolveDimen(R.dimen.zz_unit_inset),
                isVisualMode() ? Math.max(h * 0.1f, -paint.ascent() + 2 * density) : h * 0.1f,
                paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Visual mode previews while dragging and commits only on release; the code below
            // commits on every move.
            if (isVisualMode()) return handleDrag(event);
            if (!host.isInteractive() || stageOf(config, host.values()) != 0) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // A drag starts only when the touch lands within half a touch size of the handle
                // on both axes; other touches are left to the parent.
                if (Math.abs(event.getX() - xForValue(host.values().optInt(0) * 10)) > resolveDimen(R.dimen.zz_unit_touch) / 2f
                    || Math.abs(event.getY() - getHeight() * 0.87f) > resolveDimen(R.dimen.zz_unit_touch) / 2f) return false;
                dragging = true;
                // Stops a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    resetBoard();
                    return true;
                }
                return false;
            }
            if (!dragging) return false;
            float startX = xForValue(0);
            float endX = xForValue(300);
            // Converts x to 10 cm steps, rounded and clamped to 0–30; max(1, …) avoids dividing by
            // a zero span. Example: span 20 to 620 and x 330 gives 310 × 30 / 600 = 15.5, rounded
            // to 16, so 160 cm.
            int value = Math.max(0, Math.min(30, Math.round((event.getX() - startX) * 30 / Math.max(1, endX - startX))));
            // Each move stores the length at once; commitDrawing skips unchanged values, so
            // repeated moves within one step do not reach the host.
            commitDrawing(value);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                resetBoard();
                performClick();
            }
            return true;
        }

        /**
         * Visual-mode drag: moves only update previewValue and redraw, and the length is stored on
         * release inside the board. A second pointer, a cancel, leaving stage 0, losing
         * interactivity or any change to the host's array abandons the drag without storing
         * anything.
         */
        public final boolean handleDrag(MotionEvent event) {
            int action = event.getActionMasked();
            if (!host.isInteractive() || stageOf(config, host.values()) != 0) {
                resetBoard();
                return false;
            }
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
                resetBoard();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                if (Math.abs(event.getX() - xForValue(host.values().optInt(0) * 10)) > resolveDimen(R.dimen.zz_unit_touch) / 2f
                    || Math.abs(event.getY() - getHeight() * 0.87f) > resolveDimen(R.dimen.zz_unit_touch) / 2f) return false;
                dragging = true;
                previewValue = host.values().optInt(0);
                lastValues = host.values().toString();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (!dragging) return false;
            // A change to the host's array since touch-down ends the drag.
            if (!lastValues.equals(host.values().toString())) {
                resetBoard();
                return true;
            }
            float startX = xForValue(0);
            float endX = xForValue(300);
            int value = Math.max(0, Math.min(30, Math.round((event.getX() - startX) * 30 / Math.max(1, endX - startX))));
            if (action == MotionEvent.ACTION_MOVE) {
                previewValue = value;
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Releasing outside the board discards the preview and keeps the stored length.
                boolean inside = event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
                resetBoard();
                if (inside) {
                    commitDrawing(value);
                    performClick();
                }
            }
            return true;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Visual mode clears the drag and any preview when the window loses focus.
            if (isVisualMode() && !hasWindowFocus) resetBoard();
        }
    }

    /**
     * Owner of the five-slot array: values returns the current array, submitValues offers a
     * changed one and reports whether it was taken, and isInteractive gates each edit in this
     * module.
     */
    public interface MeasureHost {
        JSONArray values();
        boolean submitValues(JSONArray values);
        void playVoice(String text, boolean interrupt);
        void reportEvent(String text);
        boolean isInteractive();
    }
}
