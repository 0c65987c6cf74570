/*
 * Builds the scheduling puzzle as a vertical layout whose state is the session's 12-slot array.
 * Every edit copies that array, changes slots and hands it to commit, which asks the session to
 * accept it and then rebuilds. rebuild either refreshes a ScheduleStageView, when the scenario
 * sets visualSchedule368, or recreates the option list and a drawn timeline. It reveals task
 * controls only after the source is opened, and audits only after a replay code matches. A replay
 * runs a timed sweep whose callbacks are discarded once the generation number moves on. The static
 * checks judge any state array without the view.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduling puzzle. State slots: 0 source opened, 1-3 task starts, 4-6 duration choices,
 * 7 replay code, 8-10 audit answers, 11 confirmed.
 */
public final class BoardUpdater extends LinearLayout {
    public final EarlySortView.EarlySortHost session;
    public final JSONObject scenario;
    public ScheduleStageView boardView;
    public ScheduleBoardView board;
    /**
     * Task index 0 to 2 whose start and length options are shown and edited.
     */
    public int selectedTask;
    public boolean enabled;
    public boolean replaying;
    /**
     * Bumped on every replay start, cancel and finish; callbacks compare the run number they
     * captured and ignore themselves once it differs.
     */
    public int generation;
    /**
     * Array instance the running replay was started on, compared by identity rather than content.
     */
    public JSONArray lastPlan;
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * Cache key of the last rebuild; cancelReplay resets it to "" so the next rebuild always
     * redraws.
     */
    public String stateKey = "";
    /**
     * Sweep position in timeline lanes; -1 hides the line.
     */
    public float highlightX = -1;

    public BoardUpdater(Context context, JSONObject scenario, EarlySortView.EarlySortHost session) {
        super(context);
        this.scenario = scenario; this.session = session;
        setOrientation(VERTICAL);
        rebuild();
    }

