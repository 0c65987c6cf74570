package com.tormevex.base.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.tormevex.base.ETApplication;

/**
 * Process-wide audio holder: all state is static, so every caller shares one player and one
 * current URL.
 */
public class ExoAudioMgr {
    private static SimpleExoPlayer mMediaPlayer;
    private static String currentUrl;

    private static Context sContext = null;

    static {
        // Captured once at class load, so the player never holds an Activity. The application
        // instance must exist before this class is first used.
        sContext = ETApplication.getInstance().getApplicationContext();
    }

    /**
     * Creates the player lazily. Synchronized so that concurrent first calls build only one
     * instance.
     */
    public static synchronized SimpleExoPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            mMediaPlayer = ExoPlayerFactory.newSimpleInstance(sContext, trackSelector);
        }
        return mMediaPlayer;
    }

    /**
     * Acts only while playing. The player stays prepared, so playback can resume from the same
     * position.
     */
    public static void pause() {
        BasePlayer player = getMediaPlayer();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static void stop() {
        BasePlayer player = getMediaPlayer();
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * A null URL is ignored and the listener gets no callback.
     */
    public static void startPlayVoice(String urlPath, SuccessListener listener) {
        if (urlPath == null) {
            return;
        }
        currentUrl = urlPath;

        try {
            SimpleExoPlayer player = getMediaPlayer();
            MediaSource mediaSource = buildMediaSourceWithOkHttp(urlPath);
            // Preparing replaces whatever source was loaded before, so a new call cuts off the
            // current track.
            player.prepare(mediaSource);
            // Playback starts on its own once enough data is buffered.
            player.setPlayWhenReady(true);

            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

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
                        // This fires on every report of READY, not just the first. Because the
                        // callback also runs when playWhenReady changes, a pause or resume while
                        // ready triggers success again.
                        case Player.STATE_READY:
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
                public void onPlayerError(ExoPlaybackException error) {
                    // Load and decode failures arrive here asynchronously, after startPlayVoice
                    // has returned.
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

                @Override
                public void onSeekProcessed() {

                }
            });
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
     * Builds a progressive source over ExoPlayer's HTTP stack. DefaultDataSourceFactory also
     * resolves file, asset and content URIs, so local paths work as well. With no transfer
     * listener, no bandwidth is measured.
     */
    private static MediaSource buildMediaSourceWithOkHttp(String urlPath) {
        String userAgent = Util.getUserAgent(sContext, "Mozilla/5.0");
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                userAgent,
                null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,  // 设置默认连接超时
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,     // 设置默认读取超时
                true);  // 启用跨协议重定向
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                sContext, null, httpDataSourceFactory);
        return new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(urlPath));
    }

    public interface SuccessListener {
        void success();
        void playover();
        void playError();
    }
}
