package com.bravavia.zanzan;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output for tests: Robolectric's AudioTrack takes no 16-bit writes, so a static track here takes the
 * samples it is given and, once played, has played them all at once.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {
  private int frames;
  private boolean played;

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    frames += size;
    return size;
  }

  @Implementation
  @Override
  protected void play() {
    super.play();
    played = true;
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return played ? frames : 0;
  }
}
