/*
 * Shows a two-mode planning panel for a level described by a JSON object, with an instruction line
 * on top. Before the plan is set, the user picks a goal, drags or taps step chips into numbered
 * slots, and sees dependency arrows; after that, a plan strip, the host's board and a tool tray
 * appear instead. All state is read from the host on each rebuild: values() holds the goal at
 * index 0, the count of finished steps at index 1 and one tool per slot from index 2. A revision
 * counter lets listeners on discarded views ignore events, and the coach-hint methods use the same
 * values to pick which child to highlight.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds child views only inside refresh(), and every listener it installs checks both the
 * revision it was built under and isInteractive() before acting.
 */
public final class PlanGameView extends LinearLayout implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Owns all game state; the panel only reads it through these calls and reports user actions
     * back, then expects refresh() to be called again.
     */
    public interface PanelHost {
        JSONArray values();
        boolean isReady();
        boolean isPlanned();
        Drawable getToolIcon(int tool);
        Drawable getGoalIcon(int goal);
        View getBoardView();
        DragController.DragPayload startDrag(int step, boolean board);
        void selectGoal(int goal);
        void selectStep(int step);
        int getSelectedStep();
        int getSelectedTool();
        void selectTool(int tool);
        void openPlan();
        void clearSlot(int slot);
        boolean dropOnSlot(DragController.DragPayload payload, int slot);
    }

    public final PanelHost host;
    public final JSONObject data;
    /**
     * Indexed by step, tool and slot position up to data's "count", so a level with count above
     * five would throw during refresh().
     */
    public final String[] stages = new String[]{"底色", "主体", "角标", "边框", "叶子"};
    public TextView instructionView;
    /**
     * Starts empty, so the first refresh() always builds; reset to empty on detach.
     */
    public String stateKey = "";
    // Bumped on every rebuild and detach so listeners of old views stop acting.
    public int revision;
    /**
     * Part of the state key, so a focus change alone forces a rebuild and updates every chip's
     * enabled state.
     */
    public boolean windowFocused = true;

    public PlanGameView(Context context, JSONObject levelData, PanelHost panelHost) {
        super(context);
        data = levelData;
        host = panelHost;
        setOrientation(VERTICAL);
        setTag("maker268-panel");
        // Runs after host and data are assigned because refresh() reads both.
        refresh();
    }

    public void refresh() {
        // Only rebuild the views when the visible state changed.
        String nextState = host.values() + ":" + host.isPlanned() + ":" + host.getSelectedStep()
            + ":" + host.getSelectedTool() + ":" + host.isReady() + ":" + windowFocused;
        if (nextState.equals(stateKey)) return;
        stateKey = nextState;
        // Incremented before any view is built so that every lambda below captures the new value
        // and lambdas from the removed views no longer match.
        revision++;
        removeAllViews();
        int count = data.optInt("count");
        // Number of finished steps; slots below this index count as done.
        int done = host.values().optInt(1);
        int rev = revision;

        instructionView = new TextView(getContext());
        instructionView.setTag("maker268-instruction");
        instructionView.setText(getMessage());
        instructionView.setTextSize(13);
        instructionView.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        instructionView.setGravity(Gravity.CENTER);
        instructionView.setIncludeFontPadding(false);
        instructionView.setMaxLines(2);
        instructionView.setPadding(toPixels(6), toPixels(4), toPixels(6), toPixels(4));
        instructionView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        // Measures two lines of sample text at a very wide width to get the height of a two-line
        // label, then adds 8dp for the 4dp top and bottom padding. The row uses the larger of that
        // and 42dp; at density 2, a 36px layout gives 36+16=52px, so 84px is used.
        int measuredInstructionHeight = TextMeasurer.buildLayout(
            instructionView,
            "国Ag\n国Ag",
            10000
            ).getHeight() + toPixels(8);
        addView(instructionView, new LayoutParams(
            LayoutParams.MATCH_PARENT,
            Math.max(toPixels(42), measuredInstructionHeight)));

        // Planning mode: goal row, step chips, slot rail and dependency arrows. The method returns
        // early so that the execution layout below is not added.
        if (!host.isPlanned()) {
            LinearLayout outputBar = addRow(70);
            for (int i = 0; i < 2; i++) {
                final int goal = i;
                String text = i == 0 ? "小屋" : "小树";
                String hint = i == 0 ? "选择小屋作品" : "选择小树作品";
                // The selected state is set on the last child right after the call, which is the
                // chip addChoice just appended.
                addChoice(outputBar, text, hint, "mk-goal:" + i, host.getGoalIcon(i), 34,
                    () -> host.selectGoal(goal));
                ((TextView) outputBar.getChildAt(outputBar.getChildCount() - 1))
                    .setSelected(host.values().optInt(0) == i);
            }
            LinearLayout stageBar = addRow(74);
            stageBar.setTag("mk-steps");
            // Step chips are both tap targets and drag sources; startDrag receives false for these
            // and true for the tool tray chips in execution mode.
            for (int i = 0; i < count; i++) {
                final int step = i;
                TextView chip = addChoice(stageBar, stages[i],
                    data.optJSONArray("tools").optString(i), "mk-step:" + i,
                    host.getToolIcon(i), 34, () -> host.selectStep(step));
                chip.setSelected(host.getSelectedStep() == i);
                DragController.enableDrag(chip, () -> host.startDrag(step, false),
                    () -> rev == revision && isInteractive());
            }
            LinearLayout planBar = addRow(74);
            planBar.setTag("mk-plan-rail");
            for (int i = 0; i < count; i++) {
                final int slot = i;
                // A negative tool marks an empty slot, drawn with EmptySlotDrawable and described
                // as still needing a tool.
                int tool = host.values().optInt(i + 2);
                // With done = 2, slots 0 and 1 get a check mark and the selected state, and the
                // rest show only their number.
                TextView chip = addChoice(planBar, (i + 1) + (i < done ? " ✓" : ""),
                    "第" + (i + 1) + "步：" + (tool < 0
                        ? "放入工具" : data.optJSONArray("tools").optString(tool)),
                    "mk-slot:" + i, tool < 0
                        ? new EmptySlotDrawable(getContext()) : host.getToolIcon(tool),
                    32, () -> host.clearSlot(slot));
                chip.setSelected(i < done);
                // Returning true keeps the slot receiving drag events while this revision is
                // current, the panel is interactive and the local state is a DragPayload. Only on
                // ACTION_DROP does the result come from host.dropOnSlot.
                chip.setOnDragListener((view, event) -> rev == revision && isInteractive()
                    && event.getLocalState() instanceof DragController.DragPayload
                    && (event.getAction() != DragEvent.ACTION_DROP
                        || host.dropOnSlot((DragController.DragPayload) event.getLocalState(),
                        slot)));
            }
            View arrows = new ArrowView();
            arrows.setContentDescription(explanationText());
            addView(arrows, new LayoutParams(MATCH_PARENT, toPixels(46)));
            return;
        }

        // Execution mode: a fixed-width reopen button followed by one dimmed or full-opacity icon
        // per planned step.
        LinearLayout planStrip = addRow(48);
        TextView reopen = addChoice(planStrip, "计划", "查看或修改未执行的步骤",
            "mk-plan-toggle", null, 0, host::openPlan);
        // Gives the reopen chip a fixed 54dp width with zero weight, so the step icons split the
        // remaining width equally.
        LayoutParams reopenParams = (LayoutParams) reopen.getLayoutParams();
        reopenParams.width = toPixels(54);
        reopenParams.weight = 0;
        reopen.setLayoutParams(reopenParams);
        for (int i = 0; i < count; i++) {
            int tool = host.values().optInt(i + 2);
            ImageView chip = new ImageView(getContext());
            chip.setImageDrawable(host.getToolIcon(tool));
            // Finished steps draw at full opacity and pending ones at 35%.
            chip.setAlpha(i < done ? 1f : .35f);
            chip.setContentDescription("第" + (i + 1) + "步"
                + (i < done ? "已完成" : "未完成")
                + data.optJSONArray("tools").optString(tool));
            chip.setScaleType(ImageView.ScaleType.FIT_CENTER);
            planStrip.addView(chip, new LayoutParams(0, toPixels(34), 1));
        }

        // Re-adding the board view on every rebuild works because removeAllViews() earlier in
        // refresh() detached it from this panel.
        addView(host.getBoardView(), new LayoutParams(MATCH_PARENT, toPixels(160)));

        LinearLayout toolTray = addRow(74);
        toolTray.setTag("mk-tools");
        for (int i = 0; i < count; i++) {
            final int tool = i;
            TextView chip = addChoice(toolTray, stages[i],
                data.optJSONArray("tools").optString(i), "mk-tool:" + i,
                host.getToolIcon(i), 34, () -> host.selectTool(tool));
            chip.setSelected(host.getSelectedTool() == i);
            DragController.enableDrag(chip, () -> host.startDrag(tool, true),
                () -> rev == revision && isInteractive());
        }
    }

    @Override public TextView getLabel() { return instructionView; }

    /**
     * Checks in order: all steps done, then the planned-mode problems, then the planning prompts.
     * The "change" wording appears only once at least two steps are done.
     */
    @Override public String getMessage() {
        int done = host.values().optInt(1);
        int count = data.optInt("count");
        if (done == count) return "作品做好了，点下方做好了";
        if (host.isPlanned()) {
            if (!allSlotsFilled()) return "点计划，把空着的步骤补齐";
            if (needsPlanEdit()) return data.optBoolean("change") && host.values().optInt(1) >= 2
                ? "新要求：边框先于角标，点计划修改"
                : "这一步还不能做，点计划调整";
            // Prompts for the tool stored in the next unfinished slot until that tool is selected,
            // then points at the board.
            return host.getSelectedTool() != currentSlotIndex()
                ? "先选" + stages[currentSlotIndex()] + "工具" : "选好了，点作品上的亮圈";
        }
        if (host.values().optInt(0) < 0) return "先选想做的小屋或小树";
        if (host.getSelectedStep() >= 0) return "选好了，点一个步骤格";
        return allSlotsFilled() ? "步骤排好了，点下方开始制作"
            : host.getSelectedStep() < 0 ? "选一个工具，再放到步骤格里"
            : "选好了，点一个步骤格";
    }

    /**
     * Tells the coach hint which child to highlight, matched by view tag and mirroring the cases
     * in getMessage(). Nothing is offered while the panel is inactive or on the confirm step.
     */
    @Override public boolean accepts(View view) {
        if (!isInteractive() || isConfirmStep()) return false;
        String tag = String.valueOf(view.getTag());
        if (!host.isPlanned()) {
            if (host.values().optInt(0) < 0) return tag.startsWith("mk-goal:");
            if (host.getSelectedStep() >= 0) {
                // Only slots from the done count up to count qualify, so finished slots are never
                // suggested.
                for (int i = host.values().optInt(1); i < data.optInt("count"); i++)
                    if (tag.equals("mk-slot:" + i)) return true;
                return false;
            }
            // Skips step chips already placed in a finished slot; with done = 1 and values[2] = 2,
            // chip "mk-step:2" is excluded.
            for (int step = 0; step < data.optInt("count"); step++) {
                boolean used = false;
                for (int i = 0; i < host.values().optInt(1); i++)
                    if (host.values().optInt(i + 2) == step) used = true;
                if (!used && tag.equals("mk-step:" + step)) return true;
            }
            return false;
        }
        if (!allSlotsFilled() || needsPlanEdit())
            return tag.equals("mk-plan-toggle");
        // Once the next slot's tool is selected, only the view tagged "mk-board" qualifies.
        if (host.getSelectedTool() == currentSlotIndex()) return tag.equals("mk-board");
        return tag.equals("mk-tool:" + currentSlotIndex());
    }

    @Override public boolean isReady() { return BoardUtils.hasFlag(this); }

    /**
     * While planning, this is true when every slot is filled and no step is selected; after
     * planning, it is true when every step is finished.
     */
    @Override public boolean isConfirmStep() {
        return isInteractive()
            && (!host.isPlanned() ? allSlotsFilled() && host.getSelectedStep() < 0
            : host.values().optInt(1) == data.optInt("count"));
    }

    @Override public void onDetachedFromWindow() {
        // Invalidates listeners on the current children while the panel is off-window.
        revision++;
        // Clears the state key so the next refresh rebuilds the views with live listeners.
        stateKey = "";
        super.onDetachedFromWindow();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    /**
     * Stores focus before refresh() so the new state key and chip enabled flags use it.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        refresh();
    }

    public final boolean isInteractive() {
        return windowFocused && host.isReady();
    }

    /**
     * The row's minimum height also sets the minimum height of the chips later added to it.
     */
    public final LinearLayout addRow(int heightDp) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        row.setBaselineAligned(false);
        row.setMinimumHeight(toPixels(heightDp));
        addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public final TextView addChoice(LinearLayout parent, String label, String contentDescription,
        String tag, Drawable icon, int iconDp, Runnable action) {
        // Captured when the chip is built; a click after a later rebuild sees a different revision
        // and is ignored.
        int rev = revision;
        TextView chip = new TextView(getContext());
        chip.setText(label);
        chip.setTextSize(12);
        chip.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        chip.setMaxLines(1);
        chip.setPadding(toPixels(2), toPixels(2), toPixels(2), toPixels(2));
        chip.setTag(tag);
        chip.setContentDescription(contentDescription);
        chip.setFocusable(true);
        chip.setEnabled(isInteractive());
        chip.setBackground(new ButtonBackground(chip, false));
        if (icon != null) {
            // Bounds are set here because setCompoundDrawables draws with the drawable's existing
            // bounds.
            icon.setBounds(0, 0, toPixels(iconDp), toPixels(iconDp));
            chip.setCompoundDrawables(null, icon, null, null);
        }
        // Chips are at least 48dp tall or fill the row minus their 2dp top and bottom margins; in
        // a 74dp row that is 70dp.
        chip.setMinHeight(Math.max(toPixels(48),
            parent.getMinimumHeight() - toPixels(4)));
        chip.setOnClickListener(view -> {
            if (rev == revision && isInteractive()) action.run();
        });
        // Zero width with weight 1 makes all chips in a row share its width equally.
        LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(toPixels(2), toPixels(2), toPixels(2), toPixels(2));
        parent.addView(chip, params);
        return chip;
    }

    /**
     * True when planned, a next step exists, and BridgeRules rejects the step at the done index
     * for the current values.
     */
    public final boolean needsPlanEdit() {
        return host.isPlanned() && currentSlotIndex() >= 0
            && !BridgeRules.isStepAllowed(data, host.values(), host.values().optInt(1));
    }

    /**
     * False when the goal is unset or any slot from index 2 holds a negative tool. A missing goal
     * reads as 0 through optInt, so an empty array counts as filled.
     */
    public final boolean allSlotsFilled() {
        JSONArray values = host.values();
        if (values.optInt(0) < 0) return false;
        for (int i = 2; i < values.length(); i++)
            if (values.optInt(i) < 0) return false;
        return true;
    }

    /**
     * Returns the tool stored in the first unfinished slot, or -1 once done reaches count or that
     * slot is missing. For values [0,1,3,2], done is 1, so it returns values[3] = 2.
     */
    public final int currentSlotIndex() {
        return host.values().optInt(1) < data.optInt("count")
            ? host.values().optInt(host.values().optInt(1) + 2, -1) : -1;
    }

    /**
     * Replaces the level's explanation with the changed ordering rule once "change" is set and two
     * steps are done.
     */
    public final String explanationText() {
        return data.optBoolean("change") && host.values().optInt(1) >= 2
            ? "新要求：先画边框，再盖角标" : data.optString("explanation");
    }

    /**
     * Rounds to the nearest pixel; 42dp at density 2.75 is 115.5, which becomes 116.
     */
    private int toPixels(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws one "first then second" tool pair per entry in data's "deps", or a single pair of
     * tools 3 and 2 when the changed rule applies.
     */
    public final class ArrowView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ArrowView() {
            super(PlanGameView.this.getContext());
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            JSONArray dependencies = data.optJSONArray("deps");
            boolean change = data.optBoolean("change") && host.values().optInt(1) >= 2;
            int count = change ? 1 : dependencies.length();
            if (count == 0) return;
            // Each pair is centred in an equal-width cell across the view.
            float cell = (float) getWidth() / count;
            for (int i = 0; i < count; i++) {
                int first = change ? 3 : dependencies.optJSONArray(i).optInt(0);
                int second = change ? 2 : dependencies.optJSONArray(i).optInt(1);
                float centerX = cell * (i + .5f);
                float centerY = getHeight() / 2f;
                // Icons are capped at 27dp or 28% of the cell; with a 1000px width, two deps and
                // density 2, that is min(54, 140) = 54px.
                float iconSize = Math.min(pixelsOf(PlanGameView.this, 27f), cell * .28f);
                Drawable firstIcon = hostOf(PlanGameView.this).getToolIcon(first);
                Drawable secondIcon = hostOf(PlanGameView.this).getToolIcon(second);
                // The first icon spans 1.55 to 0.55 icon sizes left of the centre and the second
                // mirrors it to the right, leaving a gap for the arrow drawn below.
                firstIcon.setBounds(Math.round(centerX - iconSize * 1.55f),
                    Math.round(centerY - iconSize / 2f), Math.round(centerX - iconSize * .55f),
                    Math.round(centerY + iconSize / 2f));
                secondIcon.setBounds(Math.round(centerX + iconSize * .55f),
                    Math.round(centerY - iconSize / 2f), Math.round(centerX + iconSize * 1.55f),
                    Math.round(centerY + iconSize / 2f));
                firstIcon.draw(canvas);
                secondIcon.draw(canvas);
                paint.setColor(getContext().getColor(R.color.zz_guided_ink));
                paint.setStrokeWidth(pixelsOf(PlanGameView.this, 2f));
                // The shaft runs from 0.35 left to 0.3 right of the centre, and the two short
                // strokes from its tip form the arrowhead.
                canvas.drawLine(centerX - iconSize * .35f, centerY,
                    centerX + iconSize * .3f, centerY, paint);
                canvas.drawLine(centerX + iconSize * .3f, centerY, centerX + iconSize * .05f,
                    centerY - iconSize * .2f, paint);
                canvas.drawLine(centerX + iconSize * .3f, centerY, centerX + iconSize * .05f,
                    centerY + iconSize * .2f, paint);
            }
        }
    }

    /**
     * Static accessors used by ArrowView and available to other classes for reading the panel's
     * host, data and dp conversion.
     */
    public static PanelHost hostOf(PlanGameView view) { return view.host; }
    public static JSONObject dataOf(PlanGameView view) { return view.data; }
    public static int pixelsOf(PlanGameView view, float dp) { return view.toPixels(dp); }
}
