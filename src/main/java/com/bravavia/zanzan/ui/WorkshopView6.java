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

/** 野外观察：先点一件发现物（会读出它的名字），再点它该去的篮子，全部放好后检查。 */
public final class WorkshopView6 extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public WorkshopGameView.SpeechEngine speech;
    public JSONObject state;
    public boolean detached, paused, windowFocused = true;
    public int selected = -1, speakToken;

    public WorkshopView6(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host;
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return; JSONObject previous = WorkshopView7.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (canInteract()) say(round().optString("prompt"), -1); });
        refresh();
    }

    public static JSONObject loadField(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "field", id); }

    /** Every item has been given a place (0 or more). */
    public static boolean isPlayValid(JSONObject round, JSONArray values) {
        JSONArray items = round.optJSONArray("items");
        if (values == null || items == null || values.length() != items.length()) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0) return false;
        return true;
    }

    public static boolean containsValue(JSONArray values, int value) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == value) return true;
        return false;
    }

    /** Result of speaking item {@code index} (-1 for the prompt); stale or blocked results are dropped. */
    public static void onSpeechResult(WorkshopView6 owner, int index, Boolean ok) {
        if (owner.detached || owner.paused) return;
        if (!ok) owner.showFeedback(owner.getContext().getString(R.string.zz_sort_voice_missing));
        else if (index >= 0 && index == owner.selected) owner.showFeedback(owner.round().optJSONArray("items").optString(index));
    }

    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public JSONArray values() { return state.optJSONArray("values"); }
    public boolean canInteract() { return !detached && !paused && windowFocused && host.isActive() && !state.optBoolean("completed"); }

    private void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        JSONArray values = state.optJSONArray("values"); int items = round().optJSONArray("items").length(), bins = round().optJSONArray("bins").length();
        boolean valid = values != null && values.length() == items;
        if (valid) for (int i = 0; i < items; i++) if (values.optInt(i, -2) < -1 || values.optInt(i) >= bins) valid = false;
        if (!valid) putState("values", emptyValues());
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
    }

    private JSONArray emptyValues() { JSONArray empty = new JSONArray(); for (int i = 0; i < round().optJSONArray("items").length(); i++) empty.put(-1); return empty; }
    private boolean isSolved() { return values().toString().equals(round().optJSONArray("solution").toString()); }

    private void say(String text, int index) {
        if (speech == null) { showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); return; }
        int token = ++speakToken; FlagBooleanConsumer result = new FlagBooleanConsumer(this, index);
        speech.speak(text, ok -> { if (token == speakToken) result.accept(ok); });
    }

    private void selectItem(int index) {
        if (!canInteract() || state.optBoolean("roundPassed")) return;
        selected = selected == index ? -1 : index; refresh();
        if (selected >= 0) say(round().optJSONArray("items").optString(index), index);
    }

    private void place(int bin) {
        if (!canInteract() || state.optBoolean("roundPassed") || selected < 0) return;
        JSONObject previous = WorkshopView7.copyObject(state); pushHistory();
        JSONArray next = WorkshopView7.copyArray(values());
        try { next.put(selected, bin); } catch (JSONException e) { return; }
        putState("values", next); selected = -1;
        if (commit(previous, false)) showFeedback(""); refresh();
    }

    private void onCheck() {
        if (!canInteract()) return;
        JSONObject previous = WorkshopView7.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            putState("round", state.optInt("round") + 1); putState("values", emptyValues()); putState("history", new JSONArray()); putState("roundPassed", false); selected = -1;
            if (commit(previous, false)) showFeedback(""); refresh(); return;
        }
        if (!isPlayValid(round(), values())) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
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
        putState("values", WorkshopView7.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); selected = -1;
        if (commit(previous, false)) showFeedback(getContext().getString(R.string.zz_sx_undone)); refresh();
    }

    private void reset() {
        if (!canInteract() || state.optBoolean("roundPassed")) return;
        JSONObject previous = WorkshopView7.copyObject(state); pushHistory(); putState("values", emptyValues()); selected = -1;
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
        JSONArray items = round().optJSONArray("items"), bins = round().optJSONArray("bins"); boolean open = canInteract() && !state.optBoolean("roundPassed");
        LinearLayout tray = row(stage);
        for (int i = 0; i < items.length(); i++) {
            int index = i, bin = values().optInt(i);
            TextView item = button(items.optString(i) + (bin >= 0 ? "\n→ " + bins.optString(bin) : ""), "field-item:" + i, tray);
            item.setSelected(selected == i); item.setEnabled(open); item.setOnClickListener(v -> selectItem(index));
        }
        LinearLayout baskets = row(stage);
        for (int b = 0; b < bins.length(); b++) {
            int bin = b, count = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) == b) count++;
            TextView basket = button(bins.optString(b) + " · " + count, "field-bin:" + b, baskets);
            basket.setEnabled(open && selected >= 0); basket.setOnClickListener(v -> place(bin));
        }
        findViewById(R.id.workshop_undo).setEnabled(open && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(open); findViewById(R.id.workshop_hint).setEnabled(canInteract()); findViewById(R.id.workshop_hear).setEnabled(canInteract());
        DragController.bindXpPanel(this, state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    private LinearLayout row(LinearLayout stage) { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER); stage.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); return row; }
    private TextView button(String text, String tag, LinearLayout row) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTag(tag); DragController.styleButton(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); view.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2); row.addView(view, lp); return view;
    }

    private void putState(String key, Object value) { WorkshopView7.putJson(state, key, value); }
    private void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    public void pause() { paused = true; speakToken++; if (speech != null) speech.stop(); refresh(); }
    public void resume() { paused = false; if (!detached) refresh(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) { speakToken++; if (speech != null) speech.stop(); } if (!detached) refresh(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; if (speech == null) speech = new ColorValidator(getContext()); refresh(); }
    @Override protected void onDetachedFromWindow() { detached = true; speakToken++; if (speech != null) { speech.close(); speech = null; } super.onDetachedFromWindow(); }
}
