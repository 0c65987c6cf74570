/*
 * Tests the match recommender screen, opened with the same route intent the home map uses, against
 * a backend feed of seven items. openLoaded builds the activity and polls until its loading flag
 * clears. The tests then read match.state, the adapter and the root view's texts directly. They
 * cover the home marker's touch target on a small screen, stepping through and choosing items, the
 * preference and intent filters, running past the last item, a failed load retried after the
 * server restarts, and the full feed list with back handling.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;
import com.google.gson.Gson;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The match recommender, opened as the home map's match marker opens it. */
public class MatchJobTest extends BackendTestBase {

  static ZzMatchActivity openLoaded() throws InterruptedException {
    // routeIntent supplies the extras home sends for the match route; buildActivity still creates
    // ZzMatchActivity from that intent.
    Intent intent = ZzWorldActivity.routeIntent(ApplicationProvider.getApplicationContext(), "match");
    ZzMatchActivity match = Robolectric.buildActivity(ZzMatchActivity.class, intent).setup().get();
    idleUntil(() -> !match.loading);
    return match;
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * Fixes a 360 by 640 dp screen at xhdpi, so the layout positions compared below are the same on
   * every run.
   */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void homeMatchMarkerScrolledAboveTheDailyCardOpensMatch() throws Exception {
    loginWithBaby("13800138203");
    ZzHomeActivity home = HomeMapJobTest.home();
    ScrollView map = home.findViewById(R.id.zz_map_scroll);
    map.scrollTo(0, map.getChildAt(0).getHeight());   // to the map's end, as a swipe up does
    shadowOf(Looper.getMainLooper()).idle();
    // After the scroll, the marker's bottom must sit at or above the top of the daily card's
    // parent panel, so the panel does not cover it.
    View marker = home.findViewById(R.id.zz_world_match);
    int[] at = new int[2], panelAt = new int[2];
    marker.getLocationInWindow(at);
    ((View) home.findViewById(R.id.zz_home_daily_card).getParent()).getLocationInWindow(panelAt);
    assertTrue("the marker ends at " + (at[1] + marker.getHeight()) + ", the bottom panel starts at " + panelAt[1],
        at[1] + marker.getHeight() <= panelAt[1]);

    // The touch goes through the activity at the marker's centre in window coordinates, so it
    // reaches whatever view is on top at that point, not just the marker's listener.
    float x = at[0] + marker.getWidth() / 2f, y = at[1] + marker.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a single tap.
    home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    home.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the marker's highlight delay
    assertEquals(ZzMatchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void nextItemThenChooseOpensAlbum() throws Exception {
    loginWithBaby("13800138201");
    ZzMatchActivity match = openLoaded();
    // The first item must carry the title checked here. Next moves to the following item, and
    // choose opens it as the album route with its card serialized as JSON in the item extra.
    assertEquals("晚安小月亮", text(match.rootView, R.id.zz_match_content_title));
    assertEquals(View.VISIBLE, match.findViewById(R.id.zz_match_suggestion_0).getVisibility());

    match.findViewById(R.id.zz_match_next).performClick();
    assertEquals("恐龙大冒险", text(match.rootView, R.id.zz_match_content_title));
    match.findViewById(R.id.zz_match_choose).performClick();

    Intent started = shadowOf(match).getNextStartedActivity();
    assertEquals("album", started.getStringExtra("route"));
    assertEquals("a1002", new Gson().fromJson(started.getStringExtra("item"), RecommendCard.class).id);
  }

  static java.util.List<String> ids(ZzMatchActivity match) {
    java.util.List<String> out = new java.util.ArrayList<>();
    // Collects the ids of the current feed items in order from the activity's state.
    for (RecommendCard card : match.state.items) out.add(card.id);
    return out;
  }

  @Test
  public void preferencesAndBedtimeLevelFilterTheFeed() throws Exception {
    loginWithBaby("13800138202");
    ZzMatchActivity match = openLoaded();
    match.findViewById(R.id.zz_match_preferences).performClick();
    android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.view.ViewGroup) sheet.findViewById(R.id.zz_match_pref_type_options)).getChildAt(2).performClick();
    sheet.findViewById(R.id.zz_match_apply).performClick();
    idleUntil(() -> !match.loading);
    assertEquals(java.util.List.of("d2001", "d2002", "d2003"), ids(match));

    // The intent_1 chip must switch the type to audio and narrow the feed to two items.
    match.findViewById(R.id.zz_match_intent_1).performClick();
    idleUntil(() -> !match.loading);
    assertEquals("audio", match.state.type);
    assertEquals(java.util.List.of("a1001", "a1004"), ids(match));
  }

  @Test
  public void pastTheLastItemIsExhaustedAndRestartBeginsAgain() throws Exception {
    // Runs without a login. One next per item moves past the last item, which shows the exhausted
    // status with a restart label; restart reloads from the first item.
    ZzMatchActivity match = openLoaded();
    for (int i = 0; i < match.state.items.size(); i++) match.findViewById(R.id.zz_match_next).performClick();
    assertEquals(View.VISIBLE, match.findViewById(R.id.zz_match_status).getVisibility());
    assertEquals(match.getString(R.string.zz_match_exhausted), text(match.rootView, R.id.zz_match_status_title));
    assertEquals(match.getString(R.string.zz_match_restart), text(match.rootView, R.id.zz_match_retry));

    match.findViewById(R.id.zz_match_retry).performClick();
    idleUntil(() -> !match.loading);
    assertEquals("晚安小月亮", text(match.rootView, R.id.zz_match_content_title));
  }

  @Test
  public void failedLoadShowsErrorAndRetryLoads() throws Exception {
    // The server is stopped before the screen opens, so the first load fails and the error status
    // shows.
    server.ZanzanStubServer.stop();
    ZzMatchActivity match = openLoaded();
    assertEquals(match.getString(R.string.zz_match_error), text(match.rootView, R.id.zz_match_status_title));
    // start(0) returns the port the new server listens on, and the API host property is pointed at
    // it so the retry reaches that server.
    System.setProperty(com.tormevex.base.http.ApiHost.PROPERTY, "http://127.0.0.1:" + server.ZanzanStubServer.start(0));
    match.findViewById(R.id.zz_match_retry).performClick();
    idleUntil(() -> !match.loading);
    assertEquals(View.VISIBLE, match.findViewById(R.id.zz_match_feature).getVisibility());
    assertEquals(7, match.state.items.size());
  }

  @Test
  public void fullFeedListsEveryItemAndBackClosesItFirst() throws Exception {
    ZzMatchActivity match = openLoaded();
    // The full feed must list all seven items with its more control hidden; the item found by its
    // title opens with that card's id in the extra.
    match.findViewById(R.id.zz_match_all).performClick();
    assertEquals(7, match.adapter.getItemCount());
    assertEquals(View.GONE, match.feedView.findViewById(R.id.zz_match_feed_more).getVisibility());
    androidx.recyclerview.widget.RecyclerView feed = match.feedView.findViewById(R.id.zz_match_feed_list);
    CategorySearchJobTest.itemWith(feed, "公主与小龙").performClick();
    assertEquals("d2003", new Gson().fromJson(shadowOf(match).getNextStartedActivity().getStringExtra("item"), RecommendCard.class).id);

    // Back with the feed open must only hide the feed, leaving the activity running.
    match.onBackPressed();
    assertEquals(View.GONE, match.feedView.getVisibility());
    org.junit.Assert.assertFalse(match.isFinishing());
  }
}
