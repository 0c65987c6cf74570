/*
 * Checks both logging paths for one screen. Opening the growth report through Mine writes exactly
 * one page-view row, keyed by the session user and holding the baby id, in BehaviorLogDatabase. An
 * event sent through BehaviourLogUtils is then polled for until it reaches ZanzanStubServer's
 * stats logs, where its JSON is checked for the value and for the screen's class name.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.SessionManager;
import com.tormevex.base.util.BehaviourLogUtils;
import java.util.List;
import org.junit.Test;
import server.ZanzanStubServer;

/** H3: a screen's behaviour row in BehaviorLogDatabase, and a stats record uploaded to the stats host after consent. */
public class StatsJobTest extends BackendTestBase {

  @Test
  public void behaviourIsLoggedAndStatsReachTheStatsHost() throws Exception {
    String babyId = loginWithBaby("13800138801");
    ZzReportActivity report = GrowthReportJobTest.openReportFromMine();
    // Only the page-view rows for the current session user are read.
    List<BehaviorLogDatabase.BehaviorLog> views = BehaviorLogDatabase.getInstance(report)
        .queryByUserIdAndOperateType(SessionManager.getUserId(), BehaviorLogDatabase.TYPE_PAGE_VIEW, 0, 10);
    assertEquals(1, views.size());
    assertEquals("growth_report", views.get(0).target);
    // The row's content is the baby whose report was opened.
    assertEquals(babyId, views.get(0).content);

    BehaviourLogUtils.sendBehaviourLog(report, "growth_report_open", "week");
    // Delivery is asynchronous, so the test polls the server log for the event name before
    // inspecting it.
    idleUntil(() -> ZanzanStubServer.statLogs().stream().anyMatch(l -> l.contains("growth_report_open")));
    String log = ZanzanStubServer.statLogs().stream().filter(l -> l.contains("growth_report_open")).findFirst().get();
    // resId holds the sending activity's simple class name.
    assertTrue(log, log.contains("\"value\":\"week\"") && log.contains("\"resId\":\"ZzReportActivity\""));
  }
}
