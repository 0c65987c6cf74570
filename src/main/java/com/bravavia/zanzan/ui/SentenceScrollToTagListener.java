package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// After the next layout pass, scrolls the view with the given tag into sight.
public class SentenceScrollToTagListener
    implements ViewTreeObserver.OnGlobalLayoutListener {
  public final SentencePuzzleView view;
  public final ViewTreeObserver observer;
  public final String tag;

  public SentenceScrollToTagListener(SentencePuzzleView view, ViewTreeObserver observer, String tag) {
    this.view = view;
    this.observer = observer;
    this.tag = tag;
  }

  @Override
  public void onGlobalLayout() {
    // Removed on first call so the scroll runs once. A dead observer cannot be used, so removal goes
    // through the view's current observer.
    if (observer.isAlive()) {
      observer.removeOnGlobalLayoutListener(this);
    } else {
      view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
    // Posted so the lookup runs after this layout pass; targets not yet laid out (height 0) are
    // skipped.
    view.post(() -> {
      View target = view.findViewWithTag(tag);
      if (target != null && view.isAttachedToWindow()
          && target.getHeight() > 0) {
        target.requestRectangleOnScreen(new Rect(0, 0,
            target.getWidth(), target.getHeight()), true);
      }
    });
  }
}
