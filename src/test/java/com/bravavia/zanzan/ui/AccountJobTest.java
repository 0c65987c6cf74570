/*
 * Drives the account screens through their real views against the stub backend: managing babies,
 * changing the bound phone, cancelling the account and revoking consent. The helpers open a screen
 * and run the main looper, tap a view only after confirming it is fully on screen, locate baby
 * list rows by name, and press a dialog's positive button. finishSyncs runs after each test. Most
 * checks go back to the server with ZanzanApiClient or read SessionManager, so a result shown only
 * in the UI is not enough to pass.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BabyListResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.SuperDataMan;
import login.LoginManager;
import login.UserProfileMan;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** Managing babies, changing the bound phone, cancelling the account, revoking consent, from the app's start. */
public class AccountJobTest extends BackendTestBase {
  @After
  public void endSyncs() throws InterruptedException { finishSyncs(); }

  static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static Intent intent(Class<?> type) { return new Intent(ApplicationProvider.getApplicationContext(), type); }

  /**
   * Consumes the next started intent and returns its class name.
   */
  static String nextScreen(Activity from) { return shadowOf(from).getNextStartedActivity().getComponent().getClassName(); }

  /** The view, after the screen is laid out, whole on the screen (not hidden, clipped or pushed below it). */
  static <V extends View> V onScreen(V view) {
    // The short idle lets a pending layout finish first. The visible rect's height must equal the
    // view's full height, so a view that is clipped or pushed below the screen fails.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    Rect seen = new Rect();
    assertTrue(view + " is not on the screen", view.isShown() && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight());
    return view;
  }

  static void tap(View view) { onScreen(view).performClick(); }

  /** The row of the baby list showing this name, as laid out on the screen. */
  static ZzBabyManageActivity.BabyViewHolder row(ZzBabyManageActivity screen, String name) {
    // The name must be in the list; the search starts from position 0 and does not stop at the end
    // of the list.
    int position = 0;
    while (!name.equals(screen.babies.get(position).name)) position++;
    // Laying out the list first is needed because findViewHolderForAdapterPosition gives null for
    // rows that have not been laid out.
    onScreen(screen.recyclerView);
    return (ZzBabyManageActivity.BabyViewHolder) screen.recyclerView.findViewHolderForAdapterPosition(position);
  }

