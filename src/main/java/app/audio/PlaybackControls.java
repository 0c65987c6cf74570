package app.audio;

import android.os.Handler;
import android.os.Looper;

/**
 * Saves playback progress for AudioPlayer: a periodic check while playing (which also detects the
 * end of a track), a check on pause, and a request to sync the saved records.
 */
public final class PlaybackControls {
    public interface Callback {
        /** Save the current position; atEnd lets the check treat the last seconds as finished. */
        void onCheckRequested(boolean atEnd);

        void onSyncRequested();
    }

    /** 5 s, the width of the end-of-track window, so a playing track's end is always seen. */
    public static final long CHECK_INTERVAL_MS = 5000L;

    public final Callback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean playing;
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            callback.onCheckRequested(true);
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public PlaybackControls(Callback callback) {
        this.callback = callback;
    }

    public void onPlaybackStarted() {
        playing = true;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, CHECK_INTERVAL_MS);
    }

    public void onPlaybackPaused(boolean check, boolean sync) {
        playing = false;
        handler.removeCallbacks(tick);
        if (check) callback.onCheckRequested(false);
        if (sync) callback.onSyncRequested();
    }

    public void onTrackReset() {
        handler.removeCallbacks(tick);
        if (playing) handler.postDelayed(tick, CHECK_INTERVAL_MS);
    }

    public void requestCheck(boolean atEnd, boolean sync) {
        callback.onCheckRequested(atEnd);
        if (sync) callback.onSyncRequested();
    }
}
