/*
 * Runs a two-run experiment in which the learner predicts how two bars will change, watches each
 * run animate, records each result, compares the results with the prediction and picks an
 * explanation. All progress lives in an eight-slot JSON array held by the controller. Each action
 * copies that array, edits slots and offers it to tryCommit, and rebuild redraws from the
 * controller's current values. The static checks define which arrays are legal and which count as
 * a complete, correct answer. Runs are timed by the scheduler, and runToken makes callbacks from
 * cancelled or superseded runs do nothing. When a DryingPanel exists, it takes over from the row
 * layout built here.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DrawModule extends LinearLayout {
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();
    public final JSONObject config;
    public final EarlySortView.EarlySortHost controller;
    /**
     * Null unless the config flag visualDrying352 is true. When it is set, rebuild delegates to
     * the panel, and run completion and preview commit through tryCommitAt instead of tryCommit.
     */
    public DryingPanel promptView;
    public BarChartView chart;

    /**
     * Holds the last snapshot of state, interactivity and the running flag, so rebuild can skip
     * redundant work. reset empties it to force the next redraw.
     */
    public String stateKey = "";
    /**
     * Bumped when a run starts, when a run ends with a panel present, and on reset. Timer
     * callbacks carrying an older value are ignored.
     */
    public int runToken;
    public boolean running;
    /**
     * Set only through setProgressIfCurrent and zeroed when a run starts. It drives the
     * interpolation in animatedRate and BarChartView.
     */
    public float animProgress;
    public int activeIndex;

    public DrawModule(Context context, JSONObject config, EarlySortView.EarlySortHost controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        setOrientation(VERTICAL);
        promptView = config.optBoolean("visualDrying352") ? new DryingPanel(context, this) : null;
        if (promptView != null) addView(promptView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuild();
    }

    public static boolean isValidConfig(JSONObject config) {
        // start must be 4..12. The chart scales bar heights against 12, so a start of 12 fills a
        // bar to its top.
        if (config.optInt("start") < 4 || config.optInt("start") > 12) return false;
        JSONArray rates = config.optJSONArray("rates");
        if (rates == null || rates.length() != 2) return false;
        for (int i = 0; i < 2; i++) {
            Object value = rates.opt(i);
            // Comparing doubleValue with optInt rejects fractions such as 1.5, which optInt would
            // truncate to 1. Each rate must be a whole number from 0 to 3.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != (double) rates.optInt(i) || rates.optInt(i) < 0 || rates.optInt(i) > 3) {
                return false;
            }
        }
        // Needs exactly two cup labels, three explanations and a supportedExplanation from 0 to 2.
        // The -1 default makes a missing key fail.
        return config.optJSONArray("cupLabels") != null && config.optJSONArray("cupLabels").length() == 2
                && config.optJSONArray("explanations") != null && config.optJSONArray("explanations").length() == 3
                && config.optInt("supportedExplanation", -1) >= 0 && config.optInt("supportedExplanation") < 3;
    }

    // State slots: 0 prediction, 1 bitmask of finished runs, 2-3 recorded results,
    // 4 comparison, 5 explanation, 6 previewed, 7 confirmed.
    public static boolean isValidState(JSONObject config, JSONArray state) {
        // The config is checked first because later checks call computeRate on it.
        if (!isValidConfig(config) || state == null || state.length() != 8) return false;
        // A minimum of -1 marks slots that may still be unchosen: prediction, both results,
        // comparison and explanation.
        int[] min = {-1, 0, -1, -1, -1, -1, 0, 0};
        int[] max = {3, 3, 2, 2, 2, 2, 1, 1};
        for (int i = 0; i < 8; i++) {
            Object value = state.opt(i);
            if (!(value instanceof Number) || ((Number) value).doubleValue() != (double) state.optInt(i) || state.optInt(i) < min[i] || state.optInt(i) > max[i]) return false;
        }
        int completedBars = state.optInt(1);
        // Runs finish in order, so the bitmask can be 0, 1 or 3 but never 2 (the second run
        // alone).
        if (completedBars == 2) return false;
        // A run needs a prediction. A first result needs run 0 finished, and a second result needs
        // both runs. Finishing both runs needs the first result, and a comparison or explanation
        // needs both runs plus the second result.
        if (state.optInt(0) < 0 && completedBars != 0) return false;
        if (state.optInt(2) >= 0 && (completedBars & 1) == 0) return false;
        if (state.optInt(3) >= 0 && completedBars != 3) return false;
        if (completedBars == 3 && state.optInt(2) < 0) return false;
        if ((state.optInt(4) >= 0 || state.optInt(5) >= 0) && (completedBars != 3 || state.optInt(3) < 0)) return false;
        // Previewed is allowed only for a fully correct answer, and confirmed only once previewed.
        if (state.optInt(6) == 1 && !isConsistentAnswer(config, state)) return false;
        return state.optInt(7) == 0 || state.optInt(6) == 1;
    }

    public static boolean isConsistentAnswer(JSONObject config, JSONArray state) {
        // Every expected value is derived from the config, so a state is consistent only if each
        // recorded choice equals what the rates produce.
        return state.optInt(0) >= 0
                && state.optInt(1) == 3
                && state.optInt(2) == compareRates(config, 0)
                && state.optInt(3) == compareRates(config, 1)
                && state.optInt(4) == classifyAnswer(config, state)
                && state.optInt(5) == config.optInt("supportedExplanation");
    }

    public static boolean isCompleteState(JSONObject config, JSONArray state) {
        return isValidState(config, state)
                && isConsistentAnswer(config, state)
                && state.optInt(6) == 1
                && state.optInt(7) == 1;
    }

    public static int computeRate(JSONObject config, int rateIndex, int barIndex) {
        // Both bars start at start and drop by their rate once per run. Example: start 10, rates
        // [1,3] give run 0 values 9 and 7, and run 1 values 8 and 4. The result is clamped at 0.
        return Math.max(0, config.optInt("start") - config.optJSONArray("rates").optInt(barIndex) * (rateIndex + 1));
    }

    public static int compareRates(JSONObject config, int runIndex) {
        int low = computeRate(config, runIndex, 0);
        int high = computeRate(config, runIndex, 1);
        // Returns 0 when bar 1 ends below bar 0, 1 when they are equal, and 2 when bar 1 is
        // higher. With the example above, 7 < 9 gives 0.
        return high < low ? 0 : high == low ? 1 : 2;
    }

    public static int classifyAnswer(JSONObject config, JSONArray state) {
        // A prediction of 3 is always classified 2. Otherwise the result is 0 when the prediction
        // equals the first run's comparison and 1 when it does not. Example: comparison 0 with
        // prediction 2 gives 1.
        if (state.optInt(0) == 3) return 2;
        return state.optInt(0) == compareRates(config, 0) ? 0 : 1;
    }

    public void rebuild() {
        if (promptView != null) {
            promptView.refresh();
            return;
        }
        // The snapshot includes interactivity and running because the enabled state of every
        // button depends on them.
        String snapshot = currentState().toString() + ":" + controller.isInteractive() + ":" + running;
        if (snapshot.equals(stateKey)) return;
        stateKey = snapshot;
        removeAllViews();
        JSONArray state = currentState();
        addRow(config.optString("scenario"));
        addRow(localize(R.string.zz_dry118_model));
        // The two cup labels are joined by a full-width bar padded with ideographic spaces.
        addRow(config.optJSONArray("cupLabels").optString(0) + "\u3000｜\u3000" + config.optJSONArray("cupLabels").optString(1));
        chart = new BarChartView();
        chart.setTag("dry118-board");
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_reading_touch) * 3));
        // While a run animates, only the running row follows the chart, so no buttons can be
        // pressed.
        if (running) {
            addRow(localize(R.string.zz_dry118_running));
            return;
        }
        // The previewed layout shows a read-only summary. Its result rows use run i's values for
        // bar 0 and bar 1.
        if (state.optInt(6) == 1) {
            addRow(localize(R.string.zz_dry118_prediction_record, labelForRate(state.optInt(0))));
            for (int i = 0; i < 2; i++) addRow(localize(R.string.zz_dry118_result, i + 1, computeRate(config, i, 0), computeRate(config, i, 1)));
            addRow(config.optJSONArray("explanations").optString(state.optInt(5)));
            addButton(localize(R.string.zz_dry118_confirm), "dry118-confirm", this::confirm, state.optInt(7) == 1);
            addButton(localize(R.string.zz_dry118_edit), "dry118-edit", () -> {
                JSONArray reopened = copyState();
                // Editing clears only the preview and confirm flags, keeping all answers for the
                // learner to change.
                clearFeedback(reopened);
                controller.tryCommit(reopened);
            }, false);
            return;
        }
        if (state.optInt(1) == 0) {
            addRow(localize(R.string.zz_dry118_predict));
            for (int i = 0; i < 4; i++) {
                final int choice = i;
                addButton(labelForRate(i), "dry118-predict:" + i, () -> predict(choice), state.optInt(0) == i);
            }
            // The first run button appears only after a prediction is chosen.
            if (state.optInt(0) >= 0) addButton(localize(R.string.zz_dry118_run), "dry118-run:0", () -> startRun(0), false);
            return;
        }
        // visible is the index of the latest finished run: 1 once the bitmask reaches 3, else 0.
        // Rows for each run up to it are shown.
        int visible = state.optInt(1) == 3 ? 1 : 0;
        for (int i = 0; i <= visible; i++) {
            final int cup = i;
            addRow(localize(R.string.zz_dry118_result, i + 1, computeRate(config, i, 0), computeRate(config, i, 1)));
            addRow(localize(R.string.zz_dry118_record, i + 1));
            for (int option = 0; option < 3; option++) {
                final int selected = option;
                addButton(labelForRate(option), "dry118-record:" + i + ":" + option, () -> recordChoice(cup, selected), state.optInt(i + 2) == option);
            }
        }
        // Nothing further appears until the latest visible run has a recorded result.
        if (state.optInt(visible + 2) < 0) return;
        if (visible == 0) {
            addButton(localize(R.string.zz_dry118_again), "dry118-run:1", () -> startRun(1), false);
            return;
        }
        addRow(localize(R.string.zz_dry118_compare));
        int[] compareIds = {R.string.zz_dry118_matched, R.string.zz_dry118_changed, R.string.zz_dry118_unsure};
        for (int i = 0; i < 3; i++) {
            final int option = i;
            addButton(localize(compareIds[i]), "dry118-compare:" + i, () -> chooseCompare(option), state.optInt(4) == i);
        }
        // Explanation choices appear only after a comparison, and the preview button only after an
        // explanation.
        if (state.optInt(4) < 0) return;
        for (int i = 0; i < 3; i++) {
            final int option = i;
            addButton(config.optJSONArray("explanations").optString(i), "dry118-explain:" + i, () -> chooseExplanation(option), state.optInt(5) == i);
        }
        if (state.optInt(5) >= 0) addButton(localize(R.string.zz_dry118_preview), "dry118-preview", this::submitPreview, false);
    }

    public String labelForRate(int rate) {
        int[] ids = {R.string.zz_dry118_less, R.string.zz_dry118_same, R.string.zz_dry118_more, R.string.zz_dry118_unknown};
        // rate must be 0..3. Any other value throws ArrayIndexOutOfBoundsException.
        return localize(ids[rate]);
    }

    public void addRow(String text) {
        addView(createLabel(text), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean predict(int rate) {
        // A prediction can change only before any run has finished.
        if (!isInteractive() || currentState().optInt(1) != 0 || rate < 0 || rate > 3) return false;
        JSONArray next = copyState();
        setValue(next, 0, rate);
        return controller.tryCommit(next);
    }

    public boolean startRun(int barIndex) {
        // A run is refused while another runs, before a prediction exists, for run 1 before run
        // 0's result is recorded, or when that run's bit is already set.
        if (!isInteractive() || barIndex < 0 || barIndex > 1 || currentState().optInt(0) < 0 || (barIndex == 1 && currentState().optInt(2) < 0) || (currentState().optInt(1) & (1 << barIndex)) != 0) return false;
        // The state captured here lets the completion callback commit only if nothing changed
        // while the run was animating.
        String expectedState = currentState().toString();
        int token = ++runToken;
        activeIndex = barIndex;
        animProgress = 0;
        running = true;
        rebuild();
        timer.schedule(1200, new BarRunProgressConsumer(this, token), () -> {
            // A reset or newer run has bumped the token, so this callback does nothing.
            if (runToken != token) return;
            // With a panel, bumping the token here makes any late progress callback from this run
            // a no-op.
            if (promptView != null) ++runToken;
            running = false;
            if (controller.isInteractive() && expectedState.equals(currentState().toString())) {
                JSONArray next = copyState();
                // Sets this run's bit: run 0 turns 0 into 1, and run 1 turns 1 into 3.
                setValue(next, 1, next.optInt(1) | (1 << barIndex));
                if (promptView != null) controller.tryCommitAt(next, barIndex + 1, 0);
                else controller.tryCommit(next);
            }
            // Rebuilds even when nothing was committed, so the running row is replaced.
            rebuild();
        });
        return true;
    }

    public boolean recordChoice(int barIndex, int rate) {
        if (!isInteractive() || barIndex < 0 || barIndex > 1 || rate < 0 || rate > 2 || (currentState().optInt(1) & (1 << barIndex)) == 0) return false;
        JSONArray next = copyState();
        // A changed result invalidates the comparison and explanation built on it, so both return
        // to -1 along with the preview flags.
        setValue(next, barIndex + 2, rate);
        setValue(next, 4, -1);
        setValue(next, 5, -1);
        clearFeedback(next);
        return controller.tryCommit(next);
    }

    public boolean chooseCompare(int option) {
        // A comparison needs both runs finished and the second result recorded.
        if (!isInteractive() || currentState().optInt(1) != 3 || currentState().optInt(3) < 0 || option < 0 || option > 2) return false;
        JSONArray next = copyState();
        setValue(next, 4, option);
        clearFeedback(next);
        return controller.tryCommit(next);
    }

    public boolean chooseExplanation(int option) {
        if (!isInteractive() || currentState().optInt(4) < 0 || option < 0 || option > 2) return false;
        JSONArray next = copyState();
        setValue(next, 5, option);
        clearFeedback(next);
        if (!controller.tryCommit(next)) return false;
        // The chosen explanation is spoken only after the commit succeeds.
        controller.speak(config.optJSONArray("explanations").optString(option));
        return true;
    }

    public boolean submitPreview() {
        if (!isInteractive()) return false;
        // An inconsistent answer triggers the repair speech and stays unpreviewed.
        if (!isConsistentAnswer(config, currentState())) {
            repair();
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 6, 1);
        return promptView != null ? controller.tryCommitAt(next, 5, 0) : controller.tryCommit(next);
    }

    public boolean confirm() {
        if (!isInteractive() || currentState().optInt(6) != 1) return false;
        JSONArray next = copyState();
        setValue(next, 7, 1);
        return controller.tryCommit(next);
    }

    public void clearFeedback(JSONArray next) {
        setValue(next, 6, 0);
        setValue(next, 7, 0);
    }

    public void repair() {
        controller.speakFlush(config.optString("repair"), true);
        controller.speak(config.optString("repair"));
    }

    public boolean isInteractive() {
        // Every action is blocked while a run animates, even if the controller allows input.
        return controller.isInteractive() && !running;
    }

    public JSONArray currentState() {
        return controller.values();
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(currentState());
    }

    public void setValue(JSONArray values, int index, int value) {
        EarlySortView.putValue(values, index, value);
    }

    public TextView createLabel(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_reading_text));
        int pad = dimenPx(R.dimen.zz_game_gap);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void addButton(String label, String tag, Runnable action, boolean selected) {
        TextView view = createLabel(label);
        view.setTag(tag);
        view.setFocusable(true);
        view.setMinHeight(dimenPx(R.dimen.zz_reading_touch));
        view.setBackground(new ButtonBackground(view, false));
        view.setSelected(selected);
        view.setEnabled(isInteractive());
        view.setOnClickListener(ignored -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        addView(view, params);
    }

    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public String localize(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public String getPrompt() {
        return promptView != null ? promptView.stageTitle() : config.optString("displayPrompt");
    }

    public boolean isRunning() {
        return running;
    }

    public static boolean isRunningFor(DrawModule module) {
        return module.running;
    }

    public static float getProgress(DrawModule module) {
        return module.animProgress;
    }

    public static int getActiveIndex(DrawModule module) {
        return module.activeIndex;
    }

    public static void setProgressIfCurrent(DrawModule module, int token, Float progress) {
        // Progress from a stale run is dropped, so an old animation cannot move the bars.
        if (module.runToken != token) return;
        module.animProgress = progress;
        if (module.chart != null) module.chart.invalidate();
        if (module.promptView != null) module.promptView.cupChart.invalidate();
    }

    public float animatedRate(int rateIndex, int barIndex, boolean compare) {
        float before = config.optInt("start");
        if (running) {
            float after = computeRate(config, activeIndex, barIndex);
            // A second run animates from the first run's result. Example: start 10, rate 3 moves
            // from 7 to 4, so at progress 0.5 it gives 5.5.
            float begin = activeIndex == 0 ? before : computeRate(config, 0, barIndex);
            return begin + (after - begin) * animProgress;
        }
        // When not running, compare mode or an unstarted experiment shows the starting level.
        // Otherwise it shows the requested run's result.
        return !compare && currentState().optInt(1) != 0 ? computeRate(config, rateIndex, barIndex) : before;
    }

    public void reset() {
        // Invalidates pending callbacks before stopping the timer, so nothing from the old run can
        // commit.
        ++runToken;
        timer.stop();
        running = false;
        stateKey = "";
        if (promptView != null) promptView.cancelPress();
    }

    public final class BarChartView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BarChartView() {
            super(DrawModule.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(0, 0, width, height, 12, 12, paint);
            // Shows the active run while animating, otherwise run 1 once both runs are done, else
            // run 0.
            int currentIndex = isRunningFor(DrawModule.this) ? getActiveIndex(DrawModule.this) : currentState().optInt(1) == 3 ? 1 : 0;
            for (int bar = 0; bar < 2; bar++) {
                float beforeHeight = config.optInt("start");
                float targetHeight = computeRate(config, currentIndex, bar);
                float startHeight = currentIndex == 0 ? beforeHeight : computeRate(config, 0, bar);
                float value = isRunningFor(DrawModule.this)
                        ? startHeight + (targetHeight - startHeight) * getProgress(DrawModule.this)
                        : currentState().optInt(1) == 0 ? beforeHeight : targetHeight;
                float left = width * (bar == 0 ? 0.13f : 0.63f);
                float right = left + width * .24f;
                float bottom = height * .88f;
                float top = height * .15f;
                paint.setColor(getContext().getColor(R.color.zz_sort_blue));
                paint.setStyle(Paint.Style.FILL);
                // Height scales by value/12 within the 15%..88% band. Example: value 6 fills half
                // the band.
                canvas.drawRect(left, bottom - (bottom - top) * value / 12, right, bottom, paint);
                paint.setColor(getContext().getColor(R.color.zz_guided_ink));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
                canvas.drawLine(left, top, left, bottom, paint);
                canvas.drawLine(left, bottom, right, bottom, paint);
                canvas.drawLine(right, bottom, right, top, paint);
                // The top edge is drawn only for a bar whose rate is 0.
                if (config.optJSONArray("rates").optInt(bar) == 0) canvas.drawLine(left, top, right, top, paint);
                // Draws 13 ticks, one for each whole value from 0 to 12, on the left side of each
                // bar.
                for (int tick = 0; tick <= 12; tick++) {
                    float y = bottom - tick * (bottom - top) / 12;
                    canvas.drawLine(left, y, left + width * .025f, y, paint);
                }
            }
        }
    }
}
