/*
 * Shows one lesson from the serialized "lesson" extra: its goal, its points, a button that plays
 * the video inline, and a done mark. playVideo checks VIP for non-free lessons, then
 * ViewingGuard's limits, then the URL. It creates one player lazily, whose listener logs each
 * playing stretch to ViewingGuard and reports completion when playback ends. reportDone calls
 * completeLesson at most once at a time, and a failure re-arms it.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.CourseLesson;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ViewingGuard;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.HttpModuleHandleListener;

import app.audio.PlayerFactory;

/**
 * 课时详情：学习目标和要点；课时视频在会员（或免费课时）与家长观看限制都允许时播放，
 * 看完后记为学完。
 */
public class ZzLessonDetailActivity extends ZzBaseActivity {
    public CourseLesson lesson;
    public String courseId;
    public ExoPlayer player;
    public SurfaceView surface;
    public TextView stateView;
    /**
     * True while a completion request is in flight or after one has succeeded, which blocks
     * duplicate calls.
     */
    public boolean reported;
    /**
     * The elapsedRealtime value when the current playing stretch began, or 0 when no stretch is
     * open.
     */
    private long playStartedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseId = getIntent().getStringExtra("courseId");
        Object extra = getIntent().getSerializableExtra("lesson");
        // A missing or wrongly typed extra leaves lesson null; onCreate then stops after the
        // not-found message.
        lesson = extra instanceof CourseLesson ? (CourseLesson) extra : null;
        LinearLayout list = ZzHomeMoreActivity.buildListPage(this,
                lesson == null || lesson.title == null ? "课时" : lesson.title);
        stateView = (TextView) list.getChildAt(0);
        if (lesson == null) {
            stateView.setText("没有找到这个课时");
            return;
        }
        surface = new SurfaceView(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The video area is 16:9 at the full screen width: 1080 px wide gives 9720 / 16 = 607 px
        // high in integer division.
        list.addView(surface, new LinearLayout.LayoutParams(MATCH_PARENT, width * 9 / 16));
        // The video area stays hidden until playVideo passes all its checks.
        surface.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(lesson.goal)) list.addView(ZzHomeMoreActivity.text(this, "学习目标：" + lesson.goal, 15));
        if (!TextUtils.isEmpty(lesson.points)) list.addView(ZzHomeMoreActivity.text(this, "要点：" + lesson.points, 15));
        TextView play = ZzHomeMoreActivity.text(this, "▶ 观看课时视频", 17);
        play.setPadding(0, ZzHomeMoreActivity.dp(this, 12), 0, ZzHomeMoreActivity.dp(this, 12));
        play.setOnClickListener(v -> playVideo());
        list.addView(play);
        stateView.setText(lesson.done ? "已学完" : "");
    }

    /** 免费课时或会员才能看；家长设置的休息时段与每日时长同样生效。 */
    public final void playVideo() {
        if (lesson.isFree != 1 && !MockVipManager.isVip()) {
            showVipRequired();
            return;
        }
        // The duration is divided by 60 before the check (330 becomes 5), and negative durations
        // count as 0. A non-null result is shown and blocks playback.
        String guard = ViewingGuard.getGuardMessage(this, Math.max(0, lesson.duration) / 60);
        if (guard != null) {
            stateView.setText(guard);
            return;
        }
        if (TextUtils.isEmpty(lesson.videoUrl)) {
            stateView.setText("这个课时暂时没有视频");
            return;
        }
        // The player is built once. Later taps reuse it and set the same URL again, which starts
        // it from the beginning.
        if (player == null) {
            player = PlayerFactory.createPlaybackPlayer(this, "LessonPlay");
            player.setVideoSurfaceView(surface);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) reportDone();
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Each start stamps the time, and each stop, pause or end passes the elapsed
                    // time to addWatched.
                    if (isPlaying) playStartedAt = SystemClock.elapsedRealtime();
                    else addWatched();
                }
            });
        }
        surface.setVisibility(View.VISIBLE);
        player.setMediaItem(MediaItem.fromUri(lesson.videoUrl));
        player.prepare();
        player.play();
    }

    public final void reportDone() {
        // Logs any open stretch first. addWatched clears the stamp, so a following isPlaying=false
        // call adds nothing twice.
        addWatched();
        // Skips if a report is done or in flight, if the lesson is already done, or if there is no
        // course id to report against.
        if (reported || lesson.done || TextUtils.isEmpty(courseId)) return;
        reported = true;
        ZanzanApiClient.getInstance().completeLesson(SessionManager.getBabyId(), courseId, lesson.lessonId, 0,
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object key, Object data) {
                        runOnUiThread(() -> {
                            if (isFinishing()) return;
                            boolean ok = data instanceof ApiResponse
                                    && (((ApiResponse) data).code == 0 || ((ApiResponse) data).code == 200);
                            if (ok) lesson.done = true;
                            else reported = false;
                            stateView.setText(ok ? "已学完" : "");
                        });
                    }

                    @Override
                    public void onFail(Object key, String message) {
                        runOnUiThread(() -> {
                            reported = false;
                            if (!isFinishing()) Toast.makeText(ZzLessonDetailActivity.this, "学习记录保存失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void addWatched() {
        if (playStartedAt <= 0L) return;
        // Counts whole seconds, so 95.8 s becomes 95, with negative spans clamped to 0. Clearing
        // the stamp afterwards closes the stretch.
        ViewingGuard.addPlayedSeconds(this, Math.max(0L, (SystemClock.elapsedRealtime() - playStartedAt) / 1000L));
        playStartedAt = 0L;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing a playing player also fires onIsPlayingChanged(false), so leaving the page logs
        // the watched time.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
