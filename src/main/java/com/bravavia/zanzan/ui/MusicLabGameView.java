/*
 * Runs a multi-round music exercise whose progress lives in one JSON state object: round, values,
 * heard, performed, kept, roundPassed, completed, history and help. Panel callbacks and the
 * buttons edit that state in one pattern: snapshot it, change it, then call commit(), which saves
 * through the host or rolls back to the snapshot. Playback turns each slot into a note, a length
 * and a level through beat(), tags the run with round and values, and onPerformed accepts only the
 * callback whose tag still matches. onCheck leads the player through hearing the demonstration,
 * solving, hearing their own tune, keeping (compose only), passing and moving on.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐实验室（作曲 compose、二重奏 duet、音色 timbre）：每轮一块 RoundPanel。先听狐狸示范，再改自己的格子，
 * 听一遍自己的小曲，作曲轮次先保留，再点完成。Playback versions: 0 own, 1 reference, 2 fox part,
 * 3 rabbit part, 4 reference then own.
 */
public final class MusicLabGameView extends LinearLayout implements RoundPanel.RoundHost {
    /** Plays note sequences; progress() is the played fraction, or the no-slot value when the player can't tell. */
    public interface NotePlayer extends EnsembleWorkshopView.SoundPlayer { default float progress() { return SlotSentinels.noSlot(this); } }

    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public final NotePlayer player;
    public JSONObject state;
    public RoundPanel panel;
    /**
     * panelRound starts at -1 so the first refresh builds a panel; source is the playback version
     * under way, or -1 when idle.
     */
    public int panelRound = -1, selected, source = -1;
    /**
     * Except for playing, these flags come from the view lifecycle; together with host activity
     * they gate canEdit().
     */
    public boolean detached, paused, playing, windowFocused = true;
    /** Round and values of the playback under way; a finished callback counts only while it matches. */
    public String pendingTag;
    /**
     * playStart is an uptime in ms; playLength is the estimated run time in ms that getProgress
     * falls back on.
     */
    public long playStart, playLength;

