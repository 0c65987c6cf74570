/*
 * Renders a sentence-building game from a JSON puzzle description and a seven-entry integer state
 * array owned by the host. Each user action copies the host state, edits it and offers it through
 * tryCommit, and render() rebuilds the children, skipping the work when a key made of state,
 * interactivity, animation flag and selected slot is unchanged. play() runs a scheduled animation
 * whose progress callbacks redraw the scene and whose completion sets the played flag, after which
 * confirm() checks the choices against the listed answers. A token counter makes callbacks of
 * stopped or superseded playbacks do nothing. Static helpers validate states and derive sentence
 * text, action kind and scene positions from the data and state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sentence game view: choose actor, action, object and recipient, then play and confirm the sentence. */
public final class SentencePuzzleView extends LinearLayout {
  // JSON keys of the option lists for slots 1 to 4 of the state array.
  public static final String[] SLOT_KEYS =
      { "actors", "actions", "sentenceObjects", "recipients" };
  /**
   * Puzzle description: option arrays under SLOT_KEYS, 'actionKinds' parallel to 'actions',
   * 'sentenceAnswers', prompt, source and repair text, and the visual flag.
   */
  public final JSONObject sentenceData;
  /**
   * Host that owns the state array; this view reads it through values() and changes it only
   * through tryCommit.
   */
  public final EarlySortView.EarlySortHost gameState;
  /**
   * State array instance captured when playback starts; render() and updateProgress compare it by
   * reference, so a newly committed array counts as a change even when equal in content.
   */
  public JSONArray lastSentence;
  // scheduler/playToken/animating/progress drive the scene animation; the token keeps callbacks
  // of an older playback from changing a newer state.
  public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
  public SceneView sceneView;
  public SentenceStageView visualView;
  /**
   * Cleared to force the next render() to rebuild even when nothing in its key changed.
   */
  public String lastRenderKey = "";
  /**
   * Slot 1 to 4 whose choice buttons are listed; titles and SLOT_KEYS are indexed with it minus
   * one.
   */
  public int selectedSlot = 1;
  public int playToken;
  public boolean animating;
  public float progress;

  /**
   * render() runs at the end so the panel is filled as soon as it is built; twice the padding
   * gives the corner radius.
   */
  public SentencePuzzleView(Context context, JSONObject data, EarlySortView.EarlySortHost state) {
    super(context);
    sentenceData = data;
    gameState = state;
    setOrientation(LinearLayout.VERTICAL);
    int padding = getDimen(R.dimen.zz_game_gap);
    setPadding(padding, padding, padding, padding);
    GradientDrawable background = new GradientDrawable();
    background.setColor(context.getColor(R.color.zz_guided_paper));
    background.setCornerRadius(padding * 2);
    setBackground(background);
    render();
  }

  public String getPrompt() {
    return sentenceData.optString("displayPrompt");
  }

