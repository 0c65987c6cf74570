/*
 * Drives the audio and English home tabs under Robolectric against the stub server. host() mounts
 * a fragment in a freshly set-up ZzHomeActivity's container, and started() drains that activity's
 * queue of started intents until one targets the expected screen. Each test waits with idleUntil
 * for text that comes from server data, clicks views found by text or id, and checks the extras on
 * the launched intent. The failure tests stop ZanzanStubServer before hosting. The retry test then
 * restarts the server on a free port and points ApiHost.PROPERTY at it before clicking retry, so
 * the retry reaches a live server.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.CategorySearchJobTest.clickableWith;
import static com.bravavia.zanzan.ui.CategorySearchJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ZanzanStubServer;

/** The audio and English tab fragments, hosted in home's fragment container above the floating audio bar. */
public class TabFragmentsJobTest extends BackendTestBase {

  /**
   * commitNow replaces the container synchronously, so tab.getView() exists when this returns. The
   * main looper is then idled so that work the fragment posted while starting runs before the
   * caller begins polling.
   */
  static ZzHomeActivity host(Fragment tab) {
    ZzHomeActivity home = Robolectric.buildActivity(ZzHomeActivity.class,
        new Intent(ApplicationProvider.getApplicationContext(), ZzHomeActivity.class)).setup().get();
    home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, tab).commitNow();
    shadowOf(Looper.getMainLooper()).idle();
    return home;
  }

  /**
   * Pops intents in start order and discards those for other screens, so an earlier launch of some
   * other activity does not fail the check. It throws once the queue is empty. Popped intents are
   * gone, so two calls for the same screen need two launches.
   */
  static Intent started(ZzHomeActivity home, Class<?> screen) {
    Intent next;
    while ((next = shadowOf(home).getNextStartedActivity()) != null)
      if (next.getComponent().getClassName().equals(screen.getName())) return next;
    throw new AssertionError(screen.getSimpleName() + " not started");
  }

  @Test
  public void audioTabRanksAlbumsAndOpensPlayerAndCategory() throws Exception {
    loginWithBaby("13800138251");
    ZzAudioTabFragment tab = new ZzAudioTabFragment();
    ZzHomeActivity home = host(tab);
    // Clicks are only possible after this title appears, because the album rows are built from the
    // server's response.
    idleUntil(() -> texts(tab.getView()).contains("晚安小月亮"));

    clickableWith(tab.getView(), "恐龙大冒险").performClick();
    assertEquals("a1002", started(home, ZzAudioPlayerActivity.class).getStringExtra("albumId"));
    // The category is found by its string resource rather than a literal, and its click must start
    // the more screen with code "bedtime".
    clickableWith(tab.getView(), tab.getString(R.string.audio_cat_bedtime)).performClick();
    assertEquals("bedtime", started(home, ZzHomeMoreActivity.class).getStringExtra("code"));
  }

  @Test
  public void audioTabFailureOffersRetryThatLoads() throws Exception {
    // With the server stopped before hosting, the first load fails and the fragment shows its
    // retry label.
    ZanzanStubServer.stop();
    ZzAudioTabFragment tab = new ZzAudioTabFragment();
    host(tab);
    String retry = tab.getString(R.string.zz_page_state_retry);
    idleUntil(() -> texts(tab.getView()).contains(retry));
    // start(0) lets the stub pick a free port. The returned port is written into ApiHost.PROPERTY
    // so the retry request reaches the restarted server.
    System.setProperty(com.tormevex.base.http.ApiHost.PROPERTY, "http://127.0.0.1:" + ZanzanStubServer.start(0));
    clickableWith(tab.getView(), retry).performClick();
    idleUntil(() -> texts(tab.getView()).contains("晚安小月亮"));
  }

  @Test
  public void englishTabPanelsCardsOpenPlayersAndMore() throws Exception {
    loginWithBaby("13800138252");
    ZzEnglishTabFragment tab = new ZzEnglishTabFragment();
    ZzHomeActivity home = host(tab);
    idleUntil(() -> texts(tab.getView()).contains("Hello Zanzan 英语儿歌") && texts(tab.getView()).contains("Zanzan Phonics"));
    List<String> shown = texts(tab.getView());
    // shown.toString() is the failure message, so a mismatch prints every text found in the tab.
    assertTrue(shown.toString(), shown.contains("🎬 英语课程") && shown.contains("🎬 英语儿歌"));

    clickableWith(tab.getView(), "Zanzan Phonics").performClick();
    assertEquals("d2002", started(home, ZzPlayerActivity.class).getStringExtra("dramaId"));
    clickableWith(tab.getView(), "Hello Zanzan 英语儿歌").performClick();
    assertEquals("a1003", started(home, ZzAudioPlayerActivity.class).getStringExtra("albumId"));
    // The English songs "more" entry is located by its id rather than by text.
    tab.getView().findViewById(R.id.eng_song).performClick();
    assertEquals("engSong", started(home, ZzHomeMoreActivity.class).getStringExtra("code"));
  }

  @Test
  public void englishTabWithoutServerDropsItsSkeleton() throws Exception {
    ZanzanStubServer.stop();
    ZzEnglishTabFragment tab = new ZzEnglishTabFragment();
    host(tab);
    View panels = tab.getView().findViewById(R.id.eng_panels);
    // Polls visibility because the failed load hides the panel container. The child count of 0
    // then shows that the placeholder children were removed, not only hidden.
    idleUntil(() -> panels.getVisibility() == View.GONE);
    assertEquals(0, ((android.view.ViewGroup) panels).getChildCount());
  }
}
