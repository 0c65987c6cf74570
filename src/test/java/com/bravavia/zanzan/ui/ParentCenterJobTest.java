/*
 * Drives the parent-only screens through Robolectric from a logged-in account: the arithmetic gate
 * on Mine, the PIN keypad in set and verify mode, the parent centre's daily limit, the password
 * settings row and the SMS-based PIN reset. Each test logs in with a different phone through
 * loginParent, so the secure prefs start with no PIN. The helpers start activities and idle the
 * main looper, type on the keypad and read dialog headings. Cross-screen steps are checked by
 * reading the next started intent, starting it by hand, and feeding results back with
 * receiveResult. Backend effects are read back through the shared backend helper.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.Account;
import com.bravavia.zanzan.data.ControlResponse;
import com.bravavia.zanzan.data.ParentPassword;
import com.bravavia.zanzan.data.ZanzanApiClient;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** The parent gate, the parent centre and the PIN management, from the app's start against the backend stand-in. */
public class ParentCenterJobTest extends BackendTestBase {

  /** Login with a baby; the stand-in hands out the same user ids each test and the secure prefs outlive a test, so an earlier PIN is cleared. */
  static String loginParent(String phone) throws InterruptedException {
    // Logs in with a baby first and only then clears the PIN, because the clear applies to the
    // account that is now current.
    String babyId = loginWithBaby(phone);
    ParentPassword.clearPassword(app());
    return babyId;
  }

  /**
   * Shared with the other job tests, which import it statically.
   */
  static Context app() { return ApplicationProvider.getApplicationContext(); }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    // setup() takes the activity through create, start and resume; idling afterwards runs whatever
    // the screen posted during those callbacks.
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** Opens Mine as the home's profile button does and taps the parent card (a tap within 700 ms of start is ignored). */
  static ZzWorldActivity tapParentOnMine() {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    // Idling one second moves the clock past the 700 ms guard, so the click that follows counts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    mine.findViewById(R.id.profile_parent).performClick();
    return mine;
  }

  /** Types a PIN on the keypad once the 350 ms key lock has passed; returns when the screen finished or showed a dialog. */
  static void typePin(ZzParentPwdInputActivity screen, String pin) throws InterruptedException {
    // 400 ms leaves a 50 ms margin over the key lock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    GridLayout keys = screen.findViewById(R.id.keypad);
    // Maps a digit to its keypad child: '1' to '9' land on children 0 to 8 (for example '5' gives
    // 4), and '0' lands on child 10.
    for (char c : pin.toCharArray()) keys.getChildAt(c == '0' ? 10 : c - '1').performClick();
  }

  /**
   * Types the PIN twice, once to enter it and once to confirm it, then waits until the screen
   * finishes.
   */
  static void setPin(ZzParentPwdInputActivity screen, String pin) throws InterruptedException {
    typePin(screen, pin);
    typePin(screen, pin);
    idleUntil(screen::isFinishing);
  }

  static String dialogTitle() {
    // Reads the heading of the most recent dialog, which is where the PIN screen shows its
    // mismatch and wrong-PIN messages.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zz_dialog_heading_text)).getText().toString();
  }

