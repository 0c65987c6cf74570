/*
 * Bridges an HTTP module callback to the activity: a completion hops to the UI thread and
 * refreshes the packs, while failures are ignored.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;

public class CompletionListener implements HttpModuleHandleListener {
    private final ZzForestMiActivity activity;

    public CompletionListener(final ZzForestMiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object a,Object b)
    {
        this.activity.runOnUiThread(() -> {
            // The callback can arrive after the activity has begun closing, and the refresh is
            // skipped then.
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            this.activity.refreshPacks();
        });
    }

    @Override
    public void onFail(Object a,String b)
    {
    }
}
