/*
 * Builds and runs the on-screen panel for one of two exercises: a counting task
 * (CountingPuzzleView) or a car-moving task (DragModule), with the config taken from whichever
 * task is set. The constructor creates every child view from that config. refreshUi then reads the
 * task's state array and syncs each child's text, enabled, selected and visibility flags from it.
 * onMeasure works out the board geometry (boardTop, boardHeight, cellSize, columns), which
 * onLayout, objectCenter and the draw methods read, so it must run before them. Touch handling is
 * custom: one pressed child is tracked together with a snapshot of the state, and the press is
 * cancelled if that state changes before the finger lifts. accepts() stores the host width in
 * maxWidth, which drives compact mode.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IndexCheck through accepts(int), which reports whether a new host width changed this
 * panel's layout mode.
 */
public final class NumberPromptView extends ViewGroup implements IndexCheck {
    /**
     * The two-argument constructors set exactly one of countTask and trainTask. Most branches test
     * countTask first, so it takes precedence if both are set. With both null, the config lookup
     * in the constructor throws NullPointerException.
     */
    public final CountingPuzzleView countTask;
    public final DragModule trainTask;
    public final JSONObject config;
    /**
     * Shared by onDraw, dispatchDraw and ArithmeticHintDrawable, so each user resets the text
     * alignment and style it changes.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextView titleView;
    public final TextView sourceLink;
    public final ImageButton[] objectButtons;
    public final TextView[] groupViews;
    public final TextView[] answerViews;
    public final TextView[] estimateViews;
    public final TextView[] compareViews;
    public final TextView arrangeButton;
    public final ImageButton[] processButtons;
    public final TextView editGroupsButton;
    /**
     * Six preloaded icons that drawToyIcon paints by index; the object buttons create fresh
     * ResourceDrawables instead.
     */
    public final Drawable[] toyIcons = new Drawable[6];
    /**
     * Where the current press started, compared against the touch slop to cancel a press that
     * drifts.
     */
    public float touchStartX;
    public float touchStartY;
    /**
     * The child under the finger since ACTION_DOWN, or null when no press is active.
     */
    public View pressedView;
    /**
     * The state array's JSON text captured at ACTION_DOWN; any later difference cancels the press.
     */
    public String answerSnapshot;
    /**
     * Recomputed in each onMeasure: compact comes from maxWidth, and groupsAllowed also needs a
     * count task with more than 12 objects and group bins, no estimates and no rearranging.
     */
    public boolean compact;
    public boolean groupsAllowed;
    /**
     * Toggled by editGroupsButton; when grouping is active it picks whether the shared row shows
     * group buttons or answer buttons.
     */
    public boolean editingGroups;
    /**
     * Board geometry written by onMeasure and read by onLayout, objectCenter, slotCenter, onDraw
     * and dispatchDraw.
     */
    public int boardTop;
    public int boardHeight;
    public int cellSize;
    public int columns;
    /**
     * Stays at Integer.MAX_VALUE until accepts() stores a positive host width, so the panel is not
     * compact until a host narrower than 500dp is reported.
     */
    public int maxWidth = Integer.MAX_VALUE;

    public NumberPromptView(Context context, CountingPuzzleView task) {
        this(context, task, null);
    }

    public NumberPromptView(Context context, DragModule task) {
        this(context, null, task);
    }

