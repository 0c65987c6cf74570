/*
 * Builds a stage panel: a header with a prompt and hear, read and stop buttons, a drawn board, a
 * hidden full-prompt text and a row for two-way choices. refreshState rebuilds the tappable action
 * views from the model's current node on every call, as icon buttons in the row when there are
 * exactly two actions and as markers on the board otherwise. Tapping an action that has a "to"
 * target starts a scheduled animation whose ticks set progress and redraw the board, performing
 * the action only at its end if token and session state are unchanged. The board's picture follows
 * currentState2 and sceneKind.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SafetyStageView extends ActionPanelLayout {
  private static final int BOARD_HEIGHT_DP = 220;
  public final SceneLayout model;
  public final String sceneKind;
  /**
   * Sprite slots 0 to 11, loaded once; motionIndex returns 0 to 8, so drawing by scene kind stays
   * inside the array.
   */
  public final Drawable[] sprites = new Drawable[12];
  public final TextView promptView;
  public final ImageButton hearButton;
  public final ImageButton readButton;
  public final ImageButton stopButton;
  public final BoardView board;
  public final TextView summaryView;
  public final LinearLayout actionRow;
  public final View[] actionViews = new View[2];
  /**
   * reset stops this scheduler, so a pending animation ends whenever the panel resets.
   */
  public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
  /**
   * Generation counter: reset and each new animation increase it, and scheduled ticks and
   * completions compare it with the value they captured, so stale ones do nothing.
   */
  public int token;
  public boolean animating;
  public boolean showingFull;
  /**
   * Index of the action being animated, or -1 when idle.
   */
  public int activeIndex = -1;
  /**
   * lastState and lastKey hold the path state and the session values string seen by the previous
   * refreshState; a change in either cancels the animation and collapses the full prompt.
   */
  public int lastState = -1;
  public String lastKey = "";
  /**
   * Animation position set by each scheduler tick and read by the board's drawing.
   */
  public float progress;

  public SafetyStageView(Context context, SceneLayout model) {
    super(context);
    this.model = model;
    sceneKind = model.config.optString("sceneKind379");
    setTag("safety379-stage");
    for (int i = 0; i < 12; i++) {
      sprites[i] = new ResourceDrawable(context, "v379:" + i);
    }
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    promptView = createLabel("点图来试试", 12);
    header.addView(promptView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    hearButton =
        createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s379-hear", model::speakPrompt);
    readButton = createActionButton(
        ForestActionIcon.ForestAction.READ, "查看完整任务", "s379-read", () -> showingFull = !showingFull);
    stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s379-stop", this::reset);
    for (ImageButton button : new ImageButton[] {hearButton, readButton, stopButton}) {
      header.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
    }
    addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    board = new BoardView(context);
    board.setTag("s379-board");
    // refreshState shrinks this height to 145 dp while two choice buttons are shown below the
    // board.
    addView(board, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(BOARD_HEIGHT_DP)));
    summaryView = createLabel("", 15);
    addView(summaryView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    actionRow = new LinearLayout(context);
    addView(actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Runs last, because it fills the labels and builds the action views inside the children
    // created above.
    refreshState();
  }

  @Override public boolean isActionable() {
    // Interaction needs an interactive session and window focus, so losing focus blocks taps as
    // well.
    return model != null && model.session.isInteractive() && model.windowFocused;
  }

  @Override public View getResizableView() {
    return board;
  }

  @Override public Object currentState() {
    // The returned object is compared both by identity and by its string form to detect state
    // changes during an animation.
    return model.session.values();
  }

  @Override public void onDetachedFromWindow() {
    // Bumping the token here means an animation still pending at detach never performs its action.
    reset();
    super.onDetachedFromWindow();
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) reset();
    refreshState();
  }

  @Override public void refreshState() {
    int pathState = currentState2();
    String key = currentState().toString();
    // onActionClicked calls this while state is unchanged, so this branch does not cancel the
    // animation it has just started.
    if (pathState != lastState || !key.equals(lastKey)) {
      reset();
      lastState = pathState;
      lastKey = key;
      showingFull = false;
    }
    boolean enabled = canInteract() && !animating && !model.isPlaying();
    int actions = actionCount();
    // Prompt order: animating shows the observe text, no actions shows the done text, one action
    // shows its first label, more show the choose text.
    promptView.setText(animating ? "观察变化" : actions == 0 ? "点做好了" : actions == 1
        ? model.currentNode().optJSONArray("labels379").optString(0) : "点图选择");
    hearButton.setEnabled(enabled);
    readButton.setEnabled(enabled);
    // INVISIBLE rather than GONE keeps the stop button's space in the header, so the other buttons
    // don't shift when an animation starts.
    stopButton.setVisibility(animating ? View.VISIBLE : View.INVISIBLE);
    stopButton.setEnabled(canInteract() && animating);
    summaryView.setText(model.getPrompt());
    summaryView.setVisibility(showingFull ? View.VISIBLE : View.GONE);
    board.setVisibility(showingFull ? View.GONE : View.VISIBLE);
    board.getLayoutParams().height = dpToPx(actions == 2 ? 145 : BOARD_HEIGHT_DP);
    actionRow.setVisibility(showingFull || actions != 2 ? View.GONE : View.VISIBLE);
    // Every call discards the previous action views and builds new ones, so listeners and enabled
    // flags always reflect the current node.
    actionRow.removeAllViews();
    board.removeAllViews();
    for (int i = 0; i < 2; i++) {
      // Slots past the action count are cleared, so BoardView.onLayout finds only current markers.
      actionViews[i] = null;
      if (i >= actions) continue;
      String label = model.currentNode().optJSONArray("labels379").optString(i);
      final View target;
      if (actions == 2) {
        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(buildStateBackground());
        button.addView(new ActionIconView(getContext(), i), new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(76)));
        TextView text = createLabel(label, 14);
        text.setMinHeight(dpToPx(48));
        button.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
        actionRow.addView(button, lp);
        target = button;
      } else {
        TextView marker = createLabel("", 13);
        marker.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        marker.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
        // The 84×78 dp size matches the size BoardView.onLayout measures and places markers at.
        board.addView(marker, new FrameLayout.LayoutParams(dpToPx(84), dpToPx(78)));
        target = marker;
      }
      target.setTag("s379-action:" + i);
      // The spoken description comes from the action's own "label", separate from the visible
      // labels379 text.
      target.setContentDescription(actionAt(i).optString("label"));
      target.setFocusable(true);
      target.setEnabled(enabled);
      final int index = i;
      target.setOnClickListener(clicked -> {
        // Checked again on click, because interaction can be lost after the views were built.
        if (canInteract() && clicked.isEnabled()) onActionClicked(index);
      });
      actionViews[i] = target;
    }
    board.setContentDescription(model.getPrompt());
    board.requestLayout();
    board.invalidate();
  }

  public JSONObject nodeAt(int index) {
    return model.config.optJSONArray("nodes").optJSONObject(index);
  }

  public JSONObject actionAt(int index) {
    return model.currentNode().optJSONArray("actions").optJSONObject(index);
  }

  /**
   * Increasing token invalidates any scheduled ticks and completion before the scheduler is
   * stopped.
   */
  public void reset() {
    token++;
    animating = false;
    activeIndex = -1;
    progress = 0f;
    scheduler.stop();
    clearPress();
  }

  public void onActionClicked(final int index) {
    if (!canInteract() || animating || model.isPlaying()) return;
    // Taps on a terminal node are ignored.
    if (model.currentNode().optBoolean("terminal")) return;
    int to = actionAt(index).optInt("to", -1);
    // An action without a "to" target (optInt gives -1) is performed at once, with no animation.
    if (to < 0) {
      model.performAction(index);
      refreshState();
      return;
    }
    animating = true;
    activeIndex = index;
    progress = 0f;
    // The captured id lets ticks and the completion tell whether a reset or a newer tap has
    // replaced this animation.
    final int id = ++token;
    // Both the values object and its string are captured, so the action is dropped if the session
    // swaps its values object or if their content changes during the animation.
    final Object value = currentState();
    final String key = value.toString();
    // Redraws with animating set: the observe prompt, disabled buttons and a visible stop button.
    refreshState();
    scheduler.schedule(1200,
        current -> applyProgress(this, id, value, key, current),
        () -> {
      // A newer animation or a reset has taken over.
      if (id != token) return;
      // Increased before finishing so that any late tick from this run fails the token check in
      // applyProgress.
      token++;
      animating = false;
      if (!canInteract() || value != currentState() || !key.equals(currentState().toString())) {
        activeIndex = -1;
        progress = 0f;
        refreshState();
        return;
      }
      // The refreshState that follows sees the new state, resets, and rebuilds the views for the
      // next node.
      model.performAction(index);
      activeIndex = -1;
      progress = 0f;
      refreshState();
      }
    );
  }

  public int actionCount() {
    JSONArray array = model.currentNode().optJSONArray("actions");
    // A node without an "actions" array counts as zero actions, which shows the done prompt and no
    // targets.
    return array == null ? 0 : array.length();
  }

  public int currentState2() {
    // Path state index used by the board's drawing thresholds and by slotPositions.
    return SceneLayout.endNodeIndex(model.config, model.session.values());
  }

  public String currentMotion() {
    // While animating, the motion is the tapped action's; when idle with exactly one action, it is
    // that action's; otherwise "choose", which matches none of the motions the board checks.
    int index;
    if (animating) {
      index = activeIndex;
    } else if (actionCount() != 1) {
      return "choose";
    } else {
      index = 0;
    }
    return actionAt(index).optString("motion379");
  }

  /**
   * Maps a scene kind to a sprite slot, e.g. "rail" gives 6; any other kind, including "review",
   * gives the generic slot 8.
   */
  public static int motionIndex(String kind) {
    switch (kind) {
      case "smoke": return 0;
      case "blue": return 1;
      case "unwell": return 2;
      case "sound": return 3;
      case "cable": return 4;
      case "pond": return 5;
      case "rail": return 6;
      case "puddle": return 7;
      default: return 8;
    }
  }

  public static void applyProgress(
      SafetyStageView view, int expected, Object value, String key, Float p) {
    // A tick is dropped when its animation has been replaced, interaction is lost or the session
    // state has changed, so a stale run cannot move progress.
    if (expected != view.token || !view.canInteract() || value != view.currentState()
        || !key.equals(view.currentState().toString())) {
      return;
    }
    view.progress = p;
    // Only the board is invalidated, since the header and action views don't depend on progress.
    view.board.invalidate();
  }

  public void drawSprite(Canvas canvas, int index, float cx, float cy, float sw, float sh) {
    Drawable sprite = sprites[index];
    // Centers the sprite on (cx, cy) with size sw×sh; for cx 100 and sw 50 the bounds run from 75
    // to 125. Bounds are set on every call because one drawable per slot serves all draws.
    sprite.setBounds(Math.round(cx - sw / 2), Math.round(cy - sh / 2),
        Math.round(cx + sw / 2), Math.round(cy + sh / 2));
    sprite.draw(canvas);
  }

  public final class BoardView extends FrameLayout {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BoardView(Context context) {
      super(context);
      setWillNotDraw(false);
    }

    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
      // Replaces FrameLayout's layout: only markers that belong to this board are placed, at a
      // fractional slot position and clamped inside the board.
      for (View view : actionViews) {
        if (view == null || view.getParent() != this) continue;
        int w = dpToPx(84);
        int h = dpToPx(78);
        float[] pos = slotPositions();
        int left = Math.round(pos[0] * getWidth()) - w / 2;
        int top = Math.round(pos[1] * getHeight()) - h / 2;
        // On a 400 px wide board at density 1, slot x .21 gives center 84 and left 42, and the
        // clamp keeps left between 0 and 316.
        left = Math.max(0, Math.min(getWidth() - w, left));
        top = Math.max(0, Math.min(getHeight() - h, top));
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(left, top, left + w, top + h);
      }
    }

    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // All positions are fractions of the board size, so the picture scales with the height
      // refreshState sets.
      float w = getWidth();
      float h = getHeight();
      int state = currentState2();
      paint.setColor(0xfff0efdb);
      canvas.drawRoundRect(new RectF(w * .02f, h * .02f, w * .98f, h * .97f), dpToPx(15), dpToPx(15), paint);
      paint.setColor(0xffc3e2e9);
      canvas.drawOval(new RectF(w * .07f, h * .74f, w * .37f, h * .90f), paint);
      if (state >= 1 || animating && currentMotion().equals("safe")) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff528797);
        paint.setStrokeWidth(dpToPx(2));
        // During a "safe" motion the ring grows by progress × .012 on each side; at progress .5
        // its left edge moves from .07w to .064w.
        float breath = animating && currentMotion().equals("safe")
            ? progress * .012f : 0f;
        canvas.drawOval(new RectF(
            (.07f - breath) * w, (.74f - breath) * h,
            (.37f + breath) * w, (.90f + breath) * h), paint);
        // The paint is shared by every draw call, so each stroked shape puts the style back to
        // FILL.
        paint.setStyle(Paint.Style.FILL);
      }
      if (sceneKind.equals("blue")) {
        drawSprite(canvas, 1, w * .12f, h * .32f, w * .22f, h * .39f);
        drawSprite(canvas, 8, w * .79f, h * .58f, w * .35f, h * .66f);
        drawLabel(canvas, "？", .79f, .56f);
      } else if (sceneKind.equals("review")) {
        drawSprite(canvas, 8, w * .79f, h * .58f, w * .36f, h * .64f);
        drawSprite(canvas, 9, w * .75f, h * .51f, w * .08f, h * .16f);
        drawSprite(canvas, 10, w * .83f, h * .51f, w * .10f, h * .16f);
        drawSprite(canvas, 11, w * .79f, h * .64f, w * .10f, h * .09f);
      } else {
        drawSprite(canvas, motionIndex(sceneKind), w * .77f, h * .59f, w * .43f, h * .75f);
      }
      drawSprite(canvas, 9, w * .21f, h * .59f, w * .20f, h * .59f);
      // save and restore limit the rotation to the sprite drawn in between.
      canvas.save();
      if (animating && (currentMotion().equals("helper") || currentMotion().equals("wait"))) {
        // The sine makes the tilt 0 at progress 0 and 1 and −5 degrees at .5, a single nod.
        float angle = (float) Math.sin(progress * Math.PI) * -5f;
        canvas.rotate(angle, w * .46f, h * .20f);
      }
      drawSprite(canvas, 10, w * .46f, h * .23f, w * .21f, h * .38f);
      canvas.restore();
      drawLabel(canvas, "已确认的小熊", .45f, .49f);
      drawLabel(canvas, "安全点", .21f, .97f);
      if (state >= 2) {
        // The carried sprite moves from (.42, .65) toward (.46, .24): with the send motion it
        // follows progress, otherwise it rests at the start in state 2 and at the end from state
        // 3; send .5 gives (.44, .445).
        float send = animating && currentMotion().equals("send") ? progress : state >= 3 ? 1f : 0f;
        float sx = .42f + send * .04f;
        float sy = .65f - send * .41f;
        // The carried sprite is drawn only in states 2 and 3; in state 2 a small scene sprite
        // rides on it.
        if (state <= 3) {
          drawSprite(canvas, 11, w * sx, h * sy, w * .19f, h * .17f);
          if (state == 2) drawSprite(canvas, motionIndex(sceneKind), w * sx, h * sy, w * .07f, h * .10f);
        }
      }
      if (state >= 3) drawArrow(canvas, w * .55f, h * .20f, dpToPx(13));
      if (state >= 4 || animating && currentMotion().equals("known")) {
        paint.setColor(0xff608c76);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        // The highlight frame goes around the left sprite for the "blue" scene and around the
        // right scene sprite otherwise.
        RectF face = sceneKind.equals("blue")
            ? new RectF(w * .02f, h * .10f, w * .23f, h * .55f)
            : new RectF(w * .62f, h * .18f, w * .92f, h * .80f);
        canvas.drawRoundRect(face, dpToPx(8), dpToPx(8), paint);
        paint.setStyle(Paint.Style.FILL);
      }
      if (state == 5) {
        drawArrow(canvas, w * .22f, h * .82f, dpToPx(12));
        drawLabel(canvas, "求助已送达", .72f, .94f);
      }
      // Only drawn when idle with one action; the 29 dp half-size gives a 58 dp square centered on
      // the same slot the marker is laid out at.
      if (actionCount() == 1 && !animating) {
        // Dashed outline around the single tap target.
        float[] slot = slotPositions();
        float sx = slot[0] * w;
        float sy = slot[1] * h;
        paint.setColor(0xff5c9576);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1.4f));
        paint.setPathEffect(new DashPathEffect(new float[] {dpToPx(4), dpToPx(4)}, 0));
        float half = dpToPx(29);
        canvas.drawRoundRect(new RectF(sx - half, sy - half, sx + half, sy + half),
            dpToPx(12), dpToPx(12), paint);
        // The dash effect is cleared so later strokes from the shared paint are solid.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
      }
    }

    public float[] slotPositions() {
      // In state 2 the slot sits where the carried sprite starts, (.42, .65).
      return currentState2() == 2
          ? new float[] {.42f, .65f}
          : new float[] {.21f, .71f};
    }

    public void drawArrow(Canvas canvas, float x, float y, float size) {
      paint.setColor(0xff42795f);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dpToPx(2.5f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      Path path = new Path();
      // Three points draw a check mark centered on (x, y) and scaled by size.
      path.moveTo(x - size * .5f, y);
      path.lineTo(x - size * .1f, y + size * .35f);
      path.lineTo(x + size * .5f, y - size * .40f);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    public void drawLabel(Canvas canvas, String text, float ratioX, float ratioY) {
      paint.setColor(0xff665031);
      paint.setStyle(Paint.Style.FILL);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextSize(dpToPx(11));
      // The text is centered horizontally on the fractional x, with its baseline at the fractional
      // y.
      canvas.drawText(text, ratioX * getWidth(), ratioY * getHeight(), paint);
    }
  }

  public final class ActionIconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int iconIndex;

    public ActionIconView(Context context, int index) {
      super(context);
      iconIndex = index;
      // Hidden from accessibility because the enclosing button already carries the action's
      // description.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public void onDraw(Canvas canvas) {
      // The picture is chosen by this slot's entry in the current node's icons379; an unrecognized
      // entry draws the last branch.
      String icon = model.currentNode().optJSONArray("icons379").optString(iconIndex);
      float w = getWidth();
      float h = getHeight();
      if (icon.equals("safe")) {
        paint.setColor(0xffc3e2e9);
        canvas.drawOval(new RectF(w * .15f, h * .76f, w * .85f, h * .95f), paint);
        drawSprite(canvas, 9, w * .50f, h * .49f, w * .40f, h * .88f);
      } else if (icon.equals("helper")) {
        drawSprite(canvas, 10, w * .50f, h * .49f, w * .55f, h * .96f);
      } else if (icon.equals("known")) {
        if (sceneKind.equals("blue")) {
          drawSprite(canvas, 1, w * .50f, h * .50f, w * .58f, h * .95f);
        } else {
          int warningKind = motionIndex(sceneKind);
          float castX = w * .67f;
          float parentY = h * .50f;
          drawSprite(canvas, warningKind, castX, parentY, w * .52f, h * .91f);
          drawSprite(canvas, 9, w * .20f, parentY, w * .23f, h * .80f);
          paint.setColor(0xff629384);
          paint.setStrokeWidth(dpToPx(2));
          canvas.drawLine(w * .32f, h * .75f, w * .46f, h * .75f, paint);
        }
      } else if (icon.equals("guess")) {
        drawSprite(canvas, 11, w * .50f, h * .50f, w * .62f, h * .85f);
        paint.setColor(0xff84694c);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dpToPx(25));
        canvas.drawText("？", w * .50f, h * .59f, paint);
      } else {
        drawSprite(canvas, 9, w * .19f, h * .50f, w * .24f, h * .78f);
        // "blue" and "review" use the generic slot 8 here rather than their motionIndex result.
        drawSprite(canvas, sceneKind.equals("blue") || sceneKind.equals("review") ? 8 : motionIndex(sceneKind),
            w * .75f, h * .50f, w * .44f, h * .87f);
        paint.setColor(0xff967958);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        // A line with an arrowhead points from the left sprite toward the right one.
        Path about = new Path();
        about.moveTo(w * .34f, h * .50f);
        about.lineTo(w * .52f, h * .50f);
        about.moveTo(w * .45f, h * .40f);
        about.lineTo(w * .53f, h * .50f);
        about.lineTo(w * .45f, h * .60f);
        canvas.drawPath(about, paint);
        paint.setStyle(Paint.Style.FILL);
      }
    }
  }
}
