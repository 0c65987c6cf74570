/*
 * Shows an aiming panel as a custom ViewGroup driven by the shared SheetModule, whose getState()
 * JSONArray holds the aim settings and past shots. The panel contains a drawn scene with the
 * target box, recent shot markers, an optional guide line and the ball. It also has two five-step
 * rails for distance and direction, toggle buttons, optional preference buttons and a main action
 * button. Buttons and rails call into SheetModule, and refresh() then rereads the state to rewrite
 * texts, enabled and selected flags and rail positions. Button presses and rail drags record the
 * state array reference at touch down and are dropped if getState() later returns a different
 * object. Measuring fits the scene under the height cap passed in through accepts().
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/** Aiming panel: target scene, distance and direction rails, tool buttons and the main action. */
public final class RailAimPanel extends ViewGroup implements IndexCheck {
  /**
   * Shared model. The state is always read through getState(), and gestures compare that reference
   * by identity to notice changes.
   */
  public final SheetModule state;
  public final TextView statusText;
  public final AimScene sceneView;
  public final TextView actionButton;
  public final TextView guideButton;
  public final TextView sizeButton;
  public final TextView distanceText;
  public final TextView directionText;
  public final AimRail distanceRail;
  public final AimRail directionRail;
  public final TextView[] optionButtons = new TextView[3];
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Stays true while refresh() pushes state into the rails, so onProgressChanged does not write
   * those values back through adjustSetting.
   */
  public boolean updating;
  /**
   * Height cap for measuring. Integer.MAX_VALUE means uncapped; only accepts() changes it.
   */
  public int maxHeight = Integer.MAX_VALUE;
  /**
   * compact and roomy are recomputed on each onMeasure and then read by onLayout and
   * AimScene.getRadius.
   */
  public boolean compact;
  public boolean roomy;
  /**
   * Button currently pressed by dispatchTouchEvent's own press tracking, with the state reference
   * and down position taken when it began.
   */
  public View pressedView;
  public JSONArray touchSnapshot;
  public float touchDownX;
  public float touchDownY;
  public RailAimPanel(Context context, SheetModule panelState) {
    super(context);
    state = panelState;
    setTag("aim315-panel");
    statusText = createLabel(15);
    statusText.setTag("aim-status315");
    addView(statusText);
    sceneView = new AimScene();
    addView(sceneView);
    // When state slot 0 is not 1 (not yet aiming), this picks a source. While aiming, an unchanged
    // setting that already passes the correction check is confirmed; anything else launches
    // another shot.
    actionButton = createButton(17, "aim-main315", () -> {
      if (!canInteract()) return;
      if (state.getState().optInt(0) != 1) state.pickSource();
      else if (!state.dirty && SheetModule.isCorrectionValid(state.config, state.getState())) state.confirm();
      else state.launchShot();
    });
    guideButton = createButton(13, "aim-guide315", () -> {
      // 1 - value flips slot 3 between 0 and 1, assuming it holds only those two values; the size
      // button does the same with slot 4.
      if (canInteract()) state.adjustSetting(3, 1 - state.getState().optInt(3));
    });
    sizeButton = createButton(13, "aim-size315", () -> {
      if (canInteract()) state.adjustSetting(4, 1 - state.getState().optInt(4));
    });
    distanceText = createLabel(14);
    directionText = createLabel(14);
    addView(distanceText);
    addView(directionText);
    // Distance writes slot 2 as progress + 1, so positions 0..4 become 1..5. Direction writes slot
    // 1 with no offset, so it stays 0..4.
    distanceRail = new AimRail(2, 1);
    directionRail = new AimRail(1, 0);
    addView(distanceRail);
    addView(directionRail);
    for (int index = 0; index < optionButtons.length; index++) {
      // Per-iteration copy of the index so each lambda keeps its own option number.
      int choice = index;
      optionButtons[index] = createButton(13, "aim-preference315:" + index, () -> {
        if (canInteract() && canCompare()) state.choosePreference(choice);
      });
    }
    // Runs last, once every child exists, so refresh() can touch all of them.
    refresh();
  }
  /**
   * A height of zero or less means no cap. When the resolved value matches the current cap, this
   * returns false and skips relayout. For example, two accepts(0) calls in a row after a finite
   * cap return true and then false.
   */
  @Override public boolean accepts(int height) {
    int resolved = height > 0 ? height : Integer.MAX_VALUE;
    if (resolved == maxHeight) return false;
    maxHeight = resolved;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }
  /**
   * Clears any press or rail drag and cancels pending model work before the view leaves the
   * window.
   */
  @Override public void onDetachedFromWindow() {
    releaseTouch();
    state.cancelPending();
    super.onDetachedFromWindow();
  }
  /**
   * The panel tracks button presses itself rather than leaving them to the buttons, so a press can
   * be abandoned on state change or drift. Rails and the scene receive events through super.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    float x = event.getX(), y = event.getY();
    int action = event.getActionMasked();
    // Cancel, a second pointer or a model that refuses input ends every gesture and consumes the
    // event.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() != 1 || !state.canInteract()) {
      releaseTouch(); refresh(); return true;
    }
    if (action == MotionEvent.ACTION_DOWN) {
      pressedView = null;
      // hitTest skips hidden and disabled views. If several views matched, the last one in this
      // list would win.
      View[] targets = {actionButton, guideButton, sizeButton,
          optionButtons[0], optionButtons[1], optionButtons[2]};
      for (View target : targets) if (hitTest(target, x, y)) pressedView = target;
      if (pressedView != null) {
        // The snapshot is a reference, and later events check it with ==.
        touchSnapshot = state.getState(); touchDownX = x; touchDownY = y;
        pressedView.setPressed(true); return true;
      }
    }
    if (pressedView != null) {
      // A press is dropped when the state changes underneath it or the finger drifts past the touch slop.
      boolean stillSame = touchSnapshot == state.getState() &&
          (action != MotionEvent.ACTION_MOVE || Math.hypot(x - touchDownX, y - touchDownY) <=
              ViewConfiguration.get(getContext()).getScaledTouchSlop());
      if (!stillSame) { releaseTouch(); return true; }
      // The press is released before performClick, so the click's refresh runs with no pressed
      // view left over. A release outside the button's bounds clicks nothing.
      if (action == MotionEvent.ACTION_UP) {
        View target = pressedView; boolean inside = hitTest(target, x, y); releaseTouch();
        if (inside) target.performClick();
      }
      return true;
    }
    // Only events with no tracked press get here, which lets the rails do their own dragging.
    return super.dispatchTouchEvent(event);
  }
  /**
   * freeAimAllowed follows window focus, and losing focus also cancels pending model work.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    state.freeAimAllowed = hasFocus;
    releaseTouch();
    if (!hasFocus) state.cancelPending();
    refresh();
  }
  /**
   * Every button is a clickable, focusable label, added as a child right away. Its click runs the
   * given action.
   */
  public TextView createButton(int sizeSp, String tag, Runnable action) {
    TextView button = createLabel(sizeSp); button.setTag(tag);
    button.setFocusable(true); button.setClickable(true); button.setPadding(dp(5), dp(3), dp(5), dp(3));
    button.setOnClickListener(view -> action.run()); addView(button); return button;
  }
  /**
   * Interaction needs both the model's permission and a state that SheetModule does not report as
   * finished.
   */
  public boolean canInteract() { return state.canInteract() && !SheetModule.isFinished(state.config, state.getState()); }
  public void releaseTouch() {
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    if (distanceRail != null) distanceRail.cancelDrag();
    if (directionRail != null) directionRail.cancelDrag();
  }
  /**
   * Five-position SeekBar for one setting. It writes progress + offset into state slot axis.
   * During a drag the value is only committed when tracking stops.
   */
  public final class AimRail extends AppCompatSeekBar {
    public final int axis;
    public final int offset;
    public boolean dragging;
    public float dragDownX;
    public float dragDownY;
    public JSONArray dragSnapshot;
    public AimRail(int axis, int offset) {
      super(RailAimPanel.this.getContext());
      this.axis = axis;
      this.offset = offset;
      setTag("aim-rail315:" + axis);
      // Max 4 gives the positions 0..4 that match the five tick dots drawn in onDraw.
      setMax(4);
      setPadding(dp(14), 0, dp(14), 0);
      setContentDescription(axis == 2 ? "调整行程：左近右远，共五档" : "调整方向：左上右下，共五档");
      setProgressTintList(ColorStateList.valueOf(0xFF527D58));
      setProgressBackgroundTintList(ColorStateList.valueOf(0xFFD7C8A5));
      setThumbTintList(ColorStateList.valueOf(0xFFC59A46));
      setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
          // Changes that come from outside a drag apply at once, such as keyboard or accessibility
          // steps. Changes during a drag wait for onStopTrackingTouch.
          if (user && !updating && !dragging && canInteract()) state.adjustSetting(axis, progress + offset);
        }
        @Override public void onStartTrackingTouch(SeekBar bar) {}
        @Override public void onStopTrackingTouch(SeekBar bar) {
          // The value is committed only if the drag is still active and the state object is
          // unchanged. Otherwise refresh() moves the thumb back to the stored value. Example:
          // ending a distance drag at progress 3 calls adjustSetting(2, 4).
          boolean preview = dragging && state.getState() == dragSnapshot && canInteract();
          dragging = false;
          if (preview) state.adjustSetting(axis, getProgress() + offset); else refresh();
        }
      });
    }
    /**
     * dragging is cleared before the synthetic cancel. If SeekBar's cancel handling ends tracking,
     * onStopTrackingTouch then sees no drag and refreshes instead of committing.
     */
    public void cancelDrag() {
      dragging = false;
      MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
      super.onTouchEvent(cancel); cancel.recycle();
    }
    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(isEnabled() ? 0xFF77916B : 0xFFBDBDA9);
      // Five dots spaced evenly across the padded track at 82% of the height. For example, width
      // 300 with 14px padding on each side gives step 2 at x = 14 + 272 × 2/4 = 150.
      for (int step = 0; step < 5; step++) {
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * step / 4f;
        canvas.drawCircle(x, getHeight() * .82f, dp(2), paint);
      }
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      // Abort conditions match the panel's button handling, plus a drag whose state object was
      // replaced mid-gesture.
      if (!isEnabled() || !canInteract() || action == MotionEvent.ACTION_CANCEL ||
          action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 ||
          dragging && state.getState() != dragSnapshot) {
        cancelDrag(); refresh(); return true;
      }
      // Only ACTION_DOWN starts a drag. After a cancellation, the rest of that gesture is consumed
      // and ignored until the next down.
      if (action == MotionEvent.ACTION_DOWN || dragging) {
        if (action == MotionEvent.ACTION_DOWN) {
          dragging = true; dragSnapshot = state.getState();
          dragDownX = event.getX(); dragDownY = event.getY();
        }
        // Mostly vertical movement cancels the drag. For example, with a slop of 24 and dx 10, a
        // dy of 40 exceeds 34 and cancels.
        boolean verticalGesture = action == MotionEvent.ACTION_MOVE &&
            Math.abs(event.getY() - dragDownY) >
                Math.abs(event.getX() - dragDownX) + ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Lifting the finger outside the rail's own bounds cancels instead of committing the
        // value.
        boolean outside = action == MotionEvent.ACTION_UP &&
            (event.getX() < 0f || event.getX() > getWidth() || event.getY() < 0f ||
                event.getY() > getHeight());
        if (verticalGesture || outside) { cancelDrag(); refresh(); return true; }
        // SeekBar moves the thumb from here, and its stop-tracking callback performs the commit.
        return super.onTouchEvent(event);
      }
      return true;
    }
  }
  public void refresh() {
    // Drags holding an outdated snapshot are dropped before any rail progress is overwritten.
    if (distanceRail != null && distanceRail.dragging && distanceRail.dragSnapshot != state.getState()) distanceRail.cancelDrag();
    if (directionRail != null && directionRail.dragging && directionRail.dragSnapshot != state.getState()) directionRail.cancelDrag();
    JSONArray shot = state.getState();
    boolean aiming = shot.optInt(0) == 1;
    boolean finished = SheetModule.isFinished(state.config, shot), correct = SheetModule.isCorrectionValid(state.config, shot);
    boolean enabled = canInteract(), compare = canCompare(); updating = true;
    // Label priority: not aiming, finished, valid correction (retry if dirty, done if clean), then
    // roll.
    actionButton.setText(!aiming ? "开始" : finished ? "已完成" : correct ? (state.dirty ? "再试一次" : "完成") : "滚一滚");
    actionButton.setEnabled(enabled); actionButton.setSelected(true); styleButton(actionButton);
    // Status priority: not aiming, finished, in flight, revision locked, valid, both options tried
    // with slot 8 negative, compare choice available, compare mode after a hit, then the default
    // hint.
    String status = !aiming ? "看目标，先滚一次" : finished ? "已经记下了" :
      state.isInFlight() ? "看看球停在哪里" : state.isRevisionLocked() ? "先试一次，再调整" : correct ? "对准了，可以完成"
      : compare && shot.optInt(8) < 0 ? "两种都试过了，选一个"
      : compare ? "切换到所选条件再滚" :
      hasCompareMode() && isLastAttemptHit() ? "换另一种，再试一次" : "看落点，再调一调";
    statusText.setText(status);
    guideButton.setText(shot.optInt(3) == 1 ? "辅助线 开" : "辅助线 关");
    guideButton.setContentDescription(shot.optInt(3) == 1 ? "关闭辅助线" : "显示辅助线");
    guideButton.setSelected(shot.optInt(3) == 1); guideButton.setEnabled(enabled && aiming && !state.isRevisionLocked());
    styleButton(guideButton);
    // The size toggle appears only when the config flag aimAllowSize is set.
    sizeButton.setVisibility(state.config.optBoolean("aimAllowSize") ? VISIBLE : GONE);
    sizeButton.setText(shot.optInt(4) == 1 ? "大目标" : "小目标");
    sizeButton.setContentDescription(shot.optInt(4) == 1 ? "换成小目标" : "换成大目标");
    sizeButton.setSelected(shot.optInt(4) == 1);
    sizeButton.setEnabled(enabled && aiming && !state.isRevisionLocked()); styleButton(sizeButton);
    distanceText.setText("行程 " + shot.optInt(2));
    // Slot 1 indexes five labels, so it is expected to stay within 0..4.
    directionText.setText("方向 " + new String[]{"上","偏上","平","偏下","下"}[shot.optInt(1)]);
    // Maps distance 1..5 back to positions 0..4 while updating is true.
    distanceRail.setProgress(shot.optInt(2) - 1);
    directionRail.setProgress(shot.optInt(1));
    distanceRail.setEnabled(enabled && aiming && !state.isRevisionLocked());
    directionRail.setEnabled(distanceRail.isEnabled());
    // Compare labels follow aimCompare: "size" gets the target-size pair, and any other value gets
    // the guide-line pair. The third label is the same in both.
    String[] labels = state.config.optString("aimCompare").equals("size") ?
        new String[]{"大目标", "小目标", "下次再选"} : new String[]{"留辅助线", "不留辅助线", "下次再选"};
    for (int index = 0; index < optionButtons.length; index++) {
      optionButtons[index].setVisibility(hasCompareMode() ? VISIBLE : GONE); optionButtons[index].setText(labels[index]);
      JSONArray preferences = state.config.optJSONArray("aimPreferences");
      optionButtons[index].setContentDescription(preferences != null ? preferences.optString(index) : null);
      // An option is shown as selected when slot 8 equals its index.
      optionButtons[index].setSelected(shot.optInt(8) == index);
      optionButtons[index].setEnabled(enabled && compare);
      styleButton(optionButtons[index]);
    }
    sceneView.setContentDescription(state.config.optString("scenario") + "，" + status);
    // Text changes can alter measured heights, hence requestLayout, and the scene redraws from the
    // new state.
    updating = false; requestLayout(); invalidateScene();
  }
  /**
   * Tests a copy of the state with slot 8 set to 2, the third option, against the correction
   * check. Preference buttons are enabled only when that would pass. A JSON exception from put is
   * ignored.
   */
  public boolean canCompare() {
    JSONArray probe = state.copyState();
    try { probe.put(8, 2); } catch (Exception ignored) {}
    return hasCompareMode() && SheetModule.isCorrectionValid(state.config, probe);
  }
  /**
   * Compare mode exists whenever the config's aimCompare string is non-empty.
   */
  public boolean hasCompareMode() {
    return !state.config.optString("aimCompare").isEmpty();
  }
  public TextView createLabel(int size) {
    TextView label = new TextView(getContext()); label.setTextSize(size); label.setMaxLines(Integer.MAX_VALUE);
    label.setGravity(Gravity.CENTER); label.setTextColor(0xFF365B48); return label;
  }
  /**
   * Vertical stack: status, scene, a label row and rail row in two columns, an optional options
   * row, then the action button. The tool buttons are measured here but placed over the scene.
   */
  @Override public void onMeasure(int widthSpec, int heightSpec) {
    // Compact applies under a 440dp cap and hides the status line. Roomy needs at least 600dp of
    // both width and cap.
    int width = MeasureSpec.getSize(widthSpec); compact = maxHeight < dp(440);
    roomy = width >= dp(600) && maxHeight >= dp(600);
    float textSize = roomy ? getResources().getDimension(R.dimen.zz_forest_aim_roomy_text) :
        13.0f * getResources().getDisplayMetrics().scaledDensity;
    for (TextView button : new TextView[]{guideButton, sizeButton, optionButtons[0], optionButtons[1], optionButtons[2]})
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    // Two columns with three gaps. For example, width 360 and gap 7 give (360 - 21) / 2 = 169 per
    // column.
    int gap = dp(compact ? 4 : 7), column = (width - gap * 3) / 2;
    statusText.setVisibility(compact ? GONE : VISIBLE);
    int status = compact ? 0 : Math.max(dp(30), measureHeight(statusText, width));
    measureExactly(statusText, width, status);
    int labels = Math.max(dp(28), Math.max(measureHeight(distanceText, column), measureHeight(directionText, column)));
    measureExactly(distanceText, column, labels); measureExactly(directionText, column, labels);
    measureExactly(distanceRail, column, dp(48)); measureExactly(directionRail, column, dp(48));
    int tool = Math.max(dp(48), Math.max(measureHeight(guideButton, dp(100)), measureHeight(sizeButton, dp(84))));
    measureExactly(guideButton, dp(100), tool); measureExactly(sizeButton, dp(84), tool);
    // Three option columns separated by four gaps, each at least 48dp tall and as tall as the
    // tallest label.
    int compareWidth = (width - gap * 4) / 3, compareHeight = dp(48);
    for (TextView option : optionButtons) compareHeight = Math.max(compareHeight, measureHeight(option, compareWidth));
    int actionWidth = Math.min(width - gap * 2, getResources().getDimensionPixelSize(R.dimen.zz_forest_aim_action_width));
    int actionHeight = Math.max(roomy ? getResources().getDimensionPixelSize(R.dimen.zz_forest_aim_roomy_action) : dp(48),
        measureHeight(actionButton, actionWidth));
    for (TextView option : optionButtons) measureExactly(option, compareWidth, compareHeight);
    measureExactly(actionButton, actionWidth, actionHeight);
    // The controls height covers the labels, the 48dp rails, the action button, five gaps and, in
    // compare mode, the options row with its gap.
    int controls = labels + dp(48) + actionHeight + gap * 5 +
        (hasCompareMode() ? compareHeight + gap : 0);
    int sceneCap = roomy ? getResources().getDimensionPixelSize(R.dimen.zz_forest_aim_roomy_height) : dp(215);
    // The scene's ideal height is two thirds of the width when roomy, otherwise 60% of the width
    // but at least 170dp, clipped by sceneCap. Example at density 1: width 1000 gives 600, clipped
    // to 215.
    int targetHeight = roomy ? Math.round(width * 2f / 3f) : Math.max(dp(170), Math.round(width * .60f));
    int sceneHeight = Math.min(sceneCap, targetHeight);
    // With a cap, the scene takes what the status and controls leave, but never less than 96dp.
    if (maxHeight != Integer.MAX_VALUE) sceneHeight = Math.min(sceneHeight, Math.max(dp(96), maxHeight - status - controls));
    // Applied after the cap so the overlaid tool buttons plus 80dp always fit, even when the total
    // then exceeds maxHeight.
    sceneHeight = Math.max(sceneHeight, tool + dp(80));
    measureExactly(sceneView, width, sceneHeight);
    setMeasuredDimension(width, status + sceneHeight + controls);
  }
  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int gap = dp(compact ? 4 : 7); placeView(statusText, 0, 0);
    // In compact mode the status is GONE and measured at zero height, so the scene starts one gap
    // from the top.
    placeView(sceneView, 0, (compact ? 0 : statusText.getBottom()) + gap);
    int toolTop = sceneView.getTop() + gap;
    placeView(guideButton, getWidth() - guideButton.getMeasuredWidth() - gap, toolTop);
    placeView(sizeButton, gap, toolTop);
    int controlTop = sceneView.getBottom() + gap; placeView(distanceText, gap, controlTop);
    placeView(directionText, getWidth() - directionText.getMeasuredWidth() - gap, controlTop);
    int railTop = distanceText.getBottom(); placeView(distanceRail, gap, railTop);
    placeView(directionRail, getWidth() - directionRail.getMeasuredWidth() - gap, railTop);
    int optionsTop = distanceRail.getBottom() + gap;
    // Options sit side by side at equal widths, and the action button drops below them only in
    // compare mode.
    if (hasCompareMode()) { for (int index = 0; index < 3; index++) {
      View option = optionButtons[index];
      placeView(option, gap + index * (option.getMeasuredWidth() + gap), optionsTop);
    } optionsTop += optionButtons[0].getMeasuredHeight() + gap; }
    placeView(actionButton, (getWidth() - actionButton.getMeasuredWidth()) / 2, optionsTop);
  }
  /**
   * Lays the view out at an exact width, at least 1px, with unbounded height, and returns the
   * height the text needs.
   */
  public int measureHeight(TextView view, int width) {
    view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return view.getMeasuredHeight();
  }
  public void measureExactly(View view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
  public void placeView(View view, int left, int top) {
    view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
  }
  /**
   * Uses parent coordinates with half-open bounds, and ignores hidden or disabled views.
   */
  public boolean hitTest(View view, float x, float y) {
    return view != null && view.getVisibility() == VISIBLE && view.isEnabled() && x >= view.getLeft() &&
        x < view.getRight() && y >= view.getTop() && y < view.getBottom();
  }
  public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  public void invalidateScene() { sceneView.invalidate(); }
  /**
   * Slot 5 holds past shots. Only the last entry's slot 6 hit flag is checked.
   */
  public boolean isLastAttemptHit() {
    JSONArray shots = state.getState().optJSONArray(5);
    return shots.length() > 0 && shots.optJSONArray(shots.length() - 1).optInt(6) == 1;
  }
  /**
   * Draws in logical coordinates from 0 to 1000 mapped into a sub-rectangle of the view. Shot
   * entries hold x in slot 4 and y in slot 5.
   */
  public final class AimScene extends View {
    public final Drawable backdrop = new ResourceDrawable(getContext(), "v315:field");
    public final Drawable ball = new ResourceDrawable(getContext(), "v304:toys:0");
    public final Drawable target = new ResourceDrawable(getContext(), "v304:toys:2");
    public AimScene() { super(RailAimPanel.this.getContext()); setTag("aim-scene315"); }
    /**
     * 0 maps to 13% of the width and 1000 to 85%. For example, width 500 and value 500 give 500 ×
     * (0.13 + 0.36) = 245.
     */
    public float toX(float value) { return getWidth() * (.13f + value * .72f / 1000f); }
    /**
     * Vertically, 0 maps to 25% of the height and 1000 to 85%.
     */
    public float toY(float value) { return getHeight() * (.25f + value * .60f / 1000f); }
    public float getRadius() { return Math.min(dp(roomy ? 30 : 22), getWidth() * .065f); }
    @Override public void onDraw(Canvas canvas) {
      // The backdrop is drawn in a fixed 1536×1024 space stretched to the view.
      canvas.save(); canvas.scale(getWidth()/1536f, getHeight()/1024f);
      backdrop.setBounds(0,0,1536,1024); backdrop.draw(canvas); canvas.restore();
      JSONArray shot = state.getState();
      // The config radius grows by 60 logical units when the size flag in slot 4 is 1.
      int radius = state.config.optInt("aimRadius") + shot.optInt(4) * 60;
      float targetX = toX(state.config.optInt("aimX")), targetY = toY(state.config.optInt("aimY"));
      // Logical radius converted to pixel half-extents on each axis, so the target box is
      // rectangular.
      float boundsX = toX(radius) - toX(0), boundsY = toY(radius) - toY(0);
      // The target image covers the box plus one ball radius on each side and a 10dp margin.
      drawCentered(canvas, target, targetX, targetY, (getRadius() + boundsX) * 2f + dp(10),
          (getRadius() + boundsY) * 2f + dp(10));
      paint.setStyle(Paint.Style.FILL); paint.setColor(0x703B8854);
      canvas.drawRect(targetX - boundsX, targetY - boundsY, targetX + boundsX, targetY + boundsY, paint);
      paint.setColor(0xFF477247); canvas.drawCircle(targetX, targetY, dp(2), paint);
      JSONArray shots = shot.optJSONArray(5);
      // Markers are drawn for at most the last three shots: green for a hit, orange otherwise.
      for (int i = Math.max(0, shots.length() - 3); i < shots.length(); i++) {
        JSONArray item = shots.optJSONArray(i); paint.setColor(item.optInt(6) == 1 ? 0xFF52874C : 0xFFBE8047);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
        canvas.drawCircle(toX(item.optInt(4)), toY(item.optInt(5)), dp(5), paint);
      }
      paint.setStyle(Paint.Style.FILL);
      // The dashed guide runs from the launch point (180, 500) to the grid point of the current
      // distance and direction.
      if (shot.optInt(3) == 1) {
        paint.setColor(0xFF6F9675); paint.setStrokeWidth(dp(2)); paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(5)}, 0));
        canvas.drawLine(toX(180f), toY(500f),
            toX(SheetModule.gridToX(shot.optInt(2))),
            toY(SheetModule.gridToY(shot.optInt(1))), paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
      }
      // The ball starts at the launch point. In flight it is interpolated toward the aim target by
      // the model's progress; otherwise it rests on the last shot if that shot matches the current
      // settings.
      float xp = toX(180f), yp = toY(500f);
      if (state.isInFlight()) { xp += (toX(state.aimTargetX)-xp)*state.getProgress();
        yp += (toY(state.aimTargetY)-yp)*state.getProgress(); }
      else if (shots.length() > 0) { JSONArray last = shots.optJSONArray(shots.length()-1);
        if (SheetModule.isSameShot(state.config, shot, last)) { xp = toX(last.optInt(4)); yp = toY(last.optInt(5)); } }
      drawCentered(canvas, ball, xp, yp, getRadius() * 2, getRadius() * 2);
    }
    /**
     * Scales a drawable with fixed 1000×1000 bounds into a box centred on (x, y), restoring the
     * canvas afterwards.
     */
    public void drawCentered(Canvas canvas, Drawable drawable, float x, float y, float width, float height) {
      int save = canvas.save(); canvas.translate(x - width / 2f, y - height / 2f);
      canvas.scale(width / 1000f, height / 1000f); drawable.setBounds(0, 0, 1000, 1000);
      drawable.draw(canvas); canvas.restoreToCount(save);
    }
  }
  /**
   * Builds a fresh background on each call from the selected flag, and halves the alpha when the
   * button is disabled.
   */
  public void styleButton(TextView button) {
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(button.isSelected() ? 0xFFD4E8BE : 0xFFFFF7DE);
    surface.setCornerRadius(dp(14));
    surface.setStroke(dp(1), button.isSelected() ? 0xFF60875E : 0xFFD6C7A5);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x444A7B55), surface, null));
    button.setAlpha(button.isEnabled() ? 1f : .5f);
  }
}
