/*
 * Shows a two-slot block-building puzzle. A reference board is drawn from the puzzle's "solution"
 * array. While the controller reports active, a workspace board drawn from controller.values() is
 * added, with a drag source and one minus button per slot. dispatchTouchEvent handles every touch
 * itself: on ACTION_DOWN it records the pressed target and a text snapshot of values(), and it
 * commits only on ACTION_UP, calling placeBlock(+1) for a slot tap or drop, or going through a
 * minus button's click listener for −1. A second pointer, a change of values() mid-gesture, focus
 * loss or detach clears the gesture through reset(), and refresh() re-syncs the labels and buttons
 * with the controller.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Two-slot block building panel with a reference picture, a workspace, a drag source and minus buttons. */
public final class BlockPanelView extends ViewGroup implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter, IndexCheck {
  /**
   * Callbacks the panel relies on; values() is read as an array whose indices 0 and 1 hold the
   * block counts of the left and right slots, and placeBlock receives a slot index and a signed
   * delta, +1 to add and −1 to remove.
   */
  public interface BlockPanelController {
    boolean isActive();
    JSONArray values();
    void placeBlock(int slot, int delta);
    boolean canAct();
  }

  public final JSONObject puzzle;
  public final BlockPanelController controller;
  public final TextView peekButton;
  public final TextView statusText;
  public final BoardView referenceView;
  public final BoardView workspaceView;
  public final ImageButton dropButton;
  public final TextView[] minusButtons = new TextView[2];
  /**
   * Height budget set through accepts(int); onMeasure subtracts the top stack from it to size the
   * boards, and non-positive inputs are stored as Integer.MAX_VALUE, meaning unlimited.
   */
  public int maxHeight = Integer.MAX_VALUE;
  /**
   * Index 0 is drawn for a count of one and also serves as the drop button image and drag ghost, 1
   * for larger counts, 2 and 3 for the same pair under the pictureFront view, and 4 on the
   * reference board while inactive.
   */
  public final Drawable[] blockDrawables = new Drawable[6];
  /**
   * Shared by the panel's onDraw and both BoardViews' onDraw; each of them sets colour and style
   * before drawing rather than relying on what the previous user left.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /** 0-1: workspace slot, 2-3: minus button, 4: drop button, -1: nothing. */
  public int pressedTarget = -1;
  /**
   * Position of ACTION_DOWN, used to cancel a non-drag press once the finger has moved more than
   * 12 dp from it.
   */
  public float downX;
  public float downY;
  /**
   * Latest event position in this view's coordinates; dispatchDraw places the drag ghost from it.
   */
  public float touchX;
  public float touchY;
  /**
   * True only for a gesture that began on the drop button.
   */
  public boolean dragging;
  /**
   * values().toString() captured at ACTION_DOWN; a later mismatch means the board changed under
   * the gesture, so it is abandoned. Null while no gesture is in progress.
   */
  public String stateSnapshot;

  /**
   * The drawables are created before the drop button that shows one of them, and all child views
   * exist before refresh() runs at the end, which touches every one of them.
   */
  public BlockPanelView(Context context, JSONObject puzzle, BlockPanelController controller) {
    super(context);
    this.puzzle = puzzle;
    this.controller = controller;
    // ViewGroup skips onDraw by default; the background and minus-button plates painted there need
    // drawing enabled.
    setWillNotDraw(false);
    setTag("blocks220-panel");
    ResourceDrawable.preload(context, puzzle);
    for (int i = 0; i < blockDrawables.length; i++) {
      blockDrawables[i] = new ResourceDrawable(context, "v220:blocks:" + i);
    }
    peekButton = createLabel("看一看", 20);
    statusText = createLabel("", 16);
    referenceView = new BoardView(true);
    addView(referenceView);
    workspaceView = new BoardView(false);
    addView(workspaceView);
    dropButton = new ImageButton(context);
    dropButton.setTag("ct-supply220");
    dropButton.setBackgroundColor(0);
    dropButton.setImageDrawable(blockDrawables[0]);
    dropButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    dropButton.setPadding(toPx(10), toPx(4), toPx(10), toPx(4));
    dropButton.setContentDescription("把这块积木拖到搭建位置，也可以直接点位置放积木");
    addView(dropButton);
    for (int i = 0; i < minusButtons.length; i++) {
      minusButtons[i] = createLabel("−", 26);
      minusButtons[i].setTag("ct-minus220:" + i);
      minusButtons[i].setContentDescription((i == 0 ? "左边" : "右边") + "拿下一块积木");
      minusButtons[i].setFocusable(true);
      final int slot = i;
      // Removes a block only when the panel may act, is active and the slot holds at least one, so
      // this path never takes a count below zero; touch releases reach it through performClick in
      // dispatchTouchEvent.
      minusButtons[i].setOnClickListener(ignored -> {
        if (this.controller.canAct() && this.controller.isActive()
            && this.controller.values().optInt(slot) > 0) {
          this.controller.placeBlock(slot, -1);
        }
      });
    }
    refresh();
  }

