/*
 * Drives the home map activity under Robolectric. Each test builds the activity through home(),
 * which drains the main looper so start-up work has run. It then clicks views and reads the next
 * started activity from the activity's shadow. tap() adds a 300 ms looper advance after each click
 * to wait out the marker's highlight delay. The tests cover three things: the marker-to-screen
 * table for a signed-in user with a baby and age tier, the redirects a guest gets, and the scene
 * settings dialog, which writes to the zz_home_scene preferences and the theme mode.
 */
package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home world map with its markers and the scene settings dialog, from the app's start. */
public class HomeMapJobTest extends BackendTestBase {

  /**
   * Builds the activity and runs it to resumed, then idles the main looper so tasks posted during
   * creation have run before a test touches any view.
   */
  static ZzHomeActivity home() {
    ZzHomeActivity home = Robolectric.buildActivity(ZzHomeActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return home;
  }

  /** Taps a view of the map and waits out the marker's highlight delay; returns the screen it started. */
  static Intent tap(ZzHomeActivity home, int id) {
    home.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // getNextStartedActivity removes the recorded start, so each tap in a loop reads its own
    // intent rather than one left by an earlier tap.
    return shadowOf(home).getNextStartedActivity();
  }

  @Test
  public void eachMarkerOpensItsScreen() throws Exception {
    // Signs in with a baby and stores its age tier, the session state under which every marker in
    // the table below must open its own screen.
    com.bravavia.zanzan.data.SessionManager.saveAgeTier(loginWithBaby("13800138201"), "4-6");   // the age onboarding saves
    ZzHomeActivity home = home();
    // Each row pairs a view id with what its tap must start. A String means ZzWorldActivity with
    // that value as the route extra; a Class means that activity itself. zz_world_invite and
    // zz_home_daily_card both expect the daily route.
    Object[][] markers = {
        {R.id.zz_world_invite, "daily"}, {R.id.zz_world_theatre, "theatre"}, {R.id.zz_world_english, "english"},
        {R.id.zz_world_story, "story"}, {R.id.zz_world_topics, "topics"}, {R.id.zz_world_back, "library"},
        {R.id.zz_home_profile, "mine"}, {R.id.zz_world_match, ZzMatchActivity.class},
        {R.id.zz_quest_home_entry, ZzForestMiActivity.class}, {R.id.zz_world_atlas, ZzWorldAtlasActivity.class},
        {R.id.zz_reward_growth_button, ZzGrowthCenterActivity.class}, {R.id.zz_reward_coins_button, ZzCoinReportActivity.class},
        {R.id.zz_home_daily_card, "daily"}};
    for (Object[] marker : markers) {
      // The cast unboxes the Integer stored in the Object array back into the int view id that
      // tap() needs.
      Intent started = tap(home, (Integer) marker[0]);
      if (marker[1] instanceof String) {
        assertEquals(ZzWorldActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(marker[1], started.getStringExtra("route"));
      } else {
        assertEquals(((Class<?>) marker[1]).getName(), started.getComponent().getClassName());
      }
    }
  }

  @Test
  public void guestWithoutBabyIsSentToLoginAndBabySetup() {
    ZzHomeActivity home = home();
    // With no login at all, the growth button must start the login screen, while the daily card
    // must start baby management instead.
    assertEquals(ZzLoginActivity.class.getName(), tap(home, R.id.zz_reward_growth_button).getComponent().getClassName());
    assertEquals(ZzBabyManageActivity.class.getName(), tap(home, R.id.zz_home_daily_card).getComponent().getClassName());
  }

  @Test
  public void sceneSettingsSaveMusicTrackAndMode() {
    ZzHomeActivity home = home();
    home.findViewById(R.id.zz_scene_settings).performClick();
    Dialog settings = ShadowDialog.getLatestDialog();
    // The dialog's choices land in this preferences file. The reads below default to true and 0,
    // so a key that was never written fails the checks instead of passing them.
    SharedPreferences scene = home.getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE);

    settings.findViewById(R.id.zz_scene_music).performClick();
    assertFalse(scene.getBoolean(ZzWorldFragment.KEY_MUSIC, true));
    settings.findViewById(R.id.zz_scene_effects).performClick();
    assertFalse(scene.getBoolean(ZzWorldFragment.KEY_EFFECTS, true));
    ((RadioButton) settings.findViewById(R.id.zz_scene_track3)).performClick();
    assertEquals(3, scene.getInt(ZzWorldFragment.KEY_TRACK, 0));

    ((RadioButton) settings.findViewById(R.id.zz_scene_mode2)).performClick();
    settings.findViewById(R.id.zz_scene_done).performClick();
    assertFalse(settings.isShowing());
    assertEquals(2, ThemeHelper.getSavedMode(home));
  }

  @Test
  public void sceneSettingsLinkToTheAtlas() {
    ZzHomeActivity home = home();
    home.findViewById(R.id.zz_scene_settings).performClick();
    Dialog settings = ShadowDialog.getLatestDialog();
    // The atlas link must both dismiss the dialog and start the atlas screen, while the home map
    // art stays visible behind it.
    settings.findViewById(R.id.zz_scene_world_atlas).performClick();
    assertFalse(settings.isShowing());
    assertEquals(ZzWorldAtlasActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    assertTrue(home.findViewById(R.id.zz_world_art).getVisibility() == View.VISIBLE);
  }
}
