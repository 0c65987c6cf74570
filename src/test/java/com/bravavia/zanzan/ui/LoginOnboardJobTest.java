/*
 * Covers SMS-code login and the onboarding steps against ZanzanStubServer. requestCode and
 * loginWith drive the login screen's fields and buttons directly. requestCode waits until
 * countDownTimer is set, then reads the code the server recorded for the phone; loginWith polls
 * until a next activity is recorded and returns it. The onboarding test moves through its steps by
 * tapping cells in the current step's container and pressing next. It then reads the created baby
 * back through the API client.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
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
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** Login by SMS code and the five-step onboarding, from the app's start against the backend stand-in. */
public class LoginOnboardJobTest extends BackendTestBase {
  /**
   * Waits on finishSyncs from the base class after every test, before the next test sets up its
   * own state.
   */
  @After
  public void endSyncs() throws InterruptedException { finishSyncs(); }

  /**
   * Builds the activity from an explicit intent and runs it to resumed.
   */
  static <T extends android.app.Activity> T open(Class<T> type) {
    return Robolectric.buildActivity(type, new Intent(ApplicationProvider.getApplicationContext(), type)).setup().get();
  }

  /** Ticks the agreement, types the phone, taps "get code" and returns the code the stand-in sent. */
  static String requestCode(ZzLoginActivity login, String phone) throws InterruptedException {
    // Clicks the agreement only when it is unticked, since a click toggles a checkbox; calling
    // this twice on one screen therefore leaves it ticked.
    if (!login.agreementCheck.isChecked()) login.agreementCheck.performClick();
    login.phoneInput.setText(phone);
    login.codeButton.performClick();
    // Polls until the countdown timer exists before reading the code the server holds for this
    // phone.
    idleUntil(() -> login.countDownTimer != null);
    return ZanzanStubServer.smsCode(phone);
  }

  /** Types the code, taps login and returns the screen the login screen then starts. */
  static Intent loginWith(ZzLoginActivity login, String code) throws InterruptedException {
    login.codeInput.setText(code);
    login.loginButton.performClick();
    // peek leaves the intent recorded, so the get on the next line can still return it.
    idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
    return shadowOf(login).getNextStartedActivity();
  }

  @Test
  public void newPhoneLogsInToOnboardingAndKnownBabyGoesHome() throws Exception {
    acceptConsent();
    ZzLoginActivity login = open(ZzLoginActivity.class);
    // A phone with no baby must go to onboarding. The login screen finishes, and the phone is
    // stored under gdn_mobile with the session's user id matching the login manager's.
    Intent next = loginWith(login, requestCode(login, "13600136001"));
    assertEquals(ZzOnboardActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(LoginManager.getInstance().isLoggedIn() && login.isFinishing());
    assertEquals("13600136001", SuperDataMan.getPref("gdn_mobile", ""));
    assertEquals(LoginManager.getInstance().getUserIdString(), SessionManager.getUserId());
    assertFalse(UserProfileMan.getInstance().isProfileDone());

    // loginWithBaby sets up a second account with a baby. After logout and a session clear,
    // logging in with that phone again must go straight home and restore the same baby id.
    String babyId = loginWithBaby("13600136002");
    LoginManager.getInstance().logout();
    SessionManager.clearSession();
    ZzLoginActivity again = open(ZzLoginActivity.class);
    assertEquals(ZzHomeActivity.class.getName(), loginWith(again, requestCode(again, "13600136002")).getComponent().getClassName());
    assertEquals(babyId, SessionManager.getBabyId());
    assertTrue(UserProfileMan.getInstance().isProfileDone());
  }

  @Test
  public void loginRefusesWithoutAgreementEmptyCodeOrWrongCode() throws Exception {
    acceptConsent();
    ZzLoginActivity login = open(ZzLoginActivity.class);
    // The agreement is still unticked at this point, so login is refused with a toast before any
    // code is looked at.
    login.phoneInput.setText("13600136003");
    login.codeInput.setText("123456");
    login.loginButton.performClick();
    assertEquals(login.getString(R.string.login_agreement_required), ShadowToast.getTextOfLatestToast());

    // This number fails validation on the device: the feedback shows the phone error and the
    // server records no code for it.
    login.phoneInput.setText("23600136003");
    login.codeButton.performClick();
    assertEquals(login.getString(R.string.login_phone_invalid), login.feedbackText.getText().toString());
    assertNull(ZanzanStubServer.smsCode("23600136003"));

    String code = requestCode(login, "13600136003");
    login.codeInput.setText("");
    login.loginButton.performClick();
    assertEquals(login.getString(R.string.login_code_invalid), login.feedbackText.getText().toString());

    // Picks a code that surely differs from the real one: 000000, or 111111 when 000000 is the
    // real code.
    login.codeInput.setText(code.equals("000000") ? "111111" : "000000");
    login.loginButton.performClick();
    // The wrong code is judged by the server, so the test waits for loading to end before reading
    // the server's message.
    idleUntil(() -> !login.loginLoading);
    assertEquals("验证码错误或已过期", login.feedbackText.getText().toString());
    assertFalse(LoginManager.getInstance().isLoggedIn() || login.isFinishing());
  }

  /** Taps the chip or card at this row and column of the current step. */
  static void tap(ZzOnboardActivity onboard, int row, int col) {
    ((ViewGroup) onboard.container.getChildAt(row)).getChildAt(col).performClick();
  }

  @Test
  public void fiveStepsCreateTheBabyProfileThenHome() throws Exception {
    acceptConsent();
    String userId = login("13600136004");
    ZzOnboardActivity onboard = open(ZzOnboardActivity.class);
    // Pressing next with nothing picked on the first step stays put and shows the age toast.
    onboard.btnNext.performClick();
    assertEquals("请选择年龄段", ShadowToast.getTextOfLatestToast());
    // Row 0, column 1 is the age chip whose saved tier is checked later as 4-6.
    tap(onboard, 0, 1);
    onboard.btnNext.performClick();
    // The second next passes a step with no choice made, and the step counter then reads 2.
    onboard.btnNext.performClick();
    assertEquals(2, onboard.step);
    // The first cell is chosen on step 2 and the second on step 3; the later steps pass with next
    // alone, and the press on step 5 submits the profile.
    tap(onboard, 0, 0);
    onboard.btnNext.performClick();
    tap(onboard, 0, 1);
    onboard.btnNext.performClick();
    onboard.btnNext.performClick();
    assertEquals(5, onboard.step);
    onboard.btnNext.performClick();
    idleUntil(() -> onboard.dialog != null && onboard.dialog.isShowing());

    // The profile is read back from the server: one baby with the chosen age tier, goals stored as
    // a JSON array with one entry, and its id now the session's baby id.
    Reply list = new Reply();
    ZanzanApiClient.getInstance().fetchBabyList(userId, list);
    BabyProfile baby = ((BabyListResponse) await(list).data).datas.get(0);
    assertEquals("4-6岁", baby.ageTier);
    assertEquals("[\"习惯养成\"]", baby.goals);
    assertEquals(baby.babyId, SessionManager.getBabyId());
    // The done dialog's start button must mark the profile complete and open home.
    onboard.dialog.findViewById(R.id.done_start).performClick();
    assertTrue(UserProfileMan.getInstance().isProfileDone());
    assertEquals(ZzHomeActivity.class.getName(), shadowOf(onboard).getNextStartedActivity().getComponent().getClassName());
  }
}
