/*
 * Builds a single-screen puzzle stage as a ViewGroup that places every child itself on a
 * 320dp-wide design grid, scaled to the available width and centred horizontally. Children for
 * four modes all exist at once: sorting conditions, arranging tasks into room time slots,
 * auditing, and the scenario text. refresh() reads the presenter's state array and the selection
 * fields, then shows, enables and selects only the controls of the current mode. Touches are
 * intercepted at ACTION_DOWN and tracked here for a single pointer; a click fires only if the
 * state signature is unchanged and the finger stayed within touch slop. onMeasure computes the
 * text-driven heights that onLayout and the item cells then use.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every child is created once in the constructor and kept; modes are switched by visibility and
 * enabled state, never by adding or removing views.
 */
public final class ConstraintStageView extends ViewGroup {
    /**
     * Source of the puzzle JSON, the current state array and every action a control triggers; the
     * view only reads state back in refresh().
     */
    public final ModelModule presenter;
    public final JSONObject data;
    public final float density;
    /**
     * Indexed in the order of the scenes array in the constructor: rooms draw 0–1, tasks draw 3–5,
     * and the condition picture picks from 0, 1, 2 and 5.
     */
    public final Drawable[] sceneDrawables = new Drawable[6];
    /**
     * Every view passed to registerClick, in registration order; findTouchedView returns the first
     * enabled match, and layoutChild gives these views a 48dp minimum size.
     */
    public final ArrayList<View> touchTargets = new ArrayList<>();
    public final TextView[] modeTabs = new TextView[3];
    public final TextView[] conditionButtons = new TextView[5];
    public final TextView[] auditButtons = new TextView[5];
    public final TextView[] requirementButtons = new TextView[2];
    public final TextView[] judgeButtons = new TextView[3];
    public final TextView[] conclusionButtons = new TextView[3];
    public final StageItemView[] taskItems = new StageItemView[3];
    public final StageItemView[] roomItems = new StageItemView[2];
    public final StageItemView[] slotItems = new StageItemView[4];
    public final TextView scenarioText;
    public final ImageButton sourceButton;
    public final ImageButton originalButton;
    public final TextView roomTaskText;
    public final ImageButton previewButton;
    public final TextView previewText;
    public final StageItemView conditionPicture;
    public final TextView conditionText;
    public final TextView judgeText;
    /**
     * Ratio of the measured width to 320dp, clamped to 0.80–1.45 in onMeasure; scaled() and sp()
     * multiply by it.
     */
    public float scale = 1f;
    /**
     * 0 conditions, 1 arranging, 2 auditing, 3 scenario text; only 0–2 have tabs, and 3 is reached
     * through originalButton.
     */
    public int mode;
    /**
     * -1 means no press is in progress; pressedView, downX, downY and moved only matter while this
     * is 0 or more.
     */
    public int pressedPointerId = -1;
    public View pressedView;
    /**
     * stateSignature() captured at ACTION_DOWN; any later difference cancels the press instead of
     * clicking.
     */
    public String pressedSignature = "";
    public float downX;
    public float downY;
    public boolean moved;
    /**
     * unfocused and detached are set by the window focus and attach callbacks and feed
     * canInteract().
     */
    public boolean unfocused;
    public boolean detached;
    /**
     * Pixel offset added to every child's left edge so the scaled 320dp grid sits in the middle of
     * the measured width.
     */
    public float insetX;
    /**
     * Task index highlighted in the slot cells while previewing, or -1; derived from
     * previewProgress in setPreviewProgress.
     */
    public int previewRoom = -1;
    public float previewProgress;
    /**
     * The heights from here down are pixel values computed in onMeasure and read by onLayout and
     * StageItemView.onDraw.
     */
    public float contentHeight;
    public float contentTop;
    public float roomTextHeight;
    public float taskCellHeight;
    public float roomCellHeight;
    public float slotCellHeight;
    public float slotLabelHeight;
    public float conditionTextHeight;
    public float judgeHeight;
    public float previewHeight;
    public float scenarioHeight;

