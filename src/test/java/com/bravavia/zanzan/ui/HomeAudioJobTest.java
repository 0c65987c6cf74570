/*
 * Checks the floating mini audio bar and the home screen's ambient music. openPreparedAlbum from
 * AudioPlayerJobTest loads an album into an AudioPlayer, and the home screen and the story page of
 * ZzWorldActivity are then built so their bars show that album; the bar is driven by clicks and by
 * synthetic touch events from touch. The ambient test reads the ZzWorldFragment's ambientAudio
 * while changing tracks in the settings dialog and pausing the activity. The After hook restores
 * the float-audio preference, because the first test turns it off, and releases the shared player.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.AudioPlayerJobTest.openPreparedAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import app.audio.AudioPlayer;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.tormevex.base.http.SuperDataMan;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The floating mini audio bar (home and the world pages) and the ambient music of the home screen, from the app's start. */
public class HomeAudioJobTest extends BackendTestBase {

  @After
  public void releasePlayer() {
    // The close-button test leaves gdn_set_float_audio false; resetting it here keeps that from
    // hiding the bar in later tests.
    SuperDataMan.savePref("gdn_set_float_audio", true);
    AudioPlayerJobTest.release();
  }

  static void touch(ZzHomeActivity home, int action, float y) {
    long now = SystemClock.uptimeMillis();
    // Each event is a single-pointer touch at x = 200 with equal down and event times, so only y
    // changes across a drag.
    home.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 200f, y, 0));
  }

  /** With an album loaded the bar shows on home: play/pause works from it, a drag hides it for a while, its cover opens the player, and closing it turns it off. */
  @Test
  public void miniBarControlsTheAlbumOnHome() throws Exception {
    AudioPlayer player = openPreparedAlbum("13800138501").player;
    ZzHomeActivity home = Robolectric.buildActivity(ZzHomeActivity.class).setup().get();
    // Idling the main looper runs the posted work that shows the bar and binds it to the player.
    shadowOf(Looper.getMainLooper()).idle();
    ZzAudioPlayerBarController bar = home.findViewById(R.id.audio_player_bar);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // The album is prepared but not yet playing, so the bar starts in its paused state.
    assertFalse(bar.isPlaying);

    bar.playPauseView.performClick();
    assertTrue(player.player.getPlayWhenReady());
    assertTrue(bar.isPlaying);

    touch(home, MotionEvent.ACTION_DOWN, 600f);
    // Moving from y 600 to 400 is a 200-pixel upward drag, which should hide the bar within 300
    // ms.
    touch(home, MotionEvent.ACTION_MOVE, 400f);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(View.INVISIBLE, bar.getVisibility());
    touch(home, MotionEvent.ACTION_UP, 400f);
    // After the finger lifts, five seconds of idle is enough for the bar to come back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(View.VISIBLE, bar.getVisibility());

    bar.coverView.performClick();
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), opened.getComponent().getClassName());
    // The cover tap passes the loaded album's id, a1001, to the player screen.
    assertEquals("a1001", opened.getStringExtra("albumId"));

    bar.closeButton.performClick();
    assertEquals(View.GONE, bar.getVisibility());
    // Closing the bar writes false to the float-audio preference, which is why refreshAudioBar
    // below keeps the bar gone.
    assertFalse(SuperDataMan.getPref("gdn_set_float_audio", true));
    assertTrue(ShadowToast.getTextOfLatestToast().contains("悬浮播放已关闭"));
    home.refreshAudioBar();
    assertEquals(View.GONE, bar.getVisibility());
  }

  /** On the story page the world chrome's mini bar shows the album playing: its button pauses it and 继续 opens the player. */
  @Test
  public void miniBarShowsTheAlbumOnTheStoryPage() throws Exception {
    ZzAudioPlayerActivity screen = openPreparedAlbum("13800138502");
    AudioPlayer player = screen.player;
    // Playback is started from the player screen first, so the story page opens with an album
    // already playing.
    screen.playView.performClick();
    ZzWorldActivity story = Robolectric.buildActivity(ZzWorldActivity.class,
        ZzWorldActivity.routeIntent(screen, "story")).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, story.findViewById(R.id.zz_cottage_mini).getVisibility());
    TextView title = story.findViewById(R.id.zz_cottage_mini_title);
    assertTrue(title.getText().toString(), title.getText().toString().contains("晚安小月亮"));

    story.findViewById(R.id.zz_cottage_play).performClick();
    // The story page's play button pauses the same AudioPlayer, so getPlayWhenReady turns false.
    assertFalse(player.player.getPlayWhenReady());
    assertTrue(title.getText().toString().startsWith("继续播放"));

    story.findViewById(R.id.zz_cottage_resume).performClick();
    Intent opened = shadowOf(story).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("a1001", opened.getStringExtra("albumId"));
  }

  /** Home loops the chosen ambient track; another track replaces it, turning music off stops it, and leaving home stops it. */
  @Test
  public void homeLoopsTheChosenAmbientTrack() {
    // Every media source is reported as 30 000 ms long with no preparation delay, so the shadow
    // players prepare and can start at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
    ActivityController<ZzHomeActivity> screen = Robolectric.buildActivity(ZzHomeActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    ZzHomeActivity home = screen.get();
    // The home screen hosts a ZzWorldFragment in fragment_container, and that fragment owns the
    // ambient audio.
    ZzWorldFragment world = (ZzWorldFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    MediaPlayer music = world.ambientAudio.player;
    assertTrue(world.ambientAudio.isPlaying());
    assertTrue(music.isLooping());
    // Without any setting chosen, the looping track is zz_bgm_picnic.
    assertEquals(R.raw.zz_bgm_picnic, shadowOf(music).getSourceResId());

    home.findViewById(R.id.zz_scene_settings).performClick();
    Dialog settings = ShadowDialog.getLatestDialog();
    ((RadioButton) settings.findViewById(R.id.zz_scene_track3)).performClick();
    // The player is read again from ambientAudio rather than from music, since choosing a track
    // may put a new player in place.
    assertEquals(R.raw.zz_bgm_ice, shadowOf(world.ambientAudio.player).getSourceResId());
    assertTrue(world.ambientAudio.isPlaying());
    // Tapping the music switch twice turns the ambient track off and then back on.
    settings.findViewById(R.id.zz_scene_music).performClick();
    assertFalse(world.ambientAudio.isPlaying());
    settings.findViewById(R.id.zz_scene_music).performClick();
    assertTrue(world.ambientAudio.isPlaying());

    // A reference to the current player is kept because ambientAudio may drop it on pause, and its
    // END state shows it was released, not just paused.
    MediaPlayer playing = world.ambientAudio.player;
    screen.pause();
    assertFalse(world.ambientAudio.isPlaying());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
  }
}
