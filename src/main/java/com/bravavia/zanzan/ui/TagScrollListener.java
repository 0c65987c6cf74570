package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * One-shot listener that scrolls the view with the given tag into view after the next layout.
 */
public class TagScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View host;
    public final ViewTreeObserver observer;
    public final String tag;

    public TagScrollListener(View host, ViewTreeObserver observer, String tag) {
        this.host = host;
        this.observer = observer;
        this.tag = tag;
    }

    @Override public void onGlobalLayout() {
        // Removed first so it runs once. A dead observer cannot be edited, hence the isAlive
        // check.
        if (observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
        // Posted so the lookup runs after layout finishes. A missing, unmeasured or detached
        // target is skipped.
        host.post(() -> {
            View target = host.findViewWithTag(tag);
            if (target == null || !host.isAttachedToWindow()
                    || target.getHeight() <= 0) return;
            target.requestRectangleOnScreen(new Rect(0, 0,
                    target.getWidth(), target.getHeight()), true);
        });
    }
}
