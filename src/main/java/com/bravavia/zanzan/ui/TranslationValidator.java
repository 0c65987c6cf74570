/*
 * Runs a three-round social workshop inside one vertical layout: the constructor copies the saved
 * answer into `state`, repairs it with normalizeState, and buildRound picks a canvas for the
 * current round. The canvas is an attention scene, a plain social scene, a dialogue, visual
 * attention or social panel chosen by config flags, or the built-in StageView with tagged buttons.
 * Edits go through commitAction or commitPractice, which snapshot `state`, change it, save through
 * the host and roll back when the save fails. Speech and the timed rehearsal share `requestId`, so
 * callbacks from a stopped or superseded request are dropped. refresh hands off to whichever board
 * exists, and finishRound works in two calls: the first marks the round passed and the second
 * moves to the next round.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 社会实验工作坊：按轮次在主舞台与各种互动画布之间切换，共用进度、撤销、重来、提示与存档。 */
public final class TranslationValidator extends LinearLayout {

    /**
     * Key passed to the drag controller and to the asset loader, so drags and scene files belong
     * to this workshop.
     */
    private static final String GAME_KEY = "sociallab";

    public LinearLayout arrangeLayout;
    public LinearLayout responseLayout;
    public LinearLayout replyLayout;
    public MaterialPanel materialPicker;
    /**
     * Whether the attention card buttons under the built-in stage are shown; every stage rebuild
     * sets it back to false.
     */
    public boolean attentionExpanded;
    public LinearLayout attentionLayout;
    /**
     * Set while the window lacks focus; isActive treats it like a suspension.
     */
    public boolean hiddenByOverlay;
    public AttentionSceneView attentionBoard;
    /**
     * True only while speech started in an attention round is playing, because speak sets it from
     * isAttentionRound; the hear button and touch dispatch use it to stop the voice instead of
     * starting it again.
     */
    public boolean speaking;
    public SocialPanel socialBoard;
    public SocialSceneView plainBoard;
    public AttentionPanelView visualAttentionBoard;
    public DialogueView dialogueBoard;
    /**
     * Set by suspendGame and cleared by resume or reattachment; any of suspended, detached or
     * hiddenByOverlay makes isActive false.
     */
    public boolean suspended;
    public boolean detached;
    /**
     * True while speech or a rehearsal is in flight; isInteractive is false meanwhile, which locks
     * out edits until the callback or stopRound clears it.
     */
    public boolean running;
    /**
     * Token for the latest speech or rehearsal. speak, run and stopRound each increment it, and
     * callbacks act only when they carry the current value.
     */
    public int requestId;
    /**
     * Index of the option card picked on the arrange page; finishRound resets it to 0 when a new
     * round is saved.
     */
    public int selectedOption;
    /**
     * Slot that "place" and "take back" act on; tapping a slot target sets it.
     */
    public int selectedSlot;
    /**
     * Person whose details and speech are shown; speak captures it so an action-3 completion marks
     * that person as seen.
     */
    public int selectedPerson;
    /**
     * Built-in drawing view. refresh only takes its path when no other board is set, and
     * buildAttentionBoard sets it to null.
     */
    public StageView stage;
    public LinearLayout modeLayout;
    /**
     * Round and turn the current layout was built for. The builders rebuild only when these differ
     * from `state`, and the initial -1 forces the first build.
     */
    public int lastRound = -1;
    public int lastTurn = -1;
    /**
     * Rehearsal progress: -1 means nothing to show, 0 to 1 is the share of the 2400 ms run, and 1
     * stays after a saved run.
     */
    public float progress = -1.0F;
    /**
     * On the built-in stage, chooses between the "meet" column (people and info) and the "arrange"
     * column (slots and options).
     */
    public boolean meetMode = true;
    /**
     * Sprite renderer shared by StageView for the figures in dialogue scenes.
     */
    public final SpriteRenderer pieceRenderer = new SpriteRenderer(getContext());
    public final JSONObject config;
    /**
     * Mutable progress for the current round. normalizeState and finishRound replace it with fresh
     * objects, and commitPractice puts the pre-change snapshot back when a save fails.
     */
    public JSONObject state;
    public final GameSaver.SortGameHost gate;
    public WorkshopGameView.SpeechEngine speech;
    public final GameExperienceView.Scheduler timer;
    /**
     * True only for the instance built by the first constructor; onAttachedToWindow uses it to
     * decide whether to recreate the closed speech engine.
     */
    public final boolean reusable;
    public final DragController helper;
    /**
     * Created with the attention flag and a callback that stops the run and reshows progress;
     * refreshAttentionBoard and dispatchTouchEvent feed it round, prompt and touch signals.
     */
    public AutoHearTrigger tutor;

    /**
     * Default setup: builds its own speech engine and animator scheduler and marks the instance
     * reusable.
     */
    public TranslationValidator(Context context, JSONObject config, JSONObject answer,
                           GameSaver.SortGameHost host) {
        this(context, config, answer, host, new TranslatorSpeechEngine(context),
                new GameExperienceView.AnimatorScheduler(), true);
    }

    /**
     * Variant for injected speech and scheduling; the instance is not reusable, so a detach leaves
     * the injected engine closed.
     */
    public TranslationValidator(Context context, JSONObject config, JSONObject answer,
                      GameSaver.SortGameHost host, WorkshopGameView.SpeechEngine engine, GameExperienceView.Scheduler scheduler) {
        this(context, config, answer, host, engine, scheduler, false);
    }

