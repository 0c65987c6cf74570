/*
 * Runs a multi-round number, memory and puzzle play lab from a JSON round set, and keeps the
 * learner's progress in a mutable JSON state object. If the round set has an English or
 * hide-and-seek round, the constructor hands everything to that view and most later methods just
 * forward to it. Otherwise each user action copies the state into `previous`, edits it through
 * putState, and calls commitState, which saves through the save gate and rolls back to the copy if
 * saving fails. refreshUi then redraws, and rebuilds the stage whenever the round index changes.
 * Static helpers validate answers per round kind (isValidState) and judge them (isRoundSolved),
 * and checkAnswer uses both to advance rounds.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.bravavia.zanzan.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏实验室视图：按轮次切换数量、记忆、拼图等玩法，并保存作答状态。
 */
public final class PlayLabWorkshopView extends LinearLayout {
    /**
     * Null when the constructor delegates to the English or hide-and-seek view; otherwise created
     * with mode "playlab" and used for tips, success pulses, button styling, the round header and
     * releasing or resetting the drag panel.
     */
    public final DragController dragHelper;

    /**
     * At most one of this field and fallbackView is set, and only by the constructor; when either
     * is non-null the lifecycle and refresh methods forward to it and return early.
     */
    public EnglishGameView experienceView;
    public HideSeekWorkshopView fallbackView;
    /**
     * Holds keys such as "round", "values", "history", "roundPassed", "completed", "hidden",
     * "help", "memoryCompareMine", "startValues" and "roundEvidence". commitState can swap this
     * reference back to an earlier copy when saving fails, so code must not hold on to it across a
     * commit.
     */
    public JSONObject state;
    /**
     * Its "rounds" array is indexed by state "round"; the top-level "independentInApp" flag
     * changes bin styling, label wording and the auto-hear trigger.
     */
    public final JSONObject roundSet;
    /**
     * isActive() gates every edit through isEditable(), and saveState() decides whether a commit
     * sticks.
     */
    public final GameSaver.SortGameHost saveGate;
    /**
     * Built with a callback that calls refreshAllWith(false); marked as heard by the hear button
     * and by any touch-down on a memory scene, and told the round and playable status at the end
     * of each refreshUi.
     */
    public final AutoHearTrigger sessionGuard;
    /**
     * Created in onAttachedToWindow and cancelled and nulled in onDetachedFromWindow, so while
     * detached the hear button falls back to the missing-voice message.
     */
    public SortVoicePresenter speaker;
    /**
     * The view that scrollWhenPreDraw scrolls to and that memory boards show or hide: the memory
     * scene, the memory grid panel, the spatial panel on memory rounds, or the inflated review
     * layout of a memory board.
     */
    public View activeView;
    /**
     * Recreated by rebuildStage on every round change; it draws the drag helper's sparkle over its
     * children.
     */
    public StageLayout stage;
    /**
     * Non-null only on memory or puzzle rounds built by buildBoard; when null, invalidateAll and
     * refreshUi treat the round as a bins round.
     */
    public GridLayout boardGrid;

    /**
     * Shown only while the board is wider than its horizontal scroller.
     */
    public TextView panTip;
    /**
     * Animates the flying token in dropPieceOnBin; cancelAnimations cancels it.
     */
    public ValueAnimator moveAnimator;

    /**
     * Holds the palette and the remove or erase actions under a board; hidden while the memory
     * target is on screen.
     */
    public LinearLayout controls;
    /**
     * Palette of draggable tiles, one per piece, or one per flower type on memory rounds; rebuilt
     * by buildBinRow.
     */
    public GridLayout pieceGrid;
    public BalanceView balanceView;
    public SplitPanelView splitView;
    /**
     * rebuildStage sets at most one of the six specialised panel fields below for a round and
     * nulls the rest.
     */
    public GardenPanelView spatialView;
    public QuantityPanelView quantityView;
    public MemoryPanel memoryGridView;
    public MemorySceneView memorySceneView;
    public PuzzlePanel puzzleView;
    /**
     * -1 means nothing selected and -2 is the memory erase tool; other values are a piece index,
     * or a flower type on memory rounds.
     */
    public int selectedPiece = -1;
    /**
     * Starts at -1 so the first refreshUi always differs from the state round and builds the
     * stage.
     */
    public int lastRound = -1;
    /**
     * Bin, pan or board cell currently under a drag or press, or -1; drawing code reads it to
     * highlight drop targets.
     */
    public int hoverBin = -1;
    /**
     * During memory review, true shows the learner's own values on the board instead of the
     * target.
     */
    public boolean showingMine;

    /**
     * Set on detach and cleared on attach; while true isEditable() is false and commitState
     * refuses to save.
     */
    public boolean detached;

    /**
     * Mirrors window focus loss; like detached, it blocks editing until focus returns.
     */
    public boolean windowUnfocused;

    /**
     * The overlay drawable of the current flight animation, removed by cancelAnimations or when a
     * new flight starts.
     */
    public TokenDrawable floatingToken;

