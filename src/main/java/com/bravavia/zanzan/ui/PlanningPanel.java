/*
 * Builds the on-screen panel for one planning or packing exercise. The shared SchedulePlan's
 * config is read as the plan and its currentState() array is read as progress. Everything is drawn
 * from that array, so each action calls back into SchedulePlan, and the panel must then be rebuilt
 * or refreshed to show the new state. `rebuild()` picks a layout from the current stage. Every
 * clickable view it creates captures `revision`, so clicks on views from an earlier build are
 * ignored. The three custom views read state again on each draw, so `refreshViews()` only needs to
 * invalidate them.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In packing mode, state slots 0 and 1 are item bitmasks (packed and checked), 2 is the changed
 * flag, 4 is the chosen reason and 5 is the confirmed flag. In planning mode, slots 0–2 hold the
 * ordered task ids, 3 counts finished slots, 4 is the deferred bitmask, 5 is the changed flag, 6
 * is the resting flag, 7 is the reason and 8 is the confirmed flag.
 */
public final class PlanningPanel extends LinearLayout {
    private final SchedulePlan state;
    private final JSONObject plan;
    private final boolean checklistMode;
    /**
     * Layout selector used by `rebuild()`: 4 shows the task text, 3 shows the reasons, and any
     * other value shows the planning or checking layout.
     */
    private int stage;
    /**
     * Stage that the info screen's back button returns to; `showInfo` sets it before switching to
     * stage 4.
     */
    private int lastStage;
    // 每次重建递增，旧按钮的点击随之失效
    private int revision;
    /**
     * Both drawn views are null whenever the current stage does not show them, so `refreshViews`
     * skips them.
     */
    private ProgressView progressView;
    private SceneView sceneView;

    public PlanningPanel(Context context, SchedulePlan state) {
        super(context);
        this.state = state;
        this.plan = state.config;
        checklistMode = state.isPackingMode();
        setOrientation(VERTICAL);
        setTag("planning273-panel");
        // The stored confirmed flag picks 3 or 0 as the starting stage passed through
        // `store.valueAt`, so a confirmed plan reopens on the reasons screen.
        stage = state.store.valueAt(state.currentState().optInt(checklistMode ? 5 : 8) == 1 ? 3 : 0);
        lastStage = state.store.countAt(0);
    }

    private String getTaskIcon(int task, boolean done) {
        String name = getTaskName(task); int kind;
        // First match wins, so a name containing both 书签 and 休 is kind 2; kinds -1 fall back to
        // the prop icon.
        if (name.contains("书签")) kind = 2;
        else if (name.contains("收好") || name.contains("转换")) kind = 1;
        else if (name.contains("休") || name.contains("暂停") || name.contains("坐垫")) kind = -1;
        else kind = 0;
        // Done shifts the key by 3, e.g. kind 2 done gives "v273:task:5" and kind 0 not done gives
        // "v273:task:0".
        if (kind < 0) return getIconKey(task); return "v273:task:" + (kind + (done ? 3 : 0));
    }

    private String getTaskName(int task) {
        return plan.optJSONArray("tasks").optJSONObject(task).optString("name");
    }

    private int findCurrentIndex() {
        JSONArray state = this.state.currentState();
        int placed = SchedulePlan.countPlaced(state);
        // The finished count is clamped to the last placed slot. With 3 placed and 3 finished,
        // slot 2 is read, so the last task stays current after the run ends; with nothing placed
        // it returns -1.
        return placed == 0 ? -1 : state.optInt(Math.min(state.optInt(3), placed - 1));
    }

    private String getIconKey(int task) {
        String name = plan.optJSONArray("icons").optString(task);
        String[] names = {"cup", "book", "paper", "pen", "cushion", "ball"};
        int kind = 0;
        for (int index = 0; index < names.length; index++) {
            // A name that matches none of the six leaves kind at 0, so unknown props use the cup
            // icon key.
            if (names[index].equals(name)) kind = index;
        }
        return "v273:prop:" + kind;
    }

    private boolean isTaskDone(int task) {
        JSONArray order = state.currentState();
        // A task counts as done only if it sits in one of the first state[3] slots; a placed but
        // unreached task is not done.
        for (int slot = 0; slot < order.optInt(3); slot++) {
            if (order.optInt(slot) == task) return true;
        }
        return false;
    }

