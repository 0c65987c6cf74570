/*
 * Drives the avatar change from the profile screen to the crop screen: pickPhoto writes a real
 * PNG, answers the gallery request with its file Uri and returns the crop request, which openReady
 * opens and waits on. The first test saves and checks that the avatar version rises by one, then
 * passes the crop's result code back to the profile. The second checks that a changed session, at
 * open or at save, ends the crop screen without an upload.
 */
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
import com.bravavia.zanzan.data.SessionManager;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** From the baby profile screen, the picked image is cropped in the circle and uploaded as the baby's avatar, while the session it was opened for holds. */
public class AvatarCropJobTest extends BackendTestBase {

  /** The baby profile screen, loaded. */
  static ZzBabyProfileActivity openProfile() throws InterruptedException {
    Context app = ApplicationProvider.getApplicationContext();
    ZzBabyProfileActivity profile = Robolectric.buildActivity(ZzBabyProfileActivity.class,
        new Intent(app, ZzBabyProfileActivity.class)).setup().get();
    // setup() returns before the baby has loaded, so later reads of profile.baby would see null
    // without this wait.
    idleUntil(() -> profile.baby != null);
    return profile;
  }

  /** The user taps "change avatar" and picks a photo in the gallery; returns the crop request the profile screen starts. */
  static ShadowActivity.IntentForResult pickPhoto(ZzBabyProfileActivity profile) throws Exception {
    File photo = new File(profile.getCacheDir(), "picked.png");
    // A 400 by 300 solid-colour bitmap saved as PNG gives the gallery result a real, decodable
    // file.
    Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(240, 160, 60));
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    profile.pickAvatar();
    ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
    // Answering the gallery request is what makes the profile start the crop screen, so the next
    // started-for-result must carry REQUEST_CROP.
    shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
    assertEquals(ZzBabyProfileActivity.REQUEST_CROP, crop.requestCode);
    return crop;
  }

  static ZzAvatarCropActivity openReady(Intent intent) throws InterruptedException {
    ZzAvatarCropActivity crop = Robolectric.buildActivity(ZzAvatarCropActivity.class, intent).setup().get();
    // Callers touch the crop view and save button only after the view model reaches STATE_READY.
    idleUntil(() -> crop.viewModel.state.getValue() == ZzAvatarCropActivity.STATE_READY);
    return crop;
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void cropsUploadsAndProfileShowsNewAvatar() throws Exception {
    String babyId = loginWithBaby("13800138021");
    long version = SessionManager.getAvatarVersion(babyId);
    ZzBabyProfileActivity profile = openProfile();
    ShadowActivity.IntentForResult request = pickPhoto(profile);
    ZzAvatarCropActivity crop = openReady(request.intent);
    assertTrue(AccountJobTest.onScreen(crop.cropView).getHeight() > 0 && crop.saveButton.isEnabled());
    AccountJobTest.onScreen(crop.zoomBar);
    AccountJobTest.onScreen(crop.findViewById(R.id.avatar_crop_cancel));
    AccountJobTest.tap(crop.findViewById(R.id.avatar_crop_reset));
    AccountJobTest.tap(crop.saveButton);
    idleUntil(crop::isFinishing);
    assertEquals(crop.getString(R.string.baby_avatar_updated), ShadowToast.getTextOfLatestToast());
    assertEquals(version + 1, SessionManager.getAvatarVersion(babyId));
    // The crop result is handed to the profile by hand; with it the profile must reload the baby
    // until its avatar URL names this baby's jpg.
    shadowOf(profile).receiveResult(request.intent, shadowOf(crop).getResultCode(), null);
    idleUntil(() -> profile.baby.avatarUrl.contains("/img/avatar/" + babyId + ".jpg"));
  }

  @Test
  public void screenOpenedForAnotherSessionClosesAndUploadsNothing() throws Exception {
    String babyId = loginWithBaby("13800138022");
    long version = SessionManager.getAvatarVersion(babyId);
    Intent request = pickPhoto(openProfile()).intent;
    SessionManager.clearSession();
    // The new session has the same user and baby the intent names as owner, yet the crop screen
    // still finishes at once.
    SessionManager.setUserAndBaby(request.getStringExtra(ZzAvatarCropActivity.EXTRA_OWNER), babyId);
    ZzAvatarCropActivity stale = Robolectric.buildActivity(ZzAvatarCropActivity.class, request).setup().get();
    assertTrue(stale.isFinishing());

    ZzAvatarCropActivity crop = openReady(pickPhoto(openProfile()).intent);
    // Changing the user after the screen is ready makes save refuse: the screen finishes with the
    // select-again toast, the version stays and no OK result is set.
    SessionManager.setUserAndBaby("another-user", babyId);
    crop.saveButton.performClick();
    assertTrue(crop.isFinishing());
    assertEquals(crop.getString(R.string.baby_avatar_select_again), ShadowToast.getTextOfLatestToast());
    assertEquals(version, SessionManager.getAvatarVersion(babyId));
    assertFalse(shadowOf(crop).getResultCode() == Activity.RESULT_OK);
  }
}
