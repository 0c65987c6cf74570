package com.bravavia.zanzan;

import android.media.MediaPlayer;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media player for tests: Robolectric's restarts a looping clip by scheduling the clip's next event twice (in the
 * restart and again after the event that ran it), so a loop doubles its events every pass; a start here first drops the clip's
 * pending events, so a looping clip keeps one loop.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
  @Override
  public void doStart() {
    for (Object events : getMediaInfo().events.values()) getHandler().removeMessages(MEDIA_EVENT, events);
    super.doStart();
  }
}
