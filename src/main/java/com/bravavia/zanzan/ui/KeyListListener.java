/*
 * Loads the list of section entries, each an item with a non-empty key, on the UI thread. A reply
 * counts only while its id equals the catalog request id and the activity is neither finishing nor
 * destroyed. A good reply replaces the entries, binds entry buttons in poster mode, and redraws
 * the catalog unless the main load is running or showing an error. A bad reply or a failure marks
 * a reload as pending and redraws the catalog under the same condition.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.CategoryResponse;

public class KeyListListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public boolean done;

    public KeyListListener(final ZzWorldActivity activity, final int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    /**
     * Opens the section for a single entry; it delegates to the activity's English-section opener.
     */
    public static void applyKeyItem(final ZzWorldActivity activity, CategoryResponse.CategoryItem item) {
        ZzWorldActivity.openEnglishSection(activity, item);
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(() -> {
            // Finishing and destroyed states are checked because the handler changes views, and it
            // must not do so on an activity that is going away.
            if (done || requestId != ZzWorldActivity.getCatalogRequestId(activity)
                    || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            done = true;
            if (result instanceof CategoryResponse && ((CategoryResponse) result).code == 200) {
                // The list is cleared before it is refilled, so entries from an earlier reply do
                // not remain; null items and items with an empty key are skipped.
                ZzWorldActivity.getSectionEntries(activity).clear();
                if (((CategoryResponse) result).datas != null) {
                    for (CategoryResponse.CategoryItem item : ((CategoryResponse) result).datas) {
                        if (item != null && !ZzWorldActivity.orEmpty(item.key).isEmpty()) {
                            ZzWorldActivity.getSectionEntries(activity).add(item);
                        }
                    }
                }
                if (ZzWorldActivity.isPosterModeStatic(activity)) {
                    // Buttons are bound only in poster mode, and WorldResultConsumer handles what
                    // each button produces.
                    CoverLoader.bindEntryButtons(activity,
                            ZzWorldActivity.getSectionEntries(activity),
                            new WorldResultConsumer(activity));
                }
                // The catalog is not redrawn while the main load is running or its error is shown,
                // so that status screen is not replaced.
                if (ZzWorldActivity.isLoading(activity) || ZzWorldActivity.isLoadError(activity)) {
                    return;
                }
                activity.showCatalog();
                return;
            }
            // A failed key list is not shown to the user; instead a reload is marked as pending.
            ZzWorldActivity.setReloadPending(activity, true);
            if (!ZzWorldActivity.isLoading(activity) && !ZzWorldActivity.isLoadError(activity)) {
                activity.showCatalog();
            }
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            if (done || requestId != ZzWorldActivity.getCatalogRequestId(activity)
                    || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            done = true;
            ZzWorldActivity.setReloadPending(activity, true);
            if (!ZzWorldActivity.isLoading(activity) && !ZzWorldActivity.isLoadError(activity)) {
                activity.showCatalog();
            }
        });
    }
}
