/*
 * Measures how long content actually plays and reports it through ZanzanApiClient. start() resets
 * all state and posts a ticker that runs every second on the main looper. Each tick credits the
 * elapsed time only if playback was active on both this tick and the previous one and a session
 * exists. It sends start while playing without a session, and sends a pulse once 30 s are
 * credited, repeating until the server reports the view counted. All fields change on the main
 * thread, and the generation counter ties each callback to the start() that issued it.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WatchTimer {
    private static final long PULSE_MILLIS = 30_000L;
    static final long RETRY_MILLIS = 15_000L;
    private static final long TICK_MILLIS = 1_000L;
    /**
     * Caps one tick's credit at 1.5 s, so a 4 s main-thread stall adds only 1,500 ms.
     */
    private static final long MAX_TICK_MILLIS = TICK_MILLIS + 500L;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // 每次重置递增，用于丢弃过期的回调
    public int generation;
    public String sessionKey;
    public String sessionId = "";
    public String ref;
    /**
     * Random per start() and sent as requestId, so every start retry in one tracking run carries
     * the same value.
     */
    public String key;
    public PlaybackChecker checker;
    public long watchedMillis;
    public long startElapsedRealtime;
    public boolean playing;
    public boolean startPending;
    public boolean pulsePending;
    public boolean counted;
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // A changed session:baby key or a cleared checker ends tracking. reset removes the
            // ticker, which comes back only through start().
            if (checker == null || !sessionKey.equals(getKey())) {
                reset();
                return;
            }
            long currentElapsed = SystemClock.elapsedRealtime();
            boolean isCurrentlyPlaying = checker.get();
            if (playing && isCurrentlyPlaying && !sessionId.isEmpty()) {
                // Example: ticks at 10,000 and 11,020 add 1,020 ms, and a negative gap adds
                // nothing.
                long delta = Math.min(MAX_TICK_MILLIS, Math.max(0L, currentElapsed - startElapsedRealtime));
                watchedMillis += delta;
            }
            // The stamp is refreshed on every tick, so paused time is not credited when playback
            // resumes.
            startElapsedRealtime = currentElapsed;
            playing = isCurrentlyPlaying;
            if (isCurrentlyPlaying && sessionId.isEmpty() && !startPending) {
                sendStart();
            }
            if (watchedMillis >= PULSE_MILLIS && !counted && !pulsePending && !sessionId.isEmpty()) {
                sendPulse();
            }
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public void start(String ref, PlaybackChecker checker) {
        reset();
        // A null ref, or one ending in a colon, leaves the timer reset and idle.
        if (ref == null || ref.endsWith(":")) {
            return;
        }
        this.ref = ref;
        this.checker = checker;
        this.sessionKey = getKey();
        this.key = UUID.randomUUID().toString();
        this.startElapsedRealtime = SystemClock.elapsedRealtime();
        handler.post(ticker);
    }

    public void reset() {
        generation++;
        // Clearing all messages removes the ticker and any pending retry runnables.
        handler.removeCallbacksAndMessages(null);
        checker = null;
        sessionId = "";
        watchedMillis = 0L;
        playing = false;
        startPending = false;
        pulsePending = false;
        counted = false;
    }

    public static String getKey() {
        return SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
    }

    public final void sendStart() {
        startPending = true;
        int currentGeneration = generation;
        Map<String, String> data = new HashMap<>();
        data.put("op", "start");
        data.put("requestId", key);
        data.put("ref", ref);
        ZanzanApiClient.getInstance().reportPlaybackEvent(data, new StartCallback(this, currentGeneration));
    }

    public final void sendPulse() {
        pulsePending = true;
        int currentGeneration = generation;
        Map<String, String> data = new HashMap<>();
        data.put("op", "pulse");
        data.put("session", sessionId);
        // The count is truncated to whole seconds, so 45,900 ms is sent as 45.
        data.put("watchedSeconds", String.valueOf(watchedMillis / 1000));
        ZanzanApiClient.getInstance().reportPlaybackEvent(data, new PulseCallback(this, currentGeneration));
    }

    public interface PlaybackChecker {
        boolean get();
    }
}
