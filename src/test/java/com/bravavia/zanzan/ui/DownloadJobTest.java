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
import com.bravavia.zanzan.data.FileDownloader;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.PendingDownloadStore;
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

/** H7: a chapter downloaded through MediaCache is listed on the downloads screen and plays from its local file. */
public class DownloadJobTest extends BackendTestBase {

  @After
  public void releasePlayer() { AudioPlayerJobTest.release(); }

  /** Opens Mine and taps its downloads tile, as the user does. */
  static ZzDownloadActivity openDownloads() {
    ZzWorldActivity mine = start(ZzWorldActivity.class, ZzWorldActivity.routeIntent(app(), "mine"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ViewGroup shelf = mine.findViewById(R.id.profile_shelf);
    for (int i = 0; i < shelf.getChildCount(); i++)
      if (mine.getString(R.string.zz_world_downloads).contentEquals(shelf.getChildAt(i).getContentDescription())) shelf.getChildAt(i).performClick();
    Intent opened = shadowOf(mine).getNextStartedActivity();
    assertEquals(ZzDownloadActivity.class.getName(), opened.getComponent().getClassName());
    return start(ZzDownloadActivity.class, opened);
  }

  @Test
  public void downloadedChapterIsListedAndPlaysFromItsFile() throws Exception {
    String babyId = loginWithBaby("13800138701");
    AudioPlayerJobTest.sleepWindow(babyId, false, 45);
    String key = MediaCache.buildEpisodeKey("audio", "a1001", 1);
    Boolean[] done = {null};
    MediaCache.startCache(app(), key, "audio", "a1001", 1, "星星被子", "",
        "http://127.0.0.1:" + port + "/media/audio/a1001/1.wav", "", ok -> done[0] = ok);
    idleUntil(() -> done[0] != null);
    assertTrue(done[0]);
    String local = MediaCache.getCachedPath(app(), key);
    assertTrue(new File(local).length() > 0);

    ZzDownloadActivity downloads = openDownloads();
    assertEquals(2, downloads.list.getChildCount());
    TextView title = (TextView) ((LinearLayout) downloads.list.getChildAt(1)).getChildAt(0);
    assertTrue(title.getText().toString().contains("星星被子  第1章"));
    title.performClick();
    Intent play = shadowOf(downloads).getNextStartedActivity();
    assertEquals(ZzAudioPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("a1001", play.getStringExtra("albumId"));

    AudioPlayer player = AudioPlayer.getInstance(app());
    List<String> played = new ArrayList<>();
    player.addListener(new AudioPlayer.PlaybackListener() {
      @Override public void onTrackChanged(int position) {}
      @Override public void onPrepared() { played.add(player.player.getCurrentMediaItem().localConfiguration.uri.getPath()); }
      @Override public void onStateChanged() {}
      @Override public void onNextTrack(int position) {}
    });
    start(ZzAudioPlayerActivity.class, play);
    AudioPlayerJobTest.runUntil(() -> !played.isEmpty());
    assertEquals(local, played.get(0));
  }

  /** Downloads left unfinished are offered on the screen; a tap resumes them: the one the stand-in serves is listed, the one it lacks stays pending. */
  @Test
  public void pendingDownloadsResumeFromTheScreen() throws Exception {
    loginWithBaby("13800138702");
    String store = PendingDownloadStore.getPendingStoreName(), media = "http://127.0.0.1:" + port + "/media/audio/a1001/";
    PendingDownloadStore.savePending(app(), store, new PendingDownloadStore.PendingTask(
        MediaCache.buildEpisodeKey("audio", "a1001", 2), "audio", "a1001", 2, "星星被子", "", media + "2.wav", ""));
    PendingDownloadStore.savePending(app(), store, new PendingDownloadStore.PendingTask(
        MediaCache.buildEpisodeKey("audio", "a1001", 3), "audio", "a1001", 3, "小熊不想睡", "", media + "3.mp3", ""));
    ZzDownloadActivity downloads = openDownloads();
    TextView resume = (TextView) downloads.list.getChildAt(1);
    assertEquals("还有 2 个未完成，点此继续下载", resume.getText().toString());
    resume.performClick();
    idleUntil(() -> !downloads.resuming);

    assertEquals(3, downloads.list.getChildCount());
    assertEquals("还有 1 个未完成，点此继续下载", ((TextView) downloads.list.getChildAt(1)).getText().toString());
    TextView row = (TextView) ((LinearLayout) downloads.list.getChildAt(2)).getChildAt(0);
    assertTrue(row.getText().toString().contains("星星被子  第2章"));
    assertNull(MediaCache.getCachedPath(app(), MediaCache.buildEpisodeKey("audio", "a1001", 3)));
  }

  /** An interrupted download goes on from its part file with a range request and is published whole. */
  @Test
  public void interruptedDownloadResumesFromItsPartFile() throws Exception {
    String url = "http://127.0.0.1:" + port + "/media/audio/a1002/1.wav";
    HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
    byte[] bytes = whole.getInputStream().readAllBytes();
    File dest = new File(app().getFilesDir(), "a1002_ch1.wav");
    byte[] kept = Arrays.copyOf(bytes, bytes.length / 2);
    kept[0] = 'X';   // marks the kept bytes: a fresh download would overwrite them
    Files.write(new File(dest + ".part").toPath(), kept);
    Files.write(new File(dest + ".resume").toPath(), ("url=" + url.replace(":", "\\:") + "\nvalidator=" + whole.getHeaderField("ETag") + "\n").getBytes());
    FileDownloader.downloadFile(url, dest);
    bytes[0] = 'X';
    assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
    assertFalse(new File(dest + ".part").exists());
  }
}
