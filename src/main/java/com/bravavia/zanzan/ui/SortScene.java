/*
 * Builds a sorting game screen from a scene JSON object: a grid of pieces, a row or 2x2 grid of
 * bins, and a button that returns the selected piece to the tray. An optional rule card and
 * selected-piece strip sit above the bins. The game state comes from a SortController; the views
 * only read its "placements" array and selection, and change them through pickPiece and dropPiece,
 * calling refreshViews afterwards. dispatchTouchEvent takes touches before the children do and
 * turns them into taps or drags, aborting any gesture when the controller state or selection
 * changes mid-gesture. isValidScene lists the scene shapes the layout and drawing code can handle.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out a sorting scene, routes its taps and drags to the controller, and exposes the first
 * unplaced piece as a drag target for coach hints.
 */
public final class SortScene extends ViewGroup implements ViewCoachHint.HintTarget {
    /** Game state and actions behind the scene. */
    public interface SortController {
        JSONObject state();
        boolean canInteract();
        /** The selected piece, or -1 when none is selected. */
        int getSelectedIndex();
        /** Puts the piece in a bin, or returns it when target is -1; false rejects it. */
        boolean dropPiece(int piece, int target);
        /** Selects the piece. */
        void pickPiece(int piece);
    }

    /**
     * Scene definition, read again on every draw and refresh for items, bins and rule.
     */
    private final JSONObject sceneJson;
    private final SortController controller;
    private final SceneCardPainter ruleView;
    private final PieceView[] pieces;
    private final BinView[] bins;
    private final SortFeatureStrip selectedView;
    private final TextView returnButton;
    private final DragAutoScroller dragTracker;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int paperColor;
    private final int accentColor;
    /**
     * True for every op except "attribute", grid included; bins are then labelled yes, no and
     * unknown unless gridMode overrides them.
     */
    private final boolean yesNoMode;
    private final boolean gridMode;

    /**
     * Id of the pointer that started the current gesture, or -1 when no gesture is active; every
     * later event in the gesture is ignored while it is -1.
     */
    private int pointerId = -1;
    /**
     * State key captured on ACTION_DOWN; any difference later aborts the gesture.
     */
    private String startState;
    private View pressedView;
    /**
     * Piece under the finger at ACTION_DOWN, or -1 for the return button or an empty spot in a
     * bin; only a value of 0 or more can become a drag.
     */
    private int pressedIndex = -1;
    private float startX, startY, dragX, dragY;
    private boolean dragging;
    private int hoverBin = -1;
    /**
     * Bin that last received a piece; it stays outlined until flashUntil passes.
     */
    private int flashBin = -1;
    private long flashUntil;
    private boolean windowFocused = true;
    private boolean detached;
    private int pieceColumns;
    private int binColumns;
    private int pieceSize;
    private int binHeight;
    /**
     * Computed in onMeasure and read by BinView.cellBounds, so bins must be measured before their
     * member cells are placed.
     */
    private int membersPerRow;

    /** Crop of the basket within the shared bitmap, in source pixels. */
    private static final int SHARED_WIDTH = 1254;
    /**
     * Left and right crop edges; onDraw divides them by SHARED_WIDTH so the crop scales with
     * whatever width the decoded bitmap has.
     */
    private static final int SHARED_LEFT = 695;
    private static final int SHARED_RIGHT = 1187;
    /** Decoded once and shared by every scene. */
    private static Bitmap sharedBitmap;

