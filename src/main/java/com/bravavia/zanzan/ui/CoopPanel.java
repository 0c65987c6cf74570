/*
 * Shows a two-step cooperation task as a custom ViewGroup: a header with avatar and title, then
 * either two step cards (compact mode) or a play area with object buttons and target slots. Every
 * part reads one shared state array through getState(), and each tap or drop calls a game method
 * followed by game.rebuild(). updateUi derives texts, enablement and descriptions from that array,
 * while onMeasure and onLayout choose compact mode and place each object at its home, placed,
 * animating or dragged position. dispatchTouchEvent handles all touches itself: it records the
 * touched view and a state snapshot on down, drops the gesture if the state changes, and on up
 * either drops a dragged object onto a target or calls performClick. accepts caps the panel height
 * and forces a relayout up the tree.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

/** Two-step cooperation panel with draggable objects and drop targets. */
public final class CoopPanel extends ViewGroup implements IndexCheck {
  private final CooperationState game;
  private final ImageView avatar;
  private final TextView title;
  private final TextView subtitle;
  private final StepButton[] stepButtons;
  private final ImageButton[] objectButtons;
  private final TargetView[] targetViews;
  private final TextView mainButton;
  /**
   * Indexed by objectTypeId results (1 to 10); index 0 is shown by the avatar, and drawTile reuses
   * these same instances for every tile.
   */
  private final Drawable[] sprites = new Drawable[12];
  /**
   * Shared by the panel and the inner StepButton and TargetView draws, so each draw sets style,
   * color and alignment first and resets text alignment or path effect afterwards.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * View hit on the current finger-down, or null when no gesture is active; touchSnapshot holds
   * the state string from that moment so a changed state can abort the gesture.
   */
  private View touchedView;
  private String touchSnapshot;
  /**
   * dragging becomes true only after the finger moves more than 12dp with a draggable object;
   * dragIndex is the task index from firstPlayableTask, or -1.
   */
  private boolean dragging;
  private int dragIndex = -1;
  private float lastX;
  private float lastY;
  private float downX;
  private float downY;
  /**
   * Height cap set through accepts; Integer.MAX_VALUE means no cap, and onMeasure clamps step and
   * panel heights against it.
   */
  private int maxHeight = Integer.MAX_VALUE;
  /**
   * panelTop is set in onLayout and panelHeight in onMeasure; both feed onDraw and objectPosition.
   */
  private int panelTop;
  private int panelHeight;
  /**
   * Set in onMeasure: true while planning or once every task bit is done, which swaps the play
   * area for the step cards.
   */
  private boolean compactMode;

