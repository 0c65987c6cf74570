/*
 * Plays each forest game lesson through its real screen, using taps and drags, and unit-checks the
 * rules the games rely on. Each play test calls open to create a member of the age tier and open
 * the lesson, taps views found by tag or id through ForestJobTest helpers, and reads the saved
 * <mode>GameState JSON after rounds to assert placements and flags, before finishing through the
 * completion helpers. open sets the fields screen, game and lesson, and every other helper uses
 * them, so open must run first. The last tests build game views directly with a host that accepts
 * every save, checking solution rules, state parsing and merging, family mapping and one panel's
 * layout.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Game lessons of musiclab, naturelab, sociallab, selflab, workshops, bodylab, wordlab, scene, sensorylab, manipulation,
 * routes, discovery and sorting: each opened from its row by a member, played (sound and voice clips heard on the host's
 * audio), saved in "<mode>GameState", and completed to the result dialog and the next activity.
 */
public class ForestGameJobTest extends BackendTestBase {
  /**
   * Set by open; the lesson activity whose progress store holds the saved game states.
   */
  ZzForestMiActivity screen;
  /**
   * The game view inside the screen; taps and tag lookups are scoped to it.
   */
  ViewGroup game;
  /**
   * Lesson id that keys this lesson's record in the progress store.
   */
  String lesson;

  /** A member of the age tier (consent, login, baby, a paid order) opens the lesson from its row in the ability's list and taps "go". */
  void open(String tier, String group, String ability, String id) throws InterruptedException {
    // Builds a separate phone number per lesson from its id. The suffix is 400 plus |hashCode| mod
    // 500, so it falls between 400 and 899; two ids that share a value mod 500 would share a user.
    ForestJobTest.forestUser("13800138" + (400 + Math.abs(id.hashCode()) % 500), tier, true);
    screen = ForestJobTest.openLesson(group, ability, id);
    game = ForestJobTest.game(screen);
    lesson = id;
    // Every visible footer button must lie within the footer's width; GONE buttons are skipped
    // because they take no space.
    ViewGroup footer = game.findViewById(R.id.xp_actions);
    for (int i = 0; i < footer.getChildCount(); i++)
      assertTrue("the footer's buttons fit on the screen", footer.getChildAt(i).getVisibility() == View.GONE
          || footer.getChildAt(i).getLeft() >= 0 && footer.getChildAt(i).getRight() <= footer.getWidth());
  }

  /** Taps each view, named by its tag or its id, as the player does. */
  void tap(Object... views) {
    // Tags are strings such as "sort-piece:0" and ids are R.id ints; both may be mixed and are
    // tapped in the order given.
    ForestJobTest.tapAll(game, views);
  }

  /**
   * Returns the named game-state object from this lesson's saved record, or null when that state
   * has not been saved yet.
   */
  JSONObject saved(String key) {
    return ZzForestMiActivity.progressStore(screen).getRecord(lesson).optJSONObject(key);
  }

  /**
   * Completes the lesson through the shared helper and returns the intent of the activity that
   * follows.
   */
  Intent completes() throws InterruptedException { return ForestJobTest.completes(screen, lesson); }

  /**
   * Completes the lesson and checks that it returns to the map of the given ability.
   */
  void completesToTheMap(String ability) throws InterruptedException { ForestJobTest.completesToTheMap(screen, lesson, ability); }

  // ------------------------------------------------------------------ played to the end

  @Test
  public void sortingLessonSortsByEachRuleAndCompletes() throws Exception {
    open("2-3", "logical", "logical.sorting", "MI-G01-23-01");
    // Each row gives the bin for pieces 0..3 in one round; round 1 also needs the shape reason
    // tapped before the check.
    int[][] bins = {{0, 1, 0, 1}, {0, 1, 1, 0}, {0, 1, 1, 1}};
    for (int round = 0; round < 3; round++) {
      for (int item = 0; item < 4; item++) tap("sort-piece:" + item, "sort-bin:" + bins[round][item]);
      if (round == 1) tap("sort-reason:shape");
      // The first check tap grades the round; a second tap on the same button moves on, and that
      // tap is skipped after the last round.
      tap(R.id.workshop_check);
      // Placements are saved exactly as tapped, so round 0 saves [0,1,0,1].
      assertEquals(new JSONArray(bins[round]).toString(), saved("sortingGameState").optJSONArray("placements").toString());
      assertTrue(saved("sortingGameState").optBoolean("roundPassed"));
      if (round < 2) tap(R.id.workshop_check);
    }
    // No help was asked for, so the record is not marked gameAssisted.
    assertFalse(ZzForestMiActivity.progressStore(screen).getRecord(lesson).optBoolean("gameAssisted"));
    completesToTheMap("logical.sorting");
  }

