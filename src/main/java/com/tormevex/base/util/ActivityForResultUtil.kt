/*
 * Runs an intent for its result through ActivityForResultUtilActivity. The caller's callback is
 * stored under the calling activity's hashCode, and the same hash travels in the wrapper intent's
 * extras. awaitActivityForResult turns that callback into a suspending call that resumes with the
 * ActivityResult.
 */
package com.tormevex.base.util

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun FragmentActivity.awaitActivityForResult(intent: Intent): ActivityResult =
    suspendCoroutine {c ->
        launchActivityForResult(intent, ActivityResultCallback { c.resume(it) })
    }

fun FragmentActivity.launchActivityForResult(
    intent: Intent,
    activityResultCallback: ActivityResultCallback<ActivityResult>
) = lifecycleScope.launch {
    val wrapperIntent = Intent(this@launchActivityForResult, ActivityForResultUtilActivity::class.java)
    wrapperIntent.putExtra("extra_activity_intent", intent)
    wrapperIntent.putExtra("extra_activity_hash_code", this@launchActivityForResult.hashCode())
    // The callback is stored before startActivity, so the entry already exists when the wrapper
    // activity starts and reads the hash from its extras.
    ActivityForResultUtilActivity.activityResultCallbackMap[this@launchActivityForResult.hashCode()] =
        activityResultCallback
    startActivity(wrapperIntent)
    overridePendingTransition(0,0)
}
