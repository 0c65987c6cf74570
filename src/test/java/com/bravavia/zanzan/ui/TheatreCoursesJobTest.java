/*
 * Exercises the theatre series screen and the English courses screen under Robolectric against the
 * stub server. openTheatre and openCourses build each activity from an intent and wait until
 * loading ends or a known card appears. albumId requires route "album" on a started intent and
 * parses the Gson-serialized RecommendCard in its "item" extra to get the id. The tests click list
 * rows found by text or position through CategorySearchJobTest helpers. They then check the screen
 * mode, the started intents, search filtering, empty-state resets, and retry after the stub server
 * is stopped and restarted.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.CategorySearchJobTest.itemAt;
import static com.bravavia.zanzan.ui.CategorySearchJobTest.itemWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.RecommendCard;
import com.google.gson.Gson;
import com.tormevex.base.http.ApiHost;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ZanzanStubServer;

/** The theatre series browser and the English courses browser, opened as the world page's theatre and English rooms open them. */
public class TheatreCoursesJobTest extends BackendTestBase {

  /**
   * Returns only after screen.loading turns false, so works, rows and hasError hold the finished
   * load's result, whether it succeeded or failed.
   */
  static ZzTheatreSeriesActivity openTheatre() throws InterruptedException {
    Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ZzTheatreSeriesActivity.class);
    ZzTheatreSeriesActivity screen = Robolectric.buildActivity(ZzTheatreSeriesActivity.class, intent).setup().get();
    idleUntil(() -> !screen.loading);
    return screen;
  }

  /**
   * Fails the test when the route extra is anything but "album". The id comes from deserializing
   * the JSON card in the "item" extra.
   */
  static String albumId(Intent started) {
    assertEquals("album", started.getStringExtra("route"));
    return new Gson().fromJson(started.getStringExtra("item"), RecommendCard.class).id;
  }

  @Test
  public void theatreSeriesOpensWorkAsAlbum() throws Exception {
    loginWithBaby("13800138241");
    ZzTheatreSeriesActivity screen = openTheatre();
    assertEquals(2, screen.works.size());
    // Scans rows until it finds the one whose payload is the SeriesGroup with id "zanzan-phonics".
    // Rows with other payload types are skipped by the instanceof check before the cast. If no row
    // matches, get() throws past the end of the list.
    int seriesRow = 0;
    while (!(screen.rows.get(seriesRow).payload instanceof TheatreCatalog.SeriesGroup)
        || !((TheatreCatalog.SeriesGroup) screen.rows.get(seriesRow).payload).seriesId.equals("zanzan-phonics")) seriesRow++;
    itemAt(screen.list, seriesRow).findViewById(R.id.theatre_enter).performClick();
    // Entering a series switches screen.screen.mode to SERIES. The later back press must restore
    // HOME instead of closing the activity.
    assertEquals(ZzTheatreSeriesActivity.SERIES, screen.screen.mode);

    itemWith(screen.list, "第一季").performClick();
    assertEquals("d2002", albumId(shadowOf(screen).getNextStartedActivity()));
    screen.onBackPressed();
    assertEquals(ZzTheatreSeriesActivity.HOME, screen.screen.mode);
  }

  @Test
  public void unfinishedDramaOffersResume() throws Exception {
    loginWithBaby("13800138242");
    // Saves a local playback record for d2001 under the current session before the screen opens,
    // so the resume lookup has a record to match.
    ProfileStore.getInstance(ApplicationProvider.getApplicationContext())
        .saveRecord(ProfileStore.currentSession(), "drama", "d2001", "小猪赞赞的一天", "", 1, 40, 300, false);
    ZzTheatreSeriesActivity screen = openTheatre();
    // findResumeWork becomes non-null only once the record matches a loaded work. The extra idle
    // lets the list bind the resume row before it is searched.
    idleUntil(() -> screen.findResumeWork() != null);
    shadowOf(Looper.getMainLooper()).idle();
    View resume = itemWith(screen.list, "的一天 · 第一季");
    resume.findViewById(R.id.theatre_continue_action).performClick();
    // The resume action must both target d2001 and set zz_world_continue to true.
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals("d2001", albumId(started));
    assertTrue(started.getBooleanExtra("zz_world_continue", false));
  }

  @Test
  public void searchFiltersAndEmptyResultResets() throws Exception {
    ZzTheatreSeriesActivity screen = openTheatre();
    // openSearch is called directly with "Phonics", so the other work must drop out of the list.
    screen.openSearch("", "Phonics", false);
    assertNull(itemWith(screen.list, "小猪赞赞的一天"));
    screen.searchBox.setText("火星");
    // Advances the clock 200 ms so the search box's delayed filtering runs before the empty row is
    // looked up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    View empty = itemWith(screen.list, screen.getString(R.string.zz_theatre_empty));
    // The empty-state action empties the search box, after which both works are listed again.
    empty.findViewById(R.id.theatre_state_action).performClick();
    assertEquals("", screen.searchBox.getText().toString());
    assertTrue(itemWith(screen.list, "小猪赞赞的一天") != null && itemWith(screen.list, "Zanzan Phonics") != null);
  }

  @Test
  public void failedPageOffersRetryThatLoads() throws Exception {
    ZanzanStubServer.stop();
    ZzTheatreSeriesActivity screen = openTheatre();
    // hasError is already set because openTheatre waited out the load that failed with the server
    // stopped.
    assertTrue(screen.hasError);
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + ZanzanStubServer.start(0));
    // The retry button sits on the error row, which is found by its string resource. After the
    // click, the test waits for the new load to finish.
    itemWith(screen.list, screen.getString(R.string.zz_theatre_error)).findViewById(R.id.theatre_state_action).performClick();
    idleUntil(() -> !screen.loading);
    assertFalse(screen.hasError);
    assertEquals(2, screen.works.size());
  }

  /**
   * Returns the list rather than the activity, and callers recover the activity through
   * list.getContext(). Both entry values used below must show the series card titled 赞赞英语课.
   */
  static androidx.recyclerview.widget.RecyclerView openCourses(String entry) throws InterruptedException {
    Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ZzEnglishCoursesActivity.class).putExtra("entry", entry);
    ZzEnglishCoursesActivity screen = Robolectric.buildActivity(ZzEnglishCoursesActivity.class, intent).setup().get();
    androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.course_list);
    idleUntil(() -> itemWith(list, "赞赞英语课") != null);
    return list;
  }

  @Test
  public void englishCourseSeriesOpensLessonAsAlbum() throws Exception {
    loginWithBaby("13800138243");
    androidx.recyclerview.widget.RecyclerView list = openCourses("course");
    ZzEnglishCoursesActivity screen = (ZzEnglishCoursesActivity) list.getContext();
    // The first click opens the series so that its lesson card is listed. The second click must
    // start lesson d2002 as an album.
    itemWith(list, "赞赞英语课").findViewById(R.id.course_card).performClick();
    itemWith(list, "Zanzan Phonics").findViewById(R.id.course_card).performClick();
    assertEquals("d2002", albumId(shadowOf(screen).getNextStartedActivity()));
  }

  @Test
  public void courseSearchWithoutMatchOffersClearingFilters() throws Exception {
    androidx.recyclerview.widget.RecyclerView list = openCourses("course");
    // Confirms the song series is listed before filtering. The search field lives in row 0 of the
    // list, so it is fetched by position.
    assertTrue(itemWith(list, "英语儿歌") != null);
    ((android.widget.EditText) itemAt(list, 0).findViewById(R.id.course_search)).setText("火星");
    // One second of clock lets the delayed search apply before the card is checked as gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(itemWith(list, "赞赞英语课"));
    View empty = itemWith(list, list.getContext().getString(R.string.zz_course_empty));
    // With no match, the empty row's button reads as clearing filters, and clicking it brings back
    // every series.
    assertEquals(list.getContext().getString(R.string.zz_course_clear_filters), ((android.widget.TextView) empty.findViewById(R.id.course_retry)).getText().toString());

    empty.findViewById(R.id.course_retry).performClick();
    assertTrue(itemWith(list, "赞赞英语课") != null && itemWith(list, "英语儿歌") != null);
  }

  @Test
  public void pigShelfOpensBookFromItsSeries() throws Exception {
    androidx.recyclerview.widget.RecyclerView list = openCourses("pig");
    itemWith(list, "赞赞英语课").findViewById(R.id.course_card).performClick();
    itemWith(list, "Zanzan Phonics").findViewById(R.id.course_card).performClick();
    // The list's context is the activity, so it is cast in order to read the intent it started.
    assertEquals("d2002", albumId(shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity()));
  }
}
