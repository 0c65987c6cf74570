/*
 * Runs a grid route puzzle across the rounds of a level JSON: the player extends a path from a
 * start cell through adjacent cells, collecting stops in order, taking the key before entering the
 * gate and staying within an optional step budget. All progress lives in the roundData JSON. Each
 * action edits it, calls recomputeRoute to replay the trail through routeFrom and blockReason into
 * a RouteState, then calls commitState, which saves a copy through the host and rolls back to the
 * earlier snapshot if saving fails. refreshView then redraws the texts, rebuilds the board when
 * the round changes and mirrors the route into cellState, the object handed to the board. A timed
 * replay writes growing trail prefixes into the same cellState, and a generation counter cancels
 * stale replay steps.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 路线玩法：在棋盘上沿相邻格子走出路线，按顺序收集星星、拿钥匙开门，最终抵达终点。
 */
public final class RouteGameView extends LinearLayout {
    /**
     * Cap on trail entries: blockReason refuses any move once the trail holds this many cells, so
     * a route has at most 255 steps.
     */
    private static final int MAX_TRAIL = 256;
    /**
     * Level definition whose "rounds" array holds each round's size, start, goal, stops, key,
     * gate, blocked, mud and budget data; it is only read.
     */
    private final JSONObject level;
    private final GameSaver.SortGameHost host;
    private final DragController workshop;
    /**
     * Saved progress: "round", "trail", optional "restartTrail", "roundPassed", "completed" and
     * "help". It is replaced wholesale when a save fails.
     */
    private JSONObject roundData;
    /**
     * Route derived from roundData by recomputeRoute; it is never edited directly, only rebuilt
     * from the trail.
     */
    private RouteState state;
    private RouteBoardView board;
    /**
     * Frame holding the board; it is kept across rounds while the board inside it is swapped.
     */
    private BoardFrame routeBoard;
    private TextView replayButton;
    private SortVoicePresenter voice;
    private boolean detached;
    private boolean windowFocused = true;
    private boolean replaying;
    /**
     * Incremented on each replay start and stop; a queued replay step runs only if its captured
     * value still matches.
     */
    private int replayGeneration;
    private int replayIndex;
    private JSONArray replayTrail;
    /**
     * Round index the current board was built for; -1 forces the first refreshView to build one.
     */
    private int renderedRound = -1;
    /**
     * Mutable snapshot of cell, trail, key and star progress, given to the board at construction;
     * refreshView fills it from the real route and replayStep overwrites it with replayed
     * prefixes.
     */
    private final JSONObject cellState = new JSONObject();
    /**
     * Used only for replay steps, which is why stopReplay can clear all of its callbacks at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RouteGameView(Context context, JSONObject loadedLevel, JSONObject stored,
            GameSaver.SortGameHost gameHost) {
        super(context);
        level = loadedLevel;
        // Worked on as a copy, so edits never touch the caller's stored object.
        roundData = copyJson(stored);
        host = gameHost;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        workshop = new DragController(this, "routes");
        // A stored round outside the level's range discards all saved progress; optInt then yields
        // round 0 and recomputeRoute starts a fresh trail at that round's start cell.
        if (roundData.optInt("round") < 0 || roundData.optInt("round") >= level.optJSONArray("rounds").length())
            roundData = new JSONObject();
        // Runs before any view exists so that state and trail are valid for the listeners and for
        // the first refreshView at the end of the constructor.
        recomputeRoute();
        if (!currentRound().optBoolean("visualRoute236"))
            workshop.bindPractice("route", this::canInteract);
        findViewById(R.id.workshop_check).setOnClickListener(view -> submit());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undo());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> restart());
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (!canInteract()) return;
            // The hint is recorded as a "help" flag in saved progress; the tip is shown only if
            // that save succeeds.
            JSONObject before = copyJson(roundData);
            putState("help", Boolean.TRUE);
            if (commitState(before, false))
                workshop.showTip(legendText() + "\n\n"
                        + currentRound().optString("explanation"));
        });
        findViewById(R.id.workshop_hear).setOnClickListener(view -> {
            if (!canInteract()) return;
            if (voice != null) voice.startListening(currentRound().optString("prompt"));
            else showFeedback(getText(R.string.zz_sort_voice_missing));
        });
        LinearLayout stage = findViewById(R.id.workshop_stage);
        // Status line under the rule text; refreshView and replayStep write into it through its
        // id.
        TextView status = new TextView(context);
        status.setId(R.id.route_status);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        status.setTextColor(context.getColor(R.color.zz_game_ink));
        status.setGravity(Gravity.CENTER_VERTICAL);
        // The visual variant shows a single-line step label, so only the other layout reserves two
        // lines.
        status.setMinLines(currentRound().optBoolean("visualRoute236") ? 1 : 2);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        stage.addView(status, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        routeBoard = new BoardFrame();
        routeBoard.setId(R.id.route_board);
        stage.addView(routeBoard, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView hint = new TextView(context);
        hint.setText(R.string.zz_rx_gesture);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        hint.setTextColor(context.getColor(R.color.zz_game_accent));
        hint.setGravity(Gravity.CENTER);
        hint.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_rx_tip));
        stage.addView(hint, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (currentRound().optBoolean("visualRoute236"))
            hint.setVisibility(GONE);
        // Toggles replay; refreshView sets its label and enabled state and, for the visual
        // variant, its icon and square size.
        replayButton = new TextView(context);
        replayButton.setTag("route-replay");
        replayButton.setGravity(Gravity.CENTER);
        replayButton.setTextColor(context.getColor(R.color.zz_game_ink));
        replayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        workshop.styleButtonView(replayButton);
        replayButton.setFocusable(true);
        replayButton.setOnClickListener(view -> toggleReplay());
        stage.addView(replayButton, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Passing -1 draws the board without a move animation.
        refreshView(-1);
    }

    /**
     * Starts or stops the animated replay of the current trail; starting needs at least one step
     * taken and an interactive view.
     */
    private void toggleReplay() {
        if (replaying) { stopReplay(); return; }
        if (!canInteract() || state.trail.length() < 2) return;
        if (voice != null) voice.stopListening();
        showFeedback("");
        replaying = true;
        // Works on a copy so that a save or rollback of the real trail during playback cannot
        // change the replayed path.
        replayTrail = PlayLabWorkshopView.copyArray(state.trail);
        replayIndex = 0;
        // The pre-incremented value tags this replay; an older chain of posted steps sees a
        // mismatch and ends.
        int generation = ++replayGeneration;
        // replaying is already true, so this refresh disables the cells and buttons and shows the
        // stop label.
        refreshView(-1);
        replayStep(generation);
    }

