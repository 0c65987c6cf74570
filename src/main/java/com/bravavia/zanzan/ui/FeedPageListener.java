/*
 * Appends the next page of recommendations to the catalog list, on the UI thread. A reply counts
 * only while the request and session are current and the server offset still equals the offset the
 * request was sent with. A 409 reply resets the catalog and reloads it from the start. An unusable
 * page leaves the "more" row in its error state. A good page is merged, the offset and the
 * has-more flag are advanced, 24 more rows are shown, and the list state is saved.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.RecommendationPage;

public class FeedPageListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String sessionKey;
    /**
     * The server offset at the time the request was sent; it is compared with the activity's
     * current offset to discard replies for a page that has already been loaded.
     */
    public final int offset;
    public boolean done;

    public FeedPageListener(final ZzWorldActivity activity, final int requestId,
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
            // The loading-more flag is cleared before any branch runs, so each of the outcomes
            // below leaves the list ready for another request.
            ZzWorldActivity.setLoadingMore(activity, false);
            if (result instanceof RecommendationPage && ((RecommendationPage) result).code == 409) {
                ZzWorldActivity.resetCatalogStateStatic(activity);
                activity.reload();
                return;
            }
            // A page that claims more data but does not move the offset forward is treated as a
            // failure. For example, offset 48 with nextOffset 48 would request the same page again
            // forever.
            if (!(result instanceof RecommendationPage) || ((RecommendationPage) result).code != 200
                    || ((RecommendationPage) result).hasMore
                    && ((RecommendationPage) result).nextOffset <= offset) {
                activity.updateMoreRow(true);
                return;
            }
            RecommendationPage body = (RecommendationPage) result;
            ZzWorldActivity.mergeItemsFromStatic(activity, body.datas, false);
            ZzWorldActivity.setHasMore(activity, body.hasMore);
            ZzWorldActivity.setServerOffset(activity, body.nextOffset);
            // The visible limit grows by 24 rows for each page that is accepted.
            ZzWorldActivity.setVisibleLimit(activity, ZzWorldActivity.getVisibleLimit(activity) + 24);
            activity.saveListState();
            activity.showCatalog();
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            // Failures use the same current-request and offset checks, so a late failure cannot
            // reset the row after a newer page has loaded.
            if (!done && ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)
                    && offset == ZzWorldActivity.getServerOffset(activity)) {
                done = true;
                ZzWorldActivity.setLoadingMore(activity, false);
                activity.updateMoreRow(true);
            }
        });
    }
}
