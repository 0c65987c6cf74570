/*
 * Keeps a scrollable child inside a ViewPager2 from losing its gestures to the pager. On each
 * intercepted touch it finds the nearest ViewPager2 ancestor and checks whether its first child
 * can scroll along the pager's axis. It then tells its parent whether interception is allowed.
 * Move events measure from the position stored on the last down event.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

public class ZzNestedScrollableHost extends FrameLayout {
    /**
     * Set from the system's scaled touch slop in both constructors. Movement must exceed it before
     * a direction is decided.
     */
    public int touchSlop = 0;
    public float touchStartX = 0f;
    public float touchStartY = 0f;

    public ZzNestedScrollableHost(Context context) {
        super(context);
        initTouchSlop();
    }

    public ZzNestedScrollableHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public final void initTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Only the first child is ever tested. With no children, every scroll check fails.
     */
    public final View getChildView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public final boolean canScrollInDirection(int orientation, float direction) {
        // A positive finger delta means the content scrolls towards its start.
        int scrollDirection = (int) -Math.signum(direction);
        View childView = getChildView();
        if (childView == null) {
            return false;
        }
        if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            return childView.canScrollHorizontally(scrollDirection);
        }
        if (orientation == ViewPager2.ORIENTATION_VERTICAL) {
            return childView.canScrollVertically(scrollDirection);
        }
        return false;
    }

    public final void handleTouchEvent(MotionEvent event) {
        ViewPager2 viewPager = findViewPager();
        if (viewPager == null) {
            return;
        }
        int orientation = viewPager.getOrientation();
        // If the child cannot scroll either way along the pager's axis, the host stays out of the
        // way entirely.
        if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, 1f)) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            touchStartY = event.getY();
            // Claim the gesture at once so the pager cannot take it before its direction is known.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - touchStartX;
            float deltaY = event.getY() - touchStartY;
            boolean isPagerHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL;
            // Movement along the pager's axis is halved, which biases the choice towards crossing
            // the pager. For example, take a horizontal pager with deltaX 30 and deltaY 20. The
            // scaled values are 15 and 20, so once 20 exceeds the slop the parents may intercept.
            float scaledDeltaX = Math.abs(deltaX) * (isPagerHorizontal ? 0.5f : 1f);
            float scaledDeltaY = Math.abs(deltaY) * (isPagerHorizontal ? 1f : 0.5f);
            if (scaledDeltaX > touchSlop || scaledDeltaY > touchSlop) {
                if (isPagerHorizontal == (scaledDeltaY > scaledDeltaX)) {
                    // Gesture runs across the pager: let the parents intercept.
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    float inputDelta = isPagerHorizontal ? deltaX : deltaY;
                    // Along the pager's axis, the child keeps the gesture while it can still
                    // scroll with the finger. At its edge, the parents, and so the pager, may take
                    // over.
                    if (canScrollInDirection(orientation, inputDelta)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
        }
    }

    /**
     * Walks up from the direct parent and returns the nearest ViewPager2 ancestor, or null if none
     * exists.
     */
    public final ViewPager2 findViewPager() {
        View view = null;
        if (getParent() instanceof View) {
            view = (View) getParent();
        }
        while (view != null && !(view instanceof ViewPager2)) {
            View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
            view = parent;
        }
        return view instanceof ViewPager2 ? (ViewPager2) view : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleTouchEvent(event);
        // The host only observes here. It returns FrameLayout's own interception result rather
        // than claiming gestures itself.
        return super.onInterceptTouchEvent(event);
    }
}
