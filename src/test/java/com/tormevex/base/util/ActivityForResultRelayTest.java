/*
 * Checks both copies of the transparent relay activity, in com.tormevex.base.util and
 * com.tormevex.wxsdk.util, through their Kotlin launchActivityForResult extensions. relay launches
 * from a real FragmentActivity, catches the intent that started the relay and builds the relay
 * from it. answer takes the intent the relay started for result, delivers a result while the relay
 * is paused, resumes it and expects it to finish after calling the callback. The recreate tests
 * run the same flow after the relay has been rebuilt mid-wait.
 */
package com.tormevex.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentActivity;
import com.bravavia.zanzan.BackendTestBase;
import com.tormevex.base.http.SuperDataMan;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The transparent relay (both copies) starts the caller's intent and hands its result back to the caller's callback. */
public class ActivityForResultRelayTest extends BackendTestBase {
  /**
   * Matches the extensions' shape, so a method reference to either copy's launchActivityForResult
   * fits one helper.
   */
  interface Launch { void run(FragmentActivity caller, Intent target, ActivityResultCallback<ActivityResult> callback); }

  /**
   * answer checks that the relay launched exactly this action.
   */
  static final Intent PICK = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

  /** Launches through the copy's extension, builds the relay it started and returns it with the intent the relay launched. */
  static ActivityController<? extends Activity> relay(Class<? extends Activity> relayClass, Launch launch,
      ActivityResultCallback<ActivityResult> callback) {
    SuperDataMan.savePref("isShowAgreement", false);
    FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    launch.run(caller, PICK, callback);
    // Drains the main looper so the launch has completed before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(caller).getNextStartedActivity();
    // The caller must have started the relay, not the target; the target is started later by the
    // relay itself.
    assertEquals(relayClass.getName(), started.getComponent().getClassName());
    // Robolectric does not run started activities, so the relay is built by hand from the captured
    // intent and taken through setup.
    ActivityController<? extends Activity> relay = Robolectric.buildActivity(relayClass, started).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return relay;
  }

  /** The launched screen answers while the relay waits behind it; the relay resumes, closes and delivers. */
  static void answer(ActivityController<? extends Activity> relay, int resultCode, Intent data) {
    // The relay's own start for result must carry the target intent passed to launch.
    ShadowActivity.IntentForResult launched = shadowOf(relay.get()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
    // Paused first because a real result arrives while the launched screen covers the relay.
    relay.pause();
    shadowOf(relay.get()).receiveResult(launched.intent, resultCode, data);
    // Resume and an idle main looper let the relay act on the result; it must then be finishing,
    // and destroy ends its lifecycle.
    relay.resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(relay.get().isFinishing());
    relay.destroy();
  }

  @Test
  public void baseCopyRelaysThePickedResult() {
    ActivityResult[] got = new ActivityResult[1];
    ActivityController<? extends Activity> relay = relay(ActivityForResultUtilActivity.class,
        ActivityForResultUtilKt::launchActivityForResult, r -> got[0] = r);
    answer(relay, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
    assertEquals(Activity.RESULT_OK, got[0].getResultCode());
    assertEquals("content://media/picked/1", got[0].getData().getDataString());
  }

  @Test
  public void baseCopyRotatedWhileThePickerIsOpenStillRelaysThePickedResult() {
    ActivityResult[] got = new ActivityResult[1];
    ActivityController<? extends Activity> relay = relay(ActivityForResultUtilActivity.class,
        ActivityForResultUtilKt::launchActivityForResult, r -> got[0] = r);
    relay.recreate();   // the screen rotates while the picker is open
    // After recreate, relay.get() is a new instance, so answer below drives the rebuilt relay and
    // the callback must still be reached through it.
    shadowOf(Looper.getMainLooper()).idle();
    answer(relay, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/2")));
    assertEquals("content://media/picked/2", got[0].getData().getDataString());
  }

  @Test
  public void wxsdkCopyRelaysTheResult() {
    ActivityResult[] got = new ActivityResult[1];
    ActivityController<? extends Activity> relay = relay(com.tormevex.wxsdk.util.ActivityForResultUtilActivity.class,
        com.tormevex.wxsdk.util.ActivityForResultUtilKt::launchActivityForResult, r -> got[0] = r);
    // This copy is checked with an extra instead of data, so the result intent must come back
    // whole.
    answer(relay, Activity.RESULT_OK, new Intent().putExtra("shared", true));
    assertTrue(got[0].getData().getBooleanExtra("shared", false));
  }

  @Test
  public void wxsdkCopyRotatedWhileTheTargetIsOpenStillRelaysTheResult() {
    ActivityResult[] got = new ActivityResult[1];
    ActivityController<? extends Activity> relay = relay(com.tormevex.wxsdk.util.ActivityForResultUtilActivity.class,
        com.tormevex.wxsdk.util.ActivityForResultUtilKt::launchActivityForResult, r -> got[0] = r);
    relay.recreate();   // the screen rotates while the launched screen is open
    shadowOf(Looper.getMainLooper()).idle();
    answer(relay, Activity.RESULT_OK, new Intent().putExtra("shared", true));
    assertTrue(got[0].getData().getBooleanExtra("shared", false));
  }

  @Test
  public void relayWithoutTargetLaunchesNothingAndCancelIsDelivered() {
    SuperDataMan.savePref("isShowAgreement", false);
    // Started with only its own class and no target, the relay finishes at once and starts nothing
    // for result.
    ActivityController<ActivityForResultUtilActivity> empty = Robolectric.buildActivity(ActivityForResultUtilActivity.class,
        new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), ActivityForResultUtilActivity.class)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(empty.get().isFinishing());
    assertNull(shadowOf(empty.get()).getNextStartedActivityForResult());

    ActivityResult[] got = new ActivityResult[1];
    // A cancel with null data must still reach the callback, carrying RESULT_CANCELED.
    answer(relay(ActivityForResultUtilActivity.class, ActivityForResultUtilKt::launchActivityForResult, r -> got[0] = r),
        Activity.RESULT_CANCELED, null);
    assertEquals(Activity.RESULT_CANCELED, got[0].getResultCode());
  }
}
