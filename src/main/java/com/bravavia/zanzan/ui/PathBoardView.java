/*
 * A board on which a rabbit moves along two or four node buttons. A move is made by tapping a
 * node, tapping the rabbit, or dragging the rabbit until its feet land near a node. The current
 * step and the short-path flag are read from game.controller.values() at indexes 6 and 7. Moves go
 * through game.tryAdvancePath, and game.refresh runs only when a move succeeds. Layout places the
 * nodes at fractions of the board size and puts the rabbit on the node last passed, or at the
 * start. onDraw draws the path, and dispatchDraw adds ticks, numbers and, under the
 * visualBodyPath418 config flag, rings. Window focus, attachment and game.canInteract gate every
 * input.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

public final class PathBoardView extends FrameLayout implements IndexCheck, ViewCoachHint.ChildFilter {
  public final PoseChallengeView game;

  /**
   * All four nodes always exist; visibleNodeCount decides how many are shown, laid out and drawn.
   */
  public final ImageButton[] nodeButtons = new ImageButton[4];
  public final ImageButton rabbitButton;
  public final ResourceDrawable boardBackground;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Set through accepts(int); onMeasure uses it to cap the board's height.
   */
  public int maxWidth = Integer.MAX_VALUE;
  public boolean windowFocused = true;
  public boolean detached;
  public boolean dragging;
  public boolean dragMoved;
  public float touchDownX;
  public float touchDownY;
  /**
   * The values object captured at drag start, compared by identity to notice a board change during
   * the drag.
   */
  public JSONArray startNodes;

  public PathBoardView(Context context, PoseChallengeView game) {
    super(context);
    this.game = game;
    setWillNotDraw(false);
    boardBackground = new ResourceDrawable(context, "v270:clearing");
    for (int i = 0; i < 4; i++) {
      ImageButton node = new ImageButton(context);
      node.setTag("bp-node:" + i);
      node.setBackground(new SelectionCardDrawable(node, false));
      node.setContentDescription("第" + (i + 1) + "个路标");
      node.setFocusable(true);
      int position = i;
      node.setOnClickListener(view -> {
        // A node tap asks to advance to that node's index and refreshes the game only on success.
        if (isInteractive() && game.tryAdvancePath(position)) game.refresh();
      });
      nodeButtons[i] = node;
      addView(node, new LayoutParams(dpToPx(52), dpToPx(52)));
    }
    rabbitButton = new ImageButton(context);
    rabbitButton.setTag("bp-rabbit");
    rabbitButton.setImageDrawable(new ResourceDrawable(context, "v194:rabbit"));
    rabbitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    rabbitButton.setPadding(0, 0, 0, 0);
    rabbitButton.setBackgroundColor(Color.TRANSPARENT);
    rabbitButton.setContentDescription("小兔，移动到下一个路标");
    rabbitButton.setFocusable(true);
    ViewCoachHint.setGesture(rabbitButton, "drag");
    rabbitButton.setOnClickListener(view -> {
      if (isInteractive()
          && game.tryAdvancePath(game.controller.values().optInt(6))) {
        game.refresh();
      }
    });
    // Every event is consumed, so a tap reaches the click listener only through the performClick
    // in handleDragTouch.
    rabbitButton.setOnTouchListener((view, event) -> handleDragTouch(event));
    addView(rabbitButton, new LayoutParams(dpToPx(72), dpToPx(88)));
    refresh();
  }

  @Override public boolean accepts(int maxWidthPx) {
    // A zero or negative width clears the limit; an unchanged value returns false.
    int width = maxWidthPx > 0 ? maxWidthPx : Integer.MAX_VALUE;
    if (width == maxWidth) return false;
    maxWidth = width;
    forceLayout();
    return true;
  }

  public void reset() {
    if (game.config.optBoolean("visualBodyPath418")) {
      for (ImageButton node : nodeButtons) node.setActivated(false);
    }
    dragging = false; dragMoved = false; startNodes = null;
    if (rabbitButton != null) {
      rabbitButton.setTranslationX(0f);
      rabbitButton.setTranslationY(0f);
      rabbitButton.setPressed(false);
      rabbitButton.setScaleX(1f);
      rabbitButton.setScaleY(1f);
    }
    // Gives touch interception back to the parent that was blocked at drag start.
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
  }

  private boolean isInteractive() {
    return game.canInteract() && windowFocused && !detached;
  }

  private int dpToPx(float dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  public void refresh() {
    // A board that cannot be used drops any drag first.
    if (!isInteractive()) reset();
    for (int i = 0; i < 4; i++) {
      nodeButtons[i].setVisibility(i < visibleNodeCount() ? VISIBLE : GONE);
      nodeButtons[i].setEnabled(isInteractive());
      nodeButtons[i].setSelected(i == game.controller.values().optInt(6));
    }
    rabbitButton.setEnabled(isInteractive());
    requestLayout();
    invalidate();
  }

  public final boolean handleDragTouch(MotionEvent event) {
    // Events that arrive while the board is not interactive reset the drag and are swallowed.
    if (!isInteractive()) { reset(); return true; }
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Raw screen coordinates are used because the rabbit moves under the finger by translation,
      // which would shift view-local coordinates.
      dragging = true; dragMoved = false; touchDownX = event.getRawX();
      touchDownY = event.getRawY(); startNodes = game.controller.values();
      rabbitButton.setPressed(true);
      rabbitButton.setScaleX(1.04f); rabbitButton.setScaleY(1.04f);
      // Keeps a parent from taking the gesture, for example as a scroll.
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
    if (!dragging) return true;
    // A changed board, a cancel or a second pointer ends the drag.
    if (startNodes != game.controller.values()
        || action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() != 1) {
      reset(); return true;
    }
    float deltaX = event.getRawX() - touchDownX;
    float deltaY = event.getRawY() - touchDownY;
    if (action == MotionEvent.ACTION_MOVE) {
      // Once the drag passes touch slop, the move stays latched until the drag ends.
      dragMoved |= Math.hypot(deltaX, deltaY)
          > ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (dragMoved) {
        rabbitButton.setTranslationX(deltaX);
        rabbitButton.setTranslationY(deltaY);
      }
      if (game.config.optBoolean("visualBodyPath418")) {
        // The feet sit at the horizontal centre, 73% down the rabbit, shifted by the drag; only
        // the current step's node lights up within 32 dp of them.
        float feetX = rabbitButton.getLeft() + rabbitButton.getWidth() / 2f + deltaX;
        float feetY = rabbitButton.getTop() + rabbitButton.getHeight() * .73f + deltaY;
        for (int i = 0; i < visibleNodeCount(); i++) {
          nodeButtons[i].setActivated(dragMoved && i == game.controller.values().optInt(6)
              && Math.hypot(feetX - nodeX(i), feetY - nodeY(i)) <= dpToPx(32));
        }
        invalidate();
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      // These are taken before reset, which clears dragMoved and the translation.
      boolean moved = dragMoved;
      float upFootX = rabbitButton.getLeft() + rabbitButton.getWidth() / 2f + deltaX;
      float upFootY = rabbitButton.getTop() + rabbitButton.getHeight() * .73f + deltaY;
      reset();
      // A drag that never passed slop counts as a tap.
      if (!moved) { rabbitButton.performClick(); return true; }
      // The first node within 32 dp of the feet is tried; a drop near no node leaves the rabbit
      // back in place, since reset cleared its translation.
      for (int i = 0; i < visibleNodeCount(); i++) {
        if (Math.hypot(upFootX - nodeX(i), upFootY - nodeY(i)) <= dpToPx(32)) {
          if (game.tryAdvancePath(i)) game.refresh();
          return true;
        }
      }
      return true;
    }
    return true;
  }

  @Override public boolean accepts(View child) {
    // Nothing is offered during a confirm step or while the board is not interactive; otherwise
    // only the rabbit and the node at the current step are offered.
    if (!isInteractive() || game.isConfirmStep()) return false;
    if (child == rabbitButton) return true;
    int progress = game.controller.values().optInt(6);
    return progress < visibleNodeCount() && child == nodeButtons[progress];
  }


  @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
  @Override public void onDetachedFromWindow() { detached = true; reset(); super.onDetachedFromWindow(); }
  @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); windowFocused = focused; if (!focused) reset(); refresh(); }

  // Index 7 of the path values selects the short two-node path.
  private int visibleNodeCount() { return game.controller.values().optInt(7) == 1 ? 2 : 4; }
  /**
   * Nodes spread from 12% to 88% of the width: with 4 nodes and a 1000 px width, node 0 sits at
   * 310 px and node 3 at 880 px. nodeY alternates between 35% and 72% of the height.
   */
  private float nodeX(int index) { return getWidth() * (.12f + .76f * (index + 1) / visibleNodeCount()); }
  private float nodeY(int index) { return getHeight() * (index % 2 == 0 ? .35f : .72f); }
  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int size = dpToPx(52);
    for (int i = 0; i < visibleNodeCount(); i++) {
      int x = Math.round(nodeX(i)), y = Math.round(nodeY(i));
      nodeButtons[i].layout(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
    }
    int p = game.controller.values().optInt(6);
    // At step 0 the rabbit stands at the path start; otherwise it stands on the node just passed.
    float targetX = p == 0 ? getWidth() * .12f : nodeX(p - 1);
    float targetY = p == 0 ? getHeight() * .65f : nodeY(p - 1);
    final int rabbitWidth = dpToPx(72), rabbitHeight = dpToPx(88);
    // Clamped so the whole rabbit stays on the board, with its feet on the target point.
    targetX = Math.max(rabbitWidth / 2f, Math.min(getWidth() - rabbitWidth / 2f, targetX));
    targetY = Math.max(rabbitHeight * .73f, Math.min(getHeight() - rabbitHeight * .27f, targetY));
    rabbitButton.layout(Math.round(targetX - rabbitWidth / 2),
        Math.round(targetY - rabbitHeight * .73f),
        Math.round(targetX + rabbitWidth / 2),
        Math.round(targetY + rabbitHeight * .27f));
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int preferred = dpToPx(240), minimum = dpToPx(144);
    // At density 2 the height is 480 px with no limit, 300 px for a limit of 300, and 288 px for
    // any limit below that.
    int height = Math.min(preferred, Math.max(minimum, maxWidth));
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override public void onDraw(Canvas canvas) {
    boardBackground.setBounds(0, 0, getWidth(), getHeight());
    boardBackground.draw(canvas);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(dpToPx(8));
    paint.setColor(getContext().getColor(R.color.zz_sort_yellow));
    // The path starts at the rabbit's starting point and joins each visible node in turn.
    float fromX = getWidth() * .12f, fromY = getHeight() * .65f;
    for (int i = 0; i < visibleNodeCount(); i++) {
      canvas.drawLine(fromX, fromY, nodeX(i), nodeY(i), paint);
      fromX = nodeX(i); fromY = nodeY(i);
    }
    paint.setStyle(Paint.Style.FILL);
  }

  @Override public void dispatchDraw(Canvas canvas) {
    // Drawn after the children, so the rings and labels sit above the node buttons.
    super.dispatchDraw(canvas);
    if (game.config.optBoolean("visualBodyPath418")) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dpToPx(3));
      paint.setColor(getContext().getColor(R.color.zz_fg_green));
      for (int i = 0; i < visibleNodeCount(); i++) {
        if (nodeButtons[i].isActivated()) canvas.drawCircle(nodeX(i), nodeY(i), dpToPx(29), paint);
      }
      paint.setStyle(Paint.Style.FILL);
    }
    int progress = game.controller.values().optInt(6);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(dpToPx(20));
    for (int i = 0; i < visibleNodeCount(); i++) {
      paint.setColor(getContext().getColor(i < progress ? R.color.zz_fg_green : R.color.zz_game_ink));
      // Passed nodes get a tick and the others their number; the node the rabbit stands on is left
      // bare.
      if (i != progress - 1)
        canvas.drawText(i < progress ? "✓" : Integer.toString(i + 1), nodeX(i), nodeY(i) + dpToPx(7), paint);
    }
  }
}
