/*
 * Builds and drives a small puzzle screen over a nine-slot integer state held by the session
 * store, in either a task-scheduling mode or an item-packing mode chosen by the config. Static
 * checks validate a state, test whether a plan is feasible, and decide whether it is solved or
 * complete. User actions copy the current state, edit fields through setState and commit through
 * the store, after which refresh rebuilds the UI. A visual flag in the config selects one of three
 * stage views; without one, refresh builds a list of labels and buttons plus the drawn BoardView.
 * Task runs are timed through the scheduler, and a generation counter discards callbacks from
 * cancelled runs.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchedulePlan extends LinearLayout {
    /**
     * Session host that owns the committed state; currentState reads from it, and commits and
     * speech prompts go through it.
     */
    public final EarlySortView.EarlySortHost store;
    public final JSONObject config;
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    public BoardView boardView;
    public PlanningPanel planningView;
    public PlanningStageView choicesView;
    public PackingStageView packingView;
    /**
     * Cache key of the last plain-list build (state text, store interactivity, running); cancelRun
     * clears it so the next refresh rebuilds even if the key would otherwise match.
     */
    public String lastKey = "";
    /**
     * Only consulted by isInteractive for the two visual stage configs; updated by the focus and
     * attach callbacks.
     */
    public boolean windowFocused = true;
    public boolean detached;
    public boolean running;
    /**
     * Run token: incremented when a run starts, is cancelled or finishes, so a scheduled callback
     * whose captured token no longer matches does nothing.
     */
    public int generation;
    /**
     * Current run fraction set by updateRunProgress; reset to 0 by cancelRun and read by the board
     * drawing and getDisplayProgress.
     */
    public float progress;
    /**
     * State array object that was current when the run started; refresh cancels the run once the
     * store returns a different object.
     */
    public JSONArray snapshot;

    public static boolean isPackingConfig(JSONObject config) { return config.optString("mode").equals("packing"); }
    /**
     * Builds a bitmask of the task ids in slots 0..2, skipping empty (-1) slots; for example slots
     * [2, 0, -1] give 1<<2 | 1<<0 = 5.
     */
    public static int packedMask(JSONArray state) { int mask = 0; for (int i = 0; i < 3; i++) if (state.optInt(i) >= 0) mask |= 1 << state.optInt(i); return mask; }
    /**
     * Counts filled slots among 0..2; since valid states have no gaps, this is also the index of
     * the first empty slot, which selectTask relies on.
     */
    public static int countPlaced(JSONArray state) { int k = 0; for (int i = 0; i < 3; i++) if (state.optInt(i) >= 0) k++; return k; }
    /**
     * Checks whether the slot order, together with the deferred mask in field 4, is a workable
     * schedule; changed selects the after-change rules, which forbid blocked tasks and use
     * changedAvailable as the time budget.
     */
    public static boolean isFeasiblePlan(JSONObject config, JSONArray state, boolean changed) {
        // With the rest rule, the only accepted order is tasks 0, 1, 2 in slots 0, 1, 2, so no
        // task can be deferred.
        if (config.optBoolean("requireRestBetween") && (state.optInt(0) != 0 || state.optInt(1) != 1 || state.optInt(2) != 2)) return false;
        // Every task must be either placed or deferred but not both (union 7, intersection 0), and
        // every task in the config's must mask must be placed.
        int mask = packedMask(state); if ((state.optInt(4) | mask) != 7 || (state.optInt(4) & mask) != 0 || (mask & config.optInt("must")) != config.optInt("must")) return false;
        JSONArray tasks = config.optJSONArray("tasks"); int total = 0, gap = 0;
        // Walks the slots in order adding minutes; a filled slot after an empty one fails, and
        // each task's running total is compared with that task's own deadline (999 when absent).
        // Example: minutes 20 then 30 with the second deadline 40 gives 50 > 40 and fails.
        for (int i = 0; i < 3; i++) { int id = state.optInt(i); if (id < 0) gap = 1; else { if (gap != 0) return false; JSONObject task = tasks.optJSONObject(id); if (changed && (config.optInt("blocked") & (1 << id)) != 0) return false; total += task.optInt("minutes"); if (total > task.optInt("deadline", 999)) return false; } }
        // The total of all placed minutes must also fit the available budget.
        return total <= config.optInt(changed ? "changedAvailable" : "available");
    }
    /**
     * Rejects any array that breaks the field layout of the current mode, so isSolved and the UI
     * can rely on field ranges.
     */
    public static boolean isValidState(JSONObject config, JSONArray state) {
        if (state == null || state.length() != 9) return false;
        // Each of the nine entries must be an integral number; a value such as 1.5 or a string
        // fails because its double value differs from optInt.
        for (int i = 0; i < 9; i++) { Object value = state.opt(i); if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(i)) return false; }
        if (isPackingConfig(config)) {
            // Packing fields: 0 is the packed-items mask and 1 the checked mask, each over four
            // items (0..15).
            for (int field : new int[]{0, 1}) if (state.optInt(field) < 0 || state.optInt(field) > 15) return false;
            // Checked items must be a subset of packed ones; field 2 is the changed flag (0/1), 3
            // the mask saved when the change was submitted (-1..15), 4 the chosen reason and 5 the
            // saved flag, with -1 meaning unset.
            if ((state.optInt(1) & ~state.optInt(0)) != 0 || state.optInt(2) < 0 || state.optInt(2) > 1 || state.optInt(3) < -1 || state.optInt(3) > 15 || state.optInt(4) < -1 || state.optInt(4) > 1 || state.optInt(5) < -1 || state.optInt(5) > 1) return false;
            for (int i = 6; i < 9; i++) if (state.optInt(i) != -1) return false;
            // A changed state is only valid when the config allows a change and the saved mask
            // equals the original required list, which is what submitChange writes.
            return state.optInt(2) != 1 || (config.optBoolean("change") && state.optInt(3) == config.optInt("required"));
        }
        // slots 0..2 hold distinct task ids, with empty slots (-1) only at the end
        int mask = 0; boolean gap = false;
        // Ids must lie in -1..2, a filled slot after an empty one fails, and the mask catches a
        // repeated id.
        for (int i = 0; i < 3; i++) { int id = state.optInt(i); if (id < -1 || id > 2) return false; if (id < 0) gap = true; else { if (gap || (mask & (1 << id)) != 0) return false; mask |= 1 << id; } }
        // Field 3 counts completed slots and cannot exceed filled ones; 4 is the deferred mask,
        // disjoint from placed tasks; 5 the changed flag; 6 the encoded previous plan, at most
        // 7*64 + 63 = 511; 7 the reason; 8 the saved flag. Changed needs the change config and a
        // recorded plan, and in change configs no task may be completed before the change.
        if (state.optInt(3) < 0 || state.optInt(3) > countPlaced(state) || state.optInt(4) < 0 || state.optInt(4) > 7 || (state.optInt(4) & mask) != 0 || state.optInt(5) < 0 || state.optInt(5) > 1 || state.optInt(6) < -1 || state.optInt(6) > 511 || state.optInt(7) < -1 || state.optInt(7) > 1
                || state.optInt(8) < -1 || state.optInt(8) > 1 || (state.optInt(5) == 1 && (!config.optBoolean("change") || state.optInt(6) < 0)) || (state.optInt(3) > 0 && config.optBoolean("change") && state.optInt(5) != 1)) return false;
        // Here field 6 tracks the rest stage instead: -1 before, 1 waiting after the first task, 2
        // after the rest. Stage 1 needs exactly one completed task, stage 2 at least two, and two
        // or more completed tasks require stage 2.
        if (config.optBoolean("requireRestBetween")) { int rest = state.optInt(6), done = state.optInt(3); if (rest != -1 && rest != 1 && rest != 2 || (rest == 1 && done != 1) || (rest == 2 && done < 2) || (done >= 2 && rest != 2)) return false; }
        int total = 0;
        // Re-checks deadlines over only the completed prefix; in change configs a completed
        // blocked task fails whatever the changed flag says.
        for (int i = 0; i < state.optInt(3); i++) { JSONObject task = config.optJSONArray("tasks").optJSONObject(state.optInt(i)); total += task.optInt("minutes"); if (total > task.optInt("deadline", 999) || config.optBoolean("change") && (config.optInt("blocked") & (1 << state.optInt(i))) != 0) return false; }
        // Completed minutes must fit the budget chosen by the config's change option alone.
        return total <= config.optInt(config.optBoolean("change") ? "changedAvailable" : "available");
    }
    public static boolean isSolved(JSONObject config, JSONArray state) {
        if (!isValidState(config, state)) return false;
        // Packing is solved when the change, if the config has one, has been submitted, exactly
        // the required items are packed and all of them are checked, and a reason is chosen.
        if (isPackingConfig(config)) { int required = requiredCount(config, state); return (!config.optBoolean("change") || state.optInt(2) == 1) && state.optInt(0) == required && state.optInt(1) == required && state.optInt(4) >= 0; }
        // Scheduling is solved when any required change is submitted, the plan is feasible under
        // the current rules, every placed task has been run, and a reason is chosen.
        return (!config.optBoolean("change") || state.optInt(5) == 1) && isFeasiblePlan(config, state, config.optBoolean("change")) && state.optInt(3) == countPlaced(state) && state.optInt(7) >= 0;
    }
    /**
     * Returns the required-items mask, switching to changedRequired once a change has been
     * submitted (field 2 is 1).
     */
    public static int requiredCount(JSONObject config, JSONArray state) { return config.optInt(config.optBoolean("change") && state.optInt(2) == 1 ? "changedRequired" : "required"); }
    /**
     * Complete additionally needs the saved flag (field 8 for scheduling, 5 for packing) set to 1,
     * which only save writes.
     */
    public static boolean isComplete(JSONObject config, JSONArray state) { return isSolved(config, state) && state.optInt(isPackingConfig(config) ? 5 : 8) == 1; }

    public SchedulePlan(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.store = session;
        setOrientation(VERTICAL);
        refresh();
    }

    public void setState(JSONArray state, int field, int value) {
        EarlySortView.putValue(state, field, value);
    }

    /**
     * Edits are made on copyState results and committed through the store, not written into this
     * array.
     */
    public JSONArray currentState() { return store.values(); }
    public JSONArray copyState() { return PlayLabWorkshopView.copyArray(currentState()); }
    public boolean isInteractive() {
        // Window focus and attachment only gate input for the two visual stage configs; every mode
        // also needs the store to accept input and no run in progress.
        boolean foreground = !(config.optBoolean("visualPlanning370") || config.optBoolean("visualPacking371")) || !detached && windowFocused;
        return foreground && store.isInteractive() && !running;
    }
    public boolean isPackingMode() { return isPackingConfig(config); }

    /**
     * Edits through here clear the saved flag and the chosen reason, so the player must pick a
     * reason and save again; the UI is rebuilt even when the store rejects the state.
     */
    public boolean commitState(JSONArray state) {
        setState(state, isPackingMode() ? 5 : 8, -1);
        setState(state, isPackingMode() ? 4 : 7, -1);
        boolean ok = store.tryCommit(state);
        refresh();
        return ok;
    }

    /**
     * Dispatches on the visual flags in priority order: packing stage, planning stage 370, panel
     * 273, else the plain list. Each delegate view is created once, replacing all children, and
     * afterwards only told to update.
     */
    public void refresh() {
        if (config.optBoolean("visualPacking371")) { if (packingView == null) { removeAllViews(); packingView = new PackingStageView(getContext(), this); addView(packingView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); } packingView.refresh(); return; }
        // Compares by reference: once the store returns a different array than the one captured at
        // run start, the run is cancelled. The packing stage returns before this check.
        if (running && currentState() != snapshot) cancelRun();
        if (config.optBoolean("visualPlanning370")) { if (choicesView == null) { removeAllViews(); choicesView = new PlanningStageView(getContext(), this); addView(choicesView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); } choicesView.refreshState(); return; }
        if (config.optBoolean("visualPlanning273")) { if (planningView == null) { removeAllViews(); planningView = new PlanningPanel(getContext(), this); addView(planningView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); } planningView.rebuild(); return; }
        // The plain list is rebuilt only when the state text, store interactivity or running flag
        // changed, because button enablement is fixed when buttons are created.
        String key = currentState() + ":" + store.isInteractive() + ":" + running;
        if (key.equals(lastKey)) return;
        lastKey = key; removeAllViews(); boardView = new BoardView(); boardView.setTag("pn-board");
        addView(boardView, new LayoutParams(MATCH_PARENT, getDimenPixels(R.dimen.zz_pn52_board))); addView(makeLabel(config.optString("scenario")));
        JSONArray state = currentState(); boolean changed = state.optInt(isPackingMode() ? 2 : 5) == 1;
        if (config.optBoolean("change") && changed) addView(makeLabel(config.optString("changeMessage")));
        // While waiting for the rest, only the rest message and the resume button are shown.
        if (config.optBoolean("requireRestBetween") && state.optInt(6) == 1) { addView(makeLabel(getText(R.string.zz_sc178_rest))); addButton(getText(R.string.zz_sc178_resume), "pn-resume", this::takeRest); return; }
        if (isPackingMode()) {
            addView(makeLabel(getText(R.string.zz_pn52_list, describeItems(requiredCount(config, state)))));
            JSONArray items = config.optJSONArray("items");
            for (int i = 0; i < 4; i++) {
                // Each item button toggles whether the item is packed and shows as selected when
                // its bit is set in field 0.
                final int item = i; TextView button = addButton(items.optString(i), "pn-item:" + item, () -> toggleItem(item)); button.setSelected((state.optInt(0) & (1 << item)) != 0);
                Drawable icon = new IconDrawable(item); int size = getDimenPixels(R.dimen.zz_pn52_icon); icon.setBounds(0, 0, size, size); button.setCompoundDrawables(icon, null, null, null); button.setCompoundDrawablePadding(getDimenPixels(R.dimen.zz_game_gap));
                // Only required items get a check button; its label and selection show whether the
                // item's bit is set in the checked mask.
                if ((requiredCount(config, state) & (1 << item)) != 0) { int id = (state.optInt(1) & (1 << item)) != 0 ? R.string.zz_pn52_tick : R.string.zz_pn52_check; addButton(getText(id), "pn-check:" + item, () -> checkItem(item)).setSelected((state.optInt(1) & (1 << item)) != 0); }
            }
            // After a change, the list packed before the change is shown from field 3.
            if (changed) addView(makeLabel(getText(R.string.zz_pn52_previous, describeItems(state.optInt(3)))));
        } else {
            addView(makeLabel(getText(R.string.zz_pn52_time, config.optInt(config.optBoolean("change") && changed ? "changedAvailable" : "available"))));
            JSONArray tasks = config.optJSONArray("tasks");
            for (int task = 0; task < 3; task++) {
                final int id = task; JSONObject row = tasks.optJSONObject(task); TextView button = addButton(getText(R.string.zz_pn52_task, row.optString("name"), row.optInt("minutes")), "pn-task:" + task, () -> selectTask(id));
                button.setSelected((packedMask(state) & (1 << task)) != 0);
                // Only tasks outside the must mask get a defer button.
                if ((config.optInt("must") & (1 << task)) == 0) addButton(getText(R.string.zz_pn52_defer, row.optString("name")), "pn-defer:" + task, () -> deferTask(id)).setSelected((state.optInt(4) & (1 << task)) != 0);
            }
            // Slots below the completed count are labelled done, the rest upcoming, numbered from
            // 1.
            for (int i = 0; i < countPlaced(state); i++) { int task = state.optInt(i); int id = i < state.optInt(3) ? R.string.zz_pn52_done : R.string.zz_pn52_order; addView(makeLabel(getText(id, i + 1, tasks.optJSONObject(task).optString("name")))); }
            addView(makeLabel(getText(R.string.zz_pn52_deferred, describeItems(state.optInt(4)))));
            if (changed) {
                // previous order is stored two bits per slot, each holding task id + 1
                int packed = state.optInt(6); StringBuilder route = new StringBuilder();
                // Example: 135 gives (135 & 3) - 1 = 2, ((135 >> 2) & 3) - 1 = 0, ((135 >> 4) & 3)
                // - 1 = -1, so the route is task 2 then task 0; the deferred bits from 64 up are
                // not read here.
                for (int i = 0; i < 3; i++) { int task = ((packed >> (i * 2)) & 3) - 1; if (task >= 0) route.append(route.length() > 0 ? " → " : "").append(tasks.optJSONObject(task).optString("name")); }
                addView(makeLabel(getText(R.string.zz_pn52_previous, route.toString())));
            }
            // The run button names the next task, the one in the slot indexed by the completed
            // count.
            if (state.optInt(3) < countPlaced(state)) addButton(getText(R.string.zz_pn52_run, tasks.optJSONObject(state.optInt(state.optInt(3))).optString("name")), "pn-run", this::startRun);
        }
        // Until a required change is submitted, the change button replaces the reason and save
        // buttons.
        if (config.optBoolean("change") && !changed) { addButton(getText(R.string.zz_pn52_change), "pn-change", this::submitChange); return; }
        JSONArray reasons = config.optJSONArray("reasons");
        // A reason button shows as selected when its index matches the stored reason.
        for (int reason = 0; reason < 2; reason++) { final int id = reason; addButton(reasons.optString(reason), "pn-reason:" + id, () -> chooseReason(id)).setSelected(state.optInt(isPackingMode() ? 4 : 7) == id); }
        addButton(getText(R.string.zz_pn52_save), "pn-confirm", this::save);
    }

    public TextView makeLabel(String text) { TextView label = new TextView(getContext()); label.setText(text); label.setTextColor(colorFor(R.color.zz_game_ink)); label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_pn52_text)); int pad = getDimenPixels(R.dimen.zz_game_gap); label.setPadding(pad, pad, pad, pad); return label; }

    public TextView addButton(String text, String tag, Runnable action) {
        // Enabled state comes from isInteractive at build time; a click simply runs the given
        // action.
        TextView button = makeLabel(text); button.setTag(tag); button.setFocusable(true); button.setMinHeight(getDimenPixels(R.dimen.zz_pn52_touch)); button.setBackground(new ButtonBackground(button, false)); button.setEnabled(isInteractive()); button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); int margin = getDimenPixels(R.dimen.zz_game_gap) / 2; params.setMargins(margin, margin, margin, margin); addView(button, params); return button;
    }

    /**
     * Toggles a task in the order: a placed but not yet completed task is removed and later slots
     * shift left, otherwise it is appended at the first empty slot. Either way the task leaves the
     * deferred mask.
     */
    public boolean selectTask(int task) {
        if (!isInteractive() || isPackingMode() || task < 0 || task > 2) return false;
        JSONArray state = copyState(); int done = state.optInt(3), position = -1;
        for (int i = 0; i < 3; i++) if (state.optInt(i) == task) position = i;
        // Completed tasks cannot be moved.
        if (position >= 0 && position < done) return false;
        setState(state, 4, state.optInt(4) & ~(1 << task));
        // Example: slots [1, 0, 2] removing task 1 become [0, 2, -1].
        if (position >= 0) { for (int i = position; i < 2; i++) setState(state, i, state.optInt(i + 1)); setState(state, 2, -1); }
        else { int free = countPlaced(state); if (free >= 3) return false; setState(state, free, task); }
        return commitState(state);
    }

    /**
     * Toggles a task's deferred bit, first pulling it out of the order if it is placed but not
     * completed; tasks in the must mask are refused with a spoken hint.
     */
    public boolean deferTask(int task) {
        if (!isInteractive() || isPackingMode() || task < 0 || task > 2) return false;
        if ((config.optInt("must") & (1 << task)) != 0) { store.speakFlush(getText(R.string.zz_pn52_keep), true); return false; }
        JSONArray state = copyState(); int position = -1;
        for (int i = 0; i < 3; i++) if (state.optInt(i) == task) position = i;
        if (position >= 0 && position < state.optInt(3)) return false;
        if (position >= 0) { for (int i = position; i < 2; i++) setState(state, i, state.optInt(i + 1)); setState(state, 2, -1); }
        // XOR works as a toggle because a placed task is never deferred: a task just pulled from
        // the order gains the bit, an already deferred one loses it.
        setState(state, 4, state.optInt(4) ^ (1 << task));
        return commitState(state);
    }

    /**
     * Submits the mid-game change: the current answer must be finished first, then it is recorded
     * for display and the state switches to the changed rules.
     */
    public boolean submitChange() {
        if (!isInteractive() || !config.optBoolean("change")) return false;
        JSONArray state = copyState();
        if (isPackingMode()) {
            if (state.optInt(2) == 1) return false; int required = config.optInt("required");
            if (state.optInt(0) != required || state.optInt(1) != required) { store.speakFlush(getText(R.string.zz_pn52_first), true); return false; }
            // Saves the packed mask as the previous list, marks the change, and clears all checks
            // so the new list must be checked again; packed items stay packed.
            setState(state, 3, state.optInt(0)); setState(state, 2, 1); setState(state, 1, 0);
        } else {
            if (state.optInt(5) == 1) return false;
            if (!isFeasiblePlan(config, state, false)) { store.speakFlush(getText(R.string.zz_pn52_first), true); return false; }
            // remember the current plan: two bits per slot, deferred mask above them
            int encoded = state.optInt(4) * 64;
            // Example: slots [2, 0, -1] with task 1 deferred give 2*64 + 3*1 + 1*4 + 0*16 = 135.
            for (int i = 0; i < 3; i++) encoded += (state.optInt(i) + 1) * (1 << (i * 2));
            setState(state, 6, encoded); setState(state, 5, 1);
        }
        boolean ok;
        // For panel 273 alone, the saved flag is set to 0 and the state goes through tryCommitAt
        // with zeros rather than commitState, so the chosen reason is kept.
        if (config.optBoolean("visualPlanning273") && !config.optBoolean("visualPlanning370") && !config.optBoolean("visualPacking371")) { setState(state, isPackingMode() ? 5 : 8, 0); ok = store.tryCommitAt(state, 0, 0); refresh(); }
        else ok = commitState(state);
        // The change message is flushed and queued for speech only when the commit succeeded.
        if (ok) { store.speakFlush(config.optString("changeMessage"), false); store.speak(config.optString("changeMessage")); }
        return ok;
    }

    /**
     * Ends the rest stage: moves field 6 from 1 to 2 and counts the second slot as completed,
     * clearing the reason and saved flag.
     */
    public boolean takeRest() {
        if (!isInteractive() || !config.optBoolean("requireRestBetween") || currentState().optInt(6) != 1 || currentState().optInt(3) != 1) return false;
        JSONArray state = copyState(); setState(state, 6, 2); setState(state, 3, 2); setState(state, 7, -1); setState(state, 8, -1);
        boolean ok = store.tryCommit(state); refresh(); return ok;
    }

    /**
     * Progress callback for a run, applied only while the token is current, the store accepts
     * input and the state array is the object the run captured, so updates from a cancelled or
     * superseded run are dropped.
     */
    public static void updateRunProgress(SchedulePlan plan, int token, JSONArray state, Float value) {
        if (token == plan.generation && plan.store.isInteractive() && plan.currentState() == state) { plan.progress = value; if (plan.boardView != null) plan.boardView.invalidate(); if (plan.planningView != null) plan.planningView.refreshViews(); if (plan.choicesView != null) plan.choicesView.invalidateScenes(); }
    }

    /**
     * Starts the timed run of the next task after checks; with the rest rule, the second task is
     * not run but the rest stage is entered instead.
     */
    public boolean startRun() {
        if (!isInteractive() || isPackingMode()) return false;
        // In change configs nothing can be run before the change is submitted.
        if (config.optBoolean("change") && currentState().optInt(5) == 0) { store.speakFlush(getText(R.string.zz_pn52_change_first), true); return false; }
        // The plan must be feasible under the current rules and have a task left to run.
        if (!isFeasiblePlan(config, currentState(), config.optBoolean("change")) || currentState().optInt(3) >= countPlaced(currentState())) { store.speakFlush(config.optString("repair"), true); return false; }
        // After the first task, with the rest rule, the run button only sets the rest stage;
        // takeRest later marks the second slot done.
        if (config.optBoolean("requireRestBetween") && currentState().optInt(3) == 1) { JSONArray state = copyState(); setState(state, 6, 1); boolean ok = store.tryCommit(state); refresh(); if (ok) { store.speakFlush(getText(R.string.zz_sc178_rest), false); store.speak(config.optJSONArray("reasons").optString(0)); } return ok; }
        // Any earlier run is cancelled first; running, the snapshot and the new token are set
        // before refresh so the rebuilt list disables its buttons.
        cancelRun(); running = true; JSONArray state = currentState(); snapshot = state; int token = ++generation; refresh();
        if (config.optBoolean("visualPlanning273") || config.optBoolean("visualPlanning370")) store.speakFlush("正在完成屏幕里的这一步……", false);
        // The scheduler gets a delay of 800, a progress consumer bound to this token and state,
        // and a completion action.
        scheduler.schedule(800, new PlanRunProgressConsumer(this, token, state), () -> {
            // A stale token means the run was cancelled or replaced; bumping generation here makes
            // any late progress callback for this token ignored.
            if (token != generation) return; generation++; running = false;
            // If input is now blocked or the state changed meanwhile, the run ends without
            // counting the task.
            if (!store.isInteractive() || currentState() != state) { refresh(); return; }
            // Counting the task as done also clears the saved flag and reason.
            JSONArray done = copyState(); setState(done, 3, done.optInt(3) + 1); setState(done, 8, -1); setState(done, 7, -1);
            // After the increment, field 3 minus one indexes the slot of the task just run, whose
            // result text is spoken.
            if (store.tryCommit(done)) { int task = done.optInt(done.optInt(3) - 1); store.speakFlush(config.optJSONArray("tasks").optJSONObject(task).optString("result"), false); if (config.optBoolean("visualPlanning273") || config.optBoolean("visualPlanning370")) store.speak(config.optJSONArray("tasks").optJSONObject(task).optString("result")); }
            refresh();
        });
        return true;
    }

    /**
     * Bumps generation to void pending callbacks, stops the scheduler and resets progress;
     * clearing lastKey after a run forces the plain list to rebuild with its buttons enabled
     * again.
     */
    public void cancelRun() { boolean was = running; generation++; running = false; scheduler.stop(); progress = 0; if (was) lastKey = ""; if (boardView != null) boardView.invalidate(); if (planningView != null) planningView.refreshViews(); if (choicesView != null) choicesView.invalidateScenes(); }
    public int colorFor(int id) { return getContext().getColor(id); }
    public int getDimenPixels(int id) { return getResources().getDimensionPixelSize(id); }
    public String getText(int id, Object... args) { return getContext().getString(id, args); }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    /**
     * Cancelling on detach keeps a pending run from touching a view that has left the window.
     */
    @Override public void onDetachedFromWindow() { detached = true; cancelRun(); super.onDetachedFromWindow(); }
    /**
     * Focus changes matter only for the visual stage configs; losing focus cancels a run.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!config.optBoolean("visualPlanning370") && !config.optBoolean("visualPacking371")) return; windowFocused = hasFocus; if (!hasFocus) cancelRun(); refresh(); }
    /**
     * Commits directly instead of through commitState, which would clear the reason just set; the
     * saved flag is still cleared.
     */
    public boolean chooseReason(int reason) { if (!isInteractive() || reason < 0 || reason > 1) return false; JSONArray state = copyState(); setState(state, isPackingMode() ? 4 : 7, reason); setState(state, isPackingMode() ? 5 : 8, -1); boolean ok = store.tryCommit(state); refresh(); if (ok) store.speak(config.optJSONArray("reasons").optString(reason)); return ok; }
    /**
     * Toggling an item's packed bit also clears its checked bit, keeping checked items a subset of
     * packed ones as isValidState requires.
     */
    public boolean toggleItem(int item) { if (!isInteractive() || !isPackingMode() || item < 0 || item > 3) return false; JSONArray state = copyState(); setState(state, 0, state.optInt(0) ^ 1 << item); setState(state, 1, state.optInt(1) & ~(1 << item)); return commitState(state); }
    /**
     * Only packed items can be checked; otherwise a spoken hint is given and nothing changes.
     */
    public boolean checkItem(int item) { if (!isInteractive() || !isPackingMode() || item < 0 || item > 3) return false; if ((currentState().optInt(0) & 1 << item) == 0) { store.speakFlush(getText(R.string.zz_pn52_missing), true); return false; } JSONArray state = copyState(); setState(state, 1, state.optInt(1) | 1 << item); boolean ok = commitState(state); if (ok) store.speakFlush(getText(R.string.zz_pn52_checked), false); return ok; }
    /**
     * Saving is refused with the repair hint unless the state is solved; it sets the saved flag
     * that isComplete looks for.
     */
    public boolean save() { if (!isInteractive()) return false; if (!isSolved(config, currentState())) { store.speakFlush(config.optString("repair"), true); return false; } JSONArray state = copyState(); setState(state, isPackingMode() ? 5 : 8, 1); boolean ok = store.tryCommit(state); refresh(); return ok; }

    /**
     * Turns a bitmask into item or task names joined by the ideographic comma in index order; for
     * example mask 5 lists entries 0 and 2, and mask 0 gives the none text.
     */
    public String describeItems(int mask) { StringBuilder text = new StringBuilder(); JSONArray values = config.optJSONArray(isPackingMode() ? "items" : "tasks"); for (int i = 0; i < values.length(); i++) { if ((mask & (1 << i)) == 0) continue; if (text.length() > 0) text.append("、"); text.append(isPackingMode() ? values.optString(i) : values.optJSONObject(i).optString("name")); } return text.length() == 0 ? getText(R.string.zz_pn52_none) : text.toString(); }

    public String getDisplayPrompt() { return config.optBoolean("visualPlanning273") ? config.optString("displayPrompt273") : config.optString("displayPrompt"); }
    public void showRepair() { store.speakFlush(config.optString("repair"), false); store.speak(config.optString("repair")); }
    /**
     * Returns a hint for the first unmet rule, checked in roughly the order of isFeasiblePlan and
     * isSolved, falling back to a prompt to give a reason and save.
     */
    public String getProblemMessage() {
        JSONArray state = currentState();
        if (isPackingMode()) {
            int required = requiredCount(config, state);
            if ((state.optInt(0) & required) != required) return "清单里的物品还没放齐。";
            if (state.optInt(0) != required) return "有多带的物品，点一下取回。";
            if (state.optInt(1) != required) return "对照清单，再逐件检查。";
            if (config.optBoolean("change") && state.optInt(2) == 0) return "先看看新消息，再按新清单调整。";
        } else {
            if (config.optBoolean("requireRestBetween") && (state.optInt(0) != 0 || state.optInt(1) != 1 || state.optInt(2) != 2)) return "先放书，再休息，最后放坐垫。";
            int mask = packedMask(state);
            if ((state.optInt(4) | mask) != 7) return "每项都要安排，也可以选稍后。";
            if ((config.optInt("must") & mask) != config.optInt("must")) return "要保留的任务还没有安排。";
            boolean changed = config.optBoolean("change") && state.optInt(5) == 1;
            if (changed && (mask & config.optInt("blocked")) != 0) return "材料还没到，这一步先选稍后。";
            int total = 0;
            for (int i = 0; i < countPlaced(state); i++) { JSONObject task = config.optJSONArray("tasks").optJSONObject(state.optInt(i)); total += task.optInt("minutes"); if (total > task.optInt("deadline", 999)) return "有任务来不及完成，试试往前排。"; }
            if (total > config.optInt(changed ? "changedAvailable" : "available")) return "时间不够，可选的任务可以稍后做。";
            if (config.optBoolean("change") && !changed) return "先看看新消息，再调整计划。";
            if (state.optInt(3) < countPlaced(state)) return "排好以后，还要逐步完成屏幕里的任务。";
        }
        return "想想这样安排的理由，再记下计划。";
    }

    /**
     * Progress reads as 0 whenever no run is active.
     */
    public float getDisplayProgress() { return running ? progress : 0; }

    /**
     * Draws the plain-list board from the live store state: packed items in packing mode,
     * otherwise three slots with task icons and a run progress bar.
     */
    public final class BoardView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public BoardView() { super(SchedulePlan.this.getContext()); }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setColor(colorFor(R.color.zz_game_paper)); canvas.drawRoundRect(0, 0, w, h, 20, 20, paint);
            if (isPackingMode()) {
                paint.setColor(colorFor(R.color.zz_ps_gold_dark)); canvas.drawRoundRect(w * .10f, h * .15f, w * .90f, h * .90f, 16, 16, paint);
                // Packed items are laid out left to right with no gaps for unpacked ones, 19% of
                // the width apart, sized to the smaller of half the height or 18% of the width.
                int shown = 0; for (int i = 0; i < 4; i++) if ((currentState().optInt(0) & (1 << i)) != 0) { IconDrawable icon = new IconDrawable(i); int size = (int) Math.min(h * .50f, w * .18f), x = (int) (w * .13f + shown++ * w * .19f), y = (int) (h * .30f); icon.setBounds(x, y, x + size, y + size); icon.draw(canvas); }
                return;
            }
            int done = currentState().optInt(3);
            for (int i = 0; i < 3; i++) {
                // Completed slots are green, the rest yellow.
                paint.setColor(colorFor(i < done ? R.color.zz_fg_green : R.color.zz_sort_yellow));
                float left = w * (.09f + i * .31f); canvas.drawRoundRect(left, h * .20f, left + w * .22f, h * .75f, 12, 12, paint);
                // The icon in the slot being run slides right by up to 4% of the width as progress
                // goes from 0 to 1.
                if (i < countPlaced(currentState())) { IconDrawable icon = new IconDrawable(currentState().optInt(i)); int size = (int) Math.min(h * .38f, w * .17f); int x = (int) (left + w * .02f + (running && i == done ? progress * w * .04f : 0)), y = (int) (h * .26f); icon.setBounds(x, y, x + size, y + size); icon.draw(canvas); }
            }
            // The bar grows from 8% of the width to 92% as progress reaches 1.
            if (running) { paint.setColor(colorFor(R.color.zz_fg_green)); canvas.drawRoundRect(w * .08f, h * .82f, w * (.08f + progress * .84f), h * .92f, 8, 8, paint); }
        }
    }

    /**
     * Draws one of the config's named icons, chosen by index into its icons array.
     */
    public final class IconDrawable extends Drawable {
        private final int index;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public IconDrawable(int index) { this.index = index; }

        @Override public void draw(Canvas canvas) {
            // Shapes are laid out in a 100 by 100 unit box scaled to the bounds, so they fit any
            // size; the matching restore ends the method.
            canvas.save(); Rect bounds = getBounds(); canvas.translate(bounds.left, bounds.top); canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            // Types not matched below fall through to the final branch, a red circle with a light
            // outline.
            String type = config.optJSONArray("icons").optString(index); paint.setColor(colorFor(R.color.zz_sort_blue));
            // The pen is rotated 30 degrees about the box centre inside its own save and restore.
            if (type.equals("pen")) { canvas.save(); canvas.rotate(30, 50, 50); paint.setColor(colorFor(R.color.zz_sort_yellow)); canvas.drawRect(41, 10, 59, 75, paint); Path nib = new Path(); nib.moveTo(41, 75); nib.lineTo(50, 94); nib.lineTo(59, 75); nib.close(); paint.setColor(colorFor(R.color.zz_ps_gold_dark)); canvas.drawPath(nib, paint); canvas.restore(); }
            else if (type.equals("cushion")) { paint.setColor(colorFor(R.color.zz_sort_yellow)); canvas.drawRoundRect(8, 25, 92, 81, 16, 16, paint); }
            else if (type.equals("book")) { canvas.drawRoundRect(9, 10, 87, 90, 5, 5, paint); paint.setColor(colorFor(R.color.zz_game_paper)); canvas.drawRect(19, 17, 81, 81, paint); paint.setColor(colorFor(R.color.zz_fg_green)); canvas.drawRect(23, 26, 74, 34, paint); canvas.drawRect(23, 43, 74, 51, paint); }
            else if (type.equals("paper")) { paint.setColor(colorFor(R.color.zz_ps_gold_dark)); canvas.drawRect(15, 7, 85, 92, paint); paint.setColor(colorFor(R.color.zz_game_paper)); canvas.drawRect(19, 11, 81, 88, paint); }
            else if (type.equals("cup")) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(8); canvas.drawOval(59, 32, 91, 64, paint); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(15, 18, 70, 85, 7, 7, paint); }
            else { paint.setColor(colorFor(R.color.zz_sort_red)); canvas.drawCircle(50, 50, 35, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(colorFor(R.color.zz_game_paper)); canvas.drawOval(25, 15, 75, 85, paint); paint.setStyle(Paint.Style.FILL); }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * The icons do not cover their whole bounds, so opacity is reported as translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
