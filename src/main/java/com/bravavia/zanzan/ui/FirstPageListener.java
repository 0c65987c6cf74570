/*
 * Handles the first catalog page on the UI thread. If the request and session are still current,
 * the loading flag is cleared. A valid page is then merged as the first page, and the offset,
 * total and has-more state are stored. Control then passes to retryLoad with the same request id
 * and session, as NextPageListener does after later pages. Any other result, and any failure, sets
 * the load error and shows an error status with a retry that calls reload.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendationPage;

public class FirstPageListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String sessionKey;
    public boolean done;

    public FirstPageListener(final ZzWorldActivity activity, final int requestId,
                             final String sessionKey) {
        this.activity = activity;
        this.requestId = requestId;
        this.sessionKey = sessionKey;
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(() -> {
            if (done || !ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)) {
                return;
            }
            done = true;
            ZzWorldActivity.setLoading(activity, false);
            if (result instanceof RecommendationPage && ((RecommendationPage) result).code == 200) {
                RecommendationPage body = (RecommendationPage) result;
                // If more data is promised but nextOffset is 0 or below, the next request would
                // ask for the same start again, so this is shown as a load error.
                if (body.hasMore && body.nextOffset <= 0) {
                    ZzWorldActivity.showLoadErrorStatic(activity);
                    return;
                }
                // The first page passes true to the merge, while the later-page listeners pass
                // false.
                ZzWorldActivity.mergeItemsFromStatic(activity, body.getDatas(), true);
                ZzWorldActivity.setServerOffset(activity, body.nextOffset);
                ZzWorldActivity.setLoadedCount(activity, body.total);
                ZzWorldActivity.setHasMore(activity, body.hasMore);
                // The same request id and session are passed on, so the next step stays tied to
                // this load and is dropped if a newer load starts.
                ZzWorldActivity.retryLoad(activity, requestId, sessionKey);
                return;
            }
            // A non-200 or unexpected reply is handled the same way as a network failure in
            // onFail.
            ZzWorldActivity.setLoadError(activity, true);
            activity.showStatus(R.string.zz_world_error, R.string.zz_world_retry,
                    activity::reload);
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            if (done || !ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)) {
                return;
            }
            done = true;
            ZzWorldActivity.setLoading(activity, false);
            ZzWorldActivity.setLoadError(activity, true);
            activity.showStatus(R.string.zz_world_error, R.string.zz_world_retry,
                    activity::reload);
        });
    }
}