  @Override public TextView getLabel() {
    return statusText;
  }

  /**
   * Drops any gesture when acting is impossible or values() no longer match the ACTION_DOWN
   * snapshot, then syncs texts, visibility and enabled states. With values [0,2], the left minus
   * button is disabled and faded to 30% alpha, while the right one stays enabled.
   */
  public void refresh() {
    if (!controller.canAct() || !controller.isActive()) reset();
    else if (stateSnapshot != null && !stateSnapshot.equals(controller.values().toString())) reset();
    boolean active = controller.isActive();
    peekButton.setText(active ? "照着搭" : "看一看");
    statusText.setText(getMessage());
    workspaceView.setVisibility(active ? VISIBLE : GONE);
    dropButton.setVisibility(active ? VISIBLE : GONE);
    dropButton.setEnabled(controller.canAct());
    for (int i = 0; i < minusButtons.length; i++) {
      minusButtons[i].setVisibility(active ? VISIBLE : GONE);
      minusButtons[i].setEnabled(controller.canAct() && controller.values().optInt(i) > 0);
      minusButtons[i].setAlpha(minusButtons[i].isEnabled() ? 1f : 0.3f);
    }
    referenceView.invalidate();
    workspaceView.invalidate();
    // Board heights depend on isActive(), so a remeasure is requested as well as a redraw.
    requestLayout();
    invalidate();
  }

