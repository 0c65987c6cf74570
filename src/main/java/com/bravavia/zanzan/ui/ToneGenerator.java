/*
 * Builds sine-tone note sequences as 16-bit mono PCM and plays them through a static AudioTrack.
 * The path runs from play, to synthesize, to playWave. A bad sequence becomes an empty wave, which
 * playWave rejects. playWave first stops any current sound, then stores the callback, requests
 * transient audio focus and starts the track. It then polls the playback head on the main looper
 * every 40 ms. finish is the single exit: it clears the pause flag set through AttachTracker,
 * cancels polling, releases the track and abandons focus, and only then reports success or failure
 * to the stored callback. A negative focus change stops playback.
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

public final class ToneGenerator implements EnsembleWorkshopView.SoundPlayer {
    public static final int SAMPLE_RATE = 22050;
    public static final double[] NOTE_FREQUENCIES = {261.6256, 293.6648, 329.6276, 391.9954, 440.0};
    public static final int[] NOTE_DURATIONS_MS = {500, 333, 250};
    public static final int[] TIMEOUTS_MS = {2000, 4000, 6000};

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    public final AudioManager.OnAudioFocusChangeListener focusListener = focus -> { if (focus < 0) stop(); };
    public AudioTrack track;
    public Consumer<Boolean> completion;
    public Runnable progressTask;

    public ToneGenerator(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Builds a mono 16-bit waveform for the given note sequence. */
    public static short[] synthesize(int[] notes, int[] lengths, int[] amplitudes) {
        // Each note is followed by a silent gap of a quarter of its length.
        if (notes.length == 0 || notes.length > 24
            || lengths.length != notes.length
            || amplitudes.length != notes.length) {
            throw new IllegalArgumentException("sequence");
        }
        // Each note reserves its length plus a quarter for silence, using integer division: 400 ms
        // gives 500 * 22050 / 1000 = 11025 samples, and 150 ms gives 187 ms, or 4123 samples.
        int total = 0;
        for (int index = 0; index < notes.length; index++) {
            if (notes[index] < 0 || notes[index] >= NOTE_FREQUENCIES.length
                || lengths[index] < 150 || lengths[index] > 600
                || amplitudes[index] < 1 || amplitudes[index] > 6000) {
                throw new IllegalArgumentException("sound range");
            }
            total += (lengths[index] + lengths[index] / 4) * SAMPLE_RATE / 1000;
        }
        // The array starts zeroed, so the gaps after each note stay silent.
        short[] wave = new short[total];
        int offset = 0;
        for (int note = 0; note < notes.length; note++) {
            int samples = lengths[note] * SAMPLE_RATE / 1000;
            for (int index = 0; index < samples; index++) {
                // The amplitude ramps up over the first 396.9 samples (18 ms) and down over the
                // last 771.75 samples (35 ms), which softens each note's start and end.
                double fade = Math.min(1, Math.min(index / 396.9, (samples - index) / 771.7500000000001));
                // Amplitudes are capped at 6000, well inside the short range, so the cast cannot
                // wrap.
                double value = amplitudes[note] * fade
                    * Math.sin(2 * Math.PI * NOTE_FREQUENCIES[notes[note]] * index / SAMPLE_RATE);
                wave[offset + index] = (short) value;
            }
            // The offset advances by the same amount added to total, so the notes fill the array
            // exactly.
            offset += (lengths[note] + lengths[note] / 4) * SAMPLE_RATE / 1000;
        }
        return wave;
    }

    @Override
    public void play(int[] notes, int[] lengths, int[] amplitudes, Consumer<Boolean> callback) {
        short[] wave;
        try {
            wave = synthesize(notes, lengths, amplitudes);
        } catch (RuntimeException invalid) {
            // An invalid sequence plays nothing, and playWave reports false for it.
            wave = new short[0];
        }
        playWave(wave, callback);
    }

    /** Plays a mono 16-bit wave at SAMPLE_RATE. The callback gets true only when all of it has played. */
    public void playWave(short[] wave, Consumer<Boolean> callback) {
        // stop calls finish(false), so any earlier callback receives false before the new one is
        // stored.
        stop();
        completion = callback;
        AttachTracker.setPaused(this, true);
        try {
            // Zero volume, a muted stream or denied focus all end at once with false, like an
            // empty wave.
            if (wave.length == 0 || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                || audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finish(false);
                return;
            }
            // In static mode the buffer must hold the whole wave, at 2 bytes per 16-bit sample.
            track = new AudioTrack.Builder()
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
                .setBufferSizeInBytes(wave.length * 2)
                .build();
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED
                || track.write(wave, 0, wave.length) != wave.length
                || track.getState() != AudioTrack.STATE_INITIALIZED) {
                finish(false);
                return;
            }
            // Polls check the captured track against the field, so a poll left from an earlier
            // playback does nothing once a newer track replaces it.
            AudioTrack current = track;
            // The deadline is the wave's duration plus 2 s; 11025 samples give 500 ms + 2000 ms.
            long timeout = SystemClock.elapsedRealtime() + wave.length * 1000L / SAMPLE_RATE + 2000L;
            progressTask = () -> {
                // Polls until the whole buffer has played or the deadline has passed.
                if (track == current) {
                    try {
                        // The head position counts frames, and for mono audio one frame is one
                        // sample.
                        if (current.getPlaybackHeadPosition() >= wave.length) {
                            finish(true);
                        } else if (SystemClock.elapsedRealtime() >= timeout) {
                            finish(false);
                        } else {
                            handler.postDelayed(progressTask, 40);
                        }
                    } catch (RuntimeException error) {
                        finish(false);
                    }
                }
            };
            current.play();
            handler.postDelayed(progressTask, 40);
        } catch (RuntimeException ignored) {
            finish(false);
        }
    }

    public final void finish(boolean success) {
        AttachTracker.setPaused(this, false);
        Consumer<Boolean> callback = completion;
        // The callback is cleared before cleanup, so a second finish call, such as from stop,
        // invokes it only once.
        completion = null;
        if (progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        progressTask = null;
        if (track != null) {
            try {
                // stop may throw if the track never started playing; release still runs
                // afterwards.
                track.stop();
            } catch (IllegalStateException ignored) {
            }
            track.release();
            track = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        if (callback != null) {
            // The callback runs last, after the track is released, so it can start another
            // playback at once.
            callback.accept(success);
        }
    }

    @Override
    public void stop() {
        finish(false);
    }
}
