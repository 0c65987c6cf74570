/*
 * Runs a multi-round English listening game inside an Android view, driven by a JSON content
 * object and a JSON progress state that is saved through a host gate. Taps on choices, the board,
 * embedded panels or the action buttons reach onWordPicked, hearWord, checkAnswer, undo and
 * resetRound. Each of these snapshots the state, pushes a history entry, edits keys with putState
 * and then calls commitState, which saves through the gate or puts the snapshot back. Voice and
 * timed animations claim a new turnToken, so callbacks from a stopped or replaced turn do nothing.
 * refreshUi rebuilds every control from savedState plus the transient playback fields, and the
 * static helpers decide correctness and build the key that ties "heard" and "acted" to the current
 * target.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EnglishGameView extends LinearLayout {
    /**
     * Used for the round header (updateRound), the pulse on the board, and the sparkle drawn over
     * the children in dispatchDraw.
     */
    private final DragController effects;
    /**
     * Built with the content's "independentInApp" flag and a callback that stops playback;
     * refreshUi re-arms it with a round/phase key.
     */
    private final AutoHearTrigger idleTimer;
    private final JSONObject content;
    /**
     * True only when this view created its own speaker; onAttachedToWindow recreates the speaker
     * after a detach only in that case.
     */
    private final boolean own;
    private final GameSaver.SortGameHost gate;
    private final GameExperienceView.Scheduler scheduler;
    /**
     * Not final, so onAttachedToWindow can swap in a fresh adapter after a detach has stopped the
     * old one.
     */
    private Speaker speaker;
    private Board board;
    /**
     * Live progress state. commitState and checkAnswer replace the whole object, so code must not
     * hold on to it across a commit.
     */
    private JSONObject savedState;
    /**
     * Incremented whenever a voice or timed turn starts, ends or is stopped; callbacks capture the
     * value and ignore themselves if it has moved on.
     */
    private int turnToken;
    /**
     * True while English voice or a timed animation is running; it makes canAct false, which locks
     * every input.
     */
    private boolean waiting;
    private boolean detached;
    /**
     * -1 means no animation is running; otherwise it holds the latest value from the scheduler,
     * starting at 0, which the drawing code uses as the animation phase.
     */
    private float progress = -1f;
    /**
     * Index of the word being spoken during exploration (phase 0); -1 when no word is being
     * spoken.
     */
    private int highlightIndex = -1;
    /**
     * Word shown by the emote animation while showFeedback runs; reset to empty when that
     * animation finishes or playback stops.
     */
    private String feedbackWord = "";
    /**
     * Set when showFeedback runs for exploration rather than for a recorded action; panels read it
     * as their waiting flag, and onDraw passes its negation to drawEmote.
     */
    private boolean feedbackOnly;

    /** 语音播放，结束时回报是否成功。 */
    public interface Speaker {
        void speak(String text, String language, Consumer<Boolean> onDone);
        void stop();
    }

    /**
     * Plays speech through a Translator and maps stop() to Translator.onFocusLost().
     */
    public static final class SpeakerAdapter implements Speaker {
        public final Translator translator;

        public SpeakerAdapter(Context context) {
            translator = new Translator(context);
        }

        @Override
        public void speak(String text, String language, Consumer<Boolean> onDone) {
            translator.playVoiceWithResult(text, language, onDone);
        }

        @Override
        public void stop() {
            translator.onFocusLost();
        }
    }

    /**
     * Convenience constructor: it owns a new SpeakerAdapter and uses a HandlerTicker as the
     * scheduler.
     */
    public EnglishGameView(Context context, JSONObject content,
                           JSONObject state, GameSaver.SortGameHost gate) {
        this(context, content, state, gate, new SpeakerAdapter(context),
                new HideSeekWorkshopView.HandlerTicker(), true);
    }

    /**
     * Order matters: the layout is inflated before any findViewById, and the state is migrated and
     * normalized before buildBoard reads the current round. The effects and idle timer must exist
     * before buildBoard calls refreshUi.
     */
    public EnglishGameView(Context context, JSONObject content,
                           JSONObject state, GameSaver.SortGameHost gate,
                           Speaker speaker, GameExperienceView.Scheduler scheduler, boolean own) {
        super(context);
        this.content = content;
        // The stored state is first passed through migrateRoundPlan against this content, and the
        // result becomes the working state.
        savedState = StateMerger.migrateRoundPlan(content, state);
        this.gate = gate;
        this.speaker = speaker;
        this.scheduler = scheduler;
        this.own = own;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        effects = new DragController(this, "playlab");
        idleTimer = new AutoHearTrigger(this, content.optBoolean("independentInApp"), () -> stopPlayback(false));
        // Must run before buildBoard, because currentRoundData indexes "rounds" by the state's
        // "round" value, and an out-of-range value would yield no round object.
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(v -> checkAnswer());
        findViewById(R.id.workshop_hear).setOnClickListener(v -> hearWord(false));
        findViewById(R.id.workshop_hint).setOnClickListener(v -> hearWord(true));
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> resetRound());
        buildBoard();
    }

    /**
     * Rebuilds the stage for the current round: the prompt text, a new Board, and a row of choice
     * buttons. It runs at construction and again after checkAnswer advances to the next round.
     */
    private void buildBoard() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(currentRoundData().optString("displayPrompt"));
        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        board = new Board();
        board.setTag("english-board");
        // Picture, phrase and "ui389" rounds get a fixed height of 278 dp, or 248 dp when
        // fontScale is above 1.2. At density 2.0 that is 556 px or 496 px; other rounds use the
        // zz_eng43_board dimension.
        stage.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                isPictureMode() || isPhraseMode() || currentRoundData().has("ui389")
                        ? Math.round((getResources().getConfiguration().fontScale > 1.2f ? 248 : 278)
                        * getResources().getDisplayMetrics().density)
                        : dimenPixels(R.dimen.zz_eng43_board)));
        if (isPictureMode() || isPhraseMode() || currentRoundData().has("ui389")) {
            ((TextView) findViewById(R.id.workshop_rule)).setTextSize(18f);
        }
        // The choice row is always added, even when hidden, because refreshUi finds each choice by
        // tag and changes its visibility without a null check.
        LinearLayout choices = new LinearLayout(getContext());
        if (currentRoundData().optBoolean("visualGreeting227")
                || isLabelMode() || isVisualGreeting()) {
            // For "visualGreeting227", label-mode and visual-greeting rounds, the panels inside
            // the board handle picking, so the plain buttons are hidden.
            choices.setVisibility(GONE);
        }
        stage.addView(choices, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // One button per word. A single-word round gets the "this" label; otherwise index 0 is
        // labelled left and every later index right.
        for (int i = 0; i < currentRoundData().optJSONArray("words").length(); i++) {
            TextView choice = new TextView(getContext());
            choice.setText(currentRoundData().optJSONArray("words").length() == 1 ? R.string.zz_eng45_this
                    : (i == 0 ? R.string.zz_eng43_left : R.string.zz_eng43_right));
            choice.setGravity(Gravity.CENTER);
            choice.setTextColor(getContext().getColor(R.color.zz_game_ink));
            choice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_xp_caption));
            choice.setMinHeight(dimenPixels(R.dimen.zz_play_action));
            choice.setPadding(8, 8, 8, 8);
            choice.setBackground(new ButtonBackground(choice, false));
            choice.setFocusable(true);
            // refreshUi and the tap handling rely on this exact tag format to find the button for
            // word i.
            choice.setTag("english-choice:" + i);
            // Copied into an effectively final local so the click lambda captures this iteration's
            // index.
            int index = i;
            choice.setOnClickListener(v -> onWordPicked(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1);
            params.setMargins(4, 4, 4, 4);
            choices.addView(choice, params);
        }
        refreshUi();
    }

    /**
     * Repairs a loaded or restored state so the rest of the class can trust its ranges. A round
     * outside the rounds array discards the whole state, which then restarts at round 0 because
     * optInt defaults to 0.
     */
    private void normalizeState() {
        if (savedState.optInt("round") < 0 || savedState.optInt("round") >= content.optJSONArray("rounds").length()) {
            savedState = new JSONObject();
        }
        StateMerger.upgradeTeaching(currentRoundData(), savedState, "seen", "phase", "chosenWord",
                "heard", "acted", "selection", "attempts", "help", "history",
                "roundPassed", "completed");
        // "seen" must be a subset mask of the round's words. For two words the mask is 3 (binary
        // 11), so a stored 5 would be reset to 0.
        if (savedState.optInt("seen") < 0 || savedState.optInt("seen") > allWordsMask(currentRoundData())) {
            putState("seen", 0);
        }
        // Phase 1 is kept only when every word has been explored; any other phase value falls back
        // to 0.
        if (savedState.optInt("phase") != 1 || savedState.optInt("seen") != allWordsMask(currentRoundData())) {
            putState("phase", 0);
        }
        // Selection must be -1 (none) or a valid word index.
        if (savedState.optInt("selection", -1) < -1
                || savedState.optInt("selection", -1) >= currentRoundData().optJSONArray("words").length()) {
            putState("selection", -1);
        }
        // "heard" stores the roundKey at the time of listening. If the target or phrase has
        // changed since then, the listening and action records no longer apply. Expression rounds
        // keep their selection because it chose the target itself.
        if (!savedState.optString("heard").equals(roundKey(currentRoundData(), savedState))) {
            savedState.remove("heard");
            savedState.remove("acted");
            if (!currentRoundData().optBoolean("expression")) putState("selection", -1);
        }
        if (savedState.optJSONArray("attempts") == null) putState("attempts", new JSONArray());
        if (savedState.optJSONArray("history") == null) putState("history", new JSONArray());
        // A pass or completion flag cannot survive when the action check fails, for example after
        // undo removes "acted".
        if (!isActionDone(currentRoundData(), savedState)) {
            putState("roundPassed", false);
            putState("completed", false);
        }
        // Only the last round may carry "completed"; this keeps canAct from locking an earlier
        // round.
        if (savedState.optInt("round") < content.optJSONArray("rounds").length() - 1) {
            putState("completed", false);
        }
    }

    /** 停止语音、计时与动画，不改动作答状态。 */
    public void stopPlayback(boolean keepState) {
        // Invalidates any pending voice or scheduler callback that captured the previous token.
        turnToken++;
        waiting = false;
        highlightIndex = -1;
        progress = -1f;
        feedbackWord = "";
        feedbackOnly = false;
        scheduler.stop();
        speaker.stop();
        // Detach and stopWithDisplay pass true and call release; the other stops cancel the pulse
        // instead.
        if (keepState) effects.release(); else effects.cancelPulse();
        refreshUi();
    }

    /**
     * In phase 0 it plays the round's Chinese "speech" prompt with no follow-up. Afterwards it
     * plays the English target or phrase, and a successful playback records "heard" (plus "help"
     * when called as a hint) as one undoable step.
     */
    public void hearWord(boolean hint) {
        if (!isActive()) return;
        stopMedia();
        if (savedState.optInt("phase") == 0) {
            speak(currentRoundData().optString("speech"), "zh", -1, () -> { });
            return;
        }
        // An expression round has nothing to play until a word has been chosen, so it prompts for
        // a choice instead.
        if (currentRoundData().optBoolean("expression") && expressionOf(currentRoundData(), savedState).isEmpty()) {
            showMessage(chooseVerb());
            return;
        }
        // The key is captured before playback so that "heard" records what was actually played,
        // even if the state changes meanwhile.
        String round = roundKey(currentRoundData(), savedState);
        speak(expressionOf(currentRoundData(), savedState), "en", -1, () -> {
            JSONObject before = snapshotState();
            pushHistory();
            putState("heard", round);
            if (hint) putState("help", true);
            commitState(before, false);
        });
    }

    /**
     * Returns whether the tap was accepted; in phase 0 it returns true as soon as playback starts,
     * before anything is saved. There are three paths: exploration, choosing a phrase in
     * expression rounds, and answering after listening.
     */
    public boolean onWordPicked(int index) {
        if (!isActive() || index < 0 || index >= currentRoundData().optJSONArray("words").length()) {
            return false;
        }
        stopMedia();
        if (savedState.optInt("phase") == 0) {
            // Exploration plays the word with its index highlighted; only a successful playback
            // marks it as seen.
            speak(wordAt(index), "en", index, () -> {
                Runnable mark = () -> {
                    JSONObject before = snapshotState();
                    pushHistory();
                    // Sets this word's bit. For example, seen 1 (binary 01) and index 1 gives 3,
                    // which completes a two-word round.
                    putState("seen", savedState.optInt("seen") | (1 << index));
                    // In "chooseFirst" rounds the first word explored becomes the target, and
                    // later explorations never overwrite it.
                    if (currentRoundData().optBoolean("chooseFirst")
                            && !savedState.has("chosenWord")) {
                        putState("chosenWord", wordAt(index));
                    }
                    commitState(before, false);
                };
                // Gesture words first play their 1.8 s emote animation, and the seen bit is
                // recorded when it finishes.
                if (isGestureWord(wordAt(index))) {
                    showFeedback(wordAt(index), true, mark);
                } else {
                    mark.run();
                }
            });
            return true;
        }
        if (currentRoundData().optBoolean("expression")) {
            // Tapping the phrase that is already selected just replays it.
            if (savedState.optInt("selection", -1) == index) {
                hearWord(false);
                return true;
            }
            JSONObject before = snapshotState();
            pushHistory();
            putState("selection", index);
            putState("chosenWord", wordAt(index));
            // roundKey includes the chosen phrase, so any earlier listening or action belongs to
            // the old choice and is dropped.
            savedState.remove("heard");
            savedState.remove("acted");
            boolean saved = commitState(before, false);
            refreshUi();
            if (saved) hearWord(false);
            return saved;
        }
        // Answers are accepted only after the target has been heard in this round's current form.
        if (!savedState.has("heard")) {
            showMessage(R.string.zz_eng43_listen_first);
            return false;
        }
        if (savedState.optInt("selection", -1) == index) return false;
        JSONObject before = snapshotState();
        pushHistory();
        putState("selection", index);
        savedState.remove("acted");
        JSONArray attempts = savedState.optJSONArray("attempts");
        // Keeps at most 20 attempts by dropping the oldest before appending.
        if (attempts.length() >= 20) attempts.remove(0);
        attempts.put(index);
        boolean saved = commitState(before, false);
        refreshUi();
        if (saved) {
            // A correct gesture target shows "selected", any other correct pick shows "found", and
            // a wrong pick asks for a retry.
            showMessage(isCorrectSelection(currentRoundData(), savedState)
                    ? (isGestureWord(targetWordOf(currentRoundData(), savedState)) ?
                    R.string.zz_eng45_selected : R.string.zz_eng43_found)
                    : R.string.zz_eng43_retry);
            ZzGameFeedback.applyState(this,
                    isCorrectSelection(currentRoundData(), savedState)
                            ? ZzGameFeedback.FeedbackState.SUCCESS
                            : ZzGameFeedback.FeedbackState.GUIDE);
        }
        return saved;
    }

    /**
     * Main button handler. It uses canAct rather than isActive so that it still works after the
     * round has passed, when it moves on to the next round.
     */
    public void checkAnswer() {
        if (!canAct()) return;
        stopMedia();
        // Advancing keeps only the new round index and the accumulated evidence, so every
        // per-round key starts fresh. It cannot run past the last round, because passing the last
        // round sets "completed" and canAct then returns false.
        if (savedState.optBoolean("roundPassed")) {
            JSONObject previous = snapshotState();
            savedState = new JSONObject();
            putState("round", previous.optInt("round") + 1);
            putState("roundEvidence", previous.optJSONObject("roundEvidence"));
            normalizeState();
            commitState(previous, false);
            buildBoard();
            return;
        }
        // Leaving exploration requires every word's bit in "seen"; once all are seen it switches
        // to phase 1 and immediately plays the target.
        if (savedState.optInt("phase") == 0) {
            if (savedState.optInt("seen") != allWordsMask(currentRoundData())) {
                showMessage(currentRoundData().optJSONArray("words").length() == 1
                        ? R.string.zz_eng45_explore : R.string.zz_eng43_explore);
                return;
            }
            JSONObject before = snapshotState();
            pushHistory();
            putState("phase", 1);
            boolean saved = commitState(before, false);
            refreshUi();
            if (saved) hearWord(false);
            return;
        }
        // Before a correct answer, the button replays the target as a hint.
        if (!savedState.has("heard") || !isCorrectSelection(currentRoundData(), savedState)) {
            hearWord(true);
        } else if (currentRoundData().optBoolean("objectAction")
                && !savedState.has("acted")) {
            performAction();
        } else {
            JSONObject before = snapshotState();
            JSONObject qualified = savedState.optJSONObject("roundEvidence");
            if (qualified == null) qualified = new JSONObject();
            PlayLabWorkshopView.putJson(qualified,
                    Integer.toString(savedState.optInt("round")), snapshotForHistory());
            putState("roundEvidence", qualified);
            boolean done = savedState.optInt("round")
                    == content.optJSONArray("rounds").length() - 1;
            putState("roundPassed", true);
            putState("completed", done);
            boolean saved = commitState(before, done);
            refreshUi();
            if (saved) {
                showMessage(done ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
                // The pulse is started only while attached, since a detached view has nothing to
                // show.
                if (isAttachedToWindow()) effects.startPulse(board);
            }
        }
    }

    /** 选对后执行可见动作，完成后记录为已做。 */
    private void performAction() {
        // Gesture targets are acted out by the emote animation; greeting rounds first speak the
        // word and only run the animation after a successful playback.
        if (isGestureWord(targetWordOf(currentRoundData(), savedState))) {
            String round = roundKey(currentRoundData(), savedState);
            Runnable recordAction = () -> showFeedback(
                    targetWordOf(currentRoundData(), savedState), false, () -> {
                JSONObject before = snapshotState();
                pushHistory();
                putState("acted", round);
                commitState(before, false);
            });
            if (currentRoundData().optBoolean("greeting")) {
                speak(targetWordOf(currentRoundData(), savedState), "en", -1, recordAction);
            } else {
                recordAction.run();
            }
            return;
        }
        // Other targets get a 1500 ms animation. The captured turn lets the completion drop itself
        // if playback was stopped or replaced in the meantime.
        int turn = ++turnToken;
        speaker.stop();
        waiting = true;
        progress = 0f;
        String round = roundKey(currentRoundData(), savedState);
        refreshUi();
        effects.startPulse(board);
        scheduler.schedule(1500, value -> applyProgress(this, turn, value), () -> {
            if (turn != turnToken || detached) return;
            turnToken++;
            waiting = false;
            progress = -1f;
            // When the gate has become inactive, the animation just ends and nothing is recorded.
            if (gate.isActive()) {
                JSONObject before = snapshotState();
                pushHistory();
                putState("acted", round);
                if (commitState(before, false)) {
                    showMessage(currentRoundData().optBoolean("expression")
                            ? R.string.zz_eng47_sent : R.string.zz_eng45_acted);
                    ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
                }
            }
            refreshUi();
        });
    }

    /**
     * Steps back once by popping the newest history snapshot and restoring its eight progress
     * keys. The round, the history array and the evidence are left as they are.
     */
    public void undo() {
        stopMedia();
        if (!isActive() || savedState.optJSONArray("history").length() == 0) return;
        JSONObject previous = snapshotState();
        JSONArray history = savedState.optJSONArray("history");
        JSONObject last = history.optJSONObject(history.length() - 1);
        history.remove(history.length() - 1);
        if (last == null) return;
        String[] keys = {"seen", "phase", "chosenWord", "heard", "acted", "selection", "attempts", "help"};
        for (String key : keys) {
            // Each key is removed first, so a key that was absent in the snapshot becomes absent
            // again instead of keeping its newer value.
            savedState.remove(key);
            if (last.has(key)) putState(key, last.opt(key));
        }
        commitState(previous, false);
        // Runs after the commit to bring derived flags such as "roundPassed" back in line with the
        // restored keys.
        normalizeState();
        refreshUi();
    }

    /**
     * Clears this round's progress and empties "attempts". The history push beforehand lets undo
     * bring the cleared progress back.
     */
    public void resetRound() {
        stopMedia();
        if (!isActive()) return;
        JSONObject before = snapshotState();
        pushHistory();
        String[] keys = {"seen", "phase", "chosenWord", "heard", "acted",
                "selection", "help"};
        for (String key : keys) savedState.remove(key);
        putState("attempts", new JSONArray());
        commitState(before, false);
        refreshUi();
    }

    /**
     * Starts a voice turn. Only non-Chinese playback sets waiting, so the Chinese prompt does not
     * lock the controls. The highlight index marks the word being spoken during exploration.
     */
    private void speak(String text, String language, int highlight, Runnable done) {
        int turn = ++turnToken;
        speaker.stop();
        waiting = !"zh".equals(language);
        highlightIndex = highlight;
        refreshUi();
        speaker.speak(text, language, result -> finishVoice(this, turn, done, result));
    }

    /**
     * Picture, phrase and "ui389" rounds also require window focus. Every other condition applies
     * to all rounds.
     */
    private boolean canAct() {
        return !detached
                && (!(isPictureMode() || isPhraseMode() || currentRoundData().has("ui389"))
                        || !hiddenByFocus) && !waiting && !savedState.optBoolean("completed")
                && gate.isActive();
    }

    /**
     * Used by everything except checkAnswer: a passed round accepts no further picks, listening,
     * undo or reset.
     */
    private boolean isActive() {
        return canAct() && !savedState.optBoolean("roundPassed");
    }

    private void refreshUi() {
        // Returns when no board exists yet, for example when onAttachedToWindow runs before the
        // board is built.
        if (board == null) return;
        effects.updateRound(savedState.optInt("round"),
                content.optJSONArray("rounds").length(), savedState.optBoolean("roundPassed"),
                savedState.optBoolean("completed"), !canAct());
        boolean listening = savedState.optInt("phase") == 0;
        for (int i = 0; i < currentRoundData().optJSONArray("words").length(); i++) {
            View choice = findViewWithTag("english-choice:" + i);
            // Choices disappear while an animation runs and after the action is done, so the
            // board's animation is not covered.
            choice.setVisibility(progress >= 0 || savedState.has("acted") ? INVISIBLE : VISIBLE);
            choice.setEnabled(isActive() && (listening || savedState.has("heard")
                    || currentRoundData().optBoolean("expression")) && !savedState.has("acted"));
            // In phase 0 the highlight follows the word being spoken; later it shows the saved
            // selection.
            int current = listening ? highlightIndex : savedState.optInt("selection", -1);
            choice.setSelected(current == i);
        }
        // The button label is chosen here only before the round passes. Its order: waiting, then
        // exploration, then the correct-answer action label (confirm, send, do, book page, paint
        // or place for theme rounds, otherwise roll), then replay.
        if (!savedState.optBoolean("roundPassed")) {
            TextView check = findViewById(R.id.workshop_check);
            int text;
            if (waiting) text = R.string.zz_eng43_wait;
            else {
                JSONObject round = currentRoundData();
                if (listening) {
                    text = round.optBoolean("expression") ? chooseVerb()
                            : currentRoundData().optString("kind").equals("englishGesture")
                            ? R.string.zz_eng45_start : R.string.zz_eng43_start;
                } else if (isCorrectSelection(round, savedState)) {
                    text = isActionDone(currentRoundData(), savedState)
                            ? R.string.zz_eng43_confirm
                            : currentRoundData().optBoolean("expression")
                            ? R.string.zz_eng47_send
                            : isGestureWord(targetWordOf(currentRoundData(), savedState))
                            ? R.string.zz_eng45_do
                            : "book".equals(targetWordOf(currentRoundData(), savedState))
                            ? R.string.zz_eng43_page
                            : currentRoundData().optBoolean("themeAction")
                            ? NamedIconDrawable.colorOf(
                            targetWordOf(currentRoundData(), savedState)) != 0
                            ? R.string.zz_eng47_paint : R.string.zz_eng47_place
                            : R.string.zz_eng43_roll;
                } else if (round.optBoolean("expression")
                        && targetWordOf(currentRoundData(), savedState).isEmpty()) {
                    text = chooseVerb();
                } else text = R.string.zz_eng43_replay;
            }
            check.setText(text);
        }
        // Label-mode and visual-greeting rounds use their own fixed Chinese labels and a round
        // counter. For example, round index 0 of 3 shows "1 / 3". In phase 0 the button stays
        // disabled until every word has been explored.
        if (isLabelMode() || isVisualGreeting()) {
            findViewById(R.id.workshop_rule).setContentDescription(
                    currentRoundData().optString("prompt"));
            ((TextView) findViewById(R.id.workshop_round)).setText(
                    savedState.optInt("round") + 1 + " / "
                            + content.optJSONArray("rounds").length());
            findViewById(R.id.workshop_feedback).setVisibility(GONE);
            TextView check = findViewById(R.id.workshop_check);
            if (!savedState.optBoolean("roundPassed")) {
                check.setText(listening ? "我来试试"
                        : (!isCorrectSelection(currentRoundData(), savedState) ? "听一听"
                        : (!isActionDone(currentRoundData(), savedState) ? "试一试" : "选好了")));
                check.setEnabled(canAct() && (!listening
                        || savedState.optInt("seen") == allWordsMask(currentRoundData())));
            }
        }
        // Undo is enabled only when there is at least one snapshot to pop.
        findViewById(R.id.workshop_undo).setEnabled(isActive() && savedState.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(isActive());
        findViewById(R.id.workshop_hear).setEnabled(isActive());
        findViewById(R.id.workshop_hint).setEnabled(isActive());
        board.refreshViews();
        board.invalidate();
        // The key round*2+phase is distinct for each round and phase, for example round 2, phase 1
        // gives 5. The timer is armed only during active exploration.
        idleTimer.update(savedState.optInt("round") * 2 + savedState.optInt("phase"),
                isActive() && listening);
    }

    /**
     * Keeps at most 12 snapshots by dropping the oldest, so undo can go back at most 12 steps.
     */
    private void pushHistory() {
        JSONArray history = savedState.optJSONArray("history");
        if (history.length() >= 12) history.remove(0);
        history.put(snapshotForHistory());
    }

    /**
     * Copies only the eight per-round progress keys, so a snapshot never restores the round, the
     * history or the evidence.
     */
    private JSONObject snapshotForHistory() {
        JSONObject copy = new JSONObject();
        String[] keys = {"seen", "phase", "chosenWord", "heard", "acted", "selection", "attempts", "help"};
        for (String key : keys) if (savedState.has(key)) PlayLabWorkshopView.putJson(copy, key, savedState.opt(key));
        return PlayLabWorkshopView.copyObject(copy);
    }

    /**
     * Returns the rounds entry at the state's "round" index, which normalizeState keeps in range.
     */
    private JSONObject currentRoundData() {
        return content.optJSONArray("rounds").optJSONObject(savedState.optInt("round"));
    }

    private String wordAt(int index) {
        return currentRoundData().optJSONArray("words").optString(index);
    }

    private int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private void putState(String key, Object value) {
        PlayLabWorkshopView.putJson(savedState, key, value);
    }

    /**
     * Returns true when the gate accepted the save. On failure the live state becomes the previous
     * object itself, so callers must pass a snapshot taken before their edits. The failure also
     * shows the unsaved message and the unsaved feedback state.
     */
    private boolean commitState(JSONObject previous, boolean completed) {
        StateMerger.syncRoundState(content, savedState);
        if (!detached && gate.isActive()
                && gate.saveState(snapshotState(), completed)) {
            PanelHelper.updateIfChanged(this, previous, savedState, completed);
            return true;
        }
        // Undoes the local edits so the screen matches what was last saved.
        savedState = previous;
        showMessage(R.string.zz_sort_unsaved);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Visual-greeting and label panels show messages themselves. A few known messages are replaced
     * there with fixed Chinese wording, and every other message is passed through unchanged.
     * Otherwise the message goes to the feedback text.
     */
    private void showMessage(int resource) {
        if (isVisualGreeting() && board != null
                && board.speechBoard != null) {
            String hint = getContext().getString(resource);
            board.speechBoard.setOverride(
                    resource == R.string.zz_sort_unsaved ? "没保存好，再试一次"
                            : (resource == R.string.zz_sc_voice_fail
                            ? "没听清，再听一次" : hint), hint);
            return;
        }
        if (isLabelMode() && board != null && board.wordBoard != null) {
            String label = getContext().getString(resource);
            String hint = label;
            if (resource == R.string.zz_sort_unsaved) hint = "没保存好，再试一次";
            else if (resource == R.string.zz_sc_voice_fail) hint = "没听清，再听一次";
            else if (resource == R.string.zz_eng43_explore) hint = "两张图都听一听";
            board.wordBoard.setOverrides(hint, label);
            return;
        }
        ((TextView) findViewById(R.id.workshop_feedback)).setText(resource);
    }

    /**
     * Runs a 1800 ms emote animation for a word and then runs done. display marks exploration
     * feedback, which reports "seen"; otherwise a recorded action reports "acted" or "replied".
     */
    private void showFeedback(String word, boolean display,
                              Runnable done) {
        int turn = ++turnToken;
        speaker.stop();
        waiting = true;
        progress = 0f;
        feedbackWord = word;
        feedbackOnly = display;
        refreshUi();
        effects.startPulse(board);
        scheduler.schedule(1800, value -> applyProgressUpdate(this, turn, value), () -> {
            if (turn != turnToken || detached) return;
            turnToken++;
            waiting = false;
            progress = -1f;
            feedbackWord = "";
            feedbackOnly = false;
            if (gate.isActive()) {
                JSONObject current = savedState;
                done.run();
                // commitState only replaces savedState when a save fails. Comparing object
                // identity therefore keeps the success message from covering the unsaved message.
                if (display && savedState == current) showMessage(R.string.zz_eng45_seen);
                else if (savedState.has("acted")) {
                    showMessage(currentRoundData().optBoolean("greeting")
                            ? R.string.zz_eng45_replied : R.string.zz_eng45_acted);
                }
            }
            refreshUi();
        });
    }

    /**
     * Clears any message override on the panels so a new action starts without the last hint;
     * voice is not stopped here.
     */
    private void stopMedia() {
        if (board != null && board.speechBoard != null) board.speechBoard.clearOverride();
        if (board != null && board.wordBoard != null) board.wordBoard.clearOverrides();
    }

    private int chooseVerb() {
        return currentRoundData().optString("expressionType").equals("like")
                ? R.string.zz_eng47_like : R.string.zz_eng47_choose;
    }

    /**
     * Phrase mode also counts as label mode, so phrase rounds get the word panel.
     */
    private boolean isLabelMode() {
        return currentRoundData().optBoolean("visualEnglish256")
                || currentRoundData().optBoolean("visualEnglish257") || isPhraseMode();
    }

    private boolean isVisualGreeting() {
        return currentRoundData().optBoolean("visualGreeting258");
    }

    private boolean isPictureMode() {
        return currentRoundData().optBoolean("visualEnglish294");
    }

    private boolean isPhraseMode() {
        return currentRoundData().optBoolean("visualEnglish386");
    }

    /**
     * Copy of the live state made through copyObject; commitState falls back to this copy when a
     * save fails.
     */
    JSONObject snapshotState() {
        return PlayLabWorkshopView.copyObject(savedState);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The sparkle is drawn after the children so it appears on top of them.
        super.dispatchDraw(canvas);
        effects.drawSparkle(canvas, getWidth(), getHeight());
    }

    public void stopWithDisplay() {
        stopPlayback(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only after a real detach, and only for a speaker this view created, because detach
        // stopped the old speaker. On the first attach detached is still false.
        if (detached && own) speaker = new SpeakerAdapter(getContext());
        detached = false;
        refreshUi();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before stopping so any callback arriving during the stop sees the view as detached
        // and returns.
        detached = true;
        stopWithDisplay();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus matters only for picture, phrase and "ui389" rounds, and only those rounds read
        // hiddenByFocus in canAct.
        if (!isPictureMode() && !isPhraseMode() && !currentRoundData().has("ui389")) return;
        hiddenByFocus = !hasFocus;
        if (!hasFocus) stopPlayback(false);
        else refreshUi();
    }

    /**
     * Set when such a round loses window focus; canAct then locks input until focus returns.
     */
    private boolean hiddenByFocus;

    /** 每个词占一位，全部听过时各位都为 1。 */
    public static int allWordsMask(JSONObject round) {
        // One bit per word: 2 words give 3 (binary 11), 1 word gives 1.
        return (1 << round.optJSONArray("words").length()) - 1;
    }

    /**
     * For "objectAction" rounds the action must have been recorded against the current roundKey;
     * other rounds are done once the selection is correct.
     */
    public static boolean isActionDone(JSONObject round, JSONObject state) {
        return isCorrectSelection(round, state) && (!round.optBoolean("objectAction")
                || state.optString("acted").equals(roundKey(round, state)));
    }

    /** 手势类词语，由小伙伴做动作来表现。 */
    public static boolean isGestureWord(String word) {
        // Matching is exact and case-sensitive, so "hello" is not a gesture word.
        return word.equals("clap") || word.equals("wave") || word.equals("Hello")
                || word.equals("Bye") || word.equals("Goodbye");
    }

    /**
     * Only rounds with a "ui389" object get their own wording. The key is chosen by priority:
     * completed, passed, moving, then the stage of the round. An empty fallback or one of the
     * seven success strings is replaced by the round's text; any other fallback goes through
     * localizeHint.
     */
    public static String pickFeedbackText(Context context, JSONObject round,
                                          JSONObject state, boolean persistent,
                                          String fallback) {
        JSONObject feedback = round.optJSONObject("ui389");
        if (feedback == null) return fallback;
        String key = state.optBoolean("completed") ? "complete"
                : state.optBoolean("roundPassed") ? "done" : persistent ? "moving"
                : !state.has("acted") ? (state.optInt("phase") == 0
                ? (state.optInt("seen") == allWordsMask(round) ? "start" : "explore")
                : (!isCorrectSelection(round, state) ? "find"
                : (!isActionDone(round, state) ? "act" : "confirm")))
                : "confirm";
        if (fallback.isEmpty()) return feedback.optString(key);
        int[] labels = {R.string.zz_eng43_found, R.string.zz_eng45_selected,
                R.string.zz_eng45_acted, R.string.zz_eng45_replied,
                R.string.zz_eng45_seen, R.string.zz_workshop_round_ok,
                R.string.zz_workshop_complete};
        for (int label : labels) {
            if (fallback.equals(context.getString(label))) return feedback.optString(key);
        }
        return localizeHint(context, fallback);
    }

    public static String localizeHint(Context context, String message) {
        // Both arrays are matched by position and must keep the same length (15) and order; the
        // first match wins, and an unmatched message is returned unchanged.
        int[] ids = {R.string.zz_workshop_round_ok, R.string.zz_workshop_complete,
                R.string.zz_eng43_wait, R.string.zz_eng43_confirm, R.string.zz_eng43_start,
                R.string.zz_eng45_seen, R.string.zz_eng45_explore, R.string.zz_eng43_explore,
                R.string.zz_eng45_do, R.string.zz_eng43_roll, R.string.zz_eng43_listen_first,
                R.string.zz_eng43_retry, R.string.zz_eng43_found, R.string.zz_eng45_acted,
                R.string.zz_eng45_selected};
        String[] text = {"完成啦，继续下一轮", "太棒了，全部完成！", "看小伙伴做一做",
                "做好了，点下面确认", "准备好了，开始吧", "学会了，试一试",
                "点小伙伴，听一听", "两张图都听一听", "再点一下，动起来",
                "再点图片，动一动", "听一听，找一找", "再听听，找另一张图",
                "找到了！再点一下", "做好了，点下面确认", "点小伙伴，试一试"};
        for (int i = 0; i < ids.length; i++) if (message.equals(context.getString(ids[i]))) return text[i];
        return message;
    }

    /** 全部词已听过、已听过本轮目标，且选中的正是目标词。 */
    public static boolean isCorrectSelection(JSONObject round, JSONObject state) {
        // Also requires phase 1, a selection inside the words array and, for expression rounds, a
        // non-empty phrase. Comparing "heard" with roundKey means that a change of target cancels
        // a correct answer.
        int selection = state.optInt("selection", -1);
        JSONArray words = round.optJSONArray("words");
        return state.optInt("seen") == allWordsMask(round)
                && state.optInt("phase") == 1
                && state.optString("heard").equals(roundKey(round, state))
                && words != null && selection >= 0 && selection < words.length()
                && words.optString(selection).equals(targetWordOf(round, state))
                && (!round.optBoolean("expression")
                || !expressionOf(round, state).isEmpty());
    }

    public static String targetWordOf(JSONObject round, JSONObject state) {
        // "chooseFirst" and expression rounds take the target from the state, which is empty until
        // a word is chosen; other rounds use the fixed "targetWord".
        return round.optBoolean("chooseFirst") || round.optBoolean("expression")
                ? state.optString("chosenWord") : round.optString("targetWord");
    }

    public static String expressionOf(JSONObject round, JSONObject state) {
        // Expression rounds return the phrase at the target word's index; they return empty when
        // either array is missing or no word matches.
        if (!round.optBoolean("expression")) return targetWordOf(round, state);
        JSONArray words = round.optJSONArray("words");
        JSONArray phrases = round.optJSONArray("phrases");
        if (words == null || phrases == null) return "";
        for (int i = 0; i < words.length(); i++) {
            if (words.optString(i).equals(targetWordOf(round, state))) return phrases.optString(i);
        }
        return "";
    }

    public static String roundKey(JSONObject round, JSONObject state) {
        // For example, id "r1", words ["cat","dog"] and target "cat" give r1:["cat","dog"]:cat;
        // expression rounds append ":" and the phrase.
        return round.optString("id") + ":" + round.optJSONArray("words") + ":"
                + targetWordOf(round, state)
                + (round.optBoolean("expression") ? ":" + expressionOf(round, state) : "");
    }

    /**
     * Drawing and touch surface of one round. If any panel is added it takes over both; otherwise
     * the board draws the words and the action animations itself.
     */
    public final class Board extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final SpriteRenderer faceView = new SpriteRenderer(getContext());
        private final GreetingPainter wordView = new GreetingPainter(getContext());
        private GreetingPanel greetingBoard;
        private WordChoicePanel wordBoard;
        private GuidedGreetingPanel speechBoard;
        private float touchDownX;
        private float touchDownY;

        Board() {
            super(EnglishGameView.this.getContext());
            setContentDescription(getContext().getString(R.string.zz_eng43_board_description));
            setWillNotDraw(false);
            // Panels are chosen by round flags, and more than one may be added. Their host
            // callbacks read the outer view through the static accessors below.
            if (hasVisualGreetingOf(EnglishGameView.this)) {
                addView(speechBoard = new GuidedGreetingPanel(getContext(),
                        new GreetingPanel.GreetingHost() {
                    @Override public boolean canInteract() { return isInteractiveOf(EnglishGameView.this); }
                    @Override public float getProgress() { return EnglishGameView.getProgress(EnglishGameView.this); }
                    @Override public org.json.JSONObject getConfig() { return getRound(EnglishGameView.this); }
                    @Override public org.json.JSONObject state() { return getSavedState(EnglishGameView.this); }
                    // Changes whenever the state or the turn changes, which gives the panel a
                    // cheap change marker.
                    @Override public String identity() { return getSavedState(EnglishGameView.this).toString() + ":" + getTurn(EnglishGameView.this); }
                    @Override public void stop() { stopPlayback(false); }
                    @Override public boolean isWaiting() { return isFeedbackOnly(EnglishGameView.this); }
                    @Override public void onFriendPressed() { onWordPicked(0); }
                    @Override public void onHandPressed() { checkAnswer(); }
                }), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            if (hasLabelMode(EnglishGameView.this)) {
                // The word panel keeps its own round object and ignores calls once the view's
                // current round is a different object.
                final JSONObject panelRound = getRound(EnglishGameView.this);
                addView(wordBoard = new WordChoicePanel(getContext(),
                        panelRound, new WordChoicePanel.PanelSession() {
                    @Override public boolean isActive() {
                        return panelRound == getRound(EnglishGameView.this)
                                && isInteractiveOf(EnglishGameView.this); }
                    @Override public float moveProgress() {
                        return EnglishGameView.getProgress(EnglishGameView.this);
                    }
                    @Override public int selectedIndex() {
                        return getSelection(EnglishGameView.this);
                    }
                    @Override public void choose(int selected) {
                        if (panelRound == getRound(EnglishGameView.this)) onWordPicked(selected);
                    }
                    @Override public String pictureOverride() {
                        return EnglishGameView.getFeedbackWord(EnglishGameView.this);
                    }
                    @Override public void act() {
                        if (panelRound == getRound(EnglishGameView.this))
                            EnglishGameView.this.checkAnswer();
                    }
                    @Override public org.json.JSONObject state() {
                        return getSavedState(EnglishGameView.this);
                    }
                    @Override public String identity() {
                        return getSavedState(EnglishGameView.this).toString()
                                + ":" + getTurn(EnglishGameView.this);
                    }
                    @Override public void stop() {
                        if (panelRound == getRound(EnglishGameView.this)) EnglishGameView.this.stopPlayback(false);
                    }
                }), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            if (getRound(EnglishGameView.this).optBoolean("visualGreeting227")) {
                addView(greetingBoard = new GreetingPanel(getContext(),
                        new GreetingPanel.GreetingHost() {
                    @Override public boolean canInteract() { return isInteractiveOf(EnglishGameView.this); }
                    @Override public float getProgress() { return EnglishGameView.getProgress(EnglishGameView.this); }
                    @Override public org.json.JSONObject getConfig() { return getRound(EnglishGameView.this); }
                    @Override public org.json.JSONObject state() { return getSavedState(EnglishGameView.this); }
                    @Override public String identity() { return getSavedState(EnglishGameView.this).toString() + ":" + getTurn(EnglishGameView.this); }
                    @Override public void stop() { stopPlayback(false); }
                    @Override public boolean isWaiting() { return isFeedbackOnly(EnglishGameView.this); }
                    @Override public void onFriendPressed() { onWordPicked(0); }
                    @Override public void onHandPressed() { checkAnswer(); }
                }), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        }

        void refreshViews() {
            if (speechBoard != null) speechBoard.refresh();
            if (greetingBoard != null) greetingBoard.refresh();
            if (wordBoard != null) wordBoard.refreshPrompt();
        }

        /**
         * Skipped entirely when a panel is present. acted is true while an animation runs or once
         * the action is recorded. Gesture targets and feedback words draw the emote; other targets
         * use the branches below.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (greetingBoard != null || wordBoard != null || speechBoard != null) return;
            float w = getWidth();
            float h = getHeight();
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, w, h, 20, 20, paint);
            boolean acted = getProgress(EnglishGameView.this) >= 0 || getSavedState(EnglishGameView.this).has("acted");
            if (getFeedbackWord(EnglishGameView.this).isEmpty()
                    && (!acted || !isGestureWord(targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this))))) {
                if (acted && getRound(EnglishGameView.this).optBoolean("expression")) {
                    // Uses 1 when no animation is running, so a finished action stays drawn in its
                    // end position.
                    float phase = getProgress(EnglishGameView.this) >= 0 ? getProgress(EnglishGameView.this) : 1f;
                    faceView.drawSprite(canvas,
                            getRound(EnglishGameView.this).optInt("friend", 1), w * .72f, h * .42f,
                            Math.min(w * .34f, h * .5f));
                    // The item slides from 0.2 w to 0.5 w toward the friend sprite; at phase 0.5
                    // it is at 0.35 w.
                    drawItem(canvas, targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this)), w * (.2f + phase * .3f), h * .7f,
                            Math.min(w * .19f, h * .27f));
                    return;
                }
                if (acted && "book".equals(targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this)))) {
                    float phase = getProgress(EnglishGameView.this) >= 0 ? getProgress(EnglishGameView.this) : 1f;
                    paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                    canvas.drawRoundRect(w * .04f, h * .14f, w * .96f, h * .86f, 18, 18, paint);
                    paint.setColor(getContext().getColor(R.color.zz_game_paper));
                    canvas.drawRoundRect(w * .06f, h * .16f, w * .49f, h * .83f, 12, 12, paint);
                    canvas.drawRoundRect(w * .51f, h * .16f, w * .94f, h * .83f, 12, 12, paint);
                    // Both pages change picture at phase 0.5.
                    drawItem(canvas, phase < .5f ? "cat" : "dog", w * .27f, h * .5f,
                            Math.min(w * .18f, h * .24f));
                    drawItem(canvas, phase < .5f ? "ball" : "plant", w * .73f, h * .5f,
                            Math.min(w * .18f, h * .24f));
                    if (getProgress(EnglishGameView.this) >= 0) {
                        // The turning page grows and shrinks with sin(phase·π), reaching its full
                        // width of 0.4 w at phase 0.5; it is drawn only while animating.
                        float curve = (float) Math.sin(phase * Math.PI);
                        paint.setColor(getContext().getColor(R.color.zz_game_paper));
                        canvas.drawRect(w * .5f, h * .16f, w * (.5f + curve * .4f), h * .83f, paint);
                    }
                    return;
                }
                if (acted && ("ball".equals(targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this)))
                        || "car".equals(targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this))))) {
                    float phase = getProgress(EnglishGameView.this) >= 0 ? getProgress(EnglishGameView.this) : 1f;
                    // The ball or car rolls from 0.2 w to 0.8 w.
                    drawItem(canvas, targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this)), w * (.2f + phase * .6f), h * .5f,
                            Math.min(w * .15f, h * .25f));
                    return;
                }
                if (acted && getRound(EnglishGameView.this).optBoolean("themeAction")) {
                    float phase = getProgress(EnglishGameView.this) >= 0 ? getProgress(EnglishGameView.this) : 1f;
                    String word = targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this));
                    int shade = NamedIconDrawable.colorOf(word);
                    if (shade != 0) {
                        paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                        canvas.drawRoundRect(w * .3f, h * .15f, w * .7f, h * .85f, 12, 12, paint);
                        paint.setColor(getContext().getColor(R.color.zz_game_paper));
                        canvas.drawRect(w * .33f, h * .18f, w * .67f, h * .82f, paint);
                        paint.setColor(getContext().getColor(shade));
                        // A colour fills the frame from the bottom up; at phase 0.5 its top is at
                        // 0.5 h.
                        canvas.drawRect(w * .33f, h * .82f - h * .64f * phase,
                                w * .67f, h * .82f, paint);
                    } else {
                        paint.setColor(getContext().getColor(R.color.zz_ps_gold_dark));
                        canvas.drawRoundRect(w * .55f, h * .18f, w * .94f, h * .86f, 12, 12, paint);
                        paint.setColor(getContext().getColor(R.color.zz_game_paper));
                        canvas.drawRoundRect(w * .58f, h * .21f, w * .91f, h * .83f, 10, 10, paint);
                        // Without a colour, the item moves from 0.2 w to 0.75 w into the frame on
                        // the right.
                        drawItem(canvas, word, w * (.2f + phase * .55f), h * .52f,
                                Math.min(w * .17f, h * .28f));
                    }
                    return;
                }
                // Default layout: one word is centred, and with two or more words index 0 goes at
                // 0.25 w and every later index at 0.75 w.
                for (int i = 0; i < getRound(EnglishGameView.this).optJSONArray("words").length(); i++) {
                    float centerX = w * (getRound(EnglishGameView.this).optJSONArray("words").length() == 1 ? .5f
                            : (i == 0 ? .25f : .75f));
                    float centerY = h * .5f;
                    float radius = Math.min(w * .2f, h * .32f);
                    if (getSelection(EnglishGameView.this) == i
                            || (getSavedState(EnglishGameView.this).optInt("phase") == 1 && getSavedState(EnglishGameView.this).optInt("selection", -1) == i)) {
                        paint.setColor(getContext().getColor(R.color.zz_sort_yellow));
                        canvas.drawRoundRect(centerX - radius - 5, centerY - radius - 5,
                                centerX + radius + 5, centerY + radius + 5, 20, 20, paint);
                    }
                    drawItem(canvas, wordAtOf(EnglishGameView.this, i), centerX,
                            h * .5f, radius);
                    // A dot under a word marks it as explored during phase 0.
                    if (getSavedState(EnglishGameView.this).optInt("phase") == 0 && (getSavedState(EnglishGameView.this).optInt("seen") & (1 << i)) != 0) {
                        paint.setColor(getContext().getColor(R.color.zz_game_ink));
                        canvas.drawCircle(centerX, h * .86f, 6, paint);
                    }
                }
            } else {
                String word = getFeedbackWord(EnglishGameView.this).isEmpty()
                        ? targetWordOf(getRound(EnglishGameView.this), getSavedState(EnglishGameView.this))
                        : getFeedbackWord(EnglishGameView.this);
                wordView.drawEmote(canvas, word,
                        getRound(EnglishGameView.this).optInt("friend", 1), w * .5f, h * .52f,
                        Math.min(w * .33f, h * .33f),
                        getProgress(EnglishGameView.this) >= 0 ? getProgress(EnglishGameView.this) : 1f,
                        !isFeedbackOnly(EnglishGameView.this));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (greetingBoard != null || wordBoard != null
                    || speechBoard != null) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A tap counts only when the finger moved no more than the touch slop, landed
                // between 12% and 86% of the height, and no action is recorded yet. The left half
                // picks word 0 and the right half word 1, except in single-word rounds.
                if (Math.hypot(touchDownX - event.getX(), touchDownY - event.getY())
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && event.getY() > getHeight() * .12f && event.getY() < getHeight() * .86f
                        && !getSavedState(EnglishGameView.this).has("acted")) {
                    onWordPicked((getRound(EnglishGameView.this).optJSONArray("words").length() != 1
                            && !(event.getX() < getWidth() / 2)) ? 1 : 0);
                }
                performClick();
                return true;
            }
            return event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_MOVE;
        }

        @Override
        public boolean performClick() {
            // Calls through so accessibility click handling still runs, and always reports the
            // click as handled.
            super.performClick();
            return true;
        }

        /**
         * Tries, in order: a known named icon, a static gesture emote (progress -1), the
         * hand-drawn car, a Chinese label for four words, and then a generic prop drawable.
         */
        private void drawItem(Canvas canvas, String key, float centerX,
                              float centerY, float radius) {
            if (NamedIconDrawable.isKnown(key)) {
                Drawable drawable = new NamedIconDrawable(getContext(), key);
                drawable.setBounds((int) (centerX - radius), (int) (centerY - radius),
                        (int) (centerX + radius), (int) (centerY + radius));
                drawable.draw(canvas);
                return;
            }
            if (isGestureWord(key)) {
                wordView.drawEmote(canvas, key,
                        getRound(EnglishGameView.this).optInt("friend", 1),
                        centerX, centerY, radius, -1f, false);
                return;
            }
            if (key.equals("car")) {
                drawCar(canvas, centerX, centerY, radius);
                return;
            }
            String emoji = key.equals("cat") ? "猫" : (key.equals("dog") ? "狗"
                    : (key.equals("apple") ? "苹果" : (key.equals("banana") ? "香蕉" : "")));
            Drawable drawable = !emoji.isEmpty() ? new CupDrawable(getContext(), emoji)
                    : new GamePropDrawable(getContext(), key);
            drawable.setBounds((int) (centerX - radius), (int) (centerY - radius),
                    (int) (centerX + radius), (int) (centerY + radius));
            drawable.draw(canvas);
        }

        private void drawCar(Canvas canvas, float centerX, float centerY, float radius) {
            canvas.save();
            canvas.translate(centerX, centerY);
            // The car is drawn in a 100-unit space scaled by radius/100; a radius of 50 draws it
            // at half size.
            float scale = radius / 100f;
            canvas.scale(scale, scale);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            canvas.drawRoundRect(-72, -18, 75, 37, 13, 13, paint);
            canvas.drawRoundRect(-40, -55, 35, 15, 18, 18, paint);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(-31, -47, 26, -15, 8, 8, paint);
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            canvas.drawCircle(-43, 35, 21, paint);
            canvas.drawCircle(45, 35, 21, paint);
            paint.setColor(getContext().getColor(R.color.zz_sort_yellow));
            canvas.drawCircle(-43, 35, 9, paint);
            canvas.drawCircle(45, 35, 9, paint);
            canvas.restore();
        }
    }

    public static boolean hasEnglishRound(JSONObject content) {
        // Only the first round's kind is checked, against "englishWord" and "englishGesture".
        JSONArray rounds = content.optJSONArray("rounds");
        return rounds != null && rounds.optJSONObject(0) != null
                && ("englishWord".equals(rounds.optJSONObject(0).optString("kind"))
                || "englishGesture".equals(rounds.optJSONObject(0).optString("kind")));
    }

    /**
     * These static accessors give the Board and its anonymous panel hosts read access to the outer
     * view's private state.
     */
    private static boolean hasLabelMode(EnglishGameView view) {
        return view.isLabelMode();
    }

    private static boolean hasVisualGreetingOf(EnglishGameView view) {
        return view.isVisualGreeting();
    }

    private static boolean isInteractiveOf(EnglishGameView view) {
        return view.isActive();
    }

    private static String wordAtOf(EnglishGameView view, int index) {
        return view.wordAt(index);
    }

    private static int getSelection(EnglishGameView view) {
        return view.highlightIndex;
    }

    private static boolean isFeedbackOnly(EnglishGameView view) {
        return view.feedbackOnly;
    }

    private static float getProgress(EnglishGameView view) {
        return view.progress;
    }

    private static String getFeedbackWord(EnglishGameView view) {
        return view.feedbackWord;
    }

    private static int getTurn(EnglishGameView view) {
        return view.turnToken;
    }

    private static JSONObject getRound(EnglishGameView view) {
        return view.currentRoundData();
    }

    private static JSONObject getSavedState(EnglishGameView view) {
        return view.savedState;
    }

    /**
     * Ignores values from a replaced turn, a detached view or an inactive gate, and repaints only
     * the board; the controls keep the state set when the animation began.
     */
    static void applyProgress(EnglishGameView view, int turn, Float amount) {
        if (turn != view.turnToken || view.detached || !view.gate.isActive()) return;
        view.progress = amount; view.board.refreshViews(); view.board.invalidate();
    }
    static void applyProgressUpdate(EnglishGameView view, int turn, Float amount) {
        if (turn == view.turnToken && !view.detached && view.gate.isActive()) {
            view.progress = amount; view.board.refreshViews(); view.board.invalidate();
        }
    }
    /**
     * Ignores stale turns and detached views. Otherwise it ends the turn and clears waiting and
     * the highlight. With an inactive gate it only refreshes; a failed playback shows the
     * voice-fail message instead of running done.
     */
    static void finishVoice(EnglishGameView view, int turn,
                                            Runnable done, Boolean result) {
        if (turn != view.turnToken || view.detached) return;
        view.turnToken++; view.waiting = false; view.highlightIndex = -1;
        if (!view.gate.isActive()) { view.refreshUi(); return; }
        if (result) done.run(); else view.showMessage(R.string.zz_sc_voice_fail);
        view.refreshUi();
    }
}