    /**
     * The final fields dragHelper and sessionGuard must be assigned on every path, which is why
     * both delegating branches set them to null before returning.
     */
    public PlayLabWorkshopView(Context context, JSONObject roundSet, JSONObject state, GameSaver.SortGameHost saveGate) {
        super(context);
        this.roundSet = roundSet;
        // The saved state is migrated to the current round plan before any method reads it.
        this.state = StateMerger.migrateRoundPlan(roundSet, state);
        this.saveGate = saveGate;
        setOrientation(VERTICAL);

        // The English check runs first, so a round set that matches both tests goes to the English
        // view.
        if (EnglishGameView.hasEnglishRound(roundSet)) {
            dragHelper = null;
            sessionGuard = null;
            experienceView = new EnglishGameView(context, roundSet, state, saveGate);
            addView(experienceView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        if (HideSeekWorkshopView.hasHideRound(roundSet)) {
            dragHelper = null;
            sessionGuard = null;
            fallbackView = new HideSeekWorkshopView(context, roundSet, state, saveGate);
            addView(fallbackView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        // The layout must be inflated before the drag helper is built and before any findViewById
        // below.
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        dragHelper = new DragController(this, "playlab");
        // The callback stops voice and animations but passes false, so the drag panel is reset
        // rather than released.
        sessionGuard = new AutoHearTrigger(this, roundSet.optBoolean("independentInApp"),
                () -> refreshAllWith(false));
        // normalizeState must run before the buttons can fire and before refreshUi, because
        // currentRound() needs a valid round index and the helpers need a valid "values" and
        // "history".
        normalizeState();
        findViewById(R.id.workshop_check).setOnClickListener(view -> checkAnswer());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undoMove());
        findViewById(R.id.workshop_reset).setOnClickListener(view -> resetRound());
        // The hint sets "help" and saves before showing the prompt and explanation, so the tip
        // appears only when the save succeeds; "help" is also what unlocks the memory review
        // toggles.
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            if (!isEditable()) {
                return;
            }
            JSONObject previous = copyObject(this.state);
            putState("help", true);
            if (commitState(previous, false)) {
                dragHelper.showTip(currentRound().optString("prompt") + "\n\n"
                        + currentRound().optString("explanation"));
            }
        });

        // The spoken text is the phase-specific memory scene line when a scene is shown, otherwise
        // the round prompt.
        findViewById(R.id.workshop_hear).setOnClickListener(view -> {
            if (!isEditable()) {
                return;
            }
            sessionGuard.markHeard();
            if (speaker != null) {
                speaker.startListening(memorySceneView != null
                        ? voiceText() : currentRound().optString("prompt"));
            } else {
                showFeedback(getStringFormatted(R.string.zz_sort_voice_missing));
            }
        });
        refreshUi();
    }

    /**
     * Wraps JSONObject.put so callers need no checked-exception handling; a failure surfaces as an
     * unchecked IllegalStateException.
     */
    public static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Sums piece weights per bin; entries equal to -1 (reserve) or beyond the bin count are
     * skipped. For example bins 2, weights [3,1,2] and values [0,1,0] give [5,1], and [-1,1,0]
     * gives [2,1]. With "bins" missing the result is an empty array.
     */
    public static int[] countPieces(JSONObject round, JSONArray values) {
        int[] counts = new int[round.optInt("bins")];
        for (int index = 0; index < values.length(); index++) {
            if (values.optInt(index) < 0 || values.optInt(index) >= counts.length) {
                continue;
            }
            counts[values.optInt(index)] += round.optJSONArray("weights").optInt(index);
        }
        return counts;
    }

    /**
     * Deep copy by serialising and parsing, so nested arrays such as history entries are never
     * shared with the source.
     */
    public static JSONArray copyArray(JSONArray source) {
        try {
            return new JSONArray(source.toString());
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Checks a candidate values array for the round: its length must equal "initial", and every
     * entry must be an integral number no smaller than -1. The occupied set collects puzzle cells
     * across all pieces so overlaps between pieces are caught. A -1 entry passes every kind's
     * check because it places nothing.
     */
    public static boolean isValidState(JSONObject round, JSONArray values) {
        if (values == null || values.length() != round.optJSONArray("initial").length()) {
            return false;
        }
        String kind = round.optString("kind");
        Set<Integer> occupied = new HashSet<>();
        int size = round.optInt("size");
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            // Rejects strings, booleans and fractions such as 1.5, while 2.0 still counts as the
            // integer 2.
            if (!(value instanceof Number)
                    || ((Number) value).doubleValue() != ((Number) value).intValue()) {
                return false;
            }
            int bin = values.optInt(index, -2);
            if (bin < -1) {
                return false;
            }
            // Memory values are flower types per cell, so the ceiling is "types"; other non-puzzle
            // kinds are limited by "bins".
            if (kind.equals("memory")) {
                if (bin >= round.optInt("types")) {
                    return false;
                }
            } else if (kind.equals("puzzle")) {
                // A locked puzzle piece may not move away from its initial origin.
                JSONArray locked = round.optJSONArray("lockedPieces");
                for (int lockIndex = 0; locked != null && lockIndex < locked.length(); lockIndex++) {
                    if (locked.optInt(lockIndex) == index
                            && bin != round.optJSONArray("initial").optInt(index)) {
                        return false;
                    }
                }
                // A puzzle value is the origin cell of the piece, numbered row by row over a size
                // × size board.
                if (bin >= size * size) {
                    return false;
                }
                if (bin >= 0) {
                    JSONArray cells = round.optJSONArray("pieces").optJSONArray(index);
                    for (int cellIndex = 0; cellIndex < cells.length(); cellIndex++) {
                        JSONArray cell = cells.optJSONArray(cellIndex);
                        // Cell offsets are (x, y) pairs added to the origin. With size 3 and
                        // origin 5 the origin is x 2, y 1; an offset (1,0) gives x 3, which is off
                        // the board and rejected.
                        int x = bin % size + cell.optInt(0);
                        int y = bin / size + cell.optInt(1);
                        if (x >= size || y >= size || !occupied.add(y * size + x)) {
                            return false;
                        }
                    }
                }
            } else if (bin >= round.optInt("bins")) {
                return false;
            }
        }
        return true;
    }

    public static JSONObject copyObject(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Judges a valid state per kind. Memory must equal "target" cell by cell, and puzzle must
     * cover the whole board. The remaining kinds need every piece in a bin and are then judged on
     * the weighted bin totals.
     */
    public static boolean isRoundSolved(JSONObject round, JSONArray values) {
        if (!isValidState(round, values)) {
            return false;
        }
        String kind = round.optString("kind");
        if (kind.equals("memory")) {
            JSONArray target = round.optJSONArray("target");
            for (int index = 0; index < values.length(); index++) {
                if (values.optInt(index) != target.optInt(index)) {
                    return false;
                }
            }
            return true;
        }
        // Overlaps are already rejected by isValidState, so a placed area equal to size² means
        // full coverage. With size 3, placed pieces of 4, 3 and 2 cells give 9 and solve. An
        // unplaced piece fails unless "allowUnused" is set.
        if (kind.equals("puzzle")) {
            int area = 0;
            for (int index = 0; index < values.length(); index++) {
                if (values.optInt(index) < 0) {
                    if (!round.optBoolean("allowUnused")) {
                        return false;
                    }
                } else {
                    area += round.optJSONArray("pieces").optJSONArray(index).length();
                }
            }
            return area == round.optInt("size") * round.optInt("size");
        }
        for (int index = 0; index < values.length(); index++) {
            if (values.optInt(index) < 0) {
                return false;
            }
        }
        int[] counts = countPieces(round, values);
        // Split rounds need each bin total to match "targets", unless "freePartition" accepts any
        // complete split.
        if (kind.equals("split")) {
            if (round.optBoolean("freePartition")) {
                return true;
            }
            for (int index = 0; index < counts.length; index++) {
                if (counts[index] != round.optJSONArray("targets").optInt(index)) {
                    return false;
                }
            }
            return true;
        }
        // Any other kind is compared on bins 0 and 1 only. With counts [5,3], delta is 2, so "gt"
        // and "diff" with difference 2 pass and "lt" fails. An unknown relation never solves.
        int delta = counts[0] - counts[1];
        switch (round.optString("relation")) {
            case "eq":
                return delta == 0;
            case "gt":
                return delta > 0;
            case "lt":
                return delta < 0;
            case "diff":
                return delta == round.optInt("difference");
            default:
                return false;
        }
    }

    /**
     * Loads a round set from the "playlab" asset group via the shared loader.
     */
    public static JSONObject loadRound(Context context, String rows) throws Exception {
        return AssetLoader.loadForestGame(context, "playlab", rows);
    }

    /**
     * Cycles six colours by index; floorMod keeps negative indices in range, so 7 maps to blue and
     * -1 to the last colour.
     */
    public static int binColor(Context context, int index) {
        int[] colors = {R.color.zz_sort_red, R.color.zz_sort_blue,
                R.color.zz_sort_yellow, R.color.zz_workshop_purple, R.color.zz_workshop_teal,
                R.color.zz_workshop_orange};
        return context.getColor(colors[Math.floorMod(index, colors.length)]);
    }

    /**
     * Uses the paper colour when its contrast ratio against the bin fill is at least 3.0,
     * otherwise the ink colour.
     */
    public static int binTextColor(Context context, int index) {
        int fill = binColor(context, index);
        int light = context.getColor(R.color.zz_game_paper);
        if (ColorUtils.calculateContrast(light, fill) >= 3.0) {
            return light;
        }
        return context.getColor(R.color.zz_fg_ink);
    }

    /**
     * Switches the memory review between target and the learner's values. It works only while
     * editable, while isMemoryHidden() is true and after "help" is set. showingMine changes only
     * if the save succeeds; refreshUi runs either way so a rollback is redrawn.
     */
    public final void setMemoryMine(boolean mine) {
        if (!isEditable() || !isMemoryHidden() || !state.optBoolean("help")) {
            return;
        }
        JSONObject previous = copyObject(state);
        putState("memoryCompareMine", mine);
        if (commitState(previous, false)) {
            showingMine = mine;
        }
        refreshUi();
    }

    /**
     * Returns null if the state round is outside "rounds", which normalizeState prevents by
     * resetting the state.
     */
    public final JSONObject currentRound() {
        return roundSet.optJSONArray("rounds").optJSONObject(state.optInt("round"));
    }

    /**
     * Callers must copy the state into `previous` before editing it, because edits are made in
     * place. The revision is stamped before saving so it is stored too. If the view is detached,
     * the gate is inactive or the save is refused, the copy becomes the state again, an unsaved
     * message and feedback state are shown, and false is returned.
     */
    public final boolean commitState(JSONObject previous, boolean completed) {
        StateMerger.syncRoundState(roundSet, state);
        putState("teachingRevision", currentRound().optInt("teachingRevision", 1));
        if (detached || !saveGate.isActive()
                || !saveGate.saveState(copyObject(state), completed)) {
            state = previous;
            showFeedback(getStringFormatted(R.string.zz_sort_unsaved));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
            return false;
        }
        PanelHelper.updateIfChanged(this, previous, state, completed);
        return true;
    }

    /**
     * Does nothing while the memory target is shown. The UI is refreshed before the announcement
     * so selection highlights appear first. Quantity rounds announce the piece's number, weight
     * and current bin. Memory, puzzle and negative selections announce only a 1-based number or
     * the erase tool.
     */
    public final void selectPiece(int piece) {
        if (!isEditable() || isMemoryHidden()) {
            return;
        }
        selectedPiece = piece;
        refreshUi();
        String message;
        if (isMemory() || isPuzzle() || piece < 0) {
            message = getStringFormatted(piece == -2 ? R.string.zz_px_erase
                    : isMemory() ? R.string.zz_memory_selected
                    : isPuzzle() ? R.string.zz_puzzle_selected : R.string.zz_px_selected,
                    piece + 1);
        } else {
            message = getStringFormatted(R.string.zz_quantity_selected, piece + 1,
                    currentRound().optJSONArray("weights").optInt(piece),
                    binLabel(getValues().optInt(piece)));
        }
        showFeedback(message);
    }

    /**
     * Adds the "differentPartition" rule on top of isRoundSolved. The previous round's stored
     * values must be valid here, and the sorted bin totals must differ. Previous totals [4,2] and
     * current [2,4] both sort to [2,4] and fail; current [3,3] passes. It is false while the
     * memory target is shown.
     */
    public final boolean isSolvedWithDifferentPartition() {
        if (isMemoryHidden() || !isRoundSolved(currentRound(), getValues())) {
            return false;
        }
        if (!currentRound().optBoolean("differentPartition")) {
            return true;
        }
        JSONObject evidence = state.optJSONObject("roundEvidence");
        JSONObject saved = evidence == null ? null
                : evidence.optJSONObject(Integer.toString(state.optInt("round") - 1));
        JSONArray previousValues = saved == null ? null : saved.optJSONArray("values");
        if (previousValues == null || !isValidState(currentRound(), previousValues)) {
            return false;
        }
        int[] before = countPieces(currentRound(), previousValues);
        int[] after = countPieces(currentRound(), getValues());
        Arrays.sort(before);
        Arrays.sort(after);
        return !Arrays.equals(before, after);
    }

    /**
     * A click selects the piece and, on puzzle rounds, scrolls the board into view. A drag also
     * selects it and carries this view, the round and the index in its payload so targets can
     * reject stale drags. Dragging is allowed only while editable and outside the memory target
     * phase.
     */
    public final void bindDragTile(TextView view, int index) {
        view.setFocusable(true);
        view.setOnClickListener(clicked -> {
            selectPiece(index);
            if (isPuzzle()) {
                scrollToBoard();
            }
        });
        DragController.enableDrag(view, () -> {
            selectPiece(index);
            return new DragController.DragPayload(this, state.optInt("round"), index, "playlab");
        }, () -> isEditable() && !isMemoryHidden());
    }

    /**
     * Stacks bins one per row only for three-bin rounds with font scale at least 1.5 on narrow
     * screens. Screen width in dp times density gives pixels: 360 dp at density 3 is 1080 px,
     * compared against the narrow dimension.
     */
    public final boolean useNarrowLayout() {
        return currentRound().optInt("bins") == 3
                && getResources().getConfiguration().fontScale >= 1.5f
                && getResources().getConfiguration().screenWidthDp
                        * getResources().getDisplayMetrics().density
                        < dimenPx(R.dimen.zz_quantity_narrow);
    }

    /**
     * A "fromPrevious" round starts from the carried "startValues" if they are valid for it,
     * otherwise from "initial"; both paths return a copy the caller may store.
     */
    public final JSONArray initialValues() {
        JSONArray carried = state.optJSONArray("startValues");
        if (currentRound().optBoolean("fromPrevious") && isValidState(currentRound(), carried)) {
            return copyArray(carried);
        }
        return copyArray(currentRound().optJSONArray("initial"));
    }

    /**
     * Clears pending touch, drag and press state on whichever panels exist, stops the flight
     * animation and snaps the balance to its final tilt. Used before rebuilding a stage and
     * whenever interaction must stop.
     */
    public final void cancelAnimations() {
        if (memorySceneView != null) memorySceneView.cancelDrag();
        if (puzzleView != null) puzzleView.resetTouch();
        if (memoryGridView != null) memoryGridView.resetTouch();
        if (splitView != null) splitView.reset();
        if (spatialView != null) spatialView.resetTouch();
        if (quantityView != null) quantityView.clearPressState();
        if (moveAnimator != null) moveAnimator.cancel();
        if (floatingToken != null) getOverlay().remove(floatingToken);
        if (balanceView != null) balanceView.refreshTilt();
    }

    public void refreshAll() {
        refreshAllWith(true);
    }

    /**
     * release is true from refreshAll (after a passed round, on detach, and on touches in a memory
     * scene) and false on focus loss and from the auto-hear callback, which only resets the drag
     * panel.
     */
    public void refreshAllWith(boolean release) {
        if (experienceView != null) {
            experienceView.stopPlayback(release);
            return;
        }
        if (fallbackView != null) {
            fallbackView.abort(release);
            return;
        }
        if (speaker != null) {
            speaker.stopListening();
        }
        cancelAnimations();
        if (release) {
            dragHelper.release();
        } else {
            dragHelper.resetPanel();
        }
        hoverBin = -1;
    }

    public final String getStringFormatted(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    /**
     * Drags from another view, another round or another mode are ignored. End and exit events
     * clear the hover even when editing is blocked, so a highlight never sticks. Returning true
     * for other actions, including drag start, keeps this target receiving events.
     */
    public final void bindDropTarget(View view, int bin) {
        view.setOnDragListener((target, event) -> {
            if (!(event.getLocalState() instanceof DragController.DragPayload)) {
                return false;
            }
            DragController.DragPayload payload =
                    (DragController.DragPayload) event.getLocalState();
            if (payload.view != PlayLabWorkshopView.this
                    || payload.slot != state.optInt("round")
                    || !("playlab").equals(payload.mode)) {
                return false;
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED
                    || event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                hoverBin = -1;
                invalidateAll();
                return true;
            }
            if (!isEditable() || isMemoryHidden()) {
                return false;
            }
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    hoverBin = bin;
                    invalidateAll();
                    return true;
                // The hover is cleared before acceptDrop, because the drop may refresh the board.
                case DragEvent.ACTION_DROP:
                    hoverBin = -1;
                    boolean dropped = acceptDrop(payload, bin);
                    invalidateAll();
                    return dropped;
                default:
                    return true;
            }
        });
    }

    public final TextView newLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_xp_caption));
        label.setGravity(android.view.Gravity.CENTER);
        return label;
    }

    /**
     * Used only by the memory scene to move a flower from one cell to another. `from` must be in
     * range and hold a flower, and `to` must be -1 or another cell. A `to` of -1 empties `from`;
     * otherwise the two cells swap, so values [2,-1] with from 0 and to 1 become [-1,2]. The move
     * is recorded in history before saving.
     */
    public final boolean swapPieces(int from, int to) {
        boolean virtual = memorySceneView != null;
        if (!virtual || !isEditable() || isMemoryHidden() || state.optBoolean("roundPassed")
                || from < 0 || from >= getValues().length());
        else if (to < -1 || to >= getValues().length() || from == to
                || getValues().optInt(from, -1) < 0);
        else {
            JSONArray values = copyArray(getValues());
            int piece = values.optInt(from);
            int replacement = to >= 0 ? values.optInt(to, -1) : -1;
            try {
                // Edits go to a copy, so a JSON failure returns before the live state is touched.
                values.put(from, replacement);
                if (to >= 0) values.put(to, piece);
            } catch (JSONException error) {
                return false;
            }
            JSONObject previous = copyObject(state);
            pushHistory();
            putState("values", values);
            putState("roundPassed", false);
            boolean saved = commitState(previous, false);
            refreshUi();
            if (saved) {
                showFeedback(getStringFormatted(to < 0
                        ? R.string.zz_px_returned : R.string.zz_px_placed));
            }
            return saved;
        }
        return false;
    }

