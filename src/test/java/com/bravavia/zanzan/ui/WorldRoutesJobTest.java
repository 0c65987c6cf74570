package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;
import java.time.Duration;
import java.util.function.Predicate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The routes of ZzWorldActivity, from the app's start against the backend stand-in. */
public class WorldRoutesJobTest extends BackendTestBase {

  static ActivityController<ZzWorldActivity> start(Intent intent) {
    ActivityController<ZzWorldActivity> c = Robolectric.buildActivity(ZzWorldActivity.class, intent).setup();
    // setup() runs create through resume; idling the main looper then runs the work the screen
    // posted while starting, so callers get a settled screen.
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }

  static ZzWorldActivity route(String target, String... extras) {
    Intent intent = ZzWorldActivity.routeIntent(ApplicationProvider.getApplicationContext(), target);
    // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // missing value.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    return start(intent).get();
  }

  /** A route with its catalog loaded (its loading row gone). */
  static ZzWorldActivity loaded(String target, String... extras) throws InterruptedException {
    ZzWorldActivity world = route(target, extras);
    // loading clears once the catalog answer is applied, so callers can read loadedItems and
    // listAdapter.items straight after.
    idleUntil(() -> !world.loading);
    return world;
  }

  static int position(ZzWorldActivity world, Predicate<AlbumAdapter.ItemData> which) {
    // The first matching adapter position is returned; a missing row fails the test with an
    // AssertionError rather than returning -1.
    for (int i = 0; i < world.listAdapter.items.size(); i++) if (which.test(world.listAdapter.items.get(i))) return i;
    throw new AssertionError("row not listed");
  }

  /** The view of a row, scrolled into view and laid out as the user sees it. */
  static View row(ZzWorldActivity world, Predicate<AlbumAdapter.ItemData> which) {
    return holder(world.findViewById(R.id.zz_world_list), position(world, which));
  }

