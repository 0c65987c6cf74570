/*
 * A startup hook in the form of a content provider. Because Android creates providers before
 * Application.onCreate, WxSdkInitializer receives the Application early in process start. The
 * provider exposes no data, and its query, type, insert, delete and update methods return null or
 * 0.
 */
package com.tormevex.wxsdk.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.tormevex.wxsdk.WxSdkInitializer

class InitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        WxSdkInitializer.setApplication(context as Application)
        // True reports to the system that the provider loaded successfully.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        return 0
    }

}
