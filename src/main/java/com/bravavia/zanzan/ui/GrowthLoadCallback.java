/*
 * Carries one growth-center request result back to the activity on the UI thread. Each callback
 * holds the request id and key captured when the load started, plus an AtomicBoolean it shares
 * with nobody but itself. A result is applied only if the activity still accepts that id and key
 * and no outcome has been applied yet. Success parses and binds the info, while a parse failure or
 * onFail shows the error state.
 */
package com.bravavia.zanzan.ui;

import android.view.View;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class GrowthLoadCallback implements HttpModuleHandleListener {
    private final ZzGrowthCenterActivity activity;
    private final int requestId;
    private final String requestKey;
    private final AtomicBoolean completed;

    public GrowthLoadCallback(ZzGrowthCenterActivity activity, int requestId,
                       String requestKey, AtomicBoolean completed) {
        this.activity = activity;
        this.requestId = requestId;
        this.requestKey = requestKey;
        this.completed = completed;
    }

    @Override
    public void onComplete(Object tag, Object result) {
        activity.runOnUiThread(() -> {
            // Both callbacks test the same flag inside the posted runnable, so whichever runs
            // first on the UI thread wins and the other returns. A response for an older request,
            // a finished activity or a changed session key is dropped without touching the loading
            // flag.
            if (!ZzGrowthCenterActivity.isCurrentRequest(
                    activity, requestId, requestKey) || !completed.compareAndSet(false, true)) return;
            ZzGrowthCenterActivity.setLoading(activity, false);
            UserLevelInfo info = UserLevelInfo.parse(result);
            // An unparseable result is handled like a failed request; loading was already cleared
            // above.
            if (info == null) {
                ZzGrowthCenterActivity.showLoadErrorState(activity);
                return;
            }
            ZzGrowthCenterActivity.setGrowth(activity, info);
            activity.findViewById(R.id.gc_status).setVisibility(View.GONE);
            ZzGrowthCenterActivity.setContentVisible(activity, true);
            ZzGrowthCenterActivity.showGrowthState(activity, info);
        });
    }

    @Override
    public void onFail(Object tag, String message) {
        activity.runOnUiThread(() -> {
            if (!ZzGrowthCenterActivity.isCurrentRequest(
                    activity, requestId, requestKey) || !completed.compareAndSet(false, true)) return;
            ZzGrowthCenterActivity.setLoading(activity, false);
            ZzGrowthCenterActivity.showLoadErrorState(activity);
        });
    }
}
