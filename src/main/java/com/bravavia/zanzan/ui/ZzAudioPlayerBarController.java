/*
 * Builds a floating audio bar in code around an inflated layout and keeps it in step with the
 * shared AudioPlayer instance. Play/pause taps go to the player and are then read back through
 * syncFromPlayer, which sets the pause or play icon from isPlaying and the cover spin from active.
 * Showing and hiding go through showAnimated, hideAnimated, hideImmediately and showBar, which
 * share isHidden and animToken so that a fade's end action is ignored once a newer transition has
 * started. A stored preference, switched off by the long-press close button, stops the bar from
 * being shown.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import app.audio.AudioPlayer;

import androidx.media3.common.util.UnstableApi;

/**
 * 悬浮底栏音频播放控制器。
 * 管理封面圆形裁切、旋转动画、关闭按钮、播放/暂停图标。
 */
@OptIn(markerClass = UnstableApi.class)
public class ZzAudioPlayerBarController extends LinearLayout {

    public ImageView coverView;
    public ImageView playPauseView;
    public TextView closeButton;
    public Animation rotateAnimation;
    /**
     * Drives only the play/pause icon.
     */
    public boolean isPlaying = false;
    /**
     * Drives only the cover rotation, kept separate from isPlaying.
     */
    public boolean active = false;
    /**
     * True only after hideAnimated; hideImmediately clears it, so after that only showBar brings
     * the bar back from GONE.
     */
    public boolean isHidden = false;
    public static final long ANIM_DURATION = 200;
    /**
     * Each show or hide increments this, and fade end actions run only if their captured value
     * still matches.
     */
    public int animToken = 0;
    public PlayPauseListener playPauseListener;
    public AudioPlayer playerService;

    public interface PlayPauseListener {
        void onPlayPauseChanged(boolean isPlaying);
    }

    public ZzAudioPlayerBarController(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ZzAudioPlayerBarController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ZzAudioPlayerBarController(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Takes the top-left square of side min(width, height), e.g. 200x300 becomes 200x200, and
     * masks it to a circle: the opaque disc is drawn first, then SRC_IN keeps source pixels only
     * where the disc is.
     */
    public final Bitmap circleCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return output;
    }

    public boolean showAnimated(@Nullable Runnable endAction) {
        // Fades in only from the state set by hideAnimated; returns true when a fade was started.
        if (!isHidden) {
            return false;
        }
        // With the floating-bar preference off, the bar is sent to GONE rather than shown.
        if (!SuperDataMan.getPref("gdn_set_float_audio", true)) {
            hideImmediately();
            return false;
        }
        final int token = ++animToken;
        isHidden = false;
        animate().cancel();
        setVisibility(VISIBLE);
        animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION)
                .withEndAction(() -> {
                    // endAction is skipped if another transition has begun since this fade
                    // started.
                    if (token == animToken && !isHidden && endAction != null) {
                        endAction.run();
                    }
                })
                .start();
        return true;
    }

    public boolean hideAnimated() {
        if (getVisibility() == GONE) {
            return false;
        }
        final int token = ++animToken;
        isHidden = true;
        animate().cancel();
        // Already invisible: alpha is set to 0 so a later showAnimated fades up from transparent.
        if (getVisibility() == INVISIBLE) {
            setAlpha(0f);
            return true;
        }
        animate().alpha(0f).setDuration(ANIM_DURATION).withEndAction(() -> {
            // Becomes INVISIBLE rather than GONE, so showAnimated can still bring it back.
            if (token == animToken && isHidden) {
                setVisibility(INVISIBLE);
            }
        }).start();
        return true;
    }

    /**
     * Cancels any running fade and bumps the token so pending end actions do nothing, then leaves
     * the bar GONE at full alpha with the cover still.
     */
    public void hideImmediately() {
        animToken++;
        isHidden = false;
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
        stopRotation();
    }

