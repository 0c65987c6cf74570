package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import java.util.Map;
import login.LoginManager;
import login.UserInfo;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** A6: WeChat login of an account with no phone goes through the phone-binding screen and back to login. */
public class WechatBindPhoneJobTest extends BackendTestBase {

  /** The WeChat SDK's answer is a code (the host's part); the backend answers 501 with the profile, which the login screen puts as the extra. */
  static Intent bindIntent(String wechatCode) throws InterruptedException {
    SuperDataMan.savePref("isShowAgreement", false);
    Reply reply = new Reply();
    LoginManager.getInstance().loginWithThirdPartyCode(wechatCode, UserConfig.product, reply);
    Map<?, ?> info = (Map<?, ?>) await(reply).data;
    assertEquals("501", info.get("code"));
    UserInfo user = new UserInfo();
    user.setOpenId((String) info.get("openId"));
    user.setUnionid((String) info.get("unionId"));
    user.setNickname((String) info.get("name"));
    return new Intent(ApplicationProvider.getApplicationContext(), ZzWechatBindPhoneActivity.class)
        .putExtra("extra_wechat_user", user);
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
    assertTrue(screen.submitButton.isEnabled());
    screen.submitButton.performClick();
  }

  @Test
  public void bindsPhoneRegistersAndReturnsOkToLogin() throws Exception {
    ZzWechatBindPhoneActivity screen = open(bindIntent("wx-code-1"));
    submit(screen, sendCode(screen, "13900139001"));
    idleUntil(screen::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("13900139001", SuperDataMan.getPref("gdn_mobile", ""));
    assertTrue(LoginManager.getInstance().isLoggedIn());
    Reply again = new Reply();
    LoginManager.getInstance().loginWithThirdPartyCode("wx-code-1", UserConfig.product, again);
    assertEquals("ok", await(again).data);
  }

  @Test
  public void refusesWithoutProfileAgreementOrValidPhone() throws Exception {
    SuperDataMan.savePref("isShowAgreement", false);
    Activity bare = open(new Intent(ApplicationProvider.getApplicationContext(), ZzWechatBindPhoneActivity.class));
    assertTrue(bare.isFinishing());
    assertEquals(bare.getString(R.string.wechat_bind_context_missing), ShadowToast.getTextOfLatestToast());

    ZzWechatBindPhoneActivity screen = open(bindIntent("wx-code-2"));
    screen.phoneInput.setText("13900139002");
    screen.sendCodeButton.performClick();
    assertEquals(screen.getString(R.string.wechat_bind_agreement_required), ShadowToast.getTextOfLatestToast());
    screen.agreementCheck.performClick();
    screen.phoneInput.setText("12900139002");
    screen.sendCodeButton.performClick();
    assertEquals(screen.getString(R.string.wechat_bind_phone_invalid), ShadowToast.getTextOfLatestToast());
    assertNull(ZanzanStubServer.smsCode("13900139002"));
    assertNull(ZanzanStubServer.smsCode("12900139002"));
  }

  @Test
  public void wrongCodeShowsServerMessageAndPhoneOfAnotherWechatShowsConflict() throws Exception {
    ZzWechatBindPhoneActivity first = open(bindIntent("wx-code-3"));
    submit(first, sendCode(first, "13900139003"));
    idleUntil(first::isFinishing);

    ZzWechatBindPhoneActivity screen = open(bindIntent("wx-code-4"));
    String code = sendCode(screen, "13900139003");
    submit(screen, code.equals("000000") ? "111111" : "000000");
    idleUntil(() -> !screen.isSubmitting);
    assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
    submit(screen, code);
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(screen.getString(R.string.wechat_bind_conflict_message),
        ((CustomDialog) ShadowDialog.getLatestDialog()).message.toString());
    assertTrue(screen.submitButton.isEnabled() && !screen.isFinishing());
  }
}
