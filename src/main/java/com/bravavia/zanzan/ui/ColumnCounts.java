package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 小小制作家（计划 plan、调查 survey）：把每张卡片拖进（或点选后放进）它所属的一栏，柱子随计数长高。 */
public final class ColumnCounts extends LinearLayout {
    public final JSONObject config;
    public final GameSaver.SortGameHost host;
    public JSONObject state;
    public boolean detached, windowFocused = true;
    public int selected = -1;
    /** Bar heights as drawn, in items; they follow the counts through the grow animation. */
    public float[] shown = new float[0];
    public ValueAnimator[] animators = new ValueAnimator[0];
    public ChartView chart;

    public ColumnCounts(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context); this.config = config; this.host = host;
        state = StateMerger.migrateRoundPlan(config, saved);
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_workshop_game, this, true);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) DragController.styleButton((TextView) findViewById(id));
        normalizeState();
        findViewById(R.id.workshop_hear).setVisibility(GONE);
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> reset());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> { if (!canInteract()) return; JSONObject previous = WorkshopView7.copyObject(state); putState("help", true); if (commit(previous, false)) showFeedback(round().optString("explanation")); });
        refresh();
    }

    public static JSONObject loadMaker(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "maker", id); }

    /** Accepts only this view's item cards of the current round. */
    public static boolean matches(ColumnCounts counts, DragController.DragPayload payload) {
        return payload.view == counts && payload.slot == counts.state.optInt("round") && "maker-item".equals(payload.mode) && counts.canInteract();
    }

    public static void onColumnProgress(ColumnCounts counts, int index, Float value) {
        if (index < counts.shown.length) counts.shown[index] = value;
        if (counts.chart != null) counts.chart.invalidate();
    }

    public JSONObject round() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    public JSONArray values() { return state.optJSONArray("values"); }
    public boolean canInteract() { return !detached && windowFocused && host.isActive() && !state.optBoolean("completed"); }
    public int count(int column) { int n = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) == column) n++; return n; }

    private void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        JSONArray values = state.optJSONArray("values"); int items = round().optJSONArray("items").length(), columns = round().optJSONArray("columns").length();
        boolean valid = values != null && values.length() == items;
        if (valid) for (int i = 0; i < items; i++) if (values.optInt(i, -2) < -1 || values.optInt(i) >= columns) valid = false;
        if (!valid) putState("values", emptyValues());
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        if (!isSolved()) { putState("roundPassed", false); putState("completed", false); }
    }

    private JSONArray emptyValues() { JSONArray empty = new JSONArray(); for (int i = 0; i < round().optJSONArray("items").length(); i++) empty.put(-1); return empty; }
    private boolean isSolved() { return values().toString().equals(round().optJSONArray("solution").toString()); }
    private boolean allPlaced() { for (int i = 0; i < values().length(); i++) if (values().optInt(i) < 0) return false; return true; }

    private void place(int item, int column) {
        if (!canInteract() || state.optBoolean("roundPassed") || item < 0 || values().optInt(item) == column) return;
        JSONObject previous = WorkshopView7.copyObject(state); pushHistory();
        JSONArray next = WorkshopView7.copyArray(values());
        try { next.put(item, column); } catch (JSONException e) { return; }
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
        if (!allPlaced()) { showFeedback(getContext().getString(R.string.zz_workshop_missing)); return; }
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
        JSONArray items = round().optJSONArray("items"), columns = round().optJSONArray("columns"); boolean open = canInteract() && !state.optBoolean("roundPassed");
        if (shown.length != columns.length()) { stopAnimations(); shown = new float[columns.length()]; animators = new ValueAnimator[columns.length()]; for (int c = 0; c < shown.length; c++) shown[c] = count(c); }
        chart = new ChartView(getContext()); stage.addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_ensemble_board_height)));
        LinearLayout heads = row(stage); Predicate<Object> accepts = new FilterPredicate(this);
        for (int c = 0; c < columns.length(); c++) {
            int column = c; TextView head = button(columns.optString(c) + " · " + count(c), "maker-column:" + c, heads);
            head.setEnabled(open && selected >= 0); head.setOnClickListener(v -> place(selected, column));
            head.setOnDragListener((v, e) -> { Object payload = e.getLocalState(); if (!(payload instanceof DragController.DragPayload) || !accepts.test(payload)) return false;
                if (e.getAction() == DragEvent.ACTION_DRAG_ENTERED) v.setActivated(true); else if (e.getAction() == DragEvent.ACTION_DRAG_EXITED || e.getAction() == DragEvent.ACTION_DRAG_ENDED) v.setActivated(false);
                else if (e.getAction() == DragEvent.ACTION_DROP) { v.setActivated(false); place(((DragController.DragPayload) payload).data, column); } return true; });
            if (PanelHelper.areAnimationsEnabled() && shown[c] != count(c)) grow(c); else shown[c] = count(c);
        }
        LinearLayout tray = row(stage);
        for (int i = 0; i < items.length(); i++) {
            int index = i, column = values().optInt(i);
            TextView card = button(items.optString(i) + (column >= 0 ? "\n→ " + columns.optString(column) : ""), "maker-item:" + i, tray);
            card.setSelected(selected == i); card.setEnabled(open);
            card.setOnClickListener(v -> { if (!canInteract() || state.optBoolean("roundPassed")) return; selected = selected == index ? -1 : index; refresh(); });
            DragController.enableDrag(card, () -> new DragController.DragPayload(this, state.optInt("round"), index, "maker-item"), () -> canInteract() && !state.optBoolean("roundPassed"));
        }
        findViewById(R.id.workshop_undo).setEnabled(open && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(open); findViewById(R.id.workshop_hint).setEnabled(canInteract());
        DragController.bindXpPanel(this, state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"));
    }

    private void grow(int column) {
        if (animators[column] != null) animators[column].cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(shown[column], count(column)); animator.setDuration(320);
        ProgressFloatConsumer progress = new ProgressFloatConsumer(this, column);
        animator.addUpdateListener(a -> progress.accept(a.getAnimatedValue()));
        animators[column] = animator; animator.start();
    }

    private void stopAnimations() { for (int c = 0; c < animators.length; c++) if (animators[c] != null) { animators[c].cancel(); animators[c] = null; } }

    private LinearLayout row(LinearLayout stage) { LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER); stage.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); return row; }
    private TextView button(String text, String tag, LinearLayout row) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTag(tag); DragController.styleButton(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_game_gap); view.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f); lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2); row.addView(view, lp); return view;
    }

    private void putState(String key, Object value) { WorkshopView7.putJson(state, key, value); }
    private void showFeedback(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    /** Stops the bar animations and leaves each bar at its count. */
    public void stopMaker() { stopAnimations(); for (int c = 0; c < shown.length; c++) shown[c] = count(c); if (chart != null) chart.invalidate(); }
    public void pauseGame() { stopMaker(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) stopMaker(); if (!detached) refresh(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    @Override protected void onDetachedFromWindow() { detached = true; stopMaker(); super.onDetachedFromWindow(); }

    /** One bar per column; the tallest possible bar is every item in one column. */
    public final class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ChartView(Context context) { super(context); setTag("maker-chart"); }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), slot = w / Math.max(1, shown.length), max = Math.max(1, values().length());
            paint.setColor(getContext().getColor(R.color.zz_game_paper)); canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(getContext().getColor(R.color.zz_workshop_teal));
            for (int c = 0; c < shown.length; c++) { float top = h - h * .9f * shown[c] / max; canvas.drawRoundRect(c * slot + slot * .2f, top, c * slot + slot * .8f, h, 6, 6, paint); }
        }
    }
}
