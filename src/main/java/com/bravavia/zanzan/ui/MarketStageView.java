/*
 * Builds a touch panel for one story scene: a tool row, a drawn board, a hint text and a row of
 * choice cards, all rebuilt by refreshState from the SceneLayout's current node and session
 * values. A click goes to performAction, which either applies an action at once or marks the view
 * busy and hands a progress callback and a finish callback to the scheduler. A generation counter
 * plus a snapshot of the state let cancelAction and any state change void a pending action.
 * BoardView picks one scene drawing by sceneKind, using actionCount() as the stage. CanvasPainter
 * maps 0–1 fractions of the canvas to pixels and draws the shared token drawables.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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

public final class MarketStageView extends ActionPanelLayout {
  public final SceneLayout sceneState;
  public final String sceneKind;
  public final ImageButton hearButton;
  public final ImageButton readButton;
  public final ImageButton stopButton;
  public final TextView titleText;
  public final TextView hintText;
  public final BoardView board;
  public final LinearLayout extraRow;
  public final View[] actionViews = new View[3];
  /**
   * Indexed by the id passed to drawTokenIcon, so only ids 0–11 are valid; ids outside that range
   * throw ArrayIndexOutOfBoundsException.
   */
  public final Drawable[] tokenDrawables = new Drawable[12];
  public boolean showFullTask;
  public boolean busy;
  /**
   * Index of the action waiting on the scheduler, or -1 when none is pending; getMotion reads it
   * while busy.
   */
  public int pendingIndex = -1;
  /**
   * Raised by cancelAction, by each delayed action as it starts, and again when it finishes; a
   * scheduler callback whose captured value no longer matches does nothing.
   */
  public int generation;
  /**
   * lastCount and lastState start as sentinels, so the first refreshState sees any non-negative
   * count or any non-empty state string as a change and resets.
   */
  public int lastCount = -1;
  public String lastState = "";
  /**
   * Fraction from 0 to 1 for the running action; the scene drawings scale bar widths and slide
   * offsets by it.
   */
  public float progress;
  public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();

  public MarketStageView(Context context, SceneLayout state) {
    super(context);
    sceneState = state;
    sceneKind = state.config.optString("sceneKind380");
    setTag("market380-stage");
    // Builds one drawable per token id, each keyed by the "v380:" prefix plus its index.
    for (int i = 0; i < tokenDrawables.length; i++) tokenDrawables[i] = new ResourceDrawable(context, "v380:" + i);

    LinearLayout tools = new LinearLayout(context);
    tools.setGravity(Gravity.CENTER_VERTICAL);
    titleText = createLabel("点图来试试", 12);
    tools.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s380-hear", sceneState::speakPrompt);
    // Only flips the flag; refreshState reads it to show the hint text in place of the board and
    // the choice cards.
    readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s380-read", () -> showFullTask = !showFullTask);
    stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s380-stop", this::cancelAction);
    for (View view : new View[] {hearButton, readButton, stopButton}) tools.addView(view, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
    addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    board = new BoardView(context);
    board.setTag("s380-board");
    addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220)));
    hintText = createLabel("", 15);
    addView(hintText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    extraRow = new LinearLayout(context);
    addView(extraRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Runs once so the toolbar, board and cards match the starting node before the first draw.
    refreshState();
  }

  @Override public View getResizableView() { return board; }
  @Override public Object currentState() { return sceneState.session.values(); }
  /**
   * Needs the session to be interactive and the window to hold focus.
   */
  @Override public boolean isActionable() { return sceneState != null && sceneState.session.isInteractive() && sceneState.windowFocused; }

  /**
   * Cancels before detaching so no scheduled finish callback can apply an action to a view that
   * has left the window.
   */
  @Override public void onDetachedFromWindow() { cancelAction(); super.onDetachedFromWindow(); }
  /**
   * Losing focus voids any pending action; both cases refresh so the buttons follow the new
   * actionable state.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) cancelAction(); refreshState(); }

  @Override public void refreshState() {
    int count = actionCount();
    String state = currentState().toString();
    // A new count or a new values string means the node moved on, so a pending action is voided
    // and the full-task text is collapsed.
    if (count != lastCount || !state.equals(lastState)) {
      cancelAction();
      lastCount = count;
      lastState = state;
      showFullTask = false;
    }
    int choices = getChoiceCount();
    // Buttons stay off while an action is pending or the scene is playing audio or animation.
    boolean enabled = canInteract() && !busy && !sceneState.isPlaying();
    // Title by case: busy shows the waiting text; 0 choices shows the done text; 1 choice shows
    // the node's first "labels380" entry; 2 or more shows the pick text.
    titleText.setText(busy ? "观察变化" : choices == 0 ? "点做好了" : choices == 1 ? sceneState.currentNode().optJSONArray("labels380").optString(0) : "点图选择");
    hearButton.setEnabled(enabled);
    readButton.setEnabled(enabled);
    // INVISIBLE rather than GONE keeps the stop button's space, so the toolbar does not shift when
    // an action starts.
    stopButton.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    stopButton.setEnabled(canInteract() && busy);
    hintText.setText(sceneState.getShortPrompt());
    hintText.setVisibility(showFullTask ? View.VISIBLE : View.GONE);
    board.setVisibility(showFullTask ? View.GONE : View.VISIBLE);
    // The board shrinks from 220dp to 145dp when cards are shown below it, leaving room for them.
    board.getLayoutParams().height = dpToPx(choices >= 2 ? 145 : 220);
    extraRow.setVisibility(!showFullTask && choices >= 2 ? View.VISIBLE : View.GONE);
    // The cards and the board labels are thrown away and built again on every call, so views never
    // outlive the node they were made for.
    extraRow.removeAllViews();
    extraRow.setOrientation(LinearLayout.VERTICAL);
    LinearLayout topRow = new LinearLayout(getContext());
    // topRow holds the first two cards side by side; it is attached only when there are at least
    // two choices.
    if (choices >= 2) extraRow.addView(topRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    board.removeAllViews();
    // At most three action views are built; every slot is cleared first so a smaller choice count
    // leaves no stale views for BoardView.onLayout.
    for (int i = 0; i < 3; i++) {
      actionViews[i] = null;
      if (i >= choices) continue;
      String label = sceneState.currentNode().optJSONArray("labels380").optString(i);
      View view;
      if (choices >= 2) {
        LinearLayout card = new LinearLayout(getContext());
        view = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(buildStateBackground());
        // Only the first two cards get an IconView, 50dp tall with three choices and 76dp with
        // two, so three cards still fit in the row.
        if (i < 2) card.addView(new IconView(getContext(), i), new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(choices == 3 ? 50 : 76)));
        TextView text = createLabel(label, 14);
        text.setMinHeight(dpToPx(48));
        card.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
        if (i < 2) topRow.addView(view, params);
        else extraRow.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      } else {
        // With one choice the view is an empty label placed on the board; BoardView.onLayout moves
        // it onto the highlight point, so tapping the picture triggers the action.
        TextView text = createLabel("", 13);
        view = text;
        text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        text.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
        board.addView(view, new FrameLayout.LayoutParams(dpToPx(84), dpToPx(78)));
      }
      view.setTag("s380-action:" + i);
      // The spoken description comes from the action's "label", while the visible card text comes
      // from the node's "labels380".
      view.setContentDescription(getActionAt(i).optString("label"));
      view.setFocusable(true);
      view.setEnabled(enabled);
      int index = i;
      // Rechecks at tap time, since the state may have changed after the last refresh.
      view.setOnClickListener(clicked -> { if (canInteract() && clicked.isEnabled()) performAction(index); });
      actionViews[i] = view;
    }
    board.setContentDescription(sceneState.getShortPrompt());
    board.requestLayout();
    board.invalidate();
  }

  /**
   * Raising generation voids any callback already handed to the scheduler; stop() halts its
   * ticking and clearPress() clears the pressed look.
   */
  public void cancelAction() { generation++; busy = false; pendingIndex = -1; progress = 0; scheduler.stop(); clearPress(); }

  /**
   * Stage number for the drawings, taken from the session values against the config.
   */
  public int actionCount() { return SceneLayout.endNodeIndex(sceneState.config, sceneState.session.values()); }

  public JSONObject getNode(int index) { return sceneState.config.optJSONArray("nodes").optJSONObject(index); }

  public int getChoiceCount() {
    JSONArray actions = sceneState.currentNode().optJSONArray("actions");
    if (actions == null) return 0;
    // A first action flagged "randomPair180" collapses the list to one choice: e.g. two actions
    // with the flag give 1, without it 2; no "actions" array gives 0.
    return actions.length() > 0 && actions.optJSONObject(0).optBoolean("randomPair180") ? 1 : actions.length();
  }

  /**
   * optJSONObject returns null for an index past the end, which performAction checks for.
   */
  public JSONObject getActionAt(int index) { return sceneState.currentNode().optJSONArray("actions").optJSONObject(index); }

  // Progress updates only apply while the same action and the same state are still current.
  public static void updateProgress(MarketStageView view, int gen, Object state, String stateKey, Float value) {
    // The state test is by identity and by string, so a different values object fails even when
    // its content is equal.
    if (gen == view.generation && view.canInteract() && state == view.currentState() && stateKey.equals(view.currentState().toString())) {
      view.progress = value;
      view.board.invalidate();
    }
  }

  public void performAction(int index) {
    // Ignores taps while blocked, while another action is pending, during playback, or on a node
    // flagged "terminal".
    if (!canInteract() || busy || sceneState.isPlaying() || sceneState.currentNode().optBoolean("terminal")) return;
    JSONObject action = getActionAt(index);
    // Actions flagged "hidden180" are never performed from this view.
    if (action == null || action.optBoolean("hidden180")) return;
    // An action without a non-negative "to" is applied at once with no progress animation.
    if (action.optInt("to", -1) < 0) {
      sceneState.performAction(index);
      refreshState();
      return;
    }
    busy = true;
    pendingIndex = index;
    progress = 0;
    // The captured gen, state and stateKey let the callbacks tell whether anything changed while
    // they waited.
    int gen = ++generation;
    Object state = currentState();
    String stateKey = state.toString();
    // Refreshes at once so the stop button shows, the other buttons disable and the board switches
    // to the pending motion.
    refreshState();
    // The scheduler gets 1200, a progress callback that goes through updateProgress, and a finish
    // callback.
    scheduler.schedule(1200, value -> updateProgress(this, gen, state, stateKey, value), () -> {
      if (gen != generation) return;
      // Bumping generation on finish makes any late progress callback for this action a no-op.
      generation++;
      busy = false;
      // The action is applied only if input is still allowed and the state is the same object with
      // the same text; otherwise it is dropped and the view just refreshes.
      if (canInteract() && state == currentState() && stateKey.equals(currentState().toString())) {
        sceneState.performAction(index);
        pendingIndex = -1;
        progress = 0;
        refreshState();
      } else {
        pendingIndex = -1;
        progress = 0;
        refreshState();
      }
    });
  }

  public String getMotion() {
    // "choose" is returned only when idle with zero or several choices; BoardView compares the
    // result with "flip" and "oldrule".
    if (!busy && getChoiceCount() != 1) return "choose";
    // While busy the pending action's "motion380" is used, and when idle with one choice the first
    // action's.
    return getActionAt(busy ? pendingIndex : 0).optString("motion380");
  }

  public int[] getFaceValues() {
    JSONArray values = sceneState.session.values();
    // Takes at most the first five values; optInt gives 0 for entries that are not numbers.
    int[] faces = new int[Math.min(5, values.length())];
    for (int i = 0; i < faces.length; i++) faces[i] = values.optInt(i);
    return faces;
  }

  public void drawTokenIcon(Canvas canvas, int id, float cx, float cy, float width, float height) {
    Drawable drawable = tokenDrawables[id];
    // Bounds are centred on (cx, cy): e.g. cx 100, width 40 gives left 80 and right 120.
    drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2), Math.round(cx + width / 2), Math.round(cy + height / 2));
    drawable.draw(canvas);
  }

  /**
   * Draws the small picture for one choice card, picked by the name in the node's "icons380" at
   * this card's index; a name with no case draws nothing.
   */
  public final class IconView extends View {
    public final int index;
    /**
     * Hidden from accessibility because the card's text label beside it already carries the
     * meaning.
     */
    public IconView(Context context, int index) { super(context); this.index = index; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override public void onDraw(Canvas canvas) {
      CanvasPainter p = new CanvasPainter(canvas, getWidth(), getHeight());
      String icon = sceneState.currentNode().optJSONArray("icons380").optString(index);
      switch (icon) {
        case "one":
          p.drawTile(3, .5f, .5f, .5f, .9f);
          break;
        case "clock950":
          p.drawClock(.5f, .5f, .8f, 9, 50);
          break;
        case "clock1010":
          p.drawClock(.5f, .5f, .8f, 10, 10);
          break;
        case "groups":
          // Five decks of four cards, each .18 wide and stepped .197 apart, which fits across the
          // icon.
          for (int i = 0; i < 5; i++) p.drawCardDeck(4, .015f + i * .197f, .12f, .18f, .75f, 2);
          break;
        case "relations":
          p.drawTile(0, .25f, .45f, .32f, .86f);
          p.drawLabel("×  /  ＋", .69f, .61f);
          break;
        case "two":
        case "planB":
          p.drawTile(3, .27f, .5f, .4f, .9f);
          p.drawTile(3, .74f, .5f, .4f, .9f);
          break;
        case "add":
          p.drawCardDeck(4, .02f, .14f, .39f, .66f, 2);
          p.drawCardDeck(5, .53f, .14f, .45f, .66f, 3);
          p.drawLabel("＋", .47f, .59f);
          break;
        case "register":
        case "inspect":
          p.drawCoinFlip(.3f, .5f, icon.equals("inspect"));
          p.drawTile(5, .71f, .5f, .32f, .9f);
          break;
        case "stop":
          p.fillRoundRect(.15f, .12f, .85f, .86f, 0xffe3c4aa);
          p.drawCoinFlip(.5f, .47f, true);
          break;
        case "length":
        case "cost":
          p.drawTile(3, .5f, .48f, .6f, .87f);
          break;
        case "wait":
          p.drawTile(4, .3f, .5f, .36f, .86f);
          p.drawClock(.74f, .5f, .38f, 10, 0);
          break;
        case "mat":
        case "mats":
          p.drawSwitch(icon.equals("mats"), .5f, .5f, .29f);
          break;
        case "cards3":
          p.drawGrid(3, .06f, .12f, .88f, .8f, 3);
          break;
        case "cards12":
          p.drawGrid(12, .06f, .05f, .88f, .9f, 4);
          break;
        case "oneTable":
          p.drawTile(9, .5f, .5f, .57f, .88f);
          break;
        case "fourTables":
          // Lays four tiles out as a 2×2 grid: i%2 picks the column at x .25 or .75, i/2 the row
          // at y .25 or .75.
          for (int i = 0; i < 4; i++) p.drawTile(9, .25f + (i % 2) * .5f, .25f + (i / 2) * .5f, .45f, .46f);
          break;
        case "same":
        case "different":
          // "same" draws three stacks of four; "different" draws stacks of 2, 4 and 6.
          for (int i = 0; i < 3; i++) p.drawStack(icon.equals("same") ? 4 : new int[] {2, 4, 6}[i], .19f + i * .31f, .79f, .21f);
          break;
        case "estimate":
        case "exact":
          p.drawTile(2, .28f, .45f, .33f, .84f);
          // The label text depends on both the icon name and whether this is the first or second
          // card.
          p.drawLabel(index == 0 ? (icon.equals("estimate") ? "20 × 6" : "120 − 6") : (icon.equals("estimate") ? "200 × 6" : "120 − 1"), .7f, .57f);
          break;
        case "both":
          p.drawTile(7, .28f, .45f, .38f, .78f);
          p.drawTile(8, .73f, .45f, .38f, .78f);
          break;
        case "alternate":
          for (int i = 0; i < 4; i++) p.drawTile(i % 2 == 0 ? 7 : 8, .125f + i * .25f, .47f, .22f, .73f);
          break;
        case "heads":
          p.drawTile(7, .5f, .5f, .55f, .9f);
          break;
        case "tails":
          p.drawTile(8, .5f, .5f, .55f, .9f);
          break;
        case "take":
          // The coin shows cracks while the stage is 2 or less.
          p.drawCoinFlip(.35f, .5f, actionCount() <= 2);
          p.drawLabel("→", .77f, .59f);
          break;
        case "more":
        case "equal":
          p.drawTile(1, .23f, .5f, .32f, .75f);
          p.drawTile(1, .77f, .5f, .32f, .75f);
          p.drawLabel(icon.equals("equal") ? "＝" : "＞", .5f, .61f);
          break;
        case "planA":
          p.drawRuler(.08f, .44f, .84f, 3);
          break;
        case "five":
          p.drawLabel("5 → ×", .5f, .6f);
          break;
        case "deny":
          p.drawTile(4, .5f, .5f, .4f, .86f);
          p.drawLine(.2f, .18f, .8f, .82f, 0xffa56848);
          break;
      }
    }
  }

  public final class BoardView extends FrameLayout {
    /**
     * FrameLayout does not draw itself by default; without this onDraw would never run.
     */
    public BoardView(Context context) { super(context); setWillNotDraw(false); }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Only action views attached to this board are placed, which happens in the single-choice
      // case, and each goes on the same highlight point.
      for (View view : actionViews) {
        if (view == null || view.getParent() != this) continue;
        int width = dpToPx(84);
        int height = dpToPx(78);
        float[] anchor = getHighlightPoint();
        // Centres the 84dp view on the anchor and clamps it inside the board: on a 300px board
        // with an 84px view, anchor .82 gives 246−42=204, while anchor 1.14 gives 300, clamped to
        // 216.
        int x = Math.max(0, Math.min(getWidth() - width, Math.round(anchor[0] * getWidth()) - width / 2));
        int y = Math.max(0, Math.min(getHeight() - height, Math.round(anchor[1] * getHeight()) - height / 2));
        // Children are measured here at an exact size because the position is set by hand, not by
        // FrameLayout's gravity.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(x, y, x + width, y + height);
      }
    }

    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      CanvasPainter p = new CanvasPainter(canvas, getWidth(), getHeight());
      p.fillRoundRect(.01f, .01f, .99f, .99f, 0xfff0efdb);
      // The stage comes from actionCount(), so each scene draws the picture for the node reached.
      int stage = actionCount();
      switch (sceneKind) {
        case "estimate": drawEstimateScene(p, stage); break;
        case "budget": drawBudgetScene(p, stage); break;
        case "coin": drawCoinScene(p, stage); break;
        case "market": drawMarketScene(p, stage); break;
        case "picnic": drawPicnicScene(p, stage); break;
        case "relations": drawRelationsScene(p, stage); break;
        case "rules": drawRulesScene(p, stage); break;
        case "average": drawAverageScene(p, stage); break;
      }
      // A dashed frame marks the tap target only when there is a single choice and nothing is
      // pending.
      if (getChoiceCount() == 1 && !busy) {
        float[] anchor = getHighlightPoint();
        p.paint.setStyle(Paint.Style.STROKE);
        p.paint.setColor(0xff70997a);
        p.paint.setStrokeWidth(dpToPx(1.5f));
        p.paint.setPathEffect(new DashPathEffect(new float[] {dpToPx(4), dpToPx(4)}, 0));
        drawHighlight(p, anchor[0] * p.width, anchor[1] * p.height);
        // The path effect and style are reset because the same Paint is used by every later draw
        // call.
        p.paint.setPathEffect(null);
        p.paint.setStyle(Paint.Style.FILL);
      }
      // Bottom progress bar grows from .08 to .92 of the width as progress goes 0 to 1; the coin
      // flip shows its own animation and skips it.
      if (busy && !getMotion().equals("flip")) p.fillRoundRect(.08f, .955f, .08f + progress * .84f, .98f, 0xff759e72);
    }

    public void drawHighlight(CanvasPainter p, float x, float y) {
      p.canvas.drawRoundRect(new RectF(x - dpToPx(30), y - dpToPx(30), x + dpToPx(30), y + dpToPx(30)), dpToPx(12), dpToPx(12), p.paint);
    }

    public float[] getHighlightPoint() {
      // Picnic and market step the target across their three slots by stage: 0 → .18, 1 → .50, 2 →
      // .82, matching the slot x positions .18 + i × .32 in their scenes.
      if (sceneKind.equals("picnic")) return new float[] {.18f + actionCount() * .32f, .65f};
      if (sceneKind.equals("market")) return new float[] {.18f + actionCount() * .32f, .57f};
      if (sceneKind.equals("rules")) return new float[] {.5f, .55f};
      return new float[] {.5f, .55f};
    }

    public void drawAverageScene(CanvasPainter p, int stage) {
      p.drawLabel("A", .045f, .4f);
      p.drawLabel("B", .045f, .86f);
      // Row A stacks 2, 4 and 6 while row B has 4 in each slot, the two groups being compared.
      int[] aCounts = {2, 4, 6};
      for (int i = 0; i < 3; i++) {
        float x = .23f + i * .29f;
        p.drawStack(aCounts[i], x, .41f, .14f);
        p.drawStack(4, x, .89f, .14f);
        p.drawTile(0, x - .1f, .35f, .07f, .16f);
        p.drawTile(0, x - .1f, .83f, .07f, .16f);
      }
      if (stage > 0) p.drawLabel("每组 12 本 ÷ 3 人 ＝ 平均 4 本", .5f, .53f);
    }

    public void drawBudgetScene(CanvasPainter p, int stage) {
      // Stages 0 to 3 each draw their own picture; any later stage draws the result view, where
      // only stage 4 uses the shorter six-part ruler.
      if (stage == 0) {
        for (int i = 0; i < 6; i++) {
          float x = .1f + i * .16f;
          p.drawTile(0, x, .34f, .12f, .44f);
          p.drawRuler(x - .065f, .66f, .13f, 1);
        }
        p.drawLabel("每人 0.5 米", .5f, .9f);
      } else if (stage == 1) {
        p.drawTile(3, .17f, .45f, .22f, .53f);
        p.drawRuler(.35f, .37f, .55f, 3);
        p.drawLabel("3 米 · 每米 4 元", .62f, .77f);
      } else if (stage == 2) {
        p.drawTile(3, .24f, .43f, .24f, .56f);
        p.drawLabel("每卷 2 米 / 7 元", .27f, .87f);
        p.drawRuler(.51f, .38f, .4f, 3);
        p.drawLabel("需要 3 米", .7f, .8f);
      } else if (stage == 3) {
        p.drawLabel("预算 15 元", .5f, .22f);
        p.drawRuler(.09f, .43f, .33f, 3);
        p.drawLabel("甲：每米 4 元", .255f, .85f);
        p.drawTile(3, .65f, .48f, .16f, .37f);
        p.drawTile(3, .84f, .48f, .16f, .37f);
        p.drawLabel("乙：每卷 7 元", .74f, .85f);
      } else {
        p.drawLabel(stage == 4 ? "甲 · 12 元 / 3 米" : "乙 · 14 元 / 4 米", .5f, .22f);
        p.drawRuler(.08f, .48f, stage == 4 ? .65f : .84f, stage == 4 ? 6 : 8);
        p.drawLabel("六人各半米", .41f, .81f);
        if (stage == 5) p.drawLabel("余 1 米", .84f, .81f);
      }
    }

    public void drawCoinScene(CanvasPainter p, int stage) {
      int[] faces = getFaceValues();
      // Five fixed slots; a value of 0 shows token 7, any other value token 8, and slots past the
      // values show a dot.
      for (int i = 0; i < 5; i++) {
        float x = .16f + i * .17f;
        p.fillRoundRect(x - .07f, .05f, x + .07f, .25f, 0xffe6dfbd);
        if (i < faces.length) p.drawTile(faces[i] == 0 ? 7 : 8, x, .15f, .115f, .2f);
        else p.drawLabel("·", x, .18f);
      }
      boolean flipping = busy && getMotion().equals("flip");
      // Stage 63 and up, or several choices, shows both faces side by side instead of one coin to
      // tap.
      if (stage >= 63 || getChoiceCount() != 1) {
        p.drawTile(7, .36f, .56f, .23f, .46f);
        p.drawTile(8, .65f, .56f, .23f, .46f);
        p.drawLabel(stage == 64 ? "每一次，重新随机" : "下一次？", .5f, .94f);
      } else {
        // Width follows |cos(6π·progress)|, floored at .08, times .28: progress .5 gives cos 3π =
        // −1, width .28; progress 1/12 gives 0, width .0224, so the coin seems to spin three full
        // turns.
        float width = flipping ? Math.max(.08f, Math.abs((float) Math.cos(progress * Math.PI * 6))) * .28f : .29f;
        // The face swaps every sixth of the progress: progress .2 gives int 1, odd, so tails
        // shows.
        boolean tails = flipping && ((int) (progress * 6)) % 2 == 1;
        p.drawTile(tails ? 8 : 7, .5f, .55f, width, .47f);
        p.drawLabel(flipping ? "抛掷中" : "点硬币", .5f, .93f);
      }
    }

    public void drawMarketScene(CanvasPainter p, int stage) {
      // Capped at 3 because there are only three slots; stages 4 and 5 add the grids and labels.
      int buying = Math.min(stage, 3);
      for (int i = 0; i < 3; i++) {
        float x = .18f + i * .32f;
        p.drawCardDeck(4, x - .145f, .1f, .29f, .29f, 4);
        if (i < buying) p.drawTile(9, x, .57f, .25f, .35f);
        else if (busy && stage == i) p.drawTile(9, x, .91f - progress * .34f, .25f, .35f);
        else p.fillRoundRect(x - .12f, .47f, x + .12f, .69f, 0xffe5dfbc);
        if (stage >= 4) p.drawGrid(4, x - .12f, .75f, .24f, .18f, 4);
      }
      if (stage == 4) p.drawLabel("布置需要 10 分钟", .5f, .96f);
      if (stage == 5) { p.drawClock(.89f, .9f, .11f, 9, 50); p.drawLabel("9:50 开始布置", .42f, .96f); }
    }

    public void drawEstimateScene(CanvasPainter p, int stage) {
      for (int i = 0; i < 6; i++) p.drawTile(2, .105f + i * .157f, .45f, .13f, .53f);
      p.drawLabel("每盒 19 元", .5f, .16f);
      if (stage >= 1) {
        p.drawLabel("先看作 20 元", .3f, .86f);
        p.drawLabel(stage == 1 ? "6 盒多估 6 元" : "120 − 6 ＝ 114", .73f, .86f);
      }
    }

    public void drawPicnicScene(CanvasPainter p, int stage) {
      String[] animals = {"小兔", "小熊", "小猫"};
      for (int i = 0; i < 3; i++) {
        float x = .18f + i * .32f;
        // A new drawable is made for each animal on every draw, sized to the slot's top part.
        Drawable animal = new CastMemberDrawable(getContext(), animals[i]);
        animal.setBounds((int) ((x - .11f) * p.width), (int) (.06f * p.height), (int) ((x + .11f) * p.width), (int) (.41f * p.height));
        animal.draw(p.canvas);
        // Filled slots sit at y .64, which the pending tile reaches from .89 as .89 −
        // .25·progress; stage 4 draws them shorter and higher.
        if (stage > i) p.drawTile(6, x, stage == 4 ? .55f : .64f, .27f, stage == 4 ? .29f : .37f);
        else if (busy && stage == i) p.drawTile(6, x, .89f - progress * .25f, .27f, .37f);
        else p.fillRoundRect(x - .105f, .49f, x + .105f, .79f, 0xffe7dfbd);
      }
      if (stage == 4) p.drawSwitch(true, .5f, .88f, .115f);
    }

    public void drawRelationsScene(CanvasPainter p, int stage) {
      if (stage == 0) {
        for (int i = 0; i < 5; i++) {
          float x = .025f + i * .193f;
          p.fillRoundRect(x, .12f, x + .18f, .85f, 0xffdfe3c8);
          p.drawCardDeck(4, x, .13f, .18f, .64f, 2);
        }
      } else if (stage == 1) {
        p.fillRoundRect(.03f, .13f, .43f, .81f, 0xffdfdfbf);
        p.drawCardDeck(4, .045f, .14f, .37f, .53f, 4);
        p.drawCardDeck(5, .51f, .14f, .44f, .53f, 5);
        p.drawLabel("已有 4", .23f, .87f);
        p.drawLabel("还需 5", .74f, .87f);
        p.drawLabel("＋", .47f, .49f);
      } else {
        p.drawTile(0, .17f, .47f, .2f, .55f);
        p.drawLabel("每组一样多", .58f, .29f);
        p.drawLabel("4 × 5", .58f, .48f);
        p.drawLabel("已有 ＋ 还需", .58f, .73f);
      }
    }

    public void drawRulesScene(CanvasPainter p, int stage) {
      // The tool shows cracks through stage 2, and the record tile shows through stage 2 and again
      // from stage 6 on.
      boolean cracked = stage <= 2;
      boolean records = stage <= 2 || stage >= 6;
      p.drawTile(5, .79f, .41f, .22f, .5f);
      if (records) p.drawTile(0, .83f, .2f, .12f, .32f);
      else { p.fillRoundRect(.76f, .1f, .92f, .23f, 0xffd9dcc7); p.drawLabel("无人", .84f, .2f); }
      // With the "oldrule" motion the tool slides right from x .47 to .70 as progress goes 0 to 1.
      p.drawCoinFlip(busy && getMotion().equals("oldrule") ? .47f + progress * .23f : .47f, .54f, cracked);
      p.drawLabel(cracked ? "工具有裂纹" : "工具完好", .43f, .87f);
      // The stop area appears from stage 2 on; from stage 3 the tool drawn inside it is crossed by
      // a line.
      if (stage == 2 || stage >= 3) {
        p.fillRoundRect(.055f, .26f, .25f, .76f, 0xffe5c7af);
        p.drawLabel("停用区", .155f, .85f);
        if (stage >= 3) { p.drawTile(4, .15f, .48f, .13f, .33f); p.drawLine(.12f, .42f, .16f, .5f, 0xff79513b); }
      }
      if (stage == 4 || stage == 5) p.drawLabel("稍后有人登记", .76f, .93f);
      if (stage == 7) p.drawLabel("先检查，再登记", .5f, .12f);
    }
  }

  /**
   * Every coordinate and size passed in is a fraction of the canvas width or height; one Paint is
   * shared, and stroke helpers set the style back to FILL.
   */
  public final class CanvasPainter {
    public final Canvas canvas;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float width;
    public final float height;

    public CanvasPainter(Canvas canvas, float width, float height) { this.canvas = canvas; this.width = width; this.height = height; }

    /**
     * Width scales by canvas width and height by canvas height, so a tile stretches with the
     * board's aspect ratio.
     */
    public void drawTile(int id, float cx, float cy, float w, float h) { drawTokenIcon(canvas, id, cx * width, cy * height, w * width, h * height); }

    public void drawCoinFlip(float x, float y, boolean crack) {
      drawTile(4, x, y, .25f, .43f);
      if (crack) {
        int cracked = 0xff6d452a;
        drawLine(x - .052f, y - .08f, x - .015f, y - .037f, cracked);
        drawLine(x - .015f, y - .037f, x - .045f, y + .008f, cracked);
      }
    }

    public void drawSwitch(boolean on, float cx, float cy, float size) {
      // The cell is capped at 72% of the height; when on, two cells are drawn and left moves back
      // a full cell so the pair stays centred on cx.
      float cell = Math.min(width * size, height * .72f);
      float left = cx * width - (on ? cell : cell / 2);
      float top = cy * height - cell / 2;
      paint.setColor(0xff90bca1); canvas.drawRect(left, top, left + cell, top + cell, paint);
      if (on) { paint.setColor(0xffb8d3af); canvas.drawRect(left + cell, top, left + cell * 2, top + cell, paint); }
      paint.setColor(0xff608771); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dpToPx(1));
      canvas.drawRect(left, top, left + cell, top + cell, paint);
      if (on) canvas.drawRect(left + cell, top, left + cell * 2, top + cell, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    public void drawClock(float cx, float cy, float size, int hour, int minute) {
      // The face is capped at 88% of the height; token 10 is drawn under an inner disc and twelve
      // tick marks.
      float diameter = Math.min(width * size, height * .88f);
      drawTokenIcon(canvas, 10, cx * width, cy * height, diameter, diameter);
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xfffff2d0);
      canvas.drawCircle(cx * width, cy * height, diameter * .34f, paint);
      for (int i = 0; i < 12; i++) {
        double angle = Math.PI * i / 6 - Math.PI / 2;
        paint.setColor(0xff806342); paint.setStrokeWidth(dpToPx(1.2f));
        canvas.drawLine(cx * width + (float) Math.cos(angle) * diameter * .27f, cy * height + (float) Math.sin(angle) * diameter * .27f,
            cx * width + (float) Math.cos(angle) * diameter * .31f, cy * height + (float) Math.sin(angle) * diameter * .31f, paint);
      }
      // Minute hand turns 6° per minute and hour hand 30° per hour plus .5° per minute: 9:50 gives
      // 300° and 295°.
      drawHand(cx, cy, diameter * .24f, minute * 6, 0xff548c84);
      drawHand(cx, cy, diameter * .16f, (hour % 12) * 30 + minute * .5f, 0xff6b432c);
      paint.setColor(0xff6b432c); canvas.drawCircle(cx * width, cy * height, dpToPx(3), paint);
    }

    public void drawHand(float cx, float cy, float length, float degrees, int color) {
      // Subtracting 90° makes 0° point straight up, since canvas angles start at the positive x
      // axis with y going down.
      double radians = Math.toRadians(degrees - 90);
      paint.setColor(color); paint.setStrokeWidth(dpToPx(2.8f)); paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(cx * width, cy * height, cx * width + (float) Math.cos(radians) * length, cy * height + (float) Math.sin(radians) * length, paint);
    }

    public void drawGrid(int count, float x, float y, float w, float h, int columns) {
      // Rows are count divided by columns, rounded up, and each tile takes one cell: 12 tiles in 4
      // columns give 3 rows, each .85 of the cell width and .8 of its height.
      for (int i = 0; i < count; i++) drawTile(11, x + (i % columns + .5f) * w / columns, y + (i / columns + .5f) * h / ((count + columns - 1) / columns), w / columns * .85f, h / ((count + columns - 1) / columns) * .8f);
    }

    public void drawCardDeck(int count, float x, float y, float w, float h, int columns) {
      // Same cell layout as drawGrid but with token 0 and slightly different insets.
      for (int i = 0; i < count; i++) drawTile(0, x + (i % columns + .5f) * w / columns, y + (i / columns + .5f) * h / ((count + columns - 1) / columns), w / columns * .84f, h / ((count + columns - 1) / columns) * .87f);
    }

    /**
     * Each item goes .067 of the height higher than the one below it.
     */
    public void drawStack(int count, float x, float y, float size) { for (int i = 0; i < count; i++) drawTile(1, x, y - i * .067f, size, .105f); }

    public void fillRoundRect(float left, float top, float right, float bottom, int color) {
      paint.setStyle(Paint.Style.FILL); paint.setColor(color);
      canvas.drawRoundRect(new RectF(left * width, top * height, right * width, bottom * height), dpToPx(8), dpToPx(8), paint);
    }

    public void drawRuler(float x, float y, float w, int divisions) {
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xff63a9a6);
      canvas.drawRect(x * width, y * height, (x + w) * width, (y + .055f) * height, paint);
      // Draws divisions + 1 tick marks, one at each end and one at each split: 3 divisions give
      // ticks at 0, 1/3, 2/3 and 1 of the width.
      for (int i = 0; i <= divisions; i++) drawLine(x + w * i / divisions, y - .01f, x + w * i / divisions, y + .07f, 0xfffaf5db);
    }

    public void drawLine(float startX, float startY, float endX, float endY, int color) {
      paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dpToPx(2)); paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(startX * width, startY * height, endX * width, endY * height, paint); paint.setStyle(Paint.Style.FILL);
    }

    public void drawLabel(String text, float x, float y) {
      paint.setStyle(Paint.Style.FILL); paint.setColor(0xff5d472c); paint.setTypeface(Typeface.DEFAULT_BOLD);
      // Text is centred on x and y is the text baseline.
      paint.setTextSize(dpToPx(11)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(text, x * width, y * height, paint);
    }
  }
}
