/*
 * Hosts a three-phase scheduling exercise (arrange, execute, review) over a SchedulePlan model.
 * The model's current state is a JSON array of packed slots: 0 to 2 hold the task order, 3 the
 * executed step count, 4 flag bits, 5 the change-mode flag, 6 the packed old plan and 7 the chosen
 * reason. Its config JSON supplies the tasks, minutes and texts. Every child is created once and
 * laid out together, often in overlapping rectangles; refreshState, run after each click, attach
 * and focus change, decides which children are visible and enabled. The parent tracks presses
 * itself by intercepting touch downs over tappable children and drops a press when stateKey
 * changes. Layout is either a 320 dp design grid scaled to the width or a compact stacked form
 * chosen from the limit passed to accepts(int).
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlanningStageView extends ViewGroup implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {

  public final SchedulePlan model;
  /**
   * Config JSON read for task names, minutes, deadline, reasons, available minutes and the change
   * scenario texts.
   */
  public final JSONObject data;
  public final float density;
  /**
   * Filled by bindClick in creation order; findButtonAt returns the first match in this order, so
   * earlier views win where rectangles overlap.
   */
  public final ArrayList<View> tappables = new ArrayList<View>();

  public final TextView[] tabViews = new TextView[3];
  public final ImageButton hearButton;
  public final ImageButton readButton;
  public final TextView summaryLabel;
  public final SceneView sceneView;
  public final TaskChipView[] taskChips = new TaskChipView[3];
  public final TextView deferButton;
  public final TextView newsButton;
  public final TextView runButton;
  public final TimelineView timelineView;
  public final TaskChipView[] reasonChips = new TaskChipView[2];
  public final TextView statusText;
  public ScrollView readingScroll;
  public final TextView scenarioText;
  /**
   * Shared by every drawSceneIcon caller, so one drawable instance serves all views that draw the
   * same key.
   */
  public final Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();

  /**
   * 0 arrange, 1 execute, 2 review; the value doubles as the index of the selected tab.
   */
  public int phase;
  /**
   * When true, the reading scroll covers the board and almost every other child is hidden.
   */
  public boolean reviewMode;
  /**
   * Last seen value of state slot 3; refreshState compares against it to notice that a step was
   * just executed.
   */
  public int lastStep;
  /**
   * Integer.MAX_VALUE means no limit; anything under 500 dp switches to the compact layout.
   */
  public int widthLimit = Integer.MAX_VALUE;
  public boolean compact;
  /**
   * Factor applied to the 320 dp design grid; compact layout forces it to 1.
   */
  public float scale = 1f;
  /**
   * Left shift that centres the scaled grid when the width differs from 320 dp times scale.
   */
  public float offsetX;
  public float taskRowHeight;
  public float reasonRowHeight;
  public float summaryHeight;
  public float footerHeight;
  /**
   * Extra height of the summary beyond its 36 dp base; every row below it moves down by this
   * amount.
   */
  public float topOffset;
  public float totalHeight;
  /**
   * Press state: the pressed child, the pointer that owns it, stateKey at press time, the down
   * position and whether the pointer left touch slop.
   */
  public View pressedView;
  public int pressedPointerId = -1;
  public String pressedState = "";
  public float downX;
  public float downY;
  public boolean moved;
  public boolean windowUnfocused;
  public boolean detached;

  public PlanningStageView(Context context, SchedulePlan model) {
    super(context);
    this.model = model;
    data = model.config;
    density = getResources().getDisplayMetrics().density;
    setTag("planning370-stage");
    setBackgroundColor(0xFFFFFAE9);
    // Start in review if everything is already executed, in execute if at least one step ran, else
    // in arrange.
    lastStep = planOrder().optInt(3);
    phase = isAllPlanned() ? 2 : lastStep > 0 ? 1 : 0;

    String[] labels = new String[]{"安排", "执行", "回顾"};
    for (int index = 0; index < 3; index++) {
      final int value = index;
      // Tab clicks only change phase and close review mode; bindClick's wrapper then runs
      // refreshState, which can still move phase back to 0.
      tabViews[index] = createTabButton(context, labels[index], "p370-tab:" + index, new Runnable() {
        public void run() {
          reviewMode = false;
          phase = value;
        }
      });
    }
    hearButton = createIconButton(context, ForestActionIcon.ForestAction.HEAR, "听计划要求", "p370-hear", new Runnable() {
      public void run() {
        // Speaks the change message once the change has been applied, otherwise the original
        // scenario.
        model.store.speak(data.optString(isChangeMode() ? "changeMessage" : "scenario"));
      }
    });
    readButton = createIconButton(context, ForestActionIcon.ForestAction.READ, "查看或收起完整要求和旧计划", "p370-book", new Runnable() {
      public void run() {
        reviewMode = !reviewMode;
      }
    });
    summaryLabel = createLabel(context, 14);
    summaryLabel.setGravity(Gravity.CENTER);
    addView(summaryLabel);
    statusText = createLabel(context, 12);
    statusText.setGravity(Gravity.CENTER);
    addView(statusText);
    scenarioText = createLabel(context, 14);
    scenarioText.setPadding(dp(8), dp(8), dp(8), dp(8));
    scenarioText.setGravity(Gravity.TOP | Gravity.START);
    readingScroll = new ScrollView(context);
    readingScroll.setTag("p370-reading-scroll");
    readingScroll.addView(scenarioText, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    addView(readingScroll);

    for (int index = 0; index < 3; index++) {
      taskChips[index] = new TaskChipView(context, 0, index);
      addView(taskChips[index]);
      final int taskIndex = index;
      bindClick(taskChips[index], new Runnable() {
        public void run() {
          model.selectTask(taskIndex);
        }
      });
    }
    for (int index = 0; index < 2; index++) {
      reasonChips[index] = new TaskChipView(context, 1, index);
      addView(reasonChips[index]);
      final int reasonIndex = index;
      bindClick(reasonChips[index], new Runnable() {
        public void run() {
          model.chooseReason(reasonIndex);
        }
      });
    }

    // Always defers task index 2, the only task whose description calls it deferrable.
    deferButton = createTabButton(context, "书签改天做", "p370-defer", new Runnable() {
      public void run() {
        model.deferTask(2);
      }
    });
    newsButton = createTabButton(context, "看看新消息", "p370-news", new Runnable() {
      public void run() {
        model.submitChange();
      }
    });
    runButton = createTabButton(context, "执行下一步", "p370-run", new Runnable() {
      public void run() {
        model.startRun();
      }
    });
    sceneView = new SceneView(context);
    sceneView.setTag("p370-scene");
    addView(sceneView);
    timelineView = new TimelineView(context);
    timelineView.setTag("p370-timeline");
    addView(timelineView);
    // Must run last, since it touches every child created above.
    refreshState();
  }

  /**
   * Static accessor used by the inner views to pick compact drawing offsets.
   */
  public static boolean isCompact(PlanningStageView view) {
    return view.compact;
  }

  @Override
  public boolean isReady() {
    return BoardUtils.hasFlag(this);
  }

  @Override
  public TextView getLabel() {
    return statusText;
  }

  @Override
  public String getMessage() {
    // In review mode the hint tells the user to close the book rather than repeating the hidden
    // status text.
    if (reviewMode) return "看好了，点书本收起来";
    return statusText.getText().toString();
  }

  @Override
  public boolean isConfirmStep() {
    // Confirm only when the board is live, not in review mode, and the model judges the current
    // state solved.
    return !reviewMode && isInteractionEnabled() && SchedulePlan.isSolved(data, planOrder());
  }

  @Override
  public boolean accepts(int widthPx) {
    // A non-positive width means no limit. Returning false when unchanged avoids forcing a layout
    // pass; for example, passing 0 twice only relays out the first time.
    int next = widthPx > 0 ? widthPx : Integer.MAX_VALUE;
    if (next == widthLimit) return false;
    widthLimit = next;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  @Override
  public boolean accepts(View view) {
    // Picks the single child a guide should point at. In review mode that is only the book. In
    // arrange it is the news button while a change is pending, tab 1 once the plan is feasible,
    // and otherwise any task chip or defer. In execute it is run until all steps are done; in
    // review it is a reason chip until slot 7 holds a choice.
    if (!isInteractionEnabled() || view.getVisibility() != VISIBLE || !view.isEnabled()) return false;
    if (reviewMode) return view == readButton;
    if (phase == 0) {
      if (SchedulePlan.isFeasiblePlan(data, planOrder(), isChangeMode())) {
        if (data.optBoolean("change") && !isChangeMode()) return view == newsButton;
        return view == tabViews[1];
      }
      for (TaskChipView chip : taskChips) {
        if (view == chip) return true;
      }
      return view == deferButton;
    }
    if (phase == 1) return !isAllPlanned() && view == runButton;
    if (planOrder().optInt(7, -1) < 0) return view == reasonChips[0] || view == reasonChips[1];
    return false;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    // Compactness follows widthLimit, not the measured width, so without a limit the scaled grid
    // is always used.
    compact = widthLimit < dp(500);
    if (compact) {
      measureCompact(width);
      return;
    }
    // Width over 320 dp, clamped to 0.8 to 1.45. At density 2 a 720 px width gives 1.125 and
    // offsetX 0; a 1200 px width clamps to 1.45, the grid spans 928 px and offsetX is 136.
    scale = Math.max(0.8f, Math.min(1.45f, width / (320f * density)));
    offsetX = (width - scaleDp(320)) / 2f;
    taskRowHeight = scaleDp(125);
    for (int index = 0; index < 3; index++) {
      String text = getTaskName(index) + " · " + data.optJSONArray("tasks").optJSONObject(index).optInt("minutes") + "分";
      // Icon area of 88 dp plus wrapped label plus margin. The text width of 88 is the 98 dp chip
      // minus the 10 dp inset TaskChipView uses when drawing.
      taskRowHeight = Math.max(taskRowHeight, scaleDp(88) + measureTextHeight(text, 11f, 88f) + scaleDp(8));
    }
    reasonRowHeight = scaleDp(145);
    for (int index = 0; index < 2; index++) {
      // Same rule for reason chips: 148 dp wide minus 10 gives the 138 dp text width.
      reasonRowHeight = Math.max(reasonRowHeight, scaleDp(83) + measureTextHeight(getReason(index), 12f, 138f) + scaleDp(12));
    }
    summaryLabel.setTextSize(14f);
    // Text size is reset because the compact pass sets 13. The widest sample text keeps the height
    // from changing as the minutes change.
    summaryHeight = Math.max(scaleDp(36), measureTextViewHeight(summaryLabel, "调整后 模拟时间 99 / 99 分钟", scaleDp(304)) + scaleDp(4));
    topOffset = summaryHeight - scaleDp(36);
    footerHeight = scaleDp(34);
    // Footer is sized for the tallest of all status texts, so switching messages never changes the
    // height.
    for (String value : getStatusMessages()) {
      footerHeight = Math.max(footerHeight, measureTextViewHeight(statusText, value, scaleDp(304)) + scaleDp(4));
    }
    float scenarioHeight = measureTextViewHeight(scenarioText, buildScenarioText(), scaleDp(304));
    // Base of 490 dp, grown when either chip row is taller than its room below the 300 dp band,
    // plus any extra summary or footer height.
    totalHeight = Math.max(scaleDp(490), Math.max(scaleDp(300) + reasonRowHeight, scaleDp(300) + taskRowHeight));
    totalHeight += topOffset + footerHeight - scaleDp(34);
    // Ensures the reading scroll, which starts at 65 dp, can show the whole scenario text.
    totalHeight = Math.max(totalHeight, scaleDp(78) + scenarioHeight);
    setMeasuredDimension(width, resolveSize(Math.round(totalHeight), heightMeasureSpec));
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The compact path positions children with their own measurements instead of the design grid.
    if (compact) {
      layoutAll();
      return;
    }
    // layoutAt takes x and width in design dp but y and height already in pixels, hence scaleDp
    // only on the vertical arguments.
    for (int index = 0; index < 3; index++) layoutAt(tabViews[index], 8 + index * 59, scaleDp(3), 54, scaleDp(48));
    layoutAt(hearButton, 199, scaleDp(3), 50, scaleDp(50));
    layoutAt(readButton, 260, scaleDp(3), 50, scaleDp(50));
    layoutAt(summaryLabel, 8, scaleDp(58), 304, summaryHeight);
    for (int index = 0; index < 3; index++) layoutAt(taskChips[index], 8 + index * 103, scaleDp(101) + topOffset, 98, taskRowHeight);
    layoutAt(deferButton, 8, scaleDp(109) + taskRowHeight + topOffset, 148, scaleDp(48));
    layoutAt(newsButton, 164, scaleDp(109) + taskRowHeight + topOffset, 148, scaleDp(48));
    // Occupies the same rectangle as the task chips; phase visibility keeps only one of them
    // shown.
    layoutAt(sceneView, 8, scaleDp(101) + topOffset, 304, scaleDp(176));
    // The timeline moves with the phase: below defer and news in arrange, below the run button in
    // execute, above the reason chips in review.
    layoutAt(timelineView, 8, topOffset + (phase == 0 ? scaleDp(171) + taskRowHeight : scaleDp(phase == 1 ? 346 : 102)), 304, scaleDp(84));
    layoutAt(runButton, 40, scaleDp(286) + topOffset, 240, scaleDp(48));
    for (int index = 0; index < 2; index++) layoutAt(reasonChips[index], 8 + index * 156, scaleDp(199) + topOffset, 148, reasonRowHeight);
    // Pinned to the bottom of totalHeight so a taller footer grows upward into the reserved space.
    layoutAt(statusText, 8, totalHeight - footerHeight - scaleDp(4), 304, footerHeight);
    layoutAt(readingScroll, 8, scaleDp(65), 304, totalHeight - scaleDp(73));
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    // Detached or unfocused time may have changed the model, so visibility and phase are
    // recomputed on return.
    refreshState();
  }

  @Override
  public void onDetachedFromWindow() {
    detached = true;
    releasePress();
    // A running step is cancelled once the view leaves the window.
    model.cancelRun();
    super.onDetachedFromWindow();
  }

  public void measureCompact(int width) {
    scale = 1f;
    offsetX = 0f;
    int gap = dp(4);
    // Three chips with four gaps; for example 1080 px at density 3 gives (1080 - 48) / 3 = 344 px
    // each.
    int chipWidth = (width - gap * 4) / 3;
    taskRowHeight = dp(48);
    for (int index = 0; index < 3; index++) {
      String text = getTaskName(index) + " · " + data.optJSONArray("tasks").optJSONObject(index).optInt("minutes") + "分";
      // measureTextHeight expects dp, so pixels are divided by density before removing the 10 dp
      // text inset.
      taskRowHeight = Math.max(taskRowHeight, dp(48) + measureTextHeight(text, 11f, chipWidth / density - 10f) + dp(4));
    }
    reasonRowHeight = dp(48);
    for (int index = 0; index < 2; index++) {
      reasonRowHeight = Math.max(reasonRowHeight, dp(48) + measureTextHeight(getReason(index), 12f, (width - gap * 3) / density / 2f - 10f) + dp(4));
    }
    statusText.setTextSize(12f);
    summaryLabel.setTextSize(13f);
    summaryHeight = Math.max(dp(24), measureTextViewHeight(summaryLabel, "调整后 模拟时间 99 / 99 分钟", width - dp(8)) + dp(4));
    footerHeight = dp(24);
    for (String value : getStatusMessages()) footerHeight = Math.max(footerHeight, measureTextViewHeight(statusText, value, width - dp(8)));
    // Header 56 dp, summary, one shared chip row, then 104 dp for a 4 dp gap, a 52 dp button band
    // and a 48 dp timeline, then the footer; layoutAll uses the same sequence.
    totalHeight = dp(56) + summaryHeight + Math.max(taskRowHeight, reasonRowHeight) + dp(104) + footerHeight;
    // Unlike the scaled path, the compact height ignores the parent's height spec.
    setMeasuredDimension(width, Math.round(totalHeight));
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus drops the press and any running step, and refreshState disables every child.
    windowUnfocused = !hasFocus;
    if (!hasFocus) {
      releasePress();
      model.cancelRun();
    }
    refreshState();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Taking the down gesture away from children makes this parent the only place where presses
    // and clicks are decided.
    return event.getActionMasked() == MotionEvent.ACTION_DOWN && isInteractionEnabled() && findButtonAt(event.getX(), event.getY()) != null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // Cancel, a second finger or a disabled board all fall through to releasePress and consume the
    // event.
    if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_DOWN && isInteractionEnabled()) {
      if (action == MotionEvent.ACTION_DOWN) {
        releasePress();
        if ((pressedView = findButtonAt(event.getX(), event.getY())) == null) return false;
        // Only the first pointer's id is recorded; later events are ignored unless pointer index 0
        // still has this id.
        pressedPointerId = event.getPointerId(0);
        downX = event.getX();
        downY = event.getY();
        // Snapshot compared on every later event, so any model or phase change between down and up
        // cancels the click.
        pressedState = stateKey();
        pressedView.setPressed(true);
        return true;
      }
      if (pressedPointerId >= 0 && event.getPointerId(0) == pressedPointerId) {
        // The board changed since the press started, so the press no longer applies.
        if (!pressedState.equals(stateKey())) {
          releasePress();
          return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
          // Beyond touch slop the press is visually cleared and, through moved, can no longer
          // click, but events are still consumed until up.
          if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            moved = true;
            pressedView.setPressed(false);
          }
          return true;
        }
        if (action == MotionEvent.ACTION_UP) {
          View view = pressedView;
          // Press is released before performClick so the click's refreshState sees no stale press.
          boolean click = !moved && isPointInView(view, event.getX(), event.getY());
          releasePress();
          if (click) view.performClick();
        }
        return true;
      }
      // Events from a pointer other than the tracked one are not handled here.
      return false;
    }
    releasePress();
    return true;
  }

  /**
   * Redraws only the two progress-driven views, without rerunning refreshState.
   */
  public void invalidateScenes() {
    sceneView.invalidate();
    timelineView.invalidate();
  }

  public void layoutAll() {
    int width = getWidth();
    int gap = dp(4);
    // 108 dp at the right is left for the two 48 dp icon buttons.
    int tabWidth = (width - dp(108) - gap * 4) / 3;
    for (int index = 0; index < 3; index++) measureAndLayout(tabViews[index], gap + index * (tabWidth + gap), 0, tabWidth, dp(48));
    measureAndLayout(hearButton, width - dp(104), 0, dp(48), dp(48));
    measureAndLayout(readButton, width - dp(52), 0, dp(48), dp(48));
    measureAndLayout(summaryLabel, gap, dp(52), width - gap * 2, (int) summaryHeight);
    int chipTop = dp(56) + (int) Math.ceil(summaryHeight);
    int taskWidth = (width - gap * 4) / 3;
    // Task chips, reason chips and the scene share one height so phase changes do not move the
    // rows below.
    int chipHeight = (int) Math.max(taskRowHeight, reasonRowHeight);
    for (int index = 0; index < 3; index++) measureAndLayout(taskChips[index], gap + index * (taskWidth + gap), chipTop, taskWidth, chipHeight);
    for (int index = 0; index < 2; index++) measureAndLayout(reasonChips[index], gap + index * ((width - gap * 3) / 2 + gap), chipTop, (width - gap * 3) / 2, chipHeight);
    measureAndLayout(sceneView, gap, chipTop, width - gap * 2, chipHeight);
    int lower = chipTop + chipHeight + gap;
    measureAndLayout(deferButton, gap, lower, (width - gap * 3) / 2, dp(48));
    // Starts at the centre plus half a gap, mirroring the left button's gap from the edge.
    measureAndLayout(newsButton, width / 2 + gap / 2, lower, (width - gap * 3) / 2, dp(48));
    // Shares the defer and news row; visibility shows run only in execute.
    measureAndLayout(runButton, gap, lower, width - gap * 2, dp(48));
    lower += dp(52);
    measureAndLayout(timelineView, gap, lower, width - gap * 2, dp(48));
    lower += dp(48);
    measureAndLayout(statusText, gap, lower, width - gap * 2, (int) footerHeight);
    // Covers everything below the top bar, matching where the board's other content sits.
    measureAndLayout(readingScroll, gap, dp(52), width - gap * 2, getMeasuredHeight() - dp(56));
  }

  public String buildScenarioText() {
    String text = data.optString("scenario");
    if (isChangeMode()) {
      // Old-plan details are appended only after the change has been applied.
      text += "\n\n" + data.optString("changeMessage") + "\n原计划：";
      // Slot 6 packs the old order as 2-bit task numbers (plus one), with deferred tasks as bits above 64.
      int plan = planOrder().optInt(6);
      for (int index = 0; index < 3; index++) {
        // For plan 262: bits 0-1 give 2, task 1; bits 2-3 give 1, task 0; bits 4-5 give 0,
        // skipped. Then 262 / 64 = 4 marks task 2 as deferred.
        int task = (plan >> index * 2 & 3) - 1;
        if (task >= 0) text += (index > 0 ? " → " : "") + data.optJSONArray("tasks").optJSONObject(task).optString("name");
      }
      int done = plan / 64;
      if (done != 0) {
        text += "\n改天做：";
        for (int index = 0; index < 3; index++) {
          if ((done & 1 << index) != 0) text += data.optJSONArray("tasks").optJSONObject(index).optString("name") + " ";
        }
      }
    }
    return text;
  }

  public JSONArray planOrder() {
    // Read again on every call, so each method sees the model's latest state.
    return model.currentState();
  }

  public int indexOfTask(int task) {
    for (int index = 0; index < 3; index++) {
      // Searches only slots 0 to 2; -1 means the task is not placed.
      if (planOrder().optInt(index) == task) return index;
    }
    return -1;
  }

  public boolean isChangeMode() {
    return data.optBoolean("change") && planOrder().optInt(5) == 1;
  }

  public boolean isTaskDone(int task) {
    int slot = indexOfTask(task);
    // With order [2, 0, 1] and step 2, task 0 at position 1 counts as done, while task 1 at
    // position 2 does not.
    return slot >= 0 && slot < planOrder().optInt(3);
  }

  public int totalMinutes() {
    int total = 0;
    // Sums minutes of the first countPlaced slots, relying on placed tasks filling the order from
    // slot 0.
    for (int index = 0; index < SchedulePlan.countPlaced(planOrder()); index++) {
      total += data.optJSONArray("tasks").optJSONObject(planOrder().optInt(index)).optInt("minutes");
    }
    return total;
  }

  public boolean isAllPlanned() {
    // Needs at least one placed task, every placed task executed, and a plan feasible under the
    // config's change flag rather than the current mode.
    return SchedulePlan.countPlaced(planOrder()) > 0
        && planOrder().optInt(3) == SchedulePlan.countPlaced(planOrder())
        && SchedulePlan.isFeasiblePlan(data, planOrder(), data.optBoolean("change"));
  }

  public int getAvailableMinutes() {
    // After the change is applied, the budget comes from changedAvailable.
    return data.optInt(isChangeMode() ? "changedAvailable" : "available");
  }

  public String getTaskName(int index) {
    // Indexes a fixed three-element array, so only indices 0 to 2 are valid.
    return new String[]{"还书", "休息", "装饰书签"}[index];
  }

  public String getReason(int index) {
    // A config without reasons yields empty texts rather than failing.
    JSONArray reasons = data.optJSONArray("reasons");
    return reasons == null ? "" : reasons.optString(index);
  }

  public final String[] getStatusMessages() {
    // Every text getStatusText can return, listed so measurement can reserve the tallest one.
    return new String[]{"点任务排顺序；再点可取回", "排好了，看看新消息", "排好了，点执行", "点执行，完成下一件事", "做完了，去回顾吧", "选一个理由", "选好了，点做好了"};
  }

  public final String getStatusText() {
    // Mirrors accepts(View): each message names the action that accepts() currently allows.
    if (phase == 0) {
      if (SchedulePlan.isFeasiblePlan(data, planOrder(), isChangeMode())) {
        return data.optBoolean("change") && !isChangeMode() ? "排好了，看看新消息" : "排好了，点执行";
      }
      return "点任务排顺序；再点可取回";
    }
    if (phase == 1) return isAllPlanned() ? "做完了，去回顾吧" : "点执行，完成下一件事";
    return planOrder().optInt(7, -1) < 0 ? "选一个理由" : "选好了，点做好了";
  }

  public String stateKey() {
    // Joins the full state array, phase and review flag, so any change in any of them yields a
    // different key.
    return planOrder() + ":" + phase + ":" + reviewMode;
  }

  public View findButtonAt(float x, float y) {
    // Only enabled and visible children are hit, and updateButton disables every hidden child, so
    // overlapping rows never steal a touch.
    for (View view : tappables) if (view.isEnabled() && isPointInView(view, x, y)) return view;
    return null;
  }

  public boolean isPointInView(View view, float x, float y) {
    // Right and bottom edges are exclusive, so adjacent views never both match a point.
    return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
  }

  public boolean isInteractionEnabled() {
    return !detached && !windowUnfocused && model.isInteractive();
  }

  public void refreshState() {
    // Drops a press that is no longer valid before anything else changes.
    if (pressedPointerId >= 0 && (!isInteractionEnabled() || !pressedState.equals(stateKey()))) releasePress();
    int displayStep = planOrder().optInt(3);
    // A newly executed step that completes the plan jumps straight to review; an unchanged step
    // count does not, so a user can return to other tabs.
    if (displayStep > lastStep && isAllPlanned()) {
      phase = 2;
      reviewMode = false;
    }
    // If the plan stops being complete, review is left for arrange.
    if (phase == 2 && !isAllPlanned()) phase = 0;
    lastStep = displayStep;
    boolean enabled = isInteractionEnabled();
    boolean feasible = SchedulePlan.isFeasiblePlan(data, planOrder(), isChangeMode());
    // With a change scenario, the plan only counts as ready after the change has been applied.
    boolean feasiblePlan = feasible && (!data.optBoolean("change") || isChangeMode());

    for (int index = 0; index < 3; index++) {
      // Tab 0 is always usable while the board is live; tab 1 needs a ready plan and tab 2 a fully
      // executed one.
      updateButton(tabViews[index], true, enabled && (index == 0 || (index == 1 && feasiblePlan) || (index == 2 && isAllPlanned())));
      tabViews[index].setSelected(!reviewMode && phase == index);
    }
    updateButton(hearButton, true, enabled);
    updateButton(readButton, true, enabled);
    updateButton(summaryLabel, !reviewMode, true);
    summaryLabel.setText((isChangeMode() ? "调整后 " : "") + "模拟时间 " + totalMinutes() + " / " + getAvailableMinutes() + " 分钟");
    // Over budget turns the summary red; for example 50 / 45 minutes.
    summaryLabel.setTextColor(totalMinutes() > getAvailableMinutes() ? 0xFF9E4C37 : 0xFF315F48);

    for (int index = 0; index < 3; index++) {
      updateButton(taskChips[index], !reviewMode && phase == 0, enabled && !isTaskDone(index));
      taskChips[index].setSelected(indexOfTask(index) >= 0);
      // The first two tasks are described as ones to keep and the third as deferrable, followed by
      // their plan position and done state.
      taskChips[index].setContentDescription(data.optJSONArray("tasks").optJSONObject(index).optString("name")
          + "，" + data.optJSONArray("tasks").optJSONObject(index).optInt("minutes") + "模拟分钟"
          + (index < 2 ? "，要保留" : "，可以改天做") + (indexOfTask(index) >= 0 ? "，第" + (indexOfTask(index) + 1) + "步" : "") + (isTaskDone(index) ? "，已执行" : ""));
      taskChips[index].invalidate();
    }
    updateButton(deferButton, !reviewMode && phase == 0, enabled && !isTaskDone(2));
    // Selected when bit 1 << 2 of slot 4 is set, the bit position of task index 2 that the button
    // defers.
    deferButton.setSelected((planOrder().optInt(4) & 4) != 0);
    // Shown only before the change is applied, and usable only once the current plan is feasible.
    updateButton(newsButton, !reviewMode && phase == 0 && data.optBoolean("change") && !isChangeMode(), enabled && feasible);
    updateButton(runButton, !reviewMode && phase == 1 && !isAllPlanned(), enabled && feasiblePlan);
    // The task at the next unexecuted position, or -1 when every placed step has run.
    int nextTask = displayStep < SchedulePlan.countPlaced(planOrder()) ? planOrder().optInt(displayStep) : -1;
    runButton.setText(nextTask < 0 ? "先排好计划" : "执行：" + getTaskName(nextTask));
    runButton.setContentDescription(runButton.getText());
    updateButton(sceneView, !reviewMode && phase == 1, true);
    updateButton(timelineView, !reviewMode, true);
    sceneView.invalidate();
    timelineView.invalidate();
    for (int index = 0; index < 2; index++) {
      updateButton(reasonChips[index], !reviewMode && phase == 2, enabled);
      reasonChips[index].setSelected(planOrder().optInt(7) == index);
      reasonChips[index].setContentDescription(data.optJSONArray("reasons").optString(index));
      reasonChips[index].invalidate();
    }
    updateButton(statusText, !reviewMode, true);
    statusText.setText(getStatusText());
    // The reading scroll is the only child shown in review mode, apart from the always-visible top
    // bar.
    updateButton(readingScroll, reviewMode, true);
    scenarioText.setText(buildScenarioText());
    // Phase and texts change positions and heights, so a new layout pass is always requested.
    requestLayout();
  }

  public void updateButton(View view, boolean visible, boolean enabled) {
    // INVISIBLE keeps layout positions stable. A hidden view is always disabled, while alpha
    // follows only the enabled argument.
    view.setVisibility(visible ? VISIBLE : INVISIBLE);
    view.setEnabled(visible && enabled);
    view.setAlpha(enabled ? 1f : 0.45f);
  }

  public void bindClick(final View view, final Runnable action) {
    // Registration order sets hit priority in findButtonAt.
    tappables.add(view);
    view.setFocusable(true);
    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View ignored) {
        // Checked again because clicks can arrive through performClick from accessibility, not
        // only from onTouchEvent.
        if (!isInteractionEnabled() || !view.isEnabled() || view.getVisibility() != VISIBLE) return;
        action.run();
        // Every action is followed by a full resync of the board.
        refreshState();
      }
    });
  }

  public void releasePress() {
    // Clears the pressed visual before forgetting the view, so no child stays highlighted.
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    pressedPointerId = -1;
    moved = false;
  }

  public TextView createTabButton(Context context, String label, String tag, final Runnable action) {
    TextView view = createLabel(context, 13);
    view.setText(label);
    view.setContentDescription(label);
    view.setTag(tag);
    StateListDrawable state = new StateListDrawable();
    // StateListDrawable uses the first matching entry, so pressed wins over selected, selected
    // over focused, and the empty set is the default.
    int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {android.R.attr.state_focused}, {}};
    int[] colors = {0xFFDCEBCF, 0xFFE8F1D5, 0xFFEEF2DF, 0xFFFFFCF2};
    for (int index = 0; index < states.length; index++) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(colors[index]);
      drawable.setCornerRadius(dp(12));
      // The selected state gets a 2 dp green border; all other states get a 1 dp tan one.
      drawable.setStroke(dp(index == 1 ? 2 : 1), index == 1 ? 0xFF548463 : 0xFFD6C89B);
      state.addState(states[index], drawable);
    }
    view.setBackground(state);
    addView(view);
    bindClick(view, action);
    return view;
  }

  public ImageButton createIconButton(Context context, ForestActionIcon.ForestAction kind, String description, String tag, final Runnable action) {
    ImageButton button = new ImageButton(context);
    button.setImageDrawable(new ForestActionIcon(context, kind));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // A transparent background leaves only the icon drawable visible.
    button.setBackgroundColor(0);
    button.setPadding(0, 0, 0, 0);
    button.setContentDescription(description);
    button.setTag(tag);
    addView(button);
    bindClick(button, action);
    return button;
  }

  public TextView createLabel(Context context, int size) {
    TextView view = new TextView(context);
    view.setTextSize(size);
    view.setTextColor(0xFF543D23);
    // Font padding is off so the StaticLayout measurements, built without padding, match what the
    // label draws.
    view.setIncludeFontPadding(false);
    view.setPadding(0, 0, 0, 0);
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(0);
    return view;
  }

  public void layoutAt(View view, float x, float y, float width, float height) {
    // Tappable views are enlarged to at least 48 dp each way, growing right and down from the same
    // top left corner.
    int measuredWidth = Math.round(scaleDp(width));
    int measuredHeight = Math.round(height);
    if (tappables.contains(view)) {
      measuredWidth = Math.max(measuredWidth, dp(48));
      measuredHeight = Math.max(measuredHeight, dp(48));
    }
    // Horizontal position is relative to the centred grid via offsetX.
    int left = Math.round(offsetX + scaleDp(x));
    int top = Math.round(y);
    view.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    view.layout(left, top, left + measuredWidth, top + measuredHeight);
  }

  public void measureAndLayout(View view, int left, int top, int width, int height) {
    // Specs are clamped to at least 1 px; the layout rectangle uses the given size.
    view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    view.layout(left, top, left + width, top + height);
  }

  public void drawLabel(Canvas canvas, String text, float x, float y, float size, int color) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setColor(color);
    // Size is in sp, multiplied by the layout scale; x is the horizontal centre and y the
    // baseline.
    paint.setTextSize(toScaledPx(size));
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(text, x, y, paint);
  }

  public void drawSceneIcon(Canvas canvas, int task, boolean done, RectF bounds, int alpha) {
    // Two keys per task, e.g. task 1 done gives "v370:3".
    String key = "v370:" + (task * 2 + (done ? 1 : 0));
    Drawable drawable = drawableCache.get(key);
    if (drawable == null) {
      drawable = new ResourceDrawable(getContext(), key);
      drawableCache.put(key, drawable);
    }
    // Alpha is reset after drawing because the cached drawable is shared with every other caller.
    drawable.setAlpha(alpha);
    drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
    drawable.draw(canvas);
    drawable.setAlpha(255);
  }

  /**
   * Plain density conversion, rounded, without the layout scale.
   */
  public int dp(float value) {
    return Math.round(value * density);
  }

  /**
   * Design-grid conversion including scale, unrounded.
   */
  public float scaleDp(float value) {
    return value * density * scale;
  }

  /**
   * Text conversion that honours the user's font scale as well as the layout scale.
   */
  public float toScaledPx(float value) {
    return value * getResources().getDisplayMetrics().scaledDensity * scale;
  }

  public float measureTextViewHeight(TextView view, String text, float width) {
    // Uses the view's current paint, so its text size must already be set; horizontal padding
    // narrows the wrap width and vertical padding is added back.
    return StaticLayout.Builder.obtain(text, 0, text.length(), view.getPaint(), Math.max(1, Math.round(width) - view.getPaddingLeft() - view.getPaddingRight())).setIncludePad(false).build().getHeight() + view.getPaddingTop() + view.getPaddingBottom();
  }

  public float measureTextHeight(String text, float size, float width) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setTextSize(toScaledPx(size));
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    // Width is in design dp and is scaled here; font and size match TaskChipView's drawing.
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, Math.round(scaleDp(width)))).setIncludePad(false).build().getHeight();
  }

  public final class SceneView extends View {
    public SceneView(Context context) {
      super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
      // Nothing is drawn until at least one task is placed.
      int total = SchedulePlan.countPlaced(planOrder());
      int step = planOrder().optInt(3);
      if (total == 0) return;
      // Clamped to the last placed task so a fully executed plan still has a task to show.
      int task = planOrder().optInt(Math.min(step, total - 1));
      RectF bounds = new RectF(0f, 0f, getWidth(), getHeight());
      float progress = model.getDisplayProgress();
      // After the final step the done icon is drawn at full size without animation.
      if (step >= total) {
        drawSceneIcon(canvas, task, true, bounds, 255);
        return;
      }
      int layer = canvas.save();
      // Shrink slightly while the step starts, then grow back once it is shown as done.
      float scale = progress <= 0f ? 1f : progress < 0.45f ? 1f - (progress / 0.45f) * 0.04f : 0.94f + Math.min(1f, (progress - 0.45f) / 0.4f) * 0.06f;
      canvas.scale(scale, scale, bounds.centerX(), bounds.centerY());
      drawSceneIcon(canvas, task, progress >= 0.45f, bounds, 255);
      canvas.restoreToCount(layer);
    }
  }

  public final class TaskChipView extends View {
    public final int kind;
    public final int index;
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public StaticLayout textLayout;
    public float textTop;

    public TaskChipView(Context context, int kind, int index) {
      super(context);
      this.kind = kind;
      this.index = index;
      setTag((kind == 0 ? "p370-task:" : "p370-reason:") + index);
    }

    @Override
    public void onDraw(Canvas canvas) {
      shapePaint.setStyle(Paint.Style.FILL);
      // Fill colour priority is pressed, then selected, then default.
      shapePaint.setColor(isPressed() ? 0xFFDBE9CD : isSelected() ? 0xFFE9F1D6 : 0xFFFFFCF2);
      canvas.drawRoundRect(scaleDp(1), scaleDp(1), getWidth() - scaleDp(1), getHeight() - scaleDp(1), scaleDp(12), scaleDp(12), shapePaint);
      shapePaint.setStyle(Paint.Style.STROKE);
      shapePaint.setColor(isSelected() ? 0xFF528463 : 0xFFD6C89B);
      shapePaint.setStrokeWidth(scaleDp(isSelected() ? 2 : 1));
      canvas.drawRoundRect(scaleDp(1), scaleDp(1), getWidth() - scaleDp(1), getHeight() - scaleDp(1), scaleDp(12), scaleDp(12), shapePaint);
      shapePaint.setStyle(Paint.Style.FILL);
      String text;
      if (kind == 0) {
        // Task chips show the task's icon in its done or pending state, with a smaller icon band
        // in compact layout.
        drawSceneIcon(canvas, index, isTaskDone(index), new RectF(scaleDp(4), scaleDp(isCompact(PlanningStageView.this) ? 4 : 14), getWidth() - scaleDp(4), scaleDp(isCompact(PlanningStageView.this) ? 44 : 83)), 255);
        text = getTaskName(index) + " · " + data.optJSONArray("tasks").optJSONObject(index).optInt("minutes") + "分";
        textTop = scaleDp(isCompact(PlanningStageView.this) ? 48 : 88);
        int slot = indexOfTask(index);
        // Placed tasks get a circled badge with their 1-based plan position.
        if (slot >= 0) {
          shapePaint.setColor(0xFF508566);
          canvas.drawCircle(scaleDp(12), scaleDp(12), scaleDp(10), shapePaint);
          drawLabel(canvas, "" + (slot + 1), scaleDp(12), scaleDp(16), 10f, Color.WHITE);
        }
      } else {
        // Reason 0 reuses task 0's done icon and reason 1 reuses task 1's.
        drawSceneIcon(canvas, index == 0 ? 0 : 1, true, new RectF(scaleDp(7), scaleDp(6), getWidth() - scaleDp(7), scaleDp(isCompact(PlanningStageView.this) ? 44 : 77)), 255);
        text = getReason(index);
        textTop = scaleDp(isCompact(PlanningStageView.this) ? 48 : 83);
      }
      textPaint.setColor(0xFF543D23);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      textPaint.setTextSize(toScaledPx(kind == 0 ? 11 : 12));
      // The layout is rebuilt on every draw, 10 dp narrower than the chip and then shifted 5 dp,
      // giving equal insets.
      textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, getWidth() - Math.round(scaleDp(10)))).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
      int layer = canvas.save();
      canvas.translate(scaleDp(5), textTop);
      textLayout.draw(canvas);
      canvas.restoreToCount(layer);
    }
  }

  public final class TimelineView extends View {
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public TimelineView(Context context) {
      super(context);
      setContentDescription("模拟计划时间轴，显示顺序、时长、已执行部分和还书期限");
    }

    @Override
    public void onDraw(Canvas canvas) {
      // Pixels per minute; the divisor is at least 30. At 608 px, density 2 and 40 available
      // minutes, this gives (608 - 24) / 40 = 14.6 px, so a 10 minute task spans 146 px.
      float gap = (getWidth() - scaleDp(12)) / Math.max(30, getAvailableMinutes());
      float left = scaleDp(6);
      float top = scaleDp(isCompact(PlanningStageView.this) ? 15 : 22);
      float bottom = scaleDp(isCompact(PlanningStageView.this) ? 32 : 60);
      barPaint.setColor(0xFFE8E0C4);
      // With fewer than 30 available minutes the background bar stops short of the full width.
      canvas.drawRoundRect(left, top, left + getAvailableMinutes() * gap, bottom, scaleDp(5), scaleDp(5), barPaint);
      int placed = SchedulePlan.countPlaced(planOrder());
      int step = planOrder().optInt(3);
      int[] colors = new int[]{0xFFA7D6CB, 0xFFFFD581, 0xFFDEB7DD};
      int cursor = 0;
      for (int index = 0; index < placed; index++) {
        int task = planOrder().optInt(index);
        int minutes = data.optJSONArray("tasks").optJSONObject(task).optInt("minutes");
        // Segments are laid end to end using the running minute total in cursor.
        float startX = cursor * gap + left;
        float endX = minutes * gap + startX;
        barPaint.setColor(colors[task]);
        canvas.drawRect(startX + 1, top, endX - 1, bottom, barPaint);
        drawSceneIcon(canvas, task, index < step, new RectF(startX, top, endX, bottom), 255);
        // Executed segments get a full green underline, and the current step a partial one in
        // proportion to the model's display progress.
        if (index < step || (index == step && model.getDisplayProgress() > 0f)) {
          barPaint.setColor(0xFF46765A);
          canvas.drawRect(startX, bottom - scaleDp(4), index < step ? endX : startX + (endX - startX) * model.getDisplayProgress(), bottom, barPaint);
        }
        cursor += minutes;
      }
      // The deadline marker uses task 0's deadline on the same minute scale.
      int deadline = data.optJSONArray("tasks").optJSONObject(0).optInt("deadline");
      barPaint.setColor(0xFFA26248);
      barPaint.setStrokeWidth(scaleDp(1));
      float deadlineX = left + deadline * gap;
      canvas.drawLine(deadlineX, scaleDp(isCompact(PlanningStageView.this) ? 12 : 17), deadlineX, bottom + scaleDp(2), barPaint);
      drawLabel(canvas, "还书≤" + deadline, deadlineX, scaleDp(isCompact(PlanningStageView.this) ? 10 : 13), 10f, 0xFF80523B);
      drawLabel(canvas, "0", left + scaleDp(4), scaleDp(isCompact(PlanningStageView.this) ? 46 : 78), 10f, 0xFF543D23);
      drawLabel(canvas, getAvailableMinutes() + "分", left + getAvailableMinutes() * gap - scaleDp(12), scaleDp(isCompact(PlanningStageView.this) ? 46 : 78), 10f, 0xFF543D23);
    }
  }
}