    /**
     * Shows one replay frame and schedules the next: frame i rebuilds the route from the first i+1
     * trail cells. For a trail [0,1,2] it shows frames 0, 1 and 2, 420 ms apart, then the next
     * call finds replayIndex 3 and stops.
     */
    private void replayStep(int generation) {
        if (generation != replayGeneration || !replaying) return;
        if (detached || !host.isActive()) { stopReplay(); return; }
        if (replayIndex >= replayTrail.length()) { stopReplay(); return; }
        // Rebuilding from a prefix, instead of reading stored fields, gives the star, key and cost
        // values as they were at that step.
        JSONArray trail = new JSONArray();
        for (int index = 0; index <= replayIndex; index++)
            trail.put(replayTrail.optInt(index));
        RouteState replay = routeFrom(currentRound(), trail);
        // Read before overwriting so the board can animate from the previous frame's cell.
        int previous = cellState.optInt("cell");
        putOrThrow(cellState, "cell", replay.cell);
        putOrThrow(cellState, "trail", replay.trail);
        putOrThrow(cellState, "routeKey", replay.hasKey);
        putOrThrow(cellState, "routeStop", replay.stopsReached);
        ((TextView) findViewById(R.id.route_status)).setText(getText(
                R.string.zz_v12_route_replaying, replayIndex,
                replayTrail.length() - 1, replay.stopsReached));
        // The first frame has no previous cell to animate from.
        if (replayIndex == 0) board.clearSelection();
        else board.animateMove(previous, replay.cell);
        replayIndex++;
        mainHandler.postDelayed(() -> replayStep(generation), 420L);
    }

    /**
     * Ends replay from any state. Bumping the generation and clearing posted callbacks both stop
     * the chain, and refreshView writes the real route back into cellState over the replayed
     * frame.
     */
    private void stopReplay() {
        ++replayGeneration;
        mainHandler.removeCallbacksAndMessages(null);
        replaying = false;
        replayTrail = null;
        refreshView(-1);
    }

