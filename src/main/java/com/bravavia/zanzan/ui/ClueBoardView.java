/*
 * Builds a clue-matching puzzle board from the host's config JSON. It has a shelf of object
 * pictures, a two-column grid of feature toggles, and a response panel with found pictures and an
 * edit button. Every tap goes through bindAction, which forwards to host methods (selectObject,
 * selectTarget, toggleFeature, submitAccusation) only while the host is interactive. updateState
 * then reads host.session.values() to set visibility, selection and enablement: slot 0 is an
 * object bitmask, 1 a target index, 2 a feature bitmask, 3 a done flag and 4 a found bitmask.
 * PictureCell and ClueDrawable paint the pictures and feature icons.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are built once in the constructor and never rebuilt, so config changes after construction
 * are not reflected; only updateState changes them later.
 */
public final class ClueBoardView extends LinearLayout {
  public final PuzzleHost host;
  public final int gap;
  public final int touchSize;
  public final TextView stepLabel;
  public final LinearLayout shelf;
  public final PictureCell[] pictures;
  public final LinearLayout features;
  public final TextView[] featureViews;
  public final LinearLayout response;
  public final TextView responseText;
  public final PictureCell[] foundPictures;
  public final TextView editButton;
  /**
   * Stays null until attachOverlay is called, which is why updateState checks it before toggling
   * visibility.
   */
  public View overlay;

