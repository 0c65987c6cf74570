/*
 * Plays a list of parts in order. Plain text goes to the text speaker, and "sound:" parts play
 * bundled clips through MediaPlayer while holding transient audio focus. Each run captures a
 * generation token. Every finish increments the generation, so timeouts, gap tasks and listener
 * callbacks from an older run become no-ops. The completion callback runs at most once, with true
 * only after every part has finished.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * 串行播放一个文本或音效事件序列，并用会话序号丢弃过期的 prepared、completion 与 error 回调；
 * 整个序列超过 60 秒未完成即以失败结束。
 */
public final class SoundSequencePlayer implements ExperienceView.SpeechPlayer {
    public final Context appContext;
    public final TranslatorSpeechEngine textSpeaker;
    public final AudioManager audioManager;
    public final AudioFocusController audioFocus;
    /**
     * Timeout and gap tasks are posted on the main looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    public Consumer<Boolean> completionCallback;
    /**
     * Incremented by every finish; a captured token equal to it marks the live run.
     */
    public int generation;
    /**
     * Focus is requested only for sound parts and kept across consecutive sounds; it is released
     * before a text part and on finish.
     */
    public boolean focusHeld;
    public Runnable timeoutTask;
    public Runnable gapTask;

    public SoundSequencePlayer(Context context) {
        appContext = context.getApplicationContext();
        textSpeaker = new TranslatorSpeechEngine(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioFocus = new AudioFocusController(
                audioManager, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, this::stop);
    }

    @Override
    public void speak(List<String> parts, Consumer<Boolean> callback) {
        // The stop hands false to any earlier callback and increments the generation, so the token
        // read next belongs to this run.
        stop();
        int token = generation;
        // Set for the run; finish always clears it.
        AttachTracker.setPaused(this, true);
        completionCallback = callback;
        // A null or empty list, more than 32 parts, no audio manager, or a silent or muted music
        // stream ends the run at once with false.
        if (parts == null || parts.isEmpty() || parts.size() > 32
                || audioManager == null
                || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            finish(false);
            return;
        }
        timeoutTask = () -> {
            if (token == generation) {
                finish(false);
            }
        };
        handler.postDelayed(timeoutTask, 60_000L);
        // The copy keeps the part indices fixed if the caller later changes its list.
        playFrom(new ArrayList<>(parts), 0, token);
    }

    @Override
    public void stop() {
        finish(false);
    }

    @Override
    public void close() {
        stop();
        textSpeaker.close();
    }

    public final void playFrom(List<String> parts, int index, int token) {
        if (token != generation) {
            return;
        }
        // Reaching the end of the list is the only path to success.
        if (index == parts.size()) {
            finish(true);
            return;
        }
        String text = parts.get(index);
        // A blank part aborts the whole sequence.
        if (text == null || text.trim().isEmpty()) {
            finish(false);
            return;
        }
        // Any clip player and focus are released before the text is spoken; the speaker's result
        // goes through advanceIfCurrent.
        if (!text.startsWith("sound:")) {
            releasePlayer();
            releaseFocus();
            textSpeaker.speak(text, ok -> advanceIfCurrent(this, token, parts, index, ok));
            return;
        }
        // Drops the six-character "sound:" prefix; only the listed names are allowed, each read
        // from forest-sounds/<name>.mp3 in the assets.
        String name = text.substring(6);
        if (!Arrays.asList("clock", "bird", "paper", "water", "rain", "dog", "cat", "clap")
                .contains(name)) {
            finish(false);
            return;
        }
        try {
            releasePlayer();
            if (!focusHeld) {
                focusHeld = audioFocus.requestFocus();
            }
            if (!focusHeld) {
                finish(false);
                return;
            }
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            try (AssetFileDescriptor descriptor = appContext.getAssets().openFd(
                    "forest-sounds/" + name + ".mp3")) {
                player.setDataSource(
                        descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            player.setOnPreparedListener(mp -> {
                // The player comparison discards callbacks from a player that has already been
                // released.
                if (token == generation && mp == mediaPlayer) {
                    try {
                        mp.start();
                    } catch (RuntimeException e) {
                        finish(false);
                    }
                }
            });
            player.setOnCompletionListener(mp -> {
                if (token == generation && mp == mediaPlayer) {
                    releasePlayer();
                    // A 350 ms pause separates a clip from the next part; the task is kept so
                    // finish can cancel it.
                    gapTask = () -> {
                        gapTask = null;
                        playFrom(parts, index + 1, token);
                    };
                    handler.postDelayed(gapTask, 350L);
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (token == generation && mp == mediaPlayer) {
                    finish(false);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            if (token == generation) {
                finish(false);
            }
        }
    }

    public static void advanceIfCurrent(
            SoundSequencePlayer player, int token, List<String> parts, int index, Boolean ok) {
        if (token != player.generation) {
            return;
        }
        // A false result from the speaker ends the whole sequence.
        if (ok) {
            player.playFrom(parts, index + 1, token);
        } else {
            player.finish(false);
        }
    }

    /**
     * Order matters here. The generation bump makes pending callbacks stale, and the callback
     * field is cleared before anything else runs, so a second finish delivers nothing. The
     * callback is invoked last, after release, so it may start a new speak.
     */
    public final void finish(boolean ok) {
        AttachTracker.setPaused(this, false);
        generation++;
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (gapTask != null) {
            handler.removeCallbacks(gapTask);
        }
        timeoutTask = null;
        gapTask = null;
        Consumer<Boolean> callback = completionCallback;
        completionCallback = null;
        textSpeaker.stop();
        releasePlayer();
        releaseFocus();
        if (callback != null) {
            callback.accept(ok);
        }
    }

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // Release errors are swallowed, and the field is cleared either way.
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
            }
            mediaPlayer = null;
        }
    }

    public final void releaseFocus() {
        if (focusHeld) {
            focusHeld = false;
            audioFocus.release();
        }
    }
}