    /**
     * Child views are added in creation order, and touch dispatch scans children from last to
     * first.
     */
    public NumberPromptView(Context context, CountingPuzzleView countTask,
                             DragModule trainTask) {
        super(context);
        this.countTask = countTask;
        this.trainTask = trainTask;
        // Every later config lookup reads this object, so the keys used below must exist in the
        // matching task's config.
        config = countTask != null ? countTask.config : trainTask.config;
        setTag("number339-panel");
        setWillNotDraw(false);
        // Fills all six slots of toyIcons in order, so drawToyIcon accepts ids 0 to 5.
        for (int i = 0; i < toyIcons.length; i++) {
            toyIcons[i] = new ResourceDrawable(context, "v339:toy:" + i);
        }
        // A null action leaves the title with no click listener, so it is never clickable and
        // isHit never selects it.
        titleView = createLinkView("", "num-title", null);
        titleView.setTextSize(16);
        sourceLink = createLinkView("听听小车的故事", "num-source", () -> {
            if (trainTask != null) {
                trainTask.beginMove();
            }
        });
        // Shown at first only for the train task; refreshUi later limits it further to the story
        // phase.
        sourceLink.setVisibility(trainTask == null ? GONE : VISIBLE);
        // For a counting task, the button count comes from the puzzle. For an arriving train task
        // it is the cars already present plus the slots. For example, quantityInitial 2 and 3
        // slots give 5 buttons, indexes 0–1 for cars already present and 2–4 for arriving cars.
        int objectCount = countTask != null ? CountingPuzzleView.countObjects(config)
                : DragModule.isArriving(config) ? config.optInt("quantityInitial")
                + DragModule.getSlotCount(config) : DragModule.getSlotCount(config);
        objectButtons = new ImageButton[objectCount];
        for (int i = 0; i < objectCount; i++) {
            final int index = i;
            // Each button captures its own index; for arriving cars the index is shifted by
            // quantityInitial, so button 3 with quantityInitial 2 moves car 1.
            objectButtons[i] = addIconButton("num-object:" + i, () -> {
                if (!isInteractive()) {
                    return;
                }
                if (countTask != null) {
                    countTask.placeObject(index, countTask.getGroup());
                } else {
                    trainTask.moveCar(DragModule.isArriving(config)
                            ? index - config.optInt("quantityInitial")
                            : index);
                }
            });
        }
        // A missing key yields null from optJSONArray, and the length() call below then throws, so
        // the config must hold the answer list for its task type.
        JSONArray answers = config.optJSONArray(countTask != null
                ? "countAnswers" : "quantityAnswers");
        // The index, not the number shown, is what selectAnswer or submitAnswer receives, and
        // refreshUi compares the state's stored answer against this same index.
        answerViews = new TextView[answers.length()];
        for (int i = 0; i < answerViews.length; i++) {
            final int count = i;
            answerViews[i] = createLinkView(Integer.toString(answers.optInt(i)),
                    "num-answer:" + i, () -> {
                        if (countTask != null) {
                            countTask.selectAnswer(count);
                        } else {
                            trainTask.submitAnswer(count);
                        }
                    });
            answerViews[i].setContentDescription(answers.optInt(i)
                    + (countTask != null ? "个方块" : "辆小车"));
        }
        // Group buttons exist only for counting tasks with more than one bin; with one bin,
        // objects are simply marked as counted.
        groupViews = new TextView[countTask != null && CountingPuzzleView.countBins(config) > 1
                ? CountingPuzzleView.countBins(config) : 0];
        for (int i = 0; i < groupViews.length; i++) {
            final int group = i;
            groupViews[i] = createLinkView("", "num-group:" + i,
                    () -> countTask.setGroup(group));
            groupViews[i].setTextSize(14);
        }
        // Estimate mode always builds three estimate and three compare buttons, so estimateRanges
        // must contain at least three [low, high] pairs and the compare label array is indexed
        // 0–2.
        estimateViews = new TextView[countTask != null && config.optBoolean("estimateFirst") ? 3 : 0];
        compareViews = new TextView[estimateViews.length];
        for (int i = 0; i < estimateViews.length; i++) {
            JSONArray range = config.optJSONArray("estimateRanges").optJSONArray(i);
            final int choice = i;
            estimateViews[i] = createLinkView(range.optInt(0) + "–"
                            + range.optInt(1), "num-estimate:" + i,
                    () -> countTask.selectEstimate(choice));
            estimateViews[i].setContentDescription("先估计，大约"
                    + range.optInt(0) + "到" + range.optInt(1) + "个");
            compareViews[i] = createLinkView((new String[]{"估少了", "在范围内", "估多了"})[i],
                    "num-compare:" + i,
                    () -> countTask.selectCompare(choice));
            compareViews[i].setTextSize(14);
        }
        // The lambda calls countTask directly; the button is visible only for counting tasks whose
        // config sets rearrangeRequired.
        arrangeButton = createLinkView("换个排列", "num-arrange", () -> countTask.toggleRearrange());
        arrangeButton.setVisibility(countTask != null && config.optBoolean("rearrangeRequired")
                ? VISIBLE : GONE);
        // Train tasks that require a process choice get two picture buttons, each drawn by
        // ArithmeticHintDrawable with its index as the variant.
        processButtons = new ImageButton[trainTask != null
                && config.optBoolean("processRequired") ? 2 : 0];
        for (int i = 0; i < processButtons.length; i++) {
            final int process = i;
            processButtons[i] = addIconButton("num-process:" + i, () -> {
                // The option text is spoken only when selectProcess reports the choice was
                // accepted.
                if (trainTask.selectProcess(process)) {
                    trainTask.gameBridge.speak(config.optJSONArray("processOptions")
                            .optString(process));
                }
            });
            processButtons[i].setImageDrawable(new ArithmeticHintDrawable(i));
            processButtons[i].setContentDescription(config
                    .optJSONArray("processOptions").optString(i));
        }
        // Flips between showing group buttons and answer buttons in the grouping row, then
        // refreshes so measure and layout pick up the other row.
        editGroupsButton = createLinkView("改分组", "num-edit-groups", () -> {
            editingGroups = !editingGroups;
            refreshUi();
        });
        editGroupsButton.setVisibility(GONE);
        // Runs last because refreshUi reads every child array assigned above.
        refreshUi();
    }

    /**
     * The layout of the counting state, as read throughout: entries 0..n-1 hold each object's
     * group (negative means not yet counted), n the estimate choice (negative if none), n+1 the
     * answer, n+2 the compare choice and n+3 the rearranged flag. For a train task: 0 the story
     * flag, 1 a bitmask of moved cars, 2 the answer and 3 the process choice.
     */
    public JSONArray getAnswers() {
        return countTask != null ? countTask.currentState() : trainTask.getState();
    }

