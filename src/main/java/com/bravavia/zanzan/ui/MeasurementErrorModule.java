/*
 * Runs a nine-stage measurement exercise over a ten-slot integer answer array that is read from
 * and saved through a RepairController. The static checks validate that array, and errorStage
 * turns it into the current stage: three readings, three two-way choices, two alignment flags, a
 * recheck reading, and a final choice. updateStage rebuilds the caption, records, inputs and
 * options from that stage, and every input path writes a modified copy through saveAnswers,
 * showing a repair hint on a wrong or malformed answer. ErrorBoardView draws the rulers and, at
 * stage 6 only, turns a drag of the left ruler's handle into the origin flag. A
 * "visualMeasurement343" config flag switches labels, drawing, drag handling and height-limited
 * measuring.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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
public final class MeasurementErrorModule extends LinearLayout implements IndexCheck {
    /**
     * Host contract: values() supplies the ten-slot array, saveAnswers receives a full modified
     * copy and reports whether it was stored, and showHint/speak carry repair text. isAnswerable
     * gates every input path here.
     */
    public interface RepairController {
        boolean isAnswerable();
        JSONArray values();
        boolean saveAnswers(JSONArray next);
        void showHint(String text, boolean negative);
        void speak(String text);
    }

    /**
     * Read-only source of expected readings, tolerance, answers, captions and hint strings, looked
     * up by fixed keys in the methods below.
     */
    public final JSONObject config;
    public final RepairController controller;
    public final ErrorBoardView boardView;
    public final TextView captionView;
    public final TextView recordsView;
    public final LinearLayout choicesLayout;
    /**
     * Present only while the stage takes a typed reading (stages 0–2 and 7). It is null otherwise,
     * so readers must null-check it.
     */
    public EditText inputField;
    /**
     * Starts at -1, which no stage equals, so the constructor's first updateStage always builds
     * the stage controls.
     */
    public int lastStage = -1;
    /**
     * Last stored value copied into inputField. -2 differs from every stored value, including -1
     * for "empty", so the first sync after a rebuild always writes the text.
     */
    public int lastInput = -2;
    /**
     * Height budget given through accepts. Integer.MAX_VALUE means no limit, and in that case
     * onMeasure keeps the board's preferred height.
     */
    public int maxHeight = Integer.MAX_VALUE;

    /**
     * Builds the caption, board, records and choices column in that order, then calls updateStage
     * once so the controls match the stored answers before the view is shown.
     */
    public MeasurementErrorModule(Context context, JSONObject config, RepairController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setOrientation(VERTICAL);
        setBackgroundColor(resolveColor(R.color.zz_guided_paper));
        captionView = createLabel("");
        captionView.setTag("error-caption");
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        boardView = new ErrorBoardView();
        addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_error_board)));
        recordsView = createLabel("");
        recordsView.setTag("error-records");
        addView(recordsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        choicesLayout = new LinearLayout(context);
        choicesLayout.setOrientation(VERTICAL);
        addView(choicesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateStage();
    }

    /**
     * Falls back to stage 0 for any array that fails isValidAnswers, so callers always get an
     * index from 0 to 8.
     */
    public static int errorStage(JSONObject config, JSONArray values) {
        return isValidAnswers(config, values) ? firstErrorStep(config, values) : 0;
    }

    /**
     * Slots 0–2 are readings checked against expectedReadings, slots 3–5 are choices compared with
     * answers[0..2], slots 6–7 are flags that must both be 1, and slot 8 is the recheck reading.
     * For example, correct readings, choices matching answers, and flags [1,0] give 6. The result
     * is never 9: slot 9 is judged only by isRecheckMatched.
     */
    public static int firstErrorStep(JSONObject config, JSONArray values) {
        for (int index = 0; index < 3; index++) {
            if (!isReadingCorrect(config, index, values.optInt(index))) {
                return index;
            }
        }
        for (int index = 3; index < 6; index++) {
            if (values.optInt(index) != config.optJSONArray("answers").optInt(index - 3)) {
                return index;
            }
        }
        if (values.optInt(6) != 1 || values.optInt(7) != 1) {
            return 6;
        }
        return isReadingCorrect(config, 8, values.optInt(8)) ? 8 : 7;
    }

    /**
     * Complete only once stage 8 is reached and slot 9 equals answers[3]. Until then stage 8 stays
     * current whatever slot 9 holds.
     */
    public static boolean isRecheckMatched(JSONObject config, JSONArray values) {
        return isValidAnswers(config, values)
                && firstErrorStep(config, values) == 8
                && values.optInt(9) == config.optJSONArray("answers").optInt(3);
    }

    /**
     * The first loop checks integrality and ranges. The second requires every slot after the
     * current stage's own slot to still hold its untouched default.
     */
    public static boolean isValidAnswers(JSONObject config, JSONArray values) {
        if (values == null || values.length() != 10) return false;
        for (int index = 0; index < 10; index++) {
            Object value = values.opt(index);
            // Flags 6–7 allow only 0 or 1. Readings (0–2, 8) allow -1 to 9999, where 9999 is the
            // largest parseTenths can yield. Choices (3–5, 9) allow -1 to 1.
            int min = index == 6 || index == 7 ? 0 : -1;
            int max = index < 3 || index == 8 ? 9999 : 1;
            // Comparing doubleValue with intValue rejects fractional values such as 1.5, and
            // values whose int conversion changes them.
            if (!(value instanceof Number)
                    || ((Number) value).doubleValue() != ((Number) value).intValue()
                    || values.optInt(index) < min
                    || values.optInt(index) > max) {
                return false;
            }
        }
        int errorStep = firstErrorStep(config, values);
        // Maps the stage to the last slot it may have written. Stage 6 covers both flags (slot 7),
        // stage 7 the recheck (slot 8), and stage 8 the final choice (slot 9). Example: stage 1
        // gives 1, so slots 2–5, 8 and 9 must be -1 and flags 6–7 must be 0.
        int lastResolved = errorStep < 6 ? errorStep : errorStep == 6 ? 7 : errorStep == 7 ? 8 : 9;
        for (int index = lastResolved + 1; index < 10; index++) {
            int expected = index == 6 || index == 7 ? 0 : -1;
            if (values.optInt(index) != expected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Slot 8 compares with targetTenths, other slots with expectedReadings. With expected 123 and
     * tolerance 1, values 122–124 pass, and -1 (unanswered) always fails.
     */
    public static boolean isReadingCorrect(JSONObject config, int index, int value) {
        int expected = index == 8 ? config.optInt("targetTenths")
                : config.optJSONArray("expectedReadings").optInt(index);
        return value >= 0 && Math.abs(value - expected) <= config.optInt("toleranceTenths");
    }

    /**
     * Accepts only one to three digits, a point and exactly one decimal, after trimming. "12.3"
     * gives 123, while "12", "12.34" and "1234.5" give -1, the value callers treat as malformed.
     */
    public static int parseTenths(String text) {
        if (text == null || !text.trim().matches("[0-9]{1,3}\\.[0-9]")) {
            return -1;
        }
        try {
            return new BigDecimal(text.trim()).movePointRight(1).intValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Inverse of parseTenths for display: 123 gives "12.3" and 5 gives "0.5".
     */
    public static String formatTenths(int tenths) {
        return BigDecimal.valueOf(tenths, 1).toPlainString();
    }

    /**
     * Safe to call repeatedly. Controls are rebuilt only when the stage changes, while text,
     * selection and enabled states are refreshed on every call from the controller's current
     * values.
     */
    public void updateStage() {
        int stage = errorStage(config, controller.values());
        if (isVisualMeasurement()) {
            float density = getResources().getDisplayMetrics().density;
            captionView.setTextSize(13);
            captionView.setBackgroundColor(resolveColor(R.color.zz_guided_paper));
            int pad = Math.round(3 * density);
            captionView.setPadding(pad, pad, pad, pad);
            // The board is hidden for the final choice. Choice stages 3–5 use a shorter 140dp
            // board showing a single ruler, and other stages use 260dp with two stacked rulers.
            boardView.setVisibility(stage == 8 ? View.GONE : View.VISIBLE);
            boardView.getLayoutParams().height = Math.round((stage >= 3 && stage <= 5 ? 140 : 260) * density);
        }
        boolean stageChanged = stage != lastStage;
        if (stageChanged) {
            lastStage = stage;
            // Forces the new input field to be filled from the stored value below.
            lastInput = -2;
            // Scrolls the new controls into view after layout. The posted check drops the request
            // if the view was detached, input was locked, or the stage moved on before it ran.
            if (isVisualMeasurement() && stage > 0 && stage != 6) {
                post(() -> {
                    if (isAttachedToWindow() && controller.isAnswerable() && errorStage(config, controller.values()) == stage) {
                        choicesLayout.requestRectangleOnScreen(new Rect(0, 0, choicesLayout.getWidth(), choicesLayout.getHeight()), true);
                    }
                });
            }
            choicesLayout.removeAllViews();
            inputField = null;
            // Typed-reading stages: 0–2 fill slots 0–2, and stage 7 fills the recheck slot 8.
            if (stage < 3 || stage == 7) {
                inputField = new EditText(getContext());
                inputField.setTag("error-input");
                inputField.setSingleLine(true);
                inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_error_body));
                inputField.setTextColor(resolveColor(R.color.zz_guided_ink));
                inputField.setHintTextColor(resolveColor(R.color.zz_game_ink));
                inputField.setMinHeight(dimenPx(R.dimen.zz_error_touch));
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
                inputField.setHint(R.string.zz_error_input);
                inputField.setContentDescription(getContext().getString(R.string.zz_error_input));
                inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // The Done key submits the text, but in visual mode only while the stage this
                // field was built for is still current. Otherwise the action is left to the
                // default handling.
                inputField.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            && (!isVisualMeasurement() || errorStage(config, controller.values()) == stage)) {
                        submitReading(view.getText().toString());
                        return true;
                    }
                    return false;
                });
                choicesLayout.addView(inputField, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Non-visual mode adds an explicit record button. It reads inputField at tap time
                // and skips if the field has since been removed.
                if (!isVisualMeasurement()) {
                    addErrorOption(getContext().getString(R.string.zz_error_record),
                            "error-record", () -> {
                                EditText field = inputField;
                                if (field != null) {
                                    submitReading(field.getText().toString());
                                }
                            });
                }
            } else if (stage == 6) {
                addErrorOption(getContext().getString(R.string.zz_error_origin), "error-origin", () -> applyOriginChoice(0));
                addErrorOption(getContext().getString(R.string.zz_error_view), "error-view", () -> applyOriginChoice(1));
            } else {
                // Maps stages 3, 4, 5 and 8 to choices groups 0–3. The same group index selects
                // answers and choiceRepairs in applyChoice.
                int kind = stage == 8 ? 3 : stage - 3;
                org.json.JSONArray choices = config.optJSONArray("choices").optJSONArray(kind);
                for (int index = 0; index < choices.length(); index++) {
                    // Visual mode shows fixed short labels from a built-in table per group and
                    // keeps the config wording as the content description. Other modes show the
                    // config text directly.
                    String visualLabels = isVisualMeasurement()
                            ? new String[][]{{"整数位", "小数首位"}, {"零点未齐", "木片变短"},
                                    {"换了单位", "斜看刻度"}, {"仍有差异", "完全准确"}}[kind][index]
                            : choices.optString(index);
                    // Copied into a final local so each lambda keeps its own option index rather
                    // than the loop variable.
                    int choiceIndex = index;
                    TextView choice = addErrorOption(visualLabels, "error-choice:" + index,
                            () -> applyChoice(choiceIndex));
                    if (isVisualMeasurement()) {
                        choice.setTextSize(16);
                        choice.setContentDescription(choices.optString(index));
                        // Icon ids run 2+2*group+index, so group 0 uses 2–3 and group 3 uses 8–9.
                        // The first stored reading is passed for the icon's text.
                        Drawable icon = new ReasonIconDrawable(getContext(),
                                kind * 2 + 2 + index, formatTenths(controller.values().optInt(0)));
                        icon.setBounds(0, 0,
                                Math.round(82 * getResources().getDisplayMetrics().density),
                                Math.round(48 * getResources().getDisplayMetrics().density));
                        choice.setCompoundDrawables(null, icon, null, null);
                    }
                    choice.setPadding(choice.getPaddingLeft(),
                            dimenPx(R.dimen.zz_compare_selection_inset),
                            choice.getPaddingRight(), choice.getPaddingBottom());
                }
            }
        }
        // Visual mode lays a pair of options side by side with equal weight. Once they are moved
        // into a row, the column holds one child, so later calls skip this block.
        if (isVisualMeasurement() && choicesLayout.getChildCount() == 2
                && choicesLayout.getChildAt(0) instanceof TextView
                && (String.valueOf(choicesLayout.getChildAt(0).getTag()).startsWith("error-choice:")
                        || stage == 6)) {
            View first = choicesLayout.getChildAt(0);
            View second = choicesLayout.getChildAt(1);
            choicesLayout.removeAllViews();
            LinearLayout row = new LinearLayout(getContext());
            row.setBaselineAligned(false);
            choicesLayout.addView(row, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (View child : new View[] {first, second}) {
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                int margin = dimenPx(R.dimen.zz_game_gap) / 2;
                params.setMargins(margin, margin, margin, margin);
                row.addView(child, params);
            }
        }
        // Syncs the field only when the stored value differs from the last one copied in, so an
        // ordinary refresh does not overwrite what the user is typing. A -1 value shows an empty
        // field.
        if (inputField != null) {
            int value = controller.values().optInt(stage == 7 ? 8 : stage);
            if (lastInput != value) {
                lastInput = value;
                inputField.setText(value < 0 ? "" : formatTenths(value));
            }
        }
        // Visual mode shows the stage as a count out of nine (stage 0 reads "1 / 9"). Other modes
        // look up stageCaption by stage.
        captionView.setText(isVisualMeasurement() ? stage + 1 + " / 9"
                : config.optJSONArray("stageCaption").optString(stage));
        // Lists only readings that pass isReadingCorrect, so a wrong attempt never appears among
        // the records.
        StringBuilder records = new StringBuilder();
        for (int index = 0; index < 3; index++) {
            int value = controller.values().optInt(index);
            if (isReadingCorrect(config, index, value)) {
                if (records.length() > 0) records.append('\n');
                records.append(getContext().getString(
                        R.string.zz_error_row, index + 1, formatTenths(value)));
            }
        }
        if (stage == 8) {
            records.append('\n').append(getContext().getString(
                    R.string.zz_error_recheck, formatTenths(controller.values().optInt(8))));
        }
        // Visual mode discards the list built above and rebuilds it on one line, with a
        // per-reading marker and the recheck on its own line.
        if (isVisualMeasurement()) {
            records = new StringBuilder();
            for (int index = 0; index < 3; index++) {
                int value = controller.values().optInt(index);
                if (isReadingCorrect(config, index, value)) {
                    if (records.length() > 0) records.append("   ");
                    records.append(new String[] {"\u2460", "\u2461", "\u2462"}[index])
                            .append(formatTenths(value));
                }
            }
            if (stage == 8) {
                records.append("\n复测 ").append(formatTenths(controller.values().optInt(8)));
            }
            recordsView.setTextSize(14);
            int pad = Math.round(3 * getResources().getDisplayMetrics().density);
            recordsView.setPadding(pad, pad, pad, pad);
            recordsView.setBackgroundColor(resolveColor(R.color.zz_guided_paper));
        }
        recordsView.setText(records);
        // Hidden while no reading has been accepted, so an empty row takes no space.
        recordsView.setVisibility(records.length() > 0 ? View.VISIBLE : View.GONE);
        // Enables or disables the whole control tree at once. The stage-specific states below then
        // narrow it.
        setEnabledRecursive(choicesLayout, controller.isAnswerable());
        // Each alignment option stays enabled until its flag is 1 and then shows as selected, so
        // it cannot be applied twice. findViewWithTag still finds the options after they move into
        // the row.
        if (stage == 6) {
            findViewWithTag("error-origin").setEnabled(
                    controller.isAnswerable() && controller.values().optInt(6) == 0);
            findViewWithTag("error-origin").setSelected(controller.values().optInt(6) == 1);
            findViewWithTag("error-view").setEnabled(
                    controller.isAnswerable() && controller.values().optInt(7) == 0);
            findViewWithTag("error-view").setSelected(controller.values().optInt(7) == 1);
        }
        // Highlights the stored choice. A -1 value selects neither option, and slot 9 is used for
        // the final stage.
        if ((stage >= 3 && stage <= 5) || stage == 8) {
            for (int index = 0; index < 2; index++) {
                findViewWithTag("error-choice:" + index).setSelected(
                        controller.values().optInt(stage == 8 ? 9 : stage) == index);
            }
        }
        boardView.invalidate();
    }

    /**
     * Creates a labelled, focusable option with the standard margin and appends it to
     * choicesLayout. The action runs only while answers are accepted.
     */
    private TextView addErrorOption(String text, String tag, Runnable action) {
        TextView option = createLabel(text);
        option.setTag(tag);
        option.setMinHeight(dimenPx(R.dimen.zz_error_touch));
        option.setFocusable(true);
        option.setBackground(new ButtonBackground(option, false));
        // Bind taps to the stage that produced this option.
        final int stage = errorStage(config, controller.values());
        // In visual mode, a tap that arrives after the stage moved on is ignored, so a stale
        // option cannot write into the wrong slot.
        option.setOnClickListener(view -> {
            if (controller.isAnswerable()
                    && (!isVisualMeasurement() || errorStage(config, controller.values()) == stage)) {
                action.run();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        choicesLayout.addView(option, params);
        return option;
    }

    /**
     * Stores a 0/1 choice for stages 3–5 (slots 3–5) or stage 8 (slot 9) and does nothing at any
     * other stage. The display is not refreshed here; it changes on the next updateStage call.
     */
    public void applyChoice(int choice) {
        int stage = errorStage(config, controller.values());
        if (!controller.isAnswerable() || ((stage < 3 || stage > 5) && stage != 8)
                || choice < 0 || choice > 1) return;
        int index = stage == 8 ? 9 : stage;
        int configIndex = stage == 8 ? 3 : stage - 3;
        // Works on a copy so the controller's array changes only through a successful saveAnswers.
        JSONArray next = PlayLabWorkshopView.copyArray(controller.values());
        try {
            next.put(index, choice);
        } catch (JSONException ignored) {
            return;
        }
        if (!controller.saveAnswers(next)) {
            return;
        }
        // A wrong choice is still saved, which keeps the stage in place for another try, and the
        // matching choiceRepairs entry is shown and spoken. Example: answers[1] is 0 and choice 1
        // is saved at stage 4, so the stage stays 4 and the hint plays.
        if (choice != config.optJSONArray("answers").optInt(configIndex)) {
            String hint = config.optJSONArray("choiceRepairs").optString(configIndex);
            controller.showHint(hint, true);
            controller.speak(hint);
        }
    }

    /**
     * Sets slot 6 (choice 0) or slot 7 (choice 1) to 1. It returns false without saving outside
     * stage 6, while locked, for other choices, or when that flag is already set.
     */
    public boolean applyOriginChoice(int choice) {
        // Marks the origin (0) or view (1) fix as applied.
        if (!controller.isAnswerable()
                || errorStage(config, controller.values()) != 6 || choice < 0 || choice > 1) return false;
        if (controller.values().optInt(6 + choice) == 1) return false;
        JSONArray next = PlayLabWorkshopView.copyArray(controller.values());
        try {
            next.put(6 + choice, 1);
        } catch (JSONException ignored) {
            return false;
        }
        return controller.saveAnswers(next);
    }

    /**
     * Accepts typed readings only at stages 0–2 and 7. Text that fails parseTenths shows the
     * formatRepair hint and stores nothing. Example: "4.5" at stage 1 stores 45 in slot 1.
     */
    public void submitReading(String text) {
        int stage = errorStage(config, controller.values());
        if (!controller.isAnswerable() || (stage > 2 && stage != 7)) return;
        int reading = parseTenths(text);
        if (reading < 0) {
            submitRepair("formatRepair");
            return;
        }
        int index = stage == 7 ? 8 : stage;
        JSONArray next = PlayLabWorkshopView.copyArray(controller.values());
        try {
            next.put(index, reading);
        } catch (JSONException ignored) {
            return;
        }
        if (!controller.saveAnswers(next)) {
            return;
        }
        // An accepted reading hides the keyboard and drops focus. A wrong one stays saved, so the
        // stage does not advance, and the readingRepair hint is shown.
        if (isReadingCorrect(config, index, reading)) {
            InputMethodManager keyboard = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            clearFocus();
        } else {
            submitRepair("readingRepair");
        }
    }

    /**
     * Shows the config text under the given key as a negative hint and speaks it, without changing
     * any answers.
     */
    private void submitRepair(String key) {
        String hint = config.optString(key);
        controller.showHint(hint, true);
        controller.speak(hint);
    }

    /**
     * Walks the whole subtree, including the side-by-side row, so every nested option follows the
     * same state.
     */
    public final void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setEnabledRecursive(group.getChildAt(index), enabled);
            }
        }
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(resolveColor(R.color.zz_guided_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_error_body));
        label.setGravity(Gravity.CENTER);
        int padding = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    private int dimenPx(int resource) {
        return getResources().getDimensionPixelSize(resource);
    }

    private int resolveColor(int resource) {
        return getContext().getColor(resource);
    }

    /**
     * The visual label table has nine entries, one per stage 0–8, indexed by the current stage.
     * Other modes read stageDisplay instead.
     */
    public String getStageName() {
        if (isVisualMeasurement()) {
            final String[] labels = {"第1次读数", "第2次读数", "第3次读数", "哪一位是估读",
                    "为何读小了", "为何读大了", "对齐后再量", "再读一次", "能完全准确吗"};
            return labels[errorStage(config, controller.values())];
        }
        return config.optJSONArray("stageDisplay").optString(errorStage(config, controller.values()));
    }

    public String getStageSpeech() {
        return config.optJSONArray("stageSpeech").optString(errorStage(config, controller.values()));
    }

    /**
     * Replays the stage prompt and scrolls so that at most two touch heights of the controls come
     * into view.
     */
    public void repeatStage() {
        controller.showHint(getStageSpeech(), true);
        controller.speak(getStageSpeech());
        choicesLayout.requestRectangleOnScreen(new Rect(0, 0, choicesLayout.getWidth(),
                Math.min(choicesLayout.getHeight(), dimenPx(R.dimen.zz_error_touch) * 2)), true);
    }

    /**
     * Left-ruler start offset in tenths: 10 at stages 1 and 4, and at stage 6 while the origin
     * flag is 0; otherwise 0. The board draws it as one unit, and ACTION_DOWN looks for the handle
     * there.
     */
    public int getDragStart() {
        int stage = errorStage(config, controller.values());
        return stage == 1 || stage == 4 ? 10 : stage == 6
                && controller.values().optInt(6) == 0 ? 10 : 0;
    }

    /**
     * Right-ruler extra length in tenths: 8 at stages 2 and 5, and at stage 6 while the view flag
     * is 0; otherwise 0.
     */
    public int getDragEnd() {
        int stage = errorStage(config, controller.values());
        return stage == 2 || stage == 5 ? 8 : stage == 6
                && controller.values().optInt(7) == 0 ? 8 : 0;
    }

    /**
     * Stops any drag, redraws the resting position, and lets the parent intercept touches again.
     */
    public void endDrag() {
        boardView.dragging = false;
        boardView.invalidate();
        if (boardView.getParent() != null) {
            boardView.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Visual-mode helper that submits the field's text at typed-reading stages. It returns false
     * when the stage takes no typed input, so the caller can fall back to other handling.
     */
    public boolean commitInput() {
        int stage = errorStage(config, controller.values());
        if (!isVisualMeasurement() || (stage >= 3 && stage != 7)) {
            return false;
        }
        if (inputField != null) {
            submitReading(inputField.getText().toString());
        }
        return true;
    }

    /**
     * Every mode switch in this class reads this config flag.
     */
    public final boolean isVisualMeasurement() {
        return config.optBoolean("visualMeasurement343");
    }

    @Override
    public boolean accepts(int availableHeight) {
        if (!isVisualMeasurement()) return false;
        if (availableHeight <= 0) availableHeight = Integer.MAX_VALUE;
        if (availableHeight == maxHeight) return false;
        maxHeight = availableHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isVisualMeasurement()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int stage = errorStage(config, controller.values());
        float density = getResources().getDisplayMetrics().density;
        int preferredBoard = Math.round((stage >= 3 && stage <= 5 ? 140 : 260) * density);
        boardView.getLayoutParams().height = preferredBoard;
        boardView.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxHeight == Integer.MAX_VALUE || boardView.getVisibility() != View.VISIBLE) return;
        // Sums padding, the measured heights of visible non-board children, and the margins of all
        // visible children, the board's included.
        int fixedHeight = getPaddingTop() + getPaddingBottom();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            if (child != boardView) fixedHeight += child.getMeasuredHeight();
            ViewGroup.LayoutParams layout = child.getLayoutParams();
            if (layout instanceof ViewGroup.MarginLayoutParams) {
                fixedHeight += ((ViewGroup.MarginLayoutParams) layout).topMargin
                        + ((ViewGroup.MarginLayoutParams) layout).bottomMargin;
            }
        }
        // Example at density 2, stage 0: preferred 520px, minimum 288px. A 900px budget with 500px
        // fixed gives 400, so the board is re-measured at 400. A 700px budget gives only 200, so
        // the minimum of 288 applies.
        int minBoard = Math.round((stage >= 3 && stage <= 5 ? 88 : 144) * density);
        int available = Math.max(minBoard, maxHeight - fixedHeight);
        if (available < preferredBoard) {
            boardView.getLayoutParams().height = available;
            boardView.forceLayout();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Canvas for the two rulers. Its drag fields hold the live handle position, and dragSnapshot
     * holds the answers captured at touch-down.
     */
    public final class ErrorBoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public boolean dragging;
        public float dragValue;
        public String dragSnapshot;

        public ErrorBoardView() {
            super(MeasurementErrorModule.this.getContext());
            setTag("error-board");
            ViewCoachHint.setGesture(this, "drag");
            setContentDescription(getContext().getString(R.string.zz_error_board_description));
        }

        /**
         * Losing window focus in visual mode ends any drag, so the handle does not stay mid-drag.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (isVisualMeasurement() && !hasFocus) {
                endDrag();
            }
        }

        @Override
        public void onDetachedFromWindow() {
            if (isVisualMeasurement()) {
                endDrag();
            }
            super.onDetachedFromWindow();
        }

        /**
         * Maps a value in [0, span] onto the width inside the inset. Example: width 400, inset 20,
         * span 4, value 1 gives 20 + 360/4 = 110.
         */
        public float valueToX(float value, float span) {
            int inset = dimenPx(R.dimen.zz_error_inset);
            return inset + (getWidth() - 2f * inset) * value / span;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Stage 4 draws the left ruler alone, stages 3 and 5 draw the right ruler alone, and
            // other stages stack left over right in two equal halves.
            if (isVisualMeasurement()) {
                int stage = errorStage(config, controller.values());
                // Stages 3 to 5 show one ruler at full height; other stages stack both rulers.
                boolean single = stage >= 3 && stage <= 5;
                float regionHeight = getHeight();
                if (!single) {
                    regionHeight /= 2f;
                }
                // Saving first lets the translate for the lower half be undone before the next
                // draw.
                int restore = canvas.save();
                drawZoomRuler(canvas, single && stage != 4, regionHeight);
                if (!single) {
                    canvas.translate(0, regionHeight);
                    drawZoomRuler(canvas, true, regionHeight);
                }
                canvas.restoreToCount(restore);
                return;
            }
            float height = getHeight();
            float density = getResources().getDisplayMetrics().density;
            int stage = errorStage(config, controller.values());
            if (isVisualMeasurement() && stage >= 3 && stage <= 5) {
                height *= 2;
                if (stage != 4) {
                    canvas.translate(0, -height * .5f);
                }
            }
            // Non-visual drawing uses the live drag value when dragging, else the stage's resting
            // offset. A start of 10 shifts the left scale's zero one unit right of the wood's
            // origin line.
            float start = dragging ? dragValue : getDragStart();
            int end = getDragEnd();
            float leftOffset = start / 10f;
            float leftEndX = valueToX(1 + leftOffset, 4);
            float leftStartX = valueToX(1, 4);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(R.color.zz_guided_paper));
            canvas.drawRect(0, 0, getWidth(), height, paint);
            drawLabel(canvas, getContext().getString(R.string.zz_error_left_zoom),
                    valueToX(0, 4), .08f * height, Paint.Align.LEFT);
            paint.setColor(resolveColor(R.color.zz_mw_wood));
            if (isVisualMeasurement()) {
                ReasonIconDrawable.drawWoodPiece(getContext(), canvas, 1, leftStartX, .14f * height,
                        valueToX(4, 4), .23f * height, true);
            } else {
                canvas.drawRect(leftStartX, .14f * height, valueToX(4, 4), .23f * height, paint);
            }
            drawLine(canvas, leftStartX, .12f * height, leftStartX, .39f * height,
                    R.color.zz_guided_green, 2 * density);
            drawLine(canvas, leftEndX, .33f * height, valueToX(4, 4), .33f * height,
                    R.color.zz_guided_ink, 2 * density);
            // Ticks run from the shifted zero to the right end. With offset 1, floor(3 - 1) = 2
            // gives labels 0–2 at x(2), x(3) and x(4).
            for (int mark = 0; mark <= Math.floor(3 - leftOffset); mark++) {
                float markX = valueToX(1 + leftOffset + mark, 4);
                drawLine(canvas, markX, .33f * height, markX, .38f * height,
                        R.color.zz_guided_ink, 2 * density);
                drawLabel(canvas, String.valueOf(mark), markX, .46f * height, Paint.Align.CENTER);
            }
            paint.setColor(resolveColor(R.color.zz_sort_blue));
            canvas.drawCircle(leftEndX, .33f * height, 7 * density, paint);
            if (isVisualMeasurement() && stage == 4) {
                return;
            }
            drawLabel(canvas, getContext().getString(R.string.zz_error_right_zoom),
                    valueToX(0, 5), .57f * height, Paint.Align.LEFT);
            int zoomBase = config.optInt("zoomBaseMm");
            // The right wood ends at targetTenths minus the start offset, measured from
            // zoomBaseMm. Example: target 123, start 0, base 10 gives 2.3 on a five-unit scale
            // labelled 10 to 15.
            float rightOffsetMm = (config.optInt("targetTenths")
                    - start) / 10f - zoomBase;
            // The dashed line from the wood end to the read point adds the end offset. With end 8,
            // the previous example's read point moves from 2.3 to 3.1.
            float rightOffset = end / 10f + rightOffsetMm;
            float rightStartX = valueToX(rightOffsetMm, 5);
            float rightEndX = valueToX(rightOffset, 5);
            paint.setColor(resolveColor(R.color.zz_mw_wood));
            if (isVisualMeasurement()) {
                ReasonIconDrawable.drawWoodPiece(getContext(), canvas, 1, valueToX(0, 5), .63f * height,
                        rightStartX, .70f * height, true);
            } else {
                canvas.drawRect(valueToX(0, 5), .63f * height, rightStartX, .70f * height, paint);
            }
            paint.setColor(resolveColor(R.color.zz_guided_green));
            paint.setStrokeWidth(2 * density);
            paint.setPathEffect(new DashPathEffect(new float[] {5 * density, 4 * density}, 0));
            canvas.drawLine(rightStartX, .70f * height, rightEndX, .81f * height, paint);
            paint.setPathEffect(null);
            paint.setColor(resolveColor(R.color.zz_guided_green));
            canvas.drawCircle(rightEndX, .81f * height, 3 * density, paint);
            drawLine(canvas, valueToX(0, 5), .82f * height, valueToX(5, 5),
                    .82f * height, R.color.zz_guided_ink, 2 * density);
            for (int mark = 0; mark <= 5; mark++) {
                float markX = valueToX(mark, 5);
                drawLine(canvas, markX, .82f * height, markX, .87f * height,
                        R.color.zz_guided_ink, 2 * density);
                drawLabel(canvas, String.valueOf(zoomBase + mark), markX,
                        .96f * height, Paint.Align.CENTER);
            }
        }

        /**
         * Draws one ruler into the top height pixels: the left one (giant false) with a draggable
         * zero, or the right one with the zoomed scale. Both use the same start and end offsets as
         * the non-visual drawing.
         */
        public final void drawZoomRuler(Canvas canvas, boolean giant, float height) {
            float density = getResources().getDisplayMetrics().density;
            float start = dragging ? dragValue : getDragStart();
            // Text size follows 20% of the region, kept between 14dp and 18dp.
            float labelSize = Math.min(18 * density, Math.max(14 * density, height * .20f));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(resolveColor(R.color.zz_guided_paper));
            canvas.drawRect(0, 0, getWidth(), height, paint);
            paint.setTextSize(labelSize);
            paint.setColor(resolveColor(R.color.zz_guided_ink));
            paint.setTextAlign(Paint.Align.LEFT);
            String caption = getContext().getString(giant
                    ? R.string.zz_error_right_zoom : R.string.zz_error_left_zoom);
            // The baseline is pushed down to at least the text ascent plus 2dp, so the caption is
            // not clipped at the top.
            canvas.drawText(caption, valueToX(0, giant ? 5 : 4),
                    Math.max(-paint.ascent() + 2 * density, .18f * height), paint);
            float rulerTop = .30f * height;
            float rulerBottom = .43f * height;
            // Scale line at 66% of the region. In the stacked layout that is 33% of the full view,
            // which is the height that ACTION_DOWN checks for the handle.
            float scaleTop = .66f * height;
            if (!giant) {
                float offset = start / 10f;
                float originX = valueToX(1, 4);
                float startX = valueToX(1 + offset, 4);
                ReasonIconDrawable.drawWoodPiece(getContext(), canvas, 1, originX, rulerTop,
                        valueToX(4, 4), rulerBottom, true);
                drawLine(canvas, originX, rulerTop - 2 * density, originX, .80f * height,
                        R.color.zz_guided_green, 2 * density);
                drawLine(canvas, startX, scaleTop, valueToX(4, 4), scaleTop,
                        R.color.zz_guided_ink, 2 * density);
                for (int mark = 0; mark <= Math.floor(3 - offset); mark++) {
                    float x = valueToX(1 + offset + mark, 4);
                    drawLine(canvas, x, scaleTop, x, .75f * height,
                            R.color.zz_guided_ink, 2 * density);
                    paint.setTextSize(labelSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(mark), x, .97f * height, paint);
                }
                paint.setColor(resolveColor(R.color.zz_sort_blue));
                canvas.drawCircle(startX, scaleTop, 7 * density, paint);
                return;
            }
            int zoomBase = config.optInt("zoomBaseMm");
            float rightStartMm = (config.optInt("targetTenths")
                    - start) / 10f - zoomBase;
            float rightEndMm = rightStartMm + getDragEnd() / 10f;
            float startX = valueToX(rightStartMm, 5);
            float endX = valueToX(rightEndMm, 5);
            ReasonIconDrawable.drawWoodPiece(getContext(), canvas, 1, valueToX(0, 5), rulerTop,
                    startX, rulerBottom, true);
            paint.setColor(resolveColor(R.color.zz_guided_green));
            paint.setStrokeWidth(2 * density);
            paint.setPathEffect(new DashPathEffect(new float[] {5 * density, 4 * density}, 0));
            canvas.drawLine(startX, rulerBottom, endX, scaleTop, paint);
            paint.setPathEffect(null);
            canvas.drawCircle(endX, scaleTop, 3 * density, paint);
            drawLine(canvas, valueToX(0, 5), scaleTop, valueToX(5, 5), scaleTop,
                    R.color.zz_guided_ink, 2 * density);
            for (int mark = 0; mark <= 5; mark++) {
                float x = valueToX(mark, 5);
                drawLine(canvas, x, scaleTop, x, .75f * height,
                        R.color.zz_guided_ink, 2 * density);
                paint.setTextSize(labelSize);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(zoomBase + mark), x, .97f * height, paint);
            }
        }

        /**
         * Shares the board's single Paint, so color and stroke width are overwritten on every
         * call.
         */
        public void drawLine(Canvas canvas, float startX, float startY, float endX, float endY, int color, float width) {
            paint.setColor(resolveColor(color));
            paint.setStrokeWidth(width);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        public void drawLabel(Canvas canvas, String text, float x, float y, Paint.Align align) {
            paint.setTextAlign(align);
            paint.setColor(resolveColor(R.color.zz_guided_ink));
            // Visual mode caps tick labels at 18dp so they do not grow with the dimension
            // resource.
            paint.setTextSize(isVisualMeasurement()
                    ? Math.min(getResources().getDimension(R.dimen.zz_error_tick),
                            getResources().getDisplayMetrics().density * 18)
                    : getResources().getDimension(R.dimen.zz_error_tick));
            canvas.drawText(text, x, y, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isVisualMeasurement()) {
                return handleDragEvent(event);
            }
            if (!controller.isAnswerable()
                    || errorStage(config, controller.values()) != 6) {
                if (dragging) endDrag();
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The drag must start within half a touch height of the handle, at x(2) and
                    // one third of the height, the resting spot for a start of 10. It also
                    // requires the origin flag to still be 0.
                    if (controller.values().optInt(6) == 1
                            || Math.abs(event.getX() - valueToX(2, 4))
                                    > dimenPx(R.dimen.zz_error_touch) / 2f
                            || Math.abs(event.getY() - .33f * getHeight())
                                    > dimenPx(R.dimen.zz_error_touch) / 2f) {
                        return false;
                    }
                    dragging = true;
                    dragValue = getDragStart();
                    invalidate();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) return false;
                    // Converts finger x into tenths from the origin line, clamped to 0–10. A
                    // finger halfway between x(1) and x(2) gives 5.
                    dragValue = Math.max(0f, Math.min(10f,
                            (event.getX() - valueToX(1, 4))
                                    / (valueToX(2, 4) - valueToX(1, 4)) * 10f));
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) return false;
                    // Releasing close to the zero line applies the origin fix;
                    // anywhere else plays the origin hint.
                    boolean near = Math.abs(event.getX() - valueToX(1, 4))
                            <= Math.abs(valueToX(1, 4) - valueToX(0, 4)) * .45f;
                    endDrag();
                    if (near) {
                        applyOriginChoice(0);
                    } else {
                        submitRepair("originRepair");
                    }
                    // Reports the gesture as a click for accessibility once it is handled.
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    endDrag();
                    return true;
                default:
                    return false;
            }
        }

        /** Single-pointer drag of the left ruler's start in the visual layout. */
        public final boolean handleDragEvent(MotionEvent event) {
            // Leaving stage 6 or losing input access ends any drag and declines the event.
            int action = event.getActionMasked();
            if (!controller.isAnswerable()
                    || errorStage(config, controller.values()) != 6) {
                endDrag();
                return false;
            }
            // A second pointer or a cancel aborts the drag but still consumes the event, so the
            // gesture does not reach the parent.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                endDrag();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                if (controller.values().optInt(6) == 1
                        || Math.abs(event.getX() - valueToX(2, 4)) > dimenPx(R.dimen.zz_error_touch) / 2f
                        || Math.abs(event.getY() - getHeight() * .33f) > dimenPx(R.dimen.zz_error_touch) / 2f) {
                    return false;
                }
                dragging = true;
                dragValue = getDragStart();
                // Captures the answers as text, so the drag can be aborted if they change before
                // the finger lifts.
                dragSnapshot = controller.values().toString();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (!dragging) return false;
            // Answers changed by another path mid-drag: the drag stops without applying anything.
            if (!dragSnapshot.equals(controller.values().toString())) {
                endDrag();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                dragValue = Math.max(0f, Math.min(10f,
                        (event.getX() - valueToX(1, 4))
                                / (valueToX(2, 4) - valueToX(1, 4)) * 10f));
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // Only a release inside the board applies the origin flag or plays the hint.
                // Lifting outside simply ends the drag.
                boolean inside = event.getX() >= 0 && event.getX() < getWidth()
                        && event.getY() >= 0 && event.getY() < getHeight();
                boolean near = Math.abs(event.getX() - valueToX(1, 4))
                        <= Math.abs(valueToX(1, 4) - valueToX(0, 4)) * .45f;
                endDrag();
                if (inside) {
                    if (near) {
                        applyOriginChoice(0);
                    } else {
                        submitRepair("originRepair");
                    }
                    performClick();
                }
                return true;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
