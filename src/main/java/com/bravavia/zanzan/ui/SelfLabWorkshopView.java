/*
 * Runs one self-directed workshop round in four phases, kept in the JSON state: before-questions
 * (phase 0), a tap-or-drag trial on one or more boards (phase 1), after-questions (phase 2) and a
 * record to review (phase 3). Each user action copies state, changes it and calls saveState, which
 * hands a copy to the session host or rolls state back to the copy when saving fails. refreshStage
 * rebuilds the stage views only when round, phase or question changed, then calls refreshControls,
 * which re-syncs enabled, selected and text values from state and applies the layout pass chosen
 * by config flags. CanvasBoardView draws the active board and turns a drag into a draft that is
 * committed as one undoable mutation. Speech and demo callbacks capture requestToken and do
 * nothing once a newer request or cancelPending has moved it on.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.graphics.ColorUtils;

/**
 * Creative workshop game runtime.
 */
public final class SelfLabWorkshopView extends LinearLayout implements ViewCoachHint.ChildFilter {
    /**
     * A change to state that commitMutation runs between taking its rollback and undo copies and
     * saving; it should only edit state and the view's own fields.
     */
    public interface Mutation {
        void apply();
    }

    /**
     * Config after VisualSceneConverter has run; holds the "rounds" array and the boolean flags
     * (independentInApp, sceneInterestV36, visualSelf193, visualSelf267, visualSelf338) that pick
     * layouts and behaviour throughout.
     */
    public final JSONObject config;
    /**
     * Host that reports whether play is active and persists state; a false result from its
     * saveState makes this view roll back to the previous state.
     */
    public final GameSaver.SortGameHost session;
    /**
     * Mutable record of progress with keys such as round, phase, question, before, after, boards,
     * history, reviewed, roundPassed, completed, stopped, stoppedBeforeStart and boardIndex338.
     * Undo, round advance and failed saves replace the whole object, so nested arrays fetched
     * earlier must not be reused across those calls.
     */
    public JSONObject state;

    /**
     * Helper bound to this view under the "selflab" key; it draws the sparkle overlay, shows tips,
     * tracks round progress and pulses the board after a pass.
     */
    public final DragController panelHelper;
    /**
     * Not final because onAttachedToWindow swaps in a new engine after a detach in independent
     * mode; onDetachedFromWindow closes the current one.
     */
    public WorkshopGameView.SpeechEngine speechPlayer;
    /**
     * When true, a reattach after a detach creates a fresh speech engine; only the
     * three-argument-shorter constructor chain sets it true.
     */
    public final boolean independentMode;

    /**
     * Drives automatic hearing; refreshControls feeds it a key per round, phase and question, and
     * any touch marks speech as heard.
     */
    public final AutoHearTrigger hearTrigger;
    public final SpriteRenderer paint = new SpriteRenderer(getContext());

    /**
     * Scheduler that times the demonstration in playDemo; cancelPending stops it.
     */
    public final GameExperienceView.Scheduler feedbackSink;

    /**
     * Created lazily by applySelf267Layout or applySelf338Layout; while non-null and one of those
     * flags is set, showMessage writes here instead of the layout's feedback text.
     */
    public TextView feedbackView;
    /**
     * Phase whose hint text feedbackView currently shows; -1 forces the next layout pass to
     * rewrite it, and a successful save under either visual flag resets it to -1.
     */
    public int shownPhase = -1;

    /**
     * Index into both the round's board definitions and the saved boards; mirrored into the state
     * key boardIndex338 so it survives a restore, and clamped to the board count wherever it is
     * read back.
     */
    public int boardIndex;
    /**
     * Palette slot 0 to 3 picked with the colour buttons; kept only in the view, not in state.
     */
    public int colorIndex;
    public boolean eraserOn;
    /**
     * True while speech or a demo runs; canInteract returns false meanwhile, which locks every
     * state-changing action except stopRound.
     */
    public boolean busy;

    /**
     * Demo progress from 0 to 1 while a demo runs and -1 otherwise; drawing uses it only while
     * busy is also true.
     */
    public float progress = -1f;

    public boolean paused;
    public boolean detached;
    /**
     * Generation counter for asynchronous work: each speak or playDemo takes a new value, and
     * cancelPending and each finished callback bump it, so only the latest callback acts.
     */
    public int requestToken;
    /**
     * Set while speech is playing so a touch in scene or guided rounds can cut it off.
     */
    public boolean voicePending;

    /**
     * Exists only while phase 1 is on screen; refreshStage sets it to null before rebuilding, so
     * every caller checks for null.
     */
    public CanvasBoardView boardView;

    /**
     * Round, phase and question the stage was last built for; the initial -1 forces the first
     * refreshStage to build.
     */
    public int lastRound = -1;
    public int lastPhase = -1;
    public int lastQuestion = -1;
    /**
     * Saved scroll offsets keyed "round:phase:question", for example "0:2:1" for round 0,
     * after-questions, second question.
     */
    public final Map<String, Integer> scrollPositions = new HashMap<>();


    /**
     * Production constructor: builds the default speech engine and animator scheduler and turns
     * independent mode on, so the engine is recreated after a reattach.
     */
    public SelfLabWorkshopView(Context context, JSONObject config, JSONObject state, GameSaver.SortGameHost session) {
        this(context, config, state, session, new TranslatorSpeechEngine(context), new GameExperienceView.AnimatorScheduler(), true);
    }

    /**
     * Constructor with injected speech and scheduling; independent mode is off, so
     * onAttachedToWindow keeps the engine that the last detach closed.
     */
    public SelfLabWorkshopView(Context context, JSONObject config, JSONObject state,
                               GameSaver.SortGameHost session, WorkshopGameView.SpeechEngine voice,
                               GameExperienceView.Scheduler delays) {
        this(context, config, state, session, voice, delays, false);
    }