  public ClueBoardView(Context context, PuzzleHost host) {
    super(context);
    this.host = host;
    setOrientation(VERTICAL);
    setTag("cl-picture-board");
    gap = host.dimenPixels(R.dimen.zz_game_gap);
    touchSize = host.dimenPixels(R.dimen.zz_cl61_touch);
    stepLabel = newLabel();
    stepLabel.setTag("cl-step");
    addView(stepLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    // The config must contain an "objects" array, because optJSONArray gives null when the key is
    // missing and length() would then throw; pictures and foundPictures get one slot per object.
    JSONArray objects = host.config.optJSONArray("objects");
    pictures = new PictureCell[objects.length()];
    foundPictures = new PictureCell[objects.length()];
    shelf = new LinearLayout(context);
    shelf.setTag("cl-shelf");
    addView(shelf, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    for (int i = 0; i < objects.length(); i++) {
      final int index = i;
      pictures[i] = new PictureCell(context, objects.optJSONObject(i), true, i);
      pictures[i].setTag("cl-picture:" + i);
      LayoutParams params = new LayoutParams(0, host.dimenPixels(R.dimen.zz_cl61_picture), 1f);
      params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
      shelf.addView(pictures[i], params);
      bindAction(pictures[i], () -> {
        // Once the object mask equals the all-objects mask the board is in review. Tapping the
        // picture already chosen as target calls selectObject, and any other picture becomes the
        // new target; before review every tap calls selectObject.
        if (host.session.values().optInt(0) == PuzzleHost.allObjectsMask(host.config)) {
          if (host.session.values().optInt(1) == index) {
            host.selectObject(index);
          } else {
            host.selectTarget(index);
          }
        } else {
          host.selectObject(index);
        }
      });
    }
    features = new LinearLayout(context);
    features.setOrientation(VERTICAL);
    addView(features, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    JSONArray featureArray = host.config.optJSONArray("features");
    featureViews = new TextView[featureArray.length()];
    // Features are laid out two per row, so five features give rows {0,1}, {2,3} and {4}, and the
    // lone last feature fills its row through weight 1.
    for (int start = 0; start < featureArray.length(); start += 2) {
      LinearLayout row = new LinearLayout(context);
      features.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      for (int i = start; i < start + 2 && i < featureArray.length(); i++) {
        JSONObject item = featureArray.optJSONObject(i);
        TextView feature = newLabel();
        featureViews[i] = feature;
        final int value = i;
        feature.setTag("cl-feature:" + i);
        // The visual label falls back to the plain text, while the content description always uses
        // the plain text.
        feature.setText(item.optString("visualLabel245", item.optString("text")));
        feature.setContentDescription(item.optString("text"));
        feature.setMaxLines(2);
        feature.setGravity(Gravity.CENTER_VERTICAL);
        feature.setMinHeight(touchSize);
        feature.setBackground(new SelectionCardDrawable(feature, false));
        Drawable icon = new ClueDrawable(item.optString("visualFeature245"));
        // The icon is 72% of the touch size, so a 48px touch size gives round(34.56) = 35px
        // square.
        int side = Math.round(touchSize * 0.72f);
        icon.setBounds(0, 0, side, side);
        feature.setCompoundDrawablesRelative(icon, null, null, null);
        feature.setCompoundDrawablePadding(gap / 2);
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
        row.addView(feature, params);
        // The index captured here is the feature's bit position, matching the bit that updateState
        // tests in slot 2.
        bindAction(feature, () -> host.toggleFeature(value));
      }
    }

    response = new LinearLayout(context);
    response.setOrientation(VERTICAL);
    response.setTag("cl-response");
    addView(response, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    responseText = newLabel();
    response.addView(responseText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LinearLayout found = new LinearLayout(context);
    found.setTag("cl-found");
    response.addView(found, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // The found row mirrors the shelf with one non-interactive cell per object; it is hidden from
    // accessibility so the shelf pictures are not announced twice.
    for (int i = 0; i < foundPictures.length; i++) {
      foundPictures[i] = new PictureCell(context, objects.optJSONObject(i), false, i);
      foundPictures[i].setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      found.addView(foundPictures[i], new LayoutParams(0, host.dimenPixels(R.dimen.zz_cl61_picture), 1f));
    }
    editButton = newLabel();
    editButton.setText(host.config.optString("visualEdit245"));
    editButton.setTag("cl-edit");
    editButton.setGravity(Gravity.CENTER);
    editButton.setMinHeight(touchSize);
    editButton.setBackground(new SelectionCardDrawable(editButton, false));
    bindAction(editButton, host::submitAccusation);
    response.addView(editButton, new LayoutParams(LayoutParams.MATCH_PARENT, touchSize));
  }

  /**
   * Both listeners are installed: the click listener covers keyboard and accessibility clicks, and
   * the touch listener turns raw touches into clicks. The guard in the click listener is
   * re-checked for clicks fired from the touch path too.
   */
  public final void bindAction(View view, Runnable action) {
    view.setFocusable(true);
    view.setOnClickListener(value -> {
      if (host.isInteractive() && value.isEnabled() && value.getVisibility() == View.VISIBLE) {
        action.run();
      }
    });
    TapGestureTracker tracker = new TapGestureTracker(view);
    // Session state at touch-down; a tap is dropped if the state changes mid-gesture.
    final String[] pressState = {null};
    view.setOnTouchListener((value, event) -> {
      int action2 = event.getActionMasked();
      if (action2 == MotionEvent.ACTION_DOWN) {
        // The whole values array is snapshotted as a string on touch-down, so any change to the
        // session during the gesture is detected by plain string comparison.
        pressState[0] = host.session.values().toString();
      }
      // A non-interactive host or a changed session cancels the gesture and clears the pressed
      // look. The event is still consumed, so the view's default touch handling never runs.
      if (!host.isInteractive() || !host.session.values().toString().equals(pressState[0])) {
        tracker.cancelTap();
        value.setPressed(false);
        return true;
      }
      boolean tap = tracker.handleTouch(event);
      // Only the down event shows the pressed state; move, up and cancel all clear it, so the
      // highlight lasts just while the finger first lands.
      value.setPressed(action2 == MotionEvent.ACTION_DOWN);
      if (tap) {
        // performClick goes through the click listener above, which applies the interactive,
        // enabled and visible checks again before running the action.
        value.performClick();
      }
      return true;
    });
  }

  /**
   * The overlay is inserted directly above the response panel at half the touch size in height;
   * only the most recent view is remembered in the overlay field.
   */
  public void attachOverlay(View value) {
    overlay = value;
    addView(value, indexOfChild(response), new LayoutParams(LayoutParams.MATCH_PARENT,
        touchSize / 2));
  }

  public final TextView newLabel() {
    TextView text = host.makeLabel("");
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimension(R.dimen.zz_game_small_text));
    return text;
  }

  /**
   * Derives every view's state from the session values array and the overlayVisible flag alone. It
   * is meant to be called after each session change, since the touch and click handlers do not
   * refresh views themselves.
   */
  public void updateState(boolean overlayVisible) {
    JSONArray values = host.session.values();
    int mask = values.optInt(0);
    boolean review = mask == PuzzleHost.allObjectsMask(host.config);
    boolean target = values.optInt(1) >= 0;
    boolean interactive = host.isInteractive();
    // The stage index picks the step text: 0 before review, 1 in review with no target (slot 1
    // negative), 2 in review with a target chosen.
    int stageIndex = review ? target ? 2 : 1 : 0;
    boolean done = values.optInt(3) == 1;
    stepLabel.setText(host.config.optJSONArray("visualStages245").optString(stageIndex));
    // The step prompt hides once a target is picked or the round is done; features then take over
    // the screen.
    stepLabel.setVisibility(!done && !target ? View.VISIBLE : View.GONE);
    shelf.setVisibility(done ? View.GONE : View.VISIBLE);
    for (int i = 0; i < pictures.length; i++) {
      pictures[i].setEnabled(interactive);
      pictures[i].setSelected(target && values.optInt(1) == i);
      // Before review, pictures announce their description; in review they announce their name.
      pictures[i].setContentDescription(host.config.optJSONArray("objects")
          .optJSONObject(i).optString(review ? "name" : "description"));
      pictures[i].invalidate();
    }
    features.setVisibility(target && !done ? View.VISIBLE : View.GONE);
    for (int i = 0; i < featureViews.length; i++) {
      featureViews[i].setEnabled(interactive && target && !done);
      // Feature i is shown as selected when bit i of slot 2 is set, so a value of 5 selects
      // features 0 and 2.
      featureViews[i].setSelected((values.optInt(2) & (1 << i)) != 0);
    }
    if (overlay != null) {
      overlay.setVisibility(overlayVisible ? View.VISIBLE : View.GONE);
    }
    response.setVisibility(done ? View.VISIBLE : View.GONE);
    if (done) {
      responseText.setText(host.getResponseText());
      for (int i = 0; i < foundPictures.length; i++) {
        // A found picture is visible only when its bit is set in slot 4. The found row is
        // refreshed only while done, so it keeps its last state otherwise.
        foundPictures[i].setVisibility((values.optInt(4) & (1 << i)) != 0
            ? View.VISIBLE : View.GONE);
      }
    }
    editButton.setEnabled(interactive && done);
    // With a target chosen and the round not done, every shelf picture's layout height is set to
    // twice the touch size.
    if (target && !done) {
      for (PictureCell picture : pictures) {
        picture.getLayoutParams().height = touchSize * 2;
      }
    }
  }

  /**
   * Cells are drawn by hand: the selected or pressed state changes the frame, and the session mask
   * adds a check badge.
   */
  public final class PictureCell extends View {
    public final boolean interactive;
    public final int index;
    public final Drawable picture;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PictureCell(Context context, JSONObject object, boolean interactive, int index) {
      super(context);
      this.interactive = interactive;
      this.index = index;
      picture = new ResourceDrawable(context, object.optString("picture245"));
    }

    @Override public void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      paint.setColor(getContext().getColor(R.color.zz_game_paper));
      paint.setStyle(Paint.Style.FILL);
      // The paper fill and the frame both use a 2px inset and corner radius gap, so the border
      // stroke sits exactly on the fill's edge.
      canvas.drawRoundRect(2, 2, width - 2, height - 2, gap, gap, paint);
      picture.setBounds(gap, gap, (int) width - gap, (int) height - gap);
      picture.draw(canvas);
      paint.setStyle(Paint.Style.STROKE);
      // Selected or pressed cells get a green frame 0.4 × gap wide; others get a thinner 0.12 ×
      // gap edge colour.
      paint.setStrokeWidth(isSelected() || isPressed() ? gap * 0.4f : gap * 0.12f);
      paint.setColor(getContext().getColor(isSelected() || isPressed()
          ? R.color.zz_fg_green : R.color.zz_joy_edge));
      canvas.drawRoundRect(2, 2, width - 2, height - 2, gap, gap, paint);
      paint.setStyle(Paint.Style.FILL);
      // Only shelf cells (interactive true) draw the check, and only when the object's bit is set
      // in slot 0. Found-row cells never show it.
      if (interactive && (host.session.values().optInt(0) & (1 << index)) != 0) {
        // The badge radius is 20% of the touch size. With touchSize 100 and gap 8, it is a
        // radius-20 circle centred at (width − 24, 24) near the top-right corner.
        float check = touchSize * 0.2f;
        paint.setColor(getContext().getColor(R.color.zz_fg_green));
        canvas.drawCircle(width - check - gap / 2, check + gap / 2, check, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(check * 0.2f);
        android.graphics.Path mark = new android.graphics.Path();
        mark.moveTo(width - check * 1.6f - gap / 2, check + gap / 2);
        mark.lineTo(width - check * 1.1f - gap / 2, check * 1.4f + gap / 2);
        mark.lineTo(width - check * 0.4f - gap / 2, check * 0.6f + gap / 2);
        canvas.drawPath(mark, paint);
        paint.setStyle(Paint.Style.FILL);
      }
    }
  }

  /**
   * Draws a feature icon by its kind string. Some kinds are painted as vector shapes and every
   * other kind uses a sprite picture.
   */
  public final class ClueDrawable extends Drawable {
    public final String kind;
    public final Drawable fallback;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ClueDrawable(String kind) {
      this.kind = kind;
      // The variant number only forms the sprite resource name, e.g. "handle" → "v245:clue:3",
      // with unlisted kinds using 7. The sprite is built for every kind even if draw never uses
      // it.
      int variant = kind.equals("handle") ? 3 : kind.equals("nohandle") ? 4
          : kind.equals("cloth") || kind.equals("fringe") ? 6 : kind.equals("longleaf") ? 8
              : kind.equals("pages") ? 2 : 7;
      fallback = new ResourceDrawable(getContext(), "v245:clue:" + variant);
    }

    /**
     * Shapes are authored in a 100×100 space that is translated and scaled onto the bounds, so
     * 35×35 bounds scale by 0.35. The canvas is saved and restored so this transform does not leak
     * to the caller.
     */
    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      int checkpoint = canvas.save();
      canvas.translate(bounds.left, bounds.top);
      canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(getContext().getColor(R.color.zz_fg_green));
      if (kind.equals("round")) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        canvas.drawCircle(50, 50, 33, paint);
      } else if (kind.equals("wheel")) {
        paint.setColor(0xff35443d);
        canvas.drawCircle(50, 50, 37, paint);
        paint.setColor(0xffdedacb);
        canvas.drawCircle(50, 50, 24, paint);
        paint.setColor(0xff35443d);
        canvas.drawCircle(50, 50, 7, paint);
        paint.setStrokeWidth(4);
        // Six spokes are drawn 60° apart with length 23, just inside the inner disc of radius 24,
        // over the hub.
        for (int i = 0; i < 6; i++) {
          double angle = i * Math.PI / 3;
          canvas.drawLine(50, 50, (float) (50 + Math.cos(angle) * 23),
              (float) (50 + Math.sin(angle) * 23), paint);
        }
      } else if (kind.equals("water")) {
        paint.setColor(0xff388eae);
        android.graphics.Path drop = new android.graphics.Path();
        drop.moveTo(50, 10);
        drop.cubicTo(95, 60, 85, 88, 50, 88);
        drop.cubicTo(15, 88, 5, 60, 50, 10);
        canvas.drawPath(drop, paint);
      } else if (kind.equals("lift")) {
        paint.setStrokeWidth(7);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(50, 73, 50, 20, paint);
        canvas.drawLine(50, 20, 30, 40, paint);
        canvas.drawLine(50, 20, 70, 40, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(22, 70, 78, 92, 6, 6, paint);
      } else if (kind.equals("red") || kind.equals("blue") || kind.equals("yellow")) {
        paint.setColor(kind.equals("red") ? 0xffdf6248 : kind.equals("blue")
            ? 0xff388eae : 0xffdda42e);
        canvas.drawCircle(50, 50, 34, paint);
      } else {
        // Other kinds use the sprite clue picture, with an optional overlay mark.
        fallback.setBounds(5, 5, 95, 95);
        fallback.draw(canvas);
        if (kind.equals("smooth")) {
          paint.setColor(0xff19452e);
          paint.setStrokeWidth(4);
          paint.setStyle(Paint.Style.STROKE);
          canvas.drawArc(10, 10, 90, 90, 15, 145, false, paint);
        }
        if (kind.equals("nohandle")) {
          paint.setColor(0xffb94b39);
          paint.setStrokeWidth(6);
          canvas.drawLine(76, 15, 92, 31, paint);
          canvas.drawLine(92, 15, 76, 31, paint);
        }
      }
      canvas.restoreToCount(checkpoint);
    }

    /**
     * Alpha and colour filter apply to this drawable's paint, which every vector shape and overlay
     * mark uses.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(android.graphics.ColorFilter filter) {
      paint.setColorFilter(filter);
    }
    /**
     * Reported as translucent because the shapes leave the corners of the bounds unpainted.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
