package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.backend;
import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The world atlas and home theme picker with its progress locks, from the app's start. */
public class WorldAtlasJobTest extends BackendTestBase {

  /** Finishes distinct story chapters on the backend; each gives the story way's 5 EXP. */
  static void earnStoryExp(String babyId, int chapters) throws InterruptedException {
    // Chapters are numbered from 1 so each call saves a different one; two chapters give 2 × 5 =
    // 10 EXP, the value the tests then wait for.
    for (int no = 1; no <= chapters; no++) {
      // The lambda can only capture an effectively final variable, so the loop counter is copied
      // first.
      int lastNo = no;
      backend(r -> ZanzanApiClient.getInstance().saveHistory(babyId, "audio", "a1001", lastNo, 100, 1, r), d -> d);
    }
  }

  static ZzWorldAtlasActivity openWithExp(long exp) throws InterruptedException {
    ZzWorldAtlasActivity atlas = open(ZzWorldAtlasActivity.class);
    // The expected text is built once from the long EXP value and compared on every check until
    // the screen has caught up with the backend.
    String shown = atlas.getString(R.string.zz_world_growth_value, exp);
    idleUntil(() -> shown.contentEquals(atlas.growthText.getText()));
    return atlas;
  }

  static void tapNode(ZzWorldAtlasView map, int index) {
    // The tap lands on the node's own coordinates from the view; a down and an up at the same
    // point 50 ms apart make a tap rather than a drag.
    float x = map.nodeX(index), y = map.nodeY(index);
    long t = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  static SharedPreferences scene(Context context) {
    // The scene prefs file is where the chosen home theme and its track are stored.
    return context.getSharedPreferences(WorldThemes.SCENE_PREFS, Context.MODE_PRIVATE);
  }

  @Test
  public void picksUnlockedThemeAsHomeScene() throws Exception {
    earnStoryExp(loginWithBaby("13800138041"), 2);
    // With 10 EXP, theme 1 is open, as tested here, while theme 2 is still locked, as the next
    // test shows.
    ZzWorldAtlasActivity atlas = openWithExp(10);

    tapNode(atlas.atlasView, 1);
    Dialog preview = ShadowDialog.getLatestDialog();
    assertEquals(WorldThemes.getThemeName(atlas, 1), ((TextView) preview.findViewById(R.id.world_preview_title)).getText().toString());
    preview.findViewById(R.id.world_preview_enter).performClick();

    assertTrue(atlas.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(atlas).getResultCode());
    // The choice goes back to the caller in the world_theme extra and is also stored, with the
    // theme's track type, in the scene prefs.
    assertEquals(1, shadowOf(atlas).getResultIntent().getIntExtra("world_theme", -1));
    assertEquals(1, scene(atlas).getInt(WorldThemes.KEY_WORLD_THEME, -1));
    assertEquals(WorldThemes.TYPE_OCEAN, scene(atlas).getInt("track", -1));
  }

  @Test
  public void lockedThemeTellsTheExpNeededAndLeadsToWaysToEarn() throws Exception {
    earnStoryExp(loginWithBaby("13800138042"), 2);
    ZzWorldAtlasActivity atlas = openWithExp(10);

    tapNode(atlas.atlasView, 2);
    Dialog locked = ShadowDialog.getLatestDialog();
    assertEquals(atlas.getString(R.string.zz_world_locked_title, WorldThemes.getThemeName(atlas, 2)),
        ((TextView) locked.findViewById(R.id.zz_dialog_heading_text)).getText().toString());
    // button1 is the dialog's positive button; it opens the growth experience screen, and the
    // saved theme stays at the default 0.
    locked.findViewById(android.R.id.button1).performClick();

    assertEquals(ZzGrowthExperienceActivity.class.getName(), shadowOf(atlas).getNextStartedActivity().getComponent().getClassName());
    assertEquals(0, WorldThemes.loadSelectedTheme(atlas));
  }

  @Test
  public void savedThemeBeyondProgressFallsBackAndExpNeverDrops() throws Exception {
    String babyId = loginWithBaby("13800138043");
    earnStoryExp(babyId, 2);
    // The key scopes the locally kept home EXP by user and baby, as "<userId>:<babyId>:homeExp".
    String ns = SessionManager.getUserId() + ":" + babyId + ":homeExp";
    Context app = ApplicationProvider.getApplicationContext();
    // commit() writes at once, so the value is stored before the screen reads it; 30 EXP here is
    // above the 10 the backend holds.
    app.getSharedPreferences("zz_reward_feedback", 0).edit().putLong(ns, 30).commit();
    // Theme 5 is saved even though 30 EXP does not reach it.
    WorldThemes.saveSelectedTheme(app, 5);

    ZzWorldAtlasActivity atlas = openWithExp(30);
    // Once the screen has the EXP, the saved 5 is replaced by theme 2.
    assertEquals(2, WorldThemes.loadSelectedTheme(atlas));
    backend(r -> ZanzanApiClient.getInstance().fetchGrowthCenter(babyId, r), d -> d);   // answered after the screen's own sync (exp 10)
    // Running the queued main-thread work delivers the backend's 10; the shown value stays at 30,
    // so EXP does not drop.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(atlas.getString(R.string.zz_world_growth_value, 30L), atlas.growthText.getText().toString());
    assertEquals(atlas.getString(R.string.zz_world_current_value, WorldThemes.getThemeName(atlas, 2)), atlas.currentText.getText().toString());
  }
}
