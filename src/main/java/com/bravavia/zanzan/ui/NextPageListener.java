/*
 * Handles a follow-on catalog page during the initial load, on the UI thread. A reply counts only
 * while the request, session and server offset all match. It rejects unusable pages with the same
 * test as FeedPageListener, but shows the load error instead of a retry row. A good page is merged
 * and its offset, total and has-more state are stored. Control then passes back to retryLoad,
 * which links this listener with FirstPageListener.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.RecommendationPage;

public class NextPageListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String sessionKey;
    public final int offset;
    public boolean done;

    public NextPageListener(final ZzWorldActivity activity, final int requestId,
                            final String sessionKey, final int offset) {
        this.activity = activity;
        this.requestId = requestId;
        this.sessionKey = sessionKey;
        this.offset = offset;
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(() -> {
            if (done || !ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)
                    || offset != ZzWorldActivity.getServerOffset(activity)) {
                return;
            }
            done = true;
            // For example, hasMore with offset 24 and nextOffset 24 fails here, because another
            // request would fetch the same page again.
            if (!(result instanceof RecommendationPage) || ((RecommendationPage) result).code != 200
                    || ((RecommendationPage) result).hasMore
                    && ((RecommendationPage) result).nextOffset <= offset) {
                ZzWorldActivity.showLoadErrorStatic(activity);
                return;
            }
            RecommendationPage body = (RecommendationPage) result;
            // This merge passes false, so the page is added after the items already merged from
            // the first page.
            ZzWorldActivity.mergeItemsFromStatic(activity, body.getDatas(), false);
            ZzWorldActivity.setServerOffset(activity, body.nextOffset);
            ZzWorldActivity.setLoadedCount(activity, body.total);
            ZzWorldActivity.setHasMore(activity, body.hasMore);
            ZzWorldActivity.retryLoad(activity, requestId, sessionKey);
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            // A failure is applied only if the reply is still current and the offset has not
            // moved, matching the checks in onComplete.
            if (!done && ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)
                    && offset == ZzWorldActivity.getServerOffset(activity)) {
                done = true;
                ZzWorldActivity.showLoadErrorStatic(activity);
            }
        });
    }
}
