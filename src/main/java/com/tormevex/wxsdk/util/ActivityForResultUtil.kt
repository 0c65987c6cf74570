/*
 * Gets an activity result through a helper activity. launchActivityForResult stores the callback
 * in ActivityForResultUtilActivity.pendingCallbacks under the caller's hashCode. It puts the
 * target intent and that key in extras and starts the helper with no transition.
 * awaitActivityResult suspends until the callback fires and resumes with its result.
 */
package com.tormevex.wxsdk.util

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The coroutine stays suspended until the stored callback is invoked, and it resumes once with
 * that ActivityResult.
 */
suspend fun awaitActivityResult(activity: FragmentActivity, intent: Intent) = suspendCoroutine<ActivityResult> {
    activity.launchActivityForResult(intent, object : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            it.resume(result)
        }
    })
}

fun FragmentActivity.launchActivityForResult(
    intent: Intent,
    activityResultCallback: ActivityResultCallback<ActivityResult>,
) = lifecycleScope.launch {
    val launchIntent = Intent(this@launchActivityForResult, ActivityForResultUtilActivity::class.java)
    launchIntent.putExtra("extra_activity_intent", intent)
    launchIntent.putExtra("extra_activity_hash_code", this@launchActivityForResult.hashCode())
    // The key is the same hashCode sent in the extra above, which ties this callback to the caller
    // activity.
    ActivityForResultUtilActivity.pendingCallbacks[this@launchActivityForResult.hashCode()] = activityResultCallback
    this@launchActivityForResult.startActivity(launchIntent)
    @Suppress("DEPRECATION") // We want to disable transitions animation
    this@launchActivityForResult.overridePendingTransition(0, 0)
}