    /**
     * Main constructor. The order matters: the layout is inflated before any findViewById, state
     * is normalized before the round is read, and helper and tutor exist before buildRound, whose
     * refresh paths call both.
     */
    public TranslationValidator(Context context, JSONObject config, JSONObject answer,
                      GameSaver.SortGameHost host, WorkshopGameView.SpeechEngine engine, GameExperienceView.Scheduler scheduler,
                      boolean reusable) {
        super(context);
        this.config = config;
        // The answer goes through PlayLabWorkshopView.copyObject, and everything after this line
        // reads and writes `state`.
        this.state = PlayLabWorkshopView.copyObject(answer);
        this.gate = host;
        this.speech = engine;
        this.timer = scheduler;
        this.reusable = reusable;
        setOrientation(VERTICAL);
        // Inflates the shared game layout into this view; every workshop_* and xp_* id looked up
        // later comes from it.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        // Drag controller keyed by GAME_KEY; createButton styles buttons through it and refresh
        // reports round progress to it, so it must exist before buildRound.
        helper = new DragController(this, GAME_KEY);
        // Runs before the tutor is created because isAttentionRound reads currentRound, which
        // depends on a round index kept within 0 to 2.
        normalizeState();
        // The tutor must exist before buildRound because refreshAttentionBoard calls tutor.update.
        tutor = new AutoHearTrigger(this, isAttentionRound(),
                () -> { stopRound();
                    // After stopping, progress shows a full bar only when the current placement
                    // already matches the saved rehearsal key; otherwise the bar is hidden.
                    progress = playedKey().equals(state.optString("played")) ? 1.0F : -1.0F;
                    refresh(); });
        // The bottom buttons all delegate to methods that check isInteractive themselves.
        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheck());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        // Reset goes through commitAction, so the pre-reset record is pushed to history and undo
        // can bring it back. commitAction also clears agreements, the rehearsal key and
        // roundPassed. "heard" and "seen" are left as they are, so listening and role reading
        // survive a reset.
        findViewById(R.id.workshop_reset).setOnClickListener(v -> {
            commitAction(next -> {
                // Slots go back to the round's "initial" array, the same source normalizeState
                // uses for invalid values.
                putJsonValue(next, "values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
                // One boxed zero reused for every counter and bitmask cleared below.
                Integer zero = 0;
                putJsonValue(next, "turn", zero);
                putJsonValue(next, "cue", zero);
                putJsonValue(next, "reply", zero);
                // Clears the per-turn read and heard bitmasks too, so each turn's cue and reply
                // must be listened to or read again.
                for (String key : new String[]{"cueRead", "cueHeard", "replyRead", "replyHeard"})
                    putJsonValue(next, key, zero);
                putJsonValue(next, "stopped", Boolean.FALSE);
                putJsonValue(next, "attentionVisualHint", Boolean.FALSE);
            });
        });
        // Top-level hear button; the text it speaks depends on which board is in use.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> {
            if (attentionBoard != null && speaking) { // 正在朗读时再点 = 停下
                stopRound();
                refresh();
                return;
            }
            // Attention rounds speak the round's "opening". With visualDialogue387 the current
            // exchange's "opening" is spoken. Otherwise simple layouts use the round's "speech"
            // and the built-in stage uses its "prompt".
            String field = "opening";
            JSONObject source;
            if (isAttentionRound()) {
                source = currentRound();
            } else if (config.optBoolean("visualDialogue387")) {
                source = currentExchange();
            } else {
                source = currentRound();
                field = isSimpleLayout() ? "speech" : "prompt";
            }
            // Simple layouts pass action 1, so a completed reading counts as having heard the cue;
            // the built-in stage passes 0 and only reads aloud.
            speak(source.optString(field), isSimpleLayout() ? 1 : 0);
        });
        // The hint is the round's "explanation" text, shown through the drag controller and only
        // while the game accepts input.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            if (isInteractive()) helper.showTip(currentRound().optString("explanation"));
        });
        // Builds the first canvas once listeners and state are ready.
        buildRound();
    }

    /**
     * Full correctness check, stricter than isValidValues: every slot must be filled (no -1), then
     * kind rules apply. Exchange rounds check each turn's pick against "accepted", attention
     * checks slot 0, perspective needs an exact match with "missing", and people kinds check
     * counts, abilities and neighbour differences.
     */
    public static boolean isValidAssignment(JSONObject round, JSONArray values) {
        if (!isValidValues(round, values)) return false;
        // Any empty slot (-1) fails, so a round cannot pass half filled.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) < 0) return false;
        String kind = round.optString("kind");
        // Dialogue rounds: slot i holds the reply chosen in exchange i, and it must appear in that
        // exchange's "accepted" list.
        if (hasExchanges(round)) {
            for (int i = 0; i < values.length(); i++)
                if (!containsInt(round.optJSONArray("exchanges").optJSONObject(i).optJSONArray("accepted"), values.optInt(i))) return false;
            return true;
        }
        // Attention rounds have a single slot; the picked card must be one of the round's accepted
        // indices.
        if (kind.equals("attention")) return containsInt(round.optJSONArray("accepted"), values.optInt(0));
        // Perspective rounds: slot i must hold exactly the fact listed at position i of "missing";
        // for example missing [2,0] accepts only values [2,0].
        if (kind.equals("perspective")) {
            for (int i = 0; i < values.length(); i++)
                if (values.optInt(i) != round.optJSONArray("missing").optInt(i)) return false;
            return true;
        }
        // Remaining kinds place people into slots. counts[person] cannot go out of range because
        // isValidValues already bounded each value by the people count.
        JSONArray people = round.optJSONArray("people");
        int[] counts = new int[people.length()];
        for (int i = 0; i < values.length(); i++) {
            int person = values.optInt(i); counts[person]++;
            // Cooperate rounds: slot i is a task, and the person placed there must list i in their
            // "can" array.
            if (kind.equals("cooperate") && !containsInt(people.optJSONObject(person).optJSONArray("can"), i)) return false;
        }
        for (int i = 0; i < people.length(); i++) { JSONObject person = people.optJSONObject(i);
            // Cooperate caps each person at "capacity". Other kinds need each person's count
            // within minimum..maximum; for example minimum 1, maximum 2 and values [0,0,1] give
            // counts [2,1], which passes.
            if (kind.equals("cooperate")) {
                if (counts[i] > person.optInt("capacity")) return false;
            } else if (counts[i] < person.optInt("minimum") || counts[i] > person.optInt("maximum")) return false;
        }
        // Negotiate, rules and decision rounds also require each slot listed in "differentAfter"
        // to differ from the next one; with pairs [1], values [0,1,1] fail because slots 1 and 2
        // match.
        if (needsAgreement(round)) {
            JSONArray pairs = round.optJSONArray("differentAfter");
            for (int i = 0; i < pairs.length(); i++) {
                int slot = pairs.optInt(i);
                if (values.optInt(slot) == values.optInt(slot + 1)) return false;
            }
        }
        return true;
    }

    /**
     * Entry point for option pickers; ignored while not interactive, otherwise the selection is
     * stored and the screen redrawn.
     */
    public static void selectOption(TranslationValidator view, int option) {
        if (view.isInteractive()) {
            view.selectedOption = option;
            view.refresh();
        }
    }

    /**
     * Applies a rehearsal tick only when it carries the current request token and the view is
     * active, so ticks from a stopped or replaced run are dropped. Every board that exists is
     * redrawn; the dialogue board is refreshed rather than invalidated.
     */
    public static void updateProgress(TranslationValidator view, int request, Float value) {
        if (request == view.requestId && view.isActive()) {
            view.progress = value;
            View stage = view.stage;
            if (stage != null) stage.invalidate();
            View attention = view.attentionBoard;
            if (attention != null) attention.invalidate();
            View plain = view.plainBoard;
            if (plain != null) plain.invalidate();
            View social = view.socialBoard;
            if (social != null) social.invalidate();
            View visualAttention = view.visualAttentionBoard;
            if (visualAttention != null) visualAttention.invalidate();
            DialogueView dialogue = view.dialogueBoard;
            if (dialogue != null) dialogue.refresh();
        }
    }

    /**
     * The presence of an "exchanges" array marks a dialogue round; most kind checks test this
     * first.
     */
    public static boolean hasExchanges(JSONObject round) {
        return round.optJSONArray("exchanges") != null;
    }

    /**
     * Loads a round scene through AssetLoader under this workshop's key.
     */
    public static JSONObject loadScene(Context context, String round) throws Exception {
        return AssetLoader.loadForestGame(context, GAME_KEY, round);
    }

    /**
     * Structural check: values must have as many entries as "initial", and each must be an
     * integral number from -1 (empty) up to the option count for that slot minus one. Null fails;
     * 1.5 fails because its double and int values differ; with 3 cards, 3 fails but 2 and -1 pass.
     */
    public static boolean isValidValues(JSONObject round, JSONArray values) {
        if (values == null || values.length() != round.optJSONArray("initial").length()) return false;
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (!(value instanceof Number)) return false;
            Number number = (Number) value;
            if (number.doubleValue() != number.intValue() || values.optInt(i) < -1
                    || values.optInt(i) >= countCards(round, i)) return false;
        }
        return true;
    }

    /**
     * Linear search; a null array counts as not containing the value.
     */
    public static boolean containsInt(JSONArray values, int wanted) {
        for (int i = 0; values != null && i < values.length(); i++)
            if (values.optInt(i) == wanted) return true;
        return false;
    }

    /**
     * Number of choices a slot accepts: that exchange's cards in dialogue rounds, the round's
     * cards for attention, facts for perspective, and people for every other kind.
     */
    public static int countCards(JSONObject round, int slot) {
        if (hasExchanges(round)) {
            JSONObject exchange = round.optJSONArray("exchanges").optJSONObject(slot);
            return exchange.optJSONArray("cards").length();
        }
        if (round.optString("kind").equals("attention")) return round.optJSONArray("cards").length();
        return round.optJSONArray(round.optString("kind").equals("perspective") ? "facts" : "people").length();
    }

    /**
     * Kinds in which every person must also agree before a rehearsal can run or a slot be agreed.
     */
    public static boolean needsAgreement(JSONObject round) {
        String kind = round.optString("kind");
        return kind.equals("negotiate") || kind.equals("rules") || kind.equals("decision");
    }

    // action：1 = 开场 / 提示，2 = 回应，3 = 角色信息，0 = 只朗读不记状态
    public static void onSpeechDone(TranslationValidator view, int request, int action, int turn, int person,
            Boolean completed) {
        // Only the latest request may change state. Bumping requestId means a second callback for
        // the same request is dropped as well.
        int current = view.requestId;
        if (request != current) return;
        view.requestId = current + 1;
        view.running = false;
        view.speaking = false;
        // Whether or not it completed, a callback arriving while inactive only redraws.
        if (!view.isActive()) { view.refresh(); return; }
        // Failed readings and action 0 (read aloud only) leave progress untouched; other completed
        // actions record progress and save it with rollback.
        if (completed && action != 0) {
            JSONObject before = PlayLabWorkshopView.copyObject(view.state);
            if (action == 1) {
                // Rounds without exchanges keep a single "heard" flag. Dialogue rounds set the
                // turn's bit in both "cue" and "cueHeard"; for example turn 2 sets bit 4, turning
                // cue 0b001 into 0b101.
                if (!hasExchanges(view.currentRound())) view.putState("heard", Boolean.TRUE);
                else {
                    view.putState("cue", view.state.optInt("cue") | (1 << turn));
                    view.putState("cueHeard", view.state.optInt("cueHeard") | (1 << turn));
                }
            } else if (action == 2) {
                // A completed reply reading marks the turn answered and heard; advanceTurn and
                // isRoundComplete look for this bit.
                view.putState("reply", view.state.optInt("reply") | (1 << turn));
                view.putState("replyHeard", view.state.optInt("replyHeard") | (1 << turn));
            } else {
                // Action 3 is a role reading; it marks the person captured when speak was called,
                // not the current selection.
                view.putState("seen", view.state.optInt("seen") | (1 << person));
            }
            // The snapshot taken before the bit changes lets commitPractice restore it if the save
            // is refused.
            view.commitPractice(before, false);
        }
        view.refresh();
        // Only a failed reading reaches this line; attention rounds use their own retry message.
        if (!completed)
            view.showFeedback(view.isAttentionRound() ? R.string.zz_attention_voice_retry : R.string.zz_sc_voice_fail);
    }

    /**
     * Thin wrapper so state edits in lambdas and records all go through
     * PlayLabWorkshopView.putJson.
     */
    public static void putJsonValue(JSONObject object, String field, Object value) {
        PlayLabWorkshopView.putJson(object, field, value);
    }

    /**
     * Shows the exchange's "reply" when the chosen card is accepted. Otherwise it shows the
     * exchange's "repair", falling back to the round's "repair", and the visual state becomes
     * GUIDE or RETRY to match.
     */
    public final void showReplyFeedback() {
        boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()));
        TextView feedback = (TextView) findViewById(R.id.workshop_feedback);
        JSONObject exchange = currentExchange();
        feedback.setText(accepted ? exchange.optString("reply")
                : exchange.optString("repair", currentRound().optString("repair")));
        // With visualDialogue387 the dialogue board shows the words itself, so the text is blanked
        // while the success or retry colouring stays.
        if (config.optBoolean("visualDialogue387")) ((TextView) findViewById(R.id.workshop_feedback)).setText("");
        ZzGameFeedback.applyState(this,
                accepted ? ZzGameFeedback.FeedbackState.GUIDE : ZzGameFeedback.FeedbackState.RETRY);
    }

    /**
     * Full pause used on detach: stops everything and releases the drag helper.
     */
    public void pause() {
        suspendGame(true);
    }

    /**
     * Label for what a slot holds: the "empty" string for -1, otherwise the fact text in
     * perspective rounds or the person's name.
     */
    public final String getSlotAssignmentLabel(int slot) {
        int option = currentValues().optInt(slot);
        if (option < 0) return getText(R.string.zz_so_empty);
        return currentRound().optString("kind").equals("perspective")
                ? currentRound().optJSONArray("facts").optJSONObject(option).optString("text")
                : currentRound().optJSONArray("people").optJSONObject(option).optString("name");
    }

    /**
     * Stops speech and rehearsal, cancels touch or drag tracking on every board, then redraws in
     * the locked state. `release` chooses between releasing the drag helper (detach) and only
     * resetting its panel (focus loss).
     */
    public void suspendGame(boolean release) {
        suspended = true;
        stopRound();
        if (stage != null) stage.cancelDrag();
        if (plainBoard != null) plainBoard.cancelDrag();
        if (socialBoard != null) socialBoard.cancelTouch();
        if (visualAttentionBoard != null) visualAttentionBoard.cancelDrag();
        if (dialogueBoard != null) dialogueBoard.resetTouch();
        if (release) helper.release();
        else helper.resetPanel();
        refresh();
    }

    public final int resolveColor(int id) {
        return getContext().getColor(id);
    }

    /**
     * The "stop" action in boundary rounds. It only acts once per round and goes through
     * commitAction, so it can be undone and it invalidates an earlier rehearsal, because playedKey
     * includes "stopped".
     */
    public boolean stopBoundary() {
        if (isInteractive() && currentRound().optString("kind").equals("boundary")
                && !state.optBoolean("stopped")) {
            return commitAction(next -> putJsonValue(next, "stopped", Boolean.TRUE));
        }
        return false;
    }

    /**
     * Speech-bubble card look; `primary` draws the bubble with its left tail and the extra left
     * padding makes room for it.
     */
    public final void styleCard(TextView button, boolean primary) {
        int gap = getDimenPixels(R.dimen.zz_sw_gap); button.setBackground(new SelectionBorderDrawable(button, primary));
        button.setTextColor(resolveColor(R.color.zz_guided_ink));
        button.setPadding(gap * 2, gap, gap, gap); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMaxLines(Integer.MAX_VALUE); button.setEllipsize(null);
    }

    /**
     * Text naming what a slot is for: the person who must share a fact (perspective), the numbered
     * task (cooperate), or a numbered unit with a second line when the slot must differ from the
     * next one.
     */
    public final String getSlotDescription(int slot) {
        String kind = currentRound().optString("kind");
        if (kind.equals("perspective")) return getText(R.string.zz_so_share,
                currentRound().optJSONArray("people").optJSONObject(slot).optString("name"));
        if (kind.equals("cooperate")) return getText(R.string.zz_so_task, slot + 1,
                currentRound().optJSONArray("tasks").optJSONObject(slot).optString("text"));
        // Slots are numbered from 1 in the label, so slot 0 reads as "1".
        return getText(R.string.zz_so_unit, slot + 1, currentRound().optString("unit"))
                + (containsInt(currentRound().optJSONArray("differentAfter"), slot)
                ? "\n" + getText(R.string.zz_so_different) : "");
    }

    /**
     * Switches between the meet and arrange columns; ignored while running or inactive. The scroll
     * reset is posted so it runs after the new layout is measured.
     */
    public final void setMeetMode(boolean meet) {
        if (isActive() && !running) {
            meetMode = meet;
            refresh();
            ScrollView scroll = (ScrollView) findViewById(R.id.xp_scroll);
            scroll.post(() -> scroll.scrollTo(0, 0));
        }
    }

    /**
     * Picks the next step for dialogue rounds that are not yet passed, in a fixed order: hear the
     * cue, stop (boundary), hear the reply, go to the next turn, rehearse. A missing or rejected
     * pick yields "choose reply". It returns 0 when nothing is pending or the round has no
     * exchanges; onCheck dispatches on the returned id and refresh uses it as the check button
     * label.
     */
    public final int getNextHintResource() {
        if (hasExchanges(currentRound()) && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            if ((state.optInt("cue") & (1 << turnIndex())) == 0) return R.string.zz_sw_first_listen;
            if (currentRound().optString("kind").equals("boundary") && !state.optBoolean("stopped"))
                return R.string.zz_so_stop;
            // Only an accepted pick moves on to the reply steps; any other pick, including none,
            // falls through to "choose reply".
            if (currentValues().optInt(turnIndex()) >= 0
                    && containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()))) {
                if ((state.optInt("reply") & (1 << turnIndex())) == 0) return R.string.zz_sw_listen_reply;
                if (turnIndex() + 1 < currentValues().length()) return R.string.zz_sw_keep_talking;
                // Last turn answered: the round still needs a rehearsal whose key matches the
                // current placement.
                if (!playedKey().equals(state.optString("played"))) return R.string.zz_sw_rehearse;
                return 0;
            }
            return R.string.zz_sw_choose_reply;
        }
        return 0;
    }

    public final int getDimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Formats a resource string with the given arguments through the context.
     */
    public final String getText(int id, Object... args) {
        return getContext().getString(id, args);
    }

    /**
     * Undoable edit. It takes a rollback snapshot and a history record before the change, applies
     * it, pushes the record and caps history at 12. Any edit voids the rehearsal key, agreements,
     * roundPassed and progress. It then saves and rebuilds; when the save fails, commitPractice
     * has already restored the snapshot, history included, and the rebuild shows that.
     */
    public final boolean commitAction(ObjectAction action) {
        if (!isInteractive()) return false;
        JSONObject before = PlayLabWorkshopView.copyObject(state), record = buildRoundRecord();
        action.apply(state);
        JSONArray history = state.optJSONArray("history"); history.put(record);
        while (history.length() > 12) history.remove(0);
        putState("played", "");
        putState("agree", 0); putState("roundPassed", Boolean.FALSE); progress = -1.0F;
        boolean saved = commitPractice(before, false); buildRound(); return saved;
    }

    /**
     * Current dialogue turn; normalizeState keeps it within 0..slots-1.
     */
    public final int turnIndex() { return state.optInt("turn"); }

    /**
     * Only valid in dialogue rounds; callers check hasExchanges or run inside dialogue-only paths.
     */
    public final JSONObject currentExchange() {
        return currentRound().optJSONArray("exchanges").optJSONObject(turnIndex());
    }

    /**
     * Pops the newest history record and copies its fields back. Removing the record is part of
     * the state change, so a failed save also brings the record back. Undo pushes nothing itself,
     * so undone steps cannot be redone.
     */
    public final void undo() {
        if (!isInteractive() || state.optJSONArray("history").length() == 0) return;
        JSONObject before = PlayLabWorkshopView.copyObject(state); JSONArray history = state.optJSONArray("history");
        JSONObject saved = history.optJSONObject(history.length() - 1); history.remove(history.length() - 1);
        // Like commitAction, restoring voids agreements, the rehearsal key and roundPassed, since
        // the placement may have changed.
        restoreState(saved); putState("agree", 0); putState("played", ""); putState("roundPassed", Boolean.FALSE);
        commitPractice(before, false); buildRound();
    }

    /**
     * Slot array: one entry per dialogue turn or per slot, holding an option index or -1.
     */
    public final JSONArray currentValues() {
        return state.optJSONArray("values");
    }

    /**
     * Starts a reading and locks input until its callback arrives. The turn and selected person
     * are captured now, so the completion records them even if the selection changes meanwhile.
     * `action` tells the completion what to record: 1 cue, 2 reply, 3 role info, 0 nothing.
     */
    public final void speak(String textToSpeak, int action) {
        if (!isInteractive()) return;
        speaking = isAttentionRound();
        running = true;
        // A fresh token makes earlier pending readings and rehearsals stale.
        int request = ++requestId, turn = turnIndex(), person = selectedPerson;
        // Redraws before speaking so controls show the running state at once.
        refresh();
        speech.speak(textToSpeak, new SpeechDoneCallback(this, request, action, turn, person));
    }

    /**
     * Selects a person and marks them seen. If the save fails, commitPractice restores `state` and
     * the selection index is put back here too, keeping both in step.
     */
    public boolean selectPerson(int index) {
        JSONArray people = currentRound().optJSONArray("people");
        // Out-of-range indexes and rounds without people are rejected before any state is touched.
        if (!isInteractive() || people == null || index < 0 || index >= people.length()) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        int oldPerson = selectedPerson;
        selectedPerson = index;
        // Bit `index` of "seen" records that the role was opened; person 3 sets 0b1000.
        putState("seen", state.optInt("seen") | (1 << index));
        boolean saved = commitPractice(previous, false);
        if (!saved) selectedPerson = oldPerson;
        refresh();
        return saved;
    }

    /**
     * Base text view used for every card and button: themed size, ink colour, equal padding and
     * centred text.
     */
    public final TextView createTextView(String text) {
        TextView result = new TextView(getContext()); result.setText(text);
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_so_text));
        result.setTextColor(resolveColor(R.color.zz_game_ink));
        int gap = getDimenPixels(R.dimen.zz_game_gap); result.setPadding(gap, gap, gap, gap);
        result.setGravity(Gravity.CENTER);
        return result;
    }

    /**
     * With the attention board present, the generic round and workshop success messages are
     * replaced by the attention success message.
     */
    public final void showFeedback(int id) {
        int shown = attentionBoard != null && (id == R.string.zz_workshop_complete || id == R.string.zz_workshop_round_ok)
                ? R.string.zz_attention_success : id;
        ((TextView) findViewById(R.id.workshop_feedback)).setText(shown);
    }

    /**
     * Moves a dialogue round to its next turn. It refuses outside dialogue rounds, on the last
     * turn, and while the current turn's reply has not been heard. The step saves with rollback
     * but is not pushed to history and leaves the rehearsal key alone.
     */
    public boolean advanceTurn() {
        if (!isInteractive() || !hasExchanges(currentRound()) || turnIndex() + 1 >= currentValues().length()) return false;
        // The reply is unheard: with no pick or an accepted pick the user is told to hear the
        // reply; with a rejected pick the repair line is shown instead.
        if ((state.optInt("reply") & (1 << turnIndex())) == 0) {
            if (currentValues().optInt(turnIndex()) < 0 || containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex())))
                showFeedback(R.string.zz_so_need_reply);
            else showReplyFeedback();
            return false;
        }
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        putState("turn", turnIndex() + 1);
        boolean saved = commitPractice(before, false);
        // buildRound sees the turn differ from lastTurn and rebuilds the turn's cards.
        buildRound();
        return saved;
    }

    /**
     * Repairs loaded or freshly created state so every later read holds. Values are valid for the
     * round, the turn is in range, every bitmask is trimmed to the slot or people count, history
     * holds at most 12 valid records, and pass flags are cleared unless the round really meets all
     * its conditions.
     */
    public final void normalizeState() {
        // Only rounds 0 to 2 exist; anything else discards the whole state, and optInt then reads
        // round 0.
        int round = state.optInt("round"); if (round < 0 || round >= 3) state = new JSONObject();
        StateMerger.upgradeTeaching(currentRound(), state, "values", "turn", "cue", "reply",
                "seen", "agree", "cueRead", "cueHeard", "replyRead", "replyHeard", "played",
                "stopped", "roundPassed", "completed", "history");
        // Invalid or missing values are replaced by the round's starting layout.
        if (!isValidValues(currentRound(), currentValues())) {
            putState("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
        }
        // Clamps the turn into range; with 3 slots a stored turn of 5 becomes 2, and a negative
        // turn becomes 0.
        putState("turn", Math.max(0, Math.min(currentValues().length() - 1, turnIndex())));
        // One bit per slot: 3 slots give mask 0b111, so a stored cue of 0b1010 becomes 0b010.
        int turnMask = (1 << currentValues().length()) - 1;
        putState("cue", state.optInt("cue") & turnMask); putState("reply", state.optInt("reply") & turnMask);
        for (String key : new String[]{"cueRead", "cueHeard", "replyRead", "replyHeard"})
            putState(key, state.optInt(key) & turnMask);
        // Seen and agree bits are trimmed to the people count; rounds without people clear them to
        // 0.
        JSONArray people = currentRound().optJSONArray("people"); int peopleMask = people == null ? 0 : (1 << people.length()) - 1;
        putState("seen", state.optInt("seen") & peopleMask);
        putState("agree", state.optInt("agree") & peopleMask);
        JSONArray history = state.optJSONArray("history"), cleaned = new JSONArray();
        // Starts at the 12th record from the end and keeps only records whose values are valid and
        // whose turn is in range; the rest are skipped.
        for (int i = Math.max(0, history == null ? 0 : history.length() - 12); history != null && i < history.length(); i++) {
            JSONObject record = history.optJSONObject(i);
            if (record == null || !isValidValues(currentRound(), record.optJSONArray("values"))
                    || record.optInt("turn") < 0 || record.optInt("turn") >= currentValues().length()) continue;
            cleaned.put(PlayLabWorkshopView.copyObject(record));
        }
        putState("history", cleaned);
        // && binds tighter than ||, so the agreement check applies only to agreement kinds. Any
        // failing condition revokes both roundPassed and completed.
        if (!isValidAssignment(currentRound(), currentValues()) || !isRoundComplete() || !playedKey().equals(state.optString("played"))
                || needsAgreement(currentRound()) && state.optInt("agree") != peopleMask) {
            putState("roundPassed", Boolean.FALSE); putState("completed", Boolean.FALSE);
        }
        // Only the last round (index 2) may stay completed.
        if (state.optInt("round") != 2) putState("completed", Boolean.FALSE);
    }

    /**
     * Display name of an option: fact text in perspective rounds, otherwise the person's name.
     */
    public final String getPersonOrFactName(int option) {
        return currentRound().optString("kind").equals("perspective")
                ? currentRound().optJSONArray("facts").optJSONObject(option).optString("text")
                : currentRound().optJSONArray("people").optJSONObject(option).optString("name");
    }

    /**
     * Paper card look for prompts and info: small-grid background, wide side padding, left-aligned
     * text with no line limit.
     */
    public final void stylePaperCard(TextView text) {
        int side = getDimenPixels(R.dimen.zz_ww_paper_edge), vertical = getDimenPixels(R.dimen.zz_ww_material_gap);
        text.setBackground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
        text.setTextColor(resolveColor(R.color.zz_guided_ink));
        text.setPadding(side, vertical, side, vertical);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setEllipsize(null);
    }

    /**
     * True for rounds drawn by a dedicated board rather than the built-in stage; it chooses the
     * hear button's text field and whether that reading records progress.
     */
    public final boolean isSimpleLayout() {
        return isAttentionRound() || isPlainRound()
                || config.optBoolean("visualSocial194")
                || config.optBoolean("visualAttention195")
                || config.optBoolean("visualDialogue196");
    }

    /**
     * Whether all listening and reading is done. Dialogue rounds need every turn's cue and reply
     * bit (3 turns need both masks equal to 7) and, in boundary rounds, the stop. Other rounds
     * need "heard" and, when people exist, every person's seen bit.
     */
    public final boolean isRoundComplete() {
        JSONObject round = currentRound();
        if (hasExchanges(round)) {
            int all = (1 << currentValues().length()) - 1;
            return state.optInt("cue") == all && state.optInt("reply") == all
                    && (!round.optString("kind").equals("boundary") || state.optBoolean("stopped"));
        }
        if (!state.optBoolean("heard")) return false;
        JSONArray people = round.optJSONArray("people");
        return people == null || state.optInt("seen") == (1 << people.length()) - 1;
    }

    /**
     * Main check button; it performs the one step the current state still needs. Each board path
     * runs its prompts first: listen, then choose or inspect, then validate, agree and rehearse.
     * Dialogue rounds then follow getNextHintResource, the built-in stage may switch from meet to
     * arrange, and anything left ends in finishRound. Because finishRound first marks the round
     * passed, a later press moves to the next round.
     */
    public final void onCheck() {
        if (!isInteractive()) return;
        if (attentionBoard != null && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            if (!state.optBoolean("heard")) { speak(currentRound().optString("opening"), 1); return; }
            // optInt with -1 treats a missing slot like an empty one.
            if (currentValues().optInt(0, -1) < 0) { showFeedback(R.string.zz_attention_pick); return; }
            if (!isValidAssignment(currentRound(), currentValues())) {
                showFeedback(R.string.zz_attention_again);
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                return;
            }
            // Valid pick but no matching rehearsal yet: run it. The attention board's rehearsal
            // callback finishes the round by itself.
            if (!playedKey().equals(state.optString("played"))) { run(); return; }
        }
        // visualAttention195 reads a wrong pick aloud through the round's "repair" text, besides
        // showing it.
        if (config.optBoolean("visualAttention195") && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            if (!state.optBoolean("heard")) { speak(currentRound().optString("opening"), 1); return; }
            if (!isValidAssignment(currentRound(), currentValues())) {
                ((TextView) findViewById(R.id.workshop_feedback)).setText(currentRound().optString("repair"));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                speak(currentRound().optString("repair"), 0);
                return;
            }
            if (!playedKey().equals(state.optString("played"))) { run(); return; }
        }
        if ((config.optBoolean("visualSocial194") || plainBoard != null) && !state.optBoolean("roundPassed")
                && !state.optBoolean("completed")) {
            // Social boards first need the scene's "speech" to be heard.
            if (!state.optBoolean("heard")) { speak(currentRound().optString("speech"), 1); return; }
            // Then each person is read in index order: the first unseen one is selected and read
            // with action 3, which marks them seen when it completes.
            for (int i = 0; i < currentRound().optJSONArray("people").length(); i++) {
                if ((state.optInt("seen") & (1 << i)) == 0) {
                    selectedPerson = i;
                    speak(currentRound().optJSONArray("people").optJSONObject(i).optString("speech"), 3);
                    return;
                }
            }
            if (!isValidAssignment(currentRound(), currentValues())) { showFeedback(R.string.zz_so_retry); return; }
            // Agreement kinds need every person's agree bit; with 3 people "agree" must equal
            // 0b111.
            if (needsAgreement(currentRound())
                    && state.optInt("agree") != (1 << currentRound().optJSONArray("people").length()) - 1) {
                showFeedback(R.string.zz_so_need_agree);
                return;
            }
            if (!playedKey().equals(state.optString("played"))) { run(); return; }
        }
        int hint = getNextHintResource();
        if (hint == R.string.zz_independent_read_cue) { readCue(); return; }
        if (hint == R.string.zz_independent_read_reply) { readReply(); return; }
        if (hint == R.string.zz_sw_first_listen) { speak(currentExchange().optString("opening"), 1); return; }
        if (hint == R.string.zz_so_stop) { stopBoundary(); return; }
        if (hint == R.string.zz_sw_choose_reply) {
            if (currentValues().optInt(turnIndex()) < 0) { showFeedback(R.string.zz_sw_pick_reply); return; }
            showReplyFeedback();
            return;
        }
        if (hint == R.string.zz_sw_listen_reply) { speak(currentExchange().optString("reply"), 2); return; }
        if (hint == R.string.zz_sw_keep_talking) { advanceTurn(); return; }
        if (hint == R.string.zz_sw_rehearse) { run(); return; }
        // Built-in people rounds: the first press after all info is complete leaves meet mode for
        // arranging instead of finishing.
        if (modeLayout != null && meetMode && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            if (!isRoundComplete()) { showFeedback(R.string.zz_so_need_info); return; }
            setMeetMode(false);
            return;
        }
        // Reached when no earlier step is pending; finishRound checks everything again before
        // saving.
        finishRound();
    }

    public final void putState(String key, Object value) {
        putJsonValue(state, key, value);
    }

    /**
     * Reading the cue text instead of listening: it marks the current turn's cue (and the separate
     * "read" bit) or sets "heard". It saves with rollback but adds no history entry.
     */
    public boolean readCue() {
        if (!isInteractive()) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        if (hasExchanges(currentRound())) {
            putState("cue", state.optInt("cue") | (1 << turnIndex()));
            putState("cueRead", state.optInt("cueRead") | (1 << turnIndex()));
        } else {
            putState("heard", Boolean.TRUE);
        }
        boolean saved = commitPractice(previous, false);
        refresh();
        return saved;
    }

    /**
     * Reading the reply only counts when the chosen card is accepted, so a rejected pick cannot
     * mark the turn answered.
     */
    public boolean readReply() {
        if (!isInteractive() || !hasExchanges(currentRound())) return false;
        if (!containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()))) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        putState("reply", state.optInt("reply") | (1 << turnIndex()));
        putState("replyRead", state.optInt("replyRead") | (1 << turnIndex()));
        boolean saved = commitPractice(previous, false);
        refresh();
        return saved;
    }

    /**
     * Redraws for the current state. The first board that exists gets its own refresher, in this
     * order. Otherwise the built-in stage's tagged views are updated, or nothing happens when
     * there is no stage yet.
     */
    public final void refresh() {
        if (attentionBoard != null) { refreshAttentionBoard(); return; }
        if (plainBoard != null) { refreshPlainBoard(); return; }
        if (dialogueBoard != null) { refreshDialogueBoard(); return; }
        if (visualAttentionBoard != null) { refreshVisualAttentionBoard(); return; }
        if (socialBoard != null) { refreshSocialBoard(); return; }
        if (stage == null) return;
        JSONObject round = currentRound();
        boolean interactive = isInteractive();
        TextView cue = (TextView) findViewWithTag("sl-cue");
        // Dialogue cue shows "turn n of m" above the exchange's opening; attention rounds show the
        // round "opening", other kinds the round "speech".
        cue.setText(hasExchanges(round) ? getText(R.string.zz_so_dialogue, turnIndex() + 1, currentValues().length()) + "\n" + currentExchange().optString("opening")
                : round.optString("kind").equals("attention") ? round.optString("opening")
                        : round.optString("speech"));
        findViewWithTag("sl-hear").setEnabled(interactive);
        findViewWithTag("sl-read").setEnabled(interactive);
        // The read button shows as selected once the cue is heard or read, for the current turn or
        // the whole round.
        findViewWithTag("sl-read").setSelected(hasExchanges(round) ? (state.optInt("cue") & (1 << turnIndex())) != 0 : state.optBoolean("heard"));
        // `accepted` decides the reply text, the reply-read button and the next arrow below.
        if (hasExchanges(round)) { boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()));
            for (int i = 0; i < currentExchange().optJSONArray("cards").length(); i++) {
                View response = findViewWithTag("sl-response:" + i);
                response.setEnabled(interactive); response.setSelected(currentValues().optInt(turnIndex()) == i);
                findViewWithTag("sl-hear-card:" + i).setEnabled(interactive);
            } ((TextView) findViewWithTag("sl-reply-text")).setText(currentValues().optInt(turnIndex()) < 0 ? ""
                    : accepted ? getText(R.string.zz_so_reply_text, currentExchange().optString("reply"))
                            : currentExchange().optString("repair", round.optString("repair")));
            findViewWithTag("sl-hear-reply").setEnabled(interactive && currentValues().optInt(turnIndex()) >= 0);
            findViewWithTag("sl-read-reply").setEnabled(interactive && accepted);
            findViewWithTag("sl-read-reply").setSelected((state.optInt("reply") & (1 << turnIndex())) != 0);
            // The next arrow and stop button exist only on non-final turns and in boundary rounds,
            // hence the null checks.
            View arrow = findViewWithTag("sl-next");
            if (arrow != null) arrow.setEnabled(interactive && accepted
                    && (state.optInt("reply") & (1 << turnIndex())) != 0);
            TextView stop = (TextView) findViewWithTag("sl-stop");
            if (stop != null) {
                stop.setText(state.optBoolean("stopped") ? R.string.zz_so_stopped : R.string.zz_so_stop);
                stop.setEnabled(interactive && !state.optBoolean("stopped"));
            }
        } else if (round.optString("kind").equals("attention")) {
            for (int i = 0; i < round.optJSONArray("cards").length(); i++) {
                View bubble = findViewWithTag("sl-attention:" + i);
                bubble.setEnabled(interactive); bubble.setSelected(currentValues().optInt(0) == i);
            }
        } else {
            // People kinds: one button per person, and `chosen` is the selected person whose
            // details are listed.
            JSONArray people = round.optJSONArray("people");
            for (int i = 0; i < people.length(); i++) {
                View person = findViewWithTag("sl-person:" + i);
                person.setEnabled(interactive); person.setSelected(selectedPerson == i);
            } JSONObject chosen = people.optJSONObject(selectedPerson);
            String info = getText(R.string.zz_so_info, chosen.optString("name"));
            StringBuilder details = new StringBuilder(info);
            // Perspective details list the facts this person knows plus the fact currently placed
            // in their slot.
            if (round.optString("kind").equals("perspective")) {
                JSONArray facts = round.optJSONArray("facts");
                for (int f = 0; f < facts.length(); f++)
                    if (containsInt(chosen.optJSONArray("known"), f) || currentValues().optInt(selectedPerson) == f)
                        details.append("\n").append(getText(R.string.zz_so_known, facts.optJSONObject(f).optString("text")));
            } else if (round.optString("kind").equals("cooperate")) {
                // Cooperate details join the names of tasks this person can do with "、" and show
                // their capacity.
                StringBuilder tasks = new StringBuilder(); JSONArray can = chosen.optJSONArray("can");
                for (int t = 0; t < can.length(); t++) { if (t > 0) tasks.append("、");
                    tasks.append(round.optJSONArray("tasks").optJSONObject(can.optInt(t)).optString("text")); }
                details.append("\n").append(getText(R.string.zz_so_capacity, tasks, chosen.optInt("capacity")));
            } else details.append("\n").append(getText(R.string.zz_so_range, chosen.optInt("minimum"),
                    chosen.optInt("maximum"), round.optString("unit")));
            // 还没读过当前角色时只提示去点角色
            ((TextView) findViewWithTag("sl-info")).setText((state.optInt("seen") & (1 << selectedPerson)) == 0
                    ? getText(R.string.zz_sw_touch_role) : details);
            TextView readInfo = (TextView) findViewWithTag("sl-hear-info");
            readInfo.setText(getText(R.string.zz_sw_hear_role, chosen.optString("name")));
            readInfo.setEnabled(interactive);
            ((TextView) findViewWithTag("sl-drag")).setText(getText(R.string.zz_so_selected, getPersonOrFactName(selectedOption)));
            findViewWithTag("sl-drag").setEnabled(interactive);
            for (int i = 0; i < currentValues().length(); i++) {
                TextView slot = (TextView) findViewWithTag("sl-dest:" + i);
                slot.setText(getText(R.string.zz_so_slot, getSlotDescription(i), getSlotAssignmentLabel(i)));
                slot.setEnabled(interactive);
                slot.setSelected(selectedSlot == i);
            }
            // Slot 0 stands in for all slots because countCards depends on the slot only in
            // dialogue rounds, which never reach this branch.
            int optionCount = countCards(round, 0);
            for (int i = 0; i < optionCount; i++) {
                View option = findViewWithTag("sl-option:" + i);
                option.setEnabled(interactive);
                option.setSelected(selectedOption == i);
                findViewWithTag("sl-place:" + i).setEnabled(interactive);
                View hearCard = findViewWithTag("sl-hear-card:" + i);
                if (hearCard != null) hearCard.setEnabled(interactive);
            }
            // "Take back" is usable only when the selected slot holds something.
            findViewWithTag("sl-remove").setEnabled(interactive && currentValues().optInt(selectedSlot) >= 0);
            // Agree buttons toggle their label per person from the "agree" bits.
            if (needsAgreement(round)) for (int i = 0; i < people.length(); i++) {
                TextView agree = (TextView) findViewWithTag("sl-agree:" + i);
                agree.setText(getText((state.optInt("agree") & (1 << i)) == 0 ? R.string.zz_so_agree
                        : R.string.zz_so_agreed, people.optJSONObject(i).optString("name")));
                agree.setEnabled(interactive);
            }
        } findViewWithTag("sl-run").setEnabled(interactive);
        // The pause button exists only in the UI while a run or reading is in flight.
        findViewWithTag("sl-pause").setEnabled(running);
        findViewWithTag("sl-pause").setVisibility(running ? View.VISIBLE : View.GONE);
        // Reports round index, round count, passed and completed flags and the locked state to the
        // drag helper.
        helper.updateRound(state.optInt("round"), 3, state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) findViewById(id).setEnabled(interactive);
        // Undo is offered only when history has a record to restore.
        findViewById(R.id.workshop_undo).setEnabled(interactive && state.optJSONArray("history").length() > 0);
        // Runs before the label update, so a pending dialogue hint overrides the "go arrange" text
        // it may set.
        refreshControls();
        int label = getNextHintResource();
        // A 0 hint leaves the current label in place.
        if (label != 0) ((TextView) findViewById(R.id.workshop_check)).setText(label);
        stage.invalidate();
    }

    /**
     * Attention board refresh: `canAct` also excludes a passed round, so only check and next-round
     * actions remain. Hear stays enabled while speaking so it can stop the voice.
     */
    public final void refreshAttentionBoard() {
        AttentionSceneView board = attentionBoard;
        if (board == null) return;
        board.updateState();
        boolean interactive = isInteractive();
        boolean canAct = interactive && !state.optBoolean("roundPassed");
        // The round count comes from the config's rounds array here, unlike the fixed 3 in the
        // other refreshers.
        helper.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !isInteractive());
        findViewById(R.id.workshop_hear).setEnabled(canAct || speaking);
        findViewById(R.id.workshop_hint).setEnabled(canAct);
        findViewById(R.id.workshop_reset).setEnabled(canAct);
        findViewById(R.id.workshop_undo).setEnabled(canAct && state.optJSONArray("history").length() > 0);
        // Until the round passes, the check button reads "listen" before the opening is heard and
        // "confirm" after.
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            ((TextView) findViewById(R.id.workshop_check))
                    .setText(!state.optBoolean("heard") ? R.string.zz_attention_listen_button
                    : R.string.zz_attention_confirm);
        }
        // The tutor is told the round and whether prompting to listen is wanted, which is only
        // while input is allowed and the opening is not heard.
        tutor.update(state.optInt("round"), canAct && !state.optBoolean("heard"));
    }

    /**
     * Social panel refresh: the panel redraws itself, then the common buttons and a check label
     * from the round's "ui194" object follow.
     */
    public final void refreshSocialBoard() {
        if (socialBoard == null) return;
        boolean interactive = isInteractive();
        socialBoard.refresh();
        helper.updateRound(state.optInt("round"), 3, state.optBoolean("roundPassed"), state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive && state.optJSONArray("history").length() > 0);
        // Label order: listen until heard, inspect until every person is seen, then check when the
        // placement is invalid, agree when agreements are missing, run when not rehearsed, and
        // check once ready to finish.
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            JSONObject labels = currentRound().optJSONObject("ui194");
            String label;
            if (!state.optBoolean("heard")) {
                label = labels.optString("listen");
            } else if (isRoundComplete()) {
                if (isValidAssignment(currentRound(), currentValues())) {
                    if (needsAgreement(currentRound())
                            && state.optInt("agree") != (1 << currentRound().optJSONArray("people").length()) - 1) {
                        label = labels.optString("agree");
                    } else if (!playedKey().equals(state.optString("played"))) {
                        label = labels.optString("run");
                    } else {
                        label = labels.optString("check");
                    }
                } else {
                    label = labels.optString("check");
                }
            } else {
                label = labels.optString("inspect");
            }
            ((TextView) findViewById(R.id.workshop_check)).setText(label);
        }
    }

    /**
     * Visual attention refresh: the check label comes from the round's "ui195" object, "listen"
     * before the opening is heard and "check" after.
     */
    public final void refreshVisualAttentionBoard() {
        if (visualAttentionBoard == null) return;
        boolean interactive = isInteractive();
        visualAttentionBoard.refreshState();
        helper.updateRound(state.optInt("round"), 3, state.optBoolean("roundPassed"), state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive && state.optJSONArray("history").length() > 0);
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            TextView check = (TextView) findViewById(R.id.workshop_check);
            JSONObject labels = currentRound().optJSONObject("ui195");
            check.setText(labels.optString(!state.optBoolean("heard") ? "listen" : "check"));
        }
    }

    /**
     * Dialogue board refresh: the label from "ui196" follows the same order as
     * getNextHintResource: listen, stop, choose, hear the reply, then check or finish depending on
     * the rehearsal key.
     */
    public final void refreshDialogueBoard() {
        if (dialogueBoard == null) return;
        boolean interactive = isInteractive();
        dialogueBoard.refresh();
        helper.updateRound(state.optInt("round"), 3, state.optBoolean("roundPassed"), state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive && state.optJSONArray("history").length() > 0);
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            JSONObject labels = currentRound().optJSONObject("ui196");
            boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()));
            String label;
            if ((state.optInt("cue") & (1 << turnIndex())) == 0) {
                label = labels.optString("listen");
            } else if (currentRound().optString("kind").equals("boundary") && !state.optBoolean("stopped")) {
                label = labels.optString("stopAction");
            } else if (!accepted) {
                label = labels.optString("choose");
            } else if ((state.optInt("reply") & (1 << turnIndex())) == 0) {
                label = labels.optString("reply");
            } else {
                label = labels.optString(!playedKey().equals(state.optString("played")) ? "check" : "finish");
            }
            // With visualDialogue387 the label changes to a fixed "continue talking" text once
            // this turn's accepted reply is heard and more turns remain.
            String text = config.optBoolean("visualDialogue387") && accepted
                    && (state.optInt("reply") & (1 << turnIndex())) != 0
                    && turnIndex() + 1 < currentValues().length() ? "继续聊" : label;
            ((TextView) findViewById(R.id.workshop_check)).setText(text);
        }
    }

    /**
     * Plain social scene refresh: the check label follows the same steps as onCheck's social path:
     * listen, meet everyone, check the placement, ask for agreement, play the rehearsal, finish.
     */
    public final void refreshPlainBoard() {
        plainBoard.refresh();
        boolean interactive = isInteractive();
        helper.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset}) findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive && state.optJSONArray("history").length() > 0);
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            ((TextView) findViewById(R.id.workshop_check))
                    .setText(!state.optBoolean("heard") ? R.string.zz_sw_first_listen
                    : !isRoundComplete() ? R.string.zz_social_scene_meet
                    : !isValidAssignment(currentRound(), currentValues()) ? R.string.zz_social_scene_check
                    : needsAgreement(currentRound())
                            && state.optInt("agree") != (1 << currentRound().optJSONArray("people").length()) - 1
                    ? R.string.zz_social_scene_ask
                    : !playedKey().equals(state.optString("played")) ? R.string.zz_social_scene_play
                    : R.string.zz_social_scene_finish);
        }
    }

    /**
     * Visibility and labels of the built-in stage's optional sections; each block runs only when
     * its layout was built for this round.
     */
    public final void refreshControls() {
        boolean interactive = isInteractive();
        JSONObject round = currentRound();
        if (attentionLayout != null) {
            attentionLayout.setVisibility(attentionExpanded ? View.VISIBLE : View.GONE);
            TextView more = (TextView) findViewWithTag("sl-attention-more");
            more.setText(attentionExpanded ? R.string.zz_attention_picture : R.string.zz_attention_buttons);
            more.setSelected(attentionExpanded);
            // The expand toggle also works after completion, only not while active speech or
            // rehearsal runs.
            more.setEnabled(isActive() && !running);
        }
        if (modeLayout != null) {
            modeLayout.setVisibility(meetMode ? View.VISIBLE : View.GONE);
            arrangeLayout.setVisibility(meetMode ? View.GONE : View.VISIBLE);
            findViewWithTag("sl-mode-meet").setSelected(meetMode);
            findViewWithTag("sl-mode-arrange").setSelected(!meetMode);
            findViewWithTag("sl-mode-meet").setEnabled(isActive() && !running);
            findViewWithTag("sl-mode-arrange").setEnabled(isActive() && !running);
            ((TextView) findViewWithTag("sl-role-progress"))
                    .setText(getText(R.string.zz_sw_roles_read, Integer.bitCount(state.optInt("seen")),
                    round.optJSONArray("people").length()));
            // Keeps the option picker on the page of the selected option; `interactive` is passed
            // so the picker can lock while input is not allowed.
            materialPicker.selectPage(selectedOption, interactive);
            if (meetMode && !state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
                ((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_sw_go_arrange);
            }
            // refresh just set the text to the selected option's name; it moves to the content
            // description and the visible text becomes the generic "drag" label.
            TextView drag = (TextView) findViewWithTag("sl-drag");
            drag.setContentDescription(drag.getText());
            drag.setText(R.string.zz_ww_drag);
            Drawable icon;
            // The drag icon shows the selected fact's art in perspective rounds and the selected
            // person's figure otherwise.
            if (round.optString("kind").equals("perspective")) {
                icon = new ItemIconDrawable(getContext(), round.optJSONArray("facts").optJSONObject(selectedOption).optString("art"));
            } else {
                icon = new CastMemberDrawable(getContext(), round.optJSONArray("people").optJSONObject(selectedOption).optString("name"));
            }
            int size = getDimenPixels(R.dimen.zz_sw_slot_icon);
            icon.setBounds(0, 0, size, size);
            drag.setCompoundDrawables(icon, null, null, null);
        }
        if (responseLayout != null) {
            // Replies appear only after this turn's cue is heard, the reply card after a pick, and
            // the run button only once the round is complete.
            responseLayout.setVisibility((state.optInt("cue") & (1 << turnIndex())) != 0 ? View.VISIBLE : View.GONE);
            replyLayout.setVisibility(currentValues().optInt(turnIndex()) >= 0 ? View.VISIBLE : View.GONE);
            findViewWithTag("sl-run").setVisibility(isRoundComplete() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the canvas for the current round. Dedicated boards take precedence in this order:
     * attention scene, plain social scene, visualDialogue196, visualAttention195, visualSocial194.
     * Otherwise the built-in stage's views are recreated only when the round or turn changed.
     * Every path ends in a refresh.
     */
    public final void buildRound() {
        if (isAttentionRound()) { buildAttentionBoard(); return; }
        // Board references are cleared as each check fails, so refresh cannot send updates to a
        // board from an earlier round.
        attentionBoard = null;
        if (isPlainRound()) { buildPlainBoard(); return; }
        plainBoard = null;
        if (config.optBoolean("visualDialogue196")) { buildDialogueBoard(); return; }
        if (config.optBoolean("visualAttention195")) {
            buildVisualAttentionBoard();
            return;
        }
        if (config.optBoolean("visualSocial194")) {
            buildSocialBoard();
            return;
        }
        JSONObject round = currentRound();
        ((TextView) findViewById(R.id.workshop_rule)).setText(round.optString("prompt"));
        // Same round and turn keeps the existing views, so an edit only refreshes them.
        if (lastRound != state.optInt("round") || lastTurn != turnIndex()) {
            lastRound = state.optInt("round");
            lastTurn = turnIndex();
            replyLayout = null; responseLayout = null; arrangeLayout = null;
            modeLayout = null; materialPicker = null;
            attentionLayout = null; attentionExpanded = false;
            // New rounds open on the meet column unless all listening and reading is already done,
            // for example after an undo.
            meetMode = !isRoundComplete();
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            // Mode tabs exist only for people kinds; dialogue and attention rounds put everything
            // in one column.
            boolean withModes = !hasExchanges(round) && !round.optString("kind").equals("attention");
            if (withModes) {
                LinearLayout modes = addRow(root);
                addStyledButton(getText(R.string.zz_sw_meet), "sl-mode-meet", modes, () -> setMeetMode(true));
                addStyledButton(getText(R.string.zz_sw_arrange), "sl-mode-arrange", modes, () -> setMeetMode(false));
            }
            stage = new StageView();
            int boardHeight = getDimenPixels(R.dimen.zz_sw_stage);
            if (round.optString("kind").equals("attention")) {
                int cards = round.optJSONArray("cards").length();
                // Attention grids use 3 columns above 4 cards; 5 cards then need 2 rows, so the
                // height is 2 row heights.
                int columns = cards > 4 ? 3 : 2;
                boardHeight = (cards + columns - 1) / columns
                        * getDimenPixels(R.dimen.zz_attention_board_row);
            }
            // Scales the stage height with the system font scale clamped to 1.0..1.4; 600 px at
            // scale 1.3 becomes 780 px.
            float fontScale = Math.max(1.0F, Math.min(1.4F,
                    getResources().getConfiguration().fontScale));
            root.addView(stage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    Math.round(boardHeight * fontScale)));
            LinearLayout column;
            if (withModes) {
                modeLayout = addColumn(root);
                arrangeLayout = addColumn(root);
                column = modeLayout;
            } else {
                column = root;
            }
            TextView cue = createTextView("");
            cue.setTag("sl-cue");
            stylePaperCard(cue);
            column.addView(cue);
            LinearLayout actions = addRow(column);
            // Stage hear button: dialogue rounds speak the exchange opening, attention rounds the
            // round opening, others the round speech. Action 1 records the cue as heard.
            addStyledButton(getText(R.string.zz_so_hear), "sl-hear", actions, () -> {
                String field = "opening";
                JSONObject source;
                if (hasExchanges(currentRound())) {
                    source = currentExchange();
                } else if (currentRound().optString("kind").equals("attention")) {
                    source = currentRound();
                } else {
                    source = currentRound();
                    field = "speech";
                }
                speak(source.optString(field), 1);
            });
            // addStyledButton hides the read buttons; they are still created so refresh can find
            // them by tag.
            addStyledButton(getText(R.string.zz_so_read), "sl-read", actions, this::readCue);
            if (hasExchanges(round)) {
                // Boundary dialogue rounds get a stop button that calls stopBoundary.
                if (round.optString("kind").equals("boundary"))
                    createButton(getText(R.string.zz_so_stop), "sl-stop", root, this::stopBoundary)
                            .setBackground(new GridBackground(getContext(), GridBackground.MODE_PLAIN));
                responseLayout = addColumn(root);
                TextView heading = createTextView(getText(R.string.zz_sw_talk_choose));
                stylePaperCard(heading);
                responseLayout.addView(heading);
                JSONArray cards = currentExchange().optJSONArray("cards");
                // One response card per choice in this turn; tapping puts that choice into the
                // current turn's slot, and the paired button reads the card aloud without
                // recording anything.
                for (int i = 0; i < cards.length(); i++) { final int index = i;
                    TextView choice = createButton(cards.optJSONObject(index).optString("text"), "sl-response:" + i,
                            responseLayout, () -> moveOption(index, turnIndex()));
                    ChoiceRowLayouts.pairIntoRow(choice, createButton(getText(R.string.zz_so_hear_card),
                            "sl-hear-card:" + i, responseLayout,
                            () -> speak(currentExchange().optJSONArray("cards").optJSONObject(index).optString("text"), 0)));
                    styleCard(choice, true);
                }
                replyLayout = addColumn(root);
                TextView reply = createTextView("");
                reply.setTag("sl-reply-text");
                styleCard(reply, true);
                replyLayout.addView(reply);
                LinearLayout replyActions = addRow(replyLayout);
                // Reply button: an accepted pick reads the reply with action 2, which marks the
                // turn answered; a rejected pick reads the repair line with action 0.
                addStyledButton(getText(R.string.zz_so_reply), "sl-hear-reply", replyActions, () -> {
                    boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), currentValues().optInt(turnIndex()));
                    JSONObject exchangeForRepair = currentExchange();
                    speak(accepted ? exchangeForRepair.optString("reply") : exchangeForRepair.optString("repair", currentRound().optString("repair")), accepted ? 2 : 0);
                });
                addStyledButton(getText(R.string.zz_so_read_reply), "sl-read-reply",
                        replyActions, this::readReply);
                // The next button appears only when another turn follows.
                if (turnIndex() + 1 < currentValues().length()) createButton(getText(R.string.zz_so_next),
                        "sl-next", replyLayout, this::advanceTurn);
            } else if (round.optString("kind").equals("attention")) {
                // Removing and re-adding moves the stage below the cue and actions added above, so
                // the picture sits under the prompt in attention rounds.
                root.removeView(stage);
                root.addView(stage);
                // Toggle that shows or hides the button list of cards under the picture.
                createButton(getText(R.string.zz_attention_buttons), "sl-attention-more", root, () -> {
                    if (isActive() && !running) {
                        attentionExpanded = !attentionExpanded;
                        refresh();
                    }
                });
                attentionLayout = addColumn(root);
                attentionLayout.setVisibility(View.GONE);
                JSONArray cards = round.optJSONArray("cards");
                LinearLayout cardRow = null;
                for (int i = 0; i < cards.length(); i++) { final int index = i;
                    // Cards go two to a row, starting a new row at each even index.
                    if (i % 2 == 0) cardRow = addRow(attentionLayout);
                    JSONObject card = cards.optJSONObject(index);
                    // Bubble label combines the card's colour, mark and name; tapping puts that
                    // card into slot 0.
                    TextView bubble = addStyledButton(speechLabelOf(card), "sl-attention:" + index, cardRow,
                            () -> moveOption(index, 0));
                    styleCard(bubble, false);
                    Drawable art = new MarkIconDrawable(getContext(), card);
                    int chosenSize = getDimenPixels(R.dimen.zz_attention_choice_art);
                    art.setBounds(0, 0, chosenSize, chosenSize);
                    bubble.setCompoundDrawables(null, art, null, null);
                    bubble.setCompoundDrawablePadding(getDimenPixels(R.dimen.zz_game_gap));
                    bubble.setGravity(Gravity.CENTER);
                }
            } else {
                // People kinds: role buttons, info card and role progress go in the meet column;
                // slots, options and agreements go in the arrange column.
                JSONArray people = round.optJSONArray("people");
                LinearLayout personRow = addRow(modeLayout);
                for (int i = 0; i < people.length(); i++) { final int index = i;
                    String name = people.optJSONObject(index).optString("name");
                    TextView person = addStyledButton(name, "sl-person:" + i, personRow, () -> selectPerson(index));
                    styleCard(person, false);
                    person.setGravity(Gravity.CENTER);
                    person.setContentDescription(getText(R.string.zz_sw_role_access, name));
                }
                TextView info = createTextView("");
                info.setTag("sl-info");
                stylePaperCard(info);
                modeLayout.addView(info);
                // Reads the selected person's speech with action 3, which marks them seen on
                // completion.
                createButton(getText(R.string.zz_so_hear_card), "sl-hear-info", modeLayout, () -> {
                    speak(currentRound().optJSONArray("people").optJSONObject(selectedPerson).optString("speech"), 3);
                });
                TextView roleProgress = createTextView("");
                roleProgress.setTag("sl-role-progress");
                stylePaperCard(roleProgress);
                modeLayout.addView(roleProgress);
                TextView arrangePrompt = createTextView(getText(R.string.zz_sw_slot_pick));
                stylePaperCard(arrangePrompt);
                arrangeLayout.addView(arrangePrompt);
                LinearLayout slotColumn = addColumn(arrangeLayout);
                slotColumn.setTag("sl-targets");
                LinearLayout targetRow = null;
                // Slot targets, two per row; tapping one selects it for the place and take-back
                // buttons.
                for (int i = 0; i < currentValues().length(); i++) { final int slot = i;
                    if (i % 2 == 0) targetRow = addRow(slotColumn);
                    TextView target = addStyledButton("", "sl-dest:" + i, targetRow,
                            () -> { if (isInteractive()) {
                                selectedSlot = slot;
                                refresh(); } });
                    styleCard(target, false);
                    // Cooperate slots are tasks, so each target also shows its task art above the
                    // label.
                    if (round.optString("kind").equals("cooperate")) {
                        Drawable slotArt = new ItemIconDrawable(getContext(), round.optJSONArray("tasks")
                                .optJSONObject(i).optString("art"));
                        int chosenSize = getDimenPixels(R.dimen.zz_sw_slot_icon);
                        slotArt.setBounds(0, 0, chosenSize, chosenSize);
                        target.setCompoundDrawables(null, slotArt, null, null);
                        target.setGravity(Gravity.CENTER);
                    }
                    // Accepts only this view's "social-card" drags for the current round while
                    // input is allowed. It answers true to non-drop events to keep receiving the
                    // drag, and on drop it succeeds only if moveOption stores the card.
                    target.setOnDragListener((view, event) -> {
                        Object payload = event.getLocalState();
                        if (payload instanceof DragController.DragPayload) {
                            DragController.DragPayload drag = (DragController.DragPayload) payload;
                            if (drag.view == TranslationValidator.this && drag.slot == state.optInt("round")
                                    && drag.mode.equals("social-card") && isInteractive()
                                    && (event.getAction() != DragEvent.ACTION_DROP || moveOption(drag.data, slot)))
                                return true;
                        }
                        return false;
                    });
                }
                // The drag button carries no click action; its payload is built when the drag
                // starts, so it holds the option selected at that moment.
                DragController.enableDrag(createButton("", "sl-drag", arrangeLayout, () -> {}),
                        () -> new DragController.DragPayload(
                        TranslationValidator.this, state.optInt("round"), selectedOption, "social-card"),
                        this::isInteractive);
                // Pager holding one page per option; MaterialPageConsumer receives page changes
                // from it.
                materialPicker = new MaterialPanel(getContext(), "sl-material-", new MaterialPageConsumer(this));
                arrangeLayout.addView(materialPicker, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                int total = countCards(round, 0);
                // Each option page has an icon button that selects it and can be dragged, an
                // optional hear button for facts, and an assign button that places it in the
                // selected slot.
                for (int i = 0; i < total; i++) { final int option = i;
                    TextView optionButton = createButton(getPersonOrFactName(option), "sl-option:" + i, arrangeLayout, () -> {
                        if (isInteractive()) {
                            selectedOption = option;
                            refresh();
                        }
                    });
                    MaterialPanel.styleIconButton(optionButton, round.optString("kind").equals("perspective")
                            ? new ItemIconDrawable(getContext(), round.optJSONArray("facts")
                                    .optJSONObject(option).optString("art"))
                            : new CastMemberDrawable(getContext(), people.optJSONObject(option).optString("name")));
                    DragController.enableDrag(optionButton, () -> new DragController.DragPayload(
                            TranslationValidator.this, state.optInt("round"), option, "social-card"), this::isInteractive);
                    LinearLayout pageActions = addRow(arrangeLayout);
                    if (round.optString("kind").equals("perspective"))
                        addStyledButton(getText(R.string.zz_so_hear_card), "sl-hear-card:" + option,
                                pageActions, () -> speak(getPersonOrFactName(option), 0));
                    addStyledButton(getText(R.string.zz_so_assign), "sl-place:" + option, pageActions,
                            () -> moveOption(option, selectedSlot));
                    materialPicker.addPage(optionButton, pageActions);
                }
                // Take back writes -1 into the selected slot, which moveOption accepts as "empty".
                createButton(getText(R.string.zz_so_take_back), "sl-remove",
                        arrangeLayout, () -> moveOption(-1, selectedSlot));
                // Agreement kinds add one button per person; each press sets that person's agree
                // bit through agreeSlot.
                if (needsAgreement(round)) {
                    TextView agree = createTextView(getText(R.string.zz_sw_ask_each));
                    stylePaperCard(agree);
                    arrangeLayout.addView(agree);
                    for (int i = 0; i < people.length(); i++) { final int index = i;
                        styleCard(createButton("", "sl-agree:" + i, arrangeLayout,
                                () -> agreeSlot(index)), true); }
                }
            }
            // Run and pause go in the arrange column when it exists, so they sit under the slots.
            LinearLayout controls = arrangeLayout != null ? arrangeLayout : root;
            createButton(getText(R.string.zz_so_run), "sl-run", controls, this::run);
            createButton(getText(R.string.zz_so_pause), "sl-pause", controls, () -> { stopRound(); refresh(); });
            // Scrolls to the top after the rebuilt layout is posted.
            ScrollView scroll = (ScrollView) findViewById(R.id.xp_scroll);
            scroll.post(() -> scroll.scrollTo(0, 0));
        }
        refresh();
    }

    /**
     * Builds the attention scene once per round. All other board and layout references are cleared
     * and the stage is set to null, so refresh and the pulse target only see this board.
     */
    public final void buildAttentionBoard() {
        if (lastRound != state.optInt("round")) {
            lastRound = state.optInt("round");
            lastTurn = 0;
            stage = null;
            meetMode = false;
            replyLayout = null;
            responseLayout = null;
            arrangeLayout = null;
            modeLayout = null;
            materialPicker = null;
            attentionLayout = null;
            plainBoard = null;
            socialBoard = null;
            visualAttentionBoard = null;
            dialogueBoard = null;
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            int roundIndex = state.optInt("round");
            // One-element holder so the listener can compare its own board with the current
            // attentionBoard after construction.
            AttentionSceneView[] created = new AttentionSceneView[1];
            AttentionSceneView board = new AttentionSceneView(getContext(), currentRound(),
                    new AttentionSceneView.AttentionListener() {
                // Input is allowed only for this board's own round while the game is interactive
                // and the round is not passed.
                @Override public boolean canInteract() {
                    return isCurrentAttentionRound() && isInteractive() && !state.optBoolean("roundPassed");
                }
                @Override public float getProgress() {
                    return progress;
                }
                @Override public int getSelectedIndex() {
                    // The scene's selection is slot 0, with -1 when empty.
                    return currentValues().optInt(0, -1);
                }
                // A tapped picture becomes the slot 0 choice through the same undoable path as the
                // buttons.
                @Override public boolean onCardTapped(int pictureIndex) {
                    return canInteract() && moveOption(pictureIndex, 0);
                }
                // 防止旧画布的回调改写下一轮
                public final boolean isCurrentAttentionRound() {
                    return created[0] == attentionBoard && roundIndex == state.optInt("round");
                }
                @Override public boolean isSolved() {
                    return state.optBoolean("heard");
                }
                // Tapping the speaker stops the voice while speaking, otherwise reads the opening
                // with action 1 to mark it heard.
                @Override public void onActorTapped() {
                    if (isCurrentAttentionRound()) {
                        if (speaking) {
                            stopRound();
                            refresh();
                            return;
                        }
                        if (canInteract()) speak(currentRound().optString("opening"), 1);
                    }
                }
                @Override public boolean isWaiting() {
                    return state.optBoolean("roundPassed");
                }
                @Override public boolean isRevealed() {
                    return state.optBoolean("attentionVisualHint");
                }
                @Override public boolean canRetry() {
                    return isCurrentAttentionRound() && speaking;
                }
                // The picture hint counts as having heard the opening, reveals the visual clue and
                // records that help was used. It saves with rollback but adds no history entry, so
                // undo keeps the hint.
                @Override public void onPictureHintTapped() {
                    if (!canInteract()) return;
                    JSONObject before = PlayLabWorkshopView.copyObject(state);
                    putState("heard", Boolean.TRUE);
                    putState("attentionVisualHint", Boolean.TRUE);
                    putState("help", Boolean.TRUE);
                    commitPractice(before, false);
                    refresh();
                }
            });
            created[0] = board;
            attentionBoard = board;
            root.addView(board, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The attention scene shows its own task, so the task paper is hidden and the rule line
        // gets a fixed text.
        findViewById(R.id.xp_task_paper).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.workshop_rule)).setText(R.string.zz_attention_scene_task);
        refreshAttentionBoard();
    }

    /**
     * Builds the social panel once per round and adapts panel requests to this view's methods. The
     * host's own isActive means "interactive", so outer checks are qualified with
     * TranslationValidator.this.
     */
    public final void buildSocialBoard() {
        JSONObject round = currentRound();
        ((TextView) findViewById(R.id.workshop_rule)).setText(round.optString("prompt"));
        if (lastRound != state.optInt("round")) {
            lastRound = state.optInt("round");
            lastTurn = 0;
            stage = new StageView();
            meetMode = false;
            replyLayout = null;
            responseLayout = null;
            arrangeLayout = null;
            modeLayout = null;
            materialPicker = null;
            attentionLayout = null;
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            socialBoard = new SocialPanel(getContext(), round, new SocialPanel.PanelHost() {
                @Override public boolean isActive() { return isInteractive(); }
                @Override public float getProgress() { return progress; }
                @Override public boolean canSubmit() { return isRoundComplete(); }
                // Cards can be placed only after everyone has been heard and read.
                @Override public boolean pick(int card, int slot) {
                    if (!isRoundComplete()) return false;
                    return moveOption(card, slot);
                }
                @Override public boolean isPlaying() { return TranslationValidator.this.isActive() && TranslationValidator.this.running; }
                // Selecting a person saves the seen bit first and, only when that succeeds, reads
                // their speech with action 3.
                @Override public boolean select(int index) {
                    if (isActive() && selectPerson(index)) {
                        speak(currentRound().optJSONArray("people").optJSONObject(index).optString("speech"), 3);
                        return true;
                    }
                    return false;
                }
                @Override public boolean isDone() { return state.optBoolean("heard"); }
                @Override public boolean listen() {
                    if (!isActive()) return false;
                    speak(currentRound().optString("speech"), 1);
                    return true;
                }
                @Override public boolean isSelected(int index) {
                    return (state.optInt("seen") & (1 << index)) != 0;
                }
                @Override public void showHint(String text) {
                    ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
                }
                @Override public boolean agree(int index) { return agreeSlot(index); }
                @Override public boolean hasAgreed(int index) {
                    return (state.optInt("agree") & (1 << index)) != 0;
                }
                @Override public boolean read() { return readCue(); }
                // Stopping from the panel also clears the progress bar and the panel's own touch
                // tracking.
                @Override public void stop() {
                    if (TranslationValidator.this.isActive()) {
                        stopRound();
                        progress = -1.0F;
                        socialBoard.cancelTouch();
                        refresh();
                    }
                }
                @Override public JSONArray values() { return currentValues(); }
            });
            root.addView(socialBoard, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        refreshSocialBoard();
    }

    /**
     * Builds the visual attention panel once per round. Its host's speak method only shows text,
     * so starting the real reading goes through TranslationValidator.this.speak.
     */
    public final void buildVisualAttentionBoard() {
        JSONObject round = currentRound();
        ((TextView) findViewById(R.id.workshop_rule)).setText(round.optString("prompt"));
        if (lastRound != state.optInt("round")) {
            lastRound = state.optInt("round");
            lastTurn = 0;
            stage = new StageView();
            meetMode = false;
            replyLayout = null;
            responseLayout = null;
            arrangeLayout = null;
            modeLayout = null;
            materialPicker = null;
            attentionLayout = null;
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            visualAttentionBoard = new AttentionPanelView(getContext(), round, new AttentionPanelView.PanelHost() {
                @Override public boolean isAvailable() { return isInteractive(); }
                @Override public float getProgress() { return progress; }
                @Override public int getPlayingIndex() {
                    return currentValues().optInt(0, -1);
                }
                // A card can be played only after the opening is heard; it becomes the slot 0
                // choice.
                @Override public boolean playCard(int optionIndex) {
                    if (!state.optBoolean("heard")) return false;
                    return moveOption(optionIndex, 0);
                }
                @Override public boolean isPlaying() { return isActive() && running; }
                @Override public boolean isPaused() {
                    return state.optBoolean("heard");
                }
                @Override public boolean start() {
                    if (!isAvailable()) return false;
                    TranslationValidator.this.speak(currentRound().optString("opening"), 1);
                    return true;
                }
                @Override public void speak(String text) {
                    ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
                }
                @Override public boolean read() { return readCue(); }
                // Stop clears the progress bar and cancels the panel's drag before redrawing.
                @Override public void stop() {
                    if (isActive()) {
                        stopRound();
                        progress = -1.0F;
                        visualAttentionBoard.cancelDrag();
                        refresh();
                    }
                }
            });
            root.addView(visualAttentionBoard, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        refreshVisualAttentionBoard();
    }

    /**
     * Builds the dialogue board once per turn. The round and turn are captured so that, with
     * visualDialogue387, callbacks from an older board are refused instead of changing the new
     * turn.
     */
    public final void buildDialogueBoard() {
        JSONObject round = currentRound();
        int roundIndex = state.optInt("round");
        int turn = turnIndex();
        TextView title = (TextView) findViewById(R.id.workshop_rule);
        // visualDialogue387 shows the round's "title" on a smaller two-line rule instead of the
        // "prompt".
        title.setText(round.optString(config.optBoolean("visualDialogue387") ? "title" : "prompt"));
        if (config.optBoolean("visualDialogue387")) {
            title.setTextSize(16.0F);
            title.setMaxLines(2);
        }
        if (lastRound != state.optInt("round") || lastTurn != turnIndex()) {
            lastRound = state.optInt("round");
            lastTurn = turnIndex();
            stage = new StageView();
            meetMode = false;
            replyLayout = null;
            responseLayout = null;
            arrangeLayout = null;
            modeLayout = null;
            materialPicker = null;
            attentionLayout = null;
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            dialogueBoard = new DialogueView(getContext(), round, turnIndex(), new DialogueView.DialogueController() {
                // 开启 visualDialogue387 时还要核对画布对应的轮次与回合，防旧回调改写新回合
                @Override public boolean isReady() {
                    return isInteractive() && (!config.optBoolean("visualDialogue387")
                            || roundIndex == state.optInt("round") && turn == turnIndex());
                }
                @Override public float getProgress() { return progress; }
                @Override public int getSelectedIndex() {
                    return currentValues().optInt(turnIndex(), -1);
                }
                // A pick that is stored is read straight away: the reply with action 2 when
                // accepted, otherwise the exchange's repair (or the round's) with action 0.
                @Override public boolean chooseOption(int optionIndex) {
                    if (isReady() && moveOption(optionIndex, turnIndex())) {
                        boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), optionIndex);
                        speak(currentExchange().optString(accepted ? "reply" : "repair",
                                currentRound().optString("repair")), accepted ? 2 : 0);
                        return true;
                    }
                    return false;
                }
                @Override public boolean isSpeaking() {
                    return isActive() && running && (!config.optBoolean("visualDialogue387")
                            || roundIndex == state.optInt("round") && turn == turnIndex());
                }
                // Asking for the reply reads it only when the current pick is accepted; every
                // other request reads the opening with action 1.
                @Override public boolean setListening(boolean reply) {
                    if (!isReady()) return false;
                    boolean accepted = containsInt(currentExchange().optJSONArray("accepted"), getSelectedIndex());
                    speak(currentExchange().optString(reply && accepted ? "reply" : "opening"), reply && accepted ? 2 : 1);
                    return true;
                }
                // Reports whether the current turn's cue bit is set.
                @Override public boolean isBoundary() {
                    return (state.optInt("cue") & (1 << turnIndex())) != 0;
                }
                @Override public boolean isStopped() {
                    return state.optBoolean("stopped");
                }
                @Override public boolean finishBoundary() {
                    return TranslationValidator.this.stopBoundary();
                }
                // Reading instead of listening: the reply or the cue for the current turn, each
                // with its own preconditions.
                @Override public boolean setReading(boolean reply) {
                    return isReady() && (reply ? readReply() : readCue());
                }
                @Override public void stopSpeaking() {
                    if (isActive() && (!config.optBoolean("visualDialogue387")
                            || roundIndex == state.optInt("round") && turn == turnIndex())) {
                        stopRound();
                        progress = -1.0F;
                        dialogueBoard.resetTouch();
                        refresh();
                    }
                }
                @Override public boolean isAnswered() {
                    return (state.optInt("reply") & (1 << turnIndex())) != 0;
                }
            });
            root.addView(dialogueBoard, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        refreshDialogueBoard();
    }

    /**
     * Builds the plain social scene once per round with a fixed goal text. Its host isActive also
     * refuses input after the round has passed.
     */
    public final void buildPlainBoard() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(R.string.zz_social_scene_goal);
        if (lastRound != state.optInt("round")) {
            lastRound = state.optInt("round");
            lastTurn = 0;
            stage = new StageView();
            meetMode = false;
            replyLayout = null;
            responseLayout = null;
            arrangeLayout = null;
            modeLayout = null;
            materialPicker = null;
            attentionLayout = null;
            LinearLayout root = (LinearLayout) findViewById(R.id.workshop_stage);
            root.removeAllViews();
            plainBoard = new SocialSceneView(getContext(), currentRound(), new SocialPanel.PanelHost() {
                @Override public boolean isActive() {
                    return isInteractive() && !state.optBoolean("roundPassed");
                }
                @Override public float getProgress() { return progress; }
                @Override public boolean canSubmit() { return isRoundComplete(); }
                @Override public boolean pick(int card, int slot) {
                    return isActive() && isRoundComplete() && moveOption(card, slot);
                }
                @Override public boolean isPlaying() { return TranslationValidator.this.isActive() && TranslationValidator.this.running; }
                // Unlike the social panel, selection saves nothing here; the seen bit is left to
                // the action-3 speech completion.
                @Override public boolean select(int index) {
                    if (!isActive()) return false;
                    selectedPerson = index;
                    speak(currentRound().optJSONArray("people").optJSONObject(index).optString("speech"), 3);
                    return true;
                }
                @Override public boolean isDone() { return state.optBoolean("heard"); }
                @Override public boolean listen() {
                    if (!isActive()) return false;
                    speak(currentRound().optString("speech"), 1);
                    return true;
                }
                @Override public boolean isSelected(int index) {
                    return (state.optInt("seen") & (1 << index)) != 0;
                }
                @Override public void showHint(String text) {
                    ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
                }
                @Override public boolean agree(int index) {
                    return isActive() && agreeSlot(index);
                }
                @Override public boolean hasAgreed(int index) {
                    return (state.optInt("agree") & (1 << index)) != 0;
                }
                // Stop does not check activity: it always stops, cancels the scene's drag and
                // redraws.
                @Override public void stop() {
                    stopRound();
                    plainBoard.cancelDrag();
                    refresh();
                }
                @Override public JSONArray values() { return currentValues(); }
                // This scene offers no reading alternative.
                @Override public boolean read() { return false; }
            });
            root.addView(plainBoard, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        refreshPlainBoard();
    }

    /**
     * Copies a history record's fields back into state, the same keys buildRoundRecord writes.
     * Keys not in the record, such as the pass flags, are left for the caller to reset.
     */
    public final void restoreState(JSONObject source) {
        putState("values", PlayLabWorkshopView.copyArray(source.optJSONArray("values")));
        for (String key : new String[]{"turn", "cue", "reply", "seen", "agree", "cueRead", "cueHeard",
                "replyRead", "replyHeard"}) putState(key, source.optInt(key));
        for (String key : new String[]{"heard", "stopped", "attentionVisualHint"}) putState(key, source.optBoolean(key));
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching closed the engine. Only the reusable instance, built by the first constructor,
        // makes a new TranslatorSpeechEngine, and injected engines are kept as given.
        if (detached && reusable)
            speech = new TranslatorSpeechEngine(getContext());
        // Attaching clears both detach and suspension and redraws, but starts no speech or
        // rehearsal.
        detached = false;
        suspended = false;
        refresh();
    }

    /**
     * Marks detached before pausing so isActive is already false while suspendGame runs, then
     * closes the speech engine.
     */
    @Override public void onDetachedFromWindow() {
        detached = true;
        pause();
        speech.close();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus suspends without releasing the drag helper; regaining it resumes when
        // possible.
        hiddenByOverlay = !hasFocus;
        if (hasFocus) {
            resume();
            return;
        }
        suspendGame(false);
    }

    /**
     * Draws the drag helper's sparkle on top of all child views.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        helper.drawSparkle(canvas, getWidth(), getHeight());
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch down in an attention round the tutor is told the user acted. A touch
        // outside the guide controls also stops an ongoing reading; the event is still passed on
        // to children.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && attentionBoard != null) {
            tutor.markHeard();
            // 朗读中点到引导控件以外的地方即停止朗读
            if (speaking && !hitsGuide(event.getX(), event.getY())) { stopRound(); refresh(); }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Active means attached, not suspended, not covered by another window, and allowed by the host
     * gate.
     */
    public final boolean isActive() {
        return !detached && !suspended && !hiddenByOverlay && gate.isActive();
    }

    /**
     * Clears the suspension only when attached and the gate allows it; stopped runs stay stopped.
     */
    public void resume() {
        if (!detached && gate.isActive()) {
            suspended = false;
            refresh();
        }
    }

    /**
     * Records one person's agreement. It requires an agreement kind, a valid person index, a
     * complete round and a valid placement, and any failure shows the same "need agreement"
     * message. The bit is saved with rollback but adds no history; any later undoable edit clears
     * all agreements.
     */
    public boolean agreeSlot(int index) {
        if (!isInteractive() || !needsAgreement(currentRound()) || index < 0
                || index >= currentRound().optJSONArray("people").length() || !isRoundComplete()
                || !isValidAssignment(currentRound(), currentValues())) {
            showFeedback(R.string.zz_so_need_agree);
            return false;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        putState("agree", state.optInt("agree") | (1 << index));
        boolean saved = commitPractice(previous, false);
        refresh();
        return saved;
    }

    /**
     * Current round config picked by the state's round index.
     */
    public final JSONObject currentRound() {
        return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    /**
     * Input is allowed only when active, nothing is running, and the workshop is not completed.
     */
    public final boolean isInteractive() {
        return isActive() && !running && !state.optBoolean("completed");
    }

    public final LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        // Rows keep children unaligned by baseline and centred vertically, so cards of different
        // heights line up.
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Maps the art keys "cat" and "ball" to the characters ItemIconDrawable takes, as StageView's
     * dialogue drawing does, then places the icon to the left of the text.
     */
    public final void addAvatar(TextView view, String art) {
        Context context = getContext();
        if (art.equals("cat")) {
            art = "猫";
        } else if (art.equals("ball")) {
            art = "球";
        }
        Drawable drawable = new ItemIconDrawable(context, art);
        int size = getDimenPixels(R.dimen.zz_so_avatar);
        drawable.setBounds(0, 0, size, size);
        view.setCompoundDrawables(drawable, null, null, null);
        view.setCompoundDrawablePadding(getDimenPixels(R.dimen.zz_game_gap));
    }

    /**
     * Row button: the four hear and read tags get short guidance labels, swapped for
     * independent-reading labels when that config flag is set. The content description keeps the
     * full text unless independent reading is on. All row buttons share the width equally, and
     * both read buttons start hidden.
     */
    public final TextView addStyledButton(String text, String tag, LinearLayout parent,
            Runnable action) {
        TextView button = createButton(text, tag, parent, action);
        int label = tag.equals("sl-hear") ? R.string.zz_social_hear_short
                : tag.equals("sl-read") ? R.string.zz_social_read_short
                        : tag.equals("sl-hear-reply") ? R.string.zz_social_reply_short
                                : tag.equals("sl-read-reply") ? R.string.zz_social_read_reply_short
                                        : 0;
        if (config.optBoolean("independentReading")) {
            if (tag.equals("sl-read")) label = R.string.zz_independent_read_cue;
            else if (tag.equals("sl-read-reply")) label = R.string.zz_independent_read_reply;
        }
        if (label != 0) {
            button.setText(label);
            button.setContentDescription(config.optBoolean("independentReading")
                    ? getText(label) : text);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_social_guidance_text));
        }
        // The cast holds because createButton always adds LinearLayout.LayoutParams.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = 0;
        params.weight = 1.0F;
        button.setLayoutParams(params);
        if (tag.equals("sl-read") || tag.equals("sl-read-reply")) button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Puts `option` (-1 clears) into `slot` through commitAction. In dialogue rounds only the
     * current turn can change, only after its cue is heard, and in boundary rounds only after the
     * stop. Picking the value already there does nothing and returns false.
     */
    public boolean moveOption(int option, int slot) {
        if (!isInteractive() || slot < 0 || slot >= currentValues().length()
                || option < -1 || option >= countCards(currentRound(), slot)) return false;
        if (hasExchanges(currentRound())) {
            if (slot != turnIndex() || (state.optInt("cue") & (1 << turnIndex())) == 0) {
                showFeedback(R.string.zz_so_need_info); return false;
            }
            if (currentRound().optString("kind").equals("boundary")
                    && !state.optBoolean("stopped")) {
                showFeedback(R.string.zz_so_need_stop); return false;
            }
        }
        if (currentValues().optInt(slot) == option) return false;
        boolean saved = commitAction(next -> {
            // JSONArray.put(int, Object) declares a checked exception, which the lambda type
            // cannot throw, so it is rethrown unchecked.
            try { next.optJSONArray("values").put(slot, option); }
            catch (Exception e) { throw new IllegalStateException(e); }
            // A new pick clears that turn's reply bit, so its reply must be heard again; slot 1
            // with reply 0b011 leaves 0b001.
            if (hasExchanges(currentRound())) putJsonValue(next, "reply", ~(1 << slot) & next.optInt("reply"));
        });
        // A stored dialogue pick shows its reply or repair line straight away.
        if (saved && hasExchanges(currentRound()) && option >= 0) showReplyFeedback();
        return saved;
    }

    /**
     * Starts the rehearsal once the round is complete, valid and agreed, each failure showing its
     * own message. The placement key is captured at the start and stored only if the run ends as
     * the current request while active. `running` locks input meanwhile.
     */
    public void run() {
        if (!isInteractive()) return;
        if (!isRoundComplete()) { showFeedback(R.string.zz_so_need_info); return; }
        if (!isValidAssignment(currentRound(), currentValues())) { showFeedback(R.string.zz_so_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; }
        if (needsAgreement(currentRound()) && state.optInt("agree") != (1 << currentRound().optJSONArray("people").length()) - 1) {
            showFeedback(R.string.zz_so_need_agree); return;
        }
        // Progress starts at 0 so the stage draws the bar and slot markers from the start.
        meetMode = false; running = true; progress = 0.0F;
        int request = ++requestId; String key = playedKey();
        refresh();
        // The run lasts 2400 ms. Ticks go to RehearsalProgressConsumer, and the end action below only
        // counts if no stop or new request bumped requestId first.
        timer.schedule(2400, new RehearsalProgressConsumer(this, request), () -> {
            // Same staleness check as speech callbacks; stopRound or a newer request makes this
            // ending do nothing.
            int current = requestId;
            if (request != current) return;
            requestId = current + 1; running = false;
            if (!isActive()) { refresh(); return; }
            JSONObject before = PlayLabWorkshopView.copyObject(state);
            // Storing the key marks this exact placement and stop flag as rehearsed; progress
            // stays full only when the save succeeded.
            putState("played", key); boolean saved = commitPractice(before, false);
            progress = saved ? 1.0F : -1.0F; refresh();
            if (saved) {
                // The attention board finishes the round right after a saved rehearsal; other
                // boards show "done" and wait for the check button.
                if (attentionBoard != null) { finishRound(); return; }
                showFeedback(R.string.zz_so_done);
            }
        });
    }

    /**
     * Tests whether a point in this view's coordinates falls on a visible guide control; each
     * guide's bounds are converted with offsetDescendantRectToMyCoords before the check.
     */
    public final boolean hitsGuide(float x, float y) {
        View[] guides = {findViewWithTag("attention-actor"),
                findViewWithTag("attention-clue"), findViewWithTag("attention-visual-clue"),
                findViewById(R.id.forest_game_hear)};
        for (View guide : guides) {
            if (guide == null || guide.getVisibility() != VISIBLE) continue;
            Rect area = new Rect(0, 0, guide.getWidth(), guide.getHeight());
            offsetDescendantRectToMyCoords(guide, area);
            if (area.contains((int) x, (int) y)) return true;
        }
        return false;
    }

    /**
     * Saves the current state through the gate and returns whether it was kept. Saving needs an
     * active view, a serialized size under 13000 characters and the gate's acceptance. On success
     * the feedback is cleared and PanelHelper compares before and after. On any failure `state`
     * becomes the `before` snapshot and an unsaved warning is shown.
     */
    public final boolean commitPractice(JSONObject before, boolean complete) {
        if (isActive() && state.toString().length() < 13000
                && gate.saveState(PlayLabWorkshopView.copyObject(state), complete)) {
            ((TextView) findViewById(R.id.workshop_feedback)).setText("");
            PanelHelper.updateIfChanged(this, before, state, complete);
            return true;
        }
        state = before;
        showFeedback(R.string.zz_sort_unsaved);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Builds a bubble label from the card's colour and mark indexes into the two string arrays
     * plus its name, separated by " · ".
     */
    public final String speechLabelOf(JSONObject card) {
        String[] colors = getResources().getStringArray(R.array.zz_so_colors);
        String[] marks = getResources().getStringArray(R.array.zz_so_marks);
        return colors[card.optInt("color")] + " · " + marks[card.optInt("mark")] + " · " + card.optString("name");
    }

    /**
     * Plain social scenes are used only when no visual config flag is set and SocialSceneView
     * accepts the round.
     */
    public final boolean isPlainRound() {
        return !config.optBoolean("visualSocial194")
                && !config.optBoolean("visualAttention195")
                && !config.optBoolean("visualDialogue196")
                && SocialSceneView.isSocialScene(currentRound());
    }

    /**
     * The attention scene is used unless visualAttention195 hands attention rounds to the visual
     * panel.
     */
    public final boolean isAttentionRound() {
        return !config.optBoolean("visualAttention195")
                && AttentionSceneView.isValidScene(currentRound());
    }

    public final LinearLayout addColumn(LinearLayout parent) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        parent.addView(column, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return column;
    }

    /**
     * Clickable text view added to `parent` with half-gap margins; the tag lets refresh find it
     * later.
     */
    public final TextView createButton(String text, String tag, LinearLayout parent, Runnable action) {
        TextView button = createTextView(text); button.setTag(tag);
        button.setFocusable(true); helper.styleButtonView(button);
        button.setOnClickListener(view -> action.run());
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int gap = getDimenPixels(R.dimen.zz_game_gap) / 2; params.setMargins(gap, gap, gap, gap);
        parent.addView(button, params);
        return button;
    }

    /**
     * Bumps requestId first so any speech or timer callback still pending is dropped, then clears
     * the flags, resets the attention board's pressed state and stops the engine and timer.
     */
    public final void stopRound() {
        requestId++;
        running = false;
        speaking = false;
        if (attentionBoard != null) attentionBoard.resetPressed();
        speech.stop();
        timer.stop();
    }

    /**
     * Identifies a placement for the rehearsal check: the values JSON plus the stop flag, for
     * example "[0,1,-1]:false".
     */
    public final String playedKey() { return currentValues().toString() + ":" + state.optBoolean("stopped"); }

    /**
     * Finishing works in two phases. First, a complete, valid and rehearsed round is marked passed
     * (and completed on round 2) and celebrated. A second call on a passed round starts the next
     * round from fresh state. Both save with rollback.
     */
    public final void finishRound() {
        if (!isInteractive()) return;
        if (!isValidAssignment(currentRound(), currentValues()) || !isRoundComplete()) {
            showFeedback(R.string.zz_so_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        if (!playedKey().equals(state.optString("played"))) { showFeedback(R.string.zz_so_need_run); return; }
        JSONObject before = PlayLabWorkshopView.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            // The next round starts from an empty object holding only the round index, and
            // normalizeState fills in its defaults. Selections reset only if the save succeeds;
            // otherwise commitPractice restores the passed state and the rebuild shows it again.
            state = new JSONObject(); putState("round", before.optInt("round") + 1); normalizeState();
            if (commitPractice(before, false)) { selectedPerson = 0; selectedSlot = 0; selectedOption = 0; progress = -1.0F; }
            buildRound();
            return;
        }
        // Round index 2 is the last, so passing it completes the workshop and the save is flagged
        // as complete.
        putState("roundPassed", Boolean.TRUE); putState("completed", state.optInt("round") == 2);
        boolean saved = commitPractice(before, state.optBoolean("completed")); refresh();
        if (saved) {
            showFeedback(state.optBoolean("completed") ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // Pulses the first board that exists, falling back to the stage, only while attached.
            if (isAttachedToWindow()) {
                View pulseTarget = attentionBoard;
                if (pulseTarget == null) pulseTarget = dialogueBoard;
                if (pulseTarget == null) pulseTarget = visualAttentionBoard;
                if (pulseTarget == null) pulseTarget = socialBoard;
                if (pulseTarget == null) pulseTarget = stage;
                helper.startPulse(pulseTarget);
            }
        }
    }

    /**
     * Snapshot of the undoable fields for history; restoreState reads back the same keys.
     */
    public final JSONObject buildRoundRecord() {
        JSONObject record = new JSONObject();
        putJsonValue(record, "values", PlayLabWorkshopView.copyArray(currentValues()));
        for (String key : new String[]{"turn", "cue", "reply", "seen", "agree", "cueRead", "cueHeard",
                "replyRead", "replyHeard"}) putJsonValue(record, key, state.optInt(key));
        for (String key : new String[]{"heard", "stopped", "attentionVisualHint"}) putJsonValue(record, key, state.optBoolean(key));
        return record;
    }

    /**
     * A state change applied by commitAction to the live state between the snapshot and the save.
     */
    public interface ObjectAction { void apply(JSONObject next); }

    /**
     * Drawing and touch surface of the built-in stage. Attention rounds draw a card grid, dialogue
     * rounds two figures and an object, and people kinds draw avatars with slot markers that glide
     * toward their people during a rehearsal.
     */
    public final class StageView extends View {
        /**
         * drawPiece picks one of these four sprite indices by index % 4.
         */
        public final int[] iconIndices = {0, 1, 2, 7};
        /**
         * Drawables are cached by art text, card index and person name so each draw reuses them.
         */
        public final Map<String, ItemIconDrawable> drawableCache = new HashMap<>();
        public final Map<Integer, MarkIconDrawable> cardDrawables = new HashMap<>();
        public final TapGestureTracker tapTracker = new TapGestureTracker(this);
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CachedTextRenderer textRenderer = new CachedTextRenderer();
        public final Map<String, CastMemberDrawable> avatarCache = new HashMap<>();
        /**
         * Shared rectangle returned by the bounds methods; each call overwrites it, so callers
         * must use the result before the next call.
         */
        public final RectF bounds = new RectF();
        /**
         * Index under the finger at touch down; a tap counts only if it ends on the same index.
         */
        public int pressedIndex = -1;

        public StageView() {
            super(TranslationValidator.this.getContext());
            setTag("sl-stage");
            setContentDescription(getText(R.string.zz_so_board));
        }

        /**
         * Grid cell of an attention card, laid out as in onDraw. With 5 cards on a 300x200 view: 3
         * columns and 2 rows, so cells are 100x100, card 4 is centred at (150,150) and its radius
         * is 43.
         */
        public final RectF getCardBounds(int index) {
            int count = currentRound().optJSONArray("cards").length();
            int columns = count > 4 ? 3 : 2;
            int rows = (count + columns - 1) / columns;
            float cellWidth = (float) getWidth() / columns;
            float cellHeight = (float) getHeight() / rows;
            float centerX = (index % columns + 0.5F) * cellWidth;
            float centerY = (index / columns + 0.5F) * cellHeight;
            float radius = Math.min(cellWidth, cellHeight) * 0.43F;
            bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            return bounds;
        }

        public void drawPiece(Canvas canvas, float x, float y, int index, float scale) {
            // The sprite is drawn 24 units lower per unit of scale, and its size is 112 units per
            // unit of scale.
            pieceRenderer.drawSprite(canvas, iconIndices[index % 4], x, y + 24.0F * scale, scale * 112.0F);
        }

        public void cancelDrag() {
            tapTracker.cancelTap();
            pressedIndex = -1;
        }

        public ItemIconDrawable getCardDrawable(String text) {
            ItemIconDrawable cached = drawableCache.get(text);
            if (cached == null) {
                cached = new ItemIconDrawable(getContext(), text);
                drawableCache.put(text, cached);
            }
            return cached;
        }

        /**
         * Hit area of a person column: the column width minus 7dp insets, from above the avatar
         * down to the end of the name caption, never lower than 80% of the view height.
         */
        public final RectF getPersonBounds(int index) {
            JSONArray people = currentRound().optJSONArray("people");
            float slot = (float) getWidth() / people.length();
            float oval = Math.min(0.92F * slot, getHeight() * 0.59F);
            float top = getHeight() * 0.3F;
            float density = getResources().getDisplayMetrics().density;
            paint.setTextSize(getResources().getDimension(R.dimen.zz_sw_caption));
            float textBottom = getHeight() * 0.61F + textRenderer.measureHeight(
                    people.optJSONObject(index).optString("name"), slot - 14.0F * density, paint) + 8.0F * density;
            float inset = density * 7.0F;
            bounds.set(index * slot + inset, Math.max(0.0F, top - oval / 2.0F),
                    slot * (index + 1) - inset, Math.min(getHeight() * 0.8F, textBottom));
            return bounds;
        }

        /**
         * Maps a touch to an index: the left or right figure in dialogue rounds, a card in
         * attention rounds, a person otherwise, with -1 for a miss. For a 400x200 dialogue the
         * radius is min(88,82)=82, so the left zone spans x 10..174 and y 18..182.
         */
        public final int hitIndex(float x, float y) {
            if (hasExchanges(currentRound())) { // 两张卡：左右两侧
                float height = getHeight();
                float width = getWidth();
                for (int slot = 0; slot < 2; slot++) {
                    float centerX = (slot == 0 ? 0.23F : 0.77F) * width;
                    float radius = Math.min(0.22F * width, 0.41F * height);
                    if (x >= centerX - radius && x <= centerX + radius && y >= 0.09F * height && y <= 0.91F * height)
                        return slot;
                }
                return -1;
            }
            if (currentRound().optString("kind").equals("attention")) {
                for (int i = 0; i < currentRound().optJSONArray("cards").length(); i++)
                    if (getCardBounds(i).contains(x, y)) return i;
                return -1;
            }
            JSONArray people = currentRound().optJSONArray("people");
            for (int i = 0; people != null && i < people.length(); i++)
                if (getPersonBounds(i).contains(x, y)) return i;
            return -1;
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            JSONObject round = currentRound();
            String kind = round.optString("kind");
            float density = getResources().getDisplayMetrics().density;
            if (kind.equals("attention")) {
                JSONArray cards = round.optJSONArray("cards");
                // Same grid arithmetic as getCardBounds, so what is drawn matches what is hit.
                int columns = cards.length() > 4 ? 3 : 2;
                int rows = (cards.length() + columns - 1) / columns;
                for (int i = 0; i < cards.length(); i++) {
                    float centerX = (i % columns + 0.5F) * width / columns;
                    float centerY = (i / columns + 0.5F) * height / rows;
                    float radius = Math.min(width / columns, height / rows) * 0.43F;
                    MarkIconDrawable drawable = cardDrawables.get(i);
                    if (drawable == null) {
                        drawable = new MarkIconDrawable(getContext(), cards.optJSONObject(i));
                        cardDrawables.put(i, drawable);
                    }
                    float left = centerX - radius, top = centerY - radius;
                    float right = centerX + radius, bottom = centerY + radius;
                    drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    drawable.draw(canvas);
                    // The chosen card gets a gold frame and a green dot with a paper-coloured
                    // centre at its corner.
                    if (currentValues().optInt(0) == i) {
                        float stroke = density * 3.0F;
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(stroke);
                        paint.setColor(resolveColor(R.color.zz_guided_gold));
                        canvas.drawRoundRect(left - stroke, top - stroke, right + stroke, bottom + stroke,
                                12.0F * density, 12.0F * density, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(resolveColor(R.color.zz_guided_green));
                        float markX = right - 5.0F * density;
                        float markY = bottom - 5.0F * density;
                        canvas.drawCircle(markX, markY, 10.0F * density, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(resolveColor(R.color.zz_guided_paper));
                        canvas.drawCircle(markX, markY, stroke, paint);
                    }
                }
            } else if (hasExchanges(round)) {
                // Dialogue scenes draw the two figures at 23% and 77% of the width, matching
                // hitIndex's zones.
                pieceRenderer.drawSprite(canvas, 0, width * 0.23F, height * 0.5F, height * 0.82F);
                pieceRenderer.drawSprite(canvas, 1, width * 0.77F, height * 0.5F, height * 0.82F);
                String art = round.optString("art");
                ItemIconDrawable item = getCardDrawable(art.equals("cat") ? "猫" : art.equals("ball") ? "球" : art);
                int radius = (int) (0.14F * height);
                float itemX = width * 0.5F;
                // 边界场景未喊停时，物件左右摆动
                if (kind.equals("boundary") && !state.optBoolean("stopped"))
                    itemX = (float) (itemX + Math.sin(SystemClock.uptimeMillis() / 500.0) * width * 0.07F);
                int x = (int) itemX;
                int y = (int) (height * 0.6);
                item.setBounds(x - radius, y - radius, x + radius, y + radius);
                item.draw(canvas);
            } else {
                JSONArray people = round.optJSONArray("people");
                int count = people.length();
                float columnWidth = width / count;
                // Avatar size is bounded by both the column width and the view height so avatars
                // never overlap.
                float avatarWidth = Math.min(columnWidth * 0.92F, height * 0.59F);
                for (int i = 0; i < count; i++) {
                    String name = people.optJSONObject(i).optString("name");
                    CastMemberDrawable avatar = avatarCache.get(name);
                    if (avatar == null) {
                        avatar = new CastMemberDrawable(getContext(), name);
                        avatarCache.put(name, avatar);
                    }
                    float centerX = (i + 0.5F) * columnWidth;
                    float centerY = height * 0.3F;
                    paint.setColor(resolveColor(R.color.zz_sw_ground));
                    paint.setAlpha(130);
                    float squashRadius = avatarWidth * 0.43F;
                    canvas.drawOval(centerX - squashRadius, centerY + avatarWidth * 0.44F,
                            centerX + squashRadius, centerY + avatarWidth * 0.55F, paint);
                    paint.setAlpha(255);
                    avatar.setBounds((int) (centerX - avatarWidth / 2.0F), (int) (centerY - avatarWidth / 2.0F),
                            (int) (centerX + avatarWidth / 2.0F), (int) (centerY + avatarWidth / 2.0F));
                    avatar.draw(canvas);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(getResources().getDimension(R.dimen.zz_sw_caption));
                    paint.setColor(resolveColor(R.color.zz_guided_ink));
                    textRenderer.drawTextWithBackground(canvas, name, paint, columnWidth * i + density * 7.0F,
                            height * 0.61F, columnWidth - density * 14.0F, getContext());
                }
                JSONArray values = currentValues();
                int slots = values.length();
                for (int i = 0; i < slots; i++) {
                    int option = values.optInt(i);
                    // Each slot marker starts under its own slot column and heads for its person's
                    // column; with width 300, 3 slots and 2 people, slot 1 holding person 0 goes
                    // from x 150 to 75.
                    float slotCenter = (i + 0.5F) * width;
                    float sourceX = slotCenter / slots;
                    float targetX = option < 0 ? sourceX : (option + 0.5F) * width / count;
                    if (kind.equals("perspective")) {
                        // In perspective rounds slot i belongs to person i, so the marker heads
                        // for column i whatever fact it holds.
                        targetX = slotCenter / count;
                    } else if (option >= 0) {
                        // 同一人领到多个位置时左右错开
                        int fromLeft = 0, onSlot = 0;
                        for (int j = 0; j < slots; j++)
                            if (values.optInt(j) == option) { if (j < i) fromLeft++; onSlot++; }
                        // Markers for the same person spread out: 3 markers get offsets -1, 0 and
                        // +1 times min(32dp, columnWidth/4).
                        targetX += (fromLeft - (onSlot - 1) / 2.0F) * Math.min(32.0F * density, columnWidth / (onSlot + 1));
                    }
                    // Slots move one after another: at progress 0.5 with 3 slots, slot 0 has fully
                    // moved, slot 1 is halfway and slot 2 has not started.
                    float slide = progress < 0.0F ? 0.0F : Math.min(1.0F, Math.max(0.0F, progress * slots - i));
                    float itemX = sourceX + (targetX - sourceX) * slide;
                    // Markers rise from 89% to 49% of the height as they slide.
                    float itemY = 0.89F * height - 0.4F * height * slide;
                    int radius = (int) Math.min(density * 14.0F, width / slots * 0.26F);
                    paint.setColor(resolveColor(i == selectedSlot ? R.color.zz_guided_gold
                            : R.color.zz_guided_paper));
                    canvas.drawCircle(itemX, itemY, radius, paint);
                    // Markers show their slot number unless the round is cooperate (task art) or
                    // perspective with a fact placed (fact art).
                    if (!kind.equals("cooperate") && (!kind.equals("perspective") || option < 0)) {
                        paint.setColor(resolveColor(R.color.zz_guided_ink));
                        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14.0F);
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(Integer.toString(i + 1), itemX, itemY
                                - (paint.ascent() + paint.descent()) / 2.0F, paint);
                        paint.setTextAlign(Paint.Align.LEFT);
                    } else {
                        ItemIconDrawable drawable = getCardDrawable((kind.equals("cooperate")
                                ? round.optJSONArray("tasks").optJSONObject(i)
                                : round.optJSONArray("facts").optJSONObject(option)).optString("art"));
                        int x = (int) itemX;
                        int y = (int) itemY;
                        drawable.setBounds(x - radius, y - radius, x + radius, y + radius);
                        drawable.draw(canvas);
                    }
                }
            }
            if (running) {
                paint.setColor(resolveColor(R.color.zz_form_primary));
                float top = height - density * 6.0F;
                // While running without known progress the bar shows a quarter.
                float fill = progress < 0.0F ? 0.25F : progress;
                canvas.drawRoundRect(0.0F, top, width * fill, height, density * 3.0F, density * 3.0F, paint);
            }
            // Boundary rounds keep animating at about 30 frames a second only while the object
            // still swings, the view is active and focused, and animations are enabled.
            if (kind.equals("boundary") && !state.optBoolean("stopped") && isActive()
                    && isAttachedToWindow() && hasWindowFocus() && PanelHelper.areAnimationsEnabled())
                postInvalidateDelayed(32L);
        }

        /**
         * Touch handling for the stage. When input is locked it cancels any tap and declines the
         * event. Otherwise a down outside every target is declined, and a tap that ends on the
         * same target triggers its action.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!isInteractive()) {
                tapTracker.cancelTap();
                pressedIndex = -1;
                return false;
            }
            int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN
                    && (pressedIndex = hitIndex(event.getX(), event.getY())) < 0) {
                tapTracker.cancelTap();
                return false;
            }
            // The tracker decides when a gesture counts as a tap; the up position must hit the
            // same index as the down position.
            if (tapTracker.handleTouch(event)) {
                int index = hitIndex(event.getX(), event.getY());
                if (index >= 0 && index == pressedIndex) {
                    // In dialogue rounds the left figure, or any tap without an accepted pick,
                    // reads the opening; the right figure with an accepted pick reads the reply.
                    if (hasExchanges(currentRound())) {
                        if (index == 0 || !containsInt(currentExchange().optJSONArray("accepted"),
                                currentValues().optInt(turnIndex())))
                            speak(currentExchange().optString("opening"), 1);
                        else speak(currentExchange().optString("reply"), 2);
                    } else if (currentRound().optString("kind").equals("attention"))
                        moveOption(index, 0);
                    else if (selectPerson(index))
                        setMeetMode(true);
                    performClick();
                }
            }
            // The pressed index is dropped when the gesture ends or a second finger lands.
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL
                    || actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                pressedIndex = -1;
            return true;
        }

        /**
         * Calls the framework click handling and reports the click as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    /**
     * Rounded paper-coloured card background, optionally with a left speech tail; its stroke reads
     * the owner's selected state, so it is stateful and redraws on state changes.
     */
    public final class SelectionBorderDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF rect = new RectF();
        public final Path tailPath = new Path();
        public final TextView owner;
        public final boolean leftTail;

        public SelectionBorderDrawable(TextView owner, boolean leftTail) { this.owner = owner; this.leftTail = leftTail; }

        @Override public void draw(Canvas canvas) {
            float density = TranslationValidator.this.getResources().getDisplayMetrics().density;
            Rect bounds = getBounds();
            // The tailed variant leaves 7dp on the left for the triangle that points to the edge
            // of the bounds.
            float inset = leftTail ? 7.0F * density : density;
            rect.set(bounds.left + inset, bounds.top + density, bounds.right - density, bounds.bottom - 3.0F * density);
            paint.setStyle(Paint.Style.FILL); paint.setColor(resolveColor(R.color.zz_guided_paper));
            canvas.drawRoundRect(rect, 16.0F * density, 16.0F * density, paint);
            if (leftTail) {
                tailPath.rewind(); tailPath.moveTo(rect.left, rect.top + 16.0F * density);
                tailPath.lineTo(bounds.left, rect.top + 24.0F * density);
                tailPath.lineTo(rect.left + 2.0F * density, rect.top + 31.0F * density); tailPath.close();
                canvas.drawPath(tailPath, paint);
            }
            // Selected owners get a 3dp primary-colour outline, others a 1dp gold one; the paint
            // goes back to fill for the next draw.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((owner.isSelected() ? 3 : 1) * density);
            paint.setColor(resolveColor(owner.isSelected() ? R.color.zz_form_primary : R.color.zz_guided_gold));
            canvas.drawRoundRect(rect, 16.0F * density, 16.0F * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        /**
         * Any state change redraws because the outline depends on owner.isSelected.
         */
        @Override public boolean onStateChange(int[] stateSet) { invalidateSelf(); return true; }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return true; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
    }
}
