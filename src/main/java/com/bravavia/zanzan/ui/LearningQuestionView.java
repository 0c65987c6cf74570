/*
 * Renders one learning task from a task JSON and keeps the learner's answer in a separate, mutable
 * state JSON. The constructor restores any saved ordering, then buildContent picks one
 * presentation: a ChoiceQuestionView, a PuzzleGameView, a path grid, or a list of choice tiles,
 * optionally under a drawn VisualView header. Taps on tiles or grid cells write into state, fire
 * the callback, then clear and rebuild the whole view from state. isAnswered and isCorrect read
 * the same state, or defer to the puzzle view when one was built.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** 受控输入组件：所有交互最终回写同一个 state JSON。 */
public final class LearningQuestionView extends LinearLayout {

    /**
     * Fired after each accepted tap, once state has been updated and before the view is rebuilt.
     */
    public interface AnswerCallback { void onAnswered(); }

    public final JSONObject task;
    /**
     * Mutable answer record, shared with the child views built here. Keys used directly are
     * "answer", "order" and "cell".
     */
    public final JSONObject state;
    public final boolean readOnly;
    public final AnswerCallback callback;
    public final boolean interactive;
    /**
     * Passed only to ChoiceQuestionView; the other layouts never consult it.
     */
    public final java.util.function.BooleanSupplier enabledCheck;
    /**
     * Indices into the task's "choices" array, in tap order. Each index appears at most once
     * because tapping a listed index removes it.
     */
    public final List<Integer> selectedOrder = new ArrayList<>();
    /**
     * Set only when a PuzzleGameView is built. While non-null, isAnswered and isCorrect defer to
     * it.
     */
    public PuzzleGameView currentView;