    public void rebuild() {
        // Identity check: any new array returned by the session during a replay counts as a
        // changed plan and stops the replay.
        if (replaying && getState() != lastPlan) cancelReplay();
        enabled = session.isInteractive() && !replaying;
        String key = getState() + ":" + enabled + ":" + replaying + ":" + selectedTask;
        // Skips recreating the views when state, flags and selection all match the previous build.
        if (key.equals(stateKey)) return;
        stateKey = key;
        if (scenario.optBoolean("visualSchedule368")) {
            // The stage view is created once and afterwards only refreshed.
            if (boardView == null) {
                setPadding(0, 0, 0, 0);
                setBackground(null);
                removeAllViews();
                boardView = new ScheduleStageView(getContext(), this);
                addView(boardView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            boardView.refresh();
            return;
        }
        removeAllViews();
        JSONArray state = getState();
        addOption(this, getString5(R.string.zz_sc83_source), "sc-source", this::onSourceClicked, false);
        // Until slot 0 is 1, only the source option is shown.
        if (state.optInt(0) != 1) return;
        addView(addLabel(scenario.optString("scenario")));
        JSONArray taskEdges = scenario.optJSONArray("scheduleEdges");
        JSONArray scheduleTasks = scenario.optJSONArray("scheduleTasks");
        // Each edge is a pair of task indices shown as "first → second".
        for (int i = 0; i < taskEdges.length(); i++) {
            JSONArray edge = taskEdges.optJSONArray(i);
            addView(addLabel(scheduleTasks.optJSONObject(edge.optInt(0)).optString("name")
                    + " → " + scheduleTasks.optJSONObject(edge.optInt(1)).optString("name")));
        }
        board = new ScheduleBoardView(getContext());
        board.setTag("sc-board");
        board.setContentDescription(scenario.optString("scenario")
                + " " + getString5(R.string.zz_sc83_minutes, planFinish(scenario, state) * 5));
        addView(board, new LayoutParams(MATCH_PARENT, dimenPx(R.dimen.zz_sc83_board)));
        JSONArray tasks = scenario.optJSONArray("scheduleTasks");
        for (int i = 0; i < 3; i++) {
            int task = i;
            addOption(this, tasks.optJSONObject(task).optString("name"), "sc-task:" + task,
                             () -> { selectedTask = task; rebuild(); }, selectedTask == task);
        }
        addView(addLabel(getString5(R.string.zz_sc83_start)));
        LinearLayout row = null;
        // Six start choices, 0 to 25 minutes, in rows of three; a new row starts at choices 0 and
        // 3.
        for (int start = 0; start < 6; start++) {
            if (start % 3 == 0) row = newRow();
            int value = start;
            addOption(row, String.valueOf(start * 5), "sc-start:" + value,
                             () -> setStart(selectedTask, value), state.optInt(selectedTask + 1) == value);
        }
        JSONArray durations = tasks.optJSONObject(selectedTask).optJSONArray("durations");
        addView(addLabel(getString5(R.string.zz_sc83_length)));
        for (int i = 0; i < durations.length(); i++) {
            int option = i;
            addOption(this, getString5(R.string.zz_sc83_minutes, durations.optInt(option) * 5),
                             "sc-length:" + option, () -> setLength(selectedTask, option),
                             state.optInt(selectedTask + 4) == option);
        }
        addOption(this, getString5(replaying ? R.string.zz_sc83_replaying : R.string.zz_sc83_replay),
                         "sc-replay", this::replay, false);
        // Audits appear only when slot 7 holds the code of the current starts and durations, that
        // is, after a replay finished on this exact plan.
        if (state.optInt(7) != encodeState(state)) return;
        String[] audits = getResources().getStringArray(R.array.zz_sc83_audits);
        for (int i = 0; i < 3; i++) {
            int auditIndex = i; addView(addLabel(audits[auditIndex]));
            LinearLayout answers = newRow();
            for (int i2 = 0; i2 < 2; i2++) {
                int choice = i2;
                addOption(answers, getString5(choice == 0 ? R.string.zz_sc83_no : R.string.zz_sc83_yes),
                                  "sc-audit:" + auditIndex + ":" + choice,
                                  () -> setAudit(auditIndex, choice), state.optInt(auditIndex + 8) == choice);
            }
        }
        addOption(this, getString5(R.string.zz_sc83_confirm), "sc-confirm", this::confirm, false);
    }

    /**
     * Opens the source and reads the scenario aloud, but only if the commit succeeded.
     */
    public boolean onSourceClicked() {
        if (!canEdit()) return false;
        JSONArray next = copyState();
        setSlot(next, 0, 1);
        boolean ok = commit(next);
        if (ok) session.speak(scenario.optString("scenario"));
        return ok;
    }

    /**
     * Changing a start invalidates the replay code, the audit answers and the confirmation through
     * clearSlots.
     */
    public boolean setStart(int task, int start) {
        if (!canEdit() || getState().optInt(0) != 1
                || task < 0 || task > 2 || start < 0 || start > 5) return false;
        JSONArray next = copyState();
        setSlot(next, task + 1, start);
        clearSlots(next);
        return commit(next);
    }

    /**
     * The length is an index into the task's durations array, bounded by that array's size.
     */
    public boolean setLength(int task, int length) {
        if (!canEdit() || getState().optInt(0) != 1 || task < 0 || task > 2
                || length < 0 || length >= scenario.optJSONArray("scheduleTasks").optJSONObject(task)
                .optJSONArray("durations").length()) return false;
        JSONArray next = copyState();
        setSlot(next, task + 4, length);
        clearSlots(next);
        return commit(next);
    }

    /**
     * Audit answers are accepted only while the replay code matches; any answer withdraws an
     * earlier confirmation.
     */
    public boolean setAudit(int constraint, int answer) {
        if (!canEdit() || constraint < 0 || constraint > 2 || answer < 0
                || answer > 1 || getState().optInt(7) != encodeState(getState())) return false;
        JSONArray next = copyState();
        setSlot(next, constraint + 8, answer);
        setSlot(next, 11, 0);
        return commit(next);
    }

    /**
     * An incomplete plan announces the repair hint instead of confirming.
     */
    public boolean confirm() {
        if (!canEdit()) return false;
        if (!isComplete(scenario, getState())) { reportRepair(); return false; }
        JSONArray next = copyState();
        setSlot(next, 11, 1);
        return commit(next);
    }

    /**
     * Needs all three starts set. It clears the old code first, and if the session rejects that
     * commit no replay starts.
     */
    public boolean replay() {
        if (!canEdit()) return false;
        if (!hasValidStarts(getState())) { reportRepair(); return false; }
        JSONArray next = copyState();
        clearSlots(next);
        if (!commit(next)) return false;
        cancelReplay();
        replaying = true;
        JSONArray snapshot = getState();
        lastPlan = snapshot;
        // The new generation identifies this run; the snapshot is taken after the commit so the
        // completion check compares against the committed array.
        int run = ++generation;
        rebuild();
        // After 2400 the completion runs: a stale run returns; otherwise the generation is bumped
        // so late progress callbacks stop. If the state array is unchanged, slot 7 receives the
        // plan code, and that commit rebuilds.
        scheduler.schedule(2400, new BoundValueConsumer(this, run, snapshot), () -> {
            if (run != generation) return;
            generation++;
            replaying = false;
            highlightX = -1;
            // A finished replay of the current plan records its code in slot 7.
            if (session.isInteractive() && getState() == snapshot) {
                JSONArray finished = copyState();
                setSlot(finished, 7, encodeState(finished));
                commit(finished);
                return;
            }
            rebuild();
        });
        return true;
    }

    /**
     * Stops the scheduler and makes every pending callback stale by bumping the generation.
     */
    public void cancelReplay() {
        if (boardView != null) { boardView.clearPress(); }
        generation++; replaying = false; scheduler.stop(); highlightX = -1; stateKey = "";
    }

    /**
     * Resets the replay code and audits to -1 and the confirmation to 0, the same values
     * isWellFormed expects when no code is recorded.
     */
    public void clearSlots(JSONArray state) {
        for (int slot = 7; slot <= 10; slot++) setSlot(state, slot, -1);
        setSlot(state, 11, 0);
    }

    /**
     * An identical state counts as success without asking the session; the view is rebuilt either
     * way.
     */
    public boolean commit(JSONArray state) {
        boolean changed = state.toString().equals(getState().toString())
                || session.tryCommit(state);
        rebuild(); return changed;
    }

    public void reportRepair() {
        session.speakFlush(scenario.optString("repair"), true);
        session.speak(scenario.optString("repair"));
    }

    /**
     * Same condition rebuild stores in enabled for the options.
     */
    public boolean canEdit() { return session.isInteractive() && !replaying; }
    public JSONArray getState() { return session.values(); }
    public void setSlot(JSONArray state, int slot, int value) { EarlySortView.putValue(state, slot, value); }
    public JSONArray copyState() { return PlayLabWorkshopView.copyArray(getState()); }
    public LinearLayout newRow() { LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false); addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return row; }
    public TextView addLabel(String text) {
        TextView view = new TextView(getContext()); view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sc83_text));
        int gap = dimenPx(R.dimen.zz_game_gap); view.setPadding(gap, gap, gap, gap); return view; }
    /**
     * Options added directly to this layout span the full width; options added to a row share its
     * width by equal weight.
     */
    public TextView addOption(LinearLayout parent, String text, String tag, Runnable action, boolean selected) {
        TextView option = addLabel(text);
        option.setTag(tag); option.setFocusable(true); option.setMinHeight(dimenPx(R.dimen.zz_sc83_touch));
        option.setBackground(new ButtonBackground(option, false));
        option.setSelected(selected); option.setEnabled(enabled);
        option.setGravity(android.view.Gravity.CENTER);
        option.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(
                parent == this ? MATCH_PARENT : 0, WRAP_CONTENT, parent == this ? 0 : 1);
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin); parent.addView(option, params);
        return option;
    }
    public int dimenPx(int id) { return getResources().getDimensionPixelSize(id); }

    /** Mixed-radix code of the start (base 7) and duration (base 3) slots. */
    public static int encodeState(JSONArray state) {
        int code = 0, scale = 1;
        for (int slot = 1; slot < 7; slot++) {
            code += (state.optInt(slot) + 1) * scale;
            scale *= slot < 4 ? 7 : 3;
        }
        return code;
    }

    /**
     * Rejects any array that could not arise from the editing methods: wrong length, non-integers,
     * out-of-range slots or inconsistent progress.
     */
    public static boolean isWellFormed(JSONObject scenario, JSONArray state) {
        if (state == null || state.length() != 12) return false;
        for (int slot = 0; slot < 12; slot++) {
            Object value = state.opt(slot);
            // A value such as 1.5 fails because its double value differs from the truncated
            // optInt.
            if (!(value instanceof Number)
                    || ((Number) value).doubleValue() != state.optInt(slot)) return false;
            int raw = state.optInt(slot);
            if (slot == 0 || slot == 11) { if (raw < 0 || raw > 1) return false; }
            else if (slot <= 3) { if (raw < -1 || raw > 5) return false; }
            else if (slot <= 6) { if (raw < 0 || raw
                    >= scenario.optJSONArray("scheduleTasks").optJSONObject(slot - 4)
                    .optJSONArray("durations").length()) return false; }
            else if (slot == 7) { if (raw < -1 || raw > 6 * (1 + 7 + 49) + 3 * 7 * 7 * 7 * (1 + 3 + 9)) return false; }
            else if (raw < -1 || raw > 1) return false;
        }
        // With the source closed, starts must be unset (-1) and duration indices 0.
        if (state.optInt(0) == 0) for (int slot = 1; slot <= 6; slot++)
            if (state.optInt(slot) != (slot <= 3 ? -1 : 0)) return false;
        if (state.optInt(7) != -1
                && (!hasValidStarts(state) || state.optInt(0) != 1
                || state.optInt(7) != encodeState(state))) return false;
        if (state.optInt(7) == -1) for (int slot = 8; slot <= 10; slot++)
            if (state.optInt(slot) != -1) return false;
        // A confirmation flag is only valid on a complete plan.
        return state.optInt(11) == 0 || isComplete(scenario, state);
    }

    /**
     * Besides a matching replay code, edge order and the deadline, the first two audit answers
     * must be yes. The third must say yes exactly when some tasks overlap.
     */
    public static boolean isComplete(JSONObject scenario, JSONArray state) {
        return state.optInt(0) == 1 && hasValidStarts(state)
                && state.optInt(7) == encodeState(state)
                && respectsEdges(scenario, state)
                && planFinish(scenario, state) <= scenario.optInt("scheduleDeadline")
                && (!scenario.optBoolean("parallelRequired")
                || hasOverlap(scenario, state))
                && state.optInt(8) == 1 && state.optInt(9) == 1
                && state.optInt(10) == (hasOverlap(scenario, state) ? 1 : 0);
    }

    public static boolean isSolved(JSONObject scenario, JSONArray state) {
        return isWellFormed(scenario, state) && isComplete(scenario, state)
                && state.optInt(11) == 1;
    }

    /**
     * For each edge, the first task must end no later than the second starts. For example, start 1
     * with duration 2 ends at 3, which breaks an edge to a task starting at 2.
     */
    public static boolean respectsEdges(JSONObject scenario, JSONArray state) {
        JSONArray edges = scenario.optJSONArray("scheduleEdges");
        for (int i = 0; i < edges.length(); i++) { JSONArray edge = edges.optJSONArray(i);
            int from = edge.optInt(0); int to = edge.optInt(1);
            if (state.optInt(from + 1) + taskDuration(scenario, state, from)
                    > state.optInt(to + 1)) return false; }
        return true;
    }

    public static int taskDuration(JSONObject scenario, JSONArray state, int task) {
        return scenario.optJSONArray("scheduleTasks").optJSONObject(task)
                .optJSONArray("durations").optInt(state.optInt(task + 4));
    }

    /**
     * Latest end among the three tasks, in lanes.
     */
    public static int planFinish(JSONObject scenario, JSONArray state) {
        int finish = 0; for (int task = 0; task < 3; task++)
            finish = Math.max(finish, state.optInt(task + 1)
                    + taskDuration(scenario, state, task));
        return finish;
    }

    /**
     * Checks each pair once; intervals are half-open, so [0,2) and [2,3) touching at 2 do not
     * overlap.
     */
    public static boolean hasOverlap(JSONObject scenario, JSONArray state) {
        for (int left = 0; left < 3; left++) for (int right = 0; right < left; right++)
            if (Math.max(state.optInt(left + 1), state.optInt(right + 1))
                    < Math.min(state.optInt(left + 1) + taskDuration(scenario, state, left),
                    state.optInt(right + 1) + taskDuration(scenario, state, right))) return true;
        return false;
    }

    public static boolean hasValidStarts(JSONArray state) {
        return state.optInt(1) >= 0 && state.optInt(2) >= 0 && state.optInt(3) >= 0;
    }

    public String getPrompt() { return scenario.optString("displayPrompt"); }

    public String getString5(int id, Object... args) { return getContext().getString(id, args); }

    @Override public void onDetachedFromWindow() { cancelReplay(); super.onDetachedFromWindow(); }

    /**
     * Ignores progress from a stale run, from a non-interactive session or after the state
     * changed. Progress is scaled by the 8 timeline lanes, so 0.5 places the sweep at lane 4.
     */
    public static void onHighlightChanged(BoardUpdater updater, int expected, JSONArray snapshot, Float progress) {
        if (expected != updater.generation
                || !updater.session.isInteractive() || updater.getState() != snapshot) return;
        updater.highlightX = progress * 8;
        if (updater.boardView != null) updater.boardView.timeline.invalidate();
        else if (updater.board != null) updater.board.invalidate();
    }

    /**
     * Draws the timeline: 8 lanes of 5 minutes between 14% and 94% of the width, one row per task,
     * the deadline line, axis labels every 10 minutes and the replay sweep.
     */
    public final class ScheduleBoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public ScheduleBoardView(Context context) { super(context); }
        public int getColor7(int id) { return getContext().getColor(id); }
        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas); float width = getWidth(), height = getHeight();
            float left = width * .14f, right = width * .94f, lane = (right - left) / 8;
            JSONArray state = getState(); paint.setColor(getColor7(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            paint.setStrokeWidth(2);
            for (int tick = 0; tick <= 8; tick++) { float x = left + tick * lane;
                paint.setColor(getColor7(R.color.zz_game_ink)); paint.setAlpha(35);
                canvas.drawLine(x, height * .09f, x, height * .77f, paint); }
            paint.setAlpha(255); paint.setTextSize(dimenPx(R.dimen.zz_sc83_axis));
            for (int task = 0; task < 3; task++) {
                float y = height * (.15f + task * .22f);
                paint.setColor(getColor7(R.color.zz_game_ink));
                canvas.drawText(Integer.toString(task + 1), width * .035f, y + height * .095f, paint);
                int start = state.optInt(task + 1);
                // An unset start of -1 draws no bar.
                if (start >= 0) { float x = left + start * lane,
                    span = taskDuration(scenario, state, task) * lane;
                paint.setColor(getColor7(task == 0 ? R.color.zz_sort_yellow
                        : task == 1 ? R.color.zz_fg_green : R.color.zz_game_ink));
                canvas.drawRoundRect(x, y, x + span, y + height * .13f, 8, 8, paint); }
            }
            paint.setColor(getColor7(R.color.zz_game_ink)); paint.setStrokeWidth(4);
            float deadline = left + scenario.optInt("scheduleDeadline") * lane;
            canvas.drawLine(deadline, height * .06f, deadline, height * .78f, paint);
            // The label position is clamped so the last label does not run past the right edge.
            for (int tick = 0; tick <= 8; tick += 2) { String label = Integer.toString(tick * 5);
                canvas.drawText(label, Math.min(width - paint.measureText(label),
                                tick * lane + left - paint.measureText(label) / 2), height * .87f, paint); }
            String deadlineText = getString5(R.string.zz_sc83_deadline, scenario.optInt("scheduleDeadline") * 5);
            canvas.drawText(deadlineText, (width - paint.measureText(deadlineText)) / 2, height * .985f, paint);
            if (highlightX >= 0) { paint.setColor(getColor7(R.color.zz_fg_green)); paint.setStrokeWidth(6);
                float x = left + highlightX * lane;
                canvas.drawLine(x, height * .09f, x, height * .77f, paint); }
        }
    }

}
