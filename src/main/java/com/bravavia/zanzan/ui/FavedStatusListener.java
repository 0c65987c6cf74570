/*
 * Applies the favorite flag returned by a status query to the current item, on the UI thread.
 * Before touching anything it checks the resume generation and the item's session, and skips the
 * reply while a favorite toggle is pending, so the toggle's own result is the one that counts.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.ApiResponse;

public class FavedStatusListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String itemId;
    public final String sessionKey;
    public boolean done;

    public FavedStatusListener(final ZzWorldActivity activity, final int requestId,
                               final String itemId, final String sessionKey) {
        this.activity = activity;
        this.requestId = requestId;
        this.itemId = itemId;
        this.sessionKey = sessionKey;
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(() -> {
            // The requestId is compared with the resume generation, not the play generation, so
            // only a query sent since the last resume is applied.
            if (done || requestId != ZzWorldActivity.getResumeGeneration(activity)
                    || ZzWorldActivity.isPlayPending(activity)
                    || !ZzWorldActivity.isCurrentSession(activity, itemId, sessionKey)) {
                return;
            }
            done = true;
            // A reply that is not a 200 ApiResponse still marks the listener done but leaves the
            // favorite state as it was.
            if (result instanceof ApiResponse && ((ApiResponse) result).code == 200) {
                ZzWorldActivity.applyFavorite(activity, ((ApiResponse) result).faved == 1);
            }
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            // On failure the listener is only marked done; nothing changes on screen, and neither
            // done nor the pending toggle is checked.
            if (requestId == ZzWorldActivity.getResumeGeneration(activity)
                    && ZzWorldActivity.isCurrentSession(activity, itemId, sessionKey)) {
                done = true;
            }
        });
    }
}