    public final void initViews(Context context) {
        FrameLayout root = new FrameLayout(context);
        // The layout is inflated into an extra FrameLayout so the close button can be overlaid at
        // its top-end corner.
        LayoutInflater.from(context).inflate(R.layout.zz_audio_player_bar, root, true);

        // ===== 纯 Java 创建的 closeButton =====
        closeButton = new TextView(context);
        closeButton.setText("✕");
        closeButton.setTextSize(12);
        closeButton.setTextColor(0xFF7D8CA7);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackgroundResource(R.drawable.zz_circle_white);
        
        // 22 dp in pixels, e.g. 66 px at density 3.
        int closeSize = (int) (22 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeButton.setLayoutParams(closeParams);
        
        closeButton.setVisibility(GONE);
        root.addView(closeButton);

        // ===== 将 root 添加到自身 =====
        addView(root);
        setBackgroundColor(0x00000000);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // ===== 查找 inflate 出的控件 =====
        coverView = findViewById(R.id.iv_album_cover);
        playPauseView = findViewById(R.id.btn_play_pause);

        // ===== 长按显示关闭按钮，5 秒后自动隐藏 =====
        View.OnLongClickListener longPressListener = v -> {
            closeButton.setVisibility(VISIBLE);
            // Removing the pending task first makes each long press restart the full 5-second
            // timer.
            removeCallbacks(hideCloseTask);
            postDelayed(hideCloseTask, 5000);
            return true;
        };
        
        root.setOnLongClickListener(longPressListener);
        this.setOnLongClickListener(longPressListener);

        closeButton.setOnClickListener(v -> {
            closeButton.setVisibility(GONE);
            // Turning the preference off makes showBar and showAnimated refuse to show the bar
            // afterwards.
            SuperDataMan.savePref("gdn_set_float_audio", false);
            hideImmediately();
            Toast.makeText(getContext(), "悬浮播放已关闭，可在「我的 - 通用设置」中重新开启",
                    Toast.LENGTH_LONG).show();
        });

        playerService = AudioPlayer.getInstance(context);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.zz_rotate_album);
        // Repeats without end, so the cover spins until stopRotation clears the animation.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);

        playPauseView.setOnClickListener(v -> togglePlayback());
        coverView.setOnClickListener(v -> launchPlayer());
    }


    public final Runnable hideCloseTask = new Runnable() {
        @Override
        public void run() {
            if (closeButton != null) {
                closeButton.setVisibility(GONE);
            }
        }
    };

    public boolean isActive() {
        return active;
    }

    public final void launchPlayer() {
        // Opening the player needs both a playlist and an album, because the album's title and id
        // are passed as extras.
        if (!playerService.hasPlaylist() || playerService.getAlbum() == null) {
            Toast.makeText(getContext(), "暂无播放内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(getContext(), ZzAudioPlayerActivity.class);
        intent.putExtra("title", playerService.getAlbum().title);
        intent.putExtra("albumId", playerService.getAlbum().albumId);
        getContext().startActivity(intent);
    }

    public void updateState(boolean isPlaying, boolean active) {
        this.isPlaying = isPlaying;
        this.active = active;
        updatePlayPauseIcon();
        updateRotation();
    }

    public final void updatePlayPauseIcon() {
        if (isPlaying) {
            playPauseView.setImageResource(R.drawable.zz_ic_audio_pause);
        } else {
            playPauseView.setImageResource(R.drawable.zz_ic_audio_play);
        }
    }

    public final void updateRotation() {
        if (active) {
            startRotation();
        } else {
            stopRotation();
        }
    }

    public void showBar() {
        if (!SuperDataMan.getPref("gdn_set_float_audio", true)) {
            return;
        }
        // Bumping the token keeps a pending fade-out from setting the bar INVISIBLE after this
        // immediate show.
        animToken++;
        isHidden = false;
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        syncFromPlayer();
    }

    public final void startRotation() {
        if (coverView == null || rotateAnimation == null) return;
        // Restarts only when this animation is not running on the cover, so repeated syncs don't
        // reset the spin angle.
        if (coverView.getAnimation() != rotateAnimation || rotateAnimation.hasEnded()) {
            coverView.startAnimation(rotateAnimation);
        }
    }

    public final void stopRotation() {
        if (coverView != null) {
            coverView.clearAnimation();
        }
    }

    public final void syncFromPlayer() {
        if (playerService == null) return;
        // Maps the player's isPlaying to the icon flag and isPlayingNow to the rotation flag.
        updateState(playerService.isPlaying(), playerService.isPlayingNow());
    }

    public final void togglePlayback() {
        if (!playerService.hasPlaylist()) {
            Toast.makeText(getContext(), "暂无播放内容", Toast.LENGTH_SHORT).show();
            return;
        }
        playerService.togglePlayPause();
        syncFromPlayer();
        if (playPauseListener != null) {
            // The listener receives the active flag just read back from the player.
            playPauseListener.onPlayPauseChanged(active);
        }
    }

    public void setAlbumCover(int resId) {
        // The brand logo is swapped for the default story cover and shown uncropped.
        if (resId == R.drawable.zz_brand_zanzan_logo) {
            coverView.setImageResource(R.drawable.zz_cover_default_story);
            return;
        }
        // A zero id or an undecodable resource leaves the current cover unchanged.
        if (resId != 0) {
            Bitmap raw = BitmapFactory.decodeResource(getResources(), resId);
            if (raw != null) {
                Bitmap circle = circleCrop(raw);
                coverView.setImageBitmap(circle);
            }
        }
    }

    public void setAlbumCover(Bitmap bitmap) {
        if (bitmap != null) {
            Bitmap circle = circleCrop(bitmap);
            coverView.setImageBitmap(circle);
        }
    }

    public void setOnPlayPauseClickListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    public void setPlaying(boolean isPlaying) {
        // Uses one value for both the icon and the rotation, so they stay in agreement.
        updateState(isPlaying, isPlaying);
    }
}
