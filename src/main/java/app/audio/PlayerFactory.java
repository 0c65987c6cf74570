package app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import e4.h_2;

import java.io.IOException;

import media.MediaDataSource;

import v3.i_2;

import y3.o1_2;

import y4.e0_2;
import y4.i0;
import y4.q_2;

@o1_2
public final class PlayerFactory {

    public static final class PlaybackLogger implements f4.c_2 {
        public final String tag;
        public long bufferingStartMs;

        public PlaybackLogger(String tag) {
            // A null or empty tag falls back to "PlaybackDiag".
            this.tag = tag == null || tag.length() == 0 ? "PlaybackDiag" : tag;
        }

        @Override
        public void Z(f4.c_2.b_2 eventTime, int playbackState) {
            long bufferingDuration = 0L;
            // Only the first BUFFERING sets the start time; repeats, IDLE or ENDED keep it until
            // READY arrives.
            if (playbackState == 2 && bufferingStartMs == 0L) {
                bufferingStartMs = SystemClock.elapsedRealtime();
            }
            if (playbackState == 3 && bufferingStartMs > 0L) {
                bufferingDuration = SystemClock.elapsedRealtime() - bufferingStartMs;
                bufferingStartMs = 0L;
            }

            // bufferingMs is left out when zero, e.g. READY reached without prior buffering.
            Log.d(tag, "state=" + stateName(playbackState)
                    + " pos=" + eventTime.i
                    + " buffered=" + eventTime.j
                    + (bufferingDuration > 0L ? " bufferingMs=" + bufferingDuration : ""));
        }

        @Override
        public void y0(f4.c_2.b_2 eventTime, int droppedFrames, long elapsedMs) {
            Log.w(tag, "droppedFrames=" + droppedFrames + " elapsedMs=" + elapsedMs);
        }

        @Override
        public void v(f4.c_2.b_2 eventTime, e0_2 loadEventInfo, i0 mediaLoadData) {
            Log.d(tag, "load ok type=" + mediaLoadData.a
                    + " ms=" + loadEventInfo.f
                    + " bytes=" + loadEventInfo.g
                    + " uri=" + redactUri(loadEventInfo.c));
        }

        @Override
        public void a(f4.c_2.b_2 eventTime, e0_2 loadEventInfo, i0 mediaLoadData, IOException error, boolean wasCanceled) {
            Log.w(tag, "load fail type=" + mediaLoadData.a
                    + " ms=" + loadEventInfo.f
                    + " canceled=" + wasCanceled
                    + " uri=" + redactUri(loadEventInfo.c), error);
        }

        public static String stateName(int playbackState) {
            if (playbackState == 1) return "IDLE";
            if (playbackState == 2) return "BUFFERING";
            if (playbackState == 3) return "READY";
            if (playbackState == 4) return "ENDED";
            // Codes other than 1 to 4 are logged as the plain number.
            return String.valueOf(playbackState);
        }

        public static String redactUri(Uri uri) {
            // Query and fragment are dropped, keeping scheme, host and path in logs.
            return uri == null ? "" : uri.buildUpon().clearQuery().fragment(null).build().toString();
        }
    }

    /**
     * Differs from createPlaybackPlayer only by passing 1 rather than 3 to c and skipping the
     * K(...) setup.
     */
    public static ExoPlayer createPlayer(Context context, String playerTag) {
        return buildPlayer(context,
                new i_2.e_2()
                        .c(1)
                        .h(1)
                        .a(),
                true,
                false,
                playerTag);
    }

    public static ExoPlayer createPlaybackPlayer(Context context, String playerTag) {
        return buildPlayer(context,
                new i_2.e_2()
                        .c(3)
                        .h(1)
                        .a(),
                true,
                true,
                playerTag);
    }

    public static ExoPlayer buildPlayer(Context context, i_2 audioAttributes, boolean handleAudioFocus, boolean logPlayback, String playerTag) {
        // The application context keeps the player from holding onto the Activity that was passed
        // in.
        Context appContext = context.getApplicationContext();
        q_2 mediaSourceFactory = new q_2(appContext)
                .v(new MediaDataSource.Factory(appContext));
        ExoPlayer.b_2 builder = new ExoPlayer.b_2(appContext, new h_2(appContext).z(true)).N(mediaSourceFactory);
        // logPlayback gates only this K(...) block; no PlaybackLogger is attached in this method.
        if (logPlayback) {
            builder.K(new androidx.media3.exoplayer.d_2.a_2()
                    .f(50_000, 50_000, 1_000, 2_000)
                    .c(TIMEOUT_MS, true)
                    .a());
        }
        // Null attributes skip both the C(...) and m0(1) calls.
        if (audioAttributes != null) {
            builder.C(audioAttributes, true);
            builder.m0(1);
        }
        // With false, I(true) is not called and the builder keeps its default.
        if (handleAudioFocus) {
            builder.I(true);
        }
        return builder.w();
    }

    /**
     * 20,000 ms, i.e. 20 s, passed to c(...) in the logPlayback path.
     */
    public static final int TIMEOUT_MS = 20_000;
}
