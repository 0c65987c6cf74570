/*
 * Plays packaged MP3 voice clips, locating each one by a SHA-256 name built from the language and
 * the text. startPlayback first stops any current clip. It then checks the music stream volume,
 * opens the asset, requests audio focus and prepares a MediaPlayer asynchronously. Timeout,
 * completion, error and focus loss all end in stop, which bumps generation, releases the player
 * and the focus, and delivers the pending result. The fields generation, mediaPlayer, timeoutTask,
 * onFinished and focusGranted are shared by every callback posted on the main looper.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Consumer;

public final class Translator {
    /**
     * Lookup table from a 4-bit value (0 to 15) to its lowercase hex character.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public final Context appContext;

    public final AudioManager audioManager;

    public final AudioFocusController focusHelper;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Incremented by every stop; callbacks capture it at start and act only while it is unchanged.
     */
    public int generation;

    public MediaPlayer mediaPlayer;

    public Runnable timeoutTask;

    /**
     * Pending result; stop clears it before invoking it, so it fires at most once per playback.
     */
    public Consumer<Boolean> onFinished;

    /**
     * Lets stop release focus only when a request actually succeeded.
     */
    public boolean focusGranted;

    public Translator(Context context) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Focus loss is routed to onFocusLost, which ends playback with a false result.
        focusHelper = new AudioFocusController(audioManager, 1,
                this::onFocusLost);
    }

    /**
     * Returns true only if the asset opens and reports a positive length; any exception, including
     * a missing file, gives false.
     */
    public static boolean hasVoiceAsset(Context context, String text, String language) {
        try (AssetFileDescriptor preflight = LearningPackStore.openAssetFd(context,
                "forest_voice/" + sha256Hex(text, language) + ".mp3")) {
            return preflight.getLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static AudioAttributes buildAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * Hex SHA-256 of the language and the trimmed text; used as the file name
     * of the packaged voice asset under forest_voice/.
     */
    public static String sha256Hex(String text, String language) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((language + "\n" + text.trim()).getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255, which
                // gives "ff"; a 32-byte digest yields 64 characters.
                int value = digest[i] & 0xFF;
                hex[i * 2] = HEX_DIGITS[value >>> 4];
                hex[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
            }
            return new String(hex);
        } catch (Exception e) {
            // A failure to get the digest algorithm surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * No result callback; the outcome is reported only through the two runnables.
     */
    public void playVoice(String text, String language, Runnable onUnavailable, Runnable onSkipped) {
        startPlayback(text, language, null, onUnavailable, onSkipped);
    }

    /**
     * With both runnables empty, the caller learns the outcome only through onFinished, which
     * receives false on skip or failure.
     */
    public void playVoiceWithResult(String text, String language, Consumer<Boolean> onFinished) {
        startPlayback(text, language, onFinished, () -> {
        }, () -> {
        });
    }

    public final void startPlayback(String text, String language, Consumer<Boolean> result,
                                    Runnable onUnavailable, Runnable onSkipped) {
        // Ends any earlier clip, delivering false to its callback, before owner is captured from
        // the incremented generation.
        onFocusLost();
        int owner = generation;
        AttachTracker.setPaused(this, true);
        onFinished = result;
        // Zero or muted volume skips playback: stop(false) reports false to the new callback, then
        // onSkipped runs.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            stop(false);
            onSkipped.run();
            return;
        }
        try (AssetFileDescriptor assetDescriptor = LearningPackStore.openAssetFd(appContext,
                "forest_voice/" + sha256Hex(text, language) + ".mp3")) {
            focusGranted = focusHelper.requestFocus();
            if (!focusGranted) {
                stop(false);
                onSkipped.run();
                return;
            }
            // The monotonic generation makes any delayed callback from an
            // earlier output unable to resume or finish a newer one.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(buildAttributes());
            mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(),
                    assetDescriptor.getStartOffset(), assetDescriptor.getLength());
            mediaPlayer.setOnPreparedListener(player -> {
                if (owner != generation || player != mediaPlayer) return;
                try {
                    player.start();
                    // Timeout is the duration plus 3 s, clamped to 5 s to 180 s; a 1 s clip gets
                    // 5000 ms and a 60 s clip gets 63000 ms.
                    scheduleTimeout(owner, Math.min(180_000,
                            Math.max(5_000, player.getDuration() + 3_000)));
                } catch (RuntimeException e) {
                    stop(false);
                    onUnavailable.run();
                }
            });
            mediaPlayer.setOnCompletionListener(player -> {
                if (owner == generation && player == mediaPlayer) stop(true);
            });
            // Returning true marks the error handled, so MediaPlayer does not also invoke the
            // completion listener.
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                if (owner == generation && player == mediaPlayer) {
                    stop(false);
                    onUnavailable.run();
                }
                return true;
            });
            // Bounds preparation to 15 s; onPrepared replaces this with the playback timeout.
            scheduleTimeout(owner, 15_000);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Reported only if no stop has run since this call began, because such a stop already
            // delivered its result.
            if (owner == generation) {
                stop(false);
                onUnavailable.run();
            }
        }
    }

    public void onFocusLost() {
        stop(false);
    }

    public final void scheduleTimeout(int owner, int milliseconds) {
        // Only one timeout is pending at a time.
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        timeoutTask = () -> {
            if (owner == generation) stop(false);
        };
        mainHandler.postDelayed(timeoutTask, milliseconds);
    }

    public final void stop(boolean success) {
        AttachTracker.setPaused(this, false);
        // Bumping generation first makes callbacks from the player being released ignore
        // themselves.
        generation++;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        timeoutTask = null;
        Consumer<Boolean> callback = onFinished;
        onFinished = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (focusGranted) {
            focusGranted = false;
            focusHelper.release();
        }
        // Invoked last, after all state is cleared, so a callback that starts new playback finds
        // an idle instance.
        if (callback != null) callback.accept(success);
    }

}
