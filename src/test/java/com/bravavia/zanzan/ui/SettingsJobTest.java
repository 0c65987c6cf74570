/*
 * Exercises the Mine tools against ZanzanStubServer through Robolectric: the settings switches,
 * the rest reminder, cache clearing, the legal pages, revoking consent, the about page and help
 * feedback. openTool reaches each screen the way the user does, by matching a tool's content
 * description on Mine and starting the intent that tap produced. Effects are checked in
 * SuperDataMan prefs, the shadowed AlarmManager and clipboard, the eye-care overlay, toasts,
 * next-started intents and the feedback list the stub server records.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.EyeCareOverlay;
import com.tormevex.base.http.SuperDataMan;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** Settings, about, help and feedback with the feedback-group dialog, from the app's start. */
public class SettingsJobTest extends BackendTestBase {

  /** Opens Mine and taps one of its tools (settings, help), as the user does. */
  static <T extends Activity> T openTool(int titleRes, Class<T> screen) {
    // Mine is opened directly on its "mine" route, and the clock is moved one second before
    // tapping.
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ViewGroup tools = mine.findViewById(R.id.profile_tools);
    for (int i = 0; i < tools.getChildCount(); i++)
      if (mine.getString(titleRes).contentEquals(tools.getChildAt(i).getContentDescription())) tools.getChildAt(i).performClick();
    Intent opened = shadowOf(mine).getNextStartedActivity();
    assertEquals(screen.getName(), opened.getComponent().getClassName());
    return start(screen, opened);
  }

  static View withText(View root, String text) {
    // A depth-first search that returns the first TextView whose text equals the given string, or
    // null when there is none.
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      View found = withText(((ViewGroup) root).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static String next(Activity from) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Explicit intents give their class name; implicit ones such as a store link give their data
    // URI instead.
    return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
  }

  static int alarms() {
    // Counts the alarms currently scheduled in the shadowed AlarmManager.
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
  }

  @Test
  public void settingsSwitchesOverlaysAndRestReminderAreSaved() throws Exception {
    loginWithBaby("13800138301");
    ZzSettingsActivity settings = openTool(R.string.zz_profile_settings, ZzSettingsActivity.class);
    ViewGroup content = settings.findViewById(android.R.id.content);

    ((Switch) settings.findViewById(R.id.sw_bluelight)).setChecked(true);
    assertTrue(EyeCareOverlay.isModeOn(EyeCareOverlay.EyeCareMode.BLUE_LIGHT));
    // Turning blue light on both flags the mode and adds an overlay inside the content view;
    // turning it off removes the overlay again.
    assertNotNull(EyeCareOverlay.findOverlay(content));
    ((Switch) settings.findViewById(R.id.sw_bluelight)).setChecked(false);
    assertNull(EyeCareOverlay.findOverlay(content));

    ((Switch) settings.findViewById(R.id.sw_subtitle)).setChecked(false);
    assertFalse(SuperDataMan.getPref(ZzSettingsActivity.KEY_SUBTITLE, true));
    ((Switch) settings.findViewById(R.id.sw_subtitle)).setChecked(true);

    Switch push = settings.findViewById(R.id.sw_push);
    push.setChecked(true);
    // Toggling on and then off must leave no alarm behind, and the next on schedules exactly one.
    push.setChecked(false);
    assertFalse(SuperDataMan.getPref("gdn_set_push", true));
    assertEquals(0, alarms());
    push.setChecked(true);
    assertEquals(1, alarms());

    settings.findViewById(R.id.row_rest_remind).performClick();
    // Picks the 30-minute option in the rest reminder dialog by its visible text.
    withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每 30 分钟").performClick();
    assertEquals(30, SuperDataMan.getPref(ZzSettingsActivity.KEY_REST_MIN, 20));
    assertEquals("每 30 分钟 ›", ((TextView) settings.findViewById(R.id.tv_rest_remind)).getText().toString());
    // The choice reaches three places: the pref (which defaults to 20), the row label, and the
    // overlay's rest interval.
    assertEquals(30, EyeCareOverlay.getRestMinutes());
  }

  @Test
  public void clearCacheLegalPagesAndRevokeConsent() throws Exception {
    loginWithBaby("13800138302");
    ZzSettingsActivity settings = openTool(R.string.zz_profile_settings, ZzSettingsActivity.class);
    File cached = new File(app().getCacheDir(), "img/a.bin");
    cached.getParentFile().mkdirs();
    // Puts a 4096-byte file in a cache subfolder, so the check below proves that clearing reaches
    // nested files.
    Files.write(cached.toPath(), new byte[4096]);

    settings.findViewById(R.id.row_clear_cache).performClick();
    assertFalse(cached.exists());
    assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast());

    settings.findViewById(R.id.row_child_privacy).performClick();
    Intent page = shadowOf(settings).getNextStartedActivity();
    assertEquals(ZzWebViewActivity.class.getName(), page.getComponent().getClassName());
    // The child privacy row opens the in-app web view and passes the page address in the "url"
    // extra.
    assertEquals("https://api.app.example/gdnserver/children-privacy.html", page.getStringExtra("url"));

    settings.findViewById(R.id.row_revoke_privacy_consent).performClick();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    // After confirming the revoke, the agreement flag is true again, so the splash asks for
    // consent anew; the app then routes to the splash and drops the logged-in user.
    assertTrue(SuperDataMan.getPref("isShowAgreement", false));
    assertEquals(ZzSplashActivity.class.getName(), next(settings));
    assertNull(login.LoginManager.getInstance().getLoginUser());
  }

