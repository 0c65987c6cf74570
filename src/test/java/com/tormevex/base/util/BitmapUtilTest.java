/*
 * Checks that BitmapUtilKt.saveToDCIM throws FileNotFoundException when its target file under DCIM
 * cannot be created, and that no media-scanner broadcast is sent in that case.
 */
package com.tormevex.base.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import java.io.FileNotFoundException;
import org.junit.Test;

/** Bitmaps saved to the device's photo folders. */
public class BitmapUtilTest extends BackendTestBase {

  @Test
  public void savingToDcimWhereTheFileCannotBeCreatedFailsWithoutAScan() {
    Application app = ApplicationProvider.getApplicationContext();
    // The bitmap's size plays no part here; the failure comes from the missing folder.
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    assertThrows(FileNotFoundException.class, () -> BitmapUtilKt.saveToDCIM(bitmap, app, "Zanzan/IMG_1.jpg"));   // DCIM has no Zanzan folder
    assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
  }
}
