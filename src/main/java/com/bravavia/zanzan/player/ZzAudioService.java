/*
 * Runs playback as a foreground service and keeps a MediaSession and a notification matching the
 * shared AudioPlayer. After the player changes, callers use syncWithPlayer: a running service
 * refreshes or stops itself, and a stopped one is started only while audio plays.
 * updateNotification pushes title, duration, position and state to the session and posts the
 * notification through startForeground. Taps on the notification buttons come back as start
 * intents with the action "toggle" or "stop", and media-button events reach the player through the
 * session callback. The static instance field tells whether the service is currently alive.
 */
package com.bravavia.zanzan.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.util.Log;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.ui.ZzAudioPlayerActivity;

import app.audio.AudioPlayer;

import markers.ServiceMarker;

/** Foreground media playback service. */
@ServiceMarker
public final class ZzAudioService extends Service {
    /**
     * This channel is created in onCreate on Android O and later, and the notification builder
     * needs it there.
     */
    public static final String CHANNEL_ID = "zz_story_playback";
    public static final int NOTIFICATION_ID = 4201;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service exists;
     * syncWithPlayer branches on it.
     */
    public static ZzAudioService instance;
    public MediaSession mediaSession;

    /**
     * With a running service: no playlist stops it, otherwise the notification is refreshed. With
     * no service and a paused player, nothing happens.
     */
    public static void syncWithPlayer(Context context, AudioPlayer player) {
        if (instance != null) {
            if (!player.hasPlaylist()) instance.stopSelf();
            else instance.updateNotification();
            return;
        }
        if (player.isPlaying()) {
            Intent service = new Intent(context, ZzAudioService.class);
            try {
                // On O and later the service must call startForeground soon after
                // startForegroundService; onStartCommand does this through updateNotification.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) context.startForegroundService(service);
                else context.startService(service);
            } catch (RuntimeException error) {
                // The system may refuse to start the service; log instead of crashing.
                Log.w("ZzAudioService", "Playback service could not start: " + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * The action string is what onStartCommand checks, so it must stay "toggle" or "stop" to match
     * there.
     */
    public final PendingIntent createActionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, ZzAudioService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void updateNotification() {
        AudioPlayer player = AudioPlayer.getInstance(this);
        // When there is no current track, the title falls back to the generic notification string,
        // the same fallback used for the content text below.
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, player.getCurrentTrack() == null
                        ? getString(R.string.zz_audio_notification) : player.getCurrentTrack().title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, player.getDuration()).build());
        // Position and speed come from the player at this moment; the session reports them to
        // controllers such as the lock screen.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO)
                .setState(player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED
                        ,player.getPosition(), player.getSpeed())
                .build());

        // Before O the builder takes no channel id.
        Notification.Builder notification = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // setOngoing follows isPlaying, so the notification is marked ongoing only while audio
        // plays.
        notification.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(player.getCurrentTrack() == null
                        ? getString(R.string.zz_audio_notification) : player.getCurrentTrack().title)
                .setOnlyAlertOnce(true)
                .setOngoing(player.isPlaying())
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ZzAudioPlayerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(player.isPlaying() ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play, getString(player.isPlaying()
                                ? R.string.zz_audio_pause : R.string.zz_audio_resume), createActionIntent("toggle", 1))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.zz_audio_stop)
                        , createActionIntent("stop", 2));
        // Indices 0 and 1 refer to the toggle and stop actions, in the order they were added
        // above.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1);
        notification.setStyle(style);
        // Every call reposts under the same NOTIFICATION_ID, replacing the earlier notification
        // instead of adding a new one.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        mediaSession = new MediaSession(this, "ZzStory");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                AudioPlayer player = AudioPlayer.getInstance(ZzAudioService.this);
                if (!player.isPlaying()) player.togglePlayPause();
            }
            @Override public void onPause() { AudioPlayer.getInstance(ZzAudioService.this).pause2(); }
            @Override public void onStop() {
                AudioPlayer.getInstance(ZzAudioService.this).pause2();
                stopSelf();
            }
            @Override public void onSeekTo(long position) {
                // The long position is clamped to 0..Integer.MAX_VALUE before the int cast; for
                // example, -500 becomes 0 and 3000000000 becomes 2147483647.
                AudioPlayer.getInstance(ZzAudioService.this).seekTo2((int) Math.min(Integer.MAX_VALUE, Math.max(0, position)));
            }
        });
        mediaSession.setActive(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps playback updates silent; creating a channel whose id already
            // exists does not add a second one.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.zz_audio_notification), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs first on every start, including the stop path, so that startForeground is
        // always called after startForegroundService.
        updateNotification();
        AudioPlayer player = AudioPlayer.getInstance(this);
        // A null intent is possible, so the action is read only after a null check.
        if (intent != null && "stop".equals(intent.getAction())) {
            player.pause2();
            stopForeground(true);
            stopSelf();
        } else {
            if (intent != null && "toggle".equals(intent.getAction())) player.togglePlayPause();
            // After a toggle, an empty playlist ends the service; otherwise the notification is
            // refreshed to show the new state.
            if (!player.hasPlaylist()) stopSelf();
            else updateNotification();
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        instance = null;
        if (mediaSession != null) mediaSession.release();
        // Playback is paused when the service goes away, so audio does not keep playing without
        // its notification.
        AudioPlayer.getInstance(this).pause2();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
