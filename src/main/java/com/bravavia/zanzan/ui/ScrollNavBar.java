/*
 * Adds previous and next arrows and a position label around an existing horizontal scroller, and
 * steps through the visible children of its content row. setNavEnabled takes a snapshot of the
 * non-GONE children as items. The arrows call scrollByStep, which posts a scroll that centers the
 * neighboring item. Every scroll or layout change of the scroller then runs updateArrows, which
 * picks the item whose center is nearest the viewport middle and refreshes arrow states and the
 * position label. currentIndex is therefore derived from the scroll position, not advanced by the
 * click handlers.
 */
package com.bravavia.zanzan.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

public final class ScrollNavBar extends LinearLayout {
    public final HorizontalScrollView scroller;
    public final LinearLayout content;
    public final TextView prevButton;
    public final TextView positionLabel;
    public final TextView nextButton;
    public final ArrayList<View> items = new ArrayList<>();
    public int currentIndex;
    public boolean navEnabled;

    public ScrollNavBar(HorizontalScrollView scroller, LinearLayout content) {
        super(scroller.getContext());
        this.scroller = scroller;
        this.content = content;
        setGravity(Gravity.CENTER);
        setBaselineAligned(false);
        setTag("sl-material-nav");
        prevButton = createArrow(false);
        nextButton = createArrow(true);
        positionLabel = MaterialPanel.createLabel(getContext());
        positionLabel.setTag("sl-material-position");
        positionLabel.setGravity(Gravity.CENTER);
        positionLabel.setBackground(new FeedbackVisuals.PaperDrawable(positionLabel, false));
        int size = getResources().getDimensionPixelSize(R.dimen.zz_swb_arrow);
        addView(prevButton, new LayoutParams(size, size));
        addView(positionLabel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(nextButton, new LayoutParams(size, size));
        prevButton.setOnClickListener(view -> scrollByStep(-1));
        nextButton.setOnClickListener(view -> scrollByStep(1));
        // Both scrolling and relayout move items relative to the viewport, so both recompute the
        // current item.
        scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateArrows());
        scroller.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, oright, ob) -> updateArrows());
    }

    public final TextView createArrow(boolean next) {
        TextView label = MaterialPanel.createLabel(getContext());
        label.setText("");
        label.setFocusable(true);
        label.setTag(next ? "sl-material-next" : "sl-material-previous");
        label.setContentDescription(getContext().getString(
                next ? R.string.zz_swb_next : R.string.zz_swb_previous));
        label.setBackground(new ForestActionIcon(getContext(),
                next ? ForestActionIcon.ForestAction.NEXT
                        : ForestActionIcon.ForestAction.PREVIOUS));
        label.setSoundEffectsEnabled(false);
        return label;
    }

    public void setNavEnabled(boolean enabled) {
        navEnabled = enabled;
        ArrayList<View> current = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getVisibility() != GONE) {
                current.add(child);
            }
        }
        // ArrayList.equals compares elements with View.equals, so the scroll resets only when the
        // set or order of visible children changes, not when the same children are reported again.
        boolean itemsChanged = !items.equals(current);
        items.clear();
        items.addAll(current);
        if (itemsChanged) {
            currentIndex = 0;
            scroller.scrollTo(0, 0);
            // The posted call repeats the update after the pending layout, once item positions
            // reflect the reset scroll.
            scroller.post(this::updateArrows);
        }
        updateArrows();
    }

    public final void scrollByStep(int direction) {
        if (!navEnabled || items.isEmpty()) return;
        // The index is clamped to the ends: with 5 items and currentIndex 4, a next step targets
        // index 4 again and only re-centers it.
        int index = Math.max(0, Math.min(items.size() - 1, currentIndex + direction));
        scrollToView(items.get(index));
    }

    public void scrollToView(View target) {
        if (target == null) return;
        scroller.post(() -> {
            // This runs after any pending layout and skips a target that has left content or been
            // detached since the request.
            if (target.getParent() != content || !target.isAttachedToWindow()) return;
            int padding = scroller.getPaddingLeft();
            // Example: with no padding, a 1000px scroller and a 200px target at left 1200,
            // centering is -400 and the scroll is 800, which puts the target's center at the
            // viewport middle; max(0) keeps the first items from asking for a negative scroll.
            int centering = padding - (scroller.getWidth() - target.getWidth()) / 2;
            scroller.scrollTo(Math.max(0, target.getLeft() + centering), scroller.getScrollY());
            updateArrows();
        });
    }

    public final void updateArrows() {
        if (items.isEmpty()) return;
        int available = scroller.getWidth() - scroller.getPaddingLeft()
                - scroller.getPaddingRight();
        // The anchor is the viewport midpoint in content coordinates, compared with item centers;
        // on a tie the earlier item wins because only a strictly smaller distance replaces it.
        int anchor = scroller.getScrollX() + available / 2;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            View item = items.get(i);
            int center = item.getLeft() + item.getWidth() / 2;
            int distance = Math.abs(center - anchor);
            if (distance < best) {
                best = distance;
                currentIndex = i;
            }
        }
        prevButton.setEnabled(navEnabled && currentIndex > 0);
        nextButton.setEnabled(navEnabled && currentIndex + 1 < items.size());
        // Arrows that cannot move fade to 45% opacity.
        prevButton.setAlpha(prevButton.isEnabled() ? 1f : 0.45f);
        nextButton.setAlpha(nextButton.isEnabled() ? 1f : 0.45f);
        positionLabel.setText(getContext().getString(R.string.zz_swb_position,
                currentIndex + 1, items.size()));
    }

}
