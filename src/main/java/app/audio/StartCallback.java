/*
 * Handles the reply to a start request on the owner's main-thread handler, and ignores it if the
 * owner has been reset since. A numeric code of 200 opens the session. Any other reply, or a
 * failure, clears startPending only after RETRY_MILLIS, so the ticker resends start no sooner than
 * 15 s later.
 */
package app.audio;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.Map;
import java.util.Objects;

public class StartCallback implements HttpModuleHandleListener {
    public final WatchTimer owner;
    public final int generation;

    public StartCallback(WatchTimer owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onComplete(Object object, Object object_2) {
        owner.handler.post(() -> {
            if (generation != owner.generation) {
                return;
            }
            // The code must be a Number, so a string "200" counts as failure.
            if (object_2 instanceof Map && ((Map<?, ?>) object_2).get("code") instanceof Number && ((Number) ((Map<?, ?>) object_2).get("code")).intValue() == 200) {
                owner.startPending = false;
                if (Objects.nonNull(object_2) && ((Map<?, ?>) object_2).get("code") instanceof Number && ((Number) ((Map<?, ?>) object_2).get("code")).intValue() == 200) {
                    // Example: {code=200, session=abc} sets sessionId to abc. watchedMillis
                    // restarts at zero so only time after the session opened is reported.
                    owner.sessionId = String.valueOf(((Map<?, ?>) object_2).get("session"));
                    owner.watchedMillis = 0L;
                }
                return;
            }
            owner.handler.postDelayed(() -> {
                if (generation == owner.generation) {
                    owner.startPending = false;
                }
            }, WatchTimer.RETRY_MILLIS);
        });
    }

    @Override
    public void onFail(Object object, String s) {
        owner.handler.postDelayed(() -> {
            if (generation == owner.generation) {
                owner.startPending = false;
            }
        }, WatchTimer.RETRY_MILLIS);
    }
}