    public void refreshUi() {
        JSONArray state = getAnswers();
        // Drops a pending press if input is now blocked or the state no longer matches the
        // snapshot taken at ACTION_DOWN, so a stale press cannot fire a click.
        if (pressedView != null && (!isInteractive()
                || !state.toString().equals(answerSnapshot))) {
            clearPressState();
        }
        boolean done = isComplete();
        // A train state whose first entry is 0 means the story phase, which shows the story link
        // and disables the cars.
        boolean story = trainTask != null && state.optInt(0) == 0;
        // The prompt is chosen in order. Counting: estimate not yet picked, then all counted, then
        // grouped, then plain counting. Train: story phase, then quantityQuestion once done,
        // otherwise shortPrompt339.
        String question = countTask != null
                ? config.optBoolean("estimateFirst") && state.optInt(objectButtons.length) < 0
                ? "先估一估，再数清" : done ? "一共有多少个？"
                : groupViews.length > 0 ? "每组 " + config.optInt("groupSize") + " 个"
                : "点一个，数一个"
                : story ? "先听故事，再开小车" : config.optString(done ? "quantityQuestion"
                : "shortPrompt339");
        titleView.setText(question);
        sourceLink.setVisibility(story ? VISIBLE : GONE);
        sourceLink.setEnabled(isInteractive());
        // Stays null for train tasks, where groupViews is empty, so the loop below never reads it.
        int[] groupCounts = countTask == null ? null
                : CountingPuzzleView.groupCounts(config, state);
        for (int i = 0; i < groupViews.length; i++) {
            groupViews[i].setText((i + 1) + "组\n" + groupCounts[i]
                    + "/" + config.optInt("groupSize"));
            groupViews[i].setContentDescription("第" + (i + 1) + "组，已有"
                    + groupCounts[i] + "个，点此选择这一组");
            groupViews[i].setSelected(countTask.getGroup() == i);
            // When estimates exist, groups stay disabled until an estimate is stored at index n
            // (value 0 or more).
            groupViews[i].setEnabled(isInteractive() && !isLocked()
                    && (estimateViews.length == 0 || state.optInt(objectButtons.length) >= 0));
        }
        for (int i = 0; i < objectButtons.length; i++) {
            boolean enabled;
            int toy;
            if (countTask != null) {
                // An object counts as marked once its state entry is a group index of 0 or more.
                boolean counted = state.optInt(i) >= 0;
                toy = counted ? 0 : 1;
                // With groups, counted objects stay tappable so they can be moved to the current
                // group; without groups, each object can be counted only once.
                enabled = isInteractive() && !isLocked()
                        && (groupViews.length > 0 || !counted)
                        && (estimateViews.length == 0 || state.optInt(objectButtons.length) >= 0);
                objectButtons[i].setContentDescription("方块" + (i + 1)
                        + (counted ? (groupViews.length > 0 ? "，第"
                        + (state.optInt(i) + 1) + "组" : "，已数过") : "，还没数"));
            } else {
                boolean arriving = DragModule.isArriving(config);
                // Cars already present in an arriving task get negative car numbers and stay
                // disabled.
                int car = arriving ? i - config.optInt("quantityInitial") : i;
                toy = arriving && car >= 0 ? 4 : 3;
                // A car is tappable only if its bit in the mask at index 1 is clear. For example,
                // mask 5 (binary 101) has moved cars 0 and 2, leaving car 1 enabled.
                enabled = isInteractive() && !story && !done && car >= 0
                        && (state.optInt(1) & 1 << car) == 0;
                objectButtons[i].setContentDescription("小车" + (i + 1)
                        + (enabled ? (arriving ? "，点一下开进车位"
                        : "，点一下开走") : "，查看位置"));
            }
            // A new drawable is created on every refresh, chosen by the toy id picked above.
            objectButtons[i].setImageDrawable(new ResourceDrawable(getContext(),
                    "v339:toy:" + toy));
            objectButtons[i].setEnabled(enabled);
        }
        for (int i = 0; i < answerViews.length; i++) {
            answerViews[i].setVisibility(done ? VISIBLE : GONE);
            // The stored answer index lives at n+1 for counting and at 2 for trains; a negative or
            // absent value selects no answer.
            answerViews[i].setSelected(state.optInt(countTask != null
                    ? objectButtons.length + 1 : 2) == i);
            answerViews[i].setEnabled(isInteractive() && !isLocked());
        }
        for (int i = 0; i < estimateViews.length; i++) {
            // Estimates can be changed only before any object has been marked.
            estimateViews[i].setEnabled(isInteractive() && !isLocked()
                    && CountingPuzzleView.countMarked(config, state) == 0);
            estimateViews[i].setSelected(state.optInt(objectButtons.length) == i);
            compareViews[i].setVisibility(done ? VISIBLE : GONE);
            compareViews[i].setSelected(state.optInt(objectButtons.length + 2) == i);
            compareViews[i].setEnabled(isInteractive() && !isLocked());
        }
        // Rearranging unlocks once every object is counted and is dimmed to 40% opacity whenever
        // it is disabled.
        arrangeButton.setEnabled(isInteractive() && done && !isLocked());
        arrangeButton.setAlpha(arrangeButton.isEnabled() ? 1f : 0.4f);
        if (countTask != null) {
            // The flag at n+3 also makes objectCenter lay the objects out in reverse with fewer
            // columns.
            arrangeButton.setSelected(state.optInt(objectButtons.length + 3) == 1);
        }
        for (int i = 0; i < processButtons.length; i++) {
            processButtons[i].setVisibility(done ? VISIBLE : GONE);
            processButtons[i].setEnabled(isInteractive() && !isLocked());
            processButtons[i].setSelected(state.optInt(3) == i);
        }
        // Must run after the loops above because it overrides the visibility they set on the group
        // and answer buttons.
        updateGroupVisibility();
        // Visibility changes alter the panel height, so a new measure pass is needed, not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * In grouping mode one row shows either the group buttons (while editing) or the answer
     * buttons, next to the toggle. Outside it, groups stay visible, answers follow isComplete, and
     * the toggle is hidden.
     */
    public final void updateGroupVisibility() {
        boolean grouped = isGroupingActive();
        for (TextView group : groupViews) {
            group.setVisibility(grouped && !editingGroups ? GONE : VISIBLE);
        }
        for (TextView answer : answerViews) {
            answer.setVisibility(isComplete() && (!grouped || !editingGroups) ? VISIBLE : GONE);
        }
        editGroupsButton.setVisibility(grouped ? VISIBLE : GONE);
        editGroupsButton.setText(editingGroups ? "选总数" : "改分组");
        editGroupsButton.setEnabled(isInteractive() && !isLocked());
    }

    /**
     * Grouping mode needs both the compact-width eligibility set in onMeasure and every object
     * counted.
     */
    public final boolean isGroupingActive() {
        return groupsAllowed && isComplete();
    }

    /** Lays out the compact row of either group or answer buttons plus the toggle; returns the next top. */
    public final int layoutProcessRow(int y) {
        // Cells are placed left to right with 4dp gaps, and the toggle follows the last one. At
        // density 1 with three 80px answers the cells start at x = 4, 88 and 172, then the toggle.
        // This works because measureProcessRow gives every cell the same width.
        TextView[] row = editingGroups ? groupViews : answerViews;
        for (int i = 0; i < row.length; i++) {
            layoutAt(row[i], dp(4) + i * (row[i].getMeasuredWidth() + dp(4)), y);
        }
        layoutAt(editGroupsButton, dp(4) + row.length
                * (editGroupsButton.getMeasuredWidth() + dp(4)), y);
        return y + editGroupsButton.getMeasuredHeight() + dp(8);
    }

    /**
     * A null action leaves the view with no listener, so it stays non-clickable. Otherwise the
     * pressable background and a listener gated by isInteractive are attached. Either way the view
     * is added to this group.
     */
    public final TextView createLinkView(String text, String tag, Runnable action) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(18);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setTag(tag);
        view.setPadding(dp(4), dp(3), dp(4), dp(3));
        if (action == null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setBackground(new PressableBackgroundDrawable(view));
            view.setFocusable(true);
            // Setting a click listener makes the view clickable, which isHit requires before touch
            // dispatch will press it.
            view.setOnClickListener(button -> {
                if (isInteractive()) {
                    action.run();
                }
            });
        }
        addView(view);
        return view;
    }

