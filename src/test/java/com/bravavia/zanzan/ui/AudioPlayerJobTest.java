package com.bravavia.zanzan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import androidx.media3.exoplayer.ExoPlayer;
import app.audio.AudioPlayer;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bravavia.zanzan.player.ZzAudioService;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The album player, its media service, playback events and the sleep window, from the app's start against the backend stand-in. */
public class AudioPlayerJobTest extends BackendTestBase {
  static volatile boolean hold;

  @After
  public void releasePlayer() {
    release();
  }

  /** The player singleton and the guard's settings are static: released and back to the app's defaults for the next test. */
  static void release() {
    hold = false;
    if (AudioPlayer.instance != null) AudioPlayer.instance.releaseAll();
    AudioPlayer.instance = null;
    ZzAudioService.instance = null;
    ViewingGuard.setDailyLimitMin(ViewingGuard.DEFAULT_DAILY_LIMIT_MIN);
    ViewingGuard.setSleepStart("");
    ViewingGuard.setSleepEnd("");
  }

  /** Runs the main looper's clock in 100 ms steps (the player's thread follows that clock) until the condition holds, for at most 60 s of it. */
  static void runUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(5);
    }
    assertTrue("not reached", condition.getAsBoolean());
  }

  /**
   * Robolectric's AudioTrack takes a chapter as fast as it is written, so it ends a few player steps after it starts. This keeps the
   * player's own thread waiting once 0.2 s have played, so the main looper's clock can run on while the main thread sees it play.
   */
  static void holdPlayback(ExoPlayer exo) {
    hold = true;
    exo.createMessage((type, payload) -> {
      while (hold) try { Thread.sleep(2); } catch (InterruptedException e) { return; }
    }).setLooper(exo.getPlaybackLooper()).setPosition(200).send();
  }

  /** The album's player, held 0.2 s into the chapter it loads next. */
  static AudioPlayer heldPlayer(ZzAudioPlayerActivity screen) {
    AudioPlayer player = screen.player;
    player.addListener(new AudioPlayer.PlaybackListener() {
      @Override public void onTrackChanged(int position) { if (!hold) holdPlayback(player.player); }
      @Override public void onPrepared() {}
      @Override public void onStateChanged() {}
      @Override public void onNextTrack(int position) {}
    });
    return player;
  }

  /** The parent's sleep window saved on the backend, covering this minute or not, and read back by the guard. */
  static void sleepWindow(String babyId, boolean coversNow, int dailyLimit) throws InterruptedException {
    LocalTime now = LocalTime.now();
    DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
    Reply saved = new Reply();
    ZanzanApiClient.getInstance().saveParentControl(babyId, dailyLimit, 20, 1, now.plusHours(coversNow ? -1 : 1).format(hhmm),
        now.plusHours(coversNow ? 1 : 2).format(hhmm), saved);
    assertNull(await(saved).error);
    boolean[] read = {false};
    ViewingGuard.refreshConfig(() -> read[0] = true);
    idleUntil(() -> read[0]);
  }

  /** The album player as the album page opens it for one chapter. */
  static ZzAudioPlayerActivity openAlbum(String albumId, int episode) {
    RecommendCard card = new RecommendCard();
    card.id = albumId;
    card.type = "audio";
    Intent intent = ZzWorldActivity.playerIntent(ApplicationProvider.getApplicationContext(), card, episode, false);
    return Robolectric.buildActivity(ZzAudioPlayerActivity.class, intent).setup().get();
  }

  /** Logs in a baby whose viewing window is open, opens a1001 at chapter 1 and waits until it is prepared and paused. */
  static ZzAudioPlayerActivity openPreparedAlbum(String phone) throws InterruptedException {
    sleepWindow(loginWithBaby(phone), false, 45);
    ZzAudioPlayerActivity screen = openAlbum("a1001", 1);
    AudioPlayer player = screen.player;
    runUntil(() -> player.getIndex() == 1 && player.isPreparedNow() && !player.isPlaying());
    return screen;
  }

  /** The chapter number the backend's history holds for this album (0 when none). */
  static int backendLastNo(String babyId, String albumId) {
    Reply history = new Reply();
    ZanzanApiClient.getInstance().fetchHistory(babyId, 20, history);
    try {
      for (Object row : (List<?>) await(history).data) {
        Map<?, ?> item = (Map<?, ?>) row;
        if (albumId.equals(item.get("contentId"))) return ((Number) item.get("lastNo")).intValue();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return 0;
  }

  /** The album's free chapters 1 and 2 play one after the other and stop before VIP chapter 3; progress reaches the history; play/pause toggles. */
  @Test
  public void albumPlaysItsFreeChaptersAndSavesProgress() throws Exception {
    String babyId = loginWithBaby("13800138301");
    sleepWindow(babyId, false, 45);
    ZzAudioPlayerActivity screen = openAlbum("a1001", 1);
    AudioPlayer player = screen.player;
    runUntil(() -> player.getIndex() == 1 && player.isPreparedNow() && !player.isPlaying());
    assertEquals("星星被子", screen.chapterView.getText().toString());

    PlayHistoryDatabase.HistoryItem[] record = {null};
    runUntil(() -> (record[0] = ProfileStore.getInstance(screen).findRecord(ProfileStore.currentSession(), "audio", "a1001")) != null
        && record[0].chapterIndex == 2 && record[0].positionSec == 1);
    idleUntil(() -> backendLastNo(babyId, "a1001") == 2);

    screen.playView.performClick();
    assertTrue(player.player.getPlayWhenReady());
    assertEquals("❚❚", screen.playView.getText().toString());
    screen.playView.performClick();
    assertFalse(player.player.getPlayWhenReady());
    assertEquals("▶", screen.playView.getText().toString());
  }

  /** A VIP chapter opened by a user who is not VIP is not loaded: the player offers membership and the history is left as it was. */
  @Test
  public void vipChapterIsRefusedToAUserWithoutVip() throws Exception {
    ZzAudioPlayerActivity screen = openPreparedAlbum("13800138302");
    AudioPlayer player = screen.player;

    screen.chapterList.getChildAt(2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, player.getIndex());
    assertTrue(player.player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/a1001/2.wav"));
    Dialog offer = ShadowDialog.getLatestDialog();
    assertTrue(offer.isShowing());
    offer.findViewById(android.R.id.button1).performClick();
    assertEquals(ZzVipCenterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    ProfileStore.getInstance(screen).executor.submit(() -> { }).get();
    assertEquals(2, ProfileStore.getInstance(screen).findRecord(ProfileStore.currentSession(), "audio", "a1001").chapterIndex);
  }

  /** Downloaded (local) chapters play without VIP; the queue goes on in list order, marks the last chapter finished and wraps on "next". */
  @Test
  public void localChaptersPlayInQueueOrder() throws Exception {
    String babyId = loginWithBaby("13800138303");
    sleepWindow(babyId, false, 45);
    Application app = ApplicationProvider.getApplicationContext();
    AlbumResponse.AlbumInfo album = new AlbumResponse.AlbumInfo();
    album.albumId = "a1002";
    List<AlbumResponse.ChapterInfo> chapters = new ArrayList<>();
    for (int no = 1; no <= 3; no++) {
      File file = new File(app.getFilesDir(), "a1002_ch" + no + ".wav");
      try (InputStream in = new URL("http://127.0.0.1:" + port + "/media/audio/a1002/" + no + ".wav").openStream()) {
        Files.write(file.toPath(), in.readAllBytes());
      }
      AlbumResponse.ChapterInfo chapter = new AlbumResponse.ChapterInfo();
      chapter.no = no;
      chapter.audioUrl = no == 2 ? "file://" + file : file.getPath();
      chapter.isFree = 0;
      chapters.add(chapter);
    }
    AudioPlayer player = AudioPlayer.getInstance(app);
    List<Integer> order = new ArrayList<>();
    player.addListener(new AudioPlayer.PlaybackListener() {
      @Override public void onTrackChanged(int position) { order.add(position); }
      @Override public void onPrepared() {}
      @Override public void onStateChanged() {}
      @Override public void onNextTrack(int position) {}
    });
    player.play2(album, chapters, 0);
    runUntil(() -> player.getIndex() == 2 && player.finished);
    assertEquals(List.of(0, 1, 2), order);
    PlayHistoryDatabase.HistoryItem[] record = {null};
    runUntil(() -> (record[0] = ProfileStore.getInstance(app).findRecord(ProfileStore.currentSession(), "audio", "a1002")) != null
        && record[0].finished == 1);
    assertEquals(3, record[0].chapterIndex);

    player.skipToNext();
    assertEquals(0, player.getIndex());
    player.playPrevious();
    assertEquals(2, player.getIndex());
  }

  /** While a chapter plays the media service starts; its notification names the chapter, pauses and resumes, stops, and opens the player. */
  @Test
  public void playingStartsTheMediaServiceWithItsNotification() throws Exception {
    String babyId = loginWithBaby("13800138304");
    sleepWindow(babyId, false, 45);
    ZzAudioPlayerActivity screen = openAlbum("a1001", 1);
    AudioPlayer player = screen.player;
    runUntil(() -> player.getIndex() == 1 && player.isPreparedNow() && !player.isPlaying());
    Intent started = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
    assertEquals(ZzAudioService.class.getName(), started.getComponent().getClassName());

    ZzAudioService service = Robolectric.buildService(ZzAudioService.class, started).create().startCommand(0, 1).get();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("星星被子", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(2, shown.actions.length);
    assertEquals(service.getString(R.string.zz_audio_resume), shown.actions[0].title.toString());

    service.onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
    assertTrue(player.player.getPlayWhenReady());
    assertEquals(service.getString(R.string.zz_audio_pause), shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
    service.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 3);
    assertFalse(player.player.getPlayWhenReady());
    assertTrue(shadowOf(service).isStoppedBySelf());

    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    ZzAudioPlayerActivity reopened = Robolectric.buildActivity(ZzAudioPlayerActivity.class, tap).setup().get();
    assertEquals("星星被子", reopened.chapterView.getText().toString());
    assertEquals(3, reopened.chapterList.getChildCount());
  }

  /** Listening sends a start event and, after 30 s heard, a pulse that the backend counts. */
  @Test
  public void listeningSendsStartAndPulseEvents() throws Exception {
    String babyId = loginWithBaby("13800138305");
    sleepWindow(babyId, false, 45);
    ZzAudioPlayerActivity screen = openAlbum("a1001", 1);
    AudioPlayer player = heldPlayer(screen);
    runUntil(() -> player.cache.sessionId.startsWith("ps"));
    assertTrue(player.isPlayingNow());
    runUntil(() -> player.cache.counted);
    assertTrue(player.cache.watchedMillis >= 30_000L);
  }

  /** In the parent's sleep window an album does not start; a window that begins while a chapter plays pauses it, and play stays refused. */
  @Test
  public void sleepWindowRefusesAndPausesPlayback() throws Exception {
    String babyId = loginWithBaby("13800138306");
    sleepWindow(babyId, true, 45);
    ZzAudioPlayerActivity screen = openAlbum("a1001", 1);
    idleUntil(() -> screen.player.hasPlaylist());
    assertNull(screen.player.player);
    assertEquals(ViewingGuard.getSleepMessage(), screen.messageView.getText().toString());

    sleepWindow(babyId, false, 45);
    AudioPlayer player = heldPlayer(screen);
    screen.chapterList.getChildAt(0).performClick();
    runUntil(player::isPlayingNow);
    sleepWindow(babyId, true, 45);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertFalse(player.player.getPlayWhenReady());
    screen.playView.performClick();
    assertFalse(player.player.getPlayWhenReady());
    assertEquals(ViewingGuard.getSleepMessage(), screen.messageView.getText().toString());
  }
}
