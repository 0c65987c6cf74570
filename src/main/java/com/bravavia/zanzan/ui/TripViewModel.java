/*
 * Runs a save and exposes its progress as LiveData TripState. saveBaby marks SAVING and then
 * either saves at once, or first asks the remote to create a record. In the second case
 * NameFetchListener stores the returned value and then starts the save, and SaveFinishListener
 * ends it in DONE or FAILED. Callback results reach state only through postIfActive, which runs
 * them on the main thread and drops them after onCleared. The default BabyRemote wraps
 * ZanzanApiClient calls and turns their outcomes into SaveCallback calls.
 */
package com.bravavia.zanzan.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;

public class TripViewModel extends ViewModel {
    /**
     * saveBaby calls setValue directly, so it must run on the main thread, as LiveData.setValue
     * requires.
     */
    public final MutableLiveData<TripState> saveState = new MutableLiveData<>(TripState.IDLE);
    public final ZanzanApiClient repository = ZanzanApiClient.createLongTimeoutInstance();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BabyRemote remote = new BabyRemote() {
        @Override
        public void saveRemote(String id, String babyId, String babyName, String deviceId, String locationId, String code, String mode, String note, int duration, SaveCallback cb) {
            repository.saveOnboarding(id, babyId, babyName, deviceId, locationId, code, mode, note, duration, new HttpModuleHandleListener() {
                @Override
                public void onComplete(Object o, Object d) {
                    // Reports the id it was given, not anything from the response, as the success
                    // value.
                    cb.onSuccess(id);
                }

                @Override
                public void onFail(Object o, String m) {
                    cb.fail();
                }
            });
        }

        @Override
        public void fetchBabyId(String deviceId, String userId, SaveCallback cb) {
            repository.saveBaby("", deviceId, "\u6211\u7684\u5b9d\u8d1d", 0, "", userId, "", new HttpModuleHandleListener() {
                @Override
                public void onComplete(Object o, Object d) {
                    // Passes the response's babyId, or null when the response is not an
                    // ApiResponse; NameFetchListener treats null as failure.
                    cb.onSuccess(d instanceof ApiResponse ? ((ApiResponse) d).babyId : null);
                }

                @Override
                public void onFail(Object o, String m) {
                    cb.fail();
                }
            });
        }
    };
    /**
     * Sent as the first argument of saveRemote; saveBaby fills it from its id argument when it is
     * empty, and NameFetchListener sets it after a record is created.
     */
    public String babyName;
    /**
     * Set by onCleared; once true, posted work and further saveBaby calls do nothing.
     */
    public boolean cancelled;
    public String babyCode;

    public static ZanzanApiClient getRepository(TripViewModel viewModel) {
        return viewModel.repository;
    }

    public static void postToViewModel(TripViewModel viewModel, Runnable runnable) {
        viewModel.postIfActive(runnable);
    }

    public boolean isSaving() {
        return saveState.getValue() == TripState.SAVING;
    }

    /**
     * cancelled is checked when the runnable runs, not when it is posted, so work queued before
     * onCleared is dropped too.
     */
    public final void postIfActive(Runnable r) {
        mainHandler.post(() -> {
            if (cancelled) {
                return;
            }
            r.run();
        });
    }

    public void saveBaby(String id, String babyId, String babyName, String deviceId, String locationId, String code, String mode, String note, String remark, int duration) {
        // Rejects a call while SAVING, after DONE or after cancellation; after FAILED, a new call
        // retries.
        if (isSaving() || saveState.getValue() == TripState.DONE || cancelled) {
            return;
        }
        if (this.babyName == null || this.babyName.isEmpty()) {
            this.babyName = id;
        }
        this.babyCode = babyId;
        // SAVING is set before any remote call, so a repeated call arriving meanwhile is rejected
        // by the guard above.
        saveState.setValue(TripState.SAVING);

        Runnable startSave = () -> remote.saveRemote(this.babyName, babyName, deviceId, locationId, code, mode, note, remark, duration, new SaveFinishListener(this));

        // Example: when the stored babyName is empty and id is non-empty, id is copied in and the
        // save starts at once; the fetch path runs only when both are null or empty.
        if (this.babyName != null && !this.babyName.isEmpty()) {
            startSave.run();
            return;
        }

        // No id known yet: create the baby first, then continue with the save.
        remote.fetchBabyId(babyId, babyName, new NameFetchListener(this, startSave));
    }

    @Override
    public void onCleared() {
        // Sets cancelled, then empties the handler queue, so neither queued nor later network
        // results change state after clearing.
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public interface SaveCallback {
        /**
         * The meaning of the string depends on the call: the default saveRemote passes the id it
         * was given, and fetchBabyId passes the created record's babyId or null.
         */
        void onSuccess(String babyName);

        void fail();
    }

    public interface BabyRemote {
        void saveRemote(String id, String babyId, String babyName, String deviceId, String locationId, String code, String mode, String note, int duration, SaveCallback callback);

        void fetchBabyId(String deviceId, String userId, SaveCallback callback);
    }

    public enum TripState {
        IDLE, SAVING, FAILED, DONE
    }


}