  /**
   * Returns whether the height limit changed; 0 or negative is normalised to Integer.MAX_VALUE
   * before comparing, so passing 0 twice reports a change only the first time.
   */
  @Override public boolean accepts(int value) {
    if (value <= 0) value = Integer.MAX_VALUE;
    if (value == maxHeight) return false;
    maxHeight = value;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  /**
   * Always takes the full offered width; boards are 16 dp narrower than the offer, clamped to
   * 96–420 dp. Board height stays between a floor (190 dp active, 120 inactive) and an ideal (370
   * or 260 dp), and otherwise follows what maxHeight leaves, with the floor winning over
   * maxHeight.
   */
  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int rawWidth = MeasureSpec.getSize(widthMeasureSpec);
    int width = Math.max(toPx(96), Math.min(rawWidth - toPx(16), toPx(420)));
    boolean active = controller.isActive();
    // Font scales below 1 are ignored, so the peek label never gets shorter than 36 dp.
    float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
    peekButton.setVisibility(active ? GONE : VISIBLE);
    // While active, the peek label is gone and measured at the 1 px minimum enforced by
    // measureExactly.
    measureExactly(peekButton, rawWidth - toPx(16), active ? 0 : toPx(36 * fontScale));
    // First pass finds the status text's natural height for this width; the second pass below
    // fixes it to at least 42 dp.
    statusText.measure(MeasureSpec.makeMeasureSpec(Math.max(1, rawWidth - toPx(24)),
        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int statusHeight = Math.max(toPx(42), statusText.getMeasuredHeight() + toPx(12));
    measureExactly(statusText, rawWidth - toPx(24), statusHeight);
    int buttonBand = toPx(64);
    int verticalGaps = toPx(16);
    // buttonBand reserves room for the drop and minus buttons, which sit below the workspace only
    // while active.
    int topStackHeight = peekButton.getMeasuredHeight() + statusHeight + verticalGaps + (active ? buttonBand : 0);
    int idealBoardHeight = active ? toPx(370) : toPx(260);
    // At density 1, active, maxHeight 500, peek 1 px and status 42: topStack = 1+42+16+64 = 123,
    // board = max(190, min(370, 377)) = 370, reference = max(76, round(133.2)) = 133, workspace =
    // max(114, 237) = 237.
    int boardHeight = Math.max(active ? toPx(190) : toPx(120),
        Math.min(idealBoardHeight, maxHeight - topStackHeight));
    int referenceHeight = active ? Math.max(toPx(76), Math.round(boardHeight * 0.36f)) : boardHeight;
    int workspaceHeight = Math.max(toPx(114), boardHeight - referenceHeight);
    measureExactly(referenceView, width, referenceHeight);
    measureExactly(workspaceView, width, workspaceHeight);
    measureExactly(dropButton, toPx(64), toPx(60));
    for (TextView minus : minusButtons) measureExactly(minus, toPx(52), toPx(48));
    // The workspace is measured even when inactive, but its height is counted only while active.
    setMeasuredDimension(rawWidth, topStackHeight + referenceHeight +
        (active ? workspaceView.getMeasuredHeight() : 0));
  }

  /**
   * Stacks the peek label, reference board, status text and workspace, each centred horizontally.
   * The minus buttons are centred under the 28% and 72% points of the workspace, matching
   * slotRect, and the drop button is centred just below the workspace between them.
   */
  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int sideGap = toPx(8);
    layoutAt(peekButton, sideGap, 0);
    layoutAt(referenceView, (getWidth() - referenceView.getMeasuredWidth()) / 2,
        peekButton.getBottom() + toPx(4));
    layoutAt(statusText, (getWidth() - statusText.getMeasuredWidth()) / 2,
        referenceView.getBottom() + toPx(4));
    layoutAt(workspaceView, (getWidth() - workspaceView.getMeasuredWidth()) / 2, statusText.getBottom());
    for (int i = 0; i < minusButtons.length; i++) {
      float horizontal = i == 0 ? 0.28f : 0.72f;
      int x = workspaceView.getLeft() +
          Math.round(workspaceView.getWidth() * horizontal) - minusButtons[i].getMeasuredWidth() / 2;
      layoutAt(minusButtons[i], x, workspaceView.getBottom() + sideGap);
    }
    layoutAt(dropButton, (getWidth() - dropButton.getMeasuredWidth()) / 2,
        workspaceView.getBottom() + toPx(2));
  }

  /**
   * Minus buttons get their plate here rather than a background; the pressed colour follows
   * setPressed calls made by dispatchTouchEvent, not the buttons' own touch handling.
   */
  @Override public void onDraw(Canvas canvas) {
    canvas.drawColor(0xFFFFFAED);
    paint.setStyle(Paint.Style.FILL);
    if (!controller.isActive()) return;
    for (TextView minus : minusButtons) {
      paint.setColor(minus.isPressed() ? 0xFFF1BF5E : 0xFFE4ECD6);
      canvas.drawRoundRect(minus.getLeft(), minus.getTop(), minus.getRight(), minus.getBottom(),
          toPx(18), toPx(18), paint);
    }
  }

  @Override public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Drawn after the children so the ghost covers the boards; it is 56 dp square, with its bottom
    // edge 4 dp above the finger.
    if (dragging && pressedTarget == 4) {
      float half = toPx(28);
      drawBlock(canvas, 0, new RectF(touchX - half, touchY - toPx(60), touchX + half, touchY - toPx(4)));
    }
  }

