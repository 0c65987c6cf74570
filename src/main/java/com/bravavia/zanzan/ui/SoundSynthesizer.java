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

/** Plays a prepared mono 16-bit clip at 22050 Hz and reports once whether it played through. */
public final class SoundSynthesizer {
    public static final int SAMPLE_RATE = 22050;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    /** Any focus loss (negative codes) ends playback and reports false. */
    public final AudioManager.OnAudioFocusChangeListener focusListener = focus -> { if (focus < 0) stop(); };
    public AudioTrack track;
    public Consumer<Boolean> completion;
    public Runnable progressTask;
    public int length;

    public SoundSynthesizer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** A 40 ms wooden click: a 1200 Hz tone decaying to silence. */
    public static short[] createClickSamples() {
        short[] click = new short[40 * SAMPLE_RATE / 1000];
        for (int i = 0; i < click.length; i++) {
            double decay = 1 - (double) i / click.length;
            click[i] = (short) (7000 * decay * decay * Math.sin(2 * Math.PI * 1200 * i / SAMPLE_RATE));
        }
        return click;
    }

    /** A 300 ms note of the pentatonic scale from C5 (index clamped to 0..4), fading out. */
    public static short[] createNoteSamples(int note) {
        double[] scale = {523.25, 587.33, 659.25, 783.99, 880.0};
        double hz = scale[Math.max(0, Math.min(scale.length - 1, note))];
        short[] samples = new short[300 * SAMPLE_RATE / 1000];
        for (int i = 0; i < samples.length; i++) {
            double decay = 1 - (double) i / samples.length;
            samples[i] = (short) (6000 * decay * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        }
        return samples;
    }

    public void play(short[] samples, Consumer<Boolean> callback) {
        // An earlier clip is ended first; its callback receives false before the new one is stored.
        stop();
        completion = callback;
        length = samples.length;
        AttachTracker.setPaused(this, true);
        try {
            if (samples.length == 0 || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                    || audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                    || audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finish(false);
                return;
            }
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * 2)
                    .build();
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED
                    || track.write(samples, 0, samples.length) != samples.length
                    || track.getState() != AudioTrack.STATE_INITIALIZED) {
                finish(false);
                return;
            }
            AudioTrack current = track;
            // The clip's own length plus 2 s; a clip still unfinished by then counts as failed.
            long timeout = SystemClock.elapsedRealtime() + samples.length * 1000L / SAMPLE_RATE + 2000L;
            progressTask = () -> {
                if (track != current) return;
                try {
                    if (current.getPlaybackHeadPosition() >= samples.length) finish(true);
                    else if (SystemClock.elapsedRealtime() >= timeout) finish(false);
                    else handler.postDelayed(progressTask, 40);
                } catch (RuntimeException error) {
                    finish(false);
                }
            };
            current.play();
            handler.postDelayed(progressTask, 40);
        } catch (RuntimeException ignored) {
            finish(false);
        }
    }

    /** Share of the current clip played so far, 0 without a clip. */
    public float getProgress() {
        AudioTrack current = track;
        if (current == null || length == 0) return 0f;
        try {
            return Math.min(1f, current.getPlaybackHeadPosition() / (float) length);
        } catch (RuntimeException error) {
            return 0f;
        }
    }

    public void stop() { finish(false); }

    /** Every path ends here: stops polling, releases the track, gives up focus and reports once. */
    public void finish(boolean success) {
        AttachTracker.setPaused(this, false);
        Consumer<Boolean> callback = completion;
        completion = null;
        if (progressTask != null) handler.removeCallbacks(progressTask);
        progressTask = null;
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
                // stop throws if the track never started; release must still run.
            }
            track.release();
            track = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        if (callback != null) callback.accept(success);
    }
}
