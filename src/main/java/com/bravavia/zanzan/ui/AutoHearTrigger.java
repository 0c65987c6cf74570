/*
 * Clicks the view's hear button automatically, once per pending index, 350 ms after the conditions
 * in canAutoHear hold. Callers push the current index and shown flag through update, which
 * reschedules the delayed check. Attach and focus callbacks reschedule or cancel it, and
 * heardIndex records the last index clicked or marked so the same index is not clicked twice.
 */
package com.bravavia.zanzan.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.bravavia.zanzan.R;

public final class AutoHearTrigger implements View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener {
    public final View view;
    public final boolean autoHearEnabled;
    public final Runnable onHear;
    /**
     * Stays -1 until the first update, and is compared with heardIndex to decide whether a click
     * is still owed.
     */
    public int pendingIndex = -1;
    public int heardIndex = -1;
    public boolean shown;
    public final Runnable checkRunnable = () -> hearIfPending();

    public AutoHearTrigger(View view, boolean autoHearEnabled, Runnable onHear) {
        this.view = view;
        this.autoHearEnabled = autoHearEnabled;
        this.onHear = onHear;
        if (autoHearEnabled) {
            // Attach and focus listeners are registered only when enabled; with auto-hear off,
            // canAutoHear also returns false, so nothing is ever scheduled.
            view.addOnAttachStateChangeListener(this);
        }
    }

    public void update(int index, boolean shown) {
        pendingIndex = index;
        this.shown = shown;
        schedule();
    }

    // Clicks the hear button once for each new pending index.
    public final void hearIfPending() {
        // Re-checked when the delayed runnable fires, because focus, attachment or the button
        // state may have changed during the 350 ms wait.
        if (canAutoHear() && heardIndex != pendingIndex) {
            heardIndex = pendingIndex;
            view.findViewById(R.id.workshop_hear).performClick();
        }
    }

    public void markHeard() {
        heardIndex = pendingIndex;
        view.removeCallbacks(checkRunnable);
    }

    public final boolean canAutoHear() {
        return autoHearEnabled
                && shown
                && view.isAttachedToWindow()
                && view.hasWindowFocus()
                && view.findViewById(R.id.workshop_hear).isEnabled();
    }

    public final void schedule() {
        // Removing first keeps at most one pending check, so repeated update calls restart the
        // delay instead of stacking clicks.
        view.removeCallbacks(checkRunnable);
        if (canAutoHear() && heardIndex != pendingIndex) {
            view.postDelayed(checkRunnable, 350L);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnWindowFocusChangeListener(this);
        schedule();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.removeCallbacks(checkRunnable);
        if (v.getViewTreeObserver().isAlive()) {
            v.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
        // Resetting to -1 lets the current index be heard again after the view is reattached.
        heardIndex = -1;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            schedule();
        } else {
            view.removeCallbacks(checkRunnable);
            onHear.run();
        }
    }
}
