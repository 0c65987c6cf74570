/*
 * Turns touches on a view into mood reactions on a ZzLivingMapView, registering itself as the
 * view's touch and click listener. A down starts tracking, schedules a long press after 600 ms and
 * centres the mascot; movement past the touch slop becomes a drag that steers the mascot. On
 * release the gesture is sorted into a stroke, drag, triple tap or tap by position, and react sets
 * the mood, plays a tick and announces it.
 */
package com.bravavia.zanzan.ui;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bravavia.zanzan.R;

/**
 * 把抚摸、长按和多次点击解释成不同反馈。
 */
public final class PigPetTouchListener implements View.OnTouchListener {
    /**
     * The long press fires only if the finger is still down and has not started dragging; setting
     * longPressed makes the following release do nothing else.
     */
    private final View view; private final ZzLivingMapView mapView; private final float touchSlop; private final Runnable longPressTask = () -> { if (this.tracking && !this.dragging) { this.longPressed = true; react(5); } };
    private boolean tracking; private boolean longPressed; private boolean dragging; private float downX; private float downY; private float lastX; private float lastDragSign; private int directionChanges; private float totalDragDistance; private int tapCount; private long lastTapTime;

    public PigPetTouchListener(final View view, final ZzLivingMapView mapView) {
        this.view = view; this.mapView = mapView; touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this); view.setContentDescription(view.getContext().getString(R.string.zz_pig_pet_accessibility)); view.setOnClickListener(value -> react(0));
    }

    @Override public boolean onTouch(final View target, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true; longPressed = false; dragging = false; directionChanges = 0; totalDragDistance = 0; lastDragSign = 0; downX = lastX = event.getX(); downY = event.getY();
                // Stopping the parent from intercepting keeps scrolling containers from taking
                // over the drag.
                target.getParent().requestDisallowInterceptTouchEvent(true); target.postDelayed(longPressTask, 600); mapView.setMascotTarget(0, 0); return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return true;
                final float deltaX = event.getX() - downX; final float deltaY = event.getY() - downY; final float currentMove = event.getX() - lastX;
                if (Math.hypot(deltaX, deltaY) > touchSlop) { dragging = true; target.removeCallbacks(longPressTask); }
                // Only horizontal steps over 0.35 of the slop count; lastX moves only then, so
                // small jitter builds up until it crosses the threshold, and each sign flip adds a
                // direction change.
                if (Math.abs(currentMove) > touchSlop * 0.35f) { final float sign = Math.signum(currentMove); if (lastDragSign != 0 && sign != lastDragSign) directionChanges++; lastDragSign = sign; totalDragDistance += Math.abs(currentMove); lastX = event.getX(); }
                // Offsets are in half-view units: width 200 and deltaX 50 give 0.5; the max of 1
                // avoids dividing by zero before layout.
                if (dragging) mapView.setMascotTarget(deltaX / Math.max(1f, target.getWidth() * 0.5f), deltaY / Math.max(1f, target.getHeight() * 0.5f));
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) return true;
                tracking = false; target.removeCallbacks(longPressTask); target.getParent().requestDisallowInterceptTouchEvent(false); mapView.resetMascot();
                if (longPressed) return true;
                if (dragging) {
                    // 快速反复拨动算抚摸；单向且较远才算跟手拖拽。
                    final int mood = directionChanges >= 2 && totalDragDistance > target.getWidth() * 0.35f
                            ? 3 : Math.abs(event.getX() - downX) > target.getWidth() * 0.3f ? 4 : 5;
                    react(mood); return true;
                }
                // A tap within 800 ms of the previous one extends the streak; the third resets it
                // and gives mood 6.
                final long now = SystemClock.uptimeMillis(); tapCount = now - lastTapTime < 800 ? tapCount + 1 : 1; lastTapTime = now;
                if (tapCount >= 3) { tapCount = 0; react(6); return true; }
                final float relativeY = event.getY() / Math.max(1, target.getHeight());
                // Taps on the upper 48 percent go through performClick, which reacts with mood 0;
                // lower taps give 1, or 2 below 83 percent of the height.
                if (relativeY < 0.48f) target.performClick(); else react(relativeY > 0.83f ? 2 : 1);
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends the gesture without any reaction.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelTouch(); return true;
            default: return true;
        }
    }

    public void cancelTouch() {
        tracking = false;
        view.removeCallbacks(longPressTask);
        mapView.resetMascot();
        if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(false);
    }

    public final void react(final int mood) {
        mapView.setMood(mood);
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        // The announcement uses the map's current mood rather than the argument, so it speaks
        // whatever mood the map ended up with.
        view.announceForAccessibility(view.getResources().getStringArray(R.array.zz_pig_moods)[mapView.getMood()]);
    }
}
