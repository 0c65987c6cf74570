/*
 * Walks through the VIP centre and membership purchase under Robolectric against the stub server,
 * whose orders stay unpaid unless StandInPayments.markPaid is called. vipCentreFromMine opens the
 * centre from the mine page and waits for the non-member title. orderFromVipCentre moves from the
 * centre to the buy screen, ticks the agreement, confirms the payment sheet, and waits for a
 * pending order id. The tests then fire PayCallbackManager.notifySuccess and check that
 * UserConfig.VIP_FLAG, the pending order id and the dialogs follow the backend's paid state.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static com.bravavia.zanzan.ui.SettingsJobTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.UserConfig;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.StandInPayments;

/** The VIP centre and buying a membership (the stand-in leaves orders unpaid), from the app's start. */
public class VipJobTest extends BackendTestBase {

  /**
   * Returns the controller so a test can later drive pause and resume. The wait ends only when
   * statusText shows the non-member title, so the logged-in account must not be a member.
   */
  static ActivityController<ZzVipCenterActivity> vipCentreFromMine() throws InterruptedException {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    // One second of clock lets the mine page finish its startup work before the VIP entry is
    // clicked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    mine.findViewById(R.id.profile_vip).performClick();
    ActivityController<ZzVipCenterActivity> opened = Robolectric.buildActivity(ZzVipCenterActivity.class, shadowOf(mine).getNextStartedActivity()).setup();
    ZzVipCenterActivity centre = opened.get();
    idleUntil(() -> centre.getString(R.string.vip_center_non_member_title).contentEquals(centre.statusText.getText()));
    return opened;
  }

  static ZzVipCenterActivity openVipCentreFromMine() throws InterruptedException {
    return vipCentreFromMine().get();
  }

  /** From the VIP centre: open/renew, tick the agreement, buy, pick Alipay in the sheet and confirm; returns the order id saved. */
  static ZzBuyMemberActivity orderFromVipCentre(ZzVipCenterActivity centre) throws InterruptedException {
    // The started intent is popped and used to build the buy screen. plans.size() reaching 3 shows
    // the plan list has arrived.
    centre.renewButton.performClick();
    ZzBuyMemberActivity buy = start(ZzBuyMemberActivity.class, shadowOf(centre).getNextStartedActivity());
    idleUntil(() -> buy.plans.size() == 3);
    ((CheckBox) buy.findViewById(R.id.cb_member_agreement)).setChecked(true);
    buy.buyButton.performClick();
    idleUntil(() -> buy.sheetDialog != null && buy.sheetDialog.isShowing());
    // In the sheet, one payment row is visible and the other is hidden, and the confirm click goes
    // through with the visible one.
    assertEquals(View.VISIBLE, buy.alipayRow.getVisibility());
    assertEquals(View.GONE, buy.wechatRow.getVisibility());
    buy.sheetConfirm.performClick();
    // Returns once getPendingOrderId is non-empty, which means an order was created.
    idleUntil(() -> !buy.getPendingOrderId().isEmpty());
    return buy;
  }

