/*
 * Applies the result of one favorites fetch started by the activity's loadFavorites, with all work
 * posted to the activity's UI thread. Each callback carries the load token, owner key and account
 * id taken when its request was issued. isStillRequestCurrent compares these with the activity's
 * current values so that late responses are dropped. The AtomicBoolean is shared with the caller
 * so that only the first of onComplete or onFail acts. A list response is parsed into drama and
 * audio items that replace the activity's lists; any other outcome clears loading and calls
 * showRefreshFailed.
 */
package com.bravavia.zanzan.ui;

import android.text.TextUtils;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.ui.ZzFavoritesActivity.FavoriteItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FavoritesLoadCallback implements HttpModuleHandleListener {
        /**
         * Created fresh for each request; a successful compareAndSet from false to true marks the
         * response as handled, so a later onComplete or onFail for the same request returns early.
         */
        public final AtomicBoolean responseHandled;
        /**
         * Copy of activity.loadToken at request time. The activity increments loadToken on every
         * new load, in onPause and in onDestroy, so any of these makes this callback stale.
         */
        public final int requestToken;
        public final String requestOwnerKey;
        public final String requestAccountId;

        public FavoritesLoadCallback(final ZzFavoritesActivity activity, final int requestToken, final String requestOwnerKey, final String requestAccountId, final AtomicBoolean responseHandled) {
            this.activity = activity;
            this.requestToken = requestToken;
            this.requestOwnerKey = requestOwnerKey;
            this.requestAccountId = requestAccountId;
            this.responseHandled = responseHandled;
        }

        public final ZzFavoritesActivity activity;

        // Ignores responses that belong to an older request, another owner or another account.
        public final boolean isStillRequestCurrent() {
            return !activity.isFinishing()
                    && !activity.isDestroyed()
                    && requestToken == activity.loadToken
                    && requestOwnerKey.equals(activity.getOwnerKey())
                    && requestAccountId.equals(activity.getAccountId());
        }

        @Override
        public void onComplete(Object req, Object res) {
            // The checks and all reads and writes of activity fields and views run on the UI
            // thread, the same thread as applyTab and the lifecycle methods.
            activity.runOnUiThread(() -> {
                if (!isStillRequestCurrent()
                        || !this.responseHandled.compareAndSet(false, true)) {
                    return;
                }
                // Cleared before the type check so that a malformed response also ends the loading
                // state.
                activity.loading = false;
                if (!(res instanceof List)) {
                    activity.showRefreshFailed();
                    return;
                }

                List<FavoriteItem> nextDramaItems = new ArrayList<>();
                List<FavoriteItem> nextAudioItems = new ArrayList<>();
                // Dedup keys have the form type + ":" + contentId, e.g. "drama:42"; "video" is
                // renamed to "drama" first, so a video entry and a drama entry with the same id
                // collapse into one.
                Set<String> seen2 = new HashSet<>();
                for (Object obj : (List<?>) res) {
                    if (!(obj instanceof Map)) {
                        continue;
                    }
                    Map<?, ?> map = (Map<?, ?>) obj;
                    FavoriteItem item = new FavoriteItem();
                    item.type = activity.stringOf(map.get("contentType"));
                    if ("video".equals(item.type)) {
                        item.type = "drama";
                    }
                    // Only the audio and drama types are kept; any other contentType, including a
                    // missing one (stringOf gives ""), is skipped.
                    if (!"audio".equals(item.type) && !"drama".equals(item.type)) {
                        continue;
                    }
                    item.contentId = activity.stringOf(map.get("contentId"));
                    item.title = activity.stringOf(map.get("title"));
                    item.coverUrl = activity.stringOf(map.get("coverUrl"));
                    // Entries without an id or title are dropped, and for a repeated key the first
                    // occurrence wins, because add returns false for it.
                    if (TextUtils.isEmpty(item.contentId)
                            || TextUtils.isEmpty(item.title)
                            || !seen2.add(item.type + ":" + item.contentId)) {
                        continue;
                    }
                    if ("audio".equals(item.type)) {
                        nextAudioItems.add(item);
                    } else {
                        nextDramaItems.add(item);
                    }
                }
                // Both lists are built in full before the swap, so an empty List response empties
                // both tabs, while a failure leaves the previous items in place.
                activity.dramaItems.clear();
                activity.dramaItems.addAll(nextDramaItems);
                activity.audioItems.clear();
                activity.audioItems.addAll(nextAudioItems);
                // Relabels the tab counts and runs applyTab, which rebinds the adapter and picks
                // the list or empty state.
                activity.refreshTabCounts();
            });
        }

        @Override
        public void onFail(Object req,String msg) {
            activity.runOnUiThread(() -> {
                // Same guard as onComplete; loadFavorites also calls onFail directly when issuing
                // the request throws, and that call is posted to the UI thread as well.
                if (!isStillRequestCurrent()
                        || !this.responseHandled.compareAndSet(false, true)) {
                    return;
                }
                activity.loading = false;
                // Shows an error state with retry if the visible tab is empty; otherwise keeps the
                // old items and shows a toast.
                activity.showRefreshFailed();
            });
        }
    }
