/*
 * Lays out and draws a rotation puzzle: a read-only dial showing the target shapes, a draggable
 * dial showing the pieces at their current quarter turns, one thumbnail button per piece (shown
 * only when there are several) and two arrow buttons. All puzzle progress lives behind
 * RotationListener. The views read values(), getCurrentIndex() and isHighlighted() each time they
 * draw. They report taps through onPieceTapped and turns through commitRotation, which asks
 * needsTurnCorrection and then plays a short settle animation. Drag state (pointer, accumulated
 * angle, target piece, stored state key) is shared by the outer view and the turntable and is
 * reset in clearDrag on a new touch, a tap, focus loss, detachment or a change in the listener's
 * state.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interactive scene for rotation puzzles: a target model beside a draggable turntable. */
public final class RotationSceneView extends ViewGroup implements ViewCoachHint.HintTarget {
    /**
     * Source of all puzzle state; the scene keeps none of it and rereads these methods on every
     * draw and every state check.
     */
    public interface RotationListener {
        boolean isInputEnabled();

        boolean isHighlighted();

        int getCurrentIndex();

        /**
         * Each entry is read with optInt(index) as the quarter-turn count of the piece at that
         * index and passed to rotatedCells; its string form is also part of the key built by
         * buildStateKey.
         */
        JSONArray values();

        boolean onPieceTapped(int index);

        /**
         * Called by commitRotation with the piece index and the signed, nonzero-mod-4 turn count;
         * a true result shifts the settle animation's start by -90 degrees times that count.
         */
        boolean needsTurnCorrection(int index, int quarterTurns);
    }

    /**
     * Sprite rectangles as left, top, right, bottom in a fixed reference coordinate space that
     * drawSheetRegion scales to the decoded bitmap; entry 0 is drawn as the dial background and
     * piece i uses entry i + 2.
     */
    private static final int[][] SHEET_RECTS = {
            {92, 80, 387, 375},
            {511, 125, 865, 338},
            {945, 65, 1279, 392},
            {1377, 65, 1707, 392},
            {77, 471, 417, 807},
            {508, 469, 850, 807},
            {941, 469, 1280, 807},
            {1374, 469, 1711, 806}
    };
    /**
     * Decoded on first construction and shared by every instance; drawSheetRegion skips drawing
     * while it is null.
     */
    private static Bitmap sheetBitmap;

    private final JSONObject puzzle;
    private final RotationListener listener;
    private final TextView modelLabel;
    private final TextView currentLabel;
    private final TurntableView modelView;
    private final TurntableView turntableView;
    private final PieceView[] pieceViews;
    private final ArrowButton leftArrow;
    private final ArrowButton rightArrow;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private final int accentColor;
    private final int paperColor;
    private final int inkColor;
    private final int lineColor;

    /**
     * Pointer angle in degrees from the previous touch event, used to compute the next incremental
     * delta.
     */
    private float lastAngle;
    /**
     * Signed sum of unwrapped deltas since ACTION_DOWN, so it can exceed a full turn; divided by
     * 90 and rounded, it becomes the quarter-turn count on release.
     */
    private float accumulatedAngle;
    /**
     * Extra rotation drawn on the target piece of the turntable: it follows accumulatedAngle while
     * dragging, then animates to zero.
     */
    private float turnAngle;
    /**
     * Piece being dragged or settled; -1 means none, and currentTargetIndex then falls back to the
     * listener's current piece.
     */
    private int targetIndex = -1;
    /**
     * Id of the tracking pointer; -1 means no drag is active and non-down events are swallowed.
     */
    private int pointerId = -1;
    /**
     * Becomes true once the pointer has moved beyond the touch slop from the down point and stays
     * true for that gesture, separating a drag from a tap.
     */
    private boolean dragged;
    private boolean hasWindowFocus = true;
    private boolean detached;
    /**
     * Snapshot of buildStateKey taken on ACTION_DOWN; a later mismatch means the listener's state
     * changed mid-gesture and the drag is abandoned. Null while no drag is active.
     */
    private String storedKey;
    private ValueAnimator settleAnimator;

