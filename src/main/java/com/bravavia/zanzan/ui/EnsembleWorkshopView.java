/*
 * Runs a multi-round music and counting workshop as an Android view. Each round from the rounds
 * JSON is of kind cargo, echo, or a settings kind such as conduct, and the learner edits an
 * integer values array, plays or runs it, then checks it. A single state JSON holds the round
 * index, values, heard flags, the performed snapshot, pass flags and an undo history. Each edit
 * copies that state, changes it and calls commit, which saves through the host and puts the copy
 * back if saving fails. refresh rebuilds or updates the widgets from state after every change.
 * Audio, speech and the cargo animation run asynchronously, and their callbacks act only if
 * roundToken and the round index still match the values captured when they started.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnsembleWorkshopView extends LinearLayout {
    /**
     * Contract for the tone source. play receives parallel arrays with one entry per tone and
     * reports success or failure through onDone. Callers here ignore onDone once roundToken has
     * moved on, and stopInternal calls stop to cut playback short.
     */
    public interface SoundPlayer { void play(int[] notes, int[] durationsMs, int[] gains, Consumer<Boolean> onDone); void stop(); }

    /**
     * rounds is read-only round data under the key rounds. Through isActive, audioPlayer decides
     * whether edits and saves are allowed, and it persists state via saveState. player produces
     * the tones.
     */
    private final JSONObject rounds; private final GameSaver.SortGameHost audioPlayer; private final SoundPlayer player;
    // roundToken is bumped to invalidate callbacks of audio, speech and animations started earlier.
    private JSONObject state; private int roundToken; private boolean active = true, busy, audioPending, detached; private View boardView; private ValueAnimator animator; private float progress;
    /**
     * exploring switches echo keys from filling slots to just sounding notes, and assisting shows
     * the solution hint. lastCargoRound and lastEchoRound remember which round the current panel
     * or echo keyboard was built for, so refresh can reuse it; -1 means none.
     */
    private boolean exploring, assisting; private PlayPanelView cargoView; private int lastCargoRound = -1, lastEchoRound = -1;
    /**
     * speech is created lazily by playSpeechNow and closed on detach. tts exists only between
     * attach and detach, and attached tells the hear button whether it may use it.
     */
    private WorkshopGameView.SpeechEngine speech; private final SpriteRenderer voice = new SpriteRenderer(getContext()); private SortVoicePresenter tts; private boolean attached;

    /**
     * Uses a ToneGenerator built from the same context as the sound player.
     */
    public EnsembleWorkshopView(Context c, JSONObject rounds, JSONObject state, GameSaver.SortGameHost audioPlayer) { this(c, rounds, state, audioPlayer, new ToneGenerator(c)); }
    public EnsembleWorkshopView(Context c, JSONObject rounds, JSONObject state, GameSaver.SortGameHost audioPlayer, SoundPlayer player) {
        // State is migrated against the round plan first and kept in this field. Later edits
        // replace or mutate it, and commit may swap it back for an earlier copy.
        super(c); this.rounds = rounds; this.state = StateMerger.migrateRoundPlan(rounds, state); this.audioPlayer = audioPlayer; this.player = player;
        setOrientation(VERTICAL); LayoutInflater.from(c).inflate(R.layout.zz_workshop_game, this, true);
        // normalizeState must run before the listeners and the first refresh, because both read
        // round() and values(), which need a valid round index and values array.
        findViewById(R.id.xp_task_paper).setBackground(new RoundedBackground(c, RoundedBackground.MODE_LARGE)); normalizeState();
        for (int i : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) styleText(findViewById(i));
        // The hear button does nothing unless editing is allowed. In cargo rounds it starts voice
        // listening with the round prompt, which needs tts from an attached window, and otherwise
        // shows a missing-voice message. Every other kind plays the reference notes.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (!canEditNow()) return; if (!kind().equals("cargo")) playNotes(true); else if (attached) tts.startListening(round().optString("prompt")); else showMessage(R.string.zz_sort_voice_missing); });
        // The hint sets the help flag in state and shows the round explanation only when that flag
        // was saved. If saving fails, commit restores the copy o and no explanation appears.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (canEditNow()) { JSONObject o = copyState(); putValue("help", true); if (commit(o, false)) setFeedback(round().optString("explanation")); } });
        // The constructor ends with refresh so the round header, board and button states reflect
        // the normalized state before first display.
        findViewById(R.id.workshop_undo).setOnClickListener(v -> onUndo()); findViewById(R.id.workshop_reset).setOnClickListener(v -> onReset()); findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck()); refresh();
    }
    /**
     * A fresh voice presenter is made on every attach, because onDetachedFromWindow cancels and
     * drops the previous one.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; tts = new SortVoicePresenter(getContext()); attached = true; }
    /**
     * detached is set before stop, so stopInternal skips its refresh and any late audio, speech or
     * animation callback sees detached and returns.
     */
    @Override public void onDetachedFromWindow() { detached = true; stop(); if (speech != null) { speech.close(); speech = null; } attached = false; if (tts != null) { tts.cancel(); tts = null; } super.onDetachedFromWindow(); }
    /**
     * Focus drives active. Without focus, canEditNow refuses all edits and playback is stopped.
     * Regaining focus redraws unless the view has already been detached.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); active = hasFocus; if (!hasFocus) stopInternal(false); else if (!detached) refresh(); }

    /**
     * Reads the ensemble round data for a module through AssetLoader; any load error propagates to
     * the caller.
     */
    public static JSONObject loadEnsemble(Context c, String module) throws Exception { return AssetLoader.loadForestGame(c, "ensemble", module); }

    /**
     * Repairs state so the rest of the class can assume a valid round and values. An out-of-range
     * round discards the whole state, so optInt falls back to round 0. Invalid values are replaced
     * by a copy of the round's initial array, with heard and performed cleared. History keeps at
     * most the last 50 entries and drops any that fail validation; for example, 70 entries start
     * the scan at index 20. Pass flags are cleared unless the round is actually solved, and
     * completed survives only on the last round.
     */
    private void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= rounds.optJSONArray("rounds").length()) state = new JSONObject();
        StateMerger.upgradeTeaching(round(), state, "values", "heard", "heardA", "performed", "roundPassed", "completed", "history", "help");
        if (!isValidValues(round(), values())) { putValue("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); putValue("heard", false); putValue("performed", ""); }
        JSONArray old = state.optJSONArray("history"), keep = new JSONArray();
        if (old != null) for (int i = Math.max(0, old.length() - 50); i < old.length(); i++) if (isValidValues(round(), old.optJSONArray(i))) keep.put(old.optJSONArray(i));
        putValue("history", keep); if (!isRoundSolved()) { putValue("completed", false); putValue("roundPassed", false); }
        if (state.optInt("round") != rounds.optJSONArray("rounds").length() - 1) putValue("completed", false);
    }

    /**
     * Current round entry; valid only after normalizeState has bounded the round index.
     */
    private JSONObject round() { return rounds.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    private String kind() { return round().optString("kind"); }
    private JSONArray values() { return state.optJSONArray("values"); }
    /**
     * A round is a comparison when it defines comparisonNotes or comparisonSettings. Such rounds
     * need both examples, A and B, heard.
     */
    private boolean isComparison() { return round().optJSONArray("comparisonNotes") != null || round().optJSONArray("comparisonSettings") != null; }
    /**
     * Negative entries mark empty slots, as the echo kind uses -1. An empty values array counts as
     * all set.
     */
    private boolean allNotesSet() { for (int i = 0; i < values().length(); i++) if (values().optInt(i) < 0) return false; return true; }
    /**
     * heard alone is enough for normal rounds, but comparison rounds also need heardA, the first
     * example.
     */
    private boolean isHeardNow() { return state.optBoolean("heard") && (!isComparison() || state.optBoolean("heardA")); }
    /**
     * performed holds the string form of values at the last own playback or cargo run, so a match
     * means the current values were played as they stand. Any edit clears it to an empty string.
     */
    private boolean isPerformedMatch() { return values().toString().equals(state.optString("performed")); }
    /**
     * Central gate for edits and playback. It needs window focus, attachment, no full playback or
     * animation running, an active host and an unfinished game.
     */
    private boolean canEditNow() { return active && !detached && !busy && audioPlayer.isActive() && !state.optBoolean("completed"); }
    /**
     * Picks the text by sign: 3 uses the add string with 3, -2 uses the remove string with 2, and
     * 0 uses the zero string.
     */
    private String formatStep(int step) { return step > 0 ? getString(R.string.zz_en_add, step) : step < 0 ? getString(R.string.zz_en_remove, -step) : getString(R.string.zz_en_zero); }

    /**
     * Brings every visible widget in line with state. Depending on round kind it reuses or
     * rebuilds the stage contents, then recomputes the labels and enabled flags of the fixed
     * buttons. Callers invoke it after every state or flag change.
     */
    private void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getString(R.string.zz_workshop_round, state.optInt("round") + 1, rounds.optJSONArray("rounds").length()));
        // Comparison rounds show a fixed rule string: the strength rule for conduct and the
        // compare rule otherwise. Other rounds show the round prompt.
        TextView rule = findViewById(R.id.workshop_rule); rule.setText(isComparison() ? getString(kind().equals("conduct") ? R.string.zz_en_strength_rule : R.string.zz_en_compare_rule) : round().optString("prompt"));
        findViewById(R.id.workshop_hear).setVisibility(isComparison() ? GONE : VISIBLE); ((TextView) findViewById(R.id.workshop_hear)).setText(kind().equals("cargo") ? R.string.zz_workshop_rule : R.string.zz_en_hear);
        // visualEnsemble213 rounds are drawn by a PlayPanelView instead of the built-in board and
        // controls.
        LinearLayout stage = findViewById(R.id.workshop_stage); boolean echo = kind().equals("echo"), twoOne = round().optBoolean("visualEnsemble213");
        if (twoOne) {
            // The panel is rebuilt only when the round changes, so its own state survives ordinary
            // refreshes. Its listener forwards to this view. onChoose turns an absolute choice for
            // slot 0 into a delta; choosing 5 while slot 0 holds 3 calls adjustValue(0, 2). The
            // listener's isActive reports false once the round is passed.
            if (cargoView == null || lastCargoRound != state.optInt("round")) { stage.removeAllViews(); ResourceDrawable.preload(getContext(), round()); lastCargoRound = state.optInt("round"); cargoView = new PlayPanelView(getContext(), round(), new PlayPanelView.PanelListener() { @Override public boolean isActive() { return canEditNow() && !state.optBoolean("roundPassed"); } @Override public void onExplore() { if (!isActive()) return; if (audioPending) stop(); exploring = !exploring; refresh(); } @Override public void onReference() { playNotes(true); } @Override public void onChoose(int value) { adjustValue(0, value - values().optInt(0)); } @Override public void onOwn() { playNotes(false); } @Override public void onAssist() { if (!isActive()) return; if (assisting) assisting = false; else { JSONObject o = copyState(); putValue("help", true); if (!commit(o, false)) return; assisting = true; } refresh(); } @Override public boolean hasRecorded() { return isHeardNow(); } @Override public void onGuide() { playSpeechNow(); } @Override public boolean isAssisting() { return assisting; } @Override public boolean isPlaying() { return busy || audioPending; } @Override public void onEchoPick(int note) { pressKeyNow(note); } @Override public boolean isFreeMode() { return exploring; } @Override public void stop() { EnsembleWorkshopView.this.stop(); } @Override public JSONArray values() { return EnsembleWorkshopView.this.values(); } }); boardView = cargoView; stage.addView(cargoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
            cargoView.refresh();
        } else {
            // Leaving panel mode drops the cached panel, so a later panel round builds a fresh
            // one.
            cargoView = null; lastCargoRound = -1;
            // Echo stages are kept within the same round while the keyboard exists, so key presses
            // don't rebuild them. All other kinds rebuild the stage on every refresh, which also
            // gives BoardView fresh step data.
            if (!echo || lastEchoRound != state.optInt("round") || findViewWithTag("en-keyboard") == null) {
                // The echo board gets values as a supplier so it reads live state. The plain board
                // has a fixed height from resources.
                stage.removeAllViews(); boardView = echo ? new EchoBoardView(getContext(), this::values) : new BoardView(); stage.addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT, echo ? LayoutParams.WRAP_CONTENT : getDimensionPixels(R.dimen.zz_ensemble_board_height)));
                // Controls are added in a fixed order: comparison row, kind controls, then the
                // stop button. In echo rounds the stop button is moved from the stage into the
                // audio action row at index 1, after the own-playback button, and restyled as a
                // lettered icon.
                if (isComparison()) buildComparisonControls(stage); if (kind().equals("cargo")) buildCargoControls(stage); else if (echo) buildEchoControls(stage); else buildSettingsControls(stage); TextView stop = createButton(getString(R.string.zz_en_stop), "en-stop", stage, () -> { stop(); showMessage(R.string.zz_en_stopped); }, false); ForestActionIcon.applyStyle(stop, ForestActionIcon.ForestAction.STOP); if (echo) { stage.removeView(stop); ActionButtonStyler.applyLettered(stop, ForestActionIcon.ForestAction.STOP, getString(R.string.zz_en_stop)); LinearLayout actions = (LinearLayout) findViewWithTag("en-audio-actions"); int s = getDimensionPixels(R.dimen.zz_refined_icon_size); actions.addView(stop, 1, new LayoutParams(s, s)); } lastEchoRound = echo ? state.optInt("round") : -1;
            }
            // Stop is enabled and visible only while playback or a preview runs. When idle, echo
            // rounds keep its space with INVISIBLE and other kinds remove it with GONE.
            TextView stop = findViewWithTag("en-stop"); stop.setEnabled(busy || audioPending); stop.setVisibility(busy || audioPending ? VISIBLE : echo ? INVISIBLE : GONE); if (echo) updateControls(); boardView.invalidate();
        }
        // Label priority is completed, then round passed (next round), then the echo step label,
        // then plain check. The button stays enabled after a pass so a press can advance the
        // round.
        TextView check = findViewById(R.id.workshop_check); check.setText(state.optBoolean("completed") ? R.string.zz_workshop_complete : state.optBoolean("roundPassed") ? R.string.zz_workshop_next : echo ? checkLabelId() : R.string.zz_workshop_check); check.setEnabled(!busy && !state.optBoolean("completed"));
        // Undo needs at least one history entry. Hear is disabled while busy or after completion.
        findViewById(R.id.workshop_undo).setEnabled(!busy && !state.optBoolean("completed") && state.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(!busy && !state.optBoolean("completed")); findViewById(R.id.workshop_hear).setEnabled((busy || state.optBoolean("completed") ? false : true));
        DragController.bindXpPanel(this, state.optInt("round"), rounds.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
        // For an unfinished echo round the step label is set again after the panel binding, so it
        // is the last text written to the check button.
        if (echo && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) check.setText(checkLabelId());
    }
    /**
     * Mirrors the step order of onCheck, so the label names what a press will do: leave explore
     * mode, hear example A, hear the reference, fill slots, play one's own answer for comparisons,
     * then check. A comparison round with heardA and heard set and all slots filled, but not yet
     * performed, yields the own-listen label.
     */
    private int checkLabelId() { if (exploring) return R.string.zz_echo_respond; if (isComparison() && !state.optBoolean("heardA")) return R.string.zz_en_compare_a; if (state.optBoolean("heard")) return allNotesSet() ? (isComparison() && !isPerformedMatch() ? R.string.zz_echo_listen_own : R.string.zz_workshop_check) : R.string.zz_echo_respond; return isComparison() ? R.string.zz_en_compare_b : R.string.zz_en_hear; }
    /**
     * Lists slot 0 as the start amount and each further slot as a step. A null entry in fixed
     * makes a slot editable, with less and more buttons that shift it by one. Once the current
     * values have been run, a record walks the running total; values [2, 3, -1] give 2 + 3 = 5 and
     * 5 − 1 = 4.
     */
    private void buildCargoControls(LinearLayout stage) { for (int i = 0; i < values().length(); i++) { boolean editable = round().optJSONArray("fixed").isNull(i); TextView row = createLabel((i == 0 ? getString(R.string.zz_en_start, values().optInt(i)) : getString(R.string.zz_en_step, i, formatStep(values().optInt(i)))) + " · " + getString(editable ? R.string.zz_cargo_editable : R.string.zz_en_fixed)); stage.addView(row); if (editable) { LinearLayout choices = addRow(stage); int n = i; ForestActionIcon.applyStyle(createButton(getString(R.string.zz_en_less), "en-minus:" + i, choices, () -> adjustValue(n, -1), true), ForestActionIcon.ForestAction.TAKE_BLOCK); ForestActionIcon.applyStyle(createButton(getString(R.string.zz_en_more), "en-plus:" + i, choices, () -> adjustValue(n, 1), true), ForestActionIcon.ForestAction.ADD_BLOCK); } } ForestActionIcon.applyStyle(createButton(getString(R.string.zz_cargo_run), "en-run", stage, this::runCargo, false), ForestActionIcon.ForestAction.REVIEW); if (isPerformedMatch()) { int current = values().optInt(0); StringBuilder equation = new StringBuilder(); for (int i = 1; i < values().length(); i++) { int n = values().optInt(i); if (equation.length() > 0) equation.append('\n'); equation.append(getString(R.string.zz_en_equation, current, n < 0 ? "−" : "+", Math.abs(n), current + n)); current += n; } stage.addView(createLabel(getString(R.string.zz_en_record, equation.toString()))); } }
    /**
     * Each section owns two settings: tempo at index section*2 and strength at section*2+1, each
     * bounded by limits[item]. Fixed settings appear as disabled labels. The others are buttons
     * that cycle the value modulo maximum+1, so with maximum 2 it goes 0, 1, 2, 0; they are
     * disabled when maximum is 0. In comparison rounds the assist button toggles a hint naming the
     * strength at solution[1], and turning it on first saves the help flag.
     */
    private void buildSettingsControls(LinearLayout stage) { String[] tempos = getResources().getStringArray(R.array.zz_en_tempos), strengths = getResources().getStringArray(R.array.zz_en_strengths); for (int section = 0; section < round().optInt("sections"); section++) { stage.addView(createLabel(isComparison() ? getString(R.string.zz_en_strength_response) : getString(R.string.zz_en_section, section == 0 ? "A" : "B"))); for (int item = 0; item < 2; item++) { int index = section * 2 + item, maximum = round().optJSONArray("limits").optInt(item); JSONArray fixedSettings = round().optJSONArray("fixedSettings"); if (fixedSettings != null && !fixedSettings.isNull(index)) { TextView fixed = createLabel(item == 0 ? getString(R.string.zz_en_tempo_fixed, tempos[fixedSettings.optInt(index)]) : getString(R.string.zz_en_strength, strengths[fixedSettings.optInt(index)]) + " · " + getString(R.string.zz_en_fixed)); fixed.setTag("en-setting:" + index); fixed.setEnabled(false); stage.addView(fixed); } else createButton(getString(item == 0 ? R.string.zz_en_tempo : R.string.zz_en_strength, (item == 0 ? tempos : strengths)[values().optInt(index)]), "en-setting:" + index, stage, () -> { if (!canEditNow()) return; JSONArray next = PlayLabWorkshopView.copyArray(values()); try { next.put(index, (next.optInt(index) + 1) % (maximum + 1)); } catch (JSONException e) { return; } commitValues(next); }, false).setEnabled(maximum > 0 && !busy && !state.optBoolean("completed")); } } createButton(getString(isComparison() ? R.string.zz_en_strength_own : R.string.zz_en_own), "en-own", stage, () -> playNotes(false), false); if (isComparison()) { createButton(getString(assisting ? R.string.zz_en_strength_hide : R.string.zz_en_strength_assist), "en-assist", stage, () -> { if (!canEditNow()) return; if (assisting) assisting = false; else { JSONObject o = copyState(); putValue("help", true); if (!commit(o, false)) return; assisting = true; } refresh(); }, false); if (assisting) stage.addView(createLabel(getString(R.string.zz_en_strength_hint, strengths[round().optJSONArray("solution").optInt(1)]))); } }
    /**
     * Builds the echo stage: a count label, the explore toggle, a keypad with one key per "keys"
     * entry named from the note array, and an action row with own playback and assist. The
     * assisted-notes label lists the names of the round's reference notes. updateControls later
     * fills the count, enabled flags and hint visibility.
     */
    private void buildEchoControls(LinearLayout stage) { TextView score = createLabel(""); score.setTag("en-response-count"); stage.addView(score); String[] notes = getResources().getStringArray(R.array.zz_en_notes); createButton(getString(exploring ? R.string.zz_en_respond : R.string.zz_en_explore), "en-explore", stage, () -> { if (!canEditNow()) return; if (audioPending) stop(); exploring = !exploring; refresh(); }, false); KeyPadLayout keyboard = new KeyPadLayout(getContext()); keyboard.setTag("en-keyboard"); stage.addView(keyboard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); for (int i = 0; i < round().optInt("keys"); i++) { int n = i; TextView key = keyboard.addKey(notes[i], i, () -> pressKeyNow(n)); key.setTag("en-key:" + i); key.setEnabled(!busy && !state.optBoolean("completed")); } LinearLayout actions = addRow(stage); actions.setTag("en-audio-actions"); actions.setGravity(Gravity.CENTER_VERTICAL); actions.setBaselineAligned(false); createButton(getString(R.string.zz_echo_listen_own), "en-own", actions, () -> playNotes(false), true).setContentDescription(getString(isComparison() ? R.string.zz_en_compare_own : R.string.zz_en_own)); TextView assist = createButton(getString(R.string.zz_en_assist), "en-assist", actions, () -> { if (!canEditNow()) return; if (assisting) assisting = false; else { JSONObject original = copyState(); putValue("help", true); if (!commit(original, false)) return; assisting = true; } refresh(); }, false); ActionButtonStyler.applyLettered(assist, ForestActionIcon.ForestAction.HINT, getString(R.string.zz_en_assist)); LayoutParams actionParams = (LayoutParams) assist.getLayoutParams(); actionParams.width = actionParams.height = getDimensionPixels(R.dimen.zz_refined_icon_size); assist.setLayoutParams(actionParams); StringBuilder parts = new StringBuilder(); JSONArray total = round().optJSONArray("notes"); for (int i = 0; i < total.length(); i++) { if (i > 0) parts.append(" · "); parts.append(notes[total.optInt(i)]); } TextView help = createLabel(getString(R.string.zz_echo_help_score, parts.toString())); help.setTag("en-assisted-notes"); stage.addView(help); }
    /**
     * Updates the reused echo stage in place instead of rebuilding it. The count shows filled
     * slots, so [1, 4, -1] gives 2 of 3. The reference buttons exist only in comparison rounds,
     * hence the null check. Own playback also needs every slot filled.
     */
    private void updateControls() { ((EchoBoardView) boardView).refreshDescription(); boolean interactive = !busy && !state.optBoolean("completed"); int count = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) >= 0) count++; ((TextView) findViewWithTag("en-response-count")).setText(exploring ? getString(R.string.zz_echo_try_hint) : getString(R.string.zz_en_slots, count, values().length())); TextView explore = (TextView) findViewWithTag("en-explore"); explore.setText(getString(exploring ? R.string.zz_echo_respond : R.string.zz_echo_try_keys)); explore.setContentDescription(getString(exploring ? R.string.zz_en_respond : R.string.zz_en_explore)); explore.setSelected(exploring); findViewWithTag("en-assist").setContentDescription(getString(assisting ? R.string.zz_en_hide : R.string.zz_en_assist)); findViewWithTag("en-assist").setSelected(assisting); findViewWithTag("en-assisted-notes").setVisibility(assisting ? VISIBLE : GONE); for (String tag : new String[]{"en-explore", "en-own", "en-assist", "en-reference-a", "en-reference-b"}) { View view = findViewWithTag(tag); if (view != null) view.setEnabled(interactive); } findViewWithTag("en-own").setEnabled(interactive && allNotesSet()); for (int i = 0; i < round().optInt("keys"); i++) findViewWithTag("en-key:" + i).setEnabled(interactive); if (isComparison()) ((TextView) findViewWithTag("en-examples-heard")).setText(getString(R.string.zz_en_compare_heard, getString(state.optBoolean("heardA") ? R.string.zz_en_compare_yes : R.string.zz_en_compare_no), getString(state.optBoolean("heard") ? R.string.zz_en_compare_yes : R.string.zz_en_compare_no))); }
    /**
     * A replays the comparison example through playComparison and sets heardA on success. B plays
     * the round's reference notes and sets heard.
     */
    private void buildComparisonControls(LinearLayout stage) { if (!isComparison()) return; LinearLayout row = addRow(stage); ForestActionIcon.applyStyle(createButton(getString(R.string.zz_en_compare_a), "en-reference-a", row, this::playComparison, true), ForestActionIcon.ForestAction.HEAR); ForestActionIcon.applyStyle(createButton(getString(kind().equals("conduct") ? R.string.zz_en_strength_b : R.string.zz_en_compare_b), "en-reference-b", row, () -> playNotes(true), true), ForestActionIcon.ForestAction.HEAR); TextView heard = createLabel(getString(R.string.zz_en_compare_heard, getString(state.optBoolean("heardA") ? R.string.zz_en_compare_yes : R.string.zz_en_compare_no), getString(state.optBoolean("heard") ? R.string.zz_en_compare_yes : R.string.zz_en_compare_no))); heard.setTag("en-examples-heard"); stage.addView(heard); }
    private LinearLayout addRow(LinearLayout parent) { LinearLayout row = new LinearLayout(getContext()); parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); return row; }
    /**
     * Weighted buttons share a row equally through zero width and weight 1, while unweighted ones
     * fill the parent's width. New buttons start disabled while busy or after completion.
     */
    private TextView createButton(String text, String tag, LinearLayout parent, Runnable action, boolean weight) { TextView button = createLabel(text); styleText(button); button.setTag(tag); button.setFocusable(true); button.setOnClickListener(v -> action.run()); button.setEnabled(!busy && !state.optBoolean("completed")); LayoutParams params = new LayoutParams(weight ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, weight ? 1 : 0); int gap = getDimensionPixels(R.dimen.zz_game_gap) / 2; params.setMargins(gap, gap, gap, gap); parent.addView(button, params); return button; }
    private TextView createLabel(String text) { TextView view = new TextView(getContext()); view.setText(text); view.setGravity(Gravity.CENTER); view.setTextColor(getColor12(R.color.zz_game_ink)); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text)); int p = getDimensionPixels(R.dimen.zz_game_gap); view.setPadding(p, p, p, p); view.setBackground(new ButtonBackground(view, false)); return view; }
    private void styleText(TextView view) { DragController.styleButton(view); }
    /**
     * Range limits are not checked here. commitValues rejects the new array when isValidValues
     * fails, such as a step pushed past maxOp.
     */
    private void adjustValue(int index, int delta) { if (!canEditNow()) return; JSONArray next = PlayLabWorkshopView.copyArray(values()); try { next.put(index, next.optInt(index) + delta); } catch (JSONException e) { return; } commitValues(next); }
    /**
     * In an unfinished echo round a press performs the next missing step instead of checking. In
     * order it leaves explore mode, plays example A, plays the reference, scrolls the keyboard
     * into view if slots are empty, and plays the own answer for comparisons. Only when all are
     * done does it submit. A running preview is stopped first.
     */
    private void onCheck() { if (!canEditNow()) return; if (audioPending) stop(); if (kind().equals("echo") && !state.optBoolean("roundPassed")) { if (exploring) { exploring = false; refresh(); return; } if (isComparison() && !state.optBoolean("heardA")) { playComparison(); return; } if (!state.optBoolean("heard")) { playNotes(true); return; } if (!allNotesSet()) { showMessage(R.string.zz_en_missing); View keyboard = findViewWithTag("en-keyboard"); keyboard.requestRectangleOnScreen(new Rect(0, 0, keyboard.getWidth(), Math.min(keyboard.getHeight(), getDimensionPixels(R.dimen.zz_echo_key_max))), true); return; } if (isComparison() && !isPerformedMatch()) { playNotes(false); return; } } onCheckSubmit(); }
    /**
     * After a pass, a press advances. round is written first, so round() already names the next
     * round when its initial values are copied; history, heard flags and performed are reset.
     * Otherwise it demands hearing (except cargo), a matching performance (except plain echo) and
     * a solved round. It marks completed only on the last round and passes that as the completion
     * candidate to commit.
     */
    private void onCheckSubmit() { if (!canEditNow()) return; JSONObject o = copyState(); if (state.optBoolean("roundPassed")) { putValue("round", state.optInt("round") + 1); putValue("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); putValue("history", new JSONArray()); putValue("heard", false); putValue("heardA", false); putValue("performed", ""); putValue("roundPassed", false); assisting = false; boolean saved = commit(o, false); refresh(); if (saved) setFeedback(""); return; } if (!kind().equals("cargo") && !isHeardNow()) { showMessage(isComparison() ? R.string.zz_en_compare_need : R.string.zz_en_need_hear); return; } if ((!kind().equals("echo") || isComparison()) && !isPerformedMatch()) { showMessage(R.string.zz_en_need_run); return; } if (!isRoundSolved()) { showMessage(R.string.zz_pl_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; } boolean done = state.optInt("round") == rounds.optJSONArray("rounds").length() - 1; putValue("completed", done); putValue("roundPassed", true); boolean saved = commit(o, done); refresh(); if (saved) { showMessage(done ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); } }
    /**
     * Beyond correct values, cargo needs the current values to have been run. Echo without
     * comparison needs only hearing. Every other case needs hearing and a matching own
     * performance.
     */
    private boolean isRoundSolved() { return isSolved(round(), values()) && (kind().equals("cargo") ? isPerformedMatch() : isHeardNow() && (kind().equals("echo") && !isComparison() || isPerformedMatch())); }
    /**
     * Shape and range check used by normalizeState, edits and solving. Length must equal that of
     * initial, and every entry must be an integral Number, so 2.5 fails because 2.5 != 2. Cargo:
     * slot 0 in [0, cap], steps in [minOp, maxOp], fixed slots unchanged. Echo: values from -1 to
     * keys-1, with no filled slot after an empty one, so [0, -1, 2] fails. Other kinds: each value
     * in [0, limits[i % 2]] and matching any fixed setting.
     */
    public static boolean isValidValues(JSONObject entry, JSONArray values) { if (values == null || values.length() != entry.optJSONArray("initial").length()) return false; for (int i = 0; i < values.length(); i++) { Object raw = values.opt(i); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) return false; int value = values.optInt(i); if (entry.optString("kind").equals("cargo")) { if ((i == 0 ? value < 0 || value > entry.optInt("cap") : value < entry.optInt("minOp") || value > entry.optInt("maxOp")) || !entry.optJSONArray("fixed").isNull(i) && value != entry.optJSONArray("fixed").optInt(i)) return false; } else if (entry.optString("kind").equals("echo")) { if (value < -1 || value >= entry.optInt("keys") || i > 0 && values.optInt(i - 1) < 0 && value >= 0) return false; } else { if (value < 0 || value > entry.optJSONArray("limits").optInt(i % 2)) return false; JSONArray fixed = entry.optJSONArray("fixedSettings"); if (fixed != null && !fixed.isNull(i) && value != fixed.optInt(i)) return false; } } return true; }
    /**
     * Walks the running total and fails if any intermediate value falls outside [0, cap]. With cap
     * 5, [3, 4, -2] fails at 7 even though the final 5 would fit.
     */
    public static boolean isSumWithinCap(JSONObject entry, JSONArray values) { if (!isValidValues(entry, values)) return false; int current = values.optInt(0); for (int i = 1; i < values.length(); i++) { current += values.optInt(i); if (current < 0 || current > entry.optInt("cap")) return false; } return true; }
    /**
     * Cargo is solved when the running total stays in range and start plus all steps equals
     * target, such as [2, 3, -1] with target 4; any arrangement that reaches it counts. Other
     * kinds must equal solution entry by entry.
     */
    public static boolean isSolved(JSONObject entry, JSONArray values) { if (!isValidValues(entry, values)) return false; if (entry.optString("kind").equals("cargo")) { if (!isSumWithinCap(entry, values)) return false; int sum = 0; for (int i = 0; i < values.length(); i++) sum += values.optInt(i); return sum == entry.optInt("target"); } for (int i = 0; i < values.length(); i++) if (values.optInt(i) != entry.optJSONArray("solution").optInt(i)) return false; return true; }
    /**
     * Returns false without saving when editing is blocked, the array is unchanged, or the array
     * is invalid. Otherwise the old values go to history and both the pass flag and performance
     * are cleared, so any edit requires playing or running again.
     */
    private boolean commitValues(JSONArray values) { if (!canEditNow() || values.toString().equals(values().toString()) || !isValidValues(round(), values)) return false; JSONObject original = copyState(); pushHistory(); putValue("values", values); putValue("roundPassed", false); putValue("performed", ""); boolean saved = commit(original, false); refresh(); if (saved) setFeedback(""); return saved; }
    /**
     * Restores the newest history snapshot and removes it. performed and roundPassed are cleared
     * as for any edit.
     */
    private void onUndo() { if (!canEditNow() || state.optJSONArray("history").length() == 0) return; if (audioPending) stop(); JSONObject o = copyState(); JSONArray history = state.optJSONArray("history"); putValue("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); putValue("performed", ""); putValue("roundPassed", false); boolean saved = commit(o, false); refresh(); if (saved) setFeedback(""); }
    /**
     * Reset can be undone, because the current values are pushed to history before the initial
     * values are copied in.
     */
    private void onReset() { if (!canEditNow()) return; if (audioPending) stop(); JSONObject o = copyState(); pushHistory(); putValue("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); putValue("performed", ""); putValue("roundPassed", false); boolean saved = commit(o, false); refresh(); if (saved) setFeedback(""); }
    /**
     * Keeps the last 49 entries plus the current values, so history never exceeds 50, the same cap
     * normalizeState applies. A new array is stored rather than appended to in place.
     */
    private void pushHistory() { JSONArray old = state.optJSONArray("history"), next = new JSONArray(); for (int i = Math.max(0, old.length() - 49); i < old.length(); i++) next.put(old.opt(i)); next.put(PlayLabWorkshopView.copyArray(values())); putValue("history", next); }
    /**
     * Marks the view busy while speech runs. The callback acts only if the token and round
     * captured here are still current. It bumps the token itself so no other stale callback can
     * match, and reports failure only when the host is active.
     */
    private void playSpeechNow() { if (!canEditNow()) return; if (audioPending) stop(); if (speech == null) speech = new TranslatorSpeechEngine(getContext()); int t = ++roundToken, index = state.optInt("round"); busy = true; refresh(); speech.speak(round().optString("speech"), passed -> { if (t == roundToken && !detached && index == state.optInt("round")) { roundToken++; busy = false; refresh(); if (!passed && audioPlayer.isActive()) showMessage(R.string.zz_en_audio_fail); } }); }
    /**
     * In explore mode a key only sounds. Otherwise the reference must have been heard, and the
     * note goes into the first empty slot: [2, -1, -1] with key 4 becomes [2, 4, -1]. The note is
     * sounded only after that edit was saved.
     */
    private void pressKeyNow(int note) { if (!canEditNow()) return; if (exploring) { playEchoSelection(note); return; } if (!isHeardNow()) { showMessage(isComparison() ? R.string.zz_en_compare_need : R.string.zz_en_need_hear); return; } int target = -1; for (int i = 0; i < values().length(); i++) if (values().optInt(i) < 0) { target = i; break; } if (target < 0) { showMessage(R.string.zz_en_full); return; } JSONArray next = PlayLabWorkshopView.copyArray(values()); try { next.put(target, note); } catch (JSONException e) { return; } if (commitValues(next)) playEchoSelection(note); }
    /**
     * A key preview is one 220 ms tone at gain 4000. It sets audioPending rather than busy, so
     * editing stays possible, and a new preview or stop bumps the token and makes this callback
     * stale.
     */
    private void playEchoSelection(int note) { int t = ++roundToken, index = state.optInt("round"); audioPending = true; refresh(); player.play(new int[]{note}, new int[]{220}, new int[]{4000}, passed -> partialHeardChanged(passed, t, index)); }
    /**
     * With comparisonSettings, the round's notes are played at the duration and gain picked from
     * ToneGenerator tables by settings[0] and settings[1]. Otherwise comparisonNotes use the
     * round's noteMs and gain. Success sets heardA.
     */
    private void playComparison() { if (!canEditNow() || !isComparison()) return; JSONArray settings = round().optJSONArray("comparisonSettings"), notes = round().optJSONArray(settings == null ? "comparisonNotes" : "notes"); int[] n = new int[notes.length()], d = new int[notes.length()], g = new int[notes.length()]; for (int i = 0; i < notes.length(); i++) { n[i] = notes.optInt(i); d[i] = settings == null ? round().optInt("noteMs") : ToneGenerator.NOTE_DURATIONS_MS[settings.optInt(0)]; g[i] = settings == null ? round().optInt("gain") : ToneGenerator.TIMEOUTS_MS[settings.optInt(1)]; } playWithTag(n, d, g, true, "", "heardA"); }
    /**
     * reference plays the round notes with the solution settings. Otherwise echo plays the
     * learner's values and refuses if any slot is empty, while other kinds play the notes with the
     * learner's settings. Conduct repeats the sequence per section: 4 notes and 2 sections give 8
     * tones, with tones 4 to 7 using settings at indices 2 and 3. Own playback records the values
     * string as performed.
     */
    private void playNotes(boolean reference) { if (!canEditNow()) return; JSONArray sequence = kind().equals("echo") && !reference ? values() : round().optJSONArray("notes"); if (kind().equals("echo") && !reference) { for (int i = 0; i < sequence.length(); i++) if (sequence.optInt(i) < 0) { showMessage(R.string.zz_en_missing); return; } } JSONArray settings = reference ? round().optJSONArray("solution") : values(); int sections = kind().equals("conduct") ? round().optInt("sections") : 1, count = sequence.length() * sections; int[] n = new int[count], d = new int[count], g = new int[count]; for (int i = 0; i < count; i++) { int section = i / sequence.length(); n[i] = sequence.optInt(i % sequence.length()); d[i] = kind().equals("conduct") ? ToneGenerator.NOTE_DURATIONS_MS[settings.optInt(section * 2)] : round().optInt("noteMs"); g[i] = kind().equals("conduct") ? ToneGenerator.TIMEOUTS_MS[settings.optInt(section * 2 + 1)] : round().optInt("gain"); } playSounds(n, d, g, reference, reference ? "" : values().toString()); }
    private void playSounds(int[] n, int[] d, int[] g, boolean reference, String performed) { playWithTag(n, d, g, reference, performed, "heard"); }
    /**
     * Shared playback path. A new token makes earlier callbacks stale, and audioPending is cleared
     * because this playback replaces any preview. On success a reference play sets heardTag and
     * ends explore mode, an own play stores performed, and the result is saved. On failure or an
     * inactive host only the UI is refreshed.
     */
    private void playWithTag(int[] n, int[] d, int[] g, boolean reference, String performed, String heardTag) { int t = ++roundToken, index = state.optInt("round"); audioPending = false; busy = true; refresh(); showMessage(R.string.zz_en_playing); player.play(n, d, g, ok -> { if (t != roundToken || detached || index != state.optInt("round")) return; roundToken++; busy = false; if (!audioPlayer.isActive()) { refresh(); return; } if (!ok) { refresh(); showMessage(R.string.zz_en_audio_fail); return; } JSONObject saved = copyState(); if (reference) { putValue(heardTag, true); exploring = false; } else if (!performed.isEmpty()) putValue("performed", performed); boolean saved2 = commit(saved, false); refresh(); if (saved2) showMessage(exploring ? R.string.zz_en_exploring : reference && isComparison() && !isHeardNow() ? R.string.zz_en_compare_need : reference ? R.string.zz_en_reference_done : R.string.zz_en_own_done); }); }
    /**
     * Completion of a key preview. The same token and round checks drop stale calls, and it only
     * clears audioPending because no state changes.
     */
    void partialHeardChanged(boolean ok, int t, int index) { if (t != roundToken || detached || index != state.optInt("round")) return; roundToken++; audioPending = false; refresh(); if (audioPlayer.isActive() && !ok) showMessage(R.string.zz_en_audio_fail); }
    /**
     * Plays the cargo steps as an animation rather than audio, and refuses when a running total
     * leaves [0, cap]. progress goes from 0 to the sum of step magnitudes at 280 ms per step, with
     * a 450 ms minimum: [2, 3, -1] gives 4 steps over 1120 ms, and no steps animate 0 to 1 over
     * 450 ms. performed is captured at start and saved only if the animation ends without the
     * token or round changing.
     */
    private void runCargo() { if (!canEditNow()) return; if (!isSumWithinCap(round(), values())) { showMessage(R.string.zz_en_invalid); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; } int t = ++roundToken, index = state.optInt("round"), total = 0; String performed = values().toString(); progress = 0; busy = true; refresh(); for (int i = 1; i < values().length(); i++) total += Math.abs(values().optInt(i)); animator = ValueAnimator.ofFloat(0, Math.max(1, total)); animator.setDuration(Math.max(450L, total * 280L)); animator.addUpdateListener(v -> { progress = (Float) v.getAnimatedValue(); if (boardView != null) boardView.invalidate(); }); animator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator a) { if (t != roundToken || detached || index != state.optInt("round")) return; animator = null; busy = false; if (!audioPlayer.isActive()) { refresh(); return; } JSONObject o = copyState(); putValue("performed", performed); boolean ok = commit(o, false); refresh(); if (ok) showMessage(R.string.zz_en_cargo_done); } }); animator.start(); }
    /**
     * Syncs the round state and stamps the teaching revision (default 1), then saves a copy
     * through the host. On success the panel is updated from fallback to state. If the host is
     * inactive or saving fails, state is replaced by fallback, which undoes the whole edit, and an
     * unsaved message shows.
     */
    private boolean commit(JSONObject fallback, boolean completionCandidate) { StateMerger.syncRoundState(rounds, state); putValue("teachingRevision", round().optInt("teachingRevision", 1)); if (audioPlayer.isActive() && audioPlayer.saveState(copyState(), completionCandidate)) { PanelHelper.updateIfChanged(this, fallback, state, completionCandidate); return true; } state = fallback; showMessage(R.string.zz_sort_unsaved); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false; }
    private JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); }
    private void putValue(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    private void showMessage(int id) { setFeedback(getString(id)); }
    public void stop() { stopInternal(true); }
    /**
     * Cancels everything in flight. The token is bumped before the animator is cancelled, so
     * pending audio, speech and animation callbacks see a stale token, including the animation end
     * that cancel fires. Refresh happens only if something was running and the view is still
     * attached.
     */
    public void stopInternal(boolean visualUpdate) { if (cargoView != null) cargoView.cancelTouch(); if (speech != null) speech.stop(); boolean wasBusy = busy || audioPending; roundToken++; busy = false; audioPending = false; if (animator != null) { animator.cancel(); animator = null; } player.stop(); if (tts != null) tts.stopListening(); if (wasBusy && !detached) refresh(); }
    private void setFeedback(String message) { ((TextView) findViewById(R.id.workshop_feedback)).setText(message); }
    private String getString(int id, Object... args) { return getContext().getString(id, args); }
    private int getColor12(int id) { return getContext().getColor(id); }
    private int getDimensionPixels(int id) { return getResources().getDimensionPixelSize(id); }

    /**
     * Draws the board for non-panel rounds. Cargo: buildSteps expands the steps into unit moves,
     * so [2, 3, -1] becomes 1, 1, 1, -1. While running, the integer part of progress counts
     * finished moves and the fraction slides one item in from the left or out to the right, with
     * items laid out five per row. Echo: five staff lines and one oval per slot raised by note
     * index; empty slots sit at note 0 height in the soil color. Settings: per section, tempo*2+3
     * bars whose height grows with strength.
     */
    private final class BoardView extends View { private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path star = new Path(); private final Matrix matrix = new Matrix(); private final GridFrameDrawable bowl = new GridFrameDrawable(getContext()); private final GamePropDrawable ball = new GamePropDrawable(getContext(), "ball"); private final CachedTextRenderer text = new CachedTextRenderer(); private final RectF stageArea = new RectF(); private final LinearGradient fill = new LinearGradient(0, 0, 0, 1, getColor12(R.color.zz_cargo_star_light), getColor12(R.color.zz_cargo_star_dark), Shader.TileMode.CLAMP); private final int[] steps = buildSteps(); BoardView() { super(EnsembleWorkshopView.this.getContext()); setTag("en-board"); setContentDescription(getString(kind().equals("cargo") ? R.string.zz_en_cargo_board : kind().equals("echo") ? R.string.zz_en_echo_board : R.string.zz_en_conduct_board)); } private int[] buildSteps() { if (!kind().equals("cargo")) return new int[0]; int count = 0; for (int i = 1; i < values().length(); i++) count += Math.abs(values().optInt(i)); int[] result = new int[count]; int cursor = 0; for (int i = 1; i < values().length(); i++) { for (int j = 0; j < Math.abs(values().optInt(i)); j++) result[cursor++] = Integer.signum(values().optInt(i)); } return result; } private void drawItem(Canvas canvas, float x, float y, float radius) { int item = round().optInt("item"); if (item == 1) { ball.setBounds((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius)); ball.draw(canvas); return; } if (item == 2) { matrix.setScale(1, radius * 2); matrix.postTranslate(0, y - radius); fill.setLocalMatrix(matrix); paint.setShader(fill); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x - radius, y - radius, x + radius, y + radius, radius * .18f, radius * .18f, paint); paint.setShader(null); paint.setColor(getColor12(R.color.zz_cargo_star_edge)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getResources().getDisplayMetrics().density); canvas.drawRoundRect(x - radius, y - radius, x + radius, y + radius, radius * .18f, radius * .18f, paint); paint.setColor(getColor12(R.color.zz_cargo_star_light)); canvas.drawRoundRect(x - radius * .75f, y - radius * .75f, x + radius * .75f, y + radius * .75f, radius * .12f, radius * .12f, paint); paint.setStyle(Paint.Style.FILL); return; } star.rewind(); for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2 + i * Math.PI / 5; float spoke = radius * (i % 2 == 0 ? 1 : .5f); float sx = x + (float) Math.cos(angle) * spoke, sy = y + (float) Math.sin(angle) * spoke; if (i == 0) star.moveTo(sx, sy); else star.lineTo(sx, sy); } star.close(); matrix.setScale(1, radius * 2); matrix.postTranslate(0, y - radius); fill.setLocalMatrix(matrix); paint.setShader(fill); paint.setStyle(Paint.Style.FILL); canvas.drawPath(star, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getResources().getDisplayMetrics().density); paint.setColor(getColor12(R.color.zz_cargo_star_edge)); canvas.drawPath(star, paint); paint.setStyle(Paint.Style.FILL); } private void drawLabel(Canvas canvas, String value, float x, float y) { paint.setColor(getColor12(R.color.zz_game_ink)); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text)); canvas.drawText(value, x, y, paint); } @Override public void onDraw(Canvas canvas) { float w = getWidth(), h = getHeight(); if (!kind().equals("cargo")) { paint.setColor(getColor12(R.color.zz_game_paper)); canvas.drawRect(0, 0, w, h, paint); voice.drawTile(canvas, w, h, 2, 220); } if (kind().equals("cargo")) { int base = values().optInt(0), completed = busy ? Math.min((int) progress, steps.length) : isPerformedMatch() ? steps.length : 0, displayed = base; for (int i = 0; i < completed; i++) displayed += steps[i]; float fraction = busy ? progress - (int) progress : 0f; int partial = completed < steps.length ? steps[completed] : 0, count = displayed + (fraction > 0 && partial < 0 ? -1 : 0); float radius = Math.min(w * .072f, h * .064f); bowl.setBounds((int) (w * .025f), (int) (h * .12f), (int) (w * .975f), (int) (h * .83f)); bowl.draw(canvas); for (int i = 0; i < count; i++) drawItem(canvas, w * (.14f + (i % 5) * .18f), h * (.26f + (i / 5) * .14f), radius); if (fraction > 0 && partial != 0) { float startX = partial > 0 ? -radius : w * (.14f + ((displayed - 1) % 5) * .18f); drawItem(canvas, startX + ((partial > 0 ? w * (.14f + (displayed % 5) * .18f) : w + radius) - startX) * fraction, h * (.26f + (partial > 0 ? displayed / 5 : (displayed - 1) / 5) * .14f), radius); } String label = getString(R.string.zz_en_count, displayed, round().optInt("target")); float pad = getResources().getDisplayMetrics().density * 6; paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text)); float maxTextWidth = w - pad * 4, textHeight = text.measureHeight(label, maxTextWidth, paint), top = h - textHeight - pad * 2; stageArea.set(pad, top, w - pad, h); paint.setColor(getColor12(R.color.zz_guided_paper)); canvas.drawRoundRect(stageArea, pad * 2, pad * 2, paint); paint.setColor(getColor12(R.color.zz_guided_ink)); text.drawText(canvas, label, paint, pad * 2, h - textHeight - pad, maxTextWidth); } else if (kind().equals("echo")) { String[] names = getResources().getStringArray(R.array.zz_en_notes); paint.setColor(getColor12(R.color.zz_game_soil)); paint.setStrokeWidth(2); for (int i = 0; i < 5; i++) { float y = h * (.23f + i * .08f); canvas.drawLine(w * .03f, y, w * .97f, y, paint); } for (int i = 0; i < values().length(); i++) { float x = w * (i + .5f) / values().length(), y = h * (.55f - Math.max(0, values().optInt(i)) * .08f); paint.setColor(getColor12(values().optInt(i) < 0 ? R.color.zz_game_soil : R.color.zz_workshop_teal)); float rx = Math.min(w / values().length() * .2f, h * .075f), ry = rx * .75f; canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint); if (values().optInt(i) >= 0) { paint.setStrokeWidth(3); canvas.drawLine(x + rx, y, x + rx, y - h * .17f, paint); } drawLabel(canvas, values().optInt(i) < 0 ? "·" : names[values().optInt(i)], x, h * .91f); } } else { for (int row = 0; row < round().optInt("sections"); row++) { float y = h * (row + .5f) / round().optInt("sections"), unit = h / (round().optInt("sections") * 6); JSONArray settingValues = values(); float halfHeight = unit * (settingValues.optInt(row * 2 + 1) + 1) / 3f; drawLabel(canvas, row == 0 ? "A" : "B", w * .06f, y); int count = values().optInt(row * 2) * 2 + 3; paint.setColor(getColor12(R.color.zz_workshop_teal)); for (int i = 0; i < count; i++) { float x = w * .16f + i * w * .78f / count; canvas.drawRoundRect(x, y - halfHeight, x + w * .035f, y + halfHeight, 5, 5, paint); } } } } } }
