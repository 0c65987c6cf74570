/*
 * Shows a horizontally scrolling strip of pieces, the children of pieceStrip, under a control row
 * with previous and next buttons and a position label. The buttons call scrollToPiece with
 * pieceIndex plus or minus one, which clamps the index and scrolls to that child's left edge.
 * updateState runs after every scroll and layout change. It recomputes pieceIndex as the child
 * nearest the scroll position, enables each button by scroll direction, writes the label and hides
 * the control row when the strip fits without scrolling.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.ui.ForestActionIcon.ForestAction;

public final class TimberRackView extends LinearLayout {
    public final HorizontalScrollView scroller;
    public final LinearLayout pieceStrip;
    public final TextView previousButton;
    public final TextView nextButton;
    public final TextView positionLabel;
    /**
     * Written only by updateState; button presses step from whatever value it last computed.
     */
    public int pieceIndex;

    public TimberRackView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setTag("mk-timber-rack");
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER);
        controls.setBaselineAligned(false);
        // The control row is added before the scroller, so it sits above the strip.
        addView(controls, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        previousButton = createNavButton(false);
        nextButton = createNavButton(true);
        positionLabel = MaterialPanel.createLabel(context);
        positionLabel.setGravity(Gravity.CENTER);
        positionLabel.setBackground(new FeedbackVisuals.PaperDrawable(positionLabel, false));
        int touch = getResources().getDimensionPixelSize(R.dimen.zz_guided_touch);
        // Both buttons are square at the guided touch size, and the label's weight of 1 takes the
        // remaining width.
        controls.addView(previousButton, new LayoutParams(touch, touch));
        controls.addView(positionLabel, new LayoutParams(0, WRAP_CONTENT, 1.0f));
        controls.addView(nextButton, new LayoutParams(touch, touch));
        scroller = new HorizontalScrollView(context);
        scroller.setTag("mk-timber-scroll");
        scroller.setHorizontalScrollBarEnabled(false);
        pieceStrip = new LinearLayout(context);
        pieceStrip.setBaselineAligned(false);
        // WRAP_CONTENT width lets the strip grow wider than the scroller, which is what makes it
        // scrollable.
        scroller.addView(pieceStrip, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        addView(scroller, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        previousButton.setOnClickListener(view -> scrollToPiece(pieceIndex - 1));
        nextButton.setOnClickListener(view -> scrollToPiece(pieceIndex + 1));
        scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateState());
        // Layout changes also trigger a refresh, so adding or resizing pieces updates the label
        // and buttons without a scroll.
        scroller.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateState());
    }

    public final TextView createNavButton(boolean next) {
        TextView button = MaterialPanel.createLabel(getContext());
        button.setTag(next ? "mk-timber-next" : "mk-timber-previous");
        button.setFocusable(true);
        button.setContentDescription(getContext().getString(
                next ? R.string.zz_bridge_next_piece : R.string.zz_bridge_previous_piece));
        button.setBackground(new ForestActionIcon(getContext(),
                next ? ForestAction.NEXT : ForestAction.PREVIOUS));
        return button;
    }

    public void scrollToPiece(int index) {
        if (pieceStrip.getChildCount() == 0) {
            return;
        }
        ViewGroup strip = pieceStrip;
        // Clamped to the child range: with 4 pieces, 5 becomes 3 and -1 becomes 0.
        int bounded = Math.max(0, Math.min(strip.getChildCount() - 1, index));
        View piece = strip.getChildAt(bounded);
        // HorizontalScrollView clamps scrollTo to its maximum, so pieces near the end may not
        // reach the left edge; updateState then picks whichever piece is nearest.
        scroller.scrollTo(piece.getLeft(), 0);
        updateState();
    }

    public final void updateState() {
        if (pieceStrip.getChildCount() == 0) {
            return;
        }
        // Pick the piece whose left edge is closest to the current scroll position.
        int distance = Integer.MAX_VALUE;
        for (int index = 0; index < pieceStrip.getChildCount(); index++) {
            // Example: pieces at left 0, 200 and 400 with scrollX 260 give deltas 260, 60 and 140,
            // so pieceIndex becomes 1. Strict < keeps the earlier piece on a tie.
            int delta = Math.abs(pieceStrip.getChildAt(index).getLeft() - scroller.getScrollX());
            if (delta < distance) {
                distance = delta;
                pieceIndex = index;
            }
        }
        boolean scrollable = scroller.canScrollHorizontally(-1) || scroller.canScrollHorizontally(1);
        ((View) positionLabel.getParent())
                .setVisibility(scrollable ? VISIBLE : GONE);
        // Enabling follows the scroller's room to move, not pieceIndex, so next can stay enabled
        // on the last piece until the scroll is at its end.
        previousButton.setEnabled(scroller.canScrollHorizontally(-1));
        nextButton.setEnabled(scroller.canScrollHorizontally(1));
        positionLabel.setText(getContext().getString(
                R.string.zz_bridge_material_position,
                pieceIndex + 1, pieceStrip.getChildCount()));
    }
}
