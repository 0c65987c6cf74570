/*
 * Runs a sorting round in which the child taps a found item, hears its name spoken, and then taps
 * a bin to place it. A placement is stored as that item's bin index, and the round counts as
 * complete once every item holds an index of 0 or more. Each speech request carries a token.
 * Pausing, losing window focus or detaching bumps the token so that late speech results are
 * ignored. The speech engine is created when the view is attached and closed when it is detached.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** 野外观察：先点一件发现物（会读出它的名字），再点它该去的篮子，全部放好后检查。 */
public final class FieldWorkshopView extends RoundWorkshopView {
    public WorkshopGameView.SpeechEngine speech;
    public boolean paused;
    public int selected = -1, speakToken;

    public FieldWorkshopView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost host) {
        super(context, config, saved, host);
        // The prompt is spoken with index -1, so its result can never show an item name.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> { if (canInteract()) say(round().optString("prompt"), -1); });
        refresh();
    }

    public static JSONObject loadField(Context c, String id) throws Exception { return AssetLoader.loadForestGame(c, "field", id); }

    /** Every item has been given a place (0 or more). */
    public static boolean isPlayValid(JSONObject round, JSONArray values) {
        JSONArray items = round.optJSONArray("items");
        // A length mismatch fails the check, so three items with values [0, 1] are not yet valid.
        if (values == null || items == null || values.length() != items.length()) return false;
        // Because the default is -1, an entry that is missing or not numeric counts as unplaced.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i, -1) < 0) return false;
        return true;
    }

    public static boolean containsValue(JSONArray values, int value) {
        if (values == null) return false;
        // Here optInt defaults to 0, so a non-numeric entry matches a value of 0.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == value) return true;
        return false;
    }

    /** Result of speaking item {@code index} (-1 for the prompt); stale or blocked results are dropped. */
    public static void onSpeechResult(FieldWorkshopView owner, int index, Boolean ok) {
        if (owner.detached || owner.paused) return;
        // A failed request shows the voice-missing message. A successful one shows the item's name
        // only while that item is still selected.
        if (!ok) owner.showFeedback(owner.getContext().getString(R.string.zz_sort_voice_missing));
        else if (index >= 0 && index == owner.selected) owner.showFeedback(owner.round().optJSONArray("items").optString(index));
    }

    @Override public boolean canInteract() { return !paused && super.canInteract(); }

    @Override protected JSONArray emptyValues() { return unplacedValues(); }
    @Override protected boolean valuesValid(JSONArray values) { return placementsValid(values, "bins"); }
    @Override protected boolean answerComplete() { return isPlayValid(round(), values()); }
    @Override protected void deselect() { selected = -1; }

    private void say(String text, int index) {
        if (speech == null) { showFeedback(getContext().getString(R.string.zz_sort_voice_missing)); return; }
        // Only the newest request passes the token check, so a result from an earlier request is
        // dropped.
        int token = ++speakToken; FlagBooleanConsumer result = new FlagBooleanConsumer(this, index);
        speech.speak(text, ok -> { if (token == speakToken) result.accept(ok); });
    }

    private void selectItem(int index) {
        // Selection is blocked once the round has passed.
        if (!canInteract() || state.optBoolean("roundPassed")) return;
        // Tapping the selected item again clears the selection, so with item 2 selected, a tap on
        // 2 gives -1 and nothing is spoken.
        selected = selected == index ? -1 : index; refresh();
        if (selected >= 0) say(round().optJSONArray("items").optString(index), index);
    }

    private void place(int bin) { placeItem(selected, bin); }

    @Override protected void fillStage(LinearLayout stage, boolean open) {
        JSONArray items = round().optJSONArray("items"), bins = round().optJSONArray("bins");
        LinearLayout tray = row(stage);
        for (int i = 0; i < items.length(); i++) {
            int index = i, bin = values().optInt(i);
            TextView item = button(items.optString(i) + (bin >= 0 ? "\n→ " + bins.optString(bin) : ""), "field-item:" + i, tray);
            item.setSelected(selected == i); item.setEnabled(open); item.setOnClickListener(v -> selectItem(index));
        }
        LinearLayout baskets = row(stage);
        for (int b = 0; b < bins.length(); b++) {
            // Counts how many items are currently placed in bin b, to show beside the bin's name.
            int bin = b, count = 0; for (int i = 0; i < values().length(); i++) if (values().optInt(i) == b) count++;
            TextView basket = button(bins.optString(b) + " · " + count, "field-bin:" + b, baskets);
            // Bins accept taps only while the stage is open and an item is selected.
            basket.setEnabled(open && selected >= 0); basket.setOnClickListener(v -> place(bin));
        }
    }

    /**
     * Bumping the token drops any pending result before the engine is stopped.
     */
    public void pause() { paused = true; speakToken++; if (speech != null) speech.stop(); refresh(); }
    public void resume() { paused = false; if (!detached) refresh(); }

    /**
     * Losing focus invalidates pending speech in the same way as pause.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); windowFocused = hasFocus; if (!hasFocus) { speakToken++; if (speech != null) speech.stop(); } if (!detached) refresh(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; if (speech == null) speech = new TranslatorSpeechEngine(getContext()); refresh(); }
    /**
     * The engine is set to null after closing, so the next attach builds a new one.
     */
    @Override protected void onDetachedFromWindow() { detached = true; speakToken++; if (speech != null) { speech.close(); speech = null; } super.onDetachedFromWindow(); }
}
