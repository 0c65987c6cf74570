/*
 * Runs a multi-round puzzle workshop whose rounds come from config and whose progress lives in one
 * JSON state object holding the round index, values, undo history, help and pass flags. Subclasses
 * supply the empty, valid and complete values and draw the stage, while this base class owns
 * check, hint, undo and reset. Every user action snapshots state, edits it through putState, then
 * calls commit, which saves through the host or rolls state back to the snapshot. refresh must run
 * after each commit so the stage and buttons match the new state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared skeleton of the round-based workshop games: saved values per round, undo history, check, reset and the workshop buttons. */
public abstract class RoundWorkshopView extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    /**
     * Replaced wholesale by normalizeState and by commit on a failed save, so other code must not
     * hold on to the old object.
     */
    public JSONObject state;
    public boolean detached, windowFocused = true;

    /**
     * normalizeState calls the abstract methods from inside this constructor, so subclass
     * overrides run before the subclass's own fields are assigned.
     */
    protected RoundWorkshopView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host;
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        // The hint flag goes through commit like any move, and the round's explanation appears
        // only if the save succeeded.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return; JSONObject previous = PlayLabWorkshopView.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
    }

    /**
     * Safe only once normalizeState has put the round index inside the rounds array.
     */
    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public JSONArray values() { return state.optJSONArray("values"); }
    /**
     * A completed game stays read-only for good, because nothing in this class clears completed
     * while the last round stays solved.
     */
    public boolean canInteract() { return !detached && windowFocused && host.isActive() && !state.optBoolean("completed"); }

    protected abstract JSONArray emptyValues();
    protected abstract boolean valuesValid(JSONArray values);
    protected abstract boolean answerComplete();
    protected abstract void fillStage(LinearLayout stage, boolean open);
    /**
     * Compares JSON text, so the values must match the solution in order, length and number form,
     * e.g. [0,2,1] against [0,2,1].
     */
    protected boolean isSolved() { return values().toString().equals(round().optJSONArray("solution").toString()); }
    protected boolean canReset() { return true; }
    protected void clearValues() { putState("values", emptyValues()); }
    protected void deselect() {}
    protected void onNextRound() { deselect(); }
    /**
     * The default shows the missing-answer message and blocks the check, and subclasses may
     * override it.
     */
    protected boolean readyToCheck() { if (answerComplete()) return true; showFeedback(getContext().getString(R.string.zz_workshop_missing)); return false; }

    private void normalizeState() {
        // An out-of-range round discards the whole saved state, so the later steps rebuild it for
        // round 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        // Runs after the round fix because valuesValid reads the current round's items.
        if (!valuesValid(state.optJSONArray("values"))) clearValues();
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        // Saved pass flags are kept only if the stored values still solve the round, so stale
        // flags cannot skip a round.
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
    }

    /**
     * One -1 per item marks every item as not yet placed.
     */
    protected JSONArray unplacedValues() { JSONArray empty = new JSONArray(); for (int i = 0; i < round().optJSONArray("items").length(); i++) empty.put(-1); return empty; }

    /**
     * Needs exactly one entry per item, each either -1 for unplaced or a valid index into the
     * named targets array.
     */
    protected boolean placementsValid(JSONArray values, String targets) {
        int items = round().optJSONArray("items").length(), count = round().optJSONArray(targets).length();
        if (values == null || values.length() != items) return false;
        // The default -2 makes a missing or non-numeric entry fail. With 3 items and 2 targets,
        // [-1,0,1] passes while [0,2,1] fails.
        for (int i = 0; i < items; i++) if (values.optInt(i, -2) < -1 || values.optInt(i) >= count) return false;
        return true;
    }

    /**
     * Unlike placements there is no -1 slot, and an empty sequence is valid.
     */
    protected static boolean sequenceValid(JSONArray values, int maxLength, int choices) {
        if (values == null || values.length() > maxLength) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0 || values.optInt(i) >= choices) return false;
        return true;
    }

    protected void placeItem(int item, int target) {
        if (!canInteract() || state.optBoolean("roundPassed") || item < 0) return;
        JSONArray next = PlayLabWorkshopView.copyArray(values());
        // JSONArray.put(index, value) can throw, and then the move is dropped with nothing
        // changed.
        try { next.put(item, target); } catch (JSONException e) { return; }
        storeValues(next, "");
    }

    protected void storeValues(JSONArray next, String feedback) {
        // The snapshot is taken before the history push, so a failed commit also rolls the push
        // back. The push must come before values is overwritten so undo gets the old values.
        JSONObject previous = PlayLabWorkshopView.copyObject(state); pushHistory(); putState("values", next); deselect();
        // refresh runs even when the save fails, so the screen redraws from the restored state.
        if (commit(previous, false)) showFeedback(feedback); refresh();
    }

    private void onCheck() {
        if (!canInteract()) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        // A second press after a pass moves to the next round with fresh values and an empty
        // history.
        if (state.optBoolean("roundPassed")) {
            putState("round", state.optInt("round") + 1); putState("values", emptyValues()); putState("history", new JSONArray()); putState("roundPassed", false); onNextRound();
            if (commit(previous, false)) showFeedback(""); refresh(); return;
        }
        if (!readyToCheck()) return;
        if (isSolved()) {
            // For example, with 3 rounds only round index 2 sets completed, and commit is then
            // told it is completing.
            boolean done = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
            putState("roundPassed", true); putState("completed", done);
            boolean saved = commit(previous, done); refresh();
            if (saved) { showFeedback(getContext().getString(done ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); }
            return;
        }
        putState("help", true); if (!commit(previous, false)) return;
        // Counts the positions that differ from the solution, e.g. [0,1,2] against [0,2,2] gives
        // 1, and that count goes into the retry message.
        int diff = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) != round().optJSONArray("solution").optInt(i)) diff++;
        showFeedback(getContext().getString(R.string.zz_workshop_retry, diff)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
    }

    private void undo() {
        JSONArray history = state.optJSONArray("history");
        if (!canInteract() || state.optBoolean("roundPassed") || history.length() == 0) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        // Restores the newest history entry and removes it, so repeated undos step back one move
        // at a time.
        putState("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); deselect();
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_undone)); refresh();
    }

    private void reset() {
        if (!canInteract() || state.optBoolean("roundPassed") || !canReset()) return;
        storeValues(emptyValues(), getContext().getString(R.string.zz_sx_reset));
    }

    /**
     * Keeps at most 50 entries by dropping the oldest ones first.
     */
    private void pushHistory() { JSONArray history = state.optJSONArray("history"); history.put(PlayLabWorkshopView.copyArray(values())); while (history.length() > 50) history.remove(0); }

    protected boolean commit(JSONObject previous, boolean completing) {
        // State is synced before saving, so both the host and the panel update see the synced
        // form.
        StateMerger.syncRoundState(config, state);
        if (!detached && host.isActive() && host.saveState(PlayLabWorkshopView.copyObject(state), completing)) { PanelHelper.updateIfChanged(this, previous, state, completing); return true; }
        // On any failure, including a detached view or an inactive host, state reverts to the
        // snapshot and the unsaved feedback is shown.
        state = previous; showFeedback(getContext().getString(R.string.zz_sort_unsaved)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false;
    }

    public void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round, state.optInt("round") + 1, config.optJSONArray("rounds").length()));
        ((TextView) findViewById(R.id.workshop_rule)).setText(round().optString("displayPrompt", round().optString("prompt")));
        LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews();
        // Moves are locked once a round has passed, but hint and hear depend only on canInteract.
        boolean open = canInteract() && !state.optBoolean("roundPassed");
        fillStage(stage, open);
        findViewById(R.id.workshop_undo).setEnabled(open && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(open && canReset()); findViewById(R.id.workshop_hint).setEnabled(canInteract()); findViewById(R.id.workshop_hear).setEnabled(canInteract());
        DragController.bindXpPanel(this, state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    protected LinearLayout row(LinearLayout stage) { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER); stage.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); return row; }
    /**
     * Zero width with weight 1 makes every button in a row share the width equally, with half a
     * gap of margin on each side.
     */
    protected TextView button(String text, String tag, LinearLayout row) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTag(tag); DragController.styleButton(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); view.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2); row.addView(view, lp); return view;
    }

    /**
     * Every state write goes through here, so subclasses should change state only this way.
     */
    protected void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    protected void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }
}