    /**
     * Converts config, migrates and normalizes state, inflates the shared game layout, wires the
     * fixed buttons and builds the first stage.
     */
    public SelfLabWorkshopView(Context context, JSONObject config, JSONObject state,
                               GameSaver.SortGameHost session, WorkshopGameView.SpeechEngine voice,
                               GameExperienceView.Scheduler delays, boolean independent) {
        super(context);
        // Every later read uses the converted config, never the argument.
        this.config = VisualSceneConverter.convertToVisualScene(context, config);
        // Migration must precede normalizeState, which validates state against this converted
        // config.
        this.state = StateMerger.migrateRoundPlan(this.config, state);
        this.session = session;
        this.speechPlayer = voice;
        this.feedbackSink = delays;
        this.independentMode = independent;
        setOrientation(VERTICAL);
        // Inflation attaches the layout to this view and must come before any findViewById call
        // below.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        // Created before normalizeState because later steps in this constructor and refreshStage
        // call into it.
        panelHelper = new DragController(this, "selflab");
        // Auto-hear is switched on when any of the three config checks holds; its callback cancels
        // pending work and re-syncs the controls.
        hearTrigger = new AutoHearTrigger(this, this.config.optBoolean("independentInApp") || this.config.optBoolean("sceneInterestV36") || FeelingChoiceView.isValidFeelingConfig(this.config), () -> {
            cancelPending();
            refreshControls();
        });
        // Must run before anything calls getRound, since it clamps an out-of-range round by
        // resetting state.
        normalizeState();
        // Practice is bound only outside independent and scene modes and only when the first board
        // is not a trace board.
        if (!this.config.optBoolean("independentInApp") && !this.config.optBoolean("sceneInterestV36")
                && !getRound().optJSONArray("boards").optJSONObject(0).optString("kind").equals("trace")) {
            panelHelper.bindPractice("self", () -> canInteract());
        }

        findViewById(R.id.workshop_check).setOnClickListener(v -> onCheckClicked());
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undoRound());
        findViewById(R.id.workshop_reset).setOnClickListener(v -> resetRound());
        // Phases 0 and 2 speak the question's voice text; phases 1 and 3 speak the task text.
        findViewById(R.id.workshop_hear).setOnClickListener(v -> speak(
                (getPhase() == 0 || getPhase() == 2) ? getVoiceText() : getSpeechText()));
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            // The hint button shows the round's explanation only while the view is live.
            if (isLive()) panelHelper.showTip(getRound().optString("explanation"));
        });
        // Builds the first stage; lastRound is still -1 so the full rebuild runs.
        refreshStage();
    }

    /**
     * Loads a named game config from the "selflab" asset group; the exception from AssetLoader is
     * passed on.
     */
    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "selflab", name);
    }

    /**
     * Clears the paused and detached flags on attach and, in independent mode, replaces the speech
     * engine that the previous detach closed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a real detach followed by a reattach replaces the engine; the first attach keeps
        // the one passed in.
        if (detached && independentMode) {
            speechPlayer = new TranslatorSpeechEngine(getContext());
        }
        detached = false;
        paused = false;
        refreshControls();
    }

    /**
     * Marks the view detached, stops and releases everything, then closes the speech engine; stop
     * runs first so cancelPending can still call stop on the open engine.
     */
    @Override
    public void onDetachedFromWindow() {
        detached = true;
        stop();
        speechPlayer.close();
        super.onDetachedFromWindow();
    }

    /**
     * Gaining focus resumes through onLive; losing focus pauses but keeps media, unlike stop.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            onLive();
        } else {
            pause(false);
        }
    }

    /**
     * Coach-hint filter: while the choice container tagged "sf-choices" is shown, only that
     * container and views nested inside it are accepted; otherwise every view passes. A
     * control-row button, for example, is rejected while choices are on screen.
     */
    @Override
    public boolean accepts(View view) {
        View choices = findViewWithTag("sf-choices");
        if (choices == null || !choices.isShown()) return true;
        ViewParent parent = view.getParent();
        // Walks up the parent chain until a non-View parent such as the view root is reached.
        while (parent instanceof View) {
            if (parent == choices) return true;
            parent = parent.getParent();
        }
        return view == choices;
    }

    /**
     * The sparkle is drawn after the children so it sits on top of them.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        panelHelper.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Watches every touch before children see it; the event is always passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Any finger-down counts as the user having heard, which stops automatic hearing from
            // firing for this key.
            hearTrigger.markHeard();
            // A touch interrupts pending speech in scene and guided rounds.
            if (isSceneOrGuided() && voicePending) {
                cancelPending();
                refreshControls();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Resumes only when attached and the session is active; otherwise paused stays as it was.
     */
    public void onLive() {
        if (!detached && session.isActive()) {
            paused = false;
            refreshControls();
        }
    }

    /**
     * Cancels pending speech, demos and drags; releaseMedia picks between fully releasing the
     * panel and just resetting it.
     */
    public void pause(boolean releaseMedia) {
        paused = true;
        cancelPending();
        if (releaseMedia) panelHelper.release(); else panelHelper.resetPanel();
        refreshControls();
    }

    public void stop() { pause(true); }

    /**
     * Live means attached, not paused and the session active; saves are refused when not live.
     */
    private boolean isLive() {
        return !detached && !paused && session.isActive();
    }

    /**
     * Interactive additionally needs no running speech or demo and an unfinished game.
     */
    private boolean canInteract() {
        return isLive() && !busy && !state.optBoolean("completed");
    }

    /**
     * Reads the config round at state.round; normalizeState guarantees that index is in range.
     */
    private JSONObject getRound() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }

    /**
     * Phase values: 0 before-questions, 1 trial, 2 after-questions, 3 record; a missing key reads
     * as 0.
     */
    private int getPhase() { return state.optInt("phase"); }

    /**
     * Main button dispatcher. In phase 3 the first press reviews the record when the fingerprint
     * differs from the reviewed one, the next press completes, and once roundPassed is set a press
     * advances to the next round.
     */
    private void onCheckClicked() {
        if (!canInteract()) return;
        if (state.optBoolean("roundPassed")) {
            completeRound();
            return;
        }
        if (getPhase() == 0 || getPhase() == 2) {
            nextQuestion();
            return;
        }
        if (getPhase() == 1) {
            finishTrial();
            return;
        }
        if (!buildFingerprint().equals(state.optString("reviewed"))) {
            reviewRound();
            return;
        }
        completeRound();
    }

    /**
     * The rule text is reset on every call; the stage body is rebuilt only when round, phase or
     * question changed, and controls are always re-synced at the end.
     */
    private void refreshStage() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(getPhase() == 0 || getPhase() == 2
                ? (isFeelingQuestionNow()
                ? getText2(getPhase() == 0 ? R.string.zz_feeling_before_title : R.string.zz_feeling_after_title)
                : getOptions().optJSONObject(getQuestion()).optString("title"))
                : getContext().getString(getPhase() == 1 ? R.string.zz_independent_self_play : R.string.zz_independent_self_review));
        // Any of the three indices changing triggers a full rebuild, including moving between
        // questions within a phase.
        if (lastRound != state.optInt("round") || lastPhase != getPhase() || lastQuestion != getQuestion()) {
            if (isSceneOrGuided()) {
                // Remember the scroll position per round/phase/question and restore it after layout.
                ScrollView scroll = findViewById(R.id.xp_scroll);
                // On the very first build there is no earlier stage whose offset could be saved.
                if (lastRound >= 0) {
                    scrollPositions.put(lastRound + ":" + lastPhase + ":" + lastQuestion, scroll.getScrollY());
                }
                String key = state.optInt("round") + ":" + getPhase() + ":" + getQuestion();
                // An unseen key starts at the top.
                int position = scrollPositions.containsKey(key) ? scrollPositions.get(key) : 0;
                // The restore is posted so it runs after layout; it is skipped if another rebuild
                // has already moved to a different key by then.
                scroll.post(() -> {
                    if (key.equals(lastRound + ":" + lastPhase + ":" + lastQuestion)) {
                        scroll.scrollTo(0, position);
                    }
                });
                // The panel is optional in the layout, hence the null check; the record phase
                // pauses its stage controller and the other phases start a hint.
                ZzGamePanel panel = findViewById(R.id.xp_panel);
                if (panel != null) {
                    if (getPhase() == 3) panel.stageController.pause();
                    else panel.stageController.beginHint();
                }
            }
            // The last* fields are updated before building so the posted scroll check and the next
            // comparison see the new stage.
            lastRound = state.optInt("round");
            lastPhase = getPhase();
            lastQuestion = getQuestion();
            LinearLayout stage = findViewById(R.id.workshop_stage);
            // Old stage views are dropped, and boardView with them, so nothing keeps drawing a
            // stale board.
            stage.removeAllViews();
            boardView = null;
            // In the trial phase everything below goes inside a paper frame, because the local
            // stage variable is reassigned to it.
            if (getPhase() == 1) {
                SketchFrameLayout paper = new SketchFrameLayout(getContext());
                stage.addView(paper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                stage = paper;
            }
            // First row: previous, optional hear, and stop; refreshControls finds these by tag.
            LinearLayout row = addRow(stage);
            addActionButton(getText2(R.string.zz_sf_previous), "sf-previous", row, this::goBack, ForestActionIcon.ForestAction.PREVIOUS);
            // The per-question hear button appears only outside independent mode and only in
            // question phases.
            if (!isIndependent() && (getPhase() == 0 || getPhase() == 2)) {
                addActionButton(getText2(R.string.zz_sf_hear), "sf-hear", row, () -> speak(
                        getOptions().optJSONObject(getQuestion()).optString("speech",
                                getOptions().optJSONObject(getQuestion()).optString("title"))), ForestActionIcon.ForestAction.HEAR);
            }
            addActionButton(getText2(R.string.zz_sf_stop), "sf-stop", row, this::stopRound, ForestActionIcon.ForestAction.PAUSE);
            // Question phases: a counter line and title (not in independent mode), then the choice
            // widget.
            if (getPhase() == 0 || getPhase() == 2) {
                JSONObject question = getOptions().optJSONObject(getQuestion());
                if (!isIndependent()) {
                    // The counter is formatted with the one-based question number and the count,
                    // for example 2 and 3 for the second of three questions.
                    stage.addView(createTextView(getText2(getPhase() == 0 ? R.string.zz_sf_before : R.string.zz_sf_after,
                            getQuestion() + 1, getOptions().length())));
                    stage.addView(createTextView(question.optString("title")));
                }
                buildChoices(stage, question);
            } else if (getPhase() == 1) {
                // Board tabs share the row equally through zero width and weight 1.
                LinearLayout boards = addRow(stage);
                for (int i = 0; i < getRound().optJSONArray("boards").length(); i++) {
                    int board = i;
                    String boardName = isIndependent()
                            ? getRound().optJSONArray("boards").optJSONObject(i).optString("title")
                            : getText2(R.string.zz_sf_board_name,
                                    i + 1, getRound().optJSONArray("boards").optJSONObject(i).optString("title"));
                    TextView option = createOptionButton(boardName,
                            "sf-board:" + i, boards, () -> selectBoard(board));
                    LayoutParams params = (LayoutParams) option.getLayoutParams();
                    params.width = 0;
                    params.weight = 1f;
                    option.setLayoutParams(params);
                    if (isIndependent()) {
                        option.setTextSize(18f);
                        option.setPadding(dp(6), dp(6), dp(6), dp(6));
                        option.setMinHeight(dp(48));
                        option.setBackground(new SelectionCardDrawable(option));
                    }
                }
                // The canvas is wrap-content under visualSelf193 so its onMeasure sizes it;
                // otherwise it gets a fixed height.
                boardView = new CanvasBoardView();
                stage.addView(boardView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        config.optBoolean("visualSelf193") ? LayoutParams.WRAP_CONTENT
                        : (isIndependent() ? dp(180) : getDimenPx(R.dimen.zz_sf_board))));
                // Empty here; refreshControls fills the instructions by board kind.
                TextView instructions = createTextView("");
                instructions.setTag("sf-instructions");
                stage.addView(instructions);

                LinearLayout colors = addRow(stage);
                colors.setContentDescription(getText2(R.string.zz_sl_palette));
                // Always four colour buttons; refreshControls maps each slot to the board's
                // palette entry for its label and dot.
                for (int i = 0; i < 4; i++) {
                    int cell = i;
                    TextView option = createOptionButton(getText2(R.string.zz_sf_color, i + 1),
                            "sf-color:" + i, colors, () -> {
                                if (canInteract()) {
                                    if (boardView != null) boardView.clearDrag();
                                    colorIndex = cell;
                                    eraserOn = false;
                                    refreshControls();
                                }
                            });
                    option.setBackground(new SelectionCardDrawable(option));
                    LayoutParams params = (LayoutParams) option.getLayoutParams();
                    params.width = 0;
                    params.weight = 1f;
                    option.setLayoutParams(params);
                }

                LinearLayout tools = addRow(stage);
                // The eraser toggle does nothing on trace boards, where cells are not painted.
                addActionButton(getText2(R.string.zz_flow_eraser), "sf-eraser", tools, () -> {
                    if (canInteract() && !getBoard().optString("kind").equals("trace")) {
                        if (boardView != null) boardView.clearDrag();
                        eraserOn = !eraserOn;
                        refreshControls();
                    }
                }, ForestActionIcon.ForestAction.ERASE);
                // Clearing restores the board's initial cells and empties its path as one undoable
                // mutation.
                addActionButton(getText2(R.string.zz_sf_clear), "sf-clear", tools, () -> commitMutation(() -> {
                    putStateValue(getCurrentBoard(), "cells", PlayLabWorkshopView.copyArray(getBoard().optJSONArray("initial")));
                    putStateValue(getCurrentBoard(), "path", new JSONArray());
                }), ForestActionIcon.ForestAction.REMOVE);
                addActionButton(getText2(R.string.zz_sf_observe), "sf-observe", tools, this::observe, ForestActionIcon.ForestAction.READ);
                // Hidden grid of per-cell buttons so every cell is reachable without a pointer.
                LinearLayout fallbackGrid = new LinearLayout(getContext());
                fallbackGrid.setOrientation(VERTICAL);
                fallbackGrid.setVisibility(View.GONE);
                // This toggle shows or hides the per-cell button grid added below it.
                createOptionButton(getText2(R.string.zz_sf_buttons), "sf-buttons", stage,
                        () -> fallbackGrid.setVisibility(fallbackGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                stage.addView(fallbackGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // One button per initial cell, each calling tapCell with its index.
                for (int i = 0; i < getBoard().optJSONArray("initial").length(); i++) {
                    int cell = i;
                    createOptionButton(getText2(R.string.zz_sf_cell, i + 1),
                            "sf-cell:" + i, fallbackGrid, () -> tapCell(cell));
                }
            } else {
                // Record phase: a scene board, a board pair, or a plain guide line, chosen by
                // mode.
                if (isSceneOrGuided()) stage.addView(new SceneBoardView(getContext(), getRound(), state.optJSONArray("boards")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                else if (config.optBoolean("visualSelf193"))
                    stage.addView(new BoardPairView(getContext(), getRound(), state.optJSONArray("boards")),
                            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                else stage.addView(createTextView(getText2(R.string.zz_sf_guide)));
                // The record text is filled by refreshControls; in scene or guided mode it starts
                // hidden behind a details toggle.
                TextView summary = createTextView("");
                summary.setTag("sf-record-text");
                summary.setGravity(Gravity.START);
                summary.setBackground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
                int pad = getDimenPx(R.dimen.zz_ww_paper_edge); summary.setPadding(pad, pad, pad, pad);
                stage.addView(summary);
                if (isSceneOrGuided()) {
                    summary.setVisibility(View.GONE);
                    createOptionButton(getText2(R.string.zz_feeling_record_toggle), "sf-record-details",
                            stage, () -> summary.setVisibility(summary.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                }
                // Review and resume buttons for the record phase.
                LinearLayout actions = addRow(stage);
                addActionButton(getText2(R.string.zz_sf_record), "sf-review", actions, this::reviewRound, ForestActionIcon.ForestAction.PORTFOLIO);
                addActionButton(getText2(R.string.zz_sf_resume), "sf-resume", actions, this::resumeRound, ForestActionIcon.ForestAction.REVIEW);
            }
        }
        // Runs whether or not the stage was rebuilt, so enabled and selected states always match
        // state.
        refreshControls();
    }

    /**
     * Picks one choice widget by config, checked in order: visualSelf338 scene board,
     * visualSelf193 grid, feeling view, then the default list of labelled cards.
     */
    public final void buildChoices(LinearLayout stage, JSONObject question) {
        if (config.optBoolean("visualSelf338")) {
            // Round, phase and question are captured so a late tap on a widget from an earlier
            // stage is refused.
            int round = state.optInt("round"), phase = getPhase(), asked = getQuestion();
            // A one-slot array lets the listener compare the container tagged "sf-choices" with
            // this very widget, since the listener is built before the widget exists.
            SceneChoiceBoard[] choiceRef = new SceneChoiceBoard[1];
            SceneChoiceBoard choice = new SceneChoiceBoard(getContext(), getRound(), question, state.optJSONArray("boards"),
                    new ChoiceGridLayout.ChoiceListener() {
                        @Override public void onChoiceSelected(String text) { }
                        // Asking whether a choice is enabled also performs the pick through
                        // pickOption, which returns whether it was applied.
                        @Override public boolean isChoiceEnabled(int index) {
                            return findViewWithTag("sf-choices") == choiceRef[0]
                                    && round == state.optInt("round") && phase == getPhase()
                                    && asked == getQuestion() && pickOption(index);
                        }
                    });
            choiceRef[0] = choice;
            stage.addView(choice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }
        if (config.optBoolean("visualSelf193")) {
            // Picked is the sole answer to the first before-question, or -1 when there is none or
            // several.
            int picked = state.optJSONArray("before").optJSONArray(0).length() == 1
                    ? state.optJSONArray("before").optJSONArray(0).optInt(0) : -1;
            // Goal rounds pass the expected count as picked plus one, for example 2 for pick 1;
            // other cases pass 0.
            int expectedGoal = getRound().optString("kind").equals("goal") && picked >= 0 && picked < 3 ? picked + 1 : 0;
            int round = state.optInt("round"), phase = getPhase(), asked = getQuestion();
            stage.addView(new ChoiceGridLayout(getContext(), getRound(), question, state.optJSONArray("boards"),
                    expectedGoal, new ChoiceGridLayout.ChoiceListener() {
                        @Override public void onChoiceSelected(String text) {
                            // Speaks the chosen label unless visualSelf267 is set.
                            if (matchesCurrent() && !config.optBoolean("visualSelf267")) speak(text);
                        }
                        @Override public boolean isChoiceEnabled(int index) { return matchesCurrent() && pickOption(index); }
                        // Without visualSelf267 any stage counts as current; with it, round, phase
                        // and question must still match.
                        private boolean matchesCurrent() {
                            return !config.optBoolean("visualSelf267") || (round == state.optInt("round")
                                    && phase == getPhase() && asked == getQuestion());
                        }
                    }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        } else if (isFeelingQuestionNow()) {
            // Same capture-and-self-check pattern as the scene board above.
            int round = state.optInt("round"), phase = getPhase(), asked = getQuestion();
            FeelingChoiceView[] choiceRef = new FeelingChoiceView[1];
            FeelingChoiceView choice = new FeelingChoiceView(getContext(), question,
                    new ChoiceGridLayout.ChoiceListener() {
                        @Override public void onChoiceSelected(String text) { }
                        @Override public boolean isChoiceEnabled(int index) {
                            return findViewWithTag("sf-choices") == choiceRef[0]
                                    && round == state.optInt("round") && phase == getPhase()
                                    && asked == getQuestion() && pickOption(index);
                        }
                    });
            choiceRef[0] = choice;
            stage.addView(choice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }
        // Default path: one card per option inside a flowing container.
        JSONArray options = question.optJSONArray("options");
        // The minimum card width grows with large font scales but never shrinks, for example 132dp
        // at scale 1.3 becomes about 172dp.
        int choiceMin = Math.round((isIndependent() ? dp(132) : getDimenPx(R.dimen.zz_sl_choice_min_width))
                * Math.max(1f, getResources().getConfiguration().fontScale));
        ObjectChoiceLayout rows = new ObjectChoiceLayout(getContext(), choiceMin, true);
        // This tag is how accepts, cancelPending and refreshControls find the choice container.
        rows.setTag("sf-choices");
        stage.addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < options.length(); i++) {
            int option = i;
            TextView choice = createTextView(choiceLabel(question, option));
            choice.setTag("sf-choice:" + option);
            choice.setFocusable(true);
            // Clicks are silent; feedback comes from selection state instead.
            choice.setSoundEffectsEnabled(false);
            choice.setOnClickListener(v -> pickOption(option));
            choice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sl_choice_text));
            choice.setTextColor(resolveColorRes(R.color.zz_guided_ink));
            choice.setBackground(new SelectionCardDrawable(choice));
            int padding = getDimenPx(R.dimen.zz_sl_choice_gap);
            // Options recognised as strategies get a larger art size.
            int artMax = getDimenPx(StrategySprite.strategyIndex(options.optString(option)) >= 0
                    ? R.dimen.zz_self_strategy_art : R.dimen.zz_sl_choice_art);
            // Independent mode uses a smaller icon and tighter padding with 18sp text.
            if (isIndependent()) {
                artMax = dp(58);
                padding = dp(5);
                choice.setTextSize(18f);
            }
            choice.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
            choice.setMaxLines(Integer.MAX_VALUE);
            choice.setEllipsize(null);
            // The drawable is built per option index and sized to a square of artMax.
            Drawable art = new FeelingIconDrawable(getContext(), getRound(), question, i);
            art.setBounds(0, 0, artMax, artMax);
            choice.setCompoundDrawables(null, art, null, null);
            choice.setCompoundDrawablePadding(padding);
            rows.addView(choice);
        }
    }

    /**
     * Returns the option text, adding the board each choice leads to only for the first
     * before-question of an interest round, outside independent mode, for the first three options.
     */
    public final String choiceLabel(JSONObject question, int index) {
        String base = question.optJSONArray("options").optString(index);
        if (isIndependent() || getPhase() != 0 || getQuestion() != 0 || !getRound().optString("kind").equals("interest") || index >= 3) {
            return base;
        }
        // In interest rounds the first question names the board(s) each choice leads to.
        JSONArray boards = getRound().optJSONArray("boards");
        // Options 0 and 1 name boards 0 and 1; option 2 names both boards.
        String target = index < 2 ? boards.optJSONObject(index).optString("title")
                : getText2(R.string.zz_sl_both_boards, boards.optJSONObject(0).optString("title"),
                boards.optJSONObject(1).optString("title"));
        return getText2(R.string.zz_sl_choice_board, base, target);
    }

    /**
     * Re-syncs every control with state and canInteract; the rule view is tagged "self-craft-task"
     * only in the trial phase. It ends with the flag-chosen layout pass, so those passes run after
     * each update.
     */
    private void refreshControls() {
        ((TextView) findViewById(R.id.workshop_rule)).setTag(getPhase() == 1 ? "self-craft-task" : null);
        boolean active = canInteract();
        // Stop stays usable while speech or a demo runs, since stopRound only needs the view to be
        // live.
        findViewWithTag("sf-stop").setEnabled(isLive() && !state.optBoolean("completed"));
        // Previous is disabled on the very first question, where goBack has nowhere to go.
        findViewWithTag("sf-previous").setEnabled(active && !(getPhase() == 0 && getQuestion() == 0));
        // Independent mode hides previous there instead of only disabling it.
        if (isIndependent()) {
            findViewWithTag("sf-previous").setVisibility(getPhase() == 0 && getQuestion() == 0 ? View.GONE : View.VISIBLE);
        }
        if (getPhase() == 0 || getPhase() == 2) {
            // Each option card is selected when its index appears in the saved answer for the
            // current question.
            JSONArray options = getOptions().optJSONObject(getQuestion()).optJSONArray("options");
            JSONArray answer = getAnswers().optJSONArray(getQuestion());
            for (int i = 0; i < options.length(); i++) {
                View option = findViewWithTag("sf-choice:" + i);
                option.setEnabled(active);
                option.setSelected(TranslationValidator.containsInt(answer, i));
            }
            // The feeling widget keeps its own selection display, fed from the same answer array.
            if (findViewWithTag("sf-choices") instanceof FeelingChoiceView)
                ((FeelingChoiceView) findViewWithTag("sf-choices")).setSelections(answer, active);
            if (findViewWithTag("sf-hear") != null) findViewWithTag("sf-hear").setEnabled(active);
        } else if (getPhase() == 1) {
            // Under visualSelf193 the rule shows the board's own prompt and the instructions line
            // is hidden.
            if (config.optBoolean("visualSelf193")) {
                ((TextView) findViewById(R.id.workshop_rule)).setText(getBoard().optString("prompt193"));
                findViewWithTag("sf-instructions").setVisibility(View.GONE);
            }
            // Board tabs mark the one at boardIndex as selected.
            for (int i = 0; i < getRound().optJSONArray("boards").length(); i++) {
                View tab = findViewWithTag("sf-board:" + i);
                tab.setEnabled(active);
                tab.setSelected(i == boardIndex);
            }
            // Colour buttons are disabled once the round is stopped; the selected one is the
            // current colour unless the eraser is on.
            for (int i = 0; i < 4; i++) {
                TextView color = findViewWithTag("sf-color:" + i);
                color.setEnabled(active && !state.optBoolean("stopped"));
                color.setSelected(i == colorIndex && !eraserOn);
                // Label text comes from a string array indexed by the palette value for this slot.
                color.setText(getResources().getStringArray(R.array.zz_joy_material_colors)[getBoard().optJSONArray("palette").optInt(i)]);
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                // A coloured dot from a six-entry colour table, indexed directly by the palette
                // value.
                int paletteColor = getBoard().optJSONArray("palette").optInt(i);
                dot.setColor(resolveColorRes(new int[]{R.color.zz_so_blue, R.color.zz_so_orange, R.color.zz_so_green,
                        R.color.zz_so_purple, R.color.zz_sf_red, R.color.zz_sf_gold}[paletteColor]));
                // The dot is twice the standard gap wide.
                int size = getDimenPx(R.dimen.zz_sf_gap) * 2;
                dot.setBounds(0, 0, size, size);
                color.setCompoundDrawables(null, dot, null, null);
                // Under visualSelf193 each colour button shows a block sprite named after the
                // palette colour.
                if (config.optBoolean("visualSelf193")) {
                    // The colour name moves to the content description; the block sprite replaces the text.
                    color.setContentDescription(getResources().getStringArray(
                            R.array.zz_joy_material_colors)[getBoard().optJSONArray("palette").optInt(i)]);
                    color.setText("");
                    Drawable art = new ResourceDrawable(getContext(),
                            "v193:block-" + BoardRenderer.colorNames[getBoard().optJSONArray("palette").optInt(i)]);
                    art.setBounds(0, 0, dp(42), dp(42));
                    color.setCompoundDrawables(null, art, null, null);
                    color.setMinHeight(dp(58));
                    color.setPadding(dp(4), dp(4), dp(4), dp(4));
                }
            }
            // Per-cell fallback buttons follow the same stopped rule as the colour buttons.
            for (int i = 0; i < getBoard().optJSONArray("initial").length(); i++) {
                findViewWithTag("sf-cell:" + i).setEnabled(active && !state.optBoolean("stopped"));
            }
            // Trace boards hide the eraser; the instructions string is chosen as mosaic, build, or
            // trace for any other kind.
            String kind = getBoard().optString("kind");
            View eraser = findViewWithTag("sf-eraser");
            eraser.setVisibility(kind.equals("trace") ? View.GONE : View.VISIBLE);
            eraser.setEnabled(active && !state.optBoolean("stopped"));
            eraser.setSelected(eraserOn);
            ((TextView) findViewWithTag("sf-instructions")).setText(kind.equals("mosaic") ? R.string.zz_sf_mosaic
                    : kind.equals("build") ? R.string.zz_sf_build : R.string.zz_sf_trace);
            // Clear and observe depend only on interactivity, not on stopped; observe checks
            // stopped itself.
            for (String tag : new String[]{"sf-clear", "sf-observe"}) findViewWithTag(tag).setEnabled(active);
            // The gesture hint follows the board kind and the canvas is redrawn to show the
            // current colour.
            if (boardView != null) {
                ViewCoachHint.setGesture(boardView, kind.equals("trace") ? "route" : "tap");
                boardView.invalidate();
            }
        } else {
            // Record phase builds a transcript of answers, board usage, pause and goal state.
            StringBuilder status = new StringBuilder();
            for (String side : new String[]{"before", "after"}) {
                JSONArray questions = getRound().optJSONArray(side);
                JSONArray answers = state.optJSONArray(side);
                for (int q = 0; q < questions.length(); q++) {
                    JSONArray answer = answers.optJSONArray(q);
                    // Unanswered questions are skipped; an answered one adds its title, the chosen
                    // option texts joined by " / ", then a blank line, for example "Title\nA /
                    // B\n\n".
                    if (answer.length() == 0) continue;
                    status.append(questions.optJSONObject(q).optString("title")).append('\n');
                    for (int choice = 0; choice < answer.length(); choice++) {
                        if (choice > 0) status.append(" / ");
                        status.append(questions.optJSONObject(q).optJSONArray("options").optString(answer.optInt(choice)));
                    }
                    status.append("\n\n");
                }
            }
            // One line per board with its title, placed count from countPlaced, and whether its
            // demo was watched.
            for (int i = 0; i < state.optJSONArray("boards").length(); i++) {
                JSONObject board = state.optJSONArray("boards").optJSONObject(i);
                status.append(getText2(R.string.zz_sf_record_board,
                        getRound().optJSONArray("boards").optJSONObject(i).optString("title"),
                        countPlaced(board), getText2(board.optBoolean("observed")
                                ? R.string.zz_sf_observed : R.string.zz_sf_not_observed))).append('\n');
            }
            if (state.optBoolean("stopped")) status.append(getText2(R.string.zz_sf_pause_label)).append('\n');
            // For goal rounds: no goal when the first answer is empty or option 3, otherwise met
            // or not met as isGoalMet decides.
            if (getRound().optString("kind").equals("goal")) {
                JSONArray firstBefore = state.optJSONArray("before").optJSONArray(0);
                status.append(getText2(firstBefore.length() == 0 || firstBefore.optInt(0) == 3
                        ? R.string.zz_sf_goal_none
                        : isGoalMet(getRound(), state) ? R.string.zz_sf_goal_met : R.string.zz_sf_goal_not_met))
                        .append('\n');
            }
            status.append(getText2(R.string.zz_sf_no_score));
            // The compact status sums placed cells across boards and reports any observed demo.
            if (isIndependent() && !isSceneOrGuided()) {
                // Independent rounds show a compact status line instead of the full transcript.
                status = new StringBuilder();
                int placed = 0; boolean observed = false;
                for (int i = 0; i < state.optJSONArray("boards").length(); i++) {
                    JSONObject board = state.optJSONArray("boards").optJSONObject(i);
                    placed += countPlaced(board); observed |= board.optBoolean("observed");
                }
                status.append(getText2(R.string.zz_independent_self_actions, placed));
                if (observed) status.append("\n").append(getText2(R.string.zz_independent_self_demo));
                if (state.optBoolean("stopped")) status.append("\n").append(getText2(R.string.zz_sf_pause_label));
                if (getRound().optString("kind").equals("goal"))
                    status.append("\n").append(getText2(isGoalMet(getRound(), state)
                            ? R.string.zz_independent_self_goal_yes : R.string.zz_independent_self_goal_open));
            }
            TextView summary = findViewWithTag("sf-record-text");
            summary.setText(status);
            findViewWithTag("sf-review").setEnabled(active);
            findViewWithTag("sf-resume").setEnabled(active);
        }
        // Updates the round header; the final argument locks it whenever the view is not
        // interactive.
        panelHelper.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
        TextView check = findViewById(R.id.workshop_check);
        // The main button's tag names its current action: next in question phases, reflect in the
        // trial, confirm in the record.
        check.setTag(getPhase() == 0 || getPhase() == 2 ? "sf-next" : getPhase() == 1 ? "sf-reflect" : "sf-confirm");
        // The label is left untouched after the round passes or the game completes.
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
            check.setText(getPhase() == 0 || getPhase() == 2 ? R.string.zz_sf_next
                    : getPhase() == 1 ? R.string.zz_sf_review
                    : (buildFingerprint().equals(state.optString("reviewed")) ? R.string.zz_sl_record_primary : R.string.zz_sl_review_primary));
        }
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_reset}) findViewById(id).setEnabled(active);
        // Undo needs at least one history snapshot.
        findViewById(R.id.workshop_undo).setEnabled(active && state.optJSONArray("history").length() > 0);
        // Auto-hear key packs round, phase and question, for example round 2, phase 1, question 0
        // gives 220; the record phase never auto-hears.
        hearTrigger.update(state.optInt("round") * 100 + getPhase() * 20 + getQuestion(), active && getPhase() != 3);
        // The flag layout passes run last so they can restyle what the code above produced.
        if (config.optBoolean("visualSelf267")) applySelf267Layout();
        else if (config.optBoolean("visualSelf338")) { applySelf338Layout(); if (config.optBoolean("sceneInterestV36")) applyBoardLayout(); }
        else if (isFeelingMode()) applyBoardLayout();
        // In the trial phase the rule's visible text becomes a short fixed string per board kind,
        // while its content description keeps the board prompt or the previous rule text.
        if (getPhase() == 1) {
            TextView rule = findViewById(R.id.workshop_rule);
            rule.setTag("self-craft-task");
            rule.setContentDescription(getBoard().optString("prompt193", rule.getText().toString()));
            String kind = getBoard().optString("kind");
            rule.setText(kind.equals("trace") ? "连起圆点，画条线" : kind.equals("build") ? "点格子，搭起来" : "选颜色，点格子");
        }
    }

    /**
     * Repairs restored state so every later read is in range; it may replace state entirely when
     * the round index is invalid.
     */
    private void normalizeState() {
        // An out-of-range round discards everything, which makes the round read as 0.
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
        for (String side : new String[]{"before", "after"}) {
            // Exclusive answers are pruned first, so a mixed pick that pruning can fix survives
            // the validity check.
            pruneSelections(getRound().optJSONArray(side), state.optJSONArray(side));
            if (!isAnswerValid(getRound().optJSONArray(side), state.optJSONArray(side), false))
                putState(side, emptyRows(getRound().optJSONArray(side)));
        }
        // Boards that do not fit the round's definitions are rebuilt from the initial cells.
        if (!isBoardsValid(getRound(), state.optJSONArray("boards"))) putState("boards", resetBoards());
        // Phase is clamped to 0 through 3.
        putState("phase", Math.max(0, Math.min(3, getPhase())));
        // The question limit uses the before list in phase 0 and the after list otherwise; with an
        // empty list the limit is -1 and the question still clamps to 0.
        int limit = (getPhase() == 0 ? getRound().optJSONArray("before")
                : getRound().optJSONArray("after")).length() - 1;
        putState("question", Math.max(0, Math.min(limit, getQuestion())));
        // History entries are kept only for the same round and when their boards and answers still
        // validate; each kept entry is copied.
        JSONArray safeHistory = state.optJSONArray("history");
        JSONArray trusted = new JSONArray();
        // Keep only the last eight history entries that still match this round.
        for (int i = Math.max(0, safeHistory == null ? 0 : safeHistory.length() - 8);
             safeHistory != null && i < safeHistory.length(); i++) {
            JSONObject old = safeHistory.optJSONObject(i);
            // A null entry or one saved for another round is dropped.
            if (old != null && old.optInt("round") == state.optInt("round")
                    && isBoardsValid(getRound(), old.optJSONArray("boards"))
                    && isAnswerValid(getRound().optJSONArray("before"), old.optJSONArray("before"), false)
                    && isAnswerValid(getRound().optJSONArray("after"), old.optJSONArray("after"), false))
                trusted.put(PlayLabWorkshopView.copyObject(old));
        }
        putState("history", trusted);
        // Passing needs a valid round and a reviewed fingerprint that still matches the current
        // record.
        if (!isRoundPassed(getRound(), state) || !buildFingerprint().equals(state.optString("reviewed"))) {
            // A restored record must be reviewed again before it counts as passed or complete.
            putState("roundPassed", false);
            putState("completed", false);
        }
        // Completed can only hold on the last round.
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) putState("completed", false);
        // The active board comes back from boardIndex338, defaulting to 0 and clamped to the board
        // count.
        boardIndex = Math.max(0, Math.min(getRound().optJSONArray("boards").length() - 1,
                state.optInt("boardIndex338", 0)));
    }

    /**
     * True for in-app independent play and for scene or guided rounds.
     */
    public final boolean isIndependent() {
        return config.optBoolean("independentInApp") || isSceneOrGuided();
    }

    /**
     * Validates saved picks: one array per question, integral in-range indices without duplicates,
     * at most one pick for single-choice questions, and an exclusive option only as the sole pick.
     * When require is set every question needs a pick. For example picks [0, 2] on a three-option
     * multiple question without an exclusive list fail, because option 2 is the default exclusive
     * one.
     */
    public static boolean isAnswerValid(JSONArray questions, JSONArray selected, boolean require) {
        if (selected == null || selected.length() != questions.length()) return false;
        for (int i = 0; i < questions.length(); i++) {
            JSONArray picks = selected.optJSONArray(i);
            JSONObject question = questions.optJSONObject(i);
            // Reads as: missing array, or a required but empty answer, or several picks on a
            // single-choice question.
            if (picks == null || require && picks.length() == 0
                    || !question.optBoolean("multiple") && picks.length() > 1) return false;
            Set<Integer> unique = new HashSet<>();
            for (int j = 0; j < picks.length(); j++) {
                // An exclusive option may only be saved as the sole answer.
                if (picks.length() > 1 && isExclusiveOption(question, picks.optInt(j))) return false;
                Object value = picks.opt(j);
                // Values must be numbers with no fractional part, so 1.5 or a string is rejected,
                // and the set catches duplicates.
                if (!(value instanceof Number)
                        || ((Number) value).doubleValue() != ((Number) value).intValue()
                        || picks.optInt(j) < 0
                        || picks.optInt(j) >= question.optJSONArray("options").length()
                        || !unique.add(picks.optInt(j))) return false;
            }
        }
        return true;
    }

    /**
     * Rewrites invalid exclusive mixes in place for multiple-choice questions with two or more
     * well-formed picks; lists of the wrong length, single picks and malformed values are left for
     * isAnswerValid.
     */
    public static void pruneSelections(JSONArray questions, JSONArray selected) {
        if (selected == null || selected.length() != questions.length()) return;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            JSONArray picks = selected.optJSONArray(i);
            if (question == null || picks == null || picks.length() < 2 || !question.optBoolean("multiple")) continue;
            boolean invalid = false;
            for (int j = 0; j < picks.length(); j++) {
                Object value = picks.opt(j);
                // Any non-integral or out-of-range value skips this question entirely.
                invalid |= !(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()
                        || picks.optInt(j) < 0 || picks.optInt(j) >= question.optJSONArray("options").length();
            }
            if (invalid) continue;
            boolean exclusive = false;
            for (int j = 0; j < picks.length(); j++) if (isExclusiveOption(question, picks.optInt(j))) exclusive = true;
            if (!exclusive) continue;
            // Keep the last answer if it is exclusive; otherwise drop every exclusive answer.
            JSONArray keptAnswers = new JSONArray();
            // With exclusive option 3, picks [0, 1, 3] become [3] because the last pick is
            // exclusive, while [3, 0, 1] become [0, 1].
            int preferred = picks.optInt(picks.length() - 1);
            if (isExclusiveOption(question, preferred)) keptAnswers.put(preferred);
            else for (int j = 0; j < picks.length(); j++)
                if (!isExclusiveOption(question, picks.optInt(j))) keptAnswers.put(picks.opt(j));
            try {
                // Putting at an existing index cannot fail here, so an exception is turned into an
                // unchecked one.
                selected.put(i, keptAnswers);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * Single-choice questions have no exclusive options; multiple ones use the explicit list when
     * given.
     */
    public static boolean isExclusiveOption(JSONObject question, int option) {
        if (!question.optBoolean("multiple")) {
            return false;
        }
        JSONArray exclusive = question.optJSONArray("exclusiveOptions");
        if (exclusive == null) {
            // Without an explicit list, the last option is the exclusive one.
            return option == question.optJSONArray("options").length() - 1;
        }
        for (int i = 0; i < exclusive.length(); i++) {
            if (exclusive.optInt(i) == option) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates answers, boards and both stop flags; a review counts only while this string
     * still equals the saved "reviewed" value.
     */
    private String buildFingerprint() {
        return state.optJSONArray("before").toString() + state.optJSONArray("after").toString()
                + state.optJSONArray("boards").toString() + state.optBoolean("stopped")
                + state.optBoolean("stoppedBeforeStart");
    }

    /**
     * Restores the newest undo snapshot, keeps the remaining history, clears the review and passed
     * flags and saves, rolling back to the pre-undo state if the save fails.
     */
    private void undoRound() {
        if (!canInteract() || state.optJSONArray("history").length() == 0) return;
        // The full pre-undo state, popped snapshot included, is the rollback target.
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        JSONArray history = state.optJSONArray("history");
        JSONObject restored = history.optJSONObject(history.length() - 1);
        history.remove(history.length() - 1);
        // Snapshots carry no history or review keys, so the trimmed history array is reattached
        // below.
        state = PlayLabWorkshopView.copyObject(restored);
        // The board index comes from the snapshot, clamped to the board count.
        boardIndex = Math.max(0, Math.min(getRound().optJSONArray("boards").length() - 1, state.optInt("boardIndex338")));
        putState("history", history);
        putState("reviewed", "");
        putState("roundPassed", false);
        saveState(previous, false);
        refreshStage();
    }

    /**
     * Returns the round to its first question with empty answers and fresh boards, as one undoable
     * mutation.
     */
    private void resetRound() {
        if (!canInteract()) return;
        commitMutation(() -> {
            putState("before", emptyRows(getRound().optJSONArray("before")));
            putState("after", emptyRows(getRound().optJSONArray("after")));
            putState("boards", resetBoards());
            colorIndex = 0;
            boardIndex = 0;
            putState("boardIndex338", 0);
            eraserOn = false;
            putState("phase", 0);
            putState("question", 0);
            putState("stopped", false);
            putState("stoppedBeforeStart", false);
        });
    }

    /** Persists the state; on failure restores {@code previous} and reports it. */
    private boolean saveState(JSONObject previous, boolean completing) {
        // Syncs round data into state first, so the size check and the host both see the synced
        // object.
        StateMerger.syncRoundState(config, state);
        // Fails when the view is not live, when the serialized state reaches 13000 characters, or
        // when the host refuses; the host receives a copy, never the live object.
        if (!isLive() || state.toString().length() >= 13000 || !session.saveState(PlayLabWorkshopView.copyObject(state), completing)) {
            // Rollback restores the whole previous state and re-derives the board index from it.
            state = previous;
            boardIndex = Math.max(0, Math.min(getRound().optJSONArray("boards").length() - 1,
                    state.optInt("boardIndex338", 0)));
            showMessage(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, previous, state, completing);
        // Under either visual flag the next layout pass rewrites the phase hint.
        if (config.optBoolean("visualSelf267") || config.optBoolean("visualSelf338")) shownPhase = -1;
        return true;
    }

    /**
     * Shows a string resource in the lazily created feedback view under visualSelf267 or
     * visualSelf338 when it exists, otherwise in the layout's feedback text.
     */
    private void showMessage(int id) { if (config.optBoolean("visualSelf267") || config.optBoolean("visualSelf338")) { if (feedbackView != null) { feedbackView.setText(id); feedbackView.setContentDescription(getText2(id)); return; } } ((TextView) findViewById(R.id.workshop_feedback)).setText(id); }

    /**
     * Abandons all in-flight work: resets pending choice widgets, drops any drag, moves
     * requestToken on so callbacks are ignored, and stops speech and the scheduler.
     */
    private void cancelPending() {
        View pending = findViewWithTag("sf-choices");
        if (pending instanceof FeelingChoiceView) ((FeelingChoiceView) pending).reset();
        if (pending instanceof SceneChoiceBoard) ((SceneChoiceBoard) pending).reset();
        if (boardView != null) boardView.clearDrag();
        requestToken++;
        busy = false;
        voicePending = false;
        speechPlayer.stop();
        feedbackSink.stop();
    }

    /**
     * Plays text only when interactive; the view stays busy until the engine reports back for this
     * request.
     */
    public final void speak(String text) {
        if (!canInteract()) return;
        hearTrigger.markHeard();
        busy = true; voicePending = true;
        // The callback acts only if no newer request or cancellation has changed the token;
        // speaking and then calling cancelPending makes the late callback a no-op.
        int request = ++requestToken;
        refreshControls();
        speechPlayer.speak(text, success -> {
            if (request == requestToken) {
                requestToken++; busy = false; voicePending = false; refreshControls();
                // A failure message appears only if the view is still live when speech ends.
                if (isLive() && !success) showMessage(R.string.zz_sc_voice_fail);
            }
        });
    }

    /**
     * Trial boards with their own speech text win; non-scene rounds use the round's speech or
     * prompt; scene rounds use the record string in phase 3 or a string chosen by board kind and
     * theme.
     */
    public final String getSpeechText() {
        if (getPhase() == 1 && !getBoard().optString("speech193").isEmpty()) return getBoard().optString("speech193");
        if (!isSceneOrGuided()) return getRound().optString("speech", getRound().optString("prompt"));
        if (getPhase() == 3) return getText2(R.string.zz_feeling_work_voice);
        String kind = getBoard().optString("kind");
        return getText2(kind.equals("trace") ? R.string.zz_feeling_trace_voice
                : kind.equals("build") ? (getBoard().optInt("theme") == 10 ? R.string.zz_feeling_box_voice : R.string.zz_feeling_build_voice)
                : R.string.zz_feeling_mosaic_voice);
    }

    /**
     * Question voice: the scene-specific text when sceneInterestV36 is set, a fixed feeling string
     * for feeling questions, otherwise the question's speech falling back to its title.
     */
    public final String getVoiceText() {
        if (config.optBoolean("sceneInterestV36")) {
            return getOptions().optJSONObject(getQuestion()).optString("sceneVoiceV36");
        }
        if (isFeelingQuestionNow()) {
            return getText2(getPhase() == 0 ? R.string.zz_feeling_before_voice : R.string.zz_feeling_after_voice);
        }
        return getOptions().optJSONObject(getQuestion()).optString("speech",
                getOptions().optJSONObject(getQuestion()).optString("title"));
    }

    /**
     * Wraps a state change: keeps a full copy for rollback and a trimmed copy for undo, applies
     * the change, records the undo copy, clears review flags, saves and rebuilds the stage.
     * Returns whether the save succeeded; a refused save restores the pre-change state.
     */
    public final boolean commitMutation(Mutation mutation) {
        if (!canInteract()) return false;
        // The rollback copy includes history, so a failed save also drops the undo entry added
        // below.
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        JSONObject snapshot = snapshotState();
        // The mutation edits the live state object directly.
        mutation.apply();
        // Keep at most the eight most recent undo snapshots.
        JSONArray history = state.optJSONArray("history");
        // On the ninth push the oldest entry is removed, so history never exceeds eight snapshots.
        history.put(snapshot);
        while (history.length() > 8) {
            history.remove(0);
        }
        // Any change voids an earlier review and pass.
        putState("reviewed", "");
        putState("roundPassed", false);
        boolean stored = saveState(previous, false);
        // The stage is rebuilt even after a failed save so the screen shows the rolled-back state.
        refreshStage();
        return stored;
    }

    /**
     * Undo snapshot: a copy of state without history and the review, pass and completion flags, so
     * undo always requires a fresh review.
     */
    private JSONObject snapshotState() {
        JSONObject snapshot = PlayLabWorkshopView.copyObject(state);
        snapshot.remove("history");
        snapshot.remove("reviewed");
        snapshot.remove("roundPassed");
        snapshot.remove("completed");
        return snapshot;
    }

    /**
     * Phase 0 uses the before list; every other phase, including trial and record, uses the after
     * list.
     */
    public final JSONArray getAnswers() { return state.optJSONArray(getPhase() == 0 ? "before" : "after"); }
    public final JSONArray getOptions() { return getRound().optJSONArray(getPhase() == 0 ? "before" : "after"); }
    public final boolean isFeelingQuestionNow() {
        return isFeelingMode() && (getPhase() == 0 || getPhase() == 2)
                && FeelingChoiceView.isFeelingQuestion(getRound(), getOptions().optJSONObject(getQuestion()));
    }

    public final int getQuestion() { return state.optInt("question"); }
    /**
     * The board definition from config at boardIndex, as opposed to getCurrentBoard, which is the
     * saved progress for the same board.
     */
    public final JSONObject getBoard() { return getRound().optJSONArray("boards").optJSONObject(boardIndex); }

    public final JSONObject getCurrentBoard() {
        return state.optJSONArray("boards").optJSONObject(boardIndex);
    }

    /**
     * One fresh progress object per board definition: initial cells copied, empty path, not
     * observed.
     */
    public final JSONArray resetBoards() {
        JSONArray boards = new JSONArray();
        for (int i = 0; i < getRound().optJSONArray("boards").length(); i++) {
            JSONObject board = getRound().optJSONArray("boards").optJSONObject(i);
            JSONObject copy = new JSONObject();
            putStateValue(copy, "cells", PlayLabWorkshopView.copyArray(board.optJSONArray("initial")));
            putStateValue(copy, "path", new JSONArray());
            putStateValue(copy, "observed", false);
            boards.put(copy);
        }
        return boards;
    }

    /**
     * Counts non-negative cells or distinct path cells, whichever is larger. Cells [-1, 2, 0, -1]
     * with no path give 2; a trace board with all cells -1 and path [0, 1, 0] also gives 2.
     */
    public static int countPlaced(JSONObject board) {
        if (board == null) return 0;
        int cells = 0; JSONArray values = board.optJSONArray("cells");
        for (int i = 0; values != null && i < values.length(); i++) if (values.optInt(i, -1) >= 0) cells++;
        JSONArray path = board.optJSONArray("path"); Set<Integer> routeCells = new HashSet<>();
        for (int i = 0; path != null && i < path.length(); i++) routeCells.add(path.optInt(i));
        return Math.max(cells, routeCells.size());
    }

    /**
     * Restyles for feeling mode: moves the control row to the end of its parent, then reshapes the
     * trial tools or the record actions.
     */
    public final void applyBoardLayout() {
        View controls = (View) findViewWithTag("sf-stop").getParent();
        LinearLayout root = (LinearLayout) controls.getParent();
        // Moving the row only when it is not already last keeps repeated passes from reordering
        // it.
        if (root.indexOfChild(controls) != root.getChildCount() - 1) {
            root.removeView(controls);
            root.addView(controls);
        }
        if (getPhase() == 1) {
            ((TextView) findViewById(R.id.workshop_rule)).setText(getBoard().optString("title"));
            findViewWithTag("sf-instructions").setVisibility(View.GONE);
            ((View) findViewWithTag("sf-board:0").getParent()).setVisibility(
                    getRound().optJSONArray("boards").length() > 1 ? View.VISIBLE : View.GONE);
            LinearLayout actions = (LinearLayout) findViewWithTag("sf-eraser").getParent();
            TextView fallback = findViewWithTag("sf-buttons");
            // The per-cell grid toggle is moved into the tool row once; later passes find it there
            // and leave it.
            if (fallback.getParent() != actions) {
                ((ViewGroup) fallback.getParent()).removeView(fallback);
                actions.addView(fallback, new LayoutParams(dp(48), dp(48)));
            }
            fallback.setText("");
            fallback.setContentDescription(getText2(R.string.zz_sf_buttons));
            if (!(fallback.getBackground() instanceof ForestActionIcon)) fallback.setBackground(new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.TOOLS));
            // Colour buttons become plain circles filled from the six-entry colour table by
            // palette value, with the colour name kept as the content description.
            for (int i = 0; i < 4; i++) {
                TextView choice = findViewWithTag("sf-color:" + i);
                choice.setText("");
                choice.setContentDescription(getResources().getStringArray(
                        R.array.zz_joy_material_colors)[getBoard().optJSONArray("palette").optInt(i)]);
                choice.setMinHeight(dp(48)); choice.setPadding(dp(3), dp(3), dp(3), dp(3));
                choice.setCompoundDrawables(null, null, null, null);
                int paletteColor = getBoard().optJSONArray("palette").optInt(i);
                int glass = resolveColorRes(new int[]{R.color.zz_so_blue, R.color.zz_so_orange,
                        R.color.zz_so_green, R.color.zz_so_purple, R.color.zz_sf_red,
                        R.color.zz_sf_gold}[paletteColor]);
                choice.setBackground(new PressableCircleDrawable(choice, glass));
            }
        } else if (getPhase() == 3) {
            ((TextView) findViewById(R.id.workshop_rule)).setText(R.string.zz_feeling_work_title);
            findViewWithTag("sf-review").setVisibility(View.GONE);
            findViewById(R.id.xp_practice).setEnabled(false);
            ZzGamePanel panel = findViewById(R.id.xp_panel);
            if (panel != null) panel.stageController.pause();
            TextView details = findViewWithTag("sf-record-details");
            details.setBackgroundColor(Color.TRANSPARENT); details.setTextSize(14);
            details.setPadding(dp(10), dp(6), dp(10), dp(6)); details.setMinHeight(dp(48));
            TextView resume = findViewWithTag("sf-resume");
            resume.setText(R.string.zz_feeling_resume);
            resume.setTextSize(16); resume.setTextColor(resolveColorRes(R.color.zz_feeling_ink));
            resume.setBackground(new SelectionCardDrawable(resume, false));
            resume.setPadding(dp(14), dp(4), dp(14), dp(4));
            LayoutParams resumeParams = (LayoutParams) resume.getLayoutParams();
            resumeParams.width = LayoutParams.WRAP_CONTENT;
            resumeParams.height = dp(48);
            resume.setLayoutParams(resumeParams);
            ((LinearLayout) resume.getParent()).setGravity(Gravity.CENTER);
        }
    }

    /**
     * Layout pass for visualSelf267: a short title per phase, a compact feedback line under the
     * hidden feedback text, square control buttons, and compact trial and record views.
     */
    public final void applySelf267Layout() {
        TextView rule = findViewById(R.id.workshop_rule);
        String title;
        if (getPhase() == 0 || getPhase() == 2) {
            title = getOptions().optJSONObject(getQuestion()).optString("displayTitle267");
        } else if (getPhase() == 1) {
            title = getBoard().optString("prompt193");
        } else {
            title = "看看你的作品";
        }
        rule.setText(title);
        View feedback = findViewById(R.id.workshop_feedback);
        feedback.setVisibility(View.GONE);
        // The feedback view is created once and inserted just after the original feedback text,
        // 40dp tall scaled up by large fonts.
        if (feedbackView == null) {
            feedbackView = new TextView(getContext());
            feedbackView.setTag("self267-feedback");
            feedbackView.setTextSize(12f);
            feedbackView.setTextColor(resolveColorRes(R.color.zz_guided_ink));
            feedbackView.setGravity(Gravity.CENTER);
            feedbackView.setMaxLines(2);
            feedbackView.setIncludeFontPadding(false);
            feedbackView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout parent = (LinearLayout) feedback.getParent();
            parent.addView(feedbackView, parent.indexOfChild(feedback) + 1,
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            Math.round(dp(40) * Math.max(1f, getResources().getConfiguration().fontScale))));
        }
        // The hint is rewritten only on a phase change or after a save reset shownPhase.
        if (shownPhase != getPhase()) {
            shownPhase = getPhase();
            feedbackView.setText(getPhase() == 0 ? "选一个你想试的"
                    : getPhase() == 1 ? "可以换颜色，也可以撤销"
                    : getPhase() == 2 ? "留下你的想法" : "可以回去接着做");
            feedbackView.setContentDescription(feedbackView.getText());
        }
        // Every control-row child becomes a 48dp square with 4dp side margins.
        LinearLayout controls = (LinearLayout) findViewWithTag("sf-stop").getParent();
        for (int i = 0; i < controls.getChildCount(); i++) {
            View child = controls.getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = dp(48);
            params.height = dp(48);
            params.setMargins(dp(4), 0, dp(4), 0);
            child.setLayoutParams(params);
        }
        // Board tabs are always hidden here, whatever the board count.
        if (getPhase() == 1) {
            ((View) findViewWithTag("sf-board:0").getParent()).setVisibility(View.GONE);
            LinearLayout colors = (LinearLayout) findViewWithTag("sf-color:0").getParent();
            for (int i = 0; i < colors.getChildCount(); i++) {
                TextView child = (TextView) colors.getChildAt(i);
                child.setMinHeight(dp(44));
                child.setPadding(0, 0, 0, 0);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.height = dp(44);
                params.setMargins(dp(2), 0, dp(2), 0);
                child.setLayoutParams(params);
            }
            LinearLayout tools = (LinearLayout) findViewWithTag("sf-eraser").getParent();
            TextView toggle = findViewWithTag("sf-buttons");
            if (toggle.getParent() != tools) {
                ((ViewGroup) toggle.getParent()).removeView(toggle);
                // The toggle joins the tool row with equal weight and 44dp height.
                tools.addView(toggle, new LayoutParams(0, dp(44), 1f));
            }
            toggle.setText("");
            toggle.setContentDescription(getText2(R.string.zz_sf_buttons));
            if (!(toggle.getBackground() instanceof ForestActionIcon)) {
                toggle.setBackground(new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.TOOLS));
            }
            // All tool buttons then share the row equally at 44dp tall.
            for (int i = 0; i < tools.getChildCount(); i++) {
                View child = tools.getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.width = 0;
                params.weight = 1f;
                params.height = dp(44);
                params.setMargins(dp(4), 0, dp(4), 0);
                child.setLayoutParams(params);
            }
        } else if (getPhase() == 3) {
            TextView summary = findViewWithTag("sf-record-text");
            JSONArray boards = state.optJSONArray("boards");
            int placed = 0;
            boolean observed = false;
            for (int i = 0; i < boards.length(); i++) {
                placed += countPlaced(boards.optJSONObject(i));
                observed |= boards.optJSONObject(i).optBoolean("observed");
            }
            String text = "动过 " + placed + " 格"
                    + (observed ? " · 看过示范" : "")
                    + (state.optBoolean("stopped") ? " · 已暂停" : "");
            summary.setText(text);
            summary.setContentDescription(text);
            summary.setTextSize(12f);
            summary.setPadding(dp(4), dp(4), dp(4), dp(4));
            summary.setBackground(null);
        }
    }

    /**
     * Layout pass for visualSelf338, like the visualSelf267 pass but with its own rule tag, a hint
     * that depends on whether the question allows several picks, tabs shown when there are two or
     * more boards, 48dp tool sizes, and no record summary for scene rounds.
     */
    public final void applySelf338Layout() {
        TextView rule = findViewById(R.id.workshop_rule);
        rule.setTag("self338-task");
        String title;
        if (getPhase() == 0 || getPhase() == 2) {
            title = getOptions().optJSONObject(getQuestion()).optString("displayTitle338");
        } else if (getPhase() == 1) {
            title = getBoard().optString("prompt193");
        } else {
            title = "看看你的作品";
        }
        rule.setText(title);
        View feedback = findViewById(R.id.workshop_feedback);
        feedback.setVisibility(View.GONE);
        if (feedbackView == null) {
            feedbackView = new TextView(getContext());
            feedbackView.setTag("self338-feedback");
            feedbackView.setTextSize(12f);
            feedbackView.setTextColor(resolveColorRes(R.color.zz_guided_ink));
            feedbackView.setGravity(Gravity.CENTER);
            feedbackView.setMaxLines(2);
            feedbackView.setIncludeFontPadding(false);
            feedbackView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout parent = (LinearLayout) feedback.getParent();
            parent.addView(feedbackView, parent.indexOfChild(feedback) + 1,
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            Math.round(dp(40) * Math.max(1f, getResources().getConfiguration().fontScale))));
        }
        if (shownPhase != getPhase()) {
            shownPhase = getPhase();
            // Trial and record phases use fixed hints; question phases pick between a multi-pick
            // and a single-pick hint.
            feedbackView.setText(getPhase() != 0 && getPhase() != 2
                    ? getPhase() == 1 ? "可以换颜色，也可以撤销"
                    : getPhase() == 2 ? "留下你的想法" : "可以回去接着做"
                    : getOptions().optJSONObject(getQuestion()).optBoolean("multiple")
                    ? "可以选几种，也可以先不说"
                    : "选一个自己的想法");
            feedbackView.setContentDescription(feedbackView.getText());
        }
        LinearLayout controls = (LinearLayout) findViewWithTag("sf-stop").getParent();
        for (int i = 0; i < controls.getChildCount(); i++) {
            View child = controls.getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = dp(48);
            params.height = dp(48);
            params.setMargins(dp(4), 0, dp(4), 0);
            child.setLayoutParams(params);
        }
        // Tabs stay visible only when there is more than one board.
        if (getPhase() == 1) {
            ((View) findViewWithTag("sf-board:0").getParent())
                    .setVisibility(getRound().optJSONArray("boards").length() > 1 ? View.VISIBLE : View.GONE);
            LinearLayout colors = (LinearLayout) findViewWithTag("sf-color:0").getParent();
            for (int i = 0; i < colors.getChildCount(); i++) {
                TextView child = (TextView) colors.getChildAt(i);
                child.setMinHeight(dp(48));
                child.setPadding(0, 0, 0, 0);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.height = dp(48);
                params.setMargins(dp(2), 0, dp(2), 0);
                child.setLayoutParams(params);
            }
            LinearLayout tools = (LinearLayout) findViewWithTag("sf-eraser").getParent();
            TextView toggle = findViewWithTag("sf-buttons");
            if (toggle.getParent() != tools) {
                ((ViewGroup) toggle.getParent()).removeView(toggle);
                tools.addView(toggle, new LayoutParams(0, dp(48), 1f));
            }
            toggle.setText("");
            toggle.setContentDescription(getText2(R.string.zz_sf_buttons));
            if (!(toggle.getBackground() instanceof ForestActionIcon)) {
                toggle.setBackground(new ForestActionIcon(getContext(), ForestActionIcon.ForestAction.TOOLS));
            }
            for (int i = 0; i < tools.getChildCount(); i++) {
                View child = tools.getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.width = 0;
                params.weight = 1f;
                params.height = dp(48);
                params.setMargins(dp(4), 0, dp(4), 0);
                child.setLayoutParams(params);
            }
        } else if (getPhase() == 3 && !config.optBoolean("sceneInterestV36")) {
            TextView summary = findViewWithTag("sf-record-text");
            JSONArray boards = state.optJSONArray("boards");
            int placed = 0;
            boolean observed = false;
            for (int i = 0; i < boards.length(); i++) {
                placed += countPlaced(boards.optJSONObject(i));
                observed |= boards.optJSONObject(i).optBoolean("observed");
            }
            String text = "动过 " + placed + " 格"
                    + (observed ? " · 看过示范" : "")
                    + (state.optBoolean("stopped") ? " · 已暂停" : "");
            summary.setText(text);
            summary.setContentDescription(text);
            summary.setTextSize(12f);
            summary.setPadding(dp(4), dp(4), dp(4), dp(4));
            summary.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Steps back one stage: previous question within a question phase, trial to the last
     * before-question, first after-question to the trial, record to the last after-question. The
     * first before-question returns false without saving.
     */
    public boolean goBack() {
        if (!canInteract()) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        int question = 0;
        // Phase 2 on question 0 falls through this branch to the phase 2 branch below.
        if ((getPhase() == 0 || getPhase() == 2) && getQuestion() > 0) {
            question = getQuestion() - 1;
        } else if (getPhase() == 1) {
            putState("phase", 0);
            question = getRound().optJSONArray("before").length() - 1;
        } else if (getPhase() == 2) {
            putState("phase", 1);
        } else if (getPhase() == 3) {
            putState("phase", 2);
            question = getRound().optJSONArray("after").length() - 1;
        } else {
            return false;
        }
        putState("question", question);
        boolean stored = saveState(previous, false);
        refreshStage();
        return stored;
    }

    /**
     * Advances a question phase once the current question has an answer; after the last
     * before-question it enters the trial or, on a pause answer, skips to the after-questions, and
     * after the last after-question it enters the record.
     */
    public boolean nextQuestion() {
        if (!canInteract() || !(getPhase() == 0 || getPhase() == 2)) {
            return false;
        }
        // An empty answer shows the pick message and changes nothing.
        if (getAnswers().optJSONArray(getQuestion()).length() == 0) {
            showMessage(R.string.zz_sf_pick);
            return false;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        String action = "";
        if (getQuestion() + 1 < getOptions().length()) {
            putState("question", getQuestion() + 1);
        } else {
            // Phase 0 leads to the trial, phase 2 to the record, both at question 0.
            boolean fromBefore = getPhase() == 0;
            putState("phase", fromBefore ? 1 : 3);
            putState("question", 0);
            if (fromBefore) {
                String kind = getRound().optString("kind");
                // The first item of the first before-answer, or -1 when unanswered.
                int picked = state.optJSONArray("before").optJSONArray(0).optInt(0, -1);
                JSONObject firstQuestion = getRound().optJSONArray("before").optJSONObject(0);
                String pickedAction = firstQuestion.optJSONArray("actions") == null ? ""
                        : firstQuestion.optJSONArray("actions").optString(picked);
                // Decide whether the first answer means the child chose to pause instead of playing.
                boolean pause;
                // With visualSelf193 and without visualSelf338, the grid's own action lookup
                // decides pausing.
                if (config.optBoolean("visualSelf193") && !config.optBoolean("visualSelf338")) {
                    pause = ChoiceGridLayout.getAction(firstQuestion, picked).equals("pause");
                } else {
                    // Otherwise a "pause" action or a fixed option index per round kind means
                    // pause, for example option 3 in interest and choice rounds or option 0 in
                    // needs and regulate rounds.
                    pause = pickedAction.equals("pause") || (kind.equals("interest") && picked == 3)
                            || (kind.equals("choice") && picked == 3) || (kind.equals("needs") && picked == 0)
                            || (kind.equals("regulate") && picked == 0) || (kind.equals("strength") && picked == 4)
                            || (kind.equals("reflect") && picked == 4);
                }
                // visualSelf338 adds any listed pause option found anywhere in the first answer.
                if (config.optBoolean("visualSelf338")) {
                    JSONArray pauseOptions = firstQuestion.optJSONArray("pauseOptions338");
                    JSONArray firstAnswer = state.optJSONArray("before").optJSONArray(0);
                    for (int i = 0; pauseOptions != null && i < pauseOptions.length(); i++) {
                        pause |= TranslationValidator.containsInt(firstAnswer, pauseOptions.optInt(i));
                    }
                }
                JSONArray secondAnswer = state.optJSONArray("before").optJSONArray(1);
                // Option 4 as the second question's first pick also pauses; pausing marks the
                // round stopped and jumps to phase 2.
                if ((secondAnswer != null && secondAnswer.optInt(0, -1) == 4) || pause) {
                    putState("stopped", true);
                    putState("phase", 2);
                } else {
                    putState("stopped", false);
                    putState("stoppedBeforeStart", false);
                    if (kind.equals("interest") && picked == 1) {
                        boardIndex = 1;
                    }
                    // In interest rounds picks 0 and 1 open the matching board; other picks keep
                    // the current one.
                    if (kind.equals("interest") && picked < 2 && picked >= 0) {
                        boardIndex = picked;
                    }
                    // The chosen board is persisted so a restore reopens it.
                    putState("boardIndex338", boardIndex);
                }
            }
        }
        boolean stored = saveState(previous, false);
        refreshStage();
        // After a saved move into the trial in in-app independent play, the first answer's action
        // can start the demo or speak the round.
        if (stored && config.optBoolean("independentInApp") && getPhase() == 1) {
            JSONArray actions = getRound().optJSONArray("before").optJSONObject(0).optJSONArray("actions");
            int picked = state.optJSONArray("before").optJSONArray(0).optInt(0, -1);
            if (actions != null) {
                action = actions.optString(picked);
            }
            if (action.equals("observe")) {
                observe();
                return stored;
            }
            if (action.equals("hear")) {
                speak(getRound().optString("speech"));
            }
        }
        return stored;
    }

    /**
     * Two-step completion from a reviewed, passing record: the first call marks the round passed
     * and, on the last round, completed; a call after that starts the next round.
     */
    private void completeRound() {
        if (!canInteract()) return;
        // Without phase 3, a passing record and a matching review, only a message is shown.
        if (getPhase() != 3 || !isRoundPassed(getRound(), state) || !buildFingerprint().equals(state.optString("reviewed"))) {
            showMessage(R.string.zz_sf_need_review);
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        if (state.optBoolean("roundPassed")) {
            // Move on to the next round with a fresh state.
            state = new JSONObject();
            // A fresh state for the next round; normalizeState fills every default before saving.
            putState("round", previous.optInt("round") + 1);
            normalizeState();
            // Per-view tools reset only when the new round saved; a failed save restores the whole
            // previous state.
            if (saveState(previous, false)) {
                colorIndex = 0;
                boardIndex = 0;
                eraserOn = false;
                progress = -1f;
            }
            refreshStage();
            return;
        }
        // Goal result is frozen into state when the round passes.
        putState("goalMet", isGoalMet(getRound(), state));
        putState("roundPassed", true);
        putState("completed", state.optInt("round") == config.optJSONArray("rounds").length() - 1);
        // The completing flag tells the host this save finishes the game.
        boolean stored = saveState(previous, state.optBoolean("completed"));
        refreshControls();
        if (stored) {
            showMessage(state.optBoolean("completed") ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The success pulse needs an attached view and a trial board on screen.
            if (isAttachedToWindow() && boardView != null) {
                panelHelper.startPulse(boardView);
            }
        }
    }

    /**
     * Applies one option tap to the current question as an undoable mutation; rejects taps outside
     * question phases, out-of-range options and taps while locked.
     */
    public boolean pickOption(int option) {
        if (!canInteract() || !(getPhase() == 0 || getPhase() == 2)
                || option < 0 || option >= getOptions().optJSONObject(getQuestion()).optJSONArray("options").length()) return false;
        // Re-selecting the single chosen option in a scene round is a no-op.
        if (config.optBoolean("sceneInterestV36") && !getOptions().optJSONObject(getQuestion()).optBoolean("multiple")) {
            JSONArray active = getAnswers().optJSONArray(getQuestion());
            if (active != null && active.length() == 1 && active.optInt(0, -1) == option) return true;
        }
        // The answer array is fetched again inside the mutation so it belongs to the state being
        // changed.
        return commitMutation(() -> {
            JSONObject question = getOptions().optJSONObject(getQuestion());
            JSONArray active = getAnswers().optJSONArray(getQuestion());
            JSONArray updated = new JSONArray();
            // visualSelf193 delegates toggling; a non-exclusive option on a multiple question
            // toggles itself and drops exclusive picks, and anything else replaces the answer.
            // With [0, 3] and exclusive 3, tapping 1 gives [0, 1] and tapping 0 gives [].
            if (config.optBoolean("visualSelf193"))
                updated = ChoiceGridLayout.toggleSelection(question, active, option);
            else if (question.optBoolean("multiple") && !isExclusiveOption(question, option)) {
                // Toggle the option and drop any exclusive answer.
                for (int i = 0; i < active.length(); i++)
                    if (active.optInt(i) != option && !isExclusiveOption(question, active.optInt(i))) updated.put(active.optInt(i));
                if (!TranslationValidator.containsInt(active, option)) updated.put(option);
            } else updated.put(option);
            try { getAnswers().put(getQuestion(), updated); }
            catch (JSONException exception) { throw new IllegalStateException(exception); }
        });
    }

    /**
     * Applies one tap to a cell of the current board: trace boards extend the path, other boards
     * paint, stack or erase the cell. Refused when locked, outside the trial, stopped or out of
     * range.
     */
    public boolean tapCell(int cell) {
        if (!canInteract() || getPhase() != 1 || state.optBoolean("stopped") || cell < 0
                || cell >= getCurrentBoard().optJSONArray("cells").length()) {
            return false;
        }
        // Tapping the last path cell again returns true without saving anything.
        if (getBoard().optString("kind").equals("trace")) {
            JSONArray route = getCurrentBoard().optJSONArray("path");
            if (route.length() != 0 && route.optInt(route.length() - 1) == cell) {
                return true;
            }
        }
        return commitMutation(() -> {
            JSONObject board = getCurrentBoard();
            if (getBoard().optString("kind").equals("trace")) {
                JSONArray path = board.optJSONArray("path");
                if (path.length() != 0 && path.optInt(path.length() - 1) == cell) {
                    return;
                }
                // The path keeps at most 32 cells by dropping the oldest, matching isBoardsValid.
                if (path.length() == 32) {
                    path.remove(0);
                }
                path.put(cell);
                return;
            }
            JSONArray cells = board.optJSONArray("cells");
            // With colour 2 a build cell goes empty to 6, then 7, 8 and back to 6, since 8 / 3 * 3
            // is 6 and (8 % 3 + 1) % 3 is 0; mosaic cells take the colour index and the eraser
            // writes -1.
            int before = cells.optInt(cell);
            // Build cells encode colour * 3 + stack height; each tap raises the stack by one, wrapping at three.
            int value = eraserOn ? -1
                    : getBoard().optString("kind").equals("build")
                    ? (before < 0 ? colorIndex * 3 : before / 3 * 3 + (before % 3 + 1) % 3) : colorIndex;
            try {
                cells.put(cell, value);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    /**
     * Independent mode gives a 48dp icon-only button with the label as content description;
     * otherwise a text button with the full label as content description and a short visible label
     * for four known tags.
     */
    public final TextView addActionButton(String text, String tag, LinearLayout parent, Runnable action,
                                          ForestActionIcon.ForestAction icon) {
        if (isIndependent()) {
            TextView button = new TextView(getContext());
            button.setTag(tag);
            button.setContentDescription(text);
            button.setFocusable(true);
            button.setBackground(new ForestActionIcon(getContext(), icon));
            button.setOnClickListener(v -> action.run());
            LayoutParams params = new LayoutParams(dp(48), dp(48));
            params.setMargins(dp(6), dp(3), dp(6), dp(3));
            parent.addView(button, params);
            return button;
        }
        TextView button = createOptionButton(text, tag, parent, action);
        // Large font scales stack the action buttons vertically.
        boolean stacked = getResources().getConfiguration().fontScale > 1.4f;
        if (stacked) {
            parent.setOrientation(VERTICAL);
        }
        LayoutParams params = (LayoutParams) button.getLayoutParams();
        params.width = stacked ? LayoutParams.MATCH_PARENT : 0;
        params.weight = stacked ? 0f : 1f;
        button.setLayoutParams(params);
        button.setContentDescription(text);
        // Zero means no short label, so the full text stays.
        int shortLabel = 0;
        if (tag.equals("sf-previous")) {
            shortLabel = R.string.zz_sf_previous_short;
        } else if (tag.equals("sf-hear")) {
            shortLabel = R.string.zz_sf_hear_short;
        } else if (tag.equals("sf-stop")) {
            shortLabel = R.string.zz_sf_stop_short;
        } else if (tag.equals("sf-observe")) {
            shortLabel = R.string.zz_sf_observe_short;
        }
        if (shortLabel != 0) {
            button.setText(shortLabel);
        }
        ForestActionIcon.applyStyle(button, icon);
        return button;
    }

    /**
     * Base text view: standard text size, ink colour, gap padding, centred.
     */
    private TextView createTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sf_text));
        view.setTextColor(resolveColorRes(R.color.zz_game_ink));
        int pad = getDimenPx(R.dimen.zz_sf_gap); view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * A text view styled as a button, tagged for lookup, clickable, added to the parent full width
     * with margins of half the gap.
     */
    private TextView createOptionButton(String text, String tag, LinearLayout parent, Runnable action) {
        TextView button = createTextView(text);
        panelHelper.styleButtonView(button);
        button.setTag(tag); button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = getDimenPx(R.dimen.zz_sf_gap) / 2; params.setMargins(margin, margin, margin, margin);
        parent.addView(button, params);
        return button;
    }

    /**
     * Baseline alignment is off so children of different heights line up by their tops.
     */
    private LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private int getDimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Density-independent pixels to pixels, rounded; at density 2.75, 48dp is 132px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void putState(String key, Object value) {
        putStateValue(state, key, value);
    }

    /**
     * All state writes go through this one JSON helper.
     */
    private static void putStateValue(JSONObject object, String key, Object value) {
        PlayLabWorkshopView.putJson(object, key, value);
    }

    private int resolveColorRes(int id) {
        return getContext().getColor(id);
    }

    /**
     * Formats a string resource with the given arguments.
     */
    private String getText2(int id, Object... args) {
        return getContext().getString(id, args);
    }

    /**
     * One empty answer array per question, so answers always match the question count.
     */
    public static JSONArray emptyRows(JSONArray questions) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            rows.put(new JSONArray());
        }
        return rows;
    }

    /** Checks saved boards against the round's board definitions (size, value ranges, path length). */
    public static boolean isBoardsValid(JSONObject round, JSONArray saved) {
        // The saved list must match the board count; then each board's cells must be size squared
        // long, integral and within range, and its path at most 32 cells, empty unless the board
        // traces, and inside the grid.
        if (saved == null || saved.length() != round.optJSONArray("boards").length()) return false;
        for (int i = 0; i < saved.length(); i++) {
            JSONObject state = saved.optJSONObject(i);
            JSONObject board = round.optJSONArray("boards").optJSONObject(i);
            if (state == null) return false;
            JSONArray cells = state.optJSONArray("cells"), path = state.optJSONArray("path");
            // A board of size 4 needs 16 cells.
            int count = board.optInt("size") * board.optInt("size");
            if (cells == null || cells.length() != count || path == null || path.length() > 32
                    || !board.optString("kind").equals("trace") && path.length() > 0) return false;
            for (int j = 0; j < count; j++) {
                Object value = cells.opt(j);
                if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()
                        || cells.optInt(j) < -1) return false;
                // Mosaic cells go up to 3 and build cells up to 11, that is colour 3 at stack
                // height 3; trace boards allow only -1.
                int max = board.optString("kind").equals("mosaic") ? 3
                        : board.optString("kind").equals("build") ? 11 : -1;
                if (cells.optInt(j) > max) return false;
            }
            for (int j = 0; j < path.length(); j++) {
                Object value = path.opt(j);
                if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()
                        || path.optInt(j) < 0 || path.optInt(j) >= count) return false;
            }
        }
        return true;
    }

    /**
     * Passing needs valid boards, before-answers (optional when stopped before starting), all
     * after-answers, and either a stop or enough used boards.
     */
    public static boolean isRoundPassed(JSONObject round, JSONObject state) {
        if (!isBoardsValid(round, state.optJSONArray("boards"))
                || !isAnswerValid(round.optJSONArray("before"), state.optJSONArray("before"), !state.optBoolean("stoppedBeforeStart"))
                || !isAnswerValid(round.optJSONArray("after"), state.optJSONArray("after"), true)) return false;
        return state.optBoolean("stopped") || hasCompletedBoards(round, state);
    }

    /**
     * Only goal rounds with one first answer between 0 and 2 can be met; the goal is reached when
     * board 0 has at least that answer plus one placed, for example answer 1 with 2 placed.
     */
    public static boolean isGoalMet(JSONObject round, JSONObject state) {
        if (!round.optString("kind").equals("goal")) return false;
        JSONArray before = state.optJSONArray("before");
        JSONArray firstBefore = before == null ? null : before.optJSONArray(0);
        return firstBefore != null && firstBefore.length() == 1
                && firstBefore.optInt(0) >= 0 && firstBefore.optInt(0) <= 2
                && countPlaced(state.optJSONArray("boards").optJSONObject(0)) >= firstBefore.optInt(0) + 1;
    }

    /** Interest rounds need at least one used board; other kinds need every board used. */
    public static boolean hasCompletedBoards(JSONObject round, JSONObject state) {
        // Boards count as used when something was placed on them or their demo was watched.
        JSONArray boards = state.optJSONArray("boards");
        boolean independent = round.optString("kind").equals("interest");
        boolean any = false;
        for (int i = 0; i < boards.length(); i++) {
            // A board with no placements but a watched demo still counts.
            boolean done = countPlaced(boards.optJSONObject(i)) > 0 || boards.optJSONObject(i).optBoolean("observed");
            if (!independent && !done) return false;
            any |= done;
        }
        return !independent || any;
    }

    /**
     * Leaves the trial for the after-questions once the boards are used or the round was stopped.
     */
    public boolean finishTrial() {
        if (!canInteract() || getPhase() != 1) {
            return false;
        }
        if (!state.optBoolean("stopped") && !hasCompletedBoards(getRound(), state)) {
            // Non-interest rounds with several boards ask for every board; others ask for a try.
            showMessage(!getRound().optString("kind").equals("interest") && state.optJSONArray("boards").length() > 1
                    ? R.string.zz_sf_need_both : R.string.zz_sf_need_try);
            return false;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        putState("phase", 2);
        putState("question", 0);
        boolean stored = saveState(previous, false);
        refreshStage();
        return stored;
    }

    /**
     * Starts the demo for the current board in the trial when it is not stopped.
     */
    public void observe() {
        if (canInteract() && getPhase() == 1 && !state.optBoolean("stopped")) {
            playDemo(false);
        }
    }

    /** Runs the timed demonstration; on completion marks the board observed, or the record reviewed. */
    public final void playDemo(boolean review) {
        // The board and fingerprint are captured now, so completion marks the board that was
        // active when the demo began and records the review of the record as it was then.
        busy = true;
        progress = 0f;
        int token = ++requestToken;
        int board = boardIndex;
        String fingerprint = buildFingerprint();
        refreshControls();
        // 1800 ms run: the first callback updates progress and redraws the canvas, the second
        // finishes the demo.
        feedbackSink.schedule(1800, value -> {
            if (token == requestToken && isLive()) {
                progress = value;
                if (boardView != null) boardView.invalidate();
            }
        }, () -> {
            // A cancelled or superseded demo ends here without touching state.
            if (token == requestToken) {
                requestToken++;
                busy = false;
                // A view that stopped being live clears busy but saves nothing.
                if (!isLive()) {
                    refreshControls();
                    return;
                }
                JSONObject previous = PlayLabWorkshopView.copyObject(state);
                if (review) {
                    putState("reviewed", fingerprint);
                } else {
                    // The observed flag goes on the board captured at start; in-app independent
                    // play also records that help was used.
                    putStateValue(state.optJSONArray("boards").optJSONObject(board), "observed", true);
                    if (config.optBoolean("independentInApp")) {
                        putState("help", true);
                    }
                }
                boolean stored = saveState(previous, false);
                // Progress shows as complete on success and is cleared on failure.
                progress = stored ? 1f : -1f;
                refreshControls();
                if (stored && review) {
                    showMessage(R.string.zz_sf_reviewed);
                }
            }
        });
    }

    /**
     * Records a review of the current fingerprint when the record phase holds a passing round;
     * otherwise shows a message naming what the current phase still needs.
     */
    public void reviewRound() {
        if (!canInteract() || getPhase() != 3 || !isRoundPassed(getRound(), state)) {
            showMessage(getPhase() == 0 ? R.string.zz_play_self_before
                    : getPhase() == 1 ? R.string.zz_play_self_do
                    : getPhase() == 2 ? R.string.zz_play_self_after : R.string.zz_sf_need_review);
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        putState("reviewed", buildFingerprint());
        boolean saved = saveState(previous, false); refreshControls(); if (saved) showMessage(R.string.zz_sf_reviewed);
    }

    /**
     * Clears the stop and returns to the trial when the before-answers are complete, or to the
     * first before-question otherwise, as an undoable change.
     */
    public boolean resumeRound() {
        if (!canInteract()) return false;
        return commitMutation(() -> {
            putState("stopped", false);
            putState("phase", isAnswerValid(getRound().optJSONArray("before"), state.optJSONArray("before"), true) ? 1 : 0);
            putState("question", 0); putState("stoppedBeforeStart", false);
        });
    }

    /**
     * Stops the round even while speech or a demo runs, since it needs only a live, unfinished
     * game; pending work is cancelled before the copy is taken.
     */
    public boolean stopRound() {
        if (!isLive() || state.optBoolean("completed")) return false;
        cancelPending(); JSONObject previous = PlayLabWorkshopView.copyObject(state);
        // Stopping with incomplete before-answers marks it as before start, which makes
        // before-answers optional for passing.
        putState("stopped", true); if (!isAnswerValid(getRound().optJSONArray("before"), state.optJSONArray("before"), true)) putState("stoppedBeforeStart", true);
        putState("phase", 2); putState("question", 0); putState("reviewed", ""); putState("roundPassed", false);
        boolean saved = saveState(previous, false); refreshStage(); if (saved) showMessage(R.string.zz_sf_stopped); return saved;
    }

    /**
     * Switches the active board in the trial and persists the choice; a failed save puts the old
     * index back.
     */
    public boolean selectBoard(int index) {
        if (!canInteract() || getPhase() != 1 || index < 0
                || index >= state.optJSONArray("boards").length()) return false;
        if (boardView != null) boardView.clearDrag();
        JSONObject previous = PlayLabWorkshopView.copyObject(state);
        int old = boardIndex;
        boardIndex = index;
        putState("boardIndex338", index);
        if (!saveState(previous, false)) {
            boardIndex = old;
            refreshControls();
            return false;
        }
        // The eraser resets only after a successful switch.
        eraserOn = false;
        refreshControls();
        return true;
    }

    /**
     * Feeling mode needs neither visual flag and feeling questions as both the first before and
     * the first after question.
     */
    public final boolean isFeelingMode() {
        return !config.optBoolean("visualSelf193") && !config.optBoolean("visualSelf338")
                && FeelingChoiceView.isFeelingQuestion(getRound(), getRound().optJSONArray("before").optJSONObject(0))
                && FeelingChoiceView.isFeelingQuestion(getRound(), getRound().optJSONArray("after").optJSONObject(0));
    }

    public final boolean isSceneOrGuided() { return isFeelingMode() || config.optBoolean("sceneInterestV36"); }

    /**
     * Draws the active board and turns touches into edits: a drag paints into a draft copy, and on
     * finger-up a changed draft is committed as one mutation.
     */
    public final class CanvasBoardView extends View implements ViewCoachHint.HintTarget {
        /**
         * Cells already painted in this drag, so a non-trace cell changes at most once per stroke
         * and a build stack rises by one.
         */
        public final Set<Integer> touchedCells = new HashSet<>();

        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final SelectableFrameDrawable background = new SelectableFrameDrawable(getContext());
        /**
         * The feeling renderer exists only for scene or guided rounds and is null otherwise.
         */
        public final FeelingBoardRenderer renderer = isSceneOrGuided() ? new FeelingBoardRenderer(getContext()) : null;
        /**
         * Copy of the current board being edited during a drag, null when idle; drawing prefers it
         * over saved state.
         */
        public JSONObject draft;
        /**
         * The live board object, its serialized form, boardIndex and round number at drag start,
         * used to abort when any of them changes; lastX and lastY hold the previous stroke point.
         */
        public JSONObject dragSnapshot; public String dragFingerprint; public int dragRound; public float lastX, lastY;
        public int dragToken;

        public CanvasBoardView() {
            super(SelfLabWorkshopView.this.getContext());
            setTag("sf-canvas");
            // The coach gesture shows a route for trace boards and a tap for others.
            ViewCoachHint.setGesture(this, getBoard().optString("kind").equals("trace") ? "route" : "tap");
            setContentDescription(getText2(R.string.zz_sf_access));
        }

        /**
         * Honours an exact height; otherwise height follows width by a per-mode ratio and clamp,
         * or falls back to the default measure in plain mode.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                // Height follows the width, clamped between a minimum and maximum per renderer.
                int min;
                int max;
                float ratio;
                if (isSceneOrGuided()) {
                    min = dp(230);
                    max = dp(340);
                    ratio = .83f;
                } else if (config.optBoolean("visualSelf338")) {
                    min = dp(getBoard().optInt("size") * 48);
                    max = dp(260);
                    ratio = .52f;
                } else if (config.optBoolean("visualSelf267")) {
                    min = dp(180);
                    max = dp(260);
                    ratio = .48f;
                } else if (config.optBoolean("visualSelf193")) {
                    min = dp(220);
                    max = dp(400);
                    ratio = .65f;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // In scene mode a 1000px width gives 830px, then clamped between 230dp and 340dp.
                height = Math.max(min, Math.min(max, Math.round(width * ratio)));
            }
            setMeasuredDimension(width, height);
        }

        /**
         * Palette values wrap at six, so index 7 uses the second colour.
         */
        public int colorFor(int paletteIndex) {
            return resolveColorRes(new int[]{R.color.zz_so_blue, R.color.zz_so_orange,
                    R.color.zz_so_green, R.color.zz_so_purple, R.color.zz_sf_red,
                    R.color.zz_sf_gold}[paletteIndex % 6]);
        }

        /**
         * Scene rounds draw inside the renderer's inset board area; other modes use the whole
         * view.
         */
        public final RectF getBoardRect() {
            return isSceneOrGuided() ? FeelingBoardRenderer.boardRect(getWidth(), getHeight()) : new RectF(0, 0, getWidth(), getHeight());
        }

        /** Centre of the first cell. */
        @Override public PointF getOffset() {
            // Centre of the first cell: half a cell in from the top-left corner of the board area.
            RectF rect = getBoardRect();
            int size = getBoard().optInt("size");
            return new PointF(rect.left + rect.width() / (float) (size * 2),
                    rect.top + rect.height() / (float) (size * 2));
        }
        /** Centre of the second cell for trace boards; null otherwise. */
        @Override public PointF getLeadPoint() {
            // Shifts that centre right by one cell width.
            if (!getBoard().optString("kind").equals("trace")) return null;
            PointF first = getOffset();
            first.x += getBoardRect().width() / getBoard().optInt("size");
            return first;
        }
        @Override public PointF getPointAt(float progress) {
            // Without a lead point the hint stays on the first cell; otherwise it moves along the
            // line between the two centres, progress clamped to 0 through 1.
            PointF dot = getOffset(), start = getLeadPoint();
            if (start == null) return dot; float local = Math.max(0, Math.min(1, progress));
            return new PointF(dot.x + (start.x - dot.x) * local,
                    dot.y + (start.y - dot.y) * local);
        }
        @Override public boolean isAnimated() { return TouchUtils.isLongPress(this); }
        @Override public View getView() {
            // The coach hint targets this view only while it accepts drawing.
            return canInteract() && getPhase() == 1 && !state.optBoolean("stopped") ? this : null;
        }
        @Override public PointF getTrailPoint(float progress) { return TouchUtils.getOffset(this, progress); }
        @Override public void perform() { TouchUtils.clearGesture(this); }
        @Override public boolean isActive() { return true; }

        public final void paintAt(float x, float y) {
            // Ignores points outside the view or with no drag in progress.
            if (draft == null || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) return;
            int size = getBoard().optInt("size"), cell;
            // Plain mode maps the point to a grid index; on a 400px square board of size 4, point
            // (150, 250) is column 1, row 2, cell 9.
            if (isSceneOrGuided()) cell = FeelingBoardRenderer.cellIndexAt(x, y, getWidth(), getHeight(), size);
            else cell = (int) (x / getWidth() * size) + (int) (y / getHeight() * size) * size;
            // A negative index from the scene renderer means a point outside its cells.
            if (cell < 0) return;
            String kind = getBoard().optString("kind");
            if (kind.equals("trace")) {
                JSONArray path = draft.optJSONArray("path");
                if (path.length() == 0 || path.optInt(path.length() - 1) != cell) {
                    // Keep only the most recent 32 points of the route.
                    if (path.length() == 32) path.remove(0);
                    path.put(cell);
                }
            } else {
                // A cell already painted in this stroke is skipped.
                if (!touchedCells.add(cell)) return; JSONArray cells = draft.optJSONArray("cells");
                int before = cells.optInt(cell);
                try {
                    // Same encoding as tapCell: eraser -1, build stacks colour times three plus
                    // height, mosaic stores the colour index.
                    cells.put(cell, eraserOn ? -1 : kind.equals("build")
                            ? (before < 0 ? colorIndex * 3 : before / 3 * 3 + (before % 3 + 1) % 3) : colorIndex);
                } catch (JSONException exception) { throw new IllegalStateException(exception); }
            }
        }

        /** Paints intermediate points between the last and the new position so fast strokes leave no gaps. */
        public final void strokeTo(float x, float y) {
            // Steps are a third of a cell but at least one pixel; a 400px board of size 4 gives
            // about 33px, so a 100px move paints 3 points, never more than 128.
            int size = getBoard().optInt("size"); float step = Math.max(1f,
                    Math.min(getWidth(), getHeight()) / (float) size / 3f);
            int steps = Math.max(1, Math.min(128, (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step)));
            for (int i = 1; i <= steps; i++) {
                paintAt(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
            }
            // The end point becomes the start of the next segment.
            lastX = x; lastY = y;
        }

        public void clearDrag() {
            // Drops the draft and the drag markers, so nothing of an unfinished stroke is saved.
            draft = null; dragSnapshot = null; dragFingerprint = null; touchedCells.clear();
            // Lets the parent intercept touches again once no drag is active.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        /**
         * A drag cannot continue across a detach.
         */
        @Override public void onDetachedFromWindow() { clearDrag(); super.onDetachedFromWindow(); }

        @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Losing focus discards the draft so a half-finished stroke is not kept.
            if (!hasWindowFocus) clearDrag();
        }

        /**
         * Always reports the click as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }

        /**
         * Runs the drag lifecycle: start on finger-down over a cell, paint along moves, commit on
         * finger-up, and abort on cancel, a second finger, lost interactivity or a change to the
         * board under the drag.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || !canInteract() || state.optBoolean("stopped") || getPhase() != 1) {
                clearDrag();
                // After an abort only a cancel is reported as consumed.
                return action == MotionEvent.ACTION_CANCEL;
            }
            // Finger-down starts a drag from a copy of the current board.
            if (action == MotionEvent.ACTION_DOWN) {
                // Touches outside the scene board's cells are not drawing gestures.
                if (isSceneOrGuided() && FeelingBoardRenderer.cellIndexAt(
                        event.getX(), event.getY(), getWidth(), getHeight(),
                        getBoard().optInt("size")) < 0) return false;
                // The snapshot is the live board object itself, so the identity check below
                // notices when state is replaced.
                dragSnapshot = getCurrentBoard(); dragFingerprint = dragSnapshot.toString();
                draft = PlayLabWorkshopView.copyObject(dragSnapshot);
                touchedCells.clear(); dragRound = boardIndex; dragToken = state.optInt("round");
                lastX = event.getX(); lastY = event.getY();
                // Keeps a scrolling parent from stealing the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                paintAt(lastX, lastY); invalidate(); return true;
            }
            // Moves without a started drag are not handled.
            if (draft == null) return false;
            // Abort if the board, its content or the round changed during the drag.
            if (dragSnapshot != getCurrentBoard()
                    || !getCurrentBoard().toString().equals(dragFingerprint)
                    || dragRound != boardIndex
                    || dragToken != state.optInt("round")) { clearDrag(); return false; }
            // Other actions are consumed without painting.
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) return true;
            // Batched historical points are stroked first so fast drags leave no gaps.
            for (int i = 0; i < event.getHistorySize(); i++) {
                strokeTo(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            strokeTo(event.getX(), event.getY());
            invalidate();
            if (action == MotionEvent.ACTION_UP) {
                // The draft is cleared before committing, and only a board that really changed is
                // saved, giving one undo entry per stroke.
                JSONObject finished = draft; clearDrag();
                if (!finished.toString().equals(getCurrentBoard().toString())) {
                    commitMutation(() -> {
                        putStateValue(getCurrentBoard(), "cells", finished.optJSONArray("cells"));
                        putStateValue(getCurrentBoard(), "path", finished.optJSONArray("path"));
                    });
                }
                // A finished stroke also counts as a click for accessibility.
                performClick();
            }
            return true;
        }

        /**
         * Scene rounds and visualSelf193 use their shared renderers; plain mode draws tiles,
         * stacks, dots, the path and the demo ring itself, always showing the draft when a drag is
         * active.
         */
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight(); if (isSceneOrGuided()) {
                renderer.drawBoard(canvas, width, height, getBoard(), draft == null ? getCurrentBoard() : draft,
                        colorIndex, busy && progress >= 0f ? progress : -1f);
                return;
            }
            if (config.optBoolean("visualSelf193")) {
                BoardRenderer.drawBoard(getContext(), canvas, new RectF(0, 0, width, height),
                        getBoard(), draft == null ? getCurrentBoard() : draft, colorIndex, busy && progress >= 0f ? progress : -1f, false);
                return;
            }
            // Plain mode starts with the frame background over the whole view.
            int size = getBoard().optInt("size");
            String kind = getBoard().optString("kind");
            background.setBounds(0, 0, (int) width, (int) height); background.draw(canvas);
            JSONObject display = draft == null ? getCurrentBoard() : draft;
            JSONArray cells = display.optJSONArray("cells"), path = display.optJSONArray("path");
            // Each cell is width / size by height / size.
            JSONArray palette = getBoard().optJSONArray("palette"); float cw = width / size, ch = height / size;
            for (int i = 0; i < size * size; i++) {
                // Cell i sits at column i % size and row i / size; a missing cell value reads as
                // empty.
                float x = (i % size + .5f) * cw, y = (i / size + .5f) * ch; int value = cells.optInt(i, -1);
                paint.setColor(resolveColorRes(R.color.zz_line));
                if (kind.equals("trace")) {
                    // Trace cells are a shadowed dot offset 3px down under a card-coloured dot.
                    paint.setColor(resolveColorRes(R.color.zz_sl_shadow)); canvas.drawCircle(x, y + 3, Math.min(cw, ch) * .15f, paint);
                    paint.setColor(resolveColorRes(R.color.zz_sl_card)); canvas.drawCircle(x, y, Math.min(cw, ch) * .13f, paint);
                }
                else {
                    // Other cells get a rounded tile with a one-density-pixel outline, corner
                    // radius 8 percent of the smaller cell side.
                    float pad = Math.min(cw, ch) * .08f;
                    paint.setColor(resolveColorRes(R.color.zz_joy_tile)); canvas.drawRoundRect(x - cw * .42f, y - ch * .42f, x + cw * .42f, y + ch * .42f, pad, pad, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(getResources().getDisplayMetrics().density);
                    paint.setColor(resolveColorRes(R.color.zz_joy_edge)); canvas.drawRoundRect(x - cw * .42f, y - ch * .42f, x + cw * .42f, y + ch * .42f, pad, pad, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Build cells stack value % 3 + 1 blocks in colour value / 3; mosaic cells
                    // draw one block in their palette colour.
                    if (value >= 0) {
                        // Build cells stack value % 3 + 1 blocks of colour value / 3.
                        int amount = kind.equals("build") ? value % 3 + 1 : 1;
                        int color = colorFor(palette.optInt(kind.equals("build") ? value / 3 : value));
                        for (int layer = 0; layer < amount; layer++) {
                            // Each layer sits 0.22 cell heights above the last, starting a quarter
                            // cell below centre.
                            float stackY = y + ch * .25f - layer * ch * .22f;
                            float top = kind.equals("build") ? stackY - ch * .09f : y - ch * .34f;
                            float bottom = kind.equals("build") ? stackY + ch * .09f : y + ch * .34f;
                            float shadowGap = Math.min(cw, ch) * .04f;
                            paint.setColor(resolveColorRes(R.color.zz_sl_shadow));
                            canvas.drawRoundRect(x - cw * .34f, top + shadowGap, x + cw * .34f, bottom + shadowGap, pad, pad, paint);
                            // Each block fades from a 22 percent highlight blend at the top to the
                            // plain colour at the bottom, over its shadow.
                            paint.setShader(new LinearGradient(
                                    0, top, 0, bottom, ColorUtils.
                                    blendARGB(color, resolveColorRes(R.color.zz_sl_highlight), .22f), color, Shader.TileMode.CLAMP));
                            canvas.drawRoundRect(x - cw * .34f, top, x + cw * .34f, bottom, pad, pad, paint);
                            // A thin highlight strip at alpha 150 tops each block; alpha goes back
                            // to full afterwards.
                            paint.setShader(null); paint.setColor(resolveColorRes(R.color.zz_sl_highlight)); paint.setAlpha(150);
                            canvas.drawRoundRect(x - cw * .29f, top + shadowGap * .5f, x + cw * .29f, top + shadowGap * 1.1f, pad, pad, paint); paint.setAlpha(255);
                        }
                    }
                }
            }
            // The path is drawn in the current colour as 5dp lines between cell centres, then a
            // dot on every path cell.
            if (kind.equals("trace")) {
                paint.setColor(colorFor(palette.optInt(colorIndex)));
                paint.setStrokeWidth(getResources().getDisplayMetrics().density * 5f);
                for (int i = 1; i < path.length(); i++) {
                    int from = path.optInt(i - 1), to = path.optInt(i);
                    canvas.drawLine((from % size + .5f) * cw, (from / size + .5f) * ch, (to % size + .5f) * cw, (to / size + .5f) * ch, paint);
                }
                for (int i = 0; i < path.length(); i++) {
                    int cell = path.optInt(i); canvas.drawCircle((cell % size + .5f) * cw, (cell / size + .5f) * ch, Math.min(cw, ch) * .13f, paint);
                }
            }
            // With 4 targets, progress 0.6 rings target index 2 and progress 1 stays on the last
            // index, 3.
            if (busy && progress >= 0f) {
                // Pulsing ring over the current demonstration target.
                int target = getBoard().optJSONArray("targets").optInt(Math.min(
                        getBoard().optJSONArray("targets").length() - 1,
                        (int) (progress * getBoard().optJSONArray("targets").length())));
                paint.setStyle(Paint.Style.STROKE); paint.setColor(resolveColorRes(R.color.zz_form_primary));
                // The ring radius swings between 17 and 23 percent of the smaller cell side as
                // progress advances.
                paint.setStrokeWidth(4); canvas.drawCircle((target % size + .5f) * cw, (target / size + .5f) * ch,
                        Math.min(cw, ch) * ((float) Math.sin(progress * 20) * .03f + .2f), paint); paint.setStyle(Paint.Style.FILL);
            }
        }
    }

}