  public void render() {
    // A state change during playback, seen as a different array instance from the one play()
    // captured, stops the animation before rendering.
    if (animating && gameState.values() != lastSentence) {
      stopPlayback();
    }
    // Example key: '[1,0,2,-1,-1,0,0]:true:false:3'. An identical key means nothing visible
    // changed, so the rebuild is skipped.
    String key = gameState.values() + ":" + gameState.isInteractive() + ":" + animating
        + ":" + selectedSlot;
    if (!key.equals(lastRenderKey)) {
      lastRenderKey = key;
    } else {
      return;
    }
    // The visual variant hands the whole panel to SentenceStageView.
    if (sentenceData.optBoolean("visualSentence367")) {
      // Built once; padding and background are dropped because SentenceStageView draws the whole
      // panel, and later calls only refresh it.
      if (visualView == null) {
        setPadding(0, 0, 0, 0);
        setBackground(null);
        removeAllViews();
        visualView = new SentenceStageView(getContext(), this);
        addView(visualView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      visualView.refresh();
      return;
    }
    // The plain layout is rebuilt from scratch on each changed key, so tags such as 'sn-scene'
    // name the newest views for scrollToTag.
    removeAllViews();
    addButton(getContext().getString(R.string.zz_sn67_source), "sn-source",
        this::submitPick);
    JSONArray state = gameState.values();
    // Until the source button commits state[0] = 1, only that button is shown.
    if (state.optInt(0) != 1) {
      return;
    }
    TextView source = createLabel(sentenceData.optString("sentenceSource"));
    source.setTag("sn-source-text");
    addView(source);
    buildSlotButtons();
    int[] titles = {
        R.string.zz_sn67_actor, R.string.zz_sn67_action, R.string.zz_sn67_object,
        R.string.zz_sn67_recipient };
    addChoiceButtons(selectedSlot, titles[selectedSlot - 1]);
    // The sentence and its scene are shown only once the choices form a meaningful sentence.
    if (isMeaningful(sentenceData, state)) {
      TextView judge = createLabel(sentenceText(sentenceData, state));
      judge.setTag("sn-sentence");
      addView(judge);
      // A new SceneView is made per render so its icons match the current choices.
      sceneView = new SceneView();
      sceneView.setTag("sn-scene");
      sceneView.setContentDescription(sentenceText(sentenceData, state));
      addView(sceneView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          getDimen(R.dimen.zz_sn67_scene)));
    }
    addButton(getContext().getString(R.string.zz_sn67_replay), "sn-replay", this::play);
    // state[5] set means the scene was played to the end, which unlocks the compare hint and the
    // confirm button.
    if (state.optInt(5) == 1) {
      addView(createLabel(getContext().getString(R.string.zz_sn67_compare)));
      addButton(getContext().getString(R.string.zz_sn67_confirm), "sn-confirm", this::confirm);
    }
  }

  /**
   * Lays the four slot cards two per row, starting a new row at slots 1 and 3; a slot still at -1
   * shows the pick prompt instead of a word.
   */
  public void buildSlotButtons() {
    String[] roles = getResources().getStringArray(R.array.zz_sn67_roles);
    LinearLayout row = null;
    for (int slot = 1; slot <= SLOT_KEYS.length; slot++) {
      if (slot % 2 == 1) {
        row = new LinearLayout(getContext());
        addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      int value = gameState.values().optInt(slot);
      String word = value < 0
          ? getContext().getString(R.string.zz_sn67_pick)
          : getSlotWord(sentenceData, gameState.values(), slot);
      TextView button = createLabel(roles[slot - 1] + "\n" + word);
      button.setGravity(Gravity.CENTER);
      button.setTag("sn-edit:" + slot);
      button.setMinHeight(getDimen(R.dimen.zz_sn67_touch));
      button.setFocusable(true);
      button.setEnabled(isInteractive());
      button.setSelected(selectedSlot == slot);
      button.setBackground(new SelectionCardDrawable(button, false));
      final int selected = slot;
      // Tapping only changes which slot's choices are listed; the state array is untouched, and
      // render() rebuilds because selectedSlot is part of its key.
      button.setOnClickListener(view -> {
        if (isInteractive()) {
          selectedSlot = selected;
          render();
        }
      });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      int gap = getDimen(R.dimen.zz_game_gap) / 2;
      params.setMargins(gap, gap, gap, gap);
      row.addView(button, params);
    }
  }

  /**
   * Options come two per row; the button whose index equals the slot's stored value is marked
   * selected, and a word with a known icon gets it above the text.
   */
  public void addChoiceButtons(int slot, int titleId) {
    addView(createLabel(getContext().getString(titleId)));
    JSONArray options = sentenceData.optJSONArray(SLOT_KEYS[slot - 1]);
    LinearLayout row = null;
    for (int index = 0; index < options.length(); index++) {
      if (index % 2 == 0) {
        row = new LinearLayout(getContext());
        addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      String word = options.optString(index);
      TextView button = createLabel(word);
      button.setTag("sn-choice:" + slot + ":" + index);
      button.setGravity(Gravity.CENTER);
      button.setMinHeight(getDimen(R.dimen.zz_sn67_touch));
      button.setFocusable(true);
      button.setEnabled(isInteractive());
      button.setSelected(gameState.values().optInt(slot) == index);
      button.setBackground(new SelectionCardDrawable(button, false));
      Drawable icon = createIcon(word);
      if (icon != null) {
        int size = getDimen(R.dimen.zz_sn67_icon);
        icon.setBounds(0, 0, size, size);
        button.setCompoundDrawables(null, icon, null, null);
      }
      final int selectedSlot = slot;
      final int selectedIndex = index;
      button.setOnClickListener(view -> selectChoice(selectedSlot, selectedIndex));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      int gap = getDimen(R.dimen.zz_game_gap) / 2;
      params.setMargins(gap, gap, gap, gap);
      row.addView(button, params);
    }
  }

  /**
   * Used for the source, replay and confirm buttons; they come out disabled while playback runs
   * because isInteractive() includes the animating flag.
   */
  public TextView addButton(String text, String tag, Runnable action) {
    TextView button = createLabel(text);
    button.setTag(tag);
    button.setMinHeight(getDimen(R.dimen.zz_sn67_touch));
    button.setGravity(Gravity.CENTER);
    button.setFocusable(true);
    button.setEnabled(isInteractive());
    button.setBackground(new SelectionCardDrawable(button, false));
    button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int gap = getDimen(R.dimen.zz_game_gap) / 2;
    params.setMargins(gap, gap, gap, gap);
    addView(button, params);
    return button;
  }
  public void showRepair() {
    gameState.speakFlush(sentenceData.optString("repair"), false);
  }

  /**
   * Sets state[0] = 1. Picking again when it is already 1 counts as success without a commit, so
   * the source sentence is still spoken.
   */
  public boolean submitPick() {
    if (!isInteractive()) {
      return false;
    }
    JSONArray next = copyState();
    setValue(next, 0, 1);
    boolean done = next.toString().equals(gameState.values().toString())
        || gameState.tryCommit(next);
    if (done) {
      gameState.speak(sentenceData.optString("sentenceSource"));
    }
    return done;
  }

  /**
   * Rejects taps before the source is picked and slots or indexes out of range; re-choosing the
   * current option does nothing.
   */
  public boolean selectChoice(int slot, int index) {
    if (!isInteractive() || gameState.values().optInt(0) != 1 || slot < 1
        || slot > SLOT_KEYS.length || index < 0
        || index >= sentenceData.optJSONArray(SLOT_KEYS[slot - 1]).length()) {
      return false;
    }
    JSONArray next = copyState();
    if (next.optInt(slot) == index) {
      return false;
    }
    setValue(next, slot, index);
    // Changing any choice clears the played and confirmed flags, so the new sentence must be
    // played and confirmed again.
    setValue(next, 5, 0);
    setValue(next, 6, 0);
    int previous = selectedSlot;
    // Advances to the next slot, staying on slot 4, e.g. a choice in slot 2 moves to slot 3. On a
    // rejected commit the old slot is restored and the key cleared, forcing a rebuild that shows
    // the unchanged state.
    selectedSlot = slot < SLOT_KEYS.length ? slot + 1 : slot;
    boolean committed = gameState.tryCommit(next);
    if (committed) {
      gameState.speak(sentenceData.optJSONArray(SLOT_KEYS[slot - 1]).optString(index));
    } else {
      selectedSlot = previous;
      lastRenderKey = "";
      render();
    }
    return committed;
  }

  public boolean play() {
    if (!isInteractive()) {
      return false;
    }
    // The repair hint is spoken when the source is not picked or the sentence is not meaningful.
    if (gameState.values().optInt(0) != 1
        || !isMeaningful(sentenceData, gameState.values())) {
      showRepair();
      return false;
    }
    // Replaying after a finished or confirmed play first commits cleared flags; if the host
    // refuses that, nothing plays.
    if ((gameState.values().optInt(5) != 0 || gameState.values().optInt(6) != 0)) {
      JSONArray reset = copyState();
      setValue(reset, 5, 0);
      setValue(reset, 6, 0);
      if (!gameState.tryCommit(reset)) {
        return false;
      }
    }
    // animating is set before render() so every button is rebuilt disabled; the key differs
    // because it includes the flag.
    animating = true;
    progress = 0f;
    JSONArray current = gameState.values();
    lastSentence = current;
    // The captured token lets both callbacks ignore themselves once stopPlayback() or a newer
    // play() has advanced playToken.
    final int token = ++playToken;
    render();
    scrollToTag("sn-scene");
    gameState.speak(sentenceText(sentenceData, current));
    // The visual variant gets the longer delay, 2600 against 1400.
    int delay = sentenceData.optBoolean("visualSentence367") ? 2600 : 1400;
    scheduler.schedule(delay, value -> updateProgress(this, token, current, value), () -> {
      if (token != playToken) {
        return;
      }
      // Bumping the token again turns any late progress callback of this playback into a no-op.
      playToken += 1;
      animating = false;
      // The played flag is set only while the state is still the instance captured at start; if it
      // is already 1, the content compare skips the commit but the hint is still spoken.
      if (gameState.isInteractive() && gameState.values() == current) {
        JSONArray next = copyState();
        setValue(next, 5, 1);
        setValue(next, 6, 0);
        if (next.toString().equals(gameState.values().toString())
            || gameState.tryCommit(next)) {
          gameState.speakFlush(getContext().getString(R.string.zz_sn67_compare), false);
          scrollToTag("sn-confirm");
        }
      }
      render();
    });
    return true;
  }

  /**
   * Drops values from an outdated token, a non-interactive host or a replaced state array, then
   * redraws the stage's scene in the visual variant, else the plain scene.
   */
  public static void updateProgress(SentencePuzzleView view, int token, JSONArray state,
      Float next) {
    if (token != view.playToken || !view.gameState.isInteractive()
        || view.gameState.values() != state) {
      return;
    }
    view.progress = next;
    if (view.visualView != null) {
      view.visualView.sceneView.invalidate();
    } else if (view.sceneView != null) {
      view.sceneView.invalidate();
    }
  }

  /**
   * Succeeds only after a full play (state[5] = 1) and when the choices equal one of the listed
   * answers; otherwise the repair text is spoken.
   */
  public boolean confirm() {
    if (!isInteractive()) {
      return false;
    }
    if (gameState.values().optInt(5) != 1
        || !matchesAnswer(sentenceData, gameState.values())) {
      showRepair();
      return false;
    }
    JSONArray next = copyState();
    setValue(next, 6, 1);
    return gameState.tryCommit(next);
  }

  public boolean isInteractive() {
    // Gates every button and handler: the host must accept input and no playback may be running.
    return gameState.isInteractive() && !animating;
  }

  public JSONArray copyState() {
    return PlayLabWorkshopView.copyArray(gameState.values());
  }

  // Returns the first icon kind that knows the word, or null when none does.
  public Drawable createIcon(String word) {
    int spriteIndex = SpriteDrawable.wordToIndex(word);
    if (spriteIndex >= 0) {
      return new SpriteDrawable(getContext(), spriteIndex);
    }
    if (CupDrawable.indexOfSprite(word) >= 0) {
      return new CupDrawable(getContext(), word);
    }
    if (CastMemberDrawable.roleIndexOf(word) >= 0) {
      return new CastMemberDrawable(getContext(), word);
    }
    return null;
  }

  public static String getSlotWord(JSONObject data, JSONArray state, int slot) {
    // Looks up the word at the stored index in that slot's option array.
    return data.optJSONArray(SLOT_KEYS[slot - 1]).optString(state.optInt(slot));
  }

  /**
   * Each answer lists four indexes in slot order; answer[0] is compared with state[1], so
   * [0,1,2,0] matches actor 0, action 1, object 2, recipient 0.
   */
  public static boolean matchesAnswer(JSONObject data, JSONArray state) {
    if (!isMeaningful(data, state)) {
      return false;
    }
    JSONArray answers = data.optJSONArray("sentenceAnswers");
    for (int index = 0; index < answers.length(); index++) {
      JSONArray answer = answers.optJSONArray(index);
      boolean same = true;
      for (int slot = 0; slot < 4; slot++) {
        same &= state.optInt(slot + 1) == answer.optInt(slot);
      }
      if (same) {
        return true;
      }
    }
    return false;
  }

  // The four choices must describe a real chase/handover/tidying sentence before it is spoken,
  // animated or marked correct. The same person cannot be on both sides.
  public static boolean isMeaningful(JSONObject data, JSONArray state) {
    // A slot still at -1 means the sentence is incomplete.
    for (int slot = 1; slot < SLOT_KEYS.length + 1; slot++) {
      if (state.optInt(slot) < 0) {
        return false;
      }
    }
    String actor = getSlotWord(data, state, 1);
    String object = getSlotWord(data, state, 3);
    String recipient = getSlotWord(data, state, 4);
    String action = getActionKind(data, state);
    // Chase needs object '无物品' and a recipient other than '书包' or '不知道给了谁'; place needs recipient
    // '书包' and an object other than '无物品'; give, lend and return need an object other than '无物品'
    // and any recipient but '书包'. Other kinds fail.
    if (actor.equals(recipient)) {
      return false;
    } else if (action.equals("chase")) {
      return object.equals("无物品") && !recipient.equals("书包")
          && !recipient.equals("不知道给了谁");
    } else if (action.equals("place")) {
      return recipient.equals("书包") && !object.equals("无物品");
    } else if (action.equals("give") || action.equals("lend") || action.equals("return")) {
      return !recipient.equals("书包") && !object.equals("无物品");
    }
    return false;
  }

  // The kind of the chosen action; it decides which objects and recipients fit and how the scene moves.
  public static String getActionKind(JSONObject data, JSONArray state) {
    return data.optJSONArray("actionKinds").optString(state.optInt(2));
  }

  public static String sentenceText(JSONObject data, JSONArray state) {
    String actor = getSlotWord(data, state, 1);
    String action = getSlotWord(data, state, 2);
    String object = getSlotWord(data, state, 3);
    String recipient = getSlotWord(data, state, 4);
    // Chase leaves out the object; the recipient '不知道给了谁' and the object '不知道是什么' switch to their
    // own sentence patterns, checked in that order.
    if (getActionKind(data, state).equals("chase")) {
      return actor + action + recipient + "。";
    } else if (recipient.equals("不知道给了谁")) {
      return actor + "把" + object + action + "别人，但不知道给了谁。";
    } else if (object.equals("不知道是什么")) {
      return actor + "把一样东西" + action + recipient + "，但不知道是什么。";
    } else {
      return actor + "把" + object + action + recipient + "。";
    }
  }

  public static float getStartFraction(JSONArray state) {
    // Actor index 0 starts at 21% of the width, any other actor at 79%.
    return state.optInt(1) == 0
        ? .21f : .79f;
  }

  public int getDimen(int id) {
    return getResources().getDimensionPixelSize(id);
  }

  public static void setValue(JSONArray state, int key, int value) {
    EarlySortView.putValue(state, key, value);
  }

  /**
   * Plain scene: icons for actor, recipient and object placed along a line from start to target,
   * moved by the animation amount from 0 to 1.
   */
  public final class SceneView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Drawable actorIcon;
    public final Drawable objectIcon;
    public final Drawable recipientIcon;

    /**
     * Icons are resolved once from the state at construction; render() makes a new scene when
     * choices change.
     */
    public SceneView() {
      super(SentencePuzzleView.this.getContext()); JSONArray state = gameState.values();
      actorIcon = createIcon(getSlotWord(sentenceData, state, 1));
      objectIcon = createIcon(getSlotWord(sentenceData, state, 3));
      recipientIcon = createIcon(getSlotWord(sentenceData, state, 4));
    }

    @Override
    public void onDraw(Canvas canvas) {
      JSONArray state = gameState.values();
      float width = getWidth();
      float height = getHeight();
      float itemSize = Math.min(width * .24f, height * .46f);
      float start = getStartFraction(state) * width;
      float end = targetFraction(sentenceData, state) * width;
      // Outside playback the scene shows its end pose once state[5] is 1, else its start pose.
      float amount = animating ? progress
          : (state.optInt(5) == 1 ? 1f : 0f);
      float distance = end - start;
      // +1 when the target lies right of the start, -1 when left, 0 when equal; it orients the
      // arrowhead and the chase shift.
      float direction = Math.signum(distance);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(getContext().getColor(R.color.zz_game_paper));
      canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 16f, 16f, paint);
      // Arrow from the start position to the target position.
      paint.setColor(getContext().getColor(R.color.zz_fg_green));
      paint.setStrokeWidth(4f);
      canvas.drawLine(start, getHeight() * .78f, end, getHeight() * .78f, paint);
      canvas.drawLine(end - 12f * direction, getHeight() * .78f - 9f, end, getHeight() * .78f,
          paint);
      canvas.drawLine(end - 12f * direction, getHeight() * .78f + 9f, end, getHeight() * .78f,
          paint);
      boolean chase = getActionKind(sentenceData, state).equals("chase");
      // Chase slides both people by up to 8% of the width: width 1000, direction -1, amount 0.5
      // gives shift -40, actor 360 to 320, recipient 780 to 740. Other actions keep the people at
      // start and end and move the smaller object between them.
      float shift = chase ? amount * getWidth() * .08f * direction : 0f;
      float actorX = chase ? (direction > 0 ? .64f * getWidth() : .36f * getWidth()) + shift : start;
      float targetX = chase ? (direction > 0 ? .22f * getWidth() : .78f * getWidth()) + shift : end;
      drawIcon(canvas, actorIcon, actorX, getHeight() * .4f, itemSize);
      drawIcon(canvas, recipientIcon, targetX, getHeight() * .4f, itemSize);
      if (!chase) {
        drawIcon(canvas, objectIcon, start + distance * amount, getHeight() * .65f,
            itemSize * .6f);
      }
    }

    /**
     * A missing icon falls back to a filled circle with a question mark; offsetting the baseline
     * by -(ascent + descent) / 2 centres the glyph on cy.
     */
    public void drawIcon(Canvas canvas, Drawable icon, float cx, float cy, float size) {
      if (icon != null) {
        float half = size / 2f;
        icon.setBounds(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half),
            Math.round(cy + half));
        icon.draw(canvas);
        return;
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(getContext().getColor(R.color.zz_fg_green));
      canvas.drawCircle(cx, cy, size * .3f, paint);
      paint.setColor(getContext().getColor(R.color.zz_guided_paper));
      paint.setTextSize(size * .5f);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText("?", cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
    }
  }

  /**
   * A recipient that is also an actor takes that actor's side (index 0 at 0.21, others at 0.79);
   * any other recipient goes to the side opposite the start.
   */
  public static float targetFraction(JSONObject data, JSONArray state) {
    String recipient = getSlotWord(data, state, 4);
    JSONArray actors = data.optJSONArray("actors");
    for (int index = 0; index < actors.length(); index++) {
      if (recipient.equals(actors.optString(index))) {
        return index == 0 ? .21f : .79f;
      }
    }
    return getStartFraction(state) < .5f ? .79f : .21f;
  }

  // State layout: [source picked, actor, action, object, recipient, played, confirmed].
  public static boolean isValidState(JSONObject data, JSONArray state) {
    // Each entry must be an integer-valued Number: the doubleValue compare rejects 1.5, and
    // non-numbers fail instanceof.
    if (state == null || state.length() != 7) {
      return false;
    }
    for (int key = 0; key < 7; key++) {
      Object raw = state.opt(key);
      if (!(raw instanceof Number) || ((Number) raw).doubleValue() != state.optInt(key)) {
        return false;
      }
      // Choice slots 1 to 4 allow -1 (unpicked) up to the option count minus one, with 1 to 4
      // options required; entries 0, 5 and 6 allow only 0 or 1.
      int floor = key > 0 && key < 5 ? -1 : 0;
      int ceiling;
      if (key == 0 || key >= 5) {
        ceiling = 1;
      } else {
        JSONArray options = data.optJSONArray(SLOT_KEYS[key - 1]);
        if (options == null || options.length() < 1 || options.length() > 4) {
          return false;
        }
        ceiling = options.length() - 1;
      }
      if (state.optInt(key) < floor || state.optInt(key) > ceiling) {
        return false;
      }
    }
    // Before the source is picked, all four choices must still be -1.
    if (state.optInt(0) == 0) {
      for (int key = 1; key < 5; key++) {
        if (state.optInt(key) != -1) {
          return false;
        }
      }
    }
    // Played requires a picked source and a meaningful sentence; confirmed requires played and a
    // matching answer, so [1,0,0,0,1,0,1] fails.
    return (state.optInt(5) != 1 || state.optInt(0) == 1 && isMeaningful(data, state))
        && (state.optInt(6) == 0 || state.optInt(5) == 1 && matchesAnswer(data, state));
  }

  public static boolean isFullyAnswered(JSONObject data, JSONArray state) {
    // Complete means valid, played, confirmed and matching an answer.
    return isValidState(data, state) && state.optInt(5) == 1
        && state.optInt(6) == 1 && matchesAnswer(data, state);
  }

  public void scrollToTag(String tag) {
    // Does nothing when detached; otherwise a one-shot listener scrolls after the layout requested
    // here measures the freshly rebuilt children.
    if (!isAttachedToWindow()) {
      return;
    }
    ViewTreeObserver observer = getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new SentenceScrollToTagListener(this, observer, tag));
    requestLayout();
  }

  /**
   * Labels, buttons and slot cards are all built from this, so they share text size, ink colour
   * and padding.
   */
  public TextView createLabel(String text) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
        .getDimension(R.dimen.zz_sn67_text));
    label.setTextColor(getContext().getColor(R.color.zz_guided_ink));
    int padding = getDimen(R.dimen.zz_game_gap);
    label.setPadding(padding, padding, padding, padding);
    return label;
  }

  public void stopPlayback() {
    if (visualView != null) {
      visualView.clearPress();
    }
    // Advancing playToken turns pending callbacks into no-ops; clearing the key after a real stop
    // forces the next render() to rebuild with buttons enabled.
    ++playToken;
    boolean wasAnimating = animating;
    animating = false;
    scheduler.stop();
    if (wasAnimating) {
      lastRenderKey = "";
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // Stops playback so scheduled callbacks cannot touch a detached view.
    stopPlayback();
    super.onDetachedFromWindow();
  }
}
