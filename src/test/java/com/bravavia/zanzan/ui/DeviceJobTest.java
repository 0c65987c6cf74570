/*
 * Tests device management end to end with Robolectric activities and the backend reached through
 * ZanzanApiClient. In the first test a second device is registered, listed on ZzDeviceActivity
 * (opened from the parent centre's device row) and kicked from there. In the second,
 * ZzHomeActivity checks the current device when it starts and, once that device is kicked,
 * finishes and clears the session. The static helpers wrap asynchronous client calls in a Reply
 * and wait in await, so each assertion sees the backend's settled state.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.KickStatusResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import login.LoginManager;
import login.UserProfileMan;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login devices with kick (from the parent centre) and the home heartbeat that logs out a kicked device. */
public class DeviceJobTest extends BackendTestBase {
  /**
   * Runs after every test, failing ones included, so background syncs started in one test are
   * settled by BackendTestBase before the next one begins.
   */
  @After
  public void endSyncs() throws InterruptedException { finishSyncs(); }

  /**
   * Registers a device under a fixed platform string and returns the completed Reply. await holds
   * the test until the client's callback has filled the Reply, so callers can rely on the device
   * existing afterwards.
   */
  static Reply register(String userId, String deviceId, String name) throws InterruptedException {
    Reply reply = new Reply();
    ZanzanApiClient.getInstance().registerDevice(userId, deviceId, name, "iOS", reply);
    return await(reply);
  }

  /**
   * Returns the backend's kicked flag for one device; the reply data is read as a
   * KickStatusResponse.
   */
  static boolean kicked(String userId, String deviceId) throws InterruptedException {
    Reply reply = new Reply();
    ZanzanApiClient.getInstance().checkDevice(userId, deviceId, reply);
    return ((KickStatusResponse) await(reply).data).kicked;
  }

  @Test
  public void parentCentreListsDevicesAndKicksAnother() throws Exception {
    // The session's own device counts as one device, so after pad-2 is registered the device list
    // should show exactly two rows.
    loginWithBaby("13400134001");
    String userId = SessionManager.getUserId();
    register(userId, "pad-2", "iPad");
    // The centre is started with an intent passed through
    // ZzParentAccountActivity.putParentSession, the helper that hands over the parent session.
    ZzParentCenterActivity centre = Robolectric.buildActivity(ZzParentCenterActivity.class,
        ZzParentAccountActivity.putParentSession(new Intent(ApplicationProvider.getApplicationContext(), ZzParentCenterActivity.class))).setup().get();
    centre.findViewById(R.id.row_device).performClick();
    // Robolectric records activities started by the click instead of launching them, so the device
    // screen is built from the captured intent.
    Intent next = shadowOf(centre).getNextStartedActivity();
    ZzDeviceActivity devices = Robolectric.buildActivity(ZzDeviceActivity.class, next).setup().get();
    // The list fills asynchronously from the backend, so idleUntil keeps running the main looper
    // until both devices are shown.
    idleUntil(() -> devices.deviceList.getChildCount() == 2);

    // Of the two rows, the current device's action is not clickable and its meta text must read
    // online. The other row's clickable action is the kick control; if neither row were clickable,
    // other would stay null and the click below would fail.
    View other = null;
    for (int i = 0; i < 2; i++) {
      View item = devices.deviceList.getChildAt(i);
      View action = item.findViewById(R.id.zz_pp_device_action);
      if (action.isClickable()) other = action;
      else assertEquals(devices.getString(R.string.zz_pp_device_online), ((android.widget.TextView) item.findViewById(R.id.zz_pp_device_meta)).getText().toString());
    }
    other.performClick();
    // button1 is the dialog's positive button, which confirms the kick.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    // The kicked row disappears once the backend has answered, leaving only the current device.
    idleUntil(() -> devices.deviceList.getChildCount() == 1);
    assertEquals("已下线", ShadowToast.getTextOfLatestToast());
    // Cross-checks with the backend that pad-2 is marked kicked and the current device is not.
    assertTrue(kicked(userId, "pad-2"));
    assertFalse(kicked(userId, SessionManager.getDeviceId()));
  }

  @Test
  public void homeHeartbeatLogsOutAKickedDevice() throws Exception {
    loginWithBaby("13400134002");
    String userId = SessionManager.getUserId();
    // Registers the session's own device so that the home screen's check finds it active.
    register(userId, SessionManager.getDeviceId(), "Phone");
    Intent homeIntent = new Intent(ApplicationProvider.getApplicationContext(), ZzHomeActivity.class);
    ZzHomeActivity home = Robolectric.buildActivity(ZzHomeActivity.class, homeIntent).setup().get();
    // A real sleep gives the asynchronous device check time to answer, then idling the main looper
    // runs its callback; an active device must leave home open.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(home.isFinishing());

    Reply kick = new Reply();
    ZanzanApiClient.getInstance().kickDevice(userId, SessionManager.getDeviceId(), kick);
    assertNull(await(kick).error);
    // A fresh home screen repeats the check at start-up, and this time the check sees the kick and
    // finishes the screen.
    ZzHomeActivity again = Robolectric.buildActivity(ZzHomeActivity.class, homeIntent).setup().get();
    idleUntil(again::isFinishing);
    assertEquals("本设备已被下线，请重新登录", ShadowToast.getTextOfLatestToast());
    Intent login = shadowOf(again).getNextStartedActivity();
    assertEquals(ZzLoginActivity.class.getName(), login.getComponent().getClassName());
    // CLEAR_TASK makes the login screen replace the whole task, so the user cannot navigate back
    // to home.
    assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    // Logout must clear every layer of session state: the cached profile, SessionManager's user id
    // (an empty string, not null) and LoginManager's logged-in flag.
    assertNull(UserProfileMan.getInstance().getUserInfo());
    assertEquals("", SessionManager.getUserId());
    assertFalse(LoginManager.getInstance().isLoggedIn());
  }
}
