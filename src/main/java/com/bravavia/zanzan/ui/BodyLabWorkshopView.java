/*
 * Runs one body-movement workshop as a vertical panel: the child marks a safety check, watches
 * spoken step demonstrations while a puppet pose animates on the board, then switches to a record
 * panel to pick a body part (only in "body" rounds) and a participation report. All answers live
 * in one progress JSON object: "safe", a per-step "seen" bitmask, "part", "participation",
 * "roundPassed", "completed" and an undo "history". Every edit copies progress first, pushes a
 * history snapshot, mutates, and calls saveProgress, which puts the copy back if the guard refuses
 * the save. The sequence counter marks each speech run so that late callbacks from a stopped run
 * are ignored. The detached, paused, playing and completed states all feed isEditable, which every
 * action checks before it changes anything.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class BodyLabWorkshopView extends LinearLayout {
    /**
     * The order matters: index i matches PART_LABEL_IDS[i] and the board's regions[i], so head is
     * 0, shoulder 1, hand 2, knee 3, foot 4 and body 5 everywhere those arrays are read.
     */
    public static final String[] PART_KEYS = {"head", "shoulder", "hand", "knee", "foot", "body"};
    public static final int[] PART_LABEL_IDS = {R.string.zz_bl_head, R.string.zz_bl_shoulder, R.string.zz_bl_hand,
            R.string.zz_bl_knee, R.string.zz_bl_foot, R.string.zz_bl_body};

    /**
     * Asset JSON whose "rounds" array supplies each round's steps, kind, speech, prompt,
     * explanation, targetPart and teachingRevision; it is only read, never written.
     */
    private final JSONObject config;
    /**
     * Every edit checks isActive on this guard, and saveState on it decides whether a change is
     * kept.
     */
    private final GameSaver.SortGameHost guard;
    private WorkshopGameView.SpeechEngine voice;
    /**
     * True only through the first constructor, which creates its own engine; only then is the
     * engine closed on detach and rebuilt on reattach.
     */
    private final boolean ownsVoice;
    /**
     * Replaced rather than only mutated: saveProgress swaps in the earlier copy when a save fails,
     * and submitRound installs a fresh object for the next round.
     */
    private JSONObject progress;
    private BodyLabBoardView board;
    private final SpriteRenderer guideRenderer = new SpriteRenderer(getContext());
    private final DragController feedback;
    /**
     * Round index the stage was last built for; -1 makes the first buildUi call build it, and
     * later calls rebuild only when the round changes.
     */
    private int lastRound = -1;
    /**
     * Index into the current round's steps; it drives the caption, the single visible step button,
     * previous/next enablement and the "act" figure.
     */
    private int currentStep;
    /**
     * Run token: each speech run takes ++sequence as its id, and callbacks whose id no longer
     * equals sequence do nothing, so bumping it cancels every pending callback at once.
     */
    private int sequence;
    private boolean detached;
    private boolean paused;
    private boolean playing;
    /**
     * Chooses which panel shows: false shows the watch panel, true the record panel with part and
     * report choices.
     */
    private boolean recordMode;
    private LinearLayout watchPanel;
    private LinearLayout recordPanel;
    private ValueAnimator poseAnimator;
    /**
     * Five values shared with the board: (0,1) and (2,3) are x/y offsets in board units that the
     * touch handler treats as the two hand tips, and index 4 is a horizontal lean added to both x
     * values; resetPose restores these defaults.
     */
    private final float[] pose = {-0.33F, 0.65F, 0.33F, 0.65F, 0F};

    /**
     * Convenience form that creates its own speech engine and therefore owns and closes it.
     */
    public BodyLabWorkshopView(
            Context context,
            JSONObject config,
            JSONObject progress,
            GameSaver.SortGameHost guard) { this(context, config, progress, guard, new TranslatorSpeechEngine(context), true); }

    /**
     * Uses a caller-supplied engine that this view never closes.
     */
    public BodyLabWorkshopView(
            Context context,
            JSONObject config,
            JSONObject progress,
            GameSaver.SortGameHost guard,
            WorkshopGameView.SpeechEngine voice) { this(context, config, progress, guard, voice, false); }

    /**
     * The layout must be inflated before the listeners and buildUi look up its views, and the
     * DragController must exist before buildUi because addButton styles each button through it.
     */
    public BodyLabWorkshopView(
            Context context,
            JSONObject config,
            JSONObject progress,
            GameSaver.SortGameHost guard,
            WorkshopGameView.SpeechEngine voice,
            boolean ownsVoice) {
        super(context);
        this.config = config;
        // The migrated object, not the caller's argument, becomes the working progress.
        this.progress = StateMerger.migrateRoundPlan(config, progress);
        this.guard = guard;
        this.voice = voice;
        this.ownsVoice = ownsVoice;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        feedback = new DragController(this, "bodylab");
        // Must run before buildUi, which reads the round index and its steps array.
        normalizeProgress();
        findViewById(R.id.workshop_check).setOnClickListener(view -> onCheckClick());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undoLastAction());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> resetWorkshop());
        findViewById(R.id.workshop_hear).setOnClickListener(view -> hearInstructions());
        findViewById(R.id.workshop_hint).setOnClickListener(view -> showHint());
        buildUi();
    }

    /**
     * Delegates to AssetLoader with the game id "bodylab" and the requested asset name.
     */
    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "bodylab", name);
    }

    /**
     * Static, so callers can upgrade stored progress without a view; the listed keys are the ones
     * passed on to StateMerger.upgradeTeaching with the round.
     */
    public static void upgradeProgress(JSONObject round, JSONObject progress) {
        StateMerger.upgradeTeaching(round, progress,
                "safe", "seen", "part", "participation", "roundPassed", "completed", "history");
    }

    /**
     * Stays paused when detached or when the guard is inactive, so controls remain disabled until
     * a later resume succeeds.
     */
    public void resume() {
        if (detached || !guard.isActive()) return;
        paused = false;
        refreshViews();
    }

    /**
     * stopDemo bumps the sequence, so a speech callback still in flight finds a stale id and
     * returns; the refresh then disables every control, since isEditable is now false.
     */
    public void pauseWorkshop() {
        paused = true;
        stopDemo();
        feedback.release();
        refreshViews();
    }

    /** Applies a choice for "safe", "part" or "participation" and saves it; returns whether it was saved. */
    public boolean setAnswer(String key, Object value) {
        if (!isEditable()) return false;
        if (!key.equals("safe") && !key.equals("part") && !key.equals("participation")) return false;
        if (key.equals("safe") && !(value instanceof Boolean)) return false;
        // Arrays.asList(...).contains compares with equals, so a value that is not one of the six
        // part strings, including a non-String, is rejected.
        if (key.equals("part") && !java.util.Arrays.asList(PART_KEYS).contains(value)) return false;
        if (key.equals("participation")
                && !java.util.Arrays.asList("self", "help", "watch", "rest").contains(value)) return false;
        // With three steps the full mask is (1<<3)-1 = 7; a saved "seen" of 5 (steps 0 and 2)
        // rejects "self" and "help" with the need-demo message, while "watch" and "rest" are
        // accepted at any time.
        if (key.equals("participation") && (value.equals("self") || value.equals("help"))
                && progress.optInt("seen") != (1 << stepsArray().length()) - 1) {
            showMessage(R.string.zz_bl_need_demo);
            return false;
        }
        // Taken before pushHistory and the edits, so a failed save restores progress as it was
        // before this call.
        JSONObject before = copyProgress();
        pushHistory();
        putProgress(key, value);
        // Any answer change clears a pass, so a round must be checked again after it is edited.
        putProgress("roundPassed", false);
        // Unchecking safety also wipes the demonstrated steps and the report, forcing a full
        // re-watch.
        if (key.equals("safe") && Boolean.FALSE.equals(value)) {
            putProgress("seen", 0);
            putProgress("participation", "");
        }
        boolean saved = saveProgress(before, false);
        // Only a saved report switches to the record panel; a failed save leaves the mode
        // unchanged.
        if (saved && key.equals("participation")) recordMode = true;
        refreshViews();
        if (saved) showMessage(key.equals("participation") && (value.equals("watch") || value.equals("rest"))
                ? R.string.zz_bl_rest_saved : R.string.zz_bl_record_saved);
        return saved;
    }

    /**
     * The one gate for edits: false during speech, after the last round is completed, while paused
     * or detached, or when the guard is inactive.
     */
    private boolean isEditable() { return !detached && !paused && !playing && !progress.optBoolean("completed") && guard.isActive(); }

    /**
     * Makes the previous/next buttons square at the icon size, and weight 0 keeps them from
     * stretching beside the weighted step button.
     */
    private void styleNavButton(TextView button, ForestActionIcon.ForestAction action) {
        ActionButtonStyler.applyLettered(button, action, button.getText());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = params.height = dimensionPixels(R.dimen.zz_refined_icon_size);
        params.weight = 0;
        button.setLayoutParams(params);
    }

    /**
     * Requires safety first. restart plays from step 0 and chains through every step; otherwise
     * only currentStep is replayed once, because advance equals restart.
     */
    public void startDemo(boolean restart) {
        if (!isEditable()) return;
        if (!progress.optBoolean("safe")) { warnNotSafe(); return; }
        playing = true;
        int runId = ++sequence;
        playStep(restart ? 0 : currentStep, restart, runId);
    }

    /**
     * Marks playing so editing is locked while the round's "speech" text is spoken.
     */
    private void hearInstructions() {
        if (!isEditable()) return;
        playing = true;
        int runId = ++sequence;
        refreshViews();
        voice.speak(currentRound().optString("speech"), spoken -> {
            if (runId != sequence) return;
            // Bumping here makes a second callback for the same runId fail the check above.
            sequence++;
            playing = false;
            refreshViews();
            // The result is shown only if the view is still visible and active when speech ends.
            if (!detached && !paused && guard.isActive())
                showMessage(spoken ? R.string.zz_bl_setup_done : R.string.zz_sc_voice_fail);
        });
    }

    /**
     * Leaves the pose where it is and does not refresh; callers do that themselves when needed.
     */
    private void stopDemo() {
        sequence++;
        playing = false;
        voice.stop();
        if (poseAnimator != null) poseAnimator.cancel();
    }

    /**
     * Animates the step's pose, speaks its "speech", and on success ORs the step's bit into
     * "seen", saves, and chains to the next step under the same runId.
     */
    private void playStep(int index, boolean advance, int runId) {
        if (runId != sequence || detached || paused || !guard.isActive()) return;
        currentStep = index;
        animatePose(stepsArray().optJSONObject(index).optJSONArray("pose"));
        refreshViews();
        setFeedbackText(formatText(R.string.zz_bl_demonstrating, index + 1, stepsArray().length()));
        // One-element array so the lambda can flip a flag, making a second invocation of the
        // callback a no-op.
        boolean[] completed = new boolean[1];
        voice.speak(stepsArray().optJSONObject(index).optString("speech"), spoken -> {
            if (completed[0] || runId != sequence) return;
            completed[0] = true;
            // The view was hidden or deactivated while speaking, so the run ends without recording
            // the step.
            if (detached || paused || !guard.isActive()) { stopDemo(); refreshViews(); return; }
            if (!spoken) {
                stopDemo();
                refreshViews();
                showMessage(R.string.zz_sc_voice_fail);
                return;
            }
            JSONObject before = copyProgress();
            // Example: seen 0b001 with index 2 becomes 0b101 = 5.
            putProgress("seen", progress.optInt("seen") | (1 << index));
            // saveProgress has already restored the earlier copy, so only the run itself needs
            // stopping.
            if (!saveProgress(before, false)) { stopDemo(); refreshViews(); return; }
            // Recursion continues only when advancing and more steps remain; a single replay or
            // the last step falls to the finishing branch.
            if (advance && index + 1 < stepsArray().length()) playStep(index + 1, true, runId);
            else {
                // Invalidates this run's id so no further callback from it can act.
                sequence++;
                playing = false;
                if (poseAnimator != null) poseAnimator.cancel();
                resetPose();
                refreshViews();
                showMessage(R.string.zz_bl_demo_done);
            }
        });
    }

    /**
     * Starts from the default pose and loops 0→1→1→0 every 2.4 s, so the figure moves into the
     * target pose, holds, and returns. For example base -0.33, target 0.17 at phase 0.5 gives
     * -0.08. Without a window, or with animations disabled, it snaps straight to the target.
     */
    private void animatePose(org.json.JSONArray target) {
        if (poseAnimator != null) poseAnimator.cancel();
        resetPose();
        // Copied so the update listener interpolates from fixed start values rather than from the
        // pose it is writing.
        float[] base = pose.clone();
        float[] next = new float[5];
        for (int index = 0; index < next.length; index++) next[index] = (float) target.optDouble(index);
        if (!isAttachedToWindow() || !PanelHelper.areAnimationsEnabled()) {
            applyPose(target);
            return;
        }
        poseAnimator = ValueAnimator.ofFloat(0F, 1F, 1F, 0F);
        poseAnimator.setDuration(2_400L);
        // Repeats until the next animatePose, stopDemo or the end of the demo cancels it.
        poseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        poseAnimator.addUpdateListener(animation -> {
            float phase = (float) animation.getAnimatedValue();
            for (int index = 0; index < pose.length; index++) pose[index] = base[index] + (next[index] - base[index]) * phase;
            board.invalidate();
        });
        poseAnimator.start();
    }

    /**
     * Primary button state machine matching the labels set in refreshModes: a passed round
     * advances, missing safety warns, the watch panel plays the demo or switches to record, and
     * the record panel returns on watch/rest, prompts when empty, or submits.
     */
    private void onCheckClick() {
        if (!isEditable()) return;
        if (progress.optBoolean("roundPassed")) { submitRound(); return; }
        if (!progress.optBoolean("safe")) { warnNotSafe(); return; }
        if (!recordMode) {
            if (progress.optInt("seen") != (1 << stepsArray().length()) - 1) startDemo(true);
            else setRecordMode(true);
            return;
        }
        String saved = progress.optString("participation");
        if (saved.equals("watch") || saved.equals("rest")) {
            setRecordMode(false);
            showMessage(R.string.zz_bl_rest_saved);
        } else if (saved.isEmpty()) {
            showMessage(R.string.zz_body_choose_report);
            // The scroll is posted so it runs after layout, and it rechecks editability at that
            // moment.
            View choice = findViewWithTag("bl-report:self");
            choice.post(() -> { if (isEditable()) feedback.scrollIntoView(choice); });
        } else submitRound();
    }

    /**
     * Two phases: with roundPassed already set it advances to the next round; otherwise it
     * validates, marks the round passed, and marks it completed when it is the last one.
     */
    private void submitRound() {
        if (!isEditable()) return;
        if (!progress.optBoolean("safe")) { warnNotSafe(); return; }
        if (!isRoundReady(currentRound(), progress)) {
            // Reports the first unmet requirement, in the same order that isRoundReady checks
            // them.
            int message = !progress.optBoolean("safe") ? R.string.zz_bl_need_safe
                    : progress.optInt("seen") != (1 << stepsArray().length()) - 1 ? R.string.zz_bl_need_demo
                    : isBodyKind() && !progress.optString("part").equals(currentRound().optString("targetPart")) ? R.string.zz_bl_need_part
                    : R.string.zz_bl_need_try;
            showMessage(message);
            return;
        }
        JSONObject before = copyProgress();
        if (progress.optBoolean("roundPassed")) {
            // The fresh progress holds only the next round index and an empty history, so every
            // answer starts blank; buildUi then rebuilds because the round differs from lastRound.
            int nextRound = progress.optInt("round") + 1;
            progress = new JSONObject();
            putProgress("round", nextRound);
            putProgress("history", new org.json.JSONArray());
            // If the save fails, progress is restored to the passed round, so buildUi sees the
            // same round and only refreshes.
            if (saveProgress(before, false)) { currentStep = 0; setFeedbackText(""); }
            buildUi();
            return;
        }
        // Completion only on the last index: with four rounds, that is round 3.
        boolean complete = progress.optInt("round") == config.optJSONArray("rounds").length() - 1;
        putProgress("roundPassed", true);
        putProgress("completed", complete);
        boolean saved = saveProgress(before, complete);
        refreshViews();
        if (saved) {
            showMessage(complete ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            // The pulse is started only when attached, since it animates the board.
            if (isAttachedToWindow()) feedback.startPulse(board);
        }
    }

    /**
     * Forces the watch panel because the safety button lives there, then posts a scroll to it
     * after layout.
     */
    private void warnNotSafe() {
        recordMode = false;
        refreshModes();
        showMessage(R.string.zz_bl_need_safe);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.GUIDE);
        View safe = findViewWithTag("bl-safe");
        if (safe != null) safe.post(() -> feedback.scrollIntoView(safe));
    }

    /**
     * Jumps directly to a step with its pose applied instantly; no speech plays and "seen" is
     * unchanged.
     */
    private void goToStep(int index) {
        if (!isEditable() || index < 0 || index >= stepsArray().length()) return;
        currentStep = index;
        applyPose(stepsArray().optJSONObject(index).optJSONArray("pose"));
        refreshViews();
    }

    private void undoLastAction() {
        // normalizeProgress guarantees "history" is an array, and an empty one leaves nothing to
        // undo.
        if (!isEditable() || progress.optJSONArray("history").length() == 0) return;
        JSONObject before = copyProgress();
        org.json.JSONArray history = progress.optJSONArray("history");
        JSONObject previous = history.optJSONObject(history.length() - 1);
        // The removal is part of the saved state, so a successful save also persists the shorter
        // history.
        history.remove(history.length() - 1);
        if (previous != null) restoreFrom(previous);
        boolean saved = saveProgress(before, false);
        refreshViews();
        if (saved) setFeedbackText("");
    }

    /**
     * Clears all answers but pushes a snapshot first, so a reset can itself be undone.
     */
    private void resetWorkshop() {
        if (!isEditable()) return;
        JSONObject before = copyProgress();
        pushHistory();
        putProgress("safe", false);
        putProgress("seen", 0);
        putProgress("part", "");
        putProgress("participation", "");
        putProgress("roundPassed", false);
        boolean saved = saveProgress(before, false);
        refreshViews();
        if (saved) setFeedbackText("");
    }

    /**
     * Restores only the four answer keys; the round index and "completed" stay, and a pass is
     * always cleared.
     */
    private void restoreFrom(JSONObject snapshot) {
        for (String key : new String[]{"safe", "seen", "part", "participation"}) putProgress(key, snapshot.opt(key));
        putProgress("roundPassed", false);
    }

    private JSONObject snapshot() {
        JSONObject value = new JSONObject();
        for (String key : new String[]{"safe", "seen", "part", "participation"}) PlayLabWorkshopView.putJson(value, key, progress.opt(key));
        return value;
    }

    /**
     * Capped at 24: once 24 snapshots exist the oldest is dropped before the new one is added.
     */
    private void pushHistory() {
        org.json.JSONArray history = progress.optJSONArray("history");
        if (history.length() >= 24) history.remove(0);
        history.put(snapshot());
    }

    /**
     * The board may still be null before buildUi has run, hence the check.
     */
    private void applyPose(org.json.JSONArray values) {
        for (int index = 0; index < pose.length; index++) pose[index] = (float) values.optDouble(index);
        if (board != null) board.invalidate();
    }

    /**
     * Same five defaults as the field initializer.
     */
    private void resetPose() {
        System.arraycopy(new float[]{-0.33F, 0.65F, 0.33F, 0.65F, 0F}, 0, pose, 0, pose.length);
        if (board != null) board.invalidate();
    }

    /**
     * Repairs loaded progress: an out-of-range round discards everything, bits beyond the step
     * count or a negative mask clear "seen", missing safety clears it too, and a stored pass is
     * kept only if the answers still satisfy isRoundReady.
     */
    private void normalizeProgress() {
        if (progress.optInt("round") < 0 || progress.optInt("round") >= config.optJSONArray("rounds").length()) progress = new JSONObject();
        upgradeProgress(currentRound(), progress);
        // "seen" holds one bit per demonstrated step.
        int allSeen = (1 << stepsArray().length()) - 1;
        // With three steps allSeen is 7, so a stored 9 (0b1001) has bit 3 outside the mask and
        // becomes 0.
        if (progress.optInt("seen") < 0 || (progress.optInt("seen") & ~allSeen) != 0) putProgress("seen", 0);
        if (!progress.optBoolean("safe")) putProgress("seen", 0);
        if (!(progress.opt("history") instanceof org.json.JSONArray)) putProgress("history", new org.json.JSONArray());
        if (!isRoundReady(currentRound(), progress)) {
            putProgress("roundPassed", false);
            putProgress("completed", false);
        }
        // "completed" may only stay true on the final round.
        if (progress.optInt("round") != config.optJSONArray("rounds").length() - 1) putProgress("completed", false);
    }

    /**
     * Syncs round state and stamps the round's teachingRevision (default 1), then hands a copy to
     * the guard; on refusal it restores before, shows the unsaved message and returns false.
     */
    private boolean saveProgress(JSONObject before, boolean complete) {
        StateMerger.syncRoundState(config, progress);
        putProgress("teachingRevision", currentRound().optInt("teachingRevision", 1));
        // Short-circuit order means saveState is never called while detached, paused or inactive.
        if (detached || paused || !guard.isActive() || !guard.saveState(copyProgress(), complete)) {
            progress = before;
            showMessage(R.string.zz_sort_unsaved);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        // Only after a successful save does PanelHelper compare the old and new progress.
        PanelHelper.updateIfChanged(this, before, progress, complete);
        return true;
    }

    private void putProgress(String key, Object value) { PlayLabWorkshopView.putJson(progress, key, value); }

    private JSONObject copyProgress() { return PlayLabWorkshopView.copyObject(progress); }

    /**
     * normalizeProgress keeps the round index in range, so this lookup finds an entry.
     */
    private JSONObject currentRound() { return config.optJSONArray("rounds").optJSONObject(progress.optInt("round")); }

    private org.json.JSONArray stepsArray() { return currentRound().optJSONArray("steps"); }

    private boolean isBodyKind() { return currentRound().optString("kind").equals("body"); }

    /**
     * Drawing after the children keeps the sparkle on top of them.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        feedback.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Builds the stage only when the round changes; otherwise it just refreshes. Every control
     * gets a string tag that refreshViews and refreshModes look up, so tags added here must match
     * those lookups.
     */
    private void buildUi() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(R.string.zz_body_child_watch);
        if (lastRound == progress.optInt("round")) { refreshViews(); return; }
        lastRound = progress.optInt("round");
        // A saved report means the child already reached the record step, so the record panel
        // opens first.
        recordMode = !progress.optString("participation").isEmpty();
        LinearLayout stage = findViewById(R.id.workshop_stage);
        stage.removeAllViews();
        LinearLayout modes = addRow(stage);
        addButton(formatText(R.string.zz_bm_watch), "bl-mode-watch", modes, () -> setRecordMode(false), true);
        addButton(formatText(R.string.zz_bm_record), "bl-mode-record", modes, () -> setRecordMode(true), true);
        TextView caption = createLabel("");
        caption.setTag("bl-caption");
        styleLabel(caption);
        stage.addView(caption);
        board = new BodyLabBoardView();
        // Fixed board height from dimensions; width fills the stage.
        stage.addView(board, new LinearLayout.LayoutParams(MATCH_PARENT, dimensionPixels(R.dimen.zz_bl_board)));

        watchPanel = addColumn(stage);
        recordPanel = addColumn(stage);
        TextView mirror = createLabel(formatText(R.string.zz_bl_mirror));
        styleLabel(mirror);
        watchPanel.addView(mirror);
        TextView safe = addButton(formatText(R.string.zz_bl_safe), "bl-safe", watchPanel,
                () -> setAnswer("safe", !progress.optBoolean("safe")), false);
        safe.setBackground(new SelectionCardDrawable(safe, false));
        int readyPadding = dimensionPixels(R.dimen.zz_body_ready_padding);
        safe.setPadding(readyPadding, readyPadding, readyPadding, readyPadding);
        safe.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_body_part_label));
        LinearLayout demo = addRow(watchPanel);
        ForestActionIcon.applyStyle(addButton(formatText(R.string.zz_bl_demo), "bl-demo", demo, () -> startDemo(true), true), ForestActionIcon.ForestAction.REVIEW);
        addButton(formatText(R.string.zz_bl_stop), "bl-stop", demo, () -> { stopDemo(); refreshViews(); }, true);
        LinearLayout steps = addRow(watchPanel);
        steps.setGravity(Gravity.CENTER_VERTICAL);
        styleNavButton(addButton(formatText(R.string.zz_bm_previous), "bl-previous", steps, () -> goToStep(currentStep - 1), false), ForestActionIcon.ForestAction.PREVIOUS);
        // One button per step, but refreshModes shows only the current one between previous and
        // next.
        for (int index = 0; index < stepsArray().length(); index++) {
            int target = index;
            addButton(formatText(R.string.zz_bl_step, index + 1), "bl-step:" + index, steps, () -> goToStep(target), true);
        }
        styleNavButton(addButton(formatText(R.string.zz_bm_next), "bl-next", steps, () -> goToStep(currentStep + 1), false), ForestActionIcon.ForestAction.NEXT);
        ForestActionIcon.applyStyle(addButton(formatText(R.string.zz_bl_replay), "bl-replay", watchPanel, () -> startDemo(false), false), ForestActionIcon.ForestAction.REVIEW);
        TextView seen = createLabel("");
        seen.setTag("bl-seen");
        styleLabel(seen);
        watchPanel.addView(seen);
        addButton(formatText(R.string.zz_body_full_guide), "bl-full-guide", watchPanel, this::showHint, false);

        if (isBodyKind()) {
            TextView choose = createLabel(formatText(R.string.zz_bl_part_prompt));
            styleLabel(choose);
            recordPanel.addView(choose);
            // One column at font scale above 1.4, three on screens at least 600dp wide, else two;
            // six parts then fill 6, 2 or 3 rows.
            int columns = getResources().getConfiguration().fontScale > 1.4F ? 1
                    : getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
            for (int offset = 0; offset < PART_KEYS.length; offset += columns) {
                LinearLayout row = addRow(recordPanel);
                for (int index = offset; index < Math.min(PART_KEYS.length, offset + columns); index++) {
                    String part = PART_KEYS[index];
                    TextView choice = addButton(formatText(PART_LABEL_IDS[index]), "bl-part:" + part, row, () -> setAnswer("part", part), true);
                    choice.setBackground(new SelectionCardDrawable(choice, false));
                    choice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.zz_body_part_label));
                    // Approximate panel width in pixels: screen width minus 48dp; e.g. 360dp at
                    // density 2 gives 624px, so two columns allow 312px minus two gaps, clamped
                    // between the touch minimum and the art size.
                    int panelWidth = Math.round((getResources().getConfiguration().screenWidthDp - 48)
                            * getResources().getDisplayMetrics().density);
                    int artSize = Math.min(dimensionPixels(R.dimen.zz_body_part_art),
                            Math.max(dimensionPixels(R.dimen.zz_guided_touch),
                                    panelWidth / columns - dimensionPixels(R.dimen.zz_ww_material_gap) * 2));
                    Drawable art = new BodyPartDrawable(getContext(), part);
                    art.setBounds(0, 0, artSize, artSize);
                    choice.setCompoundDrawables(null, art, null, null);
                }
            }
        }
        TextView report = createLabel(formatText(R.string.zz_bl_report));
        styleLabel(report);
        recordPanel.addView(report);
        String[] choices = {"self", "help", "watch", "rest"};
        int[] reportLabels = {R.string.zz_bl_self, R.string.zz_bl_help,
                R.string.zz_bl_watch, R.string.zz_bl_rest};
        for (int index = 0; index < choices.length; index++) {
            String choice = choices[index];
            // The icon index follows the choices order: 0 self, 1 help, 2 watch, 3 rest.
            MaterialPanel.styleIconButton(addButton(formatText(reportLabels[index]), "bl-report:" + choice, recordPanel,
                    () -> setAnswer("participation", choice), false), new PoseIconDrawable(index));
        }
        refreshViews();
    }

    /**
     * Ignored during speech; the scroll to the top is posted so it runs after the panels change
     * visibility.
     */
    private void setRecordMode(boolean enabled) {
        if (detached || paused || playing || !guard.isActive()) return;
        recordMode = enabled;
        refreshViews();
        ScrollView scroll = findViewById(R.id.xp_scroll);
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    private void refreshViews() {
        // Returns until buildUi has created the board, because every tagged view below would
        // otherwise be missing.
        if (board == null) return;
        boolean editable = isEditable();
        findViewWithTag("bl-safe").setSelected(progress.optBoolean("safe"));
        findViewWithTag("bl-safe").setEnabled(editable);
        findViewWithTag("bl-demo").setEnabled(editable);
        findViewWithTag("bl-stop").setEnabled(playing);
        findViewWithTag("bl-replay").setEnabled(editable);
        for (int index = 0; index < stepsArray().length(); index++) {
            TextView step = findViewWithTag("bl-step:" + index);
            step.setEnabled(editable);
            step.setSelected(currentStep == index);
            // The step's bit in "seen" selects the seen label, e.g. bit 1 of 0b010 marks step 2.
            int label = (progress.optInt("seen") & (1 << index)) != 0
                    ? R.string.zz_bl_step_seen : R.string.zz_bl_step;
            step.setText(formatText(label, index + 1));
        }
        ((TextView) findViewWithTag("bl-caption")).setText(formatText(R.string.zz_bl_caption,
                currentStep + 1, stepsArray().optJSONObject(currentStep).optString("title")));
        if (isBodyKind()) for (String part : PART_KEYS) {
            View choice = findViewWithTag("bl-part:" + part);
            choice.setSelected(progress.optString("part").equals(part));
            choice.setEnabled(editable);
        }
        for (String choice : new String[]{"self", "help", "watch", "rest"}) {
            View report = findViewWithTag("bl-report:" + choice);
            report.setSelected(progress.optString("participation").equals(choice));
            report.setEnabled(editable);
        }
        feedback.updateRound(progress.optInt("round"), config.optJSONArray("rounds").length(),
                progress.optBoolean("roundPassed"), progress.optBoolean("completed"), !editable);
        // When the round is passed, this method leaves the check button's text alone.
        if (!progress.optBoolean("roundPassed")) {
            ((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_bl_record_round);
        }
        for (int viewId : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset})
            findViewById(viewId).setEnabled(editable);
        // Undo needs both editability and at least one snapshot.
        findViewById(R.id.workshop_undo).setEnabled(editable && progress.optJSONArray("history").length() > 0);
        refreshModes();
        board.invalidate();
    }

    /**
     * Applies the panel mode and the mode-dependent labels; the primary label chain mirrors the
     * branches of onCheckClick.
     */
    private void refreshModes() {
        ((TextView) findViewById(R.id.workshop_rule)).setText(recordMode
                ? R.string.zz_body_child_report : R.string.zz_body_child_watch);
        findViewWithTag("bl-caption").setVisibility(recordMode ? GONE : VISIBLE);
        findViewWithTag("bl-full-guide").setEnabled(isEditable());
        watchPanel.setVisibility(recordMode ? GONE : VISIBLE);
        recordPanel.setVisibility(recordMode ? VISIBLE : GONE);
        for (String mode : new String[]{"bl-mode-watch", "bl-mode-record"})
            findViewWithTag(mode).setEnabled(!detached && !paused && !playing && guard.isActive());
        findViewWithTag("bl-mode-watch").setSelected(!recordMode);
        findViewWithTag("bl-mode-record").setSelected(recordMode);
        TextView safe = findViewWithTag("bl-safe");
        safe.setText(progress.optBoolean("safe") ? R.string.zz_bm_ready : R.string.zz_bl_safe);
        safe.setContentDescription(formatText(R.string.zz_bl_safe));
        // Only the current step's button is visible.
        for (int index = 0; index < stepsArray().length(); index++)
            findViewWithTag("bl-step:" + index).setVisibility(index == currentStep ? VISIBLE : GONE);
        findViewWithTag("bl-previous").setEnabled(isEditable() && currentStep > 0);
        findViewWithTag("bl-next").setEnabled(isEditable() && currentStep + 1 < stepsArray().length());
        findViewWithTag("bl-demo").setVisibility(playing ? GONE : VISIBLE);
        findViewWithTag("bl-stop").setVisibility(playing ? VISIBLE : GONE);
        ((TextView) findViewWithTag("bl-seen")).setText(formatText(R.string.zz_bm_seen,
                Integer.bitCount(progress.optInt("seen")), stepsArray().length()));
        if (!progress.optBoolean("roundPassed") && !progress.optBoolean("completed")) {
            // Order: prepare when unsafe; in watch mode, demo until all steps are seen, then
            // go-to-record; in record mode, return for watch/rest, submit once any other report is
            // saved, else go-to-record.
            int action = !progress.optBoolean("safe") ? R.string.zz_body_primary_prepare
                    : !recordMode ? (progress.optInt("seen") != (1 << stepsArray().length()) - 1
                    ? R.string.zz_bl_demo : R.string.zz_bm_go_record)
                    : progress.optString("participation").equals("watch") || progress.optString("participation").equals("rest")
                    ? R.string.zz_body_primary_return : !progress.optString("participation").isEmpty()
                    ? R.string.zz_bl_record_round : R.string.zz_bm_go_record;
            ((TextView) findViewById(R.id.workshop_check)).setText(action);
        }
        for (String choice : new String[]{"self", "help", "watch", "rest"}) {
            TextView report = findViewWithTag("bl-report:" + choice);
            report.setText(formatText(choice.equals("self") ? R.string.zz_bl_self
                    : choice.equals("help") ? R.string.zz_bl_help
                    : choice.equals("watch") ? R.string.zz_bl_watch : R.string.zz_bl_rest)
                    + (progress.optString("participation").equals(choice) ? " \u25CF" : ""));
        }
    }

    private void showMessage(int resource) { setFeedbackText(formatText(resource)); }

    private void setFeedbackText(String text) { ((TextView) findViewById(R.id.workshop_feedback)).setText(text); }

    private void showHint() { if (isEditable()) feedback.showTip(currentRound().optString("prompt") + "\n\n" + currentRound().optString("explanation")); }

    /**
     * Static so stored progress can be judged without a view. For three steps, "seen" must be
     * exactly 7, the report must be self or help, and "body" rounds also require part to equal
     * targetPart.
     */
    public static boolean isRoundReady(JSONObject round, JSONObject answer) {
        int count = round.optJSONArray("steps").length();
        String report = answer.optString("participation");
        return answer.optBoolean("safe") && answer.optInt("seen") == (1 << count) - 1
                && (report.equals("self") || report.equals("help"))
                && (!round.optString("kind").equals("body") || answer.optString("part").equals(round.optString("targetPart")));
    }

    /**
     * Baseline alignment is turned off so mixed-height buttons in the row line up by their tops.
     */
    private LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    private LinearLayout addColumn(LinearLayout parent) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        parent.addView(column, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return column;
    }

    /**
     * Expanding buttons get width 0 and weight 1 so they share the row equally; others take the
     * full width. The margin is half the game gap on every side.
     */
    private TextView addButton(String text, String tag, LinearLayout row, Runnable action, boolean expands) {
        TextView button = createLabel(text);
        feedback.styleButtonView(button);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                expands ? 0 : MATCH_PARENT, WRAP_CONTENT, expands ? 1 : 0);
        int margin = dimensionPixels(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        row.addView(button, params);
        return button;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        int padding = dimensionPixels(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /**
     * Overrides createLabel's padding and text color and adds the small grid background.
     */
    private void styleLabel(TextView label) {
        int side = dimensionPixels(R.dimen.zz_ww_paper_edge);
        int top = dimensionPixels(R.dimen.zz_ww_material_gap);
        label.setBackground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
        label.setPadding(side, top, side, top);
        label.setTextColor(color(R.color.zz_guided_ink));
    }

    private int dimensionPixels(int id) { return getResources().getDimensionPixelSize(id); }

    private int color(int id) { return getContext().getColor(id); }

    /**
     * Passes the arguments to getString as format arguments, e.g. step numbers.
     */
    private String formatText(int id, Object... arguments) { return getContext().getString(id, arguments); }

    /**
     * An owned engine was closed on detach, so a new one is created on reattach; clearing both
     * flags re-enables controls without restarting a demo.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && ownsVoice) voice = new TranslatorSpeechEngine(getContext());
        detached = false;
        paused = false;
        refreshViews();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        pauseWorkshop();
        if (ownsVoice) voice.close();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the puppet from the shared pose and recomputes centerX, centerY, unit and the part
     * regions on every draw; touch hit-testing uses these values, so taps before the first draw
     * see zeros.
     */
    public final class BodyLabBoardView extends View {
        private final FigureRenderer puppet = new FigureRenderer(getContext());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        private final TapGestureTracker touch = new TapGestureTracker(this);
        /**
         * Indexed like PART_KEYS.
         */
        private final RectF[] regions = new RectF[PART_KEYS.length];
        private float centerX;
        private float centerY;
        private float unit;

        public BodyLabBoardView() {
            super(BodyLabWorkshopView.this.getContext());
            setTag("bl-board");
            setContentDescription(formatText(R.string.zz_bl_board_access));
            setFocusable(false);
            for (int index = 0; index < regions.length; index++) regions[index] = new RectF();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Example: 600×400 gives centerX 300, centerY 144 and unit min(228, 168) = 168.
            float width = getWidth();
            float height = getHeight();
            centerX = width * .5F;
            centerY = height * .36F;
            unit = Math.min(width * .38F, height * .42F);
            paint.setColor(color(R.color.zz_bm_support));
            paint.setAlpha(100);
            // Semi-transparent ground shadow below the figure.
            canvas.drawOval(centerX - unit, centerY + unit * 1.23F, centerX + unit, centerY + unit * 1.48F, paint);
            paint.setAlpha(255);
            puppet.drawBody(canvas, centerX, centerY, unit, pose);

            int accent = color(R.color.zz_game_accent);
            float lean = pose[4];
            // Hit boxes in units around the center; the hand box (index 2) is the widest and
            // overlaps the shoulder and body boxes.
            regions[0].set(centerX - unit * .30F, centerY - unit * .85F,
                    centerX + unit * .30F, centerY - unit * .30F);
            regions[1].set(centerX - unit * .42F, centerY - unit * .30F,
                    centerX + unit * .42F, centerY + unit * .03F);
            regions[2].set(centerX - unit, centerY - unit * .10F,
                    centerX + unit, centerY + unit * .63F);
            regions[3].set(centerX - unit * .50F, centerY + unit * .75F,
                    centerX + unit * .50F, centerY + unit * 1.02F);
            regions[4].set(centerX - unit * .55F, centerY + unit * 1.03F,
                    centerX + unit * .55F, centerY + unit * 1.33F);
            regions[5].set(centerX - unit * .22F, centerY + unit * .04F,
                    centerX + unit * .22F, centerY + unit * .60F);
            // Only "body" rounds outline the selected part; an unknown part string gives index -1
            // and draws nothing.
            if (isBodyKind() && !progress.optString("part").isEmpty()) {
                int index = java.util.Arrays.asList(PART_KEYS).indexOf(progress.optString("part"));
                if (index >= 0) {
                    paint.setColor(color(R.color.zz_game_accent));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * .018F);
                    canvas.drawRoundRect(regions[index], 8, 8, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            drawFigure(canvas, width, height);

            // In "steady" rounds a trapezoid shifts with the lean: base = width × 0.13 + lean ×
            // unit.
            if (currentRound().optString("kind").equals("steady")) {
                float base = width * .13F + lean * unit;
                paint.setColor(accent);
                path.rewind();
                path.moveTo(base - unit * .19F, height * .65F);
                path.lineTo(base + unit * .19F, height * .65F);
                path.lineTo(base + unit * .11F, height * .74F);
                path.lineTo(base - unit * .11F, height * .74F);
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        /**
         * Small left-side icon chosen by round kind; "moves" colors its three blocks from the
         * first three "seen" bits, and "act" picks its picture from the current step's "move".
         */
        private void drawFigure(Canvas canvas, float width, float height) {
            String kind = currentRound().optString("kind");
            float centerX_t = width * .15F;
            float centerY_t = height * .46F;
            float unit_t = unit * .20F;
            paint.setColor(color(R.color.zz_game_accent));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit_t * .15F);
            if (kind.equals("body")) {
                canvas.drawCircle(centerX_t, centerY_t, unit_t, paint);
                canvas.drawLine(centerX_t + unit_t * .7F, centerY_t + unit_t * .7F,
                        centerX_t + unit_t * 1.5F, centerY_t + unit_t * 1.5F, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color(R.color.zz_game_paper));
                canvas.drawCircle(centerX_t, centerY_t, unit_t * .35F, paint);
            } else if (kind.equals("both")) {
                float s = unit_t * 1.4F;
                canvas.drawArc(centerX_t - s, centerY_t - unit_t, centerX_t + s, centerY_t + unit_t,
                        20F, 140F, false, paint);
                canvas.drawArc(centerX_t - s, centerY_t - unit_t, centerX_t + s, centerY_t + unit_t,
                        200F, 140F, false, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color(R.color.zz_bl_skin));
                canvas.drawOval(centerX_t - unit_t * 1.6F, centerY_t - unit_t * .55F,
                        centerX_t - unit_t * .5F, centerY_t + unit_t * .55F, paint);
                canvas.drawOval(centerX_t + unit_t * .5F, centerY_t - unit_t * .55F,
                        centerX_t + unit_t * 1.6F, centerY_t + unit_t * .55F, paint);
            } else if (kind.equals("moves")) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 3; i++) {
                    float cx = centerX_t + (i - 1) * unit_t * .8F;
                    paint.setColor(color((progress.optInt("seen") & (1 << i)) != 0 ? R.color.zz_game_accent : R.color.zz_bl_shirt));
                    canvas.drawRoundRect(cx - unit_t * .34F, centerY_t - unit_t * .30F,
                            cx + unit_t * .34F, centerY_t + unit_t * .30F, unit_t * .10F, unit_t * .10F, paint);
                    paint.setColor(color(R.color.zz_game_ink));
                    canvas.drawCircle(cx - unit_t * .2F, centerY_t + unit_t * .38F, unit_t * .10F, paint);
                    canvas.drawCircle(cx + unit_t * .2F, centerY_t + unit_t * .38F, unit_t * .10F, paint);
                }
            } else if (kind.equals("act")) {
                paint.setStyle(Paint.Style.FILL);
                String move = stepsArray().optJSONObject(currentStep).optString("move");
                if (move.equals("flower") || move.equals("tree")) {
                    paint.setColor(color(R.color.zz_game_accent));
                    canvas.drawRect(centerX_t - unit_t * .08F, centerY_t,
                            centerX_t + unit_t * .08F, centerY_t + unit_t * 1.6F, paint);
                    paint.setColor(color(R.color.zz_bl_cheek));
                    for (int i = 0; i < 5; i++) {
                        // Five circles 72° apart form the ring around the center.
                        double angle = Math.PI * 2 * i / 5;
                        canvas.drawCircle(centerX_t + (float) Math.cos(angle) * unit_t * .7F,
                                centerY_t + (float) Math.sin(angle) * unit_t * .7F, unit_t * .4F, paint);
                    }
                    paint.setColor(color(R.color.zz_game_sun));
                    canvas.drawCircle(centerX_t, centerY_t, unit_t * .35F, paint);
                } else if (move.equals("robot")) {
                    paint.setColor(color(R.color.zz_bl_pants));
                    canvas.drawRoundRect(centerX_t - unit_t, centerY_t - unit_t, centerX_t + unit_t, centerY_t + unit_t, unit_t * .15F, unit_t * .15F, paint);
                    paint.setColor(color(R.color.zz_game_paper));
                    canvas.drawCircle(centerX_t - unit_t * .4F, centerY_t - unit_t * .2F, unit_t * .20F, paint);
                    canvas.drawCircle(centerX_t + unit_t * .4F, centerY_t - unit_t * .2F, unit_t * .20F, paint);
                } else {
                    paint.setColor(color(R.color.zz_game_paper));
                    canvas.drawOval(centerX_t - unit_t * 1.2F, centerY_t - unit_t * .4F,
                            centerX_t + unit_t * 1.2F, centerY_t + unit_t * .4F, paint);
                    canvas.drawCircle(centerX_t - unit_t * .3F, centerY_t - unit_t * .2F, unit_t * .6F, paint);
                    canvas.drawCircle(centerX_t + unit_t * .5F, centerY_t - unit_t * .3F, unit_t * .5F, paint);
                    if (move.equals("rain")) {
                        paint.setColor(color(R.color.zz_bl_pants));
                        for (int i = -1; i <= 1; i++) {
                            float dx = centerX_t + i * unit_t * .6F;
                            canvas.drawOval(dx, centerY_t + unit_t * .7F, dx + unit_t * .15F, centerY_t + unit_t * 1.1F, paint);
                        }
                    }
                }
            }
            // The paint is shared with onDraw, so its style is reset to fill.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isBodyKind() || !isEditable()) {
                touch.cancelTap();
                return false;
            }
            // Consumed even when the tracker reports no completed tap, so the rest of the gesture
            // keeps arriving.
            if (!touch.handleTouch(event)) return true;
            performClick();
            for (int segment = 0; segment < 2; segment++) {
                // With the default pose and unit 168 at center (300, 144), the first tip is
                // (244.6, 253.2) and taps within 25.2px of it select "hand".
                float tipX = centerX + (pose[segment * 2] + pose[4]) * unit;
                float tipY = centerY + pose[segment * 2 + 1] * unit;
                if (Math.hypot(event.getX() - tipX, event.getY() - tipY) < unit * .15F) {
                    setAnswer("part", "hand");
                    return true;
                }
            }
            for (int index : new int[]{0, 1, 5, 3, 4, 2}) {
                if (regions[index].contains(event.getX(), event.getY())) {
                    setAnswer("part", PART_KEYS[index]);
                    return true;
                }
            }
            return true;
        }

        @Override
        public boolean performClick() { super.performClick(); return true; }
    }

    /**
     * Icon for report choice index: 0 draws one figure part, 1 two overlapping ones, 2 a stroked
     * lens-shaped curve with a filled center dot, 3 a filled closed curve crossed by a
     * paper-colored line.
     */
    public final class PoseIconDrawable extends android.graphics.drawable.Drawable {
        private final FigureRenderer icon = new FigureRenderer(getContext());
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        private final int choice;

        public PoseIconDrawable(int choice) { this.choice = choice; }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            if (choice < 2) {
                if (choice == 0) icon.drawPart(canvas, 0, centerX, centerY, width * .9F, height * .9F, false);
                else {
                    icon.drawPart(canvas, 0, centerX - width * .2F, centerY - height * .08F, width * .6F, height * .7F, false);
                    icon.drawPart(canvas, 0, centerX + width * .22F, centerY + height * .15F, width * .57F, height * .63F, false);
                }
                return;
            }
            paint.setColor(color(R.color.zz_guided_green));
            paint.setStrokeWidth(width * .045F);
            paint.setStyle(Paint.Style.STROKE);
            if (choice == 2) {
                path.rewind();
                path.moveTo(centerX - width * .42F, centerY);
                path.cubicTo(centerX - width * .2F, centerY - height * .34F,
                        centerX + width * .2F, centerY - height * .34F, centerX + width * .42F, centerY);
                path.cubicTo(centerX + width * .2F, centerY + height * .34F,
                        centerX - width * .2F, centerY + height * .34F, centerX - width * .42F, centerY);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, width * .13F, paint);
            } else {
                path.rewind();
                path.moveTo(centerX - width * .3F, centerY + height * .3F);
                path.cubicTo(centerX - width * .5F, centerY - height * .2F, centerX,
                        centerY - height * .43F, centerX + width * .35F, centerY - height * .34F);
                path.cubicTo(centerX + width * .4F, centerY + height * .2F, centerX,
                        centerY + height * .43F, centerX - width * .3F, centerY + height * .3F);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setColor(color(R.color.zz_guided_paper));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(centerX - width * .27F, centerY + height * .29F,
                        centerX + width * .2F, centerY - height * .2F, paint);
            }
        }

        /**
         * Alpha and color filters are ignored; the icon is always reported as translucent.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(android.graphics.ColorFilter filter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
