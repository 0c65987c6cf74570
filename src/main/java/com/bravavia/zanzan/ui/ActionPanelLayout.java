/*
 * A vertical panel base that builds option labels and icon buttons with one shared state-list
 * background, and handles touches itself instead of passing them to its children. On down,
 * dispatchTouchEvent records the subclass's currentState and presses the topmost clickable child.
 * On up it clicks that child only if there was one pointer, the panel could still interact and the
 * recorded state did not change. canInteract joins window focus, attachment and the subclass's
 * isActionable, and the lifecycle callbacks keep these flags, drop any press and call
 * refreshState. onMeasure shrinks getResizableView so the panel stays under the height limit that
 * accepts(int) sets.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public abstract class ActionPanelLayout extends LinearLayout implements IndexCheck, ViewCoachHint.ChildFilter {
  /**
   * Buttons made for HEAR, READ or STOP actions; accepts(View) leaves them out whenever a
   * resizable view exists.
   */
  public final Set<View> actionButtons = new HashSet<>();
  public View pressedView;
  public Object pressedState;
  public String pressedStateText;
  public float downX;
  public float downY;
  /**
   * -1 means no press is being tracked.
   */
  public int activePointerId = -1;
  public boolean detached;
  public boolean windowFocused = true;
  /**
   * Integer.MAX_VALUE means there is no height limit.
   */
  public int maxHeight = Integer.MAX_VALUE;
  /**
   * baseHeight is the resizable child's own layout height before any shrinking; appliedHeight is
   * the height onMeasure last wrote, so any other value means something else changed it.
   */
  public int baseHeight = -1;
  public int appliedHeight = -1;
  public View lastHeightView;

  public ActionPanelLayout(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
    setBackgroundColor(0xFFFFFAED);
  }

  @Override public boolean accepts(int maximumHeightPx) {
    // A zero or negative limit clears the limit; an unchanged limit returns false and forces no
    // layout.
    int height = maximumHeightPx > 0 ? maximumHeightPx : Integer.MAX_VALUE;
    if (height == maxHeight) return false;
    maxHeight = height;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  public abstract boolean isActionable();

  public View getResizableView() { return null; }

  /** While a resizable view is shown, the speech buttons are left out. */
  @Override public boolean accepts(View child) {
    return getResizableView() == null || !actionButtons.contains(child);
  }

  public boolean canInteract() {
    return windowFocused && !detached && isActionable();
  }

  public abstract Object currentState();
  public abstract void refreshState();

  public TextView createOptionView(String text, String tag, Runnable action) {
    TextView option = createLabel(text, 14);
    option.setTag(tag);
    option.setMinHeight(dpToPx(48));
    option.setFocusable(true);
    option.setBackground(buildStateBackground());
    option.setOnClickListener(view -> {
      // The click is dropped while the panel cannot interact or the view is disabled; after the
      // action runs, refreshState updates the panel.
      if (canInteract() && view.isEnabled()) { action.run(); refreshState(); }
    });
    return option;
  }

  /** Clicks only the view pressed on down, and only while the touch and the state stay unchanged. */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // super.dispatchTouchEvent is never called, so children get no touch events and are reached
    // only through performClick.
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      clearPress();
      downX = event.getX(); downY = event.getY();
      // The state is kept both by identity and by its text, so a replaced object and an object
      // changed in place both cancel the press; currentState must not return null here.
      pressedState = currentState(); pressedStateText = pressedState.toString();
      // Returning false on down leaves the gesture unclaimed, so its later events are not
      // delivered here.
      if (!canInteract()) return false;
      pressedView = findTouchTarget(this, downX, downY);
      if (pressedView != null) {
        activePointerId = event.getPointerId(0);
        pressedView.setPressed(true); return true;
      }
      return false;
    }
    // After a veto, or when down found no target, later events of the gesture go unconsumed.
    if (pressedView == null) return false;
    boolean vetoed = action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() != 1 || event.getPointerId(0) != activePointerId
        || !canInteract()
        || currentState() != pressedState
        || !pressedStateText.equals(currentState().toString())
        || Math.hypot(event.getX() - downX, event.getY() - downY)
        > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    // A vetoed gesture stays consumed but can no longer click.
    if (vetoed) {
      clearPress();
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      View target = pressedView;
      // The pressed view's bounds are mapped into panel coordinates, the same space as the event,
      // so a release outside that view does not click.
      Rect hit = new Rect(0, 0, target.getWidth(), target.getHeight());
      offsetDescendantRectToMyCoords(target, hit);
      boolean inside = hit.contains((int) event.getX(), (int) event.getY());
      clearPress();
      if (inside && target.isEnabled() && target.getVisibility() == VISIBLE)
        target.performClick();
    }
    return true;
  }

  public void clearPress() {
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    activePointerId = -1;
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    windowFocused = hasFocus;
    if (!hasFocus) clearPress();
    refreshState();
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    refreshState();
  }

  @Override public void onDetachedFromWindow() {
    detached = true;
    clearPress();
    super.onDetachedFromWindow();
  }

  /** Shrinks the resizable view so the panel fits within the height limit. */
  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    View child = getResizableView();
    if (child == null || child.getParent() != this || child.getVisibility() == GONE) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    ViewGroup.LayoutParams params = child.getLayoutParams();
    // A new child, or a height other than the one last applied, becomes the new base, so a height
    // this method set is never taken for a base.
    if (lastHeightView != child || params.height != appliedHeight) {
      lastHeightView = child; baseHeight = params.height;
    }
    // MATCH_PARENT, WRAP_CONTENT and zero heights are never shrunk.
    if (baseHeight <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // The base is restored first, so an earlier shrink is undone once the limit grows or is
    // cleared.
    params.height = baseHeight;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (maxHeight != Integer.MAX_VALUE && getMeasuredHeight() > maxHeight) {
      // Shrinks by the overflow, but not below 80 dp, and never grows a base under 80 dp. For
      // example, base 300 px, measured 500 px and limit 400 px give 200 px.
      int decreasedHeight = Math.max(Math.min(dpToPx(80), baseHeight), baseHeight
              - (getMeasuredHeight() - maxHeight));
      if (decreasedHeight != baseHeight) {
        params.height = decreasedHeight;
        // The child is forced to lay out again, and the panel is measured again, only when the
        // height actually changed.
        child.forceLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    appliedHeight = params.height;
  }

  public Drawable buildStateBackground() {
    StateListDrawable drawable = new StateListDrawable();
    // StateListDrawable uses the first entry that matches, so pressed wins over selected and
    // selected over focused, and the wildcard entry is the default; only the selected entry has a
    // 2 dp stroke.
    addStateBackground(drawable, View.PRESSED_STATE_SET, -3612738, -2835582, 1);
    addStateBackground(drawable, View.SELECTED_STATE_SET, -2036274, -11501991, 2);
    addStateBackground(drawable, View.FOCUSED_STATE_SET, -988464, -2835582, 1);
    addStateBackground(drawable, StateSet.WILD_CARD, 0xFFFFFBEF, 0xFFD4BB82, 1);
    return drawable;
  }

  private void addStateBackground(StateListDrawable drawable, int[] state, int fill, int stroke,
      int strokeDp) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(fill); background.setCornerRadius(dpToPx(13));
    background.setStroke(dpToPx(strokeDp), stroke); drawable.addState(state, background);
  }

  public TextView createLabel(String text, int textSp) {
    TextView label = new TextView(getContext());
    label.setText(text); label.setTextSize(textSp); label.setTextColor(0xFF543D23);
    label.setIncludeFontPadding(false); label.setGravity(Gravity.CENTER);
    label.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
    label.setBackgroundColor(Color.TRANSPARENT); return label;
  }

  public ImageButton createActionButton(ForestActionIcon.ForestAction action, String description,
      String tag, Runnable onClick) {
    ImageButton button = new ImageButton(getContext());
    // Only these three actions count as speech buttons for accepts(View).
    if (action == ForestActionIcon.ForestAction.HEAR || action == ForestActionIcon.ForestAction.READ
        || action == ForestActionIcon.ForestAction.STOP)
      actionButtons.add(button);
    button.setImageDrawable(new ForestActionIcon(getContext(), action));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
    button.setContentDescription(description);
    button.setTag(tag);
    button.setBackground(buildStateBackground());
    button.setOnClickListener(view -> {
      if (canInteract() && view.isEnabled()) { onClick.run(); refreshState(); }
    });
    return button;
  }

  public int dpToPx(float dp) {
    // Rounded to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px.
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  public View findTouchTarget(ViewGroup parent, float x, float y) {
    // Children are scanned from last to first, so the one drawn on top wins where they overlap.
    for (int i = parent.getChildCount() - 1; i >= 0; i--) {
      View child = parent.getChildAt(i);
      if (child.getVisibility() != VISIBLE) continue;
      Rect bounds = new Rect(0, 0, child.getWidth(), child.getHeight());
      // Bounds are mapped into this panel's coordinates even while recursing, so x and y stay in
      // panel space at every depth.
      offsetDescendantRectToMyCoords(child, bounds);
      if (!bounds.contains((int) x, (int) y)) continue;
      if (child instanceof ViewGroup) {
        // A clickable descendant is preferred; the group itself is returned only if none matched
        // and the group is clickable and enabled.
        View nested = findTouchTarget((ViewGroup) child, x, y);
        if (nested != null) return nested;
      }
      if (child.isClickable() && child.isEnabled()) return child;
    }
    return null;
  }
}
