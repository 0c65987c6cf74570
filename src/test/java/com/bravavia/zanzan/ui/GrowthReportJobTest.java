/*
 * Walks the growth report and the growth centre the way a user reaches them. openReportFromMine
 * opens the Mine route of ZzWorldActivity, taps its records card, checks that the captured intent
 * targets ZzReportActivity, and starts that activity from the intent. The report test clicks each
 * of the five period segments in turn, waits for that period's report to load, then shares it and
 * checks the chooser, the send intent and the cached image file. The failure test stops the stub
 * server so the report cannot load, checks that sharing is refused, then restarts the server and
 * retries by tapping the range text. The centre test checks the shown experience and the two
 * screens its buttons start.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static com.bravavia.zanzan.ui.WorldAtlasJobTest.earnStoryExp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.http.ApiHost;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** The growth report over its five periods with sharing, and the growth centre, from the app's start. */
public class GrowthReportJobTest extends BackendTestBase {

  /** Opens Mine and taps its growth-records card, as the user does. */
  static ZzReportActivity openReportFromMine() {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    // The one-second idle lets the Mine page finish its posted setup before its card is tapped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    mine.findViewById(R.id.profile_records).performClick();
    // Robolectric records the started intent rather than launching it, so the report activity is
    // built from that same intent and receives whatever extras the card put on it.
    Intent opened = shadowOf(mine).getNextStartedActivity();
    assertEquals(ZzReportActivity.class.getName(), opened.getComponent().getClassName());
    return start(ZzReportActivity.class, opened);
  }

  @Test
  public void reportShowsFivePeriodsAndSharesItsImage() throws Exception {
    // The experience seeded here is what produces the expected "1集" finish count in every period.
    earnStoryExp(loginWithBaby("13800138201"), 2);
    ZzReportActivity report = openReportFromMine();
    int[] segments = {R.id.seg_week, R.id.seg_month, R.id.seg_quarter, R.id.seg_year, R.id.seg_hist};
    String[] words = {"本周", "本月", "本季度", "本年", "累计"};
    for (int i = 0; i < segments.length; i++) {
      // A copy of i is needed because the lambda below can only capture an effectively final
      // variable.
      int period = i;
      assertEquals(words[i], ((TextView) report.findViewById(segments[i])).getText().toString());
      report.findViewById(segments[i]).performClick();
      // All three conditions must hold, so an earlier period's report or a load still in flight
      // does not pass the wait.
      idleUntil(() -> report.hasCurrentReport() && !report.loading && report.selectedPeriod == period);
      // The optional "date ~ " group lets the range text be either a span of two dates or a single
      // date.
      assertTrue(report.rangeText.getText().toString(), report.rangeText.getText().toString().matches("统计区间 · (\\d{4}-\\d\\d-\\d\\d ~ )?\\d{4}-\\d\\d-\\d\\d"));
      assertEquals("1集", report.finishText.getText().toString());
      // Each advice title must end with the label at the same index, so the segment order here
      // must match the order of PERIOD_LABELS.
      assertTrue(report.adviceTitle.getText().toString().endsWith(ZzReportActivity.PERIOD_LABELS[i]));
    }

    report.findViewById(R.id.btn_share).performClick();
    Intent chooser = shadowOf(report).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.bravavia.zanzan.fileprovider", image.getAuthority());
    // The shared file is looked up under cache/share by the URI's last path segment; a non-zero
    // length shows the image was actually written.
    File written = new File(new File(app().getCacheDir(), "share"), image.getLastPathSegment());
    assertTrue(written.length() > 0);
  }

  @Test
  public void failedReportIsNotSharedAndTappingRangeRetries() throws Exception {
    loginWithBaby("13800138202");
    ZanzanStubServer.stop();
    ZzReportActivity report = openReportFromMine();
    // The range text showing the sync-failed string is the signal that the failed load has
    // finished.
    idleUntil(() -> report.getString(R.string.zz_report_sync_failed).contentEquals(report.rangeText.getText()));

    report.findViewById(R.id.btn_share).performClick();
    assertEquals("报告还没准备好", ShadowToast.getTextOfLatestToast());
    // No activity was started, so the share was refused before any chooser was built.
    assertNull(shadowOf(report).getNextStartedActivity());

    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + ZanzanStubServer.start(0));
    // The account logs in again against the restarted server before the retry.
    loginWithBaby("13800138202");
    report.rangeText.performClick();
    idleUntil(report::hasCurrentReport);
    // This account earned no experience, so the reloaded report counts zero.
    assertEquals("0集", report.finishText.getText().toString());
  }

  @Test
  public void growthCentreShowsExpAndLeadsToWaysAndStories() throws Exception {
    earnStoryExp(loginWithBaby("13800138203"), 2);
    ZzGrowthCenterActivity centre = start(ZzGrowthCenterActivity.class, new Intent(app(), ZzGrowthCenterActivity.class));
    // The expected text is zz_gc_value formatted with 10, the experience the seeding above should
    // leave.
    String exp = centre.getString(R.string.zz_gc_value, 10);
    idleUntil(() -> exp.contentEquals(((TextView) centre.findViewById(R.id.gc_exp)).getText()));

    centre.findViewById(R.id.gc_ways).performClick();
    assertEquals(ZzGrowthExperienceActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    centre.findViewById(R.id.gc_explore_story).performClick();
    Intent story = shadowOf(centre).getNextStartedActivity();
    assertEquals(ZzWorldActivity.class.getName(), story.getComponent().getClassName());
    // The explore button reuses ZzWorldActivity and selects the story page through the "route"
    // extra.
    assertEquals("story", story.getStringExtra("route"));
  }
}
