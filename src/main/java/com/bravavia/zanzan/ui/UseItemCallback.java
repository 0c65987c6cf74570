/*
 * Finishes an item-use request started by ZzBackpackActivity.onUseItem. Both onLoaded and onError
 * go through finishUse, which on the UI thread checks the captured cache key and use request id,
 * then lets the shared AtomicBoolean admit only the first result. It undoes the busy state set
 * before the request (activity flag, tapped view, adapter) and shows a toast. On success it either
 * reloads the backpack or applies the returned items, then refreshes coins.
 */
package com.bravavia.zanzan.ui;

import android.widget.TextView;

import com.bravavia.zanzan.data.FrameInventoryResponse;
import com.bravavia.zanzan.data.FrameRepository;

import java.util.concurrent.atomic.AtomicBoolean;

public class UseItemCallback implements FrameRepository.FramesCallback {
    public final ZzBackpackActivity activity;
    public final String cacheKey;
    public final int requestId;
    public final AtomicBoolean completed;
    public final TextView view;

    public UseItemCallback(final ZzBackpackActivity activity, final String cacheKey,
            final int requestId, final AtomicBoolean completed,
            final TextView view) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.requestId = requestId;
        this.completed = completed;
        this.view = view;
    }

    @Override
    public void onLoaded(final FrameInventoryResponse response) {
        // The server's msg is passed along, but showUseResult replaces it with the fixed success
        // text when the use succeeds.
        finishUse(true, response, response == null ? null : response.msg);
    }

    @Override
    public void onError(final String message) {
        finishUse(false, null, message);
    }

    public final void finishUse(boolean fromSuccess,
            final FrameInventoryResponse response, final String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentRequest(cacheKey)
                    || requestId != activity.getUseRequestId()) {
                return;
            }
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            activity.setUsingItem(false);
            view.setEnabled(true);
            if (activity.getAdapter() != null) {
                activity.getAdapter().setBusy(false);
            }
            // fromSuccess is false for onError, so nothing from that path counts as success; when
            // success is true, response is known to be non-null below.
            boolean success = fromSuccess && response != null
                    && (response.code == 0 || response.code == 200);
            activity.showUseResult(success, message);
            if (success) {
                // A success reply without an item list triggers a fresh fetch, otherwise its list
                // replaces the items directly. usingItem was cleared above because refreshBackpack
                // returns early while it is set.
                if (response.getItems() == null) {
                    activity.refreshBackpack();
                } else {
                    activity.onBackpackLoaded(response);
                }
                activity.refreshCoins();
            }
        });
    }
}
