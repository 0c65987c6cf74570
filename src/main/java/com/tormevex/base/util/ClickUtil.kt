/*
 * Debounced click listeners that keep the last accepted click time in a view tag, so presses
 * closer together than intervalMs are dropped.
 */
package com.tormevex.base.util

import android.view.View
import com.bravavia.zanzan.R

private val TAG_VIEW_LAST_CLICK_TIME = R.id.base_tag_view_last_click_time

fun View.setDebounceClickListener(intervalMs: Long = 500, listener: (View) -> Unit) {
    this.setOnClickListener { v ->
        val lastClickTime = this.getTag(TAG_VIEW_LAST_CLICK_TIME) as? Long ?: 0L
        val clickTime = System.currentTimeMillis()
        // With interval 500, a last click at 10000 and a new one at 10300, the 300 ms gap is
        // ignored. Only accepted clicks update the tag.
        if (intervalMs <= clickTime - lastClickTime) {
            this.setTag(TAG_VIEW_LAST_CLICK_TIME, clickTime)
            listener(v)
        }
    }
}

fun View.setDebounceClickListener(
    intervalMs: Long = 1000,
    performClickCondition: (View) -> Boolean,
    listener: (View) -> Unit
) {
    this.setOnClickListener { v ->
        if (performClickCondition(v)) {
            val lastClickTime = this.getTag(TAG_VIEW_LAST_CLICK_TIME) as? Long ?: 0L
            val clickTime = System.currentTimeMillis()
            if (intervalMs <= clickTime - lastClickTime) {
                this.setTag(TAG_VIEW_LAST_CLICK_TIME, clickTime)
                listener(v)
            }
        }
    }
}
