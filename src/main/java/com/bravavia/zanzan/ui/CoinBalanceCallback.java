/*
 * Applies a coin balance result from ShopInventory to the activity's coins view on the UI thread.
 * Each result is checked against the cache key and coin request id captured when refreshCoins sent
 * the request, so replies from an older request or another account are ignored. One AtomicBoolean
 * per request lets only the first of onSuccess or onError clear the loading flag, re-enable the
 * view and set its text.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.CoinResponse;
import com.bravavia.zanzan.data.ShopInventory;

import java.util.concurrent.atomic.AtomicBoolean;

public class CoinBalanceCallback
        implements ShopInventory.ResultCallback<CoinResponse> {
    public final ZzBackpackActivity activity;
    public final String cacheKey;
    public final int requestId;
    public final AtomicBoolean completed;

    public CoinBalanceCallback(
            final ZzBackpackActivity activity,
            final String cacheKey,
            final int requestId,
            final AtomicBoolean completed
    ) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.requestId = requestId;
        this.completed = completed;
    }

    @Override
    public void onSuccess(final CoinResponse response) {
        activity.runOnUiThread(() -> {
            // Compares against the coin counter, not the backpack one, so coin and backpack
            // requests are voided independently.
            if (!activity.isCurrentRequest(cacheKey)
                    || requestId != activity.getCoinRequestId()) {
                return;
            }
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            activity.setCoinsLoading(false);
            // refreshCoins disabled the view while loading; it is re-enabled on both outcomes so a
            // tap can retry.
            activity.getCoinsView().setEnabled(true);
            // As with the backpack load, codes 0 and 200 are success; anything else shows the
            // failure string instead of a number.
            if (response == null || (response.code != 0 && response.code != 200)) {
                activity.getCoinsView().setText(R.string.store_balance_failed);
            } else {
                activity.getCoinsView().setText(activity.getString(
                        R.string.store_coin_value, response.coins));
            }
        });
    }

    @Override
    public void onError(final String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentRequest(cacheKey)
                    || requestId != activity.getCoinRequestId()) {
                return;
            }
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            activity.setCoinsLoading(false);
            activity.getCoinsView().setEnabled(true);
            activity.getCoinsView().setText(R.string.store_balance_failed);
        });
    }
}