    public SortScene(Context context, JSONObject scene, SortController sortController) {
        super(context);
        sceneJson = scene;
        controller = sortController;
        paperColor = context.getColor(R.color.zz_feeling_paper);
        accentColor = context.getColor(R.color.zz_feeling_accent);
        // Decodes the basket bitmap only for the first scene; later scenes reuse the static copy.
        if (sharedBitmap == null) {
            sharedBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.zz_classify_objects_v36);
        }
        setTag("sort-scene");
        setWillNotDraw(false);
        setClipChildren(false);
        // The scene is assumed to carry a "rule" object; isValidScene checks this, but the
        // constructor does not.
        String op = scene.optJSONObject("rule").optString("op");
        yesNoMode = !op.equals("attribute");
        gridMode = op.equals("grid");
        // The rule card is shown only for the logical ops, because those are the yes/no cases that
        // are not grid.
        ruleView = !yesNoMode || gridMode ? null : new SceneCardPainter(context, scene);
        if (ruleView != null) {
            addView(ruleView);
        }
        // The scroller callback updates the drag point and hovered bin just as a move event does,
        // so the floating piece and bin outlines follow the finger while the content scrolls.
        dragTracker = new DragAutoScroller(this, (x, y) -> {
            dragX = x;
            dragY = y;
            hoverBin = binAt(x, y);
            invalidate();
            invalidateBins();
        });
        pieces = new PieceView[scene.optJSONArray("items").length()];
        // The selected-piece strip exists only in yes/no mode with exactly three bins, so never in
        // grid mode, which needs four; its supplier returns null whenever nothing is selected.
        selectedView = !yesNoMode || scene.optJSONArray("bins").length() != 3 ? null :
            new SortFeatureStrip(context, () -> controller.getSelectedIndex() < 0 ? null :
                scene.optJSONArray("items").optJSONObject(controller.getSelectedIndex()));
        if (selectedView != null) {
            addView(selectedView);
        }
        for (int index = 0; index < pieces.length; index++) {
            final int piece = index;
            PieceView view = new PieceView(context, index);
            pieces[index] = view;
            view.setTag("sort-piece:" + index);
            view.setFocusable(true);
            // A click on a piece selects it; this path runs when dispatchTouchEvent sees a tap and
            // calls performClick.
            view.setOnClickListener(target -> {
                if (canInteract()) {
                    controller.pickPiece(piece);
                    refreshViews();
                }
            });
            ViewCoachHint.setGesture(view, "drag");
            addView(view);
        }
        bins = new BinView[scene.optJSONArray("bins").length()];
        for (int index = 0; index < bins.length; index++) {
            final int bin = index;
            BinView view = new BinView(context, index);
            bins[index] = view;
            view.setTag("sort-bin:" + index);
            view.setFocusable(true);
            // Tapping a bin places the selected piece without dragging.
            view.setOnClickListener(target -> {
                if (canInteract() && controller.getSelectedIndex() >= 0) {
                    placePiece(controller.getSelectedIndex(), bin);
                }
            });
            addView(view);
        }
        returnButton = new TextView(context);
        returnButton.setText(R.string.zz_sort_scene_return);
        returnButton.setGravity(Gravity.CENTER);
        returnButton.setTextColor(accentColor);
        returnButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sort_scene_label));
        returnButton.setBackground(new SelectionCardDrawable(returnButton, false));
        returnButton.setFocusable(true);
        returnButton.setTag("sort-take");
        returnButton.setOnClickListener(target -> {
            // Returns the selected piece to the tray.
            if (canInteract() && controller.getSelectedIndex() >= 0) {
                placePiece(controller.getSelectedIndex(), -1);
            }
        });
        addView(returnButton);
        // Sets enabled states, selection and accessibility text once before the first layout.
        refreshViews();
    }

    /**
     * Accepts only the scene shapes this view can draw and sort; scenes with either flag set are
     * rejected at the start.
     */
    public static boolean isValidScene(JSONObject scene) {
        if (scene == null || scene.optBoolean("visualSort241") ||
                scene.optBoolean("ruleChoiceRequired")) {
            return false;
        }
        JSONObject rule = scene.optJSONObject("rule");
        if (rule == null) {
            return false;
        }
        String op = rule.optString("op");
        boolean attribute = op.equals("attribute");
        boolean grid = op.equals("grid");
        // Attribute rules must sort by one of the three keys that PieceView and the bin markers
        // know how to show.
        if (attribute) {
            String key = rule.optString("key");
            if (!key.equals("color") && !key.equals("shape") && !key.equals("size")) {
                return false;
            }
        } else if (!op.equals("and") && !op.equals("or") && !op.equals("xor") &&
                !op.equals("not") && !op.equals("implies") && !grid) {
            return false;
        } else if (!SceneCardPainter.isValidItem(rule.optJSONArray("a")) ||
                (!op.equals("not") && !SceneCardPainter.isValidItem(rule.optJSONArray("b")))) {
            return false;
        }
        JSONArray items = scene.optJSONArray("items");
        JSONArray bins = scene.optJSONArray("bins");
        // From 1 to 8 items; 2 or 3 bins, or exactly 4 in grid mode.
        if (items == null || items.length() < 1 || items.length() > 8 ||
                bins == null || bins.length() < (grid ? 4 : 2) || bins.length() > (grid ? 4 : 3)) {
            return false;
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Every item needs all three keys, because a missing one falls back to a default that
            // fails a bound. Color and shape must lie in 0..2 and size in 0..1, and the lower
            // bound drops to -1 (shown as unknown) only for non-attribute scenes with three bins.
            // For example, size -1 passes a three-bin "and" scene but fails an attribute scene.
            if (item == null || item.optInt("color", -2) < (bins.length() == 3 && !attribute ? -1 : 0) ||
                    item.optInt("color", 3) > 2 ||
                    item.optInt("shape", -2) < (bins.length() == 3 && !attribute ? -1 : 0) ||
                    item.optInt("shape", 3) > 2 ||
                    item.optInt("size", -2) < (bins.length() == 3 && !attribute ? -1 : 0) ||
                    item.optInt("size", 2) > 1) {
                return false;
            }
        }
        for (int index = 0; index < bins.length(); index++) {
            // In attribute mode each bin needs a "sample" item, because BinView.onDraw draws its
            // marker from that item.
            if (bins.optJSONObject(index) == null || (attribute &&
                    bins.optJSONObject(index).optJSONObject("sample") == null)) {
                return false;
            }
        }
        return true;
    }

    private JSONArray getPlacements() {
        return controller.state().optJSONArray("placements");
    }

    /**
     * Ends any gesture: stops auto-scroll, clears pressed and hover visuals, and lets the parent
     * intercept touches again; the controller state is left untouched.
     */
    public void reset() {
        dragTracker.stop();
        if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView.invalidate();
        }
        pressedView = null;
        hoverBin = -1;
        invalidateBins();
        pressedIndex = -1;
        pointerId = -1;
        dragging = false;
        startState = null;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    public void refreshViews() {
        // Cancels a gesture in progress if interaction is no longer allowed or the state changed
        // since ACTION_DOWN, so a stale drag cannot drop a piece later.
        if (!canInteract() || (startState != null && !startState.equals(getStateKey()))) {
            reset();
        }
        for (PieceView piece : pieces) {
            JSONObject item = sceneJson.optJSONArray("items").optJSONObject(piece.index);
            piece.setEnabled(canInteract());
            piece.setSelected(piece.index == controller.getSelectedIndex());
            // Each piece is described by its color, shape and size names, with any negative value
            // reading as unknown.
            piece.setContentDescription(getContext().getString(R.string.zz_sort_scene_piece_access,
                describeAttribute(item, "color", R.array.zz_sort_colors),
                describeAttribute(item, "shape", R.array.zz_sort_shapes),
                describeAttribute(item, "size", R.array.zz_sort_sizes)));
            piece.invalidate();
        }
        for (BinView bin : bins) {
            bin.setEnabled(canInteract());
            // Bin descriptions give the JSON label and the current piece count, even in yes/no
            // mode where the visible label differs.
            bin.setContentDescription(getContext().getString(R.string.zz_sort_scene_bin_access,
                sceneJson.optJSONArray("bins").optJSONObject(bin.index).optString("label"),
                itemsInBin(bin.index).size()));
            bin.invalidate();
        }
        if (selectedView != null) {
            selectedView.refreshDescriptions();
        }
        // Return is only enabled when the selected piece sits in a bin; a piece still in the tray
        // has placement -1 and nothing to return.
        returnButton.setEnabled(canInteract() && controller.getSelectedIndex() >= 0 &&
            getPlacements().optInt(controller.getSelectedIndex(), -1) >= 0);
        returnButton.setAlpha(returnButton.isEnabled() ? 1f : 0.4f);
        invalidate();
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    /**
     * Hint target: the first piece still in the tray, or the first piece when all are placed; null
     * while interaction is blocked.
     */
    @Override
    public View getView() {
        if (!canInteract()) {
            return null;
        }
        for (PieceView piece : pieces) {
            if (getPlacements().optInt(piece.index) < 0) {
                return piece;
            }
        }
        return pieces[0];
    }

    @Override
    public PointF getLeadPoint() {
        View view = getView();
        // Aims the hint at three quarters of the way across and down the target view, or at the
        // origin when there is none.
        return view == null ? new PointF() : new PointF(view.getWidth() * .75f, view.getHeight() * .75f);
    }

    @Override
    public PointF getTrailPoint(float fraction) {
        return TouchUtils.getOffset(this, fraction);
    }

    @Override
    public PointF getPointAt(float fraction) {
        return TouchUtils.getPoint(this, fraction);
    }

    @Override
    public boolean isActive() {
        return TouchUtils.isPressed(this);
    }

    @Override
    public boolean isAnimated() {
        return TouchUtils.isLongPress(this);
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Stacks the rule card, the piece grid, the selected strip, the bin grid and the return
        // button from top to bottom, using sizes computed in onMeasure.
        int gap = dimenPixels(R.dimen.zz_sort_scene_gap);
        int top0 = ruleView == null ? 0 : ruleView.getMeasuredHeight();
        if (ruleView != null) {
            ruleView.layout(0, 0, getWidth(), top0);
        }
        // Centers the piece grid horizontally. With 5 pieces, 3 columns, pieceSize 200, gap 20 and
        // width 1000, pieceLeft = (1000 - 600 - 40) / 2 = 180.
        int pieceLeft = (getWidth() - pieceColumns * pieceSize - (pieceColumns - 1) * gap) / 2;
        for (PieceView piece : pieces) {
            int cellLeft = pieceLeft + piece.index % pieceColumns * (pieceSize + gap);
            int cellTop = top0 + piece.index / pieceColumns * (pieceSize + gap);
            piece.layout(cellLeft, cellTop, cellLeft + pieceSize, cellTop + pieceSize);
        }
        // Advances past the whole piece grid by rounding the row count up; 5 pieces in 3 columns
        // gives 2 rows.
        top0 += (pieces.length + pieceColumns - 1) / pieceColumns * (pieceSize + gap);
        if (selectedView != null) {
            selectedView.layout(0, top0, getWidth(), top0 + selectedView.getMeasuredHeight());
            top0 += selectedView.getMeasuredHeight();
        }
        for (BinView bin : bins) {
            // Bins are packed from the left edge; their measured widths fill the row with the gaps
            // between them.
            int cellLeft = bin.index % binColumns * (bin.getMeasuredWidth() + gap);
            int cellTop = top0 + bin.index / binColumns * (binHeight + gap);
            bin.layout(cellLeft, cellTop, cellLeft + bin.getMeasuredWidth(), cellTop + binHeight);
        }
        // The return button goes below the last bin row and stretches to the bottom edge of this
        // view.
        returnButton.layout(0, top0 + (bins.length + binColumns - 1) / binColumns * (binHeight + gap),
            getWidth(), getHeight());
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Computes the grid sizes that onLayout and BinView rely on, then measures every child and
        // sums the rows for the height. The height spec is ignored.
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dimenPixels(R.dimen.zz_sort_scene_gap);
        // 1 to 3 pieces take one column each, 4 to 6 take 3 columns, and 7 or more take 4.
        pieceColumns = pieces.length <= 3 ? pieces.length : pieces.length > 6 ? 4 : 3;
        // Pieces keep their dimen size unless the columns would not fit; with width 1000, 3
        // columns and gap 20 the limit is (1000 - 40) / 3 = 320.
        pieceSize = Math.min(dimenPixels(R.dimen.zz_sort_scene_piece),
            (width - (pieceColumns - 1) * gap) / pieceColumns);
        // Grid mode always uses 2 columns, giving a 2x2 layout for its four bins; otherwise all
        // bins share one row.
        binColumns = gridMode ? 2 : bins.length;
        int binWidth = (width - (binColumns - 1) * gap) / binColumns;
        int contentWidth = binWidth - gap;
        // Member cells per bin row are clamped to 2..4, whatever the bin width allows.
        membersPerRow = Math.max(2, Math.min(4, contentWidth / dimenPixels(
            R.dimen.zz_sort_scene_member)));
        int maxLabel = 0;
        for (BinView bin : bins) {
            // Labels are measured at the same width so that every bin can get the height of the
            // tallest label.
            bin.labelView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxLabel = Math.max(maxLabel, bin.labelView.getMeasuredHeight());
        }
        // Bins are tall enough to hold every piece at once. With 8 pieces and 3 per row,
        // memberRows = 3 and the member area is at least 3 member heights.
        int memberRows = (pieces.length + membersPerRow - 1) / membersPerRow;
        binHeight = gap + maxLabel + dimenPixels(R.dimen.zz_sort_scene_marker) +
            Math.max(dimenPixels(R.dimen.zz_sort_scene_basket), memberRows *
                dimenPixels(R.dimen.zz_sort_scene_member));
        for (PieceView piece : pieces) {
            measureExactly(piece, pieceSize, pieceSize);
        }
        for (BinView bin : bins) {
            measureExactly(bin, binWidth, binHeight);
        }
        // The return button grows with the system font scale but never shrinks below its dimen
        // height.
        measureExactly(returnButton, width, Math.max(dimenPixels(R.dimen.zz_sort_scene_action),
            (int) (dimenPixels(R.dimen.zz_sort_scene_action) *
                getResources().getConfiguration().fontScale)));
        if (ruleView != null) {
            ruleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (selectedView != null) {
            selectedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // Must match what onLayout uses, row for row, or the return button would be cut off or
        // left with a gap below.
        int contentHeight = (ruleView == null ? 0 : ruleView.getMeasuredHeight()) +
            (selectedView == null ? 0 : selectedView.getMeasuredHeight()) +
            ((pieces.length + pieceColumns - 1) / pieceColumns) * (pieceSize + gap) +
            ((bins.length + binColumns - 1) / binColumns) * (binHeight + gap) +
            returnButton.getMeasuredHeight();
        setMeasuredDimension(width, contentHeight);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The dragged piece is drawn after the children, so it floats above the bins at full dimen
        // size, centered on the finger.
        super.dispatchDraw(canvas);
        if (dragging && pressedIndex >= 0) {
            float size = dimenPixels(R.dimen.zz_sort_scene_piece);
            drawPiece(canvas, pressedIndex, new RectF(dragX - size / 2f,
                dragY - size / 2f, dragX + size / 2f, dragY + size / 2f), 255);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A new gesture starts by clearing the old one. Pieces in the tray are hit-tested first,
        // then bins (keeping the topmost member under the finger), then the return button; a miss
        // returns false so the event is not consumed.
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            if (!canInteract()) {
                return false;
            }
            for (PieceView piece : pieces) {
                if (hitTest(piece, x, y)) {
                    pressedView = piece;
                    pressedIndex = piece.index;
                    break;
                }
            }
            if (pressedView == null) {
                for (BinView bin : bins) {
                    if (hitTest(bin, x, y)) {
                        pressedView = bin;
                        pressedIndex = bin.pieceAt(x - bin.getLeft(), y - bin.getTop());
                        break;
                    }
                }
            }
            if (pressedView == null && hitTest(returnButton, x, y)) {
                pressedView = returnButton;
            }
            if (pressedView == null) {
                return false;
            }
            pointerId = event.getPointerId(0);
            startState = getStateKey();
            startX = dragX = x;
            startY = dragY = y;
            pressedView.setPressed(true);
            pressedView.invalidate();
            // Only a gesture that may become a drag stops the parent from intercepting, so a touch
            // on a button or an empty bin area can still scroll a parent.
            if (pressedIndex >= 0 && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // Events that do not belong to a gesture started here are not consumed.
        if (pointerId < 0) {
            return false;
        }
        // A second finger, a changed pointer, lost interaction or any state or selection change
        // since ACTION_DOWN aborts the gesture, while the event is still consumed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN ||
                event.getPointerCount() != 1 || event.getPointerId(0) != pointerId ||
                !canInteract() || !getStateKey().equals(startState)) {
            reset();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            dragX = x;
            dragY = y;
            // Once past the touch slop, a held piece becomes a drag; any other pressed view loses
            // its press and the gesture ends, so sliding off a button cancels its click.
            if (Math.hypot(x - startX, y - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                pressedView.setPressed(false);
                pressedView.invalidate();
                if (pressedIndex >= 0) {
                    dragging = true;
                    hoverBin = binAt(x, y);
                    invalidateBins();
                    dragTracker.trackTouch(x, y);
                } else {
                    reset();
                }
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Values are copied before reset clears them, since the drop or click below needs
            // them.
            View view = pressedView;
            int piece = pressedIndex;
            int target = binAt(x, y);
            boolean move = dragging;
            // A tap must end on the same view it started on and within the touch slop of the start
            // point.
            boolean tap = hitTest(view, x, y) &&
                Math.hypot(x - startX, y - startY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean overTray = false;
            for (PieceView sourcePiece : pieces) {
                overTray |= hitTest(sourcePiece, x, y);
            }
            reset();
            // A drag lands in the bin under the finger or, over the tray, goes back; dropped
            // anywhere else it is left where it was.
            if (move) {
                if (target >= 0) {
                    placePiece(piece, target);
                } else if (overTray) {
                    // Dropping over the tray returns the piece.
                    placePiece(piece, -1);
                }
            } else if (tap) {
                if (view instanceof BinView && piece >= 0 && controller.getSelectedIndex() < 0) {
                    // Tapping a piece inside a bin selects it.
                    controller.pickPiece(piece);
                    refreshViews();
                } else {
                    // performClick runs the listener set in the constructor: select a tray piece,
                    // place the selection in a bin, or return it.
                    view.performClick();
                }
            }
        }
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refreshViews();
    }

    @Override
    public void onDetachedFromWindow() {
        // Marked before reset so that canInteract is already false for anything that runs during
        // teardown.
        detached = true;
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        // Losing focus ends any gesture; refreshViews then disables the controls until focus
        // returns.
        if (!hasWindowFocus) {
            reset();
        }
        refreshViews();
    }

    private boolean canInteract() {
        // All three must hold: window focus, attachment and the controller's own permission.
        return windowFocused && !detached && controller.canInteract();
    }

    private void placePiece(int piece, int target) {
        // The flash is only set when the controller accepts the move; a return sets flashBin to
        // -1, which matches no bin. Views are refreshed even on rejection.
        if (canInteract() && controller.dropPiece(piece, target)) {
            flashBin = target;
            flashUntil = SystemClock.uptimeMillis() + 650L;
        }
        refreshViews();
    }

    /**
     * Piece indices whose placement equals bin, in index order; BinView draws and hit-tests
     * members in this same order, which keeps slots stable.
     */
    private ArrayList<Integer> itemsInBin(int bin) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int index = 0; index < pieces.length; index++) {
            if (getPlacements().optInt(index) == bin) {
                result.add(index);
            }
        }
        return result;
    }

    /**
     * Index of the first enabled bin under the point, or -1; disabled bins never match.
     */
    private int binAt(float x, float y) {
        for (BinView bin : bins) {
            if (hitTest(bin, x, y)) {
                return bin.index;
            }
        }
        return -1;
    }

    private void invalidateBins() {
        for (BinView bin : bins) {
            bin.invalidate();
        }
    }

    /** Snapshot of the controller state and selection; a change aborts the gesture. */
    private String getStateKey() {
        // The full state is serialized, so any change in it, not just in placements, counts as a
        // change.
        return controller.state().toString() + ":" + controller.getSelectedIndex();
    }

    private boolean hitTest(View view, float x, float y) {
        // Coordinates are in this view's space; right and bottom edges are exclusive, and disabled
        // views never match.
        return view.isEnabled() && x >= view.getLeft() && x < view.getRight() &&
            y >= view.getTop() && y < view.getBottom();
    }

    private void measureExactly(View view, int width, int height) {
        // Sizes are floored at 1 pixel, so a very narrow width never produces a zero or negative
        // exact spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }

    private float toDp(float value) {
        // Scales a dp value to pixels by the display density.
        return value * getResources().getDisplayMetrics().density;
    }

    private int dimenPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private void drawCell(Canvas canvas, View view) {
        // Fills every cell with the paper color and outlines only pressed, selected or focused
        // ones.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(paperColor);
        canvas.drawRoundRect(toDp(2), toDp(2), view.getWidth() - toDp(2), view.getHeight() - toDp(2),
            toDp(16), toDp(16), paint);
        if (!view.isPressed() && !view.isSelected() && !view.isFocused()) {
            return;
        }
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toDp(3));
        canvas.drawRoundRect(toDp(3), toDp(3), view.getWidth() - toDp(3), view.getHeight() - toDp(3),
            toDp(14), toDp(14), paint);
        // The paint is shared by all views, so the fill style is restored after stroking.
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawPiece(Canvas canvas, int item, RectF rect, int alpha) {
        // A new drawable is built for every call from the item's JSON.
        GameSaver.PieceDrawable drawable = new GameSaver.PieceDrawable(getContext(),
            sceneJson.optJSONArray("items").optJSONObject(item));
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
            Math.round(rect.right), Math.round(rect.bottom));
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    public final String describeAttribute(JSONObject item, String key, int arrayId) {
        // A missing or negative value reads as unknown; otherwise it indexes the resource string
        // array directly.
        int value = item.optInt(key, -1);
        return value < 0 ? getContext().getString(R.string.zz_sort_unknown) :
            getResources().getStringArray(arrayId)[value];
    }

    /**
     * One cell of the tray grid; index is the item's position in the scene's items array.
     */
    public final class PieceView extends View {
        public final int index;

        public PieceView(Context context, int index) {
            super(context);
            this.index = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawCell(canvas, this);
            // A piece that is already in a bin stays in the tray at alpha 65 and gets an accent
            // dot in its top-right corner.
            drawPiece(canvas, index, new RectF(0, 0, getWidth(), getHeight()),
                getPlacements().optInt(index) < 0 ? 255 : 65);
            if (getPlacements().optInt(index) >= 0) {
                paint.setColor(accentColor);
                canvas.drawCircle(getWidth() - toDp(12), toDp(12), toDp(3), paint);
            }
        }
    }

    /**
     * A drop target that draws its label, a marker for its category, a basket and the pieces
     * placed in it.
     */
    public final class BinView extends ViewGroup {
        public final int index;
        public final TextView labelView;

        public BinView(Context context, int index) {
            super(context);
            this.index = index;
            setWillNotDraw(false);
            labelView = new TextView(context);
            labelView.setGravity(Gravity.CENTER);
            labelView.setIncludeFontPadding(false);
            labelView.setBackgroundColor(Color.TRANSPARENT);
            labelView.setTextColor(accentColor);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_sort_scene_label));
            // Grid bins have an empty label because their marker shows the rule instead; yes/no
            // bins use fixed text by index.
            if (gridMode) {
                labelView.setText("");
            } else if (yesNoMode) {
                labelView.setText(index == 0 ? R.string.zz_sort_scene_yes :
                    index == 1 ? R.string.zz_sort_scene_no : R.string.zz_sort_scene_unknown);
            } else {
                labelView.setText(sceneJson.optJSONArray("bins").optJSONObject(index).optString("label"));
            }
            addView(labelView);
        }

        /** The topmost piece in this bin under the point, or -1. */
        public int pieceAt(float x, float y) {
            // Searches from the last member back, because onDraw paints members in order and later
            // ones sit on top where cells overlap.
            ArrayList<Integer> members = itemsInBin(index);
            for (int i = members.size() - 1; i >= 0; i--) {
                if (cellBounds(i).contains(x, y)) {
                    return members.get(i);
                }
            }
            return -1;
        }

        public RectF cellBounds(int slot) {
            // Cells are centered per row. With perRow 3 and slot 4, the column is 4 % 3 = 1, so
            // the offset is (1 - 1) * cell = 0 and the cell sits centered in the second row, below
            // the label and marker.
            int perRow = membersPerRow;
            float cell = Math.min((getWidth() - toDp(8)) / perRow, dimenPixels(R.dimen.zz_sort_scene_member));
            float x = getWidth() / 2f + (slot % perRow - (perRow - 1) / 2f) * cell;
            float y = labelView.getBottom() + dimenPixels(R.dimen.zz_sort_scene_marker) +
                (slot / perRow + .5f) * cell;
            return new RectF(x - cell / 2f, y - cell / 2f, x + cell / 2f, y + cell / 2f);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The label is measured inset by one gap; the bin takes whatever size its parent
            // specifies.
            labelView.measure(MeasureSpec.makeMeasureSpec(width - dimenPixels(R.dimen.zz_sort_scene_gap), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(width, MeasureSpec.getSize(heightSpec));
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Half a gap on each side, so the label width equals the width measured in onMeasure.
            int gap = dimenPixels(R.dimen.zz_sort_scene_gap) / 2;
            labelView.layout(gap, gap, getWidth() - gap, gap + labelView.getMeasuredHeight());
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawCell(canvas, this);
            float markerSize = dimenPixels(R.dimen.zz_sort_scene_marker);
            float markerY = labelView.getBottom() + markerSize / 2f;
            JSONObject sample = sceneJson.optJSONArray("bins").optJSONObject(index).optJSONObject("sample");
            String key = sceneJson.optJSONObject("rule").optString("key");
            // Grid markers pass whether the bin is in the top row (index < 2) and whether it is in
            // the left column (index % 2 == 0), which matches the 2x2 layout.
            if (gridMode) {
                SceneCardPainter.drawOperator(canvas, getContext(), paint, new RectF(toDp(4),
                    labelView.getBottom(), getWidth() - toDp(4), labelView.getBottom() + markerSize),
                    sceneJson.optJSONObject("rule"), index < 2, index % 2 == 0);
            } else if (yesNoMode) {
                if (index == 2) {
                    paint.setColor(accentColor);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(markerSize * .7f);
                    canvas.drawText(getContext().getString(R.string.zz_sort_feature_question),
                        getWidth() / 2f, markerY - (paint.ascent() + paint.descent()) / 2f, paint);
                } else {
                    SceneCardPainter.drawMark(canvas, getContext(), paint, getWidth() / 2f, markerY,
                        markerSize * .28f, index == 0);
                }
            } else if (key.equals("color")) {
                // The sample color indexes this three-entry table, which is why isValidScene
                // limits color to 0..2.
                int[] colors = {R.color.zz_sort_red, R.color.zz_sort_blue, R.color.zz_sort_yellow};
                paint.setColor(getContext().getColor(colors[sample.optInt("color")]));
                canvas.drawCircle(getWidth() / 2f, markerY, markerSize * .28f, paint);
            } else {
                GameSaver.PieceDrawable drawable = new GameSaver.PieceDrawable(getContext(), sample);
                drawable.setBounds((int) (getWidth() / 2f - markerSize / 2f), (int) (markerY - markerSize / 2f),
                    (int) (getWidth() / 2f + markerSize / 2f), (int) (markerY + markerSize / 2f));
                drawable.draw(canvas);
            }
            if (sharedBitmap != null) {
                // Draw the basket cropped from the shared bitmap, anchored to the bottom.
                Rect crop = new Rect(
                    Math.round(sharedBitmap.getWidth() * SHARED_LEFT / (float) SHARED_WIDTH),
                    Math.round(sharedBitmap.getHeight() * 815 / 1254f),
                    Math.round(sharedBitmap.getWidth() * SHARED_RIGHT / (float) SHARED_WIDTH),
                    Math.round(sharedBitmap.getHeight() * 1103 / 1254f));
                // The basket keeps the crop's aspect ratio; its height is limited both by the bin
                // width and by the space below the marker.
                float baskHeight = Math.min((getWidth() - toDp(6)) * crop.height() / crop.width(),
                    getHeight() - labelView.getBottom() - markerSize - toDp(6));
                float baskBottom = getHeight() - toDp(3);
                float baskWidth = crop.width() * baskHeight / crop.height();
                // Alpha is reset afterwards because the next fills reuse the shared paint.
                paint.setAlpha(145);
                canvas.drawBitmap(sharedBitmap, crop, new RectF((getWidth() - baskWidth) / 2f,
                    baskBottom - baskHeight, (getWidth() + baskWidth) / 2f, baskBottom), paint);
                paint.setAlpha(255);
            }
            ArrayList<Integer> members = itemsInBin(index);
            // Slot i of cellBounds matches position i in itemsInBin, the same mapping pieceAt uses
            // for hit-testing.
            for (int i = 0; i < members.size(); i++) {
                drawPiece(canvas, members.get(i), cellBounds(i), 255);
            }
            // Outline the hovered bin, a bin that just received a piece, or every bin once the round is passed.
            boolean flashing = flashBin == index && SystemClock.uptimeMillis() < flashUntil;
            // Stroke style is restored afterwards since drawCell and the marker drawing expect a
            // fill paint.
            if (hoverBin == index || flashing || controller.state().optBoolean("roundPassed")) {
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(toDp(3));
                canvas.drawRoundRect(toDp(2), toDp(2), getWidth() - toDp(2), getHeight() - toDp(2),
                    toDp(14), toDp(14), paint);
                paint.setStyle(Paint.Style.FILL);
                if (flashing) {
                    // Redrawing every 40 ms keeps checking the time, so the outline disappears
                    // about 650 ms after the drop.
                    postInvalidateDelayed(40);
                }
            }
        }
    }
}
