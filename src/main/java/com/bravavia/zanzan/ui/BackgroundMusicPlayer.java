/*
 * Plays one looping background track from raw resources, gated by the "music" preference and by
 * transient audio focus. play() sets playRequested and tries to start, pauseMusic() clears it and
 * tears down, and refresh() tears down and restarts so changed settings take effect.
 * startPlayback() creates a MediaPlayer only when none exists, playback is requested, music is
 * enabled and focus is granted. releasePlayer() is the shared cleanup path for pause, errors and
 * permanent focus loss: it frees the player and gives back focus.
 */
package com.bravavia.zanzan.ui;

import android.media.AudioManager;

import com.bravavia.zanzan.R;

public final class BackgroundMusicPlayer implements AudioManager.OnAudioFocusChangeListener {
    public static final int[] TRACKS = {
        R.raw.zz_bgm_picnic,
        R.raw.zz_bgm_balloons,
        R.raw.zz_bgm_starlight,
        R.raw.zz_bgm_ice,
        R.raw.zz_bgm_fairy,
        R.raw.zz_bgm_city
    };
    public final android.content.Context appContext;
    public final int rawResId;
    public final android.content.SharedPreferences prefs;
    public final android.media.AudioManager audioManager;
    public android.media.MediaPlayer player;
    public boolean hasAudioFocus;
    public boolean playRequested;

    public BackgroundMusicPlayer(android.content.Context context) {
        this(context, 0);
    }

    public BackgroundMusicPlayer(android.content.Context context, int rawResId) {
        this.rawResId = rawResId;
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("zz_home_scene", android.content.Context.MODE_PRIVATE);
        audioManager = (android.media.AudioManager) appContext.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public final float getVolume() {
        // Stored percent is clamped to 0..60 and scaled. The default 18 gives 0.18, a stored 90
        // gives 0.6, and -5 gives 0.
        return Math.max(0, Math.min(60, prefs.getInt("volume", 18))) / 100f;
    }

    public void pauseMusic() {
        playRequested = false;
        releasePlayer();
    }

    public void play() {
        playRequested = true;
        startPlayback(false);
    }

    public void refresh() {
        // force is true only if a player existed before release, so restarting our own music skips
        // the isMusicActive check in startPlayback.
        boolean force = player != null;
        releasePlayer();
        if (playRequested) {
            startPlayback(force);
        }
    }

    /** Starts playback unless other music is already active, which {@code force} overrides. */
    public final void startPlayback(boolean force) {
        // Keeps at most one player; repeated play() calls are no-ops while one exists.
        if (player != null) {
            return;
        }
        if (!playRequested || !prefs.getBoolean("music", true) || audioManager == null) {
            return;
        }
        if (!force && audioManager.isMusicActive()) {
            return;
        }
        // Nothing is created unless the transient focus request is granted.
        hasAudioFocus = audioManager.requestAudioFocus(this, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!hasAudioFocus) {
            return;
        }
        try {
            // A stored track outside the list is clamped, e.g. 9 with six tracks picks index 5.
            int track = Math.max(0, Math.min(TRACKS.length - 1, prefs.getInt("track", 0)));
            // A non-zero rawResId from the constructor overrides the track preference; the
            // one-argument constructor passes 0.
            int resId = rawResId != 0 ? rawResId : TRACKS[track];
            player = android.media.MediaPlayer.create(appContext, resId);
            if (player == null) {
                // create returned null, but focus is already held, so release it too.
                releasePlayer();
                return;
            }
            player.setLooping(true);
            applyVolume();
            // Returning true marks the error handled; the player and focus are dropped.
            player.setOnErrorListener((mp, what, extra) -> {
                releasePlayer();
                return true;
            });
            player.start();
        } catch (RuntimeException ignored) {
            releasePlayer();
        }
    }

    public void applyVolume() {
        if (player != null) {
            player.setVolume(getVolume(), getVolume());
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss releases everything but keeps playRequested, so a later refresh() can
        // start again.
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
            releasePlayer();
            return;
        }
        if (player == null) {
            return;
        }
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            player.pause();
        } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducks to a fifth of the setting, e.g. 0.18 becomes 0.036.
            player.setVolume(getVolume() * 0.2f, getVolume() * 0.2f);
        } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_GAIN && playRequested && prefs.getBoolean("music", true)) {
            applyVolume();
            player.start();
        }
    }

    public final void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Focus is abandoned only when it was actually held, and the flag is cleared first.
        if (hasAudioFocus && audioManager != null) {
            hasAudioFocus = false;
            audioManager.abandonAudioFocus(this);
        }
    }
}
