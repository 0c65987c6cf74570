/*
 * Completes a change of the account's current baby requested by switchBabyNow. On success it
 * stores the new baby id and profile in SessionManager. It then rebinds the list so the current
 * label and the disabled switch button move to that row. A failure shows an error without retry
 * and leaves the current baby unchanged.
 */
package com.bravavia.zanzan.ui;

import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;

public class BabySwitchCallback implements HttpModuleHandleListener {
    public final ZzBabyManageActivity activity;
    public final int seq;
    public final BabyProfile baby;

    public BabySwitchCallback(ZzBabyManageActivity activity, int seq, BabyProfile baby) {
        this.activity = activity;
        this.seq = seq;
        this.baby = baby;
    }

    @Override
    public void onComplete(Object id, Object data) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrent(seq)) return;
            // Reset before the result is checked, so the add button and row buttons come back in
            // both outcomes.
            activity.setSaving(false);
            if (data instanceof ApiResponse response && response.code == 200) {
                SessionManager.setBabyId(baby.babyId);
                SessionManager.saveBabyInfo(baby);
                activity.adapter.notifyDataSetChanged();
                Toast.makeText(activity, R.string.zz_baby_switched, Toast.LENGTH_SHORT).show();
            } else {
                activity.showStatusMessage(R.string.zz_baby_switch_error, false);
            }
        });
    }

    @Override
    public void onFail(Object id, String data) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrent(seq)) {
                activity.setSaving(false);
                activity.showStatusMessage(R.string.zz_baby_switch_error, false);
            }
        });
    }
}