  /**
   * Never forwards touches to children, so the buttons react only through the targets chosen here.
   * On ACTION_DOWN the priority is a workspace slot, then an enabled minus button, then the drop
   * button, each later match overriding the earlier one.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    touchX = event.getX();
    touchY = event.getY();
    // A cancel, a second pointer, or a controller that cannot act aborts the gesture but still
    // consumes the event.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN ||
        event.getPointerCount() != 1 || !controller.canAct() || !controller.isActive()) {
      reset();
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      reset();
      pressedTarget = hitSlot(touchX, touchY);
      for (int i = 0; i < minusButtons.length; i++) {
        if (isTouchInside(minusButtons[i], touchX, touchY) && minusButtons[i].isEnabled()) pressedTarget = i + 2;
      }
      if (isTouchInside(dropButton, touchX, touchY)) pressedTarget = 4;
      // Returning false on a miss means this view receives no more events of that gesture.
      if (pressedTarget < 0) return false;
      if (pressedTarget >= 2 && pressedTarget < 4) {
        minusButtons[pressedTarget - 2].setPressed(true);
        invalidate();
      }
      downX = touchX;
      downY = touchY;
      stateSnapshot = controller.values().toString();
      dragging = pressedTarget == 4;
      // Stops an enclosing scroller from intercepting the drag.
      if (dragging && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      workspaceView.invalidate();
      return true;
    }
    // The values changed while the gesture was in progress, so drop it.
    if (stateSnapshot != null && !stateSnapshot.equals(controller.values().toString())) {
      reset();
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      // A slot or minus press is cancelled after 12 dp of movement; a drag from the drop button
      // continues and only redraws the ghost.
      if (!dragging && Math.hypot(touchX - downX, touchY - downY) > toPx(12)) reset();
      invalidate();
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      // Down and up on slot 0 adds a block there; down on the drop button and up over slot 1 adds
      // to slot 1; releasing outside any slot adds nothing. reset() runs before the controller
      // call, so no target or snapshot from this gesture is left set during it.
      int targetAtDown = pressedTarget;
      int releaseSlot = hitSlot(touchX, touchY);
      boolean slotPress = targetAtDown >= 0 && targetAtDown < 2 && releaseSlot == targetAtDown;
      boolean minusPress = targetAtDown >= 2 && targetAtDown < 4 &&
          isTouchInside(minusButtons[targetAtDown - 2], touchX, touchY);
      boolean drop = targetAtDown == 4 && releaseSlot >= 0;
      reset();
      if (slotPress || drop) controller.placeBlock(releaseSlot, 1);
      else if (minusPress) minusButtons[targetAtDown - 2].performClick();
      return true;
    }
    // Any remaining action, such as a pointer lifting, is consumed only while a target is held.
    return pressedTarget >= 0;
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Without focus the matching ACTION_UP may never arrive, so the gesture is cleared here.
    if (!hasWindowFocus) reset();
  }

  @Override public void onDetachedFromWindow() {
    reset();
    super.onDetachedFromWindow();
  }

  /**
   * Clears gesture state and pressed minus buttons; repeated calls have the same effect as one.
   */
  public void reset() {
    pressedTarget = -1;
    dragging = false;
    stateSnapshot = null;
    for (TextView minus : minusButtons) minus.setPressed(false);
    workspaceView.invalidate();
    invalidate();
  }

  /**
   * Tests against the view's layout box in panel coordinates, with right and bottom exclusive, and
   * rejects views that are not visible.
   */
  public boolean isTouchInside(View target, float x, float y) {
    return target.getVisibility() == VISIBLE && x >= target.getLeft() && x < target.getRight() &&
        y >= target.getTop() && y < target.getBottom();
  }

  /**
   * Offsets the workspace's local slot rectangles by its left and top to get panel coordinates;
   * returns -1 while inactive, because the workspace is gone then.
   */
  public int hitSlot(float x, float y) {
    if (!controller.isActive()) return -1;
    for (int i = 0; i < 2; i++) {
      RectF rect = workspaceView.slotRect(i);
      rect.offset(workspaceView.getLeft(), workspaceView.getTop());
      if (rect.contains(x, y)) return i;
    }
    return -1;
  }

  /**
   * Rebinds the shared drawable only for this draw and restores its old bounds, because drawable 0
   * is also the drop button's image.
   */
  public void drawBlock(Canvas canvas, int index, RectF target) {
    Drawable drawable = blockDrawables[index];
    Rect previous = new Rect(drawable.getBounds());
    drawable.setBounds((int) target.left, (int) target.top, (int) target.right, (int) target.bottom);
    drawable.draw(canvas);
    drawable.setBounds(previous);
  }

  @Override public boolean isReady() {
    return BoardUtils.hasFlag(this);
  }

  /**
   * True once the active workspace values solve the puzzle according to
   * ConstructionWorkshopView.isSolved.
   */
  @Override public boolean isConfirmStep() {
    return controller.isActive() && ConstructionWorkshopView.isSolved(puzzle, controller.values());
  }

  /**
   * Picks which children a coach hint may point at: none when inactive or solved, only the minus
   * buttons while a slot holds more than the solution, otherwise the drop button or the workspace.
   */
  @Override public boolean accepts(View candidate) {
    if (!controller.isActive() || isConfirmStep()) return false;
    if (hasSurplus()) return candidate == minusButtons[0] || candidate == minusButtons[1];
    return candidate == dropButton || candidate == workspaceView;
  }

  /**
   * With solution [1,2] and values [2,1], slot 0 exceeds its target, so the result is true.
   */
  public boolean hasSurplus() {
    JSONArray solution = puzzle.optJSONArray("solution");
    for (int i = 0; i < 2; i++) if (controller.values().optInt(i) > solution.optInt(i)) return true;
    return false;
  }

  /**
   * Checks run in the same order as accepts(View), so the text matches the children a hint may
   * point at.
   */
  @Override public String getMessage() {
    if (!controller.isActive()) return "先看积木，再点下方按钮";
    if (isConfirmStep()) return "搭好啦，点下方按钮";
    if (hasSurplus()) return "点减号，拿下多的一块";
    return "点位置放积木，也可以拖过来";
  }

