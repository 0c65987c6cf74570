/*
 * Runs an aiming exercise whose whole state is a ten-slot JSON array that it reads from, and
 * commits to, the session host. Player actions such as picking the source, changing settings,
 * moving a free aim point, choosing a preference and confirming each copy the state, change some
 * slots, and pass the copy to commit, which hands it to the session and then calls rebuild to
 * redraw. Launching marks a shot in flight and schedules a delayed completion that appends a
 * history row and speaks feedback; a request counter lets later launches, cancels and the
 * completion itself void stale callbacks. The static validators decide which state arrays and
 * histories are acceptable and when a correction may be confirmed. The inner board view draws the
 * target zone and handles drag or tap placement.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one presentation is active at a time: rebuild picks the 315 rail panel, the 304 arrow
 * panel, the hands panel, or the built-in board with button rows, in that priority order based on
 * config flags.
 */
public final class SheetModule extends LinearLayout {
    /**
     * Provides the current state array through values() and receives commits and speech;
     * everything the module shows is derived from it on each rebuild.
     */
    public final EarlySortView.EarlySortHost session;
    public final JSONObject config;
    public AimBoardView board;
    public AimPanel handsView;
    public ArrowAimPanel aim304View;
    public RailAimPanel aim315View;
    public boolean placeable;
    public boolean dirty;
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * True from startShot until its completion or cancelPending; while it is set canInteract is
     * false, so every action method refuses input.
     */
    public boolean inFlight;
    /**
     * Generation counter: startShot captures ++requestSeq, and any later increment (a new launch,
     * cancelPending or the completion itself) makes older scheduled callbacks and progress updates
     * return without effect.
     */
    public int requestSeq;
    /**
     * Board coordinates (0..1000) of the shot currently in flight.
     */
    public int aimTargetX;
    public int aimTargetY;
    /**
     * Animation fraction written by refreshIfCurrent; the board interpolates the cursor from its
     * resting aim toward animX/animY by this amount.
     */
    public float animProgress;
    /**
     * State array reference captured at launch; rebuild abandons the flight once the session's
     * current array is a different object.
     */
    public JSONArray lastState;

    /**
     * setOrientation must come before rebuild so the board and button rows stack vertically; field
     * initializers such as lastSignature and scheduler have already run by the time the
     * constructor body starts.
     */
    public SheetModule(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        setOrientation(VERTICAL);
        rebuild();
    }

    /**
     * Map a setting to board coordinates: the column (power) steps 130 from 180 and the row
     * (direction) steps 150 from 200, so power 3 gives x 570 and direction 4 gives y 800; the
     * allowed ranges stay inside the 0..1000 board.
     */
    public static int gridToX(int col) { return 180 + col * 130; }
    public static int gridToY(int row) { return 200 + row * 150; }

    /**
     * Square hit test, not circular: each axis distance must fall within aimRadius widened by 60
     * per size step. With aimRadius 80 and size 1 the half-width is 140, so x 840 against aimX 700
     * hits while 841 misses.
     */
    public static boolean hitsAim(JSONObject config, int x, int y, int ageIndex) {
        int radius = config.optInt("aimRadius") + ageIndex * 60;
        return Math.abs(x - config.optInt("aimX")) <= radius
                && Math.abs(y - config.optInt("aimY")) <= radius;
    }

    /**
     * Place mode aims at a free x/y stored in slots 6 and 7 instead of at the grid point given by
     * direction and power.
     */
    public static boolean isPlaceMode(JSONObject config) {
        return config.optString("aimMode").equals("place");
    }

    /**
     * Compares a history row with the current settings: row items 0..3 against state slots 1..4,
     * and in place mode also the row's x/y against slots 6 and 7. A null row never matches, which
     * covers an empty history.
     */
    public static boolean isSameShot(JSONObject config, JSONArray state, JSONArray shot) {
        return shot != null && shot.optInt(0) == state.optInt(1)
                && shot.optInt(1) == state.optInt(2) && shot.optInt(2) == state.optInt(3)
                && shot.optInt(3) == state.optInt(4)
                && (!isPlaceMode(config) || shot.optInt(4) == state.optInt(6) && shot.optInt(5) == state.optInt(7));
    }

    /**
     * A finished state must be structurally valid, have the confirm flag in slot 9 set, and still
     * satisfy the correction rules.
     */
    public static boolean isFinished(JSONObject config, JSONArray state) {
        return isValidState(config, state)
                && state.optInt(9) == 1 && isCorrectionValid(config, state);
    }

