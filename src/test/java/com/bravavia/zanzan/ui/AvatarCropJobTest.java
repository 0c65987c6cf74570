package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import androidx.test.core.app.ApplicationProvider;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BabyListResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A9: the picked image is cropped in the circle and uploaded as the baby's avatar, while the session it was opened for holds. */
public class AvatarCropJobTest extends BackendTestBase {

  /** A picked photo and the intent ZzBabyProfileActivity builds for it. */
  static Intent cropIntent(String babyId) throws Exception {
    Context app = ApplicationProvider.getApplicationContext();
    File photo = new File(app.getCacheDir(), "picked.png");
    Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(240, 160, 60));
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return new Intent(app, ZzAvatarCropActivity.class)
        .setData(Uri.fromFile(photo))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(ZzAvatarCropActivity.EXTRA_BABY, babyId)
        .putExtra(ZzAvatarCropActivity.EXTRA_OWNER, SessionManager.getUserId())
        .putExtra(ZzAvatarCropActivity.EXTRA_SESSION, SessionManager.getSessionId());
  }

  static ZzAvatarCropActivity openReady(Intent intent) throws InterruptedException {
    ZzAvatarCropActivity crop = Robolectric.buildActivity(ZzAvatarCropActivity.class, intent).setup().get();
    idleUntil(() -> crop.viewModel.state.getValue() == ZzAvatarCropActivity.STATE_READY);
    return crop;
  }

  @Test
  public void cropsUploadsAndReturnsOk() throws Exception {
    String babyId = loginWithBaby("13800138021");
    long version = SessionManager.getAvatarVersion(babyId);
    ZzAvatarCropActivity crop = openReady(cropIntent(babyId));
    assertTrue(crop.saveButton.isEnabled());
    crop.saveButton.performClick();
    idleUntil(crop::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    assertEquals(crop.getString(R.string.baby_avatar_updated), ShadowToast.getTextOfLatestToast());
    assertEquals(version + 1, SessionManager.getAvatarVersion(babyId));
    Reply list = new Reply();
    ZanzanApiClient.getInstance().fetchBabyList(SessionManager.getUserId(), list);
    BabyProfile saved = ((BabyListResponse) await(list).data).datas.get(0);
    assertTrue(saved.avatarUrl.contains("/img/avatar/" + babyId + ".jpg"));
  }

  @Test
  public void screenOpenedForAnotherSessionClosesAndUploadsNothing() throws Exception {
    String babyId = loginWithBaby("13800138022");
    long version = SessionManager.getAvatarVersion(babyId);
    Intent intent = cropIntent(babyId);
    SessionManager.clearSession();
    SessionManager.setUserAndBaby(intent.getStringExtra(ZzAvatarCropActivity.EXTRA_OWNER), babyId);
    ZzAvatarCropActivity stale = Robolectric.buildActivity(ZzAvatarCropActivity.class, intent).setup().get();
    assertTrue(stale.isFinishing());

    ZzAvatarCropActivity crop = openReady(cropIntent(babyId));
    SessionManager.setUserAndBaby("another-user", babyId);
    crop.saveButton.performClick();
    assertTrue(crop.isFinishing());
    assertEquals(crop.getString(R.string.baby_avatar_select_again), ShadowToast.getTextOfLatestToast());
    assertEquals(version, SessionManager.getAvatarVersion(babyId));
    assertFalse(shadowOf(crop).getResultCode() == Activity.RESULT_OK);
  }
}
