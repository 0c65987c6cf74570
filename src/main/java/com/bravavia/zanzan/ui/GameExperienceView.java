/*
 * Runs one multi-round activity: `config` holds the rounds, each with a kind (life, weather, water
 * or capacity; any other kind is handled as a three-dial trial), and `state` records the learner's
 * progress as JSON. `rebuildBoard` picks a board for the current round, either a dedicated panel
 * or generic widgets built here, and `refreshUi` redraws whichever board is present from `state`.
 * Each user action snapshots `state` with `copyState`, edits it through `putState`, then calls
 * `commitState`, which saves through `sessionGate` and restores the snapshot if saving is not
 * possible. Speech, runs and pours are timed, and they share `actionSeq`: each captures a number,
 * and its callbacks do nothing once `stopAll` or a newer action has moved the counter on. When the
 * config is an experiment spec, all work is handed to an `ExperimentWidget` delegate instead.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime controller for one naturelab experience.
 */
public final class GameExperienceView extends LinearLayout {
  /**
   * Caps both the non-capacity `history` and `capacityHistory`. At the cap, the oldest entry is
   * dropped before a new one is appended, and `normalizeState` keeps only the newest 24 stored
   * entries. For example, a loaded history of 30 keeps entries 6 to 29.
   */
  private static final int HISTORY_LIMIT = 24;
  public final JSONObject config;
  public final Scheduler scheduler;
  public final boolean standalone;
  /**
   * Mutable progress for the current round. Several paths replace it outright: `commitState` on
   * rollback, `checkAnswer` when advancing a round, and `normalizeState` when the round index is
   * out of range. Captured callbacks therefore always read the field again rather than keeping a
   * reference.
   */
  public JSONObject state;
  public final SpriteRenderer noiseDrawer = new SpriteRenderer(getContext());
  public WorkshopGameView.SpeechEngine speechService;
  /**
   * True while speech, a run or a pour is in progress. `isInteractive` returns false while it is
   * set, so every input path is blocked until the action's completion callback or `stopAll` clears
   * it.
   */
  public boolean busy;
  public boolean stopped;
  /**
   * Generation counter for timed actions. Each action stores `++actionSeq` and ignores its
   * callbacks once the value differs. Completion and `stopAll` both increment it, so a late or
   * cancelled callback cannot change state.
   */
  public int actionSeq;
  public AutoHearTrigger roundIndicator;
  public BoardView boardView;
  public MaterialPanel materialTray;
  public WeatherPanel weatherBoard;
  public SortPanelView lifeBoard;
  public PanelView natureBoard;
  public WaterTrialPanel trialBoard;
  public WaterStageView waterBoard;
  /**
   * Index of the slot or day that card, sky and remove actions write into. The board also draws
   * this slot or day when no run is shown.
   */
  public int selectedIndex;
  /**
   * Page shown in the material tray. `showWaterHint` moves it to the valve that needs attention.
   */
  public int materialSlot;
  /**
   * Run display value. It is -1 when nothing has been run, 0 to 1 while a run animates, and 1 when
   * the current values match the recorded `performed` key.
   */
  public float answerScore = -1f;
  public boolean speaking;
  /**
   * Round for which the stage was last built. Each bind method rebuilds its views only when this
   * differs, so a plain refresh never recreates widgets.
   */
  public int lastRound = -1;
  /**
   * Progress (0 to 1) of the pour animation into `pendingPour`. `drawCapacityBoard` reads it to
   * raise the water surface and tilt the cup.
   */
  public float sweepProgress;
  /**
   * Index of the container (0 or 1) being poured, or -1 when no pour is running.
   */
  public int pendingPour = -1;
  /**
   * Set while the view is off the window. It blocks interaction and makes pending callbacks only
   * refresh the UI.
   */
  public boolean detached;
  public final GameSaver.SortGameHost sessionGate;
  public final DragController hintHighlighter;
  /**
   * Non-null only for experiment specs. In that case the lifecycle methods forward to it, and none
   * of this class's own widgets or `hintHighlighter` are created.
   */
  public ExperimentWidget delegate;

  /**
   * Standalone constructor. It creates its own speech engine and animator scheduler and sets
   * `standalone`, so the speech engine is closed on detach and recreated on reattach.
   */
  public GameExperienceView(Context context, JSONObject config, JSONObject state,
      GameSaver.SortGameHost sessionGate) {
    this(context, config, state, sessionGate,
        new TranslatorSpeechEngine(context),
        new AnimatorScheduler(), true);
  }

  /**
   * Constructor for hosts that own the speech engine and scheduler. `standalone` is false, so this
   * view never closes the engine it was given.
   */
  public GameExperienceView(Context context, JSONObject config, JSONObject state,
      GameSaver.SortGameHost sessionGate, WorkshopGameView.SpeechEngine speechService,
      Scheduler scheduler) {
    this(context, config, state, sessionGate, speechService, scheduler, false);
  }

