/*
 * Plays a short sequence of notes, chosen by index from NOTE_FREQUENCIES, by synthesizing 16-bit
 * mono PCM and loading it into a static AudioTrack. checkSteps quietly fails with false when music
 * is muted, audio focus is refused or the track cannot be filled. Otherwise a main-thread task
 * polls every 32 ms until the whole buffer has played (true), or until mute, the deadline or a
 * stop ends it (false). Every exit goes through release(), which frees the track and focus and
 * calls the pending callback at most once.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

public final class TonePlayer implements GameScreen.StepCallback {
    public static final int SAMPLE_RATE = 22_050;
    public static final int NOTE_MS = 360;
    public static final int MAX_LEVEL = 100;
    public static final double[] NOTE_FREQUENCIES = {
            261.6256, 293.6648, 329.6276, 391.9954, 440.0
    };
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    public AudioTrack track;
    public Runnable progressTask;
    public Consumer<Boolean> onFinished;
    /**
     * Loss values of audio focus are negative, so any loss, whether transient or permanent, ends
     * playback with false.
     */
    public final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange < 0) stop();
    };

    public TonePlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void checkSteps(int[] pitches, Consumer<Boolean> onFinished) {
        // Starting a new sequence first reports false to any callback that is still pending.
        stop();
        this.onFinished = onFinished;
        AttachTracker.setPaused(this, true);
        try {
            if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC) || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                release(false);
                return;
            }
            int focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                release(false);
                return;
            }
            final short[] samples = synthesize(pitches);
            final AudioTrack current = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * 2)
                    .build();
            track = current;
            if (current.getState() == AudioTrack.STATE_UNINITIALIZED
                    || current.write(samples, 0, samples.length) != samples.length
                    || current.getState() != AudioTrack.STATE_INITIALIZED) {
                release(false);
                return;
            }
            current.play();
            // Deadline is the nominal length plus 2.5 s of grace. For 3 notes that is 30 429
            // samples, 30 429 × 1000 / 22 050 = 1 380 ms, giving a deadline 3 880 ms ahead.
            final long deadline = SystemClock.uptimeMillis()
                    + samples.length * 1000L / SAMPLE_RATE + 2_500;
            progressTask = new Runnable() {
                @Override public void run() {
                    // A task left over from an earlier track, or one that runs after release,
                    // finds a different track or a null callback and stops.
                    if (track != current || TonePlayer.this.onFinished == null) return;
                    try {
                        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                                || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                            release(false);
                        } else if ((current.getPlaybackHeadPosition() & 0xffffffffL) >= samples.length) {
                            release(true);
                        } else if (SystemClock.uptimeMillis() < deadline && current.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            handler.postDelayed(this, 32);
                        } else {
                            release(false);
                        }
                    } catch (RuntimeException ignored) {
                        release(false);
                    }
                }
            };
            handler.postDelayed(progressTask, 32);
        } catch (RuntimeException ignored) {
            release(false);
        }
    }

    @Override
    public void stop() {
        release(false);
    }

    /**
     * The callback is detached before cleanup and invoked last, so a callback that starts new
     * playback begins with a freed track and released focus.
     */
    public final void release(boolean finished) {
        AttachTracker.setPaused(this, false);
        Consumer<Boolean> done = onFinished;
        onFinished = null;
        if (progressTask != null) handler.removeCallbacks(progressTask);
        progressTask = null;
        if (track != null) {
            try { track.stop(); } catch (IllegalStateException ignored) {}
            track.release();
            track = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        if (done != null) done.accept(finished);
    }

    public static short[] synthesize(int[] pitches) {
        // 22 050 × 360 / 1000 gives 7 938 tone frames, so the remaining 2 205 frames of each slot
        // stay zero.
        int frames = SAMPLE_RATE * NOTE_MS / 1000;
        // each note slot holds the tone followed by a short silence
        int slot = 10143;
        short[] samples = new short[pitches.length * slot];
        for (int noteIndex = 0; noteIndex < pitches.length; noteIndex++) {
            // An out-of-range index throws here; checkSteps catches this as a RuntimeException and
            // reports false.
            if (pitches[noteIndex] < 0 || pitches[noteIndex] >= NOTE_FREQUENCIES.length) {
                throw new IllegalArgumentException("pitch");
            }
            for (int frame = 0; frame < frames; frame++) {
                // The linear fade-in reaches full level near frame 397, the fade-out covers about
                // the last 772 frames, and the middle is capped at 1.
                double envelope = Math.min(1.0, Math.min(frame / 396.9,
                        (frames - frame) / 771.7500000000001));
                double phase = 2 * Math.PI * NOTE_FREQUENCIES[pitches[noteIndex]]
                        * frame / SAMPLE_RATE;
                // Peak amplitude is 6 200 of the 32 767 short range; phase restarts at zero for
                // each note.
                samples[noteIndex * slot + frame] = (short) (envelope * 6200.0 * Math.sin(phase));
            }
        }
        return samples;
    }
}
