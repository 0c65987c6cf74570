/*
 * Receives the HTTP callbacks for one sync request and passes the outcome to the engine's response
 * handler. On completion the body is parsed as a JSON object and given to onSuccess. Failures call
 * onFailure with a flag. A usage counter is incremented before parsing whenever the request's
 * "changes" value is not the literal empty array.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.UsageCounter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles the response of a forest sync request. */
public class ForestSyncListener implements HttpModuleHandleListener {
    public final CloudSyncEngine.SyncResponseHandler handler;
    public final SyncManager manager; public final Map params; public final String userId, babyId;

    public ForestSyncListener(final SyncManager manager, final Map params, final String userId, final String babyId,
            final CloudSyncEngine.SyncResponseHandler handler) {
        this.manager = manager;
        this.params = params;
        this.userId = userId;
        this.babyId = babyId;
        this.handler = handler;
    }

    @Override public void onComplete(Object requestId, Object response) {
        try {
            // Compares against the literal "[]", so any other value increments the counter,
            // including an absent key (null). The increment also happens when the parse below
            // fails.
            if (!"[]".equals(params.get("changes")))
                UsageCounter.increment(userId, babyId);
            // A body that is not a JSON object throws JSONException, which is reported as a
            // failure that does not ask the user to log in.
            handler.onSuccess(new JSONObject(String.valueOf(response)));
        } catch (JSONException e) { handler.onFailure(false); }
    }

    @Override public void onFail(Object requestId, String message) {
        // true when the server asks to log in again.
        handler.onFailure(message != null && message.contains("重新登录"));
    }
}
