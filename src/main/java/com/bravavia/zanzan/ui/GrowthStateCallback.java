/*
 * Carries the reply of the growth-ways request back to the activity on its UI thread and turns it
 * into a screen state. Both callbacks move to the main thread first. They drop the outcome unless
 * the request number still matches the activity's current one and the shared done flag is still
 * unset, so only the first outcome of a live request is applied. A reply is accepted only as a Map
 * whose "code" counts as success and whose "datas" is a List the adapter can parse; otherwise the
 * failed state shows. Parsed items replace the adapter contents, and an empty list shows the empty
 * state.
 */
package com.bravavia.zanzan.ui;

import android.view.View;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrowthStateCallback implements HttpModuleHandleListener {
    public final ZzGrowthExperienceActivity activity;
    /**
     * Number this load took from the activity's counter; it is compared with the activity's
     * current requestId so replies to older or destroyed loads are ignored.
     */
    public final int request;
    /**
     * Created fresh for each load and shared with whoever may report it; the first callback that
     * flips it from false to true is the only one that updates the screen.
     */
    public final AtomicBoolean done;

    public GrowthStateCallback(ZzGrowthExperienceActivity activity,
                        int request,
                        AtomicBoolean done) {
        this.activity = activity;
        this.request = request;
        this.done = done;
    }

    @Override
    public void onComplete(Object obj, Object result) {
        activity.runOnUiThread(()->completeOnMainThread(result));
    }
    @Override
    public void onFail(Object obj, String result) {
        activity.runOnUiThread(this::failOnMainThread);
    }

    private void completeOnMainThread(Object result) {
        // Both guards must pass: a stale request or a second report for the same load returns
        // without touching views or the loading flag.
        if (!ZzGrowthExperienceActivity.isActiveRequest(activity, request)
                || !done.compareAndSet(false, true)) return;
        // Cleared before any branch so the retry button can start a new load, since loadGrowthWays
        // returns early while loading is still true.
        ZzGrowthExperienceActivity.setLoading(activity, false);
        if (!(result instanceof Map)) {
            ZzGrowthExperienceActivity.showState(activity, R.string.growth_ways_failed, false);
            return;
        }
        Map<?, ?> body = (Map<?, ?>) result;
        if (!ZzGrowthExperienceActivity.isSuccessCode(body.get("code"))) {
            ZzGrowthExperienceActivity.showState(activity, R.string.growth_ways_failed, false);
            return;
        }
        Object data = body.get("datas");
        List<GrowthExperienceAdapter.ExperienceItem> items =
                data instanceof List ?
                        GrowthExperienceAdapter.parseItems((List<?>) data) :
                        null;
        // A null from parseItems counts as a failed reply, the same as a missing or non-list
        // "datas".
        if (items == null) {
            ZzGrowthExperienceActivity.showState(activity, R.string.growth_ways_failed, false);
            return;
        }
        ZzGrowthExperienceActivity.getAdapter(activity).replaceItems(items);
        if (items.isEmpty()) {
            ZzGrowthExperienceActivity.showState(activity, R.string.growth_ways_empty, false);
            return;
        }
        // Hides the loader and the state panel that showState made visible, so only the list
        // remains on screen.
        activity.findViewById(R.id.growth_ways_loader).setVisibility(View.GONE);
        activity.findViewById(R.id.growth_ways_state).setVisibility(View.GONE);
        ZzGrowthExperienceActivity.getWaysList(activity).setVisibility(View.VISIBLE);
        // Rechecks the column count after the list becomes visible and has content.
        ZzGrowthExperienceActivity.postColumnUpdate(activity);
    }

    private void failOnMainThread() {
        if (!ZzGrowthExperienceActivity.isActiveRequest(activity, request)
                || !done.compareAndSet(false, true)) return;
        ZzGrowthExperienceActivity.setLoading(activity, false);
        ZzGrowthExperienceActivity.showState(activity, R.string.growth_ways_failed, false);
    }
}
