/*
 * One-shot layout listener that, after the next layout of a ProposalDraftView, scrolls the child
 * carrying a given tag into view.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bravavia.zanzan.R;

public class ScrollToTagListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final ProposalDraftView owner;
        public final ViewTreeObserver observer;
        public final String tagName;

        public ScrollToTagListener(final ProposalDraftView owner, final ViewTreeObserver observer, final String tagName) {
            this.owner = owner;
            this.observer = observer;
            this.tagName = tagName;
        }

        @Override
        public void onGlobalLayout() {
            // A dead observer is swapped for the owner's current one so the listener still gets
            // removed and fires only once.
            final ViewTreeObserver live = observer.isAlive() ? observer : owner.getViewTreeObserver();
            if (live.isAlive()) {
                live.removeOnGlobalLayoutListener(this);
            }
            // Posting defers the lookup until layout finishes; only the top of the target, at most
            // three touch heights, is requested on screen.
            owner.post(() -> {
                final View target = owner.findViewWithTag(tagName);
                if (target == null || !owner.isAttachedToWindow() || target.getHeight() <= 0) {
                    return;
                }
                target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), Math.min(target.getHeight(),
                        owner.dimenToPx(R.dimen.zz_pr60_touch) * 3)), true);
            });
        }
    }
