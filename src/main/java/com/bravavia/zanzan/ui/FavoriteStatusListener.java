/*
 * Receives the reply to a favorite-status query and applies it to the player activity on the UI
 * thread. A reply counts only while the activity still reports this request's sequence, key and
 * URL. Only the first matching reply takes effect, and a 200 response sets the favorited flag from
 * its faved field.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.ApiResponse;

public class FavoriteStatusListener implements HttpModuleHandleListener {
    public final ZzPlayerActivity activity;
    public final int requestSeq;
    public final String requestKey;
    public final String currentUrl;
    /**
     * Only read and written on the UI thread. It is set once a matching reply has been handled, so
     * later replies are ignored.
     */
    public boolean done;

    public FavoriteStatusListener(ZzPlayerActivity activity, int requestSeq, String requestKey, String currentUrl) {
        this.activity = activity;
        this.requestSeq = requestSeq;
        this.requestKey = requestKey;
        this.currentUrl = currentUrl;
    }

    @Override
    public void onComplete(Object key, Object data) {
        activity.runOnUiThread(() -> {
            if (done || !ZzPlayerActivity.isSameRequestFor(activity, requestSeq, requestKey, currentUrl)) {
                return;
            }
            done = true;
            if (data instanceof ApiResponse && ((ApiResponse) data).code == 200) {
                ZzPlayerActivity.setFavoritedFor(activity, ((ApiResponse) data).faved == 1);
            }
        });
    }

    @Override
    public void onFail(Object key, String message) {
        activity.runOnUiThread(() -> {
            if (ZzPlayerActivity.isSameRequestFor(activity, requestSeq, requestKey, currentUrl)) {
                done = true;
            }
        });
    }
}
