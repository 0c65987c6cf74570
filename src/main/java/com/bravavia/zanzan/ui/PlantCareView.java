/*
 * Renders a three-day plant-growth exercise from a JSON definition and an 11-slot integer state
 * array held by the session, and checks that state with static rules. rebuildViews either hands
 * off to a visual or sketch child view, or rebuilds a column of option buttons. Each click handler
 * copies the state, edits some slots and passes the copy to commitState, which asks the session to
 * accept it and then rebuilds. Care and next-day actions first run a timed animation through the
 * scheduler. busy, pendingKind, progress and requestId are shared with the drawing code, and
 * cancelPending bumps requestId so that late callbacks from an older run do nothing.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlantCareView extends LinearLayout {
    public final JSONObject plantData;
    public final EarlySortView.EarlySortHost session;
    public PlantPictureView pictureView;
    public PlantSketchView sketchView;
    public PlantVisualView visualView;
    /**
     * Recomputed by rebuildViews before any button is built, and applied by addOption to every
     * button it creates; the visual and sketch branches leave it unchanged.
     */
    public boolean enabled;

    public PlantCareView(Context context, JSONObject data, EarlySortView.EarlySortHost session) {
        super(context);
        plantData = data;
        this.session = session;
        setOrientation(VERTICAL);
        rebuildViews();
    }

    /**
     * Complete means the state is well formed, the puzzle is solved, and slot 10 (comparison
     * confirmed) is 1.
     */
    public static boolean isComplete(JSONObject data, JSONArray state) {
        return isValidState(data, state) && isSolved(data, state) && state.optInt(10) == 1;
    }

    /*
     * State layout: 0 source confirmed, 1 current day, 2 mask of unlocked days,
     * 3..5 recorded picture per day, 6..8 care action per day,
     * 9 chosen comparison, 10 comparison confirmed.
     */
    public static boolean isValidState(JSONObject data, JSONArray state) {
        // Requires exactly 11 slots, exactly three leaf counts and a picture list; the later
        // checks index these without further null checks.
        if (state == null || state.length() != 11 || data.optJSONArray("plantLeaves") == null
                || data.optJSONArray("plantLeaves").length() != 3
                || data.optJSONArray("plantPictures") == null) {
            return false;
        }
        for (int i = 0; i < 11; i++) {
            Object value = state.opt(i);
            // Each slot must be a Number whose double value equals its int value, so 2.5 or the
            // string "1" fails even though optInt would truncate or parse them.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(i)) {
                return false;
            }
        }
        // Range checks: slots 0 and 10 are flags, slot 1 is a day index 0..2, slot 9 is -1 (no
        // choice) or a conclusion 0..2.
        if (state.optInt(0) < 0 || state.optInt(0) > 1
                || state.optInt(1) < 0 || state.optInt(1) > 2
                || state.optInt(2) < 0 || state.optInt(2) > 7
                || state.optInt(9) < -1 || state.optInt(9) > 2
                || state.optInt(10) < 0 || state.optInt(10) > 1) {
            return false;
        }
        int mask = state.optInt(2);
        // Days unlock in order, so the mask can only be 0, 1 (day one), 3 (days one and two) or 7
        // (all three); a mask of 5, for example, is rejected.
        if (mask != 0 && mask != 1 && mask != 3 && mask != 7) {
            return false;
        }
        // Before the source is confirmed nothing may be unlocked and the day must be 0; after it,
        // the current day must be unlocked, so mask 3 with day 2 fails because bit 4 is clear, and
        // mask 0 always fails here.
        if ((state.optInt(0) == 0 && (mask != 0 || state.optInt(1) != 0))
                || (state.optInt(0) == 1 && (mask & (1 << state.optInt(1))) == 0)) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            // Leaf counts are limited to 0..6, the number of leaves drawPlant draws.
            if (leafAt(data, i) < 0 || leafAt(data, i) > 6) {
                return false;
            }
            // A recorded picture is -1 (none yet) or a valid index into plantPictures.
            if (state.optInt(3 + i) < -1 || state.optInt(3 + i) >= data.optJSONArray("plantPictures").length()) {
                return false;
            }
            if (state.optInt(6 + i) < -1 || state.optInt(6 + i) > 1) {
                return false;
            }
            // A locked day may not hold a recorded picture or care action.
            if ((mask & (1 << i)) == 0 && (state.optInt(3 + i) != -1 || state.optInt(6 + i) != -1)) {
                return false;
            }
            // When care is off, every care slot must stay -1.
            if (!hasCare(data) && state.optInt(6 + i) != -1) {
                return false;
            }
        }
        // A comparison may be chosen only once all three days are unlocked.
        if (mask != 7 && state.optInt(9) != -1) {
            return false;
        }
        // The confirmed flag is accepted only on a state that is also solved.
        return state.optInt(10) == 0 || isSolved(data, state);
    }

    public static boolean isSolved(JSONObject data, JSONArray state) {
        // Solved requires a confirmed source, all three days unlocked, every stage correct, and a
        // comparison choice equal to outcomeOf.
        return state.optInt(0) == 1 && state.optInt(2) == 7
                && isStageValid(data, state, 0) && isStageValid(data, state, 1)
                && isStageValid(data, state, 2) && state.optInt(9) == outcomeOf(data);
    }

    public static boolean isStageValid(JSONObject data, JSONArray state, int stage) {
        // A stage is correct when its day is unlocked, the picture recorded for it shows that
        // day's leaf count, and, if care is on, the recorded action equals plantNeeds at that
        // stage.
        return (state.optInt(2) & (1 << stage)) != 0
                && pictureAt(data, stage, state.optInt(3 + stage)) == leafAt(data, stage)
                && (!hasCare(data) || state.optInt(6 + stage) == data.optJSONArray("plantNeeds").optInt(stage));
    }

    public static int outcomeOf(JSONObject data) {
        // Integer.compare gives -1, 0 or 1, shifted to 0..2 to match the comparison index: leaves
        // 1 then 4 give 2, 3 then 3 give 1, and 5 then 2 give 0.
        return Integer.compare(leafAt(data, 2), leafAt(data, 0)) + 1;
    }

    public static boolean hasCare(JSONObject data) {
        return data.optBoolean("plantCare");
    }

    public static int leafAt(JSONObject data, int index) {
        return data.optJSONArray("plantLeaves").optInt(index);
    }

    /**
     * Maps a picture index to the leaf count it shows, or -1 when out of range; an unrecorded day
     * (-1) therefore never matches a leaf count of 0..6.
     */
    public static int pictureAt(JSONObject data, int stage, int picture) {
        JSONArray pictures = data.optJSONArray("plantPictures");
        return picture >= 0 && picture < pictures.length() ? pictures.optInt(picture) : -1;
    }

    public String getPrompt() { return plantData.optString("displayPrompt"); }

    public void rebuildViews() {
        // These two data flags hand the whole display to a dedicated child view instead of the
        // button list below.
        if (plantData.optBoolean("visualPlant299")) {
            // Cancels a running animation only if the session state is no longer the same array
            // instance captured when the animation started.
            if (isBusy() && getState() != pendingSnapshot) {
                cancelPending();
            }
            // The child is created once and reused; later calls only refresh it.
            if (visualView == null) {
                removeAllViews();
                visualView = new PlantVisualView(getContext(), this);
                addView(visualView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualView.refreshViews();
            return;
        }
        if (plantData.optBoolean("visualPlant214")) {
            if (isBusy() && getState() != pendingSnapshot) {
                cancelPending();
            }
            if (sketchView == null) {
                removeAllViews();
                sketchView = new PlantSketchView(getContext(), this);
                addView(sketchView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            sketchView.refreshState();
            return;
        }
        if (isBusy() && getState() != pendingSnapshot) {
            cancelPending();
        }
        // Buttons are disabled while the session is not interactive or an animation is running.
        enabled = session.isInteractive() && !isBusy();
        JSONArray state = getState();
        // The key combines the state text, enabled and busy; an unchanged key skips the rebuild.
        // cancelPending clears lastKey so the next call always rebuilds.
        String key = state + ":" + enabled + ":" + isBusy();
        if (key.equals(lastKey)) {
            return;
        }
        lastKey = key;
        removeAllViews();
        addOption(this, getText(R.string.zz_pl89_source), "pl-source", this::confirmSource, false);
        // Until the source is confirmed, only the source button is shown.
        if (state.optInt(0) != 1) {
            return;
        }
        int current = state.optInt(1);
        LinearLayout days = addRow();
        for (int i = 0; i < 3; i++) {
            final int day = i;
            TextView button = addOption(days, getText(R.string.zz_pl89_day_number, i + 1),
                    "pl-day:" + i, () -> chooseDay(day), current == i);
            button.setContentDescription(getText(R.string.zz_pl89_day, i + 1));
            // Only unlocked days can be selected.
            button.setEnabled(enabled && (state.optInt(2) & (1 << i)) != 0);
        }
        addView(createLabel(plantData.optJSONArray("plantDayWords").optString(current)));
        // The large picture shows the current day's leaf count; active=true lets it draw the care
        // highlight and the animation.
        pictureView = new PlantPictureView(getContext(), leafAt(plantData, current), true);
        pictureView.setTag("pl-picture");
        pictureView.setContentDescription(
                plantData.optJSONArray("plantStageWords").optString(current));
        addView(pictureView, new LayoutParams(MATCH_PARENT, getPixelSize(R.dimen.zz_pl89_picture)));
        addView(createLabel(getText(R.string.zz_pl89_record)));
        LinearLayout records = addRow();
        JSONArray pictures = plantData.optJSONArray("plantPictures");
        // One record button per picture, each iconed with a drawing of that picture's leaf count
        // and marked selected if it is today's recorded picture.
        for (int i = 0; i < pictures.length(); i++) {
            final int picture = i;
            TextView button = addOption(records, "", "pl-record:" + i,
                    () -> recordPicture(picture), state.optInt(3 + current) == i);
            Drawable icon = new PlantIconDrawable(pictures.optInt(i));
            int iconSize = getPixelSize(R.dimen.zz_pl89_icon);
            // setCompoundDrawables uses the drawable's own bounds, so they must be set first.
            icon.setBounds(0, 0, iconSize, iconSize);
            button.setCompoundDrawables(null, icon, null, null);
            button.setContentDescription(
                    plantData.optJSONArray("plantPictureWords").optString(picture));
        }
        if (hasCare(plantData)) {
            addView(createLabel(plantData.optJSONArray("plantCareHints").optString(current)));
            LinearLayout care = addRow();
            for (int i = 0; i < 2; i++) {
                final int action = i;
                String label = getText(i == 0 ? R.string.zz_pl89_water : R.string.zz_pl89_wait);
                TextView button = addOption(care, label, "pl-care:" + i,
                        () -> applyCare(action), state.optInt(6 + current) == i);
                // Care buttons lock once any action is recorded for the current day.
                button.setEnabled(enabled && state.optInt(6 + current) == -1);
            }
            if (state.optInt(6 + current) != -1) {
                addView(createLabel(plantData.optJSONArray("plantCareResults").optString(current)));
            }
        }
        // Next is offered on days one and two only.
        if (current < 2) {
            addOption(this, getText(R.string.zz_pl89_next), "pl-next", this::goNext, false);
        }
        // The comparison section appears only after all three days are unlocked (mask 7).
        if (state.optInt(2) != 7) {
            return;
        }
        addView(createLabel(getText(R.string.zz_pl89_compare)));
        LinearLayout comparison = addRow();
        // Shows the first and last days side by side, the same pair outcomeOf compares.
        int[] days20 = {0, 2};
        for (int day : days20) {
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.addView(createLabel(getText(R.string.zz_pl89_day, day + 1)));
            PlantPictureView small = new PlantPictureView(getContext(), leafAt(plantData, day), false);
            small.setTag("pl-comparison:" + day);
            small.setContentDescription(plantData.optJSONArray("plantStageWords").optString(day));
            column.addView(small, new LayoutParams(MATCH_PARENT, getPixelSize(R.dimen.zz_pl89_small)));
            // Zero width with weight 1 splits the row equally between the two columns.
            comparison.addView(column, new LayoutParams(0, WRAP_CONTENT, 1));
        }
        for (int i = 0; i < 3; i++) {
            final int change = i;
            addOption(this, plantData.optJSONArray("plantChanges").optString(i),
                    "pl-compare:" + i, () -> chooseComparison(change), state.optInt(9) == i);
        }
        addOption(this, getText(R.string.zz_pl89_confirm), "pl-confirm", this::confirmComparison, false);
    }

    public LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public TextView addOption(LinearLayout parent, String text, String tag,
                              Runnable action, boolean selected) {
        TextView button = createLabel(text);
        button.setTag(tag);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setMinHeight(getPixelSize(R.dimen.zz_pl89_touch));
        button.setBackground(new ButtonBackground(button, false));
        button.setSelected(selected);
        button.setEnabled(enabled);
        button.setOnClickListener(view -> action.run());
        // Buttons added directly to this view fill the width; buttons in a row share its width
        // equally by weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0 : 1);
        int gap = getPixelSize(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        parent.addView(button, params);
        return button;
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_pl89_text));
        int padding = getPixelSize(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public String getText(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public boolean chooseDay(int day) {
        // Switching days only changes slot 1, and only to a day that is already unlocked.
        if (!canAct() || day < 0 || day > 2 || (getState().optInt(2) & (1 << day)) == 0) {
            return false;
        }
        JSONArray next = copyState();
        writeValue(next, 1, day);
        return commitState(next);
    }

    public boolean recordPicture(int picture) {
        if (!canAct() || getState().optInt(0) != 1
                || picture < 0 || picture >= plantData.optJSONArray("plantPictures").length()) {
            return false;
        }
        JSONArray next = copyState();
        // Stores the picture in the current day's slot (3 + day) and clears the confirmed flag,
        // because the answer may have changed.
        writeValue(next, 3 + next.optInt(1), picture);
        writeValue(next, 10, 0);
        boolean applied = commitState(next);
        if (applied) {
            session.speakFlush(getText(R.string.zz_pl89_recorded), false);
            session.speak(plantData.optJSONArray("plantPictureWords").optString(picture));
        }
        return applied;
    }

    public boolean applyCare(int action) {
        if (!canAct() || !hasCare(plantData) || getState().optInt(0) != 1
                || action < 0 || action > 1) {
            return false;
        }
        int day = getState().optInt(1);
        // If the correct action is already recorded, nothing happens. A wrong action only speaks
        // the day's hint and leaves the state untouched.
        if (getState().optInt(6 + day) == plantData.optJSONArray("plantNeeds").optInt(day)) {
            return false;
        }
        if (action != plantData.optJSONArray("plantNeeds").optInt(day)) {
            session.speakFlush(
                    plantData.optJSONArray("plantCareHints").optString(day), true);
            session.speak(plantData.optJSONArray("plantCareHints").optString(day));
            return false;
        }
        // Any earlier animation is cancelled, and busy is set before the rebuild so that every
        // button renders disabled.
        cancelPending();
        busy = true;
        // Kind 1 (action 0) is drawn as a falling drop, kind 2 as a sweeping arc.
        pendingKind = action == 0 ? 1 : 2;
        progress = 0f;
        JSONArray baseState = getState();
        pendingSnapshot = baseState;
        // The captured id lets both callbacks recognise whether this run has been superseded.
        int currentRequest = ++requestId;
        rebuildViews();
        // The first callback receives progress values and redraws whichever views exist; it
        // ignores values once the request is superseded, the session stops being interactive or
        // the state has changed.
        scheduler.schedule(650, (Float value) -> {
            if (currentRequest == requestId && session.isInteractive() && getState() == baseState) {
                progress = value;
                if (pictureView != null) pictureView.invalidate();
                if (sketchView != null) sketchView.invalidate();
                if (visualView != null) visualView.invalidateStage();
            }
        }, () -> {
            // A stale completion is ignored. Otherwise the id is bumped so that any further
            // progress values from this run are dropped.
            if (currentRequest != requestId) return;
            requestId++;
            busy = false;
            // If the state changed or interaction stopped during the animation, the action is
            // dropped and the view is rebuilt to re-enable the buttons.
            if (!session.isInteractive() || getState() != baseState) {
                rebuildViews();
                return;
            }
            JSONArray next = copyState();
            writeValue(next, 6 + day, action);
            writeValue(next, 10, 0);
            if (commitState(next)) {
                session.speakFlush(getText(R.string.zz_pl89_cared), false);
                session.speak(plantData.optJSONArray("plantCareResults").optString(day));
            }
        });
        return true;
    }

    public boolean goNext() {
        if (!canAct() || getState().optInt(0) != 1) {
            return false;
        }
        int day = getState().optInt(1);
        if (day >= 2) {
            return false;
        }
        // The current day must be correct before advancing; otherwise the repair prompt is spoken.
        if (!isStageValid(plantData, getState(), day)) {
            showRepair();
            return false;
        }
        // If the next day is already unlocked, it is selected directly without an animation.
        if ((getState().optInt(2) & (1 << (day + 1))) != 0) {
            return chooseDay(day + 1);
        }
        cancelPending();
        busy = true;
        pendingKind = 2;
        progress = 0f;
        JSONArray baseState = getState();
        pendingSnapshot = baseState;
        int currentRequest = ++requestId;
        rebuildViews();
        scheduler.schedule(550, (Float value) -> {
            if (currentRequest == requestId && session.isInteractive() && getState() == baseState) {
                progress = value;
                if (pictureView != null) pictureView.invalidate();
                if (sketchView != null) sketchView.invalidate();
                if (visualView != null) visualView.invalidateStage();
            }
        }, () -> {
            if (currentRequest != requestId) return;
            requestId++;
            busy = false;
            if (!session.isInteractive() || getState() != baseState) {
                rebuildViews();
                return;
            }
            JSONArray next = copyState();
            writeValue(next, 1, day + 1);
            // Unlocks the next day's bit: from day 0 with mask 1, this gives mask 3 and day 1.
            writeValue(next, 2, next.optInt(2) | (1 << (day + 1)));
            writeValue(next, 10, 0);
            if (commitState(next)) {
                session.speak(plantData.optJSONArray("plantDayWords").optString(day + 1));
            }
        });
        return true;
    }

    public boolean confirmSource() {
        if (!canAct()) {
            return false;
        }
        JSONArray next = copyState();
        writeValue(next, 0, 1);
        // The first confirmation unlocks day one; confirming again leaves the existing mask alone.
        if (next.optInt(2) == 0) {
            writeValue(next, 2, 1);
        }
        boolean applied = commitState(next);
        if (applied) {
            session.speak(plantData.optString("scenario"));
        }
        return applied;
    }

    public boolean chooseComparison(int conclusion) {
        // A conclusion can be picked only when all days are unlocked; it also clears the confirmed
        // flag.
        if (!canAct() || getState().optInt(2) != 7 || conclusion < 0 || conclusion > 2) {
            return false;
        }
        JSONArray next = copyState();
        writeValue(next, 9, conclusion);
        writeValue(next, 10, 0);
        return commitState(next);
    }

    public boolean confirmComparison() {
        if (!canAct()) {
            return false;
        }
        // Confirming an incorrect answer speaks the repair prompt and changes nothing.
        if (!isSolved(plantData, getState())) {
            showRepair();
            return false;
        }
        JSONArray next = copyState();
        writeValue(next, 10, 1);
        return commitState(next);
    }

    public boolean commitState(JSONArray next) {
        // A state identical to the current one counts as success without calling the session. The
        // rebuild runs either way, so a rejected commit re-renders from the session's state.
        boolean changed = next.toString().equals(getState().toString())
                || session.tryCommit(next);
        rebuildViews();
        return changed;
    }

    public void writeValue(JSONArray array, int index, int value) {
        EarlySortView.putValue(array, index, value);
    }

    public JSONArray getState() { return session.values(); }

    public JSONArray copyState() { return PlayLabWorkshopView.copyArray(getState()); }

    public void showRepair() {
        session.speakFlush(plantData.optString("repair"), true);
        session.speak(plantData.optString("repair"));
    }

    /**
     * Sizes are fractions of the area's smaller side. The pot sits below a base line at 70% of the
     * height. The stem is 0.12 units high with no leaves and 0.48 otherwise. Leaves alternate left
     * and right, and each pair rises 0.14 units (i / 2 is integer division), so leaves 0 and 1 sit
     * at 0.12 and leaves 2 and 3 at 0.26.
     */
    public void drawPlant(Canvas canvas, RectF area, int leaves, boolean highlight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float centerX = area.centerX();
        float baseY = area.top + area.height() * 0.70f;
        float unit = Math.min(area.width(), area.height());
        paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
        Path pot = new Path();
        pot.moveTo(centerX - unit * 0.23f, baseY);
        pot.lineTo(centerX + unit * 0.23f, baseY);
        pot.lineTo(centerX + unit * 0.17f, baseY + unit * 0.20f);
        pot.lineTo(centerX - unit * 0.17f, baseY + unit * 0.20f);
        pot.close();
        canvas.drawPath(pot, paint);
        // The soil rim is drawn in ink when highlighted, and otherwise in the pot colour.
        paint.setColor(getContext().getColor(
                highlight ? R.color.zz_game_ink : R.color.zz_ps_gold_dark));
        canvas.drawOval(centerX - unit * 0.24f, baseY - unit * 0.04f,
                centerX + unit * 0.24f, baseY + unit * 0.04f, paint);
        paint.setColor(getContext().getColor(R.color.zz_fg_green));
        paint.setStrokeWidth(unit * 0.035f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(centerX, baseY, centerX,
                baseY - unit * (leaves == 0 ? 0.12f : 0.48f), paint);
        for (int i = 0; i < leaves; i++) {
            float leafY = baseY - unit * (0.12f + i / 2 * 0.14f);
            float direction = i % 2 == 0 ? -1f : 1f;
            Path leaf = new Path();
            leaf.moveTo(centerX, leafY);
            leaf.cubicTo(centerX + direction * unit * 0.05f, leafY - unit * 0.13f,
                    centerX + direction * unit * 0.24f, leafY - unit * 0.12f,
                    centerX + direction * unit * 0.21f, leafY - unit * 0.04f);
            leaf.cubicTo(centerX + direction * unit * 0.18f, leafY + unit * 0.04f,
                    centerX + direction * unit * 0.08f, leafY + unit * 0.04f,
                    centerX, leafY);
            canvas.drawPath(leaf, paint);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the scheduler and invalidates pending callbacks so nothing updates a detached
        // view.
        cancelPending();
        super.onDetachedFromWindow();
    }

    /**
     * Actions are refused while the session is not interactive or an animation is running.
     */
    public boolean canAct() { return session.isInteractive() && !busy; }
    public boolean isBusy() { return busy; }
    public int getPendingKind() { return pendingKind; }
    public float getProgress() { return progress; }
    public int getPixelSize(int id) { return getResources().getDimensionPixelSize(id); }

    /**
     * Each view owns one scheduler, which cancelPending stops.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    public JSONArray pendingSnapshot;
    public String lastKey = "";
    public int requestId;
    private boolean busy;
    private int pendingKind;
    private float progress;

    /**
     * Clears presses on the child views, invalidates in-flight callbacks by bumping requestId,
     * clears busy, stops the scheduler and forces the next rebuild.
     */
    public void cancelPending() {
        if (visualView != null) {
            visualView.clearPress();
        }
        if (sketchView != null) {
            sketchView.cancelPress();
        }
        requestId++;
        busy = false;
        scheduler.stop();
        lastKey = "";
    }

    public final class PlantPictureView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int stage;
        public final boolean active;

        public PlantPictureView(Context context, int stage, boolean active) {
            super(context);
            this.stage = stage;
            this.active = active;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 20, 20, paint);
            // Highlights only the active picture with care on, when today's need is 1 or action 0
            // has been recorded for today.
            boolean highlight = active && hasCare(plantData)
                    && (plantData.optJSONArray("plantNeeds")
                    .optInt(getState().optInt(1)) == 1
                    || getState().optInt(6 + getState().optInt(1)) == 0);
            PlantCareView.this.drawPlant(
                    canvas, new RectF(0, 0, getWidth(), getHeight()), stage, highlight);
            if (active && isBusy()) {
                paint.setColor(getContext().getColor(R.color.zz_sort_blue));
                // Kind 1 draws a dot that moves from 15% to 55% of the height as progress goes
                // from 0 to 1; other kinds draw an arc sweeping 360 × progress degrees clockwise
                // from the top.
                if (getPendingKind() == 1) {
                    float spread = 0.15f + getProgress() * 0.40f;
                    canvas.drawCircle(
                            getWidth() * 0.73f, getHeight() * spread,
                            Math.max(4f, getWidth() * 0.025f), paint);
                    return;
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
                float radius = Math.min(getWidth(), getHeight()) * 0.12f;
                canvas.drawArc(getWidth() * 0.75f - radius, getHeight() * 0.12f,
                        getWidth() * 0.75f + radius, getHeight() * 0.12f + radius * 2f,
                        -90f, 360f * getProgress(), false, paint);
            }
        }
    }

    /**
     * Draws the plant with pictureId leaves into its bounds; alpha and colour filters are ignored.
     */
    public final class PlantIconDrawable extends Drawable {
        public final int pictureId;

        public PlantIconDrawable(int id) { pictureId = id; }

        @Override
        public void draw(Canvas canvas) {
            PlantCareView.this.drawPlant(canvas, new RectF(getBounds()), pictureId, false);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
