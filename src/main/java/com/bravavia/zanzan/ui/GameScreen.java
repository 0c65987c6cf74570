/*
 * Runs a sequence of puzzle rounds (measuring bands, ordering trains, pairing pieces) from a JSON
 * config, keeping progress in one JSON `state` object (round index, values, history, flags). Each
 * round gets one panel: a HelpPanel for kind "measure", an ExpressionPanel otherwise; the panel
 * reads and writes values through the EarlySortHost methods. Every change follows the same
 * pattern: snapshot the state, edit it, then `commit`, which saves through the host or restores
 * the snapshot. Check marks the round passed or asks for help, plays tones through StepCallback,
 * and sets `checking` until the sound ends. Pause, focus loss or detaching clears `checking` so a
 * late result is ignored.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 量一量、排火车、配一配：每轮一块面板（kind "measure" 用 HelpPanel，"order" 和配对用 ExpressionPanel），
 * 面板经 EarlySortHost 读写本轮的 values。检查时按答案奏出一串音，奏完再给出结果。
 */
public final class GameScreen extends LinearLayout implements EarlySortView.EarlySortHost {
    /** Plays one pitch per step; onFinished gets whether every step sounded. */
    public interface StepCallback { void checkSteps(int[] pitches, Consumer<Boolean> onFinished); void stop(); }

    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public final StepCallback tones;
    public JSONObject state;
    public View panel;
    /**
     * -1 matches no round, so the first refresh always builds a panel.
     */
    public int panelRound = -1;
    /**
     * Together with the host's state and the round flags, these feed isInteractive.
     */
    public boolean detached, paused, checking, windowFocused = true;

