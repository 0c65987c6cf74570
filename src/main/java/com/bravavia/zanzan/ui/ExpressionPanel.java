/*
 * Interactive board for pairing left-hand pieces with right-hand targets, or, in order mode,
 * placing pieces into numbered slots, by tapping or dragging. The current answer lives in
 * host.values(). Each move builds a modified copy in assignPair, checks it with
 * GameScreen.isValidForKind and passes it to host.tryCommit. refresh then pushes the result into
 * child view states and requests layout and redraw. onMeasure and onLayout choose among several
 * arrangements based on puzzle flags, and in every branch targets are laid out before pieces so
 * that placed pieces can copy their target's bounds. dispatchTouchEvent handles all touches
 * itself, while the coach-hint methods supply guidance text and decide which children get
 * highlighted.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpressionPanel extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Arrays in this object ("left", "right", "leftArt202", "rightArt202", "items") are read by
     * piece or target index, so their lengths must cover the counts taken from "initial" and
     * "right".
     */
    public final JSONObject puzzle;
    public final EarlySortView.EarlySortHost host;
    /**
     * In order mode host.values() is indexed by slot and holds a piece index. Otherwise it is
     * indexed by piece and holds a target index, -1 or -2.
     */
    public final boolean orderMode;
    /**
     * Enables the -2 "remainder" state: assignPair accepts -2 and the remainder button is shown.
     */
    public final boolean partialPair;
    public final Drawable background;
    public final PieceView[] pieces;
    public final TargetView[] targets;
    public final TextView resetButton;
    public final TextView remainderButton;
    /**
     * Integer.MAX_VALUE means no limit. Although it is named a width, onMeasure uses it to cap the
     * height and gapFor uses it as a vertical budget.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * Only measureLabels sets this, so it is meaningful only after a visual-pairs measure pass.
     */
    public float pieceSize;
    /**
     * Shared by this panel and the onDraw of every piece and target. Any drawing code that
     * switches it to STROKE must switch it back to FILL before returning.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Index of the piece the next target, reset or remainder click applies to; -1 when none is
     * selected.
     */
    public int selectedPiece = -1;
    /**
     * Piece pressed at ACTION_DOWN, or -1 if the gesture started on something else or is being
     * ignored.
     */
    public int pressedIndex = -1;
    public float downX;
    public float downY;
    public boolean dragging;
    public float dragDx;
    public float dragDy;
    /**
     * host.values().toString() captured at ACTION_DOWN. Null means the rest of the gesture is
     * ignored, and a changed value aborts the gesture.
     */
    public String stateSnapshot;
    /**
     * Target or button pressed at ACTION_DOWN. It is clicked only if released inside it without
     * moving past touch slop.
     */
    public View pressedView;
    public boolean touchEnded;
    public boolean detached;
    public final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Targets are added before pieces, so pieces come later in child order and draw on top of the
     * slots they occupy.
     */
    public ExpressionPanel(Context context, JSONObject puzzle, EarlySortView.EarlySortHost host) {
        super(context);
        this.puzzle = puzzle;
        this.host = host;
        orderMode = "order".equals(puzzle.optString("kind"));
        partialPair = puzzle.optBoolean("partialPair");
        setTag("math202-panel");
        setWillNotDraw(false);
        background = new ResourceDrawable(context, "v202:workbench:0");
        pieces = new PieceView[puzzle.optJSONArray("initial").length()];
        // In order mode every piece needs its own slot, so there are as many targets as pieces.
        targets = new TargetView[orderMode ? pieces.length : puzzle.optJSONArray("right").length()];
        for (int i = 0; i < targets.length; i++) {
            final int targetSlot = i;
            targets[i] = new TargetView(context, targetSlot);
            targets[i].setTag("math202-target:" + i);
            targets[i].setFocusable(true);
            targets[i].setClickable(true);
            // Second half of the tap flow: after a tap selects a piece, tapping a target places
            // that piece there.
            targets[i].setOnClickListener(view -> {
                int piece = selectedPiece;
                if (piece >= 0) assignPair(piece, targetSlot);
            });
            addView(targets[i]);
        }
        for (int i = 0; i < pieces.length; i++) {
            final int pieceSlot = i;
            pieces[i] = new PieceView(context, pieceSlot);
            pieces[i].setTag("math202-piece:" + i);
            pieces[i].setFocusable(true);
            pieces[i].setClickable(true);
            // Tapping a piece only selects it; nothing is assigned until a target or button is
            // clicked.
            pieces[i].setOnClickListener(view -> { if (canInteract()) { selectedPiece = pieceSlot; refresh(); } });
            addView(pieces[i]);
        }
        resetButton = makeButton(context, "取回", "math202-remove");
        // Moves the selected piece back to the unpaired state (-1).
        resetButton.setOnClickListener(view -> { int piece = selectedPiece; if (piece >= 0) assignPair(piece, -1); });
        addView(resetButton);
        remainderButton = makeButton(context, puzzle.optString("visualRemainder250", "还没分到"), "math202-remainder");
        remainderButton.setOnClickListener(view -> {
            int piece = selectedPiece;
            // Toggles the selected piece between the remainder area (-2) and unpaired (-1).
            if (piece >= 0) assignPair(piece, pairOf(piece) == -2 ? -1 : -2);
        });
        remainderButton.setVisibility(partialPair ? VISIBLE : GONE);
        addView(remainderButton);
        // Sets the initial enabled, selected and activated states before the first layout.
        refresh();
    }

    /**
     * Treats a non-positive limit as unlimited. Returns false without relayout when nothing
     * changes, so repeated calls with the same limit are cheap.
     */
    @Override public boolean accepts(int maxWidth) {
        int value = maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth;
        if (value == this.maxWidth) return false;
        this.maxWidth = value;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Derives every child's visual state from host.values() and selectedPiece. Call it after any
     * change to either.
     */
    public void refresh() {
        // Losing interactivity mid-gesture snaps any dragged piece back and drops the gesture.
        if (!canInteract()) resetDrag();
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].setEnabled(canInteract());
            pieces[i].setSelected(selectedPiece == i);
            // The activated state marks pieces that sit in the remainder area. PieceView draws a
            // badge for it in visual-pairs mode.
            pieces[i].setActivated(pairOf(i) == -2);
            pieces[i].invalidate();
            if (isVisualPairs()) {
                int pair = pairOf(i);
                String label = pieces[i].art.optString("label") + (pair == -2
                        ? "，已留在这里" : pair >= 0 ? "，连到" + targets[pair].art.optString("label") : "，还没配对");
                pieces[i].setContentDescription(label);
            }
        }
        for (TargetView target : targets) {
            target.setEnabled(canInteract());
            target.invalidate();
        }
        // Reset is useful only when the selected piece is placed somewhere, either on a target or
        // in the remainder.
        resetButton.setEnabled(canInteract() && selectedPiece >= 0 && pairOf(selectedPiece) != -1);
        // INVISIBLE rather than GONE keeps the button's layout slot, so the other children do not
        // shift when it appears.
        if (puzzle.optBoolean("visualMatching246") || isVisualPairs()) resetButton.setVisibility(resetButton.isEnabled() ? VISIBLE : INVISIBLE);
        remainderButton.setEnabled(canInteract() && selectedPiece >= 0);
        remainderButton.setSelected(selectedPiece >= 0 && pairOf(selectedPiece) == -2);
        requestLayout();
        invalidate();
    }

    private boolean canInteract() { return !detached && host.isInteractive(); }
    private boolean assignPair(int piece, int target) {
        // Rejects out-of-range pieces and targets (-2 is allowed only with partialPair) and no-op
        // moves to the piece's current place.
        if (!canInteract() || piece < 0 || piece >= pieces.length || target < (partialPair ? -2 : -1) || target >= targets.length || pairOf(piece) == target) return false;
        JSONArray next = PlayLabWorkshopView.copyArray(host.values());
        try {
            // Order mode swaps slots. For example, values [2,0,-1] with piece 0 moved to slot 0:
            // source=1 and replaced=2, giving [0,2,-1]. A negative target just empties the source
            // slot.
            if (orderMode) {
                int source = pairOf(piece);
                int replaced = target < 0 ? -1 : next.optInt(target, -1);
                if (source >= 0) next.put(source, replaced);
                if (target >= 0) next.put(target, piece);
            } else {
                // Pair mode keeps targets unique by giving any other piece on the target the moved
                // piece's old pair. For example, [1,0] with piece 0 moved to target 0 gives piece
                // 1 the value 1, so the result is [0,1].
                for (int i = 0; i < next.length(); i++) if (i != piece && target >= 0 && next.optInt(i) == target) next.put(i, pairOf(piece));
                next.put(piece, target);
            }
        } catch (JSONException error) { throw new IllegalStateException(error); }
        // A candidate that fails the puzzle-kind check is dropped before it reaches the host, and
        // the selection is kept.
        if (!GameScreen.isValidForKind(puzzle, next)) return false;
        // The host may still refuse the commit. Selection is cleared and haptic feedback is given
        // only on success, and refresh runs either way.
        boolean committed = host.tryCommit(next);
        if (committed) {
            selectedPiece = -1;
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        refresh();
        return committed;
    }
    /** Target slot of a piece: -1 when unpaired, -2 when left in the remainder area. */
    public final int pairOf(int piece) {
        if (!orderMode) return host.values().optInt(piece, -1);
        for (int slot = 0; slot < host.values().length(); slot++) if (host.values().optInt(slot) == piece) return slot;
        return -1;
    }
    /**
     * Shared setup for the two bottom buttons. Their touches are routed through
     * dispatchTouchEvent, which calls performClick.
     */
    public final TextView makeButton(Context context, String label, String tag) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(context.getColor(R.color.zz_guided_ink));
        button.setGravity(Gravity.CENTER);
        button.setTag(tag);
        button.setBackground(new ButtonBackground(button, false));
        button.setFocusable(true);
        button.setClickable(true);
        return button;
    }
    /**
     * Converts dp to pixels with rounding. For example, 52 dp at density 2.75 gives 143 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public TextView getLabel() { return BoardUtils.createLabel(this); }
    @Override public boolean isReady() { return BoardUtils.hasFlag(this); }
    /**
     * Treated as the confirm step once the current values already form a valid answer.
     */
    @Override public boolean isConfirmStep() { return GameScreen.isValidAnswer(puzzle, host.values()); }
    /**
     * Chooses the coach text from the current state: ready, order pick or drop, pair drop (or a
     * hint to use the remainder), or pick, with a variant when two pieces share a target.
     */
    @Override public String getMessage() {
        if (isConfirmStep()) return getContext().getString(R.string.zz_guidance_ready);
        if (orderMode) return getContext().getString(selectedPiece < 0 ? R.string.zz_guidance_order_pick : R.string.zz_guidance_order_drop);
        if (selectedPiece >= 0) {
            // Sets all to true only if every target has at least one piece on it. In that case an
            // unpaired selected piece can only go to the remainder.
            boolean all = true;
            for (int target = 0; target < targets.length; target++) {
                boolean found = false;
                for (int piece = 0; piece < pieces.length; piece++) found |= pairOf(piece) == target;
                all &= found;
            }
            if (partialPair && all && pairOf(selectedPiece) == -1)
                return getContext().getString(R.string.zz_guidance_pair_remaining,
                        puzzle.optString("visualRemainder250", getContext().getString(R.string.zz_guidance_remaining)));
            return getContext().getString(R.string.zz_guidance_pair_drop);
        }
        // Compares every pair of pieces for a shared non-negative target.
        boolean duplicate = false;
        for (int index = 0; index < pieces.length; index++) for (int earlier = 0; earlier < index; earlier++)
            duplicate |= pairOf(index) >= 0 && pairOf(index) == pairOf(earlier);
        return getContext().getString(duplicate ? R.string.zz_guidance_pair_duplicate : R.string.zz_guidance_pair_pick);
    }
    /**
     * Speaks the current guidance, then the "repair" text, falling back to "speech" and then
     * "prompt". It then asks the nearest ZzGamePanel ancestor to start its hint stage.
     */
    public void showRepairHint() {
        if (!canInteract()) return;
        host.speakFlush(getMessage(), false);
        String speech = puzzle.optString("repair").trim();
        if (speech.isEmpty()) speech = puzzle.optString("speech", puzzle.optString("prompt"));
        if (!speech.isEmpty()) host.speak(speech);
        // Walks up the parent chain and stops at the first ZzGamePanel, or at a parent that is not
        // a View.
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof ZzGamePanel) {
                ((ZzGamePanel) parent).stageController.beginHint();
                return;
            }
        }
    }
    /**
     * Decides which children the coach hint may point at. With a piece selected these are the drop
     * destinations; without one they are the pieces that canDropOn reports as still needing work.
     */
    @Override public boolean accepts(View target) {
        if (orderMode) return true;
        if (selectedPiece >= 0) {
            for (TargetView candidate : targets) if (target == candidate) return true;
            return target == remainderButton && partialPair || target == resetButton && resetButton.isEnabled();
        }
        for (int index = 0; index < pieces.length; index++) if (target == pieces[index]) return canDropOn(index);
        return false;
    }

    /**
     * Clearing detached before refresh re-enables the children that were disabled while detached.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    @Override public void onDetachedFromWindow() { detached = true; resetDrag(); super.onDetachedFromWindow(); }
    /**
     * The default height is 0.95 × width clamped to 390–520 dp. For example, at density 1 and a
     * width of 400 it is max(390, min(520, 380)) = 390.
     */
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = Math.max(dp(390), Math.min(dp(520), Math.round(width * 0.95f)));
        if (puzzle.optBoolean("visualMatching246")) height = Math.max(dp(260), Math.min(dp(340), Math.round(width * 1.03f)));
        // The visual-pairs height comes from the taller column plus room for the bottom button row
        // (84 dp with the remainder button, 36 dp without). Compact layouts use a fixed 260 dp.
        if (isVisualPairs()) { measureLabels(width); height = isCompactVisual() ? dp(260) : Math.round(Math.max(columnHeight(pieces.length, "left"), columnHeight(targets.length, "right")) + dp(partialPair ? 84 : 36)); }
        else height = Math.max(dp(orderMode ? 72 + Math.max(pieces.length, targets.length) * 56 : 240), Math.min(height, maxWidth));
        setMeasuredDimension(width, height);
        // These exact 80 dp measures are provisional. layoutView measures each child again with
        // its real size.
        for (PieceView piece : pieces) piece.measure(MeasureSpec.makeMeasureSpec(dp(80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(80), MeasureSpec.EXACTLY));
        for (TargetView target : targets) target.measure(MeasureSpec.makeMeasureSpec(dp(80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(80), MeasureSpec.EXACTLY));
    }

    /**
     * Order matters in every branch: targets are laid out first, because placed pieces read
     * targets' getLeft, getTop and size.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = getWidth();
        float height = getHeight();
        if (isVisualPairs()) {
            if (isCompactVisual()) {
                float pieceWidth = width * 0.96f / pieces.length;
                // Compact mode puts pieces in a top row and targets in a row at 130 dp, splitting
                // the width evenly among them.
                for (int i = 0; i < pieces.length; i++) layoutView(pieces[i], width * 0.02f + i * pieceWidth, dp(32), pieceWidth, dp(52));
                float targetWidth = width * 0.9f / targets.length;
                for (int i = 0; i < targets.length; i++) layoutView(targets[i], width * 0.05f + i * targetWidth, dp(130), targetWidth * 0.9f, dp(52));
            } else {
                // Two columns, each 34% of the width: pieces at 4% and targets at 62%, which
                // leaves a middle gap for the connecting lines.
                layoutColumn(pieces, "left", width * 0.04f, width * 0.34f);
                layoutColumn(targets, "right", width * 0.62f, width * 0.34f);
            }
            layoutView(resetButton, partialPair ? width * 0.04f : width * 0.4f, height - dp(54), partialPair ? width * 0.38f : width * 0.2f, dp(48));
            if (partialPair) layoutView(remainderButton, width * 0.53f, height - dp(54), width * 0.43f, dp(48));
            return;
        }
        float usableHeight = height - dp(56);
        // Narrow order layout: slots run down the left column and unplaced pieces down the right.
        // Each of the n rows gets (usableHeight − 16 dp) / n.
        if (orderMode && maxWidth < dp(390)) {
            float slotWidth = (usableHeight - dp(16)) / Math.max(pieces.length, targets.length);
            for (int i = 0; i < targets.length; i++) layoutView(targets[i], width * 0.04f, dp(8) + i * slotWidth, width * 0.43f, slotWidth - dp(6));
            for (int piece = 0; piece < pieces.length; piece++) {
                // Placed pieces copy their slot's bounds exactly, so they cover the slot they
                // fill.
                int pair = pairOf(piece);
                if (pair < 0) layoutView(pieces[piece], width * 0.53f, dp(8) + piece * slotWidth, width * 0.43f, slotWidth - dp(6));
                else layoutView(pieces[piece], targets[pair].getLeft(), targets[pair].getTop(), targets[pair].getWidth(), targets[pair].getHeight());
            }
            layoutView(resetButton, width * 0.06f, getHeight() - dp(52), width * 0.38f, dp(48));
            if (partialPair) layoutView(remainderButton, width * 0.52f, getHeight() - dp(52), width * 0.42f, dp(48));
            return;
        }
        if (orderMode) {
            // Slots share the top 45% of the usable height. Unplaced pieces stack from 54%
            // downward in steps of 10%.
            float rowHeight = usableHeight * 0.45f / targets.length;
            for (int i = 0; i < targets.length; i++) layoutView(targets[i], width * 0.1f, usableHeight * 0.05f + i * rowHeight, width * 0.8f, rowHeight * 0.86f);
            for (int piece = 0; piece < pieces.length; piece++) {
                int pair = pairOf(piece);
                if (pair < 0) layoutView(pieces[piece], targets[0].getLeft() + dp(4), usableHeight * (0.54f + piece * 0.1f), targets[0].getWidth() - dp(8), usableHeight * 0.095f);
                else layoutView(pieces[piece], targets[pair].getLeft() + dp(4), targets[pair].getTop() + dp(4), targets[pair].getWidth() - dp(8), targets[pair].getHeight() - dp(8));
            }
        } else if (puzzle.optBoolean("visualMatching246")) {
            // Targets form a row. A placed piece is centered under its target at 37% height, and
            // an unplaced one sits at 61%, centered in its share of the width.
            float gridWidth = width * 0.88f / targets.length;
            for (int i = 0; i < targets.length; i++) layoutView(targets[i], width * 0.06f + i * gridWidth, usableHeight * 0.05f, gridWidth * 0.97f, usableHeight * 0.29f);
            for (int piece = 0; piece < pieces.length; piece++) {
                int pair = pairOf(piece);
                // For example, a width of 1000 with 4 pieces and 3 targets gives pieces 780/4 =
                // 195 wide. Unplaced piece 0 is centered at 1000 × 0.5 / 4 = 125, so its left is
                // 27.5.
                float pieceSize = width * 0.78f / Math.max(pieces.length, targets.length);
                float pieceLeft = pair >= 0 ? targets[pair].getLeft() + (targets[pair].getWidth() - pieceSize) / 2f : width * (piece + 0.5f) / pieces.length - pieceSize / 2f;
                layoutView(pieces[piece], pieceLeft, usableHeight * (pair >= 0 ? 0.37f : 0.61f), pieceSize, usableHeight * 0.21f);
            }
        } else {
            // Default pairing layout, like the matching one but with lower rows (42% placed, 66%
            // unplaced) and taller targets.
            float slotWidth = width * 0.88f / targets.length;
            for (int i = 0; i < targets.length; i++) layoutView(targets[i], width * 0.06f + i * slotWidth, usableHeight * 0.09f, slotWidth * 0.97f, usableHeight * 0.32f);
            for (int piece = 0; piece < pieces.length; piece++) {
                int pair = pairOf(piece);
                float pieceSize = width * 0.78f / Math.max(pieces.length, targets.length);
                float pieceLeft = pair >= 0 ? targets[pair].getLeft() + (targets[pair].getWidth() - pieceSize) / 2f : width * (piece + 0.5f) / pieces.length - pieceSize / 2f;
                layoutView(pieces[piece], pieceLeft, usableHeight * (pair >= 0 ? 0.42f : 0.66f), pieceSize, usableHeight * 0.21f);
            }
        }
        // The reset button gets a wider slot when it shares the bottom row with the remainder
        // button.
        layoutView(resetButton, width * 0.06f, getHeight() - dp(52), partialPair ? width * 0.42f : width * 0.38f, dp(48));
        if (partialPair) layoutView(remainderButton, width * 0.52f, getHeight() - dp(52), width * 0.42f, dp(48));
    }
    /**
     * Compact rows are used only for more than five pieces and when the puzzle gives no explicit
     * "leftGap".
     */
    public final boolean isCompactVisual() { return isVisualPairs() && pieces.length > 5 && !puzzle.has("leftGap"); }
    public final void layoutColumn(View[] views, String key, float left, float width) {
        float slot = getPieceSize() + gapFor(key);
        // Centers the column vertically in the area between a 24 dp header and the bottom button
        // reserve.
        float top = dp(24) + (getHeight() - dp(partialPair ? 84 : 36) - columnHeight(views.length, key)) / 2f;
        for (int i = 0; i < views.length; i++) layoutView(views[i], left, top + i * slot, width, getPieceSize());
    }
    /**
     * Enforces a 48 dp minimum touch size and clamps the view inside the panel, so a computed
     * position near an edge is moved inward rather than clipped.
     */
    public final void layoutView(View view, float left, float top, float width, float height) {
        int usedWidth = Math.max(dp(48), Math.round(width));
        int usedHeight = Math.max(dp(48), Math.round(height));
        int x = Math.max(0, Math.min(getWidth() - usedWidth, Math.round(left)));
        int y = Math.max(0, Math.min(getHeight() - usedHeight, Math.round(top)));
        view.measure(MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY));
        view.layout(x, y, x + usedWidth, y + usedHeight);
    }
    /**
     * Total stack height. For example, 3 items of 52 with a gap of 4 give 156 + 8 = 164; zero
     * items give 0.
     */
    public final float columnHeight(int count, String key) { return count * getPieceSize() + Math.max(0, count - 1) * gapFor(key); }
    public final float getPieceSize() { return pieceSize; }
    public final boolean isVisualPairs() { return puzzle.optBoolean("visualPairs250"); }
    /**
     * Sets pieceSize for visual pairs. With named pictures it grows to fit the tallest wrapped
     * label on either side, using the same text width that drawArtLabelled uses later.
     */
    public final void measureLabels(int width) {
        pieceSize = dp(puzzle.has("leftGap") ? 48 : 52);
        if (!puzzle.optBoolean("namedPictures")) return;
        // Here maxWidth is compared with 450 dp to choose between the larger and the smaller base
        // row size.
        pieceSize = dp(maxWidth >= dp(450) ? 60 : 48);
        float pictureWidth = width * 0.34f;
        float picture = Math.min(dp(32), pictureWidth * 0.3f);
        labelPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        for (String side : new String[]{"left", "right"}) {
            JSONArray items = puzzle.optJSONArray(side + "Art202");
            for (int index = 0; index < items.length(); index++) {
                String label = items.optJSONObject(index).optString("label");
                // Text width is the 34% column minus the picture strip and 4 dp, and at least 1 so
                // the builder never gets zero.
                StaticLayout layout = StaticLayout.Builder.obtain(label, 0, label.length(), labelPaint, Math.max(1, (int) (pictureWidth - picture - dp(4)))).setIncludePad(false).build();
                pieceSize = Math.max(pieceSize, layout.getHeight() + dp(8));
            }
        }
    }
    /**
     * The "<key>Gap" value (default 4) times 0.8 dp, shrunk when maxWidth is limited and the
     * puzzle sets "leftGap". For example, with maxWidth 400, reserve 36, five 52 px rows and 4
     * gaps of 8, the space is 104 against 32 needed, so the factor clamps to 1. With 16 of space
     * the gaps halve.
     */
    public final float gapFor(String key) {
        float base = dp(puzzle.optInt(key + "Gap", 4) * 0.8f);
        if (maxWidth == Integer.MAX_VALUE || !puzzle.has("leftGap")) return base;
        float availableHeight = maxWidth - dp(partialPair ? 84 : 36) - Math.max(pieces.length, targets.length) * getPieceSize();
        float requestedHeight = Math.max(Math.max(0, pieces.length - 1) * dp(puzzle.optInt("leftGap", 4) * 0.8f), Math.max(0, targets.length - 1) * dp(puzzle.optInt("rightGap", 4) * 0.8f));
        return base * Math.max(0, Math.min(1f, availableHeight / Math.max(1f, requestedHeight)));
    }

    /**
     * The faint divider separates the target rows from the unplaced pieces. In pair mode at 62% it
     * sits next to the 63–88% band where a drop unpairs a piece.
     */
    @Override public void onDraw(Canvas canvas) {
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
        if (isVisualPairs()) { drawVisualPairs(canvas); return; }
        if (puzzle.optBoolean("visualMatching246")) {
            paint.setStrokeWidth(dp(3));
            for (int piece = 0; piece < pieces.length; piece++) {
                int pair = pairOf(piece);
                if (pair < 0) continue;
                // Green when the piece's "left" value equals its target's "right" value, gold
                // otherwise. The line runs from the target's bottom center down to the piece's
                // top.
                paint.setColor(puzzle.optJSONArray("left").optInt(piece) == puzzle.optJSONArray("right").optInt(pair) ? getContext().getColor(R.color.zz_fg_green) : getContext().getColor(R.color.zz_guided_gold));
                float x = targets[pair].getLeft() + targets[pair].getWidth() / 2f;
                canvas.drawLine(x, targets[pair].getBottom(), x, pieces[piece].getTop(), paint);
            }
        }
        paint.setColor(0x44315a37);
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(getWidth() * 0.06f, getHeight() * (orderMode ? 0.52f : 0.62f), getWidth() * 0.94f, getHeight() * (orderMode ? 0.52f : 0.62f), paint);
    }
    /**
     * Draws a header instruction, then one link per placed piece: from its right edge to the
     * target's left edge, or in compact mode from its bottom center to the target's top center.
     * Links to a target that another piece also uses are gold, and the selected piece's link is
     * thicker.
     */
    public final void drawVisualPairs(Canvas canvas) {
        paint.setColor(getContext().getColor(R.color.zz_guided_ink)); paint.setTextAlign(android.graphics.Paint.Align.CENTER); paint.setTextSize(dp(12) * Math.min(1.3f, getResources().getConfiguration().fontScale)); canvas.drawText("点一个，再点它的伙伴", getWidth() / 2f, dp(19), paint); paint.setTextAlign(android.graphics.Paint.Align.LEFT);
        for (int piece = 0; piece < pieces.length; piece++) {
            int pair = pairOf(piece); if (pair < 0) continue;
            boolean duplicate = false; for (int index = 0; index < pieces.length; index++) duplicate |= index != piece && pairOf(index) == pair;
            paint.setColor(duplicate ? getContext().getColor(R.color.zz_guided_gold) : getContext().getColor(R.color.zz_fg_green)); paint.setStrokeWidth(dp(selectedPiece == piece ? 4 : 2));
            float startX = pieces[piece].getRight(), startY = pieces[piece].getTop() + pieces[piece].getHeight() / 2f;
            float endX = targets[pair].getLeft(), endY = targets[pair].getTop() + targets[pair].getHeight() / 2f;
            if (isCompactVisual()) { startX = pieces[piece].getLeft() + pieces[piece].getWidth() / 2f; startY = pieces[piece].getBottom(); endX = targets[pair].getLeft() + targets[pair].getWidth() / 2f; endY = targets[pair].getTop(); }
            canvas.drawLine(startX, startY, endX, endY, paint); canvas.drawCircle(startX, startY, dp(3), paint); canvas.drawCircle(endX, endY, dp(3), paint);
        }
    }
    /**
     * True when a piece still needs attention: it is unpaired, or paired with a mismatched value,
     * or it shares its target with another piece. Pieces in the remainder and correct unique pairs
     * return false.
     */
    public final boolean canDropOn(int piece) { int pair = pairOf(piece); if (pair < 0) return pair != -2; if (puzzle.optJSONArray("left").optInt(piece) != puzzle.optJSONArray("right").optInt(pair)) return true; for (int index = 0; index < pieces.length; index++) if (index != piece && pairOf(index) == pair) return true; return false; }
    /**
     * Ends any gesture: clears press and drag state, snaps every piece back to its laid-out
     * position, and lets the parent intercept touches again.
     */
    public void resetDrag() {
        stateSnapshot = null; pressedIndex = -1; dragging = false; touchEnded = true; dragDx = dragDy = 0;
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        for (View child : pieces) { child.setTranslationX(0); child.setTranslationY(0); child.setPressed(false); }
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }
    /**
     * Uses a half-open rectangle in panel coordinates, and only visible views can be hit.
     */
    private boolean hitTest(View view, float x, float y) { return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * The panel consumes every event itself, so children never see touches directly. Clicks are
     * synthesized with performClick, and drags move pieces by translation.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetDrag(); touchEnded = false; downX = event.getX(); downY = event.getY();
            // Multi-touch starts and non-interactive states are consumed with no snapshot, so the
            // rest of the gesture is ignored.
            if (!canInteract() || event.getPointerCount() != 1) return true;
            stateSnapshot = host.values().toString();
            // Pieces are tested first, from the highest index down. Claiming the gesture stops a
            // scrolling parent from stealing the drag.
            for (int index = pieces.length - 1; index >= 0; index--) if (hitTest(pieces[index], downX, downY)) { pressedIndex = index; pieces[index].setPressed(true); if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); return true; }
            // If several targets or buttons overlap the point, the last one tested wins, and the
            // buttons win over targets.
            for (TargetView target : targets) if (hitTest(target, downX, downY)) pressedView = target;
            if (hitTest(resetButton, downX, downY)) pressedView = resetButton;
            if (hitTest(remainderButton, downX, downY)) pressedView = remainderButton;
            if (pressedView != null && pressedView.isEnabled()) { pressedView.setPressed(true); return true; }
            // A touch on empty space, or on a disabled control, clears the snapshot so later
            // events are ignored.
            resetDrag(); return true;
        }
        if (stateSnapshot == null) return true;
        // The gesture is aborted if the committed values changed since ACTION_DOWN, on cancel, or
        // when a second finger appears.
        if (!canInteract() || !stateSnapshot.equals(host.values().toString()) || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() > 1) { resetDrag(); return true; }
        // For a pressed target or button, moving past touch slop cancels the press. Release inside
        // an enabled view clicks it after the state is reset, so the click sees a clean gesture.
        View pressed = pressedView; if (pressed != null) { if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { resetDrag(); return true; } if (action == MotionEvent.ACTION_UP) { boolean click = hitTest(pressed, event.getX(), event.getY()) && pressed.isEnabled(); resetDrag(); if (click) pressed.performClick(); } return true; }
        int piece = pressedIndex;
        if (piece < 0) return true;
        // Once the finger passes touch slop, dragging stays true for the rest of the gesture, and
        // the piece follows the finger by translation.
        if (action == MotionEvent.ACTION_MOVE) { dragDx = event.getX() - downX; dragDy = event.getY() - downY; dragging |= Math.hypot(dragDx, dragDy) > ViewConfiguration.get(getContext()).getScaledTouchSlop(); if (dragging) { pieces[pressedIndex].setTranslationX(dragDx); pieces[pressedIndex].setTranslationY(dragDy); pieces[pressedIndex].bringToFront(); } return true; }
        if (action != MotionEvent.ACTION_UP) return true;
        // Release state is read before resetDrag clears the translation and the flags.
        boolean wasDragging = dragging; float x = event.getX(), y = event.getY(); boolean tap = hitTest(pieces[piece], x, y); resetDrag();
        // A release outside the panel drops nothing, and the piece returns to its slot.
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) return true;
        // A drag drops onto a target, then onto the remainder button, then (outside visual pairs)
        // into the 63–88% height band, which unpairs. A release without a drag over the same piece
        // selects it.
        if (wasDragging) {
            for (int target = 0; target < targets.length; target++) if (hitTest(targets[target], x, y)) { assignPair(piece, target); return true; }
            if (partialPair && hitTest(remainderButton, x, y)) { assignPair(piece, -2); return true; }
            if (!isVisualPairs() && y >= getHeight() * 0.63f && y < getHeight() * 0.88f) assignPair(piece, -1);
        } else if (tap) pieces[piece].performClick();
        return true;
    }

    /**
     * Keys that ResourceDrawable recognises load from resources; any other key is handed to
     * CastMemberDrawable.
     */
    public final Drawable createDrawable(JSONObject spec) {
        String key = spec.optString("key");
        return ResourceDrawable.isResourceKey(key) ? new ResourceDrawable(getContext(), key) : new CastMemberDrawable(getContext(), key);
    }
    /**
     * Draws the art for one cell of a visual pair in the child's own coordinates.
     */
    public final void drawArtLabelled(Canvas canvas, Drawable drawable, JSONObject art, float width, float height) {
        // Art marked "paper250" is drawn as a gold disc with an outline instead of an image. The
        // style goes back to FILL because the paint is shared.
        if (art.optBoolean("paper250")) {
            paint.setColor(getContext().getColor(R.color.zz_guided_gold));
            float radius = Math.min(width, height) * 0.32f;
            float centerX = width / 2f, centerY = height / 2f;
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(0x66775226);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        if (!puzzle.optBoolean("namedPictures")) { drawCentered(canvas, drawable, 0, 0, width, height, 0.88f); return; }
        // With named pictures, the image takes a left strip of min(32 dp, 30% of width) and the
        // label is wrapped, centered in the rest, and vertically centered.
        float picture = Math.min(dp(32), 0.3f * width);
        drawCentered(canvas, drawable, 0, 0, picture, height, 0.94f);
        labelPaint.setColor(getContext().getColor(R.color.zz_guided_ink));
        labelPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 13);
        int textWidth = Math.max(1, (int) (width - picture - dp(4)));
        String label = art.optString("label");
        Layout layout = StaticLayout.Builder.obtain(label, 0, art.optString("label").length(), labelPaint, textWidth).setIncludePad(false).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save(); canvas.translate(picture, (height - layout.getHeight()) / 2f); layout.draw(canvas); canvas.restore();
    }
    /**
     * Fits the drawable into a square of min(width, height) × scale while keeping its aspect
     * ratio. For example, intrinsic 200×100 in a 100×80 box at scale 0.9 gives 72×36, centered.
     * Sizes below 1 are treated as 1.
     */
    public final void drawCentered(Canvas canvas, Drawable drawable, float left, float top, float width, float height, float scale) {
        float available = Math.min(width, height) * scale;
        float aspect = Math.max(1, drawable.getIntrinsicWidth()) / (float) Math.max(1, drawable.getIntrinsicHeight());
        float imageWidth = aspect > 1 ? available : available * aspect;
        float imageHeight = aspect > 1 ? available / aspect : available;
        drawable.setBounds(Math.round(left + (width - imageWidth) / 2f), Math.round(top + (height - imageHeight) / 2f), Math.round(left + (width + imageWidth) / 2f), Math.round(top + (height + imageHeight) / 2f));
        drawable.draw(canvas);
    }
    /**
     * One draggable piece. It has no art in order mode and draws a wagon sized from the "items"
     * lengths.
     */
    public final class PieceView extends View {
        public final Drawable orderBar = new ResourceDrawable(getContext(), "v202:materials:0"); public final Drawable endCap = new ResourceDrawable(getContext(), "v202:materials:1"); public final int index; public final JSONObject art; public final Drawable artDrawable;
        public PieceView(Context context, int index) { super(context); this.index = index; this.art = orderMode ? null : puzzle.optJSONArray("leftArt202").optJSONObject(index); this.artDrawable = orderMode ? null : createDrawable(art); setContentDescription(orderMode ? "第" + (index + 1) + "节车厢" : art.optString("label")); }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // A selected piece gets a pale fill and an activated (remainder) piece a green one;
            // both get a gold outline.
            if (isSelected() || isActivated()) {
                paint.setColor(isActivated() ? 0x33477846 : 0x55fff5d2);
                canvas.drawRoundRect(1, 1, width - 1, height - 1, dp(14), dp(14), paint);
                paint.setStyle(android.graphics.Paint.Style.STROKE); paint.setColor(getContext().getColor(R.color.zz_guided_gold)); paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(dp(2), dp(2), width - dp(2), height - dp(2), dp(14), dp(14), paint); paint.setStyle(android.graphics.Paint.Style.FILL);
            }
            if (orderMode) {
                // wagon length and wheel size scale with the whole panel, not this piece
                int length = puzzle.optJSONArray("items").optInt(index); float unit = width * 0.9f / 5; float pieceWidth = length * unit; float left = width * 0.05f, top = height * 0.09f; float height202 = Math.min(ExpressionPanel.this.getHeight() * 0.06f, dp(42)), wheel = Math.min(ExpressionPanel.this.getHeight() * 0.025f, unit * 0.52f);
                // The bar is drawn into a fixed 780×260 space that is scaled to the wagon's
                // computed width and height.
                canvas.save(); canvas.translate(left, top); canvas.scale(pieceWidth / 780f, height202 / 260f); orderBar.setBounds(0, 0, 780, 260); orderBar.draw(canvas); canvas.restore();
                // Two wheels, each inset 0.7 wheel widths from a wagon end and hanging mostly
                // below the bar.
                for (float wheelX : new float[]{left + wheel * 0.7f, left + pieceWidth - wheel * 0.7f}) { endCap.setBounds((int) (wheelX - wheel / 2f), (int) (top + height202 - wheel * 0.2f), (int) (wheelX + wheel / 2f), (int) (top + height202 + wheel * 0.8f)); endCap.draw(canvas); }
            } else if (isVisualPairs()) drawArtLabelled(canvas, artDrawable, art, width, height);
            else drawCentered(canvas, artDrawable, 0, 0, width, height, (float) art.optDouble("scale202", 0.92));
            // Remainder badge: a green dot with a white dash in the top-right corner.
            if (isVisualPairs() && isActivated()) { paint.setColor(getContext().getColor(R.color.zz_fg_green)); canvas.drawCircle(width - dp(9), dp(9), dp(6), paint); paint.setColor(0xffffffff); paint.setStrokeWidth(dp(2)); canvas.drawLine(width - dp(12), dp(9), width - dp(6), dp(9), paint); }
        }
    }
    /**
     * One destination slot. Its index is the value written into host.values() for pieces placed on
     * it.
     */
    public final class TargetView extends View {
        public final int index; public final JSONObject art; public final Drawable artDrawable;
        public TargetView(Context context, int index) { super(context); this.index = index; art = orderMode ? null : puzzle.optJSONArray("rightArt202").optJSONObject(index); artDrawable = orderMode ? null : createDrawable(art); setContentDescription(orderMode ? "第" + (index + 1) + "条轨道" : art.optString("label")); }
        /**
         * Outside order and visual-pairs modes, the art is fitted into a square sized by
         * pieces[0], so target and piece images appear at matching scale.
         */
        @Override public void onDraw(Canvas canvas) {
            paint.setColor(0x77fffae9); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
            if (orderMode) { paint.setColor(0x995a643c); paint.setStrokeWidth(dp(2)); canvas.drawLine(dp(3), dp(3), dp(3), getHeight() - dp(3), paint); paint.setColor(0x88775226); canvas.drawLine(dp(3), getHeight() - dp(5), getWidth() - dp(3), getHeight() - dp(5), paint); }
            else if (isVisualPairs()) drawArtLabelled(canvas, artDrawable, art, getWidth(), getHeight());
            else { float base = Math.min(pieces[0].getWidth(), pieces[0].getHeight()); drawCentered(canvas, artDrawable, (getWidth() - base) / 2f, (getHeight() - base) / 2f, base, base, (float) art.optDouble("scale202", 0.92)); }
        }
    }
}
