/*
 * Runs a multi-round science experiment game whose progress lives in a mutable JSON state object,
 * checked against a JSON spec holding the rounds. Prediction rounds (float or magnet) walk the
 * player through predicting, observing, recording the result and comparing it with the prediction.
 * Shadow rounds ask the player to place a lamp or object at one of three positions until the
 * shadow reaches a target. Player actions edit state through chooseValue, runObservation, undo,
 * resetRound and onCheck; each one snapshots state, edits it, then saves through commitState,
 * which rolls back on failure, and refreshView redraws. Timed observations and speech are tied to
 * requestToken, so late callbacks are dropped and lifecycle calls cancel them by bumping it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a child filter, accepts passes every view not tagged as a choice, and passes choice views
 * only while an answer can still be given and pressing check would not yet make progress.
 */
public final class ExperimentWidget extends LinearLayout implements ViewCoachHint.ChildFilter {
    /**
     * When true the widget owns its speaker: onAttachedToWindow creates a new one after a detach,
     * and onDetachedFromWindow closes it.
     */
    public final boolean speechEnabled;
    public final DragController hud;

    public final GameSaver.SortGameHost session;

    public final GameExperienceView.Scheduler scheduler;

    public WorkshopGameView.SpeechEngine speaker;

    public BoardView board;
    public LinearLayout choiceContainer;
    public TextView promptText;
    public ExperimentRenderer renderer;
    /**
     * -1 means nothing to draw, values from 0 to 1 are animation progress, and 1 is a finished
     * observation; BoardView treats negatives as 0 and hides the light ray and shadow while
     * negative.
     */
    public float shadowProgress = -1f;
    public JSONObject state;
    public final JSONObject spec;
    /**
     * busy blocks interaction during an observation or speech; stopped and detached make pending
     * callbacks and commits give up; silent keeps updateInstruction from touching the hint line;
     * hasUnsavedChanges records that the last save failed.
     */
    public boolean busy, stopped, detached, silent, hasUnsavedChanges;
    /**
     * Incremented when an async request starts and again when it finishes or is cancelled; a
     * callback acts only if its captured token still equals this value, so at most one request is
     * live.
     */
    public int requestToken;
    public ExperimentWidget(Context c, JSONObject e, JSONObject s, GameSaver.SortGameHost sess, WorkshopGameView.SpeechEngine sp, GameExperienceView.Scheduler sch, boolean speech) {
        super(c);
        spec = e;
        // The stored state is migrated against the spec first; normalizeState below then repairs
        // anything the migration leaves inconsistent.
        state = StateMerger.migrateRoundPlan(e, s);
        session = sess;
        speaker = sp;
        scheduler = sch;
        speechEnabled = speech;
        setOrientation(VERTICAL);
        LayoutInflater.from(c).inflate(R.layout.zz_game_experience, this, true);
        hud = new DragController(this, "naturelab");
        // Must run before buildViews, because refreshView reads the observations and history
        // arrays directly and would throw on a state that lacks them.
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> resetRound());
        findViewById(R.id.workshop_hear).setOnClickListener(v -> speakPrompt());
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            // The hint shows the round's explanation text through the drag controller's tip, and
            // only while interaction is allowed.
            if (canInteract()) hud.showTip(currentRound().optString("explanation"));
        });
        buildViews();
    }

    /**
     * Only the first round's kind is inspected; later rounds are assumed to match.
     */
    public static boolean isExperimentSpec(JSONObject spec) {
        JSONArray r = spec.optJSONArray("rounds");
        return r != null && r.length() > 0 && "experiment".equals(r.optJSONObject(0).optString("kind"));
    }

    /**
     * Indexes rounds by state.round, which normalizeState keeps in range; a missing round key
     * reads as 0.
     */
    private JSONObject currentRound() { return spec.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
    private JSONArray values() { return state.optJSONArray("values"); }
    public final boolean isShadowMode() { return "shadow".equals(currentRound().optString("mode")); }

    /**
     * Maps mode and material to the correct answer index, matching getChoiceLabel: 0 is float or
     * pull, 1 is sink or stay. For example float with cork gives 0 and magnet with copper gives 1.
     * Any other pairing, shadow mode included, gives -1, which isObservedCurrent treats as no
     * valid answer.
     */
    public static int expectedResult(JSONObject r) {
        String mode = r.optString("mode"), material = r.optString("material");
        if (mode.equals("float")) {
            if (material.equals("cork") || material.equals("wood")) return 0;
            if (material.equals("copper") || material.equals("iron")) return 1;
        } else if (mode.equals("magnet")) {
            if (material.equals("iron")) return 0;
            if (material.equals("copper") || material.equals("wood") || material.equals("cork")) return 1;
        }
        return -1;
    }

    /**
     * In lamp-controlled rounds the shadow lands opposite the lamp, so 0 maps to 2, 1 to 1 and 2
     * to 0; when the object is moved the shadow follows it and the setting is returned unchanged.
     */
    public static int mirrorSetting(JSONObject r, int setting) {
        return "lamp".equals(r.optString("control")) ? 2 - setting : setting;
    }

    /**
     * values must hold exactly three integral numbers: 1.0 passes, but 1.5 or the string 1 fails.
     * Shadow rounds allow 0 to 2 in slot 0 and require -1 in slots 1 and 2; other rounds allow -1
     * to 1 in every slot, where -1 means not yet chosen.
     */
    public static boolean isValidValues(JSONObject r, JSONArray v) {
        if (v == null || v.length() != 3) return false;
        for (int i = 0; i < 3; i++) {
            Object number = v.opt(i);
            if (!(number instanceof Number)) return false;
            double value = ((Number) number).doubleValue();
            // Comparing against the truncated int rejects fractional numbers, which optInt below
            // would otherwise truncate without complaint.
            if (value != ((Number) number).intValue()) return false;
            int n = v.optInt(i);
            if ("shadow".equals(r.optString("mode"))) {
                if ((i == 0 && (n < 0 || n > 2)) || (i != 0 && n != -1)) return false;
            } else if (n < -1 || n > 1) return false;
        }
        return true;
    }

    /**
     * An observation is current only if it was made in the current mode and still matches the
     * present values. In shadow rounds its setting must equal slot 0 and its result the mirrored
     * setting, so moving the lamp invalidates it. In prediction rounds a prediction must exist,
     * and the observation must hold that same prediction, the round's material and the expected
     * result.
     */
    public static boolean isObservedCurrent(JSONObject r, JSONObject s) {
        JSONArray v = s.optJSONArray("values");
        JSONObject o = s.optJSONObject("observed");
        if (!isValidValues(r, v) || o == null || !o.optString("mode").equals(r.optString("mode"))) return false;
        if ("shadow".equals(r.optString("mode"))) {
            return o.optInt("setting", -1) == v.optInt(0) && o.optInt("result", -1) == mirrorSetting(r, v.optInt(0));
        }
        return v.optInt(0) >= 0 && o.optInt("prediction", -1) == v.optInt(0) &&
                o.optString("material").equals(r.optString("material")) && expectedResult(r) >= 0 &&
                o.optInt("result", -1) == expectedResult(r);
    }

    /**
     * Prediction rounds are solved when slot 1 records the real result and slot 2 says correctly
     * whether the prediction matched: with expected 0 and prediction 1, slot 1 must be 0 and slot
     * 2 must be 1. Shadow rounds need every stored observation valid, at least two distinct
     * positions tried, and the current setting putting the shadow on the target.
     */
    public static boolean isRoundSolved(JSONObject r, JSONObject s) {
        if (!isObservedCurrent(r, s)) return false;
        JSONArray v = s.optJSONArray("values");
        if (!"shadow".equals(r.optString("mode"))) {
            return v.optInt(1) == expectedResult(r) && v.optInt(2) == (v.optInt(0) == expectedResult(r) ? 0 : 1);
        }
        JSONArray observations = s.optJSONArray("observations");
        if (observations == null) return false;
        int seen = 0;
        for (int i = 0; i < observations.length(); i++) {
            JSONObject observation = observations.optJSONObject(i);
            if (observation == null) return false;
            int setting = observation.optInt("setting", -1);
            if (setting < 0 || setting > 2 ||
                    observation.optInt("result", -1) != mirrorSetting(r, setting)) return false;
            // A bit mask of the positions tried; observing settings 0 and 2 gives 0b101, whose
            // bitCount is 2.
            seen |= 1 << setting;
        }
        return Integer.bitCount(seen) >= 2 && mirrorSetting(r, v.optInt(0)) == r.optInt("target", -1);
    }

    /**
     * Repairs state in place so the rest of the widget can rely on a valid round index, three
     * valid values, an observation only when current, observations without duplicates, a history
     * array, and pass and complete flags backed by the evidence. Runs on construction, after undo
     * and after advancing a round.
     */
    private void normalizeState() {
        // An out-of-range round discards the whole state, restarting at round 0 with default
        // values.
        if (state.optInt("round") < 0 || state.optInt("round") >= spec.optJSONArray("rounds").length())
            state = new JSONObject();
        StateMerger.upgradeTeaching(currentRound(), state, "values", "observed", "observations", "history", "roundPassed", "completed");
        if (!isValidValues(currentRound(), values())) {
            // Shadow rounds start with the setting at the middle position 1, prediction rounds
            // with nothing chosen; an older observation cannot belong to these fresh values.
            putState("values", new JSONArray().put(isShadowMode() ? 1 : -1).put(-1).put(-1));
            state.remove("observed");
        }
        if (!isObservedCurrent(currentRound(), state)) state.remove("observed");
        JSONArray observations = state.optJSONArray("observations");
        JSONArray cleaned = new JSONArray();
        int seen = 0;
        // Keeps only observation objects with a setting from 0 to 2 and a result that fits the
        // current round's mirroring, and only the first one per setting; for settings 1, 1, 0 the
        // cleaned list keeps the first 1 and the 0.
        for (int i = 0; observations != null && i < observations.length(); i++) {
            JSONObject observation = observations.optJSONObject(i);
            if (observation == null) continue;
            int setting = observation.optInt("setting", -1);
            if (setting < 0 || setting > 2 ||
                    observation.optInt("result", -1) != mirrorSetting(currentRound(), setting)) continue;
            int bit = 1 << setting;
            if ((seen & bit) == 0) { cleaned.put(observation); seen |= bit; }
        }
        putState("observations", cleaned);
        if (state.optJSONArray("history") == null) putState("history", new JSONArray());
        // The flags may not claim success the evidence does not support, and completed stays false
        // on every round before the last.
        if (!isRoundSolved(currentRound(), state)) {
            putState("roundPassed", false);
            putState("completed", false);
        }
        if (state.optInt("round") < spec.optJSONArray("rounds").length() - 1) putState("completed", false);
        // An observation that is still current is drawn in full; otherwise nothing is drawn.
        shadowProgress = isObservedCurrent(currentRound(), state) ? 1f : -1f;
    }

    /**
     * Rebuilds the stage for the current round: prompt card, board, and an empty choice container
     * for refreshView to fill. onCheck calls it again after advancing, because the board height
     * and the text styling depend on whether the new round is visual.
     */
    private void buildViews() {
        TextView rule = findViewById(R.id.workshop_rule);
        // displayPrompt is preferred for the title, with prompt as the fallback; visual rounds
        // also use prompt as the title's spoken description.
        rule.setText(currentRound().optString("displayPrompt", currentRound().optString("prompt")));
        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        promptText = createCard("");
        stage.addView(promptText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        board = new BoardView();
        board.setTag("exp-board");
        stage.addView(board, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                isVisualExperiment() ? ViewGroup.LayoutParams.WRAP_CONTENT : getDimenPx(R.dimen.zz_exp_board)));
        if (isVisualExperiment()) {
            renderer = new ExperimentRenderer(getContext());
            promptText.setTextSize(15f); promptText.setPadding(0,0,0,0); promptText.setMinHeight(dpToPx(28)); promptText.setBackgroundColor(0xfffffae9);
            TextView title = findViewById(R.id.workshop_rule); title.setTextSize(18f); title.setContentDescription(currentRound().optString("prompt"));
            TextView hint = findViewById(R.id.workshop_feedback); hint.setTextSize(14f); hint.setGravity(android.view.Gravity.CENTER); hint.setPadding(4,0,4,0); hint.setMinHeight(dpToPx(40)); hint.setBackgroundColor(0xfffffae9);
        }
        choiceContainer = new LinearLayout(getContext());
        choiceContainer.setOrientation(VERTICAL);
        stage.addView(choiceContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshView();
    }

    /**
     * Derives all choices and control states from state alone, so it can be called after any
     * change; it returns early until buildViews has created the board.
     */
    private void refreshView() {
        if (board == null) return;
        boolean matches = isObservedCurrent(currentRound(), state);
        boolean solved = state.optBoolean("roundPassed");
        boolean editable = canAnswer();
        choiceContainer.removeAllViews();
        // Visual rounds hand off to updateInstruction for picture tiles. Shadow rounds list three
        // position buttons for slot 0. Prediction rounds show predict buttons, then after
        // observing show record buttons for slot 1 and, once slot 1 is set, same or different
        // buttons for slot 2.
        if (isVisualExperiment()) {
            updateInstruction(matches, solved, editable);
        } else if (isShadowMode()) {
            promptText.setText(formatText(R.string.zz_exp_shadow_status,
                    formatText("lamp".equals(currentRound().optString("control")) ? R.string.zz_exp_lamp : R.string.zz_exp_object),
                    getPositionName(currentRound().optInt("target")),
                    state.optJSONArray("observations").length()));
            for (int choice = 0; choice < 3; choice++) addChoiceButton(getPositionName(choice), 0, choice, editable);
        } else {
            promptText.setText(formatText(matches ? R.string.zz_exp_record_title : R.string.zz_exp_predict_title,
                    currentRound().optString("specimen")));
            if (!matches) {
                for (int choice = 0; choice < 2; choice++) addChoiceButton(getChoiceLabel(choice), 0, choice, editable);
            } else {
                choiceContainer.addView(createCard(formatText(R.string.zz_exp_prediction_saved,
                        getChoiceLabel(values().optInt(0)))));
                for (int choice = 0; choice < 2; choice++) addChoiceButton(getChoiceLabel(choice), 1, choice, editable);
                if (values().optInt(1) >= 0) {
                    choiceContainer.addView(createCard(formatText(R.string.zz_exp_compare)));
                    for (int choice = 0; choice < 2; choice++)
                        addChoiceButton(formatText(choice == 0 ? R.string.zz_exp_same : R.string.zz_exp_different),
                                2, choice, editable);
                }
            }
        }
        // hud.updateRound may rewrite the feedback line, so for visual rounds the text set by
        // updateInstruction is put back, unless an unsaved warning must replace it.
        CharSequence previousFeedback = ((TextView) findViewById(R.id.workshop_feedback)).getText();
        hud.updateRound(state.optInt("round"), spec.optJSONArray("rounds").length(), solved,
                state.optBoolean("completed"), !canInteract());
        if (isVisualExperiment()) {
            TextView feedback = findViewById(R.id.workshop_feedback);
            if (!TextUtils.equals(feedback.getText(), previousFeedback)) feedback.setText(previousFeedback);
            if (hasUnsavedChanges) {
                showFeedback(R.string.zz_sort_unsaved);
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            }
        }
        // Before an observation the check button starts one, after it the button confirms the
        // answers; once solved the label is not changed here.
        if (!solved) {
            ((TextView) findViewById(R.id.workshop_check)).setText(isVisualExperiment() ? (matches ? "记好了" : "试一试")
                : formatText(matches ? R.string.zz_exp_confirm : R.string.zz_exp_run));
        }
        if (isVisualExperiment() && !solved) {
            // Visual rounds enable check only when it can act: shadow rounds always; prediction
            // rounds need a prediction before observing, and both slot 1 and slot 2 afterwards.
            findViewById(R.id.workshop_check).setEnabled(canInteract() && (isShadowMode()
                    ? true : (!matches ? values().optInt(0) >= 0
                        : values().optInt(1) >= 0 && values().optInt(2) >= 0)));
        }
        // Undo also needs at least one history snapshot to restore.
        findViewById(R.id.workshop_undo).setEnabled(editable && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(editable);
        findViewById(R.id.workshop_hear).setEnabled(canInteract());
        findViewById(R.id.workshop_hint).setEnabled(canInteract());
        board.invalidate();
    }

    public final String getChoiceLabel(int index) {
        return formatText("float".equals(currentRound().optString("mode"))
                ? (index == 0 ? R.string.zz_exp_float : R.string.zz_exp_sink)
                : (index == 0 ? R.string.zz_exp_pull : R.string.zz_exp_stay));
    }

    public final String getPositionName(int index) {
        // index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        return formatText(new int[]{R.string.zz_exp_left, R.string.zz_exp_middle, R.string.zz_exp_right}[index]);
    }

    private String formatText(int resourceId, Object... args) {
        return getContext().getString(resourceId, args);
    }

    private TextView createCard(String text) {
        TextView card = new TextView(getContext());
        card.setText(text);
        card.setTextColor(getContext().getColor(R.color.zz_game_ink));
        card.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        card.setGravity(android.view.Gravity.CENTER);
        int p = getDimenPx(R.dimen.zz_game_gap);
        card.setPadding(p, p, p, p);
        card.setBackgroundColor(getContext().getColor(R.color.zz_exp_paper));
        return card;
    }

    /**
     * The tag has the form exp-choice:slot:choice, which accepts uses to recognize choice views;
     * the card is selected when that slot already holds this choice.
     */
    public final void addChoiceButton(String text, int valueIndex, int choice, boolean editable) {
        TextView card = createCard(text);
        card.setTag("exp-choice:" + valueIndex + ":" + choice);
        card.setMinHeight(getDimenPx(R.dimen.zz_play_action));
        card.setBackground(new SelectionCardDrawable(card, false));
        card.setSelected(values().optInt(valueIndex) == choice);
        card.setEnabled(editable);
        card.setFocusable(true);
        card.setOnClickListener(v -> chooseValue(valueIndex, choice));
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getDimenPx(R.dimen.zz_game_gap);
        choiceContainer.addView(card, params);
    }

    /**
     * Sets one slot of values while enforcing step order: shadow rounds change only slot 0;
     * prediction rounds change slot 0 only before observing, slot 1 only after observing, and slot
     * 2 only once slot 1 is set. Invalid or unchanged values are rejected. Returns whether the
     * change was saved.
     */
    public boolean chooseValue(int valueIndex, int choice) {
        if (!canAnswer() || valueIndex < 0 || valueIndex > 2) return false;
        // The edit goes into a copy, so a rejected value never touches state.
        JSONArray next = PlayLabWorkshopView.copyArray(values());
        try { next.put(valueIndex, choice); }
        catch (JSONException exception) { return false; }
        if (!isValidValues(currentRound(), next) || next.toString().equals(values().toString())) return false;
        if (isShadowMode()) {
            if (valueIndex != 0) return false;
        } else if (valueIndex == 0) {
            if (isObservedCurrent(currentRound(), state)) return false;
        } else {
            if (!isObservedCurrent(currentRound(), state) || (valueIndex == 2 && values().optInt(1) < 0)) return false;
        }
        // before is taken ahead of pushHistory, so a failed commit also drops the pushed snapshot.
        JSONObject before = copyState();
        pushHistory();
        putState("values", next);
        // A new prediction or setting makes any earlier observation and its drawing stale.
        if (valueIndex == 0) { state.remove("observed"); shadowProgress = -1; }
        boolean saved = commitState(before, false);
        refreshView();
        return saved;
    }

    /**
     * Marks the widget busy, sets progress to 0 and schedules completion 1500 ms later together
     * with an ObserveStartTask for the same token. round and setting are captured now, so the
     * recorded result reflects the choice made when the run began.
     */
    public void runObservation() {
        if (!canAnswer() || (!isShadowMode() && values().optInt(0) < 0) || isObservedCurrent(currentRound(), state)) return;
        busy = true; shadowProgress = 0; int token = ++requestToken;
        JSONObject round = currentRound(); int setting = values().optInt(0); refreshView(); hud.scrollIntoView(board);
        scheduler.schedule(1500, new ObserveStartTask(this, token), () -> {
            // Completion bumps the token, so a second delivery or a late progress step is ignored.
            if (token != requestToken) return;
            requestToken++; busy = false;
            // If the widget was stopped or detached meanwhile, the run is abandoned and nothing is
            // recorded.
            if (stopped || detached || !session.isActive()) { shadowProgress = -1; refreshView(); return; }
            JSONObject before = copyState(); pushHistory(); JSONObject observed = new JSONObject();
            PlayLabWorkshopView.putJson(observed, "mode", round.optString("mode"));
            if (isShadowMode()) {
                PlayLabWorkshopView.putJson(observed, "setting", setting);
                PlayLabWorkshopView.putJson(observed, "result", mirrorSetting(round, setting));
                JSONArray observations = state.optJSONArray("observations"); boolean found = false;
                // Shadow observations are listed once per setting; repeating a setting updates
                // observed but leaves the list unchanged.
                for (int i = 0; i < observations.length(); i++)
                    if (observations.optJSONObject(i).optInt("setting") == setting) found = true;
                if (!found) observations.put(PlayLabWorkshopView.copyObject(observed));
            } else {
                PlayLabWorkshopView.putJson(observed, "material", round.optString("material"));
                PlayLabWorkshopView.putJson(observed, "prediction", setting);
                PlayLabWorkshopView.putJson(observed, "result", expectedResult(round));
            }
            // Progress is read back from the state after the commit, so a failed save, which
            // restores before, leaves nothing drawn.
            putState("observed", observed); boolean saved = commitState(before, false); shadowProgress = isObservedCurrent(currentRound(), state) ? 1 : -1;
            refreshView();
            // In shadow rounds the message tells whether the current position now satisfies the
            // two-positions and target rules.
            if (saved) showFeedback(isShadowMode() ? (isRoundSolved(currentRound(), state) ? R.string.zz_exp_ready : R.string.zz_exp_shadow_observed) : R.string.zz_exp_record);
        });
    }

    /** Animation step of the observation started with the given token. */
    public static void onObservationProgress(ExperimentWidget widget, int token, Float progress) {
        // Progress from an outdated or cancelled run, or after stop or detach, is dropped.
        if (token == widget.requestToken && !widget.stopped && !widget.detached && widget.session.isActive()) {
            widget.shadowProgress = progress; widget.board.invalidate();
        }
    }

    /**
     * Answers freeze once the round has passed, although check still works to move to the next
     * round.
     */
    private boolean canAnswer() { return canInteract() && !state.optBoolean("roundPassed"); }
    /**
     * True when pressing check would make progress: advancing a passed round, starting an
     * observation (always possible in shadow rounds, after a prediction in others), or finishing
     * once the answers are complete.
     */
    public final boolean canFinishRound() {
        if (!canInteract()) return false;
        if (state.optBoolean("roundPassed")) return true;
        if (!isObservedCurrent(currentRound(), state)) return isShadowMode() || values().optInt(0) >= 0;
        return isShadowMode() ? isRoundSolved(currentRound(), state)
            : (values().optInt(1) >= 0 && values().optInt(2) >= 0);
    }

    public final void speakPrompt() {
        // Speech marks the widget busy, which disables every control until onSpeechFinished
        // arrives with the same token.
        if (!canInteract()) return; busy = true; int token = ++requestToken; refreshView();
        speaker.speak(currentRound().optString("prompt"), new ExperimentSpeechDoneCallback(this, token));
    }

    /** Called when reading the prompt aloud ends for the request with the given token. */
    public static void onSpeechFinished(ExperimentWidget widget, int token, Boolean ok) {
        // busy is cleared even when the widget has stopped; the refresh and the failure message
        // happen only while it is still active.
        if (token != widget.requestToken) return; widget.requestToken++; widget.busy = false;
        if (!widget.stopped && !widget.detached && widget.session.isActive()) { widget.refreshView(); if (!ok) widget.showFeedback(R.string.zz_sc_voice_fail); }
    }

    /**
     * Presents visual rounds: picks a literal status text from the phase, then adds one row of
     * picture tiles for the slot the player must fill next. A solved round shows only the success
     * message and gets no tiles.
     */
    public final void updateInstruction(boolean matches, boolean solved, boolean editable) {
        String text;
        if (solved) {
            text = "观察完成";
        } else if (busy) {
            text = "仔细看一看";
        } else if (isShadowMode()) {
            text = "让影子到" + getPositionName(currentRound().optInt("target"));
        } else {
            JSONArray values = values();
            if (!matches) {
                text = values.optInt(0) >= 0 ? "猜好了，点开始试验"
                    : "先猜：" + currentRound().optString("specimen").replace("实心", "");
            } else {
                text = values.optInt(1) < 0 ? "刚才看到了什么？" : "和猜想一样吗？";
            }
        }
        promptText.setText(text);
        promptText.setContentDescription(isShadowMode() ? currentRound().optString("prompt")
            : currentRound().optString("specimen") + "，" + text);
        if (solved) {
            showFeedback(state.optBoolean("completed") ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            return;
        }
        // Shadow rounds and prediction rounds not yet observed fill slot 0; after observing, slot
        // 1 until it is set, then slot 2.
        int valueIndex = isShadowMode() || !matches ? 0 : (values().optInt(1) < 0 ? 1 : 2);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        choiceContainer.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int choice = 0; choice < (isShadowMode() ? 3 : 2); choice++) addChoiceTile(row, valueIndex, choice, editable);
        TextView hint = findViewById(R.id.workshop_feedback);
        // During refreshQuietly the hint line is left as it was.
        if (silent) return;
        hint.setText(busy ? "看完动画，再选结果"
            : isShadowMode() ? "至少照亮两个位置"
            : !matches ? "猜错也没关系"
            : (valueIndex == 1 ? "按看到的结果来选" : "想一想刚才选的图"));
    }

    /**
     * The tile's scene is drawn by ExperimentRenderer.drawArms from the current prediction and
     * record, so it follows the latest values on each redraw.
     */
    public final void addChoiceTile(LinearLayout row, int valueIndex, int choice, boolean editable) {
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(VERTICAL);
        tile.setGravity(android.view.Gravity.CENTER);
        tile.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        tile.setTag("exp-choice:" + valueIndex + ":" + choice);
        tile.setFocusable(true);
        tile.setClickable(true);
        tile.setEnabled(editable);
        tile.setSelected(values().optInt(valueIndex) == choice);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tile.isSelected() ? 0xffd8efdd : 0xfffffbed);
        background.setCornerRadius(dpToPx(18));
        background.setStroke(dpToPx(tile.isSelected() ? 2 : 1), tile.isSelected() ? 0xff337963 : 0xffd5c7a4);
        tile.setBackground(background);
        View scene = new View(getContext()) {
            @Override public void onDraw(Canvas canvas) {
                getRenderer(ExperimentWidget.this).drawArms(canvas, getWidth(), getHeight(), currentRoundOf(ExperimentWidget.this), valueIndex, choice, valuesOf(ExperimentWidget.this).optInt(0), valuesOf(ExperimentWidget.this).optInt(1));
            }
        };
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(scene, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
        TextView label = new TextView(getContext());
        String labelText = isShadowMode() ? getPositionName(choice)
            : (valueIndex == 2 ? (choice == 0 ? "一样" : "不一样") : getChoiceLabel(choice));
        label.setText(labelText);
        label.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        label.setTextSize(14f);
        label.setTextColor(0xff285849);
        label.setGravity(android.view.Gravity.CENTER);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        tile.setContentDescription((valueIndex == 2 ? "和猜想相比，" : (isShadowMode() ? "移到" : (valueIndex == 0
            ? "我猜，" : "我看到，"))) + labelText);
        // The state text at build time; clicks and touches do nothing once state has changed, so a
        // tile from an outdated layout cannot apply its choice.
        String snapshot = state.toString();
        tile.setOnClickListener(v -> { if (snapshot.equals(state.toString())) chooseValue(valueIndex, choice); });
        tile.setOnTouchListener(new android.view.View.OnTouchListener() {
            boolean pressed; float downX, downY;
            @Override public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                // Every event is consumed. Multi-touch, cancel, a changed state or a widget that
                // cannot take answers clears the press.
                if (!isAnswerable(ExperimentWidget.this) || !snapshot.equals(getState(ExperimentWidget.this).toString())
                        || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                        || event.getPointerCount() != 1) { pressed = false; view.setPressed(false); view.setAlpha(1f); return true; }
                if (action == MotionEvent.ACTION_DOWN) {
                    pressed = true; downX = event.getX(); downY = event.getY(); view.setPressed(true); view.setAlpha(.75f);
                } else if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { pressed = false; view.setPressed(false); view.setAlpha(1f); }
                else if (action == MotionEvent.ACTION_UP) {
                    // A click happens only if the press survived and the finger lifts inside the
                    // tile's bounds; moving beyond the touch slop cancels it earlier.
                    boolean release = pressed && event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight(); pressed = false; view.setPressed(false); view.setAlpha(1f); if (release) view.performClick(); }
                return true;
            }
        });
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dpToPx(3), dpToPx(6), dpToPx(3), 0);
        tile.setMinimumHeight(dpToPx(88));
        row.addView(tile, params);
    }

    /**
     * Syncs round bookkeeping, then saves a copy through the session. If the widget is inactive or
     * the save fails, state goes back to before, which also undoes any history push, and the
     * unsaved warning appears; callers use the result to decide whether to continue.
     */
    private boolean commitState(JSONObject before, boolean completed) {
        StateMerger.syncRoundState(spec, state);
        if (stopped || detached || !session.isActive() || !session.saveState(copyState(), completed)) {
            state = before; hasUnsavedChanges = true; showFeedback(R.string.zz_sort_unsaved); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false; }
        hasUnsavedChanges = false;
        PanelHelper.updateIfChanged(this, before, state, completed); return true;
    }
    private void showFeedback(int resourceId) {
        // Non-visual rounds show the string resource as is. Visual rounds swap known resources for
        // short literal texts and fall back to the resource text, while the content description
        // always uses the resource text.
        TextView view = findViewById(R.id.workshop_feedback); if (!isVisualExperiment()) { view.setText(resourceId); return; }
        CharSequence text = resourceId == R.string.zz_exp_predict ? "先选一张图" : resourceId == R.string.zz_exp_record ? "选出刚才看到的" :
            resourceId == R.string.zz_exp_shadow_observed ? "换个位置，再照一次" : resourceId == R.string.zz_exp_ready ? "影子到圈里啦" :
            resourceId == R.string.zz_exp_shadow_retry ? "换位置试试，让影子进圈" : resourceId == R.string.zz_exp_observe_retry ? "再看一眼实验结果" :
            resourceId == R.string.zz_exp_compare_retry ? "和刚才的猜想比一比" : resourceId == R.string.zz_sort_unsaved ? getContext().getString(R.string.zz_bk_draft_unsaved) : resourceId == R.string.zz_workshop_complete ? "小实验完成啦！" : resourceId == R.string.zz_workshop_round_ok ? "观察得真仔细！" : getContext().getString(resourceId);
        if (!TextUtils.equals(view.getText(), text)) view.setText(text); view.setContentDescription(getContext().getString(resourceId));
    }
    public final JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); }
    private void putState(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); }
    public final JSONObject snapshotEvidence() { JSONObject snapshot = new JSONObject();
        PlayLabWorkshopView.putJson(snapshot, "values", PlayLabWorkshopView.copyArray(values()));
        PlayLabWorkshopView.putJson(snapshot, "observed", state.optJSONObject("observed"));
        PlayLabWorkshopView.putJson(snapshot, "observations", PlayLabWorkshopView.copyArray(state.optJSONArray("observations"))); return snapshot; }
    /**
     * History holds at most 12 snapshots and drops the oldest first, so a 13th push removes the
     * first entry.
     */
    public final void pushHistory() { JSONArray history = state.optJSONArray("history"); while (history.length() >= 12) history.remove(0); history.put(snapshotEvidence()); }
    private int getDimenPx(int resourceId) { return getResources().getDimensionPixelSize(resourceId); }
    /**
     * Rounds to the nearest pixel: 4 dp at density 2.75 is 11 px.
     */
    public final int dpToPx(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The old silent value is restored even if refreshView throws.
     */
    public final void refreshQuietly() { boolean old = silent; silent = true; try { refreshView(); } finally { silent = old; } }

    /**
     * Visual rounds delegate drawing to ExperimentRenderer; other rounds draw a float tank, a
     * magnet screen or a shadow scene with progress from shadowProgress, clamped to at least 0.
     */
    public final class BoardView extends View implements ViewCoachHint.GuidePanel, IndexCheck {
        public int sizeLimit = Integer.MAX_VALUE; public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public BoardView() { super(ExperimentWidget.this.getContext()); setContentDescription(formatText(R.string.zz_exp_model)); }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight();
            if (isVisualExperiment()) { getRenderer(ExperimentWidget.this).drawScene(canvas,w,h,currentRoundOf(ExperimentWidget.this),valuesOf(ExperimentWidget.this).optInt(0),getShadowProgress(ExperimentWidget.this)); return; }
            fillRoundRect(canvas,0,0,w,h,R.color.zz_exp_paper); float p = Math.max(0, shadowProgress);
            if (!shadowModeOf(ExperimentWidget.this)) {
                boolean floats = "float".equals(currentRoundOf(ExperimentWidget.this).optString("mode"));
                if (floats) {
                    float top = h * .29f, bottom = h * .87f; fillRoundRect(canvas,w*.15f,top,w*.85f,bottom,R.color.zz_exp_water);
                    fillRoundRect(canvas,w*.15f,top,w*.85f,h*.32f,R.color.zz_exp_surface);
                    // Floating items end at the surface, sinking ones on the bottom; with h of 500
                    // the float target is y 152.5 and the start 60, so progress 0.5 draws the item
                    // at 106.25.
                    float size = Math.min(w*.07f,h*.10f), targetY = expectedResult(currentRoundOf(ExperimentWidget.this))==0 ? h*.305f : bottom-size, startY = h*.12f;
                    drawWeight(canvas,w*.5f,startY+(targetY-startY)*p,size);
                } else {
                    // The magnet uses the first half of progress to slide in; in the second half
                    // an attracted item moves left by up to 20% of the width.
                    fillRoundRect(canvas,w*.08f,h*.20f,w*.92f,h*.84f,R.color.zz_exp_screen); float path = p*2;
                    float magnetX = w*.17f + w*.30f*Math.min(path,1f);
                    float weightX = w*.78f - (expectedResult(currentRoundOf(ExperimentWidget.this))==0 ? w*.20f*Math.max(0,path-1) : 0);
                    fillRoundRect(canvas,magnetX-w*.10f,h*.35f,magnetX+w*.04f,h*.61f,R.color.zz_exp_magnet);
                    fillRoundRect(canvas,magnetX-w*.035f,h*.40f,magnetX+w*.065f,h*.56f,R.color.zz_exp_screen);
                    drawWeight(canvas,weightX,h*.48f,w*.065f);
                }
                return;
            }
            float lampX = "lamp".equals(currentRoundOf(ExperimentWidget.this).optString("control")) ? new float[]{.2f,.5f,.8f}[valuesOf(ExperimentWidget.this).optInt(0)] : .5f;
            float objectX = "lamp".equals(currentRoundOf(ExperimentWidget.this).optString("control")) ? .5f : new float[]{.35f,.5f,.65f}[valuesOf(ExperimentWidget.this).optInt(0)];
            // The shadow is the lamp's x reflected through the object's x: lamp at 0.2w and object
            // at 0.5w put it at 0.8w.
            float lx=w*lampX, ox=w*objectX, shadow=2f*ox-lx;
            fillRoundRect(canvas,w*.08f,h*.76f,w*.92f,h*.91f,R.color.zz_exp_screen); setPaintColor(R.color.zz_exp_target);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); float goal=w*new float[]{.2f,.5f,.8f}[currentRoundOf(ExperimentWidget.this).optInt("target")];
            canvas.drawOval(goal-w*.07f,h*.78f,goal+w*.07f,h*.89f,paint); paint.setStyle(Paint.Style.FILL);
            if (getShadowProgress(ExperimentWidget.this)>=0) {
                setPaintColor(R.color.zz_exp_light); Path ray=new Path(); ray.moveTo(lx,h*.18f); ray.lineTo(shadow-w*.15f,h*.83f); ray.lineTo(shadow+w*.15f,h*.83f); ray.close();
                paint.setAlpha((int) (170*p)); canvas.drawPath(ray,paint); paint.setAlpha(255);
                setPaintColor(R.color.zz_exp_shadow); paint.setAlpha((int) (p*255)); canvas.drawOval(shadow-w*.055f,h*.79f,shadow+w*.055f,h*.88f,paint); paint.setAlpha(255);
            }
            fillRoundRect(canvas,ox-w*.027f,h*.47f,ox+w*.027f,h*.55f,R.color.zz_exp_object); setPaintColor(R.color.zz_exp_lamp); canvas.drawCircle(lx,h*.18f,w*.055f,paint);
        }

        public final void drawWeight(Canvas canvas,float cx,float cy,float s) {
            String item=currentRoundOf(ExperimentWidget.this).optString("material"); setPaintColor(item.equals("copper") ? R.color.zz_exp_copper : item.equals("iron") ? R.color.zz_exp_iron : R.color.zz_exp_object);
            if (item.equals("copper")) canvas.drawCircle(cx,cy,s,paint); else canvas.drawRoundRect(cx-s,cy-s*.75f,cx+s,cy+s*.75f,8,8,paint);
            setPaintColor(R.color.zz_exp_highlight); canvas.drawLine(cx-s*.6f,cy-s*.35f,cx+s*.5f,cy-s*.35f,paint);
        }
        private void setPaintColor(int color) { paint.setColor(getContext().getColor(color)); paint.setStyle(Paint.Style.FILL); }
        public final void fillRoundRect(Canvas canvas,float l,float t,float r,float b,int color) { setPaintColor(color); canvas.drawRoundRect(l,t,r,b,12,12,paint); }
        @Override public boolean isReady() { return BoardUtils.hasFlag(this); }
        /**
         * Only visual boards take a cap. A value of 0 or less removes it; a new cap triggers
         * layout up the tree and returns true, while the same cap returns false.
         */
        @Override public boolean accepts(int value) { if (!visualOf(ExperimentWidget.this)) return false; if (value <= 0) value = Integer.MAX_VALUE; if (value == sizeLimit) return false; sizeLimit = value; LayoutRequester.forceLayoutUpTree(this); return true; }
        @Override public boolean isConfirmStep() { return isRoundFinishable(ExperimentWidget.this); }
        @Override public TextView getLabel() { return getPromptText(ExperimentWidget.this); }
        @Override public String getMessage() { return getPromptText(ExperimentWidget.this).getText().toString(); }
        @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (!visualOf(ExperimentWidget.this)) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return; }
            // The desired height is 220 dp, or 145 dp when the font scale exceeds 1.2; a cap may
            // lower it, but never below 88 dp.
            int width=MeasureSpec.getSize(widthMeasureSpec), desired=scaleDp(ExperimentWidget.this,getResources().getConfiguration().fontScale>1.2f?145:220);
            setMeasuredDimension(width, sizeLimit==Integer.MAX_VALUE?desired:Math.min(desired,Math.max(scaleDp(ExperimentWidget.this,88),sizeLimit)));
        }
    }

    public static int scaleDp(ExperimentWidget widget, float value) { return widget.dpToPx(value); }
    public static ExperimentRenderer getRenderer(ExperimentWidget widget) { return widget.renderer; }
    @Override public boolean accepts(View v) { Object t = v.getTag(); return !(t instanceof String && ((String) t).startsWith("exp-choice:")) || (canAnswer() && !canFinishRound()); }
    public static TextView getPromptText(ExperimentWidget widget) { return widget.promptText; }
    public static float getShadowProgress(ExperimentWidget widget) { return widget.shadowProgress; }
    public static JSONObject getState(ExperimentWidget widget) { return widget.state; }
    public static boolean isAnswerable(ExperimentWidget widget) { return widget.canAnswer(); }
    public static JSONObject currentRoundOf(ExperimentWidget widget) { return widget.currentRound(); }
    public static boolean shadowModeOf(ExperimentWidget widget) { return widget.isShadowMode(); }
    public static String formatOf(ExperimentWidget widget, int resourceId, Object[] args) { return widget.formatText(resourceId, args); }
    /**
     * Whether a round is visual is set per round by the visualExperiment297 flag.
     */
    public final boolean isVisualExperiment() { return currentRound().optBoolean("visualExperiment297"); }
    public static boolean isRoundFinishable(ExperimentWidget widget) { return widget.canFinishRound(); }
    public static JSONArray valuesOf(ExperimentWidget widget) { return widget.values(); }
    public static boolean visualOf(ExperimentWidget widget) { return widget.isVisualExperiment(); }
    /**
     * Interaction needs an active session, no busy request, an unfinished game, and a widget
     * neither stopped nor detached.
     */
    private boolean canInteract() { return !stopped && !detached && !busy && !state.optBoolean("completed") && session.isActive(); }

    /* lifecycle */
    public void resume() { if (detached || !session.isActive()) return; stopped = false; refreshQuietly(); }
    /**
     * Cancels any pending request by bumping the token, stops the scheduler and speaker, and sets
     * progress from the saved evidence. release frees the HUD, otherwise its panel is reset. The
     * refresh is full when releasing or when a request was cut off, and quiet otherwise.
     */
    public void stopSession(boolean release) { boolean wasBusy = busy; stopped = true; requestToken++; busy = false;
        scheduler.stop(); speaker.stop(); shadowProgress = isObservedCurrent(currentRound(), state) ? 1f : -1f;
        if (release) hud.release(); else hud.resetPanel(); if (release || wasBusy) refreshView(); else refreshQuietly(); }
    public void pause() { stopSession(true); }
    /**
     * Restores the latest snapshot's values, observed and observations. A snapshot whose values
     * are invalid puts before back, so the pop is undone and history stays intact.
     */
    public void undo() { if (!canAnswer()) return; JSONArray history = state.optJSONArray("history"); if (history.length() == 0) return;
        JSONObject before = copyState(); JSONObject previous = history.optJSONObject(history.length() - 1); history.remove(history.length() - 1);
        if (previous == null || !isValidValues(currentRound(), previous.optJSONArray("values"))) { state = before; return; }
        putState("values", previous.optJSONArray("values")); putState("observed", previous.optJSONObject("observed"));
        putState("observations", previous.optJSONArray("observations")); commitState(before, false); normalizeState(); refreshView(); }
    /**
     * Clears all answers and observations back to the defaults; it is pushed to history first, so
     * undo can bring them back.
     */
    public void resetRound() { if (!canAnswer()) return; JSONObject before = copyState(); pushHistory();
        putState("values", new JSONArray().put(isShadowMode() ? 1 : -1).put(-1).put(-1)); state.remove("observed"); putState("observations", new JSONArray()); commitState(before, false);
        shadowProgress = isObservedCurrent(currentRound(), state) ? 1f : -1f; refreshView(); }
    /**
     * Acts by phase: advances when passed, starts an observation when none is current, shows a
     * retry hint when the answers are wrong, and otherwise stores evidence and marks the round
     * passed.
     */
    public void onCheck() { if (!canInteract()) return; JSONObject before = copyState(); boolean solved = state.optBoolean("roundPassed");
        if (solved) {
            // The next round starts from a fresh state that keeps only the new round index and the
            // collected roundEvidence; normalizeState fills in defaults before the save.
            state = new JSONObject(); putState("round", before.optInt("round") + 1);
            putState("roundEvidence", before.optJSONObject("roundEvidence")); normalizeState(); commitState(before, false); buildViews(); return; }
        if (!isObservedCurrent(currentRound(), state)) { if (isShadowMode() || values().optInt(0) >= 0) runObservation(); else showFeedback(R.string.zz_exp_predict); return; }
        // Shadow rounds have one retry hint; prediction rounds with a correct record point to the
        // comparison, otherwise back to the observation.
        if (!isRoundSolved(currentRound(), state)) { showFeedback(isShadowMode() ? R.string.zz_exp_shadow_retry : values().optInt(1) == expectedResult(currentRound()) ? R.string.zz_exp_compare_retry : R.string.zz_exp_observe_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); hud.bounceView(board); return; }
        JSONObject evidence = state.optJSONObject("roundEvidence"); if (evidence == null) evidence = new JSONObject();
        // Evidence is keyed by the round index as a string, for example 0 for the first round.
        PlayLabWorkshopView.putJson(evidence, Integer.toString(state.optInt("round")), snapshotEvidence()); putState("roundEvidence", evidence);
        // Passing the last round also completes the game, after which canInteract blocks further
        // input.
        boolean completed = state.optInt("round") == spec.optJSONArray("rounds").length() - 1;
        putState("roundPassed", true); putState("completed", completed); if (commitState(before, completed)) {
            refreshView(); showFeedback(completed ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            if (isAttachedToWindow()) hud.startPulse(board);
        } else refreshView(); }

    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        hud.drawSparkle(canvas, getWidth(), getHeight());
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach closed the widget's own speaker, reattaching creates a new one.
        if (detached && speechEnabled) speaker = new TranslatorSpeechEngine(getContext());
        detached = false; stopped = false; refreshView();
    }
    /**
     * detached is set before pause so that pending callbacks and commits treat the widget as gone.
     * A speaker of its own is closed only after it has been stopped; a caller's stays open.
     */
    @Override public void onDetachedFromWindow() { detached = true; pause(); if (speechEnabled) speaker.close(); super.onDetachedFromWindow(); }
    /**
     * Only visual rounds follow window focus, pausing without releasing the HUD when focus is
     * lost.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (isVisualExperiment()) { if (hasFocus) resume(); else stopSession(false); } }
}
