/*
 * Handles the reply to a request that changes an item's favorite state, sending both success and
 * failure through applyResult on the UI thread. A reply is ignored unless the activity still
 * matches this request's sequence, key and URL, and only the first such reply is applied.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.ApiResponse;

public class FavoriteUpdateListener implements HttpModuleHandleListener {
    public final ZzPlayerActivity activity;
    public final int requestSeq;
    public final String requestKey;
    public final String currentUrl;
    public final boolean fallbackFavorited;
    public boolean done;

    public FavoriteUpdateListener(ZzPlayerActivity activity, int requestSeq, String requestKey, String currentUrl,
                           boolean fallbackFavorited) {
        this.activity = activity;
        this.requestSeq = requestSeq;
        this.requestKey = requestKey;
        this.currentUrl = currentUrl;
        this.fallbackFavorited = fallbackFavorited;
    }

    private void applyResult(final boolean success, final Object data) {
        activity.runOnUiThread(() -> {
            if (done || !ZzPlayerActivity.isSameRequestFor(activity, requestSeq, requestKey, currentUrl)) {
                return;
            }
            done = true;
            ZzPlayerActivity.setPlayerEnabledFor(activity, false);
            // On failure the flag falls back to the value given at construction. On success it
            // follows the response's faved field, where any value other than 1 means not
            // favorited.
            boolean favorited = fallbackFavorited;
            if (success) {
                favorited = data instanceof ApiResponse && ((ApiResponse) data).faved == 1;
            }
            ZzPlayerActivity.setFavoritedFor(activity, favorited);
            activity.showFavoriteResult(success);
        });
    }

    @Override
    public void onComplete(Object key, Object data) {
        // Only an ApiResponse with code 200 counts as success; any other reply is handled like a
        // failure.
        applyResult(data instanceof ApiResponse && ((ApiResponse) data).code == 200, data);
    }

    @Override
    public void onFail(Object key, String message) {
        applyResult(false, null);
    }
}
