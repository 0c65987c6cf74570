/*
 * Presents a cooperative task scene, described by a JSON object, as a vertical list of tappable
 * options over a drawn board, and turns taps into new state arrays committed through the host. The
 * state array has ten slots, or an eleventh when role reassignment applies: 0 is the chosen plan,
 * 1 holds agreement phase bits, 2 and 3 are done and checked task masks, 4 and 5 flag the change
 * and the sent notice, 6 is the picked task, 7 packs each task's placement in three bits, 8 is the
 * confirmation flag and 9 is the chosen notice. Every action copies the host's current values,
 * edits slots and calls tryCommit, and rebuild redraws from whatever the host then holds.
 * Partner-facing actions run through startPending, which marks the view busy, animates progress
 * and commits only if the host state is still the same array object when the delay ends.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CooperationState extends LinearLayout {
	/**
	 * Source of the current state array, interactivity, commits and speech; this view never keeps
	 * its own copy of the state between calls.
	 */
	public final EarlySortView.EarlySortHost host;
	/**
	 * Scene description read by every rule: tasks, plans, targets, switch and change points, and
	 * prompt texts.
	 */
	public final JSONObject data;
	/**
	 * Host array captured when a pending action starts; rebuild compares it by identity, so any
	 * new array from the host cancels the pending action.
	 */
	public JSONArray observedState;
	/**
	 * Cache key of the last list layout, so the standard layout skips rebuilding when nothing it
	 * depends on changed.
	 */
	public String rendered = "";
	public boolean busy;
	/**
	 * Task index and target being animated; -1 for index means an action with no moving object,
	 * such as agreeing or notifying.
	 */
	public int pendingIndex = -1, pendingTarget = -1;
	public float progress;
	/**
	 * Drives timed progress updates for pending actions; stop is called on cancel and on detach.
	 */
	public GameExperienceView.Scheduler ticker = new HideSeekWorkshopView.HandlerTicker();
	/**
	 * Incremented on each start, finish and cancel, so a callback holding an older value knows it
	 * was superseded.
	 */
	public int requestId;
	/**
	 * Only one of these panels is created, chosen by the scene flags in rebuild; both stay null in
	 * the standard layout.
	 */
	public CoopStepPanelView stepPanel;
	public CoopPanel linkPanel;

	public CooperationState(final Context c, final JSONObject source,
			final EarlySortView.EarlySortHost h) {
		super(c);
		data = source;
		host = h;
		setOrientation(LinearLayout.VERTICAL);
		rebuild();
	}

	public static boolean isComplete(final JSONObject source, final JSONArray state) {
		// Complete means the state passes validation, every task is done and checked, and slot 8
		// records the final confirmation.
		return isValidState(source, state) && isFinishable(source, state) && state.optInt(8) == 1;
	}

	public static int getTaskCount(final JSONObject source) {
		return source.optJSONArray("tasks").length();
	}

	public static boolean isFinishable(final JSONObject source, final JSONArray state) {
		// With role reassignment, a ten-slot state or slot 10 equal to 2 is also required, in
		// addition to all tasks being checked.
		return allTasksChecked(source, state) && (!ReassignRules.hasRoleReassign(source)
				|| state.length() == 10 || state.optInt(10) == 2);
	}

	public static boolean allTasksChecked(final JSONObject source, final JSONArray state) {
		// Needs a chosen plan, done and checked masks both full, and, when the scene has a change
		// point, the notice sent in slot 5.
		return state.optInt(0) >= 0 && state.optInt(2) == fullMask(source)
				&& state.optInt(3) == fullMask(source)
				&& (source.optInt("changeAfter", 0) == 0 || state.optInt(5) == 1);
	}

	// Validates the ten-slot state array against the scene's plans, tasks and phases.
	public static boolean isValidStandardState(final JSONObject source, final JSONArray state) {
		// The count is limited to 1..4 because four tasks of three bits each must fit the packed
		// placement slot.
		final int count = getTaskCount(source);
		final int mask = fullMask(source);
		if (count < 1 || count > 4 || state == null || state.length() != 10) return false;
		// Per-slot lower bounds; -1 marks slots that may be unset (plan, picked task, notice).
		final int[] min = {-1, 0, 0, 0, 0, 0, -1, 0, 0, -1};
		final int[] max = new int[10];
		max[0] = source.optJSONArray("plans").length() - 1;
		max[1] = 3;
		max[2] = mask;
		max[3] = mask;
		max[4] = 1;
		max[5] = 1;
		max[6] = count - 1;
		// Three bits per task, so with three tasks the limit is (1 << 9) - 1 = 511.
		max[7] = (1 << count * 3) - 1;
		max[8] = 1;
		max[9] = 2;
		for (int i = 0; i < 10; i++) {
			final Object value = state.opt(i);
			// Rejects non-numbers and fractional values such as 1.5, whose double value differs
			// from optInt's truncated 1.
			if (!(value instanceof Number) || ((Number) value).doubleValue() != state.optInt(i)
					|| state.optInt(i) < min[i] || state.optInt(i) > max[i]) return false;
		}
		// Without a plan, no phase may be agreed and no task done.
		if (state.optInt(0) < 0 && (state.optInt(1) != 0 || state.optInt(2) != 0)) return false;
		// Each checked bit must also be a done bit, e.g. done 0b011 with checked 0b100 fails.
		if ((~state.optInt(2) & state.optInt(3)) != 0) return false;
		final int switchAfter = source.optInt("switchAfter", 0);
		final int changeAfter = source.optInt("changeAfter", 0);
		// Phase bit 2 may be set only when the scene has a switch point.
		if (switchAfter == 0 && state.optInt(1) > 1) return false;
		if ((state.optInt(1) & 2) != 0 && (state.optInt(1) & 1) == 0) return false;
		// The switch phase needs every task before the switch point done; switchAfter 2 requires
		// done bits 0b11.
		if (switchAfter > 0 && (state.optInt(1) & 2) != 0) {
			final int required = (1 << switchAfter) - 1;
			if ((state.optInt(2) & required) != required) return false;
		}
		if (changeAfter == 0 && (state.optInt(4) != 0 || state.optInt(5) != 0
				|| state.optInt(9) != -1)) return false;
		// Starting the change likewise needs every task before the change point done.
		if (state.optInt(4) == 1) {
			final int required = (1 << changeAfter) - 1;
			if ((state.optInt(2) & required) != required) return false;
		}
		// A sent notice requires the change to have started and a notice of 0 or 1 chosen; 2 is
		// rejected here.
		if (state.optInt(5) == 1 && (state.optInt(4) != 1 || state.optInt(9) < 0
				|| state.optInt(9) > 1)) return false;
		for (int i = 0; i < count; i++) {
			final boolean done = (state.optInt(2) & 1 << i) != 0;
			// Reads task i's three-bit field; 0 means unplaced, otherwise the field holds the
			// target index plus one.
			final int placed = state.optInt(7) >> i * 3 & 7;
			if (!done && placed != 0) return false;
			if (done) {
				// A done task must be placed at its correct target, which is the changed target
				// once slot 4 is set.
				if (placed != getTargetValue(source, i, state) + 1) return false;
				final int requires = source.optJSONArray("tasks").optJSONObject(i).optInt("requires");
				if ((state.optInt(2) & requires) != requires) return false;
				// Tasks from the switch point onward need phase bit 2, earlier ones phase bit 1.
				if (((switchAfter > 0 && i >= switchAfter ? 2 : 1) & state.optInt(1)) == 0) return false;
				if (changeAfter > 0 && i >= changeAfter && state.optInt(5) != 1) return false;
			}
		}
		if (state.optInt(9) >= 0 && state.optInt(4) != 1) return false;
		// A picked task must be undone, have its prerequisites, belong to actor 0 in the chosen
		// plan, and fall in an agreed phase.
		final int picked = state.optInt(6);
		if (picked >= 0) {
			if (state.optInt(0) < 0 || (state.optInt(2) & 1 << picked) != 0
					|| getPlanActor(source, picked, state.optInt(0)) != 0) return false;
			final int requires = source.optJSONArray("tasks").optJSONObject(picked).optInt("requires");
			if ((state.optInt(2) & requires) != requires) return false;
			final int phase = switchAfter <= 0 || picked < switchAfter ? 1 : 2;
			if ((state.optInt(1) & phase) == 0
					|| changeAfter > 0 && picked >= changeAfter && state.optInt(5) != 1) return false;
		}
		// A confirmation flag is accepted only when all tasks are done and checked.
		return state.optInt(8) == 0 || allTasksChecked(source, state);
	}

	public static void applyProgress(final CooperationState view, final int id,
			final JSONArray base, final Float value) {
		// Drops progress from a superseded request or from a state array the host has since
		// replaced.
		if (id == view.requestId && view.host.isInteractive() && view.host.values() == base) {
			view.progress = value;
			final CoopStepPanelView steps = view.stepPanel;
			// Progress changes do not enter the rebuild key, so each panel and the board are
			// refreshed or redrawn directly.
			if (steps != null) steps.refreshBoard();
			final CoopPanel links = view.linkPanel;
			if (links != null) links.refresh();
			final View board = view.boardView;
			if (board != null) board.invalidate();
		}
	}

	public static int getTargetValue(final JSONObject source, final int index,
			final JSONArray state) {
		final JSONObject task = source.optJSONArray("tasks").optJSONObject(index);
		// After the change starts, a task's changedTarget applies, falling back to target when the
		// task has none.
		if (state.optInt(4) == 1) {
			return task.optInt("changedTarget", task.optInt("target"));
		}
		return task.optInt("target");
	}

	public static boolean isValidState(final JSONObject source, final JSONArray state) {
		// Scenes with role reassignment use their own validation, which may accept the eleven-slot
		// form.
		if (ReassignRules.hasRoleReassign(source)) return ReassignRules.isValidState(source, state);
		return isValidStandardState(source, state);
	}

	public static int getPlanActor(final JSONObject source, final int index, final int plan) {
		// Each plan lists one actor per task; elsewhere in this class 0 means the player and 1 the
		// partner.
		return source.optJSONArray("plans").optJSONObject(plan).optJSONArray("actors").optInt(index);
	}

	public static int getTaskActor(final JSONObject source, final int index,
			final JSONArray state) {
		return ReassignRules.resolveStep(source, index, state);
	}

	public static int fullMask(final JSONObject source) {
		// One bit per task, e.g. three tasks give 0b111 = 7.
		return (1 << getTaskCount(source)) - 1;
	}

	public void rebuild() {
		// The two visual flags hand the whole layout to a dedicated panel; the panel is created
		// once and then only refreshed.
		if (data.optBoolean("visualCooperate274")) {
			// A host state that differs by identity from the one captured at start means the
			// pending action is stale.
			if (busy && host.values() != observedState) cancelPending();
			if (stepPanel == null) {
				removeAllViews();
				stepPanel = new CoopStepPanelView(getContext(), this);
				addView(stepPanel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			stepPanel.refresh();
			return;
		}
		if (data.optBoolean("visualCooperate225")) {
			if (busy && host.values() != observedState) cancelPending();
			if (linkPanel == null) {
				removeAllViews();
				linkPanel = new CoopPanel(getContext(), this);
				addView(linkPanel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			linkPanel.updateUi();
			return;
		}
		if (busy && host.values() != observedState) cancelPending();
		// The key joins the state's JSON text with the interactive and busy flags; any change in
		// them triggers a full relayout.
		final String key = host.values() + ":" + host.isInteractive() + ":" + busy;
		if (key.equals(rendered)) return;
		rendered = key;
		// The standard layout is rebuilt from scratch each time, starting with a new board canvas.
		removeAllViews();
		final BoardCanvasView board = new BoardCanvasView();
		boardView = board;
		board.setTag("co-board");
		board.setContentDescription(data.optString("sceneDescription"));
		addView(board, new LayoutParams(LayoutParams.MATCH_PARENT,
				dimenPx(R.dimen.zz_co55_board)));
		final JSONArray state = host.values();
		// Plans can be chosen only before any phase is agreed.
		if (state.optInt(1) == 0) {
			final JSONArray plans = data.optJSONArray("plans");
			for (int i = 0; i < plans.length(); i++) {
				final int current = i;
				addOption(plans.optJSONObject(i).optString("label"), "co-plan:" + i, "",
						() -> choosePlan(current)).setSelected(state.optInt(0) == i);
			}
		}
		// While the current phase is not agreed, only the agree button is offered and task options
		// stay hidden.
		if ((state.optInt(1) & getSwitchMode()) == 0) {
			// The label is begin for solo scenes, switch once the switch phase is reached, and
			// agree otherwise.
			addOption(getStringOf(data.optBoolean("solo") ? R.string.zz_co55_begin
					: getSwitchMode() == 2 ? R.string.zz_co55_switch
					: R.string.zz_co55_agree), "co-agree", "", this::agree)
					.setEnabled(isInteractive() && state.optInt(0) >= 0);
			return;
		}
		// During the change point the task list is replaced by the change option and, once the
		// change has started, the notice choices.
		if (isChangePending()) {
			addOption(getStringOf(R.string.zz_co55_change), "co-change", "mail",
					this::submitChange);
			if (state.optInt(4) == 1) {
				addView(createLabel(data.optString("changePrompt")));
				final JSONArray notices = data.optJSONArray("noticeOptions");
				for (int i = 0; i < notices.length(); i++) {
					final int current = i;
					addOption(notices.optString(i), "co-notice:" + i, "",
							() -> chooseNotice(current)).setSelected(state.optInt(9) == i);
				}
				addOption(getStringOf(R.string.zz_co55_notify), "co-notify", "mail",
						this::notifyPartner).setEnabled(isInteractive() && state.optInt(9) >= 0);
				return;
			}
		} else {
			final JSONArray tasks = data.optJSONArray("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				final JSONObject task = tasks.optJSONObject(i);
				final TextView option;
				// Done tasks appear as check options, selected once checked; undone player tasks
				// appear only when available; the rest are hidden.
				if ((state.optInt(2) & (1 << i)) != 0) {
					final int current = i;
					option = addOption(task.optString("check"), "co-check:" + i,
							task.optString("prop"), () -> checkTask(current));
					option.setSelected((state.optInt(3) & (1 << i)) != 0);
				} else if (isTaskAvailable(i, 0)) {
					final int current = i;
					option = addOption(task.optString("label"), "co-task:" + i,
							task.optString("prop"), () -> pickTask(current));
					option.setSelected(state.optInt(6) == i);
				} else continue;
			}
			// The partner option appears when the first undone task is available to actor 1.
			if (isTaskAvailable(firstUncheckedIndex(), 1)) {
				addOption(getStringOf(R.string.zz_co55_partner), "co-partner", "",
						this::askPartner);
			}
			// Target options appear only while a picked task is still available to the player.
			if (state.optInt(6) >= 0 && isTaskAvailable(state.optInt(6), 0)) {
				final JSONArray targets = data.optJSONArray("targets");
				for (int i = 0; i < targets.length(); i++) {
					final int current = i;
					addOption(targets.optJSONObject(i).optString("label"), "co-target:" + i,
							targets.optJSONObject(i).optString("prop"),
							() -> chooseTarget(current));
				}
			}
			// The confirm option shows once every task is done but stays disabled until
			// isFinishable holds.
			if (state.optInt(2) == fullMask(data)) {
				addOption(getStringOf(R.string.zz_co55_confirm), "co-confirm", "",
						this::confirmAll).setEnabled(isInteractive() && isFinishable(data, state));
			}
		}
	}

	public int getSwitchMode() {
		// Returns 2 once the first undone task is at or past the switch point, e.g. switchAfter 2
		// with done 0b011 gives 2, otherwise 1.
		if (data.optInt("switchAfter", 0) > 0 && firstUncheckedIndex() >= data.optInt("switchAfter")) return 2;
		return 1;
	}

	public boolean isChangePending() {
		// Role reassignment scenes decide this through their own rule instead of the change point.
		if (ReassignRules.hasRoleReassign(data)) return ReassignRules.isReassignDue(data, host.values());
		final int after = data.optInt("changeAfter", 0);
		// The change is pending from the change point until the notice is sent in slot 5.
		return after > 0 && firstUncheckedIndex() >= after
				&& host.values().optInt(5) != 1;
	}

	/**
	 * Returns the lowest task index whose done bit is clear, or the task count when all are done.
	 */
	public int firstUncheckedIndex() {
		final int done = host.values().optInt(2);
		for (int i = 0; i < getTaskCount(data); i++) {
			if ((done & (1 << i)) == 0) return i;
		}
		return getTaskCount(data);
	}

	public boolean isTaskAvailable(final int index, final int actor) {
		// A task is available only with a plan chosen, no change pending, and the current phase
		// agreed.
		if (index >= 0 && index < getTaskCount(data) && host.values().optInt(0) >= 0
				&& !isChangePending() && (host.values().optInt(1) & getSwitchMode()) != 0) {
			final JSONObject task = data.optJSONArray("tasks").optJSONObject(index);
			final int done = host.values().optInt(2);
			// It must also be undone, have every required task done, and be assigned to the given
			// actor.
			if ((1 << index & done) == 0 && (done & task.optInt("requires")) == task.optInt("requires")
					&& getTaskActor(data, index, host.values()) == actor) {
				return true;
			}
		}
		return false;
	}

	public TextView createLabel(final String text) {
		final TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextColor(resolveColor(R.color.zz_game_ink));
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.zz_co55_text));
		final int pad = dimenPx(R.dimen.zz_game_gap);
		label.setPadding(pad, pad, pad, pad);
		return label;
	}

	public TextView addOption(final String text, final String pos,
			final String prop, final Runnable action) {
		final TextView option = createLabel(text);
		option.setTag(pos);
		option.setMinHeight(dimenPx(R.dimen.zz_co55_touch));
		option.setFocusable(true);
		option.setBackground(new SelectionCardDrawable(option, false));
		// Options start enabled only when the host is interactive and nothing is pending; rebuild
		// may disable them further.
		option.setEnabled(isInteractive());
		option.setOnClickListener(v -> action.run());
		// Tasks without a prop get no icon; the icon is bounded to a square so it can be set as a
		// compound drawable.
		if (!prop.isEmpty()) {
			final Drawable icon = createPropDrawable(prop);
			final int size = dimenPx(R.dimen.zz_co55_icon);
			icon.setBounds(0, 0, size, size);
			option.setCompoundDrawables(icon, null, null, null);
		}
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final int margin = dimenPx(R.dimen.zz_game_gap) / 2;
		params.setMargins(margin, margin, margin, margin);
		addView(option, params);
		return option;
	}

	public String getPrompt() {
		// Mirrors the rebuild order: plan, phase agreement, change point, then the next undone
		// task or the final check.
		if (data.optBoolean("visualCooperate274")) return data.optString("displayPrompt274");
		final int next = firstUncheckedIndex();
		if (host.values().optInt(0) < 0) return data.optString("displayPrompt");
		if ((host.values().optInt(1) & getSwitchMode()) == 0) {
			if (getSwitchMode() == 2) return getStringOf(R.string.zz_co55_switch);
			return getStringOf(R.string.zz_co55_agree);
		}
		if (isChangePending()) return data.optString("changePrompt");
		if (next >= getTaskCount(data)) return getStringOf(R.string.zz_co55_check_all);
		return data.optJSONArray("tasks").optJSONObject(next).optString("label");
	}

	public boolean agree() {
		// Agreement needs a plan and a phase that is not yet agreed.
		if (!isInteractive() || host.values().optInt(0) < 0 || (host.values()
				.optInt(1) & getSwitchMode()) != 0) return false;
		// The mode is read before the delay so the committed bit matches the phase the player
		// agreed to.
		final int mode = getSwitchMode();
		// Solo scenes set the phase bit at once, with no partner delay or reply.
		if (data.optBoolean("solo")) {
			final JSONArray next = copy();
			set(next, 1, next.optInt(1) | mode);
			return host.tryCommit(next);
		}
		return startPending(-1, -1, () -> {
			final JSONArray next = copy();
			set(next, 1, next.optInt(1) | mode);
			if (host.tryCommit(next)) {
				// The reply is spoken only when the host accepts the commit.
				host.speakFlush(data.optString(mode == 2 ? "switchReply"
						: "agreementReply"), false);
				host.speak(data.optString(mode == 2 ? "switchReply"
						: "agreementReply"));
			}
		});
	}

	public boolean canAttempt(final int index, final int actor) {
		return isInteractive() && isTaskAvailable(index, actor);
	}

	public boolean choosePlan(final int plan) {
		// Plans are changeable only before any agreement, and choosing one clears the confirmation
		// flag.
		if (!isInteractive() || host.values().optInt(1) != 0 || plan < 0
				|| plan >= data.optJSONArray("plans").length()) return false;
		final JSONArray next = copy();
		set(next, 0, plan);
		set(next, 8, 0);
		return host.tryCommit(next);
	}

	public boolean pickTask(final int index) {
		// Picking only records the task in slot 6; nothing is done until a target is chosen.
		if (!canAttempt(index, 0)) return false;
		final JSONArray next = copy();
		set(next, 6, index);
		return host.tryCommit(next);
	}

	public boolean chooseTarget(final int target) {
		final int index = host.values().optInt(6);
		if (!canAttempt(index, 0) || target < 0
				|| target >= data.optJSONArray("targets").length()) return false;
		// A wrong target plays the repair line and commits nothing.
		if (target != getTargetValue(data, index, host.values())) {
			showRepair();
			return false;
		}
		return submitTask(index, target);
	}

	public boolean askPartner() {
		// The partner always acts on the first undone task and places it at its correct target.
		final int index = firstUncheckedIndex();
		if (!canAttempt(index, 1)) return false;
		return submitTask(index, getTargetValue(data, index, host.values()));
	}

	public final boolean submitTask(final int index, final int target) {
		// The task is committed only after the pending delay, so the board can animate the object
		// toward the target.
		return startPending(index, target, () -> {
			final JSONArray next = copy();
			set(next, 2, next.optInt(2) | (1 << index));
			// Clears then writes the three-bit field: index 2 with target 1 writes 2 << 6 = 128
			// after masking out bits 6 to 8.
			final int shift = index * 3;
			set(next, 7, (next.optInt(7) & ~(7 << shift)) | ((target + 1) << shift));
			set(next, 6, -1);
			set(next, 8, 0);
			if (host.tryCommit(next)) {
				host.speakFlush(data.optJSONArray("tasks").optJSONObject(index).optString("reply"), false);
				host.speak(data.optJSONArray("tasks").optJSONObject(index).optString("reply"));
			}
		});
	}

	public boolean checkTask(final int index) {
		// Only tasks already done can be checked.
		if (!isInteractive() || index < 0 || index >= getTaskCount(data) || (host.values().optInt(2)
				& (1 << index)) == 0) return false;
		final JSONArray next = copy();
		set(next, 3, next.optInt(3) | (1 << index));
		final boolean committed = host.tryCommit(next);
		if (committed && data.optBoolean("visualCooperate274")) {
			// The spoken line is fixed text used only in the step panel scene.
			host.speakFlush("这一项检查好了。", false);
		}
		return committed;
	}

	public boolean notifyPartner() {
		// Needs the change started and a notice chosen; once sent, notifying again is allowed only
		// in the reassignment rule's first phase.
		if (!isInteractive() || host.values().optInt(4) != 1 || host.values()
				.optInt(9) < 0 || (host.values().optInt(5) == 1
						&& !ReassignRules.isFirstPhase(data, host.values()))) return false;
		return startPending(-1, -1, () -> {
			// Notice 2 is re-read when the delay ends and only plays the repair line, leaving the
			// state unchanged.
			if (host.values().optInt(9) == 2) {
				host.speakFlush(data.optString("noticeRepair"), true);
				host.speak(data.optString("noticeRepair"));
				return;
			}
			final JSONArray next = copy();
			set(next, 5, 1);
			// Reassignment scenes also mark slot 10 as 2, which isFinishable accepts, and clear
			// the pick.
			if (ReassignRules.hasRoleReassign(data)) {
				set(next, 10, 2);
				set(next, 6, -1);
			}
			if (!host.tryCommit(next)) return;
			host.speakFlush(data.optString("noticeReply"), false);
			host.speak(data.optString("noticeReply"));
		});
	}

	public boolean submitChange() {
		boolean changed = false;
		if (isInteractive() && isChangePending()) {
			// Reassignment scenes start from their rule's defaults rather than a plain copy.
			final JSONArray next = ReassignRules.hasRoleReassign(data)
					? ReassignRules.withDefaults(data, host.values()) : copy();
			set(next, 4, 1);
			// An unchanged result counts as success without calling tryCommit, so the prompt is
			// still spoken.
			changed = next.toString().equals(host.values().toString()) || host.tryCommit(next);
			if (changed) host.speak(data.optString("changePrompt"));
		}
		return changed;
	}

	public boolean chooseNotice(final int notice) {
		// Notices 0 to 2 can be chosen only after the change starts, with the same first-phase
		// rule as notifyPartner.
		if (!isInteractive() || host.values().optInt(4) != 1 || (host.values()
				.optInt(5) == 1 && !ReassignRules.isFirstPhase(data, host.values())) || notice < 0
				|| notice > 2) return false;
		final JSONArray next = copy();
		set(next, 9, notice);
		return host.tryCommit(next);
	}

	public void showRepair() {
		host.speakFlush(data.optString("repair"), false);
		host.speak(data.optString("repair"));
	}

	public final Drawable createPropDrawable(final String key) {
		// These keys are drawn by the local PropDrawable, which treats every unmatched key as a
		// guide; all other keys go to GamePropDrawable.
		return key.equals("cushion") || key.equals("mat") || key.equals("shelf")
				|| key.equals("single-block") || key.equals("handoff")
				|| key.endsWith("-guide")
				? new PropDrawable(key) : new GamePropDrawable(getContext(), key);
	}

	public int resolveColor(final int id) {
		return getContext().getColor(id);
	}

	public int dimenPx(final int id) {
		return getResources().getDimensionPixelSize(id);
	}

	public String getStringOf(final int id) {
		return getContext().getString(id);
	}

	public JSONArray copy() {
		// Actions edit a copy because rebuild and startPending compare host arrays by identity.
		return PlayLabWorkshopView.copyArray(host.values());
	}

	public void set(final JSONArray array, final int index,
			final int value) {
		EarlySortView.putValue(array, index, value);
	}

	/**
	 * Board from the latest standard layout; it stays null until that layout has been built.
	 */
	public BoardCanvasView boardView;

	public boolean confirmAll() {
		// Sets slot 8 only when isFinishable holds; isComplete reads this flag.
		if (!isInteractive() || !isFinishable(data, host.values())) return false;
		final JSONArray next = copy();
		set(next, 8, 1);
		final boolean committed = host.tryCommit(next);
		if (committed && data.optBoolean("visualCooperate274")) {
			host.speakFlush("每项都检查好了，点做好了确认。", false);
		}
		return committed;
	}

	public final boolean startPending(final int index, final int target,
			final Runnable onCommit) {
		// Returns false without side effects when the host is not interactive or another action is
		// pending.
		if (!isInteractive()) return false;
		busy = true;
		pendingIndex = index;
		pendingTarget = target;
		progress = 0f;
		final JSONArray base = host.values();
		// The captured array lets the completion check and rebuild detect any host change made
		// during the delay.
		observedState = base;
		// Earlier callbacks now hold older ids and do nothing.
		final int expected = ++requestId;
		// Rebuilds while busy, so options render disabled and the busy flag changes the key.
		rebuild();
		ticker.schedule(850, new DelayedBoardUpdate(this, expected, base), () -> {
			// Ignores completion of a request that was cancelled or replaced.
			if (expected != requestId) return;
			// Bumping the id again drops any late progress updates for this request.
			requestId++;
			busy = false;
			pendingIndex = -1;
			// The commit is skipped if the host replaced its state or stopped being interactive
			// during the delay.
			if (host.isInteractive() && host.values() == base) onCommit.run();
			rebuild();
		});
		return true;
	}

	public void cancelPending() {
		// Clears touch or step progress held by whichever panel is shown.
		if (stepPanel != null) stepPanel.reset();
		if (linkPanel != null) linkPanel.resetTouch();
		requestId++;
		final boolean hadPending = busy;
		busy = false;
		pendingIndex = -1;
		ticker.stop();
		// Clearing the key forces the next standard rebuild to relayout even if state and flags
		// match the last key.
		if (hadPending) rendered = "";
		if (boardView != null) boardView.invalidate();
	}

	public boolean isInteractive() {
		return host.isInteractive() && !busy;
	}

	public float getProgress() {
		return progress;
	}

	public int getPendingTarget() {
		return pendingTarget;
	}

	public int getPendingIndex() {
		return pendingIndex;
	}

	public boolean isBusy() {
		return busy;
	}

	@Override public void onDetachedFromWindow() {
		// Stops the ticker so no callback touches the view after it leaves the window.
		cancelPending();
		super.onDetachedFromWindow();
	}

	public final class BoardCanvasView extends View {
		public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public BoardCanvasView() {
			super(CooperationState.this.getContext());
		}

		/**
		 * Draws in order: background, targets, one marker per object, the partner card during
		 * actions with no task, then check dots.
		 */
		@Override public void onDraw(final Canvas c) {
			final float w = getWidth(), h = getHeight();
			p.setColor(resolveColor(R.color.zz_game_paper));
			c.drawRoundRect(0, 0, w, h, 20, 20, p);
			final JSONArray state = host.values();
			final JSONArray tasks = data.optJSONArray("tasks");
			final JSONArray targets = data.optJSONArray("targets");
			for (int i = 0; i < targets.length(); i++) {
				// In build mode every target after the first is a dashed outline, and target 1
				// also gets a bar below it.
				if (data.optString("mode").equals("build") && i > 0) {
					p.setColor(resolveColor(R.color.zz_fg_green));
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(2f);
					p.setPathEffect(new DashPathEffect(new float[]{6f, 5f}, 0f));
					final float u = boardUnit();
					final float lx = columnX(i) - u * 0.72f, ty = rowY(i, 0) - u * 0.73f;
					c.drawRoundRect(lx, ty, columnX(i) + u * 0.72f, rowY(i, 0)
							+ u * 0.73f, 4, 4, p);
					p.setPathEffect(null);
					p.setStyle(Paint.Style.FILL);
					if (i == 1) {
						p.setColor(resolveColor(R.color.zz_ps_gold_dark));
						c.drawRect(columnX(i) - u * 1.1f, rowY(i, 0) + u * 0.75f,
								columnX(i) + u * 1.1f, rowY(i, 0) + u * 0.82f, p);
					}
					continue;
				}
				final float x = columnX(i), y = data.optString("mode").equals("build")
						? rowY(i, 0) : h * 0.72f;
				drawProp(c, targets.optJSONObject(i).optString("prop"), x,
						y, Math.min(w * 0.12f, h * 0.17f));
			}
			// Object ids 0 to 3 are scanned, each shown by its first task's prop at the place of
			// its latest done task.
			for (int obj = 0; obj < 4; obj++) {
				int first = -1, latest = -1;
				for (int i = 0; i < tasks.length(); i++) {
					if (tasks.optJSONObject(i).optInt("object") != obj) continue;
					if (first < 0) first = i;
					if ((state.optInt(2) & (1 << i)) != 0) latest = i;
				}
				if (first < 0) continue;
				final int active = pendingIndex >= 0 && tasks.optJSONObject(pendingIndex)
						.optInt("object") == obj ? pendingIndex : -1;
				// An unplaced object waits in the top strip; a placed one uses its stored field
				// minus one as the target column.
				float x = latest < 0 ? w * (0.18f + obj * 0.21f)
						: columnX((state.optInt(7) >> (latest * 3) & 7) - 1);
				float y = latest < 0 ? h * 0.24f : rowY((state.optInt(7) >> (latest * 3) & 7) - 1, obj);
				// Moves by progress toward the pending target, e.g. x 100, target 300 and progress
				// 0.5 give 200.
				if (active >= 0) {
					x += (columnX(pendingTarget) - x) * progress;
					y += (rowY(pendingTarget, obj) - y) * progress;
				}
				drawProp(c, tasks.optJSONObject(first).optString("prop"), x, y,
						Math.min(w * 0.07f, h * 0.11f));
			}
			// Actions with no task index show a card sliding from a quarter to three quarters of
			// the width.
			if (busy && pendingIndex < 0) {
				p.setColor(resolveColor(R.color.zz_fg_green));
				final float travel = w * (0.25f + 0.5f * progress);
				c.drawRoundRect(travel - w * 0.06f, h * 0.13f, travel + w * 0.06f,
						h * 0.3f, 12, 12, p);
			}
			p.setColor(resolveColor(R.color.zz_fg_green));
			for (int i = 0; i < getTaskCount(data); i++) {
				// Checked tasks get a full-opacity dot; unchecked ones are faint at alpha 45.
				p.setAlpha((state.optInt(3) & (1 << i)) != 0 ? 255 : 45);
				c.drawCircle(w * (0.36f + i * 0.08f), h * 0.93f, Math.min(w, h) * 0.02f, p);
			}
			p.setAlpha(255);
		}

		public float boardUnit() {
			return Math.min(getWidth() * 0.07f, getHeight() * 0.11f);
		}

		public float columnX(final int index) {
			// Build mode uses two columns at 24% and 68% of the width; otherwise columns step by
			// 28%, so index 2 sits at 78%.
			return getWidth() * (data.optString("mode").equals("build")
					? index == 0 ? 0.24f : 0.68f : 0.22f + index * 0.28f);
		}

		public float rowY(final int column, final int row) {
			if (data.optString("mode").equals("build")) {
				// In build mode column 2 is raised by 0.76 board units, stacking it on the target
				// below.
				return getHeight() * 0.68f - (column == 2 ? boardUnit() * 0.76f : 0f);
			}
			// Outside build mode object 2 sits 10% lower than the others.
			return getHeight() * (0.65f + (row == 2 ? 0.1f : 0f));
		}

		public void drawProp(final Canvas cv, final String key, final float x,
				final float y, final float s) {
			final Drawable d = createPropDrawable(key);
			// The drawable fills a square of half-size s centered on the point.
			d.setBounds((int) (x - s), (int) (y - s), (int) (x + s), (int) (y + s));
			d.draw(cv);
		}
	}

	public final class PropDrawable extends Drawable {
		public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final String prop;
		public PropDrawable(final String key) { prop = key; }
		/**
		 * Draws in a 100 by 100 space scaled to the bounds; each branch restores the canvas before
		 * returning.
		 */
		@Override public void draw(final Canvas c) {
			final Rect b = getBounds();
			c.save();
			c.translate(b.left, b.top);
			c.scale(b.width() / 100f, b.height() / 100f);
			p.setStyle(Paint.Style.FILL);
			p.setColor(resolveColor(R.color.zz_ps_gold_dark));
			if (prop.equals("single-block")) {
				final Path topFace = new Path(), leftFace = new Path(), rightFace = new Path();
				topFace.moveTo(17f, 31f); topFace.lineTo(51f, 15f); topFace.lineTo(85f, 31f); topFace.lineTo(51f, 48f); topFace.close();
				p.setColor(resolveColor(R.color.zz_sort_red));
				c.drawPath(topFace, p);
				leftFace.moveTo(17f, 31f); leftFace.lineTo(51f, 48f); leftFace.lineTo(51f, 86f); leftFace.lineTo(17f, 67f); leftFace.close();
				p.setColor(resolveColor(R.color.zz_workshop_orange));
				c.drawPath(leftFace, p);
				rightFace.moveTo(51f, 48f); rightFace.lineTo(85f, 31f); rightFace.lineTo(85f, 67f); rightFace.lineTo(51f, 86f); rightFace.close();
				p.setColor(resolveColor(R.color.zz_ps_gold_dark));
				c.drawPath(rightFace, p);
				c.restore();
				return;
			}
			if (prop.equals("cushion")) {
				p.setColor(resolveColor(R.color.zz_sort_blue));
				c.drawRoundRect(8f, 25f, 92f, 78f, 17f, 17f, p);
				p.setColor(resolveColor(R.color.zz_game_paper));
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2f);
				c.drawRoundRect(16f, 32f, 84f, 70f, 12f, 12f, p);
				p.setStyle(Paint.Style.FILL);
				c.restore();
				return;
			}
			if (prop.equals("mat")) {
				p.setColor(resolveColor(R.color.zz_fg_green));
				c.drawOval(4f, 55f, 96f, 83f, p);
				p.setColor(resolveColor(R.color.zz_game_paper));
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2f);
				c.drawOval(12f, 59f, 88f, 78f, p);
				p.setStyle(Paint.Style.FILL);
				c.restore();
				return;
			}
			if (prop.equals("shelf")) {
				c.drawRect(8f, 10f, 16f, 94f, p);
				c.drawRect(84f, 10f, 92f, 94f, p);
				c.drawRect(8f, 13f, 92f, 21f, p);
				c.drawRect(8f, 80f, 92f, 88f, p);
				c.restore();
				return;
			}
			if (prop.equals("handoff")) {
				c.drawRoundRect(5f, 38f, 95f, 55f, 5f, 5f, p);
				c.drawRect(13f, 55f, 21f, 88f, p);
				c.drawRect(79f, 55f, 87f, 88f, p);
				c.restore();
				return;
			}
			// Unmatched keys draw a dashed guide box over a base bar; base-guide places the box
			// low, others high.
			final float y = prop.equals("base-guide") ? 66f : 26f;
			p.setColor(resolveColor(R.color.zz_fg_green));
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3f);
			p.setPathEffect(new DashPathEffect(new float[]{6f, 5f}, 0f));
			c.drawRoundRect(16f, y, 84f, y + 26f, 4f, 4f, p);
			p.setPathEffect(null);
			p.setStyle(Paint.Style.FILL);
			p.setColor(resolveColor(R.color.zz_ps_gold_dark));
			c.drawRect(10f, 93f, 90f, 98f, p);
			c.restore();
		}

		@Override public void setAlpha(final int alpha) { p.setAlpha(alpha); }
		@Override public void setColorFilter(final ColorFilter colorFilter) {
			p.setColorFilter(colorFilter);
		}
		/**
		 * Reports translucent because the shapes leave parts of the bounds undrawn.
		 */
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}
}
