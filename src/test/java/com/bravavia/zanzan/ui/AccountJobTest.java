package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.SuperDataMan;
import login.LoginManager;
import login.UserProfileMan;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** A8 managing babies, A10 changing the bound phone, A11 cancelling the account, A14 revoking consent, from the app's start. */
public class AccountJobTest extends BackendTestBase {
  @After
  public void endSyncs() throws InterruptedException { finishSyncs(); }

  static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static Intent intent(Class<?> type) { return new Intent(ApplicationProvider.getApplicationContext(), type); }

  static String nextScreen(Activity from) { return shadowOf(from).getNextStartedActivity().getComponent().getClassName(); }

  /** The row of the baby list at this position, laid out as the user sees it. */
  static ZzBabyManageActivity.BabyViewHolder row(ZzBabyManageActivity screen, int position) {
    RecyclerView list = screen.recyclerView;
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return (ZzBabyManageActivity.BabyViewHolder) list.findViewHolderForAdapterPosition(position);
  }

  /** Taps the positive button of the dialog on screen. */
  static void confirm() {
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
  }

  @Test
  public void babiesListAddSwitchAndEdit() throws Exception {
    String first = loginWithBaby("13500135001");
    ZzBabyManageActivity screen = open(ZzBabyManageActivity.class, intent(ZzBabyManageActivity.class));
    idleUntil(() -> screen.babies.size() == 1);
    screen.addButton.performClick();
    screen.nameInput.setText("果果");
    ((GridLayout) screen.findViewById(R.id.baby_ages)).getChildAt(0).performClick();
    screen.addButton.performClick();
    idleUntil(() -> !screen.editing && screen.babies.size() == 2);
    assertEquals(screen.getString(R.string.zz_baby_saved), ShadowToast.getTextOfLatestToast());
    int added = "果果".equals(screen.babies.get(0).name) ? 0 : 1;
    String second = screen.babies.get(added).babyId;
    assertEquals(screen.ageChoices[0], screen.babies.get(added).ageTier);

    row(screen, added).pickButton.performClick();
    idleUntil(() -> !screen.saving);
    assertEquals(second, SessionManager.getBabyId());
    Reply current = new Reply();
    ZanzanApiClient.getInstance().fetchCurrentBaby(SessionManager.getUserId(), current);
    assertEquals(second, ((ApiResponse) await(current).data).curBabyId);
    assertFalse(row(screen, added).pickButton.isEnabled());

    row(screen, 1 - added).editButton.performClick();
    Intent edit = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzBabyProfileActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(first, edit.getStringExtra(ZzBabyProfileActivity.EXTRA_BABY_ID));
  }

  @Test
  public void babyFormNeedsNameAndAgeAndSignedOutGoesToLogin() throws Exception {
    loginWithBaby("13500135002");
    ZzBabyManageActivity screen = open(ZzBabyManageActivity.class, intent(ZzBabyManageActivity.class));
    screen.addButton.performClick();
    screen.addButton.performClick();
    assertEquals(screen.getString(R.string.zz_baby_required), screen.nameInput.getError().toString());
    screen.nameInput.setText("果果");
    screen.addButton.performClick();
    assertEquals(screen.getString(R.string.zz_baby_age_required), screen.statusView.getText().toString());
    assertTrue(screen.editing && !screen.saving);

    LoginManager.getInstance().logout();
    SessionManager.clearSession();
    ZzBabyManageActivity signedOut = open(ZzBabyManageActivity.class, intent(ZzBabyManageActivity.class));
    assertEquals(signedOut.getString(R.string.zz_baby_login), signedOut.statusView.getText().toString());
    signedOut.addButton.performClick();
    assertEquals(ZzLoginActivity.class.getName(), nextScreen(signedOut));
  }

  static ZzChangeBindPhoneActivity changePhone(String oldPhone) {
    return open(ZzChangeBindPhoneActivity.class, intent(ZzChangeBindPhoneActivity.class).putExtra(ZzChangeBindPhoneActivity.EXTRA_PHONE, oldPhone));
  }

