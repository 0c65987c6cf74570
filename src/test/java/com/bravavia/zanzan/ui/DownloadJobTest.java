/*
 * Checks offline downloads end to end. An episode and a chapter saved from the video and audio
 * players appear on ZzDownloadActivity with their sizes, and one can be deleted there along with
 * its lyric and cover files. A downloaded chapter plays from disk after the test server is
 * stopped. Tasks left in PendingDownloadStore resume from the screen. One test drives
 * FileDownloader directly to show that an interrupted download continues from its .part file.
 * openDownloads reaches the screen the way a user does, through the Mine hub, and row reads the
 * text cell of one download row.
 */
package com.bravavia.zanzan.ui;

import static com.bravavia.zanzan.ui.ParentCenterJobTest.app;
import static com.bravavia.zanzan.ui.ParentCenterJobTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.audio.AudioPlayer;
import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CacheDatabase;
import com.bravavia.zanzan.data.FileDownloader;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.PendingDownloadStore;
import com.bravavia.zanzan.data.SecureFileUtils;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ZanzanStubServer;

/** H7: an episode and a chapter downloaded from their players are listed on the downloads screen, can be deleted there, and play from their local files. */
public class DownloadJobTest extends BackendTestBase {

  /**
   * Releases the audio player through AudioPlayerJobTest's helper after each test, so playback
   * from one test cannot leak into the next.
   */
  @After
  public void releasePlayer() { AudioPlayerJobTest.release(); }

  /** Opens Mine and taps its downloads tile, as the user does. */
  static ZzDownloadActivity openDownloads() {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    // Lets a second of main-looper time pass so the Mine hub can fill its shelf before it is
    // searched.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ViewGroup shelf = mine.findViewById(R.id.profile_shelf);
    // Tiles are matched by content description, not by position, so a reordered shelf still works.
    // If no tile matches, nothing is started and the class-name check below fails on a null
    // intent.
    for (int i = 0; i < shelf.getChildCount(); i++)
      if (mine.getString(R.string.zz_world_downloads).contentEquals(shelf.getChildAt(i).getContentDescription())) shelf.getChildAt(i).performClick();
    Intent opened = shadowOf(mine).getNextStartedActivity();
    assertEquals(ZzDownloadActivity.class.getName(), opened.getComponent().getClassName());
    return start(ZzDownloadActivity.class, opened);
  }

