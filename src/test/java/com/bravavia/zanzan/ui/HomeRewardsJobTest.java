/*
 * Checks reward feedback reached from the home activity: growth and coin labels after story
 * experience is earned, the coin report and its links, the VIP expiry prompt, and the daily
 * feedback-group dialog. Tests open home through home(feedbackPrompt). It first writes the
 * feedback dialog's shown-date preference, so only a test passing true sees that dialog, then
 * advances the looper one second. Labels and fragments are polled with idleUntil because their
 * values arrive after the screen shows. Navigation is read from started intents through next() and
 * start(), which are imported from other job tests.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static com.bravavia.zanzan.ui.SettingsJobTest.next;
import static com.bravavia.zanzan.ui.WorldAtlasJobTest.earnStoryExp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reward feedback on home, the coin report, the VIP expiry prompt and the feedback-group dialog, from the app's home. */
public class HomeRewardsJobTest extends BackendTestBase {

  /** Home as the splash opens it after login; the feedback-group prompt is marked shown unless a test wants it. */
  static ActivityController<ZzHomeActivity> home(boolean feedbackPrompt) {
    // An empty date leaves the prompt eligible to show; today's date marks it already shown, which
    // keeps it out of the tests about other dialogs.
    SuperDataMan.savePref(ZzFeedbackGroupDialog.PREF_FEEDBACK_GROUP_SHOWN_DATE, feedbackPrompt ? "" : ZzFeedbackGroupDialog.getTodayDate());
    // An explicit home intent is passed, and setup() takes the activity through create, start and
    // resume before the one-second idle.
    ActivityController<ZzHomeActivity> home = Robolectric.buildActivity(ZzHomeActivity.class, new Intent(app(), ZzHomeActivity.class)).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return home;
  }

  /**
   * Reads a TextView's current text; a view of any other type fails on the cast.
   */
  static String label(ZzHomeActivity home, int id) {
    return ((TextView) home.findViewById(id)).getText().toString();
  }

  @Test
  public void homeShowsEarnedRewardsAndAnimatesTheNewGain() throws Exception {
    String babyId = loginWithBaby("13800138501");
    // After one award the growth label must read 5. The coin label's 50 is also what the coin
    // report test sees with nothing earned.
    earnStoryExp(babyId, 1);
    ActivityController<ZzHomeActivity> opened = home(false);
    ZzHomeActivity home = opened.get();
    String growth = home.getString(R.string.zz_reward_growth);
    // Polled rather than read once, because the reward numbers load after the activity is resumed.
    idleUntil(() -> (growth + " 5").equals(label(home, R.id.zz_reward_growth)));
    assertEquals(home.getString(R.string.zz_reward_coins) + " 50", label(home, R.id.zz_reward_coins));

    // Collects every view added to the content root from here on, so the reward animation view
    // attached after the next gain can be found.
    java.util.List<View> effects = new java.util.ArrayList<>();
    ((ViewGroup) home.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override public void onChildViewAdded(View parent, View child) { effects.add(child); }
      @Override public void onChildViewRemoved(View parent, View child) {}
    });
    // A second award raises growth from 5 to 10. Pause then resume makes home pick up the new
    // totals, and the effect view must report the gain of 5 with no coin change.
    earnStoryExp(babyId, 2);
    opened.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    idleUntil(() -> (growth + " 10").equals(label(home, R.id.zz_reward_growth)));
    // Extra half second so the effect view is attached before the list is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // The first child added after the listener was set is taken as the effect view; the cast fails
    // if anything else was attached first.
    RewardFeedbackManager.RewardEffectView effect = (RewardFeedbackManager.RewardEffectView) effects.get(0);
    assertEquals(5, effect.exp);
    assertEquals(0, effect.coins);
  }

  @Test
  public void coinReportFromHomeShowsCoinsAndLeadsToStoreAndWays() throws Exception {
    loginWithBaby("13800138502");
    ZzHomeActivity home = home(false).get();
    // Waits until the coin label has its loaded value before tapping the coins button.
    idleUntil(() -> label(home, R.id.zz_reward_coins).endsWith(" 50"));
    home.findViewById(R.id.zz_reward_coins_button).performClick();
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(ZzCoinReportActivity.class.getName(), opened.getComponent().getClassName());

    // Builds the report from the exact intent home produced, so it receives the same extras.
    ZzCoinReportActivity report = start(ZzCoinReportActivity.class, opened);
    TextView total = report.findViewById(R.id.gc_coin_total);
    // The total is compared through the amount format resource with "50" as its argument, the same
    // amount home showed.
    idleUntil(() -> report.getString(R.string.zz_gc_coin_amount_value, "50").contentEquals(total.getText()));
    report.findViewById(R.id.gc_coin_store).performClick();
    assertEquals(ZzStoreActivity.class.getName(), next(report));
    report.findViewById(R.id.gc_coin_ways).performClick();
    assertEquals(ZzGrowthExperienceActivity.class.getName(), next(report));
  }

  @Test
  public void expiringMembershipIsPromptedOnceADayAndLeadsToBuying() throws Exception {
    loginWithBaby("13800138503");
    // Before any VIP state is set, the helper has no messages and opening home shows no dialog.
    assertNull(VipExpiryHelper.getExpiryMessages());
    home(false);
    assertNull(ShadowDialog.getLatestDialog());

    UserConfig.VIP_FLAG = true;   // the state the backend's VIP reply leaves: member, 2 days left
    UserConfig.VIP_EXPIRE_DAY = 2;
    // Reopening home with 2 days left must show the expiry dialog, whose heading carries the day
    // count.
    ZzHomeActivity home = home(false).get();
    TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.zz_dialog_heading_text);
    assertEquals("赞赞会员还有 2 天到期", title.getText().toString());
    // button1 is the dialog's positive button, which must start the member purchase screen.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(ZzBuyMemberActivity.class.getName(), next(home));
    // A second check on the same day must return false, because the prompt has already been shown
    // that day.
    assertTrue(!VipExpiryHelper.showExpiryPromptIfNeeded(home));
  }

  @Test
  public void feedbackGroupPromptShowsOnHomeOnceADay() throws Exception {
    loginWithBaby("13800138504");
    ZzHomeActivity home = home(true).get();
    // The dialog is added as a fragment after home opens, so the fragment manager is polled for
    // its tag.
    idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(ZzFeedbackGroupDialog.TAG) != null);
    ZzFeedbackGroupDialog dialog = (ZzFeedbackGroupDialog) home.getSupportFragmentManager().findFragmentByTag(ZzFeedbackGroupDialog.TAG);
    // Showing the dialog records today's date, so isFeedbackShownToday is true right away.
    assertTrue(ZzFeedbackGroupDialog.isFeedbackShownToday());

    dialog.requireView().findViewById(R.id.home_feedback_group_feedback).performClick();
    assertEquals(ZzHelpActivity.class.getName(), next(home));
    // The copy button puts the group number on the clipboard and then starts an external URI,
    // whose scheme prefix is checked.
    dialog.requireView().findViewById(R.id.home_feedback_group_copy_button).performClick();
    assertEquals("123456789",
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    assertTrue(next(home).startsWith("mqqapi://card/show_pslcard?"));
  }
}
