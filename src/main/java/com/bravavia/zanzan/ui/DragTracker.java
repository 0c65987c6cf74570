/*
 * Scrolls enclosing ScrollView and HorizontalScrollView ancestors while the drag point stays near
 * their visible edges, then reports the drag point back in the view's own coordinates. start
 * converts a view-relative point to window coordinates and posts scrollTick on the animation
 * timeline. scrollTick reposts itself only while autoScrollStep reports that some ancestor
 * actually moved. The loop ends when the tracker is inactive, detached or without window focus,
 * and stop clears both the flag and any pending tick.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public final class DragTracker {
    public interface DragListener {
        void onDragMove(float rootX, float rootY);
    }

    public final View view;
    public final DragListener listener;
    public final int[] location = new int[2];
    public final Rect visibleRect = new Rect();
    public final Runnable scrollTick = new Runnable() {
        @Override public void run() {
            if (autoScrollStep()) view.postOnAnimation(this);
        }
    };
    public float lastX;
    public float lastY;
    public boolean active;

    public DragTracker(View view, DragListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * The edge zone is 36 dp or a third of the span, whichever is smaller, and speed grows
     * linearly to 6 dp per tick at the outer edge, with at least 1 px inside the zone. At density
     * 2 over 0..300: edge is 72, position 36 gives -round(12 * 36 / 72) = -6, and a position
     * outside the span gives 0.
     */
    public final int edgeScrollDelta(float position, int start, int end) {
        float density = view.getResources().getDisplayMetrics().density;
        float edge = Math.min(36f * density, (end - start) / 3f);
        if (position < start || position > end) return 0;
        if (position < start + edge) return -Math.max(1, Math.round(6f * density * (start + edge - position) / edge));
        if (position > end - edge) return Math.max(1, Math.round(6f * density * (position - (end - edge)) / edge));
        return 0;
    }

    public boolean autoScrollStep() {
        if (!active || !view.isAttachedToWindow() || !view.hasWindowFocus()) {
            stop();
            return false;
        }
        boolean scrolled = false;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View candidate = (View) parent;
            // Only ancestors whose visible rectangle contains the point are scrolled, and each one
            // only along its own axis.
            if ((candidate instanceof ScrollView || candidate instanceof HorizontalScrollView)
                    && candidate.getGlobalVisibleRect(visibleRect)
                    && visibleRect.contains((int) lastX, (int) lastY)) {
                int dx = candidate instanceof HorizontalScrollView
                        ? edgeScrollDelta(lastX, visibleRect.left, visibleRect.right)
                        : 0;
                int dy = candidate instanceof ScrollView
                        ? edgeScrollDelta(lastY, visibleRect.top, visibleRect.bottom)
                        : 0;
                int previousX = candidate.getScrollX();
                int previousY = candidate.getScrollY();
                candidate.scrollBy(dx, dy);
                // Compares the scroll position before and after the call, so a container already
                // at its limit counts as unmoved, which lets the tick loop stop.
                scrolled |= previousX != candidate.getScrollX() || previousY != candidate.getScrollY();
            }
            parent = parent.getParent();
        }
        if (scrolled) {
            // The view moved with the scrolled content, so its location is read again and the
            // unchanged window point is reported relative to it.
            view.getLocationInWindow(location);
            listener.onDragMove(lastX - location[0], lastY - location[1]);
        }
        return scrolled;
    }

    public void stop() {
        active = false;
        view.removeCallbacks(scrollTick);
    }

    public void start(float rootX, float rootY) {
        view.getLocationInWindow(location);
        lastX = location[0] + rootX;
        lastY = location[1] + rootY;
        active = true;
        // Removing before posting keeps a single pending tick when start is called again during a
        // drag.
        view.removeCallbacks(scrollTick);
        view.postOnAnimation(scrollTick);
    }
}