    public MusicLabGameView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host;
        ToneGenerator tones = new ToneGenerator(context);
        // Wraps ToneGenerator so progress() keeps the interface default of no slot, which makes
        // getProgress estimate from time.
        player = new NotePlayer() { @Override public void play(int[] n, int[] d, int[] g, Consumer<Boolean> done) { tones.play(n, d, g, done); } @Override public void stop() { tones.stop(); } };
        // State is migrated before normalizeState repairs it; the layout must be inflated before
        // any findViewById call.
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        // The panel carries its own listening buttons.
        findViewById(R.id.workshop_hear).setVisibility(GONE);
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        // The hint records help=true and shows the round explanation only when that change was
        // saved.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canEdit()) return; JSONObject previous = PlayLabWorkshopView.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
        refresh();
    }

    /** Playback of {@code mode} ended: a reference marks the round heard, an own playback records the values played. */
    public static void onPerformed(MusicLabGameView owner, int mode, int slot, String tag, Boolean performed) {
        // A stale callback from a stopped or replaced playback has a different tag or finds
        // playing false, so it is dropped.
        if (owner.detached || !owner.playing || !tag.equals(owner.pendingTag)) return;
        owner.playing = false; owner.pendingTag = null; owner.source = -1;
        if (!performed) { owner.refresh(); owner.showFeedback(owner.getContext().getString(R.string.zz_en_audio_fail)); return; }
        // Single-slot previews, rabbit-part playback (mode 3) and callbacks while the host is
        // inactive update the view but record nothing.
        if (slot >= 0 || mode == 3 || !owner.host.isActive()) { owner.refresh(); return; }
        JSONObject previous = PlayLabWorkshopView.copyObject(owner.state);
        if (mode == 1 || mode == 2 || mode == 4) owner.putState("heard", true);
        // The tag is round, colon, values, for example "2:[0,1,-1]"; the text after the first
        // colon, "[0,1,-1]", is what isListened later compares with values().
        if (mode == 0 || mode == 4) owner.putState("performed", tag.substring(tag.indexOf(':') + 1));
        boolean saved = owner.commit(previous, false); owner.refresh();
        if (saved) owner.showFeedback(owner.getContext().getString(mode == 0 || mode == 4 ? R.string.zz_en_own_done : R.string.zz_en_reference_done));
    }

    /** Whether {@code values} answers the round: its solution where it has one, else its rule. */
    public static boolean isSolved(JSONObject round, JSONArray values) {
        if (!isValidValues(round, values)) return false;
        String kind = round.optString("kind"), rule = round.optString("rule");
        JSONArray solution = round.optJSONArray("solution"), fox = round.optJSONArray("fox");
        int n = values.length(), notes = 0;
        // Counts non-rest slots; a rest is -1, and duet slots are only 0 or 1.
        for (int i = 0; i < n; i++) if (values.optInt(i) >= 0) notes++;
        if (kind.equals("timbre")) {
            // A fixed timbre round needs an exact string match with its solution; an open one
            // needs every slot filled, with no rests.
            if (!round.optBoolean("openTimbre") && solution != null) return values.toString().equals(solution.toString());
            return notes == n;
        }
        if (kind.equals("duet")) {
            if (fox == null) return solution != null && values.toString().equals(solution.toString());
            for (int i = 0; i < n; i++) {
                // With fox [1,1,0]: alternate wants [0,0,1], response wants [0,1,1] (the fox's
                // previous beat, 0 first), and together wants [1,1,0]. Otherwise the solution
                // decides, and without one any value matches.
                int want = rule.equals("alternate") ? 1 - fox.optInt(i) : rule.equals("response") ? (i > 0 ? fox.optInt(i - 1) : 0) : rule.equals("together") ? fox.optInt(i) : solution == null ? values.optInt(i) : solution.optInt(i);
                if (values.optInt(i) != want) return false;
            }
            // A duet passes only if the rabbit sings at least once.
            return notes > 0;
        }
        if (notes == 0) return false;
        if (rule.equals("rest")) return notes < n;
        // The first half must equal the second; for example [1,2,1,2] passes, and odd lengths
        // fail.
        if (rule.equals("repeat")) { if (n % 2 != 0) return false; for (int i = 0; i < n / 2; i++) if (values.optInt(i) != values.optInt(i + n / 2)) return false; return true; }
        if (rule.equals("ending")) return values.optInt(n - 1) == 0;
        // With a solution and a rule other than free, the rule falls back to an exact match.
        if (solution != null && !rule.equals("free")) return values.toString().equals(solution.toString());
        // Free composing: any change from the starting tune.
        return !values.toString().equals(round.optJSONArray("initial").toString());
    }

    /**
     * Duet slots are 0 or 1; rhythmOnly allows only 0 (note) or -1 (rest); other rounds use "max".
     */
    private static int maxValue(JSONObject round) { return round.optString("kind").equals("duet") ? 1 : round.optBoolean("rhythmOnly") ? 0 : round.optInt("max"); }

    private static boolean isValidValues(JSONObject round, JSONArray values) {
        JSONArray initial = round.optJSONArray("initial");
        if (values == null || initial == null || values.length() != initial.length()) return false;
        int min = round.optString("kind").equals("duet") ? 0 : -1;
        // Each entry must be an integral Number between min and maxValue, so 2.5 fails because
        // doubleValue differs from optInt, and strings fail.
        for (int i = 0; i < values.length(); i++) { Object raw = values.opt(i); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != values.optInt(i) || values.optInt(i) < min || values.optInt(i) > maxValue(round)) return false; }
        return true;
    }

    /**
     * state.round indexes the configured rounds; normalizeState keeps it in range.
     */
    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    private String kind() { return round().optString("kind"); }
    private int roundCount() { return config.optJSONArray("rounds").length(); }
    /**
     * One gate for editing and playback: attached, unpaused, idle, focused, host active, and the
     * round neither passed nor finished.
     */
    private boolean canEdit() { return !detached && !paused && !playing && windowFocused && host.isActive() && !state.optBoolean("roundPassed") && !state.optBoolean("completed"); }

    private void normalizeState() {
        // An out-of-range round discards the whole saved state, so play restarts at round 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= roundCount()) state = new JSONObject();
        StateMerger.upgradeTeaching(round(), state, "values", "heard", "performed", "kept", "roundPassed", "completed", "history", "help");
        // Invalid values reset to the round's initial tune and clear heard, performed and kept,
        // which described the old tune.
        if (!isValidValues(round(), values())) { putState("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); putState("heard", false); putState("performed", ""); putState("kept", false); }
        JSONArray old = state.optJSONArray("history"), keep = new JSONArray();
        // Keeps at most the last 50 history entries, and only those valid for this round.
        if (old != null) for (int i = Math.max(0, old.length() - 50); i < old.length(); i++) if (isValidValues(round(), old.optJSONArray(i))) keep.put(old.optJSONArray(i));
        putState("history", keep);
        // Saved pass flags are dropped when the current values no longer solve the round.
        if (!isSolved(round(), values())) { putState("roundPassed", false); putState("completed", false); putState("kept", false); }
        if (state.optInt("round") != roundCount() - 1) putState("completed", false);
        selected = 0;
    }

    @Override public JSONArray values() { return state.optJSONArray("values"); }
    @Override public JSONArray getAnswers() { return values(); }
    @Override public int getSelectedIndex() { return selected; }
    @Override public boolean canPlay() { return canEdit(); }
    @Override public boolean isPlaying() { return playing; }
    @Override public boolean isDone() { return state.optBoolean("roundPassed"); }
    /** A duet's fox part counts as its demonstration. */
    @Override public boolean isFirstStep() { return (kind().equals("duet") ? round().optJSONArray("fox") != null : reference() != null) && !state.optBoolean("heard"); }
    /**
     * The own tune counts as heard only while values are unchanged since the last recorded own
     * playback.
     */
    @Override public boolean isListened() { return values().toString().equals(state.optString("performed")); }
    @Override public boolean isKept() { return state.optBoolean("kept"); }
    @Override public int source() { return source; }
    @Override public float getProgress() {
        if (!playing) return -1f;
        float reported = player.progress();
        // Returns -1 when idle; otherwise the player's own report, or elapsed time over playLength
        // capped at 1, with Math.max guarding against division by zero.
        return reported >= 0 ? reported : Math.min(1f, (SystemClock.uptimeMillis() - playStart) / (float) Math.max(1, playLength));
    }

    /** The demonstration: the fox's tune, or for duet the rabbit's solution sung with the fox; null where the round has none. */
    private JSONArray reference() {
        JSONObject r = round();
        if (kind().equals("timbre")) return r.optBoolean("openTimbre") ? null : r.optJSONArray("solution");
        if (kind().equals("duet")) return r.optJSONArray("fox") == null ? null : r.optJSONArray("solution");
        // Compose rounds prefer notes, then starter, then solution.
        return r.has("notes") ? r.optJSONArray("notes") : r.has("starter") ? r.optJSONArray("starter") : r.optJSONArray("solution");
    }

    /** Beat {@code i} of {@code line} as note, length and level; a rest is the lowest note at level 1. */
    private int[] beat(JSONArray line, int i, int version) {
        // noteMs is clamped to 150–600 (default 400) and gain to 1–6000 (default 3000); level 1
        // marks a near-silent rest.
        JSONObject r = round(); int ms = Math.max(150, Math.min(600, r.optInt("noteMs", 400))), gain = Math.max(1, Math.min(6000, r.optInt("gain", 3000)));
        int v = line.optInt(i, -1);
        if (kind().equals("timbre")) {
            if (v < 0) return new int[]{0, ms, 1};
            // Timbre pitch comes from the round's notes (default 2, clamped 0–4); the value picks
            // length and level, so v=0 gives 500 ms at 2000 and v=1 gives 333 ms at 5000, and
            // values above 2 use the last entry.
            return new int[]{Math.max(0, Math.min(4, r.optJSONArray("notes") == null ? 2 : r.optJSONArray("notes").optInt(i, 2))), new int[]{500, 333, 150}[Math.min(v, 2)], new int[]{2000, 5000, 4000}[Math.min(v, 2)]};
        }
        if (kind().equals("duet")) {
            JSONArray fox = r.optJSONArray("fox");
            // Version 3 mutes the fox and version 2 mutes the rabbit; both voices give note 2, the
            // fox alone note 4, the rabbit alone note 0, and neither a level-1 rest.
            boolean foxSings = version != 3 && fox != null && fox.optInt(i) == 1, rabbitSings = version != 2 && v == 1;
            return foxSings && rabbitSings ? new int[]{2, ms, gain} : foxSings ? new int[]{4, ms, gain} : rabbitSings ? new int[]{0, ms, gain} : new int[]{0, ms, 1};
        }
        if (v < 0) return new int[]{0, ms, 1};
        // Rhythm-only rounds play every note as note 0 for 150 ms.
        return r.optBoolean("rhythmOnly") ? new int[]{0, 150, gain} : new int[]{Math.min(v, 4), ms, gain};
    }

    @Override public void playVersion(int version) {
        // Only version 1 plays the reference; every other version plays the player's own values.
        JSONArray line = version == 1 ? reference() : values();
        if (line == null) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
        play(version, -1, new JSONArray[]{line}, 0, line.length());
    }

    @Override public void compare() {
        JSONArray reference = reference();
        if (reference == null) { playVersion(0); return; }
        // Version 4 plays the reference and then the own tune in one run; without a reference,
        // compare falls back to the own tune.
        play(4, -1, new JSONArray[]{reference, values()}, 0, values().length());
    }

    @Override public void playSlot(int index) {
        if (index < 0 || index >= values().length()) return;
        selected = index; refresh();
        // Passing the slot makes onPerformed record nothing; rests select the slot without
        // sounding.
        if (values().optInt(index) >= 0) play(0, index, new JSONArray[]{values()}, index, index + 1);
    }

    private void play(int version, int slot, JSONArray[] lines, int from, int to) {
        if (!canEdit()) return;
        stopPlayback();
        // values() is matched by identity and sliced to from..to, while other lines play whole; a
        // compare of a 4-beat reference and 4 values gives 8 beats.
        int count = 0; for (JSONArray line : lines) count += line == values() ? to - from : line.length();
        int[] n = new int[count], d = new int[count], g = new int[count]; int k = 0;
        // Only the fox part (2) and the rabbit part (3) leave a voice out; every other line is sung whole.
        for (JSONArray line : lines) for (int i = line == values() ? from : 0, end = line == values() ? to : line.length(); i < end; i++, k++) {
            int[] b = beat(line, i, version == 2 || version == 3 ? version : 0); n[k] = b[0]; d[k] = b[1]; g[k] = b[2];
        }
        // Each beat counts its length plus a quarter gap, so four 400 ms beats estimate 4 × 500 =
        // 2000 ms.
        playLength = 0; for (int ms : d) playLength += ms + ms / 4;
        String tag = state.optInt("round") + ":" + values();
        // Set before player.play so a callback arriving at once still finds playing true and a
        // matching tag.
        playing = true; source = version; pendingTag = tag; playStart = SystemClock.uptimeMillis();
        refresh(); showFeedback(getContext().getString(R.string.zz_en_playing));
        player.play(n, d, g, new ResultCallback(this, version, slot, tag));
    }

    @Override public void stop() { stopPlayback(); if (!detached) { refresh(); showFeedback(getContext().getString(R.string.zz_en_stopped)); } }

    @Override public void changeValue(int index, int value) {
        // Unchanged or out-of-range values return early, so no empty history step or save happens.
        if (!canEdit() || index < 0 || index >= values().length() || value < (kind().equals("duet") ? 0 : -1) || value > maxValue(round()) || values().optInt(index) == value) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state); pushHistory();
        // Edits a copy rather than the array held in state.
        JSONArray next = PlayLabWorkshopView.copyArray(values()); try { next.put(index, value); } catch (JSONException e) { return; }
        // Any edit clears kept, since the kept tune has changed.
        putState("values", next); putState("kept", false);
        if (commit(previous, false)) showFeedback(""); refresh();
    }

    private void onCheck() {
        if (!host.isActive() || detached || paused || playing || !windowFocused || state.optBoolean("completed")) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            // The round is incremented first, so the initial values come from the new round.
            putState("round", state.optInt("round") + 1); putState("values", PlayLabWorkshopView.copyArray(config.optJSONArray("rounds").optJSONObject(state.optInt("round")).optJSONArray("initial")));
            putState("history", new JSONArray()); putState("roundPassed", false); putState("heard", false); putState("performed", ""); putState("kept", false); selected = 0;
            if (commit(previous, false)) showFeedback(""); refresh(); return;
        }
        // The demonstration must be heard before checking.
        if (isFirstStep()) { showFeedback(getContext().getString(R.string.zz_en_compare_need)); return; }
        if (!isSolved(round(), values())) {
            putState("help", true); if (!commit(previous, false)) return;
            JSONArray solution = round().optJSONArray("solution"); int diff = 0;
            // The retry count is the number of slots that differ from the solution, at least 1;
            // for example [0,2,1] against [0,1,1] reports 1.
            if (solution != null && solution.length() == values().length()) for (int i = 0; i < values().length(); i++) if (values().optInt(i) != solution.optInt(i)) diff++;
            showFeedback(getContext().getString(R.string.zz_workshop_retry, diff > 0 ? diff : 1)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return;
        }
        // An unheard own tune is played instead of being passed, and onPerformed records it.
        if (!isListened()) { playVersion(0); return; }
        // Compose rounds need an extra press that marks the tune kept before they can pass.
        if (kind().equals("compose") && !isKept()) { putState("kept", true); if (commit(previous, false)) showFeedback("保留好了，点做好了"); refresh(); return; }
        // Passing the last round also completes the game, and commit reports it as completing.
        boolean done = state.optInt("round") == roundCount() - 1;
        putState("roundPassed", true); putState("completed", done);
        boolean saved = commit(previous, done); refresh();
        if (saved) { showFeedback(getContext().getString(done ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); }
    }

    private void undo() {
        JSONArray history = state.optJSONArray("history");
        if (!canEdit() || history.length() == 0) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        // Restores the newest snapshot and removes it; undo pushes no history of its own, so it
        // cannot be undone.
        putState("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); putState("kept", false);
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_undone)); refresh();
    }

    private void reset() {
        // Does nothing when the values already equal the initial tune, so history gets no
        // duplicates.
        if (!canEdit() || values().toString().equals(round().optJSONArray("initial").toString())) return;
        // Pushing history first lets undo reverse the reset.
        JSONObject previous = PlayLabWorkshopView.copyObject(state); pushHistory();
        putState("values", PlayLabWorkshopView.copyArray(round().optJSONArray("initial"))); putState("kept", false);
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_reset)); refresh();
    }

    /**
     * History is capped at 50 snapshots, with the oldest dropped first.
     */
    private void pushHistory() { JSONArray history = state.optJSONArray("history"); history.put(PlayLabWorkshopView.copyArray(values())); while (history.length() > 50) history.remove(0); }

    private boolean commit(JSONObject previous, boolean completing) {
        // On failure or while detached or inactive, state returns to the caller's snapshot;
        // callers show success feedback only when this returns true.
        StateMerger.syncRoundState(config, state);
        if (!detached && host.isActive() && host.saveState(PlayLabWorkshopView.copyObject(state), completing)) { PanelHelper.updateIfChanged(this, previous, state, completing); return true; }
        state = previous; showFeedback(getContext().getString(R.string.zz_sort_unsaved)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false;
    }

    public void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round, state.optInt("round") + 1, roundCount()));
        ((TextView) findViewById(R.id.workshop_rule)).setText(round().optString("displayPrompt", round().optString("prompt")));
        // The panel is rebuilt only when the round changes; otherwise it just refreshes.
        if (panel == null || panelRound != state.optInt("round")) {
            LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews();
            panelRound = state.optInt("round"); panel = new RoundPanel(getContext(), round(), this);
            stage.addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else panel.refreshState();
        TextView check = findViewById(R.id.workshop_check);
        if (state.optBoolean("completed")) check.setText(R.string.zz_workshop_complete);
        else if (state.optBoolean("roundPassed")) check.setText(R.string.zz_workshop_next);
        else check.setText(R.string.zz_workshop_check);
        // Check stays disabled during playback and after completion.
        check.setEnabled(!playing && !state.optBoolean("completed"));
        findViewById(R.id.workshop_undo).setEnabled(canEdit() && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(canEdit()); findViewById(R.id.workshop_hint).setEnabled(canEdit());
        DragController.bindXpPanel(this, state.optInt("round"), roundCount(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
        // Set after bindXpPanel so a composed tune's keep step names what the next press does.
        if (!isDone() && kind().equals("compose") && isSolved(round(), values()) && isListened()) check.setText(isKept() ? "做好了" : "保留");
    }

    private void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    private void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    /** Drops the playback under way; its callback no longer matches and is ignored. */
    private void stopPlayback() { pendingTag = null; playing = false; source = -1; player.stop(); }

    /**
     * paused blocks canEdit until resumePlayback clears it.
     */
    public void pausePlayback() { paused = true; boolean was = playing; stopPlayback(); if (was && !detached) refresh(); }
    public void resumePlayback() { paused = false; if (!detached) refresh(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) stopPlayback(); if (!detached) refresh(); }
    /**
     * detached is set before stopping so any late callback and refresh are skipped.
     */
    @Override protected void onDetachedFromWindow() { detached = true; stopPlayback(); super.onDetachedFromWindow(); }
    /**
     * Reattaching clears detached but does not refresh the view.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; }
}
