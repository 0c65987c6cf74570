/*
 * Scrolls a HorizontalScrollView by itself while an accepted drag hovers near one of its side
 * edges. dispatchDragEvent checks each event's local state against the supplied filter, and
 * location events feed updateScrollDirection. That method sets the shared fields dragItem and
 * scrollDirection and posts autoScroller, which keeps re-posting itself while the view still
 * moves. Drag end, exit or drop, detaching, losing window focus, or a drag the filter rejects all
 * call stopAutoScroll, which clears both fields and cancels any pending step.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.DragEvent;
import android.widget.HorizontalScrollView;

import java.util.function.Predicate;

// Scrolls horizontally while an eligible drag hovers near the left or right edge.
public final class DragScrollView extends HorizontalScrollView {
    public DragController.DragPayload dragItem;
    /**
     * -1 scrolls left, 1 scrolls right and 0 means idle.
     */
    public int scrollDirection;

    public final Runnable autoScroller = new Runnable() {
        @Override
        public void run() {
            // Every step checks the conditions again, because the drag or the window state can
            // change between posts.
            if (scrollDirection == 0
                    || dragItem == null
                    || !isAttachedToWindow()
                    || !hasWindowFocus()
                    || !dragFilter.test(dragItem)) {
                stopAutoScroll();
                return;
            }
            int before = getScrollX();
            // The step is 8 dp in pixels, so a density of 2 moves 16 px per tick.
            int stepSize = Math.round(8 * getResources().getDisplayMetrics().density);
            scrollBy(stepSize * scrollDirection, 0);
            // If the scroll position did not change, the view is already at its end; the direction
            // drops to 0 so that a later location event can start scrolling again.
            if (before != getScrollX()) postDelayed(this, 32);
            else scrollDirection = 0;
        }
    };

    public final Predicate<DragController.DragPayload> dragFilter;

    public DragScrollView(Context context, Predicate<DragController.DragPayload> dragFilter) {
        super(context);
        this.dragFilter = dragFilter;
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        Object state = event.getLocalState();
        DragController.DragPayload eligibleItem = state instanceof DragController.DragPayload
                && dragFilter.test((DragController.DragPayload) state)
                ? (DragController.DragPayload) state : null;
        boolean hasDragItem = eligibleItem != null;
        int action = event.getAction();
        if (!hasDragItem || action == DragEvent.ACTION_DRAG_ENDED
                || action == DragEvent.ACTION_DRAG_EXITED
                || action == DragEvent.ACTION_DROP) {
            stopAutoScroll();
        } else if (action == DragEvent.ACTION_DRAG_LOCATION) {
            updateScrollDirection(eligibleItem, event.getX(), event.getY());
        }
        // Accepting the start of an eligible drag keeps this view receiving its later events.
        return super.dispatchDragEvent(event)
                || hasDragItem && action == DragEvent.ACTION_DRAG_STARTED;
    }

    public final void updateScrollDirection(DragController.DragPayload item, float x, float y) {
        dragItem = item;
        // The edge zone is a quarter of the width, capped at 36 dp: a 400 px wide view at density
        // 2 gives min(100, 72) = 72, so x < 72 scrolls left and x > 328 scrolls right.
        float edge = Math.min(getWidth() / 4f, 36 * getResources().getDisplayMetrics().density);
        int direction = y < 0 || y > getHeight() ? 0
                : x < edge ? -1 : x > getWidth() - edge ? 1 : 0;
        // If the direction is unchanged, no new post is made, so only one autoScroller chain runs
        // at a time.
        if (direction == scrollDirection) return;
        removeCallbacks(autoScroller);
        scrollDirection = direction;
        if (direction != 0) post(autoScroller);
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScroller);
        scrollDirection = 0;
        dragItem = null;
    }

    @Override
    public void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) stopAutoScroll();
    }
}
