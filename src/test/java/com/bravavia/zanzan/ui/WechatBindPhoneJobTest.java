package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.privolia.equguo.wxapi.WXEntryActivityTest;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.wxsdk.ui.base.activity.BaseWXEntryActivity;
import java.lang.reflect.Field;
import login.LoginManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** WeChat login of an account with no phone goes from the login screen through the phone-binding screen and back. */
public class WechatBindPhoneJobTest extends BackendTestBase {

  /** A WeChat app on the device (the host's part), signed as the SDK checks. */
  static void installWechat() throws ReflectiveOperationException {
    // The SDK keeps the signature it expects in a private static field of WXApiImplComm; reading
    // it through reflection, hence setAccessible and get(null), lets the fake package carry
    // exactly that signature so the SDK's check passes.
    Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    signature.setAccessible(true);
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
    // Registering the package with Robolectric's shadow package manager is what lets the SDK see
    // WeChat as installed; without it the button gives the not-installed toast asserted in
    // wechatButtonNeedsAgreementAndReportsWechatMissing.
    shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(wechat);
  }

  /**
   * The user taps WeChat login and WeChat answers the request the SDK handed it with a code, to the app's WeChat entry;
   * the backend finds no phone bound (501) and the screen starts the bind screen for a result.
   */
  static ShadowActivity.IntentForResult wechatAnswered(ZzLoginActivity login, String wechatCode) throws Exception {
    installWechat();
    // A click toggles the checkbox, so it is clicked only when unticked; clicking a ticked box
    // would untick it and the WeChat button would only toast that the agreement is required.
    if (!login.agreementCheck.isChecked()) login.agreementCheck.performClick();
    login.wechatButton.performClick();
    // getNextStartedActivityForResult removes this request from the recorded list, so the only one
    // left for the wait below is the bind screen's.
    Intent toWechat = shadowOf(login).getNextStartedActivityForResult().intent;
    assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
    // The state string is copied from the request into the answer, as WeChat echoes it back with
    // the code.
    WXEntryActivityTest.wechatAnswers(WXEntryActivityTest.authAnswer(wechatCode, toWechat.getStringExtra("_wxapi_sendauth_req_state")));
    // The backend round trip is asynchronous; peek only looks and leaves the entry in place for
    // the next line to take.
    idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
    assertEquals(ZzLoginActivity.REQUEST_BIND_PHONE, request.requestCode);
    return request;
  }

  /**
   * The pref is written before setup() creates the screen, so it is already in place when the
   * screen starts; refusesWithoutProfileAgreementOrValidPhone sets it the same way before opening
   * the bind screen directly.
   */
  static ZzLoginActivity openLogin() {
    SuperDataMan.savePref("isShowAgreement", false);
    return Robolectric.buildActivity(ZzLoginActivity.class).setup().get();
  }

  /**
   * A fresh login screen runs the whole WeChat exchange, so the intent returned is the one the app
   * built for the bind screen, unlike the bare intent used in
   * refusesWithoutProfileAgreementOrValidPhone.
   */
  static Intent bindIntent(String wechatCode) throws Exception {
    return wechatAnswered(openLogin(), wechatCode).intent;
  }

  static ZzWechatBindPhoneActivity open(Intent intent) {
    return Robolectric.buildActivity(ZzWechatBindPhoneActivity.class, intent).setup().get();
  }

  /** Ticks the agreement, types the phone and taps "send code"; returns the code the stand-in issued. */
  static String sendCode(ZzWechatBindPhoneActivity screen, String phone) throws InterruptedException {
    if (!screen.agreementCheck.isChecked()) screen.agreementCheck.performClick();
    screen.phoneInput.setText(phone);
    screen.sendCodeButton.performClick();
    idleUntil(() -> screen.countDownTimer != null);
    return ZanzanStubServer.smsCode(phone);
  }

  static void submit(ZzWechatBindPhoneActivity screen, String code) {
    screen.codeInput.setText(code);
    // The enabled check fails the test right here if the screen still blocks submitting, rather
    // than leaving a later wait to time out.
    assertTrue(screen.submitButton.isEnabled());
    screen.submitButton.performClick();
  }