  @Test
  public void aboutChecksUpdateCopiesAccountAndRates() throws Exception {
    loginWithBaby("13800138303");
    ZzSettingsActivity settings = openTool(R.string.zz_profile_settings, ZzSettingsActivity.class);
    settings.findViewById(R.id.row_about).performClick();
    ZzAboutActivity about = start(ZzAboutActivity.class, shadowOf(settings).getNextStartedActivity());

    about.findViewById(R.id.row_check_update).performClick();
    // Only the prefix is checked, because the version number follows it.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已是最新版本 v"));
    about.findViewById(R.id.row_official).performClick();
    assertEquals(ZzAboutActivity.officialAccountName,
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    about.findViewById(R.id.row_rate).performClick();
    // Rating goes out as an implicit market intent for the app's own package, so next returns its
    // URI.
    assertEquals("market://details?id=" + app().getPackageName(), next(about));
    about.findViewById(R.id.zz_about_icp).performClick();
    assertEquals(ZzWebViewActivity.class.getName(), next(about));
  }

  @Test
  public void helpSendsFeedbackAndRefusesAnEmptyOne() throws Exception {
    loginWithBaby("13800138304");
    ZzHelpActivity help = openTool(R.string.zz_profile_help, ZzHelpActivity.class);
    help.findViewById(R.id.faq2).performClick();
    // Tapping a question expands its answer.
    assertEquals(View.VISIBLE, help.findViewById(R.id.faq2_a).getVisibility());

    help.findViewById(R.id.btn_submit).performClick();
    assertEquals(help.getString(R.string.review_report_empty), ShadowToast.getTextOfLatestToast());
    // An empty submission shows a toast and sends nothing to the server.
    assertTrue(ZanzanStubServer.feedback().isEmpty());

    ((EditText) help.findViewById(R.id.et_feedback)).setText("故事播放卡住了");
    ((EditText) help.findViewById(R.id.et_contact)).setText("13800138304");
    help.findViewById(R.id.btn_submit).performClick();
    idleUntil(() -> help.getString(R.string.review_report_success).equals(ShadowToast.getTextOfLatestToast()));
    Map<String, Object> sent = ZanzanStubServer.feedback().get(0);
    // The check uses contains, so the server copy of the content may carry extra text around what
    // was typed.
    assertTrue(String.valueOf(sent.get("content")).contains("故事播放卡住了"));
    assertEquals("13800138304", sent.get("contact"));
    // A successful send empties the feedback field.
    assertEquals("", ((EditText) help.findViewById(R.id.et_feedback)).getText().toString());
  }
}
