/*
 * Shows a matching puzzle as a board of picture cards. Targets from the config's right arrays sit
 * in a top row, and cards from the left arrays start in a bottom tray; the player places them by
 * tapping a card and then a target, or by dragging. Every placement goes through placeCard, which
 * builds a new answer array and asks answerStore to commit it. Layout reads positions from
 * answerStore.values(), while the answers field only drives highlight states. Touch, focus and
 * attach events all pass through canInteract and resetDrag, so an interrupted drag never leaves a
 * card offset.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PairingBoard extends FrameLayout implements
    IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter { public final ImageButton[] leftButtons;
  /**
   * Card buttons are indexed like the config's left and right arrays. Answer entry i holds the
   * right index that left card i sits on, or a negative or missing value while it is still in the
   * tray.
   */
  public final ImageButton[] rightButtons;
  public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Drawable background;
  public final JSONObject puzzleConfig;
  public final EarlySort.Host answerStore;
  public final boolean stackDuplicates;
  /**
   * Kept apart from answerStore.values() and read only by refreshButtons for the activated
   * highlights. Until setAnswers is called it is null, and nothing is highlighted.
   */
  public JSONArray answers;
  /**
   * -1 means no card is selected; dragIndex uses the same value for no drag.
   */
  public int selectedIndex = -1;
  public int dragIndex = -1;
  public float downX;
  public float downY;
  public boolean dragMoved;
  /**
   * Text form of the committed answers at ACTION_DOWN. A later event that finds a different value
   * aborts the drag, so a drop never applies to a board that changed underneath it.
   */
  public String dragSnapshot;
  public boolean detached;
  public boolean windowFocused = true;
  /**
   * Integer.MAX_VALUE means no cap. It is set through accepts(int) and bounds the measured height.
   */
  public int maxWidth = Integer.MAX_VALUE;

  public static Paint getHighlightPaint(PairingBoard view) {
    return view.highlightPaint;
  }

  public static int getDimenOf(PairingBoard view, int dimenRes) {
    return view.getPixelDimen(dimenRes);
  }

  private int getPixelDimen(int dimenRes) {
    return getResources().getDimensionPixelSize(dimenRes);
  }

  public PairingBoard(Context context, JSONObject config, EarlySort.Host answerStore) {
    this(context, config, answerStore, false);
  }

  public PairingBoard(
      Context context,
      JSONObject puzzleConfig,
      EarlySort.Host answerStore,
      boolean stackDuplicates) {
    super(context);
    this.stackDuplicates = stackDuplicates;
    this.puzzleConfig = puzzleConfig;
    this.answerStore = answerStore;
    // A config flagged partialPair is refused outright rather than shown without its remainder
    // control.
    if (puzzleConfig.optBoolean("partialPair")) {
      throw new IllegalArgumentException(
          "Partial pairing needs its authored remainder control");
    }
    // FrameLayout skips onDraw by default; clearing this flag lets the rounded background be
    // painted.
    setWillNotDraw(false);
    background = context.getDrawable(R.drawable.zz_game_calm_card);
    rightButtons = new ImageButton[puzzleConfig.optJSONArray("right").length()];
    leftButtons = new ImageButton[puzzleConfig.optJSONArray("left").length()];
    // Targets are added before the left cards, so the cards draw above them and stay visible when
    // dropped on or dragged over a target.
    for (int index = 0; index < rightButtons.length; index++) {
      ImageButton button = createCardButton(
          puzzleConfig.optJSONArray("rightPictures").optJSONObject(index));
      button.setTag("st-right:" + index);
      final int rightIndex = index;
      button.setOnClickListener(v -> {
        if (selectedIndex >= 0) {
          placeCard(selectedIndex, rightIndex);
        }
      });
      rightButtons[index] = button;
      // The 1x1 params are placeholders, because onLayout positions every child itself.
      addView(button, new LayoutParams(1, 1));
    }
    for (int index = 0; index < leftButtons.length; index++) {
      ImageButton button = createCardButton(
          puzzleConfig.optJSONArray("leftPictures").optJSONObject(index));
      button.setTag("st-left:" + index);
      ViewCoachHint.setGesture(button, "drag");
      final int leftIndex = index;
      button.setOnClickListener(v -> {
        if (!canInteract()) {
          return;
        }
        // Tapping the selected card again clears the selection; tapping another card moves the
        // selection to it.
        selectedIndex = selectedIndex == leftIndex ? -1 : leftIndex;
        refreshButtons();
      });
      // The touch listener consumes every event. The click listener therefore runs only when
      // onDragTouch calls performClick for a tap that never passed the touch slop.
      button.setOnTouchListener((v, event) -> onDragTouch(leftIndex, event));
      leftButtons[index] = button;
      addView(button, new LayoutParams(1, 1));
    }
    refreshButtons();
  }

  /**
   * Runs one left card's drag gesture. ACTION_DOWN records the start point and the answers, and
   * moves beyond touch slop translate the card. ACTION_UP either treats the gesture as a tap or
   * drops the card on whichever target contains its center.
   */
  private boolean onDragTouch(int index, MotionEvent event) {
    if (!canInteract()) {
      resetDrag();
      refreshButtons();
      return true;
    }
    View source = leftButtons[index];
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      dragIndex = index;
      dragMoved = false;
      downX = event.getRawX();
      downY = event.getRawY();
      dragSnapshot = answerStore.values().toString();
      source.setPressed(true);
      source.invalidate();
      // Stops a scrolling parent from taking over the gesture; resetDrag lifts this block again.
      if (getParent() != null) {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
      return true;
    }
    // Events for a different card than the one pressed are swallowed.
    if (dragIndex != index) {
      return true;
    }
    if (!answerStore.values().toString().equals(dragSnapshot)) {
      resetDrag();
      return true;
    }
    if (action == MotionEvent.ACTION_CANCEL
        || action == MotionEvent.ACTION_POINTER_DOWN) {
      resetDrag();
      return true;
    }
    float deltaX = event.getRawX() - downX;
    float deltaY = event.getRawY() - downY;
    if (action == MotionEvent.ACTION_MOVE) {
      // Once set, dragMoved stays true for the rest of the gesture. A delta of (30, 40) gives a
      // distance of 50 pixels, which counts as a move whenever the scaled slop is smaller.
      dragMoved |= Math.hypot(deltaX, deltaY)
          > ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (dragMoved) {
        source.setPressed(false);
        source.setTranslationX(deltaX);
        source.setTranslationY(deltaY);
        source.bringToFront();
      }
      return true;
    }
    if (action != MotionEvent.ACTION_UP) {
      return true;
    }
    boolean moved = dragMoved;
    // Translation does not change getLeft or getTop, so the drop point is the card's laid-out
    // center plus the finger's total offset. It is computed before resetDrag clears the state.
    float dropX = source.getLeft() + source.getWidth() / 2f + deltaX;
    float dropY = source.getTop() + source.getHeight() / 2f + deltaY;
    resetDrag();
    if (!moved) {
      source.performClick();
      return true;
    }
    for (int target = 0; target < rightButtons.length; target++) {
      View targetView = rightButtons[target];
      if (dropX >= targetView.getLeft() && dropX <= targetView.getRight()
          && dropY >= targetView.getTop() && dropY <= targetView.getBottom()) {
        placeCard(index, target);
        return true;
      }
    }
    // A drop that hits no target but lands in the bottom 30% of the board sends -1, which returns
    // the card to the tray. Drops anywhere else change nothing.
    if (dropY >= getHeight() * 0.7f && dropX >= 0 && dropX <= getWidth()) {
      placeCard(index, -1);
    }
    return true;
  }

  /**
   * Undoes any drag: the dragged card's offset, every pressed state, the drag fields and the
   * parent's intercept block. It is called from several paths and only clears fields when no drag
   * is active.
   */
  public final void resetDrag() {
    if (dragIndex >= 0) {
      leftButtons[dragIndex].setTranslationX(0);
      leftButtons[dragIndex].setTranslationY(0);
    }
    for (ImageButton button : leftButtons) {
      if (button != null) {
        button.setPressed(false);
      }
    }
    dragIndex = -1;
    dragMoved = false;
    dragSnapshot = null;
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(false);
    }
  }

  @Override
  public TextView getLabel() {
    return BoardUtils.createLabel(this);
  }

  @Override
  public boolean isReady() {
    return BoardUtils.hasFlag(this);
  }

  @Override
  public boolean accepts(int availableWidth) {
    // A width of zero or less means no limit. Returning false for an unchanged value avoids a
    // needless layout pass.
    int nextWidth = availableWidth > 0 ? availableWidth : Integer.MAX_VALUE;
    if (nextWidth == maxWidth) {
      return false;
    }
    maxWidth = nextWidth;
    forceLayout();
    return true;
  }

  @Override
  public boolean isConfirmStep() {
    // With stacking enabled the board never reports a confirm step; otherwise the result depends
    // on StudioWorkshopView judging the committed answers.
    if (stackDuplicates) {
      return false;
    }
    return StudioWorkshopView.isValidAnswer(puzzleConfig, answerStore.values());
  }

  /**
   * Chooses which child the coach hint may point at. With a card selected, only the targets
   * qualify. Otherwise, while any card is still unplaced, only unplaced cards qualify, and once
   * all are placed any card does. With values [2, -1, 0], only the second left card qualifies.
   */
  @Override
  public boolean accepts(View view) {
    if (selectedIndex >= 0) {
      for (ImageButton button : rightButtons) {
        if (view == button) {
          return true;
        }
      }
      return false;
    }
    boolean allowTransient = false;
    for (int index = 0; index < leftButtons.length; index++) {
      allowTransient |= answerStore.values().optInt(index, -1) < 0;
    }
    for (int index = 0; index < leftButtons.length; index++) {
      if (view == leftButtons[index]) {
        return !allowTransient || answerStore.values().optInt(index, -1) < 0;
      }
    }
    return false;
  }

  @Override
  public String getMessage() {
    return getContext().getString(isConfirmStep() ? R.string.zz_guidance_ready
        : selectedIndex < 0 ? R.string.zz_guidance_picture_pick
        : R.string.zz_guidance_picture_drop);
  }

  public void setAnswers(JSONArray answers) {
    this.answers = answers;
    refreshButtons();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    refreshButtons();
  }

  @Override
  public void onDetachedFromWindow() {
    detached = true;
    resetDrag();
    super.onDetachedFromWindow();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    windowFocused = hasWindowFocus;
    if (!hasWindowFocus) {
      resetDrag();
    }
    refreshButtons();
  }

  private boolean canInteract() {
    return windowFocused && !detached && answerStore.isInteractive();
  }

  public final void placeCard(int leftIndex, int rightIndex) {
    if (!canInteract()) {
      return;
    }
    JSONArray base = answerStore.values();
    // Placing a card on the target it already holds does nothing.
    if (base.optInt(leftIndex, -1) == rightIndex) {
      return;
    }
    // The change is built on a copy, so a rejected commit leaves the stored answers untouched.
    JSONArray nextAnswers = PlayLabWorkshopView.copyArray(base);
    try {
      // Without stacking, each target holds one card, so any other card on the chosen target takes
      // the moving card's old answer as a swap. From [1, 0], placing card 0 on target 0 first
      // gives card 1 answer 1, then card 0 answer 0, yielding [0, 1]. A rightIndex of -1 never
      // swaps.
      for (int index = 0;
           !stackDuplicates && index < nextAnswers.length();
           index++) {
        if (index != leftIndex && rightIndex >= 0
            && nextAnswers.optInt(index) == rightIndex) {
          nextAnswers.put(index, base.optInt(leftIndex, -1));
        }
      }
      nextAnswers.put(leftIndex, rightIndex);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    // Selection and haptic feedback change only when the store accepts the array. refreshButtons
    // runs either way, so the board reflects the store.
    if (answerStore.tryCommit(nextAnswers)) {
      selectedIndex = -1;
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }
    refreshButtons();
  }

  @Override
  public void onDraw(Canvas canvas) {
    Path clip = new Path();
    // The corner radius is twice the game gap, and the clip confines the background to that
    // rounded rectangle.
    float radius = getPixelDimen(R.dimen.zz_game_gap) * 2f;
    clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
    canvas.save();
    canvas.clipPath(clip);
    background.setBounds(0, 0, getWidth(), getHeight());
    background.draw(canvas);
    canvas.restore();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // Height is the width clamped between one and two zz_sc178_board sizes, then capped by
    // maxWidth but never below three touch sizes. With a board size of 200 and a width of 500 it
    // is min(400, 500) = 400 unless maxWidth is smaller; a width of 150 still gives 200.
    super.onMeasure(widthMeasureSpec,
        MeasureSpec.makeMeasureSpec(Math.min(
            Math.max(getPixelDimen(R.dimen.zz_sc178_board),
                Math.min(getPixelDimen(R.dimen.zz_sc178_board) * 2, width)),
            Math.max(3 * getPixelDimen(R.dimen.zz_sc178_touch), maxWidth)),
            MeasureSpec.EXACTLY));
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    float width = getWidth();
    float height = getHeight();
    // Targets split the width into equal columns centered at (index + 0.5) / count. Keys that
    // CastMemberDrawable recognizes sit higher, at 34% of the height instead of 43%.
    for (int index = 0; index < rightButtons.length; index++) {
      String rightKey = puzzleConfig.optJSONArray("rightPictures")
          .optJSONObject(index).optString("key");
      float rightButtonY = CastMemberDrawable.roleIndexOf(rightKey) >= 0
          ? 0.34f : 0.43f;
      layoutCard(rightButtons[index], (index + 0.5f) * width / rightButtons.length,
          height * rightButtonY, width * 0.86f / rightButtons.length, height * 0.55f);
    }
    for (int index = 0; index < leftButtons.length; index++) {
      // An unplaced card stays in its own tray column at 81% height. A placed card moves under its
      // target's column at 59% height and takes a smaller fixed size.
      int answer = answerStore.values().optInt(index, -1);
      float x = answer < 0 ? (index + 0.5f) * width / leftButtons.length
          : (answer + 0.5f) * width / rightButtons.length;
      int sameAnswer = 0;
      int sameAnswerIndex = 0;
      // sameAnswer counts the cards on this target and sameAnswerIndex counts how many of them
      // come earlier, which gives each card a stable slot.
      if (stackDuplicates && answer >= 0) {
        for (int candidate = 0; candidate < leftButtons.length; candidate++) {
          if (answerStore.values().optInt(candidate, -1) == answer) {
            if (candidate < index) {
              sameAnswerIndex++;
            }
            sameAnswer++;
          }
        }
      }
      if (sameAnswer > 1) {
        // Spread cards that share a target around the target's center.
        float pitch = Math.max(getPixelDimen(R.dimen.zz_sc178_touch),
            Math.min(width * .24f, .8f * width / rightButtons.length / sameAnswer));
        // Slots are centered on the target: three cards get offsets of -1, 0 and 1 times the
        // pitch, which is at least one touch size.
        x += (sameAnswerIndex - (sameAnswer - 1) / 2f) * pitch;
      }
      float y = answer < 0 ? height * .81f : height * .59f;
      layoutCard(leftButtons[index], x, y,
          answer < 0 ? .72f / leftButtons.length * width : width * .22f,
          answer < 0 ? height * .33f : height * .22f);
    }
  }

  /**
   * Sizes the child to at least one touch size but no larger than the board, then shifts it so it
   * stays fully inside the board even near an edge.
   */
  private void layoutCard(View child, float centerX, float centerY, float width, float height) {
    int childWidth = Math.min(getWidth(), Math.max(
        getPixelDimen(R.dimen.zz_sc178_touch), Math.round(width)));
    int childHeight = Math.min(getHeight(), Math.max(
        getPixelDimen(R.dimen.zz_sc178_touch), Math.round(height)));
    int childLeft = Math.max(0, Math.min(getWidth() - childWidth,
        Math.round(centerX - childWidth / 2f)));
    int childTop = Math.max(0, Math.min(getHeight() - childHeight,
        Math.round(centerY - childHeight / 2f)));
    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
  }

  /**
   * Builds a round card for one picture entry. It tries each drawable family in a fixed order and
   * takes the first that recognizes the key; an entry that no family maps ends in an exception
   * instead of an empty card.
   */
  public final ImageButton createCardButton(JSONObject entry) {
    String key = entry.optString("key");
    Drawable drawable;
    if (ResourceDrawable.isResourceKey(key)) {
      drawable = new ResourceDrawable(getContext(), key);
    } else if (CastMemberDrawable.roleIndexOf(key) >= 0) {
      drawable = new CastMemberDrawable(getContext(), key);
    } else if (PlainDrawable.isKnownType(key)) {
      drawable = new PlainDrawable(key);
    } else if (GamePropDrawable.propIndexFor(key) >= 0) {
      drawable = new GamePropDrawable(getContext(), key);
    } else {
      drawable = ChoiceDrawables.createIcon(getContext(), key);
    }
    if (drawable == null) {
      throw new IllegalArgumentException("Unmapped pairing object: " + key);
    }
    ImageButton button = new AppCompatImageButton(getContext()) {
      @Override
      public void onDraw(Canvas canvas) {
        // The gold ring is drawn before the image, so it sits behind it. All cards share one
        // Paint, so each draw sets every property it uses.
        if (isSelected() || isActivated() || hasFocus()) {
          getHighlightPaint(PairingBoard.this).setStyle(Paint.Style.STROKE);
          getHighlightPaint(PairingBoard.this).setStrokeWidth(getDimenOf(PairingBoard.this, R.dimen.zz_game_gap) / 2f);
          getHighlightPaint(PairingBoard.this).setColor(getContext().getColor(R.color.zz_fg_gold));
          float inset = getDimenOf(PairingBoard.this, R.dimen.zz_game_gap);
          canvas.drawOval(inset, inset, getWidth() - inset, getHeight() - inset, getHighlightPaint(PairingBoard.this));
        }
        super.onDraw(canvas);
      }
    };
    button.setImageDrawable(drawable);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setPadding(
        getPixelDimen(R.dimen.zz_game_gap), getPixelDimen(R.dimen.zz_game_gap),
        getPixelDimen(R.dimen.zz_game_gap), getPixelDimen(R.dimen.zz_game_gap));
    ShapeDrawable ovalBackground = new ShapeDrawable(
        new OvalShape());
    ovalBackground.getPaint().setColor(android.graphics.Color.WHITE);
    // The white oval is the ripple's content, giving the card its round shape under the touch
    // highlight.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(getContext().getColor(R.color.zz_sl_highlight)),
        null, ovalBackground));
    button.setContentDescription(entry.optString("label"));
    button.setFocusable(true);
    return button;
  }

  /**
   * Brings the enabled, selected and activated states in line with the current interaction state.
   * It also requests layout, because card positions depend on the answers.
   */
  public void refreshButtons() {
    if (!canInteract()) {
      resetDrag();
    }
    for (int index = 0; index < leftButtons.length; index++) {
      leftButtons[index].setEnabled(canInteract());
      leftButtons[index].setSelected(selectedIndex == index);
      leftButtons[index].setActivated(
          answers != null && answers.optInt(index, -1) >= 0);
      leftButtons[index].invalidate();
    }
    for (int index = 0; index < rightButtons.length; index++) {
      rightButtons[index].setEnabled(canInteract());
      // A target lights up when it is the selected card's current answer in the answers field.
      rightButtons[index].setActivated(answers != null && selectedIndex >= 0
          && answers.optInt(selectedIndex, -1) == index);
    }
    requestLayout();
    invalidate();
  }}
