/*
 * Finishes a favorite toggle request on the UI thread, with both callbacks going through one
 * handler. The handler ignores stale replies by play generation and item session, then clears the
 * pending-toggle flag that FavedStatusListener checks. On success it applies the returned flag; on
 * failure it refreshes the favorite state instead. Either way it reports the outcome.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.ApiResponse;

public class FavoriteToggleListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String itemId;
    public final String sessionKey;
    public boolean done;

    public FavoriteToggleListener(final ZzWorldActivity activity, final int requestId,
                                  final String itemId, final String sessionKey) {
        this.activity = activity;
        this.requestId = requestId;
        this.itemId = itemId;
        this.sessionKey = sessionKey;
    }

    /**
     * Success is true only when result is a 200 ApiResponse, so the cast in the success branch
     * cannot fail; onFail passes false with a null result.
     */
    private void handleResult(final boolean success, final Object result) {
        activity.runOnUiThread(() -> {
            if (done || requestId != ZzWorldActivity.getPlayGeneration(activity)
                    || !ZzWorldActivity.isCurrentSession(activity, itemId, sessionKey)) {
                return;
            }
            done = true;
            // The pending flag is cleared before the favorite is applied or refreshed, so status
            // queries are no longer held back once the toggle has ended.
            ZzWorldActivity.setPlayPending(activity, false);
            if (success) {
                ZzWorldActivity.applyFavorite(activity, ((ApiResponse) result).faved == 1);
            } else {
                // On failure the favorite state is reloaded rather than guessed, because the
                // toggle may or may not have taken effect on the server.
                ZzWorldActivity.refreshFavorite(activity);
            }
            activity.showFavoriteResult(success);
        });
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        handleResult(result instanceof ApiResponse && ((ApiResponse) result).code == 200, result);
    }

    @Override
    public void onFail(final Object request, final String error) {
        handleResult(false, null);
    }
}
