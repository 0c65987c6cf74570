/*
 * Runs a caller's intent through the AndroidX activity result API and returns the result to a
 * callback stored beforehand. A caller puts its callback into pendingCallbacks under an int key,
 * then starts this activity with the target intent and that key as extras. onCreate claims the
 * callback, registers a launcher and launches on a later turn of the message queue. The result is
 * stored, the next onResume schedules finishing, and onDestroy finally hands the stored result to
 * the callback.
 */
package com.tormevex.wxsdk.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActivityForResultUtilActivity extends AppCompatActivity {

    @NotNull
    public static final String EXTRA_ACTIVITY_INTENT = "extra_activity_intent";

    @NotNull
    public static final String EXTRA_ACTIVITY_HASH_CODE = "extra_activity_hash_code";

    /**
     * Key into pendingCallbacks, read from EXTRA_ACTIVITY_HASH_CODE; it is 0 when the extra is
     * absent.
     */
    public int hashCode;

    @Nullable
    public ActivityResultLauncher<Intent> launcher;

    @Nullable
    public ActivityResultCallback<ActivityResult> callback;

    @Nullable
    public ActivityResult result;

    /**
     * Set by storeResult and cleared in onResume, so only the first resume after a result triggers
     * finishing.
     */
    public boolean resultReceived;

    @Nullable
    public Intent activityIntent;

    @NotNull
    public static final ActivityResultCompanion companion = new ActivityResultCompanion(null);

    // Callbacks waiting for a result, keyed by the hash code passed in the start intent.
    @NotNull
    public static final Map<Integer, ActivityResultCallback<ActivityResult>> pendingCallbacks = new LinkedHashMap<>();

    public final void finishWithoutAnim() {

        final ActivityForResultUtilActivity this_ = this;
        // Finishing is posted to the decor view's queue rather than done inside the current
        // lifecycle callback.
        this.getWindow().getDecorView().post(new Runnable() {
            public final void run() {
                finishActivity(this_);
            }
        });
    }

    public static final void finishActivity(ActivityForResultUtilActivity activity) {

        activity.finish();

    }

    public static final void storeResult(ActivityForResultUtilActivity activity, ActivityResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        activity.result = result;
        activity.resultReceived = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityIntent = IntentCompat.getParcelableExtra(this.getIntent(), EXTRA_ACTIVITY_INTENT, Intent.class);
        this.hashCode = this.getIntent().getIntExtra(EXTRA_ACTIVITY_HASH_CODE, 0);
        // With no target intent there is nothing to launch, and no callback is taken from the map.
        if (this.activityIntent == null) {
            this.finishWithoutAnim();
        } else {
            this.callback = pendingCallbacks.get(this.hashCode);
            // Removing the entry means each key is claimed once; a later start with the same key
            // finds no callback. A recreated instance finds the one onDestroy put back.
            pendingCallbacks.remove(this.hashCode);
            // Registered in onCreate because AndroidX requires launchers to be registered before
            // the activity reaches STARTED.
            this.launcher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    storeResult(ActivityForResultUtilActivity.this, result);
                }
            });
            final ActivityForResultUtilActivity this_ = this;

            // A recreated instance does not launch again: the open activity's result comes back
            // to this launcher.
            if (savedInstanceState != null) {
                return;
            }
            // Posted so the launch runs only after onCreate has returned.
            this.getWindow().getDecorView().post(new Runnable() {
                public final void run() {
                    launchIntent(this_);
                }
            });
        }
    }

    public static final void launchIntent(ActivityForResultUtilActivity activity) {

        ActivityResultLauncher<Intent> launcher = activity.launcher;
        if (launcher != null) {
            Intent intent = activity.activityIntent;
            // Non-null here, because a launcher is only created when onCreate found an intent.
            Intrinsics.checkNotNull(intent);
            launcher.launch(intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The result is stored before this activity resumes, so the first onResume after the
        // launched activity returns sees the flag.
        if (this.resultReceived) {
            this.resultReceived = false;
            final ActivityForResultUtilActivity this_ = this;
            this.getWindow().getDecorView().post(new Runnable() {
                public final void run() {
                    // finishDeferred calls finishWithoutAnim, which posts again, so finish() runs
                    // two queue turns after this resume.
                    finishDeferred(this_);
                }
            });
        }

    }

    public static final void finishDeferred(ActivityForResultUtilActivity activity) {

        activity.finishWithoutAnim();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback runs only here, after finishing. A cancelled launch still produces a
        // non-null ActivityResult with RESULT_CANCELED and is delivered, but nothing is delivered
        // if no result was stored or no callback was claimed. Destroyed for recreation before a
        // result, the callback is put back for the new instance.
        if (this.callback != null && this.result != null) {
            this.callback.onActivityResult(this.result);
        } else if (this.callback != null && this.isChangingConfigurations()) {
            pendingCallbacks.put(this.hashCode, this.callback);
        }

    }

    public static final class ActivityResultCompanion {

        @NotNull
        public final Map<Integer, ActivityResultCallback<ActivityResult>> getPendingCallbacks() {
            return pendingCallbacks;
        }

        public ActivityResultCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public ActivityResultCompanion() {
        }
    }
}
