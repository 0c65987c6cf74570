/*
 * Robolectric tests that drive the forest screens end to end against the HTTP backend on the test
 * port: the lobby, ability and lesson lists, maps, every game and mission lesson, the membership
 * gate and progress upload. The static helpers are meant to be combined. forestUser logs in and
 * sets the age tier in the shared SessionManager and UserConfig state, so it must run before any
 * screen opens. open and the click helpers drain the main looper after each action. rows, indexOf
 * and rowView reach into the lesson screen's adapter, nextStarted waits for the next started
 * intent, and record reads the lesson's saved JSON from the screen's progress store. The final
 * tests call the game views, store and merge rules directly, without the screens.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.UserConfig;
import com.tormevex.ebase.data.OrderBean;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.StandInPayments;

/** The Design Forest: lobby, browsing with its locks, the map, game and mission lessons, progress sync. */
public class ForestJobTest extends BackendTestBase {

  /** Consent, login and a baby of the age tier; a member also has a paid membership order. */
  static void forestUser(String phone, String tier, boolean member) throws InterruptedException {
    // The age tier is set after login so it applies to the logged-in session; each test pairs a
    // tier with lesson ids carrying the same digits, such as 7-9 with MI-S03-79-01 or 10-12 with
    // MI-G04-1012-01.
    loginWithBaby(phone);
    SessionManager.setCurrentBabyAgeTier(tier);
    // Non-members leave with no order at all, which is what makes a lesson show the access row and
    // the membership dialog in the non-member test.
    if (!member) return;
    // createVipOrder reports through this Reply; await(order) blocks until the reply arrives, and
    // its data is read as an OrderBean to get the new order id.
    Reply order = new Reply();
    // The order is placed for the openId and loginType set by the login above, so it belongs to
    // the same user the screens later load.
    ZanzanApiClient.getInstance().createVipOrder(UserConfig.openId, UserConfig.loginType, 101, "ali", order);
    // markPaid is asserted so setup fails at once if the order id is unknown, rather than later as
    // a locked lesson.
    assertTrue(StandInPayments.markPaid(((OrderBean) await(order).data).getDatas().getOrderId()));
  }

  /**
   * setup() takes the activity through create, start and resume, and windowFocusChanged(true)
   * gives its window focus, so views that wait for focus are ready before the helper returns.
   */
  static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    // Draining the main looper runs work posted during startup, such as the first adapter fill;
    // without it the caller would see an empty screen.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * Empty strings pick broader screens, as the tests use them: group only lists abilities, group
   * and ability lists lessons, and a lesson id opens that lesson.
   */
  static ZzForestMiActivity openMi(String group, String ability, String lesson) {
    return open(ZzForestMiActivity.class, ZzForestMiActivity.createIntent(ApplicationProvider.getApplicationContext(), group, ability, lesson));
  }

  /**
   * Returns an empty list until an adapter is attached, so idleUntil predicates can poll rows(...)
   * from the first frame without a null check.
   */
  static List<ZzForestMiActivity.MiRow> rows(ZzForestMiActivity a) {
    RecyclerView.Adapter<?> adapter = a.entryList().getAdapter();
    // The list is the adapter's own rows field, not a copy, so each call sees the current
    // contents.
    return adapter == null ? java.util.Collections.emptyList() : ((ZzForestMiActivity.MiRowAdapter) adapter).rows;
  }

