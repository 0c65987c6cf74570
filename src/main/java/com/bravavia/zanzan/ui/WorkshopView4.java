package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 创作工作室（音色 tone、描线 trace）：按顺序点选选项，拼出与答案相同的序列。 */
public final class WorkshopView4 extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public WorkshopGameView.SpeechEngine speech;
    public JSONObject state;
    public boolean detached, windowFocused = true;
    public int speakToken;

    public WorkshopView4(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host;
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return; JSONObject previous = WorkshopView7.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (!canInteract()) return; if (speech == null) { showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); return; } int token = ++speakToken; speech.speak(round().optString("prompt"), ok -> { if (token != speakToken || detached) return; if (!ok) showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); }); });
        refresh();
    }

    public static JSONObject loadStudio(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "studio", id); }

    /** The answer is complete when it has one chosen option (0 or more) per expected step. */
    public static boolean isValidAnswer(JSONObject round, JSONArray values) {
        JSONArray expected = round.has("solution") ? round.optJSONArray("solution") : round.optJSONArray("left");
        if (values == null || expected == null || values.length() != expected.length()) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0) return false;
        return true;
    }

    /** Appends option {@code index} to the sequence; a full sequence or a blocked view ignores it. */
    public static void applyIndex(WorkshopView4 view, int index) {
        JSONArray options = view.round().optJSONArray("options");
        if (!view.canInteract() || view.state.optBoolean("roundPassed") || index < 0 || index >= options.length()
                || view.values().length() >= view.round().optJSONArray("solution").length()) return;
        JSONObject previous = WorkshopView7.copyObject(view.state);
        view.pushHistory(); JSONArray next = WorkshopView7.copyArray(view.values()); next.put(index);
        view.putState("values", next);
        if (view.commit(previous, false)) view.showFeedback("");
        view.refresh();
    }

    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public JSONArray values() { return state.optJSONArray("values"); }
    public boolean canInteract() { return !detached && windowFocused && host.isActive() && !state.optBoolean("completed"); }

    private void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        JSONArray values = state.optJSONArray("values");
        boolean valid = values != null && values.length() <= round().optJSONArray("solution").length();
        if (valid) for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0 || values.optInt(i) >= round().optJSONArray("options").length()) valid = false;
        if (!valid) putState("values", new JSONArray());
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
    }

    private boolean isSolved() { return values().toString().equals(round().optJSONArray("solution").toString()); }

    private void onCheck() {
        if (!canInteract()) return;
        JSONObject previous = WorkshopView7.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            putState("round", state.optInt("round") + 1); putState("values", new JSONArray()); putState("history", new JSONArray()); putState("roundPassed", false);
            if (commit(previous, false)) showFeedback(""); refresh(); return;
        }
        if (!isValidAnswer(round(), values())) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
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
        if (canSave() && host.saveState(WorkshopView7.copyObject(state), completing)) { PanelHelper.updateIfChanged(this, previous, state, completing); return true; }
        state = previous; showFeedback(getContext().getString(R.string.zz_sort_unsaved)); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false;
    }

    private boolean canSave() { return !detached && host.isActive(); }

    public void refresh() {
        ((TextView) findViewById(R.id.workshop_round)).setText(getContext().getString(R.string.zz_workshop_round, state.optInt("round") + 1, config.optJSONArray("rounds").length()));
        ((TextView) findViewById(R.id.workshop_rule)).setText(round().optString("displayPrompt", round().optString("prompt")));
        LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews();
        JSONArray options = round().optJSONArray("options"); StringBuilder sequence = new StringBuilder();
        for (int i = 0; i < values().length(); i++) { if (i > 0) sequence.append(" → "); sequence.append(options.optString(values().optInt(i))); }
        TextView answer = label(sequence.length() == 0 ? "？" : sequence.toString()); answer.setTag("studio-sequence"); stage.addView(answer);
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER); stage.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        IntConsumer pick = new ForwardingIntConsumer(this); boolean open = canInteract() && !state.optBoolean("roundPassed");
        for (int i = 0; i < options.length(); i++) { int index = i; TextView option = label(options.optString(i)); option.setTag("studio-option:" + i); DragController.styleButton(option); option.setEnabled(open); option.setOnClickListener(v -> pick.accept(index)); row.addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); }
        findViewById(R.id.workshop_undo).setEnabled(open && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(open && values().length() > 0);
        findViewById(R.id.workshop_hint).setEnabled(canInteract()); findViewById(R.id.workshop_hear).setEnabled(canInteract());
        DragController.bindXpPanel(this, state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext()); view.setText(text); view.setGravity(Gravity.CENTER); view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); view.setPadding(pad, pad, pad, pad); return view;
    }

    private void putState(String key, Object value) { WorkshopView7.putJson(state, key, value); }
    private void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    /** Stops speech and clears the message; bound as the pause action of the studio. */
    public void clearFeedback() { speakToken++; if (speech != null) speech.stop(); showFeedback(""); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) clearFeedback(); if (!detached) refresh(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; if (speech == null) speech = new ColorValidator(getContext()); refresh(); }
    @Override protected void onDetachedFromWindow() { detached = true; clearFeedback(); if (speech != null) { speech.close(); speech = null; } super.onDetachedFromWindow(); }
}
