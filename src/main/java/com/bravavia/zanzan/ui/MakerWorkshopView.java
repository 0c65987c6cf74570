/*
 * Shows the items of a round as cards, column heads and a bar chart, and records which column each
 * item is placed in. An item is placed by tapping its card and then a column head, or by dragging
 * the card onto a head, and both paths end in place(). Each refresh runs fillStage, which rebuilds
 * the chart and rows from the stored placements. Each bar's drawn height in shown either snaps to
 * its column's count or is animated towards it. Animations are stopped when the window loses focus
 * or the view is detached.
 */
package com.bravavia.zanzan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** 小小制作家（计划 plan、调查 survey）：把每张卡片拖进（或点选后放进）它所属的一栏，柱子随计数长高。 */
public final class MakerWorkshopView extends RoundWorkshopView {
    /**
     * Index of the picked card, or -1 for none; column heads are only enabled while this is 0 or
     * more.
     */
    public int selected = -1;
    /** Bar heights as drawn, in items; they follow the counts through the grow animation. */
    public float[] shown = new float[0];
    /**
     * One animator slot per column; a slot is null when no grow animation is running for that
     * column.
     */
    public ValueAnimator[] animators = new ValueAnimator[0];
    public ChartView chart;

    public MakerWorkshopView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context, config, saved, host);
        findViewById(R.id.workshop_hear).setVisibility(GONE);
        refresh();
    }

    public static JSONObject loadMaker(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "maker", id); }

    /** Accepts only this view's item cards of the current round. */
    public static boolean matches(MakerWorkshopView maker, DragController.DragPayload payload) {
        return payload.view == maker && payload.slot == maker.state.optInt("round") && "maker-item".equals(payload.mode) && maker.canInteract();
    }

    /**
     * The index is checked because the shown array can be replaced with a shorter one while an
     * animation is still reporting.
     */
    public static void onColumnProgress(MakerWorkshopView maker, int index, Float value) {
        if (index < maker.shown.length) maker.shown[index] = value;
        if (maker.chart != null) maker.chart.invalidate();
    }

    /**
     * Counts the items whose stored placement equals this column, so unplaced items (negative
     * values) count toward no column.
     */
    public int count(int column) { int n = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) == column) n++; return n; }

    @Override protected JSONArray emptyValues() { return unplacedValues(); }
    @Override protected boolean valuesValid(JSONArray values) { return placementsValid(values, "columns"); }
    /**
     * Complete only once every item has a placement of 0 or more.
     */
    @Override protected boolean answerComplete() { for (int i = 0; i < values().length(); i++) if (values().optInt(i) < 0) return false; return true; }
    @Override protected void deselect() { selected = -1; }

    /**
     * Skips placeItem when the item is already in that column, so dropping a card back onto its
     * own column changes nothing.
     */
    private void place(int item, int column) { if (values().optInt(item) != column) placeItem(item, column); }

    @Override protected void fillStage(LinearLayout stage, boolean open) {
        JSONArray items = round().optJSONArray("items"), columns = round().optJSONArray("columns");
        // The arrays are rebuilt only when the column count changes; otherwise the old shown
        // heights are kept so bars can grow from where they were.
        if (shown.length != columns.length()) { stopAnimations(); shown = new float[columns.length()]; animators = new ValueAnimator[columns.length()]; for (int c = 0; c < shown.length; c++) shown[c] = count(c); }
        chart = new ChartView(getContext()); stage.addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_ensemble_board_height)));
        LinearLayout heads = row(stage); Predicate<Object> accepts = new FilterPredicate(this);
        for (int c = 0; c < columns.length(); c++) {
            int column = c; TextView head = button(columns.optString(c) + " · " + count(c), "maker-column:" + c, heads);
            head.setEnabled(open && selected >= 0); head.setOnClickListener(v -> place(selected, column));
            // Returning false for a payload that is not a drag payload or fails the predicate
            // keeps this head out of that drag. The activated state highlights the head while a
            // card hovers over it and is cleared on exit, end or drop.
            head.setOnDragListener((v, e) -> { Object payload = e.getLocalState(); if (!(payload instanceof DragController.DragPayload) || !accepts.test(payload)) return false;
                if (e.getAction() == DragEvent.ACTION_DRAG_ENTERED) v.setActivated(true); else if (e.getAction() == DragEvent.ACTION_DRAG_EXITED || e.getAction() == DragEvent.ACTION_DRAG_ENDED) v.setActivated(false);
                else if (e.getAction() == DragEvent.ACTION_DROP) { v.setActivated(false); place(((DragController.DragPayload) payload).data, column); } return true; });
            // With animations off, or when the bar already matches its count, the height snaps
            // instead of animating.
            if (PanelHelper.areAnimationsEnabled() && shown[c] != count(c)) grow(c); else shown[c] = count(c);
        }
        LinearLayout tray = row(stage);
        for (int i = 0; i < items.length(); i++) {
            int index = i, column = values().optInt(i);
            TextView card = button(items.optString(i) + (column >= 0 ? "\n→ " + columns.optString(column) : ""), "maker-item:" + i, tray);
            card.setSelected(selected == i); card.setEnabled(open);
            // Tapping the selected card again clears the selection; taps are ignored once the
            // round has passed.
            card.setOnClickListener(v -> { if (!canInteract() || state.optBoolean("roundPassed")) return; selected = selected == index ? -1 : index; refresh(); });
            DragController.enableDrag(card, () -> new DragController.DragPayload(this, state.optInt("round"), index, "maker-item"), () -> canInteract() && !state.optBoolean("roundPassed"));
        }
    }

    private void grow(int column) {
        if (animators[column] != null) animators[column].cancel();
        // Any running animation on this column is cancelled first, and the new one starts from the
        // currently drawn height, so an interrupted grow continues smoothly.
        ValueAnimator animator = ValueAnimator.ofFloat(shown[column], count(column)); animator.setDuration(320);
        ProgressFloatConsumer progress = new ProgressFloatConsumer(this, column);
        animator.addUpdateListener(a -> progress.accept(a.getAnimatedValue()));
        animators[column] = animator; animator.start();
    }

    private void stopAnimations() { for (int c = 0; c < animators.length; c++) if (animators[c] != null) { animators[c].cancel(); animators[c] = null; } }

    /** Stops the bar animations and leaves each bar at its count. */
    public void stopMaker() { stopAnimations(); for (int c = 0; c < shown.length; c++) shown[c] = count(c); if (chart != null) chart.invalidate(); }
    public void pauseGame() { stopMaker(); }

    /**
     * Losing focus snaps the bars to their counts; the refresh is skipped while detached.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) stopMaker(); if (!detached) refresh(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    /**
     * The flag is set before stopping, so a focus change arriving during teardown does not
     * refresh.
     */
    @Override protected void onDetachedFromWindow() { detached = true; stopMaker(); super.onDetachedFromWindow(); }

    /** One bar per column; the tallest possible bar is every item in one column. */
    public final class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ChartView(Context context) { super(context); setTag("maker-chart"); }
        @Override protected void onDraw(Canvas canvas) {
            // Scale uses the total item count, so a column holding every item reaches 90% of the
            // height. Example: h=200, 4 items, shown 2 gives top = 200 - 180*2/4 = 110.
            float w = getWidth(), h = getHeight(), slot = w / Math.max(1, shown.length), max = Math.max(1, values().length());
            paint.setColor(getContext().getColor(R.color.zz_game_paper)); canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(getContext().getColor(R.color.zz_workshop_teal));
            // Each bar fills the middle 60% of its slot, from 20% to 80%.
            for (int c = 0; c < shown.length; c++) { float top = h - h * .9f * shown[c] / max; canvas.drawRoundRect(c * slot + slot * .2f, top, c * slot + slot * .8f, h, 6, 6, paint); }
        }
    }
}
