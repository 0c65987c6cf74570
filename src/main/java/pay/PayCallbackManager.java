/*
 * Relays payment SDK results to the pages that registered for them: a page registers with
 * addCallback and leaves with removeCallback, and each notify method calls the matching method on
 * every registered callback in registration order. One shared instance is created on the first
 * getInstance call, and the context argument is not used.
 */
package pay;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把支付 SDK 的结果转给登记的页面.
 */
public final class PayCallbackManager {
    private static PayCallbackManager instance;

    /**
     * Copy-on-write, so a callback that removes itself while it is being notified doesn't disturb
     * the loop, which sees the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<PayCallback> callbacks = new CopyOnWriteArrayList<>();

    public static synchronized PayCallbackManager getInstance(Context context) {
        if (instance == null) instance = new PayCallbackManager();
        return instance;
    }

    public void addCallback(PayCallback callback) {
        // Null and an already registered callback are ignored, so each page hears a result at most
        // once.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(PayCallback callback) {
        callbacks.remove(callback);
    }

    public void notifySuccess() {
        for (PayCallback callback : callbacks) callback.onPaySuccess();
    }

    public void notifyCancel() {
        for (PayCallback callback : callbacks) callback.onPayCancel();
    }

    public void notifyError(String message) {
        for (PayCallback callback : callbacks) callback.onPayError(message);
    }
}
