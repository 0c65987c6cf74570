/*
 * Scrolls the nearest enclosing ScrollView while a dragged finger rests near its top or bottom
 * edge. The caller feeds each touch to trackTouch, which stores it in screen coordinates, finds
 * the ScrollView and starts a repeating task posted on the view once the point is in an edge band.
 * Each tick scrolls one step and reports the finger's new view-local position, because the content
 * moved under a still finger. The loop ends through stop when the point leaves the band, scrolling
 * stalls, or the view loses its window or focus.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.bravavia.zanzan.R;

public final class DragAutoScroller {
    public interface DragListener {
        void onDragMove(float localX, float localY);
    }

    private final View view;
    private final DragListener listener;
    private final Rect visibleRect = new Rect();
    private final Point offset = new Point();
    private final int[] location = new int[2];
    /**
     * Looked up lazily by trackTouch and cleared by stop, so every new drag searches the ancestors
     * again.
     */
    private ScrollView scrollView;
    private float touchX;
    private float touchY;
    private boolean dragging;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!dragging) return;
            int direction = computeEdgeDirection();
            if (direction == 0) {
                stop();
                return;
            }
            int beforeScrollY = scrollView.getScrollY();
            int step = view.getResources().getDimensionPixelSize(R.dimen.zz_canvas_drag_step);
            scrollView.scrollBy(0, direction * step);
            // An unchanged scroll position means the top or bottom limit was reached, so the loop
            // ends instead of reposting with no effect.
            if (scrollView.getScrollY() == beforeScrollY) {
                stop();
                return;
            }
            view.getLocationOnScreen(location);
            // The stored screen point is converted back to local coordinates against the view's
            // new screen position after the scroll.
            listener.onDragMove(touchX - location[0], touchY - location[1]);
            view.postDelayed(this, 32L);
        }
    };

    public DragAutoScroller(View view, DragListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void trackTouch(float localX, float localY) {
        view.getLocationOnScreen(location);
        touchX = location[0] + localX;
        touchY = location[1] + localY;
        if (scrollView == null) {
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof ScrollView) {
                    scrollView = (ScrollView) parent;
                    break;
                }
            }
        }
        // Leaving the band also calls stop, which drops the ScrollView and any pending tick.
        if (computeEdgeDirection() == 0) {
            stop();
            return;
        }
        // The dragging flag keeps repeated touches from posting a second copy of the task.
        if (!dragging) {
            dragging = true;
            view.post(scrollRunnable);
        }
    }

    public void stop() {
        dragging = false;
        view.removeCallbacks(scrollRunnable);
        scrollView = null;
    }

    private int computeEdgeDirection() {
        if (scrollView == null || !view.isAttachedToWindow() || !view.hasWindowFocus()
                || !scrollView.getGlobalVisibleRect(visibleRect, offset)) {
            return 0;
        }
        // Shifting by the negated offset puts the visible rectangle in the same content
        // coordinates as contentX and contentY, which add the current scroll.
        visibleRect.offset(-offset.x, -offset.y);
        scrollView.getLocationOnScreen(location);
        float contentX = touchX - location[0] + scrollView.getScrollX();
        float contentY = touchY - location[1] + scrollView.getScrollY();
        if (contentX < visibleRect.left || contentX >= visibleRect.right
                || contentY < visibleRect.top || contentY >= visibleRect.bottom) {
            return 0;
        }
        // The band is capped at a third of the visible height so the two bands never overlap; with
        // a 300 px viewport and a 120 px dimension the band is 100 px, and a touch 50 px below the
        // top returns -1.
        float edge = Math.min(view.getResources().getDimension(R.dimen.zz_canvas_drag_edge),
                visibleRect.height() / 3f);
        if (contentY < visibleRect.top + edge) return -1;
        if (contentY > visibleRect.bottom - edge) return 1;
        return 0;
    }
}