  /** Sends both codes from the screen, types them with the new phone and submits. */
  static void fillAndSubmit(ZzChangeBindPhoneActivity screen, String oldPhone, String newPhone, boolean wrongNewCode) throws InterruptedException {
    screen.oldCodeButton.performClick();
    idleUntil(() -> screen.oldCodeTimer != null);
    screen.newPhoneEdit.setText(newPhone);
    screen.newCodeButton.performClick();
    idleUntil(() -> screen.newCodeTimer != null);
    String newCode = ZanzanStubServer.smsCode(newPhone);
    screen.oldCodeEdit.setText(ZanzanStubServer.smsCode(oldPhone));
    screen.newCodeEdit.setText(wrongNewCode ? (newCode.equals("000000") ? "111111" : "000000") : newCode);
    screen.submitButton.performClick();
    idleUntil(() -> !screen.submitting || screen.isFinishing());
  }

  @Test
  public void changesTheBoundPhoneAndTheNewPhoneLogsIn() throws Exception {
    acceptConsent();
    String userId = login("13500135003");
    ZzChangeBindPhoneActivity screen = changePhone("13500135003");
    fillAndSubmit(screen, "13500135003", "13500135004", false);
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("13500135004", shadowOf(screen).getResultIntent().getStringExtra(ZzChangeBindPhoneActivity.EXTRA_PHONE));
    assertEquals("13500135004", SuperDataMan.getPref("gdn_mobile", ""));
    LoginManager.getInstance().logout();
    assertEquals(userId, login("13500135004"));
  }

  @Test
  public void changePhoneRefusesBadOldSameOrTakenPhoneAndWrongCode() throws Exception {
    assertTrue(changePhone("12345").isFinishing());
    assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.account_old_phone_invalid), ShadowToast.getTextOfLatestToast());

    acceptConsent();
    login("13500135006");
    LoginManager.getInstance().logout();
    login("13500135005");
    ZzChangeBindPhoneActivity screen = changePhone("13500135005");
    screen.newPhoneEdit.setText("13500135005");
    screen.newCodeButton.performClick();
    assertEquals(screen.getString(R.string.account_phone_same), ShadowToast.getTextOfLatestToast());

    fillAndSubmit(screen, "13500135005", "13500135007", true);
    assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());

    ZzChangeBindPhoneActivity taken = changePhone("13500135005");
    fillAndSubmit(taken, "13500135005", "13500135006", false);
    assertEquals(taken.getString(R.string.account_phone_conflict_message), ((CustomDialog) ShadowDialog.getLatestDialog()).message.toString());
    assertFalse(taken.isFinishing());
  }

  @Test
  public void cancelsTheAccountAndLogsOutToLogin() throws Exception {
    String userId = loginWithBaby("13500135008");
    ZzCancelAccountActivity screen = open(ZzCancelAccountActivity.class, intent(ZzCancelAccountActivity.class));
    screen.cancelButton.performClick();
    confirm();
    idleUntil(screen::isFinishing);
    assertEquals(screen.getString(R.string.account_cancel_success), ShadowToast.getTextOfLatestToast());
    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzLoginActivity.class.getName(), next.getComponent().getClassName());
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertFalse(LoginManager.getInstance().isLoggedIn());
    assertEquals("", SessionManager.getUserId());
    assertNotEquals(userId, login("13500135008"));
  }

  @Test
  public void cancelWithoutLoginGoesToLogin() {
    ZzCancelAccountActivity screen = open(ZzCancelAccountActivity.class, intent(ZzCancelAccountActivity.class));
    screen.cancelButton.performClick();
    confirm();
    assertEquals(screen.getString(R.string.account_not_logged_in), ShadowToast.getTextOfLatestToast());
    assertEquals(ZzLoginActivity.class.getName(), nextScreen(screen));
  }

  @Test
  public void revokingConsentLogsOutAndTheSplashAsksAgain() throws Exception {
    loginWithBaby("13500135009");
    UserProfileMan.getInstance().markProfileDone();
    ZzSettingsActivity settings = open(ZzSettingsActivity.class, intent(ZzSettingsActivity.class));
    settings.findViewById(R.id.row_revoke_privacy_consent).performClick();
    confirm();
    assertTrue(SuperDataMan.getPref("isShowAgreement", false));
    assertFalse(LoginManager.getInstance().isLoggedIn() || UserProfileMan.getInstance().isProfileDone());
    assertEquals("", SessionManager.getUserId());
    Intent next = shadowOf(settings).getNextStartedActivity();
    assertEquals(ZzSplashActivity.class.getName(), next.getComponent().getClassName());
    ZzSplashActivity splash = open(ZzSplashActivity.class, next);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    assertTrue(splash.agreementDialog.isShowing());
  }
}
