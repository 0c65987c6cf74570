package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tormevex.base.storage.SecureStorage;
import com.bravavia.zanzan.data.AlbumResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide audio player for an album's chapters.
 * Owns the MediaPlayer and audio focus and remembers the last played state.
 */
public class PlaybackController {

    public static class PlaybackInfo {
        public String  albumId;
        public String  title;
        public String  coverUrl;
        public int     index;
        public int     position;
        public boolean playing;

        /** Returns true only when playback metadata has a non-empty albumId to resume. */
        public boolean hasAlbumId() {
            return albumId != null && albumId.length() > 0;
        }
    }

    public interface PlaybackListener {
        void onTrackChanged(int index);
        void onPrepared();
        void onStateChanged();
    }

    public static PlaybackController instance;

    public final Context                      ctx;
    public final android.media.AudioManager   audioManager;
    public MediaPlayer                        mediaPlayer;
    public AlbumResponse.AlbumInfo            album;
    public List<AlbumResponse.ChapterInfo>    playlist  = new ArrayList<>();
    public int                                index     = 0;
    public boolean                            ready     = false;
    public float                              speed     = 1.0f;
    public PlaybackListener                   listener;

    /**
     * Permanent and transient focus loss both pause playback. Other focus changes are ignored, and
     * playback does not resume when focus returns.
     */
    public final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (isPlaying()) pause();
                    }
                }
            };

    public PlaybackController(Context ctx) {
        this.ctx = ctx;
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Returns the single process-wide controller. */
    public static synchronized PlaybackController getInstance(Context ctx) {
        if (instance == null) {
            // Only the application context is kept, so the single instance never holds an
            // activity.
            instance = new PlaybackController(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Loads a new album and starts from startIndex.
     */
    public void load(AlbumResponse.AlbumInfo album,
                     List<AlbumResponse.ChapterInfo> chapters,
                     int startIndex) {
        this.album    = album;
        // The list is kept as passed. A null list becomes empty, and then playTrack returns
        // without changing index or the player.
        this.playlist = chapters != null ? chapters : new ArrayList<>();
        playTrack(startIndex);
    }

    /** Returns whether the current playback matches albumId. */
    public boolean isPlayingAlbum(String albumId) {
        return album != null && album.albumId != null && album.albumId.equals(albumId);
    }

    /** Returns whether an album and track list are loaded. */
    public boolean hasAlbumWithTracks() {
        return album != null && !playlist.isEmpty();
    }

    /** Toggles play/pause from the mini-player controls. */
    public void togglePlayPause() {
        ensurePlayer();
        // A tap while the track is still preparing is dropped.
        if (!ready) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        else {
            requestAudioFocus();
            mediaPlayer.start();
        }
        persistState();
        if (listener != null) listener.onStateChanged();
    }

    /** Seeks to an absolute playback position. */
    public void seekTo(int ms) {
        if (mediaPlayer != null && ready) {
            mediaPlayer.seekTo(ms);
            persistState();
        }
    }

    /** Switches playback to the requested track index. */
    public void playTrack(int idx) {
        if (playlist.isEmpty()) return;
        // Keep sequence playback circular.
        if (idx < 0) idx = playlist.size() - 1;
        if (idx >= playlist.size()) idx = 0;
        this.index = idx;
        AlbumResponse.ChapterInfo ch = playlist.get(idx);
        // index is already updated at this point. A chapter without an audioUrl returns without
        // touching the player, persisting, or notifying the listener.
        if (ch.audioUrl == null || ch.audioUrl.length() == 0) return;

        ensurePlayer();
        // ready stays false until onPrepared, so position, seek and pause calls do nothing
        // meanwhile. If setDataSource fails, ready stays false and the listener is still told the
        // track changed.
        ready = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(ch.audioUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception ignored) {}
        // Because ready is false here, getPosition returns 0, and the stored position for the new
        // track is 0.
        persistState();
        if (listener != null) listener.onTrackChanged(idx);
    }

    /** Plays the next track. */
    public void playNext() { playTrack(index + 1); }

    /** Plays the previous track. */
    public void playPrevious() { playTrack(index - 1); }

    /** Sets the playback speed. */
    public void setSpeed2(float sp) {
        // The speed is stored even before preparation, and onPrepared applies it.
        this.speed = sp;
        applySpeed();
    }

    /** Pauses current playback. */
    public void pause() {
        if (mediaPlayer != null && ready && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            persistState();
            if (listener != null) listener.onStateChanged();
        }
    }

    /** Returns whether audio is currently playing. */
    public boolean isPlaying() {
        return mediaPlayer != null && ready && mediaPlayer.isPlaying();
    }

    /** Returns whether audio is ready for seeking and duration queries. */
    public boolean isReady()       { return ready; }

    /** Returns the current playback position in milliseconds. */
    public int getPosition()        { return mediaPlayer != null && ready ? mediaPlayer.getCurrentPosition() : 0; }

    /** Returns the current track duration in milliseconds. */
    public int getDuration()        { return mediaPlayer != null && ready ? mediaPlayer.getDuration()        : 0; }

    /** Returns the current track index. */
    public int getIndex()           { return index; }

    /** Returns the current album metadata. */
    public AlbumResponse.AlbumInfo getAlbum() { return album; }

    /** Returns the active chapter list. */
    public List<AlbumResponse.ChapterInfo> getPlaylist() { return playlist; }

    /** Returns the current chapter metadata. */
    public AlbumResponse.ChapterInfo getCurrentTrack() {
        // After a load with an empty list, index keeps its old value, so this can return null.
        return (index >= 0 && index < playlist.size()) ? playlist.get(index) : null;
    }

    /**
     * Returns the live playback state, or the last persisted one when no album is loaded.
     */
    public PlaybackInfo getPlaybackInfo() {
        PlaybackInfo info = new PlaybackInfo();
        if (album != null) {
            info.albumId  = album.albumId;
            info.title    = album.title;
            info.coverUrl = album.coverUrl;
            info.index    = index;
            info.position = getPosition();
            info.playing  = isPlaying();
            return info;
        }
        // With nothing saved, albumId is null, which hasAlbumId reports as false. Stored state is
        // never reported as playing.
        SharedPreferences prefs = SecureStorage.preferences(ctx, "gd_audio");
        info.albumId  = prefs.getString("last_albumId", null);
        info.title    = prefs.getString("last_title", "");
        info.coverUrl = prefs.getString("last_cover", "");
        info.index    = prefs.getInt("last_index", 0);
        info.position = prefs.getInt("last_pos", 0);
        info.playing  = false;
        return info;
    }

    /** Returns the current playback speed. */
    public float getSpeed()         { return speed; }

    /** Sets or clears the UI state listener. */
    public void setListener(PlaybackListener l) { this.listener = l; }

    /** Removes l only when it is still the active listener. */
    public void removeListener(PlaybackListener l) { if (listener == l) listener = null; }

    /** Abandons audio focus and releases the player. */
    public void release() {
        // The album, playlist, index and listener survive release. The next ensurePlayer creates a
        // fresh player, but nothing plays until a track is prepared again.
        if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
        if (mediaPlayer  != null) {
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        ready = false;
    }

    /**
     * Requests audio focus for music playback; true when granted or when there is
     * no AudioManager.
     */
    public final boolean requestAudioFocus() {
        // A missing AudioManager counts as granted.
        if (audioManager == null) return true;
        int r = audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Applies the stored speed without losing current pause/play state. */
    public final void applySpeed() {
        if (mediaPlayer != null && ready) {
            try {
                boolean wasPlaying = mediaPlayer.isPlaying();
                // Setting a speed on a paused player starts playback, so the earlier paused state
                // is restored right after.
                mediaPlayer.setPlaybackParams(
                        mediaPlayer.getPlaybackParams().setSpeed(speed));
                if (!wasPlaying) mediaPlayer.pause();
            } catch (Exception ignored) {}
        }
    }

    /** Persists last-played state to SharedPreferences. */
    public final void persistState() {
        // Nothing is persisted until an album is loaded.
        if (album == null) return;
        SecureStorage.preferences(ctx, "gd_audio")
                .edit()
                .putString("last_albumId", album.albumId)
                .putString("last_title",   album.title)
                .putString("last_cover",   album.coverUrl)
                .putInt   ("last_index",   index)
                .putInt   ("last_pos",     getPosition())
                .apply();
    }

    /** Creates the MediaPlayer on first use or after release. */
    public final void ensurePlayer() {
        if (mediaPlayer != null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // ready is set first so that applySpeed and persistState act on the prepared
                // player. Every prepared track starts playing automatically.
                ready = true;
                applySpeed();
                requestAudioFocus();
                mp.start();
                persistState();
                if (listener != null) listener.onPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // After the last chapter, playTrack wraps to index 0, so the album repeats.
            @Override public void onCompletion(MediaPlayer mp) { playTrack(index + 1); }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true keeps MediaPlayer from also calling the completion listener, so an
            // error does not advance the track.
            @Override public boolean onError(MediaPlayer mp, int w, int e) { ready = false; return true; }
        });
    }
}
