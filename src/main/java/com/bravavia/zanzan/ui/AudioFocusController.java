/*
 * Requests transient media audio focus through a strategy chosen by API level, and runs the
 * supplied callback on the main thread when that focus is lost. Each requestFocus first releases
 * any earlier request, then builds a listener that captures the current generation. Because
 * release always increments the generation, a loss callback from a superseded or released request
 * finds a different value and does nothing. The strategy, listener and generation are mutable
 * state shared by requestFocus, release and the posted runnables.
 */
package com.bravavia.zanzan.ui;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

/** Holds media audio focus and runs a callback when that focus is lost. */
public final class AudioFocusController {

    /**
     * Both implementations below return false from request and skip abandon when the AudioManager
     * is null.
     */
    public interface FocusStrategy {
        /** @return true when media focus is granted. */
        boolean request();

        void abandon();
    }

    public final AudioManager audioManager;
    public final int contentType;
    public final Runnable onFocusLost;
    /**
     * Loss runnables are posted here, and the Oreo request also delivers focus changes on this
     * handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FocusStrategy strategy;
    public AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * A posted loss runnable calls onFocusLost only while this still equals the value captured
     * when its request was made.
     */
    public long generation;

    /**
     * Creates a focus owner for the given content type.
     *
     * @param contentType AudioAttributes content type to request.
     * @param onFocusLost run on the main thread when focus is lost.
     */
    public AudioFocusController(AudioManager audioManager, int contentType, Runnable onFocusLost) {
        this.audioManager = audioManager;
        this.contentType = contentType;
        this.onFocusLost = onFocusLost;
    }

    /** Releases focus and keeps stale listener callbacks from reaching later requests. */
    public void release() {
        // Incrementing before clearing makes any runnable already posted by the old listener see a
        // new generation and skip the callback.
        generation++;
        // The fields are cleared before abandon runs, so they are already reset even if abandon
        // throws.
        FocusStrategy current = strategy;
        strategy = null;
        focusListener = null;
        if (current != null) {
            current.abandon();
        }
    }

    /** @return whether AudioManager granted this request. */
    public boolean requestFocus() {
        // Calling requestFocus twice abandons the first request; with generation n beforehand, the
        // new listener captures n+1.
        release();
        long requestedGeneration = generation;
        focusListener = focusChange -> {
            // Focus gains are zero or positive. Every negative change, including transient and
            // duck losses, reaches the callback.
            if (focusChange >= 0) {
                return;
            }
            handler.post(() -> {
                // The strategy check covers a release that happened after the post.
                if (requestedGeneration == generation && strategy != null) {
                    onFocusLost.run();
                }
            });
        };
        strategy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new OreoFocusStrategy(
                audioManager, contentType, focusListener, handler)
                : new LegacyFocusStrategy(audioManager, focusListener);
        try {
            if (strategy.request()) {
                return true;
            }
            // A denied request is released at once, so its unused listener can never trigger
            // onFocusLost.
            release();
            return false;
        } catch (RuntimeException exception) {
            // The same cleanup runs before rethrowing, so no half-set strategy remains.
            release();
            throw exception;
        }
    }

    @RequiresApi(26)
    public static final class OreoFocusStrategy implements FocusStrategy {
        public final AudioManager audioManager;
        public final AudioFocusRequest focusRequest;

        /** Builds the focus request once for later request and abandon calls. */
        public OreoFocusStrategy(
                AudioManager audioManager,
                int contentType,
                AudioManager.OnAudioFocusChangeListener focusListener,
                Handler handler) {
            this.audioManager = audioManager;
            // The request asks for transient gain with media usage and the caller's content type.
            // Its listener runs on the given handler.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(contentType)
                            .build())
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean request() {
            return audioManager != null && audioManager.requestAudioFocus(focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void abandon() {
            if (audioManager != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        }
    }

    public static final class LegacyFocusStrategy implements FocusStrategy {
        public final AudioManager audioManager;
        public final AudioManager.OnAudioFocusChangeListener focusListener;

        /** Keeps the matching listener for devices below API 26. */
        public LegacyFocusStrategy(
                AudioManager audioManager, AudioManager.OnAudioFocusChangeListener focusListener) {
            this.audioManager = audioManager;
            this.focusListener = focusListener;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean request() {
            // The legacy path identifies the request by stream and listener, so contentType plays
            // no part here.
            return audioManager != null && audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void abandon() {
            if (audioManager != null) {
                // Abandoning needs the same listener instance that was passed to requestFocus.
                audioManager.abandonAudioFocus(focusListener);
            }
        }
    }
}
