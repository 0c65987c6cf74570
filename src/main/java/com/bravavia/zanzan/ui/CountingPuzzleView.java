/*
 * Shows a counting puzzle in which the child taps objects to mark them into bins, optionally
 * estimates first, then picks a count answer and a comparison and confirms. All progress lives in
 * a flat integer array held by the host: each action copies it, edits the copy and hands it to
 * commit, which asks the host to accept it and then redraws. The static isValidState and isSolved
 * checks work on that same array, so they can judge saved state without a view. Two config flags
 * hand the whole display to NumberPromptView or QuantityPanel, and the built-in layout is skipped.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CountingPuzzleView extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost host;
    /**
     * Fingerprint of the last state, enabled flag and selected bin that was drawn; clearCache sets
     * it back to empty so the next rebuild redraws.
     */
    public String lastKey = "";
    public boolean enabled;
    /**
     * Bin that tapped objects are placed into; it is not part of the stored state, so it resets
     * when the view is recreated.
     */
    public int selectedIndex;
    public QuantityPanel quantityView;
    public NumberPromptView numberView;

    public CountingPuzzleView(Context context, JSONObject config, EarlySortView.EarlySortHost host) {
        super(context);
        this.config = config;
        this.host = host;
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * State layout: one bin index per object, then estimate, answer, comparison,
     * rearranged flag and confirmed flag.
     */
    public static boolean isValidState(JSONObject config, JSONArray state) {
        int objects = countObjects(config);
        // Limits are 1 to 24 objects and 1 to 6 bins, and the array must hold exactly five slots
        // after the object slots.
        if (objects < 1 || objects > 24 || countBins(config) < 1 || countBins(config) > 6 || state == null || state.length() != objects + 5) {
            return false;
        }
        for (int i = 0; i < state.length(); i++) {
            Object value = state.opt(i);
            // Rejects strings, booleans and fractional numbers, because optInt would otherwise
            // truncate them silently.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(i)) {
                return false;
            }
            int minimumValue = state.optInt(i);
            // Upper bounds per slot. For example, with 4 objects and 2 bins, slots 0 to 3 allow up
            // to 1, slot 4 up to 2, slot 5 up to the last answer index, slot 6 up to 2, and slots
            // 7 and 8 up to 1.
            int maximumValue = i < objects ? countBins(config) - 1 : i == objects ? 2 : i == objects + 1 ? config.optJSONArray("countAnswers").length() - 1 : i == objects + 2 ? 2 : 1;
            // Slots before the rearranged flag may be -1 to mean unset or unmarked, while the two
            // flags must be 0 or 1.
            int minimumMarkedValue = i < objects + 3 ? -1 : 0;
            if (minimumValue < minimumMarkedValue || minimumValue > maximumValue) {
                return false;
            }
        }
        // Since && binds tighter than ||, two cases fail: in estimate mode, marking has begun but
        // no estimate is set; or an answer or comparison is set before every object is marked.
        if (config.optBoolean("estimateFirst") && countMarked(config, state) > 0 && state.optInt(objects) < 0 || !(state.optInt(objects + 1) < 0 && state.optInt(objects + 2) < 0) && countMarked(config, state) != objects) {
            return false;
        }
        // A confirmed flag of 1 is only allowed on a solved state.
        return state.optInt(objects + 4) == 0 || isSolved(config, state);
    }

    public static boolean isCompleteState(JSONObject config, JSONArray state) {
        return isValidState(config, state) && isSolved(config, state) && state.optInt(countObjects(config) + 4) == 1;
    }

    public static boolean isSolved(JSONObject config, JSONArray state) {
        int objects = countObjects(config);
        if (countMarked(config, state) != objects) {
            return false;
        }
        if (config.optBoolean("rearrangeRequired") && state.optInt(objects + 3) != 1) {
            return false;
        }
        JSONArray answers = config.optJSONArray("countAnswers");
        // The chosen answer's value must equal the expected count. In oneMany mode this is 1 for a
        // single object and 3 for anything more, so 5 objects expects the entry 3; otherwise it is
        // the object count itself.
        if (answers.length() > 0 && (state.optInt(objects + 1) < 0 || answers.optInt(state.optInt(objects + 1)) != (config.optString("countMode").equals("oneMany") ? objects == 1 ? 1 : 3 : objects))) {
            return false;
        }
        int groupSize = config.optInt("groupSize");
        if (groupSize > 0) {
            int full = 0;
            int partial = 0;
            // Every bin must hold either a full group or the single nonzero remainder. For
            // example, 7 objects in groups of 3 across 3 bins need counts like {3,3,1}, giving 2
            // full groups and 1 partial.
            for (int count : groupCounts(config, state)) {
                if (count == groupSize) {
                    full++;
                } else if (count == objects % groupSize && count > 0) {
                    partial++;
                } else {
                    return false;
                }
            }
            if (full != objects / groupSize || partial != (objects % groupSize > 0 ? 1 : 0)) {
                return false;
            }
        }
        if (config.optBoolean("estimateFirst")) {
            // The comparison must match estimateIndex, that is, how the real count relates to the
            // range the child estimated.
            return state.optInt(objects) >= 0 && state.optInt(objects + 2) == estimateIndex(config, state);
        }
        return true;
    }

    public void rebuild() {
        // The delegated views are created once and reused, and are only refreshed on later calls.
        // These branches return before enabled and lastKey are touched.
        if (config.optBoolean("visualNumber339")) {
            if (numberView == null) {
                removeAllViews();
                numberView = new NumberPromptView(getContext(), this);
                addView(numberView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            numberView.refreshUi();
            return;
        }
        if (config.optBoolean("visualQuantity223")) {
            if (quantityView == null) {
                removeAllViews();
                quantityView = new QuantityPanel(getContext(), this);
                addView(quantityView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            quantityView.updateUi();
            return;
        }
        enabled = host.isInteractive();
        // Skips rebuilding when nothing visible has changed, because removeAllViews below would
        // otherwise recreate every button on each call.
        String key = currentState() + ":" + enabled + ":" + selectedIndex;
        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;
        removeAllViews();
        JSONArray state = currentState();
        int objects = countObjects(config);
        if (config.optBoolean("estimateFirst")) {
            addView(createLabel(getString(R.string.zz_cn82_estimate)));
            JSONArray ranges = config.optJSONArray("estimateRanges");
            for (int i = 0; i < 3; i++) {
                JSONArray pair = ranges.optJSONArray(i);
                final int estimateIndex = i;
                // Estimate buttons stay disabled once any object is marked, matching the guard in
                // selectEstimate.
                addButton(this, getString(R.string.zz_cn82_range, pair.optInt(0), pair.optInt(1)), "cn-estimate:" + i, () -> selectEstimate(estimateIndex), state.optInt(objects) == i).setEnabled(enabled && countMarked(config, state) == 0);
            }
        }
        if (countBins(config) > 1) {
            addView(createLabel(getString(R.string.zz_cn82_groups, config.optInt("groupSize"))));
            int[] counts = groupCounts(config, state);
            LinearLayout row = null;
            for (int i = 0; i < countBins(config); i++) {
                if (i % 2 == 0) {
                    // Bin buttons are laid out two per row, and each icon shows that bin's current
                    // count.
                    row = newRow();
                }
                final int groupIndex = i;
                String label = getString(R.string.zz_cn82_group, i + 1, counts[i]);
                TextView button = addButton(row, label, "cn-group:" + i, () -> {
                    selectedIndex = groupIndex;
                    rebuild();
                }, selectedIndex == i);
                Drawable icon = new CountIconDrawable(counts[i], true);
                int iconSize = dimenPx(R.dimen.zz_cn82_icon);
                icon.setBounds(0, 0, iconSize * 2, iconSize);
                button.setCompoundDrawables(null, icon, null, null);
            }
        }
        LinearLayout row = null;
        for (int item = 0; item < objects; item++) {
            if (item % 3 == 0) {
                row = newRow();
            }
            // When the rearranged flag is set, display order is reversed; with 5 objects the
            // buttons show objects 4, 3, 2, 1, 0. The button keeps the real object index for its
            // tag and action.
            final int objectIndex = state.optInt(objects + 3) == 1 ? objects - 1 - item : item;
            boolean marked = state.optInt(objectIndex) >= 0;
            String extra = marked ? countBins(config) > 1 ? getString(R.string.zz_cn82_membership, state.optInt(objectIndex) + 1) : getString(R.string.zz_cn82_marked) : getString(R.string.zz_cn82_tap);
            TextView button = addButton(row, extra, "cn-item:" + objectIndex, () -> placeObject(objectIndex, selectedIndex), marked);
            button.setLines(2);
            CountIconDrawable icon = new CountIconDrawable(1, marked);
            // Scattered layouts shift icons vertically by -12%, 0 or +12% of their height, cycling
            // with the object index.
            icon.offset = config.optBoolean("scattered") ? (objectIndex % 3 - 1) * 0.12f : 0;
            int iconSize = dimenPx(R.dimen.zz_cn82_icon);
            icon.setBounds(0, 0, iconSize, iconSize);
            button.setCompoundDrawables(null, icon, null, null);
            button.setContentDescription(getString(R.string.zz_cn82_object, objectIndex + 1) + (marked ? getString(R.string.zz_cn82_marked) : getString(R.string.zz_cn82_tap)));
        }
        int remainder = objects % 3;
        // Pads the last row of three with empty weighted views so its buttons keep the same width.
        // For example, 7 objects leave a remainder of 1, so 2 spacers are added.
        if (remainder != 0) {
            for (int i = remainder; i < 3; i++) {
                row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
            }
        }
        addView(createLabel(getString(R.string.zz_cn82_total, countMarked(config, state))));
        // The rearrange, answer, comparison and confirm controls appear only once every object is
        // marked, matching the guards in their handlers.
        if (countMarked(config, state) != objects) {
            return;
        }
        if (config.optBoolean("rearrangeRequired")) {
            addButton(this, getString(R.string.zz_cn82_rearrange), "cn-arrange", this::toggleRearrange, state.optInt(objects + 3) == 1);
        }
        JSONArray answers = config.optJSONArray("countAnswers");
        for (int i = 0; i < answers.length(); i++) {
            boolean oneMany = config.optString("countMode").equals("oneMany");
            int answer = answers.optInt(i);
            String label = oneMany ? getString(answer == 1 ? R.string.zz_cn82_one : R.string.zz_cn82_many) : getString(R.string.zz_cn82_answer, answer);
            final int answerIndex = i;
            TextView button = addButton(this, label, "cn-answer:" + i, () -> selectAnswer(answerIndex), state.optInt(objects + 1) == i);
            if (oneMany) {
                Drawable icon = new CountIconDrawable(answers.optInt(i), false);
                int iconSize = dimenPx(R.dimen.zz_cn82_icon);
                icon.setBounds(0, 0, iconSize * 2, iconSize);
                button.setCompoundDrawables(icon, null, null, null);
            }
        }
        if (config.optBoolean("estimateFirst")) {
            String[] labels = getResources().getStringArray(R.array.zz_cn82_compare);
            for (int i = 0; i < 3; i++) {
                final int compareIndex = i;
                addButton(this, labels[i], "cn-compare:" + i, () -> selectCompare(compareIndex), state.optInt(objects + 2) == i);
            }
        }
        addButton(this, getString(R.string.zz_cn82_confirm), "cn-confirm", this::confirm, false);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(currentState());
    }

    public JSONArray currentState() {
        return host.values();
    }

    public boolean isInteractive() {
        return host.isInteractive();
    }

    public boolean commit(JSONArray state) {
        // An unchanged state counts as success without calling the host. The view is redrawn in
        // every case so it reflects whatever the host holds.
        boolean changed = state.toString().equals(currentState().toString()) || host.tryCommit(state);
        rebuild();
        return changed;
    }

    public void setValue(JSONArray state, int index, int value) {
        EarlySortView.putValue(state, index, value);
    }

    public String getString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public boolean selectEstimate(int estimate) {
        if (!isInteractive() || !config.optBoolean("estimateFirst") || countMarked(config, currentState()) > 0 || estimate < 0 || estimate > 2) return false;
        JSONArray state = copyState();
        setValue(state, countObjects(config), estimate);
        return commit(state);
    }

    public boolean selectCompare(int comparison) {
        if (!isInteractive() || !config.optBoolean("estimateFirst") || countMarked(config, currentState()) != countObjects(config) || comparison < 0 || comparison > 2) return false;
        JSONArray state = copyState();
        setValue(state, countObjects(config) + 2, comparison);
        // Changing the comparison clears any earlier confirmation, so the child must confirm
        // again.
        setValue(state, countObjects(config) + 4, 0);
        return commit(state);
    }

    public boolean selectAnswer(int answer) {
        if (!isInteractive() || countMarked(config, currentState()) != countObjects(config) || answer < 0 || answer >= config.optJSONArray("countAnswers").length()) return false;
        JSONArray state = copyState();
        setValue(state, countObjects(config) + 1, answer);
        setValue(state, countObjects(config) + 4, 0);
        return commit(state);
    }

    public boolean toggleRearrange() {
        if (!isInteractive() || countMarked(config, currentState()) != countObjects(config)) return false;
        JSONArray state = copyState();
        // Flips the flag between 0 and 1; applyRearrange then clears the answer, comparison and
        // confirmation, so they must be chosen again for the new order.
        setValue(state, countObjects(config) + 3, 1 - state.optInt(countObjects(config) + 3));
        applyRearrange(state);
        return commit(state);
    }

    public boolean placeObject(int object, int bin) {
        // In estimate mode, objects cannot be placed until an estimate has been stored.
        if (!isInteractive() || object < 0 || object >= countObjects(config) || bin < 0 || bin >= countBins(config) || config.optBoolean("estimateFirst") && currentState().optInt(countObjects(config)) < 0) {
            return false;
        }
        JSONArray state = copyState();
        if (state.optInt(object) == bin) {
            return false;
        }
        int groupSize = config.optInt("groupSize");
        // Counts come from the unmodified copy, so a bin already holding groupSize objects refuses
        // more and plays the repair prompt.
        if (groupSize > 0 && groupCounts(config, state)[bin] >= groupSize) {
            speakRepair();
            return false;
        }
        boolean newlyMarked = state.optInt(object) < 0;
        setValue(state, object, bin);
        // Any placement or move invalidates the earlier answer, comparison and confirmation.
        applyRearrange(state);
        boolean changed = commit(state);
        if (changed) {
            host.speakFlush(getString(newlyMarked ? R.string.zz_cn82_counted : R.string.zz_cn82_moved, countMarked(config, currentState())), false);
            // Speaks the number word for the new total; the third marked object reads
            // countWords[2].
            if (newlyMarked) host.speak(config.optJSONArray("countWords").optString(countMarked(config, currentState()) - 1));
            if (groupSize > 0 && groupCounts(config, currentState())[bin] >= groupSize) {
                // When the target bin fills, the first bin with room is selected. rebuild runs
                // again because commit's rebuild used the old selection.
                for (int i = 0; i < countBins(config); i++) if (groupCounts(config, currentState())[i] < groupSize) { selectedIndex = i; break; }
                rebuild();
            }
        }
        return changed;
    }

    public boolean confirm() {
        if (!isInteractive()) return false;
        // Only a fully solved state can be confirmed; otherwise the repair prompt plays and
        // nothing is stored.
        if (!isSolved(config, currentState())) { speakRepair(); return false; }
        JSONArray state = copyState();
        setValue(state, countObjects(config) + 4, 1);
        return commit(state);
    }

    public String getPrompt() {
        // The 339 number view uses its own shorter prompt key.
        return config.optString(config.optBoolean("visualNumber339") ? "shortPrompt339" : "displayPrompt");
    }

    public void clearCache() {
        if (numberView != null) numberView.requestRedraw();
        if (quantityView != null) quantityView.clearPressed();
        lastKey = "";
    }

    /**
     * Ignored while the host is not interactive or when the index is outside the bin range.
     */
    public void setGroup(int group) { if (isInteractive() && group >= 0 && group < countBins(config)) { selectedIndex = group; rebuild(); } }
    public int getGroup() { return selectedIndex; }

    public static int countObjects(JSONObject config) { return config.optInt("countObjects"); }
    /**
     * Defaults to a single bin when the key is absent; with one bin no bin buttons are shown.
     */
    public static int countBins(JSONObject config) { return config.optInt("countBins", 1); }
    public static int estimateIndex(JSONObject config, JSONArray state) {
        JSONArray range = config.optJSONArray("estimateRanges").optJSONArray(state.optInt(countObjects(config)));
        // Returns 0 when the count is above the chosen range, 2 when below it, and 1 when inside
        // it. For example, range [4,6] with 8 objects gives 0.
        return countObjects(config) > range.optInt(1) ? 0 : countObjects(config) < range.optInt(0) ? 2 : 1;
    }
    public static int countMarked(JSONObject config, JSONArray state) { int count = 0; for (int i = 0; i < countObjects(config); i++) if (state.optInt(i) >= 0) count++; return count; }
    /**
     * Marks outside the bin range are skipped, so a stray index cannot overflow the array.
     */
    public static int[] groupCounts(JSONObject config, JSONArray state) { int[] counts = new int[countBins(config)]; for (int i = 0; i < countObjects(config); i++) if (state.optInt(i) >= 0 && state.optInt(i) < counts.length) counts[state.optInt(i)]++; return counts; }
    public void applyRearrange(JSONArray state) { setValue(state, countObjects(config) + 1, -1); setValue(state, countObjects(config) + 2, -1); setValue(state, countObjects(config) + 4, 0); }
    public void speakRepair() { host.speakFlush(config.optString("repair"), true); host.speak(config.optString("repair")); }
    public LinearLayout newRow() { LinearLayout row = new LinearLayout(getContext()); row.setBaselineAligned(false); addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row; }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_cn82_text));
        int gap = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(gap, gap, gap, gap);
        return label;
    }

    public TextView addButton(LinearLayout parent, String text, String key, Runnable action, boolean selected) {
        TextView button = createLabel(text);
        button.setMinHeight(dimenPx(R.dimen.zz_cn82_touch));
        button.setTag(key);
        button.setFocusable(true);
        // Uses the enabled field set by the latest rebuild; callers may narrow it further, as the
        // estimate buttons do.
        button.setEnabled(enabled);
        button.setGravity(android.view.Gravity.CENTER);
        button.setBackground(new SelectionCardDrawable(button, false));
        button.setSelected(selected);
        button.setOnClickListener(ignored -> action.run());
        // Buttons added to the puzzle itself span the full width. Buttons inside a row get zero
        // width with weight 1, so they share the row equally.
        LayoutParams params = new LayoutParams(parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0 : 1);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        parent.addView(button, params);
        return button;
    }

    public int dimenPx(int id) { return getResources().getDimensionPixelSize(id); }

    /**
     * Draws count rounded squares side by side, each with a check mark when filled. Filled icons
     * are green, unfilled icons yellow.
     */
    public final class CountIconDrawable extends Drawable {
        public float offset;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int count;
        public final boolean filled;

        public CountIconDrawable(int count, boolean filled) { this.count = count; this.filled = filled; }

        @Override
        public void draw(Canvas canvas) {
            // Returning early for a zero count avoids dividing the width by zero below.
            if (count == 0) {
                return;
            }

            Rect bounds = getBounds();
            // Each square is 70% of the smaller of its slot width and the height. For example, a
            // 2s-by-s box with count 3 gives 0.7 × 2s/3 ≈ 0.47s.
            float cell = Math.min(bounds.width() / (float) count, bounds.height()) * 0.7f;
            paint.setColor(getContext().getColor(filled ? R.color.zz_fg_green : R.color.zz_sort_yellow));
            for (int i = 0; i < count; i++) {
                float centerX = bounds.left + (i + 0.5f) * (bounds.width() / (float) count);
                float centerY = bounds.exactCenterY() + offset * bounds.height();
                canvas.drawRoundRect(centerX - cell / 2, centerY - cell / 2, centerX + cell / 2, centerY + cell / 2, cell * 0.15f, cell * 0.15f, paint);
                if (filled) {
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    paint.setStrokeWidth(cell * 0.09f);
                    canvas.drawLine(centerX - cell * 0.22f, centerY, centerX - cell * 0.02f, centerY + cell * 0.18f, paint);
                    canvas.drawLine(centerX - cell * 0.02f, centerY + cell * 0.18f, centerX + cell * 0.27f, centerY - cell * 0.2f, paint);
                    // Restores green after drawing the paper-colored check, so the next square is
                    // filled in the right color.
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                }
            }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
