/*
 * Builds a one-column panel of cooperation controls and rebuilds its whole child tree from the
 * progress array returned by state.host.values(). refresh() turns that array and a few state flags
 * into a signature string. When the signature is unchanged it only re-lays out the board;
 * otherwise it picks one screen: the prompt text, the plan list, the check list with a board, or
 * the change/notice view. Each click handler captures the generation counter at build time and
 * ignores clicks once a newer build or reset has bumped it; it then calls a CooperationState
 * action and usually state.rebuild(). dispatchTouchEvent cancels any gesture during which the
 * progress changes or a second pointer goes down. BoardView places target and object views at
 * fractional positions and moves an object toward its target while a move is pending.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-column cooperation controls.
 */
public final class CoopStepPanelView extends LinearLayout {
    /**
     * Shared source of the task JSON (data), the host (speech and progress values) and every
     * action the buttons trigger.
     */
    public final CooperationState state;
    /**
     * Signature of the last full build. The signature always contains ':' characters, so resetting
     * this to an empty string guarantees the next refresh() rebuilds.
     */
    public String lastState = "";
    /**
     * Bumped on every full rebuild and on reset(); handlers built under an older value fail
     * isCurrent() and do nothing.
     */
    public int generation;
    public boolean showingInfo;
    /**
     * Only set on screens that contain a board and nulled before each rebuild, so refreshBoard()
     * never touches a detached board.
     */
    public BoardView boardView;
    /**
     * Progress string captured at ACTION_DOWN; null when no gesture is being tracked.
     */
    public String touchSnapshot;
    /**
     * Set by reset() and by a cancelled gesture, and cleared only by the next ACTION_DOWN, so the
     * rest of an interrupted gesture is swallowed.
     */
    public boolean touchBlocked;

    public CoopStepPanelView(Context context, CooperationState state) {
        super(context);
        this.state = state;
        setOrientation(VERTICAL);
        setPadding(dp(3), 0, dp(3), dp(2));
    }

    public void refresh() {
        // For example a progress of [1,3,0,...] while interactive, not busy and without info gives
        // "[1,3,0,...]:true:false:false".
        String signature = progress().toString() + ':' + state.isInteractive()
                + ':' + state.isBusy() + ':' + showingInfo;
        // Values the board reads straight from state, such as getProgress() during a pending move,
        // are not in the signature, so an unchanged signature still needs a board layout pass.
        if (signature.equals(lastState)) {
            refreshBoard();
            return;
        }
        lastState = signature;
        // The generation bump must come before the new handlers are created, so they capture the
        // new value and all old ones go stale.
        generation++;
        removeAllViews();
        boardView = null;

        if (showingInfo) {
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.setFillViewport(false);
            // The change prompt is appended only while progress index 4 equals 1, matching the
            // text spoken by the info button.
            PromptText text = newText(state.data.optString("prompt")
                    + (progress().optInt(4) == 1
                    ? "\n\n" + state.data.optString("changePrompt") : ""), 14);
            text.setGravity(Gravity.START);
            text.setPadding(dp(12), dp(12), dp(12), dp(12));
            text.setBackground(cardBackground(false));
            scrollView.addView(text);
            // The info screen uses a fixed 210dp scroll area, so long prompts scroll instead of
            // growing the panel.
            addToColumn(scrollView, 210);
            // The back action only clears the flag; makeButton's handler then calls
            // state.rebuild(), which rebuilds because showingInfo is part of the signature.
            addToColumn(makeButton("回到任务", "co274-back", true,
                    () -> showingInfo = false), 44);
            return;
        }

        LinearLayout status = newRow();
        // finished needs visual mode and progress index 2 equal to the full task mask, so outside
        // visual mode the panel never counts as finished.
        boolean finished = isVisualCooperate()
                && progress().optInt(2) == CooperationState.fullMask(state.data);
        // Status text height is 44dp while an unfinished visual task is shown and 28dp otherwise;
        // the info button uses the same heights so the row stays level.
        addToRow(status, newText(statusText(), 12), isVisualCooperate() && !finished ? 44 : 28);
        // Setting showingInfo before the speech means the rebuild that makeButton triggers after
        // the action shows the prompt screen.
        PromptText info = makeButton("听任务", "co274-info", state.isInteractive(), () -> {
            showingInfo = true;
            state.host.speak(state.data.optString(
                    progress().optInt(4) == 1 ? "changePrompt" : "prompt"));
        });
        info.setTextSize(11);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                dp(isVisualCooperate() ? 76 : 64), dp(isVisualCooperate() ? 44 : 28));
        // Once finished, the info button is left out and the status text fills the row alone.
        if (!finished) status.addView(info, infoParams);
        addToColumn(status, LayoutParams.WRAP_CONTENT);
        // In visual mode the status row is hidden while a change is pending and index 4 is 1,
        // leaving the height to the change view below.
        if (isVisualCooperate() && state.isChangePending()
                && progress().optInt(4) == 1) {
            status.setVisibility(GONE);
        }

