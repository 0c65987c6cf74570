/*
 * Synthesizes a percussion pattern and plays it through a static 16-bit mono AudioTrack, reporting
 * the result once to the supplied callback. playRhythm checks that the music stream is audible,
 * takes transient audio focus, writes the samples and starts playback. It then polls every 32 ms
 * until the play head passes the last sample, the deadline passes, output goes silent or playback
 * stops. Every outcome, including stop() and focus loss, ends in release. release clears the
 * callback before calling it, so the callback gets exactly one result, and it frees the track and
 * focus.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

// Plays a synthesized percussion rhythm through a static AudioTrack and reports the outcome once;
// muted or silent output, lost focus or playback errors complete with false.
public final class PercussionPlayer implements GardenGameView.RhythmPlayer {
    public static final int SAMPLE_RATE = 22050;
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final android.media.AudioManager audioManager;
    /**
     * Negative focus changes are losses, and a loss ends playback with false.
     */
    public final android.media.AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> { if (focusChange < 0) stop(); };
    public android.media.AudioTrack track;
    public Runnable stopTask;
    public java.util.function.Consumer<Boolean> onFinished;

    public PercussionPlayer(Context c) { audioManager = (android.media.AudioManager) c.getSystemService(Context.AUDIO_SERVICE); }

    @Override public void playRhythm(int[] gaps, int unitMs, int variant, java.util.function.Consumer<Boolean> finished) {
        // Ends any running pattern first, so the previous callback gets false before the new one
        // is stored.
        stop();
        onFinished = finished;
        // Paused for this player for the length of playback; release always undoes it.
        AttachTracker.setPaused(this, true);
        try { if (audioManager.isStreamMute(android.media.AudioManager.STREAM_MUSIC)
                || audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0)
                { release(false); return; }
            if (audioManager.requestAudioFocus(focusListener, android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    != android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                release(false); return;
            }
            // Out-of-range arguments throw IllegalArgumentException here, and the outer catch
            // turns that into a false result.
            short[] samples = synthesizePattern(gaps, unitMs, variant);
            track = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.length * 2).build();
            // A short write or a track that never initialized ends with false, not with a silent
            // wait for the deadline.
            if (track.getState() == android.media.AudioTrack.STATE_UNINITIALIZED
                    || track.write(samples, 0, samples.length) != samples.length
                    || track.getState() != android.media.AudioTrack.STATE_INITIALIZED) {
                release(false); return;
            }
            track.play();
            // The captured track lets a poll from an earlier pattern see that the track was
            // replaced or released, and exit without acting.
            final android.media.AudioTrack current = track;
            // For gaps {1,1,1} at 500 ms there are (1500+240)*22050/1000 = 38367 samples. That
            // gives 1739 ms expected, so the deadline is 4239 ms after play.
            long expected = (long) samples.length * 1_000L / SAMPLE_RATE;
            long deadline = android.os.SystemClock.uptimeMillis() + expected + 2_500L;
            // Polls the playback head until all samples are played, the deadline passes or output stops.
            stopTask = new Runnable() { @Override public void run() {
                if (track != current || onFinished == null) return;
                try {
                    if (audioManager.isStreamMute(android.media.AudioManager.STREAM_MUSIC)
                            || audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0) {
                        release(false); return;
                    }
                    // The head position is read as an unsigned 32-bit value, so a wrapped counter
                    // is never negative.
                    if ((current.getPlaybackHeadPosition() & 0xffff_ffffL) >= samples.length) {
                        release(true);
                        return;
                    }
                    if (android.os.SystemClock.uptimeMillis() >= deadline
                            || current.getPlayState() != android.media.AudioTrack.PLAYSTATE_PLAYING) {
                        release(false); return;
                    }
                    // Reschedules itself; it stops only when one of the exits above calls release.
                    handler.postDelayed(this, 32L);
                } catch (RuntimeException ignored) { release(false); }
            } };
            handler.postDelayed(stopTask, 32L);
        } catch (RuntimeException ignored) { release(false); }
    }

    @Override public void stop() { release(false); }

    private void release(boolean success) {
        AttachTracker.setPaused(this, false);
        // Clears the callback before calling it, so a stop() made from inside the callback cannot
        // report a second time.
        var finished = onFinished; onFinished = null;
        if (stopTask != null) { handler.removeCallbacks(stopTask); }
        stopTask = null;
        // stop() can throw IllegalStateException on a track that never initialized; it is ignored
        // so the track is still released.
        if (track != null) { try { track.stop(); } catch (IllegalStateException ignored) {} track.release(); track = null; }
        audioManager.abandonAudioFocus(focusListener);
        if (finished != null) { finished.accept(success); }
    }

    // Renders one decaying two-partial hit at the start and after each gap (gap * unitMs apart),
    // followed by 240 ms of tail.
    public static short[] synthesizePattern(int[] gaps, int unitMs, int tone) {
        // The limits keep the buffer size in int range. At most 12 gaps of 4 at 2000 ms is 96240
        // ms, and 96240 * 22050 = 2,122,092,000, which is below Integer.MAX_VALUE.
        if (unitMs < 200 || unitMs > 2000 || gaps.length > 12 || tone < 0 || tone > 2) {
            throw new IllegalArgumentException("percussion"); }
        int total = 0; for (int gap : gaps) {
            if (gap < 1 || gap > 4) { throw new IllegalArgumentException("gap"); }
            total += gap;
        }
        // The 240 ms tail is longer than the 140 ms hit, so the last hit, which starts at
        // total*unitMs, always fits.
        int count = (total * unitMs + 240) * SAMPLE_RATE / 1_000;
        short[] samples = new short[count]; int cursor = 0;
        // Produces gaps.length + 1 hits: one at time 0, then one after each gap.
        for (int delay = 0; delay <= gaps.length; delay++) {
            // Each hit spans 140 ms, which is 3087 samples. The shortest gap is 200 ms, so hits
            // never overlap.
            int start = cursor * SAMPLE_RATE / 1_000, hit = 140 * SAMPLE_RATE / 1_000;
            for (int i = 0; i < hit; i++) {
                // The envelope ramps up linearly over 4 ms, about 88 samples, then decays as
                // exp(-29 t). The base pitch is 130, 215 or 300 Hz for tones 0 to 2, mixed 0.8
                // with a 0.2 partial at 2.7 times the base.
                double seconds = i / (double) SAMPLE_RATE,
                        volume = Math.min(1, i / (SAMPLE_RATE * .004)) * Math.exp(-seconds * 29),
                        base = (130 + tone * 85) * 2 * Math.PI,
                        wave = Math.sin(base * seconds) * .8 + Math.sin(base * 2.7 * seconds) * .2;
                // The envelope and wave both stay within 1, so the amplitude peaks at 7500, well
                // inside the short range.
                samples[start + i] = (short) (volume * 7500.0 * wave);
            }
            if (delay < gaps.length) { cursor += gaps[delay] * unitMs; }
        }
        return samples;
    }
}
