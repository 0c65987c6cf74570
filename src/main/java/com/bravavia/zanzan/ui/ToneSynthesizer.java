/*
 * Synthesizes short sine-tone clips as 16-bit samples at 22050 per second, and plays ordered
 * sequences of speech, bundled MP3 and tone steps. SequencePlayer chains steps through a per-step
 * callback that starts the next one, so only one step plays at a time. A generation counter,
 * bumped by finish, makes callbacks from abandoned steps or players do nothing. release frees the
 * media player, the timeout, audio focus and the paused flag. Each play first stops any earlier
 * sequence, which reports false to its callback.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ToneSynthesizer {
    /**
     * Contract for playing a JSON step list, with onDone told whether the whole list succeeded.
     */
    public interface SequencePlayback {
        void play(JSONArray steps, Consumer<Boolean> onDone);
        int getPauseMs();
        void stop();
    }

    public static short[] buildSamples(JSONObject spec) {
        JSONArray tones = spec.optJSONArray("tones");
        // Limits are 1 to 16 tones per clip, each checked below, and 5000 ms total including gaps.
        if (tones == null || tones.length() < 1 || tones.length() > 16) {
            throw new IllegalArgumentException("notes");
        }
        int total = 0;
        for (int index = 0; index < tones.length(); index++) {
            JSONObject tone = tones.optJSONObject(index);
            final int toneMillis = tone.optInt("ms");
            final int gapMillis = tone.optInt("gap");
            final double tuneGain = tone.optDouble("gain");
            final double frequency = tone.optDouble("hz");
            if (toneMillis < 50 || toneMillis > 1500
                    || gapMillis < 0 || gapMillis > 1000
                    || tuneGain < 0 || tuneGain > 0.65
                    || frequency < 80 || frequency > 900
                    || Double.isNaN(tuneGain) || Double.isNaN(frequency)) {
                throw new IllegalArgumentException("bounded tone");
            }
            total += toneMillis + gapMillis;
        }
        if (total > 5000) {
            throw new IllegalArgumentException("clip length");
        }
        // Samples are 22050 per second, so 300 ms of tones and gaps gives 6615 samples. Gap
        // samples stay zero, which is silence.
        short[] output = new short[total * 22050 / 1000];
        int cursor = 0;
        for (int index = 0; index < tones.length(); index++) {
            JSONObject tone = tones.optJSONObject(index);
            final int frameCount = tone.optInt("ms") * 22050 / 1000;
            // Gain is capped at 0.65, so the peak is at most 4225, well inside the short range.
            final double amplitude = 6500 * tone.optDouble("gain");
            final double frequency = tone.optDouble("hz");
            for (int frame = 0; frame < frameCount; frame++) {
                // 15 ms fade-in and 30 ms fade-out to avoid clicks
                final double edge = Math.min(1, Math.min(frame / (0.015 * 22050),
                        ((double) frameCount - frame) / (22050 * 0.03)));
                output[cursor + frame] = (short) (edge * amplitude
                        * Math.sin(Math.PI * 2 * frequency * frame / 22050));
            }
            // Each tone rounds down on its own, and the sum of those floors never exceeds the
            // floor of the total, so writes stay inside output.
            cursor += (tone.optInt("ms") + tone.optInt("gap")) * 22050 / 1000;
        }
        return output;
    }

    public static final class SequencePlayer implements SequencePlayback {
        public final Context context;
        /**
         * Runs the asset timeout on the main thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Translator speech;
        public final SoundSynthesizer tone;
        public final AudioFocusController focus;
        public MediaPlayer mediaPlayer;
        public Runnable timeoutTask;
        public Consumer<Boolean> onDone;
        /**
         * Updated to the first tone's ms plus gap whenever a tone step plays.
         */
        public int pauseMs = 600;
        /**
         * Bumped on every finish; callbacks compare their captured value and return if it has
         * moved on.
         */
        public int generation;

        public SequencePlayer(Context context) {
            this.context = context;
            speech = new Translator(context);
            tone = new SoundSynthesizer(context);
            focus = new AudioFocusController((AudioManager) context.getSystemService(
                    Context.AUDIO_SERVICE), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                    this::stop);
        }

        @Override
        public void play(JSONArray steps, Consumer<Boolean> onDone) {
            stop();
            this.onDone = onDone;
            // Captured after stop() has already bumped generation, so it identifies this run.
            int current = generation;
            // An empty, null or over-24-step list fails at once through finish(false).
            if (steps == null || steps.length() == 0 || steps.length() > 24) {
                finish(false);
                return;
            }
            playStep(steps, 0, current);
        }

        @Override
        public int getPauseMs() {
            return pauseMs;
        }

        public void playStep(JSONArray steps, int index, int current) {
            if (current != generation) {
                return;
            }
            if (index == steps.length()) {
                finish(true);
                return;
            }
            JSONObject spec = steps.optJSONObject(index);
            if (spec == null) {
                finish(false);
                return;
            }
            // Each step's completion either ends the run on failure or starts the next index. It
            // is ignored once the run is stale.
            Consumer<Boolean> next = success -> {
                if (current != generation) {
                    return;
                }
                if (!success) {
                    finish(false);
                    return;
                }
                playStep(steps, index + 1, current);
            };
            if (spec.has("say")) {
                // Speech steps are handed to the translator with language "zh".
                speech.playVoiceWithResult(spec.optString("say"), "zh", next);
            } else if (spec.has("asset")) {
                playAsset(spec, next);
            } else {
                try {
                    // A missing tones array or bad values throw a RuntimeException, which ends the
                    // run with failure.
                    JSONObject firstTone = spec.optJSONArray("tones").optJSONObject(0);
                    pauseMs = firstTone.optInt("ms") + firstTone.optInt("gap");
                    tone.play(buildSamples(spec), next);
                } catch (RuntimeException error) {
                    finish(false);
                }
            }
        }

        public void playAsset(JSONObject spec, Consumer<Boolean> onDone) {
            String asset = spec.optString("asset");
            // Only these fixed asset paths are played; any other value fails the step without
            // opening anything.
            if (!asset.matches("forest-sounds182/(cloth-model|cat-segmented|"
                    + "cat-blended|sun-segmented|sun-blended)\\.mp3")
                    && !asset.equals("forest-sounds180/paper-clap.mp3")
                    && !asset.matches("forest-sounds/(paper|clap|clock|bird|water|rain|dog|cat)\\.mp3")) {
                onDone.accept(false);
                return;
            }
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A silent or muted music stream, or refused focus, fails the step instead of playing
            // nothing.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                    || audio.isStreamMute(AudioManager.STREAM_MUSIC)
                    || !focus.requestFocus()) {
                onDone.accept(false);
                return;
            }
            // Paired with setPaused(false) in release, which every exit path below reaches.
            AttachTracker.setPaused(this, true);
            final int current = generation;
            try (AssetFileDescriptor descriptor = LearningPackStore.openAssetFd(context, asset)) {
                MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                player.setOnPreparedListener(prepared -> {
                    // Each listener checks both the generation and player identity, so events from
                    // a replaced or abandoned player are ignored.
                    if (current != generation || mediaPlayer != player) {
                        return;
                    }
                    try {
                        player.start();
                    } catch (RuntimeException error) {
                        release();
                        onDone.accept(false);
                    }
                });
                player.setOnCompletionListener(completion -> {
                    if (current == generation && mediaPlayer == player) {
                        release();
                        onDone.accept(true);
                    }
                });
                player.setOnErrorListener((errorPlayer, arg1, arg2) -> {
                    if (current == generation && mediaPlayer == player) {
                        release();
                        onDone.accept(false);
                    }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                });
                timeoutTask = () -> {
                    if (current == generation && mediaPlayer == player) {
                        release();
                        onDone.accept(false);
                    }
                };
                // If the player has neither completed nor failed within 20 seconds, the step
                // fails.
                handler.postDelayed(timeoutTask, 20000);
                player.prepareAsync();
            } catch (Exception error) {
                release();
                onDone.accept(false);
            }
        }

        @Override
        public void stop() {
            finish(false);
        }

        public void finish(boolean success) {
            // Bumped first so that any callback already queued sees a stale generation.
            generation++;
            Consumer<Boolean> callback = onDone;
            // Cleared before invoking, so a callback that calls play again does not have itself
            // fired by that play's stop().
            onDone = null;
            speech.onFocusLost();
            tone.stop();
            release();
            if (callback != null) {
                callback.accept(success);
            }
        }

        public void release() {
            // Repeat calls are harmless: each resource is freed only if present, then nulled.
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            timeoutTask = null;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            focus.release();
            AttachTracker.setPaused(this, false);
        }
    }
}