  public void measureExactly(View view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  public void layoutAt(View view, int left, int top) {
    view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
  }

  public TextView createLabel(String text, int sp) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setTextSize(sp);
    label.setTextColor(0xFF3C5036);
    label.setGravity(Gravity.CENTER);
    label.setMaxLines(2);
    label.setIncludeFontPadding(false);
    addView(label);
    return label;
  }

  /**
   * Rounds to the nearest pixel; at density 2.625, 12 dp gives round(31.5) = 32.
   */
  public int toPx(float dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Serves as both boards; isReference picks the data source (puzzle solution or controller
   * values), the colours, and whether clicks are taken.
   */
  public final class BoardView extends View {
    public final boolean isReference;

    public BoardView(boolean isReference) {
      super(BlockPanelView.this.getContext());
      this.isReference = isReference;
      setContentDescription(isReference ? "参照积木图" : "搭建区域，左边和右边各有一个位置");
      setTag(isReference ? "ct-reference220" : "ct-workspace220");
      if (!isReference) {
        setFocusable(true);
        // Reached only by non-touch activation, since the panel's dispatchTouchEvent never passes
        // touches to children. It fills slot 0 until its count reaches limits[0], then slot 1.
        setOnClickListener(ignored -> {
          if (!BlockPanelView.this.controller.canAct() || !BlockPanelView.this.controller.isActive()) return;
          int slot = BlockPanelView.this.controller.values().optInt(0) >=
              BlockPanelView.this.puzzle.optJSONArray("limits").optInt(0) ? 1 : 0;
          BlockPanelView.this.controller.placeBlock(slot, 1);
        });
      }
    }

    /**
     * Local to this board; each slot is 36% of the width wide, centred at 28% or 72% to match
     * onDraw and onLayout. At width 300, slot 0 spans 30 to 138.
     */
    public RectF slotRect(int index) {
      float centerX = getWidth() * (index == 0 ? 0.28f : 0.72f);
      float width = getWidth() * 0.36f;
      return new RectF(centerX - width / 2f, toPx(4), centerX + width / 2f, getHeight() - toPx(8));
    }

    @Override public void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      paint.setColor(isReference ? 0xFFE6EFDF : 0xFFF3E4C7);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(0, 0, width, height, toPx(18), toPx(18), paint);
      JSONArray displayed = isReference ? puzzle.optJSONArray("solution") : controller.values();
      boolean rightPictureLayout = isReference &&
          puzzle.optString("view").equals("pictureFront");
      // Bounded by width and height alike; at 300 × 200 px and density 1, min(81, 174 × 0.52 =
      // 90.48) = 81.
      float baseSize = Math.min(width * 0.27f, (height - toPx(26)) * 0.52f);
      float baseY = height - toPx(18);
      for (int slot = 0; slot < 2; slot++) {
        float centerX = width * (slot == 0 ? 0.28f : 0.72f);
        int count = displayed.optInt(slot);
        // Only a workspace slot that is the current press target gets the highlight outline.
        paint.setColor(!isReference && pressedTarget == slot ? 0xFFF1BF5E : 0xFFC2BD91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(toPx(2));
        paint.setPathEffect(new DashPathEffect(new float[] {toPx(5), toPx(4)}, 0));
        canvas.drawRoundRect(centerX - baseSize * 0.68f, baseY - baseSize * 0.20f,
            centerX + baseSize * 0.68f, baseY + toPx(7), toPx(7), toPx(7), paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (count > 0) {
          // A count of 1 draws piece 0 (2 under pictureFront) at baseSize height; larger counts
          // draw piece 1 (3) at 1.62 × baseSize (2 × under pictureFront). pictureFront applies
          // only to the reference board.
          int piece = count == 1 ? 0 : 1;
          if (rightPictureLayout) piece = count == 1 ? 2 : 3;
          float pieceHeight = baseSize * (count == 1 ? 1f : (rightPictureLayout ? 2f : 1.62f));
          drawBlock(canvas, piece, new RectF(centerX - baseSize / 2f, baseY - pieceHeight,
              centerX + baseSize / 2f, baseY));
        }
      }
      // While inactive, the reference board also shows drawable 4 near its top centre.
      if (isReference && !controller.isActive()) {
        drawBlock(canvas, 4, new RectF(width * 0.42f, toPx(4), width * 0.58f, toPx(64)));
      }
    }
  }
}
