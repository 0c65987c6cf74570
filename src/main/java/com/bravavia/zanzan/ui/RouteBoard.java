/*
 * Builds the panel around a route-drawing board: a title row with a guide button and hint text,
 * the supplied content view, a status line and a row of action buttons. Every label, visibility
 * and enabled flag is recomputed by refresh() from the config JSON and from the listener's state()
 * and previous() results, so callers change the state and then call refresh() or setStatus().
 * Button presses are tracked in dispatchTouchEvent rather than by the children, and a press is
 * dropped if the listener state changes before the finger lifts. The height limit set through
 * accepts() decides whether measuring uses the compact layout.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteBoard extends ViewGroup implements IndexCheck {
  /**
   * Supplies readiness and the game state; the state keys read here are "ran", "inspectionDone",
   * "values" and "pathComparison", and previous() gives the last run's path or null.
   */
  public interface PanelListener {
    boolean isReady();

    void onGuideTap();

    void onRetry();

    void onCompare(int direction);

    void onStop();

    void run();

    JSONObject state();

    JSONArray previous();
  }

  public final JSONObject config;
  public final PanelListener listener;
  public final View contentView;
  public final TextView titleView;
  public final TextView statusView;
  public final ActionButton guideButton;
  public final ActionButton runButton;
  public final ActionButton stopButton;
  /**
   * Integer.MAX_VALUE means no limit; below 400dp onMeasure switches to the compact layout.
   */
  public int maxHeight = Integer.MAX_VALUE;
  public boolean compact;
  public View extraView;
  public final ActionButton[] compareButtons = new ActionButton[3];
  /**
   * Filled in the constructor in the order of its resource names; the button drawing here uses
   * index 3.
   */
  public final Drawable[] icons = new Drawable[4];
  /**
   * Shared with every ActionButton, so each onDraw sets style and color before drawing rather than
   * relying on earlier values.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public View pressedChild;
  public float downX;
  public float downY;
  /**
   * String snapshot of the listener state taken at ACTION_DOWN; any difference later cancels the
   * press.
   */
  public String downState;
  public boolean focused = true;
  public String statusText = "";
  /**
   * Text actually shown; empty means the computed step summary is shown instead, while statusText
   * keeps the full message.
   */
  public String statusOverride = "";
  /**
   * A non-positive height counts as unlimited, so accepts(0) while maxHeight is already
   * Integer.MAX_VALUE returns false and requests no layout.
   */
  @Override public boolean accepts(int panelHeight) {
    if (panelHeight <= 0) panelHeight = Integer.MAX_VALUE;
    if (panelHeight == maxHeight) return false;
    maxHeight = panelHeight;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  /**
   * Children are added in a fixed order that dispatchTouchEvent scans; refresh() runs at the end,
   * so the listener must already answer state() and previous() during construction.
   */
  public RouteBoard(Context context, JSONObject config, PanelListener listener, View contentView) {
    super(context);
    this.config = config;
    this.listener = listener;
    this.contentView = contentView;
    setTag("route265-panel");
    setWillNotDraw(false);
    String[] resources = {"v265:crowd", "v265:mud", "v265:books", "v265:guide"};
    for (int index = 0; index < 4; index++) icons[index] = new ResourceDrawable(context, resources[index]);
    guideButton = new ActionButton(context, 0, 0);
    guideButton.setTag("fd-guide265");
    // Click handlers check isInteractive() again because a click can also come from the keyboard
    // or accessibility, bypassing dispatchTouchEvent.
    guideButton.setOnClickListener(view -> { if (isInteractive()) this.listener.onGuideTap(); });
    addView(guideButton);
    titleView = createLabel(context, 12);
    titleView.setText(hintText());
    titleView.setContentDescription(config.optString("prompt") + "。" + config.optString("routeLegend"));
    addView(titleView);
    addView(contentView);
    statusView = createLabel(context, 12);
    statusView.setTag("fd-status");
    statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addView(statusView);
    runButton = new ActionButton(context, 1, 0);
    runButton.setTag("fd-run");
    runButton.setOnClickListener(view -> {
      if (!isInteractive()) return;
      // While inspecting, the same button retries the inspection step instead of running the
      // route.
      if (isInspecting()) this.listener.onRetry(); else this.listener.run();
    });
    addView(runButton);
    stopButton = new ActionButton(context, 1, 1);
    stopButton.setTag("fd-inspect-stop");
    stopButton.setOnClickListener(view -> {
      if (isInteractive() && isInspecting()) this.listener.onStop();
    });
    addView(stopButton);
    for (int direction = 0; direction < 3; direction++) {
      compareButtons[direction] = new ActionButton(context, 2, direction);
      compareButtons[direction].setTag("fd-compare:" + direction);
      // The loop variable changes each pass, so a final copy is captured for the lambda.
      final int choice = direction;
      compareButtons[direction].setOnClickListener(view -> {
        if (isInteractive() && this.listener.state().optBoolean("ran")) this.listener.onCompare(choice);
      });
      addView(compareButtons[direction]);
    }
    refresh();
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The button row is 64dp only in the non-compact pathCompare case. In compact mode the content
    // takes whatever maxHeight leaves, at least 144dp: with maxHeight 360, title 48, status 24 and
    // buttons 48 it gets 240, making the panel exactly 360.
    compact = maxHeight < dp(400);
    // 52dp is the left column: the 48dp guide button plus a 4dp gap.
    int inner = width - dp(52);
    measureTextView(titleView, inner, dp(compact ? 48 : 60));
    measureTextView(statusView, width, dp(compact ? 24 : 36));
    int buttonHeight = !compact && config.optBoolean("pathCompare") ? dp(64) : dp(48);
    int contentHeight = compact ? Math.max(dp(144), maxHeight - titleView.getMeasuredHeight()
      - statusView.getMeasuredHeight() - buttonHeight) : dp(config.optBoolean("pathCompare") ? 184 : 200);
    measureExactly(guideButton, dp(48), titleView.getMeasuredHeight());
    measureExactly(contentView, width, contentHeight);
    // While inspecting, the run button shares the row with the stop button.
    measureExactly(runButton, isInspecting() ? inner / 2 : inner, buttonHeight);
    measureExactly(stopButton, inner / 2, buttonHeight);
    for (ActionButton button : compareButtons) measureExactly(button, inner / 3, buttonHeight);
    if (extraView != null) measureExactly(extraView, dp(48), dp(48));
    setMeasuredDimension(width, titleView.getMeasuredHeight() + contentHeight + statusView.getMeasuredHeight() + buttonHeight);
  }

  /**
   * Stacks title row, content, status and button row from the top; run, stop and compare buttons
   * all occupy the same row, and refresh() hides the ones that do not apply.
   */
  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int titleBottom = titleView.getMeasuredHeight();
    int inner = width - dp(52);
    int buttonHeight = runButton.getMeasuredHeight();
    guideButton.layout(0, 0, dp(48), titleBottom);
    titleView.layout(dp(52), 0, width, titleBottom);
    contentView.layout(0, titleBottom, width, titleBottom + contentView.getMeasuredHeight());
    int statusTop = titleBottom + contentView.getMeasuredHeight();
    statusView.layout(0, statusTop, width, statusTop + statusView.getMeasuredHeight());
    int buttonTop = statusTop + statusView.getMeasuredHeight();
    runButton.layout(dp(52), buttonTop, isInspecting() ? dp(52) + inner / 2 : width, buttonTop + buttonHeight);
    stopButton.layout(dp(52) + inner / 2, buttonTop, width, buttonTop + buttonHeight);
    for (int direction = 0; direction < 3; direction++) {
      // Multiplying before dividing lets the thirds meet without gaps: with inner 301 the buttons
      // span 0–100, 100–200 and 200–301 after the 52dp offset.
      compareButtons[direction].layout(dp(52) + direction * inner / 3, buttonTop,
        dp(52) + (direction + 1) * inner / 3, buttonTop + buttonHeight);
    }
    if (extraView != null) {
      // Centers the 48dp extra view vertically in the button row, e.g. 8dp down in a 64dp row.
      int offsetY = (buttonHeight - dp(48)) / 2;
      extraView.layout(0, buttonTop + offsetY, dp(48), buttonTop + offsetY + dp(48));
    }
  }

  @Override public void onDraw(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xfffff8e5);
    canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
  }

  // Buttons are pressed here directly; a press is dropped when the state changes or the finger leaves the touch slop.
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // On ACTION_DOWN the last clickable, visible, enabled child under the finger becomes the
    // pressed one; touches that hit no button go to normal dispatch, which is how the content view
    // receives drawing gestures.
    float x = event.getX();
    float y = event.getY();
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      clearPress();
      for (int index = 0; index < getChildCount(); index++) {
        View child = getChildAt(index);
        if (child != contentView && child.isClickable() && hitTest(child, x, y)) pressedChild = child;
      }
      if (pressedChild == null) return super.dispatchTouchEvent(event);
      // A button touched while not interactive swallows the whole gesture without pressing
      // anything.
      if (!isInteractive()) { clearPress(); return true; }
      downX = x;
      downY = y;
      downState = listener.state().toString();
      pressedChild.setPressed(true);
      return true;
    }
    if (pressedChild == null) return super.dispatchTouchEvent(event);
    // Each of these drops the press but still consumes the event, so the rest of the gesture never
    // reaches the children; moving from (100,100) to (106,108) is 10px, which cancels if the
    // scaled slop is 8px.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || !isInteractive()
        || !listener.state().toString().equals(downState) || Math.hypot(x - downX, y - downY)
        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      clearPress();
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      View child = pressedChild;
      boolean inside = hitTest(child, x, y);
      // The press is cleared before the click so the pressed look is gone even if the click
      // changes state or removes the view.
      clearPress();
      if (inside) child.performClick();
    }
    return true;
  }

  @Override public void onWindowFocusChanged(boolean windowFocused) {
    super.onWindowFocusChanged(windowFocused);
    // Losing window focus makes isInteractive() false, so refresh() disables the buttons.
    focused = windowFocused;
    clearPress();
    refresh();
  }

  @Override public void onDetachedFromWindow() {
    clearPress();
    super.onDetachedFromWindow();
  }

  /**
   * The first pass finds the text's natural height at this width; the second fixes the height to
   * at least minHeight.
   */
  private void measureTextView(TextView view, int width, int minHeight) {
    view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    measureExactly(view, width, Math.max(minHeight, view.getMeasuredHeight()));
  }

  public void clearPress() {
    if (pressedChild != null) pressedChild.setPressed(false);
    pressedChild = null;
    downState = null;
  }

  /**
   * Bounds are half-open and in this view's coordinates, so a touch on a shared edge hits only one
   * of two adjacent buttons.
   */
  public boolean hitTest(View child, float x, float y) {
    return child != null && child.getVisibility() == VISIBLE && child.isEnabled()
      && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
  }

  /**
   * Config keys are checked in priority order and the first present one decides the hint.
   */
  public String hintText() {
    if (config.has("orderedStops")) return "先取①，再取②\n沿箭头方向走";
    if (config.has("maxCrowdedVisits")) return "绕开人多的地方";
    if (config.has("maxMudVisits")) return "绕开泥地";
    if (config.has("maxSteps")) return "最多走 " + config.optInt("maxSteps") + " 步\n"
      + (config.has("mud") ? "这次可以经过泥地" : "这次可以经过人多处");
    if (config.has("oneWay")) return "沿箭头方向走";
    if (config.has("inspectRoute")) return isInspecting() ? "先让狐狸试走\n找到挡住它的地方" : "画条路，绕过障碍";
    if (config.optBoolean("differentPrevious")) return "换条路，走完再比较";
    if (config.optJSONArray("stars").length() > 0) return "收齐图书，再到小屋";
    return "手指画路，狐狸跟着走";
  }

  public boolean isInspecting() {
    // Inspection mode lasts until the state reports inspectionDone.
    return config.has("inspectRoute") && !listener.state().optBoolean("inspectionDone");
  }

  public boolean isPathCompare() {
    return config.optBoolean("pathCompare") && listener.state().optBoolean("ran");
  }

  public boolean isInteractive() {
    return focused && listener.isReady();
  }

  public int dp(float value) {
    // Rounds to whole pixels, e.g. 52dp at density 2.625 is 136.5 and becomes 137.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public float fontScale() {
    // Never below 1, so small system font settings do not shrink the button text.
    return Math.max(1f, getResources().getConfiguration().fontScale);
  }

  public void measureExactly(View child, int width, int height) {
    // Width is clamped to at least 1 pixel; height is used as given.
    child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  // Known status messages are shown as shorter text; the full message stays as the content description.
  public void setStatus(String text) {
    // Starts as the full message and is replaced below when a shorter form is known.
    statusText = text;
    statusOverride = text;
    // keys and persistent are parallel arrays of 24 entries; each key's short form sits at the
    // same index, so both must change together.
    int[] keys = {R.string.zz_sort_unsaved, R.string.zz_workshop_complete, R.string.zz_workshop_round_ok,
      R.string.zz_path_inspect_first, R.string.zz_path_inspect_block, R.string.zz_path_inspect_continue,
      R.string.zz_path_inspect_repair, R.string.zz_path_heard, R.string.zz_fd_wall, R.string.zz_fd_budget,
      R.string.zz_path_goal_steps, R.string.zz_path_goal_crowd, R.string.zz_path_goal_mud,
      R.string.zz_path_goal_order, R.string.zz_path_one_way, R.string.zz_ipath_different,
      R.string.zz_ipath_compare, R.string.zz_ps_path_begin, R.string.zz_ps_path_collected,
      R.string.zz_ps_path_connect_home, R.string.zz_ps_path_run_first, R.string.zz_ps_path_bad,
      R.string.zz_ps_path_limit, R.string.zz_sc_voice_fail};
    String[] persistent = {"没保存好，再试一次", "送到啦！", "走通啦，试试下一轮",
      "先试走，找不通的地方", "前面有树，点走不通", "前面能走，再试一步", "找到了，画条路绕过去",
      "从狐狸出发，画到小屋", "走相邻空地，不能斜走", "步数用完，试试撤销", "步数太多，少绕一点",
      "绕开人多的地方", "绕开泥地再试试", "先取①，再取②", "沿箭头方向走", "这条相同，再换一条",
      "比较这次和上次的步数", "从狐狸出发画路线", "图书齐了，再到小屋", "把路线连到小屋", "先让狐狸走一遍",
      "这里不通，换相邻空地", "步数用完，松手后撤销", "没听清？可以重听"};
    for (int index = 0; index < keys.length; index++) {
      // Compared with the localized string at call time; the first match wins.
      if (text.equals(getContext().getString(keys[index]))) { statusOverride = persistent[index]; break; }
    }
    // Checked after the table, so a remaining-count message always gets this short form.
    if (text.startsWith("还差 ")) statusOverride = "还有图书没取到";
    // In compare mode the override is emptied so the step summary showing both runs appears
    // instead.
    if (text.equals(getContext().getString(R.string.zz_fd_ran))) statusOverride = isPathCompare() ? ""
      : "走完啦，可以确认或修改";
    refresh();
  }

  public void refresh() {
    titleView.setText(hintText());
    if (extraView != null) extraView.setEnabled(isInteractive());
    runButton.setVisibility(isPathCompare() ? GONE : VISIBLE);
    // Step counts below are array length minus one because the path includes its start cell: five
    // cells give four steps.
    JSONArray values = listener.state().optJSONArray("values");
    JSONArray stars = config.optJSONArray("stars");
    JSONArray previous = listener.previous();
    int collected = 0;
    for (int index = 0; index < stars.length(); index++) {
      // Counts stars whose value FieldWorkshopView.containsValue finds in the drawn path, shown as
      // collected out of total.
      if (FieldWorkshopView.containsValue(values, stars.optInt(index))) collected++;
    }
    // With pathCompare the summary compares last and current step counts, treating a null previous
    // path as 0 steps.
    String summary = config.optBoolean("pathCompare") ? "上次 " + (previous == null ? 0 : previous.length() - 1)
        + " 步 · 这次 " + (values.length() - 1) + " 步"
        : "已走 " + (values.length() - 1) + " 步"
        + (stars.length() > 0 ? " · 图书 " + collected + "/" + stars.length() : "");
    String text = statusOverride.isEmpty() ? summary : statusOverride;
    // Skips setText when unchanged so the polite live region set in the constructor gets no
    // needless text change.
    if (!TextUtils.equals(statusView.getText(), text)) statusView.setText(text);
    statusView.setContentDescription(statusOverride.isEmpty()
      ? summary + "，最多可画" + config.optInt("budget") + "步" : statusText);
    guideButton.setEnabled(isInteractive());
    guideButton.setContentDescription("点狐狸听玩法：" + config.optString("speech"));
    // Running needs at least one drawn step, except during inspection where the button tries a
    // step.
    runButton.setEnabled(isInteractive() && (isInspecting() || values.length() > 1));
    runButton.setContentDescription(isInspecting() ? "试走下一步" : "沿画好的路线走一遍");
    stopButton.setVisibility(isInspecting() ? VISIBLE : GONE);
    stopButton.setEnabled(isInteractive() && isInspecting());
    stopButton.setContentDescription("这里走不通，开始修路");
    for (int index = 0; index < 3; index++) {
      compareButtons[index].setVisibility(isPathCompare() ? VISIBLE : GONE);
      compareButtons[index].setEnabled(isInteractive() && listener.state().optBoolean("ran"));
      // The default -1 leaves every comparison button unselected until a choice is stored.
      compareButtons[index].setSelected(listener.state().optInt("pathComparison", -1) == index);
      compareButtons[index].setContentDescription("这次比上次"
        + new String[]{"步数少", "步数一样", "步数多"}[index]
        + (listener.state().optBoolean("ran") ? "" : "，先让狐狸走完"));
      compareButtons[index].invalidate();
    }
    runButton.invalidate();
    stopButton.invalidate();
    guideButton.invalidate();
    // Layout is requested because the run button's width and the buttons' visibility depend on the
    // state just read.
    requestLayout();
    invalidate();
  }

  public TextView createLabel(Context context, int size) {
    TextView label = new TextView(context);
    label.setTextSize(size);
    label.setTextColor(0xff3e5844);
    label.setGravity(Gravity.CENTER);
    label.setIncludeFontPadding(false);
    return label;
  }

  /**
   * Places the icon in a size-by-size square centered on the given point.
   */
  public void drawIcon(Canvas canvas, int index, float centerX, float centerY, float size) {
    Drawable drawable = icons[index];
    float half = size / 2f;
    drawable.setBounds(Math.round(centerX - half), Math.round(centerY - half),
      Math.round(centerX + half), Math.round(centerY + half));
    drawable.draw(canvas);
  }

  // kind 0: guide, kind 1: run (index 0) or stop (index 1), kind 2: comparison choice
  public final class ActionButton extends View {
    public final int kind;
    public final int index;
    public ActionButton(Context context, int kind, int index) {
      super(context);
      this.kind = kind;
      this.index = index;
      setClickable(true);
      setFocusable(true);
    }

    /**
     * Fills the rounded body, adds an outline while pressed, focused or selected, then draws the
     * foreground for its kind.
     */
    @Override public void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(isSelected() ? 0xffd4e8ce : 0xfff3e7c8);
      canvas.drawRoundRect(dp(3), dp(3), width - dp(3), height - dp(3), dp(12), dp(12), paint);
      if (isPressed() || isFocused() || isSelected()) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(0xff5b7e4c);
        canvas.drawRoundRect(dp(3), dp(3), width - dp(3), height - dp(3), dp(12), dp(12), paint);
        // The shared paint is set back to fill so later fills in this and other views are not
        // outlined.
        paint.setStyle(Paint.Style.FILL);
      }
      paint.setColor(isEnabled() ? 0xff3e654d : 0xff8b9584);
      paint.setTextAlign(Paint.Align.CENTER);
      // Text size follows the user's font scale but never shrinks below 12dp.
      paint.setTextSize(dp(12) * fontScale());
      if (kind == 0) {
        drawIcon(canvas, 3, width / 2f, height / 2f, dp(50));
        return;
      }
      if (kind == 1) {
        // The small glyph sits at 16% of the width and the label is centered at 59%.
        float x = width * 0.16f;
        float y = height / 2f;
        if (index == 1) canvas.drawRect(x - dp(5), y - dp(5), x + dp(5), y + dp(5), paint);
        else {
          Path play = new Path();
          play.moveTo(x - dp(4), y - dp(7));
          play.lineTo(x + dp(7), y);
          play.lineTo(x - dp(4), y + dp(7));
          play.close();
          canvas.drawPath(play, paint);
        }
        canvas.drawText(index == 1 ? "走不通"
          : isInspecting() ? "试一步" : "走一遍", width * 0.59f, height * 0.63f, paint);
        return;
      }
      float lineY = dp(17);
      float startX = width * 0.27f;
      paint.setStrokeWidth(dp(3));
      canvas.drawLine(startX, lineY, width * 0.68f, lineY, paint);
      // The top line is a fixed reference ending at 68% of the width; the lower line ends at 50%,
      // 68% or 85%, picturing shorter, equal or longer.
      canvas.drawLine(startX, lineY + dp(10), new float[]{0.50f, 0.68f, 0.85f}[index] * width,
        lineY + dp(10), paint);
      paint.setTextSize(dp(11) * fontScale());
      canvas.drawText(new String[]{"更短", "一样长", "更长"}[index], width / 2f, height - dp(11), paint);
    }
  }

  /**
   * Added as the last child, so in the touch scan it wins over any button it overlaps; it is
   * measured 48dp square, placed left of the button row and enabled by refresh().
   */
  public void setExtraView(View view) {
    extraView = view;
    addView(view);
  }
}