    /**
     * Restores the newest history entry and drops it from the list. The snapshot taken first keeps
     * the removed entry, so a failed save restores it.
     */
    public final void undoMove() {
        if (!isEditable()
                || state.optJSONArray("history").length() == 0
                || isMemoryHidden()) {
            return;
        }
        JSONObject previous = copyObject(state);
        JSONArray history = state.optJSONArray("history");
        putState("values", copyArray(history.optJSONArray(history.length() - 1)));
        history.remove(history.length() - 1);
        putState("roundPassed", false);
        if (commitState(previous, false)) {
            showFeedback(getStringFormatted(R.string.zz_px_undone));
        }
        refreshUi();
    }

    /**
     * False while detached, unfocused, blocked by the save gate, or after the final round is
     * completed.
     */
    public final boolean isEditable() {
        return !detached && !windowUnfocused && saveGate.isActive()
                && !state.optBoolean("completed");
    }

    /**
     * Builds a cell-to-piece map and restyles every board cell from it. Memory cells show "target"
     * while the target phase is on and the learner has not picked their own view, otherwise the
     * learner's values. Puzzle cells are filled by stamping each placed piece's offsets from its
     * origin.
     */
    public final void updateBoard() {
        int size = currentRound().optInt("size");
        int[] pieceAt = new int[size * size];
        Arrays.fill(pieceAt, -1);
        if (isMemory()) {
            JSONArray source = isMemoryHidden() && !showingMine
                    ? currentRound().optJSONArray("target") : getValues();
            for (int cell = 0; cell < pieceAt.length; cell++) {
                pieceAt[cell] = source.optInt(cell);
            }
        } else {
            for (int piece = 0; piece < getValues().length();
                    piece++) {
                if (getValues().optInt(piece) < 0) {
                    continue;
                }
                int origin = getValues().optInt(piece);
                JSONArray cells = currentRound().optJSONArray("pieces")
                        .optJSONArray(piece);
                for (int cellIndex = 0;
                        cellIndex < cells.length(); cellIndex++) {
                    JSONArray cell = cells.optJSONArray(cellIndex);
                    // Converts origin plus offset to a cell index: size 4, origin 6 is row 1,
                    // column 2, and offset (1,1) lands on row 2, column 3, cell 11.
                    pieceAt[(origin / size + cell.optInt(1)) * size
                            + origin % size + cell.optInt(0)] = piece;
                }
            }
        }
        Set<Integer> preview = java.util.Collections.emptySet();
        boolean fits = false;
        // A puzzle hover with a selected piece previews that piece's cells at the hovered origin;
        // fits is true only when checkPlacement returns 0.
        if (isPuzzle() && hoverBin >= 0 && selectedPiece >= 0) {
            preview = PuzzleTiles.getPieceCells(currentRound(), selectedPiece, hoverBin);
            fits = PuzzleTiles.checkPlacement(
                    currentRound(), getValues(), selectedPiece, hoverBin) == 0;
        }
        for (int cell = 0; cell < pieceAt.length; cell++) {
            TextView view = (TextView) boardGrid.getChildAt(cell);
            int piece = pieceAt[cell];
            setTokenDrawable(view, null);
            // A shell cell is a piece's origin, which is the only cell that shows the piece
            // number.
            boolean shell = isPuzzle() && piece >= 0
                    && getValues().optInt(piece) == cell;
            view.setText(shell ? String.valueOf(piece + 1) : "");
            if (isPuzzle()) {
                view.setTextColor(piece < 0 ? getContext().getColor(R.color.zz_game_ink)
                        : binTextColor(getContext(), piece));
            }
            int background = getContext().getColor(R.color.zz_game_tile);
            int edge = getContext().getColor(R.color.zz_game_paper);
            if (isPuzzle() && piece >= 0) {
                background = binColor(getContext(), piece);
            }
            if (preview.contains(cell)) {
                // Keeps the piece colour's RGB and replaces its alpha with 0x55 for a translucent
                // preview.
                background = (binColor(getContext(), selectedPiece) & 0x00ffffff) | 0x55000000;
                edge = getContext().getColor(R.color.zz_game_accent);
            } else if (hoverBin == cell) {
                // A hovered cell with no preview gets the accent edge, or red when a puzzle piece
                // would not fit there.
                edge = getContext().getColor(
                        isPuzzle() && !fits ? R.color.zz_sort_red : R.color.zz_game_accent);
            }
            GradientDrawable tile = new GradientDrawable();
            tile.setColor(background);
            tile.setStroke(dimenPx(R.dimen.zz_px_stroke), edge);
            Drawable visual;
            if (isMemory()) {
                // A memory tile is highlighted when hovered, or when outside the target phase it
                // holds the selected flower type.
                boolean sourcePreview = hoverBin == cell
                        || !isMemoryHidden() && selectedPiece >= 0 && selectedPiece == piece;
                visual = new MemoryTileDrawable(getContext(), piece, sourcePreview);
            } else {
                int sides = PuzzleTiles.edgeMask(pieceAt, size, cell);
                // 0：无预览；1：可放下；2：放不下
                int previewState = preview.contains(cell) ? fits ? 1 : 2 : 0;
                visual = new PuzzleTiles.SocketDrawable(getContext(), piece, sides, shell,
                        selectedPiece == piece, previewState);
            }
            view.setBackground(visual);
            view.setEnabled(isEditable() && !isMemoryHidden());
            // The spoken description gives 1-based row and column and either the empty text or the
            // 1-based flower or piece number.
            view.setContentDescription(getStringFormatted(R.string.zz_pl_cell,
                    cell / size + 1, cell % size + 1,
                    piece < 0 ? getStringFormatted(R.string.zz_pl_empty)
                            : getStringFormatted(isMemory()
                                    ? R.string.zz_pl_flower : R.string.zz_workshop_piece,
                                    piece + 1)));
        }
    }

    /**
     * Specialised panels redraw themselves and end the work here. Otherwise the balance is
     * invalidated, and either the board is restyled or each bin's selected state follows hoverBin.
     */
    public final void invalidateAll() {
        View panel = memorySceneView != null ? memorySceneView : puzzleView != null ? puzzleView : memoryGridView != null ? memoryGridView : spatialView != null ? spatialView
                : splitView != null ? splitView : quantityView;
        if (panel != null) {
            panel.invalidate();
            return;
        }
        if (balanceView != null) {
            balanceView.invalidate();
        }
        if (boardGrid != null) {
            updateBoard();
        } else {
            for (int bin = 0; bin < currentRound().optInt("bins"); bin++) {
                findViewWithTag("pl-bin:" + bin).setSelected(hoverBin == bin);
            }
        }
    }

