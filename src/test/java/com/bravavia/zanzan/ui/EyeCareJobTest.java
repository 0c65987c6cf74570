/*
 * Checks that turning on the night-dark switch in settings puts a coloured overlay on screens
 * opened afterwards, and that turning it off leaves new screens without one. overlayOfNewScreen
 * opens a fresh Mine screen and searches its content view, so each check reflects the setting at
 * that moment.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.EyeCareOverlay;
import org.junit.Test;

/** H5: the eye-care overlay a setting turns on lies over every screen opened after it. */
public class EyeCareJobTest extends BackendTestBase {

  /**
   * Returns null when the new screen carries no overlay, which is what the switched-off case
   * asserts.
   */
  static View overlayOfNewScreen() {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    return EyeCareOverlay.findOverlay((ViewGroup) mine.findViewById(android.R.id.content));
  }

  @Test
  public void overlaySetInSettingsCoversEachNewScreen() throws Exception {
    loginWithBaby("13800138501");
    ZzSettingsActivity settings = SettingsJobTest.openTool(R.string.zz_profile_settings, ZzSettingsActivity.class);
    Switch nightDark = settings.findViewById(R.id.sw_night_dark);
    // Toggling the switch alone applies the setting; nothing else is tapped before the next screen
    // opens.
    nightDark.setChecked(true);
    View overlay = overlayOfNewScreen();
    assertNotNull(overlay);
    // The overlay's background is a plain ColorDrawable in EyeCareOverlay's own colour.
    assertEquals(EyeCareOverlay.overlayColor(), ((ColorDrawable) overlay.getBackground()).getColor());

    nightDark.setChecked(false);
    assertNull(overlayOfNewScreen());
  }
}
