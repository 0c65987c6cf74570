/*
 * Builds a scheduling exercise screen with two tabs: an arrange tab with three task cards, −/＋
 * start buttons, duration choices and a timeline, and a review tab with three check cards and
 * no/yes answers; a source toggle swaps either tab for the scenario text and a task diagram. Every
 * control reads the shared JSON state array through state() and writes through the owning
 * BoardUpdater, and refresh() recomputes the selection, visibility and enabled flags of every
 * child. The group takes touches itself: a down on a registered clickable is intercepted, one
 * pointer is tracked, and on release the child's performClick runs, which passes through the guard
 * in bindClick. Positions use a 320-unit design width scaled into the measured width.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 图卡、时间轴和核对共用同一份进度。 */
public final class ScheduleStageView extends ViewGroup {
    /**
     * Owner of the state array and of every edit (setStart, setLength, setAudit, replay); this
     * view only reads state and forwards actions.
     */
    public final BoardUpdater scheduleView;
    public final JSONObject scenario;
    public final float density;
    /**
     * Every view registered through bindClick, in creation order; childAt scans it first to last,
     * and place() enlarges these views to the 48dp minimum.
     */
    public final ArrayList<View> clickables = new ArrayList<>();
    /**
     * Drawables keyed by spriteKey, shared by the timeline, the diagram and the task cards; each
     * draw call resets the bounds before drawing, so sharing one instance is fine.
     */
    public final Map<String, Drawable> spriteCache = new HashMap<>();
    public final TextView titleView;
    public final ParallelBarView parallelBar;
    public final SlotView[] taskSlots = new SlotView[3];
    public final SlotView[] durationSlots = new SlotView[2];
    public final SlotView[] checkSlots = new SlotView[3];
    public final TextView arrangeTab;
    public final TextView reviewTab;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final TextView earlierButton;
    public final TextView laterButton;
    public final TextView startLabel;
    public final TextView durationLabel;
    public final TextView auditLabel;
    public final TextView[] answerButtons = new TextView[2];
    public final TimelineView timeline;
    public final ImageButton replayButton;
    public final TextView hintView;
    public final TextView scenarioView;
    /**
     * 0 shows the arrange controls, 1 shows the review controls.
     */
    public int mode;
    /**
     * When true, the scenario text and diagram take the place of the title, timeline, task and
     * check controls.
     */
    public boolean showSource;
    /**
     * Which check (0..2) is open; it also selects state index 8 + auditIndex and the entry of the
     * audits string array.
     */
    public int auditIndex;
    /**
     * State index 7 as seen on the previous refresh, so refresh can spot it turning non-negative.
     */
    public int lastStage;
    /**
     * Design-unit multiplier from onMeasure, clamped to 0.8..1.45 and used by px() and sp().
     */
    public float scale = 1f;
    /**
     * Horizontal inset in pixels that centres the 320-unit design inside wider views.
     */
    public float offsetX;
    /**
     * Title height in pixels; titleExtra is how far it exceeds the 28-unit default, and every row
     * below the title moves down by that amount.
     */
    public float titleHeight;
    public float titleExtra;
    public float rowHeight;
    public float auditHeight;
    public float hintHeight;
    public float contentHeight;
    /**
     * Press-tracking fields: the child under the down event, its pointer id (-1 when nothing is
     * pressed), the down position and whether the finger left the touch slop.
     */
    public View pressedView;
    public int pointerId = -1;
    public float downX;
    public float downY;
    public boolean moved;
    /**
     * currentKey() captured at ACTION_DOWN; if it differs later in the gesture, the press is
     * dropped.
     */
    public String stateKey = "";
    /**
     * Both flags feed interactive(): detached is set by the attach/detach callbacks and
     * windowUnfocused by window focus changes.
     */
    public boolean detached;
    public boolean windowUnfocused;

