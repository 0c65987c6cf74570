/*
 * Plays one audio URL at a time through a single, lazily built media3 player that the whole
 * process shares. startPlayVoice gets the player and detaches the previous listener. It then
 * prepares a progressive source, starts playback and reports the ready, ended and error states to
 * the caller's SuccessListener. pause and stop act on the same shared player, while sListener and
 * currentUrl track the latest startPlayVoice call.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.SimpleExoPlayer;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import com.tormevex.base.ETApplication;

public class ExoAudioMgr {
    private static SimpleExoPlayer mMediaPlayer;
    private static String currentUrl;
    /**
     * Holds the listener attached by the latest startPlayVoice, so the next call can detach it and
     * earlier callers stop getting events for a new track.
     */
    private static Player.Listener sListener;

    private static Context sContext = null;

    static {
        // The Application context is taken at class load, so the application instance must exist
        // before any member here is touched; holding it statically keeps no activity alive.
        sContext = ETApplication.getInstance().getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a player; after the first
     * call it returns the same instance every time.
     */
    public static synchronized SimpleExoPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(sContext);
            mMediaPlayer = new SimpleExoPlayer.Builder(sContext).setTrackSelector(trackSelector).build();
        }
        return mMediaPlayer;
    }

    public static void pause() {
        // This goes through getMediaPlayer, so calling it before any playback builds the player.
        BasePlayer player = getMediaPlayer();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static void stop() {
        BasePlayer player = getMediaPlayer();
        if (player != null) {
            // stop keeps the player and its listener, so a later startPlayVoice can prepare it
            // again.
            player.stop();
        }
    }

    public static void startPlayVoice(String urlPath, SuccessListener listener) {
        // A null URL returns quietly, with no callback to listener.
        if (urlPath == null) {
            return;
        }
        currentUrl = urlPath;

        try {
            SimpleExoPlayer player = getMediaPlayer();
            if (sListener != null) {
                // Detaching first means only the newest caller hears about the states of the new
                // source.
                player.removeListener(sListener);
                sListener = null;
            }
            MediaSource mediaSource = buildMediaSourceWithOkHttp(urlPath);
            // prepare replaces whatever was loaded before, and setPlayWhenReady(true) starts
            // playback as soon as enough is buffered.
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);

            sListener = new Player.Listener() {
                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {

                }

                @Override
                public void onTracksChanged(Tracks tracks) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d("ExoPlayer", "播放器准备就绪" + playbackState);
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            Log.d("ExoPlayer", "缓冲中...");
                            break;
                        case Player.STATE_ENDED:
                            Log.d("ExoPlayer", "播放结束"); // 监听播放结束
                            if (listener != null) {
                                listener.playover();
                            }
                            break;
                        case Player.STATE_IDLE:
                            Log.d("ExoPlayer", "播放器空闲");
                            break;
                        case Player.STATE_READY:
                            // Runs each time this callback reports READY, for example again after
                            // a rebuffer, so success can fire more than once per track.
                            if (listener != null) {
                                listener.success();
                            }
                            Log.d("ExoPlayer", "播放器准备就绪");
                            break;
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (listener != null) {
                        listener.playError();
                    }
                    Log.e("ExoPlayer", "播放错误: " + error.getMessage());
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            };
            player.addListener(sListener);
        } catch (Exception e) {
            android.util.Log.d("AudioMgr", "fail to fetch data: ", e);
            currentUrl = null;
            // 播放错误
            if (listener != null) {
                listener.playError();
            }
        }
    }

    /**
     * Builds a progressive, single-file source. DefaultDataSourceFactory serves file, content and
     * asset URIs itself and passes http and https to the given factory. That factory uses the
     * standard connect and read timeouts and follows redirects between http and https.
     */
    private static MediaSource buildMediaSourceWithOkHttp(String urlPath) {
        String userAgent = Util.getUserAgent(sContext, "Mozilla/5.0");
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)  // 设置默认连接超时
                .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)     // 设置默认读取超时
                .setAllowCrossProtocolRedirects(true);  // 启用跨协议重定向
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                sContext, null, httpDataSourceFactory);
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(urlPath)));
    }

    /**
     * success maps to STATE_READY and playover to STATE_ENDED; playError maps to either a player
     * error or a setup exception.
     */
    public interface SuccessListener {
        void success();
        void playover();
        void playError();
    }
}
