/*
 * Handles the growth report response for one request sent by ZzReportActivity.loadReport, carrying
 * the generation, period and session-baby key captured when it was sent. Both outcomes move to the
 * UI thread and drop the result if the activity has moved on to another request, period or baby.
 * They share the done flag, so only the first outcome acts. A usable payload is cached for its
 * period and shown; anything else shows the retryable failure view.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportLoadCallback implements HttpModuleHandleListener {

    public final ZzReportActivity activity;
    public final int generation;
    public final int period;
    public final String key;
    public final AtomicBoolean done;

    public ReportLoadCallback(final ZzReportActivity activity, final int generation, final int period, final String key, final AtomicBoolean done) {
        this.activity = activity;
        this.generation = generation;
        this.period = period;
        this.key = key;
        this.done = done;
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ZzReportActivity.isRequestCurrentFor(activity, generation, period, key)) return;
                if (!done.compareAndSet(false, true)) return;
                ZzReportActivity.setLoading(activity, false);
                Object report = result instanceof Map ? ((Map) result).get("report") : null;
                Object code = result instanceof Map ? ((Map) result).get("code") : null;
                // A missing code counts as success. Numeric codes must equal 200, so 200 or 200.0
                // pass and 404 fails. Other values must print as "200". A failed code or a report
                // that is not a Map both lead to the failure view.
                boolean ok = code == null || (code instanceof Number ? ((Number) code).doubleValue() == 200d : "200".equals(String.valueOf(code)));
                if (!ok || !(report instanceof Map)) activity.showLoadFailure(true);
                else {
                    ZzReportActivity.setLoadedPeriod(activity, period);
                    ZzReportActivity.reportCacheOf(activity).put(period, (Map) report);
                    activity.showReport((Map) report);
                }
            }
        });
    }

    @Override
    public void onFail(final Object request, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ZzReportActivity.isRequestCurrentFor(activity, generation, period, key)) return;
                if (!done.compareAndSet(false, true)) return;
                ZzReportActivity.setLoading(activity, false);
                activity.showLoadFailure(true);
            }
        });
    }
}
