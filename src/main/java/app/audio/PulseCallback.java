/*
 * Handles the server reply to a watch-time pulse on the owner's main-thread handler, the same
 * thread the ticker runs on. A reply is dropped if the owner has been reset since the request was
 * sent.
 */
package app.audio;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.Map;

public class PulseCallback implements HttpModuleHandleListener {
    public final WatchTimer owner;
    public final int generation;

    public PulseCallback(WatchTimer owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onComplete(Object object, Object object_2) {
        owner.handler.post(() -> {
            if (generation != owner.generation) {
                return;
            }
            // A non-map reply leaves counted unchanged. A Boolean TRUE under either key marks the
            // view counted, which stops further pulses.
            if (object_2 instanceof Map) {
                Boolean resultObj = Boolean.TRUE;
                owner.counted = resultObj.equals(((Map<?, ?>) object_2).get("counted")) ||
                        resultObj.equals(((Map<?, ?>) object_2).get("suppressed"));
            }
            if (owner.counted) {
                owner.pulsePending = false;
            } else {
                // Keeping pulsePending set for RETRY_MILLIS stops the ticker from resending an
                // uncounted pulse for 15 s. Failures take the same path.
                owner.handler.postDelayed(() -> {
                    if (generation == owner.generation) {
                        owner.pulsePending = false;
                    }
                }, WatchTimer.RETRY_MILLIS);
            }
        });
    }

    @Override
    public void onFail(Object object, String s) {
        owner.handler.postDelayed(() -> {
            if (generation == owner.generation) {
                owner.pulsePending = false;
            }
        }, WatchTimer.RETRY_MILLIS);
    }
}
