/*
 * Hosts the home screen's world fragment and a floating audio bar that mirrors the global
 * AudioPlayer singleton, which this activity listens to only between onStart and onStop. Player
 * callbacks go through refreshPlayerBar, which moves to the main thread, hides the bar when the
 * "gdn_set_float_audio" preference is off or there is no playlist or album, and otherwise updates
 * the play state and, on track changes, rebinds the cover through Glide. A cover-key tag on the
 * bar drops late image results. dispatchTouchEvent hides the bar once a drag passes the touch
 * slop, and hideBarRunnable brings it back 600 ms after the finger lifts. onResume routes deep
 * links, sends a throttled heartbeat that can force logout, and refreshes the bar; onPostResume
 * may show the feedback-group dialog once remote config has loaded.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.ConfigDataMan;
import com.bravavia.zanzan.data.DataSyncManager;
import com.bravavia.zanzan.data.KickStatusResponse;
import com.bravavia.zanzan.data.LoopMetricsReporter;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import app.audio.AudioPlayer;
import app.audio.Notifier;
import dagger.hilt.android.AndroidEntryPoint;
import deeplink.DeepLinkRouter;
import home.HomeViewModel;
import javax.inject.Inject;
import login.UserProfileMan;
import login.LoginManager;
import app.push.AppMessageHandler;
import app.push.AppNotificationClickHandler;
import app.push.umeng.RegisterCallback;
import app.push.umeng.UmengPushManager;

import org.jetbrains.annotations.NotNull;

import androidx.media3.common.util.UnstableApi;

/**
 * 首页容器页。
 * <p>
 * 承载主 Fragment，并管理底部全局浮动音频条的轻量交互动画。
 */
@OptIn(markerClass = UnstableApi.class)
@AndroidEntryPoint
public class ZzHomeActivity extends HiltBaseActivity implements AudioPlayer.PlaybackListener {
    /**
     * Keys read from ConfigDataMan by showFeedbackGroupIfEnabled; the dialog appears only when the
     * enabled key holds exactly 1.
     */
    private static final String FEEDBACK_GROUP_ENABLED_KEY = "home_feedback_group_enabled";
    private static final String FEEDBACK_QQ_GROUP_KEY = "feedback_qq_group";
    private static final String FEEDBACK_WX_GROUP_KEY = "feedback_wx_group";
    private static final String FEEDBACK_WECHAT_ID_KEY = "home_feedback_group_wechat_id";
    /**
     * Delay between ACTION_UP or ACTION_CANCEL and the run of hideBarRunnable, which re-shows the
     * bar hidden during the gesture.
     */
    private static final long IDLE_HIDE_DELAY_MS = 600L;

    @Inject
    AppMessageHandler appMsgHandler;