  /**
   * Linear scan by row id; returns the first match, or -1 while the row has not been added yet.
   */
  static int indexOf(ZzForestMiActivity a, String id) {
    List<ZzForestMiActivity.MiRow> rows = rows(a);
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).id.equals(id)) return i;
    return -1;
  }

  /** The bound view of the row at position, scrolled into view and laid out. */
  static View rowView(RecyclerView list, int position) {
    // Scrolling alone does not bind a holder: a layout request plus 100 ms of looper time lets the
    // RecyclerView lay out and bind, after which findViewHolderForAdapterPosition stops returning
    // null for that position.
    list.scrollToPosition(position);
    list.getRootView().requestLayout();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    // Fails with the position in the message, e.g. "row 3", when the row never got a holder.
    assertNotNull("row " + position, holder);
    return holder.itemView;
  }

  static View rowView(ZzForestMiActivity a, String id) throws InterruptedException {
    // Rows arrive asynchronously, so this waits until the id is present before resolving its
    // position; a row that never appears makes idleUntil decide the outcome.
    idleUntil(() -> indexOf(a, id) >= 0);
    return rowView(a.entryList(), indexOf(a, id));
  }

  /**
   * peekNextStartedActivity leaves the intent queued while polling; getNextStartedActivity then
   * removes it, so successive calls return successive starts in order.
   */
  static Intent nextStarted(Activity a) throws InterruptedException {
    idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
    return shadowOf(a).getNextStartedActivity();
  }

  /**
   * findViewWithTag searches the root and all of its descendants; the assertion message is the
   * tag, so a missing control is named in the failure.
   */
  static void click(View root, String tag) {
    View view = root.findViewWithTag(tag);
    assertNotNull(tag, view);
    view.performClick();
    // Idling after the click runs whatever the click posted, such as saves, rebinding or dialogs,
    // before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Same as the tag variant but looks the view up by resource id.
   */
  static void click(View root, int id) {
    View view = root.findViewById(id);
    assertNotNull(view);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the lesson's saved JSON record; tests read the per-game state objects, such as
   * studioGameState, and flags like gameComplete from it.
   */
  static JSONObject record(ZzForestMiActivity a, String lesson) {
    return ZzForestMiActivity.progressStore(a).getRecord(lesson);
  }

  /** Opens a lesson from its row in the ability's lesson list, confirms the entry and returns the game's host row. */
  static ZzForestMiActivity openLesson(String group, String ability, String lesson) throws InterruptedException {
    // The lesson list is opened with an empty lesson id, so the lesson is entered the way a user
    // would, from its row, and not by a direct intent.
    ZzForestMiActivity list = openMi(group, ability, "");
    rowView(list, lesson).performClick();
    Intent intent = nextStarted(list);
    // The row must start the screen with the lesson id in mi_lesson; that intent is then reused to
    // open the lesson screen itself.
    assertEquals(lesson, intent.getStringExtra("mi_lesson"));
    ZzForestMiActivity screen = open(ZzForestMiActivity.class, intent);
    // The start row's confirm control has to be tapped before the game replaces the list.
    click(rowView(screen, "mi-start"), "mi-start-confirm");
    // Waits until row 0 has kind 5, the game's host row; game(...) then reads position 0 on that
    // basis.
    idleUntil(() -> !rows(screen).isEmpty() && rows(screen).get(0).kind == 5);
    return screen;
  }

  /**
   * Returns the game row at position 0, which holds only once openLesson has waited for the row of
   * kind 5.
   */
  static ViewGroup game(ZzForestMiActivity a) {
    return (ViewGroup) rowView(a.entryList(), 0);
  }

  /** Answers the parent gate's sum as a parent would, or with a wrong option. */
  static void answerParentGate(boolean right) {
    // Reads the question from the latest shown dialog, so the gate has to be the most recent
    // dialog when this is called.
    android.app.Dialog gate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    // Splitting on runs of spaces, '+', '=' and '?' turns a question such as "3 + 4 = ?" into
    // ["3", "4"], giving the answer "7".
    String[] sum = ((android.widget.TextView) gate.findViewById(R.id.verify_q)).getText().toString().split("[ +=?]+");
    String answer = String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]));
    // Clicks the first of the three options whose text equals the answer when right is true, or
    // differs from it when false; with options 5, 7 and 9 and the answer 7, false clicks 5 and
    // true clicks 7. If nothing matches, nothing is clicked.
    for (int id : new int[]{R.id.verify_a0, R.id.verify_a1, R.id.verify_a2})
      if (((android.widget.TextView) gate.findViewById(id)).getText().toString().equals(answer) == right) { gate.findViewById(id).performClick(); break; }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the most recently shown dialog, or null if none has been shown, which is why some
   * waits test for null first.
   */
  static android.app.Dialog latestDialog() { return org.robolectric.shadows.ShadowDialog.getLatestDialog(); }

  // ------------------------------------------------------------------ lobby

  @Test
  public void lobbyShowsTheGroupsAndACardOpensItsMap() throws Exception {
    // Lobby scenario for a 4-6 non-member: ten rows, a sound toggle that flips, and a group card
    // that opens its map.
    forestUser("13800138101", "4-6", false);
    ZzForestMiActivity lobby = open(ZzForestMiActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ZzForestMiActivity.class));
    // The lobby is complete at ten rows: row 0 has kind 9 and holds the continue button used
    // later, and the group cards start at position 1 with linguistic.
    idleUntil(() -> rows(lobby).size() == 10);
    assertEquals(9, rows(lobby).get(0).kind);
    assertEquals("linguistic", rows(lobby).get(1).id);
    // The toggle is compared against the value read just before clicking, so the assertion holds
    // whatever setting was stored before.
    boolean sound = AttachTracker.isEffectsEnabled(lobby);
    click(lobby.getWindow().getDecorView(), R.id.mi_lobby_sound);
    assertEquals(!sound, AttachTracker.isEffectsEnabled(lobby));
    // Tapping a group card starts the map activity, passing the group id in mi_group.
    rowView(lobby.entryList(), 1).performClick();
    Intent map = nextStarted(lobby);
    assertEquals(ZzForestMiMapActivity.class.getName(), map.getComponent().getClassName());
    assertEquals("linguistic", map.getStringExtra("mi_group"));
  }

  @Test
  public void questScreenShowsItsMusicToggleAndItsSettings() throws Exception {
    // The quest screen opens through ZzForestDomainActivity.questIntent; the music toggle's
    // content description must read as the "on" string before it is touched.
    forestUser("13800138177", "4-6", false);
    ZzQuestActivity quest = open(ZzQuestActivity.class, ZzForestDomainActivity.questIntent(
        ApplicationProvider.getApplicationContext(), "language", "A46-L01"));
    assertEquals(quest.getString(R.string.zz_forest_music_on), quest.music.toggleView.getContentDescription());
    quest.music.toggleView.performClick();
    // Tapping the toggle opens a dialog, which is checked only for being shown.
    assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
  }

  // ------------------------------------------------------------------ game lessons

  @Test
  public void studioLessonPlaysSavesAndCompletes() throws Exception {
    // The first answer, 0, 2, 1, is rejected: the feedback shows zz_workshop_retry formatted with
    // 2, and the saved state gains help=true. After a reset, 1, 2, 0 is accepted in both rounds.
    forestUser("13800138104", "7-9", true);
    ZzForestMiActivity screen = openLesson("spatial", "spatial.studio", "MI-S03-79-01");
    ViewGroup game = game(screen);
    for (int pick : new int[]{0, 2, 1}) click(game, "studio-option:" + pick);
    click(game, R.id.workshop_check);
    assertEquals(screen.getString(R.string.zz_workshop_retry, 2), ((android.widget.TextView) game.findViewById(R.id.workshop_feedback)).getText().toString());
    assertTrue(record(screen, "MI-S03-79-01").optJSONObject("studioGameState").optBoolean("help"));
    // Reset clears the picks; without it the next three picks would not start from an empty
    // answer.
    click(game, R.id.workshop_reset);
    for (int pick : new int[]{1, 2, 0}) click(game, "studio-option:" + pick);
    click(game, R.id.workshop_check);
    // The first check passes round 0 and the second moves to the next round, so the saved round
    // becomes 1.
    click(game, R.id.workshop_check);
    assertEquals(1, record(screen, "MI-S03-79-01").optJSONObject("studioGameState").optInt("round", -1));
    for (int pick : new int[]{1, 2, 0}) click(game, "studio-option:" + pick);
    click(game, R.id.workshop_check);
    // Passing round 1 finishes the game; gameComplete is set before the result dialog appears.
    assertTrue(record(screen, "MI-S03-79-01").optBoolean("gameComplete"));
    idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof LessonResultDialog);
    // "resume last": the lobby's continue button reopens the lesson last entered
    ZzForestMiActivity lobby = open(ZzForestMiActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ZzForestMiActivity.class));
    // Waits for the full lobby so that row 0 holds the continue button before it is tapped.
    idleUntil(() -> rows(lobby).size() == 10);
    rowView(lobby.entryList(), 0).findViewById(R.id.mi_lobby_continue).performClick();
    assertEquals("MI-S03-79-01", nextStarted(lobby).getStringExtra("mi_lesson"));
  }

  @Test
  public void withoutMembershipALessonLeadsToTheMembershipDialogGateAndBuyScreen() throws Exception {
    // A 7-9 non-member opens the studio lesson directly; the screen must show the membership
    // dialog instead of the game.
    forestUser("13800138105", "7-9", false);
    ZzForestMiActivity screen = openMi("spatial", "spatial.studio", "MI-S03-79-01");
    idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
    // The last row is the access row, and neither a game row (kind 5) nor a mission row (kind 6)
    // is present.
    assertEquals("access", rows(screen).get(rows(screen).size() - 1).id);
    for (ZzForestMiActivity.MiRow row : rows(screen)) assertFalse(row.kind == 5 || row.kind == 6);
    // android.R.id.button1 is the dialog's positive button; it opens the parent gate.
    latestDialog().findViewById(android.R.id.button1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // A wrong answer starts nothing and shows the gate-wrong toast; the next call reads the latest
    // dialog again, so that dialog must still be a gate.
    answerParentGate(false);
    assertNull(shadowOf(screen).peekNextStartedActivity());
    assertEquals(screen.getString(R.string.zz_learning_gate_wrong), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    answerParentGate(true);
    // Only a correct gate answer leads on to the membership purchase screen.
    assertEquals(ZzBuyMemberActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
  }

  // ------------------------------------------------------------------ browsing and the map

  @Test
  public void groupListsItsAbilitiesAndALockedAbilityRedirectsToTheMap() throws Exception {
    // A 4-6 member browses the intrapersonal group, which lists its abilities as rows.
    forestUser("13800138102", "4-6", true);
    ZzForestMiActivity group = openMi("intrapersonal", "", "");
    // Tapping an ability row opens that ability's map, passing the ability id in mi_ability,
    // rather than its lesson list.
    rowView(group, "intrapersonal.daily").performClick();
    Intent map = nextStarted(group);
    assertEquals(ZzForestMiMapActivity.class.getName(), map.getComponent().getClassName());
    assertEquals("intrapersonal.daily", map.getStringExtra("mi_ability"));
    // daily follows selflab at 4-6: its lesson is locked until selflab's lesson is done
    ZzForestMiActivity locked = openMi("intrapersonal", "intrapersonal.daily", "MI-I02-46-01");
    Intent redirect = nextStarted(locked);
    assertEquals(ZzForestMiMapActivity.class.getName(), redirect.getComponent().getClassName());
    // The locked lesson screen starts the map and also finishes itself, so Back does not return to
    // the locked lesson.
    assertTrue(locked.isFinishing());
  }

  @Test
  public void mapChestsFollowTheUnlockOrderAndANodeOpensItsLesson() throws Exception {
    // Map scenario for a 4-6 member: node 1 of the group map is locked, and node 0 leads through
    // the selflab ability map to its first lesson.
    forestUser("13800138103", "4-6", true);
    ZzForestMiMapActivity groupMap = open(ZzForestMiMapActivity.class, ZzForestMiMapActivity.createIntent(ApplicationProvider.getApplicationContext(), "intrapersonal", ""));
    // Map nodes are created asynchronously and found by tag, so the test waits for them before
    // clicking.
    idleUntil(() -> groupMap.getWindow().getDecorView().findViewWithTag("mi-node-1") != null);
    click(groupMap.getWindow().getDecorView(), "mi-node-1");
    // Tapping a locked node starts nothing and only shows a toast.
    assertNull(shadowOf(groupMap).peekNextStartedActivity());
    assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    click(groupMap.getWindow().getDecorView(), "mi-node-0");
    Intent chest = nextStarted(groupMap);
    assertEquals("intrapersonal.selflab", chest.getStringExtra("mi_ability"));
    // The chest intent is opened as a new map activity, this time scoped to the ability.
    ZzForestMiMapActivity abilityMap = open(ZzForestMiMapActivity.class, chest);
    idleUntil(() -> abilityMap.getWindow().getDecorView().findViewWithTag("mi-node-0") != null);
    // The chapters button shows a dialog, which is dismissed so it cannot affect the node tap that
    // follows.
    click(abilityMap.getWindow().getDecorView(), R.id.mi_map_chapters);
    assertTrue(latestDialog().isShowing());
    latestDialog().dismiss();
    click(abilityMap.getWindow().getDecorView(), "mi-node-0");
    assertEquals("MI-I01-46-01", nextStarted(abilityMap).getStringExtra("mi_lesson"));
  }

  // ------------------------------------------------------------------ mission lessons and progress sync

  @Test
  public void missionLessonRecordsTheObservationBehindTheGateAndSyncsIt() throws Exception {
    // Mission scenario for a 2-3 member: a recorded observation behind the parent gate is saved
    // locally and then uploaded.
    forestUser("13800138106", "2-3", true);
    ZzForestMiActivity screen = openMi("intrapersonal", "intrapersonal.daily", "MI-I02-23-01");
    // A mission lesson starts straight away with a kind 6 row, with no start confirmation and no
    // game row.
    idleUntil(() -> !rows(screen).isEmpty() && rows(screen).get(0).kind == 6);
    View card = rowView(screen.entryList(), 0);
    click(card, "mission-next");
    // Recording asks the parent gate first; only a correct answer opens the record dialog.
    click(card, "mission-record");
    answerParentGate(true);
    android.app.Dialog record = latestDialog();
    android.widget.RadioGroup choices = record.findViewById(R.id.mi_observations);
    ((android.widget.RadioButton) choices.getChildAt(2)).setChecked(true);
    ((android.widget.CheckBox) record.findViewById(R.id.mi_completed)).setChecked(true);
    // The positive button saves; the idle lets the save and the result dialog run.
    record.findViewById(android.R.id.button1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject saved = record(screen, "MI-I02-23-01");
    assertEquals(2, saved.optInt("observation"));
    assertTrue(saved.optBoolean("activityCompleted"));
    idleUntil(() -> latestDialog() instanceof LessonResultDialog);
    // the debounced sync agrees the catalog version with ForestLearningHandler, then uploads the record
    String key = ZzForestMiActivity.progressStore(screen).namespace;
    // Polls at most 100 times, each step advancing the looper 500 ms, which covers about 50 s of
    // looper time for the debounce and upload.
    for (int i = 0; i < 100 && !backendForest().contains("MI-I02-23-01"); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      // The short real sleep lets work off the main looper progress between looper steps.
      Thread.sleep(20);
    }
    // Once the backend holds the record, the client's status for this namespace must read
    // "synced".
    assertEquals("synced", SyncManager.getSyncStatus(screen, key));
    String server = backendForest();
    // Matches the raw response text, so the JSON has to carry the observation in exactly the form
    // "observation":2.
    assertTrue(server, server.contains("MI-I02-23-01") && server.contains("\"observation\":2"));
  }

  /** The forest records the backend stand-in holds for the current baby. */
  String backendForest() throws Exception {
    // The forest token is read from the preference zz_forest_token_ plus the user id, defaulting
    // to "".
    String token = com.tormevex.base.http.SuperDataMan.getPref("zz_forest_token_" + SessionManager.getUserId(), "");
    // Queries the sync method on the local server at the test port for the current baby; the
    // parameters are joined into the URL without encoding.
    java.net.URL url = new java.net.URL("http://127.0.0.1:" + port + "/gdnserver/api.s?h=ForestLearningHandler&method=sync&since=-1&babyId="
        + SessionManager.getBabyId() + "&forestToken=" + token);
    // Reads the whole body as UTF-8; try-with-resources closes the stream even if the read fails.
    try (java.io.InputStream in = url.openStream()) { return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
  }

  /** The lesson is recorded complete, the result dialog shows, and its main button opens the next activity: the next lesson, else the ability's map. */
  static Intent completes(ZzForestMiActivity screen, String lesson) throws InterruptedException {
    // Checks gameComplete before waiting for the dialog, so a dialog shown without a saved
    // completion still fails the test.
    assertTrue(record(screen, lesson).optBoolean("gameComplete"));
    idleUntil(() -> latestDialog() instanceof LessonResultDialog && latestDialog().isShowing());
    // The dialog's main action must start a new activity, which nextStarted returns.
    latestDialog().findViewById(R.id.lesson_result_action).performClick();
    return nextStarted(screen);
  }

  /**
   * Used for lessons whose completion leads to the ability's map; both the map class and the
   * mi_ability extra are checked.
   */
  static void completesToTheMap(ZzForestMiActivity screen, String lesson, String ability) throws InterruptedException {
    Intent next = completes(screen, lesson);
    assertEquals(ZzForestMiMapActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(ability, next.getStringExtra("mi_ability"));
  }

  @Test
  public void companionLessonHearsEachPromptJudgesTheChoicesAndCompletes() throws Exception {
    // Companion lesson for a 2-3 member, with three rounds.
    forestUser("13800138107", "2-3", true);
    ZzForestMiActivity screen = openLesson("interpersonal", "interpersonal.companion", "MI-P02-23-01");
    // The two seconds cover the prompt that each round reads aloud before its cards are judged.
    java.time.Duration prompt = java.time.Duration.ofSeconds(2);   // each round reads its prompt aloud first
    shadowOf(Looper.getMainLooper()).idleFor(prompt);
    click(game(screen), "cp-card:1");
    click(game(screen), R.id.workshop_check);
    // Round 0: card 1 alone is judged wrong, and a later tap on card 0 passes.
    assertFalse(record(screen, "MI-P02-23-01").optJSONObject("companionGameState").optBoolean("roundPassed"));
    click(game(screen), "cp-card:0");
    click(game(screen), R.id.workshop_check);
    assertTrue(record(screen, "MI-P02-23-01").optJSONObject("companionGameState").optBoolean("roundPassed"));
    // A check after a passed round moves on, and the next prompt plays; heard is saved as true
    // once it has finished.
    click(game(screen), R.id.workshop_check);
    shadowOf(Looper.getMainLooper()).idleFor(prompt);
    assertTrue(record(screen, "MI-P02-23-01").optJSONObject("companionGameState").optBoolean("heard"));
    // Round 1 takes three cards in order, saved as [0,1,2]; round 2 is passed with card 1 alone
    // and completes the lesson.
    for (int card = 0; card < 3; card++) click(game(screen), "cp-card:" + card);
    click(game(screen), R.id.workshop_check);
    JSONObject state = record(screen, "MI-P02-23-01").optJSONObject("companionGameState");
    assertEquals("[0,1,2]", state.optJSONArray("values").toString());
    assertTrue(state.optBoolean("roundPassed"));
    click(game(screen), R.id.workshop_check);
    shadowOf(Looper.getMainLooper()).idleFor(prompt);
    click(game(screen), "cp-card:1");
    click(game(screen), R.id.workshop_check);
    completesToTheMap(screen, "MI-P02-23-01", "interpersonal.companion");
  }

  /** Opens the family's lesson from its row, plays the moves (tags) and returns the saved game state. */
  static JSONObject play(String tier, String group, String ability, String lesson, String stateKey, String... moves) throws InterruptedException {
    // Sets the tier without logging in, so a user must already exist from forestUser;
    // optJSONObject returns null if the state key is missing.
    SessionManager.setCurrentBabyAgeTier(tier);
    ZzForestMiActivity screen = openLesson(group, ability, lesson);
    for (String move : moves) click(game(screen), move);
    return record(screen, lesson).optJSONObject(stateKey);
  }

  @Test
  public void makerLessonSortsTheSurveyIntoColumnsAndCompletes() throws Exception {
    // Maker lesson for a 10-12 member: two rounds with the same answer, placing items 0, 1 and 2
    // in columns 0, 1 and 0.
    forestUser("13800138108", "10-12", true);
    ZzForestMiActivity screen = openLesson("logical", "logical.maker", "MI-G04-1012-01");
    for (int round = 0; round < 2; round++) {
      int[] columns = {0, 1, 0};
      for (int i = 0; i < 3; i++) { click(game(screen), "maker-item:" + i); click(game(screen), "maker-column:" + columns[i]); }
      click(game(screen), R.id.workshop_check);
      // Round 0 needs a second check to move on; in round 1 the first check already completes the
      // lesson.
      if (round == 0) click(game(screen), R.id.workshop_check);
    }
    completesToTheMap(screen, "MI-G04-1012-01", "logical.maker");
  }

  @Test
  public void fieldLessonKeepsAWrongRoundAndCompletesWhenSorted() throws Exception {
    // Field lesson for a 7-9 member: a wrong round is saved as it stands and then corrected.
    forestUser("13800138109", "7-9", true);
    ZzForestMiActivity screen = openLesson("bodily", "bodily.field", "MI-B03-79-01");
    int[] wrong = {1, 1, 0};
    for (int i = 0; i < 3; i++) { click(game(screen), "field-item:" + i); click(game(screen), "field-bin:" + wrong[i]); }
    click(game(screen), R.id.workshop_check);
    JSONObject state = record(screen, "MI-B03-79-01").optJSONObject("fieldGameState");
    // The wrong assignment is kept in the state as [1,1,0], with roundPassed false.
    assertEquals("[1,1,0]", state.optJSONArray("values").toString());
    assertFalse(state.optBoolean("roundPassed"));
    // Only items 0 and 1 are moved; item 2 keeps bin 0 from the wrong try, giving [0,1,0], which
    // passes.
    click(game(screen), "field-item:0"); click(game(screen), "field-bin:0");
    click(game(screen), "field-item:1"); click(game(screen), "field-bin:1");
    click(game(screen), R.id.workshop_check);
    assertTrue(record(screen, "MI-B03-79-01").optJSONObject("fieldGameState").optBoolean("roundPassed"));
    click(game(screen), R.id.workshop_check);
    // The last round has two items, placed 0 to bin 0 and 1 to bin 1, which completes the lesson.
    for (int i = 0; i < 2; i++) { click(game(screen), "field-item:" + i); click(game(screen), "field-bin:" + i); }
    click(game(screen), R.id.workshop_check);
    completesToTheMap(screen, "MI-B03-79-01", "bodily.field");
  }

  @Test
  public void playlabLessonSplitsComparesRemembersFillsAndCompletes() throws Exception {
    // Playlab lesson for a 2-3 member: three sorting rounds of 6, 4 and 4 pieces, then two cell
    // rounds.
    forestUser("13800138110", "2-3", true);
    ZzForestMiActivity screen = openLesson("bodily", "bodily.playlab", "MI-B02-23-01");
    int[][] bins = {{0, 0, 0, 1, 1, 1}, {0, 0, 0, 1}, {0, 0, 1, 1}};
    for (int round = 0; round < 3; round++) {
      for (int i = 0; i < bins[round].length; i++) { click(game(screen), "pl-piece:" + i); click(game(screen), "pl-bin:" + bins[round][i]); }
      click(game(screen), R.id.workshop_check);
      JSONObject state = record(screen, "MI-B02-23-01").optJSONObject("playlabGameState");
      // The saved values must equal the round's bin array, e.g. [0,0,0,1,1,1] in round 0, compared
      // as JSON text.
      assertEquals(new org.json.JSONArray(bins[round]).toString(), state.optJSONArray("values").toString());
      assertTrue(state.optBoolean("roundPassed"));
      click(game(screen), R.id.workshop_check);
    }
    // One more check follows the sorting rounds before the cell round begins.
    click(game(screen), R.id.workshop_check);
    int[] flowers = {0, 2, 1};
    // The pieces 0, 2 and 1 are placed into cells 0, 1 and 2.
    for (int cell = 0; cell < 3; cell++) { click(game(screen), "pl-piece:" + flowers[cell]); click(game(screen), "pl-cell:" + cell); }
    click(game(screen), R.id.workshop_check);
    assertTrue(record(screen, "MI-B02-23-01").optJSONObject("playlabGameState").optBoolean("roundPassed"));
    click(game(screen), R.id.workshop_check);
    // In the last round piece 0 goes to cell 0 and piece 1 to cell 2, which completes the lesson.
    click(game(screen), "pl-piece:0"); click(game(screen), "pl-cell:0");
    click(game(screen), "pl-piece:1"); click(game(screen), "pl-cell:2");
    click(game(screen), R.id.workshop_check);
    completesToTheMap(screen, "MI-B02-23-01", "bodily.playlab");
  }

  @Test
  public void constructionLessonLoadsTheTrainsBuildsFromTheViewsAndCompletes() throws Exception {
    // Construction lesson for a 4-6 member: two loading rounds, then two building rounds.
    forestUser("13800138111", "4-6", true);
    ZzForestMiActivity screen = openLesson("spatial", "spatial.construction", "MI-S01-46-01");
    for (int round = 0; round < 2; round++) {
      // Each ct-cargo:i tap adds one to values[i], so two taps on car 0 and three on car 1 give
      // [2,3].
      for (String car : new String[]{"ct-cargo:0", "ct-cargo:0", "ct-cargo:1", "ct-cargo:1", "ct-cargo:1"}) click(game(screen), car);
      assertEquals("[2,3]", record(screen, "MI-S01-46-01").optJSONObject("constructionGameState").optJSONArray("values").toString());
      click(game(screen), R.id.workshop_check);
      // The check starts a run that takes up to two seconds; roundPassed is only saved after it
      // ends.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
      assertTrue(record(screen, "MI-S01-46-01").optJSONObject("constructionGameState").optBoolean("roundPassed"));
      click(game(screen), R.id.workshop_check);
    }
    int[][] builds = {{2, 1, 1, 0}, {1, 2, 0, 1}};
    for (int round = 0; round < 2; round++) {
      // Each build round opens with a check before any cell is edited.
      click(game(screen), R.id.workshop_check);
      for (int cell = 0; cell < 4; cell++) {
        // ct-selected is tapped before every cell is chosen, and each ct-plus then adds one block
        // to that cell, so round 0 yields [2,1,1,0].
        click(game(screen), "ct-selected");
        click(game(screen), "ct-cell:" + cell);
        for (int block = 0; block < builds[round][cell]; block++) click(game(screen), "ct-plus");
      }
      assertEquals(new org.json.JSONArray(builds[round]).toString(), record(screen, "MI-S01-46-01").optJSONObject("constructionGameState").optJSONArray("values").toString());
      click(game(screen), R.id.workshop_check);
      // As in the other games, only the non-final round needs a second check to move on.
      if (round == 0) click(game(screen), R.id.workshop_check);
    }
    completesToTheMap(screen, "MI-S01-46-01", "spatial.construction");
  }

  /** Clicks each view (a tag or an id), then lets the sound or move it starts run to its end. */
  static void clickAndWait(ZzForestMiActivity screen, Object... moves) {
    // Five seconds covers the longest step that letSecondsPass describes, so each group of taps
    // finishes its sound or move.
    tapAll(game(screen), moves);
    letSecondsPass(5);
  }

  @Test
  public void ensembleLessonConductsEchoesLoadsTheCartAndCompletes() throws Exception {
    // Ensemble lesson for a 7-9 member: conducting, echoing keys, then loading the cart.
    forestUser("13800138113", "7-9", true);
    ZzForestMiActivity screen = openLesson("musical", "musical.ensemble", "MI-M02-79-01");
    clickAndWait(screen, R.id.workshop_hear);
    // The settings taps 2, 2, 3 and 3, followed by en-own, are saved as performed [0,0,2,2].
    clickAndWait(screen, "en-setting:2", "en-setting:2", "en-setting:3", "en-setting:3", "en-own");
    click(game(screen), R.id.workshop_check);
    JSONObject state = record(screen, "MI-M02-79-01").optJSONObject("ensembleGameState");
    // optString renders the stored performed value as text, so it is compared as "[0,0,2,2]".
    assertEquals("[0,0,2,2]", state.optString("performed"));
    assertTrue(state.optBoolean("roundPassed"));
    click(game(screen), R.id.workshop_check);
    // This check moves to the next round, and the wait lets that round's opening sound finish.
    clickAndWait(screen, R.id.workshop_check);
    clickAndWait(screen, "en-key:0", "en-key:2", "en-key:4", R.id.workshop_check);
    assertEquals("[0,2,4]", record(screen, "MI-M02-79-01").optJSONObject("ensembleGameState").optJSONArray("values").toString());
    click(game(screen), R.id.workshop_check);
    // Lowering setting 2 and running the cart passes the last round and completes the lesson.
    clickAndWait(screen, "en-minus:2", "en-run");
    click(game(screen), R.id.workshop_check);
    assertTrue(record(screen, "MI-M02-79-01").optBoolean("gameComplete"));
    idleUntil(() -> latestDialog() instanceof LessonResultDialog && latestDialog().isShowing());
    latestDialog().findViewById(R.id.lesson_result_action).performClick();
    Intent next = nextStarted(screen);
    assertEquals(ZzForestMiMapActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("musical.ensemble", next.getStringExtra("mi_ability"));
  }

  @Test
  public void gardenLessonChartsSortsTakesTurnsDrumsAndCompletes() throws Exception {
    // Garden lesson for a 2-3 member: a chart round, a sort, turn taking and a drum rhythm.
    forestUser("13800138114", "2-3", true);
    ZzForestMiActivity screen = openLesson("naturalistic", "naturalistic.garden", "MI-N03-23-01");
    click(game(screen), "gd-digits-toggle");
    int[] counts = {1, 3, 4};
    // Each day is selected and then given its count, so days 0 to 2 receive 1, 3 and 4.
    for (int day = 0; day < 3; day++) { click(game(screen), "gd-day:" + day); click(game(screen), "gd-count:" + counts[day]); }
    click(game(screen), R.id.workshop_check);
    assertEquals("[1,3,4]", record(screen, "MI-N03-23-01").optJSONObject("gardenGameState").optJSONArray("values").toString());
    click(game(screen), R.id.workshop_check);
    // leaf % 2 sends the leaves to boxes 0, 1, 0 and 1.
    for (int leaf = 0; leaf < 4; leaf++) { click(game(screen), "gd-leaf:" + leaf); click(game(screen), "gd-box:" + leaf % 2); }
    click(game(screen), R.id.workshop_check);
    click(game(screen), R.id.workshop_check);
    for (int turn = 0; turn < 3; turn++) {
      click(game(screen), "gd-place");
      // 700 ms after each placement lets the other side's turn run before the next tap.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
    }
    // After three placements the first saved value must be 5.
    assertEquals(5, record(screen, "MI-N03-23-01").optJSONObject("gardenGameState").optJSONArray("values").optInt(0));
    click(game(screen), R.id.workshop_check);
    click(game(screen), R.id.workshop_check);
    // Hearing the rhythm takes about three seconds, after which heard is saved.
    click(game(screen), R.id.workshop_hear);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    assertTrue(record(screen, "MI-N03-23-01").optJSONObject("gardenGameState").optBoolean("heard"));
    // The gaps 1, 1, 2 and 0 become waits of 500, 500, 1000 and 0 ms after each drum tap, giving
    // the rhythm that is checked next.
    for (int gap : new int[]{1, 1, 2, 0}) {
      click(game(screen), "gd-drum");
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500L * gap));
    }
    click(game(screen), R.id.workshop_check);
    completesToTheMap(screen, "MI-N03-23-01", "naturalistic.garden");
  }

  /** Lets the looper run for the given seconds: a spoken clip takes 1 s, a run or review under 3 s. */
  static void letSecondsPass(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds)); }

  /** Taps each view of the game, named by its tag or its id. */
  static void tapAll(ViewGroup game, Object... views) {
    // Strings are treated as tags and anything else is cast to an Integer id; R.id values arrive
    // boxed as Integer, and other types throw ClassCastException.
    for (Object key : views) if (key instanceof String) click(game, (String) key); else click(game, (Integer) key);
  }

  @Test
  public void booklabLessonReadsLaysOutWritesPrintsAndCompletes() throws Exception {
    // Booklab lesson for a 7-9 member: three rounds, each adding one page to the portfolio.
    forestUser("13800138115", "7-9", true);
    ZzForestMiActivity screen = openLesson("linguistic", "linguistic.booklab", "MI-L02-79-01");
    ViewGroup game = game(screen);
    for (int round = 0; round < 3; round++) {
      // the first page is heard, the other two turned to, then the create panel opens
      click(game, R.id.workshop_check);
      letSecondsPass(2);
      tapAll(game, R.id.workshop_check, R.id.workshop_check, R.id.workshop_check);
      // seen must read 7 after each reading phase.
      assertEquals(7, record(screen, "MI-L02-79-01").optJSONObject("booklabGameState").optInt("seen"));
      if (round == 1) {
        // In round 1 a stroke is drawn on the paper before the piece is placed.
        View paper = game.findViewWithTag("bk-paper");
        long t = android.os.SystemClock.uptimeMillis();
        // The stroke is a down at (10,10), a move to (60,40) after 50 ms and an up at (120,80)
        // after 100 ms, all measured from the same start time.
        paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 120, 80, 0));
        tapAll(game, "bk-place:0");
      } else tapAll(game, "bk-place:0", "bk-dest:1", "bk-place:1");
      click(game, R.id.workshop_check);
      letSecondsPass(3);
      click(game, R.id.workshop_check);
      JSONObject state = record(screen, "MI-L02-79-01").optJSONObject("booklabGameState");
      // The portfolio grows by one per round, so it holds round + 1 entries.
      assertEquals(round + 1, state.optJSONArray("portfolio").length());
      // Rounds 0 and 1 need one more check to continue; after round 2 the state is marked
      // completed.
      if (round < 2) click(game, R.id.workshop_check);
      else assertTrue(state.optBoolean("completed"));
    }
    completesToTheMap(screen, "MI-L02-79-01", "linguistic.booklab");
  }

  @Test
  public void storylabLessonOrdersTheDayInventsAStoryAndCompletes() throws Exception {
    // Storylab lesson for a 2-3 member: ordering three pictures of a day, then making up a story.
    forestUser("13800138116", "2-3", true);
    ZzForestMiActivity screen = openLesson("linguistic", "linguistic.storylab", "MI-L03-23-01");
    ViewGroup game = game(screen);
    click(game, R.id.workshop_check);
    letSecondsPass(2);
    // The picks 1, 0 and 2 are saved in tap order as [1,0,2] and accepted.
    tapAll(game, "sl-pick:1", "sl-pick:0", "sl-pick:2", R.id.workshop_check);
    letSecondsPass(4);
    click(game, R.id.workshop_check);
    JSONObject state = record(screen, "MI-L03-23-01").optJSONObject("storylabGameState");
    assertEquals("[1,0,2]", state.optJSONArray("values").toString());
    assertTrue(state.optBoolean("roundPassed"));
    // an opening and an ending that do not go together are played but not accepted
    tapAll(game, R.id.workshop_check, "sl-pick:1", "sl-pick:2", R.id.workshop_check);
    letSecondsPass(3);
    click(game, R.id.workshop_check);
    assertFalse(record(screen, "MI-L03-23-01").optJSONObject("storylabGameState").optBoolean("roundPassed"));
    // Selecting slot 0 and then picking 0 replaces only the opening, so [1,2] becomes [0,2], which
    // is accepted and completes the lesson.
    tapAll(game, "sl-slot:0", "sl-pick:0", R.id.workshop_check);
    letSecondsPass(3);
    click(game, R.id.workshop_check);
    assertEquals("[0,2]", record(screen, "MI-L03-23-01").optJSONObject("storylabGameState").optJSONArray("values").toString());
    completesToTheMap(screen, "MI-L03-23-01", "linguistic.storylab");
  }

  @Test
  public void biolabLessonFillsTheHabitatSortsTheAnimalsLinksTheFoodChainAndCompletes() throws Exception {
    // Biolab lesson for a 7-9 member: a habitat round, a sorting round and a food chain.
    forestUser("13800138117", "7-9", true);
    ZzForestMiActivity screen = openLesson("naturalistic", "naturalistic.biolab", "MI-N02-79-01");
    ViewGroup game = game(screen);
    // Card 0 is placed at the current destination, then destination 1 is chosen and card 1 placed
    // there, saved as [0,1].
    tapAll(game, "bi-card:0", "bi-place", "bi-dest:1", "bi-card:1", "bi-place", "bi-run");
    letSecondsPass(3);
    click(game, R.id.workshop_check);
    assertEquals("[0,1]", record(screen, "MI-N02-79-01").optJSONObject("biolabGameState").optJSONArray("values").toString());
    assertTrue(record(screen, "MI-N02-79-01").optJSONObject("biolabGameState").optBoolean("roundPassed"));
    // In the sorting round each card is followed by its destination, giving [0,1,0].
    tapAll(game, R.id.workshop_check, "bi-card:0", "bi-dest:0", "bi-card:1", "bi-dest:1", "bi-card:2", "bi-dest:0", "bi-run");
    letSecondsPass(3);
    click(game, R.id.workshop_check);
    assertEquals("[0,1,0]", record(screen, "MI-N02-79-01").optJSONObject("biolabGameState").optJSONArray("values").toString());
    tapAll(game, R.id.workshop_check, "bi-source");
    letSecondsPass(2);
    // Choosing the source, then edges 0 and 1, and running completes the chain and the lesson.
    tapAll(game, "bi-edge:0", "bi-edge:1", "bi-run");
    letSecondsPass(3);
    click(game, R.id.workshop_check);
    completesToTheMap(screen, "MI-N02-79-01", "naturalistic.biolab");
  }

  @Test
  public void sketchLessonSavesADrawnStrokeAndCompletes() throws Exception {
    // Sketch lesson for a 2-3 member: one drawn stroke is saved, and a check completes the lesson.
    forestUser("13800138112", "2-3", true);
    ZzForestMiActivity screen = openLesson("spatial", "spatial.sketch", "MI-S02-23-01");
    View paper = game(screen).findViewWithTag("sketch-paper");
    long t = android.os.SystemClock.uptimeMillis();
    // A down, move and up gesture on the paper is saved as one entry in strokes.
    paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
    paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
    paper.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 120, 80, 0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, record(screen, "MI-S02-23-01").optJSONObject("sketchGameState").optJSONArray("strokes").length());
    click(game(screen), R.id.workshop_check);
    assertTrue(record(screen, "MI-S02-23-01").optJSONObject("sketchGameState").optBoolean("completed"));
    completesToTheMap(screen, "MI-S02-23-01", "spatial.sketch");
  }

  // ------------------------------------------------------------------ rules

  @Test
  public void answersAreCheckedPerSlotOrAgainstTheAcceptedSet() throws Exception {
    // An ordered config is solved only when every slot equals the solution at that position, so a
    // swapped answer or a -1 in a slot fails.
    JSONObject ordered = new JSONObject("{\"initial\":[-1,-1],\"cards\":[{},{},{}],\"solution\":[2,0]}");
    assertTrue(CompanionWorkshopView.isSolved(ordered, new org.json.JSONArray("[2,0]")));
    assertFalse(CompanionWorkshopView.isSolved(ordered, new org.json.JSONArray("[0,2]")));
    assertFalse(CompanionWorkshopView.isSolved(ordered, new org.json.JSONArray("[2,-1]")));
    // With an accepted list instead of a solution, any listed value passes, e.g. 1 out of [0,1],
    // while 2 fails.
    JSONObject anyOf = new JSONObject("{\"initial\":[-1],\"cards\":[{},{},{}],\"accepted\":[0,1]}");
    assertTrue(CompanionWorkshopView.isSolved(anyOf, new org.json.JSONArray("[1]")));
    assertFalse(CompanionWorkshopView.isSolved(anyOf, new org.json.JSONArray("[2]")));
    // isValidAnswer accepts [0,0,0] but not [1,2] against a three-entry solution, so it checks the
    // answer's shape, not its correctness.
    JSONObject studio = new JSONObject("{\"solution\":[1,2,0]}");
    assertFalse(StudioWorkshopView.isValidAnswer(studio, new org.json.JSONArray("[1,2]")));
    assertTrue(StudioWorkshopView.isValidAnswer(studio, new org.json.JSONArray("[0,0,0]")));
  }

  @Test
  public void savedStateIsRestoredAndARefusedSaveIsRolledBack() throws Exception {
    // The studio config is loaded from assets; the host's accept flag is a one-element array so
    // the anonymous class can read later changes to it.
    JSONObject config = AssetLoader.loadForestGame(ApplicationProvider.getApplicationContext(), "studio", "MI-S03-79-01");
    boolean[] accept = {true};
    GameSaver.SortGameHost host = new GameSaver.SortGameHost() {
      @Override public boolean isActive() { return true; }
      @Override public boolean saveState(JSONObject state, boolean completed) { return accept[0]; }
    };
    // Restoring round 1 with values [1] keeps both.
    StudioWorkshopView resumed = new StudioWorkshopView(ApplicationProvider.getApplicationContext(), config, new JSONObject("{\"round\":1,\"values\":[1]}"), host);
    assertEquals(1, resumed.state.optInt("round"));
    assertEquals("[1]", resumed.values().toString());
    // A saved value of 7 is not restored, so the view starts with empty values.
    StudioWorkshopView broken = new StudioWorkshopView(ApplicationProvider.getApplicationContext(), config, new JSONObject("{\"round\":1,\"values\":[7]}"), host);
    assertEquals("[]", broken.values().toString());
    // Once the host refuses saves, applyIndex(2) must leave values at [1]: the change is rolled
    // back when saveState returns false.
    accept[0] = false;
    StudioWorkshopView.applyIndex(resumed, 2);
    assertEquals("[1]", resumed.values().toString());
  }

  @Test
  public void lessonsUnlockInOrderAndMergingKeepsCompletion() throws Exception {
    // The store is created under its own namespace, debug-order, with three levels a, b and c.
    ForestLearningStore store = new ForestLearningStore(ApplicationProvider.getApplicationContext(), "debug-order");
    List<JSONObject> levels = java.util.Arrays.asList(new JSONObject("{\"id\":\"a\"}"), new JSONObject("{\"id\":\"b\"}"), new JSONObject("{\"id\":\"c\"}"));
    // With nothing complete only level 0 is reachable; completing a makes 1 reachable but not 2,
    // and the focus moves to index 1.
    assertTrue(AgeGroups.isReachable(store, levels, 0));
    assertFalse(AgeGroups.isReachable(store, levels, 1));
    assertTrue(store.mergeRecord("a", new JSONObject().put("gameComplete", true)));
    assertTrue(AgeGroups.isReachable(store, levels, 1));
    assertFalse(AgeGroups.isReachable(store, levels, 2));
    assertEquals(1, AgeGroups.buildProgress(store, levels).focusIndex);
    JSONObject old = new JSONObject().put("gameComplete", true).put("firstCompletedAt", 300).put("completedAt", 900);
    // Merging keeps completion if either side has it, the earlier firstCompletedAt (300 over 500)
    // and the later completedAt (900 over 400).
    JSONObject merged = SyncManager.mergeProgress(old, new JSONObject().put("gameComplete", false).put("firstCompletedAt", 500).put("completedAt", 400));
    assertTrue(merged.optBoolean("gameComplete"));
    assertEquals(300, merged.optLong("firstCompletedAt"));
    assertEquals(900, merged.optLong("completedAt"));
  }

  @Test
  public void companionPromptEndingWhileTheLessonIsInactiveLeavesTheCardsPlayable() throws Exception {
    // The speech engine only records its finish callbacks, so the test decides when a prompt ends.
    JSONObject config = AssetLoader.loadForestGame(ApplicationProvider.getApplicationContext(), "companion", "MI-P02-23-01");
    boolean[] active = {true};
    GameSaver.SortGameHost host = new GameSaver.SortGameHost() {
      @Override public boolean isActive() { return active[0]; }
      @Override public boolean saveState(JSONObject state, boolean completed) { return true; }
    };
    List<java.util.function.Consumer<Boolean>> spoken = new java.util.ArrayList<>();
    WorkshopGameView.SpeechEngine speech = new WorkshopGameView.SpeechEngine() {
      @Override public void speak(String text, java.util.function.Consumer<Boolean> onFinished) { spoken.add(onFinished); }
      @Override public void close() { }
      @Override public void stop() { }
    };
    CompanionWorkshopView companion = new CompanionWorkshopView(ApplicationProvider.getApplicationContext(), config, new JSONObject(), host, speech);
    // The hear tap must reach speak, otherwise spoken.get(0) throws.
    click(companion, R.id.workshop_hear);
    active[0] = false;
    // The prompt ends while the host reports inactive; once the host is active again, card 0 must
    // still be taken, giving values [0].
    spoken.get(0).accept(true);
    active[0] = true;
    click(companion, "cp-card:0");
    assertEquals("[0]", companion.state.optJSONArray("values").toString());
  }

  @Test
  public void ensembleFixedStrengthIsShownAsAStrength() throws Exception {
    // The second entry of fixedSettings is 2, so the label tagged en-setting:1 must read the
    // strength name at index 2, then " · ", then the fixed marker.
    JSONObject config = new JSONObject("{\"rounds\":[{\"kind\":\"conduct\",\"prompt\":\"p\",\"sections\":1,\"notes\":[0,2],"
        + "\"initial\":[0,2],\"limits\":[2,2],\"solution\":[1,2],\"fixedSettings\":[null,2]}]}");
    GameSaver.SortGameHost host = new GameSaver.SortGameHost() {
      @Override public boolean isActive() { return true; }
      @Override public boolean saveState(JSONObject state, boolean completed) { return true; }
    };
    android.content.Context context = ApplicationProvider.getApplicationContext();
    EnsembleWorkshopView ensemble = new EnsembleWorkshopView(context, config, new JSONObject(), host);
    String strong = context.getResources().getStringArray(R.array.zz_en_strengths)[2];
    assertEquals(context.getString(R.string.zz_en_strength, strong) + " · " + context.getString(R.string.zz_en_fixed),
        ((android.widget.TextView) ensemble.findViewWithTag("en-setting:1")).getText().toString());
  }
}