    /**
     * Appends target to the trail if blockReason allows it, saves, and picks one feedback message.
     * Order: arrival at the goal, key pickup, new star, goal reached with stars missing, then a
     * star touched out of order. Returns whether the move was saved; the drag handler stops
     * tracking on false.
     */
    private boolean tryMove(int target) {
        if (!canInteract()) return false;
        int reason = blockReason(currentRound(), state, target);
        if (reason != 0) { showBlockFeedback(reason, target); return false; }
        JSONObject before = copyJson(roundData);
        int previous = state.cell;
        int previousStars = state.stopsReached;
        boolean hadKey = state.hasKey;
        roundData.optJSONArray("trail").put(target);
        // Any new move makes the restart checkpoint meaningless, so the restore option is dropped.
        roundData.remove("restartTrail");
        putState("roundPassed", Boolean.FALSE);
        recomputeRoute();
        boolean saved = commitState(before, false);
        // Animates only a saved move; after a rollback, state already holds the old route again.
        refreshView(saved ? previous : -1);
        if (saved) {
            if (isGoal(currentRound(), state))
                showFeedback(getText(R.string.zz_rx_arrived));
            else if (!hadKey && state.hasKey)
                showFeedback(getText(R.string.zz_rx_key));
            else if (previousStars < state.stopsReached)
                showFeedback(getText(R.string.zz_rx_star, state.stopsReached));
            else if (target == currentRound().optInt("goal")
                    && state.stopsReached < currentRound().optJSONArray("stops").length()) {
                board.showHint(currentRound().optJSONArray("stops")
                        .optInt(state.stopsReached));
                showFeedback(getText(R.string.zz_v13_route_missing,
                        currentRound().optJSONArray("stops").length()
                                - state.stopsReached,
                        state.stopsReached + 1));
                ZzGameFeedback.applyState(this,
                        ZzGameFeedback.FeedbackState.RETRY);
            } else {
                // Looks for target among later, still-pending stops. With stops [5,9], none
                // reached and target 9, pending becomes 1 and the message names star 2 while
                // pointing at star 1.
                JSONArray stops = currentRound().optJSONArray("stops");
                int pending = -1;
                for (int index = state.stopsReached; index < stops.length(); index++)
                    if (stops.optInt(index) == target) pending = index;
                if (pending >= 0) {
                    board.showHint(stops.optInt(state.stopsReached));
                    showFeedback(getText(R.string.zz_v13_route_star,
                            pending + 1, state.stopsReached + 1));
                } else showFeedback("");
            }
            // A short tap marks real progress only: a new key or a new star.
            if ((!hadKey && state.hasKey) || previousStars < state.stopsReached)
                performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        }
        return saved;
    }

    /**
     * Undoes one step, or, right after a restart, brings back the whole pre-restart trail stored
     * in restartTrail. It does nothing when the trail is only the start cell and no checkpoint
     * exists.
     */
    private void undo() {
        if (!canInteract() || (state.trail.length() < 2
                && roundData.optJSONArray("restartTrail") == null)) return;
        JSONObject before = copyJson(roundData);
        int previous = state.cell;
        boolean restored = roundData.optJSONArray("restartTrail") != null;
        if (restored) {
            putState("trail", roundData.optJSONArray("restartTrail"));
            roundData.remove("restartTrail");
        } else roundData.optJSONArray("trail").remove(state.trail.length() - 1);
        putState("roundPassed", Boolean.FALSE);
        recomputeRoute();
        boolean saved = commitState(before, false);
        // Only a single-step undo is animated; a restored trail may jump many cells.
        refreshView(saved && !restored ? previous : -1);
        if (saved)
            showFeedback(getText(restored ? R.string.zz_rx_restored : R.string.zz_rx_undone));
    }

    /**
     * Resets the trail to the start cell and keeps the old trail as a checkpoint that undo can
     * restore.
     */
    private void restart() {
        if (!canInteract() || state.trail.length() < 2) return;
        JSONObject before = copyJson(roundData);
        JSONArray previousTrail = state.trail;
        putState("restartTrail", previousTrail);
        // Replacing the array leaves previousTrail, now stored as restartTrail, untouched.
        putState("trail", new JSONArray().put(currentRound().optInt("start")));
        putState("roundPassed", Boolean.FALSE);
        recomputeRoute();
        boolean saved = commitState(before, false);
        refreshView(-1);
        if (saved) showFeedback(getText(R.string.zz_rx_reset));
    }

