/*
 * Activity extensions that read and set the status bar's background color, icon appearance and
 * height, and that decide whether content is drawn behind the system bars. Text color is stored
 * only as WindowInsetsControllerCompat's light-status-bar flag, which the getter and setter map in
 * opposite directions. The height is read from the live root window insets first, and from the
 * platform dimension after that.
 */
package com.tormevex.base.util

import android.annotation.SuppressLint
import android.app.Activity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@get:SuppressLint("ObsoleteSdkInt")
val Activity.statusBarBackgroundColor: Int
    get() {
        return window.statusBarColor
    }

val Activity.statusBarTextColor: StatusBarTextColor
    get() {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Mirrors setStatusBarTextColor below, where BLACK passes true to setAppearanceLightStatusBars and WHITE passes
        // false.
        val isLightTextColorEnabled = insetsController.isAppearanceLightStatusBars()
        return if (isLightTextColorEnabled) StatusBarTextColor.BLACK else StatusBarTextColor.WHITE
    }

val Activity.statusBarHeightPx: Int
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    get() {
        // If reading the insets throws or yields null, for example before the decor view has
        // insets, result starts at 0.
        var result = runCatching {
            val windowInsets = window.decorView.rootWindowInsets
            WindowInsetsCompat.toWindowInsetsCompat(windowInsets)?.getInsets(WindowInsetsCompat.Type.systemBars())?.top
        }.getOrNull() ?: 0
        // Fall back to the system dimension when the insets report no height
        if (result == 0) {
            // getIdentifier returns 0 when no such resource exists, hence the check for a positive
            // id below.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            result = if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }
        return result
    }

fun Activity.setStatusBarTextColor(value: StatusBarTextColor) {
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    when (value) {
        // WHITE clears the light appearance, so icons and text are drawn light; BLACK sets it, so
        // they are drawn dark.
        StatusBarTextColor.WHITE -> insetsController.setAppearanceLightStatusBars(/* value = */ false)
        StatusBarTextColor.BLACK -> insetsController.setAppearanceLightStatusBars(/* value = */ true)
    }
}

@SuppressLint("ObsoleteSdkInt")
fun Activity.setStatusBarBackgroundColor(color: Int) {
    window.statusBarColor = color
}

/**
 * 设置内容区域沉浸式
 * 内容扩展到状态栏区域,沉浸式布局,内容部分占用原状态栏位置,状态栏采用透明效果，显示底部内容
 */
fun Activity.setContentExtendsToStatusBar(value: Boolean, paddingBottom: Boolean = true) {
    if (value) {
        // With false, the window lays content out under the status and navigation bars instead of
        // insetting it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The listener replaces the decor view's default inset handling and returns the insets as
        // received.
        ViewCompat.setOnApplyWindowInsetsListener(
            window
                .decorView
        ) { v, insets ->
            if (paddingBottom) {
                val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val defaultPaddingLeft = v.paddingLeft
                val defaultPaddingTop = v.paddingTop
                val defaultPaddingRight = v.paddingRight
                // Only the bottom padding changes, to the navigation bar inset, so content is not
                // hidden under it; a 48px inset gives a bottom padding of 48, replaced and not
                // added on each pass.
                v.setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, navInsets.bottom)
            }
            insets
        }
    } else {
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }
}
