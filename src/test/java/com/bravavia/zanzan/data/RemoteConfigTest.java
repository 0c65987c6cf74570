/*
 * Checks that ConfigDataMan's remote configs drive the home screen's feedback-group prompt and
 * survive a failed refetch. The first test drops the cached manager and clears the shown-date
 * preference, then starts the home screen and waits for the dialog fragment. It then reads the
 * dialog's arguments, whose values come from the stub server's configs. The second test fetches
 * once successfully, stops the server, and fetches again to show that the loaded values stay.
 */
package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.ui.ZzFeedbackGroupDialog;
import com.bravavia.zanzan.ui.ZzHomeActivity;
import com.tormevex.base.http.SuperDataMan;
import org.junit.Test;
import org.robolectric.Robolectric;
import server.ZanzanStubServer;

/** H2: remote configs fetched from ConfigHandler feed the home's feedback-group prompt; a failed fetch keeps what was loaded. */
public class RemoteConfigTest extends BackendTestBase {

  @Test
  public void homeFetchesConfigsAndShowsFeedbackGroupOnce() throws Exception {
    loginWithBaby("13800138301");
    // Dropping the cached instance means the home screen works with a manager that has not loaded
    // yet, so the fetch it triggers is what loads the configs.
    ConfigDataMan.instance = null;
    // Clearing the shown date lets the once-a-day prompt appear in this run.
    SuperDataMan.savePref(ZzFeedbackGroupDialog.PREF_FEEDBACK_GROUP_SHOWN_DATE, "");
    ZzHomeActivity home = Robolectric.buildActivity(ZzHomeActivity.class).setup().get();
    idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(ZzFeedbackGroupDialog.TAG) != null);
    assertTrue(ConfigDataMan.getInstance().isLoaded());
    Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(ZzFeedbackGroupDialog.TAG);
    Bundle args = dialog.requireArguments();
    assertEquals("123456789", args.getString(ZzFeedbackGroupDialog.ARG_GROUP_NUMBER));
    // The QR URL is built from the port of the running stub server.
    assertEquals("http://127.0.0.1:" + port + "/img/qr/feedback.png", args.getString(ZzFeedbackGroupDialog.ARG_WECHAT_QR_URL));
    assertEquals("zanzan_helper", args.getString(ZzFeedbackGroupDialog.ARG_WECHAT_ID));
    // Showing the prompt records today's date, which is what stops it from showing again the same
    // day.
    assertTrue(ZzFeedbackGroupDialog.isFeedbackShownToday());
  }

  @Test
  public void failedFetchKeepsLoadedConfigs() throws Exception {
    ConfigDataMan configs = ConfigDataMan.getInstance();
    Reply first = new Reply();
    configs.fetchConfigs(first);
    await(first);
    ZanzanStubServer.stop();
    Reply second = new Reply();
    configs.fetchConfigs(second);
    // The second fetch reports an error, yet the values loaded by the first fetch remain readable.
    assertNotNull(await(second).error);
    assertTrue(configs.isLoaded());
    assertTrue(configs.getBoolean("home_feedback_group_enabled", false));
  }
}
