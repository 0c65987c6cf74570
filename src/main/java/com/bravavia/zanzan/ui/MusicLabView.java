package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐实验室（作曲 compose、二重奏 duet、音色 timbre）：先听示范，再在琴键上按出旋律，自己听一遍后检查。
 * 有 solution 的轮次要按得一样；作曲轮次只要按满 length 个音。
 */
public final class MusicLabView extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public final WorkshopView8.SoundPlayer player;
    public JSONObject state;
    public boolean detached, paused, playing, reference, windowFocused = true;
    /** Each playback takes a new token; a finished callback counts only while its token is current. */
    public int playToken;

    public MusicLabView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host; player = new ToneGenerator(context);
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        normalizeState();
        ((TextView) findViewById(R.id.workshop_hear)).setText(R.string.zz_en_hear);
        findViewById(R.id.workshop_hear).setOnClickListener(v -> play(true));
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return; JSONObject previous = WorkshopView7.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
        refresh();
    }

    public static JSONObject loadMusicLab(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "musiclab", id); }

    /**
     * Playback {@code token} ended. A reference playback marks the round heard; an own playback
     * records the melody that was played as performed.
     */
    public static void onHeardFinished(MusicLabView target, int token, Boolean completed) {
        if (token != target.playToken || target.detached) return;
        boolean reference = target.reference; target.playing = false;
        if (!completed) { target.refresh(); target.showFeedback(target.getContext().getString(R.string.zz_en_audio_fail)); return; }
        if (!target.host.isActive()) { target.refresh(); return; }
        JSONObject previous = WorkshopView7.copyObject(target.state);
        if (reference) target.putState("heard", true); else target.putState("performed", target.values().toString());
        boolean saved = target.commit(previous, false); target.refresh();
        if (saved) target.showFeedback(target.getContext().getString(reference ? R.string.zz_en_reference_done : R.string.zz_en_own_done));
    }

    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public JSONArray values() { return state.optJSONArray("values"); }
    public boolean canInteract() { return !detached && !paused && !playing && windowFocused && host.isActive() && !state.optBoolean("completed"); }
    private boolean hasReference() { return round().optJSONArray("notes") != null && round().optJSONArray("notes").length() > 0; }
    private int targetLength() { return round().has("solution") ? round().optJSONArray("solution").length() : round().optInt("length"); }

    private void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        JSONArray values = state.optJSONArray("values");
        boolean valid = values != null && values.length() <= targetLength();
        if (valid) for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0 || values.optInt(i) >= ToneGenerator.NOTE_FREQUENCIES.length) valid = false;
        if (!valid) { putState("values", new JSONArray()); putState("performed", ""); }
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
    }

    private boolean isSolved() {
        if (values().length() != targetLength()) return false;
        return !round().has("solution") || values().toString().equals(round().optJSONArray("solution").toString());
    }

    private void play(boolean reference) {
        if (!canInteract()) return;
        JSONArray notes = reference ? round().optJSONArray("notes") : values();
        if (notes == null || notes.length() == 0) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
        int[] n = new int[notes.length()], d = new int[n.length], g = new int[n.length];
        for (int i = 0; i < n.length; i++) { n[i] = notes.optInt(i); d[i] = round().optInt("noteMs", ToneGenerator.NOTE_DURATIONS_MS[0]); g[i] = round().optInt("gain", 100); }
        int token = ++playToken; playing = true; this.reference = reference;
        refresh(); showFeedback(getContext().getString(R.string.zz_en_playing));
        player.play(n, d, g, new IndexedBooleanConsumer4(this, token));
    }

    private void press(int note) {
        if (!canInteract() || state.optBoolean("roundPassed") || values().length() >= targetLength()) return;
        JSONObject previous = WorkshopView7.copyObject(state); pushHistory();
        JSONArray next = WorkshopView7.copyArray(values()); next.put(note); putState("values", next);
        if (commit(previous, false)) showFeedback(getResources().getStringArray(R.array.zz_en_notes)[note]); refresh();
    }

    private void onCheck() {
        if (!canInteract()) return;
        JSONObject previous = WorkshopView7.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            putState("round", state.optInt("round") + 1); putState("values", new JSONArray()); putState("history", new JSONArray());
            putState("roundPassed", false); putState("heard", false); putState("performed", "");
            if (commit(previous, false)) showFeedback(""); refresh(); return;
        }
        if (hasReference() && !state.optBoolean("heard")) { showFeedback(getContext().getString(R.string.zz_en_compare_need)); return; }
        if (values().length() < targetLength()) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
        if (!values().toString().equals(state.optString("performed"))) { play(false); return; }
        if (isSolved()) {
            boolean done = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
            putState("roundPassed", true); putState("completed", done);
            boolean saved = commit(previous, done); refresh();
            if (saved) { showFeedback(getContext().getString(done ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); }
            return;
        }
        putState("help", true); if (!commit(previous, false)) return;
        int diff = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) != round().optJSONArray("solution").optInt(i)) diff++;
        showFeedback(getContext().getString(R.string.zz_workshop_retry, diff)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
    }

    private void undo() {
        JSONArray history = state.optJSONArray("history");
        if (!canInteract() || state.optBoolean("roundPassed") || history.length() == 0) return;
        JSONObject previous = WorkshopView7.copyObject(state);
        putState("values", WorkshopView7.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1);
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_undone)); refresh();
    }

    private void reset() {
        if (!canInteract() || state.optBoolean("roundPassed") || values().length() == 0) return;
        JSONObject previous = WorkshopView7.copyObject(state); pushHistory(); putState("values", new JSONArray());
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_reset)); refresh();
    }

    private void pushHistory() { JSONArray history = state.optJSONArray("history"); history.put(WorkshopView7.copyArray(values())); while (history.length() > 50) history.remove(0); }

    private boolean commit(JSONObject previous, boolean completing) {
        StateMerger.syncRoundState(config, state);
        if (!detached && host.isActive() && host.saveState(WorkshopView7.copyObject(state), completing)) { PanelHelper.updateIfChanged(this, previous, state, completing); return true; }
        state = previous; showFeedback(getContext().getString(R.string.zz_sort_unsaved)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false;
    }

    public void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round, state.optInt("round") + 1, config.optJSONArray("rounds").length()));
        ((TextView) findViewById(R.id.workshop_rule)).setText(round().optString("displayPrompt", round().optString("prompt")));
        LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews();
        String[] names = getResources().getStringArray(R.array.zz_en_notes); StringBuilder melody = new StringBuilder();
        for (int i = 0; i < targetLength(); i++) { if (i > 0) melody.append(' '); melody.append(i < values().length() ? names[values().optInt(i)] : "·"); }
        TextView line = new TextView(getContext()); line.setText(melody); line.setTag("music-melody"); line.setGravity(Gravity.CENTER); line.setTextColor(getContext().getColor(R.color.zz_game_ink));
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text)); stage.addView(line);
        LinearLayout keys = new LinearLayout(getContext()); keys.setGravity(Gravity.CENTER); stage.addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        boolean open = canInteract() && !state.optBoolean("roundPassed");
        for (int i = 0; i < ToneGenerator.NOTE_FREQUENCIES.length; i++) { int note = i; TextView key = new TextView(getContext()); key.setText(names[i]); key.setTag("music-key:" + i); DragController.styleButton(key); key.setEnabled(open && values().length() < targetLength()); key.setOnClickListener(v -> press(note)); keys.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); }
        TextView own = new TextView(getContext()); own.setText(R.string.zz_en_own); own.setTag("music-own"); DragController.styleButton(own); own.setEnabled(open && values().length() > 0); own.setOnClickListener(v -> play(false)); stage.addView(own);
        TextView stop = new TextView(getContext()); stop.setText(R.string.zz_en_stop); stop.setTag("music-stop"); DragController.styleButton(stop); stop.setVisibility(playing ? VISIBLE : GONE);
        stop.setOnClickListener(v -> { pausePlayback(); paused = false; refresh(); showFeedback(getContext().getString(R.string.zz_en_stopped)); }); stage.addView(stop);
        findViewById(R.id.workshop_hear).setVisibility(hasReference() ? VISIBLE : GONE); findViewById(R.id.workshop_hear).setEnabled(canInteract());
        findViewById(R.id.workshop_undo).setEnabled(open && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(open && values().length() > 0); findViewById(R.id.workshop_hint).setEnabled(canInteract());
        DragController.bindXpPanel(this, state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    private void putState(String key, Object value) { WorkshopView7.putJson(state, key, value); }
    private void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    /** Stops the tones; the pending callback is dropped through the token. */
    public void pausePlayback() { paused = true; playToken++; boolean was = playing; playing = false; player.stop(); if (was && !detached) refresh(); }
    public void resumePlayback() { paused = false; if (!detached) refresh(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) { pausePlayback(); paused = false; } if (!detached) refresh(); }
    @Override protected void onDetachedFromWindow() { detached = true; pausePlayback(); super.onDetachedFromWindow(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; }
}
