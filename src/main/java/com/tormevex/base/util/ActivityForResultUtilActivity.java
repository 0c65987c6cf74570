/*
 * Relays an activity result to a callback kept outside any activity. A caller stores a callback in
 * activityResultCallbackMap under an int key, then starts this activity with that key and the
 * target Intent as extras. onCreate takes the callback out of the map and launches the Intent. The
 * result is kept until onResume finishes this activity, and onDestroy passes it to the callback.
 * On a configuration change with no result yet, the callback goes back into the map for the
 * recreated instance to claim.
 */
package com.tormevex.base.util;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Launches the intent passed in {@link #EXTRA_ACTIVITY_INTENT} and hands the result to the
 * callback registered in the companion map under {@link #EXTRA_ACTIVITY_HASH_CODE}.
 */
public final class ActivityForResultUtilActivity extends AppCompatActivity
{
    @NotNull
    public static final String EXTRA_ACTIVITY_HASH_CODE = "extra_activity_hash_code";
    @NotNull
    public static final String EXTRA_ACTIVITY_INTENT = "extra_activity_intent";
    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * Static and shared by every instance. An entry lives only from the caller's put until the
     * onCreate that claims it, or across a recreation.
     */
    @NotNull
    public static final Map<Integer, ActivityResultCallback<ActivityResult>> activityResultCallbackMap =
        new LinkedHashMap<>();

    @Nullable
    private ActivityResultLauncher<Intent> launcher;
    @Nullable
    private ActivityResult latestActivityResult;
    @Nullable
    private Intent activityIntent;
    @Nullable
    private ActivityResultCallback<ActivityResult> activityResultCallback;
    private int activityHashCode;
    /**
     * Set by the result callback so that finishing waits for the next onResume, when this activity
     * is in front again.
     */
    private boolean finishOnResume;

    private void finishWithoutAnim()
    {
        // Posting defers finish() until the main thread's current message has been handled.
        getWindow().getDecorView().post(() -> finish());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activityIntent = IntentCompat.getParcelableExtra(getIntent(), EXTRA_ACTIVITY_INTENT, Intent.class);
        // A missing key extra reads as 0, so such a launch looks up the callback stored under 0.
        int hashCode = getIntent().getIntExtra(EXTRA_ACTIVITY_HASH_CODE, 0);
        activityHashCode = hashCode;
        // Without a target Intent there is nothing to launch, so the activity closes and no
        // callback is claimed or called.
        if (activityIntent == null)
        {
            finishWithoutAnim();
            return;
        }

        activityResultCallback = activityResultCallbackMap.get(hashCode);
        // Removing the entry means each stored callback is claimed once, and from here this
        // instance owns it.
        activityResultCallbackMap.remove(activityHashCode);
        // Registration runs in every onCreate, including after recreation, so the framework can
        // route a pending result to the new launcher.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            latestActivityResult = result;
            finishOnResume = true;
        });
        if (savedInstanceState != null)
        {
            // Recreated while the inner activity is open: its result comes back to this launcher.
            return;
        }
        // The launch is posted so it runs after onCreate has returned.
        getWindow().getDecorView().post(() -> {
            ActivityResultLauncher<Intent> currentLauncher = launcher;
            if (currentLauncher != null)
            {
                currentLauncher.launch(activityIntent);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The callback runs only once a result has arrived. If the activity is destroyed with no
        // result and no configuration change, the callback is dropped uncalled.
        ActivityResultCallback<ActivityResult> callback = activityResultCallback;
        if (callback != null)
        {
            ActivityResult result = latestActivityResult;
            if (result != null)
            {
                callback.onActivityResult(result);
            }
            else if (isChangingConfigurations())
            {
                // Handed on to the instance that replaces this one.
                activityResultCallbackMap.put(activityHashCode, callback);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared first so that a later onResume of this same instance does not post
        // another finish.
        if (finishOnResume)
        {
            finishOnResume = false;

            // finishWithoutAnim posts again, so finish() runs two queued messages after this
            // resume.
            getWindow().getDecorView().post(() -> finishWithoutAnim());
        }
    }

    public static final class Companion
    {
        private Companion()
        {
        }

        @NotNull
        public final Map<Integer, ActivityResultCallback<ActivityResult>> getActivityResultCallbackMap()
        {
            // Returns the same static map, so callers may register through either the field or
            // this accessor.
            return activityResultCallbackMap;
        }
    }
}
