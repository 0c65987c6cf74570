/*
 * Runs a multi-round puzzle screen. Rounds come from a JSON config, and the player's progress is a
 * JSON object holding the round index, the current answer array "values", an undo history,
 * listening and help flags, and clarification bit masks. A round is a listen round (deliver
 * objects to people), a place round (put objects on a 3x3 grid whose center cell is fixed) or a
 * flow round (open gates and record which flowers get water). It is drawn either by a dedicated
 * board view or by the inner BoardView plus generated buttons. Every player action builds a
 * candidate progress, checks it with isValidAnswer, pushes history and goes through
 * commitProgress, which saves through the session and rolls back on failure; refreshAll then
 * redraws from progress. Speech and animation callbacks carry an actionCount token and the
 * speaking flag, so any later action or cancelActivity turns a pending callback into a no-op.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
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

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkshopGameView extends LinearLayout {
    /**
     * speak reports true or false to onFinished. Callers treat false as failed playback and show
     * the voice-failure message. stop is called by cancelActivity on every cancel, and close only
     * when this view owns the engine.
     */
    public interface SpeechEngine { void speak(String text, Consumer<Boolean> onFinished); void close(); void stop(); }
    /**
     * progress is not final because normalizeProgress may replace it and commitProgress restores
     * the snapshot on a failed save. Callbacks therefore read it through the field on each call
     * and never keep their own reference.
     */
    public final JSONObject gameConfig; public JSONObject progress; public final GameSaver.SortGameHost session; public SpeechEngine speaker;
    /**
     * ownsSpeaker is set only by the four-argument constructor. When it is true, detaching closes
     * the engine and reattaching builds a new TranslatorSpeechEngine.
     */
    public final DragController dragController; public final AutoHearTrigger idleTimer; public boolean ownsSpeaker;
    /**
     * Each refresh path nulls the board fields it does not build. Other methods test these fields
     * for null to tell which presentation is on the stage: speakRound and showFeedback look at
     * placeBoard, and setFeedback and showFeedback look at listenBoard.
     */
    public final SpriteRenderer paperTexture = new SpriteRenderer(getContext()); public BoardView board; public PlaceBoardView placeBoard; public ListenBoardView listenBoard; public FlowBoardView flowBoard; public PairingBoard deliveryBoard;
    /**
     * These caches are filled lazily by getObjectDrawable and getPersonDrawable and indexed by the
     * object or person id taken from the round. The array sizes bound those ids to 0..6 for
     * objects and 0..3 for people.
     */
    public final Drawable[] objectDrawables = new Drawable[7]; public final Drawable[] personDrawables = new Drawable[4]; public final Drawable hatDrawable = new GamePropDrawable(getContext(), "hat");
    /**
     * selectedIndex -1 means no object is selected, and dragTarget -1 means no node is under a
     * drag. lastRound starts at -1 so the first refresh always builds the stage. actionCount is
     * the token every speech or run callback compares against. extrasShown controls whether the
     * "sc-extra" panel is visible.
     */
    public int selectedIndex = -1; public int actionCount; public int lastRound = -1; public int dragTarget = -1; public boolean speaking; public boolean detached; public boolean windowFocused = true; public boolean extrasShown;
    /**
     * pulseScale multiplies the selected object's drawn size while selectAnimator runs.
     * animProgress is the run animation's fraction from 0 to 1. A non-null runAnimator is how
     * BoardView and the flow controller detect that a run is in progress.
     */
    public float pulseScale = 1; public ValueAnimator selectAnimator; public ValueAnimator runAnimator; public float animProgress;

    public WorkshopGameView(Context context, JSONObject config, JSONObject progress, GameSaver.SortGameHost session) {
        this(context, config, progress, session, new TranslatorSpeechEngine(context));
        // This is set only after the other constructor has finished, including its first
        // refreshAll. Ownership is first consulted on detach, so the late assignment is enough.
        ownsSpeaker = true;
    }

    public WorkshopGameView(Context context, JSONObject config, JSONObject progress, GameSaver.SortGameHost session, SpeechEngine speaker) {
        // The incoming progress is passed through StateMerger.migrateRoundPlan before anything
        // reads it. All later reads go through the progress field.
        super(context); gameConfig = config; this.progress = StateMerger.migrateRoundPlan(config, progress); this.session = session; this.speaker = speaker;
        // The layout has to be inflated into this view before any findViewById below, because
        // every button and text id lives in it.
        setOrientation(VERTICAL); LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        dragController = new DragController(this, "scene");
        // Speech counts as interactive when the game runs independentInApp or belongs to the place
        // family. The idle trigger's callback cancels activity without releasing the drag
        // controller (the false argument).
        boolean interactiveSpeech = config.optBoolean("independentInApp") || "place".equals(config.optString("family"));
        idleTimer = new AutoHearTrigger(this, interactiveSpeech, () -> cancelActivity(false));
        // normalizeProgress has to run before the buttons and refreshAll. They read round, values
        // and history from progress, and the undo check needs history to be an array.
        normalizeProgress();
        for (int id : new int[] {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check}) styleButton((TextView) findViewById(id));
        // The hear button is a toggle: while speech is running it stops it, otherwise it speaks
        // the round prompt.
        findViewById(R.id.workshop_hear).setOnClickListener(view -> { if (speaking) stopSpeech(); else speakPrompt(); });
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (!canInteract()) return;
            // For independent listening rounds the hint button shows the picture hint instead of
            // the text tip.
            if (gameConfig.optBoolean("independentInApp") && getKind().equals("listen")) { showPictureHint(); return; }
            // The help flag is recorded against a snapshot. The tip with prompt and explanation
            // appears only if the save succeeded, so a failed save shows the unsaved message
            // instead.
            JSONObject old = snapshotProgress(); putProgress("help", true);
            if (commitProgress(old, false)) dragController.showTip(getCurrentRound().optString("prompt") + "\n\n" + getCurrentRound().optString("explanation"));
        });
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undoLastMove());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> resetRound());
        findViewById(R.id.workshop_check).setOnClickListener(view -> checkAnswer());
        refreshAll();
    }

    /**
     * Loads a scene JSON asset through AssetLoader, passing "scene" as the game name.
     */
    public static JSONObject loadSceneJson(Context context, String fileName) throws Exception { return AssetLoader.loadForestGame(context, "scene", fileName); }
    /**
     * Checks the shape of an answer for its round kind. The length must equal "initial", and every
     * entry must be an integral number, so 1.5 or a string fails. In a listen round each entry is
     * a person index from -1 to people-1. In a place round each entry is a cell from -1 to 8,
     * never 4, and placed cells must be distinct. Otherwise (flow) slot 0 must be at least 0, the
     * others at least -1, and every entry below 2^gates; with gates=3, [5,3,-1] passes and
     * [8,3,-1] fails. Finally a flow answer cannot have slot 2 recorded while slot 1 is empty.
     */
    public static boolean isValidAnswer(JSONObject round, JSONArray values) { if (values == null || values.length() != round.optJSONArray("initial").length()) return false; Set<Integer> gates = new HashSet<>(); for (int i = 0; i < values.length(); i++) { Object raw = values.opt(i); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) return false; int index = values.optInt(i); String kind = round.optString("kind"); if (kind.equals("listen") ? index < -1 || index >= round.optJSONArray("people").length() : kind.equals("place") ? index < -1 || index > 8 || index == 4 || index >= 0 && !gates.add(index) : (i == 0 ? index < 0 : index < -1) || index >= (1 << round.optInt("gates"))) return false; } return !round.optString("kind").equals("flow") || values.optInt(2) < 0 || values.optInt(1) >= 0; }
    /**
     * Decides whether a valid answer wins. Listen must match "solution" exactly. Place needs every
     * object on a cell, and each rule [a, b, kind] must hold between object a and object b, where
     * a negative b means the center cell 4. Flow needs both records filled and different, current
     * gates equal to the second record, and the flowers watered by the second record to match
     * "target" exactly (1 means watered).
     */
    public static boolean isSolved(JSONObject round, JSONArray values) { if (!isValidAnswer(round, values)) return false; String kind = round.optString("kind"); if (kind.equals("listen")) { for (int i = 0; i < values.length(); i++) if (values.optInt(i) != round.optJSONArray("solution").optInt(i)) return false; return true; } if (kind.equals("place")) { for (int i = 0; i < values.length(); i++) if (values.optInt(i) < 0) return false; JSONArray rules = round.optJSONArray("rules"); for (int i = 0; i < rules.length(); i++) { JSONArray rule = rules.optJSONArray(i); if (!isRuleSatisfied(values.optInt(rule.optInt(0)), rule.optInt(1) < 0 ? 4 : values.optInt(rule.optInt(1)), rule.optInt(2))) return false; } return true; } if (values.optInt(1) < 0 || values.optInt(2) < 0 || values.optInt(1) == values.optInt(2) || values.optInt(0) != values.optInt(2)) return false; boolean[] watered = getPathCoverage(round, values.optInt(2)); for (int i = 0; i < watered.length; i++) if (watered[i] != (round.optJSONArray("target").optInt(i) == 1)) return false; return true; }
    /**
     * "paths" holds one entry per flower, each a list of branches, and each branch a list of gate
     * bit numbers. A flower is watered when at least one branch has all its gates open in value.
     * With paths [[[0,1],[2]]], value 3 opens gates 0 and 1 and waters the flower, value 4 waters
     * it through gate 2, and value 1 leaves it dry. A branch with no gates counts as covered.
     */
    public static boolean[] getPathCoverage(JSONObject round, int value) { JSONArray routes = round.optJSONArray("paths"); boolean[] watered = new boolean[routes.length()]; for (int i = 0; i < routes.length(); i++) { JSONArray branches = routes.optJSONArray(i); for (int j = 0; j < branches.length(); j++) { JSONArray positions = branches.optJSONArray(j); boolean covered = true; for (int k = 0; k < positions.length(); k++) covered &= (1 << positions.optInt(k) & value) != 0; watered[i] |= covered; } } return watered; }
    /**
     * Cells are numbered row-major on a 3x3 grid, so row = cell/3 and column = cell%3. Kind 0
     * requires first above second, 1 below, 2 left of, and any other kind right of. For example,
     * cell 0 against the center cell 4 with kind 0 compares rows 0 < 1 and holds.
     */
    public static boolean isRuleSatisfied(int first, int second, int kind) { int fr = first / 3, fc = first % 3, sr = second / 3, sc = second % 3; if (kind == 0) return fr < sr; if (kind == 1) return fr > sr; if (kind == 2) return fc < sc; return fc > sc; }

    /**
     * Every touch-down counts as activity for the idle trigger. On place boards a touch-down also
     * interrupts running speech. The event is still dispatched normally afterwards.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { idleTimer.markHeard(); if (placeBoard != null && speaking) stopSpeech(); } return super.dispatchTouchEvent(event); }
    public void stopSpeech() { cancelActivity(true); }
    /**
     * Increments actionCount so every pending speech or animation callback sees a stale token and
     * returns. It also cancels both animators and restores pulseScale. stopSpeech=true releases
     * the drag controller, while idle or focus loss only resets its panel. The UI is redrawn only
     * if speech was running and the view is attached, since otherwise nothing shown depends on
     * speaking.
     */
    public void cancelActivity(boolean stopSpeech) { if (placeBoard != null) placeBoard.clearPress(); if (listenBoard != null) listenBoard.resetTouch(); boolean wasSpeaking = speaking; actionCount++; speaking = false; if (runAnimator != null) { runAnimator.cancel(); runAnimator = null; } speaker.stop(); if (stopSpeech) dragController.release(); else dragController.resetPanel(); if (selectAnimator != null) { selectAnimator.cancel(); selectAnimator = null; } pulseScale = 1; if (wasSpeaking && !detached) refreshAll(); }
    /**
     * onDetachedFromWindow closes an owned engine, so an owned engine is rebuilt when the view
     * comes back. The refresh picks up anything that changed while detached.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); if (detached && ownsSpeaker) speaker = new TranslatorSpeechEngine(getContext()); detached = false; refreshAll(); }
    /**
     * detached is set before stopSpeech, so cancelActivity skips its refresh, and pending
     * callbacks also check detached. Only an engine this view created is closed.
     */
    @Override public void onDetachedFromWindow() { detached = true; stopSpeech(); if (ownsSpeaker) speaker.close(); super.onDetachedFromWindow(); }
    /**
     * Losing focus cancels activity (canInteract also needs focus). Regaining focus redraws so the
     * enabled states come back.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); windowFocused = hasWindowFocus; if (!hasWindowFocus) cancelActivity(false); else if (!detached) refreshAll(); }
    public final void normalizeProgress() {
        // A round index outside the configured rounds discards the whole progress. Reads of
        // "round" then default to 0, so the player restarts from the first round.
        if (progress.optInt("round") < 0 || progress.optInt("round") >= gameConfig.optJSONArray("rounds").length()) progress = new JSONObject();
        // StateMerger.upgradeTeaching is handed the current round, the progress and the listed
        // keys before those keys are validated below.
        StateMerger.upgradeTeaching(getCurrentRound(), progress, "values", "history", "roundPassed", "completed", "heard", "textHelp", "help");
        // An invalid or missing answer is replaced by the round's initial layout, and the heard
        // and text-help flags are cleared with it.
        if (!isValidAnswer(getCurrentRound(), getValues())) { putProgress("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial"))); putProgress("heard", false); putProgress("textHelp", false); }
        // Raw values are kept alongside optInt so the check below can reject stored values that
        // are not whole numbers, such as 1.5 or a string.
        Object rawSeen = progress.opt("clarificationSeen"); Object rawHeard = progress.opt("clarificationHeard"); int seen = progress.optInt("clarificationSeen"), heard = progress.optInt("clarificationHeard"), required = clarificationMask();
        // The clarification masks must be non-negative integers, with seen a subset of the round's
        // required bits and heard a subset of seen; otherwise both reset to 0. With two
        // clarifications required=3: seen=5 has bit 2 outside and resets, and seen=1 with heard=2
        // resets because heard exceeds seen.
        if (rawSeen != null && (!(rawSeen instanceof Number) || ((Number) rawSeen).doubleValue() != seen) || rawHeard != null && (!(rawHeard instanceof Number) || ((Number) rawHeard).doubleValue() != heard) || seen < 0 || (~required & seen) != 0 || heard < 0 || (~seen & heard) != 0) { putProgress("clarificationSeen", 0); putProgress("clarificationHeard", 0); }
        // History keeps at most the last 50 entries and drops any that are not valid answers for
        // this round. Undo therefore cannot restore a malformed array.
        JSONArray oldHistory = progress.optJSONArray("history"), history = new JSONArray(); if (oldHistory != null) for (int i = Math.max(0, oldHistory.length() - 50); i < oldHistory.length(); i++) if (isValidAnswer(getCurrentRound(), oldHistory.optJSONArray(i))) history.put(oldHistory.optJSONArray(i)); putProgress("history", history);
        // A stored pass or completion that the current values do not earn is withdrawn.
        if (!isRoundSolved()) { putProgress("completed", false); putProgress("roundPassed", false); }
        // completed is only allowed on the last round.
        if (progress.optInt("round") != gameConfig.optJSONArray("rounds").length() - 1) putProgress("completed", false);
    }

    public final void refreshAll() {
        // Place rounds with a valid scene, picture-listening rounds and picture-flow rounds each
        // have their own refresh path and return early. Every path passed over nulls that board's
        // field, so later code does not address a stale board.
        if (PlaceBoardView.isValidScene(getCurrentRound())) { refreshPlaceUi(); return; }
        placeBoard = null; if (getCurrentRound().optBoolean("visualListen254")) { refreshListenUi(); return; } listenBoard = null; if (getCurrentRound().optBoolean("visualFlow238")) { refreshFlowUi(); return; } flowBoard = null;
        // Loads the prop sheet and warms the drawable caches for every object and, in listen
        // rounds, every person, so onDraw only reads cached drawables.
        if (!getKind().equals("flow")) { GamePropDrawable.loadSheet(getContext()); for (int i = 0; i < getCurrentRound().optJSONArray("objects").length(); i++) getObjectDrawable(getCurrentRound().optJSONArray("objects").optInt(i)); if (getKind().equals("listen")) for (int i = 0; i < getCurrentRound().optJSONArray("people").length(); i++) getPersonDrawable(getCurrentRound().optJSONArray("people").optInt(i)); }
        // For place and flow rounds the prompt is cut at the first "。". Flow rounds add a step
        // line: first record when slot 1 is empty, compare when slot 2 holds a different record,
        // otherwise second record.
        String rule = getCurrentRound().optString("prompt"); if ((getKind().equals("place") || getKind().equals("flow")) && rule.contains("。")) rule = rule.substring(0, rule.indexOf("。")); if (getKind().equals("flow")) rule += "\n" + getLocalizedText(getValues().optInt(1) < 0 ? R.string.zz_xp_flow_first : getValues().optInt(2) >= 0 && getValues().optInt(1) != getValues().optInt(2) ? R.string.zz_xp_flow_compare : R.string.zz_xp_flow_second);
        ((TextView) findViewById(R.id.workshop_rule)).setText(getKind().equals("listen") ? getLocalizedText(gameConfig.optBoolean("independentInApp") ? R.string.zz_independent_listen_task : R.string.zz_scw_listen_task) : rule);
        ((TextView) findViewById(R.id.workshop_hear)).setText(speaking ? R.string.zz_xp_stop_voice : getKind().equals("listen") ? R.string.zz_sc_hear : R.string.zz_ct_hear);
        // Stage views are rebuilt only when the round changes; later refreshes just update state
        // on views found by tag. Changing tag strings here requires changing the matching lookups
        // below.
        if (lastRound != progress.optInt("round")) {
            // Round-scoped view state is cleared together with the rebuild so a new round never
            // starts with a shown extras panel or an old drag highlight.
            lastRound = progress.optInt("round"); extrasShown = false; dragTarget = -1;
            LinearLayout stage = (LinearLayout) findViewById(R.id.workshop_stage); stage.removeAllViews(); deliveryBoard = null; board = new BoardView();
            // The listen board height grows with the system font scale once it exceeds about 1.18
            // (scale × 0.85 > 1). At scale 1.5 the base height is multiplied by 1.275.
            int boardHeight = getKind().equals("listen") ? Math.round(dimenPixels(R.dimen.zz_scw_listen_board) * Math.max(1, getResources().getConfiguration().fontScale * .85f)) : dimenPixels(R.dimen.zz_xp_board);
            // A flow board is at least tall enough for every flower row at the widest branch
            // count. For 3 flowers with at most 2 branches the height is 3 × (2 × branch gap + row
            // gap) when that exceeds the base height.
            if (getKind().equals("flow")) { JSONArray paths = getCurrentRound().optJSONArray("paths"); int branches = 1; for (int i = 0; i < paths.length(); i++) branches = Math.max(branches, paths.optJSONArray(i).length()); boardHeight = Math.max(boardHeight, paths.length() * (branches * dimenPixels(R.dimen.zz_route_branch_gap) + dimenPixels(R.dimen.zz_route_row_gap))); }
            if (gameConfig.optBoolean("independentInApp") && getKind().equals("listen")) boardHeight = dimenPixels(R.dimen.zz_independent_delivery_board);
            if (getCurrentRound().optBoolean("visualDelivery187")) {
                // Picture delivery only accepts a listen round without clarifications. Any other
                // configuration fails fast with an exception during refresh.
                if (!getKind().equals("listen") || getCurrentRound().has("clarifications")) throw new IllegalArgumentException("Picture delivery requires an authored unambiguous listening round");
                // The delivery board works through this host: it reads values, may act only when
                // interaction is allowed and the prompt was heard or helped, and commits through
                // saveValues.
                deliveryBoard = new PairingBoard(getContext(), getCurrentRound().optJSONObject("deliveryPictures187"), new EarlySort.Host() {
                    @Override public JSONArray values() { return WorkshopGameView.this.getValues(); }
                    @Override public boolean isInteractive() { return canInteract() && isHeardOrHelped(); }
                    // saveValues may refuse or fail to save. The commit reports success only when
                    // the stored values now equal the requested ones.
                    @Override public boolean tryCommit(JSONArray values) { if (!isInteractive()) return false; saveValues(values); return values.toString().equals(values().toString()); }
                    @Override public void speak(String text) {}
                    // The delivery board's spoken feedback is shown as text only, and plain speak
                    // is ignored.
                    @Override public void speakFlush(String text, boolean retry) { setFeedback(text); }
                }, true);
                stage.addView(deliveryBoard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else { stage.addView(board, new LinearLayout.LayoutParams(MATCH_PARENT, boardHeight)); if (getKind().equals("flow")) buildFlowControls(stage); else buildSceneControls(stage); }
            // A hidden stop button tagged "sc-stop" is added to every rebuilt generic stage.
            addButton(getLocalizedText(R.string.zz_xp_stop_voice), "sc-stop", stage, () -> { stopSpeech(); showFeedback(R.string.zz_sc_stopped); }, false).setVisibility(GONE);
        }
        // Updates the tagged controls in place. Delivery boards get the solution as answers only
        // while inline help applies. Flow gate buttons read bit i of slot 0 for open or closed
        // state, and the two record captions describe each recorded gate mask and the flowers it
        // waters. Scene controls update selection, per-item descriptions (source, person delivered
        // to, or 1-based cell), destination or cell buttons (cell 4 never enabled), and the return
        // button, which needs a placed selection.
        boolean enabled = canInteract(); if (deliveryBoard != null) deliveryBoard.setAnswers(needsInlineHelp() ? getCurrentRound().optJSONArray("solution") : null); else if (getKind().equals("flow")) { for (int i = 0; i < getCurrentRound().optInt("gates"); i++) { TextView v = (TextView) findViewWithTag("sc-gate:" + i); v.setContentDescription(getLocalizedText(R.string.zz_sc_gate, i + 1, getLocalizedText((getValues().optInt(0) & 1 << i) != 0 ? R.string.zz_sc_open : R.string.zz_sc_closed))); v.setText(getLocalizedText(R.string.zz_xp_gate, i + 1, getLocalizedText((getValues().optInt(0) & 1 << i) != 0 ? R.string.zz_sc_open : R.string.zz_sc_closed))); v.setSelected((getValues().optInt(0) & 1 << i) != 0); v.setEnabled(enabled); } findViewWithTag("sc-run").setEnabled(enabled); findViewWithTag("sc-clear").setEnabled(enabled); for (int i = 1; i < 3; i++) { String tag = "sc-record:" + i; String text = getValues().optInt(i) < 0 ? getLocalizedText(R.string.zz_xp_record_wait, getLocalizedText(i == 1 ? R.string.zz_sc_first : R.string.zz_sc_last)) : getLocalizedText(R.string.zz_sc_record, getLocalizedText(i == 1 ? R.string.zz_sc_first : R.string.zz_sc_last), describeGates(getValues().optInt(i)), describeWatering(getValues().optInt(i))); setTaggedText(tag, text); } } else { int selected = selectedIndex; setTaggedText("sc-selected", selected < 0 ? getLocalizedText(R.string.zz_xp_pick_scene) : getLocalizedText(R.string.zz_xp_selected_item, getObjectName(selected))); for (int i = 0; i < getValues().length(); i++) { TextView item = (TextView) findViewWithTag("sc-item:" + i); item.setSelected(i == selectedIndex); item.setEnabled(enabled); int place = getValues().optInt(i); item.setContentDescription(place < 0 ? getLocalizedText(R.string.zz_sc_source, getObjectName(i)) : getKind().equals("listen") ? getLocalizedText(R.string.zz_sc_delivery, getObjectName(i), getPersonName(place)) : getLocalizedText(R.string.zz_sc_place, getObjectName(i), place + 1)); } findViewWithTag("sc-extra").setVisibility(extrasShown ? VISIBLE : GONE); if (getKind().equals("listen")) { TextView instruction = (TextView) findViewWithTag("sc-instruction"); instruction.setText(getSpokenPrompt()); instruction.setVisibility(progress.optBoolean("textHelp") ? VISIBLE : GONE); findViewWithTag("sc-help").setEnabled(enabled); for (int i = 0; i < getCurrentRound().optJSONArray("people").length(); i++) findViewWithTag("sc-dest:" + i).setEnabled(enabled); } else for (int i = 0; i < 9; i++) findViewWithTag("sc-cell:" + i).setEnabled(enabled && i != 4); findViewWithTag("sc-return").setEnabled(enabled && selectedIndex >= 0 && getValues().optInt(selectedIndex) >= 0); }
        // Independent listen rounds mark tray items whose solution places them, while inline help
        // applies, and always hide the text instruction.
        if (deliveryBoard == null && getKind().equals("listen") && gameConfig.optBoolean("independentInApp")) { for (int i = 0; i < getValues().length(); i++) findViewWithTag("sc-item:" + i).setActivated(needsInlineHelp() && getCurrentRound().optJSONArray("solution").optInt(i, -1) >= 0); findViewWithTag("sc-instruction").setVisibility(GONE); }
        // The idle trigger runs only while the round is unpassed, the game unfinished and the
        // session active.
        idleTimer.update(progress.optInt("round"), !progress.optBoolean("roundPassed") && !progress.optBoolean("completed") && session.isActive());
        JSONArray clarifications = getCurrentRound().optJSONArray("clarifications");
        // Each clarification's answer text becomes visible once its bit is set in
        // clarificationSeen. Missing views are skipped because only scene-control stages create
        // them.
        for (int i = 0; clarifications != null && i < clarifications.length(); i++) { View option = findViewWithTag("sc-clarify:" + i); if (option != null) option.setEnabled(enabled); TextView answer = (TextView) findViewWithTag("sc-answer:" + i); if (answer != null) { boolean shown = (progress.optInt("clarificationSeen") & 1 << i) != 0; answer.setText(shown ? clarifications.optJSONObject(i).optString("answer") : ""); answer.setVisibility(shown ? VISIBLE : GONE); } }
        // Undo needs history, and hear stays usable until the game completes even while other
        // controls are disabled. When hearing is still required, the check button is relabelled as
        // hear, because checkAnswer then speaks the prompt.
        board.invalidate(); findViewById(R.id.workshop_undo).setEnabled(enabled && progress.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(enabled); findViewById(R.id.workshop_hear).setEnabled(!progress.optBoolean("completed")); findViewById(R.id.workshop_hint).setEnabled(enabled); dragController.updateRound(progress.optInt("round"), gameConfig.optJSONArray("rounds").length(), progress.optBoolean("roundPassed"), progress.optBoolean("completed"), speaking); if (needsHearing()) ((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_sc_hear);
    }

    public final void refreshPlaceUi() {
        if (lastRound != progress.optInt("round")) {
            // rowToken and the holder array tie the board's callbacks to the round and instance
            // that created them. After a round change or rebuild, an old board's callbacks report
            // not interactive.
            lastRound = progress.optInt("round"); board = null; deliveryBoard = null; flowBoard = null; listenBoard = null; LinearLayout stage = (LinearLayout) findViewById(R.id.workshop_stage); stage.removeAllViews(); int rowToken = progress.optInt("round"); final PlaceBoardView[] holder = new PlaceBoardView[1];
            PlaceBoardView visual = new PlaceBoardView(getContext(), getCurrentRound(), new PlaceBoardView.Callbacks() {
                @Override public boolean canInteract() { return placeBoard == holder[0] && rowToken == progress.optInt("round") && WorkshopGameView.this.canInteract() && !progress.optBoolean("roundPassed"); }
                // Moving an object onto an occupied cell swaps: the occupant takes the mover's
                // previous cell. With values [0,2], moving object 0 to cell 2 gives [2,0]; moving
                // an unplaced object (-1) there sends the occupant back to -1. Success is judged
                // by whether the stored values equal the request after saveValues.
                @Override public boolean canPlace(int object, int target) { if (!canInteract() || object < 0 || object >= values().length() || target < -1 || target > 8 || target == 4) return false; JSONArray old = PlayLabWorkshopView.copyArray(values()); int previous = old.optInt(object, -1); try { if (target >= 0) for (int i = 0; i < old.length(); i++) if (i != object && old.optInt(i) == target) old.put(i, previous); old.put(object, target); } catch (JSONException ignored) { return false; } saveValues(old); return old.toString().equals(values().toString()); }
                @Override public void onRuleTapped(int rule) { if (canInteract()) speakRule(rule); }
                // A passed round locks the board only for the round it was built for.
                @Override public boolean isLocked() { return rowToken == progress.optInt("round") && progress.optBoolean("roundPassed"); }
                @Override public JSONArray values() { return WorkshopGameView.this.getValues(); }
            }); holder[0] = visual; placeBoard = visual; stage.addView(visual, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // A single rule is shown as its own sentence, while several show a generic task line; the
        // content description always lists all rules. Place controls are also disabled after the
        // round is passed, unlike the generic path.
        TextView ruleText = (TextView) findViewById(R.id.workshop_rule); ruleText.setText(getCurrentRound().optJSONArray("rules").length() == 1 ? PlaceBoardView.describeRule(getContext(), getCurrentRound(), 0) : getLocalizedText(R.string.zz_place_task)); ruleText.setContentDescription(PlaceBoardView.describeRules(getContext(), getCurrentRound())); placeBoard.refreshItems(); boolean enabled = canInteract() && !progress.optBoolean("roundPassed"); findViewById(R.id.workshop_undo).setEnabled(enabled && progress.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(enabled); findViewById(R.id.workshop_hint).setEnabled(enabled); findViewById(R.id.workshop_hear).setEnabled(!progress.optBoolean("completed")); ((TextView) findViewById(R.id.workshop_hear)).setText(speaking ? R.string.zz_xp_stop_voice : R.string.zz_ct_hear); dragController.updateRound(progress.optInt("round"), gameConfig.optJSONArray("rounds").length(), progress.optBoolean("roundPassed"), progress.optBoolean("completed"), speaking); idleTimer.update(progress.optInt("round"), !progress.optBoolean("roundPassed") && !progress.optBoolean("completed") && session.isActive());
    }
    public final void refreshFlowUi() {
        // The flow controller's toggle flips only bit 0 of the gate mask. clear empties both
        // records through saveValues, so it is validated and undoable. run starts the same
        // animation as the run button, and the board reads fill progress and filling state from
        // this view.
        if (lastRound != progress.optInt("round")) { lastRound = progress.optInt("round"); board = null; deliveryBoard = null; LinearLayout stage = (LinearLayout) findViewById(R.id.workshop_stage); stage.removeAllViews(); int rowToken = progress.optInt("round"); stage.addView(flowBoard = new FlowBoardView(getContext(), getCurrentRound(), new FlowBoardView.FlowController() { @Override public boolean isPlayable() { return rowToken == progress.optInt("round") && canInteract(); } @Override public float getFillLevel() { return animProgress; } @Override public boolean isFilling() { return runAnimator != null; } @Override public JSONArray values() { return WorkshopGameView.this.getValues(); } @Override public void toggle() { if (isPlayable()) WorkshopGameView.this.writeSlot(0, values().optInt(0) ^ 1); } @Override public void clear() { if (!isPlayable()) return; JSONArray old = PlayLabWorkshopView.copyArray(values()); try { old.put(1, -1); old.put(2, -1); } catch (JSONException ignored) { return; } saveValues(old); } @Override public void run() { if (isPlayable()) startRunAnimation(); } }), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        // The board shows "displayPrompt" while accessibility services read the full "prompt".
        TextView prompt = (TextView) findViewById(R.id.workshop_rule); prompt.setText(getCurrentRound().optString("displayPrompt")); prompt.setContentDescription(getCurrentRound().optString("prompt")); TextView feedback = (TextView) findViewById(R.id.workshop_feedback); feedback.setBackground(new FeedbackVisuals.PaperDrawable(feedback, false)); flowBoard.updateState(); boolean enabled = canInteract(); findViewById(R.id.workshop_undo).setEnabled(enabled && progress.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(enabled); findViewById(R.id.workshop_hear).setEnabled(!progress.optBoolean("completed")); findViewById(R.id.workshop_hint).setEnabled(enabled); ((TextView) findViewById(R.id.workshop_hear)).setText(speaking ? R.string.zz_xp_stop_voice : R.string.zz_ct_hear); dragController.updateRound(progress.optInt("round"), gameConfig.optJSONArray("rounds").length(), progress.optBoolean("roundPassed"), progress.optBoolean("completed"), speaking); idleTimer.update(progress.optInt("round"), !progress.optBoolean("roundPassed") && !progress.optBoolean("completed") && session.isActive());
    }
    /**
     * The listening board may place an item only after the prompt was heard or helped and while
     * the round is unpassed. tryPlace reports success by rereading the stored slot. Clarification
     * taps go through selectClarification, which for these rounds speaks both question and answer.
     */
    public final void refreshListenUi() { if (lastRound != progress.optInt("round")) { lastRound = progress.optInt("round"); board = null; deliveryBoard = null; flowBoard = null; LinearLayout stage = (LinearLayout) findViewById(R.id.workshop_stage); stage.removeAllViews(); int rowToken = progress.optInt("round"); stage.addView(listenBoard = new ListenBoardView(getContext(), getCurrentRound(), new ListenBoardView.PanelHost() { @Override public boolean isAvailable() { return rowToken == progress.optInt("round") && canInteract() && !progress.optBoolean("roundPassed"); } @Override public int getPlacedMask() { return progress.optInt("clarificationHeard"); } @Override public boolean isGuiding() { return progress.optBoolean("heard") || progress.optBoolean("textHelp"); } @Override public boolean isActive() { return isHeardOrHelped(); } @Override public boolean isSolved() { return needsInlineHelp(); } @Override public boolean isClarified() { return areClarificationsDone(); } @Override public boolean isSpeaking() { return WorkshopGameView.this.speaking; } @Override public JSONArray values() { return WorkshopGameView.this.getValues(); } @Override public boolean tryPlace(int item, int person) { if (!isActive() || !isAvailable()) return false; writeSlot(item, person); return values().optInt(item) == person; } @Override public void onClarifyRequested(int index) { if (isAvailable()) selectClarification(index); } }), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        // Hear is disabled after passing the round as well as after completion. The prompt falls
        // back to a built-in line when "displayPrompt" is missing.
        TextView prompt = (TextView) findViewById(R.id.workshop_rule); prompt.setText(getCurrentRound().optString("displayPrompt", "听一听，送给谁")); prompt.setContentDescription(getCurrentRound().optString("prompt")); TextView feedback = (TextView) findViewById(R.id.workshop_feedback); feedback.setBackground(new FeedbackVisuals.PaperDrawable(feedback, false)); listenBoard.refreshState(); boolean enabled = canInteract() && !progress.optBoolean("roundPassed"); findViewById(R.id.workshop_undo).setEnabled(enabled && progress.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(enabled); findViewById(R.id.workshop_hint).setEnabled(enabled); findViewById(R.id.workshop_hear).setEnabled(!progress.optBoolean("completed") && !progress.optBoolean("roundPassed")); ((TextView) findViewById(R.id.workshop_hear)).setText(speaking ? R.string.zz_xp_stop_voice : R.string.zz_ct_hear); dragController.updateRound(progress.optInt("round"), gameConfig.optJSONArray("rounds").length(), progress.optBoolean("roundPassed"), progress.optBoolean("completed"), speaking); if (needsHearing()) ((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_sc_hear); idleTimer.update(progress.optInt("round"), !progress.optBoolean("roundPassed") && !progress.optBoolean("completed") && session.isActive()); }
    /**
     * Records the current gate mask into record 1 if it is empty, otherwise into record 2; gates
     * and slot are captured before the 900 ms fill animation starts. speaking=true blocks other
     * input meanwhile. On end, a stale token or detach drops the result. Otherwise the record is
     * written with a history entry and committed, and "recorded" feedback shows only if the save
     * worked.
     */
    public final void startRunAnimation() { if (!canInteract()) return; int token = ++actionCount, value = getValues().optInt(0), slot = getValues().optInt(1) < 0 ? 1 : 2; speaking = true; animProgress = 0; refreshAll(); runAnimator = ValueAnimator.ofFloat(0, 1); runAnimator.setDuration(900); runAnimator.addUpdateListener(animation -> { animProgress = (Float) animation.getAnimatedValue(); if (board != null) board.invalidate(); if (flowBoard != null) flowBoard.refreshBoard(); }); runAnimator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) { if (token != actionCount || detached) return; speaking = false; runAnimator = null; if (!session.isActive()) { refreshAll(); return; } JSONObject old = snapshotProgress(); pushHistory(); JSONArray nextValues = PlayLabWorkshopView.copyArray(getValues()); try { nextValues.put(slot, value); } catch (JSONException ignored) { return; } putProgress("values", nextValues); putProgress("roundPassed", false); boolean saved = commitProgress(old, false); refreshAll(); if (saved) showFeedback(R.string.zz_sc_recorded); } }); runAnimator.start(); }
    /**
     * Hearing is required only in unfinished listen rounds where neither the spoken prompt nor
     * text help has been used.
     */
    public final boolean needsHearing() { return getKind().equals("listen") && !progress.optBoolean("completed") && !progress.optBoolean("roundPassed") && !progress.optBoolean("heard") && !progress.optBoolean("textHelp"); }
    /**
     * Listening placement unlocks only after every required clarification and either hearing the
     * prompt or taking text help.
     */
    public final boolean isHeardOrHelped() { return areClarificationsDone() && (progress.optBoolean("heard") || progress.optBoolean("textHelp")); }
    /**
     * Inline help marks the answer only in independent mode, after text help and clarifications,
     * and until the round is passed.
     */
    public final boolean needsInlineHelp() { return areClarificationsDone() && gameConfig.optBoolean("independentInApp") && progress.optBoolean("textHelp") && !progress.optBoolean("roundPassed"); }
    /**
     * Sets both help flags in one commit. The picture hint is shown only if the save succeeded,
     * otherwise commitProgress has already restored progress and shown the unsaved message.
     */
    public final void showPictureHint() { if (!canInteract()) return; JSONObject old = snapshotProgress(); putProgress("help", true); putProgress("textHelp", true); if (commitProgress(old, false)) { refreshAll(); showFeedback(R.string.zz_independent_picture_hint); } }
    /**
     * Gate buttons are laid out two per row. Gate j flips bit j of slot 0 through writeSlot, so
     * each toggle is validated and recorded in history. Run, clear and the two record captions
     * follow, and refreshAll fills the captions by tag.
     */
    public final void buildFlowControls(LinearLayout parent) { parent.addView(createLabel(getLocalizedText(R.string.zz_route_toggle_hint))); for (int i = 0; i < getCurrentRound().optInt("gates"); i += 2) { LinearLayout row = addRow(parent); for (int j = i; j < Math.min(i + 2, getCurrentRound().optInt("gates")); j++) { final int bit = j; addButton("", "sc-gate:" + j, row, () -> writeSlot(0, getValues().optInt(0) ^ 1 << bit), true).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_route_button_text)); } } LinearLayout row = addRow(parent); addButton(getLocalizedText(R.string.zz_route_run), "sc-run", row, this::startRunAnimation, true); addButton(getLocalizedText(R.string.zz_route_clear), "sc-clear", row, () -> { JSONArray next = PlayLabWorkshopView.copyArray(getValues()); try { next.put(1, -1); next.put(2, -1); } catch (JSONException ignored) { return; } saveValues(next); }, true); for (int i = 1; i < 3; i++) { TextView record = createLabel(""); record.setTag("sc-record:" + i); record.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption)); parent.addView(record); } }
    /**
     * Builds a per-flower list for a gate mask from getPathCoverage, numbering flowers from 1 and
     * joining them with "、".
     */
    public final String describeWatering(int value) { boolean[] watered = getPathCoverage(getCurrentRound(), value); StringBuilder result = new StringBuilder(); for (int i = 0; i < watered.length; i++) { if (i > 0) result.append("、"); result.append(getLocalizedText(R.string.zz_sc_flower, i + 1, getLocalizedText(watered[i] ? R.string.zz_sc_water : R.string.zz_sc_dry))); } return result.toString(); }
    /**
     * Lists every gate with its 1-based number and open or closed state read from bit i of the
     * mask, separated by " · ".
     */
    public final String describeGates(int value) { StringBuilder result = new StringBuilder(); for (int i = 0; i < getCurrentRound().optInt("gates"); i++) { if (i > 0) result.append(" · "); result.append(i + 1).append(getLocalizedText((1 << i & value) != 0 ? R.string.zz_sc_open : R.string.zz_sc_closed)); } return result.toString(); }
    public final void speakPrompt() {
        // A fresh token and the current round are captured. Any later action or a round change
        // makes the completion callback ignore the result. Picture-listening rounds clear the
        // feedback instead of showing the speaking message.
        if (!canInteract()) return; int token = ++actionCount, round = progress.optInt("round"); speaking = true; refreshAll(); if (getCurrentRound().optBoolean("visualListen254")) setFeedback(""); else showFeedback(R.string.zz_sc_speaking);
        speakRound(token, heard -> {
            // Stale token, detach or a changed round discards the result without touching
            // speaking, because the newer action owns that flag.
            if (token != actionCount || detached || round != progress.optInt("round")) return;
            speaking = false;
            if (!session.isActive()) { refreshAll(); return; }
            // A failed playback leaves "heard" unset, so a listen round still needs hearing.
            if (!heard) { refreshAll(); showFeedback(R.string.zz_sc_voice_fail); return; }
            // Only listen rounds record "heard"; other kinds still commit, which syncs round
            // state, but change nothing else.
            JSONObject old = snapshotProgress(); if (getKind().equals("listen")) putProgress("heard", true); boolean saved = commitProgress(old, false); refreshAll();
            if (saved) { if (getCurrentRound().optBoolean("visualListen254")) { setFeedback(""); return; } showFeedback(gameConfig.optBoolean("independentInApp") ? R.string.zz_independent_heard : R.string.zz_sc_heard); }
        });
    }
    public final void speakRule(int index) {
        // Speaks one rule text from a place-board tap under the same token and round guard as the
        // prompt.
        if (!canInteract()) return; int token = ++actionCount, round = progress.optInt("round"); speaking = true; refreshAll();
        // Nothing is saved here; a failed playback only shows the voice-failure message.
        speaker.speak(PlaceBoardView.describeRule(getContext(), getCurrentRound(), index), heard -> { if (token != actionCount || detached || round != progress.optInt("round")) return; speaking = false; refreshAll(); if (!heard) showFeedback(R.string.zz_sc_voice_fail); });
    }
    /**
     * Place boards speak their rules one at a time through speakRuleStep, which adds the gesture
     * hint in round 0. Two rules in round 0 give three utterances. Each step checks the token and
     * stops on the first failed playback, reporting false, and reports true after the last line.
     * Other kinds speak the listen prompt, "speech238" for picture flow, or "prompt".
     */
    public final void speakRound(int token, Consumer<Boolean> consumer) { if (placeBoard != null) { speakRuleStep(0, token, consumer); return; } speaker.speak(getKind().equals("listen") ? getSpokenPrompt() : getCurrentRound().optString(getCurrentRound().optBoolean("visualFlow238") ? "speech238" : "prompt"), consumer); }
    // Speaks each rule in turn; the first round also speaks the gesture hint at the end.
    public final void speakRuleStep(int ruleIndex, int token, Consumer<Boolean> consumer) { if (token != actionCount || detached || !session.isActive()) return; int rules = getCurrentRound().optJSONArray("rules").length(); int count = rules + (progress.optInt("round") == 0 ? 1 : 0); if (ruleIndex >= count) { consumer.accept(true); return; } String line = ruleIndex < rules ? PlaceBoardView.describeRule(getContext(), getCurrentRound(), ruleIndex) : getLocalizedText(R.string.zz_place_gesture); speaker.speak(line, heard -> { if (token != actionCount || detached) return; if (!heard) consumer.accept(false); else speakRuleStep(ruleIndex + 1, token, consumer); }); }
    /**
     * Every player action is gated here: focus, attachment, no speech or animation running, an
     * active session, and an unfinished game.
     */
    public final boolean canInteract() { return windowFocused && !detached && !speaking && session.isActive() && !progress.optBoolean("completed"); }
    /**
     * Until all clarifications are done, "ambiguousSpeech" is spoken when present, otherwise
     * "speech".
     */
    public final String getSpokenPrompt() { return areClarificationsDone() ? getCurrentRound().optString("speech") : getCurrentRound().optString("ambiguousSpeech", getCurrentRound().optString("speech")); }
    /**
     * Listen rounds must be heard or helped first, a selection is required, and place rounds never
     * accept the center cell. Placing onto an occupied cell swaps as in the place board. The pulse
     * animation runs only if the stored value actually changed, the view is attached and
     * animations are enabled; it grows the selected object from 0.35 to full size over 220 ms.
     */
    public final void placeSelected(int target) { if (!canInteract()) return; if (getKind().equals("listen") && !isHeardOrHelped()) { showFeedback(R.string.zz_sc_need_hear); return; } if (selectedIndex < 0) { showFeedback(R.string.zz_sc_pick); return; } if (getKind().equals("place") && target == 4) return; JSONArray next = PlayLabWorkshopView.copyArray(getValues()); try { if (getKind().equals("place") && target >= 0) for (int i = 0; i < next.length(); i++) if (i != selectedIndex && next.optInt(i) == target) next.put(i, next.optInt(selectedIndex)); next.put(selectedIndex, target); } catch (JSONException ignored) { return; } int before = getValues().optInt(selectedIndex); saveValues(next); if (getValues().optInt(selectedIndex) != before && isAttachedToWindow() && PanelHelper.areAnimationsEnabled()) { if (selectAnimator != null) selectAnimator.cancel(); selectAnimator = ValueAnimator.ofFloat(.35f, 1); selectAnimator.setDuration(220); selectAnimator.addUpdateListener(animation -> { pulseScale = (Float) animation.getAnimatedValue(); board.invalidate(); }); selectAnimator.start(); } }
    /**
     * With roundPassed set, check advances: it moves to the next round, resets values to that
     * round's "initial" and clears history and round flags. Otherwise an unsolved answer gets
     * kind-specific retry feedback. A solved answer stores the clarification seen, heard and
     * required masks under the round number in "clarificationEvidence", sets roundPassed, and sets
     * completed on the last round. Success feedback and the pulse on the active board follow only
     * a successful save.
     */
    public final void checkAnswer() { if (!canInteract()) return; if (needsHearing()) { speakPrompt(); return; } JSONObject old = snapshotProgress(); boolean advancing = progress.optBoolean("roundPassed"); if (advancing) { putProgress("round", progress.optInt("round") + 1); putProgress("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial"))); putProgress("history", new JSONArray()); putProgress("heard", false); putProgress("textHelp", false); putProgress("clarificationSeen", 0); putProgress("clarificationHeard", 0); putProgress("roundPassed", false); selectedIndex = -1; boolean saved = commitProgress(old, false); refreshAll(); if (saved) setFeedback(""); return; } if (!isRoundSolved()) { showFeedback(getKind().equals("flow") ? R.string.zz_sc_flow_retry : getKind().equals("listen") && !isHeardOrHelped() ? R.string.zz_sc_need_hear : R.string.zz_pl_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; } boolean complete = progress.optInt("round") == gameConfig.optJSONArray("rounds").length() - 1; JSONObject evidence = progress.optJSONObject("clarificationEvidence"); if (evidence == null) evidence = new JSONObject(); JSONObject entry = new JSONObject(); PlayLabWorkshopView.putJson(entry, "seen", progress.optInt("clarificationSeen")); PlayLabWorkshopView.putJson(entry, "heard", progress.optInt("clarificationHeard")); PlayLabWorkshopView.putJson(entry, "required", clarificationMask()); PlayLabWorkshopView.putJson(evidence, Integer.toString(progress.optInt("round")), entry); putProgress("clarificationEvidence", evidence); putProgress("completed", complete); putProgress("roundPassed", true); boolean saved = commitProgress(old, complete); refreshAll(); if (saved) { showFeedback(complete ? R.string.zz_xp_done : R.string.zz_xp_pass); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS); View target = placeBoard != null ? placeBoard : listenBoard != null ? listenBoard : flowBoard != null ? flowBoard : deliveryBoard != null ? deliveryBoard : board; dragController.startPulse(target); } }
    /**
     * Syncs round state into progress, then saves a snapshot. If the session is inactive or the
     * save fails, progress is replaced by the pre-change snapshot so memory matches stored state.
     * Callers must take that snapshot before mutating and check the result before showing success.
     */
    public final boolean commitProgress(JSONObject old, boolean completed) { StateMerger.syncRoundState(gameConfig, progress); if (!session.isActive() || !session.saveState(snapshotProgress(), completed)) { progress = old; showFeedback(R.string.zz_sort_unsaved); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false; } PanelHelper.updateIfChanged(this, old, progress, completed); return true; }
    /**
     * Listen rounds also require hearing or help, so guessing the solution without listening does
     * not pass.
     */
    public final boolean isRoundSolved() { return isSolved(getCurrentRound(), getValues()) && (!getKind().equals("listen") || isHeardOrHelped()); }
    /**
     * Returns the live array inside progress, so callers build a new array and use saveValues
     * rather than writing into it.
     */
    public final JSONArray getValues() { return progress.optJSONArray("values"); }
    /**
     * n clarifications give a mask of n low bits: 3 clarifications give 7, and no clarifications
     * give 0.
     */
    public final int clarificationMask() { JSONArray values = getCurrentRound().optJSONArray("clarifications"); return values == null ? 0 : (1 << values.length()) - 1; }
    /**
     * All clarifications must have been seen. Picture-listening rounds also need every answer
     * heard, unless text help was taken.
     */
    public final boolean areClarificationsDone() { int mask = clarificationMask(); return progress.optInt("clarificationSeen", 0) == mask && (!getCurrentRound().optBoolean("visualListen254") || progress.optInt("clarificationHeard", 0) == mask || progress.optBoolean("textHelp")); }
    /**
     * The seen bit is committed before speaking, so a save failure aborts. After the answer
     * finishes, the heard bit is set in a second commit, and a failed playback leaves it unset so
     * the answer can be replayed.
     */
    public void selectClarification(int index) { if (getCurrentRound().optBoolean("visualListen254")) { selectClarificationWithCue(index); return; } JSONArray questions = getCurrentRound().optJSONArray("clarifications"); if (!canInteract() || questions == null || index < 0 || index >= questions.length()) return; JSONObject old = snapshotProgress(); putProgress("clarificationSeen", progress.optInt("clarificationSeen") | 1 << index); if (!commitProgress(old, false)) { refreshAll(); return; } int token = ++actionCount, round = progress.optInt("round"); speaking = true; refreshAll(); String answer = questions.optJSONObject(index).optString("answer"); speaker.speak(answer, heard -> { if (token != actionCount || detached || round != progress.optInt("round")) return; speaking = false; if (!session.isActive()) { refreshAll(); return; } if (!heard) { refreshAll(); showFeedback(R.string.zz_sc_voice_fail); return; } JSONObject previous = snapshotProgress(); putProgress("clarificationHeard", 1 << index | progress.optInt("clarificationHeard")); boolean committed = commitProgress(previous, false); refreshAll(); if (committed) setFeedback(""); }); }

    public final void selectClarificationWithCue(int index) {
        JSONArray questions = getCurrentRound().optJSONArray("clarifications");
        // Also refused after the round is passed, unlike the plain clarification path.
        if (!canInteract() || progress.optBoolean("roundPassed") || questions == null || index < 0 || index >= questions.length()) return;
        // The seen bit is committed before any speech, so the option counts as opened even if
        // playback later fails.
        JSONObject old = snapshotProgress(); putProgress("clarificationSeen", progress.optInt("clarificationSeen") | 1 << index);
        if (!commitProgress(old, false)) { refreshAll(); return; }
        int token = ++actionCount, round = progress.optInt("round"); JSONObject question = questions.optJSONObject(index);
        // The question is spoken first and the answer is chained from its callback; both steps
        // share the token and round guard.
        speaking = true; refreshAll(); setFeedback(""); speaker.speak(question.optString("question"), heard -> {
            if (token != actionCount || detached || round != progress.optInt("round")) return;
            if (!session.isActive()) { speaking = false; refreshAll(); return; }
            // If the question fails, the answer is not spoken and no heard bit is set.
            if (!heard) { speaking = false; refreshAll(); showFeedback(R.string.zz_sc_voice_fail); return; }
            speaker.speak(question.optString("answer"), answerHeard -> {
                if (token != actionCount || detached || round != progress.optInt("round")) return;
                speaking = false; if (!session.isActive()) { refreshAll(); return; }
                // The heard bit is recorded only after both utterances succeed. A failed save of
                // that bit is handled inside commitProgress.
                if (answerHeard) { JSONObject previous = snapshotProgress(); putProgress("clarificationHeard", 1 << index | progress.optInt("clarificationHeard")); commitProgress(previous, false); } else showFeedback(R.string.zz_sc_voice_fail);
                refreshAll();
            });
        });
    }

    public final void buildSceneControls(LinearLayout stage) {
        // The "sc-selected" caption is added in every mode so refreshAll can always find it, but
        // it is hidden in independent mode.
        TextView selected = createLabel(""); selected.setTag("sc-selected"); stage.addView(selected); if (gameConfig.optBoolean("independentInApp")) selected.setVisibility(GONE);
        ObjectChoiceLayout tray = new ObjectChoiceLayout(getContext()); tray.setTag("sc-object-tray"); stage.addView(tray, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Each tray item selects itself on tap, and on drag start produces a payload carrying this
        // view, the current round and the item index with mode "scene-item". BoardView checks
        // exactly those fields on drop. Dragging is allowed only while interaction is possible
        // and, for listen rounds, after hearing or help.
        for (int i = 0; i < getValues().length(); i++) { final int item = i; View object = new ObjectChoiceView(getContext(), getObjectName(i), new SceneItemDrawable(getCurrentRound().optJSONArray("objects").optInt(i))); object.setTag("sc-item:" + i); object.setOnClickListener(view -> { if (canInteract()) { selectedIndex = item; refreshAll(); } }); tray.addView(object); DragController.enableDrag(object, () -> { selectedIndex = item; refreshAll(); return new DragController.DragPayload(this, progress.optInt("round"), item, "scene-item"); }, () -> canInteract() && (!getKind().equals("listen") || isHeardOrHelped())); }
        // Return sends the selection back to the tray (-1) through placeSelected. The row is
        // hidden in independent mode.
        LinearLayout controls = addRow(stage); if (gameConfig.optBoolean("independentInApp")) controls.setVisibility(GONE); ForestActionIcon.applyStyle(addButton(getLocalizedText(R.string.zz_sc_return), "sc-return", controls, () -> placeSelected(-1), true), ForestActionIcon.ForestAction.REMOVE);
        // The more button toggles the "sc-extra" panel, which holds the text-based destination or
        // cell buttons as an alternative to dragging.
        ForestActionIcon.applyStyle(addButton(getLocalizedText(R.string.zz_xp_extra_controls), "sc-more", controls, () -> { extrasShown = !extrasShown; refreshAll(); }, true), ForestActionIcon.ForestAction.PLACE);
        LinearLayout extra = new LinearLayout(getContext()); extra.setOrientation(VERTICAL); extra.setTag("sc-extra"); stage.addView(extra);
        // Listen rounds get clarification buttons with hidden answer labels, destination buttons,
        // a help button and an instruction label, then return before the grid is built.
        if (getKind().equals("listen")) {
            JSONArray questions = getCurrentRound().optJSONArray("clarifications");
            // Clarification buttons and answer labels are tagged with index i so refreshAll can
            // enable them and show answers by seen bit.
            for (int i = 0; questions != null && i < questions.length(); i++) { final int question = i; addButton(questions.optJSONObject(i).optString("question"), "sc-clarify:" + i, stage, () -> selectClarification(question), false); TextView answer = createLabel(""); answer.setTag("sc-answer:" + i); answer.setBackgroundColor(colorOf(R.color.zz_game_paper)); answer.setPadding(dimenPixels(R.dimen.zz_game_gap), dimenPixels(R.dimen.zz_game_gap), dimenPixels(R.dimen.zz_game_gap), dimenPixels(R.dimen.zz_game_gap)); stage.addView(answer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
            for (int i = 0; i < getCurrentRound().optJSONArray("people").length(); i += 2) { LinearLayout row = addRow(extra); for (int j = i; j < Math.min(i + 2, getCurrentRound().optJSONArray("people").length()); j++) { final int person = j; addButton(getPersonName(j), "sc-dest:" + j, row, () -> placeSelected(person), true); } }
            // Help in independent mode shows the picture hint. Otherwise it sets both help flags,
            // which makes the text instruction visible and counts as heard.
            addButton(getLocalizedText(gameConfig.optBoolean("independentInApp") ? R.string.zz_independent_picture_help : R.string.zz_xp_help_record), "sc-help", stage, () -> { if (!canInteract()) return; if (gameConfig.optBoolean("independentInApp")) { showPictureHint(); return; } JSONObject old = snapshotProgress(); putProgress("help", true); putProgress("textHelp", true); boolean saved = commitProgress(old, false); refreshAll(); if (saved) setFeedback(""); }, false);
            TextView instruction = createLabel(""); instruction.setTag("sc-instruction"); stage.addView(instruction); return;
        }
        // Builds the 3x3 cell buttons numbered row * 3 + column. Cell 4 is labelled as the star
        // and is kept disabled by refreshAll.
        for (int row = 0; row < 3; row++) { LinearLayout line = addRow(extra); for (int column = 0; column < 3; column++) { final int cell = row * 3 + column; addButton(cell == 4 ? getLocalizedText(R.string.zz_sc_star) : getLocalizedText(R.string.zz_sc_cell, cell + 1), "sc-cell:" + cell, line, () -> placeSelected(cell), true); } }
    }

    /**
     * Rows disable baseline alignment so buttons with wrapped text keep their tops aligned.
     */
    public final LinearLayout addRow(LinearLayout parent) { LinearLayout row = new LinearLayout(getContext()); row.setBaselineAligned(false); parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row; }
    /**
     * Growing buttons get width 0 and weight 1 to share a row equally, while others use width -1
     * (MATCH_PARENT). New buttons start disabled while speaking or after completion, until the
     * next refresh updates them.
     */
    public final TextView addButton(String text, String tag, LinearLayout parent, Runnable action, boolean grow) { TextView button = createLabel(text); styleButton(button); button.setTag(tag); button.setFocusable(true); button.setEnabled(!speaking && !progress.optBoolean("completed")); button.setOnClickListener(view -> action.run()); int width = grow ? 0 : -1; float weight = grow ? 1 : 0; LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, WRAP_CONTENT, weight); int margin = dimenPixels(R.dimen.zz_game_gap) / 2; params.setMargins(margin, margin, margin, margin); parent.addView(button, params); return button; }
    public final TextView createLabel(String text) { TextView label = new TextView(getContext()); label.setText(text); label.setGravity(Gravity.CENTER); label.setTextColor(colorOf(R.color.zz_game_ink)); label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text)); return label; }
    public final void styleButton(TextView button) { dragController.styleButtonView(button); }
    /**
     * Restores the newest history entry and removes it, clearing a pass. If the save fails,
     * commitProgress puts the snapshot back, which still holds the removed entry.
     */
    public final void undoLastMove() { if (!canInteract()) return; if (progress.optJSONArray("history").length() == 0) return; JSONObject old = snapshotProgress(); JSONArray history = progress.optJSONArray("history"); putProgress("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1))); history.remove(history.length() - 1); putProgress("roundPassed", false); boolean saved = commitProgress(old, false); selectedIndex = -1; refreshAll(); if (saved) setFeedback(""); }
    /**
     * Unchanged values are ignored, so no duplicate history entry is pushed. Invalid values show
     * retry feedback without changing progress. Otherwise the previous values go to history, any
     * pass is cleared, and the change is committed.
     */
    public final void saveValues(JSONArray values) { if (!canInteract() || values.toString().equals(getValues().toString())) return; if (!isValidAnswer(getCurrentRound(), values)) { showFeedback(R.string.zz_pl_retry); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY); return; } JSONObject old = snapshotProgress(); pushHistory(); putProgress("values", values); putProgress("roundPassed", false); boolean saved = commitProgress(old, false); refreshAll(); if (saved) setFeedback(""); }
    /**
     * Keeps the last 49 old entries plus the current values, capping history at 50 to match the
     * trim in normalizeProgress.
     */
    public final void pushHistory() { JSONArray old = progress.optJSONArray("history"), next = new JSONArray(); for (int i = Math.max(0, old.length() - 49); i < old.length(); i++) next.put(old.opt(i)); next.put(PlayLabWorkshopView.copyArray(getValues())); putProgress("history", next); }
    /**
     * Reset is itself undoable, because the current values are pushed to history before the
     * initial layout is restored.
     */
    public final void resetRound() { if (!canInteract()) return; JSONObject old = snapshotProgress(); pushHistory(); putProgress("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial"))); putProgress("roundPassed", false); boolean saved = commitProgress(old, false); selectedIndex = -1; refreshAll(); if (saved) setFeedback(""); }
    public final JSONObject snapshotProgress() { return PlayLabWorkshopView.copyObject(progress); }
    /**
     * Out-of-range slots are ignored. Writes go through saveValues, so flow gate toggles are
     * validated and recorded like any other move.
     */
    public final void writeSlot(int slot, int value) { if (!canInteract() || slot < 0 || slot >= getValues().length()) return; JSONArray next = PlayLabWorkshopView.copyArray(getValues()); try { next.put(slot, value); } catch (JSONException ignored) { return; } saveValues(next); }
    public final void putProgress(String key, Object value) { PlayLabWorkshopView.putJson(progress, key, value); }
    public final void setTaggedText(String tag, String text) { TextView view = (TextView) findViewWithTag(tag); if (view != null) view.setText(text); }
    public final String getKind() { return getCurrentRound().optString("kind"); }
    /**
     * Reads the round at progress "round"; normalizeProgress keeps that index in range.
     */
    public final JSONObject getCurrentRound() { return gameConfig.optJSONArray("rounds").optJSONObject(progress.optInt("round")); }
    /**
     * Object names are looked up by the object id stored in the round, not by tray position.
     */
    public final String getObjectName(int index) { return getResources().getStringArray(R.array.zz_sc_objects)[getCurrentRound().optJSONArray("objects").optInt(index)]; }
    public final String getPersonName(int index) { return getResources().getStringArray(R.array.zz_sc_people)[getCurrentRound().optJSONArray("people").optInt(index)]; }
    /**
     * Drawables are created once per object id and cached. Ids 0 and 3 use SceneShapeDrawable
     * variants, and the rest use the named prop drawable.
     */
    public final Drawable getObjectDrawable(int index) { if (objectDrawables[index] == null) { String[] names = {"", "ball", "book", "", "blocks", "umbrella", "mail"}; objectDrawables[index] = index == 0 ? new SceneShapeDrawable(getContext(), 1) : index == 3 ? new SceneShapeDrawable(getContext(), 2) : new GamePropDrawable(getContext(), names[index]); } return objectDrawables[index]; }
    /**
     * Id 3 uses a shape drawable; ids 0 to 2 use named cast drawables.
     */
    public final Drawable getPersonDrawable(int index) { if (personDrawables[index] == null) { String[] names = {"\u5c0f\u5154", "\u5c0f\u718a", "\u5c0f\u732b"}; personDrawables[index] = index == 3 ? new SceneShapeDrawable(getContext(), 0) : new CastMemberDrawable(getContext(), names[index]); } return personDrawables[index]; }
    /**
     * Centers a square of the given size on the point, so the same call serves the grid, the
     * person rows and the tray items.
     */
    public final void drawObjectAt(Canvas canvas, int index, float centerX, float centerY, float size) { Drawable drawable = getObjectDrawable(index); float half = size / 2; drawable.setBounds(Math.round(centerX - half), Math.round(centerY - half), Math.round(centerX + half), Math.round(centerY + half)); drawable.draw(canvas); }
    public final int colorOf(int color) { return getContext().getColor(color); }
    public final int dimenPixels(int dimen) { return getResources().getDimensionPixelSize(dimen); }
    public final String getLocalizedText(int id, Object... args) { return getContext().getString(id, args); }
    public final void showFeedback(int text) {
        // Place boards swap the generic retry and pass messages for their own wording. Done and
        // pass both map to one place message.
        if (placeBoard != null) { if (text == R.string.zz_pl_retry) text = R.string.zz_place_retry; else if (text == R.string.zz_xp_pass || text == R.string.zz_xp_done) text = R.string.zz_place_pass; }
        // Picture-listening boards show feedback on the board itself. Known message ids get a
        // fixed short line, any other id falls back to its localized text, and the text view is
        // cleared.
        if (getCurrentRound().optBoolean("visualListen254") && listenBoard != null) {
            // The picture listening board shows a short child-friendly line and keeps the full text for accessibility.
            String shortText = text == R.string.zz_sc_voice_fail ? "\u6ca1\u542c\u6e05\uff0c\u70b9\u5587\u53ed\u91cd\u542c"
                    : text == R.string.zz_sort_unsaved ? "\u6ca1\u4fdd\u5b58\u597d\uff0c\u518d\u8bd5\u4e00\u6b21"
                    : text == R.string.zz_sc_need_hear ? "\u5148\u542c\u6e05\u695a\uff0c\u518d\u9001\u7269\u54c1"
                    : text == R.string.zz_pl_retry ? "\u518d\u770b\u4e00\u770b\uff0c\u9001\u7ed9\u8c01"
                    : text == R.string.zz_independent_picture_hint ? "\u770b\u56fe\uff0c\u518d\u9001\u4e00\u9001"
                    : text == R.string.zz_xp_done ? "\u5168\u90e8\u9001\u5bf9\u5566"
                    : text == R.string.zz_xp_pass ? "\u9001\u5bf9\u5566" : getLocalizedText(text);
            listenBoard.message = shortText; listenBoard.messageDescription = getLocalizedText(text); listenBoard.refreshState();
            ((TextView) findViewById(R.id.workshop_feedback)).setText("");
            return;
        }
        // All other presentations show the localized text in the shared feedback view.
        setFeedback(getLocalizedText(text));
    }
    /**
     * Plain text follows the same routing as showFeedback: onto the picture-listening board when
     * present, otherwise into the feedback view.
     */
    public final void setFeedback(String text) { if (getCurrentRound().optBoolean("visualListen254") && listenBoard != null) { listenBoard.message = text; listenBoard.messageDescription = text; listenBoard.refreshState(); ((TextView) findViewById(R.id.workshop_feedback)).setText(""); return; } ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    /**
     * Draws the generic board for each round kind and turns taps and drops into placements or gate
     * toggles. Flow valve positions are recorded during drawing and later used for hit testing.
     */
    public final class BoardView extends View {
        /**
         * pressedNode remembers the node under the finger at touch-down, so a tap only acts when
         * it is released over the same node.
         */
        public final RouteMarkerPainter pathPainter = new RouteMarkerPainter(getContext()); public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); public final CachedTextRenderer textDrawer = new CachedTextRenderer(); public final TapGestureTracker touchTracker = new TapGestureTracker(this); public int pressedNode = -1;
        /**
         * nodePositions holds one [gate, x, y] triple per gate occurrence. drawn stays false until
         * the first flow draw has filled them.
         */
        public final float[][] nodePositions; public boolean drawn;
        public final Path path = new Path();

        public BoardView() {
            super(WorkshopGameView.this.getContext());
            // The flow node count is the total of gate entries over all branches of all paths. Two
            // flowers with branches [0,1] and [2] give 3 nodes. Other kinds get no nodes.
            int count = 0; if (getKind().equals("flow")) { JSONArray paths = getCurrentRound().optJSONArray("paths"); for (int i = 0; i < paths.length(); i++) { JSONArray branches = paths.optJSONArray(i); for (int j = 0; j < branches.length(); j++) count += branches.optJSONArray(j).length(); } } nodePositions = new float[count][3]; setTag("sc-board"); setContentDescription(getLocalizedText(R.string.zz_sc_board));
            // Only drags carrying this view and the current round are handled. End and exit clear
            // the highlight even when interaction is blocked. A drag is accepted at start only on
            // non-flow boards, and on listen boards only after hearing or help. Moves highlight
            // the node under the pointer, and drops go to acceptDrop.
            setOnDragListener((v, event) -> { if (!(event.getLocalState() instanceof DragController.DragPayload)) return false; DragController.DragPayload drag = (DragController.DragPayload) event.getLocalState(); if (drag.view != WorkshopGameView.this || drag.slot != progress.optInt("round")) return false; int action = event.getAction(); if (action == DragEvent.ACTION_DRAG_ENDED || action == DragEvent.ACTION_DRAG_EXITED) { dragTarget = -1; invalidate(); return true; } if (!canInteract()) return false; if (action == DragEvent.ACTION_DRAG_STARTED) return !getKind().equals("flow") && (!getKind().equals("listen") || isHeardOrHelped()); if (action == DragEvent.ACTION_DRAG_LOCATION) { dragTarget = hitTestNode(event.getX(), event.getY()); invalidate(); return true; } if (action == DragEvent.ACTION_DROP) return acceptDrop(drag, event.getX(), event.getY()); return true; });
        }

        /**
         * Rechecks every condition at drop time because state may change during the drag. The
         * dropped item becomes the selection, and success is reported only if the item now sits on
         * the hit node.
         */
        public boolean acceptDrop(DragController.DragPayload drag, float x, float y) { if (!canInteract() || drag.view != WorkshopGameView.this || drag.slot != progress.optInt("round") || !"scene-item".equals(drag.mode) || getKind().equals("flow") || drag.data < 0 || drag.data >= getValues().length() || getKind().equals("listen") && !isHeardOrHelped()) return false; int node = hitTestNode(x, y); if (node < 0) return false; selectedIndex = drag.data; placeSelected(node); return getValues().optInt(selectedIndex) == node; }

        /**
         * Returning true reports the click as handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }

        /**
         * A touch-down away from every node, or any touch while interaction is blocked, cancels
         * the tap and returns false. A completed tap released over the pressed node flips that
         * gate bit on flow boards or places the selection elsewhere.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (!canInteract() || event.getActionMasked() == MotionEvent.ACTION_DOWN && (pressedNode = hitTestNode(event.getX(), event.getY())) < 0) { touchTracker.cancelTap(); return false; } if (touchTracker.handleTouch(event)) { int node = hitTestNode(event.getX(), event.getY()); if (node >= 0 && node == pressedNode) { if (getKind().equals("flow")) writeSlot(0, 1 << node ^ getValues().optInt(0)); else placeSelected(node); performClick(); } } return true; }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            // Listen rounds draw no paper background; the other kinds fill it and tile the paper
            // texture.
            if (!getKind().equals("listen")) { paint.setColor(colorOf(R.color.zz_game_paper)); canvas.drawRect(0, 0, w, h, paint); paperTexture.drawTile(canvas, w, h, 4, 220); }
            if (getKind().equals("place")) {
                // The grid is the largest centered square. With w=900 and h=600, size=600,
                // left=150 and each cell is 200 px, so cell 5 starts at x=550, y=200.
                float size = Math.min(w, h), left = (w - size) / 2;
                for (int i = 0; i < 9; i++) {
                    float x = left + i % 3 * size / 3, y = i / 3 * size / 3;
                    // The cell under an active drag is highlighted with the good color.
                    paint.setColor(colorOf(dragTarget == i ? R.color.zz_xp_good : R.color.zz_game_soil));
                    float cell = size / 3f;
                    canvas.drawRoundRect(x + 4, y + 4, x + cell - 4, y + cell - 4, 12, 12, paint);
                    if (i == 4) drawStar(canvas, x + size / 6f, y + size / 6f, size * .08f);
                    // Every object placed on this cell is drawn at 22% of the grid size, scaled by
                    // pulseScale when it is the selected object.
                    for (int j = 0; j < getValues().length(); j++) if (getValues().optInt(j) == i) drawObjectAt(canvas, getCurrentRound().optJSONArray("objects").optInt(j), x + size / 6f, y + size / 6f, size * .22f * (j == selectedIndex ? pulseScale : 1));
                }
                dragController.drawSparkle(canvas, w, h);
                return;
            }
            if (getKind().equals("listen")) {
                int people = getCurrentRound().optJSONArray("people").length();
                for (int i = 0; i < people; i++) {
                    // One person is centered; otherwise even indices sit at a quarter and odd at
                    // three quarters of the width, in a top row of two and a lower row.
                    float x = (people == 1 ? .5f : i % 2 == 0 ? .25f : .75f) * w;
                    float y = h * (gameConfig.optBoolean("independentInApp") ? .52f : people <= 2 ? .28f : i < 2 ? .17f : .66f);
                    // With inline help, the selected object's correct person is highlighted like a
                    // drop target.
                    boolean target = needsInlineHelp() && selectedIndex >= 0 && getCurrentRound().optJSONArray("solution").optInt(selectedIndex, -1) == i;
                    if (dragTarget == i || target) { paint.setStyle(Paint.Style.FILL); paint.setColor(colorOf(R.color.zz_scw_drop)); float reach = w * .22f; canvas.drawOval(x - reach, y - .15f * h, reach + x, y + .31f * h, paint); }
                    paint.setColor(colorOf(R.color.zz_scw_stand)); float stand = w * .17f; canvas.drawOval(x - stand, y + .065f * h, x + stand, y + .105f * h, paint);
                    Drawable person = getPersonDrawable(getCurrentRound().optJSONArray("people").optInt(i));
                    float size = Math.min(.34f * w, (gameConfig.optBoolean("independentInApp") ? .55f : .26f) * h);
                    // People listed in "hiddenUntilClarified" are drawn as a question-mark card,
                    // without held object or hat, until all clarifications are done.
                    boolean hidden = !areClarificationsDone() && getCurrentRound().optJSONArray("hiddenUntilClarified") != null && getCurrentRound().optJSONArray("hiddenUntilClarified").optBoolean(i);
                    float half = size / 2, left = x - half, bottom = y + .11f * h, top = bottom - size, right = half + x;
                    person.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
                    if (!hidden) person.draw(canvas);
                    else { paint.setColor(colorOf(R.color.zz_scw_stand)); float corner = size * .12f; canvas.drawRoundRect(left, top, right, bottom, corner, corner, paint); paint.setColor(colorOf(R.color.zz_game_ink)); paint.setTextSize(getResources().getDimension(R.dimen.zz_reading_text)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("?", x, bottom - .45f * size, paint); }
                    JSONArray held = getCurrentRound().optJSONArray("heldObjects");
                    if (!hidden && held != null && held.optInt(i, -1) >= 0) drawObjectAt(canvas, held.optInt(i), x, bottom - size * .22f, size * .48f);
                    JSONArray hats = getCurrentRound().optJSONArray("hats");
                    if (!hidden && hats != null && hats.optBoolean(i)) { float hatHalf = .43f * size; hatDrawable.setBounds(Math.round(x - hatHalf), Math.round(top - .18f * size), Math.round(hatHalf + x), Math.round(top + size * .3f)); hatDrawable.draw(canvas); }
                    paint.setColor(colorOf(R.color.zz_game_ink)); paint.setStyle(Paint.Style.FILL); paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
                    float labelTop = y + h * .145f, labelWidth = .4f * w;
                    textDrawer.drawTextWithBackground(canvas, getPersonName(i), paint, x - w * .2f, labelTop, labelWidth, getContext());
                    // Counts the objects delivered to this person so they can be centered in one
                    // row under the name label.
                    int count = 0; for (int j = 0; j < getValues().length(); j++) if (getValues().optInt(j) == i) count++;
                    float rowTop = labelTop + textDrawer.measureHeight(getPersonName(i), labelWidth, paint) + getResources().getDimension(R.dimen.zz_reading_vertical) + h * .015f;
                    float rowHeight = Math.max(0, h * (people > 2 && i < 2 ? .51f : .99f) - rowTop), rowCenter = rowTop + rowHeight / 2;
                    int placed = 0;
                    // Items shrink to fit the row height, 13% of the width, and the label width
                    // divided among them. Offsets (placed - (count-1)/2) center the row: three
                    // items sit at -1, 0 and +1 item widths.
                    for (int j = 0; j < getValues().length(); j++) if (getValues().optInt(j) == i) { float itemSize = Math.min(rowHeight / 1.12f, Math.min(.13f * w, labelWidth / Math.max(1, count))); drawObjectAt(canvas, getCurrentRound().optJSONArray("objects").optInt(j), x + (placed - (count - 1) / 2f) * itemSize, rowCenter, itemSize * (j == selectedIndex ? pulseScale : 1)); placed++; }
                }
                dragController.drawSparkle(canvas, w, h);
                return;
            }
            // The flow board draws one row per flower: branches with valves on the left, a trunk
            // at 87% width, and the plant at 92%.
            JSONArray routes = getCurrentRound().optJSONArray("paths"); int gates = getValues().optInt(0);
            // While running, water is always drawn; otherwise only when the latest record matches the current gates.
            boolean ready = runAnimator != null || getValues().optInt(getValues().optInt(2) >= 0 ? 2 : 1) == gates;
            // Coverage is computed from the current gate mask, not from a record.
            boolean[] target = getPathCoverage(getCurrentRound(), gates); int node = 0;
            for (int i = 0; i < routes.length(); i++) {
                // Each flower gets an equal horizontal band, with its center line at (i + 0.5) ×
                // band height.
                float y = (i + .5f) * h / routes.length(), step = h / routes.length();
                JSONArray branches = routes.optJSONArray(i);
                float spread = (branches.length() - 1) * step * .2f, trunkX = .87f * w, plantX = w * .92f;
                pathPainter.drawPipe(canvas, trunkX, y - spread, trunkX, spread + y);
                pathPainter.drawPipe(canvas, trunkX, y, plantX, y);
                // A flower shows water only when the display is ready and its coverage holds.
                // During a run, water shows only after 88% of the fill.
                boolean watered = ready && target[i] && (runAnimator == null || animProgress > .88f);
                for (int j = 0; j < branches.length(); j++) {
                    float branchY = y + (j - (branches.length() - 1) / 2f) * step * .4f;
                    JSONArray gatesOnPath = branches.optJSONArray(j);
                    float startX = .04f * w;
                    pathPainter.drawPipe(canvas, startX, branchY, trunkX, branchY);
                    float splitX = trunkX;
                    // Water stops at the first closed gate on the branch: splitX moves to that
                    // valve's x, and it stays at the trunk when every gate is open.
                    for (int k = 0; k < gatesOnPath.length(); k++) if ((1 << gatesOnPath.optInt(k) & gates) == 0) { splitX = w * ((k + 1) * .72f / (gatesOnPath.length() + 1) + .12f); break; }
                    // The flow is drawn up to the animated fill front during a run, otherwise up
                    // to the trunk, but never past the first closed gate.
                    if (ready) pathPainter.drawWaterFlow(canvas, startX, branchY, Math.max(startX, Math.min(splitX, (runAnimator != null ? animProgress : .87f) * w)), branchY);
                    if (watered && splitX == trunkX) pathPainter.drawWaterFlow(canvas, trunkX, branchY, trunkX, y);
                    // Valves are spaced evenly over 12% to 84% of the width. Each draw records its
                    // gate number and position in order, which hitTestNode relies on.
                    for (int k = 0; k < gatesOnPath.length(); k++) { int gate = gatesOnPath.optInt(k); float x = ((k + 1) * .72f / (gatesOnPath.length() + 1) + .12f) * w; float[] position = nodePositions[node++]; position[0] = gate; position[1] = x; position[2] = branchY; pathPainter.drawValve(canvas, gate + 1, (1 << gate & gates) != 0, x, branchY, getResources().getDisplayMetrics().density * 20); }
                }
                if (watered) pathPainter.drawWaterFlow(canvas, trunkX, y, plantX, y);
                // The plant size is capped by 6.7% of the width and by 25 dp.
                pathPainter.drawPlant(canvas, i + 1, watered, plantX, y, Math.min(.067f * w, getResources().getDisplayMetrics().density * 25));
            }
            // drawn enables flow hit testing only once valve positions exist.
            drawn = true; dragController.drawSparkle(canvas, w, h);
        }
        /**
         * Place hits map a point to its grid cell and ignore the center cell and points outside
         * the square. With the 900x600 example, (600, 450) is row 2, column 2, so cell 8. Listen
         * hits use a rectangle around each person's drawing position. Flow hits return the gate of
         * the nearest valve within the larger of 5.5% of the width and half the touch dimension,
         * or -1.
         */
        public int hitTestNode(float x, float y) { float w = getWidth(), h = getHeight(); if (getKind().equals("place")) { float side = Math.min(w, h), left = (w - side) / 2; if (x < left || x >= left + side || y < 0 || y >= side) return -1; int node = (int) (y * 3 / side) * 3 + (int) ((x - left) * 3 / side); return node == 4 ? -1 : node; } if (getKind().equals("listen")) { int people = getCurrentRound().optJSONArray("people").length(); for (int i = 0; i < people; i++) { float cx = w * (people == 1 ? .5f : i % 2 == 0 ? .25f : .75f), cy = h * (gameConfig.optBoolean("independentInApp") ? .52f : people <= 2 ? .28f : i < 2 ? .17f : .66f); float size = Math.min(w * .1f, h * .08f); if (Math.abs(x - cx) <= w * .21f && y >= cy - size * 1.3f && y <= cy + h * .31f) return i; } return -1; } if (!drawn) return -1; int best = -1; float bestDistance = Float.MAX_VALUE; for (float[] position : nodePositions) { float distance = (float) Math.hypot(x - position[1], y - position[2]); if (distance < Math.max(w * .055f, dimenPixels(R.dimen.zz_xp_touch) / 2f) && distance < bestDistance) { bestDistance = distance; best = (int) position[0]; } } return best; }

        /**
         * Builds a ten-point star by alternating full and 0.45 radius every 36 degrees, starting
         * straight up. It reuses the shared Path to avoid allocating during draw.
         */
        public void drawStar(Canvas canvas, float cx, float cy, float radius) { paint.setColor(colorOf(R.color.zz_sort_yellow)); Path star = path; star.rewind(); for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2 + i * Math.PI / 5; float size = radius * (i % 2 == 0 ? 1 : .45f); float x = cx + (float) Math.cos(angle) * size, y = cy + (float) Math.sin(angle) * size; if (i == 0) star.moveTo(x, y); else star.lineTo(x, y); } star.close(); canvas.drawPath(star, paint); }
        /**
         * Draws centered ink text at the small game text size.
         */
        public void drawLabel(Canvas canvas, String text, float x, float y) { paint.setColor(colorOf(R.color.zz_game_ink)); paint.setStyle(Paint.Style.FILL); paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(text, x, y, paint); }
    }

    /**
     * Lets tray items show an object with the same drawing code as the board, sized to the smaller
     * side of its bounds.
     */
    public final class SceneItemDrawable extends Drawable {
        public final int objectIndex;

        public SceneItemDrawable(int objectIndex) { this.objectIndex = objectIndex; }

        @Override public void draw(Canvas canvas) { Rect bounds = getBounds(); drawObjectAt(canvas, objectIndex, bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height())); }
        /**
         * Intrinsic size comes from the item dimension so the tray can measure items before bounds
         * are set.
         */
        @Override public int getIntrinsicHeight() { return dimenPixels(R.dimen.zz_scw_item); }
        @Override public int getIntrinsicWidth() { return dimenPixels(R.dimen.zz_scw_item); }
        /**
         * -3 is the PixelFormat.TRANSLUCENT value, because object drawings do not cover their
         * whole bounds.
         */
        @Override public int getOpacity() { return -3; }
        /**
         * Alpha and color filters are ignored; drawing is delegated to the cached drawables
         * unchanged.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
    }
}