    /**
     * Uses a TonePlayer for the check sounds; the other constructor lets any StepCallback be
     * supplied.
     */
    public GameScreen(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) { this(context, config, saved, host, new TonePlayer(context)); }
    public GameScreen(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host, StepCallback tones) {
        super(context); this.config = config; this.host = host; this.tones = tones;
        // Migration runs before normalizeState, so validation sees the current round plan.
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        // Must run before any round() call, because it resets an out-of-range round index that
        // round() would otherwise index with.
        normalizeState();
        ((TextView) findViewById(R.id.workshop_hear)).setText(R.string.zz_en_hear);
        // A measuring panel shows its own prompt; other kinds show "speech" in the feedback line,
        // falling back to "prompt" when there is no "speech".
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (isInteractive()) { if (panel instanceof HelpPanel) ((HelpPanel) panel).showPrompt(); else speakFlush(round().optString("speech", round().optString("prompt")), false); } });
        // The help flag is saved before the hint appears; if saving fails, commit has already
        // restored the snapshot and no hint is shown.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!isInteractive()) return; JSONObject previous = PlayLabWorkshopView.copyObject(state); putState("help", true);
            if (!commit(previous, false)) return;
            if (panel instanceof ExpressionPanel) ((ExpressionPanel) panel).showRepairHint(); else speakFlush(round().optString("explanation"), false); });
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        // Builds the first panel from the normalized state.
        refresh();
    }

    /** The check sound of round {@code index} ended: shows the result unless the view moved on meanwhile. */
    public static void onAnswerResult(GameScreen target, int index, int remainingAfter, boolean repeat, Boolean finished) {
        // Drops the result when the view is gone, when pause or focus loss cleared `checking`, or
        // when the round changed while the sound played.
        if (target.detached || !target.checking || index != target.state.optInt("round")) return;
        target.checking = false; target.refresh();
        // Retry wins, then remainingAfter 0 means the last round is done. For example, 3 rounds
        // with round 2 solved gives 3-1-2 = 0, so the complete text appears. The misplaced count
        // is the format argument.
        String text = target.getContext().getString(repeat ? R.string.zz_workshop_retry : remainingAfter == 0 ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok, String.valueOf(target.misplaced()));
        target.speakFlush(text, false);
        ZzGameFeedback.applyState(target, repeat ? ZzGameFeedback.FeedbackState.RETRY : ZzGameFeedback.FeedbackState.SUCCESS);
    }

    /** Whether {@code values} is a state the round's board can hold (not yet whether it is right). */
    public static boolean isValidForKind(JSONObject config, JSONArray values) {
        if (values == null) return false;
        // The three visual layouts each have their own validator and skip the generic checks
        // below.
        if (config.optBoolean("visualBudget272")) return BudgetBoardLayout.isWellFormed(config, values);
        if (config.optBoolean("visualPlanning273")) return SchedulePlan.isValidState(config, values);
        if (config.optBoolean("visualDrying352")) return DrawModule.isValidState(config, values);
        JSONArray initial = config.optJSONArray("initial");
        if (initial == null || values.length() != initial.length()) return false;
        // Entries must be integral numbers: 1.5 fails because its double value differs from
        // optInt's 1.
        for (int i = 0; i < values.length(); i++) { Object raw = values.opt(i); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != values.optInt(i)) return false; }
        if ("measure".equals(config.optString("kind"))) {
            // Starts lie on the board, pieces stay inside it and never overlap.
            int unit = config.optInt("unit"), size = config.optInt("size");
            // Clamped so a negative size gives an empty board instead of an exception.
            boolean[] used = new boolean[Math.max(0, size)];
            for (int i = 0; i < values.length(); i++) {
                // -1 is a piece not yet laid.
                int start = values.optInt(i); if (start == -1) continue;
                // With unit 2 and size 6, a start of 4 fits (4+2 = 6) and a start of 5 is
                // rejected; this also keeps the cell loop inside `used`.
                if (unit < 1 || start < 0 || start + unit > size) return false;
                for (int cell = start; cell < start + unit; cell++) { if (used[cell]) return false; used[cell] = true; }
            }
            return true;
        }
        if ("order".equals(config.optString("kind"))) {
            // Slot to piece: each piece in one slot at most.
            boolean[] seen = new boolean[values.length()];
            // Values map slot to piece. [2,-1,0] passes, while [1,1,-1] fails because piece 1
            // appears twice.
            for (int i = 0; i < values.length(); i++) { int piece = values.optInt(i); if (piece == -1) continue; if (piece < 0 || piece >= values.length() || seen[piece]) return false; seen[piece] = true; }
            return true;
        }
        JSONArray right = config.optJSONArray("right");
        if (right == null) return false;
        // Pairing entries run from -1 (unpaired), or -2 (remainder) when partialPair is set, up to
        // right.length()-1; reuse of a partner is checked only in isValidAnswer.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) < (config.optBoolean("partialPair") ? -2 : -1) || values.optInt(i) >= right.length()) return false;
        return true;
    }

    /** Whether a train or pairing puzzle is answered: every car on its track, every piece with its own matching partner. */
    public static boolean isValidAnswer(JSONObject puzzle, JSONArray values) {
        if (!isValidForKind(puzzle, values)) return false;
        if ("order".equals(puzzle.optString("kind"))) {
            JSONArray solution = puzzle.optJSONArray("solution"), items = puzzle.optJSONArray("items");
            for (int slot = 0; slot < values.length(); slot++) {
                // An empty slot means the train is unfinished.
                if (values.optInt(slot) < 0) return false;
                // With a "solution" every slot must match it exactly. Without one, item sizes must
                // not decrease: items [3,1,2] with values [1,2,0] reads 1,2,3 and passes.
                if (solution != null ? values.optInt(slot) != solution.optInt(slot) : slot > 0 && items.optInt(values.optInt(slot)) < items.optInt(values.optInt(slot - 1))) return false;
            }
            return true;
        }
        JSONArray left = puzzle.optJSONArray("left"), right = puzzle.optJSONArray("right");
        boolean[] filled = new boolean[right.length()]; boolean remainder = false;
        for (int piece = 0; piece < values.length(); piece++) {
            int pair = values.optInt(piece);
            if (pair == -2) { remainder = true; continue; }
            // -1 fails here. Each partner takes one piece, and the left and right values must be
            // equal.
            if (pair < 0 || filled[pair] || left.optInt(piece) != right.optInt(pair)) return false;
            filled[pair] = true;
        }
        // What is left over goes to the remainder only once every partner has its piece.
        if (remainder) for (boolean f : filled) if (!f) return false;
        return true;
    }

    /** Measuring: the pieces laid cover the coloured band exactly. */
    private static boolean isMeasured(JSONObject round, JSONArray values) {
        if (!isValidForKind(round, values)) return false;
        // The band covers cells from start up to, but not including, start+length.
        int placed = 0, start = round.optInt("start"), end = start + round.optInt("length");
        for (int i = 0; i < values.length(); i++) { int s = values.optInt(i); if (s < 0) continue; if (s < start || s + round.optInt("unit") > end) return false; placed++; }
        // isValidForKind already forbids overlap, so `placed·unit == length` means exact cover.
        // With start 2, length 6 and unit 2, pieces at 2, 4 and 6 pass.
        return placed > 0 && placed * round.optInt("unit") == round.optInt("length");
    }

    /**
     * Measuring uses band coverage; trains and pairings use isValidAnswer.
     */
    private boolean isSolved() { return "measure".equals(round().optString("kind")) ? isMeasured(round(), values()) : isValidAnswer(round(), values()); }

    /**
     * Assumes the round index is in range, which normalizeState ensures.
     */
    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    private int roundCount() { return config.optJSONArray("rounds").length(); }

    private void normalizeState() {
        // An out-of-range round discards the whole state; optInt then reads round 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= roundCount()) state = new JSONObject();
        StateMerger.upgradeTeaching(round(), state, "values", "roundPassed", "completed", "history", "help", "scenePage", "scenePageHistory", "scenePageHistoryRound");
        // Stored values the board cannot hold are replaced by a fresh copy of "initial".
        if (!isValidForKind(round(), values())) putState("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial")));
        JSONArray old = state.optJSONArray("history"), keep = new JSONArray();
        // Keeps at most the last 50 entries and drops any that no longer validate, since undo
        // restores them as values.
        if (old != null) for (int i = Math.max(0, old.length() - 50); i < old.length(); i++) if (isValidForKind(round(), old.optJSONArray(i))) keep.put(old.optJSONArray(i));
        ProgressStore.filterScenePageHistory(round(), state, old);
        putState("history", keep);
        ProgressStore.syncScenePage(round(), state);
        // A stored pass or completion stays only while the stored values still solve the round.
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
        // Completion is meaningful only on the final round.
        if (state.optInt("round") != roundCount() - 1) putState("completed", false);
    }

    /**
     * Also false after a pass, so the board stays locked until Check advances the round.
     */
    @Override public boolean isInteractive() { return !detached && !paused && !checking && windowFocused && host.isActive() && !state.optBoolean("roundPassed") && !state.optBoolean("completed"); }
    @Override public JSONArray values() { return state.optJSONArray("values"); }
    /**
     * Page -1 leaves the scene page untouched.
     */
    @Override public boolean tryCommit(JSONArray next) { return commitValues(next, -1, 0); }
    @Override public boolean tryCommitAt(JSONArray next, int page, int detail) { return commitValues(next, page, detail); }
    /** The scene page shown, or {@code fallback} when none is stored for this round. */
    @Override public int valueAt(int fallback) { return ProgressStore.sameScene(state.optJSONObject("scenePage"), round(), state) ? ProgressStore.computeScenePage(round(), state)[0] : fallback; }
    @Override public int countAt(int fallback) { return ProgressStore.sameScene(state.optJSONObject("scenePage"), round(), state) ? ProgressStore.computeScenePage(round(), state)[1] : fallback; }
    /** Turns to scene page {@code page}; false when the values don't allow it or it could not be saved. */
    @Override public boolean isAllowed(int page, int detail) {
        if (!isInteractive() || !ProgressStore.usesVisualLayout(round())) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        ProgressStore.putScenePage(round(), state, page, detail);
        if (ProgressStore.computeScenePage(round(), state)[0] != page) { state = previous; return false; }
        return commit(previous, false);
    }
    /**
     * Appends to the current feedback with a space; speakFlush replaces it.
     */
    @Override public void speak(String text) { TextView feedback = findViewById(R.id.workshop_feedback); CharSequence shown = feedback.getText(); feedback.setText(shown.length() == 0 ? text : shown + " " + text); }
    /**
     * Appends "。" only when asked and the text doesn't already end with one.
     */
    @Override public void speakFlush(String text, boolean addFinalPeriod) { ((TextView) findViewById(R.id.workshop_feedback)).setText(addFinalPeriod && !text.endsWith("。") ? text + "。" : text); }

    private boolean commitValues(JSONArray next, int page, int detail) {
        // The string comparison rejects unchanged values, so a no-op creates no history entry or
        // save.
        if (!isInteractive() || !isValidForKind(round(), next) || next.toString().equals(values().toString())) return false;
        // History is pushed before values change, so it holds the values being replaced.
        JSONObject previous = PlayLabWorkshopView.copyObject(state); pushHistory();
        putState("values", PlayLabWorkshopView.copyArray(next));
        if (page >= 0 && ProgressStore.usesVisualLayout(round())) { ProgressStore.putScenePage(round(), state, page, detail); ProgressStore.syncScenePage(round(), state); }
        // Refreshes even after a failed save, so the panel shows the restored values.
        boolean saved = commit(previous, false); refresh(); return saved;
    }

    private void pushHistory() {
        // With 50 entries drop is 1: after the put there are 51, and one removal leaves 50.
        JSONArray history = state.optJSONArray("history"); int drop = history.length() >= 50 ? history.length() - 49 : 0;
        ProgressStore.recordScenePageHistory(round(), state, history.length(), drop);
        history.put(PlayLabWorkshopView.copyArray(values())); for (int i = 0; i < drop; i++) history.remove(0);
    }

    private void onCheck() {
        // Checks the flags one by one instead of calling isInteractive, so Check still works after
        // a pass and can advance.
        if (detached || paused || checking || !windowFocused || !host.isActive() || state.optBoolean("completed")) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            // Stores the finished round and its values for previousSpec.
            putState("previous", new JSONObject()); PlayLabWorkshopView.putJson(state.optJSONObject("previous"), "round", state.optInt("round")); PlayLabWorkshopView.putJson(state.optJSONObject("previous"), "values", PlayLabWorkshopView.copyArray(values()));
            putState("round", state.optInt("round") + 1); putState("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial")));
            // Help is not reset here; history, the pass flag and the scene page keys are.
            putState("history", new JSONArray()); putState("roundPassed", false); state.remove("scenePage"); state.remove("scenePageHistory"); state.remove("scenePageHistoryRound");
            // A successful save clears the feedback line; refresh runs either way.
            if (commit(previous, false)) speakFlush("", false); refresh(); return;
        }
        boolean solved = isSolved(), done = solved && state.optInt("round") == roundCount() - 1;
        // A failed check records that help was needed.
        if (solved) { putState("roundPassed", true); putState("completed", done); } else putState("help", true);
        // If the save fails, nothing is played and `checking` stays false.
        if (!commit(previous, done)) return;
        checking = true; refresh(); speakFlush(getContext().getString(R.string.zz_en_playing), false);
        // Wrong answers play the fixed two-step [2,0]. Solved rounds pass how many rounds remain
        // after this one, and -1 otherwise.
        tones.checkSteps(solved ? answerPitches() : new int[]{2, 0}, new BooleanResultConsumer(this, state.optInt("round"), solved ? roundCount() - 1 - state.optInt("round") : -1, !solved));
    }

    /** One tone per placed piece, in board order: a train sounds its car lengths, pairs their partners, a measure rises block by block. */
    private int[] answerPitches() {
        ArrayList<Integer> steps = new ArrayList<>(); String kind = round().optString("kind");
        for (int i = 0; i < values().length(); i++) {
            int v = values().optInt(i); if (v < 0) continue;
            // A train sounds each car's item value minus 1. Other kinds use the raw value (a
            // partner index or a start cell).
            steps.add(kind.equals("order") ? round().optJSONArray("items").optInt(v) - 1 : v);
        }
        if (kind.equals("measure")) Collections.sort(steps);
        int[] pitches = new int[steps.size()];
        // Measuring pitches rise by position, capped at 4. Other kinds wrap into 0..4: item 7
        // gives 6 % 5 = 1, and item 0 gives -1, clamped to 0.
        for (int i = 0; i < pitches.length; i++) pitches[i] = kind.equals("measure") ? Math.min(i, 4) : Math.max(0, Math.min(4, steps.get(i) % 5));
        return pitches;
    }

    /** Pieces not yet where the answer wants them, for the retry message. */
    private int misplaced() {
        int count = 0; String kind = round().optString("kind");
        for (int i = 0; i < values().length(); i++) {
            int v = values().optInt(i);
            // Measuring counts laid pieces that stick out of the band; unlaid pieces are not
            // counted.
            if (kind.equals("measure")) { if (v >= 0 && (v < round().optInt("start") || v + round().optInt("unit") > round().optInt("start") + round().optInt("length"))) count++; }
            else if (kind.equals("order")) { if (v < 0 || round().has("solution") && round().optJSONArray("solution").optInt(i) != v) count++; }
            else if (v == -1 || v >= 0 && round().optJSONArray("left").optInt(i) != round().optJSONArray("right").optInt(v)) count++;
        }
        // At least 1, so the retry text never reports zero.
        return Math.max(1, count);
    }

    private void undo() {
        JSONArray history = state.optJSONArray("history");
        // Undo does not push history, so there is no redo.
        if (!isInteractive() || history.length() == 0) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        putState("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1)));
        // The scene page is restored from the entry's index before that entry is removed.
        ProgressStore.restoreScenePageHistory(round(), state, history.length() - 1); history.remove(history.length() - 1);
        if (commit(previous, false)) speakFlush(getContext().getString(R.string.zz_sx_undone), false); refresh();
    }

    private void reset() {
        // Already at "initial" means nothing to reset.
        if (!isInteractive() || values().toString().equals(round().optJSONArray("initial").toString())) return;
        // Pushing history lets a reset itself be undone.
        JSONObject previous = PlayLabWorkshopView.copyObject(state); pushHistory();
        putState("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); ProgressStore.syncScenePage(round(), state);
        if (commit(previous, false)) speakFlush(getContext().getString(R.string.zz_sx_reset), false); refresh();
    }

    private boolean commit(JSONObject previous, boolean completing) {
        // Round state is synced before the save, so the host receives the synced version.
        StateMerger.syncRoundState(config, state);
        // updateIfChanged gets both the snapshot and the new state to compare.
        if (!detached && host.isActive() && host.saveState(PlayLabWorkshopView.copyObject(state), completing)) { PanelHelper.updateIfChanged(this, previous, state, completing); return true; }
        // Every caller relies on this rollback: state goes back to the snapshot taken before the
        // edit.
        state = previous; speakFlush(getContext().getString(R.string.zz_sort_unsaved), false); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false;
    }

    /** The previous round with the pieces laid there, for the measuring comparison; null when there is none. */
    private JSONObject previousSpec() {
        JSONObject previous = state.optJSONObject("previous"); int index = state.optInt("round") - 1;
        // Only a record of the round just before this one counts; anything else gives null.
        if (previous == null || index < 0 || previous.optInt("round", -1) != index) return null;
        JSONObject spec = PlayLabWorkshopView.copyObject(config.optJSONArray("rounds").optJSONObject(index));
        PlayLabWorkshopView.putJson(spec, "values", PlayLabWorkshopView.copyArray(previous.optJSONArray("values")));
        return spec;
    }

    public void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round, state.optInt("round") + 1, roundCount()));
        ((TextView) findViewById(R.id.workshop_rule)).setText(round().optString("displayPrompt", round().optString("prompt")));
        // The panel is rebuilt only when the round changes; otherwise the existing panel refreshes
        // in place.
        if (panel == null || panelRound != state.optInt("round")) {
            LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews(); panelRound = state.optInt("round");
            panel = "measure".equals(round().optString("kind")) ? new HelpPanel(getContext(), round(), previousSpec(), this) : new ExpressionPanel(getContext(), round(), this);
            stage.addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else if (panel instanceof HelpPanel) ((HelpPanel) panel).refresh(); else ((ExpressionPanel) panel).refresh();
        TextView check = findViewById(R.id.workshop_check);
        // The label reads complete after the last pass, next after any other pass, and check
        // otherwise.
        check.setText(state.optBoolean("completed") ? R.string.zz_workshop_complete : state.optBoolean("roundPassed") ? R.string.zz_workshop_next : R.string.zz_workshop_check);
        // Not tied to isInteractive, since onCheck does its own checks.
        check.setEnabled(!checking && !state.optBoolean("completed"));
        findViewById(R.id.workshop_undo).setEnabled(isInteractive() && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(isInteractive()); findViewById(R.id.workshop_hint).setEnabled(isInteractive()); findViewById(R.id.workshop_hear).setEnabled(isInteractive());
        DragController.bindXpPanel(this, state.optInt("round"), roundCount(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    private void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }

    /** Stops the check sound; its pending result no longer matches and is dropped. */
    public void pause() { paused = true; boolean was = checking; checking = false; tones.stop(); if (was && !detached) refresh(); }
    public void resume() { paused = false; if (!detached) refresh(); }

    /**
     * Focus loss cancels a running check like pause does, but leaves `paused` unset, so regaining
     * focus restores interaction on its own.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus && checking) { checking = false; tones.stop(); } if (!detached) refresh(); }
    /**
     * Clearing `checking` here also drops any result that arrives after detach.
     */
    @Override protected void onDetachedFromWindow() { detached = true; checking = false; tones.stop(); super.onDetachedFromWindow(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; }
}
