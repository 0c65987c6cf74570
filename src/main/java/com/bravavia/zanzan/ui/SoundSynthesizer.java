package com.bravavia.zanzan.ui;

import android.content.Context;
import android.media.AudioTrack;

import java.util.function.Consumer;

/** Plays a prepared mono 16-bit clip at 22050 Hz and reports once whether it played through. */
public final class SoundSynthesizer {
    public static final int SAMPLE_RATE = ToneGenerator.SAMPLE_RATE;

    /** Plays the clips: ToneGenerator's track, focus and completion handling. */
    public final ToneGenerator tone;
    public int length;

    public SoundSynthesizer(Context context) {
        tone = new ToneGenerator(context);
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
        length = samples.length;
        tone.playWave(samples, callback);
    }

    /** Share of the current clip played so far, 0 without a clip. */
    public float getProgress() {
        AudioTrack current = tone.track;
        if (current == null || length == 0) return 0f;
        try {
            return Math.min(1f, current.getPlaybackHeadPosition() / (float) length);
        } catch (RuntimeException error) {
            return 0f;
        }
    }

    public void stop() { tone.stop(); }
}
