/*
 * Runs a melody workshop round by round: the child listens to an optional reference tune, taps
 * note keys to build a sequence, plays it back, then checks it. play tags each playback with a
 * fresh playToken, and its callback reaches onHeardFinished, which stores "heard" or "performed"
 * in state through commit. readyToCheck needs the reference heard when one exists, and needs the
 * current notes to equal the last performed ones; otherwise it plays them first. Stopping, losing
 * focus and detaching all bump the token, so a pending callback is dropped.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐实验室（作曲 compose、二重奏 duet、音色 timbre）：先听示范，再在琴键上按出旋律，自己听一遍后检查。
 * 有 solution 的轮次要按得一样；作曲轮次只要按满 length 个音。
 */
public final class MusicLabView extends RoundWorkshopView {
    public final EnsembleWorkshopView.SoundPlayer player;
    /**
     * paused blocks input until resumePlayback. playing blocks input from play until the callback
     * or a stop. reference tells the callback which flag to store.
     */
    public boolean paused, playing, reference;
    /** Each playback takes a new token; a finished callback counts only while its token is current. */
    public int playToken;

    public MusicLabView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context, config, saved, host); player = new ToneGenerator(context);
        ((TextView) findViewById(R.id.workshop_hear)).setText(R.string.zz_en_hear);
        findViewById(R.id.workshop_hear).setOnClickListener(v -> play(true));
        refresh();
    }

    public static JSONObject loadMusicLab(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "musiclab", id); }

    /**
     * Playback {@code token} ended. A reference playback marks the round heard; an own playback
     * records the melody that was played as performed.
     */
    public static void onHeardFinished(MusicLabView target, int token, Boolean completed) {
        // A token mismatch means a stop or a newer playback replaced this one, so its result is
        // ignored.
        if (token != target.playToken || target.detached) return;
        boolean reference = target.reference; target.playing = false;
        // A failed playback stores nothing and only shows the audio failure message.
        if (!completed) { target.refresh(); target.showFeedback(target.getContext().getString(R.string.zz_en_audio_fail)); return; }
        if (!target.host.isActive()) { target.refresh(); return; }
        // commit rolls state back to this snapshot if saving fails, and the done message is shown
        // only when it saved.
        JSONObject previous = PlayLabWorkshopView.copyObject(target.state);
        // "performed" keeps the JSON text of the notes, which readyToCheck compares with the
        // current notes' text.
        if (reference) target.putState("heard", true); else target.putState("performed", target.values().toString());
        boolean saved = target.commit(previous, false); target.refresh();
        if (saved) target.showFeedback(target.getContext().getString(reference ? R.string.zz_en_reference_done : R.string.zz_en_own_done));
    }

    @Override public boolean canInteract() { return !paused && !playing && super.canInteract(); }
    private boolean hasReference() { return round().optJSONArray("notes") != null && round().optJSONArray("notes").length() > 0; }
    /**
     * A round with a solution needs that many notes; otherwise "length" is used, or 0 when it is
     * absent.
     */
    private int targetLength() { return round().has("solution") ? round().optJSONArray("solution").length() : round().optInt("length"); }

    @Override protected JSONArray emptyValues() { return new JSONArray(); }
    @Override protected boolean valuesValid(JSONArray values) { return sequenceValid(values, targetLength(), ToneGenerator.NOTE_FREQUENCIES.length); }
    /**
     * Clearing the notes also forgets the performed melody, so the next check has to play again.
     */
    @Override protected void clearValues() { super.clearValues(); putState("performed", ""); }
    @Override protected boolean answerComplete() { return values().length() >= targetLength(); }
    @Override protected boolean canReset() { return values().length() > 0; }
    /**
     * Each new round starts neither heard nor performed.
     */
    @Override protected void onNextRound() { putState("heard", false); putState("performed", ""); }

    @Override protected boolean isSolved() {
        if (values().length() != targetLength()) return false;
        // The comparison is on JSON text, so the notes must match the solution in order. Without a
        // solution, any melody of full length passes.
        return !round().has("solution") || values().toString().equals(round().optJSONArray("solution").toString());
    }

    @Override protected boolean readyToCheck() {
        if (hasReference() && !state.optBoolean("heard")) { showFeedback(getContext().getString(R.string.zz_en_compare_need)); return false; }
        if (!super.readyToCheck()) return false;
        // If the notes changed since they were last played, check plays them instead of passing.
        // The callback then records them as performed, and a second check goes through.
        if (values().toString().equals(state.optString("performed"))) return true;
        play(false); return false;
    }

    private void play(boolean reference) {
        if (!canInteract()) return;
        JSONArray notes = reference ? round().optJSONArray("notes") : values();
        if (notes == null || notes.length() == 0) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
        int[] n = new int[notes.length()], d = new int[n.length], g = new int[n.length];
        // Every note gets the round's noteMs, or the first default duration, and its gain, or 100.
        for (int i = 0; i < n.length; i++) { n[i] = notes.optInt(i); d[i] = round().optInt("noteMs", ToneGenerator.NOTE_DURATIONS_MS[0]); g[i] = round().optInt("gain", 100); }
        // The token is incremented before the callback is built, so the callback carries this
        // playback's token.
        int token = ++playToken; playing = true; this.reference = reference;
        refresh(); showFeedback(getContext().getString(R.string.zz_en_playing));
        player.play(n, d, g, new MusicPlayDoneCallback(this, token));
    }

    private void press(int note) {
        // Presses are ignored after the round has passed or once the melody reaches its target
        // length.
        if (!canInteract() || state.optBoolean("roundPassed") || values().length() >= targetLength()) return;
        JSONArray next = PlayLabWorkshopView.copyArray(values()); next.put(note); storeValues(next, getResources().getStringArray(R.array.zz_en_notes)[note]);
    }

    @Override protected void fillStage(LinearLayout stage, boolean open) {
        String[] names = getResources().getStringArray(R.array.zz_en_notes); StringBuilder melody = new StringBuilder();
        // With a target of 4 and two notes pressed, the line shows two note names and then two "·"
        // placeholders.
        for (int i = 0; i < targetLength(); i++) { if (i > 0) melody.append(' '); melody.append(i < values().length() ? names[values().optInt(i)] : "·"); }
        TextView line = new TextView(getContext()); line.setText(melody); line.setTag("music-melody"); line.setGravity(Gravity.CENTER); line.setTextColor(getContext().getColor(R.color.zz_game_ink));
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text)); stage.addView(line);
        LinearLayout keys = row(stage);
        // Keys turn off once the melody is full, in the same way that press refuses extra notes.
        for (int i = 0; i < ToneGenerator.NOTE_FREQUENCIES.length; i++) { int note = i; TextView key = new TextView(getContext()); key.setText(names[i]); key.setTag("music-key:" + i); DragController.styleButton(key); key.setEnabled(open && values().length() < targetLength()); key.setOnClickListener(v -> press(note)); keys.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); }
        TextView own = new TextView(getContext()); own.setText(R.string.zz_en_own); own.setTag("music-own"); DragController.styleButton(own); own.setEnabled(open && values().length() > 0); own.setOnClickListener(v -> play(false)); stage.addView(own);
        TextView stop = new TextView(getContext()); stop.setText(R.string.zz_en_stop); stop.setTag("music-stop"); DragController.styleButton(stop); stop.setVisibility(playing ? VISIBLE : GONE);
        // pausePlayback drops the callback and sets paused, so paused is cleared at once to keep
        // input open after a manual stop.
        stop.setOnClickListener(v -> { pausePlayback(); paused = false; refresh(); showFeedback(getContext().getString(R.string.zz_en_stopped)); }); stage.addView(stop);
        findViewById(R.id.workshop_hear).setVisibility(hasReference() ? VISIBLE : GONE);
    }

    /** Stops the tones; the pending callback is dropped through the token. */
    public void pausePlayback() { paused = true; playToken++; boolean was = playing; playing = false; player.stop(); if (was && !detached) refresh(); }
    public void resumePlayback() { paused = false; if (!detached) refresh(); }

    /**
     * Losing focus stops playback the same way, without leaving paused set.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) { pausePlayback(); paused = false; } if (!detached) refresh(); }
    /**
     * detached is set first, so pausePlayback skips its refresh on a view that is leaving the
     * window.
     */
    @Override protected void onDetachedFromWindow() { detached = true; pausePlayback(); super.onDetachedFromWindow(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; }
}
