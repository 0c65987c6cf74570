/*
 * One-shot layout listener: on the first global layout after it is registered, it unregisters
 * itself and posts a request to bring the tagged view fully on screen. Posting makes the scroll
 * run after the current layout pass has finished.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LeafSession leafSession;
    public final ViewTreeObserver observer;
    public final String tag;

    public ScrollOnLayoutListener(final LeafSession leafSession, final ViewTreeObserver observer, final String tag) {
        this.leafSession = leafSession;
        this.observer = observer;
        this.tag = tag;
    }

    @Override
    public void onGlobalLayout() {
        // The observer may have been replaced since registration, so fall back to the view's current one.
        ViewTreeObserver live = observer.isAlive() ? observer : leafSession.getViewTreeObserver();
        if (live.isAlive()) {
            live.removeOnGlobalLayoutListener(this);
        }
        leafSession.post(
                () -> {
                    View target = leafSession.findViewWithTag(tag);
                    // Does nothing if the tagged view is gone, the session has left the window, or
                    // the target has no height yet.
                    if (target != null && leafSession.isAttachedToWindow() && target.getHeight() > 0) {
                        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
                    }
                });
    }
}