    public RotationSceneView(Context context, JSONObject puzzle, RotationListener listener) {
        super(context);
        this.puzzle = puzzle;
        this.listener = listener;
        density = getResources().getDisplayMetrics().density;
        accentColor = context.getColor(R.color.zz_feeling_accent);
        paperColor = context.getColor(R.color.zz_feeling_paper);
        inkColor = context.getColor(R.color.zz_feeling_ink);
        lineColor = context.getColor(R.color.zz_feeling_line);
        // Decoded only once; later instances reuse the static bitmap.
        if (sheetBitmap == null) {
            sheetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_rotation_objects_v36);
        }
        setTag("rotation-scene");
        setWillNotDraw(false);
        setClipChildren(false);
        modelLabel = createLabel(R.string.zz_rotation_model);
        currentLabel = createLabel(R.string.zz_rotation_current);
        modelView = new TurntableView(context, true);
        modelView.setTag("workshop-model");
        modelView.setContentDescription(context.getString(R.string.zz_rotation_model));
        addView(modelView);
        turntableView = new TurntableView(context, false);
        turntableView.setTag("workshop-turntable");
        turntableView.setFocusable(true);
        turntableView.setContentDescription(context.getString(R.string.zz_rotation_drag));
        // Rotates the current piece one quarter turn in the positive direction with no starting
        // offset, the same path the right arrow takes.
        turntableView.setOnClickListener(view -> {
            if (isInteractive()) {
                commitRotation(listener.getCurrentIndex(), 1, 0f);
            }
        });
        ViewCoachHint.setGesture(turntableView, "rotate");
        addView(turntableView);
        // Assumes a 'pieces' array is present, as isValidPuzzle requires; without it this line
        // would throw.
        pieceViews = new PieceView[puzzle.optJSONArray("pieces").length()];
        for (int i = 0; i < pieceViews.length; i++) {
            final int index = i;
            pieceViews[i] = new PieceView(context, i);
            pieceViews[i].setTag("workshop-piece:" + i);
            pieceViews[i].setFocusable(true);
            pieceViews[i].setContentDescription(context.getString(R.string.zz_workshop_piece, i + 1));
            // Drops any drag or settle in progress before handing the tap to the listener, then
            // refreshState updates enabled and selected flags from the new state.
            pieceViews[i].setOnClickListener(view -> {
                if (!isInteractive()) {
                    return;
                }
                clearDrag();
                listener.onPieceTapped(index);
                refreshState();
            });
            addView(pieceViews[i]);
        }
        leftArrow = new ArrowButton(context, -1);
        rightArrow = new ArrowButton(context, 1);
        leftArrow.setTag("workshop-left");
        rightArrow.setTag("workshop-right");
        addView(leftArrow);
        addView(rightArrow);
        // Applies the initial enabled and selected flags before the first draw.
        refreshState();
    }

    /** Checks that a puzzle is a rotation puzzle with in-range piece and target cells. */
    public static boolean isValidPuzzle(JSONObject puzzle) {
        // Puzzles with visualWorkshop232 set are rejected even when their kind is rotation.
        if (puzzle == null || !"rotation".equals(puzzle.optString("kind"))
                || puzzle.optBoolean("visualWorkshop232")) {
            return false;
        }
        int size = puzzle.optInt("size");
        JSONArray pieces = puzzle.optJSONArray("pieces");
        JSONArray targets = puzzle.optJSONArray("targets");
        // Accepts boards of 2 to 5 cells per side and 1 to 3 pieces, with exactly one target shape
        // per piece.
        if (size < 2 || size > 5 || pieces == null || pieces.length() < 1 || pieces.length() > 3
                || targets == null || targets.length() != pieces.length()) {
            return false;
        }
        // The same cell checks run over both the piece shapes and the target shapes.
        for (JSONArray shapes : new JSONArray[] {pieces, targets}) {
            for (int shape = 0; shape < shapes.length(); shape++) {
                JSONArray cells = shapes.optJSONArray(shape);
                if (cells == null || cells.length() == 0) {
                    return false;
                }
                for (int index = 0; index < cells.length(); index++) {
                    JSONArray cell = cells.optJSONArray(index);
                    // optInt(0, -1) turns a missing or non-numeric coordinate into -1, which the
                    // negative test rejects; on a size-3 board a cell [3, 0] is rejected because 3
                    // >= size.
                    if (cell == null || cell.length() != 2 || cell.optInt(0, -1) < 0
                            || cell.optInt(1, -1) < 0 || cell.optInt(0) >= size
                            || cell.optInt(1) >= size) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Converts dp to whole pixels; at density 2, toDp(12f) is 24.
     */
    private int toDp(float value) {
        return Math.round(value * density);
    }

    private boolean isInteractive() {
        // Input is accepted only while the window has focus, the view is attached and the listener
        // allows it; every handler checks this.
        return hasWindowFocus && !detached && listener.isInputEnabled();
    }

    /**
     * Joins piece turns, current index and highlight, so a change in any of the three gives a
     * different string for refreshState and onTouchEvent to compare against storedKey.
     */
    private String buildStateKey() {
        return listener.values() + ":" + listener.getCurrentIndex() + ":" + listener.isHighlighted();
    }

    /**
     * Builds a centered label with a rounded paper background and adds it as a child; onMeasure
     * later fixes its height.
     */
    private TextView createLabel(int resource) {
        TextView label = new TextView(getContext());
        label.setText(resource);
        label.setTextColor(inkColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_rotation_label));
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setMaxLines(2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(paperColor);
        background.setCornerRadius(toDp(12f));
        label.setBackground(background);
        label.setPadding(toDp(3f), toDp(3f), toDp(3f), toDp(3f));
        addView(label);
        return label;
    }

    /**
     * Forces a child to exactly the given pixel size, whatever it would prefer.
     */
    private void measureExactly(View child, int width, int height) {
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Places a child at its measured size with its top-left corner at x, y.
     */
    private void layoutAt(View child, int x, int y) {
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked example at density 2 and width 1080: safeWidth 1060, dialSize min(528, 636) =
        // 528, modelSize min(348, 532) = 348, so the model and dial fit side by side within the
        // width less 10dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int safeWidth = Math.max(1, width - toDp(10f));
        int dialSize = Math.min(toDp(264f), Math.round(safeWidth * 0.60f));
        int modelSize = Math.min(toDp(174f), safeWidth - dialSize);
        int labelHeight = toDp(28f);
        TextView[] labels = new TextView[] {modelLabel, currentLabel};
        // Labels are measured unconstrained in height so two-line text can raise labelHeight above
        // the 28dp minimum; both are then remeasured to that shared height.
        for (TextView label : labels) {
            int labelWidth = label == modelLabel ? modelSize : dialSize;
            label.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            labelHeight = Math.max(labelHeight, label.getMeasuredHeight());
        }
        measureExactly(modelView, modelSize, modelSize);
        measureExactly(turntableView, dialSize, dialSize);
        measureExactly(modelLabel, modelSize, labelHeight);
        measureExactly(currentLabel, dialSize, labelHeight);
        for (PieceView pieceView : pieceViews) {
            // Each thumbnail gets an equal share of the width clamped to 48 to 78dp; with 3 pieces
            // at width 1080 and density 2 that is max(96, min(156, 360)) = 156 px.
            int size = Math.max(toDp(48f), Math.min(toDp(78f), width / pieceViews.length));
            measureExactly(pieceView, size, toDp(64f));
        }
        measureExactly(leftArrow, toDp(64f), toDp(56f));
        measureExactly(rightArrow, toDp(64f), toDp(56f));
        // The thumbnail row takes space only when there are several pieces, matching onLayout,
        // which hides the thumbnails otherwise.
        int rowHeight = pieceViews.length > 1 ? toDp(72f) : 0;
        // Labels, dial, a 12dp gap, the optional 72dp thumbnail row and 64dp for the 56dp arrow
        // buttons.
        int height = labelHeight + dialSize + toDp(12f) + rowHeight + toDp(64f);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int dialSize = turntableView.getMeasuredWidth();
        int modelSize = modelView.getMeasuredWidth();
        int rowGap = toDp(10f);
        // The model and dial pair is centered horizontally; below, the model is centered
        // vertically against the taller dial.
        int rowWidth = dialSize + modelSize + rowGap;
        int rowLeft = (getWidth() - rowWidth) / 2;
        int rowY = modelLabel.getMeasuredHeight();
        layoutAt(modelLabel, rowLeft, 0);
        layoutAt(currentLabel, rowLeft + modelSize + rowGap, 0);
        layoutAt(modelView, rowLeft, rowY + (dialSize - modelSize) / 2);
        layoutAt(turntableView, rowLeft + modelSize + rowGap, rowY);
        int pieceY = rowY + dialSize + toDp(12f);
        for (int index = 0; index < pieceViews.length; index++) {
            // A single piece needs no selector, so its thumbnail is GONE.
            pieceViews[index].setVisibility(pieceViews.length > 1 ? VISIBLE : GONE);
            // Centers piece i at (2i + 1) / (2n) of the width; with 3 pieces and width 1080 the
            // centers are 180, 540 and 900.
            int pieceX = getWidth() * (index * 2 + 1) / (pieceViews.length * 2)
                    - pieceViews[index].getMeasuredWidth() / 2;
            layoutAt(pieceViews[index], pieceX, pieceY);
        }
        int arrowY = pieceViews.length > 1 ? pieceY + toDp(72f) : pieceY;
        // The left button spans center - 76dp to center - 12dp and the right one starts at center
        // + 12dp, leaving a symmetric 24dp gap.
        layoutAt(leftArrow, getWidth() / 2 - toDp(76f), arrowY);
        layoutAt(rightArrow, getWidth() / 2 + toDp(12f), arrowY);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cleared before refreshState so isInteractive can become true again on reattach.
        detached = false;
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set first so isInteractive is false for any callback after detachment; clearDrag also
        // stops the settle animator.
        detached = true;
        clearDrag();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus abandons the drag, and refreshState then disables every control while
        // isInteractive is false.
        hasWindowFocus = hasFocus;
        if (!hasFocus) {
            clearDrag();
        }
        refreshState();
    }

    /**
     * Resets all drag and settle state to idle. Cancelling the animator runs its end listener,
     * which also zeroes turnAngle and targetIndex.
     */
    public void clearDrag() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
        pointerId = -1;
        dragged = false;
        accumulatedAngle = 0f;
        turnAngle = 0f;
        targetIndex = -1;
        storedKey = null;
        // Guards against a call before the turntable field is assigned.
        if (turntableView != null) {
            turntableView.setPressed(false);
            turntableView.invalidate();
        }
        // Releases the intercept block requested on ACTION_DOWN so the parent can handle gestures
        // again.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * The piece that is drawn on top, outlined and rotated on the turntable.
     */
    private int currentTargetIndex() {
        return targetIndex >= 0 ? targetIndex : listener.getCurrentIndex();
    }

    /**
     * Plays turnAngle from start to zero over 180 ms while targetIndex keeps that piece on top; a
     * start of 30 eases the piece from 30 degrees back to rest.
     */
    private void animateSettle(int index, float start) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
        targetIndex = index;
        turnAngle = start;
        // Snaps straight to rest when animations are off or the offset is under half a degree.
        if (!PanelHelper.areAnimationsEnabled() || Math.abs(start) < 0.5f) {
            turnAngle = 0f;
            targetIndex = -1;
            turntableView.invalidate();
            return;
        }
        settleAnimator = ValueAnimator.ofFloat(start, 0f);
        settleAnimator.setDuration(180);
        settleAnimator.addUpdateListener(animation -> {
            turnAngle = ((Float) animation.getAnimatedValue());
            turntableView.invalidate();
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Acts only if this animator is still the stored one, so a replaced animator
                // cannot reset state owned by its successor.
                if (animation == settleAnimator) {
                    turnAngle = 0f;
                    targetIndex = -1;
                    settleAnimator = null;
                    turntableView.invalidate();
                }
            }
        });
        settleAnimator.start();
    }

    /**
     * Turns a committed turn into a starting visual offset: a 100-degree drag gives direction 1,
     * and if needsTurnCorrection returns true the start becomes 10, so the piece eases the last 10
     * degrees; an arrow tap (start 0) with correction starts at -90.
     */
    private void commitRotation(int index, int direction, float start) {
        if (!isInteractive()) {
            return;
        }
        float visualStart = start;
        // Whole turns (direction a multiple of 4, including 0) skip the listener call; floorMod
        // keeps negative counts such as -3 nonzero.
        if (Math.floorMod(direction, 4) != 0 && listener.needsTurnCorrection(index, direction)) {
            visualStart -= 90f * direction;
        }
        // Normalizes to -180..180 so the settle takes the short way round; for example, 350
        // becomes -10.
        while (visualStart > 180f) {
            visualStart -= 360f;
        }
        while (visualStart < -180f) {
            visualStart += 360f;
        }
        animateSettle(index, visualStart);
        refreshState();
    }

    public void refreshState() {
        // Clears a drag when the listener's state no longer matches the snapshot taken at its
        // start, or whenever input is disabled; with no drag, storedKey is null and the first
        // branch does nothing.
        if (isInteractive() && storedKey != null && !storedKey.equals(buildStateKey())) {
            clearDrag();
        } else if (!isInteractive()) {
            clearDrag();
        }
        turntableView.setEnabled(isInteractive());
        leftArrow.setEnabled(isInteractive());
        rightArrow.setEnabled(isInteractive());
        for (int i = 0; i < pieceViews.length; i++) {
            pieceViews[i].setEnabled(isInteractive());
            // Only the listener's current piece is shown as selected.
            pieceViews[i].setSelected(listener.getCurrentIndex() == i);
            pieceViews[i].invalidate();
        }
        modelView.invalidate();
        turntableView.invalidate();
        invalidate();
    }

    /**
     * Scales the table rectangle by the bitmap's actual size over the fixed reference size, so the
     * regions still line up at any decoded resolution; alpha is reset afterwards because the paint
     * is shared by all drawing.
     */
    private void drawSheetRegion(Canvas canvas, int index, RectF target, int alpha) {
        if (sheetBitmap == null) {
            return;
        }
        int[] region = SHEET_RECTS[index];
        Rect source = new Rect(
                Math.round(region[0] * sheetBitmap.getWidth() / 1774f),
                Math.round(region[1] * sheetBitmap.getHeight() / 887f),
                Math.round(region[2] * sheetBitmap.getWidth() / 1774f),
                Math.round(region[3] * sheetBitmap.getHeight() / 887f));
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(sheetBitmap, source, target, paint);
        paint.setAlpha(255);
    }

    /**
     * Draws one sprite per cell of the shape after rotation. Cell indices are row * size + column,
     * so on a size-3 board index 5 is column 2, row 1; each cell is inset 4.5% per side, leaving a
     * gap.
     */
    private void drawPieceCells(Canvas canvas, int spriteIndex, JSONArray cells, int quarterTurns,
                                RectF box, int alpha, boolean drawOutline) {
        int size = puzzle.optInt("size");
        float cell = box.width() / size;
        for (int index : PatternWorkshopView.rotatedCells(cells, size, quarterTurns)) {
            RectF bounds = new RectF(
                    box.left + index % size * cell + cell * 0.045f,
                    box.top + index / size * cell + cell * 0.045f,
                    box.left + (index % size + 1) * cell - cell * 0.045f,
                    box.top + (index / size + 1) * cell - cell * 0.045f);
            drawSheetRegion(canvas, spriteIndex + 2, bounds, alpha);
            // The outline marks the target piece on the turntable; style and alpha are restored
            // for the next user of the shared paint.
            if (drawOutline) {
                paint.setColor(paperColor);
                paint.setAlpha(alpha);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, cell * 0.045f));
                canvas.drawRoundRect(bounds, cell * 0.10f, cell * 0.10f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
            }
        }
    }

    /**
     * Strokes a 12dp-radius rounded rectangle and restores FILL style; color and stroke width stay
     * as set.
     */
    private void drawRoundedOutline(Canvas canvas, RectF bounds, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        canvas.drawRoundRect(bounds, toDp(12f), toDp(12f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public View getView() {
        // Without input the hint has no target view.
        return isInteractive() ? turntableView : null;
    }

    @Override
    public boolean isAnimated() {
        return TouchUtils.isLongPress(this);
    }

    @Override
    public boolean isActive() {
        return TouchUtils.isPressed(this);
    }

    @Override
    public PointF getOffset() {
        // Upper-right point of the turntable, 73% across and 27% down, where getPointAt starts.
        return new PointF(turntableView.getWidth() * 0.73f, turntableView.getHeight() * 0.27f);
    }

    @Override
    public PointF getTrailPoint(float progress) {
        return TouchUtils.getOffset(this, progress);
    }

    @Override
    public PointF getLeadPoint() {
        // Lower-right point, 73% across and down, where getPointAt ends.
        return new PointF(turntableView.getWidth() * 0.73f, turntableView.getHeight() * 0.73f);
    }

    @Override
    public PointF getPointAt(float progress) {
        // Sweeps -45 to +45 degrees on a circle of 33% of the turntable size around its center;
        // progress 0 gives 0.5 + 0.33 * 0.707 ≈ 0.73 across and 0.27 down, and progress 1 gives
        // 0.73 and 0.73. Screen y grows downward, so the path runs clockwise.
        double angle = Math.toRadians(-45 + progress * 90);
        return new PointF(
                turntableView.getWidth() * (0.50f + (float) Math.cos(angle) * 0.33f),
                turntableView.getHeight() * (0.50f + (float) Math.sin(angle) * 0.33f));
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    /**
     * One class serves both dials; isModel selects the unrotated target shapes and turns off touch
     * handling.
     */
    public final class TurntableView extends View {
        private final boolean isModel;
        private final RectF dialBounds = new RectF();
        private float downX;
        private float downY;

        public TurntableView(Context context, boolean isModel) {
            super(context);
            this.isModel = isModel;
        }

        /**
         * Angle of a point around the view center in degrees, -180 to 180; because y grows
         * downward, clockwise motion increases it.
         */
        public final float angleOf(float x, float y) {
            return (float) Math.toDegrees(Math.atan2(
                    y - getHeight() / 2f, x - getWidth() / 2f));
        }

        /**
         * The puzzle grid sits inside the dial with a 19% inset on each side; a 528 px dial gives
         * an inset of about 100 px and a 327 px grid.
         */
        public final void updateDialBounds() {
            float available = Math.min(getWidth(), getHeight());
            float inset = available * 0.19f;
            dialBounds.set(inset, inset, available - inset, available - inset);
        }

        /**
         * Maps a touch to the piece whose rotated cells contain the touched grid cell, searching
         * from the highest index down; outside the grid or on an empty cell, it falls back to the
         * listener's current piece.
         */
        public final int pieceAt(float x, float y) {
            updateDialBounds();
            if (!dialBounds.contains(x, y)) {
                return listener.getCurrentIndex();
            }
            int size = puzzle.optInt("size");
            // Clamped because a touch exactly on the right or bottom edge would compute index
            // size.
            int column = Math.min(size - 1,
                    (int) ((x - dialBounds.left) / dialBounds.width() * size));
            int row = Math.min(size - 1,
                    (int) ((y - dialBounds.top) / dialBounds.height() * size));
            int cell = row * size + column;
            for (int index = pieceViews.length - 1; index >= 0; index--) {
                Set<Integer> target = PatternWorkshopView.rotatedCells(
                        puzzle.optJSONArray("pieces").optJSONArray(index),
                        size, listener.values().optInt(index));
                if (target.contains(cell)) {
                    return index;
                }
            }
            return listener.getCurrentIndex();
        }

        @Override
        public void onDraw(Canvas canvas) {
            updateDialBounds();
            float size = Math.min(getWidth(), getHeight());
            // Dial background from sheet entry 0, drawn over the full square.
            drawSheetRegion(canvas, 0, new RectF(0, 0, size, size), 255);
            int puzzleSize = puzzle.optInt("size");
            paint.setColor(lineColor);
            paint.setAlpha(130);
            paint.setStrokeWidth(toDp(1f));
            // size + 1 lines per axis bound size cells.
            for (int index = 0; index <= puzzleSize; index++) {
                float offset = dialBounds.width() * index / puzzleSize;
                canvas.drawLine(dialBounds.left + offset, dialBounds.top,
                        dialBounds.left + offset, dialBounds.bottom, paint);
                canvas.drawLine(dialBounds.left, dialBounds.top + offset,
                        dialBounds.right, dialBounds.top + offset, paint);
            }
            paint.setAlpha(255);
            JSONArray source = puzzle.optJSONArray(isModel ? "targets" : "pieces");
            for (int position = 0; position < source.length(); position++) {
                // Draws the other pieces in index order and the current target last, so it ends up
                // on top; with 3 pieces and current 1, the order is 0, 2, 1.
                int spriteIndex = position == source.length() - 1
                        ? currentTargetIndex()
                        : (position >= currentTargetIndex() ? position + 1 : position);
                int save = canvas.save();
                // Only the target piece on the interactive dial follows turnAngle, rotating about
                // the dial center.
                if (!isModel && spriteIndex == currentTargetIndex()) {
                    canvas.rotate(turnAngle, getWidth() / 2f, getHeight() / 2f);
                }
                // Non-target pieces are dimmed to alpha 155 unless there is only one piece or the
                // listener highlights the scene; the model always uses zero turns.
                drawPieceCells(canvas, spriteIndex,
                        source.optJSONArray(spriteIndex),
                        isModel ? 0 : listener.values().optInt(spriteIndex),
                        dialBounds,
                        pieceViews.length == 1 || spriteIndex == currentTargetIndex()
                                || listener.isHighlighted() ? 255 : 155,
                        !isModel && spriteIndex == currentTargetIndex());
                canvas.restoreToCount(save);
            }
            // Accent ring while the dial is pressed or highlighted.
            if (!isModel && (isPressed() || listener.isHighlighted())) {
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(toDp(3f));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size * 0.47f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The model dial returns false so it does not consume touches.
            if (isModel) {
                return false;
            }
            int action = event.getActionMasked();
            // Every event after the down is checked first: with no active drag it is swallowed,
            // and a changed listener state, a different or extra pointer, or a cancel abandons the
            // drag.
            if (action != MotionEvent.ACTION_DOWN) {
                if (pointerId < 0) {
                    return true;
                }
                if (!isInteractive() || !buildStateKey().equals(storedKey)
                        || event.getPointerId(0) != pointerId
                        || event.getPointerCount() > 1
                        || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_POINTER_DOWN) {
                    clearDrag();
                    return true;
                }
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN -> {
                    // A new gesture always starts from a clean state, cancelling any settle
                    // animation in progress.
                    clearDrag();
                    if (!isInteractive()) {
                        return false;
                    }
                    float center = (float) Math.hypot(
                            event.getX() - getWidth() / 2f,
                            event.getY() - getHeight() / 2f);
                    // Only touches on a ring from 18dp out to half the width start a drag; at
                    // density 2 on a 528 px dial that is 36 to 264 px. Returning false declines
                    // the rest of the gesture.
                    if (center < toDp(18f) || center > getWidth() * 0.50f) {
                        return false;
                    }
                    pointerId = event.getPointerId(0);
                    targetIndex = pieceAt(event.getX(), event.getY());
                    // Snapshots the listener state so later events can abandon the drag if it
                    // changes before release.
                    storedKey = buildStateKey();
                    lastAngle = angleOf(event.getX(), event.getY());
                    downX = event.getX();
                    downY = event.getY();
                    setPressed(true);
                    if (getParent() != null) {
                        // Keeps the parent from taking over the gesture while dragging.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    float distanceFromCenter = (float) Math.hypot(
                            event.getX() - getWidth() / 2f,
                            event.getY() - getHeight() / 2f);
                    // Near the center the angle swings widely with small motions, so the drag is
                    // dropped instead.
                    if (distanceFromCenter < toDp(14f)) {
                        clearDrag();
                        return true;
                    }
                    float newAngle = angleOf(event.getX(), event.getY());
                    // Unwraps a jump across ±180: going from 170 to -175 gives -345, corrected to
                    // +15.
                    float delta = newAngle - lastAngle;
                    while (delta > 180f) {
                        delta -= 360f;
                    }
                    while (delta < -180f) {
                        delta += 360f;
                    }
                    accumulatedAngle += delta;
                    lastAngle = newAngle;
                    dragged |= Math.hypot(event.getX() - downX, event.getY() - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    turnAngle = accumulatedAngle;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    int index = targetIndex;
                    // Rounds to the nearest quarter turn, so 44 degrees gives 0 and 46 gives 1; a
                    // drag under 45 degrees commits direction 0 and only settles back.
                    int quarterTurns = Math.round(accumulatedAngle / 90f);
                    float startAngle = accumulatedAngle;
                    // Copied before clearDrag resets the fields they come from.
                    boolean didDrag = dragged;
                    clearDrag();
                    if (didDrag) {
                        commitRotation(index, quarterTurns, startAngle);
                    } else if (isInteractive()) {
                        listener.onPieceTapped(index);
                        refreshState();
                    }
                    return true;
                }
                default -> {
                    return true;
                }
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Thumbnail button for one piece, drawn at its current rotation; a click selects it through
     * the listener set in the outer constructor.
     */
    public final class PieceView extends View {
        private final int index;
        private final TapGestureTracker tapTracker = new TapGestureTracker(this);

        public PieceView(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setColor(paperColor);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), toDp(14f), toDp(14f), paint);
            // Square area 12dp smaller than the view's shorter side, centered.
            float marketSize = Math.min(getWidth(), getHeight()) - toDp(12f);
            RectF marketBox = new RectF(
                    (getWidth() - marketSize) / 2f,
                    (getHeight() - marketSize) / 2f,
                    (getWidth() + marketSize) / 2f,
                    (getHeight() + marketSize) / 2f);
            Set<Integer> target = PatternWorkshopView.rotatedCells(
                    puzzle.optJSONArray("pieces").optJSONArray(index),
                    puzzle.optInt("size"), listener.values().optInt(index));
            int size = puzzle.optInt("size");
            // 99 exceeds any valid board coordinate, so the first cell sets the minimums.
            int minimumColumn = 99;
            int maximumColumn = 0;
            int minimumRow = 99;
            int maximumRow = 0;
            for (int cell : target) {
                int column = cell % size;
                int row = cell / size;
                minimumColumn = Math.min(minimumColumn, column);
                maximumColumn = Math.max(maximumColumn, column);
                minimumRow = Math.min(minimumRow, row);
                maximumRow = Math.max(maximumRow, row);
            }
            // Crops to the bounding box of the rotated cells and fits it: a shape spanning 2
            // columns and 3 rows gets a cell size of min(width / 2, height / 3), centered in the
            // box.
            float cellSize = Math.min(marketBox.width() / (maximumColumn - minimumColumn + 1),
                    marketBox.height() / (maximumRow - minimumRow + 1));
            float offsetX = marketBox.centerX() - cellSize * (maximumColumn - minimumColumn + 1) / 2f;
            float offsetY = marketBox.centerY() - cellSize * (maximumRow - minimumRow + 1) / 2f;
            for (int cell : target) {
                float inset = cellSize * 0.04f;
                RectF bounds = new RectF(
                        offsetX + (cell % size - minimumColumn) * cellSize + inset,
                        offsetY + (cell / size - minimumRow) * cellSize + inset,
                        offsetX + (cell % size - minimumColumn + 1) * cellSize - inset,
                        offsetY + (cell / size - minimumRow + 1) * cellSize - inset);
                drawSheetRegion(canvas, index + 2, bounds, 255);
            }
            // Accent outline while selected or pressed.
            if (isSelected() || isPressed()) {
                drawRoundedOutline(canvas,
                        new RectF(toDp(2f), toDp(2f), getWidth() - toDp(2f), getHeight() - toDp(2f)),
                        accentColor, toDp(3f));
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false while input is off leaves the gesture to other views.
            if (!isInteractive()) {
                return false;
            }
            // The tracker sees every event, including the down, before the pressed state changes.
            boolean clicked = tapTracker.handleTouch(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                setPressed(true);
                invalidate();
                return true;
            }
            // Up, cancel or a second pointer ends the press; a click is performed only when the
            // tracker reports one.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                setPressed(false);
                invalidate();
                if (clicked) {
                    performClick();
                }
            }
            return true;
        }
    }

    /**
     * Rotates the current piece one quarter turn in its fixed direction (-1 for left, 1 for right)
     * through commitRotation.
     */
    public final class ArrowButton extends View {
        private final int direction;
        private final TapGestureTracker tapTracker = new TapGestureTracker(this);

        public ArrowButton(Context context, int direction) {
            super(context);
            this.direction = direction;
            setFocusable(true);
            setContentDescription(context.getString(direction < 0
                    ? R.string.zz_rotation_left : R.string.zz_rotation_right));
            setOnClickListener(view -> {
                if (!isInteractive()) {
                    return;
                }
                clearDrag();
                commitRotation(listener.getCurrentIndex(), direction, 0f);
            });
        }

        @Override
        public void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float radius = toDp(18f);
            paint.setColor(paperColor);
            canvas.drawRoundRect(toDp(2f), toDp(2f), getWidth() - toDp(2f),
                    getHeight() - toDp(2f), toDp(24f), toDp(24f), paint);
            paint.setColor(accentColor);
            // Dimmed when disabled.
            paint.setAlpha(isEnabled() ? 255 : 90);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toDp(isPressed() ? 4f : 3f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            RectF arcBounds = new RectF(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            // A 260-degree arc leaving a gap at the top, drawn counterclockwise from 220 degrees
            // for left and clockwise from -40 for right.
            canvas.drawArc(arcBounds, direction < 0 ? 220f : -40f,
                    direction < 0 ? -260f : 260f, false, paint);
            // 0.766 and 0.643 are cos and sin of 40 degrees, placing the arrowhead at the arc's
            // start point, above and to the right of center for the right button and mirrored for
            // the left.
            float arrowX = centerX + (direction < 0 ? -1 : 1) * radius * 0.766f;
            float arrowY = centerY - radius * 0.643f;
            Path arrowPath = new Path();
            arrowPath.moveTo(arrowX - (direction < 0 ? -1 : 1) * toDp(10f), arrowY - toDp(2f));
            arrowPath.lineTo(arrowX, arrowY);
            arrowPath.lineTo(arrowX, arrowY + toDp(10f));
            canvas.drawPath(arrowPath, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isInteractive()) {
                return false;
            }
            boolean clicked = tapTracker.handleTouch(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                setPressed(true);
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                setPressed(false);
                invalidate();
                if (clicked) {
                    performClick();
                }
            }
            return true;
        }
    }
}
