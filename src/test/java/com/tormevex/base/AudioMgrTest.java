package com.tormevex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bravavia.zanzan.BackendTestBase;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The shared voice player plays a URL and tells its listener how it went. */
public class AudioMgrTest extends BackendTestBase {

  @Test
  public void unreachableUrlIsNotReportedAsPlaying() throws Exception {
    String url = "http://127.0.0.1:1/voice/missing.mp3";
    ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));   // the host's part: the address can't be loaded
    boolean[] success = new boolean[1], over = new boolean[1];
    AudioMgr.startPlayVoice(url, new AudioMgr.SuccessListener() {
      @Override public void success() { success[0] = true; }
      @Override public void playover() { over[0] = true; }
    });
    idleUntil(() -> success[0] || over[0]);
    assertFalse(success[0]);
    assertEquals(-1, AudioMgr.getPlayProgress(url));
  }
}
