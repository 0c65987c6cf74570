/*
 * Runs a rhythm exercise in which the player hears a click track and taps along after some lead
 * beats. The config gives the ms per beat ("unit"), the beat count, lead beats, tolerance, silent
 * beats and optional background speech. startRound resets the session values to [0] and plays the
 * track through a PulsePlayer. Each tap commits the elapsed ms as a new entry through
 * session.tryCommit. When playback reports success, onPlayDone sets the completion flag at index 0
 * and judges the timing with isCorrectTiming. A generation counter discards callbacks from earlier
 * rounds. In visualPulse mode a PulseStageView replaces the board and buttons and also tracks
 * window focus and attachment.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmTapView extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost session;
    public final BoardView board;
    public final TextView startButton;
    public final TextView tapButton;
    public final Runnable frameTicker;
    public final boolean visualPulse;
    public PulseStageView pulseView;
    public PulsePlayer player;
    /**
     * Session values as this view last wrote or saw them. If the session differs from it, another
     * party changed the answer, and refresh and onPlayDone react to that.
     */
    public String lastValues = "";
    public boolean running;
    // Bumped on every start/stop so that callbacks of an older round are ignored.
    public int generation;
    /**
     * Only updated in visualPulse mode, and then only gates canAnswer in that mode.
     */
    public boolean windowFocused = true;
    public boolean detached;

    public RhythmTapView(Context context, JSONObject config, EarlySortView.EarlySortHost session) {
        super(context);
        this.config = config;
        this.session = session;
        visualPulse = config.optBoolean("visualPulse356");
        // The field is public and not final, so another PulsePlayer can replace this default.
        player = new SoundPlayer(context);
        setOrientation(VERTICAL);
        board = new BoardView();
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_sc178_board)));
        startButton = addButton(R.string.zz_p180_start, "p180-start", this::startRound);
        tapButton = addButton(R.string.zz_p180_tap, "p180-drum", this::tap);
        // The tap fires on ACTION_DOWN so the recorded time is the moment of the press. Every
        // touch event is consumed, so the view's own click handling does not also call tap for a
        // touch.
        tapButton.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.setPressed(true);
                tap();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                view.setPressed(false);
                return true;
            }
            return true;
        });
        // Redraws the board and the pulse stage on every animation frame while running. It stops
        // rescheduling itself once running is false and is also removed in stopPlayback and
        // onPlayDone.
        frameTicker = new Runnable() {
            @Override public void run() {
                if (!running) return;
                board.invalidate();
                if (pulseView != null) pulseView.refresh();
                postOnAnimation(this);
            }
        };
        if (visualPulse) {
            board.setVisibility(GONE);
            startButton.setVisibility(GONE);
            tapButton.setVisibility(GONE);
            pulseView = new PulseStageView(context, this);
            addView(pulseView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        // Sets the initial enabled state and labels of the buttons before any round has run.
        refresh();
    }

    // Index 0 holds the completion flag (0 or 1), the rest are tap times in milliseconds.
    public static boolean isWellFormed(JSONObject config, JSONArray values) {
        // A valid array holds the flag plus at most playableBeats tap times. With the defaults of
        // 8 beats and 2 lead beats, that is 1 to 7 entries.
        if (values == null || values.length() < 1 || values.length() > playableBeats(config) + 1) return false;
        for (int value = 0; value < values.length(); value++) {
            Object raw = values.opt(value);
            // Every entry must be an integral number, so 120.5 or the string "120" makes the whole
            // array invalid.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue()) return false;
        }
        if (values.optInt(0) < 0 || values.optInt(0) > 1) return false;
        // Each tap time must lie within the whole track, 0 to beats*unit ms (4000 for 8 beats of
        // 500 ms). It must also come at least 60 ms after the previous tap, which rejects double
        // taps.
        for (int value = 1; value < values.length(); value++) {
            if (values.optInt(value) < 0 || values.optInt(value) > config.optInt("beats", 8) * config.optInt("unit")
                    || (value > 1 && values.optInt(value) - values.optInt(value - 1) < 60)) return false;
        }
        return true;
    }

    /**
     * Beats the player must tap, which are the beats after the lead-in. The defaults give 8 - 2 =
     * 6.
     */
    public static int playableBeats(JSONObject config) {
        return config.optInt("beats", 8) - config.optInt("lead", 2);
    }

    /**
     * Requires the completion flag and exactly one tap per playable beat. Tap i (1-based) is
     * expected at (i-1+lead)*unit. With unit 500 and lead 2, the first tap should be at 1000 ms
     * and passes from 780 to 1220 with the default tolerance of 220.
     */
    public static boolean isCorrectTiming(JSONObject config, JSONArray values) {
        if (!isWellFormed(config, values) || values.optInt(0) != 1 || values.length() != playableBeats(config) + 1) return false;
        for (int value = 1; value < values.length(); value++) {
            if (Math.abs(values.optInt(value) - (value - 1 + config.optInt("lead", 2)) * config.optInt("unit")) > config.optInt("tolerance", 220)) return false;
        }
        return true;
    }

    /**
     * Focus is only tracked in visualPulse mode. Losing focus there ends the round, and its result
     * is discarded through the generation check.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!visualPulse) return;
        windowFocused = hasFocus;
        if (!hasFocus) stopPlayback();
        refresh();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
    }

    /**
     * Both modes stop playback on detach, so the player is released and no frame callbacks stay
     * posted.
     */
    @Override public void onDetachedFromWindow() {
        if (visualPulse) detached = true;
        stopPlayback();
        super.onDetachedFromWindow();
    }

    public boolean canAnswer() {
        return session.isInteractive() && (!visualPulse || (windowFocused && !detached));
    }

        public void reportPrompt() {
            session.speakFlush(getPrompt(), true);
        }

        public String getPrompt() {
            return config.optString("prompt");
        }

    /**
     * Order matters here. stopPlayback invalidates the previous round before the answer is reset
     * to [0]. If that reset commit is refused, no round starts. lastValues is recorded before
     * running so that refresh does not see the reset as an outside change.
     */
    public boolean startRound() {
        if (!canAnswer()) return false;
        onStart.run();
        stopPlayback();
        JSONArray clear = new JSONArray().put(0);
        if (!session.values().toString().equals(clear.toString()) && !submitAnswer(clear)) return false;
        lastValues = session.values().toString();
        if (visualPulse) session.speakFlush("", false);
        running = true;
        // The captured generation lets onPlayDone ignore a completion that belongs to a round
        // since stopped or restarted.
        int current = ++generation;
        refresh();
        postOnAnimation(frameTicker);
        player.play(buildPulseSound(config), config.optString("backgroundSpeech"),
                done -> onPlayDone(this, current, done));
        return true;
    }
    /**
     * Ignores stale rounds. Otherwise it ends the running state first. If the view can no longer
     * answer, or the session values changed since the view last wrote them, it only redraws. A
     * successful track marks completion and speaks a verdict, and a failed one reports a sound
     * failure.
     */
    public static void onPlayDone(RhythmTapView view, int current, Boolean done) {
        if (current != view.generation) {
            return;
        }
            view.running = false;
            if (view.pulseView != null) view.pulseView.resetPress();
            view.removeCallbacks(view.frameTicker);
        if (!view.canAnswer() || !view.session.values().toString().equals(view.lastValues)) {
            view.refresh();
            return;
        }
        if (done) {
            JSONArray completion = PlayLabWorkshopView.copyArray(view.session.values());
            try {
                // put with an index declares JSONException, which cannot occur for index 0, so it
                // is rethrown unchecked.
                completion.put(0, 1);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            // The spoken verdict depends on the timing of the committed array. The second argument
            // is true only when the timing is wrong.
            if (view.submitAnswer(completion)) view.session.speakFlush(view.textOf(isCorrectTiming(view.config, completion) ? R.string.zz_p180_good : R.string.zz_p180_retry), !isCorrectTiming(view.config, completion));
        }
        else view.session.speakFlush(view.textOf(R.string.zz_st_sound_fail), true);
        view.refresh();
    }

    public boolean tap() {
        return tapAt(player.getProgress());
    }

    /**
     * progress is the fraction of the whole track played, so heard is elapsed ms. For example, 0.3
     * of 8 beats at 500 ms gives 1200. A tap earlier than lead*unit - tolerance (780 ms here) only
     * prompts the player to wait and is not recorded. The candidate must still pass isWellFormed,
     * which caps the count and enforces the 60 ms gap.
     */
    public boolean tapAt(float progress) {
        if (!canAnswer() || !running || progress < 0f || progress >= 1f) return false;
        int heard = Math.round(progress * config.optInt("unit") * config.optInt("beats", 8));
        if (heard < config.optInt("lead", 2) * config.optInt("unit") - config.optInt("tolerance", 220)) {
            session.speakFlush(textOf(R.string.zz_p180_wait), false);
            return false;
        }
        JSONArray candidate = PlayLabWorkshopView.copyArray(session.values());
        candidate.put(heard);
        if (!isWellFormed(config, candidate) || !submitAnswer(candidate)) return false;
        tapButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        return true;
    }

    /**
     * lastValues is set before committing so that a refresh which finds the candidate already in
     * the session does not take it as an outside change. On rejection it is resynchronised with
     * what the session actually holds.
     */
    public boolean submitAnswer(JSONArray candidate) {
        lastValues = candidate.toString();
        boolean accepted = session.tryCommit(candidate);
        if (!accepted) lastValues = session.values().toString();
        refresh();
        return accepted;
    }

    public void refresh() {
        // An outside change to the session values while running ends the round.
        if (running && !lastValues.equals(session.values().toString())) stopPlayback();
        startButton.setEnabled(session.isInteractive());
        startButton.setText(running ? R.string.zz_p180_restart : R.string.zz_p180_start);
        tapButton.setEnabled(session.isInteractive() && running);
        // Half alpha marks the tap button as inactive whenever it is disabled.
        tapButton.setAlpha(tapButton.isEnabled() ? 1f : .5f);
        board.invalidate();
        if (pulseView != null) pulseView.refresh();
    }

    public void stopPlayback() {
        if (pulseView != null) pulseView.resetPress();
        // generation is bumped before player.stop, so the false result that stop delivers to
        // onPlayDone is discarded as stale.
        generation++;
        running = false;
        player.stop();
        removeCallbacks(frameTicker);
    }

    /**
     * Hook run at the start of every accepted startRound call. By default it does nothing.
     */
    public Runnable onStart = () -> {
    };

    // Builds the click track at 22050 samples per second, leaving the "silent" beats empty.
    public static short[] buildPulseSound(JSONObject config) {
        int unit = config.optInt("unit");
        int beats = config.optInt("beats", 8);
        // Limits keep the track short. The longest case is 600 ms * 8 beats = 4.8 s, or 105,840
        // samples.
        if (unit < 350 || unit > 600 || beats < 4 || beats > 8) throw new IllegalArgumentException("pulse bounds");
        // Samples = ms * 22050 / 1000. For example, unit 500 with 8 beats gives 88,200 samples (4
        // s), and each beat starts every 11,025 samples.
        short[] output = new short[(unit * beats * 22050 / 1_000)];
        short[] click = SoundSynthesizer.createClickSamples();
        JSONArray silentBeats = config.optJSONArray("silent");
        for (int beat = 0; beat < beats; beat++) {
            boolean silent = false;
            // Silent entries are 0-based beat numbers, and a beat listed several times is still
            // just silent.
            for (int item = 0; silentBeats != null && item < silentBeats.length(); item++) silent |= silentBeats.optInt(item) == beat;
            // The click is truncated to one beat's length, so it never overlaps the next beat or
            // runs past the array.
            if (!silent) System.arraycopy(click, 0, output, (beat * unit * 22050 / 1_000),
                    Math.min(click.length, unit * 22050 / 1_000));
        }
        return output;
    }

    /**
     * The tag string identifies the button for lookup. Clicks run the action and discard any
     * result it returns.
     */
    public TextView addButton(int label, String tag, Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_sc178_text));
        button.setTextColor(getContext().getColor(R.color.zz_game_ink));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dimenPx(R.dimen.zz_sc178_touch));
        button.setPadding(12, 12, 12, 12);
        button.setBackground(new ButtonBackground(button, false));
        button.setTag(tag);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dimenPx(R.dimen.zz_game_gap);
        addView(button, params);
        return button;
    }

    public int dimenPx(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public String textOf(int id) {
        return getContext().getString(id);
    }

    /**
     * Plays an optional speech asset through MediaPlayer alongside the synthesized pulse. Its own
     * generation counter turns every callback of an older play into a no-op. A 20 s timeout fails
     * a round that never finishes.
     */
    public static final class SoundPlayer implements PulsePlayer {
        public final Context context;
        public final SoundSynthesizer synth;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public MediaPlayer player;
        public Consumer<Boolean> onDone;
        public Runnable timeout;
        public int generation;
        public boolean ready;
        public boolean completed;

        public SoundPlayer(Context context) {
            this.context = context;
            synth = new SoundSynthesizer(context);
        }

        // Reports success only once both the speech and the pulse have finished.
        @Override public void play(short[] samples, String speech, Consumer<Boolean> done) {
            // Any previous play is finished first, so its callback receives false before onDone is
            // replaced. That finish also bumps generation, so the value captured next is fresh.
            stop();
            onDone = done;
            ready = false;
            // Without speech there is nothing to wait for, so the end of the pulse alone completes
            // the round.
            completed = speech.isEmpty();
            int current = generation;
            // Starts the speech, if any, and the pulse together. A runtime failure in either fails
            // the round.
            Runnable start = () -> {
                if (current != generation) return;
                try {
                    if (player != null) player.start();
                    synth.play(samples, result -> SoundPlayer.finishIfCurrent(this, current, result));
                } catch (RuntimeException error) {
                    finish(false);
                }
            };
            timeout = () -> {
                if (current == generation) finish(false);
            };
            handler.postDelayed(timeout, 20_000L);
            if (speech.isEmpty()) {
                start.run();
                return;
            }
            // The asset name is Translator.sha256Hex of the speech text under "forest_voice/". Any
            // failure opening or preparing it fails the round at once.
            try (AssetFileDescriptor source = LearningPackStore.openAssetFd(context,
                    "forest_voice/" + Translator.sha256Hex(speech, "zh") + ".mp3")) {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                player.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
                player.setVolume(.7f, .7f);
                // Playback waits for asynchronous preparation, so the pulse and speech start
                // together.
                player.setOnPreparedListener(prepared -> {
                    if (current == generation) start.run();
                });
                // Speech ending counts as success only if the pulse has already finished.
                // Otherwise finishIfCurrent completes the round later.
                player.setOnCompletionListener(completion -> {
                    if (current == generation) {
                        completed = true;
                        if (ready) finish(true);
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener((broadcastPlayer, what, extra) -> {
                    if (current == generation) finish(false);
                    return true;
                });
                player.prepareAsync();
            } catch (Exception error) {
                finish(false);
            }
        }

        @Override public void stop() {
            finish(false);
        }

        @Override public float getProgress() {
            // Once the pulse has finished, progress reads 1, which tapAt rejects, so late taps are
            // ignored.
            return ready ? 1f : synth.getProgress();
        }

        /**
         * A failed pulse fails the round. A finished one waits for the speech unless the speech is
         * already done or absent.
         */
        public static void finishIfCurrent(SoundPlayer player, int current, Boolean result) {
            if (current != player.generation) return;
            if (!result) {
                player.finish(false);
                return;
            }
            player.ready = true;
            if (player.completed) player.finish(true);
        }

        /**
         * generation is bumped first, so any callback still queued for this play becomes stale.
         * onDone is cleared before it is invoked, so each play reports at most once, and a stop
         * with nothing playing reports nothing.
         */
        public void finish(boolean success) {
            generation++;
            Consumer<Boolean> callback = onDone;
            onDone = null;
            if (timeout != null) handler.removeCallbacks(timeout);
            timeout = null;
            synth.stop();
            if (player != null) {
                player.release();
                player = null;
            }
            if (callback != null) callback.accept(success);
        }
    }

    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BoardView() {
            super(RhythmTapView.this.getContext());
            setContentDescription(textOf(R.string.zz_p180_board));
        }

        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20f, 20f, paint);
            float progress = running ? player.getProgress() : -1f;
            // The beat under the playhead is progress times beats, clamped to the last beat. For
            // example, 0.3 of 8 beats gives beat 2. It is -1 when not running.
            int activeBeat = progress < 0f ? -1 : Math.min(config.optInt("beats", 8) - 1,
                    (int) (progress * config.optInt("beats", 8)));
            for (int beat = 0; beat < config.optInt("beats", 8); beat++) {
                // Circles sit at 9% of the width plus 11.5% per beat, so 8 beats span 9% to 89.5%.
                float x = width * (.09f + beat * .115f);
                // The beat being heard is yellow. The other circles turn ink once the stored
                // answer is fully correct and are soil otherwise.
                paint.setColor(getContext().getColor(beat == activeBeat ? R.color.zz_sort_yellow : (isCorrectTiming(config, session.values()) ? R.color.zz_game_ink : R.color.zz_game_soil)));
                canvas.drawCircle(x, height * .3f, width * .04f, paint);
            }
            paint.setColor(getContext().getColor(R.color.zz_game_ink));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_sc178_text));
            // A finished round shows its verdict. Otherwise the board says wait during the lead
            // beats, including when stopped, since activeBeat is -1, and says the player's turn
            // after them.
            int message = !running && session.values().optInt(0) == 1
                    ? (isCorrectTiming(config, session.values()) ? R.string.zz_p180_complete : R.string.zz_p180_try_again)
                    : (activeBeat < config.optInt("lead", 2) ? R.string.zz_p180_wait : R.string.zz_p180_your);
            canvas.drawText(textOf(message), width / 2, height * .55f, paint);
            paint.setTextSize(getResources().getDimension(R.dimen.zz_sc178_picture_text));
            // Shows taps recorded, excluding the flag entry, against the number of playable beats.
            canvas.drawText(getContext().getString(R.string.zz_p180_count, session.values().length() - 1, playableBeats(config)),
                    width / 2, height * .77f, paint);
        }
    }

    /**
     * done receives true only after the whole round played, and false on failure or stop.
     * getProgress is the fraction of the pulse played.
     */
    public interface PulsePlayer {
        void play(short[] samples, String speech, Consumer<Boolean> done);
        void stop();
        float getProgress();
    }
}
