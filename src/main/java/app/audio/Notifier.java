/*
 * Accepts a playback listener and a state code but does nothing with them.
 */
package app.audio;

public final class Notifier {

    // 空实现
    public static void notifyListener(AudioPlayer.PlaybackListener listener, final int state) {
    }
}
