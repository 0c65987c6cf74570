/*
 * Runs a sequence round on the round-workshop base: each tap on an option appends its index to the
 * stored values, and the stage shows the picks joined by arrows above a row of option buttons. The
 * answer counts as complete once there is one non-negative index per expected step. A hear button
 * speaks the round's prompt through a speech engine made on attach and closed on detach.
 * speakToken rises with every new request and every clearFeedback, so a callback from earlier
 * speech finds a different token and does nothing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 创作工作室（音色 tone、描线 trace）：按顺序点选选项，拼出与答案相同的序列。 */
public final class StudioWorkshopView extends RoundWorkshopView {
    public WorkshopGameView.SpeechEngine speech;
    public int speakToken;

    public StudioWorkshopView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context, config, saved, host);
        // The captured token is checked in the callback so a result that arrives after a newer
        // request, a pause or a detach shows no message.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (!canInteract()) return; if (speech == null) { showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); return; } int token = ++speakToken; speech.speak(round().optString("prompt"), ok -> { if (token != speakToken || detached) return; if (!ok) showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); }); });
        refresh();
    }

    public static JSONObject loadStudio(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "studio", id); }

    /** The answer is complete when it has one chosen option (0 or more) per expected step. */
    public static boolean isValidAnswer(JSONObject round, JSONArray values) {
        // Uses "solution" when present and falls back to "left"; applyIndex and valuesValid read
        // "solution" only.
        JSONArray expected = round.has("solution") ? round.optJSONArray("solution") : round.optJSONArray("left");
        if (values == null || expected == null || values.length() != expected.length()) return false;
        // optInt with -1 makes a missing or non-numeric entry fail, as well as any negative one.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0) return false;
        return true;
    }

    /** Appends option {@code index} to the sequence; a full sequence or a blocked view ignores it. */
    public static void applyIndex(StudioWorkshopView view, int index) {
        JSONArray options = view.round().optJSONArray("options");
        // Ignored after the round has passed, for an index outside the options, and once the
        // sequence already holds as many picks as the solution.
        if (!view.canInteract() || view.state.optBoolean("roundPassed") || index < 0 || index >= options.length()
                || view.values().length() >= view.round().optJSONArray("solution").length()) return;
        // The next array, holding the old picks plus the new index, replaces the stored values.
        JSONArray next = PlayLabWorkshopView.copyArray(view.values()); next.put(index); view.storeValues(next, "");
    }

    @Override protected JSONArray emptyValues() { return new JSONArray(); }
    @Override protected boolean valuesValid(JSONArray values) { return sequenceValid(values, round().optJSONArray("solution").length(), round().optJSONArray("options").length()); }
    @Override protected boolean answerComplete() { return isValidAnswer(round(), values()); }
    /**
     * Reset is offered only after at least one pick.
     */
    @Override protected boolean canReset() { return values().length() > 0; }

    @Override protected void fillStage(LinearLayout stage, boolean open) {
        JSONArray options = round().optJSONArray("options"); StringBuilder sequence = new StringBuilder();
        // For example, values [2, 0] with options ["a", "b", "c"] show "c → a".
        for (int i = 0; i < values().length(); i++) { if (i > 0) sequence.append(" → "); sequence.append(options.optString(values().optInt(i))); }
        TextView answer = label(sequence.length() == 0 ? "？" : sequence.toString()); answer.setTag("studio-sequence"); stage.addView(answer);
        LinearLayout row = row(stage); IntConsumer pick = new ForwardingIntConsumer(this);
        // The index copy gives each click handler its own option; buttons are disabled while the
        // stage is not open and share the row width equally.
        for (int i = 0; i < options.length(); i++) { int index = i; TextView option = label(options.optString(i)); option.setTag("studio-option:" + i); DragController.styleButton(option); option.setEnabled(open); option.setOnClickListener(v -> pick.accept(index)); row.addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); }
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext()); view.setText(text); view.setGravity(Gravity.CENTER); view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); view.setPadding(pad, pad, pad, pad); return view;
    }

    /** Stops speech and clears the message; bound as the pause action of the studio. */
    public void clearFeedback() { speakToken++; if (speech != null) speech.stop(); showFeedback(""); }

    /**
     * Losing focus stops speech and clears any message before the stage is refreshed.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) clearFeedback(); if (!detached) refresh(); }
    /**
     * The engine is created only when none exists, so it is made again after a detach set it to
     * null.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; if (speech == null) speech = new TranslatorSpeechEngine(getContext()); refresh(); }
    /**
     * clearFeedback runs before close so any pending speech callback is already outdated.
     */
    @Override protected void onDetachedFromWindow() { detached = true; clearFeedback(); if (speech != null) { speech.close(); speech = null; } super.onDetachedFromWindow(); }
}
