/*
 * Shows and controls playback held by the shared AudioPlayer. onCreate either attaches to what is
 * already playing or, once ViewingGuard has refreshed its config, fetches the album. The reply
 * then goes through onAlbumLoaded, optionally through resumeFrom with a saved record, and finally
 * into startAlbum, which hands the chapters to the player and redraws. Every async reply compares
 * a captured requestSeq so stale ones are dropped. Between onStart and onStop the page receives
 * player callbacks, and a ticker refreshes progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bumptech.glide.Glide;
import com.tormevex.base.http.HttpModuleHandleListener;

import app.audio.AudioPlayer;

import java.util.List;
import java.util.Locale;

/**
 * 音频专辑播放页：界面只读写 AudioPlayer 单例；会员章节与家长休息时段由 AudioPlayer 把关，
 * 本页在选到受限章节时给出开通会员的提示。
 */
public class ZzAudioPlayerActivity extends ZzPlaybackActivity implements AudioPlayer.PlaybackListener {
    /**
     * Interval between progress refreshes while the page is started.
     */
    private static final long TICK_MS = 500L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public AudioPlayer player;
    public String albumId;
    /**
     * Bumped by each loadAlbum; callbacks compare their captured copy, so replies from an older
     * load, or a resume lookup started before it, are ignored.
     */
    public int requestSeq;
    /**
     * Kept so checkBlocked can tell a VIP prompt is already on screen and not open a second one.
     */
    public CustomDialog vipDialog;

    public ImageView coverView;
    public TextView chapterView;
    public TextView playView;
    public LinearLayout chapterList;

    /**
     * Reposts itself after each run, so once posted it keeps going until onStop removes it.
     */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public ZzAudioPlayerActivity() {
        super(0xFF664325);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = AudioPlayer.getInstance(this);
        setContentView(buildPage());
        applyStatusBarPadding(findViewById(android.R.id.content));
        Intent intent = getIntent();
        albumId = intent.getStringExtra("albumId");
        String title = intent.getStringExtra("title");
        titleView.setText(title == null ? "" : title);
        // 无专辑 id（通知栏、悬浮条）或正在播放同一专辑时，只展示当前播放状态。
        if (TextUtils.isEmpty(albumId) || player.isAlbumPlaying(albumId)) {
            // With no id in the intent, the field takes the playing album's id so it matches what
            // the page shows.
            if (TextUtils.isEmpty(albumId) && player.getAlbum() != null) albumId = player.getAlbum().albumId;
            bindCurrent();
            // The episode extra is a chapter number, not a list position; 0 means none. Episode 5
            // found at index 4 while index 2 plays switches to index 4, while an unknown number or
            // the current chapter changes nothing.
            int episode = intent.getIntExtra(ZzWorldActivity.EXTRA_EPISODE, 0);
            int index = indexOfChapter(player.getPlaylist(), episode);
            if (episode > 0 && index >= 0 && index != player.getIndex()) playChapter(index);
            return;
        }
        // loadAlbum is passed as the completion callback, so the fetch starts only after the
        // refresh reports back.
        ViewingGuard.refreshConfig(this::loadAlbum);
    }

    public final View buildPage() {
        LinearLayout root = pageRoot(0xFFFFF8EC);
        LinearLayout bar = topBar("", 0);
        addDownloadAction(bar, this::downloadCurrent);
        root.addView(bar);

        coverView = new ImageView(this);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setImageResource(R.drawable.zz_brand_zanzan_logo);
        LinearLayout.LayoutParams cover = new LinearLayout.LayoutParams(dp(180), dp(180));
        cover.gravity = Gravity.CENTER_HORIZONTAL;
        cover.topMargin = dp(12);
        root.addView(coverView, cover);
        chapterView = text("", 16);
        chapterView.setGravity(Gravity.CENTER);
        chapterView.setPadding(dp(16), dp(12), dp(16), 0);
        root.addView(chapterView);
        messageView = text("", 14);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(0xFFB5522B);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);

