/*
 * Builds an interactive language-lesson panel: a header with hear, read and stop buttons, a drawn
 * board, a text view for the full task, and a row of choice cards, all driven by the shared
 * SceneLayout's current node and session values. refreshState rebuilds the tappable action views
 * whenever state, focus or animation changes, and choose either performs an action at once or
 * plays a 1200 ms animation through the scheduler before performing it. A token counter ties each
 * scheduled animation to its start, so reset or a newer choice makes older callbacks do nothing.
 * BoardView draws the scene for the configured kind through SceneCanvas, which maps fractions of
 * the view's width and height to pixels.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LanguageStageView extends ActionPanelLayout {
  public final SceneLayout state;
  public final String kind;
  public final ImageButton hearButton;
  public final ImageButton readButton;
  public final ImageButton stopButton;
  public final BoardView board;
  public final TextView fullText;
  public final LinearLayout choiceRow;
  public final TextView prompt;
  /**
   * At most two tappable views, rebuilt on each refreshState; slots at or beyond optionCount stay
   * null, and BoardView.onLayout positions only those whose parent is the board.
   */
  public final View[] actionViews = new View[2];
  /**
   * Twelve tiles, indexed the same way as the size table in drawTile, so drawSprite indices must
   * stay within 0..11.
   */
  public final Drawable[] tileDrawables = new Drawable[12];
  public boolean showFullTask;
  public boolean animating;
  /**
   * Index of the action whose animation is running, or -1 when idle; motionName reads it while
   * animating.
   */
  public int pendingAction = -1;
  /**
   * Node index and serialized session values seen by the previous refreshState; a change in either
   * cancels animation and hides the full task.
   */
  public int lastState = -1;
  public String lastKey = "";
  /**
   * Generation counter: each scheduled animation captures its value, and reset or a newer choose
   * increments it so stale progress and completion callbacks return early.
   */
  public int token;
  public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
  /**
   * Animation fraction supplied by the scheduler; BoardView uses it to slide the train sprite, and
   * it returns to 0 whenever an animation ends or is cancelled.
   */
  public float progress;

  public LanguageStageView(Context context, SceneLayout state) {
    super(context);
    this.state = state;
    // Selects the drawing branch in BoardView.onDraw and spotPosition; a kind that matches no case
    // draws only the background and the shared overlays.
    kind = state.config.optString("sceneKind382");
    setTag("language382-stage");
    // Tiles are loaded once here, whereas drawImage and drawAnimal create a new drawable on every
    // draw.
    for (int index=0; index<tileDrawables.length; index++) {
      tileDrawables[index] = new ResourceDrawable(context, "v382:" + index);
    }
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    prompt = createLabel("点图来试试", 12);
    header.addView(prompt, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s382-hear",
        state::speakPrompt);
    readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s382-read",
        () -> showFullTask = !showFullTask);
    stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s382-stop",
        () -> { reset(); state.cancelAndRefresh(); });
    for (View button : new View[]{ hearButton, readButton, stopButton }) {
      header.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
    }
    addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    board = new BoardView(context);
    board.setTag("s382-board");
    addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        dpToPx(220)));
    fullText = createLabel("", 15);
    addView(fullText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    choiceRow = new LinearLayout(context);
    addView(choiceRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    // Called last because it reads and fills every view created above, and it records the first
    // lastState and lastKey.
    refreshState();
  }

  @Override public boolean isActionable() {
    return state != null && state.session.isInteractive() && state.windowFocused;
  }

  @Override public View getResizableView() { return board; }
  @Override public Object currentState() { return state.session.values(); }

  /**
   * Resetting on detach stops the scheduler and bumps the token, so no callback touches a detached
   * view.
   */
  @Override public void onDetachedFromWindow() {
    reset();
    super.onDetachedFromWindow();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus cancels any running animation; the refresh then updates enabled states, since
    // isActionable also requires window focus.
    if (!hasFocus) reset();
    refreshState();
  }

  @Override public void refreshState() {
    int currentIndex = stateIndex();
    String key = currentState().toString();
    // Comparing the serialized values as well as the index catches session changes that leave the
    // end node index unchanged.
    if (currentIndex != lastState || !key.equals(lastKey)) {
      reset();
      lastState = currentIndex;
      lastKey = key;
      showFullTask = false;
    }
    boolean canPress = canInteract() && !animating && !state.isPlaying();
    int optionCount = optionCount();
    // Priority is playing, then animating, then option count: zero options asks to finish, one to
    // continue, two or more to choose.
    prompt.setText(state.isPlaying() ? "正在听" : animating ? "观察变化"
        : optionCount == 0 ? "点做好了" : optionCount == 1 ? "点图继续" : "点图选择");
    hearButton.setEnabled(canPress);
    readButton.setEnabled(canPress);
    // INVISIBLE rather than GONE keeps the stop button's space, so the header does not shift when
    // it appears.
    stopButton.setVisibility(animating || state.isPlaying() ? View.VISIBLE : View.INVISIBLE);
    stopButton.setEnabled(canInteract() && (animating || state.isPlaying()));
    fullText.setText(state.getShortPrompt());
    fullText.setVisibility(showFullTask ? View.VISIBLE : View.GONE);
    board.setVisibility(showFullTask ? View.GONE : View.VISIBLE);
    // With two options the board shrinks from 220 dp to 145 dp to leave room for the card row
    // below it.
    board.getLayoutParams().height = dpToPx(optionCount == 2 ? 145 : 220);
    choiceRow.setVisibility(showFullTask || optionCount != 2 ? View.GONE : View.VISIBLE);
    // All action views are discarded and rebuilt here, so actionViews always refers to current
    // children.
    choiceRow.removeAllViews();
    board.removeAllViews();
    // Only the first two actions get views; with more than two, the non-card branch adds each as a
    // board hotspot.
    for (int index=0; index<2; index++) {
      actionViews[index] = null;
      if (index >= optionCount) continue;
      String label = state.currentNode().optJSONArray("labels382").optString(index);
      View action;
      if (optionCount == 2) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(buildStateBackground());
        card.addView(new IconView(getContext(), index),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(76)));
        TextView caption = createLabel(label, 14);
        caption.setMinHeight(dpToPx(48));
        card.addView(caption, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cardParams.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
        choiceRow.addView(card, cardParams);
        action = card;
      } else {
        // A single choice is shown as one hotspot on the board; the label is only its content description.
        TextView spot = createLabel("", 13);
        spot.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        spot.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
        board.addView(spot, new FrameLayout.LayoutParams(dpToPx(84), dpToPx(78)));
        action = spot;
      }
      action.setTag("s382-action:" + index);
      // The accessible name comes from the action's own label field, which can differ from the
      // caption in labels382.
      action.setContentDescription(actionAt(index).optString("label"));
      action.setFocusable(true);
      action.setEnabled(canPress);
      // Copied to an effectively final local so the click listener can capture it.
      int actionIndex = index;
      action.setOnClickListener(view -> {
        // Checked again at tap time because focus or session state may have changed since this
        // refresh.
        if (canInteract() && view.isEnabled()) {
          choose(actionIndex);
        }
      });
      actionViews[index] = action;
    }
    board.setContentDescription(state.getShortPrompt());
    // Requesting layout makes BoardView.onLayout place the new hotspots at the current
    // spotPosition.
    board.requestLayout();
    board.invalidate();
  }

  /**
   * Returns the index-th action of the current node; optJSONObject yields null for an index past
   * the end.
   */
  public JSONObject actionAt(int index) {
    return state.currentNode().optJSONArray("actions").optJSONObject(index);
  }

  /**
   * Node index derived by SceneLayout from the config and the session values; it selects what the
   * board draws and where the hotspot sits.
   */
  public int stateIndex() {
    return SceneLayout.endNodeIndex(state.config, state.session.values());
  }

  public JSONObject nodeAt(int index) {
    return state.config.optJSONArray("nodes").optJSONObject(index);
  }

  /**
   * Fits the tile inside maxWidth by maxHeight while keeping its aspect ratio, centered on the
   * given point. For index 0 (380 by 315) with 190 by 200 available, scale is min(0.5, 0.635) =
   * 0.5, giving a 190 by 157.5 tile.
   */
  public void drawTile(Canvas canvas, int index, float centerX, float centerY, float maxWidth,
      float maxHeight) {
    Drawable tile = tileDrawables[index];
    // Width and height of each tile, used to keep its aspect ratio.
    int[][] sizes = {{380, 315}, {407, 321}, {317, 330}, {362, 313}, {398, 376}, {347, 308},
        {387, 283}, {323, 338}, {384, 304}, {360, 335}, {302, 332}, {272, 313}};
    float scale = Math.min(maxWidth / sizes[index][0], maxHeight / sizes[index][1]);
    float halfWidth = sizes[index][0] * scale / 2f;
    float halfHeight = sizes[index][1] * scale / 2f;
    tile.setBounds(Math.round(centerX - halfWidth), Math.round(centerY - halfHeight),
        Math.round(centerX + halfWidth), Math.round(centerY + halfHeight));
    tile.draw(canvas);
  }

  /**
   * Bumping the token invalidates any scheduled callbacks before the scheduler is stopped, so a
   * callback already queued still returns early.
   */
  public void reset() {
    token++;
    animating = false;
    pendingAction = -1;
    progress = 0f;
    scheduler.stop();
    clearPress();
  }

  /**
   * An action without a non-negative "to" target is performed at once; otherwise its animation
   * runs first and the action is applied only if the session is unchanged when it ends.
   */
  public void choose(int index) {
    if (!canInteract() || animating || state.isPlaying()
        || state.currentNode().optBoolean("terminal")) return;
    if (actionAt(index).optInt("to", -1) < 0) {
      state.performAction(index);
      refreshState(); return;
    }
    animating = true; pendingAction = index; progress = 0f;
    // The pre-increment both invalidates any earlier animation and becomes this animation's
    // identity.
    int scheduled = ++token;
    // Both the values object and its string are kept; completion requires the same instance and
    // the same text, so currentState must keep returning the same object while nothing changes.
    Object snapshot = currentState();
    String scheduledKey = snapshot.toString();
    // This refresh shows the animating prompt and disables the buttons; it resets only if the
    // index or key differs from the last refresh.
    refreshState();
    scheduler.schedule(1200, value -> updateProgress(scheduled, snapshot, scheduledKey, value),
        () -> {
      // A completion from a cancelled or superseded animation is ignored.
      if (scheduled != token) return;
      // Bumping the token here drops any progress update that arrives after completion.
      token++; animating = false;
      // If interaction is no longer allowed or the session changed during the animation, the
      // action is abandoned and only the view is restored.
      if (!canInteract() || snapshot != currentState() || !scheduledKey.equals(currentState().toString())) {
        pendingAction = -1; progress = 0f; refreshState();
        return;
      }
      state.performAction(index);
      pendingAction = -1; progress = 0f; refreshState();
    });
  }

  /**
   * Applies the same staleness checks as completion; it only stores the fraction and redraws the
   * board, never changing session state.
   */
  private void updateProgress(int scheduled, Object snapshot, String key, Float progress) {
    if (scheduled != token || !canInteract() || snapshot != currentState() ||
        !key.equals(currentState().toString())) return;
    this.progress = progress;
    board.invalidate();
  }

  /**
   * Zero when the current node has no actions array.
   */
  public int optionCount() {
    JSONArray actions = state.currentNode().optJSONArray("actions");
    return actions == null ? 0 : actions.length();
  }

  /**
   * While animating this returns the pending action's motion; when idle it does so only for a
   * single option, and any other count returns "choose".
   */
  public String motionName() {
    int actionIndex;
    if (animating) {
      actionIndex = pendingAction;
    } else {
      if (optionCount() != 1) return "choose";
      actionIndex = 0;
    }
    return actionAt(actionIndex).optString("motion382");
  }

  /**
   * Draws the icon named in the current node's icons382 for one card; it is hidden from
   * accessibility because the card carries the content description.
   */
  public final class IconView extends View {
    public final int index;
    public IconView(Context context, int index) {
      super(context);
      this.index = index;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override public void onDraw(Canvas canvas) {
      SceneCanvas draw = new SceneCanvas(canvas, getWidth(), getHeight());
      String icon = state.currentNode().optJSONArray("icons382").optString(index);
      switch (icon) {
        case "apple": draw.drawImage("v256:apple", .5f, .5f, .6f, .87f); break;
        case "twoApples": case "oneApple":
          // Two apples sit at x 0.28 and 0.72 with width 0.4; a single apple is centered at 0.5
          // with width 0.5.
          int count = icon.equals("twoApples") ? 2 : 1;
          for (int apple=0; apple<count; apple++) draw.drawImage("v256:apple",
              count == 1 ? .5f : .28f + apple * .44f, .5f, count == 1 ? .5f : .4f, .85f);
          break;
        case "dog": case "cat": draw.drawImage("v256:" + icon, .5f, .5f, .7f, .95f); break;
        case "library": draw.drawSprite(4, .5f, .5f, .65f, .94f); break;
        case "calendar": draw.drawSprite(6, .5f, .5f, .82f, .9f); break;
        case "tree": draw.drawImage("v381:9", .5f, .5f, .65f, .94f); break;
        case "sound":
          // Five bars at x 0.25, 0.375, 0.5, 0.625 and 0.75; even bars reach 0.12 above and below
          // center, odd bars 0.27.
          for (int bar=0; bar<5; bar++) {
            float height = (bar % 2) == 0 ? .12f : .27f;
            draw.line(.25f + bar * .125f, .5f - height, .25f + bar * .125f, .5f + height, 0xff608B6C);
          }
          break;
        case "letter": case "scribble": draw.drawSprite(5, .5f, .5f, .8f, .92f);
          if (icon.equals("scribble")) { draw.line(.3f,.5f,.7f,.3f,0xff8E6841);
            draw.line(.7f,.3f,.4f,.66f,0xff8E6841); }
          break;
        // Both variants draw sprite 4 on the left; "same" repeats it on the right, "different"
        // uses sprite 1.
        case "same": case "different":
          draw.drawSprite(4, .28f, .5f, .35f, .78f);
          draw.drawSprite(icon.equals("same") ? 4 : 1, .73f, .5f, .35f, .78f); break;
        case "train": draw.drawSprite(0, .5f, .5f, .8f, .92f); break;
        case "station": draw.drawSprite(1, .5f, .5f, .8f, .92f); break;
        case "left": draw.arrow(.85f, .5f, .15f, .5f, 1f); break;
        case "right": draw.arrow(.15f, .5f, .85f, .5f, 1f); break;
        case "hotSlow": draw.drawSprite(7, .30f, .43f, .45f, .72f);
          draw.text("hot", .28f, .96f); draw.text("slowly", .76f, .60f); break;
        case "length":
          draw.text("careful", .5f, .45f);
          draw.line(.16f, .70f, .84f, .70f, 0xff866B45); break;
        case "getup": case "sleep": draw.drawSprite(8, .45f,.65f,.70f,.62f);
          draw.drawSprite(icon.equals("getup")?9:10,.73f,.20f,.26f,.40f); break;
        case "blank": draw.drawSprite(5, .5f, .5f, .82f, .9f); break;
        // An unknown icon name leaves the card's icon area empty.
        default: break;
      }
    }
  }

  /**
   * A FrameLayout skips onDraw by default, so setWillNotDraw(false) is needed for the scene to be
   * painted.
   */
  public final class BoardView extends FrameLayout {
    public BoardView(Context context) { super(context); setWillNotDraw(false); }

    /**
     * Replaces FrameLayout's layout without calling super: each action hotspot on the board is
     * placed at spotPosition and clamped inside the board. With an 84 dp spot on a board 100 dp
     * wide and anchor 0.5, left = min(16, 50 - 42) = 8 dp.
     */
    @Override public void onLayout(boolean changed, int left, int top,
        int right, int bottom) {
      for (View action : actionViews) if (action != null && action.getParent() == this) {
        int size = dpToPx(84);
        int height = dpToPx(78);
        // Every hotspot uses the same anchor, so two hotspots on the board overlap.
        float[] anchor = spotPosition();
        int targetLeft = Math.max(0, Math.min(getWidth()-size,
            Math.round(anchor[0]*getWidth())-size/2));
        int targetTop = Math.max(0, Math.min(getHeight()-height,
            Math.round(anchor[1]*getHeight())-height/2));
        action.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        action.layout(targetLeft, targetTop, targetLeft+size, targetTop+height);
      }
    }

    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      SceneCanvas scene = new SceneCanvas(canvas, getWidth(), getHeight());
      // The background is filled first so each kind draws over it.
      scene.fillRoundRect(.01f, .01f, .99f, .99f, 0xfff1efdb);
      int index = stateIndex();
      switch (kind) {
        case "shop":
          scene.drawAnimal(1, .18f, .47f, .28f, .72f);
          scene.fillRoundRect(.35f,.79f,.94f,.88f,0xffc99b60);
          if (index == 0) { scene.drawImage("v256:apple", .66f, .47f, .35f, .64f);
            scene.text("要 2 个", .69f, .95f); }
          else { scene.drawImage("v256:apple", .52f, .52f, .22f, .43f);
            scene.drawImage("v256:apple", .79f, .52f, .22f, .43f);
            scene.text("1", .52f, .91f); scene.text("2", .79f, .91f); }
          break;
        case "day":
          // Three columns at x 0.18, 0.50 and 0.82; the highlighted one is min(2, index), so any
          // index of 2 or more keeps the last column highlighted.
          for (int period=0; period<3; period++) {
            float x = .18f + period*.32f; scene.fillRoundRect(x-.145f,.08f,x+.145f,.89f,
                period==Math.min(2,index)?0xffe2ebcf:0xfffaf4df);
            if (period == 1) scene.drawImage("v256:openbook", x, .52f, .25f, .40f);
            else scene.drawSprite(8, x, .58f, .25f, .46f);
            int clock = period == 2 ? 10 : 9; scene.drawSprite(clock, x, .22f, .12f, .20f);
            scene.text(new String[]{"早上","白天","晚上"}[period], x, .96f);
          }
          break;
        case "invite":
          scene.drawSprite(5, .48f, .57f, .48f, .75f);
          scene.drawAnimal(0, .83f, .56f, .23f, .5f);
          // Elements accumulate as the index grows: a small book from 1, the calendar sprite and
          // its text from 2, sprite 4 from 3, the arrow from 4, and the closing sentence only at
          // 5.
          if (index == 0) { scene.drawImage("v256:openbook", .30f,.48f,.30f,.40f); }
          if (index >= 1) scene.drawImage("v256:openbook", .23f,.23f,.23f,.28f);
          if (index >= 2) { scene.drawSprite(6,.50f,.23f,.25f,.30f); scene.text("Saturday",.50f,.35f); }
          if (index >= 3) scene.drawSprite(4,.76f,.23f,.24f,.33f);
          if (index >= 4) scene.arrow(.80f,.75f,.62f,.75f,1f);
          if (index == 5) scene.text("Yes, I can come.", .5f, .96f);
          break;
        case "route":
          scene.drawImage("v381:9", .20f, .40f, .28f, .60f);
          scene.drawSprite(4,.79f,.40f,.31f,.70f);
          scene.line(.18f,.88f,.82f,.88f,0xffc5b58a);
          // From index 2 the rabbit moves to (0.67, 0.71), under the hotspot that spotPosition
          // places at (0.67, 0.62) for route.
          float rabbitX = index >= 2 ? .67f : .50f, rabbitY = index >= 2 ? .71f : .76f;
          scene.drawAnimal(0, rabbitX, rabbitY, .19f, .38f);
          if (index >= 3) scene.drawImage("v256:openbook", .83f, .83f, .18f, .24f);
          break;
        case "dragonfly":
          scene.drawSprite(3, .50f, .36f, .56f, .56f);
          if (index >= 2) { drawLabelChip(scene, "蜻 qīng", .27f, .81f, .40f, true);
            drawLabelChip(scene, "蜓 tíng", .73f, .81f, .40f, true); }
          else if (index == 1) { drawLabelChip(scene, "①", .30f, .82f, .24f, false);
            drawLabelChip(scene, "②", .70f, .82f, .24f, false); }
          break;
        case "train":
          if (index == 0) drawDefault(scene);
          else {
            // While animating the train slides from x 0.25 toward 0.39 as progress goes from 0 to
            // 1; when idle it rests at 0.38.
            float trainX = animating ? progress * .14f + .25f : .38f;
            scene.drawSprite(0,trainX,.45f,.52f,.54f);
            if (index < 5) scene.drawSprite(1,.77f,.41f,.30f,.45f);
            String[] words = {"火","车","站"};
            // Index 5 or more shows two chips, otherwise three; a chip is revealed when index is
            // at least 4 or its part is below index minus 1, so index 3 reveals the first two and
            // hides the third.
            for (int part=0; part<(index>=5?2:3); part++) {
              boolean ready = index>=4 || part<index-1;
              drawLabelChip(scene, ready ? words[part] : "?", .20f+part*.30f, .84f, .23f, ready);
            }
          }
          break;
        case "raincoat":
          if (index == 0) drawDefault(scene);
          else if (index == 1) { drawLabelChip(scene, "①", .30f,.48f,.24f,false);
            scene.arrow(.45f,.48f,.55f,.48f,1f); drawLabelChip(scene, "②", .70f,.48f,.24f,false); }
          else { scene.drawSprite(2,.5f,.42f,.56f,.67f); scene.text("雨 + 衣 → 雨衣",.5f,.91f); }
          break;
        case "phoneme":
          // Indices 0, 1, 3 and 4 use the default picture, 2 shows the cat, 5 the sun sprite, and
          // any other index shows both.
          if (index == 0 || index == 3 || index == 1 || index == 4) drawDefault(scene);
          else if (index == 2) { scene.drawImage("v256:cat",.5f,.47f,.52f,.68f); scene.text("cat",.5f,.90f); }
          else if (index == 5) { scene.drawSprite(9,.5f,.43f,.48f,.67f); scene.text("sun",.5f,.90f); }
          else { scene.drawImage("v256:cat",.26f,.45f,.39f,.7f); scene.drawSprite(9,.74f,.43f,.36f,.67f);
            scene.text("cat",.26f,.91f); scene.text("sun",.74f,.91f); }
          break;
        case "wanna":
          scene.drawAnimal(0, .18f, .43f, .22f, .49f); scene.drawSprite(4, .85f, .43f, .23f, .52f);
          scene.arrow(.31f, .60f, .69f, .60f, 1f);
          if (index < 2) drawDefault(scene);
          else if (index==2 || index==3) { drawLabelChip(scene, "want to", .39f, .30f, .40f, true);
            drawLabelChip(scene, "wanna", .39f, .77f, .40f, true); }
          else { scene.drawSprite(5,.50f,.45f,.50f,.68f); scene.text(index==4 ? "I ___ go." : "I want to go.",.5f,.94f); }
          break;
        case "careful":
          scene.drawSprite(7,.5f,.48f,.53f,.75f);
          if (index >= 2) { drawLabelChip(scene,"hot",.21f,.86f,.30f,true);
            drawLabelChip(scene,"slowly",.78f,.86f,.34f,true); }
          break;
      }
      // A single option whose label begins with a Latin letter also has that label drawn as a
      // caption at the bottom of the board.
      if (optionCount() == 1 && actionAt(0).optString("label")
          .matches("[A-Za-z].*")) scene.text(actionAt(0).optString("label"), .5f, .96f);
      // The dashed 58 dp frame marks the hotspot only when idle with one option; the path effect
      // set here stays on a paint that is created fresh for each draw.
      if (optionCount() == 1 && !animating && !state.isPlaying()) {
        float[] target = spotPosition();
        scene.paint.setColor(0xff70997a); scene.paint.setStyle(Paint.Style.STROKE);
        scene.paint.setStrokeWidth(dpToPx(1.5f));
        scene.paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(4),dpToPx(4)},0));
        canvas.drawRoundRect(new RectF(target[0]*scene.width-dpToPx(29),
            target[1]*scene.height-dpToPx(29), target[0]*scene.width+dpToPx(29),
            target[1]*scene.height+dpToPx(29)), dpToPx(12), dpToPx(12), scene.paint);
      }
      // While audio plays, a badge is drawn over the top center of every kind.
      if (state.isPlaying()) { scene.fillRoundRect(.35f,.01f,.65f,.13f,0xffe0edcf);
        scene.text("正在播放", .5f, .10f); }
    }

    /**
     * Sprite 11 above five alternating bars, drawn 30 percent taller while audio plays.
     */
    public void drawDefault(SceneCanvas scene) {
      scene.drawSprite(11,.5f,.45f,.28f,.56f);
      for (int bar=0; bar<5; bar++) { float height = bar%2==0 ? .08f : .14f;
        if (state.isPlaying()) height *= 1.3f;
        scene.line(.30f+bar*.10f,.86f-height,.30f+bar*.10f,.86f+height,0xff578B71); }
    }

    /**
     * Fractional hotspot center, (0.5, 0.5) unless the kind and index match an override; for day
     * with index below 3 it follows the highlighted column.
     */
    public float[] spotPosition() {
      int index = stateIndex();
      if (kind.equals("invite")) {
        if (index == 0) return new float[]{.30f,.48f};
        if (index == 2) return new float[]{.70f,.43f};
        if (index == 3) return new float[]{.75f,.62f};
      } else if (kind.equals("route")) {
        if (index == 2) return new float[]{.67f,.62f};
      } else if (kind.equals("day") && index < 3) {
        return new float[]{.18f+index*.32f,.48f};
      }
      return new float[]{.50f,.50f};
    }

    /**
     * A chip 0.2 of the board's height tall centered on (x, y); known chips get the green fill and
     * unknown ones the beige fill, with the text baseline 0.04 below center.
     */
    public void drawLabelChip(SceneCanvas scene, String text, float x, float y,
        float width, boolean known) {
      scene.fillRoundRect(x-width/2,y-.10f,x+width/2,y+.10f,known?0xffdce8cd:0xffeee7d3);
      scene.text(text,x,y+.04f);
    }
  }

  /**
   * Converts fractional coordinates to pixels for one draw pass; one paint is shared, so each
   * method sets the style and color it needs before drawing.
   */
  public final class SceneCanvas {
    public final Canvas canvas;
    public final float width;
    public final float height;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public SceneCanvas(Canvas canvas, float width, float height) {
      this.canvas = canvas; this.width = width; this.height = height;
    }
    public void fillRoundRect(float left, float top, float right, float bottom, int color) {
      paint.setStyle(Paint.Style.FILL); paint.setColor(color);
      canvas.drawRoundRect(new RectF(left*width, top*height, right*width, bottom*height),
          dpToPx(7), dpToPx(7), paint);
    }
    /**
     * The image is stretched to fill the w by h box centered on (x, y), unlike drawSprite, which
     * keeps the tile's aspect ratio.
     */
    public void drawImage(String name, float x, float y, float w, float h) {
      Drawable image = new ResourceDrawable(getContext(), name);
      image.setBounds(Math.round((x-w/2)*width), Math.round((y-h/2)*height),
          Math.round((x+w/2)*width), Math.round((y+h/2)*height));
      image.draw(canvas);
    }
    public void drawSprite(int index, float x, float y, float w, float h) {
      LanguageStageView.this.drawTile(canvas, index, x*width, y*height, w*width, h*height);
    }
    /**
     * The index selects one of three names, so only 0, 1 and 2 are valid.
     */
    public void drawAnimal(int index, float x, float y, float w, float h) {
      String[] names = { "小兔","小熊","小猫" };
      Drawable animal = new CastMemberDrawable(getContext(), names[index]);
      animal.setBounds(Math.round((x-w/2)*width), Math.round((y-h/2)*height),
          Math.round((x+w/2)*width), Math.round((y+h/2)*height));
      animal.draw(canvas);
    }
    public void line(float startX, float startY, float endX, float endY, int color) {
      paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
      paint.setStrokeWidth(dpToPx(2)); paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(startX*width,startY*height,endX*width,endY*height,paint);
      // The paint is set back to FILL so a later caller that skips setting the style does not draw
      // outlines.
      paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Draws the shaft from start to the point reached at progress and puts the head at that tip.
     * The angle is taken in pixel space and the barb offsets are divided back by width and height,
     * so each barb is 8 dp long at 0.55 rad either side of the shaft on any board shape.
     */
    public void arrow(float startX, float startY, float endX, float endY, float progress) {
      float currentX = startX + (endX-startX)*progress, currentY = startY + (endY-startY)*progress;
      line(startX,startY,currentX,currentY,0xff578B71);
      double angle = Math.atan2((currentY-startY)*height,(currentX-startX)*width);
      float head = dpToPx(8);
      line(currentX,currentY,currentX-(float)Math.cos(angle-.55)*head/width,
          currentY-(float)Math.sin(angle-.55)*head/height,0xff578B71);
      line(currentX,currentY,currentX-(float)Math.cos(angle+.55)*head/width,
          currentY-(float)Math.sin(angle+.55)*head/height,0xff578B71);
    }
    /**
     * Bold 11 dp text centered on x, with y as the baseline rather than the center.
     */
    public void text(String value, float x, float y) {
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xff5D472C);
      paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setTextSize(dpToPx(11)); canvas.drawText(value,x*width,y*height,paint);
    }
  }
}