  /** A free episode and a free chapter are downloaded from their players, listed with their sizes; one is deleted, the chapter plays from its file offline. */
  @Test
  public void downloadsFromThePlayersAreListedPlayOfflineAndDelete() throws Exception {
    String babyId = loginWithBaby("13800138701");
    AudioPlayerJobTest.sleepWindow(babyId, false, 45);
    ZzPlayerActivity video = VideoPlayerJobTest.openDrama("d2001", 1);
    // Waits for the first episode to be current, so the download saves episode 1 and not another
    // one.
    idleUntil(() -> video.currentIndex == 0);
    video.downloadView.performClick();
    idleUntil(() -> ShadowToast.showedToast("已下载，可在“我的 → 下载”里离线播放"));

    ZzAudioPlayerActivity audio = AudioPlayerJobTest.openAlbum("a1001", 1);
    AudioPlayer player = audio.player;
    idleUntil(() -> player.getCurrentTrack() != null);
    assertEquals(0, player.getIndex());
    // Clears the recorded toasts so the wait below sees the audio download's toast rather than the
    // identical earlier one from the video.
    ShadowToast.reset();
    audio.downloadView.performClick();
    idleUntil(() -> ShadowToast.showedToast("已下载，可在“我的 → 下载”里离线播放"));
    // Reads the cached path of chapter 1 now, to compare it later both with the listed size and
    // with the file played offline.
    String local = MediaCache.getCachedPath(app(), MediaCache.buildEpisodeKey("audio", "a1001", 1));
    // After the download, playback is expected to rest prepared and paused on index 1; waiting for
    // that settled state keeps player events from spilling into the steps below.
    AudioPlayerJobTest.runUntil(() -> player.getIndex() == 1 && player.isPreparedNow() && !player.isPlaying());

    ZzDownloadActivity downloads = openDownloads();
    // Three children: a summary header at index 0, then one row per download, with the chapter at
    // 1 and the episode at 2.
    assertEquals(3, downloads.list.getChildCount());
    // The size shown in the row must equal formatSize of the cached file's actual byte length.
    String size = MediaCache.formatSize(new File(local).length());
    assertEquals("🎧 晚安小月亮  第1章 · " + size, row(downloads, 1).getText().toString());
    // Only the episode's title prefix is checked, not its size.
    assertTrue(row(downloads, 2).getText().toString().startsWith("📺 小猪赞赞的一天  第1集 · "));
    ((LinearLayout) downloads.list.getChildAt(2)).getChildAt(1).performClick();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(2, downloads.list.getChildCount());
    // The header now counts one download and reports only the chapter's size.
    assertEquals("已下载 1 个，占用 " + size, ((TextView) downloads.list.getChildAt(0)).getText().toString());

    // With the server stopped, playback can only succeed from the local file.
    ZanzanStubServer.stop();
    row(downloads, 1).performClick();
    List<String> played = new ArrayList<>();
    // The listener records the URI path of each media item as it becomes prepared; the other
    // callbacks are left empty.
    player.addListener(new AudioPlayer.PlaybackListener() {
      @Override public void onTrackChanged(int position) {}
      @Override public void onPrepared() { played.add(player.player.getCurrentMediaItem().localConfiguration.uri.getPath()); }
      @Override public void onStateChanged() {}
      @Override public void onNextTrack(int position) {}
    });
    // The row tap started an audio player intent, and launching it makes the player the listener
    // is attached to load the chapter.
    start(ZzAudioPlayerActivity.class, shadowOf(downloads).getNextStartedActivity());
    AudioPlayerJobTest.runUntil(() -> !played.isEmpty());
    // The first prepared item's path must equal the cached file path, which shows the chapter is
    // played from disk.
    assertEquals(local, played.get(0));
  }

  /**
   * Returns the text cell (child 0) of the download row at the given list index; index 0 is the
   * summary header, not a row, and is not a LinearLayout.
   */
  static TextView row(ZzDownloadActivity downloads, int index) {
    return (TextView) ((LinearLayout) downloads.list.getChildAt(index)).getChildAt(0);
  }

  /** Downloads left unfinished are offered on the screen; a tap resumes them: the one the stand-in serves is listed, the one it lacks stays pending. */
  @Test
  public void pendingDownloadsResumeFromTheScreen() throws Exception {
    loginWithBaby("13800138702");
    // Writes two tasks straight into the pending store: chapter 2 points at a .wav file and
    // chapter 3 at a .mp3 file under the test server's media path. Only chapter 2's file is
    // expected to be served, so one task finishes and one stays pending.
    String store = PendingDownloadStore.getPendingStoreName(), media = "http://127.0.0.1:" + port + "/media/audio/a1001/";
    PendingDownloadStore.savePending(app(), store, new PendingDownloadStore.PendingTask(
        MediaCache.buildEpisodeKey("audio", "a1001", 2), "audio", "a1001", 2, "星星被子", "", media + "2.wav", ""));
    PendingDownloadStore.savePending(app(), store, new PendingDownloadStore.PendingTask(
        MediaCache.buildEpisodeKey("audio", "a1001", 3), "audio", "a1001", 3, "小熊不想睡", "", media + "3.mp3", ""));
    ZzDownloadActivity downloads = openDownloads();
    // Child 1 is the resume prompt, which counts both pending tasks.
    TextView resume = (TextView) downloads.list.getChildAt(1);
    assertEquals("还有 2 个未完成，点此继续下载", resume.getText().toString());
    resume.performClick();
    // resuming stays true while the tasks run; waiting on it covers both the finished task and the
    // failed one.
    idleUntil(() -> !downloads.resuming);

    // After resuming, the list holds three children: the header, the prompt with one task left,
    // and the finished chapter 2 row.
    assertEquals(3, downloads.list.getChildCount());
    assertEquals("还有 1 个未完成，点此继续下载", ((TextView) downloads.list.getChildAt(1)).getText().toString());
    TextView row = (TextView) ((LinearLayout) downloads.list.getChildAt(2)).getChildAt(0);
    assertTrue(row.getText().toString().contains("星星被子  第2章"));
    // Chapter 3 never reached the cache, so its key has no cached path.
    assertNull(MediaCache.getCachedPath(app(), MediaCache.buildEpisodeKey("audio", "a1001", 3)));
  }