  public GameExperienceView(Context context, JSONObject config, JSONObject state,
      GameSaver.SortGameHost sessionGate, WorkshopGameView.SpeechEngine speechService,
      Scheduler scheduler, boolean standaloneAudio) {
    super(context);
    this.config = config;
    // The caller's state passes through `StateMerger.migrateRoundPlan` before anything reads it,
    // so `normalizeState` and every later method see the migrated form.
    this.state = StateMerger.migrateRoundPlan(config, state);
    this.sessionGate = sessionGate;
    this.speechService = speechService;
    this.scheduler = scheduler;
    standalone = standaloneAudio;
    setOrientation(VERTICAL);
    // Experiment specs skip the shared layout. `hintHighlighter` stays null on this path, which is
    // why `dispatchDraw` checks it.
    if (ExperimentWidget.isExperimentSpec(config)) {
      hintHighlighter = null;
      delegate = new ExperimentWidget(context, config, state,
          sessionGate, speechService, scheduler, standaloneAudio);
      addView(delegate, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      return;
    }
    // Attaches the shared layout (check, undo, reset, hear, hint, feedback, rule, stage, round
    // views) as children. The `findViewById` calls below depend on this running first.
    LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
    hintHighlighter = new DragController(this, "naturelab");
    // Must run before `roundIndicator` and `answerScore` are set, because both read the current
    // round and values, which may need repair.
    normalizeState();
    // The indicator's callback stops the session without release, leaving the panel resumable
    // through `resumeIfActive`.
    roundIndicator = new AutoHearTrigger(this,
        "pictureTimeline".equals(config.optString("presentation")),
        () -> finishSession(false));
    // Restores the run display after reload. If the saved values are exactly the ones last run,
    // the board starts in its fully played state (1) instead of idle (-1).
    answerScore = answerKey(getValues()).equals(this.state.optString("performed")) ? 1f : -1f;
    findViewById(R.id.workshop_check).setOnClickListener(v -> checkAnswer());
    findViewById(R.id.workshop_undo).setOnClickListener(v -> undoLast());
    // In capacity rounds, reset clears the pours. Otherwise the round's initial values go through
    // `tryAnswer`, so the reset lands in `history` and can be undone; it does nothing when the
    // values already equal the initial ones.
    findViewById(R.id.workshop_reset).setOnClickListener(v -> {
      if (isCapacityRound()) {
        resetCapacity();
      } else {
        tryAnswer(PlayLabWorkshopView.copyArray(getCurrentRound()
            .optJSONArray("initial")));
      }
    });
    // Plays the reference text (`speech`) for picture timelines and `visualTrial264` rounds, and
    // the `prompt` text otherwise. Only reference playback can set `heard`.
    findViewById(R.id.workshop_hear).setOnClickListener(v -> speakPrompt(isPictureTimeline()
        || getCurrentRound().optBoolean("visualTrial264")));
    // The hint button works only while interactive. It shows the round's `reference` text for
    // picture timelines and its `explanation` text for every other round.
    findViewById(R.id.workshop_hint).setOnClickListener(v -> {
      if (isInteractive()) {
        hintHighlighter.showTip(getCurrentRound()
            .optString(isPictureTimeline() ? "reference" : "explanation"));
      }
    });
    // Builds the board for the current round. Every branch ends in a refresh, so the widgets
    // reflect the normalized state immediately.
    rebuildBoard();
  }

  /**
   * Validates first, so malformed values are never accepted as correct. For capacity rounds, both
   * counts must equal the capacities, and the choice must be 0 if the left capacity is larger, 1
   * if equal, 2 if the right is larger. Example: capacities [5,3] with values [5,3,0] is correct.
   */
  public static boolean isAnswerCorrect(JSONObject round, JSONArray values) {
    if (!isValidState(round, values)) {
      return false;
    }
    String kind = round.optString("kind");
    if (kind.equals("capacity")) {
      JSONArray capacities = round.optJSONArray("capacities");
      if (values.optInt(0) == capacities.optInt(0)
          && values.optInt(1) == capacities.optInt(1)) {
        int correct = capacities.optInt(0) > capacities.optInt(1) ? 0
            : capacities.optInt(0) == capacities.optInt(1) ? 1 : 2;
        return values.optInt(2) == correct;
      }
      return false;
    }
    // Life and weather answers are compared slot by slot with `solution`. Length was already
    // checked against `initial` in `isValidState`.
    if (kind.equals("life") || kind.equals("weather")) {
      JSONArray solution = round.optJSONArray("solution");
      for (int i = 0; i < values.length(); i++) {
        if (values.optInt(i) != solution.optInt(i)) {
          return false;
        }
      }
      return true;
    }
    // Water plans need every required step open (value 1) and a total cost within budget. Example:
    // costs [2,3,4], values [1,0,1] cost 6, which passes a budget of 6 if steps 0 and 2 are the
    // required ones.
    if (kind.equals("water")) {
      for (int i = 0; i < values.length(); i++) {
        if (round.optJSONArray("required").optBoolean(i) && values.optInt(i) != 1) {
          return false;
        }
      }
      return totalCost(round, values) <= round.optInt("budget");
    }
    // Trial rounds: only the `target` dial may differ from `base`, and the other two must match
    // it. Then the result choice in slot 3 must equal `compareCapacities`. Example: base [2,3,1],
    // target 0, values [3,3,1,x] gives changed 9 against fixed 6, so x must be 2.
    JSONArray base = round.optJSONArray("base");
    int target = round.optInt("target");
    for (int i = 0; i < 3; i++) {
      int value = values.optInt(i);
      int fixed = base.optInt(i);
      if (i == target ? value == fixed : value != fixed) {
        return false;
      }
    }
    return values.optInt(3) == compareCapacities(round, values);
  }

  /**
   * Loads the rounds through `AssetLoader` under the fixed id "naturelab". `rawConfig` is passed
   * along unchanged.
   */
  public static JSONObject loadRoundsConfig(Context context, String rawConfig) throws Exception {
    return AssetLoader.loadForestGame(context, "naturelab", rawConfig);
  }

  /**
   * Structural check run before any values are accepted and on every load. Non-capacity arrays
   * must match `initial` in length, and each entry must be an integral number. Each kind then sets
   * its own ranges: life allows -1 (empty) or a card index used at most once; weather allows -1 to
   * 3; water allows 0 or 1; trial allows dials 1 to 3 and a result of -1 to 2.
   */
  public static boolean isValidState(JSONObject round, JSONArray values) {
    if (round.optString("kind").equals("capacity")) {
      return isValidValues(round, values);
    }
    JSONArray initial = round.optJSONArray("initial");
    if (values == null || values.length() != initial.length()) {
      return false;
    }
    Set<Integer> used = new HashSet<>();
    String kind = round.optString("kind");
    for (int i = 0; i < values.length(); i++) {
      Object raw = values.opt(i);
      // Rejects strings, booleans, nulls and fractions. A number such as 2.0 passes because its
      // double and int values agree, while 2.5 fails.
      if (!(raw instanceof Number)
          || ((Number) raw).doubleValue() != ((Number) raw).intValue()) {
        return false;
      }
      int value = values.optInt(i);
      if (kind.equals("life")) {
        // `used.add` returns false on a repeat, so the same card in two slots fails. Empty slots
        // (-1) are not tracked, so any number of them is allowed.
        if (value < -1 || value >= round.optJSONArray("cards").length()
            || value >= 0 && !used.add(value)) {
          return false;
        }
      } else if (kind.equals("weather")) {
        if (value < -1 || value > 3) {
          return false;
        }
      } else if (kind.equals("water")) {
        if (value < 0 || value > 1) {
          return false;
        }
      } else if (i < 3 ? value < 1 || value > 3 : value < -1 || value > 2) {
        return false;
      }
    }
    return true;
  }

  /**
   * Capacity values are [left count, right count, choice]. There must be exactly two capacities,
   * each 1 to 8, and each count must lie between 0 and its capacity. Example: capacities [4,6]
   * accept [4,2,-1] and reject [5,0,-1].
   */
  public static boolean isValidValues(JSONObject round, JSONArray values) {
    JSONArray capacities = round.optJSONArray("capacities");
    if (capacities == null || capacities.length() != 2 || values == null
        || values.length() != 3) {
      return false;
    }
    for (int i = 0; i < 3; i++) {
      Object raw = values.opt(i);
      if (!(raw instanceof Number)
          || ((Number) raw).doubleValue() != ((Number) raw).intValue()) {
        return false;
      }
      int value = values.optInt(i);
      if (i < 2 && (capacities.optInt(i) < 1 || capacities.optInt(i) > 8
          || value < 0 || value > capacities.optInt(i))
          || i == 2 && (value < -1 || value > 2)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Multiplies each step value by its cost and sums the products. Since water values are 0 or 1,
   * this is the cost of the open steps. Example: values [1,1,0] with costs [3,2,5] gives 5.
   */
  public static int totalCost(JSONObject round, JSONArray values) {
    int cost = 0;
    for (int i = 0; i < values.length(); i++) {
      cost += values.optInt(i) * round.optJSONArray("costs").optInt(i);
    }
    return cost;
  }

  /**
   * Compares a*b/c for the trial dials against the same ratio for `base` by cross-multiplying,
   * which avoids division. It returns 0 when the trial ratio is lower, 1 when equal, 2 when
   * higher. Example: base [2,2,1], values [2,3,2] gives fixed 8 and changed 6, so 0.
   */
  public static int compareCapacities(JSONObject round, JSONArray values) {
    JSONArray base = round.optJSONArray("base");
    int fixed = base.optInt(0) * base.optInt(1) * values.optInt(2);
    int changed = values.optInt(0) * values.optInt(1) * base.optInt(2);
    return changed < fixed ? 0 : changed == fixed ? 1 : 2;
  }

  /**
   * Indexes `rounds` by `state.round`. `normalizeState` resets an out-of-range round to a fresh
   * state first, so this resolves to a real round after construction.
   */
  public final JSONObject getCurrentRound() {
    return config.optJSONArray("rounds").optJSONObject(state.optInt("round"));
  }

  public final String getText(int id, Object... args) {
    return getContext().getString(id, args);
  }

  /**
   * Returns the array held in `state`, not a copy. Code that edits values copies it first, as
   * `tryMove` and `pourCapacity` do, so rollback still has the old array in `before`.
   */
  public final JSONArray getValues() {
    return state.optJSONArray("values");
  }

  public final String getKind() {
    return getCurrentRound().optString("kind");
  }

  /**
   * Requires both the config presentation flag and a life round. Other kinds in a picture-timeline
   * config use the normal layout.
   */
  public final boolean isPictureTimeline() {
    return "pictureTimeline".equals(config.optString("presentation"))
        && getKind().equals("life");
  }

  public final boolean isIndependentInApp() {
    return config.optBoolean("independentInApp");
  }

  public final boolean isCapacityRound() {
    return getKind().equals("capacity");
  }

  public final int colorOf(int id) {
    return getContext().getColor(id);
  }

  public final int getDimensionPixel(int id) {
    return getResources().getDimensionPixelSize(id);
  }

  /**
   * Adds a full-width horizontal row. Baseline alignment is off so cells with top icons and
   * different line counts align by their tops.
   */
  public final LinearLayout createRow(LinearLayout parent) {
    LinearLayout row = new LinearLayout(getContext());
    row.setBaselineAligned(false);
    parent.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  public final TextView createLabel(String text) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setTextColor(colorOf(R.color.zz_game_ink));
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimension(R.dimen.zz_xp_caption));
    int gap = getDimensionPixel(R.dimen.zz_game_gap);
    label.setPadding(gap, gap, gap, gap);
    label.setGravity(Gravity.CENTER);
    return label;
  }

  /**
   * `grow` gives the button zero width and weight 1, so buttons in one row share the width
   * equally; otherwise it fills the parent width. The tag is how `refreshUi` and `showHint` find
   * the button later. Half-gap margins on each side leave a full gap between neighbours.
   */
  public final TextView createButton(String text, String tag, LinearLayout parent,
      Runnable action, boolean grow) {
    TextView button = createLabel(text);
    hintHighlighter.styleButtonView(button);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
        .getDimension(R.dimen.zz_xp_caption));
    button.setTag(tag);
    button.setFocusable(true);
    button.setOnClickListener(v -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        grow ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, grow ? 1f : 0f);
    int margin = getDimensionPixel(R.dimen.zz_game_gap) / 2;
    params.setMargins(margin, margin, margin, margin);
    parent.addView(button, params);
    return button;
  }

  /**
   * Returns 1 column when the font scale exceeds 1.4, 3 on screens at least 600dp wide, and 2
   * otherwise.
   */
  public final int getColumnCount() {
    return getResources().getConfiguration().fontScale > 1.4f ? 1
        : getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2;
  }

  /**
   * Index 0 to 3 selects sun, cloud, rain or unknown. Callers map an empty weather value (-1) to a
   * placeholder before calling, because any index outside 0 to 3 throws.
   */
  public final String getWeatherLabel(int index) {
    return getText(new int[] {R.string.zz_nl_sun, R.string.zz_nl_cloud,
        R.string.zz_nl_rain, R.string.zz_nl_unknown}[index]);
  }

  public final void putState(String key, Object value) {
    PlayLabWorkshopView.putJson(state, key, value);
  }

  /**
   * The one persistence step. It syncs the round state, then saves a copy through `sessionGate`;
   * `requireSave` is true only when the final round is completed. If the view is detached or
   * stopped, the gate is inactive, or the save fails, `state` reverts to `before`, the unsaved
   * notice is shown, and false is returned. Fields such as `selectedIndex` are not rolled back, so
   * callers update them only after a successful save.
   */
  public final boolean commitState(JSONObject before, boolean requireSave) {
    StateMerger.syncRoundState(config, state);
    if (detached || stopped || !sessionGate.isActive()
        || !sessionGate.saveState(copyState(), requireSave)) {
      state = before;
      showMessage(R.string.zz_sort_unsaved);
      ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
      return false;
    }
    PanelHelper.updateIfChanged(this, before, state, requireSave);
    return true;
  }

  /**
   * Snapshot used both as the rollback point and as the payload handed to the saver.
   */
  public final JSONObject copyState() {
    return PlayLabWorkshopView.copyObject(state);
  }

  /**
   * Single gate for every input: attached, not stopped, no timed action running, round not
   * completed, and the session still active.
   */
  public final boolean isInteractive() {
    return !detached && !stopped && !busy && !state.optBoolean("completed")
        && sessionGate.isActive();
  }

  /**
   * Identifies the configuration that was run. Trial rounds use only the three dials, so changing
   * the result choice in slot 3 keeps an earlier run valid. Example: [2,3,1,0] gives "2,3,1".
   * Other kinds use the whole array's JSON text.
   */
  public final String answerKey(JSONArray values) {
    if (getKind().equals("trial")) {
      return values.optInt(0) + "," + values.optInt(1) + "," + values.optInt(2);
    }
    return values.toString();
  }

  /**
   * Repairs loaded state so later code can rely on its keys. An out-of-range round gives an empty
   * state, which makes `optInt("round")` 0. Invalid values fall back to `initial` and clear
   * `performed`, `seen` and `heard`. History keeps only the newest valid entries. The pass flags
   * survive only if the round is still solved and correct.
   */
  public final void normalizeState() {
    if (state.optInt("round") < 0 || state.optInt("round") >= config.optJSONArray("rounds").length()) {
      state = new JSONObject();
    }
    StateMerger.upgradeTeaching(getCurrentRound(), state,
        "values", "seen", "heard", "performed", "roundPassed", "completed",
        "history", "capacityPours", "capacityHistory");
    if (isCapacityRound()) {
      normalizeCapacityState();
    }
    if (!isValidState(getCurrentRound(), getValues())) {
      putState("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
      putState("performed", "");
      putState("seen", 0);
      putState("heard", false);
    }
    JSONArray history = state.optJSONArray("history");
    JSONArray safeHistory = new JSONArray();
    // The start index is the history length minus the limit, but never below 0. A null history
    // skips the loop entirely, leaving an empty array.
    for (int i = Math.max(0, history == null ? 0 : history.length() - HISTORY_LIMIT);
        history != null && i < history.length(); i++) {
      if (isValidState(getCurrentRound(), history.optJSONArray(i))) {
        safeHistory.put(PlayLabWorkshopView.copyArray(history.optJSONArray(i)));
      }
    }
    putState("history", safeHistory);
    // A stored pass no longer counts if the evidence fails now, for example when the values were
    // reset above or no longer match the solution.
    if (!isRoundSolved() || !isAnswerCorrect(getCurrentRound(), getValues())) {
      putState("roundPassed", false);
      putState("completed", false);
    }
    // `completed` is meaningful only on the last round. Any other round clears it even if the
    // round was passed.
    if (state.optInt("round") != config.optJSONArray("rounds").length() - 1) {
      putState("completed", false);
    }
  }

  /**
   * The pour log must agree with the counts. If not, values and pours are reset to the start and
   * the pass flags cleared. Undo snapshots are then filtered the same way, keeping at most the
   * newest 24 valid ones.
   */
  public final void normalizeCapacityState() {
    if (!isValidCapacityHistory(state)) {
      putState("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
      putState("capacityPours", new JSONArray());
      putState("roundPassed", false);
      putState("completed", false);
    }
    JSONArray history = state.optJSONArray("capacityHistory");
    JSONArray safeHistory = new JSONArray();
    for (int i = Math.max(0, history == null ? 0 : history.length() - HISTORY_LIMIT);
        history != null && i < history.length(); i++) {
      JSONObject snapshot = history.optJSONObject(i);
      if (snapshot != null && isValidCapacityHistory(snapshot)) {
        safeHistory.put(PlayLabWorkshopView.copyObject(snapshot));
      }
    }
    putState("capacityHistory", safeHistory);
  }

  /**
   * Prerequisite for checking. Capacity rounds need a consistent pour log and both containers
   * full. Weather rounds need every day's bit set in `seen` (4 days means 15, binary 1111), and in
   * `forecastSeen` too when forecasts exist. Other kinds need the current values to have been run,
   * and life rounds also need the reference heard.
   */
  public final boolean isRoundSolved() {
    if (isCapacityRound()) {
      return isValidCapacityHistory(state) && isCapacityBalanced();
    }
    if (getKind().equals("weather")) {
      return state.optInt("seen") == (1 << getValues().length()) - 1
          && (!getCurrentRound().has("forecasts")
          || state.optInt("forecastSeen") == (1 << getValues().length()) - 1);
    }
    return answerKey(getValues()).equals(state.optString("performed"))
        && (!getKind().equals("life") || state.optBoolean("heard"));
  }

  /**
   * Points at the first unmet prerequisite, in the same order `isRoundSolved` checks them. For
   * capacity, the first container not yet full. For weather, the first unopened forecast, then the
   * first unobserved day. For life, the hear control. For the rest, the run button.
   */
  public final void showHint() {
    if (isCapacityRound()) {
      showFeedback(hasVisualCapacity() ? "装满两边，再比较" : getText(R.string.zz_capacity_begin));
      for (int i = 0; i < 2; i++) {
        if (getValues().optInt(i) < getCurrentRound().optJSONArray("capacities").optInt(i)) {
          hintHighlighter.scrollIntoView(findViewWithTag("capacity-pour:" + i));
          return;
        }
      }
      return;
    }
    if (getKind().equals("weather")) {
      if (getCurrentRound().has("forecasts")) {
        for (int i = 0; i < getValues().length(); i++) {
          if ((state.optInt("forecastSeen") & 1 << i) == 0) {
            showMessage(R.string.zz_inature_forecast_first);
            // With a weather panel present, scrolls to its forecast cell if that day is selected,
            // otherwise to the day's cell. Without one, it uses the generic forecast button tag.
            hintHighlighter.scrollIntoView(weatherBoard == null
                ? findViewWithTag("nl-forecast:" + i)
                : selectedIndex == i ? weatherBoard.forecastCell : weatherBoard.dayCells[i]);
            return;
          }
        }
      }
      showMessage(R.string.zz_nl_observe_all);
      for (int i = 0; i < getValues().length(); i++) {
        if ((state.optInt("seen") & 1 << i) == 0) {
          hintHighlighter.scrollIntoView(findViewWithTag("nl-day:" + i));
          return;
        }
      }
      return;
    }
    if (getKind().equals("life") && !state.optBoolean("heard")) {
      showMessage(R.string.zz_nl_hear_source);
      hintHighlighter.scrollIntoView(isPictureTimeline()
          ? findViewById(R.id.workshop_hear) : findViewWithTag("nl-source"));
      return;
    }
    showMessage(getKind().equals("water") ? R.string.zz_water_replay : R.string.zz_nl_run_first);
    hintHighlighter.scrollIntoView(findViewWithTag("nl-run"));
  }

  /**
   * `release` is true on detach and `endSession`, and false on focus loss or the indicator
   * callback, where the panel is only reset. Setting `stopped` blocks interaction until
   * `resumeIfActive` or reattachment clears it.
   */
  public void finishSession(boolean release) {
    if (delegate != null) {
      delegate.stopSession(release);
      return;
    }
    stopped = true;
    stopAll();
    if (release) {
      hintHighlighter.release();
    } else {
      hintHighlighter.resetPanel();
    }
    refreshUi();
  }

  public void endSession() {
    finishSession(true);
  }

  /**
   * Clears `stopped` only while attached and the session gate is active. Otherwise the view stays
   * inert.
   */
  public void resumeIfActive() {
    if (delegate != null) {
      delegate.resume();
      return;
    }
    if (!detached && sessionGate.isActive()) {
      stopped = false;
      refreshUi();
    }
  }

  /**
   * Cancels in-progress touches on every panel present and clears the pour animation. It
   * increments `actionSeq` before stopping the scheduler and speech, so any callback that still
   * arrives from them sees a stale number and returns.
   */
  public final void stopAll() {
    WaterStageView water = waterBoard;
    if (water != null) {
      water.clearPress();
    }
    if (trialBoard != null) {
      trialBoard.cancelPress();
    }
    if (lifeBoard != null) {
      lifeBoard.cancelDrag();
    }
    if (weatherBoard != null) {
      weatherBoard.clearPress();
    }
    if (natureBoard != null) {
      natureBoard.resetPress();
    }
    pendingPour = -1;
    sweepProgress = 0f;
    actionSeq++;
    busy = false;
    speaking = false;
    scheduler.stop();
    speechService.stop();
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (delegate != null) {
      return;
    }
    // A standalone view recreates its speech engine after it was closed on detach.
    if (detached && standalone) {
      speechService = new TranslatorSpeechEngine(getContext());
    }
    // Reattachment clears both flags so interaction and refreshes resume.
    detached = false;
    stopped = false;
    refreshUi();
  }

  @Override
  public void onDetachedFromWindow() {
    if (delegate != null) {
      delegate.pause();
    } else {
      // `detached` is set before `endSession`, so any callback that runs during teardown sees the
      // view as inactive and does not commit. Only a standalone view closes the speech engine,
      // since a supplied engine belongs to the host.
      detached = true;
      endSession();
      if (standalone) {
        speechService.close();
      }
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      resumeIfActive();
      return;
    }
    finishSession(false);
  }

  /**
   * Shown when a water plan fails `isAnswerCorrect`. The first closed required step is the
   * problem; if there is none, the plan is over budget, so the first open optional step is chosen.
   * Example: required [true,false,true] with values [1,1,0] picks step 2 and shows the
   * missing-step message. The tray is moved to that step before scrolling to it.
   */
  public final void showWaterHint() {
    int need = -1;
    for (int i = 0; i < getValues().length(); i++) {
      if (getCurrentRound().optJSONArray("required").optBoolean(i)
          && getValues().optInt(i) == 0) {
        need = i;
        break;
      }
    }
    if (need < 0) {
      for (int i = 0; i < getValues().length(); i++) {
        if (!getCurrentRound().optJSONArray("required").optBoolean(i)
            && getValues().optInt(i) == 1) {
          materialSlot = i;
          break;
        }
      }
    } else {
      materialSlot = need;
    }
    refreshUi();
    showMessage(need >= 0 ? R.string.zz_water_missing : R.string.zz_water_over_budget);
    hintHighlighter.scrollIntoView(findViewWithTag("nl-valve:" + materialSlot));
    ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
  }

  /**
   * A water stage may replace the wording through `messageFor`. The resource text is passed in as
   * its fallback.
   */
  public final void showMessage(int string) {
    WaterStageView water = waterBoard;
    showFeedback(water != null ? water.messageFor(string, getText(string)) : getText(string));
  }

  /**
   * Sends text to the first panel present that has its own status area. Water and nature boards,
   * and the generic layout, use the shared feedback view.
   */
  public final void showFeedback(String text) {
    if (trialBoard != null) {
      trialBoard.showMessage(text);
      return;
    }
    if (lifeBoard != null) {
      lifeBoard.showStatus(text);
      return;
    }
    if (weatherBoard != null) {
      weatherBoard.showStatus(text);
      return;
    }
    ((TextView) findViewById(R.id.workshop_feedback)).setText(text);
  }

  /**
   * Chooses one board per round by flag, in priority order: water, trial, life, weather, nature,
   * capacity, then generic. Each flag that did not match nulls its panel field, so `refreshUi`,
   * which tests the fields in the same order, does not route to a panel from an earlier round.
   */
  public final void rebuildBoard() {
    if (getCurrentRound().optBoolean("visualWater381")) {
      bindWaterBoard();
      return;
    }
    waterBoard = null;
    if (getCurrentRound().optBoolean("visualTrial264")) {
      bindTrialBoard();
      return;
    }
    trialBoard = null;
    if (getCurrentRound().optBoolean("visualLife261")) {
      bindLifeBoard();
      return;
    }
    lifeBoard = null;
    if (getCurrentRound().optBoolean("visualWeather260")) {
      bindWeatherBoard();
      return;
    }
    weatherBoard = null;
    if (getCurrentRound().optBoolean("visualNature200")) {
      bindNatureBoard();
      return;
    }
    natureBoard = null;
    if (isCapacityRound()) {
      bindCapacityBoard();
      return;
    }
    ((TextView) findViewById(R.id.workshop_rule)).setText(getRuleText());
    // Generic boards are rebuilt only when the round changes. For the same round, a refresh is
    // enough.
    if (lastRound == state.optInt("round")) {
      refreshUi();
      return;
    }
    lastRound = state.optInt("round");
    materialSlot = 0;
    materialTray = null;

    LinearLayout stage = findViewById(R.id.workshop_stage);
    stage.removeAllViews();
    boardView = new BoardView();
    // Life boards use the reading-preview height, larger above font scale 1.4. Water and trial
    // boards wrap content, so `BoardView.onMeasure` sets their height. Other kinds use a fixed
    // board dimension.
    int boardHeightPx;
    if (getKind().equals("life")) {
      boardHeightPx = getDimensionPixel(getResources().getConfiguration().fontScale > 1.4f
          ? R.dimen.zz_reading_preview_height_large : R.dimen.zz_reading_preview_height);
    } else if (getKind().equals("water") || getKind().equals("trial")) {
      boardHeightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else {
      boardHeightPx = getDimensionPixel(isIndependentInApp()
          ? R.dimen.zz_inature_weather_board : R.dimen.zz_nw_board);
    }
    stage.addView(boardView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, boardHeightPx));
    TextView caption = createLabel("");
    caption.setTag("nl-caption");
    stage.addView(caption);
    LinearLayout audio = createRow(stage);
    // This source button plays the reference speech. Weather rounds get no run or stop button,
    // since they are solved by observing rather than running.
    TextView source = createButton(getText(R.string.zz_nl_reference), "nl-source",
        audio, () -> speakPrompt(true), true);
    ForestActionIcon.applyStyle(source, ForestActionIcon.ForestAction.HEAR);
    if (!getKind().equals("weather")) {
      TextView run = createButton(getText(
          getKind().equals("life") ? R.string.zz_nl_play : R.string.zz_nl_run),
          "nl-run", audio, this::performRun, true);
      ForestActionIcon.applyStyle(run, ForestActionIcon.ForestAction.REVIEW);
      // Stop cancels the running action and returns the board to idle. `performed` is left as it
      // was in state.
      TextView stop = createButton(getText(R.string.zz_nl_stop),
          "nl-stop", audio, () -> {
            stopAll();
            answerScore = -1f;
            refreshUi();
          }, true);
      ForestActionIcon.applyStyle(stop, ForestActionIcon.ForestAction.PAUSE);
    }
    if (getKind().equals("life")) {
      TextView reference = createButton(getText(R.string.zz_nw_reference), "nl-reference", stage,
          () -> hintHighlighter.showTip(getCurrentRound().optString("reference")), false);
      ForestActionIcon.applyStyle(reference, ForestActionIcon.ForestAction.READ);
      if (isPictureTimeline()) {
        reference.setVisibility(GONE);
      }

      stage.addView(createLabel(getText(isPictureTimeline()
          ? R.string.zz_picture_order_guide : R.string.zz_nw_life_drag)));
      // Slots widen with font scale above 1 and never shrink below the base width.
      int slotWidth = Math.round(getDimensionPixel(R.dimen.zz_nw_slot_width)
          * Math.max(1f, getResources().getConfiguration().fontScale));
      ObjectChoiceLayout slots = new ObjectChoiceLayout(getContext(),
          slotWidth, true);
      slots.setTag("nl-timeline");
      stage.addView(slots, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      for (int i = 0; i < getValues().length(); i++) {
        TextView slot = createLabel("");
        slot.setTag("nl-slot:" + i);
        slot.setFocusable(true);
        slot.setSoundEffectsEnabled(false);
        int index = i;
        slot.setOnClickListener(v -> {
          if (isInteractive()) {
            selectedIndex = index;
            refreshUi();
          }
        });
        slot.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.zz_nw_slot_text));
        slot.setMinHeight(getDimensionPixel(R.dimen.zz_play_action));
        slots.addView(slot);
        styleCell(slot, null, 0);
        // Accepts only payloads created by this view for the same round in "nature-life" mode,
        // with a card index in range, while interactive. Returning false declines the drag, so a
        // stale or foreign drag cannot drop here.
        slot.setOnDragListener((target, event) -> {
          Object local = event.getLocalState();
          if (!(local instanceof DragController.DragPayload)) {
            return false;
          }
          DragController.DragPayload drag = (DragController.DragPayload) local;
          if (drag.view != this || drag.slot != state.optInt("round")
              || !drag.mode.equals("nature-life")
              || drag.data < 0
              || drag.data >= getCurrentRound().optJSONArray("cards").length()
              || !isInteractive()) {
            return false;
          }
          if (event.getAction() == DragEvent.ACTION_DROP) {
            return tryMove(drag.data, index);
          }
          // Returning true for the other drag events keeps this slot a drop candidate until
          // `ACTION_DROP`.
          return true;
        });
      }
      materialTray = new MaterialPanel(getContext(), "nl-material-", page -> {
        if (isInteractive()) {
          materialSlot = page;
          refreshUi();
        }
      });
      stage.addView(materialTray, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // Each card is placed into the selected slot by tap, or into a slot by drag. The payload
      // records the round and card so the slot listener can reject drags from an earlier round.
      for (int i = 0; i < getCurrentRound().optJSONArray("cards").length(); i++) {
        int card = i;
        TextView button = createButton("", "nl-card:" + i, stage,
            () -> tryMove(card, selectedIndex), false);
        if (isPictureTimeline()) {
          styleCell(button, createCardIcon(getCurrentRound()
              .optJSONArray("cards").optJSONObject(card)),
              getDimensionPixel(R.dimen.zz_picture_material));
        } else {
          MaterialPanel.styleIconButton(button,
              createCardIcon(getCurrentRound().optJSONArray("cards").optJSONObject(card)));
        }
        materialTray.addPage(button, null);
        DragController.enableDrag(button,
            () -> new DragController.DragPayload(this, state.optInt("round"),
                card, "nature-life"), () -> isInteractive());
      }
      // Writing -1 empties the selected slot through the same `tryMove` path, so removal is
      // recorded in history and can be undone.
      TextView remove = createButton(getText(R.string.zz_nl_remove), "nl-remove", stage,
          () -> tryMove(-1, selectedIndex), false);
      ForestActionIcon.applyStyle(remove, ForestActionIcon.ForestAction.REMOVE);
      // Removing and re-adding the audio row moves it below the cards and the remove button.
      stage.removeView(audio);
      stage.addView(audio);
      // Picture timelines move the board and caption to the end and hide the source and remove
      // buttons. The run button is relabelled.
      if (isPictureTimeline()) {
        stage.removeView(boardView);
        stage.removeView(caption);
        stage.addView(boardView);
        stage.addView(caption);
        materialTray.relayout();
        source.setVisibility(GONE);
        remove.setVisibility(GONE);
        ((TextView) findViewWithTag("nl-run"))
            .setText(getText(R.string.zz_picture_play));
      }
    } else if (getKind().equals("weather")) {
      stage.addView(createLabel(getText(R.string.zz_nw_practice_note)));
      // Forecast buttons exist only when the round has forecasts. `refreshUi` skips their lookup
      // otherwise.
      if (getCurrentRound().has("forecasts")) {
        LinearLayout forecasts = createRow(stage);
        for (int i = 0; i < getValues().length(); i++) {
          int day = i;
          createButton(getText(R.string.zz_inature_forecast_button, i + 1),
              "nl-forecast:" + i, forecasts, () -> selectForecastDay(day), true);
        }
      }
      // Days are laid out in rows of `getColumnCount`. Example: 5 days in 2 columns give rows of
      // 2, 2 and 1.
      int columns = getColumnCount();
      for (int start = 0; start < getValues().length(); start += columns) {
        LinearLayout row = createRow(stage);
        for (int i = start; i < Math.min(start + columns, getValues().length()); i++) {
          int day = i;
          styleCell(createButton("", "nl-day:" + i, row, () -> markDaySeen(day), true), null, 0);
        }
      }
      // The four sky choices go 4 to a row for independent-in-app configs at normal font scale,
      // and 2 to a row otherwise.
      int weatherColumns = isIndependentInApp()
          && getResources().getConfiguration().fontScale <= 1.4f ? 4 : 2;
      for (int start = 0; start < 4; start += weatherColumns) {
        LinearLayout row = createRow(stage);
        for (int i = start; i < Math.min(start + weatherColumns, 4); i++) {
          int type = i;
          String label = isIndependentInApp() && type == 3
              ? getText(R.string.zz_inature_missing_short)
              : getWeatherLabel(type);
          styleCell(createButton(label,
              "nl-sky:" + i, row,
              () -> tryMove(type, selectedIndex), true),
              new IconDrawable(0, i),
              getDimensionPixel(isIndependentInApp()
                  ? R.dimen.zz_inature_weather_icon : R.dimen.zz_nw_icon));
        }
      }
    } else if (getKind().equals("water")) {
      stage.addView(createLabel(getText(R.string.zz_nw_tap_valve)));
      materialTray = new MaterialPanel(getContext(), "nl-material-", page -> {
        if (isInteractive()) {
          materialSlot = page;
          refreshUi();
        }
      });
      stage.addView(materialTray, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      for (int i = 0; i < getValues().length(); i++) {
        int step = i;
        // Each valve tap toggles its step, writing 1 minus the current value, so 0 and 1 swap.
        TextView button = createButton("", "nl-valve:" + i, stage,
            () -> tryMove(1 - getValues().optInt(step), step), false);
        String name = getCurrentRound().optJSONArray("names").optString(i);
        BooleanSupplier open = () -> getValues().optInt(step) == 1;
        styleCell(button, new WaterStepDrawable(button, name, open),
            getDimensionPixel(R.dimen.zz_water_step_art));
        materialTray.addPage(button, null);
      }
      // Water layout moves the audio row, board and caption below the valves.
      stage.removeView(boardView);
      stage.removeView(caption);
      stage.removeView(audio);
      stage.addView(audio);
      stage.addView(boardView);
      stage.addView(caption);
    } else {
      // Three dials, one per row above font scale 1.4, otherwise all in one row. Each tap cycles
      // the dial 1 to 2 to 3 to 1 through `value % 3 + 1`; for example 3 becomes 1.
      int columns = getResources().getConfiguration().fontScale > 1.4f ? 1 : 3;
      for (int start = 0; start < 3; start += columns) {
        LinearLayout dials = createRow(stage);
        for (int i = start; i < Math.min(start + columns, 3); i++) {
          LinearLayout dial = new LinearLayout(getContext());
          dial.setOrientation(LinearLayout.VERTICAL);
          dials.addView(dial, new LinearLayout.LayoutParams(0,
              ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
          TextView label = createLabel("");
          label.setTag("nl-dial-label:" + i);
          dial.addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          int feature = i;
          styleCell(createButton("", "nl-dial:" + i, dial, () -> tryMove(
              getValues().optInt(feature) % 3 + 1, feature), false),
              new IconDrawable(2, i),
              getDimensionPixel(R.dimen.zz_nw_icon));
        }
      }

      // The comparison buttons write the chosen result into slot 3 of the values.
      stage.addView(createLabel(getText(R.string.zz_nl_result_prompt)));
      columns = getColumnCount();
      for (int start = 0; start < 3; start += columns) {
        LinearLayout results = createRow(stage);
        for (int i = start; i < Math.min(start + columns, 3); i++) {
          int result = i;
          styleCell(createButton(getRankLabel(result), "nl-result:" + i, results,
              () -> tryMove(result, 3), true),
              new IconDrawable(3, i),
              getDimensionPixel(R.dimen.zz_nw_icon));
        }
      }
    }
    refreshUi();
  }

  /**
   * Builds a `SortPanelView` only when the round changed or no panel exists, cancelling any drag
   * on the old one first. `activeRound` is captured so callbacks from a panel built for an earlier
   * round refuse to act.
   */
  public final void bindLifeBoard() {
    if (lastRound != state.optInt("round") || lifeBoard == null) {
      if (lifeBoard != null) {
        lifeBoard.cancelDrag();
      }
      int activeRound = state.optInt("round");
      lastRound = activeRound;
      boardView = new BoardView();
      natureBoard = null;
      weatherBoard = null;
      materialTray = null;
      LinearLayout stage = findViewById(R.id.workshop_stage);
      stage.removeAllViews();
      ResourceDrawable.preload(getContext(), getCurrentRound());
      // Bridges panel actions back to this controller. Card placement goes through `tryMove`,
      // running through `performRun`, and stop is honoured only while a run for this round is
      // playing.
      lifeBoard = new SortPanelView(getContext(), getCurrentRound(), new SortPanelView.SortController() {
        @Override
        public JSONObject state() { return state; }
        @Override
        public boolean canRun() {
          return activeRound == state.optInt("round") && isInteractive();
        }
        @Override
        public float getProgress() { return answerScore; }
        @Override
        public int getCurrentIndex() { return selectedIndex; }
        @Override
        public boolean placeCard(int value, int slot) {
          return canRun() && tryMove(value, slot);
        }
        @Override
        public boolean isPlaying() {
          return activeRound == state.optInt("round") && busy
              && !detached && !stopped && sessionGate.isActive();
        }
        @Override
        public boolean isListening() { return isPlaying() && speaking; }
        @Override
        public void clearSlot(int slot) {
          if (canRun() && slot >= 0 && slot < getValues().length()) {
            selectedIndex = slot;
            refreshUi();
          }
        }
        @Override public void run() {
          if (canRun()) performRun();
        }
        @Override public void stop() {
          if (isPlaying()) {
            stopAll();
            answerScore = -1f;
            refreshUi();
          }
        }
      });
      stage.addView(lifeBoard, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

    }
    refreshLifeUi();
  }

  /**
   * Refreshes the panel, then the shared controls: the task paper and shared feedback are hidden
   * and the check button gets a fixed label until the round is passed. Progress shows as a 1-based
   * round over the total, e.g. "3/5" on round index 2. Undo needs at least one history entry.
   */
  public final void refreshLifeUi() {
    if (lifeBoard == null) return;
    lifeBoard.refresh();
    boolean active = isInteractive();
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    findViewById(R.id.xp_task_paper).setVisibility(View.GONE);
    findViewById(R.id.workshop_feedback).setVisibility(View.GONE);
    if (!state.optBoolean("roundPassed")) {
      ((TextView) findViewById(R.id.workshop_check)).setText("选好了");
    }
    TextView progress = findViewById(R.id.workshop_round);
    progress.setText((state.optInt("round") + 1)
        + "/" + config.optJSONArray("rounds").length());
    progress.setTextSize(12f);
    progress.setPadding(4, 4, 4, 4);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"),
        active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * Reached only after `rebuildBoard` has nulled the water, trial, life and weather fields. It
   * follows the same rebuild-once-per-round pattern with an `activeRound` guard.
   */
  public final void bindNatureBoard() {
    ((TextView) findViewById(R.id.workshop_rule)).setText(getRuleText());
    if (lastRound != state.optInt("round") || natureBoard == null) {
      int activeRound = state.optInt("round");
      lastRound = activeRound;
      boardView = new BoardView();
      materialTray = null;
      LinearLayout stage = findViewById(R.id.workshop_stage);
      stage.removeAllViews();
      // The nature panel reads the live values and the `seen` and `forecastSeen` bitmasks through
      // these callbacks. It changes state only through `tryMove`, `markDaySeen`,
      // `selectForecastDay`, `speakPrompt` and `performRun`.
      natureBoard = new PanelView(getContext(), getCurrentRound(), new PanelView.PanelCallbacks() {
        @Override
        public JSONArray values() { return getValues(); }
        @Override
        public boolean canAct() {
          return activeRound == state.optInt("round") && isInteractive();
        }
        @Override
        public float progress() { return answerScore; }
        @Override
        public int selection() { return selectedIndex; }
        @Override
        public boolean select(int value, int slot) {
          return canAct() && tryMove(value, slot);
        }
        @Override
        public boolean isPlaying() {
          return activeRound == state.optInt("round")
              && !detached && !stopped && sessionGate.isActive() && busy;
        }
        @Override
        public boolean isHearing() {
          return state.optBoolean("heard");
        }
        @Override
        public boolean hasObservation(int day) {
          return (state.optInt("seen") & 1 << day) != 0;
        }
        @Override
        public boolean isForecastReady(int day) {
          return (state.optInt("forecastSeen") & 1 << day) != 0;
        }
        @Override
        public void pickSlot(int slot) {
          if (canAct() && slot >= 0 && slot < values().length()) {
            selectedIndex = slot;
            refreshUi();
          }
        }
        @Override public void run() {
          if (canAct()) performRun();
        }
        @Override public void startHear() {
          if (canAct()) speakPrompt(true);
        }
        @Override public boolean toggleDay(int day) {
          return canAct() && markDaySeen(day);
        }
        @Override public boolean requestForecast(int day) {
          return canAct() && selectForecastDay(day);
        }
        @Override public void stop() {
          if (isPlaying()) {
            stopAll();
            answerScore = -1f;
            refreshUi();
          }
        }
      });
      stage.addView(natureBoard, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    refreshNatureUi();
  }

  /**
   * The check button text comes from the round's `ui200` object while the round is neither passed
   * nor completed. The shared feedback view stays visible here.
   */
  public final void refreshNatureUi() {
    if (natureBoard == null) return;
    natureBoard.refresh();
    boolean active = isInteractive();
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
      ((TextView) findViewById(R.id.workshop_check))
          .setText(getCurrentRound().optJSONObject("ui200").optString("done"));
    }
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"), active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * Same pattern as `bindLifeBoard`: rebuild only for a new round or a missing panel, cancel the
   * old panel's press, and guard callbacks with `activeRound`.
   */
  public final void bindTrialBoard() {
    if (lastRound != state.optInt("round") || trialBoard == null) {
      if (trialBoard != null) {
        trialBoard.cancelPress();
      }
      int activeRound = state.optInt("round");
      lastRound = activeRound;
      boardView = new BoardView();
      natureBoard = null;
      weatherBoard = null;
      lifeBoard = null;
      materialTray = null;
      LinearLayout stage = findViewById(R.id.workshop_stage);
      stage.removeAllViews();
      ResourceDrawable.preload(getContext(), getCurrentRound());
      trialBoard = new WaterTrialPanel(getContext(), getCurrentRound(),
          new WaterTrialPanel.TrialController() {
        @Override
        public JSONObject state() { return state; }
        @Override
        public boolean canStart() {
          return activeRound == state.optInt("round") && isInteractive();
        }
        @Override
        public float getProgress() { return answerScore; }
        @Override
        public boolean setValue(int value, int slot) {
          return canStart() && tryMove(value, slot);
        }
        @Override
        public boolean isRunning() {
          return activeRound == state.optInt("round") && busy
              && !detached && !stopped && sessionGate.isActive();
        }
        @Override
        public void reset() {
          if (canStart()) speakPrompt(true);
        }
        @Override
        public void run() {
          if (canStart()) performRun();
        }
        @Override public void stop() {
          if (isRunning()) {
            stopAll();
            answerScore = -1f;
            refreshUi();
          }
        }
      });
      stage.addView(trialBoard, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

    }
    refreshTrialUi();
  }

  public final void refreshTrialUi() {
    if (trialBoard == null) return;
    trialBoard.refreshUi();
    boolean active = isInteractive();
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    findViewById(R.id.xp_task_paper).setVisibility(View.GONE);
    findViewById(R.id.workshop_feedback).setVisibility(View.GONE);
    if (!state.optBoolean("roundPassed")) {
      ((TextView) findViewById(R.id.workshop_check)).setText("选好了");
    }
    TextView progress = findViewById(R.id.workshop_round);
    progress.setText((state.optInt("round") + 1)
        + "/" + config.optJSONArray("rounds").length());
    progress.setTextSize(12f);
    progress.setPadding(4, 4, 4, 4);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"),
        active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * The water rule text comes from `shortPrompt381` and the shared feedback text is shrunk on
   * every bind, while the stage itself is rebuilt only once per round.
   */
  public final void bindWaterBoard() {
    ((TextView) findViewById(R.id.workshop_feedback)).setTextSize(12f);
    ((TextView) findViewById(R.id.workshop_rule))
        .setText(getCurrentRound().optString("shortPrompt381"));
    if (lastRound != state.optInt("round") || waterBoard == null) {
      int activeRound = state.optInt("round");
      lastRound = activeRound;
      boardView = new BoardView();
      materialTray = null;
      LinearLayout stage = findViewById(R.id.workshop_stage);
      stage.removeAllViews();
      waterBoard = new WaterStageView(getContext(), getCurrentRound(), new PanelView.PanelCallbacks() {
        @Override
        public JSONArray values() { return getValues(); }
        @Override
        public boolean canAct() {
          return activeRound == state.optInt("round") && isInteractive();
        }
        @Override
        public float progress() { return answerScore; }
        @Override
        public int selection() { return selectedIndex; }
        @Override
        public boolean select(int value, int slot) {
          return canAct() && tryMove(value, slot);
        }
        @Override
        public boolean isPlaying() {
          return activeRound == state.optInt("round")
              && !detached && !stopped && sessionGate.isActive() && busy;
        }
        @Override
        public boolean isHearing() {
          return state.optBoolean("heard");
        }
        @Override
        public boolean hasObservation(int day) {
          return (state.optInt("seen") & 1 << day) != 0;
        }
        @Override
        public boolean isForecastReady(int day) {
          return (state.optInt("forecastSeen") & 1 << day) != 0;
        }
        @Override
        public void pickSlot(int slot) {
          if (canAct() && slot >= 0 && slot < values().length()) {
            selectedIndex = slot;
            refreshUi();
          }
        }
        @Override public void run() {
          if (canAct()) performRun();
        }
        @Override public void startHear() {
          if (canAct()) speakPrompt(true);
        }
        @Override public boolean toggleDay(int day) {
          return canAct() && markDaySeen(day);
        }
        @Override public boolean requestForecast(int day) {
          return canAct() && selectForecastDay(day);
        }
        @Override public void stop() {
          if (isPlaying()) {
            stopAll();
            answerScore = -1f;
            refreshUi();
          }
        }
      });
      stage.addView(waterBoard, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    refreshWaterUi();
  }

  /**
   * Like the nature refresh but with a fixed check label while the round is open.
   */
  public final void refreshWaterUi() {
    if (waterBoard == null) return;
    waterBoard.refreshState();
    boolean active = isInteractive();
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    if (!state.optBoolean("roundPassed") && !state.optBoolean("completed")) {
      ((TextView) findViewById(R.id.workshop_check)).setText("做好了");
    }
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"), active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * Same rebuild-once-per-round pattern. The old panel's press is cleared before the stage is
   * emptied.
   */
  public final void bindWeatherBoard() {
    if (lastRound != state.optInt("round") || weatherBoard == null) {
      if (weatherBoard != null) {
        weatherBoard.clearPress();
      }
      int activeRound = state.optInt("round");
      lastRound = activeRound;
      boardView = new BoardView();
      natureBoard = null;
      materialTray = null;
      LinearLayout stage = findViewById(R.id.workshop_stage);
      stage.removeAllViews();
      ResourceDrawable.preload(getContext(), getCurrentRound());
      // Window and forecast taps map onto `markDaySeen` and `selectForecastDay`, which carry their
      // own validity checks.
      weatherBoard = new WeatherPanel(getContext(), getCurrentRound(),
          new WeatherPanel.WeatherModel() {
        @Override
        public JSONObject state() { return state; }
        @Override
        public boolean canInteract() {
          return activeRound == state.optInt("round") && isInteractive();
        }
        @Override
        public int currentDay() { return selectedIndex; }
        @Override
        public boolean tryRecord(int value, int slot) {
          return canInteract() && tryMove(value, slot);
        }
        @Override
        public void selectDay(int slot) {
          if (canInteract() && slot >= 0 && slot < getValues().length()) {
            selectedIndex = slot;
            refreshUi();
          }
        }
        @Override public boolean openWindow(int day) {
          return canInteract() && markDaySeen(day);
        }
        @Override public boolean openForecast(int day) {
          return canInteract() && selectForecastDay(day);
        }
      });
      stage.addView(weatherBoard, new LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

    }
    refreshWeatherUi();
  }

  /**
   * Same shared-control refresh as `refreshLifeUi` after the weather panel redraws.
   */
  public final void refreshWeatherUi() {
    if (weatherBoard == null) return;
    weatherBoard.refresh();
    boolean active = isInteractive();
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    findViewById(R.id.xp_task_paper).setVisibility(View.GONE);
    findViewById(R.id.workshop_feedback).setVisibility(View.GONE);
    if (!state.optBoolean("roundPassed")) {
      ((TextView) findViewById(R.id.workshop_check)).setText("选好了");
    }
    TextView progress = findViewById(R.id.workshop_round);
    progress.setText((state.optInt("round") + 1)
        + "/" + config.optJSONArray("rounds").length());
    progress.setTextSize(12f);
    progress.setPadding(4, 4, 4, 4);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"),
          active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * `reference` true speaks `speech`, false speaks `prompt`. The callback is ignored if
   * `actionSeq` has moved on, and it increments the counter itself so a repeated callback is also
   * ignored. Only a successful reference playback commits `heard`. If that commit fails,
   * `commitState` has already shown the unsaved notice, so no second message follows.
   */
  public final void speakPrompt(boolean reference) {
    if (!isInteractive()) {
      return;
    }
    busy = true;
    speaking = true;
    int seq = ++actionSeq;
    refreshUi();
    speechService.speak(getCurrentRound().optString(reference ? "speech" : "prompt"),
        heard -> {
          if (seq != actionSeq) {
            return;
          }
          actionSeq++;
          busy = false;
          speaking = false;
          if (detached || stopped || !sessionGate.isActive()) {
            refreshUi();
            return;
          }
          int message;
          if (!heard) {
            refreshUi();
            message = R.string.zz_sc_voice_fail;
          } else {
            if (reference) {
              JSONObject before = copyState();
              putState("heard", Boolean.TRUE);
              if (!commitState(before, false)) {
                refreshUi();
                return;
              }
            }
            refreshUi();
            message = R.string.zz_nl_heard;
          }
          showMessage(message);
        });
  }

  /**
   * Only for weather rounds with forecasts and a day in range. It sets that day's bit; for
   * example, `forecastSeen` 5 (binary 101) with day 1 becomes 7. The day is selected only after a
   * successful save.
   */
  public boolean selectForecastDay(int day) {
    if (!isInteractive() || !getKind().equals("weather")
        || !getCurrentRound().has("forecasts")
        || day < 0 || day >= getValues().length()) {
      return false;
    }
    JSONObject before = copyState();
    putState("forecastSeen", state.optInt("forecastSeen") | 1 << day);
    if (!commitState(before, false)) {
      return false;
    }
    selectedIndex = day;
    refreshUi();
    showFeedback(getText(R.string.zz_inature_forecast_day,
        day + 1, getWeatherLabel(getCurrentRound().optJSONArray("forecasts").optInt(day))));
    return true;
  }

  /**
   * With forecasts, a day can be observed only after its forecast bit is set. The refresh runs
   * even when saving fails, so the rolled-back state is redrawn.
   */
  public boolean markDaySeen(int day) {
    if (!isInteractive() || !getKind().equals("weather")
        || day < 0 || day >= getValues().length()) {
      return false;
    }
    if (getCurrentRound().has("forecasts") && (state.optInt("forecastSeen") & 1 << day) == 0) {
      showMessage(R.string.zz_inature_forecast_first);
      return false;
    }
    JSONObject before = copyState();
    putState("seen", 1 << day | state.optInt("seen"));
    boolean saved = commitState(before, false);
    if (saved) {
      selectedIndex = day;
    }
    refreshUi();
    return saved;
  }

  /**
   * Builds the new values on a copy and submits them through `tryAnswer`, which decides whether
   * anything changes. A slot out of range or a failed `put` returns false.
   */
  public boolean tryMove(int value, int slot) {
    boolean moved = false;
    if (slot < 0 || slot >= getValues().length()) {
      return moved;
    }
    JSONArray values = PlayLabWorkshopView.copyArray(getValues());
    try {
      // A life card can sit in only one slot, so clear its previous place first.
      if (getKind().equals("life") && value >= 0) {
        for (int i = 0; i < values.length(); i++) {
          if (values.optInt(i) == value) {
            values.put(i, -1);
          }
        }
      }
      values.put(slot, value);
    } catch (Exception failure) {
      return moved;
    }
    moved = tryAnswer(values);
    // After a successful life placement, selection moves to the next empty slot, wrapping around.
    // Example: 4 slots, card placed in slot 3, then slots 0, 1, 2, 3 are checked in that order. If
    // none is empty, the selection stays.
    if (moved && getKind().equals("life") && value >= 0) {
      for (int step = 1; step <= values.length(); step++) {
        int next = (slot + step) % values.length();
        if (values.optInt(next) < 0) {
          selectedIndex = next;
          break;
        }
      }
      refreshUi();
    }
    return moved;
  }

  /**
   * Capacity rounds take their own path. Other rounds reject the new values when not interactive,
   * invalid, or unchanged, comparing by JSON text. The old values are pushed onto `history` at the
   * cap of 24, and `performed` is cleared only when the answer key changes.
   */
  public boolean tryAnswer(JSONArray values) {
    if (isCapacityRound()) {
      return tryCapacityAnswer(values);
    }
    if (!isInteractive() || !isValidState(getCurrentRound(), values)
        || getValues().toString().equals(values.toString())) {
      return false;
    }
    JSONObject before = copyState();
    JSONArray history = state.optJSONArray("history");
    if (history.length() >= HISTORY_LIMIT) {
      history.remove(0);
    }
    history.put(PlayLabWorkshopView.copyArray(getValues()));
    if (!answerKey(values).equals(answerKey(getValues()))) {
      putState("performed", "");
    }
    putState("values", values);
    putState("roundPassed", false);
    boolean saved = commitState(before, false);
    // Recomputed from the saved or rolled-back state, so the run display matches what was actually
    // kept.
    answerScore = answerKey(getValues()).equals(state.optString("performed")) ? 1f : -1f;
    refreshUi();
    if (saved) {
      showFeedback("");
    }
    return saved;
  }

  /**
   * Animated run of the current values; capacity and weather rounds have none. Life rounds need
   * every slot filled first. The key is captured at the start, and `busy` blocks edits until
   * completion, so `performed` records exactly what was run. Life runs last 1200 ms per slot (5
   * slots take 6000 ms), and other kinds last 2400 ms.
   */
  public void performRun() {
    if (isCapacityRound() || !isInteractive() || getKind().equals("weather")) {
      return;
    }
    if (getKind().equals("life")) {
      for (int i = 0; i < getValues().length(); i++) {
        if (getValues().optInt(i) < 0) {
          showMessage(R.string.zz_nl_fill);
          return;
        }
      }
    }
    busy = true;
    answerScore = 0f;
    int seq = ++actionSeq;
    String key = answerKey(getValues());
    refreshUi();
    if (getKind().equals("water")) {
      // The scroll target falls back from the water stage to the nature panel, then to the generic
      // board.
      View target = waterBoard;
      if (target == null) {
        target = natureBoard;
        if (target == null) {
          target = boardView;
        }
      }
      hintHighlighter.scrollIntoView(target);
    }
    int duration = getKind().equals("life") ? getValues().length() * 1200 : 2400;
    scheduler.schedule(duration, progress -> {
      // Frames only update the display. State is written once, in the completion callback.
      if (seq == actionSeq && !detached && !stopped && sessionGate.isActive()) {
        answerScore = progress;
        boardView.invalidate();
        if (waterBoard != null) {
          waterBoard.refreshState();
        }
        if (trialBoard != null) {
          trialBoard.refreshUi();
        }
        if (lifeBoard != null) {
          lifeBoard.refresh();
        }
        if (natureBoard != null) {
          natureBoard.refresh();
        }
      }
    }, () -> {
      if (seq != actionSeq) {
        return;
      }
      actionSeq++;
      busy = false;
      if (detached || stopped || !sessionGate.isActive()) {
        refreshUi();
        return;
      }
      JSONObject before = copyState();
      putState("performed", key);
      boolean saved = commitState(before, false);
      answerScore = saved ? 1f : -1f;
      refreshUi();
      if (saved) {
        showMessage(R.string.zz_nl_run_done);
      }
    });
  }

  /**
   * If the round is not yet solved, a hint is shown. If it is solved but wrong, a retry is shown,
   * with water using `showWaterHint`. A first correct press records evidence and marks the round
   * passed; a second press, with `roundPassed` already set, advances to the next round.
   */
  public final void checkAnswer() {
    if (!isInteractive()) {
      return;
    }
    if (!isRoundSolved()) {
      showHint();
      return;
    }
    if (!isAnswerCorrect(getCurrentRound(), getValues())) {
      if (getKind().equals("water")) {
        showWaterHint();
        return;
      }
      showMessage(getKind().equals("trial") ? R.string.zz_nl_trial_retry
          : getKind().equals("water") ? R.string.zz_nl_water_retry : R.string.zz_nl_retry);
      ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
      return;
    }
    JSONObject before = copyState();
    if (state.optBoolean("roundPassed")) {
      int nextRound = state.optInt("round") + 1;
      // The next round starts from an empty state carrying only `roundEvidence`. `normalizeState`
      // then loads the new round's initial values, because empty values fail validation.
      // `rebuildBoard` runs either way: after a failed save `state` is back at `before`, so it
      // redraws the same round.
      state = new JSONObject();
      putState("roundEvidence", before.optJSONObject("roundEvidence"));
      putState("round", nextRound);
      normalizeState();
      if (commitState(before, false)) {
        selectedIndex = 0;
        answerScore = -1f;
        showFeedback("");
      }
      rebuildBoard();
      return;
    }
    JSONObject evidence = state.optJSONObject("roundEvidence");
    if (evidence == null) {
      evidence = new JSONObject();
    }
    JSONObject entry = new JSONObject();
    PlayLabWorkshopView.putJson(entry, "values", PlayLabWorkshopView.copyArray(getValues()));
    PlayLabWorkshopView.putJson(entry, "performed", state.optString("performed"));
    PlayLabWorkshopView.putJson(entry, "seen", state.optInt("seen"));
    PlayLabWorkshopView.putJson(entry, "forecastSeen", state.optInt("forecastSeen"));
    PlayLabWorkshopView.putJson(entry, "kind", getKind());
    if (isCapacityRound()) {
      PlayLabWorkshopView.putJson(entry, "capacityPours",
          PlayLabWorkshopView.copyArray(state.optJSONArray("capacityPours")));
    }
    // Evidence is keyed by the round index as a string, e.g. "2". It records values, run key,
    // observation masks and kind, plus the pour log for capacity rounds.
    PlayLabWorkshopView.putJson(evidence, Integer.toString(state.optInt("round")), entry);
    putState("roundEvidence", evidence);
    boolean finished = state.optInt("round") == config.optJSONArray("rounds").length() - 1;
    putState("roundPassed", Boolean.TRUE);
    putState("completed", finished);
    // The final round is saved with `requireSave` true, and `completed` is set only there.
    boolean saved = commitState(before, finished);
    refreshUi();
    if (saved) {
      showMessage(finished ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
      ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
      if (isAttachedToWindow()) {
        View target = trialBoard;
        if (target == null) {
          target = lifeBoard;
          if (target == null) {
            target = natureBoard;
            if (target == null) {
              target = boardView;
            }
          }
        }
        hintHighlighter.startPulse(target);
      }
    }
  }

  /**
   * Indices 0, 1 and 2 give lower, equal and higher, matching the codes from `compareCapacities`.
   */
  public final String getRankLabel(int index) {
    return getText(new int[] { R.string.zz_nl_lower, R.string.zz_nl_equal, R.string.zz_nl_higher }[index]);
  }

  public final boolean hasVisualCapacity() {
    return getCurrentRound().optBoolean("visualCapacity344");
  }

  /**
   * Visual-capacity rounds use two fixed texts, chosen by whether both containers are full.
   * Otherwise `displayPrompt` wins if present. Life rounds name the card whose `phase` equals the
   * round's `start`, or an empty string if none matches. Trial rounds name the target dial (0
   * flow, 1 time, 2 width).
   */
  public final String getRuleText() {
    if (hasVisualCapacity()) {
      return isCapacityBalanced() ? "哪个装得多？" : "用同一只杯子装满";
    }
    if (getCurrentRound().has("displayPrompt")) {
      return getCurrentRound().optString("displayPrompt");
    }
    if (getKind().equals("life")) {
      JSONArray cards = getCurrentRound().optJSONArray("cards");
      String start = "";
      for (int i = 0; i < cards.length(); i++) {
        if (cards.optJSONObject(i).optInt("phase")
            == getCurrentRound().optInt("start")) {
          start = cards.optJSONObject(i).optString("label");
          break;
        }
      }
      return getText(R.string.zz_nw_life_task, start);
    }
    if (getKind().equals("weather")) {
      return getText(R.string.zz_nw_weather_task);
    }
    if (getKind().equals("water")) {
      return getText(R.string.zz_nw_water_task);
    }
    return getText(R.string.zz_nw_trial_task, getText(new int[] {
        R.string.zz_nl_flow, R.string.zz_nl_time, R.string.zz_nl_width }[getCurrentRound().optInt("target")]));
  }

  /**
   * Rebuilds only for a new round. It creates two pour buttons and three result choices;
   * visual-capacity rounds draw their icons from "v344:capacity:" resources, index 0 for pouring
   * and 3 to 5 for the choices. Icon sizes are fixed dp values converted with display density.
   */
  public final void bindCapacityBoard() {
    ((TextView) findViewById(R.id.workshop_rule)).setText(getRuleText());
    if (lastRound == state.optInt("round")) {
      refreshCapacityUi();
      return;
    }
    int activeRound = state.optInt("round");
    lastRound = activeRound;
    LinearLayout stage = findViewById(R.id.workshop_stage);
    stage.removeAllViews();
    boardView = new BoardView();
    stage.addView(boardView, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout actions = createRow(stage);
    actions.setTag("capacity-actions");
    for (int i = 0; i < 2; i++) {
      int container = i;
      TextView button = createButton("", "capacity-pour:" + i, actions, () -> {
        // In visual mode, a click arriving after the round changed is ignored, since this button
        // belonged to the old stage.
        if (hasVisualCapacity() && activeRound != state.optInt("round")) {
          return;
        }
        pourCapacity(container);
      }, true);
      styleCell(button, hasVisualCapacity()
          ? new ResourceDrawable(getContext(), "v344:capacity:0") : null,
          Math.round(getResources().getDisplayMetrics().density * 38f));
      if (hasVisualCapacity()) {
        button.setTextSize(16f);
      }
      button.setMinHeight(getDimensionPixel(R.dimen.zz_capacity_touch));
    }
    LinearLayout choices = new LinearLayout(getContext());
    // Choices sit in one row unless the round is non-visual and the font scale exceeds 1.4. Only
    // in a row do they share width through `grow`.
    choices.setOrientation(hasVisualCapacity()
        || !(getResources().getConfiguration().fontScale > 1.4f)
        ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    choices.setBaselineAligned(false);
    choices.setTag("capacity-choices");
    stage.addView(choices, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    for (int result = 0; result < 3; result++) {
      int choice = result;
      String label = getText(new int[] {
          R.string.zz_capacity_left_more, R.string.zz_capacity_equal,
          R.string.zz_capacity_right_more }[result]);
      TextView button = createButton(label, "capacity-result:" + result, choices,
          () -> {
            if (hasVisualCapacity() && activeRound != state.optInt("round")) {
              return;
            }
            tryMove(choice, 2);
          }, choices.getOrientation() == LinearLayout.HORIZONTAL);
      styleCell(button, hasVisualCapacity()
          ? new ResourceDrawable(getContext(), "v344:capacity:" + (result + 3)) : null,
          Math.round(getResources().getDisplayMetrics().density * 42f));
      if (hasVisualCapacity()) {
        // Visual mode keeps the full label as the accessibility description and shows a short
        // fixed word instead.
        button.setContentDescription(button.getText());
        button.setText(new String[] { "左边", "一样", "右边" }[result]);
        button.setTextSize(15f);
      }
      button.setMinHeight(getDimensionPixel(R.dimen.zz_capacity_touch));
    }
    refreshCapacityUi();
  }

  /**
   * True only when each container's count equals its capacity. The comparison choice is offered
   * only then.
   */
  public final boolean isCapacityBalanced() {
    return getValues().optInt(0) == getCurrentRound().optJSONArray("capacities").optInt(0)
        && getValues().optInt(1) == getCurrentRound().optJSONArray("capacities").optInt(1);
  }

  /**
   * `active` also excludes passed rounds. Full containers disable their pour button. The result
   * row and pour row swap visibility once both are full. Reset needs at least one pour and undo
   * needs a snapshot, while hear and hint depend on `isInteractive` alone.
   */
  public final void refreshCapacityUi() {
    boolean active = isInteractive() && !state.optBoolean("roundPassed");
    boolean balanced = isCapacityBalanced();
    if (hasVisualCapacity()) {
      ((TextView) findViewById(R.id.workshop_rule)).setText(getRuleText());
      ((TextView) findViewById(R.id.workshop_feedback)).setTextSize(16f);
      boardView.setContentDescription("用同一只杯子测量："
          + "左边已倒入" + getValues().optInt(0)
          + "杯，右边已倒入" + getValues().optInt(1) + "杯");
    }
    for (int i = 0; i < 2; i++) {
      TextView button = findViewWithTag("capacity-pour:" + i);
      boolean full = getValues().optInt(i)
          == getCurrentRound().optJSONArray("capacities").optInt(i);
      button.setEnabled(active && !full);
      button.setSelected(pendingPour == i);
      button.setContentDescription(getText(full ? R.string.zz_capacity_filled
          : R.string.zz_capacity_pour,
          i == 0 ? getText(R.string.zz_capacity_left)
              : getText(R.string.zz_capacity_right), getValues().optInt(i)));
      button.setText(hasVisualCapacity()
          ? full ? "装满了" : i == 0 ? "左边倒一杯" : "右边倒一杯"
          : button.getContentDescription());
    }
    for (int i = 0; i < 3; i++) {
      View result = findViewWithTag("capacity-result:" + i);
      result.setEnabled(active && balanced);
      result.setSelected(getValues().optInt(2) == i);
      result.setVisibility(balanced ? View.VISIBLE : View.GONE);
    }
    findViewWithTag("capacity-actions")
        .setVisibility(balanced ? View.GONE : View.VISIBLE);
    findViewWithTag("capacity-choices")
        .setVisibility(balanced ? View.VISIBLE : View.GONE);
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !isInteractive());
    findViewById(R.id.workshop_reset).setEnabled(
        active && state.optJSONArray("capacityPours").length() > 0);
    findViewById(R.id.workshop_undo).setEnabled(
        active && state.optJSONArray("capacityHistory").length() > 0);
    findViewById(R.id.workshop_hear).setEnabled(isInteractive());
    findViewById(R.id.workshop_hint).setEnabled(isInteractive());
    boardView.invalidate();
  }

  /**
   * Guards the round kind, interactivity, pass state and container index, then reports a container
   * that is already full. Otherwise it animates a pour for 650 ms and commits only when the
   * animation completes, ignoring a stale sequence number.
   */
  public void pourCapacity(int container) {
    if (!isCapacityRound() || !isInteractive() || state.optBoolean("roundPassed")
        || container < 0 || container > 1) {
      return;
    }
    if (getValues().optInt(container)
        >= getCurrentRound().optJSONArray("capacities").optInt(container)) {
      showFeedback(hasVisualCapacity() ? isCapacityBalanced() ? "比一比，谁装得多？" : "装满了，换一边"
          : getText(R.string.zz_capacity_already_full));
      return;
    }
    busy = true;
    pendingPour = container;
    sweepProgress = 0f;
    int seq = ++actionSeq;
    refreshUi();
    scheduler.schedule(650, progress -> {
      if (seq == actionSeq && !detached && !stopped && sessionGate.isActive()) {
        sweepProgress = progress;
        boardView.invalidate();
      }
    }, () -> {
      if (seq != actionSeq) {
        return;
      }
      actionSeq++;
      busy = false;
      pendingPour = -1;
      sweepProgress = 0f;
      if (detached || stopped || !sessionGate.isActive()) {
        refreshUi();
        return;
      }
      JSONObject before = copyState();
      // The snapshot is pushed after `before` is taken, so a failed save also discards the
      // snapshot. `capacityPours` gets the container index, keeping the log consistent with the
      // counts for `isValidCapacityHistory`. Example: [2,3,-1] poured into 0 becomes [3,3,-1], and
      // 0 is appended to the log.
      pushHistory();
      JSONArray values = PlayLabWorkshopView.copyArray(getValues());
      try {
        values.put(container, values.optInt(container) + 1);
        values.put(2, -1);
      } catch (JSONException failure) {
        refreshUi();
        return;
      }
      putState("values", values);
      state.optJSONArray("capacityPours").put(container);
      putState("roundPassed", false);
      boolean saved = commitState(before, false);
      refreshUi();
      if (saved) {
        showFeedback(hasVisualCapacity()
            ? isCapacityBalanced() ? "比一比，谁装得多？"
                : (container == 0 ? "左边：" : "右边：")
                    + getValues().optInt(container) + " 杯"
            : isCapacityBalanced() ? getText(R.string.zz_capacity_compare)
                : getText(R.string.zz_capacity_added,
                    container == 0 ? getText(R.string.zz_capacity_left)
                        : getText(R.string.zz_capacity_right),
                    getValues().optInt(container)));
        if (isCapacityBalanced()) {
          hintHighlighter.scrollIntoView(findViewWithTag("capacity-choices"));
        }
      }
    });
  }

  /**
   * Does nothing when the values already equal the initial ones. Otherwise a snapshot is pushed
   * first, so the reset itself can be undone.
   */
  public final void resetCapacity() {
    if (!isInteractive() || state.optBoolean("roundPassed")
        || getValues().toString().equals(getCurrentRound().optJSONArray("initial").toString())) {
      return;
    }
    JSONObject before = copyState();
    pushHistory();
    putState("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
    putState("capacityPours", new JSONArray());
    putState("roundPassed", false);
    boolean saved = commitState(before, false);
    refreshUi();
    if (saved) {
      showFeedback(hasVisualCapacity() ? "装满两边，再比较"
          : getText(R.string.zz_capacity_begin));
    }
  }

  /**
   * Pops the newest snapshot and restores both values and pour log, keeping them consistent with
   * each other.
   */
  public final void undoCapacity() {
    if (!isInteractive() || state.optBoolean("roundPassed")) {
      return;
    }
    JSONArray history = state.optJSONArray("capacityHistory");
    if (history.length() == 0) {
      return;
    }
    JSONObject before = copyState();
    JSONObject previous = history.optJSONObject(history.length() - 1);
    history.remove(history.length() - 1);
    putState("values", PlayLabWorkshopView.copyArray(previous.optJSONArray("values")));
    putState("capacityPours", PlayLabWorkshopView.copyArray(previous.optJSONArray("capacityPours")));
    putState("roundPassed", false);
    boolean saved = commitState(before, false);
    refreshUi();
    if (saved) {
      showFeedback("");
    }
  }

  /**
   * Non-capacity undo pops the last values. `performed` is cleared only when the key changes, so
   * undoing a trial result choice keeps the run.
   */
  public final void undoLast() {
    if (isCapacityRound()) {
      undoCapacity();
      return;
    }
    if (!isInteractive() || state.optJSONArray("history").length() == 0) {
      return;
    }
    JSONObject before = copyState();
    JSONArray history = state.optJSONArray("history");
    JSONArray previous = PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1));
    history.remove(history.length() - 1);
    if (!answerKey(previous).equals(answerKey(getValues()))) {
      putState("performed", "");
    }
    putState("values", previous);
    putState("roundPassed", false);
    boolean saved = commitState(before, false);
    answerScore = answerKey(getValues()).equals(state.optString("performed")) ? 1f : -1f;
    refreshUi();
    if (saved) {
      showFeedback("");
    }
  }

  /**
   * Captures values and pour log together, since `isValidCapacityHistory` checks them against each
   * other on load.
   */
  public final void pushHistory() {
    JSONObject snapshot = new JSONObject();
    PlayLabWorkshopView.putJson(snapshot, "values", PlayLabWorkshopView.copyArray(getValues()));
    PlayLabWorkshopView.putJson(snapshot, "capacityPours",
        PlayLabWorkshopView.copyArray(state.optJSONArray("capacityPours")));
    JSONArray history = state.optJSONArray("capacityHistory");
    if (history.length() >= HISTORY_LIMIT) {
      history.remove(0);
    }
    history.put(snapshot);
  }

  /**
   * Used for both the live state and the undo snapshots. The pour log may hold at most 16 entries
   * (two containers of up to 8), each 0 or 1, and the per-container counts must equal values 0 and
   * 1. Example: log [0,1,0] requires values starting [2,1].
   */
  public final boolean isValidCapacityHistory(JSONObject candidate) {
    JSONArray values = candidate.optJSONArray("values");
    JSONArray pours = candidate.optJSONArray("capacityPours");
    if (!isValidValues(getCurrentRound(), values) || pours == null
        || pours.length() > 16) {
      return false;
    }
    int[] counts = { 0, 0 };
    for (int i = 0; i < pours.length(); i++) {
      Object raw = pours.opt(i);
      if (!(raw instanceof Number)
          || ((Number) raw).doubleValue() != ((Number) raw).intValue()) {
        return false;
      }
      int container = pours.optInt(i, -1);
      if (container < 0 || container > 1) {
        return false;
      }
      counts[container]++;
    }
    return counts[0] == values.optInt(0) && counts[1] == values.optInt(1);
  }

  /**
   * Only the choice may change. The counts must equal the current ones with both containers full,
   * and the new choice must be 0 to 2 and differ from the current array. A snapshot is pushed so
   * the choice can be undone.
   */
  public final boolean tryCapacityAnswer(JSONArray values) {
    if (!isInteractive() || state.optBoolean("roundPassed")
        || !isValidValues(getCurrentRound(), values) || !isCapacityBalanced()
        || values.optInt(0) != getValues().optInt(0)
        || values.optInt(1) != getValues().optInt(1)
        || values.optInt(2) < 0
        || values.toString().equals(getValues().toString())) {
      return false;
    }
    JSONObject before = copyState();
    pushHistory();
    putState("values", PlayLabWorkshopView.copyArray(values));
    boolean saved = commitState(before, false);
    refreshUi();
    if (saved) {
      showFeedback("");
    }
    return saved;
  }

  /**
   * Uses the round's species, the card's `phase`, and an optional `displayScale` that defaults to
   * 1.
   */
  public final LifecycleSpriteDrawable createCardIcon(JSONObject card) {
    return new LifecycleSpriteDrawable(getContext(),
        getCurrentRound().optString("species"), card.optInt("phase"),
        (float) card.optDouble("displayScale", 1d));
  }

  /**
   * Creates a fresh resource drawable on each call and rounds the float bounds to whole pixels.
   */
  public final void drawCapacityCup(Canvas canvas, int index, float left, float top,
      float right, float bottom) {
    Drawable drawable = new ResourceDrawable(
        getContext(), "v344:capacity:" + index);
    drawable.setBounds(Math.round(left), Math.round(top),
        Math.round(right), Math.round(bottom));
    drawable.draw(canvas);
  }

  /**
   * Dispatches to the first panel present, in the same order `rebuildBoard` checks them. With
   * none, it updates the generic widgets; before any board exists, `boardView` is null and nothing
   * happens.
   */
  public final void refreshUi() {
    if (waterBoard != null) {
      refreshWaterUi();
      return;
    }
    if (trialBoard != null) {
      refreshTrialUi();
      return;
    }
    if (lifeBoard != null) {
      refreshLifeUi();
      return;
    }
    if (weatherBoard != null) {
      refreshWeatherUi();
      return;
    }
    if (natureBoard != null) {
      refreshNatureUi();
      return;
    }
    if (boardView == null) {
      return;
    }
    if (isCapacityRound()) {
      refreshCapacityUi();
      return;
    }
    boolean active = isInteractive();
    if (getCurrentRound().has("forecasts")) {
      for (int i = 0; i < getValues().length(); i++) {
        // Forecast buttons exist only in generic weather layouts that have forecasts, so a missing
        // tag is skipped rather than dereferenced.
        TextView forecast = (TextView) findViewWithTag("nl-forecast:" + i);
        if (forecast == null) {
          continue;
        }
        boolean known = (state.optInt("forecastSeen") & 1 << i) != 0;
        forecast.setEnabled(active);
        forecast.setSelected(known);
        forecast.setText(known ? getText(R.string.zz_inature_forecast_short, i + 1,
            getWeatherLabel(getCurrentRound().optJSONArray("forecasts").optInt(i)))
            : getText(R.string.zz_inature_forecast_button, i + 1));
        styleCell(forecast, known
            ? new IconDrawable(0, getCurrentRound().optJSONArray("forecasts").optInt(i))
            : new EmptySlotDrawable(getContext()), getDimensionPixel(R.dimen.zz_nw_slot_icon));
      }
    }
    findViewWithTag("nl-source").setEnabled(active);
    String caption;
    if (getKind().equals("life")) {
      JSONArray cards = getCurrentRound().optJSONArray("cards");
      for (int day = 0; day < getValues().length(); day++) {
        TextView slot = (TextView) findViewWithTag("nl-slot:" + day);
        // An empty slot (-1) shows the empty label. A filled slot shows its card's label and icon.
        String label = getValues().optInt(day) < 0 ? getText(R.string.zz_nl_empty)
            : cards.optJSONObject(getValues().optInt(day)).optString("label");
        String description = getText(R.string.zz_nl_slot, day + 1, label);
        slot.setContentDescription(description);
        slot.setText(isPictureTimeline() ? Integer.toString(day + 1) : description);
        slot.setSelected(selectedIndex == day);
        slot.setEnabled(active);
        Drawable picture;
        if (getValues().optInt(day) >= 0) {
          picture = createCardIcon(cards.optJSONObject(getValues().optInt(day)));
        } else {
          picture = new EmptySlotDrawable(getContext());
        }
        int size = getDimensionPixel(R.dimen.zz_nw_slot_icon);
        picture.setBounds(0, 0, size, size);
        slot.setCompoundDrawables(null, picture, null, null);
      }
      for (int i = 0; i < cards.length(); i++) {
        TextView card = (TextView) findViewWithTag("nl-card:" + i);
        String description = getText(R.string.zz_nl_card,
            cards.optJSONObject(i).optString("label"), selectedIndex + 1);
        card.setContentDescription(description);
        card.setText(isPictureTimeline()
            ? cards.optJSONObject(i).optString("label") : description);
        card.setEnabled(active);
        // A card is marked selected when it is the one sitting in the selected slot.
        card.setSelected(getValues().optInt(selectedIndex) == i);
      }
      materialTray.selectPage(materialSlot, active);
      findViewWithTag("nl-remove").setEnabled(active && getValues().optInt(selectedIndex) >= 0);
      caption = getText(R.string.zz_nl_life_caption, getCurrentRound().optString("name"),
          selectedIndex + 1);
    } else if (getKind().equals("weather")) {
      for (int day = 0; day < getValues().length(); day++) {
        TextView option = (TextView) findViewWithTag("nl-day:" + day);
        option.setText(getText(R.string.zz_nl_day, day + 1, getValues().optInt(day) < 0
            ? getText(R.string.zz_nl_empty) : getWeatherLabel(getValues().optInt(day))));
        option.setSelected(selectedIndex == day);
        option.setEnabled(active);
        Drawable picture = new IconDrawable(0, getValues().optInt(day) < 0 ? 3 : getValues().optInt(day));
        int size = getDimensionPixel(R.dimen.zz_nw_slot_icon);
        picture.setBounds(0, 0, size, size);
        option.setCompoundDrawables(null, picture, null, null);
      }
      for (int type = 0; type < 4; type++) {
        View choice = findViewWithTag("nl-sky:" + type);
        choice.setSelected(getValues().optInt(selectedIndex) == type);
        // Sky choices unlock only after the selected day has been observed, so an observation must
        // precede the record.
        choice.setEnabled(active && (state.optInt("seen") & 1 << selectedIndex) != 0);
      }
      boolean known = (state.optInt("seen") & 1 << selectedIndex) != 0;
      caption = getText(R.string.zz_nl_weather_caption, selectedIndex + 1,
          getCurrentRound().optString("time"), known
              ? getWeatherLabel(getCurrentRound().optJSONArray("observations").optInt(selectedIndex))
              : getText(R.string.zz_nl_open_window));
    } else if (getKind().equals("water")) {
      for (int i = 0; i < getValues().length(); i++) {
        TextView valve = (TextView) findViewWithTag("nl-valve:" + i);
        valve.setText(getText(R.string.zz_water_step_label,
            getCurrentRound().optJSONArray("names").optString(i),
            getText(getCurrentRound().optJSONArray("required").optBoolean(i)
                ? R.string.zz_nl_required : R.string.zz_nl_optional),
            getText(getValues().optInt(i) == 1
                ? R.string.zz_water_open : R.string.zz_water_closed),
            getValues().optInt(i) * getCurrentRound().optJSONArray("costs").optInt(i)));
        valve.setSelected(getValues().optInt(i) == 1);
        valve.setEnabled(active);
        // The valve drawable reads its open state through a supplier, so invalidating it redraws
        // the new state.
        valve.getCompoundDrawables()[1].invalidateSelf();
      }
      materialTray.selectPage(materialSlot, active);
      ((TextView) findViewWithTag("nl-material-position")).setText(getText(
          R.string.zz_water_step_position, materialSlot + 1, getValues().length()));
      caption = getText(R.string.zz_water_plan_caption, totalCost(getCurrentRound(), getValues()),
          getCurrentRound().optInt("budget"));
    } else {
      for (int i = 0; i < 3; i++) {
        ((TextView) findViewWithTag("nl-dial-label:" + i)).setText(getText(
            R.string.zz_nl_dial, getText(new int[] {
                R.string.zz_nl_flow, R.string.zz_nl_time, R.string.zz_nl_width }[i]),
            getCurrentRound().optJSONArray("base").optInt(i), getValues().optInt(i)));
        findViewWithTag("nl-dial:" + i).setEnabled(active);
        ((TextView) findViewWithTag("nl-dial:" + i))
            .setText(getText(R.string.zz_nw_dial_value, getValues().optInt(i)));
        findViewWithTag("nl-dial:" + i)
            .setSelected(getCurrentRound().optInt("target") == i);
        findViewWithTag("nl-dial:" + i).invalidate();
      }
      for (int i = 0; i < 3; i++) {
        View result = findViewWithTag("nl-result:" + i);
        // Comparison choices unlock only once the current dial settings have been run.
        result.setEnabled(active && answerKey(getValues()).equals(state.optString("performed")));
        result.setSelected(getValues().optInt(3) == i);
      }
      caption = getText(R.string.zz_nl_model);
    }
    ((TextView) findViewWithTag("nl-caption")).setText(caption);
    if (!getKind().equals("weather")) {
      findViewWithTag("nl-run").setEnabled(active);
      // Stop is enabled only while an action is running. Picture timelines also hide it when idle.
      findViewWithTag("nl-stop").setEnabled(busy);
      if (isPictureTimeline()) {
        findViewWithTag("nl-stop").setVisibility(busy ? VISIBLE : GONE);
      }
    }
    hintHighlighter.updateRound(
        state.optInt("round"), config.optJSONArray("rounds").length(),
        state.optBoolean("roundPassed"), state.optBoolean("completed"), !active);
    for (int view : new int[] { R.id.workshop_hear,
      R.id.workshop_hint, R.id.workshop_reset }) {
      findViewById(view).setEnabled(active);
    }
    findViewById(R.id.workshop_undo).setEnabled(active
        && state.optJSONArray("history").length() > 0);
    boardView.invalidate();
    if (roundIndicator != null) {
      roundIndicator.update(state.optInt("round"), active && !state.optBoolean("roundPassed"));
    }
  }

  /**
   * Draws the sparkle after the children, so it overlays them. `hintHighlighter` is null for
   * experiment specs.
   */
  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (hintHighlighter != null) {
      hintHighlighter.drawSparkle(canvas, getWidth(), getHeight());
    }
  }

  /**
   * Lifts the line limit and ellipsizing, so long labels at large font scales wrap fully instead
   * of being cut off.
   */
  public final void styleCell(TextView cell, Drawable picture, int size) {
    cell.setBackground(new ButtonBackground(cell, false));
    cell.setTextColor(colorOf(R.color.zz_guided_ink));
    if (picture != null) {
      picture.setBounds(0, 0, size, size);
      cell.setCompoundDrawables(null, picture, null, null);
      cell.setCompoundDrawablePadding(getDimensionPixel(R.dimen.zz_game_gap));
    }
    cell.setMaxLines(Integer.MAX_VALUE);
    cell.setEllipsize(null);
  }

  /**
   * `frame` receives progress and `done` runs at the end; `stop` cancels the current run. The
   * controller also guards every callback with `actionSeq`.
   */
  public interface Scheduler {
    void schedule(int durationMs, Consumer<Float> frame, Runnable done);
    void stop();
  }

  /**
   * Holds at most one animator. `schedule` cancels the previous one first, and progress is linear
   * from 0 to 1 over the duration.
   */
  public static final class AnimatorScheduler implements Scheduler {
    public ValueAnimator animator;

    @Override
    public void schedule(int durationMs, Consumer<Float> frame, Runnable done) {
      stop();
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(durationMs);
      animator.setInterpolator(new LinearInterpolator());
      animator.addUpdateListener(value -> frame.accept((Float) value.getAnimatedValue()));
      animator.addListener(new AnimatorListenerAdapter() {
        // Android calls `onAnimationEnd` after `onAnimationCancel`. This flag keeps `done` from
        // running for a cancelled animation.
        public boolean cancelled;
        @Override
        public void onAnimationCancel(Animator value) {
          cancelled = true;
        }
        @Override
        public void onAnimationEnd(Animator value) {
          if (!cancelled) {
            done.run();
          }
        }
      });
      animator.start();
    }

    @Override
    public void stop() {
      ValueAnimator running = animator;
      if (running != null) {
        running.cancel();
        animator = null;
      }
    }
  }

  /**
   * Draws the main board for each round kind. `boardHeight` is the drawing area computed in
   * `onMeasure`; labels are drawn below it inside the measured height.
   */
  public final class BoardView extends View
      implements IndexCheck {
    public int boardHeight;
    /**
     * Height cap from `accepts`. `MAX_VALUE` means no cap.
     */
    public int measureLimit = Integer.MAX_VALUE;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final CachedTextRenderer textMeasurer = new CachedTextRenderer();
    public final Map<Integer, LifecycleSpriteDrawable> cardIcons = new HashMap<>();
    public final Path path = new Path();

    /**
     * On weather rounds the board is focusable, and tapping it observes the selected day through
     * `markDaySeen`.
     */
    public BoardView() {
      super(GameExperienceView.this.getContext());
      setTag("nl-board");
      setContentDescription(GameExperienceView.this
          .getText(R.string.zz_nl_board_access));
      if (GameExperienceView.this.getKind().equals("weather")) {
        setFocusable(true);
        setContentDescription(GameExperienceView.this
            .getText(R.string.zz_nw_open_window));
        setOnClickListener(v ->
            GameExperienceView.this.markDaySeen(
                GameExperienceView.this.selectedIndex));
      }
    }

    /**
     * Draws an oval and two circles in paper colour. It serves as the empty-slot placeholder and
     * as the non-sun weather shape.
     */
    public void drawEmptySlot(Canvas canvas, float centerX, float centerY, float radius) {
      paint.setColor(colorOf(R.color.zz_game_paper));
      float top = centerY - radius * .15f;
      canvas.drawOval(centerX - radius, top,
          centerX + radius, centerY + radius * .35f, paint);
      canvas.drawCircle(centerX - radius * .25f, centerY - radius * .25f,
          radius * .45f, paint);
      canvas.drawCircle(centerX + radius * .38f, top,
          radius * .50f, paint);
    }

    /**
     * `totalAmount` is scaled so 9 units fill the glass, clamped to the glass height, then
     * multiplied by `filledFraction` clamped to 0 to 1. Example: height 180 px, amount 4.5,
     * fraction 0.5 gives 90 px scaled to 45 px of water.
     */
    public void drawWaterGlass(Canvas canvas, float centerX, float baseY, float widthPixels,
        float heightPixels, float totalAmount, float filledFraction) {
      float amount = Math.max(0f, Math.min(heightPixels, totalAmount * heightPixels / 9f))
          * Math.max(0f, Math.min(1f, filledFraction));
      float strokeWidth = getResources().getDisplayMetrics().density;
      float left = centerX - widthPixels / 2f;
      float right = centerX + widthPixels / 2f;
      float top = baseY - heightPixels;

      paint.setStyle(Paint.Style.FILL);
      paint.setShader(null);
      paint.setColor(colorOf(R.color.zz_guided_paper));
      canvas.drawRoundRect(left - 3f * strokeWidth, top - 3f * strokeWidth,
          right + 3f * strokeWidth, baseY + 3f * strokeWidth,
          8f * strokeWidth, 8f * strokeWidth, paint);
      if (amount > 0f) {
        paint.setShader(new LinearGradient(left, 0f, right, 0f,
            colorOf(R.color.zz_water_stream),
            colorOf(R.color.zz_water_fill),
            Shader.TileMode.CLAMP));
        canvas.drawRect(left + 2f * strokeWidth, baseY - amount,
            right - 2f * strokeWidth, baseY, paint);
        paint.setShader(null);
        paint.setColor(colorOf(R.color.zz_water_glint));
        canvas.drawOval(left + 2f * strokeWidth, baseY - amount - 2f * strokeWidth,
            right - 2f * strokeWidth, baseY - amount + 2f * strokeWidth, paint);
      }

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(colorOf(R.color.zz_guided_green));
      paint.setStrokeWidth(getDimensionPixel(R.dimen.zz_nl_stroke));
      path.rewind();
      path.moveTo(left, top);
      path.lineTo(left, baseY);
      path.quadTo(centerX, baseY + 3f * strokeWidth, right, baseY);
      path.lineTo(right, top);
      canvas.drawPath(path, paint);
      paint.setColor(colorOf(R.color.zz_water_glass));
      paint.setStrokeWidth(3f * strokeWidth);
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(left + 6f * strokeWidth, top + 7f * strokeWidth,
          left + 6f * strokeWidth, baseY - 8f * strokeWidth, paint);
      paint.setColor(colorOf(R.color.zz_guided_green));
      paint.setStrokeWidth(strokeWidth);
      // Tick spacing keeps at most about 12 ticks. Example: baseline 30 gives step ceil(30/12) =
      // 3, so ticks at 3, 6 and so on up to 27.
      int principal = getKind().equals("water")
          ? Math.max(1, getCurrentRound().optInt("baseline")) : 9;
      float scale = principal;
      int tickStep = Math.max(1, (int) Math.ceil(scale / 12f));
      for (int i = tickStep; i < principal; i += tickStep) {
        float y = baseY - i * heightPixels / scale;
        canvas.drawLine(left, y, left + widthPixels * .13f, y, paint);
      }
      // The paint is shared by all drawing helpers, so the style is returned to FILL for the next
      // caller.
      paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a label centred on `centerX`, 42% of the view wide, one gap below the board area.
     */
    public final void drawLabel(Canvas canvas, String text, float centerX) {
      paint.setColor(colorOf(R.color.zz_game_ink));
      paint.setTextSize(getResources().getDimension(R.dimen.zz_xp_caption));
      float maxWidth = getWidth() * .42f;
      textMeasurer.drawTextWithBackground(canvas, text, paint, centerX - maxWidth / 2f,
          boardHeight + getDimensionPixel(R.dimen.zz_game_gap), maxWidth, getContext());
    }

    /**
     * Applies only to visual-capacity rounds, where a value of 0 or less lifts the cap. Returning
     * false when the limit is unchanged avoids an endless layout loop; otherwise layout is forced
     * up the tree so the new cap takes effect.
     */
    @Override
    public boolean accepts(int minimumHeight) {
      if (!GameExperienceView.this.hasVisualCapacity()) {
        return false;
      }
      int limit = minimumHeight <= 0 ? Integer.MAX_VALUE : minimumHeight;
      if (limit == measureLimit) {
        return false;
      }
      measureLimit = limit;
      LayoutRequester.forceLayoutUpTree(this);
      return true;
    }

    /**
     * Each opening is its `widths` entry times 5.5% of the board width, and each glass height is
     * `fillHeight * capacity / opening`. The glass area is therefore proportional to capacity, and
     * the glass with the smallest opening-to-capacity ratio reaches exactly 52% of the board
     * height.
     */
    public final void drawCapacityBoard(Canvas canvas) {
      float width = getWidth();
      float height = boardHeight;
      float density = getResources().getDisplayMetrics().density;
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(null);
      paint.setColor(colorOf(R.color.zz_guided_paper));
      float corner = 18f * density;
      canvas.drawRoundRect(0f, 0f, width, getHeight(), corner, corner, paint);
      JSONArray capacities = getCurrentRound().optJSONArray("capacities");
      float unit = width * 0.055f;
      float[] openings = {
          getCurrentRound().optJSONArray("widths").optInt(0) * unit,
          unit * getCurrentRound().optJSONArray("widths").optInt(1) };
      float fillHeight = 0.52f * height * Math.min(
          openings[0] / capacities.optInt(0),
          openings[1] / capacities.optInt(1));
      for (int i = 0; i < 2; i++) {
        int maxCount = capacities.optInt(i);
        float center = (i == 0 ? 0.26f : 0.74f) * width;
        float topWidth = openings[i];
        float capacityHeight = fillHeight * maxCount / topWidth;
        float groundY = 0.9f * height;
        float left = center - topWidth / 2f;
        float right = center + topWidth / 2f;
        float glassTop = groundY - capacityHeight;
        // The surface includes the partial pour in progress, so the level rises smoothly with
        // `sweepProgress`.
        float surfaceCount = getValues().optInt(i)
            + (pendingPour == i ? sweepProgress : 0f);
        float visualSurface = groundY - capacityHeight * surfaceCount / maxCount;
        paint.setColor(colorOf(R.color.zz_nl_sky));
        canvas.drawRoundRect(left, glassTop, right, groundY, 5f * density,
            5f * density, paint);
        if (surfaceCount > 0f) {
          paint.setShader(new LinearGradient(left, 0f, right, 0f,
              colorOf(R.color.zz_water_stream),
              colorOf(R.color.zz_water_fill), Shader.TileMode.CLAMP));
          canvas.drawRect(left + 2f * density, visualSurface,
              right - 2f * density, groundY, paint);
          paint.setShader(null);
          paint.setColor(colorOf(R.color.zz_water_glint));
          canvas.drawOval(left + 2f * density, visualSurface - 2f * density,
              right - 2f * density, visualSurface + 2f * density, paint);
        }
        int edge = colorOf(R.color.zz_guided_green);
        drawStroke(canvas, left, glassTop, left, groundY, edge, 3f * density);
        drawStroke(canvas, left, groundY, right, groundY, colorOf(R.color.zz_guided_green), 3f * density);
        drawStroke(canvas, right, groundY, right, glassTop, colorOf(R.color.zz_guided_green), 3f * density);
        drawStroke(canvas, left + 6f * density, glassTop + 6f * density,
            left + 6f * density, groundY - 6f * density,
            colorOf(R.color.zz_water_glass), 2f * density);
        // Pour counters sit under each container. Visual mode uses cup icons up to 23dp that
        // shrink so the row stays within 40% of the width, and the other mode uses dots 10dp
        // apart, centred.
        if (hasVisualCapacity()) {
          int pours = getValues().optInt(i);
          float cup = Math.min(23f * density, width * 0.4f / Math.max(1, pours));
          for (int p = 0; p < pours; p++) {
            float cupLeft = p * cup + (center - pours * cup / 2f);
            float cupTop = 0.95f * height;
            drawCapacityCup(canvas, 0, cupLeft, cupTop, cupLeft + cup, cupTop + cup);
          }
        } else {
          for (int p = 0; p < getValues().optInt(i); p++) {
            paint.setColor(colorOf(R.color.zz_game_sun));
            canvas.drawCircle(center - (getValues().optInt(i) - 1) * 5 * density + p * 10 * density,
                0.98f * height, 3.5f * density, paint);
          }
        }
        String label = getText(getValues().optInt(i) == maxCount
            ? R.string.zz_capacity_filled : R.string.zz_capacity_count,
            i == 0 ? getText(R.string.zz_capacity_left)
                : getText(R.string.zz_capacity_right),
            getValues().optInt(i));
        paint.setColor(colorOf(R.color.zz_game_ink));
        paint.setTextSize(hasVisualCapacity()
            ? Math.min(corner, getResources().getDimension(R.dimen.zz_xp_caption))
            : getResources().getDimension(R.dimen.zz_xp_caption));
        if (hasVisualCapacity()) {
          label = getValues().optInt(i) + " 杯"
              + (getValues().optInt(i) == maxCount ? " · 满" : "");
        }
        textMeasurer.drawTextWithBackground(canvas, label, paint, center - 0.22f * width,
          (hasVisualCapacity() ? 23f * density
          : getDimensionPixel(R.dimen.zz_game_gap)) + height, 0.44f * width, getContext());
      }
      // The pouring cup hovers over the active container, or at the centre when idle.
      float pourCenter = pendingPour < 0 ? width * 0.5f
          : width * (pendingPour == 0 ? 0.26f : 0.74f);
      float score = height * 0.15f;
      float cup = width * 0.11f;
      float cupHeight = height * 0.12f;
      if (hasVisualCapacity()) {
        int cupIndex = pendingPour < 0 ? 0 : 1;
        drawCapacityCup(canvas, cupIndex, pourCenter - 25f * density,
            score - 25f * density, pourCenter + 25f * density,
            score + 25f * density);
        if (pendingPour < 0) {
          drawCapacityCup(canvas, 2, width * 0.77f, 0f, width * 0.96f, height * 0.3f);
        }
      } else {
        // The cup tilts by sin(progress times pi) times 35 degrees, peaking at halfway and upright
        // again at the end, while its carried water drains as progress rises.
        int save = canvas.save();
        if (pendingPour >= 0) {
          canvas.rotate((float) Math.sin(sweepProgress * Math.PI) * 35f,
              pourCenter, score);
        }
        paint.setColor(colorOf(R.color.zz_game_sun));
        canvas.drawRoundRect(pourCenter - cup / 2f, score - cupHeight / 2f,
            pourCenter + cup / 2f, score + cupHeight / 2f, 4f * density,
            4f * density, paint);
        paint.setColor(colorOf(R.color.zz_water_fill));
        float carried = pendingPour < 0 ? 1f : 1f - sweepProgress;
        canvas.drawRect(pourCenter - cup / 2f + 3f * density,
            score + cupHeight / 2f - (cupHeight - 4f * density) * carried,
            pourCenter + cup / 2f - 3f * density,
            score + cupHeight / 2f - 2f * density, paint);
        drawStroke(canvas, pourCenter + cup / 2f, score - cupHeight * 0.25f,
            pourCenter + cup * 0.75f, score - cupHeight * 0.25f,
            colorOf(R.color.zz_mw_wood_dark), 3f * density);
        drawStroke(canvas, pourCenter + cup * 0.75f, score - cupHeight * 0.25f,
            pourCenter + cup * 0.75f, score + cupHeight * 0.25f,
            colorOf(R.color.zz_mw_wood_dark), 3f * density);
        drawStroke(canvas, pourCenter + cup * 0.75f, score + cupHeight * 0.25f,
            pourCenter + cup / 2f, score + cupHeight * 0.25f,
            colorOf(R.color.zz_mw_wood_dark), 3f * density);
        canvas.restoreToCount(save);
      }
      // Drops are drawn only mid-pour. `targetTop` is the rising surface of the poured container,
      // and the five drops are offset by 0.19 and cycle three times per pour.
      if (pendingPour >= 0 && sweepProgress > 0f && sweepProgress < 1f) {
        float targetTop = height * 0.9f
            - fillHeight * capacities.optInt(pendingPour) / openings[pendingPour]
                * (getValues().optInt(pendingPour) + sweepProgress)
                / capacities.optInt(pendingPour);
        for (int i = 0; i < 5; i++) {
          float drop = (sweepProgress * 3f + i * .19f) % 1f;
          paint.setColor(colorOf(R.color.zz_water_stream));
          canvas.drawCircle(pourCenter,
              score + cupHeight + drop * Math.max(0f, targetTop - score - cupHeight),
              2f * density, paint);
        }
      }
    }

    /**
     * Icons are cached per phase. The first card with that phase supplies the icon, or a plain
     * species sprite is used if no card matches.
     */
    public void drawCard(Canvas canvas, int phase, float centerX, float centerY, float radius) {
      LifecycleSpriteDrawable drawable = cardIcons.get(phase);
      if (drawable == null) {
        JSONObject match = null;
        JSONArray cards = getCurrentRound().optJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
          if (cards.optJSONObject(i).optInt("phase") == phase) {
            match = cards.optJSONObject(i);
            break;
          }
        }
        drawable = match == null
            ? new LifecycleSpriteDrawable(getContext(),
            getCurrentRound().optString("species"), phase)
            : createCardIcon(match);
        cardIcons.put(phase, drawable);
      }
      drawable.setBounds((int) (centerX - radius), (int) (centerY - radius),
          (int) (centerX + radius), (int) (centerY + radius));
      drawable.draw(canvas);
    }

    /**
     * Leaves the shared paint in FILL style for the next shape.
     */
    public void drawStroke(Canvas canvas, float left, float top, float right, float bottom,
        int color, float width) {
      paint.setColor(color);
      paint.setStrokeWidth(width);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(left, top, right, bottom, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Centres the text and clamps its top between 4 px and the view bottom minus the text height.
     * Water and trial captions are narrower because two columns share the width.
     */
    public void drawCaption(Canvas canvas, String text, float centerX, float centerY) {
      paint.setColor(colorOf(R.color.zz_game_ink));
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(getResources().getDimension(R.dimen.zz_xp_caption));
      float maxWidth = getKind().equals("water") || getKind().equals("trial")
          ? getWidth() * .42f : getWidth() * .88f;
      float textHeight = textMeasurer.measureHeight(text, maxWidth, paint);
      float top = Math.max(4f, Math.min(centerY - textHeight * .7f,
          getHeight() - textHeight - 8f));
      textMeasurer.drawTextWithBackground(canvas, text, paint, centerX - maxWidth / 2f, top,
          maxWidth, getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
      if (isCapacityRound()) {
        drawCapacityBoard(canvas);
        return;
      }
      float width = getWidth();
      float height = getHeight();
      if (!getKind().equals("water") && !getKind().equals("trial")) {
        paint.setColor(colorOf(R.color.zz_guided_paper));
        paint.setAlpha(235);
        float centerX = width * 0.5f;
        float halfWidth = 0.42f * height;
        canvas.drawOval(centerX - halfWidth, height * 0.02f, halfWidth + centerX,
            height * 0.84f, paint);
        paint.setAlpha(255);
      } else {
        paint.setColor(colorOf(R.color.zz_nl_sky));
        canvas.drawRoundRect(0f, 0f, width, height, 18f, 18f, paint);
        noiseDrawer.drawTile(canvas, width, height, 3, 215);
      }
      // A negative score means no run, which draws as an empty fill.
      float score = answerScore < 0f ? 0f : answerScore;
      if (getKind().equals("life")) {
        // During or after a run, the slot reached by progress is shown; otherwise the selected
        // slot. Example: 4 slots at score 0.6 show index 2, and score 1 is clamped to index 3.
        int year = answerScore >= 0f
            ? Math.min(getValues().length() - 1,
            (int) (answerScore * getValues().length()))
            : selectedIndex;
        int card = getValues().optInt(year);
        float centerX = width * 0.5f;
        String label;
        if (card >= 0) {
          JSONObject data = getCurrentRound().optJSONArray("cards").optJSONObject(card);
          drawCard(canvas, data.optInt("phase"), centerX,
              0.43f * height, height * 0.25f);
          label = data.optString("label");
        } else {
          drawEmptySlot(canvas, centerX, 0.38f * height, height * 0.22f);
          label = getText(R.string.zz_nl_empty);
        }
        drawCaption(canvas, label, centerX, height * 0.82f);
        // One dot per slot, spaced at (i + 1) / (n + 1) of the width, with the shown slot
        // highlighted.
        for (int i = 0; i < getValues().length(); i++) {
          paint.setColor(colorOf(i == year ? R.color.zz_game_accent
              : R.color.zz_game_line));
          canvas.drawCircle(width * (i + 1) / (getValues().length() + 1),
              0.94f * height, getDimensionPixel(R.dimen.zz_nl_dot), paint);
        }
      } else if (getKind().equals("weather")) {
        // Observations are drawn only once seen. Value 0 draws a disc with 10 rays 36 degrees
        // apart, and 1 or 2 draw the paper shape, with 7 strokes added for 2. An unseen day or
        // value 3 draws a card with a caption.
        boolean known = (state.optInt("seen") & 1 << selectedIndex) != 0;
        int weather = getCurrentRound().optJSONArray("observations").optInt(selectedIndex);
        if (known && weather != 3) {
          if (weather == 0) {
            paint.setColor(colorOf(R.color.zz_game_sun));
            float centerX = width * 0.5f;
            float centerY = height * 0.4f;
            canvas.drawCircle(centerX, centerY, height * 0.18f, paint);
            for (int ray = 0; ray < 10; ray++) {
              double angle = ray * Math.PI / 5.0;
              drawStroke(canvas, (float) Math.cos(angle) * height * 0.22f + centerX,
                  (float) Math.sin(angle) * height * 0.22f + centerY,
                  centerX + (float) Math.cos(angle) * height * 0.28f,
                  centerY + (float) Math.sin(angle) * height * 0.28f,
                  colorOf(R.color.zz_game_sun), 0.018f * height);
            }
          } else {
            float centerX = width * 0.5f;
            drawEmptySlot(canvas, centerX, 0.35f * height, 0.25f * height);
            if (weather == 2) {
              for (int rain = 0; rain < 7; rain++) {
                float x = centerX + (rain - 3) * height * 0.06f;
                drawStroke(canvas, x, 0.59f * height, x - height * 0.02f,
                    0.71f * height, colorOf(R.color.zz_bl_pants), 0.017f * height);
              }
            }
          }
        } else {
          paint.setColor(colorOf(R.color.zz_game_paper));
          canvas.drawRoundRect(0.25f * width, 0.12f * height, 0.75f * width,
              0.7f * height, 10f, 10f, paint);
          drawCaption(canvas, known ? getText(R.string.zz_nl_unknown)
              : getText(R.string.zz_nl_open_window), width * 0.5f, 0.44f * height);
        }
        drawCaption(canvas, getText(R.string.zz_nl_date,
            selectedIndex + 1, getCurrentRound().optString("time")),
            width * 0.5f, height * 0.91f);
      } else if (getKind().equals("water")) {
        // Both glasses use 9 units as full height, so the fraction decides the level. The left
        // glass fills to cost times score over baseline, and the right to score alone. The dashed
        // budget line sits at budget over baseline. Example: baseline 10, cost 6, budget 7 ends
        // with the left glass 60% full and the line at 70%.
        int cost = totalCost(getCurrentRound(), getValues());
        int baseline = Math.max(1, getCurrentRound().optInt("baseline"));
        float board = boardHeight;
        float glassHeight = 0.72f * board;
        float planAmount = cost * score;
        float scale = baseline;
        float left = width * 0.28f;
        float baseY = 0.89f * board;
        float glassWidth = 0.25f * width;
        drawWaterGlass(canvas, left, baseY, glassWidth, glassHeight, 9f, planAmount / scale);
        float right = width * 0.73f;
        drawWaterGlass(canvas, right, baseY, glassWidth, glassHeight, 9f, score);
        float budgetY = baseY - glassHeight * getCurrentRound().optInt("budget") / scale;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getDimensionPixel(R.dimen.zz_nl_stroke));
        paint.setColor(colorOf(R.color.zz_mw_wood_dark));
        paint.setPathEffect(new DashPathEffect(new float[] {
          getDimensionPixel(R.dimen.zz_game_gap), getDimensionPixel(R.dimen.zz_game_gap) / 2f }, 0f));
        canvas.drawLine(width * 0.15f, budgetY, width * 0.41f, budgetY, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        String planLabel = answerScore < 0f
            ? getText(R.string.zz_water_plan)
            : getText(R.string.zz_water_column_amount,
                getText(R.string.zz_water_plan), (int) planAmount);
        drawLabel(canvas, planLabel, left);
        String alwaysLabel = answerScore < 0f
          ? getText(R.string.zz_water_always)
          : getText(R.string.zz_water_column_amount,
          getText(R.string.zz_water_always), (int) (score * scale));
        drawLabel(canvas, alwaysLabel, right);
        // Falling drops appear while running. The left column shows them only when the plan has
        // any cost.
        if (busy && score < 1f) {
          for (int i = 0; i < 5; i++) {
            float y = 0.08f * board + (score * 4f + i * 0.18f) % 1f * board * 0.66f;
            paint.setColor(colorOf(R.color.zz_bl_pants));
            if (cost > 0) {
              canvas.drawCircle(left, y, board * 0.015f, paint);
            }
            canvas.drawCircle(right, y, 0.015f * board, paint);
          }
        }
      } else {
        // Each side's amount is a*b/c, and each glass is as wide as its third dial times 9% of the
        // width. Example: base [2,3,1] gives 6, filling 6/9 of the glass height at score 1.
        float board = boardHeight;
        JSONArray base = getCurrentRound().optJSONArray("base");
        float baseAmount = (float) (base.optInt(0) * base.optInt(1)) / base.optInt(2);
        float trialAmount = (float) (getValues().optInt(0) * getValues().optInt(1))
            / getValues().optInt(2);
        float unit = 0.09f * width;
        float baseWidth = base.optInt(2) * unit;
        float glassHeight = board * 0.74f;
        float baseY = 0.88f * board;
        float left = 0.27f * width;
        drawWaterGlass(canvas, left, baseY, baseWidth, glassHeight, baseAmount, score);
        float right = width * 0.73f;
        drawWaterGlass(canvas, right, baseY, unit * getValues().optInt(2), glassHeight,
            trialAmount, score);
        drawLabel(canvas, getText(R.string.zz_nl_left), left);
        drawLabel(canvas, getText(R.string.zz_nl_right), right);
      }
    }

    /**
     * Visual capacity starts at 145dp and, under a cap, shrinks to fit the cap minus 42dp and the
     * label height, never below 64dp. The label is measured with a sample for the largest count,
     * 8, so real labels fit.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
      if (GameExperienceView.this.hasVisualCapacity()) {
        int width = MeasureSpec.getSize(widthSpec);
        float density = getResources().getDisplayMetrics().density;
        boardHeight = Math.round(145f * density);
        paint.setTextSize(Math.min(18f * density,
            getResources().getDimension(R.dimen.zz_xp_caption)));
        int labelHeight = textMeasurer.measureHeight("8 杯 · 满",
            width * 0.44f, paint);
        if (measureLimit != Integer.MAX_VALUE) {
          boardHeight = Math.min(boardHeight, Math.max(Math.round(64f * density),
              measureLimit - Math.round(42f * density) - labelHeight));
        }
        setMeasuredDimension(View.resolveSize(width, widthSpec),
            View.resolveSize(boardHeight + Math.round(42f * density) + labelHeight, heightSpec));
        return;
      }
      // Non-visual capacity uses the plot dimension plus the height of a filled label with 8 and
      // three gaps.
      if (GameExperienceView.this.isCapacityRound()) {
        int width = MeasureSpec.getSize(widthSpec);
        boardHeight = GameExperienceView.this
            .getDimensionPixel(R.dimen.zz_capacity_plot);
        paint.setTextSize(
          getResources().getDimension(R.dimen.zz_xp_caption));
        int labelHeight = textMeasurer.measureHeight(GameExperienceView.this
            .getText(R.string.zz_capacity_filled,
          GameExperienceView.this.getText(R.string.zz_capacity_left), 8),
           width * 0.44f, paint);
        setMeasuredDimension(View.resolveSize(width, widthSpec),
            View.resolveSize(boardHeight + labelHeight
                + GameExperienceView.this.getDimensionPixel(R.dimen.zz_game_gap) * 3, heightSpec));
        return;
      }
      // Other kinds except water and trial get the fixed or wrapping height set in `rebuildBoard`.
      if (!GameExperienceView.this.getKind().equals("water")
          && !GameExperienceView.this.getKind().equals("trial")) {
        super.onMeasure(widthSpec, heightSpec);
        return;
      }
      int width = MeasureSpec.getSize(widthSpec);
      int gap = GameExperienceView.this.getDimensionPixel(R.dimen.zz_game_gap);
      int minBoard = GameExperienceView.this.getDimensionPixel(R.dimen.zz_water_plot_min);
      int maxBoard = GameExperienceView.this.getDimensionPixel(R.dimen.zz_water_plot_max);
      // Height is 48% of the width, clamped between the min and max plot dimensions.
      boardHeight = Math.max(minBoard, Math.min(maxBoard, Math.round(0.48f * width)));
      paint.setTextSize(
        getResources().getDimension(R.dimen.zz_xp_caption));
      // Water labels are measured with the baseline amount filled in. Trial uses the left and
      // right labels.
      String left = GameExperienceView.this.getKind().equals("water")
          ? GameExperienceView.this.getText(R.string.zz_water_column_amount,
          GameExperienceView.this.getText(R.string.zz_water_plan),
          GameExperienceView.this.getCurrentRound().optInt("baseline"))
          : GameExperienceView.this.getText(R.string.zz_nl_left);
      String right = GameExperienceView.this.getKind().equals("water")
          ? GameExperienceView.this.getText(R.string.zz_water_column_amount,
          GameExperienceView.this.getText(R.string.zz_water_always),
          GameExperienceView.this.getCurrentRound().optInt("baseline"))
          : GameExperienceView.this.getText(R.string.zz_nl_right);
      float labelWidth = width * 0.42f;
      int labelHeight = Math.max(
          textMeasurer.measureHeight(left, labelWidth, paint),
          textMeasurer.measureHeight(right, labelWidth, paint));
      setMeasuredDimension(View.resolveSize(width, widthSpec),
          View.resolveSize(boardHeight + labelHeight + gap * 3, heightSpec));
    }
  }

  /**
   * Vector icons drawn in a 100 by 100 space scaled to the bounds. Type 0 draws weather icons by
   * index, type 1 a valve whose open state comes from `values[index]`, and type 2 the dial icon
   * for `index`, using `values[index]` as turns; any other type draws the two-column comparison.
   */
  public final class IconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final ToyRenderer glassPainter =
        new ToyRenderer(GameExperienceView.this.getContext());
    public final int type;
    public final int index;

    public IconDrawable(int type, int index) {
      this.type = type;
      this.index = index;
    }

    public void drawPantsLeg(Canvas canvas, float centerX, float top, float size) {
      path.rewind();
      path.moveTo(centerX, top - size);
      path.cubicTo(centerX - size * .2f, top - size * .4f, centerX - size * .65f,
          top + size * .2f, centerX - size * .4f, top + size * .5f);
      path.cubicTo(centerX, top + size, centerX + size * .65f,
          size * .45f + top, size * .4f + centerX, top);
      path.close();
      paint.setColor(colorOf(R.color.zz_bl_pants));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawPath(path, paint);
    }

    public void fillRoundRect(Canvas canvas, int color, float left, float top,
        float right, float bottom, float radius) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(colorOf(color));
      canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    public void strokeLine(Canvas canvas, int color, float left, float top,
        float right, float bottom, float width) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(width);
      paint.setColor(colorOf(color));
      canvas.drawLine(left, top, right, bottom, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      int save = canvas.save();
      canvas.translate(bounds.left, bounds.top);
      // Maps coordinates 0 to 100 onto the bounds, so every shape below scales with the icon size.
      canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
      if (type == 0) {
        if (index == 0) {
          glassPainter.drawCreationToy(canvas, 0, 50f, 50f, 95f);
        } else if (index == 1 || index == 2) {
          // Index 2 raises the toy and adds three `drawPantsLeg` shapes below it at x 29, 50 and
          // 71.
          glassPainter.drawCreationToy(canvas, 1, 50f, index == 2 ? 36f : 50f, 90f);
          if (index == 2) {
            for (int leg = 0; leg < 3; leg++) {
              drawPantsLeg(canvas, leg * 21 + 29, 76f, 10f);
            }
          }
        } else {
          fillRoundRect(canvas, R.color.zz_guided_paper, 22f, 12f, 78f, 88f, 6f);
          strokeLine(canvas, R.color.zz_reading_edge, 30f, 30f, 70f, 30f, 3f);
          strokeLine(canvas, R.color.zz_reading_edge, 30f, 47f, 70f, 47f, 3f);
          strokeLine(canvas, R.color.zz_reading_edge, 30f, 64f, 54f, 64f, 3f);
        }
      } else if (type == 1) {
        boolean open = getValues().optInt(index) == 1;
        fillRoundRect(canvas, R.color.zz_mw_wood_dark, 12f, 26f, 81f, 55f, 8f);
        fillRoundRect(canvas, R.color.zz_mw_wood_light, 15f, 27f, 79f, 46f, 6f);
        fillRoundRect(canvas, R.color.zz_mw_wood, 66f, 33f, 86f, 63f, 5f);
        fillRoundRect(canvas, R.color.zz_mw_wood_dark, 18f, 48f, 34f, 78f, 3f);
        strokeLine(canvas, R.color.zz_mw_wood_dark, 46f, 28f, 46f, 12f, 7f);
        strokeLine(canvas, open ? R.color.zz_guided_green : R.color.zz_reading_edge,
            open ? 33f : 46f, open ? 11f : 3f,
            open ? 60f : 46f, open ? 11f : 21f, 8f);
        if (open) {
          drawPantsLeg(canvas, 77f, 79f, 8f);
          drawPantsLeg(canvas, 68f, 92f, 4f);
        } else {
          strokeLine(canvas, R.color.zz_reading_edge, 65f, 75f, 87f, 75f, 3f);
        }
      } else if (type == 2) {
        // Turns are read from the live values on each draw, so the icon follows the dial.
        int turns = getValues().optInt(index);
        if (index == 0) {
          fillRoundRect(canvas, R.color.zz_mw_wood_dark, 12f, 25f, 82f, 51f, 8f);
          fillRoundRect(canvas, R.color.zz_mw_wood_light, 15f, 25f, 79f, 44f, 6f);
          fillRoundRect(canvas, R.color.zz_mw_wood, 64f, 34f, 85f, 60f, 5f);
          fillRoundRect(canvas, R.color.zz_mw_wood_dark, 18f, 45f, 34f, 78f, 3f);
          strokeLine(canvas, R.color.zz_mw_wood_dark, 44f, 27f, 44f, 12f, 6f);
          strokeLine(canvas, R.color.zz_guided_green, 30f, 11f, 58f, 11f, 7f);
          for (int turn = 0; turn < turns; turn++) {
            drawPantsLeg(canvas, turn * 12 + 61, turn % 2 * 8 + 78, 7f);
          }
        } else if (index == 1) {
          fillRoundRect(canvas, R.color.zz_mw_wood_dark, 8f, 8f, 92f, 92f, 42f);
          fillRoundRect(canvas, R.color.zz_mw_wood_light, 11f, 8f, 89f, 87f, 40f);
          fillRoundRect(canvas, R.color.zz_guided_paper, 20f, 17f, 80f, 77f, 30f);
          for (int mark = 0; mark < 12; mark++) {
            double angle = mark * Math.PI / 6.0;
            paint.setColor(colorOf(R.color.zz_reading_edge));
            canvas.drawCircle((float) Math.cos(angle) * 25f + 50f,
                (float) Math.sin(angle) * 25f + 47f, mark % 3 == 0 ? 2.5f : 1.2f, paint);
          }
          // Needle angle is (turns times 90 minus 90) degrees: turns 1, 2 and 3 give 0, 90 and
          // 180.
          double needle = (turns * 90 - 90) * Math.PI / 180.0;
          strokeLine(canvas, R.color.zz_guided_green, 50f, 47f, 50f, 28f, 4f);
          strokeLine(canvas, R.color.zz_mw_bright, 50f, 47f,
              (float) Math.cos(needle) * 19f + 50f,
              (float) Math.sin(needle) * 19f + 47f, 5f);
        } else {
          // Width grows with turns. Turns 1 gives left 28 and right 72; turns 3 gives 12 and 88.
          float left = 50 - (turns * 8 + 14);
          float right = 100f - left;
          fillRoundRect(canvas, R.color.zz_nl_sky, left, 12f, right, 70f, 6f);
          fillRoundRect(canvas, R.color.zz_guided_paper, left + 5f, 12f, right - 5f, 64f, 3f);
          strokeLine(canvas, R.color.zz_guided_green, left, 12f, left, 70f, 3f);
          strokeLine(canvas, R.color.zz_guided_green, left, 70f, right, 70f, 3f);
          strokeLine(canvas, R.color.zz_guided_green, right, 70f, right, 12f, 3f);
          strokeLine(canvas, R.color.zz_reading_edge, left + 9f, 18f, left + 9f, 53f, 2f);
          strokeLine(canvas, R.color.zz_mw_bright, left, 86f, right, 86f, 3f);
          strokeLine(canvas, R.color.zz_mw_bright, left, 86f, left + 8f, 80f, 3f);
          strokeLine(canvas, R.color.zz_mw_bright, left, 86f, left + 8f, 92f, 3f);
          strokeLine(canvas, R.color.zz_mw_bright, right, 86f, right - 8f, 80f, 3f);
          strokeLine(canvas, R.color.zz_mw_bright, right, 86f, right - 8f, 92f, 3f);
        }
      } else {
        for (int i = 0; i < 2; i++) {
          float left = i * 43 + 14;
          float right = left + 30f;
          fillRoundRect(canvas, R.color.zz_guided_paper, left, 14f, right, 86f, 3f);
          // The left column is fixed at 42. The right is 25, 42 or 63 for index 0, 1 or 2,
          // mirroring lower, equal and higher.
          float drawHeight = i == 0 ? 42f : index == 0 ? 25f : index == 1 ? 42f : 63f;
          fillRoundRect(canvas, R.color.zz_bl_pants, left + 3f, 82f - drawHeight,
              left + 27f, 82f, 2f);
          strokeLine(canvas, R.color.zz_guided_green, left, 16f, left, 86f, 2f);
          strokeLine(canvas, R.color.zz_guided_green, left, 86f, right, 86f, 2f);
          strokeLine(canvas, R.color.zz_guided_green, right, 86f, right, 16f, 2f);
        }
      }
      canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
      invalidateSelf();
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

  }

  /**
   * Draws through the current `boardView`'s per-phase card cache at 34% of the bound width, so a
   * board must exist. Alpha and colour filters are ignored.
   */
  public final class CardIcon extends Drawable {
    public final int phase;

    public CardIcon(int phase) {
      this.phase = phase;
    }

    @Override
    public void draw(Canvas canvas) {
      boardView.drawCard(canvas, phase, getBounds().centerX(), getBounds().centerY(),
          getBounds().width() * .34f);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

  }
}
