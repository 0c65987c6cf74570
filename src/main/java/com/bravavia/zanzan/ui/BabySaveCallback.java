/*
 * Handles the server reply to a create or edit started by saveBaby in ZzBabyManageActivity. It
 * carries the submitted name, age tier and grade. On success an edited profile is updated and
 * cached locally, and showList returns to the list and reloads it. On failure the form stays open
 * with its inputs, and an error without retry is shown.
 */
package com.bravavia.zanzan.ui;

import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BabyProfile;
import com.bravavia.zanzan.data.SessionManager;

public class BabySaveCallback implements HttpModuleHandleListener {
    public final ZzBabyManageActivity activity;
    public final int seq;
    /**
     * The profile being edited, or null when a new one was created; a new profile then appears
     * only through the reload in showList.
     */
    public final BabyProfile baby;
    public final String name;
    public final String ageTier;
    public final String grade;

    public BabySaveCallback(ZzBabyManageActivity activity, int seq, BabyProfile baby,
                     String name, String ageTier, String grade) {
        this.activity = activity;
        this.seq = seq;
        this.baby = baby;
        this.name = name;
        this.ageTier = ageTier;
        this.grade = grade;
    }

    @Override
    public void onComplete(Object id, Object data) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrent(seq)) return;
            // Cleared before the result check, so the inputs are enabled again whether or not the
            // save worked.
            activity.setSaving(false);
            if (data instanceof ApiResponse response && response.code == 200) {
                if (baby != null) {
                    baby.name = name;
                    baby.ageTier = ageTier;
                    baby.grade = grade;
                    SessionManager.saveBabyInfo(baby);
                }
                Toast.makeText(activity, R.string.zz_baby_saved, Toast.LENGTH_SHORT).show();
                activity.showList();
                return;
            }
            activity.showStatusMessage(R.string.zz_baby_save_error, false);
        });
    }

    @Override
    public void onFail(Object id, String data) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrent(seq)) {
                activity.setSaving(false);
                activity.showStatusMessage(R.string.zz_baby_save_error, false);
            }
        });
    }
}