  @Test
  public void bindsPhoneRegistersAndLoginGoesOnToOnboarding() throws Exception {
    ZzLoginActivity login = openLogin();
    ShadowActivity.IntentForResult request = wechatAnswered(login, "wx-code-1");
    ZzWechatBindPhoneActivity screen = open(request.intent);
    submit(screen, sendCode(screen, "13900139001"));
    idleUntil(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("13900139001", SuperDataMan.getPref("gdn_mobile", ""));
    // Robolectric does not pass one activity's result to another, so the bind screen's result code
    // is delivered to the login screen by hand under the same request intent, with null data.
    shadowOf(login).receiveResult(request.intent, shadowOf(screen).getResultCode(), null);
    idleUntil(login::isFinishing);
    assertEquals(ZzOnboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    assertEquals(LoginManager.getInstance().getUserIdString(), SessionManager.getUserId());
    Reply again = new Reply();
    // The same WeChat code used again now gets "ok" instead of the no-phone answer, which shows
    // the phone is bound to that account on the backend.
    LoginManager.getInstance().loginWithThirdPartyCode("wx-code-1", UserConfig.product, again);
    assertEquals("ok", await(again).data);
  }

  @Test
  public void wechatButtonNeedsAgreementAndReportsWechatMissing() {
    ZzLoginActivity login = openLogin();
    login.wechatButton.performClick();
    // Without the agreement the button only toasts; installWechat is not called in this test, so
    // the second tap, agreement ticked, reaches the SDK and gets its not-installed message.
    assertEquals(login.getString(R.string.login_agreement_required), ShadowToast.getTextOfLatestToast());
    login.agreementCheck.performClick();
    login.wechatButton.performClick();
    assertEquals("微信未安装或版本过低", ShadowToast.getTextOfLatestToast());
    // No handler is left registered for this screen and the button is enabled again, so a later
    // tap can retry.
    assertFalse(BaseWXEntryActivity.getActivityHandlers().containsKey(login));
    assertTrue(login.wechatButton.isEnabled());
  }

  @Test
  public void refusesWithoutProfileAgreementOrValidPhone() throws Exception {
    SuperDataMan.savePref("isShowAgreement", false);
    // An intent with no extras lacks the context the login hands over, so the screen finishes
    // straight away with a toast.
    Activity bare = open(new Intent(ApplicationProvider.getApplicationContext(), ZzWechatBindPhoneActivity.class));
    assertTrue(bare.isFinishing());
    assertEquals(bare.getString(R.string.wechat_bind_context_missing), ShadowToast.getTextOfLatestToast());

    ZzWechatBindPhoneActivity screen = open(bindIntent("wx-code-2"));
    screen.phoneInput.setText("13900139002");
    // The phone is well formed but the agreement is unticked, so the agreement toast is shown.
    screen.sendCodeButton.performClick();
    assertEquals(screen.getString(R.string.wechat_bind_agreement_required), ShadowToast.getTextOfLatestToast());
    screen.agreementCheck.performClick();
    // This number differs from the one above only in its second digit, and is refused as invalid.
    screen.phoneInput.setText("12900139002");
    screen.sendCodeButton.performClick();
    assertEquals(screen.getString(R.string.wechat_bind_phone_invalid), ShadowToast.getTextOfLatestToast());
    assertNull(ZanzanStubServer.smsCode("13900139002"));
    assertNull(ZanzanStubServer.smsCode("12900139002"));
  }

  @Test
  public void wrongCodeShowsServerMessageAndPhoneOfAnotherWechatShowsConflict() throws Exception {
    // The first WeChat account binds 13900139003, so that phone is already taken when the second
    // account tries it below.
    ZzWechatBindPhoneActivity first = open(bindIntent("wx-code-3"));
    submit(first, sendCode(first, "13900139003"));
    idleUntil(first::isFinishing);

    ZzWechatBindPhoneActivity screen = open(bindIntent("wx-code-4"));
    String code = sendCode(screen, "13900139003");
    submit(screen, code.equals("000000") ? "111111" : "000000");
    // Waiting until the submit settles makes sure the latest toast is the server's answer to the
    // wrong code.
    idleUntil(() -> !screen.isSubmitting);
    assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
    submit(screen, code);
    // The right code passes, but the phone belongs to the first WeChat account, so the screen
    // shows the conflict dialog instead of finishing.
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(screen.getString(R.string.wechat_bind_conflict_message),
        ((CustomDialog) ShadowDialog.getLatestDialog()).message.toString());
    // The screen stays open with submit enabled, so the user can try another phone.
    assertTrue(screen.submitButton.isEnabled() && !screen.isFinishing());
  }
}
