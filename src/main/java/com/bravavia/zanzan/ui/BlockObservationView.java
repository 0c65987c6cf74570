/*
 * Lets a player compare a block-height grid against a puzzle goal through front, side and top
 * projections. The constructor inflates the layout, wires three view buttons and a return button,
 * and builds a goal chart and a current chart. Both charts read the outer puzzle, currentValues
 * and selectedIndex fields directly. Every button click or outside call to bind stores the values,
 * refreshes the hint and feedback text, and makes both charts recompute, relayout and redraw. The
 * static projection helpers read values row by row, so a cell's index is row times width plus
 * column.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Linked front/side/top views of a cumulative-height volume.
 */
public final class BlockObservationView extends LinearLayout {

    public final JSONObject puzzle;
    public final Button[] viewButtons;
    public final LinearLayout chartContainer;
    public final GridChartView targetChart;
    public final GridChartView currentChart;
    /**
     * Index of the chosen projection: 0 front, 1 side, 2 top; it starts at 0, so the front view
     * shows first.
     */
    public int selectedIndex;
    /**
     * Replaced on each bind; the button listeners and the current chart always read the latest
     * array, not the one passed to the constructor.
     */
    public JSONArray currentValues;

    public BlockObservationView(Context context, JSONObject puzzle, JSONArray currentValues,
                            DragController dragController, Runnable onReturn) {
        super(context);
        this.puzzle = puzzle;
        this.currentValues = currentValues;
        setOrientation(VERTICAL);
        setTag("ct-observation");
        LayoutInflater.from(context).inflate(R.layout.zz_block_observation, this, true);

        viewButtons = new Button[]{
                findViewById(R.id.bv_front),
                findViewById(R.id.bv_side),
                findViewById(R.id.bv_top)
        };
        for (int i = 0; i < viewButtons.length; i++) {
            dragController.styleButtonView(viewButtons[i]);
            viewButtons[i].setTag("ct-view:" + i);
            int selected = i;
            // The click rebinds with the stored values so the hint, feedback and both charts
            // switch to the new projection together.
            viewButtons[i].setOnClickListener(v -> {
                selectedIndex = selected;
                bind(this.currentValues);
            });
        }

        chartContainer = findViewById(R.id.bv_charts);
        // Both charts must exist before the bind call at the end of the constructor, because bind
        // calls updateDescription on each.
        targetChart = new GridChartView(true);
        currentChart = new GridChartView(false);
        addSnapshot(targetChart, R.string.zz_bv_target);
        addSnapshot(currentChart, R.string.zz_bv_current);

        Button giveUp = findViewById(R.id.bv_return);
        dragController.styleButtonView(giveUp);
        giveUp.setOnClickListener(v -> onReturn.run());
        bind(currentValues);
    }