    /**
     * Slot layout checked here: 0 source picked (0..1), 1 direction (0..4), 2 power (1..5), 3
     * guide (0..1), 4 size (0..1), 5 the history array, 6 and 7 aim x/y (0..1000), 8 preference
     * (-1..2), 9 confirmed (0..1).
     */
    public static boolean isValidState(JSONObject config, JSONArray state) {
        if (state == null || state.length() != 10 || state.optJSONArray(5) == null) return false;
        // Parallel per-slot bounds; the entries for slot 5 are never used because the history is
        // checked separately below.
        int[] min = {0, 0, 1, 0, 0, 0, 0, 0, -1, 0};
        int[] max = {1, 4, 5, 1, 1, 0, 1000, 1000, 2, 1};
        for (int index = 0; index < 10; index++) if (index != 5) {
            Object value = state.opt(index);
            // Requiring doubleValue to equal optInt rejects non-numbers, strings and fractional
            // values such as 2.5, so every slot holds a whole number.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(index)
                    || state.optInt(index) < min[index] || state.optInt(index) > max[index]) return false;
        }
        // Without aimAllowSize the size slot must stay 0, mirroring adjustSetting, which refuses
        // field 4 in that case.
        if (!config.optBoolean("aimAllowSize") && state.optInt(4) != 0) return false;
        JSONArray history = state.optJSONArray(5);
        // At most 64 shots, and none at all before the source is picked.
        if (history.length() > 64 || state.optInt(0) == 0 && history.length() > 0) return false;
        for (int index = 0; index < history.length(); index++) {
            JSONArray shot = history.optJSONArray(index);
            // Shot rows are [direction, power, guide, size, x, y, hit], the same order startShot
            // appends.
            if (shot == null || shot.length() != 7) return false;
            int[] shotMin = {0, 1, 0, 0, 0, 0, 0};
            int[] shotMax = {4, 5, 1, 1, 1000, 1000, 1};
            for (int itemIndex = 0; itemIndex < 7; itemIndex++) {
                Object value = shot.opt(itemIndex);
                if (!(value instanceof Number) || ((Number) value).doubleValue() != shot.optInt(itemIndex)
                        || shot.optInt(itemIndex) < shotMin[itemIndex]
                        || shot.optInt(itemIndex) > shotMax[itemIndex]) return false;
            }
            if (!config.optBoolean("aimAllowSize") && shot.optInt(3) != 0) return false;
            // Outside place mode a shot must sit exactly on the grid point for its settings, e.g.
            // direction 1 and power 3 must be at (570, 350).
            if (!isPlaceMode(config) && (shot.optInt(4) != gridToX(shot.optInt(1))
                    || shot.optInt(5) != gridToY(shot.optInt(0)))) return false;
            // The stored hit flag must agree with hitsAim recomputed from the row's own position
            // and size, so a row cannot record a hit it did not make.
            if ((shot.optInt(6) == 1) != hitsAim(config, shot.optInt(4), shot.optInt(5), shot.optInt(3))) return false;
        }
        // Unconfirmed states need no correction check; a confirmed one must also pass
        // isCorrectionValid.
        return state.optInt(9) == 0 || isCorrectionValid(config, state);
    }

    /**
     * A confirmable correction needs the source picked and a last shot that hit using exactly the
     * current settings.
     */
    public static boolean isCorrectionValid(JSONObject config, JSONArray state) {
        JSONArray history = state.optJSONArray(5);
        if (state.optInt(0) != 1 || history == null || history.length() == 0) return false;
        JSONArray last = history.optJSONArray(history.length() - 1);
        if (!isSameShot(config, state, last) || last.optInt(6) != 1) return false;
        // With aimRevise, some shot before the last must have missed, so a first-try hit cannot be
        // confirmed.
        if (config.optBoolean("aimRevise")) {
            boolean usedBaseline = false;
            for (int index = 0; index < history.length() - 1; index++) {
                usedBaseline |= history.optJSONArray(index).optInt(6) == 0;
            }
            if (!usedBaseline) return false;
        }
        // With aimCompare set, an earlier hit with the same direction and power must differ from
        // the last shot in only the compared feature: the guide for "guide", the size for any
        // other value, with the other feature equal.
        String compare = config.optString("aimCompare");
        if (!compare.isEmpty()) {
            boolean providedEvidence = false;
            for (int index = 0; index < history.length() - 1; index++) {
                JSONArray prior = history.optJSONArray(index);
                if (prior.optInt(6) != 1 || prior.optInt(0) != last.optInt(0)
                        || prior.optInt(1) != last.optInt(1)) continue;
                providedEvidence |= compare.equals("guide")
                        ? prior.optInt(2) != last.optInt(2) && prior.optInt(3) == last.optInt(3)
                        : prior.optInt(3) != last.optInt(3) && prior.optInt(2) == last.optInt(2);
            }
            // A preference must also be chosen and agree with the current settings: for "size",
            // preference 0 requires size 1 and preference 1 requires size 0; for "guide" the same
            // applies to the guide slot; preference 2 adds no constraint.
            if (!providedEvidence || state.optInt(8) < 0
                    || compare.equals("size") && (state.optInt(8) == 0 && state.optInt(4) != 1
                    || state.optInt(8) == 1 && state.optInt(4) != 0)
                    || compare.equals("guide") && (state.optInt(8) == 0 && state.optInt(3) != 1
                    || state.optInt(8) == 1 && state.optInt(3) != 0)) return false;
        }
        return true;
    }

    /**
     * Runs after every commit and from startShot, so it must cope with being called mid-flight;
     * each panel branch creates its panel once, replacing any previous children, and then only
     * refreshes it.
     */
    public void rebuild() {
        if (config.optBoolean("visualAim315")) {
            // An in-flight shot is abandoned when the session's state is no longer the array
            // captured at launch; the comparison is by reference, not by content.
            if (inFlight && getState() != lastState) cancelPending();
            if (aim315View == null) {
                removeAllViews();
                aim315View = new RailAimPanel(getContext(), this);
                addView(aim315View, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            aim315View.refresh();
            return;
        }
        if (config.optBoolean("visualAim304")) {
            if (inFlight && getState() != lastState) cancelPending();
            if (aim304View == null) {
                removeAllViews();
                aim304View = new ArrowAimPanel(getContext(), this);
                addView(aim304View, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            aim304View.refreshUi();
            return;
        }
        if (config.optBoolean("visualHands230")) {
            if (inFlight && getState() != lastState) cancelPending();
            if (handsView == null) {
                removeAllViews();
                handsView = new AimPanel(getContext(), this);
                addView(handsView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            handsView.refreshState();
            return;
        }
        // Same flight check as in the panel branches; it has to come first because placeable is
        // derived from inFlight.
        if (inFlight && getState() != lastState) cancelPending();
        placeable = session.isInteractive() && !inFlight;
        // The signature skips redundant rebuilds when the state text and both flags are unchanged;
        // cancelPending clears it to force a full rebuild.
        String signature = getState() + ":" + placeable + ":" + inFlight;
        if (signature.equals(lastSignature)) return;
        lastSignature = signature;
        // The board is created once and stays the first child; every view after it is removed and
        // recreated below, so enabled and selected states match the current state.
        if (board == null) {
            board = new AimBoardView(getContext());
            board.setTag("aim-board");
            addView(board, new LayoutParams(MATCH_PARENT, zzDimen(R.dimen.zz_aim95_board)));
        }
        while (getChildCount() > 1) removeViewAt(getChildCount() - 1);
        board.invalidate();
        JSONArray state = getState();
        board.setContentDescription(config.optString("scenario"));
        addButton(this, getText(R.string.zz_aim95_source), "aim-source", this::pickSource, false);
        // With aimRevise on and no shots yet, the baseline text is shown and isRevisionLocked
        // disables every setting button.
        if (state.optInt(0) == 1 && isRevisionLocked()) {
            addView(makeLabel(config.optString("aimBaseline")));
        }
        if (state.optInt(0) == 1 && isPlaceMode(config)) {
            // Place-mode nudges move the stored aim by 50 per press, clamped to 0..1000, so right
            // from x 980 lands on 1000; each lambda rereads the state when clicked rather than
            // using this rebuild's snapshot.
            LinearLayout movement = newRow();
            addButton(movement, getText(R.string.zz_aim95_left), "aim-left",
                    () -> moveAim(Math.max(0, getState().optInt(6) - 50), getState().optInt(7)), false);
            addButton(movement, getText(R.string.zz_aim95_right), "aim-right",
                    () -> moveAim(Math.min(1000, getState().optInt(6) + 50), getState().optInt(7)), false);
            movement = newRow();
            addButton(movement, getText(R.string.zz_aim95_up), "aim-up",
                    () -> moveAim(getState().optInt(6), Math.max(0, getState().optInt(7) - 50)), false);
            addButton(movement, getText(R.string.zz_aim95_down), "aim-down",
                    () -> moveAim(getState().optInt(6),
                            Math.min(1000, getState().optInt(7) + 50)), false);
        }
        if (state.optInt(0) == 1 && !isPlaceMode(config)) {
            // The label shows direction one-based (slot 1 plus one) and power as stored.
            addView(makeLabel(getText(R.string.zz_aim95_setting, state.optInt(1) + 1, state.optInt(2))));
            LinearLayout direction = newRow();
            // Each arrow is disabled at its range limit (direction 0..4, power 1..5), matching the
            // bounds adjustSetting enforces.
            addButton(direction, getText(R.string.zz_aim95_up), "aim-direction-up",
                    () -> adjustSetting(1, getState().optInt(1) - 1), false)
                    .setEnabled(placeable && !isRevisionLocked() && state.optInt(1) > 0);
            addButton(direction, getText(R.string.zz_aim95_down), "aim-direction-down",
                    () -> adjustSetting(1, getState().optInt(1) + 1), false)
                    .setEnabled(placeable && !isRevisionLocked() && state.optInt(1) < 4);
            LinearLayout power = newRow();
            addButton(power, getText(R.string.zz_aim95_less), "aim-less",
                    () -> adjustSetting(2, getState().optInt(2) - 1), false)
                    .setEnabled(placeable && !isRevisionLocked() && state.optInt(2) > 1);
            addButton(power, getText(R.string.zz_aim95_more), "aim-more",
                    () -> adjustSetting(2, getState().optInt(2) + 1), false)
                    .setEnabled(placeable && !isRevisionLocked() && state.optInt(2) < 5);
            LinearLayout guide = newRow();
            // Two-choice toggles: the button whose value equals the slot is marked selected, and
            // choice is copied into an effectively final local so the lambda can capture it.
            for (int value = 0; value < 2; value++) {
                String label = getText(value == 0 ? R.string.zz_aim95_no_guide : R.string.zz_aim95_guide);
                int choice = value;
                addButton(guide, label, "aim-guide:" + value, () -> adjustSetting(3, choice),
                        state.optInt(3) == value).setEnabled(placeable && !isRevisionLocked());
            }
        }
        if (state.optInt(0) == 1 && config.optBoolean("aimAllowSize")) {
            LinearLayout size = newRow();
            for (int value = 0; value < 2; value++) {
                String label = getText(value == 0 ? R.string.zz_aim95_small : R.string.zz_aim95_wide);
                int choice = value;
                addButton(size, label, "aim-size:" + value, () -> adjustSetting(4, choice),
                        state.optInt(4) == value).setEnabled(placeable && !isRevisionLocked());
            }
        }
        // A single launch button; its label follows the mode, and launchShot routes to placeShot
        // or to the grid position.
        if (state.optInt(0) == 1) {
            addButton(this, getText(isPlaceMode(config)
                            ? R.string.zz_aim95_place : R.string.zz_aim95_roll),
                    "aim-launch", this::launchShot, false);
        }
        if (state.optInt(0) == 1 && !config.optString("aimCompare").isEmpty()) {
            addView(makeLabel(config.optString("aimComparePrompt")));
            // Three preference buttons labelled from aimPreferences; values 0..2 are the range
            // choosePreference and isValidState accept.
            for (int value = 0; value < 3; value++) {
                String label = config.optJSONArray("aimPreferences").optString(value);
                int choice = value;
                addButton(this, label, "aim-preference:" + value,
                        () -> choosePreference(choice), state.optInt(8) == value);
            }
        }
        if (state.optInt(0) == 1) addButton(this, getText(R.string.zz_aim95_confirm), "aim-confirm",
                this::confirm, false);
    }

    /**
     * Initialized before the constructor body calls rebuild, so the first rebuild never matches it
     * and always builds the board.
     */
    public String lastSignature = "";

    /**
     * Sets slot 0 and speaks the scenario only when commit reports success.
     */
    public boolean pickSource() {
        if (!canInteract()) return false;
        JSONArray next = copyState();
        setStateValue(next, 0, 1);
        boolean changed = commit(next);
        if (changed) session.speak(config.optString("scenario"));
        return changed;
    }

    /**
     * An invalid correction speaks the repair hint and leaves the confirm flag unset.
     */
    public boolean confirm() {
        if (!canInteract()) return false;
        if (!isCorrectionValid(config, getState())) {
            reportRepair();
            return false;
        }
        JSONArray next = copyState();
        setStateValue(next, 9, 1);
        return commit(next);
    }

    /**
     * Cancels any stale work first, then sets inFlight and lastState before calling rebuild, so
     * rebuild disables the controls instead of cancelling this new flight.
     */
    public boolean startShot(int targetX, int targetY) {
        if (!canInteract() || getState().optInt(0) != 1) return false;
        cancelPending();
        inFlight = true;
        animProgress = 0f;
        JSONArray start = getState();
        lastState = start;
        // seq identifies this launch; the progress consumer and the completion both compare it
        // against requestSeq.
        int seq = ++requestSeq;
        rebuild();
        aimTargetX = targetX;
        aimTargetY = targetY;
        if (board != null) {
            board.animX = targetX;
            board.animY = targetY;
        }
        // After the delay of 850, the completion acts only if no newer launch or cancel has
        // happened since.
        scheduler.schedule(850,
                new ScoreFloatConsumer(this, seq, start), () -> {
            if (seq != requestSeq) return;
            // Bumping requestSeq here turns any late progress updates for this shot into no-ops.
            requestSeq++;
            inFlight = false;
            // If the session stopped being interactive or its state was replaced during the
            // flight, the shot is dropped and only the view is refreshed.
            if (!session.isInteractive() || getState() != start) {
                rebuild();
                return;
            }
            JSONArray next = copyState();
            JSONArray history = next.optJSONArray(5);
            // The size slot widens the zone exactly as isValidState expects when it rechecks the
            // stored hit flag.
            boolean hit = hitsAim(config, targetX, targetY, next.optInt(4));
            // The history is capped at the 64 rows isValidState accepts; when it is full, the row
            // at index 1 is removed and the first row stays.
            if (history.length() >= 64) history.remove(1);
            history.put(new JSONArray().put(next.optInt(1)).put(next.optInt(2))
                    .put(next.optInt(3)).put(next.optInt(4))
                    .put(targetX).put(targetY).put(hit ? 1 : 0));
            // Place mode stores the landing point as the new aim, so the cursor rests where the
            // shot landed.
            if (isPlaceMode(config)) {
                setStateValue(next, 6, targetX);
                setStateValue(next, 7, targetY);
            }
            // Any new shot clears the confirm flag.
            setStateValue(next, 9, 0);
            if (commit(next)) {
                // A hit speaks aimSuccess and a place-mode miss speaks aimPlaceMiss; otherwise x
                // left of the widened zone is short, x right of it is long, and a shot inside the
                // x band is above or below depending on y. With aimX 700, aimRadius 80 and size 0
                // the band is 620..780, so x 440 is short.
                String phrase = hit ? config.optString("aimSuccess")
                        : config.optString(isPlaceMode(config) ? "aimPlaceMiss"
                        : targetX < config.optInt("aimX") - config.optInt("aimRadius")
                        - next.optInt(4) * 60 ? "aimShort" : targetX > config.optInt("aimX")
                        + config.optInt("aimRadius") + next.optInt(4) * 60 ? "aimLong"
                        : targetY < config.optInt("aimY") ? "aimAbove" : "aimBelow");
                session.speakFlush(phrase, !hit);
                session.speak(phrase);
            }
        });
        return true;
    }

    public boolean launchShot() {
        if (isPlaceMode(config)) return placeShot(getState().optInt(6), getState().optInt(7));
        // Outside place mode the target is the grid point for the settings: direction 0 and power
        // 1 give (310, 200).
        return startShot(gridToX(getState().optInt(2)), gridToY(getState().optInt(1)));
    }

    public boolean placeShot(int x, int y) {
        // Rejects points outside the 0..1000 board before launching.
        if (!isPlaceMode(config) || x < 0 || x > 1000 || y < 0 || y > 1000) return false;
        return startShot(x, y);
    }

    public boolean moveAim(int x, int y) {
        // Only place mode after the source is picked; a move also clears the confirm flag.
        if (!canInteract() || !isPlaceMode(config) || getState().optInt(0) != 1
                || x < 0 || x > 1000 || y < 0 || y > 1000) return false;
        JSONArray next = copyState();
        setStateValue(next, 6, x);
        setStateValue(next, 7, y);
        setStateValue(next, 9, 0);
        return commit(next);
    }

    /**
     * Input is refused while a shot is in flight or the session is not interactive; with
     * visualAim304 the freeAimAllowed flag also gates it.
     */
    public boolean canInteract() {
        return session.isInteractive() && !inFlight
                && (!config.optBoolean("visualAim304") || freeAimAllowed);
    }

    public boolean isInFlight() { return inFlight; }

    public float getProgress() { return animProgress; }

    public String getPrompt() { return config.optString("displayPrompt"); }

    public JSONArray getState() {
        return session.values();
    }

    public boolean freeAimAllowed = true;

    public boolean isRevisionLocked() {
        // With aimRevise, settings stay locked until at least one shot exists.
        return config.optBoolean("aimRevise") && getState().optJSONArray(5).length() == 0;
    }

    public boolean commit(JSONArray next) {
        // Returns true when the new array has the same text as the current one or when the session
        // accepts it; rebuild runs in every case, including a rejected commit, so the view shows
        // whatever state the session holds.
        boolean changed = next.toString().equals(getState().toString()) || session.tryCommit(next);
        rebuild();
        return changed;
    }

    public String getText(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public TextView makeLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_aim95_text));
        int gap = zzDimen(R.dimen.zz_game_gap);
        label.setPadding(gap, gap, gap, gap);
        return label;
    }

    /**
     * Buttons start enabled only when placeable, and callers that need stricter rules call
     * setEnabled on the returned view. Buttons added directly to the module span its width, while
     * buttons in a row share it through weight 1 and zero width.
     */
    public TextView addButton(LinearLayout parent, String label, String testTag, Runnable action, boolean selected) {
        TextView button = makeLabel(label);
        button.setTag(testTag);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setMinHeight(zzDimen(R.dimen.zz_aim95_touch));
        button.setBackground(new SelectionCardDrawable(button, false));
        button.setSelected(selected);
        button.setEnabled(placeable);
        button.setOnClickListener(ignored -> action.run());
        LayoutParams params = new LayoutParams(
                parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0f : 1f);
        int gap = zzDimen(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        parent.addView(button, params);
        return button;
    }

    public LinearLayout newRow() {
        // Each row is appended to the module at once, so the order of newRow calls in rebuild sets
        // the layout order.
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(getState());
    }

    public void reportRepair() {
        session.speakFlush(config.optString("repair"), true);
        session.speak(config.optString("repair"));
    }

    public void setStateValue(JSONArray target, int index, int value) {
        EarlySortView.putValue(target, index, value);
    }

    public int zzDimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling bumps requestSeq, so a completion that fires after detaching returns without
        // committing.
        cancelPending();
        super.onDetachedFromWindow();
    }

    /**
     * Voids the current launch by bumping requestSeq, stops the scheduler, clears the signature so
     * the next rebuild redraws, and drops any half-finished touch on whichever views exist; it
     * does not rebuild by itself.
     */
    public void cancelPending() {
        requestSeq++;
        inFlight = false;
        scheduler.stop();
        lastSignature = "";
        if (aim315View != null) aim315View.releaseTouch();
        if (aim304View != null) aim304View.resetTouch();
        if (handsView != null) handsView.resetTouch();
        if (board != null) board.resetDrag();
    }

    /**
     * Field ranges are 1: 0..4, 2: 1..5, 3 and 4: 0..1, with field 4 allowed only under
     * aimAllowSize; for example field 2 with value 6 exceeds 5 and is refused. Any change clears
     * the confirm flag.
     */
    public boolean adjustSetting(int field, int value) {
        if (!canInteract() || getState().optInt(0) != 1 || isRevisionLocked()
                || field < 1 || field > 4 || field == 4 && !config.optBoolean("aimAllowSize")
                || value < (field == 2 ? 1 : 0) || value > (field == 1 ? 4 : field == 2 ? 5 : 1)) return false;
        JSONArray next = copyState();
        setStateValue(next, field, value);
        setStateValue(next, 9, 0);
        return commit(next);
    }

    public boolean choosePreference(int value) {
        // Accepted only in compare mode after at least two shots, the fewest that can supply both
        // an earlier hit and the last hit that isCorrectionValid compares.
        if (!canInteract() || config.optString("aimCompare").isEmpty()
                || getState().optJSONArray(5).length() < 2 || value < 0 || value > 2) return false;
        JSONArray next = copyState();
        setStateValue(next, 8, value);
        setStateValue(next, 9, 0);
        return commit(next);
    }

    /**
     * Progress updates are ignored when seq is stale, the session is not interactive or the state
     * array has been replaced; otherwise the progress is stored and whichever views exist are
     * redrawn.
     */
    public static void refreshIfCurrent(SheetModule sheet, int seq, JSONArray start, Float progress) {
        if (seq != sheet.requestSeq || !sheet.session.isInteractive() || sheet.getState() != start) return;
        sheet.animProgress = progress;
        if (sheet.aim315View != null) sheet.aim315View.invalidateScene();
        if (sheet.aim304View != null) sheet.aim304View.invalidateScene();
        if (sheet.handsView != null) sheet.handsView.invalidateScene();
        if (sheet.board != null) sheet.board.invalidate();
    }

    public static boolean inFlightOf(SheetModule sheet) { return sheet.inFlight; }

    public static float progressOf(SheetModule sheet) { return sheet.animProgress; }

    /**
     * Draws the board in 0..1000 coordinates and, in place mode, lets the player drag the cursor,
     * or tap it and then tap a destination, to place a shot.
     */
    public final class AimBoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        public final DashPathEffect dashEffect =
                new DashPathEffect(new float[]{12f, 10f}, 0);
        public final Drawable cursorDrawable;
        public float downX;
        public float downY;
        public float dragX;
        public float dragY;
        public boolean dragging;
        public boolean moved;
        public boolean pressOnTarget;
        public int activePointer = MotionEvent.INVALID_POINTER_ID;
        public int animX;
        public int animY;

        // Board coordinates 0..1000 map into the view inside a 6% horizontal and 8% vertical margin.
        public float gridToPixelX(float x) {
            // For example x 500 on a 1000-pixel-wide view maps to 1000 × (0.06 + 0.44) = 500
            // pixels.
            return getWidth() * (0.06f + 0.88f * x / 1000f);
        }

        public float gridToPixelY(float y) {
            return getHeight() * (0.08f + 0.84f * y / 1000f);
        }

        /**
         * Inverse of gridToPixelX, rounded and clamped, so touches in the margin snap to 0 or
         * 1000; pixel 60 of a 1000-wide view gives 0.
         */
        public int xToGrid(float x) {
            return Math.max(0, Math.min(1000,
                    Math.round((x / getWidth() - 0.06f) / 0.88f * 1000f)));
        }

        public int yToGrid(float y) {
            return Math.max(0, Math.min(1000,
                    Math.round((y / getHeight() - 0.08f) / 0.84f * 1000f)));
        }

        /**
         * Place mode reads the stored aim; otherwise it uses the last shot's x when that shot
         * matches the current settings and nothing is in flight, else 180, the value of
         * gridToX(0).
         */
        public float getAimX() {
            JSONArray row = isPlaceMode(config) ? getState() : currentRow();
            return row == null ? 180f : row.optInt(isPlaceMode(config) ? 6 : 4);
        }

        /**
         * Defaults to y 500, the same point the dashed guide line starts from.
         */
        public float getAimY() {
            JSONArray row = isPlaceMode(config) ? getState() : currentRow();
            return row == null ? 500f : row.optInt(isPlaceMode(config) ? 7 : 5);
        }

        public AimBoardView(Context context) {
            super(context);
            cursorDrawable = new GamePropDrawable(context,
                    config.optBoolean("aimCard") ? "book" : "ball");
            ViewCoachHint.setGesture(this, "drag");
            setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        public void drawCursor(Canvas canvas, float x, float y) {
            // The cursor's half-size is 6.5% of the shorter side; onDraw pads the zone by the same
            // amount, so a cursor centred on the zone edge still lies inside the outline.
            float size = Math.min(getWidth(), getHeight()) * 0.065f;
            cursorDrawable.setBounds((int) (x - size), (int) (y - size),
                    (int) (x + size), (int) (y + size));
            cursorDrawable.draw(canvas);
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            // Before the source is picked only the background is drawn.
            if (getState().optInt(0) != 1) return;
            // The zone uses the same widening as hitsAim: aimRadius plus 60 per size step.
            int zone = config.optInt("aimRadius") + getState().optInt(4) * 60;
            float mouseX = gridToPixelX(config.optInt("aimX"));
            float mouseY = gridToPixelY(config.optInt("aimY"));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setAlpha(70);
            canvas.drawRoundRect(
                    gridToPixelX(config.optInt("aimX") - zone) - Math.min(width, height) * 0.065f,
                    gridToPixelY(config.optInt("aimY") - zone) - Math.min(width, height) * 0.065f,
                    gridToPixelX(config.optInt("aimX") + zone) + Math.min(width, height) * 0.065f,
                    gridToPixelY(config.optInt("aimY") + zone) + Math.min(width, height) * 0.065f,
                    16, 16, paint);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
            canvas.drawRoundRect(
                    gridToPixelX(config.optInt("aimX") - zone) - Math.min(width, height) * 0.065f,
                    gridToPixelY(config.optInt("aimY") - zone) - Math.min(width, height) * 0.065f,
                    gridToPixelX(config.optInt("aimX") + zone) + Math.min(width, height) * 0.065f,
                    gridToPixelY(config.optInt("aimY") + zone) + Math.min(width, height) * 0.065f,
                    16, 16, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
            canvas.drawCircle(mouseX, mouseY, Math.min(width, height) * 0.022f, paint);
            JSONArray history = getState().optJSONArray(5);
            // Only the last three shots are marked, green for hits and red for misses.
            for (int index = Math.max(0, history.length() - 3); index < history.length(); index++) {
                JSONArray shot = history.optJSONArray(index);
                paint.setColor(getContext().getColor(
                        shot.optInt(6) == 1 ? R.color.zz_fg_green : R.color.zz_sort_red));
                paint.setAlpha(100);
                canvas.drawCircle(gridToPixelX(shot.optInt(4)), gridToPixelY(shot.optInt(5)),
                        Math.min(width, height) * 0.018f, paint);
            }
            paint.setAlpha(255);
            // The dashed guide runs from (180, 500) to the grid point of the current settings.
            if (!isPlaceMode(config) && getState().optInt(3) == 1) {
                paint.setColor(getContext().getColor(R.color.zz_sort_blue));
                paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
                paint.setPathEffect(dashEffect);
                canvas.drawLine(gridToPixelX(180), gridToPixelY(500),
                        gridToPixelX(gridToX(getState().optInt(2))),
                        gridToPixelY(gridToY(getState().optInt(1))), paint);
                paint.setPathEffect(null);
            }
            float cursorX = getAimX();
            float cursorY = getAimY();
            // During flight the cursor slides toward the target; at progress 0.5 from x 180 to 440
            // it is drawn at 310. Otherwise a drag in progress shows the finger's clamped
            // position.
            if (inFlight) {
                cursorX += (animX - cursorX) * animProgress;
                cursorY += (animY - cursorY) * animProgress;
            } else if (moved) {
                cursorX = dragX;
                cursorY = dragY;
            }
            drawCursor(canvas, gridToPixelX(cursorX), gridToPixelY(cursorY));
            // A ring marks the cursor while it is selected by a tap.
            if (dragging && !inFlight) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                paint.setStrokeWidth(3);
                canvas.drawCircle(gridToPixelX(cursorX), gridToPixelY(cursorY),
                        zzDimen(R.dimen.zz_aim95_touch) * 0.55f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touches count only in place mode with input allowed and the source picked; otherwise
            // any drag is dropped and the event is not consumed.
            if (!isPlaceMode(config) || !canInteract() || getState().optInt(0) != 1) {
                resetDrag();
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // A press is on target when it lands within 0.65 of the touch size from the cursor
                // centre.
                pressOnTarget = Math.hypot(downX - gridToPixelX(getAimX()),
                        downY - gridToPixelY(getAimY()))
                        <= zzDimen(R.dimen.zz_aim95_touch) * 0.65f;
                // A press away from the cursor is consumed only when an earlier tap selected the
                // cursor, so that its release can place the shot there.
                if (!pressOnTarget && !dragging) return false;
                activePointer = event.getPointerId(0);
                moved = false;
                dragX = getAimX();
                dragY = getAimY();
                // Keeps the parent from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                resetDrag();
                return true;
            }
            // An event whose tracked pointer is no longer present ends the gesture.
            int index = event.findPointerIndex(activePointer);
            if (index < 0) {
                resetDrag();
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Dragging starts only past the system touch slop and only for presses that began
                // on the cursor.
                if (pressOnTarget && Math.hypot(event.getX(index) - downX, event.getY(index) - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    dragX = xToGrid(event.getX(index));
                    dragY = yToGrid(event.getY(index));
                    invalidate();
                }
                return true;
            }
            // Lifting the tracked finger while others stay down abandons the gesture.
            if (action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(event.getActionIndex()) == activePointer) {
                resetDrag();
                return true;
            }
            if (action != MotionEvent.ACTION_UP) return true;
            // A release launches after a drag, or when the cursor was already selected and this
            // press was elsewhere; a plain tap on the cursor selects it instead by setting
            // dragging.
            boolean launch = moved || dragging && !pressOnTarget;
            int x = xToGrid(event.getX(index));
            int y = yToGrid(event.getY(index));
            getParent().requestDisallowInterceptTouchEvent(false);
            moved = false;
            activePointer = MotionEvent.INVALID_POINTER_ID;
            if (launch) {
                dragging = false;
                placeShot(x, y);
            } else {
                dragging = pressOnTarget;
                invalidate();
            }
            performClick();
            return true;
        }

        /**
         * Clears every gesture flag and hands interception back to the parent; the parent check
         * covers a board that is not attached.
         */
        public void resetDrag() {
            dragging = false;
            moved = false;
            pressOnTarget = false;
            activePointer = MotionEvent.INVALID_POINTER_ID;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        /**
         * Returns the last history row, or null when the history is empty, a shot is in flight or
         * the settings have changed since that row, so the cursor goes back to its default after
         * any setting change.
         */
        public JSONArray currentRow() {
            JSONArray history = getState().optJSONArray(5);
            JSONArray current = history.length() == 0 ? null
                    : history.optJSONArray(history.length() - 1);
            return inFlight || !isSameShot(config, getState(), current) ? null : current;
        }
    }
}
