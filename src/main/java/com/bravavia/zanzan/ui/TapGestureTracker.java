/*
 * Detects a single-finger tap on a view for a caller that feeds it touch events. The caller
 * performs the click itself when handleTouch reports a completed tap. A pending tap is dropped on
 * detach or loss of window focus. The window-focus listener is added on every attach and removed
 * on detach, because each attach can bring a new view tree observer.
 */
package com.bravavia.zanzan.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

public final class TapGestureTracker implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {

    public final View view;
    public final int touchSlop;
    public boolean tapPending;
    public float downX;
    public float downY;

    /**
     * If the view is already attached, the attach callback will not fire, so the focus listener is
     * registered by hand.
     */
    public TapGestureTracker(View view) {
        this.view = view;
        ViewCoachHint.setGesture(view, "tap");
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.addOnAttachStateChangeListener(this);
        if (view.isAttachedToWindow()) {
            onViewAttachedToWindow(view);
        }
    }

    /**
     * Never consumes the event. It returns true only on the ACTION_UP that completes a tap: one
     * finger, view enabled, down and up both inside the view, and movement within touch slop.
     */
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A tap can start only on an enabled view inside its bounds. The down position is
            // stored even when no tap starts, for the later slop check.
            tapPending = view.isEnabled() && isInsideView(event);
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            cancelTap();
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                cancelTap();
            }
            return false;
        }
        if (action != MotionEvent.ACTION_UP) {
            return false;
        }
        boolean shouldPerformClick = tapPending
                && view.isEnabled()
                && isInsideView(event)
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop;
        cancelTap();
        return shouldPerformClick;
    }

    public final boolean isInsideView(MotionEvent event) {
        return event.getX() >= 0
                && event.getY() >= 0
                && event.getX() < view.getWidth()
                && event.getY() < view.getHeight();
    }

    public void cancelTap() {
        tapPending = false;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        cancelTap();
        // A dead observer throws on removal, so removal happens only while it is alive.
        if (v.getViewTreeObserver().isAlive()) {
            v.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            cancelTap();
        }
    }
}