    /**
     * Creation order also sets touch priority, because registerClick appends to touchTargets; the
     * final refresh() makes the initial visibility and selection match mode 0 and the current
     * state.
     */
    public ConstraintStageView(Context context, ModelModule presenter) {
        super(context);
        this.presenter = presenter;
        data = presenter.puzzle;
        density = getResources().getDisplayMetrics().density;
        setTag("constraint366-stage");
        setBackgroundColor(0xFFFFFAE9);
        String[] scenes = new String[]{"window", "table", "chair", "reading", "building", "music"};
        for (int i = 0; i < scenes.length; i++) {
            sceneDrawables[i] = new ResourceDrawable(context, "v366:" + scenes[i]);
        }
        // sourceButton ignores the result of submitDraft, while originalButton opens mode 3 only
        // when submitDraft returns true.
        sourceButton = createIconButton(context, ForestActionIcon.ForestAction.HEAR, "听活动资料", "ct366-source", () -> this.presenter.submitDraft());
        originalButton = createIconButton(context, ForestActionIcon.ForestAction.READ, "查看活动资料原文", "ct366-original", () -> {
            if (this.presenter.submitDraft()) {
                setMode(3);
            }
        });
        String[] modeNames = {"分条件", "排活动", "做检查"};
        for (int i = 0; i < modeNames.length; i++) {
            // The loop variable is copied into an effectively final local so each lambda captures
            // its own index; the same pattern repeats below.
            int index = i;
            modeTabs[i] = createTab(context, modeNames[index], "ct366-mode:" + index,
                    () -> setMode(index));
        }
        for (int i = 0; i < 5; i++) {
            int index = i;
            // A condition button selects that condition, speaks its text from the puzzle's
            // conditions array and refreshes so the text box and requirement buttons follow.
            conditionButtons[index] = createTab(context, String.valueOf(index + 1), "ct366-condition:" + index, () -> {
                this.presenter.selectedCondition = index;
                this.presenter.stateStore.speak(this.data.optJSONArray("conditions").optJSONObject(index).optString("text"));
                refresh();
            });
        }
        conditionPicture = new StageItemView(context, 3, 0);
        addView(conditionPicture);
        conditionText = createLabel(context, 15);
        conditionText.setPadding(px(8), px(6), px(8), px(6));
        conditionText.setBackground(roundedBox(0xFFFFFCF1, 0xFFD5C899, 1));
        addView(conditionText);
        // Button 0 sends true and button 1 false for the selected condition; refresh reads the
        // result back from state entries 1 and 2.
        requirementButtons[0] = createTab(context, "必须满足", "ct366-hard",
                () -> this.presenter.setCondition(this.presenter.selectedCondition, true));
        requirementButtons[1] = createTab(context, "可以商量", "ct366-preference",
                () -> this.presenter.setCondition(this.presenter.selectedCondition, false));
        for (int i = 0; i < 3; i++) {
            int index = i;
            // Tapping a task cell only selects it; a later slot tap assigns the selected task.
            taskItems[i] = new StageItemView(context, 0, index);
            addView(taskItems[i]);
            registerClick(taskItems[i], () -> {
                this.presenter.selectedTask = index;
                this.presenter.stateStore.speak(this.data.optJSONArray("roomTasks").optJSONObject(index).optString("description"));
                refresh();
            });
        }
        roomTaskText = createLabel(context, 13);
        roomTaskText.setPadding(px(6), px(5), px(6), px(5));
        addView(roomTaskText);
        // Room cells are never registered with registerClick, so they draw and describe a room but
        // take no taps.
        for (int i = 0; i < 2; i++) {
            roomItems[i] = new StageItemView(context, 1, i);
            addView(roomItems[i]);
        }
        for (int i = 0; i < 4; i++) {
            int index = i;
            slotItems[i] = new StageItemView(context, 2, index);
            addView(slotItems[i]);
            // Slot indices 0–1 belong to room 0 and 2–3 to room 1; a tap assigns the selected task
            // to this slot.
            registerClick(slotItems[i], () -> this.presenter.assignTask(this.presenter.selectedTask, index));
        }
        // The icon set by createIconButton is replaced right after with an image resource, a tint,
        // padding and an oval background.
        previewButton = createIconButton(context, ForestActionIcon.ForestAction.TRY, "预览这份活动安排", "ct366-preview", this.presenter::previewSolution);
        previewButton.setImageResource(R.drawable.zz_home_recent_play);
        previewButton.setImageTintList(ColorStateList.valueOf(0xFF805129));
        previewButton.setPadding(px(12), px(12), px(12), px(12));
        StateListDrawable previewBackground = new StateListDrawable();
        // i == 0 is the pressed oval and i == 1 the default; pressed is added first because
        // StateListDrawable uses the first matching state set, and the empty set matches every
        // state.
        for (int i = 0; i < 2; i++) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{i == 0 ? 0xFFFFD06A : 0xFFFFE7A5, 0xFFE9B747});
            gradient.setShape(GradientDrawable.OVAL);
            gradient.setStroke(px(2), 0xFFAC722C);
            previewBackground.addState(i == 0 ? new int[]{android.R.attr.state_pressed} : new int[]{}, gradient);
        }
        previewButton.setBackground(previewBackground);
        previewText = createLabel(context, 12);
        previewText.setGravity(Gravity.CENTER);
        addView(previewText);
        String[] auditNames = {"人数", "大桌", "时间", "房间", "声音"};
        for (int i = 0; i < 5; i++) {
            int index = i;
            auditButtons[index] = createTab(context, auditNames[index], "ct366-audit:" + index, () -> {
                this.presenter.selectedAudit = index;
                refresh();
            });
            auditButtons[index].setTextSize(12);
        }
        judgeText = createLabel(context, 15);
        judgeText.setPadding(px(8), px(6), px(8), px(6));
        judgeText.setBackground(roundedBox(0xFFEDF1DF, 0xFF99AC75, 1));
        addView(judgeText);
        String[] judgeNames = {"不满足", "已满足", "待确认"};
        for (int i = 0; i < 3; i++) {
            int index = i;
            // Records verdict index 0, 1 or 2 for the audit currently selected.
            judgeButtons[index] = createTab(context, judgeNames[index], "ct366-judge:" + index,
                    () -> this.presenter.assignJudge(this.presenter.selectedAudit, index));
        }
        String[] conclusionNames = {"目前需要调整", "可以这样安排", "还缺资料"};
        for (int i = 0; i < 3; i++) {
            int index = i;
            conclusionButtons[index] = createTab(context, conclusionNames[index],
                    "ct366-conclusion:" + index, () -> this.presenter.assignConclusion(index));
        }
        // Only shown in mode 3; its text is set once here and never changed by refresh().
        scenarioText = createLabel(context, 14);
        scenarioText.setText(data.optString("scenario"));
        scenarioText.setPadding(px(10), px(8), px(10), px(8));
        scenarioText.setTag("ct366-source-text");
        addView(scenarioText);
        refresh();
    }

    /**
     * Ignored while the view cannot interact; the range 0–3 covers the three tabs plus the
     * scenario mode.
     */
    public void setMode(int value) {
        if (!canInteract() || value < 0 || value > 3) {
            return;
        }
        mode = value;
        refresh();
    }

    /**
     * Recomputes text, selection, visibility and enabled state for every child; call after any
     * change to state or selection. State entries read here: 0 equals 1 once the step is
     * confirmed, 1 and 2 are condition bitmasks, 3–5 hold each task's slot index, 6–10 each
     * audit's verdict, 11 the conclusion, and 12 the value isPreviewDone compares with
     * encodeState.
     */
    public void refresh() {
        // A pending press is also dropped here, not only in onTouchEvent, so a state change
        // between touch events clears the pressed look at once.
        if (pressedPointerId >= 0
                && (!canInteract() || !pressedSignature.equals(stateSignature()))) {
            clearPress();
        }
        JSONArray state = presenter.getCurrentState();
        boolean enabled = canInteract();
        boolean stepReady = enabled && isStepConfirmed();
        // Outside a preview the highlight values are reset so slot cells draw no leftover glow.
        if (!presenter.previewing) {
            previewRoom = -1;
            previewProgress = 0f;
        }
        sourceButton.setEnabled(enabled);
        originalButton.setEnabled(enabled);
        for (int i = 0; i < 3; i++) {
            // Tab 0 is enabled whenever the view can interact; tabs 1 and 2 also need
            // isStepConfirmed().
            modeTabs[i].setEnabled(enabled && (i == 0 || isStepConfirmed()));
            modeTabs[i].setSelected(mode == i);
        }
        JSONArray conditions = data.optJSONArray("conditions");
        // Union of both condition bitmasks; for example entry 1 = 5 (bits 0 and 2) and entry 2 = 8
        // (bit 3) give 13, so buttons 1, 3 and 4 show a check mark.
        int allConditions = state.optInt(1) | state.optInt(2);
        for (int i = 0; i < 5; i++) {
            conditionButtons[i].setText((i + 1) + (((allConditions & (1 << i)) != 0) ? " ✓" : ""));
            conditionButtons[i].setContentDescription(
                    conditions.optJSONObject(i).optString("text"));
            conditionButtons[i].setSelected(presenter.selectedCondition == i);
            applyVisibility(conditionButtons[i], mode == 0, stepReady);
        }
        // Until the step is confirmed the box shows a prompt instead of the selected condition's
        // text.
        conditionText.setText(isStepConfirmed()
                ? conditions.optJSONObject(presenter.selectedCondition).optString("text")
                : "先听活动资料，也可以点书本看原文");
        applyVisibility(conditionText, mode == 0, true);
        applyVisibility(conditionPicture, mode == 0, true);
        conditionPicture.invalidate();
        for (int i = 0; i < 2; i++) {
            // Button 0 reflects entry 1 and button 1 entry 2; each is selected when that mask has
            // the selected condition's bit set.
            int packed = state.optInt(i == 0 ? 1 : 2);
            requirementButtons[i].setSelected((packed & (1 << presenter.selectedCondition)) != 0);
            applyVisibility(requirementButtons[i], mode == 0, stepReady);
        }
        for (int i = 0; i < 3; i++) {
            taskItems[i].setSelected(presenter.selectedTask == i);
            taskItems[i].setContentDescription(
                    data.optJSONArray("roomTasks").optJSONObject(i).optString("description"));
            applyVisibility(taskItems[i], mode == 1, stepReady);
            taskItems[i].invalidate();
        }
        roomTaskText.setText(
                data.optJSONArray("roomTasks").optJSONObject(presenter.selectedTask).optString("description"));
        applyVisibility(roomTaskText, mode == 1, true);
        for (StageItemView room : roomItems) {
            applyVisibility(room, mode == 1, true);
            room.invalidate();
        }
        for (int i = 0; i < slotItems.length; i++) {
            // A slot is selected when entry 3 + selectedTask equals its index, so at most one slot
            // is highlighted for the selected task.
            slotItems[i].setSelected(state.optInt(presenter.selectedTask + 3) == i);
            applyVisibility(slotItems[i], mode == 1, stepReady);
            slotItems[i].setContentDescription(slotDescription(i));
            slotItems[i].invalidate();
        }
        applyVisibility(previewButton, mode == 1, stepReady);
        applyVisibility(previewText, mode == 1, true);
        // Priority: previewing first, then preview completed, then all slots filled, otherwise the
        // starting hint.
        previewText.setText(presenter.previewing ? "正在预览活动安排"
                : isPreviewDone() ? "已预览，接着做检查"
                : ModelModule.hasAllSlots(state) ? "点播放，预览安排" : "选角色，再点房间里的时段");
        for (int i = 0; i < 5; i++) {
            auditButtons[i].setSelected(presenter.selectedAudit == i);
            // Audit, judge and conclusion controls need both a confirmed step and a completed
            // preview.
            applyVisibility(auditButtons[i], mode == 2, stepReady && isPreviewDone());
        }
        String[] judgeTexts = {
            "座位够不够？", "需要大桌的活动有大桌吗？", "活动和房间在这个时段都能用吗？",
            "同一房间同时只安排了一项吗？", "音乐和安静阅读避开了吗？"
        };
        judgeText.setText(isPreviewDone() ? judgeTexts[presenter.selectedAudit] : "先在排活动中预览，再逐项检查");
        applyVisibility(judgeText, mode == 2, true);
        for (int i = 0; i < 3; i++) {
            judgeButtons[i].setSelected(state.optInt(presenter.selectedAudit + 6) == i);
            applyVisibility(judgeButtons[i], mode == 2, stepReady && isPreviewDone());
            conclusionButtons[i].setSelected(state.optInt(11) == i);
            applyVisibility(conclusionButtons[i], mode == 2, stepReady && isPreviewDone());
        }
        applyVisibility(scenarioText, mode == 3, true);
        // Runs after every applyVisibility call and overrides its alpha for touch targets, so they
        // end at 1 or .45 from their final enabled state, which also reflects visibility.
        for (View target : touchTargets) {
            target.setAlpha(target.isEnabled() ? 1f : .45f);
        }
        // Asks for a new measure and layout pass after the updates above.
        requestLayout();
    }

    /**
     * A view is enabled only when both visible and allowed, so the hidden controls of other modes,
     * which share positions, are skipped by findTouchedView. Alpha follows only the enabled
     * argument.
     */
    public final void applyVisibility(View view, boolean visible, boolean enabled) {
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
        view.setEnabled(enabled && visible);
        view.setAlpha(enabled ? 1f : .48f);
    }

    /**
     * Room is index / 2 and half is index % 2; for slot 3 that is room 1's second half, and if
     * that room's times is 1 then 1 & 2 is 0, so "不可用" is appended.
     */
    public final String slotDescription(int index) {
        JSONObject room = data.optJSONArray("rooms").optJSONObject(index / 2);
        String result = room.optString("name") + "，" + (index % 2 == 0 ? "前半小时" : "后半小时");
        if ((room.optInt("times") & (1 << (index % 2))) == 0) {
            result += "，不可用";
        }
        // Every task whose entry equals this slot is appended, so one slot can list several tasks.
        for (int task = 0; task < 3; task++) {
            if (presenter.getCurrentState().optInt(task + 3) == index) {
                result += "，" + data.optJSONArray("roomTasks").optJSONObject(task)
                        .optString("name");
            }
        }
        return result;
    }

    /**
     * A negative seat count means unknown and puts that phrase on its own line; seats 12 with a
     * table gives "12座 · 有大桌".
     */
    public final String roomSummary(JSONObject room) {
        return (room.optInt("seats") < 0 ? "座位待确认\n" : (room.optInt("seats") + "座 · "))
                + (room.optBoolean("table") ? "有大桌" : "无大桌");
    }

    /**
     * Built from the state array's JSON text plus mode and the three selections; a change in any
     * of them makes the strings differ.
     */
    public final String stateSignature() {
        return presenter.getCurrentState() + ":" + mode + ":" + presenter.selectedCondition + ":"
                + presenter.selectedTask + ":" + presenter.selectedAudit;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every ACTION_DOWN that lands on a registered target sends the rest of that
        // gesture to onTouchEvent, so children never handle touches themselves and only receive
        // performClick.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && canInteract()
                && findTouchedView(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger cancels the press, so a multi-touch gesture never clicks.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            clearPress();
            return true;
        }
        if (!canInteract()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            pressedView = findTouchedView(event.getX(), event.getY());
            if (pressedView == null) {
                // Returning false for a down outside every target leaves the gesture unconsumed.
                return false;
            }
            // Only the id of pointer index 0 is kept, and later events compare it with the id at
            // index 0.
            pressedPointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            pressedSignature = stateSignature();
            pressedView.setPressed(true);
            return true;
        }
        if (pressedPointerId < 0 || event.getPointerId(0) != pressedPointerId) {
            return false;
        }
        // The press is dropped when the state changed since the finger went down
        if (!pressedSignature.equals(stateSignature())) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Distance is measured from the down point; once moved is set the press stays
            // cancelled even if the finger comes back.
            float cancelDistance = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > cancelDistance) {
                moved = true;
                pressedView.setPressed(false);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The target is saved before clearPress nulls pressedView; a click needs no
            // slop-exceeding move and the lift point inside the target's bounds.
            View target = pressedView;
            boolean shouldClick = !moved && hitTest(target, event.getX(), event.getY());
            clearPress();
            if (shouldClick) {
                target.performClick();
            }
            return true;
        }
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChild(sourceButton, 199, scaled(4), 52, scaled(52));
        layoutChild(originalButton, 260, scaled(4), 52, scaled(52));
        for (int i = 0; i < 3; i++) {
            layoutChild(modeTabs[i], 8 + i * 103, scaled(54), 98, scaled(50));
        }
        for (int i = 0; i < 5; i++) {
            layoutChild(conditionButtons[i], 8 + i * 62, contentTop, 56, scaled(48));
        }
        layoutChild(conditionPicture, 105, contentTop + scaled(55), 110, scaled(88));
        layoutChild(conditionText, 8, contentTop + scaled(149), 304, conditionTextHeight);
        for (int i = 0; i < 2; i++) {
            layoutChild(requirementButtons[i], 8 + i * 156,
                    contentTop + scaled(155) + conditionTextHeight, 148, scaled(52));
        }
        for (int i = 0; i < 3; i++) {
            layoutChild(taskItems[i], 8 + i * 103, contentTop, 98, taskCellHeight);
        }
        layoutChild(roomTaskText, 8, contentTop + taskCellHeight + scaled(4), 304, roomTextHeight);
        // Rooms start below the task row and the task description; slots continue below the rooms.
        float roomTop = contentTop + taskCellHeight + scaled(6) + roomTextHeight;
        for (int i = 0; i < 2; i++) {
            layoutChild(roomItems[i], 8 + i * 156, roomTop, 148, roomCellHeight);
        }
        for (int i = 0; i < slotItems.length; i++) {
            // Slot i sits in the column of room i / 2 and row i % 2; slot 3 has left 164dp and
            // sits one slot height plus scaled(6) below slot 2.
            layoutChild(slotItems[i], 8 + (i / 2) * 156,
                    roomCellHeight + roomTop + scaled(5) + (i % 2) * (slotCellHeight + scaled(6)),
                    148, slotCellHeight);
        }
        // Below both slot rows; the 14 scaled dp cover the 5dp and 6dp gaps between rows plus a
        // margin.
        float actionTop = roomTop + roomCellHeight + slotCellHeight * 2 + scaled(14);
        layoutChild(previewButton, 256, actionTop, 56, scaled(56));
        layoutChild(previewText, 8, actionTop, 240, previewHeight);
        for (int i = 0; i < 5; i++) {
            layoutChild(auditButtons[i], 8 + i * 62, contentTop, 56, scaled(50));
        }
        layoutChild(judgeText, 8, contentTop + scaled(59), 304, judgeHeight);
        for (int i = 0; i < 3; i++) {
            layoutChild(judgeButtons[i], 8 + i * 103, contentTop + scaled(66) + judgeHeight, 98, scaled(54));
        }
        for (int i = 0; i < 3; i++) {
            layoutChild(conclusionButtons[i], 8, contentTop + scaled(142) + judgeHeight + i * scaled(60),
                    304, scaled(54));
        }
        layoutChild(scenarioText, 8, contentTop, 304, Math.max(scenarioHeight, scaled(80)));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For 720px at density 2 the ratio is 1.125; for 2000px at density 2 it is 3.125, clamped
        // to 1.45, so scaled(320) is 928px and insetX is 536px.
        scale = Math.max(.80f, Math.min(1.45f, width / (320f * density)));
        insetX = (width - scaled(320)) / 2f;
        contentTop = scaled(111);
        conditionTextHeight = scaled(90);
        // The maximum over all five texts keeps the box, and the buttons below it, at one size
        // whichever condition is selected; roomTextHeight does the same for the three
        // descriptions.
        for (int i = 0; i < 5; i++) {
            conditionTextHeight = Math.max(conditionTextHeight, measureTextHeight(conditionText,
                    data.optJSONArray("conditions").optJSONObject(i).optString("text"),
                    scaled(304)));
        }
        roomTextHeight = scaled(45);
        for (int i = 0; i < 3; i++) {
            roomTextHeight = Math.max(roomTextHeight, measureTextHeight(roomTaskText,
                    data.optJSONArray("roomTasks").optJSONObject(i).optString("description"),
                    scaled(304)));
        }
        scenarioHeight = measureTextHeight(scenarioText, data.optString("scenario"), scaled(304));
        taskCellHeight = scaled(70);
        for (int i = 0; i < 3; i++) {
            JSONObject task = data.optJSONArray("roomTasks").optJSONObject(i);
            // 43 scaled dp for the icon drawn from 1 to 41, the label height, then a 6dp margin,
            // matching where onDraw puts the label.
            taskCellHeight = Math.max(taskCellHeight, scaled(43)
                    + measureTextBlock(task.optString("name") + " · "
                    + task.optInt("people") + "人", 11, 98) + scaled(6));
        }
        roomCellHeight = scaled(88);
        for (int i = 0; i < 2; i++) {
            JSONObject room = data.optJSONArray("rooms").optJSONObject(i);
            roomCellHeight = Math.max(roomCellHeight, scaled(58) + measureTextBlock(
                    room.optString("name") + "\n" + roomSummary(room), 10, 148) + scaled(6));
        }
        // The two-line label is measured so every slot's icon row starts below the tallest
        // possible label; the icons, drawn from slotLabelHeight + 1 to + 38, fit in the extra
        // 45dp.
        slotLabelHeight = Math.max(scaled(26), measureTextBlock("后半小时\n不可用", 10, 148) + scaled(7));
        slotCellHeight = slotLabelHeight + scaled(45);
        judgeHeight = Math.max(scaled(92), measureTextHeight(judgeText,
                "活动和房间在这个时段都能用吗？", scaled(304)));
        previewHeight = Math.max(scaled(56), measureTextHeight(previewText,
                "选角色，再点房间里的时段", scaled(240)));
        // The tallest of the four modes: the arranging stack; auditing, whose last conclusion
        // button ends at 316 scaled dp plus judgeHeight; conditions, whose requirement buttons end
        // at 207 plus conditionTextHeight; and the scenario text.
        contentHeight = Math.max(taskCellHeight + roomTextHeight + roomCellHeight
                        + slotCellHeight * 2f + scaled(28) + previewHeight,
                Math.max(scaled(350) + judgeHeight,
                        Math.max(scaled(218) + conditionTextHeight, scenarioHeight)));
        // resolveSize applies the parent's EXACTLY or AT_MOST limit to the wanted height.
        setMeasuredDimension(width, resolveSize(Math.round(contentTop + contentHeight + scaled(8)),
                heightMeasureSpec));
    }

    /**
     * Adds and registers the button, so it joins touchTargets in creation order.
     */
    public final ImageButton createIconButton(Context context, ForestActionIcon.ForestAction action, String description,
            String tag, Runnable action2) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new ForestActionIcon(context, action));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(description);
        button.setTag(tag);
        addView(button);
        registerClick(button, action2);
        return button;
    }

    public final TextView createTab(Context context, String text, String tag, Runnable action) {
        TextView tab = createLabel(context, 13);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(px(4), px(4), px(4), px(4));
        tab.setTag(tag);
        StateListDrawable background = new StateListDrawable();
        // Added as pressed, then selected, then default, so a pressed tab shows the pressed box
        // even when it is also selected.
        background.addState(new int[]{android.R.attr.state_pressed},
                roundedBox(0xFFDBE9D1, 0xFF5A8B65, 2));
        background.addState(new int[]{android.R.attr.state_selected},
                roundedBox(0xFFEDF3DA, 0xFF5A8B65, 2));
        background.addState(new int[]{}, roundedBox(0xFFFFFCF1, 0xFFD5C899, 1));
        tab.setBackground(background);
        addView(tab);
        registerClick(tab, action);
        return tab;
    }

    /**
     * Not added to the view or registered; callers do that when needed.
     */
    public final TextView createLabel(Context context, int sp) {
        TextView label = new TextView(context);
        label.setTextSize(sp);
        label.setTextColor(0xFF543D23);
        label.setIncludeFontPadding(false);
        label.setPadding(0, 0, 0, 0);
        label.setGravity(Gravity.TOP | Gravity.START);
        return label;
    }

    public final void layoutChild(View child, float leftDp, float topPx, float widthDp, float heightPx) {
        // Width is scaled from grid dp while height is already pixels, so callers pass scaled() or
        // computed heights for heightPx.
        int width = Math.round(scaled(widthDp));
        int height = Math.round(heightPx);
        // Touch targets are kept at least 48dp in both directions
        if (touchTargets.contains(child)) {
            width = Math.max(width, px(48));
            height = Math.max(height, px(48));
        }
        // insetX and the scaled grid position give the left pixel; each child is measured EXACTLY
        // before layout so its size equals the given box.
        int left = Math.round(insetX + scaled(leftDp));
        int top = Math.round(topPx);
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        child.layout(left, top, left + width, top + height);
    }

    /**
     * The listener checks again, so a performClick from any route, including focus navigation,
     * runs the action only when the view can interact and the control is enabled and visible.
     */
    public final void registerClick(View view, Runnable action) {
        touchTargets.add(view);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> {
            if (canInteract() && view.isEnabled() && view.getVisibility() == VISIBLE) {
                action.run();
            }
        });
    }

    public final boolean hitTest(View target, float x, float y) {
        // Bounds are in this view's coordinates, the same as the event coordinates here; right and
        // bottom are exclusive.
        return target.getVisibility() == VISIBLE
                && x >= target.getLeft() && x < target.getRight()
                && y >= target.getTop() && y < target.getBottom();
    }

    /**
     * First enabled, visible target in registration order containing the point, or null.
     */
    public final View findTouchedView(float x, float y) {
        for (View target : touchTargets) {
            if (target.isEnabled() && hitTest(target, x, y)) {
                return target;
            }
        }
        return null;
    }

    /**
     * False while detached, while the window has lost focus, or when the presenter says the view
     * is not interactive.
     */
    public final boolean canInteract() {
        return !detached && !unfocused && presenter.isInteractive();
    }

    /**
     * The step counts as confirmed only when state entry 0 is exactly 1.
     */
    public final boolean isStepConfirmed() {
        return presenter.getCurrentState().optInt(0) == 1;
    }

    /**
     * All slots filled and entry 12 equal to encodeState of the current state; a change that
     * alters the encoding makes the preview count as not done again.
     */
    public final boolean isPreviewDone() {
        return ModelModule.hasAllSlots(presenter.getCurrentState())
                && presenter.getCurrentState().optInt(12)
                == ModelModule.encodeState(presenter.getCurrentState());
    }

    /**
     * Maps progress to a task index: 0.5 gives 1, and 1.0 gives 3, which is clamped to 2; only
     * slot cells are repainted.
     */
    public void setPreviewProgress(float value) {
        previewProgress = value;
        previewRoom = Math.min(2, (int) (value * 3));
        previewText.setText("正在预览：" + data.optJSONArray("roomTasks")
                .optJSONObject(previewRoom).optString("name"));
        for (StageItemView slot : slotItems) {
            slot.invalidate();
        }
    }

    /**
     * pressedSignature is left as it is because the next ACTION_DOWN overwrites it.
     */
    public void clearPress() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        pressedPointerId = -1;
        moved = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus cancels the press and the preview before refresh() updates the controls.
        unfocused = !hasFocus;
        if (!hasFocus) {
            clearPress();
            presenter.resetPreview();
        }
        refresh();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // detached is cleared before refresh() so canInteract() can be true again.
        detached = false;
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // detached is set first so canInteract() is already false while the press and preview are
        // reset.
        detached = true;
        clearPress();
        presenter.resetPreview();
        super.onDetachedFromWindow();
    }

    /**
     * Every caller passes a width already in pixels, such as scaled(304); the view's horizontal
     * padding is taken out before measuring and its vertical padding added back.
     */
    public final float measureTextHeight(TextView source, String text, float widthDp) {
        int width = Math.max(1, Math.round(widthDp) - source.getPaddingLeft()
                - source.getPaddingRight());
        return StaticLayout.Builder.obtain(text, 0, text.length(), source.getPaint(), width)
                .setIncludePad(false).build().getHeight()
                + source.getPaddingTop() + source.getPaddingBottom();
    }

    /**
     * Uses the same bold typeface, sp() size, centre alignment and width less 10 scaled dp as
     * StageItemView.drawLabel, so the measured height matches what is drawn.
     */
    public final float measureTextBlock(String text, float sp, float widthDp) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextSize(sp(sp));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                Math.max(1, Math.round(scaled(widthDp - 10)))).setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false).build().getHeight();
    }

    /**
     * Follows both the system's text scale and this view's scale factor.
     */
    public final float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity * scale;
    }

    /**
     * Corner radius and stroke use px(), so they scale with density but not with the view's scale
     * factor.
     */
    public final Drawable roundedBox(int fill, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(12));
        drawable.setStroke(px(strokeDp), stroke);
        return drawable;
    }

    public final int px(float dp) {
        // Density only, rounded to whole pixels; used for paddings, strokes and the 48dp touch
        // minimum.
        return Math.round(dp * density);
    }

    public final float scaled(float value) {
        // Density times scale, unrounded; used for every grid position and size.
        return value * density * scale;
    }

    public final void drawScene(Canvas canvas, int scene, RectF area) {
        // Bounds are rounded from the given rectangle each time because one drawable per scene is
        // shared by all cells.
        Drawable drawable = sceneDrawables[scene];
        drawable.setBounds(Math.round(area.left), Math.round(area.top),
                Math.round(area.right), Math.round(area.bottom));
        drawable.draw(canvas);
    }

    /**
     * Custom-drawn cell whose look comes from kind, index and the outer view's state and fields;
     * it is an inner class so it can read them directly.
     */
    public final class StageItemView extends View {
        public final int kind;
        public final int index;
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public StaticLayout textLayout;

        public StageItemView(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setTag("ct366-" + (kind == 0 ? "task" : kind == 1 ? "room"
                    : kind == 2 ? "slot" : "condition-picture") + ":" + index);
        }

        @Override
        public void onDraw(Canvas canvas) {
            fillPaint.setStyle(Paint.Style.FILL);
            // Fill colour priority: pressed, then selected, then the default.
            fillPaint.setColor(isPressed() ? 0xFFDBE9D1 : isSelected() ? 0xFFEDF3D7 : 0xFFFFFCF2);
            // The condition picture, kind 3, draws no box or border, only its scene.
            if (kind != 3) {
                canvas.drawRoundRect(scaled(1), scaled(1), getWidth() - scaled(1), getHeight() - scaled(1),
                        scaled(10), scaled(10), fillPaint);
            }
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(isSelected() ? 0xFF4B8863 : 0xFFD5C899);
            fillPaint.setStrokeWidth(scaled(isSelected() ? 2 : 1));
            if (kind != 3) {
                canvas.drawRoundRect(scaled(1), scaled(1), getWidth() - scaled(1), getHeight() - scaled(1),
                        scaled(10), scaled(10), fillPaint);
            }
            fillPaint.setStyle(Paint.Style.FILL);
            // kind: 0 task, 1 room, 2 time slot, 3 condition picture
            if (kind == 0) {
                JSONObject task = data.optJSONArray("roomTasks").optJSONObject(index);
                drawScene(canvas, index + 3, new RectF(getWidth() / 2f - scaled(24), scaled(1),
                        getWidth() / 2f + scaled(24), scaled(41)));
                drawLabel(canvas, task.optString("name") + " · " + task.optInt("people") + "人",
                        scaled(43), 11);
            } else if (kind == 1) {
                JSONObject room = data.optJSONArray("rooms").optJSONObject(index);
                drawScene(canvas, index, new RectF(getWidth() / 2f - scaled(40), scaled(1),
                        getWidth() / 2f + scaled(40), scaled(56)));
                String seats = room.optInt("seats") < 0 ? "座位待确认"
                        : room.optInt("seats") + "座";
                drawLabel(canvas, room.optString("name") + "\n"
                                + ConstraintStageView.this.roomSummary(room), scaled(58), 10);
                setContentDescription(room.optString("name") + "，" + seats
                        + (room.optBoolean("table") ? "，有大桌" : "，无大桌"));
            } else if (kind == 2) {
                // Same availability rule as slotDescription: bit index % 2 of the room's times.
                boolean available = (data.optJSONArray("rooms").optJSONObject(index / 2)
                        .optInt("times") & (1 << (index % 2))) != 0;
                drawLabel(canvas, (index % 2 == 0 ? "前半小时" : "后半小时")
                        + (available ? "" : "\n不可用"), scaled(5), 10);
                int count = 0;
                for (int task = 0; task < 3; task++) {
                    if (presenter.getCurrentState().optInt(task + 3) == index) count++;
                }
                int drawn = 0;
                for (int task = 0; task < 3; task++) {
                    if (presenter.getCurrentState().optInt(task + 3) != index) continue;
                    // Icons are spread 39 scaled dp apart around the centre; with two tasks in a
                    // slot they sit at -19.5 and +19.5 scaled dp.
                    float x = getWidth() / 2f + (drawn - (count - 1) / 2f) * scaled(39);
                    // The task at previewRoom gets a glow circle behind its icon while a preview
                    // runs.
                    if (presenter.previewing && previewRoom == task) {
                        fillPaint.setColor(0xFFFFD66B);
                        canvas.drawCircle(x, slotLabelHeight + scaled(19), scaled(18), fillPaint);
                    }
                    drawScene(canvas, task + 3, new RectF(x - scaled(16), slotLabelHeight + scaled(1),
                            x + scaled(16), slotLabelHeight + scaled(38)));
                    drawn++;
                }
                if (count == 0) {
                    drawLabel(canvas, "点这里安排", slotLabelHeight + scaled(12), 10);
                }
            } else {
                // Selected condition 0 shows scene 2, 1 shows scene 1, 3 shows scene 5, and any
                // other shows scene 0.
                drawScene(canvas, presenter.selectedCondition == 0 ? 2 : presenter.selectedCondition == 1 ? 1
                                : presenter.selectedCondition == 3 ? 5 : 0,
                        new RectF(scaled(2), scaled(2), getWidth() - scaled(2), getHeight() - scaled(2)));
            }
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        /**
         * Builds a fresh layout on each call, as wide as the cell minus 10 scaled dp, and shifts
         * it by 5 scaled dp so the text has equal margins on both sides.
         */
        public void drawLabel(Canvas canvas, String text, float y, float sp) {
            textPaint.setColor(0xFF543D23);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(ConstraintStageView.this.sp(sp));
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint,
                    Math.max(1, getWidth() - Math.round(scaled(10))))
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
            int save = canvas.save();
            canvas.translate(scaled(5), y);
            textLayout.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
