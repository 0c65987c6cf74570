package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.DramaDetailResponse;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.HttpModuleHandleListener;

import app.audio.PlayerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 短剧/视频播放页：按集播放，每集播放前检查免费/会员与家长观看限制；一集播完进入闯关问答。
 */
public class ZzPlayerActivity extends ZzPlaybackActivity {
    public static final int REQUEST_CHALLENGE = 931;
    private static final long TICK_MS = 500L;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService loader = Executors.newSingleThreadExecutor();
    public ExoPlayer player;
    public String dramaId;
    public String title;
    public String coverUrl;
    public String currentUrl;
    public List<DramaDetailResponse.Episode> episodes = new ArrayList<>();
    public int currentIndex = -1;
    public int sessionCounter;
    public ParsedText subtitleTrack = ParsedText.EMPTY;
    public boolean favorited;
    public boolean favoriteBusy;
    public int favoriteSeq;
    public long unsavedPlayMs;

    public TextView favoriteView;
    public TextView subtitleView;
    public TextView playView;
    public SurfaceView surfaceView;
    public LinearLayout episodeList;

    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            onTick();
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    public ZzPlayerActivity() {
        super(Color.WHITE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        dramaId = intent.getStringExtra("dramaId");
        title = intent.getStringExtra("title");
        favorited = intent.getBooleanExtra("favorited", false);
        setContentView(buildPage());
        applyStatusBarPadding(findViewById(android.R.id.content));
        player = PlayerFactory.createPlaybackPlayer(this, "VideoPlay");
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) onEpisodeEnded();
                updateControls();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateControls();
            }
        });
        if (TextUtils.isEmpty(dramaId)) {
            showMessage("没有找到这部短剧");
            return;
        }
        ViewingGuard.refreshConfig(this::loadDetail);
    }

    public final View buildPage() {
        LinearLayout root = pageRoot(Color.BLACK);
        LinearLayout bar = topBar(TextUtils.isEmpty(title) ? "" : title, dp(12));
        favoriteView = text("", 15);
        favoriteView.setOnClickListener(v -> toggleFavorite());
        bar.addView(favoriteView);
        addDownloadAction(bar, this::downloadCurrent);
        root.addView(bar);

        FrameLayout stage = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        stage.addView(surfaceView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        subtitleView = text("", 16);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        FrameLayout.LayoutParams sub = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        sub.bottomMargin = dp(10);
        stage.addView(subtitleView, sub);
        messageView = text("", 15);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackgroundColor(0xCC000000);
        messageView.setVisibility(View.GONE);
        stage.addView(messageView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        int width = getResources().getDisplayMetrics().widthPixels;
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, width * 9 / 16));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(12), dp(6), dp(12), dp(6));
        playView = text("▶", 20);
        playView.setOnClickListener(v -> togglePlay());
        controls.addView(playView);
        addSeekBar(controls, position -> {
            if (player != null) player.seekTo(position);
        });
        root.addView(controls);

        episodeList = addScrollList(root, dp(12));
        updateFavoriteView();
        return root;
    }

    public final void loadDetail() {
        showMessage("加载中…");
        final int session = ++sessionCounter;
        ZanzanApiClient.getInstance().fetchDramaDetail(dramaId, true, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || session != sessionCounter) return;
                    if (!(data instanceof DramaDetailResponse)
                            || ((DramaDetailResponse) data).episodes == null
                            || ((DramaDetailResponse) data).episodes.isEmpty()) {
                        showMessage("暂时没有可播放的剧集");
                        return;
                    }
                    onDetailLoaded((DramaDetailResponse) data);
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (!isFinishing() && session == sessionCounter) showMessage("加载失败，请检查网络后重试");
                });
            }
        });
    }

    public final void onDetailLoaded(DramaDetailResponse detail) {
        episodes = new ArrayList<>(detail.episodes);
        if (detail.drama != null) {
            if (TextUtils.isEmpty(title)) title = detail.drama.title;
            coverUrl = detail.drama.coverUrl;
        }
        titleView.setText(title == null ? "" : title);
        bindEpisodes();
        requestFavoriteStatus();
        if (getIntent().getBooleanExtra(ZzWorldActivity.EXTRA_CONTINUE, false)) {
            ProfileStore.getInstance(this).loadRecordWithRetry(ProfileStore.currentSession(),
                    ProfileStore.CONTENT_DRAMA, dramaId,
                    getIntent().getIntExtra(ZzWorldActivity.EXTRA_RESUME_EPISODE, 0), record -> runOnUiThread(() -> resumeFrom(record)));
            return;
        }
        int episode = getIntent().getIntExtra(ZzWorldActivity.EXTRA_EPISODE, 0);
        playEpisode(Math.max(0, indexOfEpisode(episode)), 0);
    }

    public final void resumeFrom(PlayHistoryDatabase.HistoryItem record) {
        if (isFinishing() || isDestroyed()) return;
        if (record == null || !record.hasContentId() || record.finished == 1) {
            playEpisode(0, 0);
            return;
        }
        playEpisode(Math.max(0, indexOfEpisode(record.chapterIndex)), Math.max(0, record.positionSec) * 1000);
    }

    public final int indexOfEpisode(int epNo) {
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).epNo == epNo) return i;
        }
        return -1;
    }

    public final boolean isFree(DramaDetailResponse.Episode episode) {
        return episode.isFree == 1 || MockVipManager.isVip();
    }

    public final void bindEpisodes() {
        episodeList.removeAllViews();
        for (int i = 0; i < episodes.size(); i++) {
            DramaDetailResponse.Episode episode = episodes.get(i);
            String name = episode.title == null ? "" : episode.title;
            TextView row = text(String.format(Locale.ROOT, "%s第%d集  %s", isFree(episode) ? "" : "🔒 ",
                    episode.epNo, name), 15);
            row.setPadding(0, dp(10), 0, dp(10));
            row.setTextColor(i == currentIndex ? 0xFFFFC857 : Color.WHITE);
            final int index = i;
            row.setOnClickListener(v -> {
                saveProgress(false);
                playEpisode(index, 0);
            });
            episodeList.addView(row);
        }
    }

    /** 每集开播前都检查：非免费集需要会员，家长设置的休息时段与每日时长也要放行。 */
    public final void playEpisode(int index, int positionMs) {
        if (index < 0 || index >= episodes.size()) return;
        DramaDetailResponse.Episode episode = episodes.get(index);
        if (!isFree(episode)) {
            player.pause();
            showVipRequired();
            return;
        }
        String guard = ViewingGuard.getGuardMessage(this, Math.max(0, episode.duration) / 60);
        if (guard != null) {
            player.pause();
            showMessage(guard);
            return;
        }
        currentIndex = index;
        sessionCounter++;
        subtitleTrack = ParsedText.EMPTY;
        setSubtitleText(this, "");
        String cached = MediaCache.getCachedPath(this,
                MediaCache.buildEpisodeKey(ProfileStore.CONTENT_DRAMA, dramaId, episode.epNo));
        currentUrl = cached != null ? cached : episode.videoUrl;
        if (TextUtils.isEmpty(currentUrl)) {
            showMessage("这一集暂时无法播放");
            return;
        }
        hideMessage();
        player.setMediaItem(MediaItem.fromUri(currentUrl));
        player.prepare();
        if (positionMs > 0) player.seekTo(positionMs);
        player.play();
        if (!TextUtils.isEmpty(episode.subtitleUrl)) {
            loader.execute(new TextLoader(this, episode.subtitleUrl, sessionCounter, index));
        }
        bindEpisodes();
        mainHandler.removeCallbacks(ticker);
        mainHandler.post(ticker);
    }

    /** 缓存正在播放的这一集；只有通过会员检查开播的集才会成为当前集。 */
    public final void downloadCurrent() {
        if (currentIndex < 0 || currentIndex >= episodes.size() || !isFree(episodes.get(currentIndex))) return;
        DramaDetailResponse.Episode episode = episodes.get(currentIndex);
        MediaCache.startCache(this, MediaCache.buildEpisodeKey(ProfileStore.CONTENT_DRAMA, dramaId, episode.epNo),
                ProfileStore.CONTENT_DRAMA, dramaId, episode.epNo, title, coverUrl, episode.videoUrl,
                episode.subtitleUrl, this::showCacheResult);
    }

    public final void togglePlay() {
        if (currentIndex < 0) return;
        if (player.isPlaying()) {
            player.pause();
            saveProgress(false);
        } else {
            String guard = ViewingGuard.getGuardMessage(this, 0);
            if (guard != null) {
                showMessage(guard);
                return;
            }
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
        updateControls();
    }

    public final void onTick() {
        if (player == null) return;
        long position = player.getCurrentPosition();
        if (player.isPlaying()) {
            unsavedPlayMs += TICK_MS;
            if (unsavedPlayMs >= 1000L) {
                ViewingGuard.addPlayedSeconds(this, unsavedPlayMs / 1000L);
                unsavedPlayMs %= 1000L;
                String guard = ViewingGuard.getGuardMessage(this, 0);
                if (guard != null) {
                    player.pause();
                    saveProgress(false);
                    showMessage(guard);
                }
            }
        }
        updateSubtitleFor(this, (int) position);
        updateControls();
    }

    public final void updateControls() {
        if (player == null || playView == null) return;
        playView.setText(player.isPlaying() ? "❚❚" : "▶");
        showProgress(Math.max(0L, player.getCurrentPosition()), Math.max(0L, player.getDuration()));
    }

    public final void onEpisodeEnded() {
        saveProgress(true);
        boolean hasNext = currentIndex + 1 < episodes.size();
        startActivityForResult(ZzPlayerChallengeActivity.createIntent(this, hasNext), REQUEST_CHALLENGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHALLENGE || resultCode != RESULT_OK || data == null) return;
        String action = data.getStringExtra(ZzPlayerChallengeActivity.EXTRA_CHALLENGE_RESULT_ACTION);
        if (ZzPlayerChallengeActivity.ACTION_CONTINUE_NEXT.equals(action)) {
            playEpisode(currentIndex + 1, 0);
        } else if (ZzPlayerChallengeActivity.ACTION_GO_HOME.equals(action)) {
            startActivity(new Intent(this, ZzHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    public final void saveProgress(boolean completed) {
        if (player == null || currentIndex < 0 || currentIndex >= episodes.size()) return;
        DramaDetailResponse.Episode episode = episodes.get(currentIndex);
        int duration = (int) Math.max(0L, player.getDuration() / 1000L);
        int position = completed ? duration : (int) Math.max(0L, player.getCurrentPosition() / 1000L);
        ProfileStore store = ProfileStore.getInstance(this);
        ProfileStore.Session session = ProfileStore.currentSession();
        store.saveRecord(session, ProfileStore.CONTENT_DRAMA, dramaId, title, coverUrl, episode.epNo,
                position, duration > 0 ? duration : episode.duration, completed);
        store.syncRecord(session);
    }

    // ---- 收藏 ----

    public final void updateFavoriteView() {
        favoriteView.setText(favorited ? "★ 已收藏" : "☆ 收藏");
        favoriteView.setEnabled(!favoriteBusy);
    }

    public final void requestFavoriteStatus() {
        String babyId = SessionManager.getBabyId();
        if (SessionManager.getUserId().isEmpty() || TextUtils.isEmpty(babyId)) return;
        int seq = ++favoriteSeq;
        ZanzanApiClient.getInstance().checkFavorite(babyId, ProfileStore.CONTENT_DRAMA, dramaId,
                new FavoriteStatusListener(this, seq, dramaId, currentUrl));
    }

    public final void toggleFavorite() {
        if (favoriteBusy || TextUtils.isEmpty(dramaId)) return;
        String babyId = SessionManager.getBabyId();
        if (SessionManager.getUserId().isEmpty() || TextUtils.isEmpty(babyId)) {
            Toast.makeText(this, "登录后才能收藏哦", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, ZzLoginActivity.class));
            return;
        }
        setPlayerEnabledFor(this, true);
        int seq = ++favoriteSeq;
        ZanzanApiClient.getInstance().setFavorite(babyId, ProfileStore.CONTENT_DRAMA, dramaId, !favorited,
                new FavoriteUpdateListener(this, seq, dramaId, currentUrl, favorited));
    }

    public void showFavoriteResult(boolean success) {
        Toast.makeText(this, !success ? "操作失败，请稍后再试" : favorited ? "已收藏" : "已取消收藏",
                Toast.LENGTH_SHORT).show();
    }

    // ---- 供收藏与字幕回调使用的访问方法 ----

    public static boolean isSameRequestFor(ZzPlayerActivity activity, int seq, String key, String url) {
        return !activity.isFinishing() && seq == activity.favoriteSeq
                && TextUtils.equals(key, activity.dramaId);
    }

    public static void setFavoritedFor(ZzPlayerActivity activity, boolean value) {
        activity.favorited = value;
        activity.updateFavoriteView();
    }

    /** 收藏请求进行中时锁住收藏按钮。 */
    public static void setPlayerEnabledFor(ZzPlayerActivity activity, boolean busy) {
        activity.favoriteBusy = busy;
        activity.updateFavoriteView();
    }

    /** 读取字幕文本；跟随最多 3 次重定向，失败返回 null。 */
    public static String fetchUrlContentFor(ZzPlayerActivity activity, String url, int redirects) {
        HttpURLConnection connection = null;
        try {
            connection = network.HttpConnections.openConnection(url);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && redirects < 3) {
                String location = connection.getHeaderField("Location");
                if (location == null) return null;
                return fetchUrlContentFor(activity, new URL(new URL(url), location).toString(), redirects + 1);
            }
            if (code < 200 || code >= 300) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static Handler getMainHandler(ZzPlayerActivity activity) {
        return activity.mainHandler;
    }

    public static int getSessionCounter(ZzPlayerActivity activity) {
        return activity.sessionCounter;
    }

    public static int getCurrentIndex(ZzPlayerActivity activity) {
        return activity.currentIndex;
    }

    public static void setSubtitleTrack(ZzPlayerActivity activity, ParsedText track) {
        activity.subtitleTrack = track == null ? ParsedText.EMPTY : track;
    }

    public static void setSubtitleText(ZzPlayerActivity activity, String text) {
        activity.subtitleView.setText(text);
    }

    public static ExoPlayer getPlayer(ZzPlayerActivity activity) {
        return activity.player;
    }

    public static void updateSubtitleFor(ZzPlayerActivity activity, int positionMs) {
        String text = activity.subtitleTrack.textAt(positionMs);
        if (!TextUtils.equals(text, activity.subtitleView.getText())) activity.subtitleView.setText(text);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        saveProgress(false);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loader.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
