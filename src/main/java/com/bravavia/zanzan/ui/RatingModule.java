/*
 * Builds a panel for arranging a short melody. It has a reference button, a listen-own button, one
 * slot per entry of the definition's "initial" array, and five level keys. A level goes into a
 * slot by tapping a key and then a slot, or by dragging a key onto a slot. Placed levels and
 * playback live in the ToneController: the view reads values() on every draw and refresh, and
 * calls moveBird, playBird, listenOwn and stop in reply to touches. onMeasure computes panelTop,
 * panelHeight, controlsTop and panelBottom, which onLayout, onDraw and levelY reuse. refreshState
 * must run after the controller changes so that enabled states, slot images and the status text
 * follow it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RatingModule extends ViewGroup implements IndexCheck {
  /**
   * values() is read with optInt, so a missing entry reads as 0 and a negative entry means the
   * slot is empty. On a drop, playBird runs only when moveBird returns true.
   */
  public interface ToneController {
    boolean isReady();
    boolean isReferencePlayed();
    boolean isPlaying();
    JSONArray values();
    boolean moveBird(int index, int level);
    void playBird(int level);
    void listenOwn(boolean force);
    void stop();
  }

  public final ToneController controller;
  public final boolean guided;
  public final Drawable backdrop;
  public final ImageButton referenceButton;
  public final ImageButton ownButton;
  public final TextView referenceLabel;
  public final TextView ownLabel;
  public final ImageButton[] slotButtons;
  public final TextView lowLabel;
  public final TextView highLabel;
  public final TextView statusLabel;
  /**
   * The index of each key is the level it passes to the controller, from 0 (lowest sprite
   * position) to 4.
   */
  public final ImageButton[] keyButtons = new ImageButton[5];
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public final ArrayList<View> buttons = new ArrayList<>();
  /**
   * These four offsets are written only by onMeasure and are valid only after a measure pass.
   */
  public int panelTop;
  public int panelHeight;
  public int controlsTop;
  public int panelBottom;
  /**
   * Integer.MAX_VALUE means no limit. Any value below 500dp switches the view to the compact
   * layout.
   */
  public int maxHeight = Integer.MAX_VALUE;
  /**
   * windowFocused is updated only in guided mode. detached is set false on every attach but set
   * true only in guided mode.
   */
  public boolean windowFocused = true;
  public boolean detached;
  /**
   * selectedKey is the key held in the current gesture and is reset by cancelTouch. selectedSlot
   * keeps the last chosen level between gestures; it drives the key highlight and slot taps.
   */
  public int selectedKey = -1;
  public int selectedSlot = -1;
  public View pressedView;
  /**
   * touchToken holds the stateKey snapshot taken at ACTION_DOWN and is cleared by cancelTouch.
   */
  public String touchToken;
  public float downX;
  public float downY;
  public float dragX;
  public float dragY;
  public boolean dragging;
  /**
   * cancelTouch sets ignoreTouch so that the rest of an aborted gesture is swallowed; only the
   * next ACTION_DOWN clears it.
   */
  public boolean ignoreTouch;

  public RatingModule(Context context, JSONObject definition, ToneController controller) {
    super(context);
    this.controller = controller;
    // A definition without this key gives false, which means the non-guided mode.
    guided = definition.optBoolean("visualTone354");
    setTag("tone207-panel");
    setWillNotDraw(false);
    // The backdrop exists only outside guided mode. onDraw draws it only when the view is not
    // compact, and guided mode is always compact.
    backdrop = guided ? null : new ResourceDrawable(context, "v203:stage:0");
    // The isPlaying check comes before canInteract, so a tap can still stop playback while the
    // controller is not ready. In guided mode the tap is ignored without focus or while detached.
    referenceButton = createButton("st-reference", "\u542c\u732b\u5934\u9e70\u793a\u8303", "v207:birds:5",
        () -> { if (!guided || windowFocused && !detached) { if (controller.isPlaying()) controller.stop(); else if (canInteract()) controller.listenOwn(true); } });
    ownButton = createButton("st-own", "\u542c\u81ea\u5df1\u6446\u7684\u58f0\u97f3", null,
        () -> { if (canInteract()) controller.listenOwn(false); });
    ownButton.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR));
    referenceLabel = createLabel("\u542c\u793a\u8303");
    ownLabel = createLabel("\u542c\u6211\u7684");
    slotButtons = new ImageButton[definition.optJSONArray("initial").length()];
    for (int slot = 0; slot < slotButtons.length; slot++) {
      final int index = slot;
      // A slot tap places the last chosen level (selectedSlot) at this slot; it does nothing until
      // a key has been tapped.
      slotButtons[slot] = createButton("st-slot:" + index, "\u7b2c" + (index + 1) + "\u4e2a\u58f0\u97f3", null,
          () -> { if (canInteract() && selectedSlot >= 0) controller.moveBird(index, selectedSlot); });
    }
    final String[] names = {"\u4f4e\u97f3\u7ea2\u9e1f", "\u7a0d\u4f4e\u97f3\u9ec4\u9e1f", "\u4e2d\u97f3\u7eff\u9e1f", "\u7a0d\u9ad8\u97f3\u84dd\u9e1f", "\u9ad8\u97f3\u7d2b\u9e1f"};
    for (int key = 0; key < 5; key++) {
      final int level = key;
      // A key tap only records and plays the level. Placement waits for a slot tap or a drop.
      keyButtons[key] = createButton("st-key:" + key, names[key], "v207:birds:" + key,
          () -> { if (canInteract()) { selectedSlot = level; refreshState(); controller.playBird(level); } });
    }
    lowLabel = createLabel("\u4f4e");
    highLabel = createLabel("\u9ad8");
    statusLabel = createLabel("");
    statusLabel.setTag("tone207-status");
    // Runs once here so that enabled states and slot images match the controller before the first
    // draw.
    refreshState();
  }

  private boolean allSlotsSet() {
    // Returns true only if every value is non-negative; an empty array gives true. This gates the
    // own button.
    for (int slot = 0; slot < controller.values().length(); slot++) if (controller.values().optInt(slot) < 0) return false;
    return true;
  }

  // A non-positive height means unlimited; relayout only when the limit changes.
  @Override
  public boolean accepts(int availableHeight) {
    int next = availableHeight > 0 ? availableHeight : Integer.MAX_VALUE;
    if (next == maxHeight) return false;
    maxHeight = next;
    LayoutRequester.forceLayoutUpTree(this);
    return true;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
  }

  @Override
  public void onDetachedFromWindow() {
    // Only guided mode stops playback on detach. Both modes drop any gesture in progress.
    if (guided) {
      detached = true;
      controller.stop();
    }
    cancelTouch();
    super.onDetachedFromWindow();
  }

  public final boolean canInteract() {
    return controller.isReady() && (!guided || windowFocused && !detached);
  }

  // Snapshot of the controller state, used to drop a gesture when the state changes mid-touch.
  public final String stateKey() {
    // Any change in the values array's text, the reference-played flag or the playing flag gives a
    // different string. Guided mode compares this string with touchToken.
    return controller.values() + ":" + controller.isReferencePlayed() + ":" + controller.isPlaying();
  }

  private int dpToPx(float value) {
    // Rounds to the nearest pixel; for example, 18dp at density 2.75 gives 49.5, which rounds to
    // 50.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final boolean isCompact() {
    // For example, at density 3 the limit is 1500px, so accepts(1200) makes the view compact.
    // accepts(0) removes the limit, giving the full layout unless the view is guided.
    return guided || maxHeight < dpToPx(500f);
  }

  private boolean isInside(View child, float x, float y) {
    // The ranges are half-open, so a point on the edge shared by two adjacent slots belongs to the
    // right-hand slot. The coordinates are in this view's space.
    return x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom();
  }

  private TextView createLabel(String text) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setTextSize(16);
    label.setTextColor(getContext().getColor(R.color.zz_guided_ink));
    label.setGravity(Gravity.CENTER);
    label.setIncludeFontPadding(false);
    label.setMaxLines(2);
    // Guided mode overrides the 16sp default with a smaller, unpadded style.
    if (guided) {
      label.setTextSize(11);
      label.setBackgroundColor(Color.TRANSPARENT);
      label.setPadding(0, 0, 0, 0);
    }
    addView(label);
    return label;
  }

  private ImageButton createButton(String tag, String label, String sprite, Runnable action) {
    ImageButton button = new ImageButton(getContext());
    button.setTag(tag);
    button.setContentDescription(label);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(0, 0, 0, 0);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    if (sprite != null) button.setImageDrawable(new ResourceDrawable(getContext(), sprite));
    button.setFocusable(true);
    // dispatchTouchEvent calls performClick by hand, which leads here, so every action runs
    // through this single listener.
    button.setOnClickListener(ignored -> action.run());
    addView(button);
    // ACTION_DOWN hit-tests this list in creation order and keeps the last match.
    buttons.add(button);
    return button;
  }

  private void measureExactly(View child, int width, int height) {
    // Sizes are clamped to at least 1px, so a very narrow width still gives a valid exact spec.
    child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
  }

  private void placeView(View child, int left, int top) {
    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The full layout paints the backdrop down to panelBottom. The compact layout paints a rounded
    // card over the whole height, including the status area.
    if (!isCompact()) {
      backdrop.setBounds(0, 0, getWidth(), panelBottom);
      backdrop.draw(canvas);
    } else {
      paint.setColor(0xeefff9e5);
      canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), dpToPx(18f), dpToPx(18f), paint);
    }
    paint.setColor(0xeefff7df);
    // The card behind the slots reaches 5dp above and below the slot row.
    canvas.drawRoundRect(dpToPx(10f), panelTop - dpToPx(5f), getWidth() - dpToPx(10f), panelTop + panelHeight + dpToPx(5f), dpToPx(20f), dpToPx(20f), paint);
    paint.setColor(0x44567a4a);
    paint.setStrokeWidth(dpToPx(2f));
    if (isCompact()) {
      // Compact mode draws a divider at the left edge of every slot except the first. Full mode
      // draws one centre line.
      for (int slot = 1; slot < slotButtons.length; slot++)
        canvas.drawLine(slotButtons[slot].getLeft(), panelTop + dpToPx(4f), slotButtons[slot].getLeft(), panelTop + panelHeight - dpToPx(4f), paint);
    } else {
      canvas.drawLine(getWidth() / 2f, panelTop + dpToPx(12f), getWidth() / 2f, panelTop + panelHeight - dpToPx(12f), paint);
    }
    // Connect neighbouring placed birds to show the melody line.
    int previous = -1;
    // A segment is drawn only when two neighbouring slots both hold a level. Because previous
    // always takes the current value, an empty slot breaks the line.
    for (int slot = 0; slot < slotButtons.length; slot++) {
      int level = controller.values().optInt(slot);
      if (slot > 0 && level >= 0 && previous >= 0) {
        paint.setColor(0xff8fa665);
        paint.setStrokeWidth(dpToPx(4f));
        float startX = slotButtons[slot - 1].getLeft() + slotButtons[slot - 1].getWidth() / 2f;
        float endX = slotButtons[slot].getLeft() + slotButtons[slot].getWidth() / 2f;
        canvas.drawLine(startX, panelTop + levelY(previous), endX, panelTop + levelY(level), paint);
      }
      previous = level;
    }
    for (int key = 0; key < 5; key++) {
      View button = keyButtons[key];
      // The oval under the level stored in selectedSlot is highlighted.
      paint.setColor(key == selectedSlot ? 0xffffdb82 : 0xbbfff4d1);
      canvas.drawOval(button.getLeft() - dpToPx(3f), button.getBottom() - dpToPx(15f), button.getRight() + dpToPx(3f), button.getBottom() + dpToPx(7f), paint);
    }
    // Once the reference has played, a check badge is drawn at the lower right of the reference
    // button.
    if (controller.isReferencePlayed()) {
      paint.setColor(0xff2b7b5e);
      canvas.drawCircle(referenceButton.getRight() - dpToPx(4f), referenceButton.getBottom() - dpToPx(7f), dpToPx(8f), paint);
      paint.setColor(0xffffffff);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dpToPx(2f));
      Path check = new Path();
      float checkX = referenceButton.getRight() - dpToPx(4f);
      float checkY = referenceButton.getBottom() - dpToPx(7f);
      check.moveTo(checkX - dpToPx(4f), checkY);
      check.lineTo(checkX - dpToPx(1f), checkY + dpToPx(3f));
      check.lineTo(checkX + dpToPx(4f), checkY - dpToPx(3f));
      canvas.drawPath(check, paint);
      paint.setStyle(Paint.Style.FILL);
    }
    paint.setColor(0xfffffae9);
    // Fills the band below panelBottom, where the status label sits.
    canvas.drawRect(0f, panelBottom, getWidth(), getHeight(), paint);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height;
    if (isCompact()) {
      measureExactly(referenceButton, dpToPx(48f), dpToPx(48f));
      measureExactly(ownButton, dpToPx(48f), dpToPx(48f));
      for (TextView label : new TextView[] { referenceLabel, ownLabel })
        label.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      for (TextView label : new TextView[] { lowLabel, highLabel })
        label.measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      statusLabel.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(12f), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // The panel starts below the 48dp buttons and the taller of the two top labels.
      panelTop = dpToPx(48f) + Math.max(referenceLabel.getMeasuredHeight(), ownLabel.getMeasuredHeight()) + dpToPx(6f);
      int lower = dpToPx(76f) + Math.max(lowLabel.getMeasuredHeight(), highLabel.getMeasuredHeight()) + statusLabel.getMeasuredHeight();
      // panelHeight is the leftover height clamped to 64–104dp. At density 1, with 20px labels and
      // status, panelTop is 74 and lower is 116. A maxHeight of 400 leaves 210, which becomes 104;
      // a maxHeight of 200 leaves 10, which becomes 64.
      panelHeight = Math.max(dpToPx(64f), Math.min(dpToPx(104f), maxHeight - panelTop - lower));
      for (ImageButton slot : slotButtons) measureExactly(slot, (width - dpToPx(24f)) / slotButtons.length, panelHeight);
      controlsTop = panelTop + panelHeight + dpToPx(6f);
      // A fifth of the width is clamped to 48–54dp. Because max is applied last, 48dp wins on
      // narrow screens even if the five keys then overflow.
      int keySize = Math.max(dpToPx(48f), Math.min(dpToPx(54f), (width - dpToPx(10f)) / 5));
      for (ImageButton keyButton : keyButtons) measureExactly(keyButton, keySize, dpToPx(54f));
      panelBottom = controlsTop + dpToPx(66f) + Math.max(lowLabel.getMeasuredHeight(), highLabel.getMeasuredHeight()) + dpToPx(4f);
      height = panelBottom;
    } else {
      // The font scale is floored at 1, so label heights grow with large text but never shrink
      // below the base size.
      float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
      measureExactly(referenceButton, dpToPx(82f), dpToPx(94f));
      measureExactly(ownButton, dpToPx(60f), dpToPx(60f));
      measureExactly(referenceLabel, width / 2, dpToPx(34f * fontScale));
      measureExactly(ownLabel, width / 2, dpToPx(34f * fontScale));
      panelTop = dpToPx(106f + 34f * fontScale);
      panelHeight = dpToPx(220f);
      for (ImageButton slot : slotButtons) measureExactly(slot, (width - dpToPx(32f)) / slotButtons.length, panelHeight);
      controlsTop = panelTop + panelHeight + dpToPx(22f);
      int keySize = Math.max(dpToPx(48f), Math.min(dpToPx(62f), (width - dpToPx(20f)) / 5));
      for (ImageButton keyButton : keyButtons) measureExactly(keyButton, keySize, dpToPx(70f));
      measureExactly(lowLabel, width / 3, dpToPx(28f * fontScale));
      measureExactly(highLabel, width / 3, dpToPx(28f * fontScale));
      panelBottom = controlsTop + dpToPx(28f * fontScale + 132f);
      measureExactly(statusLabel, width - dpToPx(20f), dpToPx(58f * fontScale));
      height = panelBottom;
    }
    // The status label sits below panelBottom, so its measured height is added to the total.
    setMeasuredDimension(width, height + statusLabel.getMeasuredHeight());
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = getWidth();
    if (isCompact()) {
      placeView(referenceButton, width / 4 - referenceButton.getMeasuredWidth() / 2, 0);
      placeView(ownButton, width * 3 / 4 - ownButton.getMeasuredWidth() / 2, dpToPx(5f));
      placeView(referenceLabel, 0, dpToPx(48f));
      placeView(ownLabel, width / 2, dpToPx(48f));
      for (int slot = 0; slot < slotButtons.length; slot++)
        placeView(slotButtons[slot], dpToPx(12f) + slot * slotButtons[slot].getMeasuredWidth(), panelTop);
      for (int key = 0; key < 5; key++) {
        // Each key is centred in its fifth of the width; for example, width 500 puts key 2's
        // centre at 250. The top offset (4 - key) * 3dp drops key 0 by 12dp and leaves key 4 at
        // controlsTop.
        int keyLeft = Math.round(width * (key + 0.5f) / 5f) - keyButtons[key].getMeasuredWidth() / 2;
        placeView(keyButtons[key], keyLeft, controlsTop + dpToPx((4 - key) * 3f));
      }
      placeView(lowLabel, 0, controlsTop + dpToPx(66f));
      placeView(highLabel, width - highLabel.getMeasuredWidth(), controlsTop + dpToPx(66f));
      placeView(statusLabel, dpToPx(6f), panelBottom);
    } else {
      placeView(referenceButton, width / 4 - referenceButton.getMeasuredWidth() / 2, dpToPx(6f));
      placeView(ownButton, width * 3 / 4 - ownButton.getMeasuredWidth() / 2, dpToPx(28f));
      placeView(referenceLabel, 0, dpToPx(103f));
      placeView(ownLabel, width / 2, dpToPx(103f));
      for (int slot = 0; slot < slotButtons.length; slot++)
        placeView(slotButtons[slot], dpToPx(16f) + slot * slotButtons[slot].getMeasuredWidth(), panelTop);
      for (int key = 0; key < 5; key++) {
        int keyLeft = Math.round(width * (key + 0.5f) / 5f) - keyButtons[key].getMeasuredWidth() / 2;
        // The full layout uses the same staircase with 10dp steps, so key 0 sits 40dp below key 4.
        placeView(keyButtons[key], keyLeft, controlsTop + dpToPx((4 - key) * 10f));
      }
      placeView(lowLabel, 0, controlsTop + dpToPx(112f));
      placeView(highLabel, width - highLabel.getMeasuredWidth(), controlsTop + dpToPx(112f));
      placeView(statusLabel, dpToPx(10f), panelBottom);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Losing focus in guided mode ends the gesture and stops playback. The refresh then disables
    // the controls.
    if (guided) {
      windowFocused = hasWindowFocus;
      if (!hasWindowFocus) { cancelTouch(); controller.stop(); }
      refreshState();
    }
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // The drag overlay is drawn after the children, so it appears above the slot images.
    if (!dragging || selectedKey < 0) return;
    int slot = slotAt(dragX, dragY);
    if (slot >= 0) {
      View button = slotButtons[slot];
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dpToPx(3f));
      paint.setColor(0xff2d8060);
      canvas.drawRoundRect(button.getLeft() + dpToPx(4f), button.getTop(), button.getRight() - dpToPx(4f), button.getBottom(), dpToPx(14f), dpToPx(14f), paint);
      paint.setStyle(Paint.Style.FILL);
    }
    Drawable bird = new ResourceDrawable(getContext(), "v207:birds:" + selectedKey);
    // The dragged bird is drawn 60dp by 70dp, centred on the finger.
    bird.setBounds(Math.round(dragX - dpToPx(30f)), Math.round(dragY - dpToPx(35f)), Math.round(dragX + dpToPx(30f)), Math.round(dragY + dpToPx(35f)));
    bird.draw(canvas);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // super.dispatchTouchEvent is never called, so children never see touches. Pressed state,
    // dragging and clicks are all driven from here.
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // cancelTouch sets ignoreTouch, so it must be cleared again for the new gesture to proceed.
      cancelTouch();
      ignoreTouch = false;
      if (guided && (!windowFocused || detached)) return true;
      touchToken = stateKey();
      dragX = downX = event.getX();
      dragY = downY = event.getY();
      // Only enabled buttons can be pressed; if buttons overlap, the last match wins.
      for (View button : buttons) if (button.isEnabled() && isInside(button, downX, downY)) {
        pressedView = button;
        button.setPressed(true);
      }
      for (int key = 0; key < 5; key++) if (pressedView == keyButtons[key]) selectedKey = key;
      // Pressing a key stops ancestors from intercepting, so a scrolling parent cannot take over
      // the drag.
      if (selectedKey >= 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
      return true;
    }
    if (ignoreTouch) return true;
    if (guided) {
      if (!windowFocused || detached) { cancelTouch(); return true; }
      // In guided mode, a change in controller state during the gesture aborts it.
      if (touchToken != null && !touchToken.equals(stateKey())) { cancelTouch(); return true; }
    }
    // A second pointer, a cancel or a controller that is not ready ends the gesture. The exception
    // is a press on the reference button during playback, so the stop tap still works.
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
        || event.getPointerCount() > 1
        || !(canInteract() || pressedView == referenceButton && controller.isPlaying())) {
      cancelTouch();
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      double distance = Math.hypot(event.getX() - downX, event.getY() - downY);
      // Movement past the touch slop starts a drag from a key. From any other button it cancels
      // the press, so sliding off does not click.
      if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
        if (selectedKey >= 0 && canInteract()) {
          dragging = true;
          dragX = event.getX();
          dragY = event.getY();
          invalidate();
        } else cancelTouch();
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      // These values are copied before cancelTouch clears the fields they come from.
      View targetButton = pressedView;
      int key = selectedKey;
      int targetSlot = slotAt(event.getX(), event.getY());
      boolean moved = dragging;
      boolean inside = targetButton != null && isInside(targetButton, event.getX(), event.getY());
      cancelTouch();
      // A drop stores the key as the current choice and plays it only if moveBird accepts the
      // placement. A drag released outside every slot does nothing.
      if (moved && key >= 0 && targetSlot >= 0 && canInteract()) {
        selectedSlot = key;
        if (controller.moveBird(targetSlot, key)) controller.playBird(key);
        refreshState();
      } else if (!moved && inside && targetButton.isEnabled()) targetButton.performClick();
    }
    return true;
  }

  public final int slotAt(float x, float y) {
    // Returns the first slot that contains the point, or -1 when none does.
    for (int slot = 0; slot < slotButtons.length; slot++) if (isInside(slotButtons[slot], x, y)) return slot;
    return -1;
  }

  public void cancelTouch() {
    if (pressedView != null) pressedView.setPressed(false);
    pressedView = null;
    touchToken = null;
    selectedKey = -1;
    dragging = false;
    // ignoreTouch blocks the rest of the gesture. invalidate removes any drag overlay still on
    // screen.
    ignoreTouch = true;
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    invalidate();
  }

  public final float levelY(int level) {
    // Level 0 sits at 0.86 of the panel height and each level up subtracts 0.14, so level 4 sits
    // at 0.30. With panelHeight 104, level 2 gives 60.32. A negative level is clamped to the
    // level-0 height.
    return panelHeight * (0.86f - Math.max(0, level) * 0.14f);
  }

  /**
   * Draws a slot's content using the same height formula as levelY, but relative to its own
   * bounds. It shares the outer paint and restores style and path effect after the empty-slot
   * path.
   */
  public final class LevelDrawable extends Drawable {
    public final int level;
    public final Drawable birdDrawable;
    public LevelDrawable(int level) {
      this.level = level;
      birdDrawable = level >= 0 ? new ResourceDrawable(getContext(), "v207:birds:" + level) : null;
    }
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      float cx = bounds.exactCenterX();
      float y = bounds.top + bounds.height() * (0.86f - Math.max(0, level) * 0.14f);
      // An empty slot (negative level) shows a dashed circle at the centre of the slot instead of
      // a bird.
      if (birdDrawable == null) {
        paint.setColor(0xffbdc5a6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2f));
        paint.setPathEffect(new DashPathEffect(new float[] { dpToPx(5f), dpToPx(5f) }, 0));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), dpToPx(isCompact() ? 18f : 27f), paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        return;
      }
      paint.setColor(0xff956431);
      paint.setStrokeWidth(dpToPx(7f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      float branchHalf = isCompact() ? Math.min(dpToPx(23f), bounds.width() * 0.35f) : dpToPx(40f);
      canvas.drawLine(cx - branchHalf, y + dpToPx(4f), cx + branchHalf, y + dpToPx(4f), paint);
      float birdHalf = isCompact() ? Math.min(dpToPx(19f), bounds.width() * 0.3f) : dpToPx(30f);
      // The bird's bottom rests on the level height, just above the branch drawn 4dp lower.
      birdDrawable.setBounds(Math.round(cx - birdHalf), Math.round(y - dpToPx(isCompact() ? 30f : 66f)), Math.round(cx + birdHalf), Math.round(y));
      birdDrawable.draw(canvas);
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  public void refreshState() {
    // A gesture is dropped when interaction is no longer allowed, or in guided mode when the
    // controller state has moved on since ACTION_DOWN.
    if (!canInteract()) cancelTouch();
    else if (guided && touchToken != null && !touchToken.equals(stateKey())) cancelTouch();
    // The reference button stays enabled during playback even when the controller is not ready, so
    // playback can be stopped.
    referenceButton.setEnabled((canInteract() || controller.isPlaying()) && (!guided || windowFocused && !detached));
    ownButton.setEnabled(canInteract() && allSlotsSet());
    for (int slot = 0; slot < slotButtons.length; slot++) {
      int level = controller.values().optInt(slot);
      // Slot images are rebuilt on every refresh from the current values.
      slotButtons[slot].setImageDrawable(new LevelDrawable(level));
      slotButtons[slot].setEnabled(canInteract());
      slotButtons[slot].setContentDescription("第" + (slot + 1) + "个声音，" +
          (level < 0 ? "还没放小鸟" : new String[] { "低", "稍低", "中", "稍高", "高" }[level]));
    }
    for (int key = 0; key < 5; key++) {
      keyButtons[key].setEnabled(canInteract());
      keyButtons[key].setSelected(key == selectedSlot);
    }
    referenceLabel.setText(controller.isPlaying() ? "停止" : "听示范");
    // The status text is chosen in priority order: playing first, then reference not yet played.
    // Only guided mode goes on to check whether all slots are set.
    statusLabel.setText(guided ? (controller.isPlaying() ? "听一听高低变化" :
            !controller.isReferencePlayed() ? "先点猫头鹰，听示范" :
            allSlotsSet() ? "摆好啦，可以听听你的路线" : "拖小鸟到圆圈，也可以点选")
        : (controller.isPlaying() ? "听猫头鹰唱完。" :
            !controller.isReferencePlayed() ? "先听猫头鹰，再来摆。" : "选小鸟，再点左边或右边。"));
    invalidate();
  }
}