    /**
     * Recreates the stage for the current round. `round` is captured so panel callbacks compare by
     * identity with currentRound() and ignore input once the round has moved on. All view
     * references are nulled first, so stale panels are never touched. Panel flags are tried in
     * order: memory scene, visual puzzle, visual memory, split, spatial, quantity, then a board
     * for memory or puzzle kinds, else bins.
     */
    public final void rebuildStage() {
        JSONObject round = currentRound();
        cancelAnimations();
        LinearLayout parent = findViewById(R.id.workshop_stage);
        parent.removeAllViews();
        stage = new StageLayout();
        parent.addView(stage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        balanceView = null;
        boardGrid = null;
        controls = null;
        activeView = null;
        panTip = null;
        // The review toggle is restored from the saved state, so a rebuilt memory review shows the
        // same side as before.
        showingMine = state.optBoolean("memoryCompareMine");
        memorySceneView = null;
        quantityView = null;
        spatialView = null;
        splitView = null;
        memoryGridView = null;
        puzzleView = null;
        if (MemorySceneView.isValidScene(currentRound())) {
            memorySceneView = new MemorySceneView(getContext(), currentRound(),
                    new MemorySceneView.SceneListener() {
                @Override
                public boolean canPlay() {
                    return isEditable() && !state.optBoolean("roundPassed")
                            && currentRound() == round;
                }

                @Override
                public boolean movePieceTo(int cell, int piece) {
                    return canPlay() && placePiece(cell, piece);
                }

                @Override
                public void setReferenceMode(boolean mine) {
                    if (canPlay()) {
                        setMemoryMine(mine);
                    }
                }

                @Override
                public boolean canMove(int from, int to) {
                    return canPlay() && swapPieces(from, to);
                }

                @Override
                public boolean hasReference() {
                    return state.optBoolean("help");
                }

                @Override
                public boolean isMineSelected() {
                    return showingMine;
                }

                @Override
                public boolean isShowingResult() {
                    return isMemoryHidden();
                }

                @Override
                public void peek() {
                    if (canPlay()) {
                        peekMemory();
                    }
                }

                @Override
                public boolean isHinting() {
                    return state.optBoolean("roundPassed") && currentRound() == round;
                }

                @Override
                public JSONArray values() {
                    return getValues();
                }
            });
            HorizontalScrollView memoryScroll =
                    new HorizontalScrollView(getContext()) {
                @Override
                public void onMeasure(int widthSpec, int heightSpec) {
                    // The scene is at least size × 48 + 16 dp wide so cells stay usable and scroll
                    // sideways when needed; size 6 at density 2 gives (288 + 16) × 2 = 608 px.
                    getChildAt(0).getLayoutParams().width = Math.max(
                            View.MeasureSpec.getSize(widthSpec),
                            Math.round((round.optInt("size") * 48 + 16)
                            * getResources().getDisplayMetrics().density));
                    super.onMeasure(widthSpec, heightSpec);
                }
            };
            memoryScroll.setTag("memory-scene-scroll");
            memoryScroll.setHorizontalScrollBarEnabled(true);
            memoryScroll.addView(memorySceneView, new FrameLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT));
            stage.addView(memoryScroll, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            activeView = memorySceneView;
            return;
        }
        if (currentRound().optBoolean("visualPuzzle361")) {
            puzzleView = new PuzzlePanel(getContext(), currentRound(),
                    new PuzzlePanel.PuzzleGame() {
                @Override
                public boolean isInputEnabled() {
                    return isEditable() && !state.optBoolean("roundPassed")
                            && currentRound() == round;
                }

                @Override
                public boolean placePiece(int piece, int cell) {
                    return isInputEnabled()
                            && PlayLabWorkshopView.this.placePiece(piece, cell);
                }

                @Override
                public boolean isPlaying() {
                    return state.optBoolean("roundPassed");
                }

                @Override
                public JSONArray values() {
                    return getValues();
                }
            });
            stage.addView(puzzleView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        if (currentRound().optBoolean("visualMemory351")) {
            memoryGridView = new MemoryPanel(getContext(), currentRound(), new GardenPanelView.PanelCallback() {
                @Override public boolean canPlay() { return isEditable() && !state.optBoolean("roundPassed") && currentRound() == round; }
                @Override public boolean movePieceTo(int piece, int cell) { return canPlay() && placePiece(piece, cell); }
                @Override public void setReferenceMode(boolean mine) { if (canPlay()) setMemoryMine(mine); }
                @Override public boolean hasReference() { return state.optBoolean("help"); }
                @Override public boolean isMineSelected() { return showingMine; }
                @Override public boolean isShowingResult() { return isMemoryHidden(); }
                @Override public void peek() { if (canPlay()) peekMemory(); }
                @Override public JSONArray values() { return getValues(); }
            });
            stage.addView(memoryGridView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            activeView = memoryGridView;
            return;
        }
        if (currentRound().optBoolean("visualSplit340")) {
            splitView = new SplitPanelView(getContext(), currentRound(), new SplitPanelView.SplitHost() {
                @Override public boolean canInteract() {
                    return isEditable() && !state.optBoolean("roundPassed")
                            && currentRound() == round;
                }
                @Override public boolean moveToBin(int piece, int bin) {
                    return canInteract() && placePiece(piece, bin);
                }
                @Override public JSONArray values() { return getValues(); }
            });
            stage.addView(splitView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return;
        }
        if (currentRound().optBoolean("visualSpatial206")) {
            spatialView = new GardenPanelView(getContext(), currentRound(), new GardenPanelView.PanelCallback() {
                @Override public boolean canPlay() { return isEditable() && !state.optBoolean("roundPassed") && currentRound() == round; }
                @Override public boolean movePieceTo(int piece, int cell) { return canPlay() && placePiece(piece, cell); }
                @Override public void setReferenceMode(boolean mine) { setMemoryMine(mine); }
                @Override public boolean hasReference() { return state.optBoolean("help"); }
                @Override public boolean isMineSelected() { return showingMine; }
                @Override public boolean isShowingResult() { return isMemoryHidden(); }
                @Override public void peek() { peekMemory(); }
                @Override public JSONArray values() { return getValues(); }
            });
            stage.addView(spatialView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (isMemory()) activeView = spatialView;
            return;
        }
        if (currentRound().optBoolean("visualQuantity205")) {
            quantityView = new QuantityPanelView(getContext(), currentRound(),
                    new QuantityPanelView.PanelHost() {
                @Override public boolean isInteractive() {
                    return isEditable() && !state.optBoolean("roundPassed")
                            && currentRound() == round;
                }
                @Override public boolean movePiece(int item, int target) {
                    return isInteractive() && placePiece(item, target);
                }
                @Override public JSONArray values() { return getValues(); }
            });
            stage.addView(quantityView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (isMemory() || isPuzzle()) {
            buildBoard();
        } else {
            buildBins();
        }
    }

    /**
     * Compare rounds add a balance and a totals label above the bins. Bins are laid out two per
     * row, or one per row in the narrow layout, so three bins give rows [0,1] and [2]. Each bin is
     * tagged "pl-bin:<index>" for lookups, drops the selected piece on click and accepts drags.
     * The palette and a reserve button, which takes drops as bin -1, follow.
     */
    public final void buildBins() {
        if (currentRound().optString("kind").equals("compare")) {
            balanceView = new BalanceView();
            stage.addView(balanceView, new LayoutParams(MATCH_PARENT,
                    dimenPx(R.dimen.zz_learning_balance)));
            TextView totals = newLabel("");
            totals.setTag("pl-totals");
            stage.addView(totals, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        boolean stacked = useNarrowLayout();
        int perRow = stacked ? 1 : 2;
        LinearLayout rowLayout = null;
        for (int bin = 0; bin < currentRound().optInt("bins"); bin++) {
            if (bin % perRow == 0) {
                rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(HORIZONTAL);
                stage.addView(rowLayout, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            TextView box = newLabel("");
            dragHelper.styleButtonView(box);

            box.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_xp_caption));
            box.setPadding(dimenPx(R.dimen.zz_px_pad), dimenPx(R.dimen.zz_px_pad),
                    dimenPx(R.dimen.zz_px_pad), dimenPx(R.dimen.zz_px_pad));
            // Independent mode swaps the styled button background for a selection card with larger
            // padding and unlimited lines.
            if (roundSet.optBoolean("independentInApp")) {
                box.setBackground(new SelectionCardDrawable(box, false));
                int cardPad = Math.round(12
                        * getResources().getDisplayMetrics().density);
                box.setPadding(cardPad, cardPad, cardPad, cardPad);
                box.setMaxLines(Integer.MAX_VALUE);
                box.setEllipsize(null);
            }
            box.setTag("pl-bin:" + bin);
            setTokenDrawable(box,
                    new TokenDrawable(getContext(), 1, bin, null, 0));
            // Compare rounds use the shorter compare-button height, since the balance carries the
            // visuals.
            box.setMinHeight(dimenPx(balanceView == null
                    ? R.dimen.zz_px_bin : R.dimen.zz_quantity_compare_button));
            if (stacked) {
                box.setGravity(android.view.Gravity.START
                        | android.view.Gravity.CENTER_VERTICAL);
            }
            LinearLayout.LayoutParams params = stacked
                    ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(dimenPx(R.dimen.zz_px_pad),
                    dimenPx(R.dimen.zz_px_pad), dimenPx(R.dimen.zz_px_pad),
                    dimenPx(R.dimen.zz_px_pad));
            rowLayout.addView(box, params);
            final int target = bin;
            box.setOnClickListener(view -> {
                if (selectedPiece < 0) {
                    showFeedback(getStringFormatted(R.string.zz_pl_pick));
                } else {
                    dropPieceOnBin(selectedPiece, target);
                }
            });
            bindDropTarget(box, bin);
        }
        TextView help = newLabel(getStringFormatted(
                balanceView == null ? R.string.zz_quantity_tip
                        : R.string.zz_quantity_compare_tip));
        stage.addView(help, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        buildBinRow(stage);
        bindDropTarget(buildActionButton(getStringFormatted(R.string.zz_pl_reserve), "pl-reserve", stage, () -> {
            if (selectedPiece >= 0) {
                placePiece(selectedPiece, -1);
            }
        }), -1);
    }

    /**
     * Returns the live array inside state, so callers copy it before editing.
     */
    public final JSONArray getValues() {
        return state.optJSONArray("values");
    }

    /**
     * Memory rounds first add a phase label and a review panel whose two buttons call
     * setMemoryMine. The square board grid is measured to a width clamped between size × minimum
     * cell and the smaller of the available and maximum widths. Every row is then width / size
     * high: size 5, a 40 px minimum, 400 px maximum and 300 px available give 300 px and 60 px
     * rows.
     */
    public final void buildBoard() {
        if (isMemory()) {
            TextView phase = newLabel("");
            phase.setTag("pl-phase");
            stage.addView(phase, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            activeView = LayoutInflater.from(getContext()).inflate(R.layout.zz_memory_review, stage, false);
            activeView.setTag("pl-review");
            stage.addView(activeView);
            TextView reference = activeView.findViewById(R.id.memory_reference);
            TextView mine = activeView.findViewById(R.id.memory_mine);
            dragHelper.styleButtonView(reference);
            dragHelper.styleButtonView(mine);
            reference.setTag("pl-reference"); mine.setTag("pl-mine");
            reference.setOnClickListener(view -> setMemoryMine(false));
            mine.setOnClickListener(view -> setMemoryMine(true));
        }
        int size = currentRound().optInt("size");
        boardGrid = new GridLayout(getContext()) {
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                int width = Math.max(size * dimenPx(R.dimen.zz_memory_cell_min),
                        Math.min(MeasureSpec.getSize(widthSpec),
                                dimenPx(R.dimen.zz_memory_board_max)));
                for (int index = 0; index < getChildCount(); index++) {
                    getChildAt(index).getLayoutParams().height = width / size;
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
            }
        };
        boardGrid.setColumnCount(size); boardGrid.setTag("pl-board");
        LinearLayout.LayoutParams boardParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        boardParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        // 棋盘比可用宽度大时可横向滚动，否则居中。
        HorizontalScrollView boardScroll =
                new HorizontalScrollView(getContext()) {
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                int available = MeasureSpec.getSize(widthSpec);
                int width = Math.max(size * dimenPx(R.dimen.zz_memory_cell_min),
                        Math.min(available,
                                dimenPx(R.dimen.zz_memory_board_max)));
                FrameLayout.LayoutParams child =
                        (FrameLayout.LayoutParams)
                        getChildAt(0).getLayoutParams();
                child.width = width;
                // The board is centred when it fits and start-aligned when it overflows, so its
                // first column can always be scrolled to.
                child.gravity = width <= available
                        ? android.view.Gravity.CENTER_HORIZONTAL
                        : android.view.Gravity.START;
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        boardScroll.setTag("pl-board-scroll");
        boardScroll.setFillViewport(false);
        boardScroll.setHorizontalScrollBarEnabled(true);
        boardScroll.addView(boardGrid, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        stage.addView(boardScroll, boardParams);
        panTip = newLabel(getStringFormatted(isMemory()
                ? R.string.zz_memory_pan : R.string.zz_puzzle_pan));
        panTip.setTag("pl-pan-tip");
        panTip.setVisibility(GONE);
        stage.addView(panTip, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View grid = boardGrid; TextView tip = panTip;
        // After each layout the pan tip shows only when the board is wider than the scroller; the
        // visibility is changed only when it differs, to avoid extra layout passes.
        boardScroll.addOnLayoutChangeListener((moved, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int visibility = grid.getWidth() > boardScroll.getWidth()
                    ? VISIBLE : GONE;
            if (tip.getVisibility() != visibility) {
                tip.setVisibility(visibility);
            }
        });
        for (int cell = 0; cell < size * size; cell++) {
            TextView view = newLabel("");
            view.setFocusable(true); view.setGravity(android.view.Gravity.CENTER);
            view.setTag("pl-cell:" + cell);
            final int target = cell; view.setOnClickListener(clicked -> onCellClick(target));
            bindDropTarget(view, cell);
            // Zero sizes with weight 1 make the grid share its measured width equally across
            // columns.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(cell / size, 1f), GridLayout.spec(cell % size, 1f));
            params.width = 0; params.height = 0;
            boardGrid.addView(view, params);
        }
        controls = new LinearLayout(getContext());
        controls.setOrientation(VERTICAL);
        stage.addView(controls, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView pick = newLabel(getStringFormatted(isPuzzle()
                ? R.string.zz_puzzle_place_short : R.string.zz_px_select));
        controls.addView(pick, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        buildBinRow(controls);
        // Memory boards get peek and erase buttons; erase selects the -2 tool. Puzzle boards
        // instead get a take-back button that returns the selected piece with bin -1.
        if (isMemory()) {
            ViewGroup actions = new LinearLayout(getContext());
            controls.addView(actions, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView peek = newLabel(getStringFormatted(R.string.zz_pl_peek));
            TextView erase = newLabel(getStringFormatted(R.string.zz_pl_erase));
            dragHelper.styleButtonView(peek);
            dragHelper.styleButtonView(erase);
            peek.setTag("pl-peek");
            erase.setTag("pl-remove");
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1);
            leftParams.setMarginEnd(dimenPx(R.dimen.zz_game_gap));
            actions.addView(peek, leftParams);
            actions.addView(erase, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            peek.setOnClickListener(view -> peekMemory());
            erase.setOnClickListener(view -> selectPiece(-2));
        } else {
            TextView take = buildActionButton(getStringFormatted(R.string.zz_pl_takeback),
                    "pl-remove", controls, () -> {
                        if (selectedPiece >= 0) {
                            placePiece(selectedPiece, -1);
                        }
                    });
            ForestActionIcon.applyStyle(take, ForestActionIcon.ForestAction.REMOVE);
        }
    }

    /**
     * The palette has one tile per flower type on memory rounds and one per piece otherwise.
     * Columns are 2 for puzzles and 4 for the rest, capped by the count, so six pieces on a bins
     * round make 4 columns with tile 5 at row 1, column 1. On bins rounds the grid is narrowed to
     * at most four tile widths.
     */
    public final void buildBinRow(LinearLayout parent) {
        pieceGrid = new GridLayout(getContext()) {
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                if (!isMemory() && !isPuzzle()) {
                    int width = Math.min(MeasureSpec.getSize(widthSpec),
                            Math.min(4, getValues().length()) * dimenPx(R.dimen.zz_learning_parcel_tile));
                    widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        int count = isMemory() ? currentRound().optInt("types") : getValues().length();
        int columns = Math.min(count, isPuzzle() ? 2 : 4);
        pieceGrid.setColumnCount(columns);
        LinearLayout.LayoutParams rowParams = new LinearLayout
                .LayoutParams(-1, -2);
        rowParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        parent.addView(pieceGrid, rowParams);
        for (int index = 0; index < count; index++) {
            TextView tile = isPuzzle() ? new IconTextView(getContext())
                    : isMemory() ? newLabel("") : new SizedDrawableTextView(getContext());
            dragHelper.styleButtonView(tile);
            tile.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_px_caption));
            tile.setPadding(dimenPx(R.dimen.zz_px_pad), dimenPx(R.dimen.zz_px_pad),
                    dimenPx(R.dimen.zz_px_pad), dimenPx(R.dimen.zz_px_pad));
            if (!isMemory() && !isPuzzle()) {
                tile.setPadding(dimenPx(R.dimen.zz_px_pad),
                        dimenPx(R.dimen.zz_learning_parcel_inset),
                        dimenPx(R.dimen.zz_px_pad),
                        dimenPx(R.dimen.zz_learning_parcel_bottom));
            }
            tile.setTag("pl-piece:" + index);
            tile.setMinHeight(dimenPx(R.dimen.zz_px_token));
            bindDragTile(tile, index);
            addGridCell(pieceGrid, tile, index, columns, GridLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Adds a full-width styled button below a gap in `parent`, tagged for findViewWithTag; the
     * returned view lets callers bind drops or restyle it.
     */
    public final TextView buildActionButton(String text, String tag,
                                       LinearLayout parent, Runnable action) {
        TextView button = newLabel(text);
        dragHelper.styleButtonView(button);
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dimenPx(R.dimen.zz_game_gap), 0, 0);
        parent.addView(button, params);
        return button;
    }

    /**
     * Places the view at row index / columns and column index % columns; weight 1 with width 0
     * makes columns share the grid width.
     */
    public final void addGridCell(GridLayout grid, View view,
                             int index, int columns, int height) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                GridLayout.spec(index / columns),
                GridLayout.spec(index % columns, 1f));
        params.width = 0;
        params.height = height;
        int margin = dimenPx(R.dimen.zz_px_pad);
        params.setMargins(margin, margin, margin, margin);
        grid.addView(view, params);
    }

    /**
     * The check button has four roles tried in order. After a pass it advances to the next round.
     * In the memory target phase it hides the target. If the answer is wrong it explains why. If
     * the answer is right it records evidence and marks the round passed. Each role commits
     * against the snapshot in `previous`.
     */
    public final void checkAnswer() {
        if (!isEditable()) {
            return;
        }
        JSONObject previous = copyObject(state);
        if (state.optBoolean("roundPassed")) {
            // Values are copied before the round index changes, because getValues still points at
            // the old round's answer.
            JSONArray carried = copyArray(getValues());
            putState("round", state.optInt("round") + 1);
            if (currentRound().optBoolean("fromPrevious")
                    && isValidState(currentRound(), carried)) {
                putState("startValues", carried);
            } else {
                state.remove("startValues");
            }
            putState("values", initialValues());
            putState("history", new JSONArray());
            // A new round begins outside the memory target phase flag, with no pass and an empty
            // history.
            putState("hidden", false); putState("roundPassed", false);
            if (commitState(previous, false)) {
                selectedPiece = -1; refreshAll(); showFeedback("");
            }
            refreshUi(); return;
        }
        if (isMemoryHidden()) {
            // The message differs when the board already holds some flower, telling the learner
            // whether earlier work was kept or must be rebuilt.
            boolean hadPiece = false;
            for (int index = 0; index < getValues().length(); index++) {
                hadPiece |= getValues().optInt(index, -1) >= 0;
            }
            putState("hidden", true); putState("memoryCompareMine", false);
            if (commitState(previous, false)) {
                showFeedback(getStringFormatted(hadPiece
                        ? R.string.zz_px_kept : R.string.zz_px_rebuild));
            }
            refreshUi(); return;
        }
        // Retry feedback runs from most to least specific: the quantity panel's own hint, a
        // correct but unchanged partition, memory retry, unplaced pieces, compare totals, and
        // finally the first split bin off target.
        if (!isSolvedWithDifferentPartition()) {
            if (quantityView != null) {
                showFeedback(quantityView.getHintText());
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                return;
            }
            if (currentRound().optBoolean("differentPartition")
                    && isRoundSolved(currentRound(), getValues())) {
                showFeedback(getStringFormatted(
                        R.string.zz_ipartition_different));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                return;
            }
            if (isMemory()) {
                showFeedback(getStringFormatted(R.string.zz_memory_retry));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                return;
            }
            boolean missing = false;
            for (int index = 0; index < getValues().length(); index++) {
                missing |= getValues().optInt(index) < 0;
            }
            if (missing) {
                showFeedback(getStringFormatted(R.string.zz_px_missing));
                return;
            }
            int[] counts = countPieces(currentRound(), getValues());
            if (!currentRound().optString("kind").equals("split")) {
                showFeedback(QuantityUtils.retryMessage(getContext(),
                        currentRound(), counts));
                ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                return;
            }
            // Reports the first mismatched bin with its total, target and gap; a total of 3
            // against a target of 5 reads as short by 2.
            for (int index = 0; index < counts.length; index++) {
                if (counts[index] != currentRound().optJSONArray("targets").optInt(index)) {
                    showFeedback(getStringFormatted(
                            R.string.zz_quantity_split_retry,
                            index + 1, counts[index],
                            currentRound().optJSONArray("targets").optInt(index),
                            getStringFormatted(counts[index] < currentRound().optJSONArray("targets").optInt(index)
                                    ? R.string.zz_quantity_short
                                    : R.string.zz_quantity_extra),
                            Math.abs(counts[index] - currentRound().optJSONArray("targets").optInt(index))));
                    ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
                    return;
                }
            }
            return;
        }
        // The solved values, kind and, for bin rounds, the weighted totals are stored under the
        // round index, where the next round's differentPartition check reads them.
        JSONObject evidence = state.optJSONObject("roundEvidence");
        if (evidence == null) {
            evidence = new JSONObject();
        }
        JSONObject saved = new JSONObject();
        putJson(saved, "values", copyArray(getValues()));
        putJson(saved, "kind", currentRound().optString("kind"));
        if (!isMemory() && !isPuzzle()) {
            JSONArray totals = new JSONArray();
            int[] puzzleValues = countPieces(currentRound(), getValues());
            for (int total : puzzleValues) {
                totals.put(total);
            }
            putJson(saved, "totals", totals);
        }
        putJson(evidence, Integer.toString(state.optInt("round")), saved);
        putState("roundEvidence", evidence);
        // Passing the last round also completes the game, which makes isEditable() false from then
        // on.
        boolean completed = state.optInt("round")
                == roundSet.optJSONArray("rounds").length() - 1;
        putState("roundPassed", true);
        putState("completed", completed);
        boolean committed = commitState(previous, completed);
        // refreshUi runs whether or not the save succeeded, so a rollback is shown as well.
        refreshUi();
        if (committed) {
            refreshAll();
            showFeedback(getStringFormatted(completed
                    ? R.string.zz_workshop_complete
                    : R.string.zz_workshop_round_ok));
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            if (isAttachedToWindow()) {
                dragHelper.startPulse(stage);
            }
        }
    }

    /**
     * -1 is the reserve store, compare rounds use side names, and other bins are numbered from 1.
     */
    public final String binLabel(int bin) {
        if (bin < 0) return getStringFormatted(R.string.zz_pl_store);
        if (balanceView != null) return QuantityUtils.sideName(getContext(), bin);
        return getStringFormatted(R.string.zz_quantity_bin, bin + 1);
    }

    /**
     * On a memory scene every touch-down counts as hearing and stops voice and animations before
     * the touch reaches the children.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && memorySceneView != null) {
            sessionGuard.markHeard(); refreshAll();
        }
        return super.dispatchTouchEvent(event);
    }

    public final int dimenPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }
    /**
     * Checks the payload again, then routes by round kind. Memory drops carry a flower type onto a
     * cell, so the arguments to placePiece are swapped, since memory values are indexed by cell.
     * Puzzle drops take a board cell as origin or -1. Bins rounds go through dropPieceOnBin to get
     * the flight animation.
     */
    public boolean acceptDrop(DragController.DragPayload payload, int bin) {
        if (payload == null || payload.view != this
                || payload.slot != state.optInt("round")
                || !("playlab").equals(payload.mode)
                || !isEditable() || isMemoryHidden()) {
            return false;
        }
        int count = isMemory() ? currentRound().optInt("types") : getValues().length();
        if (payload.data < 0 || payload.data >= count) {
            return false;
        }
        selectedPiece = payload.data;
        if (isMemory()) {
            return bin >= 0 && bin < getValues().length()
                    && placePiece(bin, payload.data);
        }
        if (isPuzzle()) {
            return bin >= -1 && bin < currentRound().optInt("size")
                    * currentRound().optInt("size")
                    && placePiece(payload.data, bin);
        }
        return bin >= -1 && bin < currentRound().optInt("bins")
                && dropPieceOnBin(payload.data, bin);
    }

    /**
     * Defers a scroll until the next draw, when the review panel has its final position. The
     * listener removes itself, and scrolls only if the memory review with help is still showing
     * the same view. The new scroll is the current scroll plus the panel's offset from the
     * scroller: scrollY 100 with the panel at 700 and the scroller at 200 gives 600. Returning
     * true lets the frame draw.
     */
    public final void scrollWhenPreDraw() {
        if (!isAttachedToWindow() || activeView == null) return;
        View target = activeView;
        target.getViewTreeObserver().addOnPreDrawListener(new
                ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (target.getViewTreeObserver().isAlive()) {
                    target.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                if (isEditable() && isMemoryHidden()
                        && state.optBoolean("help")
                        && activeView == target
                        && isAttachedToWindow()) {
                    ScrollView scroll = (ScrollView)
                            findViewById(R.id.xp_scroll);
                    int[] board = new int[2]; int[] outer = new int[2];
                    target.getLocationInWindow(board);
                    scroll.getLocationInWindow(outer);
                    scroll.scrollTo(0, scroll.getScrollY() + board[1] - outer[1]);
                }
                return true;
            }
        });
    }

    /**
     * Waits one animation frame so the layout settles, then scrolls the outer scroller so the
     * board's top lines up with it, if the same puzzle board is still shown.
     */
    public final void scrollToBoard() {
        if (!isEditable() || !isAttachedToWindow() || boardGrid == null) {
            return;
        }
        View target = boardGrid;
        target.postOnAnimation(() -> {
            if (!isEditable() || !isPuzzle() || boardGrid != target
                    || !isAttachedToWindow()) {
                return;
            }
            ScrollView scroll = (ScrollView)
                    findViewById(R.id.xp_scroll);
            int[] board = new int[2];
            int[] outer = new int[2];
            target.getLocationInWindow(board);
            scroll.getLocationInWindow(outer);
            scroll.scrollTo(0, scroll.getScrollY() + board[1] - outer[1]);
        });
    }

    /**
     * Sets the drawable as the top compound drawable; parcel tokens (kind 0) use the parcel size
     * and other kinds the icon size, and null clears it.
     */
    public final void setTokenDrawable(TextView view, TokenDrawable drawable) {
        if (drawable != null) {
            int size = dimenPx(drawable.kind == 0 ? R.dimen.zz_learning_parcel
                    : R.dimen.zz_px_icon);
            drawable.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(null, drawable, null, null);
    }

    public final boolean isMemory() {
        return currentRound().optString("kind").equals("memory");
    }

    /**
     * Picks the review line when the target is shown after help, the observe line when shown
     * before help, and the rebuild line otherwise.
     */
    public final String voiceText() {
        return getStringFormatted(isMemoryHidden()
                ? state.optBoolean("help") ? R.string.zz_memory_scene_review_voice
                : R.string.zz_memory_scene_observe_voice
                : R.string.zz_memory_scene_rebuild_voice);
    }

    public final class StageLayout extends LinearLayout {
        public StageLayout() { super(PlayLabWorkshopView.this.getContext()); setOrientation(VERTICAL); }
        /**
         * The sparkle is drawn after the children so it appears on top of them.
         */
        @Override public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            dragHelper.drawSparkle(canvas, getWidth(), getHeight());
        }
    }

    /**
     * Paints a square token in a bin colour: kind 0 is a parcel with one dot per point, kind 1 a
     * numbered bin marker, kind 2 a flower with index + 5 petals, and any other kind a shape from
     * `grid` cell offsets, which must then be non-null.
     */
    public static final class TokenDrawable extends Drawable {
        public final Context context;
        public final int kind, index, count;
        public final JSONArray grid;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int artSize;
        public TokenDrawable(Context context, int kind, int index, JSONArray grid, int count) {
            this.context = context;
            this.kind = kind; this.index = index; this.grid = grid; this.count = count;
            artSize = context.getResources().getDimensionPixelSize(R.dimen.zz_workshop_art);
        }
        @Override public void draw(Canvas canvas) {
            Rect book = getBounds();
            float side = Math.min(book.width(), book.height());
            float cx = book.exactCenterX(), cy = book.exactCenterY();
            paint.setColor(binColor(context, index));
            if (kind == 0) { // 数量牌：用圆点个数表示点数，不画数字。
                new ToyRenderer(context).drawGameToy(canvas, 3, book.left, book.top, book.right, book.bottom);
                paint.setColor(binColor(context, index));
                canvas.drawRoundRect(book.left + side * .16f, book.top + side * .30f,
                        book.right - side * .16f, book.bottom - side * .12f,
                        side * .10f, side * .10f, paint);
                paint.setColor(binTextColor(context, index));
                // Dots form a near-square grid; count 5 gives 3 columns and 2 rows, and the
                // spacing shrinks with the larger dimension. A count of 0 draws no dots.
                int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
                int rows = Math.max(1, (count + columns - 1) / columns);
                float spacing = side * .53f / Math.max(columns, rows);
                for (int item = 0; item < count; item++) {
                    float x = cx + (item % columns - (columns - 1) / 2f) * spacing;
                    float y = cy + side * .10f + (item / columns - (rows - 1) / 2f) * spacing;
                    canvas.drawCircle(x, y, spacing * .23f, paint);
                }
            } else if (kind == 1) {
                paint.setColor(context.getColor(R.color.zz_game_soil));
                canvas.drawRoundRect(book.left, book.top + side * .25f,
                        book.right, book.bottom, side * .12f, side * .12f, paint);
                paint.setColor(context.getColor(R.color.zz_game_accent));
                paint.setTextSize(side * .50f); paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(index + 1), cx, cy + side * .24f, paint);
            } else if (kind == 2) {
                int radials = index + 5;
                for (int item = 0; item < radials; item++) {
                    double angle = Math.PI * 2 * item / radials;
                    canvas.drawCircle(cx + (float) Math.cos(angle) * side * .25f,
                            cy + (float) Math.sin(angle) * side * .25f, side * .16f, paint);
                }
                paint.setColor(context.getColor(R.color.zz_game_paper));
                canvas.drawCircle(cx, cy, side * .14f, paint);
            } else {
                // The shape grid is one more than the largest coordinate, at least 1, so offsets
                // up to (2,1) give a 3 × 3 layout of equal square cells.
                int size = 1;
                for (int cell = 0; cell < grid.length(); cell++) {
                    size = Math.max(size, Math.max(grid.optJSONArray(cell).optInt(0),
                            grid.optJSONArray(cell).optInt(1)) + 1);
                }
                float cellSize = side / size;
                for (int cell = 0; cell < grid.length(); cell++) {
                    JSONArray block = grid.optJSONArray(cell);
                    float left = book.left + block.optInt(0) * cellSize;
                    float top = book.top + block.optInt(1) * cellSize;
                    canvas.drawRect(left + 1, top + 1,
                            left + cellSize - 1, top + cellSize - 1, paint);
                }
            }
        }
        @Override public int getIntrinsicWidth() { return artSize; }
        @Override public int getIntrinsicHeight() { return artSize; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Two-pan balance for compare rounds. Pan hit boxes are recomputed from the current tilt, so
     * hits match what is drawn. Drags and taps both resolve to a pan index and reuse acceptDrop
     * and dropPieceOnBin.
     */
    public final class BalanceView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);

        public final LeafPropsRenderer panRenderer =
                new LeafPropsRenderer(getContext());
        public final TapGestureTracker touchTracker = new TapGestureTracker(this);

        public final RectF[] panRects = {new RectF(), new RectF()};

        public int pressedPan = -1;
        public QuantityUtils.BagDrawable[] pieceDrawables =
                new QuantityUtils.BagDrawable[2];
        public float tilt, targetTilt;
        public ValueAnimator tiltAnimator;
        // The compare round this balance was built for; a later round may have no bins.
        public final JSONObject round = currentRound();

        public BalanceView() {
            super(PlayLabWorkshopView.this.getContext());
            setTag("pl-balance");

            // Location events update the hovered pan continuously; a drop outside both pans
            // returns false.
            setOnDragListener((view, event) -> {
                if (!(event.getLocalState() instanceof DragController.DragPayload)) {
                    return false;
                }
                DragController.DragPayload payload =
                        (DragController.DragPayload) event.getLocalState();
                if (payload.view != PlayLabWorkshopView.this
                        || payload.slot != state.optInt("round")
                        || !("playlab").equals(payload.mode)) {
                    return false;
                }
                if (event.getAction() == DragEvent.ACTION_DRAG_ENDED
                        || event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                    hoverBin = -1; invalidateAll(); return true;
                }
                if (!isEditable()) return false;
                // Accepting drag start keeps this view receiving the later location and drop
                // events.
                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) return true;
                int bin = panAt(event.getX(), event.getY());
                hoverBin = bin; invalidateAll();
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    hoverBin = -1; boolean dropped = bin >= 0 && acceptDrop(payload, bin);
                    invalidateAll(); return dropped;
                }
                return true;
            });
        }

        /**
         * Tilt 1 drops the left pan and raises the right. With width 400, height 200 and tilt 1,
         * the slope is 14, the left centre is at x 96 and y 26 + 14 = 40, and its rectangle spans
         * x 12 to 180 and y 72 to 170.
         */
        public final void updatePanRects() {
            float width = getWidth(), height = getHeight();
            float baseline = height * .13f, slope = tilt * height * .07f;
            for (int side = 0; side < 2; side++) {
                float cx = width * (side == 0 ? .24f : .76f);
                float cy = baseline + (side == 0 ? slope : -slope);
                panRects[side].set(cx - width * .21f, cy + height * .16f,
                        cx + width * .21f, cy + height * .65f);
            }
        }

        public final int panAt(float x, float y) {
            updatePanRects();
            for (int pan = 0; pan < 2; pan++) {
                if (panRects[pan].contains(x, y)) return pan;
            }
            return -1;
        }

        /**
         * Snaps the tilt to the sign of the totals for the round the balance was built for,
         * cancelling any animation.
         */
        public void refreshTilt() {
            if (tiltAnimator != null) tiltAnimator.cancel();
            int[] counts = countPieces(round, getValues());
            tilt = Math.signum(counts[0] - counts[1]);
            invalidate();
        }

        /**
         * Rebuilds both bag drawables and moves the tilt toward the sign of the difference. The
         * tilt snaps without animation when animations are off or the view is detached. An
         * animation already heading to the same target is left alone, and otherwise a 220 ms
         * animation runs from the current tilt.
         */
        public void showTotals(int[] counts) {
            setContentDescription(getContext().getString(R.string.zz_pl_left_right,
                    counts[0], counts[1]));
            for (int pan = 0; pan < 2; pan++) {
                pieceDrawables[pan] = new QuantityUtils.BagDrawable(
                        getContext(), currentRound(), getValues(), pan, selectedPiece);
                pieceDrawables[pan].hidden = true;
            }
            // 倾角只取两边点数差的符号：点数多的一边向下。
            float target = Math.signum(counts[0] - counts[1]);
            if (!PanelHelper.areAnimationsEnabled() || !isAttachedToWindow()) {
                if (tiltAnimator != null) tiltAnimator.cancel();
                tilt = target;
                invalidate();
                return;
            }
            if (tiltAnimator != null && tiltAnimator.isRunning() && targetTilt == target) {
                invalidate();
                return;
            }
            if (tiltAnimator != null) tiltAnimator.cancel();
            targetTilt = target;
            if (tilt == target) {
                invalidate();
                return;
            }
            tiltAnimator = ValueAnimator.ofFloat(tilt, target);
            tiltAnimator.setDuration(220);
            tiltAnimator.addUpdateListener(animation -> {
                tilt = (float) animation.getAnimatedValue();
                invalidate();
            });
            tiltAnimator.start();
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float baseline = height * .13f,
                    slope = tilt * height * .07f;
            updatePanRects();
            float centerX = width / 2f;
            panRenderer.drawLeafProp(canvas, 3, centerX - width * .14f,
                    baseline - height * .045f, centerX + width * .14f,
                    height * .98f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(height * .052f);
            paint.setColor(getContext().getColor(R.color.zz_learning_path_edge));
            canvas.drawLine(width * .24f, baseline + slope, width * .76f,
                    baseline - slope, paint);
            paint.setStrokeWidth(height * .018f);
            paint.setColor(getContext().getColor(R.color.zz_fg_gold));
            canvas.drawLine(width * .24f, baseline + slope - height * .012f,
                    width * .76f, baseline - slope - height * .012f, paint);
            for (int pan = 0; pan < 2; pan++) {
                float baseY = baseline + (pan == 0 ? slope : -slope);
                RectF rect = panRects[pan];
                if (hoverBin == pan) {
                    paint.setColor(getContext().getColor(R.color.zz_fg_gold));
                    paint.setAlpha(85); canvas.drawOval(rect, paint);
                    paint.setAlpha(255);
                }
                panRenderer.drawLeafProp(canvas, 2, rect.left, baseY, rect.right, rect.bottom);
                if (pieceDrawables[pan] != null) {
                    pieceDrawables[pan].setBounds(
                            Math.round(rect.left + width * .045f),
                            Math.round(baseY + height * .26f),
                            Math.round(rect.right - width * .045f),
                            Math.round(rect.bottom - height * .09f));
                    pieceDrawables[pan].draw(canvas);
                }
            }
        }

        /**
         * When editing is blocked, touches are consumed and any press is cleared. A touch-down
         * outside both pans returns false so the gesture is not claimed. A tap counts only when
         * down and up land on the same pan without leaving it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!isEditable()) {
                touchTracker.cancelTap(); pressedPan = -1;
                hoverBin = -1; invalidate();
                return true;
            }
            int pan = panAt(event.getX(), event.getY());
            boolean tap = touchTracker.handleTouch(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressedPan = pan;
                hoverBin = pan; invalidate();
                if (pan < 0) touchTracker.cancelTap();
                return pan >= 0;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pan != pressedPan) {
                pressedPan = -1;
                hoverBin = -1; invalidate();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int target = pressedPan;
                pressedPan = -1;
                hoverBin = -1; invalidate();
                if (tap && target >= 0 && target == pan) {
                    performClick();
                    if (selectedPiece >= 0) dropPieceOnBin(selectedPiece, target);
                    else showFeedback(getStringFormatted(R.string.zz_pl_pick));
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                pressedPan = -1;
                hoverBin = -1; invalidate(); return true;
            }
            return true;
        }

        /**
         * Overridden so the accessibility click event is sent; the tap logic above decides the
         * actual drop.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Positions are measured before placePiece, while the tile and bin are in their current state,
     * and converted to centres relative to this view. Feedback says add or transfer with the
     * weight. Without animation it just clears running effects. Otherwise a parcel token flies on
     * the overlay for 280 ms and removes itself when it arrives.
     */
    public final boolean dropPieceOnBin(int piece, int bin) {
        View pieceView = findViewWithTag("pl-piece:" + piece);
        View binView = findViewWithTag("pl-bin:" + bin);
        boolean animate = PanelHelper.areAnimationsEnabled()
                && isAttachedToWindow() && pieceView != null && binView != null;
        int[] start = new int[2];
        int[] end = new int[2];
        int[] root = new int[2];
        if (animate) {
            pieceView.getLocationOnScreen(start); binView.getLocationOnScreen(end);
            getLocationOnScreen(root);
            start[0] += pieceView.getWidth() / 2 - root[0];
            start[1] += pieceView.getHeight() / 2 - root[1];
            end[0] += binView.getWidth() / 2 - root[0];
            end[1] += binView.getHeight() / 2 - root[1];
        }
        int oldBin = getValues().optInt(piece);
        int weight = currentRound().optJSONArray("weights").optInt(piece);
        if (!placePiece(piece, bin)) return false;
        showFeedback(oldBin < 0
                ? getStringFormatted(R.string.zz_quantity_add,
                        binLabel(bin), weight)
                : getStringFormatted(R.string.zz_quantity_transfer,
                        binLabel(oldBin), binLabel(bin), weight));
        if (!animate) { cancelAnimations(); return true; }

        if (moveAnimator != null) moveAnimator.cancel();
        if (floatingToken != null) {
            getOverlay().remove(floatingToken);
        }
        TokenDrawable token = new TokenDrawable(getContext(), 0, piece, null,
                currentRound().optJSONArray("weights").optInt(piece));
        floatingToken = token;
        getOverlay().add(token);
        int half = dimenPx(R.dimen.zz_px_icon) / 2;
        moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(280);
        moveAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            int x = Math.round(start[0] + (end[0] - start[0]) * fraction);
            int y = Math.round(start[1] + (end[1] - start[1]) * fraction);
            token.setBounds(x-half, y-half, x+half, y+half);
            if (fraction >= 1f) getOverlay().remove(token);
            invalidate();
        });
        moveAnimator.start();
        return true;
    }

    /**
     * On memory rounds `piece` is a cell and `bin` a flower type or -1; otherwise `piece` is a
     * piece index and `bin` a bin or puzzle origin. Moving a piece to where it already is returns
     * false without saving. The whole next array is validated, and puzzle failures explain whether
     * the piece fell outside the board or overlapped another.
     */
    public final boolean placePiece(int piece, int bin) {
        if (!isEditable() || isMemoryHidden() || piece < 0 || piece >= getValues().length()
                || getValues().optInt(piece) == bin) {
            return false;
        }
        JSONArray next = copyArray(getValues());
        try {
            next.put(piece, bin);
        } catch (Exception error) {
            return false;
        }
        if (!isValidState(currentRound(), next)) {
            showFeedback(getStringFormatted(isPuzzle() ? PuzzleTiles.checkPlacement(
                    currentRound(), getValues(), piece, bin) == 1
                    ? R.string.zz_puzzle_outside : R.string.zz_puzzle_overlap
                    : R.string.zz_pl_no_fit));
            return false;
        }
        JSONObject previous = copyObject(state);
        pushHistory();
        putState("values", next);
        putState("roundPassed", false);
        boolean saved = commitState(previous, false);
        refreshUi();
        if (saved) {
            // Split panels use their own short messages, and puzzle placements name the 1-based
            // piece.
            showFeedback(currentRound().optBoolean("visualSplit340")
                    ? bin < 0 ? "放回待分区了" : "点数牌已放好"
                    : bin < 0 ? getStringFormatted(R.string.zz_px_returned)
                    : isPuzzle() ? getStringFormatted(R.string.zz_puzzle_placed, piece + 1)
                    : getStringFormatted(R.string.zz_px_placed));
        }
        return saved;
    }

    /**
     * A new voice presenter is created on each attach, paired with cancel on detach.
     */
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (experienceView != null || fallbackView != null) return;
        detached = false;
        speaker = new SortVoicePresenter(getContext());
        refreshUi();
    }

    @Override public void onDetachedFromWindow() {
        if (experienceView != null) {
            experienceView.stopWithDisplay();
            super.onDetachedFromWindow();
            return;
        }
        if (fallbackView != null) {
            fallbackView.stopAll();
            super.onDetachedFromWindow();
            return;
        }
        // detached is set first so the refresh below and any later commit see editing as blocked.
        detached = true;
        refreshAll();
        if (speaker != null) {
            speaker.cancel();
            speaker = null;
        }
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (experienceView != null || fallbackView != null) {
            if (!hasFocus) refreshAllWith(false);
            return;
        }
        // Focus loss blocks editing and stops running effects without releasing the drag panel;
        // refreshUi updates button enabled states either way.
        windowUnfocused = !hasFocus;
        if (!hasFocus) refreshAllWith(false);
        refreshUi();
    }

    /**
     * An out-of-range round resets to an empty state, which reads as round 0. Invalid values fall
     * back to "initial". History keeps only valid entries from the last 30. A pass or completion
     * is cleared unless the answer still solves, and completion is cleared off the last round.
     */
    public final void normalizeState() {
        if (state.optInt("round") < 0 || state.optInt("round")
                >= roundSet.optJSONArray("rounds").length()) {
            state = new JSONObject();
        }
        StateMerger.upgradeTeaching(currentRound(), state, "values",
                "history", "roundPassed", "completed", "heard",
                "hidden", "help");
        if (!isValidState(currentRound(), getValues())) {
            putState("values", copyArray(currentRound().optJSONArray("initial")));
        }
        JSONArray history = state.optJSONArray("history");
        JSONArray cleaned = new JSONArray();
        for (int index = history == null ? 0 : Math.max(0, history.length() - 30);
                history != null && index < history.length(); index++) {
            if (isValidState(currentRound(), history.optJSONArray(index))) {
                cleaned.put(copyArray(history.optJSONArray(index)));
            }
        }
        putState("history", cleaned);
        if (!isSolvedWithDifferentPartition()) {
            putState("completed", false); putState("roundPassed", false);
        }
        if (state.optInt("round") != roundSet.optJSONArray("rounds").length() - 1) {
            putState("completed", false);
        }
    }

    /**
     * True while the memory target is visible, meaning state "hidden" is still false; the learner
     * cannot edit in this phase.
     */
    public final boolean isMemoryHidden() {
        return isMemory() && !state.optBoolean("hidden");
    }

    public final boolean isPuzzle() {
        return currentRound().optString("kind").equals("puzzle");
    }

    /**
     * Available only while rebuilding a memory round: it sets "help", shows the target again with
     * the reference side and clears any pass. Board layouts then scroll to the review panel on the
     * next draw.
     */
    public final void peekMemory() {
        if (!isEditable() || !isMemory() || isMemoryHidden()) {
            return;
        }
        JSONObject previous = copyObject(state);
        putState("help", true); putState("hidden", false);
        putState("memoryCompareMine", false);
        putState("roundPassed", false);
        boolean saved = commitState(previous, false);
        if (saved) {
            showingMine = false;
            showFeedback("");
        }
        refreshUi();
        if (saved && memorySceneView == null) scrollWhenPreDraw();
    }

    /**
     * With no selection, tapping a placed puzzle piece selects it, and other taps ask the learner
     * to pick first. With a selection, memory rounds fill the cell with the chosen type, or clear
     * it when the -2 erase tool is chosen, while puzzle rounds use the cell as the selected
     * piece's origin.
     */
    public final void onCellClick(int cell) {
        if (!isEditable() || isMemoryHidden()) {
            return;
        }
        if (selectedPiece == -1) {
            if (isPuzzle()) {
                int piece = PuzzleTiles.buildOccupancy(
                        currentRound(), getValues())[cell];
                if (piece >= 0) {
                    selectPiece(piece);
                    return;
                }
            }
            showFeedback(getStringFormatted(R.string.zz_pl_pick));
        } else {
            placePiece(
                    isMemory() ? cell : selectedPiece,
                    isMemory() ? selectedPiece == -2 ? -1 : selectedPiece : cell);
        }
    }

    public final void putState(String key, Object value) {
        putJson(state, key, value);
    }

    /**
     * Keeps at most 29 older entries plus the current values, so history is capped at 30, matching
     * normalizeState; "history" must already be an array.
     */
    public final void pushHistory() {
        JSONArray original = state.optJSONArray("history");
        JSONArray trimmed = new JSONArray();
        for (int index = Math.max(0, original.length() - 29);
                index < original.length(); index++) {
            trimmed.put(original.opt(index));
        }
        trimmed.put(copyArray(getValues()));
        putState("history", trimmed);
    }

    /**
     * Sets the round prompt and rebuilds the stage when the round changed. Each specialised panel
     * then refreshes and may override the prompt and feedback style. Board or bin rounds update
     * the board, bins, palette and controls. Finally the header, check button labels, button
     * states, highlights and the auto-hear trigger are updated.
     */
    public final void refreshUi() {
        TextView rule = findViewById(R.id.workshop_rule);
        rule.setText(currentRound().optString("displayPrompt", isPuzzle()
                ? getStringFormatted(R.string.zz_puzzle_goal_short)
                : currentRound().optString("prompt")));
        findViewById(R.id.workshop_rule).setContentDescription(currentRound().optString("prompt"));
        if (lastRound != state.optInt("round")) {
            lastRound = state.optInt("round");
            hoverBin = -1;
            rebuildStage();
            if (currentRound().optBoolean("visualSplit340")) {
                ((ScrollView) findViewById(R.id.xp_scroll))
                        .scrollTo(0, 0);
            }
        }
        if (currentRound().optBoolean("visualSplit340")) {
            ((TextView) findViewById(R.id.workshop_rule)).setText(
                    currentRound().optString("shortPrompt340"));
        }
        // The learner's side of the review exists only while the target is showing, so it is reset
        // at other times.
        if (!isMemoryHidden()) showingMine = false;
        if (memorySceneView != null) {
            memorySceneView.refresh();
            findViewById(R.id.workshop_rule).setTag("memory-scene-task");
            ((TextView) findViewById(R.id.workshop_rule)).setText(getStringFormatted(isMemoryHidden()
                    ? showingMine ? R.string.zz_memory_scene_mine
                    : R.string.zz_memory_scene_observe
                    : state.optBoolean("roundPassed") ? R.string.zz_memory_scene_success
                    : R.string.zz_memory_scene_rebuild));
        } else if (puzzleView != null) {
            puzzleView.refresh();
            TextView goal = findViewById(R.id.workshop_rule);
            goal.setText(currentRound().optString("visualGoal361"));
            goal.setTextSize(18);
            TextView feedback = findViewById(R.id.workshop_feedback);
            feedback.setTextSize(12); feedback.setPadding(8, 0, 8, 0);
            feedback.setBackgroundColor(0xfffffae9);
            feedback.setMinHeight(Math.round(32 * getResources()
                    .getDisplayMetrics().density));
        } else if (memoryGridView != null) {
            memoryGridView.refreshUi();
            TextView goal = findViewById(R.id.workshop_rule);
            // Stage text index 0 is the reference side of the target phase, 2 the learner's side,
            // and 1 the rebuild phase.
            goal.setText(currentRound().optJSONArray("displayStages351")
                    .optString(isMemoryHidden() ? showingMine ? 2 : 0 : 1));
            goal.setTextSize(18);
            TextView feedback = findViewById(R.id.workshop_feedback);
            feedback.setTextSize(12);
            feedback.setMaxLines(2);
            feedback.setMinHeight(Math.round(36 * getResources()
                    .getDisplayMetrics().density));
        } else if (splitView != null) {
            splitView.refreshUi();
        } else if (spatialView != null) {
            spatialView.refresh();
        } else if (quantityView != null) {
            quantityView.refresh();
        } else {
            if (boardGrid != null) {
                updateBoard();
            } else {
                // Bin rounds label each bin with its weighted total and piece count; compare
                // rounds also feed the balance and show the difference text.
                int[] totals = countPieces(currentRound(), getValues());
                if (balanceView != null) {
                    balanceView.showTotals(totals);
                    ((TextView) findViewWithTag("pl-totals")).setText(QuantityUtils
                            .quantityText(getContext(), totals[0] - totals[1], false));
                }
                for (int bin = 0; bin < totals.length; bin++) {
                    TextView view = findViewWithTag("pl-bin:" + bin);
                    String text = getStringFormatted(R.string.zz_quantity_contents,
                            binLabel(bin), totals[bin], QuantityUtils.indicesOf(
                                    getValues(), bin).length);
                    if (balanceView == null) {
                        Drawable bag = new QuantityUtils.BagDrawable(getContext(), currentRound(),
                                getValues(), bin, selectedPiece);
                        // The bag width is the screen width in pixels minus an inset, divided by 2
                        // in independent mode or else by the bin count, then clamped between the
                        // icon size and the inventory width. 360 dp at density 2 minus a 40 px
                        // inset over 2 gives 340 px before clamping.
                        int stableWidth = Math
                                .min(dimenPx(R.dimen.zz_quantity_inventory_width),
                                Math.max(dimenPx(R.dimen.zz_px_icon), (Math.round(getResources()
                                                .getConfiguration().screenWidthDp
                                                * getResources().getDisplayMetrics().density)
                                        - dimenPx(R.dimen.zz_quantity_layout_inset))
                                        / (roundSet.optBoolean("independentInApp")
                                                ? 2 : currentRound().optInt("bins"))));
                        bag.setBounds(0, 0, stableWidth,
                                dimenPx(R.dimen.zz_quantity_inventory_height));
                        view.setCompoundDrawablePadding(dimenPx(R.dimen.zz_px_pad));
                        if (useNarrowLayout()) {
                            view.setCompoundDrawablesRelative(bag, null, null, null);
                        } else {
                            view.setCompoundDrawables(null, bag, null, null);
                        }
                    } else {
                        view.setCompoundDrawables(null, null, null, null);
                    }
                    if (balanceView == null && !currentRound().optBoolean("freePartition")) {
                        text += "\n" + getStringFormatted(R.string.zz_pl_bin_target, currentRound().optJSONArray("targets").optInt(bin));
                    }
                    // When every weight is 1, the label switches to count wording, since totals
                    // then equal piece counts.
                    if (roundSet.optBoolean("independentInApp")) {
                        JSONArray weights = currentRound().optJSONArray("weights");
                        boolean allOnes = true;
                        for (int index = 0; index < weights.length(); index++) {
                            allOnes &= weights.optInt(index) == 1;
                        }
                        if (allOnes) {
                            text = getStringFormatted(
                                    R.string.zz_ipartition_count, bin + 1, totals[bin]);
                            if (balanceView == null
                                    && !currentRound().optBoolean("freePartition")) {
                                text += "\n" + getStringFormatted(
                                        R.string.zz_ipartition_target,
                                        currentRound().optJSONArray("targets").optInt(bin));
                            }
                        }
                    }
                    view.setText(text);
                    view.setEnabled(isEditable());
                }
                // Take back is enabled only when the selected piece is sitting in a bin.
                findViewWithTag("pl-reserve").setEnabled(isEditable() && selectedPiece >= 0 && getValues().optInt(selectedPiece) >= 0);
            }
            // Puzzle tiles are laid out again so hidden locked pieces leave no gaps; with 2
            // columns and piece 1 locked, piece 2 moves to row 0, column 1.
            int visible = 0;
            for (int piece = 0; piece < pieceGrid.getChildCount(); piece++) {
                TextView tile = (TextView) pieceGrid.getChildAt(piece);
                tile.setSelected(selectedPiece == piece);
                tile.setEnabled(isEditable() && !isMemoryHidden());
                if (isPuzzle()) {
                    JSONArray locked = currentRound().optJSONArray("lockedPieces");
                    for (int index = 0; locked != null && index < locked.length(); index++) {
                        if (locked.optInt(index) == piece) {
                            tile.setEnabled(false);
                            tile.setVisibility(GONE);
                        }
                    }
                    if (tile.getVisibility() != GONE) {
                        GridLayout.LayoutParams params = (GridLayout.LayoutParams)
                                tile.getLayoutParams();
                        params.rowSpec = GridLayout.spec(visible / pieceGrid.getColumnCount());
                        params.columnSpec = GridLayout.spec(
                                visible % pieceGrid.getColumnCount(), 1f);
                        tile.setLayoutParams(params);
                        visible++;
                    }
                }
                if (isMemory()) {
                    setTokenDrawable(tile, new TokenDrawable(getContext(), 2, piece, null, 0));
                    tile.setText(getStringFormatted(R.string.zz_pl_flower, piece + 1));
                    tile.setContentDescription(getStringFormatted(R.string.zz_pl_flower, piece + 1));
                } else if (isPuzzle()) {
                    JSONArray cells = currentRound().optJSONArray("pieces")
                            .optJSONArray(piece);
                    Drawable art = new PuzzleTiles.PieceShapeDrawable(getContext(), cells,
                            piece, currentRound().optInt("size"));
                    // Art is about half the screen width less 48 dp, minus the tile padding,
                    // clamped between the minimum cell size and the material art size.
                    int artSize = Math.min(dimenPx(R.dimen.zz_puzzle_material_art),
                            Math.max(dimenPx(R.dimen.zz_memory_cell_min),
                            Math.round((getResources().getConfiguration().screenWidthDp
                                    - 48) * getResources().getDisplayMetrics().density
                                    / 2f) - tile.getPaddingLeft()
                                    - tile.getPaddingRight()));
                    tile.setBackground(new SelectionCardDrawable(tile, false));
                    tile.setTextColor(getContext().getColor(R.color.zz_guided_ink));
                    tile.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.zz_puzzle_material_text));
                    tile.setMaxLines(Integer.MAX_VALUE);
                    tile.setEllipsize(null);
                    art.setBounds(0, 0, artSize, artSize);
                    tile.setCompoundDrawables(null, art, null, null);
                    tile.setText(getStringFormatted(R.string.zz_puzzle_material_label,
                            piece + 1, cells.length(), getStringFormatted(
                                    getValues().optInt(piece) < 0
                                            ? R.string.zz_px_piece_waiting
                                            : R.string.zz_px_piece_placed)));
                    tile.setContentDescription(getStringFormatted(R.string.zz_pl_piece,
                            piece + 1, cells.length()));
                } else { // 数量牌：点数图标，文字写明点数和所在位置。
                    int weight = currentRound().optJSONArray("weights").optInt(piece);
                    int target = getValues().optInt(piece);
                    setTokenDrawable(tile, new TokenDrawable(getContext(), 0, piece, null, weight));
                    tile.setText(getStringFormatted(R.string.zz_pl_token_label, weight,
                            target < 0 ? getStringFormatted(R.string.zz_pl_token_waiting) : binLabel(target)));
                    tile.setContentDescription(getStringFormatted(R.string.zz_pl_token,
                            piece + 1, weight, target < 0 ? getStringFormatted(R.string.zz_pl_store) : binLabel(target)));
                }
            }
            if (controls != null) {
                controls.setVisibility(isMemoryHidden() ? GONE : VISIBLE);
                // Remove stays enabled on memory rounds as the erase tool, and otherwise needs a
                // selected piece that is already placed.
                View remove = findViewWithTag("pl-remove");
                remove.setEnabled(isEditable() && !isMemoryHidden()
                        && (isMemory() || selectedPiece >= 0 && getValues().optInt(selectedPiece) >= 0));
                remove.setSelected(selectedPiece == -2);
                if (isMemory()) {
                    // The review panel appears only in the target phase after help, and the phase
                    // label follows the same three states.
                    boolean shown = isMemoryHidden() && state.optBoolean("help");
                    activeView.setVisibility(shown ? VISIBLE : GONE);
                    activeView.findViewById(R.id.memory_reference).setSelected(!showingMine);
                    activeView.findViewById(R.id.memory_mine).setSelected(showingMine);
                    activeView.findViewById(R.id.memory_reference).setEnabled(isEditable());
                    activeView.findViewById(R.id.memory_mine).setEnabled(isEditable());
                    ((TextView) findViewWithTag("pl-phase")).setText(getStringFormatted(shown
                            ? showingMine ? R.string.zz_memory_mine_phase
                            : R.string.zz_memory_reference_phase
                            : isMemoryHidden() ? R.string.zz_pl_observe : R.string.zz_pl_rebuild));
                    findViewWithTag("pl-peek").setEnabled(isEditable() && !isMemoryHidden());
                }
            }
        }
        // The drag helper shows round progress, pass and completion, and a locked look when
        // editing is blocked.
        dragHelper.updateRound(state.optInt("round"), roundSet.optJSONArray("rounds").length(),
                state.optBoolean("roundPassed"), state.optBoolean("completed"), !isEditable());
        TextView check = findViewById(R.id.workshop_check);
        check.setContentDescription(null);
        // Check button text is set in order, so the memory scene labels win over the general
        // memory labels when both apply.
        if (isPuzzle() && !state.optBoolean("roundPassed")
                && !state.optBoolean("completed")) {
            check.setText(R.string.zz_puzzle_check);
        }
        if (isMemoryHidden()) {
            check.setText(state.optBoolean("help")
                    ? R.string.zz_memory_resume : R.string.zz_memory_hide);
            check.setContentDescription(getStringFormatted(state.optBoolean("help")
                    ? R.string.zz_px_resume : R.string.zz_pl_hide));
        }
        if (memorySceneView != null && !state.optBoolean("roundPassed")
                && !state.optBoolean("completed")) {
            check.setText(isMemoryHidden()
                    ? state.optBoolean("help") ? R.string.zz_memory_scene_resume
                    : R.string.zz_memory_scene_hide : R.string.zz_memory_scene_check);
            check.setContentDescription(check.getText());
        }
        // Undo needs at least one history entry; undo and reset are both blocked while the memory
        // target shows.
        findViewById(R.id.workshop_undo).setEnabled(isEditable() && !isMemoryHidden()
                && state.optJSONArray("history").length() > 0);
        findViewById(R.id.workshop_reset).setEnabled(isEditable() && !isMemoryHidden());
        findViewById(R.id.workshop_hint).setEnabled(isEditable());
        findViewById(R.id.workshop_hear).setEnabled(isEditable());
        invalidateAll();
        sessionGuard.update(state.optInt("round"), isEditable()
                && !state.optBoolean("roundPassed"));
    }

    /**
     * The reset is pushed to history first, so it can itself be undone.
     */
    public final void resetRound() {
        if (!isEditable() || isMemoryHidden()) {
            return;
        }
        JSONObject previous = copyObject(state);
        pushHistory();
        putState("values", initialValues());
        putState("roundPassed", false);
        if (commitState(previous, false)) {
            showFeedback(getStringFormatted(R.string.zz_px_reset));
        }
        refreshUi();
    }

    /**
     * The spoken description keeps the original message, while the visible text may be replaced
     * for special panels. Memory scenes hide place and return messages and use their own success
     * text. Visual puzzle rounds swap known messages, including each piece's placed message, for
     * their own wording.
     */
    public final void showFeedback(String text) {
        TextView feedback = findViewById(R.id.workshop_feedback);
        feedback.setContentDescription(text);
        if (memorySceneView != null) {
            String custom = text.equals(getStringFormatted(R.string.zz_px_placed))
                    || text.equals(getStringFormatted(R.string.zz_px_returned)) ? ""
                    : text.equals(getStringFormatted(R.string.zz_workshop_complete))
                    || text.equals(getStringFormatted(R.string.zz_workshop_round_ok))
                    ? getStringFormatted(R.string.zz_memory_scene_success) : text;
            text = custom;
        }
        if (currentRound().optBoolean("visualPuzzle361")) {
            if (text.equals(getStringFormatted(R.string.zz_px_undone))) text = "已撤销，可以重新摆";
            else if (text.equals(getStringFormatted(R.string.zz_px_reset))) text = "回到开始，再试一次";
            else if (text.equals(getStringFormatted(R.string.zz_sort_unsaved))) text = "没保存好，再试一次";
            else if (text.equals(getStringFormatted(R.string.zz_puzzle_outside))) text = "超出方框了，往里移一点";
            else if (text.equals(getStringFormatted(R.string.zz_puzzle_overlap))) text = "两块碰到一起了，换个空位";
            else if (text.equals(getStringFormatted(R.string.zz_workshop_complete))) text = "拼好啦！";
            else if (text.equals(getStringFormatted(R.string.zz_workshop_round_ok))) text = "拼好了，继续下一轮";
            else if (text.equals(getStringFormatted(R.string.zz_px_returned))) text = "放回托盘了";
            else for (int piece = 1; piece <= getValues().length(); piece++) {
                if (text.equals(getStringFormatted(R.string.zz_puzzle_placed, piece))) text = "看看还有没有空隙";
            }
        }
        feedback.setText(text);
    }
}
