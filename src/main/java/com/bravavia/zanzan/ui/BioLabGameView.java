/*
 * Runs a multi-round biology puzzle inside a vertical LinearLayout. Each round in config.rounds is
 * played on one of four specialised boards (ClassifyView, ConnectBoard, HabitatBoard or BioBoard,
 * picked by round flags) or on a generic stage of buttons around the inner BoardView canvas. All
 * progress lives in the JSON state object (round, values, seen bitmask, heard, performed,
 * roundPassed, completed, history), and each change follows one pattern: snapshot, mutate with
 * putState, then commitState, which saves through gameStatus or restores the snapshot. Runs and
 * speech are asynchronous, and a shared runToken, bumped on every start and stop, lets late
 * callbacks see that they are stale. refresh() redraws whichever board is active, and
 * isInteractive() gates user actions on attachment, pause, busy, focus, completion and host
 * activity.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BioLabGameView extends LinearLayout {
    /**
     * Game definition from loadConfig; its rounds array is indexed by state.round, and each round
     * carries a kind (classify, habitat or web) plus the arrays the checks read, such as initial,
     * cards, bins, solution, needs, nodes and edges.
     */
    public final JSONObject config;
    /**
     * Host gate and save target: isActive() is checked before any action or late callback takes
     * effect, and saveState receives every committed snapshot, with a false return treated as a
     * failed save.
     */
    public final GameSaver.SortGameHost gameStatus;
    public final GameExperienceView.Scheduler scheduler;
    /**
     * True only through the convenience constructor; then onDetachedFromWindow closes the engine
     * and onAttachedToWindow builds a new one, while an engine passed in by the caller is never
     * closed or replaced here.
     */
    public final boolean ownsSpeech;
    public final DragController tutorialHighlight;
    /**
     * Basket drawables of the generic stage's destination buttons, in slot order, so refresh can
     * index them by bin (classify) or by slot (habitat); cleared whenever that stage is rebuilt
     * for a new round.
     */
    public final ArrayList<BinTarget> binTargets = new ArrayList<>();
    public final SpriteRenderer paperBackground = new SpriteRenderer(getContext());
    public WorkshopGameView.SpeechEngine speech;
    public AutoHearTrigger hintHelper;
    public ClassifyView classifyBoard;
    public ConnectBoard connectBoard;
    public HabitatBoard habitatBoard;
    public BioBoard bioBoard;
    public BoardView boardView;
    public LinearLayout linksPanel;
    public MaterialPanel materialTray;
    /**
     * Mutable round state; commitState replaces it with the snapshot on a failed save and
     * checkRound replaces it with a fresh object on round advance, so other code should read it
     * through this field rather than keep a reference.
     */
    public JSONObject state;
    /**
     * Set while a run or a speech is in progress; because isInteractive returns false while busy,
     * the values cannot change mid-run, and refresh uses it to swap the run button for the stop
     * button.
     */
    public boolean busy;
    /**
     * Set by pauseGame and cleared by unpause or reattachment; while set, isInteractive is false
     * and late run or speech results are dropped.
     */
    public boolean paused;
    /**
     * Set by onDetachedFromWindow and cleared by onAttachedToWindow; it also makes commitState
     * refuse to save, so nothing persists from a detached view.
     */
    public boolean detached;
    /**
     * Window focus matters for interactivity only in classify rounds; other kinds ignore it,
     * though losing focus still pauses every kind through onWindowFocusChanged.
     */
    public boolean windowFocused = true;
    /**
     * Set by checkAnswer so the run it starts ends in checkRound instead of the plain run-done
     * message; stopAll and run completion clear it, and ClassifyView only sees the progress while
     * it is set.
     */
    public boolean autoAdvance;
    /**
     * Generation counter shared by runs and speech: each start takes ++runToken, and each stop or
     * finish bumps it again, so a callback carrying an older token returns without touching state.
     */
    public int runToken;
    /**
     * Index into the round's cards array; refresh and the drag or hear buttons read it directly,
     * so it must stay in range for the current round, which is why checkRound resets it to 0 on
     * advance.
     */
    public int selectedCard;
    /**
     * Habitat slot targeted by the place and remove buttons; set by tapping a destination button
     * or by tryPlace.
     */
    public int selectedSlot;
    /**
     * Web source node picked by a first tap, or -1 when none is pending; a second tap tries to
     * link the two and clears it.
     */
    public int selectedNode = -1;
    /**
     * Round whose views are currently built; the build methods compare it with state.round so that
     * refreshes within one round reuse the views. Starting at -1 forces the first build.
     */
    public int renderedRound = -1;
    /**
     * Run position: -1 means the current values have not been run, values from 0 to 1 arrive from
     * the scheduler during a run, and 1 means the values equal state.performed. Drawing treats any
     * negative as "not run".
     */
    public float progress = -1f;
    /**
     * Whether the web round's edge list panel is expanded; toggled by the links button and reset
     * to hidden on each generic rebuild.
     */
    public boolean showLinks;

    /**
     * Production constructor: creates its own TranslatorSpeechEngine and AnimatorScheduler and
     * passes ownsSpeech = true, so this view manages the engine's lifetime.
     */
    public BioLabGameView(Context context, JSONObject config, JSONObject state,
                              GameSaver.SortGameHost gameStatus) {
        this(context, config, state, gameStatus, new TranslatorSpeechEngine(context),
                new GameExperienceView.AnimatorScheduler(), true);
    }

    /**
     * Constructor for a caller that supplies speech and scheduler itself; ownsSpeech is false, so
     * the engine is neither closed on detach nor recreated on attach.
     */
    public BioLabGameView(Context context, JSONObject config, JSONObject state,
                              GameSaver.SortGameHost gameStatus, WorkshopGameView.SpeechEngine speech,
                              GameExperienceView.Scheduler scheduler) {
        this(context, config, state, gameStatus, speech, scheduler, false);
    }

    public BioLabGameView(Context context, JSONObject config, JSONObject state,
                              GameSaver.SortGameHost gameStatus, WorkshopGameView.SpeechEngine speech,
                              GameExperienceView.Scheduler scheduler, boolean ownsSpeech) {
        // Order matters below: state must be set before ensureState, the layout inflated before
        // any findViewById, and rebuildStage runs last so every listener and helper exists when
        // the first refresh reads them.
        super(context);
        this.config = config;
        // The incoming state is passed through StateMerger.migrateRoundPlan with the config before
        // anything else reads it.
        this.state = StateMerger.migrateRoundPlan(config, state);
        this.gameStatus = gameStatus;
        this.speech = speech;
        this.scheduler = scheduler;
        this.ownsSpeech = ownsSpeech;
        setOrientation(VERTICAL);
        // Inflates the shared game layout into this view; it supplies the workshop_* and
        // xp_task_paper ids used by every build and refresh path.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        tutorialHighlight = new DragController(this, "biolab");
        // The hint helper is told whether round 0 is a classify round; its callback stops any run
        // or speech and recomputes progress as 1 if the values still match state.performed, else
        // -1, then refreshes.
        hintHelper = new AutoHearTrigger(this,
                ClassifyView.isValidPayload(config.optJSONArray("rounds").optJSONObject(0)),
                () -> {
                    stopAll();
                    progress = getValues().toString().equals(this.state.optString("performed")) ? 1f : -1f;
                    refresh();
                });
        // ensureState must precede the progress line, because getValues reads state.values, which
        // ensureState validates or resets to the round's initial array.
        ensureState();
        // A restored state whose values were already run starts at progress 1, so the board shows
        // the finished run instead of an idle one.
        progress = getValues().toString().equals(this.state.optString("performed")) ? 1f : -1f;
        // Classify rounds check through checkAnswer, which may first start a run with autoAdvance;
        // other rounds are judged directly by checkRound.
        findViewById(R.id.workshop_check).setOnClickListener(v -> {
            if (isClassifyRound()) checkAnswer();
            else checkRound();
        });
        findViewById(R.id.workshop_undo).setOnClickListener(v -> undo());
        // Reset goes through commitValues, which refuses an invalid array or one equal to the
        // current values, so resetting an untouched round adds no history entry.
        findViewById(R.id.workshop_reset).setOnClickListener(v ->
                commitValues(PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial"))));
        // Hear plays a fixed prompt in classify rounds and the round's speech otherwise; reference
        // = true means a successful playback marks the round as heard.
        findViewById(R.id.workshop_hear).setOnClickListener(v ->
                speak(isClassifyRound() ? formatString(R.string.zz_classify_voice)
                        : currentRound().optString("speech"), true));
        // Hint does nothing unless interactive; in classify rounds it reuses the hear button
        // through performClick, otherwise it shows the round's explanation as a tip.
        findViewById(R.id.workshop_hint).setOnClickListener(v -> {
            if (!isInteractive()) return;
            if (isClassifyRound()) findViewById(R.id.workshop_hear).performClick();
            else tutorialHighlight.showTip(currentRound().optString("explanation"));
        });
        rebuildStage();
    }

    /**
     * Loads this game's config from assets through AssetLoader under the "biolab" game name; any
     * failure propagates as an exception.
     */
    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "biolab", name);
    }

    /**
     * Starts an animated run of the current values; when it finishes, those values are stored in
     * state.performed, which isPerformed later compares against to decide whether the player has
     * run the arrangement being checked.
     */
    public void startRun() {
        if (!isInteractive()) return;
        // Outside web rounds every value must be filled: for example values [0, -1, 2] stop here
        // with the fill message and nothing is scheduled.
        if (!getKind().equals("web")) {
            for (int i = 0; i < getValues().length(); i++) {
                if (getValues().optInt(i) < 0) {
                    showFeedbackRes(R.string.zz_bi_fill);
                    return;
                }
            }
        }
        busy = true;
        progress = 0;
        // The token taken here is captured by both callbacks; stopAll or a new run bumps runToken,
        // which silences this run's progress and completion.
        int token = ++runToken;
        // The arrangement is captured at start; isInteractive stays false while busy, so the
        // values cannot change before completion records it.
        String target = getValues().toString();
        refresh();
        // Classify rounds ask the scheduler for 1200 and other rounds for 2600; each progress
        // value goes through onProgressUpdate with this token, and the last lambda is the
        // completion.
        scheduler.schedule(isClassifyRound() ? 1200 : 2600, value -> onProgressUpdate(token, value), () -> {
            // 令牌已变说明这次运行已被停止或重新开始
            if (token != runToken) return;
            // Bumping the token at completion makes any progress update still queued for this run
            // stale.
            runToken++;
            busy = false;
            // If the view was detached or paused, or the host went inactive mid-run, the result is
            // dropped and performed is left unchanged.
            if (detached || paused || !gameStatus.isActive()) {
                refresh();
                return;
            }
            JSONObject before = snapshotState();
            putState("performed", target);
            boolean saved = commitState(before, false);
            // A failed save rolls state back inside commitState, so progress returns to -1 to
            // match the unrecorded run.
            progress = saved ? 1f : -1f;
            refresh();
            // autoAdvance is read and cleared before the save check, so a failed save cannot leave
            // it set for the next run.
            boolean shouldAdvance = autoAdvance;
            autoAdvance = false;
            if (!saved) return;
            // Only a classify board run started by checkAnswer goes on to checkRound; any other
            // completion just reports that the run is done.
            if (shouldAdvance && classifyBoard != null) checkRound();
            else showFeedbackRes(R.string.zz_bi_run_done);
        });
    }

    /**
     * Plays text through the speech engine under a fresh run token, holding busy until the result;
     * the BooleanConsumerAdapter carries this view, the token and the reference flag to the
     * result.
     */
    public final void speak(String text, boolean reference) {
        if (!isInteractive()) return;
        busy = true;
        int token = ++runToken;
        refresh();
        speech.speak(text, new BooleanConsumerAdapter(this, token, reference));
    }

    /** A material page was picked: it becomes the selected card while the view is interactive. */
    public static void selectCardAt(BioLabGameView c, int page) {
        // Only the page range is checked here; unlike readCard, picking a page neither marks the
        // card as seen nor saves anything.
        if (c.isInteractive() && page >= 0
                && page < c.currentRound().optJSONArray("cards").length()) {
            c.selectedCard = page;
            c.refresh();
        }
    }

    /** Result of the speech started by speak; a result whose token is stale does nothing. */
    public static void onVoiceResult(BioLabGameView c, int token, boolean reference, Boolean success) {
        if (token != c.runToken) return;
        // The token is bumped once the matching result arrives, so a second result for the same
        // speech is ignored.
        c.runToken++;
        c.busy = false;
        // A result arriving after detach, pause or host deactivation only refreshes; heard is not
        // recorded.
        if (c.detached || c.paused || !c.gameStatus.isActive()) {
            c.refresh();
            return;
        }
        // A failed speech leaves heard unchanged and only shows the voice-failure message.
        if (!success) {
            c.refresh();
            c.showFeedbackRes(R.string.zz_sc_voice_fail);
            return;
        }
        // Only reference speech, the round's own speech, sets heard, which isRoundComplete
        // requires for web rounds and for rounds flagged requireReference; card speech only
        // reports success.
        if (reference) {
            JSONObject before = c.snapshotState();
            c.putState("heard", Boolean.TRUE);
            // A failed save has already rolled state back inside commitState, so the heard message
            // is skipped.
            if (!c.commitState(before, false)) {
                c.refresh();
                return;
            }
        }
        c.refresh();
        c.showFeedbackRes(R.string.zz_bi_heard);
    }

    /**
     * Pauses play: clears any BoardView gesture, stops runs and speech, then either releases the
     * tutorial highlight (checkpoint) or resets its panel. A run cut off here never records
     * performed.
     */
    public void pauseGame(boolean checkpointCurrentRound) {
        paused = true;
        if (boardView != null) boardView.clearGesture();
        stopAll();
        // Detach and suspend pass true and release the tutorial highlight; a focus loss passes
        // false and only resets its panel.
        if (checkpointCurrentRound) tutorialHighlight.release();
        else tutorialHighlight.resetPanel();
        refresh();
    }

    public void suspendGame() {
        // Pause with a checkpoint; called from onDetachedFromWindow.
        pauseGame(true);
    }

    public void unpause() {
        // Unpausing is refused while detached or while the host is inactive, so paused stays set
        // until one of those changes.
        if (detached || !gameStatus.isActive()) return;
        paused = false;
        refresh();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view that owns its engine closed it on detach, so reattaching builds a fresh engine
        // before play resumes.
        if (detached && ownsSpeech) speech = new TranslatorSpeechEngine(getContext());
        detached = false;
        // Reattachment clears paused directly, without the host-activity check that unpause makes.
        paused = false;
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        // detached is set before suspendGame so that stopAll, and any callback arriving during
        // teardown, already see a detached view and save nothing.
        detached = true;
        suspendGame();
        // Closing happens after stopAll has stopped the engine, and only for an engine this view
        // created.
        if (ownsSpeech) speech.close();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        // Regaining focus resumes through unpause's checks; losing it pauses without releasing the
        // tutorial highlight.
        if (hasWindowFocus) unpause();
        else pauseGame(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only while a classify board is shown: any new touch reports itself to the hint helper,
        // and a touch outside the hear button interrupts a running check or speech.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && classifyBoard != null) {
            hintHelper.markHeard();
            if (busy && !hitsHearButton(event)) {
                stopAll();
                // After the interruption progress is recomputed, so a run cut short shows -1
                // unless these values were run before.
                progress = getValues().toString().equals(state.optString("performed")) ? 1f : -1f;
                refresh();
            }
        }
        // The event is always passed on, so the touch still reaches the board after stopping.
        return super.dispatchTouchEvent(event);
    }

    /**
     * A round is complete when the needed listening and reading are done, independent of
     * correctness: web needs heard, classify needs every card read, and habitat needs every slot
     * filled with a card that was read.
     */
    public final boolean isRoundComplete() {
        if (currentRound().optBoolean("requireReference") && !state.optBoolean("heard")) return false;
        if (getKind().equals("web")) return state.optBoolean("heard");
        if (getKind().equals("classify")) {
            // seen must equal all low bits set: with 3 values that is (1 << 3) - 1 = 7, binary
            // 111, so reading cards 0 and 2 only (seen 5) is not complete.
            return state.optInt("seen") == (1 << getValues().length()) - 1;
        }
        // Each slot must hold a card (not -1) whose seen bit is set; for values [2, 0] and seen 5
        // (cards 0 and 2 read), the round is complete.
        for (int slot = 0; slot < getValues().length(); slot++) {
            if (getValues().optInt(slot) < 0
                    || (state.optInt("seen") & 1 << getValues().optInt(slot)) == 0) return false;
        }
        return true;
    }

    /**
     * Performed means complete and either picture-only (those rounds have no run) or
     * state.performed equal to the current values' JSON text.
     */
    public final boolean isPerformed() {
        return isRoundComplete()
                && (isPictureOnly() || getValues().toString().equals(state.optString("performed")));
    }

    /**
     * Chooses the board for the current round in a fixed order: a classify payload first, then the
     * visualClassify263, visualHabitat262 and visualBio199 flags, and the generic stage last. Each
     * branch nulls the boards of the branches before it, so refresh never dispatches to a stale
     * board.
     */
    public final void rebuildStage() {
        if (isClassifyRound()) {
            buildClassifyStage();
            return;
        }
        // The classify board is reset before being dropped so that it leaves no pending touch or
        // speech state behind.
        if (classifyBoard != null) {
            classifyBoard.reset();
            classifyBoard = null;
        }
        if (currentRound().optBoolean("visualClassify263")) {
            buildConnectStage();
            return;
        }
        connectBoard = null;
        if (currentRound().optBoolean("visualHabitat262")) {
            buildHabitatStage();
            return;
        }
        habitatBoard = null;
        if (currentRound().optBoolean("visualBio199")) {
            buildBioStage();
            return;
        }
        bioBoard = null;
        // The rule text is set on every call, even when the round's views are reused.
        TextView brief = findViewById(R.id.workshop_rule);
        brief.setText(getKind().equals("habitat")
                ? formatString(R.string.zz_habitat_goal, currentRound().optString("visitorName"))
                : formatString(getKind().equals("classify")
                ? R.string.zz_bio_scene_classify : R.string.zz_bio_scene_web));
        brief.setContentDescription(currentRound().optString("prompt"));
        // The generic stage is rebuilt only when the round changes; other calls only refresh
        // labels and states.
        if (renderedRound != state.optInt("round")) {
            renderedRound = state.optInt("round");
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            binTargets.clear();
            materialTray = null;
            showLinks = false;
            // An optional source caption sits above the board on a paper background; rounds
            // without a sourceCaption skip it.
            if (!currentRound().optString("sourceCaption").isEmpty()) {
                TextView source = makeLabel(currentRound().optString("sourceCaption"));
                source.setTag("bi-source-caption");
                source.setBackground(new FeedbackVisuals.PaperDrawable(source, false));
                stage.addView(source, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // The canvas is tall only in classify rounds, which show a large card image; other
            // kinds size themselves through BoardView.onMeasure.
            boardView = new BoardView();
            stage.addView(boardView, new LayoutParams(MATCH_PARENT,
                    getKind().equals("classify") ? dimenPx(R.dimen.zz_bn_stage) : WRAP_CONTENT));
            TextView caption = makeLabel("");
            caption.setTag("bi-caption");
            caption.setVisibility(getKind().equals("habitat") ? GONE : VISIBLE);
            stage.addView(caption);
            if (!getKind().equals("web")) {
                // Classify rounds get one destination per bin, habitat rounds one per value slot.
                int count = (getKind().equals("classify")
                        ? currentRound().optJSONArray("bins") : getValues()).length();
                // Destinations are laid out two per row: for 5 targets that gives rows holding
                // 0-1, 2-3 and 4.
                for (int base = 0; base < count; base += 2) {
                    LinearLayout row = addRow(stage);
                    for (int slot = base; slot < Math.min(base + 2, count); slot++) {
                        int dest = slot;
                        // In classify rounds tapping a bin assigns the selected card to it
                        // (placeCard writes values[selectedCard] = bin); in habitat rounds it only
                        // selects the slot for the place button.
                        TextView target = addButton("", "bi-dest:" + slot, row, () -> {
                            if (getKind().equals("classify")) placeCard(dest, selectedCard);
                            else if (isInteractive()) {
                                selectedSlot = dest;
                                refresh();
                            }
                        }, true);
                        // Each destination also accepts card drags from this view; see
                        // bindDropTarget for the argument order it uses.
                        bindDropTarget(target, slot);
                        BinTarget basket = new BinTarget(
                                getContext(), getKind().equals("classify"));
                        int iconPx = dimenPx(R.dimen.zz_bn_target_art);
                        basket.setBounds(0, 0, iconPx, iconPx);
                        target.setCompoundDrawables(null, basket, null, null);
                        target.setCompoundDrawablePadding(dimenPx(R.dimen.zz_game_gap));
                        target.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.zz_bn_label));
                        target.setBackground(new FeedbackVisuals.PaperDrawable(target, false));
                        JSONArray binExamples = currentRound().optJSONArray("binExamples");
                        // Picture-only classify rounds show an example item in each basket, when
                        // the round supplies binExamples.
                        if (isPictureOnly() && binExamples != null) {
                            basket.setSelectedItem(binExamples.optString(slot));
                        }
                        binTargets.add(basket);
                    }
                }
                // The drag button carries the selected card: tapping reads it, and dragging reads
                // it too and sends a bio-card payload stamped with the current round, which
                // hasMatched checks on drop.
                TextView drag = addButton(formatString(getKind().equals("habitat")
                        ? isConditionDiagram() ? R.string.zz_h108_drag : R.string.zz_habitat_drag
                        : R.string.zz_bn_drag), "bi-drag", stage,
                        () -> readCard(selectedCard), false);
                drag.setBackground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
                drag.setPadding(dimenPx(R.dimen.zz_ww_paper_edge), dimenPx(R.dimen.zz_ww_material_gap),
                        dimenPx(R.dimen.zz_ww_paper_edge), dimenPx(R.dimen.zz_ww_material_gap));
                DragController.enableDrag(drag, () -> {
                    readCard(selectedCard);
                    return new DragController.DragPayload(this,
                            state.optInt("round"), selectedCard, "bio-card");
                }, this::isInteractive);
                // One tray page per card, with tags bi-material-<n>; the BoundIntConsumer passed
                // here receives this view.
                materialTray = new MaterialPanel(getContext(), "bi-material-", new BoundIntConsumer(this));
                stage.addView(materialTray, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                JSONArray cards = currentRound().optJSONArray("cards");
                // Each card gets a button tagged bi-card:<index>; tapping reads the card, and
                // dragging reads it and starts a bio-card drag.
                for (int card = 0; card < cards.length(); card++) {
                    int index = card;
                    TextView profile = addButton("", "bi-card:" + card, stage,
                            () -> readCard(index), false);
                    MaterialPanel.styleIconButton(profile, getKind().equals("habitat")
                            ? HabitatDrawable.create(getContext(), cards.optJSONObject(card).optString("key"))
                            : new CardDrawable(getContext(), cards.optJSONObject(card).optString("key")));
                    DragController.enableDrag(profile, () -> {
                        readCard(index);
                        return new DragController.DragPayload(this,
                                state.optInt("round"), index, "bio-card");
                    }, this::isInteractive);
                    materialTray.addPage(profile, new LinearLayout(getContext()));
                }
                LinearLayout controlRow = addRow(stage);
                // Speaks a card's speech only if reading the card first succeeded, so an
                // unreadable or unsaved card plays nothing.
                TextView hear = addButton(formatString(R.string.zz_bi_hear_card), "bi-hear",
                        controlRow, () -> {
                    if (readCard(selectedCard)) speak(currentRound().optJSONArray("cards")
                            .optJSONObject(selectedCard).optString("speech"), false);
                }, true);
                ForestActionIcon.applyStyle(hear, ForestActionIcon.ForestAction.HEAR);
                // Habitat adds a place button (selected card into selected slot) and a remove
                // button, which writes -1 into the selected slot.
                if (getKind().equals("habitat")) {
                    addButton("", "bi-place", stage,
                            () -> placeCard(selectedCard, selectedSlot), false);
                    TextView remove = addButton(formatString(R.string.zz_bi_remove), "bi-remove",
                            controlRow, () -> placeCard(-1, selectedSlot), true);
                    ForestActionIcon.applyStyle(remove,
                            ForestActionIcon.ForestAction.REMOVE);
                }
            } else {
                // Web rounds replace cards with a links toggle, edge buttons and node buttons;
                // links start hidden.
                stage.addView(makeLabel(formatString(R.string.zz_bi_web_gesture)));
                addButton(formatString(R.string.zz_bn_links), "bi-links", stage,
                        () -> {
                    showLinks = !showLinks;
                    refresh();
                }, false);
                linksPanel = new LinearLayout(getContext());
                linksPanel.setOrientation(VERTICAL);
                stage.addView(linksPanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                JSONArray edges = currentRound().optJSONArray("edges");
                JSONArray nodes = currentRound().optJSONArray("nodes");
                // Each edge button flips its value between 0 and 1: with the edge off (0) it
                // commits 1, and on (1) it commits 0.
                for (int edge = 0; edge < edges.length(); edge++) {
                    int index = edge;
                    addButton("", "bi-edge:" + edge, linksPanel, () ->
                            placeCard(1 - getValues().optInt(index), index), false);
                }
                // Node buttons, two per row, follow the tap-tap linking of selectNode.
                for (int base = 0; base < nodes.length(); base += 2) {
                    LinearLayout row = addRow(linksPanel);
                    for (int node = base; node < Math.min(base + 2, nodes.length()); node++) {
                        int index = node;
                        TextView name = addButton(nodes.optJSONObject(node)
                                .optString("name"), "bi-node:" + node, row,
                                () -> selectNode(index), true);
                        Drawable art = new CardDrawable(getContext(),
                                nodes.optJSONObject(node).optString("key"));
                        int artPx = dimenPx(R.dimen.zz_bi_icon);
                        art.setBounds(0, 0, artPx, artPx);
                        name.setCompoundDrawables(null, art, null, null);
                        name.setBackground(new FeedbackVisuals.PaperDrawable(name, false));
                    }
                }
            }
            // The transport row is shared by all generic kinds: reference speech, run, and stop,
            // which cancels everything and marks the values as not run.
            LinearLayout transport = addRow(stage);
            TextView source = addButton(formatString(R.string.zz_bi_reference), "bi-source",
                    transport, () -> speak(currentRound().optString("speech"), true), true);
            ForestActionIcon.applyStyle(source, ForestActionIcon.ForestAction.HEAR);
            TextView run = addButton(formatString(R.string.zz_bi_run), "bi-run", transport,
                    this::startRun, true);
            ForestActionIcon.applyStyle(run, ForestActionIcon.ForestAction.REVIEW);
            addButton(formatString(R.string.zz_bi_stop), "bi-stop", transport,
                    () -> {
                        stopAll();
                        progress = -1f;
                        refresh();
                    }, true);
        }
        // Refresh runs on every call, including when the round's views were reused.
        refresh();
    }

    /**
     * Adds a full-width horizontal row to host; baseline alignment is off so rows of mixed-height
     * buttons line up by their tops.
     */
    public final LinearLayout addRow(LinearLayout host) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        host.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Builds the ink-coloured, centred, padded label that every button of the stage starts from.
     */
    public final TextView makeLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(colorOfRes(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        int padding = dimenPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * Builds a styled, focusable, tagged button that runs action on click; refresh finds it later
     * by its tag, so tags must be unique within the stage.
     */
    public final TextView addButton(String text, String tag, LinearLayout host, Runnable action,
                                    boolean weighted) {
        TextView button = makeLabel(text);
        tutorialHighlight.styleButtonView(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(v -> action.run());
        // Weighted buttons take width 0 and weight 1, sharing a row equally (two in a row get half
        // each); unweighted ones fill the full width.
        LayoutParams params = new LayoutParams(weighted ? 0 : MATCH_PARENT, WRAP_CONTENT, weighted ? 1 : 0);
        int gap = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        host.addView(button, params);
        return button;
    }

    /**
     * Builds the ConnectBoard once per round and refreshes it on every call; the host adapter
     * routes the board's requests to this view.
     */
    public final void buildConnectStage() {
        if (renderedRound != state.optInt("round") || connectBoard == null) {
            if (connectBoard != null) connectBoard.clearTouch();
            // expectedRound is captured so callbacks from a board built for an earlier round
            // refuse to act once state.round has moved on.
            int expectedRound = state.optInt("round");
            renderedRound = expectedRound;
            boardView = new BoardView();
            bioBoard = null;
            habitatBoard = null;
            materialTray = null;
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            // The round passes through ResourceDrawable.prepare before the board is built from it.
            ResourceDrawable.prepare(getContext(), currentRound());
            connectBoard = new ConnectBoard(getContext(), currentRound(),
                    new ConnectBoard.ClassifyHost() {
                        @Override public boolean canPlay() {
                            return expectedRound == state.optInt("round") && isInteractive();
                        }
                        @Override public float progress() { return progress; }
                        @Override public int currentCard() { return selectedCard; }
                        @Override public void speakCard() {
                            if (canPlay() && selectCard(selectedCard))
                                speak(currentRound().optJSONArray("cards")
                                        .optJSONObject(selectedCard).optString("speech"), false);
                        }
                        @Override public boolean isPlaying() {
                            return expectedRound == state.optInt("round") && busy
                                    && !detached && !paused && gameStatus.isActive();
                        }
                        @Override public boolean selectCard(int index) {
                            return canPlay() && readCard(index);
                        }
                        // A negative bin clears the card's assignment; an unseen card is read
                        // first, and the move fails if that read fails. Note the argument order:
                        // placeCard(bin, card) writes values[card] = bin.
                        @Override public boolean moveCard(int cardIndex, int bin) {
                            if (!canPlay()) return false;
                            if (bin < 0) return placeCard(-1, cardIndex);
                            if ((state.optInt("seen") & 1 << cardIndex) == 0 && !selectCard(cardIndex))
                                return false;
                            return placeCard(bin, cardIndex);
                        }
                        @Override public void run() {
                            if (canPlay()) startRun();
                        }
                        @Override public void source() {
                            if (canPlay()) speak(currentRound().optString("speech"), true);
                        }
                        @Override public JSONObject state() { return state; }
                        @Override public void stop() {
                            if (!isPlaying()) return;
                            stopAll();
                            progress = -1f;
                            refresh();
                        }
                    });
            stage.addView(connectBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        refreshConnectBar();
    }

    /**
     * Syncs the shared toolbar to the connect board: tutorial round status, hidden task paper and
     * feedback, round counter, and controls enabled only while interactive.
     */
    public final void refreshConnectBar() {
        if (connectBoard == null) return;
        connectBoard.refresh();
        boolean interactive = isInteractive();
        tutorialHighlight.updateRound(state.optInt("round"),
                config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !interactive);
        findViewById(R.id.xp_task_paper).setVisibility(GONE);
        findViewById(R.id.workshop_feedback).setVisibility(GONE);
        if (!state.optBoolean("roundPassed"))
            ((TextView) findViewById(R.id.workshop_check)).setText("分好了");
        TextView round = findViewById(R.id.workshop_round);
        // Round numbers are shown 1-based: round index 0 of a 5-round config reads 1/5.
        round.setText((state.optInt("round") + 1) + "/" + config.optJSONArray("rounds").length());
        round.setTextSize(12);
        round.setPadding(4, 4, 4, 4);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset})
            findViewById(id).setEnabled(interactive);
        // Undo also needs at least one history entry.
        findViewById(R.id.workshop_undo).setEnabled(interactive
                && state.optJSONArray("history").length() > 0);
    }

    /**
     * Builds the HabitatBoard once per round and refreshes it on every call, the same way as
     * buildConnectStage.
     */
    public final void buildHabitatStage() {
        if (renderedRound != state.optInt("round") || habitatBoard == null) {
            if (habitatBoard != null) habitatBoard.resetTouch();
            int expectedRound = state.optInt("round");
            renderedRound = expectedRound;
            boardView = new BoardView();
            bioBoard = null;
            materialTray = null;
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            ResourceDrawable.prepare(getContext(), currentRound());
            habitatBoard = new HabitatBoard(getContext(), currentRound(),
                    new HabitatBoard.HabitatController() {
                        @Override public boolean canListen() {
                            return expectedRound == state.optInt("round") && isInteractive();
                        }
                        @Override public float getProgress() { return progress; }
                        @Override public int getSelectedIndex() { return selectedCard; }
                        @Override public void hear() {
                            if (canListen() && selectCard(selectedCard))
                                speak(currentRound().optJSONArray("cards")
                                        .optJSONObject(selectedCard).optString("speech"), false);
                        }
                        @Override public boolean isRunning() {
                            return expectedRound == state.optInt("round") && busy && !detached
                                    && !paused && gameStatus.isActive();
                        }
                        @Override public boolean selectCard(int index) {
                            return canListen() && readCard(index);
                        }
                        // A negative card clears the slot; otherwise the card must be seen or
                        // successfully read first, then placeCard(card, slot) writes values[slot]
                        // = card and empties any other slot holding it.
                        @Override public boolean moveCard(int cardIndex, int slot) {
                            if (!canListen()) return false;
                            if (cardIndex < 0) return placeCard(-1, slot);
                            if ((state.optInt("seen") & 1 << cardIndex) == 0
                                    && !selectCard(cardIndex)) return false;
                            return placeCard(cardIndex, slot);
                        }
                        @Override public void run() {
                            if (canListen()) startRun();
                        }
                        @Override public void source() {
                            if (canListen()) speak(currentRound().optString("speech"), true);
                        }
                        @Override public JSONObject state() { return state; }
                        @Override public void stop() {
                            if (!isRunning()) return;
                            stopAll();
                            progress = -1f;
                            refresh();
                        }
                    });
            stage.addView(habitatBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        refreshHabitatBar();
    }

    public final void refreshHabitatBar() {
        if (habitatBoard == null) return;
        habitatBoard.refreshViews();
        boolean interactive = isInteractive();
        tutorialHighlight.updateRound(state.optInt("round"),
                config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !interactive);
        findViewById(R.id.xp_task_paper).setVisibility(GONE);
        findViewById(R.id.workshop_feedback).setVisibility(GONE);
        if (!state.optBoolean("roundPassed"))
            ((TextView) findViewById(R.id.workshop_check)).setText("选好了");
        TextView round = findViewById(R.id.workshop_round);
        round.setText((state.optInt("round") + 1) + "/" + config.optJSONArray("rounds").length());
        round.setTextSize(12);
        round.setPadding(4, 4, 4, 4);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset})
            findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive
                && state.optJSONArray("history").length() > 0);
    }

    /**
     * Shows the round's shortPrompt199, or its prompt when that key is absent, then builds the
     * BioBoard once per round and refreshes it on every call.
     */
    public final void buildBioStage() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(
                currentRound().optString("shortPrompt199",
                        currentRound().optString("prompt")));
        if (renderedRound != state.optInt("round") || bioBoard == null) {
            int expectedRound = state.optInt("round");
            renderedRound = expectedRound;
            boardView = new BoardView();
            binTargets.clear();
            materialTray = null;
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            bioBoard = new BioBoard(getContext(), currentRound(),
                    new BioBoard.BioPanelCallback() {
                        @Override public boolean isInteractive() {
                            return expectedRound == state.optInt("round") && BioLabGameView.this.isInteractive();
                        }
                        @Override public float getProgress() { return progress; }
                        @Override public int getCurrentIndex() { return selectedCard; }
                        @Override public JSONArray values() { return getValues(); }
                        @Override public boolean isPlaying() {
                            return expectedRound == state.optInt("round") && !detached
                                    && !paused && gameStatus.isActive() && busy;
                        }
                        @Override public boolean selectCard(int index) {
                            return isInteractive() && readCard(index);
                        }
                        // Reports the heard flag from state.
                        @Override public boolean isBusy() {
                            return state.optBoolean("heard");
                        }
                        // True when the card's bit is set in seen: with seen 6 (binary 110), index
                        // 1 and index 2 pass and index 0 does not.
                        @Override public boolean canDropAt(int index) {
                            return (1 << index & state.optInt("seen")) != 0;
                        }
                        @Override public void playNext() {
                            if (isInteractive()) speak(currentRound().optString("speech"), true);
                        }
                        @Override public void hearCard(int index) {
                            if (isInteractive() && selectCard(index))
                                speak(currentRound().optJSONArray("cards")
                                        .optJSONObject(index).optString("speech"), false);
                        }
                        @Override public boolean moveCard(int value, int index) {
                            return isInteractive() && placeCard(value, index);
                        }
                        // Links go through placeLink, which only toggles an edge in web rounds; a
                        // false result shows the unknown-link message with retry feedback.
                        @Override public boolean swapCards(int sourceLevel, int targetLevel) {
                            if (!isInteractive()) return false;
                            boolean changed = placeLink(sourceLevel, targetLevel);
                            if (!changed) {
                                showFeedbackRes(R.string.zz_bi_unknown_link);
                                ZzGameFeedback.applyState(
                                        BioLabGameView.this,
                                        ZzGameFeedback.FeedbackState.RETRY);
                            }
                            return changed;
                        }
                        @Override public void run() {
                            if (isInteractive()) startRun();
                        }
                        @Override public void stop() {
                            if (!isPlaying()) return;
                            stopAll();
                            progress = -1f;
                            refresh();
                        }
                    });
            stage.addView(bioBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        refreshBioBar();
    }

    /**
     * Syncs the shared toolbar to the bio board; the check button takes its label from the round's
     * ui199 object until the round is passed or the game completed.
     */
    public final void refreshBioBar() {
        if (bioBoard == null) return;
        bioBoard.refresh();
        boolean interactive = isInteractive();
        tutorialHighlight.updateRound(state.optInt("round"),
                config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"),
                state.optBoolean("completed"), !interactive);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset})
            findViewById(id).setEnabled(interactive);
        findViewById(R.id.workshop_undo).setEnabled(interactive
                && state.optJSONArray("history").length() > 0);
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed"))
            ((TextView) findViewById(R.id.workshop_check)).setText(
                    currentRound().optJSONObject("ui199").optString("done"));
    }

    /**
     * Caption for a numbered slot: the condition-diagram wording when the round sets
     * conditionDiagram, else the habitat plot wording.
     */
    public final String slotCaption(int slot) {
        return formatString(isConditionDiagram() ? R.string.zz_h108_slot : R.string.zz_habitat_plot, slot);
    }

    /**
     * Builds the ClassifyView once per round and refreshes it on every call; its controller also
     * blocks moves once the round is passed.
     */
    public final void buildClassifyStage() {
        if (classifyBoard == null || renderedRound != state.optInt("round")) {
            if (classifyBoard != null) classifyBoard.reset();
            connectBoard = null;
            habitatBoard = null;
            bioBoard = null;
            int expectedRound = state.optInt("round");
            renderedRound = expectedRound;
            boardView = new BoardView();
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();
            classifyBoard = new ClassifyView(getContext(), currentRound(),
                    new ClassifyView.ClassifyController() {
                        @Override public boolean isReady() {
                            return expectedRound == state.optInt("round")
                                    && isInteractive() && !state.optBoolean("roundPassed");
                        }
                        // The board sees run progress only during an automatic check started by
                        // checkAnswer; otherwise it gets -1.
                        @Override public float getOffset() {
                            return autoAdvance ? progress : -1f;
                        }
                        @Override public int getSelectedIndex() {
                            // The board's highlighted card comes from the saved classifySelected
                            // key, -1 when absent, not from selectedCard.
                            return state.optInt("classifySelected", -1);
                        }
                        @Override public boolean isSpeaking() {
                            return expectedRound == state.optInt("round") && busy
                                    && !detached && !paused && windowFocused
                                    && gameStatus.isActive();
                        }
                        @Override public boolean selectCard(int index) {
                            return isReady() && readCard(index);
                        }
                        @Override public boolean placeCard(int index, int bin) {
                            return isReady() && tryClassify(index, bin);
                        }
                        @Override public void speakCard(int index) {
                            if (isReady() && selectCard(index))
                                speak(currentRound().optJSONArray("cards")
                                        .optJSONObject(index).optString("speech"), false);
                        }
                        @Override public JSONObject state() { return state; }
                        // Stopping restores progress to 1 when these values were already run, so
                        // an earlier finished run stays visible.
                        @Override public void stop() {
                            if (!isSpeaking()) return;
                            stopAll();
                            progress = getValues().toString().equals(
                                    state.optString("performed")) ? 1f : -1f;
                            refresh();
                        }
                    });
            stage.addView(classifyBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        refreshClassifyBar();
    }

    /**
     * Assigns a card to a bin (-1 clears it), keeping undo history; out-of-range arguments, a
     * passed round or a non-interactive view return false.
     */
    public final boolean tryClassify(int cardIndex, int bin) {
        if (!isInteractive() || state.optBoolean("roundPassed") || cardIndex < 0
                || cardIndex >= getValues().length() || bin < -1
                || bin >= currentRound().optJSONArray("bins").length()) return false;
        // Dropping a card on its current bin saves no move and only reads the card.
        if (getValues().optInt(cardIndex) == bin) return readCard(cardIndex);
        JSONObject before = snapshotState();
        JSONArray history = state.optJSONArray("history");
        // History is capped at 24 entries: with 24 stored, the oldest is removed before this one
        // is added.
        if (history.length() >= 24) history.remove(0);
        history.put(PlayLabWorkshopView.copyArray(getValues()));
        try {
            getValues().put(cardIndex, bin);
        } catch (JSONException e) {
            return false;
        }
        // A move also counts as reading the card, clears performed so the board must run again,
        // and withdraws any pass.
        putState("classifySelected", cardIndex);
        putState("seen", state.optInt("seen") | 1 << cardIndex);
        putState("performed", "");
        putState("roundPassed", false);
        boolean saved = commitState(before, false);
        // selectedCard follows the move only after a successful save; on failure state is already
        // rolled back.
        if (saved) selectedCard = cardIndex;
        progress = -1f;
        refresh();
        if (saved) showFeedbackText("");
        return saved;
    }

    /**
     * Places a card into a habitat slot from a canvas tap or drop, refusing cards not yet read so
     * the player must inspect them first.
     */
    public final boolean tryPlace(int cardIndex, int slot) {
        if (!isInteractive() || !getKind().equals("habitat") || slot < 0
                || slot >= getValues().length()) return false;
        if ((state.optInt("seen") & 1 << cardIndex) == 0) {
            showFeedbackRes(R.string.zz_habitat_inspect_first);
            return false;
        }
        // selectedSlot moves to the target even if the save then fails.
        selectedSlot = slot;
        boolean placed = placeCard(cardIndex, slot);
        if (placed) {
            showFeedbackText(formatString(R.string.zz_habitat_placed,
                    currentRound().optJSONArray("cards").optJSONObject(cardIndex).optString("name"),
                    slot + 1));
        }
        return placed;
    }

    /**
     * Syncs the shared toolbar to the classify board: task text, check label (showing the checking
     * text while an automatic run is busy), control enablement and hint helper.
     */
    public final void refreshClassifyBar() {
        classifyBoard.refresh();
        boolean enabled = isInteractive();
        tutorialHighlight.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), !enabled);
        TextView task = findViewById(R.id.workshop_rule);
        task.setTag("classify-scene-task");
        task.setText(R.string.zz_classify_task);
        task.setContentDescription(currentRound().optString("prompt"));
        if (!state.optBoolean("roundPassed") && !state.optBoolean("completed"))
            ((TextView) findViewById(R.id.workshop_check)).setText(
                    busy && autoAdvance ? R.string.zz_classify_checking : R.string.zz_classify_check);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset})
            findViewById(id).setEnabled(enabled);
        findViewById(R.id.workshop_undo).setEnabled(enabled
                && state.optJSONArray("history").length() > 0);
        // The hint helper is active only while the view is interactive and the round is not yet
        // passed.
        hintHelper.update(state.optInt("round"), enabled && !state.optBoolean("roundPassed"));
    }

    /**
     * A round counts as classify whenever ClassifyView accepts its payload, regardless of its kind
     * field.
     */
    public final boolean isClassifyRound() {
        return ClassifyView.isValidPayload(currentRound());
    }

    /**
     * Picture-only applies only to classify-kind rounds that set pictureOnly; those hide run
     * controls and skip the performed requirement.
     */
    public final boolean isPictureOnly() {
        return getKind().equals("classify") && currentRound().optBoolean("pictureOnly");
    }

    /**
     * Progress updates from a stale run or reaching a detached, paused or inactive view are
     * ignored; otherwise the value is stored and every existing board redraws.
     */
    void onProgressUpdate(int token, float value) {
        if (token != runToken || detached || paused || !gameStatus.isActive()) return;
        progress = value;
        boardView.invalidate();
        if (classifyBoard != null) classifyBoard.refresh();
        if (connectBoard != null) connectBoard.refresh();
        if (habitatBoard != null) habitatBoard.refreshViews();
        if (bioBoard != null) bioBoard.refresh();
    }

    public final void showFeedbackRes(int resId) {
        showFeedbackText(formatString(resId));
    }

    /**
     * Messages go to the connect board first, then the habitat board, and otherwise to the shared
     * feedback text view, which classify, bio and generic stages use.
     */
    public final void showFeedbackText(String text) {
        ConnectBoard panel = connectBoard;
        if (panel != null) {
            panel.setMessage(text);
            return;
        }
        HabitatBoard habitat = habitatBoard;
        if (habitat != null) {
            habitat.setMessage(text);
            return;
        }
        ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
    }

    /**
     * Redraws whichever board exists, checking classify, connect, habitat and bio in that order;
     * only when none exists does it update the generic stage, and it does nothing before that
     * stage is built.
     */
    public final void refresh() {
        if (classifyBoard != null) {
            refreshClassifyBar();
            return;
        }
        if (connectBoard != null) {
            refreshConnectBar();
            return;
        }
        if (habitatBoard != null) {
            refreshHabitatBar();
            return;
        }
        if (bioBoard != null) {
            refreshBioBar();
            return;
        }
        if (boardView == null) return;
        boolean enabled = isInteractive();
        findViewWithTag("bi-source").setEnabled(enabled);
        String caption;
        // Each bin label shows its card count: with values [0, 1, 0], bin 0 reads 2 and bin 1
        // reads 1.
        if (getKind().equals("classify")) {
            JSONArray bins = currentRound().optJSONArray("bins");
            for (int bin = 0; bin < bins.length(); bin++) {
                TextView button = findViewWithTag("bi-dest:" + bin);
                int count = 0;
                for (int slot = 0; slot < getValues().length(); slot++) if (getValues().optInt(slot) == bin) count++;
                button.setText(formatString(R.string.zz_bi_bin,
                        bins.optString(bin), count));
                button.setEnabled(enabled);
                // A bin button is marked selected when it holds the selected card.
                button.setSelected(getValues().optInt(selectedCard) == bin);
                ArrayList<String> assigned = new ArrayList<>();
                for (int slot = 0; slot < getValues().length(); slot++) {
                    if (getValues().optInt(slot) == bin) {
                        assigned.add(currentRound().optJSONArray("cards").optJSONObject(slot).optString("key"));
                    }
                }
                binTargets.get(bin).setItems(assigned);
            }
            caption = formatString(R.string.zz_bi_selected,
                    currentRound().optJSONArray("cards").optJSONObject(selectedCard).optString("name"));
        } else if (getKind().equals("habitat")) {
            // Each slot label shows its card's name, or the empty text for -1, and its basket
            // shows that card's art or nothing.
            for (int slot = 0; slot < getValues().length(); slot++) {
                TextView button = findViewWithTag("bi-dest:" + slot);
                int cardIndex = getValues().optInt(slot);
                button.setText(formatString(R.string.zz_bi_slot, slot + 1,
                        cardIndex < 0 ? formatString(R.string.zz_bi_empty)
                                : currentRound().optJSONArray("cards").optJSONObject(cardIndex).optString("name")));
                button.setSelected(selectedSlot == slot);
                button.setEnabled(enabled);
                binTargets.get(slot).setItems(cardIndex < 0
                        ? Collections.emptyList()
                        : Collections.singletonList(currentRound()
                        .optJSONArray("cards").optJSONObject(cardIndex).optString("key")));
            }
            TextView place = findViewWithTag("bi-place");
            place.setText(formatString(R.string.zz_bi_place,
                    currentRound().optJSONArray("cards").optJSONObject(selectedCard).optString("name"),
                    selectedSlot + 1));
            place.setEnabled(enabled);
            // Remove is enabled only when the selected slot holds a card.
            findViewWithTag("bi-remove").setEnabled(enabled && getValues().optInt(selectedSlot) >= 0);
            // The caption lists the visitor's needs by name, joined with the separator string.
            StringBuilder need = new StringBuilder();
            JSONArray needs = currentRound().optJSONArray("needs");
            for (int index = 0; index < needs.length(); index++) {
                if (index > 0) need.append(formatString(R.string.zz_bi_separator));
                need.append(resourceName(needs.optInt(index)));
            }
            caption = formatString(R.string.zz_bi_needs,
                    currentRound().optString("visitorName"), need.toString());
        } else {
            // Edge labels name both endpoint nodes and show whether the edge is connected (value
            // 1).
            JSONArray edges = currentRound().optJSONArray("edges");
            JSONArray nodes = currentRound().optJSONArray("nodes");
            for (int edge = 0; edge < edges.length(); edge++) {
                JSONArray pair = edges.optJSONArray(edge);
                TextView button = findViewWithTag("bi-edge:" + edge);
                button.setText(formatString(R.string.zz_bi_edge,
                        nodes.optJSONObject(pair.optInt(0)).optString("name"),
                        nodes.optJSONObject(pair.optInt(1)).optString("name"),
                        formatString(getValues().optInt(edge) == 1
                                ? R.string.zz_bi_connected : R.string.zz_bi_connect)));
                button.setSelected(getValues().optInt(edge) == 1);
                button.setEnabled(enabled);
            }
            for (int node = 0; node < nodes.length(); node++) {
                View button = findViewWithTag("bi-node:" + node);
                button.setSelected(selectedNode == node);
                button.setEnabled(enabled);
            }
            // The web caption names the pending source node, or asks for one when selectedNode is
            // -1.
            caption = formatString(R.string.zz_bi_web_caption,
                    selectedNode < 0 ? formatString(R.string.zz_bi_pick_source)
                            : nodes.optJSONObject(selectedNode).optString("name"));
        }
        // Card buttons show the name and, once the card's seen bit is set, its speech; unread
        // cards show the unread text. Picture-only rounds show just the name.
        if (!getKind().equals("web")) {
            JSONArray cards = currentRound().optJSONArray("cards");
            for (int card = 0; card < cards.length(); card++) {
                TextView button = findViewWithTag("bi-card:" + card);
                button.setEnabled(enabled);
                button.setSelected(selectedCard == card);
                boolean seen = (state.optInt("seen") & 1 << card) != 0;
                button.setText(isPictureOnly() ? cards.optJSONObject(card).optString("name")
                        : formatString(seen ? R.string.zz_bi_card_seen : R.string.zz_bi_card,
                        cards.optJSONObject(card).optString("name"))
                        + "\n" + (seen ? cards.optJSONObject(card).optString("speech")
                        : formatString(R.string.zz_bn_unread)));
            }
            findViewWithTag("bi-hear").setEnabled(enabled);
            // The tray follows the selected card and is disabled while the view is not
            // interactive.
            materialTray.selectPage(selectedCard, enabled);
            TextView drag = findViewWithTag("bi-drag");
            drag.setEnabled(enabled);
            Drawable art = getKind().equals("habitat")
                    ? HabitatDrawable.create(getContext(),
                    cards.optJSONObject(selectedCard).optString("key"))
                    : new CardDrawable(getContext(),
                    cards.optJSONObject(selectedCard).optString("key"));
            int artPx = dimenPx(R.dimen.zz_bi_icon);
            art.setBounds(0, 0, artPx, artPx);
            drag.setCompoundDrawables(art, null, null, null);
            drag.setCompoundDrawablePadding(dimenPx(R.dimen.zz_game_gap));
        } else {
            linksPanel.setVisibility(showLinks ? VISIBLE : GONE);
            ((TextView) findViewWithTag("bi-links")).setText(
                    showLinks ? R.string.zz_bn_hide_links : R.string.zz_bn_links);
        }
        ((TextView) findViewWithTag("bi-caption")).setText(caption);
        // Run is enabled only when interactive, stop only while busy, and the two swap visibility
        // on busy.
        findViewWithTag("bi-run").setEnabled(enabled);
        findViewWithTag("bi-stop").setEnabled(busy);
        // 运行中只显示停止按钮
        findViewWithTag("bi-run").setVisibility(busy ? GONE : VISIBLE);
        findViewWithTag("bi-stop").setVisibility(busy ? VISIBLE : GONE);
        tutorialHighlight.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), !enabled);
        for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint,
                R.id.workshop_reset})
            findViewById(id).setEnabled(enabled);
        findViewById(R.id.workshop_undo).setEnabled(enabled
                && state.optJSONArray("history").length() > 0);
        // Picture-only rounds hide the reference, run, stop and drag controls.
        if (isPictureOnly()) for (String tag : new String[]{
                "bi-source", "bi-run", "bi-stop", "bi-drag"}) findViewWithTag(tag).setVisibility(GONE);
        // describe must run before invalidate, since it recomputes the provided and reached sets
        // that onDraw reads.
        boardView.describe();
        boardView.invalidate();
    }

    /**
     * Tells whether a touch lands on the classify board's enabled hear button, mapping the
     * button's rectangle into this view's coordinates to compare with the event position.
     */
    public final boolean hitsHearButton(MotionEvent event) {
        View hear = classifyBoard.findViewWithTag("bi-hear");
        if (hear == null || !hear.isEnabled()) return false;
        Rect bounds = new Rect();
        hear.getDrawingRect(bounds);
        offsetDescendantRectToMyCoords(hear, bounds);
        return bounds.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Cancels everything in flight: resets each board's touch or press state, bumps runToken so
     * pending callbacks turn stale, clears busy and autoAdvance, and stops scheduler and speech.
     * Progress is left for the caller to set.
     */
    public final void stopAll() {
        autoAdvance = false;
        if (classifyBoard != null) classifyBoard.reset();
        if (connectBoard != null) connectBoard.clearTouch();
        if (habitatBoard != null) habitatBoard.resetTouch();
        if (bioBoard != null) bioBoard.resetPress();
        runToken++;
        busy = false;
        scheduler.stop();
        speech.stop();
    }

    /**
     * Check for classify rounds: a passed round advances, a round with an empty value asks for
     * filling, an incomplete or already-run round is judged directly, and otherwise a run starts
     * with autoAdvance so its completion calls checkRound.
     */
    public final void checkAnswer() {
        if (!isInteractive()) return;
        if (state.optBoolean("roundPassed")) {
            checkRound();
            return;
        }
        for (int slot = 0; slot < getValues().length(); slot++) {
            if (getValues().optInt(slot) < 0) {
                showFeedbackRes(R.string.zz_bi_fill);
                return;
            }
        }
        // checkRound then explains the next step for an incomplete round or judges an already
        // performed one.
        if (!isRoundComplete() || isPerformed()) {
            checkRound();
            return;
        }
        autoAdvance = true;
        startRun();
        // 运行没有启动时不保留自动检查标记
        if (!busy) autoAdvance = false;
    }

    /**
     * Judges the round in stages: incomplete rounds get a next-step hint, unrun values a prompt to
     * run, wrong answers retry feedback; correct answers mark the round passed, and a second check
     * of a passed round advances.
     */
    public final void checkRound() {
        if (!isInteractive()) return;
        if (!isRoundComplete()) {
            explainNextStep();
            return;
        }
        if (!isPerformed()) {
            showFeedbackRes(R.string.zz_bi_run_first);
            tutorialHighlight.scrollIntoView(findViewWithTag("bi-run"));
            return;
        }
        // isSolved rejects invalid or unfilled values before testing the solution, so only a full
        // valid arrangement can pass.
        if (!isSolved(currentRound(), getValues())) {
            showFeedbackRes(getKind().equals("classify") ? R.string.zz_bi_class_retry
                    : getKind().equals("habitat") ? R.string.zz_bi_habitat_retry : R.string.zz_bi_web_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        JSONObject before = snapshotState();
        // Advancing starts from an empty state holding only the next round; ensureState then fills
        // that round's defaults.
        if (state.optBoolean("roundPassed")) {
            int nextRound = state.optInt("round") + 1;
            state = new JSONObject();
            putState("round", nextRound);
            ensureState();
            // If the save fails, commitState restores the old round, and rebuildStage below keeps
            // the current stage because renderedRound still matches.
            boolean saved = commitState(before, false);
            if (saved) {
                selectedCard = 0;
                selectedSlot = 0;
                selectedNode = -1;
                progress = -1f;
                showFeedbackText("");
            }
            rebuildStage();
            return;
        }
        // Passing the last round also completes the game: with 5 rounds, round index 4 sets
        // completed, which makes isInteractive false from then on.
        boolean complete = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
        putState("roundPassed", true);
        putState("completed", complete);
        // The completion flag is passed to the save as the estimated-completion argument.
        boolean saved = commitState(before, complete);
        refresh();
        if (saved) {
            showFeedbackRes(complete ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The success pulse targets the active board, falling back to the generic canvas.
            if (isAttachedToWindow()) tutorialHighlight.startPulse(classifyBoard != null
                    ? classifyBoard : connectBoard != null ? connectBoard
                    : habitatBoard != null ? habitatBoard : bioBoard != null ? bioBoard
                    : boardView);
        }
    }

    /**
     * Restores the most recent history entry and removes it; like any edit, this clears performed
     * and any pass.
     */
    public final void undo() {
        if (!isInteractive() || state.optJSONArray("history").length() == 0) return;
        JSONObject before = snapshotState();
        JSONArray history = state.optJSONArray("history");
        // The last history entry becomes the values, and it is removed only after being read.
        putState("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        putState("performed", "");
        putState("roundPassed", false);
        boolean saved = commitState(before, false);
        progress = getValues().toString().equals(state.optString("performed")) ? 1f : -1f;
        refresh();
        if (saved) showFeedbackText("");
    }

    /**
     * Tells the player the first missing step: reference speech when required or in web rounds,
     * otherwise the first unread card, selecting it and scrolling to its button.
     */
    public final void explainNextStep() {
        if (currentRound().optBoolean("requireReference") && !state.optBoolean("heard")) {
            showFeedbackRes(R.string.zz_bi_need_reference);
            tutorialHighlight.scrollIntoView(findViewWithTag("bi-source"));
            return;
        }
        showFeedbackRes(getKind().equals("web") ? R.string.zz_bi_need_reference
                : R.string.zz_bi_need_cards);
        if (getKind().equals("web")) {
            tutorialHighlight.scrollIntoView(findViewWithTag("bi-source"));
            return;
        }
        int nextCard = -1;
        // Classify rounds check cards in order; habitat rounds check the cards placed in slots, so
        // for values [3, -1, 1] and seen 2, card 3 is the next to read.
        for (int slot = 0; slot < getValues().length(); slot++) {
            int cardIndex = getKind().equals("classify") ? slot : getValues().optInt(slot);
            if (cardIndex >= 0 && (state.optInt("seen") & 1 << cardIndex) == 0) {
                nextCard = cardIndex;
                break;
            }
        }
        if (nextCard >= 0) {
            selectedCard = nextCard;
            refresh();
            tutorialHighlight.scrollIntoView(findViewWithTag("bi-card:" + selectedCard));
            return;
        }
        // With no unread card left, a habitat round still lacks a filled slot, so it points to the
        // drag button.
        if (getKind().equals("habitat")) {
            showFeedbackRes(R.string.zz_bi_fill);
            tutorialHighlight.scrollIntoView(findViewWithTag("bi-drag"));
        } else tutorialHighlight.scrollIntoView(findViewWithTag("bi-card:" + selectedCard));
    }

    /**
     * Commits a new values array with undo history; rejected when not interactive, invalid for the
     * round, or identical to the current values. Clearing performed forces a new run before
     * checking.
     */
    public boolean commitValues(JSONArray values) {
        if (!isInteractive() || !isValidValues(currentRound(), values)
                || getValues().toString().equals(values.toString())) return false;
        JSONObject before = snapshotState();
        JSONArray history = state.optJSONArray("history");
        // Same 24-entry cap as tryClassify: the oldest entry goes first when full.
        if (history.length() >= 24) history.remove(0);
        history.put(PlayLabWorkshopView.copyArray(getValues()));
        putState("values", values);
        putState("performed", "");
        putState("roundPassed", false);
        boolean saved = commitState(before, false);
        progress = getValues().toString().equals(state.optString("performed")) ? 1f : -1f;
        refresh();
        if (saved) showFeedbackText("");
        return saved;
    }

    /**
     * Marks a card as read by setting its bit in seen and, for classify rounds, records it as
     * classifySelected; web rounds and out-of-range indexes return false.
     */
    public boolean readCard(int cardIndex) {
        if (!isInteractive() || getKind().equals("web") || cardIndex < 0
                || cardIndex >= currentRound().optJSONArray("cards").length()) return false;
        JSONObject before = snapshotState();
        // With seen 5 (binary 101), reading card 1 saves seen 7 (binary 111).
        putState("seen", state.optInt("seen") | 1 << cardIndex);
        if (isClassifyRound()) putState("classifySelected", cardIndex);
        boolean saved = commitState(before, false);
        if (saved) selectedCard = cardIndex;
        refresh();
        return saved;
    }

    /**
     * Two-tap linking: the first tap stores a source node, the second tries to link source to this
     * node and clears the selection.
     */
    public final void selectNode(int node) {
        if (!isInteractive()) return;
        if (selectedNode >= 0) {
            connectNodes(selectedNode, node);
            selectedNode = -1;
        } else selectedNode = node;
        refresh();
    }

    /**
     * Edges are directed: only an edge listed as [from, to] matches, so tapping the target first
     * reports an unknown link.
     */
    public final void connectNodes(int from, int to) {
        JSONArray edges = currentRound().optJSONArray("edges");
        for (int edge = 0; edge < edges.length(); edge++) {
            JSONArray pair = edges.optJSONArray(edge);
            if (pair.optInt(0) == from && pair.optInt(1) == to) {
                placeLink(from, to);
                return;
            }
        }
        showFeedbackRes(R.string.zz_bi_unknown_link);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
    }

    /**
     * Toggles the web edge listed as [a, b]; any other kind, or a pair not in the list, returns
     * false.
     */
    public boolean placeLink(int a, int b) {
        if (!getKind().equals("web")) return false;
        JSONArray edges = currentRound().optJSONArray("edges");
        for (int edge = 0; edge < edges.length(); edge++) {
            if (edges.optJSONArray(edge).optInt(0) == a
                    && edges.optJSONArray(edge).optInt(1) == b) return placeCard(1 - getValues().optInt(edge), edge);
        }
        return false;
    }

    /**
     * Writes values[cardIndex] = slot and commits; the first argument is the value written and the
     * second the index. Classify calls it as (bin, card), habitat as (card, slot), web as (0 or 1,
     * edge).
     */
    public boolean placeCard(int slot, int cardIndex) {
        if (cardIndex < 0 || cardIndex >= getValues().length()) return false;
        JSONArray values = PlayLabWorkshopView.copyArray(getValues());
        // 栖息地里同一张卡只能放在一个位置，先清掉旧位置
        try {
            // For habitat the written value is a card, so any other slot holding it is emptied
            // first: values [2, -1, 0] with card 2 written to index 1 become [-1, 2, 0].
            if (getKind().equals("habitat") && slot >= 0) {
                for (int slots = 0; slots < values.length(); slots++) {
                    if (values.optInt(slots) == slot) values.put(slots, -1);
                }
            }
            values.put(cardIndex, slot);
        } catch (Exception e) { return false; }
        return commitValues(values);
    }

    /**
     * Saves the current state or rolls back to before; callers must take before with snapshotState
     * prior to their putState calls, since on failure the whole state is replaced by it.
     */
    public final boolean commitState(JSONObject before, boolean estimatedCompletion) {
        StateMerger.syncRoundState(config, state);
        // Saving is refused outright when detached, paused or the host is inactive; saveState is
        // called only otherwise.
        if (detached || paused || !gameStatus.isActive() || !gameStatus.saveState(
                snapshotState(), estimatedCompletion)) {
            // Rollback also shows the unsaved message and feedback, so callers only need to react
            // to the false result.
            state = before;
            showFeedbackRes(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, before, state, estimatedCompletion);
        return true;
    }

    /**
     * The single gate for player actions; window focus counts only in classify rounds, and a
     * completed game is never interactive again.
     */
    public final boolean isInteractive() {
        return !detached && !paused && !busy && (!isClassifyRound() || windowFocused)
                && !state.optBoolean("completed") && gameStatus.isActive();
    }

    /**
     * The round object for state.round; ensureState keeps that index within the rounds array.
     */
    public final JSONObject currentRound() {
        return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    public final JSONArray getValues() {
        return state.optJSONArray("values");
    }

    public final String getKind() {
        return currentRound().optString("kind");
    }

    public final void putState(String key, Object value) {
        PlayLabWorkshopView.putJson(state, key, value);
    }

    public final JSONObject snapshotState() {
        return PlayLabWorkshopView.copyObject(state);
    }

    /**
     * Normalises state for the current round: an out-of-range round resets everything, invalid
     * values restart from initial, history keeps only valid recent entries, and pass and
     * completion flags that the values do not support are cleared.
     */
    public final void ensureState() {
        // An empty state reads as round 0, since optInt yields 0 for a missing key.
        if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) {
            state = new JSONObject();
        }
        StateMerger.upgradeTeaching(currentRound(), state, "values", "seen", "heard",
                "performed", "roundPassed", "completed", "history");
        // Invalid values reset reading, hearing and the performed run as well, because those
        // belonged to the old arrangement.
        if (!isValidValues(currentRound(), getValues())) {
            putState("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
            putState("seen", 0);
            putState("heard", false);
            putState("performed", "");
        }
        // 撤销历史最多保留 24 步，且只保留合法的记录
        JSONArray oldHistory = state.optJSONArray("history");
        JSONArray history = new JSONArray();
        // Only the newest 24 entries are scanned: with 30 stored, indexes 6 to 29 are checked and
        // invalid ones dropped. A missing history gives an empty one.
        for (int index = Math.max(0, oldHistory == null ? 0 : oldHistory.length() - 24);
             oldHistory != null && index < oldHistory.length(); index++) {
            if (isValidValues(currentRound(), oldHistory.optJSONArray(index))) {
                history.put(PlayLabWorkshopView.copyArray(oldHistory.optJSONArray(index)));
            }
        }
        putState("history", history);
        // roundPassed and completed survive only if the stored values were run and solve the
        // round.
        if (!isPerformed() || !isSolved(currentRound(), getValues())) {
            putState("roundPassed", false);
            putState("completed", false);
        }
        // Only the last round may stay completed.
        if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) {
            putState("completed", false);
        }
    }

    /**
     * Checks shape and range of a values array for a round: same length as initial, each entry an
     * integral number, within range for the kind, and, for card slots, no card used twice. A null
     * array is invalid.
     */
    public static boolean isValidValues(JSONObject round, JSONArray values) {
        if (values == null || values.length() != round.optJSONArray("initial").length()) return false;
        String kind = round.optString("kind");
        Set<Integer> used = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            Object raw = values.opt(index);
            // Strings and fractions are rejected: 2.0 passes, while 2.5 or "2" fail.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) {
                return false;
            }
            int value = values.optInt(index);
            if (kind.equals("web")) {
                // Web values are edge switches, so only 0 or 1.
                if (value < 0 || value > 1) return false;
            } else if (kind.equals("classify")) {
                // Classify values are bin indexes, or -1 for unassigned.
                if (value < -1 || value >= round.optJSONArray("bins").length()) return false;
            } else if (value < -1 || value >= round.optJSONArray("cards").length()
                    || value >= 0 && !used.add(value)) return false;
        }
        return true;
    }

    /**
     * Decides correctness: web needs every node reachable from producers, classify needs an exact
     * match with solution, and habitat needs every listed need provided by some placed card.
     */
    public static boolean isSolved(JSONObject round, JSONArray values) {
        if (!isValidValues(round, values)) return false;
        String kind = round.optString("kind");
        if (kind.equals("web")) return reachableNodes(round, values).size()
                == round.optJSONArray("nodes").length();
        // Outside web rounds any empty entry fails, before the kind-specific test.
        for (int index = 0; index < values.length(); index++) if (values.optInt(index) < 0) return false;
        if (kind.equals("classify")) {
            for (int index = 0; index < values.length(); index++) {
                if (values.optInt(index)
                        != round.optJSONArray("solution").optInt(index)) return false;
            }
            return true;
        }
        // Habitat passes when the union of placed cards' provides covers needs: cards providing
        // {0, 1} and {2} meet needs [0, 2].
        Set<Integer> provided = providedSet(round, values);
        JSONArray needs = round.optJSONArray("needs");
        for (int index = 0; index < needs.length(); index++) {
            if (!provided.contains(needs.optInt(index))) return false;
        }
        return true;
    }

    /**
     * Union of the provides lists of every placed card; empty slots (-1) are skipped.
     */
    public static Set<Integer> providedSet(JSONObject round, JSONArray values) {
        Set<Integer> provided = new HashSet<>();
        for (int slot = 0; slot < values.length(); slot++) {
            if (values.optInt(slot) < 0) continue;
            JSONArray cardProvides = round.optJSONArray("cards").optJSONObject(values.optInt(slot))
                    .optJSONArray("provides");
            for (int index = 0; index < cardProvides.length(); index++) {
                provided.add(cardProvides.optInt(index));
            }
        }
        return provided;
    }

    /**
     * Nodes reachable from producer nodes along switched-on edges, following each edge from its
     * first to its second node.
     */
    public static Set<Integer> reachableNodes(JSONObject round, JSONArray values) {
        Set<Integer> reached = new HashSet<>();
        JSONArray nodes = round.optJSONArray("nodes");
        JSONArray edges = round.optJSONArray("edges");
        for (int node = 0; node < nodes.length(); node++) {
            if (nodes.optJSONObject(node).optBoolean("producer")) reached.add(node);
        }
        // 从生产者出发沿已连接的边扩展，直到不再有新节点
        boolean changed = true;
        // Rescanning until a pass adds nothing makes the result independent of edge order:
        // producer 0 with edges [1,2] then [0,1], both on, reaches 1 in the first pass and 2 in
        // the second.
        while (changed) {
            changed = false;
            for (int edge = 0; edge < edges.length(); edge++) {
                JSONArray pair = edges.optJSONArray(edge);
                // Edges switched off, or whose start is not yet reached, are skipped on this pass.
                if (values.optInt(edge) != 1 || !reached.contains(pair.optInt(0))) continue;
                changed |= reached.add(pair.optInt(1));
            }
        }
        return reached;
    }

    public final String getRuleTitle() {
        return formatString(isConditionDiagram() ? R.string.zz_h108_title : R.string.zz_habitat_needs);
    }

    public final boolean isConditionDiagram() {
        return currentRound().optBoolean("conditionDiagram");
    }

    /**
     * Name for a resource code: the round's resourceNames entry when present and non-empty,
     * otherwise the built-in fallback names, indexed by code from 0 to 3.
     */
    public final String resourceName(int code) {
        JSONArray names = currentRound().optJSONArray("resourceNames");
        if (names != null && code >= 0 && code < names.length()
                && !names.optString(code).isEmpty()) return names.optString(code);
        int[] fallbacks = {R.string.zz_bi_food, R.string.zz_bi_water,
                R.string.zz_bi_cover, R.string.zz_bi_space};
        return formatString(fallbacks[code]);
    }

    public final String formatString(int resourceId, Object... args) {
        return getContext().getString(resourceId, args);
    }

    public final int dimenPx(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    public final int colorOfRes(int colorId) {
        return getContext().getColor(colorId);
    }

    /**
     * Accepts only a drag payload created by this view for the current round in bio-card mode with
     * a card index in range, and only while interactive.
     */
    public final boolean hasMatched(Object local) {
        if (!(local instanceof DragController.DragPayload) || !isInteractive()) return false;
        DragController.DragPayload payload = (DragController.DragPayload) local;
        return payload.view == this && payload.slot == state.optInt("round")
                && "bio-card".equals(payload.mode) && payload.data >= 0
                && payload.data < currentRound().optJSONArray("cards").length();
    }

    /**
     * Makes a destination button accept card drops: classify writes the dropped card's bin
     * (placeCard(slot, card)), habitat writes the dropped card into this slot (placeCard(card,
     * slot)).
     */
    public final void bindDropTarget(TextView target, int slot) {
        target.setOnDragListener((container, event) -> {
            if (!hasMatched(event.getLocalState())) return false;
            DragController.DragPayload payload =
                    (DragController.DragPayload) event.getLocalState();
            if (event.getAction() == DragEvent.ACTION_DROP) {
                return getKind().equals("classify") ? placeCard(slot, payload.data)
                        : placeCard(payload.data, slot);
            }
            // Returning true for matched non-drop events keeps this target receiving the drag
            // through to the drop.
            return true;
        });
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The tutorial sparkle is drawn after the children so it appears above them.
        tutorialHighlight.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Generic-stage canvas: shows the selected or running card in classify rounds, needs, plots
     * and visitor in habitat rounds, and the food web in web rounds, and handles taps, drags and
     * drops for the last two.
     */
    public final class BoardView extends View {
        public RectF[] nodeRects;
        public RectF[] plotRects;
        public float headerHeight;
        public float contentHeight;
        public int labelHeight;
        public float nodeRadius;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CachedTextRenderer textLayout = new CachedTextRenderer();
        public final Path arrowPath = new Path();
        public final Map<String, Drawable> artCache = new HashMap<>();
        /**
         * Cached sets computed by describe from the current values and read by onDraw.
         */
        public Set<Integer> providedResources = Collections.emptySet();
        public Set<Integer> reachedNodes = Collections.emptySet();
        /**
         * Plot (habitat) or node (web) under the pointer at ACTION_DOWN, or -1 when the touch
         * began elsewhere.
         */
        public int gestureStart = -1;
        /**
         * Plot under an active card drag, drawn highlighted; -1 when none.
         */
        public int hoverPlot = -1;
        public final TapGestureTracker tapTracker = new TapGestureTracker(this);

        public BoardView() {
            super(BioLabGameView.this.getContext());
            setTag("bi-board");
            setContentDescription(formatString(R.string.zz_bi_board_access));
            // Drag end or exit clears the highlight for every kind; the remaining events are
            // handled only for habitat rounds with a matching payload.
            setOnDragListener((view, event) -> {
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED
                        || event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                    hoverPlot = -1;
                    invalidate();
                    return true;
                }
                if (!getKind().equals("habitat") || !hasMatched(event.getLocalState())) return false;
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION
                        || event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    hoverPlot = plotAt(event.getX(), event.getY());
                    invalidate();
                }
                // A drop outside every plot is refused; otherwise the card goes through tryPlace,
                // which also requires that it has been read.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    int slot = plotAt(event.getX(), event.getY());
                    hoverPlot = -1;
                    invalidate();
                    return slot >= 0 && tryPlace(((DragController.DragPayload)
                            event.getLocalState()).data, slot);
                }
                return true;
            });
        }

        @Override
        public boolean performClick() {
            // Click accessibility is handled by View; always returning true tells the caller the
            // click was consumed.
            super.performClick();
            return true;
        }

        /**
         * Height depends on the kind: habitat measures the need rows, plots and visitor, web
         * measures the tallest column of nodes, and classify keeps the default measure so its
         * height comes from layout params.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (getKind().equals("habitat")) {
                int width = MeasureSpec.getSize(widthMeasureSpec), gap = dimenPx(R.dimen.zz_habitat_gap);
                paint.setTextSize(getResources().getDimension(R.dimen.zz_habitat_text));
                int maxHeight = 0;
                JSONArray needs = currentRound().optJSONArray("needs");
                // Needs are laid out in two columns: with width 1000 and gap 20 each column is
                // (1000 - 60) / 2 = 470 px, less the status-mark width, and at least 1 px.
                float needWidth = Math.max(1, (width - gap * 3) / 2f
                        - dimenPx(R.dimen.zz_habitat_status_width));
                for (int index = 0; index < needs.length(); index++) {
                    maxHeight = Math.max(maxHeight, textLayout.measureHeight(resourceName(needs.optInt(index)),
                            needWidth, paint));
                }
                // Header height: the title, two gaps, and one row per two needs, so 3 needs give
                // (3 + 1) / 2 = 2 rows.
                headerHeight = textLayout.measureHeight(getRuleTitle(), width - gap * 2f, paint)
                        + gap * 2 + ((needs.length() + 1) / 2) * (maxHeight + gap);
                // The caption of the highest slot number, measured at one plot's width, stands for
                // every plot caption.
                int plotHeight = textLayout.measureHeight(slotCaption(getValues().length()),
                        Math.max(1, width / (float) getValues().length() - gap * 2), paint);
                contentHeight = headerHeight + dimenPx(R.dimen.zz_habitat_plot_height)
                        + plotHeight + (float) gap;
                int visitorHeight = textLayout.measureHeight(currentRound()
                        .optString("visitorName"), width - gap * 2f, paint);
                // Total height: header and plots, then the visitor art, the visitor name and three
                // gaps.
                setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                        resolveSize((int) Math.ceil(contentHeight
                                + dimenPx(R.dimen.zz_habitat_visitor_size) + visitorHeight
                                + gap * 3), heightMeasureSpec));
                return;
            }
            if (!getKind().equals("web")) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int width = MeasureSpec.getSize(widthMeasureSpec), gap = dimenPx(R.dimen.zz_game_gap);
            JSONArray nodes = currentRound().optJSONArray("nodes");
            Map<Integer, Integer> kindCount = new HashMap<>();
            int maxRun = 0;
            // Nodes are grouped into columns by nodeType, and maxRun records the size of the
            // largest column.
            for (int index = 0; index < nodes.length(); index++) {
                int kind = nodeType(nodes.optJSONObject(index).optString("key"));
                Integer count = kindCount.get(kind);
                count = (count == null ? 0 : count) + 1;
                kindCount.put(kind, count);
                maxRun = Math.max(maxRun, count);
            }
            // Radius from the column count: width 1000 with 4 columns gives 1000 / 9.2 ≈ 108.7,
            // capped at 14% of the board dimension.
            nodeRadius = nodeSize(width, Math.max(1, kindCount.size()));
            float cellWidth = Math.min(width, nodeRadius * 2.2f);
            labelHeight = 0;
            paint.setTextSize(getResources().getDimension(R.dimen.zz_bi_board_text));
            for (int index = 0; index < nodes.length(); index++) {
                labelHeight = Math.max(labelHeight, textLayout.measureHeight(nodes.optJSONObject(index)
                        .optString("name"), cellWidth, paint));
            }
            int minHeight = dimenPx(R.dimen.zz_bi_board);
            // Each node in the tallest column needs its diameter, label and two gaps; the height
            // never drops below the board dimension.
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(Math.max(minHeight,
                    (int) Math.ceil(maxRun * (nodeRadius * 2 + labelHeight + gap * 2) + gap * 2)),
                    heightMeasureSpec));
        }

        /**
         * Lays out hit and draw rectangles for the new size: equal-width plots for habitat, and
         * node squares in type columns for web.
         */
        @Override
        public void onSizeChanged(int viewWidth, int viewHeight, int oldWidth, int oldHeight) {
            super.onSizeChanged(viewWidth, viewHeight, oldWidth, oldHeight);
            if (getKind().equals("habitat")) {
                int plots = getValues().length();
                float gap = dimenPx(R.dimen.zz_game_gap);
                plotRects = new RectF[plots];
                for (int plot = 0; plot < plots; plot++) {
                    // Plots share the width evenly inset by gap: width 900 with 3 plots and gap 8
                    // puts plot 1 from 308 to 592, spanning from below the header to
                    // contentHeight.
                    plotRects[plot] = new RectF(viewWidth * plot / (float) plots + gap, headerHeight + gap,
                            viewWidth * (plot + 1) / (float) plots - gap, contentHeight);
                }
            } else if (getKind().equals("web")) {
                JSONArray nodes = currentRound().optJSONArray("nodes");
                // Only the node types present become columns, in ascending order, so a web with
                // types 0 and 2 gets two columns.
                TreeSet<Integer> orderedTypes = new TreeSet<>();
                for (int index = 0; index < nodes.length(); index++) {
                    orderedTypes.add(nodeType(nodes.optJSONObject(index).optString("key")));
                }
                List<Integer> typeColumns = new ArrayList<>(orderedTypes);
                nodeRects = new RectF[nodes.length()];
                for (int index = 0; index < nodes.length(); index++) {
                    int kind = nodeType(nodes.optJSONObject(index).optString("key"));
                    // place counts earlier nodes of the same type and runLength all nodes of that
                    // type, giving each node its position within its column.
                    int place = 0, runLength = 0;
                    for (int other = 0; other < nodes.length(); other++) {
                        if (nodeType(nodes.optJSONObject(other).optString("key")) != kind) continue;
                        if (other < index) place++;
                        runLength++;
                    }
                    float gap = dimenPx(R.dimen.zz_game_gap);
                    float x = (typeColumns.indexOf(kind) + 0.5f)
                            * viewWidth / typeColumns.size();
                    // Nodes are spread evenly down the column and raised by half a label so the
                    // label below fits: height 600, gap 10, place 1 of 3 gives 10 + 580 × 1.5 / 3
                    // - label / 2 = 300 - label / 2.
                    float y = gap + (viewHeight - gap * 2f) * (place + 0.5f)
                            / runLength - labelHeight / 2f;
                    nodeRects[index] = new RectF(x - nodeRadius, y - nodeRadius,
                            x + nodeRadius, y + nodeRadius);
                }
            }
        }

        /**
         * Draws per kind: classify shows one card (selected when idle, stepping through the cards
         * while running), habitat delegates to drawHabitat, and web draws arrows then nodes.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // A local copy clamps the not-run value -1 to 0 for position maths; colour choices
            // below still test the field for negative.
            float progress = BioLabGameView.this.progress < 0 ? 0 : BioLabGameView.this.progress;
            if (BioLabGameView.this.getKind().equals("classify")) {
                JSONArray cards = currentRound().optJSONArray("cards");
                // While a run is shown the card follows progress: 4 cards at progress 0.6 show
                // index floor(2.4) = 2, and progress 1 is capped to the last card.
                JSONObject card = cards.optJSONObject(BioLabGameView.this.progress < 0 ? selectedCard : Math.min(
                        cards.length() - 1, (int) (progress * cards.length())));
                // While busy the image sweeps from a quarter to three quarters of the width within
                // each card's share: at 2.4 the fraction 0.4 gives x = 0.45 × width.
                float imageX = busy ? width * (0.25f + 0.5f * (progress * cards.length() % 1)) : width * 0.5f;
                drawArt(canvas, card.optString("key"), imageX, height * 0.43f,
                        height * 0.73f);
                drawCaption(canvas, card.optString("name"), width * 0.5f, height * 0.84f);
                return;
            }
            if (BioLabGameView.this.getKind().equals("habitat")) {
                drawHabitat(canvas, width, height, progress); return;
            }
            JSONArray nodes = currentRound().optJSONArray("nodes"), edges = currentRound().optJSONArray("edges");
            // Web drawing needs the node rectangles from onSizeChanged; before the first layout
            // nothing is drawn.
            if (nodeRects == null) return;
            for (int edge = 0; edge < edges.length(); edge++) {
                JSONArray pair = edges.optJSONArray(edge);
                RectF from = nodeRects[pair.optInt(0)], to = nodeRects[pair.optInt(1)];
                float x1 = from.centerX(), y1 = from.centerY(), x2 = to.centerX(), y2 = to.centerY();
                paint.setColor(colorOfRes(BioLabGameView.this.getValues().optInt(edge) == 1
                        ? R.color.zz_game_accent : R.color.zz_game_line));
                paint.setStrokeWidth(dimenPx(R.dimen.zz_nl_stroke));
                canvas.drawLine(x1, y1, x2, y2, paint);
                double angle = Math.atan2(y2 - y1, x2 - x1);
                // The arrowhead sits 65% of the way along the edge, with wings 0.45 rad either
                // side of the line, pointing toward the target.
                float tipX = x1 + (x2 - x1) * 0.65f, tipY = y1 + (y2 - y1) * 0.65f;
                float arrowLength = dimenPx(R.dimen.zz_bi_arrow);
                arrowPath.rewind(); arrowPath.moveTo(tipX, tipY);
                arrowPath.lineTo(tipX - (float) Math.cos(angle - 0.45) * arrowLength, tipY
                        - (float) Math.sin(angle - 0.45) * arrowLength);
                arrowPath.lineTo(tipX - (float) Math.cos(angle + 0.45) * arrowLength, tipY
                        - (float) Math.sin(angle + 0.45) * arrowLength);
                arrowPath.close(); canvas.drawPath(arrowPath, paint);
                if (busy && BioLabGameView.this.getValues().optInt(edge) == 1) {
                    paint.setColor(colorOfRes(R.color.zz_game_sun));
                    // During a run a dot travels along each switched-on edge twice: at progress
                    // 0.75 it is halfway along on its second pass.
                    float token = (progress * 2) % 1;
                    canvas.drawCircle(x1 + (x2 - x1) * token, y1 + (y2 - y1) * token,
                            dimenPx(R.dimen.zz_bi_dot), paint);
                }
            }
            for (int node = 0; node < nodeRects.length; node++) {
                RectF rect = nodeRects[node];
                // Selected nodes are highlighted; reached nodes are tinted only after the values
                // have been run (progress not negative).
                paint.setColor(colorOfRes(selectedNode == node ? R.color.zz_game_sun
                        : BioLabGameView.this.progress >= 0 && reachedNodes.contains(node)
                        ? R.color.zz_game_line : R.color.zz_game_paper));
                canvas.drawRoundRect(rect, 10, 10, paint);
                drawArt(canvas, nodes.optJSONObject(node).optString("key"), rect.centerX(),
                        rect.centerY(), rect.width() * 0.83f);
                paint.setColor(colorOfRes(R.color.zz_game_ink));
                paint.setTextSize(getResources().getDimension(R.dimen.zz_bi_board_text));
                // The label is at most the view width and shifted to stay inside it, so edge nodes
                // do not clip their names.
                float labelWidth = Math.min(width, rect.width() * 1.1f);
                float labelX = Math.max(0, Math.min(width - labelWidth,
                        rect.centerX() - labelWidth / 2f));
                textLayout.drawTextWithBackground(canvas, nodes.optJSONObject(node).optString("name"),
                        paint, labelX, rect.bottom + dimenPx(R.dimen.zz_game_gap) / 2f,
                        labelWidth, getContext());
            }
        }

        /**
         * Draws the habitat: background, rule title, needs in two columns with check marks after a
         * run, the plots with placed art or an empty-plot plus sign, and the visitor below.
         */
        public final void drawHabitat(Canvas canvas, float width, float height, float progress) {
            if (isConditionDiagram()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colorOfRes(R.color.zz_reading_paper));
                canvas.drawRoundRect(0, 0, width, height, dimenPx(R.dimen.zz_game_gap),
                        dimenPx(R.dimen.zz_game_gap), paint);
            } else paperBackground.drawTile(canvas, width, height, 6, 64);
            if (plotRects == null) return;
            float gap = dimenPx(R.dimen.zz_habitat_gap);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_habitat_text));
            paint.setColor(colorOfRes(R.color.zz_game_ink));
            textLayout.drawTextWithBackground(canvas, getRuleTitle(), paint, gap, gap, width - gap * 2,
                    getContext());
            float ruleBottom = textLayout.measureHeight(
                    getRuleTitle(), width - gap * 2, paint) + gap * 2;
            JSONArray needs = currentRound().optJSONArray("needs");
            // Each need column is half the width less three gaps, with the right part kept for the
            // status mark.
            float needWidth = (width - gap * 3) / 2f;
            float checkWidth = dimenPx(R.dimen.zz_habitat_status_width), textWidth = needWidth - checkWidth;
            int rowHeight = 0;
            for (int index = 0; index < needs.length(); index++) {
                rowHeight = Math.max(rowHeight, textLayout.measureHeight(resourceName(needs.optInt(index)),
                        textWidth, paint));
            }
            for (int index = 0; index < needs.length(); index++) {
                // Needs fill two columns row by row: index 3 lands in column 1 of row 1.
                float x = gap + (index % 2) * (needWidth + gap);
                float y = ruleBottom + (index / 2) * (rowHeight + gap);
                paint.setColor(colorOfRes(R.color.zz_game_ink));
                textLayout.drawTextWithBackground(canvas, resourceName(needs.optInt(index)), paint, x, y,
                        textWidth, getContext());
                // Marks show only after a run: a tick for needs covered by providedResources and a
                // dash for missing ones.
                if (BioLabGameView.this.progress >= 0) {
                    float checkX = x + textWidth + checkWidth * 0.62f, checkY = y + rowHeight * 0.5f;
                    float radius = checkWidth * 0.34f;
                    boolean covered = providedResources.contains(needs.optInt(index));
                    paint.setColor(colorOfRes(R.color.zz_reading_paper)); canvas.drawCircle(checkX, checkY, radius, paint);
                    paint.setColor(colorOfRes(covered ? R.color.zz_game_accent : R.color.zz_game_roof));
                    paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
                    if (covered) {
                        canvas.drawLine(checkX - radius * 0.5f, checkY, checkX - 0.1f * radius,
                                checkY + 0.35f * radius, paint);
                        canvas.drawLine(checkX - 0.1f * radius, checkY + 0.35f * radius,
                                checkX + 0.55f * radius, checkY - 0.4f * radius, paint);
                    } else {
                        canvas.drawLine(checkX - 0.5f * radius, checkY, checkX + 0.5f * radius, checkY, paint);
                    }
                }
            }
            for (int plot = 0; plot < plotRects.length; plot++) {
                RectF rect = plotRects[plot];
                // Art size is 85% of the plot width or 78% of the plot-height dimension, whichever
                // is smaller.
                float pot = Math.min(rect.width() * 0.85f, dimenPx(R.dimen.zz_habitat_plot_height) * 0.78f);
                float centerY = rect.top + dimenPx(R.dimen.zz_habitat_plot_height) * 0.5f;
                float potLeft = rect.centerX() - Math.min(rect.width() / 2f, pot * 0.7f);
                float potRight = rect.centerX() + Math.min(rect.width() / 2f, pot * 0.7f);
                if (!isConditionDiagram()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colorOfRes(R.color.zz_habitat_soil));
                    canvas.drawOval(potLeft, centerY + pot * 0.2f, potRight, centerY + pot * 0.56f, paint);
                    paint.setColor(colorOfRes(R.color.zz_habitat_grass));
                    canvas.drawOval(potLeft, centerY + pot * 0.13f, potRight, centerY + pot * 0.47f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((hoverPlot == plot ? 4 : 2) * getResources().getDisplayMetrics().density);
                    paint.setColor(colorOfRes(hoverPlot == plot ? R.color.zz_game_sun : R.color.zz_habitat_edge));
                    canvas.drawOval(potLeft, centerY + pot * 0.13f, potRight, centerY + pot * 0.47f, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setColor(colorOfRes(R.color.zz_game_line));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dimenPx(R.dimen.zz_nl_stroke));
                    canvas.drawRoundRect(rect.left, centerY - pot * 0.55f,
                            rect.right, centerY + pot * 0.55f, dimenPx(R.dimen.zz_game_gap),
                            dimenPx(R.dimen.zz_game_gap), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                // An empty slot (-1) draws a small plus sign instead of art.
                int card = BioLabGameView.this.getValues().optInt(plot);
                if (card >= 0) drawArt(canvas, currentRound().optJSONArray("cards")
                                .optJSONObject(card).optString("key"), rect.centerX(),
                        centerY, pot);
                else {
                    paint.setColor(colorOfRes(R.color.zz_habitat_edge));
                    paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
                    canvas.drawLine(rect.centerX() - pot * 0.12f, centerY + pot * 0.29f,
                            rect.centerX() + pot * 0.12f, centerY + pot * 0.29f, paint);
                    canvas.drawLine(rect.centerX(), centerY + pot * 0.17f, rect.centerX(),
                            centerY + pot * 0.41f, paint);
                }
                paint.setColor(colorOfRes(R.color.zz_game_ink));
                textLayout.drawTextWithBackground(canvas, slotCaption(plot + 1), paint,
                        rect.left, rect.top + dimenPx(R.dimen.zz_habitat_plot_height),
                        rect.width(), getContext());
            }
            // The visitor moves from visitorSize / 2 + gap at progress 0 to width - visitorSize /
            // 2 - gap at progress 1; condition diagrams and unrun values keep it centred.
            float visitorSize = dimenPx(R.dimen.zz_habitat_visitor_size);
            // 运行时来访者随进度从左向右移动
            float visitorX = isConditionDiagram() || BioLabGameView.this.progress < 0 ? width * 0.5f
                    : visitorSize / 2 + gap + (width - visitorSize - gap * 2) * progress;
            drawArt(canvas, currentRound().optString("visitor"), visitorX,
                    visitorSize / 2 + (contentHeight + gap), visitorSize);
            paint.setColor(colorOfRes(R.color.zz_game_ink));
            textLayout.drawTextWithBackground(canvas, currentRound().optString("visitorName"), paint,
                    gap, contentHeight + visitorSize + gap * 2, width - gap * 2, getContext());
        }

        /**
         * Draws text centred at x on a background box, at least the guided-touch dimension wide
         * and at most the view width less two gaps.
         */
        public final void drawCaption(Canvas canvas, String text, float x, float y) {
            paint.setColor(colorOfRes(R.color.zz_game_ink));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_bi_board_text));
            float maximum = getWidth() - dimenPx(R.dimen.zz_game_gap) * 2;
            float width = Math.min(maximum, Math.max(dimenPx(R.dimen.zz_guided_touch),
                    paint.measureText(text) + dimenPx(R.dimen.zz_game_gap) * 2));
            textLayout.drawTextWithBackground(canvas, text, paint, x - width / 2,
                    y - paint.getFontSpacing() * 0.7f, width, getContext());
        }

        /**
         * Draws the art for key as a size-by-size square centred on (x, y); drawables are cached
         * per key on first use, habitat art for habitat rounds and card art otherwise.
         */
        public final void drawArt(Canvas canvas, String key, float x, float y, float size) {
            Drawable image = artCache.get(key);
            if (image == null) {
                image = BioLabGameView.this.getKind().equals("habitat")
                        ? HabitatDrawable.create(getContext(), key)
                        : new CardDrawable(getContext(), key);
                artCache.put(key, image);
            }
            image.setBounds((int) (x - size / 2), (int) (y - size / 2),
                    (int) (x + size / 2), (int) (y + size / 2));
            image.draw(canvas);
        }

        /**
         * Radius so columns fit the width with some spacing (width / (columns × 2.3)), capped at
         * 14% of the board dimension.
         */
        public final float nodeSize(int width, int columns) {
            return Math.min(width / (columns * 2.3f), dimenPx(R.dimen.zz_bi_board) * 0.14f);
        }

        // 按物种键决定节点所在的列
        public final int nodeType(String key) {
            // Keys not listed here all fall into column 3.
            if (key.equals("grass") || key.equals("seed")) return 0;
            if (key.equals("rabbit") || key.equals("insect")) return 1;
            if (key.equals("bird") || key.equals("frog")) return 2;
            return 3;
        }

        /**
         * First node whose square contains the point, or -1 when none is hit or no layout exists
         * yet.
         */
        public final int nodeAt(float x, float y) {
            if (nodeRects == null) return -1;
            for (int node = 0; node < nodeRects.length; node++) if (nodeRects[node].contains(x, y)) return node;
            return -1;
        }

        /**
         * First plot containing the point, or -1 when none is hit or no layout exists yet.
         */
        public final int plotAt(float x, float y) {
            if (plotRects == null) return -1;
            for (int plot = 0; plot < plotRects.length; plot++) if (plotRects[plot].contains(x, y)) return plot;
            return -1;
        }

        /**
         * Forgets the current gesture and drag highlight, cancels any pending tap and lets the
         * parent intercept touches again.
         */
        public final void clearGesture() {
            gestureStart = -1;
            hoverPlot = -1;
            tapTracker.cancelTap();
            invalidate();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }

        /**
         * Habitat: a tap that starts and ends on the same plot places the selected card there.
         * Web: pressing a node and releasing on another links them, and releasing on the same node
         * acts as a tap for selectNode. Other kinds and non-interactive views take no touches.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getKind().equals("habitat")) {
                if (!isInteractive()) {
                    clearGesture();
                    return false;
                }
                // The tap tracker sees every event first; its result tells whether the gesture
                // still counts as a tap at release.
                boolean committedTap = tapTracker.handleTouch(event);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    gestureStart = plotAt(event.getX(), event.getY());
                    if (gestureStart < 0) tapTracker.cancelTap();
                    return gestureStart >= 0;
                }
                if (action == MotionEvent.ACTION_UP) {
                    int target = plotAt(event.getX(), event.getY());
                    int origin = gestureStart;
                    clearGesture();
                    // The card is placed only if the tracker accepted the tap and it began and
                    // ended on the same plot.
                    if (committedTap && origin >= 0 && origin == target) {
                        performClick();
                        tryPlace(selectedCard, target);
                    }
                    return origin >= 0;
                }
                // Moves keep the gesture only if it began on a plot; a cancel or a second finger
                // ends it.
                if (action != MotionEvent.ACTION_CANCEL
                        && action != MotionEvent.ACTION_POINTER_DOWN) return gestureStart >= 0;
                clearGesture();
                return true;
            }
            if (getKind().equals("web") && isInteractive()) {
                int action = event.getActionMasked();
                // A cancel, a second finger or any multi-pointer event abandons the link gesture.
                if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_POINTER_DOWN
                        || event.getPointerCount() != 1) {
                    clearGesture();
                    return true;
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    gestureStart = nodeAt(event.getX(), event.getY());
                    // Pressing a node stops the parent from intercepting, so the drag to the
                    // target node is not taken as a scroll.
                    if (gestureStart >= 0 && getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return gestureStart >= 0;
                }
                if (action != MotionEvent.ACTION_UP) return gestureStart >= 0;
                int source = gestureStart, target = nodeAt(event.getX(), event.getY());
                clearGesture();
                if (source < 0 || target < 0) return true;
                performClick();
                // Releasing on the start node behaves like tapping it; releasing on another node
                // links start to target and drops any pending tap selection.
                if (source == target) selectNode(target);
                else {
                    connectNodes(source, target);
                    selectedNode = -1;
                    refresh();
                }
                return true;
            }
            // Non-interactive web rounds and the classify kind do not claim touches.
            clearGesture();
            return false;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing window focus abandons any gesture in progress.
            if (!hasFocus) clearGesture();
        }

        @Override
        public void onDetachedFromWindow() {
            clearGesture();
            super.onDetachedFromWindow();
        }

        /**
         * Recomputes the cached sets that onDraw reads; for habitat it also rebuilds the content
         * description, listing each need as present or missing once the values have been run.
         */
        public void describe() {
            if (getKind().equals("habitat")) {
                providedResources = providedSet(currentRound(), getValues());
                StringBuilder access = new StringBuilder(formatString(R.string.zz_bi_board_access));
                JSONArray needs = currentRound().optJSONArray("needs");
                if (BioLabGameView.this.progress >= 0) {
                    for (int index = 0; index < needs.length(); index++) {
                        access.append("\n").append(formatString(providedResources.contains(needs.optInt(index))
                                        ? R.string.zz_habitat_resource_present
                                        : R.string.zz_habitat_resource_missing,
                                resourceName(needs.optInt(index))));
                    }
                }
                setContentDescription(access);
            } else if (getKind().equals("web")) {
                reachedNodes = reachableNodes(currentRound(), getValues());
            }
        }
    }
}
