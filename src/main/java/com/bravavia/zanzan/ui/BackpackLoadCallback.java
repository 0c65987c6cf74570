/*
 * Delivers a backpack load result from FrameRepository to ZzBackpackActivity on the UI thread. The
 * result is dropped unless the activity's cache key and backpack request id still match the ones
 * captured when refreshBackpack sent the request. The shared AtomicBoolean lets only the first of
 * onLoaded or onError act; that one clears the loading flag and either hands the response to
 * onBackpackLoaded or shows the failure state.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.FrameInventoryResponse;
import com.bravavia.zanzan.data.FrameRepository;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackpackLoadCallback implements FrameRepository.FramesCallback {
    public final ZzBackpackActivity activity;
    public final String cacheKey;
    public final int requestId;
    public final AtomicBoolean completed;

    public BackpackLoadCallback(final ZzBackpackActivity activity, final String cacheKey,
            final int requestId, final AtomicBoolean completed) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.requestId = requestId;
        this.completed = completed;
    }

    @Override
    public void onLoaded(final FrameInventoryResponse response) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentRequest(cacheKey)
                    || requestId != activity.getRequestId()) {
                return;
            }
            // compareAndSet flips the flag only once, so a second callback for the same request
            // returns here without touching the UI again.
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            activity.setBackpackLoading(false);
            // Codes 0 and 200 both count as success; a null response or any other code, such as
            // 500, is shown as a load failure.
            if (response == null || (response.code != 0 && response.code != 200)) {
                activity.showLoadFailed();
            } else {
                activity.onBackpackLoaded(response);
            }
        });
    }

    @Override
    public void onError(final String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentRequest(cacheKey)
                    || requestId != activity.getRequestId()) {
                return;
            }
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            activity.setBackpackLoading(false);
            activity.showLoadFailed();
        });
    }
}