    /**
     * Draws a small illustration from a colon-separated spec whose first field picks the picture
     * and whose later fields are integer parameters.
     */
    public static final class VisualView extends View {
        public final String[] p;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public VisualView(Context context, String spec) {
            super(context);
            p = spec.split(":");
            setContentDescription(spec);
        }
        /**
         * Parses field i as an int, so a missing or non-numeric field throws during drawing.
         */
        public int v(int i) { return Integer.parseInt(p[i]); }
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            // The paint is shared across draws, so each pass resets the colour and text size
            // before any branch uses them.
            paint.setColor(getContext().getColor(R.color.zz_quest_ink));
            paint.setTextSize(h * 0.14f);
            String t = p[0];
            paint.setStrokeWidth(Math.max(2, h * 0.018f));
            // The second field picks one of four fixed two-glyph scenes. Any value other than up,
            // down or front falls through to the last scene.
            if (t.equals("spatial")) {
                paint.setTextAlign(Paint.Align.CENTER);
                if (p[1].equals("up")) {
                    paint.setTextSize(h * 0.60f); canvas.drawText("\uD83C\uDF33", w * 0.50f, h * 0.96f, paint);
                    paint.setTextSize(h * 0.30f); canvas.drawText("\uD83D\uDC26", w * 0.50f, h * 0.30f, paint);
                } else if (p[1].equals("down")) {
                    paint.setColor(getContext().getColor(R.color.zz_quest_ink));
                    canvas.drawRect(w * 0.28f, h * 0.18f, w * 0.72f, h * 0.28f, paint);
                    canvas.drawRect(w * 0.28f, h * 0.18f, w * 0.32f, h * 0.85f, paint);
                    canvas.drawRect(w * 0.68f, h * 0.18f, w * 0.72f, h * 0.85f, paint);
                    paint.setTextSize(h * 0.36f); canvas.drawText("\uD83D\uDC1F", w * 0.50f, h * 0.88f, paint);
                } else if (p[1].equals("front")) {
                    paint.setTextSize(h * 0.80f); canvas.drawText("\uD83C\uDF33", w * 0.50f, h * 0.88f, paint);
                    paint.setTextSize(h * 0.45f); canvas.drawText("\uD83D\uDC30", w * 0.50f, h * 0.99f, paint);
                } else {
                    paint.setTextSize(h * 0.54f); canvas.drawText("\uD83D\uDC3B", w * 0.55f, h * 0.49f, paint);
                    paint.setTextSize(h * 0.85f); canvas.drawText("\uD83C\uDFE0", w * 0.50f, h * 0.98f, paint);
                }
                // Restores left alignment on the shared paint, because the axis and bars branches
                // rely on it on later draws.
                paint.setTextAlign(Paint.Align.LEFT);
                return;
            }
            // Fills a closed polygon with two peaks, using the fill style the paint has by
            // default.
            if (t.equals("mountain")) {
                Path path = new Path();
                path.moveTo(w * 0.12f, h * 0.85f); path.lineTo(w * 0.38f, h * 0.14f);
                path.lineTo(w * 0.57f, h * 0.57f); path.lineTo(w * 0.73f, h * 0.28f);
                path.lineTo(w * 0.92f, h * 0.85f); path.close();
                paint.setColor(getContext().getColor(R.color.zz_learning_green_light));
                canvas.drawPath(path, paint); return;
            }
            if (t.equals("water")) {
                // Draws three wave strokes at 25%, 50% and 75% of the height, then switches back
                // to FILL so other pictures still fill their shapes.
                paint.setStyle(Paint.Style.STROKE);
                for (int i = 0; i < 3; i++) {
                    Path path = new Path(); float y = h * (0.25f + i * 0.25f);
                    path.moveTo(w * 0.10f, y);
                    path.cubicTo(w * 0.35f, y - h * 0.18f, w * 0.65f, y + h * 0.18f, w * 0.90f, y);
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(Paint.Style.FILL); return;
            }
            if (t.equals("tree")) {
                canvas.drawRect(w * 0.47f, h * 0.40f, w * 0.53f, h * 0.94f, paint);
                paint.setColor(getContext().getColor(R.color.zz_learning_green_light));
                canvas.drawCircle(w * 0.50f, h * 0.35f, h * 0.30f, paint); return;
            }
            if (t.equals("size")) {
                for (int i = 0; i < 2; i++) {
                    float cx = i == 0 ? w * 0.28f : w * 0.72f;
                    // The XOR gives circles a big left shape and a small right one, and squares
                    // the reverse. With "circle", i=0 gives true^true=false and radius 0.36h,
                    // while i=1 gives 0.16h.
                    float s = i == 0 ^ p[1].equals("circle") ? h * 0.16f : h * 0.36f;
                    if (p[1].equals("circle")) canvas.drawCircle(cx, h * 0.5f, s, paint);
                    else canvas.drawRect(cx - s, h * 0.5f - s, cx + s, h * 0.5f + s, paint);
                }
            } else if (t.equals("take")) {
                // Draws "total" dots spaced evenly and crosses out the last "used" ones. For
                // example, 5 and 2 crosses out dots 3 and 4.
                int total = v(1), used = v(2);
                for (int i = 0; i < total; i++) {
                    float x = w * (i + 1f) / (total + 1f),
                            r = Math.min(h * 0.24f, w / 18f);
                    paint.setColor(getContext().getColor(R.color.zz_learning_green_light));
                    canvas.drawCircle(x, h * 0.5f, r, paint);
                    if (i >= total - used) {
                        paint.setColor(getContext().getColor(R.color.zz_quest_ink));
                        canvas.drawLine(x - r, h * 0.5f - r, x + r, h * 0.5f + r, paint);
                    }
                }
            } else if (t.equals("axis")) {
                canvas.drawLine(w * 0.08f, h * 0.6f, w * 0.92f, h * 0.6f, paint);
                // Field 1 is the end value, field 2 the number of intervals (expected > 0), and
                // field 3 the tick shown as "?". With 10:5:2 the labels are 0, 2, ?, 6, 8, 10,
                // because of integer division.
                for (int i = 0; i <= v(2); i++) {
                    float x = w * 0.08f + w * .84f * i / v(2);
                    canvas.drawLine(x, h * 0.52f, x, h * 0.68f, paint);
                    canvas.drawText(i == v(3) ? "?" : String.valueOf(v(1) * i / v(2)), x - 8, h * 0.85f, paint);
                }
            } else if (t.equals("bars")) {
                for (int i = 0; i < 3; i++) {
                    // Bar i is 0.07h tall per unit of field i+1, with its value above the bar and
                    // a fixed category label below.
                    float x = w * (0.20f + i) / 3f; float bh = h * 0.07f * v(i + 1);
                    canvas.drawRect(x, h * 0.75f - bh, x + w * 0.16f, h * 0.75f, paint);
                    canvas.drawText(String.valueOf(v(i + 1)), x, h * 0.72f - bh, paint);
                    paint.setTextSize(h * 0.12f); canvas.drawText(new String[]{"苹果",
                            "香蕉","梨"}[i], x, h * 0.95f, paint);
                }
            } else if (t.equals("compare")) {
                for (int side = 0; side < 2; side++) {
                    for (int i = 0; i < v(side + 1); i++) {
                        // Each side lays out its dots two per row, and i/2 is the row. For
                        // example, dot 3 on the left sits right of centre at x=.25w+.065w,
                        // y=.2h+.26h.
                        float x = (side == 0 ? .25f : .75f)*w+(i%2 - .5f)*w*.13f,
                                y = h*.2f+i/2*h*.26f;
                        paint.setColor(getContext().getColor(R.color.zz_learning_green_light));
                        canvas.drawCircle(x, y, Math.min(h*.095f, w*.04f), paint);
                    }
                }
            } else {
                // "groups" draws field 1 rows of field 2 dots each, and "count" draws one row of
                // field 1 dots. Any other type, including "sum", draws two rows sized by fields 1
                // and 2.
                int rows = t.equals("groups") ? v(1) : t.equals("count") ? 1 : 2;
                for (int row = 0; row < rows; row++) {
                    int n = t.equals("groups") ? v(2) : v(row + 1);
                    float y = h * (row + 0.5f) / rows;
                    for (int i = 0; i < n; i++) {
                        float x = w * (i + 1f) / (n + 1f),
                                radius = Math.min(h / (rows * 4f), w / 18f);
                        paint.setColor(getContext().getColor(R.color.zz_learning_green_light));
                        canvas.drawCircle(x, y, radius, paint);
                        if (t.equals("take") && row == 1) {
                            paint.setColor(getContext().getColor(R.color.zz_quest_ink));
                            canvas.drawLine(x-radius, y-radius, x+radius, y+radius, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults to non-interactive, so plain choices use the tile list rather than
     * ChoiceQuestionView.
     */
    public LearningQuestionView(Context context, JSONObject task, JSONObject state,
                                boolean readOnly, AnswerCallback callback) {
        this(context, task, state, readOnly, callback, false);
    }
    public LearningQuestionView(Context context, JSONObject task, JSONObject state,
                                boolean readOnly, AnswerCallback callback, boolean interactive) {
        // Supplies an enabled check that always returns true.
        this(context, task, state, readOnly, callback, interactive, () -> true);
    }
    public LearningQuestionView(Context context, JSONObject task, JSONObject state,
                                boolean readOnly, AnswerCallback callback,
                                boolean interactive,
                                java.util.function.BooleanSupplier enabledCheck) {
        super(context);
        this.task = task; this.state = state; this.readOnly = readOnly;
        this.callback = callback; this.interactive = interactive; this.enabledCheck =
                enabledCheck;
        setOrientation(VERTICAL);
        // Rebuilds selectedOrder from any saved "order" array, so a recreated view shows the
        // earlier picks and their ranks.
        JSONArray order = state.optJSONArray("order");
        if (order != null) for (int i = 0; i < order.length(); i++) {
            selectedOrder.add(order.optInt(i));
        }
        buildContent();
    }

    /**
     * Reports whether an answer is present: a non-negative "answer" for choice tasks, at least one
     * pick for order tasks, and a "cell" key for everything else.
     */
    public boolean isAnswered() {
        if (currentView != null) return currentView.hasProgress();
        String kind = task.optString("kind");
        if (kind.equals("choice")) return state.optInt("answer", -1) >= 0;
        if (kind.equals("order")) return !selectedOrder.isEmpty();
        return state.has("cell");
    }

    /**
     * A path task is correct when the current cell, or "start" if no move has been made, equals
     * "goal".
     */
    public boolean isCorrect() {
        if (currentView != null) return currentView.isSolved();
        String kind = task.optString("kind");
        if (kind.equals("path")) {
            return state.optInt("cell", task.optInt("start")) == task.optInt("goal");
        }
        if (kind.equals("order")) {
            JSONArray answer = task.optJSONArray("answerOrder");
            // Order tasks need the same length and the same index at every position. Missing
            // "answerOrder" counts as wrong.
            if (answer == null || answer.length() != selectedOrder.size()) return false;
            for (int i = 0; i < answer.length(); i++) {
                if (answer.optInt(i) != selectedOrder.get(i)) return false;
            }
            return true;
        }
        // With no saved answer the state side is -1, so an untouched choice task never matches.
        return state.optInt("answer", -1) == task.optInt("answer");
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(52) gives 143.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    public final TextView createChoiceButton(String label) {
        TextView button = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.zz_learning_button, this, false);
        button.setText(label);
        button.setTextColor(getContext().getColor(R.color.zz_fg_ink));
        button.setBackground(new TileDrawable(getContext(), 3));
        // The platform click sound is off; choice taps play AttachTracker instead.
        button.setSoundEffectsEnabled(false);
        return button;
    }

    /**
     * Turns JSON's checked exception into an unchecked one, so click lambdas can write state.
     */
    public final void putAnswer(String key, Object value) {
        try { state.put(key, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Builds the view from the current task and state. The branches are checked in order and the
     * first that matches returns, so their order decides precedence. Click handlers call this
     * again after removeAllViews.
     */
    public final void buildContent() {
        // The picture-choice path wins over everything else, including any visual header or puzzle
        // mode.
        if (interactive && PictureChoiceDrawable.hasMatchingChoices(task)) {
            String sample = task.optString("pictureSample242");
            if (!sample.isEmpty()) {
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(new ResourceDrawable(getContext(), sample));
                image.setTag("objective242-sample"); image.setContentDescription(task.optString("prompt"));
                addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(100)));
            }
            addView(new ChoiceQuestionView(getContext(), task, state, readOnly,
                            () -> callback.onAnswered(), enabledCheck),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        if (!task.optString("visual").isEmpty()) {
            String visual = task.optString("visual");
            // Specs matching a known type are drawn. Anything else is shown as a large text tile
            // instead.
            if (visual.matches("(count|compare|sum|take|groups|bars|axis|size|spatial):.*|mountain|water|tree")) {
                addView(new VisualView(getContext(), visual), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
            } else {
                if (visual.equals("mountain")) visual = "山峰 / mountain";
                else if (visual.equals("water")) visual = "河流 / river";
                else if (visual.equals("tree")) visual = "树木 / tree";
                TextView picture = createChoiceButton(visual);
                picture.setTextSize(28); addView(picture);
            }
        }
        String kind = task.optString("kind");
        // Interactive plain choices with no puzzle mode go to ChoiceQuestionView. Non-interactive
        // ones fall through to the tile list below.
        if (interactive && kind.equals("choice") && PuzzleGameView.resolveMode(task).isEmpty()) {
            addView(new ChoiceQuestionView(getContext(), task, state, readOnly,
                            () -> callback.onAnswered(), enabledCheck),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        // Puzzle modes are only built when editable. In read-only mode a puzzle task falls through
        // to the path or tile layout.
        if (!readOnly && !PuzzleGameView.resolveMode(task).isEmpty()) {
            addView(currentView = new PuzzleGameView(getContext(), task, state,
                            () -> callback.onAnswered()),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        if (kind.equals("path")) { buildPathGrid(); return; }

        JSONArray choices = task.optJSONArray("choices");
        if (choices == null) return;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < choices.length(); i++) order.add(i);
        // The shuffle is seeded with the task id's hash, so every rebuild after a tap gives the
        // same order. Only read-only order tasks keep the original order, numbered index+1.
        if (!readOnly || !kind.equals("order")) Collections.shuffle(order,
                new Random(task.optString("id").hashCode()));

        // A row layout needs a choice task, at most five choices, and a font scale of at most 1.3.
        // The loop below also requires every label to be at most two code points.
        boolean horizontal = kind.equals("choice") && choices.length() <= 5
                && getResources().getConfiguration().fontScale <= 1.3f;
        for (int i = 0; i < choices.length(); i++) {
            if (choices.optString(i).codePointCount(0, choices.optString(i).length()) > 2) horizontal = false;
        }
        // An art grid is only used for choice tasks with at most three choices, each accepted by
        // isActionWord. It overrides the label-length rule.
        boolean artGrid = kind.equals("choice") && choices.length() <= 3;
        // 不超过三个且都有插画的选项改用横排插画卡片。
        for (int i = 0; i < choices.length(); i++) if (!ArtDrawable.isActionWord(choices.optString(i))) artGrid = false;
        if (artGrid) horizontal = true;
        LinearLayout holder = new LinearLayout(getContext());
        holder.setOrientation(horizontal ? HORIZONTAL : VERTICAL);
        addView(holder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (final int index : order) {
            final String text = choices.optString(index);
            TextView button = createChoiceButton(text); button.setTag(index);
            // Prefixes the original position, which is also the expected order, for review.
            if (readOnly && kind.equals("order")) button.setText(index + 1 + " · " + text);
            boolean selected;
            if (kind.equals("order")) {
                // An already-picked index shows its 1-based rank, for example "2 · label" for the
                // second pick.
                int rank = selectedOrder.indexOf(index);
                if (rank >= 0) button.setText((rank + 1) + " · " + text);
                selected = selectedOrder.contains(index);
            } else {
                selected = state.optInt("answer", -1) == index;
            }
            if (selected) {
                button.setBackground(new GamePieceDrawable(getContext(), 2));
                button.setTextColor(getContext().getColor(R.color.zz_quest_light));
            }
            // Marks the correct choice with a tick in review.
            if (readOnly && kind.equals("choice") && index == task.optInt("answer")) {
                button.setText("✓ " + text);
            }
            if (artGrid) {
                Drawable art = new ArtDrawable(getContext(), text);
                int width = getResources().getDimensionPixelSize(R.dimen.zz_learning_choice_art_width),
                        height = getResources().getDimensionPixelSize(R.dimen.zz_learning_choice_art_height);
                art.setBounds(0, 0, width, height);
                button.setCompoundDrawables(null, art, null, null);
                button.setContentDescription(text);
                // In art mode the label is replaced by a tick, a dot or nothing, while the
                // accessibility text keeps the full label.
                button.setText(readOnly && index == task.optInt("answer") ? "✓" : (selected ? "●" : ""));
            }
            button.setSelected(selected);
            button.setEnabled(!readOnly);
            button.setOnClickListener(clicked -> {
                if (kind.equals("order")) {
                    // Removes by value, because remove(int) would remove by position. Toggling
                    // lets a learner undo a pick.
                    if (selectedOrder.contains(index)) selectedOrder.remove(Integer.valueOf(index));
                    else selectedOrder.add(index);
                    putAnswer("order", new JSONArray(selectedOrder));
                } else {
                    putAnswer("answer", index);
                }
                // The callback runs before the rebuild, so it sees updated state. The sound only
                // plays while attached.
                callback.onAnswered();
                if (isAttachedToWindow()) AttachTracker.play(getContext(), 0);
                // Rebuilds everything from state to refresh selection, ranks and marks.
                removeAllViews(); buildContent();
            });
            LinearLayout.LayoutParams params = horizontal ? new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(horizontal ? dp(2) : 0, dp(4), horizontal ? dp(2) : 0, dp(4));
            holder.addView(button, params);
        }
        if (kind.equals("order")) {
            TextView hint = createChoiceButton(getContext().getString(R.string.zz_tasks_order_tip));
            hint.setEnabled(false); addView(hint);
        }
    }

    /**
     * Draws a size-by-size grid (default 4) whose cells are numbered row*size+col. For example, at
     * size 4, index 6 is row 1, column 2.
     */
    public final void buildPathGrid() {
        int size = task.optInt("size", 4);
        // The marker shows the saved cell, or "start" before the first move.
        final int start = state.optInt("cell", task.optInt("start")), goal = task.optInt("goal");
        JSONArray blocked = task.optJSONArray("blocked");
        for (int row = 0; row < size; row++) {
            LinearLayout lineLayout = new LinearLayout(getContext());
            addView(lineLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int col = 0; col < size; col++) {
            final int index = row * size + col; boolean wall = false;
            // Linear scan of "blocked". A listed index becomes a wall.
            for (int i = 0; blocked != null && i < blocked.length(); i++) if (blocked.optInt(i) == index) wall = true;
            TextView cell = createChoiceButton(wall ? "■" : index == start ? "●" : index == goal ? "⌂" : "·");
            cell.setContentDescription(getContext().getString(R.string.zz_tasks_grid_cell, row + 1, col + 1)
                    + " " + (wall ? getContext().getString(R.string.zz_tasks_wall)
                    : index == goal ? getContext().getString(R.string.zz_tasks_goal) : ""));
            // Walls are never clickable, so they can't be entered. Read-only mode disables every
            // cell.
            cell.setEnabled(!wall && !readOnly);
            cell.setOnClickListener(clicked -> {
                int current = state.optInt("cell", task.optInt("start"));
                // Manhattan distance on the grid. On a 4-wide grid, 5→6 gives 0+1=1 and is
                // allowed, while 5→10 gives 1+1=2 and is ignored.
                int distance = Math.abs(current / size - index / size)
                        + Math.abs(current % size - index % size);
                // 只能走到上下左右相邻的格子。
                if (distance != 1) return;
                putAnswer("cell", index); callback.onAnswered();
                removeAllViews(); buildPathGrid();
            });
            // Each cell is 52dp tall and shares the row width equally.
            lineLayout.addView(cell, new LayoutParams(0, dp(52), 1f));
        }
        }
    }

    /**
     * Registers with AttachTracker while attached and unregisters on detach, so the acquire and
     * release calls stay paired.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AttachTracker.acquire(getContext(), this);
    }

    @Override public void onDetachedFromWindow() {
        AttachTracker.release(this);
        super.onDetachedFromWindow();
    }
}
