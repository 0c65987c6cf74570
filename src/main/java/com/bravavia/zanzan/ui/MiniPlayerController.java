/*
 * Drives a mini player strip that either controls the audio the shared AudioPlayer holds or offers
 * to resume the newest unfinished history item. The constructor wires the strip's buttons. attach
 * registers for player callbacks and detach removes them, and each callback, like
 * pickResumeCandidate, ends in refreshView. Filtered audio takes precedence over the stored
 * candidate, and audioFilter decides which albums and history items may appear. A separate static
 * helper styles the world screen's root and status bar.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ContentFrameLayout;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.PlayHistoryDatabase;

import java.util.Objects;

import java.util.Collection;
import java.util.function.BiPredicate;

import app.audio.AudioPlayer;

import androidx.media3.common.util.UnstableApi;

@androidx.annotation.OptIn(
    markerClass = UnstableApi.class
)
public final class MiniPlayerController
        implements AudioPlayer.PlaybackListener {
    public final Activity activity;
    /**
     * Tested with a content type and a content id; anything it rejects is never offered or shown.
     */
    public final BiPredicate<String, String> audioFilter;
    public final AudioPlayer player;
    /**
     * The history item offered for resume, or null.
     */
    public PlayHistoryDatabase.HistoryItem pendingCandidate;
    /**
     * Last cover URL handed to Glide, so refreshView reloads the image only when the URL changes.
     */
    public String coverUrl;

    /**
     * Looks its views up in the activity, so the content holding these ids must already be set, or
     * findViewById returns null and these calls throw.
     */
    public MiniPlayerController(Activity activity,
                                BiPredicate<String, String> audioFilter) {
        this.activity = activity;
        this.audioFilter = audioFilter;
        this.player = AudioPlayer.getInstance(activity);
        if (CoverLoader.isTheatreIntent(activity)) {
            View mini = activity.findViewById(R.id.zz_cottage_mini);
            mini.setBackgroundResource(R.drawable.zz_poster_surface);
        } else {
            activity.findViewById(R.id.zz_cottage_mini)
                    .setBackground(new WoodGrainFrameDrawable(activity));
        }

        activity.findViewById(R.id.zz_cottage_resume)
                .setOnClickListener(v -> resumePlayback());
        activity.findViewById(R.id.zz_cottage_cover)
                .setOnClickListener(v -> resumePlayback());
        activity.findViewById(R.id.zz_cottage_play)
                .setOnClickListener(v -> {
                    // With filtered audio loaded the button toggles play and pause; otherwise it
                    // starts a resume.
                    if (currentAudio() != null) {
                        player.togglePlayPause();
                    } else {
                        resumePlayback();
                    }
                });
        activity.findViewById(R.id.zz_cottage_queue)
                .setOnClickListener(v -> {
                    // 影片记录续播时直接打开影片页，不进队列。
                    PlayHistoryDatabase.HistoryItem p = pendingCandidate;
                    if (p != null
                            && "drama".equals(p.contentType)
                            && currentAudio() == null) {
                        resumePlayback();
                        return;
                    }
                    activity.startActivity(ZzWorldActivity.routeIntent(
                            activity, "queue"));
                });
    }

    /**
     * Returns the dark-mode state read before any change. The paper colour goes on the root and
     * also on its parent when that parent is a ContentFrameLayout.
     */
    public static boolean applyWorldChrome(ZzWorldActivity activity) {
        boolean isDarkNow = ThemeHelper.isDarkNow(activity);
        View root = activity.findViewById(R.id.zz_world_root);
        root.setBackgroundColor(activity.getColor(R.color.zz_cottage_paper));
        if (root.getParent() instanceof ContentFrameLayout) {
            ((View) root.getParent()).setBackgroundColor(
                    activity.getColor(R.color.zz_cottage_paper));
        }
        WorldHeaderController.install(activity, true, true);
        // Clears only the 0x2000 bit of the decor view's system UI flags and keeps all other bits.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags &= ~0x2000;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        return isDarkNow;
    }

    /**
     * Refreshes at once so the strip shows the player's present state without waiting for a
     * callback.
     */
    public void attach() {
        player.addListener(this);
        refreshView();
    }

    public void detach() {
        player.removeListener(this);
    }

    /**
     * Resets the candidate, then keeps the item with the newest updateTime among those that pass
     * audioFilter, are unfinished and are at least 5 s in. For items at 3 s, at 40 s with time 100
     * and at 90 s with time 200, the 90 s item wins. Equal times keep the first seen, and an empty
     * collection leaves null.
     */
    public void pickResumeCandidate(Collection<PlayHistoryDatabase.HistoryItem> items) {
        pendingCandidate = null;
        for (PlayHistoryDatabase.HistoryItem item : items) {
            if (!audioFilter.test(item.contentType, item.contentId)
                    || item.finished != 0 || item.positionSec < 5) {
                continue;
            }
            if (pendingCandidate == null
                    || item.updateTime > pendingCandidate.updateTime) {
                pendingCandidate = item;
            }
        }
        refreshView();
    }

    /**
     * Does nothing with neither audio nor a candidate. Album fields win over candidate fields, and
     * any candidate type other than audio opens the video player.
     */
    public final void resumePlayback() {
        // 正在播放音频时回到音频播放页，否则按历史记录续播——影片记录打开 ZzPlayerActivity，按 dramaId 续播。
        AlbumResponse.AlbumInfo album = currentAudio();
        if (album == null && pendingCandidate == null) return;
        boolean isAudio = album != null
                || "audio".equals(pendingCandidate.contentType);
        Intent intent = new Intent(activity, isAudio
                ? ZzAudioPlayerActivity.class : ZzPlayerActivity.class);
        intent.putExtra(isAudio ? "albumId" : "dramaId",
                album != null ? album.albumId : pendingCandidate.contentId);
        intent.putExtra("title",
                album != null ? album.title : pendingCandidate.title);
        intent.putExtra("zz_world_continue", true);
        activity.startActivity(intent);
    }

    public final void refreshView() {
        // Callbacks can still arrive while the activity is going away, so no views are touched
        // then.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        AlbumResponse.AlbumInfo album = currentAudio();
        View mini = activity.findViewById(R.id.zz_cottage_mini);
        // Past this check album or pendingCandidate is non-null, which is why candidate fields
        // below are read only when album is null.
        mini.setVisibility(album == null && pendingCandidate == null
                ? View.GONE : View.VISIBLE);
        if (mini.getVisibility() == View.GONE) return;

        boolean isPlaying = album != null && player.isPlaying();
        // With a current album and hasCurrentUrl true, the title shows the short failure text and
        // the button description says retry, regardless of isPlaying.
        boolean hasError = album != null && player.hasCurrentUrl();
        ((TextView) activity.findViewById(R.id.zz_cottage_mini_title))
                .setText(hasError
                        ? activity.getString(R.string.zz_audio_failed_short)
                        : activity.getString(isPlaying
                                ? R.string.zz_cottage_now
                                : album == null
                                && "drama".equals(pendingCandidate.contentType)
                                ? R.string.zz_resume_video
                                : R.string.zz_cottage_resume,
                                album != null
                                        ? album.title
                                        : pendingCandidate.title));
        // The chapter title shows only for current audio. Otherwise the resume position is
        // formatted: chapter 3 at 125 s gives 3, 2 and 5, and with no candidate the values are 1,
        // 0 and 0.
        AlbumResponse.ChapterInfo chapter = player.getCurrentTrack();
        ((TextView) activity.findViewById(R.id.zz_cottage_mini_sub))
                .setText(album != null && chapter != null
                        ? chapter.title
                        : activity.getString(R.string.zz_resume_position,
                        pendingCandidate == null ? 1 : pendingCandidate.chapterIndex,
                        pendingCandidate == null ? 0
                                : pendingCandidate.positionSec / 60,
                        pendingCandidate == null ? 0
                                : pendingCandidate.positionSec % 60));
        // 影片记录续播时隐藏队列按钮。
        activity.findViewById(R.id.zz_cottage_queue)
                .setVisibility(album == null
                        && "drama".equals(pendingCandidate.contentType)
                        ? View.GONE : View.VISIBLE);
        ImageButton play = activity.findViewById(R.id.zz_cottage_play);
        play.setImageResource(isPlaying
                ? R.drawable.zz_ic_audio_pause : R.drawable.zz_ic_audio_play);
        play.setContentDescription(activity.getString(hasError
                ? R.string.zz_audio_retry_action
                : isPlaying ? R.string.zz_audio_pause : R.string.zz_audio_resume));

        // Refreshes with an unchanged URL skip Glide; a failed load shows the default story
        // drawable.
        String nextCoverUrl = album != null
                ? album.coverUrl : pendingCandidate.coverUrl;
        if (!Objects.equals(coverUrl, nextCoverUrl)) {
            coverUrl = nextCoverUrl;
            Glide.with(activity)
                    .load(nextCoverUrl)
                    .fitCenter()
                    .placeholder(R.drawable.zz_cover_default_story)
                    .error(R.drawable.zz_cover_default_story)
                    .into((ImageView) activity.findViewById(R.id.zz_cottage_cover));
        }
    }

    /**
     * Returns the player's album only when audioFilter accepts it as audio, so a rejected album
     * acts as if nothing were loaded.
     */
    public final AlbumResponse.AlbumInfo currentAudio() {
        AlbumResponse.AlbumInfo album = player.getAlbum();
        return album != null && audioFilter.test("audio", album.albumId)
                ? album : null;
    }

    /**
     * Each player callback only redraws the strip.
     */
    @Override
    public void onPrepared() {
        refreshView();
    }

    @Override
    public void onStateChanged() {
        refreshView();
    }

    @Override
    public void onTrackChanged(int index) {
        refreshView();
    }

    @Override
    public void onNextTrack(int index) {
        refreshView();
    }
}