  @Test
  public void gateAsksSumThenForcesPinBeforeParentCentre() throws Exception {
    loginParent("13800138101");
    ZzWorldActivity mine = tapParentOnMine();

    Dialog gate = ShadowDialog.getLatestDialog();
    // Turns a question such as "3 + 4 = ?" into ["3", "4"], so the expected answer is "7".
    String[] sum = ((TextView) gate.findViewById(R.id.verify_q)).getText().toString().replace(" = ?", "").split(" \\+ ");
    String answer = String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]));
    TextView right = null, wrong = null;
    // The loop relies on exactly one of the three answer buttons holding the sum; any other button
    // ends up as the wrong one.
    for (int id : new int[] {R.id.verify_a0, R.id.verify_a1, R.id.verify_a2}) {
      TextView b = gate.findViewById(id);
      if (answer.contentEquals(b.getText())) right = b; else wrong = b;
    }
    wrong.performClick();
    assertEquals(mine.getString(R.string.zz_world_gate_wrong), ShadowToast.getTextOfLatestToast());
    assertTrue(gate.isShowing());
    // A null next intent shows that a wrong answer starts nothing.
    assertNull(shadowOf(mine).getNextStartedActivity());

    right.performClick();
    // With no PIN stored, the correct answer opens the PIN screen in set mode instead of the
    // parent centre.
    Intent set = shadowOf(mine).getNextStartedActivity();
    assertEquals(ZzParentPwdInputActivity.class.getName(), set.getComponent().getClassName());
    assertEquals("set", set.getStringExtra("mode"));
    ZzParentPwdInputActivity pin = start(ZzParentPwdInputActivity.class, set);
    setPin(pin, "135790");
    assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    assertTrue(ParentPassword.verifyPassword(app(), "135790"));

    // Hands the OK result back to Mine, which only then opens the parent centre.
    shadowOf(mine).receiveResult(set, Activity.RESULT_OK, null);
    assertEquals(ZzParentCenterActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withPinTheGateAsksItAndRefusesAWrongOne() throws Exception {
    loginParent("13800138102");
    // When a PIN already exists, the tap leads to the PIN screen in verify mode.
    assertTrue(ParentPassword.setPassword(app(), "246801"));
    ZzWorldActivity mine = tapParentOnMine();
    Intent verify = shadowOf(mine).getNextStartedActivity();
    assertEquals("verify", verify.getStringExtra("mode"));

    ZzParentPwdInputActivity pin = start(ZzParentPwdInputActivity.class, verify);
    typePin(pin, "111111");
    // A wrong PIN does not finish the screen; the test waits for the error dialog instead.
    idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals(pin.getString(R.string.zz_parent_pwd_wrong), dialogTitle());
    assertFalse(pin.isFinishing());
    // The positive button closes the error dialog, so the keypad can take the correct PIN.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    typePin(pin, "246801");
    idleUntil(pin::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    shadowOf(mine).receiveResult(verify, Activity.RESULT_OK, null);
    assertEquals(ZzParentCenterActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void parentCentreSavesLimitAndShowsDevicesAndToday() throws Exception {
    String babyId = loginParent("13800138103");
    ZzParentCenterActivity centre = start(ZzParentCenterActivity.class, new Intent(app(), ZzParentCenterActivity.class));
    TextView devices = centre.findViewById(R.id.tv_device_summary);
    // Device count and today's watch time both come back asynchronously, so each is polled; a
    // fresh account shows one device and zero minutes.
    idleUntil(() -> "当前 1 台设备登录".contentEquals(devices.getText()));
    idleUntil(() -> "0min".contentEquals(((TextView) centre.findViewById(R.id.td_watch)).getText()));
    assertEquals("0集", ((TextView) centre.findViewById(R.id.td_finish)).getText().toString());

    // Waits for the fetched control before tapping a limit button.
    idleUntil(() -> centre.control != null);
    centre.findViewById(R.id.dur_15).performClick();
    // saving turns false once the save round trip ends, whether it succeeded or failed.
    idleUntil(() -> !centre.saving);
    assertEquals(centre.getString(R.string.zz_parent_saved), ShadowToast.getTextOfLatestToast());
    assertTrue(centre.findViewById(R.id.dur_15).isSelected());
    // Reads the limit back from the backend, so the check does not rest on the screen's local
    // state.
    assertEquals(15, (int) backend(r -> ZanzanApiClient.getInstance().fetchParentControl(babyId, r), d -> ((ControlResponse) d).control.dailyLimit));

    ZzParentCenterActivity again = start(ZzParentCenterActivity.class, new Intent(app(), ZzParentCenterActivity.class));
    // A second, fresh centre loads the saved 15 minutes as option index 0.
    idleUntil(() -> again.selectedIndex == 0);
  }

  @Test
  public void customLimitRefusesEmptyAndFailedSaveRollsBack() throws Exception {
    loginParent("13800138104");
    ZzParentCenterActivity centre = start(ZzParentCenterActivity.class, new Intent(app(), ZzParentCenterActivity.class));
    idleUntil(() -> centre.control != null);
    int before = centre.selectedIndex;
    centre.findViewById(R.id.dur_custom).performClick();
    Dialog minutes = ShadowDialog.getLatestDialog();
    // Confirming with an empty field sets an error on the field and leaves the dialog open.
    minutes.findViewById(R.id.btn_ok).performClick();
    assertEquals("请输入分钟数", ((EditText) minutes.findViewById(R.id.et_minutes)).getError().toString());
    assertTrue(minutes.isShowing());

    // Stopping the server makes the next save fail, which exercises the rollback path.
    ZanzanStubServer.stop();
    ((EditText) minutes.findViewById(R.id.et_minutes)).setText("50");
    minutes.findViewById(R.id.btn_ok).performClick();
    idleUntil(() -> !centre.saving);
    assertEquals(centre.getString(R.string.zz_parent_save_failed), ShadowToast.getTextOfLatestToast());
    // After the failed save, the selected option and the custom minutes are back to what they were
    // before.
    assertEquals(before, centre.selectedIndex);
    assertEquals(0, centre.customMinutes);
  }

  @Test
  public void pinSetAndChangedFromPasswordSettings() throws Exception {
    loginParent("13800138105");
    // The password settings screen is opened with a parent session added to its intent, and the
    // controller is kept so the screen can be paused and resumed later.
    org.robolectric.android.controller.ActivityController<ZzParentPasswordActivity> opened = Robolectric.buildActivity(ZzParentPasswordActivity.class,
        ZzParentAccountActivity.putParentSession(new Intent(app(), ZzParentPasswordActivity.class))).setup();
    ZzParentPasswordActivity settings = opened.get();
    assertEquals("未设置", ((TextView) settings.findViewById(R.id.tv_pwd_badge)).getText().toString());
    // The first pass sets a PIN and the second pass replaces it through the same row, so only the
    // second PIN should verify.
    for (String pin : new String[] {"112233", "445566"}) {
      settings.findViewById(R.id.row_set_pwd).performClick();
      setPin(start(ZzParentPwdInputActivity.class, shadowOf(settings).getNextStartedActivity()), pin);
    }
    assertFalse(ParentPassword.verifyPassword(app(), "112233"));
    assertTrue(ParentPassword.verifyPassword(app(), "445566"));
    // The badge is checked again only after a pause and resume, where the screen refreshes it.
    opened.pause().resume();
    assertEquals("已设置", ((TextView) settings.findViewById(R.id.tv_pwd_badge)).getText().toString());
  }

  @Test
  public void forgotPinBySmsClearsItThenAsksANewOne() throws Exception {
    loginParent("13800138106");
    assertTrue(ParentPassword.setPassword(app(), "778899"));
    ZzParentForgotPwdActivity forgot = start(ZzParentForgotPwdActivity.class,
        ZzParentAccountActivity.putParentSession(new Intent(app(), ZzParentForgotPwdActivity.class)));
    // Waits for the account phone to appear masked, with its middle digits starred.
    idleUntil(() -> "138****8106".contentEquals(((TextView) forgot.findViewById(R.id.tv_phone)).getText()));
    forgot.findViewById(R.id.btn_send).performClick();
    idleUntil(() -> forgot.findViewById(R.id.code_box).getVisibility() == View.VISIBLE);

    // Picks a code that is certain to be wrong: "111111" when the server's real code is "000000",
    // and "000000" otherwise.
    forgot.codeInput.setText("000000".equals(ZanzanStubServer.smsCode("13800138106")) ? "111111" : "000000");
    forgot.verifyButton.performClick();
    idleUntil(() -> "验证码不正确或已过期".equals(ShadowToast.getTextOfLatestToast()));
    // A rejected code leaves the stored PIN untouched.
    assertTrue(ParentPassword.hasPassword(app()));

    forgot.codeInput.setText(ZanzanStubServer.smsCode("13800138106"));
    forgot.verifyButton.performClick();
    idleUntil(forgot::isFinishing);
    assertFalse(ParentPassword.hasPassword(app()));
    // A correct code clears the PIN, closes the screen and opens the PIN screen in set mode.
    assertEquals("set", shadowOf(forgot).getNextStartedActivity().getStringExtra("mode"));
  }

  @Test
  public void setModeRefusesMismatchAndPinsAreSixDigitsPerAccount() throws Exception {
    loginParent("13800138107");
    ZzParentPwdInputActivity pin = start(ZzParentPwdInputActivity.class, ZzParentPwdInputActivity.createIntent(app(), "set"));
    typePin(pin, "123456");
    typePin(pin, "654321");
    // When the confirmation differs from the first entry, the mismatch dialog appears and nothing
    // is stored.
    assertEquals(pin.getString(R.string.zz_parent_pwd_mismatch), dialogTitle());
    assertFalse(ParentPassword.hasPassword(app()));

    // setPassword refuses five digits and refuses a non-digit character; it accepts only the
    // six-digit PIN.
    assertFalse(ParentPassword.setPassword(app(), "12345"));
    assertFalse(ParentPassword.setPassword(app(), "12345a"));
    assertTrue(ParentPassword.setPassword(app(), "123456"));
    // Captures the first account before switching, so the PIN check below can name it.
    Account first = Account.current();
    loginParent("13800138108");
    assertFalse(ParentPassword.hasPassword(app()));
    assertFalse(ParentPassword.verifyPasswordFor(app(), "123456", first));
    // The PIN screen opened under the first account refuses the parent session after the switch
    // and finishes itself.
    assertFalse(pin.ensureParentSession());
    assertTrue(pin.isFinishing());
  }
}