        // A zero in index 1 means no division of work has been agreed yet, so only plan choice is
        // offered.
        if (progress().optInt(1) == 0) {
            buildPlanList();
            return;
        }
        // The check list sits above the board except while a change is pending, when the target
        // view replaces it.
        if (!state.isChangePending()) buildCheckList();
        // If the bits of index 1 do not overlap the switch mode, a read-only board is shown with a
        // single agree button.
        if ((progress().optInt(1) & state.getSwitchMode()) == 0) {
            boardView = new BoardView(false);
            addToColumn(boardView, 158);
            addToColumn(makeButton("交换分工", "co274-agree", state.isInteractive(),
                    state::agree), 44);
            return;
        }
        if (state.isChangePending()) {
            buildTargetView();
            return;
        }
        // The interactive board is 12dp shorter when finished, leaving room for the confirm
        // button.
        boardView = new BoardView(true);
        addToColumn(boardView, finished ? 140 : 152);
        // With every task's bit set in index 2, the confirm label depends on isComplete, and the
        // button is enabled only when the state is finishable and index 8 is zero.
        if (progress().optInt(2) == CooperationState.fullMask(state.data)) {
            String label = CooperationState.isComplete(state.data, progress())
                    ? "已检查完成" : "检查好了";
            addToColumn(makeButton(label, "co274-confirm",
                    state.isInteractive()
                            && CooperationState.isFinishable(state.data, progress())
                            && progress().optInt(8) == 0, state::confirmAll), 40);
        } else if (state.isTaskAvailable(state.firstUncheckedIndex(), 1)) {
            addToColumn(makeButton("轮到小熊", "co274-partner", state.isInteractive(),
                    state::askPartner), 40);
        } else {
            // Without a button, a hint row is shown whose text depends on whether a task is
            // already picked (index 6 is non-negative).
            addToColumn(newText(progress().optInt(6) >= 0
                    ? "再点要放的位置" : "点物品，再点放置位置", 12), 32);
        }
    }

    /**
     * Invalidates the current tree without rebuilding it: handlers go stale, touches are blocked
     * until the next ACTION_DOWN, and lastState is cleared so the next refresh() rebuilds. Only
     * the board is redrawn here.
     */
    public void reset() {
        touchSnapshot = null;
        touchBlocked = true;
        generation++;
        lastState = "";
        refreshBoard();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only a loss of focus matters here: input is blocked and the panel rebuilt, and if a move
        // is pending it is cancelled first.
        if (hasWindowFocus) return;
        reset();
        // When nothing is pending the panel rebuilds immediately; otherwise the pending move is
        // cancelled first, and redrawing is left to state.rebuild().
        if (!state.isBusy()) {
            refresh();
            return;
        }
        state.cancelPending();
        state.rebuild();
    }

    // Cancels the gesture when the progress changed since ACTION_DOWN or more than one pointer is down.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture records the progress it started on and lifts any block left by an earlier
        // cancel.
        if (action == MotionEvent.ACTION_DOWN) {
            touchSnapshot = progress().toString();
            touchBlocked = false;
        }
        // Only single-pointer events that are neither a cancel nor a second pointer going down may
        // reach the children.
        if (action != MotionEvent.ACTION_CANCEL
                && action != MotionEvent.ACTION_POINTER_DOWN
                && event.getPointerCount() == 1) {
            String snapshot = touchSnapshot;
            // A null snapshot also passes, for example events after ACTION_UP cleared it; these
            // are then stopped by touchBlocked if a reset happened.
            if (snapshot == null || snapshot.equals(progress().toString())) {
                // Blocked events are consumed without reaching any child.
                if (touchBlocked) return true;
                boolean handled = super.dispatchTouchEvent(event);
                // ACTION_UP ends tracking, so a later progress change cannot cancel a finished
                // gesture.
                if (action == MotionEvent.ACTION_UP) touchSnapshot = null;
                return handled;
            }
        }
        // A copy of the event turned into ACTION_CANCEL is sent to the children so they drop press
        // state, then further events are blocked until the next ACTION_DOWN.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        touchSnapshot = null;
        touchBlocked = true;
        return true;
    }

    /**
     * Lays out one PlanView per entry of "plans" in a single row of equal widths, highlighting the
     * plan whose index matches progress index 0.
     */
    public void buildPlanList() {
        JSONArray plans = state.data.optJSONArray("plans");
        LinearLayout row = newRow();
        for (int index = 0; index < plans.length(); index++) {
            int planIndex = index;
            PlanView plan = new PlanView(planIndex);
            plan.setTag("co274-plan:" + planIndex);
            plan.setBackground(rippleBackground(progress().optInt(0) == planIndex));
            plan.setFocusable(true);
            plan.setEnabled(state.isInteractive());
            plan.setContentDescription(plans.optJSONObject(planIndex).optString("label"));
            // Each plan captures the generation of this build, so a click after a rebuild is
            // ignored.
            int capturedGeneration = generation;
            plan.setOnClickListener(view -> {
                if (!isCurrent(capturedGeneration)) return;
                state.choosePlan(planIndex);
                state.host.speak(plans.optJSONObject(planIndex).optString("label"));
                state.rebuild();
            });
            // Row height example: in visual mode with 4 tasks and font scale 1.0, scaledSize(40,
            // 11) is 40, so the height is 40 * 4 + 8 = 168dp; outside visual mode it is 150dp for
            // 4 tasks and 120dp otherwise.
            addToRow(row, plan, isVisualCooperate()
                    ? scaledSize(40, 11) * taskCount() + 8
                    : (taskCount() == 4 ? 150 : 120));
        }
        addToColumn(row, LayoutParams.WRAP_CONTENT);
        // The confirm label depends on "solo", and the button stays disabled until some plan is
        // chosen (index 0 is at least 0).
        String confirm = state.data.optBoolean("solo") ? "开始整理" : "这样分工";
        addToColumn(makeButton(confirm, "co274-agree", state.isInteractive()
                && progress().optInt(0) >= 0, state::agree), 44);
    }

    /**
     * Grows a dp height with the user's font scale, only in visual mode. Example: base 40 with
     * 11sp at font scale 2.0 gives 22sp, round(22 * 1.5 + 14) = 47, so the result is 47; at scale
     * 1.0 it gives 31, so 40 is kept.
     */
    public int scaledSize(int base, float baseSp) {
        if (!isVisualCooperate()) return base;
        float sp = baseSp * getResources().getConfiguration().fontScale;
        return Math.max(base, Math.round(sp * 1.5f + 14));
    }

    public LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    public boolean isVisualCooperate() {
        return state.data.optBoolean("visualCooperate397");
    }

    /**
     * Shows one cell per task. Bit i of progress index 3 marks task i as checked, and bit i of
     * index 2 enables its cell for checking.
     */
    public void buildCheckList() {
        LinearLayout row = newRow();
        for (int i = 0; i < taskCount(); i++) {
            int capturedGeneration = generation;
            int taskIndex = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setTag("co274-check:" + taskIndex);
            boolean checked = (progress().optInt(3) & (1 << taskIndex)) != 0;
            boolean interactive = (progress().optInt(2) & (1 << taskIndex)) != 0;
            item.setBackground(rippleBackground(checked));
            // In visual mode the first unchecked task that is not yet enabled gets the selected
            // card instead of a ripple, which marks it as next.
            if (isVisualCooperate() && !interactive
                    && taskIndex == state.firstUncheckedIndex()) {
                item.setBackground(cardBackground(true));
            }
            item.setFocusable(true);
            item.setEnabled(state.isInteractive() && interactive);
            // The spoken description adds whether the task is checked, can be checked now, or is
            // unfinished, in that order of precedence.
            item.setContentDescription(taskAt(taskIndex).optString("check")
                    + (checked ? "，已检查" : interactive ? "，点一下检查" : "，未完成"));
            int actor = CooperationState.getTaskActor(state.data, taskIndex, progress());
            // A checked task shows a check mark, otherwise its 1-based number; the actor 0 label
            // is used for one side and the other name for any other actor.
            TextView owner = newText((checked ? "✓ " : (taskIndex + 1) + " ")
                    + (actor == 0 ? "我" : "小熊"), 10);
            // Owner row height at font scale 1.5 is round(1.5 * 10 * 1.4 + 4) = 25dp; at 1.0 it is
            // 18, the minimum.
            int ownerHeight = isVisualCooperate()
                    ? Math.max(18, Math.round(
                    getResources().getConfiguration().fontScale * 10f * 1.4f + 4f))
                    : 18;
            item.addView(owner, new LinearLayout.LayoutParams(MATCH_PARENT, dp(ownerHeight)));
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(objectDrawable(taskIndex));
            image.setAlpha(interactive ? 1f : .55f);
            // Zero height with weight 1 lets the image take whatever the owner row leaves in the
            // cell.
            item.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            item.setOnClickListener(view -> {
                if (!isCurrent(capturedGeneration)) return;
                state.checkTask(taskIndex);
                state.host.speak(taskAt(taskIndex).optString("check"));
                state.rebuild();
            });
            // Cell height follows the owner row in visual mode (owner plus 28dp for the image) and
            // is a fixed 48dp otherwise.
            addToRow(row, item, isVisualCooperate() ? ownerHeight + 28 : 48);
        }
        addToColumn(row, LayoutParams.WRAP_CONTENT);
    }

    public void buildTargetView() {
        // Before a change is announced (index 4 is 0), or in role-reassign data before index 10 is
        // set, only a read-only board and the change button are shown.
        if (progress().optInt(4) == 0
                || (ReassignRules.hasRoleReassign(state.data)
                && progress().optInt(10) == 0)) {
            boardView = new BoardView(false);
            addToColumn(boardView, 172);
            addToColumn(makeButton("看看新消息", "co274-change",
                    state.isInteractive(), state::submitChange), 44);
            return;
        }
        if (ReassignRules.hasRoleReassign(state.data)) {
            buildChangeView();
            return;
        }
        // If several tasks have "changedTarget" the last one is drawn; with none, changed stays -1
        // and the drawing is empty.
        int changedIndex = -1;
        for (int i = 0; i < taskCount(); i++) {
            if (taskAt(i).has("changedTarget")) changedIndex = i;
        }
        int changed = changedIndex;
        // Draws the changed object at 16% of the width, its old target prop at 45% and the new one
        // at 82%, an arrow between them, labels along the bottom, and a diagonal line over the old
        // target.
        View image = new View(getContext()) {
            // One Paint is reused for every draw of this view; its colour and size are set again
            // each time.
            public final Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            public void onDraw(Canvas canvas) {
                if (changed < 0) return;
                int previousTarget = taskAt(changed).optInt("target");
                int newTarget = taskAt(changed).optInt("changedTarget");
                drawCentered(canvas, objectDrawable(changed),
                        getWidth() * .16f, getHeight() * .43f, dp(55), dp(55));
                drawCentered(canvas, new ResourceDrawable(getContext(),
                        propAssetPath(state.data.optJSONArray("targets")
                                .optJSONObject(previousTarget).optString("prop"))),
                        getWidth() * .45f, getHeight() * .43f, dp(55), dp(55));
                drawCentered(canvas, new ResourceDrawable(getContext(),
                        propAssetPath(state.data.optJSONArray("targets")
                                .optJSONObject(newTarget).optString("prop"))),
                        getWidth() * .82f, getHeight() * .43f, dp(55), dp(55));

                painter.setColor(0xFF32614D);
                painter.setTextAlign(Paint.Align.CENTER);
                painter.setTextSize(dp(20));
                canvas.drawText("→", getWidth() * .65f,
                        getHeight() * .48f, painter);
                // Labels are drawn 7dp above the bottom edge, under each prop.
                painter.setTextSize(dp(11));
                canvas.drawText(shortTarget(previousTarget),
                        getWidth() * .45f, getHeight() - dp(7), painter);
                canvas.drawText(shortTarget(newTarget),
                        getWidth() * .82f, getHeight() - dp(7), painter);
                painter.setColor(0xFFB47D59);
                painter.setStrokeWidth(dp(2));
                canvas.drawLine(getWidth() * .38f, dp(13),
                        getWidth() * .52f, dp(58), painter);
            }
        };
        // This description is replaced in visual mode, where the image also becomes a focusable
        // control that repeats the change prompt.
        image.setContentDescription(state.data.optString("changePrompt"));
        if (isVisualCooperate()) {
            int capturedGeneration = generation;
            image.setFocusable(true);
            image.setContentDescription(
                    state.data.optString("changePrompt") + "，点图再听");
            image.setOnClickListener(view -> {
                if (isCurrent(capturedGeneration)) {
                    state.host.speak(state.data.optString("changePrompt"));
                }
            });
        }
        addToColumn(image, 78);
        // Labels are picked by notice index, so the number of "noticeOptions" entries decides how
        // many label slots are read.
        String[] labels = {"告诉伙伴新位置", "说清进度和新安排", "全部已经做完了"};
        JSONArray notices = state.data.optJSONArray("noticeOptions");
        for (int i = 0; i < notices.length(); i++) {
            int noticeIndex = i;
            // Going through makeButton gives these buttons the generation check and the rebuild
            // after the action.
            PromptText notice = makeButton(labels[noticeIndex],
                    "co274-notice:" + noticeIndex,
                    state.isInteractive(), () -> {
                        state.chooseNotice(noticeIndex);
                        state.host.speak(notices.optString(noticeIndex));
                    });
            notice.setContentDescription(notices.optString(noticeIndex));
            // The notice whose index equals progress index 9 is highlighted; the notify button
            // below stays disabled until a notice is chosen.
            notice.setBackground(rippleBackground(
                    progress().optInt(9) == noticeIndex));
            addToColumn(notice, 38);
        }
        addToColumn(makeButton("告诉小熊", "co274-notify", state.isInteractive()
                && progress().optInt(9) >= 0, state::notifyPartner), 44);
    }

    /**
     * Shows the tasks still to be swapped: any task whose bit is set in progress index 11 is
     * skipped. Each card shows the object, the direction of the role swap and its target.
     */
    public void buildChangeView() {
        LinearLayout row = newRow();
        for (int i = 0; i < taskCount(); i++) {
            final int taskIndex = i;
            if ((progress().optInt(11) & (1 << taskIndex)) != 0) continue;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setBackground(cardBackground(false));
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(objectDrawable(taskIndex));
            LinearLayout.LayoutParams imageParams =
                    new LinearLayout.LayoutParams(MATCH_PARENT, dp(38));
            item.addView(image, imageParams);
            // The role comes from the plan chosen in index 0, so the arrow points from the current
            // owner to the new one.
            int actor = CooperationState.getPlanActor(
                    state.data, taskIndex, progress().optInt(0));
            String role = actor == 0 ? "我 → 小熊" : "小熊 → 我";
            TextView owner = newText(role, 11);
            LinearLayout.LayoutParams ownerParams =
                    new LinearLayout.LayoutParams(MATCH_PARENT, dp(22));
            item.addView(owner, ownerParams);
            // The target is the task's current target value from the progress, not the plan.
            TextView target = newText(shortTarget(
                    CooperationState.getTargetValue(state.data, taskIndex, progress())), 10);
            item.addView(target, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
            item.setContentDescription(shortTask(taskIndex) + "，" + role
                    + "，放在" + shortTarget(CooperationState.getTargetValue(
                            state.data, taskIndex, progress())));
            addToRow(row, item, 80);
        }
        // This generic description is replaced in visual mode by the change prompt, and the row
        // becomes tappable to hear it again.
        row.setContentDescription("交换剩下的任务，已经做好的保留");
        if (isVisualCooperate()) {
            int capturedGeneration = generation;
            row.setFocusable(true);
            row.setContentDescription(
                    state.data.optString("changePrompt") + "，点图再听");
            row.setOnClickListener(view -> {
                if (isCurrent(capturedGeneration)) {
                    state.host.speak(state.data.optString("changePrompt"));
                }
            });
        }
        addToColumn(row, LayoutParams.WRAP_CONTENT);
        String[] labels = {"交换剩下的任务", "说清进度再交换", "已经全部完成"};
        JSONArray notices = state.data.optJSONArray("noticeOptions");
        // This view always builds exactly three notice buttons, one per label, whatever the length
        // of "noticeOptions".
        for (int i = 0; i < 3; i++) {
            final int noticeIndex = i;
            PromptText notice = makeButton(labels[i], "co274-notice:" + i,
                    state.isInteractive(), () -> {
                        state.chooseNotice(noticeIndex);
                        state.host.speak(notices.optString(noticeIndex));
                    });
            notice.setContentDescription(notices.optString(i));
            notice.setBackground(rippleBackground(
                    progress().optInt(9) == i));
            addToColumn(notice, 36);
        }
        addToColumn(makeButton("和小熊确认", "co274-notify", state.isInteractive()
                && progress().optInt(9) >= 0, state::notifyPartner), 44);
    }

    /**
     * Zero width with weight 1 makes every child of a row share the width equally; the height is
     * given in dp, and each child gets 2dp margins.
     */
    public void addToRow(LinearLayout row, View child, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(heightDp), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(child, params);
    }

    /**
     * Negative heights such as WRAP_CONTENT (-2) or MATCH_PARENT (-1) pass through unconverted.
     * For PromptText the dp height is first scaled by its text size in sp. Example: a 13sp button
     * asked for 44dp at font scale 2.0 gets round(13 * 2 * 1.5 + 14) = 53dp in visual mode.
     */
    public void addToColumn(View child, int heightDp) {
        if (heightDp >= 0) {
            if (child instanceof PromptText) {
                heightDp = scaledSize(heightDp, ((PromptText) child).getTextSize()
                        / getResources().getDisplayMetrics().scaledDensity);
            }
            heightDp = dp(heightDp);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                MATCH_PARENT, heightDp);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        addView(child, params);
    }

    /**
     * Disabled buttons are dimmed to 48% alpha. The handler runs the action and then
     * state.rebuild(), so actions passed in need not rebuild themselves, and nothing runs after a
     * newer build or when not interactive.
     */
    public PromptText makeButton(String text, String id, boolean enabled, Runnable action) {
        PromptText button = newText(text, 13);
        button.setTag(id);
        button.setBackground(rippleBackground(false));
        button.setFocusable(true);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .48f);
        int capturedGeneration = generation;
        button.setOnClickListener(view -> {
            if (isCurrent(capturedGeneration)) { action.run(); state.rebuild(); }
        });
        return button;
    }

    /**
     * The size is handed to setTextSize(float), which works in sp.
     */
    public PromptText newText(String text, float sizeDp) {
        return new PromptText(text, sizeDp);
    }

    /**
     * Checks run in the same order as refresh()'s branches, so the status always describes the
     * screen shown; while busy, a negative pending index picks the waiting-for-reply text over the
     * placing text.
     */
    public String statusText() {
        if (state.isBusy()) return state.getPendingIndex() < 0
                ? "小熊正在回应…" : "正在把物品放好…";
        if (progress().optInt(1) == 0) {
            return state.data.optBoolean("solo") ? "看看要整理什么" : "选一份分工";
        }
        if ((progress().optInt(1) & state.getSwitchMode()) == 0) {
            return "换一份工作试试";
        }
        if (state.isChangePending()) return "先说清新安排";
        if (CooperationState.isComplete(state.data, progress()))
            return "一起完成啦";
        if (progress().optInt(2) == CooperationState.fullMask(state.data)) return "点图逐项检查";
        // Otherwise the status names the first unchecked task.
        return shortTask(state.firstUncheckedIndex());
    }

    public int taskCount() {
        return CooperationState.getTaskCount(state.data);
    }

    public JSONObject taskAt(int index) {
        return state.data.optJSONArray("tasks").optJSONObject(index);
    }

    public String shortTask(int index) {
        return state.data.optJSONArray("shortTasks274").optString(index);
    }

    public String shortTarget(int index) {
        return state.data.optJSONArray("shortTargets274").optString(index);
    }

    /**
     * Each call reads host.values() again, so every read during a build sees the host's current
     * progress.
     */
    public JSONArray progress() {
        return state.host.values();
    }

    /**
     * A handler only acts if its tree is still the latest build and the state currently accepts
     * input.
     */
    public boolean isCurrent(int expectedGeneration) {
        return generation == expectedGeneration && state.isInteractive();
    }

    /**
     * Example: at density 2.75, 14dp becomes round(38.5) = 39 pixels.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The ripple draws over a card background and has no mask layer.
     */
    public Drawable rippleBackground(boolean selected) {
        return new RippleDrawable(ColorStateList.valueOf(0x35387359),
                cardBackground(selected), null);
    }

    /**
     * Selected cards are green with a 2dp dark border; others are cream with a 1dp border.
     */
    public GradientDrawable cardBackground(boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? 0xFFDEEDCF : 0xFFFFFAEB);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(selected ? 2 : 1),
                selected ? 0xFF33735A : 0xFFD9C797);
        return background;
    }

    /**
     * requestLayout is needed because object positions are computed in onLayout; invalidate
     * redraws targets and the fixed image.
     */
    public void refreshBoard() {
        if (boardView != null) {
            boardView.requestLayout();
            boardView.invalidate();
        }
    }

    public boolean isBuildMode() {
        return state.data.optString("mode").equals("build");
    }

    public boolean isMealScene() {
        return state.data.optString("scene274").equals("meal");
    }

    /**
     * Any id not listed, including an empty one, falls back to the default asset.
     */
    public String propAssetPath(String id) {
        switch (id) {
            case "paint": return "v274:prop:0";
            case "train": return "v274:prop:2";
            case "placemat": return "v274:prop:3";
            case "plate": return "v274:prop:4";
            case "cup": return "v274:prop:5";
            case "puzzle": return "v274:prop:1";
            case "cushion": return "v225:objects:5";
            case "box": return "v225:objects:6";
            case "book": return "v225:objects:2";
            case "ball": return "v225:objects:3";
            case "basket": return "v225:objects:7";
            case "shelf": return "v225:objects:8";
            case "handoff": return "v225:objects:9";
            case "mat": return "v225:objects:10";
            default: return "v225:objects:1";
        }
    }

    /**
     * Outside build mode, and in the meal scene, tasks use their prop image; in other build data
     * they use a ModelDrawable that shows part of a model picked by the task's "object".
     */
    public Drawable objectDrawable(int taskIndex) {
        if (!isBuildMode() || isMealScene()) {
            String prop = taskAt(taskIndex).optString("prop");
            return new ResourceDrawable(getContext(), propAssetPath(prop));
        }
        return new ModelDrawable(state.data.optInt("model274"),
                taskAt(taskIndex).optInt("object"));
    }

    /**
     * The centre and size are converted to integer bounds by truncation, so odd sizes can shift
     * the drawable by up to a pixel.
     */
    public void drawCentered(Canvas canvas, Drawable drawable,
                             float centerX, float centerY, float width, float height) {
        drawable.setBounds((int) (centerX - width / 2f), (int) (centerY - height / 2f),
                (int) (centerX + width / 2f), (int) (centerY + height / 2f));
        drawable.draw(canvas);
    }

    /**
     * Draws the same model image clipped to one part of its bounds: side 0 keeps the part below
     * 57% of the height, any other side keeps the part above. Example: bounds from 0 to 100 split
     * at 57, so side 0 shows rows 57 to 100.
     */
    public final class ModelDrawable extends Drawable {
        public final Drawable model;
        public final int side;

        public ModelDrawable(int modelId, int side) {
            model = new ResourceDrawable(CoopStepPanelView.this.getContext(),
                    "v274:model:" + modelId);
            this.side = side;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            float split = bounds.top + bounds.height() * .57f;
            canvas.clipRect(bounds.left, side == 0 ? split : bounds.top,
                    bounds.right, side == 0 ? bounds.bottom : split);
            model.setBounds(bounds);
            model.draw(canvas);
            // Restoring to the saved count removes the clip so later drawing on the canvas is not
            // cut.
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) { model.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            model.setColorFilter(filter);
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Stacks one row per task, each row taking an equal share of the height, with the task's image
     * and the name of the actor under this plan.
     */
    public final class PlanView extends LinearLayout {
        public PlanView(int planIndex) {
            super(CoopStepPanelView.this.getContext());
            setOrientation(VERTICAL);
            int padding = dp(4);
            setPadding(padding, padding, padding, padding);
            for (int taskIndex = 0; taskIndex < taskCount(); taskIndex++) {
                LinearLayout row = newRow();
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(objectDrawable(taskIndex));
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        dp(48), isVisualCooperate() ? MATCH_PARENT : dp(32));
                row.addView(image, imageParams);
                int actor = CooperationState.getPlanActor(
                        state.data, taskIndex, planIndex);
                // In visual mode tasks for actor 1 also get a small image, hidden from
                // accessibility because the text beside it already names the actor.
                if (isVisualCooperate() && actor == 1) {
                    ImageView xiaoXiong = new ImageView(getContext());
                    xiaoXiong.setImageDrawable(
                            new ResourceDrawable(getContext(), "v225:objects:0"));
                    xiaoXiong.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(xiaoXiong, new LinearLayout.LayoutParams(dp(24), MATCH_PARENT));
                }
                // Visual mode drops the task number and shows only the actor's name.
                TextView text = newText((isVisualCooperate() ? "" : (taskIndex + 1) + " ")
                        + (actor == 0 ? "我" : "小熊"), 11);
                text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                text.setMaxLines(2);
                row.addView(text, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            }
        }
    }

    /**
     * Font padding is turned off so text sits centred within the fixed heights the panel gives it.
     */
    public final class PromptText extends AppCompatTextView {
        public PromptText(String value, float sizeSp) {
            super(CoopStepPanelView.this.getContext());
            setText(value);
            setTextSize(sizeSp);
            setTextColor(0xFF314F40);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
        }
    }

    /**
     * Places one TargetView per entry of "targets" and one ImageView per object id. Targets are
     * added first, so objects draw on top of them.
     */
    public final class BoardView extends ViewGroup {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final ImageView[] objectViews;
        public final TargetView[] targetViews;
        public final boolean interactive;
        public final int createdGeneration;

        public BoardView(boolean interactive) {
            super(CoopStepPanelView.this.getContext());
            this.interactive = interactive;
            // Handlers compare against the generation at creation time, so a board kept through an
            // unchanged-signature refresh still accepts clicks.
            createdGeneration = generation;
            // Without this a ViewGroup skips onDraw, and the fixed image would never appear.
            setWillNotDraw(false);
            setBackground(cardBackground(false));
            int objectCount = 0;
            // The object array is sized by the highest "object" id plus one; for example tasks
            // with objects 0, 1 and 1 give two object views.
            for (int i = 0; i < taskCount(); i++) {
                objectCount = Math.max(objectCount, taskAt(i).optInt("object") + 1);
            }
            objectViews = new ImageView[objectCount];
            targetViews = new TargetView[state.data.optJSONArray("targets").length()];
            for (int i = 0; i < targetViews.length; i++) {
                TargetView target = new TargetView(i);
                targetViews[i] = target;
                target.setTag("co274-target:" + i);
                target.setFocusable(true);
                // Targets only accept clicks on an interactive board, while the state is
                // interactive and a task is picked (index 6 is non-negative).
                target.setEnabled(interactive && state.isInteractive()
                        && progress().optInt(6) >= 0);
                target.setContentDescription(state.data.optJSONArray("targets")
                        .optJSONObject(i).optString("label"));
                int capturedGeneration = createdGeneration;
                int targetIndex = i;
                target.setOnClickListener(view -> {
                    if (!isCurrent(capturedGeneration)) return;
                    state.chooseTarget(targetIndex);
                    state.rebuild();
                });
                // setOnClickListener makes a view clickable, so clickability is set back to match
                // enabled afterwards.
                target.setClickable(target.isEnabled());
                addView(target);
            }
            for (int i = 0; i < objectCount; i++) {
                ImageView object = new ImageView(getContext());
                objectViews[i] = object;
                object.setTag("co274-object:" + i);
                object.setScaleType(ImageView.ScaleType.FIT_CENTER);
                object.setImageDrawable(objectDrawable(taskIndexForObject(i)));
                // In visual mode the object belonging to the picked task gets a highlighted,
                // padded card.
                if (isVisualCooperate() && progress().optInt(6) >= 0
                        && taskAt(progress().optInt(6)).optInt("object") == i) {
                    object.setBackground(cardBackground(true));
                    object.setPadding(dp(3), dp(3), dp(3), dp(3));
                }
                int objectIndex = i;
                object.setFocusable(true);
                // An object is enabled if any of its tasks can be attempted; the click looks the
                // task up again, since progress may have moved on.
                object.setEnabled(interactive && firstMovableTask(objectIndex) >= 0);
                object.setContentDescription(taskAt(
                        taskIndexForObject(objectIndex)).optString("label"));
                object.setOnClickListener(view -> {
                    int task = firstMovableTask(objectIndex);
                    if (!isCurrent(createdGeneration) || task < 0) return;
                    state.pickTask(task);
                    state.rebuild();
                });
                object.setClickable(object.isEnabled());
                addView(object);
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Outside solo data a fixed image is drawn at the board's top-left corner.
            if (!state.data.optBoolean("solo")) {
                drawCentered(canvas, new ResourceDrawable(getContext(), "v225:objects:0"),
                        dp(22), dp(24), dp(36), dp(42));
            }
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Each target is centred on its column and row point using the size set in onMeasure.
            for (int i = 0; i < targetViews.length; i++) {
                View target = targetViews[i];
                int x = Math.round(columnX(i) - target.getMeasuredWidth() / 2f);
                int y = Math.round(targetRowY(i) - target.getMeasuredHeight() / 2f);
                target.layout(x, y, x + target.getMeasuredWidth(),
                        y + target.getMeasuredHeight());
            }
            // Each object is centred on objectPosition, which includes any pending move, so a
            // layout pass also advances the move.
            for (int object = 0; object < objectViews.length; object++) {
                View view = objectViews[object];
                float[] position = objectPosition(object);
                int x = Math.round(position[0] - view.getMeasuredWidth() / 2f);
                int y = Math.round(position[1] - view.getMeasuredHeight() / 2f);
                view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The board takes the full size offered; addToColumn gives it an exact height in dp.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // Objects are 88dp in build mode and 58dp otherwise, capped at a third of the width.
            // For example, at width 300px and density 2, 88dp is 176px, so 100px is used.
            int objectSize = Math.min(dp(isBuildMode() ? 88 : 58), width / 3);
            for (ImageView object : objectViews) measureExactly(object, objectSize, objectSize);
            for (TargetView target : targetViews) {
                // In build mode targets are at most 100dp or a third of the width; otherwise they
                // split the width less 18dp equally, for example 318dp across three targets gives
                // 100dp each.
                int targetWidth = isBuildMode()
                        ? Math.min(dp(100), width / 3)
                        : (width - dp(18)) / targetViews.length;
                int targetHeight = isBuildMode() ? dp(52) : dp(84);
                measureExactly(target, targetWidth, targetHeight);
            }
        }

        public void measureExactly(View view, int width, int height) {
            // Sizes are raised to at least 1 pixel so a very narrow board never measures children
            // with zero or negative sizes.
            view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
        }

        /**
         * Build mode has two columns at 23% and 73% of the width, with any column above 0 going
         * right; otherwise columns are centred in equal slices, for example column 1 of 3 sits at
         * 1.5 / 3 = 50%.
         */
        public float columnX(int column) {
            return getWidth() * (isBuildMode()
                    ? (column == 0 ? .23f : .73f) : (column + .5f) / targetViews.length);
        }

        /**
         * Build-mode targets sit at 64%, 77% or 53% of the height for rows 0, 1 and 2 or more;
         * other modes use one row at 69%.
         */
        public float targetRowY(int row) {
            return getHeight() * (isBuildMode()
                    ? (row == 0 ? .64f : (row == 1 ? .77f : .53f)) : .69f);
        }

        /**
         * Vertical position for an object resting on a slot, which is higher than the target
         * itself so the object appears on top of its prop.
         */
        public float rowY(int row) {
            if (!isBuildMode()) return getHeight() * .61f;
            if (row == 0) return getHeight() * .35f;
            if (isMealScene()) return getHeight() * (row == 1 ? .74f : .61f);
            return getHeight() * .63f;
        }

        /**
         * Returns the first task using this object that canAttempt(i, 0) accepts, or -1 when none
         * can.
         */
        public int firstMovableTask(int objectId) {
            for (int i = 0; i < taskCount(); i++) {
                if (taskAt(i).optInt("object") == objectId && state.canAttempt(i, 0)) return i;
            }
            return -1;
        }

        public int taskIndexForObject(int objectId) {
            for (int i = 0; i < taskCount(); i++) {
                if (taskAt(i).optInt("object") == objectId) return i;
            }
            return -1;
        }

        /**
         * Unsettled objects sit in a row at 25% of the height, spread evenly by id. An object
         * whose task bit is set in index 2 moves to that task's stored slot, and a pending move
         * then moves it part of the way toward the pending target.
         */
        public float[] objectPosition(int objectId) {
            int settledTask = -1;
            for (int i = 0; i < taskCount(); i++) {
                if (taskAt(i).optInt("object") == objectId
                        && (progress().optInt(2) & (1 << i)) != 0) settledTask = i;
            }
            float x = getWidth() * (objectId + .5f) / objectViews.length;
            float y = getHeight() * .25f;
            if (settledTask >= 0) {
                // Each task keeps its slot plus one in three bits.
                int packed = progress().optInt(7);
                // Example: packed 17 is binary 010 001, so task 0 stores 1 (slot 0) and task 1
                // stores 2 (slot 1).
                int slot = ((packed >> (settledTask * 3)) & 7) - 1;
                x = columnX(slot);
                y = rowY(slot);
                if (!isBuildMode()) {
                    // Outside build mode, object 2 is shifted 13dp right and object 0 12dp left of
                    // the slot centre.
                    float slotOffset = objectId == 2 ? dp(13)
                            : (objectId == 0 ? -dp(12) : 0);
                    x += slotOffset;
                }
            }
            int pendingTask = state.getPendingIndex();
            if (pendingTask >= 0 && taskAt(pendingTask).optInt("object") == objectId) {
                // Linear interpolation from the resting spot toward the pending target: 0 leaves
                // the object in place, 0.5 puts it halfway, 1 puts it on the target.
                float progress = state.getProgress();
                x += (columnX(state.getPendingTarget()) - x) * progress;
                y += (rowY(state.getPendingTarget()) - y) * progress;
            }
            return new float[]{x, y};
        }

        /**
         * One drop target drawn as a dashed frame with its prop and a short label; it shares the
         * board's Paint.
         */
        public final class TargetView extends View {
            public final int index;

            public TargetView(int index) {
                super(BoardView.this.getContext());
                this.index = index;
            }

            @Override
            public void onDraw(Canvas canvas) {
                float width = getWidth(), height = getHeight();
                String propId = state.data.optJSONArray("targets")
                        .optJSONObject(index).optString("prop");
                // In build mode target 1 disappears once task bit 1 is set in index 2, and targets
                // 2 and above once bit 3 is set.
                if (isBuildMode() && index > 0
                        && (progress().optInt(2) & (1 << (index == 1 ? 1 : 3))) != 0) return;
                // Enabled targets get a green outline and disabled ones a pale one; the stroke
                // widens to 3dp while pressed.
                paint.setColor(isEnabled() ? 0xFF96BB7D : 0xFFDED5B8);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(isPressed() ? 3 : 1));
                float[] dash = {dp(5), dp(4)};
                paint.setPathEffect(new DashPathEffect(dash, 0));
                canvas.drawRoundRect(dp(3), dp(3), width - dp(3),
                        height - dp(18), dp(9), dp(9), paint);
                // The path effect is cleared because the Paint is shared with the other targets
                // and the fill and text that follow must not be dashed.
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
                // The prop image is drawn for every target outside build mode, but only for target
                // 0 in build mode.
                if (!isBuildMode() || index == 0) {
                    drawCentered(canvas, new ResourceDrawable(getContext(),
                                    propAssetPath(propId)),
                            width / 2f, height * .43f, width - dp(6), height - dp(20));
                }
                paint.setTextSize(dp(10));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xFF46634A);
                // The short label sits 4dp above the bottom, under the frame, which stops 18dp
                // above the bottom.
                canvas.drawText(shortTarget(index), width / 2f, height - dp(4), paint);
            }
        }
    }
}
