/*
 * Tracks taps on three buttons inside a parent layout and tells the caller when a gesture should
 * be swallowed. onTouch sees every event and returns true for each event of a swallowed gesture.
 * onTouchUp must receive the up event so that a completed tap is recorded. The fields carry the
 * view and label captured on down, and the view, label and time of the last completed tap, between
 * these calls.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class DoubleTapTracker {
  public final ViewGroup parent;
  public final Rect hitRect = new Rect();
  public TextView lastTapView;
  public TextView downView;
  public String lastTapText;
  public String downText;
  public long lastTapTime;
  public float downX;
  public float downY;
  public boolean tapConsumed;

  public DoubleTapTracker(ViewGroup parent) {
    this.parent = parent;
  }

  public boolean onTouch(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      tapConsumed = false;
      downView = findTextViewAt(event.getX(), event.getY());
      // A down outside every tracked button forgets the previous tap, so a later tap cannot pair
      // with it.
      if (downView == null) {
        lastTapView = null;
        lastTapText = null;
        lastTapTime = 0L;
      }
      // A quick second tap on the same button whose label changed since the first tap is swallowed.
      if (downView != null
          && !isPausedOrStopped(downView)
          && downView == lastTapView
          && SystemClock.uptimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout()
          && !downView.getText().toString().equals(lastTapText)) {
        downView = null;
        // The flag keeps the rest of this gesture swallowed until its up or cancel event clears
        // it.
        tapConsumed = true;
        return true;
      }
      downX = event.getX();
      downY = event.getY();
      // The label is taken before this tap can change it, so onTouchUp stores the text the user
      // actually tapped.
      downText = downView == null ? null : downView.getText().toString();
    }
    if (tapConsumed) {
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        tapConsumed = false;
      }
      return true;
    }
    // && binds tighter than ||, so only a move beyond the touch slop cancels. For example, with a
    // slop of 8 px, moving from (10,10) to (16,16) gives about 8.49 and drops the candidate. A
    // cancel or a second finger always drops it.
    if (action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_DOWN
        || action == MotionEvent.ACTION_MOVE
            && Math.hypot(event.getX() - downX, event.getY() - downY)
                > ViewConfiguration.get(parent.getContext()).getScaledTouchSlop()) {
      downView = null;
    }
    return false;
  }

  public void onTouchUp(MotionEvent event, boolean usable) {
    if (event.getActionMasked() != MotionEvent.ACTION_UP) return;
    // A tap counts only when the caller allows it and the finger lifts over the same button it
    // pressed.
    if (usable
        && downView != null
        && downView == findTextViewAt(event.getX(), event.getY())) {
      lastTapView = downView;
      lastTapText = downText;
      lastTapTime = SystemClock.uptimeMillis();
    }
    downView = null;
  }

  public void reset() {
    lastTapView = null;
    downView = null;
    lastTapText = null;
    downText = null;
    lastTapTime = 0L;
    tapConsumed = false;
  }

  public final TextView findTextViewAt(float x, float y) {
    for (int id :
        new int[] {
          R.id.workshop_check, R.id.xp_exit, R.id.learning_action
        }) {
      View view = parent.findViewById(id);
      if (!(view instanceof TextView text) || !text.isShown() || !text.isEnabled()) continue;
      text.getDrawingRect(hitRect);
      // Maps the button's bounds into the parent's coordinates; x and y must use that space and
      // are truncated to whole pixels.
      parent.offsetDescendantRectToMyCoords(text, hitRect);
      if (hitRect.contains((int) x, (int) y)) return text;
    }
    return null;
  }

  public final boolean isPausedOrStopped(TextView button) {
    ForestActionIcon.ForestAction resolved =
        ActionButtonStyler.resolveKind(button, ForestActionIcon.ForestAction.DONE);
    return resolved == ForestActionIcon.ForestAction.PAUSE
        || resolved == ForestActionIcon.ForestAction.STOP
        || button
            .getText()
            .toString()
            .equals(parent.getContext().getString(R.string.zz_ml_stop));
  }
}