    /**
     * Wraps a chart in an inflated snapshot card with a title and a tiled background, then appends
     * the card to chartContainer, so cards appear in call order: goal first, current second.
     */
    public final void addSnapshot(GridChartView chart, int title) {
        LinearLayout item = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.zz_composition_snapshot, chartContainer, false);
        item.setBackground(new com.bravavia.zanzan.ui.TileDrawable(getContext(), 3));
        ((TextView)item.findViewById(R.id.cp_snapshot_title)).setText(title);
        ((FrameLayout)item.findViewById(R.id.cp_snapshot_frame)).addView(chart,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        chartContainer.addView(item, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * The feedback picks the first message that applies. It shows the selected view's mismatch,
     * then the completion text if solved. If all three views match but the puzzle is unsolved,
     * describeMismatch explains the remaining difference. Otherwise another view differs, so the
     * selected one only reports that it matches.
     */
    public void bind(JSONArray values) {
        currentValues = values;
        for (int i = 0; i < viewButtons.length; i++) {
            viewButtons[i].setSelected(i == selectedIndex);
            viewButtons[i].setActivated(i == selectedIndex);
        }
        TextView hint = findViewById(R.id.bv_hint);
        hint.setText(selectedIndex == 0 ? R.string.zz_bv_front_hint
                : selectedIndex == 1 ? R.string.zz_bv_side_hint : R.string.zz_bv_top_hint);
        String selectedMismatch = describeView(getContext(), puzzle, currentValues, selectedIndex);
        String status = !selectedMismatch.isEmpty() ? selectedMismatch
                : ConstructionWorkshopView.isSolved(puzzle, currentValues)
                ? formatString(R.string.zz_bv_complete)
                : describeView(getContext(), puzzle, currentValues, 0).isEmpty()
                        && describeView(getContext(), puzzle, currentValues, 1).isEmpty()
                        && describeView(getContext(), puzzle, currentValues, 2).isEmpty()
                ? describeMismatch(getContext(), puzzle, currentValues)
                : formatString(R.string.zz_bv_match);
        ((TextView)findViewById(R.id.bv_feedback)).setText(status);
        // Charts draw from the shared fields, so updating them after currentValues and
        // selectedIndex change keeps text and pictures in step.
        targetChart.updateDescription();
        currentChart.updateDescription();
    }

    /**
     * Checks layers first when the puzzle is not in "views" mode, reporting the first cell whose
     * height differs from the solution. It then checks the top, front and side views in that
     * order, and finally falls back to comparing the computed total with the puzzle's "total".
     */
    public static String describeMismatch(Context context, JSONObject puzzle, JSONArray values) {
        if (!"views".equals(puzzle.optString("view"))) {
            for (int index = 0; index < values.length(); index++) {
                if (values.optInt(index) != puzzle.optJSONArray("solution").optInt(index)) {
                    return context.getString(R.string.zz_bv_layers, index + 1,
                            values.optInt(index),
                            puzzle.optJSONArray("solution").optInt(index));
                }
            }
        }
        for (int view : new int[]{2, 0, 1}) {
            String message = describeView(context, puzzle, values, view);
            if (!message.isEmpty()) return message;
        }
        return context.getString(R.string.zz_bv_total,
                ConstructionWorkshopView.computeTotal(puzzle, values),
                puzzle.optInt("total"));
    }

    /**
     * Returns the message for the first position where goal and current projections differ, or an
     * empty string when all positions agree. Callers treat that empty string as "this view
     * matches".
     */
    public static String describeView(Context context, JSONObject puzzle, JSONArray values, int view) {
        int[] target = projectView(puzzle, view);
        int[] current = computeProjection(puzzle, values, view);
        for (int index = 0; index < target.length; index++) {
            if (target[index] != current[index]) {
                // Top-view entries are only 0 or 1, so a mismatch is either a missing column (goal
                // occupied) or an extra one (goal empty).
                if (view == 2) {
                    return context.getString(target[index] > 0
                            ? R.string.zz_bv_top_missing
                            : R.string.zz_bv_top_extra, index + 1);
                }
                return context.getString(view == 0
                        ? R.string.zz_bv_front_difference
                        : R.string.zz_bv_side_difference,
                        index + 1, current[index], target[index]);
            }
        }
        return "";
    }

    /**
     * In "views" mode the goal comes straight from the puzzle's front, side or footprint arrays.
     * Otherwise it is derived by projecting the stored solution.
     */
    public static int[] projectView(JSONObject puzzle, int viewIndex) {
        if (!"views".equals(puzzle.optString("view"))) {
            return computeProjection(puzzle, puzzle.optJSONArray("solution"), viewIndex);
        }
        JSONArray source = puzzle.optJSONArray(viewIndex == 0 ? "front"
                : viewIndex == 1 ? "side"
                : "footprint");
        int[] projection = new int[source.length()];
        for (int index = 0; index < projection.length; index++) {
            projection[index] = source.optInt(index);
        }
        return projection;
    }

    /**
     * Front keeps each column's tallest cell, side keeps each row's tallest cell, and top marks
     * occupied cells. For example, width 2, depth 2 and values [3,0,1,2] give front [3,2], side
     * [3,2] and top [1,0,1,1].
     */
    public static int[] computeProjection(JSONObject puzzle, JSONArray values, int viewIndex) {
        int width = puzzle.optInt("width");
        int depth = puzzle.optInt("depth");
        int[] result = new int[viewIndex == 0 ? width : viewIndex == 1 ? depth : width * depth];
        for (int index = 0; index < width * depth; index++) {
            // index % width is the column and index / width is the row. Missing entries read as 0
            // through optInt.
            int output = viewIndex == 0 ? index % width
                    : viewIndex == 1 ? index / width : index;
            result[output] = viewIndex == 2
                    ? (values.optInt(index) > 0 ? 1 : 0)
                    : Math.max(result[output], values.optInt(index));
        }
        return result;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        float scale = Math.max(1f, getResources().getConfiguration().fontScale);
        // Charts sit side by side only when the width fits two column widths grown by the font
        // scale; scale is at least 1, so small fonts never shrink that threshold.
        boolean stacked = width < dimension(R.dimen.zz_bv_column_width) * 2 * scale;
        chartContainer.setOrientation(stacked ? VERTICAL : HORIZONTAL);
        for (int index = 0; index < chartContainer.getChildCount(); index++) {
            LayoutParams params = (LayoutParams)chartContainer.getChildAt(index).getLayoutParams();
            // Side by side, width 0 with weight 1 splits the row evenly; stacked, each card takes
            // the full width with no weight.
            params.width = stacked ? MATCH_PARENT : 0;
            params.weight = stacked ? 0 : 1;
            int gap = dimension(R.dimen.zz_game_gap) / 2;
            params.setMargins(gap, gap, gap, gap);
        }
        // Layout params are changed before super.onMeasure so this same pass measures with the new
        // orientation and sizes.
        super.onMeasure(widthSpec, heightSpec);
    }

    public final int dimension(int id) { return getResources().getDimensionPixelSize(id); }

    public final String formatString(int id, Object... args) { return getContext().getString(id, args); }

    /**
     * Draws one projection, the goal or the current one, and exposes it to accessibility as a
     * content description.
     */
    public final class GridChartView extends View {
        public final boolean isGoal;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();

        public GridChartView(boolean isGoal) {
            super(BlockObservationView.this.getContext());
            this.isGoal = isGoal;
            setTag(isGoal ? "ct-view-goal" : "ct-view-current");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            float smallText = getResources().getDimension(R.dimen.zz_game_small_text);
            // The top view stacks one row of cells per depth row, so its wanted height grows with
            // depth; other views need one band of height.
            int layers = selectedIndex == 2 ? puzzle.optInt("depth") : 1;
            int desired = Math.max(dimension(R.dimen.zz_bv_chart_height),
                    Math.round(layers * (smallText * 2.8f + dimension(R.dimen.zz_game_gap))));
            setMeasuredDimension(
                    resolveSize(width, widthSpec),
                    resolveSize(desired, heightSpec));
        }

        /**
         * The goal chart uses projectView and the current chart projects the live values, both for
         * the selected view.
         */
        public final int[] computeValues() {
            if (isGoal) {
                return projectView(puzzle, selectedIndex);
            }
            return computeProjection(puzzle, currentValues, selectedIndex);
        }

        public final void setPaintColor(int color) {
            paint.setColor(getContext().getColor(color));
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Builds a spoken summary of every position, as height numbers or as present/empty in the
         * top view.
         */
        public void updateDescription() {
            StringBuilder description = new StringBuilder(
                    formatString(isGoal ? R.string.zz_bv_target : R.string.zz_bv_current));
            int[] values = computeValues();
            for (int index = 0; index < values.length; index++) {
                description.append(formatString(R.string.zz_bv_description, index + 1,
                        selectedIndex == 2
                                ? formatString(values[index] == 0
                                        ? R.string.zz_bv_empty
                                        : R.string.zz_bv_present)
                                : formatString(R.string.zz_bv_height, values[index])));
            }
            setContentDescription(description);
            // A view switch can change the desired height, which is why a relayout is requested as
            // well as a redraw.
            requestLayout();
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            int[] values = computeValues();
            float width = getWidth();
            float height = getHeight();
            float gap = dimension(R.dimen.zz_game_gap);
            float textSize = getResources().getDimension(R.dimen.zz_game_small_text);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // Grid cells are drawn with row 0 at the bottom, because y flips the row index, and
            // each cell is inset by half the gap on every side.
            if (selectedIndex == 2) {
                int columns = puzzle.optInt("width");
                int rows = puzzle.optInt("depth");
                float cellW = width / columns;
                float cellH = height / rows;
                for (int cell = 0; cell < values.length; cell++) {
                    int x = cell % columns;
                    int row = cell / columns;
                    int y = rows - 1 - row;
                    bounds.set(x * cellW + gap / 2f, y * cellH + gap / 2f,
                            (x + 1) * cellW - gap / 2f, (y + 1) * cellH - gap / 2f);
                    setPaintColor(values[cell] > 0 ? R.color.zz_workshop_teal : R.color.zz_game_soil);
                    canvas.drawRoundRect(bounds, gap, gap, paint);
                    setPaintColor(values[cell] > 0 ? R.color.zz_game_paper : R.color.zz_game_ink);
                    canvas.drawText(formatString(R.string.zz_bv_position, cell + 1),
                            bounds.centerX(), bounds.centerY() - textSize * 0.12f, paint);
                    canvas.drawText(formatString(values[cell] > 0
                                    ? R.string.zz_bv_present : R.string.zz_bv_empty),
                            bounds.centerX(), bounds.centerY() + textSize * 1.12f, paint);
                }
                return;
            }

            // The tallest limit sets how many slots each column shows, and it is never less than
            // 1, so the division below cannot divide by zero.
            JSONArray limits = puzzle.optJSONArray("limits");
            int maxHeight = 1;
            for (int index = 0; index < limits.length(); index++) {
                maxHeight = Math.max(maxHeight, limits.optInt(index));
            }
            float slotW = width / values.length;
            float available = height - textSize * 2.7f - gap;
            // Square cells are capped at 60% of a slot's width or by the vertical room per level.
            // For example, height 300, textSize 20, gap 10 and maxHeight 4 give (300-54-10)/4 =
            // 59, so with a slot 100 wide the cell is 59.
            float cell = Math.min(slotW * 0.6f, available / maxHeight);
            float baseline = height - textSize * 1.7f;
            for (int cellIndex = 0; cellIndex < values.length; cellIndex++) {
                float cx = (cellIndex + 0.5f) * slotW;
                for (int level = 0; level < maxHeight; level++) {
                    bounds.set(cx - cell * 0.46f, baseline - (level + 1) * cell + 1f,
                            cx + cell * 0.46f, baseline - level * cell - 1f);
                    setPaintColor(level < values[cellIndex] ? R.color.zz_workshop_teal : R.color.zz_game_soil);
                    canvas.drawRoundRect(bounds, gap * 0.3f, gap * 0.3f, paint);
                }
                setPaintColor(R.color.zz_game_ink);
                // The height label sits above the stack but is never drawn above y = textSize, so
                // it stays inside the view.
                canvas.drawText(String.valueOf(values[cellIndex]), cx,
                        Math.max(textSize, baseline - maxHeight * cell - gap / 2f), paint);
                canvas.drawText(formatString(R.string.zz_bv_position, cellIndex + 1),
                        cx, height - textSize * 0.35f, paint);
            }
        }
    }
}
