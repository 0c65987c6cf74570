/*
 * Runs a round-based manipulation game in which objects are moved between zones, driven by a JSON
 * config holding a "rounds" array and a mutable JSON state object holding progress. Every action
 * (place, undo, reset, hint, check) follows one pattern: snapshot the state with copyState, change
 * values, history or flags, persist through saveRound, then call render. If the save fails,
 * saveRound puts the snapshot back. render rebuilds the stage only when the round index changes,
 * choosing a ManipulationPanel or a BoardView with zone, label or add/remove controls by round
 * flags and kind; other renders only refresh enabled and selected states. The static isValidValues
 * and isRoundSolved rules are shared by state validation, placement and checking. Attach, detach
 * and focus callbacks set the flags that isInteractive reads.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

public final class ManipulationGameView extends LinearLayout {
    /**
     * Read-only game definition: "rounds" gives one JSON object per round, and "presentation"
     * selects direct placement.
     */
    public final JSONObject config;
    public final GameSaver.SortGameHost gate;
    /**
     * Progress keys used here are round, values, history, roundPassed, completed, help and
     * retainedPosition. The whole object is replaced when a save fails or when the stored round is
     * out of range.
     */
    public JSONObject state;
    public final DragController tracker;
    public BoardView board;
    public ManipulationPanel manipulationView;
    public LinearLayout stage;
    public SortVoicePresenter speaker;
    /**
     * Index of the picnic item (0..2) that the next zone tap moves; the other kinds always place
     * into slot 0 or a tapped column.
     */
    public int selectedIndex;
    /**
     * Starts at -1, so the first render always builds the stage, because optInt("round") yields 0
     * or more after validateState.
     */
    public int renderedRound = -1;
    public final AutoHearTrigger roundTimer;
    /**
     * Set while the window lacks focus; together with detached it makes isInteractive false.
     */
    public boolean unfocused;
    public boolean detached;

    public ManipulationGameView(Context context, JSONObject config, JSONObject state, GameSaver.SortGameHost gate) {
        super(context);
        this.config = config;
        this.gate = gate;
        // Migration runs before anything reads the state, so validateState and render see the
        // upgraded round plan.
        this.state = StateMerger.migrateRoundPlan(config, state);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        tracker = new DragController(this, "manipulation");
        // When the auto-hear trigger fires, play stops in non-silent mode, which resets the drag
        // panel instead of releasing it.
        roundTimer = new AutoHearTrigger(this, true, () -> stopWithMode(false));
        // Must precede render, because render reads the history array's length and the round
        // config, and both are only guaranteed once validation has run.
        validateState();
        ((ZzGameFeedback) findViewById(R.id.workshop_feedback)).setBaseLines(2);
        findViewById(R.id.workshop_check).setOnClickListener(view -> checkAnswer());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> reset());
        findViewById(R.id.workshop_hear).setOnClickListener(view -> {
            if (!isInteractive() || speaker == null) return;
            speaker.startListening(getRoundConfig().optString("prompt"));
        });
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (!isInteractive()) return;
            // The hint is recorded as used ("help") and saved first; the hint text and speech
            // appear only if the save succeeded, otherwise saveRound has already restored the
            // snapshot and shown the unsaved message.
            JSONObject before = copyState();
            putState("help", true);
            if (saveRound(before, false)) {
                showFeedback(getRoundConfig().optString("hint"));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.GUIDE);
                if (speaker != null) speaker.startListening(getRoundConfig().optString("hintSpeech", getRoundConfig().optString("hint")));
            }
        });
        render();
    }

    // Values must match the initial layout in length and hold whole numbers between 0 and the round's limit.
    public static boolean isValidValues(JSONObject round, JSONArray value) {
        // Values must match the initial layout in length, so a round with two slots rejects a
        // three-element array.
        if (value == null || value.length() != round.optJSONArray("initial").length()) return false;
        for (int index = 0; index < value.length(); index++) {
            Object item = value.opt(index);
            // Rejects non-numbers and fractions: 1.5 gives doubleValue 1.5 but intValue 1, so it
            // fails, and a string "1" fails even though optInt could parse it.
            if (!(item instanceof Number) || ((Number) item).doubleValue() != ((Number) item).intValue()) return false;
            int amount = value.optInt(index);
            // Without "limit" the cap is 3: [0,3] passes, while [0,4] or [-1,0] fails.
            if (amount < 0 || amount > round.optInt("limit", 3)) return false;
        }
        return true;
    }

    /**
     * Decides whether the current values meet the round's goal, and checks validity first, so
     * malformed arrays are never solved.
     */
    public static boolean isRoundSolved(JSONObject round, JSONArray value) {
        if (!isValidValues(round, value)) return false;
        String kind = round.optString("kind");
        // symbolPlace needs slot 0 in zone 0 or 1; a negative target accepts either zone, and a
        // missing target reads as 0. With target -1, [1] is solved; with target 0, [1] is not.
        if (kind.equals("symbolPlace")) return value.optInt(0) < 2 && (round.optInt("target") < 0 || value.optInt(0) == round.optInt("target"));
        // Every slot must equal the target, so with target 1, [1,1] is solved and [1,0] is not.
        if (kind.equals("contain") || kind.equals("position") || kind.equals("deliver")) {
            for (int index = 0; index < value.length(); index++) {
                if (value.optInt(index) != round.optInt("target")) return false;
            }
            return true;
        }
        if (kind.equals("quantity")) {
            // Same rule as symbolPlace: slot 0 must hold 0 or 1 and match a non-negative target.
            return value.optInt(0) < 2 && (round.optInt("target") < 0 || value.optInt(0) == round.optInt("target"));
        }
        if (kind.equals("picnic")) {
            // Slots 0 and 1 (the cups) must sit in different zones below 2, and slot 2 (the ball)
            // must sit in zone 2. [1,0,2] is solved; [0,0,2] and [0,1,1] are not.
            return value.optInt(0) < 2 && value.optInt(1) < 2 && value.optInt(0) != value.optInt(1) && value.optInt(2) == 2;
        }
        // Exactly one slot may grow by exactly one and no slot may shrink. With initial [1,2], the
        // value [2,2] gains 1. With target 0 it is solved because slot 0 is 1+1; with target 1 it
        // fails. [2,3] gains 2 and fails.
        if (kind.equals("add")) {
            JSONArray initial = round.optJSONArray("initial");
            int gained = 0;
            for (int i = 0; i < value.length(); i++) {
                int delta = value.optInt(i) - initial.optInt(i);
                if (delta < 0 || delta > 1) return false;
                gained += delta;
            }
            return gained == 1 && (round.optInt("target", -1) < 0
                    || value.optInt(round.optInt("target")) == initial.optInt(round.optInt("target")) + 1);
        }
        if (kind.equals("stack")) {
            // A missing target reads as 0; the rule compares the target column with the other of
            // two columns.
            int target = round.optInt("target");
            // The target column must be strictly taller and neither column empty. With target 0,
            // [3,1] is solved, while [3,0] and [2,2] are not.
            return value.optInt(target) > value.optInt(1 - target) && value.optInt(0) > 0 && value.optInt(1) > 0;
        }
        // Reached for any kind not listed; validateState and checkAnswer do not catch it.
        throw new IllegalArgumentException("Unknown manipulation rule");
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, 8dp gives Math.round(22.0) = 22.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared caption style for stage labels; several callers replace the paper background with a
     * button background afterwards.
     */
    public final TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(8f), dp(8f), dp(8f), dp(8f));
        label.setBackground(new FeedbackVisuals.PaperDrawable(label, false));
        return label;
    }

    /**
     * With visualSymbols301, known texts are matched by exact equality in this order and swapped
     * for short fixed lines. Any other text longer than 16 characters gets a generic line. The
     * full text stays as the content description, so screen readers still hear it.
     */
    public final void showFeedback(String text) {
        if (getRoundConfig().optBoolean("visualSymbols301")) {
            TextView feedback = (TextView) findViewById(R.id.workshop_feedback);
            String visual = text.equals(getContext().getString(R.string.zz_sort_unsaved)) ? "没保存好，再试一次"
                    : text.equals(getRoundConfig().optString("repair")) ? "看看标记，换个位置试试"
                    : text.equals(getRoundConfig().optString("hint")) ? "点一下，你选的位置"
                    : text.equals(getRoundConfig().optString("actionFeedback")) ? "摆好了？点做好了"
                    : text.length() > 16 ? "听一听，再看图" : text;
            feedback.setText(visual);
            feedback.setContentDescription(text);
            return;
        }
        // With visualManipulation293, the text is rewritten by the same equality tests, but no
        // content description is kept; unmatched texts pass through unchanged.
        if (getRoundConfig().optBoolean("visualManipulation293")) {
            String kind = getRoundConfig().optString("kind");
            if (text.equals(getRoundConfig().optString("explanation"))) {
                // The explanation depends on kind and target: multi-slot contain or position
                // rounds get the shared all-placed string, deliver prefers its own explanation,
                // and any kind not listed gets the fixed final line.
                text = getValues().length() > 1 && (kind.equals("contain") || kind.equals("position"))
                        ? getContext().getString(R.string.zz_manip_all_placed)
                        : kind.equals("contain")
                        ? getRoundConfig().optInt("target") == 0 ? "球在篮子里啦" : "球在篮子外啦"
                        : kind.equals("position")
                        ? getRoundConfig().optInt("target") == 0 ? "球在桌面上啦" : "球在桌面下啦"
                        : kind.equals("deliver") ? getRoundConfig().optString("explanation", getContext().getString(R.string.zz_manip_all_placed))
                        : kind.equals("picnic") ? "大家都有杯子啦"
                        : "多了一个！";
            } else if (text.equals(getRoundConfig().optString("actionFeedback"))) {
                text = "摆好后，点做好了";
            } else if (text.equals(getRoundConfig().optString("repair"))) {
                text = "再听一遍，换个位置试试";
            } else if (text.equals(getRoundConfig().optString("hint"))) {
                text = kind.equals("add") ? "点小球添一个，点箭头取回" : "点位置，也可以拖过去";
            }
        }
        ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
    }

    /**
     * Repairs a loaded state so that the later code can rely on a valid round, valid values, a
     * bounded history and flags consistent with the values.
     */
    public final void validateState() {
        // An out-of-range round discards the whole state; the empty object then reads as round 0
        // with every other key missing.
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        StateMerger.upgradeTeaching(getRoundConfig(), state, "values", "history", "roundPassed", "completed", "help");
        // Invalid or missing values fall back to a copy of the round's initial layout, so edits
        // never touch the config array.
        if (!isValidValues(getRoundConfig(), getValues())) putState("values", PlayLabWorkshopView.copyArray(getRoundConfig().optJSONArray("initial")));
        JSONArray history = state.optJSONArray("history");
        JSONArray safeHistory = new JSONArray();
        // Keep at most the last 40 valid history entries.
        for (int index = Math.max(0, history == null ? 0 : history.length() - 40); history != null && index < history.length(); index++) {
            if (isValidValues(getRoundConfig(), history.optJSONArray(index))) safeHistory.put(history.optJSONArray(index));
        }
        putState("history", safeHistory);
        // A stored pass or completion is cleared when the values do not actually solve the round.
        if (!isRoundSolved(getRoundConfig(), getValues())) { putState("roundPassed", false); putState("completed", false); }
        // Completion is only kept on the last round.
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) putState("completed", false);
    }

    public final void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }

    /**
     * Applies the current state to every widget. It may run many times per round, so only the
     * first render of a round builds views.
     */
    public final void render() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(getRoundConfig().optString("displayPrompt", getRoundConfig().optString("prompt")));
        // The compact layout for the visual variants shrinks the rule and feedback text and fixes
        // the feedback height at 52dp.
        if (getRoundConfig().optBoolean("visualManipulation293") || getRoundConfig().optBoolean("visualSymbols301")) {
            TextView feedbackText = (TextView) findViewById(R.id.workshop_feedback);
            ((TextView) findViewById(R.id.workshop_rule)).setTextSize(18f);
            feedbackText.setTextSize(12f);
            feedbackText.setMaxLines(2);
            feedbackText.setIncludeFontPadding(false);
            feedbackText.setPadding(dp(4f), 0, dp(4f), 0);
            feedbackText.setBackgroundColor(-1303);
            feedbackText.getLayoutParams().height = dp(52f);
        }
        // The rule text is chosen from sceneType, object and task, with a fixed fallback; the
        // spoken prompt remains the content description.
        if (getRoundConfig().optBoolean("visualSymbols301")) {
            String sceneType = getRoundConfig().optString("sceneType");
            String object = getRoundConfig().optString("object");
            String action = getRoundConfig().optString("task");
            TextView rule = (TextView) findViewById(R.id.workshop_rule);
            rule.setText(sceneType.equals("arrows") ? "跟着箭头走"
                    : object.equals("小兔") ? action.equals("book") ? "小兔去看书" : "小兔去洗手"
                    : object.equals("booksign") ? "书标记放哪里？"
                    : object.equals("washsign") ? "洗手标记放哪里？" : "杯子放哪里？");
            rule.setContentDescription(getRoundConfig().optString("prompt"));
        }
        // Views are rebuilt only when the round changes; later renders skip this block and only
        // update enabled and selected states below.
        if (renderedRound != state.optInt("round")) {
            renderedRound = state.optInt("round");
            stage = (LinearLayout) findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            JSONObject roundConfig = getRoundConfig();
            manipulationView = null;
            board = null;
            // The panel variant replaces the board entirely; exactly one of manipulationView and
            // board is non-null after this block.
            if (getRoundConfig().optBoolean("visualManipulation208")) {
                manipulationView = new ManipulationPanel(getContext(), getRoundConfig(), new ManipulationPanel.ManipulationState() {
                    @Override
                    public boolean isInteractive() {
                        // The captured roundConfig is compared by identity, so a panel left over
                        // from an earlier round stops accepting input once the round changes.
                        return roundConfig == getRoundConfig() && ManipulationGameView.this.isInteractive() && !state.optBoolean("roundPassed");
                    }

                    // Interactivity is checked again here, and placeValue repeats its own guards.
                    @Override public void setValue(int index, int value) { if (isInteractive()) placeValue(index, value); }
                    @Override public JSONArray values() { return getValues(); }
                });
                stage.addView(manipulationView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else {
                board = new BoardView();
                // Direct placement wraps the board in a ZoneLayout with tap targets. A symbolPlace
                // board wraps its content, because ZoneLayout.onMeasure fixes its height; other
                // kinds get 260dp.
                if (isDirectPlacement()) {
                    stage.addView(new ZoneLayout(board), new LayoutParams(MATCH_PARENT, getRoundConfig().optString("kind").equals("symbolPlace") ? WRAP_CONTENT : dp(260f)));
                } else stage.addView(board, new LayoutParams(MATCH_PARENT, dp(160f)));
                String kind = getRoundConfig().optString("kind");
                // Picnic shows three item buttons that choose selectedIndex and three zone buttons
                // that move the chosen item; item 2 is the ball, items 0 and 1 are cups.
                if (kind.equals("picnic")) {
                    LinearLayout objects = new LinearLayout(getContext());
                    stage.addView(objects, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    for (int index = 0; index < 3; index++) {
                        TextView label = createLabel("");
                        label.setTag("im-object:" + index);
                        label.setContentDescription(index == 2 ? "小球" : "杯子");
                        label.setBackground(new ButtonBackground(label, false));
                        Drawable drawable = index == 2 ? new GamePropDrawable(getContext(), "ball") : new CupDrawable(getContext(), "杯子");
                        drawable.setBounds(0, 0, dp(48f), dp(48f));
                        label.setCompoundDrawables(null, drawable, null, null);
                        int selected = index;
                        label.setOnClickListener(view -> { if (isInteractive()) { selectedIndex = selected; render(); } });
                        objects.addView(label, new LayoutParams(0, dp(72f), 1));
                    }
                    LinearLayout zones = new LinearLayout(getContext());
                    stage.addView(zones, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    for (int index = 0; index < 3; index++) {
                        TextView zone = createLabel(getRoundConfig().optJSONArray("zoneLabels").optString(index));
                        zone.setTag("im-zone:" + index);
                        zone.setMinHeight(dp(48f));
                        zone.setBackground(new ButtonBackground(zone, false));
                        int selected = index;
                        // No interactivity check is needed here, because placeValue rejects the
                        // tap when play is locked.
                        zone.setOnClickListener(view -> placeValue(selectedIndex, selected));
                        zones.addView(zone, new LayoutParams(0, WRAP_CONTENT, 1));
                    }
                } else if (!isDirectPlacement() && (kind.equals("contain") || kind.equals("position") || kind.equals("quantity") || kind.equals("deliver"))) {
                    LinearLayout zones = new LinearLayout(getContext());
                    stage.addView(zones, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    for (int index = 0; index < 2; index++) {
                        TextView zone = createLabel(getRoundConfig().optJSONArray("zoneLabels").optString(index));
                        zone.setTag("im-zone:" + index);
                        zone.setMinHeight(dp(56f));
                        zone.setBackground(new ButtonBackground(zone, false));
                        int selected = index;
                        zone.setOnClickListener(view -> placeValue(0, selected));
                        LinearLayout.LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
                        params.setMargins(dp(4f), dp(8f), dp(4f), dp(8f));
                        zones.addView(zone, params);
                    }
                } else if (!isDirectPlacement()) {
                    LinearLayout zones = new LinearLayout(getContext());
                    stage.addView(zones, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    for (int index = 0; index < 2; index++) {
                        LinearLayout column = new LinearLayout(getContext());
                        column.setOrientation(VERTICAL);
                        zones.addView(column, new LayoutParams(0, WRAP_CONTENT, 1));
                        TextView add = createLabel(kind.equals("stack") ? "添一块" : "添一个");
                        add.setContentDescription(getRoundConfig().optJSONArray("zoneLabels").optString(index));
                        add.setTag("im-add:" + index);
                        add.setMinHeight(dp(64f));
                        int selected = index;
                        add.setOnClickListener(view -> placeValue(selected, getValues().optInt(selected) + 1));
                        column.addView(add, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                        ForestActionIcon.applyStyle(add, ForestActionIcon.ForestAction.ADD_BLOCK);
                        TextView remove = createLabel("取回");
                        remove.setTag("im-remove:" + index);
                        remove.setMinHeight(dp(48f));
                        remove.setOnClickListener(view -> placeValue(selected, getValues().optInt(selected) - 1));
                        column.addView(remove, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                        ForestActionIcon.applyStyle(remove, ForestActionIcon.ForestAction.TAKE_BLOCK);
                    }
                }
            }
        }
        // The panel refreshes itself; the board path updates button states and redraws.
        if (manipulationView != null) manipulationView.refresh();
        else {
            String kind = getRoundConfig().optString("kind");
            for (int index = 0; index < (kind.equals("picnic") ? 3 : 2); index++) {
                View object = findViewWithTag("im-object:" + index);
                if (object != null) { object.setEnabled(isInteractive()); object.setSelected(selectedIndex == index); }
                View zone = findViewWithTag("im-zone:" + index);
                // For picnic, the highlighted zone is the one holding the selected item; for other
                // kinds it is the zone in slot 0.
                if (zone != null) { zone.setEnabled(isInteractive()); zone.setSelected(getValues().optInt(kind.equals("picnic") ? selectedIndex : 0) == index); }
                View add = findViewWithTag("im-add:" + index);
                View remove = findViewWithTag("im-remove:" + index);
                // Add and remove buttons are created together, so remove is non-null whenever add
                // is.
                if (add != null) {
                    // Add is enabled only below the limit (default 3), and remove only above 0,
                    // matching isValidValues.
                    add.setEnabled(isInteractive() && getValues().optInt(index) < getRoundConfig().optInt("limit", 3));
                    remove.setEnabled(isInteractive() && getValues().optInt(index) > 0);
                }
            }
            board.setEnabled(isInteractive());
            board.invalidate();
        }
        tracker.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"), !isInteractive());
        // On visualSymbols301 rounds not yet passed, Check stays disabled until slot 0 holds 0 or
        // 1, the same bound the symbolPlace solve rule uses.
        if (getRoundConfig().optBoolean("visualSymbols301") && !state.optBoolean("roundPassed")) findViewById(R.id.workshop_check).setEnabled(isInteractive() && getValues().optInt(0) < 2);
        findViewById(R.id.workshop_undo).setEnabled(isInteractive() && state.optJSONArray("history").length() > 0);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset}) findViewById(id).setEnabled(isInteractive());
        // The auto-hear timer runs only while the round is playable and not yet passed.
        roundTimer.update(state.optInt("round"), isInteractive() && !state.optBoolean("roundPassed"));
    }

    /**
     * Returns null when the round index is outside the array; validateState resets the state
     * before that can reach render.
     */
    public final JSONObject getRoundConfig() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }

    /**
     * Restores the initial layout and pushes the replaced values onto history first, so a reset
     * can itself be undone.
     */
    public final void reset() {
        if (!isInteractive()) return;
        JSONObject before = copyState();
        state.optJSONArray("history").put(PlayLabWorkshopView.copyArray(getValues()));
        // History is capped at 40 entries by dropping the oldest, the same bound validateState
        // uses.
        if (state.optJSONArray("history").length() > 40) state.optJSONArray("history").remove(0);
        putState("values", PlayLabWorkshopView.copyArray(getRoundConfig().optJSONArray("initial")));
        putState("roundPassed", false);
        boolean saved = saveRound(before, false);
        render();
        // Feedback is cleared only on success, so a failed save leaves the unsaved message
        // visible.
        if (saved) showFeedback("");
    }

    // Persists the current state; on failure the previous state is restored.
    public final boolean saveRound(JSONObject next, boolean enteringLast) {
        StateMerger.syncRoundState(config, state);
        // A save fails when the view is detached, the host gate is inactive, or the host's
        // saveState returns false; enteringLast is passed through to the host.
        if (detached || !gate.isActive() || !gate.saveState(copyState(), enteringLast)) {
            state = next;
            showFeedback(getContext().getString(R.string.zz_sort_unsaved));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, next, state, enteringLast);
        return true;
    }

    public void stop() { stopWithMode(true); }

    /**
     * Cancels in-progress interaction: pending zone taps on visualSymbols301 boards, the panel
     * press, and speech. Silent mode releases the tracker; otherwise the panel is reset.
     */
    public void stopWithMode(boolean silent) {
        if (getRoundConfig().optBoolean("visualSymbols301") && board != null) {
            if (board.getParent() instanceof ZoneLayout) ((ZoneLayout) board.getParent()).resetZones();
        }
        if (manipulationView != null) manipulationView.clearPress();
        if (speaker != null) speaker.stopListening();
        if (silent) tracker.release();
        else tracker.resetPanel();
    }

    /**
     * Pops the newest history entry back into values. Because the snapshot is a copy, a failed
     * save restores both the popped entry and the old values.
     */
    public final void undo() {
        if (!isInteractive() || state.optJSONArray("history").length() == 0) return;
        JSONObject before = copyState();
        JSONArray history = state.optJSONArray("history");
        // JSONArray.remove returns the removed element, which is the stored values array.
        putState("values", history.remove(history.length() - 1));
        putState("roundPassed", false);
        boolean saved = saveRound(before, false);
        render();
        if (saved) showFeedback("");
    }

    public final JSONArray getValues() { return state.optJSONArray("values"); }

    /**
     * A fresh voice presenter is created on each attach, and render re-enables controls now that
     * detached is false.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        speaker = new SortVoicePresenter(getContext());
        render();
    }

    @Override
    public void onDetachedFromWindow() {
        // The flag is set before stop so that any render or touch during teardown already sees a
        // non-interactive view.
        detached = true;
        stop();
        if (speaker != null) { speaker.cancel(); speaker = null; }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stops activity non-silently, and the following render disables every
        // control through isInteractive.
        unfocused = !hasFocus;
        if (!hasFocus) stopWithMode(false);
        render();
    }

    public void onWindowVisible() { unfocused = false; render(); }

    /**
     * Play is allowed only while attached, focused, the host gate is active and the game is not
     * completed.
     */
    public final boolean isInteractive() {
        return !detached && !unfocused && gate.isActive() && !state.optBoolean("completed");
    }

    /**
     * Central move: validates, records undo history, saves and redraws. A passed round locks
     * values until checkAnswer advances.
     */
    public final void placeValue(int index, int value) {
        if (!isInteractive() || state.optBoolean("roundPassed") || index < 0 || index >= getValues().length()) return;
        // Re-selecting the current value is ignored, so no duplicate history entry is stored.
        if (getValues().optInt(index) == value) return;
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        // put throws only for values JSON cannot hold, so the move is simply dropped.
        try { next.put(index, value); } catch (JSONException fatal) { return; }
        // An out-of-range move leaves state untouched and shows the round's limitHint as guidance.
        if (!isValidValues(getRoundConfig(), next)) {
            showFeedback(getRoundConfig().optString("limitHint"));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.GUIDE);
            return;
        }
        JSONObject before = copyState();
        JSONArray history = state.optJSONArray("history");
        history.put(PlayLabWorkshopView.copyArray(getValues()));
        if (history.length() > 40) history.remove(0);
        putState("values", next);
        putState("roundPassed", false);
        boolean saved = saveRound(before, false);
        render();
        if (saved) {
            // The board path shows the round's action feedback; the panel path clears the text.
            showFeedback(manipulationView == null ? getRoundConfig().optString("actionFeedback") : "");
            // The bounce animation needs a window, so it is skipped after detach.
            if (isAttachedToWindow()) tracker.bounceView(manipulationView == null ? board : manipulationView);
        }
    }

    /**
     * Has three branches: a passed round advances to the next one, an unsolved round shows the
     * repair text, and a newly solved round is marked passed and saved.
     */
    public final void checkAnswer() {
        if (!isInteractive()) return;
        JSONObject before = copyState();
        // A second press after success advances. This cannot run past the end, because solving the
        // last round sets completed, which makes isInteractive false.
        if (state.optBoolean("roundPassed")) {
            int answer = getValues().optInt(0);
            putState("round", state.optInt("round") + 1);
            // getRoundConfig already returns the new round here, so it is the new round that
            // decides whether the previous slot-0 answer is kept; BoardView passes
            // retainedPosition to the symbol renderer.
            if (getRoundConfig().optBoolean("retainPreviousPosition")) putState("retainedPosition", answer);
            putState("values", PlayLabWorkshopView.copyArray(getRoundConfig().optJSONArray("initial")));
            putState("history", new JSONArray());
            putState("roundPassed", false);
            if (saveRound(before, false)) showFeedback("");
            render();
        } else if (!isRoundSolved(getRoundConfig(), getValues())) {
            showFeedback(getRoundConfig().optString("repair"));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            if (getRoundConfig().optString("kind").equals("symbolPlace") && speaker != null) speaker.startListening(getRoundConfig().optString("repair"));
        } else {
            // Only the last round sets completed and tells the host that the final state is being
            // entered.
            boolean last = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
            putState("roundPassed", true);
            putState("completed", last);
            boolean saved = saveRound(before, last);
            render();
            if (saved) {
                showFeedback(getRoundConfig().optString("explanation"));
                if (getRoundConfig().optString("kind").equals("symbolPlace") && speaker != null) speaker.startListening(getRoundConfig().optString("explanation"));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
                if (isAttachedToWindow()) tracker.startPulse(manipulationView == null ? board : manipulationView);
            }
        }
    }

    public final JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); }

    /**
     * Direct placement needs both the config presentation flag and a kind of symbolPlace, contain
     * or position.
     */
    public final boolean isDirectPlacement() {
        return "directPlacement".equals(config.optString("presentation"))
                && (getRoundConfig().optString("kind").equals("symbolPlace")
                || getRoundConfig().optString("kind").equals("contain")
                || getRoundConfig().optString("kind").equals("position"));
    }

    /**
     * Draws the current round's scene from the live values on each draw, so any render or
     * invalidate reflects the latest state.
     */
    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Drawable basketDrawable;
        public final Drawable ballDrawable;
        public final Drawable[] zoneDrawables = new Drawable[2];
        public final SymbolSceneRenderer symbolRenderer;
        public Drawable objectDrawable;

        public BoardView() {
            super(ManipulationGameView.this.getContext());
            basketDrawable = new GamePropDrawable(getContext(), "basket");
            ballDrawable = new GamePropDrawable(getContext(), "ball");
            symbolRenderer = new SymbolSceneRenderer(getContext());
            // Deliver drawables are built once per board; this is enough because the stage and
            // board are rebuilt each round.
            if (getRoundConfig().optString("kind").equals("deliver")) {
                for (int index = 0; index < 2; index++) zoneDrawables[index] = new CastMemberDrawable(getContext(), getRoundConfig().optJSONArray("zoneLabels").optString(index));
                objectDrawable = new GamePropDrawable(getContext(), getRoundConfig().optString("object"));
            }
            setTag("im-board");
            setFocusable(true);
            setContentDescription(getRoundConfig().optString("prompt"));
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            String kind = getRoundConfig().optString("kind");
            paint.setColor(getContext().getColor(R.color.zz_reading_paper));
            canvas.drawRoundRect(dp(4f), dp(4f), width - dp(4f), height - dp(4f), dp(22f), dp(22f), paint);
            if (kind.equals("symbolPlace")) symbolRenderer.drawScene(canvas, getRoundConfig(), getValues().optInt(0), state.optInt("retainedPosition", 0), width, height);
            else if (kind.equals("deliver")) {
                // Two characters stand at 25% and 75% of the width; the object is drawn under the
                // one whose index equals slot 0, and a value above 1 draws it centred between
                // them.
                for (int index = 0; index < 2; index++) {
                    float x = width * (index == 0 ? .25f : .75f);
                    drawCenteredDrawable(canvas, zoneDrawables[index], x, height * .44f, Math.min(width * .3f, height * .65f));
                    if (getValues().optInt(0) == index) drawCenteredDrawable(canvas, objectDrawable, x, height * .77f, Math.min(width * .18f, height * .27f));
                }
                if (getValues().optInt(0) > 1) drawCenteredDrawable(canvas, objectDrawable, width * .5f, height * .78f, Math.min(width * .18f, height * .27f));
            } else if (kind.equals("quantity")) {
                for (int index = 0; index < 2; index++) {
                    float x = width * (index == 0 ? .25f : .75f);
                    int count = getRoundConfig().optJSONArray("counts").optInt(index);
                    paint.setColor(getContext().getColor(R.color.zz_mw_wood_dark));
                    canvas.drawRoundRect(x - width * .21f, height * .78f, x + width * .21f, height * .86f, dp(12f), dp(12f), paint);
                    // A single ball is drawn larger than a group, unless reverseSizes flips the
                    // relation.
                    float size = count == 1 ? width * .22f : width * .12f;
                    if (getRoundConfig().optBoolean("reverseSizes")) size = count == 1 ? width * .12f : width * .17f;
                    for (int item = 0; item < count; item++) {
                        // Balls in a group alternate left and right of the zone centre; the first
                        // two sit low and later ones high. For a count of 3, items 0 and 1 are at
                        // 0.63 of the height and item 2 at 0.30, left of centre.
                        float local = count == 1 ? x : x + (item % 2 == 0 ? -.11f : .11f) * width;
                        drawCenteredDrawable(canvas, ballDrawable, local, height * (count == 1 ? .52f : item < 2 ? .63f : .30f), Math.min(size, height * .32f));
                    }
                    // The zone chosen by slot 0 gets an accent outline; the paint style is set
                    // back to fill afterwards.
                    if (getValues().optInt(0) == index) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(4f));
                        paint.setColor(getContext().getColor(R.color.zz_game_accent));
                        canvas.drawRoundRect(x - width * .22f, height * .06f, x + width * .22f, height * .90f, dp(16f), dp(16f), paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                }
            } else if (kind.equals("picnic")) {
                for (int index = 0; index < 3; index++) {
                    // Zones are centred in thirds: for a width of 300, x is 50, 150 and 250.
                    float x = width * (index + .5f) / 3f;
                    drawCenteredDrawable(canvas, index == 2 ? basketDrawable : new CastMemberDrawable(getContext(), getRoundConfig().optJSONArray("zoneLabels").optString(index)), x, height * .43f, Math.min(width * .25f, height * .60f));
                    int before = 0;
                    // Items in the same zone are spread by a running counter, so the first sits
                    // 0.035 of the width left of centre and the second 0.035 right.
                    for (int item = 0; item < 3; item++) {
                        if (getValues().optInt(item) != index) continue;
                        drawCenteredDrawable(canvas, item == 2 ? ballDrawable : new CupDrawable(getContext(), "杯子"), x + (before - .5f) * width * .07f, height * .78f, width * .10f);
                        before++;
                    }
                }
            } else if (kind.equals("contain")) {
                // The basket sits at 27% of the width, or at 73% when swap is set. A slot-0 value
                // of 0 puts the ball in the basket; otherwise it is drawn on the opposite side.
                float basketX = width * (getRoundConfig().optBoolean("swap") ? .73f : .27f);
                drawCenteredDrawable(canvas, basketDrawable, basketX, height * .53f, Math.min(width * .44f, height * .78f));
                float ballX = getValues().optInt(0) == 0 ? basketX : width * (1f - (getRoundConfig().optBoolean("swap") ? .73f : .27f));
                drawCenteredDrawable(canvas, ballDrawable, ballX, getValues().optInt(0) == 0 ? height * .48f : height * .73f, width * .18f);
            } else if (kind.equals("position")) {
                float tableLeft = width * .22f, tableRight = width * .78f, tableTop = height * .50f;
                paint.setColor(getContext().getColor(R.color.zz_mw_wood));
                canvas.drawRoundRect(tableLeft, tableTop, tableRight, tableTop + dp(14f), dp(6f), dp(6f), paint);
                canvas.drawRect(tableLeft + dp(10f), tableTop, tableRight - (tableRight - tableLeft) * .8f, height * .88f, paint);
                canvas.drawRect(tableRight - dp(24f), tableTop, tableRight - dp(10f), height * .88f, paint);
                // A value of 0 draws the ball on the tabletop; otherwise it sits below the table.
                drawCenteredDrawable(canvas, ballDrawable, width * .5f, getValues().optInt(0) == 0 ? tableTop - width * .10f : height * .77f, width * .19f);
            } else {
                for (int index = 0; index < 2; index++) {
                    float x = width * (index == 0 ? .27f : .73f);
                    float baseY = height * .82f;
                    paint.setColor(getContext().getColor(R.color.zz_mw_wood_dark));
                    canvas.drawRoundRect(x - width * .19f, baseY, x + width * .19f, baseY + dp(8f), dp(4f), dp(4f), paint);
                    if (kind.equals("stack")) {
                        for (int block = 0; block < getValues().optInt(index); block++) {
                            // Each block is 0.18 of the height tall and stacked up from the base:
                            // block 0 spans from baseY minus 0.18h to baseY, block 1 sits above
                            // it, and so on.
                            float blockHeight = height * .18f;
                            int color = getContext().getColor(index == 0 ? R.color.zz_sort_blue : R.color.zz_sort_red);
                            float top = baseY - (block + 1) * blockHeight;
                            float bottom = baseY - block * blockHeight - dp(3f);
                            paint.setColor(getContext().getColor(R.color.zz_mw_wood_dark));
                            canvas.drawRoundRect(x - width * .12f, top + dp(3f), x + width * .12f, bottom + dp(3f), dp(6f), dp(6f), paint);
                            // A vertical gradient runs from the colour blended 35% toward white at
                            // the top to the pure colour at the bottom, and a thin lighter strip
                            // then marks the top edge.
                            paint.setShader(new LinearGradient(0, top, 0, bottom, ColorUtils.blendARGB(color, Color.WHITE, .35f), color, Shader.TileMode.CLAMP));
                            canvas.drawRoundRect(x - width * .12f, top, x + width * .12f, bottom, dp(6f), dp(6f), paint);
                            paint.setShader(null);
                            paint.setColor(ColorUtils.blendARGB(color, Color.WHITE, .65f));
                            canvas.drawRoundRect(x - width * .10f, top + dp(3f), x + width * .10f, top + dp(6f), dp(2f), dp(2f), paint);
                        }
                    } else for (int ball = 0; ball < getValues().optInt(index); ball++) {
                        // The first two balls sit side by side low in the column; every later ball
                        // is drawn centred high, at the same spot.
                        float offset = (ball == 0 ? -.09f : ball == 1 ? .09f : 0f) * width;
                        drawCenteredDrawable(canvas, ballDrawable, x + offset, height * (ball < 2 ? .64f : .31f), Math.min(width * .16f, height * .26f));
                    }
                }
                if (kind.equals("stack")) {
                    // The pointer triangle over the target column marks which stack must end up
                    // taller.
                    float targetX = width * (getRoundConfig().optInt("target") == 0 ? .27f : .73f);
                    paint.setColor(getContext().getColor(R.color.zz_game_accent));
                    android.graphics.Path pointer = new android.graphics.Path();
                    pointer.moveTo(targetX, height * .16f);
                    pointer.lineTo(targetX - width * .04f, height * .08f);
                    pointer.lineTo(targetX + width * .04f, height * .08f);
                    pointer.close();
                    canvas.drawPath(pointer, paint);
                }
            }
            // Drawn last, so the tracker's sparkle appears above the scene.
            tracker.drawSparkle(canvas, width, height);
        }

        /**
         * Square bounds are centred on the point: x=100, y=50, size=40 give (80, 30, 120, 70).
         */
        public void drawCenteredDrawable(Canvas canvas, Drawable drawable, float x, float y, float size) {
            float half = size / 2f;
            drawable.setBounds(Math.round(x - half), Math.round(y - half), Math.round(x + half), Math.round(y + half));
            drawable.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // In direct placement the ZoneLayout overlays handle taps, so the board ignores
            // touches; otherwise it consumes the whole gesture and acts on ACTION_UP.
            if (!isInteractive() || isDirectPlacement()) return false;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                String kind = getRoundConfig().optString("kind");
                int index = 0;
                int amount;
                if (kind.equals("contain")) {
                    // Tapping the basket's side gives 0. Without swap, the basket is on the left
                    // and a left tap gives 0; with swap, a left tap gives 1.
                    boolean ball = (event.getX() < getWidth() / 2f) == getRoundConfig().optBoolean("swap");
                    amount = ball ? 1 : 0;
                } else if (kind.equals("position")) amount = event.getY() < getHeight() * .5f ? 0 : 1;
                else if (kind.equals("quantity") || kind.equals("deliver")) amount = event.getX() < getWidth() / 2f ? 0 : 1;
                else if (kind.equals("picnic")) { index = selectedIndex; amount = Math.min(2, (int) (event.getX() * 3f / getWidth())); }
                else { index = event.getX() < getWidth() / 2f ? 0 : 1; amount = getValues().optInt(index) + 1; }
                placeValue(index, amount);
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Overlays two tap targets on the board, placed over the positions the board draws, and each
     * one writes its index into slot 0.
     */
    public final class ZoneLayout extends FrameLayout {
        public final View[] zoneViews = new View[2];
        public final TapGestureTracker[] zoneHandlers = new TapGestureTracker[2];

        public ZoneLayout(BoardView child) {
            super(ManipulationGameView.this.getContext());
            addView(child, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The round is captured at construction, so the handlers ignore input once the game
            // has moved to another round.
            int savedRound = state.optInt("round");
            for (int index = 0; index < 2; index++) {
                View zone = new View(getContext());
                zone.setTag("im-zone:" + index);
                zone.setContentDescription(getRoundConfig().optJSONArray("zoneLabels").optString(index));
                zone.setFocusable(true);
                zone.setBackground(getRoundConfig().optBoolean("visualSymbols301") ? new DotIndicatorDrawable(zone)
                        : getRoundConfig().optString("kind").equals("symbolPlace") ? new SelectionMarkerDrawable(zone) : new SelectionRingDrawable(zone));
                int selected = index;
                zone.setOnClickListener(view -> { if (savedRound == state.optInt("round")) placeValue(0, selected); });
                TapGestureTracker tracker = new TapGestureTracker(zone);
                zoneHandlers[index] = tracker;
                // Every event is consumed. A click is only performed when the tap tracker reports
                // a completed tap, and pressed state is shown only on ACTION_DOWN.
                zone.setOnTouchListener((view, event) -> {
                    if (!isInteractive() || savedRound != state.optInt("round")) { tracker.cancelTap(); view.setPressed(false); return true; }
                    boolean active = tracker.handleTouch(event);
                    view.setPressed(event.getActionMasked() == MotionEvent.ACTION_DOWN);
                    if (active) view.performClick();
                    return true;
                });
                zoneViews[index] = zone;
                addView(zone, new LayoutParams(dp(72f), dp(72f)));
            }
        }

        /**
         * Called from stopWithMode to drop half-finished taps and clear the pressed highlight.
         */
        public void resetZones() { for (int index = 0; index < 2; index++) { zoneHandlers[index].cancelTap(); zoneViews[index].setPressed(false); } }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            float width = getWidth(), height = getHeight();
            for (int index = 0; index < 2; index++) {
                float x, y;
                if (getRoundConfig().optString("kind").equals("symbolPlace")) {
                    PointF position = SymbolSceneRenderer.scenePosition(getRoundConfig(), index, width, height);
                    x = position.x; y = position.y;
                } else if (getRoundConfig().optString("kind").equals("contain")) {
                    boolean swap = getRoundConfig().optBoolean("swap");
                    float basketX = swap ? .73f : .27f;
                    x = (index == 0 ? basketX : 1f - basketX) * width;
                    y = index == 0 ? height * .48f : height * .73f;
                } else {
                    x = width * .5f;
                    y = index == 0 ? height * .50f - width * .10f : height * .77f;
                }
                // symbolPlace zones scale with the board but never drop below 72dp; other kinds
                // use a fixed 72dp.
                int size = getRoundConfig().optString("kind").equals("symbolPlace") ? Math.max(dp(72f), Math.round(Math.min(width * .23f, height * .29f))) : dp(72f);
                zoneViews[index].measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                int zoneLeft = Math.round(x - size / 2f), zoneTop = Math.round(y - size / 2f);
                zoneViews[index].layout(zoneLeft, zoneTop, zoneLeft + size, zoneTop + size);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // symbolPlace boards are 85% of the available width tall, clamped between the min and
            // max board dimensions; other kinds keep the parent's height spec.
            if (getRoundConfig().optString("kind").equals("symbolPlace")) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int target = Math.min(getResources().getDimensionPixelSize(R.dimen.zz_symbol_board_max),
                        Math.max(getResources().getDimensionPixelSize(R.dimen.zz_symbol_board_min), Math.round(width * .85f)));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY));
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