  public CoopPanel(Context context, CooperationState game) {
    super(context);
    this.game = game;
    setTag("cooperate225-panel");
    setWillNotDraw(false);
    // The sprites are preloaded before any ResourceDrawable is created from them.
    ResourceDrawable.preload(context, game.data);
    for (int index = 0; index < sprites.length; index++) {
      sprites[index] = new ResourceDrawable(context, "v225:objects:" + index);
    }

    avatar = new ImageView(context);
    avatar.setImageDrawable(sprites[0]);
    avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
    avatar.setContentDescription("屏幕伙伴小熊");
    // Acts only when the partner may attempt the first unchecked step; otherwise the tap is
    // ignored.
    avatar.setOnClickListener(
        view -> {
          if (game.canAttempt(game.firstUncheckedIndex(), 1)) {
            game.askPartner();
            game.rebuild();
          }
        });
    addView(avatar);

    title = createLabel(18);
    subtitle = createLabel(15);
    stepButtons = new StepButton[2];
    for (int index = 0; index < stepButtons.length; index++) {
      stepButtons[index] = new StepButton(index);
      stepButtons[index].setTag("co-step:" + index);
      stepButtons[index].setFocusable(true);
      int stepIndex = index;
      stepButtons[index].setOnClickListener(
          view -> {
            // A step card is checkable only after its task bit in state[2] is set; step 1 needs
            // bit value 2.
            if ((getState().optInt(2) & (1 << stepIndex)) != 0) {
              game.checkTask(stepIndex);
              game.rebuild();
            }
          });
      addView(stepButtons[index]);
    }
    JSONArray tasks = game.data.optJSONArray("tasks");
    // Button count is the highest "object" index plus one, so tasks with objects 0, 1, 1 give two
    // buttons.
    int objectCount = 0;
    for (int index = 0; index < tasks.length(); index++) {
      objectCount = Math.max(objectCount, tasks.optJSONObject(index).optInt("object") + 1);
    }
    objectButtons = new ImageButton[objectCount];
    for (int index = 0; index < objectButtons.length; index++) {
      objectButtons[index] = new ImageButton(context);
      objectButtons[index].setTag("co-object:" + index);
      objectButtons[index].setBackgroundColor(Color.TRANSPARENT);
      objectButtons[index].setScaleType(ImageView.ScaleType.FIT_CENTER);
      objectButtons[index].setPadding(dp(5), dp(5), dp(5), dp(5));
      // The icon comes from the prop of the first task that uses this object.
      objectButtons[index].setImageDrawable(
          new ResourceDrawable(
              context,
              "v225:objects:"
                  + objectTypeId(
                      tasks
                          .optJSONObject(taskIndexForObject(index))
                          .optString("prop"))));
      int objectIndex = index;
      objectButtons[index].setOnClickListener(
          view -> {
            // Selects the lowest task for this object that canAttempt allows; with none, the tap
            // does nothing.
            int taskIndex = firstPlayableTask(objectIndex);
            if (taskIndex >= 0) {
              game.pickTask(taskIndex);
              game.rebuild();
            }
          });
      addView(objectButtons[index]);
    }
    targetViews =
        new TargetView[game.data.optJSONArray("targets").length()];
    for (int index = 0; index < targetViews.length; index++) {
      targetViews[index] = new TargetView(index);
      targetViews[index].setTag("co-target:" + index);
      targetViews[index].setFocusable(true);
      int targetIndex = index;
      targetViews[index].setOnClickListener(
          view -> {
            game.chooseTarget(targetIndex);
            game.rebuild();
          });
      addView(targetViews[index]);
    }

    mainButton = createLabel(20);
    mainButton.setTag("co-main");
    mainButton.setFocusable(true);
    mainButton.setOnClickListener(
        view -> {
          // During planning (state[1] bit 0 clear) a missing plan (state[0] < 0) is set to plan 0
          // before agreeing, and a failed choosePlan aborts; afterwards the button lets the
          // partner act if allowed, otherwise confirms all.
          if (!game.isInteractive()) {
            return;
          }
          if ((getState().optInt(1) & 1) == 0) {
            if (getState().optInt(0) < 0) {
              if (!game.choosePlan(0)) {
                return;
              }
            }
            game.agree();
          } else if (game.canAttempt(game.firstUncheckedIndex(), 1)) {
            game.askPartner();
          } else {
            game.confirmAll();
          }
          game.rebuild();
        });
    updateUi();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xfffffaeb);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffedf0df);
    // The rounded play area spans panelTop to panelTop + panelHeight and is skipped in compact
    // mode, where panelHeight is 0.
    if (!compactMode) {
      canvas.drawRoundRect(
          dp(6), panelTop, getWidth() - dp(6), panelTop + panelHeight, dp(24), dp(24), paint);
    }
    if (mainButton.getVisibility() == VISIBLE) {
      drawRoundedFill(canvas, mainButton, mainButton.isEnabled() ? 0xffd3e6b9 : 0xffe3e7d8);
    }
    // Highlights the object under the finger and the object of the selected task in state[6].
    for (int index = 0; index < objectButtons.length; index++) {
      if (objectButtons[index] == touchedView
          || (getState().optInt(6) >= 0
              && game.data
                      .optJSONArray("tasks")
                      .optJSONObject(getState().optInt(6))
                      .optInt("object")
                  == index)) {
        drawRoundedFill(canvas, objectButtons[index], 0x487db35b);
      }
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // After the children, box and basket targets are drawn again on top, clipped to a band from
    // 46dp (box) or 66dp (basket) below their top to 30dp above their bottom, so that part of the
    // container covers any child drawn there, such as a placed object.
    super.dispatchDraw(canvas);
    for (TargetView targetView : targetViews) {
      if (targetView.getVisibility() != VISIBLE) {
        continue;
      }
      String prop =
          game.data
              .optJSONArray("targets")
              .optJSONObject(targetView.index)
              .optString("prop");
      if (prop.equals("box") || prop.equals("basket")) {
        int restore = canvas.save();
        canvas.translate(targetView.getLeft(), targetView.getTop());
        canvas.clipRect(
            0,
            dp(prop.equals("box") ? 46 : 66),
            targetView.getWidth(),
            targetView.getHeight() - dp(30));
        targetView.draw(canvas);
        canvas.restoreToCount(restore);
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();
    // A cancel, a second pointer or a non-interactive game resets and consumes the event, so
    // multi-touch never clicks or drops.
    if (action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() > 1
        || !game.isInteractive()) {
      resetTouch();
      return true;
    }

    // Later checks overwrite earlier ones, so the priority is object, then avatar, main button,
    // step card and target; hitTest skips hidden or disabled views.
    if (action == MotionEvent.ACTION_DOWN) {
      resetTouch();
      for (TargetView targetView : targetViews) {
        if (hitTest(targetView, x, y)) {
          touchedView = targetView;
        }
      }
      for (StepButton stepButton : stepButtons) {
        if (hitTest(stepButton, x, y)) {
          touchedView = stepButton;
        }
      }
      if (hitTest(mainButton, x, y)) {
        touchedView = mainButton;
      }
      if (hitTest(avatar, x, y)) {
        touchedView = avatar;
      }
      for (int index = 0; index < objectButtons.length; index++) {
        if (hitTest(objectButtons[index], x, y)) {
          touchedView = objectButtons[index];
          dragIndex = firstPlayableTask(index);
        }
      }
      if (touchedView == null) {
        // Returning false when nothing was hit leaves the gesture to the parent.
        return false;
      }
      if (dragIndex >= 0) {
        // Only a draggable object blocks parent interception, so an ancestor cannot take over the
        // drag while the finger moves.
        requestDisallowInterceptTouchEvent(true);
      }
      downX = lastX = x;
      downY = lastY = y;
      touchSnapshot = getState().toString();
      invalidate();
      return true;
    }

    // If the state changed since down, for example through a rebuild, the gesture is dropped so it
    // cannot act on stale views.
    if (touchedView != null && !getState().toString().equals(touchSnapshot)) {
      resetTouch();
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      if (dragIndex >= 0) {
        // Recomputed on every move, so returning within 12dp clears dragging again; lastX and
        // lastY reach objectPosition through requestLayout.
        dragging = Math.hypot(x - downX, y - downY) > dp(12);
        lastX = x;
        lastY = y;
        requestLayout();
        invalidate();
      } else if (Math.hypot(x - downX, y - downY) > dp(12)) {
        resetTouch();
      }
      return true;
    }

    if (action == MotionEvent.ACTION_UP) {
      // Values are copied before resetTouch clears the fields they come from.
      View releasedView = touchedView;
      int releasedTask = dragIndex;
      boolean wasDragging = dragging;
      // A tap counts only if released inside the touched view and within 12dp of the down point.
      boolean releasedInside =
          releasedView != null
              && hitTest(releasedView, x, y)
              && Math.hypot(x - downX, y - downY) <= dp(12);
      int releasedTarget = -1;
      // Targets are matched by plain bounds, not hitTest, so a drop works even while targets are
      // disabled because no task is selected yet; the last matching target wins.
      if (wasDragging && Math.hypot(x - downX, y - downY) > dp(12)) {
        for (int index = 0; index < targetViews.length; index++) {
          TargetView view = targetViews[index];
          if (x >= view.getLeft()
              && x < view.getRight()
              && y >= view.getTop()
              && y < view.getBottom()) {
            releasedTarget = index;
          }
        }
      }
      resetTouch();
      if (wasDragging && releasedTask >= 0 && releasedTarget >= 0) {
        // The dragged task is selected first, and the target is chosen only if that selection
        // succeeded.
        if (game.pickTask(releasedTask)) {
          game.chooseTarget(releasedTarget);
        }
        game.rebuild();
      } else if (!wasDragging && releasedInside) {
        // Runs the click listener set in the constructor, so taps and clicks share one path.
        releasedView.performClick();
      }
      return true;
    }
    // Other actions are consumed only while a gesture is active.
    return touchedView != null;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    JSONArray state = getState();
    boolean planning = (state.optInt(1) & 1) == 0;
    // Compact mode means planning or all tasks done, the full mask of game.data.
    compactMode = planning || getState().optInt(2) == CooperationState.fullMask(game.data);
    // The avatar is fixed at 48 by 54dp, and the title gets the width minus 76dp left for it.
    measureExact(avatar, dp(48), dp(54));
    measureTextWidth(title, width - dp(76));
    int header = Math.max(avatar.getMeasuredHeight(), title.getMeasuredHeight());
    subtitle.setVisibility(planning ? GONE : VISIBLE);
    measureTextWidth(subtitle, width - dp(20));
    // Measured twice: first for wrapped text at up to 245dp wide, then exactly at that width and
    // at least 48dp tall, with 12dp added to the text height.
    measureTextWidth(mainButton, Math.min(width - dp(32), dp(245)));
    measureExact(
        mainButton,
        mainButton.getMeasuredWidth(),
        Math.max(dp(48), mainButton.getMeasuredHeight() + dp(12)));
    // Height outside the flexible area; for example a 54dp header, 40dp subtitle and 48dp button
    // give 54 + 40 + 54 + 18 = 166dp.
    int fixed =
        header
            + (subtitle.getVisibility() == VISIBLE ? subtitle.getMeasuredHeight() : 0)
            + (mainButton.getVisibility() == VISIBLE ? mainButton.getMeasuredHeight() + dp(6) : 0)
            + dp(18);
    // Clamped to 92–120dp: a 250dp cap with 166dp fixed leaves 84dp, raised to 92dp, so the panel
    // may exceed maxHeight.
    int stepHeight = Math.max(dp(92), Math.min(dp(120), maxHeight - fixed));
    for (StepButton stepButton : stepButtons) {
      stepButton.setVisibility(compactMode ? VISIBLE : GONE);
      measureExact(stepButton, (width - dp(32)) / 2, stepHeight);
    }
    // Kept within 168–270dp in full mode; 0 in compact mode.
    panelHeight = compactMode ? 0 : Math.max(dp(168), Math.min(dp(270), maxHeight - fixed));
    // At most 72dp, or a third of the width minus 36dp; a 300dp width gives 88dp, so 72dp.
    int objectSize = Math.min(dp(72), (width - dp(36)) / 3);
    for (ImageButton objectButton : objectButtons) {
      objectButton.setVisibility(compactMode ? GONE : VISIBLE);
      measureExact(objectButton, objectSize, objectSize);
    }
    for (TargetView targetView : targetViews) {
      targetView.setVisibility(compactMode ? GONE : VISIBLE);
      // Targets share the width minus 28dp equally and are at most 110dp or half the panel tall.
      measureExact(
          targetView,
          (width - dp(28)) / targetViews.length,
          Math.min(dp(110), panelHeight / 2));
    }
    setMeasuredDimension(width, fixed + (compactMode ? stepHeight : panelHeight));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int header = Math.max(avatar.getMeasuredHeight(), title.getMeasuredHeight());
    // Avatar and title are centered vertically within the header row.
    placeView(avatar, dp(10), (header - avatar.getMeasuredHeight()) / 2);
    placeView(title, dp(66), (header - title.getMeasuredHeight()) / 2);
    int cursor = header;
    if (compactMode) {
      // The two cards sit side by side from 10dp with a 12dp gap.
      for (int index = 0; index < 2; index++) {
        placeView(stepButtons[index], dp(10) + index * (stepButtons[index].getMeasuredWidth() + dp(12)), cursor);
      }
      cursor += stepButtons[0].getMeasuredHeight();
    }
    if (subtitle.getVisibility() == VISIBLE) {
      placeView(subtitle, dp(10), cursor);
      cursor += subtitle.getMeasuredHeight();
    }
    if (mainButton.getVisibility() == VISIBLE) {
      cursor += dp(6);
      placeView(mainButton, (getWidth() - mainButton.getMeasuredWidth()) / 2, cursor);
      cursor += mainButton.getMeasuredHeight();
    }

    // Set in compact mode too, although only full mode draws with it.
    panelTop = cursor + dp(8);
    if (compactMode) {
      return;
    }
    for (int index = 0; index < targetViews.length; index++) {
      // Each target is centered on its column and sits 8dp above the panel bottom.
      placeView(
          targetViews[index],
          Math.round(targetX(index) - targetViews[index].getMeasuredWidth() / 2f),
          panelTop + panelHeight - targetViews[index].getMeasuredHeight() - dp(8));
    }
    for (int index = 0; index < objectButtons.length; index++) {
      float[] position = objectPosition(index);
      float targetX = position[0];
      float targetY = position[1];
      placeView(
          objectButtons[index],
          Math.round(targetX - objectButtons[index].getMeasuredWidth() / 2f),
          Math.round(targetY - objectButtons[index].getMeasuredHeight() / 2f));
      float scale = 1f;
      // Outside "build" mode, an object of a done task shows at 75%, and the pending object
      // shrinks from 1 toward 0.75 with progress, e.g. progress 0.4 gives 0.9.
      if (!game.data.optString("mode").equals("build")) {
        int objectTask = -1;
        JSONArray tasks = game.data.optJSONArray("tasks");
        for (int taskIndex = 0; taskIndex < tasks.length(); taskIndex++) {
          if (tasks.optJSONObject(taskIndex).optInt("object") == index
              && (getState().optInt(2) & (1 << taskIndex)) != 0) {
            objectTask = taskIndex;
          }
        }
        scale = objectTask >= 0 ? 0.75f : 1f;
        int pendingIndex = game.getPendingIndex();
        if (pendingIndex >= 0
            && tasks.optJSONObject(pendingIndex).optInt("object") == index) {
          float progress = game.getProgress();
          scale = 1f - progress * 0.25f;
        }
      }
      objectButtons[index].setScaleX(scale);
      objectButtons[index].setScaleY(scale);
      // Moves each object to the end of the child order so it draws above the targets.
      objectButtons[index].bringToFront();
    }
  }

  @Override
  public boolean accepts(int maxHeight) {
    // Non-positive means no cap; an unchanged value returns false and skips the relayout.
    maxHeight = maxHeight <= 0 ? Integer.MAX_VALUE : maxHeight;
    if (maxHeight == this.maxHeight) {
      return false;
    }
    this.maxHeight = maxHeight;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Losing focus drops the gesture and, only if the game is busy, cancels the pending action
    // before rebuilding; gaining focus just rebuilds.
    if (!hasWindowFocus) {
      resetTouch();
      if (!game.isBusy()) {
        return;
      }
      game.cancelPending();
    }
    game.rebuild();
  }

  @Override
  protected void onDetachedFromWindow() {
    resetTouch();
    super.onDetachedFromWindow();
  }

  public void updateUi() {
    JSONArray state = getState();
    // A stale gesture is dropped when the game stops being interactive or the state differs from
    // the snapshot.
    if (touchedView != null && (!game.isInteractive() || !state.toString().equals(touchSnapshot))) {
      resetTouch();
    }
    boolean planning = (state.optInt(1) & 1) == 0;
    boolean finished = CooperationState.isComplete(game.data, state);
    boolean needsCheck = state.optInt(2) == CooperationState.fullMask(game.data);
    boolean partnerTurn = game.canAttempt(game.firstUncheckedIndex(), 1);
    // Capped at 1 so the index stays within the two coSteps225 entries.
    int focusedStep = Math.min(game.firstUncheckedIndex(), 1);
    // Title priority: finished, planning, waiting for the check, then the current step text.
    title.setText(
        finished
            ? "✓ 一起做好啦"
            : planning
                ? game.data.optString("coTitle225")
                : needsCheck
                    ? "看看，两步都做好了吗？"
                    : game.data.optJSONArray("coSteps225").optString(focusedStep));
    // Subtitle follows the same order, then tells whose turn it is and whether a task is already
    // selected in state[6].
    subtitle.setText(
        finished
            ? "两步都完成了"
            : planning
                ? "看好两步，再开始"
                : needsCheck
                    ? "点上面的两张图，检查一下"
                    : partnerTurn
                        ? "轮到小熊了，点它来帮忙"
                        : state.optInt(6) >= 0 ? "再点放置位置，也可以拖过去" : "点物品，再点位置；也可以拖过去");
    avatar.setEnabled(partnerTurn);

    for (StepButton stepButton : stepButtons) {
      // A card is enabled only while interactive and after its task is done; its description adds
      // a checked suffix from state[3].
      boolean enabled =
          game.isInteractive() && (state.optInt(2) & (1 << stepButton.index)) != 0;
      stepButton.setEnabled(enabled);
      stepButton.setContentDescription(
          "第"
              + (stepButton.index + 1)
              + "步，"
              + game.data.optJSONArray("coSteps225").optString(stepButton.index)
              + ((state.optInt(3) & (1 << stepButton.index)) != 0 ? "，已检查" : ""));
      stepButton.invalidate();
    }
    for (int index = 0; index < objectButtons.length; index++) {
      // An object is enabled while any of its tasks can be attempted.
      objectButtons[index].setEnabled(firstPlayableTask(index) >= 0);
      objectButtons[index].setContentDescription(
          game.data
              .optJSONArray("tasks")
              .optJSONObject(taskIndexForObject(index))
              .optString("label"));
    }
    for (TargetView targetView : targetViews) {
      // Targets accept taps only while a task is selected.
      targetView.setEnabled(game.isInteractive() && state.optInt(6) >= 0);
      targetView.setContentDescription(
          game.data.optJSONArray("targets").optJSONObject(targetView.index).optString("label"));
      targetView.invalidate();
    }
    // The main button appears only while planning or waiting for the check, and when checking it
    // also needs isFinishable.
    mainButton.setVisibility(planning || needsCheck ? VISIBLE : GONE);
    mainButton.setText(
        planning
            ? (game.data.optBoolean("solo") ? "按图开始" : "和小熊一起做")
            : partnerTurn ? "小熊来做" : "做好啦");
    mainButton.setEnabled(game.isInteractive() && !finished
        && (!needsCheck || CooperationState.isFinishable(game.data, state)));
    requestLayout();
    invalidate();
  }

  /**
   * Used on gesture end, cancel, state change, focus loss and detach; it clears all gesture
   * fields, releases the intercept block and redraws so highlights vanish.
   */
  void resetTouch() {
    requestDisallowInterceptTouchEvent(false);
    touchedView = null;
    touchSnapshot = null;
    dragging = false;
    dragIndex = -1;
    for (View view : stepButtons) {
      if (view != null) {
        view.invalidate();
      }
    }
    if (targetViews != null) {
      for (View view : targetViews) {
        if (view != null) {
          view.invalidate();
        }
      }
    }
    requestLayout();
    invalidate();
  }

  /**
   * Returns the lowest task index for the object that canAttempt(index, 0) allows, or -1.
   */
  private int firstPlayableTask(int objectIndex) {
    JSONArray tasks = game.data.optJSONArray("tasks");
    for (int index = 0; index < tasks.length(); index++) {
      if (tasks.optJSONObject(index).optInt("object") == objectIndex
          && game.canAttempt(index, 0)) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Uses layout bounds in panel coordinates with exclusive right and bottom edges, ignoring scale
   * set in onLayout.
   */
  private boolean hitTest(View view, float x, float y) {
    return view.getVisibility() == VISIBLE
        && view.isEnabled()
        && x >= view.getLeft()
        && x < view.getRight()
        && y >= view.getTop()
        && y < view.getBottom();
  }

  private void measureExact(View view, int width, int height) {
    view.measure(
        MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  private void measureTextWidth(TextView view, int width) {
    view.measure(
        MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
  }

  private void placeView(View view, int left, int top) {
    view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
  }

  /**
   * First task using the object, or -1 if none does.
   */
  private int taskIndexForObject(int objectIndex) {
    JSONArray tasks = game.data.optJSONArray("tasks");
    for (int index = 0; index < tasks.length(); index++) {
      if (tasks.optJSONObject(index).optInt("object") == objectIndex) {
        return index;
      }
    }
    return -1;
  }

  private int objectTypeId(String prop) {
    // Maps a prop name to its sprite index; unknown props give -1, which drawTile skips and
    // TargetView replaces with a dashed placeholder.
    switch (prop) {
      case "single-block":
        return 1;
      case "book":
        return 2;
      case "ball":
        return 3;
      case "cup":
        return 4;
      case "cushion":
        return 5;
      case "box":
        return 6;
      case "basket":
        return 7;
      case "shelf":
        return 8;
      case "handoff":
        return 9;
      case "mat":
        return 10;
      default:
        return -1;
    }
  }

  /**
   * Paints in panel coordinates from onDraw, which runs before the children draw, so the fill sits
   * behind the view.
   */
  private void drawRoundedFill(Canvas canvas, View view, int color) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawRoundRect(
        view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), dp(19), dp(19), paint);
  }

  private JSONArray getState() {
    // Read fresh on every call, so every check sees the current state.
    return game.host.values();
  }

  int dp(float value) {
    // Converts dp to pixels; 12dp at density 2.0 is 24px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public void refresh() {
    requestLayout();
    invalidate();
  }

  private float targetX(int index) {
    int width = getWidth() - dp(20);
    // Centers of equal columns across the width minus 20dp: at 320 units with three targets, index
    // 1 sits at 10 + 300 × 1.5 / 3 = 160.
    return dp(10) + width * (index + 0.5f) / targetViews.length;
  }

  private float targetY(int index) {
    String prop =
        game.data.optJSONArray("targets").optJSONObject(index).optString("prop");
    // Handoff targets aim a quarter of the way down, others at the middle; it reads laid-out
    // bounds, so it is valid only after layout.
    return targetViews[index].getTop() + targetViews[index].getHeight() * (prop.equals("handoff") ? 0.25f : 0.5f);
  }

  private float[] objectPosition(int index) {
    int assignedTask = -1;
    JSONArray tasks = game.data.optJSONArray("tasks");
    // The last done task using this object decides where it rests.
    for (int taskIndex = 0; taskIndex < tasks.length(); taskIndex++) {
      if (tasks.optJSONObject(taskIndex).optInt("object") == index
          && (getState().optInt(2) & (1 << taskIndex)) != 0) {
        assignedTask = taskIndex;
      }
    }
    // Home spot near the panel top: centered for one object, otherwise at 28% and 72% of the width
    // for indices 0 and 1.
    float x = objectButtons.length == 1 ? getWidth() * 0.5f : getWidth() * (0.28f + index * 0.44f);
    float y = panelTop + objectButtons[index].getMeasuredHeight() / 2f + dp(4);
    if (assignedTask >= 0) {
      // Three bits per task hold the placed target index plus one.
      int slot = (getState().optInt(7) >> (assignedTask * 3)) & 7;
      // For example, state[7] = 16 and task 1 give (16 >> 3) & 7 = 2, so target index 1.
      x = targetX(slot - 1);
      y = targetY(slot - 1);
    }
    int pendingIndex = game.getPendingIndex();
    // A pending move interpolates toward its target; progress 0.5 puts the object halfway.
    if (pendingIndex >= 0
        && tasks.optJSONObject(pendingIndex).optInt("object") == index) {
      float progress = game.getProgress();
      x += (targetX(game.getPendingTarget()) - x) * progress;
      y += (targetY(game.getPendingTarget()) - y) * progress;
    }
    // During a real drag, the finger position overrides every other placement.
    if (dragging && dragIndex >= 0 && tasks.optJSONObject(dragIndex).optInt("object") == index) {
      x = lastX;
      y = lastY;
    }
    return new float[] {x, y};
  }

  private TextView createLabel(int sizeSp) {
    TextView label = new TextView(getContext());
    label.setTextSize(sizeSp);
    label.setTextColor(0xff42513a);
    label.setGravity(Gravity.CENTER);
    label.setMaxLines(3);
    label.setIncludeFontPadding(false);
    // Labels join the panel as they are created, so the child order follows construction order.
    addView(label);
    return label;
  }

  /**
   * Step card that fills by checked (state[3]) over done (state[2]), names the actor of the
   * current plan, and shows a check mark, a hint or a short label.
   */
  private final class StepButton extends View {
    private final int index;

    StepButton(int index) {
      super(CoopPanel.this.getContext());
      this.index = index;
    }

    protected void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      boolean active = (getState().optInt(2) & (1 << index)) != 0;
      boolean checked = (getState().optInt(3) & (1 << index)) != 0;
      paint.setColor(checked ? 0xffd5e7bf : active ? 0xffe2edcd : 0xffeee8d8);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(0, 0, width, height, dp(18), dp(18), paint);

      // An unchosen plan (state[0] = -1) shows plan 0's actors.
      int actor = CooperationState.getPlanActor(game.data, index, Math.max(0, getState().optInt(0)));
      paint.setTextSize(dp(15));
      paint.setColor(0xff547344);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText((index + 1) + " · " + (actor == 0 ? "我" : "小熊"), dp(10), dp(23), paint);

      if (checked) {
        canvas.drawText("✓", width - dp(23), dp(23), paint);
      } else if (active) {
        canvas.drawText("点图检查", dp(10), height - dp(8), paint);
      }
      int objectType =
          objectTypeId(
              game.data
                  .optJSONArray("tasks")
                  .optJSONObject(index)
                  .optString("prop"));
      // The tile is at most 56dp and shrinks with the card; a 92dp card gives 38dp.
      float tile = Math.min(dp(56), height - dp(54));
      drawTile(canvas, objectType, width / 2f - tile / 2f, dp(27), width / 2f + tile / 2f, dp(27) + tile);
      if (!active) {
        paint.setTextSize(dp(14));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(
            game.data.optJSONArray("coShort225").optString(index),
            width / 2f,
            height - dp(10),
            paint);
        paint.setTextAlign(Paint.Align.LEFT);
      }
    }
  }

  /**
   * Target slot that draws an outline only when enabled, darker while touched, then its sprite or
   * a dashed placeholder, and its label from coTargets225.
   */
  private final class TargetView extends View {
    private final int index;

    TargetView(int index) {
      super(CoopPanel.this.getContext());
      this.index = index;
    }

    protected void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      String prop =
          game.data.optJSONArray("targets").optJSONObject(index).optString("prop");
      int objectType = objectTypeId(prop);
      if (isEnabled()) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(this == touchedView ? 0xff70a04b : 0xffacc591);
        canvas.drawRoundRect(dp(3), dp(3), width - dp(3), height - dp(3), dp(18), dp(18), paint);
        paint.setStyle(Paint.Style.FILL);
      }
      if (objectType >= 0) {
        drawTile(canvas, objectType, dp(8), dp(8), width - dp(8), height - dp(30));
      } else {
        paint.setColor(0xffcfdec0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        // The dash effect is cleared right after so later drawing with the shared paint is solid.
        paint.setPathEffect(new DashPathEffect(new float[] {dp(7), dp(5)}, 0f));
        canvas.drawRoundRect(width * 0.2f, height * 0.2f, width * 0.8f, height * 0.68f, dp(8), dp(8), paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
      }
      paint.setColor(0xff576b49);
      paint.setTextSize(dp(14));
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(
          game.data.optJSONArray("coTargets225").optString(index),
          width / 2f,
          height - dp(8),
          paint);
      paint.setTextAlign(Paint.Align.LEFT);
    }
  }

  private void drawTile(
      Canvas canvas, int type, float left, float top, float right, float bottom) {
    // Unknown props (-1) draw nothing.
    if (type < 0) {
      return;
    }
    Drawable sprite = sprites[type];
    // Bounds are restored after drawing because the same Drawable instance is shared by every tile
    // of that type.
    Rect previous = new Rect(sprite.getBounds());
    sprite.setBounds((int) left, (int) top, (int) right, (int) bottom);
    sprite.draw(canvas);
    sprite.setBounds(previous);
  }
}
