/*
 * Reads and writes plain text on the system clipboard. The Activity and Fragment forms go through
 * the application context.
 */
@file:JvmName("ClipBoardUtil")

package com.tormevex.base.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.fragment.app.Fragment

fun Context.readClipBoard(): String {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first item of the primary clip is read. No clip, or an item without text, yields an
    // empty string.
    val text = if (clipboard.hasPrimaryClip()) {
        clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    } else {
        null
    }
    return if (text == null) {
        ""
    } else {
        text
    }
}

fun Context.writeClipBoard(text: String) {
    val clipboard  =  getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("copy",text)
    clipboard.setPrimaryClip(clip)
}

fun Activity.writeClipBoard(text: String) = applicationContext.writeClipBoard(text)

fun Fragment.writeClipBoard(text: String) {
    // A fragment with no activity writes nothing, and its reads return an empty string.
    activity?.writeClipBoard(text)
}

fun Activity.readClipBoard() = applicationContext.readClipBoard()

fun Fragment.readClipBoard(): String {
    return activity?.readClipBoard() ?: ""
}
