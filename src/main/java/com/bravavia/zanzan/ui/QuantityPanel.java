/*
 * Lays out and draws a play panel for one of two puzzle models: a DragModule car round or a
 * CountingPuzzleView counting round, whichever the constructor receives. Both are read through
 * getAnswers, a JSONArray state from the model. updateUi turns that state into title text, button
 * icons, enabled flags and the selected answer. Button clicks call back into the model.
 * dispatchTouchEvent routes all touches itself instead of passing them to the children, and
 * measuring depends on the width bound set through accepts.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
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
import org.json.JSONObject;

public final class QuantityPanel extends ViewGroup implements IndexCheck {
  public final CountingPuzzleView countModel;
  public final DragModule carModel;
  public final JSONObject config;
  /**
   * Four shared icons indexed 0 to 3: car rounds use 1 for arriving-round buttons at or past
   * quantityInitial and 0 otherwise, while counting rounds use 2 for an unmarked object and 3 for
   * a marked one.
   */
  public final Drawable[] iconDrawables = new Drawable[4];
  public final TextView titleView;
  public final TextView actionView;
  public final ImageButton[] objectButtons;
  public final ImageButton[] answerButtons;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * onLayout sets panelTop and onMeasure sets panelHeight; onDraw and computeCenter read both, so
   * they reflect the latest measure and layout pass.
   */
  public int panelTop;
  public int panelHeight;
  /**
   * Set through accepts; Integer.MAX_VALUE means no bound, which keeps the full-size layout and an
   * uncapped panel height.
   */
  public int maxWidth = Integer.MAX_VALUE;
  /**
   * Touch-tracking state: the child hit at ACTION_DOWN, the down point, and a string snapshot of
   * the model state used to cancel the press if that state changes mid-gesture.
   */
  public View pressedView;
  public String downAnswers;
  public float downX;
  public float downY;

  public QuantityPanel(Context context, DragModule carModel) {
    this(context, carModel, null);
  }

  public QuantityPanel(Context context, CountingPuzzleView countModel) {
    this(context, null, countModel);
  }

  public QuantityPanel(Context context, DragModule carModel, CountingPuzzleView countModel) {
    super(context);
    this.carModel = carModel;
    this.countModel = countModel;
    // carModel wins when both models are given; otherwise countModel must be non-null for config
    // to be read.
    config = carModel != null ? carModel.config : countModel.config;
    setTag("quantity223-panel");
    // Without this a ViewGroup skips onDraw, so the panel backgrounds and button highlights would
    // never appear.
    setWillNotDraw(false);
    ResourceDrawable.preload(context, config);
    for (int condition = 0; condition < 4; condition++)
      iconDrawables[condition] = new ResourceDrawable(context, "v223:objects:" + condition);
    titleView = createTextView(18);
    actionView = createTextView(20);
    actionView.setTag("nm-main");
    actionView.setFocusable(true);
    // Clicks are ignored while the model does not accept input.
    actionView.setOnClickListener(v -> {
      if (!isInputEnabled()) return;
      // In car mode, state[0] of 0 means the round has not started, so the first tap begins the
      // move and later taps confirm; counting mode always confirms.
      if (carModel != null && getAnswers().optInt(0) == 0) carModel.beginMove();
      else if (carModel != null) carModel.confirm();
      else QuantityPanel.this.countModel.confirm();
    });
    // An arriving car round adds the first quantityInitial buttons in front of the slot buttons,
    // so 2 initial plus 3 slots gives 5 buttons; other car rounds have one button per slot.
    int buttonCount = carModel == null
        ? CountingPuzzleView.countObjects(config)
        : DragModule.isArriving(config)
            ? config.optInt("quantityInitial") + DragModule.getSlotCount(config)
            : DragModule.getSlotCount(config);
    objectButtons = new ImageButton[buttonCount];
    for (int condition = 0; condition < buttonCount; condition++) {
      objectButtons[condition] = createButton("nm-object:" + condition);
      int slot = condition;
      objectButtons[condition].setOnClickListener(v -> {
        if (!isInputEnabled()) return;
        // A button index becomes a logical slot: arriving rounds subtract quantityInitial, so with
        // 2 initial button 3 moves slot 1.
        if (carModel == null) QuantityPanel.this.countModel.placeObject(slot, 0);
        else carModel.moveCar(DragModule.isArriving(config)
            ? slot - config.optInt("quantityInitial") : slot);
      });
    }
    JSONArray answers = config.optJSONArray(carModel != null ? "quantityAnswers" : "countAnswers");
    answerButtons = new ImageButton[answers.length()];
    for (int condition = 0; condition < answerButtons.length; condition++) {
      answerButtons[condition] = createButton("nm-answer:" + condition);
      // Each answer image repeats one shared icon as many times as the answer value: icon 1 in car
      // rounds, icon 2 in counting rounds.
      answerButtons[condition].setImageDrawable(new ObjectCountDrawable(answers.optInt(condition), carModel != null ? 1 : 2));
      answerButtons[condition].setContentDescription(carModel != null
          ? answers.optInt(condition) + "辆小车"
          : answers.optInt(condition) == 1 ? "一个方块" : "几个方块");
      int answer = condition;
      answerButtons[condition].setOnClickListener(v -> {
        if (carModel != null) carModel.submitAnswer(answer);
        else QuantityPanel.this.countModel.selectAnswer(answer);
      });
    }
    updateUi();
  }

  public boolean isInputEnabled() {
    return carModel != null ? carModel.canInteract() : countModel.isInteractive();
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Runs after the children draw, so check marks land on top of the button images; in counting
    // mode an object whose state entry is 0 or more counts as marked.
    super.dispatchDraw(canvas);
    paint.setColor(0xFF376B40);
    paint.setTextSize(dp(18));
    if (carModel == null) for (int condition = 0; condition < objectButtons.length; condition++)
      if (getAnswers().optInt(condition) >= 0)
        canvas.drawText("✓", objectButtons[condition].getRight() - dp(15), objectButtons[condition].getTop() + dp(16), paint);
    for (View button : answerButtons)
      if (button.getVisibility() == VISIBLE && button.isSelected())
        canvas.drawText("✓", button.getRight() - dp(22), button.getTop() + dp(23), paint);
  }

  @Override
  public void onDraw(Canvas canvas) {
    canvas.drawColor(0xFFFFFAEB);
    paint.setStyle(Paint.Style.FILL);
    int width = getWidth();
    paint.setColor(0xFFE5EED9);
    canvas.drawRoundRect(dp(6), panelTop, width - dp(6), panelTop + panelHeight, dp(24), dp(24), paint);
    if (carModel != null) {
      paint.setColor(0xFFD8E8E3);
      // Car mode splits the panel at 54% of its height; this lower band holds the buttons that
      // computeCenter places at 77%, and the upper band holds the slots at 27%.
      canvas.drawRoundRect(dp(12), panelTop + panelHeight * 0.54f, width - dp(12), panelTop + panelHeight - dp(8), dp(20), dp(20), paint);
      paint.setTextSize(dp(15));
      paint.setColor(0xFF566849);
      canvas.drawText("车位", dp(20), panelTop + dp(24), paint);
      canvas.drawText(DragModule.isArriving(config) ? "路边" : "开走的小车", dp(20), panelTop + panelHeight * 0.54f + dp(24), paint);
    } else {
      paint.setColor(0xFF67845C);
      paint.setTextSize(dp(20));
      // Alignment goes back to LEFT afterwards because the same paint draws the left-aligned
      // labels and the check marks in dispatchDraw.
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(CountingPuzzleView.countMarked(config, getAnswers()) + " / " + objectButtons.length, width / 2f, panelTop + panelHeight - dp(25), paint);
      paint.setTextAlign(Paint.Align.LEFT);
    }
    // onDraw runs before the children draw, so these highlights sit behind the button images.
    for (View button : objectButtons)
      if (button == pressedView) drawHighlight(canvas, button, 0x446DA858);
    for (View button : answerButtons)
      if (button.getVisibility() == VISIBLE) {
        // A selected answer keeps its fill even while pressed; pressed only shows on unselected
        // answers.
        int color = button.isSelected() ? 0xFFD1E7B7
            : button == pressedView ? 0xFFDEEBCB : 0xFFEEE9D9;
        drawHighlight(canvas, button, color);
      }
    if (actionView.getVisibility() == VISIBLE) {
      // A disabled action always gets the muted fill; an enabled one darkens while pressed.
      int color = actionView.isEnabled() ? actionView == pressedView
          ? 0xFFB6D797 : 0xFFD1E7B7 : 0xFFE4E7D8;
      drawHighlight(canvas, actionView, color);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int gap = dp(6);
    // Below a 440dp bound the title and a 112dp action share one row and answers shrink to 64dp;
    // otherwise the action sits centred under the title.
    boolean compact = maxWidth < dp(440);
    float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
    // In compact mode at width 360dp the title gets 360 - 112 - 18 = 230dp.
    int labelWidth = compact ? width - dp(112) - gap * 3 : width - dp(20);
    titleView.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // The title is first measured with unlimited height to learn how far it wraps, then fixed at
    // that height but never under 48dp.
    int titleHeight = Math.max(dp(48), titleView.getMeasuredHeight());
    measureExactly(titleView, labelWidth, titleHeight);
    // fontScale is floored at 1, so a smaller system font never shrinks the non-compact action
    // below 52dp.
    measureExactly(actionView, compact ? dp(112)
        : Math.min(width - dp(32), dp(230)), compact ? titleHeight : dp(fontScale * 52f));
    int infoHeight = compact ? titleHeight : titleHeight + actionView.getMeasuredHeight() + dp(18);
    int answerHeight = dp(compact ? 64 : 106);
    panelHeight = dp(carModel != null ? 300 : 238);
    // With a bound set, the panel shrinks to fit it but not below 128dp: bound 400dp, info 48dp
    // and answers 64dp give 400 - 48 - 64 - 24 = 264, so a car panel drops from 300 to 264 while a
    // counting panel stays at 238.
    if (maxWidth != Integer.MAX_VALUE)
      panelHeight = Math.min(panelHeight, Math.max(dp(128),
          maxWidth - infoHeight - answerHeight - dp(24)));
    // Objects are capped at a third of the usable width so three fit side by side: at width 300dp
    // non-compact this is min(88, 89) = 88dp.
    int buttonSize = Math.min(dp(compact ? 54 : 88), (width - dp(32)) / 3);
    for (View button : objectButtons) measureExactly(button, buttonSize, buttonSize);
    // Two answer columns of (width - 36dp) / 2 each; with the 12dp margin and 12dp gap used in
    // onLayout this leaves 12dp free on the right.
    for (View button : answerButtons) measureExactly(button, (width - dp(36)) / 2, answerHeight);
    setMeasuredDimension(width, infoHeight + panelHeight + answerHeight + dp(24));
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    boolean compact = maxWidth < dp(440);
    layoutAt(titleView, dp(6), 0);
    layoutAt(actionView, compact ? getWidth() - actionView.getMeasuredWidth() - dp(6)
        : (getWidth() - actionView.getMeasuredWidth()) / 2, compact ? 0 : titleView.getBottom() + dp(6));
    // The panel starts 12dp below the action; in compact mode the action shares the top row at
    // title height, so this is 12dp below the title row.
    panelTop = actionView.getBottom() + dp(12);
    for (int condition = 0; condition < objectButtons.length; condition++) {
      // Each button is centred on computeCenter's point, so positions follow model state and
      // animation progress on every layout pass.
      float[] center = computeCenter(condition);
      layoutAt(objectButtons[condition],
          Math.round(center[0] - objectButtons[condition].getMeasuredWidth() / 2f),
          Math.round(center[1] - objectButtons[condition].getMeasuredHeight() / 2f));
    }
    for (int condition = 0; condition < answerButtons.length; condition++)
      layoutAt(answerButtons[condition],
          dp(12) + condition * (answerButtons[condition].getMeasuredWidth() + dp(12)),
          panelTop + panelHeight + dp(6));
  }

  /**
   * Counting mode puts objects in one row at 48% of panel height: one at 50%, two at 30% and 70%,
   * three or more at 17%, 50%, 83% and onward in 33% steps. Car mode uses the same 33% column
   * steps with rows at 27% and 77%.
   */
  public float[] computeCenter(int condition) {
    if (carModel == null) {
      float x = getWidth() * (objectButtons.length == 1 ? 0.50f
          : objectButtons.length == 2 ? 0.30f + condition * 0.40f : 0.17f + condition * 0.33f);
      return new float[] {x, panelTop + panelHeight * 0.48f};
    }
    boolean leaving = DragModule.isArriving(config);
    int initial = config.optInt("quantityInitial");
    // In an arriving round, buttons before quantityInitial get a negative logical slot, so they
    // stay in the top row at their own column and never animate.
    int logicalSlot = leaving ? condition - initial : condition;
    // Bit n of state[1] marks slot n as taken.
    boolean occupied = logicalSlot >= 0
        && (getAnswers().optInt(1) & (1 << logicalSlot)) != 0;
    // In an arriving round a free slot waits in the bottom row at column logicalSlot and, once
    // taken, sits in the top row at column condition; with 1 initial, button 2 waits at column 1
    // bottom and ends at column 2 top. Other rounds keep the column and move a taken slot to the
    // bottom row.
    int row = leaving && logicalSlot >= 0 && !occupied ? logicalSlot : condition;
    float x = getWidth() * (0.17f + row * 0.33f);
    float y = panelTop + panelHeight * ((leaving
        ? logicalSlot >= 0 && !occupied : occupied) ? 0.77f : 0.27f);
    // While a slot animates, progress from 0 to 1 moves it between those two points: arriving cars
    // rise from 77% to 27% while shifting right by quantityInitial columns, and other cars fall
    // from 27% to 77%.
    if (logicalSlot >= 0 && carModel.getMovingIndex() == logicalSlot) {
      float progress = carModel.getAnimationProgress();
      if (leaving) {
        x = getWidth() * (0.17f + (logicalSlot + initial * progress) * 0.33f);
        y = panelTop + panelHeight * (0.77f - progress * 0.50f);
      } else y = panelTop + panelHeight * (0.27f + progress * 0.50f);
    }
    return new float[] {x, y};
  }

  public void measureExactly(View child, int width, int height) {
    // Sizes are floored at 1 pixel, so a negative computed size on a narrow screen still yields an
    // exact spec.
    child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  public void layoutAt(View child, int left, int top) {
    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
  }

  /**
   * A single finger picks one child on down. That child's click fires only if the finger lifts
   * inside it, within 12dp of the down point, and the model state has not changed.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();
    // A second finger or a cancel drops the press, and the event is still consumed so no child
    // sees it.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() != 1) {
      clearPressed();
      return true;
    }
    if (!isInputEnabled()) {
      clearPressed();
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      clearPressed();
      // Checked in the order action, objects, answers, so where bounds overlap the last match
      // wins.
      if (hitTest(actionView, x, y)) pressedView = actionView;
      for (View button : objectButtons) if (hitTest(button, x, y)) pressedView = button;
      for (View button : answerButtons) if (hitTest(button, x, y)) pressedView = button;
      // Returning false on a miss means this panel gets no further events from the gesture.
      if (pressedView == null) return false;
      pressedView.setPressed(true);
      downX = x;
      downY = y;
      // Later events compare the state against this snapshot, and any change made during the
      // gesture cancels the press.
      downAnswers = getAnswers().toString();
      invalidate();
      return true;
    }
    if (pressedView != null && !getAnswers().toString().equals(downAnswers)) {
      clearPressed();
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE
        && Math.hypot(x - downX, y - downY) > dp(12)) {
      clearPressed();
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      View target = pressedView;
      boolean click = target != null && hitTest(target, x, y)
          && Math.hypot(x - downX, y - downY) <= dp(12);
      clearPressed();
      if (click) target.performClick();
      return true;
    }
    // Other actions keep the gesture only while a press is live.
    return pressedView != null;
  }

  public boolean hitTest(View child, float x, float y) {
    // Invisible or disabled children cannot be pressed; bounds are half-open, so children that
    // touch edges never both match.
    return child.getVisibility() == VISIBLE && child.isEnabled()
        && x >= child.getLeft() && x < child.getRight()
        && y >= child.getTop() && y < child.getBottom();
  }

  public void clearPressed() {
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    downAnswers = null;
    // Redraws so the pressed highlight drawn in onDraw disappears.
    invalidate();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus ends any press, and a running car animation is reset and re-rendered; regaining
    // focus re-syncs the UI from the model.
    if (!hasFocus) {
      clearPressed();
      if (carModel != null && carModel.isAnimating()) {
        carModel.reset();
        carModel.render();
      }
      return;
    }
    updateUi();
  }

  @Override
  public void onDetachedFromWindow() {
    clearPressed();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean accepts(int availableWidth) {
    // A non-positive width means no bound. An unchanged bound returns false without relayout; a
    // new one is stored and layout is forced up the tree so onMeasure runs with it.
    availableWidth = availableWidth > 0 ? availableWidth : Integer.MAX_VALUE;
    if (availableWidth == maxWidth) return false;
    maxWidth = availableWidth;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  public void refresh() {
    requestLayout();
    invalidate();
  }

  public void updateUi() {
    JSONArray answers = getAnswers();
    // A press begun under different state, or while input is now disabled, is dropped before the
    // UI changes beneath it.
    if (pressedView != null
        && (!isInputEnabled() || !answers.toString().equals(downAnswers))) clearPressed();
    // start means a car round not yet begun (state[0] is 0); done means the target quantity is
    // reached, which reveals the answer buttons and the action.
    boolean start = carModel != null && answers.optInt(0) == 0;
    boolean done = isQuantityMatched();
    titleView.setText(isRoundFinished() ? "✓ 完成啦"
        : carModel != null ? config.optString(done ? "quantityQuestion" : "quantityDisplay223")
        : done && answerButtons.length > 0 ? "一个，还是几个？" : "点一个，数一个");
    for (int condition = 0; condition < objectButtons.length; condition++) {
      boolean leaving = false;
      // Counting icons are 3 for a marked object and 2 otherwise; car icons are 1 for
      // arriving-round buttons at or past quantityInitial and 0 otherwise. The assignment inside
      // also records whether the round is arriving.
      int iconId = carModel == null ? answers.optInt(condition) >= 0 ? 3 : 2
          : (leaving = DragModule.isArriving(config))
              && condition >= config.optInt("quantityInitial") ? 1 : 0;
      // A car button is enabled only between start and done and only for a free logical slot: with
      // 2 initial and state[1] = 1, button 2 (slot 0) is disabled and button 3 (slot 1) is
      // enabled.
      boolean enabled = carModel == null
          ? isInputEnabled() && iconId == 2 && !isRoundFinished()
          : isInputEnabled() && !start && !done && (
              condition - (leaving ? config.optInt("quantityInitial") : 0) >= 0
              && ((1 << (condition - (leaving ? config.optInt("quantityInitial") : 0)))
              & answers.optInt(1)) == 0);
      objectButtons[condition].setContentDescription((carModel == null
          ? "第" + (condition + 1) + "个方块，"
              + (iconId == 2 ? "点一下数一数" : "已数过")
          : "第" + (condition + 1) + "辆小车，" + (enabled
              ? leaving ? "点一下开进来" : "点一下开出去" : "查看小车")));
      Drawable d = iconDrawables[iconId];
      // Each button gets its own instance from the shared icon's constant state, so
      // ObjectCountDrawable's bound changes on the shared icon leave button images in place;
      // without a constant state a fresh ResourceDrawable is built.
      objectButtons[condition].setImageDrawable(d.getConstantState() != null
          ? d.getConstantState().newDrawable() : new ResourceDrawable(getContext(), "v223:objects:" + iconId));
      objectButtons[condition].setEnabled(enabled);
    }
    for (int condition = 0; condition < answerButtons.length; condition++) {
      // Answers show only once the quantity matches, while onMeasure reserves their row either
      // way.
      answerButtons[condition].setVisibility(done ? VISIBLE : INVISIBLE);
      answerButtons[condition].setEnabled(isInputEnabled() && !isRoundFinished());
      // The chosen answer index is state[2] in car mode and, in counting mode, state[countObjects
      // + 1], just past the per-object entries.
      answerButtons[condition].setSelected(answers.optInt(carModel != null ? 2
          : CountingPuzzleView.countObjects(config) + 1) == condition);
    }
    actionView.setText(start ? "开始" : "数好啦");
    actionView.setVisibility(start || done ? VISIBLE : INVISIBLE);
    actionView.setEnabled(isInputEnabled() && !isRoundFinished());
    requestLayout();
    invalidate();
  }

  public boolean isQuantityMatched() {
    // Car rounds match when the parked count equals quantityTarget; counting rounds match when
    // every object is marked.
    return carModel != null
        ? DragModule.countParked(getAnswers()) == config.optInt("quantityTarget")
        : CountingPuzzleView.countMarked(config, getAnswers())
            == CountingPuzzleView.countObjects(config);
  }

  public boolean isRoundFinished() {
    return carModel != null ? DragModule.isFinished(config, getAnswers())
        : CountingPuzzleView.isCompleteState(config, getAnswers());
  }

  public void drawHighlight(Canvas canvas, View child, int color) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawRoundRect(child.getLeft(), child.getTop(), child.getRight(),
        child.getBottom(), dp(18), dp(18), paint);
  }

  public ImageButton createButton(String tag) {
    ImageButton button = new ImageButton(getContext());
    button.setTag(tag);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(dp(5), dp(5), dp(5), dp(5));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    addView(button);
    return button;
  }

  public TextView createTextView(int size) {
    TextView textView = new TextView(getContext());
    textView.setTextSize(size);
    textView.setTextColor(0xFF40523A);
    textView.setGravity(Gravity.CENTER);
    textView.setMaxLines(Integer.MAX_VALUE);
    textView.setIncludeFontPadding(false);
    addView(textView);
    return textView;
  }

  public int dp(float value) {
    // Rounded to whole pixels: at density 2.75, dp(6) is 16.5, which rounds to 17.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public JSONArray getAnswers() {
    return carModel != null ? carModel.getState() : countModel.currentState();
  }

  /**
   * Draws count copies of one shared icon in two columns, borrowing the icon by setting its bounds
   * for each copy and restoring them afterwards.
   */
  public final class ObjectCountDrawable extends Drawable {
    public final int count;
    public final int slot;

    public ObjectCountDrawable(int count, int slot) {
      this.count = count;
      this.slot = slot;
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Each copy is a square at most 40% of the width and 49% of the height: bounds of 200 by 100
      // give min(80, 49) = 49, with centres about 28 left or right and 24 up or down from the
      // middle.
      float size = Math.min(bounds.width() / 2.5f, bounds.height() * 0.49f);
      for (int condition = 0; condition < count; condition++) {
        float cx = bounds.centerX() + (condition % 2 == 0 ? -1 : 1) * size * 0.57f;
        float cy = bounds.centerY() + (condition / 2 == 0 ? -1 : 1) * size * 0.49f;
        // One copy is centred and two sit side by side on the middle row; from three on, copies
        // fill top-left, top-right, bottom-left, then bottom-right.
        if (count == 1) {
          cx = bounds.centerX();
          cy = bounds.centerY();
        } else if (count == 2) cy = bounds.centerY();
        Rect old = new Rect(iconDrawables[slot].getBounds());
        iconDrawables[slot].setBounds((int) (cx - size / 2), (int) (cy - size / 2),
            (int) (cx + size / 2), (int) (cy + size / 2));
        iconDrawables[slot].draw(canvas);
        iconDrawables[slot].setBounds(old);
      }
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
