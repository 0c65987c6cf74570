/*
 * Singleton that plays an album's chapter list through one ExoPlayer and saves each chapter's
 * progress to the profile store for the current session. startPlayback stores the album, playlist
 * and session, then calls playTrack. playTrack picks the index, prefers a cached local path and
 * calls setMediaItem and prepare. The player listener set up in ensurePlayer finishes each load on
 * STATE_READY by seeking, playing or pausing, and it advances through playNext on STATE_ENDED.
 * Checks from PlaybackControls go through onEndOfTrackCheck, which may queue the next chapter in
 * pendingIndex for togglePlayPause to play. The sleep timer and the per-second guard loop run on a
 * main-looper handler, and a session change releases everything.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.player.ZzAudioService;

import androidx.annotation.OptIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import androidx.media3.common.util.UnstableApi;

@OptIn(markerClass = UnstableApi.class)
public class AudioPlayer {
    /**
     * Set by getInstance from the application context, so an activity passed in is never held.
     */
    public static AudioPlayer instance;

    public final Context context;
    public final ProfileStore dataStore;
    /**
     * Its callback sends check requests to onEndOfTrackCheck and sync requests to
     * dataStore.syncRecord for the current session.
     */
    public final PlaybackControls audioFocus;
    /**
     * Started by playTrack with an "audio:" key plus the album id and the isPlayingNow supplier;
     * releaseAll resets it.
     */
    public final WatchTimer cache = new WatchTimer();
    /**
     * A copy-on-write list lets a listener remove itself inside a notify loop without a
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both runnables below are posted here, so they run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls in steps of at most one second until sleepEndTime passes, then clears the timed sleep
     * and pauses; with 2500 ms left it reposts after 1000 ms.
     */
    public final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            long left = sleepEndTime - SystemClock.elapsedRealtime();
            // A zero deadline means setSleepTimer cancelled the timer, so the loop ends without
            // pausing.
            if(sleepEndTime == 0L) {
                return;
            }
            if(left > 0L) {
                handler.postDelayed(this, Math.min(left, 1000L));
                return;
            }
            sleepMode = 0;
            sleepEndTime = 0L;
            pause2();
        }
    };
    /**
     * Guard loop started by onIsPlayingChanged: each second it pauses when ViewingGuard reports a
     * sleep message, and it reposts only while playWhenReady is true.
     */
    public final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if(player == null) {
                return;
            }
            if(ViewingGuard.getSleepMessage() != null) {
                pause2();
            }
            // pause2 clears playWhenReady and removes this task, so a pause ends the loop.
            if(player.getPlayWhenReady()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public ExoPlayer player;
    /**
     * Reset by playTrack, errors, stopWithError and releasePlayer; set only by the first
     * STATE_READY after a load.
     */
    public boolean prepared;
    /**
     * Before a load is ready, this tells the ready handler to stay paused; pause2 sets it, and
     * toggling during buffering flips it.
     */
    public boolean stopped;
    /**
     * Makes the ready handler seek to startPosition after loading.
     */
    public boolean seekPending;
    /**
     * True after the last chapter ends or the next one is not playable; togglePlayPause then
     * restarts the current chapter from 0.
     */
    public boolean finished;
    public boolean sleepAtTrackEnd;
    public int sleepMode;
    /**
     * Deadline in elapsedRealtime milliseconds for a timed sleep; 0 when none is running.
     */
    public long sleepEndTime;
    /**
     * Start offset in milliseconds; errors keep it so a retry resumes where playback stopped.
     */
    public int startPosition;
    public int index;
    /**
     * Next chapter queued by onEndOfTrackCheck, or -1; the next togglePlayPause plays it.
     */
    public int pendingIndex = -1;
    /**
     * Incremented only on a player error and in stopWithError.
     */
    public long playCount;
    public float speed = 1f;
    /**
     * Cleared to null when a load begins and set to an error message when one fails, so non-null
     * means the last load failed.
     */
    public String currentUrl;
    public AlbumResponse.AlbumInfo album;
    public List<AlbumResponse.ChapterInfo> playlist = new ArrayList<>();
    public ProfileStore.Session session;

    /**
     * Field initializers run before the constructor body, so sleepCallback is already set when it
     * is registered here.
     */
    public AudioPlayer(Context context) {
        this.context = context;
        dataStore = ProfileStore.getInstance(context);
        audioFocus = new PlaybackControls(new PlaybackControls.Callback() {
            @Override
            public void onCheckRequested(boolean pausing) {
                onEndOfTrackCheck(pausing);
            }

            @Override
            public void onSyncRequested() {
                if(session != null) {
                    dataStore.syncRecord(session);
                }
            }
        });
        SessionManager.addListener(sleepCallback);
    }

    public static interface PlaybackListener {
        void onTrackChanged(int position);
        void onPrepared();
        void onStateChanged();
        void onNextTrack(int position);
    }

    public static class NowPlayingInfo {
        public String albumId;
        public String title;
        public String coverUrl;
        public int index;
        public int position;
        public boolean playing;

        public boolean hasAlbumId() {
            return albumId != null && albumId.length() > 0;
        }
    }

    /**
     * Synchronized so concurrent first calls get the same instance.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        if(instance == null) {
            instance = new AudioPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(PlaybackListener listener) {
        // Ignores null and duplicates, so each listener is called once per event.
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public AlbumResponse.AlbumInfo getAlbum() {
        return album;
    }

    public List<AlbumResponse.ChapterInfo> getPlaylist() {
        return playlist;
    }

    public int getIndex() {
        return index;
    }

    public long getTotalPlayCount() {
        return playCount;
    }

    public boolean hasPlaylist() {
        return album != null && !playlist.isEmpty();
    }

    public boolean hasCurrentUrl() {
        return currentUrl != null;
    }

    public boolean isAlbumPlaying(String albumId) {
        return album != null && album.albumId != null && album.albumId.equals(albumId);
    }

    /**
     * Before the load is ready, buffering counts as playing unless a pause was requested; once
     * ready, playWhenReady counts too, which covers rebuffering.
     */
    public boolean isPlaying() {
        if(player == null || !hasPlaylist()) {
            return false;
        }
        if(prepared) {
            return player.isPlaying() || player.getPlayWhenReady();
        }
        return player.getPlaybackState() == Player.STATE_BUFFERING && !stopped;
    }

    public boolean isPlayingNow() {
        return player != null && prepared && player.isPlaying();
    }

    public boolean isPreparedNow() {
        return prepared;
    }

    public AlbumResponse.ChapterInfo getCurrentTrack() {
        if(index < 0 || index >= playlist.size()) {
            return null;
        }
        return playlist.get(index);
    }

    public int getPosition() {
        if(player == null || !prepared) {
            return 0;
        }
        // Milliseconds, with negative positions clamped to 0.
        return (int) Math.max(0L, player.getCurrentPosition());
    }

    /**
     * Milliseconds, or 0 while unknown or not prepared.
     */
    public int getDuration() {
        if(player != null && prepared) {
            long duration = player.getDuration();
            if(duration > 0L) {
                return (int) duration;
            }
        }
        return 0;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The value is kept and applied again on every STATE_READY, so setting it with no player only
     * stores it.
     */
    public void setSpeed(float newSpeed) {
        speed = newSpeed;
        applySpeed();
    }

    /**
     * Mode 3 is reported only through sleepAtTrackEnd; if playTrack has cleared that flag while
     * sleepMode is still 3, this returns 0.
     */
    public int getSleepState() {
        if(sleepAtTrackEnd) {
            return 3;
        }
        return sleepMode == 3 ? 0 : sleepMode;
    }

    public long getRemainingSleepTime() {
        if(sleepEndTime <= 0L) {
            return 0L;
        }
        return Math.max(0L, sleepEndTime - SystemClock.elapsedRealtime());
    }

    /**
     * Turning the option off clears only an after-track sleep, so a running 15- or 30-minute timer
     * stays.
     */
    public void updateSleepState(boolean afterTrack) {
        if(afterTrack) {
            setSleepTimer(3);
        }
        else if(sleepMode == 3) {
            setSleepTimer(0);
        }
        sleepAtTrackEnd = afterTrack;
    }

    public boolean isSleepAtTrackEnd() {
        return sleepAtTrackEnd;
    }

    /**
     * Pauses tracking for the previous chapter, then replaces album, playlist and session. A null
     * playlist becomes empty, which makes playTrack return at once; hiddenStart both keeps the
     * load paused and seeks to position when ready.
     */
    public void startPlayback(AlbumResponse.AlbumInfo renderedAlbum, List<AlbumResponse.ChapterInfo> renderedPlaylist, int chapterIndex, int position, boolean hiddenStart) {
        audioFocus.onPlaybackPaused(true, true);
        sleepAtTrackEnd = false;
        album = renderedAlbum;
        playlist = renderedPlaylist == null ? new ArrayList<AlbumResponse.ChapterInfo>() : renderedPlaylist;
        session = ProfileStore.currentSession();
        // Syncs the new session's record before the first save made by playTrack's flow.
        dataStore.syncRecord(session);
        playTrack(chapterIndex, position, hiddenStart, hiddenStart, false);
    }

    public void play2(AlbumResponse.AlbumInfo renderedAlbum, List<AlbumResponse.ChapterInfo> renderedPlaylist, int chapterIndex) {
        startPlayback(renderedAlbum, renderedPlaylist, chapterIndex, 0, false);
    }

    public void playFromPosition(AlbumResponse.AlbumInfo renderedAlbum, List<AlbumResponse.ChapterInfo> renderedPlaylist, int chapterIndex, int position) {
        startPlayback(renderedAlbum, renderedPlaylist, chapterIndex, position, false);
    }

    /**
     * Checks run in order: ViewingGuard block, retry after a failed load, flip during buffering,
     * queued next chapter, restart after finish, resume, then pause.
     */
    public void togglePlayPause() {
        if(stopIfInactive()) {
            return;
        }
        // The last load failed, so the same chapter is loaded again from the kept startPosition.
        if(!prepared && currentUrl != null && hasPlaylist()) {
            playTrack(index, startPosition, false, false, false);
            return;
        }
        ensurePlayer();
        if(!prepared) {
            // Not ready yet: flipping stopped decides whether the ready handler plays or pauses.
            if(player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
                stopped = !stopped;
                notifyStateChanged();
            }
            return;
        }
        if(pendingIndex >= 0) {
            int next = pendingIndex;
            pendingIndex = -1;
            playTrack(next, 0, false, false, false);
        }
        else if(finished) {
            finished = false;
            try {
                player.seekTo(0L);
            }
            catch(Exception ignored) {
            }
            player.play();
            audioFocus.onPlaybackStarted();
            audioFocus.requestCheck(false, true);
        }
        else if(!player.isPlaying() && !player.getPlayWhenReady()) {
            player.play();
            audioFocus.onPlaybackStarted();
            audioFocus.requestCheck(false, true);
        }
        else {
            audioFocus.onPlaybackPaused(true, true);
            player.pause();
        }
        notifyStateChanged();
    }

    public void skipToNext() {
        skipToIndex(index + 1);
    }

    public void playPrevious() {
        skipToIndex(index - 1);
    }

    /**
     * Uses the same wrap as playTrack to save progress 0 for the target first; with five chapters,
     * 5 becomes 0 and -1 becomes 4. Unplayable targets are not saved.
     */
    public void skipToIndex(int target) {
        audioFocus.onTrackReset();
        audioFocus.requestCheck(false, false);
        if(!playlist.isEmpty()) {
            int next = target < 0 ? playlist.size() - 1 : target;
            if(next >= playlist.size()) {
                next = 0;
            }
            if(isPlayable(next)) {
                saveProgress(next, 0, getTrackDuration(next), false);
                dataStore.syncRecord(session);
            }
        }
        playTrack(target, 0, false, false, true);
    }

    /**
     * Clearing finished and pendingIndex makes the next toggle resume at the new spot instead of
     * restarting or jumping ahead.
     */
    public void seekTo2(int position) {
        if(player == null || !prepared) {
            return;
        }
        finished = false;
        pendingIndex = -1;
        player.seekTo(Math.max(0, position));
        audioFocus.requestCheck(false, true);
    }

    /**
     * Notifies only if something was going to play, either playWhenReady or a load not yet
     * stopped. stopped is set in every case so a load that is still pending comes up paused.
     */
    public void pause2() {
        ExoPlayer control = player;
        boolean shouldNotify = control != null && (control.getPlayWhenReady() || !prepared && !stopped);
        stopped = true;
        handler.removeCallbacks(progressTask);
        if(prepared && shouldNotify) {
            audioFocus.onPlaybackPaused(true, true);
        }
        if(control != null) {
            control.pause();
        }
        if(shouldNotify) {
            notifyStateChanged();
        }
    }

    // Modes: 1 = 15 minutes, 2 = 30 minutes, 3 = stop after the current track
    public void setSleepTimer(int mode) {
        long delay = 0L;
        handler.removeCallbacks(sleepTask);
        sleepMode = mode;
        sleepAtTrackEnd = mode == 3;
        if(mode == 1) {
            delay = 15L * 60L * 1000L;
        }
        else if(mode == 2) {
            delay = 30L * 60L * 1000L;
        }
        sleepEndTime = delay == 0L ? 0L : SystemClock.elapsedRealtime() + delay;
        if(delay > 0L) {
            handler.postDelayed(sleepTask, Math.min(delay, 1000L));
        }
    }

    /**
     * With no album loaded, falls back to the stored "audio" history record: its chapter number
     * becomes a 0-based index and its seconds become milliseconds, so chapter 3 at 42 s gives
     * index 2 and position 42000.
     */
    public NowPlayingInfo getNowPlayingInfo() {
        NowPlayingInfo out = new NowPlayingInfo();
        if(album != null) {
            out.albumId = album.albumId;
            out.title = album.title;
            out.coverUrl = album.coverUrl;
            out.index = index;
            out.position = getPosition();
            out.playing = isPlayingNow();
            return out;
        }
        ProfileStore.Session account = ProfileStore.currentSession();
        PlayHistoryDatabase.HistoryItem record = dataStore.findRecordByKey(account, "audio");
        if(record != null) {
            out.albumId = record.contentId;
            out.title = record.title;
            out.coverUrl = record.coverUrl;
            out.index = Math.max(0, record.chapterIndex - 1);
            out.position = Math.max(0, record.positionSec * 1000);
        }
        return out;
    }

    public void releaseAll() {
        cache.reset();
        releasePlayer(true);
    }

    /**
     * A session change releases the player only when a playlist is loaded.
     */
    public final SessionManager.SessionListener sleepCallback = new SessionManager.SessionListener() {
        @Override
        public void onSessionChanged() {
            releaseIfPlaylist();
        }
    };

    public final void releaseIfPlaylist() {
        if(!hasPlaylist()) {
            return;
        }
        releasePlayer(true);
    }

    /**
     * Clears every playback field and the playlist, then notifies. The sleep timer is cancelled
     * only when a player existed.
     */
    public final void releasePlayer(boolean stopFocus) {
        audioFocus.onPlaybackPaused(true, stopFocus);
        if(player != null) {
            try {
                player.release();
            }
            catch(Exception ignored) {
            }
            player = null;
            setSleepTimer(0);
        }
        prepared = false;
        sleepAtTrackEnd = false;
        finished = false;
        pendingIndex = -1;
        stopped = false;
        seekPending = false;
        startPosition = 0;
        currentUrl = null;
        album = null;
        playlist = new ArrayList<>();
        index = 0;
        session = null;
        notifyStateChanged();
    }

    public final void applySpeed() {
        if(player != null) {
            try {
                player.setPlaybackParameters(new PlaybackParameters(speed));
            }
            catch(Exception ignored) {
            }
        }
    }

    /**
     * Returns true after pausing when ViewingGuard reports a sleep message; callers must stop
     * there.
     */
    public final boolean stopIfInactive() {
        if(ViewingGuard.getSleepMessage() == null) {
            return false;
        }
        pause2();
        return true;
    }

    /**
     * Local paths starting with "/" or "file:" always play; any other chapter needs isFree == 1 or
     * VIP. A null URL is checked as empty.
     */
    public final boolean isPlayable(int target) {
        if(target < 0 || target >= playlist.size()) {
            return false;
        }
        AlbumResponse.ChapterInfo chapter = playlist.get(target);
        String url = chapter.audioUrl == null ? "" : chapter.audioUrl;
        return url.startsWith("/") || url.startsWith("file:") || chapter.isFree == 1 || MockVipManager.isVip();
    }

    /**
     * Clamps milliseconds to [0, duration], or only to at least 0 while duration is unknown.
     */
    public final int clampToDuration(int position) {
        int duration = getDuration();
        if(duration <= 0) {
            return Math.max(0, position);
        }
        return Math.max(0, Math.min(position, duration));
    }

    /**
     * Seconds: the live duration of the prepared current chapter, at least 1 (1500 ms gives 1);
     * otherwise the chapter's stored duration, or 0 out of range.
     */
    public final int getTrackDuration(int target) {
        if(target == index && player != null && prepared) {
            long duration = player.getDuration();
            if(duration > 0L) {
                return (int) Math.max(1L, duration / 1000L);
            }
        }
        if(target >= 0 && target < playlist.size()) {
            return Math.max(0, playlist.get(target).duration);
        }
        return 0;
    }

    /**
     * Built once; its listener finishes each load, advances on end and records errors.
     */
    public final void ensurePlayer() {
        if(player != null) {
            return;
        }
        player = PlayerFactory.createPlayer(context, "AudioPlay");
        player.setPlayWhenReady(false);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // prepared is reset per load, so only the first READY after playTrack runs this;
                // later READY states after rebuffering skip it.
                if(state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    applySpeed();
                    // The flags are read before they are cleared because the branches below depend
                    // on them.
                    boolean forcePause = stopped;
                    boolean skipSeek = seekPending;
                    stopped = false;
                    seekPending = false;
                    finished = skipSeek;
                    if(skipSeek) {
                        // A requested 700000 ms on a 600000 ms chapter seeks to 600000; 0 skips
                        // the seek.
                        int target = clampToDuration(startPosition);
                        startPosition = 0;
                        if(target > 0) {
                            try {
                                player.seekTo(target);
                            }
                            catch(Exception ignored) {
                            }
                        }
                    }
                    else {
                        startPosition = 0;
                    }
                    if(forcePause || ViewingGuard.getSleepMessage() != null) {
                        player.pause();
                    }
                    else {
                        player.play();
                        audioFocus.onPlaybackStarted();
                    }
                    notifyPrepared();
                    notifyStateChanged();
                    return;
                }
                // Natural end of a chapter moves on through playNext.
                if(state == Player.STATE_ENDED) {
                    audioFocus.onTrackReset();
                    playNext();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if(playing) {
                    if(stopIfInactive()) {
                        return;
                    }
                    // Removing first keeps a single guard loop when play starts again.
                    handler.removeCallbacks(progressTask);
                    handler.post(progressTask);
                    audioFocus.onPlaybackStarted();
                }
                else if(prepared && player != null && !player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED && !finished) {
                    audioFocus.onPlaybackPaused(true, true);
                }
                notifyStateChanged();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Before the load was ready, the player may report 0, so the larger of its
                // position and the requested start is kept; the min keeps the int cast from
                // overflowing.
                if(player != null) {
                    try {
                        long saved = Math.max(0L, player.getCurrentPosition());
                        startPosition = (int) Math.min(Integer.MAX_VALUE, prepared ? saved : Math.max(saved, startPosition));
                    }
                    catch(RuntimeException ignored) {
                    }
                }
                audioFocus.onPlaybackPaused(false, true);
                prepared = false;
                sleepAtTrackEnd = false;
                // A non-null value marks the failure for togglePlayPause's retry.
                currentUrl = error == null ? "" : String.valueOf(error.getMessage());
                playCount++;
                notifyStateChanged();
            }
        });
    }

    /**
     * With wrap, indices outside the list cycle (seven on a five-chapter list becomes 0); without
     * it they are clamped (it becomes 4). An unplayable choice pauses and leaves index unchanged.
     */
    public final void playTrack(int target, int position, boolean forcePause, boolean skipSeek, boolean wrap) {
        if(stopIfInactive()) {
            return;
        }
        sleepAtTrackEnd = false;
        pendingIndex = -1;
        if(playlist.isEmpty()) {
            return;
        }
        int next = target;
        if(wrap) {
            if(next < 0) {
                next = playlist.size() - 1;
            }
            if(next >= playlist.size()) {
                next = 0;
            }
        }
        else {
            next = Math.max(0, Math.min(next, playlist.size() - 1));
        }
        if(!isPlayable(next)) {
            if(player != null) {
                player.pause();
            }
            notifyStateChanged();
            return;
        }
        audioFocus.onTrackReset();
        cache.start("audio:" + (album == null ? "" : album.albumId), this::isPlayingNow);
        prepared = false;
        finished = false;
        stopped = forcePause;
        seekPending = skipSeek;
        index = next;
        AlbumResponse.ChapterInfo row = playlist.get(next);
        int seek = Math.max(0, position);
        // Caps the start at the stored duration in seconds times 1000; a 400000 ms request on a
        // 300-second chapter becomes 300000.
        startPosition = row.duration > 0 ? (int) Math.min((long) seek, (long) row.duration * 1000L) : seek;
        String url = row.audioUrl;
        if(url == null || url.trim().isEmpty()) {
            stopWithError("empty audio url");
            return;
        }
        // Prefer a locally cached copy of the episode when there is one
        try {
            String key = MediaCache.buildEpisodeKey("audio", album == null ? "" : album.albumId, getTrackNumber(index));
            String cached = MediaCache.getCachedPath(context, key);
            if(cached != null && cached.length() > 0) {
                url = cached;
            }
        }
        catch(Throwable ignored) {
        }
        currentUrl = null;
        try {
            ensurePlayer();
            int begin = startPosition;
            // Loads one second early, e.g. 5000 becomes 4000; the ready handler then seeks to the
            // exact startPosition.
            if(skipSeek) {
                begin = Math.max(0, begin - 1000);
            }
            player.setMediaItem(MediaItem.fromUri(url), begin);
            player.prepare();
        }
        catch(Exception e) {
            stopWithError(String.valueOf(e.getMessage()));
            return;
        }
        notifyTrackChanged(index);
    }

    /**
     * Marks the load failed through currentUrl so a later toggle retries it.
     */
    public final void stopWithError(String error) {
        prepared = false;
        audioFocus.onTrackReset();
        currentUrl = error;
        playCount++;
        if(player != null) {
            try {
                player.stop();
            }
            catch(RuntimeException ignored) {
            }
        }
        notifyTrackChanged(index);
        notifyStateChanged();
    }

    /**
     * The chapter's own number when positive, otherwise its index plus one.
     */
    public final int getTrackNumber(int target) {
        return target >= 0 && target < playlist.size() && playlist.get(target).no > 0 ? playlist.get(target).no : target + 1;
    }

    /**
     * Within 5 s of the end counts as finished: 596 of 600 s does. A playable next chapter is only
     * queued in pendingIndex here, not started.
     */
    public final void onEndOfTrackCheck(boolean atEnd) {
        if(album == null || playlist.isEmpty() || session == null || !prepared) {
            return;
        }
        int duration = getTrackDuration(index);
        int current = Math.max(0, getPosition() / 1000);
        boolean reachedEnd = atEnd && duration > 0 && duration - current <= 5;
        if(reachedEnd && index < playlist.size() - 1) {
            int next = index + 1;
            if(isPlayable(next)) {
                saveProgress(index, duration, duration, false);
                saveProgress(next, 0, getTrackDuration(next), false);
                pendingIndex = next;
                finished = false;
            }
            else {
                saveProgress(index, duration, duration, false);
                pendingIndex = -1;
                finished = true;
            }
            return;
        }
        // Elsewhere the current position is saved, and the last chapter is marked complete.
        boolean complete = reachedEnd && index == playlist.size() - 1;
        saveProgress(index, reachedEnd ? duration : current, duration, complete);
        if(complete) {
            finished = true;
            pendingIndex = -1;
        }
    }

    /**
     * Saves the chapter as fully heard, then starts the next one. It loads paused when after-track
     * sleep was set or the autoplay preference is off.
     */
    public final void playNext() {
        if(album == null || playlist.isEmpty() || session == null) {
            return;
        }
        audioFocus.onTrackReset();
        int duration = getTrackDuration(index);
        if(index < playlist.size() - 1) {
            int next = index + 1;
            if(isPlayable(next)) {
                saveProgress(index, duration, duration, false);
                saveProgress(next, 0, getTrackDuration(next), false);
                dataStore.syncRecord(session);
                boolean autoPlay = SuperDataMan.getPref("gdn_set_autoplay", true);
                boolean hidden = sleepAtTrackEnd || !autoPlay;
                sleepAtTrackEnd = false;
                playTrack(next, 0, hidden, false, false);
            }
            else {
                saveProgress(index, duration, duration, false);
                dataStore.syncRecord(session);
                finished = true;
                pendingIndex = -1;
                sleepAtTrackEnd = false;
                if(player != null) {
                    player.pause();
                }
                notifyStateChanged();
                // Listeners get the unplayable index that was skipped.
                emitNextTrack(next);
            }
        }
        else {
            saveProgress(index, duration, duration, true);
            dataStore.syncRecord(session);
            finished = true;
            sleepAtTrackEnd = false;
            if(player != null) {
                player.pause();
            }
            notifyStateChanged();
        }
    }

    /**
     * Positions are in seconds; without album or session, or with an out-of-range index, nothing
     * is saved.
     */
    public final void saveProgress(int target, int pos, int dur, boolean finish) {
        if(album == null || session == null || target < 0 || target >= playlist.size()) {
            return;
        }
        dataStore.saveRecord(session, "audio", album.albumId, album.title, album.coverUrl, getTrackNumber(target), pos, dur, finish);
    }

    public final void notifyTrackChanged(int target) {
        for(PlaybackListener listener : listeners) {
            listener.onTrackChanged(target);
        }
    }

    public final void emitNextTrack(int target) {
        for(PlaybackListener listener : listeners) {
            listener.onNextTrack(target);
        }
    }

    public final void notifyPrepared() {
        for(PlaybackListener listener : listeners) {
            listener.onPrepared();
        }
    }

    /**
     * The service is synced before the listeners are told.
     */
    public final void notifyStateChanged() {
        ZzAudioService.syncWithPlayer(context, this);
        for(PlaybackListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    public void requestAudioFocus(boolean duck) {
        audioFocus.requestCheck(false, duck);
    }
}