  /** An interrupted download goes on from its part file with a range request and is published whole. */
  @Test
  public void interruptedDownloadResumesFromItsPartFile() throws Exception {
    String url = "http://127.0.0.1:" + port + "/media/audio/a1002/1.wav";
    // Fetches the whole file once, to learn both its bytes and the ETag used as the resume
    // validator.
    HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
    byte[] bytes = whole.getInputStream().readAllBytes();
    File dest = new File(app().getFilesDir(), "a1002_ch1.wav");
    // Keeps the first half as the part file. For example, a 1000-byte file keeps 500 bytes and
    // must fetch the remaining 500 with a range request.
    byte[] kept = Arrays.copyOf(bytes, bytes.length / 2);
    kept[0] = 'X';   // marks the kept bytes: a fresh download would overwrite them
    Files.write(new File(dest + ".part").toPath(), kept);
    // The resume file holds key=value lines in Java properties form, so each ':' in the URL is
    // escaped as '\:'. The ETag is stored as the validator that lets the range request be used.
    Files.write(new File(dest + ".resume").toPath(), ("url=" + url.replace(":", "\\:") + "\nvalidator=" + whole.getHeaderField("ETag") + "\n").getBytes());
    FileDownloader.downloadFile(url, dest);
    // The expected file is the server's bytes with byte 0 set to the marker, that is, the kept
    // half followed by the fetched tail.
    bytes[0] = 'X';
    assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
    // No part file may remain once the whole file is published under dest.
    assertFalse(new File(dest + ".part").exists());
  }

  /** A chapter downloaded from its player keeps its lyrics and cover beside the audio; deleting it on the screen removes them too. */
  @Test
  public void downloadedChapterKeepsItsLyricsAndCover() throws Exception {
    AudioPlayerJobTest.sleepWindow(loginWithBaby("13800138703"), false, 45);
    ZzAudioPlayerActivity audio = AudioPlayerJobTest.openAlbum("a1001", 1);
    idleUntil(() -> audio.player.getCurrentTrack() != null);
    audio.downloadView.performClick();
    idleUntil(() -> ShadowToast.showedToast("已下载，可在“我的 → 下载”里离线播放"));
    // The cache record for chapter 1 carries the paths of the subtitle and cover files saved with
    // the audio.
    CacheDatabase.CacheItem item = CacheDatabase.getInstance(app()).getById(MediaCache.buildEpisodeKey("audio", "a1001", 1));
    // The lyrics are stored as timestamped lines and read back through SecureFileUtils, as the app
    // reads them.
    assertEquals("[00:00.00]晚安小月亮\n[00:01.00]1\n", SecureFileUtils.readFileText(app(), item.subtitlePath));
    assertTrue(new File(item.coverPath).length() > 0);

    ZzDownloadActivity downloads = openDownloads();
    ((LinearLayout) downloads.list.getChildAt(1)).getChildAt(1).performClick();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    // Confirming the delete removes the side files as well, not only the audio.
    assertFalse(new File(item.subtitlePath).exists());
    assertFalse(new File(item.coverPath).exists());
  }
}