    /**
     * Same gating as createLinkView, but for icon buttons with a transparent background and
     * fit-center scaling.
     */
    private ImageButton addIconButton(String tag, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            if (isInteractive()) {
                action.run();
            }
        });
        addView(button);
        return button;
    }

    /**
     * Places a row as a grid. Group buttons wrap at one column per 64dp; other rows stay on one
     * line. At density 1 with width 300 and 5 groups, (300-8)/64 = 4 columns gives 2 rows. The
     * returned top uses the first cell's height, matching the uniform heights from measureRows.
     */
    public final int layoutRows(TextView[] row, int y) {
        if (row.length == 0) {
            return y;
        }
        int columns = row == groupViews
                ? Math.min(row.length, Math.max(1, (getWidth() - dp(8)) / dp(64)))
                : row.length;
        for (int i = 0; i < row.length; i++) {
            layoutAt(row[i], dp(8) + (i % columns)
                            * (row[i].getMeasuredWidth() + dp(8)),
                    y + (i / columns) * (row[i].getMeasuredHeight() + dp(8)));
        }
        int rows = (row.length + columns - 1) / columns;
        return y + rows * (row[0].getMeasuredHeight() + dp(8));
    }

    /**
     * Uses the size from the last measure pass, so children must be measured before this runs.
     */
    private void layoutAt(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }

    /**
     * Follows the same top-to-bottom order as onMeasure's height sum: title, story link,
     * estimates, group or grouping row, board, arrange button, then answers, compares and process
     * buttons.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        layoutAt(titleView, dp(8), 0);
        int cursor = titleView.getMeasuredHeight() + dp(8);
        if (sourceLink.getVisibility() == VISIBLE) {
            layoutAt(sourceLink, dp(8), cursor);
            cursor += sourceLink.getMeasuredHeight() + dp(8);
        }
        cursor = layoutRows(estimateViews, cursor);
        if (isGroupingActive()) {
            layoutProcessRow(cursor);
        } else {
            layoutRows(groupViews, cursor);
        }
        // Objects are centered on computed points rather than stacked, so they can overlap the
        // board drawn in onDraw.
        for (int i = 0; i < objectButtons.length; i++) {
            float[] point = objectCenter(i);
            layoutAt(objectButtons[i], Math.round(point[0] - cellSize / 2f),
                    Math.round(point[1] - cellSize / 2f));
        }
        // Below the board the cursor restarts from boardTop and boardHeight, which onMeasure
        // recorded.
        cursor = boardTop + boardHeight + dp(8);
        if (arrangeButton.getVisibility() == VISIBLE) {
            layoutAt(arrangeButton, dp(8), cursor);
            cursor += arrangeButton.getMeasuredHeight() + dp(8);
        }
        // Answers share the grouping row when grouping is active, so they are placed here only
        // outside it.
        if (isComplete() && !isGroupingActive()) {
            cursor = layoutRows(answerViews, cursor);
            cursor = layoutRows(compareViews, cursor);
            for (int i = 0; i < processButtons.length; i++) {
                layoutAt(processButtons[i], dp(8)
                                + i * (processButtons[i].getMeasuredWidth() + dp(8)),
                        cursor);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Compact mode comes from the host width passed to accepts(), not from this measure spec.
        compact = maxWidth < dp(500);
        groupsAllowed = compact && countTask != null && objectButtons.length > 12
                && groupViews.length > 0 && estimateViews.length == 0
                && !config.optBoolean("rearrangeRequired");
        // Runs before measuring because it decides which buttons in the grouping row are visible.
        updateGroupVisibility();
        titleView.setTextSize(compact ? 13 : 16);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setPadding(dp(3), dp(2), dp(3), dp(2));
        // The title takes the full width minus 16dp and as much height as its text needs.
        titleView.measure(MeasureSpec.makeMeasureSpec(width - dp(16), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = titleView.getMeasuredHeight() + dp(8);
        if (sourceLink.getVisibility() == VISIBLE) {
            measureExactly(sourceLink, width - dp(16), dp(48 * getFontScale()));
            height += sourceLink.getMeasuredHeight() + dp(8);
        }
        height += measureRows(estimateViews, width, 48);
        height += isGroupingActive() ? measureProcessRow(width)
                : measureRows(groupViews, width, compact ? 48 : 56);
        // Everything above the board has been summed by now, so this height becomes the board's
        // top edge.
        boardTop = height;
        if (countTask != null) {
            // Counting: one column per 52dp, limited to 1–5. At density 1 and width 360: 344/52 =
            // 6, so 5 columns. cellSize is min(76, 344/5 = 68), kept at 48 or more, so 68. With 12
            // objects, boardHeight is 32 + 3 × 73 = 251.
            columns = Math.max(1, Math.min(5, (width - dp(16)) / dp(52)));
            cellSize = Math.max(dp(48), Math.min(dp(compact ? 48 : 76),
                    (width - dp(16)) / columns));
            // The board is sized for the rearranged column count, one fewer but at least 2, so
            // switching arrangement cannot overflow it.
            int boardColumns = config.optBoolean("rearrangeRequired")
                    ? Math.max(2, columns - 1) : columns;
            boardHeight = dp(compact ? 24 : 32)
                    + ((objectButtons.length + boardColumns - 1) / boardColumns)
                    * (cellSize + dp(compact ? 2 : 5));
        } else {
            // Train tasks use a fixed 3-column board. Each half gets 29dp plus two cell rows,
            // which slotCenter fills from a 27dp offset, so each half holds up to six slots.
            columns = 3;
            cellSize = Math.max(dp(48), Math.min(dp(compact ? 48 : 66), (width - dp(24)) / 3));
            boardHeight = dp(58) + cellSize * 4;
        }
        for (ImageButton object : objectButtons) {
            measureExactly(object, cellSize, cellSize);
        }
        height += boardHeight + dp(8);
        if (arrangeButton.getVisibility() == VISIBLE) {
            measureExactly(arrangeButton, width - dp(16), dp(48 * getFontScale()));
            height += arrangeButton.getMeasuredHeight() + dp(8);
        }
        if (isComplete() && !isGroupingActive()) {
            height += measureRows(answerViews, width, 48);
            height += measureRows(compareViews, width, 48);
            for (ImageButton process : processButtons) {
                // Process buttons each take half the width and grow with font scale. At fontScale
                // 1.3 their height is 106 + 0.3 × 24 = 113.2dp.
                measureExactly(process, (width - dp(24)) / 2,
                        dp(106 + (getFontScale() - 1f) * 24));
            }
            if (processButtons.length > 0) {
                height += processButtons[0].getMeasuredHeight() + dp(8);
            }
        }
        // The extra 8dp is the bottom margin below the last row.
        setMeasuredDimension(width, height + dp(8));
    }

    /**
     * Measures in two passes: first at the exact cell width with free height to find the tallest
     * text, then again at that shared height so every cell matches. At density 1, width 320 and
     * three answers: (320-32)/3 = 96px per cell.
     */
    public final int measureRows(TextView[] row, int width, int minHeight) {
        if (row.length == 0) {
            return 0;
        }
        int columns = row == groupViews
                ? Math.min(row.length, Math.max(1, (width - dp(8)) / dp(64)))
                : row.length;
        int rowHeight = dp(minHeight);
        int cellWidth = (width - dp(8) * (columns + 1)) / columns;
        for (TextView view : row) {
            view.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
        }
        for (TextView view : row) {
            measureExactly(view, cellWidth, rowHeight);
        }
        // Each row adds 8dp of spacing, matching the step layoutRows uses.
        return (rowHeight + dp(8)) * ((row.length + columns - 1) / columns);
    }

    /**
     * The row's cells and the toggle share the width equally with 4dp gaps. Four answers give 5
     * columns, so at width 320 and density 1 each is (320-24)/5 = 59px. Group labels shrink to
     * 12sp so their two lines fit.
     */
    public final int measureProcessRow(int width) {
        TextView[] row = editingGroups ? groupViews : answerViews;
        int columns = row.length + 1;
        int cellWidth = (width - dp(4) * (columns + 1)) / columns;
        int rowHeight = dp(48);
        for (TextView view : row) {
            view.setTextSize(editingGroups ? 12 : 18);
            view.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
        }
        editGroupsButton.setTextSize(12);
        editGroupsButton.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rowHeight = Math.max(rowHeight, editGroupsButton.getMeasuredHeight());
        for (TextView view : row) {
            measureExactly(view, cellWidth, rowHeight);
        }
        measureExactly(editGroupsButton, cellWidth, rowHeight);
        return rowHeight + dp(8);
    }

    /**
     * Counting: objects fill the grid row by row. Rearranged, the order reverses and one column is
     * dropped (at least 2). With 10 objects and 5 columns, rearranged object 0 takes slot 9 in 4
     * columns, landing at row 2, column 1. Scattered boards nudge even objects right and odd ones
     * left and down.
     */
    private float[] objectCenter(int i) {
        if (countTask != null) {
            boolean rearranged = getAnswers().optInt(objectButtons.length + 3) == 1;
            int renderColumns = rearranged ? Math.max(2, columns - 1) : columns;
            int renderSlot = rearranged ? objectButtons.length - 1 - i : i;
            float gap = dp(compact ? 2 : 5);
            float cellStep = (getWidth() - dp(16)) / (float) renderColumns;
            float x = dp(8) + cellStep * (renderSlot % renderColumns + 0.5f);
            float y = boardTop + dp(8) + (cellSize + gap) * (renderSlot / renderColumns)
                    + cellSize / 2f;
            if (config.optBoolean("scattered")) {
                x += (i % 2 == 0 ? 1 : -1) * Math.max(0f, (cellStep - cellSize) / 3f);
                y += i % 2 * dp(3);
            }
            return new float[]{x, y};
        }
        boolean arriving = DragModule.isArriving(config);
        int arrivalSlot = arriving ? i - config.optInt("quantityInitial") : i;
        // A set bit in the mask at index 1 marks this car as moved: parked for arriving tasks,
        // driven off for departing ones.
        boolean parked = arrivalSlot >= 0
                && (getAnswers().optInt(1) & (1 << arrivalSlot)) != 0;
        int targetSlot = arriving && arrivalSlot >= 0 && !parked ? arrivalSlot : i;
        // Arriving: cars already present and parked cars sit in the upper half at slot i, and
        // waiting cars sit in the lower half at their arrival slot. Departing: cars with a clear
        // bit stay in the upper half at slot i, and moved cars go to the lower half at slot i.
        float[] center = slotCenter(targetSlot, arriving ? arrivalSlot < 0 || parked : !parked);
        // While this car is moving, interpolate between its start and end slots.
        if (arrivalSlot >= 0 && trainTask.getMovingIndex() == arrivalSlot) {
            int fromSlot = arriving ? arrivalSlot : i;
            float[] from = slotCenter(fromSlot, !arriving);
            float[] to = slotCenter(i, arriving);
            float progress = trainTask.getAnimationProgress();
            center[0] = from[0] + (to[0] - from[0]) * progress;
            center[1] = from[1] + (to[1] - from[1]) * progress;
        }
        return center;
    }

    /** Center of a 3-column slot, either in the upper (parking) half or the lower half of the board. */
    public final float[] slotCenter(int slot, boolean upper) {
        // Slot 4 gives column 1 and row 1, so x is width × 1.5 / 3, the horizontal middle. y adds
        // half the board height for the lower half.
        return new float[]{getWidth() * ((slot % 3) + 0.5f) / 3f,
                boardTop + (upper ? 0 : boardHeight / 2f) + dp(27) + cellSize * ((slot / 3) + 0.5f)};
    }

    /**
     * Drawn before the children: the panel background, the board, and for trains the upper half
     * plus its two labels. Then a halo behind the pressed object and backgrounds for the visible
     * process buttons.
     */
    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(0xfffff7e5);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(18), dp(18), paint);
        paint.setColor(0xffeadabd);
        canvas.drawRoundRect(dp(4), boardTop, getWidth() - dp(4),
                boardTop + boardHeight, dp(16), dp(16), paint);
        if (trainTask != null) {
            paint.setColor(0xffdce9da);
            canvas.drawRoundRect(dp(8), boardTop, getWidth() - dp(8),
                    boardTop + boardHeight / 2f - dp(3), dp(14), dp(14), paint);
            paint.setColor(0xff4d6247);
            paint.setTextSize(dp(14));
            canvas.drawText("车位", dp(16), boardTop + dp(20), paint);
            canvas.drawText(DragModule.isArriving(config) ? "路边" : "已开走", dp(16),
                    boardTop + boardHeight / 2f + dp(20), paint);
        }
        for (View view : objectButtons) {
            if (view == pressedView) {
                paint.setColor(0x557ab966);
                canvas.drawOval(view.getLeft(), view.getTop(), view.getRight(),
                        view.getBottom(), paint);
            }
        }
        for (View view : processButtons) {
            if (view.getVisibility() == VISIBLE) {
                paint.setColor(view.isSelected() ? 0xffcfe4b5 : 0xfff0e5ce);
                canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(),
                        view.getBottom(), dp(14), dp(14), paint);
            }
        }
    }

    /**
     * Drawn after the children so the marks overlay them. Each counted object gets its group
     * number, or a check when there are no groups, near its top-right corner. The count of marked
     * objects appears at the bottom center of the board.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (countTask == null) {
            return;
        }
        paint.setColor(0xff2e6941);
        paint.setTextSize(dp(14));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < objectButtons.length; i++) {
            int group = getAnswers().optInt(i);
            if (group >= 0) {
                canvas.drawText(groupViews.length > 0 ? Integer.toString(group + 1) : "✓",
                        objectButtons[i].getRight() - dp(9),
                        objectButtons[i].getTop() + dp(15), paint);
            }
        }
        int answered = CountingPuzzleView.countMarked(config, getAnswers());
        // Draws an empty string while nothing is marked, so no zero is shown.
        canvas.drawText(answered == 0 ? "" : Integer.toString(answered), getWidth() / 2f,
                boardTop + boardHeight - dp(8), paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Handles every touch here instead of passing events to children; children receive taps only
     * through performClick on a clean release. Cancels, second pointers and blocked input drop any
     * press and consume the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !isInteractive()) {
            clearPressState();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPressState();
            // Scans from the last added child so the topmost one wins where views overlap.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                if (isHit(view, x, y)) {
                    pressedView = view;
                    break;
                }
            }
            // Returning false on a missed ACTION_DOWN lets the parent handle the rest of this
            // gesture.
            if (pressedView == null) {
                return false;
            }
            // Snapshot of the state so a change made elsewhere during the press can cancel it.
            answerSnapshot = getAnswers().toString();
            touchStartX = x;
            touchStartY = y;
            pressedView.setPressed(true);
            invalidate();
            return true;
        }
        // Abort the press if the task state changed since the finger went down.
        if (pressedView != null && !getAnswers().toString().equals(answerSnapshot)) {
            clearPressState();
            return true;
        }
        // Moving past the platform's scaled touch slop turns the tap into a cancelled press.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(x - touchStartX, y - touchStartY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            clearPressState();
            return true;
        }
        // The press is cleared before the click, so the click handler and its refreshUi see no
        // pending press. The click fires only if the finger lifts inside the same view.
        if (action == MotionEvent.ACTION_UP) {
            View view = pressedView;
            boolean hit = view != null && isHit(view, x, y);
            clearPressState();
            if (hit) {
                view.performClick();
            }
            return true;
        }
        // Moves within the slop are consumed while a press is active.
        return pressedView != null;
    }

    /**
     * Coordinates are in this group's space, which is also what child left/top/right/bottom use.
     * Only visible, enabled, clickable children qualify.
     */
    private boolean isHit(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && view.isEnabled() && view.isClickable()
                && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Safe to call with no press; it always forces a redraw so the pressed-object halo disappears.
     */
    public void clearPressState() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        answerSnapshot = null;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        clearPressState();
        super.onDetachedFromWindow();
    }

    /**
     * Losing window focus cancels the press, and a car animation in progress is reset and redrawn
     * rather than left half-finished.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            clearPressState();
            if (trainTask != null && trainTask.isAnimating()) {
                trainTask.reset();
                trainTask.render();
            }
        }
    }

    public boolean isInteractive() {
        return countTask != null ? countTask.isInteractive() : trainTask.canInteract();
    }

    /**
     * Counting is complete when every object is marked; a train task when the parked count equals
     * quantityTarget.
     */
    private boolean isComplete() {
        if (countTask != null) {
            return CountingPuzzleView.countMarked(config, getAnswers())
                    == objectButtons.length;
        }
        return DragModule.countParked(getAnswers()) == config.optInt("quantityTarget");
    }

    /**
     * Locked means the task itself reports its finished state, which disables answers, groups and
     * process buttons.
     */
    private boolean isLocked() {
        return countTask != null ? CountingPuzzleView.isCompleteState(config, getAnswers())
                : DragModule.isFinished(config, getAnswers());
    }

    public void requestRedraw() {
        requestLayout();
        invalidate();
    }

    @Override
    public boolean accepts(int hostWidth) {
        // A width of zero or less is stored as unbounded. An unchanged value returns false and
        // skips the forced relayout.
        int bounded = hostWidth > 0 ? hostWidth : Integer.MAX_VALUE;
        if (bounded == maxWidth) {
            return false;
        }
        maxWidth = bounded;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Converts dp to pixels with rounding, so dp(1.5f) at density 2 gives 3.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Clamped to at least 1 so smaller font settings never shrink the buttons below their base
     * height.
     */
    private float getFontScale() {
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    /**
     * The shared icon's bounds are overwritten on each call, so it must be drawn straight after.
     */
    public final void drawToyIcon(Canvas canvas, int id, int left, int top,
                             int right, int bottom) {
        toyIcons[id].setBounds(left, top, right, bottom);
        toyIcons[id].draw(canvas);
    }

    /**
     * Both sizes are clamped to at least 1px, so a narrow panel cannot produce a zero or negative
     * exact spec.
     */
    private void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    /**
     * Draws a process hint inside a 160×110 unit box scaled to its bounds: a sum label, a top row
     * (five icons for variant 0, an outlined empty box for variant 1), an arrow, and three icons
     * below. It draws with the outer shared paint.
     */
    public final class ArithmeticHintDrawable extends Drawable {
        public final int variant;

        public ArithmeticHintDrawable(int variant) {
            this.variant = variant;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            // Saving and restoring undoes the translate and scale so later drawing on this canvas
            // is unaffected.
            int restore = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 160f, bounds.height() / 110f);
            paint.setColor(0xff36543c);
            paint.setTextSize(15);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(variant == 0 ? "5 − 2" : "0 + 3", 80f, 20f, paint);
            int left = variant == 0 ? 5 : 0;
            for (int i = 0; i < left; i++) {
                drawToyIcon(canvas, 3, 9 + i * 28, 27, 34 + i * 28, 51);
            }
            if (left == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f);
                canvas.drawRoundRect(12, 27, 148, 51, 5, 5, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.drawText("↓", 80f, 67f, paint);
            for (int i = 0; i < 3; i++) {
                drawToyIcon(canvas, variant == 0 ? 3 : 4, 35 + i * 30, 73,
                        63 + i * 30, 100);
            }
            // Restores left alignment because the shared paint is also used by onDraw.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.restoreToCount(restore);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A rounded button background whose fill and stroke depend on the view's pressed and selected
     * flags.
     */
    public final class PressableBackgroundDrawable extends Drawable {
        public final View view;
        public final android.graphics.Paint fillPaint =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG
                        | android.graphics.Paint.FILTER_BITMAP_FLAG);

        public PressableBackgroundDrawable(View view) {
            this.view = view;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            // The 1.5dp inset keeps the stroke inside the bounds so it is not clipped.
            float inset = dp(1.5f);
            android.graphics.RectF rect = new android.graphics.RectF(
                    bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            fillPaint.setStyle(android.graphics.Paint.Style.FILL);
            fillPaint.setColor(view.isPressed() ? 0xffcbdcb0
                    : view.isSelected() ? 0xffe1eecb : 0xfffff6df);
            canvas.drawRoundRect(rect, dp(15), dp(15), fillPaint);
            fillPaint.setStyle(android.graphics.Paint.Style.STROKE);
            fillPaint.setStrokeWidth(dp(view.isSelected() ? 2.5f : 1f));
            fillPaint.setColor(view.isSelected() ? 0xff276541 : 0xffbc964d);
            canvas.drawRoundRect(rect, dp(15), dp(15), fillPaint);
            // Resets the paint to fill so the next draw starts from the fill pass.
            fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        }

        @Override
        public boolean onStateChange(int[] states) {
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