        LinearLayout progress = new LinearLayout(this);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        progress.setPadding(dp(16), dp(8), dp(16), 0);
        // Positions chosen on the seek bar go straight to the player.
        addSeekBar(progress, position -> player.seekTo2(position));
        root.addView(progress);

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, dp(8), 0, dp(8));
        TextView previous = text("⏮", 26);
        // Index -1 from the first chapter is wrapped to the last one by playChapter.
        previous.setOnClickListener(v -> playChapter(player.getIndex() - 1));
        playView = text("▶", 30);
        playView.setPadding(dp(32), 0, dp(32), 0);
        playView.setOnClickListener(v -> togglePlay());
        TextView next = text("⏭", 26);
        // Past the last chapter, playChapter wraps the index to 0.
        next.setOnClickListener(v -> playChapter(player.getIndex() + 1));
        controls.addView(previous);
        controls.addView(playView);
        controls.addView(next);
        root.addView(controls);

        // Left empty here; bindCurrent fills it from the player's playlist.
        chapterList = addScrollList(root, dp(16));
        return root;
    }

    public final void loadAlbum() {
        showMessage("加载中…");
        // Both the sequence number and the album id are captured now, so a later load or id change
        // cannot mix into this request.
        final int request = ++requestSeq;
        final String id = albumId;
        ZanzanApiClient.getInstance().fetchAudioPlay(id, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    // Drops the result if the page is going away or a newer loadAlbum has started
                    // since.
                    if (isFinishing() || isDestroyed() || request != requestSeq) return;
                    AlbumResponse.AlbumData album = data instanceof AlbumResponse ? ((AlbumResponse) data).getData() : null;
                    // A null album, or null or empty chapters, shows the empty message and leaves
                    // the player untouched.
                    if (album == null || album.getAlbum() == null
                            || album.getChapters() == null || album.getChapters().isEmpty()) {
                        showMessage("暂时没有可播放的章节");
                        return;
                    }
                    onAlbumLoaded(album);
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    // A failure from an outdated request leaves the message alone.
                    if (!isFinishing() && request == requestSeq) showMessage("加载失败，请检查网络后重试");
                });
            }
        });
    }

    public final void onAlbumLoaded(AlbumResponse.AlbumData album) {
        hideMessage();
        Intent intent = getIntent();
        // In continue mode the saved record for this album and the resume episode decides where to
        // start; otherwise playback starts at the requested episode.
        if (intent.getBooleanExtra(ZzWorldActivity.EXTRA_CONTINUE, false)) {
            // Not incremented, so only a later loadAlbum invalidates the record callback.
            final int request = requestSeq;
            ProfileStore.getInstance(this).loadRecordWithRetry(ProfileStore.currentSession(), ProfileStore.CONTENT_AUDIO,
                    albumId,
                    getIntent().getIntExtra(ZzWorldActivity.EXTRA_RESUME_EPISODE, 0), record -> runOnUiThread(() -> {
                        if (!isFinishing() && request == requestSeq) resumeFrom(album, record);
                    }));
            return;
        }
        int index = indexOfChapter(album.getChapters(), intent.getIntExtra(ZzWorldActivity.EXTRA_EPISODE, 0));
        // An episode that is absent or not found gives -1, which Math.max turns into the first
        // chapter.
        startAlbum(album, Math.max(0, index), 0);
    }

    public final void resumeFrom(AlbumResponse.AlbumData album, PlayHistoryDatabase.HistoryItem record) {
        // With no usable record, or one marked finished, the album restarts from its first chapter
        // at 0 ms.
        if (record == null || !record.hasContentId() || record.finished == 1) {
            startAlbum(album, 0, 0);
            return;
        }
        int index = indexOfChapter(album.getChapters(), record.chapterIndex);
        // Seconds become milliseconds, with negatives clamped: a record at chapter no 3 (index 2)
        // and 95 s starts index 2 at 95000 ms; an unknown chapter number falls back to index 0.
        startAlbum(album, Math.max(0, index), Math.max(0, record.positionSec) * 1000);
    }

    public final void startAlbum(AlbumResponse.AlbumData album, int index, int positionMs) {
        player.playFromPosition(album.getAlbum(), album.getChapters(), index, positionMs);
        // Redraws before checkBlocked so the list already shows the new current chapter when any
        // prompt appears.
        bindCurrent();
        checkBlocked(index);
    }

    /**
     * Matches on the chapter's no field and returns the first hit; a null list or no match gives
     * -1.
     */
    public static int indexOfChapter(List<AlbumResponse.ChapterInfo> chapters, int no) {
        if (chapters == null) return -1;
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).no == no) return i;
        }
        return -1;
    }

    public final void playChapter(int index) {
        List<AlbumResponse.ChapterInfo> chapters = player.getPlaylist();
        if (chapters.isEmpty()) return;
        // Wraps around the playlist: with 10 chapters, -1 becomes 9, 10 becomes 0, and indexes in
        // range stay unchanged.
        int target = index < 0 ? chapters.size() - 1 : index >= chapters.size() ? 0 : index;
        player.skipToIndex(target);
        // Runs after the skip so the message or VIP prompt reflects the chapter just chosen.
        checkBlocked(target);
    }

    /** 缓存正在播放的这一章，键与 AudioPlayer 读缓存时相同；会员章节不下载。 */
    public final void downloadCurrent() {
        AlbumResponse.AlbumInfo album = player.getAlbum();
        AlbumResponse.ChapterInfo track = player.getCurrentTrack();
        // Nothing is cached when no album or track is loaded or when the player reports the
        // current index as not playable.
        if (album == null || track == null || !player.isPlayable(player.getIndex())) return;
        // The cache key uses the track number from the player, not the list index.
        int no = player.getTrackNumber(player.getIndex());
        MediaCache.startCache(this, MediaCache.buildEpisodeKey(ProfileStore.CONTENT_AUDIO, album.albumId, no),
                ProfileStore.CONTENT_AUDIO, album.albumId, no, album.title, album.coverUrl, track.audioUrl,
                track.lrcUrl, this::showCacheResult);
    }

    public final void togglePlay() {
        player.togglePlayPause();
        // The guard's sleep message, if any, is shown after every toggle, and updateState then
        // refreshes the button from the player's real state.
        String sleep = ViewingGuard.getSleepMessage();
        if (sleep != null) showMessage(sleep);
        updateState();
    }

    /** AudioPlayer 不会播放受限章节；这里说明原因：休息时段，或需要开通会员。 */
    public final void checkBlocked(int index) {
        // The rest-time message takes priority over the VIP prompt and leaves any existing message
        // in place of hiding it.
        String sleep = ViewingGuard.getSleepMessage();
        if (sleep != null) {
            showMessage(sleep);
            return;
        }
        if (player.isPlayable(index)) {
            hideMessage();
            return;
        }
        // An already visible VIP dialog is reused rather than stacked.
        if (vipDialog != null && vipDialog.isShowing()) return;
        vipDialog = showVipRequired();
    }

    public final void bindCurrent() {
        AlbumResponse.AlbumInfo album = player.getAlbum();
        if (album != null) {
            titleView.setText(album.title == null ? "" : album.title);
            if (!TextUtils.isEmpty(album.coverUrl)) Glide.with(this).load(album.coverUrl).into(coverView);
        }
        // The whole list is rebuilt on each call, which is how the highlighted row follows track
        // changes.
        chapterList.removeAllViews();
        List<AlbumResponse.ChapterInfo> chapters = player.getPlaylist();
        for (int i = 0; i < chapters.size(); i++) {
            AlbumResponse.ChapterInfo chapter = chapters.get(i);
            // The lock mark only changes the label; whether a chapter plays is decided by
            // player.isPlayable.
            boolean locked = chapter.isFree != 1 && !MockVipManager.isVip();
            TextView row = text(String.format(Locale.ROOT, "%s%d. %s", locked ? "🔒 " : "",
                    chapter.no, chapter.title == null ? "" : chapter.title), 15);
            row.setPadding(0, dp(10), 0, dp(10));
            // The current chapter's row gets the green color; the others use the page text color.
            row.setTextColor(i == player.getIndex() ? 0xFF53773A : 0xFF664325);
            // A final copy of the loop index is captured by each row's listener.
            final int index = i;
            row.setOnClickListener(v -> playChapter(index));
            chapterList.addView(row);
        }
        updateState();
    }

    public final void updateState() {
        AlbumResponse.ChapterInfo track = player.getCurrentTrack();
        // Shows an empty title when there is no current track or it has no title.
        chapterView.setText(track == null ? "" : track.title == null ? "" : track.title);
        playView.setText(player.isPlaying() ? "❚❚" : "▶");
        updateProgress();
    }

    public final void updateProgress() {
        // Negative position or duration values are shown as 0.
        showProgress(Math.max(0, player.getPosition()), Math.max(0, player.getDuration()));
    }

    @Override
    public void onTrackChanged(int position) {
        // A track change rebuilds the list so the highlight moves.
        bindCurrent();
    }

    @Override
    public void onPrepared() {
        updateState();
    }

    @Override
    public void onStateChanged() {
        updateState();
    }

    @Override
    public void onNextTrack(int position) {
        // Handled like onTrackChanged, by rebuilding the list and state.
        bindCurrent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so callbacks and ticks reach the page only while
        // it is visible.
        player.addListener(this);
        handler.post(ticker);
        // Refreshes at once, since the player may have changed state while the page was stopped.
        updateState();
    }

    @Override
    protected void onStop() {
        // Removing the ticker before the listener stops further progress polling as the page
        // leaves view.
        handler.removeCallbacks(ticker);
        player.removeListener(this);
        super.onStop();
    }
}