    private String buildConditions() {
        String text = plan.optString("scenario");
        if (hasChangedPlan()) text += "\n\n" + plan.optString("changeMessage");
        if (!checklistMode) {
            JSONArray tasks = plan.optJSONArray("tasks");
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject task = tasks.optJSONObject(index);
                // Deadline lines are listed only in planning mode, one per task that has a
                // "deadline" key.
                if (task.has("deadline")) text += "\n" + task.optString("name") + "：需在" + task.optInt("deadline") + "分钟内完成。";
            }
        }
        return text;
    }

    private String describeCurrentStep() {
        int task = findCurrentIndex();
        if (task < 0) return "先排计划";
        return getTaskName(task) + (isTaskDone(task) ? "，屏幕步骤已完成" : "，等待执行");
    }

    private void setStage(int next) {
        // Ignored while not interactive or when the store disallows moving from `lastStage` to
        // `next`; otherwise the whole panel is rebuilt.
        if (!state.isInteractive() || !state.store.isAllowed(next, lastStage)) return;
        stage = next;
        rebuild();
    }

    private void showInfo() {
        if (!state.isInteractive() || !state.store.isAllowed(4, stage)) return;
        // Remembering the current stage first lets the info screen's back button return to it, and
        // the matching text is read aloud after the rebuild.
        lastStage = stage; stage = 4; rebuild();
        state.store.speak(hasChangedPlan() ? plan.optString("changeMessage") : plan.optString("scenario"));
    }

    private void restart() {
        // Only a change accepted by `submitChange` sends the panel back to the first stage.
        if (state.submitChange()) { stage = 0; rebuild(); }
    }

    /**
     * 按阶段重建面板：4 为任务说明，3 为确认理由，其余为排计划或逐件检查
     */
    public void rebuild() {
        // Both stage fields pass through the store before use, so the branches below see the
        // store's values rather than the raw ones.
        stage = state.store.valueAt(stage);
        lastStage = state.store.countAt(lastStage);
        // Bumping the revision before creating new views invalidates every listener captured by
        // the previous build.
        revision++;
        removeAllViews();
        sceneView = null;
        progressView = null;
        JSONArray order = state.currentState();
        // The confirmed flag sits in slot 5 for packing and slot 8 for planning.
        boolean confirmed = order.optInt(checklistMode ? 5 : 8) == 1;
        if (stage == 4) {
            addView(makeText(hasChangedPlan() ? "新消息" : "这次的任务", 13));
            ScrollView scroll = new ScrollView(getContext());
            scroll.setScrollbarFadingEnabled(false);
            scroll.setVerticalFadingEdgeEnabled(true);
            scroll.setFadingEdgeLength(dipToPx(10));
            TextView conditions = makeText(buildConditions(), 13);
            conditions.setGravity(Gravity.START);
            conditions.setTag("pn273-conditions");
            scroll.addView(conditions, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The scroll area has a fixed 190dp height, so long scenario text scrolls instead of
            // pushing the back button off screen.
            addView(scroll, new LayoutParams(MATCH_PARENT, dipToPx(190)));
            makeButton(addRow(), "返回", "pn273-back", false, true, () -> setStage(lastStage));
            return;
        }
        if (stage == 3) {
            if (checklistMode) {
                addChecklist();
                PropsView props = new PropsView();
                props.setContentDescription("准备区：" + state.describeItems(order.optInt(0)));
                addView(props, new LayoutParams(MATCH_PARENT, dipToPx(78)));
            } else {
                buildHeader();
            }
            if (!confirmed) {
                // Two reason buttons are shown, and the one matching the stored reason index is
                // drawn selected. Its spoken description comes from the plan's "reasons" array
                // rather than from the short label.
                for (int reason = 0; reason < 2; reason++) {
                    String label = checklistMode
                            ? (reason == 0 ? "清单和物品都检查过" : "按这次需要准备好了")
                            : (reason == 0 ? "保留必做，其他可以稍后" : "时间和条件都核对过");
                    final int choice = reason;
                    makeButton(addRow(), label, "pn-reason:" + reason, order.optInt(checklistMode ? 4 : 7) == reason, true, () -> state.chooseReason(choice))
                            .setContentDescription(plan.optJSONArray("reasons").optString(reason));
                }
            } else {
                addView(makeText("✓ 已记下这次计划", 14));
            }
            LinearLayout row = addRow();
            // Reviewing goes back to the checking stage in packing mode but to the ordering stage
            // in planning mode.
            makeButton(row, "再看看", "pn273-back", false, true, () -> setStage(checklistMode ? 1 : 0));
            // Confirming is disabled once confirmed, so `save` cannot be triggered twice from this
            // screen.
            makeButton(row, confirmed ? "已记下" : "记下计划", "pn-confirm", false, !confirmed, state::save);
            return;
        }
        if (checklistMode) {
            addChecklist();
            // Items 0–3 are laid out as two rows of two; stage 1 makes them check toggles instead
            // of pack toggles.
            for (int pair = 0; pair < 2; pair++) {
                LinearLayout row = addRow();
                addItem(row, pair * 2, stage == 1);
                addItem(row, pair * 2 + 1, stage == 1);
            }
            LinearLayout row = addRow();
            if (stage == 0) {
                makeButton(row, "看任务", "pn273-info", false, true, () -> showInfo());
                // Moving on to checking needs at least one packed item, i.e. a nonzero packed
                // mask.
                makeButton(row, "逐件检查", "pn273-next", false, order.optInt(0) != 0, () -> setStage(1));
                return;
            }
            makeButton(row, "改一改", "pn273-back", false, true, () -> setStage(0));
            // Ready means the packed mask equals the required mask and every packed item is
            // checked. For example, with required 0b0101, packed 0b0101 and checked 0b0101 it is
            // ready; checked 0b0001 is not.
            boolean ready = order.optInt(0) == SchedulePlan.requiredCount(plan, order) && order.optInt(1) == order.optInt(0);
            // A plan with a pending change shows the change message before the reasons, and only
            // once the checklist is ready.
            if (plan.optBoolean("change") && !hasChangedPlan()) {
                makeButton(row, "看新消息", "pn-change", false, ready, () -> restart());
                return;
            }
            makeButton(row, "说说理由", "pn273-next", false, ready, () -> setStage(3));
            return;
        }
        if (stage == 0) {
            buildHeader();
            LinearLayout taskRow = addRow();
            for (int task = 0; task < 3; task++) addItem(taskRow, task, false);
            LinearLayout deferRow = addRow();
            for (int task = 0; task < 3; task++) {
                int bit = 1 << task;
                // Tasks whose bit is set in "must" get a disabled label in place of a defer
                // button, so they can never be deferred.
                if ((plan.optInt("must") & bit) != 0) {
                    LabelView keep = new LabelView("要保留", 10);
                    keep.setTag("pn-defer:" + task);
                    keep.setEnabled(false);
                    keep.setMinHeight(dipToPx(48));
                    deferRow.addView(keep, new LayoutParams(0, WRAP_CONTENT, 1f));
                } else {
                    boolean deferred = (order.optInt(4) & bit) != 0;
                    final int choice = task;
                    // Deferring is disabled for a task whose step has already been done on screen.
                    makeButton(deferRow, deferred ? "已选稍后" : "稍后做", "pn-defer:" + task, deferred, !isTaskDone(task), () -> state.deferTask(choice));
                }
            }
            LinearLayout row = addRow();
            makeButton(row, "看任务", "pn273-info", false, true, () -> showInfo());
            if (plan.optBoolean("change") && !hasChangedPlan()) {
                makeButton(row, "看新消息", "pn-change", false, true, () -> restart());
                return;
            }
            makeButton(row, "按计划做", "pn273-next", false, true, () -> {
                // Feasibility is checked against fresh state at click time, not the order captured
                // at build; on failure the problem message is spoken and the stage stays.
                if (SchedulePlan.isFeasiblePlan(plan, state.currentState(), hasChangedPlan())) {
                    setStage(1);
                    return;
                }
                state.store.speakFlush(state.getProblemMessage(), true);
            });
            return;
        }
        buildHeader();
        sceneView = new SceneView();
        sceneView.setTag("pn273-scene");
        sceneView.setContentDescription(describeCurrentStep());
        addView(sceneView, new LayoutParams(MATCH_PARENT, dipToPx(140)));
        LinearLayout row = addRow();
        makeButton(row, "调整计划", "pn273-back", false, true, () -> setStage(0));
        // While resting is required and the rest flag is set, the only forward action is resuming.
        if (plan.optBoolean("requireRestBetween") && order.optInt(6) == 1) {
            makeButton(row, "继续", "pn-resume", false, true, state::takeRest);
            return;
        }
        // A run button appears while fewer slots are finished than placed; once all placed slots
        // are done, the reasons step follows.
        if (order.optInt(3) < SchedulePlan.countPlaced(order)) {
            String label;
            if (state.isInteractive()) {
                label = "做这一步";
                // The custom label is picked by the current task id, not by slot, and falls back
                // to the default text when that index is missing.
                if (plan.has("runLabels401")) label = plan.optJSONArray("runLabels401").optString(findCurrentIndex(), "做这一步");
            } else {
                label = "进行中…";
            }
            makeButton(row, label, "pn-run", false, true, state::startRun);
            return;
        }
        makeButton(row, "说说理由", "pn273-next", false, true, () -> setStage(3));
    }

    private TextView makeText(String content, float size) {
        TextView view = new TextView(getContext());
        view.setText(content);
        view.setTextSize(size);
        view.setTextColor(resolveColor(R.color.zz_game_ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setPadding(dipToPx(3), dipToPx(3), dipToPx(3), dipToPx(3));
        return view;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    private TextView makeButton(LinearLayout row, String label, String tag, boolean selected, boolean legalAction, Runnable action) {
        // The revision is captured now and compared on click, so a button left from an older
        // layout does nothing.
        final int frozenRevision = revision;
        TextView button = makeText(label, 12);
        button.setTag(tag);
        button.setContentDescription(label);
        button.setMinHeight(dipToPx(48));
        button.setSelected(selected);
        // A button is live only if the action is legal and the plan is interactive; disabled
        // buttons fade to 46% opacity.
        button.setEnabled(legalAction && state.isInteractive());
        button.setAlpha(button.isEnabled() ? 1f : .46f);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(new ButtonBackground(button, false));
        // The click handler re-checks enablement and interactivity, because state can change after
        // the button was built.
        button.setOnClickListener(view -> { if (frozenRevision == revision && button.isEnabled() && state.isInteractive()) action.run(); });
        // Zero width with weight 1 makes all buttons in a row share its width equally.
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1f);
        params.setMargins(dipToPx(3), dipToPx(3), dipToPx(3), dipToPx(3));
        row.addView(button, params);
        return button;
    }

    private void addItem(LinearLayout row, int item, boolean checking) {
        final int frozenRevision = revision;
        JSONArray state = this.state.currentState();
        // In packing mode the card reads the packed or checked mask depending on `checking`; in
        // planning mode it reads `SchedulePlan.packedMask` of the state.
        boolean active = checklistMode ? (state.optInt(checking ? 1 : 0) & (1 << item)) != 0 : (SchedulePlan.packedMask(state) & (1 << item)) != 0;
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dipToPx(3), dipToPx(3), dipToPx(3), dipToPx(3));
        card.setTag((checklistMode ? (checking ? "pn-check:" : "pn-item:") : "pn-task:") + item);
        card.setSelected(active);
        card.setBackground(new ButtonBackground(card, false));
        // During checking, only items already packed can be tapped; planning cards are limited
        // only by interactivity.
        card.setEnabled(this.state.isInteractive() && (!checklistMode || !checking || (state.optInt(0) & (1 << item)) != 0));
        card.setAlpha(card.isEnabled() ? 1f : .4f);
        card.setClickable(true);
        card.setFocusable(true);
        final boolean chosen = active;
        AppCompatImageView icon = new AppCompatImageView(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The green tick is drawn only for chosen items on the checking screen when
                // "visualPlanning401" is set; planning cards never pass `checking`, so they never
                // get it.
                if (!plan.optBoolean("visualPlanning401") || !checking || !chosen) return;
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG); stroke.setColor(resolveColor(R.color.zz_fg_green)); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(dipToPx(3)); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeJoin(Paint.Join.ROUND);
                // The tick is a three-point path anchored 20dp from the right edge and 8dp from
                // the top.
                float left = getWidth() - dipToPx(20), top = dipToPx(8); Path check = new Path(); check.moveTo(left, top + dipToPx(6)); check.lineTo(left + dipToPx(5), top + dipToPx(11)); check.lineTo(left + dipToPx(14), top); canvas.drawPath(check, stroke);
            }
        }; icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setImageDrawable(new ResourceDrawable(getContext(), checklistMode ? getIconKey(item) : getTaskIcon(item, isTaskDone(item)))); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.addView(icon, new LayoutParams(MATCH_PARENT, 0, 1f));
        // Packing cards show the item name; planning cards show the category and the minutes on a
        // second line.
        String name = checklistMode ? plan.optJSONArray("items").optString(item) : getTaskCategory(item) + "\n" + plan.optJSONArray("tasks").optJSONObject(item).optInt("minutes") + "分"; LabelView label = new LabelView(name, 9.5f); label.setMaxLines(2); label.setTag("pn273-name:" + item); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); card.addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The spoken name adds must-keep, deadline, deferred and done notes for tasks, then the
        // current selection state. Clicks go to `checkItem` or `toggleItem` in packing mode and to
        // `selectTask` in planning mode.
        String accessibilityName = checklistMode ? name : getTaskName(item) + "，" + plan.optJSONArray("tasks").optJSONObject(item).optInt("minutes") + "分钟"; if (!checklistMode) { JSONObject task = plan.optJSONArray("tasks").optJSONObject(item); if ((plan.optInt("must") & (1 << item)) != 0) accessibilityName += "，必须保留"; if (task.has("deadline")) accessibilityName += "，" + task.optInt("deadline") + "分钟内完成"; if ((state.optInt(4) & (1 << item)) != 0) accessibilityName += "，已选稍后"; if (isTaskDone(item)) accessibilityName += "，屏幕步骤已完成"; } card.setContentDescription(accessibilityName + (active ? (checking ? "，已检查" : "，已放入") : "，点选")); card.setOnClickListener(view -> { if (frozenRevision != revision || !this.state.isInteractive() || !card.isEnabled()) return; if (checklistMode) { if (checking) this.state.checkItem(item); else this.state.toggleItem(item); } else { this.state.selectTask(item); } }); LayoutParams params = new LayoutParams(0, dipToPx(checklistMode ? 86 : 96), 1f); params.setMargins(dipToPx(3), dipToPx(3), dipToPx(3), dipToPx(3)); row.addView(card, params);
    }

    /**
     * The required count is used as an item bitmask here, listing the required items.
     */
    private void addChecklist() { ChecklistView list = new ChecklistView(); list.setTag("pn273-checklist"); list.setContentDescription((hasChangedPlan() ? "新清单：" : "清单：") + state.describeItems(SchedulePlan.requiredCount(plan, state.currentState()))); addView(list, new LayoutParams(MATCH_PARENT, dipToPx(60))); }

    private void buildHeader() {
        // Total minutes are summed only over placed slots, e.g. placed tasks of 10 and 15 minutes
        // give 25.
        JSONArray active = state.currentState(); int minutes = 0; for (int slot = 0; slot < SchedulePlan.countPlaced(active); slot++) minutes += plan.optJSONArray("tasks").optJSONObject(active.optInt(slot)).optInt("minutes");
        // That total is shown against "changedAvailable" after a change and "available" otherwise,
        // e.g. "计划 25 / 30分", followed by each of the first three tasks' deadlines.
        String summary = (hasChangedPlan() ? "现在" : "计划") + " " + minutes + " / " + plan.optInt(hasChangedPlan() ? "changedAvailable" : "available") + "分"; for (int task = 0; task < 3; task++) { JSONObject object = plan.optJSONArray("tasks").optJSONObject(task); if (object.has("deadline")) summary += " · " + getTaskCategory(task) + object.optInt("deadline") + "分内"; } TextView label = makeText(summary, 11); label.setTag("pn273-time"); addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        progressView = new ProgressView(); progressView.setContentDescription("顺序：" + buildPlanSummary()); addView(progressView, new LayoutParams(MATCH_PARENT, dipToPx(52)));
    }

    /**
     * Only invalidates the drawn views; it does not rebuild the buttons or their enabled states.
     */
    public void refreshViews() { if (sceneView != null) sceneView.invalidate(); if (progressView != null) progressView.invalidate(); }
    /**
     * Finished slots are those below state[3]; an empty order yields 还没有安排.
     */
    private String buildPlanSummary() { StringBuilder summary = new StringBuilder(); JSONArray order = state.currentState(); for (int slot = 0; slot < SchedulePlan.countPlaced(order); slot++) { summary.append(slot + 1).append('、').append(getTaskName(order.optInt(slot))).append(slot < order.optInt(3) ? "，已完成；" : "；"); } return summary.length() == 0 ? "还没有安排" : summary.toString(); }

    /**
     * Rounds to whole pixels, e.g. 10dp at density 2.75 gives 27.5, which rounds to 28.
     */
    private int dipToPx(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int resolveColor(int id) { return getContext().getColor(id); }
    /**
     * Creates a fresh drawable for each call and rounds the float bounds to integer pixels.
     */
    private void drawIcon(Canvas canvas, String key, RectF bounds) { Drawable drawable = new ResourceDrawable(getContext(), key); drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom)); drawable.draw(canvas); }
    private String getTaskCategory(int task) {
        // Checks run in order and the first match wins, so a name containing both 整理 and 书签
        // becomes 整理书; anything unmatched becomes 放好书.
        String name = getTaskName(task); if (name.contains("归还")) return "还书"; if (name.contains("整理")) return "整理书"; if (name.contains("转换") || name.contains("收好")) return "收材料"; if (name.contains("书签")) return name.contains("装饰") ? "装饰书签" : "画书签"; if (name.contains("坐垫")) return "放坐垫"; if (name.contains("休") || name.contains("暂停")) return "休息"; return "放好书";
    }

    /**
     * Same ink colour and centring as `makeText`, but with 2dp padding, used for card names and
     * the must-keep label.
     */
    public final class LabelView extends AppCompatTextView { public LabelView(String content, float size) { super(PlanningPanel.this.getContext()); setText(content); setTextSize(size); setTextColor(resolveColor(R.color.zz_game_ink)); setGravity(Gravity.CENTER); setIncludeFontPadding(false); setPadding(dipToPx(2), dipToPx(2), dipToPx(2), dipToPx(2)); } }


    private boolean hasChangedPlan() {
        // True only when the plan defines a change and the state's changed flag (slot 2 for
        // packing, slot 5 for planning) equals 1.
        return plan.optBoolean("change") && state.currentState().optInt(checklistMode ? 2 : 5) == 1;
    }

    /**
     * Draws three equal segments for the plan slots, filling finished ones green. Placed slots get
     * an icon and a category caption, and every segment gets a number or a tick.
     */
    private final class ProgressView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ProgressView() {
            super(PlanningPanel.this.getContext());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            JSONArray state = PlanningPanel.this.state.currentState();
            float segment = getWidth() / 3f;
            for (int step = 0; step < 3; step++) {
                paint.setColor(resolveColor(step < state.optInt(3) ? R.color.zz_fg_green : R.color.zz_game_paper));
                canvas.drawRoundRect(step * segment + dipToPx(3), dipToPx(2), (step + 1) * segment - dipToPx(3), getHeight() - dipToPx(2), dipToPx(8), dipToPx(8), paint);
                // The outline marks the next step to run, and only when that slot has a task
                // placed.
                if (plan.optBoolean("visualPlanning401") && step == state.optInt(3) && step < SchedulePlan.countPlaced(state)) {
                    paint.setColor(resolveColor(R.color.zz_fg_green));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dipToPx(2));
                    canvas.drawRoundRect(step * segment + dipToPx(3), dipToPx(2), (step + 1) * segment - dipToPx(3), getHeight() - dipToPx(2), dipToPx(8), dipToPx(8), paint);
                    // The style is switched back to fill because the same paint draws the next
                    // segment's background.
                    paint.setStyle(Paint.Style.FILL);
                }
                if (step < SchedulePlan.countPlaced(state)) {
                    drawIcon(canvas, getTaskIcon(state.optInt(step), step < state.optInt(3)), new RectF(step * segment + dipToPx(20), dipToPx(3), (step + 1) * segment - dipToPx(6), getHeight() - dipToPx(16)));
                }
                paint.setColor(resolveColor(step < state.optInt(3) ? R.color.zz_game_paper : R.color.zz_game_ink));
                paint.setTextSize(dipToPx(14));
                canvas.drawText(step < state.optInt(3) ? "✓" : Integer.toString(step + 1), step * segment + dipToPx(8), dipToPx(22), paint);
                if (step < SchedulePlan.countPlaced(state)) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(dipToPx(10));
                    canvas.drawText(getTaskCategory(state.optInt(step)), segment * (step + .5f), getHeight() - dipToPx(4), paint);
                    // Alignment is reset to left so the next segment's number is drawn from its
                    // left edge.
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
    }

    /**
     * 当前一步的画面，完成进度在两张图之间渐变
     */
    private final class SceneView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public SceneView() { super(PlanningPanel.this.getContext()); }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until at least one task is placed.
            int task = findCurrentIndex();
            if (task < 0) return;
            boolean done = isTaskDone(task);
            float shift = state.getDisplayProgress();
            // The bottom 28dp is kept clear for the caption drawn below.
            RectF bounds = new RectF(0f, dipToPx(2), getWidth(), getHeight() - dipToPx(28));
            // Cross-fades between the not-done and done icons. At progress 0.25 the first layer
            // gets alpha 191 and the done layer 64; a finished task draws its done icon fully
            // opaque with no second layer.
            canvas.saveLayerAlpha(bounds, done ? 255 : Math.round((1f - shift) * 255));
            drawIcon(canvas, getTaskIcon(task, done), bounds);
            canvas.restore();
            if (shift > 0f && !done) {
                canvas.saveLayerAlpha(bounds, Math.round(shift * 255));
                drawIcon(canvas, getTaskIcon(task, true), bounds);
                canvas.restore();
            }
            paint.setTextSize(dipToPx(13));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(resolveColor(R.color.zz_game_ink));
            // The caption shows 休息中 while a required rest is active, and otherwise the category
            // with a done note.
            canvas.drawText(plan.optBoolean("requireRestBetween") && state.currentState().optInt(6) == 1 ? "休息中" : getTaskCategory(task) + (done ? " · 已完成" : ""), getWidth() / 2f, getHeight() - dipToPx(9), paint);
        }
    }

    private final class PropsView extends View {
        public PropsView() { super(PlanningPanel.this.getContext()); }
        /**
         * Packed items are spread over equal-width cells, and `max(1, ...)` avoids dividing by
         * zero when nothing is packed. For mask 0b1010, items 1 and 3 fill the left and right
         * halves, since `placed++` yields the left edge before the increment.
         */
        @Override protected void onDraw(Canvas canvas) { JSONArray state = PlanningPanel.this.state.currentState(); int mask = state.optInt(0), placed = 0, slots = Integer.bitCount(mask); float width = getWidth() / (float) Math.max(1, slots); for (int task = 0; task < 4; task++) if ((mask & (1 << task)) != 0) drawIcon(canvas, getIconKey(task), new RectF(placed++ * width, 0, placed * width, getHeight())); }
    }

    private class ChecklistView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ChecklistView() {
            super(PlanningPanel.this.getContext());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Reads the required items as a bitmask and counts its set bits to size the icon
            // cells.
            int mask = SchedulePlan.requiredCount(plan, state.currentState()), count = Integer.bitCount(mask), position = 0;
            // The first 54dp holds the 清单 label, and the rest is split evenly among required
            // items.
            float label = dipToPx(54), width = (getWidth() - label) / Math.max(1, count);
            paint.setColor(resolveColor(R.color.zz_game_ink));
            paint.setTextSize(dipToPx(13));
            canvas.drawText(hasChangedPlan() ? "新清单" : "清单", dipToPx(2), getHeight() / 2f, paint);
            // Each icon's right edge is inset by 4dp, leaving a gap between neighbours.
            for (int item = 0; item < 4; item++) if ((mask & (1 << item)) != 0) drawIcon(canvas, getIconKey(item), new RectF(label + position++ * width, dipToPx(2), label + position * width - dipToPx(4), getHeight() - dipToPx(2)));
        }
    }
}