  /** Taps the positive button of the dialog on screen. */
  static void confirm() {
    // android.R.id.button1 is the dialog's positive button.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void babiesListAddSwitchAndEdit() throws Exception {
    String first = loginWithBaby("13500135001");
    Reply onboarded = new Reply();   // onboarding stores the goals as a JSON array
    ZanzanApiClient.getInstance().saveOnboarding(first, "4-6", "[\"安全自护\",\"专注力\"]", "[]", "", "both", "零基础", "L1", 30, onboarded);
    await(onboarded);
    ZzBabyManageActivity screen = open(ZzBabyManageActivity.class, intent(ZzBabyManageActivity.class));
    idleUntil(() -> screen.babies.size() == 1);
    onScreen(row(screen, "豆豆").nameView);
    // The add form and its back button are hidden until add is tapped.
    assertFalse(screen.nameInput.isShown() || screen.findViewById(R.id.baby_back).isShown());
    for (String name : new String[] {"果果", "小雨"}) {
      // The count is taken on each pass, so each save must add exactly one baby.
      int before = screen.babies.size();
      // The first tap on add opens the form, and the second tap, after a name and age are chosen,
      // saves it.
      tap(screen.addButton);
      onScreen(screen.nameInput).setText(name);
      tap(((GridLayout) screen.findViewById(R.id.baby_ages)).getChildAt(0));
      tap(screen.addButton);
      idleUntil(() -> !screen.editing && screen.babies.size() == before + 1);
      assertEquals(screen.getString(R.string.zz_baby_saved), ShadowToast.getTextOfLatestToast());
    }
    onScreen(row(screen, "果果").nameView);
    ZzBabyManageActivity.BabyViewHolder added = row(screen, "小雨");
    // The row's subtitle shows the chosen age, which here is the first choice.
    assertEquals(screen.ageChoices[0], added.subView.getText().toString());
    String second = screen.babies.stream().filter(b -> "小雨".equals(b.name)).findFirst().get().babyId;

    // Picking a baby sets it as the current baby both locally and on the server, and disables that
    // row's pick button.
    tap(added.pickButton);
    idleUntil(() -> !screen.saving);
    assertEquals(second, SessionManager.getBabyId());
    Reply current = new Reply();
    ZanzanApiClient.getInstance().fetchCurrentBaby(SessionManager.getUserId(), current);
    assertEquals(second, ((ApiResponse) await(current).data).curBabyId);
    assertFalse(row(screen, "小雨").pickButton.isEnabled());

    tap(row(screen, "豆豆").editButton);
    Intent edit = shadowOf(screen).getNextStartedActivity();
    assertEquals(ZzBabyProfileActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(first, edit.getStringExtra(ZzBabyProfileActivity.EXTRA_BABY_ID));
    ZzBabyProfileActivity profile = open(ZzBabyProfileActivity.class, edit);
    idleUntil(() -> profile.baby != null);
    // The goals saved as a JSON array are shown joined with "、".
    assertEquals("安全自护、专注力", profile.goalsInput.getText().toString());
    profile.nameInput.setText("朵朵");
    // The second gender option is stored as "2", as the final assertion shows.
    tap(profile.genderGroup.getChildAt(1));
    profile.birthdayInput.setText("2020-05-01");
    profile.saveButton.performClick();
    idleUntil(() -> !profile.saving);
    assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    Reply list = new Reply();
    ZanzanApiClient.getInstance().fetchBabyList(SessionManager.getUserId(), list);
    BabyProfile saved = ((BabyListResponse) await(list).data).datas.stream().filter(b -> first.equals(b.babyId)).findFirst().get();
    // The edited name, gender and birthday are saved, and the goals keep their JSON array form.
    assertEquals("朵朵 2 2020-05-01 [\"安全自护\",\"专注力\"]", saved.name + " " + saved.gender + " " + saved.birthday + " " + saved.goals);
  }

  @Test
  public void babyFormNeedsNameAndAgeAndSignedOutGoesToLogin() throws Exception {
    loginWithBaby("13500135002");
    ZzBabyManageActivity screen = open(ZzBabyManageActivity.class, intent(ZzBabyManageActivity.class));
    // The first click opens the form, and the second click, with the name empty, sets the
    // required-name error.
    screen.addButton.performClick();
    screen.addButton.performClick();
    assertEquals(screen.getString(R.string.zz_baby_required), screen.nameInput.getError().toString());
    screen.nameInput.setText("果果");
    screen.addButton.performClick();
    assertEquals(screen.getString(R.string.zz_baby_age_required), screen.statusView.getText().toString());
    // A missing age keeps the form open without starting a save.
    assertTrue(screen.editing && !screen.saving);

    LoginManager.getInstance().logout();
    SessionManager.clearSession();
    // Opened while signed out, the screen shows the login prompt, and add leads to the login
    // screen.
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
    // The timers become set once each code has been sent, which is why the test waits on them
    // before reading the codes from the stub server.
    screen.oldCodeButton.performClick();
    idleUntil(() -> screen.oldCodeTimer != null);
    screen.newPhoneEdit.setText(newPhone);
    screen.newCodeButton.performClick();
    idleUntil(() -> screen.newCodeTimer != null);
    String newCode = ZanzanStubServer.smsCode(newPhone);
    screen.oldCodeEdit.setText(ZanzanStubServer.smsCode(oldPhone));
    // The wrong code is made to always differ from the real one: "111111" is used when the real
    // code is "000000", and "000000" otherwise.
    screen.newCodeEdit.setText(wrongNewCode ? (newCode.equals("000000") ? "111111" : "000000") : newCode);
    screen.submitButton.performClick();
    // The wait ends when the submit request has finished or the screen has closed.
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
    // Logging in with the new phone returns the same user id.
    assertEquals(userId, login("13500135004"));
  }

  @Test
  public void changePhoneRefusesBadOldSameOrTakenPhoneAndWrongCode() throws Exception {
    // A malformed old phone closes the screen at once with a toast.
    assertTrue(changePhone("12345").isFinishing());
    assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.account_old_phone_invalid), ShadowToast.getTextOfLatestToast());

    acceptConsent();
    // Registering this phone first makes it the taken number used later.
    login("13500135006");
    LoginManager.getInstance().logout();
    login("13500135005");
    ZzChangeBindPhoneActivity screen = changePhone("13500135005");
    // A new phone equal to the old one is refused before any code is sent.
    screen.newPhoneEdit.setText("13500135005");
    screen.newCodeButton.performClick();
    assertEquals(screen.getString(R.string.account_phone_same), ShadowToast.getTextOfLatestToast());

    fillAndSubmit(screen, "13500135005", "13500135007", true);
    assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());

    ZzChangeBindPhoneActivity taken = changePhone("13500135005");
    fillAndSubmit(taken, "13500135005", "13500135006", false);
    // A phone that belongs to another account produces a conflict dialog, and the screen stays
    // open.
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
    // The login screen is opened with the task cleared, so back cannot return into the account.
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertFalse(LoginManager.getInstance().isLoggedIn());
    assertEquals("", SessionManager.getUserId());
    // Logging in again with the same phone creates a new user, so the old account is gone.
    assertNotEquals(userId, login("13500135008"));
  }

  @Test
  public void cancelWithoutLoginGoesToLogin() {
    ZzCancelAccountActivity screen = open(ZzCancelAccountActivity.class, intent(ZzCancelAccountActivity.class));
    screen.cancelButton.performClick();
    // Without a login, confirming only shows a toast and leads to the login screen.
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
    // Revoking consent sets the agreement to show again and clears the login and profile state.
    assertTrue(SuperDataMan.getPref("isShowAgreement", false));
    assertFalse(LoginManager.getInstance().isLoggedIn() || UserProfileMan.getInstance().isProfileDone());
    assertEquals("", SessionManager.getUserId());
    Intent next = shadowOf(settings).getNextStartedActivity();
    assertEquals(ZzSplashActivity.class.getName(), next.getComponent().getClassName());
    ZzSplashActivity splash = open(ZzSplashActivity.class, next);
    // After 600 ms of looper time, the splash screen shows the agreement dialog again.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    assertTrue(splash.agreementDialog.isShowing());
  }
}