    /**
     * Drag-to-draw handler for one cell. A gesture must begin on the current route cell; then each
     * finger position near another cell's center tries a move to that cell.
     */
    private final class CellTouchListener implements OnTouchListener {
        private final int cell;
        /**
         * Round index when this listener was made; if the round has since changed, the gesture is
         * ignored.
         */
        private final int round = roundData.optInt("round");
        private boolean tracking;
        /**
         * Once set, the rest of the gesture is ignored: a second finger, a lost pointer, loss of
         * interactivity or a failed save.
         */
        private boolean moved;
        private int pointerId;
        private int lastCell = -1;
        private CellTouchListener(int routeCell) { cell = routeCell; }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Returning false for any cell but the current one lets the plain click listener
                // handle taps on neighbours.
                if (!canInteract() || cell != state.cell
                        || round != roundData.optInt("round")) return false;
                tracking = true;
                moved = false;
                pointerId = event.getPointerId(0);
                lastCell = cell;
                // Keeps scrolling parents from stealing the drag.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (!tracking) return false;
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                moved = true;
                return true;
            }
            if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                int index = event.findPointerIndex(pointerId);
                if (index < 0 || !canInteract() || round != roundData.optInt("round")) moved = true;
                if (!moved) {
                    // Touch coordinates are relative to the touched cell, so its offset within the
                    // board converts them into board coordinates.
                    float boardX = view.getLeft() + event.getX(index);
                    float boardY = view.getTop() + event.getY(index);
                    // Cells are square and share the board width equally, so one size serves both
                    // axes.
                    float cellSize = (float) board.getWidth()
                            / currentRound().optInt("size");
                    float x = boardX / cellSize;
                    int column = (int) Math.floor(x);
                    float y = boardY / cellSize;
                    int row = (int) Math.floor(y);
                    int size = currentRound().optInt("size");
                    // 只在手指靠近格子中心时才算进入该格
                    if (column >= 0 && row >= 0 && column < size && row < size
                            && Math.abs(x - column - 0.5f) <= 0.35f
                            && Math.abs(y - row - 0.5f) <= 0.35f) {
                        int cell = row * size + column;
                        // lastCell stops repeated feedback while the finger stays on a blocked
                        // cell.
                        if (cell != state.cell && cell != lastCell) {
                            lastCell = cell;
                            int reason = blockReason(currentRound(), state, cell);
                            if (reason != 0) showBlockFeedback(reason, cell);
                            else if (!tryMove(cell)) moved = true;
                        } else if (cell == state.cell) lastCell = cell;
                    }
                }
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
    }

    /**
     * Serves two roles. After a passed round, it advances to the next round with a fresh trail.
     * Otherwise it checks the route: a missing star or goal gets a hint, and a finished route
     * marks the round passed and, on the last round, the level completed.
     */
    private void submit() {
        if (!canInteract()) return;
        JSONObject before = copyJson(roundData);
        if (roundData.optBoolean("roundPassed")) {
            putState("round", roundData.optInt("round") + 1);
            putState("trail", new JSONArray().put(currentRound().optInt("start")));
            roundData.remove("restartTrail");
            putState("roundPassed", Boolean.FALSE);
            recomputeRoute();
            // The panel is reset only when the advance was saved. refreshView runs either way, and
            // the round change makes it build a new board.
            if (commitState(before, false)) { shutdown(false); showFeedback(""); }
            refreshView(-1);
            return;
        }
        if (!isGoal(currentRound(), state)) {
            JSONArray stops = currentRound().optJSONArray("stops");
            if (state.stopsReached < stops.length()) {
                board.showHint(stops.optInt(state.stopsReached));
                showFeedback(getText(R.string.zz_v13_route_missing,
                        stops.length() - state.stopsReached,
                        state.stopsReached + 1));
                ZzGameFeedback.applyState(this,
                        ZzGameFeedback.FeedbackState.RETRY);
            } else {
                board.showHint(currentRound().optInt("goal"));
                showFeedback(getText(R.string.zz_route_goal_only));
                ZzGameFeedback.applyState(this,
                        ZzGameFeedback.FeedbackState.RETRY);
            }
            return;
        }
        // Only the last round's pass completes the level. Once completed is set, canInteract stays
        // false, which also disables this button.
        boolean completed = roundData.optInt("round") == level.optJSONArray("rounds").length() - 1;
        putState("roundPassed", Boolean.TRUE);
        putState("completed", completed);
        // The completing flag lets the host treat this save as the level's completion.
        boolean saved = commitState(before, completed);
        refreshView(-1);
        if (saved) {
            shutdown(false);
            showFeedback(summaryText());
            ZzGameFeedback.applyState(this,
                    ZzGameFeedback.FeedbackState.SUCCESS);
            if (isAttachedToWindow()) workshop.startPulse(routeBoard);
        }
    }

    /**
     * Builds the end-of-round message from stars, total cost, the key and the mud cells walked.
     * The count starts at trail index 1 because the start cell is never paid for.
     */
    private String summaryText() {
        int mud = 0;
        for (int index = 1; index < state.trail.length(); ++index)
            if (containsIndex(currentRound().optJSONArray("mud"),
                    state.trail.optInt(index))) {
                ++mud;
            }
        String text = getText(R.string.zz_v13_route_summary,
                state.stopsReached, state.cost);
        if (state.hasKey) text = getText(R.string.zz_v13_route_summary_key, text);
        return mud > 0 ? getText(R.string.zz_v13_route_summary_mud, text, mud) : text;
    }

    /**
     * Flashes the refused cell. A locked gate also highlights the key cell. Over budget reports
     * the remaining budget, floored at 0, and the price of that cell: 2 for mud, 1 otherwise.
     */
    private void showBlockFeedback(int reason, int cell) {
        board.flashCell(cell);
        if (reason == R.string.zz_route_locked) {
            board.showHint(currentRound().optInt("key", -1));
            showFeedback(getText(R.string.zz_v13_route_key));
        } else if (reason == R.string.zz_route_over_budget) {
            showFeedback(getText(R.string.zz_v13_route_budget,
                    Math.max(0, currentRound().optInt("budget") - state.cost),
                    containsIndex(currentRound().optJSONArray("mud"), cell)
                            ? 2 : 1));
        } else showFeedback(getText(reason));
    }

    /**
     * Redraws everything from state and roundData. previousCell >= 0 animates a move from that
     * cell; -1 just clears the board's selection.
     */
    private void refreshView(int previousCell) {
        replayButton.setText(replaying ? R.string.zz_v12_route_stop
                : R.string.zz_v12_route_replay);
        replayButton.setEnabled(replaying || (canInteract() && state.trail.length() > 1));
        if (currentRound().optBoolean("visualRoute236")) {
            ActionButtonStyler.applyLettered(replayButton,
                    replaying ? ForestActionIcon.ForestAction.STOP
                            : ForestActionIcon.ForestAction.REVIEW,
                    getText(replaying ? R.string.zz_v12_route_stop
                            : R.string.zz_v12_route_replay));
            LinearLayout.LayoutParams replayLayout =
                    (LinearLayout.LayoutParams) replayButton.getLayoutParams();
            replayLayout.width = replayLayout.height =
                    getResources().getDimensionPixelSize(R.dimen.zz_refined_icon_size);
            replayLayout.gravity = Gravity.CENTER_HORIZONTAL;
            replayButton.setLayoutParams(replayLayout);
            TextView feedback = findViewById(R.id.workshop_feedback);
            feedback.setBackground(new FeedbackVisuals.PaperDrawable(
                    feedback, false));
        }
        JSONObject round = currentRound();
        // The visual variant takes its prompt text from the round; the others use the shared brief
        // plus clauses for stars, key and mud.
        String rule = round.optBoolean("visualRoute236")
                ? round.optString("displayPrompt")
                : getText(R.string.zz_route_brief);
        if (round.optJSONArray("stops").length() > 0)
            rule += getText(R.string.zz_route_brief_stars,
                    round.optJSONArray("stops").length());
        if (round.optInt("gate", -1) >= 0)
            rule += getText(R.string.zz_route_brief_key);
        if (round.optJSONArray("mud").length() > 0)
            rule += getText(R.string.zz_route_brief_mud);
        ((TextView) findViewById(R.id.workshop_rule)).setText(rule);
        String status = round.optJSONArray("stops").length() > 0
                ? getText(R.string.zz_route_status, state.stopsReached,
                round.optJSONArray("stops").length(), state.cost)
                : getText(R.string.zz_route_cost, state.cost);
        if (round.optInt("budget") > 0)
            status += getText(R.string.zz_route_budget, round.optInt("budget"));
        if (round.optInt("gate", -1) >= 0)
            status += getText(state.hasKey ? R.string.zz_route_key_ready
                    : R.string.zz_rx_key_wait);
        // The visual variant replaces the whole status with a per-round format string that
        // receives only the cost.
        if (round.optBoolean("visualRoute236"))
            status = String.format(Locale.getDefault(),
                    round.optString("stepsLabel236"), state.cost);
        ((TextView) findViewById(R.id.route_status)).setText(status);
        // Syncs the real route into the shared object, which also undoes any replay frame left in
        // it.
        putOrThrow(cellState, "cell", state.cell);
        putOrThrow(cellState, "trail", state.trail);
        putOrThrow(cellState, "routeKey", state.hasKey);
        putOrThrow(cellState, "routeStop", state.stopsReached);
        // The board is rebuilt only when the round changes, because grid size and cells depend on
        // the round; otherwise the cells and their listeners are reused.
        if (renderedRound != roundData.optInt("round")) {
            renderedRound = roundData.optInt("round");
            routeBoard.removeAllViews();
            board = new RouteBoardView(getContext(), round, cellState);
            int size = round.optInt("size");
            board.setColumnCount(size);
            board.setRowCount(size);
            for (int index = 0; index < size * size; index++) {
                View cell = new View(getContext());
                cell.setTag("route-cell:" + index);
                ViewCoachHint.setGesture(cell, "route");
                cell.setFocusable(true);
                cell.setClickable(true);
                cell.setBackgroundResource(R.drawable.zz_route_touch);
                int routeCell = index;
                cell.setOnClickListener(view -> tryMove(routeCell));
                cell.setOnTouchListener(new CellTouchListener(index));
                // Cell index maps row-major: with size 4, index 6 sits in row 1, column 2. Zero
                // size with weight 1 gives every cell an equal share.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(index / size, 1f),
                        GridLayout.spec(index % size, 1f));
                params.width = 0;
                params.height = 0;
                board.addView(cell, params);
            }
            routeBoard.addView(board,
                    new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        // Cells a tap could enter now. It stays empty while input is off, so replay and completed
        // levels show no targets.
        JSONArray markers = new JSONArray();
        int size = round.optInt("size");
        for (int index = 0; index < size * size; index++) {
            // Each cell's spoken label lists its terrain plus every role it holds, such as goal,
            // current position, star number or collected, key, gate, mud and reachable.
            String label = getText(containsIndex(round.optJSONArray("blocked"), index)
                    ? R.string.zz_game_stone : R.string.zz_game_road);
            if (index == round.optInt("goal"))
                label = getText(R.string.zz_game_house);
            if (index == state.cell)
                label += " · " + getText(R.string.zz_game_here);
            JSONArray stops = round.optJSONArray("stops");
            for (int star = 0; star < stops.length(); star++)
                if (index == stops.optInt(star))
                    label += " · " + (star < state.stopsReached
                            ? getText(R.string.zz_route_collected)
                            : getText(R.string.zz_route_star, star + 1));
            if (index == round.optInt("key", -1)) label += " · " + getText(R.string.zz_route_key);
            if (index == round.optInt("gate", -1)) label += " · " + getText(R.string.zz_route_gate);
            if (containsIndex(round.optJSONArray("mud"), index)) label += " · " + getText(R.string.zz_route_mud);
            if (canInteract() && blockReason(round, state, index) == 0) {
                markers.put(index);
                label += " · " + getText(R.string.zz_rx_reachable);
            }
            board.getChildAt(index).setContentDescription(getText(R.string.zz_game_path_cell,
                    index / size + 1, index % size + 1, label));
            board.getChildAt(index).setEnabled(canInteract());
        }
        board.setMarkers(markers);
        if (previousCell >= 0) board.animateMove(previousCell, state.cell);
        else board.clearSelection();
        // The last flag tells the workshop panel that input is currently off.
        workshop.updateRound(roundData.optInt("round"),
                level.optJSONArray("rounds").length(),
                roundData.optBoolean("roundPassed"),
                roundData.optBoolean("completed"), !canInteract());
        TextView check = findViewById(R.id.workshop_check);
        if (!roundData.optBoolean("completed"))
            check.setText(roundData.optBoolean("roundPassed")
                    ? R.string.zz_route_next : R.string.zz_route_check);
        TextView undo = findViewById(R.id.workshop_undo);
        // Undo stays available with a one-cell trail as long as a restart checkpoint can be
        // restored.
        undo.setEnabled(canInteract() && (state.trail.length() > 1 || roundData.optJSONArray("restartTrail") != null));
        undo.setText(roundData.optJSONArray("restartTrail") != null
                ? R.string.zz_rx_restore : R.string.zz_route_undo);
        undo.setContentDescription(getText(roundData.optJSONArray("restartTrail") != null
                ? R.string.zz_rx_restore_access : R.string.zz_workshop_undo));
        ((TextView) findViewById(R.id.workshop_reset)).setText(R.string.zz_route_restart);
        findViewById(R.id.workshop_reset).setContentDescription(getText(R.string.zz_rx_restart_access));
        findViewById(R.id.workshop_reset).setEnabled(canInteract() && state.trail.length() > 1);
        findViewById(R.id.workshop_hint).setEnabled(canInteract());
        findViewById(R.id.workshop_hear).setEnabled(canInteract());
    }

    /**
     * Rebuilds state from the saved trail and writes back its valid prefix, so invalid steps are
     * dropped. It then checks the restart checkpoint and clears pass or completion flags that no
     * longer hold.
     */
    private void recomputeRoute() {
        state = routeFrom(currentRound(), roundData.optJSONArray("trail"));
        putState("trail", state.trail);
        JSONArray checkpoint = roundData.optJSONArray("restartTrail");
        if (checkpoint != null) {
            RouteState saved = routeFrom(currentRound(), checkpoint);
            // The checkpoint survives only right after a restart, while the trail is just the
            // start cell, and only if it replays in full as a route of two or more cells. Any
            // other case drops it.
            if (state.trail.length() != 1 || saved.trail.length() < 2
                    || !saved.trail.toString().equals(checkpoint.toString()))
                roundData.remove("restartTrail");
        }
        // A trail shortened by undo or by the validity check can no longer count as passed.
        if (!isGoal(currentRound(), state)) {
            putState("roundPassed", Boolean.FALSE);
            putState("completed", Boolean.FALSE);
        }
        if (roundData.optInt("round") != level.optJSONArray("rounds").length() - 1)
            putState("completed", Boolean.FALSE);
    }

    /**
     * Saves a copy of roundData through the host. If the view is detached, the host is inactive or
     * the save fails, it restores the before snapshot, rebuilds state from it and shows the
     * unsaved warning. Callers must snapshot roundData before editing it.
     */
    private boolean commitState(JSONObject before, boolean completing) {
        if (detached || !host.isActive() || !host.saveState(copyJson(roundData),
                completing)) {
            roundData = before;
            recomputeRoute();
            showFeedback(getText(R.string.zz_sort_unsaved));
            ZzGameFeedback.applyState(this,
                    ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        // Runs only after a successful save, with the old and new progress.
        PanelHelper.updateIfChanged(this, before, roundData, completing);
        return true;
    }

    /**
     * Input is allowed only with window focus, while attached, outside replay, while the host is
     * active and before the level is completed.
     */
    private boolean canInteract() {
        return windowFocused && !detached && !replaying && host.isActive()
                && !roundData.optBoolean("completed");
    }

    private JSONObject currentRound() {
        // Resolved on every call, so changing "round" in roundData changes which round all logic
        // reads.
        return level.optJSONArray("rounds").optJSONObject(roundData.optInt("round"));
    }

    private void putState(String key, Object value) { putOrThrow(roundData, key, value); }

    private void showFeedback(CharSequence message) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(message);
    }

    private String getText(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    /**
     * Full shutdown for leaving: stops replay and voice and releases the practice panel.
     */
    public void shutdown() { shutdown(true); }

    /** leaving 为 true 时释放练习面板，否则只重置面板。 */
    public void shutdown(boolean leaving) {
        if (replaying) stopReplay();
        if (voice != null) voice.stopListening();
        if (leaving) workshop.release(); else workshop.resetPanel();
        if (board != null) board.clearSelection();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // A new voice presenter is made on each attach; detaching cancels and drops it.
        voice = new SortVoicePresenter(getContext());
        refreshView(-1);
    }

    @Override protected void onDetachedFromWindow() {
        // Set first so that a save attempted during shutdown is refused and rolled back by
        // commitState.
        detached = true;
        shutdown();
        if (voice != null) { voice.cancel(); voice = null; }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Losing focus stops any replay and resets the panel. The false flag then blocks input
        // until focus returns and refreshView re-enables it.
        if (!hasFocus) { shutdown(false); return; }
        if (!detached) refreshView(-1);
    }

    /**
     * Frame that draws the workshop sparkle on top of its children after they are drawn.
     */
    private final class BoardFrame extends android.widget.FrameLayout {
        private BoardFrame() { super(RouteGameView.this.getContext()); }
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            workshop.drawSparkle(canvas, getWidth(), getHeight());
        }
    }

    /**
     * Tip text: the gesture hint and legend, plus lines for stars, key and mud only when the round
     * uses them.
     */
    private String legendText() {
        JSONObject round = currentRound();
        String text = getText(R.string.zz_rx_gesture) + "\n"
                + getText(R.string.zz_route_legend);
        if (round.optJSONArray("stops").length() > 0)
            text += "\n" + getText(R.string.zz_route_legend_stars);
        if (round.optInt("gate", -1) >= 0)
            text += "\n" + getText(R.string.zz_route_legend_key);
        if (round.optJSONArray("mud").length() > 0)
            text += "\n" + getText(R.string.zz_route_legend_mud);
        return text;
    }

    /**
     * Loads a level of this game from the "routes" asset group; errors reach the caller.
     */
    public static JSONObject loadRoute(Context context, String fileName)
            throws Exception {
        return AssetLoader.loadForestGame(context, "routes", fileName);
    }
    /**
     * Route derived from a trail: current cell, stars collected in order, total cost, key held,
     * and the accepted cells starting at the start cell.
     */
    private static final class RouteState {
        private int cell;
        private int stopsReached;
        private int cost;
        private boolean hasKey;
        private final JSONArray trail = new JSONArray();
    }

    /**
     * Replays trail over the round's rules, starting at the start cell. A trail that is missing,
     * empty or not starting at start yields the start cell alone. Otherwise it stops at the first
     * step blockReason refuses. Example: size 3, start 0, trail [0,1,7]: 1 to 7 is two rows away,
     * so the result is [0,1] with cost 1.
     */
    private static RouteState routeFrom(JSONObject level, JSONArray trail) {
        RouteState route = new RouteState();
        route.cell = level.optInt("start");
        route.trail.put(route.cell);
        if (trail == null || trail.length() == 0
                || trail.optInt(0, -1) != route.cell) return route;
        for (int index = 1; index < trail.length(); index++) {
            int next = trail.optInt(index, -1);
            // Checks use the route built so far, so a gate is open only if the key appeared
            // earlier in this trail.
            if (blockReason(level, route, next) != 0) break;
            route.cell = next;
            route.cost += containsIndex(level.optJSONArray("mud"), next) ? 2 : 1;
            if (next == level.optInt("key", -1)) route.hasKey = true;
            JSONArray stops = level.optJSONArray("stops");
            // Stars count only in order: a later star visited early does not count, and must be
            // visited again after the earlier ones.
            if (route.stopsReached < stops.length()
                    && next == stops.optInt(route.stopsReached))
                ++route.stopsReached;
            route.trail.put(next);
        }
        return route;
    }

    /** 返回不能走到 target 的原因（字符串资源），可以走时返回 0。 */
    private static int blockReason(JSONObject level, RouteState route, int target) {
        int size = level.optInt("size");
        if (target < 0 || target >= size * size) return R.string.zz_route_neighbor;
        // Manhattan distance over row and column: with size 4, cell 5 (row 1, column 1) and target
        // 6 (row 1, column 2) give 1, and diagonal cells give 2.
        int distance = Math.abs(target / size - route.cell / size)
                + Math.abs(target % size - route.cell % size);
        if (distance != 1) return R.string.zz_route_neighbor;
        if (containsIndex(level.optJSONArray("blocked"), target))
            return R.string.zz_route_blocked;
        if (target == level.optInt("gate", -1) && !route.hasKey)
            return R.string.zz_route_locked;
        if (route.trail.length() >= MAX_TRAIL)
            return R.string.zz_route_limit;
        int cost = route.cost + (containsIndex(level.optJSONArray("mud"), target) ? 2 : 1);
        return level.optInt("budget") > 0 && cost > level.optInt("budget")
                ? R.string.zz_route_over_budget : 0;
    }

    /**
     * Winning needs both the goal cell and every stop collected; standing on the goal with stars
     * missing is not a win.
     */
    private static boolean isGoal(JSONObject level, RouteState state) {
        return state.cell == level.optInt("goal")
                && state.stopsReached == level.optJSONArray("stops").length();
    }

    /**
     * A null array counts as containing nothing, so rounds may leave out blocked or mud lists.
     */
    private static boolean containsIndex(JSONArray values, int wanted) {
        for (int index = 0; values != null && index < values.length(); index++)
            if (values.optInt(index) == wanted) return true;
        return false;
    }

    /**
     * Deep copy through text; roundData snapshots and saved copies depend on it being independent
     * of the source.
     */
    private static JSONObject copyJson(JSONObject source) {
        try { return new JSONObject(source.toString()); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Turns the checked exception of JSONObject.put into an unchecked one so that state edits stay
     * one-liners.
     */
    private static void putOrThrow(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

}
