/*
 * A vertical panel for one pose challenge, whose kind comes from the config "mode" value
 * ("explore", "invent", "shadow", "path", "pause", "imitate" or "sequence"). Progress lives in an
 * 8-number JSON array owned by the controller. Each try method copies that array, changes a few
 * entries and hands the copy to controller.tryCommit. refresh rebuilds the buttons under the drawn
 * board only when a text key of that state changes. Timed animations run through animator, and
 * every callback first compares a captured animationToken and the captured values instance, so a
 * stop or any commit makes older callbacks do nothing. The guide-panel methods pick the hint
 * message and the active child using the same priority order as the rebuilt controls.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides building its own children, answers three outside callers: a height limit through
 * accepts(int), the current message and confirm step, and which tagged child a coach hint may
 * point at through accepts(View).
 */
public final class PoseChallengeView extends LinearLayout implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
	public final JSONObject config;
	public final EarlySortView.EarlySortHost controller;
	/**
	 * Scheduler that reports tick values to one callback and then calls a finish callback; stop()
	 * is called whenever the animation state is reset.
	 */
	public GameExperienceView.Scheduler animator = new HideSeekWorkshopView.HandlerTicker();
	public BoardView board;
	public com.bravavia.zanzan.ui.PathBoardView stepView;
	/**
	 * Text key of the last state refresh built; setting it to "" forces the next refresh to
	 * rebuild all controls.
	 */
	public String lastState = "";
	/**
	 * True while any scheduled animation runs, including the pause-mode loop; canInteract reports
	 * false for that whole time.
	 */
	public boolean animating;
	/**
	 * Set only by tryStartPause while its loop runs. It enables the pause button and routes
	 * getPauseProgress to the moving position.
	 */
	public boolean paused;
	/**
	 * Bumped by every start, finish and stop; each scheduled callback keeps the value it started
	 * with and quits once they differ.
	 */
	public int animationToken;
	/**
	 * Pose index being animated by startAnimation, or -1; when set, the board draws it instead of
	 * the chosen pose in entry 0.
	 */
	public int selectedIndex = -1;
	public boolean showingDemo;
	/**
	 * Latest tick value from the animator, reset to 0 at each start.
	 */
	public float progress;
	/**
	 * The exact values instance seen when an animation started; refresh compares by reference, so
	 * any commit that replaces the array ends the animation.
	 */
	public JSONArray lastValues;
	/**
	 * Three-bits-per-slot mask that the board plays during a sequence animation; for a demo it is
	 * built from the config target instead of the player's slots.
	 */
	public int sequenceMask;
	/**
	 * Outer height limit from accepts(int); Integer.MAX_VALUE means no limit and skips the second
	 * measure pass.
	 */
	public int maxHeight = Integer.MAX_VALUE;
	/**
	 * Height the board may use, worked out in onMeasure and read by BoardView.onMeasure.
	 */
	public int maxBoardHeight = Integer.MAX_VALUE;
	/**
	 * Loop position, as a fraction of one loop, where the current pause-mode run began.
	 */
	public float pauseStartProgress;
	/**
	 * Loops per unit of progress in the current pause-mode run, so that position = start +
	 * progress * speed.
	 */
	public float pauseSpeed;

	public PoseChallengeView(Context context, JSONObject config, EarlySortView.EarlySortHost controller) {
		super(context);
		this.config = config;
		this.controller = controller;
		setOrientation(VERTICAL);
		// Builds the first set of children from the controller's current values.
		refresh();
	}

	/**
	 * Sequence mode has its own rules. Otherwise the array needs exactly 8 whole numbers: entry 0
	 * in -1..1, entries 1–7 in 0..1, except entry 6, which allows up to 1000 in pause mode and up
	 * to 4 in every other mode.
	 */
	public static boolean isValidState(JSONObject config, JSONArray values) {
		if (isSequenceMode(config)) return isValidSequenceState(config, values);
		if (values == null || values.length() != 8) return false;
		for (int i = 0; i < 8; i++) {
			Object item = values.opt(i);
			int number = values.optInt(i);
			int minimum = i == 0 ? -1 : 0;
			int maximum = 1;
			if (i == 6) maximum = config.optString("mode").equals("pause") ? 1000 : 4;
			// The instanceof check rejects strings such as "1", which optInt would still parse.
			// The double comparison rejects fractions such as 1.5, which optInt truncates to 1.
			if (!(item instanceof Number) || ((Number) item).doubleValue() != number || number < minimum || number > maximum) return false;
		}
		// Shadow mode adds two rules: entry 1 (answered) may not exceed entry 2 (played), and a
		// played state needs a chosen pose. For example, [0,1,0,…] fails because it is answered
		// before being played.
		return !config.optString("mode").equals("shadow")
				|| values.optInt(1) <= values.optInt(2) && (values.optInt(2) != 1 || values.optInt(0) >= 0);
	}

	/**
	 * Solved states are always valid ones. Each mode then checks its own entries.
	 */
	public static boolean isSolvedState(JSONObject config, JSONArray values) {
		if (isSequenceMode(config)) return isSequenceSolved(config, values);
		if (!isValidState(config, values)) return false;
		switch (config.optString("mode")) {
			case "explore":
			case "invent":
				return values.optInt(0) >= 0 && values.optInt(2) == 1;
			case "shadow":
				return values.optInt(0) >= 0 && values.optInt(1) == 1 && values.optInt(2) == 1;
			case "path":
				// Path is solved at 4 reached points, or at 2 when entry 7 (easy) is 1; for
				// example, [.,.,.,.,.,.,2,1] is solved.
				return values.optInt(6) >= (values.optInt(7) != 1 ? 4 : 2);
			case "pause":
				// Pause needs the started (3), paused (4) and resumed (5) flags all set, which
				// tryStartPause, tryPause and the resumed run's finish set in that order.
				return values.optInt(3) == 1 && values.optInt(4) == 1 && values.optInt(5) == 1;
			case "imitate":
				// Imitate needs the demo seen (1), the chosen pose equal to the config "target",
				// and the pose played (2).
				return values.optInt(1) == 1 && values.optInt(0) == config.optInt("target") && values.optInt(2) == 1;
			// An unknown or missing mode is never solved.
			default:
				return false;
		}
	}

	public static boolean isSequenceMode(JSONObject config) {
		return config.optString("mode").equals("sequence");
	}

	/**
	 * Needs a valid state that has been played and has every slot filled. Rule "copy" also needs
	 * the demo seen and each slot equal to the target. Rule "middle" is handled below. Any other
	 * rule counts as solved once played.
	 */
	public static boolean isSequenceSolved(JSONObject config, JSONArray values) {
		if (!isValidSequenceState(config, values) || values.optInt(2) != 1 || !isSequenceFilled(config, values.optInt(3))) return false;
		JSONArray target = config.optJSONArray("sequenceTarget");
		String rule = config.optString("sequenceRule");
		if (rule.equals("copy")) {
			if (values.optInt(1) != 1) return false;
			for (int i = 0; i < getSequenceLength(config); i++) {
				if (getSlotValue(values.optInt(3), i) != target.optInt(i)) return false;
			}
		}
		// For example, with target [0,1,2,0], slots [0,2,2,0] solve it, since the ends match and
		// slot 1 differs, while an exact copy does not. With a length under 3 there is no middle
		// slot, so the rule always returns false.
		if (rule.equals("middle")) {
			int length = getSequenceLength(config);
			int last = length - 1;
			if (getSlotValue(values.optInt(3), 0) == target.optInt(0) && getSlotValue(values.optInt(3), last) == target.optInt(last)) {
				// The ends must match the target while at least one middle slot differs.
				boolean middleChanged = false;
				for (int i = 1; i < last; i++) middleChanged |= getSlotValue(values.optInt(3), i) != target.optInt(i);
				if (middleChanged) return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * True when each of the first sequenceLength slots holds a pose; a length of 0 or less gives
	 * true.
	 */
	public static boolean isSequenceFilled(JSONObject config, int mask) {
		for (int i = 0; i < getSequenceLength(config); i++) {
			if (getSlotValue(mask, i) < 0) return false;
		}
		return true;
	}

	public static int getSequenceLength(JSONObject config) {
		return config.optInt("sequenceLength");
	}

	// Each slot takes three bits of the mask and stores the pose index plus one; -1 means empty.
	public static int getSlotValue(int mask, int slot) {
		// For example, mask 11 (binary 001 011): slot 0 is 3-1=2, slot 1 is 1-1=0, slot 2 is
		// 0-1=-1, so empty.
		return (mask >> slot * 3 & 7) - 1;
	}

	/**
	 * Sequence arrays use entry 0 for the selected slot, 1 for demo seen, 2 for played and 3 for
	 * the slot mask; entries 4–7 must be 0. The length must be 1..4 and the pose count 2..4.
	 */
	public static boolean isValidSequenceState(JSONObject config, JSONArray values) {
		int length = getSequenceLength(config);
		int poses = config.optJSONArray("poses").length();
		if (length < 1 || length > 4 || poses < 2 || poses > 4 || values == null || values.length() != 8) return false;
		int[] minimums = {0, 0, 0, 0, 0, 0, 0, 0};
		// The mask maximum holds 3 bits per slot; for example, length 3 gives (1 << 9) - 1 = 511.
		int[] maximums = {length - 1, 1, 1, (1 << length * 3) - 1, 0, 0, 0, 0};
		for (int i = 0; i < 8; i++) {
			Object item = values.opt(i);
			if (!(item instanceof Number) || ((Number) item).doubleValue() != values.optInt(i) || values.optInt(i) < minimums[i]
					|| values.optInt(i) > maximums[i]) return false;
		}
		for (int i = 0; i < length; i++) {
			// Three bits can hold a pose index up to 6, so codes naming a pose past the configured
			// count are refused; with 2 poses, code 3 (pose 2) fails.
			if (getSlotValue(values.optInt(3), i) >= poses) return false;
		}
		// The played flag is only allowed on a fully filled mask, which keeps any slot edit from
		// leaving a played flag on a changed sequence.
		return values.optInt(2) == 0 || isSequenceFilled(config, values.optInt(3));
	}

	@Override
	public boolean accepts(int maxHeight) {
		// Zero or a negative limit means no limit.
		if (maxHeight <= 0) maxHeight = Integer.MAX_VALUE;
		// Returns false when nothing changed, so callers can tell that no new layout was asked
		// for.
		if (maxHeight == this.maxHeight) return false;
		this.maxHeight = maxHeight;
		forceLayout();
		return true;
	}

	@Override
	public TextView getLabel() { return BoardUtils.createLabel(this); }

	@Override
	public boolean isConfirmStep() { return isSolvedState(config, controller.values()); }

	@Override
	public String getMessage() {
		JSONArray value = controller.values();
		String mode = getMode();
		if (mode.equals("pause")) {
			// While the loop runs, the prompt says to pause unless this is already the resumed
			// run. When idle, it offers continue after a pause and start before one.
			return paused ? getLocalizedString(value.optInt(4) == 0 ? R.string.zz_body_pause : R.string.zz_body_playing)
					: getLocalizedString(value.optInt(4) == 1 ? R.string.zz_body_continue : R.string.zz_body_start);
		}
		if (animating) return getLocalizedString(showingDemo ? R.string.zz_body_watch : R.string.zz_body_playing);
		if (isSequenceMode(config)) {
			if (config.optString("sequenceRule").equals("copy") && value.optInt(1) == 0) return getLocalizedString(R.string.zz_body_watch_first);
			if (isSequenceFilled(config, value.optInt(3))) return getLocalizedString(R.string.zz_body_check_dance);
			int slot = value.optInt(0);
			// Slots are shown one-based, so slot index 0 is announced as 1; an empty selected slot
			// asks to be filled, a filled one to choose a slot.
			return getContext().getString(getSlotValue(value.optInt(3), slot) < 0
					? R.string.zz_body_fill_slot : R.string.zz_body_choose_slot, slot + 1);
		}
		if (mode.equals("imitate") && value.optInt(1) == 0) return getLocalizedString(R.string.zz_body_watch_first);
		if (mode.equals("path")) return getLocalizedString(R.string.zz_body_next_point);
		if (mode.equals("shadow") && value.optInt(2) == 1) return getLocalizedString(R.string.zz_body_shadow);
		return getLocalizedString(mode.equals("imitate") ? R.string.zz_body_match_pose : R.string.zz_body_pick_pose);
	}

	@Override
	public boolean isReady() { return BoardUtils.hasFlag(this); }

	@Override
	public boolean accepts(View child) {
		String tag = String.valueOf(child.getTag());
		JSONArray value = controller.values();
		String mode = getMode();
		if (mode.equals("pause")) {
			if (!paused) return tag.equals("bp-start");
			return value.optInt(4) == 0 && tag.equals("bp-pause");
		}
		// Nothing outside pause mode is a target while an animation plays.
		if (animating) return false;
		if (isSequenceMode(config)) {
			if (config.optString("sequenceRule").equals("copy") && value.optInt(1) == 0) return tag.equals("bp-sequence-demo");
			if (isSequenceFilled(config, value.optInt(3))) return tag.equals("bp-sequence-play");
			if (getSlotValue(value.optInt(3), value.optInt(0)) < 0) return tag.startsWith("bp-pose:");
			return tag.startsWith("bp-slot:");
		}
		if (mode.equals("imitate") && value.optInt(1) == 0) return tag.equals("bp-demo");
		// In path mode every child except the easy button qualifies, including the board itself.
		if (mode.equals("path")) return !tag.equals("bp-easy");
		if (mode.equals("shadow") && value.optInt(2) == 1) return tag.equals("bp-shadow") || tag.equals("bp-no-shadow");
		return tag.startsWith("bp-choice:");
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass must see the board at its natural height, so the old limit is cleared and
		// both boards are handed 0 or asked to lay out again.
		maxBoardHeight = Integer.MAX_VALUE;
		if (board != null) board.forceLayout();
		if (stepView != null) stepView.accepts(0);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (maxHeight == Integer.MAX_VALUE) return;
		// The step view counts only while it is attached here; otherwise the drawn board is the
		// one that gets resized.
		View activeBoard = stepView != null && stepView.getParent() == this ? stepView : board;
		if (activeBoard == null) return;
		int fixedHeight = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			if (child != activeBoard) fixedHeight += child.getMeasuredHeight();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
				fixedHeight += margins.topMargin + margins.bottomMargin;
			}
		}
		int allocated = maxHeight - fixedHeight;
		maxBoardHeight = Math.max(dp(isSequenceMode(config) ? 64 : 96), allocated);
		// Boards without accepts(int) read maxBoardHeight in their own onMeasure, so a forceLayout
		// is enough for them.
		if (activeBoard instanceof IndexCheck) ((IndexCheck) activeBoard).accepts(maxBoardHeight);
		else activeBoard.forceLayout();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDetachedFromWindow() {
		// Stopping bumps the token, so callbacks still queued after detach return at once.
		stopAnimation();
		super.onDetachedFromWindow();
	}

	/**
	 * In path mode with visualBody270 set, the step view replaces everything. Otherwise the board
	 * is created once and kept as child 0. Every other child is removed and rebuilt, but only when
	 * the state key differs from the last build.
	 */
	public void refresh() {
		if (config.optBoolean("visualBody270") && getMode().equals("path")) {
			showStepView();
			return;
		}
		// Reference comparison: any commit during an animation swaps the values instance and ends
		// that animation here.
		if (animating && controller.values() != lastValues) stopAnimation();
		// Ticks change only progress, which is not part of the key, so they redraw the board
		// without rebuilding the buttons.
		String state = controller.values() + ":" + controller.isInteractive() + ":" + animating + ":" + paused + ":" + showingDemo;
		if (state.equals(lastState)) return;
		lastState = state;
		if (board == null) {
			board = new BoardView();
			board.setTag("bp-board");
			board.setContentDescription(getPrompt());
			// With visualBody191 the board works out its own height, so it wraps; otherwise it
			// gets the fixed board dimension.
			addView(board, new LayoutParams(MATCH_PARENT, hasBodyStyle191() ? WRAP_CONTENT : getDimenPx(R.dimen.zz_bp48_board)));
		}
		while (getChildCount() > 1) removeViewAt(getChildCount() - 1);
		board.invalidate();
		String mode = getMode();
		JSONArray value = controller.values();
		// The visualBody191 style uses grid controls and dims its disabled children; path mode
		// keeps the row controls below even with that style.
		if (hasBodyStyle191() && !mode.equals("path")) {
			buildControls();
			dimDisabled(this);
			return;
		}
		if (isSequenceMode(config)) {
			buildSequenceControls();
			return;
		}
		if (mode.equals("pause")) {
			LinearLayout row = addRow();
			// After a pause has been recorded (entry 4), the start button turns into "again".
			addButton(row, getLocalizedString(value.optInt(4) == 1 ? R.string.zz_bp48_again : R.string.zz_bp48_start),
					"bp-start", new ActionIconDrawable(getContext(), "\u6325\u624b"), this::tryStartPause);
			// Enabled through isInteractive rather than canInteract, because animating is true for
			// the whole loop the button has to stop.
			addButton(row, getLocalizedString(R.string.zz_bp48_pause), "bp-pause", null, this::tryPause).setEnabled(controller.isInteractive() && paused);
			return;
		}
		if (mode.equals("path")) {
			LinearLayout row = addRow();
			// Easy mode can be switched on once only, before entry 7 is set.
			addButton(row, getLocalizedString(R.string.zz_bp48_easy), "bp-easy", null, this::tryEasyMode).setEnabled(canInteract() && value.optInt(7) == 0);
			// The lambda reads the position at click time, so a button press always names the
			// current point; it is disabled once the point limit (2 easy, 4 normal) is reached.
			addButton(addRow(), getLocalizedString(R.string.zz_bp48_next), "bp-step", null, () -> tryAdvancePath(controller.values().optInt(6)))
					.setEnabled(canInteract() && value.optInt(6) < (value.optInt(7) == 1 ? 2 : 4));
			return;
		}
		// Imitate shows a demo button with the target pose above the two choices.
		if (mode.equals("imitate")) addButton(addRow(), getLocalizedString(R.string.zz_bp48_demo), "bp-demo", new PoseFigureDrawable(config.optInt("target")), this::tryDemo);
		LinearLayout row = addRow();
		for (int i = 0; i < 2; i++) {
			int choice = i;
			addButton(row, config.optJSONArray("labels").optString(i), "bp-choice:" + i, new PoseFigureDrawable(i), () -> tryChoose(choice))
					.setSelected(value.optInt(0) == i);
		}
		// Play needs a chosen pose and, in imitate, the demo already watched.
		addButton(addRow(), getLocalizedString(R.string.zz_bp48_play), "bp-play", null, this::tryPlay)
				.setEnabled(canInteract() && value.optInt(0) >= 0 && (!mode.equals("imitate") || value.optInt(1) == 1));
		// Answer buttons appear only after a play; the selected mark goes to whichever one matches
		// config "shadowVisible" once entry 1 is set.
		if (mode.equals("shadow") && value.optInt(2) == 1) {
			addButton(addRow(), getLocalizedString(R.string.zz_sh81_touch), "bp-shadow", null, () -> trySubmitShadow(true))
					.setSelected(value.optInt(1) == 1 && config.optBoolean("shadowVisible", true));
			addButton(addRow(), getLocalizedString(R.string.zz_sh81_none), "bp-no-shadow", null, () -> trySubmitShadow(false))
					.setSelected(value.optInt(1) == 1 && !config.optBoolean("shadowVisible", true));
		}
	}

	public String getPrompt() {
		// The visualBody270 prompt falls back to the plain prompt when its own key is missing.
		if (config.optBoolean("visualBody270")) return config.optString("displayPrompt270", config.optString("displayPrompt"));
		return config.optString("displayPrompt");
	}

	/**
	 * Grid version of the controls, used when visualBody191 is set. Sequence mode gets a slot
	 * grid, a pose grid and a play row; pause gets start and pause; every other mode gets two pose
	 * choices plus optional play and shadow rows.
	 */
	public final void buildControls() {
		JSONArray value = controller.values();
		String mode = getMode();
		if (isSequenceMode(config)) {
			ButtonGrid slotGrid = newButtonGrid();
			for (int i = 0; i < getSequenceLength(config); i++) {
				int slot = i;
				int cell = getSlotValue(value.optInt(3), slot);
				String poseLabel = cell < 0 ? getLocalizedString(R.string.zz_seq115_empty) : config.optJSONArray("labels").optString(cell);
				addChoiceButton(slotGrid, getContext().getString(R.string.zz_seq115_slot, slot + 1, poseLabel), "bp-slot:" + slot,
						cell, slot, () -> {
							// Rebuilds right after a successful commit so the new slot selection
							// shows.
							if (trySetSlot(slot)) refresh();
						}).setSelected(value.optInt(0) == slot);
			}
			ButtonGrid poseGrid = newButtonGrid();
			for (int i = 0; i < config.optJSONArray("poses").length(); i++) {
				int pose = i;
				addChoiceButton(poseGrid, config.optJSONArray("labels").optString(i), "bp-pose:" + i, i, -1, () -> {
					if (trySetPose(pose)) refresh();
				});
			}
			LinearLayout row = addRow();
			// The demo button exists only when the config carries a target sequence.
			if (config.has("sequenceTarget")) addButton(row, getLocalizedString(R.string.zz_bp48_demo), "bp-sequence-demo", null, () -> tryPlaySequence(true));
			addButton(row, getLocalizedString(R.string.zz_ai_play), "bp-sequence-play", null, () -> tryPlaySequence(false))
					.setEnabled(canInteract() && isSequenceFilled(config, value.optInt(3)));
			return;
		}
		if (mode.equals("pause")) {
			LinearLayout row = addRow();
			addButton(row, getLocalizedString(value.optInt(4) == 1 ? R.string.zz_bp48_again : R.string.zz_bp48_start),
					"bp-start", null, this::tryStartPause);
			addButton(row, getLocalizedString(R.string.zz_bp48_pause), "bp-pause", null, this::tryPause).setEnabled(controller.isInteractive() && paused);
			return;
		}
		ButtonGrid grid = newButtonGrid();
		for (int i = 0; i < 2; i++) {
			int choice = i;
			addChoiceButton(grid, config.optJSONArray("labels").optString(i), "bp-choice:" + i, i, -1, () -> {
				// With visualBody270, tapping the pose that is already chosen skips tryChoose and
				// plays it again; any other tap must commit a new choice first. Imitate then waits
				// for the demo with a rebuild, while other modes start playing at once.
				if ((!config.optBoolean("visualBody270") || !canInteract() || controller.values().optInt(0) != choice) && !tryChoose(choice)) return;
				if (mode.equals("imitate") && controller.values().optInt(1) != 1) refresh();
				else tryPlay();
			}).setSelected(value.optInt(0) == i);
		}
		// The play row is left out under visualBody192 except in imitate, which needs its demo
		// button.
		if (!config.optBoolean("visualBody192") || mode.equals("imitate")) {
			LinearLayout row = addRow();
			if (mode.equals("imitate")) addButton(row, getLocalizedString(R.string.zz_bp48_demo), "bp-demo", null, this::tryDemo);
			addButton(row, getLocalizedString(R.string.zz_ai_play), "bp-play", null, this::tryPlay)
					.setEnabled(canInteract() && value.optInt(0) >= 0 && (!mode.equals("imitate") || value.optInt(1) == 1));
		}
		// In this style both shadow answers are always present but enabled only after a play.
		if (mode.equals("shadow")) {
			LinearLayout row = addRow();
			TextView touch = addButton(row, getLocalizedString(R.string.zz_sh81_touch), "bp-shadow", null, () -> trySubmitShadow(true));
			touch.setSelected(value.optInt(1) == 1 && config.optBoolean("shadowVisible", true));
			touch.setEnabled(canInteract() && value.optInt(2) == 1);
			TextView none = addButton(row, getLocalizedString(R.string.zz_sh81_none), "bp-no-shadow", null, () -> trySubmitShadow(false));
			none.setSelected(value.optInt(1) == 1 && !config.optBoolean("shadowVisible", true));
			none.setEnabled(canInteract() && value.optInt(2) == 1);
		}
	}

	/**
	 * Row version of the sequence controls, two buttons per row. For example, length 3 gives slot
	 * rows [1,2] and [3], then pose rows, then the demo and play rows.
	 */
	public final void buildSequenceControls() {
		JSONArray value = controller.values();
		int length = getSequenceLength(config);
		for (int i = 0; i < length; i += 2) {
			LinearLayout row = addRow();
			for (int j = i; j < Math.min(length, i + 2); j++) {
				int slot = j;
				int cell = getSlotValue(value.optInt(3), slot);
				String poseLabel = cell < 0 ? getLocalizedString(R.string.zz_seq115_empty) : config.optJSONArray("labels").optString(cell);
				// An empty slot shows no figure.
				addButton(row, getContext().getString(R.string.zz_seq115_slot, slot + 1, poseLabel), "bp-slot:" + slot,
						cell < 0 ? null : new PoseFigureDrawable(cell), () -> trySetSlot(slot))
						.setSelected(value.optInt(0) == slot);
			}
		}
		int poses = config.optJSONArray("poses").length();
		for (int i = 0; i < poses; i += 2) {
			LinearLayout row = addRow();
			for (int j = i; j < Math.min(poses, i + 2); j++) {
				int pose = j;
				// A pose button writes into whichever slot entry 0 currently selects.
				addButton(row, config.optJSONArray("labels").optString(pose), "bp-pose:" + pose, new PoseFigureDrawable(pose), () -> trySetPose(pose));
			}
		}
		if (config.has("sequenceTarget")) addButton(addRow(), getLocalizedString(R.string.zz_bp48_demo), "bp-sequence-demo", null, () -> tryPlaySequence(true));
		addButton(addRow(), getLocalizedString(R.string.zz_seq115_play), "bp-sequence-play", null, () -> tryPlaySequence(false))
				.setEnabled(canInteract() && isSequenceFilled(config, value.optInt(3)));
	}

	/**
	 * Sets the flags, captures the current values instance and a new token, and rebuilds so
	 * controls show disabled, then plays for 1800 ms. Ticks are ignored once the token,
	 * interactivity or values instance changes. The finish commits demo-seen (entry 1) or played
	 * (entry 2) only if nothing was committed meanwhile.
	 */
	public final void startAnimation(int target, boolean demo) {
		animating = true;
		showingDemo = demo;
		progress = 0;
		selectedIndex = target;
		JSONArray captured = controller.values();
		lastValues = captured;
		int token = ++animationToken;
		refresh();
		if (config.optBoolean("visualBody270")) controller.speakFlush(demo ? "\u5148\u770b\u4e00\u904d\u793a\u8303\u3002" : "\u770b\uff0c\u73a9\u5076\u52a8\u8d77\u6765\u4e86\u3002", false);
		animator.schedule(1800, value -> {
			if (token != animationToken || !controller.isInteractive() || controller.values() != captured) return;
			progress = value;
			if (board != null) board.invalidate();
		}, () -> {
			if (token != animationToken) return;
			// Bumping again stops any tick that arrives after the finish from moving progress.
			animationToken++;
			animating = false;
			selectedIndex = -1;
			showingDemo = false;
			if (controller.isInteractive() && controller.values() == captured) {
				JSONArray updated = copyValues();
				setValue(updated, demo ? 1 : 2, 1);
				if (controller.tryCommit(updated)) controller.speakFlush(getLocalizedString(demo ? R.string.zz_bp48_seen : R.string.zz_bp48_done), false);
				refresh();
			} else refresh();
		});
	}

	/**
	 * Resets every animation flag, including the pause loop. The token bump voids pending
	 * callbacks, and the cleared key makes the next refresh rebuild.
	 */
	public void stopAnimation() {
		if (stepView != null) stepView.reset();
		animationToken++;
		animator.stop();
		animating = false;
		paused = false;
		showingDemo = false;
		selectedIndex = -1;
		progress = 0;
		lastState = "";
		if (board != null) board.invalidate();
	}

	/**
	 * Swaps in the path step view the first time, removing the board, then rebuilds the easy and
	 * next buttons under it each call. Next stays enabled until the state is solved.
	 */
	public final void showStepView() {
		if (stepView == null) stepView = new com.bravavia.zanzan.ui.PathBoardView(getContext(), this);
		if (stepView.getParent() == null) {
			removeAllViews();
			addView(stepView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
		while (getChildCount() > 1) removeViewAt(getChildCount() - 1);
		stepView.refresh();
		LinearLayout row = addRow();
		addButton(row, getLocalizedString(R.string.zz_bp48_easy), "bp-easy", null, this::tryEasyMode).setEnabled(canInteract() && controller.values().optInt(7) == 0);
		addButton(row, getLocalizedString(R.string.zz_bp48_next), "bp-step", null, () -> tryAdvancePath(controller.values().optInt(6)))
				.setEnabled(canInteract() && !isSolvedState(config, controller.values()));
		dimDisabled(this);
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(getContext());
		// Turning off baseline alignment keeps buttons with and without icons aligned by their
		// boxes rather than their text.
		row.setBaselineAligned(false);
		addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return row;
	}

	/**
	 * Makes a weighted text button that starts enabled only when canInteract; callers may override
	 * that afterwards.
	 */
	public final TextView addButton(LinearLayout row, String text, String tag, Drawable icon, Runnable action) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextColor(getColor(R.color.zz_game_ink));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_bp48_text));
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(getDimenPx(R.dimen.zz_bp48_touch));
		// visualBody270 shrinks the text (setTextSize with one argument uses sp) and sets the
		// minimum height to 48dp.
		if (config.optBoolean("visualBody270")) {
			button.setTextSize(12);
			button.setMinHeight(dp(48));
		}
		int pad = config.optBoolean("visualBody270") ? dp(6) : getDimenPx(R.dimen.zz_game_gap);
		button.setPadding(pad, pad, pad, pad);
		button.setBackground(new com.bravavia.zanzan.ui.SelectionCardDrawable(button, false, !hasBodyStyle191()));
		button.setFocusable(true);
		button.setTag(tag);
		button.setEnabled(canInteract());
		button.setOnClickListener(view -> {
			// Clicks act only while the button still sits inside this view and the controller is
			// interactive, so a button removed by a rebuild does nothing.
			if (isChildOf(view) && controller.isInteractive()) action.run();
		});
		if (icon != null) {
			int size = getDimenPx(R.dimen.zz_bp48_icon);
			icon.setBounds(0, 0, size, size);
			button.setCompoundDrawables(null, icon, null, null);
		}
		// Zero width with weight 1 shares the row width equally among its buttons.
		LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
		params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
		row.addView(button, params);
		return button;
	}

	public final ImageButton addChoiceButton(ButtonGrid grid, String label, String tag, int pose, int slot, Runnable action) {
		ImageButton button = new ImageButton(getContext());
		button.setTag(tag);
		button.setContentDescription(label);
		// A negative slot means a plain pose figure; otherwise the slot drawable shows the pose
		// (or an empty outline for -1) with its number.
		button.setImageDrawable(slot < 0 ? new PoseFigureDrawable(pose) : new NumberedSlotDrawable(pose, slot));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(dp(5), dp(5), dp(5), dp(5));
		button.setBackground(new com.bravavia.zanzan.ui.SelectionCardDrawable(button, false));
		button.setFocusable(true);
		button.setEnabled(canInteract());
		button.setOnClickListener(view -> {
			if (isChildOf(view) && controller.isInteractive()) action.run();
		});
		grid.addView(button, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		return button;
	}

	public final ButtonGrid newButtonGrid() {
		ButtonGrid grid = new ButtonGrid();
		addView(grid, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return grid;
	}

	/**
	 * Blends the rest pose toward the chosen pose by sin(amount·π), which is 0 at 0 and 1 and full
	 * at 0.5, so progress from 0 to 1 moves out and back. For example, amount 0.25 gives weight
	 * 0.707, and entry 0 with target 0.67 becomes -0.33 + 1.0·0.707 ≈ 0.38.
	 */
	public final float[] interpolate(int pose, float amount) {
		JSONArray target = config.optJSONArray("poses").optJSONArray(pose);
		float[] rest = {-0.33f, 0.65f, 0.33f, 0.65f, 0.0f};
		float[] result = rest.clone();
		float weight = (float) Math.sin(amount * Math.PI);
		for (int i = 0; i < 5; i++) result[i] = rest[i] + ((float) target.optDouble(i) - rest[i]) * weight;
		return result;
	}

	// Fractional position within the looping pause animation.
	public float getPauseProgress() {
		float position;
		// While the loop runs, position = start + progress·speed; after a pause, the stored
		// thousandths in entry 6; before any start, 0. Only the fraction part is kept: start 0.4,
		// progress 0.5, speed 8.33 gives 4.57, so 0.57.
		if (paused) position = pauseStartProgress + progress * pauseSpeed;
		else if (controller.values().optInt(4) == 1) position = controller.values().optInt(6) / 1000f;
		else position = 0;
		return position - (float) Math.floor(position);
	}

	/**
	 * Not used in sequence, pause or path modes, and the index must be 0 or 1.
	 */
	public boolean tryChoose(int index) {
		if (isSequenceMode(config)) return false;
		if (!canInteract() || index < 0 || index > 1 || getMode().equals("pause") || getMode().equals("path")) return false;
		JSONArray updated = copyValues();
		setValue(updated, 0, index);
		// A new choice clears played, and in shadow also the answer, since validity needs entry 1
		// ≤ entry 2.
		setValue(updated, 2, 0);
		if (getMode().equals("shadow")) setValue(updated, 1, 0);
		return controller.tryCommit(updated);
	}

	public boolean tryPlay() {
		if (isSequenceMode(config)) return false;
		if (!canInteract() || getMode().equals("pause") || getMode().equals("path")) return false;
		// Without a choice, or in imitate before the demo, it speaks the repair line instead of
		// playing.
		if (controller.values().optInt(0) < 0 || (getMode().equals("imitate") && controller.values().optInt(1) != 1)) {
			reportRepair();
			return false;
		}
		startAnimation(controller.values().optInt(0), false);
		return true;
	}

	public boolean trySubmitShadow(boolean touched) {
		if (!canInteract() || !getMode().equals("shadow") || controller.values().optInt(2) != 1) return false;
		// The answer must match config "shadowVisible" (true by default); a wrong answer speaks
		// the repair line and changes nothing.
		if (touched != config.optBoolean("shadowVisible", true)) {
			reportRepair();
			return false;
		}
		JSONArray updated = copyValues();
		setValue(updated, 1, 1);
		// Answering again with the same answer leaves the array equal, so it counts as committed
		// without a new commit and the feedback is spoken again.
		boolean committed = updated.toString().equals(controller.values().toString()) || controller.tryCommit(updated);
		if (committed) {
			String message = getLocalizedString(touched ? R.string.zz_sh81_found : R.string.zz_sh81_unseen);
			controller.speakFlush(message, false);
			controller.speak(message);
		}
		return committed;
	}

	public boolean tryDemo() {
		if (!canInteract() || !getMode().equals("imitate")) return false;
		// The demo animates the configured target pose, and its finish sets entry 1.
		startAnimation(config.optInt("target"), true);
		return true;
	}

	/**
	 * Sets the started flag and goes on if that commit succeeds or the flag was already set. A
	 * resumed run (entry 4 set) starts from the stored position and lasts one period; a first run
	 * lasts 15000 ms.
	 */
	public boolean tryStartPause() {
		if (!canInteract() || !getMode().equals("pause")) return false;
		JSONArray updated = copyValues();
		setValue(updated, 3, 1);
		if (!controller.tryCommit(updated) && controller.values().optInt(3) != 1) return false;
		animating = true;
		paused = true;
		progress = 0;
		JSONArray captured = controller.values();
		lastValues = captured;
		int token = ++animationToken;
		boolean resume = captured.optInt(4) == 1;
		pauseStartProgress = resume ? captured.optInt(6) / 1000f : 0;
		// The period is clamped to 600..3000 ms. With the default 1800, a first run has speed
		// 15000/1800 ≈ 8.33 loops, and a resumed run has speed 1, so one loop.
		int shortest = Math.max(600, Math.min(3000, config.optInt("pausePeriodMs", 1800)));
		int duration = resume ? shortest : 15000;
		pauseSpeed = duration / (float) shortest;
		refresh();
		if (config.optBoolean("visualBody270")) controller.speakFlush(resume ? "\u73a9\u5076\u7ee7\u7eed\u52a8\u8d77\u6765\u4e86\u3002" : "\u70b9\u505c\u4e00\u505c\uff0c\u8ba9\u73a9\u5076\u6682\u505c\u3002", false);
		animator.schedule(duration, value -> {
			if (token != animationToken || !controller.isInteractive() || controller.values() != captured) return;
			progress = value;
			if (board != null) board.invalidate();
		}, () -> {
			if (token != animationToken) return;
			animationToken++;
			animating = false;
			paused = false;
			// Only a resumed run that ends untouched sets entry 5; a first run that ends without a
			// pause just rebuilds, leaving the start button to try again.
			if (controller.isInteractive() && controller.values() == captured && resume) {
				JSONArray updated2 = copyValues();
				setValue(updated2, 5, 1);
				if (controller.tryCommit(updated2)) controller.speakFlush(getLocalizedString(R.string.zz_bp48_resumed), false);
				refresh();
			}
			else refresh();
		});
		return true;
	}

	public boolean tryPause() {
		if (!controller.isInteractive() || !getMode().equals("pause") || !paused) return false;
		// Read before stopAnimation, which clears paused and progress that the position depends
		// on.
		float stopped = getPauseProgress();
		stopAnimation();
		JSONArray updated = copyValues();
		setValue(updated, 4, 1);
		// Stored in thousandths, 0..1000, matching the pause-mode bound on entry 6; for example,
		// 0.573 becomes 573.
		setValue(updated, 6, Math.round(stopped * 1000f));
		boolean committed = controller.tryCommit(updated);
		if (committed) controller.speakFlush(getLocalizedString(R.string.zz_bp48_paused), false);
		refresh();
		return committed;
	}

	public boolean tryEasyMode() {
		if (!canInteract() || !getMode().equals("path")) return false;
		JSONArray updated = copyValues();
		setValue(updated, 7, 1);
		// Turning on easy mode restarts the route from point 0.
		setValue(updated, 6, 0);
		return controller.tryCommit(updated);
	}

	/**
	 * Only a touch on the current point advances. A wrong point inside the range speaks the repair
	 * line, while -1 or a point past the limit fails silently. For example, in easy mode at
	 * position 1, touching 1 moves to 2, which equals the limit and announces arrival.
	 */
	public boolean tryAdvancePath(int touched) {
		if (!canInteract() || !getMode().equals("path")) return false;
		int position = controller.values().optInt(6);
		int maximum = controller.values().optInt(7) == 1 ? 2 : 4;
		if (position >= maximum || touched != position) {
			if (touched >= 0 && touched < maximum) reportRepair();
			return false;
		}
		JSONArray updated = copyValues();
		setValue(updated, 6, position + 1);
		boolean committed = controller.tryCommit(updated);
		if (committed) controller.speakFlush(getLocalizedString(position + 1 == maximum ? R.string.zz_bp48_arrived : R.string.zz_bp48_next), false);
		return committed;
	}

	public boolean trySetPose(int pose) {
		if (!canInteract() || !isSequenceMode(config) || pose < 0 || pose >= config.optJSONArray("poses").length()) return false;
		JSONArray updated = copyValues();
		int slot = updated.optInt(0);
		int mask = updated.optInt(3);
		int bits = slot * 3;
		// Clears the selected slot's three bits and writes pose + 1; for example, slot 2 and pose
		// 1 give bits 6..8 set to 2 << 6 = 128.
		setValue(updated, 3, (mask & ~(7 << bits)) | ((pose + 1) << bits));
		// Any slot change clears played, which validity requires unless the mask is full.
		setValue(updated, 2, 0);
		return controller.tryCommit(updated);
	}

	public boolean trySetSlot(int slot) {
		if (!canInteract() || !isSequenceMode(config) || slot < 0 || slot >= getSequenceLength(config)) return false;
		JSONArray updated = copyValues();
		setValue(updated, 0, slot);
		return controller.tryCommit(updated);
	}

	/**
	 * A demo builds the mask from the config target, and its length must match; a play needs every
	 * slot filled, or it speaks the repair line. Both run for one second per slot and finish by
	 * setting entry 1 or 2 as in startAnimation.
	 */
	public boolean tryPlaySequence(boolean demo) {
		if (!canInteract() || !isSequenceMode(config)) return false;
		int mask = controller.values().optInt(3);
		int length = getSequenceLength(config);
		if (demo) {
			JSONArray target = config.optJSONArray("sequenceTarget");
			if (target == null || target.length() != length) return false;
			mask = 0;
			// For example, target [1,0,2] gives 2 | 1 << 3 | 3 << 6 = 202.
			for (int i = 0; i < length; i++) mask |= (target.optInt(i) + 1) << (i * 3);
		} else if (!isSequenceFilled(config, mask)) {
			reportRepair();
			return false;
		}
		animating = true;
		showingDemo = demo;
		progress = 0;
		JSONArray captured = controller.values();
		lastValues = captured;
		int token = ++animationToken;
		sequenceMask = mask;
		refresh();
		if (config.optBoolean("visualBody270")) controller.speakFlush(demo ? "\u5148\u770b\u4e00\u904d\u793a\u8303\u3002" : "\u770b\u770b\u8fd9\u4e00\u4e32\u52a8\u4f5c\u3002", false);
		animator.schedule(length * 1000, value -> {
			if (token != animationToken || !controller.isInteractive() || controller.values() != captured) return;
			progress = value;
			if (board != null) board.invalidate();
		}, () -> {
			if (token != animationToken) return;
			animationToken++;
			animating = false;
			showingDemo = false;
			if (controller.isInteractive() && controller.values() == captured) {
				JSONArray updated = copyValues();
				setValue(updated, demo ? 1 : 2, 1);
				if (controller.tryCommit(updated)) controller.speakFlush(getLocalizedString(demo ? R.string.zz_bp48_seen : R.string.zz_bp48_done), false);
			}
			refresh();
		});
		return true;
	}

	/**
	 * Every try method edits the result of this and passes it to tryCommit, rather than editing
	 * controller.values() directly.
	 */
	public JSONArray copyValues() { return PlayLabWorkshopView.copyArray(controller.values()); }

	public void setValue(JSONArray values, int index, int value) { EarlySortView.putValue(values, index, value); }

	/**
	 * False during any animation, including the pause loop.
	 */
	public boolean canInteract() { return controller.isInteractive() && !animating; }

	public void dimDisabled(View child) {
		// Disabled views are drawn at 48% alpha, applied down the whole subtree.
		child.setAlpha(child.isEnabled() ? 1f : 0.48f);
		if (child instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) dimDisabled(((ViewGroup) child).getChildAt(i));
	}

	public final boolean isChildOf(View child) {
		// Walks up through View parents only, so a detached button returns false.
		for (ViewParent parent = child.getParent(); parent instanceof View; parent = parent.getParent()) if (parent == this) return true;
		return false;
	}

	public void reportRepair() {
		controller.speakFlush(config.optString("repair"), false);
		controller.speak(config.optString("repair"));
	}

	public String getMode() { return config.optString("mode"); }

	public int getColor(int id) { return getContext().getColor(id); }

	public int getDimenPx(int id) { return getResources().getDimensionPixelSize(id); }

	public String getLocalizedString(int id) { return getContext().getString(id); }

	public boolean hasBodyStyle191() { return config.optBoolean("visualBody191"); }

	public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Static pose picture for buttons, drawn at amount 0.5, where interpolate gives the full
	 * target pose.
	 */
	public final class PoseFigureDrawable extends Drawable {
		public final int pose;
		public final FigureRenderer renderer = new FigureRenderer(getContext(), hasBodyStyle191());

		public PoseFigureDrawable(int pose) { this.pose = pose; }

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float[] values = interpolate(pose, 0.5f);
			if (hasBodyStyle191()) {
				// Treats entries 0 and 2 shifted by entry 4 as horizontal joint positions and
				// entries 1 and 3 as vertical ones, each padded by 0.17. The box is at least ±0.84
				// wide and runs from at least -0.7 down to 1.39.
				float minX = Math.min(-0.84f, Math.min(values[0] + values[4] - 0.17f, values[2] + values[4] - 0.17f));
				float maxX = Math.max(0.84f, Math.max(values[0] + values[4] + 0.17f, values[2] + values[4] + 0.17f));
				float top = Math.min(-0.7f, Math.min(values[1] - 0.17f, values[3] - 0.17f));
				float bottom = 1.39f;
				// Fits that box into the bounds at 94% and centres it; for example, a 100×100 box
				// over a 1.68×2.09 range scales by min(59.5, 47.8)·0.94 ≈ 45.
				float scale = Math.min(bounds.width() / (maxX - minX), bounds.height() / (bottom - top)) * 0.94f;
				renderer.drawBody(canvas, bounds.exactCenterX() - (minX + maxX) * scale / 2f,
						bounds.exactCenterY() - (top + bottom) * scale / 2f, scale, values);
				return;
			}
			renderer.drawBody(canvas, bounds.exactCenterX(), bounds.top + bounds.height() * 0.31f,
					Math.min(bounds.width() * 0.55f, bounds.height() * 0.53f), values);
		}

		@Override public void setAlpha(int alpha) {}

		@Override public void setColorFilter(ColorFilter colorFilter) {}

		@Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Slot picture: the slot's pose shifted right 12%, or a dashed rounded outline when empty,
	 * with the one-based slot number in the top left corner.
	 */
	public final class NumberedSlotDrawable extends Drawable {
		public final int pose;
		public final int slot;
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public NumberedSlotDrawable(int pose, int slot) {
			this.pose = pose;
			this.slot = slot;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (pose >= 0) {
				PoseFigureDrawable figure = new PoseFigureDrawable(pose);
				figure.setBounds(bounds.left + (int) (bounds.width() * 0.12f), bounds.top, bounds.right, bounds.bottom);
				figure.draw(canvas);
			} else {
				paint.setColor(getColor(R.color.zz_game_line));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(2));
				paint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(4)}, 0));
				canvas.drawRoundRect(bounds.left + bounds.width() * 0.22f, bounds.top + bounds.height() * 0.25f,
						bounds.right - bounds.width() * 0.08f, bounds.bottom - bounds.height() * 0.10f,
						dp(10), dp(10), paint);
				// The paint is shared with the number text below, so the dash and stroke style are
				// cleared before drawing it.
				paint.setPathEffect(null);
				paint.setStyle(Paint.Style.FILL);
			}
			paint.setColor(getColor(R.color.zz_fg_green));
			paint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.24f);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			canvas.drawText(Integer.toString(slot + 1), bounds.left + bounds.width() * 0.02f, bounds.top + bounds.height() * 0.28f, paint);
		}

		@Override public void setAlpha(int alpha) {}

		@Override public void setColorFilter(ColorFilter colorFilter) {}

		@Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Grid of equal cells. onMeasure and onLayout must pick the same column count, so both use the
	 * same formula.
	 */
	public final class ButtonGrid extends ViewGroup {
		public ButtonGrid() { super(PoseChallengeView.this.getContext()); }

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int children = getChildCount();
			// Under visualBody270 or in sequence mode, as many 56dp columns fit as possible;
			// otherwise 88dp columns, except that four children with fewer than four fitting
			// columns form a 2×2 grid rather than 3+1. For example, 300dp wide gives 3 fitting, so
			// 2 columns.
			int columns = config.optBoolean("visualBody270") || isSequenceMode(config)
					? Math.min(children, Math.max(1, width / dp(56)))
					: children == 4 && width / dp(88) < 4
					? 2 : Math.min(children, Math.max(1, width / dp(88)));
			int gap = dp(6);
			int cellWidth = (width - gap * (columns + 1)) / columns;
			// Sequence grids shrink to 64dp cells when the outer limit is under 430dp; otherwise
			// 60 or 72dp under visualBody270, and 100dp by default.
			int cellHeight = dp(isSequenceMode(config) && maxHeight < dp(430) ? 64
					: config.optBoolean("visualBody270") ? isSequenceMode(config) ? 60 : 72 : 100);
			for (int i = 0; i < children; i++) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
			// Height is rows·(cell + gap) + gap; for example, 4 children in 2 columns with 100dp
			// cells is 2·106 + 6 = 218dp.
			setMeasuredDimension(width, ((children + columns - 1) / columns) * (cellHeight + gap) + gap);
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int children = getChildCount();
			int columns = config.optBoolean("visualBody270") || isSequenceMode(config)
					? Math.min(children, Math.max(1, getWidth() / dp(56)))
					: children == 4 && getWidth() / dp(88) < 4
					? 2 : Math.min(children, Math.max(1, getWidth() / dp(88)));
			int gap = dp(6);
			for (int i = 0; i < children; i++) {
				View child = getChildAt(i);
				int column = i % columns;
				int row = i / columns;
				int x = gap + column * (child.getMeasuredWidth() + gap);
				int y = gap + row * (child.getMeasuredHeight() + gap);
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}

	/**
	 * Draws the stage for the current mode from controller values and animation fields, and takes
	 * taps in shadow mode and taps or drags in path mode.
	 */
	public final class BoardView extends View {
		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final FigureRenderer poseRenderer = new FigureRenderer(getContext(), hasBodyStyle191());
		public final com.bravavia.zanzan.ui.SpriteRenderer markerRenderer = new com.bravavia.zanzan.ui.SpriteRenderer(getContext());
		public com.bravavia.zanzan.ui.ResourceDrawable background;
		public float touchDownX;
		public float touchDownY;
		public boolean dragging;

		public BoardView() {
			super(PoseChallengeView.this.getContext());
			ViewCoachHint.setGesture(this, getMode().equals("path") ? "route" : "tap");
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Without visualBody191 the height comes from the layout params set in refresh.
			if (!hasBodyStyle191()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Under visualBody270: sequence uses 220dp at 600dp width or more and 100dp below;
			// other modes use 200dp. Otherwise it is 66% of the width clamped to 220..320dp, so
			// 400dp wide gives 264dp. Both are capped by maxBoardHeight.
			int height = config.optBoolean("visualBody270")
					? dp(isSequenceMode(config) ? width >= dp(600) ? 220 : 100 : 200)
					: Math.max(dp(220), Math.min(dp(320), Math.round(width * 0.66f)));
			setMeasuredDimension(width, Math.min(height, maxBoardHeight));
		}

		@Override
		public void onDraw(Canvas canvas) {
			float width = getWidth();
			float height = getHeight();
			paint.setColor(getColor(R.color.zz_game_paper));
			canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
			if (hasBodyStyle191() && !config.optBoolean("calmStage20261018")) {
				// The background drawable is made once, on the first draw, from the config
				// resource name.
				if (background == null) background = new com.bravavia.zanzan.ui.ResourceDrawable(getContext(), config.optString("visualBackground183"));
				background.setBounds(0, 0, (int) width, (int) height);
				int restore = canvas.save();
				canvas.clipRect(0, 0, width, height);
				background.draw(canvas);
				canvas.restoreToCount(restore);
			}
			JSONArray value = controller.values();
			if (isSequenceMode(config)) {
				int length = getSequenceLength(config);
				// While animating, the progress is split evenly over the slots. For example,
				// length 4 and progress 0.6 give 2.4, so slot 2 at local amount 0.4. When idle, it
				// shows the selected slot, at full pose if played.
				int selected = animating ? Math.min(length - 1, (int) (progress * length)) : value.optInt(0);
				int pose = getSlotValue(animating ? sequenceMask : value.optInt(3), selected);
				float local = animating ? (progress * length) - selected : value.optInt(2) == 1 ? 0.5f : 0;
				// An empty slot is drawn as pose 0 at amount 0, which is the plain rest pose.
				poseRenderer.drawBody(canvas, width * 0.5f, height * (hasBodyStyle191() ? 0.39f : 0.32f), Math.min(width * 0.4f, height * (hasBodyStyle191() ? 0.42f : 0.48f)), interpolate(Math.max(0, pose), pose < 0 ? 0 : local));
				paint.setColor(getColor(R.color.zz_fg_green));
				for (int i = 0; i < length; i++) {
					paint.setAlpha(i == selected ? 255 : 65);
					canvas.drawCircle(width * (i + 1) / (length + 1), height * 0.92f, Math.min(width, height) * 0.025f, paint);
				}
				paint.setAlpha(255);
				return;
			}
			if (getMode().equals("path")) {
				// Draws a line from the start point through each route point, colours points
				// already passed, current and upcoming, and places the marker on the last reached
				// point, or the start when none is reached.
				int steps = value.optInt(7) == 1 ? 2 : 4;
				int current = value.optInt(6);
				paint.setStrokeWidth(getDimenPx(R.dimen.zz_game_gap));
				paint.setColor(getColor(R.color.zz_sort_yellow));
				float x = width * 0.08f;
				float y = height * 0.5f;
				for (int i = 0; i < steps; i++) {
					canvas.drawLine(x, y, slotX(i, steps), slotY(i), paint);
					x = slotX(i, steps);
					y = slotY(i);
				}
				for (int i = 0; i < steps; i++) {
					paint.setColor(getColor(i < current ? R.color.zz_fg_green : i == current ? R.color.zz_sort_yellow : R.color.zz_game_line));
					canvas.drawCircle(slotX(i, steps), slotY(i), Math.min(width, height) * 0.075f, paint);
				}
				markerRenderer.drawSprite(canvas, 1, current == 0 ? width * 0.08f : slotX(current - 1, steps),
						current == 0 ? height * 0.5f : slotY(current - 1), Math.min(width * 0.22f, height * 0.35f));
				return;
			}
			if (getMode().equals("shadow")) {
				int pose = selectedIndex >= 0 ? selectedIndex : Math.max(0, value.optInt(0));
				// Using progress·0.5 makes the shadow animation stop at the full pose rather than
				// returning to rest.
				float local = selectedIndex >= 0 ? progress * 0.5f : value.optInt(2) == 1 ? 0.5f : 0;
				float figureScale = Math.min(width * 0.23f, height * (hasBodyStyle191() ? 0.40f : 0.43f));
				poseRenderer.drawBody(canvas, width * 0.27f, height * (hasBodyStyle191() ? 0.39f : 0.33f),
						figureScale, interpolate(pose, local));
				if (config.optBoolean("shadowVisible", true)) {
					Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
					// SRC_IN with the ink colour on the layer turns the second figure into one
					// flat silhouette at alpha 175.
					shadow.setColorFilter(new PorterDuffColorFilter(getColor(R.color.zz_game_ink), PorterDuff.Mode.SRC_IN));
					shadow.setAlpha(175);
					int layer = canvas.saveLayer(0, 0, width, height, shadow);
					poseRenderer.drawBody(canvas, width * 0.73f, height * (hasBodyStyle191() ? 0.39f : 0.33f),
							figureScale, interpolate(pose, local));
					canvas.restoreToCount(layer);
				}
				return;
			}
			if (getMode().equals("pause")) {
				poseRenderer.drawBody(canvas, width * 0.5f, height * (hasBodyStyle191() ? 0.39f : 0.32f),
						Math.min(width * 0.4f, height * (hasBodyStyle191() ? 0.42f : 0.48f)),
						interpolate(Math.max(0, Math.min(config.optJSONArray("poses").length() - 1, config.optInt("target"))), getPauseProgress()));
				return;
			}
			int pose = selectedIndex >= 0 ? selectedIndex : value.optInt(0, 0);
			// Before any choice, the figure shows pose 0 at rest.
			float local = selectedIndex >= 0 ? progress : value.optInt(2) == 1 ? 0.5f : 0;
			poseRenderer.drawBody(canvas, width * 0.5f, height * (hasBodyStyle191() ? 0.39f : 0.32f),
					Math.min(width * 0.4f, height * (hasBodyStyle191() ? 0.42f : 0.48f)),
					interpolate(pose < 0 ? 0 : pose, local));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Shadow mode takes every event. A single-finger tap inside the touch slop over the
			// silhouette area on the right submits "touched"; a second finger or a cancel drops
			// the tap.
			if (getMode().equals("shadow")) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					dragging = controller.isInteractive();
					touchDownX = event.getX();
					touchDownY = event.getY();
					return true;
				}
				if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
					dragging = false;
					return true;
				}
				if (action == MotionEvent.ACTION_UP) {
					if (dragging && Math.hypot(touchDownX - event.getX(), touchDownY - event.getY()) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
							&& event.getX() >= getWidth() * 0.53f && event.getX() <= getWidth() * 0.96f
							&& event.getY() >= getHeight() * 0.06f && event.getY() <= getHeight() * 0.94f) {
						trySubmitShadow(true);
					}
					dragging = false;
					performClick();
				}
				return true;
			}
			if (!getMode().equals("path")) return false;
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				touchDownY = event.getY();
				dragging = false;
				// Claims the gesture from parent scrolling for the whole path drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			if (action == MotionEvent.ACTION_MOVE) {
				// Moving past the touch slop turns the gesture into a drag, after which passing
				// over the current point advances it; other points are ignored, so no repair line
				// is spoken mid-drag.
				if (Math.hypot(touchDownX - event.getX(), touchDownY - event.getY())
						> ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
				if (dragging) {
					int slot = hitTestSlot(event.getX(), event.getY());
					if (slot == controller.values().optInt(6)) tryAdvancePath(slot);
				}
				return true;
			}
			if (action == MotionEvent.ACTION_UP) {
				getParent().requestDisallowInterceptTouchEvent(false);
				// A plain tap may hit any point, so a wrong one speaks the repair line.
				if (!dragging) {
					int slot = hitTestSlot(event.getX(), event.getY());
					if (slot >= 0) tryAdvancePath(slot);
				}
				performClick();
				return true;
			}
			if (action == MotionEvent.ACTION_CANCEL) {
				dragging = false;
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
			return false;
		}

		@Override public boolean performClick() { super.performClick(); return true; }

		public int hitTestSlot(float x, float y) {
			int steps = controller.values().optInt(7) == 1 ? 2 : 4;
			// The hit radius is at least half the touch target size or 12% of the shorter side;
			// the first matching point in route order wins.
			float touchRadius = Math.max(getDimenPx(R.dimen.zz_bp48_touch) / 2f, Math.min(getWidth(), getHeight()) * 0.12f);
			for (int i = 0; i < steps; i++) if (Math.hypot(x - slotX(i, steps), y - slotY(i)) < touchRadius) return i;
			return -1;
		}

		/**
		 * Points spread across 15%..85% of the width; for example, 4 steps give 0.325, 0.5, 0.675
		 * and 0.85.
		 */
		public float slotX(int index, int steps) { return getWidth() * (0.15f + 0.70f * (index + 1) / steps); }

		/**
		 * Heights alternate between 32% and 67%, giving a zigzag route.
		 */
		public float slotY(int index) { return getHeight() * (index % 2 == 0 ? 0.32f : 0.67f); }
	}
}