  @Test
  public void vipCentreShowsNonMemberRestoresNothingAndListsRecords() throws Exception {
    loginWithBaby("13800138401");
    ActivityController<ZzVipCenterActivity> opened = vipCentreFromMine();
    ZzVipCenterActivity centre = opened.get();
    assertEquals(View.GONE, centre.findViewById(R.id.vip_mock_service).getVisibility());

    centre.findViewById(R.id.vip_restore_entry).performClick();
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    // Restoring without an active membership shows a dialog containing the inactive message. The
    // dialog is dismissed so that later lookups see only new dialogs.
    assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), centre.getString(R.string.zz_vip_restore_inactive)) != null);
    ShadowDialog.getLatestDialog().dismiss();

    orderFromVipCentre(centre);
    opened.pause().resume();   // back from buying
    centre.findViewById(R.id.vip_recharge_entry).performClick();
    // The single order placed above appears as one record, so the empty view is hidden.
    idleUntil(() -> centre.records.size() == 1);
    assertEquals(View.GONE, centre.emptyView.getVisibility());
  }

  @Test
  public void unpaidOrderIsPolledAndUserStaysNonVip() throws Exception {
    loginWithBaby("13800138402");
    ZzBuyMemberActivity buy = orderFromVipCentre(openVipCentreFromMine());
    String orderId = buy.getPendingOrderId();
    // Order ids from the stub server start with "ZZ".
    assertTrue(orderId.startsWith("ZZ"));

    pay.PayCallbackManager.getInstance(app()).notifySuccess();   // the SDK reports its side done; the backend decides
    // Polls for up to three rounds, each advancing the clock 3 s, sleeping 300 ms for the
    // background reply and idling again. It stops early once the pending toast appears.
    for (int i = 0; i < 3 && !buy.getString(R.string.buy_member_payment_pending).equals(ShadowToast.getTextOfLatestToast()); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(buy.getString(R.string.buy_member_payment_pending), ShadowToast.getTextOfLatestToast());
    // The unpaid order leaves the user non-VIP with submitting cleared, and the order id is kept
    // for a later recheck.
    assertFalse(UserConfig.VIP_FLAG);
    assertFalse(buy.submitting);
    assertEquals(orderId, buy.getPendingOrderId());
  }

  @Test
  public void paidOrderIsRecheckedAndMakesTheUserVip() throws Exception {
    loginWithBaby("13800138403");
    ZzBuyMemberActivity buy = orderFromVipCentre(openVipCentreFromMine());
    // markPaid must report success here, so the recheck triggered next finds the order paid.
    assertTrue(StandInPayments.markPaid(buy.getPendingOrderId()));

    pay.PayCallbackManager.getInstance(app()).notifySuccess();
    idleUntil(() -> UserConfig.VIP_FLAG && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    // A confirmed order clears the pending id.
    assertTrue(buy.getPendingOrderId().isEmpty());
    Dialog success = ShadowDialog.getLatestDialog();
    // bs_view in the success dialog starts the VIP centre, which must now show the member title
    // and badge.
    success.findViewById(R.id.bs_view).performClick();
    Intent centre = shadowOf(buy).getNextStartedActivity();
    ZzVipCenterActivity member = start(ZzVipCenterActivity.class, centre);
    idleUntil(() -> member.getString(R.string.vip_center_member_default_title).contentEquals(member.statusText.getText()));
    assertEquals(View.VISIBLE, member.findViewById(R.id.vip_member_badge).getVisibility());
  }

  @Test
  public void pendingOrderPaidMeanwhileIsConfirmedOnReturn() throws Exception {
    loginWithBaby("13800138404");
    ZzVipCenterActivity centre = openVipCentreFromMine();
    ZzBuyMemberActivity first = orderFromVipCentre(centre);
    String orderId = first.getPendingOrderId();
    // The first buy screen is finished with its order still pending, and the order is marked paid
    // only afterwards.
    first.finish();
    assertTrue(StandInPayments.markPaid(orderId));

    centre.renewButton.performClick();
    ZzBuyMemberActivity again = start(ZzBuyMemberActivity.class, shadowOf(centre).getNextStartedActivity());
    // 700 ms of clock lets the new buy screen's delayed startup work run before polling begins.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    idleUntil(() -> UserConfig.VIP_FLAG && again.getPendingOrderId().isEmpty());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void buyingNeedsALoginAndTheAgreement() throws Exception {
    // Without a login, the goods are hidden and the state view offers a login action that opens
    // ZzLoginActivity.
    ZzBuyMemberActivity out = start(ZzBuyMemberActivity.class, new Intent(app(), ZzBuyMemberActivity.class));
    assertEquals(View.GONE, out.goodsContainer.getVisibility());
    withText(out.stateView, out.getString(R.string.zz_member_login_action)).performClick();
    assertEquals(ZzLoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

    loginWithBaby("13800138405");
    ZzBuyMemberActivity buy = start(ZzBuyMemberActivity.class, new Intent(app(), ZzBuyMemberActivity.class));
    idleUntil(() -> buy.plans.size() == 3);
    buy.buyButton.performClick();
    // Buying without ticking the agreement only shows a toast, and no payment sheet is created.
    assertEquals(buy.getString(R.string.buy_member_agreement_required), ShadowToast.getTextOfLatestToast());
    assertTrue(buy.sheetDialog == null);
  }
}