    public ScheduleStageView(Context context, BoardUpdater owner) {
        super(context);
        scheduleView = owner;
        scenario = owner.scenario;
        density = getResources().getDisplayMetrics().density;
        setTag("schedule368-stage");
        setBackgroundColor(0xfffffae9);
        // A non-negative stage at index 7 means the plan was already finished, so the view opens
        // on the review tab.
        lastStage = state().optInt(7);
        mode = lastStage >= 0 ? 1 : 0;

        // Switching tabs also closes the source panel, so the chosen tab's controls become visible
        // at once.
        arrangeTab = newButton(context, "安排", "sc368-arrange", () -> {
            mode = 0; showSource = false; refresh();
        });
        reviewTab = newButton(context, "核对", "sc368-review", () -> {
            mode = 1; showSource = false; refresh();
        });
        // Listening closes the source panel only when the owner accepts the click; readButton
        // instead toggles the panel under the same condition.
        hearButton = iconButton(context, ForestActionIcon.ForestAction.HEAR, "听任务要求", "sc368-source", () -> {
            if (scheduleView.onSourceClicked()) { showSource = false; refresh(); }
        });
        readButton = iconButton(context, ForestActionIcon.ForestAction.READ, "查看或收起任务要求", "sc368-original", () -> {
            if (scheduleView.onSourceClicked()) { showSource = !showSource; refresh(); }
        });

        titleView = newLabel(context, 12);
        titleView.setText("屏幕计划 · 每格5分钟");
        addView(titleView);
        parallelBar = new ParallelBarView(context);
        addView(parallelBar);
        timeline = new TimelineView(context);
        timeline.setTag("sc368-timeline");
        addView(timeline);

        for (int i = 0; i < 3; i++) {
            final int slot = i;
            taskSlots[i] = new SlotView(context, 0, i);
            addView(taskSlots[i]);
            // Choosing a card only changes which task the −/＋ buttons, duration slots and timeline
            // outline act on.
            bindClick(taskSlots[i], () -> { scheduleView.selectedTask = slot; refresh(); });
            checkSlots[i] = new SlotView(context, 2, i);
            addView(checkSlots[i]);
            bindClick(checkSlots[i], () -> { auditIndex = slot; refresh(); });
        }
        // Stepping earlier clamps at 0; the button is enabled only when start > 0, so the stored
        // start drops by one 5-minute column, e.g. 3 (15 min) becomes 2 (10 min).
        earlierButton = newButton(context, "−", "sc368-earlier", () ->
                scheduleView.setStart(scheduleView.selectedTask, Math.max(0,
                        state().optInt(scheduleView.selectedTask + 1) - 1)));
        // Stepping later clamps at 5; an unplanned task stores -1, so the first press gives -1 + 1
        // = 0, which matches the content description.
        laterButton = newButton(context, "＋", "sc368-later", () ->
                scheduleView.setStart(scheduleView.selectedTask, Math.min(5,
                        state().optInt(scheduleView.selectedTask + 1) + 1)));
        earlierButton.setTextSize(22f);
        laterButton.setTextSize(22f);
        earlierButton.setContentDescription("提前5分钟开始");
        laterButton.setContentDescription("推迟5分钟开始，尚未安排时从0分钟开始");
        startLabel = newLabel(context, 14);
        startLabel.setGravity(Gravity.CENTER);
        addView(startLabel);
        for (int i = 0; i < 2; i++) {
            final int slot = i;
            durationSlots[i] = new SlotView(context, 1, i);
            addView(durationSlots[i]);
            // Stores which duration option (0 or 1) the selected task uses; the option's value is
            // read from the task's durations array.
            bindClick(durationSlots[i], () -> scheduleView.setLength(scheduleView.selectedTask, slot));
        }
        durationLabel = newLabel(context, 12);
        durationLabel.setGravity(Gravity.CENTER);
        addView(durationLabel);
        auditLabel = newLabel(context, 15);
        auditLabel.setGravity(Gravity.CENTER);
        addView(auditLabel);
        for (int i = 0; i < 2; i++) {
            final int slot = i;
            // Answer 0 is "不是" and 1 is "是"; the index goes to setAudit for the check that is
            // currently open.
            answerButtons[i] = newButton(context, i == 0 ? "不是" : "是", "sc368-answer:" + i,
                    () -> scheduleView.setAudit(auditIndex, slot));
        }
        // Closes the source panel before replaying so the timeline, which draws the replay cursor,
        // is visible.
        replayButton = iconButton(context, ForestActionIcon.ForestAction.NEXT, "播放我的时间安排", "sc368-replay", () -> {
            showSource = false; scheduleView.replay();
        });
        // The play image replaces the icon drawable set by iconButton, and it gets its own oval
        // background below.
        replayButton.setImageResource(com.bravavia.zanzan.R.drawable.zz_home_recent_play);
        replayButton.setImageTintList(ColorStateList.valueOf(0xff805129));
        replayButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable replayFill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffffe7a5, 0xffe9b747});
        replayFill.setShape(GradientDrawable.OVAL);
        replayFill.setStroke(dp(2), 0xffac722c);
        StateListDrawable replayState = new StateListDrawable();
        GradientDrawable replayPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xffefbb53, 0xffd89a32});
        replayPressed.setShape(GradientDrawable.OVAL);
        replayPressed.setStroke(dp(2), 0xff805129);
        // StateListDrawable uses the first matching state set, so the pressed gradient must come
        // before the empty catch-all entry.
        replayState.addState(new int[]{android.R.attr.state_pressed}, replayPressed);
        replayState.addState(new int[0], replayFill);
        replayButton.setBackground(replayState);
        hintView = newLabel(context, 12);
        hintView.setGravity(Gravity.CENTER);
        addView(hintView);
        scenarioView = newLabel(context, 15);
        scenarioView.setGravity(Gravity.TOP | Gravity.START);
        scenarioView.setPadding(dp(8), dp(8), dp(8), dp(8));
        scenarioView.setText(scenario.optString("scenario"));
        addView(scenarioView);
        refresh();
    }

    /**
     * Rebuilds every child's text, selection, visibility and enabled flag from the current state
     * and view fields, then asks for layout because the timeline's position depends on mode.
     */
    public void refresh() {
        // An open press is dropped if the view stopped being interactive or anything in currentKey
        // changed, so a later ACTION_UP cannot click a control whose meaning has changed.
        if (pointerId >= 0 && (!interactive() || !stateKey.equals(currentKey()))) clearPress();
        JSONArray state = state();
        // Only the step from negative to non-negative at index 7 forces the review tab and the
        // first check, so the user can still go back to arranging later.
        if (state.optInt(7) >= 0 && lastStage < 0) {
            mode = 1;
            auditIndex = 0;
        }
        lastStage = state.optInt(7);
        boolean enabledState = interactive();
        // State index 0 equal to 1 means arranging has started; until then task cards, −/＋,
        // duration slots and replay stay disabled.
        boolean started = state.optInt(0) == 1;
        boolean sourceOpen = showSource;
        boolean showTasks = !sourceOpen && mode == 0;
        boolean showCheck = !sourceOpen && mode == 1;
        // Counts as complete only when index 7 is non-negative and equal to
        // BoardUpdater.encodeState of the current state. Any state whose encoding no longer
        // matches index 7 locks the review tab, check slots and answers.
        boolean completed = state.optInt(7) == BoardUpdater.encodeState(state)
                && state.optInt(7) >= 0;

        // A tab looks selected only while the source panel is closed, because the panel hides that
        // tab's controls.
        arrangeTab.setSelected(mode == 0 && !showSource);
        reviewTab.setSelected(mode == 1 && !showSource);
        updateView(arrangeTab, true, enabledState);
        updateView(reviewTab, true, enabledState && completed);
        updateView(hearButton, true, enabledState);
        updateView(readButton, true, enabledState);
        updateView(titleView, !showSource, true);
        // The diagram and the scenario text appear together, and both are hidden whenever the
        // source panel is closed.
        updateView(parallelBar, showSource, true);
        parallelBar.invalidate();
        updateView(timeline, !showSource, true);
        timeline.invalidate();
        timeline.setContentDescription(describe());

        for (int i = 0; i < 3; i++) {
            taskSlots[i].setSelected(scheduleView.selectedTask == i);
            // Spoken duration is option count × 5 minutes, e.g. a task duration of 3 reads
            // "用时15分钟".
            taskSlots[i].setContentDescription(taskName(i) + "，用时" +
                    BoardUpdater.taskDuration(scenario, state, i) * 5 + "分钟");
            updateView(taskSlots[i], showTasks, enabledState && started);
            taskSlots[i].invalidate();
            checkSlots[i].setSelected(auditIndex == i);
            checkSlots[i].setContentDescription(new String[]{"检查先后顺序", "检查截止时间", "检查是否同时进行"}[i]);
            updateView(checkSlots[i], showCheck, enabledState && completed);
            checkSlots[i].invalidate();
        }

        // Start of the selected task in 5-minute columns; -1 means unplanned and shows the prompt
        // to press ＋.
        int start = state.optInt(scheduleView.selectedTask + 1);
        startLabel.setText(start < 0 ? "点＋安排开始" : "开始：" + start * 5 + "分钟");
        updateView(startLabel, showTasks, true);
        // Each step button is enabled only while a step in its direction is possible: earlier for
        // start > 0, later for start < 5, which includes the unplanned value -1.
        updateView(earlierButton, showTasks, enabledState && started && start > 0);
        updateView(laterButton, showTasks, enabledState && started && start < 5);
        // Tasks with two duration options show both slots; a task with one option shows the fixed
        // durationLabel in the same place instead.
        JSONArray durations = scenario.optJSONArray("scheduleTasks").optJSONObject(
                scheduleView.selectedTask).optJSONArray("durations");
        for (int i = 0; i < 2; i++) {
            // State index 4 + selectedTask holds the chosen option; the slot whose index matches
            // it is drawn selected.
            durationSlots[i].setSelected(state.optInt(scheduleView.selectedTask + 4) == i);
            durationSlots[i].setContentDescription("用时" +
                    durations.optInt(i) * 5 + "分钟");
            updateView(durationSlots[i], showTasks && durations.length() > 1 && i < durations.length(), enabledState && started);
            durationSlots[i].invalidate();
        }
        durationLabel.setText("用时：" + durations.optInt(0) * 5 + "分钟");
        updateView(durationLabel, showTasks && durations.length() == 1, true);
        auditLabel.setText(getResources().getStringArray(com.bravavia.zanzan.R.array.zz_sc83_audits)[auditIndex]);
        updateView(auditLabel, showCheck, true);
        for (int i = 0; i < 2; i++) {
            // State index 8 + auditIndex holds the answer (0 or 1); -1 leaves both buttons
            // unselected.
            answerButtons[i].setSelected(state.optInt(auditIndex + 8) == i);
            updateView(answerButtons[i], showCheck, enabledState && completed);
        }
        // Replay needs arranging to have started and the owner's hasValidStarts check on the
        // state.
        updateView(replayButton, !showSource, enabledState && started &&
                BoardUpdater.hasValidStarts(state));
        // Hint priority is replaying, then not started, then review, then arrange; in review with
        // visualSchedule409 it counts answered checks, e.g. answers at indices 8 and 10 only give
        // "已核对 2 / 3".
        hintView.setText(scheduleView.replaying ? "看看哪些任务同时亮起" :
                !started ? "先听任务要求，再开始安排" :
                showCheck ? (scenario.optBoolean("visualSchedule409") ?
                        "已核对 " + ((state.optInt(8) >= 0 ? 1 : 0) +
                                (state.optInt(9) >= 0 ? 1 : 0) +
                                (state.optInt(10) >= 0 ? 1 : 0)) + " / 3" : "逐项核对，再点做好了") :
                "选图卡，用−／＋调整开始时间");
        updateView(hintView, !showSource, true);
        updateView(scenarioView, showSource, true);
        requestLayout();
    }

    /**
     * Joins the whole state JSON with mode, source flag, selected task and check index; any change
     * to one of them between down and up changes the string.
     */
    public final String currentKey() {
        return state() + ":" + mode + ":" + showSource + ":" +
                scheduleView.selectedTask + ":" + auditIndex;
    }

    /**
     * INVISIBLE rather than GONE keeps each child's fixed slot; a hidden view is always disabled,
     * while alpha follows only the enabled argument.
     */
    public final void updateView(View view, boolean visible, boolean enabled) {
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
        view.setEnabled(visible && enabled);
        view.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * The listener repeats the interactive, enabled and visible checks because performClick and
     * accessibility clicks reach it without passing through onTouchEvent.
     */
    public final void bindClick(View view, Runnable action) {
        clickables.add(view);
        view.setFocusable(true);
        view.setOnClickListener(clicked -> {
            if (interactive() && view.isEnabled() && view.getVisibility() == VISIBLE) action.run();
        });
    }

    /**
     * Background states are tried in order pressed, selected, focused, default; only the selected
     * state gets the 2dp green stroke.
     */
    public final TextView newButton(Context context, String text, String tag, Runnable action) {
        TextView view = newLabel(context, 14);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTag(tag);
        StateListDrawable background = new StateListDrawable();
        int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_selected},
                {android.R.attr.state_focused}, {}};
        int[] colors = {0xffdae7c8, 0xffe7f1d6, 0xffeff3da, 0xfffffcf1};
        for (int i = 0; i < states.length; i++) {
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(colors[i]);
            fill.setCornerRadius(dp(12));
            fill.setStroke(dp(i == 1 ? 2 : 1), i == 1 ? 0xff528462 : 0xffd5c899);
            background.addState(states[i], fill);
        }
        view.setBackground(background);
        addView(view);
        bindClick(view, action);
        return view;
    }

    /**
     * Transparent, unpadded image button scaled to fit, added as a child and registered for clicks
     * like the text buttons.
     */
    public final ImageButton iconButton(Context context, ForestActionIcon.ForestAction action,
            String description, String tag, Runnable click) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new ForestActionIcon(context, action));
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        button.setTag(tag);
        addView(button);
        bindClick(button, click);
        return button;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !interactive()) return false;
        return childAt(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel, a second finger or loss of interactivity aborts the press; returning true
        // keeps the gesture so no other view fires part of it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN ||
                !interactive()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            pressedView = childAt(event.getX(), event.getY());
            // A down on empty space is not consumed, so this view receives no more events for that
            // gesture.
            if (pressedView == null) return false;
            pointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            stateKey = currentKey();
            pressedView.setPressed(true);
            return true;
        }
        // Only the pointer at index 0 is tracked, and only while its id matches the one captured
        // on the down.
        if (pointerId < 0 || event.getPointerId(0) != pointerId) return false;
        if (!stateKey.equals(currentKey())) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Once the finger moves past the system touch slop, the press is released for the rest
            // of the gesture, even if the finger returns.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) >
                    ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                moved = true;
                pressedView.setPressed(false);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View hit = pressedView;
            // A click fires only if the finger never left the slop and lifts inside the same
            // control; the press is cleared first so any refresh the action triggers sees no stale
            // press.
            boolean fire = !moved && hit(hit, event.getX(), event.getY());
            clearPress();
            if (fire) hit.performClick();
        }
        return true;
    }

    /**
     * Editing needs the view attached, the window focused and the owner's canEdit(); every click
     * path checks this.
     */
    public final boolean interactive() {
        return !detached && !windowUnfocused && scheduleView.canEdit();
    }

    /**
     * Returns the first registered control that is enabled, visible and contains the point, or
     * null.
     */
    public final View childAt(float x, float y) {
        for (View view : clickables) {
            if (view.isEnabled() && hit(view, x, y)) return view;
        }
        return null;
    }

    /**
     * Compares the point against the child's layout bounds in this group's coordinates, the same
     * space as this view's touch events, with right and bottom edges excluded.
     */
    public final boolean hit(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && x >= view.getLeft() &&
                x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        pointerId = -1;
        moved = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        detached = true;
        clearPress();
        scheduleView.cancelReplay();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowUnfocused = !hasFocus;
        if (!hasFocus) {
            clearPress();
            scheduleView.cancelReplay();
        }
        refresh();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Scale is width over 320 dp, clamped; at density 2 a 720 px width gives 720 / 640 =
        // 1.125, and a 1200 px width gives 1.875, which is clamped to 1.45.
        scale = Math.max(0.8f, Math.min(1.45f, width / (density * 320f)));
        // With the 1200 px example, px(320) = 320 × 2 × 1.45 = 928, so offsetX = (1200 − 928) / 2
        // = 136 centres the layout; when scale is not clamped the inset is 0.
        offsetX = (width - px(320f)) / 2f;
        titleHeight = Math.max(px(28f), measureText(titleView, titleView.getText().toString(), px(304f)));
        titleExtra = titleHeight - px(28f);
        rowHeight = px(94f);
        // The task row is at least 94 units tall and grows so the 60-unit sprite area, the name
        // plus a "15分钟" sample line at 11sp bold, and a 5-unit margin all fit.
        for (int i = 0; i < 3; i++) {
            rowHeight = Math.max(rowHeight, px(60f) +
                    textHeight(taskName(i) + "\n15分钟",
                            11f, 97f) + px(5f));
        }
        auditHeight = px(60f);
        for (String audit : getResources().getStringArray(com.bravavia.zanzan.R.array.zz_sc83_audits)) {
            auditHeight = Math.max(auditHeight, measureText(auditLabel, audit, px(304f)));
        }
        hintHeight = Math.max(px(56f), measureText(hintView, "选图卡，用−／＋调整开始时间", px(240f)));
        // Height is the taller of the arrange column (426 units + task row) and the review column
        // (440 units + check text), plus the hint, raised to fit the scenario text below its
        // 160-unit top, then titleExtra is added.
        contentHeight = Math.max(px(426f) + rowHeight, px(440f) + auditHeight) + hintHeight;
        contentHeight = Math.max(contentHeight, px(160f) + measureText(scenarioView,
                scenario.optString("scenario"), px(304f))) + titleExtra;
        setMeasuredDimension(width, resolveSize(Math.round(contentHeight), heightSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        place(arrangeTab, 8, px(4f), 68, px(48f));
        place(reviewTab, 82, px(4f), 68, px(48f));
        place(hearButton, 199, px(2f), 52, px(52f));
        place(readButton, 260, px(2f), 52, px(52f));
        place(titleView, 8, px(60f), 304, titleHeight);
        place(parallelBar, 8, px(70f), 304, px(70f));

        float rowTop = px(90f) + titleExtra;
        // Task cards are 98 units wide at a 103-unit pitch, filling 8..304 of the 320-unit design.
        for (int i = 0; i < 3; i++) place(taskSlots[i], 8 + i * 103, rowTop, 98, rowHeight);
        place(earlierButton, 8, rowTop + rowHeight + px(8f), 52, px(52f));
        place(startLabel, 66, rowTop + rowHeight + px(8f), 180, px(52f));
        place(laterButton, 260, rowTop + rowHeight + px(8f), 52, px(52f));
        // durationLabel shares its rectangle with the two duration slots; refresh shows either the
        // slots or the label, never both.
        place(durationSlots[0], 8, rowTop + rowHeight + px(66f), 148, px(52f));
        place(durationSlots[1], 164, rowTop + rowHeight + px(66f), 148, px(52f));
        place(durationLabel, 8, rowTop + rowHeight + px(66f), 304, px(52f));
        // In arrange mode the timeline sits below the duration row; in review it moves up to the
        // task row's top, spanning 90..284 units so the check cards at 290 fit underneath.
        place(timeline, 8, mode == 0 ? rowTop + rowHeight + px(126f) : px(90f) + titleExtra, 304, px(194f));

        float tableTop = px(290f) + titleExtra;
        for (int i = 0; i < 3; i++) place(checkSlots[i], 8 + i * 103, tableTop, 98, px(64f));
        place(auditLabel, 8, tableTop + px(70f), 304, auditHeight);
        // Answer buttons sit below the check text, whose measured height pushes them down when a
        // check's wording wraps.
        place(answerButtons[0], 35, tableTop + px(76f) + auditHeight, 116, px(50f));
        place(answerButtons[1], 169, tableTop + px(76f) + auditHeight, 116, px(50f));
        // The footer stays at the bottom of the measured content, 8 px above its end, whatever the
        // mode.
        float footerTop = contentHeight - hintHeight - px(8f);
        place(hintView, 8, footerTop, 240, hintHeight);
        place(replayButton, 256, footerTop, 56, px(56f));
        // The scenario text runs from 150 units down to 10 units above the content's end.
        place(scenarioView, 8, px(150f), 304, contentHeight - px(160f));
    }

    /** x 与宽按设计稿单位缩放，y 与高已是像素。 */
    public final void place(View view, float x, float y, float w, float h) {
        // The view is measured with EXACTLY specs before layout, so each child sees its final size
        // in its own onMeasure.
        int width = Math.round(px(w));
        int height = Math.round(h);
        // 可点控件至少 48dp 见方
        if (clickables.contains(view)) {
            width = Math.max(width, dp(48f));
            height = Math.max(height, dp(48f));
        }
        // Only x gets offsetX; y arrives already in pixels, including titleExtra where a caller
        // added it.
        int left = Math.round(offsetX + px(x));
        int top = Math.round(y);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(left, top, left + width, top + height);
    }

    /**
     * px applies density and the clamped scale, dp applies density only (used for the fixed
     * minimum touch size), and sp applies font scale plus the layout scale.
     */
    public final float px(float value) { return value * density * scale; }
    public final int dp(float value) { return Math.round(value * density); }
    public final float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity * scale; }

    /**
     * Lays the text out with the label's own paint at the given pixel width minus horizontal
     * padding, clamped to at least 1, and returns its height plus vertical padding.
     */
    public final float measureText(TextView view, String text, float width) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), view.getPaint(),
                Math.max(1, Math.round(width) - view.getPaddingLeft() - view.getPaddingRight()))
                .setIncludePad(false).build();
        return layout.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
    }

    /**
     * Measures bold text at the given sp in a design width less 8 units, which follows how
     * SlotView draws its label with 4-unit insets on each side.
     */
    public final float textHeight(String text, float sp, float width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextSize(sp(sp));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                Math.max(1, Math.round(px(width - 8f)))).setIncludePad(false).build().getHeight();
    }

    /**
     * Labels have no font or view padding, so measureText heights match what is drawn.
     */
    public final TextView newLabel(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(0xff543d23);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(0, 0, 0, 0);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Spoken summary of the deadline and each task's span; a task starting at column 2 with
     * duration 3 reads "从10分钟到25分钟。".
     */
    public final String describe() {
        JSONArray state = state();
        StringBuilder builder = new StringBuilder("屏幕模拟计划，截止" +
                scenario.optInt("scheduleDeadline") * 5 + "分钟。");
        for (int i = 0; i < 3; i++) {
            builder.append(taskName(i));
            int start = state.optInt(i + 1);
            builder.append(start < 0 ? "未安排。" : "从" + start * 5 + "分钟到" +
                    (start + BoardUpdater.taskDuration(scenario, state, i)) * 5 + "分钟。");
        }
        return builder.toString();
    }

    /**
     * Draws the shaft and two 6-unit head strokes at ±0.5 rad from the reversed direction; it
     * leaves its color and stroke width set on the caller's paint.
     */
    public final void drawArrow(Canvas canvas, Paint paint, float fromX, float fromY,
            float toX, float toY) {
        paint.setColor(0xff558367);
        paint.setStrokeWidth(px(2f));
        canvas.drawLine(fromX, fromY, toX, toY, paint);
        float angle = (float) Math.atan2(toY - fromY, toX - fromX);
        float length = px(6f);
        canvas.drawLine(toX, toY, toX - length * (float) Math.cos(angle - 0.5),
                toY - length * (float) Math.sin(angle - 0.5), paint);
        canvas.drawLine(toX, toY, toX - length * (float) Math.cos(angle + 0.5),
                toY - length * (float) Math.sin(angle + 0.5), paint);
    }

    /**
     * Creates the sprite on first use and reuses it from the cache afterwards; the bounds are set
     * on every call because the same drawable is drawn at several sizes.
     */
    public final void drawSprite(Canvas canvas, int task, RectF bounds) {
        String key = spriteKey(task);
        Drawable drawable = spriteCache.get(key);
        if (drawable == null) {
            drawable = new ResourceDrawable(getContext(), key);
            spriteCache.put(key, drawable);
        }
        drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top),
                Math.round(bounds.right), Math.round(bounds.bottom));
        drawable.draw(canvas);
    }

    /**
     * Keys are the name's position in the fixed picture list, so names like "读书" map to "v368:2".
     */
    public final String spriteKey(int task) {
        String name = taskName(task);
        String[] images = {"画画", "收拾", "读书", "等胶水干", "整理桌子", "挂画", "准备", "彩排", "展示"};
        for (int i = 0; i < images.length; i++) {
            if (name.equals(images[i])) return "v368:" + i;
        }
        return "";
    }

    /**
     * Strips a leading number and "·" prefix, so "2 · 画画" becomes "画画"; this stripped name is also
     * what spriteKey matches.
     */
    public final String taskName(int index) {
        return scenario.optJSONArray("scheduleTasks").optJSONObject(index).optString("name")
                .replaceFirst("^\\d+\\s*·\\s*", "");
    }

    /**
     * Every read goes back to the owner, so draws and refreshes always see its current array.
     */
    public final JSONArray state() { return scheduleView.getState(); }

    /**
     * Draws the schedule as bars over eight 5-minute columns (0 to 40 minutes), with a dashed
     * deadline and a replay cursor.
     */
    public final class TimelineView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int[] colors = {0xffe6af56, 0xff79ad80, 0xff7c9ebc};

        public TimelineView(Context context) { super(context); }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float left = px(43f);
            // The grid spans from 43 units to 12 units short of the right edge, divided into eight
            // equal columns.
            float step = (width - px(12f) - left) / 8f;
            float top = px(16f);
            float bottom = px(142f);
            paint.setColor(0xfff3ecd5);
            canvas.drawRoundRect(0, 0, width, height, px(12f), px(12f), paint);
            paint.setStrokeWidth(px(1f));
            for (int i = 0; i <= 8; i++) {
                paint.setColor(0xffd9d2bb);
                canvas.drawLine(left + i * step, top, left + i * step, bottom, paint);
            }
            JSONArray state = state();
            for (int i = 0; i < 3; i++) {
                // Each task row is 39 units below the previous one, with its sprite in the left
                // margin before the grid.
                float y = px(22f + i * 39f);
                drawSprite(canvas, i, new RectF(px(2f), y - px(3f), px(39f), y + px(30f)));
                int start = state.optInt(i + 1);
                // Unplanned tasks (start -1) show only their sprite, with no bar.
                if (start < 0) continue;
                float barLeft = left + start * step;
                float barRight = left + (start + BoardUpdater.taskDuration(scenario, state, i)) * step;
                paint.setColor(colors[i]);
                // During replay a bar stays opaque only while the cursor lies in [start, start +
                // duration); with start 2 and duration 3, cursor 4 is active and cursor 5 is
                // dimmed.
                boolean active = !scheduleView.replaying || (scheduleView.highlightX >= start &&
                        scheduleView.highlightX < start +
                                BoardUpdater.taskDuration(scenario, state, i));
                paint.setAlpha(active ? 255 : 80);
                canvas.drawRoundRect(barLeft, y, barRight, y + px(24f), px(4f), px(4f), paint);
                paint.setAlpha(255);
                // The selection outline is drawn only in arrange mode, where the −/＋ buttons act
                // on that task.
                if (scheduleView.selectedTask == i && mode == 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(px(2f));
                    paint.setColor(0xff4f7256);
                    canvas.drawRoundRect(barLeft, y, barRight, y + px(24f), px(4f), px(4f), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            paint.setColor(0xffa66b3b);
            paint.setStrokeWidth(px(2f));
            // The dash effect is cleared right after the deadline line so the labels and cursor
            // draw solid.
            paint.setPathEffect(new DashPathEffect(new float[]{px(4f), px(3f)}, 0f));
            float deadlineX = left + scenario.optInt("scheduleDeadline") * step;
            canvas.drawLine(deadlineX, top - px(5f), deadlineX, bottom, paint);
            paint.setPathEffect(null);
            paint.setTextSize(sp(10f));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT);
            // Labels are drawn every second column, giving 0, 10, 20, 30 and 40 minutes.
            for (int i = 0; i <= 8; i += 2) {
                canvas.drawText(Integer.toString(i * 5), left + i * step, px(158f), paint);
            }
            paint.setTextSize(sp(11f));
            canvas.drawText("截止 " + scenario.optInt("scheduleDeadline") * 5 + " 分钟",
                    width / 2f, px(183f), paint);
            // A negative highlightX means no replay cursor.
            if (scheduleView.highlightX >= 0) {
                paint.setColor(0xff388268);
                paint.setStrokeWidth(px(3f));
                canvas.drawLine(left + scheduleView.highlightX * step, top,
                        left + scheduleView.highlightX * step, bottom, paint);
            }
        }
    }

    /**
     * Diagram for the source panel: with parallelRequired, tasks 0 and 1 are stacked on the left
     * with arrows converging on task 2; otherwise the three tasks are drawn in a row with arrows
     * between them.
     */
    public final class ParallelBarView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ParallelBarView(Context context) {
            super(context);
            setContentDescription(scenario.optString("scenario"));
        }

        @Override
        public void onDraw(Canvas canvas) {
            boolean required = scenario.optBoolean("parallelRequired");
            float width = getWidth();
            float height = getHeight();
            if (required) {
                drawSprite(canvas, 0, new RectF(0, 0, width * 0.2f, height * 0.5f));
                drawSprite(canvas, 1, new RectF(0, height * 0.5f, width * 0.2f, height));
                drawSprite(canvas, 2, new RectF(width * 0.63f, height * 0.1f, width * 0.85f, height * 0.9f));
                drawArrow(canvas, paint, width * 0.22f, height * 0.25f, width * 0.6f, height * 0.5f);
                drawArrow(canvas, paint, width * 0.22f, height * 0.75f, width * 0.6f, height * 0.5f);
                return;
            }
            for (int i = 0; i < 3; i++) {
                float left = width * i / 3f;
                drawSprite(canvas, i, new RectF(left, 0, left + width * 0.23f, height));
                if (i < 2) drawArrow(canvas, paint, left + width * 0.25f, height * 0.5f,
                        left + width * 0.32f, height * 0.5f);
            }
        }
    }

    /**
     * One card used for three roles, chosen by kind: 0 is a task card, 1 a duration option for the
     * selected task, and 2 a check card; index picks the task, option or check.
     */
    public final class SlotView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int kind;
        public final int index;
        public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public StaticLayout textLayout;

        public SlotView(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            // Tags follow kind and index, e.g. kind 2 at index 1 gives "sc368-check:1".
            setTag("sc368-" + new String[]{"task", "duration", "check"}[kind] + ":" + index);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Pressed outranks selected for the fill, and only selected thickens the border and
            // turns it green.
            paint.setColor(isPressed() ? 0xffdbe9d1 : isSelected() ? 0xffedf3d7 : 0xfffffcf2);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(px(1f), px(1f), getWidth() - px(1f), getHeight() - px(1f),
                    px(10f), px(10f), paint);
            paint.setColor(isSelected() ? 0xff4b8863 : 0xffd5c899);
            paint.setStrokeWidth(px(isSelected() ? 2f : 1f));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(px(1f), px(1f), getWidth() - px(1f), getHeight() - px(1f),
                    px(10f), px(10f), paint);
            paint.setStyle(Paint.Style.FILL);
            // With visualSchedule409, a check card whose answer at state index 8 + index is set
            // gets a tick in its top-right corner.
            if (scenario.optBoolean("visualSchedule409") && kind == 2 &&
                    state().optInt(index + 8) >= 0) {
                float markRight = getWidth() - px(10f);
                float markTop = px(10f);
                paint.setColor(getResources().getColor(com.bravavia.zanzan.R.color.zz_fg_green, null));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(px(2f));
                canvas.drawLine(markRight - px(4f), markTop, markRight - px(1f), markTop + px(3f), paint);
                canvas.drawLine(markRight - px(1f), markTop + px(3f), markRight + px(5f), markTop - px(4f), paint);
                paint.setStyle(Paint.Style.FILL);
            }

            String label;
            float textTop;
            if (kind == 0) {
                drawSprite(canvas, index, new RectF(getWidth() / 2f - px(32f), px(3f),
                        getWidth() / 2f + px(32f), px(57f)));
                label = taskName(index) + "\n" +
                        BoardUpdater.taskDuration(scenario, state(), index) * 5 + "分钟";
                textTop = px(60f);
            } else if (kind == 1) {
                // Duration cards read the selected task's options, so their text changes when
                // another task card is chosen.
                label = "用时 " + scenario.optJSONArray("scheduleTasks")
                        .optJSONObject(scheduleView.selectedTask).optJSONArray("durations")
                        .optInt(index) * 5 + "分钟";
                textTop = px(10f);
            } else {
                // Check icons are an arrow for order, a clock for the deadline and two offset bars
                // for overlap.
                label = new String[]{"先后", "时限", "同时"}[index];
                paint.setColor(0xff568a6b);
                float iconY = px(18f);
                float centerX = getWidth() / 2f;
                if (index == 0) drawArrow(canvas, paint,
                        centerX - px(15f), iconY, centerX + px(15f), iconY);
                else if (index == 1) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(px(2f));
                    canvas.drawCircle(centerX, iconY, px(11f), paint);
                    canvas.drawLine(centerX, iconY, centerX, iconY - px(7f), paint);
                    canvas.drawLine(centerX, iconY, centerX + px(6f), iconY, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    canvas.drawRoundRect(centerX - px(17f), iconY - px(8f), centerX + px(8f),
                            iconY - px(1f), px(3f), px(3f), paint);
                    canvas.drawRoundRect(centerX - px(7f), iconY + px(2f), centerX + px(18f),
                            iconY + px(9f), px(3f), px(3f), paint);
                }
                textTop = px(34f);
            }
            textPaint.setTextSize(sp(kind == 2 ? 10f : 11f));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(0xff543d23);
            // The label is laid out again on each draw, centred in the card width less 8 units and
            // shifted 4 units in, so it follows text and size changes without extra bookkeeping.
            textLayout = StaticLayout.Builder.obtain(label, 0, label.length(), textPaint,
                    Math.max(1, getWidth() - Math.round(px(8f))))
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).build();
            int saved = canvas.save();
            canvas.translate(px(4f), textTop);
            textLayout.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
