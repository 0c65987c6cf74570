/*
 * Draws and drives a two-leaf comparison board: two leaf pictures side by side, a hint row with an
 * optional outline lens, and two answer cells underneath, each styled from the game's value array
 * via getState(). Touches never reach the children; dispatchTouchEvent tracks one pressed cell
 * itself and calls its performClick, whose listener forwards to the LeafSession controller and
 * then calls controller.refresh(). refresh() re-derives texts and enabled flags from the array,
 * while accepts and onMeasure fit the board into an optional height limit.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeafPanel extends ViewGroup implements IndexCheck {
  public final LeafSession controller;
  public final ImageView backgroundView;
  public final TextView questionView;
  public final TextView hintView;
  public final TextView lensView;
  public final TextView confirmView;
  public final TextView[] answerViews = new TextView[2];
  public final LeafPicture[] leafPictures = new LeafPicture[2];
  public final Drawable[] leafDrawables = new Drawable[4];
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Cell under the current press, or null; both drawing passes read it for the pressed tint, and
   * every cancel path clears it through reset().
   */
  public View pressedView;
  public float downX;
  public float downY;
  /**
   * String form of the value array taken at ACTION_DOWN; if a later event sees a different string,
   * the board changed under the finger and the press is dropped.
   */
  public String touchSnapshot;
  /**
   * Height limit set through accepts(); Integer.MAX_VALUE means no limit and skips the
   * picture-height clamp in onMeasure.
   */
  public int maxHeight = Integer.MAX_VALUE;

  public LeafPanel(Context context, LeafSession controller) {
    super(context);
    this.controller = controller;
    setTag("leaf224-panel");
    setWillNotDraw(false);
    ResourceDrawable.preload(context, controller.config);
    // Index 2 backs backgroundView, and indexes 0 and 1 are the leaf textures chosen in
    // LeafPicture.onDraw.
    for (int index = 0; index < 4; index++) leafDrawables[index] = new ResourceDrawable(context, "v224:leaves:" + index);
    backgroundView = new ImageView(context);
    backgroundView.setImageDrawable(leafDrawables[2]);
    backgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    backgroundView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(backgroundView);
    questionView = newTextView(18);
    hintView = newTextView(15);
    // Each pass adds one column's picture and answer cell; the click listeners only run through
    // performClick from dispatchTouchEvent.
    for (int index = 0; index < 2; index++) {
      leafPictures[index] = new LeafPicture(index);
      leafPictures[index].setTag("lf-picture:" + index);
      leafPictures[index].setFocusable(true);
      final int value = index;
      leafPictures[index].setOnClickListener(view -> {
        controller.inspectLeaf(value);
        controller.refresh();
      });
      addView(leafPictures[index]);
      answerViews[index] = newTextView(19);
      answerViews[index].setText(index == 0 ? "一样" : "不一样");
      answerViews[index].setTag("lf-answer:" + index);
      answerViews[index].setFocusable(true);
      final int value1 = index;
      answerViews[index].setOnClickListener(view -> {
        controller.submitAnswer(value1);
        controller.refresh();
      });
    }
    lensView = newTextView(17);
    lensView.setTag("lf-lens:1");
    lensView.setFocusable(true);
    lensView.setOnClickListener(view -> {
      controller.setLens(1);
      controller.refresh();
    });
    confirmView = newTextView(20);
    confirmView.setText("我看好了");
    confirmView.setTag("lf-confirm");
    confirmView.setFocusable(true);
    confirmView.setOnClickListener(view -> {
      controller.confirmAnswer();
      controller.refresh();
    });
    // Sets labels and enabled states from the current values before the first measure.
    refresh();
  }

  /**
   * A non-positive height means no limit; returns false when the limit is unchanged, so a repeated
   * call does not force another layout pass up the tree.
   */
  @Override public boolean accepts(int availableHeight) {
    availableHeight = availableHeight <= 0 ? Integer.MAX_VALUE : availableHeight;
    if (availableHeight == maxHeight) return false;
    maxHeight = availableHeight;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  /**
   * Background, question and confirm views are forced to GONE on every measure, so only the hint,
   * lens, pictures and answers take space.
   */
  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
    int gap = dpToPx(6);
    boolean showLens = LeafSession.axisKind(controller.config) == 1;
    backgroundView.setVisibility(View.GONE);
    questionView.setVisibility(View.GONE);
    confirmView.setVisibility(View.GONE);
    lensView.setVisibility(showLens ? View.VISIBLE : View.GONE);
    int lensWidth = dpToPx(104);
    // With density 2 and width 720: gap 12, lens 208, so the hint gets 720 - 24 - 220 = 476 px
    // when the lens shows.
    int hintWidth = availableWidth - gap * 2 - (showLens ? lensWidth + gap : 0);
    hintView.measure(MeasureSpec.makeMeasureSpec(hintWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int topRowHeight = Math.max(dpToPx(48), hintView.getMeasuredHeight());
    measureExactly(hintView, hintWidth, topRowHeight);
    measureExactly(lensView, lensWidth, topRowHeight);
    int answerRowHeight = dpToPx(48);
    // Two passes: first measure each answer at its natural height to find the tallest, then
    // remeasure both exactly so the row is even.
    for (TextView answerView : answerViews) {
      answerView.measure(MeasureSpec.makeMeasureSpec(((availableWidth - gap * 3) / 2), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      answerRowHeight = Math.max(answerRowHeight, answerView.getMeasuredHeight());
    }
    for (TextView answerView : answerViews) {
      measureExactly(answerView, (availableWidth - gap * 3) / 2, answerRowHeight);
    }
    int forestHeight = dpToPx(220);
    // With density 1, maxHeight 300, both rows 48 and gap 6, pictures get 300 - 48 - 48 - 18 =
    // 186; the 96dp floor can make the total exceed a small limit.
    if (maxHeight != Integer.MAX_VALUE) {
      forestHeight = Math.min(forestHeight,
          Math.max(dpToPx(96), maxHeight - topRowHeight - answerRowHeight - gap * 3));
    }
    for (LeafPicture forestView : leafPictures) {
      measureExactly(forestView, (availableWidth - gap * 3) / 2, forestHeight);
    }
    // Three gaps cover the space above the pictures, above the answers and a margin under the
    // answer row, matching onLayout.
    setMeasuredDimension(availableWidth, topRowHeight + forestHeight + answerRowHeight + gap * 3);
  }

  /**
   * Views set GONE in onMeasure are not positioned; columns start at gap and step by picture width
   * plus gap.
   */
  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int gap = dpToPx(6);
    int width = getWidth();
    layoutChild(hintView, gap, 0);
    layoutChild(lensView, width - lensView.getMeasuredWidth() - gap, 0);
    for (int index = 0; index < leafPictures.length; index++) {
      int columnLeft = gap + index * (leafPictures[index].getMeasuredWidth() + gap);
      layoutChild(leafPictures[index], columnLeft, hintView.getBottom() + gap);
      layoutChild(answerViews[index], columnLeft, leafPictures[index].getBottom() + gap);
    }
  }

  /**
   * Runs before the children draw, so these rounded fills sit behind the lens and answer text.
   */
  @Override public void onDraw(Canvas canvas) {
    canvas.drawColor(0xfffffaeb);
    drawCellBackground(canvas, lensView, 0xffe9eddc);
    for (TextView answerView : answerViews) {
      drawCellBackground(canvas, answerView, answerView.isSelected() ? 0xffcfe3b8 : 0xffeee8d9);
    }
    drawCellBackground(canvas, confirmView, confirmView.isEnabled() ? 0xffcfe3b8 : 0xffe4e6da);
  }

  /**
   * Skips non-VISIBLE targets, so an INVISIBLE lens gets no fill; the pressed cell gets a
   * translucent overlay on the same shape.
   */
  public void drawCellBackground(Canvas canvas, View target, int color) {
    if (target.getVisibility() != View.VISIBLE) return;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawRoundRect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom(),
        dpToPx(18), dpToPx(18), paint);
    if (target == pressedView) {
      paint.setColor(0x446b9e4e);
      canvas.drawRoundRect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom(),
          dpToPx(18), dpToPx(18), paint);
    }
  }

  /**
   * Never calls super, so children never receive touches; the press is tracked here and turned
   * into performClick on release.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    float x = event.getX();
    float y = event.getY();
    // A cancel, a second pointer or a non-interactive game drops the press and still consumes the
    // event.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN ||
        event.getPointerCount() != 1 || !controller.game.isInteractive()) {
      reset();
      return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      reset();
      // Candidates are checked in order and the last hit wins; hitTest rejects hidden or disabled
      // views, so the GONE confirm cell never matches.
      View[] candidates = {
          leafPictures[0], leafPictures[1], lensView, answerViews[0], answerViews[1],
          confirmView};
      for (View candidate : candidates) {
        if (hitTest(candidate, x, y)) pressedView = candidate;
      }
      // Returning false on a miss declines the gesture, so this panel gets no later events for it.
      if (pressedView == null) return false;
      downX = x;
      downY = y;
      touchSnapshot = getState().toString();
      invalidate();
      return true;
    }
    // Drop the press if the board state changed since the finger went down.
    if (pressedView != null && !getState().toString().equals(touchSnapshot)) {
      reset();
      return true;
    }
    // Moving more than 12dp from the down point cancels the press.
    if (action == MotionEvent.ACTION_MOVE &&
        Math.hypot(x - downX, y - downY) > dpToPx(12)) {
      reset();
      return true;
    }
    // A click needs the finger still inside the pressed cell and within 12dp; reset runs before
    // performClick so the listener's refresh sees no press.
    if (action == MotionEvent.ACTION_UP) {
      View target = pressedView;
      boolean click = target != null && hitTest(target, x, y) &&
          Math.hypot(x - downX, y - downY) <= dpToPx(12);
      reset();
      if (click) target.performClick();
      return true;
    }
    // Other actions are consumed only while a press is being tracked.
    return pressedView != null;
  }

  /**
   * Losing focus drops any press; regaining it asks the controller to refresh, since values may
   * have changed meanwhile.
   */
  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) reset();
    else controller.refresh();
  }

  @Override public void onDetachedFromWindow() {
    reset();
    super.onDetachedFromWindow();
  }

  /**
   * Pictures are invalidated too because their card color depends on pressedView.
   */
  public void reset() {
    pressedView = null;
    touchSnapshot = null;
    for (View forestView : leafPictures) if (forestView != null) forestView.invalidate();
    invalidate();
  }

  /**
   * Rounds dp times density, e.g. 12dp at density 2.75 gives 33 px.
   */
  public int dpToPx(float dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Left and top edges are inclusive, right and bottom exclusive, in this panel's coordinates.
   */
  public boolean hitTest(View target, float x, float y) {
    return target.getVisibility() == View.VISIBLE && target.isEnabled() &&
        x >= target.getLeft() && x < target.getRight() && y >= target.getTop() &&
        y < target.getBottom();
  }

  /**
   * Clamps to at least 1 px so a negative width from a narrow panel, such as the hint width, still
   * yields a valid spec.
   */
  public void measureExactly(View target, int width, int height) {
    target.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  public void layoutChild(View target, int left, int top) {
    target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
  }

  /**
   * Index 0 of the array is a bitmask of inspected leaves, 1 is the lens flag, and 2 is the
   * selected answer.
   */
  public void refresh() {
    JSONArray state = getState();
    boolean matched = LeafSession.matchesAxis(controller.config, state);
    boolean confirmed = LeafSession.isConfirmed(controller.config, state);
    boolean enabled = controller.game.isInteractive();
    // A press started under other values, or while the game was interactive, is dropped.
    if (pressedView != null && (!enabled || !state.toString().equals(touchSnapshot))) reset();
    questionView.setText(controller.config.optString("leafQuestion224"));
    // Hint text chosen in order: confirmed, then both leaves not yet inspected (mask is not 3),
    // then axis not matched, otherwise the prompt to confirm.
    hintView.setText(confirmed ?
        "✓ 观察完成" :
        state.optInt(0) != 3 ?
            "点两片叶子，仔细看" : !matched ? "再看看叶子的轮廓" : "选好后，点“做好了”");
    for (int index = 0; index < leafPictures.length; index++) {
      leafPictures[index].setEnabled(enabled);
      leafPictures[index].setContentDescription((index == 0 ? "左边" : "右边") + "叶片图样，" +
          ((state.optInt(0) & (1 << index)) != 0 ? "已观察" : "点一下观察"));
      leafPictures[index].invalidate();
      answerViews[index].setSelected(state.optInt(2) == index);
      // Answers accept input only while interactive, matched and not yet confirmed.
      answerViews[index].setEnabled(enabled && matched && !confirmed);
    }
    // INVISIBLE here is replaced by GONE in the next onMeasure when the lens does not apply.
    lensView.setVisibility(LeafSession.axisKind(controller.config) == 1 ?
        View.VISIBLE : View.INVISIBLE);
    lensView.setText(state.optInt(1) == 1 ? "✓ 轮廓" : "看轮廓");
    // The lens disables itself once its flag is set.
    lensView.setEnabled(enabled && state.optInt(1) != 1);
    confirmView.setEnabled(enabled && matched && !confirmed);
    // Hint text can change its height, so a fresh measure is requested.
    requestLayout();
    invalidate();
  }

  /**
   * Adds the view as a child itself, so callers must not add it again.
   */
  public TextView newTextView(int size) {
    TextView textView = new TextView(getContext());
    textView.setTextSize(size);
    textView.setTextColor(0xff40543b);
    textView.setGravity(Gravity.CENTER);
    textView.setMaxLines(3);
    textView.setIncludeFontPadding(false);
    addView(textView);
    return textView;
  }

  /**
   * Read fresh from the game on every call.
   */
  public JSONArray getState() {
    return controller.game.values();
  }

  /**
   * Draws one leaf card, reading config and state from the enclosing panel and sharing its paint,
   * so it restores the paint style and alignment it changes.
   */
  public final class LeafPicture extends View {
    public final int index;

    public LeafPicture(int index) {
      super(LeafPanel.this.getContext());
      this.index = index;
    }

    @Override public void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(this == pressedView ? 0xffe1ebcb : 0xffeef0dd);
      canvas.drawRoundRect(0, 0, width, height, dpToPx(22), dpToPx(22), paint);
      JSONArray leaves = controller.config.optJSONArray("leaves");
      JSONObject leaf = leaves.optJSONObject(index);
      // For a 300x220 card at scale 1: min(285, 171.6) = 171.6, centered horizontally with its
      // middle at 47% of the height.
      float leafSize = Math.min(width * 0.95f, height * 0.78f) * (float) leaf.optDouble("scale", 1.0D);
      int save = canvas.save();
      canvas.translate((width - leafSize) / 2f, height * 0.47f - leafSize / 2f);
      // Leaf shapes are defined in a 100x100 unit box.
      float scale = leafSize / 100f;
      canvas.scale(scale, scale);
      // With the lens flag set the leaf is drawn as a shape; otherwise the texture is clipped to
      // the leaf path and outlined.
      if (getState().optInt(1) == 1) {
        InquiryRenderer.drawShape(canvas, paint, leaf, 1);
      } else {
        Path fullLeaf = InquiryRenderer.buildPath(leaf);
        int clipSave = canvas.save();
        canvas.clipPath(fullLeaf);
        // Texture 1 is used only for that exact color string; any other value falls back to
        // texture 0.
        Drawable texture = leafDrawables[leaf.optString("color").equals("#e4b340") ? 1 : 0];
        // The drawables are shared by both pictures, so bounds are set to the 100-unit box and
        // then put back.
        Rect oldBounds = new Rect(texture.getBounds());
        texture.setBounds(0, 0, 100, 100);
        texture.draw(canvas);
        texture.setBounds(oldBounds);
        canvas.restoreToCount(clipSave);
        paint.setColor(0xff557241);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawPath(fullLeaf, paint);
        paint.setStrokeWidth(3f);
        canvas.drawLine(50, 82, 50, 95, paint);
        // Restores FILL, which the text drawn below relies on.
        paint.setStyle(Paint.Style.FILL);
      }
      canvas.restoreToCount(save);
      // For the "scale" axis, a ruler spans 10% to 90% of the width at 85% height.
      if (controller.config.optString("axis").equals("scale")) {
        paint.setColor(0xff779064);
        paint.setStrokeWidth(dpToPx(1));
        float startX = width * 0.1f;
        float endX = width * 0.9f;
        float baselineY = height * 0.85f;
        canvas.drawLine(startX, baselineY, endX, baselineY, paint);
        // Nine ticks (0 to 8), with even ticks 8dp tall and odd ones 4dp.
        for (int tick = 0; tick <= 8; tick++) {
          float tickX = startX + (endX - startX) * tick / 8f;
          canvas.drawLine(tickX, baselineY, tickX, baselineY - dpToPx(tick % 2 == 0 ? 8 : 4), paint);
        }
      }
      paint.setColor(0xff52764a);
      paint.setTextSize(dpToPx(17));
      paint.setTextAlign(Paint.Align.CENTER);
      // Bit index of the mask decides between the check mark and the tap prompt.
      canvas.drawText((getState().optInt(0) & (1 << index)) != 0 ? "✓" : "轻点观察",
          width / 2f, height - dpToPx(10), paint);
      paint.setTextAlign(Paint.Align.LEFT);
    }
  }
}
