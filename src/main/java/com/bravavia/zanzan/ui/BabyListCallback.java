/*
 * Applies the reply to a baby-list request to ZzBabyManageActivity on the UI thread. The reply is
 * dropped when a newer request was sent, the account changed or the form is open. On success it
 * replaces the shown list and caches each profile; otherwise it shows an error that can be tapped
 * to retry.
 */
package com.bravavia.zanzan.ui;

import android.os.Parcelable;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BabyListResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;

public class BabyListCallback implements HttpModuleHandleListener {
    public final ZzBabyManageActivity activity;
    /**
     * Value of the activity's requestSeq when the request was sent; isCurrent compares it with the
     * latest value to detect a stale reply.
     */
    public final int seq;

    public BabyListCallback(ZzBabyManageActivity activity, int seq) {
        this.activity = activity;
        this.seq = seq;
    }

    @Override
    public void onComplete(Object id, Object data) {
        activity.runOnUiThread(() -> {
            // The editing check keeps a late reply from redrawing the list behind an open form.
            if (!activity.isCurrent(seq) || activity.editing) return;
            if (data instanceof BabyListResponse response && response.code == 200) {
                // Keep the scroll position across the refresh.
                Parcelable state = activity.recyclerView.getLayoutManager().onSaveInstanceState();
                activity.babies.clear();
                // A null datas gives an empty list and the empty message; null entries are skipped
                // so the adapter does not bind a null profile.
                if (response.datas != null) for (BabyProfile baby : response.datas)
                    if (baby != null) activity.babies.add(baby);
                for (BabyProfile baby : activity.babies) SessionManager.saveBabyInfo(baby);
                activity.adapter.notifyDataSetChanged();
                activity.recyclerView.getLayoutManager().onRestoreInstanceState(state);
                // An empty list gets a message with no retry tap; a non-200 code or another reply
                // type falls through to the retryable error below.
                if (activity.babies.isEmpty()) activity.showStatusMessage(R.string.zz_baby_empty, false);
                else activity.hideStatus();
            } else {
                activity.showStatusMessage(R.string.zz_baby_error, true);
            }
        });
    }

    @Override
    public void onFail(Object id, String data) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrent(seq) && !activity.editing) activity.showStatusMessage(R.string.zz_baby_error, true);
        });
    }
}
