/*
 * Runs a hide-and-seek teaching game: each round from config's "rounds" shows a piece travelling
 * along the round's "path" and hiding under one of two covers, then the player taps a cover to
 * find it. Progress lives in one JSON `state` (round, hideAt, selection, observed, attempts,
 * history, help, roundPassed, completed, roundEvidence). Each user action copies `state`, mutates
 * it, then calls commitState, which saves through `gate` or rolls the whole object back. The
 * reveal animation and speech run asynchronously, and their callbacks are discarded when the
 * counters revealSeq or speakSeq have moved on. BoardView either draws the board itself or hosts a
 * HidePanel that reads the same state through the static accessors at the end.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HideSeekWorkshopView extends LinearLayout {
	/**
	 * Undo depth: pushHistory drops the oldest snapshot once 12 are stored, and normalizeState
	 * keeps only the newest 12 on restore.
	 */
	private static final int MAX_HISTORY = 12;
	/**
	 * Limit on recorded cover taps per reveal; onCoverTapped removes the oldest tap before adding
	 * the 21st.
	 */
	private static final int MAX_ATTEMPTS = 20;
	public final JSONObject config;
	public final GameSaver.SortGameHost gate;
	public final DragController panel;
	public final AutoHearTrigger stepper;
	public final boolean ownsSpeech;
	/**
	 * Replaced as a whole on rollback, advance and invalid restore, so code must re-read this
	 * field rather than keep a reference across a commit.
	 */
	public JSONObject state;
	public BoardView board;
	public WorkshopGameView.SpeechEngine speech;
	public GameExperienceView.Scheduler timer;
	public LinearLayout coverRow;
	/**
	 * True only while the reveal timer runs; isActive is false then, which disables every control.
	 */
	public boolean revealing;
	/**
	 * -1 means no animation; otherwise the reveal fraction from 0 to 1 that BoardView draws from.
	 */
	public float progress = -1F;
	// Bumped to ignore results of earlier speech requests.
	public int speakSeq;
	// Bumped to ignore ticks and completion of an earlier reveal animation.
	public int revealSeq;
	public boolean detached;

	/**
	 * Builds its own speech engine and main-thread ticker and marks the speech as owned, so the
	 * view closes it on detach and recreates it on reattach.
	 */
	public HideSeekWorkshopView(Context context, JSONObject config, JSONObject restored, GameSaver.SortGameHost gate) {
		this(context, config, restored, gate, new TranslatorSpeechEngine(context), new HandlerTicker(), true);
	}

	public HideSeekWorkshopView(Context context, JSONObject config, JSONObject restored, GameSaver.SortGameHost gate,
		WorkshopGameView.SpeechEngine speech, GameExperienceView.Scheduler timer, boolean ownsSpeech) {
		super(context);
		this.config = config;
		// Restored data is migrated before anything reads it; normalizeState below then repairs
		// what is still out of range.
		state = StateMerger.migrateRoundPlan(config, restored);
		this.gate = gate;
		this.speech = speech;
		this.timer = timer;
		this.ownsSpeech = ownsSpeech;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
		panel = new DragController(this, "playlab");
		// The trigger's stop action aborts without releasing the panel, unlike a detach.
		stepper = new AutoHearTrigger(this, config.optBoolean("independentInApp"), () -> abort(false));
		normalizeState();
		findViewById(R.id.workshop_check).setOnClickListener(view -> onCheck());
		findViewById(R.id.workshop_undo).setOnClickListener(view -> onUndo());
		findViewById(R.id.workshop_reset).setOnClickListener(view -> onReset());
		findViewById(R.id.workshop_hint).setOnClickListener(view -> startReveal(true));
		findViewById(R.id.workshop_hear).setOnClickListener(view -> speakPrompt());
		// Runs last because refreshUi needs board, panel and stepper to exist.
		buildBoard();
	}

	/**
	 * Brings any restored or rebuilt state back to the rules the rest of the class assumes: a
	 * valid round, a valid hiding side, guesses only after a matching reveal, bounded history, and
	 * pass flags only when earned.
	 */
	public final void normalizeState() {
		// An out-of-range round discards everything; optInt then yields round 0.
		if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) state = new JSONObject();
		StateMerger.upgradeTeaching(getRound(), state, "hideAt", "selection", "observed", "attempts", "history", "help", "roundPassed", "completed");
		// A missing or invalid side becomes -1 in chooseHiding rounds (player must pick) or the
		// fixed target otherwise, and any earlier reveal no longer applies.
		if (!state.has("hideAt") || !isValidState(state)) {
			put("hideAt", getRound().optBoolean("chooseHiding") ? -1 : getRound().optInt("target"));
			put("selection", -1);
			state.remove("observed");
		}
		// Guesses only count against the exact hiding that was watched, so a stale observed key
		// also clears selection and attempts.
		if (!hasObservedSelection()) {
			state.remove("observed");
			put("selection", -1);
			put("attempts", new JSONArray());
		}
		if (state.optJSONArray("attempts") == null) put("attempts", new JSONArray());
		JSONArray old = state.optJSONArray("history");
		JSONArray clean = new JSONArray();
		// Starts at length minus 12, e.g. 15 entries keeps indices 3 to 14; invalid entries are
		// dropped rather than repaired.
		for (int index = Math.max(0, old == null ? 0 : old.length() - MAX_HISTORY); old != null && index < old.length(); ++index) {
			JSONObject item = old.optJSONObject(index);
			if (item != null && isValidState(item)) clean.put(PlayLabWorkshopView.copyObject(item));
		}
		put("history", clean);
		// Pass flags are recomputed from the data, so a restored roundPassed without matching
		// evidence is cleared.
		if (!isRoundSolved(getRound(), state)) { put("roundPassed", false); put("completed", false); }
		// completed can only hold on the last round.
		if (state.optInt("round") < config.optJSONArray("rounds").length() - 1) put("completed", false);
	}

	/**
	 * Identifies one watched hiding by round id, the path's JSON text and the side, e.g.
	 * "r1:[0,1]:1"; sides other than 0 and 1 give "invalid".
	 */
	public static String stepKey(JSONObject round, int step) {
		return step < 0 || step > 1 ? "invalid" : round.optString("id") + ":" + round.optJSONArray("path") + ":" + step;
	}
	/**
	 * Changing hideAt or the round changes the expected key, so an earlier reveal stops counting.
	 */
	public final boolean hasObservedSelection() { return state.optString("observed").equals(stepKey(getRound(), getHideAt())); }
	/**
	 * Solved means: side 0 or 1 (and equal to target unless the player chose it), the reveal for
	 * that side was watched, the open cover is that side, and the newest attempt hit it. E.g.
	 * hideAt 0, selection 0, attempts [1,0] is solved.
	 */
	public static boolean isRoundSolved(JSONObject round, JSONObject item) {
		int hidden = item.optInt("hideAt", -1);
		return hidden >= 0 && hidden <= 1 && (round.optBoolean("chooseHiding") || hidden == round.optInt("target"))
			&& item.optString("observed").equals(stepKey(round, hidden)) && item.optInt("selection", -1) == hidden
			&& item.optJSONArray("attempts") != null && item.optJSONArray("attempts").length() > 0
			&& item.optJSONArray("attempts").optInt(item.optJSONArray("attempts").length() - 1, -1) == hidden;
	}
	/**
	 * The Check button has three jobs: go to the next round after a pass, start a reveal, or
	 * confirm a solved round.
	 */
	public void onCheck() {
		if (!isActive()) return;
		if (state.optBoolean("roundPassed")) {
			JSONObject before = copyState();
			// The next round starts from an empty state carrying only the round index and earlier
			// evidence; normalizeState fills in the defaults.
			state = new JSONObject(); put("round", before.optInt("round") + 1); put("roundEvidence", before.optJSONObject("roundEvidence")); normalizeState();
			// The board is rebuilt because the new round may use another prompt, path or
			// visualHide226 setting.
			commitState(before, false); buildBoard();
			return;
		}
		// Not yet watched plays the reveal plainly; watched but unsolved replays it and records
		// that help was used.
		if (!hasObservedSelection()) { startReveal(false); return; }
		if (!isRoundSolved(getRound(), state)) { startReveal(true); return; }
		JSONObject before = copyState();
		JSONObject proof = state.optJSONObject("roundEvidence");
		if (proof == null) proof = new JSONObject();
		// Keeps a snapshot of the solving moves keyed by round index, e.g. "2".
		PlayLabWorkshopView.putJson(proof, Integer.toString(state.optInt("round")), snapshotState());
		put("roundEvidence", proof);
		boolean complete = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
		put("roundPassed", true); put("completed", complete);
		boolean saved = commitState(before, complete);
		refreshUi();
		// Success feedback and the pulse only follow a save that went through; the pulse also
		// needs the view to be on screen.
		if (saved) { showFeedback(complete ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok); if (isAttachedToWindow()) panel.startPulse(board); }
	}

	/**
	 * Rebuilds the stage from scratch; the cover labels are tagged "hide-cover:0" and
	 * "hide-cover:1", which refreshUi looks up by tag.
	 */
	public final void buildBoard() {
		((TextView) findViewById(R.id.workshop_rule)).setText(getRound().optString("displayPrompt"));
		LinearLayout stage = findViewById(R.id.workshop_stage); stage.removeAllViews();
		board = new BoardView(); board.setTag("hide-board"); stage.addView(board, new LinearLayout.LayoutParams(MATCH_PARENT, getDimenPixels(R.dimen.zz_hide_board)));
		// Text covers are hidden when the round uses HidePanel, and stack vertically when the font
		// scale exceeds 1.4.
		coverRow = new LinearLayout(getContext()); if (getRound().optBoolean("visualHide226")) coverRow.setVisibility(GONE); coverRow.setOrientation(getResources().getConfiguration().fontScale > 1.4F ? VERTICAL : HORIZONTAL); stage.addView(coverRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		for (int cover = 0; cover < 2; ++cover) {
			TextView label = new TextView(getContext()); label.setText(cover == 0 ? R.string.zz_hide_left : R.string.zz_hide_right); label.setTextColor(getContext().getColor(R.color.zz_game_ink)); label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption)); label.setGravity(Gravity.CENTER); label.setMinHeight(getDimenPixels(R.dimen.zz_play_action));
			// side is a per-iteration copy because the lambda cannot capture the changing loop
			// variable.
			int pad = Math.round(getResources().getDisplayMetrics().density * 10F); label.setPadding(pad, pad, pad, pad); label.setBackground(new SelectionCardDrawable(label, false)); label.setTag("hide-cover:" + cover); label.setFocusable(true); int side = cover; label.setOnClickListener(view -> onCoverTapped(side));
			// In a row each cover gets zero width and weight 1 so both share the width; in a
			// column each takes the full width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(coverRow.getOrientation() == HORIZONTAL ? 0 : MATCH_PARENT, WRAP_CONTENT, coverRow.getOrientation() == HORIZONTAL ? 1 : 0); int m = Math.round(getResources().getDisplayMetrics().density * 4F); params.setMargins(m, m, m, m); coverRow.addView(label, params);
		}
		refreshUi();
	}
	public void startReveal(boolean offerHelp) {
		// A reveal needs a side, so in chooseHiding rounds the player must pick one first.
		if (!canPlay()) return; if (getHideAt() < 0) { showFeedback(R.string.zz_hide_pick_place); return; }
		// Bumping speakSeq makes any pending speech result be ignored.
		++speakSeq; speech.stop(); revealing = true; progress = 0F;
		// The token and watchedKey are taken now, so late ticks from an older reveal do nothing
		// and the result records the hiding that was actually shown.
		int token = ++revealSeq; int hidden = getHideAt(); String watchedKey = stepKey(getRound(), hidden); refreshUi(); panel.scrollIntoView(board);
		// Runs for 2600 ms; ticks only redraw. On completion revealSeq is bumped again so no
		// further callback of this run can match.
		timer.schedule(2600, value -> { if (token == revealSeq && !detached && gate.isActive()) { progress = value; board.refresh(); board.invalidate(); } }, () -> { if (token != revealSeq) return; ++revealSeq; revealing = false;
			// If the view left the screen or the gate closed, the animation ends without recording
			// anything.
			if (detached || !gate.isActive()) { progress = -1F; refreshUi(); return; }
			// A finished reveal makes the side watched and starts the guesses fresh; the previous
			// moves go to history so undo can bring them back.
			JSONObject before = copyState(); pushHistory(); put("observed", watchedKey); put("selection", -1); put("attempts", new JSONArray()); if (offerHelp) put("help", true);
			boolean saved = commitState(before, false); progress = -1F; refreshUi(); if (saved) showFeedback(R.string.zz_hide_find); });
	}
	/**
	 * Before a reveal a tap chooses the hiding side (chooseHiding rounds only); after one it
	 * records a guess. Returns true only when something changed and was saved.
	 */
	public boolean onCoverTapped(int cover) {
		if (!canPlay() || cover < 0 || cover > 1) return false; JSONObject before = copyState();
		if (!hasObservedSelection()) {
			if (!getRound().optBoolean("chooseHiding") || getHideAt() == cover) return false;
			pushHistory(); put("hideAt", cover); boolean saved = commitState(before, false); refreshUi(); return saved;
		}
		// Re-tapping the open cover is ignored. The attempts array is changed in place; a failed
		// save restores the copy taken before.
		if (state.optInt("selection", -1) == cover) return false; pushHistory(); put("selection", cover); JSONArray attempts = state.optJSONArray("attempts"); if (attempts.length() >= MAX_ATTEMPTS) attempts.remove(0); attempts.put(cover); boolean saved = commitState(before, false); refreshUi();
		if (saved) { showFeedback(cover == getHideAt() ? R.string.zz_hide_found : R.string.zz_hide_empty); ZzGameFeedback.applyState(this, cover == getHideAt() ? ZzGameFeedback.FeedbackState.SUCCESS : ZzGameFeedback.FeedbackState.GUIDE); }
		return saved;
	}
	/**
	 * Returns the round to its pre-reveal start but keeps help and records history, so the reset
	 * itself can be undone.
	 */
	public void onReset() { if (!canPlay()) return; JSONObject before = copyState(); pushHistory(); put("hideAt", getRound().optBoolean("chooseHiding") ? -1 : getRound().optInt("target")); put("selection", -1); state.remove("observed"); put("attempts", new JSONArray()); commitState(before, false); refreshUi(); }
	/**
	 * Restores the five move keys from the newest snapshot, removing any the snapshot lacked,
	 * saves, then re-runs normalizeState to re-check the restored values.
	 */
	public void onUndo() { if (!canPlay() || state.optJSONArray("history").length() == 0) return; JSONObject before = copyState(); JSONArray old = state.optJSONArray("history"); JSONObject snapshot = old.optJSONObject(old.length() - 1); old.remove(old.length() - 1); for (String key : new String[]{"hideAt", "selection", "observed", "attempts", "help"}) { state.remove(key); if (snapshot.has(key)) put(key, snapshot.opt(key)); } commitState(before, false); normalizeState(); refreshUi(); }
	public final void pushHistory() { JSONArray old = state.optJSONArray("history"); if (old.length() >= MAX_HISTORY) old.remove(0); old.put(snapshotState()); }
	/**
	 * Only the move keys are captured, so undo never changes the round, history or pass flags.
	 */
	public final JSONObject snapshotState() { JSONObject snapshot = new JSONObject(); for (String key : new String[]{"hideAt", "selection", "observed", "attempts", "help"}) if (state.has(key)) PlayLabWorkshopView.putJson(snapshot, key, state.opt(key)); return PlayLabWorkshopView.copyObject(snapshot); }
	/**
	 * optInt defaults to 0, so a state without "round" uses the first round.
	 */
	public final JSONObject getRound() { return config.optJSONArray("rounds").optJSONObject(state.optInt("round")); }
	/**
	 * Both values must be -1, 0 or 1; in fixed rounds hideAt must equal the target, so -1 is not
	 * valid there.
	 */
	public final boolean isValidState(JSONObject item) { int hidden = item.optInt("hideAt", -1); int choice = item.optInt("selection", -1); return hidden >= -1 && hidden <= 1 && choice >= -1 && choice <= 1 && (getRound().optBoolean("chooseHiding") || hidden == getRound().optInt("target")); }
	/**
	 * isActive blocks everything during a reveal, after completion, when detached or when the gate
	 * is closed; canPlay also blocks moves once the round is passed, leaving Check to advance.
	 */
	public final JSONObject copyState() { return PlayLabWorkshopView.copyObject(state); } public final int getHideAt() { return state.optInt("hideAt", -1); } public final boolean isActive() { return !detached && !revealing && !state.optBoolean("completed") && gate.isActive(); } public final boolean canPlay() { return isActive() && !state.optBoolean("roundPassed"); }
	/**
	 * Callers must copy state before changing it: on a closed gate, detach or failed save, that
	 * copy becomes state again and false is returned.
	 */
	public final boolean commitState(JSONObject before, boolean completion) { StateMerger.syncRoundState(config, state); if (detached || !gate.isActive() || !gate.saveState(copyState(), completion)) { state = before; showFeedback(R.string.zz_sort_unsaved); ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED); return false; } PanelHelper.updateIfChanged(this, before, state, completion); return true; }
	/**
	 * In chooseHiding rounds before a reveal the covers show the chosen side; otherwise they show
	 * the open cover. In fixed rounds before a reveal the covers stay disabled. The Check label
	 * keeps whatever was set once the round is passed.
	 */
	public final void put(String key, Object value) { PlayLabWorkshopView.putJson(state, key, value); } public final void refreshUi() { if (board == null) return; panel.updateRound(state.optInt("round"), config.optJSONArray("rounds").length(), state.optBoolean("roundPassed"), state.optBoolean("completed"), !isActive()); boolean askSide = !hasObservedSelection() && getRound().optBoolean("chooseHiding"); for (int cover = 0; cover < 2; ++cover) { View item = findViewWithTag("hide-cover:" + cover); item.setEnabled(canPlay() && (hasObservedSelection() || askSide)); item.setSelected((askSide ? getHideAt() : state.optInt("selection", -1)) == cover); } if (!state.optBoolean("roundPassed")) ((TextView) findViewById(R.id.workshop_check)).setText(revealing ? R.string.zz_hide_watching : isRoundSolved(getRound(), state) ? R.string.zz_hide_confirm : hasObservedSelection() ? R.string.zz_hide_replay : R.string.zz_hide_start); findViewById(R.id.workshop_undo).setEnabled(canPlay() && state.optJSONArray("history").length() > 0); findViewById(R.id.workshop_reset).setEnabled(canPlay()); findViewById(R.id.workshop_hear).setEnabled(isActive()); findViewById(R.id.workshop_hint).setEnabled(canPlay() && getHideAt() >= 0); board.refresh(); board.invalidate(); stepper.update(state.optInt("round"), isActive() && !state.optBoolean("roundPassed")); }
	/**
	 * Uses the round's "speech" text, falling back to "prompt"; a failure is reported only for the
	 * newest request on an attached, active view.
	 */
	public final void speakPrompt() { if (!isActive()) return; int generation = ++speakSeq; speech.speak(getRound().optString("speech", getRound().optString("prompt")), ok -> { if (generation == speakSeq && !detached && gate.isActive() && !ok) showFeedback(R.string.zz_sc_voice_fail); }); }
	/**
	 * The sparkle is drawn after the children so it appears on top.
	 */
	@Override public void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); panel.drawSparkle(canvas, getWidth(), getHeight()); }
	/**
	 * A speech engine owned by the view was closed on detach, so a fresh one is made on return.
	 */
	@Override public void onAttachedToWindow() { super.onAttachedToWindow(); if (detached && ownsSpeech) speech = new TranslatorSpeechEngine(getContext()); detached = false; refreshUi(); }
	/**
	 * detached is set first so callbacks arriving during shutdown are ignored.
	 */
	@Override public void onDetachedFromWindow() { detached = true; stopAll(); if (ownsSpeech) speech.close(); super.onDetachedFromWindow(); }
	/**
	 * Invalidates pending speech and reveal callbacks; release true (detach) releases the panel,
	 * false (stop requests) only resets it.
	 */
	public void stopAll() { abort(true); } public void abort(boolean release) { speakSeq++; ++revealSeq; revealing = false; progress = -1F; timer.stop(); speech.stop(); if (release) panel.release(); else panel.resetPanel(); refreshUi(); }
	public final int getDimenPixels(int id) { return getResources().getDimensionPixelSize(id); } public final String getString(int id) { return getContext().getString(id); } public final void showFeedback(int id) { ((TextView) findViewById(R.id.workshop_feedback)).setText(id); }

	public static final class HandlerTicker implements GameExperienceView.Scheduler {
		/**
		 * task names the live loop: a run whose task was replaced returns at once, and the check
		 * repeats after the progress callback because that callback may call stop. schedule runs
		 * the first tick synchronously.
		 */
		public final Handler handler = new Handler(Looper.getMainLooper()); public Runnable task;
		// Reports progress from 0 to 1 about every 16 ms on the main thread, then runs done.
		@Override public void schedule(int ms, Consumer<Float> progress, Runnable done) { stop(); final long started = SystemClock.uptimeMillis(); task = new Runnable() { @Override public void run() { if (task != this) return; float value = Math.min(1F, (SystemClock.uptimeMillis() - started) / (float) Math.max(1, ms)); progress.accept(value); if (task != this) return; if (value >= 1F) { task = null; done.run(); } else handler.postDelayed(this, 16L); } }; task.run(); }
		@Override public void stop() { if (task != null) handler.removeCallbacks(task); task = null; }
	}
	/**
	 * With a HidePanel (visualHide226 rounds) the panel covers the board and handles drawing and
	 * touch; otherwise onDraw and onTouchEvent do both.
	 */
	public final class BoardView extends FrameLayout {
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final LeafPropsRenderer pieceRenderer = new LeafPropsRenderer(getContext());
		public HidePanel visualHide;
		public float downX;
		public float downY;
		public BoardView() { super(HideSeekWorkshopView.this.getContext()); setContentDescription(HideSeekWorkshopView.resourceString(HideSeekWorkshopView.this, R.string.zz_hide_board_description)); setWillNotDraw(false); if (getRoundOf(HideSeekWorkshopView.this).optBoolean("visualHide226")) { visualHide = new HidePanel(getContext(), new HidePanel.HidePanelCallback() {
			@Override public JSONObject state() { return HideSeekWorkshopView.getRoundOf(HideSeekWorkshopView.this); }
			@Override public boolean canInteract() { return HideSeekWorkshopView.canInteract(HideSeekWorkshopView.this); }
			@Override public float getProgress() { return HideSeekWorkshopView.getProgress(HideSeekWorkshopView.this); }
			@Override public int target() { return HideSeekWorkshopView.getHideAtOf(HideSeekWorkshopView.this); }
			@Override public int getOpenedIndex() { return HideSeekWorkshopView.getState(HideSeekWorkshopView.this).optInt("selection", -1); }
			@Override public boolean isHidingActive() { return HideSeekWorkshopView.isObservedNow(HideSeekWorkshopView.this); }
			@Override public void openCover(int pick) { onCoverTapped(pick); }
			@Override public void stop() { abort(false); }
			// Changes whenever state or the reveal generation changes.
			@Override public String identity() { return HideSeekWorkshopView.getState(HideSeekWorkshopView.this).toString() + ":" + HideSeekWorkshopView.getRevealSeq(HideSeekWorkshopView.this); }
		}); addView(visualHide, new LayoutParams(MATCH_PARENT, MATCH_PARENT)); } }
		/**
		 * Draws the prop in a square of side 2r centred on (x, y).
		 */
		public final void drawPiece(Canvas c, float x, float y, float r) { pieceRenderer.drawLeafProp(c, 1, x - r, y - r, x + r, y + r); }
		public void refresh() { if (visualHide != null) visualHide.refreshState(); }
		@Override public void onDraw(Canvas canvas) {
			// Piece radius is the smaller of 10% of width and 12% of height, e.g. 600×400 gives
			// min(60, 48) = 48.
			if (visualHide != null) return; float w = getWidth(); float h = getHeight(); float r = Math.min(w * .10F, h * .12F);
			paint.setColor(getContext().getColor(R.color.zz_game_paper)); canvas.drawRoundRect(0, 0, w, h, 20, 20, paint);
			float playX; float playY;
			if (getProgress(HideSeekWorkshopView.this) >= 0) {
				// The first 80% of the reveal moves the piece over path length + 1 segments:
				// segment 0 drops from top centre to row height 0.66, each later segment slides
				// between path sides, and the last ends on the hiding side. E.g. path [0,1] at
				// progress 0.4: steps 1.5, segment 1, local 0.5, x from 0.25 to 0.75 gives 0.5.
				JSONArray path = getRoundOf(HideSeekWorkshopView.this).optJSONArray("path"); int count = path.length(); float fraction = Math.min(1F, getProgress(HideSeekWorkshopView.this) / .80F); float steps = fraction * (count + 1); int segment = Math.min(count, (int) steps); float local = steps - segment;
				float previous = 0.5F;
				if (segment != 0) previous = path.optInt(segment - 1) == 0 ? 0.25F : 0.75F;
				float next = 0.75F;
				if (segment == count ? getHideAtOf(HideSeekWorkshopView.this) == 0 : path.optInt(segment) == 0) next = 0.25F;
				playX = previous + (next - previous) * local;
				playY = segment == 0 ? .18F + local * .48F : .66F;
			} else if (isObservedNow(HideSeekWorkshopView.this)) {
				playX = getHideAtOf(HideSeekWorkshopView.this) == 0 ? .25F : .75F;
				playY = .66F;
			} else { playX = .5F; playY = .18F; }
			// Drawn before the covers so they paint over it: not drawn at all while a watched
			// piece is still unfound, visible under the lifted cover once found.
			boolean unseen = !isObservedNow(HideSeekWorkshopView.this) || getState(HideSeekWorkshopView.this).optInt("selection", -1) == getHideAtOf(HideSeekWorkshopView.this) || getProgress(HideSeekWorkshopView.this) >= 0;
			// While the piece is still moving it is drawn above the covers instead.
			if (unseen && !(getProgress(HideSeekWorkshopView.this) >= 0 && getProgress(HideSeekWorkshopView.this) < .80F)) drawPiece(canvas, w * playX, h * playY, r);
			for (int cover = 0; cover < 2; ++cover) {
				// The open cover sits raised at 16% of the height; closed covers rest at 52%.
				float visibleTop = isObservedNow(HideSeekWorkshopView.this) && getState(HideSeekWorkshopView.this).optInt("selection", -1) == cover ? .16F : .52F;
				// During a reveal both covers start raised and drop to rest over the last 20%,
				// e.g. progress 0.9 gives 0.16 + 0.36 × 0.5 = 0.34.
				float lifted = getProgress(HideSeekWorkshopView.this) >= 0 ? .16F + .36F * Math.max(0F, (getProgress(HideSeekWorkshopView.this) - .80F) / .20F) : visibleTop;
				float left = w * (cover == 0 ? .08F : .58F); float top = h * lifted; float width = w * .34F; float height = h * .30F; paint.setColor(getContext().getColor(cover == 0 ? R.color.zz_hide_left_cloth : R.color.zz_hide_right_cloth)); canvas.drawRoundRect(left, top, left + width, top + height, 18, 18, paint); paint.setColor(getContext().getColor(R.color.zz_game_paper));
				// Three dots at the quarter points across each cover.
				for (int dot = 1; dot <= 3; ++dot) canvas.drawCircle(left + dot * width * .25F, top + height * .20F, Math.min(w, h) * .014F, paint);
			}
			if (getProgress(HideSeekWorkshopView.this) >= 0 && getProgress(HideSeekWorkshopView.this) < .80F) drawPiece(canvas, w * playX, h * playY, r);
		}
		/**
		 * A tap counts only if the finger moved no more than the touch slop and lifted between 42%
		 * and 88% of the height; the half it lands in picks the cover.
		 */
		@Override public boolean onTouchEvent(MotionEvent event) {
			if (visualHide != null) return false;
			// Claiming ACTION_DOWN is what lets the later ACTION_UP arrive here.
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); return true; }
			if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
				float move = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
				float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (move <= slop && event.getY() > getHeight() * .42F && event.getY() < getHeight() * .88F) onCoverTapped(event.getX() < getWidth() / 2F ? 0 : 1);
				performClick(); return true;
			}
			return event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL;
		}
		/**
		 * Returns true so accessibility clicks count as handled.
		 */
		@Override public boolean performClick() { super.performClick(); return true; }
	}

	/**
	 * True when the first round's kind is "hide"; later rounds are not checked.
	 */
	public static boolean hasHideRound(JSONObject source) {
		JSONArray rounds = source.optJSONArray("rounds");
		return rounds != null && rounds.length() > 0 && "hide".equals(rounds.optJSONObject(0).optString("kind"));
	}

	/**
	 * Static accessors that the inner BoardView and its HidePanel callback use to read the outer
	 * view's state.
	 */
	public static JSONObject getRoundOf(HideSeekWorkshopView self) { return self.getRound(); }
	public static int getHideAtOf(HideSeekWorkshopView self) { return self.getHideAt(); }
	public static boolean canInteract(HideSeekWorkshopView self) { return self.canPlay(); }
	public static float getProgress(HideSeekWorkshopView self) { return self.progress; }
	public static int getRevealSeq(HideSeekWorkshopView self) { return self.revealSeq; }
	public static boolean isObservedNow(HideSeekWorkshopView self) { return self.hasObservedSelection(); }
	public static JSONObject getState(HideSeekWorkshopView self) { return self.state; }
	public static String resourceString(HideSeekWorkshopView self, int id) { return self.getString(id); }

}