    @Inject
    AppNotificationClickHandler appNotificationClickHandler;
    /**
     * Wall-clock time of the last heartbeat request. Starting at 0 lets the first resume with a
     * logged-in user send one at once.
     */
    private long lastHeartbeatTime = 0;
    /**
     * Main-looper handler that only posts and removes hideBarRunnable, so removeCallbacks always
     * targets the same queue.
     */
    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private HomeViewModel homeViewModel;
    private AudioPlayer playbackController;
    private ZzAudioPlayerBarController audioPlayerBar;
    /**
     * Scaled touch slop in pixels, read in onCreate and compared on each axis during ACTION_MOVE.
     */
    private int touchSlop;
    private float touchDownX;
    private float touchDownY;
    /**
     * Becomes true once per gesture, when movement first passes the slop, so hideAnimated is tried
     * at most once per drag.
     */
    private boolean touchMoved;
    /**
     * True while the bar was hidden by a drag and is waiting to be restored. It is set from
     * hideAnimated's result and cleared by cancelAutoHide, by the completion runnable handed to
     * showAnimated, or when showAnimated does not animate.
     */
    private boolean floatingBarShown;
    /**
     * Guards against overlapping config fetches; both fetch callbacks reset it on the UI thread.
     */
    private boolean feedbackGroupRequested = false;
    /**
     * Static handle to the live instance. onDestroy clears it only if it still points here, so an
     * older instance's destroy cannot null a newer one.
     */
    public static ZzHomeActivity currentInstance;
    /**
     * Posted 600 ms after a gesture ends. It restores the bar only if floatingBarShown is still
     * true, meaning no pause, resume or new touch cancelled the restore in the meantime.
     */
    private final Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (floatingBarShown) {
                syncAudioBar(true);
            }
        }
    };

    /**
     * 初始化首页容器与浮动播放条，并注册推送。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_home);
        // After recreation the FragmentManager has already restored the fragment, so replacing it
        // again would create a second ZzWorldFragment.
        if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ZzWorldFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ZzWorldFragment())
                    .commit();
        }
        playbackController = AudioPlayer.getInstance(this);
        audioPlayerBar = findViewById(R.id.audio_player_bar);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        if (audioPlayerBar != null) {
            // The bar starts hidden with the logo cover until player state is known in onResume or
            // a player callback.
            audioPlayerBar.setAlbumCover(R.drawable.zz_brand_zanzan_logo);
            audioPlayerBar.hideImmediately();
        }
        currentInstance = this;
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        // Runs after homeViewModel is assigned, because the push success callback writes the
        // device token into it.
        registerPushToken();
    }
    @Override
    protected void onStart() {
        super.onStart();
        AudioPlayer controller = playbackController;
        if (controller != null) {
            controller.addListener(this);
        }
    }

    /**
     * 全局播放状态变化时刷新音频条。
     */
    @Override
    public void onStateChanged() {
        // State changes keep the current cover; only the play state is refreshed.
        refreshPlayerBar(false);
    }

    /**
     * 全局曲目变化时刷新封面与播放条。
     */
    @Override
    public void onTrackChanged(int mediaType) {
        // A track change passes true so bindCoverImage runs; its key check skips the reload when
        // album id and cover URL are unchanged.
        refreshPlayerBar(true);
    }

    @Override
    protected void onStop() {
        AudioPlayer controller = playbackController;
        if (controller != null) {
            controller.removeListener(this);
        }
        super.onStop();
    }

    /**
     * 交由 Notifier 处理。
     */
    @Override
    public void onNextTrack(int mediaType) {
        Notifier.notifyListener(this, mediaType);
    }

    /**
     * 构造播放条绑定键，避免同名专辑在不同封面下复用错误封面。
     */
    private String getTrackKey(AlbumResponse.AlbumInfo info) {
        // Nulls become empty strings and a newline joins the parts. Album "a1" with cover "u"
        // gives "a1\nu", so the same album id with a new cover URL yields a different key.
        String albumId = info.albumId == null ? "" : info.albumId;
        String coverUrl = info.coverUrl == null ? "" : info.coverUrl;
        return albumId + "\n" + coverUrl;
    }

    /**
     * 判断当前异步结果是否仍属于正在显示的曲目。
     */
    private boolean isPlayingTrack(String trackKey) {
        // Called from Glide callbacks that may arrive after the activity is finishing or the track
        // has changed; any of these cases rejects the result.
        if (isFinishing() || isDestroyed() || audioPlayerBar == null || playbackController == null) {
            return false;
        }
        if (!SuperDataMan.getPref("gdn_set_float_audio", true) || !playbackController.hasPlaylist()) {
            return false;
        }
        // The tag holds the key of the latest bindCoverImage call. A mismatch means a newer bind
        // started after this load.
        if (!trackKey.equals(audioPlayerBar.getTag(R.id.tag_cover_url))) {
            return false;
        }
        AlbumResponse.AlbumInfo current = playbackController.getAlbum();
        return current != null && trackKey.equals(getTrackKey(current));
    }

    /**
     * 校验登录态是否已被服务端踢下线。
     */
    private void sendHeartbeat() {
        String userId = SessionManager.getUserId();
        // Without a logged-in user id no device check is made.
        if (userId == null || userId.length() == 0) return;
        long now = System.currentTimeMillis();
        // Throttles checks to one per 15000 ms. A resume at t=0 s sends, one at t=10 s is skipped,
        // and one at t=16 s sends again.
        if (now - lastHeartbeatTime < 15000) return;
        lastHeartbeatTime = now;
        ZanzanApiClient.getInstance().checkDevice(userId, SessionManager.getDeviceId(),
            new HttpModuleHandleListener() {
                @Override
                public void onComplete(Object requestTag, Object data) {
                    // The reply can arrive after the activity started finishing; forcing logout
                    // then would start a second login screen.
                    if (isFinishing()) return;
                    if (data instanceof KickStatusResponse && ((KickStatusResponse) data).kicked) {
                        forceLogout();
                    }
                }
                @Override
                public void onFail(Object requestTag, String errorMsg) {
                    // Network error — do not logout
                }
            });
    }

    private void forceLogout() {
        // The session is read before the player is released and is passed to syncRecord before the
        // profile and login state are cleared. Any exception is swallowed so the user is still
        // sent to login.
        try {
            ProfileStore.Session currentSession = ProfileStore.currentSession();
            AudioPlayer.getInstance(this).releaseAll();
            ProfileStore.getInstance(this).syncRecord(currentSession);
            UserProfileMan.getInstance().saveUserInfo(null);
            LoginManager.getInstance().logout();
            SessionManager.clearSession();
            DataSyncManager.getInstance().clearCursors(this);
        } catch (Exception ignored) { }
        Toast.makeText(this, "本设备已被下线，请重新登录", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, ZzLoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to a logged-out
        // home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending restore so hideBarRunnable cannot run against this destroyed
        // activity's views.
        cancelAutoHide();
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        cancelAutoHide();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Posting to the content view defers the dialog check until after the current
            // main-thread message, once resume has finished.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    showFeedbackGroupIfEnabled();
                }
            });
        }
    }

    @Override
    public void onPrepared() {
        // Preparation refreshes only the play state; the cover is left unchanged.
        refreshPlayerBar(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatches getIntent() on every resume, not only on first launch.
        DeepLinkRouter.dispatch(this, getIntent());
        VipExpiryHelper.showExpiryPromptIfNeeded(this);
        LoopMetricsReporter.reportClickOnce(this, "home_ready");
        ProfileStore.getInstance(this).syncCurrentSession();
        // Clears any gesture or restore state left from before the pause before the bar is
        // refreshed.
        cancelAutoHide();
        sendHeartbeat();
        refreshAudioBar();
    }

    /**
     * 按当前播放状态刷新浮动音频条。
     */
    public void refreshAudioBar() {
        syncAudioBar(false);
    }

    /**
     * 立即隐藏浮动音频条。
     */
    public void hideAudioBar() {
        if (audioPlayerBar != null) {
            audioPlayerBar.hideImmediately();
        }
    }

    /**
     * 按播放状态显示或隐藏音频条，并绑定封面。
     * @param delayed 为 true 时以动画方式重新显示。
     */
    private void syncAudioBar(boolean delayed) {
        if (audioPlayerBar == null) {
            return;
        }
        // The same three conditions as in refreshPlayerBar and isPlayingTrack; any failing one
        // hides the bar at once and drops pending restores.
        if (!SuperDataMan.getPref("gdn_set_float_audio", true)
                || playbackController == null
                || !playbackController.hasPlaylist()) {
            cancelAutoHide();
            audioPlayerBar.hideImmediately();
            return;
        }
        AlbumResponse.AlbumInfo current = playbackController.getAlbum();
        if (current == null) {
            cancelAutoHide();
            audioPlayerBar.hideImmediately();
            return;
        }
        // The true path comes from hideBarRunnable. If showAnimated returns false, no animation
        // will run its completion runnable, so the flag is cleared here and the bar is shown
        // directly.
        if (delayed) {
            boolean showing = audioPlayerBar.showAnimated(new Runnable() {
                @Override
                public void run() {
                    floatingBarShown = false;
                }
            });
            if (!showing) {
                floatingBarShown = false;
                audioPlayerBar.showBar();
            }
        } else {
            // Direct refreshes cancel any drag-driven hide and show the bar immediately.
            cancelAutoHide();
            audioPlayerBar.showBar();
        }
        audioPlayerBar.updateState(playbackController.isPlaying(),
                playbackController.isPlayingNow());
        // Called on every sync; the key check in bindCoverImage keeps an unchanged cover from
        // reloading.
        bindCoverImage(current);
    }

    /**
     * 同步音频条的播放状态。
     * @param playing 是否正在播放。
     */
    public void setPlayingState(boolean playing) {
        if (audioPlayerBar != null) {
            audioPlayerBar.setPlaying(playing);
        }
    }

    /**
     * 以资源图设置封面并显示音频条。
     * @param resId 封面资源 id。
     */
    public void setAlbumCoverResource(int resId) {
        if (audioPlayerBar != null) {
            audioPlayerBar.setAlbumCover(resId);
            audioPlayerBar.showBar();
        }
    }

    /**
     * 以位图设置封面并显示音频条。
     * @param bitmap 封面位图，为空时不处理。
     */
    public void setAlbumCoverBitmap(Bitmap bitmap) {
        if (audioPlayerBar != null && bitmap != null) {
            audioPlayerBar.setAlbumCover(bitmap);
            audioPlayerBar.showBar();
        }
    }

    /**
     * 滑动超过阈值时收起浮动音频条，抬手或取消后延时恢复。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A null event is passed straight to the superclass without touching gesture state.
        if (event == null) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture cancels a restore still pending from the previous one.
                mainHandler2.removeCallbacks(hideBarRunnable);
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchMoved = false;
                // If the previous drag's restore was still pending, the bar stays hidden.
                // floatingBarShown stays true, so this gesture's ACTION_UP schedules the restore
                // again.
                if (floatingBarShown && audioPlayerBar != null) {
                    audioPlayerBar.hideAnimated();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchMoved) {
                    float dx = Math.abs(event.getX() - touchDownX);
                    float dy = Math.abs(event.getY() - touchDownY);
                    // Either axis passing the slop counts as a drag. With a slop of 24 px, dx=10
                    // and dy=30 marks the gesture as moved.
                    if (dx > touchSlop || dy > touchSlop) {
                        touchMoved = true;
                        if (!floatingBarShown && audioPlayerBar != null) {
                            // Stores whether hiding actually started; only then will
                            // scheduleAutoHide post a restore.
                            floatingBarShown = audioPlayerBar.hideAnimated();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The event reaches child views first, and the restore is scheduled afterwards for
        // ACTION_UP and ACTION_CANCEL.
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scheduleAutoHide();
        }
        return handled;
    }

    /**
     * 取消待执行的恢复任务并复位触摸状态。
     */
    private void cancelAutoHide() {
        // Used on pause, destroy and resume, and whenever the bar is force-hidden, so no restore
        // fires and the next gesture starts clean.
        mainHandler2.removeCallbacks(hideBarRunnable);
        resetTouchState();
        floatingBarShown = false;
    }

    /**
     * 安排稍后执行的逻辑。
     */
    private void scheduleAutoHide() {
        resetTouchState();
        // If this gesture never hid the bar, there is nothing to restore.
        if (!floatingBarShown) {
            return;
        }
        // Removing first ensures at most one restore is pending, timed from the latest lift.
        mainHandler2.removeCallbacks(hideBarRunnable);
        mainHandler2.postDelayed(hideBarRunnable, IDLE_HIDE_DELAY_MS);
    }

    /**
     * 复位触摸状态。
     */
    private void resetTouchState() {
        touchDownX = 0f;
        touchDownY = 0f;
        touchMoved = false;
    }

    /**
     * 按远端配置提示用户加入反馈群，配置未加载时先拉取。
     */
    private void showFeedbackGroupIfEnabled() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The dialog itself tracks whether it was already shown today, so it appears at most once
        // a day.
        if (ZzFeedbackGroupDialog.isFeedbackShownToday()) {
            return;
        }
        ConfigDataMan configDataMan = ConfigDataMan.getInstance();
        // When config is missing, this returns and lets the fetch callback call this method again.
        if (!configDataMan.isLoaded()) {
            fetchFeedbackConfig(configDataMan);
            return;
        }
        if (configDataMan.getInt(FEEDBACK_GROUP_ENABLED_KEY, 0) != 1) {
            return;
        }
        // The QQ group and WeChat id fall back to string resources, and the WX group falls back to
        // an empty string.
        String qqGroup = configDataMan.getConfig(
                FEEDBACK_QQ_GROUP_KEY, getString(R.string.home_feedback_group_number));
        String wxGroup = configDataMan.getConfig(FEEDBACK_WX_GROUP_KEY, "");
        String wechatId = configDataMan.getConfig(
                FEEDBACK_WECHAT_ID_KEY, getString(R.string.home_feedback_group_wechat_id_default));
        ZzFeedbackGroupDialog.showForToday(getSupportFragmentManager(), qqGroup, wxGroup, wechatId);
    }

    /**
     * 配置未加载时异步拉取，返回后在主页重新判断。
     *
     * @param configDataMan 全局配置数据
     */
    private void fetchFeedbackConfig(ConfigDataMan configDataMan) {
        if (feedbackGroupRequested) {
            return;
        }
        feedbackGroupRequested = true;
        configDataMan.fetchConfigs(new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object requestTag, Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedbackGroupRequested = false;
                        // Re-checks isLoaded before retrying, so a fetch that completes without
                        // loading config does not start an endless chain of fetches.
                        if (ConfigDataMan.getInstance().isLoaded()) {
                            showFeedbackGroupIfEnabled();
                        }
                    }
                });
            }

            @Override
            public void onFail(Object requestTag, String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedbackGroupRequested = false;
                    }
                });
            }
        });
    }

    private void registerPushToken() {
        // On success the token is saved to preferences, logged, and handed to the view model.
        // Failure is only logged.
        UmengPushManager.init(UserConfig.CHANNEL, appMsgHandler, appNotificationClickHandler, new RegisterCallback() {
            @Override
            public void onSuccess(@NotNull String deviceToken) {
                SuperDataMan.saveAdSdkPref("deviceToken", deviceToken);
                Log.d("deviceToken", deviceToken);
                homeViewModel.setDeviceToken(deviceToken);

            }

            @Override
            public void onFailure(@NotNull String s, @NotNull String s1) {
                Log.e("deviceToken", "push register failed: errCode=" + s + ", errDesc=" + s1);
            }
        });
    }

    private void refreshPlayerBar(boolean refreshCover) {
        // Player callbacks may arrive off the main thread. The call reposts itself with the same
        // flag and returns, so view work below always runs on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPlayerBar(refreshCover);
                }
            });
            return;
        }
        if (isFinishing() || isDestroyed() || audioPlayerBar == null || playbackController == null) {
            return;
        }
        boolean enabled = SuperDataMan.getPref("gdn_set_float_audio", true);
        AlbumResponse.AlbumInfo current = playbackController.getAlbum();
        if (!enabled || !playbackController.hasPlaylist() || current == null) {
            cancelAutoHide();
            audioPlayerBar.hideImmediately();
            return;
        }
        // Only a GONE bar is re-shown here; any other visibility is left to the gesture and
        // animation logic.
        if (audioPlayerBar.getVisibility() == View.GONE) {
            audioPlayerBar.showBar();
        }
        audioPlayerBar.updateState(playbackController.isPlaying(), playbackController.isPlayingNow());
        if (refreshCover) {
            bindCoverImage(current);
        }
    }

    private void bindCoverImage(AlbumResponse.AlbumInfo current) {
        if (current == null || audioPlayerBar == null) {
            return;
        }
        final String trackKey = getTrackKey(current);
        // The same key means this cover is already shown or loading, so no second request is made.
        if (trackKey.equals(audioPlayerBar.getTag(R.id.tag_cover_url))) {
            return;
        }
        // The key is stored before the request starts, so the async callbacks can detect whether a
        // newer track has replaced it.
        audioPlayerBar.setTag(R.id.tag_cover_url, trackKey);
        // The logo is shown while loading and stays when the cover URL is null or empty.
        audioPlayerBar.setAlbumCover(R.drawable.zz_brand_zanzan_logo);
        if (current.coverUrl == null || current.coverUrl.length() == 0) {
            return;
        }
        // Glide.with(this) ties the request to this activity's lifecycle. The error and
        // placeholder drawables are given to the target's callbacks, and this target ignores both.
        Glide.with(this)
                .asBitmap()
                .load(current.coverUrl)
                .error(R.drawable.zz_cover_default_story)
                .placeholder(R.drawable.zz_cover_default_story)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {
                        // A bitmap from an outdated request is dropped, so it cannot overwrite the
                        // current track's cover.
                        if (isPlayingTrack(trackKey)) {
                            audioPlayerBar.setAlbumCover(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure the bar returns to the logo, not the story default passed to
                        // error(), and only if this track is still current.
                        if (isPlayingTrack(trackKey)) {
                            audioPlayerBar.setAlbumCover(R.drawable.zz_brand_zanzan_logo);
                        }
                    }
                });
    }
}
