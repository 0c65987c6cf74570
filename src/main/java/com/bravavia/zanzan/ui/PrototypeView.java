/*
 * Drives a card-editing exercise whose whole state is an eleven-slot integer array held by the
 * host store; the player compares a fixed before card with an editable after card by running test
 * cases. Every edit goes through copyState, a setValue change, then commit, which hands the array
 * to the store and rebuilds the view. The static methods recompute per-case result masks, validate
 * a state and decide whether it is solved. Tests run on a timer, and the generation counter serves
 * as a token so callbacks from a cancelled or superseded run do nothing. With the
 * visualPrototype330 flag the view hosts a PrototypeBoard and tracks window focus; otherwise it
 * builds its own option rows and skips rebuilds whose inputs are unchanged.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrototypeView extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost store;
    /**
     * Token for the current test run; it is bumped on start, cancel and completion, so callbacks
     * holding an older value are ignored.
     */
    public int generation;
    public boolean testing;
    /**
     * The state array under test, compared by identity in rebuild so a commit that replaces it
     * during a run cancels the test.
     */
    public JSONArray lastState;
    /**
     * Fingerprint of the inputs the non-visual layout was last built from; the empty string forces
     * the next rebuild to redraw.
     */
    public String lastKey = "";
    public TextView traceView;
    public PrototypeBoard visualView;
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();

    public PrototypeView(Context context, JSONObject config, EarlySortView.EarlySortHost store) {
        super(context);
        this.config = config;
        this.store = store;
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * selectedField is a state slot from 1 to 3, selectedView is 0 for the before card and 1 for
     * the after card, and selectedCase indexes prototypeCases.
     */
    public int selectedField = 1;
    public int selectedView = 1;
    public int selectedCase;

    /**
     * Packs two result bits per tested case at bit 2*index and leaves untested cases zero; for
     * example, tested mask 0b101 with case 0 scoring 3 and case 2 scoring 1 yields 3 | 1 << 4 =
     * 19.
     */
    public static int computeMask(JSONObject config, JSONArray state, boolean before) {
        int tested = state.optInt(before ? 4 : 5);
        int result = 0;
        for (int index = 0; index < config.optJSONArray("prototypeCases").length(); index++) {
            if ((tested & 1 << index) != 0) result |= caseBits(config, state, before, index) << index * 2;
        }
        return result;
    }

    /**
     * Bit 1 is set when the date field is 1, and bit 2 when the case text's code point count fits
     * the card's cells. The before card reads base slots 0 and 2, the after card state slots 1 and
     * 3. For example, capacity code 1 gives 8 cells, so a 6-code-point title with date 1 scores 3.
     */
    public static int caseBits(JSONObject config, JSONArray state, boolean before, int caseIndex) {
        JSONArray base = config.optJSONArray("prototypeBase");
        int date = before ? base.optInt(0) : state.optInt(1);
        int capacity = before ? base.optInt(2) : state.optInt(3);
        String text = config.optJSONArray("prototypeCases").optString(caseIndex);
        return (date == 1 ? 1 : 0) | (text.codePointCount(0, text.length()) <= cellsFor(capacity) ? 2 : 0);
    }

    /**
     * One bit per case; for example, 3 cases give 0b111.
     */
    public static int allCasesMask(JSONObject config) {
        return (1 << config.optJSONArray("prototypeCases").length()) - 1;
    }

    /**
     * Capacity code 0 gives 4 cells, 1 gives 8, and any other value gives 12.
     */
    public static int cellsFor(int code) {
        return code == 0 ? 4 : code == 1 ? 8 : 12;
    }

    /**
     * Counts how many of the card fields in state slots 1 to 3 differ from prototypeBase entries 0
     * to 2.
     */
    public static int countChanges(JSONObject config, JSONArray state) {
        JSONArray base = config.optJSONArray("prototypeBase");
        int changes = 0;
        for (int field = 0; field < 3; field++) if (base.optInt(field) != state.optInt(field + 1)) changes++;
        return changes;
    }

    /**
     * Compares the before and after results: 0 if the revised card only gains passes,
     * 1 if it loses any, 2 if both are the same.
     */
    public static int outcomeOf(JSONObject config, JSONArray state) {
        int beforeBits = computeMask(config, state, true);
        int afterBits = computeMask(config, state, false);
        // For example, before 0b01 and after 0b11 gain bit 1 and lose nothing, giving 0; before
        // 0b11 and after 0b01 give 1. A state that both gains and loses bits also gives 1, so 2
        // results only when the masks are equal.
        return (afterBits & ~beforeBits) != 0 && (beforeBits & ~afterBits) == 0 ? 0
                : (beforeBits & ~afterBits) != 0 ? 1 : 2;
    }

    public static boolean isSolved(JSONObject config, JSONArray state) {
        // all has two bits per case set, so slot 7 must show every case finding the date and
        // fitting. The comparison must also match outcomeOf, the limit must be choice 1, and
        // between 1 and maxChanges (3 by default) fields must differ from the base.
        int all = (1 << config.optJSONArray("prototypeCases").length() * 2) - 1;
        return state.optInt(0) == 1 && state.optInt(4) == allCasesMask(config) && state.optInt(5) == allCasesMask(config)
                && state.optInt(7) == all && state.optInt(8) == outcomeOf(config, state)
                && state.optInt(9) == 1 && countChanges(config, state) > 0
                && countChanges(config, state) <= config.optInt("maxChanges", 3);
    }

    /**
     * State slots: 0 source read, 1-3 card fields, 4/5 tested-case masks before/after,
     * 6/7 result bits before/after, 8 comparison, 9 limit, 10 saved.
     */
    public static boolean isValidState(JSONObject config, JSONArray state) {
        // Rejects anything other than exactly eleven slots before any slot is read.
        if (state == null || state.length() != 11) return false;
        int[] bound = new int[11];
        int all = (1 << config.optJSONArray("prototypeCases").length() * 2) - 1;
        // Slots 8 and 9 allow -1, meaning not yet chosen. Fields 1 and 2 take 0 or 1, capacity
        // takes 0 to 2, test masks allow one bit per case and result slots two bits per case.
        int[] min = {0,0,0,0,0,0,0,0,-1,-1,0};
        bound[0] = 1; bound[1] = 1; bound[2] = 1; bound[3] = 2; bound[4] = allCasesMask(config); bound[5] = allCasesMask(config);
        bound[6] = all; bound[7] = all; bound[8] = 2; bound[9] = 1; bound[10] = 1;
        for (int index = 0; index < bound.length; index++) {
            Object raw = state.opt(index);
            // Each slot must be a JSON number equal to its int reading, so fractions such as 1.5
            // and strings fail; it must also lie within its range.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != state.optInt(index)
                    || state.optInt(index) < min[index] || state.optInt(index) > bound[index]) return false;
        }
        // Result slots must equal masks recomputed from the fields and test masks, so they can
        // never disagree with the cards.
        if (state.optInt(6) != computeMask(config, state, true) || state.optInt(7) != computeMask(config, state, false)) return false;
        // Before the source is read, nothing may be tested, chosen or saved.
        if (state.optInt(0) == 0 && (state.optInt(4) != 0 || state.optInt(5) != 0 || state.optInt(8) != -1
                || state.optInt(9) != -1 || state.optInt(10) != 0)) return false;
        // A comparison or limit answer may exist only once every case has been tested on both
        // cards.
        if ((state.optInt(8) >= 0 || state.optInt(9) >= 0) && (state.optInt(4) != allCasesMask(config)
                || state.optInt(5) != allCasesMask(config))) return false;
        // Saved is allowed only on a solved state.
        return state.optInt(10) == 0 || isSolved(config, state);
    }

    public static void updateProgress(PrototypeView prototype, int token, JSONArray state, int caseIndex, Float progress) {
        // Progress reaches the trace only while the token is current, the store is interactive and
        // the state is the same object that was tested. Progress below 0.5 shows the date step;
        // otherwise it shows the book step naming the case. The visualPrototype330 branch uses
        // fixed strings instead of resources.
        if (token == prototype.generation && prototype.store.isInteractive() && prototype.currentState() == state) {
            prototype.traceView.setText(prototype.config.optBoolean("visualPrototype330")
                    ? progress.floatValue() < 0.5F ? "小熊在找日期" : "小熊在写书名"
                    : progress.floatValue() < 0.5F ? prototype.getString(R.string.zz_pt74_look_date)
                    : prototype.getString(R.string.zz_pt74_write_book,
                    prototype.config.optJSONArray("prototypeCases").optString(caseIndex)));
        }
    }

    public static boolean isComplete(JSONObject config, JSONArray state) {
        return isValidState(config, state) && isSolved(config, state) && state.optInt(10) == 1;
    }

    public boolean selectChoice(int field, int value) {
        // Field 3 (capacity) accepts 0 to 2, fields 1 and 2 accept 0 or 1, and any edit requires
        // the source to be read.
        if (!canInteract() || currentState().optInt(0) != 1
                || field < 1 || field > 3 || value < 0
                || value > (field == 3 ? 2 : 1)) return false;
        JSONArray next = copyState();
        // Choosing the current value succeeds without a commit, so earlier test results survive.
        if (next.optInt(field) == value) return true;
        setValue(next, field, value);
        // Changing the after card makes its tests stale. Clearing the after mask and bits keeps
        // slot 7 equal to computeMask. The comparison, limit and saved slots must also reset,
        // because isValidState allows them only with both masks full.
        setValue(next, 5, 0);
        setValue(next, 7, 0);
        setValue(next, 8, -1);
        setValue(next, 9, -1);
        setValue(next, 10, 0);
        // Keeps the after card in view so the edit is visible.
        selectedView = 1;
        return commit(next);
    }

    public void showRepairHint() {
        store.speakFlush(config.optString("repair"), true);
        store.speak(config.optString("repair"));
    }

    public TextView makeLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_pt74_text));
        int pad = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(pad, pad, pad, pad);
        return label;
    }

    public String getPromptText() {
        return config.optBoolean("visualPrototype330") ? "帮小熊改卡片" : config.optString("displayPrompt");
    }

    public void rebuild() {
        // A running test whose state was replaced by another commit is cancelled before redrawing.
        if (testing && currentState() != lastState) cancelTest();
        if (config.optBoolean("visualPrototype330")) {
            // The board is created once and reused; later calls only refresh it and point
            // traceView at its text so updateProgress writes there.
            if (visualView == null) {
                removeAllViews();
                addView(visualView = new PrototypeBoard(getContext(), this),
                        new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualView.refresh();
            traceView = visualView.traceText;
            updateCheckLabel();
            return;
        }
        // The key covers every input of the non-visual layout. It includes interactivity because
        // addOption bakes canInteract into each option's enabled flag. An identical key skips the
        // rebuild.
        String key = currentState() + ":" + store.isInteractive() + ":" + testing + ":" + selectedField
                + ":" + selectedView + ":" + selectedCase;
        if (key.equals(lastKey)) return;
        lastKey = key;
        removeAllViews();
        JSONArray state = currentState();
        addOption(this, getString(R.string.zz_pt74_source), "pt-source", this::markSource, false);
        // Until the source is marked as read, only the source option is shown.
        if (state.optInt(0) != 1) return;
        addView(makeLabel(config.optString("scenario")));
        LinearLayout viewRow = addRow();
        addOption(viewRow, getString(R.string.zz_pt74_before), "pt-view:0", () -> {
            selectedView = 0; rebuild();
        }, selectedView == 0);
        addOption(viewRow, getString(R.string.zz_pt74_after), "pt-view:1", () -> {
            selectedView = 1; rebuild();
        }, selectedView == 1);
        addCard(selectedView == 0);
        // Field tabs and choices appear only for the after card, since the before card comes from
        // prototypeBase.
        if (selectedView == 1) {
            String[] fields = getResources().getStringArray(R.array.zz_pt74_fields);
            for (int field = 0; field < 3; field++) {
                int target = field + 1;
                addOption(this, fields[field], "pt-field:" + target, () -> {
                    selectedField = target; rebuild();
                }, selectedField == target);
            }
            // selectedField 1 to 3 picks the labels, positions or capacities array; the choice
            // index is the value written into that slot.
            int[] ids = {R.array.zz_pt74_labels, R.array.zz_pt74_positions, R.array.zz_pt74_capacities};
            String[] choices = getResources().getStringArray(ids[selectedField - 1]);
            for (int index = 0; index < choices.length; index++) {
                int choice = index;
                addOption(this, choices[choice], "pt-choice:" + choice, () -> selectChoice(selectedField, choice),
                        state.optInt(selectedField) == choice);
            }
        }
        JSONArray cases = config.optJSONArray("prototypeCases");
        addView(makeLabel(getString(R.string.zz_pt74_same_task)));
        for (int index = 0; index < cases.length(); index++) {
            int selected = index;
            addOption(this, cases.optString(index), "pt-case:" + selected,
                    () -> { selectedCase = selected; rebuild(); }, selectedCase == selected);
        }
        LinearLayout tests = addRow();
        addOption(tests, getString(R.string.zz_pt74_test_before), "pt-run:0",
                () -> runTest(true, selectedCase), false);
        addOption(tests, getString(R.string.zz_pt74_test_after), "pt-run:1",
                () -> runTest(false, selectedCase), false);
        // While a test runs, the trace shows a running message whose text updateProgress later
        // replaces.
        traceView = makeLabel(testing ? getString(R.string.zz_pt74_running)
                : getString(R.string.zz_pt74_before) + "\n" + traceFor(true) + "\n"
        + getString(R.string.zz_pt74_after) + "\n" + traceFor(false));
        traceView.setTag("pt-trace");
        addView(traceView);
        // Comparison and limit answers and the save option appear only after every case is tested
        // on both cards, matching the rule in isValidState.
        if (state.optInt(4) == allCasesMask(config) && state.optInt(5) == allCasesMask(config)) {
            String[] comparisons = getResources().getStringArray(R.array.zz_pt74_comparisons);
            for (int index = 0; index < comparisons.length; index++) {
                int selected = index; addOption(this, comparisons[selected], "pt-compare:" + selected,
                        () -> selectOption(8, selected), state.optInt(8) == selected);
            }
            // A config prototypeLimits array supplies exactly two labels, its first two entries;
            // otherwise the resource array is used.
            String[] limits = config.optJSONArray("prototypeLimits") == null
                    ? getResources().getStringArray(R.array.zz_pt74_limits)
                    : new String[]{config.optJSONArray("prototypeLimits").optString(0), config.optJSONArray("prototypeLimits").optString(1)};
            for (int index = 0; index < limits.length; index++) {
                int selected = index; addOption(this, limits[selected], "pt-limit:" + selected,
                        () -> selectOption(9, selected), state.optInt(9) == selected);
            }
            addOption(this, getString(R.string.zz_pt74_save), "pt-confirm", this::submit, false);
        }
    }

    public String traceFor(boolean before) {
        JSONArray state = currentState();
        // Shows not tested unless the selected case's bit is set.
        if ((state.optInt(before ? 4 : 5) & 1 << selectedCase) == 0) return getString(R.string.zz_pt74_not_tested);
        // Shifts that case's two result bits down; for example, case 2 with bits 0b110000 gives
        // 0b11, meaning date found and book fits.
        int cell = state.optInt(before ? 6 : 7) >> selectedCase * 2;
        return getString((cell & 1) != 0 ? R.string.zz_pt74_found_date : R.string.zz_pt74_missed_date)
                + "\n" + getString((cell & 2) != 0 ? R.string.zz_pt74_book_fits : R.string.zz_pt74_book_cut);
    }

    public boolean selectOption(int field, int value) {
        // Only slot 8 (values 0 to 2) and slot 9 (values 0 or 1) are accepted, and only with both
        // test masks full; any answer change clears the saved flag.
        if (!canInteract() || currentState().optInt(4) != allCasesMask(config)
                || currentState().optInt(5) != allCasesMask(config)
                || (field != 8 && field != 9) || value < 0 || value > (field == 8 ? 2 : 1)) return false;
        JSONArray next = copyState();
        setValue(next, field, value);
        setValue(next, 10, 0);
        return commit(next);
    }

    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public boolean runTest(boolean before, int caseIndex) {
        if (!canInteract() || currentState().optInt(0) != 1
                || caseIndex < 0 || caseIndex >= config.optJSONArray("prototypeCases").length()) return false;
        selectedView = before ? 0 : 1;
        selectedCase = caseIndex;
        int testField = before ? 4 : 5;
        int resultField = before ? 6 : 7;
        int bit = 1 << caseIndex;
        JSONArray start = copyState();
        setValue(start, testField, start.optInt(testField) & ~bit);
        setValue(start, resultField, computeMask(config, start, before));
        setValue(start, 8, -1);
        setValue(start, 9, -1);
        setValue(start, 10, 0);
        if (!commit(start)) return false;
        // Stops any pending timer and bumps generation before this run takes its own token.
        cancelTest();
        testing = true;
        JSONArray tested = currentState();
        // lastState must be set before rebuild, or rebuild would see a changed state and cancel
        // this test.
        lastState = tested;
        int token = ++generation;
        // The expected result is taken now so the spoken message matches the case as tested; 3
        // means the date was found and the text fits.
        int outcome = caseBits(config, tested, before, caseIndex);
        rebuild();
        timer.schedule(1500, new ArrayFloatConsumer(this, token, tested, caseIndex), () -> {
            // A stale token means this run was cancelled or superseded.
            if (token != generation) return;
            // Bumping generation again makes any late progress call ignore this finished run.
            generation++;
            testing = false;
            // If interaction stopped or another commit replaced the tested state, the result is
            // dropped and the view only redrawn.
            if (!store.isInteractive() || currentState() != tested) {
                rebuild();
                return;
            }
            JSONArray next = copyState();
            // Sets the case's tested bit and recomputes the result slot so it matches computeMask.
            setValue(next, testField, bit | next.optInt(testField));
            setValue(next, resultField, computeMask(config, next, before));
            // Outcome 3 speaks the success message; any other outcome speaks the issue message
            // with the flag set to true.
            if (commit(next)) store.speakFlush(getString(outcome == 3 ? R.string.zz_pt74_test_ok
                    : R.string.zz_pt74_test_issue), outcome != 3);
        });
        return true;
    }

    public boolean isTesting() {
        return testing;
    }

    public void cancelTest() {
        // Bumping generation invalidates callbacks of any running test, and clearing lastKey
        // forces the next non-visual rebuild to redraw.
        generation++;
        testing = false;
        timer.stop();
        lastKey = "";
    }

    public boolean commit(JSONArray next) {
        // Returns true when next serializes the same as the current state, without calling the
        // store, or when the store accepts it; the view is rebuilt either way.
        boolean changed = next.toString().equals(currentState().toString()) || store.tryCommit(next);
        rebuild();
        return changed;
    }

    public void setValue(JSONArray array, int index, int value) {
        EarlySortView.putValue(array, index, value);
    }

    public boolean markSource() {
        if (!canInteract()) return false;
        JSONArray next = copyState();
        setValue(next, 0, 1);
        boolean changed = commit(next);
        // Because commit also reports true when the source was already marked, every accepted tap
        // speaks the scenario.
        if (changed) store.speak(config.optString("scenario"));
        return changed;
    }

    public JSONArray currentState() {
        return store.values();
    }

    public boolean isVisualReady() {
        return visualView != null && visualView.advance();
    }

    public boolean canInteract() {
        // In visual mode, interaction also needs window focus and an attached view.
        return store.isInteractive() && !testing
                && (!config.optBoolean("visualPrototype330") || hasFocus && !detached);
    }

    public void updateCheckLabel() {
        TextView button;
        // The check button is looked up in the root view and updated only for the visual board
        // while the store is interactive.
        if (visualView != null && store.isInteractive()
                && (button = getRootView().findViewById(R.id.workshop_check)) != null) {
            button.setText(visualView.getActionLabel());
            button.setContentDescription(visualView.getActionLabel());
            button.setEnabled(visualView.canAdvance());
            ActionButtonStyler.applyPrimaryStyle(button);
        }
    }

    public TextView addOption(LinearLayout parent, String text, String tag,
                               Runnable action, boolean selected) {
        TextView option = makeLabel(text);
        option.setTag(tag);
        option.setMinHeight(dimenPx(R.dimen.zz_pt74_touch));
        int pad = dimenPx(R.dimen.zz_game_gap);
        // Extra right padding of zz_pt74_mark is reserved beside the text.
        option.setPadding(pad, pad, dimenPx(R.dimen.zz_pt74_mark) + pad, pad);
        option.setFocusable(true);
        // The enabled state is fixed at build time, so a change in canInteract shows only after a
        // rebuild.
        option.setEnabled(canInteract());
        option.setBackground(new SelectionCardDrawable(option, false));
        option.setSelected(selected);
        option.setOnClickListener(view -> action.run());
        // Options in a row share its width equally (width 0, weight 1); options added directly to
        // this view span the full width.
        var params = new LayoutParams(parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0 : 1);
        int half = pad / 2;
        params.setMargins(half, half, half, half);
        parent.addView(option, params);
        return option;
    }

    public void addCard(boolean before) {
        JSONArray state = currentState();
        JSONArray base = config.optJSONArray("prototypeBase");
        // The before card reads prototypeBase slots 0 to 2; the after card reads state slots 1 to
        // 3.
        int date = before ? base.optInt(0) : state.optInt(1);
        int location = before ? base.optInt(1) : state.optInt(2);
        int size = before ? base.optInt(2) : state.optInt(3);
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setBackgroundColor(getContext().getColor(R.color.zz_game_paper));
        card.setTag("pt-card");
        TextView dateText = makeLabel((date == 1 ? getString(R.string.zz_pt74_date_clear)
                : getString(R.string.zz_pt74_date_vague)) + "：10 / 08");
        TextView bookText = makeLabel(getString(R.string.zz_pt74_book));
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(VERTICAL);
        String title = config.optJSONArray("prototypeCases").optString(selectedCase);
        LinearLayout row = null;
        // Cells are laid out six per row, so 4 cells make one row and 8 or 12 make two. Cell 0
        // always opens a row, so row is set before use.
        for (int cell = 0; cell < cellsFor(size); cell++) {
            if (cell % 6 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                grid.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // Each cell holds one code point of the selected case title, split so surrogate pairs
            // stay whole; the remaining cells show a dot.
            TextView textCell = makeLabel(cell < title.codePointCount(0, title.length())
                    ? title.substring(title.offsetByCodePoints(0, cell), title.offsetByCodePoints(0, cell + 1)) : "·");
            textCell.setPadding(0, dimenPx(R.dimen.zz_game_gap), 0, dimenPx(R.dimen.zz_game_gap));
            textCell.setGravity(Gravity.CENTER);
            textCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_pt74_cell));
            textCell.setBackground(new SelectionCardDrawable(textCell, false));
            row.addView(textCell, new LayoutParams(0, WRAP_CONTENT, 1));
        }
        // Location 0 puts the date above the book line, and location 1 puts it below the grid.
        if (location == 0) card.addView(dateText);
        card.addView(bookText);
        card.addView(grid);
        if (location == 1) card.addView(dateText);
        card.addView(makeLabel(getString(R.string.zz_pt74_capacity, cellsFor(size))));
        // Text past the capacity is listed as leftover; for example, a 10-code-point title with 8
        // cells lists its last 2 code points.
        if (title.codePointCount(0, title.length()) > cellsFor(size))
            card.addView(makeLabel(getString(R.string.zz_pt74_leftover,
                    title.substring(title.offsetByCodePoints(0, cellsFor(size))))));
        addView(card, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    public boolean submit() {
        if (!canInteract()) return false;
        // An unsolved state is not saved; the repair hint is spoken instead.
        if (!isSolved(config, currentState())) {
            showRepairHint();
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 10, 1);
        return commit(next);
    }

    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(currentState());
    }

    public String getString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public boolean hasFocus = true;
    public boolean detached;
    public int focusChanges;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Only visual mode rebuilds on attach, refreshing the board and check label.
        if (config.optBoolean("visualPrototype330")) rebuild();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        // Cancelling stops the timer so no test completes against a detached view.
        cancelTest();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus is tracked only in visual mode. Losing it cancels a running test, and the rebuild
        // refreshes the board and check label.
        if (config.optBoolean("visualPrototype330")) {
            hasFocus = focused;
            focusChanges++;
            if (!focused) cancelTest();
            rebuild();
        }
    }
}