  @Test
  public void routeLessonWalksToTheGoalAndCompletes() throws Exception {
    open("7-9", "logical", "logical.routes", "MI-G03-79-01");
    // The saved trail starts with cell 0, the start, followed by the six tapped cells, giving
    // [0,4,5,9,13,14,15].
    for (int cell : new int[]{4, 5, 9, 13, 14, 15}) tap("route-cell:" + cell);
    tap(R.id.workshop_check);
    assertEquals("[0,4,5,9,13,14,15]", saved("routeGameState").optJSONArray("trail").toString());
    assertTrue(saved("routeGameState").optBoolean("roundPassed"));
    // Moves to the second round, which takes a different route to the same final cell 15.
    tap(R.id.workshop_check);
    for (int cell : new int[]{4, 8, 9, 10, 11, 15}) tap("route-cell:" + cell);
    tap(R.id.workshop_check);
    completesToTheMap("logical.routes");
  }

  @Test
  public void workshopLessonBuildsPatternsTurnsAPieceAndCompletes() throws Exception {
    open("4-6", "logical", "logical.workshops", "MI-G02-46-01");
    // slot % 2 gives choices 1,0,1,0,1 for slots 1..5, filling the copy round's row.
    for (int slot = 1; slot < 6; slot++) tap("workshop-choice:" + slot % 2, "workshop-slot:" + slot);
    tap(R.id.workshop_check);
    assertTrue(saved("workshopGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check);
    // The second round needs all six slots in the ABB order 0,1,1,0,1,1, then the repeating unit
    // picked.
    int[] abb = {0, 1, 1, 0, 1, 1};
    for (int slot = 0; slot < 6; slot++) tap("workshop-choice:" + abb[slot], "workshop-slot:" + slot);
    tap("workshop-unit:1", R.id.workshop_check);
    // The chosen unit is saved as unitChoice 1.
    assertEquals(1, saved("workshopGameState").optInt("unitChoice"));
    assertTrue(saved("workshopGameState").optBoolean("roundPassed"));
    // Moves on, turns the piece right once and checks; the saved values then hold that single turn
    // as [1].
    tap(R.id.workshop_check, "workshop-right", R.id.workshop_check);
    assertEquals("[1]", saved("workshopGameState").optJSONArray("values").toString());
    completesToTheMap("logical.workshops");
  }

  // ------------------------------------------------------------------ played to the end, by ear

  /** Taps each view, then lets the sound or move it starts run to its end. */
  void tapAndWait(Object... views) {
    // Five seconds of waiting lets the clip or move started by the tap finish, so flags such as
    // heard are saved before the next step.
    tap(views);
    ForestJobTest.letSecondsPass(5);
  }

  @Test
  public void musiclabDuetAndComposedTuneAreHeardAndComplete() throws Exception {
    open("4-6", "musical", "musical.musiclab", "MI-M01-46-01");
    tap("ml-cell:1", "ml-cell:3", R.id.workshop_check);
    // Checking before the fox's part is played leaves heard false.
    assertFalse("the fox's part must be heard first", saved("musiclabGameState").optBoolean("heard"));
    tapAndWait("ml-fox-play");
    assertTrue(saved("musiclabGameState").optBoolean("heard"));
    tapAndWait(R.id.workshop_check);
    // Cells 1 and 3 raised from the initial zeros give the performed beats [0,1,0,1].
    assertEquals("[0,1,0,1]", saved("musiclabGameState").optString("performed"));
    tap(R.id.workshop_check);
    assertTrue(saved("musiclabGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check);
    tapAndWait("ml-reference");
    tap("ml-cell:0", "ml-note:2");
    tapAndWait(R.id.workshop_check);
    tap(R.id.workshop_check);
    assertTrue(saved("musiclabGameState").optBoolean("kept"));
    tap(R.id.workshop_check);
    // Cell 0 holds note 2, and the untouched cells stay -1.
    assertEquals("[2,-1,-1,-1]", saved("musiclabGameState").optJSONArray("values").toString());
    completesToTheMap("musical.musiclab");
  }

  @Test
  public void naturelabLessonOrdersGrowthRecordsWeatherWatersRunsATrialAndCompletes() throws Exception {
    open("4-6", "naturalistic", "naturalistic.naturelab", "MI-N01-46-01");
    // Orders the three growth cards, then plays the source clip; the wait lets the clip end so
    // heard is saved.
    tapAndWait("nl-card:0", "nl-card:1", "nl-card:2", "nl-source");
    assertTrue("the voice clip is heard", saved("naturelabGameState").optBoolean("heard"));
    tapAndWait("nl-run");
    tap(R.id.workshop_check);
    assertEquals("[0,1,2]", saved("naturelabGameState").optJSONArray("values").toString());
    assertTrue(saved("naturelabGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check);
    // For each of three days, taps its forecast, its day and its sky in turn.
    for (int day = 0; day < 3; day++) tap("nl-forecast:" + day, "nl-day:" + day, "nl-sky:" + day);
    tapAndWait(R.id.workshop_check, R.id.workshop_check, "nl-valve:0", "nl-valve:1", "nl-run");
    tapAndWait(R.id.workshop_check, R.id.workshop_check, "nl-dial:1", "nl-result:2", "nl-run");
    tap(R.id.workshop_check);
    assertEquals("[2,3,2,2]", saved("naturelabGameState").optJSONArray("values").toString());
    completesToTheMap("naturalistic.naturelab");
  }

  @Test
  public void sociallabLessonHearsEachFriendSharesAgreesAndCompletes() throws Exception {
    open("4-6", "interpersonal", "interpersonal.sociallab", "MI-P01-46-01");
    // Each inner array is one round's tap sequence; ids and tags are mixed because tap accepts
    // both.
    Object[][] rounds = {
        {"sl-hear", "sl-person:0", "sl-person:1", R.id.workshop_check, "sl-dest:0", "sl-place:0", "sl-dest:1", "sl-place:1", "sl-dest:2", "sl-place:0", "sl-run"},
        {R.id.workshop_check, R.id.workshop_check, R.id.workshop_check, "social-object:0", "social-person:0", "social-object:1", "social-person:1", "social-agree:0", "social-agree:1", R.id.workshop_check},
        {R.id.workshop_check, R.id.workshop_check, "social-object:1", "social-person:0", R.id.workshop_check}};
    // Expected saved values after each round, indexed in step with rounds.
    String[] values = {"[0,1,0]", "[0,1]", "[1]"};
    for (int round = 0; round < 3; round++) {
      for (Object step : rounds[round]) {
        // Each step gets its own wait, so a clip started by one tap ends before the next tap.
        tapAndWait(step);
      }
      assertTrue("the scene is heard", saved("sociallabGameState").optBoolean("heard"));
      assertEquals(values[round], saved("sociallabGameState").optJSONArray("values").toString());
      tap(R.id.workshop_check);
      assertTrue(saved("sociallabGameState").optBoolean("roundPassed"));
      // Advances to the next round except after the last, where completion follows.
      if (round < 2) tap(R.id.workshop_check);
    }
    completesToTheMap("interpersonal.sociallab");
  }

  @Test
  public void selflabLessonAnswersPlaysReviewsEachRoundAndCompletes() throws Exception {
    open("4-6", "intrapersonal", "intrapersonal.selflab", "MI-I01-46-01");
    for (int round = 0; round < 3; round++) {
      // before question, a cell on the board, after question, then review, pass and (but on the last round) move on
      tap("sf-choice:0", R.id.workshop_check, "sf-cell:0");
      // Board 0's first cell holds 0 after cell 0 is tapped.
      assertEquals(0, saved("selflabGameState").optJSONArray("boards").optJSONObject(0).optJSONArray("cells").optInt(0));
      tap(R.id.workshop_check, "sf-choice:0", R.id.workshop_check, R.id.workshop_check, R.id.workshop_check);
      assertTrue(saved("selflabGameState").optBoolean("roundPassed"));
      if (round < 2) tap(R.id.workshop_check);
    }
    // This lesson does not end at the map: completion leads straight into the next lesson on the
    // same screen class.
    Intent next = completes();
    assertEquals(ZzForestMiActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("MI-I02-46-01", next.getStringExtra("mi_lesson"));
  }

  /**
   * Sends a down, one midway move and an up 50 ms apart, then idles the main looper so posted work
   * runs. Equal start and end points make it a tap.
   */
  static void drag(View board, float x0, float y0, float x1, float y1) {
    long t = android.os.SystemClock.uptimeMillis();
    board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
    board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
    board.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bodylabLessonFindsTheHeadMovesBothArmsSteersTheBoatAndCompletes() throws Exception {
    open("4-6", "bodily", "bodily.bodylab", "MI-B01-46-01");
    View board = game.findViewWithTag("body-scene-board");
    // Positions are in units scaled to the board: the centre sits at half the width and 35% of the
    // height, and a unit is the smaller of 37% of the width and 34% of the height. For a 1000x1000
    // board that gives cx 500, cy 350 and unit 340.
    float w = board.getWidth(), h = board.getHeight(), cx = w * .5f, cy = h * .35f, unit = Math.min(w * .37f, h * .34f);
    // On that board the head point is 350 - 0.36 * 340, about y 228.
    drag(board, cx, cy - .36f * unit, cx, cy - .36f * unit); // a tap on the head
    assertEquals("head", saved("bodylabGameState").optString("part"));
    tap(R.id.workshop_check);
    // each hand is dragged from its start (+-.4, .55) to the step's target: arms up, then arms out
    float[][] steps = {{-.4f, -.5f, .4f, -.5f}, {-.8f, .1f, .8f, .1f}};
    for (float[] to : steps) {
      // The left hand is dragged first, then the right, each to its step's target.
      drag(board, cx - .4f * unit, cy + .55f * unit, cx + to[0] * unit, cy + to[1] * unit);
      drag(board, cx + .4f * unit, cy + .55f * unit, cx + to[2] * unit, cy + to[3] * unit);
    }
    assertTrue(saved("bodylabGameState").optBoolean("roundPassed"));
    // Both arm steps are recorded as solved.
    assertEquals(2, saved("bodylabGameState").optJSONArray("solvedSteps").length());
    tap(R.id.workshop_check);
    // the boat starts at -.16 (5 units a side) and is steered to .2
    float steady = Math.min(w * .29f, h * .34f);
    // Drags from -0.8 to +1 of the steady unit at 58% of the height. For a 1000x1000 board steady
    // is 290, so the drag runs from x 268 to x 790.
    drag(board, cx - .8f * steady, h * .58f, cx + steady, h * .58f);
    completesToTheMap("bodily.bodylab");
  }

  @Test
  public void wordlabLessonBuildsASentenceSortsByTheSensesInfersArguesAndCompletes() throws Exception {
    open("4-6", "linguistic", "linguistic.wordlab", "MI-L01-46-01");
    Runnable play = () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    // Each row pairs a card with a slot. Round 0 puts card 1 in slot 0, card 2 in slot 1 and card
    // 0 in slot 2, which is saved as [1,2,0].
    int[][] cardsToSlots = {{1, 0, 2, 1, 0, 2}, {0, 0, 1, 1}, {0, 0, 1, 1, 2, 2}, {0, 0, 1, 1}};
    for (int round = 0; round < 4; round++) {
      tapAndWait("wp-source");
      for (int i = 0; i < cardsToSlots[round].length; i += 2) {
        tapAndWait("wp-card:" + cardsToSlots[round][i]);
        // Hearing a card's clip sets the feedback to the heard message before the card is placed.
        assertEquals("the card's voice clip is heard", screen.getString(R.string.zz_wl_heard),
            ((android.widget.TextView) game.findViewById(R.id.workshop_feedback)).getText().toString());
        tap("wp-slot:" + cardsToSlots[round][i + 1]);
      }
      tapAndWait("wp-run");
      tap(R.id.workshop_check);
      if (round == 0) assertEquals("[1,2,0]", saved("wordlabGameState").optJSONArray("values").toString());
      // Only rounds 0 to 2 are asserted as passed and moved past; the fourth goes straight to
      // completion.
      if (round < 3) {
        assertTrue(saved("wordlabGameState").optBoolean("roundPassed"));
        tap(R.id.workshop_check);
      }
    }
    completesToTheMap("linguistic.wordlab");
  }

  @Test
  public void sceneLessonPlacesWatersDeliversByEarAndCompletes() throws Exception {
    open("7-9", "interpersonal", "interpersonal.scene", "MI-P03-79-01");
    // Item 0 to cell 1 and item 1 to cell 0 saves [1,0], indexed by item.
    tap("place-item:0", "place-cell:1", "place-item:1", "place-cell:0", R.id.workshop_check);
    assertEquals("[1,0]", saved("sceneGameState").optJSONArray("values").toString());
    assertTrue(saved("sceneGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check, "sc-gate:0", "sc-run");
    // Two seconds let the run play out before the other gates are tapped.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    tap("sc-gate:1", "sc-gate:2", "sc-run");
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    tap(R.id.workshop_check);
    assertEquals("[7,1,7]", saved("sceneGameState").optJSONArray("values").toString());
    assertTrue(saved("sceneGameState").optBoolean("roundPassed"));
    // Each step gets two seconds so the message and clarification clips finish.
    for (Object step : new Object[]{R.id.workshop_check, R.id.workshop_check, "sc-clarify:0", "sc-clarify:1"}) {
      tap(step);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
    assertTrue("the message is heard", saved("sceneGameState").optBoolean("heard"));
    assertEquals(3, saved("sceneGameState").optInt("clarificationHeard"));
    // Item 0 to destination 0 and item 1 to destination 1 saves [0,1].
    tap("sc-item:0", "sc-dest:0", "sc-item:1", "sc-dest:1", R.id.workshop_check);
    assertEquals("[0,1]", saved("sceneGameState").optJSONArray("values").toString());
    completesToTheMap("interpersonal.scene");
  }

  @Test
  public void sensorylabSoundsToolsAndSwitchArePlayedToCompletion() throws Exception {
    open("2-3", "musical", "musical.sensorylab", "MI-M03-23-01");
    tap("sn-card:0", "sn-slot:0");
    // The card tap is refused without writing any state, so saved returns null.
    assertEquals("a card before the sound is heard is refused", null, saved("sensorylabGameState"));
    tapAndWait(R.id.workshop_check);
    assertTrue(saved("sensorylabGameState").optBoolean("heard"));
    tap("sn-card:0", "sn-slot:0", "sn-card:2", "sn-slot:1");
    tapAndWait(R.id.workshop_check);
    assertEquals("[0,2]", saved("sensorylabGameState").optJSONArray("values").toString());
    assertTrue(saved("sensorylabGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check);
    tapAndWait("sn-listen");
    tapAndWait("sn-tool:1", "sn-task:0", "sn-bin:0");
    tapAndWait("sn-tool:2", "sn-task:1");
    tap("sn-store");
    tapAndWait(R.id.workshop_check);
    assertEquals("[1,1]", saved("sensorylabGameState").optJSONArray("values").toString());
    assertTrue(saved("sensorylabGameState").optBoolean("roundPassed"));
    tap(R.id.workshop_check);
    tapAndWait(R.id.workshop_check);
    tapAndWait("sn-observe");
    tap("sn-on");
    tapAndWait("sn-observe");
    // seen must reach 3 after the two observations around switching on.
    assertEquals(3, saved("sensorylabGameState").optInt("seen"));
    tapAndWait(R.id.workshop_check);
    completesToTheMap("musical.sensorylab");
  }

  @Test
  public void manipulationLessonPlacesStacksAddsAndCompletes() throws Exception {
    open("10-12", "spatial", "spatial.manipulation", "MI-S04-1012-01");
    // The first round needs only one zone tap, and its saved values start with 0.
    tap("im-zone:0", R.id.workshop_check);
    assertEquals(0, saved("manipulationGameState").optJSONArray("values").optInt(0));
    assertTrue(saved("manipulationGameState").optBoolean("roundPassed"));
    // picnic: a cup for the rabbit, a cup for the bear, the ball on the grass
    tap(R.id.workshop_check, "im-object:0", "im-zone:0", "im-object:1", "im-zone:1", "im-object:2", "im-zone:2", R.id.workshop_check);
    // The three objects went to zones 0, 1 and 2 in order.
    assertEquals("[0,1,2]", saved("manipulationGameState").optJSONArray("values").toString());
    tap(R.id.workshop_check, "im-add:0", R.id.workshop_check); // stack: the left one taller
    tap(R.id.workshop_check, "im-add:0", R.id.workshop_check); // add: one more on the first plate
    assertEquals("[2,2]", saved("manipulationGameState").optJSONArray("values").toString());
    completesToTheMap("spatial.manipulation");
  }

  @Test
  public void discoveryLessonPlacesRunsATrialComposesAndCompletes() throws Exception {
    open("10-12", "naturalistic", "naturalistic.discovery", "MI-N04-1012-01");
    // Three help taps, then a check, pass the first round and store the help flag in the state.
    tap("ds-assist", "ds-assist", "ds-assist", R.id.workshop_check);
    assertTrue(saved("discoveryGameState").optBoolean("roundPassed"));
    assertTrue("asking for help is kept", saved("discoveryGameState").optBoolean("help"));
    tap(R.id.workshop_check, "ds-run");
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    tap("ds-minus:0", "ds-run");
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    assertEquals("[0,1,1,13,12]", saved("discoveryGameState").optJSONArray("values").toString());
    tap(R.id.workshop_check, R.id.workshop_check);
    tap("ds-select:0", "ds-nudge:0", "ds-nudge:0", "ds-nudge:0", "ds-select:1", "ds-nudge:1", "ds-nudge:1", "ds-nudge:1", R.id.workshop_check);
    Intent next = completes();
    // Asking for help earlier marks the whole record gameAssisted, unlike the sorting run above.
    assertTrue("a helped game is recorded as assisted", ZzForestMiActivity.progressStore(screen).getRecord(lesson).optBoolean("gameAssisted"));
    assertEquals(ZzForestMiActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("MI-N04-1012-02", next.getStringExtra("mi_lesson"));
  }

  // ------------------------------------------------------------------ rules the games rest on

  static JSONObject json(String text) throws Exception { return new JSONObject(text); }

  /**
   * A host that is always active and accepts every save, so game views can be built and driven
   * without a lesson screen.
   */
  static final GameSaver.SortGameHost HOST = new GameSaver.SortGameHost() {
    @Override public boolean isActive() { return true; }
    @Override public boolean saveState(JSONObject state, boolean completed) { return true; }
  };

  @Test
  public void musicAnswersFollowTheRoundsRuleOrSolution() throws Exception {
    // For the duet rule, values must equal the solution and stay within min..max.
    JSONObject duet = json("{kind:'duet',initial:[0,0,0,0],fox:[1,0,1,0],rule:'alternate',solution:[0,1,0,1],min:0,max:1}");
    assertTrue(MusicLabGameView.isSolved(duet, new JSONArray("[0,1,0,1]")));
    assertFalse(MusicLabGameView.isSolved(duet, new JSONArray("[1,1,0,1]")));
    assertFalse("values outside 0..1", MusicLabGameView.isSolved(duet, new JSONArray("[0,2,0,1]")));
    // The response rule passes [0,1,1] against fox [1,1,0] even though no solution is given.
    assertTrue(MusicLabGameView.isSolved(json("{kind:'duet',initial:[0,0,0],fox:[1,1,0],rule:'response',min:0,max:1}"), new JSONArray("[0,1,1]")));
    JSONObject free = json("{kind:'compose',initial:[-1,-1,-1,-1],starter:[0,2,4,2],rule:'free',min:-1,max:4}");
    // The free rule needs at least one note set, with every note within -1..4.
    assertFalse("an untouched tune", MusicLabGameView.isSolved(free, new JSONArray("[-1,-1,-1,-1]")));
    assertTrue(MusicLabGameView.isSolved(free, new JSONArray("[0,-1,-1,-1]")));
    assertFalse("a note above max", MusicLabGameView.isSolved(free, new JSONArray("[5,-1,-1,-1]")));
    JSONObject ending = json("{kind:'compose',initial:[-1,-1],rule:'ending',min:-1,max:4}");
    // For the ending rule, [3,0] passes but [0,3] fails, so note order matters.
    assertTrue(MusicLabGameView.isSolved(ending, new JSONArray("[3,0]")));
    assertFalse(MusicLabGameView.isSolved(ending, new JSONArray("[0,3]")));
    // The repeat rule accepts a tune made of [1,2] twice.
    assertTrue(MusicLabGameView.isSolved(json("{kind:'compose',initial:[-1,-1,-1,-1],rule:'repeat',min:-1,max:4}"), new JSONArray("[1,2,1,2]")));
  }

  @Test
  public void workshopPatternsAndRotationsAreChecked() throws Exception {
    JSONObject abb = json("{creation:true,palette:[0,1,2,3],expected:[0,1,1,0,1,1],unit:[0,1,1]}");
    // Creation rounds compare the pattern's shape rather than palette entries: [3,2,2,3,2,2]
    // matches the expected ABB [0,1,1,0,1,1].
    assertTrue(PatternWorkshopView.isPatternSolved(abb, new JSONArray("[3,2,2,3,2,2]")));
    assertFalse("two letters, one flower", PatternWorkshopView.isPatternSolved(abb, new JSONArray("[2,2,2,2,2,2]")));
    assertFalse("a flower off the palette", PatternWorkshopView.isPatternSolved(abb, new JSONArray("[4,2,2,4,2,2]")));
    // Without the creation flag, the exact values are required.
    assertFalse("a copy round needs the exact row", PatternWorkshopView.isPatternSolved(json("{palette:[0,1],expected:[0,1],unit:[0,1]}"), new JSONArray("[1,0]")));
    JSONObject turn = json("{size:3,pieces:[[[0,0],[1,0],[0,1]]],targets:[[[1,0],[2,0],[2,1]]]}");
    // One turn maps the piece onto its target; zero turns does not.
    assertTrue(PatternWorkshopView.isRotationSolved(turn, new JSONArray("[1]")));
    assertFalse(PatternWorkshopView.isRotationSolved(turn, new JSONArray("[0]")));
  }

  @Test
  public void savedStateIsReadBackAndMergedPerField() throws Exception {
    JSONObject record = json("{sortingGameState:{round:2,completed:true},routeGameState:'broken'}");
    // With the flag false a completed state comes back empty; with the flag true it is returned.
    assertEquals(0, GameStateParser.getGameState(record, "sortingGameState", false).length());
    assertEquals(2, GameStateParser.getGameState(record, "sortingGameState", true).optInt("round"));
    // A value that is not an object yields an empty object rather than an error.
    assertEquals(0, GameStateParser.getGameState(record, "routeGameState", true).length());
    android.content.Context context = ApplicationProvider.getApplicationContext();
    JSONObject music = AssetLoader.loadForestGame(context, "musiclab", "MI-M01-46-01");
    // A valid saved round 1 restores its values unchanged.
    assertEquals("[0,2,4,2]", new MusicLabGameView(context, music, json("{round:1,values:[0,2,4,2]}"), HOST).values().toString());
    MusicLabGameView broken = new MusicLabGameView(context, music, json("{round:0,values:[0,2,0,1],roundPassed:true}"), HOST);
    assertEquals("a duet beat above 1 resets the round", "[0,0,0,0]", broken.values().toString());
    // The reset also drops the saved roundPassed flag.
    assertFalse(broken.state.optBoolean("roundPassed"));
    ForestLearningStore store = new ForestLearningStore(ApplicationProvider.getApplicationContext(), "rules");
    assertTrue(store.mergeRecord("L1", json("{seen:true,a:1}")));
    JSONObject first = store.getRecord("L1");
    // The 2 ms sleep makes the second merge's clock strictly later than the first.
    Thread.sleep(2);
    assertTrue(store.mergeRecord("L1", store.getRecord("L1").put("a", 2)));
    JSONObject second = store.getRecord("L1");
    assertEquals(2, second.optInt("a"));
    // Each merge advances _clock, but only changed fields take the new time in _fieldTimes. So
    // seen keeps its first stamp while a gets the latest clock.
    assertTrue(second.optLong("_clock") > first.optLong("_clock"));
    assertEquals(first.optJSONObject("_fieldTimes").optLong("seen"), second.optJSONObject("_fieldTimes").optLong("seen"));
    assertEquals(second.optLong("_clock"), second.optJSONObject("_fieldTimes").optLong("a"));
  }

  @Test
  public void familiesMapToTheirViewsAndAnUnknownOneIsRefused() throws Exception {
    android.content.Context context = ApplicationProvider.getApplicationContext();
    GameFamilyView sorting = new GameFamilyView(context, "sorting", AssetLoader.loadForestGame(context, "sorting", "MI-G01-23-01"), new JSONObject(), HOST, () -> { }, () -> { });
    // The sorting family's view is a GameSaver, and the musiclab family below is a
    // MusicLabGameView.
    assertTrue(sorting.getChildAt(0) instanceof GameSaver);
    GameFamilyView music = new GameFamilyView(context, "musiclab", AssetLoader.loadForestGame(context, "musiclab", "MI-M01-46-01"), new JSONObject(), HOST, () -> { }, () -> { });
    assertTrue(music.getChildAt(0) instanceof MusicLabGameView);
    // An unknown family must throw IllegalArgumentException; reaching the next line fails the
    // test.
    try {
      new GameFamilyView(context, "puzzle", new JSONObject(), new JSONObject(), HOST, () -> { }, () -> { });
      throw new AssertionError("an unknown family was built");
    } catch (IllegalArgumentException expected) { }
    // A mode of puzzle_game is not counted as a game lesson.
    assertFalse(ZzForestMiActivity.isGameLesson(json("{mode:'puzzle_game'}")));
  }

  @Test
  public void aCompactCoverPanelShowsItsStopClearOfTheOtherControlsAndATapOnItEndsTheReview() throws Exception {
    android.content.Context context = ApplicationProvider.getApplicationContext();
    JSONObject config = BookLabView.loadConfig(context, "MI-L02-79-01");
    // Turns on the visual book in round 0 and gives it three page images, three card images and
    // three captions.
    config.optJSONArray("rounds").optJSONObject(0).put("visualBook215", true)
        .put("pageImages215", new JSONArray("['兔','兔','兔']")).put("cardImages215", new JSONArray("['兔','兔','兔']"))
        .put("cardCaptions215", new JSONArray("['小兔','看书','游泳']"));
    BookLabView book = new BookLabView(context, config, json("{seen:7,values:[0,1]}"), HOST);
    book.startReview();
    BookPanel panel = book.visualBook;
    // accepts gets 400 dp, and the panel is then laid out 360 dp wide with an unbounded height.
    panel.accepts(panel.dp(400));
    panel.measure(View.MeasureSpec.makeMeasureSpec(panel.dp(360), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
    View stop = panel.stopButton;
    android.graphics.Rect at = new android.graphics.Rect(stop.getLeft(), stop.getTop(), stop.getRight(), stop.getBottom());
    // The stop button must be visible, non-empty and wholly inside the panel.
    assertTrue("the stop is laid out inside the panel", stop.getVisibility() == View.VISIBLE && !at.isEmpty()
        && new android.graphics.Rect(0, 0, panel.getWidth(), panel.getHeight()).contains(at));
    // The stop must not overlap any other control: tabs, page scroll, indicator or card buttons.
    for (View other : new View[]{panel.readTab, panel.createTab, panel.pageScroll, panel.pageIndicator,
        panel.cardButtons[0], panel.cardButtons[1], panel.cardButtons[2]})
      assertFalse(android.graphics.Rect.intersects(at, new android.graphics.Rect(other.getLeft(), other.getTop(), other.getRight(), other.getBottom())));
    long t = android.os.SystemClock.uptimeMillis();
    // A tap at the stop's centre is sent through the panel, so the panel's own touch handling
    // routes it.
    panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
    panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
    assertFalse("the review is stopped", book.pending);
  }
}