  static View holder(RecyclerView list, int position) {
    // scrollToPosition only requests the scroll; the idle, measure and layout that follow make the
    // RecyclerView bind the row at its current size, without which the holder lookup returns null.
    list.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // past the adapter's 450 ms tap debounce
    // A row that is still not laid out gives a null holder here, and so a NullPointerException.
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  static View row(ZzWorldActivity world, String title) {
    return row(world, r -> title.equals(r.title));
  }

  static long count(ZzWorldActivity world, int viewType) {
    // View types are the adapter's row kinds: 6 is counted for the row left after a search with no
    // match, 9 for album episodes and 13 for the daily-picks card.
    return world.listAdapter.items.stream().filter(r -> r.viewType == viewType).count();
  }

  static Intent next(Activity activity) {
    // getNextStartedActivity removes the intent it returns, so each call moves to the next started
    // screen and returns null once none is left, which the assertNull checks rely on.
    return shadowOf(activity).getNextStartedActivity();
  }

  static void assertStarted(Activity activity, Class<?> screen, String route) {
    Intent intent = next(activity);
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // A null route skips the route check, for screens started without that extra.
    if (route != null) assertEquals(route, intent.getStringExtra("route"));
  }

  static void search(ZzWorldActivity world, int boxId, String text) throws InterruptedException {
    EditText box = world.findViewById(boxId);
    box.setText(text);
    // Calling onEditorAction with the search action runs the box's editor-action listener, as the
    // keyboard's search key would.
    box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    idleUntil(() -> !world.loading);
  }

  // ---- topics

  @Test
  public void eachTopicOpensTheLibraryOfItsItems() throws Exception {
    ActivityController<ZzWorldActivity> c = start(ZzWorldActivity.routeIntent(ApplicationProvider.getApplicationContext(), "topics"));   // as the map's marker opens it
    ZzWorldActivity topics = c.get();
    // Each title in the topics array is a row; its click records a library intent carrying the
    // title in the topic extra, which is then started and must list items.
    for (String topic : topics.getResources().getStringArray(R.array.zz_world_topics)) {
      c.pause().resume();   // back from the last topic
      row(topics, topic).performClick();
      Intent next = next(topics);
      assertEquals(topic, next.getStringExtra("topic"));
      ZzWorldActivity library = start(next).get();
      idleUntil(() -> !library.loading);
      assertFalse(topic, library.visibleItems().isEmpty());
    }
  }

  // ---- library

  @Test
  public void libraryFiltersSearchesAndOpensAnAlbum() throws Exception {
    ZzWorldActivity library = loaded("library");
    // The unfiltered library lists the 7 catalog items; choosing the audio type leaves 4, all of
    // them audio.
    assertEquals(7, library.loadedItems.size());
    ((Spinner) library.findViewById(R.id.zz_world_type)).setSelection(2);   // 音频
    shadowOf(Looper.getMainLooper()).idle();
    // The spinner's change is delivered through the looper, so it is idled first and the reload is
    // then waited for.
    idleUntil(() -> !library.loading);
    assertEquals(4, library.loadedItems.size());
    assertTrue(library.loadedItems.stream().allMatch(RecommendCard::isAudio));

    // The search leaves one visible item, whose row opens the album route with the item, as text
    // containing its id, in the item extra.
    search(library, R.id.zz_world_search, "恐龙");
    assertEquals(1, library.visibleItems().size());
    row(library, "恐龙大冒险").performClick();
    Intent album = next(library);
    assertEquals("album", album.getStringExtra("route"));
    assertTrue(album.getStringExtra("item").contains("a1002"));
  }

  @Test
  public void librarySearchWithoutMatchOffersToClearAndFiltersOfferReset() throws Exception {
    ZzWorldActivity library = loaded("library");
    // A search with no match leaves exactly one type-6 row, and its clear action brings all 7
    // items back.
    search(library, R.id.zz_world_search, "没有这个");
    assertEquals(1, count(library, 6));
    row(library, library.getString(R.string.zz_search_clear)).performClick();
    idleUntil(() -> !library.loading);
    assertEquals(7, library.visibleItems().size());

    ((Spinner) library.findViewById(R.id.zz_world_type)).setSelection(1);
    ((Spinner) library.findViewById(R.id.zz_world_age)).setSelection(4);   // no video for 10-12岁 in the catalog
    shadowOf(Looper.getMainLooper()).idle();
    idleUntil(() -> !library.loading);
    // This type and age match nothing, so the list offers the filter reset row; clicking it
    // restores age "" and type "all".
    assertTrue(library.visibleItems().isEmpty());
    row(library, library.getString(R.string.zz_filter_reset)).performClick();
    idleUntil(() -> !library.loading);
    assertEquals("", library.age);
    assertEquals("all", library.type);
    assertEquals(7, library.visibleItems().size());
  }

  @Test
  public void libraryLoadFailureOffersRetry() throws Exception {
    ZzWorldActivity library = loaded("library");
    server.ZanzanStubServer.stop();
    search(library, R.id.zz_world_search, "恐龙");
    assertTrue(library.loadError);
    View status = library.statusView;
    assertEquals(View.VISIBLE, status.findViewById(R.id.zz_room_retry).getVisibility());
    port = server.ZanzanStubServer.start(0);
    System.setProperty(com.tormevex.base.http.ApiHost.PROPERTY, "http://127.0.0.1:" + port);
    // Retry reloads with the search text kept, so only a1002 comes back.
    status.findViewById(R.id.zz_room_retry).performClick();
    idleUntil(() -> !library.loading);
    assertFalse(library.loadError);
    assertEquals(java.util.List.of("a1002"), library.visibleItems().stream().map(i -> i.id).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void freeTextTopicIsFilteredByTheLibraryAndKeyTopicByTheFeed() throws Exception {
    // A free-text topic is filtered on the client from the library catalog, while a key topic such
    // as "english" is filtered by the feed and returns only its three items.
    ZzWorldActivity dinosaur = loaded("library", "topic", "恐龙探险");
    assertFalse(dinosaur.usesServerFilter());
    ZzWorldActivity english = loaded("library", "topic", "english");
    assertTrue(english.usesServerFilter());
    assertTrue(english.loadedItems.stream().allMatch(i -> i.id.equals("a1003") || i.id.equals("a1004") || i.id.equals("d2002")));
  }

  // ---- daily picks

  static ZzWorldActivity daily() throws InterruptedException {
    ZzWorldActivity daily = loaded("daily");
    // The daily card comes after the catalog, so the helper waits until exactly one type-13 row is
    // listed.
    idleUntil(() -> count(daily, 13) == 1);
    return daily;
  }

  @Test
  public void dailyPicksGoIntoTheQueue() throws Exception {
    loginWithBaby("13800138101");
    ZzWorldActivity daily = daily();
    row(daily, r -> r.viewType == 13).findViewById(R.id.zz_dd_queue).performClick();
    Intent queue = next(daily);
    assertEquals("queue", queue.getStringExtra("route"));
    assertTrue(queue.getBooleanExtra("fromDaily", false));
    // Queueing the daily picks saves three items and opens the queue route marked fromDaily.
    assertEquals(3, daily.readQueue().size());
  }

  @Test
  public void dailyRefreshRotatesThePicksThreeAtATime() throws Exception {
    loginWithBaby("13800138110");
    ZzWorldActivity daily = daily();
    String firstPick = daily.loadedItems.get(0).id;
    row(daily, r -> r.viewType == 13).findViewById(R.id.zz_dd_refresh).performClick();
    // One refresh moves pageOffset from 0 to 1; the card then suggests three items starting at
    // loadedItems[1], and the previous first pick is not among them.
    assertEquals(1, daily.pageOffset);
    DailyDesignBinder.DailyDesignState card = daily.listAdapter.items.get(position(daily, r -> r.viewType == 13)).cover;
    assertEquals(3, card.suggestions.size());
    assertEquals(daily.loadedItems.get(1).id, card.suggestions.get(0).id);
    assertTrue(card.suggestions.stream().noneMatch(i -> i.id.equals(firstPick)));
  }

  @Test
  public void dailyAddAgainAsksBeforeReplacingTheQueue() throws Exception {
    loginWithBaby("13800138102");
    ZzWorldActivity daily = daily();
    // Seeding a one-item queue makes the queue button ask first: nothing starts and the queue
    // keeps its one item until the positive button replaces it with the three picks.
    daily.saveQueue(java.util.List.of(daily.loadedItems.get(6)));
    row(daily, r -> r.viewType == 13).findViewById(R.id.zz_dd_queue).performClick();
    Dialog ask = ShadowDialog.getLatestDialog();
    assertTrue(ask.isShowing());
    assertNull(next(daily));
    assertEquals(1, daily.readQueue().size());
    ask.findViewById(android.R.id.button1).performClick();
    assertEquals(3, daily.readQueue().size());
    assertEquals("queue", next(daily).getStringExtra("route"));
  }

  @Test
  public void dailyReportIsBehindTheParentGate() throws Exception {
    loginWithBaby("13800138103");
    ZzWorldActivity daily = daily();
    row(daily, r -> r.viewType == 13).findViewById(R.id.zz_dd_parent).performClick();
    Dialog gate = ShadowDialog.getLatestDialog();
    // The parent button shows the gate dialog, found by its question view, and starts nothing.
    assertTrue(gate.findViewById(R.id.verify_q) != null);
    assertNull(next(daily));
  }

  // ---- play queue

  @Test
  public void queueReordersRemovesPlaysAndClears() throws Exception {
    loginWithBaby("13800138104");
    ZzWorldActivity daily = daily();
    row(daily, r -> r.viewType == 13).findViewById(R.id.zz_dd_queue).performClick();
    // The queue route is started from the daily card's intent and holds the three picks in order.
    ZzWorldActivity queue = start(next(daily)).get();
    RecyclerView list = queue.queuePage.list;
    String first = queue.readQueue().get(0).id, second = queue.readQueue().get(1).id;
    // Up on row 1 swaps the first two, giving [second, first, third]; remove on row 2 then drops
    // the third, leaving [second, first].
    holder(list, 1).findViewById(R.id.profile_row_up).performClick();
    assertEquals(second, queue.readQueue().get(0).id);
    assertEquals(first, queue.readQueue().get(1).id);
    holder(list, 2).findViewById(R.id.profile_row_remove).performClick();
    assertEquals(2, queue.readQueue().size());

    // Play starts the head of the queue, now second; its id travels as albumId or dramaId
    // depending on the item's kind.
    queue.findViewById(R.id.profile_list_primary).performClick();
    Intent play = next(queue);
    assertEquals(second, play.getStringExtra(play.hasExtra("albumId") ? "albumId" : "dramaId"));

    // Clear asks for confirmation; after the positive button the queue is empty and the
    // empty-state view shows.
    queue.findViewById(R.id.profile_queue_clear).performClick();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertTrue(queue.readQueue().isEmpty());
    assertEquals(View.VISIBLE, queue.findViewById(R.id.profile_list_state).getVisibility());
  }

  // ---- album detail

  static ZzWorldActivity album(String id) throws InterruptedException {
    return albumScreen(id).get();
  }

  static ActivityController<ZzWorldActivity> albumScreen(String id) throws InterruptedException {
    ZzWorldActivity library = loaded("library");
    // The library row is matched by the title of the catalog item with this id, and view type 0
    // limits the match to item rows; an id not in the catalog makes Optional.get() throw
    // NoSuchElementException.
    row(library, r -> r.viewType == 0 && r.title.equals(library.loadedItems.stream().filter(i -> i.id.equals(id)).findFirst().get().title)).performClick();
    ActivityController<ZzWorldActivity> screen = start(next(library));
    // Episode rows (view type 9) come with the album detail, so the screen is ready once at least
    // one is listed.
    idleUntil(() -> count(screen.get(), 9) > 0);
    return screen;
  }

  static AlbumAdapter.ItemData episode(ZzWorldActivity album, int no) {
    // On episode rows extraValue holds the episode number.
    return album.listAdapter.items.get(position(album, r -> r.viewType == 9 && r.extraValue == no));
  }

  @Test
  public void albumPlaysFreeEpisodesAndSendsLockedOnesToVip() throws Exception {
    loginWithBaby("13800138105");
    ActivityController<ZzWorldActivity> screen = albumScreen("a1001");
    ZzWorldActivity album = screen.get();
    assertFalse(episode(album, 1).isLocked);
    assertTrue(episode(album, 3).isLocked);

    row(album, r -> r.viewType == 9 && r.extraValue == 1).performClick();
    Intent play = next(album);
    assertEquals(ZzAudioPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("a1001", play.getStringExtra("albumId"));
    // The player gets the album id and the episode number under EXTRA_EPISODE.
    assertEquals(1, play.getIntExtra(ZzWorldActivity.EXTRA_EPISODE, -1));
    screen.pause().resume();   // back from the player

    row(album, r -> r.viewType == 9 && r.extraValue == 3).performClick();
    // A locked episode starts nothing and shows the VIP dialog; its positive button opens the VIP
    // centre.
    assertNull(next(album));
    assertTrue(album.vipDialog.isShowing());
    album.vipDialog.findViewById(android.R.id.button1).performClick();
    assertStarted(album, ZzVipCenterActivity.class, null);
  }

  @Test
  public void albumFavouriteIsSavedOnTheBackend() throws Exception {
    String babyId = loginWithBaby("13800138106");
    ZzWorldActivity album = album("d2001");
    // The secondary button on the header row (view type 7) toggles the favourite, and
    // favoritePending clears once the backend has answered.
    row(album, r -> r.viewType == 7).findViewById(R.id.zz_album_secondary).performClick();
    idleUntil(() -> !album.favoritePending);
    assertTrue(album.favoriteSelected);
    // The favourite is read back from the backend as a drama item, so the check does not rest only
    // on the screen's own flag.
    assertEquals(1, (int) StoreJobTest.backend(r -> com.bravavia.zanzan.data.ZanzanApiClient.getInstance()
        .checkFavorite(babyId, "drama", "d2001", r), d -> ((com.bravavia.zanzan.data.ApiResponse) d).faved));
  }

  @Test
  public void albumShareMakesAPosterForTheChooser() throws Exception {
    ZzWorldActivity album = album("a1002");
    row(album, r -> r.viewType == 10).findViewById(R.id.zz_world_image).performLongClick();
    // The chooser only starts after the share poster is made, so the test waits for the started
    // activity instead of reading it at once.
    idleUntil(() -> shadowOf(album).peekNextStartedActivity() != null);
    Intent chooser = next(album);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps an ACTION_SEND intent in EXTRA_INTENT.
    assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
  }

  @Test
  public void albumFavouriteNeedsLogin() throws Exception {
    ZzWorldActivity album = album("a1001");
    // As a guest the favourite tap opens login, and the flag stays off.
    row(album, r -> r.viewType == 7).findViewById(R.id.zz_album_secondary).performClick();
    assertStarted(album, ZzLoginActivity.class, null);
    assertFalse(album.favoriteSelected);
  }

  // ---- theatre, story, english

  @Test
  public void theatreSectionsOpenTheSeriesOrASection() throws Exception {
    ZzWorldActivity theatre = loaded("theatre");
    idleUntil(() -> !theatre.sectionEntries.isEmpty());
    // The theatre route lists no audio items; the pig poster opens the series screen.
    assertTrue(theatre.loadedItems.stream().noneMatch(RecommendCard::isAudio));
    theatre.findViewById(R.id.zz_poster_entry_pig).performClick();
    assertStarted(theatre, ZzTheatreSeriesActivity.class, null);
    assertFalse(theatre.findViewById(R.id.zz_poster_entry_song).isEnabled());   // no such section on the backend
    // With a section passed in the extras, the route lists only that section's single item.
    ZzWorldActivity fairy = loaded("theatre", "englishSection", "fairy", "englishSectionName", "童话剧场");
    assertEquals(java.util.List.of("d2003"), fairy.loadedItems.stream().map(i -> i.id).collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void storyCottageChipsListTheirStoriesAndFilterByAgeAndLanguage() throws Exception {
    ZzWorldActivity story = loaded("story");
    // The unfiltered cottage lists 4 stories.
    assertEquals(4, story.loadedItems.size());
    android.view.ViewGroup chips = story.findViewById(R.id.zz_cottage_chips);
    // Chips are clicked from last to first, and each must leave items visible; its tag names it
    // when the assertion fails.
    for (int i = chips.getChildCount() - 1; i >= 0; i--) {
      chips.getChildAt(i).performClick();
      idleUntil(() -> !story.loading);
      assertFalse(chips.getChildAt(i).getTag().toString(), story.visibleItems().isEmpty());
    }
    story.findViewById(R.id.zz_world_map).performClick();
    FilterDialog filter = story.filterDialog;
    // The map button opened the filter dialog; the options are matched by tag, and applying 4-6岁
    // with 中文 leaves a1002 and a1004.
    for (int i = 0; i < filter.agesLayout.getChildCount(); i++) if ("4-6岁".equals(filter.agesLayout.getChildAt(i).getTag())) filter.agesLayout.getChildAt(i).performClick();
    for (int i = 0; i < filter.languagesLayout.getChildCount(); i++) if ("中文".equals(filter.languagesLayout.getChildAt(i).getTag())) filter.languagesLayout.getChildAt(i).performClick();
    filter.findViewById(R.id.zz_cottage_filter_apply).performClick();
    idleUntil(() -> !story.loading);
    assertEquals(java.util.Set.of("a1002", "a1004"), story.loadedItems.stream().map(i -> i.id).collect(java.util.stream.Collectors.toSet()));
    // A search with no match then empties the list and shows the single type-6 row.
    search(story, R.id.zz_world_search, "没有这个");
    assertTrue(story.visibleItems().isEmpty());
    assertEquals(1, count(story, 6));
  }

  @Test
  public void storySectionOpensItsOwnList() throws Exception {
    ZzWorldActivity story = loaded("story");
    // Once the one type-11 entry row is listed, its first entry opens the bedtime section, which
    // lists a1001 and a1004.
    idleUntil(() -> count(story, 11) == 1);
    row(story, r -> r.viewType == 11).findViewById(R.id.zz_english_entry_pig).performClick();
    Intent section = next(story);
    assertEquals("bedtime", section.getStringExtra("englishSection"));
    ZzWorldActivity bedtime = start(section).get();
    idleUntil(() -> !bedtime.loading);
    assertEquals(java.util.Set.of("a1001", "a1004"), bedtime.loadedItems.stream().map(i -> i.id).collect(java.util.stream.Collectors.toSet()));
  }

  @Test
  public void englishRoomOpensCoursesAndKeepsEnglishOnly() throws Exception {
    ZzWorldActivity english = loaded("english");
    idleUntil(() -> count(english, 11) == 1);
    // The English room keeps only the same three ids the english topic returns, and its entry row
    // opens the courses screen at the course entry.
    assertEquals(java.util.Set.of("a1003", "a1004", "d2002"), english.visibleItems().stream().map(i -> i.id).collect(java.util.stream.Collectors.toSet()));
    row(english, r -> r.viewType == 11).findViewById(R.id.zz_english_entry_pig).performClick();
    Intent courses = next(english);
    assertEquals(ZzEnglishCoursesActivity.class.getName(), courses.getComponent().getClassName());
    assertEquals("course", courses.getStringExtra("entry"));
  }

  // ---- mine

  @Test
  public void mineOpensEachOfItsEntries() throws Exception {
    loginWithBaby("13800138107");
    ActivityController<ZzWorldActivity> c = start(ZzWorldActivity.routeIntent(ApplicationProvider.getApplicationContext(), "mine"));
    ZzWorldActivity mine = c.get();
    View root = mine.profilePage.root;
    android.view.ViewGroup shelf = root.findViewById(R.id.profile_shelf), tools = root.findViewById(R.id.profile_tools);
    // Each entry view is paired with the screen it must start; shelf and tools entries are found
    // by child order, so reordering them in the layout changes which screen each index maps to.
    Object[][] entries = {
        {root.findViewById(R.id.profile_switch), ZzBabyManageActivity.class},
        {root.findViewById(R.id.profile_avatar), ZzBabyProfileActivity.class},
        {root.findViewById(R.id.profile_records), ZzReportActivity.class},
        {shelf.getChildAt(0), ZzFavoritesActivity.class},
        {shelf.getChildAt(1), ZzHistoryActivity.class},
        {shelf.getChildAt(2), ZzDownloadActivity.class},
        {shelf.getChildAt(3), ZzWorldActivity.class},
        {root.findViewById(R.id.profile_vip), ZzVipCenterActivity.class},
        {tools.getChildAt(0), ZzNotifyActivity.class},
        {tools.getChildAt(1), ZzSettingsActivity.class},
        {tools.getChildAt(2), ZzHelpActivity.class},
        {root.findViewById(R.id.profile_home), ZzHomeActivity.class}};
    for (Object[] entry : entries) {
      ((View) entry[0]).performClick();
      assertStarted(mine, (Class<?>) entry[1], null);
      // Pausing and resuming stands for coming back from the started screen before the next entry
      // is tried.
      c.pause().resume();
    }
  }

  @Test
  public void mineParentCentreIsBehindTheGate() throws Exception {
    loginWithBaby("13800138108");
    ZzWorldActivity mine = route("mine");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the entry's 700 ms repeat guard
    mine.profilePage.root.findViewById(R.id.profile_parent).performClick();
    Dialog gate = ShadowDialog.getLatestDialog();
    // The question reads like "3 + 4 =": splitting on + and = gives "3 " and " 4 ", so the answer
    // is 7.
    String[] q = ((android.widget.TextView) gate.findViewById(R.id.verify_q)).getText().toString().split("[+=]");
    int answer = Integer.parseInt(q[0].trim()) + Integer.parseInt(q[1].trim());
    // Only the wrong choices are clicked, so the gate must stay open and start nothing.
    for (int id : new int[] {R.id.verify_a0, R.id.verify_a1, R.id.verify_a2}) {
      android.widget.TextView choice = gate.findViewById(id);
      if (Integer.parseInt(choice.getText().toString()) != answer) choice.performClick();
    }
    assertNull(next(mine));
    assertTrue(gate.isShowing());
  }

  @Test
  public void mineBannerSendsAGuestToLogin() {
    ZzWorldActivity mine = route("mine");
    // As a guest the profile banner opens login.
    mine.profilePage.root.findViewById(R.id.profile_switch).performClick();
    assertStarted(mine, ZzLoginActivity.class, null);
  }

  // ---- rest

  @Test
  public void restPageFromTheParentCentreLeadsHome() throws Exception {
    loginWithBaby("13800138109");
    // putParentSession adds the parent session the parent centre needs to open; its rest preview
    // then records the rest route.
    Intent pc = ZzParentAccountActivity.putParentSession(new Intent(ApplicationProvider.getApplicationContext(), ZzParentCenterActivity.class));
    ZzParentCenterActivity parent = Robolectric.buildActivity(ZzParentCenterActivity.class, pc).setup().get();
    parent.findViewById(R.id.zz_world_rest_preview).performClick();
    Intent restIntent = next(parent);
    assertEquals("rest", restIntent.getStringExtra("route"));
    ZzWorldActivity rest = start(restIntent).get();
    // On the rest page, the row titled with the map string leads home.
    row(rest, rest.getString(R.string.zz_world_map)).performClick();
    assertStarted(rest, ZzHomeActivity.class, null);
  }
}
