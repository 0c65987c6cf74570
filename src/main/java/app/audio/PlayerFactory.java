/*
 * Builds ExoPlayer instances on the application context, with a DefaultMediaSourceFactory backed
 * by DefaultDataSource and renderers that have decoder fallback turned on. Both presets route
 * through buildPlayer with media usage and audio focus handling, and differ in content type and in
 * whether the custom load control is installed. PlaybackLogger is a separate AnalyticsListener. It
 * writes playback state, buffering time, dropped frames and load results to Logcat, stripping the
 * query and fragment from logged URIs. The buffering start stamp is its only mutable state.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.DefaultRenderersFactory;

import java.io.IOException;

import androidx.media3.datasource.DefaultDataSource;

import androidx.media3.common.AudioAttributes;

import androidx.media3.common.util.UnstableApi;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

@UnstableApi
public final class PlayerFactory {

    public static final class PlaybackLogger implements androidx.media3.exoplayer.analytics.AnalyticsListener {
        public final String tag;
        /**
         * Zero means no buffering spell is open. Otherwise it holds the elapsedRealtime stamp of
         * the first BUFFERING report, and later BUFFERING reports leave it untouched.
         */
        public long bufferingStartMs;

        public PlaybackLogger(String tag) {
            // A null or empty tag falls back to PlaybackDiag.
            this.tag = tag == null || tag.length() == 0 ? "PlaybackDiag" : tag;
        }

        @Override
        public void onPlaybackStateChanged(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, int playbackState) {
            long bufferingDuration = 0L;
            if (playbackState == Player.STATE_BUFFERING && bufferingStartMs == 0L) {
                bufferingStartMs = SystemClock.elapsedRealtime();
            }
            // Only READY closes a spell, so buffering that ends in IDLE or ENDED keeps its stamp
            // and the next READY includes that gap. Example: BUFFERING at 12,000 ms and READY at
            // 12,800 ms logs bufferingMs=800 and clears the stamp.
            if (playbackState == Player.STATE_READY && bufferingStartMs > 0L) {
                bufferingDuration = SystemClock.elapsedRealtime() - bufferingStartMs;
                bufferingStartMs = 0L;
            }

            Log.d(tag, "state=" + stateName(playbackState)
                    + " pos=" + eventTime.currentPlaybackPositionMs
                    + " buffered=" + eventTime.totalBufferedDurationMs
                    + (bufferingDuration > 0L ? " bufferingMs=" + bufferingDuration : ""));
        }

        @Override
        public void onDroppedVideoFrames(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
            Log.w(tag, "droppedFrames=" + droppedFrames + " elapsedMs=" + elapsedMs);
        }

        @Override
        public void onLoadCompleted(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Log.d(tag, "load ok type=" + mediaLoadData.dataType
                    + " ms=" + loadEventInfo.loadDurationMs
                    + " bytes=" + loadEventInfo.bytesLoaded
                    + " uri=" + redactUri(loadEventInfo.uri));
        }

        @Override
        public void onLoadError(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // The IOException is passed as the throwable, so its stack trace is logged with the
            // warning.
            Log.w(tag, "load fail type=" + mediaLoadData.dataType
                    + " ms=" + loadEventInfo.loadDurationMs
                    + " canceled=" + wasCanceled
                    + " uri=" + redactUri(loadEventInfo.uri), error);
        }

        public static String stateName(int playbackState) {
            if (playbackState == Player.STATE_IDLE) return "IDLE";
            if (playbackState == Player.STATE_BUFFERING) return "BUFFERING";
            if (playbackState == Player.STATE_READY) return "READY";
            if (playbackState == Player.STATE_ENDED) return "ENDED";
            // Any other code is logged as the plain number.
            return String.valueOf(playbackState);
        }

        public static String redactUri(Uri uri) {
            return uri == null ? "" : uri.buildUpon().clearQuery().fragment(null).build().toString();
        }
    }

    /**
     * Differs from createPlaybackPlayer only by passing AUDIO_CONTENT_TYPE_SPEECH rather than
     * AUDIO_CONTENT_TYPE_MOVIE to setContentType and skipping the setLoadControl(...) setup.
     */
    public static ExoPlayer createPlayer(Context context, String playerTag) {
        return buildPlayer(context,
                new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                true,
                false,
                playerTag);
    }

    public static ExoPlayer createPlaybackPlayer(Context context, String playerTag) {
        return buildPlayer(context,
                new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                true,
                true,
                playerTag);
    }

    /**
     * The handleAudioFocus flag only enables becoming-noisy handling. Audio focus itself comes
     * from the true passed to setAudioAttributes whenever attributes are given.
     */
    public static ExoPlayer buildPlayer(Context context, AudioAttributes audioAttributes, boolean handleAudioFocus, boolean logPlayback, String playerTag) {
        // With the application context, the player and its data sources keep no reference to the
        // caller's context, such as an Activity.
        Context appContext = context.getApplicationContext();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(appContext)
                .setDataSourceFactory(new DefaultDataSource.Factory(appContext));
        // Decoder fallback lets a renderer try a lower-priority decoder when the preferred one
        // fails to initialise.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(appContext, new DefaultRenderersFactory(appContext).setEnableDecoderFallback(true)).setMediaSourceFactory(mediaSourceFactory);
        // logPlayback gates only this setLoadControl(...) block; no PlaybackLogger is attached in this method.
        if (logPlayback) {
            // The minimum and maximum buffer are both 50 s. Playback starts once 1 s is buffered
            // and resumes after a rebuffer once 2 s is buffered, and the back buffer is kept from
            // the previous keyframe.
            builder.setLoadControl(new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                    .setBufferDurationsMs(50_000, 50_000, 1_000, 2_000)
                    .setBackBuffer(TIMEOUT_MS, true)
                    .build());
        }
        // Null attributes skip both the setAudioAttributes(...) and setWakeMode(...) calls.
        if (audioAttributes != null) {
            builder.setAudioAttributes(audioAttributes, true);
            // Local wake mode keeps the CPU awake during playback, which needs the WAKE_LOCK
            // permission.
            builder.setWakeMode(C.WAKE_MODE_LOCAL);
        }
        // With false, setHandleAudioBecomingNoisy(true) is not called and the builder keeps its default.
        if (handleAudioFocus) {
            builder.setHandleAudioBecomingNoisy(true);
        }
        return builder.build();
    }

    /**
     * 20,000 ms, i.e. 20 s, passed to setBackBuffer(...) in the logPlayback path.
     */
    public static final int TIMEOUT_MS = 20_000;
}
