/*
 * Tests the theme-blocking screen against the stub server. openLoaded first stores a blocked-theme
 * string for the baby through ZanzanApiClient, then opens ZzThemeBlockActivity and waits for
 * themesLoaded. Each test toggles switches, presses save, and checks three places: the screen's
 * state, the local preference gdn_block_themes, and the list returned by fetchParentControl.
 * Stopping or redirecting the server shows what a failed save or a failed load leaves unchanged.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.StoreJobTest.backend;
import static com.bravavia.zanzan.ui.StoreJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ControlResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.ApiHost;
import com.tormevex.base.http.SuperDataMan;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** Blocking content themes, from the app's start against the backend stand-in. */
public class ThemeBlockJobTest extends BackendTestBase {

  /**
   * The theme string is set on the server before the screen opens, so the switches reflect it once
   * themesLoaded turns true.
   */
  static ZzThemeBlockActivity openLoaded(String babyId, String blocked) throws InterruptedException {
    backend(r -> ZanzanApiClient.getInstance().setBlockThemes(babyId, blocked, r), d -> d);
    ZzThemeBlockActivity screen = open(ZzThemeBlockActivity.class);
    idleUntil(() -> screen.themesLoaded);
    return screen;
  }

  @Test
  public void blockedThemesLoadedToggledAndSaved() throws Exception {
    String babyId = loginWithBaby("13800138011");
    ZzThemeBlockActivity screen = openLoaded(babyId, "恐龙探险");
    // With only the first theme blocked, switch t0 starts checked and t2 starts unchecked.
    assertTrue(((Switch) screen.findViewById(R.id.sw_t0)).isChecked());
    assertFalse(((Switch) screen.findViewById(R.id.sw_t2)).isChecked());

    screen.findViewById(R.id.sw_t2).performClick();
    screen.findViewById(R.id.btn_save).performClick();
    idleUntil(screen::isFinishing);

    // Saving with t0 and t2 on writes the two themes comma-joined to the local preference, and as
    // a two-item list on the server.
    assertEquals("恐龙探险,童话公主", SuperDataMan.getPref("gdn_block_themes", ""));
    ControlResponse saved = backend(r -> ZanzanApiClient.getInstance().fetchParentControl(babyId, r), d -> (ControlResponse) d);
    assertEquals(List.of("恐龙探险", "童话公主"), saved.blockThemes);
  }

  @Test
  public void failedSaveKeepsScreenAndLocalCopy() throws Exception {
    String babyId = loginWithBaby("13800138012");
    SuperDataMan.savePref("gdn_block_themes", "恐龙探险");
    ZzThemeBlockActivity screen = openLoaded(babyId, "恐龙探险");
    screen.findViewById(R.id.sw_t0).performClick();
    // The server is stopped only after the screen has loaded, so only the save fails.
    ZanzanStubServer.stop();

    screen.findViewById(R.id.btn_save).performClick();
    idleUntil(() -> "保存失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

    // A failed save keeps the screen open with save enabled, and the local preference keeps the
    // value it had before the toggle.
    assertFalse(screen.isFinishing());
    assertTrue(screen.findViewById(R.id.btn_save).isEnabled());
    assertEquals("恐龙探险", SuperDataMan.getPref("gdn_block_themes", ""));
  }

  @Test
  public void saveAfterFailedLoadLeavesServersThemes() throws Exception {
    String babyId = loginWithBaby("13800138013");
    backend(r -> ZanzanApiClient.getInstance().setBlockThemes(babyId, "恐龙探险", r), d -> d);
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:1");   // nothing answers: the screen's load fails
    ZzThemeBlockActivity screen = open(ZzThemeBlockActivity.class);
    Reply failed = new Reply();   // sent after the screen's load, so that has failed too once this answers
    ZanzanApiClient.getInstance().fetchParentControl(babyId, failed);
    await(failed);
    // port is the original stub server's port, so the save that follows reaches a live server even
    // though the screen never loaded its themes.
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + port);

    screen.findViewById(R.id.btn_save).performClick();
    // Waits for any toast at all. Whatever it says, the server must still hold the theme stored
    // before the screen opened.
    idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    ControlResponse kept = backend(r -> ZanzanApiClient.getInstance().fetchParentControl(babyId, r), d -> (ControlResponse) d);
    assertEquals(List.of("恐龙探险"), kept.blockThemes);
  }
}
