/*
 * Drives the screen that lists ways to earn experience, from login through the adapter's parsed
 * data. The first test logs in a baby account, opens ZzGrowthExperienceActivity and waits until
 * the list is visible before reading adapter.items. The second test stops the stub server first,
 * waits for the retry view, then restarts the server and taps retry. The third test calls
 * GrowthExperienceAdapter.parseItems directly on hand-built maps to pin which server entries are
 * accepted.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.http.ApiHost;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import server.ZanzanStubServer;

/** The ways to earn experience, from the app's start against the backend stand-in. */
public class GrowthExperienceJobTest extends BackendTestBase {

  @Test
  public void listsWaysToEarnExperience() throws Exception {
    loginWithBaby("13800138021");
    ZzGrowthExperienceActivity screen = open(ZzGrowthExperienceActivity.class);
    // Waiting on the list's visibility, rather than a fixed delay, ensures adapter.items is read
    // only after the load has filled it.
    idleUntil(() -> screen.findViewById(R.id.growth_experience_list).getVisibility() == View.VISIBLE);

    List<GrowthExperienceAdapter.ExperienceItem> ways = screen.adapter.items;
    // The stub server serves three ways; the third is expected to carry the question icon and 20
    // points.
    assertEquals(3, ways.size());
    assertEquals("听完一个故事", ways.get(0).label);
    assertEquals(5, ways.get(0).points);
    assertEquals(R.drawable.zz_gc_question, ways.get(2).iconRes);
    assertEquals(20, ways.get(2).points);
  }

  @Test
  public void failedLoadShowsRetryThatReloads() throws Exception {
    loginWithBaby("13800138022");
    // Stopping the server before the screen opens makes its first load fail, so the failed state
    // and retry view appear.
    ZanzanStubServer.stop();
    ZzGrowthExperienceActivity screen = open(ZzGrowthExperienceActivity.class);
    View retry = screen.findViewById(R.id.growth_ways_retry);
    idleUntil(() -> retry.getVisibility() == View.VISIBLE);
    assertEquals(screen.getString(R.string.zz_ways_failed_title),
        ((TextView) screen.findViewById(R.id.zz_ways_state_title)).getText().toString());

    // Port 0 lets the restarted server take any free port; the returned port goes into
    // ApiHost.PROPERTY so the retry reaches the new server, which is why this must come before the
    // click.
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + ZanzanStubServer.start(0));
    retry.performClick();
    idleUntil(() -> screen.findViewById(R.id.growth_experience_list).getVisibility() == View.VISIBLE);
    assertEquals(3, screen.adapter.getItemCount());
  }

  @Test
  public void malformedOrFractionalRewardRejectsTheList() {
    // exp is a whole-valued double here (5.0), and the label has surrounding spaces; the asserts
    // below show both are accepted, giving points 5 and a trimmed label.
    Map<String, Object> ok = Map.of("actionKey", "story", "label", " 听故事 ", "exp", 5.0);
    List<GrowthExperienceAdapter.ExperienceItem> parsed = GrowthExperienceAdapter.parseItems(List.of(ok, Map.of("actionKey", "new", "label", "新方式", "exp", 0)));
    assertEquals("听故事", parsed.get(0).label);
    assertEquals(5, parsed.get(0).points);
    // The entry with key "new" and exp 0 is still accepted and gets the zz_gc_level_1 icon.
    assertEquals(R.drawable.zz_gc_level_1, parsed.get(1).iconRes);
    // A single bad entry (fractional 5.5) makes parseItems return null for the whole list, even
    // though the first entry is valid.
    assertNull(GrowthExperienceAdapter.parseItems(List.of(ok, Map.of("actionKey", "watch", "label", "看动画", "exp", 5.5))));
    assertNull(GrowthExperienceAdapter.parseItems(List.of(Map.of("actionKey", "watch", "label", "看动画", "exp", -1))));
    // A negative reward and a blank label are rejected the same way, with null rather than a
    // shorter list.
    assertNull(GrowthExperienceAdapter.parseItems(List.of(Map.of("actionKey", "watch", "label", "  ", "exp", 5))));
  }
}
